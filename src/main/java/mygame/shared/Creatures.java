/*
 * Builds a fixed, ordered registry of creature types once, in the class's static initializer, and
 * exposes it as a read-only list with key and category lookups. Three private helpers append rows
 * to one shared ArrayList in the order the initializer calls them. They differ only in which
 * constructor arguments they fix in advance: aggressiveness, count and skills. Registration order
 * matters: FIRST_OLYMPEIA records the list size just before the first frontier row, and isOlympeia
 * classifies a creature purely by its index against that mark. Lookups scan linearly, and kings
 * are recognised by a fixed set of key strings rather than by any stored field.
 */
package mygame.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The bestiary: every creature type, from slimes up to the Olympeia frontier. */
public final class Creatures {
    /**
     * Private constructor: every member is static, so instances are never needed.
     */
    private Creatures() {}

    /**
     * Backing store for the registry, written only by the three helpers below during static
     * initialization. ALL wraps this same list, so its element order is the order of the helper
     * calls, and isOlympeia reads indices from it directly.
     */
    private static final List<CreatureType> list = new ArrayList<>();

    // two colours, element, weakness, resistance, aggressive, move ms, attack ms, hp mul, dmg mul,
    // biome, count
    private static void add(String key, String name, int level, CreatureType.Shape shape,
                            String c1, String c2, Element atk, Element weak, Element resist,
                            boolean aggressive, long moveMs, long attackMs, double hpMul, double dmgMul,
                            Biome biome, int count) {
        // Uses the constructor form without a skills argument; every early-world row goes through
        // here, so those creatures get whatever that constructor applies for skills. Here
        // aggressive and count come straight from the caller, unlike in the two helpers below.
        list.add(new CreatureType(key, name, level, shape, c1, c2, atk, weak, resist, aggressive,
                moveMs, attackMs, hpMul, dmgMul, biome, count));
    }

    // deep-world creatures are always aggressive and have a count of 0
    private static void deep(String key, String name, int level, CreatureType.Shape shape,
                             String c1, String c2, Element atk, Element weak, Element resist,
                             long moveMs, long attackMs, double hpMul, double dmgMul,
                             Biome biome, int skills) {
        // The caller's skills value is forwarded unchanged, so a combined flag set such as ST + BO
        // arrives as the single int 5.
        list.add(new CreatureType(key, name, level, shape, c1, c2, atk, weak, resist, true,
                moveMs, attackMs, hpMul, dmgMul, biome, 0, skills));
    }

    // Olympeia creatures are always aggressive
    private static void olympeia(String key, String name, int level, CreatureType.Shape shape,
                                 String c1, String c2, Element atk, Element weak, Element resist,
                                 long moveMs, long attackMs, double hpMul, double dmgMul,
                                 Biome biome, int count, int skills) {
        // Unlike deep, count is taken from the caller. Most frontier rows pass 0, the gods' beasts
        // pass 7 and the forge ram passes 10.
        list.add(new CreatureType(key, name, level, shape, c1, c2, atk, weak, resist, true,
                moveMs, attackMs, hpMul, dmgMul, biome, count, skills));
    }

