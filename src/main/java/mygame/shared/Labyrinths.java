package mygame.shared;

import java.util.List;
import java.util.Map;

/**
 * The underground: the labyrinths under each island, their level bands, creatures
 * and bosses, plus the rank tables used for maze spawns.
 */
public final class Labyrinths {

    /** Surface (no labyrinth). */
    public static final int SURFACE = 0;
    /** Share of a floor's level span that climbs with the creature kind. */
    public static final double KIND_SHARE = 0.35;
    /** Share of a floor's level span that climbs with depth. */
    public static final double DEPTH_SHARE = 0.65;

    /**
     * This class only holds constants and static lookups, so it has no instances.
     */
    private Labyrinths() {}

    /**
     * A labyrinth: a level band, the monster kinds that may spawn, and a boss. The
     * maze draws only the listed creature kinds at a level that climbs across its own
     * band; {@code bossKind}/{@code bossName} is the boss fought in the boss cell.
     */
    public record Labyrinth(int zone, int island, int floor, String name, int lowLevel, int highLevel,
                            String[] creatures, String bossKind, String bossName) {
        /**
         * Floor -1 is the first tier under the surface. Any floor at -2 or lower counts as deep,
         * which changes rank factors, boss level and the cap.
         */
        public boolean deep() { return floor <= -2; }

        /**
         * The level cap for this labyrinth's monsters: 6000 on island 8 and beyond,
         * 1000 for deep tiers, else 500.
         */
        public int cap() { return island >= 8 ? 6000 : deep() ? 1000 : 500; }

        /** How many distinct bosses this labyrinth has (1 unless it has several listed). */
        public int bossCount() {
            // A labyrinth is keyed into MANY_BOSSES by zone. With no entry, its own single
            // bossKind/bossName applies.
            String[][] bosses = MANY_BOSSES.get(zone);
            return bosses == null ? 1 : bosses.length;
        }
        /** The kind of boss {@code i} in the sequence (cycles if asked past the end). */
        public String bossKindFor(int i) {
            String[][] bosses = MANY_BOSSES.get(zone);
            // floorMod keeps the index in range for any i, including negative ones. Example: zone
            // 81 has three bosses, so i=4 gives entry 1 (minotaur) and i=-1 gives entry 2
            // (medusa).
            return bosses == null ? bossKind : bosses[Math.floorMod(i, bosses.length)][0];
        }
        /** The name of boss {@code i} in the sequence (cycles if asked past the end). */
        public String bossNameFor(int i) {
            String[][] bosses = MANY_BOSSES.get(zone);
            // Uses the same cycling as bossKindFor, so a kind and a name asked for with the same i
            // always come from the same pair.
            return bosses == null ? bossName : bosses[Math.floorMod(i, bosses.length)][1];
        }
        /** Per-rank level factor: the deep table for deep tiers, else the normal escalation. */
        public double rankLevel(int rank) { return deep() ? DEEP_RANK_LEVEL[rank] : RANK_LEVEL[Math.min(rank, 2)]; }
        /** Boss level: a deep tier adds 30 levels to its top, else the usual 1.15x; both capped. */
        public int bossLevel() { return deep() ? clamp(highLevel + 30, cap()) : clamp(highLevel * BOSS_LEVEL, cap()); }
        /** Cosmetic boss rank always shows as a boss. */
        public int bossRank() { return deep() ? DEEP_BOSS : BOSS; }

        /**
         * The [lo,hi] level band of creature {@code k} on this floor. The kind part climbs
         * only 35% of the floor's span; the remaining 65% comes with depth.
         */
        public int[] levelRange(int k, int rank) {
            // Every listed labyrinth has at least two creature kinds, so n is never zero here. k
            // is expected to be an index into creatures.
            int n = creatures.length;
            double lo = lowLevel + (highLevel - lowLevel) * (0.35 * k / n);
            // The upper bound adds the full 65% depth share, so the band runs from this kind at
            // the shallowest point to the next kind's start at full depth. For the last kind it
            // reaches highLevel exactly. Example: Haven Catacombs (20-45, 5 kinds), k=4: lo = 20 +
            // 25*0.28 = 27 and hi = 20 + 25*1.0 = 45.
            double hi = lowLevel + (highLevel - lowLevel) * (0.35 * (k + 1.0) / n + 0.65);
            // The base level is rounded before the rank factor is applied, and clamp rounds again
            // after it. Example: Haven k=0 at ELITE gives hi = round(38) * 1.12 = 42.56, which
            // becomes 42.
            return new int[] {clamp(Math.round(lo) * rankLevel(rank), cap()), clamp(Math.round(hi) * rankLevel(rank), cap())};
        }
        /** Level of creature kind {@code k} at {@code kindRoll} within its kind and {@code depth}∈[0,1] into the maze. */
        public int levelAt(int k, double kindRoll, double depth, int rank) {
            // u stays in [0,1] only while kindRoll is in [0,1]. Depth is clamped here, but
            // kindRoll is not. This matches levelRange: kindRoll 0 at depth 0 gives lo, and
            // kindRoll 1 at depth 1 gives hi.
            double u = 0.35 * (k + kindRoll) / creatures.length + 0.65 * Math.max(0, Math.min(1, depth));
            // Example: Dragon Depths (250-450, 2 kinds), k=1, kindRoll 0.5, depth 0.5. u = 0.2625
            // + 0.325 = 0.5875, giving 367.5, which rounds to 368. At ELITE that is 368 * 1.12 =
            // 412.16, which becomes 412, under the cap of 500.
            return clamp(Math.round(lowLevel + (highLevel - lowLevel) * u) * rankLevel(rank), cap());
        }
        /**
         * Shows the raw band from lowLevel to highLevel, before any rank factor or cap, e.g. "Lv
         * 20-45".
         */
        public String levels() { return "Lv " + lowLevel + "-" + highLevel; }
        public String floorName() { return "Floor " + floor; }
    }

