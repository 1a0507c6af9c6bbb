package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.List;
import java.util.Set;
import mygame.shared.Gods;
import mygame.shared.ItemType;
import mygame.shared.MapData;
import mygame.shared.Protocol;
import mygame.shared.Skill;

/** The in-world screen: world view, UI and keyboard/touch input. */
public final class GameScreen extends ScreenAdapter {

    private final Connection conn;

    /**
     * The world view always shows at least 640×480 world units and extends along one axis to fit
     * the screen's aspect ratio.
     */
    private final ExtendViewport worldView = new ExtendViewport(640f, 480f, worldCam);
    private final ScreenViewport uiView = new ScreenViewport();

    private InputProcessor inputProc;

    // touch press state (tap slop, long-press, drag-scroll)
    private int pressX, pressY;
    private int scrollLastY;
    private float pressAt;
    private float uiScaleNow = 1f;
    private boolean pressing;
    private boolean longDone;
    private boolean holdClick;
    private final Vector2 tmp = new Vector2();

    private MapData map;
    private int myId = -1;

    private boolean logoutAsk = false;
    private final float[] logoutYes, logoutNo;
    private boolean newsOpen = false;
    private boolean newsEdit = false;
    private float newsScroll = 0f, newsMaxScroll = 0f;
    private String[] newsPopup = null;
    private final float[] newsPopupRect, newsPopupRead, newsPopupClose;
    private boolean goldOpen = false;
    private boolean statsOpen = false;
    private boolean codexOpen = false;
    private boolean ranksOpen = false;
    private boolean friendsOpen = false;
    private boolean killsOpen = false;
    private boolean chasing = false;
    private float killsScroll = 0f;

    // kill-history detail card
    private String[] killDetail = null;
    private String[] pendingKillRow = null;

    private boolean menuOpen = false;
    /**
     * Each slot entry holds x, y, w, h. A width of 0 means the slot is not drawn.
     */
    private final float[][] skillRects; // x,y,w,h per slot
    private boolean skillsOpen = false;
    private boolean trainerOpen = false;
    private boolean portalOpen = false;
    private Skill pickedSkill = null;
    /**
     * A negative value means no skill slot tap is waiting.
     */
    private int pendingSkillSlot;
    // Phone: a world tap waits for the finger to lift, so a drag is not taken as a tap.
    private boolean pendingWorldTap = false;
    private float pendingWorldX, pendingWorldY;
    private Skill infoSkill = null;
    private int dragFrom = 0, dragIndex = 0;
    private int dragStartX, dragStartY;
    private boolean dragging = false;
    private boolean titlesOpen = false, whoOpen = false;
    private boolean teleportMode = false;
    private final float[] teleportRect;
    private final SettingsPanel settings;
    private final float[] smiteRect;
    private final float[] invisRect;
    private final Set<Integer> invisIds;
    private boolean questOpen = false;
    private float whoScroll = 0f;
    private boolean guildOpen = false;
    private String[] inspect = null;
    private boolean tradeOpen = false;
    private float ranksScroll = 0f;
    private float codexScroll = 0f;
    /**
     * 0 means there is no target.
     */
    private int targetId = 0;
    private boolean panelOpen = false;
    private boolean bagOpen = false;

    private enum Window { NONE, SHOP, TRAVEL, STORAGE, DUNGEON }
    private Window window;

    // context menu: a list of options shown at a screen point
    private final List<String> menuLabels;

    private ItemType infoItem = null;

    // minimap + big map
    private Texture minimap;
    private boolean bigMap = false;
    private float mapCenterX, mapCenterY;   // map coords the big map is centred on
    private boolean mapDragging = false;
    private int dragLastX, dragLastY;
    private final float[] minimapRect; // x,y,w,h of on-screen minimap

    // Big map buttons and the action each one runs.
    private final List<float[]> mapButtonRects;
    private final List<Runnable> mapButtonActions;

    private boolean typing = false;
    private final StringBuilder chatInput;

    private float time = 0f;   // animation clock
    private boolean charOpen = false;

    // Touch chat dock.
    private boolean touchChatOpen = false;

    // Touch D-pad: hold to walk continuously.
    private Protocol.Dir touchDir = null;
    /**
     * Set to -1 when the D-pad finger lifts.
     */
    private int dpadPointer;
    private float joyX, joyY, knobX, knobY;

