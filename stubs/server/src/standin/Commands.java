/*
 * Answers one client line at a time. handle switches on the command word and turns the text fields
 * into ints, skills, islands or names, using a default for bad input. It then calls a handler that
 * checks the player's state, changes it and sends the result lines to him, his zone or everyone.
 * The timed paths enter through swing, strikeBack and dungeonTick. Party, trade, friend and guild
 * state live in fields of Player that the handlers set and clear in pairs.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mygame.shared.CreatureType;
import mygame.shared.Creatures;
import mygame.shared.Dungeons;
import mygame.shared.Gods;
import mygame.shared.Islands;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Portals;
import mygame.shared.Protocol;
import mygame.shared.Quests;
import mygame.shared.Rarity;
import mygame.shared.Skill;
import mygame.shared.Slot;
import mygame.shared.Title;

/** Stand-in game server (not part of My World): the answer to each client line. */
final class Commands {
    private final StandIn w;
    private int nextGround = 1;

    Commands(StandIn w) {
        this.w = w;
    }

    void handle(Player p, String[] m) {
        String a1 = m.length > 1 ? m[1] : "", a2 = m.length > 2 ? m[2] : "";
        switch (m[0]) {
            case "MOVE" -> move(p, Protocol.Dir.parse(a1));
            case "SAY" -> say(p, Protocol.clean(a1, Protocol.MAX_CHAT));
            case "ATTACK" -> attack(p, Protocol.toInt(a1, 0));
            case "SKILL" -> skill(p, Skill.parse(a1));
            case "SLOT" -> slot(p, Protocol.toInt(a1, -1), a2);
            case "LEARN" -> learn(p, Skill.parse(a1));
            case "ATTR" -> attr(p, Protocol.toInt(a1, -1), Protocol.toInt(a2, 0));
            case "TITLES" -> title(p, a1);
            case "EQUIP" -> equip(p, Protocol.toInt(a1, -1));
            case "UNEQUIP" -> unequip(p, Protocol.toInt(a1, -1), a2.equals("drop"));
            case "MOVEBAG" -> moveBag(p, Protocol.toInt(a1, -1), Protocol.toInt(a2, -1));
            case "DROP" -> drop(p, Protocol.toInt(a1, -1));
            case "PICKUP" -> pickup(p, Protocol.toInt(a1, -1));
            case "BUY" -> buy(p, Items.get(Protocol.toInt(a1, -1)));
            case "SELL" -> sell(p, Protocol.toInt(a1, -1));
            case "SELLALL" -> sellAll(p, a1);
            case "DEPOSIT" -> deposit(p, Protocol.toInt(a1, -1), m.length > 2 ? Protocol.toInt(a2, -1) : -1);
            case "WITHDRAW" -> withdraw(p, Protocol.toInt(a1, -1));
            case "MOVEDEPOT" -> moveDepot(p, Protocol.toInt(a1, -1), Protocol.toInt(a2, -1));
            case "TRAVEL" -> travel(p, Islands.get(Protocol.toInt(a1, 0)));
            case "PORTAL" -> portal(p, Protocol.toInt(a2, -1));
            case "DUNGEON" -> dungeon(p, a1, Protocol.toInt(a2, -1));
            case "CHEST" -> chest(p, Protocol.toInt(a1, -1));
            case "QUEST" -> turnIn(p);
            case "GODS" -> bless(p, Gods.parse(a2));
            case "WHO" -> who(p);
            case "RANKS" -> ranks(p);
            case "KILLS" -> p.sendKills();
            case "INSPECT" -> inspect(p, Protocol.toInt(a1, -1));
            case "TRADE" -> trade(p, a1, a2);
            case "NEWS" -> news(p, m);
            default -> p.say("The server does not know " + m[0] + ".");
        }
    }

    // ---- walking ----

    private void move(Player p, Protocol.Dir d) {
        if (d == null) return;
        Ent me = p.ent;
        me.dir = d;
        int nx = me.x + d.dx, ny = me.y + d.dy;
        Zone z = p.zone;
        Ent there = z.entAt(nx, ny);
        if (!z.map.isWalkable(nx, ny) || there != null && there.portalId == 0 && there.owner == null) {
            w.toSeers(p, Protocol.POS, me.id, me.x, me.y, d);         // a turn in place
            return;
        }
        me.x = nx;
        me.y = ny;
        char tile = z.map.get(nx, ny);
        if (tile == mygame.shared.MapData.STAIRS_DOWN || tile == mygame.shared.MapData.STAIRS_UP) {
            Zone other = z == w.surface ? w.zones.get(mygame.shared.Labyrinths.underIsland(1).zone()) : w.surface;
            int[] at = stairs(other, tile == mygame.shared.MapData.STAIRS_DOWN ? mygame.shared.MapData.STAIRS_UP : mygame.shared.MapData.STAIRS_DOWN);
            int[] t = w.freeTileNear(other, at[0], at[1] - 1);
            w.enter(p, other, t[0], t[1]);
            return;
        }
        w.toSeers(p, Protocol.POS, me.id, nx, ny, d);
        for (Ent e : z.ents) {
            if (e.portalId == 0 || e.distance(nx, ny) > 1) continue;
            p.knownPortals.add(e.portalId);
            p.send(Protocol.PORTAL, "list", e.portalId, join(p.knownPortals));
        }
    }

    private int[] stairs(Zone z, char c) {
        for (int y = 0; y < z.map.height; y++)
            for (int x = 0; x < z.map.width; x++) if (z.map.get(x, y) == c) return new int[] {x, y};
        return new int[] {z.map.spawnX(), z.map.spawnY()};
    }

    // ---- chat and commands ----

