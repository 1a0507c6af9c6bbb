package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Rarity;
import mygame.shared.Slot;

public final class GameScreen extends ScreenAdapter {

  private final MyWorldGame game;
  private final ScreenViewport uiView = new ScreenViewport();
  private final GlyphLayout layout = new GlyphLayout();
  private final Vector2 tmp = new Vector2();
  /** Replaces the value line of the info box while set. */
  private String infoNote;
  private float infoUntil;
  private final Map<String, int[]> pets;
  private int level;
  private int attack;
  private int armor;
  private String weaponElement;
  private int[] bag;
  private int[] bagCount;
  private int[] equip;
  private boolean panelOpen;
  private boolean bagOpen;
  private final float[] bagWindowRect;
  private final float[] bagButtonRect;
  private final float[] bagCloseRect;
  private final float[][] quickRects;
  private final float[][] slotRects;
  private final float[][] bagRects;
  private final float[] panelRect;
  private final List<String> menuLabels;
  private final List<float[]> menuRects;
  private float menuX;
  private float menuY;

  /** Item being described in the info box, or null. */
  private ItemType infoItem;
  private float infoX;
  private float infoY;
  /** Animation clock. */
  private float time;
  /** Potion buttons of the bag window, set by {@link #drawBagWindow()}; all zero without a potion row. */
  private final float[] potHpRect;
  private final float[] potMpRect;

