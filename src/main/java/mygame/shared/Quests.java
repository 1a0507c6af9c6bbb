/*
 * Holds the four starter quests as parallel arrays indexed by step (title, task text, goal count,
 * gold and XP reward) and builds the guide's dialogue for a step. talk chooses the weapon wording
 * from the class and the line from the step number; any step outside 0..3, such as COUNT once
 * every quest is done, gets the completion line.
 */
package mygame.shared;

/** The Town Guide's starter quests: defeat slimes, then buy a weapon, a piece
 *  of armor and a potion. The guide's lines name the player's class weapon. */
public final class Quests {
    private Quests() {
    }

    public static final int COUNT = 4;
    public static final String GUIDE = "Town Guide";

    public static final String[] TITLE = {
        "Slime Trouble", "Arm Yourself", "Suit Up", "Be Prepared"
    };

    /** The objective shown in the quest log. */
    public static final String[] TASK = {
        "Defeat 5 Slimes in the fields outside town",
        "Buy a weapon at the Weapon Shop",
        "Buy a piece of armor at the Armor Shop",
        "Buy a potion at the Potion Shop"
    };

    /**
     * GOAL, GOLD and XP must keep COUNT entries like TITLE and TASK, since one step index reads
     * all of them; step 0, for instance, needs 5 kills and pays 40 gold and 40 XP.
     */
    public static final int[] GOAL = {5, 1, 1, 1};
    public static final int[] GOLD = {40, 40, 30, 50};
    public static final int[] XP = {40, 60, 80, 150};

    /** The guide's line for a quest step, naming the class's weapon. */
    public static String talk(int step, PlayerClass cls) {
        // The switch expression lists every class with no default, so adding a class without a
        // case here fails to compile, and a null class throws.
        String weapon = switch (cls) {
            case WARRIOR -> "a sword or club";
            case ARCHER -> "a bow";
            case ASSASSIN -> "a dagger";
            case WIZARD -> "a wand or staff";
        };
        return switch (step) {
            case 0 -> "Welcome to Haven, traveller! Slimes keep creeping into the fields around town. "
                + "Defeat 5 Slimes and come back to me. Until you finish my lessons, only slimes will fight you, "
                + "and slimes are all you can fight.";
            case 1 -> "Fine work! Now you need a real weapon. Walk up to the WEAPONS house and buy "
                + weapon + " from the Weaponsmith. Only " + article(cls) + " " + cls.displayName
                + " can use it, so pick one for your class.";
            case 2 -> "A good weapon! Now protect yourself. Visit the ARMOR house and buy a piece of armor "
                + "from the Armorer - a helmet, armor, legs or a shield.";
            case 3 -> "One last lesson: never leave town without potions. Visit the POTIONS house and buy a potion from the Alchemist. Press H in a fight to drink a health potion.";
            default -> finished(cls);
        };
    }

    public static String finished(PlayerClass cls) {
        return "All quests done! You have become a true " + cls.displayName + ". Good luck on your journey!";
    }

    private static String article(PlayerClass cls) {
        // Chooses by the display name's first letter, uppercase vowels only: "Archer" and
        // "Assassin" get "an", "Warrior" and "Wizard" get "a".
        return "AEIOU".indexOf(cls.displayName.charAt(0)) >= 0 ? "an" : "a";
    }
}