    private void say(Player p, String text) {
        if (text.isEmpty()) return;
        if (!text.startsWith("/")) {
            w.toZone(p.zone, Protocol.CHAT, p.ent.id, p.name, text, Protocol.CH_GLOBAL);
            return;
        }
        String[] f = text.split(" ", 2);
        String rest = f.length > 1 ? f[1].trim() : "";
        String[] words = rest.split(" ", 2);
        switch (f[0]) {
            case "/w" -> {
                Player to = words.length > 1 ? w.byName(words[0]) : null;
                if (to == null) { p.say(words[0] + " is not online."); return; }
                to.send(Protocol.CHAT, p.ent.id, "From " + p.name, words[1], Protocol.CH_PRIVATE);
                p.send(Protocol.CHAT, p.ent.id, "To " + to.name, words[1], Protocol.CH_PRIVATE);
            }
            case "/p" -> {
                if (p.party == null) { p.say("You are not in a party."); return; }
                for (Player o : members(p.party)) o.send(Protocol.CHAT, p.ent.id, p.name, rest, Protocol.CH_PARTY);
            }
            case "/gc" -> {
                if (p.guild.isEmpty()) { p.say("You are not in a guild."); return; }
                for (Player o : w.guilds.get(p.guild)) o.send(Protocol.CHAT, p.ent.id, p.name, rest, Protocol.CH_GUILD);
            }
            case "/afkmode" -> {
                p.afk = rest.equals("on");
                p.say("AFK mode " + (p.afk ? "on" : "off") + ".");
            }
            case "/autoskills" -> {
                p.autoSkills = rest;
                p.say("Auto-cast slots: " + rest + ".");
            }
            case "/sendgold" -> sendGold(p, words[0], words.length > 1 ? Protocol.toLong(words[1], 0) : 0);
            case "/friend" -> friend(p, w.byName(rest), rest);
            case "/friendyes", "/friendno" -> answerFriend(p, f[0].equals("/friendyes"));
            case "/unfriend" -> unfriend(p, rest);
            case "/invite" -> invite(p, w.byName(rest), rest);
            case "/join" -> joinParty(p);
            case "/decline" -> {
                if (p.partyInvite != null) p.partyInvite.say(p.name + " declined the party invite.");
                p.partyInvite = null;
            }
            case "/kick" -> kick(p, w.byName(rest));
            case "/leave" -> leaveParty(p);
            case "/guild" -> guild(p, words[0], words.length > 1 ? words[1].trim() : "");
            case "/goto", "/smite", "/invisible", "/give" -> {
                if (!p.isGm()) { p.say("Only a Game Master may do that."); return; }
                gm(p, f[0], rest, words);
            }
            default -> p.say("Unknown command " + f[0] + ".");
        }
    }

    private void gm(Player p, String cmd, String rest, String[] words) {
        switch (cmd) {
            case "/goto" -> {
                Player to = w.byName(rest);
                int[] at;
                Zone z = p.zone;
                if (to != null) {
                    z = to.zone;
                    at = w.freeTileNear(z, to.ent.x, to.ent.y);
                } else if (words.length > 1 && Protocol.toInt(words[0], -1) >= 0) {
                    at = new int[] {Protocol.toInt(words[0], 0), Protocol.toInt(words[1], 0)};
                    if (!w.free(p.zone, at[0], at[1])) { p.say("You can't stand there."); return; }
                } else {
                    p.say("No player or tile " + rest + ".");
                    return;
                }
                jump(p, z, at);
            }
            case "/smite" -> {
                w.toZone(p.zone, Protocol.SMITE, p.ent.id, p.ent.x, p.ent.y, Protocol.SMITE_RADIUS);
                for (Ent e : new ArrayList<>(p.zone.ents))
                    if (e.alive && e.isCreature() && e.distance(p.ent.x, p.ent.y) <= Protocol.SMITE_RADIUS)
                        damage(p, e, e.hp);
            }
            case "/invisible" -> {
                p.invisible = rest.equals("on");
                for (Player o : w.inZone(p.zone)) {
                    if (o.isGm()) o.send(Protocol.INVIS, p.ent.id, p.invisible ? 1 : 0);
                    else if (p.invisible) o.send(Protocol.LEAVE, p.ent.id);
                    else o.send(w.joinLine(p.ent));
                }
            }
            case "/give" -> {
                ItemType t = Items.byName(rest);
                if (t == null) { p.say("No item called " + rest + "."); return; }
                if (!p.addToBag(t.id, 1)) { p.say("Your bag is full."); return; }
                p.sendInv();
                p.say("You got the " + t.name + ".");
            }
            default -> { }
        }
    }

    // ---- fighting ----

    private void attack(Player p, int id) {
        Ent e = id == 0 ? null : target(p.zone, id);
        if (e == null || !e.alive || !e.isCreature() && !(p.isGm() && e.player != null)) {
            p.targetId = 0;
            p.send(Protocol.TARGET, 0);
            if (id != 0) p.say("You can't attack that.");
            return;
        }
        p.targetId = id;
        p.send(Protocol.TARGET, id);
        swing(p, System.currentTimeMillis());
    }

    /** One blow at the target when it is in reach; the ticker calls it again while it lasts. */
    void swing(Player p, long now) {
        Ent e = p.zone == null ? null : target(p.zone, p.targetId);
        if (e == null || !e.alive) { p.targetId = 0; return; }
        if (e.distance(p.ent.x, p.ent.y) > p.weaponRange()) return;
        p.nextSwingAt = now + p.cls.attackMs(1000);
        damage(p, e, missed() ? 0 : p.attack());
    }

    /** An ent of the zone or the avatar of a player in it. */
    private Ent target(Zone z, int id) {
        for (Player o : w.inZone(z)) if (o.ent.id == id) return o.ent;
        return z.byId(id);
    }

    private boolean missed() {
        return w.random.nextInt(100) < StandIn.MISS_PERCENT;
    }

    void damage(Player p, Ent e, int amount) {
        hit(p.zone, e, amount, p.ent.id);
        if (e.player != null) return;
        e.foe = p;
        if (e.hp == 0) kill(p, e);
    }

    /** Takes a blow off the victim's HP and shows it to the zone; a player at 0 HP dies. */
    private void hit(Zone z, Ent victim, int amount, int attackerId) {
        victim.hp = Math.max(0, victim.hp - amount);
        w.toZone(z, Protocol.HIT, victim.id, amount, victim.hp, victim.maxHp, attackerId);
        if (victim.player != null && victim.hp == 0) die(victim.player);
    }

    /** A creature's blow at the player who attacked it, one per its attack time while he is in reach. */
    void strikeBack(Zone z, Ent e, long now) {
        Player foe = e.foe;
        if (foe.zone != z) { e.foe = null; return; }
        if (now < e.nextBlowAt || foe.invisible || e.distance(foe.ent.x, foe.ent.y) > 1) return;
        CreatureType t = Creatures.byKey(e.kind);
        e.nextBlowAt = now + t.attackMs;
        hit(z, foe.ent, missed() ? 0 : (int) Math.max(1, Math.round(t.damageAt(e.level))), e.id);
    }

