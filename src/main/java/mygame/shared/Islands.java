/*
 * Holds a fixed, ordered table of islands, each with a number, name, required level, cost and
 * short description; get looks one up by its 1-based number.
 */
package mygame.shared;

import java.util.List;

/**
 * The explorable islands, each with a level requirement and a cost.
 */
public final class Islands {

    /**
     * Immutable record of one island; the constructor is package-private, so entries are only
     * built inside mygame.shared, as in ALL.
     */
    public static final class Island {
        public final int number;
        public final String name;
        public final int level;
        public final int cost;
        public final String about;

        Island(int number, String name, int level, int cost, String about) {
            this.number = number;
            this.name = name;
            this.level = level;
            this.cost = cost;
            this.about = about;
        }
    }

    private Islands() {}

    /**
     * Numbers are 1-based: get(1) returns ALL.get(0), Haven Isle, and get(8) returns Olympeia; 0,
     * negatives and anything above ALL.size() return null.
     */
    public static Island get(int number) {
        return number < 1 || number > ALL.size() ? null : ALL.get(number - 1);
    }

    /**
     * Each entry must sit at index number - 1 for get to find it by its number.
     */
    public static final List<Island> ALL = List.of(
            new Island(1, "Haven Isle", 1, 20,
                    "Home town, meadows and forest"),
            new Island(2, "Mirefen Marsh", 15, 150,
                    "Toads, serpents and spiders"),
            new Island(3, "Sunscar Desert", 20, 300,
                    "Scorpions, mummies and wyrms"),
            new Island(4, "Frostpeak Isle", 25, 500,
                    "Ice wolves, trolls and golems"),
            new Island(5, "Emberfall Isle", 30, 800,
                    "Imps, flame spirits, lava golems"),
            new Island(6, "Shadowmere", 55, 3000,
                    "Ghosts, orcs and wraith knights"),
            new Island(7, "Dragonspire", 80, 8000,
                    "Demons and ancient dragons"),
            new Island(8, "Olympeia", 1000, 50000,
                    "The gods' island, where their sacred beasts roam"));
}
