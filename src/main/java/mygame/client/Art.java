/*
 * Builds and serves the textures the client draws: floor tiles, overlay decorations, roofs, player
 * classes, creatures, townsfolk, item icons, cave pieces and weapon effects. The constructor reads
 * the sprite-pack index and paints a fallback set for each kind that has one. It then swaps in
 * sprite art wherever the named images load. Sprites come through picture(), which cuts them from
 * decoded atlas pages or reads the classpath directly; painted art goes through chunky() to halve,
 * optionally outline, and re-double its pixels. keepRaw() turns a pixmap into a texture and
 * records it for dispose(). Position-based getters hash (x, y) to pick a variant, so a tile keeps
 * its picture; many others load lazily and cache by name.
 */
package mygame.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import mygame.shared.CreatureType;
import mygame.shared.Creatures;
import mygame.shared.Element;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;
import mygame.shared.Skill;

/**
 * Textures for tiles, decorations, characters, creatures, NPCs and items:
 * loaded sprite art where present, procedurally painted fallbacks otherwise.
 */
public final class Art implements Disposable {

    /**
     * Tile edge in pixels. Every painted tile, overlay, character and item here is drawn on a
     * 32x32 pixmap, and fitScale() scales larger loaded sprites down to this same 32.
     */
    public static final int TILE = 32;
    /**
     * Painted variants per tile or overlay set. variants() and spriteVariants() each paint this
     * many, and tile() picks among them, or among however many sprite frames replaced them, by
     * position hash.
     */
    private static final int VARIANTS = 4;

    /** Outfit colours; outfitFor() picks one per player name. */
    public static final Color[] OUTFITS = {
            Color.valueOf("c0392b"), Color.valueOf("2980b9"), Color.valueOf("27ae60"),
            Color.valueOf("8e44ad"), Color.valueOf("d35400"), Color.valueOf("16a085"),
            Color.valueOf("f1c40f"), Color.valueOf("7f8c8d")
    };

    /**
     * Every texture made by keepRaw(), painted or loaded, so that dispose() can free them all.
     * Painted sets later replaced by sprites stay in this list too. Weapon effect textures are
     * kept out of it and are freed through the fx cache instead.
     */
    private final List<Texture> all = new ArrayList<>();
    /**
     * Floor code to its variant set. The constructor always puts '.', which tile() falls back to
     * for codes with no set, so '.' must stay present.
     */
    private final Map<Character, Texture[]> tiles = new HashMap<>();
    /**
     * Overlay marker to its variant set. A marker with no painted set whose sprites fail to load
     * has no entry, and overlay() then returns null for it. '}' never has an entry, because it
     * reads the decor list instead.
     */
    private final Map<Character, Texture[]> overlays = new HashMap<>();
    /**
     * [class][outfit][dir][frame] - painted per outfit; a class with a loaded
     * static sprite uses that one texture for every outfit and frame.
     */
    private final Texture[][][][] characters;
    /**
     * Creature key to {east, west}. The constructor fills one entry per Creatures.ALL type: from
     * sprites when both views load, from painted art otherwise.
     */
    private final Map<String, Texture[]> creatures = new HashMap<>();
    /**
     * Item icons indexed by item id, sized to Items.ALL. The constructor writes items[it.id], so
     * every id must be below Items.ALL.size().
     */
    private final Texture[] items;
    private final Texture merchant;
    private final Texture portKeeper;
    private final Texture storekeeper;
    private final Texture guide;
    // Roofs: one {shingles, ridge} pair per ROOF_COLORS entry.
    private final Texture[][] roofs;
    /** {main, dark} hex per roof set. */
    public static final String[][] ROOF_COLORS = {
            {"a8442f", "7a2e20"}, {"4d5f7a", "34425a"}, {"7a5a3a", "553e27"},
            {"3f6a45", "2b4a30"}, {"4a6e3a", "2f4a26"}, {"c06a3a", "8a4424"},
            {"e8eef6", "a8b6c8"}, {"b8401c", "7a2410"}, {"5e3e82", "3c2654"},
            {"7e1616", "4a0a0a"},
    };
    // Islands without a roof set of their own pick one of the first four sets
    // per house.
    private static final int HAVEN_ROOFS = 4;

    // Per-tile decor names ("x y kind" lines in /decor.txt), loaded on first
    // use and drawn for the '}' overlay marker.
    private Map<Long, String> decorNames;
    /** The decor sprite for this tile, or null - loaded once, then shared. */
    private final Map<String, Texture> decorTex = new HashMap<>();

