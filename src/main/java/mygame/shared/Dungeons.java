package mygame.shared;

import java.util.List;

/**
 * The dungeons: their level ranges, the creatures that roam them and the boss
 * that holds each one.
 */
public final class Dungeons {

    /** A dungeon's footprint (tiles). */
    public static final int ARENA_W = 29, ARENA_H = 23;

    private Dungeons() {}

    /** One dungeon: which creatures roam it and which boss holds it. */
    public record Dungeon(int index, String name, int minLevel,
                          int lowLevel, int highLevel,
                          String[] creatures, String bossKind, String bossName,
                          int col, int row) {
        /** "Lv 20-30", or "Lv 100+" for the open-ended last dungeon. */
        public String levels() {
            // A high level of 100000 or more is the open-ended marker, and the label then uses
            // minLevel rather than the band, so Dragon's Rift reads "Lv 100+".
            return highLevel >= 100_000
                    ? "Lv " + minLevel + "+"
                    : "Lv " + lowLevel + "-" + highLevel;
        }
    }

    /** Minimum levels 20, 40, 60, 80, 100; each dungeon spans a 10-level band. */
    public static final List<Dungeon> ALL = List.of(
            new Dungeon(0, "Goblin Warrens", 20, 20, 30,
                    new String[] {"goblin", "skeleton", "swamp_serpent",
                            "sand_scorpion", "ice_wolf"},
                    "goblin", "Goblin King", 1, 84),
            new Dungeon(1, "Frozen Crypt", 40, 40, 50,
                    new String[] {"frost_troll", "mummy", "sand_wyrm",
                            "ice_golem", "flame_spirit"},
                    "ice_golem", "Frost Colossus", 34, 84),
            new Dungeon(2, "Molten Core", 60, 60, 70,
                    new String[] {"lava_golem", "flame_spirit", "fire_imp",
                            "ghost", "orc_warlord"},
                    "lava_golem", "Magma Titan", 1, 116),
            new Dungeon(3, "Shadow Abyss", 80, 80, 90,
                    new String[] {"ghost", "orc_warlord", "wraith_knight",
                            "demon"},
                    "demon", "Demon Lord", 34, 116),
            // Open-ended: a high level of 100000 means no upper cap.
            new Dungeon(4, "Dragon's Rift", 100, 100, 100_000,
                    new String[] {"wraith_knight", "demon", "ancient_dragon",
                            "orc_warlord"},
                    "ancient_dragon", "Elder Dragon", 294, 108));

    /**
     * Any index outside 0 to ALL.size() - 1 returns null rather than throwing. Each dungeon's
     * index field equals its position in ALL, so lookups by that field stay consistent.
     */
    public static Dungeon get(int index) {
        return (index < 0 || index >= ALL.size()) ? null : ALL.get(index);
    }
}
