package mygame.shared;

import java.util.ArrayList;
import java.util.List;

/** The data for one kind of item. */
public final class ItemType {

    public final int id;
    public final String name;
    /** null for non-equipment (potions, orbs). */
    public final Slot slot;
    public final String icon;
    public final String color;
    public final int level;

    // weapons
    public final int attack;
    /** Weapon reach in tiles — 1 for melee. */
    public final int range;
    public final Element element;

    // armor
    public final int armor;
    public final int hpBonus;
    public final int attackBonus;
    /** Elemental protection: reduces that element by protectPercent. Null if none. */
    public final Element protects;
    public final int protectPercent;

    // potions
    public final int heal;
    public final int mana;
    /** Fixed gold price; 0 = none. */
    public final int fixedPrice;

    // pet orbs
    /** True for orbs used on a targeted creature to try to tame it. */
    public final boolean tamer;
    /** Creature kind key of a tamed pet — non-null marks a pet orb. */
    public final String petKey;

    /**
     * Equipment: potion and orb fields are zeroed, so isPotion(), isPetOrb() and tamer are all
     * false.
     */
    ItemType(int id, String name, Slot slot, String icon, String color, int level,
             int attack, int range, Element element,
             int armor, int hpBonus, int attackBonus,
             Element protects, int protectPercent) {
        this.id = id;
        this.name = name;
        this.slot = slot;
        this.icon = icon;
        this.color = color;
        this.level = level;
        this.attack = attack;
        this.range = range;
        this.element = element;
        this.armor = armor;
        this.hpBonus = hpBonus;
        this.attackBonus = attackBonus;
        this.protects = protects;
        this.protectPercent = protectPercent;
        this.heal = 0;
        this.mana = 0;
        this.fixedPrice = 0;
        this.tamer = false;
        this.petKey = null;
    }

    /**
     * Potion: slot is null, so isEquipment() and isWeapon() are false. The weapon fields hold
     * neutral values (range 1, PHYSICAL).
     */
    ItemType(int id, String name, String color, int level, int heal, int mana, int fixedPrice) {
        this.id = id;
        this.name = name;
        this.slot = null;
        this.icon = "potion";
        this.color = color;
        this.level = level;
        this.attack = 0;
        this.range = 1;
        this.element = Element.PHYSICAL;
        this.armor = 0;
        this.hpBonus = 0;
        this.attackBonus = 0;
        this.protects = null;
        this.protectPercent = 0;
        this.heal = heal;
        this.mana = mana;
        this.fixedPrice = fixedPrice;
        this.tamer = false;
        this.petKey = null;
    }

    /** Orbs: tamer orbs (tamer=true) or the orb holding one specific tamed creature. */
    ItemType(int id, String name, String color, int level, boolean tamer,
             String petKey, int fixedPrice) {
        // Orb: heal and mana stay 0, so isPotion() is false and shopKind() and describe() route by
        // tamer and petKey instead.
        this.id = id;
        this.name = name;
        this.slot = null;
        this.icon = "orb";
        this.color = color;
        this.level = level;
        this.attack = 0;
        this.range = 1;
        this.element = Element.PHYSICAL;
        this.armor = 0;
        this.hpBonus = 0;
        this.attackBonus = 0;
        this.protects = null;
        this.protectPercent = 0;
        this.heal = 0;
        this.mana = 0;
        this.fixedPrice = fixedPrice;
        this.tamer = tamer;
        this.petKey = petKey;
    }

    public boolean isPetOrb() { return petKey != null; }

    public boolean isEquipment() { return slot != null; }

    /**
     * True if either heal or mana is positive. Orbs and equipment always leave both at 0.
     */
    public boolean isPotion() { return heal > 0 || mana > 0; }

    /** True for mana potions (drunk with N); false for plain health potions. */
    public boolean isManaPotion() { return mana > 0; }

    /** The class that can wield this weapon, derived from its icon; null for non-weapons. */
    public PlayerClass weaponClass() {
        // Any weapon icon other than bow, wand, staff or dagger counts as a warrior weapon.
        if (!isWeapon()) return null;
        switch (icon) {
            case "bow":    return PlayerClass.ARCHER;
            case "wand":
            case "staff":  return PlayerClass.WIZARD;
            case "dagger": return PlayerClass.ASSASSIN;
            default:       return PlayerClass.WARRIOR;
        }
    }

    /** Which shop NPC sells this item; empty for pet orbs. */
    public String shopKind() {
        // Check order matters. Tamer orbs are sold by the potion seller and must be caught before
        // the pet-orb check. Pet orbs yield an empty kind, and all remaining non-weapons go to the
        // armor seller.
        if (isPotion() || tamer) return Protocol.KIND_SHOP_POTION;
        if (isPetOrb()) return "";
        if (isWeapon()) return Protocol.KIND_SHOP;
        return Protocol.KIND_SHOP_ARMOR;
    }

    public boolean isWeapon() { return slot == Slot.WEAPON; }

    /** Short stat lines for a tooltip. */
    public String[] describe() {
        List<String> lines = new ArrayList<>();
        // Tamer orbs, pet orbs and potions each return early with their own text. Equipment falls
        // through, collecting only the stat lines that are non-zero.
        if (tamer) {
            lines.add("Click a creature, then use this orb");
            lines.add("to try to tame it as your pet.");
            lines.add("The higher your level above the");
            lines.add("creature's, the better the chance.");
            lines.add("Used up whether it works or not.");
            return lines.toArray(new String[0]);
        }
        if (isPetOrb()) {
            CreatureType c = Creatures.byKey(petKey);
            // Falls back to the raw petKey when Creatures has no entry for it.
            lines.add("Your tamed " + (c != null ? c.name : petKey) + ".");
            lines.add("Use: call it out / send it back.");
            lines.add("It fights with you, earns XP and levels up.");
            return lines.toArray(new String[0]);
        }
        if (isPotion()) {
            // If both heal and mana are set, mana wins, matching isManaPotion().
            lines.add(mana > 0 ? "Restores " + mana + " mana" : "Restores " + heal + " HP");
            lines.add("Stacks up to 100" + (mana > 0 ? "   (N: drink)" : "   (H: drink)"));
            // For potions, the level line is shown only above level 1. Equipment always shows it.
            if (level > 1) lines.add("Requires level " + level);
            return lines.toArray(new String[0]);
        }
        if (isWeapon()) {
            // weaponClass() is never null here, because isWeapon() was just checked.
            lines.add(weaponClass().displayName + " only");
            lines.add("Attack " + attack + "  (" + element.displayName + ")");
            lines.add(range > 1 ? "Range " + range + " tiles" : "Melee");
        }
        if (armor > 0) lines.add("Armor +" + armor);
        if (attackBonus > 0) lines.add("Attack +" + attackBonus);
        if (hpBonus > 0) lines.add("Max HP +" + hpBonus);
        if (protects != null) lines.add(protects.displayName + " protection " + protectPercent + "%");
        lines.add("Requires level " + level);
        return lines.toArray(new String[0]);
    }
}
