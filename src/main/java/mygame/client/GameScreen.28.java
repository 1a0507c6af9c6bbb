package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import mygame.shared.Islands;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Protocol;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;

    private final ExtendViewport worldView = new ExtendViewport(640f, 480f, worldCam);
    private final ScreenViewport uiView    = new ScreenViewport();
    // UI scale factor from Touch.uiScale; the UI viewport uses its inverse as units-per-pixel.
    private float uiScaleNow = 1f;

    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private int level;
    private int[] bag;
    private int[] bagCount;

    /** true = sell tab, false = buy tab of the shop window. */
    private boolean shopSelling;
    private final float[] buyTab;
    private final float[] sellTab;
    private final List<float[]> sellRects;
    private final List<Integer> sellSlots;   // bag slots matching shopKind
    private long gold;
    private int[] depot;
    private int[] depotCount;
    private final float[][] depotRects;
    private int windowIsland;
    private final List<ItemType> shopItems;
    private String shopKind;
    private final float[] sellAllRect;
    // Sell tab's "Sell all": while > 0 it is armed and the next click confirms.
    private float sellAllArmed;
    private String shopTitle;
    private final List<float[]> shopRects;
    private final float[][] travelRects;
    private final float[] windowRect; // bounds of the open window panel
    private Texture minimap;
    private Texture joyDisc;
    private final Map<String, Texture> touchIcons;

    private void drawShop() {
        int cols = 6;
        float cellH = 58f;
        // Rebuilt every frame from the bag, so it always matches current contents; only items
        // whose shopKind equals this shop's kind are offered.
        sellSlots.clear();
        for (int i = 0; i < bag.length; i++) {
            ItemType b = Items.get(bag[i]);
            if (b != null && b.shopKind().equals(shopKind)) {
                sellSlots.add(i);
            }
        }
        int count = shopSelling ? Math.max(sellSlots.size(), 1) : shopItems.size();
        // Height as many 62-unit rows as fit below a 170-unit header and footer, but never fewer
        // than 3; e.g. a 600-high UI gives (600 - 170) / 62 = 6 rows.
        int maxRows = Math.max(3, (int) ((uiView.getWorldHeight() - 170f) / (cellH + 4f)));
        // Rows are sized from the larger of both lists (at least 12 items, so at least 2 rows), so
        // the panel keeps its size when switching tabs; items past maxRows are not drawn.
        int rows = Math.min(maxRows, (Math.max(shopItems.size(), Math.max(sellSlots.size(), 12)) + cols - 1) / cols);
        // Six 40-unit cells with 4-unit gaps plus 8 padding each side: 6 * 44 - 4 + 16 = 276.
        float w = cols * 44f - 4f + 16f;
        float h = 92f + rows * (cellH + 4f) + 26f + 34f;
        // Sits left of the 232-wide side panel with 8-unit margins on each side.
        float x = uiView.getWorldWidth() - 232f - 8f - w - 8f;
        float top = uiView.getWorldHeight() - 8f;
        // Rewritten every frame so it always holds the bounds of the window drawn last.
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;

        // Backdrop + border
        game.batch.setColor(0.07f, 0.06f, 0.04f, 0.97f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.6f, 0.45f, 0.2f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, shopTitle, x + 8, top - 8);
        game.font.setColor(1f, 0.85f, 0.2f, 1f);
        String goldText = Protocol.shortNum(gold) + " gold";
        layout.setText(game.font, goldText);
        game.font.draw(game.batch, goldText, x + w - 8 - layout.width, top - 8);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mouseX = tmp.x;
        float mouseY = tmp.y;

        // Buy / Sell tabs
        float tabW = (w - 16 - 6) / 2f, tabY = top - 62;
        drawTab(buyTab, "Buy", x + 8, tabY, tabW, !shopSelling, mouseX, mouseY);
        drawTab(sellTab, "Sell", x + 8 + tabW + 6, tabY, tabW, shopSelling, mouseX, mouseY);

        // — grid: buy stock, or sellable bag items —
        shopRects.clear();
        sellRects.clear();
        float gridTop = tabY - 8;
        ItemType hover = null; String hoverText = null;
        // Only visible cells get hit rects, so index i in shopRects or sellRects matches index i
        // in shopItems or sellSlots.
        for (int i = 0; i < Math.min(rows * cols, shopSelling ? sellSlots.size() : count); i++) {
            int col = i % cols, row = i / cols;
            float cx = x + 8 + col * 44f, cy = gridTop - cellH - row * (cellH + 4);
            float[] cell = { cx, cy + 18, 40f, 40f };
            float[] hit = { cx, cy, 40f, cellH };
            ItemType it;
            int price;
            Color priceColor;
            if (shopSelling) {
                int slot = sellSlots.get(i);
                it = Items.get(bag[slot]);
                sellRects.add(hit);
                drawCell(cell, it.id, null);
                drawStackCount(cell, bagCount[slot]);
                price = Items.sellPrice(it);
                priceColor = new Color(0.5f, 0.95f, 0.5f, 1f);
            } else {
                it = shopItems.get(i);
                shopRects.add(hit);
                drawCell(cell, it.id, null);
                price = Items.price(it);
                priceColor = price <= gold ? new Color(1f, 0.85f, 0.2f, 1f) : new Color(0.6f, 0.45f, 0.35f, 1f);
            }
            game.font.getData().setScale(0.75f);
            // Large prices show whole thousands, truncated: 12345 becomes "12k".
            String ps = price >= 10000 ? (price / 1000) + "k" : String.valueOf(price);
            layout.setText(game.font, ps);
            game.font.setColor(priceColor);
            game.font.draw(game.batch, ps, cx + (40f - layout.width) / 2, cy + 14);
            game.font.getData().setScale(1f);
            if (inside(hit, mouseX, mouseY)) {
                hover = it;
                hoverText = shopSelling ? "Sell for " + price + " gold" : "Buy for " + price + " gold";
            }
        }
        if (shopSelling && sellSlots.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Nothing in your backpack to sell here.", x + 8, gridTop - 24);
        }

        // — sell-all bar (sell tab; between grid and footer) —
        Arrays.fill(sellAllRect, 0f);
        if (shopSelling && !sellSlots.isEmpty()) {
            long total = 0;
            for (int slot : sellSlots) {
                // Summed as long so large stacks cannot overflow int; a count of 0 is still valued
                // as one item.
                total += (long) Items.sellPrice(Items.get(bag[slot])) * Math.max(1, bagCount[slot]);
            }
            // The label shows the armed state; the confirming click itself is handled elsewhere
            // using sellAllRect.
            String lbl = sellAllArmed > 0 ? "Click again to sell all" : "Sell all  (" + total + " gold)";
            float bw = w - 16, bh = 28, by = top - h + 8 + 22;
            sellAllRect[0] = x + 8; sellAllRect[1] = by; sellAllRect[2] = bw; sellAllRect[3] = bh;
            game.batch.setColor(sellAllArmed > 0 ? new Color(0.6f, 0.3f, 0.12f, 1f)
                      : inside(sellAllRect, mouseX, mouseY) ? new Color(0.3f, 0.55f, 0.25f, 1f)
                      : new Color(0.22f, 0.42f, 0.18f, 1f));
            game.batch.draw(game.white, sellAllRect[0], by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, lbl);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, lbl, sellAllRect[0] + (bw - layout.width) / 2, by + 20);
        }

        // Footer: hint, then the tooltip over everything.
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, shopSelling ? "Click: sell one   Esc: close" : "Click: buy   Esc: close",
            x + 8, top - h + 8 + 8);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (hover != null) drawTooltip(hover, hoverText);
    }

    /**
     * Also stores the tab's bounds in rect, so click handling uses the same geometry that is
     * drawn.
     */
    private void drawTab(float[] rect, String label, float x, float y, float w, boolean active, float mx, float my) {
        rect[0] = x; rect[1] = y; rect[2] = w; rect[3] = 26f;
        boolean hover = inside(rect, mx, my);
        game.batch.setColor(active ? new Color(0.42f, 0.3f, 0.12f, 1f)
                : hover ? new Color(0.22f, 0.18f, 0.12f, 1f) : new Color(0.13f, 0.11f, 0.08f, 1f));
        game.batch.draw(game.white, x, y, w, 26f);
        game.batch.setColor(active ? new Color(1f, 0.8f, 0.35f, 1f) : new Color(0.4f, 0.32f, 0.2f, 1f));
        rectOutline(x, y, w, 26f, 1f);
        game.batch.setColor(Color.WHITE);
        layout.setText(game.font, label);
        game.font.setColor(active ? Color.GOLD : Color.LIGHT_GRAY);
        game.font.draw(game.batch, label, x + (w - layout.width) / 2, y + 19);
        game.font.setColor(Color.WHITE);
    }

    private void drawStorage() {
        int cols = 10;
        // Storage always has 50 slots in 10 columns, so 5 rows; depot and depotCount must hold at
        // least 50 entries.
        int rows = 50 / cols;
        // 10 * 44 - 4 + 16 = 456 wide and 62 + 5 * 44 + 30 = 312 high.
        float w = cols * 44f - 4f + 16f, h = 62f + rows * 44f + 30f;
        float panelW = 232f;
        // Clamped to an 8-unit margin, so on narrow screens it may overlap the side panel rather
        // than leave the screen.
        float x = Math.max(8f, uiView.getWorldWidth() - panelW - 8f - w - 8f);
        float top = uiView.getWorldHeight() - 8f;
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;

        game.batch.setColor(0.05f, 0.07f, 0.06f, 0.97f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.4f, 0.65f, 0.4f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);

        // Header: title, slot count, subtitle.
        int used = 0;
        // A negative id marks an empty slot.
        for (int id : depot) if (id >= 0) used++;
        game.font.setColor(0.7f, 1f, 0.7f, 1f);
        game.font.draw(game.batch, "Your Storage", x + 8, top - 8);
        game.font.setColor(Color.LIGHT_GRAY);
        String count = used + " / 50 slots";
        layout.setText(game.font, count);
        game.font.draw(game.batch, count, x + w - 8 - layout.width, top - 8);
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Only you can see what's in here.", x + 8, top - 8 - 22);
        game.font.getData().setScale(1f);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        ItemType hover = null;
        float gridTop = top - 62;
        for (int i = 0; i < 50; i++) {
            int c = i % cols, r = i / cols;
            float[] cell = { x + 8 + c * 44f, gridTop - 40f - r * 44f, 40f, 40f };
            // depotRects[i] always matches depot[i], so a click maps straight to its slot.
            depotRects[i] = cell;
            drawCell(cell, depot[i], null);
            if (depot[i] >= 0) drawStackCount(cell, depotCount[i]);
            if (depot[i] >= 0 && inside(cell, tmp.x, tmp.y)) hover = Items.get(depot[i]);
        }

        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click: take out   Click your backpack: store   Esc: close", x + 8, top - h + 8 + 8);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (hover != null) drawTooltip(hover, "Value: " + Items.sellPrice(hover) + " gold");
    }

    private void drawTravel() {
        float w = 470, rowH = 40;
        // Grows with the island count; e.g. 5 islands give 60 + 5 * 44 + 26 = 306.
        float h = 60 + Islands.ALL.size() * (rowH + 4) + 26;

        // Centred on the UI both ways.
        float x = (uiView.getWorldWidth() - w) / 2, top = uiView.getWorldHeight() / 2 + h / 2;
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;

        game.batch.setColor(0.03f, 0.05f, 0.1f, 0.94f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.35f, 0.55f, 0.9f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);

        game.font.setColor(new Color(0.55f, 0.85f, 1f, 1f));
        game.font.draw(game.batch, "Travel Port", x + 8 + 4, top - 8);
        game.font.setColor(1f, 0.85f, 0.2f, 1f);
        game.font.getData().setScale(0.85f);
        game.font.draw(game.batch, "You have " + Protocol.shortNum(gold) + " gold", x + w - 150, top - 8 - 2);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Island", x + 8 + 4, top - 36);
        game.font.draw(game.batch, "Level", x + 270, top - 36);
        game.font.draw(game.batch, "Cost", x + 360, top - 36);
        game.font.getData().setScale(1f);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mouseX = tmp.x;
        float mouseY = tmp.y;
        float y = top - 56;

        for (int i = 0; i < Islands.ALL.size(); i++) {
            Islands.Island isl = Islands.ALL.get(i);
            float[] r = { x + 8, y - rowH, w - 16, rowH };
            // travelRects[i] matches Islands.ALL.get(i); the row for the current island is stored
            // too but never highlighted.
            travelRects[i] = r;
            boolean here = isl.number == windowIsland;
            // Level and gold only colour the row; this method does not block travel.
            boolean okL = level >= isl.level, okG = gold >= isl.cost;
            boolean hover = !here && inside(r, mouseX, mouseY);

            game.batch.setColor(here ? new Color(0.12f, 0.2f, 0.12f, 1f) :
                        hover ? new Color(0.18f, 0.24f, 0.4f, 1f) : new Color(0.09f, 0.11f, 0.18f, 1f));
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(here ? new Color(0.6f, 1f, 0.6f, 1f) :
                okL ? Color.WHITE : new Color(1f, 0.45f, 0.4f, 1f));
            game.font.draw(game.batch, isl.number + ".  " + isl.name + (here ? "   (you are here)" : ""),
                r[0] + 8, r[1] + rowH - 6);
            game.font.getData().setScale(0.75f);
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, isl.about, r[0] + 26, r[1] + 16);
            game.font.getData().setScale(1f);
            game.font.setColor(okL ? Color.WHITE : new Color(1f, 0.45f, 0.4f, 1f));
            game.font.draw(game.batch, "Lv " + isl.level, x + 270, r[1] + rowH - 12);
            game.font.setColor(okG ? new Color(1f, 0.85f, 0.2f, 1f) : new Color(0.6f, 0.45f, 0.35f, 1f));
            game.font.draw(game.batch, isl.cost + " gold", x + 360, r[1] + rowH - 12);
            y -= rowH + 4;
        }

        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click an island to pay and travel.   Red = level too low.   Esc: close", x + 8 + 4, top - h + 8 + 10);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    private void drawBar(float x, float y, float w, float h, float frac,
                         Color fill, String text) {
        // Out-of-range fractions are clamped so the fill never exceeds the bar or turns negative.
        frac = MathUtils.clamp(frac, 0f, 1f);
        game.batch.setColor(0.1f, 0.1f, 0.1f, 0.9f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(fill);
        game.batch.draw(game.white, x, y, w * frac, h);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.8f);
        layout.setText(game.font, text);
        // Shrink the label to fit the bar, down to a minimum scale.
        if (layout.width > w - 6) {
            // E.g. text 120 wide at 0.8 in an 86-wide bar gives 0.8 * 80 / 120 = 0.53, raised to
            // 0.55, so very long labels can still overflow.
            game.font.getData().setScale(Math.max(0.55f, 0.8f * (w - 6) / layout.width));
            layout.setText(game.font, text);
        }
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, text, x + (w - layout.width) / 2, y + h - 2);
        game.font.getData().setScale(1f);
    }

    /**
     * Applies the UI viewport and begins and ends the batch itself, so call it only outside
     * another begin/end pair.
     */
    private void drawCenteredUi(String message, Color color, float alpha) {
        uiView.apply();
        game.batch.setProjectionMatrix(uiView.getCamera().combined);
        game.batch.begin();
        game.font.getData().setScale(2.5f);
        layout.setText(game.font, message);
        // Copied so setting alpha leaves the caller's Color unchanged.
        Color c = new Color(color);
        c.a = alpha;
        float x = (uiView.getWorldWidth() - layout.width) / 2;
        float y = uiView.getWorldHeight() * 0.62f;
        // Drop shadow, then the message.
        game.font.setColor(0f, 0f, 0f, 0.8f * alpha);
        game.font.draw(game.batch, message, x + 2, y - 2);
        game.font.setColor(c);
        game.font.draw(game.batch, message, x, y);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        game.batch.end();
    }

    @Override
    public void resize(int width, int height) {
        uiScaleNow = Touch.uiScale(width, height);
        // UI units per pixel is the inverse of the scale: at scale 2 one UI unit covers two
        // pixels.
        uiView.setUnitsPerPixel(1f / uiScaleNow);
        uiView.update(width, height, true);
        // The UI viewport must be updated first, because the portrait branch reads its world
        // width.
        if (portraitTouch()) {
            // The world fills the play square; widen the minimum so it spans the screen.
            float sq = playSquare()[2];
            // E.g. a UI 400 wide with a 400-unit square gives 480, so the 480-unit world spans the
            // full width.
            worldView.setMinWorldWidth(480f * uiView.getWorldWidth() / sq);
            worldView.setMinWorldHeight(480f);
        } else {
            worldView.setMinWorldWidth(640f);
            worldView.setMinWorldHeight(480f);
        }
        // False keeps the world camera where it is instead of recentring it on every resize.
        worldView.update(width, height, false);
    }

    @Override
    public void hide() {
        // Stops this screen from receiving input while another screen is shown.
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void dispose() {
        conn.close();
        if (minimap != null) minimap.dispose();
        for (Texture t : touchIcons.values()) t.dispose();
        if (joyDisc != null) joyDisc.dispose();
        // Cleared after disposal so a second dispose cannot free the same textures again.
        touchIcons.clear();
    }
}
