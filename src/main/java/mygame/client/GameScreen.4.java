package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Protocol;
import mygame.shared.Skill;

/** The in-game scene: rendering, input, and the bridge to the server. */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private InputProcessor inputProc;
    private int pressX;
    private int pressY;
    private float pressAt;
    private boolean pressing;
    private boolean longDone;
    private boolean holdClick;
    /** Hit rects of the touch buttons, rebuilt each frame by drawTouchButtons. */
    private final List<float[]> touchRects = new ArrayList<>();
    private final List<Runnable> touchActions = new ArrayList<>();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();
    private final ArrayDeque<int[]> walkPath;
    private int walkTalk;
    private boolean chasing;
    private final Skill[] hotbar;
    private int dragFrom;
    private int dragIndex;
    private int dragItem;
    private int dragStartX;
    private int dragStartY;
    private boolean dragging;
    private boolean teleportMode;
    private final SettingsPanel settings;
    private boolean tradeOpen;
    private final float[] tradeRect;
    private int level;
    private int attack;
    private int[] bag;
    private int[] equip;
    private boolean panelOpen;
    private boolean bagOpen;
    private final float[] bagWindowRect;
    private final float[] bagButtonRect;
    private final float[][] quickRects;
    private final float[][] slotRects;
    private final float[] panelRect;
    private final float[][] depotRects;
    private Window window;
    private String shopKind;
    private final float[] windowRect;

    /** Fullscreen big map. */
    private boolean bigMap;
    /** Typing mode (chat input open). */
    private boolean typing;

    /** Running UI clock (seconds). */
    private float time;

    /** Character settings window: AFK mode and auto skill slots. */
    private boolean charOpen;
    private boolean afkMode;
    private final float[] charRect;
    private final float[] charDone;
    private final float[] charAfkSwitch;
    private final float[][] charSlotSwitch;

    private enum Window { NONE, SHOP, TRAVEL, STORAGE, DUNGEON }

    /**
     * Handles a click at world pixel (wx, wy) in a fixed order: GM teleport, right-click menus,
     * entity actions, ground pickup, then walking. Tiles are 32 world units, and MathUtils.floor
     * rounds toward negative infinity, so wx = 100 is tile 3 and wx = -1 is tile -1. It always
     * returns true, so the world consumes every click that reaches it.
     */
    private boolean worldClickAt(float wx, float wy, int screenX, int screenY, int button) {
        tmp.set(wx, wy);

        // 1) Admin GM teleport: pick the destination with a left click.
        if (teleportMode && isGm() && button == Input.Buttons.LEFT) {
            // The destination goes out as a chat command in tile units, not pixels.
            conn.send("SAY", "/goto " + MathUtils.floor(tmp.x / 32.0F) + " " + MathUtils.floor(tmp.y / 32.0F));
            teleportMode = false;
            return true;
        }

        // 2) Right-click a player or an item on the ground: a context menu appears at the cursor.
        if (button == Input.Buttons.RIGHT) {
            Avatar pl = playerNear(tmp.x / 32.0F, tmp.y / 32.0F);
            if (pl != null) {
                // tmp is shared. Unprojecting here replaces the world position with UI
                // coordinates, so each branch that does this must return right away.
                uiView.unproject(tmp.set(screenX, screenY));
                openPlayerMenu(pl, tmp.x, tmp.y);
                return true;
            }
            int gx = MathUtils.floor(tmp.x / 32.0F);
            int gy = MathUtils.floor(tmp.y / 32.0F);
            if (topGroundItem(gx, gy) != null) {
                uiView.unproject(tmp.set(screenX, screenY));
                openGroundMenu(gx, gy, tmp.x, tmp.y);
                return true;
            }
        }

        // 3) Click an entity: attack a monster, talk to an NPC, step on a portal.
        Avatar clicked = clickableNear(tmp.x / 32.0F, tmp.y / 32.0F);
        if (clicked != null) {
            if (clicked.kind.equals("npc_portal")) {
                walkTo(clicked.tileX, clicked.tileY, true);
            } else if (clicked.isNpc()) {
                Avatar me = avatars.get(myId);
                // Chebyshev distance: diagonal neighbours count as adjacent. If the NPC is farther
                // away but walkNear finds no way, it falls back to talking at once.
                if (me != null && Math.max(Math.abs(me.tileX - clicked.tileX),
                        Math.abs(me.tileY - clicked.tileY)) > 1 && walkNear(clicked.tileX, clicked.tileY, 1)) {
                    walkTalk = clicked.id; // auto-talks once next to them
                } else {
                    talkTo(clicked);
                }
            } else {
                // Clearing the path stops an earlier walk from pulling the hero away from the
                // chase.
                attack(clicked.id);
                chasing = true;
                walkPath.clear();
            }
            return true;
        }

        int tx = MathUtils.floor(tmp.x / 32.0F);
        int ty = MathUtils.floor(tmp.y / 32.0F);
        // An item on the clicked tile: pick it up.
        if (pickUpAt(tx, ty)) return true;
        // 4) Left-click empty ground: walk there.
        if (button == Input.Buttons.LEFT) walkTo(tx, ty, false);
        return true;
    }

    /** Clicks on the HUD panel: the Bag tab toggles the bag, a filled slot opens its menu (right
     *  click) or starts a drag. @return true if the click was inside the panel (and so consumed). */
    private boolean clickPanel(int screenX, int screenY, int button) {
        // From here on, tmp holds UI coordinates.
        uiView.unproject(tmp.set(screenX, screenY));
        if (!inside(panelRect, tmp.x, tmp.y)) return false;
        // The Bag tab (and the whole panel, so right-clicks on its frame don't fall through to the
        // ground) is claimed here.
        if (inside(bagButtonRect, tmp.x, tmp.y)) {
            bagOpen = !bagOpen;
            return true;
        }
        // Right-clicking a quickslot or an equipment slot opens the item menu; left-press starts
        // a drag — the icon follows the cursor and it's dropped on its destination.
        for (int i = 0; i < quickRects.length; i++) {
            // Quickslot i is bag slot i. A negative bag entry is an empty slot, which the click
            // ignores.
            if (quickRects[i] != null && inside(quickRects[i], tmp.x, tmp.y) && bag[i] >= 0) {
                if (button == Input.Buttons.RIGHT) openBagMenu(i, tmp.x, tmp.y);
                else startDrag(1, i, bag[i], screenX, screenY);
                return true;
            }
        }
        // Equipment slots only open the menu when wearing something; empty slots just stop the click.
        for (int i = 0; i < slotRects.length; i++) {
            if (slotRects[i] != null && inside(slotRects[i], tmp.x, tmp.y) && equip[i] >= 0) {
                if (button == Input.Buttons.RIGHT) openWornMenu(i, tmp.x, tmp.y);
                else startDrag(2, i, equip[i], screenX, screenY);
                return true;
            }
        }
        // Every click inside the panel is consumed, even on empty slots or the frame.
        return true;
    }

    /** Arms a potential drag from a source (1 bag, 2 equipment, 3 depot); it lifts later. */
    private void startDrag(int from, int index, int itemId, int screenX, int screenY) {
        // dragFrom 0 means no drag. A nonzero source with dragging still false is only armed, so
        // drawDragged shows nothing yet.
        dragFrom = from; dragIndex = index; dragItem = itemId;
        dragStartX = screenX; dragStartY = screenY; dragging = false;
    }

    /** A click on an item: use/trade/store/take off/withdraw, by source. */
    private void clickItem(int from, int i) {
        // For bag items, an open trade takes priority over open storage, and storage over using
        // the item.
        if (from == 1) {
            if (tradeOpen) conn.send("TRADE", "add", i);
            else if (window == Window.STORAGE) conn.send("DEPOSIT", i);
            else useBagItem(i);
        } else if (from == 2) {
            takeOff(i);
        } else if (from == 3) {
            conn.send("WITHDRAW", i);
        }
    }

    /** Mouse released mid-drag: move/equip/store/drop per the source and what's under the cursor. */
    private void dropItem(int screenX, int screenY) {
        uiView.unproject(tmp.set(screenX, screenY));
        float x = tmp.x, y = tmp.y;
        int from = dragFrom, i = dragIndex;
        // Dropped on the depot grid: item into that exact depot slot.
        if (window == Window.STORAGE && (from == 3 || from == 1)) {
            for (int d = 0; d < depotRects.length; d++) {
                if (depotRects[d] != null && inside(depotRects[d], x, y)) {
                    // Dropping a depot item back on its own slot sends nothing.
                    if (from == 3) { if (d != i) conn.send("MOVEDEPOT", i, d); }
                    else conn.send("DEPOSIT", i, d);
                    return;
                }
            }
        }
        // Dropped on a bag slot: move/swap within the bag.
        int target = bagSlotAt(x, y);
        if (target >= 0) {
            if (from == 1) conn.send("MOVEBAG", i, target);
            else if (from == 2) conn.send("UNEQUIP", i);
            else if (from == 3) conn.send("WITHDRAW", i);
            return;
        }
        // The bag window (frame or grid) is its own inventory: equipment lands in the next bag slot.
        if (bagOpen && inside(bagWindowRect, x, y)) {
            // Only equipment and depot items react here. A bag item released over the window frame
            // is simply put back.
            if (from == 2) conn.send("UNEQUIP", i);
            else if (from == 3) conn.send("WITHDRAW", i);
            return;
        }
        if (panelOpen && inside(panelRect, x, y)) {
            // Dropped on an equipment slot: equip (bag items only).
            for (float[] r : slotRects) if (r != null && inside(r, x, y)) { if (from == 1) conn.send("EQUIP", i); return; }
            // Dropped elsewhere on the panel while dragging from the depot: withdraw it.
            if (from == 3) conn.send("WITHDRAW", i);
            return;
        }
        // Bag item dropped onto some other window: trade window = offer, storage = deposit,
        // shop = sell — same as the click gestures.
        if (from == 1) {
            if (tradeOpen && inside(tradeRect, x, y)) { conn.send("TRADE", "add", i); return; }
            if (window == Window.STORAGE && inside(windowRect, x, y)) { conn.send("DEPOSIT", i); return; }
            if (window == Window.SHOP && inside(windowRect, x, y)) {
                // The bag slot is looked up again at drop time. A null type gets the refusal
                // message too.
                ItemType it = Items.get(bag[i]);
                if (it != null && it.shopKind().equals(shopKind)) conn.send("SELL", i);
                else addChat("* This shop doesn't buy that.");
                return;
            }
            // Anywhere else: drop on the ground, unless released over another open window.
            if (window == Window.NONE || !inside(windowRect, x, y)) conn.send("DROP", i);
        }
        // Equipment or depot items released anywhere else stay where they were.
    }

    /** The dragged icon, following the cursor (drawn over all UI). */
    private void drawDragged() {
        // Drawn only once the drag has lifted and carries a real item id.
        if (dragFrom == 0 || !dragging || dragItem < 0) return;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        game.batch.setColor(1, 1, 1, 0.85f);
        // Offset by half the 36-unit icon so it sits centred on the cursor.
        drawItemIcon(dragItem, tmp.x - 18, tmp.y - 18, 36);
        game.batch.setColor(Color.WHITE);
    }

    /** Drink the best regular health potion the hero's level allows. */
    private void drinkPotion() {
        // Skips mana potions and potions above the hero's level. The strict comparison keeps the
        // earliest slot on a heal tie.
        int best = -1;
        for (int i = 0; i < bag.length; i++) {
            ItemType it = Items.get(bag[i]);
            if (it == null || !it.isPotion() || it.isManaPotion() || it.level > level) continue;
            if (best < 0 || it.heal > Items.get(bag[best]).heal) best = i;
        }
        // Drinking is sent as EQUIP with the bag slot.
        if (best >= 0) conn.send("EQUIP", best);
        else addChat("* You have no health potions. The Alchemist in the Potion Shop sells them.");
    }

    /** Drink the best mana potion the level allows. */
    private void drinkManaPotion() {
        int best = -1;
        for (int i = 0; i < bag.length; i++) {
            ItemType it = Items.get(bag[i]);
            if (it == null || !it.isManaPotion() || it.level > level) continue;
            if (best < 0 || it.mana > Items.get(bag[best]).mana) best = i;
        }
        if (best >= 0) conn.send("EQUIP", best);
        else addChat("* You have no mana potions. The Alchemist in the Potion Shop sells them.");
    }

    // ==== Character settings ===============================================
    // AFK attack mode and the auto-cast skill slots, kept in local preferences.

    /** Auto-cast switch per hotbar slot. */
    private final boolean[] autoSlot;

    private Preferences charPrefs() { return Gdx.app.getPreferences("myworld-settings"); }

    /** Pull AFK + auto-slot values from local storage (defaults stay off). */
    private void loadCharSettings() {
        com.badlogic.gdx.Preferences prefs = charPrefs();
        afkMode = "1".equals(prefs.getString("afkMode", "0"));
        String slots = prefs.getString("autoSlots", "");
        // One character per slot. Only '1' turns a slot on, and missing positions stay off: "101"
        // with five slots gives on, off, on, off, off. Extra characters are ignored.
        for (int i = 0; i < autoSlot.length; i++) autoSlot[i] = i < slots.length() && slots.charAt(i) == '1';
    }

    /** Persist AFK mode and the auto-slot bits. */
    private void saveCharSettings() {
        StringBuilder slots = new StringBuilder();
        for (boolean b : autoSlot) slots.append(b ? '1' : '0');
        com.badlogic.gdx.Preferences prefs = charPrefs();
        prefs.putString("afkMode", afkMode ? "1" : "0");
        prefs.putString("autoSlots", slots.toString());
        // Preferences are only written to storage on flush.
        prefs.flush();
    }

    /** Flip AFK mode locally and tell the server. */
    private void setAfkMode(boolean on) {
        afkMode = on;
        // Saved locally before the server is told, so the local setting survives even if the send
        // fails.
        saveCharSettings();
        conn.send("SAY", "/afkmode " + (on ? "on" : "off"));
    }

    /** A click while the character-settings panel is open: Done or outside closes it. */
    private void charClick(float x, float y) {
        // Clicks inside the panel that hit no control are absorbed, so the panel stays open.
        if (inside(charDone, x, y) || !inside(charRect, x, y)) { charOpen = false; return; }
        if (inside(charAfkSwitch, x, y)) { setAfkMode(!afkMode); return; }
        for (int i = 0; i < autoSlot.length; i++) {
            if (inside(charSlotSwitch[i], x, y)) {
                autoSlot[i] = !autoSlot[i];
                saveCharSettings();
                // The whole auto-slot set is resent after each toggle.
                sendAutoSkills();
            }
        }
    }

    /** One on/off capsule; writes its hit rect into {@code r}. Greys out when disabled. */
    private void drawSwitch(float[] r, float x, float y, boolean on, boolean enabled, float mx, float my) {
        final float sw = 76, sh = 28;
        // The hit rect is written before drawing so the hover test below can use it.
        r[0] = x; r[1] = y; r[2] = sw; r[3] = sh;
        Color c = !enabled ? new Color(0.18f, 0.18f, 0.22f, 1)
                : on ? new Color(0.26f, 0.6f, 0.3f, 1) : new Color(0.32f, 0.2f, 0.22f, 1);
        // Hovering brightens the colour by 25%. A disabled switch never highlights.
        game.batch.setColor(enabled && inside(r, mx, my) ? c.cpy().mul(1.25f, 1.25f, 1.25f, 1) : c);
        game.batch.draw(game.white, x, y, sw, sh);
        game.batch.setColor(0.35f, 0.35f, 0.5f, 1);
        rectOutline(x, y, sw, sh, 1);
        game.batch.setColor(enabled ? Color.WHITE : Color.GRAY);
        // The square knob is 22 units. It sits at x + 51 when on and at x + 3 when off.
        game.batch.draw(game.white, on ? x + sw - sh + 3 : x + 3, y + 3, sh - 6, sh - 6); // knob
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.9f);
        String t = on ? "On" : "Off";
        layout.setText(game.font, t);
        game.font.setColor(enabled ? Color.WHITE : Color.GRAY);
        // The label sits on the side opposite the knob.
        game.font.draw(game.batch, t, on ? x + 8 : x + sw - layout.width - 8, y + 19);
        // The font is shared, so scale and colour are reset for later text.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** The AFK-mode toggle (top) and the per-slot auto-cast switches. */
    private void drawCharSettings() {
        // Rects are cleared every frame before the open check, so a closed panel leaves no
        // clickable areas.
        Arrays.fill(charRect, 0f); Arrays.fill(charDone, 0f); Arrays.fill(charAfkSwitch, 0f);
        for (float[] r : charSlotSwitch) Arrays.fill(r, 0f);
        if (!charOpen) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mx = tmp.x, my = tmp.y;
        game.batch.setColor(0, 0, 0, 0.55f);
        game.batch.draw(game.white, 0, 0, W, H);

        final float rowH = 40;
        // Height grows by 40 per slot: six slots give 258 + 240 = 498. The panel is centred on
        // screen.
        final float w = 540, h = 258 + autoSlot.length * rowH;
        float x = (W - w) / 2f, y = (H - h) / 2f, top = y + h;
        charRect[0] = x; charRect[1] = y; charRect[2] = w; charRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.1f, 0.97f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);

        game.font.getData().setScale(1.5f);
        game.font.setColor(Color.GOLD);
        layout.setText(game.font, "Character settings");
        game.font.draw(game.batch, "Character settings", x + (w - layout.width) / 2f, top - 18);

        Color caption = new Color(0.7f, 0.72f, 0.82f, 1);
        float cy = top - 78;
        // AFK mode switch.
        game.font.getData().setScale(1.15f);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "AFK mode", x + 24, cy + 20);
        game.font.getData().setScale(0.8f);
        game.font.setColor(caption);
        game.font.draw(game.batch, "Stand still and attack any creature within your reach", x + 24, cy - 2);
        game.font.draw(game.batch, "(warriors and assassins: next to you; archers and wizards: their range).", x + 24, cy - 18);
        drawSwitch(charAfkSwitch, x + w - 24 - 76, cy, afkMode, true, mx, my);

        // Per-slot auto-cast rows.
        cy -= 70;
        game.batch.setColor(0.35f, 0.35f, 0.5f, 1);
        game.batch.draw(game.white, x + 20, cy + 34, w - 40, 1);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.15f);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Auto skills", x + 24, cy + 20);
        game.font.getData().setScale(0.8f);
        game.font.setColor(caption);
        game.font.draw(game.batch, "In a fight, the slots switched on cast by themselves when ready.", x + 24, cy - 2);
        game.font.draw(game.batch, "Healing skills only when your health is under half.", x + 24, cy - 18);
        cy -= 34;
        for (int i = 0; i < autoSlot.length; i++) {
            cy -= rowH;
            com.badlogic.gdx.graphics.Texture icon = null;
            Skill sk = hotbar[i];
            if (sk != null) icon = game.art.skillIcon(sk);
            // Slot icon + readable label.
            game.batch.setColor(0.13f, 0.13f, 0.19f, 1);
            game.batch.draw(game.white, x + 24, cy, 32, 32);
            game.batch.setColor(Color.WHITE);
            if (icon != null) game.batch.draw(icon, x + 24, cy, 32, 32);
            game.font.getData().setScale(0.8f);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, hotKeyName(i), x + 27, cy + 30);                       // skill hotkey
            game.font.getData().setScale(1f);
            game.font.setColor(sk == null ? Color.GRAY : Color.WHITE);
            String label = sk == null ? "Slot " + (i + 1) + " is empty"
                    : "Slot " + (i + 1) + ":  " + sk.displayName;
            game.font.draw(game.batch, label, x + 68, cy + 22);
            // An empty slot shows a disabled "Off" switch even if its saved bit is on. The bit
            // itself is kept.
            drawSwitch(charSlotSwitch[i], x + w - 24 - 76, cy + 2, autoSlot[i] && sk != null, sk != null, mx, my);
            if (sk == null) Arrays.fill(charSlotSwitch[i], 0f); // no rect for an empty row
        }

        float bw = 120, bh = 34, bx = x + (w - bw) / 2f, by = y + 16;
        charDone[0] = bx; charDone[1] = by; charDone[2] = bw; charDone[3] = bh;
        boolean over = inside(charDone, mx, my);
        game.batch.setColor(over ? new Color(0.36f, 0.66f, 0.36f, 1) : new Color(0.26f, 0.52f, 0.28f, 1));
        game.batch.draw(game.white, bx, by, bw, bh);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.1f);
        layout.setText(game.font, "Done");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Done", bx + (bw - layout.width) / 2f, by + 24);
        game.font.getData().setScale(1f);
    }

    /** A finger resting on one spot: held half a second becomes the right-click (examine,
     *  context menu). Delivered through the real input processor so every panel rule applies. */
    private void touchHold() {
        // Touch only: a press held 0.5 s, and only once per press because longDone blocks repeats.
        if (Touch.on() && pressing && !longDone && time - pressAt >= 0.5F) {
            pressing = false;
            longDone = true;
            // The hold becomes a right-click, so any item drag armed by the press is dropped
            // first.
            dragFrom = 0; dragging = false; // cancel any item drag
            holdClick = true;
            // holdClick is set only for this synthetic event, and finally clears it even if the
            // handler throws.
            try { inputProc.touchDown(pressX, pressY, 0, Input.Buttons.RIGHT); }
            finally { holdClick = false; }
        }
    }

    /** Route a touch button through keyDown+keyUp, like a real key press. */
    private void pressKey(int keycode) {
        // Both keyDown and keyUp are sent, so handlers bound to either edge fire.
        inputProc.keyDown(keycode);
        inputProc.keyUp(keycode);
    }

    /** Draw the on-screen buttons and rebuild their hit rects. Two rows of four in the bottom-right
     *  corner: Chat, Attack, HP, Mana on top; Items, Bag, Map, Skills below. Reuses the real
     *  desktop actions, so nothing here re-implements gameplay. */
    private void drawTouchButtons() {
        // Cleared even when the buttons are hidden, so stale rects can't catch taps.
        touchRects.clear();
        touchActions.clear();
        if (!Touch.on() || bigMap || settings.open || portraitTouch()) return; // landscape touch only

        String[] labels = {typing ? "Send" : "Chat", "Attack", "HP", "Mana", "Items", "Bag", "Map", "Skills"};
        final Runnable[] acts = {
            () -> pressKey(Input.Keys.ENTER),
            () -> pressKey(keys().key(Keybinds.Action.TARGET)),
            () -> pressKey(keys().key(Keybinds.Action.POTION)),
            () -> pressKey(keys().key(Keybinds.Action.MANA)),
            () -> pressKey(keys().key(Keybinds.Action.ITEMS)),
            () -> pressKey(keys().key(Keybinds.Action.BAG)),
            () -> pressKey(keys().key(Keybinds.Action.MAP)),
            () -> pressKey(keys().key(Keybinds.Action.SKILLS))
        };

        float size = 62, gap = 8;
        float W = uiView.getWorldWidth();
        // Four 62-unit buttons with 8-unit gaps: x0 = W - 280 - 6, so on a 1280-wide view the
        // first column starts at 994.
        float x0 = W - 4 * (size + gap) - 6; // right-aligned
        float y0 = 8;                        // bottom row along the bottom edge
        for (int i = 0; i < labels.length; i++) {
            // Indices 0–3 go on the top row at y = 78, indices 4–7 on the bottom row at y = 8.
            int col = i % 4, row = 1 - i / 4; // row 1 = top: the first four buttons
            float[] r = {x0 + col * (size + gap), y0 + row * (size + gap), size, size};
            touchRects.add(r);
            // touchRects and touchActions are parallel lists. Index i in one matches index i in
            // the other.
            touchActions.add(acts[i]);

            boolean hot = i == 0 && typing;
            game.batch.setColor(hot ? 0.25f : 0.08f, hot ? 0.45f : 0.10f, hot ? 0.25f : 0.16f, 0.72f);
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(0.75f, 0.62f, 0.3f, 0.9f);
            rectOutline(r[0], r[1], r[2], r[3], 2);
            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(0.8f);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            // The text baseline is shifted down by half the text height so the label sits
            // vertically centred.
            game.font.draw(game.batch, labels[i], r[0] + (size - layout.width) / 2, r[1] + size / 2f + layout.height / 2f);
            game.font.getData().setScale(1f);
        }
    }

    /** Fire the touch button under a tap; true if one was hit (so the tap isn't also a world click). */
    private boolean touchButtonClick(float x, float y) {
        for (int i = 0; i < touchRects.size(); i++) {
            // The first matching button wins, and only one action runs per tap.
            if (inside(touchRects.get(i), x, y)) { touchActions.get(i).run(); return true; }
        }
        return false;
    }

    // ---- Touch controls ----------------------------------------------------
    private static final String[] DOCK_ICONS = {"chat", "map", "skills"};
    private static final String[] DOCK_LABELS = {"Chat", "Map", "Skills"};
    private static final float SMALL_ICON = 76.0F;
    private static final int SQUARE_TILES = 15;
    private static final float STATUS_STRIP = 140.0F;
    private static final float DASH_MIN = 600.0F;
    private boolean touchChatOpen;
    private boolean chatNew;
    private float chatSlide;
    private final float[][] dockRects;
    private final float[][] dpadRects;
    private Protocol.Dir touchDir;
    private int dpadPointer;
    private float joyX;
    private float joyY;
    private float joyR;
    private float knobX;
    private float knobY;
    private Texture joyDisc;
    private final float[] sendRect;
    private final float[] chatFieldRect;
    private final float[] chatPanelRect;
    private final float[] potHpRect;
    private final float[] potMpRect;
    private final Map<String, Texture> touchIcons;
    private static final int PATH_LIMIT = 90;
    private static final float CHAT_W = 480.0F;
    private static final float CHAT_SCALE = 0.9F;
    private final List<int[]> props;

    /** Touch screen held upright (taller than wide). */
    private boolean portraitTouch() {
        return Touch.on() && uiView.getWorldHeight() > uiView.getWorldWidth();
    }

    /** The square play area below the status strip: {x, y, size}, at least 300 wide. */
    private float[] playSquare() {
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        // The size is the view width, capped so the status strip and a 600-unit area still fit,
        // with a floor of 300. W = 720, H = 1280 gives min(720, 540) = 540. W = 720, H = 1000
        // gives 260, which is raised to 300.
        float size = Math.max(300.0F, Math.min(W, H - STATUS_STRIP - DASH_MIN));
        // Centred horizontally and placed directly under the status strip: for 720 × 1280 this
        // gives {90, 600, 540}.
        return new float[]{(W - size) / 2.0F, H - STATUS_STRIP - size, size};
    }
}
