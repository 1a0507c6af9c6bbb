/*
 * Keeps one key code per action in an array indexed by ordinal. It loads them from the shared
 * settings preferences when constructed and rewrites them all after every change. Input code asks
 * through is, held or actionFor. A settings screen lists actions() and rebinds through set, which
 * swaps keys so that a rebind never leaves two actions on one key. Stored values that fail to
 * parse or are reserved fall back to the action's default.
 */
package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

/**
 * User-rebindable keys, persisted like the display settings (Gdx Preferences).
 * Every action has a default.
 */
final class Keybinds {

    /**
     * Declaration order fixes each ordinal, and so each slot in keys. Stored bindings are keyed by
     * name, so reordering or adding constants keeps saved choices.
     */
    enum Action {
        // movement (hold)
        WALK_UP("Walk up", Input.Keys.W), WALK_DOWN("Walk down", Input.Keys.S),
        WALK_LEFT("Walk left", Input.Keys.A), WALK_RIGHT("Walk right", Input.Keys.D),
        // one-shots
        TARGET("Attack nearest / stop", Input.Keys.SPACE),
        POTION("Health potion", Input.Keys.H), MANA("Mana potion", Input.Keys.N),
        SKILL_1("Skill 1", Input.Keys.NUM_1), SKILL_2("Skill 2", Input.Keys.NUM_2),
        SKILL_3("Skill 3", Input.Keys.NUM_3), SKILL_4("Skill 4", Input.Keys.NUM_4),
        SKILL_5("Skill 5", Input.Keys.NUM_5),
        // popups
        ITEMS("Items", Input.Keys.I), BAG("Backpack", Input.Keys.B),
        MAP("World map", Input.Keys.M), SKILLS("Skills", Input.Keys.J),
        STATS("Stats", Input.Keys.C), TITLES("Titles", Input.Keys.T),
        FRIENDS("Friends", Input.Keys.F), GUILD("Guild", Input.Keys.G),
        WHO("Who's online", Input.Keys.O), RANKINGS("Rankings", Input.Keys.L),
        MONSTER_STATS("Monster stats", Input.Keys.X), CODEX("Codex", Input.Keys.K),
        UPDATES("Updates", Input.Keys.U);

        final String label;
        final int defaultKey;
        Action(String label, int defaultKey) { this.label = label; this.defaultKey = defaultKey; }
    }

    /** Keys no action may be bound to: enter, backspace, escape and the arrows. */
    private static final int[] RESERVED = {
        Input.Keys.ENTER, Input.Keys.NUMPAD_ENTER, Input.Keys.ESCAPE, Input.Keys.BACKSPACE,
        Input.Keys.UP, Input.Keys.DOWN, Input.Keys.LEFT, Input.Keys.RIGHT
    };

    static boolean reserved(int k) {
        for (int r : RESERVED) if (k == r) return true;
        // Any code of zero or below, which includes Input.Keys.UNKNOWN, also counts as reserved.
        return k <= 0;
    }

    private static final Action[] ACTIONS = Action.values();
    private final int[] keys = new int[ACTIONS.length];
    private final Preferences prefs = Gdx.app.getPreferences(MyWorldGame.SETTINGS);

    Keybinds() {
        for (Action a : ACTIONS) {
            int k = a.defaultKey;
            try { k = Integer.parseInt(prefs.getString("key." + a.name(), String.valueOf(a.defaultKey))); }
            catch (NumberFormatException ignored) {}
            // A stored reserved key, such as ESCAPE written into the file, is replaced by the
            // default. Duplicate keys across actions are not checked here.
            keys[a.ordinal()] = reserved(k) ? a.defaultKey : k;
        }
    }

    int key(Action a) { return keys[a.ordinal()]; }
    /** {@link Input.Keys#UNKNOWN} matches nothing, so a cleared binding stays inert. */
    boolean is(Action a, int keycode) { return keycode != Input.Keys.UNKNOWN && keys[a.ordinal()] == keycode; }
    /**
     * Polls the live key state on every call, which suits the hold-to-walk actions rather than
     * one-shot events.
     */
    boolean held(Action a) { return Gdx.input.isKeyPressed(keys[a.ordinal()]); }

    Action actionFor(int keycode) {
        // Scans in declaration order, so if two actions ever share a code the earlier one wins;
        // null means no action uses it.
        for (Action a : ACTIONS) if (keys[a.ordinal()] == keycode) return a;
        return null;
    }

    /** Bind, swapping with whichever action already wears that key. */
    void set(Action a, int keycode) {
        // Reserved codes are dropped silently, without saving.
        if (reserved(keycode)) return;
        int old = keys[a.ordinal()];
        Action other = actionFor(keycode);
        // Example: with WALK_UP on W and TARGET on SPACE, set(TARGET, W) gives SPACE to WALK_UP
        // and W to TARGET. Rebinding an action to its own key swaps nothing.
        if (other != null && other != a) keys[other.ordinal()] = old;
        keys[a.ordinal()] = keycode;
        save();
    }

    void resetAll() {
        for (Action a : ACTIONS) keys[a.ordinal()] = a.defaultKey;
        save();
    }

    private void save() {
        for (Action a : ACTIONS) prefs.putString("key." + a.name(), String.valueOf(keys[a.ordinal()]));
        prefs.flush();
    }

    String name(Action a) { return keyName(keys[a.ordinal()]); }

    static String keyName(int k) {
        // The digit-row codes are consecutive, so NUM_3 gives "3".
        if (k >= Input.Keys.NUM_0 && k <= Input.Keys.NUM_9) return String.valueOf(k - Input.Keys.NUM_0);
        String s = Input.Keys.toString(k);
        // Codes the library has no name for show as "Key " followed by the number.
        return s == null || s.isEmpty() ? "Key " + k : s;
    }

    static Action[] actions() { return ACTIONS; }
}