    /**
     * Rounds half up and keeps the result within [1, cap]. A result of 0 or less becomes 1, and
     * NaN also ends up as 1 because Math.round(NaN) is 0. The cast to int cannot overflow because
     * the value never exceeds cap.
     */
    private static int clamp(double lvl, int cap) { return (int) Math.min(cap, Math.max(1, Math.round(lvl))); }

    /** Labyrinths with more than one boss: zone -> {kind, name} pairs in order. */
    private static final Map<Integer, String[][]> MANY_BOSSES = Map.of(
            81, new String[][] {{"nemean_lion", "The Nemean Lion"}, {"minotaur", "The Minotaur"}, {"medusa", "Medusa"}},
            82, new String[][] {{"hydra", "The Lernaean Hydra"}, {"cerberus", "Cerberus"}});

    /** Every labyrinth, per island: floor -1 under the surface, floor -2 below that. */
    public static final List<Labyrinth> ALL = List.of(
            // Floor -1 tiers.
            new Labyrinth(11, 1, -1, "Haven Catacombs", 20, 45,
                    new String[] {"rat", "bat", "wolf", "goblin", "skeleton"}, "skeleton", "Bone Tyrant"),
            new Labyrinth(21, 2, -1, "Sunken Warrens", 40, 75,
                    new String[] {"bog_toad", "swamp_serpent", "marsh_spider"}, "marsh_spider", "Mire Broodmother"),
            new Labyrinth(31, 3, -1, "Buried Tombs", 55, 100,
                    new String[] {"sand_scorpion", "mummy", "sand_wyrm"}, "mummy", "Tomb King"),
            new Labyrinth(41, 4, -1, "Frozen Hollows", 70, 130,
                    new String[] {"ice_wolf", "frost_troll", "ice_golem"}, "ice_golem", "Glacier Heart"),
            new Labyrinth(51, 5, -1, "Magma Tunnels", 100, 180,
                    new String[] {"fire_imp", "flame_spirit", "lava_golem"}, "lava_golem", "Molten King"),
            new Labyrinth(61, 6, -1, "Shadow Maze", 150, 300,
                    new String[] {"ghost", "orc_warlord", "wraith_knight"}, "wraith_knight", "Wraith Lord"),
            new Labyrinth(71, 7, -1, "Dragon Depths", 250, 450,
                    new String[] {"demon", "ancient_dragon"}, "ancient_dragon", "Abyssal Dragon"),
            // Deep (floor -2) tiers.
            new Labyrinth(12, 1, -2, "Haven Undercrypt", 500, 570,
                    new String[] {"crypt_gnawer", "bone_colossus", "grave_warden"}, "bone_colossus", "Ossuary King"),
            new Labyrinth(22, 2, -2, "Drowned Hollow", 560, 640,
                    new String[] {"rotmaw_toad", "abyss_eel", "venom_matriarch"}, "venom_matriarch", "Mother of the Mire"),
            new Labyrinth(32, 3, -2, "Sunless Necropolis", 620, 710,
                    new String[] {"dune_reaper", "pharaoh_shade", "glass_wyrm"}, "pharaoh_shade", "The Eternal Sultan"),
            new Labyrinth(42, 4, -2, "Rimeheart Abyss", 690, 780,
                    new String[] {"frostfang_alpha", "glacial_titan", "rime_wraith"}, "glacial_titan", "Heart of Winter"),
            new Labyrinth(52, 5, -2, "Cinder Core", 760, 860,
                    new String[] {"magma_fiend", "ashen_behemoth", "pyre_archon"}, "ashen_behemoth", "Lord of Cinders"),
            new Labyrinth(62, 6, -2, "Nightwell", 840, 940,
                    new String[] {"void_stalker", "dread_paladin", "umbral_horror"}, "umbral_horror", "The Nameless Dark"),
            new Labyrinth(72, 7, -2, "Worldroot Depths", 920, 1000,
                    new String[] {"archdemon", "chaos_drake", "elder_wyrm"}, "elder_wyrm", "World-Eater Dragon"),
            // Island 8 endgame tiers (level cap 6000).
            new Labyrinth(81, 8, -1, "The Labyrinth", 1800, 3200,
                    new String[] {"pantheon_sentinel", "titanspawn_brute", "medusas_brood", "olympian_colossus"}, "minotaur", "The Minotaur"),
            new Labyrinth(82, 8, -2, "Tartarus", 3200, 5000,
                    new String[] {"kronos_reaper", "pantheon_fallen", "thunder_titan", "hades_ash_hound", "medusa_matriarch", "avatar_of_zeus"}, "cerberus", "Cerberus")
    );