    /**
     * Assigned once, at the very end of the static block after every row has been registered.
     * Until then it is unset, which is why the helpers write to list instead.
     */
    public static final List<CreatureType> ALL;
    /** Index in {@link #ALL} of the first Olympeia creature. */
    public static final int FIRST_OLYMPEIA;
    static {
        // Short local aliases keep each registration row compact; they are plain references to the
        // enum constants and exist only inside this block.
        Element PHY = Element.PHYSICAL, FIR = Element.FIRE, ICE = Element.ICE, ENE = Element.ENERGY,
                EAR = Element.EARTH, HOL = Element.HOLY, DTH = Element.DEATH;
        Biome MEA = Biome.MEADOW, FOR = Biome.FOREST, SWA = Biome.SWAMP, DES = Biome.DESERT,
                SNO = Biome.SNOW, VOL = Biome.VOLCANO, DRK = Biome.DARK, ABY = Biome.ABYSS;

        // -- early world -------------------------------------------------------------------
        add("slime", "Slime", 1, CreatureType.Shape.BLOB, "3fae4a", "7fe08a", EAR, FIR, EAR,
                false, 700, 1500, 1.0, 0.8, MEA, 16);
        // Rat passes null for both weakness and resistance. Bat, goblin and orc warlord do the
        // same, and some frontier rows, such as the satyr and the centaur archer, leave only the
        // resistance null.
        add("rat", "Rat", 3, CreatureType.Shape.BEAST, "8a6a50", "5a4030", PHY, null, null,
                false, 450, 1200, 0.8, 0.9, MEA, 14);
        add("bat", "Bat", 6, CreatureType.Shape.FLYER, "4a3a50", "2a2030", PHY, null, null,
                false, 330, 1100, 0.7, 0.9, FOR, 12);
        // Wolf is the first row registered as aggressive. Among add rows only slime, rat, bat and
        // bog toad pass false, while deep and olympeia force true.
        add("wolf", "Wolf", 9, CreatureType.Shape.BEAST, "7d7f85", "4b4d52", PHY, FIR, null,
                true, 380, 1200, 1.0, 1.0, FOR, 14);
        add("goblin", "Goblin", 13, CreatureType.Shape.HUMANOID, "6aa040", "7a5030", PHY, null, null,
                true, 450, 1200, 1.0, 1.0, FOR, 14);
        add("skeleton", "Skeleton", 18, CreatureType.Shape.BONES, "e8e2cf", "9aa3ad", PHY, HOL, DTH,
                true, 520, 1300, 1.0, 1.1, FOR, 12);

        // -- swamp -------------------------------------------------------------------------
        add("bog_toad", "Bog Toad", 16, CreatureType.Shape.BLOB, "6a7a30", "c0c060", EAR, FIR, EAR,
                false, 600, 1400, 1.2, 0.9, SWA, 12);
        // Rows are grouped by biome, not sorted by level: bog toad at 16 follows skeleton at 18,
        // and the desert rows restart at 22 after marsh spider at 31.
        add("swamp_serpent", "Swamp Serpent", 24, CreatureType.Shape.SERPENT, "3a7a40", "a0c050", EAR, FIR, EAR,
                true, 420, 1200, 1.0, 1.1, SWA, 12);
        add("marsh_spider", "Marsh Spider", 31, CreatureType.Shape.SPIDER, "3a4a30", "a0d040", EAR, FIR, EAR,
                true, 360, 1100, 0.9, 1.2, SWA, 12);

        // -- desert ------------------------------------------------------------------------
        add("sand_scorpion", "Sand Scorpion", 22, CreatureType.Shape.SPIDER, "c8a050", "804020", EAR, ICE, EAR,
                true, 400, 1200, 1.0, 1.1, DES, 12);
        add("mummy", "Mummy", 34, CreatureType.Shape.HUMANOID, "d8d0b0", "8a8060", DTH, FIR, DTH,
                true, 600, 1300, 1.3, 1.0, DES, 12);
        add("sand_wyrm", "Sand Wyrm", 43, CreatureType.Shape.SERPENT, "9a6a30", "e0c080", PHY, ICE, EAR,
                true, 450, 1300, 1.2, 1.1, DES, 10);

        // -- snow --------------------------------------------------------------------------
        add("ice_wolf", "Ice Wolf", 26, CreatureType.Shape.BEAST, "9cc4e4", "4f7598", ICE, FIR, ICE,
                true, 360, 1200, 1.0, 1.0, SNO, 12);
        add("frost_troll", "Frost Troll", 38, CreatureType.Shape.HUMANOID, "a0c8e0", "506080", ICE, FIR, ICE,
                true, 550, 1400, 1.3, 1.1, SNO, 12);
        add("ice_golem", "Ice Golem", 50, CreatureType.Shape.GOLEM, "b0e0ff", "6090c0", ICE, FIR, ICE,
                true, 650, 1500, 1.5, 1.1, SNO, 10);

        // -- volcano -----------------------------------------------------------------------
        add("fire_imp", "Fire Imp", 32, CreatureType.Shape.FLYER, "e04020", "ffb030", FIR, ICE, FIR,
                true, 330, 1100, 0.8, 1.2, VOL, 12);
        add("flame_spirit", "Flame Spirit", 46, CreatureType.Shape.SPIRIT, "ff8030", "ffe060", FIR, ICE, FIR,
                true, 420, 1200, 1.0, 1.2, VOL, 10);
        add("lava_golem", "Lava Golem", 55, CreatureType.Shape.GOLEM, "802010", "ff6020", FIR, ICE, FIR,
                true, 650, 1500, 1.5, 1.1, VOL, 10);

        // -- dark --------------------------------------------------------------------------
        add("ghost", "Ghost", 60, CreatureType.Shape.SPIRIT, "c8d0e8", "8090b0", DTH, HOL, PHY,
                true, 450, 1200, 1.0, 1.1, DRK, 12);
        add("orc_warlord", "Orc Warlord", 66, CreatureType.Shape.HUMANOID, "4a7a30", "803020", PHY, null, null,
                true, 480, 1200, 1.3, 1.2, DRK, 12);
        add("wraith_knight", "Wraith Knight", 76, CreatureType.Shape.BONES, "5a5068", "a090c0", DTH, HOL, DTH,
                true, 480, 1250, 1.3, 1.2, DRK, 10);

        // -- the abyss ---------------------------------------------------------------------
        add("demon", "Demon", 88, CreatureType.Shape.HUMANOID, "a01818", "401010", FIR, HOL, FIR,
                true, 450, 1200, 1.4, 1.25, ABY, 12);
        add("ancient_dragon", "Ancient Dragon", 105, CreatureType.Shape.DRAGON, "3a8a40", "d0a030", FIR, ICE, FIR,
                true, 500, 1400, 1.7, 1.30, ABY, 9);

        // ST, PO and BO are distinct powers of two, so adding them acts like a bitwise OR and each
        // subset gives a unique value: BO + PO is 6 and PO + BO + ST is 7. A sum stays a valid
        // flag set only while each flag appears at most once in it, since repeating one carries
        // into another bit.
        int ST = 1, PO = 2, BO = 4;             // flag values combined into the deep creatures' skills argument

        // -- deep world (510-1000) ---------------------------------------------------------
        deep("crypt_gnawer", "Crypt Gnawer", 510, CreatureType.Shape.BEAST, "3a3034", "d8c8a8", PHY, HOL, DTH,
                380, 1100, 1.0, 1.0, FOR, PO);
        // Deep rows reuse the earlier biomes FOR, SWA, DES, SNO, VOL, DRK and ABY. No deep row
        // takes an aggressive or count argument.
        deep("bone_colossus", "Bone Colossus", 540, CreatureType.Shape.BONES, "4a4258", "60e0c0", PHY, HOL, DTH,
                560, 1500, 1.4, 1.15, FOR, ST);
        deep("grave_warden", "Grave Warden", 560, CreatureType.Shape.HUMANOID, "384a68", "9ab8e8", DTH, HOL, DTH,
                480, 1300, 1.1, 1.1, FOR, BO);

        deep("rotmaw_toad", "Rotmaw Toad", 570, CreatureType.Shape.BLOB, "5a3450", "c8d040", EAR, FIR, EAR,
                600, 1400, 1.3, 0.95, SWA, PO);
        // Abyss Eel is the first row that uses ENE; its skills value ST + BO is 1 + 4 = 5.
        deep("abyss_eel", "Abyss Eel", 600, CreatureType.Shape.SERPENT, "16344a", "38d8c0", ENE, EAR, ENE,
                400, 1200, 1.0, 1.1, SWA, ST + BO);
        deep("venom_matriarch", "Venom Matriarch", 630, CreatureType.Shape.SPIDER, "2a1830", "98f038", EAR, FIR, EAR,
                380, 1150, 1.1, 1.15, SWA, BO + PO);

        deep("dune_reaper", "Dune Reaper", 640, CreatureType.Shape.SPIDER, "2c1a1c", "d02020", EAR, ICE, EAR,
                380, 1150, 1.05, 1.15, DES, ST + PO);
        deep("pharaoh_shade", "Pharaoh's Shade", 670, CreatureType.Shape.HUMANOID, "3a305e", "e0c050", DTH, HOL, DTH,
                480, 1300, 1.15, 1.15, DES, BO + PO);
        deep("glass_wyrm", "Glass Wyrm", 700, CreatureType.Shape.SERPENT, "a8d8dc", "4a8aa0", PHY, ICE, EAR,
                450, 1300, 1.3, 1.15, DES, ST);

        deep("frostfang_alpha", "Frostfang Alpha", 700, CreatureType.Shape.BEAST, "1c2c5a", "a8e4ff", ICE, FIR, ICE,
                340, 1100, 1.05, 1.15, SNO, ST);
        deep("glacial_titan", "Glacial Titan", 750, CreatureType.Shape.GOLEM, "2448b0", "e0f8ff", ICE, FIR, ICE,
                650, 1500, 1.6, 1.15, SNO, ST + BO);
        deep("rime_wraith", "Rime Wraith", 770, CreatureType.Shape.SPIRIT, "2c7898", "9ae8ff", ICE, FIR, ICE,
                430, 1200, 1.0, 1.20, SNO, BO);

        deep("magma_fiend", "Magma Fiend", 780, CreatureType.Shape.FLYER, "1e1616", "ff5a10", FIR, ICE, FIR,
                330, 1100, 0.95, 1.20, VOL, BO);
        deep("ashen_behemoth", "Ashen Behemoth", 820, CreatureType.Shape.GOLEM, "2e2624", "ff4010", FIR, ICE, FIR,
                650, 1500, 1.6, 1.15, VOL, ST);
        deep("pyre_archon", "Pyre Archon", 850, CreatureType.Shape.SPIRIT, "4890ff", "e8f4ff", FIR, ICE, FIR,
                420, 1200, 1.1, 1.20, VOL, PO + BO);

        deep("void_stalker", "Void Stalker", 860, CreatureType.Shape.BEAST, "1c1230", "9a38f0", DTH, HOL, DTH,
                340, 1100, 1.05, 1.20, DRK, ST + PO);
        deep("dread_paladin", "Dread Paladin", 900, CreatureType.Shape.HUMANOID, "2a2a34", "b81c2c", DTH, HOL, DTH,
                480, 1250, 1.35, 1.20, DRK, ST + BO);
        deep("umbral_horror", "Umbral Horror", 930, CreatureType.Shape.FLYER, "140a20", "7838b8", DTH, HOL, PHY,
                360, 1150, 1.1, 1.25, DRK, BO + PO);

        deep("archdemon", "Archdemon", 940, CreatureType.Shape.HUMANOID, "5a0a3c", "ffc040", FIR, HOL, FIR,
                450, 1200, 1.4, 1.25, ABY, ST + BO);
        deep("chaos_drake", "Chaos Drake", 970, CreatureType.Shape.DRAGON, "2c1040", "b838f8", ENE, EAR, ENE,
                480, 1350, 1.5, 1.25, ABY, BO + PO);
        // Elder Wyrm combines all three flags, 2 + 4 + 1 = 7, and at level 1000 it is the last
        // deep-world row.
        deep("elder_wyrm", "Elder Wyrm", 1000, CreatureType.Shape.DRAGON, "3a2614", "f0b028", FIR, ICE, FIR,
                500, 1400, 1.7, 1.30, ABY, PO + BO + ST);

        // -- Olympeia: the Greek frontier ----------------------------------------------------
        FIRST_OLYMPEIA = list.size();
        // The list size was read just above, before any frontier row: 23 early-world rows plus 21
        // deep rows make FIRST_OLYMPEIA 44, so wild_satyr sits at index 44. These four aliases
        // name the biomes used only by frontier rows.
        Biome OLV = Biome.OLIVE, HIL = Biome.HILLS, CLF = Biome.CLIFFS, FRG = Biome.FORGE;
        // S4 holds 4, the same value as BO. Frontier rows mix it with plain skill numbers from 0
        // to 7, and all of them are passed unchanged to the constructor.
        int S4 = 4;

        // olive groves
        olympeia("wild_satyr", "Wild Satyr", 1050, CreatureType.Shape.HUMANOID, "8a5a3a", "e0c080", PHY, FIR, null,
                420, 1200, 1.00, 1.00, OLV, 0, 0);
        olympeia("bronze_boar", "Bronze Boar", 1120, CreatureType.Shape.BEAST, "b07a3a", "5a3a20", PHY, ICE, PHY,
                380, 1200, 1.20, 1.00, OLV, 0, 1);

        // hills
        olympeia("centaur_archer", "Centaur Archer", 1250, CreatureType.Shape.HUMANOID, "7a5034", "d8c8a0", PHY, FIR, null,
                400, 1200, 1.05, 1.10, HIL, 0, S4);

        // cliffs
        olympeia("harpy", "Harpy", 1400, CreatureType.Shape.FLYER, "a89070", "e8e0d0", ENE, EAR, ENE,
                340, 1100, 0.95, 1.15, CLF, 0, 2);
        olympeia("stymphalian_bird", "Stymphalian Bird", 1520, CreatureType.Shape.FLYER, "b08a40", "ffd870", PHY, ENE, PHY,
                330, 1100, 1.00, 1.20, CLF, 0, S4);

        // the forge
        olympeia("cyclops", "Cyclops", 1680, CreatureType.Shape.HUMANOID, "8a7a60", "c04020", FIR, ICE, FIR,
                560, 1450, 1.50, 1.20, FRG, 0, 1);
        olympeia("labyrinth_warden", "Labyrinth Warden", 1850, CreatureType.Shape.BONES, "c8b898", "6a5a40", PHY, HOL, DTH,
                480, 1250, 1.20, 1.10, FRG, 0, 1);
        olympeia("gorgon", "Gorgon Sister", 2050, CreatureType.Shape.HUMANOID, "3a7a50", "c8e070", DTH, HOL, DTH,
                470, 1250, 1.10, 1.15, FRG, 0, 3);
        olympeia("lamia", "Lamia", 2300, CreatureType.Shape.SERPENT, "6a3a6a", "e0a0c0", DTH, HOL, DTH,
                420, 1200, 1.05, 1.15, FRG, 0, 2);
        olympeia("chimera", "Chimera", 2550, CreatureType.Shape.DRAGON, "a06a30", "e03a20", FIR, ICE, FIR,
                480, 1350, 1.40, 1.20, FRG, 0, 6);
        olympeia("bronze_talos", "Bronze Talos", 2750, CreatureType.Shape.GOLEM, "b07838", "ffd890", PHY, ENE, PHY,
                650, 1500, 1.70, 1.15, FRG, 0, 1);

        olympeia("siren", "Siren", 2950, CreatureType.Shape.SPIRIT, "3a8ab0", "c0f0ff", ICE, FIR, ICE,
                420, 1200, 1.00, 1.25, FRG, 0, S4);
        olympeia("shade_of_the_dead", "Shade of the Dead", 3300, CreatureType.Shape.SPIRIT, "4a4a5a", "a0a8c8", DTH, HOL, DTH,
                430, 1200, 1.05, 1.20, FRG, 0, 2);
        olympeia("fury", "Fury", 3550, CreatureType.Shape.FLYER, "6a1a2a", "ff6a3a", FIR, ICE, FIR,
                340, 1100, 1.00, 1.25, FRG, 0, 6);
        olympeia("hydra_spawn", "Hydra Spawn", 3850, CreatureType.Shape.SERPENT, "1a5a4a", "70e0a0", ICE, FIR, ICE,
                430, 1250, 1.20, 1.20, FRG, 0, 2);
        olympeia("chained_titan", "Chained Titan", 4150, CreatureType.Shape.GOLEM, "4a3a3a", "e0a040", PHY, HOL, PHY,
                650, 1500, 1.80, 1.20, FRG, 0, 5);
        olympeia("hellhound", "Hellhound", 4450, CreatureType.Shape.BEAST, "2a1010", "ff4010", FIR, ICE, FIR,
                340, 1100, 1.10, 1.25, FRG, 0, 3);
        olympeia("gigas", "Gigas", 4750, CreatureType.Shape.HUMANOID, "5a4a2a", "c0a060", EAR, ENE, EAR,
                500, 1350, 1.60, 1.30, FRG, 0, 7);
        // Frontier rows are not level-ordered either: Nemean Lion at 3300 follows Gigas at 4750,
        // and the gods' beasts below restart at 1080. isOlympeia goes by position only, so this
        // order does not affect it.
        olympeia("nemean_lion", "Nemean Lion", 3300, CreatureType.Shape.BEAST, "d8a030", "fff0a0", PHY, ENE, PHY,
                380, 1200, 1.30, 1.20, FRG, 0, 1);
        olympeia("minotaur", "Minotaur", 3300, CreatureType.Shape.HUMANOID, "6a3a1a", "d8c0a0", PHY, ENE, PHY,
                450, 1300, 1.40, 1.30, FRG, 0, 1);
        olympeia("medusa", "Medusa", 3300, CreatureType.Shape.HUMANOID, "2a6a3a", "e0d050", DTH, HOL, DTH,
                470, 1250, 1.20, 1.25, FRG, 0, 5);
        olympeia("hydra", "Lernaean Hydra", 5000, CreatureType.Shape.DRAGON, "1a6a5a", "90f0b0", ICE, FIR, ICE,
                500, 1400, 1.60, 1.30, FRG, 0, 6);
        olympeia("cerberus", "Cerberus", 5000, CreatureType.Shape.BEAST, "1a0a0a", "ff3010", FIR, ICE, FIR,
                360, 1100, 1.50, 1.35, FRG, 0, 3);
        olympeia("typhon", "Typhon", 5750, CreatureType.Shape.DRAGON, "2a1a4a", "a070ff", ENE, EAR, ENE,
                500, 1400, 2.00, 1.40, FRG, 0, 7);

        // --- the gods' beasts ------------------------------------------------------------
        olympeia("hermes_wind_hare", "Hermes' Wind Hare", 1080, CreatureType.Shape.BEAST, "c8d8e0", "80c0ff", ENE, EAR, ENE,
                300, 1000, 0.85, 1.00, OLV, 7, 0);
        // Every gods' beast in the olive groves, hills and cliffs passes count 7. From Pantheon
        // Sentinel onward, count returns to 0.
        olympeia("ares_iron_boar", "Ares' Iron Boar", 1180, CreatureType.Shape.BEAST, "5a4a40", "b03020", PHY, ICE, PHY,
                400, 1200, 1.25, 1.05, OLV, 7, 1);
        olympeia("heras_peacock", "Hera's Royal Peacock", 1300, CreatureType.Shape.HUMANOID, "2a7a8a", "e0c040", HOL, DTH, HOL,
                420, 1150, 1.00, 1.10, OLV, 7, 4);
        olympeia("artemis_moon_stag", "Artemis' Moon Stag", 1220, CreatureType.Shape.BEAST, "a07a50", "d0e0ff", ICE, FIR, ICE,
                340, 1100, 1.05, 1.05, HIL, 7, 0);
        olympeia("stormborn", "Stormborn of Zeus", 1350, CreatureType.Shape.SPIRIT, "3a4a6a", "a0d0ff", ENE, EAR, ENE,
                380, 1100, 0.95, 1.15, HIL, 7, 4);
        olympeia("apollos_sun_lion", "Apollo's Sun Lion", 1600, CreatureType.Shape.BEAST, "d08a30", "ffe060", FIR, ICE, FIR,
                360, 1150, 1.30, 1.20, HIL, 7, 1);
        olympeia("athenas_silver_owl", "Athena's Silver Owl", 1450, CreatureType.Shape.FLYER, "a0a8b0", "f0f0ff", HOL, DTH, HOL,
                340, 1100, 0.95, 1.15, CLF, 7, 4);
        olympeia("zeus_storm_eagle", "Zeus' Storm Eagle", 1560, CreatureType.Shape.FLYER, "6a4a30", "80d0ff", ENE, EAR, ENE,
                320, 1050, 1.00, 1.20, CLF, 7, 4);
        olympeia("poseidons_stallion", "Poseidon's Tidal Stallion", 1700, CreatureType.Shape.BEAST, "a0a8b8", "40a0e0", ICE, ENE, ICE,
                340, 1200, 1.35, 1.20, CLF, 7, 1);
        // Hephaestus' Forge Ram is the only row that passes count 10, and the only forge-biome row
        // with a non-zero count.
        olympeia("hephaestus_forge_ram", "Hephaestus' Forge Ram", 1740, CreatureType.Shape.BEAST, "6a4020", "ff8020", FIR, ICE, FIR,
                420, 1250, 1.45, 1.20, FRG, 10, 1);
        olympeia("pantheon_sentinel", "Pantheon Sentinel", 1950, CreatureType.Shape.GOLEM, "d0d0d8", "f0e8c0", PHY, ENE, PHY,
                520, 1350, 1.50, 1.10, FRG, 0, 1);
        olympeia("titanspawn_brute", "Titanspawn Brute", 2200, CreatureType.Shape.HUMANOID, "8a6a4a", "c09060", EAR, ENE, EAR,
                480, 1350, 1.55, 1.20, FRG, 0, 1);
        olympeia("medusas_brood", "Medusa's Brood", 2450, CreatureType.Shape.SERPENT, "4a6a3a", "60e040", DTH, HOL, DTH,
                420, 1200, 1.05, 1.15, FRG, 0, 2);
        olympeia("olympian_colossus", "Olympian Colossus", 2850, CreatureType.Shape.GOLEM, "6a5030", "ff9030", PHY, ENE, PHY,
                620, 1500, 1.80, 1.15, FRG, 0, 1);
        olympeia("kronos_reaper", "Kronos' Reaper", 3400, CreatureType.Shape.SPIRIT, "2a2a34", "a060ff", DTH, HOL, DTH,
                400, 1150, 1.00, 1.25, FRG, 0, 2);
        olympeia("pantheon_fallen", "Pantheon Fallen", 3700, CreatureType.Shape.HUMANOID, "8a6a20", "e0b040", HOL, DTH, HOL,
                440, 1250, 1.30, 1.25, FRG, 0, 1);
        olympeia("thunder_titan", "Thunder Titan", 4100, CreatureType.Shape.GOLEM, "4a4a50", "80e0ff", ENE, EAR, ENE,
                560, 1450, 1.80, 1.25, FRG, 0, 5);
        olympeia("hades_ash_hound", "Hades' Ash Hound", 4300, CreatureType.Shape.BEAST, "6a1a1a", "ff6020", FIR, ICE, FIR,
                340, 1100, 1.20, 1.30, FRG, 0, 6);
        olympeia("medusa_matriarch", "Medusa Matriarch", 4550, CreatureType.Shape.SERPENT, "3a5a40", "c0e060", DTH, HOL, DTH,
                440, 1250, 1.35, 1.30, FRG, 0, 3);
        olympeia("avatar_of_zeus", "Avatar of Zeus", 4900, CreatureType.Shape.HUMANOID, "e0e8ff", "60b0ff", ENE, EAR, ENE,
                460, 1300, 1.60, 1.35, FRG, 0, 5);

        // Wraps the filled list in an unmodifiable view, so callers of ALL cannot add or remove
        // entries, while list itself stays private to this class.
        ALL = Collections.unmodifiableList(list);
    }

