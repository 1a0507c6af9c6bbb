package mygame.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import mygame.shared.Biome;
import mygame.shared.CreatureType;
import mygame.shared.Creatures;
import mygame.shared.Dungeons;
import mygame.shared.Element;
import mygame.shared.Gods;
import mygame.shared.Islands;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Labyrinths;
import mygame.shared.MapData;
import mygame.shared.PlayerClass;
import mygame.shared.Portals;
import mygame.shared.Protocol;
import mygame.shared.Quests;
import mygame.shared.Rarity;
import mygame.shared.Skill;
import mygame.shared.Slot;
import mygame.shared.Title;

/**
 * The in-game screen: the world view, the HUD and its windows, keyboard and touch input, and the
 * bridge to the server. render() runs one frame: read server messages, move and animate, draw the
 * world through worldView and the UI through uiView. Tiles are 32 world pixels.
 *
 * The session's client-side state and the float[4] rectangles {x, y, width, height} of its panels
 * and buttons are all allocated once, either at declaration or in the constructor. The rectangles
 * are recomputed while drawing, so clicks are tested against the layout of the last drawn frame.
 */
public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;

    // ---- World rendering ----
    private static final int TILE = 32;                    // pixels per tile
    private final OrthographicCamera worldCam = new OrthographicCamera();

    /**
     * The world view always shows at least 640×480 world units and extends along one axis to fit
     * the screen's aspect ratio.
     */
    private final ExtendViewport worldView = new ExtendViewport(640, 480, worldCam);

    // ---- Touch controls ----
    /** All screen-space HUD is laid out in pixels and unprojected through this. */
    private final ScreenViewport uiView = new ScreenViewport();

    private InputProcessor inputProc;

    /** Where the finger first touched and when. */
    private int pressX, pressY;
    private int scrollLastY;
    private float pressAt;

    /** Current UI scale (pixels per world unit) — for pixel-to-world conversions. */
    private float uiScaleNow = 1f;

    /** Touch pressed right now. */
    private boolean pressing;
    private boolean longDone; // the long-press already fired

    /** A fallback click suppressed while the finger is held. */
    private boolean holdClick;

    /** Hit rects of the touch buttons, rebuilt each frame by drawTouchButtons. */
    private final List<float[]> touchRects = new ArrayList<>();

    /** Actions in the same order as touchRects. */
    private final List<Runnable> touchActions = new ArrayList<>();

    /**
     * Scratch objects reused every frame; their contents do not survive between calls.
     */
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * This is a scratch vector that every mouse unproject overwrites.
     */
    private final Vector2 tmp = new Vector2();

    /** The loaded map. */
    private MapData map;

    /**
     * -1 until my own id is assigned. avatars.get(-1) then finds nothing, and callers treat that
     * as "not spawned yet".
     */
    private int myId = -1;

    // ---- world state ----
    private final Map<Integer, Avatar> avatars = new HashMap<>();

    // ---- UI panels ----
    /** Chat channels, shown as tabs. */
    private enum ChatTab {
        /**
         * Declaration order sets the left-to-right tab order and the index into chatUnread and
         * chatTabRects.
         */
        GLOBAL("Global"),
        PRIVATE("Private"),
        PARTY("Party"),
        GUILD("Guild");

        final String label;

        ChatTab(String label) {
            this.label = label;
        }
    }
    private static final int CHAT_LINES = 8;

    /** Seconds a chat bubble stays above an avatar. */
    private static final float BUBBLE_SECONDS = 5f;

    /** Message log per chat tab. */
    private final EnumMap<ChatTab, Deque<String>> chatLogs = new EnumMap<>(ChatTab.class);

    /** Tabs that got a message while they were not the active one. */
    private final boolean[] chatUnread = new boolean[ChatTab.values().length];

    /**
     * One {x, y, w, h} rect per chat tab, indexed by ordinal and filled while drawing.
     */
    private final float[][] chatTabRects = new float[ChatTab.values().length][4];

    /**
     * Global is the tab shown at start.
     */
    private ChatTab chatTab = ChatTab.GLOBAL;

    /** Who the private tab whispers to; null shows "To ?". */
    private String whisperTo;

    /** Confirm-logout popup and its Yes/No buttons. */
    private boolean logoutAsk = false;
    private final float[] logoutYes = new float[4];
    private final float[] logoutNo = new float[4];

    // ---------- world news ----------
    /** Server news board: {id, patch, ...}, oldest first. */
    private final List<String[]> news = new ArrayList<>();

    /** "News" panel open. */
    private boolean newsOpen = false;

    // posting a post, vs viewing the board
    private boolean newsEdit = false;
    private float newsScroll = 0f, newsMaxScroll = 0f;

    private int newsDeleteAsk = -1;        // id pending deletion confirmation

    /** Compose-editor field focus: 0 patch, 1 title, 2 body. */
    private int newsField;
    private final StringBuilder newsPatch = new StringBuilder();
    private final StringBuilder newsTitle = new StringBuilder();
    private final StringBuilder newsText = new StringBuilder();
    private String newsError = "";

    /** Cached rects for the click handler. */
    private final float[] newsRect = new float[4];
    private final float[] newsCloseRect = new float[4];
    private final float[] newsNewRect = new float[4];
    private final float[] newsEditRect = new float[4];
    private final float[] newsPostRect = new float[4];
    private final float[] newsCancelRect = new float[4];

    /** Compose-field rects. */
    private final float[][] newsFieldRects = new float[3][4];

    /** Per visible post, in order: delete rect and that post's id. */
    private final List<float[]> newsDelRects = new ArrayList<>();
    private final List<Integer> newsDelIds = new ArrayList<>();

    /** The news popup's lines (null = hidden) and its rects. */
    private String[] newsPopup = null;
    private final float[] newsPopupRect = new float[4];
    private final float[] newsPopupRead = new float[4];
    private final float[] newsPopupClose = new float[4];

    // ---------- gold transfer dialog ----------
    /** "Gold shop" panel open. */
    private boolean goldOpen = false;
    private boolean goldConfirm; // confirm screen shown before sending

    // 0 name, 1 amount
    private int goldField; // focused field
    private final StringBuilder goldName = new StringBuilder();
    private final StringBuilder goldAmount = new StringBuilder();
    private String goldError = "";

    /** Cached gold-safe rects. */
    private final float[] goldRect = new float[4];
    private final float[] goldNameRect = new float[4];
    private final float[] goldAmountRect = new float[4];
    private final float[] goldOkRect = new float[4];
    private final float[] goldCancelRect = new float[4];
    private boolean statsOpen = false;
    private boolean codexOpen = false;

    /** Overlays that are refreshed from the server while open. */
    private boolean ranksOpen = false;
    private boolean friendsOpen = false;
    private boolean killsOpen = false;

    /** A queued click-walk path; manual steering clears it. */
    private final ArrayDeque<int[]> walkPath = new ArrayDeque<>();

    /** Where the walk is heading; both stay -1 until a walk goal is set. */
    private int walkGoalX = -1;
    private int walkGoalY = -1;

    private int walkPickup; // ground item to walk onto and grab

    /** Item whose pick-up message shows an item card, until pickupWatchUntil. */
    private int pickupWatchItem = -1;

    /**
     * Paired with pickupWatchItem. It bounds how long the item is watched.
     */
    private float pickupWatchUntil; // ...and when to stop watching it

    /** Replaces the value line of the info box while set. */
    private String infoNote;

    // when the item card times out (0 = no timeout)
    private float infoUntil;

    /** NPC to talk to when the walk arrives. */
    private int walkTalk;

    /** True while the auto-walk is chasing a creature. */
    private boolean chasing = false;

    /** Auto-walk stuck detection: the last tile and when it last changed. */
    private int stuckX = -1;
    private int stuckY = -1;
    private long stuckSince;

    /** Recent kills shown by the Kills panel: [creature, rank, key, kills]. */
    private final List<String[]> killList = new ArrayList<>();

    /** Live kill counter: -1 until the first payload. */
    private long killsTotal = -1L;

    // seconds since the list was requested
    private float killsAge = 99f;

    // px scrolled
    private float killsScroll = 0f;

    /** Kills window rect {x, y, w, h}, cached in draw. */
    private final float[] killsRect = new float[4];

    /** Clickable kill rows. */
    private final List<float[]> killRowRects = new ArrayList<>();

    /** Rows of the monster-stats list parallel to {@code killRowRects}, for the detail popup. */
    private final List<String[]> killRowData = new ArrayList<>();

    /** The open monster-stats detail popup: the data row, or null when closed. */
    private String[] killDetail = null;

    /** A clicked row's lines awaiting the detail reply. */
    private String[] pendingKillRow = null;
    private final float[] killDetailRect = new float[4];
    private final float[] killDetailClose = new float[4];

    /** Hub menu open. */
    private boolean menuOpen = false;

    // ---- Mana + attributes ----
    // character stats
    private int mana;
    private int maxMana = 1;

    /**
     * Four attributes, each starting at 5; the count of four is also used in attrPlusRects.
     */
    private final int[] attrs = { 5, 5, 5, 5 };
    private int attrPoints;
    private int skillBonus;

    /** Stat-panel crit and dodge lines. */
    private String critText = "0";
    private String dodgeText = "0";

    // ---- Skills: cooldown timers keyed by skill ----
    /** Per-skill ready timestamps. */
    private final EnumMap<Skill, Float> skillReady = new EnumMap<>(Skill.class);

    /**
     * Last-drawn skill hotbar cells {x, y, w, h}, for hit-testing. A width of 0 means the slot is
     * not drawn.
     */
    private final float[][] skillRects = new float[5][4];

    /** The skills this character has learned. */
    private final EnumSet<Skill> learnedSkills = EnumSet.noneOf(Skill.class);

    /**
     * The hotbar: which skill sits on each of the five slots (1-5 on the keyboard); null = empty.
     * skillRects, bookSlotRects, autoSlot and charSlotSwitch are also sized five; change them
     * together.
     */
    private final Skill[] hotbar = new Skill[5];

    /** Skills window open. */
    private boolean skillsOpen = false;

    /** Skill Master trainer window open. */
    private boolean trainerOpen = false;

    // portal-travel window is showing
    private boolean portalOpen = false;

    /** Portal travel: where I am, the portal NPC and the known destinations. */
    private int portalHere, portalNpcId;

    // portal ids you have unlocked
    private final Set<Integer> portalKnown = new HashSet<>();

    /** x, y, w, h of the window; all zero while it is closed. */
    private final float[] portalRect = new float[4];

    // the X button
    private final float[] portalCloseRect = new float[4];
    private final List<float[]> portalRowRects = new ArrayList<>();
    private final List<Integer> portalRowIds = new ArrayList<>();

    /** Two-step rebinding: pick a learned skill here, then click a slot to drop it there. */
    private Skill pickedSkill = null;

    /**
     * A negative value means no skill slot tap is waiting.
     */
    private int pendingSkillSlot = -1;

    /** Hotkey slot waiting for a learned skill (negative = none). */
    private int fillSlot = -1;

    // Phone: a world tap waits for the finger to lift, so a drag is not taken as a tap.
    private boolean pendingWorldTap = false;
    private float pendingWorldX, pendingWorldY;

    /** Skill whose info card is shown (null = none). */
    private Skill infoSkill = null;

    /** The whole info panel; both rects are laid out as {x, y, w, h}. */
    private final float[] infoRect = new float[4];

    // its close X
    private final float[] infoCloseRect = new float[4];

    /** The info "i" button on each skill row: a rect, and which skill it opens. */
    private final List<float[]> skillInfoRects = new ArrayList<>();

    /**
     * This list is parallel to skillInfoRects and holds the skill opened by the rect at the same
     * index.
     */
    private final List<Skill> skillInfoSkills = new ArrayList<>();

    /** The trainer hosting the open training panel, and its island. */
    private int trainerNpcId, trainerIsland;

    /** Skills-book and trainer window rects. */
    private final float[] skillsRect = new float[4];
    private final float[] trainerRect = new float[4];

    /** Clickable skill rows and the skill each maps to. */
    private final List<float[]> skillRowRects = new ArrayList<>();
    private final List<float[]> trainerRowRects = new ArrayList<>();

    /** The skill each rebind row / teach row refers to, matched index-for-index. */
    private final List<Skill> skillRowSkills = new ArrayList<>();
    private final List<Skill> trainerRowSkills = new ArrayList<>();
    private final float[][] bookSlotRects = new float[5][4];

    /** Window close rects, kept between frames for the click hit tests. */
    private final float[] skillsCloseRect = new float[4];
    private final float[] trainerCloseRect = new float[4];

    // ---- Inventory drag-and-drop between the bag, the worn slots and the depot ----
    /** Drag source. */
    private static final int DRAG_NONE = 0, DRAG_BAG = 1, DRAG_WORN = 2, DRAG_DEPOT = 3;

    /**
     * Holds one of the DRAG_* constants; DRAG_NONE means no drag.
     */
    private int dragFrom = DRAG_NONE;
    private int dragIndex = -1;
    private int dragItem = -1;
    private int dragStartX, dragStartY;
    private boolean dragging = false;

    // ---------- HUD windows ----------
    /**
     * Attribute point amounts per click. attrPlusRects takes its length from this array: four
     * attributes times four steps gives 16 plus buttons, and a fifth step would give 20.
     */
    private static final int[] ATTR_STEPS = {1, 10, 50, 100};

    /** Attribute plus-button rects: one per attribute and step size. */
    private final float[][] attrPlusRects = new float[4 * ATTR_STEPS.length][4];

    /** The titles window and the online-player list. */
    private boolean titlesOpen = false, whoOpen = false;

    /** GM-only: click the world to teleport there. */
    private boolean teleportMode = false;
    private final float[] teleportRect = new float[4];

    /** Right and bottom edges of the skill bar, set in draw. */
    private float skillBarRight;
    private float skillBarBottom;
    private final Map<String, int[]> pets = new HashMap<>();

    /** Length of the frame being rendered. */
    private float frameDelta;

    // when the chest last opened
    private float chestOpenedAt = -100f;

    /** Drop announcements. */
    private final List<Announcement> announcements = new ArrayList<>();

    /** The Settings panel. */
    private final SettingsPanel settings;

    // time the world was entered
    private float enteredAt = -100f;

    // ---- GM-only tools ----
    private final float[] smiteRect = new float[4];
    private final float[] invisRect = new float[4];

    // invisible avatars
    private final Set<Integer> invisIds = new HashSet<>();

    // ---- Quest ----
    // quest state (guide NPC icon)
    private int questStep = 4;
    private int questProgress;
    private boolean questOpen = false;

    /** Quest window rects, cached in draw. */
    private final float[] questRect = new float[4];
    private final float[] questOkRect = new float[4];
    private final float[] questCloseRect = new float[4];

    /** Rows of the online list: name, level, class. */
    private final List<String[]> whoList = new ArrayList<>();

    /** Who window rect, per-row click rects and their player names. */
    private final float[] whoRect = new float[4];
    private final List<float[]> whoRowRects = new ArrayList<>();
    private final List<String> whoRowNames = new ArrayList<>();

    // whoAge = time the shown WHO list was requested
    private float whoScroll = 0f;
    private float whoAge;

    // ---- Dungeons ----
    // dungeon you're inside (negative = none)
    private int dungeonInside = -1;

    /**
     * One row of three ints per dungeon, sized from Dungeons.ALL, so adding a dungeon grows this
     * table and dungeonButtons without further edits.
     */
    private final int[][] dungeonStatus = new int[Dungeons.ALL.size()][3];
    private float dungeonStatusAt;

    /** Per-dungeon buttons and the leave button. */
    private final float[][] dungeonButtons = new float[Dungeons.ALL.size()][4];
    private final float[] dungeonLeaveRect = new float[4];

    /** Dungeon HUD state. */
    private String dState = "";
    private String dPhase = "";
    private int dSeconds;
    private int dLeft;
    private float dStateAt;

    // ---- Guild ----
    private String guildName = "";
    private String guildLeader = "";

    // [0] is the member's name
    private final List<String[]> guildMembers = new ArrayList<>();
    private boolean guildOpen = false;

    /** Guild-window rect. */
    private final float[] guildRect = new float[4];

    // ---- Ask popup + the trade window ----
    // accept / decline prompt
    private String askText; // the ask popup's prompt
    private String askYes, askNo;
    private boolean askIsTrade; // the pending ask is a trade request

    /**
     * Seconds left before the ask popup goes away.
     */
    private float askLeft;
    private final float[] askYesRect = new float[4];
    private final float[] askNoRect = new float[4];

    /** Inspect result panel lines. */
    private String[] inspect = null;
    private final float[] inspectRect = new float[4];
    private boolean tradeOpen = false;
    private String tradePartner = "";

    /**
     * Each id array is parallel to its N array, which holds the amount at the same index. The
     * arrays start empty rather than null, so they can be read before the first trade data arrives.
     */
    private int[] tradeMine = new int[0];
    private int[] tradeMineN = new int[0];
    private int[] tradeTheirs = new int[0];
    private int[] tradeTheirsN = new int[0];
    private boolean tradeMyAgree, tradeTheirAgree, tradeMyConfirm, tradeTheirConfirm;
    private final float[] tradeRect = new float[4];
    private final float[] tradeAgreeRect = new float[4];
    private final float[] tradeCancelRect = new float[4];

    /** My own offer slots' drawn rects: nine, the same count as quickRects. */
    private final float[][] tradeMineRects = new float[9][4];

    /** Title picker window and the titles this player has earned. */
    private final float[] titlesRect = new float[4];
    private final EnumSet<Title> myTitles = EnumSet.noneOf(Title.class);
    private Title myTitle;
    private final List<float[]> titleRowRects = new ArrayList<>();
    private final List<Title> titleRowTitles = new ArrayList<>();

    /** The menu button and its options panel. */
    private final float[] menuButtonRect = new float[4];
    private final float[] menuPanelRect = new float[4];

    // ---- friends ----
    /** Friend list rows; column 0 is the name. */
    private final List<String[]> friends = new ArrayList<>();

    // Pending friend request, if any — answered with /friendyes or /friendno.
    private String friendRequest;

    /**
     * The offer is live only while this is above 0 and friendRequest is set.
     */
    private float friendRequestLeft; // its lifetime
    private final float[] friendYes = new float[4];
    private final float[] friendNo = new float[4];
    private final float[] friendsRect = new float[4];

    /** Per-row action rects + their handlers, filled in draw. */
    private final List<float[]> friendButtonRects = new ArrayList<>();
    private final List<Runnable> friendButtonActions = new ArrayList<>();

    /** Leaderboard. */
    private final List<String[]> ranks = new ArrayList<>();
    private int myRank, rankedPlayers;

    /** Seconds since the ranks were last requested. */
    private float ranksAge = 99f;
    private float ranksScroll = 0f;
    private final float[] ranksRect = new float[4];

    // ---- Codex ----
    // 0 Creatures, 1 Items (the in-game dex)
    private int codexTab;
    private float codexScroll = 0f;

    /**
     * menuBarRects, menuBarActions and menuBarKeep are parallel lists: entry i of each describes
     * the same clickable row, so they must always be added to and cleared together.
     */
    private final List<float[]> menuBarRects = new ArrayList<>();
    private final List<Runnable> menuBarActions = new ArrayList<>();
    private final List<Boolean> menuBarKeep = new ArrayList<>();

    /**
     * Index of the expanded menu group, or -1 when every group is collapsed.
     */
    private int menuGroup = -1;
    private final float[] statsRect = new float[4];
    private final float[] codexRect = new float[4];
    private final float[][] codexTabRects = new float[2][4];

    /** Clickable codex rows and their names. */
    private final List<float[]> codexRowRects = new ArrayList<>();

    // item names shown
    private final List<String> codexRowNames;

    // ---- Party ----
    // Who leads our party (a player id), or 0.
    private int partyLeader;

    // Party members as avatar ids.
    private final List<Integer> partyIds;

    // Invite we're being shown, if any — answered with /join or /decline as a chat command.
    private String inviteFrom;

    /**
     * The invite is live only while this is above 0 and inviteFrom is set.
     */
    private float inviteLeft; // its lifetime
    private final float[] joinRect, noRect, leaveRect;

    /** Floating combat text near a world tile, drifting up and fading. */
    private static final class FloatText {
        /**
         * x is fixed and y is mutable, so the text can only drift vertically. life starts at 1.2
         * seconds.
         */
        final String text;
        final Color color;
        final float x;
        float y;
        float life = 1.2f;
        FloatText(String text, Color color, float x, float y) {
            this.text = text;
            this.color = color;
            this.x = x;
            this.y = y;
        }
    }
    private final List<FloatText> floaters;

    /** Terrain drawn beneath overlay tiles. */
    private char[][] underlay;

    /**
     * 0 means there is no target.
     */
    private int targetId = 0;

    // ---- Live player stats ----
    /** Our level: compared against each skill's required level, and it danger-colours creatures. */
    private int level = 1;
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

    // bag slots matching shopKind
    private final List<Integer> sellSlots;
    private int[] equip;

    /** Is the equipment + stats panel shown? */
    private boolean panelOpen = false;

    // ---- Right-edge panel layout metrics ----
    private static final float CELL = 40f, GAP = 4f, PAD = 8f, SLOT = 56f;

    /** The bag/gear panel's outer width. */
    private static final float PANEL_W = 232f;

    /**
     * Nine quick slots, the same count as the number keys 1 to 9.
     */
    private static final int QUICK_SLOTS = 9;

    /** Is the backpack grid window open? */
    private boolean bagOpen = false;

    /** Backpack window rect + its close-X, filled while open. */
    private final float[] bagWindowRect;
    private final float[] bagButtonRect;

    /** Close button of the open bag window. */
    private final float[] bagCloseRect;

    /** Quick slots: first bag cells; tap = use. */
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

    // Sell tab's "Sell all": while > 0 it is armed and the next click confirms.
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
    private ItemType infoItem = null;
    private float infoX, infoY;

    /** Items lying on the ground, by server id. */
    private final Map<Integer, GroundItem> groundItems;

    // ---- Map ----
    // minimap + big map
    /** Minimap texture of the current map's terrain. */
    private Texture minimap;

    /** Big screen-sized map (toggled from the dock). */
    private boolean bigMap = false;
    private int zoneId;
    private int zoneIsland;
    private int zoneFloor;
    private String zoneName;

    // reveals hidden tiles
    private boolean revealed;
    private float mapZoom;

    // map coords the big map is centred on
    private float mapCenterX, mapCenterY;
    private boolean mapDragging = false;
    private int dragLastX, dragLastY;

    /** Minimap rect (hit-test). */
    private final float[] minimapRect;

    // Big map buttons and the action each one runs.
    private final List<float[]> mapButtonRects;
    private final List<Runnable> mapButtonActions;

    /** Island number of each tile, flood-filled over land from each port keeper. Null until
     *  built, which needs the keeper avatars. */
    private int[][] islandOf;

    // ---- Banners, protection zone, chat input, timers ----
    private float deathBanner;
    private float levelBanner;

    /** Whether the player stands in the protection zone near stairs or a portal. */
    private boolean inPz;

    // players marked AFK
    private final Set<Integer> afkIds;

    /** A short banner saying whether we crossed into or out of the protection zone. */
    private float pzBanner;

    /** Direction of the crossing that started the banner. */
    private boolean pzEntered;

    /** Typing mode (chat input open). */
    private boolean typing = false;

    /** The chat line being composed. */
    private final StringBuilder chatInput;
    private long lastStepAt;

    /** Running UI clock (seconds). */
    private float time = 0f;
    private float updateAt;

    // the notice is for the daily restart
    private boolean dailyRestart;

    /** Countdown of the update popup. */
    private float updatePopup;
    private float autoSkillWait;

    /**
     * Constant true.
     */
    private static final boolean serverAutoSkills = true;
    private float autoCastAt;

    // ---- Character panel ----
    /** Character settings window: AFK mode and auto skill slots. */
    private boolean charOpen = false;
    private boolean afkMode;

    // ==== Character settings ===============================================
    // AFK attack mode and the auto-cast skill slots, kept in local preferences.
    /** Auto-cast switch per hotbar slot. */
    private final boolean[] autoSlot;
    private final float[] charRect;
    private final float[] charDone;
    private final float[] charAfkSwitch;
    private final float[][] charSlotSwitch;
    private static final int DOCK_CHAT = 0, DOCK_MAP = 1, DOCK_SKILLS = 2, DOCK_BAG = 3;

    // ---- rare-drop announcements -----------------------------------------

    /**
     * A rare-drop notice shown to everyone: the item, who got it and from what. age counts up while
     * it is on screen.
     */
    private static final class Announcement {
        final ItemType item;
        final String player;
        final String creature;
        float age;
        Announcement(ItemType item, String player, String creature) {
            this.item = item;
            this.player = player;
            this.creature = creature;
        }
    }

    /** Which NPC window is open: shop, travel, storage or dungeon, one at a time. */
    private enum Window {
        NONE,
        SHOP,
        TRAVEL,
        STORAGE,
        DUNGEON
    }

    /** Fills shopItems for the given shop: other classes' weapons last, then by slot and level. */
    private void openShop(String kind) {
        shopKind = kind;
        // Only "npc_potion" and "npc_armor" get their own titles; every other kind, including an
        // unknown one, is labelled "Weapon Shop".
        shopTitle = Protocol.KIND_SHOP_POTION.equals(kind) ? "Potion Shop" : Protocol.KIND_SHOP_ARMOR.equals(kind) ? "Armor Shop" : "Weapon Shop";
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
        // The GM check comes before the item check, so a GM is never flagged, even for a null
        // item.
        if (isGm()) return false;
        // A null item or a classless item is never the wrong class.
        return it != null && it.weaponClass() != null && it.weaponClass() != myClass();
    }

    /** A pickupable item lying on the ground. */
    private static final class GroundItem {
        final int id, itemId, x, y;
        GroundItem(int id, int itemId, int x, int y) {
            this.id = id;
            this.itemId = itemId;
            this.x = x;
            this.y = y;
        }
    }

    // ---- Houses ----
    /** Connected areas of hut floor ({@code h} tiles) = the houses, numbered in the order they
     *  are found; the number picks the house's roof and picture. */
    private static final class House {
        /**
         * Foundation corners are inclusive. contains() also takes the row fy0 - 1 in front of the
         * house, while inBlock() takes the foundation only. inFront() uses the integer midpoint:
         * fx0 = 10, fx1 = 13 gives x 11, row fy0 - 1.
         */
        final int fx0, fy0, fx1, fy1; // foundation rect
        final int number;   // floor tile rectangle + house number

        House(int fx0, int fy0, int fx1, int fy1, int number) {
            this.fx0 = fx0;
            this.fy0 = fy0;
            this.fx1 = fx1;
            this.fy1 = fy1;
            this.number = number;
        }

        /** The foundation plus the row in front of it. */
        boolean contains(int x, int y) {
            // The bottom bound is fy0 - 1 so the row in front of the block also counts, and the roof
            // is already hidden there. For fy0 = 10, rows 9 to fy1 match.
            return x >= fx0 && x <= fx1 && y >= fy0 - 1 && y <= fy1;  // floor plus the row below it
        }

        /** The door tile: middle of the row in front of the block. */
        boolean inFront(int x, int y) {
            // Integer division picks the left-middle column on even widths. For fx0 = 4 and fx1 =
            // 7 the door is at x = 5.
            return x == (fx0 + fx1) / 2 && y == fy0 - 1;
        }

        /** Inside the floor rectangle, without the row below it. */
        boolean inBlock(int x, int y) {
            return x >= fx0 && x <= fx1 && y >= fy0 && y <= fy1;
        }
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
        float attackT, attackLen = ATTACK_TIME, attackDx, attackDy;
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

    public GameScreen(MyWorldGame game, Connection conn) {
        // Every chat tab gets its deque up front, so looking up any ChatTab in chatLogs never
        // yields null.
        for (ChatTab t : ChatTab.values()) {
            chatLogs.put(t, new ArrayDeque<>());
        }
        codexRowNames = new ArrayList<>();
        partyIds = new ArrayList<>();
        joinRect = new float[4];
        noRect = new float[4];
        leaveRect = new float[4];
        floaters = new ArrayList<>();
        // xpNext starts at the threshold for level 1, matching the initial value of level.
        xpNext = Protocol.xpToNext(1);
        weaponElement = "Physical";
        // bag and bagCount are parallel 50-entry arrays, matched by the 50 bagRects; depot,
        // depotCount and depotRects follow the same layout.
        bag = new int[Protocol.BAG_SIZE];
        bagCount = new int[Protocol.BAG_SIZE];
        buyTab = new float[4];
        sellTab = new float[4];
        sellRects = new ArrayList<>();
        sellSlots = new ArrayList<>();
        // One equipment entry per Slot value, the same length as slotRects.
        equip = new int[Slot.values().length];
        panelOpen = true;
        bagWindowRect = new float[4];
        bagButtonRect = new float[4];
        bagCloseRect = new float[4];
        // Only the outer arrays of quickRects, slotRects, bagRects, depotRects and travelRects are
        // allocated here; each row stays null until a rectangle is assigned to it.
        quickRects = new float[QUICK_SLOTS][];
        slotRects = new float[Slot.values().length][];
        bagRects = new float[Protocol.BAG_SIZE][];
        panelRect = new float[4];
        depot = new int[Protocol.DEPOT_SIZE];
        depotCount = new int[Protocol.DEPOT_SIZE];
        depotRects = new float[Protocol.DEPOT_SIZE][];
        // The screen opens with no window showing.
        window = Window.NONE;
        shopItems = new ArrayList<>();
        shopKind = Protocol.KIND_SHOP;
        sellAllRect = new float[4];
        shopTitle = "Weapon Shop";
        shopRects = new ArrayList<>();
        // One travel rectangle per island in Islands.ALL.
        travelRects = new float[Islands.ALL.size()][];
        windowRect = new float[4];
        menuLabels = new ArrayList<>();
        menuActions = new ArrayList<>();
        menuRects = new ArrayList<>();
        groundItems = new HashMap<>();
        houses = new ArrayList<>();
        zoneName = "Surface";
        mapZoom = 1f;
        minimapRect = new float[4];
        mapButtonRects = new ArrayList<>();
        mapButtonActions = new ArrayList<>();
        afkIds = new HashSet<>();
        chatInput = new StringBuilder();
        updateAt = -1f;
        autoCastAt = -10f;
        autoSlot = new boolean[5];
        charRect = new float[4];
        charDone = new float[4];
        charAfkSwitch = new float[4];
        charSlotSwitch = new float[5][4];
        dockRects = new float[4][4];
        dpadRects = new float[4][4];
        dpadPointer = -1;
        sendRect = new float[4];
        chatFieldRect = new float[4];
        chatPanelRect = new float[4];
        potHpRect = new float[4];
        potMpRect = new float[4];
        touchIcons = new HashMap<>();
        props = new ArrayList<>();
        effects = new ArrayList<>();
        // No god starts out in godsAwake.
        godsAwake = EnumSet.noneOf(Gods.class);
        godRect = new float[4];
        godBlessRect = new float[4];
        godLearnRect = new float[4];
        godCloseRect = new float[4];
        // game is assigned only after the other fields, but SettingsPanel is built from the
        // constructor argument, so this order does not matter for it.
        this.game = game;
        this.settings = new SettingsPanel(game);
        this.conn = conn;
        // -1 marks an empty bag or equipment slot.
        Arrays.fill(bag, -1);
        Arrays.fill(equip, -1);
    }

    // Touch chat dock.
    /** Whether the touch chat panel is open. */
    private boolean touchChatOpen = false;

    // Touch D-pad: hold to walk continuously.
    /** Direction currently held by the touch d-pad (null = none). */
    private Protocol.Dir touchDir = null;

    /** Pointer id driving the d-pad hold; -1 when the finger lifts. */
    private int dpadPointer;

    /** Floating joystick state: center + knob (world units) and base radius
     *  (0 = no joystick). */
    private float joyX, joyY, knobX, knobY;

    // god choice menu, null when closed
    // the god panel open right now
    private Gods godOpen = null;
    @Override public void show() {
        // Back is caught so the OS does not handle it. Instead it reaches keyDown.
        if (Touch.on()) Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Enter toggles chat; Esc closes the topmost open panel, else asks to log out.
        inputProc = new InputAdapter() {
            @Override public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    // On touch screens Back first cancels chat typing, then closes the open docks,
                    // but only while no modal panel is up. In every other case it falls through
                    // and is handled exactly like Esc by calling keyDown again.
                    if (Touch.on() && !settings.open && !menuOpen && !goldOpen && !charOpen && !newsOpen && !logoutAsk) {
                        if (typing) { typing = false; chatInput.setLength(0);
                            Gdx.input.setOnscreenKeyboardVisible(false); return true; }
                        if (touchChatOpen || bigMap || skillsOpen || bagOpen) { closeDocks(); return true; }
                    }
                    return keyDown(Input.Keys.ESCAPE);
                }
                // Settings gets the key first. Any key it does not take is still swallowed, and
                // only Esc or Enter closes the panel.
                if (settings.open) { if (settings.keyDown(keycode)) return true;
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) settings.open = false; return true; }
                // The gold and news editors take every key, including Enter and Esc, while they
                // are active.
                if (goldOpen) { goldKey(keycode); return true; }
                if (newsEdit) { newsKey(keycode); return true; }
                if (charOpen && (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER)) {
                    charOpen = false; return true; }
                if (newsOpen && keycode == Input.Keys.ESCAPE) { newsOpen = false; return true; }
                if (newsPopup != null && keycode == Input.Keys.ESCAPE && !typing) { newsPopup = null; return true; }
                // Logout confirm via keyboard.
                if (logoutAsk) {
                    if (keycode == Input.Keys.ESCAPE) logoutAsk = false;
                    else if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER)
                        logout("You logged out. Your character is saved.");
                    return true; }
                // Enter and numpad Enter skip this whole block and reach the chat toggle at the
                // bottom. Every other key is handled here.
                if (keycode != Input.Keys.ENTER && keycode != Input.Keys.NUMPAD_ENTER) {
                    // Kill detail card: Esc closes just the card
                    if (keycode == Input.Keys.ESCAPE && killDetail != null && killsOpen && !typing) {
                        killDetail = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && portalOpen && !typing) { closePortal(); return true; }
                    if (keycode == Input.Keys.ESCAPE && infoSkill != null && !typing) {
                        infoSkill = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && godOpen != null && !typing) {
                        godOpen = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && (skillsOpen || trainerOpen) && !typing) {
                        skillsOpen = false; trainerOpen = false; pickedSkill = null; return true; }
                    if (keycode == Input.Keys.ESCAPE && menuOpen) { menuOpen = false; return true; }
                    // Esc-close the trade window by cancelling the session
                    if (keycode == Input.Keys.ESCAPE && tradeOpen) { conn.send("TRADE", "cancel"); return true; }
                    // One Esc closes this whole group of panels together, not just the topmost
                    // one.
                    if (keycode == Input.Keys.ESCAPE && (codexOpen || statsOpen || ranksOpen || friendsOpen || titlesOpen || guildOpen || inspect != null || whoOpen || questOpen || killsOpen) && !typing) {
                        killsOpen = false; whoOpen = false; questOpen = false; titlesOpen = false; guildOpen = false; inspect = null; friendsOpen = false;
                        codexOpen = false; statsOpen = false; ranksOpen = false; return true; }
                    if (keycode == Input.Keys.ESCAPE && teleportMode && !bigMap) { teleportMode = false; return true; }
                    if (!typing && bagOpen && keycode == Input.Keys.ESCAPE) { bagOpen = false; return true; }
                    // This is the Esc fallback chain, tried in order: context menu or item info,
                    // big map, window, chat line, target. With nothing left to close, Esc opens
                    // the logout prompt.
                    if (keycode == Input.Keys.ESCAPE) {
                        if (!menuLabels.isEmpty() || infoItem != null) { closeMenu(); infoItem = null; }
                        else if (bigMap) { bigMap = false; }
                        else if (window != Window.NONE) { window = Window.NONE; }
                        else if (typing) { typing = false; chatInput.setLength(0); } // escape cancels chat
                        else if (targetId != 0) { conn.send("ATTACK", 0); targetId = 0; } // clear the target
                        else { logoutAsk = true; }
                        return true; }
                    // Pasted text follows the same rules as typed text. It stops at the first
                    // newline or at 120 characters, and control characters and DEL are dropped.
                    if (typing && keycode == Input.Keys.V && (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT))) {
                        // desktop Ctrl+V → paste clipboard text into the chat line
                        String clip = Gdx.app.getClipboard().getContents();
                        if (clip != null) for (char c : clip.toCharArray()) {
                            if (c == '\n' || chatInput.length() >= Protocol.MAX_CHAT) break;
                            if (c >= 32 && c != 127) chatInput.append(c);
                        }
                        return true; }
                    if (typing && keycode == Input.Keys.BACKSPACE) { if (chatInput.length() > 0) chatInput.setLength(chatInput.length() - 1); return true; }
                    if (!typing && keys().is(Keybinds.Action.TARGET, keycode)) {
                        // Clearing the target sends ATTACK 0 to the server and also stops chasing.
                        if (targetId != 0) { conn.send("ATTACK", 0); targetId = 0; chasing = false; } else targetNearest();
                        return true; }
                    if (!typing && keys().is(Keybinds.Action.MAP, keycode)) {
                        if (bigMap) bigMap = false; else openBigMap(); return true; }
                    // The keyboard zoom steps, 1.25 and 0.8, are reciprocals, so one step in
                    // followed by one step out gives back the same scale. The keys pass -1, -1
                    // where the wheel passes the pointer position.
                    if (bigMap && (keycode == Input.Keys.PLUS || keycode == Input.Keys.EQUALS)) { zoomMap(1.25f, -1, -1); return true; }
                    if (bigMap && keycode == Input.Keys.MINUS) { zoomMap(0.8f, -1, -1); return true; }
                    // rebindable hotkeys: panels, potions and skills
                    if (!typing && keys().is(Keybinds.Action.ITEMS, keycode)) { panelOpen = !panelOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.BAG, keycode))       { bagOpen = !bagOpen;   return true; }
                    if (!typing && keys().is(Keybinds.Action.POTION, keycode))        { drinkPotion();     return true; }
                    if (!typing && keys().is(Keybinds.Action.MANA, keycode)) { drinkManaPotion(); return true; }
                    if (!typing) {
                        Keybinds.Action[] hot = {Keybinds.Action.SKILL_1, Keybinds.Action.SKILL_2,
                                Keybinds.Action.SKILL_3, Keybinds.Action.SKILL_4, Keybinds.Action.SKILL_5};
                        // At most five skill hotkeys are checked, matching the five-slot array.
                        for (int i = 0; i < hot.length && i < 5; i++)
                            if (keys().is(hot[i], keycode)) { useSkill(i); return true; }
                    }
                    if (!typing && keys().is(Keybinds.Action.UPDATES, keycode)) { if (newsOpen) newsOpen = false; else openNews(); return true; }
                    if (!typing && keys().is(Keybinds.Action.SKILLS, keycode)) { skillsOpen = !skillsOpen; pickedSkill = null; return true; }
                    if (!typing && keys().is(Keybinds.Action.WHO, keycode)) {
                        if (whoOpen) whoOpen = false; else openWho(); return true; }
                    if (!typing && keys().is(Keybinds.Action.GUILD, keycode)) { guildOpen = !guildOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.TITLES, keycode)) { titlesOpen = !titlesOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.STATS, keycode)) { statsOpen = !statsOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.CODEX, keycode)) { codexOpen = !codexOpen; return true; }
                    if (!typing && keys().is(Keybinds.Action.RANKINGS, keycode)) { toggleRanks(); return true; }
                    if (!typing && keys().is(Keybinds.Action.MONSTER_STATS, keycode)) { toggleKills(); return true; }
                    if (!typing && keys().is(Keybinds.Action.FRIENDS, keycode)) { friendsOpen = !friendsOpen; return true; }
                    return false;  // other keys ignored
                }
                if (typing) {
                    // The line is cleaned and capped at 120. An empty result is not sent, but the
                    // buffer is cleared and typing ends either way.
                    String msg = Protocol.clean(chatInput.toString(), Protocol.MAX_CHAT);
                    if (!msg.isEmpty()) sendChat(msg);
                    chatInput.setLength(0);
                    typing = false;
                } else {
                    // On a portrait touch screen Enter also opens the chat dock.
                    if (portraitTouch() && !touchChatOpen) tapDock(DOCK_CHAT);
                    typing = true;
                }
                // The on-screen keyboard follows the new typing state.
                if (Touch.on()) Gdx.input.setOnscreenKeyboardVisible(typing);
                return true;
            }

            @Override public boolean keyTyped(char c) {
                if (goldOpen) { goldType(c); return true; }
                if (newsEdit) { newsType(c); return true; }
                // Codes below 32 and DEL (127) are not added. The 120-character cap matches the
                // limit passed to Protocol.clean.
                if (typing && c >= 32 && c != 127) {
                    if (chatInput.length() < Protocol.MAX_CHAT) chatInput.append(c);
                    return true;
                }
                return false;
            }

            // Mouse wheel scrolls the open panel, else zooms the big map
            @Override public boolean scrolled(float amountX, float amountY) {
                // Each wheel notch scrolls 60 units. Only news is clamped at the top end; the
                // other panels are only kept from going below 0.
                if (codexOpen) { codexScroll = Math.max(0, codexScroll + amountY * 60f); return true; }
                if (ranksOpen) { ranksScroll = Math.max(0, ranksScroll + amountY * 60f); return true; }
                if (killsOpen) { killsScroll = Math.max(0, killsScroll + amountY * 60f); return true; }
                if (newsOpen && !newsEdit) { newsScroll = MathUtils.clamp(
                        newsScroll + amountY * 60f, 0, newsMaxScroll); return true; }
                if (whoOpen) { whoScroll = Math.max(0, whoScroll + amountY * 60f); return true; }
                if (!bigMap) return false;
                // Wheel up (negative amountY) zooms in ×1.25, and wheel down zooms out ×0.8, both
                // at the cursor position.
                zoomMap(amountY < 0 ? 1.25f : 0.8f, Gdx.input.getX(), Gdx.input.getY());
                return true;
            }

            // D-pad steering, drag-scrolling open panels, or dragging an item.
            @Override public boolean touchDragged(int screenX, int screenY, int pointer) {
                // The finger that owns the D-pad only steers. Other pointers keep working
                // independently.
                if (pointer == dpadPointer) {
                    uiView.unproject(tmp.set(screenX, screenY));
                    touchDir = dpadDir(tmp.x, tmp.y, true);
                    return true;
                }
                if (Touch.on() && pointer == 0) {
                    // Moving more than 14 px (Manhattan distance) from the press point cancels the
                    // long-press.
                    if (Math.abs(screenX - pressX) + Math.abs(screenY - pressY) > 14) pressing = false;
                    // drag-scroll an open scrollable card (Codex/Ranks/Kills/News/Who)
                    if (dragFrom == DRAG_NONE && !bigMap && !settings.open && (codexOpen || ranksOpen || killsOpen || (newsOpen && !newsEdit) || whoOpen)) {
                        // Screen pixels are divided by the UI scale, then by 60 so that scrolled's
                        // ×60 gives back UI units. The sign flips because screen y grows downward.
                        // For example, a finger moving 30 px down at scale 2 gives dy = 15, which
                        // calls scrolled(0, -0.25) and lowers the scroll offset by 15.
                        float dy = (screenY - scrollLastY) / uiScaleNow;
                        scrollLastY = screenY;
                        scrolled(0, -dy / 60f);
                        return true;
                    }
                }
                if (settings.open) { uiView.unproject(tmp.set(screenX, screenY));
                    return settings.touchDragged(tmp.x, tmp.y); }
                if (dragFrom != DRAG_NONE) {
                    // More than 6 px of movement turns an inventory press into a drag. Anything
                    // less counts as a click when the finger lifts.
                    if (Math.abs(screenX - dragStartX) + Math.abs(screenY - dragStartY) > 6) dragging = true;
                    return true;
                }
                if (bigMap && mapDragging) return true;
                return false;
            }

            @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                if (pointer == dpadPointer) {
                    // Releasing the D-pad finger stops walking and snaps the knob back to the
                    // joystick centre.
                    dpadPointer = -1; touchDir = null; knobX = joyX; knobY = joyY; return true;
                }
                pressing = false;
                // After a long-press has opened a menu, all pending tap state is cleared so that
                // the release does not also fire a tap, skill, kill row or drop.
                if (longDone) {
                    // release after the long-press opened a menu: do nothing more
                    pendingSkillSlot = -1; pendingKillRow = null; pendingWorldTap = false; longDone = false; dragFrom = DRAG_NONE; dragging = false;
                    return true;
                }
                if (settings.touchUp()) return true;
                if (pendingKillRow != null) {
                    // A tap on a kill-history row (little finger movement) opens its detail card.
                    String[] row = pendingKillRow;
                    pendingKillRow = null;
                    // The tap slop grows with UI scale, but never drops below 20 px measured as
                    // Manhattan distance. At scale 2.5 the limit is 50 px.
                    if (Math.abs(screenX - pressX) + Math.abs(screenY - pressY) <= 20f * Math.max(1f, uiScaleNow))
                        killDetail = row;
                    return true;
                }
                if (pendingWorldTap) {
                    // Phone world tap commits only if the finger stayed near where it went down.
                    pendingWorldTap = false;
                    // World taps get a looser slop of 40 px × scale, with a minimum of 40 px.
                    if (Math.abs(screenX - pressX) + Math.abs(screenY - pressY) <= 40f * Math.max(1f, uiScaleNow))
                        worldClickAt(pendingWorldX, pendingWorldY, screenX, screenY, 0);
                    return true;
                }
                if (pendingSkillSlot >= 0) {
                    // A skill slot tap fires on release.
                    int slot = pendingSkillSlot;
                    pendingSkillSlot = -1;
                    // A skill slot tap fires on release, not on press.
                    tapSkillSlot(slot);
                    return true;
                }
                // A pending inventory press: drop it (drag) or click it (tap).
                if (dragFrom != DRAG_NONE) {
                    if (dragging) dropItem(screenX, screenY);
                    else clickItem(dragFrom, dragIndex);
                    dragFrom = DRAG_NONE; dragging = false;
                    return true;
                }
                mapDragging = false;
                // While the big map is open, the release is consumed.
                return bigMap;
            }

            // Overlays and UI take the press first; what is left goes to the world.
            @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // Input is ignored until a map is loaded.
                if (map == null) return false;
                // Touch: portrait controls take the press first, unless hold-click is on.
                if (!holdClick && Touch.on()
                        && portraitControlDown(screenX, screenY, pointer)) return true;
                // Press position and time are tracked for the first finger only. They feed the
                // slop, long-press and drag-scroll checks.
                if (Touch.on() && pointer == 0 && !holdClick) {
                    pressX = screenX; pressY = screenY; scrollLastY = screenY;
                    pressAt = time; pressing = true; longDone = false;
                }
                if (settings.open) { uiView.unproject(tmp.set(screenX, screenY));
                    settings.touchDown(tmp.x, tmp.y);
                    return true; }
                if (goldOpen) { uiView.unproject(tmp.set(screenX, screenY)); goldClick(tmp.x, tmp.y); return true; }
                if (charOpen) { uiView.unproject(tmp.set(screenX, screenY)); charClick(tmp.x, tmp.y); return true; }
                if (newsOpen) { uiView.unproject(tmp.set(screenX, screenY)); newsClick(tmp.x, tmp.y); return true; }
                if (newsPopup != null) { uiView.unproject(tmp.set(screenX, screenY));
                    if (inside(newsPopupRead, tmp.x, tmp.y)) { newsPopup = null; openNews(); return true; }
                    if (inside(newsPopupClose, tmp.x, tmp.y)) { newsPopup = null; return true; }
                    if (inside(newsPopupRect, tmp.x, tmp.y)) return true; }
                if (logoutAsk) { uiView.unproject(tmp.set(screenX, screenY));
                    if (inside(logoutYes, tmp.x, tmp.y)) logout("You logged out. Your character is saved.");
                    else if (inside(logoutNo, tmp.x, tmp.y)) logoutAsk = false;
                    return true; }
                if (bigMap) {
                    // Map buttons first, then the GM teleport, else start a drag
                    uiView.unproject(tmp.set(screenX, screenY));
                    // mapButtonRects and mapButtonActions are parallel lists, so index bi must
                    // refer to the same button in both.
                    for (int bi = 0; bi < mapButtonRects.size(); bi++)
                        if (inside(mapButtonRects.get(bi), tmp.x, tmp.y)) {
                            mapButtonActions.get(bi).run(); return true; }
                    if (teleportMode && isGm()) {
                        float sc = mapScale();
                        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
                        // This converts the tapped UI point to a map tile. The map origin sits at
                        // W/2 - mapCenterX*sc. For example, with W = 800, mapCenterX = 50 and sc =
                        // 4 the origin is at x = 200, so a tap at x = 260 gives tile floor(60/4) =
                        // 15. Floor sends points left of the origin below zero, so they fail the
                        // bounds check.
                        int tx = MathUtils.floor((tmp.x - (W / 2f - mapCenterX * sc)) / sc);
                        int ty = MathUtils.floor((tmp.y - (H / 2f - mapCenterY * sc)) / sc);
                        // A tap outside the map is still consumed, and teleport mode stays on.
                        if (tx >= 0 && ty >= 0 && tx < map.width && ty < map.height) {
                            // The teleport is sent as a /goto chat command.
                            conn.send("SAY", "/goto " + tx + " " + ty);
                            teleportMode = false; bigMap = false; }
                        return true;
                    }
                    mapDragging = true;
                    dragLastX = screenX;
                    dragLastY = screenY;
                    return true;
                }
                // An open context menu takes the click first
                if (!menuLabels.isEmpty()) { clickMenu(screenX, screenY); return true; }

                uiView.unproject(tmp.set(screenX, screenY));

                if (Touch.on() && touchButtonClick(tmp.x, tmp.y)) return true;

                // Right-click a skill slot: open its menu
                if (button == Input.Buttons.RIGHT) {
                    for (int i = 0; i < skillRects.length; i++) {
                        // A slot with zero width is not shown and cannot be clicked.
                        if (skillRects[i][2] > 0 && inside(skillRects[i], tmp.x, tmp.y)) {
                            pendingSkillSlot = -1;
                            openSkillSlotMenu(i, tmp.x, tmp.y);
                            return true;
                        }
                    }
                }

                // Click the minimap: open the big map, unless the open bag window lies over it there
                if (minimap != null && inside(minimapRect, tmp.x, tmp.y) && !(bagOpen && inside(bagWindowRect, tmp.x, tmp.y))) {
                    if (portraitTouch()) closeDocks();
                    openBigMap(); return true; }
                if (isGm() && inside(teleportRect, tmp.x, tmp.y)) { teleportMode = !teleportMode; return true; }
                if (isGm() && inside(smiteRect, tmp.x, tmp.y)) { conn.send("SAY", "/smite"); return true; }
                if (isGm() && inside(invisRect, tmp.x, tmp.y)) {
                    // The flag is flipped based on whether the player's own id is in invisIds.
                    conn.send("SAY", "/invisible " + (invisIds.contains(myId) ? "off" : "on")); return true; }
                if (clickChatOrParty(tmp.x, tmp.y)) return true;
                if (clickMenuBar(tmp.x, tmp.y)) return true;
                // An open context menu takes the click.
                if (!menuLabels.isEmpty())   { clickMenu(screenX, screenY); return true; }
                // Any click that gets this far dismisses the item info.
                infoItem = null;

                if (window != Window.NONE && clickWindow(screenX, screenY)) return true;
                if (clickBagWindow(screenX, screenY, button)) return true;
                if (panelOpen && clickPanel(screenX, screenY, button)) return true;

                // Hold-click: a pending world tap is committed here
                if (holdClick && pendingWorldTap) {
                    pendingWorldTap = false;
                    return worldClickAt(pendingWorldX, pendingWorldY, screenX, screenY, button);
                }

                worldView.unproject(tmp.set(screenX, screenY));
                // Touch: a world tap waits for touchUp so a drag is not taken as a tap
                if (Touch.on() && !holdClick && button == Input.Buttons.LEFT) {
                    pendingWorldTap = true;
                    pendingWorldX = tmp.x; pendingWorldY = tmp.y;
                    return true;
                }
                return worldClickAt(tmp.x, tmp.y, screenX, screenY, button);
            }
        };
        // This processor takes all input while the screen is shown.
        Gdx.input.setInputProcessor(inputProc);
    }

    /**
     * Handles a click at world pixel (wx, wy) in a fixed order: GM teleport, right-click menus,
     * entity actions, ground pickup, then walking. Tiles are 32 world units, and MathUtils.floor
     * rounds toward negative infinity, so wx = 100 is tile 3 and wx = -1 is tile -1. It always
     * returns true, so the world consumes every click that reaches it.
     */
    private boolean worldClickAt(float wx, float wy, int screenX, int screenY, int button) {
        tmp.set(wx, wy);

        // 1) Admin GM teleport: pick the destination with a left click.
        if (teleportMode && isGm() && button == Input.Buttons.LEFT) {
            // The destination goes out as a chat command in tile units, not pixels.
            conn.send("SAY", "/goto " + MathUtils.floor(tmp.x / TILE) + " " + MathUtils.floor(tmp.y / TILE));
            teleportMode = false;
            return true;
        }

        // 2) Right-click a player or an item on the ground: a context menu appears at the cursor.
        if (button == Input.Buttons.RIGHT) {
            Avatar pl = playerNear(tmp.x / TILE, tmp.y / TILE);
            if (pl != null) {
                // tmp is shared. Unprojecting here replaces the world position with UI
                // coordinates, so each branch that does this must return right away.
                uiView.unproject(tmp.set(screenX, screenY));
                openPlayerMenu(pl, tmp.x, tmp.y);
                return true;
            }
            int gx = MathUtils.floor(tmp.x / TILE);
            int gy = MathUtils.floor(tmp.y / TILE);
            if (topGroundItem(gx, gy) != null) {
                uiView.unproject(tmp.set(screenX, screenY));
                openGroundMenu(gx, gy, tmp.x, tmp.y);
                return true;
            }
        }

        // 3) Click an entity: attack a monster, talk to an NPC, step on a portal.
        Avatar clicked = clickableNear(tmp.x / TILE, tmp.y / TILE);
        if (clicked != null) {
            if (clicked.kind.equals(Protocol.KIND_PORTAL)) {
                walkTo(clicked.tileX, clicked.tileY, true);
            } else if (clicked.isNpc()) {
                Avatar me = avatars.get(myId);
                // Chebyshev distance: diagonal neighbours count as adjacent. If the NPC is farther
                // away but walkNear finds no way, it falls back to talking at once.
                if (me != null && Math.max(Math.abs(me.tileX - clicked.tileX),
                        Math.abs(me.tileY - clicked.tileY)) > 1 && walkNear(clicked.tileX, clicked.tileY, 1)) {
                    walkTalk = clicked.id; // auto-talks once next to them
                } else {
                    talkTo(clicked);
                }
            } else {
                // Clearing the path stops an earlier walk from pulling the hero away from the
                // chase.
                attack(clicked.id);
                chasing = true;
                walkPath.clear();
            }
            return true;
        }

        int tx = MathUtils.floor(tmp.x / TILE);
        int ty = MathUtils.floor(tmp.y / TILE);
        // An item on the clicked tile: pick it up.
        if (pickUpAt(tx, ty)) return true;
        // 4) Left-click empty ground: walk there.
        if (button == Input.Buttons.LEFT) walkTo(tx, ty, false);
        return true;
    }

    /** Clicks on the HUD panel: the Bag tab toggles the bag, a filled slot opens its menu (right
     *  click) or starts a drag. @return true if the click was inside the panel (and so consumed). */
    private boolean clickPanel(int screenX, int screenY, int button) {
        // From here on, tmp holds UI coordinates.
        uiView.unproject(tmp.set(screenX, screenY));
        if (!inside(panelRect, tmp.x, tmp.y)) return false;
        // The Bag tab (and the whole panel, so right-clicks on its frame don't fall through to the
        // ground) is claimed here.
        if (inside(bagButtonRect, tmp.x, tmp.y)) {
            bagOpen = !bagOpen;
            return true;
        }
        // Right-clicking a quickslot or an equipment slot opens the item menu; left-press starts
        // a drag — the icon follows the cursor and it's dropped on its destination.
        for (int i = 0; i < quickRects.length; i++) {
            // Quickslot i is bag slot i. A negative bag entry is an empty slot, which the click
            // ignores.
            if (quickRects[i] != null && inside(quickRects[i], tmp.x, tmp.y) && bag[i] >= 0) {
                if (button == Input.Buttons.RIGHT) openBagMenu(i, tmp.x, tmp.y);
                else startDrag(DRAG_BAG, i, bag[i], screenX, screenY);
                return true;
            }
        }
        // Equipment slots only open the menu when wearing something; empty slots just stop the click.
        for (int i = 0; i < slotRects.length; i++) {
            if (slotRects[i] != null && inside(slotRects[i], tmp.x, tmp.y) && equip[i] >= 0) {
                if (button == Input.Buttons.RIGHT) openWornMenu(i, tmp.x, tmp.y);
                else startDrag(DRAG_WORN, i, equip[i], screenX, screenY);
                return true;
            }
        }
        // Every click inside the panel is consumed, even on empty slots or the frame.
        return true;
    }

    /** Arms a potential drag from a source (1 bag, 2 equipment, 3 depot); it lifts later. */
    private void startDrag(int from, int index, int itemId, int screenX, int screenY) {
        // dragFrom 0 means no drag. A nonzero source with dragging still false is only armed, so
        // drawDragged shows nothing yet.
        dragFrom = from; dragIndex = index; dragItem = itemId;
        dragStartX = screenX; dragStartY = screenY; dragging = false;
    }

    /** A click on an item: use/trade/store/take off/withdraw, by source. */
    private void clickItem(int from, int i) {
        // For bag items, an open trade takes priority over open storage, and storage over using
        // the item.
        if (from == DRAG_BAG) {
            if (tradeOpen) conn.send("TRADE", "add", i);
            else if (window == Window.STORAGE) conn.send("DEPOSIT", i);
            else useBagItem(i);
        } else if (from == DRAG_WORN) {
            takeOff(i);
        } else if (from == DRAG_DEPOT) {
            conn.send("WITHDRAW", i);
        }
    }

    /** Mouse released mid-drag: move/equip/store/drop per the source and what's under the cursor. */
    private void dropItem(int screenX, int screenY) {
        uiView.unproject(tmp.set(screenX, screenY));
        float x = tmp.x, y = tmp.y;
        int from = dragFrom, i = dragIndex;
        // Dropped on the depot grid: item into that exact depot slot.
        if (window == Window.STORAGE && (from == DRAG_DEPOT || from == DRAG_BAG)) {
            for (int d = 0; d < depotRects.length; d++) {
                if (depotRects[d] != null && inside(depotRects[d], x, y)) {
                    // Dropping a depot item back on its own slot sends nothing.
                    if (from == DRAG_DEPOT) { if (d != i) conn.send("MOVEDEPOT", i, d); }
                    else conn.send("DEPOSIT", i, d);
                    return;
                }
            }
        }
        // Dropped on a bag slot: move/swap within the bag.
        int target = bagSlotAt(x, y);
        if (target >= 0) {
            if (from == DRAG_BAG) conn.send("MOVEBAG", i, target);
            else if (from == DRAG_WORN) conn.send("UNEQUIP", i);
            else if (from == DRAG_DEPOT) conn.send("WITHDRAW", i);
            return;
        }
        // The bag window (frame or grid) is its own inventory: equipment lands in the next bag slot.
        if (bagOpen && inside(bagWindowRect, x, y)) {
            // Only equipment and depot items react here. A bag item released over the window frame
            // is simply put back.
            if (from == DRAG_WORN) conn.send("UNEQUIP", i);
            else if (from == DRAG_DEPOT) conn.send("WITHDRAW", i);
            return;
        }
        if (panelOpen && inside(panelRect, x, y)) {
            // Dropped on an equipment slot: equip (bag items only).
            for (float[] r : slotRects) if (r != null && inside(r, x, y)) { if (from == DRAG_BAG) conn.send("EQUIP", i); return; }
            // Dropped elsewhere on the panel while dragging from the depot: withdraw it.
            if (from == DRAG_DEPOT) conn.send("WITHDRAW", i);
            return;
        }
        // Bag item dropped onto some other window: trade window = offer, storage = deposit,
        // shop = sell — same as the click gestures.
        if (from == DRAG_BAG) {
            if (tradeOpen && inside(tradeRect, x, y)) { conn.send("TRADE", "add", i); return; }
            if (window == Window.STORAGE && inside(windowRect, x, y)) { conn.send("DEPOSIT", i); return; }
            if (window == Window.SHOP && inside(windowRect, x, y)) {
                // The bag slot is looked up again at drop time. A null type gets the refusal
                // message too.
                ItemType it = Items.get(bag[i]);
                if (it != null && it.shopKind().equals(shopKind)) conn.send("SELL", i);
                else addChat("* This shop doesn't buy that.");
                return;
            }
            // Anywhere else: drop on the ground, unless released over another open window.
            if (window == Window.NONE || !inside(windowRect, x, y)) conn.send("DROP", i);
        }
        // Equipment or depot items released anywhere else stay where they were.
    }

    /** The dragged icon, following the cursor (drawn over all UI). */
    private void drawDragged() {
        // Drawn only once the drag has lifted and carries a real item id.
        if (dragFrom == DRAG_NONE || !dragging || dragItem < 0) return;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        game.batch.setColor(1, 1, 1, 0.85f);
        // Offset by half the 36-unit icon so it sits centred on the cursor.
        drawItemIcon(dragItem, tmp.x - 18, tmp.y - 18, 36);
        game.batch.setColor(Color.WHITE);
    }

    /** Drink the best regular health potion the hero's level allows. */
    private void drinkPotion() {
        // Skips mana potions and potions above the hero's level. The strict comparison keeps the
        // earliest slot on a heal tie.
        int best = -1;
        for (int i = 0; i < bag.length; i++) {
            ItemType it = Items.get(bag[i]);
            if (it == null || !it.isPotion() || it.isManaPotion() || it.level > level) continue;
            if (best < 0 || it.heal > Items.get(bag[best]).heal) best = i;
        }
        // Drinking is sent as EQUIP with the bag slot.
        if (best >= 0) conn.send("EQUIP", best);
        else addChat("* You have no health potions. The Alchemist in the Potion Shop sells them.");
    }

    /** Drink the best mana potion the level allows. */
    private void drinkManaPotion() {
        int best = -1;
        for (int i = 0; i < bag.length; i++) {
            ItemType it = Items.get(bag[i]);
            if (it == null || !it.isManaPotion() || it.level > level) continue;
            if (best < 0 || it.mana > Items.get(bag[best]).mana) best = i;
        }
        if (best >= 0) conn.send("EQUIP", best);
        else addChat("* You have no mana potions. The Alchemist in the Potion Shop sells them.");
    }

    private Preferences charPrefs() { return Gdx.app.getPreferences(MyWorldGame.SETTINGS); }

    /** Pull AFK + auto-slot values from local storage (defaults stay off). */
    private void loadCharSettings() {
        Preferences prefs = charPrefs();
        afkMode = "1".equals(prefs.getString("afkMode", "0"));
        String slots = prefs.getString("autoSlots", "");
        // One character per slot. Only '1' turns a slot on, and missing positions stay off: "101"
        // with five slots gives on, off, on, off, off. Extra characters are ignored.
        for (int i = 0; i < autoSlot.length; i++) autoSlot[i] = i < slots.length() && slots.charAt(i) == '1';
    }

    /** Persist AFK mode and the auto-slot bits. */
    private void saveCharSettings() {
        StringBuilder slots = new StringBuilder();
        for (boolean b : autoSlot) slots.append(b ? '1' : '0');
        Preferences prefs = charPrefs();
        prefs.putString("afkMode", afkMode ? "1" : "0");
        prefs.putString("autoSlots", slots.toString());
        // Preferences are only written to storage on flush.
        prefs.flush();
    }

    /** Flip AFK mode locally and tell the server. */
    private void setAfkMode(boolean on) {
        afkMode = on;
        // Saved locally before the server is told, so the local setting survives even if the send
        // fails.
        saveCharSettings();
        conn.send("SAY", "/afkmode " + (on ? "on" : "off"));
    }

    /** A click while the character-settings panel is open: Done or outside closes it. */
    private void charClick(float x, float y) {
        // Clicks inside the panel that hit no control are absorbed, so the panel stays open.
        if (inside(charDone, x, y) || !inside(charRect, x, y)) { charOpen = false; return; }
        if (inside(charAfkSwitch, x, y)) { setAfkMode(!afkMode); return; }
        for (int i = 0; i < autoSlot.length; i++) {
            if (inside(charSlotSwitch[i], x, y)) {
                autoSlot[i] = !autoSlot[i];
                saveCharSettings();
                // The whole auto-slot set is resent after each toggle.
                sendAutoSkills();
            }
        }
    }

    /** One on/off capsule; writes its hit rect into {@code r}. Greys out when disabled. */
    private void drawSwitch(float[] r, float x, float y, boolean on, boolean enabled, float mx, float my) {
        final float sw = 76, sh = 28;
        // The hit rect is written before drawing so the hover test below can use it.
        r[0] = x; r[1] = y; r[2] = sw; r[3] = sh;
        Color c = !enabled ? new Color(0.18f, 0.18f, 0.22f, 1)
                : on ? new Color(0.26f, 0.6f, 0.3f, 1) : new Color(0.32f, 0.2f, 0.22f, 1);
        // Hovering brightens the colour by 25%. A disabled switch never highlights.
        game.batch.setColor(enabled && inside(r, mx, my) ? c.cpy().mul(1.25f, 1.25f, 1.25f, 1) : c);
        game.batch.draw(game.white, x, y, sw, sh);
        game.batch.setColor(0.35f, 0.35f, 0.5f, 1);
        rectOutline(x, y, sw, sh, 1);
        game.batch.setColor(enabled ? Color.WHITE : Color.GRAY);
        // The square knob is 22 units. It sits at x + 51 when on and at x + 3 when off.
        game.batch.draw(game.white, on ? x + sw - sh + 3 : x + 3, y + 3, sh - 6, sh - 6); // knob
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.9f);
        String t = on ? "On" : "Off";
        layout.setText(game.font, t);
        game.font.setColor(enabled ? Color.WHITE : Color.GRAY);
        // The label sits on the side opposite the knob.
        game.font.draw(game.batch, t, on ? x + 8 : x + sw - layout.width - 8, y + 19);
        // The font is shared, so scale and colour are reset for later text.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** The AFK-mode toggle (top) and the per-slot auto-cast switches. */
    private void drawCharSettings() {
        // Rects are cleared every frame before the open check, so a closed panel leaves no
        // clickable areas.
        Arrays.fill(charRect, 0f); Arrays.fill(charDone, 0f); Arrays.fill(charAfkSwitch, 0f);
        for (float[] r : charSlotSwitch) Arrays.fill(r, 0f);
        if (!charOpen) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mx = tmp.x, my = tmp.y;
        game.batch.setColor(0, 0, 0, 0.55f);
        game.batch.draw(game.white, 0, 0, W, H);

        final float rowH = 40;
        // Height grows by 40 per slot: six slots give 258 + 240 = 498. The panel is centred on
        // screen.
        final float w = 540, h = 258 + autoSlot.length * rowH;
        float x = (W - w) / 2f, y = (H - h) / 2f, top = y + h;
        charRect[0] = x; charRect[1] = y; charRect[2] = w; charRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.1f, 0.97f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);

        game.font.getData().setScale(1.5f);
        game.font.setColor(Color.GOLD);
        layout.setText(game.font, "Character settings");
        game.font.draw(game.batch, "Character settings", x + (w - layout.width) / 2f, top - 18);

        Color caption = new Color(0.7f, 0.72f, 0.82f, 1);
        float cy = top - 78;
        // AFK mode switch.
        game.font.getData().setScale(1.15f);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "AFK mode", x + 24, cy + 20);
        game.font.getData().setScale(0.8f);
        game.font.setColor(caption);
        game.font.draw(game.batch, "Stand still and attack any creature within your reach", x + 24, cy - 2);
        game.font.draw(game.batch, "(warriors and assassins: next to you; archers and wizards: their range).", x + 24, cy - 18);
        drawSwitch(charAfkSwitch, x + w - 24 - 76, cy, afkMode, true, mx, my);

        // Per-slot auto-cast rows.
        cy -= 70;
        game.batch.setColor(0.35f, 0.35f, 0.5f, 1);
        game.batch.draw(game.white, x + 20, cy + 34, w - 40, 1);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.15f);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Auto skills", x + 24, cy + 20);
        game.font.getData().setScale(0.8f);
        game.font.setColor(caption);
        game.font.draw(game.batch, "In a fight, the slots switched on cast by themselves when ready.", x + 24, cy - 2);
        game.font.draw(game.batch, "Healing skills only when your health is under half.", x + 24, cy - 18);
        cy -= 34;
        for (int i = 0; i < autoSlot.length; i++) {
            cy -= rowH;
            Texture icon = null;
            Skill sk = hotbar[i];
            if (sk != null) icon = game.art.skillIcon(sk);
            // Slot icon + readable label.
            game.batch.setColor(0.13f, 0.13f, 0.19f, 1);
            game.batch.draw(game.white, x + 24, cy, 32, 32);
            game.batch.setColor(Color.WHITE);
            if (icon != null) game.batch.draw(icon, x + 24, cy, 32, 32);
            game.font.getData().setScale(0.8f);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, hotKeyName(i), x + 27, cy + 30);                       // skill hotkey
            game.font.getData().setScale(1f);
            game.font.setColor(sk == null ? Color.GRAY : Color.WHITE);
            String label = sk == null ? "Slot " + (i + 1) + " is empty"
                    : "Slot " + (i + 1) + ":  " + sk.displayName;
            game.font.draw(game.batch, label, x + 68, cy + 22);
            // An empty slot shows a disabled "Off" switch even if its saved bit is on. The bit
            // itself is kept.
            drawSwitch(charSlotSwitch[i], x + w - 24 - 76, cy + 2, autoSlot[i] && sk != null, sk != null, mx, my);
            if (sk == null) Arrays.fill(charSlotSwitch[i], 0f); // no rect for an empty row
        }

        float bw = 120, bh = 34, bx = x + (w - bw) / 2f, by = y + 16;
        charDone[0] = bx; charDone[1] = by; charDone[2] = bw; charDone[3] = bh;
        boolean over = inside(charDone, mx, my);
        game.batch.setColor(over ? new Color(0.36f, 0.66f, 0.36f, 1) : new Color(0.26f, 0.52f, 0.28f, 1));
        game.batch.draw(game.white, bx, by, bw, bh);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.1f);
        layout.setText(game.font, "Done");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Done", bx + (bw - layout.width) / 2f, by + 24);
        game.font.getData().setScale(1f);
    }

    /** A finger resting on one spot: held half a second becomes the right-click (examine,
     *  context menu). Delivered through the real input processor so every panel rule applies. */
    private void touchHold() {
        // Touch only: a press held 0.5 s, and only once per press because longDone blocks repeats.
        if (Touch.on() && pressing && !longDone && time - pressAt >= 0.5F) {
            pressing = false;
            longDone = true;
            // The hold becomes a right-click, so any item drag armed by the press is dropped
            // first.
            dragFrom = DRAG_NONE; dragging = false; // cancel any item drag
            holdClick = true;
            // holdClick is set only for this synthetic event, and finally clears it even if the
            // handler throws.
            try { inputProc.touchDown(pressX, pressY, 0, Input.Buttons.RIGHT); }
            finally { holdClick = false; }
        }
    }

    /** Route a touch button through keyDown+keyUp, like a real key press. */
    private void pressKey(int keycode) {
        // Both keyDown and keyUp are sent, so handlers bound to either edge fire.
        inputProc.keyDown(keycode);
        inputProc.keyUp(keycode);
    }

    /** Draw the on-screen buttons and rebuild their hit rects. Two rows of four in the bottom-right
     *  corner: Chat, Attack, HP, Mana on top; Items, Bag, Map, Skills below. Reuses the real
     *  desktop actions, so nothing here re-implements gameplay. */
    private void drawTouchButtons() {
        // Cleared even when the buttons are hidden, so stale rects can't catch taps.
        touchRects.clear();
        touchActions.clear();
        if (!Touch.on() || bigMap || settings.open || portraitTouch()) return; // landscape touch only

        String[] labels = {typing ? "Send" : "Chat", "Attack", "HP", "Mana", "Items", "Bag", "Map", "Skills"};
        final Runnable[] acts = {
            () -> pressKey(Input.Keys.ENTER),
            () -> pressKey(keys().key(Keybinds.Action.TARGET)),
            () -> pressKey(keys().key(Keybinds.Action.POTION)),
            () -> pressKey(keys().key(Keybinds.Action.MANA)),
            () -> pressKey(keys().key(Keybinds.Action.ITEMS)),
            () -> pressKey(keys().key(Keybinds.Action.BAG)),
            () -> pressKey(keys().key(Keybinds.Action.MAP)),
            () -> pressKey(keys().key(Keybinds.Action.SKILLS))
        };

        float size = 62, gap = 8;
        float W = uiView.getWorldWidth();
        // Four 62-unit buttons with 8-unit gaps: x0 = W - 280 - 6, so on a 1280-wide view the
        // first column starts at 994.
        float x0 = W - 4 * (size + gap) - 6; // right-aligned
        float y0 = 8;                        // bottom row along the bottom edge
        for (int i = 0; i < labels.length; i++) {
            // Indices 0–3 go on the top row at y = 78, indices 4–7 on the bottom row at y = 8.
            int col = i % 4, row = 1 - i / 4; // row 1 = top: the first four buttons
            float[] r = {x0 + col * (size + gap), y0 + row * (size + gap), size, size};
            touchRects.add(r);
            // touchRects and touchActions are parallel lists. Index i in one matches index i in
            // the other.
            touchActions.add(acts[i]);

            boolean hot = i == 0 && typing;
            game.batch.setColor(hot ? 0.25f : 0.08f, hot ? 0.45f : 0.10f, hot ? 0.25f : 0.16f, 0.72f);
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(0.75f, 0.62f, 0.3f, 0.9f);
            rectOutline(r[0], r[1], r[2], r[3], 2);
            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(0.8f);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            // The text baseline is shifted down by half the text height so the label sits
            // vertically centred.
            game.font.draw(game.batch, labels[i], r[0] + (size - layout.width) / 2, r[1] + size / 2f + layout.height / 2f);
            game.font.getData().setScale(1f);
        }
    }

    /** Fire the touch button under a tap; true if one was hit (so the tap isn't also a world click). */
    private boolean touchButtonClick(float x, float y) {
        for (int i = 0; i < touchRects.size(); i++) {
            // The first matching button wins, and only one action runs per tap.
            if (inside(touchRects.get(i), x, y)) { touchActions.get(i).run(); return true; }
        }
        return false;
    }

    // ---- Touch controls ----------------------------------------------------
    /** Dock button glyphs, by tap target: 0 chat, 1 map, 2 skills (3 = backpack, drawn apart). */
    private static final String[] DOCK_ICONS = {"chat", "map", "skills"};
    private static final String[] DOCK_LABELS = {"Chat", "Map", "Skills"};
    private static final float SMALL_ICON = 76.0F;
    private static final int SQUARE_TILES = 15;
    private static final float STATUS_STRIP = 140.0F;
    private static final float DASH_MIN = 600.0F;

    /** A chat line arrived while the touch chat was closed. */
    private boolean chatNew;
    private float chatSlide;

    /** Dock button rects (chat, map, skills, backpack). */
    private final float[][] dockRects;

    /** Portrait on-screen d-pad rects N,S,W,E. */
    private final float[][] dpadRects;
    private float joyR;
    private Texture joyDisc;

    /** Chat send button rect. */
    private final float[] sendRect;

    /** Chat composer text-input rect (tap to focus). */
    private final float[] chatFieldRect;

    /** The touch chat panel rect. */
    private final float[] chatPanelRect;

  /** Potion buttons of the bag window, set by {@link #drawBagWindow()}; all zero without a potion row. */
    private final float[] potHpRect;
    private final float[] potMpRect;

    /** Touch UI icon textures, by name. */
    private final Map<String, Texture> touchIcons;
    private static final int PATH_LIMIT = 90;
    private static final float CHAT_W = 480.0F;
    private static final float CHAT_SCALE = 0.9F;

    // {tileX, tileY, depth row} of overlay props, drawn later in depth order
    private final List<int[]> props;

    /** Touch screen held upright (taller than wide). */
    private boolean portraitTouch() {
        return Touch.on() && uiView.getWorldHeight() > uiView.getWorldWidth();
    }

    /** The square play area below the status strip: {x, y, size}, at least 300 wide. */
    private float[] playSquare() {
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        // The size is the view width, capped so the status strip and a 600-unit area still fit,
        // with a floor of 300. W = 720, H = 1280 gives min(720, 540) = 540. W = 720, H = 1000
        // gives 260, which is raised to 300.
        float size = Math.max(300.0F, Math.min(W, H - STATUS_STRIP - DASH_MIN));
        // Centred horizontally and placed directly under the status strip: for 720 × 1280 this
        // gives {90, 600, 540}.
        return new float[]{(W - size) / 2.0F, H - STATUS_STRIP - size, size};
    }


    /* ===== drawing ===== */

    /** Width of the UI viewport in world units. */
    private float uiWidth() { return uiView.getWorldWidth(); }

    /** Fill everything outside the play square + a thin gold line on its top edge. */
    private void framePlaySquare() {
        // sq is the play square as x, y and side length, so its top edge is y + side.
        float W = uiWidth(), H = uiView.getWorldHeight();
        float[] sq = playSquare();
        float top = sq[1] + sq[2];
        // plate strictly above the play square
        game.batch.setColor(0.07f, 0.06f, 0.09f, 1);
        // The plate runs from the square's top edge to the top of the viewport, so a square that
        // reaches the top gets a zero-height plate.
        game.batch.draw(game.white, 0, top, W, H - top);
        // side letterboxes (boxed modes)
        if (sq[0] > 0) {
            game.batch.draw(game.white, 0, sq[1], sq[0], sq[2]);
            // The right box starts where the square ends. For example, W=1080, x=100 and side=880
            // give a box from 980 that is 100 wide.
            game.batch.draw(game.white, sq[0] + sq[2], sq[1], W - sq[0] - sq[2], sq[2]);
        }
        // gold line along the top edge
        game.batch.setColor(0.85f, 0.66f, 0.28f, 1);
        // The line is drawn upward from the top edge, so it sits on the plate and never covers the
        // play square.
        game.batch.draw(game.white, 0, top, W, 3);
        game.batch.setColor(Color.WHITE);
    }

    /** Gesture-bar allowance converted to world units. */
    private float navInset() {
        float px = MyWorldGame.navBarPx;
        // The 0.1 floor keeps a zero or tiny scale from blowing up the division. The result is
        // never less than 32. For example, 96 px at scale 2 gives 48 + 8 = 56, and 0 px gives 24 +
        // 8 = 32.
        return Math.max(24f, px / Math.max(0.1f, uiScaleNow)) + 8f;
    }
    /** Top of the controls area (bottom of the play square) — portrait controls stack below it. */
    private float controlsTop() { return playSquare()[1]; }

    /** Small dock row sits below the skill bar. */
    private float smallRowY() { return controlsTop() - 16f - SMALL_ICON; }

    /** World-unit height covered by the on-screen keyboard this frame (0 = closed). */
    private float keyboardTop() {
        if (!typing) return 0;
        float px = MyWorldGame.keyboardPx;
        if (px <= 0) px = Integer.getInteger("myworld.kb", 0); // system-property override
        if (px > 0) return px / Math.max(0.1f, uiScaleNow);
        // Keyboard height unknown and not seen yet on Android: assume 45% of the screen.
        return Application.ApplicationType.Android == (Gdx.app == null ? null : Gdx.app.getType())
                && !MyWorldGame.keyboardSeen ? uiView.getWorldHeight() * 0.45f : 0f;
    }

    private Texture touchIcon(String name) {
        // Only loaded textures are cached. A missing file or a read error returns game.white
        // without caching, so that name is looked up again on every call.
        Texture t = touchIcons.get(name);
        if (t != null) return t;
        try (InputStream in = GameScreen.class.getResourceAsStream("/ui/touch/" + name + ".png")) {
            byte[] png = in == null ? null : in.readAllBytes();
            if (png == null) return game.white; // missing = plain white block
            Pixmap pm = new Pixmap(png, 0, png.length);
            // The pixmap is only needed for the upload, so it is freed as soon as the texture
            // exists.
            t = new Texture(pm); pm.dispose();
            // Nearest filtering keeps pixel edges sharp when the icon is scaled.
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        } catch (IOException e) { return game.white; }
        touchIcons.put(name, t);
        return t;
    }

    /** Is the window behind dock button i open? */
    private boolean dockOpen(int i) {
        return switch (i) {
            case DOCK_CHAT -> touchChatOpen;
            // DOCK_SKILLS and any other unlisted index map to the Skills window.
            case DOCK_MAP -> bigMap; case DOCK_BAG -> bagOpen; default -> skillsOpen;
        };
    }

    /** Close every dock window (one open at a time). */
    private void closeDocks() {
        closeMenu(); infoItem = null; infoSkill = null;
        if (typing) {                        // drop the composer, its line
            typing = false;                  // and the on-screen keyboard
            chatInput.setLength(0);
            // The on-screen keyboard is hidden only in touch mode.
            if (Touch.on()) Gdx.input.setOnscreenKeyboardVisible(false);
        }
        touchChatOpen = false; bigMap = false; bagOpen = false;
        skillsOpen = false; trainerOpen = false; pickedSkill = null;
    }

    /** Toggle one of the four dock windows from a tap. */
    private void tapDock(int i) {
        // Read the state before closeDocks clears it. Tapping the button of an open window then
        // just closes it.
        boolean was = dockOpen(i);
        closeDocks();
        if (was) return;
        switch (i) {
            // Opening chat clears the unread dot.
            case DOCK_CHAT -> { touchChatOpen = true; chatNew = false; }
            case DOCK_MAP -> openBigMap();
            case DOCK_BAG -> bagOpen = true;
            default -> skillsOpen = true;
        }
    }

    /** Portrait touch dispatch — hit-tests the d-pad/joystick, the dock buttons
     *  and the chat panel. Returns true if the tap was consumed. */
    private boolean portraitControlDown(int screenX, int screenY, int pointer) {
        // With a modal window or the context menu up, return false so the tap is handled
        // elsewhere.
        if (settings.open || goldOpen || charOpen || newsOpen || logoutAsk
                || menuOpen || newsPopup != null) return false;
        if (!menuLabels.isEmpty()) return false;   // context menu takes the tap
        // Converts screen pixels to UI world units in the shared tmp vector, with no allocation
        // per tap.
        uiView.unproject(tmp.set(screenX, screenY));
        float x = tmp.x, y = tmp.y;
        // With the joystick up, this call also moves the knob even when it returns null.
        Protocol.Dir d = bigMap ? null : dpadDir(x, y, false);
        // a d-pad hit or a touch on the joystick base starts a hold
        if (d != null || (!bigMap && joyR > 0
                && Math.hypot(x - joyX, y - joyY) <= joyR * 1.15f)) {
            dpadPointer = pointer; touchDir = d; return true;
        }
        for (int i = 0; i < dockRects.length; i++) {
            if (inside(dockRects[i], x, y)) { tapDock(i); return true; }
        }
        // send button or (unfocused) text field = ENTER; tab taps switch the channel
        if (touchChatOpen && inside(chatPanelRect, x, y)) {
            // The send button and a tap on the unfocused field both go through the ENTER path.
            if (inside(sendRect, x, y) || (!typing && inside(chatFieldRect, x, y))) {
                pressKey(Input.Keys.ENTER); return true;
            }
            for (ChatTab t : ChatTab.values()) if (inside(chatTabRects[t.ordinal()], x, y)) {
                switchChat(t); return true;
            }
            // The tap is swallowed anywhere inside the panel so it never reaches the world.
            return true; // panel area — not a world tap
        }
        return false;
    }

    /** On-screen d-pad / joystick hit-test — returns the direction, or null.
     *  The d-pad rects are filled in {@link #drawDpad}. */
    private Protocol.Dir dpadDir(float x, float y, boolean anywhere) {
        if (joyR > 0) { // floating joystick: direction = which way from the base
            float dx = x - joyX, dy = y - joyY, d = (float) Math.sqrt(dx * dx + dy * dy);
            if (!anywhere && d > joyR * 1.15f) return null;
            // move the knob: it tracks the finger inside the ring, clamps to the ring outside
            float k = d > joyR ? joyR / d : 1f;
            knobX = joyX + dx * k; knobY = joyY + dy * k;
            // The knob moves before this check. Within 22% of the radius (22 units at joyR=100) no
            // direction is given.
            if (d < joyR * 0.22f) return null; // dead zone
            // The dominant axis wins, and a tie goes vertical. y grows upward, so positive dy
            // means N.
            return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W)
                    : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        }
        Protocol.Dir[] dirs = {Protocol.Dir.N, Protocol.Dir.S, Protocol.Dir.W, Protocol.Dir.E};
        for (int i = 0; i < 4; ++i) if (inside(dpadRects[i], x, y)) return dirs[i];
        // A zero width means no pad was drawn this frame. The pad center is taken from the up
        // tile, whose rect starts at (cx - s/2, cy + s/2).
        if (anywhere && dpadRects[0][2] > 0) { // direction from the pad's center
            float s = dpadRects[0][2], cx = dpadRects[0][0] + s / 2f, cy = dpadRects[0][1] - s / 2f;
            float dx = x - cx, dy = y - cy;
            // The central square of half-width s/4 is a dead zone.
            if (Math.abs(dx) < s * 0.25f && Math.abs(dy) < s * 0.25f) return null;
            return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W)
                    : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        }
        return null;
    }

    /** Draw a cross d-pad (4 arrow buttons) at world (cx,cy) and fill its rects. */
    private void drawDpad(float cx, float cy, float s) {
        String[] arrows = {"arrow_up", "arrow_down", "arrow_left", "arrow_right"};
        Protocol.Dir[] dirs = {Protocol.Dir.N, Protocol.Dir.S, Protocol.Dir.W, Protocol.Dir.E};
        // cross layout: up top, down bottom, left left, right right
        float[][] at = {{cx - s / 2, cy + s / 2}, {cx - s / 2, cy - s * 1.5f},
                {cx - s * 1.5f, cy - s / 2}, {cx + s / 2, cy - s / 2}};
        // small hub square in the middle of the cross
        game.batch.setColor(0.62f, 0.48f, 0.22f, 0.25f);
        game.batch.draw(game.white, cx - s * 0.18f, cy - s * 0.18f, s * 0.36f, s * 0.36f);
        for (int i = 0; i < 4; ++i) {
            // Hit tests use the rects from the most recent draw.
            float[] r = dpadRects[i]; r[0] = at[i][0]; r[1] = at[i][1]; r[2] = s; r[3] = s;
            boolean held = touchDir == dirs[i];
            float a = held ? 0.85f : 0.32f;
            // tile + gold border
            game.batch.setColor(held ? 0.36f : 0.13f, held ? 0.25f : 0.12f,
                    held ? 0.10f : 0.18f, a * 0.8f);
            game.batch.draw(game.white, r[0] + 3, r[1] + 3, s - 6, s - 6);
            game.batch.setColor(held ? 1f : 0.62f, held ? 0.82f : 0.48f,
                    held ? 0.36f : 0.22f, a);
            rectOutline(r[0] + 2, r[1] + 2, s - 4, s - 4, 2);
            game.batch.setColor(1f, 1f, 1f, a);
            float ic = s * 0.7f;
            game.batch.draw(touchIcon(arrows[i]),
                    r[0] + (s - ic) / 2, r[1] + (s - ic) / 2, ic, ic);
        }
        game.batch.setColor(Color.WHITE);
    }

    // chunky game-pad button:
    // dark outline + brown rim + dye tile + a top gloss band.
    // lit = active state (held/open) → brighter rim.
    private void pixelButton(float[] r, Color fill, boolean lit) {
        float x = r[0], y = r[1], w = r[2], h = r[3];
        // The outline reaches 3 units past r, so the visible button is larger than its hit rect.
        // Each layer is drawn over the previous one.
        game.batch.setColor(0.02f, 0.02f, 0.03f, 1); // 3px dark outline
        game.batch.draw(game.white, x - 3, y - 3, w + 6, h + 6);
        game.batch.setColor(lit ? new Color(1f, 0.82f, 0.36f, 1) // brighter gold rim
                : new Color(0.62f, 0.48f, 0.22f, 1)); // 3px brown rim
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(fill); // dye tile
        game.batch.draw(game.white, x + 3, y + 3, w - 6, h - 6);
        game.batch.setColor(1, 1, 1, lit ? 0.22f : 0.10f); // top gloss band
        game.batch.draw(game.white, x + 3, y + h - 6, w - 6, 3);
        game.batch.setColor(0, 0, 0, 0.35f); // bottom shade
        game.batch.draw(game.white, x + 3, y + 3, w - 6, 3);
        game.batch.setColor(Color.WHITE);
    }

    /** Portrait controls below the play square: the dock row, the skill bar,
     *  then the equipment + stats + d-pad (left) and minimap + backpack +
     *  quick slots (right). Tap routing lives in {@link #portraitControlDown}. */
    private void drawPortraitControls() {
        // Zero all hit rects each frame so controls not drawn this frame cannot catch taps. Only
        // the rects drawn below are refilled.
        for (float[] r : dockRects) Arrays.fill(r, 0);
        Arrays.fill(panelRect, 0);
        Arrays.fill(bagWindowRect, 0); Arrays.fill(minimapRect, 0);
        Arrays.fill(bagCloseRect, 0);

        Arrays.fill(potHpRect, 0); Arrays.fill(potMpRect, 0);
        panelOpen = true;
        // With joyR at 0, dpadDir uses the cross pad rects.
        joyR = 0; // no floating joystick in this layout
        float W = uiView.getWorldWidth();
        float nav = navInset(), top = controlsTop(), pad = 16f;

        // background below the play square + seams along its top
        game.batch.setColor(0.07f, 0.06f, 0.09f, 0.98f);
        game.batch.draw(game.white, 0, 0, W, top);
        game.batch.setColor(0.36f, 0.27f, 0.12f, 1); // brown seam
        // The brown band spans top-8 to top-5 and the gold band top-5 to top.
        game.batch.draw(game.white, 0, top - 8, W, 3);
        game.batch.setColor(0.85f, 0.66f, 0.28f, 1); // gold seam over it
        game.batch.draw(game.white, 0, top - 5, W, 5);
        game.batch.setColor(Color.WHITE);

        // dock row: chat, map, skills
        float s = SMALL_ICON, sy = smallRowY();
        for (int i = 0; i < 3; ++i) {
            float[] r = dockRects[i];
            // Buttons start one slot in. With s=76, chat is at x=104, map at 192 and skills at
            // 280.
            r[0] = pad + (i + 1) * (s + 12f); r[1] = sy; r[2] = s; r[3] = s;
            boolean on = dockOpen(i);
            pixelButton(r, on ? new Color(0.36f, 0.25f, 0.10f, 1) : new Color(0.13f, 0.12f, 0.18f, 1), on);
            // The 50-unit icon is centered horizontally and sits above the label baseline at +18.
            game.batch.draw(touchIcon(DOCK_ICONS[i]), r[0] + (s - 50f) / 2f, r[1] + 22f, 50f, 50f);
            game.font.getData().setScale(0.65f);
            layout.setText(game.font, DOCK_LABELS[i]);
            game.font.setColor(on ? Color.GOLD : new Color(0.88f, 0.86f, 0.8f, 1));
            game.font.draw(game.batch, DOCK_LABELS[i], r[0] + (s - layout.width) / 2f, r[1] + 18f);
            // The font is shared, so its scale is reset after each label.
            game.font.getData().setScale(1f);
            if (i == 0 && chatNew && !on) { // unread dot on the chat button
                game.batch.setColor(0.02f, 0.02f, 0.03f, 1);
                game.batch.draw(game.white, r[0] + s - 20f, r[1] + s - 20f, 16f, 16f);
                game.batch.setColor(0.95f, 0.25f, 0.2f, 1);
                game.batch.draw(game.white, r[0] + s - 17f, r[1] + s - 17f, 10f, 10f);
                game.batch.setColor(Color.WHITE);
            }
        }
        // Quick-slot and equipment rect entries become null here, so their readers must null-check
        // them.
        if (bigMap) { // big map open: nothing below the dock row is hit-testable
            for (float[] dr : dpadRects) Arrays.fill(dr, 0);
            for (float[] sr : skillRects) Arrays.fill(sr, 0);
            Arrays.fill(quickRects, null);
            Arrays.fill(slotRects, null);
            Arrays.fill(dockRects[3], 0);
            return;
        }

        drawSkillBar();
        float areaTop = sy - 18f, areaBottom = nav + 6f, areaH = areaTop - areaBottom;
        // For example, W=1080 gives colW=512 and rightX=552.
        float colGap = 24f, colW = (W - 2 * pad - colGap) / 2f;
        float leftX = pad, rightX = pad + colW + colGap;
        float labelH = 28f, gap = 6f, rowH = 56f;

        // --- right column: minimap, backpack row, quick-slot grid ---
        float u = Math.min(colW, (areaH - labelH - rowH - 10f) / 2f);
        float ux = rightX + (colW - u) / 2f;
        float mapY = areaTop - labelH + 4f - u;
        drawMinimapAt(ux, mapY, u);
        float rowY = mapY - 8f - rowH;
        int used = 0;
        // Empty bag cells hold negative ids.
        for (int id : bag) if (id >= 0) used++;
        game.font.getData().setScale(0.95f); game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Backpack", ux, rowY + rowH / 2f + 10f);
        game.font.getData().setScale(0.65f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Tap a potion: drink", ux, rowY + rowH / 2f - 14f);
        float[] r = dockRects[3]; // backpack button
        float bw = Math.min(170f, u * 0.55f);
        r[0] = ux + u - bw; r[1] = rowY + 4f; r[2] = bw; r[3] = rowH - 8f;
        boolean on = bagOpen;
        pixelButton(r, on ? new Color(0.36f, 0.25f, 0.10f, 1) : new Color(0.15f, 0.12f, 0.10f, 1), on);
        float ic = r[3] - 8f;
        game.batch.draw(touchIcon("backpack"), r[0] + 6f, r[1] + 4f, ic, ic);
        game.font.getData().setScale(0.7f);
        game.font.setColor(on ? Color.GOLD : new Color(0.95f, 0.9f, 0.8f, 1));
        game.font.draw(game.batch, "Inventory", r[0] + ic + 12f, r[1] + r[3] / 2f + 14f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, used + "/" + bag.length, r[0] + ic + 12f, r[1] + r[3] / 2f - 6f);
        // Three cells and two gaps fill u exactly. For example, u=300 gives cs=96.
        float cs = (u - 2f * gap) / 3f;
        float gridTop = rowY - 6f;
        // Only the first nine bag cells are quick slots. A smaller bag shows fewer.
        for (int i = 0; i < QUICK_SLOTS && i < bag.length; ++i) {
            // i%3 is the column and i/3 is the row, counting down from gridTop.
            quickRects[i] = new float[] { ux + i % 3 * (cs + gap),
                    gridTop - cs - i / 3 * (cs + gap), cs, cs };
            drawCell(quickRects[i], bag[i], null);
            drawStackCount(quickRects[i], bagCount[i]);
        }

        // --- left column: paper-doll equipment, stats, d-pad ---
        float statsH = 104f, padS = Math.min(120f, colW / 3f);
        // Height is reserved for the label, the stats and three pad tiles, because the cross is
        // three tiles tall.
        float g = Math.min(colW, areaH - labelH - statsH - 3f * padS - 20f);
        if (g < 192f) { // keep the doll usable; the d-pad gets what's left
            g = Math.min(colW, 192f);
            // padS may shrink here to the leftover height. Below 56 the pad is not drawn.
            padS = (areaH - labelH - statsH - g - 20f) / 3f;
        }
        float es = (g - 2f * gap) / 3f;
        float eqX = leftX + (colW - g) / 2f, eqTop = areaTop - labelH;
        game.font.getData().setScale(0.95f); game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Equipment", eqX, areaTop - 2f);
        // paper-doll slot positions (column, row) on a 3x3 grid
        int[][] doll = { {1, 0}, {0, 0}, {1, 1}, {2, 0}, {2, 1}, {1, 2}, {0, 2}, {0, 1} };
        for (int i = 0; i < doll.length && i < slotRects.length; ++i) {
            slotRects[i] = new float[] { eqX + doll[i][0] * (es + gap),
                    eqTop - es - doll[i][1] * (es + gap), es, es };
            drawCell(slotRects[i], equip[i], Slot.values()[i].displayName);
        }
        // One rect covers the whole controls area below the dock row.
        panelRect[0] = pad; panelRect[1] = areaBottom; panelRect[2] = W - 2f * pad; panelRect[3] = areaH;

        float ty = eqTop - g - 24f;
        game.font.getData().setScale(0.9f); game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Attack " + attack + "  (" + weaponElement + ")", eqX, ty);
        game.font.draw(game.batch, "Armor " + armor, eqX, ty - 30);
        game.font.setColor(1f, 0.85f, 0.2f, 1);
        game.font.draw(game.batch, Protocol.shortNum(gold) + " gold", eqX, ty - 60);
        for (float[] dr : dpadRects) Arrays.fill(dr, 0);
        float padTop = ty - 76f, padRoom = padTop - areaBottom;
        // The cross is three tiles tall, so it fits if the tile is at most a third of the room. It
        // is centered in that room.
        float ds = Math.min(padS, padRoom / 3f);
        if (ds >= 56f) drawDpad(leftX + colW / 2f, areaBottom + padRoom / 2f, ds);
        else if (touchDir != null && dpadPointer < 0) touchDir = null; // no room: drop a stale direction
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** Selected-target box in the top-right corner. */
    private void drawTargetHud(Avatar t, float pad) {
        float W = uiWidth(), H = uiView.getWorldHeight();
        // The width is capped at 360 and leaves 252 + pad on the left. For example, W=1080 with
        // pad=16 gives 360.
        float w = Math.min(360f, W - 252f - pad), h = 104f;
        drawTargetBox(t, W - pad - w, H - pad - h, w, h);
    }

    private void drawTargetBox(Avatar t, float x, float y, float w, float h) {
        float[] r = { x, y, w, h };
        pixelButton(r, new Color(0.12f, 0.06f, 0.07f, 0.95f), false);
        // More than 20 levels above mine is red, any level above is orange, otherwise green; at my
        // level 10, level 31 is red and 30 is orange.
        Color lvl = t.level > level + 20 ? new Color(1f, 0.4f, 0.35f, 1f)
                  : t.level > level ? new Color(1f, 0.8f, 0.4f, 1f) : new Color(0.75f, 0.95f, 0.75f, 1f);
        game.font.getData().setScale(1.05f);
        String name = t.name;
        layout.setText(game.font, name);
        // Drop two characters per pass and measure with ".." appended; the loop stops once the
        // name is 4 or fewer characters, so an odd-length name can end at 3.
        while (layout.width > w - 24 && name.length() > 4) {
            name = name.substring(0, name.length() - 2);
            layout.setText(game.font, name + "..");
        }
        // Only a shortened name gets the "..", so a name that fits is drawn unchanged.
        if (!name.equals(t.name)) name += "..";
        game.font.setColor(1f, 0.85f, 0.75f, 1f);
        game.font.draw(game.batch, name, x + 12, y + h - 12);
        game.font.getData().setScale(0.8f);
        game.font.setColor(lvl);
        game.font.draw(game.batch, "Level " + t.level, x + 12, y + h - (h >= 100f ? 44 : 40));
        game.font.getData().setScale(1f);
        // Clamped to 0..1; a maxHp of 0 shows an empty bar instead of dividing by zero.
        float fracT = t.maxHp > 0 ? Math.max(0f, Math.min(1f, (float) t.hp / t.maxHp)) : 0f;
        drawBar(x + 12, y + 12, w - 24, h >= 100f ? 22 : 20, fracT, new Color(0.8f, 0.15f, 0.15f, 1f),
                Protocol.shortNum(t.hp) + " / " + Protocol.shortNum(t.maxHp));
        game.font.setColor(Color.WHITE);
    }

    // ================================================================================== landscape controls
    /** Four icon+label buttons stacked in a column near the right edge of the screen, plus the joystick at
     *  bottom-left (hidden while the chat box is open). */
    private void drawLandscapeControls() {
        // Cleared every frame, so only controls drawn this frame carry a rectangle; the map view
        // returns before refilling them.
        for (float[] r : dockRects) Arrays.fill(r, 0);
        for (float[] r : dpadRects) Arrays.fill(r, 0);
        // joyR = 0 also makes the next drawJoystick call see changed geometry and recenter the
        // knob.
        if (bigMap) { joyR = 0; return; }
        float W = uiView.getWorldWidth();
        // every button the same square footprint
        float s = 68, gap = 10;
        // With W = 1280 the column starts at x = 1280 - 8 - 232 - 12 - 68 = 960.
        float x = W - 8f - PANEL_W - 12f - s;
        // order: Chat, Map, Skills, Backpack (top->bottom)
        int[]    order  = { DOCK_CHAT, DOCK_MAP, DOCK_SKILLS, DOCK_BAG };
        String[] icons  = { "chat", "map", "skills", "backpack" };
        String[] labels = { "Chat", "Map", "Skills", "Inventory" };
        for (int k = 0; k < order.length; k++) {
            // i picks the dock rectangle and dockOpen state, while icons and labels go by k; index
            // 0 is the chat button that gets the unread dot.
            int i = order[k];
            float[] r = dockRects[i];
            // Laid out from the bottom: with s = 68 and gap = 10, Chat (k = 0) sits at y = 8 +
            // 3*78 = 242 and Inventory at y = 8.
            r[0] = x; r[1] = 8f + (order.length - 1 - k) * (s + gap); r[2] = s; r[3] = s;
            boolean on = dockOpen(i);
            pixelButton(r, on ? new Color(0.36f, 0.25f, 0.1f, 0.95f) : new Color(0.13f, 0.12f, 0.18f, 0.88f), on);
            game.batch.draw(touchIcon(icons[k]), r[0] + (s - 44) / 2f, r[1] + 20, 44, 44);
            game.font.getData().setScale(0.6f);
            layout.setText(game.font, labels[k]);
            game.font.setColor(on ? Color.GOLD : new Color(0.88f, 0.86f, 0.8f, 1f));
            game.font.draw(game.batch, labels[k], r[0] + (s - layout.width) / 2f, r[1] + 16);
            game.font.getData().setScale(1f);
            if (i == 0 && chatNew && !on) {            // unread messages - a red dot on the button
                game.batch.setColor(0.95f, 0.25f, 0.2f, 1f);
                game.batch.draw(game.white, r[0] + s - 16, r[1] + s - 16, 10, 10);
            }
            game.batch.setColor(Color.WHITE);
        }
        game.font.setColor(Color.WHITE);
        if (!touchChatOpen) drawJoystick(144, 144, 120);   // hidden while the chat box is open
        else joyR = 0;
    }

    /** Virtual joystick: a translucent disc base with a cross on it, and a knob that rests at the center
     *  unless a pointer is holding it. */
    private void drawJoystick(float cx, float cy, float r) {
        if (joyDisc == null) {
            // The disc texture is built once and reused; nearest filtering keeps its pixel edges
            // when scaled up.
            Pixmap pm = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            pm.setColor(1, 1, 1, 1); pm.fillCircle(16, 16, 15);
            joyDisc = new Texture(pm); joyDisc.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); pm.dispose();
        }
        boolean held = dpadPointer >= 0;
        // When the joystick moves or resizes, the knob jumps to the new center; without a holding
        // pointer (dpadPointer below 0) it rests at the center.
        if (joyR != r || joyX != cx || joyY != cy) { joyX = cx; joyY = cy; joyR = r; knobX = cx; knobY = cy; }
        if (!held) { knobX = cx; knobY = cy; }
        float a = 0.32f;                           // see-through joystick - the world behind it stays readable
        game.batch.setColor(0.62f, 0.48f, 0.22f, a);                              // the base
        game.batch.draw(joyDisc, cx - r, cy - r, r * 2, r * 2);
        game.batch.setColor(0.08f, 0.07f, 0.11f, a * 0.9f);                        // dark center
        game.batch.draw(joyDisc, cx - r + 8, cy - r + 8, r * 2 - 16, r * 2 - 16);
        game.batch.setColor(0.62f, 0.48f, 0.22f, a * 0.6f);
        game.batch.draw(game.white, cx - r * 0.6f, cy - 1, r * 1.2f, 2);           // a cross of two thin bars
        game.batch.draw(game.white, cx - 1, cy - r * 0.6f, 2, r * 1.2f);
        float k = r * 0.45f;                                                       // the knob, with a dark rim
        game.batch.setColor(0.02f, 0.02f, 0.03f, a);
        game.batch.draw(joyDisc, knobX - k - 3, knobY - k - 3, k * 2 + 6, k * 2 + 6);
        game.batch.setColor(0.62f, 0.48f, 0.22f, 0.45f);
        game.batch.draw(joyDisc, knobX - k, knobY - k, k * 2, k * 2);
        game.batch.setColor(1, 1, 1, 0.12f);
        game.batch.draw(joyDisc, knobX - k * 0.55f, knobY - k * 0.1f, k * 0.7f, k * 0.7f);
        game.batch.setColor(Color.WHITE);
    }

    // ============================================================ chat portrait
    /** The chat panel: a framed log with a row of channel tabs above it, and a text field plus a Send button
     *  at its bottom. It slides in and out as the chat is opened or closed. */
    private void drawChatPortrait(float pad) {
        float target = touchChatOpen ? 1f : 0f;                 // ease the panel open/closed
        // Each frame closes min(1, delta*12) of the remaining gap, so at 60 fps (delta about
        // 0.0167) it moves a fifth of the way; the cap of 1 keeps a long frame from overshooting.
        chatSlide += (target - chatSlide) * Math.min(1f, frameDelta * 12f);
        // Snap once within 0.01 of the target: the easing only ever closes part of the gap, so
        // without this chatSlide would never reach exactly 0 and the closed check below would
        // never return.
        if (Math.abs(target - chatSlide) < 0.01f) chatSlide = target;
        // Rectangles are cleared before the closed check, so a closed panel leaves no tab, field
        // or Send areas from an earlier frame.
        Arrays.fill(chatPanelRect, 0); Arrays.fill(sendRect, 0); Arrays.fill(chatFieldRect, 0);
        for (float[] r : chatTabRects) Arrays.fill(r, 0);
        if (chatSlide <= 0) return;                     // fully closed
        if (touchChatOpen) chatNew = false;           // first peek clears the unread dot
        boolean upright = portraitTouch();
        float W = uiView.getWorldWidth();
        // In landscape with W = 1280 and pad = 8 the width is min(640, 930/2 - 16) = 449.
        float lineH = 24f, w = upright ? W - pad * 2 : Math.min(640, (W - 350f) / 2 - pad * 2), fieldH = 52f, tabH = 34f;
        // Room for eight log lines plus the input field: with pad = 8, 8*24 + 52 + 32 = 276.
        float boxH = 8 * lineH + fieldH + pad * 4;
        float base = upright ? Math.max(controlsTop() + 6, keyboardTop() + 10)   // portrait: sit above the controls / keyboard
                             : Math.max(pad, keyboardTop() + 10);                 // landscape: off the bottom, up over the keyboard
        // At chatSlide 0 the whole panel, tabs and frame included, sits below base.
        float y0 = base - (1f - chatSlide) * (boxH + tabH + 12);   // slide in from below the screen edge
        float x0 = pad;
        chatPanelRect[0] = x0; chatPanelRect[1] = y0; chatPanelRect[2] = w; chatPanelRect[3] = boxH + tabH;
        game.batch.setColor(0.02f, 0.02f, 0.03f, 0.95f);
        game.batch.draw(game.white, x0 - 3, y0 - 3, w + 6, boxH + tabH + 6);             // outer frame
        game.batch.setColor(0.06f, 0.055f, 0.08f, 0.94f);
        game.batch.draw(game.white, x0, y0, w, boxH);                                    // body
        game.batch.setColor(0.62f, 0.48f, 0.22f, 1f); rectOutline(x0, y0, w, boxH, 2f); game.batch.setColor(Color.WHITE);
        // ---- tab row ----
        float tabW = (w - 18f) / 4f;
        game.font.getData().setScale(1.0f);
        for (ChatTab tab : ChatTab.values()) {
            float tx = x0 + tab.ordinal() * (tabW + 6f);
            // chatTabRects and chatUnread are indexed by ordinal and sized to ChatTab.values().
            float[] r = chatTabRects[tab.ordinal()]; r[0] = tx; r[1] = y0 + boxH; r[2] = tabW; r[3] = tabH;
            boolean on = tab == chatTab, unread = chatUnread[tab.ordinal()] && !on;
            game.batch.setColor(on ? new Color(0.3f, 0.22f, 0.09f, 0.97f) : new Color(0.1f, 0.09f, 0.13f, 0.95f));
            game.batch.draw(game.white, tx, y0 + boxH, tabW, tabH);
            game.batch.setColor(on ? new Color(1f, 0.82f, 0.36f, 1f) : new Color(0.4f, 0.32f, 0.16f, 1f));
            rectOutline(tx, y0 + boxH, tabW, tabH, 2f); game.batch.setColor(Color.WHITE);
            String lbl = tab.label + (unread ? " *" : "");
            layout.setText(game.font, lbl);
            game.font.setColor(on ? Color.GOLD : (unread ? new Color(0.5f, 1f, 0.6f, 1f) : Color.LIGHT_GRAY));
            game.font.draw(game.batch, lbl, tx + (tabW - layout.width) / 2f, y0 + boxH + tabH / 2f + layout.height / 2f);
        }
        // ---- tab content (the log) ----
        Color lineColor = chatTab == ChatTab.PARTY ? new Color(0.55f, 0.85f, 1f, 1f)
                : chatTab == ChatTab.PRIVATE ? new Color(1f, 0.6f, 0.9f, 1f) : Color.WHITE;
        game.font.getData().setScale(1.1f);
        float y = y0 + boxH - pad * 1.5f;
        // Every tab must have a deque in chatLogs; EnumMap.get returns null for a missing key.
        for (String line : chatLogs.get(chatTab)) {
            // Lines starting with "* " are local notices, as addChat is given in this class, and
            // are drawn grey.
            game.font.setColor(line.startsWith("* ") ? Color.LIGHT_GRAY : lineColor);
            game.font.draw(game.batch, line, x0 + pad * 2, y);
            y -= lineH;
        }
        // ---- input row: text field + Send button ----
        float sendW = 140f;
        chatFieldRect[0] = x0 + pad; chatFieldRect[1] = y0 + pad; chatFieldRect[2] = w - pad * 3 - sendW; chatFieldRect[3] = fieldH;
        sendRect[0] = x0 + w - pad - sendW; sendRect[1] = y0 + pad; sendRect[2] = sendW; sendRect[3] = fieldH;
        game.batch.setColor(0.02f, 0.02f, 0.03f, 1f);
        game.batch.draw(game.white, chatFieldRect[0], chatFieldRect[1], chatFieldRect[2], fieldH);
        game.batch.setColor(typing ? new Color(1f, 0.82f, 0.36f, 1f) : new Color(0.4f, 0.32f, 0.16f, 1f));
        rectOutline(chatFieldRect[0], chatFieldRect[1], chatFieldRect[2], fieldH, 2f); game.batch.setColor(Color.WHITE);
        float ty = chatFieldRect[1] + fieldH / 2f + 9f;
        if (typing) {
            // The caret blinks: shown for half a second, hidden for the next.
            boolean caret = ((int) (time * 2)) % 2 == 0;
            String who = chatTab == ChatTab.PARTY ? "Party: " : chatTab == ChatTab.PRIVATE ? (whisperTo == null ? "To ?: " : "To " + whisperTo + ": ") : "Say: ";
            String text = who + chatInput + (caret ? "_" : " ");
            layout.setText(game.font, text);
            // Cut the character just after the prefix, so the oldest typed text scrolls out while
            // the prefix and the caret stay visible; at least one character after the prefix is
            // always kept.
            while (layout.width > chatFieldRect[2] - 24 && text.length() > who.length() + 1) { text = text.substring(0, who.length()) + text.substring(who.length() + 1); layout.setText(game.font, text); }
            game.font.setColor(chatTab == ChatTab.GLOBAL ? Color.YELLOW : lineColor);
            game.font.draw(game.batch, text, chatFieldRect[0] + 12, ty);
        } else {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Tap here to type...", chatFieldRect[0] + 12, ty);
        }
        pixelButton(sendRect, new Color(0.14f, 0.32f, 0.16f, 1f), typing);
        game.font.getData().setScale(1.2f); drawOutlined("Send", sendRect[0] + sendW / 2f, ty + 1, Color.WHITE);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    /** A health/mana potion button: how many matching potions are in the bag, with the icon of the best one
     *  usable at the current level. */
    private void drawPotionButton(float[] r, float x, float y, float w, float h, boolean manaPot) {
        r[0] = x; r[1] = y; r[2] = w; r[3] = h;
        int count = 0, best = -1;
        for (int i = 0; i < bag.length; i++) {
            ItemType it = Items.get(bag[i]);
            if (it == null || !it.isPotion() || it.isManaPotion() != manaPot) continue;
            // A potion slot with a count of 0 still counts as one potion.
            count += Math.max(1, bagCount[i]);
            // The icon shows the strongest potion usable at my level; higher-level ones are
            // counted but never shown, and on a tie the earlier slot stays.
            if (it.level <= level && (best < 0
                    || (manaPot ? it.mana > Items.get(bag[best]).mana : it.heal > Items.get(bag[best]).heal))) best = i;
        }
        pixelButton(r, manaPot ? new Color(0.1f, 0.14f, 0.34f, 1f) : new Color(0.34f, 0.08f, 0.08f, 1f), false);
        if (best >= 0) drawItemIcon(bag[best], x + 8, y + (h - 44) / 2f, 44);
        game.font.getData().setScale(1.05f);
        game.font.setColor(count > 0 ? Color.WHITE : Color.GRAY);
        game.font.draw(game.batch, manaPot ? "Mana potion" : "Health potion", x + 60, y + h / 2f + 16);
        game.font.getData().setScale(0.8f);
        game.font.setColor(count > 0 ? new Color(1f, 0.85f, 0.4f, 1f) : Color.GRAY);
        game.font.draw(game.batch, count > 0 ? "x" + count + "  -  tap to drink" : "none", x + 60, y + h / 2f - 6);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    /** A pulsing green "AFK mode" tag shown while AFK mode is on. */
    private void drawAfkModeTag() {
        if (!afkMode) return;
        float W = uiView.getWorldWidth();
        game.font.getData().setScale(0.85f);
        // The alpha swings between 0.4 and 1.0, one cycle about every 2.1 seconds.
        float pulse = 0.7f + 0.3f * MathUtils.sin(time * 3f);
        drawOutlined("AFK mode", W / 2f, portraitTouch() ? controlsTop() + 30f : 92f, new Color(0.45f, 1f, 0.55f, pulse));
        game.font.getData().setScale(1f);
    }

    /** Sends the auto-use flags to the server as a chat command, one '1' or '0' per slot. */
    private void sendAutoSkills() {
        // Without a connection nothing is sent.
        if (conn == null) return;
        StringBuilder s = new StringBuilder();
        // One flag per slot in hotbar order, e.g. {true, false, true} sends "101".
        for (boolean b : autoSlot) s.append(b ? '1' : '0');
        conn.send("SAY", "/autoskills " + s);
    }

    private void autoSkills(float delta) { }

    /** True if any living creature is within the given Chebyshev radius (at least 1) of me. */
    private boolean creatureWithin(Avatar me, int radius) {
        for (Avatar a : avatars.values()) {
            // Distance is the larger axis difference, so diagonals count; a radius below 1 acts as
            // 1, and dead creatures are ignored.
            if (a.isCreature() && a.hp > 0 && Math.max(Math.abs(a.tileX - me.tileX), Math.abs(a.tileY - me.tileY)) <= Math.max(1, radius)) return true;
        }
        return false;
    }

    private void useSkill(int index) {
        if (index < 0 || index >= hotbar.length) return;
        Skill s = hotbar[index];
        if (s == null) {
            addChat("* Skill slot " + (index + 1) + " is empty. Open Skills (" + keys().name(Keybinds.Action.SKILLS) + ") to put a skill on it.");
            return;
        }
        // Checks run in order: level, then cooldown, then mana; only the cooldown fails without a
        // chat message.
        if (level < s.level) { addChat("* " + s.displayName + " unlocks at level " + s.level + "."); return; }
        Float ready = skillReady.get(s);
        // skillReady holds the time at which the skill can be used again, on the same clock as
        // time.
        if (ready != null && time < ready) return;   // on cooldown
        if (mana < s.mana) {
            addChat("* Not enough mana for " + s.displayName + " (needs " + s.mana + "). Press "
                    + keys().name(Keybinds.Action.MANA) + " for a mana potion.");
            return;
        }
        conn.send("SKILL", s.name());
    }

    // ================================================================================== inventory menu

    private void openBagMenu(int bagIndex, float x, float y) {
        ItemType it = Items.get(bag[bagIndex]);
        if (it == null) return;
        closeMenu();
        // The actions capture the slot index, not the item, so they act on whatever sits in that
        // slot when tapped.
        addMenu(it.isPotion() ? "Drink" : "Use", () -> useBagItem(bagIndex));
        addMenu("Info", () -> showInfo(it));
        // Selling is offered only while a shop is open and the item belongs to that shop's kind.
        if (window == Window.SHOP && it.shopKind().equals(shopKind))
            addMenu("Sell (" + Items.sellPrice(it) + " gold)", () -> conn.send("SELL", bagIndex));
        if (window == Window.STORAGE)
            addMenu("Store", () -> conn.send("DEPOSIT", bagIndex));
        addMenu("Drop", () -> conn.send("DROP", bagIndex));
        menuX = x; menuY = y;
    }

    private void openWornMenu(int slot, float x, float y) {
        ItemType it = Items.get(equip[slot]);
        if (it == null) return;
        closeMenu();
        addMenu("Take off", () -> takeOff(slot));
        addMenu("Info", () -> showInfo(it));
        // The extra "drop" argument drops the item; takeOff sends plain UNEQUIP to move it into
        // the bag.
        addMenu("Drop", () -> conn.send("UNEQUIP", slot, "drop"));   // drop it instead of stowing
        menuX = x; menuY = y;
    }

    /** Skill slot tapped: an empty slot opens the skill picker for it, a filled one casts. */
    private void tapSkillSlot(int i) {
        if (i < 0 || i >= hotbar.length) return;
        if (hotbar[i] == null) chooseSkillFor(i);     // an empty slot opens the skill list to pick one
        else useSkill(i);                              // a filled slot casts on tap
    }
    /** Open the skills panel in pick-a-skill mode for this slot (closing the docks first on phones). */
    private void chooseSkillFor(int i) {
        // On portrait phones the docks close first, since the skills panel is opened in their
        // place.
        if (portraitTouch()) closeDocks();
        skillsOpen = true; pickedSkill = null; fillSlot = i;
    }
    private void openSkillSlotMenu(int i, float x, float y) {
        // A slot past the end of the hotbar counts as empty and opens the picker.
        Skill sk = i < hotbar.length ? hotbar[i] : null;
        if (sk == null) { chooseSkillFor(i); return; }   // empty slot: open the picker
        closeMenu();
        addMenu("Use", () -> useSkill(i));
        addMenu("Info", () -> infoSkill = sk);
        addMenu("Change", () -> chooseSkillFor(i));
        menuX = x; menuY = y;
    }

    /**
     * Labels and actions are parallel lists; each entry must be added to both so indexes stay in
     * step.
     */
    private void addMenu(String label, Runnable action) {
        menuLabels.add(label);
        menuActions.add(action);
    }

    private void closeMenu() {
        menuLabels.clear();
        menuActions.clear();
        menuRects.clear();
    }

    private void useBagItem(int i) {
        // The item is read before EQUIP is sent, so the card shows what was in the slot; potions
        // get no card.
        ItemType it = i >= 0 && i < bag.length ? Items.get(bag[i]) : null;
        conn.send("EQUIP", i);
        if (it != null && !it.isPotion()) showItemCard(it, it.isEquipment() ? "Equipped" : "Used", 3.5f);
    }

    private void takeOff(int slot) {
        ItemType it = slot >= 0 && slot < equip.length ? Items.get(equip[slot]) : null;
        conn.send("UNEQUIP", slot);       // back into the bag
        if (it != null) showItemCard(it, "Taken off  -  in your backpack", 3.5f);
    }

    private void showInfo(ItemType it) {
        showItemCard(it, "Value: " + Items.sellPrice(it) + " gold", 0f);
    }

    private void clickMenu(int screenX, int screenY) {
        // Screen coordinates are turned into UI coordinates through the shared tmp vector.
        uiView.unproject(tmp.set(screenX, screenY));
        Runnable chosen = null;
        // menuRects, menuLabels and menuActions are matched by index.
        for (int i = 0; i < menuRects.size(); i++)
            if (inside(menuRects.get(i), tmp.x, tmp.y)) chosen = menuActions.get(i);
        // The menu is cleared before the chosen action runs, so an action that builds a new menu
        // is not wiped; if option rectangles overlap, the last match wins.
        closeMenu();                               // any tap dismisses the menu...
        if (chosen != null) chosen.run();         // ...and chooses, if it landed on an option
    }

    // non-null while a god's skill trainer is open
    private Gods trainerGod;

    /** The newest drop on one tile, or null. */
    private GroundItem topGroundItem(int tx, int ty) {
        GroundItem top = null;
        for (GroundItem g : groundItems.values()) {
            if (g.x != tx || g.y != ty) continue;
            // The highest id counts as the newest drop.
            if (top == null || g.id > top.id) top = g;
        }
        return top;
    }
    /** Click menu for the top item lying on a tile. */
    private void openGroundMenu(int tx, int ty, float x, float y) {
        GroundItem g = topGroundItem(tx, ty);
        ItemType it = g == null ? null : Items.get(g.itemId);
        if (it == null) return;
        closeMenu();
        addMenu("Take", () -> pickUpAt(tx, ty));
        addMenu("Info", () -> showItemCard(it, "On the ground  -  Value: " + Items.sellPrice(it) + " gold", 0f));
        menuX = x;
        menuY = y;
    }

    private void showItemCard(ItemType it, String note, float seconds) {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float cx = W / 2f, cy = H / 2f;
        if (portraitTouch()) {
            float[] sq = playSquare();
            cy = sq[1] + sq[2] * 0.62f;
        }
        infoItem = it;
        infoNote = note;
        // A duration of 0 or less leaves the card open with no timeout.
        infoUntil = seconds > 0 ? time + seconds : 0f;
        infoX = cx - 130f;
        infoY = cy;
    }

    /** Take the top ground stack on a tile, walking beside it first if it is too far. */
    private boolean pickUpAt(int tx, int ty) {
        GroundItem top = topGroundItem(tx, ty);
        if (top == null) return false;
        pickupWatchItem = top.itemId;
        // Pickups of this item type are watched for 30 s.
        pickupWatchUntil = time + 30f;
        Avatar me = avatars.get(myId);
        if (me != null && Math.max(Math.abs(me.tileX - tx), Math.abs(me.tileY - ty)) > 1) {
            // too far to take from here: walk beside it and take it on arrival
            if (walkNear(tx, ty, 1)) walkPickup = top.id;
            else addChat("* You can't reach the " + Items.get(top.itemId).name + " from here.");
            // This returns true even when the item is unreachable, because the click was still
            // handled.
            return true;
        }
        conn.send("PICKUP", top.id);
        return true;
    }

    /** True if (x, y) lies inside the rect r = {x, y, w, h}. */
    private static boolean inside(float[] r, float x, float y) {
        // The right and bottom edges are excluded; a null or malformed rect never matches.
        return r != null && r.length == 4 && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    /** The item under the mouse (tooltip), or null. */
    private ItemType hoveredItem() {
        if (!panelOpen && !bagOpen) return null;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        int b = bagSlotAt(tmp.x, tmp.y);
        // Bag slots are checked even with only the bag open; equipment needs the panel.
        if (b >= 0) return Items.get(bag[b]);
        if (!panelOpen) return null;
        for (int i = 0; i < slotRects.length; i++)
            if (inside(slotRects[i], tmp.x, tmp.y)) return Items.get(equip[i]);
        return null;
    }
    private void talkTo(Avatar npc) {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        if (npc.kind.equals(Protocol.KIND_TRAINER)) {
            if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 3) {
                addChat("* Walk closer to the Skill Trainer.");
                return;
            }
            trainerNpcId = npc.id;
            trainerIsland = islandAt(npc.tileX, npc.tileY);
            trainerGod = null;
            trainerOpen = true;
            return;
        }
        if (npc.kind.startsWith(Protocol.KIND_GOD_PREFIX)) {
            openGod(npc);
            return;
        }
        if (npc.kind.equals(Protocol.KIND_PORTAL)) {
            addChat("* Walk onto the " + npc.name + " to use it.");
            return;
        }
        if (npc.kind.equals(Protocol.KIND_CHEST)) {
            // a chest opens only from right beside it
            if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 1) {
                addChat("* Walk right next to the chest to open it.");
                return;
            }
            chestOpenedAt = time;
            conn.send("CHEST", npc.id);
            return;
        }
        if (npc.kind.equals(Protocol.KIND_GUIDE)) {
            if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 3) {
                addChat("* Walk closer to the Town Guide to talk.");
                return;
            }
            windowNpcId = npc.id;
            questOpen = true;
            return;
        }
        // an NPC in a house answers anywhere inside that house; elsewhere within 3 tiles
        House home = houseAt(npc.tileX, npc.tileY);
        // An NPC inside a house answers anywhere in that house, including the row in front.
        // Elsewhere the limit is 3 tiles.
        boolean far = home != null ? !home.contains(me.tileX, me.tileY)
                : Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 3;
        if (far) {
            addChat("* Go inside the " + (Protocol.isShopKind(npc.kind) ? "shop"
                    : npc.kind.equals(Protocol.KIND_STORE) ? "Storage house"
                    : npc.kind.equals(Protocol.KIND_DUNGEON) ? "Dungeon house"
                    : npc.kind.equals(Protocol.KIND_GUILD) ? "Guild house"
                    : npc.kind.equals(Protocol.KIND_TRADE) ? "Trade house"
                    : "Travel House") + " to talk to the " + npc.name + ".");
            return;
        }
        windowNpcId = npc.id;
        if (npc.kind.equals(Protocol.KIND_DUNGEON)) {
            window = Window.DUNGEON;
            conn.send("DUNGEON", "list");
            return;
        }
        if (npc.kind.equals(Protocol.KIND_GUILD)) {
            guildOpen = true;
            if (guildName.isEmpty()) {
                addChat("* Guild Master: Found a guild with /guild create Name (5000 gold, level 10+).");
                addChat("* Then /guild invite Player. Members see each other's health and mana (G).");
            }
            return;
        }
        if (npc.kind.equals(Protocol.KIND_TRADE)) {
            addChat("* Trade Master: Right-click another player here in the Trade house and choose Trade.");
            addChat("* Put items in your slots, both press Agree, then both press Confirm.");
            return;
        }
        if (Protocol.isShopKind(npc.kind)) {
            openShop(npc.kind);
            window = Window.SHOP;
            panelOpen = true;
        } else if (npc.kind.equals(Protocol.KIND_STORE)) {
            window = Window.STORAGE;
            panelOpen = true;
        } else {
            // Every kind not matched above is treated as a port; the island number is parsed from
            // the kind, defaulting to 0.
            window = Window.TRAVEL;
            windowIsland = Protocol.toInt(npc.kind.substring(Protocol.KIND_PORT_PREFIX.length()), 0);
        }
    }

    /** True if the map tile is a house block. */
    private boolean houseBlockAt(int x, int y) {
        return map != null && map.get(x, y) == 'h';
    }

    private House houseAt(int x, int y) {
        for (House h : houses)
            if (h.contains(x, y)) return h;
        return null;
    }

    private void checkWindowDistance() {
        if (window == Window.NONE) return;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(windowNpcId);
        if (me == null || npc == null) { window = Window.NONE; return; }
        House home = houseAt(npc.tileX, npc.tileY);
        // The close range of 4 is one more than the 3 needed to talk, so stepping one tile back
        // does not close the window.
        boolean away = home != null ? !home.contains(me.tileX, me.tileY)
                : Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 4;
        if (away) window = Window.NONE;
    }

    /** The first NPC in a house whose kind starts with the given prefix, or null. */
    private Avatar npcIn(House h, String kindPrefix) {
        for (Avatar a : avatars.values())
            if (a.kind.startsWith(kindPrefix) && h.contains(a.tileX, a.tileY)) return a;
        return null;
    }

    /** Handles a click on the open window panel; false if the click missed the panel. */
    private boolean clickWindow(int screenX, int screenY) {
        uiView.unproject(tmp.set(screenX, screenY));
        if (!inside(windowRect, tmp.x, tmp.y)) return false;
        if (window == Window.SHOP) {
            if (inside(buyTab, tmp.x, tmp.y)) { shopSelling = false; return true; }
            if (inside(sellTab, tmp.x, tmp.y)) { shopSelling = true; return true; }
            if (shopSelling && inside(sellAllRect, tmp.x, tmp.y)) {
                // The first click only arms sell-all; a second click while it is still armed sends
                // it.
                if (sellAllArmed > 0f) {       // the second click seals it
                    conn.send("SELLALL", shopKind);
                    sellAllArmed = 0f;
                } else sellAllArmed = 3f;
                return true;
            }
            for (int i = 0; i < shopRects.size(); i++)
                if (inside(shopRects.get(i), tmp.x, tmp.y)) { conn.send("BUY", shopItems.get(i).id); return true; }
            // The loop stops at the shorter of the two lists.
            for (int i = 0; i < sellRects.size() && i < sellSlots.size(); i++)
                if (inside(sellRects.get(i), tmp.x, tmp.y)) { conn.send("SELL", sellSlots.get(i)); return true; }
        } else if (window == Window.DUNGEON) {
            if (inside(dungeonLeaveRect, tmp.x, tmp.y)) { conn.send("DUNGEON", "leave"); window = Window.NONE; return true; }
            for (int i = 0; i < dungeonButtons.length; i++)
                if (inside(dungeonButtons[i], tmp.x, tmp.y) && dungeonStatus[i][0] == 0 && dungeonWaitLeft(i) <= 0) {
                    conn.send("DUNGEON", "enter", i);
                    window = Window.NONE;
                    return true;
                }
        } else if (window == Window.STORAGE) {
            for (int i = 0; i < depotRects.length; i++)
                if (depotRects[i] != null && inside(depotRects[i], tmp.x, tmp.y) && depot[i] >= 0) {
                    startDrag(DRAG_DEPOT, i, depot[i], screenX, screenY);
                    return true;
                }
        } else if (window == Window.TRAVEL) {
            for (int i = 0; i < travelRects.length; i++) {
                Islands.Island isl = Islands.ALL.get(i);
                // The player's own island cannot be chosen.
                if (inside(travelRects[i], tmp.x, tmp.y) && isl.number != windowIsland) {
                    conn.send("TRAVEL", isl.number);
                    window = Window.NONE;
                    return true;
                }
            }
        }
        return true;                          // the panel swallows clicks on itself
    }

    /** Stop click-walking and approaching - no plan, no pending pickup or talk. */
    private void stopWalking() {
        walkPath.clear();
        walkGoalX = walkGoalY = -1;
        walkPickup = 0;
        walkTalk = 0;
        chasing = false;
    }

    /** Walk to a tile and stop there; unless exact, a tile held by an entity is no goal. */
    private void walkTo(int tx, int ty, boolean exact) {
        Avatar me = avatars.get(myId);
        if (me == null || map == null) return;
        stopWalking();
        // Unless exact, a tile held by an entity is rejected as a goal. The earlier stopWalking
        // has already dropped any pending pickup or talk.
        if (!map.isWalkable(tx, ty) || !exact && blockedTile(tx, ty, me)) {
            walkPath.clear();
            walkGoalX = walkGoalY = -1;
            return;
        }
        planPath(me, tx, ty, 0);
    }

    /** Walk until within reach tiles of a spot (item or npc). */
    private boolean walkNear(int tx, int ty, int reach) {
        Avatar me = avatars.get(myId);
        if (me == null || map == null) return false;
        stopWalking();
        return planPath(me, tx, ty, reach);
    }

    /** A tile that a click-walk may not stand on because an entity already does. */
    private boolean blockedTile(int x, int y, Avatar me) {
        for (Avatar a : avatars.values()) {
            // Players, pets and portals never block a tile.
            if (a == me || a.isPlayer() || a.isPet() || a.kind.equals(Protocol.KIND_PORTAL)) continue;
            if (a.tileX == x && a.tileY == y) return true;
        }
        return false;
    }

    /**
     * Breadth-first route, within a 181x181 window around the player, to a tile within
     * reach of the goal. Tiles held by other entities are routed around; 'R', 'O' and
     * portal tiles are entered only as the exact goal of a reach-0 walk.
     */
    private boolean planPath(Avatar me, int gx, int gy, int reach) {
        walkPath.clear();
        int sx = me.tileX, sy = me.tileY;
        // Reach is in Chebyshev distance, so diagonal neighbours count as 1. Being in reach
        // returns true with an empty path.
        if (Math.max(Math.abs(sx - gx), Math.abs(sy - gy)) <= reach) {
            walkGoalX = walkGoalY = -1;     // already in reach: nothing to walk
            return true;
        }
        // The search covers a 181x181 window with the player at its center, 90 tiles each way; a
        // goal outside it is never found. Example: a player at (100, 50) gives ox = 10 and oy =
        // -40, covering x 10..190 and y -40..140.
        final int size = 181, ox = sx - PATH_LIMIT, oy = sy - PATH_LIMIT;
        // from[i] holds the index the tile was reached from, and -1 means unvisited. The start
        // points to itself so that the rebuild loop stops there.
        int[] from = new int[size * size];
        Arrays.fill(from, -1);
        Set<Long> blocked = new HashSet<>();
        Set<Long> portals = new HashSet<>();     // entered only as the exact goal
        for (Avatar a : avatars.values()) {
            if (a == me || a.isPlayer() || a.isPet()) continue;
            // x goes in the high 32 bits and y in the low 32. The mask keeps a negative y from
            // sign-extending over x.
            long k = ((long) a.tileX << 32) | (a.tileY & 0xffffffffL);
            if (a.kind.equals(Protocol.KIND_PORTAL)) portals.add(k);
            else blocked.add(k);
        }
        ArrayDeque<Integer> q = new ArrayDeque<>();
        int start = (sy - oy) * size + (sx - ox);
        from[start] = start;
        q.add(start);
        int found = -1;
        Protocol.Dir[] dirs = Protocol.Dir.values();
        while (!q.isEmpty() && found < 0) {
            int cur = q.poll(), cx = cur % size + ox, cy = cur / size + oy;
            for (Protocol.Dir d : dirs) {
                int nx = cx + d.dx, ny = cy + d.dy;
                if (nx < ox || ny < oy || nx >= ox + size || ny >= oy + size) continue;
                int ni = (ny - oy) * size + (nx - ox);
                if (from[ni] >= 0 || !map.isWalkable(nx, ny)) continue;
                boolean goal = Math.max(Math.abs(nx - gx), Math.abs(ny - gy)) <= reach;
                boolean exactGoal = nx == gx && ny == gy;
                long k = ((long) nx << 32) | (ny & 0xffffffffL);
                if (blocked.contains(k)) continue;
                char c = map.get(nx, ny);
                boolean special = c == 'R' || c == 'O' || portals.contains(k);
                // 'R', 'O' and portal tiles are accepted only as the exact goal of a reach-0 walk.
                // They are then the goal itself, so the search never continues through them.
                if (special && !(reach == 0 && exactGoal)) continue;     // special tiles only as the exact goal
                from[ni] = cur;
                // The goal test runs when a tile is first reached, so the first hit is a route
                // with the fewest steps. The break leaves only the inner loop; found >= 0 ends the
                // outer one.
                if (goal && (reach <= 0 || !special)) {
                    found = ni;
                    break;
                }
                q.add(ni);
            }
        }
        if (found < 0) {
            walkGoalX = walkGoalY = -1;
            return false;
        }
        // The route is rebuilt backwards from the goal with addFirst, so the head is the first
        // step. The start tile is not in the path.
        for (int i = found; i != start; i = from[i]) walkPath.addFirst(new int[]{i % size + ox, i / size + oy});
        int[] last = walkPath.peekLast();
        walkGoalX = last[0];
        walkGoalY = last[1];
        // This resets the stuck timer so the new route starts with a fresh 1.2 s.
        stuckX = -1;
        return true;
    }

    /** Attack range in tiles of the equipped weapon (1 without one). */
    private int myRange() {
        ItemType w = Items.get(equip[Slot.WEAPON.ordinal()]);
        return w == null ? 1 : Math.max(1, w.range);
    }

    /** Next step of the click-walk or chase, or null to stand still. */
    private Protocol.Dir clickWalkStep(Avatar me) {
        if (map == null || me.stunT > 0f) return null;
        if (chasing) {
            // chasing the target: stop once in range with a clear shot, replot when the goal drifted
            Avatar t = avatars.get(targetId);
            if (targetId == 0 || t == null) {
                chasing = false;
                walkPath.clear();
                walkGoalX = walkGoalY = -1;
                return null;
            }
            int d = Math.max(Math.abs(t.tileX - me.tileX), Math.abs(t.tileY - me.tileY));
            int range = myRange();
            // Within one tile, no clear line of sight is needed.
            if (d <= range && (d <= 1 || map.clearShot(me.tileX, me.tileY, t.tileX, t.tileY))) {
                walkPath.clear();             // in range AND with a clear line: stand and fight
                walkGoalX = walkGoalY = -1;
                return null;
            }
            // myRange() is at least 1, so min(range, 1) is always 1 and a chase routes to a tile
            // next to the target. A ranged weapon stops earlier through the range check above.
            boolean goalStale = walkPath.isEmpty()
                    || Math.max(Math.abs(walkGoalX - t.tileX), Math.abs(walkGoalY - t.tileY)) > Math.min(range, 1);
            if (goalStale && !planPath(me, t.tileX, t.tileY, Math.min(range, 1))) return null;
        }
        if (walkPath.isEmpty()) { arrive(me); return null; }
        int[] next = walkPath.peekFirst();
        if (me.tileX == next[0] && me.tileY == next[1]) {
            walkPath.pollFirst();             // this step was taken
            if (walkPath.isEmpty()) { arrive(me); return null; }
            next = walkPath.peekFirst();
        }
        long now = TimeUtils.millis();
        // The timer restarts whenever the tile changes, so it measures time spent standing on one
        // tile.
        if (me.tileX != stuckX || me.tileY != stuckY) {
            stuckX = me.tileX;
            stuckY = me.tileY;
            stuckSince = now;
        }
        // off the path, blocked or stuck for 1.2 s: replot to the same goal
        // (a chase only drops its path and replots against the target next step)
        boolean offPath = Math.abs(next[0] - me.tileX) + Math.abs(next[1] - me.tileY) != 1;
        if (offPath || blockedTile(next[0], next[1], me) || now - stuckSince > 1200) {
            // The pending pickup and talk are copied here so they survive the replot.
            int gx = walkGoalX, gy = walkGoalY, pick = walkPickup, talk = walkTalk;
            // Restarting the timer stops the next frame from replotting again straight away.
            stuckSince = now;
            if (chasing) {
                walkPath.clear();
                return null;
            }
            // The replot uses reach 0 to the recorded goal, which is the last tile of the old
            // path, so a walkNear keeps its stand tile. gx < 0 means no goal is recorded.
            if (gx < 0 || !planPath(me, gx, gy, 0)) {
                stopWalking();
                return null;
            }
            walkPickup = pick;
            walkTalk = talk;
            // planPath returns true with an empty path when the avatar is already at the goal.
            if (walkPath.isEmpty()) return null;
            next = walkPath.peekFirst();
        }
        int dx = next[0] - me.tileX, dy = next[1] - me.tileY;
        // This gives null when no direction matches the offset.
        for (Protocol.Dir d : Protocol.Dir.values()) if (d.dx == dx && d.dy == dy) return d;
        return null;
    }

    /** Auto walk reached its goal: take the waiting item or talk to the waiting npc. */
    private void arrive(Avatar me) {
        walkGoalX = walkGoalY = -1;
        // The pickup is checked again on arrival, because the item may have gone or the walk may
        // have ended short of it.
        if (walkPickup != 0) {
            GroundItem g = groundItems.get(walkPickup);
            // It is cleared before the check, so a failed pickup is not retried.
            walkPickup = 0;
            if (g != null && Math.max(Math.abs(me.tileX - g.x), Math.abs(me.tileY - g.y)) <= 1)
                conn.send("PICKUP", g.id);
        }
        if (walkTalk != 0) {
            Avatar npc = avatars.get(walkTalk);
            // It is cleared first, so the talk happens once per arrival.
            walkTalk = 0;
            if (npc != null) talkTo(npc);
        }
    }

    /** A pulsing gold square on the clicked tile while clicks drive the character. */
    private void drawWalkGoal() {
        if (walkGoalX < 0 || chasing) return;   // chases show no goal square
        // Alpha pulses between 0.25 and 0.85.
        float pulse = 0.55f + 0.3f * MathUtils.sin(time * 1000f / 160f);
        game.batch.setColor(1f, 0.85f, 0.3f, pulse);
        // Tiles are 32 px, so the square is 32 - 2 * 7.04 = 17.92 px wide. Goal (3, 2) draws it at
        // (103.04, 71.04).
        float x = walkGoalX * 32, y = walkGoalY * 32, m = 7.04f, t = 2f;
        rectOutline(x + m, y + m, 32f - 2f * m, 32f - 2f * m, t);
        game.batch.setColor(Color.WHITE);
    }

    /** Short label of the bound key for hotbar slot 0..4. */
    private String hotKeyName(int i) {
        Keybinds.Action[] hot = {Keybinds.Action.SKILL_1, Keybinds.Action.SKILL_2, Keybinds.Action.SKILL_3,
                Keybinds.Action.SKILL_4, Keybinds.Action.SKILL_5};
        // Slots past the fifth show their 1-based number.
        return i < hot.length ? keys().name(hot[i]) : String.valueOf(i + 1);
    }

    private Keybinds keys() {
        return game.keys;
    }

    private void attack(int id) {
        targetId = id;
        conn.send("ATTACK", id);
    }

    private void targetNearest() {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        Avatar best = null;
        float bestDist = 12f;
        for (Avatar a : avatars.values()) {
            // skip pets and the current target, so tabbing moves on to the next creature
            if (!a.isCreature() || a.isPet() || a.id == targetId) continue;
            float d = Math.max(Math.abs(a.tileX - me.tileX), Math.abs(a.tileY - me.tileY));
            if (d < bestDist) {
                best = a;
                bestDist = d;
            }
        }
        // With nothing else in range, the current target stays.
        if (best == null && targetId != 0) return;     // nothing new in range: keep the current target
        if (best != null) attack(best.id);
    }

    /** The player drawn nearest to a world point (within 0.8 tiles), for click targeting. */
    private Avatar playerNear(float tx, float ty) {
        Avatar best = null;
        float bestDist = 0.8f;
        for (Avatar a : avatars.values()) {
            if (!a.isPlayer()) continue;
            // Distance is measured to a point inside the drawn tile, 0.5 across and 0.6 up.
            float d = Vector2.dst(tx, ty, a.drawX + 0.5f, a.drawY + 0.6f);
            if (d < bestDist) { best = a; bestDist = d; }
        }
        return best;
    }


    private void openPlayerMenu(Avatar pl, float x, float y) {
        closeMenu();
        boolean inMyParty = partyIds.contains(pl.id);
        if (pl.id == myId) {
            // Returning here leaves the menu empty and menuX/menuY unchanged.
            if (partyLeader == 0) return;   // no party, nothing to do on yourself
            addMenu("Leave party", () -> conn.send("SAY", "/leave"));
        } else {
            addMenu("Message " + pl.name, () -> {
                whisperTo = pl.name;
                switchChat(ChatTab.PRIVATE);
                typing = true;
            });
            boolean friend = false;
            // Names match case-insensitively.
            for (String[] f : friends) if (f[0].equalsIgnoreCase(pl.name)) friend = true;
            if (!friend) addMenu("Add friend", () -> conn.send("SAY", "/friend " + pl.name));
            addMenu("Send gold", () -> openGoldTransfer(pl.name));
            // Inviting is offered when we have no party or lead it.
            if (!inMyParty && (partyLeader == 0 || partyLeader == myId))
                addMenu("Invite to party", () -> conn.send("SAY", "/invite " + pl.name));
            if (inMyParty && partyLeader == myId)
                addMenu("Remove from party", () -> conn.send("SAY", "/kick " + pl.name));
            addMenu("Inspect", () -> conn.send("INSPECT", pl.id));
            if (isGm()) addMenu("Attack", () -> conn.send("ATTACK", pl.id));
            addMenu("Trade", () -> conn.send("TRADE", "ask", pl.id));
            // Only the guild leader can invite, and only players not already in the guild.
            if (!guildName.isEmpty() && guildLeader.equalsIgnoreCase(
                    avatars.get(myId) == null ? "" : avatars.get(myId).name)) {
                boolean member = false;
                for (String[] gm : guildMembers) if (gm[0].equalsIgnoreCase(pl.name)) member = true;
                if (!member) addMenu("Invite to guild", () -> conn.send("SAY", "/guild invite " + pl.name));
            }
        }
        menuX = x;
        menuY = y;
    }

    private void switchChat(ChatTab t) {
        chatTab = t;
        // Opening a tab clears its unread flag.
        chatUnread[t.ordinal()] = false;
    }

    /**
     * Submit a chat line for the active tab: slash commands go straight to the server,
     * party lines as /p, guild lines as /gc, private lines as /w to the current peer,
     * and everything else as a plain line.
     */
    private void sendChat(String text) {
        // "?gmpassword" is treated as the slash command.
        if (text.toLowerCase().startsWith("?gmpassword")) text = "/" + text.substring(1);
        // Checked before the tab, so slash commands skip tab routing on every tab.
        if (text.startsWith("/")) {
            conn.send("SAY", text);
        } else if (chatTab == ChatTab.PARTY) {
            // A leader of 0 means no party; the hint is shown locally and nothing is sent.
            if (partyLeader == 0)
                addChat("* You're not in a party. Right-click a player to invite them.", ChatTab.PARTY);
            else
                conn.send("SAY", "/p " + text);
        } else if (chatTab == ChatTab.GUILD) {
            if (guildName.isEmpty())
                addChat("* You're not in a guild. Visit the Guild house in Haven.", ChatTab.GUILD);
            else
                conn.send("SAY", "/gc " + text);
        } else if (chatTab == ChatTab.PRIVATE) {
            if (whisperTo == null)
                addChat("* Right-click a player and choose Message, or type /w name message.", ChatTab.PRIVATE);
            else
                conn.send("SAY", "/w " + whisperTo + " " + text);
        } else {
            conn.send("SAY", text);
        }
    }

    /**
     * Order decides which overlay gets a click: friend offer, friends panel, party invite, chat
     * tabs, then leave. True means the click was consumed.
     */
    private boolean clickChatOrParty(float x, float y) {
        // A pending friend yes/no wins over everything it covers.
        if (friendRequestLeft > 0 && friendRequest != null) {
            if (inside(friendYes, x, y)) {
                conn.send("SAY", "/friendyes");
                // Zeroing the timer hides the offer, so a second click on the same spot falls
                // through to whatever lies beneath.
                friendRequestLeft = 0;
                return true;
            }
            if (inside(friendNo, x, y)) {
                conn.send("SAY", "/friendno");
                friendRequestLeft = 0;
                return true;
            }
        }
        // The open friends panel swallows every click inside it.
        if (friendsOpen && inside(friendsRect, x, y)) {
            // friendButtonRects and friendButtonActions are parallel lists; index i of one belongs
            // to index i of the other.
            for (int i = 0; i < friendButtonRects.size(); i++)
                if (inside(friendButtonRects.get(i), x, y)) {
                    friendButtonActions.get(i).run();
                    // Only the first matching button runs, even when rects overlap.
                    break;
                }
            return true;
        }
        if (inviteLeft > 0 && inviteFrom != null) {
            if (inside(joinRect, x, y)) {
                conn.send("SAY", "/join");
                inviteLeft = 0;
                return true;
            }
            if (inside(noRect, x, y)) {
                conn.send("SAY", "/decline");
                inviteLeft = 0;
                return true;
            }
        }
        for (ChatTab t : ChatTab.values()) {
            if (inside(chatTabRects[t.ordinal()], x, y)) {
                switchChat(t);
                return true;
            }
        }
        if (partyLeader != 0 && inside(leaveRect, x, y)) {
            conn.send("SAY", "/leave");
            return true;
        }

        return false;
    }

    /** The nearest avatar that is neither a player nor a pet, within reach of the point, if any. */
    private Avatar clickableNear(float tx, float ty) {
        Avatar best = null;
        // Only avatars strictly closer than this reach qualify; a point 0.8 away is picked on
        // touch (1.1) but not otherwise (0.75). Ties keep the first one found.
        float bestDist = Touch.on() ? 1.1f : 0.75f;   // wider reach on touch screens
        for (Avatar a : avatars.values()) {
            if (a.isPlayer() || a.isPet()) continue;
            float d = Vector2.dst(tx, ty, a.drawX + 0.5f, a.drawY + 0.5f);
            if (d < bestDist) {
                best = a;
                bestDist = d;
            }
        }
        return best;
    }

    // ---- network ----

    private void readServer() {
        String[] m;
        while ((m = conn.poll()) != null) {
            try {
                handle(m);
            } catch (RuntimeException e) {
                // A bad message is logged and reading goes on.
                Gdx.app.error("net", "Bad message " + Arrays.toString(m), e);
            }
            // Stop draining once a handler has moved the game to another screen, so no further
            // messages are handled by this one.
            if (game.getScreen() != this) return;   // handler switched screens
        }

        // The screen check keeps a closed connection from logging out again after a handler has
        // already left this screen.
        if (conn.isFinished() && game.getScreen() == this) {
            // myId still at -1 means no id was ever known, so the closed-by-server text is used;
            // any other value counts as a drop.
            logout(myId < 0 ? "Server closed the connection." : "Disconnected from server.");
        }
    }
    private final List<Effect> effects;

    // ---- attack visuals ------------------------------------------------

    /**
     * One visual effect: a projectile, a swung arc, a ring or a pillar. t runs up to life, and the
     * meaning of the coordinates depends on type.
     */
    private static final class Effect {
        /**
         * Type codes pick how an effect is drawn; startAttack chooses them by attacker role and class.
         * Which fields mean what depends on the type. For 5, x1 is the final ring radius. For 6, x0 and
         * y0 are a tile's bottom-left pixel corner and x1 is a mote seed. For both, y1 is unused.
         */
        final int type;       // 0 slash, 1 spell bolt, 2 fired arrow, 3 creature slash, 4 ranged strike
        // 0 slash, 1 projectile, 2 arrow, 3 heavy slam, 4 stab, 5 shockwave,
        // 6 pillar, 7 fireball
        final float x0, y0;   // from
        final float x1, y1;   // to
        // start/end (same for point effects)
        final Color color;
        float t;          // elapsed time (negative = delayed start)
        // seconds elapsed
        final float life;

        // type 7 is the magic bolt made by castBolt; a negative t delays the effect.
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

    // ---- the gods ------------------------------------------------------------
    private final EnumSet<Gods> godsAwake;

    /** The blessing currently watching over you (or null). */
    private Gods blessingGod;

    // client clock time
    private float blessingEndsAt;

    /**
     * Dispatches one server message. m[0] is the type and the rest are positional fields, and
     * unknown types are ignored.
     */
    private void handle(String[] m) {
        switch (m[0]) {
            case "WELCOME" -> {
                // myId stays -1 if the id does not parse, which matches no avatar.
                myId = Protocol.toInt(m[1], -1);
                LoginScreen.loginSucceeded();      // the server accepted: remember this login
                loadCharSettings(); // this character's saved settings
                // The AFK choice is saved per character and sent again on every login.
                if (afkMode) conn.send("SAY", "/afkmode on"); // keep AFK mode across sessions
                sendAutoSkills();
                // Ground items that arrive right after login are already there, not new drops.
                enteredAt = time; // no loot sounds for items already on the ground
            }

            case "ZONE" -> {
                inPz = false;
                zoneId = Protocol.toInt(m[1], 0);
                zoneIsland = m.length > 2 ? Protocol.toInt(m[2], 0) : 0;
                zoneFloor = m.length > 3 ? Protocol.toInt(m[3], 0) : 0;
                zoneName = m.length > 4 ? m[4] : "Surface";
                // Entities and loot of the old zone are stale, so everything but our own avatar is
                // dropped. Windows, the trainer and teleport mode are closed with them.
                avatars.keySet().removeIf(id -> id != myId);
                groundItems.clear();
                trainerOpen = false;
                window = Window.NONE;
                teleportMode = false;
            }

            case "MAP" -> {
                stopWalking(); // forget any held path from the old map
                int h = Protocol.toInt(m[2], 0);
                // Rows are m[3] up to m[3 + h), clipped to the message length; with h = 2 the rows
                // are m[3] and m[4]. The sublist is copied into a new list so the map does not
                // hold a view over the message array.
                map = MapData.fromRows(new ArrayList<>(Arrays.asList(m).subList(3, Math.min(m.length, 3 + h))));
                computeUnderlay();
                computeHouses();
                buildMinimap();
                // The island table described the old map, so it is dropped after the underlay,
                // houses and minimap are rebuilt from the new one.
                islandOf = null;
            }

            case "JOIN" -> {
                int id = Protocol.toInt(m[1], -1);
                Protocol.Dir d = Protocol.Dir.parse(m[6]);
                Avatar av = new Avatar(id, m[2], m[3], Protocol.toInt(m[4], 0), Protocol.toInt(m[5], 0),
                        d == null ? Protocol.Dir.S : d, Protocol.toInt(m[7], 1), Protocol.toInt(m[8], 1),
                        Protocol.toInt(m[9], 1));
                // The tail from m[10] takes one of three shapes: "PET" with the owner id, a rank
                // "R1" to "R5", or class, title, weapon and guild tag. The PET test needs m[11],
                // so a bare "PET" falls through to the last branch.
                if (m.length > 11 && "PET".equals(m[10])) {
                    av.ownerId = Protocol.toInt(m[11], 0);
                } else if (m.length > 10 && m[10].matches("R[1-5]")) {
                    // The digit after the R gives the rank; "R3" gives 3.
                    av.rank = m[10].charAt(1) - '0';
                } else {
                    if (m.length > 10) av.cls = PlayerClass.parse(m[10]);
                    if (m.length > 11) av.title = Title.parse(m[11]);
                    if (m.length > 12) av.weapon = Protocol.toInt(m[12], -1);
                    if (m.length > 13) av.guildTag = m[13];
                }
                avatars.put(id, av);
            }

            case "POS" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                // The old tile is kept to tell a step from a turn in place, since both arrive as
                // POS.
                int oldX = a.tileX, oldY = a.tileY;
                a.tileX = Protocol.toInt(m[2], a.tileX);
                a.tileY = Protocol.toInt(m[3], a.tileY);
                Protocol.Dir d = Protocol.Dir.parse(m[4]);
                if (d != null && a.isCreature()) {
                    // Authoritative facing for creatures: always store, but only apply
                    // it once the entity has settled.
                    a.serverFacing = d;
                    // If this was a step, wait for the tween to land; otherwise apply immediately.
                    boolean stepped = (a.tileX != oldX || a.tileY != oldY);
                    // A creature that stepped counts as settled only while its drawn position is
                    // still exactly on the tile it left; one that only turned is settled once
                    // drawn on its tile. Otherwise only serverFacing is stored and the new facing
                    // is not applied here.
                    boolean settled = stepped
                            ? (a.drawX == oldX && a.drawY == oldY)
                            : (a.drawX == a.tileX && a.drawY == a.tileY);
                    if (settled) a.setFacing(d);
                } else if (d != null) {
                    a.setFacing(d);
                }
                // A jump of more than two tiles on either axis, for example from (10,10) to
                // (14,10), is drawn at the new tile at once instead of being tweened across the
                // map.
                if (Math.abs(a.tileX - a.drawX) > 2 || Math.abs(a.tileY - a.drawY) > 2) {
                    a.drawX = a.tileX; a.drawY = a.tileY; // snap on big jumps
                }
            }

            case "LEAVE" -> {
                int id = Protocol.toInt(m[1], -1);
                avatars.remove(id);
                // 0 means no target, so a departed target is cleared.
                if (id == targetId) targetId = 0;
            }

            case "HIT" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                int amount = Protocol.toInt(m[2], 0);
                a.hp = Protocol.toInt(m[3], a.hp);
                // The maximum HP is kept at least 1, even when the server sends 0 or less.
                a.maxHp = Math.max(1, Protocol.toInt(m[4], a.maxHp));
                Avatar attacker = m.length > 5 ? avatars.get(Protocol.toInt(m[5], -1)) : null;
                if (attacker != null) startAttack(attacker, a, amount > 0);
                if (attacker != null) hitSound(attacker, a, amount > 0);
                // This check comes before the miss check, so a zero-damage damage-over-time tick
                // shows nothing rather than "miss". The attack animation and sound above still
                // play on every path.
                if (m.length > 6 && "d".equals(m[6])) { // damage over time: just the number
                    if (amount > 0) floatAbove(a, Protocol.shortNum(amount), dotColor(a.dotKind));
                    break;
                }
                if (amount == 0) { // a miss: "miss", not a zero on someone's HP
                    floatAbove(a, "miss", Color.LIGHT_GRAY);
                    break;
                }
                a.flash = 0.2f;
                floatAbove(a, Protocol.shortNum(amount), a.id == myId ? Color.RED : Color.WHITE);
            }

            case "PORTAL" -> {
                if (m.length >= 3 && m[1].equals("list")) {
                    portalHere = Protocol.toInt(m[2], 0);
                    portalNpcId = 0;
                    Avatar meP = avatars.get(myId);
                    for (Avatar a : avatars.values())
                        if (Protocol.KIND_PORTAL.equals(a.kind) && meP != null
                                && Math.max(Math.abs(a.tileX - meP.tileX), Math.abs(a.tileY - meP.tileY)) <= 1)
                            portalNpcId = a.id;
                    portalKnown.clear();
                    if (m.length > 3) for (String k : m[3].split(","))
                        if (!k.isBlank()) portalKnown.add(Protocol.toInt(k.trim(), -1));
                    portalOpen = true;
                }
            }

            case "CAST" -> {
                Avatar caster = avatars.get(Protocol.toInt(m[1], -1));
                Avatar victim = avatars.get(Protocol.toInt(m[2], -1));
                if (caster != null && victim != null) {
                    // An unknown or missing element name falls back to ENERGY so the bolt is still
                    // drawn.
                    Element el; try { el = Element.valueOf(m[3]); } catch (RuntimeException e) { el = Element.ENERGY; }
                    castBolt(caster, victim, Color.valueOf(el.color));
                }
            }

            case "STATUS" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                // The duration arrives in milliseconds; 2500 becomes 2.5 seconds.
                float secs = Protocol.toInt(m[3], 0) / 1000f;
                // Every kind other than "stun" is stored as a damage-over-time. Its text shows
                // only on our own avatar, and any kind other than burn or curse reads "Poisoned!".
                if (m[2].equals("stun")) {
                    a.stunT = secs;
                    if (secs > 0) floatAbove(a, "Stunned!", new Color(1f, 0.9f, 0.3f, 1f));
                } else {
                    a.dotT = secs;
                    a.dotKind = m[2];
                    if (secs > 0 && a.id == myId)
                        floatAbove(a, m[2].equals("burn") ? "Burning!" : m[2].equals("curse") ? "Cursed!" : "Poisoned!", dotColor(m[2]));
                }
            }

            case "HP" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                a.hp = Protocol.toInt(m[2], a.hp);
                a.maxHp = Math.max(1, Protocol.toInt(m[3], a.maxHp));
            }

            case "DIE" -> {
                int id = Protocol.toInt(m[1], -1);
                if (id == myId) {
                    deathBanner = 3f;
                    targetId = 0;
                }
            }

            case "GEAR" -> {                // a visible weapon change
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null && m.length > 2) a.weapon = Protocol.toInt(m[2], -1);
            }

            case "INVIS" -> {               // a player turned invisible or visible again
                int who = Protocol.toInt(m[1], -1);
                if (m.length > 2 && m[2].equals("1")) invisIds.add(who);
                else invisIds.remove(who);
            }

            case "AFK" -> {                 // someone stepped away from their keys
                int who = Protocol.toInt(m[1], -1);
                if (m.length > 2 && m[2].equals("1")) afkIds.add(who);
                else afkIds.remove(who);
            }

            case "LEVEL" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a == null) break;
                a.level = Protocol.toInt(m[2], a.level);
                floatAbove(a, "LEVEL UP!", Color.GOLD);
                if (a.id == myId) levelBanner = 3f;
                if (a.id == myId) game.sounds.play("level_up", 0.9f);
            }

            case "STATS" -> {
                level = Protocol.toInt(m[1], level);
                Avatar me = avatars.get(myId);
                // Level is parsed first, so the saved character list gets the new level.
                if (me != null) SavedCharacters.remember(me.name, me.cls, level);
                xp = Protocol.toLong(m[2], xp);
                xpNext = Protocol.toLong(m[3], xpNext);
                // Attack, armor and weapon element are read only when all seven fields are
                // present.
                if (m.length > 6) {
                    attack = Protocol.toInt(m[4], attack);
                    armor = Protocol.toInt(m[5], armor);
                    weaponElement = Element.parse(m[6]).displayName;
                }
            }

            // The bag and depot have 50 slots each, and equipment has one slot per Slot value.
            case "INV" -> { bag = Protocol.parseIds(m[1], Protocol.BAG_SIZE);
                equip = Protocol.parseIds(m.length > 2 ? m[2] : "", Slot.values().length);
                bagCount = Protocol.parseIds(m.length > 3 ? m[3] : "", Protocol.BAG_SIZE); }

            case "GOLD" -> {
                gold = Protocol.toLong(m[1], gold);
                int change = m.length > 2 ? Protocol.toInt(m[2], 0) : 0;
                if (change != 0 && window == Window.SHOP) {       // bought or sold
                    game.sounds.play("coins", 0.9f);
                }
                // Gold gained within two seconds of opening a chest also plays the loot sound. It
                // can sound together with the shop coins above.
                if (change > 0 && time - chestOpenedAt < 2f) {
                    game.sounds.play("coins", 1f);
                    game.sounds.play("loot_drop", 0.7f);
                }
            }

            case "GITEM" -> {
                GroundItem g = new GroundItem(Protocol.toInt(m[1], -1), Protocol.toInt(m[2], -1),
                        Protocol.toInt(m[3], 0), Protocol.toInt(m[4], 0));
                // Drops whose item id is not in the item table are not shown.
                if (Items.get(g.itemId) != null) groundItems.put(g.id, g);
                Avatar meNow = avatars.get(myId);
                // No loot sound during the first two seconds after WELCOME, or for drops more than
                // ten tiles away on either axis. This check does not depend on whether the item
                // was kept above.
                if (time - enteredAt > 2f && meNow != null && Math.max(Math.abs(g.x - meNow.tileX), Math.abs(g.y - meNow.tileY)) <= 10) {
                    game.sounds.play("loot_drop", 0.8f);
                }
            }

            case "GITEMGONE" -> groundItems.remove(Protocol.toInt(m[1], -1));

            case "LOOT" -> {
                ItemType it = Items.get(Protocol.toInt(m[1], -1));
                if (it == null) break;
                addChat("* Loot dropped: " + it.name + " (on the ground, pick it up)");
            }

            case "XP" -> {
                // Float the earned EXP over your own character.
                Avatar me = avatars.get(myId);
                if (me != null) floatAbove(me, "+" + Protocol.shortNum(Protocol.toLong(m[1], 0)) + " EXP", Color.GOLD);
            }

            case "TARGET" -> targetId = Protocol.toInt(m[1], 0);

            case "CHAT" -> {
                int id = Protocol.toInt(m[1], 0);
                String text = m.length > 3 ? m[3] : "";
                String channel = m.length > 4 ? m[4] : "g"; // w = whisper
                if ("w".equals(channel)) {
                    addChat(m[2] + ": " + text, ChatTab.PRIVATE);
                    // Only a whisper label starting with "From " sets the reply target, which is
                    // the text after that five-character prefix.
                    if (m[2].startsWith("From ")) whisperTo = m[2].substring(5); // reply target
                    break;
                }
                if ("u".equals(channel)) {        // guild chat
                    addChat(m[2] + ": " + text, ChatTab.GUILD);
                    break;
                }
                // For 1.5 seconds after an automatic cast, the server's own range and target
                // complaints (id 0) are dropped so auto-casting does not flood the chat.
                if (id == 0 && time - autoCastAt < 1.5f && (text.contains("out of reach")
                        || text.startsWith("No creatures close enough") || text.startsWith("Choose a target first")
                        || text.startsWith("You can't attack from a protection zone"))) break;
                if ("p".equals(channel)) addChat(m[2] + ": " + text, ChatTab.PARTY);
                else addChat(id == 0 ? "* " + text : m[2] + ": " + text);
                // A spoken line above the speaker's head, too.
                Avatar a = avatars.get(id);
                if (a != null) {
                    a.bubble = text;
                    a.bubbleLeft = BUBBLE_SECONDS;
                }
            }

            case "ERROR" -> logout(m.length > 1 ? m[1] : "The server refused the login.");

            case "GODS" -> {
                godsAwake.clear();
                if (m.length > 1) for (String k : m[1].split(","))
                    { Gods g = Gods.parse(k.trim()); if (g != null) godsAwake.add(g); }
                blessingGod = m.length > 2 ? Gods.parse(m[2]) : null;
                // Seconds are added to the current time; a missing duration makes the blessing end
                // now.
                blessingEndsAt = time + (m.length > 3 ? Protocol.toInt(m[3], 0) : 0);
            }

            case "KILLS" -> {
                killsTotal = Protocol.toLong(m.length > 1 ? m[1] : "0", 0);
                killList.clear();
                if (m.length > 2) for (String e : m[2].split(";"))
                    if (!e.isBlank()) killList.add(e.split("\\|"));
            }

            case "RANKS" -> {
                myRank = Protocol.toInt(m[1], 0);
                rankedPlayers = Protocol.toInt(m.length > 2 ? m[2] : "0", 0);
                ranks.clear();
                if (m.length > 3) for (String e : m[3].split(";"))
                    if (!e.isBlank()) ranks.add(e.split("\\|"));
            }

            case "FRIENDS" -> {
                friends.clear();
                if (m.length > 1) for (String e : m[1].split(";"))
                    if (!e.isBlank()) friends.add(e.split("\\|"));
                // Grouped by the fourth field (descending), then by name.
                friends.sort((a, b) -> a.length > 3 && b.length > 3 && !a[3].equals(b[3])
                        ? b[3].compareTo(a[3]) : a[0].compareToIgnoreCase(b[0]));
            }

            case "FREQ" -> {
                friendRequest = m.length > 1 ? m[1] : "Someone";
                friendRequestLeft = 30f;
            }

            case "DEPOT" -> {                 // depot contents
                depot = Protocol.parseIds(m[1], Protocol.DEPOT_SIZE);
                depotCount = Protocol.parseIds(m.length > 2 ? m[2] : "", Protocol.DEPOT_SIZE);
            }

            case "PINVITE" -> {               // someone asks you to join their party
                inviteFrom = m.length > 2 ? m[2] : "Someone";
                inviteLeft = 30f;
            }

            case "PARTY" -> {
                partyLeader = Protocol.toInt(m[1], 0);
                partyIds.clear();
                if (m.length > 2) for (String s : m[2].split(","))
                    if (!s.isBlank()) partyIds.add(Protocol.toInt(s, 0));
                // Being listed in the party means the invite was accepted, so its countdown is
                // cleared.
                if (partyIds.contains(myId)) inviteLeft = 0;
            }

            case "DUNGEONS" -> {              // per-dungeon status entries
                dungeonInside = Protocol.toInt(m[1], -1);
                for (int i = 2; i < m.length; i++) {
                    String[] d = m[i].split("\\|");
                    int idx = Protocol.toInt(d[0], -1);
                    // Each entry is "index|a|b" with an optional fourth field that defaults to 0.
                    // Out-of-range or short entries are skipped, and dungeons not listed keep
                    // their previous values.
                    if (idx >= 0 && idx < dungeonStatus.length && d.length >= 3) {
                        dungeonStatus[idx][0] = Protocol.toInt(d[1], 0);
                        dungeonStatus[idx][1] = Protocol.toInt(d[2], 0);
                        dungeonStatus[idx][2] = d.length > 3 ? Protocol.toInt(d[3], 0) : 0;
                    }
                }
                dungeonStatusAt = time;
            }

            case "DSTATE" -> {                 // live run phase / countdown; an empty state ends it
                dState = m.length > 1 ? m[1] : "";
                // An empty state or fewer than five fields ends the run. The phase, seconds and
                // count from the last state are left as they were.
                if (dState.isEmpty() || m.length <= 4) { dungeonInside = -1; break; }
                dPhase = m[2];
                dSeconds = Protocol.toInt(m[3], 0);
                dLeft = Protocol.toInt(m[4], 0);
                dStateAt = time;
            }

            case "GUILD" -> {
                guildName = m.length > 1 ? m[1] : "";
                guildLeader = m.length > 2 ? m[2] : "";
                guildMembers.clear();
                for (int i = 3; i < m.length; i++) guildMembers.add(m[i].split("\\|"));
            }

            case "INSPECTR" -> { inspect = m; }

            case "GINVITE" -> ask(m[1] + " invites you to the guild " + m[2], "/guild join", "/guild decline", false);

            case "TRADEASK" -> ask(m[2] + " wants to trade with you", "yes", "no", true);

            case "TRADEW" -> {
                tradeOpen = true;
                panelOpen = true;
                tradePartner = m[1];
                // An empty list gives a length-zero array. Otherwise the length is the number of
                // comma-separated ids, so "12,7" gives 2, and the counts are sized to match.
                tradeMine = Protocol.parseIds(m[2], m[2].isEmpty() ? 0 : m[2].split(",").length);
                tradeMineN = Protocol.parseIds(m[3], tradeMine.length);
                tradeTheirs = Protocol.parseIds(m[4], m[4].isEmpty() ? 0 : m[4].split(",").length);
                tradeTheirsN = Protocol.parseIds(m[5], tradeTheirs.length);
                // Boolean.parseBoolean is true only for "true", ignoring case; anything else,
                // including a missing value, reads as false.
                tradeMyAgree = Boolean.parseBoolean(m[6]);
                tradeTheirAgree = Boolean.parseBoolean(m[7]);
                tradeMyConfirm = Boolean.parseBoolean(m[8]);
                tradeTheirConfirm = Boolean.parseBoolean(m[9]);
            }

            case "TRADEEND" -> {
                tradeOpen = false;
                addChat("* " + (m.length > 1 ? m[1] : "Trade closed."));
            }

            case "QUEST" -> {
                // A step that does not parse falls back to 4.
                questStep = Protocol.toInt(m[1], 4);
                questProgress = Protocol.toInt(m.length > 2 ? m[2] : "0", 0);
            }
            case "NEWS" -> {     // post "add", NEW post "new", "remove", or full "reset"
                if (m.length > 1 && m[1].equals("reset")) news.clear();
                else if (m.length > 6 && (m[1].equals("add") || m[1].equals("new"))) {
                    // An add or new post replaces any post with the same id, so repeats never
                    // duplicate.
                    news.removeIf(n -> n[0].equals(m[2]));
                    String[] e = {m[2], m[3], m[4], m[5], m[6]};
                    news.add(e);
                    if (m[1].equals("new")) {           // a fresh post pops up
                        newsPopup = e;
                        game.sounds.play("coins", 0.8f);
                    }
                } else if (m.length > 2 && m[1].equals("remove")) {
                    news.removeIf(n -> n[0].equals(m[2]));
                    if (newsPopup != null && newsPopup[0].equals(m[2])) newsPopup = null;
                }
                // The list is re-sorted by numeric id after every NEWS message; an id that does
                // not parse sorts as 0.
                news.sort((a, b) -> Integer.compare(Protocol.toInt(a[0], 0), Protocol.toInt(b[0], 0)));
            }

            case "WHO" -> {
                whoList.clear();
                for (int i = 1; i < m.length; i++)
                    if (!m[i].isEmpty()) whoList.add(m[i].split("\\|"));
            }

            case "MANA" -> { mana = Protocol.toInt(m[1], mana);
                // A missing maximum is read as "1", and the value never drops below 1.
                maxMana = Math.max(1, Protocol.toInt(m.length > 2 ? m[2] : "1", maxMana)); }

            case "ATTRS" -> { for (int i = 0; i < 4 && i + 1 < m.length; i++)
                attrs[i] = Protocol.toInt(m[i + 1], attrs[i]);
                // Attribute points, crit, dodge and skill bonus are read only when all nine fields
                // are present; the first four attributes are read as far as the message goes.
                if (m.length > 8) { attrPoints = Protocol.toInt(m[5], 0); critText = m[6]; dodgeText = m[7];
                    skillBonus = Protocol.toInt(m[8], 0); } }

            case "TITLES" -> {
                myTitle = Title.parse(m.length > 1 ? m[1] : "");
                myTitles.clear();
                if (m.length > 2) for (String k : m[2].split(",")) {
                    Title t = Title.parse(k); if (t != null) myTitles.add(t);
                }
            }

            case "GTAG" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null) a.guildTag = m.length > 2 ? m[2] : "";
            }

            case "TITLE" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null) a.title = Title.parse(m.length > 2 ? m[2] : "");
            }

            case "SKILL" -> {                          // someone used a skill
                Avatar caster = avatars.get(Protocol.toInt(m[1], -1));
                Skill s = Skill.parse(m[2]);
                if (caster == null || s == null) break;
                // The ready time is in the same seconds as time; a cooldown of 4500 ms makes the
                // skill ready 4.5 seconds from now. Only our own casts set it.
                if (caster.id == myId) skillReady.put(s, time + s.cooldownMs / 1000f);
                floatAbove(caster, s.displayName + "!", new Color(0.55f, 0.85f, 1f, 1f));
                Avatar tg = m.length > 3 ? avatars.get(Protocol.toInt(m[3], -1)) : null;
                skillEffect(caster, tg, s);
                boolean healing = s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY;
                sound(healing ? "heal" : "skill", caster, tg, 0.8f);
            }

            case "TAME" -> {                           // a tame attempt and its outcome
                Avatar tamer = avatars.get(Protocol.toInt(m[1], -1));
                Avatar beast = avatars.get(Protocol.toInt(m[2], -1));
                boolean ok = "1".equals(m[3]);
                if (beast != null) {
                    floatAbove(beast, ok ? "Tamed!" : "Broke free!",
                            ok ? new Color(0.5f, 1f, 0.5f, 1f) : new Color(1f, 0.6f, 0.4f, 1f));
                    // Two rings around the beast: green when tamed, orange when it broke free.
                    Color c = ok ? new Color(0.55f, 1f, 0.55f, 1f) : new Color(1f, 0.75f, 0.35f, 1f);
                    // Effects are placed in world pixels at the tile centre, tile * 32 + 16; tile
                    // 5 gives 176.
                    effects.add(new Effect(5, beast.drawX * 32f + 16,
                            beast.drawY * 32f + 16, 38.4f, 0f, c, 0.6f));
                    effects.add(new Effect(5, beast.drawX * 32f + 16,
                            beast.drawY * 32f + 16, 22.4f, 0f, c, 0.45f));
                    if (tamer != null)               // a fading line from the tamer to the beast
                        effects.add(new Effect(1, tamer.drawX * 32f + 16,
                                tamer.drawY * 32f + 16, beast.drawX * 32f + 16,
                                beast.drawY * 32f + 16, new Color(1f, 0.9f, 0.5f, 1f), 0.4f));
                }
                sound(ok ? "heal" : "miss", tamer, beast, 0.9f);
            }

            case "SKILLS" -> {
                learnedSkills.clear();
                for (String k : m[1].split(",")) {
                    Skill sk = Skill.parse(k.trim());
                    if (sk != null) learnedSkills.add(sk);
                }
                String[] hb = m.length > 2 ? m[2].split(",") : new String[0];
                for (int i = 0; i < hotbar.length; i++)
                    hotbar[i] = i < hb.length ? Skill.parse(hb[i].trim()) : null;
            }

            case "PETS" -> {
                pets.clear();
                if (m.length > 1) for (String part : m[1].split(",")) {
                    String[] f = part.split(":");
                    // Each pet is "name:a:b:c:d"; parts with fewer than five fields are skipped,
                    // and unparseable numbers default to 1, 0, 1, 0.
                    if (f.length >= 5) pets.put(f[0],
                            new int[]{Protocol.toInt(f[1], 1), Protocol.toInt(f[2], 0),
                                    Protocol.toInt(f[3], 1), Protocol.toInt(f[4], 0)});
                }
            }

            case "ANNOUNCE" -> {                 // a rare drop was reported to the world
                ItemType it = Items.get(Protocol.toInt(m[1], -1));
                if (it == null) break;
                announcements.add(new Announcement(it, m.length > 2 ? m[2] : "?",
                        m.length > 3 ? m[3] : "a creature"));
                // At most four announcements are kept; the oldest is dropped first.
                if (announcements.size() > 4) announcements.remove(0);
                game.sounds.play("rare", 0.85f);
            }

            case "SMITE" -> {                      // an area blast around a center tile
                int cx = Protocol.toInt(m[2], 0), cy = Protocol.toInt(m[3], 0);
                // The radius defaults to 7 when the field is missing.
                int r = Protocol.toInt(m.length > 4 ? m[4] : "", 7);
                Avatar caster = avatars.get(Protocol.toInt(m[1], -1));
                if (caster != null) floatAbove(caster, "Smite!", new Color(0.85f, 0.6f, 1f, 1f));
                smiteEffect(cx, cy, r);
                sound("smite", caster, null, 1f);
            }

            case "HEAL" -> {
                Avatar a = avatars.get(Protocol.toInt(m[1], -1));
                if (a != null) floatAbove(a, "+" + Protocol.toInt(m.length > 2 ? m[2] : "0", 0),
                        new Color(0.35f, 1f, 0.45f, 1f));
            }

            case "NOTICE" -> {
                // A pending update or daily restart in the given seconds; a negative time cancels it.
                int secs = Protocol.toInt(m.length > 1 ? m[1] : "-1", -1);
                dailyRestart = m.length > 2 && m[2].equals("restart");
                // A negative or unparseable time cancels the notice. The restart flag above is set
                // on every NOTICE, including a cancel.
                if (secs < 0) { updateAt = -1; updatePopup = 0; break; }
                updateAt = time + secs;
                updatePopup = 8f;
            }

            default -> { }
        }
    }

    /** Floats a piece of text above an avatar, rising and fading. */
    private void floatAbove(Avatar a, String text, Color color) {
        float jitter = MathUtils.random(-6f, 6f);
        // The text starts 4 pixels above the tile's top edge. The ±6 pixel jitter keeps numbers
        // that land together from stacking exactly.
        floaters.add(new FloatText(text, color, a.drawX * 32 + 16 + jitter, a.drawY * 32 + 32 + 4));
    }

    private void addChat(String line) {
        addChat(line, ChatTab.GLOBAL);
    }

    private void addChat(String line, ChatTab tab) {
        Deque<String> chatLog = chatLogs.get(tab);
        // Only tabs other than the active one are flagged unread.
        if (tab != chatTab) {
            chatUnread[tab.ordinal()] = true;
        }
        // Lines other than system news ("* ...") flag the closed touch chat.
        if (!touchChatOpen && !line.startsWith("* ")) {
            chatNew = true;
        }
        // A pick-up of the watched item shows its card.
        if (line.startsWith("* You picked up the ")
                && pickupWatchItem >= 0 && time < pickupWatchUntil) {
            ItemType got = Items.get(pickupWatchItem);
            // The watch is cleared on the first matching pick-up, so the card shows at most once
            // per watch.
            pickupWatchItem = -1;
            if (got != null) {
                showItemCard(got, "Picked up  -  in your backpack", 4f);
            }
        }
        // Wrap long lines at spaces so they fit the chat panel, measured with the real font.
        game.font.getData().setScale(0.9f);
        float max = 456f;
        String rest = line;
        for (;;) {
            layout.setText(game.font, rest);
            // Lines under 10 characters are never split, even when wider than the panel.
            if (layout.width <= max || rest.length() < 10) {
                break;
            }
            int cut = rest.length();
            // This walks back space by space until the prefix fits in 456 pixels.
            do {
                cut = rest.lastIndexOf(' ', cut - 1);
                if (cut <= 0) {
                    break;
                }
                layout.setText(game.font, rest.substring(0, cut));
            } while (layout.width > max);
            // A line with no usable space (none, or only the continuation indent) stays whole and
            // may overflow the panel.
            if (cut <= 0 || rest.substring(0, cut).isBlank()) {
                break;
            }
            chatLog.addLast(rest.substring(0, cut));
            // Continuation lines are indented.
            rest = "   " + rest.substring(cut + 1);
        }
        game.font.getData().setScale(1f);
        chatLog.addLast(rest);
        // Each tab keeps its last 8 panel lines. Trimming runs after wrapping, so one long message
        // can push out several older lines.
        while (chatLog.size() > CHAT_LINES) {
            chatLog.removeFirst();
        }
    }

    private void computeUnderlay() {
        // A new char array is all zeros. A zero entry means the cell is not an overlay or has no
        // ground chosen yet.
        underlay = new char[map.height][map.width];
        // Under each overlay cell goes the most common ground in growing rings around it.
        String grounds = ".gm:*advcp!^&$%";
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                char c = map.get(x, y);
                if (!Art.isOverlay(c)) {
                    continue;
                }
                int[] counts = new int[grounds.length()];
                // The square grows to 3x3, then 5x5, then 7x7. Counts are not reset between rings,
                // so inner cells are counted again and weigh more. The first ring that finds any
                // ground decides.
                for (int r = 1; r <= 3; r++) {
                    for (int dy = -r; dy <= r; dy++) {
                        for (int dx = -r; dx <= r; dx++) {
                            int k = grounds.indexOf(map.get(x + dx, y + dy));
                            if (k >= 0) {
                                counts[k]++;
                            }
                        }
                    }
                    int best = -1;
                    for (int k = 0; k < counts.length; k++) {
                        // The strict > means ties go to the ground listed first in grounds. For
                        // example, 4 '.' against 4 'g' gives '.'.
                        if (counts[k] > 0 && (best < 0 || counts[k] > counts[best])) {
                            best = k;
                        }
                    }
                    if (best >= 0) {
                        underlay[y][x] = grounds.charAt(best);
                        break;
                    }
                }
                // No ground nearby: a fixed ground per overlay kind.
                if (underlay[y][x] == 0) {
                    underlay[y][x] = c == 'F' ? 'c' : c == 'P' ? '*' : c == 'C' ? ':' : c == 'D' ? 'd' : '.';
                }
            }
        }
    }

    private void logout(String reason) {
        // The connection is closed before the screen is replaced, and this screen is disposed only
        // after the switch.
        conn.close();
        game.setScreen(new LoginScreen(game, reason));
        dispose();
    }

    private void handleWalking() {
        Avatar me = avatars.get(myId);
        if (me == null || typing || goldOpen || newsEdit) {
            return;
        }
        Protocol.Dir dir = null;
        Keybinds kb = keys();
        // The directions are checked in a fixed priority: up, down, left, right, then a held touch
        // strip. Only one step direction is sent.
        if (Gdx.input.isKeyPressed(Input.Keys.UP) || kb.held(Keybinds.Action.WALK_UP)) {
            dir = Protocol.Dir.N;
        } else if (Gdx.input.isKeyPressed(Input.Keys.DOWN) || kb.held(Keybinds.Action.WALK_DOWN)) {
            dir = Protocol.Dir.S;
        } else if (Gdx.input.isKeyPressed(Input.Keys.LEFT) || kb.held(Keybinds.Action.WALK_LEFT)) {
            dir = Protocol.Dir.W;
        } else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT) || kb.held(Keybinds.Action.WALK_RIGHT)) {
            dir = Protocol.Dir.E;
        } else if (touchDir != null) {
            dir = touchDir;   // held strip repeats
        }
        if (dir != null) {
            // Manual control cancels a queued path.
            walkPath.clear();
            walkPickup = 0;
            chasing = false;
        } else {
            // Otherwise follow the click-walk path.
            dir = clickWalkStep(me);
        }
        if (dir == null) {
            return;
        }
        // No walking while stunned.
        if (me.stunT > 0) {
            return;
        }
        long now = TimeUtils.millis();
        // Step only once the avatar has nearly reached its tile and the step interval has passed.
        boolean arrived = Math.abs(me.drawX - me.tileX) < 0.20f && Math.abs(me.drawY - me.tileY) < 0.20f;
        if (arrived && now - lastStepAt >= 350) {
            conn.send("MOVE", dir);
            lastStepAt = now;
        }
    }

    private void update(float delta) {
        autoSkills(delta);
        // Avatars slide towards their target tile instead of snapping.
        float step = delta * 1000f / 350f;
        for (Avatar a : avatars.values()) {
            float s = a.isCreature() ? delta * 1000f / a.stepMs : step;
            float bx = a.drawX;
            float by = a.drawY;
            // A creature moving diagonally spends the step on the shorter axis first,
            // the rest on the other one.
            float rx = Math.abs(a.tileX - a.drawX);
            float ry = Math.abs(a.tileY - a.drawY);
            if (a.isCreature() && rx > 0f && ry > 0f) {
                // Example: rx = 0.3, ry = 1.0, s = 0.5. X moves 0.3 to finish its axis, and Y gets
                // the remaining 0.2.
                if (rx <= ry) {
                    float used = Math.min(s, rx);
                    a.drawX = approach(a.drawX, a.tileX, used);
                    a.drawY = approach(a.drawY, a.tileY, s - used);
                } else {
                    float used = Math.min(s, ry);
                    a.drawY = approach(a.drawY, a.tileY, used);
                    a.drawX = approach(a.drawX, a.tileX, s - used);
                }
            } else {
                a.drawX = approach(a.drawX, a.tileX, s);
                a.drawY = approach(a.drawY, a.tileY, s);
            }
            // Creatures face the way they visibly move; when they stop they turn to the
            // facing the server reported.
            float mx = a.drawX - bx;
            float my = a.drawY - by;
            boolean gliding = mx != 0f || my != 0f;
            if (a.isCreature()) {
                if (!gliding) {
                    if (a.sliding) {
                        a.sliding = false;
                        if (a.serverFacing != null && a.serverFacing != a.facing) {
                            a.setFacing(a.serverFacing);
                            // Clearing walkHold drops the walking pose at once, so the turn shows
                            // standing.
                            a.walkHold = 0f;
                        }
                    }
                } else {
                    // Facing is left alone while an attack pose plays.
                    if (a.attackT <= 0f) {
                        a.setFacing(Math.abs(mx) >= Math.abs(my)
                            ? (mx > 0 ? Protocol.Dir.E : Protocol.Dir.W)
                            : (my > 0 ? Protocol.Dir.N : Protocol.Dir.S));
                    }
                    a.sliding = true;
                }
            }
            // Accumulated distance walked.
            float moved = Math.abs(mx) + Math.abs(my);
            a.walked += moved;
            // Walking pose is held for a moment after the last movement.
            if (moved > 0f) {
                a.walkHold = 0.12f;
            } else if (a.walkHold > 0f) {
                a.walkHold -= delta;
            }
            if (a.bubbleLeft > 0) {
                a.bubbleLeft -= delta;
            }
            if (a.flash > 0) {
                a.flash -= delta;
            }
            if (a.stunT > 0) {
                a.stunT -= delta;
            }
            if (a.dotT > 0) {
                a.dotT -= delta;
            }
            if (a.attackT > 0) {
                a.attackT -= delta;
            }
            if (a.hurtT > 0) {
                a.hurtT -= delta;
            }
        }
        Iterator<FloatText> it = floaters.iterator();
        while (it.hasNext()) {
            FloatText f = it.next();
            f.life -= delta;
            f.y += 28f * delta;        // rises
            if (f.life <= 0) {
                it.remove();
            }
        }
        if (deathBanner > 0) {
            deathBanner -= delta;
        }
        if (updatePopup > 0) {
            updatePopup -= delta;
        }
        if (inviteLeft > 0) {
            inviteLeft -= delta;
        }
        if (friendRequestLeft > 0) {
            friendRequestLeft -= delta;
        }
        if (askLeft > 0) {
            askLeft -= delta;
        }
        if (sellAllArmed > 0) {
            sellAllArmed -= delta;
        }
        ranksAge += delta;
        killsAge += delta;
        // The ages grow even while an overlay is closed. Opening it after a pause sends a request
        // on the next frame.
        if (killsOpen && killsAge > 3f) {
            killsAge = 0f;
            conn.send("KILLS");
        }
        // Refresh the open ranks overlay periodically.
        if (ranksOpen && ranksAge > 10f) {
            ranksAge = 0f;
            conn.send("RANKS");
        }
        if (levelBanner > 0) {
            levelBanner -= delta;
        }
        // Announce entering or leaving the protection zone near stairs and portals.
        Avatar me = avatars.get(myId);
        if (map != null && me != null) {
            boolean pz = map.nearStairs(me.tileX, me.tileY) || nearPortal(me.tileX, me.tileY);
            // inPz starts false, so a player who enters the world inside a zone gets the "entered"
            // banner at once.
            if (pz != inPz) {
                pzEntered = pz;
                // The banner shows 2.5 seconds on entering and 1.8 seconds on leaving.
                pzBanner = pz ? 2.5f : 1.8f;
                inPz = pz;
            }
        }
        if (pzBanner > 0) {
            pzBanner -= delta;
        }
    }

    private static float approach(float from, float to, float maxStep) {
        float d = to - from;
        // This never overshoots. A step at least as long as the remaining gap lands exactly on the
        // target.
        return Math.abs(d) <= maxStep ? to : from + Math.signum(d) * maxStep;
    }


    @Override
    public void render(float delta) {
        game.art.flushFx();
        time += delta;
        frameDelta = delta;
        for (Effect e : effects) {
            e.t += delta;
        }
        readServer();
        // Reading the server may have switched to another screen; stop here then.
        if (game.getScreen() != this) {
            return;
        }
        handleWalking();
        update(delta);
        touchHold();
        chooseMusic();
        game.sounds.update(delta);
        checkHouseFront();
        checkWindowDistance();
        ScreenUtils.clear(0.05f, 0.07f, 0.05f, 1f);
        if (map == null) {
            drawCenteredUi("Entering the world...", Color.WHITE, 1f);
            return;
        }

        Avatar me = avatars.get(myId);
        if (me != null) {
            // The camera follows the drawn position, not the tile, so it glides with the avatar.
            // The +16 centres it on the tile.
            worldCam.position.set(me.drawX * 32 + 16, me.drawY * 32 + 16, 0);
        }
        // In the portrait touch layout, shift the view so the player sits in the middle of the play square.
        if (me != null && portraitTouch() && uiView.getWorldHeight() > 0) {
            float[] sq = playSquare();
            // This is the offset of the play square's centre from the screen centre, in UI pixels.
            // It is converted to world pixels with 15 tiles across the square. A 480-pixel square
            // gives 1 world pixel per UI pixel.
            worldCam.position.x -= (sq[0] + sq[2] / 2 - uiView.getWorldWidth() / 2) * SQUARE_TILES * TILE / sq[2];
            worldCam.position.y -= (sq[1] + sq[2] / 2 - uiView.getWorldHeight() / 2) * SQUARE_TILES * TILE / sq[2];

        }

        worldView.apply();
        worldCam.update();
        
        game.batch.setProjectionMatrix(worldCam.combined);
        game.batch.begin();
        // The draw order sets the layering. Roofs cover avatars, and markers and floaters sit on
        // top of everything.
        drawMap();
        drawTargetMarker();
        drawGroundItems();
        drawAvatars();
        drawRoofs();
        drawQuestArrow();
        drawTeleportCursor();
        drawFloaters();
        game.batch.end();

        // The UI is drawn after batch.end() with its own viewport and projection.
        drawUi();
    }
    /** The tile the quest points at right now, or null when there is none. */
    private int[] questTarget(Avatar me) {
        // Steps 0 to 3 are the quest stages. 4 or more means no target.
        if (questStep >= 4) {
            return null;
        }
        boolean ready = questProgress >= Quests.GOAL[questStep];
        String kind = ready ? Protocol.KIND_GUIDE
            : questStep == 0 ? "slime" : questStep == 1 ? Protocol.KIND_SHOP : questStep == 2 ? Protocol.KIND_SHOP_ARMOR : Protocol.KIND_SHOP_POTION;
        Avatar best = null;
        int bestD = Integer.MAX_VALUE;
        for (Avatar a : avatars.values()) {
            if (!kind.equals(a.kind)) {
                continue;
            }
            // The nearest match is chosen by Manhattan distance in tiles.
            int d = Math.abs(a.tileX - me.tileX) + Math.abs(a.tileY - me.tileY);
            if (d < bestD) {
                bestD = d;
                best = a;
            }
        }
        if (best == null) {
            return null;
        }
        // NPCs are pointed at in front of their house door; creatures are tracked directly.
        if (best.isNpc()) {
            House h = houseAt(best.tileX, best.tileY);
            if (h != null) {
                // This is the same door tile as House.inFront().
                return new int[] { (h.fx0 + h.fx1) / 2, h.fy0 - 1 };
            }
            return new int[] { best.tileX, best.tileY - 1 };
        }
        // Rounding the glide position lets the pin follow a moving creature between tiles.
        return new int[] { Math.round(best.drawX), Math.round(best.drawY) };
    }

    /** A pulsing arrow orbiting the avatar towards a distant quest target, plus a bobbing
     *  pin above the target itself. */
    private void drawQuestArrow() {
        Avatar me = avatars.get(myId);
        Texture arrow = game.art.questArrow();
        if (me == null || arrow == null) {
            return;
        }
        int[] t = questTarget(me);
        if (t == null) {
            return;
        }
        float mx = me.drawX * 32 + 16;
        float my = me.drawY * 32 + 16;
        float tx = t[0] * 32 + 16f;
        float ty = t[1] * 32 + 16f;
        float dx = tx - mx;
        float dy = ty - my;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float pulse = 0.75f + 0.25f * MathUtils.sin(time * 5f);
        // Orbiting arrow, only when the target is not close.
        if (dist > 80f) {
            float ang = MathUtils.atan2(dy, dx);
            float r = 44.8f;
            float ax = mx + MathUtils.cos(ang) * r;
            float ay = my + MathUtils.sin(ang) * r;
            game.batch.setColor(1f, 1f, 1f, pulse);
            // The origin (18, 18) is the centre of the 36-pixel arrow, so it spins in place. It is
            // drawn at 44.8 pixels from the avatar's centre.
            game.batch.draw(arrow, ax - 18, ay - 18, 18, 18, 36, 36, 1f, 1f, ang * MathUtils.radiansToDegrees,
                    0, 0, arrow.getWidth(), arrow.getHeight(), false, false);
        }
        // Target pin pointing down at the tile.
        float bob = Math.abs(MathUtils.sin(time * 4f)) * 8f;
        // The pin is rotated -90 degrees to point down. It sits 28.8 pixels above the tile centre
        // and bobs up to 8 pixels higher.
        game.batch.setColor(1f, 1f, 1f, 0.95f);
        game.batch.draw(arrow, tx - 14, ty + 28.8f + bob - 14, 14, 14, 28, 28, 1f, 1f,
                -90f, 0, 0, arrow.getWidth(), arrow.getHeight(), false, false);
        // The batch colour is reset so later draws are not faded.
        game.batch.setColor(Color.WHITE);
    }

    /** True when all four neighbours of the tile are fountain tiles. */
    private boolean isFountainCentre(int x, int y) {
        return map.get(x - 1, y) == 'F' && map.get(x + 1, y) == 'F'
            && map.get(x, y - 1) == 'F' && map.get(x, y + 1) == 'F';
    }

    /** Draws one detail on top of its tile. */
    private void drawProp(int[] p) {
        // A house tile draws the picture of its house.
        if (map.get(p[0], p[1]) == 'h') {
            House h = houseAt(p[0], p[1]);
            if (h != null) {
                drawHousePicture(h);
            }
            return;
        }
        // Fountain tiles draw the animated fountain at double size, centred on the tile.
        if (map.get(p[0], p[1]) == 'F') {
            Texture f = game.art.fountainFrame(time);
            if (f != null) {
                float size = f.getWidth() * 2f;
                // Drawing from one tile below the cell with a 4-pixel drop lets the doubled
                // picture spill over neighbouring tiles.
                game.batch.draw(f, p[0] * 32 + 16f - size / 2f, (p[1] - 1) * 32 - 4, size, size);
            }
            return;
        }
        if (map.get(p[0], p[1]) == 'Y') {
            // Cottages are drawn 1.6 times their size, centred on the tile.
            Texture c = game.art.cottage(islandAt(p[0], p[1]), p[0], p[1]);
            if (c != null) {
                float size = c.getWidth() * 1.6f;
                // The cottage is lowered 6 pixels so its base overlaps the tile edge.
                game.batch.draw(c, p[0] * 32 + 16f - size / 2f, p[1] * 32 - 6, size, size);
            }
            return;
        }
        Texture tex = game.art.overlay(map.get(p[0], p[1]), p[0], p[1]);
        // Fences on island 6 use the dark fence.
        if (map.get(p[0], p[1]) == 'N' && islandAt(p[0], p[1]) == 6 && game.art.darkFence() != null) {
            tex = game.art.darkFence();
        }
        if (tex == null) {
            return;
        }
        // Centred horizontally in its cell.
        game.batch.draw(tex, p[0] * 32 + (32 - tex.getWidth()) / 2f, p[1] * 32);
    }

    /** Wall tint per island number. */
    private static final Color[] WALL_TINTS = {
        Color.WHITE, Color.WHITE, new Color(0.78f, 0.88f, 0.72f, 1f), new Color(1f, 0.88f, 0.68f, 1f), new Color(0.88f, 0.94f, 1f, 1f),
        new Color(0.62f, 0.52f, 0.48f, 1f), new Color(0.70f, 0.66f, 0.86f, 1f), new Color(0.62f, 0.46f, 0.46f, 1f),
    };

    private static Color wallTint(int island) {
        // Island numbers outside the table, including negatives, get no tint.
        return island >= 0 && island < WALL_TINTS.length ? WALL_TINTS[island] : Color.WHITE;
    }

    private static final float ATTACK_TIME = 0.30f;
    private static final float HURT_TIME   = 0.22f;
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
            if (npcIn(h, Protocol.KIND_PORT_PREFIX) != null) drawSign("TRAVEL", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, Protocol.KIND_SHOP) != null) drawSign("WEAPONS", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, Protocol.KIND_SHOP_ARMOR) != null) drawSign("ARMOR", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, Protocol.KIND_SHOP_POTION) != null) drawSign("POTIONS", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, Protocol.KIND_STORE) != null) drawSign("STORAGE", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, Protocol.KIND_DUNGEON) != null) drawSign("DUNGEONS", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, Protocol.KIND_GUILD) != null) drawSign("GUILD", left + width / 2f, (yLow + 1) * 32 + 2);
            else if (npcIn(h, Protocol.KIND_TRADE) != null) drawSign("TRADE", left + width / 2f, (yLow + 1) * 32 + 2);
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
        if (npcIn(h, Protocol.KIND_PORT_PREFIX) != null) drawSign("TRAVEL", cx, y);
        else if (npcIn(h, Protocol.KIND_SHOP) != null) drawSign("WEAPONS", cx, y);
        else if (npcIn(h, Protocol.KIND_SHOP_ARMOR) != null) drawSign("ARMOR", cx, y);
        else if (npcIn(h, Protocol.KIND_SHOP_POTION) != null) drawSign("POTIONS", cx, y);
        else if (npcIn(h, Protocol.KIND_STORE) != null) drawSign("STORAGE", cx, y);
        else if (npcIn(h, Protocol.KIND_DUNGEON) != null) drawSign("DUNGEONS", cx, y);
        else if (npcIn(h, Protocol.KIND_GUILD) != null) drawSign("GUILD", cx, y);
        else if (npcIn(h, Protocol.KIND_TRADE) != null) drawSign("TRADE", cx, y);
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
    private int islandAt(int tx, int ty) {
        // Cave zones are a single island.
        if (zoneFloor < 0) return zoneIsland;
        // Built once, then reused. While no keeper avatar is known, 0 is returned and nothing is
        // cached, so a later call can still build it.
        if (islandOf == null) {
            List<Avatar> ports = new ArrayList<>();
            for (Avatar a : avatars.values()) if (a.kind.startsWith(Protocol.KIND_PORT_PREFIX)) ports.add(a);
            if (ports.isEmpty()) return 0;
            islandOf = new int[map.height][map.width];
            // Keepers fill in map iteration order and a numbered tile is never overwritten, so
            // where two keepers reach the same land the first fill wins.
            for (Avatar port : ports) {   // land fill from this keeper; '~' stops the fill
                // The keeper kind's suffix is the island number, e.g. "npc_port_3" gives 3. A
                // suffix that does not parse gives 0, which is also the "not yet filled" mark, so
                // that keeper fills nothing and a later keeper's fill can take those tiles.
                int num = Protocol.toInt(port.kind.substring(Protocol.KIND_PORT_PREFIX.length()), 0);
                if (num == 0) continue;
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

    private void drawWorldMap(float x, float y, float scale, boolean labels) {
        game.batch.setColor(Color.WHITE);
        game.batch.draw(minimap, x, y, map.width * scale, map.height * scale);
        float dot = Math.max(3f, scale * 1.6f);
        for (Avatar a : avatars.values()) {
            // Travel Ports in cyan, other players in green.
            if (a.kind.startsWith(Protocol.KIND_PORT_PREFIX)) game.batch.setColor(0.3f, 0.9f, 1.0f, 1f);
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
            if (!a.kind.startsWith(Protocol.KIND_PORT_PREFIX)) continue;
            // The text after "npc_port_" in the kind is used as the island id. A port whose island
            // is not found gets no label.
            Islands.Island isl = Islands.get(Protocol.toInt(a.kind.substring(Protocol.KIND_PORT_PREFIX.length()), 0));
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
        float scale = size / MINIMAP_TILES;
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
        int left = Math.max(0, Math.min(Math.round(cxT) - half, map.width - MINIMAP_TILES));
        int bottom = Math.max(0, Math.min(Math.round(cyT) - half, map.height - MINIMAP_TILES));
        // srcY flipped: the texture's rows run top to bottom.
        int srcY = map.height - (bottom + MINIMAP_TILES);
        game.batch.setColor(Color.WHITE);
        game.batch.draw(minimap, x, y, size, size, left, srcY, MINIMAP_TILES, MINIMAP_TILES, false, false);
        float dot = Math.max(3f, scale * 0.8f);
        for (Avatar a : avatars.values()) {
            if (a.id == myId) continue;
            if (concealed(a)) continue;
            float ax = a.drawX + 0.5f - left, ay = a.drawY + 0.5f - bottom;
            // Dots outside the 30-tile window are skipped rather than clamped to its edge.
            if (ax < 0 || ay < 0 || ax > 30 || ay > 30) continue;
            if (a.kind.startsWith(Protocol.KIND_PORT_PREFIX)) game.batch.setColor(0.3f, 0.9f, 1.0f, 1f);
            else if (Protocol.KIND_PORTAL.equals(a.kind)) game.batch.setColor(0.85f, 0.4f, 1.0f, 1f);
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
    private int bigMapW() { return isGm() ? map.width : BIG_MAP_TILES; }
    /** The big map window's height in tiles: the whole map for a GM, 50 for everyone else. */
    private int bigMapH() { return isGm() ? map.height : BIG_MAP_TILES; }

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
            if (a.kind.startsWith(Protocol.KIND_PORT_PREFIX)) game.batch.setColor(0.3f, 0.9f, 1.0f, 1f);
            else if (Protocol.KIND_PORTAL.equals(a.kind)) game.batch.setColor(0.85f, 0.4f, 1.0f, 1f);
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
        caster.attackLen = anim != null ? Math.min(0.6f, anim.length * 0.06f) : ATTACK_TIME;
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
        attacker.attackLen = anim != null ? Math.min(0.6f, anim.length * 0.06f) : ATTACK_TIME;
        attacker.attackT = attacker.attackLen;
        attacker.attackDx = dx / len;
        attacker.attackDy = dy / len;
        attacker.facing = Math.abs(dx) >= Math.abs(dy)
                ? (dx > 0 ? Protocol.Dir.E : Protocol.Dir.W) : (dy > 0 ? Protocol.Dir.N : Protocol.Dir.S);
        if (!attacker.isPlayer() && Math.abs(dx) > 0.01f) attacker.faceLeft = dx < 0;

        if (landed) {
            // drawAnimated divides hurtT by HURT_TIME to fade the recoil.
            target.hurtT = HURT_TIME;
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
        if (Protocol.KIND_PORTAL.equals(a.kind)) s *= 1.8f;   // the portal keeper reads as largish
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
    private static final Set<String> SMALL_CREATURES = Set.of("slime", "rat");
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
            float k = a.hurtT / HURT_TIME;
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

    private void openGod(Avatar npc) {
        Avatar me = avatars.get(myId);
        if (me == null) return;
        // Chebyshev distance, so a diagonal step counts as one tile. Opening needs 3 tiles or
        // fewer, while drawGod keeps the panel open up to 4, so stepping back one tile after
        // opening does not close it at once.
        if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY))
                > 3) {
            addChat("* Walk closer to " + npc.name + ".");
            return;
        }
        godOpen = Gods.byKind(npc.kind);
        godNpcId = npc.id;
        trainerOpen = false;
    }

    private List<Skill> godSkills(Gods g, PlayerClass cls) {
        List<Skill> out = new ArrayList<>();
        for (Skill s : Skill.of(cls)) if (g.teachesSkill(s)) out.add(s);
        return out;
    }

    private void drawGod() {
        // Rects are zeroed before any early return, so no rect from an earlier frame survives a
        // closed or dismissed panel.
        Arrays.fill(godRect, 0); Arrays.fill(godBlessRect, 0);
        Arrays.fill(godLearnRect, 0); Arrays.fill(godCloseRect, 0);
        Gods g = godOpen;
        if (g == null) return;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(godNpcId);
        if (me == null || npc == null || Math.max(Math.abs(me.tileX - npc.tileX),
                Math.abs(me.tileY - npc.tileY)) > 4) {
            godOpen = null;
            return;
        }
        // For a GM, every god counts as awake on this client.
        boolean awake = godsAwake.contains(g) || isGm();
        List<Skill> teach = godSkills(g, me.cls);

        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // Capped to leave a 10-unit margin on each side on narrow screens.
        float w = Math.min(540f, W - 20f);
        float h = 268f;
        float x = (W - w) / 2f, top = (H + h) / 2f + 30f;
        godRect[0] = x; godRect[1] = top - h; godRect[2] = w; godRect[3] = h;
        game.batch.setColor(0.06f, 0.05f, 0.04f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.85f, 0.68f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        Texture pic = game.art.npc(npc.kind);
        if (pic != null) game.batch.draw(pic, x + 14, top - 86, 64, 64);

        game.font.getData().setScale(1.35f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, g.displayName, x + 90, top - 16);
        game.font.getData().setScale(0.9f);
        game.font.setColor(0.85f, 0.8f, 0.65f, 1f);
        game.font.draw(game.batch, g.title
                + (g.teaches == null ? ", teacher of every class" : ", teacher of " + g.teaches.displayName + "s"),
            x + 90, top - 44);
        closeButton(godCloseRect, x + w - 34, top - 32);

        game.font.setColor(awake ? new Color(0.5f, 1f, 0.55f, 1f) : new Color(1f, 0.6f, 0.45f, 1f));
        game.font.draw(game.batch, awake
            ? "Awake: " + g.displayName + " hears you."
            : "Asleep. Defeat " + g.wakeName + " to wake " + (g == Gods.ZEUS ? "him." : "her."), x + 90, top - 68);

        float y = top - 104;
        game.font.setColor(Color.LIGHT_GRAY);
        String teaches = teach.isEmpty() ? g.displayName + " teaches " + g.teaches.displayName + "s, not you."
            : "Teaches you: " + String.join(", ",
                teach.stream().map(s -> s.displayName + " (" + s.level + ")").collect(
                    Collectors.toList()));
        for (String line : wrapText(teaches, w - 28)) { game.font.draw(game.batch, line, x + 14, y); y -= 20; }
        y -= 4;
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Blessing: " + g.blessing + " for an hour, "
            + String.format("%,d", 250000L) + " gold (one blessing at a time).",
            x + 14, y);
        y -= 22;
        if (blessingGod != null && blessingEndsAt > time) {
            game.font.setColor(0.95f, 0.85f, 0.5f, 1f);
            // Minutes are rounded up, so 90 seconds left shows "2 min left".
            game.font.draw(game.batch, "You carry " + blessingGod.displayName + "'s blessing: "
                + (int) Math.ceil((blessingEndsAt - time) / 60f) + " min left.", x + 14, y);
        }

        // The mouse is unprojected into UI coordinates once, and godButton reads tmp for its hover
        // test, so this must run before both godButton calls.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        // Two equal buttons with a 14 margin on each side and a 14 gap between: w = 540 gives bw =
        // 249.
        float bw = (w - 42) / 2f, bh = 36f, by = top - h + 14;
        godButton(godBlessRect, x + 14, by, bw, bh, "Receive blessing", awake);
        godButton(godLearnRect, x + 28 + bw, by, bw, bh, "Learn skills", awake && !teach.isEmpty());
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    private void godButton(float[] r, float x, float y, float w, float h, String label, boolean on) {
        r[0] = x; r[1] = y; r[2] = w; r[3] = h;
        boolean over = inside(r, tmp.x, tmp.y);
        // A disabled button ignores hover and keeps its grey fill.
        game.batch.setColor(!on ? new Color(0.22f, 0.2f, 0.18f, 1f)
            : over ? new Color(0.62f, 0.48f, 0.16f, 1f) : new Color(0.46f, 0.35f, 0.12f, 1f));
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(on ? new Color(1f, 0.85f, 0.4f, 1f) : new Color(0.4f, 0.38f, 0.34f, 1f));
        rectOutline(x, y, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1f);
        game.font.setColor(on ? Color.WHITE : Color.GRAY);
        layout.setText(game.font, label);
        game.font.draw(game.batch, label, x + (w - layout.width) / 2f, y + h / 2f + 7);
    }

    private boolean clickGod(float x, float y) {
        // Any click inside the open panel returns true, even on empty space, so it is consumed
        // here. Only a missing panel or a click outside it returns false.
        if (godOpen == null || !inside(godRect, x, y)) return false;
        Gods g = godOpen;
        boolean awake = godsAwake.contains(g) || isGm();
        if (inside(godCloseRect, x, y)) { godOpen = null; }
        else if (inside(godBlessRect, x, y)) {
            // Only the request is sent here; the panel does not change.
            if (awake) conn.send("GODS", "bless", g.name());
            else addChat("* " + g.displayName + " is asleep. Defeat " + g.wakeName + " first.");
        } else if (inside(godLearnRect, x, y)) {
            Avatar me = avatars.get(myId);
            if (awake && me != null && !godSkills(g, me.cls).isEmpty()) {
                // hand the same trainer machinery the god's class skills
                trainerNpcId = godNpcId;
                // The list drawTrainer shows comes from trainerGod whenever it is set, and so does
                // the title.
                trainerIsland = 8;
                trainerGod = g;
                trainerOpen = true;
                godOpen = null;
            }
        }
        return true;
    }

    private void drawSkillBook() {
        // Everything is cleared before the skillsOpen check, so a closed book leaves no clickable
        // rows or slots behind.
        skillInfoRects.clear(); skillInfoSkills.clear();
        Arrays.fill(skillsRect, 0);
        skillRowRects.clear(); skillRowSkills.clear();
        for (float[] r : bookSlotRects) Arrays.fill(r, 0);
        Arrays.fill(skillsCloseRect, 0);
        if (!skillsOpen) return;
        Avatar me = avatars.get(myId);
        if (me == null) return;
        List<Skill> mine = Skill.of(me.cls);
        // long lists go two-column
        int cols = mine.size() > 12 ? 2 : 1;
        int rows = (mine.size() + cols - 1) / cols;
        float rowH = cols > 1 ? 40f : 44f;
        float colW = 450f;
        float w = cols > 1 ? 20f + cols * colW + 10f : 470f;
        float slotS = 48f;
        // 60 for the header, one row pitch per row, the slot size, then 48 for the hotbar label
        // and footer. For example, 10 skills in one column give 60 + 480 + 48 + 48 = 636.
        float h = 60f + rows * (rowH + 4f) + slotS + 48f;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // Clamped so the header stays 10 below the top edge when the panel is taller than the
        // screen. The bottom may then run off screen.
        float x = (W - w) / 2f, top = Math.min(H - 10f, (H + h) / 2f);
        skillsRect[0] = x; skillsRect[1] = top - h; skillsRect[2] = w; skillsRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2f);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Skills", x + 12, top - 12);
        closeButton(skillsCloseRect, x + w - 34, top - 32);
        game.font.getData().setScale(1.4f);
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, fillSlot >= 0 ? "Tap a learned skill to put it on key " + (fillSlot + 1) + "."
                : pickedSkill == null ? "Pick a learned skill, then a key below."
                : "Now click a key for " + pickedSkill.displayName + ".", x + 110, top - 18);
        float y0 = top - 52;
        for (int i = 0; i < mine.size(); i++) {
            Skill s = mine.get(i);
            // Column-major order: with 13 skills there are 2 columns of 7 rows, and i = 7 starts
            // column 1 at row 0.
            int col = i / rows, row = i % rows;
            boolean has = learnedSkills.contains(s);
            Islands.Island where = Islands.get(s.trainerIsland());
            String right = has ? "learned" : "Trainer: "
                    + (where == null ? "?" : where.name.split(" ")[0]) + ", " + s.price() + "g";
            float rw = cols > 1 ? colW - 10f : w - 20f;
            float[] r = {x + 10 + col * colW, y0 - (row + 1) * (rowH + 4) + 4, rw, rowH};
            skillRow(r[0], r[1], r[2], r[3], s, has, s == pickedSkill, right,
                has ? new Color(0.5f, 1f, 0.5f, 1f) : new Color(1f, 0.8f, 0.4f, 1f));
            // Rect and skill are added together, so index i in skillRowRects always belongs to
            // index i in skillRowSkills.
            skillRowRects.add(r); skillRowSkills.add(s);
        }
        // hotkey slots below the list
        float y = y0 - rows * (rowH + 4f);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Hotbar (keys 1-5)    click a key to empty it", x + 12, y - 8);
        game.font.getData().setScale(1.0f);
        // Five 48-unit slots with 8-unit gaps span 272 units, centred in the panel.
        float sx = x + (w - (5 * (slotS + 8) - 8)) / 2f, sy = y - 26 - slotS;
        for (int i = 0; i < 5; i++) {
            float[] r = bookSlotRects[i];
            r[0] = sx + i * (slotS + 8); r[1] = sy; r[2] = slotS; r[3] = slotS;
            game.batch.setColor(0.14f, 0.14f, 0.2f, 1f);
            game.batch.draw(game.white, r[0], r[1], slotS, slotS);
            Texture icon = hotbar[i] == null ? null : game.art.skillIcon(hotbar[i]);
            if (icon != null) { game.batch.setColor(Color.WHITE); game.batch.draw(icon, r[0], r[1], slotS, slotS); }
            // All slots outline in gold while a skill is picked, since the next slot click places
            // it.
            game.batch.setColor(pickedSkill != null ? Color.GOLD : new Color(0.45f, 0.45f, 0.6f, 1f));
            rectOutline(r[0], r[1], slotS, slotS, pickedSkill != null ? 2f : 1f);
            game.font.getData().setScale(0.75f);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, hotKeyName(i), r[0] + 3, r[1] + slotS - 3);
            game.font.getData().setScale(1.0f);
        }
        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "J, Esc or X: close", x + w - 120, top - h + 14);
        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    private void drawTrainer() {
        Arrays.fill(trainerRect, 0);
        trainerRowRects.clear(); trainerRowSkills.clear();
        Arrays.fill(trainerCloseRect, 0);
        if (!trainerOpen) return;
        Avatar me = avatars.get(myId);
        Avatar npc = avatars.get(trainerNpcId);
        // A trainer whose NPC or own avatar is gone closes itself instead of drawing.
        if (me == null || npc == null) { trainerOpen = false; return; }
        if (Math.max(Math.abs(me.tileX - npc.tileX), Math.abs(me.tileY - npc.tileY)) > 4) {
            trainerOpen = false; // walked away
            return;
        }
        List<Skill> teach = new ArrayList<>();
        if (trainerGod != null) {
            teach.addAll(godSkills(trainerGod, me.cls));
        } else {
            for (Skill s : Skill.of(me.cls)) {
                // An island trainer offers only this class's skills whose trainerIsland matches.
                if (s.trainerIsland() == trainerIsland) teach.add(s);
            }
        }
        // More than 7 teachable skills switch to two columns.
        int cols = teach.size() > 7 ? 2 : 1;
        int rows = (teach.size() + cols - 1) / cols;
        float rowH = cols > 1 ? 42f : 48f;
        float colW = 450f;
        float w = cols > 1 ? 20f + cols * colW + 10f : 470f;
        float h = 92f + rows * (rowH + 6f) + 40f;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float x = (W - w) / 2f, top = (H + h) / 2f + 40f;
        trainerRect[0] = x; trainerRect[1] = top - h; trainerRect[2] = w; trainerRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2f);
        Islands.Island isl = Islands.get(trainerIsland);
        game.font.getData().setScale(1.3f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, trainerGod != null ? trainerGod.displayName + " - the gods' skills"
            : "Skill Trainer" + (isl == null ? "" : " - " + isl.name), x + 12, top - 12);
        closeButton(trainerCloseRect, x + w - 34, top - 32);
        game.font.getData().setScale(1.3f);
        game.font.getData().setScale(0.8f);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, "Stronger skills are taught on the islands further out."
            + "  You have " + Protocol.shortNum(gold) + " gold.", x + 12, top - 44);
        game.font.getData().setScale(1.0f);

        float y = top - 62;
        for (int i = 0; i < teach.size(); i++) {
            Skill s = teach.get(i);
            int col = i / rows, row = i % rows;
            // y is recomputed from the row each pass, so columns line up. It is reset after the
            // loop for the empty-list text.
            y = top - 62 - row * (rowH + 6f);
            boolean has = learnedSkills.contains(s);
            // Level gates the row's brightness and label. Gold only changes the colour.
            boolean canLevel = level >= s.level;
            boolean canPay = gold >= s.price();
            String right = has ? "learned"
                : !canLevel ? "needs level " + s.level
                : (s.price() == 0 ? "LEARN (free)" : "LEARN " + s.price() + "g");
            Color rc = has ? new Color(0.5f, 1f, 0.5f, 1f)
                : (canLevel && canPay ? Color.GOLD : new Color(1f, 0.5f, 0.45f, 1f));
            float[] r = {x + 10 + col * colW, y - rowH, cols > 1 ? colW - 10f : w - 20f, rowH};
            skillRow(r[0], r[1], r[2], r[3], s, has || canLevel, false, right, rc);
            // Only learned rows are left out of the click lists. Rows lacking level or gold still
            // go in, and rect and skill stay paired by index.
            if (!has) { trainerRowRects.add(r); trainerRowSkills.add(s); } // learned rows don't click
        }
        y = top - 62 - rows * (rowH + 6f);
        if (teach.isEmpty()) {
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, "Nothing for your class here.", x + 12, y - 10);
        }
        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click a skill to learn it.   Esc: close", x + 12, top - h + 16);
        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** One announcement, fading in from the top and out again. */
    private void drawAnnouncement(float delta) {
        if (announcements.isEmpty()) return;
        Announcement a = announcements.get(0);
        a.age += delta;
        // Each announcement lives 6 seconds. Only the head ages, so queued ones wait their turn.
        if (a.age >= ANNOUNCE_SECONDS) { announcements.remove(0); return; }
        // Fades in over 0.35 s and out over the last 0.6 s. At age 5.7, out = 0.3 / 0.6 = 0.5, so
        // alpha is 0.5.
        float in = Math.min(1f, a.age / 0.35f);
        float out = Math.min(1f, (6f - a.age) / 0.6f);
        float alpha = Math.min(in, out);
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();

        String line1 = "RARE DROP!";
        String line2 = a.player + " found " + a.item.name + " (level " + a.item.level + ")";
        // Picks "an" when the creature name starts with a vowel letter. The name must not be
        // empty, or charAt(0) throws.
        String line3 = "from " + (("AEIOU".indexOf(Character.toUpperCase(a.creature.charAt(0))) >= 0) ? "an " : "a ") + a.creature;
        game.font.getData().setScale(1.15f);
        layout.setText(game.font, line2);
        // At least 360 wide; otherwise the text width plus 110 for the icon and margins.
        float w = Math.max(360f, layout.width + 110f);
        float h = 92f;
        float x = (W - w) / 2f;
        // The banner slides down 30 units while it fades in, then stays at H - 150.
        float y = H - 150f + (1f - in) * 30f;

        game.batch.setColor(0.08f, 0.05f, 0.02f, 0.9f * alpha);
        game.batch.draw(game.white, x, y, w, h);
        // pulse swings between 0.5 and 1.0, about one cycle per second (6 rad/s).
        float pulse = 0.75f + 0.25f * MathUtils.sin(time * 6f);
        game.batch.setColor(1f, 0.8f * pulse + 0.1f, 0.25f, alpha);
        rectOutline(x, y, w, h, 2f);
        rectOutline(x + 4, y + 4, w - 8, h - 8, 1f);

        game.batch.setColor(1f, 0.85f, 0.35f, 0.25f * alpha * pulse);
        game.batch.draw(game.white, x + 14, y + 14, 64, 64);
        Texture icon = game.art.item(a.item.id);
        if (icon != null) {
            game.batch.setColor(1f, 1f, 1f, alpha);
            drawItemIcon(a.item.id, x + 14, y + 14, 64);
        }

        game.font.getData().setScale(1.45f);
        game.font.setColor(1f, 0.85f, 0.3f, alpha);
        game.font.draw(game.batch, line1, x + 92, y + h - 12);
        game.font.getData().setScale(1.05f);
        game.font.setColor(1f, 1f, 1f, alpha);
        game.font.draw(game.batch, line2, x + 92, y + h - 44);
        game.font.setColor(0.85f, 0.85f, 0.75f, alpha);
        game.font.draw(game.batch, line3, x + 92, y + h - 64);

        game.font.getData().setScale(1.0f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    // music track per island id
    private static final String[] ISLAND_MUSIC = {null, "haven", "mirefen", "sunscar", "frostpeak", "emberfall",
            "shadowmere", "dragonspire", "sunscar"};

    private int labIsland(int x, int y) {
        if (zoneFloor >= 0) {
            return 0;
        }
        // Floors 0 and above give 0. Below ground, island 8 at floor -2 or deeper gives 9, and any
        // other case gives the zone island.
        return zoneIsland == 8 && zoneFloor <= -2 ? 9 : zoneIsland;
    }

    /** Whether another avatar stands on a hidden tile below ground and is not revealed. */
    private boolean concealed(Avatar a) {
        // Only applies below ground, is switched off by revealed, and never hides the player's own
        // avatar.
        return zoneFloor < 0 && !revealed && a.id != myId && MapData.isHidden(map.get(a.tileX, a.tileY));
    }

    // ---- the Codex ----
    /** A codex row: the species plus where it was found (lab/rank; lab == null = overworld),
     *  with k being the creature's slot in the lab (negative = boss -(k+1); TYPHON_ROW =
     *  Tartarus's Typhon). */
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
            if (d > HEAR_RANGE) return;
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
                    float ox = MathUtils.random(-s.radius, s.radius) * 32,
                          oy = MathUtils.random(-s.radius, s.radius) * 32;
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
            float ox = MathUtils.random(-radius, radius) * 32,
                  oy = MathUtils.random(-radius, radius) * 32;
            Effect fall = new Effect(2, x + ox, y + oy + 140, x + ox, y + oy, c, 0.32f);
            // A random delay of up to 0.45 s spreads the strikes over time.
            fall.t = -MathUtils.random(0f, 0.45f); // staggered start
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
            if (Protocol.KIND_PORTAL.equals(a.kind)
                    && Math.abs(a.tileX - x) <= 1 && Math.abs(a.tileY - y) <= 1) return true;
        }
        return false;
    }

    private void drawAvatars() {
        // z-sort: farther (higher y) first, nearer drawn on top.
        List<Avatar> sorted = new ArrayList<>(avatars.values());
        sorted.sort((p, q) -> {
            // Sorts by descending drawY, so rows higher on the map are drawn first and nearer ones
            // paint over them. On a tie, Boolean.compare puts false first, so a portal (negated
            // test false) sorts ahead of everything else on that row and ends up behind it.
            int c = Float.compare(q.drawY, p.drawY);
            if (c != 0) return c;
            // tie: portals draw behind other avatars on the same row
            return Boolean.compare(!Protocol.KIND_PORTAL.equals(p.kind), !Protocol.KIND_PORTAL.equals(q.kind));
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
            Texture portal = Protocol.KIND_PORTAL.equals(a.kind) ? game.art.portalFrame(time) : null;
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
                if (a.kind.equals(Protocol.KIND_GUIDE) && questStep < 4) {
                    boolean ready = questProgress >= Quests.GOAL[questStep];
                    nf.getData().setScale(ns * 1.8f);
                    float bob = MathUtils.sin(time * 4) * 2; // cute idle float
                    drawOutlined(nf, ready ? "?" : "!", cx, top + 44 + bob,
                            ready ? new Color(0.4f, 1f, 0.4f, 1f) : Color.GOLD);
                    nf.getData().setScale(ns);
                }
                drawOutlined(nf, a.kind.equals(Protocol.KIND_GUIDE) ? "(click to talk)"
                : a.kind.equals(Protocol.KIND_CHEST) ? "(click to open)"
                : a.kind.equals(Protocol.KIND_TRAINER) ? "(click to learn skills)"
                : a.kind.equals(Protocol.KIND_PORTAL) ? "(walk in to travel)"
                : a.kind.startsWith(Protocol.KIND_GOD_PREFIX) ? "(click to pray)"
                : Protocol.isShopKind(a.kind) ? "(click to trade)"
                : a.kind.equals(Protocol.KIND_STORE) ? "(click for storage)"
                : a.kind.equals(Protocol.KIND_DUNGEON) ? "(click for dungeons)"
                : a.kind.equals(Protocol.KIND_GUILD) ? "(click for guilds)"
                : a.kind.equals(Protocol.KIND_TRADE) ? "(click for help)" : "(click to travel)", cx, top + 26,
                        new Color(0.8f, 0.8f, 0.8f, 1f));
            } else {
                // GM names are shown without a level.
                String label = (a.isPlayer() && isGmName(a.name)) ? a.name : a.name + " [" + a.level + "]";
                if (a.isPlayer() && a.guildTag != null && !a.guildTag.isEmpty())
                    label = "[" + a.guildTag + "] " + label;
                Color color = a.isPlayer() && isGmName(a.name) ? GM_NAME_COLOR
                        : a.id == myId ? Color.GOLD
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
                        game.batch.setColor(Color.WHITE);
                        game.batch.draw(sk, left - afkW - 16, top + 1, 13, 13);
                    }
                }
                if (a.title != null) {
                    nf.getData().setScale(ns * 0.9f);
                    drawOutlined(nf, "<" + a.title.text + ">", cx, top + 24, Color.valueOf(a.title.color));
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

    private List<CodexCreature> codexCreatures;
    private static final int TYPHON_ROW = Integer.MIN_VALUE;  // bestiary sentinel (Typhon slot)

    // itemId -> names of those that drop it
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

    // Target box geometry.
    private static final float TARGET_RIB = 200f, TARGET_CW = 300f, TARGET_CH = 96f;

    private void drawFloaters() {
        // Floater text scales with the chat size but never drops below 0.85.
        game.font.getData().setScale(Math.max(chatSizeInWorld() * 1.15f, FLOAT_MIN_SCALE));
        for (FloatText f : floaters) {
            Color c = new Color(f.color);
            // Life starts at 1.2 s, so a floater stays fully opaque for 0.8 s and then fades out
            // over its last 0.4 s.
            c.a = MathUtils.clamp(f.life / 0.4f, 0f, 1f);
            drawOutlined(f.text, f.x, f.y + 16f, c);
        }
        game.font.getData().setScale(1f);
    }

    private void drawOutlinedLeft(BitmapFont f, String text, float x, float y, Color color) {
        layout.setText(f, text);
        // The centering overload is reused: shifting by half the width makes the text start at x.
        drawOutlined(f, text, x + layout.width / 2f, y, color);
    }

    private void drawOutlined(String text, float cx, float y, Color color) {
        drawOutlined(game.font, text, cx, y, color);
    }

    /** Draw text centered at cx, with a 1px black outline so it reads on any background. */
    private void drawOutlined(BitmapFont f, String text, float cx, float y, Color color) {
        layout.setText(f, text);
        // x is rounded to a whole unit so the 1-unit outline offsets stay even on both sides.
        float x = Math.round(cx - layout.width / 2f);
        // The outline alpha follows the text alpha, so fading text fades its outline too.
        f.setColor(0f, 0f, 0f, 0.85f * color.a);
        f.draw(game.batch, text, x - 1f, y); f.draw(game.batch, text, x + 1f, y);
        f.draw(game.batch, text, x, y - 1f); f.draw(game.batch, text, x, y + 1f);
        f.setColor(color);
        f.draw(game.batch, text, x, y);
        // The font is left white so later draws don't inherit this color.
        f.setColor(Color.WHITE);
    }

    private void drawUi() {
        uiView.apply();
        game.batch.setProjectionMatrix(uiView.getCamera().combined);
        game.batch.begin();
        float H = uiView.getWorldHeight();
        float pad = 8f;
        // Both resets run every frame, so reopening a window never shows a stale slot fill or
        // stale kill details.
        if (!skillsOpen) fillSlot = -1; // the panel closed — drop any pending bar-slot fill
        if (!killsOpen) killDetail = null; // the kills window closed — drop its detail too

        // On a portrait touch screen, re-frame the play square.
        if (portraitTouch()) framePlaySquare();

        // --- Local player bar (top-left) ---
        Avatar me = avatars.get(myId);
        if (me != null) {
            float w = 220f, d = 16f;
            game.batch.setColor(0f, 0f, 0f, 0.5f);
            game.batch.draw(game.white, pad, H - pad - 110f - d, w, 110f + d);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, me.name, pad * 2f, H - pad * 2f);
            game.font.getData().setScale(0.8f);
            game.font.setColor(0.85f, 0.85f, 0.95f, 1f);
            game.font.draw(game.batch, me.cls.displayName + "   Lv " + level, pad * 2f, H - pad * 2f - 17f);
            game.font.getData().setScale(1f);
            game.font.setColor(1f, 0.85f, 0.2f, 1f);
            // Gold is shown short-scaled so a large sum keeps the line short.
            game.font.draw(game.batch, Protocol.shortNum(gold) + " gold", pad * 2f, H - pad - 92f - d);
            // An active god blessing: a status line with the minutes left.
            if (blessingGod != null && blessingEndsAt > time) {
                game.font.getData().setScale(0.8f);
                game.font.setColor(1f, 0.88f, 0.5f, 1f);
                game.font.draw(game.batch, blessingGod.displayName + ": " + blessingGod.blessing + " ("
                        + (int) Math.ceil((blessingEndsAt - time) / 60f) + "m)", pad * 2f, H - pad - 112f - d);
                game.font.setColor(Color.WHITE);
            }
            drawBar(pad * 2f, H - pad - 42f - d, w - pad * 2f, 14f, (float) me.hp / me.maxHp, new Color(0.8f, 0.15f, 0.15f, 1f), "HP " + Protocol.shortNum(me.hp) + " / " + Protocol.shortNum(me.maxHp));
            // maxMana is floored at 1 so a zero maximum can't divide by zero.
            drawBar(pad * 2f, H - pad - 58f - d, w - pad * 2f, 12f, (float) mana / Math.max(1, maxMana), new Color(0.2f, 0.4f, 0.95f, 1f), "MP " + mana + " / " + maxMana);
            // With no next threshold (xpNext <= 0) the bar is drawn full and labelled MAX LEVEL.
            drawBar(pad * 2f, H - pad - 74f - d, w - pad * 2f, 12f, xpNext <= 0 ? 1f : (float) xp / xpNext, new Color(0.85f, 0.65f, 0.1f, 1f), xpNext <= 0 ? "MAX LEVEL" : "XP " + Protocol.shortNum(xp) + " / " + Protocol.shortNum(xpNext));
        }

        // --- Target window (top-center) ---
        Avatar t = avatars.get(targetId);
        // On a portrait touch screen the target has its own HUD. Nulling t stops the standard
        // window below from drawing it a second time.
        if (t != null && t.hp > 0 && portraitTouch()) { drawTargetHud(t, pad); t = null; }
        else {
            // Target box beside the mini map; without the mini map the plain target window stands in.
            Avatar t2 = t;
            if (t2 != null && t2.hp > 0 && minimap != null) {
                float w = TARGET_CW, h = TARGET_CH;
                // The box's right edge sits TARGET_RIB + 28 units left of uiWidth().
                float right = uiWidth() - 10f - TARGET_RIB - 18f;
                drawTargetBox(t2, right - w, H - 28f - h, w, h);
                t = null; // don't double-draw the standard target window
            }
        }
        if (t != null) {
            float w = 200f, x = (uiView.getWorldWidth() - w) / 2f;
            game.batch.setColor(0f, 0f, 0f, 0.5f);
            game.batch.draw(game.white, x, H - pad - 44f, w, 44f);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(1f, 0.6f, 0.55f, 1f);
            game.font.draw(game.batch, "Target: " + t.name + " [" + t.level + "]", x + pad, H - pad * 2f);
            drawBar(x + pad, H - pad - 38f, w - pad * 2f, 12f, (float) t.hp / t.maxHp, new Color(0.8f, 0.15f, 0.15f, 1f), Protocol.shortNum(t.hp) + " / " + Protocol.shortNum(t.maxHp));
        }

        // --- Chat log + input (bottom-left) ---
        if (Touch.on()) {
            drawChatPortrait(pad); // the touch layout draws its own chat
        } else {
        float lineH = 18f, w = 480f;
        game.font.getData().setScale(0.9f);
        // Nine lines of 18 units plus padding: 9 * 18 + 16 = 178 units tall.
        float boxH = 9 * lineH + pad * 2;
        game.batch.setColor(0f, 0f, 0f, 0.45f);
        game.batch.draw(game.white, pad, pad, w, boxH);
        game.batch.setColor(Color.WHITE);

        // Global / Private / Party / Guild tabs above the chat box; an unread tab blinks.
        float tabW = 96f, tabH = 22f, tabY = pad + boxH;
        for (ChatTab tab : ChatTab.values()) {
            // Tabs are 96 wide with a 4-unit gap, so each one starts 100 units after the previous
            // in enum order.
            float tx = pad + tab.ordinal() * (tabW + 4f);
            float[] r = chatTabRects[tab.ordinal()];
            // Tab hit rects {x, y, w, h} are refreshed every frame, so they follow any resize.
            r[0] = tx; r[1] = tabY; r[2] = tabW; r[3] = tabH;
            boolean on = tab == chatTab;
            // The active tab never shows as unread, even when its flag is set.
            boolean unread = chatUnread[tab.ordinal()] && !on;
            // Leave the highlight opaque-ish so an active tab reads as raised against the chat
            // panel; inactive tabs sink slightly.
            game.batch.setColor(on ? new Color(0f, 0f, 0f, 0.70f) : new Color(0f, 0f, 0f, 0.35f));
            game.batch.draw(game.white, tx, tabY, tabW, tabH);
            // An amber strip on the active tab so it's readable at a glance.
            if (on) { game.batch.setColor(1f, 0.8f, 0.3f, 1f); game.batch.draw(game.white, tx, tabY + tabH - 2f, tabW, 2f); }
            game.batch.setColor(Color.WHITE);
            Color tc = on ? Color.GOLD
                    : (unread && ((int) (time * 2) % 2 == 0) ? new Color(0.5f, 1f, 0.6f, 1f) : Color.LIGHT_GRAY);
            game.font.setColor(tc);
            layout.setText(game.font, tab.label + (unread ? " *" : ""));
            game.font.draw(game.batch, tab.label + (unread ? " *" : ""), tx + (tabW - layout.width) / 2f, tabY + 16f);
        }

        Color lineColor = (chatTab == ChatTab.PARTY) ? new Color(0.55f, 0.85f, 1f, 1f)
                : (chatTab == ChatTab.PRIVATE) ? new Color(1f, 0.6f, 0.9f, 1f) : Color.WHITE;
        float y = pad + boxH - pad;
        for (String line : chatLogs.get(chatTab)) {
            // Lines starting with "* " are context lines and are always grey, whatever the tab
            // color.
            game.font.setColor(line.startsWith("* ") ? Color.LIGHT_GRAY : lineColor); // "* " = context, grey
            game.font.draw(game.batch, line, pad * 2f, y);
            y -= lineH;
        }
        // The input or hint line sits at the bottom of the box, below the log.
        y = pad * 2f + lineH - 4f;
        if (typing) {
            boolean caret = (int) (time * 2) % 2 == 0;
            String who = chatTab == ChatTab.PARTY ? "Party: "
                    : (chatTab == ChatTab.PRIVATE ? (whisperTo == null ? "To ?: " : "To " + whisperTo + ": ") : "Say: ");
            game.font.setColor(chatTab == ChatTab.GLOBAL ? Color.YELLOW : lineColor);
            game.font.draw(game.batch, who + chatInput + (caret ? "_" : ""), pad * 2f, y);
        } else if (Touch.on()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Tap: walk or attack   Hold: options   Drag a list: scroll", pad * 2f, y);
        } else {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, keys().name(Keybinds.Action.TARGET) + ": attack  "
                    + keys().name(Keybinds.Action.POTION) + ": potion  "
                    + keys().name(Keybinds.Action.ITEMS) + ": items  "
                    + keys().name(Keybinds.Action.MAP) + ": map  Enter: chat  Click: walk", pad * 2f, y);
        }
        }
        game.font.setColor(Color.WHITE);
        game.font.getData().setScale(1f);

        // --- Party panel (top-left, under the player bar) ---
        drawPartyPanel(pad, H - pad - 134f);

        // --- Skill bar ---
        if (!portraitTouch()) drawSkillBar();

        drawInvite();
        drawFriendRequest();

        // --- Inventory panel ---
        if (panelOpen) drawPanel(); else Arrays.fill(panelRect, 0f);

        // --- Shop / travel / storage / dungeon window ---
        if (window == Window.SHOP) drawShop();
        else if (window == Window.TRAVEL) drawTravel();
        else if (window == Window.STORAGE) drawStorage();
        else if (window == Window.DUNGEON) drawDungeonWindow();
        else Arrays.fill(windowRect, 0f);

        // Trade request + trade window (own states).
        drawTrade();
        // The dungeon run tracker.
        drawDungeonHud();

        // Mini map + expanded map; portrait touch layouts show only the expanded map.
        if (map != null && minimap != null) {
            // The expanded map takes priority. The mini map is skipped on portrait touch screens.
            if (bigMap) drawBigMap(); else if (!portraitTouch()) drawMinimap();
        }

        // Touch controls.
        if (portraitTouch()) drawPortraitControls();
        else if (Touch.on()) drawLandscapeControls();
        if (statsOpen) drawStats(); else Arrays.fill(statsRect, 0f);
        if (ranksOpen) drawRanks(); else Arrays.fill(ranksRect, 0f);
        if (killsOpen) drawKills(); else Arrays.fill(killsRect, 0f);
        if (friendsOpen) drawFriends(); else Arrays.fill(friendsRect, 0f);
        if (codexOpen) drawCodex(); else Arrays.fill(codexRect, 0f);
        if (titlesOpen) drawTitles(); else Arrays.fill(titlesRect, 0f);
        if (guildOpen) drawGuild(); else Arrays.fill(guildRect, 0f);
        if (whoOpen) drawWho(); else Arrays.fill(whoRect, 0f);
        drawQuestTracker();
        if (questOpen) drawQuest(); else Arrays.fill(questRect, 0f);
        drawInspect();
        drawAsk();
        drawTeleportButton();
        drawMenuBar();
        drawUpdateNotice();
        drawBagWindow();
        drawSkillBook();
        drawTrainer();
        drawGod();
        drawPortalWindow();
        drawSkillInfo();
        drawDragged();
        // Modal prompts above everything so they can't be missed.
        drawLogoutAsk();
        drawAfkModeTag();
        drawCharSettings();
        drawNewsPopup();
        drawNews();
        drawGoldTransfer();
        // The announcement overlay.
        drawAnnouncement(frameDelta);

        if (infoItem != null) drawInfoBox();
        if (!menuLabels.isEmpty()) drawMenu();
        // The settings popups, with the mouse in UI coordinates.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        settings.draw(uiView.getWorldWidth(), uiView.getWorldHeight(), tmp.x, tmp.y);

        // The batch is ended before the banners because drawPzBanner, and drawCenteredUi beside
        // it, begin their own batch. Nesting begin() would throw.
        game.batch.end();

        // Death / level-up banners sit above the whole HUD.
        if (deathBanner > 0f) {
            // Capping alpha at 1 keeps a banner solid while its timer is above one second and
            // fades it over the last second.
            drawCenteredUi("You died!", Color.RED, Math.min(1f, deathBanner));
        } else if (levelBanner > 0f) {
            drawCenteredUi("Level " + level + "!", Color.GOLD, Math.min(1f, levelBanner));
        }
        // Protection-zone crossing notice (yields to the death banner).
        if (pzBanner > 0f && deathBanner <= 0f) {
            drawPzBanner(Math.min(1f, pzBanner));
        }
    }

    /** Protection-zone crossing notice: big green "Protection zone!" entering, orange
     *  "You left the protection zone." leaving. */
    private void drawPzBanner(float alpha) {
        uiView.apply();
        game.batch.setProjectionMatrix(uiView.getCamera().combined);
        game.batch.begin();
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        String big = pzEntered ? "Protection zone!" : "You left the protection zone.";
        String small = pzEntered ? "Creatures can't hurt you, and you can't attack." : "You can fight again.";
        Color c = pzEntered ? new Color(0.45f, 1f, 0.6f, alpha) : new Color(1f, 0.75f, 0.4f, alpha);
        float y = H * 0.74f;
        // The big line is measured at its own scale, and the scale is reset before the small line
        // is measured. layout.width depends on the current scale.
        game.font.getData().setScale(pzEntered ? 2f : 1.4f);
        layout.setText(game.font, big);
        float x = (W - layout.width) / 2f;
        game.font.setColor(0f, 0f, 0f, 0.8f * alpha);
        // The shadow is offset 2 units for the big line and 1 unit for the small one.
        game.font.draw(game.batch, big, x + 2f, y - 2f);
        game.font.setColor(c);
        game.font.draw(game.batch, big, x, y);
        game.font.getData().setScale(1f);
        layout.setText(game.font, small);
        x = (W - layout.width) / 2f;
        y -= pzEntered ? 38f : 30f;
        game.font.setColor(0f, 0f, 0f, 0.8f * alpha);
        game.font.draw(game.batch, small, x + 1f, y - 1f);
        game.font.setColor(1f, 1f, 1f, alpha);
        game.font.draw(game.batch, small, x, y);
        game.font.setColor(Color.WHITE);
        game.batch.end();
    }

    // ===== Server news board ============================================

    /** The newest post id this client has seen (persisted). */
    private int newsSeen() {
        // A missing or unparseable preference reads as 0, so every post with a positive id counts
        // as unread on a fresh install.
        return Protocol.toInt(Gdx.app.getPreferences(MyWorldGame.SETTINGS)
                .getString("newsSeen", "0"), 0);
    }

    private int newestNewsId() {
        int max = 0;
        // An id that won't parse counts as 0. An empty board gives 0, which is never above the
        // stored value, so it is never unread.
        for (String[] n : news) max = Math.max(max, Protocol.toInt(n[0], 0));
        return max;
    }

    private boolean newsUnread() {
        return newestNewsId() > newsSeen();
    }

    /** Opens the reader; reading marks everything as seen. */
    private void openNews() {
        newsOpen = true;
        newsEdit = false;
        newsScroll = 0f;
        // -1 means no delete confirmation is pending.
        newsDeleteAsk = -1;
        closeMenu();
        typing = false;
        if (newsUnread()) {
            Preferences prefs = Gdx.app.getPreferences(MyWorldGame.SETTINGS);
            prefs.putString("newsSeen", String.valueOf(newestNewsId()));
            // flush() writes the preference to storage. Without it the seen marker could be lost
            // and the board would show as unread again.
            prefs.flush();
        }
    }

    /** Pure: the next patch-name suggestion, numeric after the last digits - "Patch 1.09"
     *  -> "Patch 1.10". No parseable number -> "Patch 1.00". */
    static String nextPatchName(String last) {
        // Blank or null input, or a name with no major.minor pair, yields "Patch 1.00". Only the
        // last pair in the name is bumped; text around it is kept.
        if (last == null || last.isBlank()) return "Patch 1.00";
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(last);
        String found = null;
        while (m.find()) found = m.group(); // the last major.minor in the name
        if (found == null) return "Patch 1.00";
        int dot = found.indexOf('.');
        int major = Integer.parseInt(found.substring(0, dot));
        String minorText = found.substring(dot + 1);
        // The minor part keeps its digit count: "1.09" steps to "1.10", and "3.9" steps to "4.0",
        // not "3.10".
        int digits = minorText.length();
        int minor = Integer.parseInt(minorText) + 1;
        // A minor that no longer fits its width carries into the major, so 99 + 1 = 100 >= 10^2
        // turns "1.99" into "2.00".
        if (minor >= Math.pow(10, digits)) { // 1.99 -> 2.00
            major++;
            minor = 0;
        }
        // The zero-padded format restores leading zeros, so minor 1 at width 2 prints as "01".
        String next = major + "." + String.format("%0" + digits + "d", minor);
        // lastIndexOf lands on the same occurrence the loop found, so a repeated pair like "1.09
        // (1.09)" is replaced in its last place only.
        int at = last.lastIndexOf(found);
        return last.substring(0, at) + next + last.substring(at + found.length());
    }

    /** Opens the compose editor with the next patch name after the newest post's. */
    private void openNewsEditor() {
        newsEdit = true;
        newsError = "";
        newsPatch.setLength(0);
        // The list is oldest first, so the last entry is the newest post. An empty board passes
        // null and gets "Patch 1.00".
        newsPatch.append(nextPatchName(news.isEmpty() ? null : news.get(news.size() - 1)[1]));
        newsTitle.setLength(0);
        newsText.setLength(0);
        // The patch field is prefilled, so focus starts on the title.
        newsField = 1; // focus the title
    }

    private StringBuilder newsBox() {
        return newsField == 0 ? newsPatch : (newsField == 1 ? newsTitle : newsText);
    }

    private void newsPost() {
        String patch = newsPatch.toString().trim(), title = newsTitle.toString().trim(), text = newsText.toString().trim();
        // Checks run patch first, then title, and focus jumps to the first empty field so the user
        // can type straight into it.
        if (patch.isEmpty()) {
            newsError = "Type the patch name, like Patch 1.01.";
            newsField = 0;
        } else if (title.isEmpty()) {
            newsError = "Type a title.";
            newsField = 1;
        } else {
            // Body newlines are sent as a backslash and "n" so the body goes out as a single
            // field. The body itself may be empty.
            conn.send("NEWS", "post", patch, title, text.replace("\n", "\\n"));
            newsEdit = false;
            newsScroll = 0f;
        }
    }

    private void newsKey(int keycode) {
        boolean enter = (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER);
        StringBuilder box = newsBox();
        if (keycode == Input.Keys.ESCAPE) {
            newsEdit = false;
        } else if (keycode == Input.Keys.TAB) {
            // Tab cycles patch, then title, then body, then back to patch.
            newsField = (newsField + 1) % 3;
        } else if (enter) {
            // The 590 cap here matches newsType's body limit, so Enter can't push the body past
            // what typing allows.
            if (newsField < 2) newsField++; // the single-line fields step to the next one
            else if (newsText.length() < 590) newsText.append('\n');
        } else if (keycode == Input.Keys.BACKSPACE) {
            if (box.length() > 0) box.setLength(box.length() - 1);
        } else if (keycode == Input.Keys.V
                && (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT))) {
            String clip = Gdx.app.getClipboard().getContents();
            if (clip != null) {
                // Stripping '\r' turns CRLF pastes into single newlines.
                for (char c : clip.replace("\r", "").toCharArray()) {
                    // Newlines live in the body only; single-line fields paste flat.
                    if (c == '\n' && newsField == 2 && newsText.length() < 590) newsText.append('\n');
                    else newsType(c);
                }
            }
        }
    }

    private void newsType(char c) {
        // Control characters, DEL and tab are dropped, including '\n'. Body newlines only come
        // from Enter or paste.
        if (c < 32 || c == 127 || c == '\t') return;
        // Per-field length caps: patch 24, title 60, body 590. A character past the cap is dropped
        // silently.
        int max = newsField == 0 ? 24
                : (newsField == 1 ? 60 : 590);
        StringBuilder box = newsBox();
        if (box.length() < max) box.append(c);
        // Any keystroke clears the last validation message, even one that was rejected.
        newsError = "";
    }

    /* ---------------- world news ---------------- */

    // A click while the news panel is open.  In edit mode the editor
    // takes it all.
    private void newsClick(float x, float y) {
        // In edit mode the editor covers the panel, so the early return keeps clicks from reaching
        // panel buttons underneath.
        if (newsEdit) {
            if (inside(newsPostRect, x, y)) {
                newsPost();
            } else if (inside(newsCancelRect, x, y)) {
                newsEdit = false;
            } else {
                // The three boxes follow the order of newsField: patch, title, text.
                for (int i = 0; i < 3; i++) {
                    if (inside(newsFieldRects[i], x, y)) {
                        newsField = i;
                    }
                }
            }
            return;
        }
        // Close and New lie inside the panel, so they must be tested before the off-panel check
        // and the delete buttons.
        if (inside(newsCloseRect, x, y)) {
            newsOpen = false;
        } else if (isGm() && inside(newsNewRect, x, y)) {
            openNewsEditor();
        } else if (!inside(newsRect, x, y)) {
            newsOpen = false;        // clicking off the panel closes it
        } else {
            // Only delete buttons registered in the last drawn frame can match.
            for (int i = 0; i < newsDelRects.size(); i++) {
                if (inside(newsDelRects.get(i), x, y)) {
                    int id = newsDelIds.get(i);
                    // deleting takes two clicks: the first asks, the
                    // second sends the request
                    if (newsDeleteAsk == id) {
                        conn.send("NEWS", "delete", id);
                        newsDeleteAsk = -1;
                    } else {
                        // newsDeleteAsk holds the id waiting for its second click; -1 means none.
                        newsDeleteAsk = id;
                    }
                    return;
                }
            }
            // A click anywhere else in the panel cancels a pending delete.
            newsDeleteAsk = -1;
        }
    }

    // Break text into lines no wider than the given pixel width.  The
    // current font scale is in force while measuring.
    private List<String> wrapText(String text, float width) {
        List<String> out = new ArrayList<>();
        // The limit of -1 keeps trailing empty paragraphs, so text ending in a newline gives an
        // empty last line. An empty paragraph also yields one empty line, since splitting "" on
        // spaces gives one empty word.
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String trial = line.length() == 0 ? word : line + " " + word;
                layout.setText(game.font, trial);
                // A first word is kept even when it is already too wide; the letter-breaking loop
                // below splits it.
                if (layout.width > width && line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(trial);
                }
                // a single word can be wider than the line, so breaking has
                // to reach the letters as well as the spaces
                layout.setText(game.font, line);
                while (layout.width > width && line.length() > 1) {
                    int cut = line.length() - 1;
                    // The cut never goes below one character, so every pass removes at least one
                    // letter and the loop always ends. Example: if five letters fit, a
                    // twelve-letter word becomes 5, 5 and then 2.
                    while (cut > 1) {
                        layout.setText(game.font, line.substring(0, cut));
                        if (layout.width <= width) {
                            break;
                        }
                        cut--;
                    }
                    out.add(line.substring(0, cut));
                    line.delete(0, cut);
                    layout.setText(game.font, line);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    // The news panel: title, then every update newest first with its
    // wrapped text.  The list scrolls inside the panel; the GM's editor
    // is drawn over it.
    private void drawNews() {
        // Hit areas are cleared every frame, so nothing from an earlier frame survives when the
        // panel is closed or a button isn't drawn this time.
        Arrays.fill(newsRect, 0f);
        Arrays.fill(newsCloseRect, 0f);
        Arrays.fill(newsNewRect, 0f);
        Arrays.fill(newsEditRect, 0f);
        Arrays.fill(newsPostRect, 0f);
        Arrays.fill(newsCancelRect, 0f);
        for (float[] r : newsFieldRects) {
            Arrays.fill(r, 0f);
        }
        newsDelRects.clear();
        newsDelIds.clear();
        if (!newsOpen) {
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        // Turns the pointer's screen position into UI coordinates, so hover checks compare against
        // the same space the rects use.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mx = tmp.x, my = tmp.y;

        // dim everything behind the panel
        game.batch.setColor(0f, 0f, 0f, 0.55f);
        game.batch.draw(game.white, 0, 0, W, H);

        // Capped at 640 px with at least 20 px each side. Example: W = 500 gives w = 460 and x =
        // 20.
        float w = Math.min(640f, W - 40f);
        float h = Math.min(H - 40f, 600f);
        float x = (W - w) / 2f, y = (H - h) / 2f;
        float top = y + h;
        newsRect[0] = x;
        newsRect[1] = y;
        newsRect[2] = w;
        newsRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.10f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);

        game.font.getData().setScale(1.5f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Updates", x + 20, top - 16f);
        game.font.getData().setScale(1f);

        float[] cr = {x + w - 40f, top - 40f, 28f, 28f};
        System.arraycopy(cr, 0, newsCloseRect, 0, 4);
        boolean overX = inside(cr, mx, my);
        game.batch.setColor(overX ? new Color(0.6f, 0.2f, 0.16f, 1f)
                : new Color(0.25f, 0.12f, 0.12f, 1f));
        game.batch.draw(game.white, cr[0], cr[1], cr[2], cr[3]);
        game.batch.setColor(Color.WHITE);
        layout.setText(game.font, "X");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "X", cr[0] + (cr[2] - layout.width) / 2f, cr[1] + 20f);

        if (isGm()) {
            float[] nr = {x + w - 200f, top - 40f, 150f, 28f};
            System.arraycopy(nr, 0, newsNewRect, 0, 4);
            boolean over = inside(nr, mx, my);
            Color c = new Color(0.55f, 0.42f, 0.12f, 1f);
            game.batch.setColor(over ? c.cpy().mul(1.3f, 1.3f, 1.3f, 1f) : c);
            game.batch.draw(game.white, nr[0], nr[1], nr[2], nr[3]);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, "+ New update");
            game.font.draw(game.batch, "+ New update", nr[0] + (nr[2] - layout.width) / 2f, nr[1] + 20f);
        }

        float rx = x + 14f, ry = top - 52f, rw = w - 28f;
        game.batch.setColor(0.7f, 0.55f, 0.25f, 0.6f);
        game.batch.draw(game.white, rx, ry, rw, 1f);
        game.batch.setColor(Color.WHITE);

        float areaTop = top - 60f;
        float areaBottom = y + 14f;
        // The scroll offset starts drawing above the list area, so a larger offset moves rows up
        // and into view from below.
        float cy = areaTop + newsScroll;     // shifted up by the scroll offset
        float contentStart = cy;
        if (news.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, isGm() ? "No updates yet. Press + New update to write the first one." : "No updates yet.", x + 20, areaTop - 20f);
        }
        // Drawn from the last entry back, so later entries appear on top.
        for (int i = news.size() - 1; i >= 0; i--) {
            String[] n = news.get(i);
            int id = Protocol.toInt(n[0], 0);
            // each row is drawn only where it lies inside the list area

            cy -= 24f;
            // Rows outside the area are skipped but still move cy, so the scroll height counts
            // every entry.
            if (cy <= areaTop && cy - 18f >= areaBottom) {
                game.font.getData().setScale(1.15f);
                layout.setText(game.font, n[1] + "   " + n[3]);
                float room = w - 160f;
                if (layout.width > room) {
                    // Shrinks the heading so it fits; the 160 px kept back leaves room for the
                    // small right-hand field. Example: 600 px wide at 1.15 with 480 px of room
                    // gives 0.92.
                    game.font.getData().setScale(1.15f * room / layout.width);
                }
                game.font.setColor(Color.GOLD);
                game.font.draw(game.batch, n[1], x + 20, cy + 18f);
                layout.setText(game.font, n[1] + "   ");
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, n[3], x + 20 + layout.width, cy + 18f);
                game.font.getData().setScale(0.8f);
                layout.setText(game.font, n[2]);
                game.font.setColor(Color.GRAY);
                game.font.draw(game.batch, n[2], x + w - 20 - layout.width, cy + 16f);
            }

            game.font.getData().setScale(0.85f);
            // Literal backslash-n sequences in the body become line breaks. A GM's lines are 70 px
            // narrower to leave room for the delete button.
            List<String> lines = wrapText(n[4].replace("\\n", "\n"), w - 40f - (isGm() ? 70 : 0));
            // wrapText("") still returns one empty line; clearing it lets an empty body take no
            // rows.
            if (n[4].isEmpty()) {
                lines.clear();
            }
            if (isGm() && lines.size() < 2) {
                // keep room for the delete button beside a short body
                cy -= 22 - lines.size() * 18 + 4;
            }
            cy -= 6f;
            for (String line : lines) {
                cy -= 18f;
                if (cy <= areaTop - 4f && cy - 4f >= areaBottom) {
                    game.font.setColor(new Color(0.85f, 0.85f, 0.9f, 1f));
                    game.font.draw(game.batch, line, x + 20, cy + 14f);
                }
            }
            if (isGm()) {
                float[] dr = {x + w - 84f, cy + 2f, 64f, 20f};
                // only draw and register the button when it lies fully
                // inside the list area
                if (dr[1] >= areaBottom && dr[1] + dr[3] <= areaTop) {
                    boolean ask = newsDeleteAsk == id;
                    boolean over = inside(dr, mx, my);
                    Color c = ask ? new Color(0.75f, 0.2f, 0.15f, 1f)
                            : new Color(0.35f, 0.14f, 0.12f, 1f);
                    game.batch.setColor(over ? c.cpy().mul(1.3f, 1.3f, 1.3f, 1f) : c);
                    game.batch.draw(game.white, dr[0], dr[1], dr[2], dr[3]);
                    game.batch.setColor(Color.WHITE);
                    game.font.getData().setScale(0.75f);
                    String t = ask ? "Sure?" : "Delete";
                    layout.setText(game.font, t);
                    game.font.setColor(Color.WHITE);
                    game.font.draw(game.batch, t, dr[0] + (dr[2] - layout.width) / 2f, dr[1] + 15f);
                    newsDelRects.add(dr);
                    newsDelIds.add(id);
                }
            }
            cy -= 14f;
            if (cy <= areaTop && cy >= areaBottom) {
                game.batch.setColor(0.3f, 0.3f, 0.42f, 1f);
                game.batch.draw(game.white, x + 20, cy + 6f, w - 40f, 1f);
                game.batch.setColor(Color.WHITE);
            }
        }

        // Content height minus visible height. Example: 900 px of entries in a 526 px area allows
        // 374 px of scroll.
        newsMaxScroll = Math.max(0f, contentStart - cy - (areaTop - areaBottom));
        // Pulls the offset back when the content shrinks, for example after a delete or a resize.
        newsScroll = Math.min(newsScroll, newsMaxScroll);
        if (newsMaxScroll > 0f) {
            game.font.getData().setScale(0.75f);
            game.font.setColor(Color.GRAY);
            String hint = newsScroll < newsMaxScroll ? "Scroll for more" : "";
            layout.setText(game.font, hint);
            game.font.draw(game.batch, hint, x + (w - layout.width) / 2f, y + 12f);
        }

        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);

        // The editor is drawn last so it sits over the list.
        if (newsEdit) {
            drawNewsEditor(mx, my);
        }
    }

    // Pop-up for a new update, hidden while the news panel is open.
    // Shows at most four lines of the text.
    private void drawNewsPopup() {
        Arrays.fill(newsPopupRect, 0f);
        Arrays.fill(newsPopupRead, 0f);
        Arrays.fill(newsPopupClose, 0f);
        // Hit areas are zeroed first so a hidden pop-up can't take clicks.
        if (newsPopup == null || newsOpen) {
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float w = Math.min(480f, W - 40f);
        game.font.getData().setScale(0.85f);
        List<String> lines = wrapText(newsPopup[4].replace("\\n", "\n"), w - 40f);
        if (newsPopup[4].isEmpty()) {
            lines.clear();
        }
        // At most four lines show; a fifth or later is marked by " ..." on the fourth.
        int shown = Math.min(4, lines.size());
        if (lines.size() > 4) {
            lines.set(3, lines.get(3) + " ...");
        }
        // 128 px of fixed parts plus 18 per line. Example: four lines give 200.
        float h = 96 + 32 + shown * 18;
        float x = (W - w) / 2f, y = H - 70f - h;   // near the top of the screen
        float top = y + h;
        System.arraycopy(new float[]{x, y, w, h}, 0, newsPopupRect, 0, 4);
        // Outline brightness swings between 0.5 and 1.0.
        float pulse = 0.75f + 0.25f * MathUtils.sin(time * 4f);
        game.batch.setColor(0.07f, 0.06f, 0.10f, 0.97f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(pulse, 0.7f * pulse, 0.2f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.85f);
        game.font.setColor(new Color(1f, 0.45f, 0.35f, 1f));
        game.font.draw(game.batch, "NEW UPDATE!", x + 20, top - 14f);
        game.font.getData().setScale(1.2f);
        layout.setText(game.font, newsPopup[1] + "  " + newsPopup[3]);
        if (layout.width > w - 40f) {
            game.font.getData().setScale(1.2f * (w - 40f) / layout.width);
        }
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, newsPopup[1], x + 20, top - 36f);
        layout.setText(game.font, newsPopup[1] + "  ");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, newsPopup[3], x + 20 + layout.width, top - 36f);
        game.font.getData().setScale(0.85f);
        game.font.setColor(new Color(0.85f, 0.85f, 0.9f, 1f));
        for (int i = 0; i < shown; i++) {
            game.font.draw(game.batch, lines.get(i), x + 20, top - 70f - i * 18);
        }
        game.font.getData().setScale(1f);

        float bw = 130f, bh = 32f, by = y + 14f;
        float[][] rects = {newsPopupRead, newsPopupClose};
        String[] labels = {"Read more", "Close"};
        Color[] colors = {new Color(0.55f, 0.42f, 0.12f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            // The two buttons sit either side of the centre with a 16 px gap.
            float bx = x + w / 2f + (i == 0 ? -bw - 8f : 8f);
            rects[i][0] = bx;
            rects[i][1] = by;
            rects[i][2] = bw;
            rects[i][3] = bh;
            boolean hover = inside(rects[i], tmp.x, tmp.y);
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2f, by + 22f);
        }
        game.font.setColor(Color.WHITE);
    }

    // Editor for a new update: patch, title and description boxes; the
    // active box is outlined and shows the caret.
    private void drawNewsEditor(float mx, float my) {
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, 0, 0, W, H);
        float w = Math.min(560f, W - 40f);
        float h = Math.min(H - 40f, 470f);
        float x = (W - w) / 2f, y = (H - h) / 2f;
        float top = y + h;
        System.arraycopy(new float[]{x, y, w, h}, 0, newsEditRect, 0, 4);
        game.batch.setColor(0.07f, 0.07f, 0.11f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "New update", x + 20, top - 16f);

        String[] labels = {"Patch", "Title", "Description"};
        StringBuilder[] boxes = {newsPatch, newsTitle, newsText};
        // The description takes what's left but never less than 80 px. Example: h = 470 gives 150.
        float[] heights = {36f, 36f, Math.max(80f, h - 320f)};
        float by = top - 70f;
        // The caret blinks, on and off for 500 ms each.
        boolean caretOn = System.currentTimeMillis() / 500 % 2 == 0;
        for (int i = 0; i < 3; i++) {
            game.font.getData().setScale(0.85f);
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, labels[i], x + 20, by);
            by -= 16f + heights[i];
            float[] r = newsFieldRects[i];
            r[0] = x + 20;
            r[1] = by;
            r[2] = w - 40f;
            r[3] = heights[i];
            boolean active = newsField == i;
            game.batch.setColor(0.13f, 0.13f, 0.19f, 1f);
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(active ? new Color(1f, 0.8f, 0.35f, 1f)
                    : new Color(0.35f, 0.35f, 0.5f, 1f));
            rectOutline(r[0], r[1], r[2], r[3], active ? 2f : 1f);
            game.batch.setColor(Color.WHITE);

            String caret = (active && caretOn) ? "|" : "";
            game.font.setColor(Color.WHITE);
            if (i < 2) {
                game.font.getData().setScale(1.1f);
                game.font.draw(game.batch, boxes[i] + caret, r[0] + 10, r[1] + 25f);
            } else {
                // the body wraps inside its box, and pins the newest line
                // (and the caret) to the bottom
                game.font.getData().setScale(0.9f);
                // The caret is added before wrapping so it moves with the text.
                List<String> lines = wrapText(boxes[i] + caret, r[2] - 20f);
                // Example: a 150 px box holds (150 - 12) / 19 = 7 lines.
                int fit = (int) ((r[3] - 12f) / 19f);
                // Only the last lines that fit are shown, keeping the newest text in view.
                int from = Math.max(0, lines.size() - fit);
                for (int k = from; k < lines.size(); k++) {
                    game.font.draw(game.batch, lines.get(k), r[0] + 10f, r[1] + r[3] - 10f - (k - from) * 19);
                }
            }
            by -= 22f;
        }
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        String hint = "Tab: next box    Enter in the description: new line    " + newsText.length() + "/590";
        game.font.draw(game.batch, hint, x + 20, by + 8f);

        // newsError must never be null here; an empty string means no error.
        if (!newsError.isEmpty()) {
            game.font.getData().setScale(0.85f);
            game.font.setColor(new Color(1f, 0.45f, 0.4f, 1f));
            layout.setText(game.font, newsError);
            game.font.draw(game.batch, newsError, x + (w - layout.width) / 2f, y + 72f);
        }

        game.font.getData().setScale(1f);
        float bw = 160f, bh = 38f, bby = y + 18f;
        float[][] rects = {newsPostRect, newsCancelRect};
        String[] bl = {"Post update", "Cancel"};
        Color[] colors = {new Color(0.55f, 0.42f, 0.12f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            float bx = x + w / 2f + (i == 0 ? -bw - 10f : 10f);
            rects[i][0] = bx;
            rects[i][1] = bby;
            rects[i][2] = bw;
            rects[i][3] = bh;
            boolean hover = inside(rects[i], mx, my);
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, bby, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, bl[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, bl[i], bx + (bw - layout.width) / 2f, bby + 25f);
        }
        game.font.setColor(Color.WHITE);
    }

    // Open the dialog with the name prefilled; with a name given, jump
    // straight to the amount field.
    private void openGoldTransfer(String name) {
        goldOpen = true;
        goldConfirm = false;
        goldError = "";
        goldName.setLength(0);
        goldName.append(name);
        goldAmount.setLength(0);
        // A prefilled name skips to the amount field.
        goldField = name.isEmpty() ? 0 : 1;
        typing = false;
        closeMenu();
    }

    private long goldAmountValue() {
        try {
            // Empty, non-numeric or out-of-range input gives 0, which goldNext rejects as no
            // amount.
            return goldAmount.length() == 0 ? 0 : Long.parseLong(goldAmount.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Check what's been typed; an error stays in the dialog and moves to
    // the faulty field, a clean pass moves on to the confirmation step.
    private void goldNext() {
        String name = goldName.toString().trim();
        long amount = goldAmountValue();
        Avatar me = avatars.get(myId);
        goldError = "";
        // Checks run in field order, so the first problem found is the one shown and its field
        // gets the focus.
        if (name.length() < 3) {
            goldError = "Type the player's name.";
            goldField = 0;
        } else if (me != null && name.equalsIgnoreCase(me.name)) {
            goldError = "You can't send gold to yourself.";
            goldField = 0;
        } else if (amount <= 0) {
            goldError = "Type how much gold to send.";
            goldField = 1;
        } else if (amount > gold) {
            // The grouped format shows, for example, 12500 as 12,500.
            goldError = "You only have " + String.format("%,d", gold) + " gold.";
            goldField = 1;
        } else {
            goldConfirm = true;
        }
    }

    // The transfer goes out as a chat command.
    private void goldSend() {
        // The name is trimmed and the amount parsed again at send time.
        conn.send("SAY", "/sendgold " + goldName.toString().trim() + " " + goldAmountValue());
        // The dialog closes as soon as the command is sent; no reply is awaited here.
        goldOpen = false;
        goldConfirm = false;
    }

    /**
     * Two-stage dialog: while goldConfirm is set only Enter, Escape and Backspace do anything, and
     * every other key is swallowed by the early return.
     */
    private void goldKey(int keycode) {
        boolean enter = keycode == Input.Keys.ENTER
                || keycode == Input.Keys.NUMPAD_ENTER;
        if (goldConfirm) {
            if (enter) {
                goldSend();
            } else if (keycode == Input.Keys.ESCAPE
                    || keycode == Input.Keys.BACKSPACE) {
                goldConfirm = false;
            }
            return;
        }
        // Resolved before the key is examined, so Backspace edits whichever field was active when
        // the key arrived.
        StringBuilder box = goldField == 0 ? goldName : goldAmount;
        if (keycode == Input.Keys.ESCAPE) {
            goldOpen = false;
        } else if (keycode == Input.Keys.TAB) {
            // goldField is only ever 0 (name) or 1 (amount), so 1 - goldField flips between them.
            goldField = 1 - goldField;
        } else if (enter) {
            if (goldField == 0) {
                goldField = 1;
            } else {
                goldNext();
            }
        } else if (keycode == Input.Keys.BACKSPACE) {
            if (box.length() > 0) box.setLength(box.length() - 1);
        } else if (keycode == Input.Keys.V
                && (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT))) {
            // Pasted text goes through goldType one char at a time, so it gets the same filters
            // and length caps as typed input.
            String clip = Gdx.app.getClipboard().getContents();
            if (clip != null) {
                for (char c : clip.toCharArray()) goldType(c);
            }
        }
    }

    /**
     * Ignored while confirming. This is the only path that adds to goldName or goldAmount.
     */
    private void goldType(char c) {
        if (goldConfirm) return;
        if (goldField == 0) {
            boolean ok = Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-';
            // Only ASCII is accepted (c < 128), so a non-ASCII letter passes isLetterOrDigit but
            // is dropped. The name is capped at 16 chars.
            if (ok && c < 128 && goldName.length() < Protocol.MAX_NAME) goldName.append(c);
        } else if (c >= '0' && c <= '9' && goldAmount.length() < 12
                && !(goldAmount.length() == 0 && c == '0')) {
            goldAmount.append(c);
        }
        // Any key clears the error, even one that was rejected and appended nothing.
        goldError = "";
    }

    /**
     * Checks run in order: buttons first, then the fields, which only react outside the confirm
     * stage. A click outside the dialog closes it, in either stage.
     */
    private void goldClick(float x, float y) {
        if (inside(goldOkRect, x, y)) {
            if (goldConfirm) goldSend(); else goldNext();
        } else if (inside(goldCancelRect, x, y)) {
            if (goldConfirm) goldConfirm = false; else goldOpen = false;
        } else if (!goldConfirm && inside(goldNameRect, x, y)) {
            goldField = 0;
        } else if (!goldConfirm && inside(goldAmountRect, x, y)) {
            goldField = 1;
        } else if (!inside(goldRect, x, y)) {
            goldOpen = false;
        }
    }

    private void drawGoldTransfer() {
        // Hit rectangles are zeroed before the early return, so a closed dialog keeps none of the
        // rectangles from the last frame it was drawn.
        for (float[] r : new float[][] {goldRect, goldNameRect, goldAmountRect,
                goldOkRect, goldCancelRect}) Arrays.fill(r, 0);
        if (!goldOpen) return;
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        game.batch.setColor(0, 0, 0, 0.50f);
        game.batch.draw(game.white, 0, 0, W, H);
        // The confirm stage has no input boxes, so its panel is 100 units shorter.
        float w = 420, h = goldConfirm ? 200 : 300;
        float x = (W - w) / 2, y = (H - h) / 2;
        goldRect[0] = x; goldRect[1] = y; goldRect[2] = w; goldRect[3] = h;
        game.batch.setColor(0.07f, 0.07f, 0.11f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);

        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        layout.setText(game.font, "Transfer gold");
        game.font.draw(game.batch, "Transfer gold", x + (w - layout.width) / 2, y + h - 18);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        String have = "You have " + String.format("%,d", gold) + " gold";
        layout.setText(game.font, have);
        game.font.draw(game.batch, have, x + (w - layout.width) / 2, y + h - 52);
        game.font.getData().setScale(1);

        // The mouse position is converted into UI-view coordinates so hover tests match the
        // rectangles drawn below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        String ok, cancel;
        if (goldConfirm) {
            String q1 = "Send " + String.format("%,d", goldAmountValue()) + " gold";
            String q2 = "to " + goldName.toString().trim() + "?";
            game.font.getData().setScale(1.2f);
            game.font.setColor(Color.WHITE);
            layout.setText(game.font, q1);
            game.font.draw(game.batch, q1, x + (w - layout.width) / 2, y + h - 90);
            layout.setText(game.font, q2);
            game.font.draw(game.batch, q2, x + (w - layout.width) / 2, y + h - 116);
            game.font.getData().setScale(1);
            ok = "Yes, send";
            cancel = "Back";
        } else {
            float bx = x + 30, bwid = w - 60, bh = 36;
            float[][] boxes = {goldNameRect, goldAmountRect};
            String[] labels = {"Player name", "Amount"};
            StringBuilder[] texts = {goldName, goldAmount};
            for (int i = 0; i < 2; i++) {
                // Rows are 70 apart from the top: with h=300 the name box sits at y+160 and the
                // amount box at y+90.
                float by = y + h - 140 - i * 70;
                game.font.getData().setScale(0.85f);
                game.font.setColor(Color.LIGHT_GRAY);
                game.font.draw(game.batch, labels[i], bx, by + bh + 18);
                game.font.getData().setScale(1.1f);
                boxes[i][0] = bx; boxes[i][1] = by; boxes[i][2] = bwid; boxes[i][3] = bh;
                boolean active = goldField == i;
                game.batch.setColor(0.13f, 0.13f, 0.19f, 1f);
                game.batch.draw(game.white, bx, by, bwid, bh);
                game.batch.setColor(active ? new Color(1f, 0.8f, 0.35f, 1f) : new Color(0.35f, 0.35f, 0.5f, 1f));
                rectOutline(bx, by, bwid, bh, active ? 2 : 1);
                game.batch.setColor(Color.WHITE);
                // A non-empty amount is shown with grouping separators, e.g. 1234567 as
                // "1,234,567". The buffer itself holds digits only.
                String t = i == 1 && texts[i].length() > 0
                        ? String.format("%,d", goldAmountValue()) : texts[i].toString();
                // The caret toggles every 500 ms of wall-clock time and appears only in the active
                // field.
                boolean caret = active && (System.currentTimeMillis() / 500) % 2 == 0;
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, t + (caret ? "|" : ""), bx + 10, by + 25);
            }
            game.font.getData().setScale(0.85f);
            if (!goldError.isEmpty()) {
                game.font.setColor(new Color(1f, 0.45f, 0.4f, 1f));
                layout.setText(game.font, goldError);
                game.font.draw(game.batch, goldError, x + (w - layout.width) / 2, y + 74);
            }
            game.font.getData().setScale(1);
            ok = "Send";
            cancel = "Cancel";
        }
        float bw = 160, bh = 38, by = y + 18;
        float[][] rects = {goldOkRect, goldCancelRect};
        String[] labels = {ok, cancel};
        Color[] colors = {new Color(0.55f, 0.42f, 0.12f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Both buttons straddle the centre with a 20-unit gap. With w=420, OK spans
            // x+40..x+200 and Cancel spans x+220..x+380.
            float bx = x + w / 2 + (i == 0 ? -bw - 10 : 10);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            boolean hover = inside(rects[i], tmp.x, tmp.y);
            // cpy() keeps the base colour unchanged. Hover brightens RGB by 1.3 and leaves alpha
            // as it is.
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2, by + 25);
        }
        game.font.setColor(Color.WHITE);
    }

    private void drawLogoutAsk() {
        // Cleared every frame for the same reason as the gold dialog: no stale hit areas once
        // logoutAsk is false.
        Arrays.fill(logoutYes, 0);
        Arrays.fill(logoutNo, 0);
        if (!logoutAsk) return;
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        game.batch.setColor(0, 0, 0, 0.50f);
        game.batch.draw(game.white, 0, 0, W, H);
        float w = 400, h = 150;
        float x = (W - w) / 2, y = (H - h) / 2;
        game.batch.setColor(0.07f, 0.07f, 0.11f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.2f);
        String q = "Are you sure you want to log out?";
        layout.setText(game.font, q);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, q, x + (w - layout.width) / 2, y + h - 24);
        game.font.getData().setScale(0.85f);
        String sub = "Your character, items and gold are saved.";
        layout.setText(game.font, sub);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, sub, x + (w - layout.width) / 2, y + h - 54);
        game.font.getData().setScale(1);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float bw = 160, bh = 38, by = y + 18;
        float[][] rects = {logoutYes, logoutNo};
        String[] labels = {"Save and Exit", "Cancel"};
        Color[] colors = {new Color(0.55f, 0.2f, 0.16f, 1f), new Color(0.22f, 0.24f, 0.32f, 1f)};
        for (int i = 0; i < 2; i++) {
            float bx = x + w / 2 + (i == 0 ? -bw - 10 : 10);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            boolean hover = inside(rects[i], tmp.x, tmp.y);
            game.batch.setColor(hover ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1f) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2, by + 25);
        }
        game.font.setColor(Color.WHITE);
    }

    /**
     * Returns true when the click was consumed by an overlay. The order of the checks sets which
     * panel wins when several are open.
     */
    private boolean clickMenuBar(float x, float y) {
        // An open skill-info popup takes the whole click just to close itself.
        if (infoSkill != null) {
            infoSkill = null;
            return true;
        }
        // The portal list is modal. Every click is consumed, whether it picks a row, closes the
        // list or lands inside empty space.
        if (portalOpen) {
            if (inside(portalCloseRect, x, y) || !inside(portalRect, x, y)) {
                closePortal();
            } else {
                for (int i = 0; i < portalRowRects.size(); i++) {
                    if (inside(portalRowRects.get(i), x, y)) {
                        conn.send("PORTAL", "go", portalRowIds.get(i));
                        portalOpen = false;
                        return true;
                    }
                }
            }
            return true;
        }
        // Clicks inside the codex are always consumed, even when no tab or row is hit.
        if (codexOpen && inside(codexRect, x, y)) {
            for (int i = 0; i < 2; i++) {
                if (inside(codexTabRects[i], x, y)) {
                    codexTab = i;
                    // Switching tabs resets the scroll so the new list starts at its top.
                    codexScroll = 0;
                    return true;
                }
            }
            boolean gm = isGm();
            // GMs can click an item row to prefill a /give command
            for (int i = 0; i < codexRowRects.size(); i++) {
                if (gm && codexTab == 1 && inside(codexRowRects.get(i), x, y)) {
                    chatInput.setLength(0);
                    // The trailing space leaves the cursor ready to type after the item name.
                    chatInput.append("/give ").append(codexRowNames.get(i)).append(' ');
                    typing = true;
                    codexOpen = false;
                    return true;
                }
            }
            return true;
        }
        if (clickSocial(x, y)) {
            return true;
        }
        if (statsOpen && inside(statsRect, x, y)) {
            for (int i = 0; i < attrPlusRects.length; i++) {
                if (inside(attrPlusRects[i], x, y)) {
                    // Button i maps to attribute i / 4 with step ATTR_STEPS[i % 4]. For example,
                    // i=6 sends attribute 1 with step 50.
                    conn.send("ATTR", i / ATTR_STEPS.length,
                            ATTR_STEPS[i % ATTR_STEPS.length]);
                    return true;
                }
            }
            return true;
        }
        if (titlesOpen && inside(titlesRect, x, y)) {
            for (int i = 0; i < titleRowRects.size(); i++) {
                if (inside(titleRowRects.get(i), x, y)) {
                    Title t = titleRowTitles.get(i);
                    // The null row stands for no title and is sent as an empty string. Titles the
                    // player doesn't own send nothing, but the click is still consumed.
                    if (t == null || myTitles.contains(t)) {
                        conn.send("TITLES", t == null ? "" : t.name());
                    }
                    return true;
                }
            }
            return true;
        }
        if (clickGod(x, y)) {
            return true;
        }
        if (trainerOpen && inside(trainerCloseRect, x, y)) {
            trainerOpen = false;
            return true;
        }
        if (skillsOpen && inside(skillsCloseRect, x, y)) {
            skillsOpen = false;
            pickedSkill = null;
            return true;
        }
        // Info icons sit inside rows, so they are tested before the row handlers below.
        if ((trainerOpen && inside(trainerRect, x, y)) || (skillsOpen && inside(skillsRect, x, y))) {
            for (int i = 0; i < skillInfoRects.size(); i++) {
                if (inside(skillInfoRects.get(i), x, y)) {
                    infoSkill = skillInfoSkills.get(i);
                    return true;
                }
            }
        }
        if (trainerOpen && inside(trainerRect, x, y)) {
            // There is no break, so every row that contains the point sends its own LEARN.
            for (int i = 0; i < trainerRowRects.size(); i++) {
                if (inside(trainerRowRects.get(i), x, y)) {
                    conn.send("LEARN", trainerRowSkills.get(i).name());
                }
            }
            return true;
        }
        if (skillsOpen && inside(skillsRect, x, y)) {
            for (int i = 0; i < skillRowRects.size(); i++) {
                if (inside(skillRowRects.get(i), x, y)) {
                    Skill s = skillRowSkills.get(i);
                    // fillSlot >= 0 means a hotbar slot is waiting to be filled. Picking a learned
                    // skill assigns it and closes the book.
                    if (fillSlot >= 0 && learnedSkills.contains(s)) {
                        conn.send("SLOT", fillSlot, s.name());
                        fillSlot = -1;
                        pickedSkill = null;
                        skillsOpen = false;
                        return true;
                    }
                    // Clicking the picked skill again unpicks it. Unlearned skills are never
                    // picked.
                    pickedSkill = learnedSkills.contains(s)
                            ? (pickedSkill == s ? null : s) : null;
                    if (!learnedSkills.contains(s)) {
                        Islands.Island where = Islands.get(s.trainerIsland());
                        addChat("* " + s.displayName + ": learn it from the Skill Trainer on "
                                + (where == null ? "?" : where.name) + " (level " + s.level
                                + ", " + s.price() + " gold).");
                    }
                }
            }
            for (int i = 0; i < bookSlotRects.length; i++) {
                if (inside(bookSlotRects[i], x, y)) {
                    conn.send("SLOT", i,
                            pickedSkill == null ? "-" : pickedSkill.name());
                    pickedSkill = null;
                }
            }
            return true;
        }
        for (int i = 0; i < skillRects.length; i++) {
            // Hotbar clicks are ignored while menuLabels holds any entry.
            if (menuLabels.isEmpty() && inside(skillRects[i], x, y)) {
                // On touch, the slot is only recorded as pending here rather than used straight
                // away.
                if (Touch.on() && pickedSkill == null) {
                    pendingSkillSlot = i;
                    return true;
                }
                // An empty slot with nothing picked opens the skill chooser instead of using the
                // slot.
                if (pickedSkill == null && hotbar[i] == null) {
                    chooseSkillFor(i);
                    return true;
                }
                if (pickedSkill != null) {
                    conn.send("SLOT", i, pickedSkill.name());
                    pickedSkill = null;
                } else {
                    useSkill(i);
                }
                return true;
            }
        }
        if (ranksOpen && inside(ranksRect, x, y)) {
            return true;
        }
        // The kill detail popup is modal. A click outside it, or on its close box, dismisses it.
        if (killsOpen && killDetail != null) {
            if (inside(killDetailClose, x, y) || !inside(killDetailRect, x, y)) {
                killDetail = null;
            }
            return true;
        }
        if (killsOpen && inside(killsRect, x, y)) {
            for (int i = 0; i < killRowRects.size(); i++) {
                if (inside(killRowRects.get(i), x, y)) {
                    if (Touch.on()) {
                        pendingKillRow = killRowData.get(i);
                    } else {
                        killDetail = killRowData.get(i);
                    }
                    return true;
                }
            }
            return true;
        }
        if (menuOpen) {
            for (int i = 0; i < menuBarRects.size(); i++) {
                if (inside(menuBarRects.get(i), x, y)) {
                    // Keep entries run with the menu still open.
                    if (menuBarKeep.get(i)) {
                        menuBarActions.get(i).run();
                        return true;
                    }
                    // The menu is closed before the action runs, so an action that sets menuOpen
                    // again leaves it open.
                    menuOpen = false;
                    if (portraitTouch()) closeDocks();
                    menuBarActions.get(i).run();
                    return true;
                }
            }
            // A click outside the panel closes the menu but is still consumed.
            if (!inside(menuPanelRect, x, y)) menuOpen = false;
            return true;
        }
        if (inside(menuButtonRect, x, y)) {
            menuOpen = true;
            return true;
        }
        return false;
    }

    /**
     * The remaining wait is the received value minus the time elapsed since it arrived, floored at
     * 0 and truncated. For example, 30 received 12.5 s ago gives 17.
     */
    private int dungeonWaitLeft(int i) {
        return (int) Math.max(0, dungeonStatus[i][2]
                - (time - dungeonStatusAt));
    }

    private boolean isGm() {
        Avatar me = avatars.get(myId);
        // The check is case-sensitive. Once set, gmLogin stays true for this screen, even if the
        // avatar is later missing or renamed.
        if (me != null && me.name.startsWith("GM")) gmLogin = true;
        return gmLogin;
    }

    private void drawTeleportButton() {
        // Cleared every frame so a rect from an earlier frame doesn't outlive its button when the
        // buttons are not drawn; invisRect is only cleared here in portrait.
        Arrays.fill(teleportRect, 0);
        Arrays.fill(smiteRect, 0);
        boolean upright = portraitTouch();
        if (upright) Arrays.fill(invisRect, 0);

        if (upright && isGm() && teleportMode) drawOutlined(bigMap ? "Teleport: tap a spot on the map"
                        : "Teleport: tap a tile to go there (tap Teleport again to stop)",
                uiView.getWorldWidth() / 2f, controlsTop() + 60, new Color(0.4f, 0.95f, 1f, 1f));

        if (!isGm() || bigMap) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float bw = upright ? 160 : 110, bh = upright ? 34 : 28;

        // Portrait example with W = 720: min(360, 720 - 260) = 360, so bx = 720 - 8 - 360 - 12 -
        // 160 = 180. Landscape uses a fixed x of 236.
        float bx = upright ? W - 8 - Math.min(360, W - 252 - 8) - 12 - bw : 236, by = H - 8 - bh;

        // In landscape, beside the skill bar, the top button starts two button steps above the
        // bar's bottom so the column of three ends level with it: by = bottom + 2 * (28 + 6) =
        // bottom + 68, then Smite at bottom + 34 and Invisible at bottom + 0.
        if (!upright && skillBarRight > 0) {
            bx = skillBarRight + 14;
            by = skillBarBottom + 2 * (bh + 6);
        }
        teleportRect[0] = bx;
        teleportRect[1] = by;
        teleportRect[2] = bw;
        teleportRect[3] = bh;
        // Pointer in UI coordinates; tmp is reused for all three hover tests below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hover = inside(teleportRect, tmp.x, tmp.y);

        game.batch.setColor(teleportMode ? new Color(0.1f, 0.45f, 0.55f, 0.95f) : hover ? new Color(0.2f, 0.28f, 0.35f, 0.95f) : new Color(0.08f, 0.12f, 0.16f, 0.9f));
        game.batch.draw(game.white, bx, by, bw, bh );
        game.batch.setColor(0.4f, 0.9f, 1f, 1f);
        rectOutline(bx, by, bw, bh, 1 );
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.5f, 0.95f, 1f, 1f));
        String label = teleportMode ? "Cancel" : "Teleport";
        layout.setText(game.font, label);
        game.font.draw(game.batch, label, bx + (bw - layout.width) / 2f, by + bh / 2f + 7);
        game.font.setColor(Color.WHITE);

        if (teleportMode && !upright) drawOutlined("Click anywhere to teleport there  (M: pick on the world map, Esc: cancel)", W / 2f, H - 60, new Color(0.4f, 0.95f, 1f, 1f));

        // Smite sits one button height plus a 5 or 6 unit gap below Teleport; Invisible repeats
        // the same step below Smite.
        float sy = by - bh - (upright ? 5 : 6);
        smiteRect[0] = bx;
        smiteRect[1] = sy;
        smiteRect[2] = bw;
        smiteRect[3] = bh;
        boolean sHover = inside(smiteRect, tmp.x, tmp.y);

        game.batch.setColor(sHover ? new Color(0.32f, 0.16f, 0.42f, 0.95f) : new Color(0.13f, 0.07f, 0.18f, 0.9f));
        game.batch.draw(game.white, bx, sy, bw, bh );
        game.batch.setColor(0.8f, 0.5f, 1f, 1f);
        rectOutline(bx, sy, bw, bh, 1 );
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.88f, 0.7f, 1f, 1f));
        layout.setText(game.font, "Smite");
        game.font.draw(game.batch, "Smite", bx + (bw - layout.width) / 2f, sy + bh / 2f + 7);
        game.font.setColor(Color.WHITE);
        if (sHover) drawOutlined("Smite: kill every creature within 7 tiles (players are unharmed)", W / 2f, H - 60, new Color(0.88f, 0.7f, 1f, 1f));

        boolean invis = invisIds.contains(myId);
        float iy = sy - bh - (upright ? 5 : 6);
        invisRect[0] = bx;
        invisRect[1] = iy;
        invisRect[2] = bw;
        invisRect[3] = bh;
        boolean iHover = inside(invisRect, tmp.x, tmp.y);

        game.batch.setColor(invis ? new Color(0.18f, 0.42f, 0.24f, 0.95f) : iHover ? new Color(0.22f, 0.24f, 0.28f, 0.95f) : new Color(0.1f, 0.11f, 0.13f, 0.9f));
        game.batch.draw(game.white, bx, iy, bw, bh );
        game.batch.setColor(invis ? new Color(0.5f, 1f, 0.6f, 1f) : new Color(0.75f, 0.78f, 0.85f, 1f));
        rectOutline(bx, iy, bw, bh, 1 );
        game.batch.setColor(Color.WHITE);
        String il = invis ? "Invisible: ON" : "Invisible: OFF";
        // Scale is set before measuring so layout.width matches the drawn text, then reset because
        // the font is shared.
        game.font.getData().setScale(0.9f);
        layout.setText(game.font, il);
        game.font.setColor(invis ? new Color(0.6f, 1f, 0.7f, 1f) : new Color(0.85f, 0.87f, 0.92f, 1f));
        game.font.draw(game.batch, il, bx + (bw - layout.width) / 2f, iy + bh / 2f + 6);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (iHover) drawOutlined(invis ? "You are invisible: players can't see you. Click to be seen again."
                        : "Invisible: players won't see your character or name; creatures "
                + "ignore you",
                W / 2f, H - 60, new Color(0.6f, 1f, 0.7f, 1f));
    }

    private void drawTeleportCursor() {
        if (!teleportMode || !isGm()) return;
        worldView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        // floor rather than an int cast, so negative world coordinates land on the right 32-unit
        // tile: x = -5 gives tile -1, not 0.
        int tx = MathUtils.floor(tmp.x / 32f);
        int ty = MathUtils.floor(tmp.y / 32f);
        // Alpha pulses between 0.2 and 0.8, with one cycle about every 1.05 s (2π / 6).
        float a = 0.5f + 0.3f * MathUtils.sin(time * 6);
        game.batch.setColor(0.3f, 0.9f, 1f, a * 0.35f);
        game.batch.draw(game.white, tx * 32, ty * 32, 32f, 32f);
        game.batch.setColor(0.4f, 0.95f, 1f, a);
        rectOutline(tx * 32, ty * 32, 32f, 32f, 2);
        game.batch.setColor(Color.WHITE);
    }

    private void drawMenuBar() {
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        boolean upright = portraitTouch();
        float bw = upright ? 76 : 110, bh = upright ? 76 : 28;
        float bx = W - 8 - bw;
        // Sits under the minimap when one has been laid out (nonzero height), otherwise in the top
        // right corner.
        float by = (minimapRect[3] > 0 ? minimapRect[1] - 8 : H - 8) - bh;
        if (upright) {
            bx = 16;
            by = smallRowY();
        }
        menuButtonRect[0] = bx;
        menuButtonRect[1] = by;
        menuButtonRect[2] = bw;
        menuButtonRect[3] = bh;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hover = inside(menuButtonRect, tmp.x, tmp.y);
        game.batch.setColor(menuOpen ? new Color(0.42f, 0.3f, 0.12f, 0.95f) : hover ? new Color(0.25f, 0.22f, 0.3f, 0.95f) : new Color(0.1f, 0.09f, 0.14f, 0.9f));
        game.batch.draw(game.white, bx, by, bw, bh );
        game.batch.setColor(1f, 0.8f, 0.35f, 1f);
        rectOutline(bx, by, bw, bh, 1 );

        if (upright) {
            pixelButton(menuButtonRect, menuOpen ? new Color(0.36f, 0.25f, 0.1f, 1f) : new Color(0.13f, 0.12f, 0.18f, 1f), menuOpen);
            game.batch.draw(touchIcon("menu"), bx + (bw - 50) / 2f, by + 22, 50, 50);
            game.font.getData().setScale(0.65f);
            layout.setText(game.font, "Menu");
            game.font.setColor(menuOpen ? Color.GOLD : new Color(0.88f, 0.86f, 0.8f, 1f));
            game.font.draw(game.batch, "Menu", bx + (bw - layout.width) / 2f, by + 18);
            game.font.getData().setScale(1f);
        } else {
            // Hamburger icon: three horizontal bars
            for (int i = 0; i < 3; i++) game.batch.draw(game.white, bx + 12, by + 9 + i * 6, 14, 2 );
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, "Menu", bx + 36, by + 21);
        }

        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.WHITE);

        if (newsUnread()) {
            game.batch.setColor(1f, 0.25f, 0.2f, 1f);
            game.batch.draw(game.white, bx + bw - 12, by + bh - 12, 8, 8);
            game.batch.setColor(Color.WHITE);
        }

        // Hit targets are rebuilt every frame and cleared before the early return, so a closed
        // menu leaves no clickable rows.
        menuBarRects.clear();
        menuBarActions.clear();
        menuBarKeep.clear();
        Arrays.fill(menuPanelRect, 0);
        if (!menuOpen) return;

        game.batch.setColor(0, 0, 0, 0.55f);
        game.batch.draw(game.white, 0, 0, W, H);

        Keybinds kb = keys();
        boolean showKeys = !Touch.on();
        // groupNames, items, tags and acts must keep the same shape: items[g][i], tags[g][i] and
        // acts[g][i] describe one entry.
        final String[] groupNames = {"Character", "Social", "World", "Game"};
        final int groups = groupNames.length;
        final String[][] items =
                {
                        {"Stats", "Skills", "Titles", "Items", "Character settings"},
                        {"Friends", "Guild", "Who's online", "Transfer gold"},
                        {"World Map", "Codex", "Monster stats", "Rankings"},
                        {"Updates", "Settings"}
                };
        final String[][] tags =
                {
                        {kb.name(Keybinds.Action.STATS), kb.name(Keybinds.Action.SKILLS), kb.name(Keybinds.Action.TITLES), kb.name(Keybinds.Action.ITEMS), ""},
                        {kb.name(Keybinds.Action.FRIENDS), kb.name(Keybinds.Action.GUILD), kb.name(Keybinds.Action.WHO), ""},
                        {kb.name(Keybinds.Action.MAP), kb.name(Keybinds.Action.CODEX), kb.name(Keybinds.Action.MONSTER_STATS), kb.name(Keybinds.Action.RANKINGS)},
                        {kb.name(Keybinds.Action.UPDATES), ""}
                };

        final Runnable[][] acts =
                new Runnable[][]
                        {
                                {
                                        () -> statsOpen = true,
                                        () -> skillsOpen = true,
                                        () -> titlesOpen = true,
                                        () -> panelOpen = true,
                                        () -> charOpen = true
                                },
                                {
                                        () -> friendsOpen = true,
                                        () -> guildOpen = true,
                                        this::openWho,
                                        () -> openGoldTransfer("")
                                },
                                {
                                        this::openBigMap,
                                        () -> codexOpen = true,
                                        () -> {
                                            if (!killsOpen) toggleKills();
                                        },
                                        () -> {
                                            if (!ranksOpen) toggleRanks();
                                        }
                                },
                                {this::openNews, () -> settings.open = true}
                        };

        boolean unread = newsUnread();

        int open = menuGroup;
        // With no group expanded, no sub rows are counted.
        int subs = open >= 0 ? items[open].length : 0;

        float gap = upright ? 8 : 5, rowH = upright ? 64 : 34, subH = upright ? 54 : 28;

        float w = upright ? 620 : 300;

        // 70 header, one row per group, expanded sub rows, 14 spacing, Log out row, 44 footer.
        // Landscape with nothing open: 70 + 4 * 39 + 14 + 34 + 44 = 318; opening Character adds 5
        // * 33 = 165.
        float h = 70 + groups * (rowH + gap) + subs * (subH + gap) + 14 + rowH + 44;
        // Shrink the rows so the panel fits on screen
        if (h > H - 20) {
            // Only the row-dependent part is scaled; the fixed 70 + 14 + 44 = 128 stays.
            float k = (H - 20 - 70 - 14 - 44) / (h - 70 - 14 - 44);
            rowH *= k;
            subH *= k;
            gap *= k;
            h = H - 20;
        }

        // Panel is centered both ways; top is its upper edge.
        float x = (W - w) / 2f, top = (H + h) / 2f;
        menuPanelRect[0] = x;
        menuPanelRect[1] = top - h;
        menuPanelRect[2] = w;
        menuPanelRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.1f, 1f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, top - h, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.5f);
        layout.setText(game.font, "Menu");
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Menu", x + (w - layout.width) / 2f, top - 18);
        game.font.getData().setScale(1f);

        float y = top - 64 - rowH;
        float fs = upright ? 1.4f : 1.15f, sfs = upright ? 1.2f : 1.0f;
        for (int g = 0; g < groups; g++) {

            boolean expanded = g == open;
            float[] r = new float[]{x + 24, y, w - 48, rowH};
            boolean over = inside(r, tmp.x, tmp.y);
            Color base = expanded ? new Color(0.3f, 0.22f, 0.1f, 1f) : new Color(0.16f, 0.16f, 0.24f, 1f);
            // cpy() keeps the base color unchanged while brightening it by 35% on hover.
            game.batch.setColor(over ? base.cpy().mul(1.35f, 1.35f, 1.35f, 1f) : base);
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(!expanded && !over ? new Color(0.4f, 0.36f, 0.5f, 1f) : new Color(1f, 0.8f, 0.35f, 1f));
            rectOutline(r[0], r[1], r[2], r[3], expanded ? 2 : 1);

            // Arrow: pointing down when expanded, right when collapsed
            float ax = r[0] + r[2] - 30, ay = r[1] + rowH / 2f, as = Math.min(14, rowH * 0.3f);
            game.batch.setColor(expanded ? Color.GOLD : Color.LIGHT_GRAY);
            // The triangle is drawn one 1-unit line at a time, each shorter than the last. as is
            // truncated to whole lines, capped at 14 and shrinking with rowH.
            for (int k = 0; k < (int) as; k++) {
                if (expanded) game.batch.draw(game.white, ax - (as - k), ay + as / 2f - k, (as - k) * 2f, 1);
                else game.batch.draw(game.white, ax - as / 2f + k, ay - (as - k), 1, (as - k) * 2f);
            }

            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(fs);
            game.font.setColor(expanded ? Color.GOLD : Color.WHITE);
            game.font.draw(game.batch, groupNames[g], r[0] + 16, r[1] + rowH / 2f + 6.5f * fs);

            // Group 3 holds Updates, so its header shows NEW while news is unread.
            if (g == 3 && unread) {
                game.font.getData().setScale(upright ? 0.9f : 0.75f);
                layout.setText(game.font, "NEW");
                float bw2 = layout.width + 14, bh2 = layout.height + 10;
                float bx2 = ax - as - 16 - bw2, by2 = r[1] + (rowH - bh2) / 2f;
                game.batch.setColor(0.85f, 0.2f, 0.18f, 1f);
                game.batch.draw(game.white, bx2, by2, bw2, bh2);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, "NEW", bx2 + 7, by2 + bh2 - 5);
            }
            game.font.getData().setScale(1f);
            final int gg = g;
            menuBarRects.add(r);
            // A group row toggles its own expansion and is the only row kind added with keep =
            // true.
            menuBarActions.add((Runnable) () -> menuGroup = (menuGroup == gg ? -1 : gg));
            menuBarKeep.add(true);
            y -= rowH + gap;

            if (!expanded) continue;

            for (int i = 0; i < items[g].length; i++) {
                // The sub row is aligned to the top of the slot left by the group step, so a
                // shorter subH leaves its extra space below.
                float[] sr = new float[]{x + 48, y + (rowH - subH), w - 72, subH};
                boolean o2 = inside(sr, tmp.x, tmp.y);
                game.batch.setColor(o2 ? new Color(0.24f, 0.24f, 0.34f, 1f) : new Color(0.11f, 0.11f, 0.17f, 1f));
                game.batch.draw(game.white, sr[0], sr[1], sr[2], sr[3]);
                game.batch.setColor(o2 ? new Color(1f, 0.8f, 0.35f, 1f) : new Color(0.3f, 0.3f, 0.42f, 1f));
                rectOutline(sr[0], sr[1], sr[2], sr[3], 1);
                game.batch.setColor(0.85f, 0.66f, 0.28f, 1f);
                game.batch.draw(game.white, sr[0] + 12, sr[1] + subH / 2f - 2, 6, 4);
                game.batch.setColor(Color.WHITE);
                game.font.getData().setScale(sfs);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, items[g][i], sr[0] + 28, sr[1] + subH / 2f + 6.5f * sfs);

                // Priority: NEW on Updates, then AFK on Character settings, then the key name. Key
                // names are hidden on touch.
                String tag = g == 3 && i == 0 && unread ? "NEW" : g == 0 && i == 4 && afkMode ? "AFK" : showKeys ? tags[g][i] : "";
                game.font.getData().setScale(0.8f);
                layout.setText(game.font, tag);
                game.font.setColor(tag.equals("NEW") ? new Color(1f, 0.35f, 0.3f, 1f) : tag.equals("AFK") ? new Color(0.5f, 1f, 0.6f, 1f) : Color.GRAY);
                game.font.draw(game.batch, tag, sr[0] + sr[2] - layout.width - 14, sr[1] + subH / 2f + 5);
                game.font.getData().setScale(1f);
                menuBarRects.add(sr);
                menuBarActions.add(acts[g][i]);
                menuBarKeep.add(false);
                y -= subH + gap;
            }
        }

        // Log out is pinned 40 units above the panel bottom, whatever the rows above it take.
        float[] lr = new float[]{x + 24, top - h + 40, w - 48, rowH};
        boolean lo = inside(lr, tmp.x, tmp.y);
        Color red = new Color(0.5f, 0.16f, 0.13f, 1f);
        game.batch.setColor(lo ? red.cpy().mul(1.35f, 1.35f, 1.35f, 1f) : red);
        game.batch.draw(game.white, lr[0], lr[1], lr[2], lr[3]);
        game.batch.setColor(lo ? new Color(1f, 0.6f, 0.5f, 1f) : new Color(0.75f, 0.3f, 0.25f, 1f));
        rectOutline(lr[0], lr[1], lr[2], lr[3], 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(fs);
        layout.setText(game.font, "Log out");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Log out", lr[0] + (lr[2] - layout.width) / 2f, lr[1] + rowH / 2f + 6.5f * fs);
        game.font.getData().setScale(1f);
        menuBarRects.add(lr);
        // Log out only raises logoutAsk; nothing logs out here.
        menuBarActions.add((Runnable) () -> logoutAsk = true);
        menuBarKeep.add(false);

        game.font.getData().setScale(0.8f);
        game.font.setColor(Color.GRAY);
        String hint = Touch.on() ? "Tap a group to open it   Tap outside or Back: close" : "Click a group to open it   Esc: close";
        layout.setText(game.font, hint);
        game.font.draw(game.batch, hint, x + (w - layout.width) / 2f, top - h + 24);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    private void drawStats() {
        Avatar me = avatars.get(myId);
        // Until our own avatar is known, nothing is drawn and statsRect keeps its previous bounds.
        if (me == null) return;
        PlayerClass c = me.cls;
        float H = uiView.getWorldHeight(), w = 420, h = 590;
        float x = 240, top = H - 8;
        // The panel bounds are stored each frame so input handling can test clicks against what
        // was last drawn.
        statsRect[0] = x; statsRect[1] = top - h; statsRect[2] = w; statsRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.10f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.45f, 0.45f, 0.65f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.batch.draw(game.art.character(c, me.outfit, Protocol.Dir.S, 0), x + 12, top - 76, 60, 60);
        game.font.getData().setScale(1.3f); game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, me.name, x + 84, top - 16);
        game.font.getData().setScale(1f); game.font.setColor(0.8f, 0.85f, 1f, 1f);
        game.font.draw(game.batch, c.displayName + "  -  Level " + level, x + 84, top - 42);

        String[][] rows = {
                {"Experience", xpNext <= 0 ? "MAX LEVEL" : Protocol.shortNum(xp) + " / " + Protocol.shortNum(xpNext)},
                {"Health", Protocol.shortNum(me.hp) + " / " + Protocol.shortNum(me.maxHp)},
                {"Mana", mana + " / " + maxMana},
                {"Attack", attack + "  (" + weaponElement + ")"},
                {"Armor", String.valueOf(armor)},
                {"Critical hits", critText + "% chance"},
                {"Dodge", dodgeText + "% chance"},
                {"Skill damage", "+" + skillBonus + "%"},
                {"Gold", String.valueOf(gold)},
                {"Party", partyLeader == 0 ? "none" : partyIds.size() + " / " + Protocol.PARTY_MAX + " players"},
        };
        float y = top - 96;
        for (String[] r : rows) {
            game.font.setColor(Color.LIGHT_GRAY); game.font.draw(game.batch, r[0], x + 16, y);
            game.font.setColor(Color.WHITE); game.font.draw(game.batch, r[1], x + 140, y);
            y -= 24;
        }
        // attributes with buy buttons
        y -= 6;
        game.font.setColor(Color.GOLD); game.font.draw(game.batch, "Attributes", x + 16, y);
        game.font.setColor(attrPoints > 0 ? new Color(0.5f, 1f, 0.5f, 1f) : Color.GRAY);
        String pts = attrPoints + " point" + (attrPoints == 1 ? "" : "s") + " to spend";
        layout.setText(game.font, pts); game.font.draw(game.batch, pts, x + w - 16 - layout.width, y);
        y -= 26;
        // The mouse position is converted from screen pixels (y down) to UI world coordinates
        // once, and used for all hover checks below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        for (int i = 0; i < 4; i++) {
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, Protocol.ATTR_NAMES[i], x + 16, y);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, String.valueOf(attrs[i]), x + 140, y);
            float bx = x + 196;
            for (int k = 0; k < ATTR_STEPS.length; k++) {
                // The rects are laid out flat, one per attribute per step, so attrPlusRects needs
                // 4 * ATTR_STEPS.length entries (16).
                float[] r = attrPlusRects[i * ATTR_STEPS.length + k];
                String lbl = "+" + ATTR_STEPS[k];
                // The small scale is set for the label and reset after each button so the row text
                // stays at scale 1.
                game.font.getData().setScale(0.75f);
                layout.setText(game.font, lbl);
                float bw = layout.width + 10;
                if (attrPoints > 0) {
                    r[0] = bx; r[1] = y - 17; r[2] = bw; r[3] = 20;
                    // The +1 button stays usable whenever any points exist, because this branch
                    // only runs when attrPoints > 0. Larger steps need at least that many points.
                    boolean usable = attrPoints >= ATTR_STEPS[k] || k == 0;
                    Color bc = !usable ? new Color(0.18f, 0.20f, 0.18f, 1f)
                            : inside(r, tmp.x, tmp.y) ? new Color(0.30f, 0.70f, 0.30f, 1f)
                            : new Color(0.20f, 0.45f, 0.20f, 1f);
                    game.batch.setColor(bc);
                    game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
                    game.batch.setColor(Color.WHITE);
                    game.font.setColor(usable ? Color.WHITE : Color.GRAY);
                    game.font.draw(game.batch, lbl, r[0] + 5, r[1] + 15);
                } else Arrays.fill(r, 0);
                game.font.getData().setScale(1f);
                bx += bw + 4;
            }
            y -= 24;
        }
        game.font.getData().setScale(0.7f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "STR melee  AGI bows, crit, dodge  INT mana, magic, skills  VIT +10 HP", x + 16, y + 2);
        game.font.getData().setScale(1f); y -= 14;
        // class bonus, full description wrapped
        game.font.getData().setScale(0.85f); game.font.setColor(0.6f, 0.95f, 0.6f, 1f);
        game.font.draw(game.batch, "Class bonus:", x + 16, y - 4);
        wrapUi(c.bonus, x + 16, y - 24, w - 32);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.STATS) + " or Esc: close", x + 16, top - h + 18);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    // ---------- dungeons ----------
    private void drawDungeonWindow() {
        List<Dungeons.Dungeon> all = Dungeons.ALL;
        // The height is the header (76), plus one 46 px row and a 4 px gap per dungeon, plus the
        // footer (30). For example, 3 dungeons give 76 + 150 + 30 = 256.
        float w = 500, rowH = 46, h = 76 + all.size() * (rowH + 4) + 30;
        float x = (uiView.getWorldWidth() - w) / 2f, top = uiView.getWorldHeight() / 2f + h / 2f;
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;
        game.batch.setColor(0.08f, 0.04f, 0.06f, 0.95f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.75f, 0.30f, 0.30f, 1f); rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(1f, 0.55f, 0.45f, 1f));
        game.font.draw(game.batch, dungeonInside >= 0 ? "Dungeon Keeper" : "Dungeons", x + 8 + 4, top - 8);
        game.font.getData().setScale(0.75f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Any level may enter. 5 min of waves, then the boss. Party enters together. 1 h between trips.",
                x + 8 + 4, top - 38); game.font.getData().setScale(1f);
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float y = top - 58;
        // The Leave rect is cleared every frame, so it only has bounds while some row is the
        // dungeon we are in.
        Arrays.fill(dungeonLeaveRect, 0);
        for (int i = 0; i < all.size(); i++) {
            Dungeons.Dungeon d = all.get(i); y -= rowH + 4;
            // Being under the minimum level only changes the text colour and adds a warning. The
            // button label does not depend on it.
            boolean busy = dungeonStatus[i][0] == 1, canLevel = level >= d.minLevel();
            int wait = dungeonWaitLeft(i);
            game.batch.setColor(0.14f, 0.10f, 0.12f, 1f);
            game.batch.draw(game.white, x + 8, y, w - 16, rowH);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, d.name(), x + 8 + 10, y + rowH - 10);
            game.font.getData().setScale(0.75f);
            game.font.setColor(canLevel ? new Color(1f, 0.8f, 0.4f, 1f) : new Color(0.8f, 0.4f, 0.35f, 1f));
            game.font.draw(game.batch,
                    d.levels() + (canLevel ? "" : "  (hard for you!)") + "   Boss: " + d.bossName(), x + 8 + 10, y + 16);
            game.font.getData().setScale(1f);
            // button: Enter / Leave / Busy / Wait
            float[] b = dungeonButtons[i];
            String label;
            // While inside this dungeon, its row shows Leave and draws into dungeonLeaveRect, and
            // the row's own button rect is zeroed. That keeps a click on this row from also
            // matching an Enter button.
            if (dungeonInside == i) { label = "Leave"; System.arraycopy(new float[]{x + w - 8 - 110, y + 8, 100, rowH - 16}, 0, dungeonLeaveRect, 0, 4); Arrays.fill(b, 0); b = dungeonLeaveRect; }
            else if (dungeonInside >= 0) { label = null; Arrays.fill(b, 0); }
            else {
                // Minutes round up, so a wait under an hour never reads "0m". For example, 59 s
                // shows "1m", 3661 s shows "1h 2m" and exactly 3600 s shows "1h 0m".
                label = busy ? "Busy" : wait > 0 ? "Wait " + (wait >= 3600 ? (wait / 3600) + "h " + ((wait % 3600 + 59) / 60) + "m" : ((wait + 59) / 60) + "m") : "Enter";
                b[0] = x + w - 8 - 110; b[1] = y + 8; b[2] = 100; b[3] = rowH - 16;
            }
            if (label != null) {
                // Only Enter and Leave are drawn as active. Busy and Wait use grey and ignore
                // hover.
                boolean on = label.equals("Enter") || label.equals("Leave");
                game.batch.setColor(on ? (inside(b, tmp.x, tmp.y) ? new Color(0.60f, 0.25f, 0.20f, 1f) : new Color(0.45f, 0.18f, 0.15f, 1f)) : new Color(0.2f, 0.2f, 0.22f, 1f));
                game.batch.draw(game.white, b[0], b[1], b[2], b[3]); game.batch.setColor(Color.WHITE);
                layout.setText(game.font, label);
                game.font.setColor(on ? Color.WHITE : Color.GRAY);
                game.font.draw(game.batch, label, b[0] + (b[2] - layout.width) / 2, b[1] + b[3] / 2 + 7);
            }
        }
        game.font.getData().setScale(0.75f); game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Esc: close", x + 8 + 4, top - h + 18);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    private void drawDungeonHud() {
        // An empty dState means no dungeon run, and the HUD is hidden.
        if (dState.isEmpty()) return;
        // dSeconds is the countdown as of dStateAt, so the elapsed whole seconds are subtracted
        // and the result clamps at 0. For example, 300 s with 12.7 s elapsed shows 288, which is
        // 4:48.
        int secs = Math.max(0, dSeconds - (int) (time - dStateAt));
        String s;
        switch (dPhase) {
            case "waves" -> s = dState + "   Waves: " + (secs / 60) + ":" + String.format("%02d", secs % 60) + "   Creatures: " + dLeft;
            case "boss" -> s = dState + "   " + (dLeft > 0 ? "BOSS FIGHT!" : "Clear the last creatures...");
            // Every phase other than waves and boss uses the cleared text.
            default -> s = dState + " cleared!   Returning to Haven in " + secs + "s";
        }
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        layout.setText(game.font, s);
        float bw = layout.width + 30, x = (W - bw) / 2, y = H - 90;
        game.batch.setColor(0.15f, 0.04f, 0.05f, 0.85f);
        game.batch.draw(game.white, x, y, bw, 30);
        game.batch.setColor(0.80f, 0.30f, 0.25f, 1f); rectOutline(x, y, bw, 30, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(dPhase.equals("cleared") ? Color.GOLD : new Color(1f, 0.75f, 0.6f, 1f));
        game.font.draw(game.batch, s, x + 15, y + 21);
        game.font.setColor(Color.WHITE);
    }

    // ---------- guild ----------
    private void drawGuild() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        int shown = Math.min(guildMembers.size(), 16);
        // Only the first 16 members get rows. Math.max(1, shown) keeps space for one row when the
        // list is empty. For example, 16 rows give 90 + 480 + 30 = 600.
        float rowH = 30, w = 520, h = guildName.isEmpty() ? 200 : 90 + Math.max(1, shown) * rowH + 30;
        // The window is centred but clamped to 8 px below the top edge. A window taller than the
        // view extends past the bottom instead.
        float x = (W - w) / 2f, top = Math.min(H - 8, (H + h) / 2f);
        guildRect[0] = x; guildRect[1] = top - h; guildRect[2] = w; guildRect[3] = h;
        game.batch.setColor(0.04f, 0.07f, 0.06f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.35f, 0.75f, 0.55f, 1f); rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.5f, 1f, 0.7f, 1f));
        game.font.draw(game.batch, guildName.isEmpty() ? "Guild" : "Guild: " + guildName, x + 14, top - 12);
        game.font.getData().setScale(0.75f);
        if (!guildName.isEmpty()) {
            String perk = "Guild bonus: +50% EXP";
            layout.setText(game.font, perk);
            game.font.setColor(Color.GOLD); game.font.draw(game.batch, perk, x + w - layout.width - 14, top - 14);
        }
        game.font.setColor(Color.GRAY);
        if (guildName.isEmpty()) {
            String[] help = {"You're not in a guild.", "Found one at the Guild Master in Haven:  /guild create Name",
                    "(5000 gold, level 10+). Invite with /guild invite Player",
                    "or right-click a player. Join an invitation with /guild join.",
                    "Guild members see each other's health and mana here, and",
                    "talk in the Guild chat tab (or /gc message).",
                    "Every guild member earns +50% EXP from creatures!"};
            for (int i = 0; i < help.length; i++) game.font.draw(game.batch, help[i], x + 14, top - 44 - i * 20);
        } else {
            int online = 0;
            // Member fields are name, level, class, online flag ("1"), then hp, max hp, mana and
            // max mana. Rows longer than 3 count toward online even if too short to draw.
            for (String[] mm : guildMembers) if (mm.length > 3 && mm[3].equals("1")) online++;
            game.font.draw(game.batch, "Leader: " + guildLeader + "    " + online + " of " + guildMembers.size()
                    + " online    /guild leave  /gc message", x + 14, top - 38);
            float y = top - 62;
            game.font.draw(game.batch, "Member", x + 30, y);
            game.font.draw(game.batch, "Level", x + 190, y);
            game.font.draw(game.batch, "Health", x + 280, y);
            game.font.draw(game.batch, "Mana", x + 400, y);
            for (int i = 0; i < shown; i++) {
                String[] mm = guildMembers.get(i);
                // Rows with fewer than 8 fields are skipped without using vertical space, so fewer
                // than `shown` rows may appear.
                if (mm.length < 8) continue;
                y -= rowH;
                boolean on = mm[3].equals("1");
                game.batch.setColor(on ? new Color(0.3f, 0.9f, 0.35f, 1f) : new Color(0.4f, 0.4f, 0.4f, 1f));
                game.batch.draw(game.white, x + 14, y - 10, 8, 8); game.batch.setColor(Color.WHITE);
                game.font.getData().setScale(0.85f);
                // The leader name is matched ignoring case, and is shown gold only while online.
                game.font.setColor(on ? (mm[0].equalsIgnoreCase(guildLeader) ? Color.GOLD : Color.WHITE) : Color.GRAY);
                game.font.draw(game.batch, mm[0], x + 30, y);
                game.font.getData().setScale(0.75f); game.font.setColor(Color.LIGHT_GRAY);
                game.font.draw(game.batch, mm[1] + " " + PlayerClass.parse(mm[2]).displayName, x + 190, y);
                if (on) {
                    // The maxima are kept at least 1 so the bar fraction never divides by zero.
                    int hp = Protocol.toInt(mm[4], 0), mhp = Math.max(1, Protocol.toInt(mm[5], 1));
                    int mp = Protocol.toInt(mm[6], 0), mmp = Math.max(1, Protocol.toInt(mm[7], 1));
                    drawBar(x + 280, y - 13, 110, 13, (float) hp / mhp, new Color(0.8f, 0.15f, 0.15f, 1f), hp + "/" + mhp);
                    drawBar(x + 400, y - 13, 100, 13, (float) mp / mmp, new Color(0.2f, 0.4f, 0.95f, 1f), mp + "/" + mmp);
                } else {
                    game.font.setColor(0.45f, 0.45f, 0.45f, 1f);
                    game.font.draw(game.batch, "offline", x + 280, y);
                }
                game.font.getData().setScale(1f);
            }
            game.font.getData().setScale(0.75f);
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.GUILD) + " or Esc: close", x + 14, top - h + 18);
        game.font.getData().setScale(1f); game.font.setColor(Color.WHITE);
    }

    // ---------- accept / decline prompt ----------
    private void ask(String text, String yes, String no, boolean trade) {
        // The prompt is shown only while askLeft is above zero, starting from 30.
        askText = text; askYes = yes; askNo = no; askIsTrade = trade; askLeft = 30;
    }

    private void answerAsk(boolean yes) {
        String cmd = yes ? askYes : askNo;
        // The chosen reply string goes out as a TRADE message for trade prompts and as a SAY
        // message otherwise.
        if (askIsTrade) conn.send("TRADE", cmd); else conn.send("SAY", cmd);
        // Clearing both fields hides the prompt on the next draw.
        askLeft = 0; askText = null;
    }

    private void drawAsk() {
        // The button rects are cleared before the early return, so with no prompt showing they
        // hold no clickable bounds.
        Arrays.fill(askYesRect, 0); Arrays.fill(askNoRect, 0);
        if (askText == null || askLeft <= 0) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        layout.setText(game.font, askText);
        // The minimum width of 360 leaves room for both 120 px buttons and their 20 px centre gap.
        float w = Math.max(360, layout.width + 40), h = 96, x = (W - w) / 2f, y = H * 0.30f - 110;
        game.batch.setColor(0.06f, 0.08f, 0.12f, 0.96f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.5f, 0.7f, 1f, 1f); rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.75f, 0.88f, 1f, 1f));
        game.font.draw(game.batch, askText, x + (w - layout.width) / 2, y + h - 16);
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float bw = 120, bh = 32, by = y + 12;
        float[][] rects = {askYesRect, askNoRect};
        String[] labels = {"Accept", "No thanks"};
        Color[] colors = {new Color(0.25f, 0.55f, 0.25f, 1f), new Color(0.4f, 0.22f, 0.2f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Accept sits left of the centre line and No thanks sits right of it, each 10 px from
            // centre.
            float bx = x + w / 2 + (i == 0 ? -bw - 10 : 10);
            float[] r = rects[i]; r[0] = bx; r[1] = by; r[2] = bw; r[3] = bh;
            // Hover brightens a copy, so the base colour is not changed.
            game.batch.setColor(inside(r, tmp.x, tmp.y) ? colors[i].cpy().mul(1.3f, 1.3f, 1.3f, 1) : colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh); game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2, by + 23);
        }
    }

    /** Draws the inspected player's sheet (needs at least 13 fields from the server). */
    private void drawInspect() {
        // Clear the hit area first, so an area left from an earlier frame does not keep swallowing
        // clicks in clickSocial after the sheet is gone.
        Arrays.fill(inspectRect, 0f);
        // Fields 1 to 12 are read below, so any shorter reply draws nothing and leaves the area
        // cleared.
        if (inspect == null || inspect.length < 13) {
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        float w = 400f;
        float h = 400f;
        float x = (W - w) / 2f;
        // Centres the panel; with H = 720 and h = 400, top is 560 and the bottom edge is 160.
        float top = (H + h) / 2f;
        inspectRect[0] = x;
        inspectRect[1] = top - h;
        inspectRect[2] = w;
        inspectRect[3] = h;
        game.batch.setColor(0.06f, 0.06f, 0.1f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.45f, 0.45f, 0.65f, 1f);
        rectOutline(x, top - h, w, h, 1f);

        PlayerClass c = PlayerClass.parse(inspect[2]);
        game.batch.setColor(Color.WHITE);
        game.batch.draw(game.art.character(c, Art.outfitFor(inspect[1]), Protocol.Dir.S, 0), x + 12f, top - 76f,
                60f, 60f);
        game.font.getData().setScale(1.2f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, inspect[1], x + 84f, top - 16f);
        game.font.getData().setScale(0.85f);
        game.font.setColor(0.8f, 0.85f, 1f, 1f);
        game.font.draw(game.batch, c.displayName + "  -  Level " + inspect[3], x + 84f, top - 42f);

        Title t = Title.parse(inspect[4]);
        // Title and guild are joined by three spaces only when both are present; with neither, the
        // line is empty.
        String sub = (t != null ? "<" + t.text + ">" : "")
                + (inspect[5].isEmpty() ? "" : (t != null ? "   " : "") + "Guild: " + inspect[5]);
        game.font.setColor(t != null ? Color.valueOf(t.color) : Color.LIGHT_GRAY);
        game.font.draw(game.batch, sub, x + 84f, top - 62f);

        // Equipment row, one cell per slot, labelled with the slot name's first letters when empty.
        int[] eq = Protocol.parseIds(inspect[6], Slot.values().length);
        float ex = x + 16f;
        float ey = top - 130f;
        ItemType hover = null;
        // Converts the mouse from screen pixels (origin top-left) into UI coordinates, so it can
        // be compared with the cell rects.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        for (int i = 0; i < eq.length; i++) {
            float[] r = {ex + i * 44f, ey, 40f, 40f};
            String slotName = Slot.values()[i].displayName;
            // Capping at the name length avoids an exception on short names; "Weapon" becomes
            // "Weap".
            drawCell(r, eq[i], slotName.substring(0, Math.min(4, slotName.length())));
            // A negative id is an empty slot, which has no tooltip.
            if (eq[i] >= 0 && inside(r, tmp.x, tmp.y)) {
                hover = Items.get(eq[i]);
            }
        }

        // Attribute order is strength, agility, intelligence, vitality, matching the two rows
        // below.
        int[] at = Protocol.parseIds(inspect[7], 4);
        String[][] rows = {{"Health", inspect[9]}, {"Mana", inspect[10]}, {"Attack", inspect[11]},
                {"Armor", inspect[12]}, {"Creatures defeated", inspect[8]},
                {"Strength / Agility", at[0] + " / " + at[1]}, {"Intelligence / Vitality", at[2] + " / " + at[3]}};
        float y = ey - 24f;
        for (String[] r : rows) {
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, r[0], x + 16f, y);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, r[1], x + 220f, y);
            y -= 24f;
        }
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Esc: close", x + 16f, top - h + 18f);
        // The font is shared, so scale and colour go back to defaults before anything else draws.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        // The tooltip is drawn last so it sits above the sheet.
        if (hover != null) {
            drawTooltip(hover, null);
        }
    }

    /** Draws the trade window: your 3x3 offer on the left, the partner's on the right. */
    private void drawTrade() {
        // Cleared for the same reason as inspectRect: clickSocial tests it even when the window is
        // closed.
        Arrays.fill(tradeRect, 0f);
        if (!tradeOpen) {
            return;
        }
        float cols = 3f;
        // The last cell has no trailing gap: 3 * 44 - 4 = 128.
        float gridW = cols * 44f - 4f;
        // Two grids plus margins plus a 40-wide middle gap: 2 * 128 + 24 + 40 = 320.
        float w = 2f * gridW + 24f + 40f;
        float h = 302f;
        float panelW = PANEL_W;
        // Sits left of a 232-wide right-hand panel. At width 1280, x = 1280 - 232 - 8 - 320 - 8 =
        // 712. On narrow screens it is held at 8.
        float x = Math.max(8f, uiView.getWorldWidth() - panelW - 8f - w - 8f);
        float top = uiView.getWorldHeight() - 8f;
        tradeRect[0] = x;
        tradeRect[1] = top - h;
        tradeRect[2] = w;
        tradeRect[3] = h;
        game.batch.setColor(0.07f, 0.06f, 0.04f, 0.97f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.8f, 0.65f, 0.3f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Trade with " + tradePartner, x + 8f, top - 8f);

        game.font.getData().setScale(0.8f);
        float gx1 = x + 8f;
        // The partner grid starts after the 40-wide gap that holds the "<>" marker.
        float gx2 = x + 16f + gridW + 40f;
        float gy = top - 56f;
        game.font.setColor(tradeMyAgree ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
        game.font.draw(game.batch, "You give" + (tradeMyConfirm ? " (confirmed)" : tradeMyAgree ? " (agreed)" : ""),
                gx1, gy + 6f);
        game.font.setColor(tradeTheirAgree ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
        game.font.draw(game.batch,
                tradePartner + (tradeTheirConfirm ? " (confirmed)" : tradeTheirAgree ? " (agreed)" : ""), gx2,
                gy + 6f);
        game.font.getData().setScale(1f);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        ItemType hover = null;
        for (int i = 0; i < 9; i++) {
            int col = i % 3;
            int row = i / 3;
            // These rects are rewritten every frame and read by clickSocial, so clicks always
            // match the last drawn layout.
            float[] r1 = tradeMineRects[i];
            r1[0] = gx1 + col * 44f;
            r1[1] = gy - 12f - (row + 1) * 44f;
            r1[2] = 40f;
            r1[3] = 40f;
            // Offer arrays may be shorter than nine; missing cells draw as empty.
            int mine = i < tradeMine.length ? tradeMine[i] : -1;
            drawCell(r1, mine, null);
            if (mine >= 0) {
                drawStackCount(r1, tradeMineN[i]);
            }
            if (mine >= 0 && inside(r1, tmp.x, tmp.y)) {
                hover = Items.get(mine);
            }
            // The partner's cells are not clickable, so their rect is not kept.
            float[] r2 = {gx2 + col * 44f, r1[1], 40f, 40f};
            int theirs = i < tradeTheirs.length ? tradeTheirs[i] : -1;
            drawCell(r2, theirs, null);
            if (theirs >= 0) {
                drawStackCount(r2, tradeTheirsN[i]);
            }
            if (theirs >= 0 && inside(r2, tmp.x, tmp.y)) {
                hover = Items.get(theirs);
            }
        }
        game.font.setColor(Color.GOLD);
        // Subtracting 66, half of the 132-high grid, centres the marker vertically between the two
        // grids.
        game.font.draw(game.batch, "<>", gx1 + gridW + 4f + 8f, gy - 12f - 66f + 8f);

        // Two-step handshake: both agree, then both confirm.
        boolean bothAgreed = tradeMyAgree && tradeTheirAgree;
        // Agree until you agree. Then wait for the partner. Confirm once both agreed, then wait
        // again after you confirm.
        String label = !tradeMyAgree ? "Agree" : !bothAgreed ? "Waiting..." : tradeMyConfirm ? "Waiting..." : "Confirm";
        // Only the two actionable labels light the button. clickSocial repeats the same conditions
        // before sending anything.
        boolean active = label.equals("Agree") || label.equals("Confirm");
        float by = top - h + 40f;
        // Two equal buttons with 8 px margins and gap: (320 - 24) / 2 = 148.
        float bw = (w - 24f) / 2f;
        tradeAgreeRect[0] = x + 8f;
        tradeAgreeRect[1] = by;
        tradeAgreeRect[2] = bw;
        tradeAgreeRect[3] = 32f;
        tradeCancelRect[0] = x + 16f + bw;
        tradeCancelRect[1] = by;
        tradeCancelRect[2] = bw;
        tradeCancelRect[3] = 32f;
        game.batch.setColor(active
                ? inside(tradeAgreeRect, tmp.x, tmp.y) ? new Color(0.3f, 0.65f, 0.3f, 1f)
                : new Color(0.22f, 0.5f, 0.22f, 1f) : new Color(0.2f, 0.2f, 0.22f, 1f));
        game.batch.draw(game.white, tradeAgreeRect[0], by, bw, 32f);
        game.batch.setColor(inside(tradeCancelRect, tmp.x, tmp.y) ? new Color(0.55f, 0.25f, 0.2f, 1f)
                : new Color(0.4f, 0.2f, 0.17f, 1f));
        game.batch.draw(game.white, tradeCancelRect[0], by, bw, 32f);
        game.batch.setColor(Color.WHITE);
        layout.setText(game.font, label);
        game.font.setColor(active ? Color.WHITE : Color.GRAY);
        game.font.draw(game.batch, label, tradeAgreeRect[0] + (bw - layout.width) / 2f, by + 23f);
        layout.setText(game.font, "Cancel");
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Cancel", tradeCancelRect[0] + (bw - layout.width) / 2f, by + 23f);

        game.font.getData().setScale(0.7f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click your backpack to offer an item; click your slot to take it back.", x + 8f,
                top - h + 18f);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (hover != null) {
            drawTooltip(hover, null);
        }
    }

    /** Handles a click on the social windows; returns true if the click was consumed. */
    private boolean clickSocial(float x, float y) {
        // The quest dialog is modal: every click is consumed while it is open.
        if (questOpen) {
            if (inside(questOkRect, x, y)) {
                // OK hands in only when the step is below 4 and the goal is met; otherwise it just
                // closes. After a hand-in the window stays open.
                if (questStep < 4 && questProgress >= Quests.GOAL[questStep]) {
                    conn.send("QUEST", "turnin");
                } else {
                    questOpen = false;
                }
                return true;
            }
            // Clicks inside the window that miss both buttons are swallowed without closing it.
            if (!inside(questCloseRect, x, y) && inside(questRect, x, y)) {
                return true;
            }
            // Close button or a click outside the window closes it.
            questOpen = false;
            return true;
        }
        // The prompt takes clicks only while its timer runs. Clicks off its buttons fall through
        // to the windows below.
        if (askText != null && askLeft > 0f) {
            if (inside(askYesRect, x, y)) {
                answerAsk(true);
                return true;
            }
            if (inside(askNoRect, x, y)) {
                answerAsk(false);
                return true;
            }
        }
        // Clicks inside the trade window are always consumed, even on empty space. Clicks outside
        // fall through, so the backpack can still be clicked to offer items.
        if (tradeOpen && inside(tradeRect, x, y)) {
            for (int i = 0; i < 9; i++) {
                if (i < tradeMine.length && inside(tradeMineRects[i], x, y)) {
                    conn.send("TRADE", "remove", i);
                    return true;
                }
            }
            if (inside(tradeAgreeRect, x, y)) {
                if (!tradeMyAgree) {
                    conn.send("TRADE", "agree");
                } else if (tradeTheirAgree && !tradeMyConfirm) {
                    conn.send("TRADE", "confirm");
                }
            } else if (inside(tradeCancelRect, x, y)) {
                conn.send("TRADE", "cancel");
            }
            return true;
        }
        // Trade is checked first, so a click in the trade window never closes the inspect sheet.
        if (inspect != null && inside(inspectRect, x, y)) {
            return true;
        }
        // Any click outside the sheet closes it and is still consumed.
        if (inspect != null) {
            inspect = null;
            return true;
        }
        // Guild and WHO windows swallow clicks inside them but, unlike inspect, do not close on
        // outside clicks.
        if (guildOpen && inside(guildRect, x, y)) {
            return true;
        }
        if (whoOpen && inside(whoRect, x, y)) {
            // GMs can click a name in the WHO list to teleport to that player.
            if (isGm()) {
                for (int i = 0; i < whoRowRects.size(); i++) {
                    if (inside(whoRowRects.get(i), x, y)) {
                        // whoRowRects and whoRowNames are parallel lists sharing one index.
                        conn.send("SAY", "/goto " + whoRowNames.get(i));
                        whoOpen = false;
                        return true;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /** Small box under the minimap showing the current quest's progress. */
    private void drawQuestTracker() {
        // Step 4 means the chain is finished, and Quests arrays must not be indexed with it.
        if (questStep >= 4) {
            return;
        }
        float H = uiView.getWorldHeight();
        float pad = 8f;
        boolean ready = questProgress >= Quests.GOAL[questStep];
        String line1 = "Quest: " + Quests.TITLE[questStep] + "  (" + questProgress + "/" + Quests.GOAL[questStep] + ")";
        String line2 = ready ? "Done! Return to the Town Guide." : Quests.TASK[questStep];
        float w = 220f;
        float h = 40f;
        // With H = 720: 720 - 8 - 110 - 6 - 40 = 556, leaving 110 plus a 6 px gap above the box.
        float y = H - pad - 110f - 6f - h;
        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, pad, y, w, h);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.72f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, line1, pad * 2f, y + h - 7f);
        game.font.setColor(ready ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
        layout.setText(game.font, line2);
        // Shrink the second line to fit the box.
        if (layout.width > w - pad * 2f) {
            // Keeps the text within 204 px; a 260-wide line at 0.72 drops to about 0.565.
            game.font.getData().setScale(0.72f * (w - pad * 2f) / layout.width);
        }
        game.font.draw(game.batch, line2, pad * 2f, y + h - 24f);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** The Town Guide's quest dialog; closes itself once you are more than 5 tiles from the guide. */
    private void drawQuest() {
        Avatar guide = avatars.get(windowNpcId);
        Avatar me = avatars.get(myId);
        if (guide == null || me == null
                || Math.max(Math.abs(me.tileX - guide.tileX), Math.abs(me.tileY - guide.tileY)) > 5) {
            questOpen = false;
            // Cleared so the closed dialog leaves no stale click area.
            Arrays.fill(questRect, 0f);
            return;
        }
        float W = uiView.getWorldWidth();
        float H = uiView.getWorldHeight();
        float w = 440f;
        float h = 250f;
        float x = (W - w) / 2f;
        float y = (H - h) / 2f + 40f;
        questRect[0] = x;
        questRect[1] = y;
        questRect[2] = w;
        questRect[3] = h;
        game.batch.setColor(0.07f, 0.05f, 0.1f, 0.96f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.75f, 0.55f, 0.95f, 1f);
        rectOutline(x, y, w, h, 1f);

        Texture face = game.art.npc(Protocol.KIND_GUIDE);
        // Fits the portrait in 64x64 keeping its aspect; a 32x48 image scales by 1.33 to about
        // 43x64.
        float fs = Math.min(64f / face.getWidth(), 64f / face.getHeight());
        game.batch.setColor(Color.WHITE);
        game.batch.draw(face, x + 14f, y + h - 80f, face.getWidth() * fs, face.getHeight() * fs);
        game.font.setColor(new Color(0.85f, 0.7f, 1f, 1f));
        game.font.draw(game.batch, "Town Guide", x + 90f, y + h - 14f);

        // There are 4 quests in the chain; step 4 means all are done.
        boolean done = questStep >= 4;
        // The !done check must come first, or GOAL would be indexed with 4.
        boolean ready = !done && questProgress >= Quests.GOAL[questStep];
        if (!done) {
            game.font.getData().setScale(0.8f);
            game.font.setColor(Color.GOLD);
            game.font.draw(game.batch, "Quest " + (questStep + 1) + " of 4: " + Quests.TITLE[questStep], x + 90f,
                    y + h - 38f);
        }
        String say = done ? Quests.finished(me.cls)
                : ready ? "Well done! You finished \"" + Quests.TITLE[questStep] + "\". Here is your reward."
                : Quests.talk(questStep, me.cls);
        game.font.getData().setScale(done ? 0.95f : 0.8f);
        game.font.setColor(done ? Color.GOLD : Color.WHITE);
        wrapUi(say, x + 90f, y + h - 62f, w - 104f);
        if (!done) {
            game.font.setColor(ready ? new Color(0.5f, 1f, 0.5f, 1f) : Color.LIGHT_GRAY);
            game.font.draw(game.batch,
                    "Goal: " + Quests.TASK[questStep] + "   " + questProgress + " / " + Quests.GOAL[questStep],
                    x + 16f, y + 80f);
            game.font.setColor(new Color(1f, 0.85f, 0.3f, 1f));
            game.font.draw(game.batch,
                    "Reward: " + Quests.GOLD[questStep] + " gold, " + Quests.XP[questStep] + " experience",
                    x + 16f, y + 60f);
        }

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float bw = 150f;
        float bh = 32f;
        float by = y + 12f;
        String label = ready ? "Complete quest" : "OK";
        questOkRect[0] = x + w / 2f - bw - 6f;
        questOkRect[1] = by;
        questOkRect[2] = bw;
        questOkRect[3] = bh;
        questCloseRect[0] = x + w / 2f + 6f;
        questCloseRect[1] = by;
        questCloseRect[2] = bw;
        questCloseRect[3] = bh;
        boolean hoverOk = inside(questOkRect, tmp.x, tmp.y);
        boolean hoverClose = inside(questCloseRect, tmp.x, tmp.y);
        game.batch.setColor(ready
                ? hoverOk ? new Color(0.3f, 0.65f, 0.3f, 1f) : new Color(0.22f, 0.5f, 0.22f, 1f)
                : hoverOk ? new Color(0.35f, 0.3f, 0.5f, 1f) : new Color(0.27f, 0.22f, 0.4f, 1f));
        game.batch.draw(game.white, questOkRect[0], by, bw, bh);
        game.batch.setColor(hoverClose ? new Color(0.55f, 0.25f, 0.2f, 1f) : new Color(0.4f, 0.2f, 0.17f, 1f));
        game.batch.draw(game.white, questCloseRect[0], by, bw, bh);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.WHITE);
        layout.setText(game.font, label);
        game.font.draw(game.batch, label, questOkRect[0] + (bw - layout.width) / 2f, by + 22f);
        layout.setText(game.font, "Close");
        game.font.draw(game.batch, "Close", questCloseRect[0] + (bw - layout.width) / 2f, by + 22f);
        game.font.getData().setScale(1f);
    }

    /** Opens the WHO list and asks the server for a fresh copy. */
    private void openWho() {
        whoOpen = true;
        // A new list is coming, so scrolling starts from the top.
        whoScroll = 0f;
        whoAge = time;
        conn.send("WHO");
    }

    /** Online list, centered on the screen. */
    private void drawWho() {
        // Asks the server again at most once every 5 seconds while the window is drawn.
        if (time - whoAge > 5f) {
            whoAge = time;
            conn.send("WHO");
        }
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float rowH = 26f, w = 380f;
        // The window grows with the list but always leaves room for one row, even when the list is
        // empty, and never exceeds H - 40. Three rows give 110 + 78 = 188.
        float h = Math.min(H - 40f, 110f + Math.max(1, whoList.size()) * rowH);
        float x = (W - w) / 2f, top = (H + h) / 2f;
        whoRect[0] = x; whoRect[1] = top - h; whoRect[2] = w; whoRect[3] = h;

        game.batch.setColor(0.05f, 0.07f, 0.10f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.4f, 0.6f, 0.9f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(new Color(0.6f, 0.85f, 1f, 1f));
        game.font.draw(game.batch, "Who's online", x + 14, top - 12);

        // Column headers -- smaller, and grayed so they recede.
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Name", x + 30, top - 42);
        game.font.draw(game.batch, "Level", x + 210, top - 42);
        game.font.draw(game.batch, "Class", x + 280, top - 42);

        float listTop = top - 52;
        float listBot = top - h + 44;
        // The list area is h - 96 tall, so h = 188 fits 92 / 26 = 3 whole rows.
        int visible = (int) ((listTop - listBot) / rowH);
        int maxScroll = Math.max(0, whoList.size() - visible);
        int first = Math.min(maxScroll, (int) (whoScroll / rowH));
        // Clamps the stored offset back to the last full page, so scrolling past the end doesn't
        // build up offset to unwind. With 10 rows and 3 visible, maxScroll is 7 and whoScroll is
        // capped at 182.
        whoScroll = Math.min(whoScroll, maxScroll * rowH);
        Avatar me = avatars.get(myId);
        // For a GM, each drawn row other than their own is remembered for
        // hit-testing, so a name can be clicked to go there.
        float y = listTop;
        whoRowRects.clear();
        whoRowNames.clear();
        boolean gm = isGm();
        // Mouse position in UI coordinates, for the hover highlight.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        for (int i = first; i < whoList.size() && i < first + visible; i++) {
            String[] r = whoList.get(i);
            // Rows with fewer than three columns are skipped before y moves, so they take no
            // space. The count below still includes them.
            if (r.length < 3) continue;
            // Gold = you, blue = GM, green = friend.
            boolean mine = me != null && r[0].equals(me.name);
            float[] row = {x + 8, y - rowH + 4, w - 16, rowH - 2};
            // whoRowRects and whoRowNames are filled together and stay index-parallel. They are
            // filled only for a GM, and never with the player's own row.
            if (gm && !mine) {
                whoRowRects.add(row);
                whoRowNames.add(r[0]);
                if (inside(row, tmp.x, tmp.y)) {
                    game.batch.setColor(0.3f, 0.45f, 0.7f, 0.45f);
                    game.batch.draw(game.white, row[0], row[1], row[2], row[3]);
                }
            }
            boolean friend = false;
            // Friend names match case-insensitively, while the player's own name above matches
            // exactly.
            for (String[] f : friends) if (f[0].equalsIgnoreCase(r[0])) friend = true;
            game.batch.setColor(0.3f, 0.9f, 0.35f, 1f);   // green = online
            game.batch.draw(game.white, x + 14, y - 15, 8, 8);
            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(0.85f);
            // Own name wins over the GM prefix, which wins over friend.
            game.font.setColor(mine ? Color.GOLD
                : r[0].startsWith("GM") ? new Color(0.4f, 0.9f, 1f, 1f)
                : friend ? new Color(0.6f, 1f, 0.6f, 1f)
                : Color.WHITE);
            game.font.draw(game.batch, r[0], x + 30, y - 4);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, r[1], x + 210, y - 4);   // level
            // Class shown by its display name, never the raw enum constant.
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, PlayerClass.parse(r[2]).displayName, x + 280, y - 4);
            y -= rowH;
        }
        if (maxScroll > 0) {
            game.font.getData().setScale(0.7f);
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "(scroll for more)", x + w - 120, top - 12);
        }
        // The count sits in its own bar at the bottom, apart from the last row.
        game.batch.setColor(0.15f, 0.2f, 0.3f, 1f);
        game.batch.draw(game.white, x + 10, top - h + 10, w - 20, 28);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.9f);
        String count = gm ? (whoList.size() + " online  -  GM: click a name to go there")
            : whoList.size() + (whoList.size() == 1 ? " player" : " players") + " online";
        layout.setText(game.font, count);
        game.font.setColor(new Color(0.5f, 1f, 0.55f, 1f));
        game.font.draw(game.batch, count, x + (w - layout.width) / 2f, top - h + 30);

        // Restores the font scale and colour so later drawing isn't affected.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** Skill hotbar: icon, hotkey, mana cost, and a darkening shade while
     *  it cools down. Hovering a skill shows what it does. */
    private void drawSkillBar() {
        Avatar me = avatars.get(myId);
        // Returns before skillRects is cleared, so with no avatar the cells from the last drawn
        // frame remain.
        if (me == null) return;
        // Portrait touch screens put the strip at the bottom right instead.
        boolean upright = portraitTouch();
        float size = upright ? 64f : 48f, gap = 6f;
        float W = uiView.getWorldWidth();
        int perRow = 5;
        int rows = 1;
        // Five cells with gaps between them only: 5 * 54 - 6 = 264 wide, or 344 with 64-unit
        // cells.
        float total = perRow * (size + gap) - gap;
        // Centered on touch; otherwise centered but kept right of x = 504.
        float x0 = Touch.on() ? (W - total) / 2f : Math.max(504f, (W - total) / 2f);
        float yBase = 22f;
        if (upright) {
            // Shrink the cells to fit between x = 368 and the right edge.
            size = Math.min(size, (W - 16 - 368 - 4 * gap) / perRow);
            total = perRow * (size + gap) - gap;
            x0 = W - 16 - total;
            // Centres the shrunk cell in the SMALL_ICON-high row above smallRowY().
            yBase = smallRowY() + (SMALL_ICON - size) / 2f;
        }
        for (float[] r : skillRects) Arrays.fill(r, 0);
        skillBarRight = x0 + total; skillBarBottom = yBase;
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        Skill hover = null;
        // Assumes hotbar and skillRects have at least five entries.
        for (int i = 0; i < 5; i++) {
            Skill s = this.hotbar[i];
            float x = x0 + (i % perRow) * (size + gap);
            float y0 = yBase + (rows - 1 - i / perRow) * (size + gap);
            float[] er = skillRects[i];
            er[0] = x; er[1] = y0; er[2] = size; er[3] = size;
            if (s == null) {
                game.batch.setColor(0, 0, 0, 0.6f);
                game.batch.draw(game.white, x - 2, y0 - 2, size + 4, size + 4);
                game.batch.setColor(0.12f, 0.12f, 0.16f, 0.9f);
                game.batch.draw(game.white, x, y0, size, size);
                // Gold once a skill is picked up -- there's somewhere to drop it.
                game.batch.setColor(pickedSkill != null ? Color.GOLD : new Color(0.35f, 0.35f, 0.45f, 1f));
                rectOutline(x, y0, size, size, 1f);
                game.font.getData().setScale(0.7f);
                game.font.setColor(Color.GRAY);
                game.font.draw(game.batch, hotKeyName(i), x + 3, y0 + size - 3);
                game.font.getData().setScale(1f);
                game.font.setColor(Color.WHITE);
                game.batch.setColor(Color.WHITE);
                continue;
            }
            float[] r = skillRects[i]; r[0] = x; r[1] = y0; r[2] = size; r[3] = size;
            boolean locked = level < s.level;
            // Element colour first, then green for heals, otherwise amber.
            Color c = s.element != null ? Color.valueOf(s.element.color)
                : (s.kind == Skill.Kind.HEAL || s.kind == Skill.Kind.HEAL_PARTY)
                    ? new Color(0.35f, 0.9f, 0.45f, 1f) : new Color(0.95f, 0.75f, 0.3f, 1f);
            game.batch.setColor(0, 0, 0, 0.7f);
            game.batch.draw(game.white, x - 2, y0 - 2, size + 4, size + 4);
            game.batch.setColor(locked ? new Color(0.2f, 0.2f, 0.22f, 1f) : c.cpy().mul(0.45f, 0.45f, 0.45f, 1f));
            game.batch.draw(game.white, x, y0, size, size);
            // The skill's own artwork, or a flat diamond in the skill's
            // colour when it has none.
            Texture icon = game.art.skillIcon(s);
            if (icon != null) {
                game.batch.setColor(locked ? new Color(0.32f, 0.32f, 0.34f, 1f) : Color.WHITE);
                game.batch.draw(icon, x, y0, size, size);
            } else {
                game.batch.setColor(locked ? new Color(0.35f, 0.35f, 0.38f, 1f) : c);
                for (int k = 0; k < 12; k++) {
                    // Strip half-widths run 0, 2, ..., 12, ..., 2, stacking 12 two-unit strips
                    // into a 24-tall diamond.
                    float half = 12 - Math.abs(k - 6) * 2;
                    game.batch.draw(game.white, x + size / 2f - half, y0 + 12 + k * 2, half * 2, 2);
                }
            }
            // Cooldown shade, rising from the bottom of the cell.
            Float ready = skillReady.get(s);
            // skillReady holds the time a skill becomes ready, on the same clock as time. A skill
            // with no entry counts as ready.
            float left = ready == null ? 0 : ready - time;
            if (left > 0) {
                // The shade height is the fraction of the cooldown still left, capped at a full
                // cell. A 4000 ms cooldown with 1 s left shades a quarter of the cell.
                float frac = Math.min(1, left / (s.cooldownMs / 1000f));
                game.batch.setColor(0, 0, 0, 0.65f);
                game.batch.draw(game.white, x, y0, size, size * frac);
            }
            // Only unlocked skills can lack mana; the blue outline then overrides the gold hover
            // outline.
            boolean noMana = !locked && mana < s.mana;
            game.batch.setColor(noMana ? new Color(0.3f, 0.4f, 1f, 1f)
                : inside(r, tmp.x, tmp.y) ? Color.GOLD : new Color(0.5f, 0.5f, 0.6f, 1f));
            rectOutline(x, y0, size, size, 1f);
            // Hotkey + mana cost as shaded badges, so they stay readable on
            // any artwork.
            game.font.getData().setScale(0.7f);
            // A locked skill shows its required level in place of its cost.
            String cost = locked ? "Lv" + s.level : String.valueOf(s.mana);
            layout.setText(game.font, cost);
            game.batch.setColor(0, 0, 0, 0.6f);
            layout.setText(game.font, hotKeyName(i));
            // The hotkey badge is at least 12 units wide even for short key names.
            game.batch.draw(game.white, x + 1, y0 + size - 15, Math.max(12, layout.width + 5), 14);
            layout.setText(game.font, cost);
            game.batch.draw(game.white, x + size - layout.width - 6, y0 + 1, layout.width + 5, 13);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, hotKeyName(i), x + 3, y0 + size - 3);
            game.font.setColor(noMana ? new Color(1f, 0.5f, 0.5f, 1f) : new Color(0.6f, 0.75f, 1f, 1f));
            layout.setText(game.font, cost);
            game.font.draw(game.batch, cost, x + size - layout.width - 3, y0 + 12);
            if (left > 0) {
                game.font.setColor(Color.WHITE);
                // Rounded up, so 0.2 s left still shows 1 until the cooldown ends.
                String secs = String.valueOf((int) Math.ceil(left));
                layout.setText(game.font, secs);
                game.font.draw(game.batch, secs, x + (size - layout.width) / 2f, y0 + size / 2 + 5);
            }
            game.font.getData().setScale(1f);
            // If cells overlap, the last one hit wins.
            if (inside(r, tmp.x, tmp.y)) hover = s;
        }
        // Hover description -- skipped on touch (no mouse to hover with).
        if (hover != null && !Touch.on()) {
            String[] lines = {
                hover.displayName + (level < hover.level ? "  (level " + hover.level + ")" : ""),
                hover.description,
                hover.mana + " mana, " + hover.cooldownMs / 1000 + "s cooldown"
            };
            game.font.getData().setScale(0.8f);
            float tw = 0;
            for (String l : lines) { layout.setText(game.font, l); tw = Math.max(tw, layout.width); }
            float bx = Math.min(x0, W - tw - 24), by = yBase + rows * (size + gap) + 6;
            game.batch.setColor(0.05f, 0.05f, 0.08f, 0.95f);
            game.batch.draw(game.white, bx, by, tw + 16, 66f);
            game.batch.setColor(0.5f, 0.5f, 0.7f, 1f);
            rectOutline(bx, by, tw + 16, 66f, 1f);
            game.batch.setColor(Color.WHITE);
            Color[] cols = {Color.GOLD, Color.WHITE, new Color(0.6f, 0.75f, 1f, 1f)};
            for (int k = 0; k < 3; k++) {
                game.font.setColor(cols[k]);
                game.font.draw(game.batch, lines[k], bx + 8, by + 58 - k * 20);
            }
            game.font.getData().setScale(1f);
            game.font.setColor(Color.WHITE);
        }
    }

    /** Title picker: a first row for wearing none, then one row per title;
     *  earned ones light up on hover, the worn one is marked. */
    private void drawTitles() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        Title[] all = Title.values();
        float rowH = 26f, w = 420f;
        // The extra row is the "no title" row.
        float h = 80f + (all.length + 1) * rowH;
        // Clamped only at the top. A long title list can run below the screen.
        float x = (W - w) / 2f, top = Math.min(H - 8f, (H + h) / 2f);
        titlesRect[0] = x; titlesRect[1] = top - h; titlesRect[2] = w; titlesRect[3] = h;

        game.batch.setColor(0.06f, 0.06f, 0.1f, 0.96f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.6f, 0.5f, 0.8f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Titles", x + 14, top - 12);
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click a title you've earned to show it above your name.", x + 14, top - 36);
        game.font.getData().setScale(1f);

        titleRowRects.clear();
        titleRowTitles.clear();
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float y = top - 52 - rowH;
        for (int i = -1; i < all.length; i++) {
            // Row -1 is "no title".
            Title t = i < 0 ? null : all[i];
            // Wearing none is always available.
            boolean have = t == null || myTitles.contains(t);
            // With no title worn, myTitle is null, so the "no title" row is the one marked.
            boolean worn = t == myTitle;
            float[] r = {x + 10, y, w - 20, rowH - 2};
            if (worn) {
                game.batch.setColor(0.3f, 0.25f, 0.1f, 1f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            } else if (have && inside(r, tmp.x, tmp.y)) {
                game.batch.setColor(0.18f, 0.18f, 0.26f, 1f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            }
            game.batch.setColor(Color.WHITE);
            game.font.getData().setScale(0.85f);
            game.font.setColor(t == null ? Color.LIGHT_GRAY
                : have ? Color.valueOf(t.color) : new Color(0.4f, 0.4f, 0.45f, 1f));
            game.font.draw(game.batch, t == null ? "(no title)" : t.text, r[0] + 8, y + 18);
            game.font.getData().setScale(0.7f);
            game.font.setColor(have ? (worn ? Color.GOLD : Color.GRAY) : new Color(0.4f, 0.4f, 0.45f, 1f));
            String right = worn ? "equipped" : t == null ? "" : have ? t.requirement : "Locked: " + t.requirement;
            layout.setText(game.font, right);
            game.font.draw(game.batch, right, r[0] + r[2] - layout.width - 8, y + 17);
            game.font.getData().setScale(1f);
            // Rects and titles stay index-parallel, with the null "no title" entry first. Locked
            // titles are recorded too.
            titleRowRects.add(r);
            titleRowTitles.add(t);
            y -= rowH;
        }
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.TITLES) + " or Esc: close", x + 14, top - h + 18);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /** Plain-text word wrap at maxW, 18 units per line. */
    private void wrapUi(String text, float x, float y, float maxW) {
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so runs of spaces yield empty words.
        for (String word : text.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            layout.setText(game.font, test);
            // A single word wider than maxW still goes on its own line, unbroken.
            if (layout.width > maxW && line.length() > 0) {
                game.font.draw(game.batch, line.toString(), x, y);
                y -= 18; line.setLength(0); line.append(word);
            } else { line.setLength(0); line.append(test); }
        }
        if (line.length() > 0) game.font.draw(game.batch, line.toString(), x, y);
    }

    /** Friend-request popup with Accept / No thanks buttons; moved up while
     *  the invite popup is showing. */
    private void drawFriendRequest() {
        // Zeroed before the early return, so when no popup is drawn the buttons have zero size and
        // can't be hit.
        Arrays.fill(friendYes, 0); Arrays.fill(friendNo, 0);
        if (friendRequestLeft <= 0 || friendRequest == null) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // Raised 120 units while the invite popup shows, so the two don't overlap.
        float w = 360f, h = 96f, x = (W - w) / 2f, y = H * 0.3f + (inviteLeft > 0 ? 120 : 0);
        game.batch.setColor(0.08f, 0.12f, 0.06f, 0.95f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.45f, 0.85f, 0.4f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        String title = friendRequest + " wants to be your friend";
        layout.setText(game.font, title);
        game.font.setColor(0.75f, 1f, 0.7f, 1f);
        game.font.draw(game.batch, title, x + (w - layout.width) / 2f, y + h - 16);
        float bw = 120f, bh = 32f, by = y + 12;
        // These alias friendYes and friendNo, so the writes below land in the fields used for
        // hit-testing.
        float[][] rects = {friendYes, friendNo};
        String[] labels = {"Accept", "No thanks"};
        Color[] colors = {new Color(0.25f, 0.55f, 0.25f, 1f), new Color(0.40f, 0.22f, 0.20f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Accept sits left of centre and No thanks right, 20 units apart.
            float bx = x + w / 2f + (i == 0 ? -bw - 10 : 10);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            game.batch.setColor(colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - layout.width) / 2f, by + 22);
        }
        game.font.setColor(Color.WHITE);
    }

    private void drawFriends() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // The height is 70 px of header, one 32 px row per friend (at least one, for the empty
        // message) and 30 px of footer, capped at H - 60. Three friends give 196.
        float rowH = 32, w = 470, h = Math.min(H - 60, 70 + Math.max(1, friends.size()) * rowH + 30);
        float x = (W - w) / 2, y = (H - h) / 2;
        friendsRect[0] = x;
        friendsRect[1] = y;
        friendsRect[2] = w;
        friendsRect[3] = h;
        // Hit areas are rebuilt on every draw, so clicks test against the buttons of the last
        // frame drawn.
        friendButtonRects.clear();
        friendButtonActions.clear();
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        int online = 0;
        for (String[] f : friends) if (f.length > 3 && "1".equals(f[3])) online++;
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Friends", x + 16, y + h - 14);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        String count = online + " online  -  " + friends.size() + "/50";
        layout.setText(game.font, count);
        game.font.draw(game.batch, count, x + w - 16 - layout.width, y + h - 18);
        // tmp receives the mouse position in UI coordinates for the hover tests below.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        if (friends.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "No friends yet. Right-click a player and choose Add friend.", x + 16, y + h - 60);
        }
        float ry = y + h - 50 - rowH;
        for (String[] f : friends) {
            // There is no scrolling; rows that would reach the footer are not drawn, and malformed
            // entries end the list.
            if (f.length < 4 || ry < y + 26) break;
            boolean on = "1".equals(f[3]);
            PlayerClass pc = PlayerClass.parse(f[1]);
            game.batch.setColor(on ? new Color(0.3f, 0.9f, 0.35f, 1) : new Color(0.35f, 0.35f, 0.4f, 1));
            game.batch.draw(game.white, x + 14, ry + 12, 8, 8);
            game.batch.setColor(on ? Color.WHITE : new Color(1, 1, 1, 0.45f));
            game.batch.draw(game.art.character(pc, Art.outfitFor(f[0]), Protocol.Dir.S, 0), x + 26, ry + 1, 28, 28);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(on ? Color.WHITE : Color.GRAY);
            game.font.draw(game.batch, f[0], x + 60, ry + 26);
            game.font.getData().setScale(0.75f);
            game.font.setColor(on ? new Color(0.75f, 0.85f, 1f, 1) : new Color(0.45f, 0.45f, 0.5f, 1));
            game.font.draw(game.batch, pc.displayName + "  Lv " + f[2] + (on ? "" : "  -  offline"), x + 60, ry + 11);
            // Row actions, right to left: Remove always; Party and Message only for online friends.
            final String name = f[0];
            float bx = x + w - 12;
            // Buttons are laid out leftward from 12 px inside the right edge, each a label width
            // plus 14 wide with a 4 px gap. They are measured at the 0.75 scale set above.
            for (String label : on ? new String[]{"Remove", "Party", "Message"} : new String[]{"Remove"}) {
                layout.setText(game.font, label);
                float bw = layout.width + 14;
                bx -= bw + 4;
                float[] r = {bx, ry + 5, bw, 22};
                boolean hover = inside(r, tmp.x, tmp.y);
                Color c = label.equals("Remove") ? new Color(0.4f, 0.18f, 0.16f, 1)
                        : label.equals("Party") ? new Color(0.18f, 0.3f, 0.45f, 1)
                        : new Color(0.22f, 0.36f, 0.22f, 1);
                // Hover brightens RGB by 1.35 and leaves alpha unchanged.
                game.batch.setColor(hover ? c.cpy().mul(1.35f, 1.35f, 1.35f, 1) : c);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
                game.batch.setColor(Color.WHITE);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, label, r[0] + 7, r[1] + 16);
                // The rectangle and its action are added at the same index, so the two lists must
                // stay parallel.
                friendButtonRects.add(r);
                if (label.equals("Remove")) friendButtonActions.add(() -> conn.send("SAY", "/unfriend " + name));
                else if (label.equals("Party")) friendButtonActions.add(() -> conn.send("SAY", "/invite " + name));
                else friendButtonActions.add(() -> {
                    whisperTo = name;
                    switchChat(ChatTab.PRIVATE);
                    typing = true;
                    friendsOpen = false;
                });
            }
            // Restore the 0.9 scale so the next friend's name is not drawn at the 0.75 label size.
            game.font.getData().setScale(0.9f);
            ry -= rowH;
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, keys().name(Keybinds.Action.FRIENDS) + " or Esc: close", x + 16, y + 18);
        // Reset the font so later drawing is not left at a panel's scale or color.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    // --- Leaderboard -------------------------------------------------------

    private void toggleRanks() {
        ranksOpen = !ranksOpen;
        if (ranksOpen) {
            // Opening the board starts from the top and asks the server for fresh ranks; closing
            // sends nothing.
            ranksAge = 0;
            ranksScroll = 0;
            conn.send("RANKS");
        }
    }

    private void drawRanks() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float w = Math.min(600, W - 40), h = Math.min(540, H - 60);
        float x = (W - w) / 2, y = (H - h) / 2;
        ranksRect[0] = x;
        ranksRect[1] = y;
        ranksRect[2] = w;
        ranksRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Leaderboard", x + 16, y + h - 14);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        // A rank of 0 or below means the player is not on the board, so only the player total is
        // shown.
        String mine = myRank > 0 ? "You are #" + myRank + " of " + rankedPlayers : rankedPlayers + " players";
        layout.setText(game.font, mine);
        game.font.draw(game.batch, mine, x + w - 16 - layout.width, y + h - 18);

        float[] cols = {20, 70, 290, 410, 480};
        float listTop = y + h - 52, listBottom = y + 30, rowH = 30;
        game.font.setColor(Color.GRAY);
        String[] heads = {"#", "Player", "Class", "Level", "Experience"};
        for (int i = 0; i < heads.length; i++) game.font.draw(game.batch, heads[i], x + cols[i], listTop);
        // Scroll limit is the content height minus the visible height. At h = 540 the list spans
        // 458 px, so 444 are usable; 50 rows of 30 px give 1056.
        float maxScroll = Math.max(0, ranks.size() * rowH - (listTop - listBottom - 14));
        // Clamping here stops a shrunken list or window from leaving the view scrolled past the
        // last row.
        ranksScroll = Math.min(ranksScroll, maxScroll);

        Avatar me = avatars.get(myId);
        if (ranks.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Loading...", x + 20, listTop - 30);
        }
        // No scissor needed: rows outside the list area are simply not drawn.
        for (int i = 0; i < ranks.size(); i++) {
            String[] r = ranks.get(i);
            // A short row is skipped but keeps its index i, so it leaves an empty slot in the
            // list.
            if (r.length < 6) continue;
            // ry is the bottom of row i. Row 0 sits 12 + 30 px below listTop, and scrolling lifts
            // every row by ranksScroll.
            float ry = listTop - 12 - (i + 1) * rowH + ranksScroll;
            // Rows that reach into the header band or below the footer are skipped whole rather
            // than clipped.
            if (ry + rowH > listTop - 8 || ry < listBottom) continue;
            // me stays null until the avatar for myId is known, so no row is highlighted before
            // then.
            boolean isMe = me != null && r[1].equalsIgnoreCase(me.name);
            // The player's own row gets a gold tint in place of the even-row stripe.
            if (isMe || i % 2 == 0) {
                game.batch.setColor(isMe ? new Color(1f, 0.8f, 0.3f, 0.15f) : new Color(1, 1, 1, 0.04f));
                game.batch.draw(game.white, x + 8, ry, w - 16, rowH - 2);
            }
            game.batch.setColor(Color.WHITE);
            PlayerClass pc = PlayerClass.parse(r[2]);
            float ty = ry + 20;
            int rank = Protocol.toInt(r[0], 0);
            // Ranks 1 to 3 get gold, silver and bronze. A rank that does not parse becomes 0 and
            // stays light gray.
            game.font.setColor(rank == 1 ? new Color(1f, 0.84f, 0.2f, 1) : rank == 2 ? new Color(0.85f, 0.85f, 0.9f, 1)
                    : rank == 3 ? new Color(0.85f, 0.55f, 0.3f, 1) : Color.LIGHT_GRAY);
            game.font.draw(game.batch, r[0], x + cols[0], ty);
            game.batch.draw(game.art.character(pc, Art.outfitFor(r[1]), Protocol.Dir.S, 0), x + cols[1] - 4, ry, 28, 28);
            game.font.setColor(isMe ? Color.GOLD : Color.WHITE);
            game.font.draw(game.batch, r[1], x + cols[1] + 28, ty);
            if ("1".equals(r[5])) { // online dot
                game.batch.setColor(0.3f, 0.9f, 0.35f, 1);
                layout.setText(game.font, r[1]);
                // The dot follows the name width, measured at the current 0.9 scale.
                game.batch.draw(game.white, x + cols[1] + 34 + layout.width, ty - 9, 6, 6);
                game.batch.setColor(Color.WHITE);
            }
            game.font.setColor(0.75f, 0.85f, 1f, 1);
            game.font.draw(game.batch, pc.displayName, x + cols[2], ty);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, r[3], x + cols[3], ty);
            game.font.setColor(1f, 0.85f, 0.2f, 1);
            game.font.draw(game.batch, Protocol.shortNum(Protocol.toLong(r[4], 0L)), x + cols[4], ty);
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Top 50   green dot = online   Mouse wheel: scroll   "
                + keys().name(Keybinds.Action.RANKINGS) + " or Esc: close", x + 16, y + 18);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    // --- Monster stats (per-creature kill counters) -------------------------

    private void toggleKills() {
        killsOpen = !killsOpen;
        if (killsOpen) {
            killsAge = 0;
            killsScroll = 0;
            conn.send("KILLS");
        }
    }

    private void drawKills() {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float w = Math.min(520, W - 40), h = Math.min(540, H - 60);
        float x = (W - w) / 2, y = (H - h) / 2;
        killsRect[0] = x;
        killsRect[1] = y;
        killsRect[2] = w;
        killsRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Monster stats", x + 16, y + h - 14);
        game.font.getData().setScale(0.9f);
        game.font.setColor(Color.LIGHT_GRAY);
        // A negative killsTotal means the list has not arrived yet; the header stays blank and the
        // body reads "Loading...".
        String total = killsTotal >= 0 ? "Total defeated: " + Protocol.shortNum(killsTotal) : "";
        layout.setText(game.font, total);
        game.font.draw(game.batch, total, x + w - 16 - layout.width, y + h - 18);

        float listTop = y + h - 52, listBottom = y + 30, rowH = 32;
        float countX = x + w - 24; // right edge the kill count aligns to
        killRowRects.clear();
        killRowData.clear();
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Creature", x + 52, listTop);
        layout.setText(game.font, "Kills");
        game.font.draw(game.batch, "Kills", countX - layout.width, listTop);
        float maxScroll = Math.max(0, killList.size() * rowH - (listTop - listBottom - 14));
        killsScroll = Math.min(killsScroll, maxScroll);
        if (killList.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, killsTotal < 0 ? "Loading..." : "No creatures defeated yet. Go hunting!",
                    x + 20, listTop - 30);
        }
        for (int i = 0; i < killList.size(); i++) {
            String[] r = killList.get(i);
            if (r.length < 4) continue;
            float ry = listTop - 12 - (i + 1) * rowH + killsScroll;
            if (ry + rowH > listTop - 8 || ry < listBottom) continue;
            // killRowRects and killRowData grow together and hold only rows that are drawn, so
            // their indexes do not match killList indexes once the list scrolls.
            killRowRects.add(new float[]{x + 8, ry, w - 16, rowH - 2});
            killRowData.add(r);
            if (i % 2 == 0) {
                game.batch.setColor(1, 1, 1, 0.04f);
                game.batch.draw(game.white, x + 8, ry, w - 16, rowH - 2);
            }
            game.batch.setColor(Color.WHITE);
            int rank = Protocol.toInt(r[1], 0);
            // Art is looked up only for keys that Creatures.byKey knows; other rows show no icon.
            Texture tex = Creatures.byKey(r[2]) != null ? game.art.creature(r[2], false) : null;
            if (tex != null) {
                // The sprite is scaled to fit 28x28 while keeping its aspect ratio. For example,
                // 56x40 gives s = 0.5 and is drawn at 28x20.
                float s = Math.min(28f / tex.getWidth(), 28f / tex.getHeight());
                game.batch.draw(tex, x + 14, ry + 1, tex.getWidth() * s, tex.getHeight() * s);
            }
            float ty = ry + 21;
            game.font.setColor(Labyrinths.isBoss(rank) ? new Color(1f, 0.55f, 0.95f, 1)
                    : rank == 4 ? new Color(0.75f, 0.75f, 0.8f, 1) : Color.WHITE);
            game.font.draw(game.batch, r[0], x + 52, ty);
            if (rank > 0) { // skull badge at the name
                Texture sk = game.art.skull(rank);
                if (sk != null) {
                    layout.setText(game.font, r[0]);
                    game.batch.setColor(Color.WHITE);
                    // The boss skull is taller (14x20) and sits lower than the 16x16 rank skull,
                    // so both stay centered on the row.
                    if (Labyrinths.isBoss(rank)) {
                        game.batch.draw(sk, x + 58 + layout.width, ry + 4, 14, 20);
                    } else {
                        game.batch.draw(sk, x + 58 + layout.width, ry + 7, 16, 16);
                    }
                }
            }
            String n = Protocol.shortNum(Protocol.toLong(r[3], 0L));
            game.font.setColor(1f, 0.85f, 0.2f, 1);
            layout.setText(game.font, n);
            game.font.draw(game.batch, n, countX - layout.width, ty);
        }
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, Touch.on()
                ? "Tap a creature: details   Drag: scroll   Back: close"
                : "Click a creature: details   Mouse wheel: scroll   "
                + keys().name(Keybinds.Action.MONSTER_STATS) + " or Esc: close", x + 16, y + 18);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        // The popup is drawn after the list so it covers the rows beneath it.
        if (killDetail != null) {
            drawKillDetail(killDetail);
        } else {
            Arrays.fill(killDetailRect, 0); // closed: no popup hit area
        }
    }

    /** Codex display name for a row: the plain creature name for rank 0 or for the Typhon row,
     *  the labyrinth's boss name for a boss, else the ranked name. */
    private String codexName(CodexCreature row) {
        CreatureType c = row.type();
        boolean boss = Labyrinths.isBoss(row.rank());
        // TYPHON_ROW in k marks the Typhon row. A boss's k maps to a boss index through -1 - k,
        // so k = -1 gives 0 and k = -3 gives 2.
        return (row.rank() == 0 || row.k() == TYPHON_ROW) ? c.name
                : boss ? row.lab().bossNameFor(-1 - row.k()) : Labyrinths.nameFor(c, row.rank());
    }


    /** Level span of a codex row as {min, max}. */
    private int[] codexLevels(CodexCreature row) {
        CreatureType c = row.type();
        // With no labyrinth or on the Typhon row, the creature's own level is both ends of the span.
        if (row.lab() == null || row.k() == TYPHON_ROW) {
            return new int[]{c.level, c.level};
        }
        if (Labyrinths.isBoss(row.rank())) {
            return new int[]{row.lab().bossLevel(), row.lab().bossLevel()};
        }
        return row.lab().levelRange(row.k(), row.rank());
    }

    /** Resolve a creature-detail request to a codex row: among rows with the given key and rank,
     *  the one whose display name matches, else the first such row (null if none). */
    private CodexCreature codexRowFor(String name, int rank, String key) {
        CodexCreature any = null;
        for (CodexCreature row : codexCreatures()) {
            if (!row.type().key.equals(key) || row.rank() != rank) continue;
            // An exact display-name match returns at once; otherwise the first row with this key
            // and rank is kept as the fallback.
            if (codexName(row).equals(name)) return row;
            if (any == null) any = row;
        }
        return any;
    }


    /** Base-stat multipliers of a codex row, HP multiplier first. */
    private double[] codexMultipliers(CodexCreature row) {
        // The Typhon-row check must stay ahead of the null-lab check, so that row gets 33.6 HP and
        // 60 XP even when it has no labyrinth.
        if (row.k() == TYPHON_ROW) return new double[]{33.6, 60.0};
        if (row.lab() == null) return new double[]{1.0, 1.0};
        if (Labyrinths.isBoss(row.rank())) {
            // Boss multipliers are HP 14, or 22.4 in a deep labyrinth (14 * 1.6), and XP 30.
            return new double[]{14.0 * (row.lab().deep() ? 1.6 : 1.0), 30.0};
        }
        // The rank indexes RANK_HP and RANK_XP directly, so it must lie within both arrays or this
        // throws.
        return new double[]{Labyrinths.RANK_HP[row.rank()], Labyrinths.RANK_XP[row.rank()]};
    }

    /** A single number when lo == hi, else "lo - hi". */
    private static String range(long lo, long hi) {
        // For example, range(5, 5) gives one number and range(3, 7) gives "3 - 7", both through
        // shortNum.
        return lo == hi ? Protocol.shortNum(lo) : Protocol.shortNum(lo) + " - " + Protocol.shortNum(hi);
    }

    /**
     * Draws the detail panel for one kill-list row. r holds the display name, rank, creature key
     * and kill count at indices 0 to 3. The panel and close-button bounds are left in the rect
     * fields as x, y, width, height.
     */
    private void drawKillDetail(String[] r) {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        int rank = Protocol.toInt(r[1], 0);
        CodexCreature row = codexRowFor(r[0], rank, r[2]);
        // When there is no codex row, the key alone is used. If that also fails, there is no
        // portrait and only the kill count is listed.
        CreatureType c = row != null ? row.type() : Creatures.byKey(r[2]);
        List<ItemType> drops = new ArrayList<>();
        if (row != null) {
            String nm = codexName(row);
            for (ItemType it : Items.ALL) {
                if (!it.isEquipment()) continue;
                List<String> by = droppersOf(it);
                // Boss droppers carry a " (boss)" suffix in droppersOf, so both forms are matched.
                if (by != null && (by.contains(nm) || by.contains(nm + " (boss)"))) drops.add(it);
            }
        }
        // Layout: portrait and stats on top, a grid of dropped gear below.
        float w = Math.min(560, W - 40);
        float x = (W - w) / 2f;
        float cell = 40f, dropCols = 2, dropRowH = cell + 6;
        int maxRows = 6;
        // dropCols is a float, so this division keeps its fraction before ceil. For example, 5
        // drops gives 2.5, which rounds up to 3 rows. With an int it would truncate to 2.
        int dropRows = Math.min(maxRows, (int) Math.ceil(drops.size() / dropCols));
        // At least one row is reserved even with no drops, so the "Gold and potions" line fits.
        // For example, 3 rows gives 250 + 3 * 46 + 40 = 428, capped at H - 60.
        float h = Math.min(H - 60, 250 + Math.max(1, dropRows) * dropRowH + 40);
        float y = (H - h) / 2f;
        killDetailRect[0] = x; killDetailRect[1] = y; killDetailRect[2] = w; killDetailRect[3] = h;
        game.batch.setColor(0, 0, 0, 0.5f);
        game.batch.draw(game.white, killsRect[0], killsRect[1], killsRect[2], killsRect[3]);
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.85f, 0.66f, 0.28f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        killDetailClose[0] = x + w - 40; killDetailClose[1] = y + h - 38; killDetailClose[2] = 30; killDetailClose[3] = 28;
        game.batch.setColor(0.45f, 0.17f, 0.14f, 1);
        game.batch.draw(game.white, killDetailClose[0], killDetailClose[1], 30, 28);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1f);
        game.font.draw(game.batch, "X", killDetailClose[0] + 9, killDetailClose[1] + 21);

        // Left column: portrait box + stats.
        float pic = 110, px = x + 18, top = y + h - 18;
        game.batch.setColor(0.1f, 0.1f, 0.14f, 1);
        game.batch.draw(game.white, px, top - pic, pic, pic);
        game.batch.setColor(0.45f, 0.45f, 0.6f, 1);
        rectOutline(px, top - pic, pic, pic, 1);
        game.batch.setColor(Color.WHITE);
        Texture tex = c != null ? game.art.creature(c.key, false) : null;
        if (tex != null) {
            // Fits the texture inside the box with a 5 px margin and keeps its aspect ratio. For
            // example, 64x32 scales by min(100/64, 100/32) = 1.5625 to 100x50.
            float sc = Math.min((pic - 10) / tex.getWidth(), (pic - 10) / tex.getHeight());
            game.batch.draw(tex, px + (pic - tex.getWidth() * sc) / 2, top - pic + 5, tex.getWidth() * sc, tex.getHeight() * sc);
        }
        float tx = px + pic + 18;
        boolean boss = Labyrinths.isBoss(rank);
        game.font.getData().setScale(1.35f);
        game.font.setColor(boss ? new Color(1f, 0.55f, 0.95f, 1) : (rank == 4 ? new Color(0.8f, 0.8f, 0.85f, 1) : Color.GOLD));
        game.font.draw(game.batch, r[0], tx, top - 4);
        game.font.getData().setScale(0.9f);
        String[][] stats;
        if (row != null && c != null) {
            int[] lv = codexLevels(row);
            double[] mul = codexMultipliers(row);
            long hpLo = Math.round(c.maxHpAt(lv[0]) * mul[0]), hpHi = Math.round(c.maxHpAt(lv[1]) * mul[0]);
            long xpLo = Math.round(c.xpAt(lv[0]) * mul[1]), xpHi = Math.round(c.xpAt(lv[1]) * mul[1]);
            stats = new String[][]{
                    {"Level", lv[0] == lv[1] ? String.valueOf(lv[0]) : lv[0] + " - " + lv[1]},
                    {"Health", range(hpLo, hpHi)},
                    {"XP per kill", range(xpLo, xpHi)},
                    {"Found in", row.lab() == null ? islandOf(c.biome)
                            : row.k() == TYPHON_ROW ? "Tartarus" : row.lab().name()},
                    {"Attacks with", c.attackElement.displayName + (c.weakness != null ? "   Weak to " + c.weakness.displayName : "")},
                    {"You defeated", Protocol.shortNum(Protocol.toLong(r[3], 0L))},
            };
        } else {
            stats = new String[][]{{"You defeated", Protocol.shortNum(Protocol.toLong(r[3], 0L))}};
        }
        float sy = top - 40;
        for (String[] st : stats) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, st[0], tx, sy);
            game.font.setColor(st[0].equals("Health") ? new Color(1f, 0.5f, 0.45f, 1)
                    : st[0].equals("XP per kill") ? new Color(1f, 0.85f, 0.35f, 1) : Color.WHITE);
            game.font.draw(game.batch, st[1], tx + 130, sy);
            sy -= 24;
        }

        // Below the portrait and stats: what it drops.
        float dy = Math.min(top - pic - 20, sy - 6);
        game.font.getData().setScale(1.05f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Drops", x + 18, dy);
        game.font.getData().setScale(0.8f);
        game.font.setColor(Color.GRAY);
        String sub = drops.isEmpty() ? "" : drops.size() + " kinds of gear (and gold, potions)";
        // The scale is set before measuring, so the right-aligned width matches the drawn text.
        layout.setText(game.font, sub);
        game.font.draw(game.batch, sub, x + w - 18 - layout.width, dy - 2);
        float gy = dy - 14;
        float colW = (w - 36) / dropCols;
        if (drops.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Gold and potions", x + 18, gy - 16);
        }
        // Worked example: 13 drops against 6 rows * 2 cols = 12 slots shows 11 items, and slot 12
        // reads "+2 more".
        int shown = (int) Math.min(drops.size(), maxRows * dropCols);
        if (shown < drops.size()) shown--;  // leave a slot for the "+N more" note
        for (int i = 0; i < shown; i++) {
            ItemType it = drops.get(i);
            float cx = x + 18 + (i % (int) dropCols) * colW;
            float cy = gy - cell - (i / (int) dropCols) * dropRowH;
            game.batch.setColor(0.1f, 0.1f, 0.14f, 1);
            game.batch.draw(game.white, cx, cy, cell, cell);
            game.batch.setColor(Color.WHITE);
            drawItemIcon(it.id, cx + 3, cy + 3, cell - 6);
            Rarity rar = Rarity.of(it);
            game.font.setColor(Color.valueOf(rar.color));
            String nm = it.name;
            layout.setText(game.font, nm);
            // Trims two characters at a time while measuring with ".." appended, and stops at 6
            // characters even if the name still overflows.
            while (layout.width > colW - cell - 18 && nm.length() > 6) {
                nm = nm.substring(0, nm.length() - 2);
                layout.setText(game.font, nm + "..");
            }
            // The ".." is added only when the name was actually shortened.
            if (!nm.equals(it.name)) nm += "..";
            game.font.draw(game.batch, nm, cx + cell + 8, cy + cell / 2 + 13);
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Lv " + it.level, cx + cell + 8, cy + cell / 2 - 6);
        }
        if (shown < drops.size()) {
            int i = shown;
            float cx = x + 18 + (i % (int) dropCols) * colW;
            float cy = gy - cell - (i / (int) dropCols) * dropRowH;
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, "+" + (drops.size() - shown) + " more (see the Codex)", cx + 8, cy + cell / 2 + 4);
        }
        // Restores scale and colours so later drawing does not inherit this panel's settings.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** The island (home region) where a biome's creatures live. */
    private static String islandOf(Biome b) {
        return switch (b) {
            case MEADOW, FOREST -> "Haven Isle";
            case SWAMP -> "Mirefen Marsh";
            case DESERT -> "Sunscar Desert";
            case SNOW -> "Frostpeak Isle";
            case VOLCANO -> "Emberfall Isle";
            case DARK -> "Shadowmere";
            case OLIVE, HILLS, CLIFFS, FORGE -> "Olympeia";
            // Every biome not listed above maps here.
            default -> "Dragonspire";
        };
    }

    /** What an item is, as one line, for display. */
    private String itemKind(ItemType it) {
        // The first matching kind wins, so reordering these checks changes the text for items that
        // satisfy several.
        if (it.isManaPotion()) return "Potion  +" + it.mana + " mana";
        if (it.isPotion()) return "Potion  +" + it.heal + " HP";
        if (it.tamer) return "Taming Orb  (tame a creature)";
        if (it.isPetOrb()) return "Pet orb";
        if (it.isWeapon()) return "Weapon  atk " + it.attack + " " + it.element.displayName
                + (it.range > 1 ? "  range " + it.range : "");
        StringBuilder s = new StringBuilder(it.slot.displayName);
        if (it.armor > 0) s.append("  armor +").append(it.armor);
        if (it.attackBonus > 0) s.append("  atk +").append(it.attackBonus);
        if (it.hpBonus > 0) s.append("  HP +").append(it.hpBonus);
        if (it.protects != null) s.append("  ").append(it.protects.displayName).append(" ").append(it.protectPercent).append("%");
        return s.toString();
    }

    /**
     * Built once on first use. Order: overworld species, rank-0 creatures of deep or island-8+
     * labyrinths, ranks 1, 2, 4, then bosses and Typhon.
     */
    private List<CodexCreature> codexCreatures() {
        if (codexCreatures == null) {
            codexCreatures = new ArrayList<>();
            // Overworld creatures first.
            for (var c : Creatures.ALL) if (c.count > 0) codexCreatures.add(new CodexCreature(c, 0, null, 0));
            // Rank-0 creatures of deep labyrinths and of labyrinths on island 8 and beyond.
            for (var l : Labyrinths.ALL) {
                if (!l.deep() && l.island() < 8) continue;
                for (int k = 0; k < l.creatures().length; k++) {
                    var c = Creatures.byKey(l.creatures()[k]);
                    if (c != null) codexCreatures.add(new CodexCreature(c, 0, l, k));
                }
            }
            // Ranked variants in the order 1, 2, 4, then the bosses and Typhon.
            int[] order = {1, 2, 4, 3};
            for (int rank : order) if (rank == 3) {
                for (var l : Labyrinths.ALL) for (int b = 0; b < l.bossCount(); b++) {
                    var c = Creatures.byKey(l.bossKindFor(b));
                    // Boss index b is stored as k = -1 - b (0 becomes -1, 1 becomes -2) and read
                    // back with -1 - k.
                    if (c != null) codexCreatures.add(new CodexCreature(c, l.bossRank(), l, -1 - b));
                }
                var ty = Creatures.byKey("typhon");
                var tartarus = Labyrinths.byZone(82);
                if (ty != null && tartarus != null) codexCreatures.add(new CodexCreature(ty, tartarus.bossRank(), tartarus, TYPHON_ROW));
            } else for (var l : Labyrinths.ALL) {
                // Rank 4 variants exist only for deep labyrinths.
                if (rank == 4 && !l.deep()) continue;
                for (int k = 0; k < l.creatures().length; k++) {
                    var c = Creatures.byKey(l.creatures()[k]);
                    if (c != null) codexCreatures.add(new CodexCreature(c, rank, l, k));
                }
            }
        }
        return codexCreatures;
    }

    /** Names of the creatures and bosses that can drop this item, worked out once for all
     *  equipment and cached. */
    private List<String> droppersOf(ItemType it) {
        // The whole table for every equipment item is built on the first call, and later calls are
        // lookups.
        if (droppers == null) {
            droppers = new HashMap<>();
            // Hunters: each creature's name, level range and how far above that range its
            // loot reaches.
            List<Object[]> hunters = new ArrayList<>();   // {name, lo, hi, reach}
            for (var c : Creatures.ALL) {
                if (c.count == 0) continue;
                // Worked example: level 45 gives spread 4, a band of 41..49, and loot reaching 3
                // above it. The spread is never below 1.
                int spread = Math.max(1, c.level / 10);
                hunters.add(new Object[]{c.name, c.level - spread, c.level + spread, 3});
            }
            for (CodexCreature e : codexCreatures()) {
                // Only ranked, non-boss labyrinth variants are added here. Rank 0 is added by the
                // loop below.
                if (e.lab() == null || e.rank() == 0 || Labyrinths.isBoss(e.rank())) continue;
                int[] lv = e.lab().levelRange(e.k(), e.rank());
                hunters.add(new Object[]{Labyrinths.nameFor(e.type(), e.rank()), lv[0], lv[1],
                        Labyrinths.RANK_LOOT_ABOVE[e.rank()]});
            }
            for (var l : Labyrinths.ALL) for (int k = 0; k < l.creatures().length; k++) {
                var c = Creatures.byKey(l.creatures()[k]);
                int[] lv = l.levelRange(k, 0);
                if (c != null) hunters.add(new Object[]{c.name, lv[0], lv[1], Labyrinths.RANK_LOOT_ABOVE[0]});
            }
            // Both sorts are stable, so hunters tied on distance later stay ordered by lower band
            // level.
            hunters.sort((a, b) -> Integer.compare((int) a[1], (int) b[1]));
            for (ItemType item : Items.ALL) {
                if (!item.isEquipment()) continue;
                if (Items.isDeepGear(item)) {
                    // Deep gear: listed by the deep creatures and bosses whose level band it
                    // falls within.
                    LinkedHashSet<String> deep = new LinkedHashSet<>();
                    if (Items.isWorldEater(item)) {
                        deep.add("World-Eater Dragon (boss)");
                        deep.add("Black skulls of the Worldroot Depths");
                    } else {
                        boolean olympian = Items.isOlympianGear(item);
                        if (olympian && item.level >= 5000) deep.add("Typhon (world boss)");
                        for (CodexCreature e : codexCreatures()) {
                            boolean ofOlympeia = Creatures.isOlympeia(e.type());
                            // Olympian gear comes only from Olympeia creatures and the reverse.
                            // Typhon is handled above.
                            if (olympian != ofOlympeia || e.k() == TYPHON_ROW) continue;
                            if (!olympian && (e.lab() == null || !e.lab().deep())) continue;
                            boolean boss = Labyrinths.isBoss(e.rank());
                            int spread = Math.max(1, e.type().level / 10);
                            // Overworld entries use the plus-or-minus spread band, and bosses use
                            // their single boss level.
                            int[] lv = e.lab() == null
                                    ? new int[]{e.type().level - spread, e.type().level + spread}
                                    : boss ? new int[]{e.lab().bossLevel(), e.lab().bossLevel()}
                                    : e.lab().levelRange(e.k(), e.rank());
                            int reach = 50;
                            // Worked example: band 200..220 with reach 50 lists items of level 150
                            // to 270.
                            if (item.level >= lv[0] - reach && item.level <= lv[1] + reach)
                                deep.add(boss ? e.lab().bossNameFor(-1 - e.k()) + " (boss)"
                                        : e.rank() == 0 ? e.type().name : Labyrinths.nameFor(e.type(), e.rank()));
                        }
                    }
                    droppers.put(item.id, new ArrayList<>(deep));
                    continue;
                }
                List<Object[]> match = new ArrayList<>();
                for (Object[] h : hunters) {
                    int top = Items.COMMON_MAX_LEVEL;
                    // Bands are clamped to the common cap. Worked example: band 41..49 with reach
                    // 3 matches items of level 21 to 52.
                    int lo = Math.min((int) h[1], top), hi = Math.min((int) h[2], top);
                    boolean reach = item.level >= lo - 20 && item.level <= hi + (int) h[3];
                    // Hunters at the level cap also reach gear just under the cap.
                    if (!reach && (int) h[2] >= top && item.level >= top - 10) reach = true;
                    if (reach) match.add(h);
                }
                // Labyrinth bosses reach up to 30 levels above their (capped) level, non-shop
                // gear only, and anything near the level cap if they stand at it.
                for (var l : Labyrinths.ALL) {
                    if (l.island() >= 8) continue;   // bosses of island 8 and beyond are skipped
                    int bl = Math.min(l.bossLevel(), Items.COMMON_MAX_LEVEL);
                    // Worked example: boss level 40 reaches non-shop items of level 40 to 70.
                    boolean bossReach = (!Items.inShop(item)
                            && item.level >= bl && item.level <= bl + 30)
                        || (l.bossLevel() >= Items.COMMON_MAX_LEVEL - 10
                            && item.level >= Items.COMMON_MAX_LEVEL - 10);
                    if (bossReach) match.add(new Object[]{l.bossName() + " (boss)", bl, bl, 30});
                }
                // Closest level band first.
                match.sort((a, b) -> Integer.compare(
                        Math.abs(((int) a[1] + (int) a[2]) / 2 - item.level),
                        Math.abs(((int) b[1] + (int) b[2]) / 2 - item.level)));
                // The LinkedHashSet drops repeated names and keeps the closest-first order.
                LinkedHashSet<String> names = new LinkedHashSet<>();
                for (Object[] h : match) names.add((String) h[0]);
                droppers.put(item.id, new ArrayList<>(names));   // empty when nothing drops it
            }
        }
        // Items that are not equipment are never stored, so they get an empty list.
        return droppers.getOrDefault(it.id, List.of());
    }

    /** First one or two names of {@link #droppersOf(ItemType)}, for the inventory line. */
    private String droppedByShort(ItemType it, List<String> names) {
        // With no droppers, pet orbs read "taming", shop items "shops only", and anything else
        // "-".
        if (names.isEmpty()) return it.isPetOrb() ? "taming" : Items.inShop(it) ? "shops only" : "-";
        String first = names.get(0) + (names.size() > 1 ? ", " + names.get(1) : "");
        // Worked example: four names give "A, B +2".
        return names.size() > 2 ? first + " +" + (names.size() - 2) : first;
    }

    private void drawCodex() {
        GlyphLayout l = layout;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        // The items tab is wider but leaves at least 240 px free on the right. The creatures tab
        // keeps a 20 px margin each side.
        float w = codexTab == 1 ? Math.min(940f, W - 240f) : Math.min(760f, W - 40f);
        float h = Math.min(560f, H - 60f);
        // Items are centred in the width left after a 220 px strip on the right. With W = 1280, w
        // = 940 and x = 60.
        float x = codexTab == 1 ? Math.max(20f, (W - 220f - w) / 2f) : (W - w) / 2f;
        float y = (H - h) / 2f;
        // Stored every frame, so the panel bounds follow resizes and tab switches.
        codexRect[0] = x; codexRect[1] = y; codexRect[2] = w; codexRect[3] = h;
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1.4f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Codex", x + 16, y + h - 14f);
        game.font.getData().setScale(1f);

        // Converts the mouse from screen pixels (y down) into UI coordinates (y up) so it can be
        // tested against the row rectangles.
        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mx = tmp.x, my = tmp.y;

        /* Two tabs: Creatures and Items */
        String[] tabs = {"Creatures (" + codexCreatures().size() + ")", "Items (" + Items.ALL.size() + ")"};
        for (int i = 0; i < 2; i++) {
            float tw = 170f;
            drawTab(codexTabRects[i], tabs[i], x + 120f + i * (tw + 6f), y + h - 40f, tw, codexTab == i, mx, my);
        }

        float listTop = y + h - 56f;
        float listBottom = y + 30f;
        float rowH = 34f;
        codexRowRects.clear();
        codexRowNames.clear();
        codexHover = null;

        /* Column layout depends on the tab */
        int n = codexTab == 0 ? codexCreatures().size() : Items.ALL.size();
        // Scroll range is the content height (rows plus 8 px padding) minus the visible list
        // height, floored at 0. With h = 560 the list shows 474 px, so 20 rows give 20 * 34 + 8 -
        // 474 = 214.
        float maxScroll = Math.max(0f, n * rowH + 8f - (listTop - listBottom));
        // Only the upper bound is clamped here, so the list stays in range after a tab switch or a
        // resize shrinks the content.
        codexScroll = Math.min(codexScroll, maxScroll);

        game.font.getData().setScale(0.85f);
        game.font.setColor(Color.GRAY);
        String[] heads = codexTab == 0
                ? new String[]{"Creature", "Level", "Found in", "Attacks with", "Weak to"}
                : new String[]{"Item", "Level", "Type", "Shop price", "Dropped by"};
        float[] cols = codexTab == 0
                ? new float[]{44f, 260f, 330f, 500f, 630f}
                : new float[]{44f, 250f, 300f, 560f, 660f};
        for (int i = 0; i < heads.length; i++)
            if (!heads[i].isEmpty()) game.font.draw(game.batch, heads[i], x + cols[i], listTop + 2f);

        boolean gm = isGm();
        for (int i = 0; i < n; i++) {
            // Rows run downward from 8 px under the header, and scrolling lifts them. With no
            // scroll, row 0 sits at listTop - 42 and row 1 at listTop - 76.
            float ry = listTop - 8f - (i + 1) * rowH + codexScroll;
            // Rows that would poke past the header gap or the footer are skipped whole rather than
            // clipped, so only fully visible rows are drawn, and only those get hover or tooltip
            // rectangles.
            if (ry + rowH > listTop - 6f || ry < listBottom) continue;
            float[] r = {x + 8f, ry, w - 16f, rowH - 2f};
            if (i % 2 == 0) {
                game.batch.setColor(1f, 1f, 1f, 0.04f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            }
            boolean hover = inside(r, mx, my);
            if (hover) {
                game.batch.setColor(1f, 0.85f, 0.4f, 0.12f);
                game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            }
            game.batch.setColor(Color.WHITE);
            float ty = ry + 21f;

            if (codexTab == 0) {
                /* CREATURES tab: one row per codex entry */
                CodexCreature row = codexCreatures().get(i);
                CreatureType c = row.type();
                Texture tex = game.art.creature(c.key, false);
                float s = Math.min(28f / tex.getWidth(), 28f / tex.getHeight());
                game.batch.draw(tex, x + 12f, ry + 2f, tex.getWidth() * s, tex.getHeight() * s);
                boolean boss = Labyrinths.isBoss(row.rank());
                // The daily entry (k == TYPHON_ROW) and creatures with no labyrinth show
                // their base level. Bosses show one fixed level, and other labyrinth ranks get a
                // range.
                int[] lv = row.lab() == null ? new int[]{c.level, c.level}
                        : row.k() == TYPHON_ROW ? new int[]{c.level, c.level}
                        : boss ? new int[]{row.lab().bossLevel(), row.lab().bossLevel()}
                        : row.lab().levelRange(row.k(), row.rank());
                String name = row.rank() == 0 ? c.name
                        : row.k() == TYPHON_ROW ? c.name
                        : boss ? row.lab().bossNameFor(-1 - row.k()) : Labyrinths.nameFor(c, row.rank());
                game.font.setColor(dangerColor(lv[0]));
                game.font.draw(game.batch, name, x + cols[0], ty);
                // The boss skull is taller (14x20) and sits lower than the 16x16 rank skull.
                if (row.rank() > 0) {       // ranked variants and bosses get a skull mark
                    l.setText(game.font, name);
                    Texture sk = game.art.skull(row.rank());
                    // If there is no skull art for this rank, only the name is drawn.
                    if (sk != null) {
                        game.batch.setColor(Color.WHITE);
                        if (boss) game.batch.draw(sk, x + cols[0] + l.width + 6f, ry + 4f, 14f, 20f);
                        else game.batch.draw(sk, x + cols[0] + l.width + 6f, ry + 7f, 16f, 16f);
                    }
                }
                game.font.setColor(Color.WHITE);
                // A range that collapses to one level prints as a single number.
                game.font.draw(game.batch, lv[0] == lv[1] ? String.valueOf(lv[0]) : lv[0] + "-" + lv[1], x + cols[1], ty);
                game.font.setColor(0.75f, 0.85f, 1f, 1f);
                game.font.draw(game.batch,
                        row.lab() == null ? islandOf(c.biome)
                        : row.k() == TYPHON_ROW ? "Tartarus (daily, 20:00)"
                        : boss ? row.lab().name() + " (hidden)" : row.lab().name(),
                        x + cols[2], ty);
                game.font.setColor(Color.valueOf(c.attackElement.color));
                game.font.draw(game.batch, c.attackElement.displayName, x + cols[3], ty);
                game.font.setColor(c.weakness == null ? Color.GRAY : Color.valueOf(c.weakness.color));
                game.font.draw(game.batch, c.weakness == null ? "-" : c.weakness.displayName, x + cols[4], ty);
            } else {
                ItemType it = Items.ALL.get(i);
                // Only item rows that pass the visibility test are recorded, so entries here
                // follow screen order, not Items.ALL indices. The creature tab records none.
                codexRowRects.add(r);
                codexRowNames.add(it.name);
                drawItemIcon(it.id, x + 12f, ry + 2f, 28f);
                game.font.setColor(Color.WHITE);
                game.font.draw(game.batch, it.name, x + cols[0], ty);
                // Items above the player's level are tinted red.
                game.font.setColor(it.level > level ? new Color(1f, 0.5f, 0.45f, 1f) : Color.WHITE);
                game.font.draw(game.batch, String.valueOf(it.level), x + cols[1], ty);
                game.font.setColor(0.75f, 0.85f, 1f, 1f);
                game.font.draw(game.batch, itemKind(it), x + cols[2], ty);
                game.font.setColor(1f, 0.85f, 0.2f, 1f);
                game.font.draw(game.batch, Items.inShop(it) ? Items.price(it) + " gold" : "drops only", x + cols[3], ty);
                List<String> by = droppersOf(it);
                game.font.setColor(0.95f, 0.6f, 0.55f, 1f);
                String dropText = droppedByShort(it, by);
                l.setText(game.font, dropText);
                // Shortening to "first +N" happens only when there is more than one dropper. A
                // single long name is drawn as is, even past the panel edge.
                if (l.width > w - cols[4] - 10 && by.size() > 1)
                    dropText = by.get(0) + " +" + (by.size() - 1);
                game.font.draw(game.batch, dropText, x + cols[4], ty);
                // The full dropper list replaces the help line below. Lists of one name are not
                // repeated there.
                if (hover && by.size() > 1) codexHover = it.name + " drops from: " + String.join(", ", by);
            }
        }

        game.font.setColor(Color.GRAY);
        String help = "Mouse wheel: scroll   " + keys().name(Keybinds.Action.CODEX) + " or Esc: close   "
                + "Hover an item for everything that drops it"
                + (gm && codexTab == 1 ? "   GM: click to /give" : "");
        if (codexHover != null) {
            game.font.setColor(0.95f, 0.75f, 0.6f, 1f);
            // Long hover text is cut to 147 characters plus "...", 150 in all.
            help = codexHover.length() > 150 ? codexHover.substring(0, 147) + "..." : codexHover;
        }
        game.font.draw(game.batch, help, x + 16f, y + 18f);

        if (maxScroll > 0) {
            // The thumb height is the visible share of the content scaled to the track: 474 * 474
            // / 680 is about 330 px for 20 rows.
            float barH = (listTop - listBottom) * (listTop - listBottom) / (n * rowH);
            // With no scroll the thumb top sits at listTop - 8. At full scroll it has moved down
            // by the track length minus the thumb height.
            float barY = listTop - 8f - barH - (listTop - listBottom - barH) * (codexScroll / maxScroll);
            game.batch.setColor(0.5f, 0.45f, 0.3f, 0.8f);
            game.batch.draw(game.white, x + w - 8f, barY, 4f, barH);
            game.batch.setColor(Color.WHITE);
        }
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    // ---------------------------------------------------------------- party

    /**
     * Party panel: each member with level and health bar, plus a Leave button.
     */
    private void drawPartyPanel(float x, float top) {
        GlyphLayout l = layout;
        // Cleared first so that, with no party, the Leave button has a zero-size rectangle instead
        // of last frame's.
        Arrays.fill(leaveRect, 0);
        // partyLeader 0 or an empty member list means there is no party to show.
        if (partyLeader == 0 || partyIds.isEmpty()) return;
        float w = 220f;
        float rowH = 34f;
        // Header 26 px, 34 px per member, 6 px bottom padding: three members give 134 px.
        float h = 26f + partyIds.size() * rowH + 6f;
        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(0.55f, 0.85f, 1f, 1f);
        game.font.draw(game.batch, "Party  " + partyIds.size() + "/" + Protocol.PARTY_MAX, x + 8f, top - 6f);
        game.font.getData().setScale(0.8f);
        l.setText(game.font, "Leave");
        leaveRect[0] = x + w - l.width - 14f; leaveRect[1] = top - 22f;
        leaveRect[2] = l.width + 8f; leaveRect[3] = 18f;
        game.batch.setColor(0.45f, 0.15f, 0.12f, 0.9f);
        game.batch.draw(game.white, leaveRect[0], leaveRect[1], leaveRect[2], leaveRect[3]);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, "Leave", leaveRect[0] + 4f, leaveRect[1] + 14f);

        float y = top - 28f;
        for (int id : partyIds) {
            Avatar a = avatars.get(id);
            String name = a == null ? "?" : a.name;
            String lv = a == null ? "" : "  Lv " + a.level;
            game.font.getData().setScale(0.8f);
            game.font.setColor(id == myId ? Color.GOLD : new Color(0.75f, 0.9f, 1f, 1f));
            game.font.draw(game.batch, (id == partyLeader ? "(L) " : "") + name + lv, x + 8f, y);
            if (a != null)
                drawBar(x + 8f, y - 26f, w - 16f, 9f, (float) a.hp / Math.max(1, a.maxHp),
                        new Color(0.8f, 0.15f, 0.15f, 1f), "");
            y -= rowH;
        }
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    /**
     * Party-invite popup with Join / No thanks buttons and the seconds left.
     */
    private void drawInvite() {
        GlyphLayout l = layout;
        // Both buttons are zeroed before the early return, so a closed invite leaves no clickable
        // area.
        Arrays.fill(joinRect, 0);
        Arrays.fill(noRect, 0);
        if (inviteLeft <= 0 || inviteFrom == null) return;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        float w = 360f, h = 108f, x = (W - w) / 2f, y = H * 0.3f;
        game.batch.setColor(0.05f, 0.1f, 0.16f, 0.95f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.4f, 0.7f, 1f, 1f);
        rectOutline(x, y, w, h, 2f);
        game.batch.setColor(Color.WHITE);
        String title = inviteFrom + " invites you to a party";
        l.setText(game.font, title);
        game.font.setColor(0.75f, 0.9f, 1f, 1f);
        game.font.draw(game.batch, title, x + (w - l.width) / 2f, y + h - 16f);
        game.font.getData().setScale(0.8f);
        // Rounded up, so 0.2 s left still reads "1s" until the invite expires.
        String sub = "Hunt together and share experience  (" + (int) Math.ceil(inviteLeft) + "s)";
        l.setText(game.font, sub);
        game.font.setColor(Color.LIGHT_GRAY);
        game.font.draw(game.batch, sub, x + (w - l.width) / 2f, y + h - 40f);
        game.font.getData().setScale(1f);

        float bw = 120f, bh = 32f, by = y + 12f;
        float[][] rects = {joinRect, noRect};
        String[] labels = {"Join", "No thanks"};
        Color[] colors = {new Color(0.25f, 0.55f, 0.25f, 1f), new Color(0.4f, 0.22f, 0.2f, 1f)};
        for (int i = 0; i < 2; i++) {
            // Buttons sit either side of the centre with a 20 px gap between them.
            float bx = x + w / 2f + (i == 0 ? -bw - 10f : 10f);
            rects[i][0] = bx; rects[i][1] = by; rects[i][2] = bw; rects[i][3] = bh;
            game.batch.setColor(colors[i]);
            game.batch.draw(game.white, bx, by, bw, bh);
            game.batch.setColor(Color.WHITE);
            l.setText(game.font, labels[i]);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, labels[i], bx + (bw - l.width) / 2f, by + 22f);
        }
        game.font.setColor(Color.WHITE);
    }

    // UPDATE NOTICE - a popup while updatePopup runs, then a badge with the countdown

    private void drawUpdateNotice() {
        // A negative updateAt means no update or restart is scheduled.
        if (updateAt < 0) return;
        // Rounded up and floored at 0. 90.4 s left gives 91, shown as "1:31".
        int left = Math.max(0, (int) Math.ceil(updateAt - time));
        String clock = left / 60 + ":" + String.format("%02d", left % 60);
        GlyphLayout l = layout;
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        if (updatePopup > 0) {
            // big banner for the first seconds
            float a = Math.min(1f, updatePopup * 2f);
            float w = 470f, h = 150f, x = (W - w) / 2f, y = H * 0.58f;
            game.batch.setColor(0.2f, 0.12f, 0.02f, 0.92f * a);
            game.batch.draw(game.white, x - 3, y - 3, w + 6, h + 6);
            game.batch.setColor(0.1f, 0.09f, 0.14f, 0.95f * a);
            game.batch.draw(game.white, x, y, w, h);
            game.batch.setColor(1f, 0.75f, 0.2f, a);
            game.batch.draw(game.white, x, y + h - 6, w, 6);
            game.batch.setColor(Color.WHITE);

            game.font.getData().setScale(1.8f);
            String title = (dailyRestart ? "Server restart in " : "Server update in ") + clock;
            l.setText(game.font, title);
            game.font.setColor(1f, 0.84f, 0.3f, a);
            game.font.draw(game.batch, title, x + (w - l.width) / 2f, y + h - 22f);
            game.font.getData().setScale(1f);
            game.font.setColor(0.92f, 0.92f, 0.98f, a);
            String[] lines = dailyRestart
                    ? new String[]{"The daily restart (6:00 AM). Items on the ground",
                    "will be cleared - pick up what you want to keep!", "Your character is saved - just log back in."}
                    : new String[]{"The game is getting new things!",
                    "You'll be logged out for a moment when the timer ends.", "Your character is saved - just log back in."};
            for (int i = 0; i < lines.length; i++) {
                l.setText(game.font, lines[i]);
                game.font.draw(game.batch, lines[i], x + (w - l.width) / 2f, y + h - 68f - i * 22);
            }
            game.font.setColor(Color.WHITE);
        } else {
            // a steady badge up top with the live clock
            String s = (dailyRestart ? "Restart in " : "Update in ") + clock;
            l.setText(game.font, s);
            float w = l.width + 24f, x = (W - w) / 2f, y = H - 34f;
            // In the last 30 seconds the badge alternates colour every half second, because (int)
            // (time * 2) changes parity twice per second.
            boolean urgent = left <= 30 && ((int) (time * 2)) % 2 == 0;
            game.batch.setColor(urgent ? new Color(0.55f, 0.12f, 0.08f, 0.9f) : new Color(0.25f, 0.16f, 0.03f, 0.85f));
            game.batch.draw(game.white, x, y, w, 24f);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(1f, 0.84f, 0.3f, 1f);
            game.font.draw(game.batch, s, x + 12f, y + 18f);
            game.font.setColor(Color.WHITE);
        }
    }

  private void drawPanel() {
    // The side panel is skipped in portrait.
    if (portraitTouch()) return;
    float w = PANEL_W;
    boolean upright = portraitTouch();
    float x = upright
        ? (uiView.getWorldWidth() - w) / 2f
        : uiView.getWorldWidth() - w - 8f;
    // Example: with a 232 px panel the 176 px grid is inset (232 - 176) / 2 = 28 px on each side.
    float grid = 176f; // three 56px cells with 4px gaps
    float gridX = x + (w - grid) / 2f;

    // Panel height is the sum of the sections drawn below: 28 title + grid + 44 stats + (24 label
    // + grid) + 8 + 16 hint line. In landscape this is 472 px.
    float panelH = 28f + grid + 44f + (upright ? 0f : 24f + grid) + 8f + 16f;
    float bottom = upright ? controlsTop() + 16f : 8f;
    float top = bottom + panelH;

    // The doll grid starts 28 px below the top edge, under the 8 px margin and the 20 px title.
    float y = top - 8f - 20f;
    // Doll cells as cx,cy in slot units (x = across, y = down); row 0 is top.
    int[][] dollPos = { {1, 0}, {0, 0}, {1, 1}, {2, 0}, {2, 1}, {1, 2}, {0, 2}, {0, 1} };
    for (int i = 0; i < dollPos.length; i++) {
      float sx = gridX + dollPos[i][0] * 60f;
      // Cells are 60 px apart (56 px cell plus a 4 px gap), with rows going down from y.
      float sy = y - 56f - dollPos[i][1] * 60f;
      slotRects[i] = new float[] { sx, sy, SLOT, SLOT };
    }
    y -= grid;
    float statsY = y - 8f;                  // stats sit between gear and bag
    y -= 44f;
    float backpackLabel = y - 4f;
    y -= 24f;
    // Quick slots are bag indices 0 to 8 in a 3x3 grid, the same nine the bag window outlines as
    // the quick-slot row.
    for (int i = 0; i < QUICK_SLOTS; i++) {
      // Portrait shows no quick-slot grid.
      quickRects[i] = upright ? null
          : new float[] { gridX + (i % 3) * 60f, y - 56f - (i / 3) * 60f,
          SLOT, SLOT };
    }

    // Hit rects are rebuilt every frame, so clicks are tested against the last drawn layout.
    panelRect[0] = x;
    panelRect[1] = bottom;
    panelRect[2] = w;
    panelRect[3] = top - bottom;
    game.batch.setColor(0.05f, 0.05f, 0.08f, 0.78f);
    game.batch.draw(game.white, x, bottom, w, top - bottom);
    game.batch.setColor(Color.WHITE);

    game.font.setColor(Color.GOLD);
    game.font.draw(game.batch, "Equipment", x + 8f, top - 8f);
    for (int i = 0; i < slotRects.length; i++) {
      drawCell(slotRects[i], equip[i], Slot.values()[i].displayName);
    }
    game.font.getData().setScale(0.9f);
    game.font.setColor(Color.WHITE);
    game.font.draw(game.batch, "Attack " + attack + " (" + weaponElement + ")",
        x + 8f, statsY);
    game.font.draw(game.batch, "Armor " + armor, x + 8f, statsY - 16f);
    game.font.getData().setScale(1);

    if (upright) {
      Arrays.fill(bagButtonRect, 0f); // no bag button in portrait
      game.font.getData().setScale(0.7f);
      game.font.setColor(Color.GRAY);
      game.font.draw(game.batch, "Tap a worn item to take it off   Hold: options",
          x + 8f, bottom + 8f + 6f);
      game.font.getData().setScale(1);
      game.font.setColor(Color.WHITE);
      return;
    }

    int used = 0;
    for (int id : bag) if (id >= 0) used++;
    game.font.setColor(Color.GOLD);
    game.font.draw(game.batch, "Backpack  " + used + "/" + bag.length, x + 8f, backpackLabel);

    // Bag button beside the backpack title.
    float bs = 30f;
    float bx = x + w - 8f - bs;
    float by = backpackLabel - 22f;
    bagButtonRect[0] = bx;
    bagButtonRect[1] = by;
    bagButtonRect[2] = bs;
    bagButtonRect[3] = bs;
    // Mouse coordinates are y-down screen pixels; unproject turns them into UI world units before
    // the hit test.
    uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
    boolean over = inside(bagButtonRect, tmp.x, tmp.y);
    game.batch.setColor(bagOpen ? new Color(0.45f, 0.32f, 0.12f, 1f)
        : over ? new Color(0.3f, 0.25f, 0.18f, 1f) : new Color(0.18f, 0.15f, 0.12f, 1f));
    game.batch.draw(game.white, bx, by, bs, bs);
    game.batch.setColor(1f, 0.8f, 0.35f, 1f);
    rectOutline(bx, by, bs, bs, 1f);
    drawBagIcon(bx + 3f, by + 2f, bs - 6f);

    // Guards against a bag shorter than nine slots.
    for (int i = 0; i < QUICK_SLOTS && i < bag.length; i++) {
      drawCell(quickRects[i], bag[i], null);
      drawStackCount(quickRects[i], bagCount[i]);
    }

    game.font.getData().setScale(0.7f);
    game.font.setColor(Color.GRAY);
    game.font.draw(game.batch,
        Touch.on() ? "Hold an item: options"
            : keys().name(Keybinds.Action.BAG)
            + ": bag   Right-click: options",
        x + 8f, bottom + 8f + 6f);
    game.font.getData().setScale(1);

    // The hover tooltip is held back while a menu, pinned info box or bag window is showing, so
    // only one overlay describes an item.
    ItemType hover = menuLabels.isEmpty() && infoItem == null && !bagOpen ? hoveredItem() : null;
    if (hover != null) {
      drawTooltip(hover, "Value: " + Items.sellPrice(hover) + " gold");
    }
    game.font.setColor(Color.WHITE);
  }

  /** Small drawn backpack: reads as an icon at any size. */
  private void drawBagIcon(float x, float y, float s) {
    float u = s / 12f;
    game.batch.setColor(0.55f, 0.35f, 0.16f, 1f);
    game.batch.draw(game.white, x + 2 * u, y + 1 * u, 8 * u, 6 * u);  // body
    game.batch.draw(game.white, x + 1 * u, y + 2 * u, 10 * u, 4 * u); // widen
    game.batch.draw(game.white, x + 4 * u, y + 7 * u, 4 * u, 2 * u);  // flap
    game.batch.setColor(0.85f, 0.65f, 0.3f, 1f);                      // handle
    game.batch.draw(game.white, x + 3 * u, y + 9 * u, 6 * u, 1 * u);
    game.batch.draw(game.white, x + 5 * u, y + 10 * u, 2 * u, 1 * u);
    game.batch.setColor(0.7f, 0.48f, 0.22f, 1f);                      // buckle
    game.batch.draw(game.white, x + 3 * u, y + 4 * u, 2 * u, 2 * u);
    game.batch.setColor(Color.WHITE);
  }

  /** Full backpack modal, centered; clears its hit rects when closed. */
  private void drawBagWindow() {
    // Rects are cleared before the early return, so a closed window cannot catch clicks at last
    // frame's position.
    Arrays.fill(bagWindowRect, 0f);
    for (int i = 0; i < bagRects.length; i++) bagRects[i] = null;
    if (!bagOpen) return;

    int cols = 10;
    // Rounds up to whole rows. Example: 25 slots gives 3 rows.
    int rows = (bag.length + cols - 1) / cols;
    // Touch adds a row of potion buttons under the title.
    float potH = Touch.on() ? 70f : 0f;
    // Example: 10 columns give 10 * 60 - 4 + 16 = 612 px wide.
    float w = cols * 60f - 4f + 16f;
    // Rows plus 16 px padding, a 56 px title band and the optional potion row. Example: 3 rows
    // without touch is 176 + 16 + 56 = 248 px.
    float h = rows * 60f - 4f + 16f + 56f + potH;
    float sw = uiView.getWorldWidth();
    float sh = uiView.getWorldHeight();
    float x = (sw - w) / 2f;
    float y = (sh - h) / 2f;
    boolean upright = portraitTouch();
    if (upright) {
      // Portrait: center vertically on the play square, above the controls.
      float[] sq = playSquare();
      // Centers on the play square, but never lower than 8 px above the controls.
      y = Math.max(controlsTop() + 8f, sq[1] + (sq[2] - h) / 2f);
    }

    bagWindowRect[0] = x;
    bagWindowRect[1] = y;
    bagWindowRect[2] = w;
    bagWindowRect[3] = h;
    game.batch.setColor(0.05f, 0.05f, 0.08f, 0.94f);
    game.batch.draw(game.white, x, y, w, h);
    game.batch.setColor(0.7f, 0.55f, 0.25f, 1f);
    rectOutline(x, y, w, h, 2f);
    game.batch.setColor(Color.WHITE);

    int used = 0;
    for (int id : bag) if (id >= 0) used++;
    // Title row: a small drawn backpack before the title.
    drawBagIcon(x + 8f, y + h - 32f, 24f);
    game.font.getData().setScale(1.3f);
    game.font.setColor(Color.GOLD);
    game.font.draw(game.batch,
        (upright ? "Inventory  " : "Backpack  ") + used + "/" + bag.length,
        x + 8f + 32f, y + h - 12f);
    game.font.getData().setScale(1);

    bagCloseRect[0] = x + w - 34f;
    bagCloseRect[1] = y + h - 32f;
    bagCloseRect[2] = 26f;
    bagCloseRect[3] = 24f;
    game.batch.setColor(0.45f, 0.17f, 0.14f, 1f);
    game.batch.draw(game.white, bagCloseRect[0], bagCloseRect[1],
        bagCloseRect[2], bagCloseRect[3]);
    game.batch.setColor(Color.WHITE);
    game.font.draw(game.batch, "X", bagCloseRect[0] + 8f, bagCloseRect[1] + 18f);

    float gridTop = y + h - 44f;
    // Zeroed each frame so a potion rect from an earlier frame cannot match once the row is gone.
    Arrays.fill(potHpRect, 0f);
    Arrays.fill(potMpRect, 0f);
    if (potH > 0f) {
      // The two buttons share the width minus 8 px side padding and a 10 px gap. Example: (612 -
      // 26) / 2 = 293 px each.
      float bw = (w - 16f - 10f) / 2f;
      drawPotionButton(potHpRect, x + 8f, gridTop - 62f, bw, 58f, false);
      drawPotionButton(potMpRect, x + 8f + bw + 10f, gridTop - 62f,
          bw, 58f, true);
      // Moves the item grid below the potion row.
      gridTop -= potH;
    }

    for (int i = 0; i < bag.length; i++) {
      // bagRects is indexed like bag, so it must hold at least bag.length entries.
      bagRects[i] = new float[] { x + 8f + (i % cols) * 60f,
          gridTop - 56f - (i / cols) * 60f, 56f, 56f };
      drawCell(bagRects[i], bag[i], null);
      drawStackCount(bagRects[i], bagCount[i]);
      if (i < 9) { // quick-slot row marker
        game.batch.setColor(1f, 0.8f, 0.35f, 0.5f);
        rectOutline(bagRects[i][0], bagRects[i][1], 56f, 56f, 1f);
        game.batch.setColor(Color.WHITE);
      }
    }

    game.font.getData().setScale(0.75f);
    game.font.setColor(Color.GRAY);
    game.font.draw(game.batch, Touch.on()
        ? "Tap: use/wear   Drag: move   Hold: options"
        : "Click: use/wear   Drag: move   Right-click: options   B: close", x + 8f, y + 8f + 6f);
    game.font.getData().setScale(1);
    game.font.setColor(Color.WHITE);

    ItemType hover = menuLabels.isEmpty() && infoItem == null ? hoveredItem() : null;
    if (hover != null) {
      drawTooltip(hover, "Value: " + Items.sellPrice(hover) + " gold");
    }
  }

  /** Which bag slot (backpack window or quick grid) is under a UI point, or -1. */
  private int bagSlotAt(float x, float y) {
    // The bag window is checked first, so it wins where it covers the quick grid. Both cases
    // return a bag index, because quick slot i is bag[i].
    if (bagOpen) {
      for (int i = 0; i < bagRects.length; i++) {
        if (bagRects[i] != null && inside(bagRects[i], x, y)) return i;
      }
    }
    if (panelOpen) {
      for (int i = 0; i < quickRects.length; i++) {
        if (quickRects[i] != null && inside(quickRects[i], x, y)) return i;
      }
    }
    return -1;
  }

  /** Click in the bag modal: close button, potion buttons, or a slot (right-click: menu, else drag). */
  private boolean clickBagWindow(int screenX, int screenY, int button) {
    uiView.unproject(tmp.set(screenX, screenY));
    // Clicks outside the window return false so other handlers can take them. Any click inside is
    // consumed, even on empty space.
    if (!bagOpen || !inside(bagWindowRect, tmp.x, tmp.y)) return false;
    if (inside(bagCloseRect, tmp.x, tmp.y)) {
      bagOpen = false;
      return true;
    }
    if (inside(potHpRect, tmp.x, tmp.y)) { drinkPotion(); return true; }
    if (inside(potMpRect, tmp.x, tmp.y)) { drinkManaPotion(); return true; }
    int i = bagSlotAt(tmp.x, tmp.y);
    // Negative ids are empty slots and do nothing.
    if (i >= 0 && bag[i] >= 0) {
      if (button == Input.Buttons.RIGHT) {
        openBagMenu(i, tmp.x, tmp.y);
      } else {
        startDrag(DRAG_BAG, i, bag[i], screenX, screenY);
      }
    }
    return true;
  }

  /** Draws the context menu near its anchor, kept on screen. */
  private void drawMenu() {
    // Touch gets wider, taller rows and bigger text.
    boolean touch = Touch.on();
    float itemW = touch ? 220f : 150f;
    float rowH = touch ? 54f : 26f;
    float fs = touch ? 1.3f : 1f;
    float itemH = menuLabels.size() * rowH + 8f;
    float mx = menuX;
    float my = menuY;
    // Keeps the menu at least 4 px from the left and right edges.
    mx = Math.max(4f, Math.min(mx, uiView.getWorldWidth() - itemW - 4f));
    // The menu hangs down from its anchor. Top is raised so the bottom stays 4 px above the screen
    // bottom. Example: 3 desktop rows give itemH 86, so top is at least 90.
    float top = Math.max(my, itemH + 4f);
    game.batch.setColor(0.04f, 0.04f, 0.07f, 0.97f);
    game.batch.draw(game.white, mx, top - itemH, itemW, itemH);
    game.batch.setColor(0.5f, 0.5f, 0.65f, 1f);
    rectOutline(mx, top - itemH, itemW, itemH, 1f);

    uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
    // menuRects is rebuilt in label order, so index i is the hit rect for menuLabels.get(i).
    menuRects.clear();
    for (int i = 0; i < menuLabels.size(); i++) {
      float[] r = { mx + 4f, top - 4f - (i + 1) * rowH, itemW - 8f, rowH };
      menuRects.add(r);
      boolean hover = inside(r, tmp.x, tmp.y);
      if (hover) {
        game.batch.setColor(0.25f, 0.3f, 0.5f, 1f);
        game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
      }
      String label = menuLabels.get(i);
      game.font.setColor(label.equals("Drop") ? new Color(1f, 0.6f, 0.5f, 1f)
          : label.startsWith("Sell") ? new Color(1f, 0.85f, 0.2f, 1f) : Color.WHITE);
      game.font.getData().setScale(fs);
      // Baseline is about half a glyph below the row's middle, scaled with the font size.
      game.font.draw(game.batch, label, r[0] + 12f, r[1] + rowH / 2 + 7f * fs);
      game.font.getData().setScale(1);
      if (touch && i < menuLabels.size() - 1) { // divider between touch rows
        game.batch.setColor(0.3f, 0.3f, 0.42f, 1f);
        game.batch.draw(game.white, r[0] + 6f, r[1], r[2] - 12f, 1f);
        game.batch.setColor(Color.WHITE);
      }
    }
    game.batch.setColor(Color.WHITE);
    game.font.setColor(Color.WHITE);
  }

  /** Draws an item icon with its weapon effect frames behind and in front of it. */
  private void drawItemIcon(int itemId, float x, float y, float size) {
    // Weapon effect: 12 frames of 80x80; row 0 goes under the icon, row 1 over it.
    Texture fx = game.art.weaponFx(itemId);
    // Runs at 10 frames a second and loops every 1.2 s.
    int fr = (int) (time * 10f) % 12;
    // Example: a 64 px icon gets an 8 px margin, so the 80 px frame is drawn at 80 px.
    float ext = size * 8f / 64f; // effect margin scaled with the icon size
    float fs = size + 2f * ext;
    if (fx != null) {
      game.batch.draw(fx, x - ext, y - ext, fs, fs,
          fr * 80, 0, 80, 80, false, false);
    }
    Texture t = game.art.item(itemId);
    if (t != null) game.batch.draw(t, x, y, size, size);
    if (fx != null) {
      game.batch.draw(fx, x - ext, y - ext, fs, fs,
          fr * 80, 80, 80, 80, false, false); // front layer, on top
    }
  }

  /** Pinned item info box; a timed note clears it once it runs out. */
  private void drawInfoBox() {
    // infoUntil of 0 means the box has no time limit. When a timed note runs out, the pinned item
    // is cleared along with it.
    if (infoUntil > 0 && time > infoUntil) { // note timed out
      infoItem = null;
      infoNote = null;
      infoUntil = 0f;
      return;
    }
    // drawTooltipAt dereferences the item, so this must only run while infoItem is set.
    drawTooltipAt(infoItem, infoNote != null ? infoNote
        : "Value: " + Items.sellPrice(infoItem) + " gold", infoX, infoY, true);
  }

  /** Shows an item count on stacks larger than one, at a cell's corner. */
  private void drawStackCount(float[] r, int count) {
    // Counts of 0 or 1 show no number.
    if (count <= 1) {
      return;
    }
    game.font.getData().setScale(0.75f);
    String s = String.valueOf(count);
    layout.setText(game.font, s);
    // Right-aligns the number 3 px inside the cell edge.
    float x = r[0] + r[2] - layout.width - 3f;
    float y = r[1] + 13f;
    game.font.setColor(0f, 0f, 0f, 0.9f); // shadow for readability
    game.font.draw(game.batch, s, x + 1f, y - 1f);
    game.font.setColor(Color.WHITE);
    game.font.draw(game.batch, s, x, y);
    game.font.getData().setScale(1);
  }

  /** Draws one item cell; unusable items are tinted red, empty cells may show a label. */
  private void drawCell(float[] r, int itemId, String emptyLabel) {
    ItemType it = Items.get(itemId);
    // The red tint covers both a level above the player's and wrongClass.
    boolean tooHigh = it != null && (it.level > level || wrongClass(it));
    game.batch.setColor(0.18f, 0.18f, 0.24f, 1f);
    game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
    game.batch.setColor(0.32f, 0.32f, 0.42f, 1f);
    rectOutline(r[0], r[1], r[2], r[3], 1f);
    if (it != null) {
      game.batch.setColor(tooHigh ? new Color(1f, 0.45f, 0.45f, 1f) : Color.WHITE);
      // Example: a 56 px cell gets 2 px padding and a 52 px icon.
      float pad = r[2] >= 48f ? 2f : 3f;
      float icon = r[2] - 2 * pad;
      drawItemIcon(itemId, r[0] + pad, r[1] + pad, icon);
      game.batch.setColor(Color.WHITE);
    } else if (emptyLabel != null) {
      game.batch.setColor(Color.WHITE);
      game.font.getData().setScale(0.65f);
      layout.setText(game.font, emptyLabel);
      game.font.setColor(0.5f, 0.5f, 0.6f, 1f);
      game.font.draw(game.batch, emptyLabel,
          r[0] + (r[2] - layout.width) / 2, r[1] + r[3] / 2 + 4f);
      game.font.getData().setScale(1);
    }
    game.batch.setColor(Color.WHITE);
  }

  /** Hover tooltip at the mouse; desktop only. */
  private void drawTooltip(ItemType it, String extra) {
    if (Touch.on()) {
      return; // touch has no hover
    }
    uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
    drawTooltipAt(it, extra, tmp.x, tmp.y, false);
  }

  /** Tooltip box at a chosen anchor; {@code clickInfo} adds the big icon and centers the box. */
  private void drawTooltipAt(ItemType it, String extra, float mouseX, float mouseY,
      boolean clickInfo) {
    String[] lines = it.describe();
    Rarity rar = Rarity.of(it);
    if (it.isEquipment()) {
      // The rarity line must be first, because the colouring loop below treats the first line as
      // the rarity name.
      String[] withRarity = new String[lines.length + 1];
      withRarity[0] = rar.displayName; // first line in the rarity color
      System.arraycopy(lines, 0, withRarity, 1, lines.length);
      lines = withRarity;
    }
    if (it.isPetOrb()) {
      int[] pet = pets.get(it.petKey);
      // A missing pet record shows as level 1. Otherwise index 0 is the level, 1 and 2 are shown
      // as XP over its total, and 3 == 1 adds "(out now)".
      String info = pet == null ? "Level 1"
          : "Level " + pet[0] + "   XP " + pet[1] + " / " + pet[2]
          + (pet[3] == 1 ? "   (out now)" : "");
      lines = Arrays.copyOf(lines, lines.length + 1);
      lines[lines.length - 1] = info;
    }
    if (extra != null) {
      lines = Arrays.copyOf(lines, lines.length + 1);
      lines[lines.length - 1] = extra;
    }
    // Bigger type, and an icon block for item info boxes.
    float tfs = clickInfo ? (Touch.on() ? 1.15f : 1.05f) : 0.85f;
    // Line height is 16 px at scale 0.85 and grows in proportion. Example: 1.05 gives about 19.8
    // px.
    float lh = 16f * tfs / 0.85f;
    game.font.getData().setScale(tfs);
    float w = 0;
    layout.setText(game.font, it.name);
    w = Math.max(w, layout.width);
    for (String l : lines) {
      layout.setText(game.font, l);
      w = Math.max(w, layout.width);
    }
    float icon = clickInfo ? 80f : 0f;
    float ix = clickInfo ? icon + 26f : 0f;
    // Adds 16 px padding. Info boxes also get a 106 px icon column and a 14 px right margin.
    w += 16f + ix + (clickInfo ? 14 : 0);
    // Info boxes are at least 108 px tall so the 80 px icon fits.
    float h = Math.max(lh * 1.4f + lines.length * lh + (clickInfo ? 18 : 10),
        clickInfo ? icon + 28f : 0f);
    // Hover tooltips open to the left of the pointer. boxY is the top edge and is kept at least h
    // + 4 so the bottom stays on screen.
    float boxX = Math.max(4f, mouseX - w - 12f);
    float boxY = Math.max(h + 4f, mouseY);
    if (clickInfo) {
      float sw = uiView.getWorldWidth();
      float sh = uiView.getWorldHeight();
      // Centered on screen.
      boxX = Math.max(4f, Math.min(sw - w - 4f, (sw - w) / 2f));
      if (portraitTouch()) {
        // Portrait: bottom edge just above the play square's bottom.
        float[] sqr = playSquare();
        // The bottom edge sits 18 px above the play square's bottom.
        boxY = sqr[1] + 18f + h;
      } else {
        boxY = Math.max(h + 8f, sh / 2f - 46f); // a touch above center
      }
    }
    game.batch.setColor(0.02f, 0.02f, 0.04f, 0.95f);
    game.batch.draw(game.white, boxX, boxY - h, w, h);
    // Pinned info boxes get a thicker frame in the rarity color.
    game.batch.setColor(clickInfo
        ? (it.isEquipment() ? Color.valueOf(rar.color) : new Color(0.85f, 0.66f, 0.28f, 1f))
        : new Color(0.5f, 0.5f, 0.65f, 1f));
    rectOutline(boxX, boxY - h, w, h, clickInfo ? 2f : 1f);
    game.batch.setColor(Color.WHITE);
    if (clickInfo) {
      float fx = boxX + 14f;
      float fy = boxY - h / 2f - icon / 2f;
      // Dark framed square behind the big icon.
      game.batch.setColor(0.1f, 0.1f, 0.14f, 1f);
      game.batch.draw(game.white, fx, fy, icon, icon);
      game.batch.setColor(0.45f, 0.45f, 0.6f, 1f);
      rectOutline(fx, fy, icon, icon, 1f);
      game.batch.setColor(Color.WHITE);
      drawItemIcon(it.id, fx + 8f, fy + 8f, icon - 16f);
    }
    // Shifts the text to the right of the icon column.
    boxX += ix;
    float ty0 = clickInfo ? boxY - 12f : boxY - 6f;
    game.font.setColor(it.isEquipment() ? Color.valueOf(rar.color) : Color.GOLD);
    game.font.draw(game.batch, it.name, boxX + 8f, ty0);
    float ly = ty0 - lh * 1.3f;
    boolean first = true;
    for (String l : lines) {
      boolean req = l.startsWith("Requires");
      boolean money = l.startsWith("Price") || l.startsWith("Sells");
      boolean rarityLine = first && it.isEquipment(); // first line = rarity name
      first = false;
      game.font.setColor(rarityLine ? Color.valueOf(rar.color)
          : req && it.level > level ? new Color(1f, 0.4f, 0.4f, 1f)
          : money ? new Color(1f, 0.85f, 0.2f, 1f) : Color.LIGHT_GRAY);
      game.font.draw(game.batch, l, boxX + 8f, ly);
      ly -= lh;
    }
    game.font.getData().setScale(1);
    game.font.setColor(Color.WHITE);
  }

    private void drawShop() {
        int cols = 6;
        float cellH = 58f;
        // Rebuilt every frame from the bag, so it always matches current contents; only items
        // whose shopKind equals this shop's kind are offered.
        sellSlots.clear();
        for (int i = 0; i < bag.length; i++) {
            ItemType b = Items.get(bag[i]);
            if (b != null && b.shopKind().equals(shopKind)) {
                sellSlots.add(i);
            }
        }
        int count = shopSelling ? Math.max(sellSlots.size(), 1) : shopItems.size();
        // Height as many 62-unit rows as fit below a 170-unit header and footer, but never fewer
        // than 3; e.g. a 600-high UI gives (600 - 170) / 62 = 6 rows.
        int maxRows = Math.max(3, (int) ((uiView.getWorldHeight() - 170f) / (cellH + 4f)));
        // Rows are sized from the larger of both lists (at least 12 items, so at least 2 rows), so
        // the panel keeps its size when switching tabs; items past maxRows are not drawn.
        int rows = Math.min(maxRows, (Math.max(shopItems.size(), Math.max(sellSlots.size(), 12)) + cols - 1) / cols);
        // Six 40-unit cells with 4-unit gaps plus 8 padding each side: 6 * 44 - 4 + 16 = 276.
        float w = cols * 44f - 4f + 16f;
        float h = 92f + rows * (cellH + 4f) + 26f + 34f;
        // Sits left of the 232-wide side panel with 8-unit margins on each side.
        float x = uiView.getWorldWidth() - PANEL_W - 8f - w - 8f;
        float top = uiView.getWorldHeight() - 8f;
        // Rewritten every frame so it always holds the bounds of the window drawn last.
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;

        // Backdrop + border
        game.batch.setColor(0.07f, 0.06f, 0.04f, 0.97f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.6f, 0.45f, 0.2f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, shopTitle, x + 8, top - 8);
        game.font.setColor(1f, 0.85f, 0.2f, 1f);
        String goldText = Protocol.shortNum(gold) + " gold";
        layout.setText(game.font, goldText);
        game.font.draw(game.batch, goldText, x + w - 8 - layout.width, top - 8);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mouseX = tmp.x;
        float mouseY = tmp.y;

        // Buy / Sell tabs
        float tabW = (w - 16 - 6) / 2f, tabY = top - 62;
        drawTab(buyTab, "Buy", x + 8, tabY, tabW, !shopSelling, mouseX, mouseY);
        drawTab(sellTab, "Sell", x + 8 + tabW + 6, tabY, tabW, shopSelling, mouseX, mouseY);

        // — grid: buy stock, or sellable bag items —
        shopRects.clear();
        sellRects.clear();
        float gridTop = tabY - 8;
        ItemType hover = null; String hoverText = null;
        // Only visible cells get hit rects, so index i in shopRects or sellRects matches index i
        // in shopItems or sellSlots.
        for (int i = 0; i < Math.min(rows * cols, shopSelling ? sellSlots.size() : count); i++) {
            int col = i % cols, row = i / cols;
            float cx = x + 8 + col * 44f, cy = gridTop - cellH - row * (cellH + 4);
            float[] cell = { cx, cy + 18, 40f, 40f };
            float[] hit = { cx, cy, 40f, cellH };
            ItemType it;
            int price;
            Color priceColor;
            if (shopSelling) {
                int slot = sellSlots.get(i);
                it = Items.get(bag[slot]);
                sellRects.add(hit);
                drawCell(cell, it.id, null);
                drawStackCount(cell, bagCount[slot]);
                price = Items.sellPrice(it);
                priceColor = new Color(0.5f, 0.95f, 0.5f, 1f);
            } else {
                it = shopItems.get(i);
                shopRects.add(hit);
                drawCell(cell, it.id, null);
                price = Items.price(it);
                priceColor = price <= gold ? new Color(1f, 0.85f, 0.2f, 1f) : new Color(0.6f, 0.45f, 0.35f, 1f);
            }
            game.font.getData().setScale(0.75f);
            // Large prices show whole thousands, truncated: 12345 becomes "12k".
            String ps = price >= 10000 ? (price / 1000) + "k" : String.valueOf(price);
            layout.setText(game.font, ps);
            game.font.setColor(priceColor);
            game.font.draw(game.batch, ps, cx + (40f - layout.width) / 2, cy + 14);
            game.font.getData().setScale(1f);
            if (inside(hit, mouseX, mouseY)) {
                hover = it;
                hoverText = shopSelling ? "Sell for " + price + " gold" : "Buy for " + price + " gold";
            }
        }
        if (shopSelling && sellSlots.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Nothing in your backpack to sell here.", x + 8, gridTop - 24);
        }

        // — sell-all bar (sell tab; between grid and footer) —
        Arrays.fill(sellAllRect, 0f);
        if (shopSelling && !sellSlots.isEmpty()) {
            long total = 0;
            for (int slot : sellSlots) {
                // Summed as long so large stacks cannot overflow int; a count of 0 is still valued
                // as one item.
                total += (long) Items.sellPrice(Items.get(bag[slot])) * Math.max(1, bagCount[slot]);
            }
            // The label shows the armed state; the confirming click itself is handled elsewhere
            // using sellAllRect.
            String lbl = sellAllArmed > 0 ? "Click again to sell all" : "Sell all  (" + total + " gold)";
            float bw = w - 16, bh = 28, by = top - h + 8 + 22;
            sellAllRect[0] = x + 8; sellAllRect[1] = by; sellAllRect[2] = bw; sellAllRect[3] = bh;
            game.batch.setColor(sellAllArmed > 0 ? new Color(0.6f, 0.3f, 0.12f, 1f)
                      : inside(sellAllRect, mouseX, mouseY) ? new Color(0.3f, 0.55f, 0.25f, 1f)
                      : new Color(0.22f, 0.42f, 0.18f, 1f));
            game.batch.draw(game.white, sellAllRect[0], by, bw, bh);
            game.batch.setColor(Color.WHITE);
            layout.setText(game.font, lbl);
            game.font.setColor(Color.WHITE);
            game.font.draw(game.batch, lbl, sellAllRect[0] + (bw - layout.width) / 2, by + 20);
        }

        // Footer: hint, then the tooltip over everything.
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, shopSelling ? "Click: sell one   Esc: close" : "Click: buy   Esc: close",
            x + 8, top - h + 8 + 8);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (hover != null) drawTooltip(hover, hoverText);
    }

    /**
     * Also stores the tab's bounds in rect, so click handling uses the same geometry that is
     * drawn.
     */
    private void drawTab(float[] rect, String label, float x, float y, float w, boolean active, float mx, float my) {
        rect[0] = x; rect[1] = y; rect[2] = w; rect[3] = 26f;
        boolean hover = inside(rect, mx, my);
        game.batch.setColor(active ? new Color(0.42f, 0.3f, 0.12f, 1f)
                : hover ? new Color(0.22f, 0.18f, 0.12f, 1f) : new Color(0.13f, 0.11f, 0.08f, 1f));
        game.batch.draw(game.white, x, y, w, 26f);
        game.batch.setColor(active ? new Color(1f, 0.8f, 0.35f, 1f) : new Color(0.4f, 0.32f, 0.2f, 1f));
        rectOutline(x, y, w, 26f, 1f);
        game.batch.setColor(Color.WHITE);
        layout.setText(game.font, label);
        game.font.setColor(active ? Color.GOLD : Color.LIGHT_GRAY);
        game.font.draw(game.batch, label, x + (w - layout.width) / 2, y + 19);
        game.font.setColor(Color.WHITE);
    }

    private void drawStorage() {
        int cols = 10;
        // Storage always has 50 slots in 10 columns, so 5 rows; depot and depotCount must hold at
        // least 50 entries.
        int rows = 50 / cols;
        // 10 * 44 - 4 + 16 = 456 wide and 62 + 5 * 44 + 30 = 312 high.
        float w = cols * 44f - 4f + 16f, h = 62f + rows * 44f + 30f;
        float panelW = PANEL_W;
        // Clamped to an 8-unit margin, so on narrow screens it may overlap the side panel rather
        // than leave the screen.
        float x = Math.max(8f, uiView.getWorldWidth() - panelW - 8f - w - 8f);
        float top = uiView.getWorldHeight() - 8f;
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;

        game.batch.setColor(0.05f, 0.07f, 0.06f, 0.97f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.4f, 0.65f, 0.4f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);

        // Header: title, slot count, subtitle.
        int used = 0;
        // A negative id marks an empty slot.
        for (int id : depot) if (id >= 0) used++;
        game.font.setColor(0.7f, 1f, 0.7f, 1f);
        game.font.draw(game.batch, "Your Storage", x + 8, top - 8);
        game.font.setColor(Color.LIGHT_GRAY);
        String count = used + " / 50 slots";
        layout.setText(game.font, count);
        game.font.draw(game.batch, count, x + w - 8 - layout.width, top - 8);
        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Only you can see what's in here.", x + 8, top - 8 - 22);
        game.font.getData().setScale(1f);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        ItemType hover = null;
        float gridTop = top - 62;
        for (int i = 0; i < 50; i++) {
            int c = i % cols, r = i / cols;
            float[] cell = { x + 8 + c * 44f, gridTop - 40f - r * 44f, 40f, 40f };
            // depotRects[i] always matches depot[i], so a click maps straight to its slot.
            depotRects[i] = cell;
            drawCell(cell, depot[i], null);
            if (depot[i] >= 0) drawStackCount(cell, depotCount[i]);
            if (depot[i] >= 0 && inside(cell, tmp.x, tmp.y)) hover = Items.get(depot[i]);
        }

        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click: take out   Click your backpack: store   Esc: close", x + 8, top - h + 8 + 8);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        if (hover != null) drawTooltip(hover, "Value: " + Items.sellPrice(hover) + " gold");
    }

    private void drawTravel() {
        float w = 470, rowH = 40;
        // Grows with the island count; e.g. 5 islands give 60 + 5 * 44 + 26 = 306.
        float h = 60 + Islands.ALL.size() * (rowH + 4) + 26;

        // Centred on the UI both ways.
        float x = (uiView.getWorldWidth() - w) / 2, top = uiView.getWorldHeight() / 2 + h / 2;
        windowRect[0] = x; windowRect[1] = top - h; windowRect[2] = w; windowRect[3] = h;

        game.batch.setColor(0.03f, 0.05f, 0.1f, 0.94f);
        game.batch.draw(game.white, x, top - h, w, h);
        game.batch.setColor(0.35f, 0.55f, 0.9f, 1f);
        rectOutline(x, top - h, w, h, 1f);
        game.batch.setColor(Color.WHITE);

        game.font.setColor(new Color(0.55f, 0.85f, 1f, 1f));
        game.font.draw(game.batch, "Travel Port", x + 8 + 4, top - 8);
        game.font.setColor(1f, 0.85f, 0.2f, 1f);
        game.font.getData().setScale(0.85f);
        game.font.draw(game.batch, "You have " + Protocol.shortNum(gold) + " gold", x + w - 150, top - 8 - 2);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Island", x + 8 + 4, top - 36);
        game.font.draw(game.batch, "Level", x + 270, top - 36);
        game.font.draw(game.batch, "Cost", x + 360, top - 36);
        game.font.getData().setScale(1f);

        uiView.unproject(tmp.set(Gdx.input.getX(), Gdx.input.getY()));
        float mouseX = tmp.x;
        float mouseY = tmp.y;
        float y = top - 56;

        for (int i = 0; i < Islands.ALL.size(); i++) {
            Islands.Island isl = Islands.ALL.get(i);
            float[] r = { x + 8, y - rowH, w - 16, rowH };
            // travelRects[i] matches Islands.ALL.get(i); the row for the current island is stored
            // too but never highlighted.
            travelRects[i] = r;
            boolean here = isl.number == windowIsland;
            // Level and gold only colour the row; this method does not block travel.
            boolean okL = level >= isl.level, okG = gold >= isl.cost;
            boolean hover = !here && inside(r, mouseX, mouseY);

            game.batch.setColor(here ? new Color(0.12f, 0.2f, 0.12f, 1f) :
                        hover ? new Color(0.18f, 0.24f, 0.4f, 1f) : new Color(0.09f, 0.11f, 0.18f, 1f));
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(Color.WHITE);
            game.font.setColor(here ? new Color(0.6f, 1f, 0.6f, 1f) :
                okL ? Color.WHITE : new Color(1f, 0.45f, 0.4f, 1f));
            game.font.draw(game.batch, isl.number + ".  " + isl.name + (here ? "   (you are here)" : ""),
                r[0] + 8, r[1] + rowH - 6);
            game.font.getData().setScale(0.75f);
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, isl.about, r[0] + 26, r[1] + 16);
            game.font.getData().setScale(1f);
            game.font.setColor(okL ? Color.WHITE : new Color(1f, 0.45f, 0.4f, 1f));
            game.font.draw(game.batch, "Lv " + isl.level, x + 270, r[1] + rowH - 12);
            game.font.setColor(okG ? new Color(1f, 0.85f, 0.2f, 1f) : new Color(0.6f, 0.45f, 0.35f, 1f));
            game.font.draw(game.batch, isl.cost + " gold", x + 360, r[1] + rowH - 12);
            y -= rowH + 4;
        }

        game.font.getData().setScale(0.75f);
        game.font.setColor(Color.GRAY);
        game.font.draw(game.batch, "Click an island to pay and travel.   Red = level too low.   Esc: close", x + 8 + 4, top - h + 8 + 10);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
    }

    private void drawBar(float x, float y, float w, float h, float frac,
                         Color fill, String text) {
        // Out-of-range fractions are clamped so the fill never exceeds the bar or turns negative.
        frac = MathUtils.clamp(frac, 0f, 1f);
        game.batch.setColor(0.1f, 0.1f, 0.1f, 0.9f);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(fill);
        game.batch.draw(game.white, x, y, w * frac, h);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(0.8f);
        layout.setText(game.font, text);
        // Shrink the label to fit the bar, down to a minimum scale.
        if (layout.width > w - 6) {
            // E.g. text 120 wide at 0.8 in an 86-wide bar gives 0.8 * 80 / 120 = 0.53, raised to
            // 0.55, so very long labels can still overflow.
            game.font.getData().setScale(Math.max(0.55f, 0.8f * (w - 6) / layout.width));
            layout.setText(game.font, text);
        }
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, text, x + (w - layout.width) / 2, y + h - 2);
        game.font.getData().setScale(1f);
    }

    /**
     * Applies the UI viewport and begins and ends the batch itself, so call it only outside
     * another begin/end pair.
     */
    private void drawCenteredUi(String message, Color color, float alpha) {
        uiView.apply();
        game.batch.setProjectionMatrix(uiView.getCamera().combined);
        game.batch.begin();
        game.font.getData().setScale(2.5f);
        layout.setText(game.font, message);
        // Copied so setting alpha leaves the caller's Color unchanged.
        Color c = new Color(color);
        c.a = alpha;
        float x = (uiView.getWorldWidth() - layout.width) / 2;
        float y = uiView.getWorldHeight() * 0.62f;
        // Drop shadow, then the message.
        game.font.setColor(0f, 0f, 0f, 0.8f * alpha);
        game.font.draw(game.batch, message, x + 2, y - 2);
        game.font.setColor(c);
        game.font.draw(game.batch, message, x, y);
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        game.batch.end();
    }

    @Override
    public void resize(int width, int height) {
        uiScaleNow = Touch.uiScale(width, height);
        // UI units per pixel is the inverse of the scale: at scale 2 one UI unit covers two
        // pixels.
        uiView.setUnitsPerPixel(1f / uiScaleNow);
        uiView.update(width, height, true);
        // The UI viewport must be updated first, because the portrait branch reads its world
        // width.
        if (portraitTouch()) {
            // The world fills the play square; widen the minimum so it spans the screen.
            float sq = playSquare()[2];
            // E.g. a UI 400 wide with a 400-unit square gives 480, so the 480-unit world spans the
            // full width.
            worldView.setMinWorldWidth(480f * uiView.getWorldWidth() / sq);
            worldView.setMinWorldHeight(480f);
        } else {
            worldView.setMinWorldWidth(640f);
            worldView.setMinWorldHeight(480f);
        }
        // False keeps the world camera where it is instead of recentring it on every resize.
        worldView.update(width, height, false);
    }

    @Override
    public void hide() {
        // Stops this screen from receiving input while another screen is shown.
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void dispose() {
        conn.close();
        if (minimap != null) minimap.dispose();
        for (Texture t : touchIcons.values()) t.dispose();
        if (joyDisc != null) joyDisc.dispose();
        // Cleared after disposal so a second dispose cannot free the same textures again.
        touchIcons.clear();
    }
}
