/*
 * Holds one character's lasting state (bag, gear, depot, skills, titles, kills, friends) and,
 * while a writer is set, its zone entity, combat timing and pending invitations and trade. Empty
 * bag, equipment and depot slots hold -1, which is what the free-slot search looks for. Attack,
 * armor, max HP and max mana are recomputed on each call from level, attributes and worn items
 * rather than stored. Each send method formats one protocol line through Protocol.msg; a failed
 * write clears the writer, so online() turns false and later sends do nothing.
 */
package standin;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.shared.Gods;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;
import mygame.shared.Skill;
import mygame.shared.Slot;
import mygame.shared.Title;

/** Stand-in game server (not part of My World): a character, kept in memory while the stand-in
 *  runs, and its connection while it is online. */
final class Player {
    final String name, password;
    final PlayerClass cls;
    int level;
    long xp, gold;
    final int[] bag = new int[Protocol.BAG_SIZE], bagCount = new int[Protocol.BAG_SIZE];
    final int[] equip = new int[Slot.values().length];
    final int[] depot = new int[Protocol.DEPOT_SIZE], depotCount = new int[Protocol.DEPOT_SIZE];
    final List<Skill> learned = new ArrayList<>();
    final Skill[] hotbar = new Skill[Skill.HOTBAR];
    final int[] attrs = {Protocol.ATTR_BASE, Protocol.ATTR_BASE, Protocol.ATTR_BASE, Protocol.ATTR_BASE};
    int attrPoints;
    Title title;
    final Set<Title> titles = EnumSet.of(Title.NEWCOMER);
    int questStep, questProgress;
    /** Kills by creature key, in first-kill order. */
    final Map<String, Integer> kills = new LinkedHashMap<>();
    long killsTotal;
    final Set<String> friends = new LinkedHashSet<>();
    String guild = "";
    final List<String> pets = new ArrayList<>();
    final Set<Integer> knownPortals = new LinkedHashSet<>();
    Gods blessing;
    long blessingEnds;
    boolean afk;
    String autoSkills = "00000";
    /** When his last run of each dungeon ended, by dungeon index. */
    final Map<Integer, Long> dungeonEnds = new HashMap<>();

    // ---- while online ----
    Writer out;
    Ent ent;
    Zone zone;
    int mana;
    int targetId;
    long nextSwingAt;
    boolean invisible;
    Player party;                  // the party's leader, null for none
    Player partyInvite, guildInvite, friendRequest, tradeAsk;
    Trade trade;

    Player(String name, String password, PlayerClass cls, int level, long gold) {
        this.name = name;
        this.password = password;
        this.cls = cls;
        this.level = level;
        this.gold = gold;
        this.attrPoints = (level - 1) * Protocol.ATTR_POINTS_PER_LEVEL;
        Arrays.fill(bag, -1);
        Arrays.fill(bagCount, -1);
        Arrays.fill(equip, -1);
        Arrays.fill(depot, -1);
        Arrays.fill(depotCount, -1);
        ItemType weapon = Items.byName(cls.startingWeapon);
        if (weapon != null) equip[Slot.WEAPON.ordinal()] = weapon.id;
    }

    boolean online() {
        return out != null;
    }

    boolean isGm() {
        return name.startsWith("GM");
    }

