package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mygame.shared.Compat;
import mygame.shared.Gods;
import mygame.shared.ItemType;
import mygame.shared.MapData;
import mygame.shared.Protocol;

public final class GameScreen extends ScreenAdapter {

    // Target box geometry.
    private static final float TARGET_RIB = 200f, TARGET_CW = 300f, TARGET_CH = 96f;

    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private MapData map;
    /**
     * -1 until the player's own id is known, so the lookup finds no avatar and the player bar is
     * skipped.
     */
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    /** Chat tabs. */
    private enum ChatTab {
        /**
         * Declaration order sets the left-to-right tab order and the index into chatUnread and
         * chatTabRects.
         */
        GLOBAL("Global"), PRIVATE("Private"), PARTY("Party"), GUILD("Guild");
        final String label;
        ChatTab(String label) { this.label = label; }
    }
    /** Message log per chat tab. */
    private final EnumMap<ChatTab, Deque<String>> chatLogs = new EnumMap<>(ChatTab.class);
    /** Per-tab "new unread message" marker. */
    private final boolean[] chatUnread = new boolean[ChatTab.values().length];
    /**
     * One {x, y, w, h} rect per chat tab, indexed by ordinal and filled while drawing.
     */
    private final float[][] chatTabRects = new float[ChatTab.values().length][4];
    private ChatTab chatTab = ChatTab.GLOBAL;
    /** Who the private tab whispers to; null shows "To ?". */
    private String whisperTo;
    // Server news board.
    private final List<String[]> news; // {id, patch, ...}, oldest first
    private boolean newsOpen, newsEdit;
    private float newsScroll;
    private int newsDeleteAsk;
    /** Compose-editor field focus: 0 patch, 1 title, 2 body. */
    private int newsField;
    private final StringBuilder newsPatch, newsTitle, newsText;
    private String newsError;
    private boolean statsOpen;
    private boolean codexOpen;
    private boolean ranksOpen;
    private boolean friendsOpen;
    private boolean killsOpen;
    private final float[] killsRect;
    // Detail lines of the kills window; cleared when it closes.
    private String[] killDetail;
    private int mana, maxMana;
    private boolean skillsOpen;
    // Skill-bar slot being filled; -1 when none.
    private int fillSlot;
    private boolean titlesOpen;
    private boolean whoOpen;
    private float frameDelta; // dt for the current frame (used by the announce overlay)
    /** Settings popups, drawn over the HUD. */
    private final SettingsPanel settings;
    private boolean questOpen;
    private final float[] questRect;
    /** Who-window rect. */
    private final float[] whoRect;
    private boolean guildOpen;
    /** Guild-window rect. */
    private final float[] guildRect;
    private final float[] titlesRect;
    private final float[] friendsRect;
    private final float[] ranksRect;
    private final float[] statsRect;
    private final float[] codexRect;
    private final List<FloatText> floaters;

    private int targetId;
    private int level;
    private long xp, xpNext;
    private boolean panelOpen;
    private final float[] panelRect;
    private long gold;
    private Window window;
    private final float[] windowRect;
    private final List<String> menuLabels;
    // Item whose info box is open; null when none.
    private ItemType infoItem;
    private Texture minimap;
    private boolean bigMap;
    private float deathBanner;
    private float levelBanner;
    private float pzBanner;
    private boolean pzEntered;
    private boolean typing;
    private final StringBuilder chatInput;
    private float time;

    // Shop, travel, storage and dungeon windows: one at a time.
    private enum Window { NONE, SHOP, TRAVEL, STORAGE, DUNGEON }

    // Floating text above the world.
    private static final class FloatText {
        final String text; final Color color; final float x; float y; float life = 1.2f;
        FloatText(String text, Color color, float x, float y) {
            this.text = text; this.color = color; this.x = x; this.y = y;
        }
    }
    private Gods blessingGod;
    private float blessingEndsAt;

    private void drawFloaters() {
        // Floater text scales with the chat size but never drops below 0.85.
        game.font.getData().setScale(Math.max(chatSizeInWorld() * 1.15f, 0.85f));
        for (FloatText f : floaters) {
            Color c = new Color(f.color);
            // Life starts at 1.2 s, so a floater stays fully opaque for 0.8 s and then fades out
            // over its last 0.4 s.
            c.a = MathUtils.clamp(f.life / 0.4f, 0f, 1f);
            drawOutlined(f.text, f.x, f.y + 16f, c);
        }
        game.font.getData().setScale(1f);
    }

