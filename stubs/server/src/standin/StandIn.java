package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mygame.shared.CreatureType;
import mygame.shared.Creatures;
import mygame.shared.Dungeons;
import mygame.shared.Gods;
import mygame.shared.Labyrinths;
import mygame.shared.MapData;
import mygame.shared.PlayerClass;
import mygame.shared.Portals;
import mygame.shared.Protocol;
import mygame.shared.Version;

/**
 * Stand-in for the My World game server, which is not part of the project. It lets the client's
 * own code run: one shared world in memory, answers computed from each client line and the state,
 * the project's own tables, no monster AI (a creature only strikes back at its attacker while in
 * reach and visible), no balancing, nothing saved to disk. A dungeon run is its waves, then its boss.
 *
 * Start: stubs/server/run.sh [port] [version=V] [level=N] [gold=N]
 * (port 7171; the server's version defaults to the client classes' Version.CLIENT; new characters
 * start at level 1 with 100 gold unless level= or gold= say otherwise.) On its standard input,
 * "notice secs [restart]" sends a NOTICE to everyone and "version V" changes the server's version,
 * as an updated server would (the characters stay).
 *
 * The maps are surface.txt and cave.txt beside this file, in MapData's alphabet. Their markers:
 * a digit N is the port keeper of island N; M a merchant (weapons, armor, potions in turn, in
 * reading order); H a house master (storage, dungeon, guild, trade in turn); Q the town guide;
 * K the skill trainer; E a chest; U a portal stone (on the surface, the town portal of the
 * nearest port keeper's island; in a cave, the cave's portal); a god's marker its shrine (a god
 * with a shrine counts as awake); A a slime and J a rat, which come back a while after they die.
 */
public final class StandIn {
    static final long RESPAWN_MS = 15_000;
    static final long DUNGEON_MS = 5 * 60_000;
    static final long CLEARED_MS = 10_000;
    static final long DUNGEON_WAIT_MS = 60 * 60_000;
    static final int DUNGEON_WAVES = 2, WAVE_SIZE = 3;
    static final int MISS_PERCENT = 15;

    String version;
    final int startLevel;
    final long startGold;
    final Random random = new Random();
    final Map<String, Player> accounts = new HashMap<>();
    final List<Player> online = new ArrayList<>();
    final Map<Integer, Zone> zones = new HashMap<>();
    final List<String[]> news = new ArrayList<>();
    final Map<String, List<Player>> guilds = new HashMap<>();
    final Map<String, String> guildLeaders = new HashMap<>();
    final Commands commands = new Commands(this);
    Zone surface;
    int nextId = 1, nextNewsId = 1, nextDungeonZone = 900;

    StandIn(String version, int startLevel, long startGold) {
        this.version = version;
        this.startLevel = startLevel;
        this.startGold = startGold;
    }

    public static void main(String[] args) throws IOException {
        int port = Protocol.DEFAULT_PORT;
        String version = Version.CLIENT;
        int level = 1;
        long gold = 100;
        for (String a : args) {
            if (a.startsWith("version=")) version = a.substring(8);
            else if (a.startsWith("level=")) level = Math.max(1, Protocol.toInt(a.substring(6), 1));
            else if (a.startsWith("gold=")) gold = Protocol.toLong(a.substring(5), gold);
            else port = Protocol.toInt(a, port);
        }
        Path dir = Path.of(System.getProperty("standin.dir", "stubs/server"));
        StandIn s = new StandIn(version, level, gold);
        s.surface = s.load(dir.resolve("surface.txt"), Labyrinths.SURFACE, 0, 0, "Surface");
        Labyrinths.Labyrinth cave = Labyrinths.underIsland(1);
        s.load(dir.resolve("cave.txt"), cave.zone(), cave.island(), cave.floor(), cave.name());
        s.news.add(new String[] {String.valueOf(s.nextNewsId++), "Patch 1.00", "2026-01-01", "Welcome", "The stand-in server is up."});
        daemon("ticker", s::tickLoop);
        daemon("console", s::consoleLoop);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Stand-in game server on port " + port + ", version " + version);
            while (true) {
                Socket c = server.accept();
                daemon("client", () -> s.serve(c));
            }
        }
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    Zone load(Path file, int id, int island, int floor, String name) throws IOException {
        Zone z = new Zone(id, island, floor, name, MapData.fromRows(Files.readAllLines(file, StandardCharsets.UTF_8)));
        zones.put(id, z);
        populate(z);
        return z;
    }

