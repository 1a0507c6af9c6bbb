package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mygame.shared.Gods;
import mygame.shared.Islands;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.MapData;
import mygame.shared.Protocol;
import mygame.shared.Slot;

/** Main gameplay screen. */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;

    private final ScreenViewport uiView = new ScreenViewport();
    private final Vector2 tmp = new Vector2();

    private MapData map;
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    private int pickupWatchItem;
    private float pickupWatchUntil;
    private String infoNote;              // extra line for the open item card
    private float infoUntil;              // when the item card times out (0 = no timeout)
    private boolean trainerOpen;
    private int trainerNpcId;
    private int trainerIsland;
    private float chestOpenedAt;
    private boolean questOpen;
    private final int[][] dungeonStatus;
    private final float[][] dungeonButtons;
    private final float[] dungeonLeaveRect;
    private String guildName;
    private boolean guildOpen;
    private Window window;
    private int windowNpcId;
    private final List<float[]> sellRects;
    private final List<Integer> sellSlots;
    private int[] bag;
    private int[] equip;
    private boolean panelOpen;
    private boolean bagOpen;
    private final float[][] slotRects;
    private int[] depot;
    private final float[][] depotRects;
    private final float[][] travelRects;
    private final float[] windowRect;
    private float menuX;
    private float menuY;
    private ItemType infoItem;
    private float infoX;
    private float infoY;
    private float time;
    private Gods trainerGod;
    private int windowIsland;
    private final List<ItemType> shopItems;
    private final List<float[]> shopRects;
    private String shopKind;
    private boolean shopSelling;
    private final float[] buyTab;
    private final float[] sellTab;
    private final float[] sellAllRect;
    private float sellAllArmed;
    private int targetId;
    private int attack;
    private final Map<Integer, GroundItem> groundItems;
    private final ArrayDeque<int[]> walkPath;
    private int walkGoalX;
    private int walkGoalY;
    private int walkPickup;               // ground item a click-walk will TAKE on arrival
    private int walkTalk;                 // npc a click-walk will talk to on arrival
    private boolean chasing;              // the walk chases the current target
    private final List<House> houses;

    private enum Window {
        NONE,
        SHOP,
        TRAVEL,
        STORAGE,
        DUNGEON
    }

    private static final class GroundItem {
        final int id; final int itemId; final int x; final int y;
        GroundItem(int id, int itemId, int x, int y) { this.id = id; this.itemId = itemId; this.x = x; this.y = y; }
    }

    /** A house's floor block; the row in front of it counts as inside too. */
    private static final class House {
        final int fx0; final int fy0; final int fx1; final int fy1; final int number;
        House(int fx0, int fy0, int fx1, int fy1, int number) {
            this.fx0 = fx0; this.fy0 = fy0; this.fx1 = fx1; this.fy1 = fy1; this.number = number;
        }
        /**
         * The block counts as inside, plus the row at fy0 - 1 just before it.
         */
        boolean contains(int x, int y) { return x >= fx0 && x <= fx1 && y >= fy0 - 1 && y <= fy1; }
        /** The tile in the middle of the row just before the block. */
        boolean inFront(int x, int y) { return x == (fx0 + fx1) / 2 && y == fy0 - 1; }
        boolean inBlock(int x, int y) { return x >= fx0 && x <= fx1 && y >= fy0 && y <= fy1; }
    }

    /** The newest drop on one tile, or null. */
    private GroundItem topGroundItem(int tx, int ty) {
        GroundItem top = null;
        for (GroundItem g : groundItems.values()) {
            if (g.x != tx || g.y != ty) continue;
            // The highest id counts as the newest drop.
            if (top == null || g.id > top.id) top = g;
        }
        return top;
    }
    /** Click menu for the top item lying on a tile. */
    private void openGroundMenu(int tx, int ty, float x, float y) {
        GroundItem g = topGroundItem(tx, ty);
        ItemType it = g == null ? null : Items.get(g.itemId);
        if (it == null) return;
        closeMenu();
        addMenu("Take", () -> pickUpAt(tx, ty));
        addMenu("Info", () -> showItemCard(it, "On the ground  -  Value: " + Items.sellPrice(it) + " gold", 0f));
        menuX = x;
        menuY = y;
    }

    private void showItemCard(ItemType it, String note, float seconds) {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float cx = W / 2f, cy = H / 2f;
        if (portraitTouch()) {
            float[] sq = playSquare();
            cy = sq[1] + sq[2] * 0.62f;
        }
        infoItem = it;
        infoNote = note;
        // A duration of 0 or less leaves the card open with no timeout.
        infoUntil = seconds > 0 ? time + seconds : 0f;
        infoX = cx - 130f;
        infoY = cy;
    }

    /** Take the top ground stack on a tile, walking beside it first if it is too far. */
    private boolean pickUpAt(int tx, int ty) {
        GroundItem top = topGroundItem(tx, ty);
        if (top == null) return false;
        pickupWatchItem = top.itemId;
        // Pickups of this item type are watched for 30 s.
        pickupWatchUntil = time + 30f;
        Avatar me = avatars.get(myId);
        if (me != null && Math.max(Math.abs(me.tileX - tx), Math.abs(me.tileY - ty)) > 1) {
            // too far to take from here: walk beside it and take it on arrival
            if (walkNear(tx, ty, 1)) walkPickup = top.id;
            else addChat("* You can't reach the " + Items.get(top.itemId).name + " from here.");
            // This returns true even when the item is unreachable, because the click was still
            // handled.
            return true;
        }
        conn.send("PICKUP", top.id);
        return true;
    }

    /** True if (x, y) lies inside the rect r = {x, y, w, h}. */
    private static boolean inside(float[] r, float x, float y) {
        // The right and bottom edges are excluded; a null or malformed rect never matches.
        return r != null && r.length == 4 && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    /** The item under the mouse (tooltip), or null. */
    private ItemType hoveredItem() {
        if (!panelOpen && !bagOpen) return null;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        int b = bagSlotAt(tmp.x, tmp.y);
        // Bag slots are checked even with only the bag open; equipment needs the panel.
        if (b >= 0) return Items.get(bag[b]);
        if (!panelOpen) return null;
        for (int i = 0; i < slotRects.length; i++)
            if (inside(slotRects[i], tmp.x, tmp.y)) return Items.get(equip[i]);
        return null;
    }
    private void talkTo(Avatar npc) {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        if (npc.kind.equals("npc_trainer")) {
            if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 3) {
                addChat("* Walk closer to the Skill Trainer.");
                return;
            }
            trainerNpcId = npc.id;
            trainerIsland = islandAt(npc.tileX, npc.tileY);
            trainerGod = null;
            trainerOpen = true;
            return;
        }
        if (npc.kind.startsWith("npc_god_")) {
            openGod(npc);
            return;
        }
        if (npc.kind.equals("npc_portal")) {
            addChat("* Walk onto the " + npc.name + " to use it.");
            return;
        }
        if (npc.kind.equals("npc_chest")) {
            // a chest opens only from right beside it
            if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 1) {
                addChat("* Walk right next to the chest to open it.");
                return;
            }
            chestOpenedAt = time;
            conn.send("CHEST", npc.id);
            return;
        }
        if (npc.kind.equals("npc_guide")) {
            if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 3) {
                addChat("* Walk closer to the Town Guide to talk.");
                return;
            }
            windowNpcId = npc.id;
            questOpen = true;
            return;
        }
        // an NPC in a house answers anywhere inside that house; elsewhere within 3 tiles
        House home = houseAt(npc.tileX, npc.tileY);
        // An NPC inside a house answers anywhere in that house, including the row in front.
        // Elsewhere the limit is 3 tiles.
        boolean far = home != null ? !home.contains(me.tileX, me.tileY)
                : Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 3;
        if (far) {
            addChat("* Go inside the " + (Protocol.isShopKind(npc.kind) ? "shop"
                    : npc.kind.equals("npc_store") ? "Storage house"
                    : npc.kind.equals("npc_dungeon") ? "Dungeon house"
                    : npc.kind.equals("npc_guild") ? "Guild house"
                    : npc.kind.equals("npc_trade") ? "Trade house"
                    : "Travel House") + " to talk to the " + npc.name + ".");
            return;
        }
        windowNpcId = npc.id;
        if (npc.kind.equals("npc_dungeon")) {
            window = Window.DUNGEON;
            conn.send("DUNGEON", "list");
            return;
        }
        if (npc.kind.equals("npc_guild")) {
            guildOpen = true;
            if (guildName.isEmpty()) {
                addChat("* Guild Master: Found a guild with /guild create Name (5000 gold, level 10+).");
                addChat("* Then /guild invite Player. Members see each other's health and mana (G).");
            }
            return;
        }
        if (npc.kind.equals("npc_trade")) {
            addChat("* Trade Master: Right-click another player here in the Trade house and choose Trade.");
            addChat("* Put items in your slots, both press Agree, then both press Confirm.");
            return;
        }
        if (Protocol.isShopKind(npc.kind)) {
            openShop(npc.kind);
            window = Window.SHOP;
            panelOpen = true;
        } else if (npc.kind.equals("npc_store")) {
            window = Window.STORAGE;
            panelOpen = true;
        } else {
            // Every kind not matched above is treated as a port; the island number is parsed from
            // the kind, defaulting to 0.
            window = Window.TRAVEL;
            windowIsland = Protocol.toInt(npc.kind.substring("npc_port_".length()), 0);
        }
    }

    /** True if the map tile is a house block. */
    private boolean houseBlockAt(int x, int y) {
        return map != null && map.get(x, y) == 'h';
    }

    private House houseAt(int x, int y) {
        for (House h : houses)
            if (h.contains(x, y)) return h;
        return null;
    }

    private void checkWindowDistance() {
        if (window == Window.NONE) return;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(windowNpcId);
        if (me == null || npc == null) { window = Window.NONE; return; }
        House home = houseAt(npc.tileX, npc.tileY);
        // The close range of 4 is one more than the 3 needed to talk, so stepping one tile back
        // does not close the window.
        boolean away = home != null ? !home.contains(me.tileX, me.tileY)
                : Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 4;
        if (away) window = Window.NONE;
    }

    /** The first NPC in a house whose kind starts with the given prefix, or null. */
    private Avatar npcIn(House h, String kindPrefix) {
        for (Avatar a : avatars.values())
            if (a.kind.startsWith(kindPrefix) && h.contains(a.tileX, a.tileY)) return a;
        return null;
    }

    /** Handles a click on the open window panel; false if the click missed the panel. */
    private boolean clickWindow(int screenX, int screenY) {
        uiView.unproject(tmp.set(screenX, screenY));
        if (!inside(windowRect, tmp.x, tmp.y)) return false;
        if (window == Window.SHOP) {
            if (inside(buyTab, tmp.x, tmp.y)) { shopSelling = false; return true; }
            if (inside(sellTab, tmp.x, tmp.y)) { shopSelling = true; return true; }
            if (shopSelling && inside(sellAllRect, tmp.x, tmp.y)) {
                // The first click only arms sell-all; a second click while it is still armed sends
                // it.
                if (sellAllArmed > 0f) {       // the second click seals it
                    conn.send("SELLALL", shopKind);
                    sellAllArmed = 0f;
                } else sellAllArmed = 3f;
                return true;
            }
            for (int i = 0; i < shopRects.size(); i++)
                if (inside(shopRects.get(i), tmp.x, tmp.y)) { conn.send("BUY", shopItems.get(i).id); return true; }
            // The loop stops at the shorter of the two lists.
            for (int i = 0; i < sellRects.size() && i < sellSlots.size(); i++)
                if (inside(sellRects.get(i), tmp.x, tmp.y)) { conn.send("SELL", sellSlots.get(i)); return true; }
        } else if (window == Window.DUNGEON) {
            if (inside(dungeonLeaveRect, tmp.x, tmp.y)) { conn.send("DUNGEON", "leave"); window = Window.NONE; return true; }
            for (int i = 0; i < dungeonButtons.length; i++)
                if (inside(dungeonButtons[i], tmp.x, tmp.y) && dungeonStatus[i][0] == 0 && dungeonWaitLeft(i) <= 0) {
                    conn.send("DUNGEON", "enter", i);
                    window = Window.NONE;
                    return true;
                }
        } else if (window == Window.STORAGE) {
            for (int i = 0; i < depotRects.length; i++)
                if (depotRects[i] != null && inside(depotRects[i], tmp.x, tmp.y) && depot[i] >= 0) {
                    startDrag(3, i, depot[i], screenX, screenY);
                    return true;
                }
        } else if (window == Window.TRAVEL) {
            for (int i = 0; i < travelRects.length; i++) {
                Islands.Island isl = Islands.ALL.get(i);
                // The player's own island cannot be chosen.
                if (inside(travelRects[i], tmp.x, tmp.y) && isl.number != windowIsland) {
                    conn.send("TRAVEL", isl.number);
                    window = Window.NONE;
                    return true;
                }
            }
        }
        return true;                          // the panel swallows clicks on itself
    }

    /** Stop click-walking and approaching - no plan, no pending pickup or talk. */
    private void stopWalking() {
        walkPath.clear();
        walkGoalX = walkGoalY = -1;
        walkPickup = 0;
        walkTalk = 0;
        chasing = false;
    }

    /** Walk to a tile and stop there; unless exact, a tile held by an entity is no goal. */
    private void walkTo(int tx, int ty, boolean exact) {
        Avatar me = avatars.get(myId);
        if (me == null || map == null) return;
        stopWalking();
        // Unless exact, a tile held by an entity is rejected as a goal. The earlier stopWalking
        // has already dropped any pending pickup or talk.
        if (!map.isWalkable(tx, ty) || !exact && blockedTile(tx, ty, me)) {
            walkPath.clear();
            walkGoalX = walkGoalY = -1;
            return;
        }
        planPath(me, tx, ty, 0);
    }

    /** Walk until within reach tiles of a spot (item or npc). */
    private boolean walkNear(int tx, int ty, int reach) {
        Avatar me = avatars.get(myId);
        if (me == null || map == null) return false;
        stopWalking();
        return planPath(me, tx, ty, reach);
    }

    /** A tile that a click-walk may not stand on because an entity already does. */
    private boolean blockedTile(int x, int y, Avatar me) {
        for (Avatar a : avatars.values()) {
            // Players, pets and portals never block a tile.
            if (a == me || a.isPlayer() || a.isPet() || a.kind.equals("npc_portal")) continue;
            if (a.tileX == x && a.tileY == y) return true;
        }
        return false;
    }

    /**
     * Breadth-first route, within a 181x181 window around the player, to a tile within
     * reach of the goal. Tiles held by other entities are routed around; 'R', 'O' and
     * portal tiles are entered only as the exact goal of a reach-0 walk.
     */
    private boolean planPath(Avatar me, int gx, int gy, int reach) {
        walkPath.clear();
        int sx = me.tileX, sy = me.tileY;
        // Reach is in Chebyshev distance, so diagonal neighbours count as 1. Being in reach
        // returns true with an empty path.
        if (Math.max(Math.abs(sx - gx), Math.abs(sy - gy)) <= reach) {
            walkGoalX = walkGoalY = -1;     // already in reach: nothing to walk
            return true;
        }
        // The search covers a 181x181 window with the player at its center, 90 tiles each way; a
        // goal outside it is never found. Example: a player at (100, 50) gives ox = 10 and oy =
        // -40, covering x 10..190 and y -40..140.
        final int size = 181, ox = sx - 90, oy = sy - 90;
        // from[i] holds the index the tile was reached from, and -1 means unvisited. The start
        // points to itself so that the rebuild loop stops there.
        int[] from = new int[size * size];
        Arrays.fill(from, -1);
        Set<Long> blocked = new HashSet<>();
        Set<Long> portals = new HashSet<>();     // entered only as the exact goal
        for (Avatar a : avatars.values()) {
            if (a == me || a.isPlayer() || a.isPet()) continue;
            // x goes in the high 32 bits and y in the low 32. The mask keeps a negative y from
            // sign-extending over x.
            long k = ((long) a.tileX << 32) | (a.tileY & 0xffffffffL);
            if (a.kind.equals("npc_portal")) portals.add(k);
            else blocked.add(k);
        }
        ArrayDeque<Integer> q = new ArrayDeque<>();
        int start = (sy - oy) * size + (sx - ox);
        from[start] = start;
        q.add(start);
        int found = -1;
        Protocol.Dir[] dirs = Protocol.Dir.values();
        while (!q.isEmpty() && found < 0) {
            int cur = q.poll(), cx = cur % size + ox, cy = cur / size + oy;
            for (Protocol.Dir d : dirs) {
                int nx = cx + d.dx, ny = cy + d.dy;
                if (nx < ox || ny < oy || nx >= ox + size || ny >= oy + size) continue;
                int ni = (ny - oy) * size + (nx - ox);
                if (from[ni] >= 0 || !map.isWalkable(nx, ny)) continue;
                boolean goal = Math.max(Math.abs(nx - gx), Math.abs(ny - gy)) <= reach;
                boolean exactGoal = nx == gx && ny == gy;
                long k = ((long) nx << 32) | (ny & 0xffffffffL);
                if (blocked.contains(k)) continue;
                char c = map.get(nx, ny);
                boolean special = c == 'R' || c == 'O' || portals.contains(k);
                // 'R', 'O' and portal tiles are accepted only as the exact goal of a reach-0 walk.
                // They are then the goal itself, so the search never continues through them.
                if (special && !(reach == 0 && exactGoal)) continue;     // special tiles only as the exact goal
                from[ni] = cur;
                // The goal test runs when a tile is first reached, so the first hit is a route
                // with the fewest steps. The break leaves only the inner loop; found >= 0 ends the
                // outer one.
                if (goal && (reach <= 0 || !special)) {
                    found = ni;
                    break;
                }
                q.add(ni);
            }
        }
        if (found < 0) {
            walkGoalX = walkGoalY = -1;
            return false;
        }
        // The route is rebuilt backwards from the goal with addFirst, so the head is the first
        // step. The start tile is not in the path.
        for (int i = found; i != start; i = from[i]) walkPath.addFirst(new int[]{i % size + ox, i / size + oy});
        int[] last = walkPath.peekLast();
        walkGoalX = last[0];
        walkGoalY = last[1];
        // This resets the stuck timer so the new route starts with a fresh 1.2 s.
        stuckX = -1;
        return true;
    }

    private int stuckX, stuckY;
    private long stuckSince;

    /** Attack range in tiles of the equipped weapon (1 without one). */
    private int myRange() {
        ItemType w = Items.get(equip[Slot.WEAPON.ordinal()]);
        return w == null ? 1 : Math.max(1, w.range);
    }

    /** Next step of the click-walk or chase, or null to stand still. */
    private Protocol.Dir clickWalkStep(Avatar me) {
        if (map == null || me.stunT > 0f) return null;
        if (chasing) {
            // chasing the target: stop once in range with a clear shot, replot when the goal drifted
            Avatar t = avatars.get(targetId);
            if (targetId == 0 || t == null) {
                chasing = false;
                walkPath.clear();
                walkGoalX = walkGoalY = -1;
                return null;
            }
            int d = Math.max(Math.abs(t.tileX - me.tileX), Math.abs(t.tileY - me.tileY));
            int range = myRange();
            // Within one tile, no clear line of sight is needed.
            if (d <= range && (d <= 1 || map.clearShot(me.tileX, me.tileY, t.tileX, t.tileY))) {
                walkPath.clear();             // in range AND with a clear line: stand and fight
                walkGoalX = walkGoalY = -1;
                return null;
            }
            // myRange() is at least 1, so min(range, 1) is always 1 and a chase routes to a tile
            // next to the target. A ranged weapon stops earlier through the range check above.
            boolean goalStale = walkPath.isEmpty()
                    || Math.max(Math.abs(walkGoalX - t.tileX), Math.abs(walkGoalY - t.tileY)) > Math.min(range, 1);
            if (goalStale && !planPath(me, t.tileX, t.tileY, Math.min(range, 1))) return null;
        }
        if (walkPath.isEmpty()) { arrive(me); return null; }
        int[] next = walkPath.peekFirst();
        if (me.tileX == next[0] && me.tileY == next[1]) {
            walkPath.pollFirst();             // this step was taken
            if (walkPath.isEmpty()) { arrive(me); return null; }
            next = walkPath.peekFirst();
        }
        long now = TimeUtils.millis();
        // The timer restarts whenever the tile changes, so it measures time spent standing on one
        // tile.
        if (me.tileX != stuckX || me.tileY != stuckY) {
            stuckX = me.tileX;
            stuckY = me.tileY;
            stuckSince = now;
        }
        // off the path, blocked or stuck for 1.2 s: replot to the same goal
        // (a chase only drops its path and replots against the target next step)
        boolean offPath = Math.abs(next[0] - me.tileX) + Math.abs(next[1] - me.tileY) != 1;
        if (offPath || blockedTile(next[0], next[1], me) || now - stuckSince > 1200) {
            // The pending pickup and talk are copied here so they survive the replot.
            int gx = walkGoalX, gy = walkGoalY, pick = walkPickup, talk = walkTalk;
            // Restarting the timer stops the next frame from replotting again straight away.
            stuckSince = now;
            if (chasing) {
                walkPath.clear();
                return null;
            }
            // The replot uses reach 0 to the recorded goal, which is the last tile of the old
            // path, so a walkNear keeps its stand tile. gx < 0 means no goal is recorded.
            if (gx < 0 || !planPath(me, gx, gy, 0)) {
                stopWalking();
                return null;
            }
            walkPickup = pick;
            walkTalk = talk;
            // planPath returns true with an empty path when the avatar is already at the goal.
            if (walkPath.isEmpty()) return null;
            next = walkPath.peekFirst();
        }
        int dx = next[0] - me.tileX, dy = next[1] - me.tileY;
        // This gives null when no direction matches the offset.
        for (Protocol.Dir d : Protocol.Dir.values()) if (d.dx == dx && d.dy == dy) return d;
        return null;
    }

    /** Auto walk reached its goal: take the waiting item or talk to the waiting npc. */
    private void arrive(Avatar me) {
        walkGoalX = walkGoalY = -1;
        // The pickup is checked again on arrival, because the item may have gone or the walk may
        // have ended short of it.
        if (walkPickup != 0) {
            GroundItem g = groundItems.get(walkPickup);
            // It is cleared before the check, so a failed pickup is not retried.
            walkPickup = 0;
            if (g != null && Math.max(Math.abs(me.tileX - g.x), Math.abs(me.tileY - g.y)) <= 1)
                conn.send("PICKUP", g.id);
        }
        if (walkTalk != 0) {
            Avatar npc = avatars.get(walkTalk);
            // It is cleared first, so the talk happens once per arrival.
            walkTalk = 0;
            if (npc != null) talkTo(npc);
        }
    }

    /** A pulsing gold square on the clicked tile while clicks drive the character. */
    private void drawWalkGoal() {
        if (walkGoalX < 0 || chasing) return;   // chases show no goal square
        // Alpha pulses between 0.25 and 0.85.
        float pulse = 0.55f + 0.3f * MathUtils.sin(TimeUtils.millis() / 160f);
        game.batch.setColor(1f, 0.85f, 0.3f, pulse);
        // Tiles are 32 px, so the square is 32 - 2 * 7.04 = 17.92 px wide. Goal (3, 2) draws it at
        // (103.04, 71.04).
        float x = walkGoalX * 32, y = walkGoalY * 32, m = 7.04f, t = 2f;
        rectOutline(x + m, y + m, 32f - 2f * m, 32f - 2f * m, t);
        game.batch.setColor(Color.WHITE);
    }

    /** Short label of the bound key for hotbar slot 0..4. */
    private String hotKeyName(int i) {
        Keybinds.Action[] hot = {Keybinds.Action.SKILL_1, Keybinds.Action.SKILL_2, Keybinds.Action.SKILL_3,
                Keybinds.Action.SKILL_4, Keybinds.Action.SKILL_5};
        // Slots past the fifth show their 1-based number.
        return i < hot.length ? keys().name(hot[i]) : String.valueOf(i + 1);
    }

    private Keybinds keys() {
        return game.keys;
    }

    private void attack(int id) {
        targetId = id;
        conn.send("ATTACK", id);
    }

    private void targetNearest() {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        Avatar best = null;
        float bestDist = 12f;
        for (Avatar a : avatars.values()) {
            // skip pets and the current target, so tabbing moves on to the next creature
            if (!a.isCreature() || a.isPet() || a.id == targetId) continue;
            float d = Math.max(Math.abs(a.tileX - me.tileX), Math.abs(a.tileY - me.tileY));
            if (d < bestDist) {
                best = a;
                bestDist = d;
            }
        }
        // With nothing else in range, the current target stays.
        if (best == null && targetId != 0) return;     // nothing new in range: keep the current target
        if (best != null) attack(best.id);
    }

    /** The player drawn nearest to a world point (within 0.8 tiles), for click targeting. */
    private Avatar playerNear(float tx, float ty) {
        Avatar best = null;
        float bestDist = 0.8f;
        for (Avatar a : avatars.values()) {
            if (!a.isPlayer()) continue;
            // Distance is measured to a point inside the drawn tile, 0.5 across and 0.6 up.
            float d = Vector2.dst(tx, ty, a.drawX + 0.5f, a.drawY + 0.6f);
            if (d < bestDist) { best = a; bestDist = d; }
        }
        return best;
    }

}