    private void drawOutlinedLeft(BitmapFont f, String text, float x, float y, Color color) {
        layout.setText(f, text);
        // The centering overload is reused: shifting by half the width makes the text start at x.
        drawOutlined(f, text, x + layout.width / 2f, y, color);
    }

    private void drawOutlined(String text, float cx, float y, Color color) {
        drawOutlined(game.font, text, cx, y, color);
    }

    /** Draw text centered at cx, with a 1px black outline so it reads on any background. */
    private void drawOutlined(BitmapFont f, String text, float cx, float y, Color color) {
        layout.setText(f, text);
        // x is rounded to a whole unit so the 1-unit outline offsets stay even on both sides.
        float x = Math.round(cx - layout.width / 2f);
        // The outline alpha follows the text alpha, so fading text fades its outline too.
        f.setColor(0f, 0f, 0f, 0.85f * color.a);
        f.draw(game.batch, text, x - 1f, y); f.draw(game.batch, text, x + 1f, y);
        f.draw(game.batch, text, x, y - 1f); f.draw(game.batch, text, x, y + 1f);
        f.setColor(color);
        f.draw(game.batch, text, x, y);
        // The font is left white so later draws don't inherit this color.
        f.setColor(Color.WHITE);
    }

    private void drawUi() {
        uiView.apply();
        game.batch.setProjectionMatrix(uiView.getCamera().combined);
        game.batch.begin();
        float H = uiView.getWorldHeight();
        float pad = 8f;
        // Both resets run every frame, so reopening a window never shows a stale slot fill or
        // stale kill details.
        if (!skillsOpen) fillSlot = -1; // the panel closed — drop any pending bar-slot fill
        if (!killsOpen) killDetail = null; // the kills window closed — drop its detail too

        // On a portrait touch screen, re-frame the play square.
        if (portraitTouch()) framePlaySquare();

        // --- Local player bar (top-left) ---
        Avatar me = avatars.get(myId);
        if (me != null) {
            float w = 220f, d = 16f;
            game.batch.setColor(0f, 0f, 0f, 0.5f);
            game.batch.draw(game.white, pad, H - pad - 110f - d, w, 110f + d);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, me.name, pad * 2f, H - pad * 2f);
            game.font.getData().setScale(0.8f);
            game.font.setColor(0.85f, 0.85f, 0.95f, 1f);
            game.font.draw(game.batch, me.cls.displayName + "   Lv " + level, pad * 2f, H - pad * 2f - 17f);
            game.font.getData().setScale(1f);
            game.font.setColor(1f, 0.85f, 0.2f, 1f);
            // Gold is shown short-scaled so a large sum keeps the line short.
            game.font.draw(game.batch, Protocol.shortNum(gold) + " gold", pad * 2f, H - pad - 92f - d);
            // An active god blessing: a status line with the minutes left.
            if (blessingGod != null && blessingEndsAt > time) {
                game.font.getData().setScale(0.8f);
                game.font.setColor(1f, 0.88f, 0.5f, 1f);
                game.font.draw(game.batch, blessingGod.displayName + ": " + blessingGod.blessing + " ("
                        + (int) Math.ceil((blessingEndsAt - time) / 60f) + "m)", pad * 2f, H - pad - 112f - d);
                game.font.setColor(Color.WHITE);
            }
            drawBar(pad * 2f, H - pad - 42f - d, w - pad * 2f, 14f, (float) me.hp / me.maxHp, new Color(0.8f, 0.15f, 0.15f, 1f), "HP " + Protocol.shortNum(me.hp) + " / " + Protocol.shortNum(me.maxHp));
            // maxMana is floored at 1 so a zero maximum can't divide by zero.
            drawBar(pad * 2f, H - pad - 58f - d, w - pad * 2f, 12f, (float) mana / Math.max(1, maxMana), new Color(0.2f, 0.4f, 0.95f, 1f), "MP " + mana + " / " + maxMana);
            // With no next threshold (xpNext <= 0) the bar is drawn full and labelled MAX LEVEL.
            drawBar(pad * 2f, H - pad - 74f - d, w - pad * 2f, 12f, xpNext <= 0 ? 1f : (float) xp / xpNext, new Color(0.85f, 0.65f, 0.1f, 1f), xpNext <= 0 ? "MAX LEVEL" : "XP " + Protocol.shortNum(xp) + " / " + Protocol.shortNum(xpNext));
        }