  private void drawPanel() {
    // The side panel is skipped in portrait.
    if (portraitTouch()) return;
    float w = 232f;
    boolean upright = portraitTouch();
    float x = upright
        ? (uiView.getWorldWidth() - w) / 2f
        : uiView.getWorldWidth() - w - 8f;
    // Example: with a 232 px panel the 176 px grid is inset (232 - 176) / 2 = 28 px on each side.
    float grid = 176f; // three 56px cells with 4px gaps
    float gridX = x + (w - grid) / 2f;

    // Panel height is the sum of the sections drawn below: 28 title + grid + 44 stats + (24 label
    // + grid) + 8 + 16 hint line. In landscape this is 472 px.
    float panelH = 28f + grid + 44f + (upright ? 0f : 24f + grid) + 8f + 16f;
    float bottom = upright ? controlsTop() + 16f : 8f;
    float top = bottom + panelH;

    // The doll grid starts 28 px below the top edge, under the 8 px margin and the 20 px title.
    float y = top - 8f - 20f;
    // Doll cells as cx,cy in slot units (x = across, y = down); row 0 is top.
    int[][] dollPos = { {1, 0}, {0, 0}, {1, 1}, {2, 0}, {2, 1}, {1, 2}, {0, 2}, {0, 1} };
    for (int i = 0; i < dollPos.length; i++) {
      float sx = gridX + dollPos[i][0] * 60f;
      // Cells are 60 px apart (56 px cell plus a 4 px gap), with rows going down from y.
      float sy = y - 56f - dollPos[i][1] * 60f;
      slotRects[i] = new float[] { sx, sy, 56f, 56f };
    }
    y -= grid;
    float statsY = y - 8f;                  // stats sit between gear and bag
    y -= 44f;
    float backpackLabel = y - 4f;
    y -= 24f;
    // Quick slots are bag indices 0 to 8 in a 3x3 grid, the same nine the bag window outlines as
    // the quick-slot row.
    for (int i = 0; i < 9; i++) {
      // Portrait shows no quick-slot grid.
      quickRects[i] = upright ? null
          : new float[] { gridX + (i % 3) * 60f, y - 56f - (i / 3) * 60f,
          56f, 56f };
    }

    // Hit rects are rebuilt every frame, so clicks are tested against the last drawn layout.
    panelRect[0] = x;
    panelRect[1] = bottom;
    panelRect[2] = w;
    panelRect[3] = top - bottom;
    game.batch.setColor(0.05f, 0.05f, 0.08f, 0.78f);
    game.batch.draw(game.white, x, bottom, w, top - bottom);
    game.batch.setColor(Color.WHITE);

    game.font.setColor(Color.GOLD);
    game.font.draw(game.batch, "Equipment", x + 8f, top - 8f);
    for (int i = 0; i < slotRects.length; i++) {
      drawCell(slotRects[i], equip[i], Slot.values()[i].displayName);
    }
    game.font.getData().setScale(0.9f);
    game.font.setColor(Color.WHITE);
    game.font.draw(game.batch, "Attack " + attack + " (" + weaponElement + ")",
        x + 8f, statsY);
    game.font.draw(game.batch, "Armor " + armor, x + 8f, statsY - 16f);
    game.font.getData().setScale(1);

    if (upright) {
      Arrays.fill(bagButtonRect, 0f); // no bag button in portrait
      game.font.getData().setScale(0.7f);
      game.font.setColor(Color.GRAY);
      game.font.draw(game.batch, "Tap a worn item to take it off   Hold: options",
          x + 8f, bottom + 8f + 6f);
      game.font.getData().setScale(1);
      game.font.setColor(Color.WHITE);
      return;
    }

    int used = 0;
    for (int id : bag) if (id >= 0) used++;
    game.font.setColor(Color.GOLD);
    game.font.draw(game.batch, "Backpack  " + used + "/" + bag.length, x + 8f, backpackLabel);

    // Bag button beside the backpack title.
    float bs = 30f;
    float bx = x + w - 8f - bs;
    float by = backpackLabel - 22f;
    bagButtonRect[0] = bx;
    bagButtonRect[1] = by;
    bagButtonRect[2] = bs;
    bagButtonRect[3] = bs;
    // Mouse coordinates are y-down screen pixels; unproject turns them into UI world units before
    // the hit test.
    uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
    boolean over = inside(bagButtonRect, tmp.x, tmp.y);
    game.batch.setColor(bagOpen ? new Color(0.45f, 0.32f, 0.12f, 1f)
        : over ? new Color(0.3f, 0.25f, 0.18f, 1f) : new Color(0.18f, 0.15f, 0.12f, 1f));
    game.batch.draw(game.white, bx, by, bs, bs);
    game.batch.setColor(1f, 0.8f, 0.35f, 1f);
    rectOutline(bx, by, bs, bs, 1f);
    drawBagIcon(bx + 3f, by + 2f, bs - 6f);

    // Guards against a bag shorter than nine slots.
    for (int i = 0; i < 9 && i < bag.length; i++) {
      drawCell(quickRects[i], bag[i], null);
      drawStackCount(quickRects[i], bagCount[i]);
    }

    game.font.getData().setScale(0.7f);
    game.font.setColor(Color.GRAY);
    game.font.draw(game.batch,
        Touch.on() ? "Hold an item: options"
            : keys().name(Keybinds.Action.BAG)
            + ": bag   Right-click: options",
        x + 8f, bottom + 8f + 6f);
    game.font.getData().setScale(1);

    // The hover tooltip is held back while a menu, pinned info box or bag window is showing, so
    // only one overlay describes an item.
    ItemType hover = menuLabels.isEmpty() && infoItem == null && !bagOpen ? hoveredItem() : null;
    if (hover != null) {
      drawTooltip(hover, "Value: " + Items.sellPrice(hover) + " gold");
    }
    game.font.setColor(Color.WHITE);
  }

  /** Small drawn backpack: reads as an icon at any size. */
  private void drawBagIcon(float x, float y, float s) {
    float u = s / 12f;
    game.batch.setColor(0.55f, 0.35f, 0.16f, 1f);
    game.batch.draw(game.white, x + 2 * u, y + 1 * u, 8 * u, 6 * u);  // body
    game.batch.draw(game.white, x + 1 * u, y + 2 * u, 10 * u, 4 * u); // widen
    game.batch.draw(game.white, x + 4 * u, y + 7 * u, 4 * u, 2 * u);  // flap
    game.batch.setColor(0.85f, 0.65f, 0.3f, 1f);                      // handle
    game.batch.draw(game.white, x + 3 * u, y + 9 * u, 6 * u, 1 * u);
    game.batch.draw(game.white, x + 5 * u, y + 10 * u, 2 * u, 1 * u);
    game.batch.setColor(0.7f, 0.48f, 0.22f, 1f);                      // buckle
    game.batch.draw(game.white, x + 3 * u, y + 4 * u, 2 * u, 2 * u);
    game.batch.setColor(Color.WHITE);
  }

