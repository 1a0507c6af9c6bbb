package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.PlayerClass;
import mygame.shared.Skill;
import mygame.shared.Title;

/**
 * The in-game screen: draws the HUD and talks to the server.
 */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    private int mana;
    private final EnumMap<Skill, Float> skillReady;
    /** Last-drawn skill hotbar cells, for hit-testing. */
    private final float[][] skillRects;
    /** What's on each hotbar slot, by position. */
    private final Skill[] hotbar;
    /** Skill picked up from the hotbar, if any. */
    private Skill pickedSkill;
    private float skillBarRight;
    private float skillBarBottom;

    /** Rows of the online list: name, level, class. */
    private final List<String[]> whoList;
    private final float[] whoRect;
    private final List<float[]> whoRowRects;
    private final List<String> whoRowNames;
    private float whoScroll;
    private float whoAge;

    /** Title picker window and the titles this player has earned. */
    private final float[] titlesRect;
    private final EnumSet<Title> myTitles;
    private Title myTitle;
    private final List<float[]> titleRowRects;
    private final List<Title> titleRowTitles;

    /** Friend list rows; column 0 is the name. */
    private final List<String[]> friends;
    private String friendRequest;
    private float friendRequestLeft;
    private final float[] friendYes;
    private final float[] friendNo;

    /** Time left on the invite popup. */
    private float inviteLeft;

    private int level;

    private float time;

    /** Online list, centered on the screen. */
    private void drawWho() {
        // Asks the server again at most once every 5 seconds while the window is drawn.
        if (time - whoAge > 5f) {
            whoAge = time;
            conn.send("WHO");
        }
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float rowH = 26f, w = 380f;
        // The window grows with the list but always leaves room for one row, even when the list is
        // empty, and never exceeds H - 40. Three rows give 110 + 78 = 188.
        float h = Math.min(H - 40f, 110f + Math.max(1, whoList.size()) * rowH);
        float x = (W - w) / 2f, top = (H + h) / 2f;
        whoRect[0] = x; whoRect[1] = top - h; whoRect[2] = w; whoRect[3] = h;

        game.batch.setColor(0.05f, 0.07f, 0.10f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.4f, 0.6f, 0.9f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.6f, 0.85f, 1f, 1f));
        game.font.draw(game.batch, "Who's online", x + 14, top - 12);

        // Column headers -- smaller, and grayed so they recede.
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Name", x + 30, top - 42);
        game.font.draw(game.batch, "Level", x + 210, top - 42);
        game.font.draw(game.batch, "Class", x + 280, top - 42);

        float listTop = top - 52;
        float listBot = top - h + 44;
        // The list area is h - 96 tall, so h = 188 fits 92 / 26 = 3 whole rows.
        int visible = (int) ((listTop - listBot) / rowH);
        int maxScroll = Math.max(0, whoList.size() - visible);
        int first = Math.min(maxScroll, (int) (whoScroll / rowH));
        // Clamps the stored offset back to the last full page, so scrolling past the end doesn't
        // build up offset to unwind. With 10 rows and 3 visible, maxScroll is 7 and whoScroll is
        // capped at 182.
        whoScroll = Math.min(whoScroll, maxScroll * rowH);
        Avatar me = avatars.get(myId);
        // For a GM, each drawn row other than their own is remembered for
        // hit-testing, so a name can be clicked to go there.
        float y = listTop;
        whoRowRects.clear();
        whoRowNames.clear();
        boolean gm = isGm();
        // Mouse position in UI coordinates, for the hover highlight.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        for (int i = first; i < whoList.size() && i < first + visible; i++) {
            String[] r = whoList.get(i);
            // Rows with fewer than three columns are skipped before y moves, so they take no
            // space. The count below still includes them.
            if (r.length < 3) continue;
            // Gold = you, blue = GM, green = friend.
            boolean mine = me != null && r[0].equals(me.name);
            float[] row = {x + 8, y - rowH + 4, w - 16, rowH - 2};
            // whoRowRects and whoRowNames are filled together and stay index-parallel. They are
            // filled only for a GM, and never with the player's own row.
            if (gm && !mine) {
                whoRowRects.add(row);
                whoRowNames.add(r[0]);
                if (inside(row, tmp.x, tmp.y)) {
                    game.batch.setColor(0.3f, 0.45f, 0.7f, 0.45f);
                    game.batch.draw(game.white, row[0], row[1], row[2], row[3]);
                }
            }
            boolean friend = false;
            // Friend names match case-insensitively, while the player's own name above matches
            // exactly.
            for (String[] f : friends) if (f[0].equalsIgnoreCase(r[0])) friend = true;
            game.batch.setColor(0.3f, 0.9f, 0.35f, 1f);   // green = online
            game.batch.draw(game.white, x + 14, y - 15, 8, 8);
            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(0.85f);
            // Own name wins over the GM prefix, which wins over friend.
            game.font.setColor(mine ? Color.GOLD
                : r[0].startsWith("GM") ? new Color(0.4f, 0.9f, 1f, 1f)
                : friend ? new Color(0.6f, 1f, 0.6f, 1f)
                : Color.WHITE);
            game.font.draw(game.batch, r[0], x + 30, y - 4);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, r[1], x + 210, y - 4);   // level
            // Class shown by its display name, never the raw enum constant.
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, PlayerClass.parse(r[2]).displayName, x + 280, y - 4);
            y -= rowH;
        }
        if (maxScroll > 0) {
            game.font.getData().setScale(0.7f);
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "(scroll for more)", x + w - 120, top - 12);
        }
        // The count sits in its own bar at the bottom, apart from the last row.
        game.batch.setColor(0.15f, 0.2f, 0.3f, 1f);
        game.batch.draw(game.white, x + 10, top - h + 10, w - 20, 28);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.9f);
        String count = gm ? (whoList.size() + " online  -  GM: click a name to go there")
            : whoList.size() + (whoList.size() == 1 ? " player" : " players") + " online";
        layout.setText(game.font, count);
        game.font.setColor(new Color(0.5f, 1f, 0.55f, 1f));
        game.font.draw(game.batch, count, x + (w - layout.width) / 2f, top - h + 30);

        // Restores the font scale and colour so later drawing isn't affected.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** Skill hotbar: icon, hotkey, mana cost, and a darkening shade while
     *  it cools down. Hovering a skill shows what it does. */
    private void drawSkillBar() {
        Avatar me = avatars.get(myId);
        // Returns before skillRects is cleared, so with no avatar the cells from the last drawn
        // frame remain.
        if (me == null) return;
        // Portrait touch screens put the strip at the bottom right instead.
        boolean upright = portraitTouch();
        float size = upright ? 64f : 48f, gap = 6f;
        float W = uiView.getWorldWidth();
        int perRow = 5;
        int rows = 1;
        // Five cells with gaps between them only: 5 * 54 - 6 = 264 wide, or 344 with 64-unit
        // cells.
        float total = perRow * (size + gap) - gap;
        // Centered on touch; otherwise centered but kept right of x = 504.
        float x0 = Touch.on() ? (W - total) / 2f : Math.max(504f, (W - total) / 2f);
        float yBase = 22f;
        if (upright) {
            x0 = W - 16 - total;
            // Shrink the cells to fit between x = 368 and the right edge.
            size = Math.min(size, (W - 16 - 368 - 4 * gap) / perRow);
            // Centres the shrunk cell in a 76-unit-high row above smallRowY().
            yBase = smallRowY() + (76 - size) / 2f;
        }
        for (float[] r : skillRects) java.util.Arrays.fill(r, 0);
        skillBarRight = x0 + total; skillBarBottom = yBase;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        Skill hover = null;
        // Assumes hotbar and skillRects have at least five entries.
        for (int i = 0; i < 5; i++) {
            Skill s = this.hotbar[i];
            float x = x0 + (i % perRow) * (size + gap);
            float y0 = yBase + (rows - 1 - i / perRow) * (size + gap);
            float[] er = skillRects[i];
            er[0] = x; er[1] = y0; er[2] = size; er[3] = size;
            if (s == null) {
                game.batch.setColor(0, 0, 0, 0.6f);
                game.batch.draw(game.white, x - 2, y0 - 2, size + 4, size + 4);
                game.batch.setColor(0.12f, 0.12f, 0.16f, 0.9f);
                game.batch.draw(game.white, x, y0, size, size);
                // Gold once a skill is picked up -- there's somewhere to drop it.
                game.batch.setColor(pickedSkill != null ? Color.GOLD : new Color(0.35f, 0.35f, 0.45f, 1f));
                rectOutline(x, y0, size, size, 1f);
                game.font.getData().setScale(0.7f);
                game.font.setColor(Color.GRAY);
                game.font.draw(game.batch, hotKeyName(i), x + 3, y0 + size - 3);
                game.font.getData().setScale(1f);
                game.font.setColor(Color.WHITE);
                game.batch.setColor(Color.WHITE);
                continue;
            }
            float[] r = skillRects[i]; r[0] = x; r[1] = y0; r[2] = size; r[3] = size;
            boolean locked = level < s.level;
            // Element colour first, then green for heals, otherwise amber.
            Color c = s.element != null ? Color.valueOf(s.element.color)
                : (s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY)
                    ? new Color(0.35f, 0.9f, 0.45f, 1f) : new Color(0.95f, 0.75f, 0.3f, 1f);
            game.batch.setColor(0, 0, 0, 0.7f);
            game.batch.draw(game.white, x - 2, y0 - 2, size + 4, size + 4);
            game.batch.setColor(locked ? new Color(0.2f, 0.2f, 0.22f, 1f) : c.cpy().mul(0.45f, 0.45f, 0.45f, 1f));
            game.batch.draw(game.white, x, y0, size, size);
            // The skill's own artwork, or a flat diamond in the skill's
            // colour when it has none.
            Texture icon = game.art.skillIcon(s);
            if (icon != null) {
                game.batch.setColor(locked ? new Color(0.32f, 0.32f, 0.34f, 1f) : Color.WHITE);
                game.batch.draw(icon, x, y0, size, size);
            } else {
                game.batch.setColor(locked ? new Color(0.35f, 0.35f, 0.38f, 1f) : c);
                for (int k = 0; k < 12; k++) {
                    // Strip half-widths run 0, 2, ..., 12, ..., 2, stacking 12 two-unit strips
                    // into a 24-tall diamond.
                    float half = 12 - Math.abs(k - 6) * 2;
                    game.batch.draw(game.white, x + size / 2f - half, y0 + 12 + k * 2, half * 2, 2);
                }
            }
            // Cooldown shade, rising from the bottom of the cell.
            Float ready = skillReady.get(s);
            // skillReady holds the time a skill becomes ready, on the same clock as time. A skill
            // with no entry counts as ready.
            float left = ready == null ? 0 : ready - time;
            if (left > 0) {
                // The shade height is the fraction of the cooldown still left, capped at a full
                // cell. A 4000 ms cooldown with 1 s left shades a quarter of the cell.
                float frac = Math.min(1, left / (s.cooldownMs / 1000f));
                game.batch.setColor(0, 0, 0, 0.65f);
                game.batch.draw(game.white, x, y0, size, size * frac);
            }
            // Only unlocked skills can lack mana; the blue outline then overrides the gold hover
            // outline.
            boolean noMana = !locked && mana < s.mana;
            game.batch.setColor(noMana ? new Color(0.3f, 0.4f, 1f, 1f)
                : inside(r, tmp.x, tmp.y) ? Color.GOLD : new Color(0.5f, 0.5f, 0.6f, 1f));
            rectOutline(x, y0, size, size, 1f);
            // Hotkey + mana cost as shaded badges, so they stay readable on
            // any artwork.
            game.font.getData().setScale(0.7f);
            // A locked skill shows its required level in place of its cost.
            String cost = locked ? "Lv" + s.level : String.valueOf(s.mana);
            layout.setText(game.font, cost);
            game.batch.setColor(0, 0, 0, 0.6f);
            layout.setText(game.font, hotKeyName(i));
            // The hotkey badge is at least 12 units wide even for short key names.
            game.batch.draw(game.white, x + 1, y0 + size - 15, Math.max(12, layout.width + 5), 14);
            layout.setText(game.font, cost);
            game.batch.draw(game.white, x + size - layout.width - 6, y0 + 1, layout.width + 5, 13);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, hotKeyName(i), x + 3, y0 + size - 3);
            game.font.setColor(noMana ? new Color(1f, 0.5f, 0.5f, 1f) : new Color(0.6f, 0.75f, 1f, 1f));
            layout.setText(game.font, cost);
            game.font.draw(game.batch, cost, x + size - layout.width - 3, y0 + 12);
            if (left > 0) {
                game.font.setColor(Color.WHITE);
                // Rounded up, so 0.2 s left still shows 1 until the cooldown ends.
                String secs = String.valueOf((int) Math.ceil(left));
                layout.setText(game.font, secs);
                game.font.draw(game.batch, secs, x + (size - layout.width) / 2f, y0 + size / 2 + 5);
            }
            game.font.getData().setScale(1f);
            // If cells overlap, the last one hit wins.
            if (inside(r, tmp.x, tmp.y)) hover = s;
        }
        // Hover description -- skipped on touch (no mouse to hover with).
        if (hover != null && !Touch.on()) {
            String[] lines = {
                hover.displayName + (level < hover.level ? "  (level " + hover.level + ")" : ""),
                hover.description,
                hover.mana + " mana, " + hover.cooldownMs / 1000 + "s cooldown"
            };
            game.font.getData().setScale(0.8f);
            float tw = 0;
            for (String l : lines) { layout.setText(game.font, l); tw = Math.max(tw, layout.width); }
            float bx = Math.min(x0, W - tw - 24), by = yBase + rows * (size + gap) + 6;
            game.batch.setColor(0.05f, 0.05f, 0.08f, 0.95f);
            game.batch.draw(game.white, bx, by, tw + 16, 66f);
            game.batch.setColor(0.5f, 0.5f, 0.7f, 1f);
            rectOutline(bx, by, tw + 16, 66f, 1f);
            game.batch.setColor(Color.WHITE);
            Color[] cols = {Color.GOLD, Color.WHITE, new Color(0.6f, 0.75f, 1f, 1f)};
            for (int k = 0; k < 3; k++) {
                game.font.setColor(cols[k]);
                game.font.draw(game.batch, lines[k], bx + 8, by + 58 - k * 20);
            }
            game.font.getData().setScale(1f);
            game.font.setColor(Color.WHITE);
        }
    }

    /** Title picker: a first row for wearing none, then one row per title;
     *  earned ones light up on hover, the worn one is marked. */
    private void drawTitles() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        Title[] all = Title.values();
        float rowH = 26f, w = 420f;
        // The extra row is the "no title" row.
        float h = 80f + (all.length + 1) * rowH;
        // Clamped only at the top. A long title list can run below the screen.
        float x = (W - w) / 2f, top = Math.min(H - 8f, (H + h) / 2f);
        titlesRect[0] = x; titlesRect[1] = top - h; titlesRect[2] = w; titlesRect[3] = h;

        game.batch.setColor(0.06f, 0.06f, 0.1f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.6f, 0.5f, 0.8f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Titles", x + 14, top - 12);
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click a title you've earned to show it above your name.", x + 14, top - 36);
        game.font.getData().setScale(1f);

        titleRowRects.clear();
        titleRowTitles.clear();
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float y = top - 52 - rowH;
        for (int i = -1; i < all.length; i++) {
            // Row -1 is "no title".
            Title t = i < 0 ? null : all[i];
            // Wearing none is always available.
            boolean have = t == null || myTitles.contains(t);
            // With no title worn, myTitle is null, so the "no title" row is the one marked.
            boolean worn = t == myTitle;
            float[] r = {x + 10, y, w - 20, rowH - 2};
            if (worn) {
                game.batch.setColor(0.3f, 0.25f, 0.1f, 1f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            } else if (have && inside(r, tmp.x, tmp.y)) {
                game.batch.setColor(0.18f, 0.18f, 0.26f, 1f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            }
            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(0.85f);
            game.font.setColor(t == null ? Color.LIGHT_GRAY
                : have ? Color.valueOf(t.color) : new Color(0.4f, 0.4f, 0.45f, 1f));
            game.font.draw(game.batch, t == null ? "(no title)" : t.text, r[0] + 8, y + 18);
            game.font.getData().setScale(0.7f);
            game.font.setColor(have ? (worn ? Color.GOLD : Color.GRAY) : new Color(0.4f, 0.4f, 0.45f, 1f));
            String right = worn ? "equipped" : t == null ? "" : have ? t.requirement : "Locked: " + t.requirement;
            layout.setText(game.font, right);
            game.font.draw(game.batch, right, r[0] + r[2] - layout.width - 8, y + 17);
            game.font.getData().setScale(1f);
            // Rects and titles stay index-parallel, with the null "no title" entry first. Locked
            // titles are recorded too.
            titleRowRects.add(r);
            titleRowTitles.add(t);
            y -= rowH;
        }
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.TITLES) + " or Esc: close", x + 14, top - h + 18);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** Plain-text word wrap at maxW, 18 units per line. */
    private void wrapUi(String text, float x, float y, float maxW) {
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so runs of spaces yield empty words.
        for (String word : text.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            layout.setText(game.font, test);
            // A single word wider than maxW still goes on its own line, unbroken.
            if (layout.width > maxW && line.length() > 0) {
                game.font.draw(game.batch, line.toString(), x, y);
                y -= 18; line.setLength(0); line.append(word);
            } else { line.setLength(0); line.append(test); }
        }
        if (line.length() > 0) game.font.draw(game.batch, line.toString(), x, y);
    }

    /** Friend-request popup with Accept / No thanks buttons; moved up while
     *  the invite popup is showing. */
    private void drawFriendRequest() {
        // Zeroed before the early return, so when no popup is drawn the buttons have zero size and
        // can't be hit.
        java.util.Arrays.fill(friendYes, 0); java.util.Arrays.fill(friendNo, 0);
        if (friendRequestLeft <= 0 || friendRequest == null) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // Raised 120 units while the invite popup shows, so the two don't overlap.
        float w = 360f, h = 96f, x = (W - w) / 2f, y = H * 0.3f + (inviteLeft > 0 ? 120 : 0);
        game.batch.setColor(0.08f, 0.12f, 0.06f, 0.95f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.45f, 0.85f, 0.4f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        String title = friendRequest + " wants to be your friend";
        layout.setText(game.font, title);
        game.font.setColor(0.75f, 1f, 0.7f, 1f);
        game.font.draw(game.batch, title, x + (w - layout.width) / 2f, y + h - 16);
        float bw = 120f, bh = 32f, by = y + 12;
        // These alias friendYes and friendNo, so the writes below land in the fields used for
        // hit-testing.
        float[][] rects = {friendYes, friendNo};
        String[] labels = {"Accept", "No thanks"};
        Color[] colors = {new Color(0.25f, 0.55f, 0.25f, 1f), new Color(0.40f, 0.22f, 0.20f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Accept sits left of centre and No thanks right, 20 units apart.
            float bx = x + w / 2f + (i == 0 ? -bw - 10 : 10);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            game.batch.setColor(colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2f, by + 22);
        }
        game.font.setColor(Color.WHITE);
    }

}