        // --- Target window (top-center) ---
        Avatar t = avatars.get(targetId);
        // On a portrait touch screen the target has its own HUD. Nulling t stops the standard
        // window below from drawing it a second time.
        if (t != null && t.hp > 0 && portraitTouch()) { drawTargetHud(t, pad); t = null; }
        else {
            // Target box beside the mini map; without the mini map the plain target window stands in.
            Avatar t2 = t;
            if (t2 != null && t2.hp > 0 && minimap != null) {
                float w = TARGET_CW, h = TARGET_CH;
                // The box's right edge sits TARGET_RIB + 28 units left of W0().
                float right = W0() - 10f - TARGET_RIB - 18f;
                drawTargetBox(t2, right - w, H - 28f - h, w, h);
                t = null; // don't double-draw the standard target window
            }
        }
        if (t != null) {
            float w = 200f, x = (uiView.getWorldWidth() - w) / 2f;
            game.batch.setColor(0f, 0f, 0f, 0.5f);
            game.batch.draw(game.white, x, H - pad - 44f, w, 44f);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(1f, 0.6f, 0.55f, 1f);
            game.font.draw(game.batch, "Target: " + t.name + " [" + t.level + "]", x + pad, H - pad * 2f);
            drawBar(x + pad, H - pad - 38f, w - pad * 2f, 12f, (float) t.hp / t.maxHp, new Color(0.8f, 0.15f, 0.15f, 1f), Protocol.shortNum(t.hp) + " / " + Protocol.shortNum(t.maxHp));
        }

