package mygame.shared;

/** Quality tier of an item, with a display name and a hex colour. Equipment is bucketed by level
 *  and by gear family; everything else is [Common]. */
public enum Rarity {
    COMMON("Common", "c8c8c8"),
    UNCOMMON("Uncommon", "5ee36a"),
    RARE("Rare", "4aa8ff"),
    EPIC("Epic", "b06cff"),
    LEGENDARY("Legendary", "ff9a2e"),
    MYTHICAL("Mythical", "ff4a6a"),
    DIVINE("Divine", "ffe066"),
    ASCENDED("Ascended", "7ff4ff"),
    TRANSCENDENT("Transcendent", "ff6cf0"),
    OLYMPIAN("Olympian", "ffe9a0"),
    PRIMORDIAL("Primordial", "a070ff");

    public final String displayName;
    public final String color;
    Rarity(String displayName, String color) { this.displayName = displayName; this.color = color; }

    /**
     * Built once on first use and sized to Items.ALL at that moment, so items added later read as
     * Common.
     */
    private static Rarity[] byItem;          // lazily built id -> Rarity, one pass

    /** Rarity of a type; Common for null, unknown ids and non-equipment items. */
    public static Rarity of(ItemType t) {
        if (t == null) return COMMON;
        if (byItem == null) byItem = buildByItem();
        return t.id >= 0 && t.id < byItem.length ? byItem[t.id] : COMMON;
    }
    private static Rarity[] buildByItem() {
        Rarity[] out = new Rarity[Items.ALL.size()];
        // Assumes every id lies in 0..size-1; an id outside that range throws here.
        for (ItemType t : Items.ALL) out[t.id] = !t.isEquipment() ? COMMON : byLevel(t);
        return out;
    }

    /** The level buckets, with Olympian, deep and shop gear read off the item before the level. */
    private static Rarity byLevel(ItemType t) {
        int L = t.level;
        // Order matters: an item that is Olympian and also deep or shop gear gets the Olympian
        // bucket.
        if (Items.isOlympianGear(t)) return L < 3000 ? OLYMPIAN : PRIMORDIAL;
        if (Items.isDeepGear(t)) return L <= 775 ? ASCENDED : TRANSCENDENT;
        if (Items.inShop(t)) return L <= 20 ? COMMON : UNCOMMON;
        // Bounds are inclusive, so level 100 is Rare and 101 is Epic.
        if (L <= 100) return RARE;
        if (L <= 175) return EPIC;
        if (L <= 275) return LEGENDARY;
        if (L <= 375) return MYTHICAL;
        return DIVINE;
    }
}
