/*
 * Defines the four playable classes as enum constants that carry display text, and turns a class
 * into numeric effects: more HP and armor for warriors, a weapon-dependent damage multiplier for
 * wizards and archers, and faster attacks plus a crit chance for assassins. Each effect method
 * returns a neutral value (1.0, 0 or the unchanged input) for any class it does not favour. parse
 * maps a name back to a constant.
 */
package mygame.shared;

/** Character classes: starting weapon, stat bias and damage bonuses. */
public enum PlayerClass {
    WARRIOR("Warrior", "Wooden Club", "A tough front-line fighter.", "+25% HP and +3 armor. Starts with a shield."),
    WIZARD("Wizard",   "Apprentice Wand", "Casts magic from a distance.",
            "+25% damage with wands and staffs. Hits from 3 tiles."),
    ASSASSIN("Assassin", "Rusty Dagger", "Strikes fast and deadly.",
            "Attacks 25% faster. 20% chance of a double-damage hit."),
    ARCHER("Archer",   "Training Bow", "Shoots from afar.", "+25% damage with bows. Hits from 4 tiles.");

    public final String displayName;
    public final String startingWeapon;
    public final String tagline;
    public final String bonus;

    PlayerClass(String displayName, String startingWeapon, String tagline, String bonus) {
        this.displayName = displayName;
        this.startingWeapon = startingWeapon;
        this.tagline = tagline;
        this.bonus = bonus;
    }

    public static PlayerClass parse(String s) {
        if (s != null) {
            for (PlayerClass c : values()) {
                // The name is trimmed and compared to the constant name ignoring case, so "
                // wizard" parses to WIZARD; the display names all match too only because they
                // equal the constant names apart from case.
                if (c.name().equalsIgnoreCase(s.trim())) return c;
            }
        }
        return WARRIOR; // missing or unknown class names fall back to warrior
    }

    public double hpMultiplier() { return this == WARRIOR ? 1.25 : 1.0; }

    public int armorBonus() { return this == WARRIOR ? 3 : 0; }

    /** Damage bonus by the equipped weapon's icon (wand/staff/bow). */
    public double damageMultiplier(String weaponIcon) {
        // Icons are compared exactly, and the constant-first equals makes a null icon give 1.0;
        // "Wand" with a capital also gets no bonus.
        if (this == WIZARD && ("wand".equals(weaponIcon) || "staff".equals(weaponIcon))) return 1.25;
        if (this == ARCHER && "bow".equals(weaponIcon)) return 1.25;
        return 1.0;
    }

    /**
     * Example: a 1000 ms base interval becomes Math.round(750.0) = 750 ms for an assassin, while
     * other classes get 1000 back.
     */
    public long attackMs(long normal) { return this == ASSASSIN ? Math.round(normal * 0.75) : normal; }

    public int critPercent() { return this == ASSASSIN ? 20 : 0; }
}