    /** NPCs and creatures on a zone's markers. */
    private void populate(Zone z) {
        String[] merchants = {Protocol.KIND_SHOP, Protocol.KIND_SHOP_ARMOR, Protocol.KIND_SHOP_POTION};
        String[] masters = {Protocol.KIND_STORE, Protocol.KIND_DUNGEON, Protocol.KIND_GUILD, Protocol.KIND_TRADE};
        int m = 0, h = 0;
        // markers() lists them bottom row first; reading order is top row first
        List<MapData.Marker> marks = new ArrayList<>(z.map.markers());
        marks.sort((a, b) -> a.y() != b.y() ? b.y() - a.y() : a.x() - b.x());
        for (MapData.Marker k : marks) {
            char c = k.type();
            Gods god = Gods.byMarker(c);
            if (c >= '1' && c <= '9') npc(z, Protocol.KIND_PORT_PREFIX + c, "Port Keeper", k);
            else if (c == 'M') npc(z, merchants[m++ % merchants.length], new String[] {"Weapon Dealer", "Armorer", "Potion Seller"}[(m - 1) % 3], k);
            else if (c == 'H') npc(z, masters[h % masters.length], new String[] {"Storage Keeper", "Dungeon Master", "Guild Master", "Trade Master"}[h++ % 4], k);
            else if (c == 'Q') npc(z, Protocol.KIND_GUIDE, "Town Guide", k);
            else if (c == 'K') npc(z, Protocol.KIND_TRAINER, "Skill Trainer", k);
            else if (c == 'E') npc(z, Protocol.KIND_CHEST, "Chest", k);
            else if (god != null) npc(z, god.kind(), god.displayName, k);
            else if (c == 'A') creature(z, "slime", null, k.x(), k.y(), 0);
            else if (c == 'J') creature(z, "rat", null, k.x(), k.y(), 0);
        }
        // portal stones last: a surface stone takes the island of the nearest port keeper
        for (MapData.Marker k : marks) {
            Portals.Portal p = k.type() != 'U' ? null : Portals.byId(z.floor < 0 ? z.id : nearestPort(z, k.x(), k.y()));
            if (p != null) npc(z, Protocol.KIND_PORTAL, p.name(), k).portalId = p.id();
        }
    }

    private Ent npc(Zone z, String kind, String name, MapData.Marker k) {
        Ent e = new Ent(nextId++, kind, name, k.x(), k.y(), 1, 100);
        z.ents.add(e);
        return e;
    }

    /** A creature of the table's kind, named as the table says unless a name is given (a boss). */
    Ent creature(Zone z, String key, String name, int x, int y, int level) {
        CreatureType t = Creatures.byKey(key);
        int lvl = level > 0 ? level : t.level;
        Ent e = new Ent(nextId++, key, name == null ? t.name : name, x, y, lvl, t.maxHpAt(lvl));
        z.ents.add(e);
        return e;
    }

    /** The island of the port keeper nearest to a tile; 1 when there is none. */
    int nearestPort(Zone z, int x, int y) {
        int best = 1, bestD = Integer.MAX_VALUE;
        for (Ent e : z.ents) {
            if (!e.kind.startsWith(Protocol.KIND_PORT_PREFIX) || e.distance(x, y) >= bestD) continue;
            bestD = e.distance(x, y);
            best = Protocol.toInt(e.kind.substring(Protocol.KIND_PORT_PREFIX.length()), 1);
        }
        return best;
    }

    // ---- connections ----