    /**
     * Looks up the decor name for (x, y) and loads /sprites/objects/decor_<name>.png through
     * decorTex. The list is read on the first call only. decorNames is assigned before reading, so
     * a missing or unreadable file is not retried and every lookup then returns null.
     */
    public Texture decorAt(int x, int y) {
        if (decorNames == null) {
            decorNames = new HashMap<>();
            // Lines are "x y kind"; fields after the third are ignored. Lines with fewer than
            // three fields, or starting with '#', are skipped. Any exception, such as a
            // non-numeric coordinate, ends parsing at that line and keeps the entries read so far.
            try (InputStream in = Art.class.getResourceAsStream("/decor.txt")) {
                if (in != null) {
                    for (String line : new String(in.readAllBytes(),
                            StandardCharsets.UTF_8).split("\\R")) {
                        String[] f = line.trim().split("\\s+");
                        if (f.length >= 3 && !f[0].startsWith("#")) {
                            // The key packs x into the high 32 bits and y into the low 32. Masking
                            // y with 0xffffffffL stops a negative y from sign-extending over x.
                            // Example: x = 3, y = -1 gives 0x00000003FFFFFFFF. Shift binds tighter
                            // than & and & tighter than |, so no extra brackets are needed.
                            decorNames.put((long) Integer.parseInt(f[0]) << 32
                                            | Integer.parseInt(f[1]) & 0xffffffffL,
                                    f[2]);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Same packing as the file keys, so a lookup matches only the exact tile.
        String n = decorNames.get((long) x << 32 | y & 0xffffffffL);
        if (n == null) return null;
        // HashMap.computeIfAbsent stores nothing when the loader returns null. A decor name
        // without a sprite is therefore looked up again on every call and still yields null.
        return decorTex.computeIfAbsent(n,
                k -> loadSprite("/sprites/objects/decor_" + k + ".png"));
    }

    // The agora's marble: the piece is picked by which neighbours are the
    // same floor; falls back to the '%' tile when the sprite is missing.
    private final Map<String, Texture> agora = new HashMap<>();

    /**
     * Caches marble pieces by name. As with decorTex, a piece whose sprite is missing is not
     * recorded and is probed again on each call.
     */
    private Texture agora(String name) {
        return agora.computeIfAbsent(name,
                n -> loadSprite("/sprites/tiles/agora_" + n + ".png"));
    }

    /**
     * A true argument means that neighbour is also marble. open counts the sides whose neighbour
     * is not marble. Three or four open sides give a frame piece. Otherwise the first matching
     * rule names a strip, corner or edge, and with all four neighbours marble it names an inner
     * piece.
     */
    public Texture marble(int x, int y, boolean up, boolean down,
                          boolean left, boolean right) {
        // h is the position hash reduced to 0..2^20-1 and is never negative, so the h % n picks
        // below stay in range. Example: (1,0) gives 73856093 ^ 0 = 73856093; floorMod by 1048576
        // leaves 455773, and 455773 % 3 = 1 selects frame_1 on an isolated tile.
        int h = Math.floorMod(x * 73856093 ^ y * 19349663, 1 << 20);
        int open = (up ? 0 : 1) + (down ? 0 : 1) + (left ? 0 : 1) + (right ? 0 : 1);
        // Example: up and down are marble, left and right are not. open is 2 and the second rule
        // gives "vert". With only the right side open, open is 1 and the rules fall through to
        // "right".
        String n;
        if (open >= 3) n = "frame_" + h % 3;
        else if (!left && !right) n = "vert";
        else if (!up && !down) n = "horz";
        else if (!up && !left) n = "tl";
        else if (!up && !right) n = "tr";
        else if (!down && !left) n = "bl";
        else if (!down && !right) n = "br";
        else if (!up) n = "top";
        else if (!down) n = "bottom_" + (h % 2);
        else if (!left) n = "left";
        else if (!right) n = "right";
        else n = "inner_" + h % 4;
        // Without the piece's sprite, tile('%') is used. If no '%' sprites loaded either, that in
        // turn returns the '.' set.
        Texture t = agora(n);
        return t != null ? t : tile('%', x, y);
    }

    /** The tile for floor code ch at (x,y), stable per position. */
    public Texture tile(char ch, int x, int y) {
        // Codes without a set use '.'. The index hashes the position, so a tile keeps the same
        // variant between frames, and floorMod absorbs the negative values that the overflowing
        // products produce. Example: a 4-variant set at (1,0) gives 73856093 ^ 0 = 73856093,
        // floorMod 4 = 1, so variant 1.
        Texture[] t = tiles.get(ch);
        if (t == null) t = tiles.get('.');
        return t[Math.floorMod(x * 73856093 ^ y * 19349663, t.length)];
    }

    /** The overlay for a tile marker; '}' reads the decor list. Null if none. */
    public Texture overlay(char ch, int x, int y) {
        // '}' bypasses the overlay map, because its sprite depends on the tile's own entry in the
        // decor list.
        if (ch == '}') return decorAt(x, y);
        Texture[] t = overlays.get(ch);
        // Same position hash as tile(). A marker without a set returns null.
        return t == null ? null : t[Math.floorMod(x * 73856093 ^ y * 19349663, t.length)];
    }

    /** Character sprite: class + outfit + facing + walk frame (0..1). */
    public Texture character(PlayerClass cls, int outfit, Protocol.Dir facing, int frame) {
        // The outfit wraps with floorMod, so -1 maps to the last of the 8 outfits. frame & 1 keeps
        // only the low bit, so 2 is treated as 0 and 3 as 1. A class with a loaded static sprite
        // returns the same texture for both frames and for every outfit.
        return characters[cls.ordinal()][Math.floorMod(outfit, OUTFITS.length)][facing.ordinal()][frame & 1];
    }

    /** index 0 = facing east, 1 = facing west. */
    public Texture creature(String key, boolean faceLeft) {
        // An unknown key falls back to the first creature in Creatures.ALL, for which the
        // constructor always creates an entry.
        Texture[] t = creatures.get(key);
        if (t == null) t = creatures.get(Creatures.ALL.get(0).key);
        return faceLeft ? t[1] : t[0];
    }

    public Texture roof(int house, int island) { return roofs[roofIndex(house, island)][0]; }
    public Texture roofRidge(int house, int island) { return roofs[roofIndex(house, island)][1]; }

    /**
     * Islands 2 to 7 each have a fixed set, 4 to 9. Any other island, including negative numbers,
     * picks one of sets 0 to 3 by house number. Example: island 3 gives set 5 for every house;
     * island 1 with house 6 gives 6 mod 4 = 2, and house -1 gives 3.
     */
    private int roofIndex(int house, int island) {
        if (island >= 2 && island <= 7) return 4 + (island - 2); // 4..9
        return Math.floorMod(house, HAVEN_ROOFS);
    }

    // Cave textures from /sprites/cave/, loaded on first use and cached by name.
    private final Map<String, Texture> caveTex = new HashMap<>();

    /**
     * Caches cave textures under their name. A missing name is not stored, so caveVariants() and
     * the getters below receive null for it each time and probe again.
     */
    private Texture cave(String name) {
        return caveTex.computeIfAbsent(name,
                n -> loadSprite("/sprites/cave/" + n + ".png"));
    }

    /**
     * Any island outside 1 to 9 borrows island 1's cave art.
     */
    private static int caveIsland(int island) {
        return island >= 1 && island <= 9 ? island : 1;
    }

    // Wall panels for islands 8 and 9 (their floors under negative keys).
    // Empty when the art is missing, in which case the 'X' tile is used.
    private final Map<Integer, Texture[]> caveWalls = new HashMap<>();

    /**
     * Islands 8 and 9 use their own wall panels. These are loaded on first use from index 0 up to
     * the first gap, at most 8, and cached even when empty, so a missing set is probed once. The
     * cache key is the positive island number; labyrinthFloor() stores floors in the same map
     * under the negative number.
     */
    public Texture caveRock(int island, int x, int y) {
        if (island == 8 || island == 9) {
            Texture[] w = caveWalls.computeIfAbsent(island, k -> {
                List<Texture> l = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    Texture t = loadSprite("/sprites/tiles/"
                            + (k == 8 ? "labyrinth" : "tartarus") + "_wall_" + i + ".png");
                    if (t == null) break;
                    l.add(t);
                }
                return l.toArray(new Texture[0]);
            });
            // A panel is picked by the usual position hash. An empty list, and every other island,
            // falls through to the 'X' rock tile.
            if (w.length > 0) return w[Math.floorMod(x * 73856093 ^ y * 19349663, w.length)];
        }
        return tile('X', x, y);
    }

    public Texture cavePatch(int island, int x, int y) {
        // floorMod(x*7 + y*13, 5) below 3 selects patch 0, otherwise patch 1, so three residues in
        // five give patch 0. Example: (1,0) gives 7 mod 5 = 2, patch 0; (0,1) gives 13 mod 5 = 3,
        // patch 1.
        return cave("patch_" + caveIsland(island) + "_" + (Math.floorMod(x * 7 + y * 13, 5) < 3 ? 0 : 1));
    }

    public Texture caveLiquid(int island, int x, int y) {
        // 3 and 5 are both odd, so (x*3 + y*5) mod 2 equals (x + y) mod 2, and the two liquid
        // frames alternate like a checkerboard.
        return cave("liquid_" + caveIsland(island) + "_" + Math.floorMod(x * 3 + y * 5, 2));
    }

    public Texture caveDecor(int island, int x, int y) {
        // n is how many deco_<island>_N sprites exist. Math.max(1, n) keeps the modulus at least
        // 1. With no variants the index is 0, that sprite is missing, and null is returned.
        int n = caveVariants("deco_" + caveIsland(island) + "_");
        return cave("deco_" + caveIsland(island) + "_" + Math.floorMod(x * 31 + y * 17, Math.max(1, n)));
    }

    public Texture cavePillar(int island, int x, int y) {
        String base = "pillar_" + caveIsland(island) + "_";
        int n = caveVariants(base);
        // Numbered pillars are chosen by position. With none, the unnumbered pillar_<island>
        // sprite is tried, which may also be null.
        return n > 0 ? cave(base + Math.floorMod(x * 31 + y * 17, n)) : cave("pillar_" + caveIsland(island));
    }

    /**
     * Variant counts per name prefix. A count of zero is cached as well, since computeIfAbsent
     * stores any non-null Integer.
     */
    private final Map<String, Integer> caveCounts = new HashMap<>();

    /** How many `<prefix>N.png` variants exist, probed once and cached. */
    private int caveVariants(String prefix) {
        // Probes <prefix>0, 1, ... until the first missing one, up to 64. Each probe goes through
        // cave(), so the textures found are cached as a side effect. Example: deco_3_0 to deco_3_4
        // present and deco_3_5 missing gives 5.
        return caveCounts.computeIfAbsent(prefix, p -> {
            int i = 0;
            while (i < 64 && cave(p + i) != null) i++;
            return i;
        });
    }

    /**
     * One bridge sprite and one crack sprite serve every island; each is null without art.
     */
    public Texture caveBridge() {
        return cave("bridge");
    }

    public Texture caveCrack() {
        return cave("crack");
    }

    // Bridge sprite numbers per island: ACROSS for left-right crossings,
    // ALONG for up-down ones; the seed picks within the list.
    private static final int[][] BRIDGE_ACROSS = {
            {1, 2, 10, 14}, {1, 2, 10, 14}, {5, 3}, {4, 15}, {12, 8}, {4, 15}, {6, 9}, {15, 4}};
    private static final int[][] BRIDGE_ALONG = {
            {7}, {7}, {13}, {11}, {7}, {11}, {13}, {11}};
    private final Map<Integer, Texture> bridges = new HashMap<>();

    public Texture bridge(int island, boolean upDown, int seed) {
        // Islands outside 0 to 7 use row 0, and the seed picks within the row. Example: island 2
        // crossing left-right with seed 3 takes {5, 3}; 3 mod 2 = 1 selects 3, so bridge_3.png.
        int[] set = (upDown ? BRIDGE_ALONG : BRIDGE_ACROSS)[island >= 0 && island <= 7 ? island : 0];
        int n = set[Math.floorMod(seed, set.length)];
        // Cached by sprite number, so islands listing the same number share one texture. A missing
        // number is not stored and is tried again on the next call.
        return bridges.computeIfAbsent(n,
                k -> loadSprite("/sprites/bridges/bridge_" + k + ".png"));
    }

    private Texture chest;
    private Texture trainer;
    /**
     * The sprite for an NPC kind ("npc_&lt;name&gt;"): chest, trainer, gods and
     * portal have their own art; port, store and guide NPCs their keepers;
     * anything else is the merchant.
     */
    public Texture npc(String kind) {
        // The chest sprite is loaded lazily. While it is missing the field stays null and the load
        // is retried on each call. The kind then falls through to the later tests, ending at the
        // merchant unless one of them matches.
        if (kind.equals(Protocol.KIND_CHEST)) {
            if (chest == null) chest = loadSprite("/sprites/objects/chest.png");
            if (chest != null) return chest;
        }
        // trainer is never null: the constructor gives it the trainer sprite, else the guide,
        // which is the guide sprite or the merchant.
        if (kind.equals(Protocol.KIND_TRAINER)) return trainer;
        if (kind.startsWith(Protocol.KIND_GOD_PREFIX)) {
            // One sprite per god, named after the kind; the trainer stands in
            // when it is missing.
            Texture g = gods.computeIfAbsent(kind,
                    k -> loadSprite("/sprites/npcs/god_" + k.substring(Protocol.KIND_GOD_PREFIX.length()) + "/south.png"));
            return g != null ? g : trainer;
        }
        if (kind.equals(Protocol.KIND_PORTAL)) {
            // As with the chest, a missing portal sprite leaves the field null, so the load is
            // repeated and the kind ends at the merchant.
            if (portal == null) portal = loadSprite("/sprites/objects/portal.png");
            if (portal != null) return portal;
        }
        // Any kind beginning with "npc_port" gets the port keeper, so several port kinds share it.
        // The store and guide kinds are exact matches, and everything else is the merchant.
        return kind.startsWith("npc_port") ? portKeeper : kind.equals(Protocol.KIND_STORE) ? storekeeper
                : kind.equals(Protocol.KIND_GUIDE) ? guide : merchant;
    }

    private Texture portal;
    private final Map<String, Texture> gods = new HashMap<>();

    private Texture shadow;

    /**
     * Fountain frames loaded by the constructor; null when frame 0 is missing.
     */
    private Texture[] fountain;

    /** The soft grounding shade painted under small standing things. */
    public Texture shadow() {
        // Built once, on the first call. Each pixel centre is mapped onto an ellipse with radii 16
        // by 6. Inside it the colour is white: fully opaque where d < 0.55 and 55% opaque towards
        // the rim. Example: pixel (15,5) gives dx = -0.03 and dy = -0.08, so d is near 0 and the
        // pixel is opaque; pixel (0,0) gives d of about 1.78 and stays empty.
        if (shadow == null) {
            Pixmap p = new Pixmap(32, 12, Pixmap.Format.RGBA8888);
            for (int y = 0; y < 12; y++) {
                for (int x = 0; x < 32; x++) {
                    float dx = (x + 0.5f - 16) / 16f, dy = (y + 0.5f - 6) / 6f;
                    float d = dx * dx + dy * dy;
                    if (d < 1) {
                        p.setColor(1, 1, 1, d < 0.55f ? 1f : 0.55f);
                        p.drawPixel(x, y);
                    }
                }
            }
            // keepRaw() rather than keep(), so the soft edge is not halved and re-doubled; the
            // texture is still registered for dispose().
            shadow = keepRaw(p);
        }
        return shadow;
    }

    /** The fountain animation frame at the given time, or null without art. */
    public Texture fountainFrame(float time) {
        // Frames advance every 0.15 seconds and wrap. Example: time 1.0 gives frame 6, which with
        // 4 frames becomes 6 % 4 = 2.
        return fountain == null ? null : fountain[(int) (time / 0.15f) % fountain.length];
    }

    // Creature animation frames: {east, west} per key for side views,
    // {north, south} for the N/S maps.
    private final Map<String, Texture[][]> creatureAttacks = new HashMap<>();
    private final Map<String, Texture[][]> creatureWalks = new HashMap<>();
    private final Map<String, Texture[]> creaturesNS = new HashMap<>();
    /**
     * Holds the south view of creatures that have a south sprite but no north one. creature() uses
     * it only when the creature has no north/south walk frames.
     */
    private final Map<String, Texture> creaturesFront = new HashMap<>();
    private final Map<String, Texture[][]> creatureWalksNS = new HashMap<>();
    private final Map<String, Texture[][]> creatureAttacksNS = new HashMap<>();

    public Texture creature(String key, Protocol.Dir facing, boolean faceLeft) {
        // North/south views are used only together with north/south walk
        // frames; a lone south view stands in for facing south.
        if (facing == Protocol.Dir.N || facing == Protocol.Dir.S) {
            Texture[] t = creaturesNS.get(key);
            if (t != null && creatureWalksNS.containsKey(key))
                return t[facing == Protocol.Dir.N ? 0 : 1];
            if (facing == Protocol.Dir.S && !creatureWalksNS.containsKey(key)
                    && creaturesFront.containsKey(key))
                return creaturesFront.get(key);
        }
        // East, west, and north or south without usable art all fall back to the side view chosen
        // by faceLeft.
        return creature(key, faceLeft);
    }

    /**
     * For north or south, the creature's own north/south walk frames win. A south-facing creature
     * with only a front view gets null rather than side frames, matching creature(), which shows
     * that static front picture. All other cases use the side frames.
     */
    public Texture[] creatureWalkFrames(String key, Protocol.Dir facing, boolean faceLeft) {
        if (facing == Protocol.Dir.N || facing == Protocol.Dir.S) {
            Texture[][] t = creatureWalksNS.get(key);
            if (t != null) return t[facing == Protocol.Dir.N ? 0 : 1];
            if (facing == Protocol.Dir.S && creaturesFront.containsKey(key)) return null;
        }
        return creatureWalkFrames(key, faceLeft);
    }

    /**
     * Unlike walk frames there is no front-view case. Without north/south attack frames, a
     * creature attacking north or south plays its side attack, if it has one.
     */
    public Texture[] creatureAttackFrames(String key, Protocol.Dir facing, boolean faceLeft) {
        if (facing == Protocol.Dir.N || facing == Protocol.Dir.S) {
            Texture[][] t = creatureAttacksNS.get(key);
            if (t != null) return t[facing == Protocol.Dir.N ? 0 : 1];
        }
        return creatureAttackFrames(key, faceLeft);
    }

    /**
     * Null when the creature lacks walk frames on either side, because the constructor stores the
     * pair only when both load.
     */
    public Texture[] creatureWalkFrames(String key, boolean faceLeft) {
        Texture[][] t = creatureWalks.get(key);
        return t == null ? null : t[faceLeft ? 1 : 0];
    }
    /** The attack frames for a side view, or null without them. */
    public Texture[] creatureAttackFrames(String key, boolean faceLeft) {
        Texture[][] t = creatureAttacks.get(key);
        return t == null ? null : t[faceLeft ? 1 : 0];
    }

    // Animated portal frames, loaded on first use; null without art.
    private Texture[] portalFrames;
    /**
     * Records that the load has been tried, because a null portalFrames alone cannot tell "not yet
     * loaded" from "no art".
     */
    private boolean portalTried;

    public Texture portalFrame(float time) {
        if (!portalTried) {
            portalTried = true;
            portalFrames = loadFrames("/sprites/objects/portal/");
        }
        // Same 0.15-second frame step as the fountain.
        return portalFrames == null ? null
                : portalFrames[(int) (time / 0.15f) % portalFrames.length];
    }

    // Class walk and attack frames per class x direction; null where none load.
    private final Texture[][][] walking = new Texture[PlayerClass.values().length][Protocol.Dir.values().length][];
    /**
     * Only classes passed to loadClassSprites() get entries. Other classes, and directions whose
     * folder has no frame 0, stay null.
     */
    private final Texture[][][] attacking = new Texture[PlayerClass.values().length][Protocol.Dir.values().length][];

    public Texture[] attackFrames(PlayerClass cls, Protocol.Dir facing) {
        return attacking[cls.ordinal()][facing.ordinal()];
    }

    /** Sequential `<folder>0.png...` frames, or null without frame 0. */
    private Texture[] loadFrames(String folder) {
        // Frames 0 to 31 are tried in order and loading stops at the first gap. With frames 0 to 4
        // and 6 present, only 0 to 4 are used.
        List<Texture> frames = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            Texture f = loadSprite(folder + i + ".png");
            if (f == null) break;
            frames.add(f);
        }
        return frames.isEmpty() ? null : frames.toArray(new Texture[0]);
    }

    public Texture[] walkFrames(PlayerClass cls, Protocol.Dir facing) {
        // Null when no walk frames loaded for that class and direction; only the static
        // character() frames are then available.
        return walking[cls.ordinal()][facing.ordinal()];
    }

    // Skill icons (/sprites/skills/<SKILL>.png); missing icons are cached as null.
    private final EnumMap<Skill, Texture> skillIcons = new EnumMap<>(Skill.class);
    private Texture darkFence;
    private boolean darkFenceLoaded;

    /**
     * EnumMap.containsKey is true even for a stored null, so a missing icon is looked up once and
     * returns null from then on. Loaded icons switch to linear filtering both ways, replacing
     * loadSprite()'s nearest magnification.
     */
    public Texture skillIcon(Skill s) {
        if (!skillIcons.containsKey(s)) {
            Texture t = loadSprite("/sprites/skills/" + s.name() + ".png");
            if (t != null) t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            skillIcons.put(s, t);
        }
        return skillIcons.get(s);
    }

    /** The dark fence sprite, loaded once; null without art. */
    public Texture darkFence() {
        // The flag, not the field, marks the load as done, since the field stays null without art.
        if (!darkFenceLoaded) {
            darkFenceLoaded = true;
            darkFence = loadSprite("/sprites/objects/fence_dark.png");
        }
        return darkFence;
    }

    /**
     * Island to its lava tile. A stored null marks a sprite that was tried and is missing.
     */
    private final Map<Integer, Texture> islandLava = new HashMap<>();

    // Labyrinth floors per island 1..7: cave_dirt variant numbers (the first
    // is the plain ground) and older floor tiles laid in patches.
    private static final int[][] LAB_DIRT = {
            new int[0],
            {0, 3, 6, 11}, {4, 11, 0}, {1, 10}, {2, 8}, {7, 5}, {9, 0}, {5, 7}};
    /**
     * Indexed by island like LAB_DIRT. Entries 0 and 1 are empty, so island 1 has no old paving.
     */
    private static final String[][] LAB_OLD = {
            new String[0], new String[0], {"marsh_paving_0", "marsh_paving_1"},
            {"desert_paving_0"}, {"ice_brick_0"}, {"ember_ground_0"},
            {"shadow_ground_0"}, {"dragon_ground_0"}};
    private final Map<Integer, Texture[][]> labFloors = new HashMap<>(); // [dirt, old] per island

    // Stairs and difficulty skulls, loaded once on first use.
    private Texture stairsDown, stairsUp, skullWhite, skullRed, skullBoss;
    /**
     * Stairs and skull fields are filled by loadCave(); each stays null when its sprite is
     * missing.
     */
    private Texture skullBlack, skullBossBlack;

    /** A walkable labyrinth floor: the island's dirt variants plus patches of
     *  older paving, picked stably per tile. */
    public Texture labyrinthFloor(int island, int x, int y) {
        // Islands 8 and 9 try their own floor set first. It is cached in caveWalls under the
        // negative island number so it does not clash with the wall panels. When the set is empty
        // they fall through, and since 8 and 9 are past the end of LAB_DIRT they end on the 'u'
        // tile.
        if (island == 8 || island == 9) {
            Texture[] f = caveWalls.computeIfAbsent(-island, k -> {
                List<Texture> l = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    Texture t = loadSprite("/sprites/tiles/"
                            + (island == 8 ? "labyrinth" : "tartarus") + "_floor_" + i + ".png");
                    if (t == null) break;
                    l.add(t);
                }
                return l.toArray(new Texture[0]);
            });
            if (f.length > 0) return f[Math.floorMod(x * 73856093 ^ y * 19349663, f.length)];
        }
        // Islands 1 to 7: the dirt and old-paving sets are loaded once and cached even when empty.
        // Sprites that fail to load are left out, so the dirt list can be shorter than its
        // LAB_DIRT row. The 64% plain share then falls on whichever variant loaded first.
        if (island >= 1 && island < LAB_DIRT.length) {
            Texture[][] sets = labFloors.get(island);
            if (sets == null) {
                List<Texture> dirt = new ArrayList<>(), old = new ArrayList<>();
                for (int i : LAB_DIRT[island]) {
                    Texture t = loadSprite("/sprites/tiles/cave_dirt_" + i + ".png");
                    if (t != null) dirt.add(t);
                }
                for (String n : LAB_OLD[island]) {
                    Texture t = loadSprite("/sprites/tiles/" + n + ".png");
                    if (t != null) old.add(t);
                }
                sets = new Texture[][]{dirt.toArray(new Texture[0]), old.toArray(new Texture[0])};
                labFloors.put(island, sets);
            }
            // Old paving covers about a fifth of the 4x4-tile cells, the cell
            // grid jittered per row and column for irregular edges.
            int h = Math.floorMod(x * 73856093 ^ y * 19349663, 1000);
            // Each row shifts its cell boundary by floorMod(y*7, 5) columns, and each column
            // shifts by floorMod(x*3, 4) rows. Example: (5,1) shifts x by 2, giving px =
            // floorDiv(7, 4) = 1, and shifts y by 3, giving py = floorDiv(4, 4) = 1.
            int px = Math.floorDiv(x + Math.floorMod(y * 7, 5), 4);
            int py = Math.floorDiv(y + Math.floorMod(x * 3, 4), 4);
            // patch is shared by every tile in one jittered cell. h, in 0..999, is per tile: it
            // picks within a set and decides plain versus varied dirt.
            int patch = Math.floorMod(px * 92821 ^ py * 68917, 100);
            // patch below 20 covers 20 of the 100 values. On islands whose old paving failed to
            // load, this test is skipped and every tile is dirt.
            if (sets[1].length > 0 && patch < 20) return sets[1][h % sets[1].length];
            Texture[] dirt = sets[0];
            if (dirt.length == 0) return tile('u', x, y);
            // The plain dirt on 64% of tiles, the other variants on the rest.
            if (dirt.length == 1 || h < 640) return dirt[0];
            // Variants other than the plain dirt share the remaining 36% by h. Example: with four
            // dirt textures and h = 700, 700 % 3 = 1 gives dirt[2].
            return dirt[1 + h % (dirt.length - 1)];
        }
        return tile('u', x, y);
    }

    private boolean caveLoaded;

    /**
     * Loads the shared stairs and skull sprites once, on the first stairs() or skull() call. The
     * skulls switch to nearest filtering both ways, replacing loadSprite()'s linear minification;
     * the stairs keep it.
     */
    private void loadCave() {
        if (caveLoaded) return;
        caveLoaded = true;
        stairsDown = loadSprite("/sprites/objects/stairs_down.png");
        stairsUp = loadSprite("/sprites/objects/stairs_up.png");
        skullWhite = loadSprite("/sprites/objects/skull_white.png");
        skullRed = loadSprite("/sprites/objects/skull_red.png");
        skullBoss = loadSprite("/sprites/objects/skull_boss.png");
        skullBlack = loadSprite("/sprites/objects/skull_black.png");
        skullBossBlack = loadSprite("/sprites/objects/skull_boss_black.png");
        for (Texture t : new Texture[]{skullBlack, skullBossBlack, skullBoss,
                skullWhite, skullRed}) {
            if (t != null) t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
    }
    /**
     * Keys are +island for stairs down and -island for stairs up. A stored null marks a missing
     * sprite so it is not reloaded.
     */
    private final Map<Integer, Texture> islandStairs = new HashMap<>();

    private Texture questArrow;

    private boolean questArrowLoaded;

    /** The quest arrow sprite, loaded once with linear filtering. */
    public Texture questArrow() {
        // Tracked by the flag, so a missing sprite stays null without retries.
        if (!questArrowLoaded) {
            questArrowLoaded = true;
            questArrow = loadSprite("/sprites/objects/quest_arrow.png");
            if (questArrow != null)
                questArrow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        return questArrow;
    }

    /** The island's own stairs sprite, falling back to the shared ones. */
    public Texture stairs(boolean down, int island) {
        loadCave();
        if (island >= 1 && island <= 9) {
            // Example: island 4 uses key 4 for stairs_down_4.png and key -4 for stairs_up_4.png.
            // Islands outside 1 to 9 go straight to the shared sprites.
            int key = down ? island : -island;
            if (!islandStairs.containsKey(key))
                islandStairs.put(key, loadSprite("/sprites/objects/stairs_"
                        + (down ? "down" : "up") + "_" + island + ".png"));
            Texture t = islandStairs.get(key);
            if (t != null) return t;
        }
        return down ? stairsDown : stairsUp;
    }

    /** The difficulty skull for rank 1..5, or null for any other rank. */
    public Texture skull(int rank) {
        loadCave();
        // Ranks 4 and 5 prefer the black skulls and fall back to the red and boss ones. Rank 3
        // uses the boss skull and rank 2 the red one. Any of these is null when both its sprite
        // and its fallback are missing.
        return rank == 5 ? (skullBossBlack != null ? skullBossBlack : skullBoss)
                : rank == 4 ? (skullBlack != null ? skullBlack : skullRed)
                : rank == 3 ? skullBoss
                : rank == 2 ? skullRed
                : rank == 1 ? skullWhite : null;
    }

    /** The lava tile of islands 5 and 7; null elsewhere. */
    public Texture islandLava(int island) {
        // Island 5 loads ember_lava_0 and island 7 dragon_lava_0. A missing sprite is stored as
        // null and not retried.
        if (island != 5 && island != 7) return null;
        if (!islandLava.containsKey(island))
            islandLava.put(island, loadSprite("/sprites/tiles/" +
                    (island == 5 ? "ember" : "dragon") + "_lava_0.png"));
        return islandLava.get(island);
    }

    /**
     * Ids below 0 or past the table return null instead of throwing.
     */
    public Texture item(int id) { return id >= 0 && id < items.length ? items[id] : null; }

    // Weapon effect strips (/sprites/fx64/<itemId>.png); at most FX_KEEP are
    // cached, least recently used first out.
    public static final int FX_FRAMES = 12;
    public static final int FX_SIZE = 80;
    public static final int FX_PAD = 8;
    public static final int FX_KEEP = 96;
    // Evicted effect textures, disposed in flushFx().
    private final List<Texture> fxToDispose = new ArrayList<>();
    /**
     * The map uses access order (true), so get() refreshes an entry and the eldest entry is the
     * least recently used. Effect textures are not in all; eviction followed by flushFx(), or
     * dispose(), frees them.
     */
    private final LinkedHashMap<Integer, Texture> fx =
            new LinkedHashMap<Integer, Texture>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Texture> e) {
            // LinkedHashMap calls this after each put. At most one entry leaves per insertion, so
            // the map never holds more than FX_KEEP; the 97th distinct strip evicts the least
            // recently used one. The evicted texture is queued rather than disposed here, and it
            // stays valid until flushFx() runs.
            if (size() > FX_KEEP) {
                if (e.getValue() != null) fxToDispose.add(e.getValue());
                return true;
            }
            return false;
        }
    };

    /** Disposes the effect textures evicted from the cache. */
    public void flushFx() {
        // Any texture that weaponFx() returned earlier may have been evicted since, and it is
        // invalid after this runs.
        for (Texture t : fxToDispose) t.dispose();
        fxToDispose.clear();
    }

    /**
     * Item ids with no effect strip. They are never removed, so each id is probed only once.
     */
    private final Set<Integer> noFx = new HashSet<>();

    /** The weapon's effect strip, cached; null when it has none. */
    public Texture weaponFx(int itemId) {
        // Negative ids, and ids known to lack a strip, return at once.
        if (itemId < 0 || noFx.contains(itemId)) return null;
        // get() also marks the entry as most recently used in the access-ordered map.
        Texture t = fx.get(itemId);
        if (t != null) return t;
        // Read straight from the classpath with resource() rather than picture(), so effect strips
        // never come from sprite packs. They are decoded at full size without chunky().
        byte[] png = resource("/sprites/fx64/" + itemId + ".png");
        if (png == null) {
            noFx.add(itemId);
            return null;
        }
        Pixmap pm = new Pixmap(png, 0, png.length);
        t = new Texture(pm);
        pm.dispose();
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // put() may evict the least recently used strip into fxToDispose. The new texture is not
        // added to all.
        fx.put(itemId, t);
        return t;
    }

    public static int outfitFor(String name) {
        // Lowercasing makes the choice ignore case, and floorMod keeps a negative hashCode in
        // range. Example: a name whose lowercase hash is -3 gets outfit 5.
        return Math.floorMod(name.toLowerCase().hashCode(), OUTFITS.length);
    }

    // ------------------------------------------------------------------ setup

    public Art() {
        // Sprite atlases listed in /packs/packs.txt, if any.
        loadPackIndex();

        // ---- tiles: painted variants, replaced below by tile sprites where present
        tiles.put('.', variants((p, r) -> ground(p, r, "4d8c38", 0.18f, "3d7a2b", 6)));
        // These sets are painted now and may be replaced by sprites further down. Order matters:
        // variants() seeds each painter from all.size(), so adding or moving a painted set changes
        // the look of every set painted after it.
        tiles.put('g', variants((p, r) -> ground(p, r, "2f6b2a", 0.16f, "24561f", 8)));
        tiles.put(',', variants(this::paintPath));
        tiles.put('_', variants(this::paintFloor));
        tiles.put('m', variants(this::paintMud));
        tiles.put(':', variants(this::paintSand));
        tiles.put('*', variants((p, r) -> ground(p, r, "e8eef6", 0.06f, "c8d6e6", 3)));
        tiles.put('a', variants(this::paintAsh));
        tiles.put('d', variants((p, r) -> ground(p, r, "3a3245", 0.10f, "2c2536", 5)));
        tiles.put('v', variants(this::paintAbyss));
        tiles.put('c', variants(this::paintConcrete));
        tiles.put('b', variants(this::paintBoardwalk));
        // The cobble sets differ only in stone, mortar, brightness spread and crack colour; null
        // means no cracks.
        tiles.put('k', variants((p, r) -> paintCobbles(p, r, "c8a86e", "9a7e4c", 0.07f, null)));
        tiles.put('i', variants((p, r) -> paintCobbles(p, r, "b8cadc", "7f93a8", 0.05f, "eaf4ff")));
        tiles.put('x', variants((p, r) -> paintCobbles(p, r, "4c4440", "2a2422", 0.05f, "a8401c")));
        tiles.put('q', variants((p, r) -> paintCobbles(p, r, "4e4860", "2e2a3a", 0.05f, null)));
        tiles.put('n', variants((p, r) -> paintCobbles(p, r, "3e3a3c", "1c1a1c", 0.06f, "6a2020")));
        tiles.put('z', variants((p, r) -> paintCobbles(p, r, "2a1e28", "140c12", 0.04f, "c02020")));
        // 'W' is the plain timber wall and 'w' the same wall with a window.
        tiles.put('W', variants((p, r) -> paintHouseWall(p, r, false)));
        tiles.put('w', variants((p, r) -> paintHouseWall(p, r, true)));
        tiles.put('o', variants(this::paintDoor));
        tiles.put('~', variants(this::paintWater));
        tiles.put('L', variants(this::paintLava));
        tiles.put('#', variants(this::paintWall));
        tiles.put('r', variants(this::paintRock));

        // ---- decorations drawn over the tile: painted sets, replaced by
        // object sprites where every named sprite loads
        overlays.put('T', spriteVariants(this::paintTree));
        // Only T, P, C and D get painted sets. The other markers below exist only if all of their
        // sprites load.
        overlays.put('P', spriteVariants(this::paintPine));
        overlays.put('C', spriteVariants(this::paintCactus));
        overlays.put('D', spriteVariants(this::paintDeadTree));
        // Repeated names weight the pick: "oak" fills four of the seven slots, so about four trees
        // in seven are oaks. Each distinct name is still loaded only once.
        useObjects('T', "oak", "oak", "apple_tree", "oak", "cypress", "oak", "apple_tree"); // oak-led grove mix
        useObjects('P', "snowy_pine");
        useObjects('D', "dead_tree", "bare_tree");
        useObjects('B', "barrel");
        useObjects('C', "cactus", "cactus_1", "cactus");
        useObjects('V', "cart");
        useObjects('I', "fire");
        useObjects('N', "fence");
        // All eleven ruin pieces must load; if any one is missing, 'G' gets no overlay.
        useObjects('G', "desert_ruin_0", "desert_ruin_1", "desert_ruin_2",
                "desert_ruin_3", "desert_ruin_4", "desert_ruin_5",
                "desert_ruin_6", "desert_ruin_7", "desert_ruin_8", "desert_ruin_9",
                "desert_ruin_10");

        // ---- tile sprites (/sprites/tiles)
        useTiles('L', "lava");
        // Each useTiles() call replaces a set only when at least frame 0 of that prefix loads.
        // Codes such as 'u', 'X' and the olympeia ones have no painted set, so they exist only
        // through these sprites; tile() falls back to '.' when they are absent.
        useTiles('p', "plaza");
        useTiles('n', "ruin");
        useTiles('x', "ember_paving");
        useTiles('a', "ember_ground");
        useTiles('b', "marsh_paving");
        useTiles('k', "desert_paving");
        useTiles('q', "shadow_paving");
        useTiles('d', "shadow_ground");
        useTiles('v', "dragon_ground");
        useTiles('z', "dragon_paving");
        // Without plaza sprites the plaza uses the concrete set.
        if (!tiles.containsKey('p')) tiles.put('p', tiles.get('c'));
        useTiles('*', "snow");
        useTiles('u', "cave_dirt");
        useTiles('X', "cave_rock");
        useTiles('i', "ice_brick");
        useTiles('!', "olympeia_olive");
        useTiles('^', "olympeia_hills");
        useTiles('&', "olympeia_cliff");
        useTiles('$', "olympeia_forge");
        // The '%' set is also marble()'s fallback.
        useTiles('%', "olympeia_marble");
        // Olive trees and marble columns.
        useObjects('@', "olive_tree_0", "olive_tree_1", "olive_tree_2");
        // marble_column_0 is listed twice, so two columns in three use it.
        useObjects('+', "marble_column_0", "marble_column_0", "marble_column_1");

        // Cottage sprites, probed from 0 until one is missing.
        for (int i = 0; i < 32; i++) {
            // Stops at the first missing index. cottage() and housePicture() clamp style indices
            // to the last cottage found.
            Texture t = loadSprite("/sprites/houses/cottage_" + i + ".png");
            if (t == null) break;
            cottages.add(t);
        }

        // Null when frame 0 is missing; fountainFrame() then returns null.
        fountain = loadFrames("/sprites/objects/fountain/"); // animated basin

        // Concrete tile sprites replace the painted set when present.
        List<Texture> paving = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            Texture t = loadSprite("/sprites/tiles/concrete_" + i + ".png");
            if (t == null) break;
            paving.add(t);
        }
        // Only 'c' is replaced. A plaza that fell back earlier keeps the painted concrete array it
        // was given then.
        if (!paving.isEmpty()) tiles.put('c', paving.toArray(new Texture[0]));

        // ---- characters: class x outfit x direction x walk-frame (painted first)
        characters = new Texture[PlayerClass.values().length][OUTFITS.length][Protocol.Dir.values().length][2];
        // Every class, outfit, direction and frame gets its own painted texture, even for classes
        // whose sprites replace them below. Those painted textures stay in all until dispose().
        for (PlayerClass cls : PlayerClass.values()) {
            for (int o = 0; o < OUTFITS.length; o++) {
                for (Protocol.Dir d : Protocol.Dir.values()) {
                    for (int f = 0; f < 2; f++) {
                        Pixmap p = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
                        paintCharacter(p, cls, OUTFITS[o], d, f);
                        // keepSprite() halves, outlines and re-doubles the pixmap, and disposes
                        // it.
                        characters[cls.ordinal()][o][d.ordinal()][f] = keepSprite(p);
                    }
                }
            }
        }

        // Class sprites replace the painted sets where present.
        loadClassSprites(PlayerClass.WARRIOR, "warrior");
        loadClassSprites(PlayerClass.WIZARD, "wizard");
        loadClassSprites(PlayerClass.ASSASSIN, "assassin");
        // Only these four classes are looked up. Any other PlayerClass keeps its painted frames
        // and has no walk or attack frames.
        loadClassSprites(PlayerClass.ARCHER, "archer");

        // ---- creatures: east/west sprites when both load, painted otherwise;
        // walk, attack and north/south frames are optional.
        for (CreatureType c : Creatures.ALL) {
            // Side views are used only as a pair. If one is missing, the creature gets painted
            // east and west views.
            Texture right = loadSprite("/sprites/creatures/" + c.key + "/east.png");
            Texture left = loadSprite("/sprites/creatures/" + c.key + "/west.png");
            creatures.put(c.key, (right != null && left != null)
                    ? new Texture[]{right, left} : creatureTextures(c));
            // Attack frames, and walk frames below, are also stored only when both sides load.
            Texture[] hitRight = loadFrames("/sprites/creatures/" + c.key + "/attack/east/");
            Texture[] hitLeft = loadFrames("/sprites/creatures/" + c.key + "/attack/west/");
            if (hitRight != null && hitLeft != null)
                creatureAttacks.put(c.key, new Texture[][]{hitRight, hitLeft});
            Texture[] goRight = loadFrames("/sprites/creatures/" + c.key + "/walk/east/");
            Texture[] goLeft = loadFrames("/sprites/creatures/" + c.key + "/walk/west/");
            if (goRight != null && goLeft != null)
                creatureWalks.put(c.key, new Texture[][]{goRight, goLeft});
            Texture up = loadSprite("/sprites/creatures/" + c.key + "/north.png");
            Texture down = loadSprite("/sprites/creatures/" + c.key + "/south.png");
            // A north and south pair goes to creaturesNS, and a south view alone goes to
            // creaturesFront. A north view alone is ignored.
            if (up != null && down != null) creaturesNS.put(c.key, new Texture[]{up, down});
            else if (down != null) creaturesFront.put(c.key, down);
            // North/south walk frames are what enable creaturesNS in creature(). A creature with
            // both views but no such frames still shows its side view when facing north or south.
            Texture[] goUp = loadFrames("/sprites/creatures/" + c.key + "/walk/north/");
            Texture[] goDown = loadFrames("/sprites/creatures/" + c.key + "/walk/south/");
            if (goUp != null && goDown != null)
                creatureWalksNS.put(c.key, new Texture[][]{goUp, goDown});
            Texture[] hitUp = loadFrames("/sprites/creatures/" + c.key + "/attack/north/");
            Texture[] hitDown = loadFrames("/sprites/creatures/" + c.key + "/attack/south/");
            if (hitUp != null && hitDown != null)
                creatureAttacksNS.put(c.key, new Texture[][]{hitUp, hitDown});
        }

        // ---- townsfolk
        Pixmap merchantPixmap = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        // The painted merchant is made before it is known whether the sprite loads. When the
        // sprite loads, the unused pixmap is disposed; otherwise keepSprite() consumes it.
        paintNpc(merchantPixmap, Color.valueOf("8a5a2b"), Color.valueOf("e8d8b0"), false);
        Texture merchantTex = loadSprite("/sprites/npcs/merchant/south.png");
        merchant = merchantTex != null ? merchantTex : keepSprite(merchantPixmap);
        if (merchantTex != null) merchantPixmap.dispose();

        Pixmap portPixmap = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        paintNpc(portPixmap, Color.valueOf("2a4a9a"), Color.valueOf("d8c060"), true);
        Texture keeperTex = loadSprite("/sprites/npcs/port_keeper/south.png");
        portKeeper = keeperTex != null ? keeperTex : keepSprite(portPixmap);
        if (keeperTex != null) portPixmap.dispose();
        Pixmap storePixmap = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        paintNpc(storePixmap, Color.valueOf("3a6a3a"), Color.valueOf("c8a060"), false);
        Texture storeTex = loadSprite("/sprites/npcs/storekeeper/south.png");
        storekeeper = storeTex != null ? storeTex : keepSprite(storePixmap);
        if (storeTex != null) storePixmap.dispose();
        Texture guideTex = loadSprite("/sprites/npcs/guide/south.png");
        // The guide has no painted art of its own and falls back to the merchant. The trainer
        // falls back to the guide, so with both sprites missing the trainer shows the merchant.
        guide = guideTex != null ? guideTex : merchant;
        Texture trainerTex = loadSprite("/sprites/npcs/trainer/south.png");
        trainer = trainerTex != null ? trainerTex : guide;

        // ---- roof sets: {shingles, ridge} per ROOF_COLORS entry
        roofs = new Texture[ROOF_COLORS.length][];
        // One entry per ROOF_COLORS row, so the ten rows match roofIndex()'s range of 0 to 9.
        for (int i = 0; i < ROOF_COLORS.length; i++) {
            Color main = Color.valueOf(ROOF_COLORS[i][0]), dark = Color.valueOf(ROOF_COLORS[i][1]);
            Pixmap sh = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            paintShingles(sh, main, dark);
            // The ridge is 32 by 10. keep() halves it to 16 by 5 and doubles it back to 32 by 10,
            // so its size survives.
            Pixmap ridge = new Pixmap(32, 10, Pixmap.Format.RGBA8888);
            ridge.setColor(dark);
            ridge.fill();
            // Color.mul clamps, so brightening by 1.25 cannot push a channel past 1.
            ridge.setColor(main.cpy().mul(1.25f, 1.25f, 1.25f, 1f));
            ridge.drawLine(0, 2, 31, 2); // ridge cap
            ridge.setColor(0f, 0f, 0f, 0.35f);
            ridge.drawLine(0, 9, 31, 9); // shadow at the eave line
            roofs[i] = new Texture[]{keep(sh), keep(ridge)};
        }

        // ---- item icons: weapon or armour sprites when present, painted
        // glyphs as the fallback.
        items = new Texture[Items.ALL.size()];
        for (ItemType it : Items.ALL) {
            // Loaded weapon or armour art goes through keepRaw() with no halving, outline, bodies
            // entry or filter change, so it keeps nearest filtering. Painted glyphs get the sprite
            // outline.
            Pixmap drawn = picture("/sprites/weapons64/" + it.id + ".png");
            if (drawn == null) drawn = picture("/sprites/armour64/" + it.id + ".png");
            if (drawn != null) {
                items[it.id] = keepRaw(drawn); // loaded art: used as is
                continue;
            }
            Pixmap p = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            paintItem(p, it);
            items[it.id] = keepSprite(p); // a drawn glyph: tighten its outline
        }
        releasePages(); // everything keep()ed above is already a GPU texture
    }

    // ---------------------------------------------------------- unpackers

    /** Variants from a generator: paint(pixmap, rng) draws one tile-sized image. */
    private interface Painter { void paint(Pixmap p, Random r); }

    /** Tile markers that carry a decoration overlay. */
    public static boolean isOverlay(char ch) {
        // 'F', 'Y' and 'h' count as overlay markers, though this class builds no set for them;
        // overlay() returns null for those.
        return ch == 'T' || ch == 'P' || ch == 'C' || ch == 'D'
                || ch == 'B' || ch == 'F' || ch == 'Y' || ch == 'G' || ch == 'h'
                || ch == 'V' || ch == 'I' || ch == 'N' || ch == '@' || ch == '+'
                || ch == '}';
    }

    /** Deterministic placement: hash a tile position to a stable variant. */
    private static int variant(int x, int y) {
        return Math.floorMod(x * 73856093 ^ y * 19349663, VARIANTS);
    }

    /** Build a set of VARIANTS tile textures by feeding the painter a seeded Random. */
    private Texture[] variants(Painter painter) {
        // Seeds are 7919*(i+1) plus all.size(), which grows with each keep(). For the first set,
        // painted with nothing kept yet, the seeds are 7919, 15839, 23759 and 31679.
        Texture[] out = new Texture[VARIANTS];
        for (int i = 0; i < VARIANTS; i++) {
            Pixmap p = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            painter.paint(p, new Random(7919L * (i + 1) + all.size()));
            out[i] = keep(p);
        }
        return out;
    }

    /** Like variants(), but outlined like character art (keepSprite). */
    private Texture[] spriteVariants(Painter painter) {
        // Same seeding as variants(); only the finishing step differs.
        Texture[] out = new Texture[VARIANTS];
        for (int i = 0; i < VARIANTS; i++) {
            Pixmap p = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            painter.paint(p, new Random(7919L * (i + 1) + all.size()));
            out[i] = keepSprite(p);
        }
        return out;
    }

    /**
     * A dark outline around every solid pixel: each empty pixel next to solid
     * ones takes its darkest solid neighbour at 28% brightness, fully opaque.
     * Solid pixels get a light rim where nothing is above them and a darker
     * rim where nothing is below or to the right. Used for sprites, not tiles.
     */
    private static Pixmap polish(Pixmap src) {
        // The pixels are copied first, so every neighbour test reads the unmodified image rather
        // than pixels already rewritten in this pass.
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) px[y * w + x] = src.getPixel(x, y);
        Pixmap out = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        // Blending is off, so the written colour, alpha included, replaces the pixel instead of
        // being mixed over it.
        out.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                if (solid(px, w, h, x, y)) {
                    // A solid pixel with empty space above is brightened by 1.2. Otherwise, one
                    // with empty space below or to the right is darkened to 0.75. A pixel that is
                    // both a top and a bottom edge takes the light rim.
                    if (!solid(px, w, h, x, y - 1)) c = scale(c, 1.20f);      // top rim = light
                    else if (!solid(px, w, h, x, y + 1)
                            || !solid(px, w, h, x + 1, y)) c = scale(c, 0.75f); // bottom/right shade
                } else {
                    int darkest = -1;
                    float bestLum = Float.MAX_VALUE;
                    // Only the four edge neighbours count, so diagonal contact alone draws no
                    // outline.
                    int[][] nb = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
                    for (int[] d : nb) {
                        int nx = x + d[0], ny = y + d[1];
                        if (solid(px, w, h, nx, ny)) {
                            int n = px[ny * w + nx];
                            // Brightness here is the plain sum of red, green and blue; lum()
                            // further down weights the channels.
                            float lum = ((n >>> 24) & 0xff) + ((n >>> 16) & 0xff) + ((n >>> 8) & 0xff);
                            if (lum < bestLum) { bestLum = lum; darkest = n; }
                        }
                    }
                    if (darkest != -1) {
                        int oc = scale(darkest, 0.28f);
                        // The outline pixel takes 28% of the darkest neighbour's colour, with
                        // alpha 255. Example: neighbour 0x804020FF becomes 0x241209FF.
                        c = (oc & 0xffffff00) | 0xff;
                    }
                }
                out.drawPixel(x, y, c);
            }
        }
        // The source is disposed; callers must use the returned pixmap.
        src.dispose();
        return out;
    }

    /**
     * Out-of-bounds positions count as empty. A pixel is solid at alpha 128 or more.
     */
    private static boolean solid(int[] px, int w, int h, int x, int y) {
        if (x < 0 || y < 0 || x >= w || y >= h) return false;
        return (px[y * w + x] & 0xff) >= 128;
    }

    /**
     * Scales red, green and blue, capping each at 255, and keeps alpha. Example: red 0x80 times
     * 1.2 is 153.6, which rounds to 154.
     */
    private static int scale(int rgba, float f) {
        int r = Math.min(255, Math.round(((rgba >>> 24) & 0xff) * f));
        int g = Math.min(255, Math.round(((rgba >>> 16) & 0xff) * f));
        int b = Math.min(255, Math.round(((rgba >>> 8) & 0xff) * f));
        return (r << 24) | (g << 16) | (b << 8) | (rgba & 0xff);
    }

    /** Load a class's sprite frames (any that exist): walk/attack sequences per
     *  direction, plus a static north/east/south/west frame used for every
     *  outfit and both walk frames. */
    private void loadClassSprites(PlayerClass cls, String folder) {
        // For each direction, walk and attack frames come from walk/<dir>/ and attack/<dir>/ and
        // may be null. The static frame, if present, overwrites both painted frames for every
        // outfit, so outfit colours no longer differ in that direction.
        for (Protocol.Dir d : Protocol.Dir.values()) {
            // The switch expression has no default, so it compiles only while Dir has exactly
            // these four values; a new direction needs a folder name here.
            String name = switch (d) { case N -> "north"; case S -> "south"; case E -> "east"; case W -> "west"; };
            walking[cls.ordinal()][d.ordinal()] = loadFrames("/sprites/" + folder
                    + "/walk/" + name + "/");
            attacking[cls.ordinal()][d.ordinal()] = loadFrames("/sprites/" + folder
                    + "/attack/" + name + "/");
            Texture t = loadSprite("/sprites/" + folder + "/" + name + ".png");
            if (t == null) continue;
            for (int o = 0; o < OUTFITS.length; o++) {
                characters[cls.ordinal()][o][d.ordinal()][0] = t;
                characters[cls.ordinal()][o][d.ordinal()][1] = t;
            }
        }
    }

    /** Tile sprites by name: whatever frames exist from 0 up become the set;
     *  absent names keep their painted fallback. */
    private void useTiles(char c, String prefix) {
        // Frames <prefix>_0 to _31 are tried until the first gap. With none, the code keeps its
        // painted set, or stays absent.
        List<Texture> list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            Texture t = loadSprite("/sprites/tiles/" + prefix + "_" + i + ".png");
            if (t == null) break;
            list.add(t);
        }
        if (!list.isEmpty()) tiles.put(c, list.toArray(new Texture[0]));
    }

    /** Cottage sprites; each island picks from its own style list. */
    private final List<Texture> cottages = new ArrayList<>();

    /**
     * The cottage for a house number in the island's HOUSE_STYLES, cropped to
     * its drawn pixels and cached.
     */
    public Texture housePicture(int island, int number) {
        // Islands outside 1 to 8 use island 1's styles, and an index past the last loaded cottage
        // is clamped to it. Example: island 2, house 4: styles {10, 7, 10}, 4 mod 3 = 1, so
        // cottage 7.
        if (cottages.isEmpty()) return null;
        int[] styles = island >= 1 && island < HOUSE_STYLES.length
                ? HOUSE_STYLES[island] : HOUSE_STYLES[1];
        int i = Math.min(styles[Math.floorMod(number, styles.length)], cottages.size() - 1);
        // Each cottage is cropped once to the bounding box of pixels with any alpha and cached by
        // index. The crop re-reads the image through picture() rather than reusing the cottage
        // texture.
        return trimmedHouses.computeIfAbsent(i, k -> {
            Pixmap full = picture("/sprites/houses/cottage_" + k + ".png");
            int minX = full.getWidth(), minY = full.getHeight(), maxX = -1, maxY = -1;
            for (int y = 0; y < full.getHeight(); y++)
                for (int x = 0; x < full.getWidth(); x++)
                    if ((full.getPixel(x, y) & 0xff) > 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
            Pixmap cut = new Pixmap(maxX - minX + 1, maxY - minY + 1,
                    Pixmap.Format.RGBA8888);
            // drawPixmap copies the box starting at (minX, minY) to the new pixmap's origin.
            cut.drawPixmap(full, 0, 0, minX, minY, cut.getWidth(), cut.getHeight());
            full.dispose();
            return keepRaw(cut);
        });
    }

    /** cottage index -> cropped texture */
    private final Map<Integer, Texture> trimmedHouses = new HashMap<>();

    // Cottage indices per island (index 0 unused), picked per tile position.
    private static final int[][] COTTAGE_STYLES = {
            new int[0],
            {1, 3, 9, 11, 12, 3, 9},
            {5, 7, 10},
            {0},
            {2, 12},
            {8, 6},
            {4, 1},
            {6, 8, 4},
            {13, 14},
    };

    // Cottage indices per island (index 0 unused), picked per house number.
    private static final int[][] HOUSE_STYLES = {
            new int[0],
            {3, 9, 11, 12, 3, 9},
            {10, 7, 10},
            {0},
            {2, 12},
            {6, 4},
            {4},
            {6, 4},
            {13, 14},
    };

    private Texture titleLogo;
    private boolean titleTried;

    /** The island's cottage for a tile position, or null without cottage art. */
    public Texture cottage(int island, int x, int y) {
        // Unlike housePicture(), this returns the uncropped cottage, picked by (x*31 + y*17) mod
        // the style count. Islands outside 1 to 8 use island 1's list. Example: island 5 at (1,0):
        // 31 mod 2 = 1, so cottage 6.
        if (cottages.isEmpty()) return null;
        int[] styles = island >= 1 && island < COTTAGE_STYLES.length
                ? COTTAGE_STYLES[island] : COTTAGE_STYLES[1];
        int i = styles[Math.floorMod(x * 31 + y * 17, styles.length)];
        return cottages.get(Math.min(i, cottages.size() - 1));
    }

    /** Object sprites for an overlay marker, one per name; if any is missing
     *  the marker keeps its current set. */
    private void useObjects(char c, String... names) {
        // loaded shares one load per distinct name within this call, so repeated names reuse one
        // texture. On the first missing name the method returns before put(), leaving the marker's
        // previous set or none; textures loaded before that point stay in all.
        Map<String, Texture> loaded = new HashMap<>();
        Texture[] out = new Texture[names.length];
        for (int i = 0; i < names.length; i++) {
            Texture t = loaded.computeIfAbsent(names[i],
                    n -> loadSprite("/sprites/objects/" + n + ".png"));
            if (t == null) return;
            out[i] = t;
        }
        overlays.put(c, out);
    }

    /** The title logo, loaded once with linear filtering; null without art. */
    public Texture titleLogo() {
        if (!titleTried) {
            titleTried = true;
            titleLogo = loadSprite("/ui/title.png");
            if (titleLogo != null)
                titleLogo.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        return titleLogo;
    }

    // ---------------------------------------------------------------- sprites

    private Texture loadSprite(String path) {
        // Every sprite turned into a texture here is measured for fitScale(). Linear minification
        // smooths it when drawn smaller, and nearest magnification keeps pixels sharp when drawn
        // larger.
        Pixmap p = picture(path);
        if (p == null) return null;
        // Measured before keepRaw() disposes the pixmap.
        int body = bodySize(p);
        Texture t = keepRaw(p);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
        // bodies is keyed by identity, so only this exact texture object has a size recorded.
        bodies.put(t, body);
        return t;
    }

    /** A creature's east-facing source sprite for item icons. */
    private Pixmap creatureIcon(String key) {
        // Returns a pixmap the caller must dispose, or null when the creature has no east sprite.
        return picture("/sprites/creatures/" + key + "/east.png");
    }

    /** Bounds {x0, y0, x1, y1} of pixels with alpha above 40; the whole image if none. */
    private static int[] bounds(Pixmap p) {
        // Example: a 32x32 image whose pixels above alpha 40 span columns 4 to 27 and rows 2 to 30
        // gives {4, 2, 27, 30}.
        int w = p.getWidth(), h = p.getHeight(), x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((p.getPixel(x, y) & 0xff) > 40) {
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                }
        return x1 < 0 ? new int[]{0, 0, w - 1, h - 1} : new int[]{x0, y0, x1, y1};
    }

    /** The larger side of the drawn content (alpha above 40), or of the image if empty. */
    private static int bodySize(Pixmap p) {
        // Example: content spanning 20 columns and 40 rows gives 40; a fully transparent 48x32
        // image gives 48.
        int w = p.getWidth(), h = p.getHeight(), x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((p.getPixel(x, y) & 0xff) > 40) {
                    if (x < x0) x0 = x; if (x > x1) x1 = x;
                    if (y < y0) y0 = y; if (y > y1) y1 = y;
                }
        return x1 < 0 ? Math.max(w, h) : Math.max(x1 - x0 + 1, y1 - y0 + 1);
    }

    /** Measured content size per loaded sprite. */
    private final IdentityHashMap<Texture, Integer> bodies = new IdentityHashMap<>();

    /** The scale that fits a loaded sprite's content into 32 px; 1 for smaller
     *  or untracked textures. */
    public float fitScale(Texture standing) {
        // Example: body 48 gives 32/48, about 0.67. A body of 32 or less, or a texture not made by
        // loadSprite(), gives 1.
        Integer body = bodies.get(standing);
        return body != null && body > 32 ? 32f / body : 1f;
    }

    // Sprite packs: images cut from atlas pages; pages are decoded on demand
    // and freed once everything is textured. Paths not in a pack load directly.
    private final List<String> packNames = new ArrayList<>();
    /** path -> {pack, page, x, y, w, h} */
    private final Map<String, int[]> packed = new HashMap<>();
    /**
     * Decoded atlas pages keyed "<pack>_<page>". picture() fills it and releasePages() empties it.
     */
    private final Map<String, Pixmap> pages = new HashMap<>();

    /** Read the pack index: pack names in /packs/packs.txt, and per pack a
     *  "path page x y w h" line per image in /packs/&lt;name&gt;.idx. */
    private void loadPackIndex() {
        // Without packs.txt nothing is packed, and picture() reads every path directly.
        byte[] list = resource("/packs/packs.txt");
        if (list == null) return;
        for (String name : new String(list, StandardCharsets.UTF_8).split("\\R")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            byte[] idx = resource("/packs/" + name + ".idx");
            // A pack whose .idx file is missing is skipped before it takes a number, so pack
            // numbers stay dense.
            if (idx == null) continue;
            int pack = packNames.size();
            packNames.add(name);
            for (String line : new String(idx, StandardCharsets.UTF_8).split("\\R")) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Fields are split on single spaces after trimming, so they must be separated by
                // exactly one space. Lines with fewer than six fields are ignored, and a later
                // line for the same path replaces an earlier one.
                String[] f = line.trim().split(" ");
                if (f.length >= 6)
                    packed.put(f[0], new int[]{pack, Integer.parseInt(f[1]),
                            Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), Integer.parseInt(f[5])});
            }
        }
    }

    /** The raw image at a classpath path, decoded at its native resolution. */
    private Pixmap picture(String path) {
        // A packed path is cut from its page, which is decoded once and cached. If the page PNG is
        // missing, the lookup returns null and is not cached, and the path is then read directly.
        int[] e = packed.get(path);
        if (e != null) {
            Pixmap page = pages.computeIfAbsent(packNames.get(e[0]) + "_" + e[1], k -> {
                byte[] png = resource("/packs/" + k + ".png");
                return png == null ? null : new Pixmap(png, 0, png.length);
            });
            if (page != null) {
                Pixmap p = new Pixmap(e[4], e[5], Pixmap.Format.RGBA8888);
                // Blending is off so the copy keeps the page's exact alpha rather than being mixed
                // onto the transparent new pixmap. It is then set back to SourceOver, the default,
                // for any drawing on the result.
                p.setBlending(Pixmap.Blending.None);
                p.drawPixmap(page, 0, 0, e[2], e[3], e[4], e[5]);
                p.setBlending(Pixmap.Blending.SourceOver);
                return p;
            }
        }
        byte[] b = resource(path);
        // Returns a full-resolution pixmap owned by the caller, or null when the path is neither
        // packed nor a resource.
        return b == null ? null : new Pixmap(b, 0, b.length);
    }

    /**
     * After this, a picture() call for a packed path decodes its page again; dispose() releases
     * such pages.
     */
    private void releasePages() {
        for (Pixmap p : pages.values()) if (p != null) p.dispose();
        pages.clear();
    }

    /**
     * Returns null both for a missing resource and for a read error.
     */
    private static byte[] resource(String path) {
        try (InputStream in = Art.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * For tiles and scenery: halve and double without the outline.
     */
    private Texture keep(Pixmap p) {
        return keepRaw(chunky(p, false));
    }

    /** For character sprites: crisp outline + highlight. NOT for scenery. */
    private Texture keepSprite(Pixmap p) {
        return keepRaw(chunky(p, true));
    }

    /**
     * The chunky-pixel recipe: halve, optionally outline (sprites), then
     * double up with Nearest filtering.
     */
    private static Pixmap chunky(Pixmap p, boolean sprite) {
        // Example: a 32x32 pixmap becomes 16x16, then 32x32 again, with every 2x2 block a single
        // colour. Each step disposes its input.
        Pixmap small = halve(p);
        if (sprite) small = polish(small); // character sprites only - never scenery
        return doubleUp(small);
    }

    /**
     * Halve, each 2x2 block becoming one pixel:
     *  - two or more solid pixels -> the most common solid colour, or the
     *    darkest solid one when it is clearly darker (keeps eyes and outlines);
     *  - one solid pixel next to a transparent one -> empty, so edges stay crisp;
     *  - otherwise -> the average of the four.
     */
    private static Pixmap halve(Pixmap src) {
        // Width is halved rounding down. Height is halved the same way but kept at least 1, and
        // the row read is clamped, so an odd or one-pixel height reads its last row twice.
        int w = src.getWidth() / 2, h = Math.max(1, src.getHeight() / 2);
        Pixmap out = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        int[] block = new int[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = 0, solidCount = 0;
                for (int dy = 0; dy < 2; dy++)
                    for (int dx = 0; dx < 2; dx++) {
                        int c = src.getPixel(x * 2 + dx, Math.min(src.getHeight() - 1, y * 2 + dy));
                        block[n++] = c;
                        // Solid here means alpha 128 or more, the same threshold polish() uses.
                        if ((c & 0xff) >= 128) solidCount++;
                    }
                int res;
                if (solidCount >= 2) {
                    int mode = 0, modeCount = 0, darkest = 0;
                    float darkLum = Float.MAX_VALUE;
                    for (int i = 0; i < 4; i++) {
                        if ((block[i] & 0xff) >= 128) {
                            int count = 0;
                            // Counts exact matches among all four pixels, non-solid ones included,
                            // but only a solid pixel can become the mode. On a tie, the first
                            // solid pixel reached wins.
                            for (int j = 0; j < 4; j++) if (block[j] == block[i]) count++;
                            if (count > modeCount) { modeCount = count; mode = block[i]; }
                            float lum = lum(block[i]);
                            if (lum < darkLum) { darkLum = lum; darkest = block[i]; }
                        }
                    }
                    // Example: three skin pixels with lum near 200 and one black pixel with lum 0.
                    // Since 0 < 200 * 0.55 = 110, the black pixel is kept, which is how a
                    // one-block eye survives.
                    res = darkLum < lum(mode) * 0.55f ? darkest : mode;
                } else if (solidCount == 1 && hasTransparent(block)) {
                    // A lone solid pixel beside a fully transparent one is dropped to
                    // transparency.
                    res = 0x00000000;
                } else {
                    // Reached for blocks with no solid pixel, or with one solid pixel and no
                    // alpha-0 neighbour. Channels and alpha are averaged with integer division, so
                    // half-transparent shadows keep a soft alpha.
                    res = average(block);
                }
                out.drawPixel(x, y, res);
            }
        }
        src.dispose();
        return out;
    }

    /**
     * Only alpha exactly 0 counts, so a faint shadow pixel does not.
     */
    private static boolean hasTransparent(int[] block) {
        for (int c : block) if ((c & 0xff) == 0) return true;
        return false;
    }

    /**
     * Weighted brightness: 0.3 red, 0.59 green, 0.11 blue, read from RGBA8888 ints with red in the
     * top byte.
     */
    private static float lum(int c) {
        return ((c >>> 24) & 0xff) * 0.3f + ((c >>> 16) & 0xff) * 0.59f + ((c >>> 8) & 0xff) * 0.11f;
    }

    /**
     * Example: four pixels with red 255, 255, 0 and 0 average to 127, the remainder truncated.
     */
    private static int average(int[] block) {
        int r = 0, g = 0, b = 0, a = 0;
        for (int c : block) { r += (c >>> 24) & 0xff; g += (c >>> 16) & 0xff; b += (c >>> 8) & 0xff; a += c & 0xff; }
        return ((r / 4) << 24) | ((g / 4) << 16) | ((b / 4) << 8) | (a / 4);
    }

    /** 2x nearest-neighbour: gives the reduced art its crisp pixel-block look. */
    private static Pixmap doubleUp(Pixmap src) {
        // Each source pixel becomes a 2x2 block. Blending is off, so alpha is copied exactly.
        int w = src.getWidth(), h = src.getHeight();
        Pixmap out = new Pixmap(w * 2, h * 2, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = src.getPixel(x, y);
                out.drawPixel(x * 2, y * 2, c);
                out.drawPixel(x * 2 + 1, y * 2, c);
                out.drawPixel(x * 2, y * 2 + 1, c);
                out.drawPixel(x * 2 + 1, y * 2 + 1, c);
            }
        src.dispose();
        return out;
    }

    /**
     * Takes ownership: the pixmap is disposed, so callers must not touch it afterwards. Filtering
     * starts as nearest both ways, which loadSprite() and some getters then change.
     */
    private Texture keepRaw(Pixmap p) {
        Texture t = new Texture(p);
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        p.dispose();
        all.add(t);
        return t;
    }

    /** Painted {east, west} textures for a creature without sprites. */
    private Texture[] creatureTextures(CreatureType c) {
        // Paints the east view by the creature's shape, outlines it through chunky(..., true),
        // then mirrors it for west. The Random is seeded with the key's hash and passed only to
        // the humanoid painter.
        Pixmap right = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        Color c1 = Color.valueOf(c.color);
        Color c2 = Color.valueOf(c.color2);
        Random r = new Random(c.key.hashCode());
        switch (c.shape) {
            case BLOB:
                paintBlob(right, c1, c2);
                break;
            case BEAST:
                // Beasts above level 20 get the pale eye colour; the rest get red.
                paintBeast(right, c1, c2, c.level > 20 ? Color.valueOf("a0e0ff") : Color.valueOf("e03020"));
                break;
            case HUMANOID:
                paintHumanoid(right, c1, c2, r);
                break;
            case BONES:
                paintBones(right, c1, c2);
                break;
            case FLYER:
                paintFlyer(right, c1, c2);
                break;
            case SPIDER:
                paintSpider(right, c1, c2);
                break;
            case SERPENT:
                paintSerpent(right, c1, c2);
                break;
            case GOLEM:
                paintGolem(right, c1, c2);
                break;
            case DRAGON:
                paintDragon(right, c1, c2);
                break;
            case SPIRIT:
                paintSpirit(right, c1, c2);
                break;
            // A shape without a painter leaves the pixmap empty, giving a transparent image.
            default:
                break;
        }
        right = chunky(right, true);
        // The west view is the east one mirrored.
        Pixmap left = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        left.setBlending(Pixmap.Blending.None);
        // Column x of the east view goes to column 31 - x. Blending is off, so the copy is exact.
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) left.drawPixel(31 - x, y, right.getPixel(x, y));
        // Both are made with keepRaw() rather than keepSprite(), because right has already been
        // through chunky().
        return new Texture[]{keepRaw(right), keepRaw(left)};
    }

    /** Random single pixels around the base colour. */
    private static void speckle(Pixmap p, Random r, int count, Color base, float spread) {
        // Each dot shifts red, green and blue by the same random amount in [-spread/2, spread/2),
        // so it changes brightness, not hue. Example: spread 0.18 moves a channel by up to 0.09
        // either way.
        for (int i = 0; i < count; i++) {
            float k = (r.nextFloat() - 0.5f) * spread;
            p.setColor(clamp(base.r + k), clamp(base.g + k), clamp(base.b + k), 1f);
            p.drawPixel(r.nextInt(32), r.nextInt(32));
        }
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * A 30% black disc; painters draw it first so the figure covers it. Its alpha is below
     * halve()'s solid threshold, so a block of pure shadow is averaged rather than taken as solid.
     */
    private static void shadow(Pixmap p, int cx, int cy, int r) {
        p.setColor(0f, 0f, 0f, 0.3f);
        p.fillCircle(cx, cy, r);
    }

    // ----------------------------------------------------------------- tiles

    /** Organic filled ground: texture noise plus scattered tufts. */
    private void ground(Pixmap p, Random r, String base, float vary, String tuft, int tufts) {
        Color c = Color.valueOf(base);
        p.setColor(c);
        p.fill();
        speckle(p, r, 170, c, vary);
        p.setColor(Color.valueOf(tuft));
        for (int i = 0; i < tufts; i++) {
            // Each tuft is a short stroke rising two pixels to the right. y starts at 2, so y - 2
            // stays on the tile.
            int x = r.nextInt(30), y = 2 + r.nextInt(28);
            p.drawLine(x, y, x + 1, y - 2);
        }
    }

    private void paintPath(Pixmap p, Random r) {
        Color c = Color.valueOf("b39a6b");
        p.setColor(c);
        p.fill();
        speckle(p, r, 200, c, 0.14f);
        p.setColor(0.55f, 0.48f, 0.36f, 1f);
        // Pebble centres run from 2 to 29, so each radius-1 pebble stays on the tile.
        for (int i = 0; i < 4; i++) p.fillCircle(2 + r.nextInt(28), 2 + r.nextInt(28), 1);
    }

    private void paintFloor(Pixmap p, Random r) {
        Color c = Color.valueOf("94663d");
        p.setColor(c);
        p.fill();
        speckle(p, r, 80, c, 0.10f);
        p.setColor(0.42f, 0.28f, 0.16f, 1f);
        for (int y = 7; y < 32; y += 8) p.drawLine(0, y, 31, y); // plank seams
        // One vertical joint in the top plank and another 16 pixels along in the second, wrapping
        // at 32. Example: seam 20 gives joints at x = 20 and x = 4.
        int seam = r.nextInt(32);
        p.drawLine(seam, 0, seam, 7);
        p.drawLine((seam + 16) % 32, 8, (seam + 16) % 32, 15);
    }

    private void paintMud(Pixmap p, Random r) {
        Color c = Color.valueOf("5e5a34");
        p.setColor(c);
        p.fill();
        speckle(p, r, 180, c, 0.14f);
        p.setColor(0.30f, 0.32f, 0.22f, 1f);
        // Two dark puddles of radius 2 or 3, kept 4 pixels from the edges.
        for (int i = 0; i < 2; i++) p.fillCircle(4 + r.nextInt(24), 4 + r.nextInt(24), 2 + r.nextInt(2));
        p.setColor(0.42f, 0.55f, 0.25f, 1f); // wetland reeds
        for (int i = 0; i < 4; i++) {
            int x = r.nextInt(30), y = 3 + r.nextInt(28);
            p.drawLine(x, y, x, y - 3);
        }
    }

    private void paintSand(Pixmap p, Random r) {
        Color c = Color.valueOf("d9bf82");
        p.setColor(c);
        p.fill();
        speckle(p, r, 160, c, 0.10f);
        p.setColor(0.78f, 0.66f, 0.42f, 1f); // dune waves
        for (int i = 0; i < 3; i++) {
            // Each wave is two segments forming a shallow chevron up to 8 pixels wide; x below 24
            // keeps x + 7 on the tile.
            int x = r.nextInt(24), y = 3 + r.nextInt(26);
            p.drawLine(x, y, x + 3, y - 1);
            p.drawLine(x + 4, y - 1, x + 7, y);
        }
    }

    private void paintAsh(Pixmap p, Random r) {
        Color c = Color.valueOf("57514f");
        p.setColor(c);
        p.fill();
        speckle(p, r, 200, c, 0.14f);
        p.setColor(1f, 0.45f, 0.1f, 1f); // the occasional ember
        for (int i = 0; i < 3; i++) p.drawPixel(r.nextInt(32), r.nextInt(32));
    }

    private void paintAbyss(Pixmap p, Random r) {
        Color c = Color.valueOf("231418");
        p.setColor(c);
        p.fill();
        speckle(p, r, 140, c, 0.10f);
        p.setColor(Color.valueOf("4a1a1a"));
        // A random walk of 10 steps, each moving up to 2 pixels per axis, draws a crack. Steps may
        // leave the tile and are clipped.
        int x = r.nextInt(32), y = r.nextInt(32);
        for (int i = 0; i < 10; i++) {
            int nx = x + r.nextInt(5) - 2, ny = y + r.nextInt(5) - 2;
            p.drawLine(x, y, nx, ny);
            x = nx;
            y = ny;
        }
        p.setColor(Color.valueOf("c03010"));
        p.drawPixel(r.nextInt(32), r.nextInt(32));
    }

    private void paintConcrete(Pixmap p, Random r) {
        p.setColor(Color.valueOf("6f6e6a"));
        p.fill();
        // Rows are 8 pixels tall and odd rows shift by 8. Starting at column -1 fills the left
        // edge of shifted rows. Example: row 1, col -1 starts at x = -7 and covers x 0 to 6.
        for (int row = 0; row < 4; row++) {
            int off = (row % 2) * 8;
            for (int col = -1; col < 3; col++) {
                float v = 0.58f + r.nextFloat() * 0.08f;
                p.setColor(v, v, v - 0.02f, 1f);
                p.fillRectangle(col * 16 + off + 1, row * 8 + 1, 14, 6);
                p.setColor(v + 0.06f, v + 0.06f, v + 0.04f, 1f); // lit top edge
                p.drawLine(col * 16 + off + 1, row * 8 + 1, col * 16 + off + 14, row * 8 + 1);
            }
        }
        p.setColor(0.45f, 0.45f, 0.43f, 1f); // hairline cracks
        for (int i = 0; i < 6; i++) p.drawPixel(r.nextInt(32), r.nextInt(32));
    }

    private void paintBoardwalk(Pixmap p, Random r) {
        p.setColor(Color.valueOf("3a2a18"));
        p.fill();
        for (int row = 0; row < 4; row++) {
            // Each plank is the base colour scaled by 0.85 to 1.10. Nail heads alternate between x
            // = 4 and x = 20 on successive rows.
            float v = 0.85f + r.nextFloat() * 0.25f;
            Color c = Color.valueOf("7a5a34").mul(v, v, v, 1f);
            p.setColor(c);
            p.fillRectangle(0, row * 8 + 1, 32, 6);
            p.setColor(c.cpy().mul(1.2f, 1.2f, 1.2f, 1f));
            p.drawLine(0, row * 8 + 1, 31, row * 8 + 1);
            p.setColor(c.cpy().mul(0.7f, 0.7f, 0.7f, 1f)); // grain
            for (int i = 0; i < 3; i++) p.drawPixel(r.nextInt(32), row * 8 + 3 + r.nextInt(3));
            p.setColor(0.2f, 0.15f, 0.1f, 1f); // nail heads
            p.fillRectangle(4 + (row % 2) * 16, row * 8 + 3, 2, 2);
        }
    }

    private void paintCobbles(Pixmap p, Random r, String stone, String mortar, float vary, String accent) {
        p.setColor(Color.valueOf(mortar));
        p.fill();
        Color base = Color.valueOf(stone);
        for (int row = 0; row < 4; row++) {
            // Odd rows shift by 6. Stones start every 11 pixels with widths 9 to 11, so an 11-wide
            // stone meets its neighbour with no mortar gap.
            int off = (row % 2) * 6;
            for (int col = -1; col < 4; col++) {
                // v spans 1 - vary to 1 + vary. With vary 0.07, a stone's brightness ranges from
                // 0.93 to 1.07 of the base.
                float v = 1f - vary + r.nextFloat() * vary * 2f;
                Color c = base.cpy().mul(v, v, v, 1f);
                int w = 9 + r.nextInt(3);
                p.setColor(c);
                p.fillRectangle(col * 11 + off + 1, row * 8 + 1, w, 6);
                p.setColor(c.cpy().mul(1.15f, 1.15f, 1.15f, 1f));
                p.drawLine(col * 11 + off + 1, row * 8 + 1, col * 11 + off + w - 1, row * 8 + 1);
            }
        }
        if (accent != null) { // cracked stones
            p.setColor(Color.valueOf(accent));
            for (int i = 0; i < 3; i++) {
                int x = r.nextInt(28), y = r.nextInt(30);
                p.drawLine(x, y, x + 2 + r.nextInt(3), y + r.nextInt(2));
            }
        }
    }

    /** A painted timber-framed house wall on a stone foundation, optionally with a window. */
    private void paintHouseWall(Pixmap p, Random r, boolean window) {
        Color plaster = Color.valueOf("e8dcc0");
        Color timber = Color.valueOf("5a3a22");
        Color stone = Color.valueOf("8a857c");
        p.setColor(plaster);
        p.fill();
        speckle(p, r, 40, plaster, 0.06f);
        p.setColor(timber); // floor band + corner posts
        // Timber band across the top 3 rows and 3-wide posts at both sides down to row 25; the
        // foundation fills rows 26 to 31.
        p.fillRectangle(0, 0, 32, 3);
        p.fillRectangle(0, 0, 3, 26);
        p.fillRectangle(29, 0, 3, 26);
        p.setColor(stone); // foundation course
        p.fillRectangle(0, 26, 32, 6);
        p.setColor(stone.cpy().mul(0.8f, 0.8f, 0.8f, 1f));
        p.drawLine(0, 26, 31, 26);
        p.drawLine(10, 26, 10, 31);
        p.drawLine(22, 26, 22, 31);
        if (window) {
            p.setColor(timber); // frame
            p.fillRectangle(8, 7, 16, 15);
            p.setColor(Color.valueOf("8cc8e8")); // glass
            p.fillRectangle(10, 9, 12, 11);
            p.setColor(Color.valueOf("d8f0ff")); // glint
            p.drawLine(11, 10, 14, 10);
            p.drawLine(11, 11, 12, 11);
            p.setColor(timber); // mullions
            p.drawLine(15, 9, 15, 19);
            p.drawLine(10, 14, 21, 14);
            p.setColor(Color.valueOf("8a5a32")); // sill
            p.fillRectangle(7, 22, 18, 2);
        }
    }

    private void paintDoor(Pixmap p, Random r) {
        // Paints the whole wall first, then the door over its middle from row 4 to the bottom.
        paintHouseWall(p, r, false);
        Color wood = Color.valueOf("7a4a26");
        Color dark = Color.valueOf("4a2c16");
        p.setColor(dark);
        p.fillRectangle(7, 4, 18, 28);
        p.setColor(wood);
        p.fillRectangle(9, 6, 14, 26);
        p.setColor(dark);
        p.drawLine(13, 6, 13, 31);
        p.drawLine(18, 6, 18, 31);
        p.setColor(Color.valueOf("d8b048")); // door knob
        p.fillRectangle(20, 18, 2, 2);
        p.setColor(Color.valueOf("6f6e6a")); // steps
        p.fillRectangle(5, 30, 22, 2);
    }

    /**
     * Rows every 8 pixels, odd rows shifted by 4. Each shingle is a 7x6 block with a radius-3
     * circle at its foot for a rounded edge, over a dark base that shows through as gaps.
     */
    private void paintShingles(Pixmap p, Color main, Color dark) {
        p.setColor(dark);
        p.fill();
        for (int row = 0; row < 4; row++) {
            int off = (row % 2) * 4;
            for (int x = -8 + off; x < 32; x += 8) {
                p.setColor(main);
                p.fillRectangle(x + 1, row * 8, 7, 6);
                p.fillCircle(x + 4, row * 8 + 5, 3);
                p.setColor(main.cpy().mul(1.15f, 1.15f, 1.15f, 1f));
                p.drawLine(x + 2, row * 8, x + 6, row * 8);
            }
        }
    }

    private void paintWater(Pixmap p, Random r) {
        Color c = Color.valueOf("2966b3");
        p.setColor(c);
        p.fill();
        speckle(p, r, 90, c, 0.08f);
        p.setColor(0.45f, 0.65f, 0.9f, 1f);
        // Three ripples, each two short segments forming a shallow arch; x below 26 keeps x + 5 on
        // the tile.
        for (int i = 0; i < 3; i++) {
            int x = r.nextInt(26), y = 3 + r.nextInt(26);
            p.drawLine(x, y, x + 2, y - 1);
            p.drawLine(x + 3, y - 1, x + 5, y);
        }
    }

    private void paintLava(Pixmap p, Random r) {
        p.setColor(Color.valueOf("c43a0c"));
        p.fill();
        p.setColor(Color.valueOf("ff7a1a"));
        for (int i = 0; i < 5; i++) p.fillCircle(r.nextInt(32), r.nextInt(32), 3 + r.nextInt(3));
        p.setColor(Color.valueOf("ffd04a"));
        for (int i = 0; i < 4; i++) p.fillCircle(r.nextInt(32), r.nextInt(32), 1);
    }

    private void paintWall(Pixmap p, Random r) {
        p.setColor(0.45f, 0.45f, 0.48f, 1f);
        p.fill();
        for (int row = 0; row < 4; row++) { // brick courses
            int off = (row % 2) * 8;
            // Each course holds 14-pixel bricks at 16-pixel spacing, odd courses shifted by 8,
            // with the grey fill showing between them as mortar.
            for (int col = -1; col < 2; col++) {
                float shade = 0.55f + r.nextFloat() * 0.12f;
                p.setColor(shade, shade, shade + 0.03f, 1f);
                p.fillRectangle(col * 16 + off + 1, row * 8 + 1, 14, 6);
            }
        }
        p.setColor(0.30f, 0.30f, 0.33f, 1f);
        p.drawLine(0, 31, 31, 31);
    }

    private void paintRock(Pixmap p, Random r) {
        Color c = Color.valueOf("6c6862");
        p.setColor(Color.valueOf("4a4743"));
        p.fill();
        p.setColor(c);
        p.fillCircle(11 + r.nextInt(4), 14 + r.nextInt(4), 10);
        p.fillCircle(21, 19, 9);
        p.setColor(Color.valueOf("8a857e"));
        p.fillCircle(10, 11, 5);
        p.fillCircle(20, 15, 4);
        p.setColor(Color.valueOf("3a3835"));
        p.drawLine(14, 8, 17, 20);
    }

    // --------------------------------------------------------------- overlays

    // Painted decorations; replaced at startup by object sprites where those load.

    private void paintTree(Pixmap p, Random r) {
        // Layers go shadow, trunk, then canopy from darkest to lightest, each covering the one
        // before.
        shadow(p, 17, 26, 9);
        p.setColor(0.40f, 0.26f, 0.13f, 1f);
        p.fillRectangle(14, 18, 5, 11);
        p.setColor(0.13f, 0.35f, 0.13f, 1f);
        p.fillCircle(16, 12, 11);
        p.setColor(0.18f, 0.45f, 0.17f, 1f);
        p.fillCircle(13, 10, 7);
        p.fillCircle(20, 13, 6);
        p.setColor(0.26f, 0.56f, 0.24f, 1f);
        p.fillCircle(12, 7, 3);
    }

    private void paintPine(Pixmap p, Random r) {
        shadow(p, 16, 28, 7);
        p.setColor(0.35f, 0.22f, 0.12f, 1f);
        p.fillRectangle(14, 24, 4, 6);
        Color dark = Color.valueOf("1f5a44");
        Color snow = Color.valueOf("f0f6ff");
        for (int i = 0; i < 3; i++) { // tiered cones
            // Tier i starts at row 2 + 7i and widens from a point to half-width 5 + 3i over 10
            // rows, so each tier overlaps the top of the next. Example: tier 2 starts at row 16
            // and reaches 11 pixels either side of x = 16.
            int top = 2 + i * 7, half = 5 + i * 3;
            p.setColor(dark);
            for (int y = 0; y < 10; y++)
                p.drawLine(16 - half * y / 10, top + y, 16 + half * y / 10, top + y);
            p.setColor(snow);
            p.drawLine(16 - half / 3, top + 3, 16 + half / 3, top + 3);
        }
    }

    private void paintCactus(Pixmap p, Random r) {
        shadow(p, 16, 28, 6);
        Color g = Color.valueOf("4a9a48");
        Color d = Color.valueOf("2f6e30");
        p.setColor(g);
        p.fillRectangle(13, 6, 6, 23);
        p.fillCircle(16, 6, 3);
        p.fillRectangle(7, 12, 4, 8);
        p.fillRectangle(7, 18, 7, 3);
        p.fillRectangle(21, 9, 4, 8);
        p.fillRectangle(18, 15, 7, 3);
        p.setColor(d);
        p.drawLine(15, 6, 15, 28);
    }

    private void paintDeadTree(Pixmap p, Random r) {
        shadow(p, 16, 28, 6);
        p.setColor(Color.valueOf("4a3a30"));
        p.fillRectangle(14, 10, 4, 19);
        // halve() drops a lone solid pixel next to a transparent one, so single-pixel strokes can
        // thin out; each branch here is drawn as a pair of adjacent lines, two pixels wide.
        p.drawLine(15, 14, 7, 6);
        p.drawLine(16, 14, 8, 6);
        p.drawLine(16, 12, 24, 4);
        p.drawLine(17, 12, 25, 4);
        p.drawLine(16, 18, 23, 13);
        p.drawLine(8, 6, 6, 3);
        p.drawLine(24, 4, 27, 5);
    }

    // -------------------------------------------------------------- characters

    /**
     * A painted hero per class, outfit colour, facing and walk frame
     * (0 = stand, 1 = step); used where no class sprite loads.
     */
    private void paintCharacter(Pixmap p, PlayerClass cls, Color outfit, Protocol.Dir d, int frame) {
        // Layers are painted back to front: shadow, legs, body, arms and hands, class garb, head
        // and headgear, eyes, then gear, each covering what came before.
        Color skin = Color.valueOf("f1c27d");
        Color hair = Color.valueOf("4a2f1b");
        Color dark = outfit.cpy().mul(0.65f, 0.65f, 0.65f, 1f);
        Color steel = Color.valueOf("aab0ba");
        Color steelDark = Color.valueOf("6c727c");
        Color wood = Color.valueOf("7a4e26");

        boolean side = d == Protocol.Dir.E || d == Protocol.Dir.W;
        boolean back = d == Protocol.Dir.N;

        shadow(p, 16, 28, 8);

        // ---- legs
        Color legs = cls == PlayerClass.ASSASSIN ? Color.valueOf("2a2a32") : Color.valueOf("3f3228");
        p.setColor(legs);
        // Frame 0 stands with both legs down. Frame 1 spreads the legs for side views, and for
        // front and back it shortens the left leg by two rows.
        if (frame == 0) {
            p.fillRectangle(12, 22, 4, 8);
            p.fillRectangle(18, 22, 4, 8);
        } else if (side) { // legs apart, mid-stride
            p.fillRectangle(10, 22, 4, 7);
            p.fillRectangle(20, 22, 4, 7);
        } else {
            p.fillRectangle(12, 22, 4, 6);
            p.fillRectangle(18, 22, 4, 8);
        }

        // ---- body
        Color body = cls == PlayerClass.ASSASSIN ? Color.valueOf("33333d")
                : cls == PlayerClass.ARCHER ? Color.valueOf("4a6a32") : outfit;
        // The robe's half-width grows by one every 4 rows, from 6 at row 12 to 10 at row 29.
        if (cls == PlayerClass.WIZARD) {
            p.setColor(outfit); // robe widening to the hem
            for (int y = 12; y < 30; y++) {
                int half = 6 + (y - 12) / 4;
                p.drawLine(16 - half, y, 16 + half, y);
            }
            p.setColor(Color.valueOf("e8c84a"));
            p.fillRectangle(14, 12, 4, 18);
        } else {
            p.setColor(body);
            p.fillRectangle(10, 12, 14, 12);
        }
        // Wizard sleeves use the darkened outfit; the other classes use the body colour at 75%.
        p.setColor(cls == PlayerClass.WIZARD ? dark : body.cpy().mul(0.75f, 0.75f, 0.75f, 1f)); // arms
        p.fillRectangle(6, 12, 4, 10);
        p.fillRectangle(24, 12, 4, 10);
        p.setColor(skin); // hands
        p.fillRectangle(6, 22, 4, 2);
        p.fillRectangle(24, 22, 4, 2);

        // ---- per-class garb
        switch (cls) {
            case WARRIOR: // breastplate and belt
                p.setColor(steel);
                p.fillRectangle(12, 12, 10, 8);
                p.setColor(steelDark);
                p.drawLine(16, 12, 16, 19);
                p.setColor(dark);
                p.fillRectangle(10, 20, 14, 2);
                break;
            case ASSASSIN: // diagonal sash
                p.setColor(outfit);
                for (int i = 0; i < 10; i++) p.fillRectangle(10 + i, 12 + i, 2, 2);
                break;
            case ARCHER: // jerkin and belt
                p.setColor(outfit);
                p.fillRectangle(12, 14, 10, 8);
                p.setColor(Color.valueOf("6a4a2a"));
                p.fillRectangle(10, 20, 14, 2);
                break;
            default:
                break;
        }

        // ---- head
        p.setColor(skin);
        p.fillCircle(16, 8, 6);
        switch (cls) {
            case WARRIOR: // helm with visor and plume
                p.setColor(steel);
                p.fillCircle(16, 7, 7);
                p.fillRectangle(9, 6, 14, 4);
                p.setColor(steelDark);
                // The visor slot and the skin below it are drawn only when the face is visible.
                if (!back) {
                    p.fillRectangle(10, 8, 12, 2);
                    p.setColor(skin);
                    p.fillRectangle(12, 10, 8, 4);
                }
                p.setColor(outfit);
                p.fillRectangle(14, 0, 4, 2);
                break;
            case ASSASSIN: // hood with a face opening
                p.setColor(Color.valueOf("22222a"));
                p.fillCircle(16, 8, 7);
                if (!back) {
                    p.setColor(skin);
                    // The face opening shifts toward the facing side: 6 wide at x = 16 facing
                    // east, at x = 10 facing west, and 12 wide seen from the front.
                    p.fillRectangle(side ? d == Protocol.Dir.E ? 16 : 10 : 10, 6, side ? 6 : 12, 4);
                }
                break;
            case ARCHER: // green hood
                p.setColor(Color.valueOf("3a6a30"));
                p.fillCircle(16, 7, 7);
                if (!back) {
                    p.setColor(skin);
                    p.fillRectangle(side ? d == Protocol.Dir.E ? 14 : 10 : 10, 6, side ? 8 : 12, 8);
                }
                break;
            case WIZARD: // hat with brim and band, beard
                p.setColor(hair);
                p.fillRectangle(10, 6, 12, 2);
                p.setColor(outfit);
                p.fillRectangle(6, 4, 20, 2);
                p.fillRectangle(10, 2, 12, 2);
                p.fillRectangle(12, 0, 8, 2);
                p.setColor(Color.valueOf("e8c84a"));
                p.fillRectangle(10, 4, 12, 2);
                p.setColor(Color.valueOf("e8e8e8"));
                if (!back) p.fillRectangle(14, 14, 4, 4);
                break;
            default:
                break;
        }
        // eyes
        if (!back) {
            // Eyes are 2x2 at even coordinates, exactly one halve() block, so each survives as a
            // single pixel. The warrior's sit at row 10 because the visor covers row 8.
            p.setColor(0.1f, 0.1f, 0.1f, 1f);
            int ey = cls == PlayerClass.WARRIOR ? 10 : 8;
            // S draws both eyes and E one at x = 18. The else branch is W, the only other facing
            // that is not the back, with one eye at x = 12.
            if (d == Protocol.Dir.S) {
                p.fillRectangle(12, ey, 2, 2);
                p.fillRectangle(18, ey, 2, 2);
            } else if (d == Protocol.Dir.E) p.fillRectangle(18, ey, 2, 2);
            else p.fillRectangle(12, ey, 2, 2);
        }

        // ---- signature weapon / gear
        switch (cls) {
            case WARRIOR: { // round shield, sword in front
                // From the front the shield hangs on the left at x = 2 and the sword is drawn on
                // the right. From behind, the shield moves to x = 22 and the sword is hidden.
                int sx = back ? 22 : 2;
                p.setColor(Color.valueOf("8a5a30"));
                p.fillCircle(sx + 4, 18, 5);
                p.setColor(outfit);
                p.fillCircle(sx + 4, 18, 3);
                p.setColor(steel);
                p.fillRectangle(sx + 4, 18, 2, 2);
                if (!back) {
                    p.setColor(steel); // blade
                    p.fillRectangle(26, 8, 2, 14);
                    p.setColor(wood); // cross-guard
                    p.fillRectangle(24, 20, 6, 2);
                }
                break;
            }
            case ASSASSIN: // twin daggers
                p.setColor(steel);
                p.fillRectangle(4, 22, 2, 6);
                p.fillRectangle(28, 22, 2, 6);
                break;
            case ARCHER:
                p.setColor(wood);
                if (back) { // bow and quiver on the back
                    p.fillRectangle(10, 10, 2, 14);
                    p.fillRectangle(20, 12, 4, 10);
                    p.setColor(Color.valueOf("e8e8e8"));
                    p.fillRectangle(20, 10, 4, 2);
                    break;
                }
                // The bow limb steps back from x = 28 by one pixel for every 3 rows away from row
                // 18. Example: y = 10 gives 28 - 8/3 = 26; y = 18 gives 28.
                for (int y = 10; y < 26; y += 2) p.fillRectangle(28 - Math.abs(y - 18) / 3, y, 2, 2);
                p.setColor(Color.valueOf("e8e8e8")); // the string
                p.fillRectangle(26, 10, 2, 16);
                break;
            case WIZARD: // staff with a crystal
                p.setColor(wood);
                p.fillRectangle(28, 6, 2, 24);
                p.setColor(Color.valueOf("7fd4ff"));
                p.fillRectangle(26, 2, 6, 4);
                break;
            default:
                break;
        }
    }

    private void paintNpc(Pixmap p, Color robe, Color trim, boolean staff) {
        Color skin = Color.valueOf("f1c27d");
        shadow(p, 16, 28, 8);
        p.setColor(robe);
        // Half-width 5 + (y - 12)/3 widens the robe from 5 at row 12 to 10 at row 28.
        for (int y = 12; y < 29; y++) p.drawLine(16 - 5 - (y - 12) / 3, y, 16 + 5 + (y - 12) / 3, y);
        p.setColor(trim);
        p.drawLine(16, 13, 16, 28);
        p.drawLine(10, 27, 22, 27);
        p.setColor(skin);
        p.fillCircle(16, 8, 5);
        p.setColor(robe.cpy().mul(0.7f, 0.7f, 0.7f, 1f)); // hood
        p.fillRectangle(10, 2, 13, 3);
        p.fillRectangle(10, 2, 2, 8);
        p.fillRectangle(21, 2, 2, 8);
        p.setColor(0.1f, 0.1f, 0.1f, 1f);
        p.fillRectangle(14, 8, 2, 2);
        p.fillRectangle(18, 8, 2, 2);
        if (staff) {
            p.setColor(Color.valueOf("7a4e26"));
            p.fillRectangle(25, 4, 2, 25);
            p.setColor(Color.valueOf("7fd4ff"));
            p.fillCircle(26, 4, 3);
        } else {
            p.setColor(Color.valueOf("d8b048")); // merchant coin pouch
            p.fillCircle(24, 20, 3);
        }
    }

    private void paintBlob(Pixmap p, Color c1, Color c2) {
        shadow(p, 16, 27, 9);
        p.setColor(c1);
        p.fillCircle(16, 19, 10);
        p.fillRectangle(6, 19, 21, 8);
        p.setColor(c2);
        p.fillCircle(14, 17, 6); // sheen
        p.setColor(1, 1, 1, 0.8f);
        p.fillCircle(11, 14, 2);
        p.setColor(0.05f, 0.1f, 0.05f, 1f);
        p.fillRectangle(17, 18, 2, 3);
        p.fillRectangle(22, 18, 2, 3);
    }

    /**
     * Drawn facing east, with the tail on the left and the head and nose at the right edge. The
     * caller chooses eye from the creature's level.
     */
    private void paintBeast(Pixmap p, Color fur, Color dark, Color eye) {
        shadow(p, 15, 27, 10);
        p.setColor(dark); // legs
        p.fillRectangle(8, 21, 3, 7);
        p.fillRectangle(20, 21, 3, 7);
        p.drawLine(5, 14, 2, 10); // tail
        p.drawLine(6, 14, 3, 10);
        p.setColor(fur);
        p.fillRectangle(5, 13, 19, 9);
        p.fillCircle(6, 17, 4);
        p.fillCircle(24, 13, 5); // head
        p.fillRectangle(26, 13, 5, 4);
        p.setColor(dark);
        p.fillRectangle(21, 6, 2, 4);
        p.fillRectangle(25, 6, 2, 4);
        p.fillRectangle(9, 20, 12, 2); // belly stripe
        p.setColor(eye);
        p.fillRectangle(25, 11, 2, 2);
        p.setColor(0.1f, 0.1f, 0.1f, 1f);
        p.fillRectangle(30, 13, 2, 2); // nose
    }

    /**
     * Faces east like the other creature painters: the eyes sit right of centre and the weapon is
     * on the right.
     */
    private void paintHumanoid(Pixmap p, Color skin, Color cloth, Random r) {
        Color dark = cloth.cpy().mul(0.65f, 0.65f, 0.65f, 1f);
        shadow(p, 16, 28, 8);
        p.setColor(dark);
        p.fillRectangle(10, 22, 5, 7); // legs
        p.fillRectangle(17, 22, 5, 7);
        p.setColor(skin);
        p.fillRectangle(5, 13, 4, 10); // arms
        p.fillRectangle(23, 13, 4, 10);
        p.setColor(cloth);
        p.fillRectangle(9, 12, 14, 12); // torso
        p.setColor(dark);
        p.drawLine(9, 19, 22, 19);
        p.setColor(Color.valueOf("8a8f98")); // weapon
        p.fillRectangle(26, 6, 2, 16);
        p.fillRectangle(24, 18, 6, 2);
        p.setColor(skin);
        p.fillCircle(16, 7, 6);
        p.setColor(0.9f, 0.15f, 0.1f, 1f); // eyes
        p.fillRectangle(16, 6, 2, 2);
        p.fillRectangle(20, 6, 2, 2);
    }

    private void paintBones(Pixmap p, Color bone, Color accent) {
        Color shade = bone.cpy().mul(0.78f, 0.78f, 0.78f, 1f);
        shadow(p, 16, 28, 7);
        p.setColor(bone);
        p.fillRectangle(12, 22, 2, 7); // legs
        p.fillRectangle(18, 22, 2, 7);
        p.setColor(shade);
        p.fillRectangle(9, 14, 2, 8); // arms
        p.fillRectangle(21, 14, 2, 8);
        p.setColor(accent);
        p.fillRectangle(23, 6, 2, 14); // rusty sword
        p.fillRectangle(21, 18, 6, 2);
        p.setColor(bone);
        p.fillRectangle(15, 13, 2, 10); // spine
        // Four ribs, at rows 14, 16, 18 and 20.
        for (int y = 14; y <= 20; y += 2) p.drawLine(11, y, 20, y); // ribs
        p.fillCircle(16, 8, 6); // skull
        p.fillRectangle(13, 12, 6, 2); // jaw
        p.setColor(0.1f, 0.05f, 0.05f, 1f);
        p.fillRectangle(13, 7, 3, 3);
        p.fillRectangle(18, 7, 3, 3);
        p.setColor(accent);
        p.drawPixel(14, 8); // soulfire
        p.drawPixel(19, 8);
    }

    private void paintFlyer(Pixmap p, Color wing, Color body) {
        shadow(p, 16, 29, 5);
        p.setColor(wing);
        // For i from 0 to 11, the columns i pixels either side of centre get a stroke from row 10
        // + i/2 to row 18 - i/3. The span narrows outward, and by i = 11 it runs from 15 to 15.
        for (int i = 0; i < 12; i++) { // wings swept up
            p.drawLine(16 - i, 10 + i / 2, 16 - i, 18 - i / 3);
            p.drawLine(16 + i, 10 + i / 2, 16 + i, 18 - i / 3);
        }
        p.setColor(body);
        p.fillCircle(16, 15, 5);
        p.fillRectangle(13, 8, 2, 4); // horns/ears
        p.fillRectangle(18, 8, 2, 4);
        p.setColor(1f, 0.9f, 0.2f, 1f);
        p.fillRectangle(14, 14, 2, 2);
        p.fillRectangle(18, 14, 2, 2);
    }

    private void paintSpider(Pixmap p, Color body, Color legs) {
        shadow(p, 16, 26, 10);
        p.setColor(legs);
        // Four legs per side, rows stepping by 3 from 14. Each leg is a knee segment out to x 4 or
        // 28, then a foot segment down.
        for (int i = 0; i < 4; i++) { // 8 legs
            int y = 14 + i * 3;
            p.drawLine(13, y, 4, y - 4 + i * 2);
            p.drawLine(4, y - 4 + i * 2, 2, y + 2);
            p.drawLine(19, y, 28, y - 4 + i * 2);
            p.drawLine(28, y - 4 + i * 2, 30, y + 2);
        }
        p.setColor(body);
        p.fillCircle(12, 19, 7);
        p.fillCircle(21, 18, 5);
        p.setColor(legs);
        p.fillCircle(10, 17, 2); // stripe pattern
        p.setColor(1f, 0.2f, 0.1f, 1f);
        p.drawPixel(23, 16);
        p.drawPixel(24, 18);
    }

    private void paintSerpent(Pixmap p, Color body, Color belly) {
        shadow(p, 16, 27, 10);
        // Body circles run along these points from tail to neck. Since min(i,3)/2 is 0, 0, 1, 1,
        // ..., the first two circles have radius 3 and the rest radius 4.
        int[][] seg = {{5, 24}, {8, 21}, {11, 19}, {14, 20}, {17, 22}, {20, 21}, {22, 17}, {23, 13}};
        for (int i = 0; i < seg.length; i++) { // coiled body
            p.setColor(body);
            p.fillCircle(seg[i][0], seg[i][1], 3 + Math.min(i, 3) / 2);
            p.setColor(belly);
            p.drawPixel(seg[i][0], seg[i][1] + 2);
        }
        p.setColor(body); // head
        p.fillCircle(25, 10, 5);
        p.setColor(1f, 0.85f, 0.1f, 1f);
        p.fillRectangle(26, 8, 2, 2);
        p.setColor(0.8f, 0.1f, 0.1f, 1f); // forked tongue
        p.drawLine(29, 12, 31, 13);
    }

    private void paintGolem(Pixmap p, Color stone, Color glow) {
        Color dark = stone.cpy().mul(0.7f, 0.7f, 0.7f, 1f);
        shadow(p, 16, 29, 10);
        p.setColor(dark); // legs
        p.fillRectangle(9, 23, 6, 7);
        p.fillRectangle(18, 23, 6, 7);
        p.fillRectangle(2, 11, 6, 13); // arms
        p.fillRectangle(25, 11, 6, 13);
        p.setColor(stone); // body
        p.fillRectangle(7, 9, 19, 16);
        p.fillRectangle(11, 2, 11, 8); // head
        p.setColor(glow); // rune cracks
        p.drawLine(10, 13, 14, 19);
        p.drawLine(19, 12, 22, 18);
        p.fillRectangle(13, 5, 2, 2);
        p.fillRectangle(18, 5, 2, 2);
    }

    private void paintDragon(Pixmap p, Color body, Color wing) {
        shadow(p, 16, 28, 12);
        p.setColor(wing);
        for (int i = 0; i < 10; i++) { // left wing
            // Ten lines fan from points along the wing's top edge down to row 16, ending between x
            // = 14 and 18.
            p.drawLine(9 + i, 4 + i / 2, 14 + i / 2, 16);
        }
        p.setColor(body);
        p.drawLine(1, 22, 8, 19); // tail
        p.drawLine(1, 23, 8, 20);
        p.fillRectangle(7, 15, 16, 9); // body
        p.fillRectangle(9, 23, 4, 6); // legs
        p.fillRectangle(18, 23, 4, 6);
        p.fillRectangle(21, 9, 4, 8); // neck
        p.fillRectangle(22, 6, 9, 5); // head
        p.setColor(wing);
        p.fillRectangle(9, 21, 12, 2);
        p.drawLine(23, 5, 22, 2); // horns
        p.drawLine(26, 5, 26, 2);
        p.setColor(1f, 0.8f, 0.1f, 1f);
        p.fillRectangle(27, 7, 2, 2); // eye
        p.setColor(1f, 0.45f, 0.1f, 1f);
        p.drawPixel(31, 9); // nostrils
        p.drawPixel(31, 10);
    }

    private void paintSpirit(Pixmap p, Color c1, Color c2) {
        // Body alpha 0.85 and core alpha 0.8 both sit above halve()'s solid threshold of 128, so
        // the spirit is still outlined.
        p.setColor(c1.r, c1.g, c1.b, 0.85f);
        p.fillCircle(16, 12, 9);
        p.fillRectangle(7, 12, 19, 12);
        for (int x = 7; x < 26; x += 4) p.fillCircle(x + 2, 24, 2); // wispy tail
        p.setColor(c2.r, c2.g, c2.b, 0.8f);
        p.fillCircle(16, 14, 5);
        p.setColor(0.05f, 0.05f, 0.1f, 1f);
        p.fillRectangle(14, 10, 3, 4); // hollow eyes
        p.fillRectangle(20, 10, 3, 4);
        p.fillRectangle(17, 17, 3, 2); // mouth
    }

    // ------------------------------------------------------------------ items

    /** A painted item icon, used where no item sprite loads. */
    private void paintItem(Pixmap p, ItemType it) {
        Color c = Color.valueOf(it.color);
        Color dark = c.cpy().mul(0.6f, 0.6f, 0.6f, 1f);
        // Gem: the element of a non-physical weapon, otherwise the element the item protects against.
        Color gem = it.isWeapon() && it.element != Element.PHYSICAL
                ? Color.valueOf(it.element.color)
                : (it.protects != null ? Color.valueOf(it.protects.color) : null);
        Color wood = Color.valueOf("7a4e26");
        // The icon name chooses the drawing. Unknown names get a plain disc in the item colour.
        switch (it.icon) {
            case "sword":
                p.setColor(c); // blade up-right
                // The blade is a 2x2 brush stepped diagonally up and right 16 times, with a
                // one-pixel white edge drawn along it.
                for (int i = 0; i < 16; i++) p.fillRectangle(9 + i, 21 - i, 2, 2);

                p.setColor(Color.WHITE);
                for (int i = 0; i < 14; i++) p.drawPixel(10 + i, 21 - i);

                p.setColor(Color.valueOf("c8a040")); // guard
                p.drawLine(5, 19, 12, 26);
                p.drawLine(6, 19, 13, 26);
                p.setColor(wood); // pommel
                p.fillRectangle(4, 25, 4, 4);
                break;
            case "dagger":
                p.setColor(c);
                for (int i = 0; i < 10; i++) p.fillRectangle(13 + i, 18 - i, 2, 2);

                p.setColor(Color.WHITE);
                for (int i = 0; i < 9; i++) p.drawPixel(14 + i, 18 - i);

                p.setColor(Color.valueOf("c8a040"));
                p.drawLine(9, 16, 15, 22);
                p.setColor(Color.valueOf("3a2a20")); // grip
                p.fillRectangle(8, 21, 4, 4);

                p.setColor(Color.valueOf("c8a040")); // pommel
                p.fillRectangle(6, 25, 3, 3);
                break;
            case "axe":
                p.setColor(wood); // haft
                for (int i = 0; i < 20; i++) p.fillRectangle(6 + i, 28 - i, 2, 2);
                p.setColor(c); // axe head
                p.fillCircle(21, 9, 7);
                p.setColor(dark);
                p.drawLine(16, 4, 26, 14);
                break;
            case "club":
                p.setColor(wood); // haft
                for (int i = 0; i < 14; i++) p.fillRectangle(5 + i, 27 - i, 3, 3);

                p.setColor(c); // head
                p.fillCircle(21, 10, 7);
                p.setColor(dark);
                p.fillRectangle(17, 6, 2, 2); // studs
                p.fillRectangle(23, 12, 2, 2);
                p.fillRectangle(22, 6, 2, 2);
                break;
            case "spear":
                p.setColor(wood);
                for (int i = 0; i < 22; i++) { p.drawPixel(4 + i, 28 - i); p.drawPixel(5 + i, 28 - i); }

                p.setColor(c);
                p.fillCircle(26, 6, 3);
                p.fillRectangle(25, 3, 4, 3);
                break;
            case "bow":
                p.setColor(c); // the curve
                for (int a = 0; a < 40; a++) {
                    // 40 points at 3.5-degree steps starting from -70 degrees, on a circle of
                    // radius 14 around (8, 16). Example: the first point, at -70 degrees, lands at
                    // (12, 2).
                    double t = Math.toRadians(-70 + a * 3.5);
                    p.fillRectangle((int) (8 + 14 * Math.cos(t)), (int) (16 + 14 * Math.sin(t)), 2, 2);
                }
                p.setColor(Color.valueOf("e8e8e8")); // the string
                p.drawLine(12, 3, 12, 29);
                break;
            case "wand":
                p.setColor(c);
                for (int i = 0; i < 16; i++) p.fillRectangle(7 + i, 26 - i, 2, 2);
                break;
            case "staff":
                p.setColor(wood);
                for (int i = 0; i < 22; i++) p.fillRectangle(5 + i, 29 - i, 2, 2);

                p.setColor(c);
                p.fillCircle(26, 6, 4);
                break;
            case "helmet":
                p.setColor(c);
                p.fillCircle(16, 16, 10);
                // With blending off, filling with transparent black erases the lower part of the
                // circle instead of drawing nothing; blending is then restored.
                p.setColor(0, 0, 0, 0); // open front
                p.setBlending(Pixmap.Blending.None);
                p.fillRectangle(4, 20, 24, 12);
                p.setBlending(Pixmap.Blending.SourceOver);
                p.setColor(c); // brim
                p.fillRectangle(5, 17, 22, 4);
                p.setColor(dark); // plume hint
                p.fillRectangle(10, 14, 12, 3);
                p.drawLine(16, 6, 16, 13);
                break;
            case "armor":
                p.setColor(c);
                p.fillRectangle(8, 7, 16, 20);
                p.fillRectangle(3, 7, 6, 9); // shoulders
                p.fillRectangle(23, 7, 6, 9);
                p.setColor(dark);
                p.fillRectangle(13, 6, 6, 3); // collar
                p.drawLine(16, 10, 16, 25);
                p.drawLine(8, 18, 23, 18);
                break;
            case "legs":
                p.setColor(c);
                p.fillRectangle(8, 5, 16, 6); // waist
                p.fillRectangle(8, 10, 7, 18); // legs
                p.fillRectangle(17, 10, 7, 18);
                p.setColor(dark);
                p.drawLine(8, 8, 23, 8);
                p.fillRectangle(8, 25, 7, 3);
                p.fillRectangle(17, 25, 7, 3);
                break;
            case "shield":
                p.setColor(c);
                p.fillCircle(16, 12, 10);
                // Below row 12 the half-width shrinks from 10 toward 0 at row 28, turning the
                // disc's lower half into a point. Example: row 20 gives 10 - 8*10/16 = 5 either
                // side.
                for (int y = 12; y < 28; y++) p.drawLine(16 - (10 - (y - 12) * 10 / 16), y, 16 + (10 - (y - 12) * 10 / 16), y);

                p.setColor(dark);
                p.drawLine(16, 4, 16, 26);
                p.drawLine(7, 12, 25, 12);
                break;
            case "amulet":
                p.setColor(Color.valueOf("d8b048")); // chain
                for (int a = 0; a < 30; a++) {
                    // 30 dots at 4.7-degree steps from 200 degrees, about 136 degrees of arc, on
                    // radius 11 around (16, 14).
                    double t = Math.toRadians(200 + a * 4.7);
                    p.drawPixel((int) (16 + 11 * Math.cos(t)), (int) (14 + 11 * Math.sin(t)));
                }
                p.fillCircle(16, 22, 6); // pendant
                p.setColor(c);
                p.fillCircle(16, 22, 4);
                p.setColor(1, 1, 1, 0.8f);
                p.drawPixel(14, 20);
                break;
            case "potion": { // glass flask, glowing liquid, cork
                Color glass = new Color(0.82f, 0.9f, 0.95f, 1f);
                p.setColor(glass);
                p.fillCircle(16, 20, 9); // belly
                p.fillRectangle(13, 6, 7, 8); // neck
                p.setColor(c);
                p.fillCircle(16, 21, 7); // liquid
                p.setColor(c.cpy().mul(1.25f, 1.25f, 1.25f, 1f)); // surface glint
                p.fillRectangle(10, 17, 13, 2);
                p.setColor(Color.valueOf("8a5a2b")); // cork
                p.fillRectangle(13, 3, 7, 4);
                p.setColor(1f, 1f, 1f, 0.9f); // highlight
                p.fillRectangle(11, 19, 2, 4);
                break;
            }
            case "ring":
                p.setColor(Color.valueOf("d8b048"));
                p.fillCircle(16, 18, 8);
                p.setColor(0, 0, 0, 0);
                p.setBlending(Pixmap.Blending.None);
                // The same erase trick as the helmet cuts the ring's hole.
                p.fillCircle(16, 18, 5);
                p.setBlending(Pixmap.Blending.SourceOver);
                p.setColor(c);
                p.fillCircle(16, 9, 4);
                p.setColor(1, 1, 1, 0.8f);
                p.drawPixel(15, 7);
                break;
            case "orb":
                // dark shell tinted by the item colour; a pet orb gets a dark
                // core with the creature drawn in, a tamer orb a gold spiral
                p.setColor(0.10f, 0.08f, 0.15f, 0.85f); // dark crystal shell
                p.fillCircle(16, 17, 13);
                p.setColor(c.r * 0.55f, c.g * 0.55f, c.b * 0.55f, 1f); // shell rim tint
                p.fillCircle(16, 17, 12);
                if (it.petKey != null) {
                    p.setColor(c.r * 0.25f + 0.05f, c.g * 0.25f + 0.05f, c.b * 0.25f + 0.08f, 1f);
                    p.fillCircle(16, 17, 11);
                } else {
                    p.setColor(c.r, c.g, c.b, 0.85f);
                    p.fillCircle(15, 16, 9);
                }
                if (it.tamer) {
                    p.setColor(1f, 0.95f, 0.6f, 1f);
                    for (int i = 0; i < 18; i++) {
                        // 18 squares, turning 0.55 radians per step, with the radius growing by
                        // 0.42 from 1.5 to about 8.6, centred on (16, 17).
                        double a = i * 0.55, r = 1.5 + i * 0.42;
                        p.fillRectangle(16 + (int) Math.round(Math.cos(a) * r) - 1,
                                17 + (int) Math.round(Math.sin(a) * r) - 1, 2, 2);
                    }
                } else if (it.petKey != null) {
                    Pixmap pet = creatureIcon(it.petKey);
                    if (pet != null) {
                        // the creature's drawn bounds scaled to fit the orb
                        int[] b = bounds(pet);
                        // Scales the creature's drawn bounds to fit a 23-pixel box, keeping
                        // proportions. Example: bounds 30 wide and 20 tall give k = min(23/30,
                        // 23/20) = 0.767, so the creature is drawn 23 by 15 at (5, 10).
                        int bw = b[2] - b[0] + 1, bh = b[3] - b[1] + 1;
                        int box = 23; // inner-orb safe box
                        float k = Math.min((float) box / bw, (float) box / bh);
                        int dw = Math.max(1, Math.round(bw * k)), dh = Math.max(1, Math.round(bh * k));
                        p.drawPixmap(pet, b[0], b[1], bw, bh, 16 - dw / 2, 17 - dh / 2, dw, dh);
                        // creatureIcon() returns a fresh pixmap, so it is disposed here after
                        // drawing.
                        pet.dispose();
                    }
                }
                p.setColor(1, 1, 1, 0.85f); // specular glint
                p.fillRectangle(9, 9, 4, 2);
                p.fillRectangle(8, 11, 2, 3);
                p.setColor(Color.valueOf("8a6a30")); // bronze stand
                p.fillRectangle(10, 28, 12, 3);
                break;
            default:
                p.setColor(c);
                p.fillCircle(16, 16, 8);
                break;
        }
        // element gem in the corner (not on amulets and rings)
        if (gem != null && !it.icon.equals("amulet") && !it.icon.equals("ring")) {
            // The gem is a radius-3 disc inside a 60% black disc of radius 4, in the lower-right
            // corner.
            p.setColor(0, 0, 0, 0.6f); // little dark frame
            p.fillCircle(26, 26, 4);
            p.setColor(gem);
            p.fillCircle(26, 26, 3);
        }
    }

    // --------------------------------------------------------------- teardown

    @Override
    public void dispose() {
        // Frees everything in all, then the cached effect strips, then strips evicted but not yet
        // flushed, then any atlas pages decoded after construction. Every texture handed out
        // earlier is invalid afterwards.
        for (Texture t : all) t.dispose();
        all.clear();
        for (Texture t : fx.values()) t.dispose();
        fx.clear();
        // After fx.clear() only textures evicted earlier remain in fxToDispose. clear() does not
        // call removeEldestEntry, so nothing is queued twice.
        flushFx();
        // Atlas pages decoded by sprites loaded after the constructor.
        releasePages();
    }
}
