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
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;
import mygame.shared.Quests;
import mygame.shared.Slot;
import mygame.shared.Title;

public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();
    private boolean whoOpen;
    private int questStep, questProgress;
    private boolean questOpen;
    private final float[] questRect, questOkRect, questCloseRect;
    private final float[] whoRect;
    private final List<float[]> whoRowRects;
    private final List<String> whoRowNames;
    private float whoScroll, whoAge;   // whoAge = time the shown WHO list was requested
    private boolean guildOpen;
    private final float[] guildRect;
    private String askText;
    private float askLeft;
    private final float[] askYesRect, askNoRect;
    private String[] inspect;
    private final float[] inspectRect;
    private boolean tradeOpen;
    private String tradePartner;
    private int[] tradeMine, tradeMineN, tradeTheirs, tradeTheirsN;
    private boolean tradeMyAgree, tradeTheirAgree, tradeMyConfirm, tradeTheirConfirm;
    private final float[] tradeRect;
    private final float[] tradeAgreeRect, tradeCancelRect;
    private final float[][] tradeMineRects;
    private int windowNpcId;
    private float time;

    /** Draws the inspected player's sheet (needs at least 13 fields from the server). */
    private void drawInspect() {
        // Clear the hit area first, so an area left from an earlier frame does not keep swallowing
        // clicks in clickSocial after the sheet is gone.
        Arrays.fill(inspectRect, 0f);
        // Fields 1 to 12 are read below, so any shorter reply draws nothing and leaves the area
        // cleared.
        if (inspect == null || inspect.length < 13) {
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        float w = 400f;
        float h = 400f;
        float x = (W - w) / 2f;
        // Centres the panel; with H = 720 and h = 400, top is 560 and the bottom edge is 160.
        float top = (H + h) / 2f;
        inspectRect[0] = x;
        inspectRect[1] = top - h;
        inspectRect[2] = w;
        inspectRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.1f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.45f, 0.45f, 0.65f, 1f);
        rectOutline(x, top - h, w, h, 1f);

        PlayerClass c = PlayerClass.parse(inspect[2]);
        game.batch.setColor(Color.WHITE);
        game.batch.draw(game.art.character(c, Art.outfitFor(inspect[1]), Protocol.Dir.S, 0), x + 12f, top - 76f,
                60f, 60f);
        game.font.getData().setScale(1.2f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, inspect[1], x + 84f, top - 16f);
        game.font.getData().setScale(0.85f);
        game.font.setColor(0.8f, 0.85f, 1f, 1f);
        game.font.draw(game.batch, c.displayName + "  -  Level " + inspect[3], x + 84f, top - 42f);

        Title t = Title.parse(inspect[4]);
        // Title and guild are joined by three spaces only when both are present; with neither, the
        // line is empty.
        String sub = (t != null ? "<" + t.text + ">" : "")
                + (inspect[5].isEmpty() ? "" : (t != null ? "   " : "") + "Guild: " + inspect[5]);
        game.font.setColor(t != null ? Color.valueOf(t.color) : Color.LIGHT_GRAY);
        game.font.draw(game.batch, sub, x + 84f, top - 62f);

        // Equipment row, one cell per slot, labelled with the slot name's first letters when empty.
        int[] eq = Protocol.parseIds(inspect[6], Slot.values().length);
        float ex = x + 16f;
        float ey = top - 130f;
        ItemType hover = null;
        // Converts the mouse from screen pixels (origin top-left) into UI coordinates, so it can
        // be compared with the cell rects.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        for (int i = 0; i < eq.length; i++) {
            float[] r = {ex + i * 44f, ey, 40f, 40f};
            String slotName = Slot.values()[i].displayName;
            // Capping at the name length avoids an exception on short names; "Weapon" becomes
            // "Weap".
            drawCell(r, eq[i], slotName.substring(0, Math.min(4, slotName.length())));
            // A negative id is an empty slot, which has no tooltip.
            if (eq[i] >= 0 && inside(r, tmp.x, tmp.y)) {
                hover = Items.get(eq[i]);
            }
        }

        // Attribute order is strength, agility, intelligence, vitality, matching the two rows
        // below.
        int[] at = Protocol.parseIds(inspect[7], 4);
        String[][] rows = {{"Health", inspect[9]}, {"Mana", inspect[10]}, {"Attack", inspect[11]},
                {"Armor", inspect[12]}, {"Creatures defeated", inspect[8]},
                {"Strength / Agility", at[0] + " / " + at[1]}, {"Intelligence / Vitality", at[2] + " / " + at[3]}};
        float y = ey - 24f;
        for (String[] r : rows) {
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, r[0], x + 16f, y);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, r[1], x + 220f, y);
            y -= 24f;
        }
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Esc: close", x + 16f, top - h + 18f);
        // The font is shared, so scale and colour go back to defaults before anything else draws.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        // The tooltip is drawn last so it sits above the sheet.
        if (hover != null) {
            drawTooltip(hover, null);
        }
    }

    /** Draws the trade window: your 3x3 offer on the left, the partner's on the right. */
    private void drawTrade() {
        // Cleared for the same reason as inspectRect: clickSocial tests it even when the window is
        // closed.
        Arrays.fill(tradeRect, 0f);
        if (!tradeOpen) {
            return;
        }
        float cols = 3f;
        // The last cell has no trailing gap: 3 * 44 - 4 = 128.
        float gridW = cols * 44f - 4f;
        // Two grids plus margins plus a 40-wide middle gap: 2 * 128 + 24 + 40 = 320.
        float w = 2f * gridW + 24f + 40f;
        float h = 302f;
        float panelW = 232f;
        // Sits left of a 232-wide right-hand panel. At width 1280, x = 1280 - 232 - 8 - 320 - 8 =
        // 712. On narrow screens it is held at 8.
        float x = Math.max(8f, uiView.getWorldWidth() - panelW - 8f - w - 8f);
        float top = uiView.getWorldHeight() - 8f;
        tradeRect[0] = x;
        tradeRect[1] = top - h;
        tradeRect[2] = w;
        tradeRect[3] = h;
        game.batch.setColor(0.07f, 0.06f, 0.04f, 0.97f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.8f, 0.65f, 0.3f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Trade with " + tradePartner, x + 8f, top - 8f);

        game.font.getData().setScale(0.8f);
        float gx1 = x + 8f;
        // The partner grid starts after the 40-wide gap that holds the "<>" marker.
        float gx2 = x + 16f + gridW + 40f;
        float gy = top - 56f;
        game.font.setColor(tradeMyAgree ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
        game.font.draw(game.batch, "You give" + (tradeMyConfirm ? " (confirmed)" : tradeMyAgree ? " (agreed)" : ""),
                gx1, gy + 6f);
        game.font.setColor(tradeTheirAgree ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
        game.font.draw(game.batch,
                tradePartner + (tradeTheirConfirm ? " (confirmed)" : tradeTheirAgree ? " (agreed)" : ""), gx2,
                gy + 6f);
        game.font.getData().setScale(1f);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        ItemType hover = null;
        for (int i = 0; i < 9; i++) {
            int col = i % 3;
            int row = i / 3;
            // These rects are rewritten every frame and read by clickSocial, so clicks always
            // match the last drawn layout.
            float[] r1 = tradeMineRects[i];
            r1[0] = gx1 + col * 44f;
            r1[1] = gy - 12f - (row + 1) * 44f;
            r1[2] = 40f;
            r1[3] = 40f;
            // Offer arrays may be shorter than nine; missing cells draw as empty.
            int mine = i < tradeMine.length ? tradeMine[i] : -1;
            drawCell(r1, mine, null);
            if (mine >= 0) {
                drawStackCount(r1, tradeMineN[i]);
            }
            if (mine >= 0 && inside(r1, tmp.x, tmp.y)) {
                hover = Items.get(mine);
            }
            // The partner's cells are not clickable, so their rect is not kept.
            float[] r2 = {gx2 + col * 44f, r1[1], 40f, 40f};
            int theirs = i < tradeTheirs.length ? tradeTheirs[i] : -1;
            drawCell(r2, theirs, null);
            if (theirs >= 0) {
                drawStackCount(r2, tradeTheirsN[i]);
            }
            if (theirs >= 0 && inside(r2, tmp.x, tmp.y)) {
                hover = Items.get(theirs);
            }
        }
        game.font.setColor(Color.GOLD);
        // Subtracting 66, half of the 132-high grid, centres the marker vertically between the two
        // grids.
        game.font.draw(game.batch, "<>", gx1 + gridW + 4f + 8f, gy - 12f - 66f + 8f);

        // Two-step handshake: both agree, then both confirm.
        boolean bothAgreed = tradeMyAgree && tradeTheirAgree;
        // Agree until you agree. Then wait for the partner. Confirm once both agreed, then wait
        // again after you confirm.
        String label = !tradeMyAgree ? "Agree" : !bothAgreed ? "Waiting..." : tradeMyConfirm ? "Waiting..." : "Confirm";
        // Only the two actionable labels light the button. clickSocial repeats the same conditions
        // before sending anything.
        boolean active = label.equals("Agree") || label.equals("Confirm");
        float by = top - h + 40f;
        // Two equal buttons with 8 px margins and gap: (320 - 24) / 2 = 148.
        float bw = (w - 24f) / 2f;
        tradeAgreeRect[0] = x + 8f;
        tradeAgreeRect[1] = by;
        tradeAgreeRect[2] = bw;
        tradeAgreeRect[3] = 32f;
        tradeCancelRect[0] = x + 16f + bw;
        tradeCancelRect[1] = by;
        tradeCancelRect[2] = bw;
        tradeCancelRect[3] = 32f;
        game.batch.setColor(active
                ? inside(tradeAgreeRect, tmp.x, tmp.y) ? new Color(0.3f, 0.65f, 0.3f, 1f)
                : new Color(0.22f, 0.5f, 0.22f, 1f) : new Color(0.2f, 0.2f, 0.22f, 1f));
        game.batch.draw(game.white, tradeAgreeRect[0], by, bw, 32f);
        game.batch.setColor(inside(tradeCancelRect, tmp.x, tmp.y) ? new Color(0.55f, 0.25f, 0.2f, 1f)
                : new Color(0.4f, 0.2f, 0.17f, 1f));
        game.batch.draw(game.white, tradeCancelRect[0], by, bw, 32f);
        game.batch.setColor(Color.WHITE);
        layout.setText(game.font, label);
        game.font.setColor(active ? Color.WHITE : Color.GRAY);
        game.font.draw(game.batch, label, tradeAgreeRect[0] + (bw - layout.width) / 2f, by + 23f);
        layout.setText(game.font, "Cancel");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Cancel", tradeCancelRect[0] + (bw - layout.width) / 2f, by + 23f);

        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click your backpack to offer an item; click your slot to take it back.", x + 8f,
                top - h + 18f);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (hover != null) {
            drawTooltip(hover, null);
        }
    }

    /** Handles a click on the social windows; returns true if the click was consumed. */
    private boolean clickSocial(float x, float y) {
        // The quest dialog is modal: every click is consumed while it is open.
        if (questOpen) {
            if (inside(questOkRect, x, y)) {
                // OK hands in only when the step is below 4 and the goal is met; otherwise it just
                // closes. After a hand-in the window stays open.
                if (questStep < 4 && questProgress >= Quests.GOAL[questStep]) {
                    conn.send("QUEST", "turnin");
                } else {
                    questOpen = false;
                }
                return true;
            }
            // Clicks inside the window that miss both buttons are swallowed without closing it.
            if (!inside(questCloseRect, x, y) && inside(questRect, x, y)) {
                return true;
            }
            // Close button or a click outside the window closes it.
            questOpen = false;
            return true;
        }
        // The prompt takes clicks only while its timer runs. Clicks off its buttons fall through
        // to the windows below.
        if (askText != null && askLeft > 0f) {
            if (inside(askYesRect, x, y)) {
                answerAsk(true);
                return true;
            }
            if (inside(askNoRect, x, y)) {
                answerAsk(false);
                return true;
            }
        }
        // Clicks inside the trade window are always consumed, even on empty space. Clicks outside
        // fall through, so the backpack can still be clicked to offer items.
        if (tradeOpen && inside(tradeRect, x, y)) {
            for (int i = 0; i < 9; i++) {
                if (i < tradeMine.length && inside(tradeMineRects[i], x, y)) {
                    conn.send("TRADE", "remove", i);
                    return true;
                }
            }
            if (inside(tradeAgreeRect, x, y)) {
                if (!tradeMyAgree) {
                    conn.send("TRADE", "agree");
                } else if (tradeTheirAgree && !tradeMyConfirm) {
                    conn.send("TRADE", "confirm");
                }
            } else if (inside(tradeCancelRect, x, y)) {
                conn.send("TRADE", "cancel");
            }
            return true;
        }
        // Trade is checked first, so a click in the trade window never closes the inspect sheet.
        if (inspect != null && inside(inspectRect, x, y)) {
            return true;
        }
        // Any click outside the sheet closes it and is still consumed.
        if (inspect != null) {
            inspect = null;
            return true;
        }
        // Guild and WHO windows swallow clicks inside them but, unlike inspect, do not close on
        // outside clicks.
        if (guildOpen && inside(guildRect, x, y)) {
            return true;
        }
        if (whoOpen && inside(whoRect, x, y)) {
            // GMs can click a name in the WHO list to teleport to that player.
            if (isGm()) {
                for (int i = 0; i < whoRowRects.size(); i++) {
                    if (inside(whoRowRects.get(i), x, y)) {
                        // whoRowRects and whoRowNames are parallel lists sharing one index.
                        conn.send("SAY", "/goto " + whoRowNames.get(i));
                        whoOpen = false;
                        return true;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /** Small box under the minimap showing the current quest's progress. */
    private void drawQuestTracker() {
        // Step 4 means the chain is finished, and Quests arrays must not be indexed with it.
        if (questStep >= 4) {
            return;
        }
        float H = uiView.getWorldHeight();
        float pad = 8f;
        boolean ready = questProgress >= Quests.GOAL[questStep];
        String line1 = "Quest: " + Quests.TITLE[questStep] + "  (" + questProgress + "/" + Quests.GOAL[questStep] + ")";
        String line2 = ready ? "Done! Return to the Town Guide." : Quests.TASK[questStep];
        float w = 220f;
        float h = 40f;
        // With H = 720: 720 - 8 - 110 - 6 - 40 = 556, leaving 110 plus a 6 px gap above the box.
        float y = H - pad - 110f - 6f - h;
        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, pad, y, w, h);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.72f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, line1, pad * 2f, y + h - 7f);
        game.font.setColor(ready ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
        layout.setText(game.font, line2);
        // Shrink the second line to fit the box.
        if (layout.width > w - pad * 2f) {
            // Keeps the text within 204 px; a 260-wide line at 0.72 drops to about 0.565.
            game.font.getData().setScale(0.72f * (w - pad * 2f) / layout.width);
        }
        game.font.draw(game.batch, line2, pad * 2f, y + h - 24f);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** The Town Guide's quest dialog; closes itself once you are more than 5 tiles from the guide. */
    private void drawQuest() {
        Avatar guide = avatars.get(windowNpcId);
        Avatar me = avatars.get(myId);
        if (guide == null || me == null
                || Math.max(Math.abs(me.tileX - guide.tileX), Math.abs(me.tileY - guide.tileY)) > 5) {
            questOpen = false;
            // Cleared so the closed dialog leaves no stale click area.
            Arrays.fill(questRect, 0f);
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        float w = 440f;
        float h = 250f;
        float x = (W - w) / 2f;
        float y = (H - h) / 2f + 40f;
        questRect[0] = x;
        questRect[1] = y;
        questRect[2] = w;
        questRect[3] = h;
        game.batch.setColor(0.07f, 0.05f, 0.1f, 0.96f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.75f, 0.55f, 0.95f, 1f);
        rectOutline(x, y, w, h, 1f);

        Texture face = game.art.npc("npc_guide");
        // Fits the portrait in 64x64 keeping its aspect; a 32x48 image scales by 1.33 to about
        // 43x64.
        float fs = Math.min(64f / face.getWidth(), 64f / face.getHeight());
        game.batch.setColor(Color.WHITE);
        game.batch.draw(face, x + 14f, y + h - 80f, face.getWidth() * fs, face.getHeight() * fs);
        game.font.setColor(new Color(0.85f, 0.7f, 1f, 1f));
        game.font.draw(game.batch, "Town Guide", x + 90f, y + h - 14f);

        // There are 4 quests in the chain; step 4 means all are done.
        boolean done = questStep >= 4;
        // The !done check must come first, or GOAL would be indexed with 4.
        boolean ready = !done && questProgress >= Quests.GOAL[questStep];
        if (!done) {
            game.font.getData().setScale(0.8f);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, "Quest " + (questStep + 1) + " of 4: " + Quests.TITLE[questStep], x + 90f,
                    y + h - 38f);
        }
        String say = done ? Quests.finished(me.cls)
                : ready ? "Well done! You finished \"" + Quests.TITLE[questStep] + "\". Here is your reward."
                : Quests.talk(questStep, me.cls);
        game.font.getData().setScale(done ? 0.95f : 0.8f);
        game.font.setColor(done ? Color.GOLD : Color.WHITE);
        wrapUi(say, x + 90f, y + h - 62f, w - 104f);
        if (!done) {
            game.font.setColor(ready ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
            game.font.draw(game.batch,
                    "Goal: " + Quests.TASK[questStep] + "   " + questProgress + " / " + Quests.GOAL[questStep],
                    x + 16f, y + 80f);
            game.font.setColor(new Color(1f, 0.85f, 0.3f, 1f));
            game.font.draw(game.batch,
                    "Reward: " + Quests.GOLD[questStep] + " gold, " + Quests.XP[questStep] + " experience",
                    x + 16f, y + 60f);
        }

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float bw = 150f;
        float bh = 32f;
        float by = y + 12f;
        String label = ready ? "Complete quest" : "OK";
        questOkRect[0] = x + w / 2f - bw - 6f;
        questOkRect[1] = by;
        questOkRect[2] = bw;
        questOkRect[3] = bh;
        questCloseRect[0] = x + w / 2f + 6f;
        questCloseRect[1] = by;
        questCloseRect[2] = bw;
        questCloseRect[3] = bh;
        boolean hoverOk = inside(questOkRect, tmp.x, tmp.y);
        boolean hoverClose = inside(questCloseRect, tmp.x, tmp.y);
        game.batch.setColor(ready
                ? hoverOk ? new Color(0.3f, 0.65f, 0.3f, 1f) : new Color(0.22f, 0.5f, 0.22f, 1f)
                : hoverOk ? new Color(0.35f, 0.3f, 0.5f, 1f) : new Color(0.27f, 0.22f, 0.4f, 1f));
        game.batch.draw(game.white, questOkRect[0], by, bw, bh);
        game.batch.setColor(hoverClose ? new Color(0.55f, 0.25f, 0.2f, 1f) : new Color(0.4f, 0.2f, 0.17f, 1f));
        game.batch.draw(game.white, questCloseRect[0], by, bw, bh);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.WHITE);
        layout.setText(game.font, label);
        game.font.draw(game.batch, label, questOkRect[0] + (bw - layout.width) / 2f, by + 22f);
        layout.setText(game.font, "Close");
        game.font.draw(game.batch, "Close", questCloseRect[0] + (bw - layout.width) / 2f, by + 22f);
        game.font.getData().setScale(1f);
    }

    /** Opens the WHO list and asks the server for a fresh copy. */
    private void openWho() {
        whoOpen = true;
        // A new list is coming, so scrolling starts from the top.
        whoScroll = 0f;
        whoAge = time;
        conn.send("WHO");
    }
}