    /** DIE to the zone, then back at the surface spawn with full HP, as entering the world does. */
    private void die(Player p) {
        w.toZone(p.zone, Protocol.DIE, p.ent.id);
        p.targetId = 0;
        for (Player o : w.online) if (o.targetId == p.ent.id) o.targetId = 0;
        for (Ent e : p.zone.ents) if (e.foe == p) e.foe = null;
        p.ent.hp = p.ent.maxHp;
        leaveRun(p);
        p.send(Protocol.HP, p.ent.id, p.ent.hp, p.ent.maxHp);
    }

    private void kill(Player p, Ent e) {
        Zone z = p.zone;
        e.alive = false;
        e.foe = null;
        if (e.respawns) e.respawnAt = System.currentTimeMillis() + StandIn.RESPAWN_MS;
        else z.ents.remove(e);
        w.toZone(z, Protocol.LEAVE, e.id);
        for (Player o : w.online) if (o.targetId == e.id) o.targetId = 0;
        CreatureType t = Creatures.byKey(e.kind);
        int xp = t == null ? 1 : t.xpAt(e.level);
        p.send(Protocol.XP, xp);
        p.killsTotal++;
        p.kills.merge(e.kind, 1, Integer::sum);
        p.sendKills();
        if (p.questStep == 0 && e.kind.equals("slime")) questProgress(p);
        gainXp(p, xp);
        dropLoot(p, e, z);
        if (z.run != null) dstate(z);
    }

    private void dropLoot(Player p, Ent e, Zone z) {
        if (w.random.nextInt(100) >= 40) return;
        List<ItemType> pool = new ArrayList<>();
        boolean rare = w.random.nextInt(20) == 0;
        for (ItemType t : Items.ALL)
            if (t.isEquipment() && (rare ? Rarity.of(t) == Rarity.RARE : Items.inShop(t) && t.level <= e.level + 5)) pool.add(t);
        if (pool.isEmpty()) return;
        ItemType t = pool.get(w.random.nextInt(pool.size()));
        int gid = nextGround++;
        z.ground.put(gid, new int[] {t.id, e.x, e.y});
        w.toZone(z, Protocol.GROUND_ITEM, gid, t.id, e.x, e.y);
        p.send(Protocol.LOOT, t.id);
        if (Rarity.of(t).ordinal() >= Rarity.RARE.ordinal()) w.toAll(Protocol.ANNOUNCE, t.id, p.name, e.name);
    }

    void gainXp(Player p, long xp) {
        p.xp += xp;
        boolean up = false;
        while (Protocol.xpToNext(p.level) > 0 && p.xp >= Protocol.xpToNext(p.level)) {
            p.xp -= Protocol.xpToNext(p.level);
            p.level++;
            p.attrPoints += Protocol.ATTR_POINTS_PER_LEVEL;
            up = true;
        }
        if (up) {
            p.ent.level = p.level;
            p.ent.maxHp = p.maxHp();
            p.ent.hp = p.ent.maxHp;
            w.toZone(p.zone, Protocol.LEVEL, p.ent.id, p.level);
            p.send(Protocol.HP, p.ent.id, p.ent.hp, p.ent.maxHp);
            p.send(Protocol.MANA, p.mana, p.maxMana());
            for (Title t : new Title[] {Title.ADVENTURER, Title.VETERAN, Title.CHAMPION})
                if (p.level >= new int[] {10, 25, 50}[t.ordinal() - Title.ADVENTURER.ordinal()] && p.titles.add(t)) p.sendTitles();
        }
        p.sendStats();
        if (up) p.sendAttrs();
    }

    private void skill(Player p, Skill s) {
        if (s == null || !p.learned.contains(s)) { p.say("You have not learned that skill."); return; }
        if (p.mana < s.mana) { p.say("Not enough mana."); return; }
        Ent target = target(p.zone, p.targetId);
        if (s.needsTarget() && (target == null || !target.alive)) { p.say("Choose a target first."); return; }
        p.mana -= s.mana;
        w.toZone(p.zone, Protocol.SKILL, p.ent.id, s.name(), target == null ? 0 : target.id);
        if (s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY) {
            int heal = (int) Math.max(1, Math.round(s.power * p.ent.maxHp));
            p.ent.hp = Math.min(p.ent.maxHp, p.ent.hp + heal);
            w.toZone(p.zone, Protocol.HEAL, p.ent.id, heal);
            w.toZone(p.zone, Protocol.HP, p.ent.id, p.ent.hp, p.ent.maxHp);
        } else if (target != null && target.alive) {
            damage(p, target, (int) Math.max(1, Math.round(p.attack() * Math.max(1, s.power))));
        }
        p.send(Protocol.MANA, p.mana, p.maxMana());
    }

    private void slot(Player p, int i, String name) {
        if (i < 0 || i >= p.hotbar.length) return;
        Skill s = Skill.parse(name);
        if (s != null && !p.learned.contains(s)) { p.say("Learn that skill first."); return; }
        p.hotbar[i] = s;
        p.sendSkills();
    }

    private void learn(Player p, Skill s) {
        if (s == null) return;
        if (s.cls != null && s.cls != p.cls) { p.say("That skill is not for your class."); return; }
        if (p.learned.contains(s)) { p.say("You already know " + s.displayName + "."); return; }
        if (p.level < s.level) { p.say("You need level " + s.level + " for " + s.displayName + "."); return; }
        if (p.gold < s.price()) { p.say("You need " + s.price() + " gold to learn " + s.displayName + "."); return; }
        p.gold -= s.price();
        p.learned.add(s);
        for (int i = 0; i < p.hotbar.length; i++) if (p.hotbar[i] == null) { p.hotbar[i] = s; break; }
        p.sendSkills();
        p.send(Protocol.GOLD, p.gold, -s.price());
        p.say("You learned " + s.displayName + ".");
    }

    private void attr(Player p, int idx, int step) {
        if (idx < 0 || idx > 3 || step <= 0) return;
        if (p.attrPoints < step) { p.say("Not enough attribute points."); return; }
        p.attrPoints -= step;
        p.attrs[idx] += step;
        p.ent.maxHp = p.maxHp();
        p.sendAttrs();
        p.sendStats();
        p.send(Protocol.HP, p.ent.id, p.ent.hp, p.ent.maxHp);
        p.send(Protocol.MANA, p.mana, p.maxMana());
    }

