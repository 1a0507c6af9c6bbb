package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.Dungeons;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;

/** The game play screen and its HUD windows. */
public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    // character stats
    private int mana;
    private int maxMana;
    private final int[] attrs;
    private int attrPoints;
    private int skillBonus;
    private String critText;
    private String dodgeText;
    private final float[][] attrPlusRects;

    // dungeons
    private int dungeonInside;
    private final int[][] dungeonStatus;
    private final float[][] dungeonButtons;
    private final float[] dungeonLeaveRect;
    private String dState;
    private String dPhase;
    private int dSeconds;
    private int dLeft;
    private float dStateAt;

    // guild
    private String guildName;
    private String guildLeader;
    private final List<String[]> guildMembers;
    private final float[] guildRect;

    // accept / decline prompt
    private String askText;
    private String askYes;
    private String askNo;
    private boolean askIsTrade;
    private float askLeft;
    private final float[] askYesRect;
    private final float[] askNoRect;

    private final float[] statsRect;
    private int partyLeader;
    private final List<Integer> partyIds;
    private int level;
    private long xp;
    private long xpNext;
    private int attack;
    private int armor;
    private String weaponElement;
    private long gold;
    private final float[] windowRect;
    private float time;

    // ---------- HUD windows ----------
    private static final int[] ATTR_STEPS = {1, 10, 50, 100};

    private void drawStats() {
        Avatar me = avatars.get(myId);
        // Until our own avatar is known, nothing is drawn and statsRect keeps its previous bounds.
        if (me == null) return;
        PlayerClass c = me.cls;
        float H = uiView.getWorldHeight(), w = 420, h = 590;
        float x = 240, top = H - 8;
        // The panel bounds are stored each frame so input handling can test clicks against what
        // was last drawn.
        statsRect[0] = x; statsRect[1] = top - h; statsRect[2] = w; statsRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.10f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.45f, 0.45f, 0.65f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.batch.draw(game.art.character(c, me.outfit, Protocol.Dir.S, 0), x + 12, top - 76, 60, 60);
        game.font.getData().setScale(1.3f); game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, me.name, x + 84, top - 16);
        game.font.getData().setScale(1f); game.font.setColor(0.8f, 0.85f, 1f, 1f);
        game.font.draw(game.batch, c.displayName + "  -  Level " + level, x + 84, top - 42);

        String[][] rows = {
                {"Experience", xpNext <= 0 ? "MAX LEVEL" : Protocol.shortNum(xp) + " / " + Protocol.shortNum(xpNext)},
                {"Health", Protocol.shortNum(me.hp) + " / " + Protocol.shortNum(me.maxHp)},
                {"Mana", mana + " / " + maxMana},
                {"Attack", attack + "  (" + weaponElement + ")"},
                {"Armor", String.valueOf(armor)},
                {"Critical hits", critText + "% chance"},
                {"Dodge", dodgeText + "% chance"},
                {"Skill damage", "+" + skillBonus + "%"},
                {"Gold", String.valueOf(gold)},
                {"Party", partyLeader == 0 ? "none" : partyIds.size() + " / 5 players"},
        };
        float y = top - 96;
        for (String[] r : rows) {
            game.font.setColor(Color.LIGHT_GRAY); game.font.draw(game.batch, r[0], x + 16, y);
            game.font.setColor(Color.WHITE); game.font.draw(game.batch, r[1], x + 140, y);
            y -= 24;
        }
        // attributes with buy buttons
        y -= 6;
        game.font.setColor(Color.GOLD); game.font.draw(game.batch, "Attributes", x + 16, y);
        game.font.setColor(attrPoints > 0 ? new Color(0.5f, 1f, 0.5f, 1f) : Color.GRAY);
        String pts = attrPoints + " point" + (attrPoints == 1 ? "" : "s") + " to spend";
        layout.setText(game.font, pts); game.font.draw(game.batch, pts, x + w - 16 - layout.width, y);
        y -= 26;
        // The mouse position is converted from screen pixels (y down) to UI world coordinates
        // once, and used for all hover checks below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        for (int i = 0; i < 4; i++) {
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, Protocol.ATTR_NAMES[i], x + 16, y);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, String.valueOf(attrs[i]), x + 140, y);
            float bx = x + 196;
            for (int k = 0; k < ATTR_STEPS.length; k++) {
                // The rects are laid out flat, one per attribute per step, so attrPlusRects needs
                // 4 * ATTR_STEPS.length entries (16).
                float[] r = attrPlusRects[i * ATTR_STEPS.length + k];
                String lbl = "+" + ATTR_STEPS[k];
                // The small scale is set for the label and reset after each button so the row text
                // stays at scale 1.
                game.font.getData().setScale(0.75f);
                layout.setText(game.font, lbl);
                float bw = layout.width + 10;
                if (attrPoints > 0) {
                    r[0] = bx; r[1] = y - 17; r[2] = bw; r[3] = 20;
                    // The +1 button stays usable whenever any points exist, because this branch
                    // only runs when attrPoints > 0. Larger steps need at least that many points.
                    boolean usable = attrPoints >= ATTR_STEPS[k] || k == 0;
                    Color bc = !usable ? new Color(0.18f, 0.20f, 0.18f, 1f)
                            : inside(r, tmp.x, tmp.y) ? new Color(0.30f, 0.70f, 0.30f, 1f)
                            : new Color(0.20f, 0.45f, 0.20f, 1f);
                    game.batch.setColor(bc);
                    game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
                    game.batch.setColor(Color.WHITE);
                    game.font.setColor(usable ? Color.WHITE : Color.GRAY);
                    game.font.draw(game.batch, lbl, r[0] + 5, r[1] + 15);
                } else Arrays.fill(r, 0);
                game.font.getData().setScale(1f);
                bx += bw + 4;
            }
            y -= 24;
        }
        game.font.getData().setScale(0.7f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "STR melee  AGI bows, crit, dodge  INT mana, magic, skills  VIT +10 HP", x + 16, y + 2);
        game.font.getData().setScale(1f); y -= 14;
        // class bonus, full description wrapped
        game.font.getData().setScale(0.85f); game.font.setColor(0.6f, 0.95f, 0.6f, 1f);
        game.font.draw(game.batch, "Class bonus:", x + 16, y - 4);
        wrapUi(c.bonus, x + 16, y - 24, w - 32);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.STATS) + " or Esc: close", x + 16, top - h + 18);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    // ---------- dungeons ----------
    private void drawDungeonWindow() {
        List<Dungeons.Dungeon> all = Dungeons.ALL;
        // The height is the header (76), plus one 46 px row and a 4 px gap per dungeon, plus the
        // footer (30). For example, 3 dungeons give 76 + 150 + 30 = 256.
        float w = 500, rowH = 46, h = 76 + all.size() * (rowH + 4) + 30;
        float x = (uiView.getWorldWidth() - w) / 2f, top = uiView.getWorldHeight() / 2f + h / 2f;
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;
        game.batch.setColor(0.08f, 0.04f, 0.06f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.75f, 0.30f, 0.30f, 1f); rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(1f, 0.55f, 0.45f, 1f));
        game.font.draw(game.batch, dungeonInside >= 0 ? "Dungeon Keeper" : "Dungeons", x + 8 + 4, top - 8);
        game.font.getData().setScale(0.75f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Any level may enter. 5 min of waves, then the boss. Party enters together. 1 h between trips.",
                x + 8 + 4, top - 38); game.font.getData().setScale(1f);
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float y = top - 58;
        // The Leave rect is cleared every frame, so it only has bounds while some row is the
        // dungeon we are in.
        Arrays.fill(dungeonLeaveRect, 0);
        for (int i = 0; i < all.size(); i++) {
            Dungeons.Dungeon d = all.get(i); y -= rowH + 4;
            // Being under the minimum level only changes the text colour and adds a warning. The
            // button label does not depend on it.
            boolean busy = dungeonStatus[i][0] == 1, canLevel = level >= d.minLevel();
            int wait = dungeonWaitLeft(i);
            game.batch.setColor(0.14f, 0.10f, 0.12f, 1f);
            game.batch.draw(game.white, x + 8, y, w - 16, rowH);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, d.name(), x + 8 + 10, y + rowH - 10);
            game.font.getData().setScale(0.75f);
            game.font.setColor(canLevel ? new Color(1f, 0.8f, 0.4f, 1f) : new Color(0.8f, 0.4f, 0.35f, 1f));
            game.font.draw(game.batch,
                    d.levels() + (canLevel ? "" : "  (hard for you!)") + "   Boss: " + d.bossName(), x + 8 + 10, y + 16);
            game.font.getData().setScale(1f);
            // button: Enter / Leave / Busy / Wait
            float[] b = dungeonButtons[i];
            String label;
            // While inside this dungeon, its row shows Leave and draws into dungeonLeaveRect, and
            // the row's own button rect is zeroed. That keeps a click on this row from also
            // matching an Enter button.
            if (dungeonInside == i) { label = "Leave"; System.arraycopy(new float[]{x + w - 8 - 110, y + 8, 100, rowH - 16}, 0, dungeonLeaveRect, 0, 4); Arrays.fill(b, 0); b = dungeonLeaveRect; }
            else if (dungeonInside >= 0) { label = null; Arrays.fill(b, 0); }
            else {
                // Minutes round up, so a wait under an hour never reads "0m". For example, 59 s
                // shows "1m", 3661 s shows "1h 2m" and exactly 3600 s shows "1h 0m".
                label = busy ? "Busy" : wait > 0 ? "Wait " + (wait >= 3600 ? (wait / 3600) + "h " + ((wait % 3600 + 59) / 60) + "m" : ((wait + 59) / 60) + "m") : "Enter";
                b[0] = x + w - 8 - 110; b[1] = y + 8; b[2] = 100; b[3] = rowH - 16;
            }
            if (label != null) {
                // Only Enter and Leave are drawn as active. Busy and Wait use grey and ignore
                // hover.
                boolean on = label.equals("Enter") || label.equals("Leave");
                game.batch.setColor(on ? (inside(b, tmp.x, tmp.y) ? new Color(0.60f, 0.25f, 0.20f, 1f) : new Color(0.45f, 0.18f, 0.15f, 1f)) : new Color(0.2f, 0.2f, 0.22f, 1f));
                game.batch.draw(game.white, b[0], b[1], b[2], b[3]); game.batch.setColor(Color.WHITE);
                layout.setText(game.font, label);
                game.font.setColor(on ? Color.WHITE : Color.GRAY);
                game.font.draw(game.batch, label, b[0] + (b[2] - layout.width) / 2, b[1] + b[3] / 2 + 7);
            }
        }
        game.font.getData().setScale(0.75f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Esc: close", x + 8 + 4, top - h + 18);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    private void drawDungeonHud() {
        // An empty dState means no dungeon run, and the HUD is hidden.
        if (dState.isEmpty()) return;
        // dSeconds is the countdown as of dStateAt, so the elapsed whole seconds are subtracted
        // and the result clamps at 0. For example, 300 s with 12.7 s elapsed shows 288, which is
        // 4:48.
        int secs = Math.max(0, dSeconds - (int) (time - dStateAt));
        String s;
        switch (dPhase) {
            case "waves" -> s = dState + "   Waves: " + (secs / 60) + ":" + String.format("%02d", secs % 60) + "   Creatures: " + dLeft;
            case "boss" -> s = dState + "   " + (dLeft > 0 ? "BOSS FIGHT!" : "Clear the last creatures...");
            // Every phase other than waves and boss uses the cleared text.
            default -> s = dState + " cleared!   Returning to Haven in " + secs + "s";
        }
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        layout.setText(game.font, s);
        float bw = layout.width + 30, x = (W - bw) / 2, y = H - 90;
        game.batch.setColor(0.15f, 0.04f, 0.05f, 0.85f);
        game.batch.draw(game.white, x, y, bw, 30);
        game.batch.setColor(0.80f, 0.30f, 0.25f, 1f); rectOutline(x, y, bw, 30, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(dPhase.equals("cleared") ? Color.GOLD : new Color(1f, 0.75f, 0.6f, 1f));
        game.font.draw(game.batch, s, x + 15, y + 21);
        game.font.setColor(Color.WHITE);
    }

    // ---------- guild ----------
    private void drawGuild() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        int shown = Math.min(guildMembers.size(), 16);
        // Only the first 16 members get rows. Math.max(1, shown) keeps space for one row when the
        // list is empty. For example, 16 rows give 90 + 480 + 30 = 600.
        float rowH = 30, w = 520, h = guildName.isEmpty() ? 200 : 90 + Math.max(1, shown) * rowH + 30;
        // The window is centred but clamped to 8 px below the top edge. A window taller than the
        // view extends past the bottom instead.
        float x = (W - w) / 2f, top = Math.min(H - 8, (H + h) / 2f);
        guildRect[0] = x; guildRect[1] = top - h; guildRect[2] = w; guildRect[3] = h;
        game.batch.setColor(0.04f, 0.07f, 0.06f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.35f, 0.75f, 0.55f, 1f); rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.5f, 1f, 0.7f, 1f));
        game.font.draw(game.batch, guildName.isEmpty() ? "Guild" : "Guild: " + guildName, x + 14, top - 12);
        game.font.getData().setScale(0.75f);
        if (!guildName.isEmpty()) {
            String perk = "Guild bonus: +50% EXP";
            layout.setText(game.font, perk);
            game.font.setColor(Color.GOLD); game.font.draw(game.batch, perk, x + w - layout.width - 14, top - 14);
        }
        game.font.setColor(Color.GRAY);
        if (guildName.isEmpty()) {
            String[] help = {"You're not in a guild.", "Found one at the Guild Master in Haven:  /guild create Name",
                    "(5000 gold, level 10+). Invite with /guild invite Player",
                    "or right-click a player. Join an invitation with /guild join.",
                    "Guild members see each other's health and mana here, and",
                    "talk in the Guild chat tab (or /gc message).",
                    "Every guild member earns +50% EXP from creatures!"};
            for (int i = 0; i < help.length; i++) game.font.draw(game.batch, help[i], x + 14, top - 44 - i * 20);
        } else {
            int online = 0;
            // Member fields are name, level, class, online flag ("1"), then hp, max hp, mana and
            // max mana. Rows longer than 3 count toward online even if too short to draw.
            for (String[] mm : guildMembers) if (mm.length > 3 && mm[3].equals("1")) online++;
            game.font.draw(game.batch, "Leader: " + guildLeader + "    " + online + " of " + guildMembers.size()
                    + " online    /guild leave  /gc message", x + 14, top - 38);
            float y = top - 62;
            game.font.draw(game.batch, "Member", x + 30, y);
            game.font.draw(game.batch, "Level", x + 190, y);
            game.font.draw(game.batch, "Health", x + 280, y);
            game.font.draw(game.batch, "Mana", x + 400, y);
            for (int i = 0; i < shown; i++) {
                String[] mm = guildMembers.get(i);
                // Rows with fewer than 8 fields are skipped without using vertical space, so fewer
                // than `shown` rows may appear.
                if (mm.length < 8) continue;
                y -= rowH;
                boolean on = mm[3].equals("1");
                game.batch.setColor(on ? new Color(0.3f, 0.9f, 0.35f, 1f) : new Color(0.4f, 0.4f, 0.4f, 1f));
                game.batch.draw(game.white, x + 14, y - 10, 8, 8); game.batch.setColor(Color.WHITE);
                game.font.getData().setScale(0.85f);
                // The leader name is matched ignoring case, and is shown gold only while online.
                game.font.setColor(on ? (mm[0].equalsIgnoreCase(guildLeader) ? Color.GOLD : Color.WHITE) : Color.GRAY);
                game.font.draw(game.batch, mm[0], x + 30, y);
                game.font.getData().setScale(0.75f); game.font.setColor(Color.LIGHT_GRAY);
                game.font.draw(game.batch, mm[1] + " " + PlayerClass.parse(mm[2]).displayName, x + 190, y);
                if (on) {
                    // The maxima are kept at least 1 so the bar fraction never divides by zero.
                    int hp = Protocol.toInt(mm[4], 0), mhp = Math.max(1, Protocol.toInt(mm[5], 1));
                    int mp = Protocol.toInt(mm[6], 0), mmp = Math.max(1, Protocol.toInt(mm[7], 1));
                    drawBar(x + 280, y - 13, 110, 13, (float) hp / mhp, new Color(0.8f, 0.15f, 0.15f, 1f), hp + "/" + mhp);
                    drawBar(x + 400, y - 13, 100, 13, (float) mp / mmp, new Color(0.2f, 0.4f, 0.95f, 1f), mp + "/" + mmp);
                } else {
                    game.font.setColor(0.45f, 0.45f, 0.45f, 1f);
                    game.font.draw(game.batch, "offline", x + 280, y);
                }
                game.font.getData().setScale(1f);
            }
            game.font.getData().setScale(0.75f);
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.GUILD) + " or Esc: close", x + 14, top - h + 18);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    // ---------- accept / decline prompt ----------
    private void ask(String text, String yes, String no, boolean trade) {
        // The prompt is shown only while askLeft is above zero, starting from 30.
        askText = text; askYes = yes; askNo = no; askIsTrade = trade; askLeft = 30;
    }

    private void answerAsk(boolean yes) {
        String cmd = yes ? askYes : askNo;
        // The chosen reply string goes out as a TRADE message for trade prompts and as a SAY
        // message otherwise.
        if (askIsTrade) conn.send("TRADE", cmd); else conn.send("SAY", cmd);
        // Clearing both fields hides the prompt on the next draw.
        askLeft = 0; askText = null;
    }

    private void drawAsk() {
        // The button rects are cleared before the early return, so with no prompt showing they
        // hold no clickable bounds.
        Arrays.fill(askYesRect, 0); Arrays.fill(askNoRect, 0);
        if (askText == null || askLeft <= 0) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        layout.setText(game.font, askText);
        // The minimum width of 360 leaves room for both 120 px buttons and their 20 px centre gap.
        float w = Math.max(360, layout.width + 40), h = 96, x = (W - w) / 2f, y = H * 0.30f - 110;
        game.batch.setColor(0.06f, 0.08f, 0.12f, 0.96f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.5f, 0.7f, 1f, 1f); rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.75f, 0.88f, 1f, 1f));
        game.font.draw(game.batch, askText, x + (w - layout.width) / 2, y + h - 16);
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float bw = 120, bh = 32, by = y + 12;
        float[][] rects = {askYesRect, askNoRect};
        String[] labels = {"Accept", "No thanks"};
        Color[] colors = {new Color(0.25f, 0.55f, 0.25f, 1f), new Color(0.4f, 0.22f, 0.2f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Accept sits left of the centre line and No thanks sits right of it, each 10 px from
            // centre.
            float bx = x + w / 2 + (i == 0 ? -bw - 10 : 10);
            float[] r = rects[i]; r[0] = bx; r[1] = by; r[2] = bw; r[3] = bh;
            // Hover brightens a copy, so the base colour is not changed.
            game.batch.setColor(inside(r, tmp.x, tmp.y) ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh); game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2, by + 23);
        }
    }
}
