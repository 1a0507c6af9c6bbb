package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.Protocol;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;

    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    // ---------- world news ----------
    private final List<String[]> news;
    private boolean newsOpen;
    private boolean newsEdit;
    private float newsScroll;
    private float newsMaxScroll;
    private int newsDeleteAsk;
    private int newsField;                 // 0 patch, 1 title, 2 text
    private final StringBuilder newsPatch;
    private final StringBuilder newsTitle;
    private final StringBuilder newsText;
    private String newsError;
    private final float[] newsRect;
    private final float[] newsCloseRect;
    private final float[] newsNewRect;
    private final float[] newsEditRect;
    private final float[] newsPostRect;
    private final float[] newsCancelRect;
    private final float[][] newsFieldRects;
    private final List<float[]> newsDelRects;
    private final List<Integer> newsDelIds;

    private String[] newsPopup;
    private final float[] newsPopupRect;
    private final float[] newsPopupRead;
    private final float[] newsPopupClose;

    // ---------- gold transfer dialog ----------
    private boolean goldOpen;
    private boolean goldConfirm;
    private int goldField;                 // 0 name, 1 amount
    private final StringBuilder goldName;
    private final StringBuilder goldAmount;
    private String goldError;
    private long gold;
    private boolean typing;
    private float time;

    /* ---------------- world news ---------------- */

    // A click while the news panel is open.  In edit mode the editor
    // takes it all.
    private void newsClick(float x, float y) {
        // In edit mode the editor covers the panel, so the early return keeps clicks from reaching
        // panel buttons underneath.
        if (newsEdit) {
            if (inside(newsPostRect, x, y)) {
                newsPost();
            } else if (inside(newsCancelRect, x, y)) {
                newsEdit = false;
            } else {
                // The three boxes follow the order of newsField: patch, title, text.
                for (int i = 0; i < 3; i++) {
                    if (inside(newsFieldRects[i], x, y)) {
                        newsField = i;
                    }
                }
            }
            return;
        }
        // Close and New lie inside the panel, so they must be tested before the off-panel check
        // and the delete buttons.
        if (inside(newsCloseRect, x, y)) {
            newsOpen = false;
        } else if (isGm() && inside(newsNewRect, x, y)) {
            openNewsEditor();
        } else if (!inside(newsRect, x, y)) {
            newsOpen = false;        // clicking off the panel closes it
        } else {
            // Only delete buttons registered in the last drawn frame can match.
            for (int i = 0; i < newsDelRects.size(); i++) {
                if (inside(newsDelRects.get(i), x, y)) {
                    int id = newsDelIds.get(i);
                    // deleting takes two clicks: the first asks, the
                    // second sends the request
                    if (newsDeleteAsk == id) {
                        conn.send("NEWS", "delete", id);
                        newsDeleteAsk = -1;
                    } else {
                        // newsDeleteAsk holds the id waiting for its second click; -1 means none.
                        newsDeleteAsk = id;
                    }
                    return;
                }
            }
            // A click anywhere else in the panel cancels a pending delete.
            newsDeleteAsk = -1;
        }
    }

    // Break text into lines no wider than the given pixel width.  The
    // current font scale is in force while measuring.
    private List<String> wrapText(String text, float width) {
        List<String> out = new ArrayList<>();
        // The limit of -1 keeps trailing empty paragraphs, so text ending in a newline gives an
        // empty last line. An empty paragraph also yields one empty line, since splitting "" on
        // spaces gives one empty word.
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String trial = line.length() == 0 ? word : line + " " + word;
                layout.setText(game.font, trial);
                // A first word is kept even when it is already too wide; the letter-breaking loop
                // below splits it.
                if (layout.width > width && line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(trial);
                }
                // a single word can be wider than the line, so breaking has
                // to reach the letters as well as the spaces
                layout.setText(game.font, line);
                while (layout.width > width && line.length() > 1) {
                    int cut = line.length() - 1;
                    // The cut never goes below one character, so every pass removes at least one
                    // letter and the loop always ends. Example: if five letters fit, a
                    // twelve-letter word becomes 5, 5 and then 2.
                    while (cut > 1) {
                        layout.setText(game.font, line.substring(0, cut));
                        if (layout.width <= width) {
                            break;
                        }
                        cut--;
                    }
                    out.add(line.substring(0, cut));
                    line.delete(0, cut);
                    layout.setText(game.font, line);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    // The news panel: title, then every update newest first with its
    // wrapped text.  The list scrolls inside the panel; the GM's editor
    // is drawn over it.
    private void drawNews() {
        // Hit areas are cleared every frame, so nothing from an earlier frame survives when the
        // panel is closed or a button isn't drawn this time.
        Arrays.fill(newsRect, 0f);
        Arrays.fill(newsCloseRect, 0f);
        Arrays.fill(newsNewRect, 0f);
        Arrays.fill(newsEditRect, 0f);
        Arrays.fill(newsPostRect, 0f);
        Arrays.fill(newsCancelRect, 0f);
        for (float[] r : newsFieldRects) {
            Arrays.fill(r, 0f);
        }
        newsDelRects.clear();
        newsDelIds.clear();
        if (!newsOpen) {
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        // Turns the pointer's screen position into UI coordinates, so hover checks compare against
        // the same space the rects use.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mx = tmp.x, my = tmp.y;

        // dim everything behind the panel
        game.batch.setColor(0f, 0f, 0f, 0.55f);
        game.batch.draw(game.white, 0, 0, W, H);

        // Capped at 640 px with at least 20 px each side. Example: W = 500 gives w = 460 and x =
        // 20.
        float w = Math.min(640f, W - 40f);
        float h = Math.min(H - 40f, 600f);
        float x = (W - w) / 2f, y = (H - h) / 2f;
        float top = y + h;
        newsRect[0] = x;
        newsRect[1] = y;
        newsRect[2] = w;
        newsRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.10f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);

        game.font.getData().setScale(1.5f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Updates", x + 20, top - 16f);
        game.font.getData().setScale(1f);

        float[] cr = {x + w - 40f, top - 40f, 28f, 28f};
        System.arraycopy(cr, 0, newsCloseRect, 0, 4);
        boolean overX = inside(cr, mx, my);
        game.batch.setColor(overX ? new Color(0.6f, 0.2f, 0.16f, 1f)
                : new Color(0.25f, 0.12f, 0.12f, 1f));
        game.batch.draw(game.white, cr[0], cr[1], cr[2], cr[3]);
        game.batch.setColor(Color.WHITE);
        layout.setText(game.font, "X");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "X", cr[0] + (cr[2] - layout.width) / 2f, cr[1] + 20f);

        if (isGm()) {
            float[] nr = {x + w - 200f, top - 40f, 150f, 28f};
            System.arraycopy(nr, 0, newsNewRect, 0, 4);
            boolean over = inside(nr, mx, my);
            Color c = new Color(0.55f, 0.42f, 0.12f, 1f);
            game.batch.setColor(over ? c.cpy().mul(1.3f, 1.3f, 1.3f, 1f) : c);
            game.batch.draw(game.white, nr[0], nr[1], nr[2], nr[3]);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, "+ New update");
            game.font.draw(game.batch, "+ New update", nr[0] + (nr[2] - layout.width) / 2f, nr[1] + 20f);
        }

        float rx = x + 14f, ry = top - 52f, rw = w - 28f;
        game.batch.setColor(0.7f, 0.55f, 0.25f, 0.6f);
        game.batch.draw(game.white, rx, ry, rw, 1f);
        game.batch.setColor(Color.WHITE);

        float areaTop = top - 60f;
        float areaBottom = y + 14f;
        // The scroll offset starts drawing above the list area, so a larger offset moves rows up
        // and into view from below.
        float cy = areaTop + newsScroll;     // shifted up by the scroll offset
        float contentStart = cy;
        if (news.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, isGm() ? "No updates yet. Press + New update to write the first one." : "No updates yet.", x + 20, areaTop - 20f);
        }
        // Drawn from the last entry back, so later entries appear on top.
        for (int i = news.size() - 1; i >= 0; i--) {
            String[] n = news.get(i);
            int id = Protocol.toInt(n[0], 0);
            // each row is drawn only where it lies inside the list area

            cy -= 24f;
            // Rows outside the area are skipped but still move cy, so the scroll height counts
            // every entry.
            if (cy <= areaTop && cy - 18f >= areaBottom) {
                game.font.getData().setScale(1.15f);
                layout.setText(game.font, n[1] + "   " + n[3]);
                float room = w - 160f;
                if (layout.width > room) {
                    // Shrinks the heading so it fits; the 160 px kept back leaves room for the
                    // small right-hand field. Example: 600 px wide at 1.15 with 480 px of room
                    // gives 0.92.
                    game.font.getData().setScale(1.15f * room / layout.width);
                }
                game.font.setColor(Color.GOLD);
                game.font.draw(game.batch, n[1], x + 20, cy + 18f);
                layout.setText(game.font, n[1] + "   ");
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, n[3], x + 20 + layout.width, cy + 18f);
                game.font.getData().setScale(0.8f);
                layout.setText(game.font, n[2]);
                game.font.setColor(Color.GRAY);
                game.font.draw(game.batch, n[2], x + w - 20 - layout.width, cy + 16f);
            }

            game.font.getData().setScale(0.85f);
            // Literal backslash-n sequences in the body become line breaks. A GM's lines are 70 px
            // narrower to leave room for the delete button.
            List<String> lines = wrapText(n[4].replace("\\n", "\n"), w - 40f - (isGm() ? 70 : 0));
            // wrapText("") still returns one empty line; clearing it lets an empty body take no
            // rows.
            if (n[4].isEmpty()) {
                lines.clear();
            }
            if (isGm() && lines.size() < 2) {
                // keep room for the delete button beside a short body
                cy -= 22 - lines.size() * 18 + 4;
            }
            cy -= 6f;
            for (String line : lines) {
                cy -= 18f;
                if (cy <= areaTop - 4f && cy - 4f >= areaBottom) {
                    game.font.setColor(new Color(0.85f, 0.85f, 0.9f, 1f));
                    game.font.draw(game.batch, line, x + 20, cy + 14f);
                }
            }
            if (isGm()) {
                float[] dr = {x + w - 84f, cy + 2f, 64f, 20f};
                // only draw and register the button when it lies fully
                // inside the list area
                if (dr[1] >= areaBottom && dr[1] + dr[3] <= areaTop) {
                    boolean ask = newsDeleteAsk == id;
                    boolean over = inside(dr, mx, my);
                    Color c = ask ? new Color(0.75f, 0.2f, 0.15f, 1f)
                            : new Color(0.35f, 0.14f, 0.12f, 1f);
                    game.batch.setColor(over ? c.cpy().mul(1.3f, 1.3f, 1.3f, 1f) : c);
                    game.batch.draw(game.white, dr[0], dr[1], dr[2], dr[3]);
                    game.batch.setColor(Color.WHITE);
                    game.font.getData().setScale(0.75f);
                    String t = ask ? "Sure?" : "Delete";
                    layout.setText(game.font, t);
                    game.font.setColor(Color.WHITE);
                    game.font.draw(game.batch, t, dr[0] + (dr[2] - layout.width) / 2f, dr[1] + 15f);
                    newsDelRects.add(dr);
                    newsDelIds.add(id);
                }
            }
            cy -= 14f;
            if (cy <= areaTop && cy >= areaBottom) {
                game.batch.setColor(0.3f, 0.3f, 0.42f, 1f);
                game.batch.draw(game.white, x + 20, cy + 6f, w - 40f, 1f);
                game.batch.setColor(Color.WHITE);
            }
        }

        // Content height minus visible height. Example: 900 px of entries in a 526 px area allows
        // 374 px of scroll.
        newsMaxScroll = Math.max(0f, contentStart - cy - (areaTop - areaBottom));
        // Pulls the offset back when the content shrinks, for example after a delete or a resize.
        newsScroll = Math.min(newsScroll, newsMaxScroll);
        if (newsMaxScroll > 0f) {
            game.font.getData().setScale(0.75f);
            game.font.setColor(Color.GRAY);
            String hint = newsScroll < newsMaxScroll ? "Scroll for more" : "";
            layout.setText(game.font, hint);
            game.font.draw(game.batch, hint, x + (w - layout.width) / 2f, y + 12f);
        }

        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);

        // The editor is drawn last so it sits over the list.
        if (newsEdit) {
            drawNewsEditor(mx, my);
        }
    }

    // Pop-up for a new update, hidden while the news panel is open.
    // Shows at most four lines of the text.
    private void drawNewsPopup() {
        Arrays.fill(newsPopupRect, 0f);
        Arrays.fill(newsPopupRead, 0f);
        Arrays.fill(newsPopupClose, 0f);
        // Hit areas are zeroed first so a hidden pop-up can't take clicks.
        if (newsPopup == null || newsOpen) {
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float w = Math.min(480f, W - 40f);
        game.font.getData().setScale(0.85f);
        List<String> lines = wrapText(newsPopup[4].replace("\\n", "\n"), w - 40f);
        if (newsPopup[4].isEmpty()) {
            lines.clear();
        }
        // At most four lines show; a fifth or later is marked by " ..." on the fourth.
        int shown = Math.min(4, lines.size());
        if (lines.size() > 4) {
            lines.set(3, lines.get(3) + " ...");
        }
        // 128 px of fixed parts plus 18 per line. Example: four lines give 200.
        float h = 96 + 32 + shown * 18;
        float x = (W - w) / 2f, y = H - 70f - h;   // near the top of the screen
        float top = y + h;
        System.arraycopy(new float[]{x, y, w, h}, 0, newsPopupRect, 0, 4);
        // Outline brightness swings between 0.5 and 1.0.
        float pulse = 0.75f + 0.25f * MathUtils.sin(time * 4f);
        game.batch.setColor(0.07f, 0.06f, 0.10f, 0.97f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(pulse, 0.7f * pulse, 0.2f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.85f);
        game.font.setColor(new Color(1f, 0.45f, 0.35f, 1f));
        game.font.draw(game.batch, "NEW UPDATE!", x + 20, top - 14f);
        game.font.getData().setScale(1.2f);
        layout.setText(game.font, newsPopup[1] + "  " + newsPopup[3]);
        if (layout.width > w - 40f) {
            game.font.getData().setScale(1.2f * (w - 40f) / layout.width);
        }
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, newsPopup[1], x + 20, top - 36f);
        layout.setText(game.font, newsPopup[1] + "  ");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, newsPopup[3], x + 20 + layout.width, top - 36f);
        game.font.getData().setScale(0.85f);
        game.font.setColor(new Color(0.85f, 0.85f, 0.9f, 1f));
        for (int i = 0; i < shown; i++) {
            game.font.draw(game.batch, lines.get(i), x + 20, top - 70f - i * 18);
        }
        game.font.getData().setScale(1f);

        float bw = 130f, bh = 32f, by = y + 14f;
        float[][] rects = {newsPopupRead, newsPopupClose};
        String[] labels = {"Read more", "Close"};
        Color[] colors = {new Color(0.55f, 0.42f, 0.12f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            // The two buttons sit either side of the centre with a 16 px gap.
            float bx = x + w / 2f + (i == 0 ? -bw - 8f : 8f);
            rects[i][0] = bx;
            rects[i][1] = by;
            rects[i][2] = bw;
            rects[i][3] = bh;
            boolean hover = inside(rects[i], tmp.x, tmp.y);
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2f, by + 22f);
        }
        game.font.setColor(Color.WHITE);
    }

    // Editor for a new update: patch, title and description boxes; the
    // active box is outlined and shows the caret.
    private void drawNewsEditor(float mx, float my) {
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, 0, 0, W, H);
        float w = Math.min(560f, W - 40f);
        float h = Math.min(H - 40f, 470f);
        float x = (W - w) / 2f, y = (H - h) / 2f;
        float top = y + h;
        System.arraycopy(new float[]{x, y, w, h}, 0, newsEditRect, 0, 4);
        game.batch.setColor(0.07f, 0.07f, 0.11f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "New update", x + 20, top - 16f);

        String[] labels = {"Patch", "Title", "Description"};
        StringBuilder[] boxes = {newsPatch, newsTitle, newsText};
        // The description takes what's left but never less than 80 px. Example: h = 470 gives 150.
        float[] heights = {36f, 36f, Math.max(80f, h - 320f)};
        float by = top - 70f;
        // The caret blinks, on and off for 500 ms each.
        boolean caretOn = System.currentTimeMillis() / 500 % 2 == 0;
        for (int i = 0; i < 3; i++) {
            game.font.getData().setScale(0.85f);
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, labels[i], x + 20, by);
            by -= 16f + heights[i];
            float[] r = newsFieldRects[i];
            r[0] = x + 20;
            r[1] = by;
            r[2] = w - 40f;
            r[3] = heights[i];
            boolean active = newsField == i;
            game.batch.setColor(0.13f, 0.13f, 0.19f, 1f);
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(active ? new Color(1f, 0.8f, 0.35f, 1f)
                    : new Color(0.35f, 0.35f, 0.5f, 1f));
            rectOutline(r[0], r[1], r[2], r[3], active ? 2f : 1f);
            game.batch.setColor(Color.WHITE);

            String caret = (active && caretOn) ? "|" : "";
            game.font.setColor(Color.WHITE);
            if (i < 2) {
                game.font.getData().setScale(1.1f);
                game.font.draw(game.batch, boxes[i] + caret, r[0] + 10, r[1] + 25f);
            } else {
                // the body wraps inside its box, and pins the newest line
                // (and the caret) to the bottom
                game.font.getData().setScale(0.9f);
                // The caret is added before wrapping so it moves with the text.
                List<String> lines = wrapText(boxes[i] + caret, r[2] - 20f);
                // Example: a 150 px box holds (150 - 12) / 19 = 7 lines.
                int fit = (int) ((r[3] - 12f) / 19f);
                // Only the last lines that fit are shown, keeping the newest text in view.
                int from = Math.max(0, lines.size() - fit);
                for (int k = from; k < lines.size(); k++) {
                    game.font.draw(game.batch, lines.get(k), r[0] + 10f, r[1] + r[3] - 10f - (k - from) * 19);
                }
            }
            by -= 22f;
        }
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        String hint = "Tab: next box    Enter in the description: new line    " + newsText.length() + "/590";
        game.font.draw(game.batch, hint, x + 20, by + 8f);

        // newsError must never be null here; an empty string means no error.
        if (!newsError.isEmpty()) {
            game.font.getData().setScale(0.85f);
            game.font.setColor(new Color(1f, 0.45f, 0.4f, 1f));
            layout.setText(game.font, newsError);
            game.font.draw(game.batch, newsError, x + (w - layout.width) / 2f, y + 72f);
        }

        game.font.getData().setScale(1f);
        float bw = 160f, bh = 38f, bby = y + 18f;
        float[][] rects = {newsPostRect, newsCancelRect};
        String[] bl = {"Post update", "Cancel"};
        Color[] colors = {new Color(0.55f, 0.42f, 0.12f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            float bx = x + w / 2f + (i == 0 ? -bw - 10f : 10f);
            rects[i][0] = bx;
            rects[i][1] = bby;
            rects[i][2] = bw;
            rects[i][3] = bh;
            boolean hover = inside(rects[i], mx, my);
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, bby, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, bl[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, bl[i], bx + (bw - layout.width) / 2f, bby + 25f);
        }
        game.font.setColor(Color.WHITE);
    }

    // Open the dialog with the name prefilled; with a name given, jump
    // straight to the amount field.
    private void openGoldTransfer(String name) {
        goldOpen = true;
        goldConfirm = false;
        goldError = "";
        goldName.setLength(0);
        goldName.append(name);
        goldAmount.setLength(0);
        // A prefilled name skips to the amount field.
        goldField = name.isEmpty() ? 0 : 1;
        typing = false;
        closeMenu();
    }

    private long goldAmountValue() {
        try {
            // Empty, non-numeric or out-of-range input gives 0, which goldNext rejects as no
            // amount.
            return goldAmount.length() == 0 ? 0 : Long.parseLong(goldAmount.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Check what's been typed; an error stays in the dialog and moves to
    // the faulty field, a clean pass moves on to the confirmation step.
    private void goldNext() {
        String name = goldName.toString().trim();
        long amount = goldAmountValue();
        Avatar me = avatars.get(myId);
        goldError = "";
        // Checks run in field order, so the first problem found is the one shown and its field
        // gets the focus.
        if (name.length() < 3) {
            goldError = "Type the player's name.";
            goldField = 0;
        } else if (me != null && name.equalsIgnoreCase(me.name)) {
            goldError = "You can't send gold to yourself.";
            goldField = 0;
        } else if (amount <= 0) {
            goldError = "Type how much gold to send.";
            goldField = 1;
        } else if (amount > gold) {
            // The grouped format shows, for example, 12500 as 12,500.
            goldError = "You only have " + String.format("%,d", gold) + " gold.";
            goldField = 1;
        } else {
            goldConfirm = true;
        }
    }

    // The transfer goes out as a chat command.
    private void goldSend() {
        // The name is trimmed and the amount parsed again at send time.
        conn.send("SAY", "/sendgold " + goldName.toString().trim() + " " + goldAmountValue());
        // The dialog closes as soon as the command is sent; no reply is awaited here.
        goldOpen = false;
        goldConfirm = false;
    }

}
