package mygame.shared;

/** A fixed roster of earnable titles. Each has a shown label, the criterion the player sees, and a
 *  hex rrggbb tier colour. */
public enum Title {
    // level milestones
    NEWCOMER("Newcomer", "Start your adventure", "c8c8c8"),
    /**
     * Requirement strings are only shown text; nothing in this enum checks them.
     */
    ADVENTURER("Adventurer", "Reach level 10", "a0e0a0"),
    VETERAN("Veteran", "Reach level 25", "80c0ff"),
    CHAMPION("Champion", "Reach level 50", "c090ff"),
    LEGEND("Legend", "Reach level 75", "ffb040"),
    MYTHIC("Mythic Hero", "Reach level 100", "ff5050"),
    ASCENDED("Ascended", "Reach level 250", "ffe080"),
    IMMORTAL("Immortal", "Reach level 500", "80ffe0"),
    DEMIGOD("Demigod", "Reach level 750", "ff80ff"),
    WORLD_LORD("Lord of My World", "Reach level 1000", "ffffff"),
    // a class mastered
    BLADEMASTER("Blademaster", "Warrior: reach level 30", "ff9060"),
    SHARPSHOOTER("Sharpshooter", "Archer: reach level 30", "a0ff70"),
    ARCHMAGE("Archmage", "Wizard: reach level 30", "b0a0ff"),
    SHADOW("Shadow", "Assassin: reach level 30", "9a80c0"),
    // hunt milestones
    HUNTER("Hunter", "Defeat 100 creatures", "d0c080"),
    SLAYER("Slayer", "Defeat 1,000 creatures", "e09050"),
    EXTERMINATOR("Exterminator", "Defeat 10,000 creatures", "ff6040"),
    DRAGON_SLAYER("Dragon Slayer", "Defeat a dragon", "ff4020"),
    DEMON_HUNTER("Demon Hunter", "Defeat a demon", "c02060"),
    // wealth
    WEALTHY("Wealthy", "Have 100,000 gold", "ffd700"),
    // game master
    GAME_MASTER("Game Master", "Be a Game Master", "40e0ff"),
    // olympian acts — woken gods, the defeated titan
    GODSWORN("Godsworn", "Wake a god of Olympeia", "ffe9a0"),
    PANTHEON("Chosen of Olympus", "Wake all five gods", "fff4c8"),
    TYPHON_SLAYER("Slayer of Typhon", "Defeat Typhon", "a070ff");

    /**
     * Can differ from the constant name, as with MYTHIC and WORLD_LORD.
     */
    public final String text;       // shown label
    public final String requirement; // how to earn it
    public final String color;      // hex rrggbb tier colour

    Title(String text, String requirement, String color) {
        this.text = text; this.requirement = requirement; this.color = color;
    }

    /** Parses a title by constant name, ignoring case and surrounding spaces, or null if unknown. */
    public static Title parse(String s) {
        if (s == null) return null;
        // Matches constant names only, so "Mythic Hero" or "Lord of My World" return null, and
        // renaming a constant changes what parse accepts.
        for (Title t : values()) if (t.name().equalsIgnoreCase(s.trim())) return t;
        return null;
    }
}
