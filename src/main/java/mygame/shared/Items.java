package mygame.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The item catalog. Equipment scales by level; potions and per-creature
 *  pet-taming orbs fill out the list. An item's id is its position in the
 *  list, so the order of registration matters. */
public final class Items {
    private Items() {}

    public static final List<ItemType> ALL;
    public static final ItemType TAMING_ORB;

    /** Highest equipment level that shops carry. */
    public static final int SHOP_MAX_LEVEL = 50;

    /** Highest equipment level below the deep-zone gear. */
    public static final int COMMON_MAX_LEVEL;
    /** Highest equipment level in the whole catalog. */
    public static final int MAX_LEVEL;
    public static final int STACK_MAX = 100;

    private static final List<ItemType> list = new ArrayList<>();

    // Weapons. Power scales with the level; ranged weapons a bit weaker.
    private static int weaponAttack(int level, int range) {
        double p = 4.0 + level * 1.3;      // L1 ~5 ... L100 ~134
        // Any range above 1 counts as ranged. The L12 Hunting Bow gets 19.6 * 0.85 = 16.66,
        // rounded to 17.
        return (int) Math.round(range > 1 ? p * 0.85 : p);
    }

    private static void weapon(String name, String icon, String color, int level, Element element, int range) {
        // The id is the current list size. A call inserted anywhere but the end shifts the id of
        // everything registered after it.
        list.add(new ItemType(list.size(), name, Slot.WEAPON, icon, color,
                level, weaponAttack(level, range), range, element,
                0, 0, 0, null, 0));
    }

    // Armor sets: name, color, level, protected element, protection percent.
    // Each set is recorded here so a matching cape can be added later on.
    // Declared before the static blocks below, which fill it.
    private static final List<Object[]> SETS = new ArrayList<>();
    static {
        weapon("Wooden Club",      "club",   "8b5a2b",  1, Element.PHYSICAL, 1);
        weapon("Short Sword",      "sword",  "c0c0c8",  4, Element.PHYSICAL, 1);
        weapon("Hand Axe",         "axe",    "a8a8b0",  8, Element.PHYSICAL, 1);
        weapon("Hunting Bow",      "bow",    "9c6b3c", 12, Element.PHYSICAL, 4);
        weapon("Flame Dagger",     "dagger", "e06030", 17, Element.FIRE, 1);
        weapon("Frost Spear",      "spear",  "8fd8ff", 22, Element.ICE, 1);
        weapon("Spark Wand",       "wand",   "b080ff", 27, Element.ENERGY, 3);
        weapon("Venom Axe",        "axe",    "60b040", 32, Element.EARTH, 1);
        weapon("Silver Mace",      "club",   "e8e8f0", 37, Element.HOLY, 1);
        weapon("Bone Reaper",      "axe",    "d8d0b8", 42, Element.DEATH, 1);
        weapon("Inferno Blade",    "sword",  "ff5020", 48, Element.FIRE, 1);
        weapon("Glacier Bow",      "bow",    "a0e8ff", 53, Element.ICE, 4);
        weapon("Thunder Hammer",   "club",   "9060e0", 58, Element.ENERGY, 1);
        weapon("Thornwood Staff",  "staff",  "507a30", 63, Element.EARTH, 3);
        weapon("Sunlance",         "spear",  "ffd860", 68, Element.HOLY, 1);
        weapon("Soulrender",       "sword",  "6a4a80", 73, Element.DEATH, 1);
        weapon("Dragonfang",       "sword",  "d03020", 79, Element.FIRE, 1);
        weapon("Stormcaller",      "wand",   "c0a0ff", 85, Element.ENERGY, 3);
        weapon("Titan Axe",        "axe",    "707888", 91, Element.PHYSICAL, 1);
        weapon("Dawnbringer",      "sword",  "fff0a0", 97, Element.HOLY, 1);

        // armorSet writes into SETS and list. Both are non-null here only because their
        // declarations come above this block, and static initialization runs in textual order.
        // Moving either declaration below would throw a NullPointerException when the class loads.
        armorSet("Leather", "9c6b3c", 1);
        armorSet("Chain", "a0a4aa", 20);
        armorSet("Steel", "c8ccd4", 40);
        armorSet("Crystal", "9fe0ff", 60, Element.ICE, 6);
        armorSet("Dragon Scale", "c03828", 80, Element.FIRE, 6);

        // Jewelry: amulets and rings
        jewel("Amulet of Embers", Slot.AMULET, "ff7a2e", 15, 0, 20, 0, Element.FIRE, 15);
        jewel("Frost Pendant",    Slot.AMULET, "7fd4ff", 25, 0, 30, 0, Element.ICE, 15);
        jewel("Storm Talisman",   Slot.AMULET, "c48cff", 35, 0, 40, 0, Element.ENERGY, 15);
        jewel("Verdant Amulet",   Slot.AMULET, "7fcf4a", 45, 0, 50, 0, Element.EARTH, 15);
        jewel("Ward of Dawn",     Slot.AMULET, "ffe27a", 60, 0, 90, 0, Element.DEATH, 20);
        jewel("Ring of Strength", Slot.RING,   "c0c0c8", 10, 0, 0, 4, null, 0);
        jewel("Ring of Vitality", Slot.RING,   "e05060", 25, 0, 60, 0, null, 0);
        jewel("Ring of Guarding", Slot.RING,   "6080c0", 40, 6, 0, 0, null, 0);
        jewel("Ring of Fury",     Slot.RING,   "ff4020", 60, 0, 0, 14, null, 0);
        jewel("Ring of Ages",     Slot.RING,   "ffd700", 80, 6, 250, 0, null, 0);
    }

