/*
 * Paints a pixel-art menu scene into a Pixmap once, uploads it as a nearest-filtered texture, and
 * each frame scales it to cover the viewport and layers animated sprites and effects on top. The
 * landscape scene is built in the constructor. The portrait one is painted lazily the first time
 * draw sees a viewport taller than it is wide, and dispose frees both. draw picks the composition
 * and places the dragon and the four hero classes relative to the scene's ground row, converted to
 * screen space. It then calls effects, which advances the shared ember array and lightning timers
 * by the frame's delta, so draw must run exactly once per frame.
 */
package mygame.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Disposable;

import java.util.Random;

import mygame.shared.PlayerClass;
import mygame.shared.Protocol;

/**
 * The menu backdrop: one pixel-painted vista (dusky sky, ridges, volcano,
 * scorched rock with a cliff) drawn once with Pixmap and stretched full-bleed,
 * with warm embers drifting and an occasional lightning flash. Over it the
 * game's own hero sprites strike in looping sequences while the dragon flies
 * and roars beside them.
 */
final class TitleBackdrop implements Disposable {

    /**
     * Landscape canvas size in pixmap pixels (16:9), which draw scales up; GROUND is the row where
     * the heroes stand, counted down from the top of the pixmap.
     */
    static final int W = 320;
    static final int H = 180;
    static final int GROUND = 138;
    /** The portrait version of the same vista. */
    static final int TW = 180;
    static final int TH = 320;
    /**
     * Standing row of the portrait scene, also counted down from the top of the pixmap.
     */
    static final int TALL_GROUND = 204;

    /**
     * Landscape vista, painted once in the constructor and owned by this object.
     */
    private final Texture scene;
    /** Built on the first portrait frame. */
    private Texture tallScene;
    /**
     * Drawn stretched and tinted through the batch colour for both the ember squares and the
     * full-screen flash.
     */
    private final Texture white;
    private final Art art;
    /**
     * Each ember is {x as a fraction of width, y as a fraction of height, rise speed in heights
     * per second, size in pixels}; effects mutates these in place every frame.
     */
    private final float[][] embers;
    /**
     * Fixed seed for ember placement and flash timing, so the atmosphere starts the same way on
     * each launch.
     */
    private final Random rng = new Random(7);
    /**
     * Seconds left of the current flash; it drifts below zero once the flash ends, which the alpha
     * clamp in effects absorbs.
     */
    private float flash;
    /**
     * Countdown in seconds to the next flash; the first one fires after 3 s of accumulated deltas.
     */
    private float nextFlash = 3f;

    /** Hero class, x as a fraction of width, height above the ground and size as fractions of height. */
    private static final Object[][] HEROES = {
        { PlayerClass.ARCHER, 0.07f, 0.16f, 0.22f },
        { PlayerClass.WIZARD, 0.15f, 0.11f, 0.23f },
        { PlayerClass.ASSASSIN, 0.24f, 0.07f, 0.24f },
        { PlayerClass.WARRIOR, 0.33f, 0.03f, 0.26f },
    };

    /** {@code white} is not disposed here; this backdrop owns only its scene textures. */
    TitleBackdrop(Texture white, Art art) {
        this.white = white;
        this.art = art;
        // The pixmap only lives until it is uploaded into the texture, which is why it can be
        // disposed right after.
        Pixmap p = new Pixmap(W, H, Pixmap.Format.RGBA8888);
        paint(p);
        scene = new Texture(p);
        // Nearest filtering keeps the painted pixels as hard blocks when the texture is stretched
        // to screen size.
        scene.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        p.dispose();
        embers = new float[60][];
        for (int i = 0; i < embers.length; i++) {
            // Speeds land in 0.02..0.08 heights per second and sizes in 2..4 pixels, so an ember
            // takes roughly 13 to 53 seconds to cross the screen.
            embers[i] = new float[] { rng.nextFloat(), rng.nextFloat(), 0.02f + rng.nextFloat() * 0.06f, 2 + rng.nextInt(3) };
        }
    }

