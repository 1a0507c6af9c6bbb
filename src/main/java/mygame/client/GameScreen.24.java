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
import mygame.shared.Creatures;
import mygame.shared.Labyrinths;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;

public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    private enum ChatTab {
        GLOBAL("Global"), PRIVATE("Private"), PARTY("Party"), GUILD("Guild");
        final String label;
        ChatTab(String label) { this.label = label; }
    }

    private String whisperTo;
    private boolean ranksOpen;
    private boolean friendsOpen;
    private boolean killsOpen;
    private final List<String[]> killList; // [creature, rank, key, kills]
    private long killsTotal;
    private float killsAge;
    private float killsScroll;
    private final float[] killsRect;
    private final List<float[]> killRowRects;
    /** Rows of the monster-stats list parallel to {@code killRowRects}, for the detail popup. */
    private final List<String[]> killRowData;
    /** The open monster-stats detail popup: the data row, or null when closed. */
    private String[] killDetail;
    private final float[] killDetailRect;
    private final List<String[]> friends;
    private final float[] friendsRect;
    private final List<float[]> friendButtonRects;
    private final List<Runnable> friendButtonActions;
    private final List<String[]> ranks;
    private int myRank;
    private int rankedPlayers;
    private float ranksAge;
    private float ranksScroll;
    private final float[] ranksRect;
    private boolean typing;
    private List<CodexCreature> codexCreatures;

    private record CodexCreature(CreatureType type, int rank, Labyrinths.Labyrinth lab, int k) {
    }

    private void drawFriends() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // The height is 70 px of header, one 32 px row per friend (at least one, for the empty
        // message) and 30 px of footer, capped at H - 60. Three friends give 196.
        float rowH = 32, w = 470, h = Math.min(H - 60, 70 + Math.max(1, friends.size()) * rowH + 30);
        float x = (W - w) / 2, y = (H - h) / 2;
        friendsRect[0] = x;
        friendsRect[1] = y;
        friendsRect[2] = w;
        friendsRect[3] = h;
        // Hit areas are rebuilt on every draw, so clicks test against the buttons of the last
        // frame drawn.
        friendButtonRects.clear();
        friendButtonActions.clear();
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        int online = 0;
        for (String[] f : friends) if (f.length > 3 && "1".equals(f[3])) online++;
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Friends", x + 16, y + h - 14);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        String count = online + " online  -  " + friends.size() + "/50";
        layout.setText(game.font, count);
        game.font.draw(game.batch, count, x + w - 16 - layout.width, y + h - 18);
        // tmp receives the mouse position in UI coordinates for the hover tests below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        if (friends.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "No friends yet. Right-click a player and choose Add friend.", x + 16, y + h - 60);
        }
        float ry = y + h - 50 - rowH;
        for (String[] f : friends) {
            // There is no scrolling; rows that would reach the footer are not drawn, and malformed
            // entries end the list.
            if (f.length < 4 || ry < y + 26) break;
            boolean on = "1".equals(f[3]);
            PlayerClass pc = PlayerClass.parse(f[1]);
            game.batch.setColor(on ? new Color(0.3f, 0.9f, 0.35f, 1) : new Color(0.35f, 0.35f, 0.4f, 1));
            game.batch.draw(game.white, x + 14, ry + 12, 8, 8);
            game.batch.setColor(on ? Color.WHITE : new Color(1, 1, 1, 0.45f));
            game.batch.draw(game.art.character(pc, Art.outfitFor(f[0]), Protocol.Dir.S, 0), x + 26, ry + 1, 28, 28);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(on ? Color.WHITE : Color.GRAY);
            game.font.draw(game.batch, f[0], x + 60, ry + 26);
            game.font.getData().setScale(0.75f);
            game.font.setColor(on ? new Color(0.75f, 0.85f, 1f, 1) : new Color(0.45f, 0.45f, 0.5f, 1));
            game.font.draw(game.batch, pc.displayName + "  Lv " + f[2] + (on ? "" : "  -  offline"), x + 60, ry + 11);
            // Row actions, right to left: Remove always; Party and Message only for online friends.
            final String name = f[0];
            float bx = x + w - 12;
            // Buttons are laid out leftward from 12 px inside the right edge, each a label width
            // plus 14 wide with a 4 px gap. They are measured at the 0.75 scale set above.
            for (String label : on ? new String[]{"Remove", "Party", "Message"} : new String[]{"Remove"}) {
                layout.setText(game.font, label);
                float bw = layout.width + 14;
                bx -= bw + 4;
                float[] r = {bx, ry + 5, bw, 22};
                boolean hover = inside(r, tmp.x, tmp.y);
                Color c = label.equals("Remove") ? new Color(0.4f, 0.18f, 0.16f, 1)
                        : label.equals("Party") ? new Color(0.18f, 0.3f, 0.45f, 1)
                        : new Color(0.22f, 0.36f, 0.22f, 1);
                // Hover brightens RGB by 1.35 and leaves alpha unchanged.
                game.batch.setColor(hover ? c.cpy().mul(1.35f, 1.35f, 1.35f, 1) : c);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
                game.batch.setColor(Color.WHITE);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, label, r[0] + 7, r[1] + 16);
                // The rectangle and its action are added at the same index, so the two lists must
                // stay parallel.
                friendButtonRects.add(r);
                if (label.equals("Remove")) friendButtonActions.add(() -> conn.send("SAY", "/unfriend " + name));
                else if (label.equals("Party")) friendButtonActions.add(() -> conn.send("SAY", "/invite " + name));
                else friendButtonActions.add(() -> {
                    whisperTo = name;
                    switchChat(ChatTab.PRIVATE);
                    typing = true;
                    friendsOpen = false;
                });
            }
            // Restore the 0.9 scale so the next friend's name is not drawn at the 0.75 label size.
            game.font.getData().setScale(0.9f);
            ry -= rowH;
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.FRIENDS) + " or Esc: close", x + 16, y + 18);
        // Reset the font so later drawing is not left at a panel's scale or color.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    // --- Leaderboard -------------------------------------------------------

    private void toggleRanks() {
        ranksOpen = !ranksOpen;
        if (ranksOpen) {
            // Opening the board starts from the top and asks the server for fresh ranks; closing
            // sends nothing.
            ranksAge = 0;
            ranksScroll = 0;
            conn.send("RANKS");
        }
    }

    private void drawRanks() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float w = Math.min(600, W - 40), h = Math.min(540, H - 60);
        float x = (W - w) / 2, y = (H - h) / 2;
        ranksRect[0] = x;
        ranksRect[1] = y;
        ranksRect[2] = w;
        ranksRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Leaderboard", x + 16, y + h - 14);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        // A rank of 0 or below means the player is not on the board, so only the player total is
        // shown.
        String mine = myRank > 0 ? "You are #" + myRank + " of " + rankedPlayers : rankedPlayers + " players";
        layout.setText(game.font, mine);
        game.font.draw(game.batch, mine, x + w - 16 - layout.width, y + h - 18);

        float[] cols = {20, 70, 290, 410, 480};
        float listTop = y + h - 52, listBottom = y + 30, rowH = 30;
        game.font.setColor(Color.GRAY);
        String[] heads = {"#", "Player", "Class", "Level", "Experience"};
        for (int i = 0; i < heads.length; i++) game.font.draw(game.batch, heads[i], x + cols[i], listTop);
        // Scroll limit is the content height minus the visible height. At h = 540 the list spans
        // 458 px, so 444 are usable; 50 rows of 30 px give 1056.
        float maxScroll = Math.max(0, ranks.size() * rowH - (listTop - listBottom - 14));
        // Clamping here stops a shrunken list or window from leaving the view scrolled past the
        // last row.
        ranksScroll = Math.min(ranksScroll, maxScroll);

        Avatar me = avatars.get(myId);
        if (ranks.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Loading...", x + 20, listTop - 30);
        }
        // No scissor needed: rows outside the list area are simply not drawn.
        for (int i = 0; i < ranks.size(); i++) {
            String[] r = ranks.get(i);
            // A short row is skipped but keeps its index i, so it leaves an empty slot in the
            // list.
            if (r.length < 6) continue;
            // ry is the bottom of row i. Row 0 sits 12 + 30 px below listTop, and scrolling lifts
            // every row by ranksScroll.
            float ry = listTop - 12 - (i + 1) * rowH + ranksScroll;
            // Rows that reach into the header band or below the footer are skipped whole rather
            // than clipped.
            if (ry + rowH > listTop - 8 || ry < listBottom) continue;
            // me stays null until the avatar for myId is known, so no row is highlighted before
            // then.
            boolean isMe = me != null && r[1].equalsIgnoreCase(me.name);
            // The player's own row gets a gold tint in place of the even-row stripe.
            if (isMe || i % 2 == 0) {
                game.batch.setColor(isMe ? new Color(1f, 0.8f, 0.3f, 0.15f) : new Color(1, 1, 1, 0.04f));
                game.batch.draw(game.white, x + 8, ry, w - 16, rowH - 2);
            }
            game.batch.setColor(Color.WHITE);
            PlayerClass pc = PlayerClass.parse(r[2]);
            float ty = ry + 20;
            int rank = Protocol.toInt(r[0], 0);
            // Ranks 1 to 3 get gold, silver and bronze. A rank that does not parse becomes 0 and
            // stays light gray.
            game.font.setColor(rank == 1 ? new Color(1f, 0.84f, 0.2f, 1) : rank == 2 ? new Color(0.85f, 0.85f, 0.9f, 1)
                    : rank == 3 ? new Color(0.85f, 0.55f, 0.3f, 1) : Color.LIGHT_GRAY);
            game.font.draw(game.batch, r[0], x + cols[0], ty);
            game.batch.draw(game.art.character(pc, Art.outfitFor(r[1]), Protocol.Dir.S, 0), x + cols[1] - 4, ry, 28, 28);
            game.font.setColor(isMe ? Color.GOLD : Color.WHITE);
            game.font.draw(game.batch, r[1], x + cols[1] + 28, ty);
            if ("1".equals(r[5])) { // online dot
                game.batch.setColor(0.3f, 0.9f, 0.35f, 1);
                layout.setText(game.font, r[1]);
                // The dot follows the name width, measured at the current 0.9 scale.
                game.batch.draw(game.white, x + cols[1] + 34 + layout.width, ty - 9, 6, 6);
                game.batch.setColor(Color.WHITE);
            }
            game.font.setColor(0.75f, 0.85f, 1f, 1);
            game.font.draw(game.batch, pc.displayName, x + cols[2], ty);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, r[3], x + cols[3], ty);
            game.font.setColor(1f, 0.85f, 0.2f, 1);
            game.font.draw(game.batch, Protocol.shortNum(Protocol.toLong(r[4], 0L)), x + cols[4], ty);
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Top 50   green dot = online   Mouse wheel: scroll   "
                + keys().name(Keybinds.Action.RANKINGS) + " or Esc: close", x + 16, y + 18);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    // --- Monster stats (per-creature kill counters) -------------------------

    private void toggleKills() {
        killsOpen = !killsOpen;
        if (killsOpen) {
            killsAge = 0;
            killsScroll = 0;
            conn.send("KILLS");
        }
    }

    private void drawKills() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float w = Math.min(520, W - 40), h = Math.min(540, H - 60);
        float x = (W - w) / 2, y = (H - h) / 2;
        killsRect[0] = x;
        killsRect[1] = y;
        killsRect[2] = w;
        killsRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Monster stats", x + 16, y + h - 14);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        // A negative killsTotal means the list has not arrived yet; the header stays blank and the
        // body reads "Loading...".
        String total = killsTotal >= 0 ? "Total defeated: " + Protocol.shortNum(killsTotal) : "";
        layout.setText(game.font, total);
        game.font.draw(game.batch, total, x + w - 16 - layout.width, y + h - 18);

        float listTop = y + h - 52, listBottom = y + 30, rowH = 32;
        float countX = x + w - 24; // right edge the kill count aligns to
        killRowRects.clear();
        killRowData.clear();
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Creature", x + 52, listTop);
        layout.setText(game.font, "Kills");
        game.font.draw(game.batch, "Kills", countX - layout.width, listTop);
        float maxScroll = Math.max(0, killList.size() * rowH - (listTop - listBottom - 14));
        killsScroll = Math.min(killsScroll, maxScroll);
        if (killList.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, killsTotal < 0 ? "Loading..." : "No creatures defeated yet. Go hunting!",
                    x + 20, listTop - 30);
        }
        for (int i = 0; i < killList.size(); i++) {
            String[] r = killList.get(i);
            if (r.length < 4) continue;
            float ry = listTop - 12 - (i + 1) * rowH + killsScroll;
            if (ry + rowH > listTop - 8 || ry < listBottom) continue;
            // killRowRects and killRowData grow together and hold only rows that are drawn, so
            // their indexes do not match killList indexes once the list scrolls.
            killRowRects.add(new float[]{x + 8, ry, w - 16, rowH - 2});
            killRowData.add(r);
            if (i % 2 == 0) {
                game.batch.setColor(1, 1, 1, 0.04f);
                game.batch.draw(game.white, x + 8, ry, w - 16, rowH - 2);
            }
            game.batch.setColor(Color.WHITE);
            int rank = Protocol.toInt(r[1], 0);
            // Art is looked up only for keys that Creatures.byKey knows; other rows show no icon.
            Texture tex = Creatures.byKey(r[2]) != null ? game.art.creature(r[2], false) : null;
            if (tex != null) {
                // The sprite is scaled to fit 28x28 while keeping its aspect ratio. For example,
                // 56x40 gives s = 0.5 and is drawn at 28x20.
                float s = Math.min(28f / tex.getWidth(), 28f / tex.getHeight());
                game.batch.draw(tex, x + 14, ry + 1, tex.getWidth() * s, tex.getHeight() * s);
            }
            float ty = ry + 21;
            game.font.setColor(Labyrinths.isBoss(rank) ? new Color(1f, 0.55f, 0.95f, 1)
                    : rank == 4 ? new Color(0.75f, 0.75f, 0.8f, 1) : Color.WHITE);
            game.font.draw(game.batch, r[0], x + 52, ty);
            if (rank > 0) { // skull badge at the name
                Texture sk = game.art.skull(rank);
                if (sk != null) {
                    layout.setText(game.font, r[0]);
                    game.batch.setColor(Color.WHITE);
                    // The boss skull is taller (14x20) and sits lower than the 16x16 rank skull,
                    // so both stay centered on the row.
                    if (Labyrinths.isBoss(rank)) {
                        game.batch.draw(sk, x + 58 + layout.width, ry + 4, 14, 20);
                    } else {
                        game.batch.draw(sk, x + 58 + layout.width, ry + 7, 16, 16);
                    }
                }
            }
            String n = Protocol.shortNum(Protocol.toLong(r[3], 0L));
            game.font.setColor(1f, 0.85f, 0.2f, 1);
            layout.setText(game.font, n);
            game.font.draw(game.batch, n, countX - layout.width, ty);
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, Touch.on()
                ? "Tap a creature: details   Drag: scroll   Back: close"
                : "Click a creature: details   Mouse wheel: scroll   "
                + keys().name(Keybinds.Action.MONSTER_STATS) + " or Esc: close", x + 16, y + 18);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        // The popup is drawn after the list so it covers the rows beneath it.
        if (killDetail != null) {
            drawKillDetail(killDetail);
        } else {
            Arrays.fill(killDetailRect, 0); // closed: no popup hit area
        }
    }

    /** Codex display name for a row: the plain creature name for rank 0 or when k is unset,
     *  the labyrinth's boss name for a boss, else the ranked name. */
    private String codexName(CodexCreature row) {
        CreatureType c = row.type();
        boolean boss = Labyrinths.isBoss(row.rank());
        // Integer.MIN_VALUE in k marks it unset. A boss's k maps to a boss index through -1 - k,
        // so k = -1 gives 0 and k = -3 gives 2.
        return (row.rank() == 0 || row.k() == Integer.MIN_VALUE) ? c.name
                : boss ? row.lab().bossNameFor(-1 - row.k()) : Labyrinths.nameFor(c, row.rank());
    }


    /** Level span of a codex row as {min, max}. */
    private int[] codexLevels(CodexCreature row) {
        CreatureType c = row.type();
        // With no labyrinth or an unset k, the creature's own level is both ends of the span.
        if (row.lab() == null || row.k() == Integer.MIN_VALUE) {
            return new int[]{c.level, c.level};
        }
        if (Labyrinths.isBoss(row.rank())) {
            return new int[]{row.lab().bossLevel(), row.lab().bossLevel()};
        }
        return row.lab().levelRange(row.k(), row.rank());
    }

    /** Resolve a creature-detail request to a codex row: among rows with the given key and rank,
     *  the one whose display name matches, else the first such row (null if none). */
    private CodexCreature codexRowFor(String name, int rank, String key) {
        CodexCreature any = null;
        for (CodexCreature row : codexCreatures()) {
            if (!row.type().key.equals(key) || row.rank() != rank) continue;
            // An exact display-name match returns at once; otherwise the first row with this key
            // and rank is kept as the fallback.
            if (codexName(row).equals(name)) return row;
            if (any == null) any = row;
        }
        return any;
    }


    /** Base-stat multipliers of a codex row, HP multiplier first. */
    private double[] codexMuls(CodexCreature row) {
        // The unset-k check must stay ahead of the null-lab check, so an unset row gets 33.6 HP
        // and 60 XP even when it has no labyrinth.
        if (row.k() == Integer.MIN_VALUE) return new double[]{33.6, 60.0};
        if (row.lab() == null) return new double[]{1.0, 1.0};
        if (Labyrinths.isBoss(row.rank())) {
            // Boss multipliers are HP 14, or 22.4 in a deep labyrinth (14 * 1.6), and XP 30.
            return new double[]{14.0 * (row.lab().deep() ? 1.6 : 1.0), 30.0};
        }
        // The rank indexes RANK_HP and RANK_XP directly, so it must lie within both arrays or this
        // throws.
        return new double[]{Labyrinths.RANK_HP[row.rank()], Labyrinths.RANK_XP[row.rank()]};
    }

    /** A single number when lo == hi, else "lo - hi". */
    private static String range(long lo, long hi) {
        // For example, range(5, 5) gives one number and range(3, 7) gives "3 - 7", both through
        // shortNum.
        return lo == hi ? Protocol.shortNum(lo) : Protocol.shortNum(lo) + " - " + Protocol.shortNum(hi);
    }

}