    public static final int FIRST_OLYMPIAN; // first id of the Olympeia gear
    private static final int FIRST_DEEP_GEAR; // first id of the deep-zone gear
    static {
        // Starter weapons
        weapon("Apprentice Wand", "wand",   "9a80d0", 1, Element.ENERGY, 3);
        weapon("Training Bow",    "bow",    "a07a4a", 1, Element.PHYSICAL, 4);
        weapon("Rusty Dagger",    "dagger", "9a8a7a", 1, Element.PHYSICAL, 1);

        // Health potions
        potion("Small Health Potion", "e04848", 1, 50, 15);
        potion("Health Potion", "d02828", 15, 150, 60);
        potion("Strong Health Potion", "b01848", 35, 400, 200);
        potion("Great Health Potion", "9020a0", 60, 900, 600);

        // Bows, staves/wands and daggers.
        weapon("Oak Longbow",      "bow", "8a6a3a",  6, Element.PHYSICAL, 4);
        weapon("Venom Bow",        "bow", "60a040", 24, Element.EARTH, 4);
        weapon("Flamestring Bow",  "bow", "e06030", 35, Element.FIRE, 4);
        weapon("Storm Bow",        "bow", "a080ff", 44, Element.ENERGY, 4);
        weapon("Bone Bow",         "bow", "d8d0b8", 63, Element.DEATH, 4);
        weapon("Holy Longbow",     "bow", "ffe27a", 72, Element.HOLY, 4);
        weapon("Dragonbone Bow",   "bow", "d03020", 82, Element.FIRE, 4);
        weapon("Starfall Bow",     "bow", "fff0a0", 95, Element.HOLY, 4);

        weapon("Oak Staff",        "staff", "7a5a30",  7, Element.EARTH, 3);
        weapon("Ember Wand",       "wand",  "ff7030", 14, Element.FIRE, 3);
        weapon("Frost Staff",      "staff", "8fd8ff", 20, Element.ICE, 3);
        weapon("Bone Wand",        "wand",  "d8d0b8", 36, Element.DEATH, 3);
        weapon("Sunfire Staff",    "staff", "ffd860", 45, Element.HOLY, 3);
        weapon("Void Wand",        "wand",  "5a3a80", 54, Element.DEATH, 3);
        weapon("Glacial Staff",    "staff", "a0e8ff", 72, Element.ICE, 3);
        weapon("Archmage Staff",   "staff", "c0a0ff", 95, Element.ENERGY, 3);

        weapon("Steel Dagger",     "dagger", "c0c0c8",  6, Element.PHYSICAL, 1);
        weapon("Venom Kris",       "dagger", "60b040", 11, Element.EARTH, 1);
        weapon("Frost Kris",       "dagger", "8fd8ff", 25, Element.ICE, 1);
        weapon("Shadow Dagger",    "dagger", "6a4a80", 33, Element.DEATH, 1);
        weapon("Storm Stiletto",   "dagger", "b080ff", 41, Element.ENERGY, 1);
        weapon("Holy Dirk",        "dagger", "fff0a0", 52, Element.HOLY, 1);
        weapon("Ember Kris",       "dagger", "ff5020", 60, Element.FIRE, 1);
        weapon("Night Fang",       "dagger", "3a2a50", 70, Element.DEATH, 1);
        weapon("Wyrm Fang",        "dagger", "d03020", 81, Element.FIRE, 1);
        weapon("Eclipse Dagger",   "dagger", "2a1a3a", 94, Element.DEATH, 1);

        // Mana potions
        manaPotion("Small Mana Potion", "4878e0", 1, 30, 20);
        manaPotion("Mana Potion", "2850d0", 15, 90, 75);
        manaPotion("Strong Mana Potion", "2030a8", 35, 220, 240);
        manaPotion("Great Mana Potion", "182080", 60, 500, 700);

        // The general taming orb: a tamer not bound to any one creature.
        list.add(new ItemType(list.size(), "Taming Orb", "e0c860", 1, true, null, 250));

        // One "<Creature> Orb" per creature outside the deep zones.
        for (CreatureType c : Creatures.ALL) {
            // Together the three orb loops split the creatures: non-deep here, deep non-Olympeia
            // after the capes, and Olympeia non-kings at the end. Each orb takes the next id when
            // added, so a new creature in Creatures.ALL shifts every later id.
            if (c.isDeep()) continue;
            list.add(new ItemType(list.size(), c.name + " Orb", c.color, 1, false, c.key, 0));
        }

        // High tiers (L105 to L500): four weapons and an armor set per tier,
        // jewelry on every other tier.
        highTiers();

        // One cape per armor set recorded so far.
        for (Object[] s : SETS) {
            int L = (Integer) s[2];
            piece(s[0] + " Cape", Slot.CAPE, "cape", (String) s[1], L,
                    1 + L * 0.08, (Element) s[3], (Integer) s[4]);
        }

        // Orbs for the deep creatures outside Olympeia.
        for (CreatureType c : Creatures.ALL) {
            if (c.isDeep() && !Creatures.isOlympeia(c)) {
                list.add(new ItemType(list.size(), c.name + " Orb", c.color, 1, false, c.key, 0));
            }
        }

        // Supreme potions
        potion("Supreme Health Potion", "c01030", 500, 6000, 4000);
        manaPotion("Supreme Mana Potion", "3018c0", 500, 1500, 3500);

        // === Deep-zone gear: L525–L1000 ===
        FIRST_DEEP_GEAR = list.size();
        deepTiers();

        // === Olympeia gear: L1100–L5000 ===
        FIRST_OLYMPIAN = list.size();
        olympianTiers();

        // Orbs for the Olympeia creatures other than the kings.
        for (CreatureType c : Creatures.ALL) {
            if (Creatures.isOlympeia(c) && !Creatures.isKing(c)) {
                list.add(new ItemType(list.size(), c.name + " Orb", c.color, 1, false, c.key, 0));
            }
        }

        // Read-only view over list, so nothing outside this class can add or reorder items.
        ALL = Collections.unmodifiableList(list);
        // Must run after ALL is assigned, since byName iterates ALL. Swapping these two lines
        // fails class initialization.
        TAMING_ORB = byName("Taming Orb");
        // Both start at 1, so they stay 1 if nothing counts as equipment. The high tiers top out
        // at L500 and the Olympeia tiers at L5000.
        int max = 1, common = 1;
        for (ItemType t : ALL) {
            if (!t.isEquipment()) continue;
            max = Math.max(max, t.level);
            if (t.id < FIRST_DEEP_GEAR) common = Math.max(common, t.level);
        }
        MAX_LEVEL = max;
        COMMON_MAX_LEVEL = common;
    }

