package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.Islands;
import mygame.shared.Skill;
import mygame.shared.Title;

public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();
    private boolean logoutAsk;
    private final float[] logoutYes;
    private final float[] logoutNo;
    private boolean goldOpen;
    private boolean goldConfirm;
    private int goldField;
    private final StringBuilder goldName;
    private final StringBuilder goldAmount;
    private String goldError;
    private final float[] goldRect;
    private final float[] goldNameRect;
    private final float[] goldAmountRect;
    private final float[] goldOkRect;
    private final float[] goldCancelRect;
    private boolean statsOpen;
    private boolean codexOpen;
    private boolean ranksOpen;
    private boolean killsOpen;
    private final float[] killsRect;
    private final List<float[]> killRowRects;
    private final List<String[]> killRowData;
    private String[] killDetail;
    private String[] pendingKillRow;
    private final float[] killDetailRect;
    private final float[] killDetailClose;
    private boolean menuOpen;
    private final float[][] skillRects;
    private final EnumSet<Skill> learnedSkills;
    private final Skill[] hotbar;
    private boolean skillsOpen;
    private boolean trainerOpen;
    private boolean portalOpen;
    private final float[] portalRect;
    private final float[] portalCloseRect;
    private final List<float[]> portalRowRects;
    private final List<Integer> portalRowIds;
    private Skill pickedSkill;
    private int pendingSkillSlot;
    private int fillSlot;
    private Skill infoSkill;
    private final List<float[]> skillInfoRects;
    private final List<Skill> skillInfoSkills;
    private final float[] skillsRect;
    private final float[] trainerRect;
    private final List<float[]> skillRowRects;
    private final List<float[]> trainerRowRects;
    private final List<Skill> skillRowSkills;
    private final List<Skill> trainerRowSkills;
    private final float[][] bookSlotRects;
    private final float[] skillsCloseRect;
    private final float[] trainerCloseRect;
    private static final int[] ATTR_STEPS = {1, 10, 50, 100};
    private final float[][] attrPlusRects;
    private boolean titlesOpen;
    private final int[][] dungeonStatus;
    private float dungeonStatusAt;
    private final float[] titlesRect;
    private final EnumSet<Title> myTitles;
    private final List<float[]> titleRowRects;
    private final List<Title> titleRowTitles;
    private final float[] menuButtonRect;
    private final float[] menuPanelRect;
    private final float[] ranksRect;
    private int codexTab;
    private float codexScroll;
    private final List<float[]> menuBarRects;
    private final List<Runnable> menuBarActions;
    private final List<Boolean> menuBarKeep;
    private final float[] statsRect;
    private final float[] codexRect;
    private final float[][] codexTabRects;
    private final List<float[]> codexRowRects;
    private final List<String> codexRowNames;
    private long gold;
    private final List<String> menuLabels;
    private boolean typing;
    private final StringBuilder chatInput;
    private float time;
    private boolean gmLogin;

    /**
     * Two-stage dialog: while goldConfirm is set only Enter, Escape and Backspace do anything, and
     * every other key is swallowed by the early return.
     */
    private void goldKey(int keycode) {
        boolean enter = keycode == com.badlogic.gdx.Input.Keys.ENTER
                || keycode == com.badlogic.gdx.Input.Keys.NUMPAD_ENTER;
        if (goldConfirm) {
            if (enter) {
                goldSend();
            } else if (keycode == com.badlogic.gdx.Input.Keys.ESCAPE
                    || keycode == com.badlogic.gdx.Input.Keys.BACKSPACE) {
                goldConfirm = false;
            }
            return;
        }
        // Resolved before the key is examined, so Backspace edits whichever field was active when
        // the key arrived.
        StringBuilder box = goldField == 0 ? goldName : goldAmount;
        if (keycode == com.badlogic.gdx.Input.Keys.ESCAPE) {
            goldOpen = false;
        } else if (keycode == com.badlogic.gdx.Input.Keys.TAB) {
            // goldField is only ever 0 (name) or 1 (amount), so 1 - goldField flips between them.
            goldField = 1 - goldField;
        } else if (enter) {
            if (goldField == 0) {
                goldField = 1;
            } else {
                goldNext();
            }
        } else if (keycode == com.badlogic.gdx.Input.Keys.BACKSPACE) {
            if (box.length() > 0) box.setLength(box.length() - 1);
        } else if (keycode == com.badlogic.gdx.Input.Keys.V
                && (Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_RIGHT))) {
            // Pasted text goes through goldType one char at a time, so it gets the same filters
            // and length caps as typed input.
            String clip = Gdx.app.getClipboard().getContents();
            if (clip != null) {
                for (char c : clip.toCharArray()) goldType(c);
            }
        }
    }

    /**
     * Ignored while confirming. This is the only path that adds to goldName or goldAmount.
     */
    private void goldType(char c) {
        if (goldConfirm) return;
        if (goldField == 0) {
            boolean ok = Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-';
            // Only ASCII is accepted (c < 128), so a non-ASCII letter passes isLetterOrDigit but
            // is dropped. The name is capped at 16 chars.
            if (ok && c < 128 && goldName.length() < 16) goldName.append(c);
        } else if (c >= '0' && c <= '9' && goldAmount.length() < 12
                && !(goldAmount.length() == 0 && c == '0')) {
            goldAmount.append(c);
        }
        // Any key clears the error, even one that was rejected and appended nothing.
        goldError = "";
    }

    /**
     * Checks run in order: buttons first, then the fields, which only react outside the confirm
     * stage. A click outside the dialog closes it, in either stage.
     */
    private void goldClick(float x, float y) {
        if (inside(goldOkRect, x, y)) {
            if (goldConfirm) goldSend(); else goldNext();
        } else if (inside(goldCancelRect, x, y)) {
            if (goldConfirm) goldConfirm = false; else goldOpen = false;
        } else if (!goldConfirm && inside(goldNameRect, x, y)) {
            goldField = 0;
        } else if (!goldConfirm && inside(goldAmountRect, x, y)) {
            goldField = 1;
        } else if (!inside(goldRect, x, y)) {
            goldOpen = false;
        }
    }

    private void drawGoldTransfer() {
        // Hit rectangles are zeroed before the early return, so a closed dialog keeps none of the
        // rectangles from the last frame it was drawn.
        for (float[] r : new float[][] {goldRect, goldNameRect, goldAmountRect,
                goldOkRect, goldCancelRect}) Arrays.fill(r, 0);
        if (!goldOpen) return;
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        game.batch.setColor(0, 0, 0, 0.50f);
        game.batch.draw(game.white, 0, 0, W, H);
        // The confirm stage has no input boxes, so its panel is 100 units shorter.
        float w = 420, h = goldConfirm ? 200 : 300;
        float x = (W - w) / 2, y = (H - h) / 2;
        goldRect[0] = x; goldRect[1] = y; goldRect[2] = w; goldRect[3] = h;
        game.batch.setColor(0.07f, 0.07f, 0.11f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);

        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        layout.setText(game.font, "Transfer gold");
        game.font.draw(game.batch, "Transfer gold", x + (w - layout.width) / 2, y + h - 18);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        String have = "You have " + String.format("%,d", gold) + " gold";
        layout.setText(game.font, have);
        game.font.draw(game.batch, have, x + (w - layout.width) / 2, y + h - 52);
        game.font.getData().setScale(1);

        // The mouse position is converted into UI-view coordinates so hover tests match the
        // rectangles drawn below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        String ok, cancel;
        if (goldConfirm) {
            String q1 = "Send " + String.format("%,d", goldAmountValue()) + " gold";
            String q2 = "to " + goldName.toString().trim() + "?";
            game.font.getData().setScale(1.2f);
            game.font.setColor(Color.WHITE);
            layout.setText(game.font, q1);
            game.font.draw(game.batch, q1, x + (w - layout.width) / 2, y + h - 90);
            layout.setText(game.font, q2);
            game.font.draw(game.batch, q2, x + (w - layout.width) / 2, y + h - 116);
            game.font.getData().setScale(1);
            ok = "Yes, send";
            cancel = "Back";
        } else {
            float bx = x + 30, bwid = w - 60, bh = 36;
            float[][] boxes = {goldNameRect, goldAmountRect};
            String[] labels = {"Player name", "Amount"};
            StringBuilder[] texts = {goldName, goldAmount};
            for (int i = 0; i < 2; i++) {
                // Rows are 70 apart from the top: with h=300 the name box sits at y+160 and the
                // amount box at y+90.
                float by = y + h - 140 - i * 70;
                game.font.getData().setScale(0.85f);
                game.font.setColor(Color.LIGHT_GRAY);
                game.font.draw(game.batch, labels[i], bx, by + bh + 18);
                game.font.getData().setScale(1.1f);
                boxes[i][0] = bx; boxes[i][1] = by; boxes[i][2] = bwid; boxes[i][3] = bh;
                boolean active = goldField == i;
                game.batch.setColor(0.13f, 0.13f, 0.19f, 1f);
                game.batch.draw(game.white, bx, by, bwid, bh);
                game.batch.setColor(active ? new Color(1f, 0.8f, 0.35f, 1f) : new Color(0.35f, 0.35f, 0.5f, 1f));
                rectOutline(bx, by, bwid, bh, active ? 2 : 1);
                game.batch.setColor(Color.WHITE);
                // A non-empty amount is shown with grouping separators, e.g. 1234567 as
                // "1,234,567". The buffer itself holds digits only.
                String t = i == 1 && texts[i].length() > 0
                        ? String.format("%,d", goldAmountValue()) : texts[i].toString();
                // The caret toggles every 500 ms of wall-clock time and appears only in the active
                // field.
                boolean caret = active && (System.currentTimeMillis() / 500) % 2 == 0;
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, t + (caret ? "|" : ""), bx + 10, by + 25);
            }
            game.font.getData().setScale(0.85f);
            if (!goldError.isEmpty()) {
                game.font.setColor(new Color(1f, 0.45f, 0.4f, 1f));
                layout.setText(game.font, goldError);
                game.font.draw(game.batch, goldError, x + (w - layout.width) / 2, y + 74);
            }
            game.font.getData().setScale(1);
            ok = "Send";
            cancel = "Cancel";
        }
        float bw = 160, bh = 38, by = y + 18;
        float[][] rects = {goldOkRect, goldCancelRect};
        String[] labels = {ok, cancel};
        Color[] colors = {new Color(0.55f, 0.42f, 0.12f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Both buttons straddle the centre with a 20-unit gap. With w=420, OK spans
            // x+40..x+200 and Cancel spans x+220..x+380.
            float bx = x + w / 2 + (i == 0 ? -bw - 10 : 10);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            boolean hover = inside(rects[i], tmp.x, tmp.y);
            // cpy() keeps the base colour unchanged. Hover brightens RGB by 1.3 and leaves alpha
            // as it is.
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2, by + 25);
        }
        game.font.setColor(Color.WHITE);
    }

    private void drawLogoutAsk() {
        // Cleared every frame for the same reason as the gold dialog: no stale hit areas once
        // logoutAsk is false.
        Arrays.fill(logoutYes, 0);
        Arrays.fill(logoutNo, 0);
        if (!logoutAsk) return;
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        game.batch.setColor(0, 0, 0, 0.50f);
        game.batch.draw(game.white, 0, 0, W, H);
        float w = 400, h = 150;
        float x = (W - w) / 2, y = (H - h) / 2;
        game.batch.setColor(0.07f, 0.07f, 0.11f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.2f);
        String q = "Are you sure you want to log out?";
        layout.setText(game.font, q);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, q, x + (w - layout.width) / 2, y + h - 24);
        game.font.getData().setScale(0.85f);
        String sub = "Your character, items and gold are saved.";
        layout.setText(game.font, sub);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, sub, x + (w - layout.width) / 2, y + h - 54);
        game.font.getData().setScale(1);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float bw = 160, bh = 38, by = y + 18;
        float[][] rects = {logoutYes, logoutNo};
        String[] labels = {"Save and Exit", "Cancel"};
        Color[] colors = {new Color(0.55f, 0.2f, 0.16f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            float bx = x + w / 2 + (i == 0 ? -bw - 10 : 10);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            boolean hover = inside(rects[i], tmp.x, tmp.y);
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2, by + 25);
        }
        game.font.setColor(Color.WHITE);
    }

    /**
     * Returns true when the click was consumed by an overlay. The order of the checks sets which
     * panel wins when several are open.
     */
    private boolean clickMenuBar(float x, float y) {
        // An open skill-info popup takes the whole click just to close itself.
        if (infoSkill != null) {
            infoSkill = null;
            return true;
        }
        // The portal list is modal. Every click is consumed, whether it picks a row, closes the
        // list or lands inside empty space.
        if (portalOpen) {
            if (inside(portalCloseRect, x, y) || !inside(portalRect, x, y)) {
                closePortal();
            } else {
                for (int i = 0; i < portalRowRects.size(); i++) {
                    if (inside(portalRowRects.get(i), x, y)) {
                        conn.send("PORTAL", "go", portalRowIds.get(i));
                        portalOpen = false;
                        return true;
                    }
                }
            }
            return true;
        }
        // Clicks inside the codex are always consumed, even when no tab or row is hit.
        if (codexOpen && inside(codexRect, x, y)) {
            for (int i = 0; i < 2; i++) {
                if (inside(codexTabRects[i], x, y)) {
                    codexTab = i;
                    // Switching tabs resets the scroll so the new list starts at its top.
                    codexScroll = 0;
                    return true;
                }
            }
            Avatar me = avatars.get(myId);
            boolean gm = isGm();
            // GMs can click an item row to prefill a /give command
            for (int i = 0; i < codexRowRects.size(); i++) {
                if (gm && codexTab == 1 && inside(codexRowRects.get(i), x, y)) {
                    chatInput.setLength(0);
                    // The trailing space leaves the cursor ready to type after the item name.
                    chatInput.append("/give ").append(codexRowNames.get(i)).append(' ');
                    typing = true;
                    codexOpen = false;
                    return true;
                }
            }
            return true;
        }
        if (clickSocial(x, y)) {
            return true;
        }
        if (statsOpen && inside(statsRect, x, y)) {
            for (int i = 0; i < attrPlusRects.length; i++) {
                if (inside(attrPlusRects[i], x, y)) {
                    // Button i maps to attribute i / 4 with step ATTR_STEPS[i % 4]. For example,
                    // i=6 sends attribute 1 with step 50.
                    conn.send("ATTR", i / ATTR_STEPS.length,
                            ATTR_STEPS[i % ATTR_STEPS.length]);
                    return true;
                }
            }
            return true;
        }
        if (titlesOpen && inside(titlesRect, x, y)) {
            for (int i = 0; i < titleRowRects.size(); i++) {
                if (inside(titleRowRects.get(i), x, y)) {
                    Title t = titleRowTitles.get(i);
                    // The null row stands for no title and is sent as an empty string. Titles the
                    // player doesn't own send nothing, but the click is still consumed.
                    if (t == null || myTitles.contains(t)) {
                        conn.send("TITLES", t == null ? "" : t.name());
                    }
                    return true;
                }
            }
            return true;
        }
        if (clickGod(x, y)) {
            return true;
        }
        if (trainerOpen && inside(trainerCloseRect, x, y)) {
            trainerOpen = false;
            return true;
        }
        if (skillsOpen && inside(skillsCloseRect, x, y)) {
            skillsOpen = false;
            pickedSkill = null;
            return true;
        }
        // Info icons sit inside rows, so they are tested before the row handlers below.
        if ((trainerOpen && inside(trainerRect, x, y)) || (skillsOpen && inside(skillsRect, x, y))) {
            for (int i = 0; i < skillInfoRects.size(); i++) {
                if (inside(skillInfoRects.get(i), x, y)) {
                    infoSkill = skillInfoSkills.get(i);
                    return true;
                }
            }
        }
        if (trainerOpen && inside(trainerRect, x, y)) {
            // There is no break, so every row that contains the point sends its own LEARN.
            for (int i = 0; i < trainerRowRects.size(); i++) {
                if (inside(trainerRowRects.get(i), x, y)) {
                    conn.send("LEARN", trainerRowSkills.get(i).name());
                }
            }
            return true;
        }
        if (skillsOpen && inside(skillsRect, x, y)) {
            for (int i = 0; i < skillRowRects.size(); i++) {
                if (inside(skillRowRects.get(i), x, y)) {
                    Skill s = skillRowSkills.get(i);
                    // fillSlot >= 0 means a hotbar slot is waiting to be filled. Picking a learned
                    // skill assigns it and closes the book.
                    if (fillSlot >= 0 && learnedSkills.contains(s)) {
                        conn.send("SLOT", fillSlot, s.name());
                        fillSlot = -1;
                        pickedSkill = null;
                        skillsOpen = false;
                        return true;
                    }
                    // Clicking the picked skill again unpicks it. Unlearned skills are never
                    // picked.
                    pickedSkill = learnedSkills.contains(s)
                            ? (pickedSkill == s ? null : s) : null;
                    if (!learnedSkills.contains(s)) {
                        Islands.Island where = Islands.get(s.trainerIsland());
                        addChat("* " + s.displayName + ": learn it from the Skill Trainer on "
                                + (where == null ? "?" : where.name) + " (level " + s.level
                                + ", " + s.price() + " gold).");
                    }
                }
            }
            for (int i = 0; i < bookSlotRects.length; i++) {
                if (inside(bookSlotRects[i], x, y)) {
                    conn.send("SLOT", i,
                            pickedSkill == null ? "-" : pickedSkill.name());
                    pickedSkill = null;
                }
            }
            return true;
        }
        for (int i = 0; i < skillRects.length; i++) {
            // Hotbar clicks are ignored while menuLabels holds any entry.
            if (menuLabels.isEmpty() && inside(skillRects[i], x, y)) {
                // On touch, the slot is only recorded as pending here rather than used straight
                // away.
                if (Touch.on() && pickedSkill == null) {
                    pendingSkillSlot = i;
                    return true;
                }
                // An empty slot with nothing picked opens the skill chooser instead of using the
                // slot.
                if (pickedSkill == null && hotbar[i] == null) {
                    chooseSkillFor(i);
                    return true;
                }
                if (pickedSkill != null) {
                    conn.send("SLOT", i, pickedSkill.name());
                    pickedSkill = null;
                } else {
                    useSkill(i);
                }
                return true;
            }
        }
        if (ranksOpen && inside(ranksRect, x, y)) {
            return true;
        }
        // The kill detail popup is modal. A click outside it, or on its close box, dismisses it.
        if (killsOpen && killDetail != null) {
            if (inside(killDetailClose, x, y) || !inside(killDetailRect, x, y)) {
                killDetail = null;
            }
            return true;
        }
        if (killsOpen && inside(killsRect, x, y)) {
            for (int i = 0; i < killRowRects.size(); i++) {
                if (inside(killRowRects.get(i), x, y)) {
                    if (Touch.on()) {
                        pendingKillRow = killRowData.get(i);
                    } else {
                        killDetail = killRowData.get(i);
                    }
                    return true;
                }
            }
            return true;
        }
        if (menuOpen) {
            for (int i = 0; i < menuBarRects.size(); i++) {
                if (inside(menuBarRects.get(i), x, y)) {
                    // Keep entries run with the menu still open.
                    if (menuBarKeep.get(i)) {
                        menuBarActions.get(i).run();
                        return true;
                    }
                    // The menu is closed before the action runs, so an action that sets menuOpen
                    // again leaves it open.
                    menuOpen = false;
                    if (portraitTouch()) closeDocks();
                    menuBarActions.get(i).run();
                    return true;
                }
            }
            // A click outside the panel closes the menu but is still consumed.
            if (!inside(menuPanelRect, x, y)) menuOpen = false;
            return true;
        }
        if (inside(menuButtonRect, x, y)) {
            menuOpen = true;
            return true;
        }
        return false;
    }

    /**
     * The remaining wait is the received value minus the time elapsed since it arrived, floored at
     * 0 and truncated. For example, 30 received 12.5 s ago gives 17.
     */
    private int dungeonWaitLeft(int i) {
        return (int) Math.max(0, dungeonStatus[i][2]
                - (time - dungeonStatusAt));
    }

    private boolean isGm() {
        Avatar me = avatars.get(myId);
        // The check is case-sensitive. Once set, gmLogin stays true for this screen, even if the
        // avatar is later missing or renamed.
        if (me != null && me.name.startsWith("GM")) gmLogin = true;
        return gmLogin;
    }
}