    private void title(Player p, String name) {
        Title t = name.isEmpty() ? null : Title.parse(name);
        if (t != null && !p.titles.contains(t)) { p.say("You have not earned that title."); return; }
        p.title = t;
        p.sendTitles();
        w.toZone(p.zone, Protocol.TITLE, p.ent.id, t == null ? "" : t.name());
    }

    // ---- bag and equipment ----

    private void equip(Player p, int slot) {
        ItemType t = slot >= 0 && slot < p.bag.length ? Items.get(p.bag[slot]) : null;
        if (t == null) { p.say("That bag slot is empty."); return; }
        if (t.isPotion()) {
            p.takeOne(slot);
            if (t.heal > 0) {
                p.ent.hp = Math.min(p.ent.maxHp, p.ent.hp + t.heal);
                w.toZone(p.zone, Protocol.HP, p.ent.id, p.ent.hp, p.ent.maxHp);
            }
            if (t.mana > 0) {
                p.mana = Math.min(p.maxMana(), p.mana + t.mana);
                p.send(Protocol.MANA, p.mana, p.maxMana());
            }
            p.sendInv();
            return;
        }
        if (t.tamer) {
            tame(p, slot);
            return;
        }
        if (t.isPetOrb()) {
            p.say("Your " + t.name + " is with you.");
            return;
        }
        if (!t.isEquipment()) { p.say("You can't use that."); return; }
        if (t.level > p.level) { p.say("You need level " + t.level + " to wear the " + t.name + "."); return; }
        int i = t.slot.ordinal();
        int old = p.equip[i];
        p.equip[i] = t.id;
        p.bag[slot] = old;
        p.bagCount[slot] = old < 0 ? -1 : 1;
        wornChanged(p);
    }

    private void wornChanged(Player p) {
        p.ent.maxHp = p.maxHp();
        p.ent.hp = Math.min(p.ent.hp, p.ent.maxHp);
        p.sendInv();
        p.sendStats();
        w.toZone(p.zone, Protocol.GEAR, p.ent.id, p.weaponId());
    }

    private void tame(Player p, int slot) {
        Ent beast = null;
        for (Ent e : p.zone.ents)
            if (e.alive && e.isCreature() && e.distance(p.ent.x, p.ent.y) <= 1) beast = e;
        if (beast == null) { p.say("Stand next to a creature to tame it."); return; }
        p.takeOne(slot);
        boolean ok = Items.petOrb(beast.kind) != null && !p.pets.contains(beast.kind);
        w.toZone(p.zone, Protocol.TAME, p.ent.id, beast.id, ok ? 1 : 0);
        if (ok) {
            beast.alive = false;
            beast.respawnAt = System.currentTimeMillis() + StandIn.RESPAWN_MS;
            w.toZone(p.zone, Protocol.LEAVE, beast.id);
            p.pets.add(beast.kind);
            p.addToBag(Items.petOrb(beast.kind).id, 1);
            w.spawnPet(p, beast.kind);
            sendPets(p);
        }
        p.sendInv();
    }

    void sendPets(Player p) {
        StringBuilder b = new StringBuilder();
        for (String k : p.pets) b.append(b.length() > 0 ? "," : "").append(k).append(":1:0:").append(Protocol.petXpToNext(1)).append(":1");
        p.send(Protocol.PETS, b);
    }

    private void unequip(Player p, int i, boolean toGround) {
        if (i < 0 || i >= p.equip.length || p.equip[i] < 0) { p.say("You wear nothing there."); return; }
        int item = p.equip[i];
        if (toGround) {
            groundDrop(p, item);
        } else {
            int free = p.freeBagSlot();
            if (free < 0) { p.say("Your bag is full."); return; }
            p.bag[free] = item;
            p.bagCount[free] = 1;
        }
        p.equip[i] = -1;
        wornChanged(p);
    }

    private void groundDrop(Player p, int item) {
        int gid = nextGround++;
        p.zone.ground.put(gid, new int[] {item, p.ent.x, p.ent.y});
        w.toZone(p.zone, Protocol.GROUND_ITEM, gid, item, p.ent.x, p.ent.y);
    }

    private void moveBag(Player p, int from, int to) {
        if (!swap(p.bag, p.bagCount, from, to)) { p.say("You can't move that there."); return; }
        p.sendInv();
    }

    /** Swaps two slots of an item list and its counts; false for a slot out of range. */
    private static boolean swap(int[] ids, int[] counts, int from, int to) {
        if (from < 0 || to < 0 || from >= ids.length || to >= ids.length) return false;
        int b = ids[from], c = counts[from];
        ids[from] = ids[to];
        counts[from] = counts[to];
        ids[to] = b;
        counts[to] = c;
        return true;
    }

    private void drop(Player p, int slot) {
        if (slot < 0 || slot >= p.bag.length || p.bag[slot] < 0) { p.say("That bag slot is empty."); return; }
        groundDrop(p, p.bag[slot]);
        p.takeOne(slot);
        p.sendInv();
    }

    private void pickup(Player p, int gid) {
        int[] g = p.zone.ground.get(gid);
        if (g == null) { p.say("It is gone."); return; }
        if (p.ent.distance(g[1], g[2]) > 1) { p.say("Walk next to it to pick it up."); return; }
        if (!p.addToBag(g[0], 1)) { p.say("Your bag is full."); return; }
        p.zone.ground.remove(gid);
        w.toZone(p.zone, Protocol.GROUND_ITEM_GONE, gid);
        p.sendInv();
        p.say("You picked up the " + Items.get(g[0]).name + ".");
    }

    // ---- shops and storage ----

    private void buy(Player p, ItemType t) {
        if (t == null || !Items.inShop(t)) { p.say("That is not for sale."); return; }
        int price = Items.price(t);
        if (p.gold < price) { p.say("You need " + price + " gold for the " + t.name + "."); return; }
        if (!p.addToBag(t.id, 1)) { p.say("Your bag is full."); return; }
        p.gold -= price;
        p.sendInv();
        p.send(Protocol.GOLD, p.gold, -price);
        String kind = t.shopKind();
        if (p.questStep == 1 && kind.equals(Protocol.KIND_SHOP) || p.questStep == 2 && kind.equals(Protocol.KIND_SHOP_ARMOR)
                || p.questStep == 3 && kind.equals(Protocol.KIND_SHOP_POTION)) questProgress(p);
    }