    // Four-piece armor set (helmet, torso, legs, shield): torso sturdiest,
    // helmet lightest. protects/pct is the optional element protection
    // (null = none).
    private static void armorSet(String name, String color, int level) {
        armorSet(name, color, level, null, 0);
    }
    /**
     * Chain at L20 gets helmet round(3.4) = 3, armor 7, legs round(4.6) = 5 and shield 5.
     */
    private static void armorSet(String name, String color, int level,
                                 Element protects, int pct) {
        SETS.add(new Object[] {name, color, level, protects, pct});
        piece(name + " Helmet", Slot.HELMET, "helmet", color, level, 1 + level * 0.12, protects, pct);
        piece(name + " Armor", Slot.TORSO, "armor", color, level, 2 + level * 0.25, protects, pct);
        piece(name + " Legs", Slot.LEGS, "legs", color, level, 1 + level * 0.18, protects, pct);
        piece(name + " Shield", Slot.SHIELD, "shield", color, level, 1 + level * 0.2, protects, pct);
    }

    private static void piece(String name, Slot slot, String icon, String color, int level,
                              double armor, Element protects, int pct) {
        // The protection percent is forced to 0 when no element is given, so a pct passed without
        // an element is dropped. Armor is rounded half up to a whole point.
        list.add(new ItemType(list.size(), name, slot, icon, color,
                level, 0, 1, Element.PHYSICAL,
                (int) Math.round(armor), 0, 0, protects,
                protects == null ? 0 : pct));
    }

