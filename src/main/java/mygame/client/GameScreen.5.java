package mygame.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import mygame.shared.Compat;
import mygame.shared.ItemType;
import mygame.shared.Protocol;
import mygame.shared.Skill;
import mygame.shared.Slot;

/** The game itself: world + entities + HUD. */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;

    /** All screen-space HUD is laid out in pixels and unprojected through this. */
    private final ScreenViewport uiView = new ScreenViewport();

    /** Current UI scale (pixels per world unit) — for pixel-to-world conversions. */
    private float uiScaleNow = 1f;

    private final GlyphLayout layout = new GlyphLayout();

    /** Chat channels, shown as tabs. */
    private enum ChatTab {
        GLOBAL("Global"), PRIVATE("Private"), PARTY("Party"), GUILD("Guild");
        final String label; ChatTab(String label) { this.label = label; }
    }

    private final Vector2 tmp = new Vector2();

    /** Clickable rects of the chat tabs (tap = switch). */
    private final float[][] chatTabRects = new float[ChatTab.values().length][4];

    /** Logout confirmation shown. */
    private boolean logoutAsk;

    /** "News" panel open. */
    private boolean newsOpen;

    /** News popup lines (null = hidden). */
    private String[] newsPopup;

    /** "Gold shop" panel open. */
    private boolean goldOpen;

    /** Hub menu open. */
    private boolean menuOpen;

    /** Per-skill-slot bar rects (hit-test targets). */
    private final float[][] skillRects;
    /** Skills window open. */
    private boolean skillsOpen;
    /** Skill Master trainer window open. */
    private boolean trainerOpen;
    /** Skill picked in the Skills window for placing onto a bar slot. */
    private Skill pickedSkill;
    /** Skill whose info card is shown (null = none). */
    private Skill infoSkill;
    private final SettingsPanel settings;
    private int attack, armor;
    private String weaponElement;
    private int[] bag, bagCount, equip;

    /** Is the equipment + stats panel shown? */
    private boolean panelOpen;
    /** Is the backpack grid window open? */
    private boolean bagOpen;
    /** Backpack window rect + its close-X, filled while open. */
    private final float[] bagWindowRect, bagCloseRect;
    /** Quick slots: first bag cells; tap = use. */
    private final float[][] quickRects;
    private final float[][] slotRects;
    private final float[] panelRect;
    private long gold;
    /** Context-menu option labels (the popup is drawn to match). */
    private final List<String> menuLabels;

    /** Item whose info card is shown (null = none). */
    private ItemType infoItem;
    /** Big screen-sized map (toggled from the dock). */
    private boolean bigMap;
    /** Minimap rect (hit-test). */
    private final float[] minimapRect;
    /** Chat input focus (talk without opening a panel). */
    private boolean typing;
    /** The chat line being composed. */
    private final StringBuilder chatInput;

    /** Character sheet (paper doll) window open. */
    private boolean charOpen;

    // ===== touch UI =====
    /** Dock button glyphs, by tap target: 0 chat, 1 map, 2 skills (3 = backpack, drawn apart). */
    private static final String[] DOCK_ICONS = {"chat", "map", "skills"};
    private static final String[] DOCK_LABELS = {"Chat", "Map", "Skills"};
    /** Touch chat panel open. */
    private boolean touchChatOpen;
    /** Unread-message dot on the chat button. */
    private boolean chatNew;
    /** Dock button rects (chat, map, skills, backpack). */
    private final float[][] dockRects;
    /** Portrait on-screen d-pad rects N,S,W,E. */
    private final float[][] dpadRects;
    /** Direction currently held by the touch d-pad (null = none). */
    private Protocol.Dir touchDir;
    /** Pointer id driving the d-pad hold. */
    private int dpadPointer;
    /** Floating joystick state: center + knob (world units) and base radius
     *  (0 = no joystick). */
    private float joyX, joyY, joyR, knobX, knobY;
    /** Chat send button rect. */
    private final float[] sendRect;
    /** Chat composer text-input rect (tap to focus). */
    private final float[] chatFieldRect;
    /** The touch chat panel rect. */
    private final float[] chatPanelRect;
    /** Potion buttons (HP / MP). */
    private final float[] potHpRect, potMpRect;
    /** Touch UI icon textures, by name. */
    private final Map<String, Texture> touchIcons;


    /* ===== drawing ===== */

    /** Width of the UI viewport in world units. */
    private float W0() { return uiView.getWorldWidth(); }

    /** Fill everything outside the play square + a thin gold line on its top edge. */
    private void framePlaySquare() {
        // sq is the play square as x, y and side length, so its top edge is y + side.
        float W = W0(), H = uiView.getWorldHeight();
        float[] sq = playSquare();
        float top = sq[1] + sq[2];
        // plate strictly above the play square
        game.batch.setColor(0.07f, 0.06f, 0.09f, 1);
        // The plate runs from the square's top edge to the top of the viewport, so a square that
        // reaches the top gets a zero-height plate.
        game.batch.draw(game.white, 0, top, W, H - top);
        // side letterboxes (boxed modes)
        if (sq[0] > 0) {
            game.batch.draw(game.white, 0, sq[1], sq[0], sq[2]);
            // The right box starts where the square ends. For example, W=1080, x=100 and side=880
            // give a box from 980 that is 100 wide.
            game.batch.draw(game.white, sq[0] + sq[2], sq[1], W - sq[0] - sq[2], sq[2]);
        }
        // gold line along the top edge
        game.batch.setColor(0.85f, 0.66f, 0.28f, 1);
        // The line is drawn upward from the top edge, so it sits on the plate and never covers the
        // play square.
        game.batch.draw(game.white, 0, top, W, 3);
        game.batch.setColor(Color.WHITE);
    }

    /** Gesture-bar allowance converted to world units. */
    private float navInset() {
        float px = MyWorldGame.navBarPx;
        // The 0.1 floor keeps a zero or tiny scale from blowing up the division. The result is
        // never less than 32. For example, 96 px at scale 2 gives 48 + 8 = 56, and 0 px gives 24 +
        // 8 = 32.
        return Math.max(24f, px / Math.max(0.1f, uiScaleNow)) + 8f;
    }
    /** Top of the controls area (bottom of the play square) — portrait controls stack below it. */
    private float controlsTop() { return playSquare()[1]; }

    /** Small dock row sits below the skill bar. */
    private float smallRowY() { return controlsTop() - 16f - 76f; }

    /** World-unit height covered by the on-screen keyboard this frame (0 = closed). */
    private float keyboardTop() {
        if (!typing) return 0;
        float px = MyWorldGame.keyboardPx;
        if (px <= 0) px = Integer.getInteger("myworld.kb", 0); // system-property override
        if (px > 0) return px / Math.max(0.1f, uiScaleNow);
        // Keyboard height unknown and not seen yet on Android: assume 45% of the screen.
        return Application.ApplicationType.Android == (Gdx.app == null ? null : Gdx.app.getType())
                && !MyWorldGame.keyboardSeen ? uiView.getWorldHeight() * 0.45f : 0f;
    }

    private Texture touchIcon(String name) {
        // Only loaded textures are cached. A missing file or a read error returns game.white
        // without caching, so that name is looked up again on every call.
        Texture t = touchIcons.get(name);
        if (t != null) return t;
        try (InputStream in = GameScreen.class.getResourceAsStream("/ui/touch/" + name + ".png")) {
            byte[] png = in == null ? null : Compat.readAll(in);
            if (png == null) return game.white; // missing = plain white block
            Pixmap pm = new Pixmap(png, 0, png.length);
            // The pixmap is only needed for the upload, so it is freed as soon as the texture
            // exists.
            t = new Texture(pm); pm.dispose();
            // Nearest filtering keeps pixel edges sharp when the icon is scaled.
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        } catch (IOException e) { return game.white; }
        touchIcons.put(name, t);
        return t;
    }

    /** Is the window behind dock button i open? */
    private boolean dockOpen(int i) {
        return switch (i) {
            case 0 -> touchChatOpen;
            // Index 2 and any other unlisted index map to the Skills window.
            case 1 -> bigMap; case 3 -> bagOpen; default -> skillsOpen;
        };
    }

    /** Close every dock window (one open at a time). */
    private void closeDocks() {
        closeMenu(); infoItem = null; infoSkill = null;
        if (typing) {                        // drop the composer, its line
            typing = false;                  // and the on-screen keyboard
            chatInput.setLength(0);
            // The on-screen keyboard is hidden only in touch mode.
            if (Touch.on()) Gdx.input.setOnscreenKeyboardVisible(false);
        }
        touchChatOpen = false; bigMap = false; bagOpen = false;
        skillsOpen = false; trainerOpen = false; pickedSkill = null;
    }

    /** Toggle one of the four dock windows from a tap. */
    private void tapDock(int i) {
        // Read the state before closeDocks clears it. Tapping the button of an open window then
        // just closes it.
        boolean was = dockOpen(i);
        closeDocks();
        if (was) return;
        switch (i) {
            // Opening chat clears the unread dot.
            case 0 -> { touchChatOpen = true; chatNew = false; }
            case 1 -> openBigMap();
            case 3 -> bagOpen = true;
            default -> skillsOpen = true;
        }
    }

    /** Portrait touch dispatch — hit-tests the d-pad/joystick, the dock buttons
     *  and the chat panel. Returns true if the tap was consumed. */
    private boolean portraitControlDown(int screenX, int screenY, int pointer) {
        // With a modal window or the context menu up, return false so the tap is handled
        // elsewhere.
        if (settings.open || goldOpen || charOpen || newsOpen || logoutAsk
                || menuOpen || newsPopup != null) return false;
        if (!menuLabels.isEmpty()) return false;   // context menu takes the tap
        // Converts screen pixels to UI world units in the shared tmp vector, with no allocation
        // per tap.
        uiView.unproject(tmp.set(screenX, screenY));
        float x = tmp.x, y = tmp.y;
        // With the joystick up, this call also moves the knob even when it returns null.
        Protocol.Dir d = bigMap ? null : dpadDir(x, y, false);
        // a d-pad hit or a touch on the joystick base starts a hold
        if (d != null || (!bigMap && joyR > 0
                && Math.hypot(x - joyX, y - joyY) <= joyR * 1.15f)) {
            dpadPointer = pointer; touchDir = d; return true;
        }
        for (int i = 0; i < dockRects.length; i++) {
            if (inside(dockRects[i], x, y)) { tapDock(i); return true; }
        }
        // send button or (unfocused) text field = ENTER; tab taps switch the channel
        if (touchChatOpen && inside(chatPanelRect, x, y)) {
            // The send button and a tap on the unfocused field both go through the ENTER path.
            if (inside(sendRect, x, y) || (!typing && inside(chatFieldRect, x, y))) {
                pressKey(com.badlogic.gdx.Input.Keys.ENTER); return true;
            }
            for (ChatTab t : ChatTab.values()) if (inside(chatTabRects[t.ordinal()], x, y)) {
                switchChat(t); return true;
            }
            // The tap is swallowed anywhere inside the panel so it never reaches the world.
            return true; // panel area — not a world tap
        }
        return false;
    }

    /** On-screen d-pad / joystick hit-test — returns the direction, or null.
     *  The d-pad rects are filled in {@link #drawDpad}. */
    private Protocol.Dir dpadDir(float x, float y, boolean anywhere) {
        if (joyR > 0) { // floating joystick: direction = which way from the base
            float dx = x - joyX, dy = y - joyY, d = (float) Math.sqrt(dx * dx + dy * dy);
            if (!anywhere && d > joyR * 1.15f) return null;
            // move the knob: it tracks the finger inside the ring, clamps to the ring outside
            float k = d > joyR ? joyR / d : 1f;
            knobX = joyX + dx * k; knobY = joyY + dy * k;
            // The knob moves before this check. Within 22% of the radius (22 units at joyR=100) no
            // direction is given.
            if (d < joyR * 0.22f) return null; // dead zone
            // The dominant axis wins, and a tie goes vertical. y grows upward, so positive dy
            // means N.
            return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W)
                    : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        }
        Protocol.Dir[] dirs = {Protocol.Dir.N, Protocol.Dir.S, Protocol.Dir.W, Protocol.Dir.E};
        for (int i = 0; i < 4; ++i) if (inside(dpadRects[i], x, y)) return dirs[i];
        // A zero width means no pad was drawn this frame. The pad center is taken from the up
        // tile, whose rect starts at (cx - s/2, cy + s/2).
        if (anywhere && dpadRects[0][2] > 0) { // direction from the pad's center
            float s = dpadRects[0][2], cx = dpadRects[0][0] + s / 2f, cy = dpadRects[0][1] - s / 2f;
            float dx = x - cx, dy = y - cy;
            // The central square of half-width s/4 is a dead zone.
            if (Math.abs(dx) < s * 0.25f && Math.abs(dy) < s * 0.25f) return null;
            return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W)
                    : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        }
        return null;
    }

    /** Draw a cross d-pad (4 arrow buttons) at world (cx,cy) and fill its rects. */
    private void drawDpad(float cx, float cy, float s) {
        String[] arrows = {"arrow_up", "arrow_down", "arrow_left", "arrow_right"};
        Protocol.Dir[] dirs = {Protocol.Dir.N, Protocol.Dir.S, Protocol.Dir.W, Protocol.Dir.E};
        // cross layout: up top, down bottom, left left, right right
        float[][] at = {{cx - s / 2, cy + s / 2}, {cx - s / 2, cy - s * 1.5f},
                {cx - s * 1.5f, cy - s / 2}, {cx + s / 2, cy - s / 2}};
        // small hub square in the middle of the cross
        game.batch.setColor(0.62f, 0.48f, 0.22f, 0.25f);
        game.batch.draw(game.white, cx - s * 0.18f, cy - s * 0.18f, s * 0.36f, s * 0.36f);
        for (int i = 0; i < 4; ++i) {
            // Hit tests use the rects from the most recent draw.
            float[] r = dpadRects[i]; r[0] = at[i][0]; r[1] = at[i][1]; r[2] = s; r[3] = s;
            boolean held = touchDir == dirs[i];
            float a = held ? 0.85f : 0.32f;
            // tile + gold border
            game.batch.setColor(held ? 0.36f : 0.13f, held ? 0.25f : 0.12f,
                    held ? 0.10f : 0.18f, a * 0.8f);
            game.batch.draw(game.white, r[0] + 3, r[1] + 3, s - 6, s - 6);
            game.batch.setColor(held ? 1f : 0.62f, held ? 0.82f : 0.48f,
                    held ? 0.36f : 0.22f, a);
            rectOutline(r[0] + 2, r[1] + 2, s - 4, s - 4, 2);
            game.batch.setColor(1f, 1f, 1f, a);
            float ic = s * 0.7f;
            game.batch.draw(touchIcon(arrows[i]),
                    r[0] + (s - ic) / 2, r[1] + (s - ic) / 2, ic, ic);
        }
        game.batch.setColor(Color.WHITE);
    }

    // chunky game-pad button:
    // dark outline + brown rim + dye tile + a top gloss band.
    // lit = active state (held/open) → brighter rim.
    private void pixelButton(float[] r, Color fill, boolean lit) {
        float x = r[0], y = r[1], w = r[2], h = r[3];
        // The outline reaches 3 units past r, so the visible button is larger than its hit rect.
        // Each layer is drawn over the previous one.
        game.batch.setColor(0.02f, 0.02f, 0.03f, 1); // 3px dark outline
        game.batch.draw(game.white, x - 3, y - 3, w + 6, h + 6);
        game.batch.setColor(lit ? new Color(1f, 0.82f, 0.36f, 1) // brighter gold rim
                : new Color(0.62f, 0.48f, 0.22f, 1)); // 3px brown rim
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(fill); // dye tile
        game.batch.draw(game.white, x + 3, y + 3, w - 6, h - 6);
        game.batch.setColor(1, 1, 1, lit ? 0.22f : 0.10f); // top gloss band
        game.batch.draw(game.white, x + 3, y + h - 6, w - 6, 3);
        game.batch.setColor(0, 0, 0, 0.35f); // bottom shade
        game.batch.draw(game.white, x + 3, y + 3, w - 6, 3);
        game.batch.setColor(Color.WHITE);
    }

    /** Portrait controls below the play square: the dock row, the skill bar,
     *  then the equipment + stats + d-pad (left) and minimap + backpack +
     *  quick slots (right). Tap routing lives in {@link #portraitControlDown}. */
    private void drawPortraitControls() {
        // Zero all hit rects each frame so controls not drawn this frame cannot catch taps. Only
        // the rects drawn below are refilled.
        for (float[] r : dockRects) Arrays.fill(r, 0);
        Arrays.fill(panelRect, 0);
        Arrays.fill(bagWindowRect, 0); Arrays.fill(minimapRect, 0);
        Arrays.fill(bagCloseRect, 0);

        Arrays.fill(potHpRect, 0); Arrays.fill(potMpRect, 0);
        panelOpen = true;
        // With joyR at 0, dpadDir uses the cross pad rects.
        joyR = 0; // no floating joystick in this layout
        float W = uiView.getWorldWidth();
        float nav = navInset(), top = controlsTop(), pad = 16f;

        // background below the play square + seams along its top
        game.batch.setColor(0.07f, 0.06f, 0.09f, 0.98f);
        game.batch.draw(game.white, 0, 0, W, top);
        game.batch.setColor(0.36f, 0.27f, 0.12f, 1); // brown seam
        // The brown band spans top-8 to top-5 and the gold band top-5 to top.
        game.batch.draw(game.white, 0, top - 8, W, 3);
        game.batch.setColor(0.85f, 0.66f, 0.28f, 1); // gold seam over it
        game.batch.draw(game.white, 0, top - 5, W, 5);
        game.batch.setColor(Color.WHITE);

        // dock row: chat, map, skills
        float s = 76f, sy = smallRowY();
        for (int i = 0; i < 3; ++i) {
            float[] r = dockRects[i];
            // Buttons start one slot in. With s=76, chat is at x=104, map at 192 and skills at
            // 280.
            r[0] = pad + (i + 1) * (s + 12f); r[1] = sy; r[2] = s; r[3] = s;
            boolean on = dockOpen(i);
            pixelButton(r, on ? new Color(0.36f, 0.25f, 0.10f, 1) : new Color(0.13f, 0.12f, 0.18f, 1), on);
            // The 50-unit icon is centered horizontally and sits above the label baseline at +18.
            game.batch.draw(touchIcon(DOCK_ICONS[i]), r[0] + (s - 50f) / 2f, r[1] + 22f, 50f, 50f);
            game.font.getData().setScale(0.65f);
            layout.setText(game.font, DOCK_LABELS[i]);
            game.font.setColor(on ? Color.GOLD : new Color(0.88f, 0.86f, 0.8f, 1));
            game.font.draw(game.batch, DOCK_LABELS[i], r[0] + (s - layout.width) / 2f, r[1] + 18f);
            // The font is shared, so its scale is reset after each label.
            game.font.getData().setScale(1f);
            if (i == 0 && chatNew && !on) { // unread dot on the chat button
                game.batch.setColor(0.02f, 0.02f, 0.03f, 1);
                game.batch.draw(game.white, r[0] + s - 20f, r[1] + s - 20f, 16f, 16f);
                game.batch.setColor(0.95f, 0.25f, 0.2f, 1);
                game.batch.draw(game.white, r[0] + s - 17f, r[1] + s - 17f, 10f, 10f);
                game.batch.setColor(Color.WHITE);
            }
        }
        // Quick-slot and equipment rect entries become null here, so their readers must null-check
        // them.
        if (bigMap) { // big map open: nothing below the dock row is hit-testable
            for (float[] dr : dpadRects) Arrays.fill(dr, 0);
            for (float[] sr : skillRects) Arrays.fill(sr, 0);
            Arrays.fill(quickRects, null);
            Arrays.fill(slotRects, null);
            Arrays.fill(dockRects[3], 0);
            return;
        }

        drawSkillBar();
        float areaTop = sy - 18f, areaBottom = nav + 6f, areaH = areaTop - areaBottom;
        // For example, W=1080 gives colW=512 and rightX=552.
        float colGap = 24f, colW = (W - 2 * pad - colGap) / 2f;
        float leftX = pad, rightX = pad + colW + colGap;
        float labelH = 28f, gap = 6f, rowH = 56f;

        // --- right column: minimap, backpack row, quick-slot grid ---
        float u = Math.min(colW, (areaH - labelH - rowH - 10f) / 2f);
        float ux = rightX + (colW - u) / 2f;
        float mapY = areaTop - labelH + 4f - u;
        drawMinimapAt(ux, mapY, u);
        float rowY = mapY - 8f - rowH;
        int used = 0;
        // Empty bag cells hold negative ids.
        for (int id : bag) if (id >= 0) used++;
        game.font.getData().setScale(0.95f); game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Backpack", ux, rowY + rowH / 2f + 10f);
        game.font.getData().setScale(0.65f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Tap a potion: drink", ux, rowY + rowH / 2f - 14f);
        float[] r = dockRects[3]; // backpack button
        float bw = Math.min(170f, u * 0.55f);
        r[0] = ux + u - bw; r[1] = rowY + 4f; r[2] = bw; r[3] = rowH - 8f;
        boolean on = bagOpen;
        pixelButton(r, on ? new Color(0.36f, 0.25f, 0.10f, 1) : new Color(0.15f, 0.12f, 0.10f, 1), on);
        float ic = r[3] - 8f;
        game.batch.draw(touchIcon("backpack"), r[0] + 6f, r[1] + 4f, ic, ic);
        game.font.getData().setScale(0.7f);
        game.font.setColor(on ? Color.GOLD : new Color(0.95f, 0.9f, 0.8f, 1));
        game.font.draw(game.batch, "Inventory", r[0] + ic + 12f, r[1] + r[3] / 2f + 14f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, used + "/" + bag.length, r[0] + ic + 12f, r[1] + r[3] / 2f - 6f);
        // Three cells and two gaps fill u exactly. For example, u=300 gives cs=96.
        float cs = (u - 2f * gap) / 3f;
        float gridTop = rowY - 6f;
        // Only the first nine bag cells are quick slots. A smaller bag shows fewer.
        for (int i = 0; i < 9 && i < bag.length; ++i) {
            // i%3 is the column and i/3 is the row, counting down from gridTop.
            quickRects[i] = new float[] { ux + i % 3 * (cs + gap),
                    gridTop - cs - i / 3 * (cs + gap), cs, cs };
            drawCell(quickRects[i], bag[i], null);
            drawStackCount(quickRects[i], bagCount[i]);
        }

        // --- left column: paper-doll equipment, stats, d-pad ---
        float statsH = 104f, padS = Math.min(120f, colW / 3f);
        // Height is reserved for the label, the stats and three pad tiles, because the cross is
        // three tiles tall.
        float g = Math.min(colW, areaH - labelH - statsH - 3f * padS - 20f);
        if (g < 192f) { // keep the doll usable; the d-pad gets what's left
            g = Math.min(colW, 192f);
            // padS may shrink here to the leftover height. Below 56 the pad is not drawn.
            padS = (areaH - labelH - statsH - g - 20f) / 3f;
        }
        float es = (g - 2f * gap) / 3f;
        float eqX = leftX + (colW - g) / 2f, eqTop = areaTop - labelH;
        game.font.getData().setScale(0.95f); game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Equipment", eqX, areaTop - 2f);
        // paper-doll slot positions (column, row) on a 3x3 grid
        int[][] doll = { {1, 0}, {0, 0}, {1, 1}, {2, 0}, {2, 1}, {1, 2}, {0, 2}, {0, 1} };
        for (int i = 0; i < doll.length && i < slotRects.length; ++i) {
            slotRects[i] = new float[] { eqX + doll[i][0] * (es + gap),
                    eqTop - es - doll[i][1] * (es + gap), es, es };
            drawCell(slotRects[i], equip[i], Slot.values()[i].displayName);
        }
        // One rect covers the whole controls area below the dock row.
        panelRect[0] = pad; panelRect[1] = areaBottom; panelRect[2] = W - 2f * pad; panelRect[3] = areaH;

        float ty = eqTop - g - 24f;
        game.font.getData().setScale(0.9f); game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Attack " + attack + "  (" + weaponElement + ")", eqX, ty);
        game.font.draw(game.batch, "Armor " + armor, eqX, ty - 30);
        game.font.setColor(1f, 0.85f, 0.2f, 1);
        game.font.draw(game.batch, Protocol.shortNum(gold) + " gold", eqX, ty - 60);
        for (float[] dr : dpadRects) Arrays.fill(dr, 0);
        float padTop = ty - 76f, padRoom = padTop - areaBottom;
        // The cross is three tiles tall, so it fits if the tile is at most a third of the room. It
        // is centered in that room.
        float ds = Math.min(padS, padRoom / 3f);
        if (ds >= 56f) drawDpad(leftX + colW / 2f, areaBottom + padRoom / 2f, ds);
        else if (touchDir != null && dpadPointer < 0) touchDir = null; // no room: drop a stale direction
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** Selected-target box in the top-right corner. */
    private void drawTargetHud(Avatar t, float pad) {
        float W = W0(), H = uiView.getWorldHeight();
        // The width is capped at 360 and leaves 252 + pad on the left. For example, W=1080 with
        // pad=16 gives 360.
        float w = Math.min(360f, W - 252f - pad), h = 104f;
        drawTargetBox(t, W - pad - w, H - pad - h, w, h);
    }
}