  /** Full backpack modal, centered; clears its hit rects when closed. */
  private void drawBagWindow() {
    // Rects are cleared before the early return, so a closed window cannot catch clicks at last
    // frame's position.
    Arrays.fill(bagWindowRect, 0f);
    for (int i = 0; i < bagRects.length; i++) bagRects[i] = null;
    if (!bagOpen) return;

    int cols = 10;
    // Rounds up to whole rows. Example: 25 slots gives 3 rows.
    int rows = (bag.length + cols - 1) / cols;
    // Touch adds a row of potion buttons under the title.
    float potH = Touch.on() ? 70f : 0f;
    // Example: 10 columns give 10 * 60 - 4 + 16 = 612 px wide.
    float w = cols * 60f - 4f + 16f;
    // Rows plus 16 px padding, a 56 px title band and the optional potion row. Example: 3 rows
    // without touch is 176 + 16 + 56 = 248 px.
    float h = rows * 60f - 4f + 16f + 56f + potH;
    float sw = uiView.getWorldWidth();
    float sh = uiView.getWorldHeight();
    float x = (sw - w) / 2f;
    float y = (sh - h) / 2f;
    boolean upright = portraitTouch();
    if (upright) {
      // Portrait: center vertically on the play square, above the controls.
      float[] sq = playSquare();
      // Centers on the play square, but never lower than 8 px above the controls.
      y = Math.max(controlsTop() + 8f, sq[1] + (sq[2] - h) / 2f);
    }

    bagWindowRect[0] = x;
    bagWindowRect[1] = y;
    bagWindowRect[2] = w;
    bagWindowRect[3] = h;
    game.batch.setColor(0.05f, 0.05f, 0.08f, 0.94f);
    game.batch.draw(game.white, x, y, w, h);
    game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
    rectOutline(x, y, w, h, 2f);
    game.batch.setColor(Color.WHITE);

    int used = 0;
    for (int id : bag) if (id >= 0) used++;
    // Title row: a small drawn backpack before the title.
    drawBagIcon(x + 8f, y + h - 32f, 24f);
    game.font.getData().setScale(1.3f);
    game.font.setColor(Color.GOLD);
    game.font.draw(game.batch,
        (upright ? "Inventory  " : "Backpack  ") + used + "/" + bag.length,
        x + 8f + 32f, y + h - 12f);
    game.font.getData().setScale(1);

    bagCloseRect[0] = x + w - 34f;
    bagCloseRect[1] = y + h - 32f;
    bagCloseRect[2] = 26f;
    bagCloseRect[3] = 24f;
    game.batch.setColor(0.45f, 0.17f, 0.14f, 1f);
    game.batch.draw(game.white, bagCloseRect[0], bagCloseRect[1],
        bagCloseRect[2], bagCloseRect[3]);
    game.batch.setColor(Color.WHITE);
    game.font.draw(game.batch, "X", bagCloseRect[0] + 8f, bagCloseRect[1] + 18f);

    float gridTop = y + h - 44f;
    // Zeroed each frame so a potion rect from an earlier frame cannot match once the row is gone.
    Arrays.fill(potHpRect, 0f);
    Arrays.fill(potMpRect, 0f);
    if (potH > 0f) {
      // The two buttons share the width minus 8 px side padding and a 10 px gap. Example: (612 -
      // 26) / 2 = 293 px each.
      float bw = (w - 16f - 10f) / 2f;
      drawPotionButton(potHpRect, x + 8f, gridTop - 62f, bw, 58f, false);
      drawPotionButton(potMpRect, x + 8f + bw + 10f, gridTop - 62f,
          bw, 58f, true);
      // Moves the item grid below the potion row.
      gridTop -= potH;
    }

    for (int i = 0; i < bag.length; i++) {
      // bagRects is indexed like bag, so it must hold at least bag.length entries.
      bagRects[i] = new float[] { x + 8f + (i % cols) * 60f,
          gridTop - 56f - (i / cols) * 60f, 56f, 56f };
      drawCell(bagRects[i], bag[i], null);
      drawStackCount(bagRects[i], bagCount[i]);
      if (i < 9) { // quick-slot row marker
        game.batch.setColor(1f, 0.8f, 0.35f, 0.5f);
        rectOutline(bagRects[i][0], bagRects[i][1], 56f, 56f, 1f);
        game.batch.setColor(Color.WHITE);
      }
    }

    game.font.getData().setScale(0.75f);
    game.font.setColor(Color.GRAY);
    game.font.draw(game.batch, Touch.on()
        ? "Tap: use/wear   Drag: move   Hold: options"
        : "Click: use/wear   Drag: move   Right-click: options   B: close", x + 8f, y + 8f + 6f);
    game.font.getData().setScale(1);
    game.font.setColor(Color.WHITE);

    ItemType hover = menuLabels.isEmpty() && infoItem == null ? hoveredItem() : null;
    if (hover != null) {
      drawTooltip(hover, "Value: " + Items.sellPrice(hover) + " gold");
    }
  }