    private static void potion(String name, String color, int level, int heal, int price) {
        list.add(new ItemType(list.size(), name, color, level, heal, 0, price));
    }

    private static void manaPotion(String name, String color, int level, int mana, int price) {
        list.add(new ItemType(list.size(), name, color, level, 0, mana, price));
    }

    private static void jewel(String name, Slot slot, String color, int level,
                              int armor, int hp, int atk, Element protects, int pct) {
        // Every slot other than RING gets the amulet icon.
        list.add(new ItemType(list.size(), name, slot,
                slot == Slot.RING ? "ring" : "amulet", color,
                level, 0, 1, Element.PHYSICAL, armor, hp, atk, protects, pct));
    }

    // Tiers from L105 in steps of 25, the last one at L500.
    private static void highTiers() {
        String[] tier     = {"Mythril", "Adamant", "Obsidian", "Runic", "Starforged",
                             "Abyssal", "Celestial", "Voidsteel", "Phoenix",
                             "Leviathan", "Titanforged", "Eclipse", "Seraphic",
                             "Stormlord", "Primordial", "Godforged", "Eternal"};
        String[] color    = {"8fd0d8", "6a8a70", "2a2a38", "5a7ad0", "e0e8ff", "3a1a5a", "fff4c0", "4a3a6a", "ff7a30", "2a7ab0", "a08060", "1a1a2a", "fff8e0", "8060ff", "6a9a40", "ffd040", "f0f0ff"};
        // tier elements; the other weapons take the ones a few steps further on
        Element[] wEl = {Element.ICE, Element.EARTH, Element.DEATH, Element.ENERGY, Element.HOLY, Element.DEATH, Element.HOLY, Element.DEATH, Element.FIRE, Element.ICE, Element.PHYSICAL, Element.DEATH, Element.HOLY, Element.ENERGY, Element.EARTH, Element.FIRE, Element.HOLY};
        // {name, icon} per weapon line, rotating through the tiers
        String[][] wpnKinds = {
                {"Greatsword", "sword"},
                {"Battleaxe", "axe"},
                {"Warhammer", "club"},
                {"Halberd", "spear"}};
        String[][] wizard = {{"Staff", "staff"}, {"Wand", "wand"}};
        String[][] assassin = {{"Dagger", "dagger"}, {"Kris", "dagger"}, {"Stiletto", "dagger"}};
        int[] wpnLevels = {105, 130, 155, 180, 205, 230, 255, 280, 305, 330, 355, 380, 405, 430, 455, 480, 500};
        // tier, color, wEl and wpnLevels are parallel arrays indexed by t and must stay the same
        // length. wEl is also read at offsets wrapped by its length. Protection runs from 6% at
        // t=0 to 14% at t=16, and amulets from 20% to 28%, so neither min() cap is reached with 17
        // tiers.
        for (int t = 0; t < tier.length; t++) {
            int level = wpnLevels[t];
            String nm = tier[t], c = color[t];
            String[] kit = wpnKinds[t % wpnKinds.length];
            weapon(nm + " " + kit[0], kit[1], c, level, wEl[t], 1);
            String[] wk = wizard[t % wizard.length];
            weapon(nm + " " + wk[0], wk[1], c, level, wEl[(t + 3) % wEl.length], 3);
            weapon(nm + " Longbow", "bow", c, level, wEl[(t + 5) % wEl.length], 4);
            String[] ak = assassin[t % assassin.length];
            weapon(nm + " " + ak[0], ak[1], c, level, wEl[(t + 1) % wEl.length], 1);
            // the set protects against the tier's element; physical tiers
            // protect against fire instead
            Element prot = wEl[t] == Element.PHYSICAL ? Element.FIRE : wEl[t];
            armorSet(nm, c, level, prot, Math.min(15, 6 + t / 2));
            // jewelry on every other tier
            if (t % 2 == 0) {
                jewel(nm + " Amulet", Slot.AMULET, c, level, 0, 60 + level, 0, prot, Math.min(30, 20 + t / 2));
                // At L105 the ring gives armor 4, HP 52 and attack 8.
                jewel(nm + " Ring", Slot.RING, c, level, level / 25, level / 2, level / 12, null, 0);
            }
        }
    }

