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
import java.util.List;
import mygame.shared.Islands;
import mygame.shared.MapData;
import mygame.shared.Skill;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;

    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * This is a scratch vector that every mouse unproject overwrites.
     */
    private final Vector2 tmp = new Vector2();

    /** The loaded map. */
    private MapData map;

    /** The skills the player has learned. */
    private final EnumSet<Skill> learnedSkills;

    /** The skill we have open in the info panel; null when it is hidden. */
    private Skill infoSkill;

    /**
     * Both rects are laid out as {x, y, w, h}.
     */
    private final float[] infoRect;      // the whole info panel
    private final float[] infoCloseRect; // its close X

    /** The info "i" button on each skill row: a rect, and which skill it opens. */
    private final List<float[]> skillInfoRects;

    /**
     * This list is parallel to skillInfoRects and holds the skill opened by the rect at the same
     * index.
     */
    private final List<Skill> skillInfoSkills;

    /** Our level, compared against each skill's required level. */
    private int level;

    private final List<Effect> effects;

    /** One visual effect: a projectile, a swung arc, a ring or a pillar. */
    private static final class Effect {
        /**
         * Which fields mean what depends on the type. For 5, x1 is the final ring radius. For 6,
         * x0 and y0 are a tile's bottom-left pixel corner and x1 is a mote seed. For both, y1 is
         * unused.
         */
        final int type;
        // 0 slash, 1 projectile, 2 arrow, 3 heavy slam, 4 stab, 5 shockwave,
        // 6 pillar, 7 fireball
        final float x0, y0, x1, y1; // start/end (same for point effects)
        final Color color;
        float t;
        final float life;

        Effect(int type, float x0, float y0, float x1, float y1, Color c, float life) {
            this.type = type; this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.color = c; this.life = life;
        }
    }

    private void drawEffects() {
        // Iterates from the end so that removing index i never shifts an effect that has not been
        // visited yet.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Effect e = effects.get(i);
            if (e.t >= e.life) { effects.remove(i); continue; }
            // A negative t means the effect is queued but has not started yet; smiteEffect sets t
            // to -0.03 per ring so outer tiles light up later.
            if (e.t < 0) continue; // queued-but-delayed (staggered area AoE)
            float p = e.t / e.life;
            float ang = MathUtils.atan2(e.y1 - e.y0, e.x1 - e.x0);
            switch (e.type) {
                case 0: case 3: { // melee arcs: basic swing, and the wide heavy slam
                    // A heavy slam reads wider and thicker than a basic swing.
                    int strokes = e.type == 3 ? 3 : 1;
                    for (int s = 0; s < strokes; s++) {
                        // With three strokes the offsets are -6, 0 and +6 pixels, perpendicular to
                        // the swing. With one stroke the offset is 0.
                        float off = (s - (strokes - 1) / 2f) * 6f; // parallel strokes
                        float start = ang + (float) Math.PI / 2f + (e.type == 3 ? 0.4f : 0.9f);
                        float sweep = e.type == 3 ? -0.8f : -1.8f;
                        float radius = e.type == 3 ? 14f : 20f;
                        int segs = 9;
                        for (int k = 0; k < segs; k++) {
                            float f = k / (float) (segs - 1);
                            // Only the part of the arc up to p * 1.6 is drawn, so the arc is
                            // complete once p reaches 0.625 and then fades out.
                            if (f > p * 1.6f) break; // grow with the swing
                            float aa = start + sweep * f;
                            float px = e.x1 - MathUtils.cos(ang) * 6 + MathUtils.cos(aa) * radius
                                + MathUtils.cos(ang + (float) Math.PI / 2f) * off;
                            float py = e.y1 - MathUtils.sin(ang) * 6 + MathUtils.sin(aa) * radius
                                + MathUtils.sin(ang + (float) Math.PI / 2f) * off;
                            // Dot size peaks mid-arc. A basic swing's dots are 4.5 at f = 0.5 and
                            // 2.25 at either end.
                            float size = (e.type == 3 ? 3f : 4.5f) * (1 - Math.abs(f - 0.5f));
                            game.batch.setColor(e.color.r, e.color.g, e.color.b, (1 - p) * 0.95f);
                            game.batch.draw(game.white, px - size / 2, py - size / 2, size + 1, size + 1);
                        }
                    }
                    break;
                }
                case 1: { // magic bolt: travel, then dissipate in a burst
                    // The bolt travels for the first 70% of its life. For the last 30%, b in the
                    // else branch runs from 0 to 1 as the burst expands and fades.
                    float q = Math.min(1f, p / 0.7f);
                    float x = MathUtils.lerp(e.x0, e.x1, q), y = MathUtils.lerp(e.y0, e.y1, q);
                    if (q < 1f) { // a glowing head trailing sparks
                        for (int k = 0; k < 5; k++) {
                            float back = k * 0.06f;
                            // Trail samples are clamped at q = 0, so early in flight they pile up
                            // on the start point.
                            float tx = MathUtils.lerp(e.x0, e.x1, Math.max(0, q - back));
                            float ty = MathUtils.lerp(e.y0, e.y1, Math.max(0, q - back));
                            float s = 7 - k * 1.2f;
                            game.batch.setColor(e.color.r, e.color.g, e.color.b, 0.9f - k * 0.16f);
                            game.batch.draw(game.white, tx - s / 2, ty - s / 2, s, s);
                        }
                        game.batch.setColor(1, 1, 1, 1);
                        game.batch.draw(game.white, x - 2, y - 2, 4, 4);
                    } else { // dissipation burst at the impact point
                        float b = (p - 0.7f) / 0.3f;
                        for (int k = 0; k < 8; k++) {
                            float aa = k * MathUtils.PI2 / 8;
                            float r = 4 + b * 14;
                            game.batch.setColor(e.color.r, e.color.g, e.color.b, 1 - b);
                            game.batch.draw(game.white, x + MathUtils.cos(aa) * r - 2,
                                y + MathUtils.sin(aa) * r - 2, 4, 4);
                        }
                    }
                    break;
                }
                case 2: case 4: { // projectile flight (arrow) and thrust (lance):
                                  // a short streak racing from start to end
                    float q = Math.min(1f, p / 0.85f);
                    float x = MathUtils.lerp(e.x0, e.x1, q), y = MathUtils.lerp(e.y0, e.y1, q);
                    float len = e.type == 2 ? 14f : 8f;
                    // This draws a square every 2 pixels back from the head. An arrow gets 7
                    // squares at k = 0..12, and a thrust gets 4.
                    for (int k = 0; k < (int) len; k += 2) {
                        float bx = x - MathUtils.cos(ang) * k, by = y - MathUtils.sin(ang) * k;
                        // arrows pop a fletched tail; both keep a bright head
                        boolean tip = k < 3, fletch = e.type == 2 && k >= len - 4;
                        if (tip) game.batch.setColor(0.85f, 0.88f, 0.95f, 1);
                        else if (fletch) game.batch.setColor(0.9f, 0.25f, 0.2f, 1);
                        else game.batch.setColor(e.color);
                        game.batch.draw(game.white, bx - 1.5f, by - 1.5f, 3, 3);
                    }
                    break;
                }
                case 5: { // shockwave / stomp: an expanding ring at ground level
                    // The ring grows from 30% to 100% of the radius held in x1. The 0.75 squash on
                    // y below flattens it onto the ground.
                    float r = e.x1 * (0.3f + 0.7f * p);
                    game.batch.setColor(e.color.r, e.color.g, e.color.b, 1 - p);
                    int dots = 36;
                    for (int k = 0; k < dots; k++) {
                        float a = k * MathUtils.PI2 / dots + p;
                        game.batch.draw(game.white, e.x0 + MathUtils.cos(a) * r - 2,
                            e.y0 + MathUtils.sin(a) * r * 0.75f - 2, 4, 4);
                    }
                    break;
                }
                case 6: { // holy pillar: a bright column over a glowing tile
                    float tx = e.x0, ty = e.y0;
                    // The glow rises over the first quarter of the life, then falls back to 0 at
                    // the end.
                    float glow = p < 0.25f ? p / 0.25f : 1 - (p - 0.25f) / 0.75f;
                    game.batch.setColor(e.color.r, e.color.g, e.color.b, 0.45f * glow);
                    game.batch.draw(game.white, tx + 1, ty + 1, 30, 30);
                    game.batch.setColor(1, 1, 1, 0.8f * glow);
                    rectOutline(tx + 2, ty + 2, 28, 28, 1f);
                    if (p < 0.35f) { // the column itself: shrinks and fades
                        float b = p / 0.35f;
                        game.batch.setColor(1f, 0.95f, 1f, 1 - b * 0.5f);
                        // The column is centred on the 32-pixel tile. Its height shrinks from 55.2
                        // to 4 over p = 0..0.35, after which it is not drawn.
                        game.batch.draw(game.white, tx + 16 - 1.5f, ty + 16,
                            3, 32 * 1.6f * (1 - b) + 4);
                    }
                    for (int k = 0; k < 4; k++) { // motes drifting upward
                        float sx = tx + 6 + (k * 37 + (int) e.x1) % 20;
                        float sy = ty + 4 + p * 32 * (0.6f + k * 0.15f);
                        game.batch.setColor(e.color.r, e.color.g, e.color.b, 1 - p);
                        game.batch.draw(game.white, sx, sy, 3, 3);
                    }
                    break;
                }
                case 7: { // fireball: a big ember that bursts where it lands
                    float q = Math.min(1f, p / 0.72f);
                    float x = MathUtils.lerp(e.x0, e.x1, q);
                    // This lobs the fireball 10 pixels above the straight line at mid-flight and
                    // brings it back to the line at landing.
                    float y = MathUtils.lerp(e.y0, e.y1, q) + MathUtils.sin(q * MathUtils.PI) * 10; // lobbed arc
                    if (q < 1f) {
                        // The trail is drawn from its tail forward, so the larger, brighter pieces
                        // near the head overlap the older ones.
                        for (int k = 7; k >= 0; k--) { // flame trail
                            float back = k * 0.045f;
                            float qq = Math.max(0, q - back);
                            float bx = MathUtils.lerp(e.x0, e.x1, qq), by = MathUtils.lerp(e.y0, e.y1, qq)
                                + MathUtils.sin(qq * MathUtils.PI) * 10;
                            float sz = 13 - k * 1.4f;
                            game.batch.setColor(e.color.r, e.color.g, e.color.b, 0.85f - k * 0.1f);
                            game.batch.draw(game.white, bx - sz / 2, by - sz / 2, sz, sz);
                        }
                        game.batch.setColor(0.7f + e.color.r * 0.3f, 0.7f + e.color.g * 0.3f, 0.7f + e.color.b * 0.3f, 1);
                        game.batch.draw(game.white, x - 3.5f, y - 3.5f, 7, 7);
                    } else { // detonation
                        float b = (p - 0.72f) / 0.28f;
                        for (int ring = 0; ring < 2; ring++) {
                            for (int k = 0; k < 12; k++) {
                                float aa = k * MathUtils.PI2 / 12 + ring * 0.26f;
                                float r = (5 + b * 22) * (ring == 0 ? 1f : 0.6f);
                                float sz = ring == 0 ? 5f : 4f;
                                game.batch.setColor(e.color.r, e.color.g, e.color.b, 1 - b);
                                game.batch.draw(game.white, x + MathUtils.cos(aa) * r - sz / 2,
                                    y + MathUtils.sin(aa) * r - sz / 2, sz, sz);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // The batch colour is shared state, and every case leaves it tinted.
        game.batch.setColor(Color.WHITE);
    }

    /**
     * The staggered shockwave for area attacks: instead of one big ring, the
     * blast ripples outward tile by tile over the whole square of radius r,
     * followed by an expanding ring.
     */
    private void smiteEffect(int cx, int cy, int r) {
        Color holy = new Color(0.75f, 0.45f, 1f, 1f);
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int gx = cx + dx, gy = cy + dy;
                // Tiles off the map are skipped. With no map loaded there is no clipping, and all
                // (2r + 1)^2 tiles are queued.
                if (map != null && (gx < 0 || gy < 0 || gx >= map.width || gy >= map.height)) continue;
                // Further from the epicentre, it lands a beat later.
                int ring = Math.max(Math.abs(dx), Math.abs(dy));

                // Varies the motes of each tile by its offset from the centre.
                int col = ((dx * 7 + dy * 13) & 0xFF);

                // A column of holy light on this tile.
                Effect e = new Effect(6, gx * 32f, gy * 32f, col, 0, holy, 0.7f);
                // Chebyshev ring delay. With r = 2, the centre tile starts at once, ring 1 starts
                // 0.03 later and ring 2 starts 0.06 later, all in the units of t and life.
                e.t = -0.03f * ring;
                effects.add(e);
            }
        }

        // The expanding ring, reaching the radius of the attack.
        effects.add(new Effect(5, cx * 32f + 16, cy * 32f + 16, (r + 0.5f) * 32f, 0, holy, 0.6f));
    }

    /** The colour that marks a skill: its element, else class-of-skill colours. */
    private Color skillColor(Skill s) {
        if (s.element != null) return Color.valueOf(s.element.color);
        if (s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY)
            return new Color(0.35f, 0.9f, 0.45f, 1);
        return new Color(0.95f, 0.75f, 0.3f, 1);
    }

    /**
     * One skill row: icon, name, level, cost, and - when "right" is given - a
     * second column right-aligned at the row's edge.
     */
    private void skillRow(float x, float y, float w, float h, Skill s,
                          boolean bright, boolean picked, String right, Color rightColor) {
        // The mouse is mapped into uiView coordinates, the same space the rows are drawn in,
        // before hit-testing.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hot = inside(new float[]{x, y, w, h}, tmp.x, tmp.y);
        game.batch.setColor(picked ? new Color(0.35f, 0.28f, 0.1f, 1)
            : hot ? new Color(0.2f, 0.2f, 0.3f, 1) : new Color(0.12f, 0.12f, 0.18f, 1));
        game.batch.draw(game.white, x, y, w, h);
        if (picked) {
            game.batch.setColor(Color.GOLD);
            rectOutline(x, y, w, h, 2f);
        }
        Texture icon = game.art.skillIcon(s);
        game.batch.setColor(bright ? Color.WHITE : new Color(0.35f, 0.35f, 0.38f, 1));
        if (icon != null) game.batch.draw(icon, x + 4, y + 4, h - 8, h - 8);
        game.batch.setColor(Color.WHITE);

        // Name on top, stats underneath.
        game.font.getData().setScale(1.0f);
        game.font.setColor(bright ? skillColor(s) : Color.GRAY);
        game.font.draw(game.batch, s.displayName, x + h + 4, y + h - 8);
        game.font.getData().setScale(0.72f);
        game.font.setColor(bright ? new Color(0.8f, 0.8f, 0.85f, 1) : new Color(0.5f, 0.5f, 0.55f, 1));
        // The cooldown is shown in whole seconds here; skillFacts shows fractions such as 1.5.
        game.font.draw(game.batch, "Lv " + s.level + "   " + s.mana + " mana   " + s.cooldownMs / 1000 + "s",
            x + h + 4, y + 16);

        // The little "i" info button.
        float bs = 22f, bx = x + w - bs - 6, by = y + (h - bs) / 2;
        boolean overI = inside(new float[]{bx, by, bs, bs}, tmp.x, tmp.y);
        game.batch.setColor(overI ? new Color(0.35f, 0.55f, 0.95f, 1) : new Color(0.2f, 0.3f, 0.55f, 1));
        game.batch.draw(game.white, bx, by, bs, bs);
        game.batch.setColor(new Color(0.6f, 0.75f, 1f, 1));
        rectOutline(bx, by, bs, bs, 1f);
        game.font.getData().setScale(0.85f);
        game.font.setColor(Color.WHITE);
        layout.setText(game.font, "i");
        game.font.draw(game.batch, "i", bx + (bs - layout.width) / 2, by + bs - 5);
        // Each drawn row appends to both lists, which stay index-aligned. The rect at index i
        // opens the skill at index i.
        skillInfoRects.add(new float[]{bx, by, bs, bs});
        skillInfoSkills.add(s);

        game.font.getData().setScale(0.72f);
        if (right != null) {
            layout.setText(game.font, right);
            game.font.setColor(rightColor);
            // The right column ends 8 pixels left of the info button, not at the row's edge.
            game.font.draw(game.batch, right, bx - layout.width - 8, y + h / 2f + 5);
        }
        // The font scale and colour are shared, so they are reset for the next caller.
        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
    }

    /** Plain-language "what it does", from the skill's targeting kind and reach. */
    private static String kindName(Skill s) {
        switch (s.kind) {
            case HEAL:        return "Heal (yourself)";
            case SINGLE:      return "Strike (one target)";
            case AREA_SELF:   return s.radius >= 4 ? "Wide area, around you" : "Area, around you";
            case AREA_TARGET: return s.radius >= 4 ? "Wide area, on your target" : "Area, on your target";
            case MULTI:       return "Multi-target";
            case EXECUTE:     return "Finisher (one target)";
            // This covers HEAL_PARTY and any other kind not listed above.
            default:          return "Heal (you and your party)";
        }
    }

    /** The info panel's facts, each as a label and a value. */
    private static List<String[]> skillFacts(Skill s) {
        List<String[]> f = new ArrayList<String[]>();
        f.add(new String[]{"Type", kindName(s)});
        switch (s.kind) {
            case SINGLE:      f.add(new String[]{"Damage", fmtPower(s.power) + " your attack"}); break;
            case AREA_SELF:   f.add(new String[]{"Damage", fmtPower(s.power) + " your attack, to each"});
                              f.add(new String[]{"Reach", s.radius + (s.radius == 1 ? " tile" : " tiles") + " all around you"}); break;
            case AREA_TARGET: f.add(new String[]{"Damage", fmtPower(s.power) + " your attack, to each"});
                              f.add(new String[]{"Reach", s.radius + (s.radius == 1 ? " tile" : " tiles") + " around your target"}); break;
            case MULTI:       f.add(new String[]{"Damage", fmtPower(s.power) + " your attack, to each"});
                              f.add(new String[]{"Targets", "up to " + s.radius + " creatures in range"}); break;
            // Power is a fraction of health, so 0.25 shows as "25%".
            case HEAL:        f.add(new String[]{"Heals", Math.round(s.power * 100) + "% of your health"}); break;
            // The default branch only catches kinds without their own case; placing it before
            // EXECUTE does not change which kinds reach it.
            default:          f.add(new String[]{"Heals", Math.round(s.power * 100) + "% of health"});
                              f.add(new String[]{"Reach", "party members within " + s.radius + " tiles"}); break;
            case EXECUTE:     f.add(new String[]{"Damage", fmtPower(s.power) + " below 35% health, 1.5x above"}); break;
        }
        boolean heal = s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY;
        if (!heal) f.add(new String[]{"Element", s.element == null ? "your weapon's" : s.element.displayName});
        f.add(new String[]{"Mana", String.valueOf(s.mana)});
        // 2000 ms shows as "2 seconds", and 1500 ms shows as "1.5 seconds".
        f.add(new String[]{"Cooldown", (s.cooldownMs % 1000 == 0
            ? String.valueOf(s.cooldownMs / 1000) : String.valueOf(s.cooldownMs / 1000f)) + " seconds"});
        return f;
    }

    /** 0.8 -> "0.8x"; 2.0 -> "2x". */
    private static String fmtPower(double p) {
        // Whole values lose the ".0", so 2.0 gives "2x" while 0.8 stays "0.8x".
        return (p == Math.rint(p) ? String.valueOf((int) p) : String.valueOf(p)) + "x";
    }

    /** Draw the info panel in the centre of the screen, on top of everything.  */
    private void drawSkillInfo() {
        // The hit rects are cleared first, so a hidden panel leaves no stale area from the
        // previous frame.
        Arrays.fill(infoRect, 0);
        Arrays.fill(infoCloseRect, 0);
        if (infoSkill == null) return;
        Skill s = infoSkill;

        float w = 420, pad = 14;
        // The description is drawn at 0.85 below, so the same scale is set before wrapping.
        game.font.getData().setScale(0.85f);
        List<String> desc = wrapText(s.description, w - 2 * pad);
        List<String[]> facts = skillFacts(s);
        // This stacks a 96 header, 20 per description line, a 10 gap, 22 per fact and a 70 footer.
        // For 3 lines and 6 facts the height is 368.
        float h = 96 + desc.size() * 20 + 10 + facts.size() * 22 + 70;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // The panel is centred on the UI viewport, with top as its upper edge.
        float x = (W - w) / 2, top = (H + h) / 2;

        infoRect[0] = x; infoRect[1] = top - h; infoRect[2] = w; infoRect[3] = h;
        game.batch.setColor(0, 0, 0, 0.5f);
        game.batch.draw(game.white, 0, 0, W, H);
        game.batch.setColor(0.06f, 0.06f, 0.1f, 0.98f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(skillColor(s));
        rectOutline(x, top - h, w, h, 2f);

        Texture icon = game.art.skillIcon(s);
        game.batch.setColor(Color.WHITE);
        if (icon != null) game.batch.draw(icon, x + pad, top - pad - 60, 60, 60);

        game.font.getData().setScale(1.35f);
        game.font.setColor(skillColor(s));
        game.font.draw(game.batch, s.displayName, x + pad + 72, top - pad - 6);
        game.font.getData().setScale(0.8f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, s.cls.displayName + " skill  -  level " + s.level, x + pad + 72, top - pad - 36);

        // Whether we already have it, and where to get it.
        boolean has = learnedSkills.contains(s);
        // Green means learned, gold means not learned but our level is high enough, and red means
        // the level is too low.
        game.font.setColor(has ? new Color(0.5f, 1f, 0.5f, 1)
            : level >= s.level ? Color.GOLD : new Color(1f, 0.5f, 0.45f, 1));
        game.font.draw(game.batch, has ? "Learned"
            : level >= s.level ? "Not learned yet" : "Needs level " + s.level, x + pad + 72, top - pad - 56);

        closeButton(infoCloseRect, x + w - 34, top - 32);

        // Description, then the labelled facts, under a rule.
        float y = top - 92;
        game.font.getData().setScale(0.85f);
        game.font.setColor(Color.WHITE);
        for (String line : desc) { game.font.draw(game.batch, line, x + pad, y); y -= 20; }

        y -= 8;
        game.batch.setColor(0.4f, 0.4f, 0.5f, 1);
        game.batch.draw(game.white, x + pad, y + 4, w - 2 * pad, 1);
        y -= 8;
        for (String[] f : facts) {
            game.font.setColor(0.65f, 0.7f, 0.85f, 1);
            game.font.draw(game.batch, f[0], x + pad, y);
            game.font.setColor(f[0].equals("Element") && s.element != null
                ? Color.valueOf(s.element.color) : Color.WHITE);
            game.font.draw(game.batch, f[1], x + pad + 110, y);
            y -= 22;
        }

        y -= 6;
        // A trainer island that Islands.get cannot find is shown as "?".
        Islands.Island where = Islands.get(s.trainerIsland());
        game.font.setColor(0.65f, 0.7f, 0.85f, 1);
        game.font.draw(game.batch, "Learn at", x + pad, y);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Skill Trainer, " + (where == null ? "?" : where.name)
            + (s.price() > 0 ? "  (" + String.format("%,d", s.price()) + " gold)" : "  (free)"),
            x + pad + 110, y);

        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click anywhere or press Esc to close", x + pad, top - h + 16);
        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** A small X button: fills the given rect for hit-testing. */
    private void closeButton(float[] r, float x, float y) {
        r[0] = x; r[1] = y; r[2] = 26; r[3] = 24;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hot = inside(r, tmp.x, tmp.y);
        game.batch.setColor(hot ? new Color(0.75f, 0.2f, 0.15f, 1) : new Color(0.45f, 0.12f, 0.1f, 1));
        game.batch.draw(game.white, x, y, 26, 24);
        game.batch.setColor(Color.WHITE);
        rectOutline(x, y, 26, 24, 1f);
        // The caller's font scale is saved and restored, so drawing the X does not change it.
        float old = game.font.getData().scaleX;
        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        layout.setText(game.font, "X");
        game.font.draw(game.batch, "X", x + (26 - layout.width) / 2, y + 18);
        game.font.getData().setScale(old);
    }

}