    private void sell(Player p, int slot) {
        ItemType t = slot >= 0 && slot < p.bag.length ? Items.get(p.bag[slot]) : null;
        if (t == null) { p.say("That bag slot is empty."); return; }
        int gain = Items.sellPrice(t);
        p.takeOne(slot);
        p.gold += gain;
        p.sendInv();
        p.send(Protocol.GOLD, p.gold, gain);
    }

    private void sellAll(Player p, String kind) {
        int gain = 0;
        for (int i = 0; i < p.bag.length; i++) {
            ItemType t = Items.get(p.bag[i]);
            if (t == null || !t.shopKind().equals(kind)) continue;
            gain += Items.sellPrice(t) * Math.max(1, p.bagCount[i]);
            p.bag[i] = -1;
            p.bagCount[i] = -1;
        }
        if (gain == 0) { p.say("Nothing here to sell."); return; }
        p.gold += gain;
        p.sendInv();
        p.send(Protocol.GOLD, p.gold, gain);
    }

    private void deposit(Player p, int slot, int depotSlot) {
        if (slot < 0 || slot >= p.bag.length || p.bag[slot] < 0) { p.say("That bag slot is empty."); return; }
        int d = depotSlot;
        if (d < 0) for (int i = 0; i < p.depot.length && d < 0; i++) if (p.depot[i] < 0 || p.depot[i] == p.bag[slot] && !Items.get(p.bag[slot]).isEquipment()) d = i;
        if (d < 0 || d >= p.depot.length) { p.say("Your depot is full."); return; }
        int item = p.bag[slot], count = p.bagCount[slot];
        if (p.depot[d] == item && !Items.get(item).isEquipment()) {
            p.depotCount[d] += count;
            p.bag[slot] = -1;
            p.bagCount[slot] = -1;
        } else {
            p.bag[slot] = p.depot[d];
            p.bagCount[slot] = p.depotCount[d];
            p.depot[d] = item;
            p.depotCount[d] = count;
        }
        p.sendDepot();
        p.sendInv();
    }

    private void withdraw(Player p, int d) {
        if (d < 0 || d >= p.depot.length || p.depot[d] < 0) { p.say("That depot slot is empty."); return; }
        int free = p.freeBagSlot();
        if (free < 0) { p.say("Your bag is full."); return; }
        p.bag[free] = p.depot[d];
        p.bagCount[free] = p.depotCount[d];
        p.depot[d] = -1;
        p.depotCount[d] = -1;
        p.sendDepot();
        p.sendInv();
    }

    private void moveDepot(Player p, int from, int to) {
        if (!swap(p.depot, p.depotCount, from, to)) { p.say("You can't move that there."); return; }
        p.sendDepot();
        p.sendInv();
    }

    private void sendGold(Player p, String name, long amount) {
        Player to = w.byName(name);
        if (to == null || to == p) { p.say(name + " is not online."); return; }
        if (amount <= 0 || amount > p.gold) { p.say("You don't have that much gold."); return; }
        p.gold -= amount;
        to.gold += amount;
        p.send(Protocol.GOLD, p.gold, -amount);
        to.send(Protocol.GOLD, to.gold, amount);
        p.say("You sent " + amount + " gold to " + to.name + ".");
        to.say(p.name + " sent you " + amount + " gold.");
    }

    // ---- travel, portals, dungeons ----

    private void travel(Player p, Islands.Island isl) {
        if (isl == null) return;
        if (p.level < isl.level) { p.say("You need level " + isl.level + " to sail to " + isl.name + "."); return; }
        if (p.gold < isl.cost) { p.say("The trip costs " + isl.cost + " gold."); return; }
        Ent keeper = null;
        for (Ent e : w.surface.ents) if (e.kind.equals(Protocol.KIND_PORT_PREFIX + isl.number)) keeper = e;
        if (keeper == null) { p.say("No ship sails to " + isl.name + " here."); return; }
        p.gold -= isl.cost;
        p.send(Protocol.GOLD, p.gold, -isl.cost);
        jump(p, w.surface, w.freeTileNear(w.surface, keeper.x, keeper.y));
    }

    /** Puts a player on a tile: a POS within the zone, a full entry into another one. */
    private void jump(Player p, Zone z, int[] at) {
        if (p.zone != z) { w.enter(p, z, at[0], at[1]); return; }
        p.ent.x = at[0];
        p.ent.y = at[1];
        w.toSeers(p, Protocol.POS, p.ent.id, at[0], at[1], p.ent.dir);
    }

    private void portal(Player p, int id) {
        Portals.Portal to = Portals.byId(id);
        if (to == null || !p.knownPortals.contains(id)) { p.say("You have not found that portal yet."); return; }
        if (p.gold < to.cost()) { p.say("The trip costs " + to.cost() + " gold."); return; }
        for (Zone z : w.zones.values())
            for (Ent e : z.ents) {
                if (e.portalId != id) continue;
                p.gold -= to.cost();
                p.send(Protocol.GOLD, p.gold, -to.cost());
                int[] at = w.freeTileNear(z, e.x, e.y - 1);
                w.enter(p, z, at[0], at[1]);
                return;
            }
        p.say("That portal is not in this world.");
    }

    private void dungeon(Player p, String what, int index) {
        Zone inside = p.zone.run != null ? p.zone : null;
        switch (what) {
            case "enter" -> {
                Dungeons.Dungeon d = Dungeons.get(index);
                if (d == null || inside != null) return;
                Zone from = p.zone, arena = w.arena(d);
                List<Player> going = p.party == null ? List.of(p) : members(p.party);
                for (Player o : going) {
                    if (o.zone != from) continue;
                    int[] at = w.freeTileNear(arena, Dungeons.ARENA_W / 2, 2);
                    w.enter(o, arena, at[0], at[1]);
                }
                dstate(arena);
                for (Player o : w.inZone(arena)) sendDungeons(o);
            }
            case "leave" -> {
                if (inside == null) return;
                leaveRun(p);
            }
            default -> sendDungeons(p);
        }
    }