    // Deep-zone gear (L525–L1000): four weapons, five armor pieces and
    // jewelry per tier, all stronger than the regular tiers.
    private static final double DEEP_WEAPON = 1.2;   // weapon attack multiplier
    private static final double DEEP_ARMOR = 1.25;   // armor defense multiplier
    private static void deepTiers() {
        String[] tier  = {"Cryptbone", "Drowned", "Sunless", "Rimeheart", "Cindercore",
                          "Nightwell", "Worldroot", "Abyssforged", "Starfall", "World-Eater"};
        int[] level    = {525, 575, 625, 675, 725, 775, 825, 875, 925, 1000};
        String[] color = {"d8ccb0", "2a8a9a", "c89a38", "9ae0ff", "ff5a20", "6a30b0",
                          "4a9a3a", "8a50ff", "fff0b0", "b81818"};
        Element[] hit  = {Element.DEATH, Element.ICE, Element.EARTH, Element.ICE, Element.FIRE,
                          Element.DEATH, Element.EARTH, Element.ENERGY, Element.HOLY, Element.FIRE};
        String[] warrior = {"Greatsword", "Warblade", "Claymore"};
        String[] wizard  = {"Staff",     "Scepter",  "Rod"};
        String[] archer  = {"Longbow",   "Warbow",   "Recurve"};
        String[] assassin = {"Dagger",   "Kris",     "Fang"};
        for (int t = 0; t < tier.length; t++) {
            String nm = tier[t], c = color[t];
            int L = level[t];
            Element e = hit[t];
            // All four weapons of a tier share its element. The weapon names rotate with t % 3,
            // while each line keeps a fixed icon.
            deepWeapon(nm + " " + warrior[t % 3], "sword", c, L, e, 1);
            deepWeapon(nm + " " + wizard[t % 3],  "staff", c, L, e, 3);
            deepWeapon(nm + " " + archer[t % 3],  "bow",   c, L, e, 4);
            deepWeapon(nm + " " + assassin[t % 3], "dagger", c, L, e, 1);
            // deep sets run 16-18%
            int deepPct = L <= 775 ? 16 : 18;
            piece(nm + " Helmet", Slot.HELMET, "helmet", c, L, (1 + L * 0.12) * DEEP_ARMOR, e, deepPct);
            piece(nm + " Armor",  Slot.TORSO,  "armor",  c, L, (2 + L * 0.25) * DEEP_ARMOR, e, deepPct);
            piece(nm + " Legs",   Slot.LEGS,   "legs",   c, L, (1 + L * 0.18) * DEEP_ARMOR, e, deepPct);
            piece(nm + " Shield", Slot.SHIELD, "shield", c, L, (1 + L * 0.2)  * DEEP_ARMOR, e, deepPct);
            piece(nm + " Cape", Slot.CAPE, "cape", c, L, (1 + L * 0.08) * DEEP_ARMOR, e, deepPct);
            // deep jewelry: elemental 32-36%, HP/ATK scaled up to match
            jewel(nm + " Amulet", Slot.AMULET, c, L, 0,
                    (int) Math.round((60 + L) * 1.3), 0, e, L <= 775 ? 32 : 36);
            // At L525 the amulet gets round(585 * 1.3) = 761 HP. The ring gets armor 23, HP 315
            // and attack 52.
            jewel(nm + " Ring",   Slot.RING,   c, L, L / 22,
                    (int) Math.round(L * 0.6), L / 10, null, 0);
        }
    }