  /** Which bag slot (backpack window or quick grid) is under a UI point, or -1. */
  private int bagSlotAt(float x, float y) {
    // The bag window is checked first, so it wins where it covers the quick grid. Both cases
    // return a bag index, because quick slot i is bag[i].
    if (bagOpen) {
      for (int i = 0; i < bagRects.length; i++) {
        if (bagRects[i] != null && inside(bagRects[i], x, y)) return i;
      }
    }
    if (panelOpen) {
      for (int i = 0; i < quickRects.length; i++) {
        if (quickRects[i] != null && inside(quickRects[i], x, y)) return i;
      }
    }
    return -1;
  }

  /** Click in the bag modal: close button, potion buttons, or a slot (right-click: menu, else drag). */
  private boolean clickBagWindow(int screenX, int screenY, int button) {
    uiView.unproject(tmp.set(screenX, screenY));
    // Clicks outside the window return false so other handlers can take them. Any click inside is
    // consumed, even on empty space.
    if (!bagOpen || !inside(bagWindowRect, tmp.x, tmp.y)) return false;
    if (inside(bagCloseRect, tmp.x, tmp.y)) {
      bagOpen = false;
      return true;
    }
    if (inside(potHpRect, tmp.x, tmp.y)) { drinkPotion(); return true; }
    if (inside(potMpRect, tmp.x, tmp.y)) { drinkManaPotion(); return true; }
    int i = bagSlotAt(tmp.x, tmp.y);
    // Negative ids are empty slots and do nothing.
    if (i >= 0 && bag[i] >= 0) {
      if (button == Input.Buttons.RIGHT) {
        openBagMenu(i, tmp.x, tmp.y);
      } else {
        startDrag(1, i, bag[i], screenX, screenY);
      }
    }
    return true;
  }