    /** DUNGEONS with the index of the dungeon the player is in, -1 for none; each row busy while a
     *  run of it holds players outside his party, and the seconds left of his hour between trips. */
    private void sendDungeons(Player p) {
        long now = System.currentTimeMillis();
        List<Object> f = new ArrayList<>(List.of(Protocol.DUNGEONS, p.zone.run == null ? -1 : p.zone.run.dungeon));
        for (Dungeons.Dungeon d : Dungeons.ALL) {
            boolean busy = false;
            for (Player o : w.online)
                if (o.zone != null && o.zone.run != null && o.zone.run.dungeon == d.index() && o != p && (p.party == null || o.party != p.party)) busy = true;
            long wait = Math.max(0, p.dungeonEnds.getOrDefault(d.index(), 0L) + StandIn.DUNGEON_WAIT_MS - now) / 1000;
            f.add(d.index() + "|" + (busy ? 1 : 0) + "|0|" + wait);
        }
        p.send(f.toArray());
    }

    /** Out of a dungeon run if he is in one (its hour between trips starts), back at the surface spawn. */
    private void leaveRun(Player p) {
        if (p.zone.run != null) {
            p.dungeonEnds.put(p.zone.run.dungeon, System.currentTimeMillis());
            p.send(Protocol.DSTATE, "");
        }
        int[] at = w.freeTileNear(w.surface, w.surface.map.spawnX(), w.surface.map.spawnY());
        w.enter(p, w.surface, at[0], at[1]);
    }

    void spawnWave(Zone z, Dungeons.Dungeon d) {
        for (int i = 0; i < StandIn.WAVE_SIZE; i++)
            arenaCreature(z, d.creatures()[(z.run.wave + i) % d.creatures().length], null, Dungeons.ARENA_W / 2 - 3 + 3 * i, d.lowLevel());
    }

    /** A creature of a run on a free tile near (x, 6), which does not come back, shown to the arena. */
    private void arenaCreature(Zone z, String key, String name, int x, int level) {
        int[] at = w.freeTileNear(z, x, 6);
        Ent e = w.creature(z, key, name, at[0], at[1], level);
        e.respawns = false;
        w.toZone(z, w.joinLine(e));
    }

    private void dstate(Zone z) {
        Dungeons.Dungeon d = Dungeons.get(z.run.dungeon);
        long secs = Math.max(0, z.run.endsAt - System.currentTimeMillis()) / 1000;
        int left = creaturesLeft(z);
        if (z.run.cleared) w.toZone(z, Protocol.DSTATE, d.name(), "cleared", secs, 0);
        else w.toZone(z, Protocol.DSTATE, d.name(), z.run.boss ? "boss" : "waves", secs, left);
    }

    private static int creaturesLeft(Zone z) {
        int left = 0;
        for (Ent e : z.ents) if (e.alive && e.isCreature()) left++;
        return left;
    }

    void dungeonTick(Zone z, long now) {
        Zone.Run r = z.run;
        if (now >= r.endsAt) {
            for (Player p : w.inZone(z)) {
                if (!r.cleared) p.say("Time is up.");
                leaveRun(p);
            }
            return;
        }
        if (r.cleared || creaturesLeft(z) > 0) return;
        Dungeons.Dungeon d = Dungeons.get(r.dungeon);
        if (r.wave < StandIn.DUNGEON_WAVES) {
            r.wave++;
            spawnWave(z, d);
        } else if (!r.boss) {
            r.boss = true;
            arenaCreature(z, d.bossKind(), d.bossName(), Dungeons.ARENA_W / 2, d.lowLevel() + 10);
        } else {
            r.cleared = true;
            r.endsAt = now + StandIn.CLEARED_MS;
        }
        dstate(z);
    }

    // ---- town ----

    private void chest(Player p, int npcId) {
        Ent e = p.zone.byId(npcId);
        if (e == null || !e.kind.equals(Protocol.KIND_CHEST) || e.distance(p.ent.x, p.ent.y) > 1) { p.say("Walk right next to the chest to open it."); return; }
        int n = 10 + w.random.nextInt(41);
        p.gold += n;
        p.send(Protocol.GOLD, p.gold, n);
        p.say("The chest held " + n + " gold.");
    }

    private void questProgress(Player p) {
        p.questProgress++;
        p.send(Protocol.QUEST, p.questStep, p.questProgress);
    }

    private void turnIn(Player p) {
        int s = p.questStep;
        if (s >= Quests.COUNT || p.questProgress < Quests.GOAL[s]) { p.say("That task is not done yet."); return; }
        p.questStep++;
        p.questProgress = 0;
        p.gold += Quests.GOLD[s];
        p.send(Protocol.QUEST, p.questStep, 0);
        p.send(Protocol.GOLD, p.gold, Quests.GOLD[s]);
        gainXp(p, Quests.XP[s]);
    }

    private void bless(Player p, Gods g) {
        if (g == null) return;
        if (p.gold < Gods.BLESSING_COST) { p.say("A blessing costs " + Gods.BLESSING_COST + " gold."); return; }
        p.gold -= Gods.BLESSING_COST;
        p.blessing = g;
        p.blessingEnds = System.currentTimeMillis() + Gods.BLESSING_MS;
        w.sendGods(p);
        p.send(Protocol.GOLD, p.gold, -Gods.BLESSING_COST);
    }

    // ---- lists ----

    private void who(Player p) {
        List<Object> f = new ArrayList<>(List.of(Protocol.WHO));
        for (Player o : w.online) if (!o.invisible || o == p) f.add(o.name + "|" + o.level + "|" + o.cls.name());
        p.send(f.toArray());
    }