    // Olympeia gear (L1100–L5000): same layout as the deep tiers. The warrior
    // weapon keeps the tier's own element; everything else swaps PHYSICAL
    // for fire.
    private static void olympianTiers() {
        String[] tier  = {"Laurel", "Marble", "Oracle", "Pegasus", "Gorgonhide",
                          "Minoan", "Aegis", "Olympian", "Styx", "Erebus",
                          "Nyx", "Chaos", "Titanic", "Kronos", "Gaia",
                          "Ouranos", "Typhon's"};
        int[] level    = {1100, 1300, 1500, 1750, 2000, 2250, 2500, 2750, 3000, 3250,
                          3500, 3750, 4000, 4250, 4500, 4750, 5000};
        String[] color = {"8ab048", "f0ece0", "e8c060", "c8e8ff", "4a8a50",
                          "c86a30", "ffd860", "fff4c8", "3a4a6a", "2a2030",
                          "1a1438", "6a2a8a", "8a6a40", "6a6a70", "4a7a30",
                          "4a6ad0", "7a3aff"};
        Element[] hit  = {Element.EARTH, Element.HOLY, Element.ENERGY, Element.ICE, Element.DEATH,
                          Element.PHYSICAL, Element.HOLY, Element.ENERGY, Element.DEATH, Element.DEATH,
                          Element.DEATH, Element.ENERGY, Element.EARTH, Element.ICE, Element.EARTH,
                          Element.HOLY, Element.ENERGY};
        String[] warrior = {"Xiphos", "Doru", "Kopis"};
        String[] wizard  = {"Staff",  "Scepter", "Rod"};
        String[] archer  = {"Bow",    "Longbow", "Warbow"};
        String[] assassin = {"Dagger", "Kris", "Fang"};
        for (int t = 0; t < tier.length; t++) {
            String nm = tier[t], c = color[t];
            int L = level[t];
            Element e = hit[t] == Element.PHYSICAL ? Element.FIRE : hit[t];
            deepWeapon(nm + " " + warrior[t % 3], "sword", c, L, hit[t], 1);
            deepWeapon(nm + " " + wizard[t % 3],  "staff", c, L, e, 3);
            deepWeapon(nm + " " + archer[t % 3],  "bow",   c, L, e, 4);
            deepWeapon(nm + " " + assassin[t % 3], "dagger", c, L, e, 1);
            // Olympeia sets run 20-22%
            int deepPct = L < 3000 ? 20 : 22;
            piece(nm + " Helmet", Slot.HELMET, "helmet", c, L, (1 + L * 0.12) * DEEP_ARMOR, e, deepPct);
            piece(nm + " Armor",  Slot.TORSO,  "armor",  c, L, (2 + L * 0.25) * DEEP_ARMOR, e, deepPct);
            piece(nm + " Legs",   Slot.LEGS,   "legs",   c, L, (1 + L * 0.18) * DEEP_ARMOR, e, deepPct);
            piece(nm + " Shield", Slot.SHIELD, "shield", c, L, (1 + L * 0.2)  * DEEP_ARMOR, e, deepPct);
            piece(nm + " Cape", Slot.CAPE, "cape", c, L, (1 + L * 0.08) * DEEP_ARMOR, e, deepPct);
            jewel(nm + " Amulet", Slot.AMULET, c, L, 0,
                    (int) Math.round((60 + L) * 1.3), 0, e, L < 3000 ? 38 : 40);
            jewel(nm + " Ring",   Slot.RING,   c, L, L / 22,
                    (int) Math.round(L * 0.6), L / 10, null, 0);
        }
    }

