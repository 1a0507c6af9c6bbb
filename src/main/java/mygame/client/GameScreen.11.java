package mygame.client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mygame.shared.Items;
import mygame.shared.MapData;
import mygame.shared.Protocol;

public final class GameScreen extends ScreenAdapter {

    private static final float ATTACK_TIME = 0.30f;
    private static final float HURT_TIME   = 0.22f;

    private final MyWorldGame game;
    private final OrthographicCamera worldCam = new OrthographicCamera();
    private final ExtendViewport worldView = new ExtendViewport(640, 480, worldCam);  // at least 640x480 world px, extended to fit the window

    /**
     * Scratch objects reused every frame; their contents do not survive between calls.
     */
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private MapData map;
    /**
     * Stays -1 until the player's id is known; no avatar has that key, so lookups return null.
     */
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();
    /** Terrain drawn beneath overlay tiles. */
    private char[][] underlay;

    /** A pickupable item lying on the ground. */
    private static final class GroundItem {
        final int id, itemId, x, y;
        GroundItem(int id, int itemId, int x, int y) {
            this.id = id; this.itemId = itemId; this.x = x; this.y = y;
        }
    }
    /** Items lying on the ground, by server id. */
    private final Map<Integer, GroundItem> groundItems;
    /** Connected areas of hut floor ({@code h} tiles) = the houses, numbered in the order they
     *  are found; the number picks the house's roof and picture. */
    private static final class House {
        final int fx0, fy0, fx1, fy1, number;   // floor tile rectangle + house number
        House(int fx0, int fy0, int fx1, int fy1, int number) {
            this.fx0 = fx0; this.fy0 = fy0; this.fx1 = fx1; this.fy1 = fy1; this.number = number;
        }
        boolean contains(int x, int y) {
            // Standing on the row just below the floor counts as inside, so the roof is already
            // hidden there.
            return x >= fx0 && x <= fx1 && y >= fy0 - 1 && y <= fy1;  // floor plus the row below it
        }
        boolean inFront(int x, int y) {
            // The centre column rounds to the left, e.g. fx0 = 3, fx1 = 6 gives column 4.
            return x == (fx0 + fx1) / 2 && y == fy0 - 1;
        }
        /** Inside the floor rectangle, without the row below it. */
        boolean inBlock(int x, int y) {
            return x >= fx0 && x <= fx1 && y >= fy0 && y <= fy1;
        }
    }
    private final List<House> houses;
    /** Minimap texture of the current map's terrain. */
    private Texture minimap;
    private int zoneIsland, zoneFloor;
    private boolean revealed;
    private final List<int[]> props;   // {tileX, tileY, depth row} of overlay props, drawn later in depth order
    /** A short-lived visual effect. */
    private static final class Effect {
        final int type;
        final float x0, y0, x1, y1;
        final Color color;
        float t; final float life;
        Effect(int type, float x0, float y0, float x1, float y1, Color color, float life) {
            this.type = type; this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.color = color; this.life = life;
        }
    }
    /** Draws the visible terrain tiles and collects the overlay props for depth-sorted drawing. */
    private void drawMap() {
        props.clear();
        float halfW = worldView.getWorldWidth() / 2f, halfH = worldView.getWorldHeight() / 2f;   // cull to the viewport
        // The range reaches one tile past each view edge. With the camera at x 400 and half width
        // 320: x0 = floor(80/32) - 1 = 1, x1 = ceil(720/32) + 1 = 24.
        int x0 = MathUtils.floor((worldCam.position.x - halfW) / 32f) - 1;
        int x1 = MathUtils.ceil((worldCam.position.x + halfW) / 32f) + 1;
        int y0 = MathUtils.floor((worldCam.position.y - halfH) / 32f) - 1;
        int y1 = MathUtils.ceil((worldCam.position.y + halfH) / 32f) + 1;
        Avatar meNow = avatars.get(myId);
        // Recomputed every frame from the local avatar's tile; it is false while that avatar is
        // unknown.
        revealed = meNow != null && MapData.isHidden(map.get(meNow.tileX, meNow.tileY));

        // Rows from the top down.
        for (int y = y1; y >= y0; y--) {
            // Upper rows are drawn first, so each lower row is painted over anything drawn above
            // it.
            for (int x = x0; x <= x1; x++) {
                boolean outside = x < 0 || y < 0 || x >= map.width || y >= map.height;
                // Cave zones (zoneFloor < 0) first try drawCaveTile; tiles it does not draw fall through.
                if (zoneFloor >= 0 || !drawCaveTile(outside ? '=' : map.get(x, y), x, y, outside)) {
                // In non-cave zones, tiles off the map draw as 'r'; cave zones first hand '=' to
                // drawCaveTile.
                char c = outside ? 'r' : map.get(x, y);
                if (c == 't' || c == 's') {
                    // Bridge tiles: lava ('s') or water ('t') underneath, then the bridge.
                    int isl = islandAt(x, y);
                    if (c == 's') {
                        Texture lava = game.art.islandLava(isl);
                        // Falls back to the generic lava tile when the island has no lava texture
                        // of its own.
                        game.batch.draw(lava != null ? lava : game.art.tile('L', x, y), x * 32, y * 32);
                    } else {
                        game.batch.draw(game.art.tile('~', x, y), x * 32, y * 32);
                        drawShore(x, y);
                    }
                    drawBridge(isl, x, y, x * 32, y * 32);
                } else if (Art.isOverlay(c)) {
                    // The terrain under an overlay is drawn first. Plaza goes through marbleAt so
                    // its edges follow its neighbours.
                    game.batch.draw(underlay[y][x] == '%' ? marbleAt(x, y) : game.art.tile(underlay[y][x], x, y),
                            x * 32, y * 32);
                    if (outside) {
                        game.batch.draw(game.art.overlay(c, x, y), x * 32, y * 32);
                    } else if (c == 'h') {
                        // One prop per house, at the floor tile with no floor to its left or below.
                        if (map.get(x - 1, y) != 'h' && map.get(x, y - 1) != 'h') props.add(new int[]{x, y, y});
                    } else if (c != 'F' || isFountainCentre(x, y)) {
                        // Fountains are added once, at their centre, sorted one row lower.
                        props.add(new int[]{x, y, c == 'F' ? y - 1 : y});
                    }
                } else {
                    boolean wall = !outside && (c == 'W' || c == 'w' || c == 'o');
                    // The batch colour persists across draws, so every tint set here is reset to
                    // white before the next tile.
                    if (wall) game.batch.setColor(wallTint(islandAt(x, y)));
                    Texture ground = (c == 'L' && !outside) ? game.art.islandLava(islandAt(x, y)) : null;
                    if (c == 'u' && !outside) ground = game.art.labyrinthFloor(labIsland(x, y), x, y);
                    if (c == 'O' || c == 'R') {   // stairs over the floor beside them;
                        // 'R' stands on labyrinth floor.
                        char under = (c == 'R' ? 'u' : map.get(x - 1, y));
                        game.batch.draw(under == 'u' ? game.art.labyrinthFloor(labIsland(x, y), x, y)
                                : game.art.tile(under, x, y), x * 32, y * 32);
                        // The stairs texture replaces the ground. 'O' takes the island's stairs,
                        // 'R' the labyrinth island's.
                        ground = game.art.stairs(c == 'O', c == 'O' ? islandAt(x, y) : labIsland(x, y));
                    }
                    if (c == 'X' && !outside) game.batch.setColor(rockTint(labIsland(x, y)));   // rock tint per island
                    if (c == '%' && ground == null) ground = marbleAt(x, y);   // plaza tile by its neighbours
                    game.batch.draw(ground != null ? ground : game.art.tile(c, x, y),
                            x * 32, y * 32);
                    if (c == 'X') game.batch.setColor(Color.WHITE);   // restore after rock tint
                    if (wall) game.batch.setColor(Color.WHITE);   // restore after wall tint
                    if (c == '~' && !outside) drawShore(x, y);
                }
            }
            }
        }
    }