    void send(Object... parts) {
        Writer w = out;
        if (w == null) return;
        try {
            w.write(Protocol.msg(parts));
            w.write('\n');
            w.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    /** A system line in the chat. */
    void say(String text) {
        send("CHAT", 0, "-", text, "g");
    }

    ItemType worn(Slot s) {
        return Items.get(equip[s.ordinal()]);
    }

    int attack() {
        ItemType w = worn(Slot.WEAPON);
        int a = 2 + attrs[0] + (w == null ? 0 : w.attack);
        for (int id : equip) { ItemType t = Items.get(id); if (t != null) a += t.attackBonus; }
        return a;
    }

    int armor() {
        int a = cls.armorBonus();
        for (int id : equip) { ItemType t = Items.get(id); if (t != null) a += t.armor; }
        return a;
    }

    int maxHp() {
        int hp = (int) Math.round((50 + 10 * level) * cls.hpMultiplier()) + 10 * attrs[3];
        for (int id : equip) { ItemType t = Items.get(id); if (t != null) hp += t.hpBonus; }
        return hp;
    }

    int maxMana() {
        return 20 + 5 * level + 5 * attrs[2];
    }

    String weaponElement() {
        ItemType w = worn(Slot.WEAPON);
        return w == null || w.element == null ? "PHYSICAL" : w.element.name();
    }

    int weaponRange() {
        ItemType w = worn(Slot.WEAPON);
        return w == null ? 1 : Math.max(1, w.range);
    }

    int weaponId() {
        return equip[Slot.WEAPON.ordinal()];
    }

    /** The first empty bag slot, or -1. */
    int freeBagSlot() {
        for (int i = 0; i < bag.length; i++) if (bag[i] < 0) return i;
        return -1;
    }

    /** Puts an item into the bag, stacking potions; false when the bag is full. */
    boolean addToBag(int itemId, int count) {
        ItemType t = Items.get(itemId);
        if (t != null && !t.isEquipment()) {
            for (int i = 0; i < bag.length; i++)
                if (bag[i] == itemId && bagCount[i] + count <= Items.STACK_MAX) { bagCount[i] += count; return true; }
        }
        int free = freeBagSlot();
        if (free < 0) return false;
        bag[free] = itemId;
        bagCount[free] = count;
        return true;
    }

    /** Takes one from a bag slot. */
    void takeOne(int slot) {
        if (--bagCount[slot] <= 0) { bag[slot] = -1; bagCount[slot] = -1; }
    }

    String invLine() {
        return Protocol.msg("INV", Protocol.joinIds(bag), Protocol.joinIds(equip), Protocol.joinIds(bagCount));
    }

    void sendInv() {
        send(invLine());
    }

    void sendStats() {
        send("STATS", level, xp, Protocol.xpToNext(level), attack(), armor(), weaponElement());
    }

    void sendAttrs() {
        int crit = cls.critPercent();
        send("ATTRS", attrs[0], attrs[1], attrs[2], attrs[3], attrPoints, crit, attrs[1] / 5, attrs[2] / 2);
    }

    void sendSkills() {
        StringBuilder learnedCsv = new StringBuilder();
        for (Skill s : learned) learnedCsv.append(learnedCsv.length() > 0 ? "," : "").append(s.name());
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < hotbar.length; i++) bar.append(i > 0 ? "," : "").append(hotbar[i] == null ? "-" : hotbar[i].name());
        send("SKILLS", learnedCsv, bar);
    }

    void sendTitles() {
        StringBuilder owned = new StringBuilder();
        for (Title t : titles) owned.append(owned.length() > 0 ? "," : "").append(t.name());
        send("TITLES", title == null ? "" : title.name(), owned);
    }

    void sendDepot() {
        send("DEPOT", Protocol.joinIds(depot), Protocol.joinIds(depotCount));
    }

    void sendKills() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Integer> e : kills.entrySet()) {
            mygame.shared.CreatureType c = mygame.shared.Creatures.byKey(e.getKey());
            b.append(c == null ? e.getKey() : c.name).append("|0|").append(e.getKey()).append('|').append(e.getValue()).append(';');
        }
        send("KILLS", killsTotal, b);
    }

    /** A trade between two players: what each offers (bag slots) and how far each has agreed. */
    static final class Trade {
        final Player a, b;
        final List<Integer> offerA = new ArrayList<>(), offerB = new ArrayList<>();
        boolean agreeA, agreeB, confirmA, confirmB;

        Trade(Player a, Player b) {
            this.a = a;
            this.b = b;
        }

        List<Integer> offerOf(Player p) {
            return p == a ? offerA : offerB;
        }
    }
}
