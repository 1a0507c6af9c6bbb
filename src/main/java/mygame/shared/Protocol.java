/*
 * Holds the shared constants of the tab-separated line protocol (message type names, NPC kind
 * strings, chat channel codes and size, level and range limits) plus the helpers that build, split
 * and sanitise lines and parse numbers and id lists. msg joins fields with tabs and split reverses
 * it while keeping empty fields, so a field that itself holds a tab would shift every later field;
 * clean removes tabs and other control characters from free text. It also carries the XP curve,
 * where xpToNext, petXpToNext and totalXp all use 20·L² per level, and shortNum formats large
 * numbers for display.
 */
package mygame.shared;

import java.util.Arrays;

/**
 * Wire protocol.
 *
 * Messages are tab-separated fields; the first field is the message type:
 *
 *   <TYPE> \t arg1 \t arg2 ...
 */
public final class Protocol {
    private Protocol() {
    }

    public static final int DEFAULT_PORT = 7171;

    public static final String LOGIN = "LOGIN";
    public static final String MOVE = "MOVE";
    public static final String SAY = "SAY";
    public static final String ATTACK = "ATTACK";
    public static final String EQUIP = "EQUIP";
    public static final String MOVE_BAG = "MOVEBAG";
    public static final String SELL_ALL = "SELLALL";
    public static final String WHO = "WHO";
    public static final String NEWS = "NEWS";
    public static final String QUEST = "QUEST";
    public static final String UNEQUIP = "UNEQUIP";
    public static final String DROP = "DROP";
    public static final String PICKUP = "PICKUP";
    public static final String BUY = "BUY";
    public static final String SELL = "SELL";
    public static final String TRAVEL = "TRAVEL";

    public static final String WELCOME = "WELCOME";
    public static final String MAP = "MAP";
    public static final String JOIN = "JOIN";
    public static final String POS = "POS";
    public static final String LEAVE = "LEAVE";
    public static final String HIT = "HIT";
    public static final String HP = "HP";
    public static final String DIE = "DIE";
    public static final String LEVEL = "LEVEL";
    public static final String STATS = "STATS";
    public static final String XP = "XP";
    public static final String TARGET = "TARGET";
    public static final String AFK = "AFK";
    public static final String INVIS = "INVIS";

    public static final String GEAR = "GEAR";
    public static final String CAST = "CAST";
    public static final String STATUS = "STATUS";
    public static final String HIT_DOT = "d";
    public static final int AFK_SECONDS = 30;        // auto-AFK after this much inactivity
    public static final String INV = "INV";
    public static final String LOOT = "LOOT";
    public static final String GOLD = "GOLD";
    public static final String GROUND_ITEM = "GITEM";
    public static final String GROUND_ITEM_GONE = "GITEMGONE";
    public static final String CHAT = "CHAT";
    public static final String ERROR = "ERROR";
    public static final String NOTICE = "NOTICE";
    public static final String HEAL = "HEAL";
    public static final String PARTY_INVITE = "PINVITE";
    public static final String PARTY = "PARTY";
    public static final String RANKS = "RANKS";
    public static final String KIND_STORE = "npc_store";
    public static final String SKILL = "SKILL";
    public static final String SMITE = "SMITE";
    public static final String TAME = "TAME";
    public static final String PETS = "PETS";
    public static final String ANNOUNCE = "ANNOUNCE";
    public static final String PET_MARK = "PET";
    public static final int SMITE_RADIUS = 7;
    public static final String MANA = "MANA";
    public static final String ATTR = "ATTR";
    public static final String ATTRS = "ATTRS";
    public static final String TITLES = "TITLES";
    public static final String TITLE = "TITLE";
    public static final String GUILD_TAG = "GTAG";
    public static final String KIND_GUIDE = "npc_guide";
    public static final String KIND_DUNGEON = "npc_dungeon";
    public static final String KIND_GUILD = "npc_guild";
    public static final String KIND_TRADE = "npc_trade";
    public static final String KIND_CHEST = "npc_chest";
    public static final String KIND_TRAINER = "npc_trainer";
    public static final String KIND_PORTAL = "npc_portal";
    public static final String KIND_GOD_PREFIX = "npc_god_";
    public static final String GODS = "GODS";
    public static final String PORTAL = "PORTAL";
    public static final String KILLS = "KILLS";
    public static final String ZONE = "ZONE";
    public static final String LEARN = "LEARN";
    public static final String SKILLS = "SKILLS";
    public static final String SKILL_SLOT = "SLOT";
    public static final String CHEST = "CHEST";
    public static final String DUNGEON = "DUNGEON";
    public static final String DUNGEONS = "DUNGEONS";
    public static final String DSTATE = "DSTATE";
    public static final String GUILD = "GUILD";
    public static final String GUILD_INVITE = "GINVITE";
    public static final String CH_GUILD = "u";             // guild chat channel
    public static final String INSPECT = "INSPECT";
    public static final String INSPECT_RESULT = "INSPECTR";
    public static final String TRADE = "TRADE";
    public static final String TRADE_ASK = "TRADEASK";
    public static final String TRADE_WINDOW = "TRADEW";
    public static final String TRADE_END = "TRADEEND";