    /** Marble plaza texture shaped by which of its four neighbours are plaza. */
    private Texture marbleAt(int x, int y) {
        // Neighbour order is above (y+1), below, left, right; tile rows count upward.
        return game.art.marble(x, y, plaza(x, y + 1), plaza(x, y - 1), plaza(x - 1, y), plaza(x + 1, y));
    }

    /** True for in-map tiles that are none of the listed non-plaza types. */
    private boolean plaza(int x, int y) {
        // Off-map neighbours count as non-plaza, so plaza at the map edge gets an edge shape.
        if (x < 0 || y < 0 || x >= map.width || y >= map.height) return false;
        char c = map.get(x, y);
        // Any tile type not in this exclusion list counts as plaza.
        return ".gm:*adv!^&$".indexOf(c) < 0 && c != '~' && c != ',' && c != '@';
    }

    /** Walk goal and ground items, then a hover label ("(click to pick up)") for the item under
     *  the cursor. */
    private void drawGroundItems() {
        drawWalkGoal();   // click-to-walk target
        for (GroundItem g : groundItems.values()) {
            Texture tex = game.art.item(g.itemId);
            // Items without a texture are not drawn, but they can still get the hover label below.
            if (tex == null) continue;
            game.batch.setColor(0f, 0f, 0f, 0.35f);
            // A 22×4 shadow strip centred under the icon: 5 + 22 + 5 = 32.
            game.batch.draw(game.white, g.x * 32 + 5, g.y * 32 + 1, 22, 4);
            game.batch.setColor(Color.WHITE);
            drawItemIcon(g.itemId, g.x * 32, g.y * 32,
                    32f);
        }
        // Skips the mouse lookup when nothing lies on the ground.
        if (groundItems.isEmpty()) return;
        // Converts the mouse's screen position (y down) to world coordinates; tmp is overwritten.
        worldView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        int tx = MathUtils.floor(tmp.x / 32f), ty = MathUtils.floor(tmp.y / 32f);
        GroundItem top = null;   // highest id on the tile wins the label
        for (GroundItem g : groundItems.values())
            if (g.x == tx && g.y == ty && (top == null || g.id > top.id)) top = g;
        if (top != null) {
            game.font.getData().setScale(0.85f);
            drawOutlined(Items.get(top.itemId).name + " (click to pick up)",
                    tx * 32 + 16f, ty * 32 + 32 + 8,
                    new Color(0.60f, 0.90f, 1.0f, 1f));
            game.font.getData().setScale(1f);
        }
    }

