package mygame.client;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mygame.shared.Compat;
import mygame.shared.Element;
import mygame.shared.Gods;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.MapData;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;
import mygame.shared.Skill;
import mygame.shared.Slot;
import mygame.shared.Title;

// Server message dispatch: a single method that reads each incoming message and updates the
// avatars, chat, inventory, trade, party, guild and other screen state.
public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final Connection conn;
    private MapData map;
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    private enum ChatTab {
        GLOBAL("Global"),
        PRIVATE("Private"),
        PARTY("Party"),
        GUILD("Guild");

        final String label;

        ChatTab(String label) {
            this.label = label;
        }
    }
    private String whisperTo;
    private final List<String[]> news;
    private String[] newsPopup;
    private final List<String[]> killList;
    private long killsTotal;
    private int mana;
    private int maxMana;
    private final int[] attrs;
    private int attrPoints;
    private int skillBonus;
    private String critText;
    private String dodgeText;
    private final EnumMap<Skill, Float> skillReady;
    private final EnumSet<Skill> learnedSkills;
    private final Skill[] hotbar;
    private boolean trainerOpen;
    private boolean portalOpen;
    private int portalHere;
    private int portalNpcId;
    private final Set<Integer> portalKnown;
    private boolean teleportMode;
    private final Map<String, int[]> pets;
    private float chestOpenedAt;
    private final List<Announcement> announcements;
    private float enteredAt;
    private final Set<Integer> invisIds;
    private int questStep;
    private int questProgress;
    private final List<String[]> whoList;
    private int dungeonInside;
    private final int[][] dungeonStatus;
    private float dungeonStatusAt;
    private String dState;
    private String dPhase;
    private int dSeconds;
    private int dLeft;
    private float dStateAt;
    private String guildName;
    private String guildLeader;
    private final List<String[]> guildMembers;
    private String[] inspect;
    private boolean tradeOpen;
    private String tradePartner;
    private int[] tradeMine;
    private int[] tradeMineN;
    private int[] tradeTheirs;
    private int[] tradeTheirsN;
    private boolean tradeMyAgree;
    private boolean tradeTheirAgree;
    private boolean tradeMyConfirm;
    private boolean tradeTheirConfirm;
    private final EnumSet<Title> myTitles;
    private Title myTitle;
    private final List<String[]> friends;
    private String friendRequest;
    private float friendRequestLeft;
    private final List<String[]> ranks;
    private int myRank;
    private int rankedPlayers;
    private int partyLeader;
    private final List<Integer> partyIds;
    private String inviteFrom;
    private float inviteLeft;
    private int targetId;
    private int level;
    private long xp;
    private long xpNext;
    private int attack;
    private int armor;
    private String weaponElement;
    private int[] bag;
    private int[] bagCount;
    private int[] equip;
    private boolean panelOpen;
    private long gold;
    private int[] depot;
    private int[] depotCount;
    private Window window;
    private final Map<Integer, GroundItem> groundItems;
    private int zoneId;
    private int zoneIsland;
    private int zoneFloor;
    private String zoneName;
    private int[][] islandOf;
    private float deathBanner;
    private float levelBanner;
    private boolean inPz;
    private final Set<Integer> afkIds;
    private float time;
    private float updateAt;
    private boolean dailyRestart;
    private float updatePopup;
    private float autoCastAt;
    private boolean afkMode;

    /**
     * A rare-drop notice shown to everyone; age counts up while it is on screen.
     */
    private static final class Announcement {
        final ItemType item;
        final String player, creature;
        float age;
        Announcement(ItemType item, String player, String creature) {
            this.item = item;
            this.player = player;
            this.creature = creature;
        }
    }

    private enum Window {
        NONE,
        SHOP,
        TRAVEL,
        STORAGE,
        DUNGEON
    }

    /** A loot bag lying on the ground. */
    private static final class GroundItem {
        final int id, itemId, x, y;
        GroundItem(int id, int itemId, int x, int y) {
            this.id = id;
            this.itemId = itemId;
            this.x = x;
            this.y = y;
        }
    }
    private final List<Effect> effects;

    /**
     * A short visual effect. t runs up to life, and the meaning of the coordinates depends on
     * type.
     */
    private static final class Effect {
        final int type;
        final float x0, y0, x1, y1;
        final Color color;
        float t;
        final float life;
        Effect(int type, float x0, float y0, float x1, float y1, Color color, float life) {
            this.type = type;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.color = color;
            this.life = life;
        }
    }
    private final EnumSet<Gods> godsAwake;
    private Gods blessingGod;
    private float blessingEndsAt;

    /**
     * Dispatches one server message. m[0] is the type and the rest are positional fields, and
     * unknown types are ignored.
     */
    private void handle(String[] m) {
        switch (m[0]) {
            case "WELCOME" -> {
                // myId stays -1 if the id does not parse, which matches no avatar.
                myId = Protocol.toInt(m[1], -1);
                LoginScreen.loginSucceeded();      // the server accepted: remember this login
                loadCharSettings(); // this character's saved settings
                // The AFK choice is saved per character and sent again on every login.
                if (afkMode) conn.send("SAY", "/afkmode on"); // keep AFK mode across sessions
                sendAutoSkills();
                // Ground items that arrive right after login are already there, not new drops.
                enteredAt = time; // no loot sounds for items already on the ground
            }

            case "ZONE" -> {
                inPz = false;
                zoneId = Protocol.toInt(m[1], 0);
                zoneIsland = m.length > 2 ? Protocol.toInt(m[2], 0) : 0;
                zoneFloor = m.length > 3 ? Protocol.toInt(m[3], 0) : 0;
                zoneName = m.length > 4 ? m[4] : "Surface";
                // Entities and loot of the old zone are stale, so everything but our own avatar is
                // dropped. Windows, the trainer and teleport mode are closed with them.
                avatars.keySet().removeIf(id -> id != myId);
                groundItems.clear();
                trainerOpen = false;
                window = Window.NONE;
                teleportMode = false;
            }

            case "MAP" -> {
                stopWalking(); // forget any held path from the old map
                int h = Protocol.toInt(m[2], 0);
                // Rows are m[3] up to m[3 + h), clipped to the message length; with h = 2 the rows
                // are m[3] and m[4]. The sublist is copied into a new list so the map does not
                // hold a view over the message array.
                map = MapData.fromRows(new ArrayList<>(Arrays.asList(m).subList(3, Math.min(m.length, 3 + h))));
                computeUnderlay();
                computeHouses();
                buildMinimap();
                // The island table described the old map, so it is dropped after the underlay,
                // houses and minimap are rebuilt from the new one.
                islandOf = null;
            }

            case "JOIN" -> {
                int id = Protocol.toInt(m[1], -1);
                Protocol.Dir d = Protocol.Dir.parse(m[6]);
                Avatar av = new Avatar(id, m[2], m[3], Protocol.toInt(m[4], 0), Protocol.toInt(m[5], 0),
                        d == null ? Protocol.Dir.S : d, Protocol.toInt(m[7], 1), Protocol.toInt(m[8], 1),
                        Protocol.toInt(m[9], 1));
                // The tail from m[10] takes one of three shapes: "PET" with the owner id, a rank
                // "R1" to "R5", or class, title, weapon and guild tag. The PET test needs m[11],
                // so a bare "PET" falls through to the last branch.
                if (m.length > 11 && "PET".equals(m[10])) {
                    av.ownerId = Protocol.toInt(m[11], 0);
                } else if (m.length > 10 && m[10].matches("R[1-5]")) {
                    // The digit after the R gives the rank; "R3" gives 3.
                    av.rank = m[10].charAt(1) - '0';
                } else {
                    if (m.length > 10) av.cls = PlayerClass.parse(m[10]);
                    if (m.length > 11) av.title = Title.parse(m[11]);
                    if (m.length > 12) av.weapon = Protocol.toInt(m[12], -1);
                    if (m.length > 13) av.guildTag = m[13];
                }
                avatars.put(id, av);
            }

            case "POS" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                // The old tile is kept to tell a step from a turn in place, since both arrive as
                // POS.
                int oldX = a.tileX, oldY = a.tileY;
                a.tileX = Protocol.toInt(m[2], a.tileX);
                a.tileY = Protocol.toInt(m[3], a.tileY);
                Protocol.Dir d = Protocol.Dir.parse(m[4]);
                if (d != null && a.isCreature()) {
                    // Authoritative facing for creatures: always store, but only apply
                    // it once the entity has settled.
                    a.serverFacing = d;
                    // If this was a step, wait for the tween to land; otherwise apply immediately.
                    boolean stepped = (a.tileX != oldX || a.tileY != oldY);
                    // A creature that stepped counts as settled only while its drawn position is
                    // still exactly on the tile it left; one that only turned is settled once
                    // drawn on its tile. Otherwise only serverFacing is stored and the new facing
                    // is not applied here.
                    boolean settled = stepped
                            ? (a.drawX == oldX && a.drawY == oldY)
                            : (a.drawX == a.tileX && a.drawY == a.tileY);
                    if (settled) a.setFacing(d);
                } else if (d != null) {
                    a.setFacing(d);
                }
                // A jump of more than two tiles on either axis, for example from (10,10) to
                // (14,10), is drawn at the new tile at once instead of being tweened across the
                // map.
                if (Math.abs(a.tileX - a.drawX) > 2 || Math.abs(a.tileY - a.drawY) > 2) {
                    a.drawX = a.tileX; a.drawY = a.tileY; // snap on big jumps
                }
            }

            case "LEAVE" -> {
                int id = Protocol.toInt(m[1], -1);
                avatars.remove(id);
                // 0 means no target, so a departed target is cleared.
                if (id == targetId) targetId = 0;
            }

            case "HIT" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                int amount = Protocol.toInt(m[2], 0);
                a.hp = Protocol.toInt(m[3], a.hp);
                // The maximum HP is kept at least 1, even when the server sends 0 or less.
                a.maxHp = Math.max(1, Protocol.toInt(m[4], a.maxHp));
                Avatar attacker = m.length > 5 ? avatars.get(Protocol.toInt(m[5], -1)) : null;
                if (attacker != null) startAttack(attacker, a, amount > 0);
                if (attacker != null) hitSound(attacker, a, amount > 0);
                // This check comes before the miss check, so a zero-damage damage-over-time tick
                // shows nothing rather than "miss". The attack animation and sound above still
                // play on every path.
                if (m.length > 6 && "d".equals(m[6])) { // damage over time: just the number
                    if (amount > 0) floatAbove(a, Protocol.shortNum(amount), dotColor(a.dotKind));
                    break;
                }
                if (amount == 0) { // a miss: "miss", not a zero on someone's HP
                    floatAbove(a, "miss", Color.LIGHT_GRAY);
                    break;
                }
                a.flash = 0.2f;
                floatAbove(a, Protocol.shortNum(amount), a.id == myId ? Color.RED : Color.WHITE);
            }

            case "PORTAL" -> {
                if (m.length >= 3 && m[1].equals("list")) {
                    portalHere = Protocol.toInt(m[2], 0);
                    portalNpcId = 0;
                    Avatar meP = avatars.get(myId);
                    for (Avatar a : avatars.values())
                        if ("npc_portal".equals(a.kind) && meP != null
                                && Math.max(Math.abs(a.tileX - meP.tileX), Math.abs(a.tileY - meP.tileY)) <= 1)
                            portalNpcId = a.id;
                    portalKnown.clear();
                    if (m.length > 3) for (String k : m[3].split(","))
                        if (!Compat.isBlank(k)) portalKnown.add(Protocol.toInt(k.trim(), -1));
                    portalOpen = true;
                }
            }

            case "CAST" -> {
                Avatar caster = avatars.get(Protocol.toInt(m[1], -1));
                Avatar victim = avatars.get(Protocol.toInt(m[2], -1));
                if (caster != null && victim != null) {
                    // An unknown or missing element name falls back to ENERGY so the bolt is still
                    // drawn.
                    Element el; try { el = Element.valueOf(m[3]); } catch (RuntimeException e) { el = Element.ENERGY; }
                    castBolt(caster, victim, Color.valueOf(el.color));
                }
            }

            case "STATUS" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                // The duration arrives in milliseconds; 2500 becomes 2.5 seconds.
                float secs = Protocol.toInt(m[3], 0) / 1000f;
                // Every kind other than "stun" is stored as a damage-over-time. Its text shows
                // only on our own avatar, and any kind other than burn or curse reads "Poisoned!".
                if (m[2].equals("stun")) {
                    a.stunT = secs;
                    if (secs > 0) floatAbove(a, "Stunned!", new Color(1f, 0.9f, 0.3f, 1f));
                } else {
                    a.dotT = secs;
                    a.dotKind = m[2];
                    if (secs > 0 && a.id == myId)
                        floatAbove(a, m[2].equals("burn") ? "Burning!" : m[2].equals("curse") ? "Cursed!" : "Poisoned!", dotColor(m[2]));
                }
            }

            case "HP" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                a.hp = Protocol.toInt(m[2], a.hp);
                a.maxHp = Math.max(1, Protocol.toInt(m[3], a.maxHp));
            }

            case "DIE" -> {
                int id = Protocol.toInt(m[1], -1);
                if (id == myId) {
                    deathBanner = 3f;
                    targetId = 0;
                }
            }

            case "GEAR" -> {                // a visible weapon change
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null && m.length > 2) a.weapon = Protocol.toInt(m[2], -1);
            }

            case "INVIS" -> {               // a player turned invisible or visible again
                int who = Protocol.toInt(m[1], -1);
                if (m.length > 2 && m[2].equals("1")) invisIds.add(who);
                else invisIds.remove(who);
            }

            case "AFK" -> {                 // someone stepped away from their keys
                int who = Protocol.toInt(m[1], -1);
                if (m.length > 2 && m[2].equals("1")) afkIds.add(who);
                else afkIds.remove(who);
            }

            case "LEVEL" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                a.level = Protocol.toInt(m[2], a.level);
                floatAbove(a, "LEVEL UP!", Color.GOLD);
                if (a.id == myId) levelBanner = 3f;
                if (a.id == myId) game.sounds.play("level_up", 0.9f);
            }

            case "STATS" -> {
                level = Protocol.toInt(m[1], level);
                Avatar me = avatars.get(myId);
                // Level is parsed first, so the saved character list gets the new level.
                if (me != null) SavedCharacters.remember(me.name, me.cls, level);
                xp = Protocol.toLong(m[2], xp);
                xpNext = Protocol.toLong(m[3], xpNext);
                // Attack, armor and weapon element are read only when all seven fields are
                // present.
                if (m.length > 6) {
                    attack = Protocol.toInt(m[4], attack);
                    armor = Protocol.toInt(m[5], armor);
                    weaponElement = Element.parse(m[6]).displayName;
                }
            }

            // The bag and depot have 50 slots each, and equipment has one slot per Slot value.
            case "INV" -> { bag = Protocol.parseIds(m[1], 50);
                equip = Protocol.parseIds(m.length > 2 ? m[2] : "", Slot.values().length);
                bagCount = Protocol.parseIds(m.length > 3 ? m[3] : "", 50); }

            case "GOLD" -> {
                gold = Protocol.toInt(m[1], (int) gold);
                int change = m.length > 2 ? Protocol.toInt(m[2], 0) : 0;
                Avatar me = avatars.get(myId);
                if (change != 0 && window == Window.SHOP) {       // bought or sold
                    game.sounds.play("coins", 0.9f);
                }
                // Gold gained within two seconds of opening a chest also plays the loot sound. It
                // can sound together with the shop coins above.
                if (change > 0 && time - chestOpenedAt < 2f) {
                    game.sounds.play("coins", 1f);
                    game.sounds.play("loot_drop", 0.7f);
                }
            }

            case "GITEM" -> {
                GroundItem g = new GroundItem(Protocol.toInt(m[1], -1), Protocol.toInt(m[2], -1),
                        Protocol.toInt(m[3], 0), Protocol.toInt(m[4], 0));
                // Drops whose item id is not in the item table are not shown.
                if (Items.get(g.itemId) != null) groundItems.put(g.id, g);
                Avatar meNow = avatars.get(myId);
                // No loot sound during the first two seconds after WELCOME, or for drops more than
                // ten tiles away on either axis. This check does not depend on whether the item
                // was kept above.
                if (time - enteredAt > 2f && meNow != null && Math.max(Math.abs(g.x - meNow.tileX), Math.abs(g.y - meNow.tileY)) <= 10) {
                    game.sounds.play("loot_drop", 0.8f);
                }
            }

            case "GITEMGONE" -> groundItems.remove(Protocol.toInt(m[1], -1));

            case "LOOT" -> {
                ItemType it = Items.get(Protocol.toInt(m[1], -1));
                if (it == null) break;
                addChat("* Loot dropped: " + it.name + " (on the ground, pick it up)");
            }

            case "XP" -> {
                // Float the earned EXP over your own character.
                Avatar me = avatars.get(myId);
                if (me != null) floatAbove(me, "+" + Protocol.shortNum(Protocol.toLong(m[1], 0)) + " EXP", Color.GOLD);
            }

            case "TARGET" -> targetId = Protocol.toInt(m[1], 0);

            case "CHAT" -> {
                int id = Protocol.toInt(m[1], 0);
                String text = m.length > 3 ? m[3] : "";
                String channel = m.length > 4 ? m[4] : "g"; // w = whisper
                if ("w".equals(channel)) {
                    addChat(m[2] + ": " + text, ChatTab.PRIVATE);
                    // Only a whisper label starting with "From " sets the reply target, which is
                    // the text after that five-character prefix.
                    if (m[2].startsWith("From ")) whisperTo = m[2].substring(5); // reply target
                    break;
                }
                if ("u".equals(channel)) {        // guild chat
                    addChat(m[2] + ": " + text, ChatTab.GUILD);
                    break;
                }
                // For 1.5 seconds after an automatic cast, the server's own range and target
                // complaints (id 0) are dropped so auto-casting does not flood the chat.
                if (id == 0 && time - autoCastAt < 1.5f && (text.contains("out of reach")
                        || text.startsWith("No creatures close enough") || text.startsWith("Choose a target first")
                        || text.startsWith("You can't attack from a protection zone"))) break;
                if ("p".equals(channel)) addChat(m[2] + ": " + text, ChatTab.PARTY);
                else addChat(id == 0 ? "* " + text : m[2] + ": " + text);
                // A spoken line above the speaker's head, too.
                Avatar a = avatars.get(id);
                if (a != null) {
                    a.bubble = text;
                    a.bubbleLeft = 5f;
                }
            }

            case "ERROR" -> logout(m.length > 1 ? m[1] : "The server refused the login.");

            case "GODS" -> {
                godsAwake.clear();
                if (m.length > 1) for (String k : m[1].split(","))
                    { Gods g = Gods.parse(k.trim()); if (g != null) godsAwake.add(g); }
                blessingGod = m.length > 2 ? Gods.parse(m[2]) : null;
                // Seconds are added to the current time; a missing duration makes the blessing end
                // now.
                blessingEndsAt = time + (m.length > 3 ? Protocol.toInt(m[3], 0) : 0);
            }

            case "KILLS" -> {
                killsTotal = Protocol.toLong(m.length > 1 ? m[1] : "0", 0);
                killList.clear();
                if (m.length > 2) for (String e : m[2].split(";"))
                    if (!Compat.isBlank(e)) killList.add(e.split("\\|"));
            }

            case "RANKS" -> {
                myRank = Protocol.toInt(m[1], 0);
                rankedPlayers = Protocol.toInt(m.length > 2 ? m[2] : "0", 0);
                ranks.clear();
                if (m.length > 3) for (String e : m[3].split(";"))
                    if (!Compat.isBlank(e)) ranks.add(e.split("\\|"));
            }

            case "FRIENDS" -> {
                friends.clear();
                if (m.length > 1) for (String e : m[1].split(";"))
                    if (!Compat.isBlank(e)) friends.add(e.split("\\|"));
                // Grouped by the fourth field (descending), then by name.
                friends.sort((a, b) -> a.length > 3 && b.length > 3 && !a[3].equals(b[3])
                        ? b[3].compareTo(a[3]) : a[0].compareToIgnoreCase(b[0]));
            }

            case "FREQ" -> {
                friendRequest = m.length > 1 ? m[1] : "Someone";
                friendRequestLeft = 30f;
            }

            case "DEPOT" -> {                 // depot contents
                depot = Protocol.parseIds(m[1], 50);
                depotCount = Protocol.parseIds(m.length > 2 ? m[2] : "", 50);
            }

            case "PINVITE" -> {               // someone asks you to join their party
                inviteFrom = m.length > 2 ? m[2] : "Someone";
                inviteLeft = 30f;
            }

            case "PARTY" -> {
                partyLeader = Protocol.toInt(m[1], 0);
                partyIds.clear();
                if (m.length > 2) for (String s : m[2].split(","))
                    if (!Compat.isBlank(s)) partyIds.add(Protocol.toInt(s, 0));
                // Being listed in the party means the invite was accepted, so its countdown is
                // cleared.
                if (partyIds.contains(myId)) inviteLeft = 0;
            }

            case "DUNGEONS" -> {              // per-dungeon status entries
                dungeonInside = Protocol.toInt(m[1], -1);
                for (int i = 2; i < m.length; i++) {
                    String[] d = m[i].split("\\|");
                    int idx = Protocol.toInt(d[0], -1);
                    // Each entry is "index|a|b" with an optional fourth field that defaults to 0.
                    // Out-of-range or short entries are skipped, and dungeons not listed keep
                    // their previous values.
                    if (idx >= 0 && idx < dungeonStatus.length && d.length >= 3) {
                        dungeonStatus[idx][0] = Protocol.toInt(d[1], 0);
                        dungeonStatus[idx][1] = Protocol.toInt(d[2], 0);
                        dungeonStatus[idx][2] = d.length > 3 ? Protocol.toInt(d[3], 0) : 0;
                    }
                }
                dungeonStatusAt = time;
            }

            case "DSTATE" -> {                 // live run phase / countdown; an empty state ends it
                dState = m.length > 1 ? m[1] : "";
                // An empty state or fewer than five fields ends the run. The phase, seconds and
                // count from the last state are left as they were.
                if (dState.isEmpty() || m.length <= 4) { dungeonInside = -1; break; }
                dPhase = m[2];
                dSeconds = Protocol.toInt(m[3], 0);
                dLeft = Protocol.toInt(m[4], 0);
                dStateAt = time;
            }

            case "GUILD" -> {
                guildName = m.length > 1 ? m[1] : "";
                guildLeader = m.length > 2 ? m[2] : "";
                guildMembers.clear();
                for (int i = 3; i < m.length; i++) guildMembers.add(m[i].split("\\|"));
            }

            case "INSPECTR" -> { inspect = m; }

            case "GINVITE" -> ask(m[1] + " invites you to the guild " + m[2], "/guild join", "/guild decline", false);

            case "TRADEASK" -> ask(m[2] + " wants to trade with you", "yes", "no", true);

            case "TRADEW" -> {
                tradeOpen = true;
                panelOpen = true;
                tradePartner = m[1];
                // An empty list gives a length-zero array. Otherwise the length is the number of
                // comma-separated ids, so "12,7" gives 2, and the counts are sized to match.
                tradeMine = Protocol.parseIds(m[2], m[2].isEmpty() ? 0 : m[2].split(",").length);
                tradeMineN = Protocol.parseIds(m[3], tradeMine.length);
                tradeTheirs = Protocol.parseIds(m[4], m[4].isEmpty() ? 0 : m[4].split(",").length);
                tradeTheirsN = Protocol.parseIds(m[5], tradeTheirs.length);
                // Boolean.parseBoolean is true only for "true", ignoring case; anything else,
                // including a missing value, reads as false.
                tradeMyAgree = Boolean.parseBoolean(m[6]);
                tradeTheirAgree = Boolean.parseBoolean(m[7]);
                tradeMyConfirm = Boolean.parseBoolean(m[8]);
                tradeTheirConfirm = Boolean.parseBoolean(m[9]);
            }

            case "TRADEEND" -> {
                tradeOpen = false;
                addChat("* " + (m.length > 1 ? m[1] : "Trade closed."));
            }

            case "QUEST" -> {
                // A step that does not parse falls back to 4.
                questStep = Protocol.toInt(m[1], 4);
                questProgress = Protocol.toInt(m.length > 2 ? m[2] : "0", 0);
            }
            case "NEWS" -> {     // post "add", NEW post "new", "remove", or full "reset"
                if (m.length > 1 && m[1].equals("reset")) news.clear();
                else if (m.length > 6 && (m[1].equals("add") || m[1].equals("new"))) {
                    // An add or new post replaces any post with the same id, so repeats never
                    // duplicate.
                    news.removeIf(n -> n[0].equals(m[2]));
                    String[] e = {m[2], m[3], m[4], m[5], m[6]};
                    news.add(e);
                    if (m[1].equals("new")) {           // a fresh post pops up
                        newsPopup = e;
                        game.sounds.play("coins", 0.8f);
                    }
                } else if (m.length > 2 && m[1].equals("remove")) {
                    news.removeIf(n -> n[0].equals(m[2]));
                    if (newsPopup != null && newsPopup[0].equals(m[2])) newsPopup = null;
                }
                // The list is re-sorted by numeric id after every NEWS message; an id that does
                // not parse sorts as 0.
                news.sort((a, b) -> Integer.compare(Protocol.toInt(a[0], 0), Protocol.toInt(b[0], 0)));
            }

            case "WHO" -> {
                whoList.clear();
                for (int i = 1; i < m.length; i++)
                    if (!m[i].isEmpty()) whoList.add(m[i].split("\\|"));
            }

            case "MANA" -> { mana = Protocol.toInt(m[1], mana);
                // A missing maximum is read as "1", and the value never drops below 1.
                maxMana = Math.max(1, Protocol.toInt(m.length > 2 ? m[2] : "1", maxMana)); }

            case "ATTRS" -> { for (int i = 0; i < 4 && i + 1 < m.length; i++)
                attrs[i] = Protocol.toInt(m[i + 1], attrs[i]);
                // Attribute points, crit, dodge and skill bonus are read only when all nine fields
                // are present; the first four attributes are read as far as the message goes.
                if (m.length > 8) { attrPoints = Protocol.toInt(m[5], 0); critText = m[6]; dodgeText = m[7];
                    skillBonus = Protocol.toInt(m[8], 0); } }

            case "TITLES" -> {
                myTitle = Title.parse(m.length > 1 ? m[1] : "");
                myTitles.clear();
                if (m.length > 2) for (String k : m[2].split(",")) {
                    Title t = Title.parse(k); if (t != null) myTitles.add(t);
                }
            }

            case "GTAG" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null) a.guildTag = m.length > 2 ? m[2] : "";
            }

            case "TITLE" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null) a.title = Title.parse(m.length > 2 ? m[2] : "");
            }

            case "SKILL" -> {                          // someone used a skill
                Avatar caster = avatars.get(Protocol.toInt(m[1], -1));
                Skill s = Skill.parse(m[2]);
                if (caster == null || s == null) break;
                // The ready time is in the same seconds as time; a cooldown of 4500 ms makes the
                // skill ready 4.5 seconds from now. Only our own casts set it.
                if (caster.id == myId) skillReady.put(s, time + s.cooldownMs / 1000f);
                floatAbove(caster, s.displayName + "!", new Color(0.55f, 0.85f, 1f, 1f));
                Avatar tg = m.length > 3 ? avatars.get(Protocol.toInt(m[3], -1)) : null;
                skillEffect(caster, tg, s);
                boolean healing = s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY;
                sound(healing ? "heal" : "skill", caster, tg, 0.8f);
            }

            case "TAME" -> {                           // a tame attempt and its outcome
                Avatar tamer = avatars.get(Protocol.toInt(m[1], -1));
                Avatar beast = avatars.get(Protocol.toInt(m[2], -1));
                boolean ok = "1".equals(m[3]);
                if (beast != null) {
                    floatAbove(beast, ok ? "Tamed!" : "Broke free!",
                            ok ? new Color(0.5f, 1f, 0.5f, 1f) : new Color(1f, 0.6f, 0.4f, 1f));
                    // Two rings around the beast: green when tamed, orange when it broke free.
                    Color c = ok ? new Color(0.55f, 1f, 0.55f, 1f) : new Color(1f, 0.75f, 0.35f, 1f);
                    // Effects are placed in world pixels at the tile centre, tile * 32 + 16; tile
                    // 5 gives 176.
                    effects.add(new Effect(5, beast.drawX * 32f + 16,
                            beast.drawY * 32f + 16, 38.4f, 0f, c, 0.6f));
                    effects.add(new Effect(5, beast.drawX * 32f + 16,
                            beast.drawY * 32f + 16, 22.4f, 0f, c, 0.45f));
                    if (tamer != null)               // a fading line from the tamer to the beast
                        effects.add(new Effect(1, tamer.drawX * 32f + 16,
                                tamer.drawY * 32f + 16, beast.drawX * 32f + 16,
                                beast.drawY * 32f + 16, new Color(1f, 0.9f, 0.5f, 1f), 0.4f));
                }
                sound(ok ? "heal" : "miss", tamer, beast, 0.9f);
            }

            case "SKILLS" -> {
                learnedSkills.clear();
                for (String k : m[1].split(",")) {
                    Skill sk = Skill.parse(k.trim());
                    if (sk != null) learnedSkills.add(sk);
                }
                String[] hb = m.length > 2 ? m[2].split(",") : new String[0];
                for (int i = 0; i < hotbar.length; i++)
                    hotbar[i] = i < hb.length ? Skill.parse(hb[i].trim()) : null;
            }

            case "PETS" -> {
                pets.clear();
                if (m.length > 1) for (String part : m[1].split(",")) {
                    String[] f = part.split(":");
                    // Each pet is "name:a:b:c:d"; parts with fewer than five fields are skipped,
                    // and unparseable numbers default to 1, 0, 1, 0.
                    if (f.length >= 5) pets.put(f[0],
                            new int[]{Protocol.toInt(f[1], 1), Protocol.toInt(f[2], 0),
                                    Protocol.toInt(f[3], 1), Protocol.toInt(f[4], 0)});
                }
            }

            case "ANNOUNCE" -> {                 // a rare drop was reported to the world
                ItemType it = Items.get(Protocol.toInt(m[1], -1));
                if (it == null) break;
                announcements.add(new Announcement(it, m.length > 2 ? m[2] : "?",
                        m.length > 3 ? m[3] : "a creature"));
                // At most four announcements are kept; the oldest is dropped first.
                if (announcements.size() > 4) announcements.remove(0);
                game.sounds.play("rare", 0.85f);
            }

            case "SMITE" -> {                      // an area blast around a center tile
                int cx = Protocol.toInt(m[2], 0), cy = Protocol.toInt(m[3], 0);
                // The radius defaults to 7 when the field is missing.
                int r = Protocol.toInt(m.length > 4 ? m[4] : "", 7);
                Avatar caster = avatars.get(Protocol.toInt(m[1], -1));
                if (caster != null) floatAbove(caster, "Smite!", new Color(0.85f, 0.6f, 1f, 1f));
                smiteEffect(cx, cy, r);
                sound("smite", caster, null, 1f);
            }

            case "HEAL" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null) floatAbove(a, "+" + Protocol.toInt(m.length > 2 ? m[2] : "0", 0),
                        new Color(0.35f, 1f, 0.45f, 1f));
            }

            case "NOTICE" -> {
                // A pending update or daily restart in the given seconds; a negative time cancels it.
                int secs = Protocol.toInt(m.length > 1 ? m[1] : "-1", -1);
                dailyRestart = m.length > 2 && m[2].equals("restart");
                // A negative or unparseable time cancels the notice. The restart flag above is set
                // on every NOTICE, including a cancel.
                if (secs < 0) { updateAt = -1; updatePopup = 0; break; }
                updateAt = time + secs;
                updatePopup = 8f;
            }

            default -> { }
        }
    }
}
