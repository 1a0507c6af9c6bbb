package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Game screen HUD. Button hit areas are stored as {x, y, width, height} arrays and recomputed
 * while drawing, so clicks are tested against the layout of the last drawn frame.
 */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;

    private final ExtendViewport worldView = new ExtendViewport(640, 480, worldCam);
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    /**
     * -1 until this player's id is set.
     */
    private int myId = -1;
    private boolean logoutAsk;
    private boolean statsOpen;
    private boolean codexOpen, ranksOpen, friendsOpen, killsOpen;
    private boolean menuOpen;
    private boolean skillsOpen;
    private boolean titlesOpen;
    private boolean teleportMode;

    private final float[] teleportRect;

    private float skillBarRight;
    private float skillBarBottom;

    private final SettingsPanel settings;

    private final float[] smiteRect;

    private final float[] invisRect;

    private final Set<Integer> invisIds;

    private boolean guildOpen;

    private final float[] menuButtonRect;

    private final float[] menuPanelRect;

    /**
     * menuBarRects, menuBarActions and menuBarKeep are parallel lists: entry i of each describes
     * the same clickable row, so they must always be added to and cleared together.
     */
    private final List<float[]> menuBarRects;

    private final List<Runnable> menuBarActions;

    private final List<Boolean> menuBarKeep;

    /**
     * Index of the expanded menu group, or -1 when every group is collapsed.
     */
    private int menuGroup;

    private boolean panelOpen;

    private boolean bigMap;

    private final float[] minimapRect;

    private float time;

    private boolean charOpen;

    private boolean afkMode;

    private void drawTeleportButton() {
        // Cleared every frame so a rect from an earlier frame doesn't outlive its button when the
        // buttons are not drawn; invisRect is only cleared here in portrait.
        Arrays.fill(teleportRect, 0);
        Arrays.fill(smiteRect, 0);
        boolean upright = portraitTouch();
        if (upright) Arrays.fill(invisRect, 0);

        if (upright && isGm() && teleportMode) drawOutlined(bigMap ? "Teleport: tap a spot on the map"
                        : "Teleport: tap a tile to go there (tap Teleport again to stop)",
                uiView.getWorldWidth() / 2f, controlsTop() + 60, new Color(0.4f, 0.95f, 1f, 1f));

        if (!isGm() || bigMap) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float bw = upright ? 160 : 110, bh = upright ? 34 : 28;

        // Portrait example with W = 720: min(360, 720 - 260) = 360, so bx = 720 - 8 - 360 - 12 -
        // 160 = 180. Landscape uses a fixed x of 236.
        float bx = upright ? W - 8 - Math.min(360, W - 252 - 8) - 12 - bw : 236, by = H - 8 - bh;

        // In landscape, beside the skill bar, the top button starts two button steps above the
        // bar's bottom so the column of three ends level with it: by = bottom + 2 * (28 + 6) =
        // bottom + 68, then Smite at bottom + 34 and Invisible at bottom + 0.
        if (!upright && skillBarRight > 0) {
            bx = skillBarRight + 14;
            by = skillBarBottom + 2 * (bh + 6);
        }
        teleportRect[0] = bx;
        teleportRect[1] = by;
        teleportRect[2] = bw;
        teleportRect[3] = bh;
        // Pointer in UI coordinates; tmp is reused for all three hover tests below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hover = inside(teleportRect, tmp.x, tmp.y);

        game.batch.setColor(teleportMode ? new Color(0.1f, 0.45f, 0.55f, 0.95f) : hover ? new Color(0.2f, 0.28f, 0.35f, 0.95f) : new Color(0.08f, 0.12f, 0.16f, 0.9f));
        game.batch.draw(game.white, bx, by, bw, bh );
        game.batch.setColor(0.4f, 0.9f, 1f, 1f);
        rectOutline(bx, by, bw, bh, 1 );
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.5f, 0.95f, 1f, 1f));
        String label = teleportMode ? "Cancel" : "Teleport";
        layout.setText(game.font, label);
        game.font.draw(game.batch, label, bx + (bw - layout.width) / 2f, by + bh / 2f + 7);
        game.font.setColor(Color.WHITE);

        if (teleportMode && !upright) drawOutlined("Click anywhere to teleport there  (M: pick on the world map, Esc: cancel)", W / 2f, H - 60, new Color(0.4f, 0.95f, 1f, 1f));

        // Smite sits one button height plus a 5 or 6 unit gap below Teleport; Invisible repeats
        // the same step below Smite.
        float sy = by - bh - (upright ? 5 : 6);
        smiteRect[0] = bx;
        smiteRect[1] = sy;
        smiteRect[2] = bw;
        smiteRect[3] = bh;
        boolean sHover = inside(smiteRect, tmp.x, tmp.y);

        game.batch.setColor(sHover ? new Color(0.32f, 0.16f, 0.42f, 0.95f) : new Color(0.13f, 0.07f, 0.18f, 0.9f));
        game.batch.draw(game.white, bx, sy, bw, bh );
        game.batch.setColor(0.8f, 0.5f, 1f, 1f);
        rectOutline(bx, sy, bw, bh, 1 );
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.88f, 0.7f, 1f, 1f));
        layout.setText(game.font, "Smite");
        game.font.draw(game.batch, "Smite", bx + (bw - layout.width) / 2f, sy + bh / 2f + 7);
        game.font.setColor(Color.WHITE);
        if (sHover) drawOutlined("Smite: kill every creature within 7 tiles (players are unharmed)", W / 2f, H - 60, new Color(0.88f, 0.7f, 1f, 1f));

        boolean invis = invisIds.contains(myId);
        float iy = sy - bh - (upright ? 5 : 6);
        invisRect[0] = bx;
        invisRect[1] = iy;
        invisRect[2] = bw;
        invisRect[3] = bh;
        boolean iHover = inside(invisRect, tmp.x, tmp.y);

        game.batch.setColor(invis ? new Color(0.18f, 0.42f, 0.24f, 0.95f) : iHover ? new Color(0.22f, 0.24f, 0.28f, 0.95f) : new Color(0.1f, 0.11f, 0.13f, 0.9f));
        game.batch.draw(game.white, bx, iy, bw, bh );
        game.batch.setColor(invis ? new Color(0.5f, 1f, 0.6f, 1f) : new Color(0.75f, 0.78f, 0.85f, 1f));
        rectOutline(bx, iy, bw, bh, 1 );
        game.batch.setColor(Color.WHITE);
        String il = invis ? "Invisible: ON" : "Invisible: OFF";
        // Scale is set before measuring so layout.width matches the drawn text, then reset because
        // the font is shared.
        game.font.getData().setScale(0.9f);
        layout.setText(game.font, il);
        game.font.setColor(invis ? new Color(0.6f, 1f, 0.7f, 1f) : new Color(0.85f, 0.87f, 0.92f, 1f));
        game.font.draw(game.batch, il, bx + (bw - layout.width) / 2f, iy + bh / 2f + 6);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (iHover) drawOutlined(invis ? "You are invisible: players can't see you. Click to be seen again."
                        : "Invisible: players won't see your character or name; creatures "
                + "ignore you",
                W / 2f, H - 60, new Color(0.6f, 1f, 0.7f, 1f));
    }

    private void drawTeleportCursor() {
        if (!teleportMode || !isGm()) return;
        worldView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        // floor rather than an int cast, so negative world coordinates land on the right 32-unit
        // tile: x = -5 gives tile -1, not 0.
        int tx = MathUtils.floor(tmp.x / 32f);
        int ty = MathUtils.floor(tmp.y / 32f);
        // Alpha pulses between 0.2 and 0.8, with one cycle about every 1.05 s (2π / 6).
        float a = 0.5f + 0.3f * MathUtils.sin(time * 6);
        game.batch.setColor(0.3f, 0.9f, 1f, a * 0.35f);
        game.batch.draw(game.white, tx * 32, ty * 32, 32f, 32f);
        game.batch.setColor(0.4f, 0.95f, 1f, a);
        rectOutline(tx * 32, ty * 32, 32f, 32f, 2);
        game.batch.setColor(Color.WHITE);
    }

    private void drawMenuBar() {
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        boolean upright = portraitTouch();
        float bw = upright ? 76 : 110, bh = upright ? 76 : 28;
        float bx = W - 8 - bw;
        // Sits under the minimap when one has been laid out (nonzero height), otherwise in the top
        // right corner.
        float by = (minimapRect[3] > 0 ? minimapRect[1] - 8 : H - 8) - bh;
        if (upright) {
            bx = 16;
            by = smallRowY();
        }
        menuButtonRect[0] = bx;
        menuButtonRect[1] = by;
        menuButtonRect[2] = bw;
        menuButtonRect[3] = bh;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hover = inside(menuButtonRect, tmp.x, tmp.y);
        game.batch.setColor(menuOpen ? new Color(0.42f, 0.3f, 0.12f, 0.95f) : hover ? new Color(0.25f, 0.22f, 0.3f, 0.95f) : new Color(0.1f, 0.09f, 0.14f, 0.9f));
        game.batch.draw(game.white, bx, by, bw, bh );
        game.batch.setColor(1f, 0.8f, 0.35f, 1f);
        rectOutline(bx, by, bw, bh, 1 );

        if (upright) {
            pixelButton(menuButtonRect, menuOpen ? new Color(0.36f, 0.25f, 0.1f, 1f) : new Color(0.13f, 0.12f, 0.18f, 1f), menuOpen);
            game.batch.draw(touchIcon("menu"), bx + (bw - 50) / 2f, by + 22, 50, 50);
            game.font.getData().setScale(0.65f);
            layout.setText(game.font, "Menu");
            game.font.setColor(menuOpen ? Color.GOLD : new Color(0.88f, 0.86f, 0.8f, 1f));
            game.font.draw(game.batch, "Menu", bx + (bw - layout.width) / 2f, by + 18);
            game.font.getData().setScale(1f);
        } else {
            // Hamburger icon: three horizontal bars
            for (int i = 0; i < 3; i++) game.batch.draw(game.white, bx + 12, by + 9 + i * 6, 14, 2 );
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, "Menu", bx + 36, by + 21);
        }

        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.WHITE);

        if (newsUnread()) {
            game.batch.setColor(1f, 0.25f, 0.2f, 1f);
            game.batch.draw(game.white, bx + bw - 12, by + bh - 12, 8, 8);
            game.batch.setColor(Color.WHITE);
        }

        // Hit targets are rebuilt every frame and cleared before the early return, so a closed
        // menu leaves no clickable rows.
        menuBarRects.clear();
        menuBarActions.clear();
        menuBarKeep.clear();
        Arrays.fill(menuPanelRect, 0);
        if (!menuOpen) return;

        game.batch.setColor(0, 0, 0, 0.55f);
        game.batch.draw(game.white, 0, 0, W, H);

        Keybinds kb = keys();
        boolean showKeys = !Touch.on();
        // groupNames, items, tags and acts must keep the same shape: items[g][i], tags[g][i] and
        // acts[g][i] describe one entry.
        final String[] groupNames = {"Character", "Social", "World", "Game"};
        final int groups = groupNames.length;
        final String[][] items =
                {
                        {"Stats", "Skills", "Titles", "Items", "Character settings"},
                        {"Friends", "Guild", "Who's online", "Transfer gold"},
                        {"World Map", "Codex", "Monster stats", "Rankings"},
                        {"Updates", "Settings"}
                };
        final String[][] tags =
                {
                        {kb.name(Keybinds.Action.STATS), kb.name(Keybinds.Action.SKILLS), kb.name(Keybinds.Action.TITLES), kb.name(Keybinds.Action.ITEMS), ""},
                        {kb.name(Keybinds.Action.FRIENDS), kb.name(Keybinds.Action.GUILD), kb.name(Keybinds.Action.WHO), ""},
                        {kb.name(Keybinds.Action.MAP), kb.name(Keybinds.Action.CODEX), kb.name(Keybinds.Action.MONSTER_STATS), kb.name(Keybinds.Action.RANKINGS)},
                        {kb.name(Keybinds.Action.UPDATES), ""}
                };

        final Runnable[][] acts =
                new Runnable[][]
                        {
                                {
                                        () -> statsOpen = true,
                                        () -> skillsOpen = true,
                                        () -> titlesOpen = true,
                                        () -> panelOpen = true,
                                        () -> charOpen = true
                                },
                                {
                                        () -> friendsOpen = true,
                                        () -> guildOpen = true,
                                        GameScreen.this::openWho,
                                        () -> openGoldTransfer("")
                                },
                                {
                                        GameScreen.this::openBigMap,
                                        () -> codexOpen = true,
                                        () -> {
                                            if (!killsOpen) toggleKills();
                                        },
                                        () -> {
                                            if (!ranksOpen) toggleRanks();
                                        }
                                },
                                {GameScreen.this::openNews, () -> settings.open = true}
                        };

        boolean unread = newsUnread();

        int open = menuGroup;
        // With no group expanded, no sub rows are counted.
        int subs = open >= 0 ? items[open].length : 0;

        float gap = upright ? 8 : 5, rowH = upright ? 64 : 34, subH = upright ? 54 : 28;

        float w = upright ? 620 : 300;

        // 70 header, one row per group, expanded sub rows, 14 spacing, Log out row, 44 footer.
        // Landscape with nothing open: 70 + 4 * 39 + 14 + 34 + 44 = 318; opening Character adds 5
        // * 33 = 165.
        float h = 70 + groups * (rowH + gap) + subs * (subH + gap) + 14 + rowH + 44;
        // Shrink the rows so the panel fits on screen
        if (h > H - 20) {
            // Only the row-dependent part is scaled; the fixed 70 + 14 + 44 = 128 stays.
            float k = (H - 20 - 70 - 14 - 44) / (h - 70 - 14 - 44);
            rowH *= k;
            subH *= k;
            h = H - 20;
        }

        // Panel is centered both ways; top is its upper edge.
        float x = (W - w) / 2f, top = (H + h) / 2f;
        menuPanelRect[0] = x;
        menuPanelRect[1] = top - h;
        menuPanelRect[2] = w;
        menuPanelRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.1f, 1f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.5f);
        layout.setText(game.font, "Menu");
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Menu", x + (w - layout.width) / 2f, top - 18);
        game.font.getData().setScale(1f);

        float y = top - 64 - rowH;
        float fs = upright ? 1.4f : 1.15f, sfs = upright ? 1.2f : 1.0f;
        for (int g = 0; g < groups; g++) {

            boolean expanded = g == open;
            float[] r = new float[]{x + 24, y, w - 48, rowH};
            boolean over = inside(r, tmp.x, tmp.y);
            Color base = expanded ? new Color(0.3f, 0.22f, 0.1f, 1f) : new Color(0.16f, 0.16f, 0.24f, 1f);
            // cpy() keeps the base color unchanged while brightening it by 35% on hover.
            game.batch.setColor(over ? base.cpy().mul(1.35f, 1.35f, 1.35f, 1f) : base);
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(!expanded && !over ? new Color(0.4f, 0.36f, 0.5f, 1f) : new Color(1f, 0.8f, 0.35f, 1f));
            rectOutline(r[0], r[1], r[2], r[3], expanded ? 2 : 1);

            // Arrow: pointing down when expanded, right when collapsed
            float ax = r[0] + r[2] - 30, ay = r[1] + rowH / 2f, as = Math.min(14, rowH * 0.3f);
            game.batch.setColor(expanded ? Color.GOLD : Color.LIGHT_GRAY);
            // The triangle is drawn one 1-unit line at a time, each shorter than the last. as is
            // truncated to whole lines, capped at 14 and shrinking with rowH.
            for (int k = 0; k < (int) as; k++) {
                if (expanded) game.batch.draw(game.white, ax - (as - k), ay + as / 2f - k, (as - k) * 2f, 1);
                else game.batch.draw(game.white, ax - as / 2f + k, ay - (as - k), 1, (as - k) * 2f);
            }

            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(fs);
            game.font.setColor(expanded ? Color.GOLD : Color.WHITE);
            game.font.draw(game.batch, groupNames[g], r[0] + 16, r[1] + rowH / 2f + 6.5f * fs);

            // Group 3 holds Updates, so its header shows NEW while news is unread.
            if (g == 3 && unread) {
                game.font.getData().setScale(upright ? 0.9f : 0.75f);
                layout.setText(game.font, "NEW");
                float bw2 = layout.width + 14, bh2 = layout.height + 10;
                float bx2 = ax - as - 16 - bw2, by2 = r[1] + (rowH - bh2) / 2f;
                game.batch.setColor(0.85f, 0.2f, 0.18f, 1f);
                game.batch.draw(game.white, bx2, by2, bw2, bh2);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, "NEW", bx2 + 7, by2 + bh2 - 5);
            }
            game.font.getData().setScale(1f);
            final int gg = g;
            menuBarRects.add(r);
            // A group row toggles its own expansion and is the only row kind added with keep =
            // true.
            menuBarActions.add((Runnable) () -> menuGroup = (menuGroup == gg ? -1 : gg));
            menuBarKeep.add(true);
            y -= rowH + gap;

            if (!expanded) continue;

            for (int i = 0; i < items[g].length; i++) {
                // The sub row is aligned to the top of the slot left by the group step, so a
                // shorter subH leaves its extra space below.
                float[] sr = new float[]{x + 48, y + (rowH - subH), w - 72, subH};
                boolean o2 = inside(sr, tmp.x, tmp.y);
                game.batch.setColor(o2 ? new Color(0.24f, 0.24f, 0.34f, 1f) : new Color(0.11f, 0.11f, 0.17f, 1f));
                game.batch.draw(game.white, sr[0], sr[1], sr[2], sr[3]);
                game.batch.setColor(o2 ? new Color(1f, 0.8f, 0.35f, 1f) : new Color(0.3f, 0.3f, 0.42f, 1f));
                rectOutline(sr[0], sr[1], sr[2], sr[3], 1);
                game.batch.setColor(0.85f, 0.66f, 0.28f, 1f);
                game.batch.draw(game.white, sr[0] + 12, sr[1] + subH / 2f - 2, 6, 4);
                game.batch.setColor(Color.WHITE);
                game.font.getData().setScale(sfs);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, items[g][i], sr[0] + 28, sr[1] + subH / 2f + 6.5f * sfs);

                // Priority: NEW on Updates, then AFK on Character settings, then the key name. Key
                // names are hidden on touch.
                String tag = g == 3 && i == 0 && unread ? "NEW" : g == 0 && i == 4 && afkMode ? "AFK" : showKeys ? tags[g][i] : "";
                game.font.getData().setScale(0.8f);
                layout.setText(game.font, tag);
                game.font.setColor(tag.equals("NEW") ? new Color(1f, 0.35f, 0.3f, 1f) : tag.equals("AFK") ? new Color(0.5f, 1f, 0.6f, 1f) : Color.GRAY);
                game.font.draw(game.batch, tag, sr[0] + sr[2] - layout.width - 14, sr[1] + subH / 2f + 5);
                game.font.getData().setScale(1f);
                menuBarRects.add(sr);
                menuBarActions.add(acts[g][i]);
                menuBarKeep.add(false);
                y -= subH + gap;
            }
        }

        // Log out is pinned 40 units above the panel bottom, whatever the rows above it take.
        float[] lr = new float[]{x + 24, top - h + 40, w - 48, rowH};
        boolean lo = inside(lr, tmp.x, tmp.y);
        Color red = new Color(0.5f, 0.16f, 0.13f, 1f);
        game.batch.setColor(lo ? red.cpy().mul(1.35f, 1.35f, 1.35f, 1f) : red);
        game.batch.draw(game.white, lr[0], lr[1], lr[2], lr[3]);
        game.batch.setColor(lo ? new Color(1f, 0.6f, 0.5f, 1f) : new Color(0.75f, 0.3f, 0.25f, 1f));
        rectOutline(lr[0], lr[1], lr[2], lr[3], 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(fs);
        layout.setText(game.font, "Log out");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Log out", lr[0] + (lr[2] - layout.width) / 2f, lr[1] + rowH / 2f + 6.5f * fs);
        game.font.getData().setScale(1f);
        menuBarRects.add(lr);
        // Log out only raises logoutAsk; nothing logs out here.
        menuBarActions.add((Runnable) () -> logoutAsk = true);
        menuBarKeep.add(false);

        game.font.getData().setScale(0.8f);
        game.font.setColor(Color.GRAY);
        String hint = Touch.on() ? "Tap a group to open it   Tap outside or Back: close" : "Click a group to open it   Esc: close";
        layout.setText(game.font, hint);
        game.font.draw(game.batch, hint, x + (w - layout.width) / 2f, top - h + 24);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }
}