    public static Labyrinth byZone(int zone) {
        // This is a linear scan that returns the first match. Zones are unique in ALL, so a
        // missing zone gives null.
        for (Labyrinth l : ALL) if (l.zone() == zone) return l;
        return null;
    }

    /** The floor -1 labyrinth under an island. */
    public static Labyrinth underIsland(int island) {
        // Returns null for an island with no floor -1 entry, such as SURFACE (0) or any island
        // past 8.
        for (Labyrinth l : ALL) if (l.island() == island && l.floor() == -1) return l;
        return null;
    }

    /** The next floor's labyrinth (one floor down, same island). */
    public static Labyrinth below(Labyrinth l) {
        // Returns null on the lowest floor of an island, e.g. below Tartarus. l must not be null.
        for (Labyrinth o : ALL) if (o.island() == l.island() && o.floor() == l.floor() - 1) return o;
        return null;
    }

    /**
     * Rank 3 is BOSS and rank 5 is DEEP_BOSS. BLACK (4) is not a boss rank.
     */
    public static boolean isBoss(int rank) {
        return rank == 3 || rank == 5;
    }

    /** Monster ranks. */
    public static final int NORMAL = 0, ELITE = 1, SUPERIOR = 2, BLACK = 4, DEEP_BOSS = 5;
    /** Flat chance that a maze spawn is a Black Skull variant of its creature. */
    public static final int BLACK_PERCENT = 5;
    public static final int BLACK_HIDDEN_PERCENT = 15;
    public static final int DEEP_LOOT_LEVEL = 500;
    public static final int[] DEEP_LOOT_ONE_IN = {1000, 500, 250, 250, 100};
    public static final int DEEP_BOSS_SECOND = 30;
    public static final int DEEP_LOOT_REACH = 50;
    /** Extra HP/damage multipliers for deep bosses. */
    public static final double DEEP_BOSS_HP = 1.6, DEEP_BOSS_DMG = 1.3;
    /** Per-rank level factor in deep tiers: NORMAL / ELITE / SUPERIOR / BOSS / BLACK. */
    public static final double[] DEEP_RANK_LEVEL = {1.0, 1.03, 1.06, 1.0, 1.08};

