package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.MapData;
import mygame.shared.Protocol;
import mygame.shared.Quests;

/**
 * Gameplay screen. render() runs one frame: read server messages, move and animate, draw the world
 * through worldView and the UI through uiView. Tiles are 32 world pixels.
 */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;

    private final OrthographicCamera worldCam = new OrthographicCamera();
    private final ExtendViewport worldView = new ExtendViewport(640, 480, worldCam);
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();

    private MapData map;
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    /** Chat channels shown as tabs. */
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
    private final EnumMap<ChatTab, Deque<String>> chatLogs = new EnumMap<>(ChatTab.class);
    /** Tabs that got a message while they were not the active one. */
    private final boolean[] chatUnread = new boolean[ChatTab.values().length];
    private ChatTab chatTab = ChatTab.GLOBAL;
    /** Overlays that are refreshed from the server while open. */
    private boolean ranksOpen, killsOpen;
    /** A queued click-walk path; manual steering clears it. */
    private final ArrayDeque<int[]> walkPath;
    private int walkPickup;
    /** Item whose pick-up message shows an item card, until pickupWatchUntil. */
    private int pickupWatchItem;
    private float pickupWatchUntil;
    private boolean chasing;
    private float killsAge;
    /** Length of the frame being rendered. */
    private float frameDelta;
    private int questStep, questProgress;
    private float askLeft;
    private float friendRequestLeft;
    /** Seconds since the ranks were last requested. */
    private float ranksAge;
    private float inviteLeft;

    /** Damage and other numbers floating above whoever they concerned. */
    private static final class FloatText {
        final String text;
        final Color color;
        final float x;
        float y;
        float life = 1.2f;
        FloatText(String text, Color color, float x, float y) {
            this.text = text;
            this.color = color;
            this.x = x;
            this.y = y;
        }
    }
    private final List<FloatText> floaters;

    private char[][] underlay;
    /** Counts down while a sell-all press waits for confirmation. */
    private float sellAllArmed;
    private float deathBanner;
    private float levelBanner;
    /** Whether the player stands in the protection zone near stairs or a portal. */
    private boolean inPz;
    /** A short banner saying whether we crossed into or out of the protection zone. */
    private float pzBanner;
    /** Direction of the crossing that started the banner. */
    private boolean pzEntered;

    private boolean typing;
    private long lastStepAt;
    private float time;

    /** A house block; the row in front of it counts as part of the house. */
    private static final class House {
        final int fx0;
        final int fy0;
        final int fx1;
        final int fy1;
        final int number;

        House(int fx0, int fy0, int fx1, int fy1, int number) {
            this.fx0 = fx0;
            this.fy0 = fy0;
            this.fx1 = fx1;
            this.fy1 = fy1;
            this.number = number;
        }

        boolean contains(int x, int y) {
            // The bottom bound is fy0 - 1 so the row in front of the block also counts. For fy0 =
            // 10, rows 9 to fy1 match.
            return x >= fx0 && x <= fx1 && y >= fy0 - 1 && y <= fy1;
        }

        /** The door tile: middle of the row in front of the block. */
        boolean inFront(int x, int y) {
            // Integer division picks the left-middle column on even widths. For fx0 = 4 and fx1 =
            // 7 the door is at x = 5.
            return x == (fx0 + fx1) / 2 && y == fy0 - 1;
        }

        boolean inBlock(int x, int y) {
            return x >= fx0 && x <= fx1 && y >= fy0 && y <= fy1;
        }
    }

    /** Whether the touch chat panel is open. */
    private boolean touchChatOpen;
    /** A chat line arrived while the touch chat was closed. */
    private boolean chatNew;
    /** Countdown of the update popup. */
    private float updatePopup;
    /** The touch strip currently being pressed (null when idle) — held repeats the step. */
    private Protocol.Dir touchDir;
    private final List<Effect> effects;

    private static final class Effect {
        final int type;
        final float x0;
        final float y0;
        final float x1;
        final float y1;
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

    /** Floats a piece of text above an avatar, rising and fading. */
    private void floatAbove(Avatar a, String text, Color color) {
        float jitter = MathUtils.random(-6f, 6f);
        // The text starts 4 pixels above the tile's top edge. The ±6 pixel jitter keeps numbers
        // that land together from stacking exactly.
        floaters.add(new FloatText(text, color, a.drawX * 32 + 16 + jitter, a.drawY * 32 + 32 + 4));
    }

    private void addChat(String line) {
        addChat(line, ChatTab.GLOBAL);
    }

    private void addChat(String line, ChatTab tab) {
        Deque<String> chatLog = chatLogs.get(tab);
        // Only tabs other than the active one are flagged unread.
        if (tab != chatTab) {
            chatUnread[tab.ordinal()] = true;
        }
        // Lines other than system news ("* ...") flag the closed touch chat.
        if (!touchChatOpen && !line.startsWith("* ")) {
            chatNew = true;
        }
        // A pick-up of the watched item shows its card.
        if (line.startsWith("* You picked up the ")
                && pickupWatchItem >= 0 && time < pickupWatchUntil) {
            ItemType got = Items.get(pickupWatchItem);
            // The watch is cleared on the first matching pick-up, so the card shows at most once
            // per watch.
            pickupWatchItem = -1;
            if (got != null) {
                showItemCard(got, "Picked up  -  in your backpack", 4f);
            }
        }
        // Wrap long lines at spaces so they fit the chat panel, measured with the real font.
        game.font.getData().setScale(0.9f);
        float max = 456f;
        String rest = line;
        for (;;) {
            layout.setText(game.font, rest);
            // Lines under 10 characters are never split, even when wider than the panel.
            if (layout.width <= max || rest.length() < 10) {
                break;
            }
            int cut = rest.length();
            // This walks back space by space until the prefix fits in 456 pixels.
            do {
                cut = rest.lastIndexOf(' ', cut - 1);
                if (cut <= 0) {
                    break;
                }
                layout.setText(game.font, rest.substring(0, cut));
            } while (layout.width > max);
            // A line with no usable space stays whole and may overflow the panel.
            if (cut <= 0) {
                break;
            }
            chatLog.addLast(rest.substring(0, cut));
            // Continuation lines are indented.
            rest = "   " + rest.substring(cut + 1);
        }
        game.font.getData().setScale(1f);
        chatLog.addLast(rest);
        // Each tab keeps its last 8 panel lines. Trimming runs after wrapping, so one long message
        // can push out several older lines.
        while (chatLog.size() > 8) {
            chatLog.removeFirst();
        }
    }

    private void computeUnderlay() {
        // A new char array is all zeros. A zero entry means the cell is not an overlay or has no
        // ground chosen yet.
        underlay = new char[map.height][map.width];
        // Under each overlay cell goes the most common ground in growing rings around it.
        String grounds = ".gm:*advcp!^&$%";
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                char c = map.get(x, y);
                if (!Art.isOverlay(c)) {
                    continue;
                }
                int[] counts = new int[grounds.length()];
                // The square grows to 3x3, then 5x5, then 7x7. Counts are not reset between rings,
                // so inner cells are counted again and weigh more. The first ring that finds any
                // ground decides.
                for (int r = 1; r <= 3; r++) {
                    for (int dy = -r; dy <= r; dy++) {
                        for (int dx = -r; dx <= r; dx++) {
                            int k = grounds.indexOf(map.get(x + dx, y + dy));
                            if (k >= 0) {
                                counts[k]++;
                            }
                        }
                    }
                    int best = -1;
                    for (int k = 0; k < counts.length; k++) {
                        // The strict > means ties go to the ground listed first in grounds. For
                        // example, 4 '.' against 4 'g' gives '.'.
                        if (counts[k] > 0 && (best < 0 || counts[k] > counts[best])) {
                            best = k;
                        }
                    }
                    if (best >= 0) {
                        underlay[y][x] = grounds.charAt(best);
                        break;
                    }
                }
                // No ground nearby: a fixed ground per overlay kind.
                if (underlay[y][x] == 0) {
                    underlay[y][x] = c == 'F' ? 'c' : c == 'P' ? '*' : c == 'C' ? ':' : c == 'D' ? 'd' : '.';
                }
            }
        }
    }

    private void logout(String reason) {
        // The connection is closed before the screen is replaced, and this screen is disposed only
        // after the switch.
        conn.close();
        game.setScreen(new LoginScreen(game, reason));
        dispose();
    }

    private void handleWalking() {
        Avatar me = avatars.get(myId);
        if (me == null || typing) {
            return;
        }
        Protocol.Dir dir = null;
        Keybinds kb = keys();
        // The directions are checked in a fixed priority: up, down, left, right, then a held touch
        // strip. Only one step direction is sent.
        if (Gdx.input.isKeyPressed(Input.Keys.UP) || kb.held(Keybinds.Action.WALK_UP)) {
            dir = Protocol.Dir.N;
        } else if (Gdx.input.isKeyPressed(Input.Keys.DOWN) || kb.held(Keybinds.Action.WALK_DOWN)) {
            dir = Protocol.Dir.S;
        } else if (Gdx.input.isKeyPressed(Input.Keys.LEFT) || kb.held(Keybinds.Action.WALK_LEFT)) {
            dir = Protocol.Dir.W;
        } else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT) || kb.held(Keybinds.Action.WALK_RIGHT)) {
            dir = Protocol.Dir.E;
        } else if (touchDir != null) {
            dir = touchDir;   // held strip repeats
        }
        if (dir != null) {
            // Manual control cancels a queued path.
            walkPath.clear();
            walkPickup = 0;
            chasing = false;
        } else {
            // Otherwise follow the click-walk path.
            dir = clickWalkStep(me);
        }
        if (dir == null) {
            return;
        }
        // No walking while stunned.
        if (me.stunT > 0) {
            return;
        }
        long now = TimeUtils.millis();
        // Step only once the avatar has nearly reached its tile and the step interval has passed.
        boolean arrived = Math.abs(me.drawX - me.tileX) < 0.20f && Math.abs(me.drawY - me.tileY) < 0.20f;
        if (arrived && now - lastStepAt >= 350) {
            conn.send("MOVE", dir);
            lastStepAt = now;
        }
    }

    private void update(float delta) {
        autoSkills(delta);
        // Avatars slide towards their target tile instead of snapping.
        float step = delta * 1000f / 350f;
        for (Avatar a : avatars.values()) {
            float s = a.isCreature() ? delta * 1000f / a.stepMs : step;
            float bx = a.drawX;
            float by = a.drawY;
            // A creature moving diagonally spends the step on the shorter axis first,
            // the rest on the other one.
            float rx = Math.abs(a.tileX - a.drawX);
            float ry = Math.abs(a.tileY - a.drawY);
            if (a.isCreature() && rx > 0f && ry > 0f) {
                // Example: rx = 0.3, ry = 1.0, s = 0.5. X moves 0.3 to finish its axis, and Y gets
                // the remaining 0.2.
                if (rx <= ry) {
                    float used = Math.min(s, rx);
                    a.drawX = approach(a.drawX, a.tileX, used);
                    a.drawY = approach(a.drawY, a.tileY, s - used);
                } else {
                    float used = Math.min(s, ry);
                    a.drawY = approach(a.drawY, a.tileY, used);
                    a.drawX = approach(a.drawX, a.tileX, s - used);
                }
            } else {
                a.drawX = approach(a.drawX, a.tileX, s);
                a.drawY = approach(a.drawY, a.tileY, s);
            }
            // Creatures face the way they visibly move; when they stop they turn to the
            // facing the server reported.
            float mx = a.drawX - bx;
            float my = a.drawY - by;
            boolean gliding = mx != 0f || my != 0f;
            if (a.isCreature()) {
                if (!gliding) {
                    if (a.sliding) {
                        a.sliding = false;
                        if (a.serverFacing != null && a.serverFacing != a.facing) {
                            a.setFacing(a.serverFacing);
                            // Clearing walkHold drops the walking pose at once, so the turn shows
                            // standing.
                            a.walkHold = 0f;
                        }
                    }
                } else {
                    // Facing is left alone while an attack pose plays.
                    if (a.attackT <= 0f) {
                        a.setFacing(Math.abs(mx) >= Math.abs(my)
                            ? (mx > 0 ? Protocol.Dir.E : Protocol.Dir.W)
                            : (my > 0 ? Protocol.Dir.N : Protocol.Dir.S));
                    }
                    a.sliding = true;
                }
            }
            // Accumulated distance walked.
            float moved = Math.abs(mx) + Math.abs(my);
            a.walked += moved;
            // Walking pose is held for a moment after the last movement.
            if (moved > 0f) {
                a.walkHold = 0.12f;
            } else if (a.walkHold > 0f) {
                a.walkHold -= delta;
            }
            if (a.bubbleLeft > 0) {
                a.bubbleLeft -= delta;
            }
            if (a.flash > 0) {
                a.flash -= delta;
            }
            if (a.stunT > 0) {
                a.stunT -= delta;
            }
            if (a.dotT > 0) {
                a.dotT -= delta;
            }
            if (a.attackT > 0) {
                a.attackT -= delta;
            }
            if (a.hurtT > 0) {
                a.hurtT -= delta;
            }
        }
        Iterator<FloatText> it = floaters.iterator();
        while (it.hasNext()) {
            FloatText f = it.next();
            f.life -= delta;
            f.y += 28f * delta;        // rises
            if (f.life <= 0) {
                it.remove();
            }
        }
        if (deathBanner > 0) {
            deathBanner -= delta;
        }
        if (updatePopup > 0) {
            updatePopup -= delta;
        }
        if (inviteLeft > 0) {
            inviteLeft -= delta;
        }
        if (friendRequestLeft > 0) {
            friendRequestLeft -= delta;
        }
        if (askLeft > 0) {
            askLeft -= delta;
        }
        if (sellAllArmed > 0) {
            sellAllArmed -= delta;
        }
        ranksAge += delta;
        killsAge += delta;
        // The ages grow even while an overlay is closed. Opening it after a pause sends a request
        // on the next frame.
        if (killsOpen && killsAge > 3f) {
            killsAge = 0f;
            conn.send("KILLS");
        }
        // Refresh the open ranks overlay periodically.
        if (ranksOpen && ranksAge > 10f) {
            ranksAge = 0f;
            conn.send("RANKS");
        }
        if (levelBanner > 0) {
            levelBanner -= delta;
        }
        // Announce entering or leaving the protection zone near stairs and portals.
        Avatar me = avatars.get(myId);
        if (map != null && me != null) {
            boolean pz = map.nearStairs(me.tileX, me.tileY) || nearPortal(me.tileX, me.tileY);
            // inPz starts false, so a player who enters the world inside a zone gets the "entered"
            // banner at once.
            if (pz != inPz) {
                pzEntered = pz;
                // The banner shows 2.5 seconds on entering and 1.8 seconds on leaving.
                pzBanner = pz ? 2.5f : 1.8f;
                inPz = pz;
            }
        }
        if (pzBanner > 0) {
            pzBanner -= delta;
        }
    }

    private static float approach(float from, float to, float maxStep) {
        float d = to - from;
        // This never overshoots. A step at least as long as the remaining gap lands exactly on the
        // target.
        return Math.abs(d) <= maxStep ? to : from + Math.signum(d) * maxStep;
    }


    @Override
    public void render(float delta) {
        game.art.flushFx();
        time += delta;
        frameDelta = delta;
        for (Effect e : effects) {
            e.t += delta;
        }
        readServer();
        // Reading the server may have switched to another screen; stop here then.
        if (game.getScreen() != this) {
            return;
        }
        handleWalking();
        update(delta);
        touchHold();
        chooseMusic();
        game.sounds.update(delta);
        checkHouseFront();
        checkWindowDistance();
        ScreenUtils.clear(0.05f, 0.07f, 0.05f, 1f);
        if (map == null) {
            drawCenteredUi("Entering the world...", Color.WHITE, 1f);
            return;
        }

        Avatar me = avatars.get(myId);
        if (me != null) {
            // The camera follows the drawn position, not the tile, so it glides with the avatar.
            // The +16 centres it on the tile.
            worldCam.position.set(me.drawX * 32 + 16, me.drawY * 32 + 16, 0);
        }
        // In the portrait touch layout, shift the view so the player sits in the middle of the play square.
        if (me != null && portraitTouch() && uiView.getWorldHeight() > 0) {
            float[] sq = playSquare();
            // This is the offset of the play square's centre from the screen centre, in UI pixels.
            // It is converted to world pixels with 15 tiles across the square. A 480-pixel square
            // gives 1 world pixel per UI pixel.
            worldCam.position.x -= (sq[0] + sq[2] / 2 - uiView.getWorldWidth() / 2) * 15 * 32 / sq[2];
            worldCam.position.y -= (sq[1] + sq[2] / 2 - uiView.getWorldHeight() / 2) * 15 * 32 / sq[2];

        }

        worldView.apply();
        worldCam.update();
        
        game.batch.setProjectionMatrix(worldCam.combined);
        game.batch.begin();
        // The draw order sets the layering. Roofs cover avatars, and markers and floaters sit on
        // top of everything.
        drawMap();
        drawTargetMarker();
        drawGroundItems();
        drawAvatars();
        drawRoofs();
        drawQuestArrow();
        drawTeleportCursor();
        drawFloaters();
        game.batch.end();

        // The UI is drawn after batch.end() with its own viewport and projection.
        drawUi();
    }
    /** The tile the quest points at right now, or null when there is none. */
    private int[] questTarget(Avatar me) {
        // Steps 0 to 3 are the quest stages. 4 or more means no target.
        if (questStep >= 4) {
            return null;
        }
        boolean ready = questProgress >= Quests.GOAL[questStep];
        String kind = ready ? "npc_guide"
            : questStep == 0 ? "slime" : questStep == 1 ? "npc_shop" : questStep == 2 ? "npc_armor" : "npc_potion";
        Avatar best = null;
        int bestD = Integer.MAX_VALUE;
        for (Avatar a : avatars.values()) {
            if (!kind.equals(a.kind)) {
                continue;
            }
            // The nearest match is chosen by Manhattan distance in tiles.
            int d = Math.abs(a.tileX - me.tileX) + Math.abs(a.tileY - me.tileY);
            if (d < bestD) {
                bestD = d;
                best = a;
            }
        }
        if (best == null) {
            return null;
        }
        // NPCs are pointed at in front of their house door; creatures are tracked directly.
        if (best.isNpc()) {
            House h = houseAt(best.tileX, best.tileY);
            if (h != null) {
                // This is the same door tile as House.inFront().
                return new int[] { (h.fx0 + h.fx1) / 2, h.fy0 - 1 };
            }
            return new int[] { best.tileX, best.tileY - 1 };
        }
        // Rounding the glide position lets the pin follow a moving creature between tiles.
        return new int[] { Math.round(best.drawX), Math.round(best.drawY) };
    }

    /** A pulsing arrow orbiting the avatar towards a distant quest target, plus a bobbing
     *  pin above the target itself. */
    private void drawQuestArrow() {
        Avatar me = avatars.get(myId);
        Texture arrow = game.art.questArrow();
        if (me == null || arrow == null) {
            return;
        }
        int[] t = questTarget(me);
        if (t == null) {
            return;
        }
        float mx = me.drawX * 32 + 16;
        float my = me.drawY * 32 + 16;
        float tx = t[0] * 32 + 16f;
        float ty = t[1] * 32 + 16f;
        float dx = tx - mx;
        float dy = ty - my;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float pulse = 0.75f + 0.25f * MathUtils.sin(time * 5f);
        // Orbiting arrow, only when the target is not close.
        if (dist > 80f) {
            float ang = MathUtils.atan2(dy, dx);
            float r = 44.8f;
            float ax = mx + MathUtils.cos(ang) * r;
            float ay = my + MathUtils.sin(ang) * r;
            game.batch.setColor(1f, 1f, 1f, pulse);
            // The origin (18, 18) is the centre of the 36-pixel arrow, so it spins in place. It is
            // drawn at 44.8 pixels from the avatar's centre.
            game.batch.draw(arrow, ax - 18, ay - 18, 18, 18, 36, 36, 1f, 1f, ang * MathUtils.radiansToDegrees,
                    0, 0, arrow.getWidth(), arrow.getHeight(), false, false);
        }
        // Target pin pointing down at the tile.
        float bob = Math.abs(MathUtils.sin(time * 4f)) * 8f;
        // The pin is rotated -90 degrees to point down. It sits 28.8 pixels above the tile centre
        // and bobs up to 8 pixels higher.
        game.batch.setColor(1f, 1f, 1f, 0.95f);
        game.batch.draw(arrow, tx - 14, ty + 28.8f + bob - 14, 14, 14, 28, 28, 1f, 1f,
                -90f, 0, 0, arrow.getWidth(), arrow.getHeight(), false, false);
        // The batch colour is reset so later draws are not faded.
        game.batch.setColor(Color.WHITE);
    }

    /** True when all four neighbours of the tile are fountain tiles. */
    private boolean isFountainCentre(int x, int y) {
        return map.get(x - 1, y) == 'F' && map.get(x + 1, y) == 'F'
            && map.get(x, y - 1) == 'F' && map.get(x, y + 1) == 'F';
    }

    /** Draws one detail on top of its tile. */
    private void drawProp(int[] p) {
        // A house tile draws the picture of its house.
        if (map.get(p[0], p[1]) == 'h') {
            House h = houseAt(p[0], p[1]);
            if (h != null) {
                drawHousePicture(h);
            }
            return;
        }
        // Fountain tiles draw the animated fountain at double size, centred on the tile.
        if (map.get(p[0], p[1]) == 'F') {
            Texture f = game.art.fountainFrame(time);
            if (f != null) {
                float size = f.getWidth() * 2f;
                // Drawing from one tile below the cell with a 4-pixel drop lets the doubled
                // picture spill over neighbouring tiles.
                game.batch.draw(f, p[0] * 32 + 16f - size / 2f, (p[1] - 1) * 32 - 4, size, size);
            }
            return;
        }
        if (map.get(p[0], p[1]) == 'Y') {
            // Cottages are drawn 1.6 times their size, centred on the tile.
            Texture c = game.art.cottage(islandAt(p[0], p[1]), p[0], p[1]);
            if (c != null) {
                float size = c.getWidth() * 1.6f;
                // The cottage is lowered 6 pixels so its base overlaps the tile edge.
                game.batch.draw(c, p[0] * 32 + 16f - size / 2f, p[1] * 32 - 6, size, size);
            }
            return;
        }
        Texture tex = game.art.overlay(map.get(p[0], p[1]), p[0], p[1]);
        // Fences on island 6 use the dark fence.
        if (map.get(p[0], p[1]) == 'N' && islandAt(p[0], p[1]) == 6 && game.art.darkFence() != null) {
            tex = game.art.darkFence();
        }
        if (tex == null) {
            return;
        }
        // Centred horizontally in its cell.
        game.batch.draw(tex, p[0] * 32 + (32 - tex.getWidth()) / 2f, p[1] * 32);
    }

    /** Wall tint per island number. */
    private static final Color[] WALL_TINTS = {
        Color.WHITE, Color.WHITE, new Color(0.78f, 0.88f, 0.72f, 1f), new Color(1f, 0.88f, 0.68f, 1f), new Color(0.88f, 0.94f, 1f, 1f),
        new Color(0.62f, 0.52f, 0.48f, 1f), new Color(0.70f, 0.66f, 0.86f, 1f), new Color(0.62f, 0.46f, 0.46f, 1f),
    };

    private static Color wallTint(int island) {
        // Island numbers outside the table, including negatives, get no tint.
        return island >= 0 && island < WALL_TINTS.length ? WALL_TINTS[island] : Color.WHITE;
    }
}