    /** Paint the whole vista once. Deterministic seed, so it looks the same every run. */
    private static void paint(Pixmap p) {
        // A local generator keeps painting independent of rng, so ember and flash draws never
        // shift the landscape.
        Random r = new Random(2026);
        // Sky: near-black up to a deep burn at the ridge line.
        String[] sky = { "0e0710", "160a14", "220c18", "330f1a", "4a131b", "66191b", "86241a", "a8361a", "c84e1c", "e06a22" };
        // With GROUND 138 the horizon is row 104, and band is 104/10+1 = 11 rows. Colour i
        // therefore covers rows 11i..11i+10, and the last colour covers rows 99..103. The +1 keeps
        // the bands from overrunning the array, and the min below also guards against that.
        int horizon = GROUND - 34;
        int band = horizon / sky.length + 1;
        for (int y = 0; y < horizon; y++) {
            int i = Math.min(sky.length - 1, y / band);
            for (int x = 0; x < W; x++) {
                // In the last three rows of each band, every other pixel in a checkerboard takes
                // the next colour, softening the step between bands; the final band has no next
                // colour and stays plain.
                boolean dither = y % band >= band - 3 && ((x + y) % 2 == 0) && i + 1 < sky.length;
                p.setColor(Color.valueOf(sky[dither ? i + 1 : i]));
                p.drawPixel(x, y);
            }
        }
        // Ash clouds: chunky blobs of smoke in the upper sky.
        for (int i = 0; i < 26; i++) {
            int cx = r.nextInt(W), cy = 6 + r.nextInt(40), rw = 14 + r.nextInt(30);
            p.setColor(0.12f + r.nextFloat() * 0.06f, 0.05f, 0.08f, 0.85f);
            for (int k = 0; k < 5; k++) {
                // Five overlapping circles spread across rw pixels make one lumpy cloud; each is
                // nudged down by up to 4 rows and has a radius of 4..9.
                p.fillCircle(cx + k * rw / 4 - rw / 2, cy + r.nextInt(5), 4 + r.nextInt(6));
            }
        }
        // Far mountains, the volcano and the nearer dark ridge.
        ridge(p, r, 0, W, horizon, 26, "2a0f14", 0.03);
        volcano(p, 250, horizon - 2);
        ridge(p, r, 0, W, horizon + 8, 14, "1c0b10", 0.07);
        // Ground: scorched basalt falling to black at the bottom.
        for (int y = horizon; y < H; y++) {
            // t runs from 0 at the horizon to just under 1 at the bottom row, so red fades from
            // 0.16 to about 0.08, and green and blue from 0.07 to about 0.04.
            float t = (float) (y - horizon) / (H - horizon);
            p.setColor(0.16f - t * 0.08f, 0.07f - t * 0.03f, 0.07f - t * 0.03f, 1f);
            p.drawLine(0, y, W - 1, y);
        }
        // Scattered embers in the rock (live coals).
        for (int i = 0; i < 18; i++) {
            // Each coal is a squiggle 6..21 pixels long that starts at least 8 rows under the
            // horizon; the sine bends it by up to two rows, and every third pixel takes the other
            // colour.
            int x = r.nextInt(W), y = horizon + 8 + r.nextInt(H - horizon - 10), len = 6 + r.nextInt(16);
            for (int k = 0; k < len; k++) {
                p.setColor(Color.valueOf(k % 3 == 0 ? "ffb040" : "e0501c"));
                p.drawPixel(x + k, y + (int) (Math.sin(k * 0.8 + i) * 2));
            }
        }
        // The standing ground line (jagged) and its cliff on the left.
        for (int x = 0; x < 150; x++) {
            // The top rises linearly toward the left: at x = 0 it is about 10 rows above GROUND,
            // and near x = 149 it is back at GROUND, with a ±2 row sine ripple. Only x < 150 is
            // drawn, so the right side keeps the gradient ground.
            int top = GROUND - (int) (Math.max(0, 1 - x / 150.0) * 10 + Math.sin(x * 0.3) * 2);
            for (int y = top; y < H; y++) {
                // The two topmost rows get a 30% brighter tint, forming an edge along the standing
                // line.
                float shade = y < top + 2 ? 1.3f : 1f;
                p.setColor(0.20f * shade, 0.14f * shade, 0.13f * shade, 1f);
                p.drawPixel(x, y);
            }
        }
    }

    /** A silhouette band: a sine-shaped ridge with small jitter, filled down to the base. */
    private static void ridge(Pixmap p, Random r, int x0, int x1, int base, int height, String color, double freq) {
        p.setColor(Color.valueOf(color));
        // The random phase comes from the caller's seeded generator, so each ridge gets a
        // different profile that is the same on every run.
        double phase = r.nextDouble() * 6;
        for (int x = x0; x < x1; x++) {
            // Height swings between 55% and 100% of height, plus a ±2 pixel short-wave jitter;
            // with height 26 a column is about 12..28 pixels tall.
            int h = (int) (height * (0.55 + 0.45 * Math.sin(x * freq + phase)) + Math.sin(x * 0.5) * 2);
            p.drawLine(x, base - h, x, base);
        }
    }

