package mygame.client;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Protocol;
import mygame.shared.Skill;

public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();
    private final Map<Integer, Avatar> avatars = new HashMap<>();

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
    private final boolean[] chatUnread = new boolean[ChatTab.values().length];
    private final float[][] chatTabRects = new float[ChatTab.values().length][4];
    private ChatTab chatTab = ChatTab.GLOBAL;
    private String whisperTo;
    private int mana;
    private final EnumMap<Skill, Float> skillReady;
    private final Skill[] hotbar;
    private boolean skillsOpen;
    private Skill pickedSkill;
    private int fillSlot;
    private Skill infoSkill;
    private float frameDelta;
    private int level;
    private int[] bag;
    private int[] bagCount;
    private int[] equip;
    private Window window;
    private String shopKind;
    private final List<String> menuLabels;
    private final List<Runnable> menuActions;
    private final List<float[]> menuRects;
    private float menuX;
    private float menuY;
    private boolean bigMap;
    private boolean typing;
    private final StringBuilder chatInput;
    private float time;
    private boolean afkMode;
    private final boolean[] autoSlot;

    private enum Window {
        NONE,
        SHOP,
        TRAVEL,
        STORAGE,
        DUNGEON
    }
    private boolean touchChatOpen;
    private boolean chatNew;
    private float chatSlide;
    private final float[][] dockRects;
    private final float[][] dpadRects;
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

    private void drawTargetBox(Avatar t, float x, float y, float w, float h) {
        float[] r = { x, y, w, h };
        pixelButton(r, new Color(0.12f, 0.06f, 0.07f, 0.95f), false);
        // More than 20 levels above mine is red, any level above is orange, otherwise green; at my
        // level 10, level 31 is red and 30 is orange.
        Color lvl = t.level > level + 20 ? new Color(1f, 0.4f, 0.35f, 1f)
                  : t.level > level ? new Color(1f, 0.8f, 0.4f, 1f) : new Color(0.75f, 0.95f, 0.75f, 1f);
        game.font.getData().setScale(1.05f);
        String name = t.name;
        layout.setText(game.font, name);
        // Drop two characters per pass and measure with ".." appended; the loop stops once the
        // name is 4 or fewer characters, so an odd-length name can end at 3.
        while (layout.width > w - 24 && name.length() > 4) {
            name = name.substring(0, name.length() - 2);
            layout.setText(game.font, name + "..");
        }
        // Only a shortened name gets the "..", so a name that fits is drawn unchanged.
        if (!name.equals(t.name)) name += "..";
        game.font.setColor(1f, 0.85f, 0.75f, 1f);
        game.font.draw(game.batch, name, x + 12, y + h - 12);
        game.font.getData().setScale(0.8f);
        game.font.setColor(lvl);
        game.font.draw(game.batch, "Level " + t.level, x + 12, y + h - (h >= 100f ? 44 : 40));
        game.font.getData().setScale(1f);
        // Clamped to 0..1; a maxHp of 0 shows an empty bar instead of dividing by zero.
        float fracT = t.maxHp > 0 ? Math.max(0f, Math.min(1f, (float) t.hp / t.maxHp)) : 0f;
        drawBar(x + 12, y + 12, w - 24, h >= 100f ? 22 : 20, fracT, new Color(0.8f, 0.15f, 0.15f, 1f),
                Protocol.shortNum(t.hp) + " / " + Protocol.shortNum(t.maxHp));
        game.font.setColor(Color.WHITE);
    }

    // ================================================================================== landscape controls
    /** Four icon+label buttons stacked in a column near the right edge of the screen, plus the joystick at
     *  bottom-left (hidden while the chat box is open). */
    private void drawLandscapeControls() {
        // Cleared every frame, so only controls drawn this frame carry a rectangle; the map view
        // returns before refilling them.
        for (float[] r : dockRects) Arrays.fill(r, 0);
        for (float[] r : dpadRects) Arrays.fill(r, 0);
        // joyR = 0 also makes the next drawJoystick call see changed geometry and recenter the
        // knob.
        if (bigMap) { joyR = 0; return; }
        float W = uiView.getWorldWidth();
        // every button the same square footprint
        float s = 68, gap = 10;
        // With W = 1280 the column starts at x = 1280 - 8 - 232 - 12 - 68 = 960.
        float x = W - 8f - 232f - 12f - s;
        // order: Chat, Map, Skills, Backpack (top->bottom)
        int[]    order  = { 0, 1, 2, 3 };
        String[] icons  = { "chat", "map", "skills", "backpack" };
        String[] labels = { "Chat", "Map", "Skills", "Inventory" };
        for (int k = 0; k < order.length; k++) {
            // i picks the dock rectangle and dockOpen state, while icons and labels go by k; index
            // 0 is the chat button that gets the unread dot.
            int i = order[k];
            float[] r = dockRects[i];
            // Laid out from the bottom: with s = 68 and gap = 10, Chat (k = 0) sits at y = 8 +
            // 3*78 = 242 and Inventory at y = 8.
            r[0] = x; r[1] = 8f + (order.length - 1 - k) * (s + gap); r[2] = s; r[3] = s;
            boolean on = dockOpen(i);
            pixelButton(r, on ? new Color(0.36f, 0.25f, 0.1f, 0.95f) : new Color(0.13f, 0.12f, 0.18f, 0.88f), on);
            game.batch.draw(touchIcon(icons[k]), r[0] + (s - 44) / 2f, r[1] + 20, 44, 44);
            game.font.getData().setScale(0.6f);
            layout.setText(game.font, labels[k]);
            game.font.setColor(on ? Color.GOLD : new Color(0.88f, 0.86f, 0.8f, 1f));
            game.font.draw(game.batch, labels[k], r[0] + (s - layout.width) / 2f, r[1] + 16);
            game.font.getData().setScale(1f);
            if (i == 0 && chatNew && !on) {            // unread messages - a red dot on the button
                game.batch.setColor(0.95f, 0.25f, 0.2f, 1f);
                game.batch.draw(game.white, r[0] + s - 16, r[1] + s - 16, 10, 10);
            }
            game.batch.setColor(Color.WHITE);
        }
        game.font.setColor(Color.WHITE);
        if (!touchChatOpen) drawJoystick(144, 144, 120);   // hidden while the chat box is open
        else joyR = 0;
    }

    /** Virtual joystick: a translucent disc base with a cross on it, and a knob that rests at the center
     *  unless a pointer is holding it. */
    private void drawJoystick(float cx, float cy, float r) {
        if (joyDisc == null) {
            // The disc texture is built once and reused; nearest filtering keeps its pixel edges
            // when scaled up.
            Pixmap pm = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            pm.setColor(1, 1, 1, 1); pm.fillCircle(16, 16, 15);
            joyDisc = new Texture(pm); joyDisc.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); pm.dispose();
        }
        boolean held = dpadPointer >= 0;
        // When the joystick moves or resizes, the knob jumps to the new center; without a holding
        // pointer (dpadPointer below 0) it rests at the center.
        if (joyR != r || joyX != cx || joyY != cy) { joyX = cx; joyY = cy; joyR = r; knobX = cx; knobY = cy; }
        if (!held) { knobX = cx; knobY = cy; }
        float a = 0.32f;                           // see-through joystick - the world behind it stays readable
        game.batch.setColor(0.62f, 0.48f, 0.22f, a);                              // the base
        game.batch.draw(joyDisc, cx - r, cy - r, r * 2, r * 2);
        game.batch.setColor(0.08f, 0.07f, 0.11f, a * 0.9f);                        // dark center
        game.batch.draw(joyDisc, cx - r + 8, cy - r + 8, r * 2 - 16, r * 2 - 16);
        game.batch.setColor(0.62f, 0.48f, 0.22f, a * 0.6f);
        game.batch.draw(game.white, cx - r * 0.6f, cy - 1, r * 1.2f, 2);           // a cross of two thin bars
        game.batch.draw(game.white, cx - 1, cy - r * 0.6f, 2, r * 1.2f);
        float k = r * 0.45f;                                                       // the knob, with a dark rim
        game.batch.setColor(0.02f, 0.02f, 0.03f, a);
        game.batch.draw(joyDisc, knobX - k - 3, knobY - k - 3, k * 2 + 6, k * 2 + 6);
        game.batch.setColor(0.62f, 0.48f, 0.22f, 0.45f);
        game.batch.draw(joyDisc, knobX - k, knobY - k, k * 2, k * 2);
        game.batch.setColor(1, 1, 1, 0.12f);
        game.batch.draw(joyDisc, knobX - k * 0.55f, knobY - k * 0.1f, k * 0.7f, k * 0.7f);
        game.batch.setColor(Color.WHITE);
    }

    // ============================================================ chat portrait
    /** The chat panel: a framed log with a row of channel tabs above it, and a text field plus a Send button
     *  at its bottom. It slides in and out as the chat is opened or closed. */
    private void drawChatPortrait(float pad) {
        float target = touchChatOpen ? 1f : 0f;                 // ease the panel open/closed
        // Each frame closes min(1, delta*12) of the remaining gap, so at 60 fps (delta about
        // 0.0167) it moves a fifth of the way; the cap of 1 keeps a long frame from overshooting.
        chatSlide += (target - chatSlide) * Math.min(1f, frameDelta * 12f);
        // Snap once within 0.01 of the target: the easing only ever closes part of the gap, so
        // without this chatSlide would never reach exactly 0 and the closed check below would
        // never return.
        if (Math.abs(target - chatSlide) < 0.01f) chatSlide = target;
        // Rectangles are cleared before the closed check, so a closed panel leaves no tab, field
        // or Send areas from an earlier frame.
        Arrays.fill(chatPanelRect, 0); Arrays.fill(sendRect, 0); Arrays.fill(chatFieldRect, 0);
        for (float[] r : chatTabRects) Arrays.fill(r, 0);
        if (chatSlide <= 0) return;                     // fully closed
        if (touchChatOpen) chatNew = false;           // first peek clears the unread dot
        boolean upright = portraitTouch();
        float W = uiView.getWorldWidth();
        // In landscape with W = 1280 and pad = 8 the width is min(640, 930/2 - 16) = 449.
        float lineH = 24f, w = upright ? W - pad * 2 : Math.min(640, (W - 350f) / 2 - pad * 2), fieldH = 52f, tabH = 34f;
        // Room for eight log lines plus the input field: with pad = 8, 8*24 + 52 + 32 = 276.
        float boxH = 8 * lineH + fieldH + pad * 4;
        float base = upright ? Math.max(controlsTop() + 6, keyboardTop() + 10)   // portrait: sit above the controls / keyboard
                             : Math.max(pad, keyboardTop() + 10);                 // landscape: off the bottom, up over the keyboard
        // At chatSlide 0 the whole panel, tabs and frame included, sits below base.
        float y0 = base - (1f - chatSlide) * (boxH + tabH + 12);   // slide in from below the screen edge
        float x0 = pad;
        chatPanelRect[0] = x0; chatPanelRect[1] = y0; chatPanelRect[2] = w; chatPanelRect[3] = boxH + tabH;
        game.batch.setColor(0.02f, 0.02f, 0.03f, 0.95f);
        game.batch.draw(game.white, x0 - 3, y0 - 3, w + 6, boxH + tabH + 6);             // outer frame
        game.batch.setColor(0.06f, 0.055f, 0.08f, 0.94f);
        game.batch.draw(game.white, x0, y0, w, boxH);                                    // body
        game.batch.setColor(0.62f, 0.48f, 0.22f, 1f); rectOutline(x0, y0, w, boxH, 2f); game.batch.setColor(Color.WHITE);
        // ---- tab row ----
        float tabW = (w - 18f) / 4f;
        game.font.getData().setScale(1.0f);
        for (ChatTab tab : ChatTab.values()) {
            float tx = x0 + tab.ordinal() * (tabW + 6f);
            // chatTabRects and chatUnread are indexed by ordinal and sized to ChatTab.values().
            float[] r = chatTabRects[tab.ordinal()]; r[0] = tx; r[1] = y0 + boxH; r[2] = tabW; r[3] = tabH;
            boolean on = tab == chatTab, unread = chatUnread[tab.ordinal()] && !on;
            game.batch.setColor(on ? new Color(0.3f, 0.22f, 0.09f, 0.97f) : new Color(0.1f, 0.09f, 0.13f, 0.95f));
            game.batch.draw(game.white, tx, y0 + boxH, tabW, tabH);
            game.batch.setColor(on ? new Color(1f, 0.82f, 0.36f, 1f) : new Color(0.4f, 0.32f, 0.16f, 1f));
            rectOutline(tx, y0 + boxH, tabW, tabH, 2f); game.batch.setColor(Color.WHITE);
            String lbl = tab.label + (unread ? " *" : "");
            layout.setText(game.font, lbl);
            game.font.setColor(on ? Color.GOLD : (unread ? new Color(0.5f, 1f, 0.6f, 1f) : Color.LIGHT_GRAY));
            game.font.draw(game.batch, lbl, tx + (tabW - layout.width) / 2f, y0 + boxH + tabH / 2f + layout.height / 2f);
        }
        // ---- tab content (the log) ----
        Color lineColor = chatTab == ChatTab.PARTY ? new Color(0.55f, 0.85f, 1f, 1f)
                : chatTab == ChatTab.PRIVATE ? new Color(1f, 0.6f, 0.9f, 1f) : Color.WHITE;
        game.font.getData().setScale(1.1f);
        float y = y0 + boxH - pad * 1.5f;
        // Every tab must have a deque in chatLogs; EnumMap.get returns null for a missing key.
        for (String line : chatLogs.get(chatTab)) {
            // Lines starting with "* " are local notices, as addChat is given in this class, and
            // are drawn grey.
            game.font.setColor(line.startsWith("* ") ? Color.LIGHT_GRAY : lineColor);
            game.font.draw(game.batch, line, x0 + pad * 2, y);
            y -= lineH;
        }
        // ---- input row: text field + Send button ----
        float sendW = 140f;
        chatFieldRect[0] = x0 + pad; chatFieldRect[1] = y0 + pad; chatFieldRect[2] = w - pad * 3 - sendW; chatFieldRect[3] = fieldH;
        sendRect[0] = x0 + w - pad - sendW; sendRect[1] = y0 + pad; sendRect[2] = sendW; sendRect[3] = fieldH;
        game.batch.setColor(0.02f, 0.02f, 0.03f, 1f);
        game.batch.draw(game.white, chatFieldRect[0], chatFieldRect[1], chatFieldRect[2], fieldH);
        game.batch.setColor(typing ? new Color(1f, 0.82f, 0.36f, 1f) : new Color(0.4f, 0.32f, 0.16f, 1f));
        rectOutline(chatFieldRect[0], chatFieldRect[1], chatFieldRect[2], fieldH, 2f); game.batch.setColor(Color.WHITE);
        float ty = chatFieldRect[1] + fieldH / 2f + 9f;
        if (typing) {
            // The caret blinks: shown for half a second, hidden for the next.
            boolean caret = ((int) (time * 2)) % 2 == 0;
            String who = chatTab == ChatTab.PARTY ? "Party: " : chatTab == ChatTab.PRIVATE ? (whisperTo == null ? "To ?: " : "To " + whisperTo + ": ") : "Say: ";
            String text = who + chatInput + (caret ? "_" : " ");
            layout.setText(game.font, text);
            // Cut the character just after the prefix, so the oldest typed text scrolls out while
            // the prefix and the caret stay visible; at least one character after the prefix is
            // always kept.
            while (layout.width > chatFieldRect[2] - 24 && text.length() > who.length() + 1) { text = text.substring(0, who.length()) + text.substring(who.length() + 1); layout.setText(game.font, text); }
            game.font.setColor(chatTab == ChatTab.GLOBAL ? Color.YELLOW : lineColor);
            game.font.draw(game.batch, text, chatFieldRect[0] + 12, ty);
        } else {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Tap here to type...", chatFieldRect[0] + 12, ty);
        }
        pixelButton(sendRect, new Color(0.14f, 0.32f, 0.16f, 1f), typing);
        game.font.getData().setScale(1.2f); drawOutlined("Send", sendRect[0] + sendW / 2f, ty + 1, Color.WHITE);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    /** A health/mana potion button: how many matching potions are in the bag, with the icon of the best one
     *  usable at the current level. */
    private void drawPotionButton(float[] r, float x, float y, float w, float h, boolean manaPot) {
        r[0] = x; r[1] = y; r[2] = w; r[3] = h;
        int count = 0, best = -1;
        for (int i = 0; i < bag.length; i++) {
            ItemType it = Items.get(bag[i]);
            if (it == null || !it.isPotion() || it.isManaPotion() != manaPot) continue;
            // A potion slot with a count of 0 still counts as one potion.
            count += Math.max(1, bagCount[i]);
            // The icon shows the strongest potion usable at my level; higher-level ones are
            // counted but never shown, and on a tie the earlier slot stays.
            if (it.level <= level && (best < 0
                    || (manaPot ? it.mana > Items.get(bag[best]).mana : it.heal > Items.get(bag[best]).heal))) best = i;
        }
        pixelButton(r, manaPot ? new Color(0.1f, 0.14f, 0.34f, 1f) : new Color(0.34f, 0.08f, 0.08f, 1f), false);
        if (best >= 0) drawItemIcon(bag[best], x + 8, y + (h - 44) / 2f, 44);
        game.font.getData().setScale(1.05f);
        game.font.setColor(count > 0 ? Color.WHITE : Color.GRAY);
        game.font.draw(game.batch, manaPot ? "Mana potion" : "Health potion", x + 60, y + h / 2f + 16);
        game.font.getData().setScale(0.8f);
        game.font.setColor(count > 0 ? new Color(1f, 0.85f, 0.4f, 1f) : Color.GRAY);
        game.font.draw(game.batch, count > 0 ? "x" + count + "  -  tap to drink" : "none", x + 60, y + h / 2f - 6);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    /** A pulsing green "AFK mode" tag shown while AFK mode is on. */
    private void drawAfkModeTag() {
        if (!afkMode) return;
        float W = uiView.getWorldWidth();
        game.font.getData().setScale(0.85f);
        // The alpha swings between 0.4 and 1.0, one cycle about every 2.1 seconds.
        float pulse = 0.7f + 0.3f * MathUtils.sin(time * 3f);
        drawOutlined("AFK mode", W / 2f, portraitTouch() ? controlsTop() + 30f : 92f, new Color(0.45f, 1f, 0.55f, pulse));
        game.font.getData().setScale(1f);
    }

    /** Sends the auto-use flags to the server as a chat command, one '1' or '0' per slot. */
    private void sendAutoSkills() {
        // Without a connection nothing is sent.
        if (conn == null) return;
        StringBuilder s = new StringBuilder();
        // One flag per slot in hotbar order, e.g. {true, false, true} sends "101".
        for (boolean b : autoSlot) s.append(b ? '1' : '0');
        conn.send("SAY", "/autoskills " + s);
    }

    private void autoSkills(float delta) { }

    /** True if any living creature is within the given Chebyshev radius (at least 1) of me. */
    private boolean creatureWithin(Avatar me, int radius) {
        for (Avatar a : avatars.values()) {
            // Distance is the larger axis difference, so diagonals count; a radius below 1 acts as
            // 1, and dead creatures are ignored.
            if (a.isCreature() && a.hp > 0 && Math.max(Math.abs(a.tileX - me.tileX), Math.abs(a.tileY - me.tileY)) <= Math.max(1, radius)) return true;
        }
        return false;
    }

    private void useSkill(int index) {
        if (index < 0 || index >= hotbar.length) return;
        Skill s = hotbar[index];
        if (s == null) {
            addChat("* Skill slot " + (index + 1) + " is empty. Open Skills (" + keys().name(Keybinds.Action.SKILLS) + ") to put a skill on it.");
            return;
        }
        // Checks run in order: level, then cooldown, then mana; only the cooldown fails without a
        // chat message.
        if (level < s.level) { addChat("* " + s.displayName + " unlocks at level " + s.level + "."); return; }
        Float ready = skillReady.get(s);
        // skillReady holds the time at which the skill can be used again, on the same clock as
        // time.
        if (ready != null && time < ready) return;   // on cooldown
        if (mana < s.mana) {
            addChat("* Not enough mana for " + s.displayName + " (needs " + s.mana + "). Press "
                    + keys().name(Keybinds.Action.MANA) + " for a mana potion.");
            return;
        }
        conn.send("SKILL", s.name());
    }

    // ================================================================================== inventory menu

    private void openBagMenu(int bagIndex, float x, float y) {
        ItemType it = Items.get(bag[bagIndex]);
        if (it == null) return;
        closeMenu();
        // The actions capture the slot index, not the item, so they act on whatever sits in that
        // slot when tapped.
        addMenu(it.isPotion() ? "Drink" : "Use", () -> useBagItem(bagIndex));
        addMenu("Info", () -> showInfo(it));
        // Selling is offered only while a shop is open and the item belongs to that shop's kind.
        if (window == Window.SHOP && it.shopKind().equals(shopKind))
            addMenu("Sell (" + Items.sellPrice(it) + " gold)", () -> conn.send("SELL", bagIndex));
        if (window == Window.STORAGE)
            addMenu("Store", () -> conn.send("DEPOSIT", bagIndex));
        addMenu("Drop", () -> conn.send("DROP", bagIndex));
        menuX = x; menuY = y;
    }

    private void openWornMenu(int slot, float x, float y) {
        ItemType it = Items.get(equip[slot]);
        if (it == null) return;
        closeMenu();
        addMenu("Take off", () -> takeOff(slot));
        addMenu("Info", () -> showInfo(it));
        // The extra "drop" argument drops the item; takeOff sends plain UNEQUIP to move it into
        // the bag.
        addMenu("Drop", () -> conn.send("UNEQUIP", slot, "drop"));   // drop it instead of stowing
        menuX = x; menuY = y;
    }

    /** Skill slot tapped: an empty slot opens the skill picker for it, a filled one casts. */
    private void tapSkillSlot(int i) {
        if (i < 0 || i >= hotbar.length) return;
        if (hotbar[i] == null) chooseSkillFor(i);     // an empty slot opens the skill list to pick one
        else useSkill(i);                              // a filled slot casts on tap
    }
    /** Open the skills panel in pick-a-skill mode for this slot (closing the docks first on phones). */
    private void chooseSkillFor(int i) {
        // On portrait phones the docks close first, since the skills panel is opened in their
        // place.
        if (portraitTouch()) closeDocks();
        skillsOpen = true; pickedSkill = null; fillSlot = i;
    }
    private void openSkillSlotMenu(int i, float x, float y) {
        // A slot past the end of the hotbar counts as empty and opens the picker.
        Skill sk = i < hotbar.length ? hotbar[i] : null;
        if (sk == null) { chooseSkillFor(i); return; }   // empty slot: open the picker
        closeMenu();
        addMenu("Use", () -> useSkill(i));
        addMenu("Info", () -> infoSkill = sk);
        addMenu("Change", () -> chooseSkillFor(i));
        menuX = x; menuY = y;
    }

    /**
     * Labels and actions are parallel lists; each entry must be added to both so indexes stay in
     * step.
     */
    private void addMenu(String label, Runnable action) {
        menuLabels.add(label);
        menuActions.add(action);
    }

    private void closeMenu() {
        menuLabels.clear();
        menuActions.clear();
        menuRects.clear();
    }

    private void useBagItem(int i) {
        // The item is read before EQUIP is sent, so the card shows what was in the slot; potions
        // get no card.
        ItemType it = i >= 0 && i < bag.length ? Items.get(bag[i]) : null;
        conn.send("EQUIP", i);
        if (it != null && !it.isPotion()) showItemCard(it, it.isEquipment() ? "Equipped" : "Used", 3.5f);
    }

    private void takeOff(int slot) {
        ItemType it = slot >= 0 && slot < equip.length ? Items.get(equip[slot]) : null;
        conn.send("UNEQUIP", slot);       // back into the bag
        if (it != null) showItemCard(it, "Taken off  -  in your backpack", 3.5f);
    }

    private void showInfo(ItemType it) {
        showItemCard(it, "Value: " + Items.sellPrice(it) + " gold", 0f);
    }

    private void clickMenu(int screenX, int screenY) {
        // Screen coordinates are turned into UI coordinates through the shared tmp vector.
        uiView.unproject(tmp.set(screenX, screenY));
        Runnable chosen = null;
        // menuRects, menuLabels and menuActions are matched by index.
        for (int i = 0; i < menuRects.size(); i++)
            if (inside(menuRects.get(i), tmp.x, tmp.y)) chosen = menuActions.get(i);
        // The menu is cleared before the chosen action runs, so an action that builds a new menu
        // is not wiped; if option rectangles overlap, the last match wins.
        closeMenu();                               // any tap dismisses the menu...
        if (chosen != null) chosen.run();         // ...and chooses, if it landed on an option
    }
}