    /** Groups connected {@code h} floor tiles into houses, one bounding rectangle each. */
    private void computeHouses() {
        houses.clear();
        boolean[][] seen = new boolean[map.height][map.width];
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                // A tile marked seen can neither start a house nor join a second one.
                if (seen[y][x] || map.get(x, y) != 'h') continue;
                int x0 = x, x1 = x, y0 = y, y1 = y;
                ArrayDeque<int[]> q = new ArrayDeque<>();
                q.add(new int[]{x, y});
                seen[y][x] = true;
                while (!q.isEmpty()) {
                    int[] c = q.poll();
                    x0 = Math.min(x0, c[0]); x1 = Math.max(x1, c[0]);
                    y0 = Math.min(y0, c[1]); y1 = Math.max(y1, c[1]);
                    // Floor tiles join a house only through Protocol.Dir steps.
                    for (Protocol.Dir d : Protocol.Dir.values()) {
                        int nx = c[0] + d.dx, ny = c[1] + d.dy;
                        if (nx < 0 || ny < 0 || nx >= map.width || ny >= map.height
                                || seen[ny][nx] || map.get(nx, ny) != 'h') continue;
                        seen[ny][nx] = true;
                        q.add(new int[]{nx, ny});
                    }
                }
                // Numbers start at 0 in discovery order. The scan runs row by row from y = 0, so
                // the house with the lowest, then leftmost, first floor tile is house 0. The
                // rectangle is a bounding box, so an L-shaped floor also covers non-h tiles.
                houses.add(new House(x0, y0, x1, y1, houses.size()));
            }
        }
    }

    /** Shingled roof over every house that has no picture and that the player is not inside:
     *  shaded rows, a ridge beam, a sign for service houses and dark edges under the eaves. */
    private void drawRoofs() {
        Avatar me = avatars.get(myId);
        for (House h : houses) {
            if (game.art.housePicture(islandAt(h.fx0, h.fy0), h.number) != null
                    || me != null && h.contains(me.tileX, me.tileY)) continue;   // pictured houses draw elsewhere; inside shows the floor
            // The roof spans one tile beyond the floor on the left, right and top; its lowest row
            // is the floor's bottom row. A floor of 3..6 × 5..7 gives a roof of 2..7 × 5..8.
            int x0 = h.fx0 - 1, x1 = h.fx1 + 1, yLow = h.fy0, yHigh = h.fy1 + 1;  // eaves overhang
            float left = x0 * 32, width = (x1 - x0 + 1) * 32;
            // With yLow 5 and yHigh 8 this gives (5+8+1)/2 = 7, so rows 7 and 8 are shaded. The 10
            // px ridge beam is centred on the bottom edge of that row.
            int ridgeRow = (yLow + yHigh + 1) / 2;
            int isl = islandAt(h.fx0, h.fy0);
            Texture pic = game.art.housePicture(isl, h.number);
            if (pic != null) {
                float bottom = (yLow - 1) * 32, height = (yHigh - yLow + 3) * 32;
                game.batch.setColor(0f, 0f, 0f, 0.30f);   // ground shadow for the picture
                game.batch.draw(game.white, left + 6, bottom - 6, width - 4, 8);
                game.batch.setColor(Color.WHITE);
                game.batch.draw(pic, left - 4, bottom, width + 8, height);
                drawHouseSign(h, left + width / 2f, bottom + height * 0.42f);
                continue;
            }
            Texture t = game.art.roof(h.number, isl);
            for (int y = yLow; y <= yHigh; y++) {
                float shade = y >= ridgeRow ? 0.78f : 1f;   // rows from the ridge up are darker
                game.batch.setColor(shade, shade, shade, 1f);
                for (int x = x0; x <= x1; x++) game.batch.draw(t, x * 32, y * 32);
            }
            game.batch.setColor(Color.WHITE);
            game.batch.draw(game.art.roofRidge(h.number, isl), left, ridgeRow * 32 - 5, width, 10);
            // Sign for houses with a service keeper inside.
            if (npcIn(h, "npc_port_") != null) drawSign("TRAVEL", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, "npc_shop") != null) drawSign("WEAPONS", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, "npc_armor") != null) drawSign("ARMOR", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, "npc_potion") != null) drawSign("POTIONS", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, "npc_store") != null) drawSign("STORAGE", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, "npc_dungeon") != null) drawSign("DUNGEONS", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, "npc_guild") != null) drawSign("GUILD", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, "npc_trade") != null) drawSign("TRADE", left + width / 2f, (yLow + 1) * 32 + 2);
            game.batch.setColor(0f, 0f, 0f, 0.30f);   // shadow under the eave and along the sides
            game.batch.draw(game.white, left, yLow * 32 - 6, width, 6);
            game.batch.draw(game.white, left, yLow * 32, 2, (yHigh - yLow + 1) * 32);
            game.batch.draw(game.white, left + width - 2, yLow * 32, 2, (yHigh - yLow + 1) * 32);
            game.batch.setColor(Color.WHITE);
        }
    }

    private void drawHousePicture(House h) {
        Texture pic = game.art.housePicture(islandAt(h.fx0, h.fy0), h.number);
        if (pic == null) return;
        float bw = (h.fx1 - h.fx0 + 1) * 32, bl = h.fx0 * 32;
        float bb = h.fy0 * 32;
        // The picture is 16 px wider than the floor and centred on it (from bl - 8). It is 20 px
        // taller and starts 2 px below the floor. A 4×3 floor gives 144×116.
        float pw = bw + 16, ph = (h.fy1 - h.fy0 + 1) * 32 + 20;
        game.batch.setColor(0f, 0f, 0f, 0.30f);   // soft ground shadow for the picture
        game.batch.draw(game.white, bl + 2, bb - 5, bw - 4, 7);
        game.batch.setColor(Color.WHITE);
        game.batch.draw(pic, bl - 8, bb - 2, pw, ph);
        // The sign sits at 45% of the picture's height.
        drawHouseSign(h, bl + bw / 2f, bb + ph * 0.45f);
    }

    private void drawHouseSign(House h, float cx, float y) {
        // The first check that finds a keeper picks the sign. A house with several keepers shows
        // only one sign, and a house with none shows no sign.
        if (npcIn(h, "npc_port_") != null) drawSign("TRAVEL", cx, y);
        else if (npcIn(h, "npc_shop") != null) drawSign("WEAPONS", cx, y);
        else if (npcIn(h, "npc_armor") != null) drawSign("ARMOR", cx, y);
        else if (npcIn(h, "npc_potion") != null) drawSign("POTIONS", cx, y);
        else if (npcIn(h, "npc_store") != null) drawSign("STORAGE", cx, y);
        else if (npcIn(h, "npc_dungeon") != null) drawSign("DUNGEONS", cx, y);
        else if (npcIn(h, "npc_guild") != null) drawSign("GUILD", cx, y);
        else if (npcIn(h, "npc_trade") != null) drawSign("TRADE", cx, y);
    }

    /** A wooden sign board with a short label on it. */
    private void drawSign(String text, float cx, float y) {
        // The scale and font colour are set back to 1 and white at the end, so later text is drawn
        // at default size and colour.
        game.font.getData().setScale(0.8f);
        layout.setText(game.font, text);
        // The board pads the text by 8 px on each side, e.g. text 40 px wide gives a 56×20 board.
        float w = layout.width + 16, h = 20f, x = cx - w / 2f;
        game.batch.setColor(0.20f, 0.12f, 0.06f, 1f);   // outline
        game.batch.draw(game.white, x - 2, y - 2, w + 4, h + 4);
        game.batch.setColor(0.62f, 0.42f, 0.22f, 1f);   // wood
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.52f, 0.34f, 0.17f, 1f);   // wood grain
        game.batch.draw(game.white, x, y + h / 2f - 1f, w, 2f);
        game.batch.setColor(0.85f, 0.75f, 0.35f, 1f);   // rivets
        game.batch.draw(game.white, x + 4, y + h - 7f, 3f, 3f);
        game.batch.draw(game.white, x + w - 7f, y + h - 7f, 3f, 3f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(0.20f, 0.10f, 0.04f, 1f);
        // A dark copy 1 px right and 1 px down acts as a shadow; the light text is drawn over it.
        game.font.draw(game.batch, text, cx - layout.width / 2f + 1, y + h - 6f);
        game.font.setColor(1f, 0.92f, 0.60f, 1f);
        game.font.draw(game.batch, text, cx - layout.width / 2f, y + h - 5f);
        game.font.setColor(Color.WHITE);
        game.font.getData().setScale(1f);
    }

    /** Minimap RGBA colour of a map tile. */
    private static int tileColor(char c) {
        // Colours are packed as 0xRRGGBBAA for an RGBA8888 Pixmap. Unknown characters fall back to
        // the same green as '.'.
        switch (c) {
            case '!': return 0x6E8A3AFF;
            case '#': case 'r': return 0x75716AFF;
            case '$': return 0x3A3232FF;
            case '%': case '+': return 0xF0ECE0FF;
            case '&': return 0xD6D0C0FF;
            case '*': return 0xE8EEF6FF;
            case ',': return 0xB39A6BFF;
            case '.': return 0x5A9E46FF;
            case ':': case 'C': return 0xD9BF82FF;
            case '@': return 0x4A6430FF;
            case 'B': return 0x8A5A2BFF;
            case 'D': case 'm': return 0x5E5A34FF;
            case 'F': return 0x6FA8DCFF;
            case 'G': return 0xA8844EFF;
            case 'I': return 0xFF7A20FF;
            case 'L': return 0xE0601AFF;
            case 'N': return 0x8A6238FF;
            case 'O': case 'R': return 0xFFD860FF;
            case 'P': return 0x2F5F4EFF;
            case 'T': case 'g': return 0x2F6B2AFF;
            case 'V': return 0x7A5232FF;
            case 'W': case '_': case 'o': case 'w': return 0xA8442FFF;
            case 'X': return 0x1C1816FF;
            case 'Y': return 0x8A5A3AFF;
            case '^': return 0x97994AFF;
            case 'a': return 0x7D766CFF;
            case 'b': return 0x6B7058FF;
            case 'c': case 'p': return 0x9A9A96FF;
            case 'd': return 0x4E4060FF;
            case 'h': return 0x9A4A32FF;
            case 'i': return 0xB8CADCFF;
            case 'k': return 0xC8A86EFF;
            case 'n': return 0x4A4446FF;
            case 'q': return 0x6E5A7AFF;
            case 's': case 't': return 0x9A6A3AFF;
            case 'u': return 0x6A5038FF;
            case 'v': return 0x4A3A30FF;
            case 'x': return 0x4C4440FF;
            case 'z': return 0x7A7670FF;
            case '}': return 0xB8A888FF;
            case '~': return 0x2A64B0FF;
            default: return 0x5A9E46FF;
        }
    }

    /** Minimap colours of cave liquid, by zone island. */
    private static final int[] CAVE_LIQUID_COLOR = {
        0x2A64B0FF, 0x2C62AAFF, 0x3C5A36FF, 0xB89858FF,
        0x6EAAD2FF, 0xE0561CFF, 0x1E0E2CFF, 0xE8461CFF };
    private static final int MINIMAP_TILES = 30, BIG_MAP_TILES = 50;
    private final List<Effect> effects;

    /** Minimap colour of a tile in a cave zone; other tiles take their {@link #tileColor}. */
    private int caveColor(char c) {
        switch (c) {
            case '=': return 0x000000FF;
            case 'O': case 'R': return 0xFFD860FF;
            case 'X': case 'Z': case 'e': return 0x3A1E14FF;
            case 'f': return 0xB89466FF;
            case 'j': return 0x5A3E2CFF;
            // The index is clamped to 0..7: a zoneIsland below 0 takes the first colour, above 7
            // the last.
            case 'l': return CAVE_LIQUID_COLOR[Math.max(0, Math.min(CAVE_LIQUID_COLOR.length - 1, zoneIsland))];
            case 't': return 0x9A6A3AFF;
            case 'u': case 'y': return 0x8A5A36FF;
            default:  return tileColor(c);
        }
    }

    /** Rebuilds the minimap from the map's terrain. */
    private void buildMinimap() {
        // The old Texture holds GPU memory that garbage collection does not free, so it is
        // disposed before being replaced.
        if (minimap != null) minimap.dispose();
        // One pixel per tile.
        Pixmap p = new Pixmap(map.width, map.height, Pixmap.Format.RGBA8888);
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                char c = map.get(x, y);
                // y-flip: pixmap origin is top-left, tile rows count from the bottom
                p.drawPixel(x, map.height - 1 - y,
                        zoneFloor < 0 ? caveColor(c) : tileColor(c));
            }
        }
        minimap = new Texture(p);
        // The Texture keeps its own copy of the pixels, so the Pixmap can be disposed once the
        // Texture exists.
        p.dispose();
    }

    /** Island number of each tile, flood-filled over land from each port keeper. Null until
     *  built, which needs the keeper avatars. */
    private int[][] islandOf;
    private int islandAt(int tx, int ty) {
        // Cave zones are a single island.
        if (zoneFloor < 0) return zoneIsland;
        // Built once, then reused. While no keeper avatar is known, 0 is returned and nothing is
        // cached, so a later call can still build it.
        if (islandOf == null) {
            List<Avatar> ports = new ArrayList<>();
            for (Avatar a : avatars.values()) if (a.kind.startsWith("npc_port_")) ports.add(a);
            if (ports.isEmpty()) return 0;
            islandOf = new int[map.height][map.width];
            // Keepers fill in map iteration order and a numbered tile is never overwritten, so
            // where two keepers reach the same land the first fill wins.
            for (Avatar port : ports) {   // land fill from this keeper; '~' stops the fill
                // The keeper kind's suffix is the island number, e.g. "npc_port_3" gives 3. A
                // suffix that does not parse gives 0, which is also the "not yet filled" mark, so
                // a later keeper's fill can take over those tiles.
                int num = Protocol.toInt(port.kind.substring("npc_port_".length()), 0);
                ArrayDeque<int[]> q = new ArrayDeque<>();
                q.add(new int[]{port.tileX, port.tileY});
                // The keeper's tile must lie inside the map; it is numbered even when it is water.
                islandOf[port.tileY][port.tileX] = num;
                while (!q.isEmpty()) {
                    int[] c = q.poll();
                    for (Protocol.Dir d : Protocol.Dir.values()) {
                        int nx = c[0] + d.dx, ny = c[1] + d.dy;
                        if (nx < 0 || ny < 0 || nx >= map.width || ny >= map.height
                                || islandOf[ny][nx] != 0 || map.get(nx, ny) == '~') continue;
                        islandOf[ny][nx] = num;
                        q.add(new int[]{nx, ny});
                    }
                }
            }
        }
        // Tiles off the map and land that no fill reached both report island 0.
        return (tx >= 0 && ty >= 0 && tx < map.width && ty < map.height) ? islandOf[ty][tx] : 0;
    }
}