  /** Draws the context menu near its anchor, kept on screen. */
  private void drawMenu() {
    // Touch gets wider, taller rows and bigger text.
    boolean touch = Touch.on();
    float itemW = touch ? 220f : 150f;
    float rowH = touch ? 54f : 26f;
    float fs = touch ? 1.3f : 1f;
    float itemH = menuLabels.size() * rowH + 8f;
    float mx = menuX;
    float my = menuY;
    // Keeps the menu at least 4 px from the left and right edges.
    mx = Math.max(4f, Math.min(mx, uiView.getWorldWidth() - itemW - 4f));
    // The menu hangs down from its anchor. Top is raised so the bottom stays 4 px above the screen
    // bottom. Example: 3 desktop rows give itemH 86, so top is at least 90.
    float top = Math.max(my, itemH + 4f);
    game.batch.setColor(0.04f, 0.04f, 0.07f, 0.97f);
    game.batch.draw(game.white, mx, top - itemH, itemW, itemH);
    game.batch.setColor(0.5f, 0.5f, 0.65f, 1f);
    rectOutline(mx, top - itemH, itemW, itemH, 1f);

    uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
    // menuRects is rebuilt in label order, so index i is the hit rect for menuLabels.get(i).
    menuRects.clear();
    for (int i = 0; i < menuLabels.size(); i++) {
      float[] r = { mx + 4f, top - 4f - (i + 1) * rowH, itemW - 8f, rowH };
      menuRects.add(r);
      boolean hover = inside(r, tmp.x, tmp.y);
      if (hover) {
        game.batch.setColor(0.25f, 0.3f, 0.5f, 1f);
        game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
      }
      String label = menuLabels.get(i);
      game.font.setColor(label.equals("Drop") ? new Color(1f, 0.6f, 0.5f, 1f)
          : label.startsWith("Sell") ? new Color(1f, 0.85f, 0.2f, 1f) : Color.WHITE);
      game.font.getData().setScale(fs);
      // Baseline is about half a glyph below the row's middle, scaled with the font size.
      game.font.draw(game.batch, label, r[0] + 12f, r[1] + rowH / 2 + 7f * fs);
      game.font.getData().setScale(1);
      if (touch && i < menuLabels.size() - 1) { // divider between touch rows
        game.batch.setColor(0.3f, 0.3f, 0.42f, 1f);
        game.batch.draw(game.white, r[0] + 6f, r[1], r[2] - 12f, 1f);
        game.batch.setColor(Color.WHITE);
      }
    }
    game.batch.setColor(Color.WHITE);
    game.font.setColor(Color.WHITE);
  }

  /** Draws an item icon with its weapon effect frames behind and in front of it. */
  private void drawItemIcon(int itemId, float x, float y, float size) {
    // Weapon effect: 12 frames of 80x80; row 0 goes under the icon, row 1 over it.
    Texture fx = game.art.weaponFx(itemId);
    // Runs at 10 frames a second and loops every 1.2 s.
    int fr = (int) (time * 10f) % 12;
    // Example: a 64 px icon gets an 8 px margin, so the 80 px frame is drawn at 80 px.
    float ext = size * 8f / 64f; // effect margin scaled with the icon size
    float fs = size + 2f * ext;
    if (fx != null) {
      game.batch.draw(fx, x - ext, y - ext, fs, fs,
          fr * 80, 0, 80, 80, false, false);
    }
    Texture t = game.art.item(itemId);
    if (t != null) game.batch.draw(t, x, y, size, size);
    if (fx != null) {
      game.batch.draw(fx, x - ext, y - ext, fs, fs,
          fr * 80, 80, 80, 80, false, false); // front layer, on top
    }
  }

  /** Pinned item info box; a timed note clears it once it runs out. */
  private void drawInfoBox() {
    // infoUntil of 0 means the box has no time limit. When a timed note runs out, the pinned item
    // is cleared along with it.
    if (infoUntil > 0 && time > infoUntil) { // note timed out
      infoItem = null;
      infoNote = null;
      infoUntil = 0f;
      return;
    }
    // drawTooltipAt dereferences the item, so this must only run while infoItem is set.
    drawTooltipAt(infoItem, infoNote != null ? infoNote
        : "Value: " + Items.sellPrice(infoItem) + " gold", infoX, infoY, true);
  }