    /** The volcano: a dark cone, a glowing crater and lava streaks running down its slope. */
    private static void volcano(Pixmap p, int cx, int base) {
        // Cone rows run from base-50 down to base-1, widening from a half-width of 6 to 55 pixels.
        for (int y = 0; y < 50; y++) {
            int half = 6 + y;
            p.setColor(Color.valueOf("24090d"));
            p.drawLine(cx - half, base - 50 + y, cx + half, base - 50 + y);
        }
        p.setColor(Color.valueOf("ff9a30"));
        // The crater sits on the rows just above the cone's top, spanning cx-5..cx+5.
        p.fillRectangle(cx - 5, base - 52, 11, 3);          // crater
        for (int i = 0; i < 4; i++) {                       // lava streaks
            p.setColor(Color.valueOf(i % 2 == 0 ? "ff7a1c" : "ffc040"));
            int x = cx - 4 + i * 3;
            for (int y = 0; y < 30 + i * 4; y++) {
                // Streak i starts at column cx-4+3i and is 30+4i rows long. The (i-2)*y/10 term
                // fans the streaks apart as they descend: streak 0 drifts 2 pixels left per 10
                // rows, streak 3 drifts one pixel right, and streak 2 only wobbles with the sine.
                p.drawPixel(x + (int) (Math.sin(y * 0.3 + i) * 2) + (i - 2) * y / 10, base - 50 + y);
            }
        }
    }

    /**
     * The portrait vista: the same elements as the landscape one, plus a low
     * sun, fitted to upright proportions. Pixel-painted like the landscape,
     * full-bleed.
     */
    private static void paintTall(Pixmap p) {
        // A different seed from the landscape painting, so the portrait gets its own cloud and
        // ridge layout, fixed across runs.
        Random r = new Random(2027);
        String[] sky = { "0e0710", "120812", "160a14", "1c0b16", "220c18", "2a0d19", "330f1a",
                "3e111b", "4a131b", "58161b", "66191b", "761e1b", "86241a", "972c1a", "a8361a",
                "b84118", "c84e1c", "d45c1f", "e06a22" };
        // Here the horizon is row 188 and band is 188/19+1 = 10, so each of the 19 colours takes
        // 10 rows and the last covers rows 180..187.
        int horizon = TALL_GROUND - 16;
        int band = horizon / sky.length + 1;
        for (int y = 0; y < horizon; y++) {
            int i = Math.min(sky.length - 1, y / band);
            for (int x = 0; x < TW; x++) {
                boolean dither = y % band >= band - 3 && ((x + y) % 2 == 0) && i + 1 < sky.length;
                p.setColor(Color.valueOf(sky[dither ? i + 1 : i]));
                p.drawPixel(x, y);
            }
        }
        // The dying sun, sunk to the top-left.
        p.setColor(Color.valueOf("5a1a1a"));
        // Layered discs: an outer rim, the body, an offset inner disc and two small spots, each
        // painted over the ones before it.
        p.fillCircle(42, 70, 19);
        p.setColor(Color.valueOf("c8583a"));
        p.fillCircle(42, 70, 16);
        p.setColor(Color.valueOf("e07a4a"));
        p.fillCircle(38, 66, 10);
        p.setColor(Color.valueOf("a8442e"));
        p.fillCircle(47, 75, 3);
        p.fillCircle(35, 73, 2);
        // Clouds, biased to the upper sky.
        for (int i = 0; i < 40; i++) {
            // Raising a uniform value to the power 1.6 pushes most results toward 0, so cloud
            // centres crowd near the top of the 4..124 row range.
            int cx = r.nextInt(TW), cy = 4 + (int) (Math.pow(r.nextFloat(), 1.6) * 120), rw = 12 + r.nextInt(26);
            p.setColor(0.12f + r.nextFloat() * 0.06f, 0.05f, 0.08f, 0.85f);
            for (int k = 0; k < 5; k++) {
                p.fillCircle(cx + k * rw / 4 - rw / 2, cy + r.nextInt(5), 4 + r.nextInt(6));
            }
        }
        // Far range, the volcano and the nearer ridge.
        ridge(p, r, 0, TW, horizon, 30, "2a0f14", 0.05);
        volcano(p, 128, horizon - 2);
        ridge(p, r, 0, TW, horizon + 6, 14, "1c0b10", 0.09);
        // Ground below the horizon, darkening toward the bottom.
        for (int y = horizon; y < TH; y++) {
            float t = (float) (y - horizon) / (TH - horizon);
            p.setColor(0.16f - t * 0.08f, 0.07f - t * 0.03f, 0.07f - t * 0.03f, 1f);
            p.drawLine(0, y, TW - 1, y);
        }
        for (int i = 0; i < 8; i++) {                     // a few coals near the horizon
            int x = r.nextInt(TW), y = horizon + 4 + r.nextInt(12), len = 6 + r.nextInt(14);
            for (int k = 0; k < len; k++) {
                p.setColor(Color.valueOf(k % 3 == 0 ? "ffb040" : "e0501c"));
                p.drawPixel(x + k, y + (int) (Math.sin(k * 0.8 + i) * 2));
            }
        }
        // The cliff face: the standing line is highest at the left, darkening with depth.
        for (int x = 0; x < TW; x++) {
            // The same left-rising profile as the landscape cliff, but 8 rows high and spanning
            // the full width, so the whole bottom of the portrait frame is standing rock.
            int top = TALL_GROUND - (int) (Math.max(0f, 1f - x / (float) TW) * 8 + Math.sin(x * 0.3) * 2);
            for (int y = top; y < TH; y++) {
                float down = (float) (y - top) / (TH - top);
                // Below the two-row lip, the shade falls linearly with depth, from 1 at the top to
                // about 0.45 at the bottom row.
                float shade = y < top + 2 ? 1.3f : 1f - down * 0.55f;
                p.setColor(0.20f * shade, 0.14f * shade, 0.13f * shade, 1f);
                p.drawPixel(x, y);
            }
        }
        // Rubble scattered on the stage floor, drawn after it so it sits on top.
        for (int i = 0; i < 26; i++) {
            // Rubble rows 210..317 lie a few rows below TALL_GROUND, on the rock fill; each piece
            // is a dash 3..7 pixels long, sometimes tilted down one row.
            int x = r.nextInt(TW), y = 210 + r.nextInt(108);
            p.setColor(0.09f, 0.06f, 0.06f, 1f);
            p.drawLine(x, y, x + 2 + r.nextInt(5), y + r.nextInt(2));
        }
    }