    /** Whether the item is an Olympeia band piece of equipment. */
    public static boolean isOlympianGear(ItemType t) {
        // A null item gives false.
        return t != null && t.id >= FIRST_OLYMPIAN && t.isEquipment();
    }

    /**
     * Attack is rounded twice: weaponAttack rounds first, then the 1.2 factor is applied and
     * rounded again. A melee weapon at L1000 gets 1304 * 1.2 = 1564.8, rounded to 1565.
     */
    private static void deepWeapon(String name, String icon, String color, int level, Element element, int range) {
        list.add(new ItemType(list.size(), name, Slot.WEAPON, icon, color, level,
                (int) Math.round(weaponAttack(level, range) * DEEP_WEAPON),
                range, element, 0, 0, 0, null, 0));
    }

    /** Whether the item is deep-zone (or later) equipment. */
    public static boolean isDeepGear(ItemType t) {
        // Includes Olympeia gear, whose ids all lie above FIRST_DEEP_GEAR. A null item gives
        // false.
        return t != null && t.id >= FIRST_DEEP_GEAR && t.isEquipment();
    }

    /** Whether the item belongs to the World-Eater deep tier. */
    public static boolean isWorldEater(ItemType t) {
        // Matches on the name prefix, so it holds only while no other deep or Olympeia equipment
        // name starts with World-Eater.
        return isDeepGear(t) && t.name.startsWith("World-Eater");
    }

    /** The orb that tames a given creature, or null if that kind has no orb. */
    public static ItemType petOrb(String creatureKey) {
        for (ItemType t : ALL) {
            // Returns the first match in id order. A null key throws here. Creatures left out by
            // the three orb loops in the static block get null.
            if (creatureKey.equals(t.petKey)) return t;
        }
        return null;
    }

    // ---- pricing --------------------------------------------------------
    /** Buy price in gold. Equipment scales steeply by level; items with a
     *  fixed price (potions, the taming orb) use that. */
    public static int price(ItemType t) {
        if (t.fixedPrice > 0) return t.fixedPrice;
        // Quadratic in level: L1 gives 28, rounded up to 30, and L50 gives 8260. At L5000 this is
        // 75,075,010, still within int. 3 * L * L overflows int once the level passes about
        // 26,750.
        int p = 10 + 3 * t.level * t.level + 15 * t.level;
        return ((p + 4) / 5) * 5; // round up to a multiple of 5
    }

    /** Merchants pay a quarter of the buy price. */
    public static int sellPrice(ItemType t) {
        // Catalog equipment starts at L1 and 30 gold, so the floor of 1 only matters for a fixed
        // price under 4.
        return Math.max(1, price(t) / 4);
    }

    /** Whether the item is sold in shops: pet orbs never are; potions and
        the taming orb always are; other items only up to the shop's level
        cap. */
    public static boolean inShop(ItemType t) {
        // Pet orbs are checked first because they are level 1 and would otherwise pass the level
        // cap below.
        if (t.isPetOrb()) return false;
        return t.isPotion() || t.tamer || t.level <= SHOP_MAX_LEVEL;
    }

    public static ItemType get(int id) {
        // Out-of-range ids, negatives included, give null instead of throwing.
        return (id >= 0 && id < ALL.size()) ? ALL.get(id) : null;
    }

    public static ItemType byName(String name) {
        // Linear scan where the first item in id order with that exact name wins. A later item
        // with the same name is never returned.
        for (ItemType t : ALL) if (t.name.equals(name)) return t;
        return null;
    }
}
