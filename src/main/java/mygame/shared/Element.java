/*
 * Lists the damage elements, each pairing a display label with a hex colour; parse maps an exact
 * constant name to its element.
 */
package mygame.shared;

/** Damage elements. */
public enum Element {
    PHYSICAL("Physical", "d0d0d0"),
    FIRE("Fire", "ff7a2e"),
    ICE("Ice", "7fd4ff"),
    ENERGY("Energy", "c48cff"),
    EARTH("Earth", "7fcf4a"),
    HOLY("Holy", "ffe27a"),
    DEATH("Death", "9a7fa8");

    public final String displayName;
    /** Display colour (hex, no '#'). */
    public final String color;

    Element(String displayName, String color) {
        this.displayName = displayName;
        this.color = color;
    }

    /**
     * valueOf is case-sensitive and throws on null or unknown names, so "fire", "" or null all
     * fall back to PHYSICAL.
     */
    public static Element parse(String s) {
        try {
            return Element.valueOf(s);
        } catch (RuntimeException e) {
            return PHYSICAL;
        }
    }
}