    /**
     * Paint the backdrop into the current viewport, then the dragon, then the
     * heroes, then atmosphere. {@code delta} advances the embers and the
     * lightning.
     */
    void draw(SpriteBatch batch, float w, float h, float time, float delta) {
        // Resets the tint first, since the batch colour carries over from whatever was drawn
        // before.
        batch.setColor(Color.WHITE);
        // Orientation is decided on every call, so rotating a device switches compositions on the
        // next frame.
        if (h > w) {                                      // portrait viewport
            drawTall(batch, w, h, time);
            effects(batch, w, h, time, delta);
            return;
        }
        // Cover the viewport, preserving aspect (overflow is cropped evenly).
        float scale = Math.max(w / W, h / H);
        // Cover scaling uses the larger ratio, so both axes fill. At 1600x1080 the scale is max(5,
        // 6) = 6, the scene becomes 1920x1080, and sx = -160 crops 160 pixels off each side.
        float sw = W * scale, sh = H * scale;
        float sx = (w - sw) / 2, sy = (h - sh) / 2;
        batch.draw(scene, sx, sy, sw, sh);
        // Ground line in screen space (y points up, so measured from the scene's bottom).
        float groundY = sy + (H - GROUND) * scale;
        // The dragon loops its flight frames and roars for the last 1.4 seconds of every 7.
        float dragonH = h * 0.62f;
        float roarCycle = time % 7f;
        Texture[] fly = art.creatureWalkFrames("ancient_dragon", true);
        Texture[] roar = art.creatureAttackFrames("ancient_dragon", true);
        Texture dragon = null;
        if (roar != null && roarCycle > 5.6f) {
            // The 1.4 s roar is mapped onto the frames: with 6 frames at roarCycle 6.3, 0.7/1.4*6
            // = 3. The min keeps rounding near 7 from indexing past the end.
            dragon = roar[Math.min(roar.length - 1, (int) ((roarCycle - 5.6f) / 1.4f * roar.length))];
        } else if (fly != null) {
            // Flight frames advance at 8 per second and loop.
            dragon = fly[(int) (time * 8f) % fly.length];
        }
        // Falls back to a single still when neither frame list applies, and skips the dragon
        // entirely if that still is missing too.
        if (dragon == null) {
            dragon = art.creature("ancient_dragon", true);
        }
        if (dragon != null) {
            float ds = dragonH / dragon.getHeight();
            float dw = dragon.getWidth() * ds;
            float bob = MathUtils.sin(time * 2.2f) * h * 0.012f;
            // The right edge is pinned at 97% of the width, so wider screens leave more room
            // between the dragon and the heroes.
            float dx = w * 0.97f - dw;
            float dy = groundY - h * 0.08f + bob;
            // The shadow is fixed below the ground line under the sprite's centre and does not
            // follow the bob.
            shadow(batch, dx + dw * 0.5f, groundY - h * 0.075f, dw * 0.45f, h * 0.03f);
            batch.draw(dragon, dx, dy, dw, dragonH);
        }
        // The heroes face east toward the dragon, each striking for one second of every 5.2.
        for (int i = 0; i < HEROES.length; i++) {
            PlayerClass cls = (PlayerClass) HEROES[i][0];
            float fx = (float) HEROES[i][1], fy = (float) HEROES[i][2], size = (float) HEROES[i][3] * h;
            // Offsetting each hero by 1.3 s spreads the strikes evenly over 5.2 s: at time 0 the
            // cycles are 0, 1.3, 2.6 and 3.9, so the heroes strike one after another.
            float cycle = (time + i * 1.3f) % 5.2f;
            Texture[] strike = art.attackFrames(cls, Protocol.Dir.E);
            Texture t;
            if (strike != null && cycle > 4.2f) {
                // (cycle - 4.2) runs 0..1 over the strike second, so with 4 frames each one shows
                // for a quarter second; the min guards the upper end.
                t = strike[Math.min(strike.length - 1, (int) ((cycle - 4.2f) * strike.length))];
            } else {
                t = art.character(cls, cls.ordinal() * 2 + 1, Protocol.Dir.E, 0);
            }
            float breathe = 1f + MathUtils.sin(time * 2.6f + i) * 0.02f;
            float x = w * fx, y = groundY - h * fy;
            // Frames are scaled as if 48 texture pixels equal size, so frames of other sizes keep
            // their relative proportions; breathe stretches only the height, by up to ±2%.
            float tw = t.getWidth() * size / 48f, th = t.getHeight() * size / 48f * breathe;
            shadow(batch, x + size * 0.5f, y + size * 0.02f, size * 0.32f, size * 0.07f);
            batch.draw(t, x + size / 2 - tw / 2, y, tw, th);
        }
        // Atmosphere goes last, so the embers and the flash overlay cover the characters too.
        effects(batch, w, h, time, delta);
    }

