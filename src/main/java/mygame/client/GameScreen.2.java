package mygame.client;
import com.badlogic.gdx.ScreenAdapter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mygame.shared.Dungeons;
import mygame.shared.Gods;
import mygame.shared.Islands;
import mygame.shared.Protocol;
import mygame.shared.Skill;
import mygame.shared.Slot;
import mygame.shared.Title;

/**
 * The in-game screen. It keeps the session's client-side state and the float[4] rectangles of its
 * panels and buttons, all allocated once, either at declaration or in the constructor.
 */
public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final Connection conn;

    private final EnumMap<ChatTab, Deque<String>> chatLogs = new EnumMap<>(ChatTab.class);
    private final float[] logoutYes = new float[4];
    private final float[] logoutNo = new float[4];
    private final List<String[]> news = new ArrayList<>();
    private int newsDeleteAsk = -1;        // id pending deletion confirmation
    private final StringBuilder newsPatch = new StringBuilder();
    private final StringBuilder newsTitle = new StringBuilder();
    private final StringBuilder newsText = new StringBuilder();
    private String newsError = "";
    private final float[] newsRect = new float[4];
    private final float[] newsCloseRect = new float[4];
    private final float[] newsNewRect = new float[4];
    private final float[] newsEditRect = new float[4];
    private final float[] newsPostRect = new float[4];
    private final float[] newsCancelRect = new float[4];
    private final float[][] newsFieldRects = new float[3][4];
    private final List<float[]> newsDelRects = new ArrayList<>();
    private final List<Integer> newsDelIds = new ArrayList<>();
    private final float[] newsPopupRect = new float[4];
    private final float[] newsPopupRead = new float[4];
    private final float[] newsPopupClose = new float[4];
    private final StringBuilder goldName = new StringBuilder();
    private final StringBuilder goldAmount = new StringBuilder();
    private String goldError = "";
    private final float[] goldRect = new float[4];
    private final float[] goldNameRect = new float[4];
    private final float[] goldAmountRect = new float[4];
    private final float[] goldOkRect = new float[4];
    private final float[] goldCancelRect = new float[4];

    // Auto-walk: queued waypoints to an auto-navigated goal, plus the
    // walk guard's progress watch.
    private final ArrayDeque<int[]> walkPath = new ArrayDeque<>();
    /**
     * Both coordinates stay at -1 until a walk goal is set.
     */
    private int walkGoalX = -1;
    private int walkGoalY = -1;
    /** The auto-pickup goal. */
    private int pickupWatchItem = -1;
    private int stuckX = -1;
    private int stuckY = -1;

    private final List<String[]> killList = new ArrayList<>();
    /** Live kill counter: -1 until the first payload. */
    private long killsTotal = -1L;
    private float killsAge = 99f;
    private final float[] killsRect = new float[4];
    private final List<float[]> killRowRects = new ArrayList<>();
    /** Per-row data aligned with the rect list. */
    private final List<String[]> killRowData = new ArrayList<>();
    private final float[] killDetailRect = new float[4];
    private final float[] killDetailClose = new float[4];
    private int maxMana = 1;
    /**
     * Four attributes, each starting at 5; the count of four is also used in attrPlusRects.
     */
    private final int[] attrs = { 5, 5, 5, 5 };
    private String critText = "0";
    private String dodgeText = "0";
    /** Per-skill ready timestamps. */
    private final EnumMap<Skill, Float> skillReady = new EnumMap<>(Skill.class);
    private final float[][] skillRects = new float[5][4];
    private final EnumSet<Skill> learnedSkills = EnumSet.noneOf(Skill.class);
    /**
     * The hotbar has five slots, and skillRects, bookSlotRects, autoSlot and charSlotSwitch are
     * also sized five; change them together.
     */
    private final Skill[] hotbar = new Skill[5];
    private final Set<Integer> portalKnown = new HashSet<>();
    private final float[] portalRect = new float[4];
    private final float[] portalCloseRect = new float[4];
    private final List<float[]> portalRowRects = new ArrayList<>();
    private final List<Integer> portalRowIds = new ArrayList<>();
    private int pendingSkillSlot = -1;
    private int fillSlot = -1;
    private final float[] infoRect = new float[4];
    private final float[] infoCloseRect = new float[4];
    private final List<float[]> skillInfoRects = new ArrayList<>();
    private final List<Skill> skillInfoSkills = new ArrayList<>();
    private final float[] skillsRect = new float[4];
    private final float[] trainerRect = new float[4];
    private final List<float[]> skillRowRects = new ArrayList<>();
    private final List<float[]> trainerRowRects = new ArrayList<>();
    private final List<Skill> skillRowSkills = new ArrayList<>();
    private final List<Skill> trainerRowSkills = new ArrayList<>();
    private final float[][] bookSlotRects = new float[5][4];
    private final float[] skillsCloseRect = new float[4];
    private final float[] trainerCloseRect = new float[4];
    private int dragFrom = 0;
    private int dragIndex = -1;
    private int dragItem = -1;
    /**
     * attrPlusRects takes its length from this array: four attributes times four steps gives 16
     * plus buttons, and a fifth step would give 20.
     */
    private static final int[] ATTR_STEPS = {1, 10, 50, 100};
    // One plus button per attribute and step size.
    private final float[][] attrPlusRects = new float[4 * ATTR_STEPS.length][4];
    private final float[] teleportRect = new float[4];
    private final Map<String, int[]> pets = new HashMap<>();
    private float chestOpenedAt = -100f;
    private final List<Announcement> announcements = new ArrayList<>();
    private final SettingsPanel settings;
    private float enteredAt = -100f;
    private final float[] smiteRect = new float[4];
    private final float[] invisRect = new float[4];
    private final Set<Integer> invisIds = new HashSet<>();
    private int questStep = 4;
    private final float[] questRect = new float[4];
    private final float[] questOkRect = new float[4];
    private final float[] questCloseRect = new float[4];
    private final List<String[]> whoList = new ArrayList<>();
    private final float[] whoRect = new float[4];
    private final List<float[]> whoRowRects = new ArrayList<>();
    private final List<String> whoRowNames = new ArrayList<>();
    private int dungeonInside = -1;
    /**
     * One row of three ints per dungeon, sized from Dungeons.ALL, so adding a dungeon grows this
     * table and dungeonButtons without further edits.
     */
    private final int[][] dungeonStatus = new int[Dungeons.ALL.size()][3];
    private final float[][] dungeonButtons = new float[Dungeons.ALL.size()][4];
    private final float[] dungeonLeaveRect = new float[4];
    private String dState = "";
    private String dPhase = "";
    private String guildName = "";
    private String guildLeader = "";
    private final List<String[]> guildMembers = new ArrayList<>();
    private final float[] guildRect = new float[4];
    private final float[] askYesRect = new float[4];
    private final float[] askNoRect = new float[4];
    private final float[] inspectRect = new float[4];
    private String tradePartner = "";
    /**
     * The trade arrays start empty rather than null, so they can be read before the first trade
     * data arrives.
     */
    private int[] tradeMine = new int[0];
    private int[] tradeMineN = new int[0];
    private int[] tradeTheirs = new int[0];
    private int[] tradeTheirsN = new int[0];
    private final float[] tradeRect = new float[4];
    private final float[] tradeAgreeRect = new float[4];
    private final float[] tradeCancelRect = new float[4];
    /**
     * Nine trade rectangles, the same count as quickRects.
     */
    private final float[][] tradeMineRects = new float[9][4];
    private final float[] titlesRect = new float[4];
    private final EnumSet<Title> myTitles = EnumSet.noneOf(Title.class);
    private final List<float[]> titleRowRects = new ArrayList<>();
    private final List<Title> titleRowTitles = new ArrayList<>();
    private final float[] menuButtonRect = new float[4];
    private final float[] menuPanelRect = new float[4];
    private final List<String[]> friends = new ArrayList<>();
    private final float[] friendYes = new float[4];
    private final float[] friendNo = new float[4];
    private final float[] friendsRect = new float[4];
    private final List<float[]> friendButtonRects = new ArrayList<>();
    private final List<Runnable> friendButtonActions = new ArrayList<>();
    private final List<String[]> ranks = new ArrayList<>();
    private float ranksAge = 99f;
    private final float[] ranksRect = new float[4];
    private final List<float[]> menuBarRects = new ArrayList<>();
    private final List<Runnable> menuBarActions = new ArrayList<>();
    private final List<Boolean> menuBarKeep = new ArrayList<>();
    private int menuGroup = -1;
    private final float[] statsRect = new float[4];
    private final float[] codexRect = new float[4];
    private final float[][] codexTabRects = new float[2][4];
    private final List<float[]> codexRowRects = new ArrayList<>();
    private int level = 1;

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
        bag = new int[50];
        bagCount = new int[50];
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
        quickRects = new float[9][];
        slotRects = new float[Slot.values().length][];
        bagRects = new float[50][];
        panelRect = new float[4];
        depot = new int[50];
        depotCount = new int[50];
        depotRects = new float[50][];
        // The screen opens with no window showing.
        window = Window.NONE;
        shopItems = new ArrayList<>();
        shopKind = "npc_shop";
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
}