  /** Shows an item count on stacks larger than one, at a cell's corner. */
  private void drawStackCount(float[] r, int count) {
    // Counts of 0 or 1 show no number.
    if (count <= 1) {
      return;
    }
    game.font.getData().setScale(0.75f);
    String s = String.valueOf(count);
    layout.setText(game.font, s);
    // Right-aligns the number 3 px inside the cell edge.
    float x = r[0] + r[2] - layout.width - 3f;
    float y = r[1] + 13f;
    game.font.setColor(0f, 0f, 0f, 0.9f); // shadow for readability
    game.font.draw(game.batch, s, x + 1f, y - 1f);
    game.font.setColor(Color.WHITE);
    game.font.draw(game.batch, s, x, y);
    game.font.getData().setScale(1);
  }

  /** Draws one item cell; unusable items are tinted red, empty cells may show a label. */
  private void drawCell(float[] r, int itemId, String emptyLabel) {
    ItemType it = Items.get(itemId);
    // The red tint covers both a level above the player's and wrongClass.
    boolean tooHigh = it != null && (it.level > level || wrongClass(it));
    game.batch.setColor(0.18f, 0.18f, 0.24f, 1f);
    game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
    game.batch.setColor(0.32f, 0.32f, 0.42f, 1f);
    rectOutline(r[0], r[1], r[2], r[3], 1f);
    if (it != null) {
      game.batch.setColor(tooHigh ? new Color(1f, 0.45f, 0.45f, 1f) : Color.WHITE);
      // Example: a 56 px cell gets 2 px padding and a 52 px icon.
      float pad = r[2] >= 48f ? 2f : 3f;
      float icon = r[2] - 2 * pad;
      drawItemIcon(itemId, r[0] + pad, r[1] + pad, icon);
      game.batch.setColor(Color.WHITE);
    } else if (emptyLabel != null) {
      game.batch.setColor(Color.WHITE);
      game.font.getData().setScale(0.65f);
      layout.setText(game.font, emptyLabel);
      game.font.setColor(0.5f, 0.5f, 0.6f, 1f);
      game.font.draw(game.batch, emptyLabel,
          r[0] + (r[2] - layout.width) / 2, r[1] + r[3] / 2 + 4f);
      game.font.getData().setScale(1);
    }
    game.batch.setColor(Color.WHITE);
  }

  /** Hover tooltip at the mouse; desktop only. */
  private void drawTooltip(ItemType it, String extra) {
    if (Touch.on()) {
      return; // touch has no hover
    }
    uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
    drawTooltipAt(it, extra, tmp.x, tmp.y, false);
  }

