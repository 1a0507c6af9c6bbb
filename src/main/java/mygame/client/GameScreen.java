package mygame.client;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mygame.shared.CreatureType;
import mygame.shared.Creatures;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.MapData;
import mygame.shared.PlayerClass;
import mygame.shared.Protocol;
import mygame.shared.Skill;
import mygame.shared.Title;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;

    // ---- World rendering ----
    private static final int T = 32;                       // pixels per tile
    private final OrthographicCamera worldCam = new OrthographicCamera();
    /**
     * Guarantees at least 640x480 world pixels (20x15 tiles at T = 32). The extra screen space
     * extends the view along one axis instead of letterboxing.
     */
    private final ExtendViewport worldView = new ExtendViewport(640, 480, worldCam);

    // ---- Touch controls ----
    /** Screen-space UI, sized in real pixels regardless of camera zoom. */
    private final ScreenViewport uiView = new ScreenViewport();

    private InputProcessor inputProc;
    /** Where the finger first touched and when. */
    private int pressX, pressY;
    private int scrollLastY;
    private float pressAt;
    /** Last frame's UI scale. */
    private float uiScaleNow = 1f;
    /** Touch pressed right now. */
    private boolean pressing;
    private boolean longDone; // the long-press already fired
    /** A fallback click suppressed while the finger is held. */
    private boolean holdClick;
    /** Screen rects {x, y, w, h} of the touch-pad buttons, set during draw. */
    private final List<float[]> touchRects = new ArrayList<>();
    /** Actions in the same order as touchRects. */
    private final List<Runnable> touchActions = new ArrayList<>();

    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmp = new Vector2();

    private MapData map;
    /**
     * -1 until my own id is assigned. avatars.get(-1) then finds nothing, and callers treat that
     * as "not spawned yet".
     */
    private int myId = -1;
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    // ---- UI panels ----
    /** Chat tabs, one log each. */
    private enum ChatTab {
        /**
         * chatUnread and chatTabRects are sized from values().length, so adding a tab here resizes
         * them too.
         */
        GLOBAL("Global"), PRIVATE("Private"), PARTY("Party"), GUILD("Guild");
        final String label;
        ChatTab(String label) { this.label = label; }
    }
    private static final int CHAT_LINES = 8;
    /** Seconds a chat bubble stays above an avatar. */
    private static final float BUBBLE_SECONDS = 5f;
    /**
     * Keyed by ChatTab, one deque per tab.
     */
    private final EnumMap<ChatTab, Deque<String>> chatLogs = new EnumMap<>(ChatTab.class);
    /** Tabs with new messages since they were last viewed. */
    private final boolean[] chatUnread = new boolean[ChatTab.values().length];
    /** Tab button rects. */
    private final float[][] chatTabRects = new float[ChatTab.values().length][4];
    /**
     * Global is the tab shown at start.
     */
    private ChatTab chatTab = ChatTab.GLOBAL;
    /** Target for private chat. */
    private String whisperTo;

    /** Confirm-logout popup and its Yes/No buttons. */
    private boolean logoutAsk;
    private final float[] logoutYes, logoutNo;

    /** News board. */
    private final List<String[]> news;
    private boolean newsOpen;
    private boolean newsEdit; // posting a post, vs viewing the board
    private float newsScroll, newsMaxScroll;
    private int newsDeleteAsk; // a news id awaiting delete confirmation
    private int newsField; // focused compose field
    private final StringBuilder newsPatch;
    private final StringBuilder newsTitle, newsText;
    private String newsError;
    /** Cached rects for the click handler. */
    private final float[] newsRect, newsCloseRect, newsNewRect,
            newsEditRect, newsPostRect, newsCancelRect;
    /** Compose-field rects. */
    private final float[][] newsFieldRects;
    /** Per visible post, in order: delete rect and that post's id. */
    private final List<float[]> newsDelRects;
    private final List<Integer> newsDelIds;
    /** The news popup and its rects. */
    private String[] newsPopup;
    private final float[] newsPopupRect, newsPopupRead, newsPopupClose;

    /** Gold safe. */
    private boolean goldOpen, goldConfirm; // confirm screen shown before sending
    private int goldField; // focused field
    private final StringBuilder goldName, goldAmount;
    private String goldError;
    /** Cached gold-safe rects. */
    private final float[] goldRect, goldNameRect, goldAmountRect,
            goldOkRect, goldCancelRect;
    private boolean statsOpen, codexOpen, ranksOpen, friendsOpen, killsOpen;
    /** Auto-walk path, one tile per step. */
    private final ArrayDeque<int[]> walkPath;
    /** Where the walk is heading. */
    private int walkGoalX, walkGoalY;
    private int walkPickup; // ground item to walk onto and grab
    private int pickupWatchItem; // the item we walked onto to pick up
    /**
     * Paired with pickupWatchItem. It bounds how long the item is watched.
     */
    private float pickupWatchUntil; // ...and when to stop watching it
    /** Brief on-screen notice. */
    private String infoNote;
    private float infoUntil;
    /** NPC to talk to when the walk arrives. */
    private int walkTalk;
    /** True while the auto-walk is chasing a creature. */
    private boolean chasing;
    /** Auto-walk stuck detection: the last tile and when it last changed. */
    private int stuckX, stuckY;
    private long stuckSince;
    /** Recent kills shown by the Kills panel. */
    private final List<String[]> killList;
    private long killsTotal;
    /**
     * Reset when the list is requested. It measures the list's age in seconds.
     */
    private float killsAge; // seconds since the list was requested
    private float killsScroll; // px scrolled
    /** Kills window rect {x, y, w, h}, cached in draw. */
    private final float[] killsRect;
    /** Clickable kill rows. */
    private final List<float[]> killRowRects;
    /** Row lines, parallel to killRowRects. */
    private final List<String[]> killRowData;
    /** The open detail popup's lines (null = none). */
    private String[] killDetail;
    /** A clicked row's lines awaiting the detail reply. */
    private String[] pendingKillRow;
    private final float[] killDetailRect, killDetailClose;
    private boolean menuOpen;

    // ---- Mana + attributes ----
    private int mana, maxMana;
    private final int[] attrs;
    private int attrPoints;
    private int skillBonus;
    /** Stat-panel crit and dodge lines. */
    private String critText;
    private String dodgeText;
    // ---- Skills: cooldown timers keyed by skill ----
    private final EnumMap<Skill, Float> skillReady;
    /** Per-slot skill hitbox {x, y, w, h}, set in draw. */
    private final float[][] skillRects;
    /** Skills this character has learned. */
    private final EnumSet<Skill> learnedSkills;
    /** The hotbar: which skill sits on each slot. */
    private final Skill[] hotbar;

    private boolean skillsOpen, trainerOpen, portalOpen;
    /** Portal travel: where I am, the portal NPC and the known destinations. */
    private int portalHere, portalNpcId;
    private final Set<Integer> portalKnown;
    private final float[] portalRect, portalCloseRect;
    private final List<float[]> portalRowRects;
    private final List<Integer> portalRowIds;
    /** The skill picked up for assigning to a slot. */
    private Skill pickedSkill;
    private int pendingSkillSlot, fillSlot;
    private boolean pendingWorldTap; // a cast waiting for its world tap
    private float pendingWorldX, pendingWorldY;
    /** The skill shown by the tooltip popup. */
    private Skill infoSkill;
    private final float[] infoRect, infoCloseRect;
    private final List<float[]> skillInfoRects;
    private final List<Skill> skillInfoSkills;
    /** The trainer hosting the open training panel, and its island. */
    private int trainerNpcId, trainerIsland;
    /** Skills-book and trainer window rects. */
    private final float[] skillsRect, trainerRect;
    /** Clickable skill rows and the skill each maps to. */
    private final List<float[]> skillRowRects;
    private final List<float[]> trainerRowRects;
    private final List<Skill> skillRowSkills;
    private final List<Skill> trainerRowSkills;
    private final float[][] bookSlotRects;
    /** Window close rects, kept between frames for the click hit tests. */
    private final float[] skillsCloseRect, trainerCloseRect;

    // ---- Inventory drag-and-drop between the bag, the worn slots and the depot ----
    /** Drag source. */
    private static final int DRAG_NONE = 0, DRAG_BAG = 1, DRAG_WORN = 2, DRAG_DEPOT = 3;
    /**
     * Holds one of the DRAG_* constants. DRAG_NONE (0) means no drag, and the int default starts
     * it there.
     */
    private int dragFrom;
    private int dragIndex;
    private int dragItem;
    private int dragStartX, dragStartY;
    private boolean dragging;
    /** Attribute point amounts per click. */
    private static final int[] ATTR_STEPS = {1, 10, 50, 100};
    /** Attribute plus-button rects. */
    private final float[][] attrPlusRects;
    /** Titles window. */
    private boolean titlesOpen;
    /** Online-player list. */
    private boolean whoOpen;
    /** GM-only: click the world to teleport there. */
    private boolean teleportMode;
    private final float[] teleportRect;
    /** Right and bottom edges of the skill bar, set in draw. */
    private float skillBarRight;
    private float skillBarBottom;
    private final Map<String, int[]> pets;

    private float frameDelta; // this frame's seconds
    private float chestOpenedAt; // when the chest last opened
    /** Drop announcements. */
    private final List<Announcement> announcements;
    /** The Settings panel. */
    private final SettingsPanel settings;

    private float enteredAt; // time the world was entered

    // ---- GM-only tools ----
    private final float[] smiteRect;
    private final float[] invisRect;
    private final Set<Integer> invisIds; // invisible avatars
    // ---- Quest ----
    private int questStep, questProgress;
    private boolean questOpen;
    /** Quest window rects, cached in draw. */
    private final float[] questRect, questOkRect, questCloseRect;
    /** Online-player list. */
    private final List<String[]> whoList;
    /** Who window rect, per-row click rects and their player names. */
    private final float[] whoRect;
    private final List<float[]> whoRowRects;
    private final List<String> whoRowNames;
    private float whoScroll;
    private float whoAge;
    // ---- Dungeons ----
    private int dungeonInside; // the dungeon I'm in
    /** Status per dungeon. */
    private final int[][] dungeonStatus;
    private float dungeonStatusAt;
    /** Per-dungeon buttons and the leave button. */
    private final float[][] dungeonButtons;
    private final float[] dungeonLeaveRect;
    /** Dungeon HUD state. */
    private String dState;
    private String dPhase;
    private int dSeconds;
    private int dLeft;
    private float dStateAt;

    // ---- Guild ----
    private String guildName;
    private String guildLeader;
    private final List<String[]> guildMembers;
    private boolean guildOpen;
    private final float[] guildRect;

    // ---- Ask popup + the trade window ----
    private String askText; // the ask popup's prompt
    private String askYes, askNo;
    private boolean askIsTrade; // the pending ask is a trade request
    /**
     * Seconds left before the ask popup goes away.
     */
    private float askLeft; // popup lifetime
    private final float[] askYesRect, askNoRect;
    /** Inspect result panel lines. */
    private String[] inspect;
    private final float[] inspectRect;
    private boolean tradeOpen;
    private String tradePartner;
    /**
     * Each id array is parallel to its N array, which holds the amount at the same index.
     */
    private int[] tradeMine, tradeMineN, tradeTheirs, tradeTheirsN; // offer ids + amounts
    private boolean tradeMyAgree, tradeTheirAgree, tradeMyConfirm, tradeTheirConfirm;
    private final float[] tradeRect, tradeAgreeRect, tradeCancelRect;
    /** My own offer slots' drawn rects. */
    private final float[][] tradeMineRects;
    /** Earned titles window. */
    private final float[] titlesRect;
    private final EnumSet<Title> myTitles;
    private Title myTitle;
    private final List<float[]> titleRowRects;
    private final List<Title> titleRowTitles;
    /** The menu button and its options panel. */
    private final float[] menuButtonRect, menuPanelRect;
    /** Friends list. */
    private final List<String[]> friends;
    private String friendRequest; // incoming request waiting for an answer
    private float friendRequestLeft; // its lifetime
    private final float[] friendYes, friendNo, friendsRect;
    /** Per-row action rects + their handlers, filled in draw. */
    private final List<float[]> friendButtonRects;
    private final List<Runnable> friendButtonActions;
    /** Leaderboard. */
    private final List<String[]> ranks;
    private int myRank, rankedPlayers;
    private float ranksAge;
    private float ranksScroll; // px scrolled
    private final float[] ranksRect;
    // ---- Codex ----
    private int codexTab;
    private float codexScroll;
    private final List<float[]> menuBarRects;
    private final List<Runnable> menuBarActions;
    private final List<Boolean> menuBarKeep;
    private int menuGroup; // open menu group
    private final float[] statsRect, codexRect;
    private final float[][] codexTabRects;
    /** Clickable codex rows and their names. */
    private final List<float[]> codexRowRects;
    private final List<String> codexRowNames;
    // ---- Party ----
    private int partyLeader; // leader's avatar id
    private final List<Integer> partyIds;
    private String inviteFrom; // an invite waiting for your answer
    private float inviteLeft; // its lifetime
    private final float[] joinRect, noRect, leaveRect;

    /** Floating combat text near a world tile, drifting up and fading. */
    private static final class FloatText {
        /**
         * x is fixed and y is mutable, so the text can only drift vertically. life starts at 1.2
         * seconds.
         */
        final String text; final Color color; final float x; float y; float life = 1.2f;
        FloatText(String t, Color c, float x, float y) { text = t; color = c; this.x = x; this.y = y; }
    }
    private final List<FloatText> floaters;

    private char[][] underlay;
    private int targetId;
    // ---- Live player stats ----
    private int level;
    private long xp, xpNext;
    private int attack, armor;
    private String weaponElement;
    // ---- The bag ----
    private int[] bag;
    private int[] bagCount;
    /** Shop panel tab: false = buy, true = sell. */
    private boolean shopSelling;
    private final float[] buyTab, sellTab;
    /** Per-row clickable rects + the inventory slot each maps to in the shop's sell tab. */
    private final List<float[]> sellRects;
    private final List<Integer> sellSlots;
    private int[] equip;

    private boolean panelOpen;
    // ---- Right-edge panel layout metrics ----
    private static final float CELL = 40f, GAP = 4f, PAD = 8f, SLOT = 56f;
    /** The bag/gear panel's outer width. */
    private static final float PANEL_W = 232f;
    /**
     * Nine quick slots, the same count as the number keys 1 to 9.
     */
    private static final int QUICK_SLOTS = 9;
    private boolean bagOpen;
    private final float[] bagWindowRect;
    private final float[] bagButtonRect;
    /** Close button of the open bag window. */
    private final float[] bagCloseRect;
    private final float[][] quickRects;
    private final float[][] slotRects;
    private final float[][] bagRects;
    private final float[] panelRect;
    private long gold;
    // ---- Storage depot ----
    private int[] depot;
    private int[] depotCount;
    /** Per-depot-slot clickable rects. */
    private final float[][] depotRects;
    // ---- The open NPC window ----
    private Window window;
    private int windowNpcId;
    /** Which island the storage window talks to. */
    private int windowIsland;
    // ---- Shop data for the open shop panel ----
    /** Items this shop offers, in display order. */
    private final List<ItemType> shopItems;
    private String shopKind;            // which shop is open
    /** The Sell All button. */
    private final float[] sellAllRect;
    /** When the sell-all was armed. */
    private float sellAllArmed;
    private String shopTitle;
    /** The shop's visible rows, kept for the hover/click hit-tests. */
    private final List<float[]> shopRects;
    /** Travel panel entry rects. */
    private final float[][] travelRects;
    /** The open window's rect. */
    private final float[] windowRect;

    /** Context menu: the options and their actions. */
    private final List<String> menuLabels;
    private final List<Runnable> menuActions;
    /** Each menu row's clickable {x, y, w, h}. */
    private final List<float[]> menuRects;
    /** Menu anchor point. */
    private float menuX, menuY;
    /** Item tooltip: the item and the point it is shown at, or null. */
    private ItemType infoItem;
    private float infoX, infoY;
    private final Map<Integer, GroundItem> groundItems;

    // ---- Map ----
    private Texture minimap;
    private boolean bigMap;
    private int zoneId;
    private int zoneIsland;
    private int zoneFloor;
    private String zoneName;
    private boolean revealed;
    private float mapZoom;
    private float mapCenterX, mapCenterY;
    private boolean mapDragging;
    private int dragLastX, dragLastY;
    private final float[] minimapRect;
    private final List<float[]> mapButtonRects;
    private final List<Runnable> mapButtonActions;
    private int[][] islandOf;

    // ---- Banners, protection zone, chat input, timers ----
    private float deathBanner;
    private float levelBanner;
    private boolean inPz;
    private final Set<Integer> afkIds;
    private float pzBanner;
    private boolean pzEntered;
    private boolean typing;
    private final StringBuilder chatInput;
    private long lastStepAt;
    private float time;
    private float updateAt;
    private boolean dailyRestart;
    private float updatePopup;
    private float autoSkillWait;
    /**
     * Constant true.
     */
    private static final boolean serverAutoSkills = true;
    private float autoCastAt;

    // ---- Character panel ----
    private boolean charOpen;
    private boolean afkMode;
    private final boolean[] autoSlot;
    private final float[] charRect;
    private final float[] charDone;
    private final float[] charAfkSwitch;
    private final float[][] charSlotSwitch;
    private static final int DOCK_CHAT = 0, DOCK_MAP = 1, DOCK_SKILLS = 2, DOCK_BAG = 3;

    /** A drop announcement: the item, who got it and from what. */
    private static final class Announcement {
        final ItemType item;
        final String player;
        final String creature;
        float age;
        Announcement(ItemType item, String player, String creature) {
            this.item = item; this.player = player; this.creature = creature;
        }
    }

    /** Which NPC window is open. */
    private enum Window { NONE, SHOP, TRAVEL, STORAGE, DUNGEON }

    /** Fills shopItems for the given shop: other classes' weapons last, then by slot and level. */
    private void openShop(String kind) {
        shopKind = kind;
        // Only "npc_potion" and "npc_armor" get their own titles; every other kind, including an
        // unknown one, is labelled "Weapon Shop".
        shopTitle = "npc_potion".equals(kind) ? "Potion Shop" : "npc_armor".equals(kind) ? "Armor Shop" : "Weapon Shop";
        // Cleared first so reopening a shop or switching shops never mixes the previous list in.
        shopItems.clear();
        for (ItemType it : Items.ALL) {
            // An item must be both sellable in shops and match this shop's kind. A kind no item
            // carries leaves the list empty.
            if (Items.inShop(it) && it.shopKind().equals(kind)) shopItems.add(it);
        }
        PlayerClass mine = myClass();
        // Sort key: an item gets 0 if it is classless or a weapon for my class, and 1 + class
        // ordinal if it is another class's weapon. So usable items come first and other classes'
        // weapons follow, grouped by class. Example: my-class sword (0) before a weapon for the
        // class with ordinal 2 (3).
        shopItems.sort(Comparator.comparingInt((ItemType it) -> it.weaponClass() != null && it.weaponClass() != mine
                        ? 1 + it.weaponClass().ordinal() : 0)
                .thenComparingInt(it -> !it.isWeapon() && it.isEquipment() ? it.slot.ordinal() : 0)
                .thenComparingInt(it -> it.level));
    }

    private PlayerClass myClass() {
        Avatar me = avatars.get(myId);
        // Falls back to WARRIOR until my own avatar is known (myId stays -1 until then), so shop
        // sorting and class checks still work before the first spawn.
        return me != null ? me.cls : PlayerClass.WARRIOR;
    }

    /** True if the item is a weapon for another class (never for a GM). */
    private boolean wrongClass(ItemType it) {
        Avatar me = avatars.get(myId);
        // The GM check comes before the item check, so a GM is never flagged, even for a null
        // item.
        if (isGm()) return false;
        // A null item or a classless item is never the wrong class.
        return it != null && it.weaponClass() != null && it.weaponClass() != myClass();
    }

    private static final class GroundItem {
        final int id;
        final int itemId;
        final int x, y;
        GroundItem(int id, int itemId, int x, int y) {
            this.id = id; this.itemId = itemId; this.x = x; this.y = y;
        }
    }

    // ---- Houses ----
    private static final class House {
        /**
         * Foundation corners are inclusive. contains() also takes the row fy0 - 1 in front of the
         * house, while inBlock() takes the foundation only. inFront() uses the integer midpoint:
         * fx0 = 10, fx1 = 13 gives x 11, row fy0 - 1.
         */
        final int fx0, fy0, fx1, fy1; // foundation rect
        final int number;
        House(int x0, int y0, int x1, int y1, int number) {
            fx0 = x0; fy0 = y0; fx1 = x1; fy1 = y1; this.number = number;
        }
        /** The foundation plus the row in front of it. */
        boolean contains(int tx, int ty) { return tx >= fx0 && tx <= fx1 && ty >= fy0 - 1 && ty <= fy1; }
        /** The tile right in front of the middle of the house. */
        boolean inFront(int tx, int ty) { return tx == (fx0 + fx1) / 2 && ty == fy0 - 1; }
        /**
         * Foundation only, without the front row that contains() adds.
         */
        boolean inBlock(int tx, int ty) { return tx >= fx0 && tx <= fx1 && ty >= fy0 && ty <= fy1; }
    }
    private House autoHouse; // the house we auto-talked at
    private final List<House> houses;

    /** Talks to the house's NPC once when the player steps in front of a house. */
    private void checkHouseFront() {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        House front = null;
        for (House h : houses) {
            // No break, so if two houses share a front tile the last one in the list wins.
            if (h.inFront(me.tileX, me.tileY)) front = h;
        }
        // Compared by reference, so the talk fires only when the front house changes. Standing
        // still does not repeat it. Stepping off resets autoHouse to null, so coming back triggers
        // the talk again.
        if (front != autoHouse) {
            // Set even when no NPC is found below. A house without an NPC is not retried until the
            // player leaves its front tile and returns.
            autoHouse = front;
            if (front != null) {
                Avatar npc = npcIn(front, "npc_");
                if (npc != null) talkTo(npc);
            }
        }
    }

    /** One avatar in the world. */
    private static final class Avatar {
        final int id;
        final String kind;
        final String name;
        /**
         * Derived once from the name at construction and never changed afterwards.
         */
        final int outfit;         // outfit variant derived from the name
        int tileX, tileY;
        float drawX, drawY;
        Protocol.Dir facing;
        boolean faceLeft;         // mirror when facing west
        int hp, maxHp, level;
        /** Chat bubble shown above this avatar, and its remaining time. */
        String bubble;
        float bubbleLeft;
        /** Hit flash, seconds remaining. */
        float flash;
        /** Attack animation: elapsed, duration and strike direction. */
        float attackT, attackLen = 0.3f, attackDx, attackDy;
        /** Hurt recoil: time and direction. */
        float hurtT, hurtDx, hurtDy;
        /** Walk cycle phase. */
        float walked;
        /** Seconds to keep the walk frame after the avatar stops. */
        float walkHold;
        /** Flyers and spirits hover. */
        final boolean hovers;
        long stepMs; // ms per tile
        /** Class and display title. */
        PlayerClass cls = PlayerClass.WARRIOR;
        Title title;
        /** Guild tag ("" = none). */
        String guildTag = "";
        /** Non-zero = a pet owned by that avatar id. */
        int ownerId;
        /** Equipped-weapon itemId (-1 = none). */
        int weapon = -1;
        int rank;
        /** Remaining stun. */
        float stunT;
        /** Damage-over-time seconds left and its kind. */
        float dotT; String dotKind = "poison";
        /** The facing the server last sent. */
        Protocol.Dir serverFacing;
        boolean sliding;
        /**
         * ownerId 0 means no owner. Any other value is the owning avatar's id.
         */
        boolean isPet() { return ownerId != 0; }
        Avatar(int id, String kind, String name, int x, int y, Protocol.Dir facing,
               int hp, int maxHp, int level) {
            this.id = id; this.kind = kind; this.name = name; this.outfit = Art.outfitFor(name);
            // The draw position starts on the spawn tile, so a new avatar appears in place instead
            // of sliding in from the origin.
            tileX = x; tileY = y; drawX = x; drawY = y;
            // maxHp is clamped to at least 1, so any hp / maxHp ratio has a non-zero divisor even
            // if the server sends 0.
            this.hp = hp; this.maxHp = Math.max(1, maxHp); this.level = level;
            // Goes through setFacing so faceLeft is set from the first facing.
            setFacing(facing);
            CreatureType ct = Creatures.byKey(kind);
            // Kinds that are not creature keys, such as players and NPCs, fall back to 350 ms per
            // tile.
            stepMs = ct != null ? ct.stepMs() : 350L; // own walk speed
            // Only FLYER and SPIRIT shapes hover. Unknown kinds never do.
            hovers = ct != null && (ct.shape == CreatureType.Shape.FLYER || ct.shape == CreatureType.Shape.SPIRIT);
        }
        boolean isPlayer() { return "player".equals(kind); }
        /**
         * kind must be non-null here, or startsWith throws.
         */
        boolean isNpc() { return kind.startsWith("npc_"); }
        /**
         * Anything that is neither "player" nor an "npc_" kind counts as a creature.
         */
        boolean isCreature() { return !isPlayer() && !isNpc(); }

        void setFacing(Protocol.Dir d) {
            facing = d;
            // N and S leave faceLeft untouched, so the sprite keeps its last horizontal mirroring
            // when turning up or down.
            if (d == Protocol.Dir.W) faceLeft = true;
            if (d == Protocol.Dir.E) faceLeft = false;
        }
    }
}