    // god choice menu, null when closed
    private Gods godOpen = null;
    @Override public void show() {
        // Back is caught so the OS does not handle it. Instead it reaches keyDown.
        if (Touch.on()) Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Enter toggles chat; Esc closes the topmost open panel, else asks to log out.
        inputProc = new InputAdapter() {
            @Override public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    // On touch screens Back first cancels chat typing, then closes the open docks,
                    // but only while no modal panel is up. In every other case it falls through
                    // and is handled exactly like Esc by calling keyDown again.
                    if (Touch.on() && !settings.open && !menuOpen && !goldOpen && !charOpen && !newsOpen && !logoutAsk) {
                        if (typing) { typing = false; chatInput.setLength(0);
                            Gdx.input.setOnscreenKeyboardVisible(false); return true; }
                        if (touchChatOpen || bigMap || skillsOpen || bagOpen) { closeDocks(); return true; }
                    }
                    return keyDown(Input.Keys.ESCAPE);
                }
                // Settings gets the key first. Any key it does not take is still swallowed, and
                // only Esc or Enter closes the panel.
                if (settings.open) { if (settings.keyDown(keycode)) return true;
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) settings.open = false; return true; }
                // The gold and news editors take every key, including Enter and Esc, while they
                // are active.
                if (goldOpen) { goldKey(keycode); return true; }
                if (newsEdit) { newsKey(keycode); return true; }
                if (charOpen && (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER)) {
                    charOpen = false; return true; }
                if (newsOpen && keycode == Input.Keys.ESCAPE) { newsOpen = false; return true; }
                if (newsPopup != null && keycode == Input.Keys.ESCAPE && !typing) { newsPopup = null; return true; }
                // Enter and numpad Enter skip this whole block and reach the chat toggle at the
                // bottom. Every other key is handled here.
                if (keycode != Input.Keys.ENTER && keycode != Input.Keys.NUMPAD_ENTER) {
                    // Logout confirm via keyboard.
                    if (logoutAsk) {
                        if (keycode == Input.Keys.ESCAPE) logoutAsk = false;
                        else if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER)
                            logout("You logged out. Your character is saved.");
                        return true; }
                    // Kill detail card: Esc closes just the card
                    if (keycode == Input.Keys.ESCAPE && killDetail != null && killsOpen && !typing) {
                        killDetail = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && portalOpen && !typing) { closePortal(); return true; }
                    if (keycode == Input.Keys.ESCAPE && infoSkill != null && !typing) {
                        infoSkill = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && godOpen != null && !typing) {
                        godOpen = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && (skillsOpen || trainerOpen) && !typing) {
                        skillsOpen = false; trainerOpen = false; pickedSkill = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && menuOpen) { menuOpen = false; return true; }
                    // Esc-close the trade window by cancelling the session
                    if (keycode == Input.Keys.ESCAPE && tradeOpen) { conn.send("TRADE", "cancel"); return true; }
                    // One Esc closes this whole group of panels together, not just the topmost
                    // one.
                    if (keycode == Input.Keys.ESCAPE && (codexOpen || statsOpen || ranksOpen || friendsOpen || titlesOpen || guildOpen || inspect != null || whoOpen || questOpen || killsOpen) && !typing) {
                        killsOpen = false; whoOpen = false; questOpen = false; titlesOpen = false; guildOpen = false; inspect = null; friendsOpen = false;
                        codexOpen = false; statsOpen = false; ranksOpen = false; return true; }
                    if (keycode == Input.Keys.ESCAPE && teleportMode && !bigMap) { teleportMode = false; return true; }
                    // This is the Esc fallback chain, tried in order: context menu or item info,
                    // big map, window, chat line, target. With nothing left to close, Esc opens
                    // the logout prompt.
                    if (keycode == Input.Keys.ESCAPE) {
                        if (!menuLabels.isEmpty() || infoItem != null) { closeMenu(); infoItem = null; }
                        else if (bigMap) { bigMap = false; }
                        else if (window != Window.NONE) { window = Window.NONE; }
                        else if (typing) { typing = false; chatInput.setLength(0); } // escape cancels chat
                        else if (targetId != 0) { conn.send("ATTACK", 0); targetId = 0; } // clear the target
                        else { logoutAsk = true; }
                        return true; }
                    // Pasted text follows the same rules as typed text. It stops at the first
                    // newline or at 120 characters, and control characters and DEL are dropped.
                    if (typing && keycode == Input.Keys.V && (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT))) {
                        // desktop Ctrl+V → paste clipboard text into the chat line
                        String clip = Gdx.app.getClipboard().getContents();
                        if (clip != null) for (char c : clip.toCharArray()) {
                            if (c == '\n' || chatInput.length() >= 120) break;
                            if (c >= 32 && c != 127) chatInput.append(c);
                        }
                        return true; }
                    if (typing && keycode == Input.Keys.BACKSPACE) { if (chatInput.length() > 0) chatInput.setLength(chatInput.length() - 1); return true; }
                    if (!typing && keys().is(Keybinds.Action.TARGET, keycode)) {
                        // Clearing the target sends ATTACK 0 to the server and also stops chasing.
                        if (targetId != 0) { conn.send("ATTACK", 0); targetId = 0; chasing = false; } else targetNearest();
                        return true; }
                    if (!typing && keys().is(Keybinds.Action.MAP, keycode)) {
                        if (bigMap) bigMap = false; else openBigMap(); return true; }
                    // The keyboard zoom steps, 1.25 and 0.8, are reciprocals, so one step in
                    // followed by one step out gives back the same scale. The keys pass -1, -1
                    // where the wheel passes the pointer position.
                    if (bigMap && (keycode == Input.Keys.PLUS || keycode == Input.Keys.EQUALS)) { zoomMap(1.25f, -1, -1); return true; }
                    if (bigMap && keycode == Input.Keys.MINUS) { zoomMap(0.8f, -1, -1); return true; }
                    // rebindable hotkeys: panels, potions and skills
                    if (!typing && keys().is(Keybinds.Action.ITEMS, keycode)) { panelOpen = !panelOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.BAG, keycode))       { bagOpen = !bagOpen;   return true; }
                    if (!typing && bagOpen && keycode == Input.Keys.ESCAPE) { bagOpen = false; return true; }
                    if (!typing && keys().is(Keybinds.Action.POTION, keycode))        { drinkPotion();     return true; }
                    if (!typing && keys().is(Keybinds.Action.MANA, keycode)) { drinkManaPotion(); return true; }
                    if (!typing) {
                        Keybinds.Action[] hot = {Keybinds.Action.SKILL_1, Keybinds.Action.SKILL_2,
                                Keybinds.Action.SKILL_3, Keybinds.Action.SKILL_4, Keybinds.Action.SKILL_5};
                        // At most five skill hotkeys are checked, matching the five-slot array.
                        for (int i = 0; i < hot.length && i < 5; i++)
                            if (keys().is(hot[i], keycode)) { useSkill(i); return true; }
                    }
                    if (!typing && keys().is(Keybinds.Action.UPDATES, keycode)) { if (newsOpen) newsOpen = false; else openNews(); return true; }
                    if (!typing && keys().is(Keybinds.Action.SKILLS, keycode)) { skillsOpen = !skillsOpen; pickedSkill = null; return true; }
                    if (!typing && keys().is(Keybinds.Action.WHO, keycode)) {
                        if (whoOpen) whoOpen = false; else openWho(); return true; }
                    if (!typing && keys().is(Keybinds.Action.GUILD, keycode)) { guildOpen = !guildOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.TITLES, keycode)) { titlesOpen = !titlesOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.STATS, keycode)) { statsOpen = !statsOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.CODEX, keycode)) { codexOpen = !codexOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.RANKINGS, keycode)) { toggleRanks(); return true; }
                    if (!typing && keys().is(Keybinds.Action.MONSTER_STATS, keycode)) { toggleKills(); return true; }
                    if (!typing && keys().is(Keybinds.Action.FRIENDS, keycode)) { friendsOpen = !friendsOpen; return true; }
                    return false;  // other keys ignored
                }
                if (typing) {
                    // The line is cleaned and capped at 120. An empty result is not sent, but the
                    // buffer is cleared and typing ends either way.
                    String msg = Protocol.clean(chatInput.toString(), 120);
                    if (!msg.isEmpty()) sendChat(msg);
                    chatInput.setLength(0);
                    typing = false;
                } else {
                    // On a portrait touch screen Enter also opens the chat dock.
                    if (portraitTouch() && !touchChatOpen) tapDock(0);
                    typing = true;
                }
                // The on-screen keyboard follows the new typing state.
                if (Touch.on()) Gdx.input.setOnscreenKeyboardVisible(typing);
                return true;
            }

            @Override public boolean keyTyped(char c) {
                if (goldOpen) { goldType(c); return true; }
                if (newsEdit) { newsType(c); return true; }
                // Codes below 32 and DEL (127) are not added. The 120-character cap matches the
                // limit passed to Protocol.clean.
                if (typing && c >= 32 && c != 127) {
                    if (chatInput.length() < 120) chatInput.append(c);
                    return true;
                }
                return false;
            }

            // Mouse wheel scrolls the open panel, else zooms the big map
            @Override public boolean scrolled(float amountX, float amountY) {
                // Each wheel notch scrolls 60 units. Only news is clamped at the top end; the
                // other panels are only kept from going below 0.
                if (codexOpen) { codexScroll = Math.max(0, codexScroll + amountY * 60f); return true; }
                if (ranksOpen) { ranksScroll = Math.max(0, ranksScroll + amountY * 60f); return true; }
                if (killsOpen) { killsScroll = Math.max(0, killsScroll + amountY * 60f); return true; }
                if (newsOpen && !newsEdit) { newsScroll = MathUtils.clamp(
                        newsScroll + amountY * 60f, 0, newsMaxScroll); return true; }
                if (whoOpen) { whoScroll = Math.max(0, whoScroll + amountY * 60f); return true; }
                if (!bigMap) return false;
                // Wheel up (negative amountY) zooms in ×1.25, and wheel down zooms out ×0.8, both
                // at the cursor position.
                zoomMap(amountY < 0 ? 1.25f : 0.8f, Gdx.input.getX(), Gdx.input.getY());
                return true;
            }

            // D-pad steering, drag-scrolling open panels, or dragging an item.
            @Override public boolean touchDragged(int screenX, int screenY, int pointer) {
                // The finger that owns the D-pad only steers. Other pointers keep working
                // independently.
                if (pointer == dpadPointer) {
                    uiView.unproject(tmp.set(screenX, screenY));
                    touchDir = dpadDir(tmp.x, tmp.y, true);
                    return true;
                }
                if (Touch.on() && pointer == 0) {
                    // Moving more than 14 px (Manhattan distance) from the press point cancels the
                    // long-press.
                    if (Math.abs(screenX - pressX) + Math.abs(screenY - pressY) > 14) pressing = false;
                    // drag-scroll an open scrollable card (Codex/Ranks/Kills/News/Who)
                    if (dragFrom == 0 && !bigMap && !settings.open && (codexOpen || ranksOpen || killsOpen || (newsOpen && !newsEdit) || whoOpen)) {
                        // Screen pixels are divided by the UI scale, then by 60 so that scrolled's
                        // ×60 gives back UI units. The sign flips because screen y grows downward.
                        // For example, a finger moving 30 px down at scale 2 gives dy = 15, which
                        // calls scrolled(0, -0.25) and lowers the scroll offset by 15.
                        float dy = (screenY - scrollLastY) / uiScaleNow;
                        scrollLastY = screenY;
                        scrolled(0, -dy / 60f);
                        return true;
                    }
                }
                if (settings.open) { uiView.unproject(tmp.set(screenX, screenY));
                    return settings.touchDragged(tmp.x, tmp.y); }
                if (dragFrom != 0) {
                    // More than 6 px of movement turns an inventory press into a drag. Anything
                    // less counts as a click when the finger lifts.
                    if (Math.abs(screenX - dragStartX) + Math.abs(screenY - dragStartY) > 6) dragging = true;
                    return true;
                }
                if (bigMap && mapDragging) return true;
                return false;
            }

            @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                if (pointer == dpadPointer) {
                    // Releasing the D-pad finger stops walking and snaps the knob back to the
                    // joystick centre.
                    dpadPointer = -1; touchDir = null; knobX = joyX; knobY = joyY; return true;
                }
                pressing = false;
                // After a long-press has opened a menu, all pending tap state is cleared so that
                // the release does not also fire a tap, skill, kill row or drop.
                if (longDone) {
                    // release after the long-press opened a menu: do nothing more
                    pendingSkillSlot = -1; pendingKillRow = null; pendingWorldTap = false; longDone = false; dragFrom = 0; dragging = false;
                    return true;
                }
                if (settings.touchUp()) return true;
                if (pendingKillRow != null) {
                    // A tap on a kill-history row (little finger movement) opens its detail card.
                    String[] row = pendingKillRow;
                    pendingKillRow = null;
                    // The tap slop grows with UI scale, but never drops below 20 px measured as
                    // Manhattan distance. At scale 2.5 the limit is 50 px.
                    if (Math.abs(screenX - pressX) + Math.abs(screenY - pressY) <= 20f * Math.max(1f, uiScaleNow))
                        killDetail = row;
                    return true;
                }
                if (pendingWorldTap) {
                    // Phone world tap commits only if the finger stayed near where it went down.
                    pendingWorldTap = false;
                    // World taps get a looser slop of 40 px × scale, with a minimum of 40 px.
                    if (Math.abs(screenX - pressX) + Math.abs(screenY - pressY) <= 40f * Math.max(1f, uiScaleNow))
                        worldClickAt(pendingWorldX, pendingWorldY, screenX, screenY, 0);
                    return true;
                }
                if (pendingSkillSlot >= 0) {
                    // A skill slot tap fires on release.
                    int slot = pendingSkillSlot;
                    pendingSkillSlot = -1;
                    // A skill slot tap fires on release, not on press.
                    tapSkillSlot(slot);
                    return true;
                }
                // A pending inventory press: drop it (drag) or click it (tap).
                if (dragFrom != 0) {
                    if (dragging) dropItem(screenX, screenY);
                    else clickItem(dragFrom, dragIndex);
                    dragFrom = 0; dragging = false;
                    return true;
                }
                mapDragging = false;
                // While the big map is open, the release is consumed.
                return bigMap;
            }

            // Overlays and UI take the press first; what is left goes to the world.
            @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // Input is ignored until a map is loaded.
                if (map == null) return false;
                // Touch: portrait controls take the press first, unless hold-click is on.
                if (!holdClick && Touch.on()
                        && portraitControlDown(screenX, screenY, pointer)) return true;
                // Press position and time are tracked for the first finger only. They feed the
                // slop, long-press and drag-scroll checks.
                if (Touch.on() && pointer == 0 && !holdClick) {
                    pressX = screenX; pressY = screenY; scrollLastY = screenY;
                    pressAt = time; pressing = true; longDone = false;
                }
                if (settings.open) { uiView.unproject(tmp.set(screenX, screenY));
                    settings.touchDown(tmp.x, tmp.y);
                    return true; }
                if (goldOpen) { uiView.unproject(tmp.set(screenX, screenY)); goldClick(tmp.x, tmp.y); return true; }
                if (charOpen) { uiView.unproject(tmp.set(screenX, screenY)); charClick(tmp.x, tmp.y); return true; }
                if (newsOpen) { uiView.unproject(tmp.set(screenX, screenY)); newsClick(tmp.x, tmp.y); return true; }
                if (newsPopup != null) { uiView.unproject(tmp.set(screenX, screenY));
                    if (inside(newsPopupRead, tmp.x, tmp.y)) { newsPopup = null; openNews(); return true; }
                    if (inside(newsPopupClose, tmp.x, tmp.y)) { newsPopup = null; return true; }
                    if (inside(newsPopupRect, tmp.x, tmp.y)) return true; }
                if (logoutAsk) { uiView.unproject(tmp.set(screenX, screenY));
                    if (inside(logoutYes, tmp.x, tmp.y)) logout("You logged out. Your character is saved.");
                    else if (inside(logoutNo, tmp.x, tmp.y)) logoutAsk = false;
                    return true; }
                if (bigMap) {
                    // Map buttons first, then the GM teleport, else start a drag
                    uiView.unproject(tmp.set(screenX, screenY));
                    // mapButtonRects and mapButtonActions are parallel lists, so index bi must
                    // refer to the same button in both.
                    for (int bi = 0; bi < mapButtonRects.size(); bi++)
                        if (inside(mapButtonRects.get(bi), tmp.x, tmp.y)) {
                            mapButtonActions.get(bi).run(); return true; }
                    if (teleportMode && isGm()) {
                        float sc = mapScale();
                        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
                        // This converts the tapped UI point to a map tile. The map origin sits at
                        // W/2 - mapCenterX*sc. For example, with W = 800, mapCenterX = 50 and sc =
                        // 4 the origin is at x = 200, so a tap at x = 260 gives tile floor(60/4) =
                        // 15. Floor sends points left of the origin below zero, so they fail the
                        // bounds check.
                        int tx = MathUtils.floor((tmp.x - (W / 2f - mapCenterX * sc)) / sc);
                        int ty = MathUtils.floor((tmp.y - (H / 2f - mapCenterY * sc)) / sc);
                        // A tap outside the map is still consumed, and teleport mode stays on.
                        if (tx >= 0 && ty >= 0 && tx < map.width && ty < map.height) {
                            // The teleport is sent as a /goto chat command.
                            conn.send("SAY", "/goto " + tx + " " + ty);
                            teleportMode = false; bigMap = false; }
                        return true;
                    }
                    mapDragging = true;
                    dragLastX = screenX;
                    dragLastY = screenY;
                    return true;
                }
                // An open context menu takes the click first
                if (!menuLabels.isEmpty()) { clickMenu(screenX, screenY); return true; }

                uiView.unproject(tmp.set(screenX, screenY));

                if (Touch.on() && touchButtonClick(tmp.x, tmp.y)) return true;

                // Right-click a skill slot: open its menu
                if (button == Input.Buttons.RIGHT) {
                    for (int i = 0; i < skillRects.length; i++) {
                        // A slot with zero width is not shown and cannot be clicked.
                        if (skillRects[i][2] > 0 && inside(skillRects[i], tmp.x, tmp.y)) {
                            pendingSkillSlot = -1;
                            openSkillSlotMenu(i, tmp.x, tmp.y);
                            return true;
                        }
                    }
                }

                // Click the minimap: open the big map
                if (minimap != null && inside(minimapRect, tmp.x, tmp.y)) {
                    if (portraitTouch()) closeDocks();
                    openBigMap(); return true; }
                if (isGm() && inside(teleportRect, tmp.x, tmp.y)) { teleportMode = !teleportMode; return true; }
                if (isGm() && inside(smiteRect, tmp.x, tmp.y)) { conn.send("SAY", "/smite"); return true; }
                if (isGm() && inside(invisRect, tmp.x, tmp.y)) {
                    // The flag is flipped based on whether the player's own id is in invisIds.
                    conn.send("SAY", "/invisible " + (invisIds.contains(myId) ? "off" : "on")); return true; }
                if (clickChatOrParty(tmp.x, tmp.y)) return true;
                if (clickMenuBar(tmp.x, tmp.y)) return true;
                // An open context menu takes the click.
                if (!menuLabels.isEmpty())   { clickMenu(screenX, screenY); return true; }
                // Any click that gets this far dismisses the item info.
                infoItem = null;

                if (window != Window.NONE && clickWindow(screenX, screenY)) return true;
                if (clickBagWindow(screenX, screenY, button)) return true;
                if (panelOpen && clickPanel(screenX, screenY, button)) return true;

                // Hold-click: a pending world tap is committed here
                if (holdClick && pendingWorldTap) {
                    pendingWorldTap = false;
                    return worldClickAt(pendingWorldX, pendingWorldY, screenX, screenY, button);
                }

                worldView.unproject(tmp.set(screenX, screenY));
                // Touch: a world tap waits for touchUp so a drag is not taken as a tap
                if (Touch.on() && !holdClick && button == Input.Buttons.LEFT) {
                    pendingWorldTap = true;
                    pendingWorldX = tmp.x; pendingWorldY = tmp.y;
                    return true;
                }
                return worldClickAt(tmp.x, tmp.y, screenX, screenY, button);
            }
        };
        // This processor takes all input while the screen is shown.
        Gdx.input.setInputProcessor(inputProc);
    }

}
