package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import mygame.shared.Gods;
import mygame.shared.Islands;
import mygame.shared.ItemType;
import mygame.shared.MapData;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;
import mygame.shared.Skill;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();
    private MapData map;
    /**
     * Stays -1 until an id is assigned, so avatars.get(myId) gives null and the draw methods
     * return early.
     */
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    /** The skills this character has learned. */
    private final EnumSet<Skill> learnedSkills;
    /** Up to 5 slots, 1-5 on the keyboard; null = empty. */
    private final Skill[] hotbar;
    private boolean skillsOpen;
    /** Two-step rebinding: pick a learned skill here, then click a slot to drop it there. */
    private Skill pickedSkill;
    /** Hotkey slot waiting for a learned skill (negative = none). */
    private int fillSlot;
    /** Skill info rects and the skills they belong to (cleared each frame). */
    private final List<float[]> skillInfoRects;
    private final List<Skill> skillInfoSkills;

    private boolean trainerOpen;
    private int trainerNpcId;
    /** Island of the open trainer, used to filter the teachable list. */
    private int trainerIsland;

    private final float[] skillsRect;
    private final float[] trainerRect;
    private final float[] trainerCloseRect;

    private final List<float[]> skillRowRects;
    private final List<float[]> trainerRowRects;
    /** The skill each rebind row / teach row refers to, matched index-for-index. */
    private final List<Skill> skillRowSkills;
    private final List<Skill> trainerRowSkills;
    private final float[][] bookSlotRects;
    private final float[] skillsCloseRect;

    // ---- rare-drop announcements -----------------------------------------

    private static final class Announcement {
        final ItemType item; final String player; final String creature;
        float age;
        Announcement(ItemType item, String player, String creature) {
            this.item = item; this.player = player; this.creature = creature;
        }
    }
    private final List<Announcement> announcements;

    // ---- server state ----------------------------------------------------

    private int level;
    private long gold;
    private int zoneIsland;
    private int zoneFloor;
    private boolean revealed;
    private float time;

    // ---- the gods --------------------------------------------------------

    private final EnumSet<Gods> godsAwake;
    private Gods blessingGod;
    private Gods godOpen;          // the god panel open right now
    private Gods trainerGod;       // non-null while a god's skill trainer is open
    private float blessingEndsAt;  // client clock time
    private int godNpcId;
    private final float[] godRect;
    private final float[] godBlessRect;
    private final float[] godLearnRect;
    private final float[] godCloseRect;

    private void openGod(Avatar npc) {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        // Chebyshev distance, so a diagonal step counts as one tile. Opening needs 3 tiles or
        // fewer, while drawGod keeps the panel open up to 4, so stepping back one tile after
        // opening does not close it at once.
        if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY))
                > 3) {
            addChat("* Walk closer to " + npc.name + ".");
            return;
        }
        godOpen = Gods.byKind(npc.kind);
        godNpcId = npc.id;
        trainerOpen = false;
    }

    private List<Skill> godSkills(Gods g, PlayerClass cls) {
        List<Skill> out = new ArrayList<>();
        for (Skill s : Skill.of(cls)) if (g.teachesSkill(s)) out.add(s);
        return out;
    }

    private void drawGod() {
        // Rects are zeroed before any early return, so no rect from an earlier frame survives a
        // closed or dismissed panel.
        Arrays.fill(godRect, 0); Arrays.fill(godBlessRect, 0);
        Arrays.fill(godLearnRect, 0); Arrays.fill(godCloseRect, 0);
        Gods g = godOpen;
        if (g == null) return;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(godNpcId);
        if (me == null || npc == null || Math.max(Math.abs(me.tileX - npc.tileX),
                Math.abs(me.tileY - npc.tileY)) > 4) {
            godOpen = null;
            return;
        }
        // For a GM, every god counts as awake on this client.
        boolean awake = godsAwake.contains(g) || isGm();
        List<Skill> teach = godSkills(g, me.cls);

        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // Capped to leave a 10-unit margin on each side on narrow screens.
        float w = Math.min(540f, W - 20f);
        float h = 268f;
        float x = (W - w) / 2f, top = (H + h) / 2f + 30f;
        godRect[0] = x; godRect[1] = top - h; godRect[2] = w; godRect[3] = h;
        game.batch.setColor(0.06f, 0.05f, 0.04f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.85f, 0.68f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        Texture pic = game.art.npc(npc.kind);
        if (pic != null) game.batch.draw(pic, x + 14, top - 86, 64, 64);

        game.font.getData().setScale(1.35f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, g.displayName, x + 90, top - 16);
        game.font.getData().setScale(0.9f);
        game.font.setColor(0.85f, 0.8f, 0.65f, 1f);
        game.font.draw(game.batch, g.title
                + (g.teaches == null ? ", teacher of every class" : ", teacher of " + g.teaches.displayName + "s"),
            x + 90, top - 44);
        closeButton(godCloseRect, x + w - 34, top - 32);

        game.font.setColor(awake ? new Color(0.5f, 1f, 0.55f, 1f) : new Color(1f, 0.6f, 0.45f, 1f));
        game.font.draw(game.batch, awake
            ? "Awake: " + g.displayName + " hears you."
            : "Asleep. Defeat " + g.wakeName + " to wake " + (g == Gods.ZEUS ? "him." : "her."), x + 90, top - 68);

        float y = top - 104;
        game.font.setColor(Color.LIGHT_GRAY);
        String teaches = teach.isEmpty() ? g.displayName + " teaches " + g.teaches.displayName + "s, not you."
            : "Teaches you: " + String.join(", ",
                teach.stream().map(s -> s.displayName + " (" + s.level + ")").collect(
                    Collectors.toList()));
        for (String line : wrapText(teaches, w - 28)) { game.font.draw(game.batch, line, x + 14, y); y -= 20; }
        y -= 4;
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Blessing: " + g.blessing + " for an hour, "
            + String.format("%,d", 250000L) + " gold (one blessing at a time).",
            x + 14, y);
        y -= 22;
        if (blessingGod != null && blessingEndsAt > time) {
            game.font.setColor(0.95f, 0.85f, 0.5f, 1f);
            // Minutes are rounded up, so 90 seconds left shows "2 min left".
            game.font.draw(game.batch, "You carry " + blessingGod.displayName + "'s blessing: "
                + (int) Math.ceil((blessingEndsAt - time) / 60f) + " min left.", x + 14, y);
        }

        // The mouse is unprojected into UI coordinates once, and godButton reads tmp for its hover
        // test, so this must run before both godButton calls.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        // Two equal buttons with a 14 margin on each side and a 14 gap between: w = 540 gives bw =
        // 249.
        float bw = (w - 42) / 2f, bh = 36f, by = top - h + 14;
        godButton(godBlessRect, x + 14, by, bw, bh, "Receive blessing", awake);
        godButton(godLearnRect, x + 28 + bw, by, bw, bh, "Learn skills", awake && !teach.isEmpty());
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    private void godButton(float[] r, float x, float y, float w, float h, String label, boolean on) {
        r[0] = x; r[1] = y; r[2] = w; r[3] = h;
        boolean over = inside(r, tmp.x, tmp.y);
        // A disabled button ignores hover and keeps its grey fill.
        game.batch.setColor(!on ? new Color(0.22f, 0.2f, 0.18f, 1f)
            : over ? new Color(0.62f, 0.48f, 0.16f, 1f) : new Color(0.46f, 0.35f, 0.12f, 1f));
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(on ? new Color(1f, 0.85f, 0.4f, 1f) : new Color(0.4f, 0.38f, 0.34f, 1f));
        rectOutline(x, y, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1f);
        game.font.setColor(on ? Color.WHITE : Color.GRAY);
        layout.setText(game.font, label);
        game.font.draw(game.batch, label, x + (w - layout.width) / 2f, y + h / 2f + 7);
    }

    private boolean clickGod(float x, float y) {
        // Any click inside the open panel returns true, even on empty space, so it is consumed
        // here. Only a missing panel or a click outside it returns false.
        if (godOpen == null || !inside(godRect, x, y)) return false;
        Gods g = godOpen;
        boolean awake = godsAwake.contains(g) || isGm();
        if (inside(godCloseRect, x, y)) { godOpen = null; }
        else if (inside(godBlessRect, x, y)) {
            // Only the request is sent here; the panel does not change.
            if (awake) conn.send("GODS", "bless", g.name());
            else addChat("* " + g.displayName + " is asleep. Defeat " + g.wakeName + " first.");
        } else if (inside(godLearnRect, x, y)) {
            Avatar me = avatars.get(myId);
            if (awake && me != null && !godSkills(g, me.cls).isEmpty()) {
                // hand the same trainer machinery the god's class skills
                trainerNpcId = godNpcId;
                // The list drawTrainer shows comes from trainerGod whenever it is set, and so does
                // the title.
                trainerIsland = 8;
                trainerGod = g;
                trainerOpen = true;
                godOpen = null;
            }
        }
        return true;
    }

    private void drawSkillBook() {
        // Everything is cleared before the skillsOpen check, so a closed book leaves no clickable
        // rows or slots behind.
        skillInfoRects.clear(); skillInfoSkills.clear();
        Arrays.fill(skillsRect, 0);
        skillRowRects.clear(); skillRowSkills.clear();
        for (float[] r : bookSlotRects) Arrays.fill(r, 0);
        Arrays.fill(skillsCloseRect, 0);
        if (!skillsOpen) return;
        Avatar me = avatars.get(myId);
        if (me == null) return;
        List<Skill> mine = Skill.of(me.cls);
        // long lists go two-column
        int cols = mine.size() > 12 ? 2 : 1;
        int rows = (mine.size() + cols - 1) / cols;
        float rowH = cols > 1 ? 40f : 44f;
        float colW = 450f;
        float w = cols > 1 ? 20f + cols * colW + 10f : 470f;
        float slotS = 48f;
        // 60 for the header, one row pitch per row, the slot size, then 48 for the hotbar label
        // and footer. For example, 10 skills in one column give 60 + 480 + 48 + 48 = 636.
        float h = 60f + rows * (rowH + 4f) + slotS + 48f;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // Clamped so the header stays 10 below the top edge when the panel is taller than the
        // screen. The bottom may then run off screen.
        float x = (W - w) / 2f, top = Math.min(H - 10f, (H + h) / 2f);
        skillsRect[0] = x; skillsRect[1] = top - h; skillsRect[2] = w; skillsRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2f);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Skills", x + 12, top - 12);
        closeButton(skillsCloseRect, x + w - 34, top - 32);
        game.font.getData().setScale(1.4f);
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, fillSlot >= 0 ? "Tap a learned skill to put it on key " + (fillSlot + 1) + "."
                : pickedSkill == null ? "Pick a learned skill, then a key below."
                : "Now click a key for " + pickedSkill.displayName + ".", x + 110, top - 18);
        float y0 = top - 52;
        for (int i = 0; i < mine.size(); i++) {
            Skill s = mine.get(i);
            // Column-major order: with 13 skills there are 2 columns of 7 rows, and i = 7 starts
            // column 1 at row 0.
            int col = i / rows, row = i % rows;
            boolean has = learnedSkills.contains(s);
            Islands.Island where = Islands.get(s.trainerIsland());
            String right = has ? "learned" : "Trainer: "
                    + (where == null ? "?" : where.name.split(" ")[0]) + ", " + s.price() + "g";
            float rw = cols > 1 ? colW - 10f : w - 20f;
            float[] r = {x + 10 + col * colW, y0 - (row + 1) * (rowH + 4) + 4, rw, rowH};
            skillRow(r[0], r[1], r[2], r[3], s, has, s == pickedSkill, right,
                has ? new Color(0.5f, 1f, 0.5f, 1f) : new Color(1f, 0.8f, 0.4f, 1f));
            // Rect and skill are added together, so index i in skillRowRects always belongs to
            // index i in skillRowSkills.
            skillRowRects.add(r); skillRowSkills.add(s);
        }
        // hotkey slots below the list
        float y = y0 - rows * (rowH + 4f);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Hotbar (keys 1-5)    click a key to empty it", x + 12, y - 8);
        game.font.getData().setScale(1.0f);
        // Five 48-unit slots with 8-unit gaps span 272 units, centred in the panel.
        float sx = x + (w - (5 * (slotS + 8) - 8)) / 2f, sy = y - 26 - slotS;
        for (int i = 0; i < 5; i++) {
            float[] r = bookSlotRects[i];
            r[0] = sx + i * (slotS + 8); r[1] = sy; r[2] = slotS; r[3] = slotS;
            game.batch.setColor(0.14f, 0.14f, 0.2f, 1f);
            game.batch.draw(game.white, r[0], r[1], slotS, slotS);
            Texture icon = hotbar[i] == null ? null : game.art.skillIcon(hotbar[i]);
            if (icon != null) { game.batch.setColor(Color.WHITE); game.batch.draw(icon, r[0], r[1], slotS, slotS); }
            // All slots outline in gold while a skill is picked, since the next slot click places
            // it.
            game.batch.setColor(pickedSkill != null ? Color.GOLD : new Color(0.45f, 0.45f, 0.6f, 1f));
            rectOutline(r[0], r[1], slotS, slotS, pickedSkill != null ? 2f : 1f);
            game.font.getData().setScale(0.75f);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, hotKeyName(i), r[0] + 3, r[1] + slotS - 3);
            game.font.getData().setScale(1.0f);
        }
        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "J, Esc or X: close", x + w - 120, top - h + 14);
        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    private void drawTrainer() {
        Arrays.fill(trainerRect, 0);
        trainerRowRects.clear(); trainerRowSkills.clear();
        Arrays.fill(trainerCloseRect, 0);
        if (!trainerOpen) return;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(trainerNpcId);
        // A trainer whose NPC or own avatar is gone closes itself instead of drawing.
        if (me == null || npc == null) { trainerOpen = false; return; }
        if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 4) {
            trainerOpen = false; // walked away
            return;
        }
        List<Skill> teach = new ArrayList<>();
        if (trainerGod != null) {
            teach.addAll(godSkills(trainerGod, me.cls));
        } else {
            for (Skill s : Skill.of(me.cls)) {
                // An island trainer offers only this class's skills whose trainerIsland matches.
                if (s.trainerIsland() == trainerIsland) teach.add(s);
            }
        }
        // More than 7 teachable skills switch to two columns.
        int cols = teach.size() > 7 ? 2 : 1;
        int rows = (teach.size() + cols - 1) / cols;
        float rowH = cols > 1 ? 42f : 48f;
        float colW = 450f;
        float w = cols > 1 ? 20f + cols * colW + 10f : 470f;
        float h = 92f + rows * (rowH + 6f) + 40f;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float x = (W - w) / 2f, top = (H + h) / 2f + 40f;
        trainerRect[0] = x; trainerRect[1] = top - h; trainerRect[2] = w; trainerRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2f);
        Islands.Island isl = Islands.get(trainerIsland);
        game.font.getData().setScale(1.3f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, trainerGod != null ? trainerGod.displayName + " - the gods' skills"
            : "Skill Trainer" + (isl == null ? "" : " - " + isl.name), x + 12, top - 12);
        closeButton(trainerCloseRect, x + w - 34, top - 32);
        game.font.getData().setScale(1.3f);
        game.font.getData().setScale(0.8f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, "Stronger skills are taught on the islands further out."
            + "  You have " + Protocol.shortNum(gold) + " gold.", x + 12, top - 44);
        game.font.getData().setScale(1.0f);

        float y = top - 62;
        for (int i = 0; i < teach.size(); i++) {
            Skill s = teach.get(i);
            int col = i / rows, row = i % rows;
            // y is recomputed from the row each pass, so columns line up. It is reset after the
            // loop for the empty-list text.
            y = top - 62 - row * (rowH + 6f);
            boolean has = learnedSkills.contains(s);
            // Level gates the row's brightness and label. Gold only changes the colour.
            boolean canLevel = level >= s.level;
            boolean canPay = gold >= s.price();
            String right = has ? "learned"
                : !canLevel ? "needs level " + s.level
                : (s.price() == 0 ? "LEARN (free)" : "LEARN " + s.price() + "g");
            Color rc = has ? new Color(0.5f, 1f, 0.5f, 1f)
                : (canLevel && canPay ? Color.GOLD : new Color(1f, 0.5f, 0.45f, 1f));
            float[] r = {x + 10 + col * colW, y - rowH, cols > 1 ? colW - 10f : w - 20f, rowH};
            skillRow(r[0], r[1], r[2], r[3], s, has || canLevel, false, right, rc);
            // Only learned rows are left out of the click lists. Rows lacking level or gold still
            // go in, and rect and skill stay paired by index.
            if (!has) { trainerRowRects.add(r); trainerRowSkills.add(s); } // learned rows don't click
        }
        y = top - 62 - rows * (rowH + 6f);
        if (teach.isEmpty()) {
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, "Nothing for your class here.", x + 12, y - 10);
        }
        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click a skill to learn it.   Esc: close", x + 12, top - h + 16);
        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** One announcement, fading in from the top and out again. */
    private void drawAnnouncement(float delta) {
        if (announcements.isEmpty()) return;
        Announcement a = announcements.get(0);
        a.age += delta;
        // Each announcement lives 6 seconds. Only the head ages, so queued ones wait their turn.
        if (a.age >= 6f) { announcements.remove(0); return; }
        // Fades in over 0.35 s and out over the last 0.6 s. At age 5.7, out = 0.3 / 0.6 = 0.5, so
        // alpha is 0.5.
        float in = Math.min(1f, a.age / 0.35f);
        float out = Math.min(1f, (6f - a.age) / 0.6f);
        float alpha = Math.min(in, out);
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();

        String line1 = "RARE DROP!";
        String line2 = a.player + " found " + a.item.name + " (level " + a.item.level + ")";
        // Picks "an" when the creature name starts with a vowel letter. The name must not be
        // empty, or charAt(0) throws.
        String line3 = "from " + (("AEIOU".indexOf(Character.toUpperCase(a.creature.charAt(0))) >= 0) ? "an " : "a ") + a.creature;
        game.font.getData().setScale(1.15f);
        layout.setText(game.font, line2);
        // At least 360 wide; otherwise the text width plus 110 for the icon and margins.
        float w = Math.max(360f, layout.width + 110f);
        float h = 92f;
        float x = (W - w) / 2f;
        // The banner slides down 30 units while it fades in, then stays at H - 150.
        float y = H - 150f + (1f - in) * 30f;

        game.batch.setColor(0.08f, 0.05f, 0.02f, 0.9f * alpha);
        game.batch.draw(game.white, x, y, w, h);
        // pulse swings between 0.5 and 1.0, about one cycle per second (6 rad/s).
        float pulse = 0.75f + 0.25f * MathUtils.sin(time * 6f);
        game.batch.setColor(1f, 0.8f * pulse + 0.1f, 0.25f, alpha);
        rectOutline(x, y, w, h, 2f);
        rectOutline(x + 4, y + 4, w - 8, h - 8, 1f);

        game.batch.setColor(1f, 0.85f, 0.35f, 0.25f * alpha * pulse);
        game.batch.draw(game.white, x + 14, y + 14, 64, 64);
        Texture icon = game.art.item(a.item.id);
        if (icon != null) {
            game.batch.setColor(1f, 1f, 1f, alpha);
            drawItemIcon(a.item.id, x + 14, y + 14, 64);
        }

        game.font.getData().setScale(1.45f);
        game.font.setColor(1f, 0.85f, 0.3f, alpha);
        game.font.draw(game.batch, line1, x + 92, y + h - 12);
        game.font.getData().setScale(1.05f);
        game.font.setColor(1f, 1f, 1f, alpha);
        game.font.draw(game.batch, line2, x + 92, y + h - 44);
        game.font.setColor(0.85f, 0.85f, 0.75f, alpha);
        game.font.draw(game.batch, line3, x + 92, y + h - 64);

        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    // music track per island id
    private static final String[] ISLAND_MUSIC = {null, "haven", "mirefen", "sunscar", "frostpeak", "emberfall",
            "shadowmere", "dragonspire", "sunscar"};

    private int labIsland(int x, int y) {
        if (zoneFloor >= 0) {
            return 0;
        }
        // Floors 0 and above give 0. Below ground, island 8 at floor -2 or deeper gives 9, and any
        // other case gives the zone island.
        return zoneIsland == 8 && zoneFloor <= -2 ? 9 : zoneIsland;
    }

    /** Whether another avatar stands on a hidden tile below ground and is not revealed. */
    private boolean concealed(Avatar a) {
        // Only applies below ground, is switched off by revealed, and never hides the player's own
        // avatar.
        return zoneFloor < 0 && !revealed && a.id != myId && MapData.isHidden(map.get(a.tileX, a.tileY));
    }
}
