package mygame.shared;

/** Equipment slots, each with a display name. */
public enum Slot {
    /**
     * Display names need not match constants: TORSO shows as Armor.
     */
    HELMET("Helmet"), AMULET("Amulet"), TORSO("Armor"), WEAPON("Weapon"),
    SHIELD("Shield"), LEGS("Legs"), RING("Ring"), CAPE("Cape");
    public final String displayName;
    Slot(String displayName) { this.displayName = displayName; }
}
