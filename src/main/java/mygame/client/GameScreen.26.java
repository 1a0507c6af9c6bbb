package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.CreatureType;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Labyrinths;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;

    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();

    private final Vector2 tmp = new Vector2();
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();
    private int codexTab;        // 0 Creatures, 1 Items (the in-game dex)
    private float codexScroll;
    private final float[] codexRect;
    private final float[][] codexTabRects;
    private final List<float[]> codexRowRects;   // for item tooltips
    private final List<String> codexRowNames;  // item names shown
    private int partyLeader;
    private final List<Integer> partyIds;
    private String inviteFrom;
    private float inviteLeft;      // seconds left to answer
    private final float[] joinRect;
    private final float[] noRect;
    private final float[] leaveRect;
    private int level;
    private int[][] islandOf;
    private float time;
    private float updateAt;
    private boolean dailyRestart;       // the notice is for the daily restart
    private float updatePopup;
    private List<CodexCreature> codexCreatures;
    private String codexHover;

    /**
     * rank 0 is the plain creature. k == Integer.MIN_VALUE marks the daily Tartarus entry, and
     * negative k on boss rows encodes the boss index.
     */
    private record CodexCreature(CreatureType type, int rank, Labyrinths.Labyrinth lab, int k) {}

    private void drawCodex() {
        GlyphLayout l = layout;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // The items tab is wider but leaves at least 240 px free on the right. The creatures tab
        // keeps a 20 px margin each side.
        float w = codexTab == 1 ? Math.min(940f, W - 240f) : Math.min(760f, W - 40f);
        float h = Math.min(560f, H - 60f);
        // Items are centred in the width left after a 220 px strip on the right. With W = 1280, w
        // = 940 and x = 60.
        float x = codexTab == 1 ? Math.max(20f, (W - 220f - w) / 2f) : (W - w) / 2f;
        float y = (H - h) / 2f;
        // Stored every frame, so the panel bounds follow resizes and tab switches.
        codexRect[0] = x; codexRect[1] = y; codexRect[2] = w; codexRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Codex", x + 16, y + h - 14f);
        game.font.getData().setScale(1f);

        // Converts the mouse from screen pixels (y down) into UI coordinates (y up) so it can be
        // tested against the row rectangles.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mx = tmp.x, my = tmp.y;

        /* Two tabs: Creatures and Items */
        String[] tabs = {"Creatures (" + codexCreatures().size() + ")", "Items (" + Items.ALL.size() + ")"};
        for (int i = 0; i < 2; i++) {
            float tw = 170f;
            drawTab(codexTabRects[i], tabs[i], x + 120f + i * (tw + 6f), y + h - 40f, tw, codexTab == i, mx, my);
        }

        float listTop = y + h - 56f;
        float listBottom = y + 30f;
        float rowH = 34f;
        codexRowRects.clear();
        codexRowNames.clear();
        codexHover = null;

        /* Column layout depends on the tab */
        int n = codexTab == 0 ? codexCreatures().size() : Items.ALL.size();
        // Scroll range is the content height (rows plus 8 px padding) minus the visible list
        // height, floored at 0. With h = 560 the list shows 474 px, so 20 rows give 20 * 34 + 8 -
        // 474 = 214.
        float maxScroll = Math.max(0f, n * rowH + 8f - (listTop - listBottom));
        // Only the upper bound is clamped here, so the list stays in range after a tab switch or a
        // resize shrinks the content.
        codexScroll = Math.min(codexScroll, maxScroll);

        game.font.getData().setScale(0.85f);
        game.font.setColor(Color.GRAY);
        String[] heads = codexTab == 0
                ? new String[]{"Creature", "Level", "Found in", "Attacks with", "Weak to"}
                : new String[]{"Item", "Level", "Type", "Shop price", "Dropped by"};
        float[] cols = codexTab == 0
                ? new float[]{44f, 260f, 330f, 500f, 630f}
                : new float[]{44f, 250f, 300f, 560f, 660f};
        for (int i = 0; i < heads.length; i++)
            if (!heads[i].isEmpty()) game.font.draw(game.batch, heads[i], x + cols[i], listTop + 2f);

        Avatar me = avatars.get(myId);
        boolean gm = isGm();
        for (int i = 0; i < n; i++) {
            // Rows run downward from 8 px under the header, and scrolling lifts them. With no
            // scroll, row 0 sits at listTop - 42 and row 1 at listTop - 76.
            float ry = listTop - 8f - (i + 1) * rowH + codexScroll;
            // Rows that would poke past the header gap or the footer are skipped whole rather than
            // clipped, so only fully visible rows are drawn, and only those get hover or tooltip
            // rectangles.
            if (ry + rowH > listTop - 6f || ry < listBottom) continue;
            float[] r = {x + 8f, ry, w - 16f, rowH - 2f};
            if (i % 2 == 0) {
                game.batch.setColor(1f, 1f, 1f, 0.04f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            }
            boolean hover = inside(r, mx, my);
            if (hover) {
                game.batch.setColor(1f, 0.85f, 0.4f, 0.12f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            }
            game.batch.setColor(Color.WHITE);
            float ty = ry + 21f;

            if (codexTab == 0) {
                /* CREATURES tab: one row per codex entry */
                CodexCreature row = codexCreatures().get(i);
                CreatureType c = row.type();
                Texture tex = game.art.creature(c.key, false);
                float s = Math.min(28f / tex.getWidth(), 28f / tex.getHeight());
                game.batch.draw(tex, x + 12f, ry + 2f, tex.getWidth() * s, tex.getHeight() * s);
                boolean boss = Labyrinths.isBoss(row.rank());
                // The daily entry (k == Integer.MIN_VALUE) and creatures with no labyrinth show
                // their base level. Bosses show one fixed level, and other labyrinth ranks get a
                // range.
                int[] lv = row.lab() == null ? new int[]{c.level, c.level}
                        : row.k() == Integer.MIN_VALUE ? new int[]{c.level, c.level}
                        : boss ? new int[]{row.lab().bossLevel(), row.lab().bossLevel()}
                        : row.lab().levelRange(row.k(), row.rank());
                String name = row.rank() == 0 ? c.name
                        : row.k() == Integer.MIN_VALUE ? c.name
                        : boss ? row.lab().bossNameFor(-1 - row.k()) : Labyrinths.nameFor(c, row.rank());
                game.font.setColor(dangerColor(lv[0]));
                game.font.draw(game.batch, name, x + cols[0], ty);
                // The boss skull is taller (14x20) and sits lower than the 16x16 rank skull.
                if (row.rank() > 0) {       // ranked variants and bosses get a skull mark
                    l.setText(game.font, name);
                    Texture sk = game.art.skull(row.rank());
                    // If there is no skull art for this rank, only the name is drawn.
                    if (sk != null) {
                        game.batch.setColor(Color.WHITE);
                        if (boss) game.batch.draw(sk, x + cols[0] + l.width + 6f, ry + 4f, 14f, 20f);
                        else game.batch.draw(sk, x + cols[0] + l.width + 6f, ry + 7f, 16f, 16f);
                    }
                }
                game.font.setColor(Color.WHITE);
                // A range that collapses to one level prints as a single number.
                game.font.draw(game.batch, lv[0] == lv[1] ? String.valueOf(lv[0]) : lv[0] + "-" + lv[1], x + cols[1], ty);
                game.font.setColor(0.75f, 0.85f, 1f, 1f);
                game.font.draw(game.batch,
                        row.lab() == null ? islandOf(c.biome)
                        : row.k() == Integer.MIN_VALUE ? "Tartarus (daily, 20:00)"
                        : boss ? row.lab().name() + " (hidden)" : row.lab().name(),
                        x + cols[2], ty);
                game.font.setColor(Color.valueOf(c.attackElement.color));
                game.font.draw(game.batch, c.attackElement.displayName, x + cols[3], ty);
                game.font.setColor(c.weakness == null ? Color.GRAY : Color.valueOf(c.weakness.color));
                game.font.draw(game.batch, c.weakness == null ? "-" : c.weakness.displayName, x + cols[4], ty);
            } else {
                ItemType it = Items.ALL.get(i);
                // Only item rows that pass the visibility test are recorded, so entries here
                // follow screen order, not Items.ALL indices. The creature tab records none.
                codexRowRects.add(r);
                codexRowNames.add(it.name);
                drawItemIcon(it.id, x + 12f, ry + 2f, 28f);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, it.name, x + cols[0], ty);
                // Items above the player's level are tinted red.
                game.font.setColor(it.level > level ? new Color(1f, 0.5f, 0.45f, 1f) : Color.WHITE);
                game.font.draw(game.batch, String.valueOf(it.level), x + cols[1], ty);
                game.font.setColor(0.75f, 0.85f, 1f, 1f);
                game.font.draw(game.batch, itemKind(it), x + cols[2], ty);
                game.font.setColor(1f, 0.85f, 0.2f, 1f);
                game.font.draw(game.batch, Items.inShop(it) ? Items.price(it) + " gold" : "drops only", x + cols[3], ty);
                List<String> by = droppersOf(it);
                game.font.setColor(0.95f, 0.6f, 0.55f, 1f);
                String dropText = droppedByShort(it, by);
                l.setText(game.font, dropText);
                // Shortening to "first +N" happens only when there is more than one dropper. A
                // single long name is drawn as is, even past the panel edge.
                if (l.width > w - cols[4] - 10 && by.size() > 1)
                    dropText = by.get(0) + " +" + (by.size() - 1);
                game.font.draw(game.batch, dropText, x + cols[4], ty);
                // The full dropper list replaces the help line below. Lists of one name are not
                // repeated there.
                if (hover && by.size() > 1) codexHover = it.name + " drops from: " + String.join(", ", by);
            }
        }

        game.font.setColor(Color.GRAY);
        String help = "Mouse wheel: scroll   " + keys().name(Keybinds.Action.CODEX) + " or Esc: close   "
                + "Hover an item for everything that drops it"
                + (gm && codexTab == 1 ? "   GM: click to /give" : "");
        if (codexHover != null) {
            game.font.setColor(0.95f, 0.75f, 0.6f, 1f);
            // Long hover text is cut to 147 characters plus "...", 150 in all.
            help = codexHover.length() > 150 ? codexHover.substring(0, 147) + "..." : codexHover;
        }
        game.font.draw(game.batch, help, x + 16f, y + 18f);

        if (maxScroll > 0) {
            // The thumb height is the visible share of the content scaled to the track: 474 * 474
            // / 680 is about 330 px for 20 rows.
            float barH = (listTop - listBottom) * (listTop - listBottom) / (n * rowH);
            // With no scroll the thumb top sits at listTop - 8. At full scroll it has moved down
            // by the track length minus the thumb height.
            float barY = listTop - 8f - barH - (listTop - listBottom - barH) * (codexScroll / maxScroll);
            game.batch.setColor(0.5f, 0.45f, 0.3f, 0.8f);
            game.batch.draw(game.white, x + w - 8f, barY, 4f, barH);
            game.batch.setColor(Color.WHITE);
        }
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    // ---------------------------------------------------------------- party

    /**
     * Party panel: each member with level and health bar, plus a Leave button.
     */
    private void drawPartyPanel(float x, float top) {
        GlyphLayout l = layout;
        // Cleared first so that, with no party, the Leave button has a zero-size rectangle instead
        // of last frame's.
        Arrays.fill(leaveRect, 0);
        // partyLeader 0 or an empty member list means there is no party to show.
        if (partyLeader == 0 || partyIds.isEmpty()) return;
        float w = 220f;
        float rowH = 34f;
        // Header 26 px, 34 px per member, 6 px bottom padding: three members give 134 px.
        float h = 26f + partyIds.size() * rowH + 6f;
        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(0.55f, 0.85f, 1f, 1f);
        game.font.draw(game.batch, "Party  " + partyIds.size() + "/5", x + 8f, top - 6f);
        game.font.getData().setScale(0.8f);
        l.setText(game.font, "Leave");
        leaveRect[0] = x + w - l.width - 14f; leaveRect[1] = top - 22f;
        leaveRect[2] = l.width + 8f; leaveRect[3] = 18f;
        game.batch.setColor(0.45f, 0.15f, 0.12f, 0.9f);
        game.batch.draw(game.white, leaveRect[0], leaveRect[1], leaveRect[2], leaveRect[3]);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Leave", leaveRect[0] + 4f, leaveRect[1] + 14f);

        float y = top - 28f;
        for (int id : partyIds) {
            Avatar a = avatars.get(id);
            String name = a == null ? "?" : a.name;
            String lv = a == null ? "" : "  Lv " + a.level;
            game.font.getData().setScale(0.8f);
            game.font.setColor(id == myId ? Color.GOLD : new Color(0.75f, 0.9f, 1f, 1f));
            game.font.draw(game.batch, (id == partyLeader ? "(L) " : "") + name + lv, x + 8f, y);
            if (a != null)
                drawBar(x + 8f, y - 26f, w - 16f, 9f, (float) a.hp / Math.max(1, a.maxHp),
                        new Color(0.8f, 0.15f, 0.15f, 1f), "");
            y -= rowH;
        }
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /**
     * Party-invite popup with Join / No thanks buttons and the seconds left.
     */
    private void drawInvite() {
        GlyphLayout l = layout;
        // Both buttons are zeroed before the early return, so a closed invite leaves no clickable
        // area.
        Arrays.fill(joinRect, 0);
        Arrays.fill(noRect, 0);
        if (inviteLeft <= 0 || inviteFrom == null) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float w = 360f, h = 108f, x = (W - w) / 2f, y = H * 0.3f;
        game.batch.setColor(0.05f, 0.1f, 0.16f, 0.95f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.4f, 0.7f, 1f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        String title = inviteFrom + " invites you to a party";
        l.setText(game.font, title);
        game.font.setColor(0.75f, 0.9f, 1f, 1f);
        game.font.draw(game.batch, title, x + (w - l.width) / 2f, y + h - 16f);
        game.font.getData().setScale(0.8f);
        // Rounded up, so 0.2 s left still reads "1s" until the invite expires.
        String sub = "Hunt together and share experience  (" + (int) Math.ceil(inviteLeft) + "s)";
        l.setText(game.font, sub);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, sub, x + (w - l.width) / 2f, y + h - 40f);
        game.font.getData().setScale(1f);

        float bw = 120f, bh = 32f, by = y + 12f;
        float[][] rects = {joinRect, noRect};
        String[] labels = {"Join", "No thanks"};
        Color[] colors = {new Color(0.25f, 0.55f, 0.25f, 1f), new Color(0.4f, 0.22f, 0.2f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Buttons sit either side of the centre with a 20 px gap between them.
            float bx = x + w / 2f + (i == 0 ? -bw - 10f : 10f);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            game.batch.setColor(colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            l.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - l.width) / 2f, by + 22f);
        }
        game.font.setColor(Color.WHITE);
    }

    // UPDATE NOTICE - a popup while updatePopup runs, then a badge with the countdown

    private void drawUpdateNotice() {
        // A negative updateAt means no update or restart is scheduled.
        if (updateAt < 0) return;
        // Rounded up and floored at 0. 90.4 s left gives 91, shown as "1:31".
        int left = Math.max(0, (int) Math.ceil(updateAt - time));
        String clock = left / 60 + ":" + String.format("%02d", left % 60);
        GlyphLayout l = layout;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        if (updatePopup > 0) {
            // big banner for the first seconds
            float a = Math.min(1f, updatePopup * 2f);
            float w = 470f, h = 150f, x = (W - w) / 2f, y = H * 0.58f;
            game.batch.setColor(0.2f, 0.12f, 0.02f, 0.92f * a);
            game.batch.draw(game.white, x - 3, y - 3, w + 6, h + 6);
            game.batch.setColor(0.1f, 0.09f, 0.14f, 0.95f * a);
            game.batch.draw(game.white, x, y, w, h);
            game.batch.setColor(1f, 0.75f, 0.2f, a);
            game.batch.draw(game.white, x, y + h - 6, w, 6);
            game.batch.setColor(Color.WHITE);

            game.font.getData().setScale(1.8f);
            String title = (dailyRestart ? "Server restart in " : "Server update in ") + clock;
            l.setText(game.font, title);
            game.font.setColor(1f, 0.84f, 0.3f, a);
            game.font.draw(game.batch, title, x + (w - l.width) / 2f, y + h - 22f);
            game.font.getData().setScale(1f);
            game.font.setColor(0.92f, 0.92f, 0.98f, a);
            String[] lines = dailyRestart
                    ? new String[]{"The daily restart (6:00 AM). Items on the ground",
                    "will be cleared - pick up what you want to keep!", "Your character is saved - just log back in."}
                    : new String[]{"The game is getting new things!",
                    "You'll be logged out for a moment when the timer ends.", "Your character is saved - just log back in."};
            for (int i = 0; i < lines.length; i++) {
                l.setText(game.font, lines[i]);
                game.font.draw(game.batch, lines[i], x + (w - l.width) / 2f, y + h - 68f - i * 22);
            }
            game.font.setColor(Color.WHITE);
        } else {
            // a steady badge up top with the live clock
            String s = (dailyRestart ? "Restart in " : "Update in ") + clock;
            l.setText(game.font, s);
            float w = l.width + 24f, x = (W - w) / 2f, y = H - 34f;
            // In the last 30 seconds the badge alternates colour every half second, because (int)
            // (time * 2) changes parity twice per second.
            boolean urgent = left <= 30 && ((int) (time * 2)) % 2 == 0;
            game.batch.setColor(urgent ? new Color(0.55f, 0.12f, 0.08f, 0.9f) : new Color(0.25f, 0.16f, 0.03f, 0.85f));
            game.batch.draw(game.white, x, y, w, 24f);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(1f, 0.84f, 0.3f, 1f);
            game.font.draw(game.batch, s, x + 12f, y + 18f);
            game.font.setColor(Color.WHITE);
        }
    }
}