    private void ranks(Player p) {
        List<Player> all = new ArrayList<>(w.accounts.values());
        all.sort(Comparator.comparingLong((Player o) -> -Protocol.totalXp(o.level, o.xp)).thenComparing(o -> o.name));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < all.size(); i++) {
            Player o = all.get(i);
            b.append(i + 1).append('|').append(o.name).append('|').append(o.cls.name()).append('|').append(o.level)
                    .append('|').append(Protocol.totalXp(o.level, o.xp)).append('|').append(o.online() ? 1 : 0).append(';');
        }
        p.send(Protocol.RANKS, all.indexOf(p) + 1, all.size(), b);
    }

    private void inspect(Player p, int id) {
        Ent e = p.zone.byId(id);
        Player o = null;
        for (Player c : w.online) if (c.ent.id == id) o = c;
        if (o == null) { p.say(e == null ? "No one is there." : "You can only inspect players."); return; }
        p.send(Protocol.INSPECT_RESULT, o.name, o.cls.name(), o.level, o.title == null ? "" : o.title.name(), o.guild,
                Protocol.joinIds(o.equip), Protocol.joinIds(o.attrs), o.killsTotal, o.ent.maxHp, o.maxMana(), o.attack(), o.armor());
    }

    private void news(Player p, String[] m) {
        if (!p.isGm()) { p.say("Only a Game Master may post news."); return; }
        if (m.length > 4 && m[1].equals("post")) {
            String[] n = {String.valueOf(w.nextNewsId++), m[2], java.time.LocalDate.now().toString(), m[3], m.length > 4 ? m[4] : ""};
            w.news.add(n);
            w.toAll(Protocol.NEWS, "new", n[0], n[1], n[2], n[3], n[4]);
        } else if (m.length > 2 && m[1].equals("delete")) {
            if (w.news.removeIf(n -> n[0].equals(m[2]))) w.toAll(Protocol.NEWS, "remove", m[2]);
        }
    }

    // ---- friends ----

    void sendFriends(Player p) {
        StringBuilder b = new StringBuilder();
        for (String n : p.friends) {
            Player f = w.accounts.get(n.toLowerCase());
            if (f != null) b.append(f.name).append('|').append(f.cls.name()).append('|').append(f.level).append('|').append(f.online() ? 1 : 0).append(';');
        }
        p.send(Protocol.FRIENDS, b);
    }

    private void friend(Player p, Player to, String name) {
        if (to == null || to == p) { p.say(name + " is not online."); return; }
        if (p.friends.contains(to.name)) { p.say(to.name + " is already your friend."); return; }
        to.friendRequest = p;
        to.send(Protocol.FRIEND_REQUEST, p.name);
        p.say("Friend request sent to " + to.name + ".");
    }

    private void answerFriend(Player p, boolean yes) {
        Player from = p.friendRequest;
        p.friendRequest = null;
        if (from == null) { p.say("No friend request is waiting."); return; }
        if (!yes) { from.say(p.name + " declined your friend request."); p.say("Request declined."); return; }
        p.friends.add(from.name);
        from.friends.add(p.name);
        sendFriends(p);
        sendFriends(from);
    }

    private void unfriend(Player p, String name) {
        Player o = w.accounts.get(name.toLowerCase());
        if (o == null || !p.friends.remove(o.name)) { p.say(name + " is not your friend."); return; }
        o.friends.remove(p.name);
        sendFriends(p);
        sendFriends(o);
    }

    // ---- party ----

    List<Player> members(Player leader) {
        List<Player> out = new ArrayList<>();
        for (Player o : w.online) if (o.party == leader) out.add(o);
        return out;
    }

    private void sendParty(Player leader) {
        List<Player> ms = members(leader);
        StringBuilder ids = new StringBuilder();
        for (Player o : ms) ids.append(ids.length() > 0 ? "," : "").append(o.ent.id);
        for (Player o : ms) o.send(Protocol.PARTY, leader.ent.id, ids);
    }

    private void invite(Player p, Player to, String name) {
        if (to == null || to == p) { p.say(name + " is not online."); return; }
        if (to.party != null) { p.say(to.name + " is already in a party."); return; }
        if (p.party != null && p.party != p) { p.say("Only the party leader can invite."); return; }
        if (p.party != null && members(p).size() >= Protocol.PARTY_MAX) { p.say("The party is full."); return; }
        to.partyInvite = p;
        to.send(Protocol.PARTY_INVITE, p.ent.id, p.name);
        p.say("You invited " + to.name + " to your party.");
    }

    private void joinParty(Player p) {
        Player leader = p.partyInvite;
        p.partyInvite = null;
        if (leader == null || !leader.online()) { p.say("No party invite is waiting."); return; }
        if (leader.party == null) leader.party = leader;
        p.party = leader;
        sendParty(leader);
    }

    private void kick(Player p, Player o) {
        if (p.party != p || o == null || o.party != p || o == p) { p.say("You can't remove that player."); return; }
        o.party = null;
        o.send(Protocol.PARTY, 0);
        o.say("You were removed from the party.");
        settleParty(p);
    }

    void leaveParty(Player p) {
        Player leader = p.party;
        if (leader == null) return;
        p.party = null;
        p.send(Protocol.PARTY, 0);
        if (leader == p) {
            List<Player> rest = members(p);
            if (rest.isEmpty()) return;
            Player next = rest.get(0);
            for (Player o : rest) o.party = next;
            leader = next;
        }
        settleParty(leader);
    }

    /** A party of one ends; a larger one hears its new line-up. */
    private void settleParty(Player leader) {
        List<Player> ms = members(leader);
        if (ms.size() <= 1) {
            for (Player o : ms) { o.party = null; o.send(Protocol.PARTY, 0); }
            return;
        }
        sendParty(leader);
    }

    // ---- guild ----

    void sendGuild(String name) {
        List<Player> ms = w.guilds.get(name);
        if (name.isEmpty() || ms == null) return;
        List<Object> f = new ArrayList<>(List.of(Protocol.GUILD, name, w.guildLeaders.get(name)));
        for (Player o : ms)
            f.add(o.name + "|" + o.level + "|" + o.cls.name() + "|" + (o.online() ? 1 : 0) + "|"
                    + (o.online() ? o.ent.hp + "|" + o.ent.maxHp + "|" + o.mana + "|" + o.maxMana() : "0|1|0|1"));
        for (Player o : ms) o.send(f.toArray());
    }

    private void guild(Player p, String what, String arg) {
        switch (what) {
            case "create" -> {
                if (!p.guild.isEmpty()) { p.say("Leave your guild first."); return; }
                if (arg.length() < 3 || w.guilds.containsKey(arg)) { p.say("That guild name can't be used."); return; }
                w.guilds.put(arg, new ArrayList<>(List.of(p)));
                w.guildLeaders.put(arg, p.name);
                setGuild(p, arg);
            }
            case "invite" -> {
                Player to = w.byName(arg);
                if (p.guild.isEmpty()) { p.say("You are not in a guild."); return; }
                if (to == null || !to.guild.isEmpty()) { p.say(arg + " can't be invited."); return; }
                to.guildInvite = p;
                to.send(Protocol.GUILD_INVITE, p.name, p.guild);
                p.say("You invited " + to.name + " to " + p.guild + ".");
            }
            case "join" -> {
                Player from = p.guildInvite;
                p.guildInvite = null;
                if (from == null || from.guild.isEmpty() || !p.guild.isEmpty()) { p.say("No guild invite is waiting."); return; }
                w.guilds.get(from.guild).add(p);
                setGuild(p, from.guild);
            }
            case "decline" -> {
                if (p.guildInvite != null) p.guildInvite.say(p.name + " declined the guild invite.");
                p.guildInvite = null;
            }
            case "leave" -> {
                if (p.guild.isEmpty()) { p.say("You are not in a guild."); return; }
                String g = p.guild;
                List<Player> ms = w.guilds.get(g);
                ms.remove(p);
                if (ms.isEmpty()) { w.guilds.remove(g); w.guildLeaders.remove(g); }
                else if (w.guildLeaders.get(g).equals(p.name)) w.guildLeaders.put(g, ms.get(0).name);
                setGuild(p, "");
                p.send(Protocol.GUILD, "", "");
                sendGuild(g);
            }
            default -> p.say("Use /guild create, invite, join, decline or leave.");
        }
    }

    private void setGuild(Player p, String g) {
        p.guild = g;
        w.toZone(p.zone, Protocol.GUILD_TAG, p.ent.id, g.isEmpty() ? "" : StandIn.tag(g));
        sendGuild(g);
    }

    // ---- trade ----

    private void trade(Player p, String what, String arg) {
        Player.Trade t = p.trade;
        switch (what) {
            case "ask" -> {
                Player to = null;
                for (Player o : w.online) if (o.ent.id == Protocol.toInt(arg, -1)) to = o;
                if (to == null || to == p || to.trade != null || t != null) { p.say("You can't trade with that player now."); return; }
                to.tradeAsk = p;
                to.send(Protocol.TRADE_ASK, p.ent.id, p.name);
                p.say("You asked " + to.name + " to trade.");
            }
            case "yes" -> {
                Player from = p.tradeAsk;
                p.tradeAsk = null;
                if (from == null || !from.online() || from.trade != null) { p.say("No trade request is waiting."); return; }
                Player.Trade n = new Player.Trade(from, p);
                from.trade = n;
                p.trade = n;
                sendTrade(n);
            }
            case "no" -> {
                if (p.tradeAsk != null) p.tradeAsk.send(Protocol.TRADE_END, p.name + " declined the trade.");
                p.tradeAsk = null;
            }
            case "add", "remove" -> {
                if (t == null) return;
                List<Integer> offer = t.offerOf(p);
                int i = Protocol.toInt(arg, -1);
                if (what.equals("add") && i >= 0 && i < p.bag.length && p.bag[i] >= 0 && !offer.contains(i)) offer.add(i);
                else if (what.equals("remove") && i >= 0 && i < offer.size()) offer.remove(i);
                else { p.say("Nothing there to " + what + "."); return; }
                t.agreeA = t.agreeB = t.confirmA = t.confirmB = false;
                sendTrade(t);
            }
            case "agree" -> {
                if (t == null) return;
                if (p == t.a) t.agreeA = true; else t.agreeB = true;
                sendTrade(t);
            }
            case "confirm" -> {
                if (t == null || !(t.agreeA && t.agreeB)) return;
                if (p == t.a) t.confirmA = true; else t.confirmB = true;
                if (t.confirmA && t.confirmB) finishTrade(t); else sendTrade(t);
            }
            case "cancel" -> cancelTrade(p, p.name + " cancelled the trade.");
            default -> { }
        }
    }

    private void sendTrade(Player.Trade t) {
        sendTrade(t, t.a, t.b);
        sendTrade(t, t.b, t.a);
    }

    private void sendTrade(Player.Trade t, Player me, Player other) {
        boolean a = me == t.a;
        me.send(Protocol.TRADE_WINDOW, other.name, ids(me, t.offerOf(me), false), ids(me, t.offerOf(me), true),
                ids(other, t.offerOf(other), false), ids(other, t.offerOf(other), true),
                a ? t.agreeA : t.agreeB, a ? t.agreeB : t.agreeA, a ? t.confirmA : t.confirmB, a ? t.confirmB : t.confirmA);
    }

    private static String ids(Player p, List<Integer> slots, boolean counts) {
        StringBuilder b = new StringBuilder();
        for (int s : slots) b.append(b.length() > 0 ? "," : "").append(counts ? p.bagCount[s] : p.bag[s]);
        return b.toString();
    }

    private void finishTrade(Player.Trade t) {
        int[][] fromA = take(t.a, t.offerA), fromB = take(t.b, t.offerB);
        if (!fits(t.a, fromB.length) || !fits(t.b, fromA.length)) {
            give(t.a, fromA);
            give(t.b, fromB);
            cancelTrade(t.a, "A bag is too full for the trade.");
            return;
        }
        give(t.a, fromB);
        give(t.b, fromA);
        t.a.trade = t.b.trade = null;
        for (Player p : new Player[] {t.a, t.b}) {
            p.sendInv();
            p.send(Protocol.TRADE_END, "Trade complete.");
        }
    }

    private static int[][] take(Player p, List<Integer> slots) {
        int[][] out = new int[slots.size()][];
        for (int i = 0; i < out.length; i++) {
            int s = slots.get(i);
            out[i] = new int[] {p.bag[s], p.bagCount[s]};
            p.bag[s] = -1;
            p.bagCount[s] = -1;
        }
        return out;
    }

    private static boolean fits(Player p, int n) {
        int free = 0;
        for (int b : p.bag) if (b < 0) free++;
        return free >= n;
    }

    private static void give(Player p, int[][] items) {
        for (int[] it : items) {
            int s = p.freeBagSlot();
            p.bag[s] = it[0];
            p.bagCount[s] = it[1];
        }
    }

    void cancelTrade(Player p, String why) {
        Player.Trade t = p.trade;
        if (t == null) return;
        t.a.trade = t.b.trade = null;
        t.a.send(Protocol.TRADE_END, why);
        t.b.send(Protocol.TRADE_END, why);
    }

    private static String join(Iterable<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (int i : ids) b.append(b.length() > 0 ? "," : "").append(i);
        return b.toString();
    }
}