    public enum Dir {
        /**
         * Offsets treat y as growing northward, matching maps whose y=0 is the bottom row, so N
         * adds one to y.
         */
        N(0, 1), S(0, -1), E(1, 0), W(-1, 0);

        public final int dx;
        public final int dy;

        Dir(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }

        /**
         * Dir.valueOf is case-sensitive and throws on null or an unknown name; both are caught, so
         * "n", "X" or null all give null.
         */
        public static Dir parse(String s) {
            try {
                return Dir.valueOf(s);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public static Dir toward(int fromX, int fromY, int toX, int toY) {
            int dx = toX - fromX;
            int dy = toY - fromY;
            // Picks the dominant axis, with ties going horizontal and a zero offset giving E.
            // Example: from (0,0) to (3,-3) gives |3| >= |-3|, so E; to (1,-4) gives S.
            if (Math.abs(dx) >= Math.abs(dy)) {
                return dx >= 0 ? E : W;
            }
            return dy >= 0 ? N : S;
        }
    }

    /** Build a tab-joined line. */
    public static String msg(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('\t');
            }
            // Each part goes through StringBuilder.append(Object), so numbers appear as decimal
            // text and null as "null"; nothing is escaped.
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String[] split(String line) {
        // The -1 limit keeps trailing empty fields, so "A\tB\t" splits into three fields and field
        // positions stay fixed even when the last argument is empty.
        return line.split("\t", -1);
    }

    /** Strip control characters and clamp length — untrusted names/chat. */
    public static String clean(String s, int maxLen) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The cap counts kept characters only, so skipped control characters do not use up the
        // budget; trimming runs after the cap, so the result can come out shorter than maxLen.
        for (int i = 0; i < s.length() && sb.length() < maxLen; i++) {
            char c = s.charAt(i);
            // Drops everything below space, including tab, CR and LF that would break line
            // framing, plus DEL; all other Unicode passes.
            if (c >= ' ' && c != 127) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** 3..MAX_NAME chars, letters/digits/space/underscore/dash only. */
    public static boolean validName(String name) {
        // Length is measured in UTF-16 chars, and Character.isLetterOrDigit also accepts non-ASCII
        // letters and digits.
        if (name == null || name.length() < 3 || name.length() > MAX_NAME) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_' && c != '-') {
                return false;
            }
        }
        return true;
    }