        // --- Chat log + input (bottom-left) ---
        if (Touch.on()) {
            drawChatPortrait(pad); // the touch layout draws its own chat
        } else {
        float lineH = 18f, w = 480f;
        game.font.getData().setScale(0.9f);
        // Nine lines of 18 units plus padding: 9 * 18 + 16 = 178 units tall.
        float boxH = 9 * lineH + pad * 2;
        game.batch.setColor(0f, 0f, 0f, 0.45f);
        game.batch.draw(game.white, pad, pad, w, boxH);
        game.batch.setColor(Color.WHITE);

        // Global / Private / Party / Guild tabs above the chat box; an unread tab blinks.
        float tabW = 96f, tabH = 22f, tabY = pad + boxH;
        for (ChatTab tab : ChatTab.values()) {
            // Tabs are 96 wide with a 4-unit gap, so each one starts 100 units after the previous
            // in enum order.
            float tx = pad + tab.ordinal() * (tabW + 4f);
            float[] r = chatTabRects[tab.ordinal()];
            // Tab hit rects {x, y, w, h} are refreshed every frame, so they follow any resize.
            r[0] = tx; r[1] = tabY; r[2] = tabW; r[3] = tabH;
            boolean on = tab == chatTab;
            // The active tab never shows as unread, even when its flag is set.
            boolean unread = chatUnread[tab.ordinal()] && !on;
            // Leave the highlight opaque-ish so an active tab reads as raised against the chat
            // panel; inactive tabs sink slightly.
            game.batch.setColor(on ? new Color(0f, 0f, 0f, 0.70f) : new Color(0f, 0f, 0f, 0.35f));
            game.batch.draw(game.white, tx, tabY, tabW, tabH);
            // An amber strip on the active tab so it's readable at a glance.
            if (on) { game.batch.setColor(1f, 0.8f, 0.3f, 1f); game.batch.draw(game.white, tx, tabY + tabH - 2f, tabW, 2f); }
            game.batch.setColor(Color.WHITE);
            Color tc = on ? Color.GOLD
                    : (unread && ((int) (time * 2) % 2 == 0) ? new Color(0.5f, 1f, 0.6f, 1f) : Color.LIGHT_GRAY);
            game.font.setColor(tc);
            layout.setText(game.font, tab.label + (unread ? " *" : ""));
            game.font.draw(game.batch, tab.label + (unread ? " *" : ""), tx + (tabW - layout.width) / 2f, tabY + 16f);
        }

        Color lineColor = (chatTab == ChatTab.PARTY) ? new Color(0.55f, 0.85f, 1f, 1f)
                : (chatTab == ChatTab.PRIVATE) ? new Color(1f, 0.6f, 0.9f, 1f) : Color.WHITE;
        float y = pad + boxH - pad;
        for (String line : chatLogs.get(chatTab)) {
            // Lines starting with "* " are context lines and are always grey, whatever the tab
            // color.
            game.font.setColor(line.startsWith("* ") ? Color.LIGHT_GRAY : lineColor); // "* " = context, grey
            game.font.draw(game.batch, line, pad * 2f, y);
            y -= lineH;
        }
        // The input or hint line sits at the bottom of the box, below the log.
        y = pad * 2f + lineH - 4f;
        if (typing) {
            boolean caret = (int) (time * 2) % 2 == 0;
            String who = chatTab == ChatTab.PARTY ? "Party: "
                    : (chatTab == ChatTab.PRIVATE ? (whisperTo == null ? "To ?: " : "To " + whisperTo + ": ") : "Say: ");
            game.font.setColor(chatTab == ChatTab.GLOBAL ? Color.YELLOW : lineColor);
            game.font.draw(game.batch, who + chatInput + (caret ? "_" : ""), pad * 2f, y);
        } else if (Touch.on()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Tap: walk or attack   Hold: options   Drag a list: scroll", pad * 2f, y);
        } else {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, keys().name(Keybinds.Action.TARGET) + ": attack  "
                    + keys().name(Keybinds.Action.POTION) + ": potion  "
                    + keys().name(Keybinds.Action.ITEMS) + ": items  "
                    + keys().name(Keybinds.Action.MAP) + ": map  Enter: chat  Click: walk", pad * 2f, y);
        }
        }
        game.font.setColor(Color.WHITE);
        game.font.getData().setScale(1f);

        // --- Party panel (top-left, under the player bar) ---
        drawPartyPanel(pad, H - pad - 134f);

        // --- Skill bar ---
        if (!portraitTouch()) drawSkillBar();

        drawInvite();
        drawFriendRequest();

        // --- Inventory panel ---
        if (panelOpen) drawPanel(); else Arrays.fill(panelRect, 0f);

        // --- Shop / travel / storage / dungeon window ---
        if (window == Window.SHOP) drawShop();
        else if (window == Window.TRAVEL) drawTravel();
        else if (window == Window.STORAGE) drawStorage();
        else if (window == Window.DUNGEON) drawDungeonWindow();
        else Arrays.fill(windowRect, 0f);

        // Trade request + trade window (own states).
        drawTrade();
        // The dungeon run tracker.
        drawDungeonHud();

        // Mini map + expanded map; portrait touch layouts show only the expanded map.
        if (map != null && minimap != null) {
            // The expanded map takes priority. The mini map is skipped on portrait touch screens.
            if (bigMap) drawBigMap(); else if (!portraitTouch()) drawMinimap();
        }

        // Touch controls.
        if (portraitTouch()) drawPortraitControls();
        else if (Touch.on()) drawLandscapeControls();
        if (statsOpen) drawStats(); else Arrays.fill(statsRect, 0f);
        if (ranksOpen) drawRanks(); else Arrays.fill(ranksRect, 0f);
        if (killsOpen) drawKills(); else Arrays.fill(killsRect, 0f);
        if (friendsOpen) drawFriends(); else Arrays.fill(friendsRect, 0f);
        if (codexOpen) drawCodex(); else Arrays.fill(codexRect, 0f);
        if (titlesOpen) drawTitles(); else Arrays.fill(titlesRect, 0f);
        if (guildOpen) drawGuild(); else Arrays.fill(guildRect, 0f);
        if (whoOpen) drawWho(); else Arrays.fill(whoRect, 0f);
        drawQuestTracker();
        if (questOpen) drawQuest(); else Arrays.fill(questRect, 0f);
        drawInspect();
        drawAsk();
        drawTeleportButton();
        drawMenuBar();
        drawUpdateNotice();
        drawBagWindow();
        drawSkillBook();
        drawTrainer();
        drawGod();
        drawPortalWindow();
        drawSkillInfo();
        drawDragged();
        // Modal prompts above everything so they can't be missed.
        drawLogoutAsk();
        drawAfkModeTag();
        drawCharSettings();
        drawNewsPopup();
        drawNews();
        drawGoldTransfer();
        // The announcement overlay.
        drawAnnouncement(frameDelta);

        if (infoItem != null) drawInfoBox();
        if (!menuLabels.isEmpty()) drawMenu();
        // The settings popups, with the mouse in UI coordinates.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        settings.draw(uiView.getWorldWidth(), uiView.getWorldHeight(), tmp.x, tmp.y);

        // The batch is ended before the banners because drawPzBanner, and drawCenteredUi beside
        // it, begin their own batch. Nesting begin() would throw.
        game.batch.end();

        // Death / level-up banners sit above the whole HUD.
        if (deathBanner > 0f) {
            // Capping alpha at 1 keeps a banner solid while its timer is above one second and
            // fades it over the last second.
            drawCenteredUi("You died!", Color.RED, Math.min(1f, deathBanner));
        } else if (levelBanner > 0f) {
            drawCenteredUi("Level " + level + "!", Color.GOLD, Math.min(1f, levelBanner));
        }
        // Protection-zone crossing notice (yields to the death banner).
        if (pzBanner > 0f && deathBanner <= 0f) {
            drawPzBanner(Math.min(1f, pzBanner));
        }
    }

    /** Protection-zone crossing notice: big green "Protection zone!" entering, orange
     *  "You left the protection zone." leaving. */
    private void drawPzBanner(float alpha) {
        uiView.apply();
        game.batch.setProjectionMatrix(uiView.getCamera().combined);
        game.batch.begin();
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        String big = pzEntered ? "Protection zone!" : "You left the protection zone.";
        String small = pzEntered ? "Creatures can't hurt you, and you can't attack." : "You can fight again.";
        Color c = pzEntered ? new Color(0.45f, 1f, 0.6f, alpha) : new Color(1f, 0.75f, 0.4f, alpha);
        float y = H * 0.74f;
        // The big line is measured at its own scale, and the scale is reset before the small line
        // is measured. layout.width depends on the current scale.
        game.font.getData().setScale(pzEntered ? 2f : 1.4f);
        layout.setText(game.font, big);
        float x = (W - layout.width) / 2f;
        game.font.setColor(0f, 0f, 0f, 0.8f * alpha);
        // The shadow is offset 2 units for the big line and 1 unit for the small one.
        game.font.draw(game.batch, big, x + 2f, y - 2f);
        game.font.setColor(c);
        game.font.draw(game.batch, big, x, y);
        game.font.getData().setScale(1f);
        layout.setText(game.font, small);
        x = (W - layout.width) / 2f;
        y -= pzEntered ? 38f : 30f;
        game.font.setColor(0f, 0f, 0f, 0.8f * alpha);
        game.font.draw(game.batch, small, x + 1f, y - 1f);
        game.font.setColor(1f, 1f, 1f, alpha);
        game.font.draw(game.batch, small, x, y);
        game.font.setColor(Color.WHITE);
        game.batch.end();
    }

    // ===== Server news board ============================================

    /** The newest post id this client has seen (persisted). */
    private int newsSeen() {
        // A missing or unparseable preference reads as 0, so every post with a positive id counts
        // as unread on a fresh install.
        return Protocol.toInt(Gdx.app.getPreferences("myworld-settings")
                .getString("newsSeen", "0"), 0);
    }

    private int newestNewsId() {
        int max = 0;
        // An id that won't parse counts as 0. An empty board gives 0, which is never above the
        // stored value, so it is never unread.
        for (String[] n : news) max = Math.max(max, Protocol.toInt(n[0], 0));
        return max;
    }

    private boolean newsUnread() {
        return newestNewsId() > newsSeen();
    }

    /** Opens the reader; reading marks everything as seen. */
    private void openNews() {
        newsOpen = true;
        newsEdit = false;
        newsScroll = 0f;
        // -1 means no delete confirmation is pending.
        newsDeleteAsk = -1;
        closeMenu();
        typing = false;
        if (newsUnread()) {
            Preferences prefs = Gdx.app.getPreferences("myworld-settings");
            prefs.putString("newsSeen", String.valueOf(newestNewsId()));
            // flush() writes the preference to storage. Without it the seen marker could be lost
            // and the board would show as unread again.
            prefs.flush();
        }
    }

    /** Pure: the next patch-name suggestion, numeric after the last digits - "Patch 1.09"
     *  -> "Patch 1.10". No parseable number -> "Patch 1.00". */
    static String nextPatchName(String last) {
        // Blank or null input, or a name with no major.minor pair, yields "Patch 1.00". Only the
        // last pair in the name is bumped; text around it is kept.
        if (last == null || Compat.isBlank(last)) return "Patch 1.00";
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(last);
        String found = null;
        while (m.find()) found = m.group(); // the last major.minor in the name
        if (found == null) return "Patch 1.00";
        int dot = found.indexOf('.');
        int major = Integer.parseInt(found.substring(0, dot));
        String minorText = found.substring(dot + 1);
        // The minor part keeps its digit count: "1.09" steps to "1.10", and "3.9" steps to "4.0",
        // not "3.10".
        int digits = minorText.length();
        int minor = Integer.parseInt(minorText) + 1;
        // A minor that no longer fits its width carries into the major, so 99 + 1 = 100 >= 10^2
        // turns "1.99" into "2.00".
        if (minor >= Math.pow(10, digits)) { // 1.99 -> 2.00
            major++;
            minor = 0;
        }
        // The zero-padded format restores leading zeros, so minor 1 at width 2 prints as "01".
        String next = major + "." + String.format("%0" + digits + "d", minor);
        // lastIndexOf lands on the same occurrence the loop found, so a repeated pair like "1.09
        // (1.09)" is replaced in its last place only.
        int at = last.lastIndexOf(found);
        return last.substring(0, at) + next + last.substring(at + found.length());
    }

    /** Opens the compose editor with the next patch name after the newest post's. */
    private void openNewsEditor() {
        newsEdit = true;
        newsError = "";
        newsPatch.setLength(0);
        // The list is oldest first, so the last entry is the newest post. An empty board passes
        // null and gets "Patch 1.00".
        newsPatch.append(nextPatchName(news.isEmpty() ? null : news.get(news.size() - 1)[1]));
        newsTitle.setLength(0);
        newsText.setLength(0);
        // The patch field is prefilled, so focus starts on the title.
        newsField = 1; // focus the title
    }

    private StringBuilder newsBox() {
        return newsField == 0 ? newsPatch : (newsField == 1 ? newsTitle : newsText);
    }

    private void newsPost() {
        String patch = newsPatch.toString().trim(), title = newsTitle.toString().trim(), text = newsText.toString().trim();
        // Checks run patch first, then title, and focus jumps to the first empty field so the user
        // can type straight into it.
        if (patch.isEmpty()) {
            newsError = "Type the patch name, like Patch 1.01.";
            newsField = 0;
        } else if (title.isEmpty()) {
            newsError = "Type a title.";
            newsField = 1;
        } else {
            // Body newlines are sent as a backslash and "n" so the body goes out as a single
            // field. The body itself may be empty.
            conn.send("NEWS", "post", patch, title, text.replace("\n", "\\n"));
            newsEdit = false;
            newsScroll = 0f;
        }
    }

    private void newsKey(int keycode) {
        boolean enter = (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER);
        StringBuilder box = newsBox();
        if (keycode == Input.Keys.ESCAPE) {
            newsEdit = false;
        } else if (keycode == Input.Keys.TAB) {
            // Tab cycles patch, then title, then body, then back to patch.
            newsField = (newsField + 1) % 3;
        } else if (enter) {
            // The 590 cap here matches newsType's body limit, so Enter can't push the body past
            // what typing allows.
            if (newsField < 2) newsField++; // the single-line fields step to the next one
            else if (newsText.length() < 590) newsText.append('\n');
        } else if (keycode == Input.Keys.BACKSPACE) {
            if (box.length() > 0) box.setLength(box.length() - 1);
        } else if (keycode == Input.Keys.V
                && (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT))) {
            String clip = Gdx.app.getClipboard().getContents();
            if (clip != null) {
                // Stripping '\r' turns CRLF pastes into single newlines.
                for (char c : clip.replace("\r", "").toCharArray()) {
                    // Newlines live in the body only; single-line fields paste flat.
                    if (c == '\n' && newsField == 2 && newsText.length() < 590) newsText.append('\n');
                    else newsType(c);
                }
            }
        }
    }

    private void newsType(char c) {
        // Control characters, DEL and tab are dropped, including '\n'. Body newlines only come
        // from Enter or paste.
        if (c < 32 || c == 127 || c == '\t') return;
        // Per-field length caps: patch 24, title 60, body 590. A character past the cap is dropped
        // silently.
        int max = newsField == 0 ? 24
                : (newsField == 1 ? 60 : 590);
        StringBuilder box = newsBox();
        if (box.length() < max) box.append(c);
        // Any keystroke clears the last validation message, even one that was rejected.
        newsError = "";
    }

}
