package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mygame.shared.Compat;
import mygame.shared.CreatureType;
import mygame.shared.Creatures;
import mygame.shared.Gods;
import mygame.shared.PlayerClass;
import mygame.shared.Portals;
import mygame.shared.Protocol;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;

    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    private boolean portalOpen;        // portal-travel window is showing
    private int portalHere;            // portal id you are at
    private int portalNpcId;           // the portal stone shop (stay adjacent)
    private final Set<Integer> portalKnown;        // portal ids you have unlocked
    /**
     * All zero while the window is closed.
     */
    private final float[] portalRect;              // x, y, w, h of the window
    private final float[] portalCloseRect;         // the X button
    private final List<float[]> portalRowRects;
    private final List<Integer> portalRowIds;
    private final Set<Integer> invisIds;
    private long gold;
    private long lastStepAt;
    private float time;

    // ---- attack visuals ------------------------------------------------

    /** A short-lived, cosmetic attack effect. */
    private static final class Effect {
        /**
         * Type codes pick how an effect is drawn; startAttack chooses them by attacker role and
         * class.
         */
        final int type;       // 0 slash, 1 spell bolt, 2 fired arrow, 3 creature slash, 4 ranged strike
        final float x0, y0;   // from
        final float x1, y1;   // to
        final Color color;
        final float life;
        float t;              // seconds elapsed
        Effect(int type, float x0, float y0, float x1, float y1, Color color, float life) {
            this.type = type; this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.color = color; this.life = life;
        }
    }

    private final List<Effect> effects;

    private void startAttack(Avatar attacker, Avatar target, boolean landed) {
        float dx = target.drawX - attacker.drawX;
        float dy = target.drawY - attacker.drawY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Stacked attacker and target would divide by zero below; default to facing east.
        if (len < 0.01f) { dx = 1f; dy = 0f; len = 1f; }

        attacker.facing = Math.abs(dx) >= Math.abs(dy)
                ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W) : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        if (!attacker.isPlayer() && Math.abs(dx) > 0.01f) attacker.faceLeft = dx < 0;

        Texture[] anim = attackFramesOf(attacker);
        // Six frames per 0.36 s, capped at 0.6 s: 8 frames give 0.48 s, 12 frames are capped at
        // 0.6 s.
        attacker.attackLen = anim != null ? Math.min(0.6f, anim.length * 0.06f) : 0.30f;
        attacker.attackT = attacker.attackLen;
        attacker.attackDx = dx / len;
        attacker.attackDy = dy / len;
        attacker.facing = Math.abs(dx) >= Math.abs(dy)
                ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W) : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        if (!attacker.isPlayer() && Math.abs(dx) > 0.01f) attacker.faceLeft = dx < 0;

        if (landed) {
            // drawAnimated divides hurtT by 0.22 to fade the recoil, so both values must stay
            // equal.
            target.hurtT = 0.22f;
            target.hurtDx = dx / len;
            target.hurtDy = dy / len;
        }

        // Tile centres: sprites are bottom-anchored in their tile, so this is the torso.
        float ax = attacker.drawX * 32f + 16f;
        // 19.2 is 0.6 of a 32-pixel tile, so the effect starts and ends at torso height.
        float ay = attacker.drawY * 32f + 19.2f;
        float tx = target.drawX * 32f + 16f;
        float ty = target.drawY * 32f + 19.2f;
        // Only effects at index before or later belong to this attack, so the wind-up delay skips
        // older effects.
        int before = effects.size();
        if (!attacker.isPlayer()) {
            // A creature with its own attack frames spawns no world effect.
            if (anim == null)
                effects.add(new Effect(3, ax, ay, tx, ty, new Color(1f, 0.35f, 0.30f, 1f), 0.25f));
        } else {
            switch (attacker.cls) {
                case WIZARD:
                    effects.add(new Effect(1, ax, ay, tx, ty, new Color(0.45f, 0.85f, 1f, 1f), 0.32f));
                    break;
                case ARCHER:
                    effects.add(new Effect(2, ax, ay, tx, ty, new Color(0.85f, 0.7f, 0.45f, 1f), 0.26f));
                    break;
                case ASSASSIN:
                    // Farther than 1.5 tiles counts as a ranged strike; adjacent targets,
                    // diagonals included (about 1.41), get a slash.
                    if (len > 1.5f)
                        effects.add(new Effect(4, ax, ay, tx, ty, new Color(0.85f, 0.9f, 1f, 1f), 0.22f));
                    else
                        effects.add(new Effect(0, ax, ay, tx, ty, new Color(0.8f, 0.95f, 1f, 1f), 0.20f));
                    break;
                default:
                    // With an attack animation the sprite shows the swing, so no world slash is spawned.
                    if (anim == null)
                        effects.add(new Effect(0, ax, ay, tx, ty, new Color(1f, 0.95f, 0.8f, 1f), 0.24f));
                    break;
            }
        }
        if (anim != null) {
            // Effects fired by this attack wait out the animation's wind-up.
            float hold = -attacker.attackLen * 0.45f;
            for (int i = before; i < effects.size(); i++) effects.get(i).t = hold;
        }
    }

    /** The scale factor for an avatar's sprite, per its role, kind and rank. */
    private float fit(Avatar a) {
        Texture standing = a.isPlayer() ? game.art.character(a.cls, a.outfit, Protocol.Dir.E, 0)
                : a.isNpc() ? game.art.npc(a.kind)
                : game.art.creature(a.kind, Protocol.Dir.E, false);
        float s = standing == null ? 1f : game.art.fitScale(standing);
        // Knock the little creatures down so they read as small.
        if (a.isCreature() && SMALL_CREATURES.contains(a.kind)) s *= 0.75f;
        if ("npc_portal".equals(a.kind)) s *= 1.8f;   // the portal keeper reads as largish
        // Pets keep their plain fitted size and skip the rank growth.
        if (a.isCreature() && !a.isPet()) {
            // Deep creatures grow with their rank.
            CreatureType t = Creatures.byKey(a.kind);
            // Scale factors multiply, so a small deep creature of rank 5 ends at 0.75 × 1.55 of
            // its fitted size.
            if (t != null && t.isDeep()) s *= a.rank == 5 ? 1.55f : a.rank == 4 ? 1.4f : 1.28f;
            // The Olympeian brutes loom slightly above their kind (Olympeia rank 3 only).
            if (a.rank == 3 && t != null && Creatures.isOlympeia(t)) s *= 1.20f;
            // ...and Typhon looms above them all.
            if ("typhon".equals(a.kind)) s *= 1.40f;
        }
        return s;
    }

    /** Afflictions on a combatant: a rotating halo of stars while stunned and rising particles while under a damage-over-time effect. */
    private void drawAfflictions(Avatar a, float cx, float top) {
        if (a.stunT > 0f) {
            for (int k = 0; k < 3; k++) {
                float ang = time * 6f + k * (MathUtils.PI2 / 3f);
                float sx = cx + MathUtils.cos(ang) * 11f;
                float sy = top + 2f + MathUtils.sin(ang) * 3.5f;
                // Stars on the lower half of the orbit are drawn fully opaque to read as in front.
                float front = MathUtils.sin(ang) < 0f ? 1f : 0.6f;
                game.batch.setColor(1f, 0.92f, 0.3f, front);
                game.batch.draw(game.white, sx - 1.5f, sy - 0.5f, 3f, 1f);
                game.batch.draw(game.white, sx - 0.5f, sy - 1.5f, 1f, 3f);
                game.batch.setColor(1f, 1f, 0.8f, front);
                game.batch.draw(game.white, sx - 0.5f, sy - 0.5f, 1f, 1f);
            }
        }
        if (a.dotT > 0f) {
            Color c = dotColor(a.dotKind);
            float base = a.drawY * 32f + 4f;
            for (int k = 0; k < 5; k++) {
                // For non-negative ids the phase stays in [0, 1): particles rise from the feet to
                // top and fade as they go.
                float ph = (time * 0.9f + k * 0.21f + (a.id % 7) * 0.13f) % 1f;
                // The offset lies in 0..20 for non-negative ids, spreading particles from cx-10 to
                // cx+10.
                float bx = cx - 10f + ((k * 23 + a.id * 7) % 21);
                float by = base + ph * (top - base);
                game.batch.setColor(c.r, c.g, c.b, (1f - ph) * 0.9f);
                float sz = (k % 2 == 0) ? 3f : 2f;
                game.batch.draw(game.white, bx, by, sz, sz);
            }
        }
        game.batch.setColor(Color.WHITE);
    }

    /**
     * Close the portal window. If the player stands on the portal stone's tile,
     * step back off it, opposite to the current facing.
     */
    private void closePortal() {
        portalOpen = false;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(portalNpcId);
        if (me == null || npc == null) return;
        // Steps back only when standing exactly on the stone's tile, never from an adjacent one.
        if (me.tileX != npc.tileX || me.tileY != npc.tileY) return;
        Protocol.Dir back = me.facing == Protocol.Dir.N ? Protocol.Dir.S
                : me.facing == Protocol.Dir.S ? Protocol.Dir.N
                : me.facing == Protocol.Dir.E ? Protocol.Dir.W : Protocol.Dir.E;
        conn.send("MOVE", back);
        // Records this as the latest step, the same as a walk step.
        lastStepAt = TimeUtils.millis();
    }

    /** Draw the portal-travel window and record its click rectangles. */
    private void drawPortalWindow() {
        // Cleared every frame so a closed window leaves all-zero rects that no click can hit.
        Arrays.fill(portalRect, 0f);
        Arrays.fill(portalCloseRect, 0f);
        portalRowRects.clear();
        portalRowIds.clear();
        if (!portalOpen) return;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(portalNpcId);
        // Closes once the player is more than one tile away in any direction; a missing portal NPC
        // does not close it.
        if (me == null || (npc != null
                && Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 1)) {
            portalOpen = false;
            return;
        }
        Portals.Portal here = Portals.byId(portalHere);

        // Only the portals on this island.
        List<Portals.Portal> list = new ArrayList<>();
        for (Portals.Portal p : Portals.ALL) {
            // With no known current portal every portal is listed.
            if (here != null && p.island() != here.island()) continue;
            list.add(p);
        }
        // Sorted by cave floor, deepest first; towns rank as floor 0.
        list.sort((a, b) -> Integer.compare(a.isTown() ? 0 : -a.cave().floor(), b.isTown() ? 0 : -b.cave().floor()));
        float rowH = 46f, w = 500f;
        // 84 px header, 52 px per row and a 30 px footer: 4 portals give 322 px.
        float h = 84f + list.size() * (rowH + 6f) + 30f;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float x = (W - w) / 2f, top = (H + h) / 2f + 40f;
        portalRect[0] = x; portalRect[1] = top - h; portalRect[2] = w; portalRect[3] = h;

        game.batch.setColor(0.04f, 0.03f, 0.08f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.60f, 0.35f, 0.95f, 1f);
        rectOutline(x, top - h, w, h, 2f);

        game.font.getData().setScale(1.35f);
        game.font.setColor(new Color(0.80f, 0.60f, 1f, 1f));
        game.font.draw(game.batch, here == null ? "Portal" : here.name(), x + 12f, top - 12f);
        closeButton(portalCloseRect, x + w - 34f, top - 32f);
        game.font.getData().setScale(0.78f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, "This island's portals.  You have " + Protocol.shortNum(gold) + " gold.",
                x + 12f, top - 48f);

        // Mouse coordinates are unprojected into UI space so the hover test matches the drawn
        // rows.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float ry = top - 62f;
        for (Portals.Portal p : list) {
            ry -= rowH + 6f;
            float[] r = {x + 10f, ry, w - 20f, rowH};
            boolean isHere = p.id() == portalHere;
            boolean known = portalKnown.contains(p.id());
            boolean afford = gold >= p.cost();
            boolean over = inside(r, tmp.x, tmp.y);
            game.batch.setColor(isHere ? new Color(0.25f, 0.20f, 0.35f, 1f)
                    : (over && known ? new Color(0.22f, 0.18f, 0.35f, 1f) : new Color(0.10f, 0.09f, 0.16f, 1f)));
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            String floor = p.isTown() ? "Town" : p.cave().floorName();

            game.font.getData().setScale(1.0f);
            game.font.setColor(!known ? Color.GRAY
                    : (p.isTown() ? new Color(0.60f, 0.90f, 1f, 1f) : new Color(0.85f, 0.65f, 1f, 1f)));
            game.font.draw(game.batch, p.name(), x + 20f, ry + rowH - 8f);

            // Unknown portals are greyed out, show no price and cannot be picked.
            game.font.getData().setScale(0.70f);
            game.font.setColor(known ? new Color(0.75f, 0.75f, 0.80f, 1f)
                    : new Color(0.50f, 0.50f, 0.55f, 1f));
            String where = p.isTown() ? p.place() : p.cave().name() + "  (" + p.cave().levels() + ")";
            game.font.draw(game.batch, floor + "  -  " + where, x + 20f, ry + 14f);

            String rightText = isHere ? "You are here"
                    : (!known ? "Not found yet" : String.format("%,d", p.cost()) + " gold");
            Color rc = isHere ? Color.LIGHT_GRAY
                    : (!known ? new Color(0.60f, 0.50f, 0.50f, 1f) : (afford ? Color.GOLD : new Color(1f, 0.5f, 0.45f, 1f)));
            game.font.getData().setScale(0.85f);
            layout.setText(game.font, rightText);
            game.font.setColor(rc);
            game.font.draw(game.batch, rightText, x + w - 22f - layout.width, ry + rowH / 2f + 6f);

            // Rects and ids are parallel lists: index i of one matches index i of the other, and
            // only travel targets are added.
            if (known && !isHere) {
                portalRowRects.add(r);
                portalRowIds.add(p.id());
            }
        }

        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click a portal to travel there.   X or Esc: close", x + 12f, top - h + 16f);
        // The font and batch are shared, so scale and colours go back to defaults for later
        // drawing.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** A dark label with a thin light outline so it reads over any backdrop. */
    private void drawBlackName(String text, float left, float y) {
        BitmapFont f = game.font;
        f.setColor(0.95f, 0.95f, 0.95f, 1f);
        // Drawn at all eight one-pixel offsets to form the light outline before the dark fill.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) f.draw(game.batch, text, left + dx, y + dy);
        f.setColor(0.04f, 0.02f, 0.03f, 1f);
        f.draw(game.batch, text, left, y);
        f.setColor(Color.WHITE);
    }

    /** Creature types that render smaller on the map. */
    private static final Set<String> SMALL_CREATURES = Compat.setOf(new String[]{"slime", "rat"});

    // ---- the gods ------------------------------------------------------------

    private final EnumSet<Gods> godsAwake;
    /** The blessing currently watching over you (or null). */
    private Gods blessingGod;
    private Gods godOpen, trainerGod;
    private float blessingEndsAt;
    private int godNpcId;
    /** Screen rects: [x, y, w, h] for hit-testing. */
    private final float[] godRect, godBlessRect, godLearnRect, godCloseRect;

    private static final float ANNOUNCE_SECONDS = 6f;
    private static final int HEAR_RANGE = 10;

    /** Draw a creature/NPC/player with its idle, move, and attack animation. */
    private void drawAnimated(Avatar a, Texture tex, boolean moving, boolean realAttack) {
        float fs = fit(a);
        float w = tex.getWidth() * fs, h = tex.getHeight() * fs;
        // Centres the scaled sprite across the 32 px tile; the bottom stays on the tile's lower
        // edge.
        float baseX = a.drawX * 32f + (32f - w) / 2f;
        float baseY = a.drawY * 32f;
        float seed = a.id * 1.7f;

        float ox = 0, oy = 0, rot = 0, sx = 1f, sy = 1f;
        if (moving) {
            // A lively waddle: every step bounces up, the sprite swaying with it.
            float phase = (a.drawX + a.drawY) * MathUtils.PI2;
            oy += Math.abs(MathUtils.sin(phase)) * 3f;
            rot += MathUtils.sin(phase) * 5f;
            sy += Math.abs(MathUtils.cos(phase)) * -0.04f;
            sx += Math.abs(MathUtils.cos(phase)) * 0.03f;
        } else if (!a.hovers) {
            float b = MathUtils.sin(time * 2.6f + seed);   // breathing
            sy += b * 0.025f; sx -= b * 0.012f;
        }
        if (a.hovers) oy += 5f + MathUtils.sin(time * 5f + seed) * 3f;

        if (a.attackT > 0f && realAttack) {
            // An attack animation plays on the sprite itself: only a small lunge is added.
            float p = 1f - a.attackT / a.attackLen;
            float lunge = MathUtils.sin(p * MathUtils.PI);
            ox += a.attackDx * lunge * 4f; oy += a.attackDy * lunge * 3f;
        } else if (a.attackT > 0f) {
            // No attack animation: the whole body shunts toward the target and leans in.
            // Ranged attackers move only a little, melee travels further.
            float p = 1f - a.attackT / a.attackLen;
            float lunge = MathUtils.sin(p * MathUtils.PI);
            boolean ranged = a.isPlayer() && (a.cls == PlayerClass.WIZARD || a.cls == PlayerClass.ARCHER);
            float dist = ranged ? 3f : 9f;
            ox += a.attackDx * lunge * dist;
            oy += a.attackDy * lunge * dist * 0.7f;
            // Lean back during the wind-up, then forward through the stroke.
            float lean = (p < 0.30f ? -p / 0.30f * 0.5f
                    : MathUtils.sin((p - 0.30f) / 0.70f * MathUtils.PI)) * 12f;
            // A purely vertical attack has attackDx 0, whose signum is 0, so it is forced to 1 to
            // keep the lean.
            rot -= Math.signum(a.attackDx == 0 ? 1f : a.attackDx) * lean;
            if (ranged) { sy += lunge * 0.06f; sx -= lunge * 0.03f; }   // a draw-and-release bob
        }
        if (a.hurtT > 0f) {
            float k = a.hurtT / 0.22f;
            ox += a.hurtDx * k * 5f + MathUtils.sin(time * 70f) * k * 1.5f;
            oy += a.hurtDy * k * 3f;
            rot += a.hurtDx * k * 8f;
        }

        // Contact shadow under the feet, largest when the body is lowest.
        float shW = 24f, shH = Math.max(6f, shW * 0.28f);
        // The shadow shrinks by up to 25% as the body rises, bottoming out at 10 px of lift;
        // hovering uses a fixed 0.7.
        float shScale = a.hovers ? 0.7f : (1f - Math.min(0.25f, oy / 40f));
        game.batch.setColor(0f, 0f, 0f, 0.28f);
        game.batch.draw(game.art.shadow(),
                a.drawX * 32f + 16f - shW * shScale / 2f + ox * 0.5f,
                a.drawY * 32f + 1f - shH / 2f, shW * shScale, shH);

        // Avatars listed as invisible are drawn at 35% opacity.
        float alpha = invisIds.contains(a.id) ? 0.35f : 1f;
        if (a.flash > 0f) game.batch.setColor(1f, 0.45f, 0.45f, alpha);
        else              game.batch.setColor(1f, 1f, 1f, alpha);
        // The origin (w/2, 2) sits at the feet, so scale and rotation pivot there and the feet
        // stay on the ground.
        game.batch.draw(tex, baseX + ox, baseY + oy, w / 2f, 2f, w, h,
                sx, sy, rot, 0, 0, tex.getWidth(), tex.getHeight(), false, false);
        game.batch.setColor(Color.WHITE);
    }

}