    public static int toInt(String s, int fallback) {
        try {
            // A null string throws inside the try and returns the fallback, as do overflow and
            // non-numeric text; surrounding spaces are tolerated.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** XP required to go from this level to the next: 20·L² (lv 1 needs 20 XP,
     *  lv 500 needs 5,000,000). 0 at the level cap. */
    public static long xpToNext(int level) {
        // At or above the cap the requirement is 0 rather than a growing number.
        if (level >= MAX_LEVEL) return 0;
        // Long arithmetic keeps large levels from overflowing: level 99,999 needs about 2·10^11
        // XP, far beyond an int.
        return 20L * level * level;
    }

    /** A pet's XP to its next level: the same curve as {@link #xpToNext},
     *  capped to fit an int; 0 at the level cap. */
    public static int petXpToNext(int level) {
        if (level >= MAX_LEVEL) return 0;
        // From level 10,363 on, 20·L² exceeds Integer.MAX_VALUE - 1, so the requirement is pinned
        // there instead of wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE - 1, 20L * level * level);
    }

    /** Compact number text: below one billion the full number with grouping
     *  separators, above that a scaled value with a K/M/B/T/Q suffix. */
    public static String shortNum(long n) {
        if (n < 0) {
            // A negative value is formatted by its magnitude with a leading minus.
            return "-" + shortNum(-n);
        }
        if (n < 1000000000L) {
            // Values under a billion print in full with the default locale's grouping separator,
            // e.g. 123456789 as "123,456,789" in an English locale.
            return String.format("%,d", n);
        }
        String[] unit = {"K", "M", "B", "T", "Q"};
        double v = n;
        int u = -1;
        // Divides by 1000 per unit: 1,500,000,000 passes through K and M to reach 1.5 with u=2 and
        // prints "1.50B"; the loop stops at Q, so larger values can print above 1000Q.
        while (v >= 1000 && u < unit.length - 1) {
            v /= 1000;
            u++;
        }
        // Rounding can push 999.x·10^(3k) to 1000·10^(3k) — promote a unit so
        // we never print "1000B".
        if (v >= 999.5 && u < unit.length - 1) {
            v /= 1000;
            u++;
        }
        // Decimal places shrink as the integer part grows, keeping about three significant digits:
        // 1.234 gives "1.23", 12.345 gives "12.3", 123.4 gives "123".
        String s = v >= 100 ? String.format("%.0f", v) : v >= 10 ? String.format("%.1f", v) : String.format("%.2f", v);
        return s + unit[u];
    }

    public static long toLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Parse a comma-separated id list into an array of the given size; missing
     *  or invalid entries are -1. */
    public static int[] parseIds(String csv, int size) {
        int[] out = new int[size];
        // Prefilled with -1 so slots past the end of the list read as empty.
        Arrays.fill(out, -1);
        if (csv == null || csv.isEmpty()) {
            return out;
        }
        // Entries beyond size are ignored, String.split drops trailing empty strings, and empty or
        // non-numeric entries parse to -1. Example: "4,,x" with size 4 gives [4, -1, -1, -1].
        String[] parts = csv.split(",");
        for (int i = 0; i < size && i < parts.length; i++) {
            out[i] = toInt(parts[i], -1);
        }
        return out;
    }

    /** Join ids with commas. */
    public static String joinIds(int[] ids) {
        StringBuilder sb = new StringBuilder();
        // Inverse of parseIds: -1 slots are written out as "-1", so a round trip keeps the array
        // length and its empty slots.
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    public static final int MAX_NAME = 16;
    public static final int MAX_CHAT = 120;
    public static final int MAX_LINE = 8 * 1024; // per-line size cap
    public static final int BAG_SIZE = 50;
    public static final int MAX_LEVEL = 100_000;
    public static final long MOVE_COOLDOWN_MS = 350;  // server-side move rate limit

    /** True for the weapon, armor and potion shop kinds. */
    public static boolean isShopKind(String kind) {
        // The constant-first equals calls make a null kind return false.
        return KIND_SHOP.equals(kind) || KIND_SHOP_ARMOR.equals(kind) || KIND_SHOP_POTION.equals(kind);
    }
    /** The four attributes: Strength, Agility, Intelligence, Vitality. */
    public static final String[] ATTR_NAMES =
            {"Strength", "Agility", "Intelligence", "Vitality"};
    public static final int ATTR_BASE = 5;
    public static final int ATTR_POINTS_PER_LEVEL = 3;
    /** Total XP earned: the XP banked on the current level plus the sum of
     *  {@code 20·k²} for every level k below it (closed form
     *  {@code 20·n(n+1)(2n+1)/6} with {@code n = level-1}), level clamped to
     *  {@link #MAX_LEVEL}. */
    public static long totalXp(int level, long xp) {
        // n counts completed levels; levels of 1 or less give n = 0, and clamping to the cap keeps
        // n(n+1)(2n+1) near 2·10^15, far within a long. Example: level 3 with 10 banked XP gives
        // n=2, 20·2·3·5/6 = 100 (20 for level 1 plus 80 for level 2), total 110.
        long n = Math.max(0, Math.min(level, MAX_LEVEL) - 1);
        return xp + 20L * n * (n + 1) * (2 * n + 1) / 6;
    }

    public static final String KIND_SHOP_ARMOR = "npc_armor";
    public static final String KIND_SHOP_POTION = "npc_potion";
    public static final String DEPOT = "DEPOT";
    public static final String DEPOSIT = "DEPOSIT";
    public static final String WITHDRAW = "WITHDRAW";
    public static final String MOVE_DEPOT = "MOVEDEPOT";
    public static final int DEPOT_SIZE = 50;

    public static final String FRIENDS = "FRIENDS";
    public static final String FRIEND_REQUEST = "FREQ";
    public static final int FRIENDS_MAX = 50;
    public static final String CH_GLOBAL = "g"; // global chat channel
    public static final String CH_PARTY = "p"; // party chat channel
    public static final String CH_PRIVATE = "w"; // private chat channel
    public static final int PARTY_SHARE_RANGE = 15;
    public static final int PARTY_MAX = 5;

    public static final String KIND_PLAYER = "player";
    public static final String KIND_SHOP = "npc_shop";
    public static final String KIND_PORT_PREFIX = "npc_port_";
    public static final int NPC_RANGE = 7;
}
