package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.Dungeons;
import mygame.shared.Islands;
import mygame.shared.Labyrinths;
import mygame.shared.MapData;
import mygame.shared.Protocol;

public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();
    private MapData map;
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();
    private boolean teleportMode;
    private int dungeonInside;
    private final List<Integer> partyIds;
    private int targetId;
    private int level;
    private Texture minimap;
    private boolean bigMap;
    private int zoneFloor;
    private String zoneName;
    private float mapZoom;
    private float mapCenterX;
    private float mapCenterY;
    private final float[] minimapRect;
    private final List<float[]> mapButtonRects;
    private final List<Runnable> mapButtonActions;
    private float time;
    private final List<Effect> effects;

    private void drawWorldMap(float x, float y, float scale, boolean labels) {
        game.batch.setColor(Color.WHITE);
        game.batch.draw(minimap, x, y, map.width * scale, map.height * scale);
        float dot = Math.max(3f, scale * 1.6f);
        for (Avatar a : avatars.values()) {
            // Travel Ports in cyan, other players in green.
            if (a.kind.startsWith("npc_port_")) game.batch.setColor(0.3f, 0.9f, 1.0f, 1f);
            else if (!a.isPlayer() || a.id == myId) continue;
            else game.batch.setColor(0.4f, 1f, 0.4f, 1f);
            game.batch.draw(game.white, x + a.tileX * scale - dot / 2, y + a.tileY * scale - dot / 2, dot, dot);
        }
        Avatar me = avatars.get(myId);
        if (me != null) {
            // (int)(time * 3) changes every third of a second, so the marker switches colour three
            // times a second.
            boolean blink = ((int) (time * 3)) % 2 == 0;
            float d = dot + 2;
            game.batch.setColor(0, 0, 0, 1);
            // A black square 1 px larger on each side, drawn first, forms the outline around the
            // marker.
            game.batch.draw(game.white, x + me.drawX * scale - d / 2 - 1, y + me.drawY * scale - d / 2 - 1, d + 2, d + 2);
            game.batch.setColor(blink ? Color.YELLOW : Color.WHITE);
            game.batch.draw(game.white, x + me.drawX * scale - d / 2, y + me.drawY * scale - d / 2, d, d);
        }
        game.batch.setColor(Color.WHITE);
        if (labels) for (Avatar a : avatars.values()) {
            if (!a.kind.startsWith("npc_port_")) continue;
            // The text after "npc_port_" in the kind is used as the island id. A port whose island
            // is not found gets no label.
            Islands.Island isl = Islands.get(Protocol.toInt(a.kind.substring("npc_port_".length()), 0));
            if (isl == null) continue;
            float lx = x + a.tileX * scale, ly = y + a.tileY * scale;
            drawOutlined(isl.name, lx, ly + 34, Color.WHITE);
            drawOutlined("Lv " + isl.level + "  -  " + isl.cost + " gold", lx, ly + 18,
                level >= isl.level ? new Color(1f, 0.85f, 0.2f, 1f) : new Color(1f, 0.5f, 0.45f, 1f));
        }
    }

    /** Opens the big map at 100% zoom, centred on the map. */
    private void openBigMap() {
        bigMap = true;
        mapZoom = 1.0f;
        Avatar me = avatars.get(myId);
        // mapZoom was just set to 1, so this always takes the map centre, even when the player
        // exists.
        mapCenterX = me != null && mapZoom > 1 ? me.drawX : map.width / 2f;
        mapCenterY = me != null && mapZoom > 1 ? me.drawY : map.height / 2f;
    }

    /** Pixels per tile on the big map, so its window fits the UI view with margins. */
    private float mapScale() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // The margins of 80 px across and 110 px down leave room for the top and bottom strips. At
        // 1280×720 a non-GM gets min(1200/50, 610/50) = 12.2 px per tile.
        return Math.min((W - 80) / bigMapW(), (H - 110) / bigMapH());
    }
    // Zooming is not supported: the big map always shows its whole window.
    private void zoomMap(float factor, int screenX, int screenY) {}
    // Keeps the big map's centre inside the map.
    private void clampMapCenter() {
        mapCenterX = MathUtils.clamp(mapCenterX, 0, map.width);
        mapCenterY = MathUtils.clamp(mapCenterY, 0, map.height);
    }
    /** A small clickable button on the big map (unprojects the mouse into the UI view). */
    private void mapButton(String label, float x, float y, float w, float h, Runnable action) {
        // Mouse coordinates are in screen pixels with y pointing down. Unprojecting puts them in
        // the UI view's coordinates, where the button rects live.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float[] r = {x, y, w, h};
        boolean hover = inside(r, tmp.x, tmp.y);
        game.batch.setColor(hover ? new Color(0.3f, 0.36f, 0.55f, 1f) : new Color(0.16f, 0.18f, 0.28f, 0.95f));
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.5f, 0.5f, 0.65f, 1f); rectOutline(x, y, w, h, 1);
        game.batch.setColor(Color.WHITE);
        // One-character labels such as "X" are drawn larger and set 10 px up instead of 6.
        game.font.getData().setScale(label.length() == 1 ? 1.6f : 0.9f);
        layout.setText(game.font, label);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, label, x + (w - layout.width) / 2, y + h / 2 + (label.length() == 1 ? 10 : 6));
        // The font is shared, so its scale goes back to 1 after every label.
        game.font.getData().setScale(1);
        // The rect and action are added together so the two lists stay the same length and in
        // step.
        mapButtonRects.add(r); mapButtonActions.add(action);
    }
    /** Minimap in the top-right corner. */
    private void drawMinimap() {
        // The map sits 10 px from the right edge and 28 px from the top, leaving room for its
        // label.
        drawMinimapAt(uiView.getWorldWidth() - 200 - 10, uiView.getWorldHeight() - 200 - 28, 200);
    }

    /** Draw a size×size minimap at (x, y): a 30×30-tile window around the player from the
     *  shared {@code minimap} texture, with player/creature/NPC dots and a location label. */
    private void drawMinimapAt(float x, float y, float size) {
        float scale = size / 30f;
        minimapRect[0] = x; minimapRect[1] = y; minimapRect[2] = size; minimapRect[3] = size;
        game.batch.setColor(0, 0, 0, 0.6f);
        // The backdrop reaches 24 px above the map to hold the label drawn at y + size + 18.
        game.batch.draw(game.white, x - 4, y - 4, size + 8, size + 28); // backdrop with label space
        Avatar me = avatars.get(myId);
        // Adding 0.5 centres on the tile rather than its corner. With no local avatar, the window
        // centres on the map.
        float cxT = me == null ? map.width / 2f : me.drawX + 0.5f, cyT = me == null ? map.height / 2f : me.drawY + 0.5f;
        int half = 15;
        // Keeps the 30-tile window inside the map. With map width 100 and the player at drawX
        // 95.2, round(95.7) - 15 = 81 is capped to 70. A map narrower than 30 gives a negative
        // cap, and the outer max then pins left at 0.
        int left = Math.max(0, Math.min(Math.round(cxT) - half, map.width - 30));
        int bottom = Math.max(0, Math.min(Math.round(cyT) - half, map.height - 30));
        // srcY flipped: the texture's rows run top to bottom.
        int srcY = map.height - (bottom + 30);
        game.batch.setColor(Color.WHITE);
        game.batch.draw(minimap, x, y, size, size, left, srcY, 30, 30, false, false);
        float dot = Math.max(3f, scale * 0.8f);
        for (Avatar a : avatars.values()) {
            if (a.id == myId) continue;
            if (concealed(a)) continue;
            float ax = a.drawX + 0.5f - left, ay = a.drawY + 0.5f - bottom;
            // Dots outside the 30-tile window are skipped rather than clamped to its edge.
            if (ax < 0 || ay < 0 || ax > 30 || ay > 30) continue;
            if (a.kind.startsWith("npc_port_")) game.batch.setColor(0.3f, 0.9f, 1.0f, 1f);
            else if ("npc_portal".equals(a.kind)) game.batch.setColor(0.85f, 0.4f, 1.0f, 1f);
            else if (a.isNpc()) game.batch.setColor(1.0f, 0.9f, 0.4f, 1f);
            else if (a.isPlayer()) {
                game.batch.setColor(partyIds.contains(a.id) ? new Color(0.5f, 0.8f, 1f, 1f) : new Color(0.4f, 1f, 0.4f, 1f));
            }
            else game.batch.setColor(0.95f, 0.25f, 0.2f, 1f);
            game.batch.draw(game.white, x + ax * scale - dot / 2, y + ay * scale - dot / 2, dot, dot);
        }
        if (me != null) {
            boolean blink = ((int) (time * 3)) % 2 == 0;
            float d = dot + 3, mx = x + (cxT - left) * scale, my = y + (cyT - bottom) * scale;
            game.batch.setColor(0, 0, 0, 1);
            game.batch.draw(game.white, mx - d / 2 - 1, my - d / 2 - 1, d + 2, d + 2);
            game.batch.setColor(blink ? Color.YELLOW : Color.WHITE);
            game.batch.draw(game.white, mx - d / 2, my - d / 2, d, d);
        }
        game.batch.setColor(0.45f, 0.45f, 0.6f, 1f);
        rectOutline(x - 1, y - 1, size + 2, size + 2, 1);
        game.batch.setColor(Color.WHITE);
        // location label above the minimap
        Islands.Island here = me == null ? null : Islands.get(islandAt(me.tileX, me.tileY));
        game.font.getData().setScale(0.8f); game.font.setColor(Color.GOLD);
        // Label precedence is a negative zone floor (zone name and floor), then the dungeon the
        // player is inside, then the island, then "At sea".
        game.font.draw(game.batch, zoneFloor < 0 ? zoneName + " (" + zoneFloor + ")"
            : dungeonInside >= 0 ? Dungeons.get(dungeonInside).name() : here == null ? "At sea" : here.name, x, y + size + 18);
        game.font.setColor(Color.GRAY);
        String mapHint = Touch.on() ? "Tap: world map" : keys().name(Keybinds.Action.MAP) + ": world map";
        layout.setText(game.font, mapHint);
        // Right-aligned beside the zone label.
        if (zoneFloor >= 0) game.font.draw(game.batch, mapHint, x + size - layout.width, y + size + 18);
        game.font.getData().setScale(1); game.font.setColor(Color.WHITE);
    }
    /** The big map window's width in tiles: the whole map for a GM, 50 for everyone else. */
    private int bigMapW() { return isGm() ? map.width : 50; }
    /** The big map window's height in tiles: the whole map for a GM, 50 for everyone else. */
    private int bigMapH() { return isGm() ? map.height : 50; }

    /** Full-screen map over the game; GMs also get a Teleport button. */
    private void drawBigMap() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        game.batch.setColor(0, 0, 0, 0.8f);
        game.batch.draw(game.white, 0, 0, W, H);
        Avatar me = avatars.get(myId);
        // Bottom-left tile of the visible window.
        int[] win = bigMapWindow(me);
        int left = win[0], bottom = win[1];
        int n = bigMapW(), nh = bigMapH();
        float scale = mapScale();
        // The centre is recomputed from the window every frame, so any earlier value of
        // mapCenterX/Y is overwritten here.
        mapCenterX = left + n / 2f; mapCenterY = bottom + nh / 2f;
        float x0 = W / 2 - n / 2f * scale, y0 = H / 2 - nh / 2f * scale;
        float size = n * scale, sizeH = nh * scale;
        // srcY flipped: the texture's rows run top to bottom.
        int sx = Math.max(0, left), sy = Math.max(0, bottom), ex = Math.min(map.width, left + n), ey = Math.min(map.height, bottom + nh);
        game.batch.setColor(Color.WHITE);
        // When the window and the map do not overlap, nothing is drawn, which avoids a zero or
        // negative source size.
        if (ex > sx && ey > sy) {
            int srcY = map.height - ey;
            game.batch.draw(minimap, x0 + (sx - left) * scale, y0 + (sy - bottom) * scale, (ex - sx) * scale, (ey - sy) * scale,
                sx, srcY, ex - sx, ey - sy, false, false);
        }
        // GMs see the whole map at a smaller scale, so their minimum dot is 3 px instead of 4.
        float dot = Math.max(isGm() ? 3f : 4f, scale * 0.8f);
        for (Avatar a : avatars.values()) {
            if (a.id == myId) continue;
            // Concealed avatars stay hidden here too.
            if (concealed(a)) continue;
            float ax = a.drawX + 0.5f - left, ay = a.drawY + 0.5f - bottom;
            if (ax < 0 || ay < 0 || ax > n || ay > nh) continue;
            if (a.kind.startsWith("npc_port_")) game.batch.setColor(0.3f, 0.9f, 1.0f, 1f);
            else if ("npc_portal".equals(a.kind)) game.batch.setColor(0.85f, 0.4f, 1.0f, 1f);
            else if (a.isNpc()) game.batch.setColor(1.0f, 0.9f, 0.4f, 1f);
            else if (a.isPlayer()) {
                game.batch.setColor(partyIds.contains(a.id) ? new Color(0.5f, 0.8f, 1f, 1f) : new Color(0.4f, 1f, 0.4f, 1f));
            }
            else if (a.isPet()) game.batch.setColor(0.55f, 1.0f, 0.55f, 1f);
            else game.batch.setColor(0.95f, 0.25f, 0.2f, 1f);
            game.batch.draw(game.white, x0 + ax * scale - dot / 2, y0 + ay * scale - dot / 2, dot, dot);
        }
        // GMs see players' names and levels over their dots.
        if (isGm()) for (Avatar a : avatars.values()) {
            if (!a.isPlayer() || a.id == myId || concealed(a)) continue;
            float ax = a.drawX + 0.5f - left, ay = a.drawY + 0.5f - bottom;
            if (ax < 0 || ay < 0 || ax > n || ay > nh) continue;
            drawOutlined(a.name + " [" + a.level + "]", x0 + ax * scale, y0 + ay * scale + 16,
                partyIds.contains(a.id) ? new Color(0.5f, 0.8f, 1f, 1f) : new Color(0.5f, 1f, 0.5f, 1f));
        }
        // GMs also see bosses, marked with a skull.
        if (isGm()) for (Avatar a : avatars.values()) {
            // Pets and non-boss ranks are excluded, so only boss creatures get a skull.
            if (!a.isCreature() || a.isPet() || !Labyrinths.isBoss(a.rank)) continue;
            float ax = a.drawX + 0.5f - left, ay = a.drawY + 0.5f - bottom;
            if (ax < 0 || ay < 0 || ax > n || ay > nh) continue;
            float px = x0 + ax * scale, py = y0 + ay * scale;
            game.batch.setColor(Color.WHITE);
            game.batch.draw(game.art.skull(a.rank), px - 9, py - 9, 18, 18);
            drawOutlined(a.name + " [" + a.level + "]", px, py + 24, new Color(1f, 0.55f, 0.95f, 1f));
        }
        if (me != null) {
            boolean blink = ((int) (time * 3)) % 2 == 0;
            float d = dot + 4, mx = x0 + (me.drawX + 0.5f - left) * scale, my = y0 + (me.drawY + 0.5f - bottom) * scale;
            game.batch.setColor(0, 0, 0, 1);
            game.batch.draw(game.white, mx - d / 2 - 1, my - d / 2 - 1, d + 2, d + 2);
            game.batch.setColor(blink ? Color.YELLOW : Color.WHITE);
            game.batch.draw(game.white, mx - d / 2, my - d / 2, d, d);
        }
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x0 - 2, y0 - 2, size + 4, sizeH + 4, 2);
        // Dark strips: the title and close button on top, the hint at the bottom.
        game.batch.setColor(0.03f, 0.04f, 0.08f, 0.85f);
        game.batch.draw(game.white, 0, H - 34, W, 34);
        game.batch.draw(game.white, 0, 0, W, 28);
        game.batch.setColor(Color.WHITE);
        String where;
        if (zoneFloor < 0) where = zoneName + "  (Floor " + zoneFloor + ")";
        else { Islands.Island isl = me == null ? null : Islands.get(islandAt(me.tileX, me.tileY)); where = isl != null ? isl.name : "Map"; }
        game.font.getData().setScale(1.4f);
        drawOutlined(where, W / 2, H - 8, Color.GOLD);
        game.font.getData().setScale(0.85f);
        // A non-GM window is 50 × 50, so n stands for both sides.
        String winSize = (isGm() ? "GM: the whole of this map." : "The " + n + " x " + n + " tiles around you.");
        drawOutlined(winSize + "   You = blinking square, blue = Travel Ports, green = players, red = creatures."
            + "   " + keys().name(Keybinds.Action.MAP) + " or Esc: close", W / 2, 20, Color.LIGHT_GRAY);
        game.font.getData().setScale(1);
        // Clearing before the buttons are drawn means only this frame's buttons are clickable.
        // Index i of mapButtonRects pairs with index i of mapButtonActions.
        mapButtonRects.clear(); mapButtonActions.clear();
        float bx = W - 58, by = H / 2 + 40;
        mapButton("X", W - 44, H - 30, 34, 26, () -> bigMap = false);
        if (isGm()) {
            mapButton(teleportMode ? "Cancel" : "Teleport", bx - 46, by - 240, 90, 34,
                () -> teleportMode = !teleportMode);
            if (teleportMode) {
                game.font.getData().setScale(1);
                drawOutlined("Click anywhere on the map to teleport there", W / 2, H - 40, new Color(0.4f, 0.95f, 1f, 1f));
            }
        }
    }

    /** Bottom-left tile of the big map's window: the origin for a GM, for everyone else a
     *  50×50 window centred on the player and kept inside the map. */
    private int[] bigMapWindow(Avatar me) {
        if (isGm()) return new int[] { 0, 0 };
        int n = 50;
        float cx = me == null ? map.width / 2f : me.drawX + 0.5f, cy = me == null ? map.height / 2f : me.drawY + 0.5f;
        int minX = 0, maxX = map.width, minY = 0, maxY = map.height;
        int left = Math.round(cx) - n / 2, bottom = Math.round(cy) - n / 2;
        // A map no larger than the window is centred; otherwise the window is clamped to the map.
        left = maxX - minX <= n ? minX + (maxX - minX - n) / 2 : Math.max(minX, Math.min(left, maxX - n));
        bottom = maxY - minY <= n ? minY + (maxY - minY - n) / 2 : Math.max(minY, Math.min(bottom, maxY - n));
        return new int[] { left, bottom };
    }

    private void drawShore(int x, int y) {
        // The foam alpha swings between 0.30 and 0.60. Its phase shifts with tile position so the
        // shoreline ripples instead of flashing in unison.
        float a = (0.45f + 0.15f * MathUtils.sin(time * 2 + x * 0.7f + y * 0.3f));
        game.batch.setColor(0.85f, 0.95f, 1f, a);
        // Foam is drawn on each edge of the tile that faces land: 4 px on the top edge, 3 px on
        // the others.
        if (isLand(x, y + 1)) game.batch.draw(game.white, x * 32, y * 32 + 32 - 4, 32f, 4f);
        if (isLand(x, y - 1)) game.batch.draw(game.white, x * 32, y * 32, 32f, 3f);
        if (isLand(x - 1, y)) game.batch.draw(game.white, x * 32, y * 32, 3f, 32f);
        if (isLand(x + 1, y)) game.batch.draw(game.white, x * 32 + 32 - 3, y * 32, 3f, 32f);
        game.batch.setColor(Color.WHITE);
    }

    private boolean isLand(int x, int y) {
        // Any in-bounds tile other than water ('~') is land.
        return x >= 0 && y >= 0 && x < map.width && y < map.height && map.get(x, y) != '~';
    }

    private void drawTargetMarker() {
        Avatar t = avatars.get(targetId);
        if (t == null) return;
        float x = t.drawX * 32f, y = t.drawY * 32f;
        // The alpha pulses between 0.30 and 1.0 at about 1.3 cycles per second.
        float pulse = 0.65f + 0.35f * MathUtils.sin(time * 8);
        game.batch.setColor(1f, 0.15f, 0.1f, pulse);
        rectOutline(x, y, 32f, 32f, 2);
        game.batch.setColor(Color.WHITE);
    }

    /**
     * All four strips lie inside the w × h rectangle, each t thick.
     */
    private void rectOutline(float x, float y, float w, float h, float t) {
        game.batch.draw(game.white, x, y, w, t);
        game.batch.draw(game.white, x, y + h - t, w, t);
        game.batch.draw(game.white, x, y, t, h);
        game.batch.draw(game.white, x + w - t, y, t, h);
    }

    private static final class Effect {
        final int type; final float x0, y0, x1, y1, life; final Color color; float t;
        // type 7 is the magic bolt made by castBolt; a negative t delays the effect.
        Effect(int type, float x0, float y0, float x1, float y1, Color color, float life) {
            this.type = type; this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1; this.color = color; this.life = life;
        }
    }

    /** An avatar's attack frames (player class / creature kind), or null for an NPC. */
    private Texture[] attackFramesOf(Avatar a) {
        if (a.isPlayer()) return game.art.attackFrames(a.cls, a.facing);
        if (a.isNpc()) return null;
        return game.art.creatureAttackFrames(a.kind, a.facing, a.faceLeft);
    }

    /** Colour for a damage-over-time kind. */
    private static Color dotColor(String kind) {
        // Any other kind, null included, is coloured green.
        return "burn".equals(kind) ? new Color(1f, 0.55f, 0.15f, 1f)
            : "curse".equals(kind) ? new Color(0.75f, 0.45f, 1f, 1f)
            : new Color(0.55f, 1f, 0.3f, 1f);
    }

    /** Turns the caster toward the target, starts its attack animation and sends a bolt
     *  of the given colour from the caster to the target. */
    private void castBolt(Avatar caster, Avatar target, Color color) {
        float dx = target.drawX - caster.drawX, dy = target.drawY - caster.drawY;
        // The length is floored at 0.01 so the direction division cannot divide by zero when
        // caster and target overlap. The direction is then (0, 0).
        float len = Math.max(0.01f, (float) Math.sqrt(dx * dx + dy * dy));
        // A tie between |dx| and |dy| resolves to a horizontal facing.
        caster.facing = Math.abs(dx) >= Math.abs(dy)
            ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W) : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        // faceLeft changes only when there is real horizontal offset, so a straight vertical shot
        // keeps the previous flip.
        if (Math.abs(dx) > .01f) caster.faceLeft = dx < 0;
        Texture[] anim = attackFramesOf(caster);
        // Each frame lasts 0.06 s, capped at 0.6 s: 8 frames give 0.48 s and 12 or more give 0.6
        // s. An avatar without frames gets 0.30 s.
        caster.attackLen = anim != null ? Math.min(0.6f, anim.length * 0.06f) : 0.30f;
        caster.attackT = caster.attackLen; caster.attackDx = dx / len; caster.attackDy = dy / len;
        // For 32-px tiles, +16 is the horizontal centre. The bolt leaves at 0.7 of the tile height
        // (22.4) and lands at 0.6 (19.2).
        float ax = caster.drawX * 32f + 16f, ay = caster.drawY * 32f + 22.4f;
        float tx = target.drawX * 32f + 16f, ty = target.drawY * 32f + 19.2f;
        // A negative t holds the bolt back while the attack animation plays.
        Effect bolt = new Effect(7, ax, ay, tx, ty, color, 0.42f);
        // The delay is 40% of the attack length, for example -0.192 for a 0.48 s attack.
        bolt.t = -caster.attackLen * 0.4f;
        effects.add(bolt);
    }
}