  /** Tooltip box at a chosen anchor; {@code clickInfo} adds the big icon and centers the box. */
  private void drawTooltipAt(ItemType it, String extra, float mouseX, float mouseY,
      boolean clickInfo) {
    String[] lines = it.describe();
    Rarity rar = Rarity.of(it);
    if (it.isEquipment()) {
      // The rarity line must be first, because the colouring loop below treats the first line as
      // the rarity name.
      String[] withRarity = new String[lines.length + 1];
      withRarity[0] = rar.displayName; // first line in the rarity color
      System.arraycopy(lines, 0, withRarity, 1, lines.length);
      lines = withRarity;
    }
    if (it.isPetOrb()) {
      int[] pet = pets.get(it.petKey);
      // A missing pet record shows as level 1. Otherwise index 0 is the level, 1 and 2 are shown
      // as XP over its total, and 3 == 1 adds "(out now)".
      String info = pet == null ? "Level 1"
          : "Level " + pet[0] + "   XP " + pet[1] + " / " + pet[2]
          + (pet[3] == 1 ? "   (out now)" : "");
      lines = Arrays.copyOf(lines, lines.length + 1);
      lines[lines.length - 1] = info;
    }
    if (extra != null) {
      lines = Arrays.copyOf(lines, lines.length + 1);
      lines[lines.length - 1] = extra;
    }
    // Bigger type, and an icon block for item info boxes.
    float tfs = clickInfo ? (Touch.on() ? 1.15f : 1.05f) : 0.85f;
    // Line height is 16 px at scale 0.85 and grows in proportion. Example: 1.05 gives about 19.8
    // px.
    float lh = 16f * tfs / 0.85f;
    game.font.getData().setScale(tfs);
    float w = 0;
    layout.setText(game.font, it.name);
    w = Math.max(w, layout.width);
    for (String l : lines) {
      layout.setText(game.font, l);
      w = Math.max(w, layout.width);
    }
    float icon = clickInfo ? 80f : 0f;
    float ix = clickInfo ? icon + 26f : 0f;
    // Adds 16 px padding. Info boxes also get a 106 px icon column and a 14 px right margin.
    w += 16f + ix + (clickInfo ? 14 : 0);
    // Info boxes are at least 108 px tall so the 80 px icon fits.
    float h = Math.max(lh * 1.4f + lines.length * lh + (clickInfo ? 18 : 10),
        clickInfo ? icon + 28f : 0f);
    // Hover tooltips open to the left of the pointer. boxY is the top edge and is kept at least h
    // + 4 so the bottom stays on screen.
    float boxX = Math.max(4f, mouseX - w - 12f);
    float boxY = Math.max(h + 4f, mouseY);
    if (clickInfo) {
      float sw = uiView.getWorldWidth();
      float sh = uiView.getWorldHeight();
      // Centered on screen.
      boxX = Math.max(4f, Math.min(sw - w - 4f, (sw - w) / 2f));
      if (portraitTouch()) {
        // Portrait: bottom edge just above the play square's bottom.
        float[] sqr = playSquare();
        // The bottom edge sits 18 px above the play square's bottom.
        boxY = sqr[1] + 18f + h;
      } else {
        boxY = Math.max(h + 8f, sh / 2f - 46f); // a touch above center
      }
    }
    game.batch.setColor(0.02f, 0.02f, 0.04f, 0.95f);
    game.batch.draw(game.white, boxX, boxY - h, w, h);
    // Pinned info boxes get a thicker frame in the rarity color.
    game.batch.setColor(clickInfo
        ? (it.isEquipment() ? Color.valueOf(rar.color) : new Color(0.85f, 0.66f, 0.28f, 1f))
        : new Color(0.5f, 0.5f, 0.65f, 1f));
    rectOutline(boxX, boxY - h, w, h, clickInfo ? 2f : 1f);
    game.batch.setColor(Color.WHITE);
    if (clickInfo) {
      float fx = boxX + 14f;
      float fy = boxY - h / 2f - icon / 2f;
      // Dark framed square behind the big icon.
      game.batch.setColor(0.1f, 0.1f, 0.14f, 1f);
      game.batch.draw(game.white, fx, fy, icon, icon);
      game.batch.setColor(0.45f, 0.45f, 0.6f, 1f);
      rectOutline(fx, fy, icon, icon, 1f);
      game.batch.setColor(Color.WHITE);
      drawItemIcon(it.id, fx + 8f, fy + 8f, icon - 16f);
    }
    // Shifts the text to the right of the icon column.
    boxX += ix;
    float ty0 = clickInfo ? boxY - 12f : boxY - 6f;
    game.font.setColor(it.isEquipment() ? Color.valueOf(rar.color) : Color.GOLD);
    game.font.draw(game.batch, it.name, boxX + 8f, ty0);
    float ly = ty0 - lh * 1.3f;
    boolean first = true;
    for (String l : lines) {
      boolean req = l.startsWith("Requires");
      boolean money = l.startsWith("Price") || l.startsWith("Sells");
      boolean rarityLine = first && it.isEquipment(); // first line = rarity name
      first = false;
      game.font.setColor(rarityLine ? Color.valueOf(rar.color)
          : req && it.level > level ? new Color(1f, 0.4f, 0.4f, 1f)
          : money ? new Color(1f, 0.85f, 0.2f, 1f) : Color.LIGHT_GRAY);
      game.font.draw(game.batch, l, boxX + 8f, ly);
      ly -= lh;
    }
    game.font.getData().setScale(1);
    game.font.setColor(Color.WHITE);
  }
}
