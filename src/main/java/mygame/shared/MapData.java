package mygame.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed map: a {@link #width} x {@link #height} grid of terrain chars
 * (y=0 at the bottom, the first input row at the top). The spawn and
 * gameplay markers are pulled out of the grid and exposed as
 * {@link #spawnX()}/{@link #spawnY()} and {@link #markers()}; the cells they
 * sat on are replaced by neighbouring ground.
 */
public final class MapData {
    /** Terrain tokens. */
    public static final char GRASS       = '.';
    public static final char FOREST_GRASS = 'g';
    public static final char PATH        = ',';
    public static final char FLOOR       = '_';
    public static final char MUD         = 'm';
    public static final char SAND        = ':';
    public static final char SNOW        = '*';
    public static final char ASH         = 'a';
    public static final char DARK        = 'd';
    public static final char ABYSS       = 'v';
    public static final char CONCRETE    = 'c';
    public static final char BOARDWALK   = 'b';
    public static final char SANDSTONE   = 'k';
    public static final char ICE_COBBLE  = 'i';
    public static final char BASALT      = 'x';
    public static final char DARK_COBBLE = 'q';
    public static final char OBSIDIAN    = 'z';
    public static final char DOOR        = 'o';
    public static final char DUNGEON_FLOOR = 'n';
    public static final char PLAZA        = 'p';
    public static final char HOUSE_BLOCK = 'h';
    public static final char HOUSE_WALL   = 'W';
    public static final char WINDOW       = 'w';
    public static final char WATER        = '~';
    public static final char WALL         = '#';
    public static final char TREE         = 'T';
    public static final char PINE         = 'P';
    public static final char CACTUS       = 'C';
    public static final char DEAD_TREE    = 'D';
    public static final char BARREL       = 'B';
    public static final char COTTAGE      = 'Y';
    public static final char RUIN         = 'G';
    public static final char CART         = 'V';
    public static final char FIRE         = 'I';
    public static final char FENCE        = 'N';
    public static final char FOUNTAIN     = 'F';
    public static final char LAVA         = 'L';
    public static final char ROCK         = 'r';
    public static final char OLIVE_GROUND = '!';
    public static final char HILL_GROUND  = '^';
    public static final char CLIFF_GROUND = '&';
    public static final char FORGE_GROUND = '$';
    public static final char MARBLE       = '%';
    public static final char COLUMN       = '+';
    public static final char OLIVE_TREE   = '@';
    public static final char DECOR        = '}';
    public static final char SPAWN       = 'S'; // player entry point, replaced by neighbouring ground
    public static final char CAVE_FLOOR  = 'u';
    public static final char CAVE_ROCK   = 'X';
    public static final char STAIRS_DOWN = 'O';
    public static final char STAIRS_UP   = 'R';
    public static final char CAVE_VOID   = '=';
    public static final char CAVE_PATCH  = 'f';
    public static final char CAVE_DECOR  = 'y';
    public static final char CAVE_PILLAR = 'j';
    public static final char CAVE_LIQUID = 'l';
    public static final char BRIDGE      = 't';
    /** A concealed floor tile (walkable). */
    public static final char HIDDEN_FLOOR = 'e';
    /** A concealed passage tile (walkable). */
    public static final char SECRET_PASSAGE = 'Z';
    public static final char LAVA_BRIDGE = 's';

    /** Concealed tiles: hidden floor and secret passage. */
    public static boolean isHidden(char c) {
        return c == HIDDEN_FLOOR || c == SECRET_PASSAGE;
    }

    /** Walkable terrain tokens. */
    private static final String WALKABLE = ".g,_m:*advcobkixqznpuORfyteZs!^&$%";
    /** Natural (unpaved) ground tokens. */
    public static final String NATURAL_GROUND = ".gm:*adv!^&$";
    /** Town paving tokens. */
    public static final String TOWN_PAVING = ",cpbkixqz%";

    /** A marker parsed out of the map: its char at an (x, y) cell. */
    public record Marker(char type, int x, int y) {}

    private final List<Marker> markers = new ArrayList<>();

    public final int width;
    public final int height;
    private final char[][] tiles; // [y][x], y=0 at bottom
    private int spawnX;
    private int spawnY;

    private MapData(int width, int height) {
        this.width = width;
        this.height = height;
        this.tiles = new char[height][width];
    }

    /** Safety radius around stairs tiles. */
    public static final int STAIRS_SAFE = 1;

    /** Parse map rows given top row first (y=0 is the last row). Blank rows are
     *  skipped, trailing spaces stripped and short rows padded with grass.
     *  'S' sets the spawn (default: map centre); digits, "MKAHUQJE" and god
     *  markers are recorded as {@link Marker}s. Both are replaced by ground
     *  taken from a neighbouring cell. */
    public static MapData fromRows(List<String> rowsTopToBottom) {
        // Null and blank rows are dropped before the height is counted, so y runs over the kept
        // rows only. Trailing spaces are stripped, so the width is the longest visible row.
        List<String> rows = new ArrayList<>();
        for (String r : rowsTopToBottom) {
            if (r != null && !r.isBlank()) rows.add(r.stripTrailing());
        }
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("Map has no rows");
        }
        int w = 0;
        for (String r : rows) w = Math.max(w, r.length());
        int h = rows.size();

        MapData m = new MapData(w, h);
        // Without an 'S' the spawn is the centre cell, e.g. 7x4 gives (3, 2). With several 'S'
        // cells the last one scanned wins, which is the lowest row and, within it, the rightmost.
        m.spawnX = w / 2;
        m.spawnY = h / 2;
        for (int row = 0; row < h; row++) {        // row 0 == top == highest y
            String r = rows.get(row);
            // Flips input order to y-up: with 3 rows, row 0 becomes y=2 and row 2 becomes y=0.
            int y = h - 1 - row;
            for (int x = 0; x < w; x++) {
                // Cells past the end of a short row become grass, so every stored row is exactly w
                // wide.
                char c = x < r.length() ? r.charAt(x) : '.';
                if (c == SPAWN) {
                    m.spawnX = x;
                    m.spawnY = y;
                    // The ground is looked up in the raw input row, not in tiles already stored.
                    // Padding cells beyond the row's length are never chosen.
                    c = groundNextTo(r, x);
                } else if (c >= '1' && c <= '9' || "MKAHUQJE".indexOf(c) >= 0
                        || Gods.byMarker(c) != null) {
                    // Record the marker's position and put ground in its place.
                    m.markers.add(new Marker(c, x, y));
                    c = groundNextTo(r, x);
                }
                m.tiles[y][x] = c;
            }
        }
        return m;
    }

    /** Ground to put under a spawn or marker cell: a house block if the cell to
     *  the left is one, else the nearest walkable neighbour within two cells
     *  (left before right) that is neither shop floor nor a door, else a path. */
    private static char groundNextTo(String row, int x) {
        // 'h' is not walkable, so this check is the only way a house block ends up under a marker.
        if (x > 0 && row.charAt(x - 1) == HOUSE_BLOCK) return HOUSE_BLOCK;
        // Nearest cell first, and left before right at equal distance.
        for (int dx : new int[]{-1, 1, -2, 2}) {
            int nx = x + dx;
            if (nx < 0 || nx >= row.length()) continue;
            if (WALKABLE.indexOf(row.charAt(nx)) >= 0 && row.charAt(nx) != FLOOR
                    && row.charAt(nx) != DOOR) return row.charAt(nx);
        }
        return PATH;
    }

    public char get(int x, int y) {
        // Off-map reads as wall, so neighbour scans such as nearStairs and clearShot need no
        // bounds checks at the edges.
        if (x < 0 || y < 0 || x >= width || y >= height) return WALL;
        return tiles[y][x];
    }

    /** True when a stairs tile ('O' or 'R') lies within {@link #STAIRS_SAFE}
     *  tiles, diagonals included. */
    public boolean nearStairs(int x, int y) {
        // With STAIRS_SAFE = 1 this checks a 3x3 block that includes the cell itself.
        for (int dy = -STAIRS_SAFE; dy <= STAIRS_SAFE; dy++) {
            for (int dx = -STAIRS_SAFE; dx <= STAIRS_SAFE; dx++) {
                char c = get(x + dx, y + dy);
                if (c == STAIRS_DOWN || c == STAIRS_UP) return true;
            }
        }
        return false;
    }

    public boolean isWalkable(int x, int y) {
        return WALKABLE.indexOf(get(x, y)) >= 0;
    }

    /** Line of sight along the Bresenham line between two tiles: blocked by any
     *  shot-blocking tile on the way, or by a diagonal step squeezing between
     *  two of them. */
    public boolean clearShot(int x0, int y0, int x1, int y1) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int x = x0;
        int y = y0;
        // The start tile is never tested. When the start and the target are the same tile, the
        // first pass returns true.
        while (true) {
            int px = x;
            int py = y;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx) { err += dx; y += sy; }
            // The target is checked before blocking, so a target standing on a shot-blocking tile
            // can still be hit.
            if (x == x1 && y == y1) return true;
            if (blocksShots(x, y)) return false;
            // A diagonal step between two blocking tiles is impenetrable; between
            // a blocking tile and open ground the shot threads it.
            if (x != px && y != py && blocksShots(px, y) && blocksShots(x, py)) return false;
        }
    }

    private static final String BLOCKS_SHOTS = "#WwTPCDrBFYGhVX=j+@";

    public boolean blocksShots(int x, int y) {
        return BLOCKS_SHOTS.indexOf(get(x, y)) >= 0;
    }

    public List<Marker> markers() {
        // This is the live internal list, so a caller's changes alter this map's markers.
        return markers;
    }

    /** Stable fingerprint of the size and terrain chars. */
    public String signature() {
        // Only size and terrain are hashed, rows from y=0 upward. Spawn and markers are not
        // included. Overflow wraps, which keeps the result deterministic.
        long h = 1125899906842597L;
        for (char[] row : tiles) {
            for (char c : row) {
                h = h * 31 + c;
            }
        }
        return width + "x" + height + "-" + Long.toHexString(h);
    }

    public int spawnX() {
        return spawnX;
    }

    public int spawnY() {
        return spawnY;
    }

    /** Rows top-to-bottom (row for y=height-1 first). */
    public List<String> rowsTopToBottom() {
        List<String> out = new ArrayList<>(height);
        // Spawn and marker cells were already replaced by ground. Re-parsing this output therefore
        // puts the spawn at the centre and finds no markers.
        for (int y = height - 1; y >= 0; y--) out.add(new String(tiles[y]));
        return out;
    }
}