    /** The portrait composition - same lineup and attack cycle, stacked framing. */
    private void drawTall(SpriteBatch batch, float w, float h, float time) {
        // The first portrait frame pays the painting cost; the texture then persists until
        // dispose, even if the viewport turns landscape again.
        if (tallScene == null) {
            Pixmap p = new Pixmap(TW, TH, Pixmap.Format.RGBA8888);
            paintTall(p);
            tallScene = new Texture(p);
            tallScene.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            p.dispose();
        }
        float scale = Math.max(w / TW, h / TH);
        float sw = TW * scale, sh = TH * scale;
        float sx = (w - sw) / 2, sy = (h - sh) / 2;
        batch.draw(tallScene, sx, sy, sw, sh);
        // Ground line in screen space, where the heroes are planted.
        float groundY = sy + (TH - TALL_GROUND) * scale;
        // The dragon, fitted to the narrow frame, stays above the heroes.
        float roarCycle = time % 7f;
        Texture[] fly = art.creatureWalkFrames("ancient_dragon", true);
        Texture[] roar = art.creatureAttackFrames("ancient_dragon", true);
        Texture dragon = null;
        if (roar != null && roarCycle > 5.6f) {
            dragon = roar[Math.min(roar.length - 1, (int) ((roarCycle - 5.6f) / 1.4f * roar.length))];
        } else if (fly != null) {
            dragon = fly[(int) (time * 8f) % fly.length];
        }
        if (dragon == null) {
            dragon = art.creature("ancient_dragon", true);
        }
        if (dragon != null) {
            // The dragon must fit inside both 32% of the height and 78% of the width, whichever is
            // tighter, with the aspect ratio kept; that is why dh is derived here instead of
            // fixed.
            float ds = Math.min(h * 0.32f / dragon.getHeight(), w * 0.78f / dragon.getWidth());
            float dw = dragon.getWidth() * ds, dh = dragon.getHeight() * ds;
            float bob = MathUtils.sin(time * 2.2f) * h * 0.01f;
            float dx = w * 0.97f - dw;
            // The dragon's base stays at least 8% of h above the ground line and never drops below
            // 47% of the height, so it floats above the hero row.
            float dy = Math.max(groundY + h * 0.08f, h * 0.47f) + bob;
            shadow(batch, dx + dw * 0.5f, groundY + h * 0.01f, dw * 0.3f, h * 0.012f);
            batch.draw(dragon, dx, dy, dw, dh);
        }
        // The four heroes in a row, facing north toward the dragon; the middle two stand slightly higher.
        float size = Math.min(h * 0.11f, w * 0.24f);
        for (int i = 0; i < HEROES.length; i++) {
            PlayerClass cls = (PlayerClass) HEROES[i][0];
            float cycle = (time + i * 1.3f) % 5.2f;
            Texture[] strike = art.attackFrames(cls, Protocol.Dir.N);
            Texture t;
            if (strike != null && cycle > 4.2f) {
                t = strike[Math.min(strike.length - 1, (int) ((cycle - 4.2f) * strike.length))];
            } else {
                t = art.character(cls, cls.ordinal() * 2 + 1, Protocol.Dir.N, 0);
            }
            float breathe = 1f + MathUtils.sin(time * 2.6f + i) * 0.02f;
            // Slots start at 3% of the width and step by 23.5%, so the fourth starts at 73.5% and
            // ends near 97.5% when size is 24% of w.
            float x = w * (0.03f + i * 0.235f);
            // Feet sit 16% of size below the ground line; heroes 1 and 2 are lifted by 0.8% of h.
            float y = groundY - size * 0.16f + (i == 1 || i == 2 ? h * 0.008f : 0);
            float tw = t.getWidth() * size / 48f, th = t.getHeight() * size / 48f * breathe;
            shadow(batch, x + size * 0.5f, y + size * 0.02f, size * 0.32f, size * 0.07f);
            batch.draw(t, x + size / 2 - tw / 2, y, tw, th);
        }
    }