    /** Rank weighting inside a maze (normal-heavy so it's passable). */
    public static final int[] RANK_PERCENT = {70, 22, 8};
    /** Boss rank. */
    public static final int BOSS = 3;
    /** How much higher a boss's level is than the top of its labyrinth's band. */
    public static final double BOSS_LEVEL = 1.15;
    /** Boss HP/damage multipliers. */
    public static final double BOSS_HP = 14, BOSS_DMG = 2.6;
    /** Boss XP/gold multipliers. */
    public static final double BOSS_XP = 30, BOSS_GOLD = 25;
    public static final int BOSS_DROPS = 2;
    public static final int BOSS_LOOT_ABOVE = 30;
    /** How long a boss stays dead before it respawns (20 min, 1h deep). */
    public static final long BOSS_RESPAWN_MS = 20L * 60 * 1000;
    /**
     * 60L * 60 * 1000 = 3,600,000 ms, which is one hour. The L makes the product long to match the
     * field type.
     */
    public static final long DEEP_BOSS_RESPAWN_MS = 60L * 60 * 1000;

    /** Hidden weighting: Elite vs Superior. */
    public static final int[] HIDDEN_RANK_PERCENT = {0, 55, 45};
    /** Per-rank level factor: NORMAL / ELITE / SUPERIOR. */
    public static final double[] RANK_LEVEL = {1.0, 1.12, 1.25};
    /** Rank stat multipliers: NORMAL / ELITE / SUPERIOR / BOSS / BLACK. */
    public static final double[] RANK_HP = {1.3, 2.2, 4.0, 1.0, 7.8};
    /**
     * Like RANK_HP, this has five slots indexed by rank 0..4. The BOSS slot is 1.0.
     */
    public static final double[] RANK_DMG = {1.25, 1.6, 2.2, 1.0, 3.6};
    public static final double[] RANK_XP = {1.5, 3.5, 8.0, 1.0, 12.0};
    public static final double[] RANK_GOLD = {1.4, 3.0, 6.0, 1.0, 10.0};
    /**
     * Indexed the same way as RANK_HP, by rank 0..4.
     */
    public static final int[] RANK_LOOT = {35, 60, 100, 100, 100};
    public static final int[] RANK_LOOT_ABOVE = {5, 10, 20, 30, 30};

    public static String rankName(int rank) {
        // NORMAL, BOSS and DEEP_BOSS all map to an empty prefix.
        return rank == BLACK ? "Black Skull" : rank == SUPERIOR ? "Superior" : rank == ELITE ? "Elite" : "";
    }