    /** True for the Olympeia-frontier creatures (registered after the deep world). */
    public static boolean isOlympeia(CreatureType c) {
        // indexOf scans the whole list and matches with equals. A creature that was never
        // registered, or null, yields -1, which is below FIRST_OLYMPEIA and so returns false.
        // Example: wild_satyr at index 44 gives 44 >= 44, true, while elder_wyrm at index 43 gives
        // false.
        int i = list.indexOf(c);
        return i >= FIRST_OLYMPEIA;
    }

    // Keys of the king creatures.
    private static final Set<String> KINGS =
            Set.of("nemean_lion", "minotaur", "medusa", "hydra", "cerberus", "typhon");

    /**
     * Kingship is decided by key text alone, comparing c.key against six fixed keys, all of which
     * are registered as forge-biome frontier rows. c must not be null, because its key field is
     * read directly. Any creature whose key is not in the set is not a king.
     */
    public static boolean isKing(CreatureType c) { return KINGS.contains(c.key); }

    /**
     * Returns the first creature in ALL whose key equals the argument, scanning in registration
     * order, or null when nothing matches. Each call is a linear pass over the whole registry, so
     * repeated lookups cost time in proportion to its size.
     */
    public static CreatureType byKey(String key) {
        for (CreatureType c : ALL) if (c.key.equals(key)) return c;
        return null;
    }
}