    /** Embers drifting up, and an occasional full-screen lightning flash. */
    private void effects(SpriteBatch batch, float w, float h, float time, float delta) {
        // Embers flicker and wobble as they rise.
        for (float[] e : embers) {
            // Positions are fractions, so embers keep their place across resizes; screen y grows
            // upward, so adding the speed makes them rise.
            e[1] += e[2] * delta;
            e[0] += MathUtils.sin(time * 1.5f + e[3] * 7f) * 0.0006f;
            // Past 105% of the height, an ember wraps to just below the bottom in a fresh column,
            // so the count stays at 60.
            if (e[1] > 1.05f) { e[1] = -0.02f; e[0] = rng.nextFloat(); }
            // a pulses between 0 and 1, and e[0]*40 gives each ember its own phase; a drives both
            // the green channel and the alpha, which ranges 0.4..0.9.
            float a = 0.5f + 0.5f * MathUtils.sin(time * 6f + e[0] * 40f);
            batch.setColor(1f, 0.45f + 0.35f * a, 0.1f, 0.4f + 0.5f * a);
            batch.draw(white, e[0] * w, e[1] * h, e[3], e[3]);
        }
        nextFlash -= delta;
        // Flashes fire every 4..10 s; each lasts 0.25 s and fades linearly from alpha 0.225.
        if (nextFlash <= 0) {
            flash = 0.25f;
            nextFlash = 4f + rng.nextFloat() * 6f;
        }
        if (flash > 0) {
            flash -= delta;
            batch.setColor(1f, 0.9f, 0.85f, Math.max(0, flash) * 0.9f);
            batch.draw(white, 0, 0, w, h);
        }
        // Leaves the batch tint white for whatever is drawn after the backdrop.
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws art's shadow texture as an ellipse with radii rx and ry, centred at cx, cy, in
     * half-transparent black, then restores the white tint; nothing is drawn when art has no
     * shadow.
     */
    private void shadow(SpriteBatch batch, float cx, float cy, float rx, float ry) {
        Texture s = art.shadow();
        batch.setColor(0, 0, 0, 0.5f);
        if (s != null) {
            batch.draw(s, cx - rx, cy - ry, rx * 2, ry * 2);
        }
        batch.setColor(Color.WHITE);
    }

    @Override
    public void dispose() {
        // tallScene exists only if a portrait frame has been drawn.
        scene.dispose();
        if (tallScene != null) {
            tallScene.dispose();
        }
    }
}