    /**
     * Named variants per creature key: [Elite, Superior] and, where present, Black Skull.
     * Creatures not listed, or ranks past the list, fall back to the generic rank prefix.
     */
    private static final Map<String, String[]> RANK_NAMES = Map.ofEntries(
            Map.entry("slime", new String[] {"Gel Brute", "Slime Monarch"}),
            Map.entry("rat", new String[] {"Plague Rat", "Rat King"}),
            Map.entry("bat", new String[] {"Vampire Bat", "Night Terror"}),
            Map.entry("wolf", new String[] {"Dire Wolf", "Alpha Wolf"}),
            Map.entry("goblin", new String[] {"Goblin Brute", "Goblin Warchief"}),
            Map.entry("skeleton", new String[] {"Bone Knight", "Skeleton Lord"}),
            Map.entry("bog_toad", new String[] {"Bloated Toad", "Toad Patriarch"}),
            Map.entry("swamp_serpent", new String[] {"Venom Serpent", "Marsh Hydra"}),
            Map.entry("marsh_spider", new String[] {"Brood Spider", "Spider Matriarch"}),
            Map.entry("sand_scorpion", new String[] {"Desert Stinger", "Scorpion Emperor"}),
            Map.entry("mummy", new String[] {"Cursed Mummy", "Pharaoh"}),
            Map.entry("sand_wyrm", new String[] {"Dune Wyrm", "Elder Sandwyrm"}),
            Map.entry("ice_wolf", new String[] {"Frostfang", "Winter Alpha"}),
            Map.entry("frost_troll", new String[] {"Glacier Troll", "Troll Jarl"}),
            Map.entry("ice_golem", new String[] {"Rime Golem", "Glacial Colossus"}),
            Map.entry("fire_imp", new String[] {"Blaze Imp", "Imp Overlord"}),
            Map.entry("flame_spirit", new String[] {"Inferno Spirit", "Phoenix Wraith"}),
            Map.entry("lava_golem", new String[] {"Magma Golem", "Molten Titan"}),
            Map.entry("ghost", new String[] {"Wailing Ghost", "Banshee Queen"}),
            Map.entry("orc_warlord", new String[] {"Orc Champion", "Orc Warchief"}),
            Map.entry("wraith_knight", new String[] {"Dread Knight", "Death Knight"}),
            Map.entry("demon", new String[] {"Greater Demon", "Demon Prince"}),
            Map.entry("ancient_dragon", new String[] {"Wyrmlord", "Dragon Tyrant"}),
            Map.entry("crypt_gnawer", new String[] {"Tomb Gnawer", "Gnawer King", "Black Gnawer"}),
            Map.entry("bone_colossus", new String[] {"Bone Juggernaut", "Ossuary Titan", "Black Colossus"}),
            Map.entry("grave_warden", new String[] {"Grave Keeper", "Grave Lord", "Black Warden"}),
            Map.entry("rotmaw_toad", new String[] {"Rotmaw Brute", "Rotmaw Patriarch", "Black Rotmaw"}),
            Map.entry("abyss_eel", new String[] {"Storm Eel", "Abyssal Leviathan", "Black Eel"}),
            Map.entry("venom_matriarch", new String[] {"Venom Queen", "Venom Empress", "Black Widow"}),
            Map.entry("dune_reaper", new String[] {"Sand Reaper", "Reaper Emperor", "Black Reaper"}),
            Map.entry("pharaoh_shade", new String[] {"Pharaoh's Wrath", "God-King's Shade", "Black Pharaoh"}),
            Map.entry("glass_wyrm", new String[] {"Crystal Wyrm", "Prism Wyrm", "Black Glass Wyrm"}),
            Map.entry("frostfang_alpha", new String[] {"Frostfang Packlord", "Frostfang Primal", "Black Frostfang"}),
            Map.entry("glacial_titan", new String[] {"Glacier Titan", "Titan of Rime", "Black Titan"}),
            Map.entry("rime_wraith", new String[] {"Rime Phantom", "Rime Sovereign", "Black Wraith"}),
            Map.entry("magma_fiend", new String[] {"Magma Fury", "Magma Overlord", "Black Fiend"}),
            Map.entry("ashen_behemoth", new String[] {"Ashen Juggernaut", "Ashen Colossus", "Black Behemoth"}),
            Map.entry("pyre_archon", new String[] {"Pyre Exarch", "Pyre Sovereign", "Black Archon"}),
            Map.entry("void_stalker", new String[] {"Void Hunter", "Void Alpha", "Black Stalker"}),
            Map.entry("dread_paladin", new String[] {"Dread Champion", "Dread Lord", "Black Paladin"}),
            Map.entry("umbral_horror", new String[] {"Umbral Terror", "Umbral Dread", "Black Horror"}),
            Map.entry("archdemon", new String[] {"Arch Fiend", "Demon Emperor", "Black Archdemon"}),
            Map.entry("chaos_drake", new String[] {"Chaos Wyvern", "Chaos Tyrant", "Black Drake"}),
            Map.entry("elder_wyrm", new String[] {"Ancient Elder Wyrm", "Primordial Wyrm", "Black Wyrm"}),
            Map.entry("wild_satyr", new String[] {"Satyr Reveler", "Satyr Lord"}),
            Map.entry("bronze_boar", new String[] {"Erymanthian Boar", "Boar of Ares"}),
            Map.entry("centaur_archer", new String[] {"Centaur Marksman", "Centaur Chieftain"}),
            Map.entry("harpy", new String[] {"Storm Harpy", "Harpy Queen"}),
            Map.entry("stymphalian_bird", new String[] {"Brazen Stymphalian", "Stymphalian Matriarch"}),
            Map.entry("cyclops", new String[] {"Cyclops Smith", "Cyclops Elder"}),
            Map.entry("labyrinth_warden", new String[] {"Maze Keeper", "Warden of Minos"}),
            Map.entry("gorgon", new String[] {"Stone-Eyed Gorgon", "Gorgon Matron"}),
            Map.entry("lamia", new String[] {"Lamia Temptress", "Lamia Queen"}),
            Map.entry("chimera", new String[] {"Raging Chimera", "Chimera Alpha"}),
            Map.entry("bronze_talos", new String[] {"Talos Sentinel", "Talos Colossus"}),
            Map.entry("siren", new String[] {"Siren Singer", "Siren Queen"}),
            Map.entry("shade_of_the_dead", new String[] {"Restless Shade", "Shade Lord", "Black Shade"}),
            Map.entry("fury", new String[] {"Vengeful Fury", "Fury Sovereign", "Black Fury"}),
            Map.entry("hydra_spawn", new String[] {"Hydra Brood", "Hydra Elder", "Black Hydra Spawn"}),
            Map.entry("chained_titan", new String[] {"Raging Titan", "Titan Breaker", "Black Titan of Tartarus"}),
            Map.entry("hellhound", new String[] {"Hellhound Alpha", "Hound of Hades", "Black Hellhound"}),
            Map.entry("gigas", new String[] {"Gigas Warlord", "Gigas King", "Black Gigas"}),
            Map.entry("hermes_wind_hare", new String[] {"Gale Hare", "Hare of the Four Winds"}),
            Map.entry("ares_iron_boar", new String[] {"Warboar of Ares", "Iron Tusk"}),
            Map.entry("heras_peacock", new String[] {"Peacock of Argus", "Hera's Chosen"}),
            Map.entry("artemis_moon_stag", new String[] {"Silverhorn Stag", "Stag of the Hunt"}),
            Map.entry("stormborn", new String[] {"Stormborn Tempest", "Stormborn Herald"}),
            Map.entry("apollos_sun_lion", new String[] {"Solar Lion", "Lion of the Dawn"}),
            Map.entry("athenas_silver_owl", new String[] {"Owl of Wisdom", "Athena's Watcher"}),
            Map.entry("zeus_storm_eagle", new String[] {"Thunderwing Eagle", "Eagle of Olympus"}),
            Map.entry("poseidons_stallion", new String[] {"Stormtide Stallion", "Steed of the Deep"}),
            Map.entry("hephaestus_forge_ram", new String[] {"Anvil Ram", "Ram of the Forge"}),
            Map.entry("pantheon_sentinel", new String[] {"Marble Guardian", "Pantheon Warden"}),
            Map.entry("titanspawn_brute", new String[] {"Titanspawn Crusher", "Titanspawn Warlord"}),
            Map.entry("medusas_brood", new String[] {"Venomous Brood", "Brood Mother"}),
            Map.entry("olympian_colossus", new String[] {"Molten Colossus", "Colossus of Rhodes"}),
            Map.entry("kronos_reaper", new String[] {"Reaper of Ages", "Scythe of Kronos", "Black Reaper"}),
            Map.entry("pantheon_fallen", new String[] {"Fallen Champion", "Fallen Demigod", "Black Fallen"}),
            Map.entry("thunder_titan", new String[] {"Raging Thunder Titan", "Titan of Storms", "Black Thunder Titan"}),
            Map.entry("hades_ash_hound", new String[] {"Cinder Hound", "Hound of the Underworld", "Black Ash Hound"}),
            Map.entry("medusa_matriarch", new String[] {"Stone Matriarch", "Gorgon Empress", "Black Matriarch"}),
            Map.entry("avatar_of_zeus", new String[] {"Wrath of Zeus", "Herald of Olympus", "Black Avatar"}));

    /** The themed name for a creature at a rank (base rank reuses the creature's own name). */
    public static String nameFor(CreatureType creature, int rank) {
        String[] names = RANK_NAMES.get(creature.key);
        // NORMAL always uses the creature's plain name. An unlisted creature at any other rank
        // gets the generic prefix, e.g. "Elite " plus its name.
        if (rank == NORMAL || names == null) return rank == NORMAL ? creature.name : rankName(rank) + " " + creature.name;
        // ELITE maps to slot 0, SUPERIOR to slot 1, and BLACK to slot 2.
        int i = rank == BLACK ? 2 : rank - 1; // black -> its own top name
        // Only a rank whose index runs past the entry's list falls back. Example: rat at BLACK
        // gives i=2, but rat lists only two names, so the result is "Black Skull Rat", the generic
        // prefix plus the creature's own name.
        return i < names.length ? names[i] : rankName(rank) + " " + creature.name; // no themed name: generic rank prefix
    }
}