    private void serve(Socket socket) {
        Player me = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                String[] m = Protocol.split(line);
                synchronized (this) {
                    if (me == null) {
                        if (m[0].equals(Protocol.LOGIN)) me = login(m, out);
                        if (me == null) return;
                    } else {
                        commands.handle(me, m);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof IOException)) e.printStackTrace();
        } finally {
            if (me != null) synchronized (this) { logout(me); }
        }
    }

    /** LOGIN name password version CLASS new|continue: the refusals, or the welcome burst. */
    private Player login(String[] m, OutputStreamWriter out) throws IOException {
        String name = m.length > 1 ? m[1] : "", password = m.length > 2 ? m[2] : "";
        String clientVersion = m.length > 3 ? m[3] : "";
        PlayerClass cls = PlayerClass.parse(m.length > 4 ? m[4] : "");
        boolean isNew = m.length > 5 && m[5].equals("new");
        Player p = accounts.get(name.toLowerCase());
        String refusal = null;
        if (!Version.compatible(clientVersion, version)) refusal = "A new version of My World is out (" + version + "). Please update.";
        else if (!Protocol.validName(name)) refusal = "Name: 3-16 letters, digits, spaces, _ or -";
        else if (password.length() < 4) refusal = "The password needs at least 4 characters.";
        else if (isNew && p != null) refusal = "That name is taken.";
        else if (!isNew && p == null) refusal = "No character with that name. Create it with New Game.";
        else if (!isNew && !p.password.equals(password)) refusal = "Wrong password.";
        else if (p != null && p.online()) refusal = "That character is already logged in.";
        if (refusal != null) {
            out.write(Protocol.msg(Protocol.ERROR, refusal) + "\n");
            out.flush();
            return null;
        }
        if (p == null) {
            p = new Player(name, password, cls == null ? PlayerClass.WARRIOR : cls, startLevel, startGold);
            if (p.isGm()) p.titles.add(mygame.shared.Title.GAME_MASTER);
            accounts.put(name.toLowerCase(), p);
        }
        p.out = out;
        int[] at = freeTileNear(surface, surface.map.spawnX(), surface.map.spawnY());
        p.ent = new Ent(nextId++, Protocol.KIND_PLAYER, p.name, at[0], at[1], p.level, p.maxHp());
        p.ent.player = p;
        p.mana = p.maxMana();
        p.invisible = false;
        p.targetId = 0;
        online.add(p);
        p.send(Protocol.WELCOME, p.ent.id);
        enter(p, surface, at[0], at[1]);
        p.sendStats();
        p.send(Protocol.HP, p.ent.id, p.ent.hp, p.ent.maxHp);
        p.send(Protocol.MANA, p.mana, p.maxMana());
        p.sendInv();
        p.send(Protocol.GOLD, p.gold);
        p.sendSkills();
        p.sendAttrs();
        p.sendTitles();
        p.send(Protocol.QUEST, p.questStep, p.questProgress);
        commands.sendFriends(p);
        for (Player f : online) if (f != p && f.friends.contains(p.name)) commands.sendFriends(f);
        commands.sendGuild(p.guild);
        p.send(Protocol.PARTY, 0);
        sendGods(p);
        commands.sendPets(p);
        p.sendDepot();
        for (String[] n : news) p.send(Protocol.NEWS, "add", n[0], n[1], n[2], n[3], n[4]);
        return p;
    }

    void sendGods(Player p) {
        StringBuilder awake = new StringBuilder();
        for (Zone z : zones.values())
            for (Ent e : z.ents) {
                Gods g = Gods.byKind(e.kind);
                if (g != null && awake.indexOf(g.name()) < 0) awake.append(awake.length() > 0 ? "," : "").append(g.name());
            }
        long left = Math.max(0, p.blessingEnds - System.currentTimeMillis()) / 1000;
        p.send(Protocol.GODS, awake, p.blessing == null || left == 0 ? "" : p.blessing.name(), left);
    }

    private void logout(Player p) {
        commands.cancelTrade(p, p.name + " left.");
        commands.leaveParty(p);
        online.remove(p);
        leaveZone(p);
        p.out = null;
        for (Player f : online) if (f.friends.contains(p.name)) commands.sendFriends(f);
        if (!p.guild.isEmpty()) commands.sendGuild(p.guild);
    }

    // ---- zones ----

    /** Puts a player into a zone: ZONE, MAP, every JOIN, and the newcomer's JOIN to the others. */
    void enter(Player p, Zone z, int x, int y) {
        leaveZone(p);
        p.zone = z;
        p.ent.x = x;
        p.ent.y = y;
        p.send(Protocol.ZONE, z.id, z.island, z.floor, z.name);
        List<Object> map = new ArrayList<>();
        map.add(Protocol.MAP);
        map.add(z.map.width);
        map.add(z.map.height);
        map.addAll(z.map.rowsTopToBottom());
        p.send(map.toArray());
        p.send(joinLine(p.ent));
        for (Ent e : z.ents) if (e.alive) p.send(joinLine(e));
        for (Player o : inZone(z)) {
            if (o == p) continue;
            if (!o.invisible || p.isGm()) p.send(joinLine(o.ent));
            if (o.invisible && p.isGm()) p.send(Protocol.INVIS, o.ent.id, 1);
            if (!p.invisible || o.isGm()) o.send(joinLine(p.ent));
        }
        for (Map.Entry<Integer, int[]> g : z.ground.entrySet())
            p.send(Protocol.GROUND_ITEM, g.getKey(), g.getValue()[0], g.getValue()[1], g.getValue()[2]);
        for (String pet : p.pets) spawnPet(p, pet);
        p.send(Protocol.POS, p.ent.id, x, y, p.ent.dir);
    }

    void leaveZone(Player p) {
        Zone z = p.zone;
        if (z == null) return;
        p.zone = null;
        z.ents.removeIf(e -> {
            if (e.owner != p) return false;
            toZone(z, Protocol.LEAVE, e.id);
            return true;
        });
        toZone(z, Protocol.LEAVE, p.ent.id);
        if (z.run != null && inZone(z).isEmpty()) zones.remove(z.id);
    }

    void spawnPet(Player p, String key) {
        if (Creatures.byKey(key) == null) return;
        Ent pet = new Ent(nextId++, key, p.name + "'s " + Creatures.byKey(key).name, p.ent.x, p.ent.y, p.level, 50);
        pet.owner = p;
        pet.respawns = false;
        p.zone.ents.add(pet);
        toZone(p.zone, joinLine(pet));
    }

    String joinLine(Ent e) {
        List<Object> f = new ArrayList<>(List.of(Protocol.JOIN, e.id, e.kind, e.name, e.x, e.y, e.dir, e.hp, e.maxHp, e.level));
        if (e.player != null) {
            Player p = e.player;
            f.add(p.cls.name());
            f.add(p.title == null ? "" : p.title.name());
            f.add(p.weaponId());
            f.add(p.guild.isEmpty() ? "" : tag(p.guild));
        } else if (e.owner != null) {
            f.add(Protocol.PET_MARK);
            f.add(e.owner.ent.id);
        }
        return Protocol.msg(f.toArray());
    }

    static String tag(String guild) {
        return guild.length() <= 4 ? guild : guild.substring(0, 4);
    }

    List<Player> inZone(Zone z) {
        List<Player> out = new ArrayList<>();
        for (Player p : online) if (p.zone == z) out.add(p);
        return out;
    }

    void toZone(Zone z, Object... parts) {
        for (Player p : online) if (p.zone == z) p.send(parts);
    }

    /** To those in a player's zone who can see him: all while he is visible, else the GMs. */
    void toSeers(Player p, Object... parts) {
        for (Player o : online) if (o.zone == p.zone && (!p.invisible || o.isGm())) o.send(parts);
    }

    void toAll(Object... parts) {
        for (Player p : online) p.send(parts);
    }

    Player byName(String name) {
        for (Player p : online) if (p.name.equalsIgnoreCase(name.trim())) return p;
        return null;
    }

    /** A walkable tile that no one stands on, next to (x, y) or on it. */
    int[] freeTileNear(Zone z, int x, int y) {
        for (int r = 0; r <= 3; r++)
            for (int dy = -r; dy <= r; dy++)
                for (int dx = -r; dx <= r; dx++)
                    if (free(z, x + dx, y + dy)) return new int[] {x + dx, y + dy};
        return new int[] {x, y};
    }

    boolean free(Zone z, int x, int y) {
        if (!z.map.isWalkable(x, y) || z.entAt(x, y) != null) return false;
        for (Player p : inZone(z)) if (p.ent.x == x && p.ent.y == y) return false;
        return true;
    }

    // ---- time ----

    private void tickLoop() {
        while (true) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                try {
                    tick(System.currentTimeMillis());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void tick(long now) {
        for (Zone z : new ArrayList<>(zones.values())) {
            for (Ent e : z.ents) {
                if (e.alive || e.respawnAt == 0 || now < e.respawnAt || !free(z, e.homeX, e.homeY)) continue;
                e.alive = true;
                e.respawnAt = 0;
                e.hp = e.maxHp;
                e.x = e.homeX;
                e.y = e.homeY;
                toZone(z, joinLine(e));
            }
            for (Ent e : new ArrayList<>(z.ents)) if (e.alive && e.foe != null) commands.strikeBack(z, e, now);
            if (z.run != null) commands.dungeonTick(z, now);
        }
        for (Player p : new ArrayList<>(online)) if (p.targetId != 0 && now >= p.nextSwingAt) commands.swing(p, now);
    }

    private void consoleLoop() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && f[0].equals("version")) {
                    synchronized (this) { version = f[1]; }
                    System.out.println("Version now " + f[1]);
                    continue;
                }
                if (f.length < 2 || !f[0].equals("notice")) {
                    System.out.println("usage: notice secs [restart] | version V");
                    continue;
                }
                synchronized (this) {
                    if (f.length > 2) toAll(Protocol.NOTICE, Protocol.toInt(f[1], -1), f[2]);
                    else toAll(Protocol.NOTICE, Protocol.toInt(f[1], -1));
                }
            }
        } catch (IOException ignored) { }
    }

    /** Makes a dungeon arena for a run: floor in a wall ring, a keeper beside the entry, and its first wave. */
    Zone arena(Dungeons.Dungeon d) {
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < Dungeons.ARENA_H; y++) {
            StringBuilder r = new StringBuilder();
            for (int x = 0; x < Dungeons.ARENA_W; x++)
                r.append(x == 0 || y == 0 || x == Dungeons.ARENA_W - 1 || y == Dungeons.ARENA_H - 1 ? MapData.WALL : MapData.DUNGEON_FLOOR);
            rows.add(r.toString());
        }
        Zone z = new Zone(nextDungeonZone++, 0, 0, d.name(), MapData.fromRows(rows));
        z.run = new Zone.Run(d.index(), System.currentTimeMillis() + DUNGEON_MS);
        zones.put(z.id, z);
        z.ents.add(new Ent(nextId++, Protocol.KIND_DUNGEON, "Dungeon Keeper", Dungeons.ARENA_W / 2 + 1, 2, 1, 100));
        commands.spawnWave(z, d);
        return z;
    }
}
