package mygame.client;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mygame.shared.CreatureType;
import mygame.shared.Labyrinths;
import mygame.shared.MapData;
import mygame.shared.Protocol;
import mygame.shared.Quests;
import mygame.shared.Skill;

/** The game world view: map, avatars, HUD. */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;

    private final ExtendViewport worldView = new ExtendViewport(640, 480, worldCam);
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();

    private MapData map;
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();
    private int questStep, questProgress;   // quest state (guide NPC icon)
    private int dungeonInside;  // dungeon you're inside (negative = none)
    private final List<Integer> partyIds;  // your party members
    private int level;   // your level (danger-colors creatures)
    private boolean revealed; // reveals hidden tiles
    private final Set<Integer> afkIds;   // players marked AFK
    private float time;
    private final List<int[]> props;
    private final List<Effect> effects;

    /** A short-lived visual effect (ring, falling strike, ...) in world space. */
    private static final class Effect {
        final int type;
        final float x0, y0, x1, y1;
        final Color color;
        float t;          // elapsed time (negative = delayed start)
        final float life;

        Effect(int type, float x0, float y0, float x1, float y1, Color color, float life) {
            this.type = type;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.color = color;
            this.life = life;
        }
    }

    private static final String[] ISLAND_MUSIC = {
            null, "haven", "mirefen", "sunscar", "frostpeak", "emberfall",
            "shadowmere", "dragonspire", "sunscar"};

    private record CodexCreature(CreatureType type, int rank, Labyrinths.Labyrinth lab, int k) {}

    /** Draw one cave/labyrinth cell; false if the tile isn't a cave tile. */
    private boolean drawCaveTile(char c, int x, int y, boolean outside) {
        int isl = labIsland(x, y);
        float px = x * 32, py = y * 32;
        if (outside || c == '=') { // outside the cave or '=' cells: solid black
            game.batch.setColor(0, 0, 0, 1f);
            game.batch.draw(game.white, px, py, 32, 32);
            game.batch.setColor(Color.WHITE);
            return true;
        }
        boolean hidden = MapData.isHidden(c);
        // 'Z' gets its crack overlay both when drawn as rock and when drawn as floor.
        if (c == 'X' || (hidden && !revealed)) { // rock; hidden tiles look like rock until revealed
            game.batch.setColor(rockTint(isl));
            game.batch.draw(game.art.caveRock(isl, x, y), px, py);
            game.batch.setColor(Color.WHITE);
            if (c == 'Z') game.batch.draw(game.art.caveCrack(), px, py);
            return true;
        }
        switch (c) {
            case 'O':
            case 'R':
            case 'Z':
            case 'e':
            case 'j':
            case 'u':
            case 'y':
                // Channels above 1 brighten and warm the floor of 'e' cells.
                if (c == 'e') game.batch.setColor(1.1f, 0.95f, 0.7f, 1f);
                game.batch.draw(game.art.labyrinthFloor(isl, x, y), px, py);
                game.batch.setColor(Color.WHITE);
                if (c == 'Z') game.batch.draw(game.art.caveCrack(), px, py);
                if (c == 'y') game.batch.draw(game.art.caveDecor(isl, x, y), px, py);
                if (c == 'j') game.batch.draw(game.art.cavePillar(isl, x, y), px, py);
                if (c == 'R' || c == 'O') game.batch.draw(game.art.stairs(c == 'O', isl), px, py);
                break;
            case 'f':
                // Island 8 draws 'f' as marble, which joins with 'f' neighbours on each side.
                if (isl == 8) {
                    game.batch.draw(game.art.marble(x, y, map.get(x, y + 1) == 'f', map.get(x, y - 1) == 'f',
                            map.get(x - 1, y) == 'f', map.get(x + 1, y) == 'f'), px, py);
                } else {
                    game.batch.draw(game.art.cavePatch(isl, x, y), px, py);
                }
                break;
            case 'l':
            case 't':
                game.batch.draw(game.art.caveLiquid(isl, x, y), px, py);
                // dark rim where the liquid meets other ground
                game.batch.setColor(0, 0, 0, 0.35f);
                // y + 1 is the tile above, since world y points up. The top rim is 3 px and the
                // others 2 px. Bridge tiles count as liquid, so no rim is drawn between liquid and
                // a bridge.
                if (!isLiquid(x, y + 1)) game.batch.draw(game.white, px, py + 32 - 3, 32, 3);
                if (!isLiquid(x, y - 1)) game.batch.draw(game.white, px, py, 32, 2);
                if (!isLiquid(x - 1, y)) game.batch.draw(game.white, px, py, 2, 32);
                if (!isLiquid(x + 1, y)) game.batch.draw(game.white, px + 32 - 2, py, 2, 32);
                game.batch.setColor(Color.WHITE);
                if (c == 't') drawBridge(isl, x, y, px, py);
                break;
            default:
                return false;
        }
        return true;
    }

    /** Bridge plank, oriented by its neighbors and varied by the bridge's first tile. */
    private void drawBridge(int island, int x, int y, float px, float py) {
        // Vertical when there is no bridge tile to the left or right and either a bridge continues
        // above or below, or a lone tile has water on both its left and right.
        boolean upDown = !isBridge(x - 1, y) && !isBridge(x + 1, y)
                && (isBridge(x, y - 1) || isBridge(x, y + 1) || (isWaterish(x - 1, y) && isWaterish(x + 1, y)));
        // Walks back to the first tile of the run so every plank of one bridge gets the same
        // variant seed. A run starting at (3, 5) uses 3×7 + 5×13 = 86.
        int sx = x, sy = y;
        if (upDown) {
            while (isBridge(sx, sy - 1)) sy--;
        } else {
            while (isBridge(sx - 1, sy)) sx--;
        }
        game.batch.draw(game.art.bridge(island, upDown, sx * 7 + sy * 13), px, py, 32, 32);
    }

    private boolean isBridge(int x, int y) {
        char c = map.get(x, y);
        return c == 't' || c == 's';
    }

    private boolean isWaterish(int x, int y) {
        char c = map.get(x, y);
        return c == '~' || c == 'L' || c == 'l' || isBridge(x, y);
    }

    private boolean isLiquid(int x, int y) {
        char c = map.get(x, y);
        return c == 'l' || c == 't';
    }

    /** Cave rock tint per island. */
    private static final Color[] ROCK_TINT = {
            Color.WHITE, new Color(0.95f, 0.95f, 0.9f, 1f),
            new Color(0.8f, 0.95f, 0.8f, 1f), new Color(1.1f, 0.95f, 0.75f, 1f),
            new Color(0.85f, 0.95f, 1.15f, 1f), new Color(1.15f, 0.8f, 0.7f, 1f), new Color(0.9f, 0.8f, 1.1f, 1f),
            new Color(1.05f, 0.75f, 0.75f, 1f), Color.WHITE, Color.WHITE};

    private static Color rockTint(int island) {
        // Islands outside the 10-entry table are untinted.
        return island >= 0 && island < ROCK_TINT.length ? ROCK_TINT[island] : Color.WHITE;
    }

    /** Pick the area music for where you stand: dungeons and labyrinths share
     *  the dungeon track, islands have their own. */
    private void chooseMusic() {
        Avatar me = avatars.get(myId);
        if (me == null || map == null) return;
        // Any labyrinth cell, or being inside a dungeon, selects the shared dungeon track before
        // island music is considered.
        if (dungeonInside >= 0 || labIsland(me.tileX, me.tileY) != 0) {
            game.sounds.music("dungeon");
        } else {
            int isl = islandAt(me.tileX, me.tileY);
            // ISLAND_MUSIC is indexed by island number, and slot 0 is never read. Outside islands
            // 1 to 8 the current track keeps playing, and haven starts only if nothing or the
            // title track is playing.
            if (isl >= 1 && isl < ISLAND_MUSIC.length) game.sounds.music(ISLAND_MUSIC[isl]);
            else if (game.sounds.currentMusic() == null
                    || "title".equals(game.sounds.currentMusic())) {
                game.sounds.music("haven"); // fallback outside the known islands
            }
        }
    }

    /** Spatially gated combat cue: your own actions always play; others'
        fade with distance and are cut off beyond 10 tiles. */
    private void sound(String id, Avatar a, Avatar b, float vol) {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        // A cue counts as yours if you are either the attacker or the target, and then it plays at
        // full volume whatever the distance.
        boolean mine = (a != null && a.id == myId) || (b != null && b.id == myId);
        Avatar src = a != null ? a : b;
        if (!mine) {
            if (src == null) return;
            float d = Math.max(Math.abs(src.drawX - me.drawX),
                    Math.abs(src.drawY - me.drawY));
            if (d > 10f) return;
            // d is the larger of the x and y distances in tiles. The factor falls from 0.55 at d =
            // 0 to about 0.09 at the 10-tile cutoff. For example, d = 6 gives 0.55 × 0.5 = 0.275.
            vol *= 0.55f * (1f - d / 12f);
        }
        game.sounds.play(id, vol);
    }

    /** Hit or miss cue: players by class, creatures share one sound. */
    private void hitSound(Avatar attacker, Avatar target, boolean hit) {
        String id;
        if (!hit) id = "miss";
        else if (attacker.isPlayer()) switch (attacker.cls) {
            case WIZARD: id = "hit_magic"; break;
            case ARCHER: id = "hit_arrow"; break;
            case ASSASSIN: id = "hit_dagger"; break;
            default: id = "hit_sword"; break;
        } else id = "creature_hit";
        sound(id, attacker, target, hit ? 0.8f : 0.5f);
    }

    private void skillEffect(Avatar caster, Avatar tg, Skill s) {
        float cx = caster.drawX * 32 + 16, cy = caster.drawY * 32 + 16;
        // Uses the element's color if there is one; otherwise heals are green and everything else
        // gold.
        Color c = s.element != null ? Color.valueOf(s.element.color)
                : (s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY
                ? new Color(0.4f, 1f, 0.5f, 1f) : new Color(1f, 0.85f, 0.4f, 1f));
        switch (s.kind) {
            case HEAL:
            case HEAL_PARTY:
            case AREA_SELF: {
                // A radius of 0 still gives a 48 px ring (1 × 32 + 16). The second ring is 60% of
                // that size.
                float r = Math.max(1, s.radius) * 32 + 16;
                effects.add(new Effect(5, cx, cy, r, 0, c, 0.5f));
                effects.add(new Effect(5, cx, cy, r * 0.6f, 0, c, 0.4f));
                // The wide blast is added only for radius 4 and above, here and for targeted
                // areas.
                if (s.kind == Skill.Kind.AREA_SELF && s.radius >= 4) wideBlast(cx, cy, s.radius, c);
                break;
            }
            case AREA_TARGET: {
                if (tg == null) break;
                float tx = tg.drawX * 32 + 16, ty = tg.drawY * 32 + 16;
                effects.add(new Effect(5, tx, ty, s.radius * 32 + 16, 0, c, 0.6f));
                if (s.radius >= 4) wideBlast(tx, ty, s.radius, c);
                for (int k = 0; k < 6; k++) {
                    // The int form of random is inclusive, so strikes land on whole-tile offsets
                    // within ±radius. Each starts 120 px above its landing point.
                    float ox = com.badlogic.gdx.math.MathUtils.random(-s.radius, s.radius) * 32,
                          oy = com.badlogic.gdx.math.MathUtils.random(-s.radius, s.radius) * 32;
                    effects.add(new Effect(2, tx + ox, ty + oy + 120, tx + ox, ty + oy, c, 0.3f));
                }
                break;
            }
            default: {
                if (tg == null) break;
                float tx = tg.drawX * 32 + 16, ty = tg.drawY * 32 + 16;
                effects.add(new Effect(5, tx, ty, 28.8f, 0, c, 0.35f));
                break;
            }
        }
    }

    /** Wide-area blast: shockwave rings first, then strikes falling across
     *  the whole area at staggered times, each with a splash. */
    private void wideBlast(float x, float y, int radius, Color c) {
        float full = radius * 32 + 16;
        for (int k = 0; k < 3; k++) {          // shockwave rings, outward in turn
            // Ring radii are 0.55, 0.775 and 1.0 of the full radius, and each starts 0.12 s after
            // the previous one.
            Effect ring = new Effect(5, x, y, full * (0.55f + 0.225f * k), 0, c, 0.55f);
            ring.t = -0.12f * k;
            effects.add(ring);
        }
        // Four strikes per tile of radius, each with its own splash. Radius 4 adds 16 strikes and
        // 16 splashes.
        int strikes = radius * 4;
        for (int k = 0; k < strikes; k++) {
            float ox = com.badlogic.gdx.math.MathUtils.random(-radius, radius) * 32,
                  oy = com.badlogic.gdx.math.MathUtils.random(-radius, radius) * 32;
            Effect fall = new Effect(2, x + ox, y + oy + 140, x + ox, y + oy, c, 0.32f);
            // A random delay of up to 0.45 s spreads the strikes over time.
            fall.t = -com.badlogic.gdx.math.MathUtils.random(0f, 0.45f); // staggered start
            effects.add(fall);
            Effect burst = new Effect(5, x + ox, y + oy, 19.2f, 0, c, 0.3f); // splash
            // The splash starts 0.27 s after its strike, near the end of the strike's 0.32 s life,
            // so it appears where the strike lands.
            burst.t = fall.t - 0.27f;  // lands as it explodes
            effects.add(burst);
        }
    }

    /** Is a portal NPC within one tile of this tile? */
    private boolean nearPortal(int x, int y) {
        for (Avatar a : avatars.values()) {
            if ("npc_portal".equals(a.kind)
                    && Math.abs(a.tileX - x) <= 1 && Math.abs(a.tileY - y) <= 1) return true;
        }
        return false;
    }

    private void drawAvatars() {
        // z-sort: farther (higher y) first, nearer drawn on top.
        java.util.List<Avatar> sorted = new java.util.ArrayList<>(avatars.values());
        sorted.sort((p, q) -> {
            // Sorts by descending drawY, so rows higher on the map are drawn first and nearer ones
            // paint over them. On a tie, Boolean.compare puts false first, so a portal (negated
            // test false) sorts ahead of everything else on that row and ends up behind it.
            int c = Float.compare(q.drawY, p.drawY);
            if (c != 0) return c;
            // tie: portals draw behind other avatars on the same row
            return Boolean.compare(!"npc_portal".equals(p.kind), !"npc_portal".equals(q.kind));
        });
        // Props interleave with avatars at their sort depth.
        props.sort((p, q) -> Integer.compare(q[2], p[2]));
        int pi = 0;
        // NPCs standing on house blocks aren't drawn, nor concealed avatars.
        sorted.removeIf(a -> a.isNpc() && houseBlockAt(a.tileX, a.tileY));
        sorted.removeIf(this::concealed);
        for (Avatar a : sorted) {
            // farther props paint behind this avatar
            while (pi < props.size() && props.get(pi)[2] > a.drawY + 0.01f) drawProp(props.get(pi++));
            boolean moving = a.drawX != a.tileX || a.drawY != a.tileY;
            // 2-frame walk stride, phased per avatar so a crowd doesn't pump
            // in lockstep (frame only meaningful while actually moving).
            int frame = moving ? ((int) Math.floor((a.drawX + a.drawY) * 2f)) & 1 : 0;
            Texture tex = a.isPlayer() ? game.art.character(a.cls, a.outfit, a.facing, frame)
                    : a.isNpc() ? game.art.npc(a.kind)
                    : game.art.creature(a.kind, a.facing, a.faceLeft);
            Texture portal = "npc_portal".equals(a.kind) ? game.art.portalFrame(time) : null;
            if (portal != null) tex = portal;
            Texture[] strike = a.attackT > 0 ? attackFramesOf(a) : null;
            // keep the walk cycle briefly after arrival (walkHold) so steps
            // don't snap to idle between consecutive moves
            boolean walking = strike == null && (moving || a.walkHold > 0);
            Texture[] walk = null;
            if (strike == null && walking) {
                if (a.isPlayer()) walk = game.art.walkFrames(a.cls, a.facing);
                else if (!a.isNpc()) walk = game.art.creatureWalkFrames(a.kind, a.facing, a.faceLeft);
            }
            // swing pose while attacking, chosen by attack progress
            if (strike != null) {
                // attackT counts down from attackLen, so p rises from 0 toward 1. For example,
                // attackLen 0.4 and attackT 0.1 give p = 0.75, which is index 3 of 4 frames. The
                // min clamp keeps the index inside the array.
                float p = 1f - a.attackT / a.attackLen;
                tex = strike[Math.min(strike.length - 1, (int) (p * strike.length))];
            } else if (walk != null) // walk cycle by distance walked
                tex = walk[Math.floorMod((int) Math.floor(a.walked * walk.length / 2f), walk.length)];
            drawAnimated(a, tex, moving && walk == null && strike == null, strike != null);
        }
        // remaining props (nearest), drawn over everything farther away
        while (pi < props.size()) drawProp(props.get(pi++));
        drawEffects();

        BitmapFont nf = game.font;
        // Names never scale below 0.6, however small the chat text is in world units.
        float ns = Math.max(chatSizeInWorld(), NAME_MIN_SCALE);
        nf.getData().setScale(ns);
        for (Avatar a : sorted) {
            float cx = a.drawX * 32 + 16;
            // Anchor labels above THIS avatar's frame (real sprite top) and its
            // actual scale, so tall/large creatures keep name + level readable.
            Texture look = a.isPlayer() ? game.art.character(a.cls, a.outfit, a.facing, 0)
                    : a.isNpc() ? game.art.npc(a.kind)
                    : game.art.creature(a.kind, a.facing, a.faceLeft);
            float fs = fit(a);
            // The label anchor is at least one tile above the avatar's feet, even for sprites
            // shorter than 32 px.
            float top = a.drawY * 32 + Math.max(32, look.getHeight() * fs - 4);
            drawAfflictions(a, cx, top);
            if (a.isCreature() && a.rank > 0) { // rank skull
                Texture sk = game.art.skull(a.rank);
                if (sk != null) {
                    float headTop = a.drawY * 32 + Math.max(28.8f, look.getHeight() * fs - 2);
                    // skull left of the creature, offset by its size
                    float sx = cx - Math.max(10, look.getWidth() * fs * 0.25f) - 12;
                    if (Labyrinths.isBoss(a.rank)) { // labyrinth boss: bigger skull
                        game.batch.draw(sk, sx - 4, headTop - 4, 18, 26);
                    } else {
                        game.batch.draw(sk, sx, headTop - 4, 14, 14);
                    }
                }
            }
            if (a.isCreature()) { // name and health bar at the creature's right (pet or not)
                float right = cx + Math.max(14, look.getWidth() * fs * 0.3f) + 2;
                float midY = a.drawY * 32 + Math.max(22.4f, look.getHeight() * fs * 0.7f);
                // Non-pet creatures of rank 4 or 5 get the black name style. Otherwise pets are
                // green, rank 3 is pink and the rest use the danger color.
                if (a.isPet() || !(a.rank == 4 || a.rank == 5)) {
                    String lt = a.name + " [" + a.level + "]";
                    drawOutlinedLeft(nf, lt, right, midY + 4, a.isPet() ? new Color(0.55f, 1f, 0.55f, 1f)
                            : a.rank == 3 ? new Color(1f, 0.55f, 0.95f, 1f) : dangerColor(a.level));
                } else drawBlackName(a.name + " [" + a.level + "]", right, midY + 4);
                drawHealthBar(right, midY - 10, 34, 4, a.hp / (float) a.maxHp);
                // Creatures skip the centered bar and label below, since their name and bar are
                // placed at their right.
                continue;
            }
            boolean showBar = a.isCreature() || (a.isPlayer() && a.hp < a.maxHp);
            if (showBar) {
                drawHealthBar(cx - 14, top + 2, 28, 4, a.hp / (float) a.maxHp);
                top += 6;
            }
            if (a.isNpc()) {
                drawOutlined(nf, a.name, cx, top + 12, new Color(0.55f, 0.85f, 1f, 1f));
                // The questStep < 4 check keeps the Quests.GOAL lookup in range. The icon shows
                // "!" until progress reaches the goal, then "?".
                if (a.kind.equals("npc_guide") && questStep < 4) {
                    boolean ready = questProgress >= Quests.GOAL[questStep];
                    nf.getData().setScale(ns * 1.8f);
                    float bob = com.badlogic.gdx.math.MathUtils.sin(time * 4) * 2; // cute idle float
                    drawOutlined(nf, ready ? "?" : "!", cx, top + 44 + bob,
                            ready ? new Color(0.4f, 1f, 0.4f, 1f) : com.badlogic.gdx.graphics.Color.GOLD);
                    nf.getData().setScale(ns);
                }
                drawOutlined(nf, a.kind.equals("npc_guide") ? "(click to talk)"
                : a.kind.equals("npc_chest") ? "(click to open)"
                : a.kind.equals("npc_trainer") ? "(click to learn skills)"
                : a.kind.equals("npc_portal") ? "(walk in to travel)"
                : a.kind.startsWith("npc_god_") ? "(click to pray)"
                : Protocol.isShopKind(a.kind) ? "(click to trade)"
                : a.kind.equals("npc_store") ? "(click for storage)"
                : a.kind.equals("npc_dungeon") ? "(click for dungeons)"
                : a.kind.equals("npc_guild") ? "(click for guilds)"
                : a.kind.equals("npc_trade") ? "(click for help)" : "(click to travel)", cx, top + 26,
                        new Color(0.8f, 0.8f, 0.8f, 1f));
            } else {
                // GM names are shown without a level.
                String label = (a.isPlayer() && isGmName(a.name)) ? a.name : a.name + " [" + a.level + "]";
                if (a.isPlayer() && a.guildTag != null && !a.guildTag.isEmpty())
                    label = "[" + a.guildTag + "] " + label;
                Color color = a.isPlayer() && isGmName(a.name) ? GM_NAME_COLOR
                        : a.id == myId ? com.badlogic.gdx.graphics.Color.GOLD
                        : partyIds.contains(a.id) ? new Color(0.5f, 0.8f, 1f, 1f)
                        : a.isPlayer() ? new Color(0.75f, 1f, 0.75f, 1f) : dangerColor(a.level);
                drawOutlined(nf, label, cx, top + 12, color);
                if (afkIds.contains(a.id)) {
                    layout.setText(nf, label);
                    // left is 4 px short of the name's left edge. The AFK text is centered half
                    // its width further left so it ends at that point, and the skull goes just
                    // beyond it.
                    float left = cx - layout.width / 2 - 4;
                    layout.setText(nf, "AFK");
                    float afkW = layout.width;
                    drawOutlined(nf, "AFK", left - afkW / 2, top + 12, AFK_COLOR);
                    Texture sk = game.art.skull(2); // skull icon beside the AFK tag
                    if (sk != null) {
                        game.batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                        game.batch.draw(sk, left - afkW - 16, top + 1, 13, 13);
                    }
                }
                if (a.title != null) {
                    nf.getData().setScale(ns * 0.9f);
                    drawOutlined(nf, "<" + a.title.text + ">", cx, top + 24, com.badlogic.gdx.graphics.Color.valueOf(a.title.color));
                    nf.getData().setScale(ns);
                }
                if (a.bubble != null && a.bubbleLeft > 0) {
                    nf.getData().setScale(ns);
                    drawOutlined(nf, a.bubble, cx, top + (a.title != null ? 35 : 24), Color.YELLOW);
                    nf.getData().setScale(ns);
                }
            }
        }
        // The font is shared, so its scale is reset to 1 after the name pass.
        nf.getData().setScale(1f);
    }

    /** Is this a GM name ("gm", "gm-…" or "gm …", any case)? */
    private static boolean isGmName(String name) {
        String n = name.toLowerCase();
        // Matching is case-insensitive, and name must not be null.
        return n.equals("gm") || n.startsWith("gm-") || n.startsWith("gm ");
    }
    private static final Color GM_NAME_COLOR = new Color(1f, 0.25f, 0.22f, 1f);
    private static final Color AFK_COLOR = new Color(1f, 0.3f, 0.25f, 1f);
    /** Minimum label scales: 0.6× for name tags, 0.85× for floating text. */
    private static final float NAME_MIN_SCALE = 0.6f;
    private static final float FLOAT_MIN_SCALE = 0.85f;
    private boolean gmLogin;

    private java.util.List<CodexCreature> codexCreatures;
    private static final int TYPHON_ROW = Integer.MIN_VALUE;  // bestiary sentinel (Typhon slot)
    private Map<Integer, List<String>> droppers;
    private String codexHover;

    /** Danger color for a creature name, by its level difference from yours. */
    private Color dangerColor(int creatureLevel) {
        int diff = creatureLevel - level;
        // Thresholds are on creature level minus yours: −10 or less is grey, −9 to 3 white, 4 to
        // 12 orange, and 13 or more red. For example, you at 20 and a creature at 30 give 10,
        // which is orange.
        if (diff <= -10) return new Color(0.65f, 0.65f, 0.65f, 1f);
        if (diff <= 3) return new Color(1f, 1f, 1f, 1f);
        if (diff <= 12) return new Color(1f, 0.65f, 0.25f, 1f);
        return new Color(1f, 0.3f, 0.25f, 1f);
    }

    /** Small health bar with a dark frame: green, then yellow, then red. */
    private void drawHealthBar(float x, float y, float w, float h, float frac) {
        // Clamped so a bar never draws wider than w or with a negative width.
        frac = MathUtils.clamp(frac, 0f, 1f);
        game.batch.setColor(0, 0, 0, 0.8f);
        game.batch.draw(game.white, x - 1, y - 1, w + 2, h + 2);
        // Green above half, yellow above a quarter, red otherwise.
        if (frac > 0.5f) game.batch.setColor(0.2f, 0.85f, 0.25f, 1f);
        else if (frac > 0.25f) game.batch.setColor(0.95f, 0.8f, 0.15f, 1f);
        else game.batch.setColor(0.9f, 0.2f, 0.15f, 1f);
        game.batch.draw(game.white, x, y, w * frac, h);
        game.batch.setColor(Color.WHITE);
    }

    /** Font scale in world units that matches the UI chat text size on screen. */
    private float chatSizeInWorld() {
        float sw = worldView.getScreenWidth();
        // Screen width can be 0, for example while minimized. Falling back to 1 avoids a division
        // by zero.
        float worldPerPixel = sw > 0 ? worldView.getWorldWidth() / sw : 1f;
        // For example, a 640-unit-wide world on 1280 pixels gives 0.5, and with 1 UI unit per
        // pixel this returns 0.45. The 0.6 floor then applies for name tags.
        return 0.9f * uiView.getUnitsPerPixel() * worldPerPixel;
    }
}
