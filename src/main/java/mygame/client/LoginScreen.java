/*
 * Runs the title screen as a small page machine (menu, class pick, new-character form,
 * saved-character list, server address) and turns a submitted form into a background connection
 * that hands off to the game screen on success. Each frame, render rebuilds the hit rectangles
 * while it draws, so the input handler always tests a click against exactly what was last drawn.
 * Typing goes into whichever of the three text buffers focus points at. Static pending fields
 * carry a login attempt across screen switches: connect fills them, the next LoginScreen's
 * constructor restores the form after a refusal, and loginSucceeded clears them. A retry timer and
 * an updater poll in render drive the automatic re-login after a dropped link or an app update.
 */
package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mygame.shared.PlayerClass;
import mygame.shared.Protocol;
import mygame.shared.Version;

/**
 * The title screen. Create a new character, log in with a saved one, or change the server address.
 * Everything on it is drawn through a screen viewport scaled for the device, with mouse-and-tap hit areas.
 */
public final class LoginScreen extends ScreenAdapter {

    /**
     * NEW_CLASS picks the class and NEW_DETAILS takes name and password for it; Escape on
     * NEW_DETAILS steps back to NEW_CLASS, and every other page returns to MENU.
     */
    private enum Page { MENU, NEW_CLASS, NEW_DETAILS, CONTINUE, SERVER }

    private final MyWorldGame game;
    private final ScreenViewport view = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 mouse = new Vector2();
    private final Preferences prefs;
    private TitleBackdrop backdrop;

    private Page page = Page.MENU;
    private PlayerClass chosenClass = PlayerClass.WARRIOR;
    /**
     * Reloaded from SavedCharacters whenever the Continue page opens and after a "forget", so it
     * reflects what is stored rather than what was drawn last frame.
     */
    private List<SavedCharacters.Entry> saved = new ArrayList<>();
    /**
     * When non-null, the Continue page logs in as this entry with its stored class; it takes
     * priority over typing in submit.
     */
    private SavedCharacters.Entry selected;
    private boolean typing;                  // typing a character's name on the "Continue" page

    private final StringBuilder name = new StringBuilder();
    private final StringBuilder password = new StringBuilder();
    private final StringBuilder server = new StringBuilder();
    /**
     * Points at one of name, password or server, or null when no box takes keys; maxLength, paste
     * and the Ctrl+C guard all compare it by identity.
     */
    private StringBuilder focus;
    private boolean allSelected;             // ctrl+A: the next typed char, paste or Backspace replaces the field
    private String status;
    private volatile boolean connecting;
    private float time;
    private boolean rememberMe;              // keep the password for next time (opt-in)
    private final SettingsPanel settings;
    /**
     * Parallel to hitActions: index i of one belongs to index i of the other. Both are cleared and
     * refilled every frame by the draw methods, so a rectangle lives for exactly one frame.
     */
    private final List<float[]> hitRects = new ArrayList<>();
    private final List<Runnable> hitActions = new ArrayList<>();
    /** Hit-index of each text box, so a right-click on it pastes. */
    private final Map<Integer, StringBuilder> fieldRects = new HashMap<>();

    // Survives screen switches, so a failed create/login keeps the form the player was on.
    private static Page pendingPage;
    /**
     * pendingName is the cleaned name from the last connect; it decides which stored password is
     * dropped after a wrong-password refusal, and which name an update restart logs back in as.
     */
    private static String pendingName;
    private static PlayerClass pendingClass;
    /**
     * Held only until the outcome is known: the constructor clears it on a refusal, and
     * loginSucceeded clears it after deciding whether to store it.
     */
    private static String pendingPassword;
    private static boolean pendingRemember;

    // After a successful login, the name to quietly reconnect to when the link drops or the server restarts.
    private static String lastLogin;
    /**
     * autoName is the character to re-login as automatically; null means no automatic login is
     * pending.
     */
    private static String autoName;
    /**
     * Epoch milliseconds past which a failed reconnect stops being retried and just shows the
     * error.
     */
    private static long autoUntil;
    /**
     * A time on this screen's own clock (the time field, starting at zero), not a delay; -1 means
     * no retry is scheduled. render calls autoLogin once time reaches it.
     */
    private float retryAt = -1f;
    /**
     * Non-null only while a download started by reconnectOrUpdate is running; render polls it each
     * frame.
     */
    private Updater updater;

    /**
     * The status passed in is the reason this screen was shown: null or empty on a normal start,
     * or the message from a failed login, kick or dropped link.
     */
    public LoginScreen(MyWorldGame game, String status) {
        this.game = game;
        this.settings = new SettingsPanel(game);
        this.status = status;
        prefs = Gdx.app.getPreferences("myworld-login");
        server.append(prefs.getString("server", MyWorldGame.DEFAULT_SERVER));
        saved = SavedCharacters.load();
        rememberMe = SavedCharacters.rememberMe();
        // A wrong password? Forget the stored one so it isn't tried again.
        boolean refused = status != null && !status.isEmpty() && pendingPage != null;
        // A wrong-password refusal drops the stored password so the automatic or pre-filled login
        // doesn't repeat the same refusal.
        if (refused && pendingName != null && status.toLowerCase().contains("wrong password")) {
            SavedCharacters.forgetPassword(pendingName);
        }
        // Cleared on every construction, success or not, so a password from a refused attempt is
        // never stored later by loginSucceeded.
        pendingPassword = null;
        // If we came back from a failed login or new-character attempt, restore the form so it isn't lost.
        if (refused) {
            // Restores the page of the attempt that failed; a refused Continue login re-selects
            // the matching saved entry by case-insensitive name, the last match winning.
            chosenClass = (pendingClass != null) ? pendingClass : PlayerClass.WARRIOR;
            if (pendingPage == Page.CONTINUE) {
                for (SavedCharacters.Entry e : saved) if (e.name.equalsIgnoreCase(pendingName)) selected = e;
                open(Page.CONTINUE);
                // No saved entry matched, so the name was typed in: switch to typing mode and put
                // the name back into the box.
                if (selected == null && pendingName != null) {      // a typed name, not a saved one
                    typing = true;
                    name.append(pendingName);
                    focus = password;
                }
            } else {
                open(Page.NEW_DETAILS);
                name.append(pendingName != null ? pendingName : "");
                focus = password;
            }
            // open clears status on every page except MENU, so the refusal message is set again
            // here or it would vanish.
            this.status = status;
        }
        // Consumed, so a later LoginScreen built without a refusal doesn't restore this form a
        // second time.
        pendingPage = null;
        reconnectOrUpdate(status);
    }

    /** After a kick or a dropped link, quietly log back in shortly, unless a new version asks to update. */
    private void reconnectOrUpdate(String reason) {
        // The cases are tried in order: an update restart, then a new-version refusal, then a
        // dropped link, then a server still updating; anything else cancels automatic login.
        String s = (reason == null) ? "" : reason.toLowerCase();
        long now = System.currentTimeMillis();
        // Set by an update restart: retry 0.4 s after this screen starts, for up to two minutes.
        if (MyWorldGame.autologin != null) {              // an update just restarted us; carry on where we were
            autoName = MyWorldGame.autologin; MyWorldGame.autologin = null;
            autoUntil = now + 120_000; retryAt = 0.4f;
            status = "Logging back in as " + autoName + "...";
        } else if (s.contains("new version")) {           // the server has a newer game: download it and restart
            // The name to log back in as after the update restart; pendingName is preferred
            // because it is the attempt that was just refused.
            String who = pendingName != null ? pendingName : autoName;
            if (Updater.canUpdate()) {
                autoName = who; updater = new Updater(); updater.start();
                status = "A new version of My World is out. Downloading...";
            } else { autoName = null; status = "A new version is out: close the game and start it again to update."; }
        } else if ((s.contains("disconnected from server") || s.contains("closed the connection") || s.contains("log back in"))
                && lastLogin != null) {
            // Only reached if a login succeeded earlier in this run (lastLogin is set). With
            // retryAt 3 the first retry fires once this screen's clock reaches three seconds, and
            // retries keep going for three minutes.
            autoName = lastLogin; autoUntil = now + 180_000; retryAt = 3f;
            status = "Lost the connection (the server may be updating). Reconnecting...";
        } else if (autoName != null && now < autoUntil && (s.contains("being updated") || s.contains("already logged in"))) {
            retryAt = 5f; status = "The server is updating. Trying again in a moment...";
        } else autoName = null;
    }

    /** Quietly fill in and submit the remembered login (no typing), used to reconnect after an update. */
    private void autoLogin() {
        // Does nothing when no automatic login is pending, so a stale retryAt can't log anyone in.
        if (autoName == null) return;
        SavedCharacters.Entry who = null;
        for (SavedCharacters.Entry e : saved) if (e.name.equalsIgnoreCase(autoName)) who = e;
        // Needs a password stored through Remember me; without one automatic login stops and the
        // player is asked to type it.
        String pw = SavedCharacters.password(autoName);
        open(Page.CONTINUE);
        selected = who;
        if (pw == null) { autoName = null; status = "Enter your password to log back in."; return; }
        fillRemembered(autoName);
        // A name with no saved entry logs in as WARRIOR; the class only matters to the server for
        // a new character, since "continue" is passed as the mode.
        connect(autoName, who != null ? who.cls : PlayerClass.WARRIOR, "continue");
    }

    /** Called once the server has accepted the login. */
    static void loginSucceeded() {
        // Records the name for reconnectOrUpdate's dropped-link case and ends any automatic login.
        pendingPage = null;
        lastLogin = pendingName;
        autoName = null;
        // The stored password follows the Remember me choice captured at connect time, not the
        // checkbox's state now; with nothing pending, the stored password is left untouched.
        if (pendingName != null && pendingPassword != null) {
            if (pendingRemember) SavedCharacters.rememberPassword(pendingName, pendingPassword);
            else SavedCharacters.forgetPassword(pendingName);
        }
        pendingPassword = null;
    }

    /** Pre-fill the password box from the saved character, if Remember me kept one. */
    private void fillRemembered(String who) {
        // Always clears first, so switching to a character with no stored password empties the box
        // instead of showing the previous one.
        password.setLength(0);
        String pw = (who == null) ? null : SavedCharacters.password(who);
        if (pw != null) password.append(pw);
    }

    /** Go to a page and set up its fields and where typing goes. */
    private void open(Page next) {
        // Every page change clears the password box and focus; only the MENU keeps the current
        // status message.
        page = next;
        status = (next == Page.MENU) ? status : null;
        password.setLength(0);
        focus = null;
        if (next == Page.NEW_DETAILS) {
            name.setLength(0);
            focus = name;
        } else if (next == Page.CONTINUE) {
            // With no saved characters the page falls back to typing a name; the name box is
            // pre-filled from the "name" preference when it is empty.
            saved = SavedCharacters.load();
            if (saved.isEmpty()) { selected = null; typing = true; }
            if (typing && name.length() == 0) name.append(prefs.getString("name", ""));
            // Focus goes to the password when a character is chosen, to the name box when it is
            // empty, and otherwise to the password.
            if (selected != null) fillRemembered(selected.name);   // pre-fill a remembered password
            if (selected != null) focus = password;
            else if (typing) focus = (name.length() == 0) ? name : password;
        } else if (next == Page.SERVER) {
            focus = server;
        }
    }

    @Override
    public void show() {
        // The backdrop is rebuilt on every show because hide disposes it.
        backdrop = new TitleBackdrop(game.white, game.art);
        MyWorldGame.checkForNewerApp();        // for the newer-app banner
        game.sounds.music("title");
        // On touch devices Back is caught so it maps to Escape below instead of leaving the app.
        if (Touch.on()) Gdx.input.setCatchKey(Input.Keys.BACK, true);   // Android: keep Back for us
        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override public boolean keyDown(int keycode) {
                // Back re-enters keyDown as Escape, so both go through the same page navigation.
                if (keycode == Input.Keys.BACK) return keyDown(Input.Keys.ESCAPE);   // the app's back button
                if (connecting) return true;             // block input while connecting
                // While settings is open it owns the keyboard: keys it doesn't use are swallowed,
                // and Esc or Enter close it instead of reaching the page.
                if (settings.open) {                     // keys go to the settings window first; Esc or Enter closes it
                    if (settings.keyDown(keycode)) return true;
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) settings.open = false;
                    return true;
                }
                boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
                // Shortcuts run before the switch below, so Ctrl+A, C and V never fall through to
                // it.
                if (ctrl && focus != null) {                  // ctrl+V paste, ctrl+C copy, ctrl+A select all
                    if (keycode == Input.Keys.V) { paste(); return true; }
                    if (keycode == Input.Keys.C && focus != password) {   // a password isn't handed to the clipboard
                        Gdx.app.getClipboard().setContents(focus.toString()); status = "Copied."; return true;
                    }
                    // An empty field can't be selected, so Ctrl+A on it leaves allSelected false.
                    if (keycode == Input.Keys.A) { allSelected = focus.length() > 0; return true; }
                }
                switch (keycode) {
                    case Input.Keys.TAB:
                        // Tab only toggles between name and password on the pages that show both
                        // boxes; elsewhere it is swallowed.
                        if (page == Page.NEW_DETAILS || (page == Page.CONTINUE && typing)) {
                            focus = (focus == name) ? password : name;
                            allSelected = false;
                        }
                        return true;
                    case Input.Keys.ENTER: case Input.Keys.NUMPAD_ENTER: submit(); return true;
                    case Input.Keys.BACKSPACE:
                        // With Ctrl+A active Backspace empties the whole field; otherwise it drops
                        // one character, and an empty field is left as it is.
                        if (allSelected && focus != null) focus.setLength(0);      // ctrl+A then Backspace clears
                        else if (focus != null && focus.length() > 0) focus.setLength(focus.length() - 1);
                        allSelected = false;
                        return true;
                    case Input.Keys.ESCAPE:
                        if (page == Page.NEW_DETAILS) open(Page.NEW_CLASS);
                        else if (page != Page.MENU) open(Page.MENU);
                        return true;
                }
                return false;
            }
            @Override public boolean keyTyped(char c) {
                if (connecting) return false;
                // Control characters (below 32) and DEL (127) are refused here because Backspace,
                // Enter and Tab come through keyDown instead.
                if (focus == null || c < 32 || c == 127) return false;
                if (allSelected) focus.setLength(0);               // typing replaces the selection
                allSelected = false;
                // Once a field is at its cap a typed character is dropped but the event still
                // counts as handled.
                if (focus.length() >= maxLength()) return true;    // stop at the cap instead of overflowing
                focus.append(c);
                return true;
            }
            @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                if (connecting) return true;             // block input while connecting
                // Screen pixels are turned into the viewport's UI units so they compare with the
                // drawn rectangles.
                view.unproject(mouse.set(screenX, screenY));
                allSelected = false;                     // a click elsewhere deselects everything
                if (settings.touchDown(mouse.x, mouse.y)) return true;   // settings owns input while open
                // Scans newest first, so a control drawn later (on top) wins where rectangles
                // overlap, such as a row's "forget" area over the row itself.
                for (int i = hitRects.size() - 1; i >= 0; i--) {
                    if (inside(hitRects.get(i), mouse.x, mouse.y)) {
                        // The action runs first, so a right-click on a text box focuses it and
                        // then paste fills that same box.
                        hitActions.get(i).run();
                        // A right-click on a text box pastes straight in.
                        if (button == Input.Buttons.RIGHT && fieldRects.containsKey(i)) paste();
                        // On a touch screen, bring up the on-screen keyboard when a text box takes focus.
                        if (Touch.on()) Gdx.input.setOnscreenKeyboardVisible(focus != null);
                        return true;
                    }
                }
                // Clicks on empty space are consumed too, so nothing else sees them.
                return true;
            }
            @Override public boolean touchDragged(int screenX, int screenY, int pointer) {
                view.unproject(mouse.set(screenX, screenY));
                return settings.touchDragged(mouse.x, mouse.y);
            }
            @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                return settings.touchUp();
            }
        });
    }

    /** The character cap for the focused field. */
    private int maxLength() {
        // Example: a name stops at Protocol.MAX_NAME characters, a password at 32, and the server
        // address (or a null focus) at 64.
        return (focus == name) ? Protocol.MAX_NAME
             : (focus == password) ? 32 : 64;   // the server address can run long
    }

    /** Paste the clipboard into the focused field, filtered to what the field accepts. */
    private void paste() {
        // Does nothing without a focused box or with an empty clipboard.
        if (focus == null) return;
        String clip = Gdx.app.getClipboard().getContents();
        if (clip == null) return;
        int nl = clip.indexOf('\n');
        // Only the first line is kept; example: "  Hero \nmore" pasted into the name box becomes
        // "Hero" after the filter and trim.
        if (nl >= 0) clip = clip.substring(0, nl);   // a copied line can carry its trailing newline
        StringBuilder clean = new StringBuilder();
        for (char c : clip.toCharArray()) if (c >= 32 && c != 127) clean.append(c);
        // Passwords keep their spaces because they may be part of the password; names and
        // addresses are trimmed.
        String text = (focus == password) ? clean.toString() : clean.toString().trim();
        if (allSelected) { focus.setLength(0); }     // pasting over a selection replaces it
        allSelected = false;
        // Characters are appended one at a time up to the cap, so an overlong paste is cut off
        // rather than refused.
        for (char c : text.toCharArray()) if (focus.length() < maxLength()) focus.append(c);
    }

    private void submit() {
        // Enter in the name box with no password yet moves to the password box instead of
        // submitting, so a name-then-Enter flow works.
        if (page == Page.NEW_DETAILS) {
            if (focus == name && password.length() == 0) focus = password;   // name, then password
            else connect(name.toString(), chosenClass, "new");
        } else if (page == Page.CONTINUE && selected != null) {
            connect(selected.name, selected.cls, "continue");
        } else if (page == Page.CONTINUE && typing) {
            if (focus == name && password.length() == 0) focus = password;
            else connect(name.toString().trim(), PlayerClass.WARRIOR, "continue");
        } else if (page == Page.SERVER) {
            saveServer();
        }
    }

    /**
     * An empty address falls back to the default server; flush writes the preference to storage
     * immediately.
     */
    private void saveServer() {
        String s = server.toString().trim();
        if (s.isEmpty()) s = MyWorldGame.DEFAULT_SERVER;
        prefs.putString("server", s);
        prefs.flush();
        open(Page.MENU);
        // Set after open, since open(MENU) keeps the old status rather than clearing it.
        status = "Server set to " + s;
    }

    private void connect(String rawName, PlayerClass cls, String mode) {
        // The name is cleaned before it is checked, so the validation and the LOGIN message see
        // the same text.
        String n = Protocol.clean(rawName, Protocol.MAX_NAME);
        if (!Protocol.validName(n)) {
            status = "Name: 3-16 letters, digits, spaces, _ or -";
            focus = name;
            return;
        }
        // The four-character minimum is checked on the client, before any connection is made.
        if (password.length() < 4) {
            status = "Enter a password (at least 4 characters)";
            focus = password;
            return;
        }
        String addr = server.toString().trim();
        String host = addr; int port = Protocol.DEFAULT_PORT;
        // The last colon splits host from port; a colon at position 0 is ignored so the whole text
        // stays the host. Example: "abc:7777" gives host "abc" and port 7777, and plain "abc"
        // keeps Protocol.DEFAULT_PORT.
        int colon = addr.lastIndexOf(':');
        if (colon > 0) { host = addr.substring(0, colon); port = Protocol.toInt(addr.substring(colon + 1), Protocol.DEFAULT_PORT); }
        if (host.isEmpty()) host = "localhost";

        // Saved before dialling so a refusal can restore the form on the next LoginScreen, and so
        // loginSucceeded knows which password to store.
        pendingPage = page; pendingName = n; pendingClass = cls; pendingPassword = password.toString();
        pendingRemember = rememberMe;
        SavedCharacters.setRememberMe(rememberMe);
        // connecting blocks input and turns the buttons' labels to their busy text until the
        // connection thread reports back.
        connecting = true;
        status = "Connecting...";
        final String dialHost = host;
        final String pw = password.toString();
        final int dialPort = port;
        // Connecting and sending run off the render thread; all screen and field changes go back
        // through postRunnable so they happen on the render thread.
        Thread t = new Thread(() -> {
            try {
                Connection conn = Connection.open(dialHost, dialPort);
                conn.send("LOGIN", n, pw, Version.CLIENT, cls.name(), mode);
                // On success connecting is never reset because this screen is replaced; the
                // server's answer is handled from the game screen.
                Gdx.app.postRunnable(() -> game.setScreen(new GameScreen(game, conn)));
            } catch (IOException e) {
                Gdx.app.postRunnable(() -> {
                    connecting = false;
                    pendingPage = null;
                    status = "Can't reach the server (" + dialHost + "). Is it online?";
                    // During an automatic-login window a failed dial schedules another try five
                    // seconds later on this screen's clock instead of giving up.
                    if (autoName != null && System.currentTimeMillis() < autoUntil) {
                        retryAt = time + 5f;             // the server may still be restarting for an update
                        status = "The server is restarting for an update. Trying again in a moment...";
                    }
                });
            }
        }, "connect");
        // A daemon thread does not keep the process alive if the game exits while it is still
        // dialling.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void render(float delta) {
        // time counts seconds since this screen was built; it drives all animation and the retryAt
        // schedule.
        time += delta;
        // An error ends the update with a message, done restarts with autoName so the restarted
        // app logs back in, and otherwise the status shows progress as a percentage when it is
        // known.
        if (updater != null) {                                                  // a pending in-game update
            if (updater.error != null) { status = "Couldn't download the update (" + updater.error + "). Close the game and press Play My World."; updater = null; }
            else if (updater.done) { updater = null; status = "Restarting with the new version..."; Updater.restart(autoName); }
            else status = updater.status + (updater.progress >= 0 ? " " + (int) (updater.progress * 100) + "%" : "");
        }
        // If a connection is still in progress when retryAt is due, the check repeats next frame
        // until it is free.
        if (retryAt >= 0 && time >= retryAt) {
            if (!connecting) { retryAt = -1; autoLogin(); }                      // try again once the server is back
        }
        game.sounds.update(delta);
        ScreenUtils.clear(0.08f, 0.07f, 0.12f, 1f);
        view.apply();
        game.batch.setProjectionMatrix(view.getCamera().combined);
        game.batch.begin();
        float W = view.getWorldWidth(), H = view.getWorldHeight();
        backdrop.draw(game.batch, W, H, time, delta);
        // Cleared before any page draws, since the draw methods below fill these lists in order
        // for this frame's clicks.
        hitRects.clear();
        hitActions.clear();
        fieldRects.clear();

        drawTitle(W, H);

        if (page == Page.MENU) drawNewerApp(W, H);          // the "new version / install" banner, if any
        switch (page) {
            case MENU: drawMenu(W, H); break;
            case NEW_CLASS: drawClassPick(W, H); break;
            case NEW_DETAILS: drawNewDetails(W, H); break;
            case CONTINUE: drawContinue(W, H); break;
            case SERVER: drawServer(W, H); break;
            default: break;
        }

        // Connection messages are white and anything else is shown in red, in a panel sized to the
        // measured text.
        if (status != null && !status.isEmpty()) {
            game.font.getData().setScale(1.1f);
            float y = 70;
            layout.setText(game.font, status);
            panel(W / 2 - layout.width / 2 - 14, y - 24, layout.width + 28, 32, 0.75f);
            text(status, W / 2, y, connecting ? Color.WHITE : new Color(1f, 0.6f, 0.5f, 1f), true);
            game.font.getData().setScale(1f);
        }

        // The Settings window draws on top of everything.
        view.unproject(mouse.set(Gdx.input.getX(), Gdx.input.getY()));
        // Drawn last so the settings window covers the page; its touchDown runs before the page's
        // hit rectangles for the same reason.
        settings.draw(W, H, mouse.x, mouse.y);

        game.batch.end();
    }

    /** When a newer app is out, show a banner with a tap-to-download button. */
    private void drawNewerApp(float W, float H) {
        // Hidden unless a newer app was reported and the platform provided a way to open a link.
        if (MyWorldGame.newerApp <= 0 || MyWorldGame.openUrl == null) return;
        float lw = Math.min(W * 0.80f, 860f);
        float w = Math.min(W - 40, 720f), h = 170f;
        float x = W / 2 - w / 2, top = H / 2 + h / 2;             // sit mid-screen
        // In landscape the banner goes beside the logo, whose width lw matches drawTitle. Example:
        // a 1600x900 view gives lw 860 and w = min(340, 370 - 24) = 340.
        if (W > H) {                                               // landscape: park it in the left margin
            w = Math.min(340f, (W - lw) / 2 - 24);
            x = 16; top = H - 16;
        }
        panel(x, top - h, w, h, 0.9f);
        outline(x, top - h, w, h, new Color(0.55f, 0.9f, 0.45f, 1f), 2f);
        float cx = x + w / 2;
        boolean side = (W > H);
        game.font.getData().setScale(side ? 0.95f : 1.5f);
        text(side ? "A new version of the app is out" : "A new version of the app is available", cx, top - (side ? 16 : 22), new Color(0.7f, 1f, 0.6f, 1f), true);
        game.font.getData().setScale(1f);
        // The button shrinks to fit inside the banner with 20 units to spare on each side.
        float bw = Math.min(side ? 260f : 320f, w - 40), bh = side ? 56f : 76f;
        button("Download", cx - bw / 2, top - h + (side ? 12 : 18), bw, bh, true, () ->
            MyWorldGame.openUrl.accept("https://" + MyWorldGame.DEFAULT_SERVER + "/LevelOneOnline.apk"));
    }

    private void drawTitle(float W, float H) {
        Texture logo = game.art.titleLogo();
        // The logo's height comes from its own width-to-height ratio, capped at 80 percent of the
        // view or 860 units wide.
        if (logo != null) {                  // keep the art's aspect so the logo never stretches
            float lw = Math.min(W * 0.80f, 860f);
            float lh = lw * logo.getHeight() / logo.getWidth();
            float ly = H - 24 - lh + MathUtils.sin(time * 1.4f) * 3f;   // a gentle bob
            game.batch.draw(logo, W / 2 - lw / 2, ly, lw, lh);
            // The class cards are tall, so the subtitle is left off on that page.
            if (page != Page.NEW_CLASS) {
                game.font.getData().setScale(1.15f);
                text("An adventure across seven islands", W / 2, ly - 8, new Color(1f, 0.88f, 0.7f, 1f), true);
                game.font.getData().setScale(1f);
            }
            return;
        }
        float y = H - 60;
        game.font.getData().setScale(5f);
        layout.setText(game.font, MyWorldGame.TITLE);
        float x = W / 2 - layout.width / 2;
        game.font.setColor(0.18f, 0.08f, 0.15f, 1f);                       // crisp outline
        // Draws the title nine times on a 3x3 grid of offsets (-3, 0, +3) in a dark colour, then
        // once on top, giving an outline three units thick.
        for (int dx = -3; dx <= 3; dx += 3) for (int dy = -3; dy <= 3; dy += 3) game.font.draw(game.batch, MyWorldGame.TITLE, x + dx, y + dy - 3);
        game.font.setColor(1f, 0.84f, 0.29f, 1f);
        game.font.draw(game.batch, MyWorldGame.TITLE, x, y);
        game.font.getData().setScale(1.15f);
        text("An adventure across seven islands", W / 2, y - layout.height - 36, new Color(1f, 0.93f, 0.85f, 1f), true);
        game.font.getData().setScale(1f);
    }

    private void drawMenu(float W, float H) {
        // Portrait on a phone: stack the three actions big, full-width, in the lower half.
        if (H > W) {
            // Example on a 1000x1600 portrait view: buttons are 600 wide, New Game at y 400,
            // Continue at 276 and Settings at 140.
            float bw = Math.min(600f, W - 120f), bh = 96f;
            float x = W / 2 - bw / 2;
            float y1 = H * 0.25f;                 // the top button; the others stack below
            button("New Game", x, y1, bw, bh, true, () -> open(Page.NEW_CLASS));
            int n = saved.size();
            // Only a single saved character is pre-selected; with more, the player chooses on the
            // Continue page.
            button("Continue" + (n > 0 ? "  (" + n + ")" : ""), x, y1 - bh - 28, bw, bh, true, () -> {
                selected = (saved.size() == 1) ? saved.get(0) : null;
                typing = false;
                open(Page.CONTINUE);
            });
            button("Settings", W / 2 - 170, y1 - 2 * bh - 28 - 40, 340, 72, true, () -> settings.open = true);
            game.font.getData().setScale(1.05f);
            String srv = "Server: " + server + "   (change)";
            layout.setText(game.font, srv);
            // The server line sits below the buttons, tucked above the phone's nav bar.
            float unitsPerPx = view.getScreenWidth() > 0 ? (float) W / view.getScreenWidth() : 1f;
            // navBarPx is in screen pixels, converted here into UI units; the line sits at least
            // 72 units up, and higher when the nav bar is taller.
            float sy = 48f + Math.max(24f, MyWorldGame.navBarPx * unitsPerPx);
            text(srv, W / 2, sy, new Color(0.85f, 0.85f, 0.95f, 0.9f), true);
            hit(W / 2 - layout.width / 2 - 20, sy - 34, layout.width + 40, 50, () -> open(Page.SERVER));
            game.font.getData().setScale(1f);
            return;
        }
        // Landscape or square view: smaller buttons grouped around 42 percent of the height, with
        // the server line at the bottom.
        float cy = H * 0.42f;
        button("New Game", W / 2 - 120, cy + 36, 240, 54, true, () -> open(Page.NEW_CLASS));
        int n = saved.size();
        button("Continue" + (n > 0 ? "  (" + n + ")" : ""), W / 2 - 120, cy - 30, 240, 54, true, () -> {
            selected = (saved.size() == 1) ? saved.get(0) : null;   // one character: select it
            typing = false;
            open(Page.CONTINUE);
        });
        button("Settings", W / 2 - 90, cy - 86, 180, 40, true, () -> settings.open = true);
        // Server is a text line, not a button.
        game.font.getData().setScale(0.85f);
        String srv = "Server: " + server + "   (change)";
        layout.setText(game.font, srv);
        float sx = W / 2 - layout.width / 2;
        text(srv, W / 2, 28, new Color(0.85f, 0.85f, 0.95f, 0.9f), true);
        // The hit area matches the measured text width, so only the text itself opens the server
        // page.
        hit(sx, 12, layout.width, 22, () -> open(Page.SERVER));
        game.font.getData().setScale(1f);
    }

    private void drawClassPick(float W, float H) {
        float cardW = 190, cardH = 304, gap = 18;
        // The cards are centred as a row; example: three classes take 3 * 190 + 2 * 18 = 606
        // units.
        float total = PlayerClass.values().length * cardW + (PlayerClass.values().length - 1) * gap;
        float x0 = W / 2 - total / 2;
        float y0 = H * 0.5f - cardH / 2 - 20;
        heading("Choose your class", W / 2, y0 + cardH + 40);
        view.unproject(mouse.set(Gdx.input.getX(), Gdx.input.getY()));
        for (PlayerClass c : PlayerClass.values()) {
            float x = x0 + c.ordinal() * (cardW + gap);
            float[] r = {x, y0, cardW, cardH};
            // Hover is tested against the live pointer when drawing, so the highlight follows the
            // mouse before any click.
            boolean hover = inside(r, mouse.x, mouse.y);
            panel(x, y0, cardW, cardH, hover ? 0.92f : 0.8f);
            if (hover) outline(x, y0, cardW, cardH, new Color(1f, 0.84f, 0.29f, 1f), 3);
            // Only the hovered card animates, switching frames four times a second.
            int frame = hover ? (int) (time * 4) % 2 : 0;
            game.batch.draw(game.art.tile('c', 0, 0), x + cardW / 2 - 48, y0 + cardH - 116, 96, 96);
            game.batch.draw(game.art.character(c, c.ordinal() * 2 + 1, Protocol.Dir.S, frame), x + cardW / 2 - 48, y0 + cardH - 116, 96, 96);
            game.font.getData().setScale(1.5f);
            text(c.displayName, x + cardW / 2, y0 + cardH - 128, new Color(1f, 0.84f, 0.29f, 1f), true);
            game.font.getData().setScale(0.85f);
            wrap(c.tagline, x + 12, y0 + cardH - 160, cardW - 24, Color.WHITE);
            wrap(c.bonus, x + 12, y0 + cardH - 196, cardW - 24, new Color(0.6f, 0.95f, 0.6f, 1f));
            game.font.getData().setScale(0.75f);
            text("Starts with", x + cardW / 2, y0 + 42, new Color(0.65f, 0.65f, 0.75f, 1f), true);
            game.font.getData().setScale(0.85f);
            text(c.startingWeapon, x + cardW / 2, y0 + 22, new Color(0.85f, 0.85f, 0.95f, 1f), true);
            game.font.getData().setScale(1f);
            // Clicking anywhere on a card picks that class and moves straight to the name and
            // password form.
            hit(x, y0, cardW, cardH, () -> { chosenClass = c; open(Page.NEW_DETAILS); });
        }
        button("Back", W / 2 - 60, y0 - 70, 120, 40, true, () -> open(Page.MENU));
    }

    private void drawNewDetails(float W, float H) {
        float w = 420, h = 300, x = W / 2 - w / 2, y = H * 0.44f - h / 2;
        panel(x, y, w, h, 0.85f);
        game.batch.draw(game.art.tile('c', 0, 0), x + 20, y + h - 100, 80, 80);
        // The preview's walk frame switches three times a second.
        game.batch.draw(game.art.character(chosenClass, chosenClass.ordinal() * 2 + 1, Protocol.Dir.S, (int) (time * 3) % 2), x + 20, y + h - 100, 80, 80);
        game.font.getData().setScale(1.4f);
        text("New " + chosenClass.displayName, x + 116, y + h - 30, new Color(1f, 0.84f, 0.29f, 1f), false);
        game.font.getData().setScale(0.85f);
        wrap(chosenClass.bonus, x + 116, y + h - 62, w - 136, new Color(0.6f, 0.95f, 0.6f, 1f));
        game.font.getData().setScale(1f);

        field("Character name", name, x + 20, y + 140, w - 40, false);
        field("Password (4+ characters)", password, x + 20, y + 74, w - 40, true);
        // The right edge lines up with the field and the checkbox sits just above the password
        // box, on the level of its label.
        rememberBox(x + w - 20, y + 74 + 36 + 4);    // a checkbox beside the password label, opt-in
        button("Back", x + 20, y + 16, 110, 40, true, () -> open(Page.NEW_CLASS));
        button(connecting ? "Creating..." : "Create character", x + w - 220, y + 16, 200, 40, !connecting,
            () -> connect(name.toString(), chosenClass, "new"));
    }

    private void drawContinue(float W, float H) {
        float w = 460, rowH = 54;
        // Each row takes its height plus a 6-unit gap; example: two saved characters with one
        // selected give rows 3, listH 180 and h 180 + 150 + 50 = 380.
        int rows = saved.size() + 1;                       // each saved character, plus the "add another" row
        float listH = rows * (rowH + 6);
        float h = listH + ((typing) ? 210 : (selected != null) ? 150 : 70) + 50;
        float x = W / 2 - w / 2;
        // The panel is centred a little below the middle but capped so its top stays 170 units
        // under the view's top edge.
        float top = Math.min(H - 170, H * 0.45f + h / 2);  // never off the top
        panel(x, top - h, w, h, 0.85f);
        heading("Your characters", W / 2, top + 30);
        view.unproject(mouse.set(Gdx.input.getX(), Gdx.input.getY()));
        float y = top - 12;
        for (final SavedCharacters.Entry e : saved) {
            float[] r = {x + 12, y - rowH, w - 24, rowH};
            // Selection is matched by case-insensitive name, so it still shows after the list is
            // reloaded.
            boolean isSel = selected != null && selected.name.equalsIgnoreCase(e.name);
            boolean hover = inside(r, mouse.x, mouse.y);
            game.batch.setColor(isSel ? new Color(0.25f, 0.35f, 0.2f, 1f) : hover ? new Color(0.2f, 0.22f, 0.32f, 1f) : new Color(0.12f, 0.13f, 0.2f, 1f));
            game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
            game.batch.setColor(Color.WHITE);
            if (isSel) outline(r[0], r[1], r[2], r[3], new Color(1f, 0.84f, 0.29f, 1f), 2);
            game.batch.draw(game.art.character(e.cls, Art.outfitFor(e.name), Protocol.Dir.S, 0), r[0] + 6, r[1] + 3, 48, 48);
            game.font.getData().setScale(1.25f);
            text(e.name, r[0] + 64, r[1] + rowH - 10, Color.WHITE, false);
            game.font.getData().setScale(0.9f);
            text(e.cls.displayName + "  -  Level " + e.level, r[0] + 64, r[1] + 20, new Color(0.75f, 0.8f, 0.9f, 1f), false);
            text("forget", r[0] + r[2] - 50, r[1] + rowH / 2 + 6, new Color(0.6f, 0.6f, 0.7f, 1f), false);
            game.font.getData().setScale(1f);
            // Choosing a row leaves typing mode and pre-fills any remembered password for it.
            hit(r[0], r[1], r[2], r[3], () -> { selected = e; typing = false; fillRemembered(e.name); focus = password; status = null; });
            // Registered after the row's own area, so the reverse scan in touchDown gives this
            // 56-unit strip priority over selecting the row.
            hit(r[0] + r[2] - 56, r[1], 56, rowH, () -> { SavedCharacters.forget(e.name); saved = SavedCharacters.load(); if (selected == e) selected = null; });
            y -= rowH + 6;
        }
        // The "add another character" row.
        float[] r = {x + 12, y - rowH, w - 24, rowH};
        boolean hover = inside(r, mouse.x, mouse.y);
        game.batch.setColor(typing ? new Color(0.25f, 0.35f, 0.2f, 1f) : hover ? new Color(0.2f, 0.22f, 0.32f, 1f) : new Color(0.12f, 0.13f, 0.2f, 1f));
        game.batch.draw(game.white, r[0], r[1], r[2], r[3]);
        game.batch.setColor(Color.WHITE);
        if (typing) outline(r[0], r[1], r[2], r[3], new Color(1f, 0.84f, 0.29f, 1f), 2);
        game.font.getData().setScale(1.15f);
        text(saved.isEmpty() ? "Type your character's name" : "+  Another character...", r[0] + 18, r[1] + rowH / 2 + 9, Color.WHITE, false);
        game.font.getData().setScale(1f);
        // The typing row clears the password and selection so one character's password is not sent
        // for another name.
        hit(r[0], r[1], r[2], r[3], () -> { selected = null; typing = true; password.setLength(0); focus = name; status = null; });

        float by = top - h + 16;
        // The form below the list depends on the mode: name and password boxes when typing, only a
        // password for a selected character, and otherwise a hint.
        if (typing) {
            field("Character name", name, x + 20, by + 124, w - 40, false);
            field("Password", password, x + 20, by + 58, w - 40, true);
            rememberBox(x + w - 20, by + 58 + 36 + 4);
            button(connecting ? "Logging in..." : "Log in", x + w - 160, by, 140, 40, !connecting,
                () -> connect(name.toString().trim(), PlayerClass.WARRIOR, "continue"));
        } else if (selected != null) {
            field("Password for " + selected.name, password, x + 20, by + 64, w - 40, true);
            rememberBox(x + w - 20, by + 64 + 36 + 4);
            button(connecting ? "Logging in..." : "Log in", x + w - 160, by, 140, 40, !connecting,
                () -> connect(selected.name, selected.cls, "continue"));
        } else if (!saved.isEmpty()) {
            text("Click a character to log in", W / 2 + 60, by + 26, new Color(0.85f, 0.85f, 0.95f, 1f), true);
        }
        button("Back", x + 20, by, 110, 40, true, () -> open(Page.MENU));
    }

    private void drawServer(float W, float H) {
        // The Save button and Enter both go through saveServer.
        float w = 420, h = 170, x = W / 2 - w / 2, y = H * 0.42f - h / 2;
        panel(x, y, w, h, 0.85f);
        field("Server address", server, x + 20, y + 80, w - 40, false);
        button("Back", x + 20, y + 16, 110, 40, true, () -> open(Page.MENU));
        button("Save", x + w - 130, y + 16, 110, 40, true, this::saveServer);
    }

    // ---- helpers ---------------------------------------------------------

    private void heading(String s, float cx, float y) {
        // The dark copy, offset 2 units right and down, acts as a drop shadow.
        game.font.getData().setScale(1.6f);
        layout.setText(game.font, s);
        game.font.setColor(0, 0, 0, 0.7f);
        game.font.draw(game.batch, s, cx - layout.width / 2 + 2, y - 2);
        game.font.setColor(Color.WHITE);
        game.font.draw(game.batch, s, cx - layout.width / 2, y);
        game.font.getData().setScale(1f);
    }

    /**
     * Panels are dark and semi-transparent, with alpha chosen by the caller, plus a fixed 2-unit
     * border.
     */
    private void panel(float x, float y, float w, float h, float alpha) {
        game.batch.setColor(0.06f, 0.05f, 0.1f, alpha);
        game.batch.draw(game.white, x, y, w, h);
        outline(x, y, w, h, new Color(0.45f, 0.38f, 0.55f, 1f), 2);
    }

    /**
     * Four bars of thickness t along the edges; the batch colour is reset to white after, because
     * later draws expect an untinted batch.
     */
    private void outline(float x, float y, float w, float h, Color c, float t) {
        game.batch.setColor(c);
        game.batch.draw(game.white, x, y, w, t);
        game.batch.draw(game.white, x, y + h - t, w, t);
        game.batch.draw(game.white, x, y, t, h);
        game.batch.draw(game.white, x + w - t, y, t, h);
        game.batch.setColor(Color.WHITE);
    }

    /** A clean button: flat colour, a soft drop shadow, a top-highlight bevel and a thin dark outline. */
    private void button(String label, float x, float y, float w, float h, boolean enabled, Runnable action) {
        // Hover is only shown for enabled buttons, and only enabled buttons register a hit area,
        // so a disabled button ignores clicks.
        view.unproject(mouse.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hover = enabled && inside(new float[]{x, y, w, h}, mouse.x, mouse.y);
        Color base = !enabled ? new Color(0.25f, 0.25f, 0.3f, 0.9f)
                   : hover ? new Color(0.36f, 0.66f, 0.36f, 1f) : new Color(0.26f, 0.52f, 0.28f, 1f);
        // soft drop shadow, offset down-right
        game.batch.setColor(0, 0, 0, 0.5f);
        game.batch.draw(game.white, x + 3, y - 3, w, h);
        // face
        game.batch.setColor(base);
        game.batch.draw(game.white, x, y, w, h);
        // a top-edge highlight band gives it a gentle bevel
        game.batch.setColor(1, 1, 1, enabled ? 0.18f : 0.05f);
        game.batch.draw(game.white, x, y + h - 4, w, 4);
        outline(x, y, w, h, new Color(0.08f, 0.15f, 0.08f, 1f), 2);
        // The label scale follows the button height: 96 gives 2.1, 72 gives 1.7, 54 gives 1.5 and
        // 40 gives 1.1.
        float fs = (h >= 90) ? 2.1f : (h >= 70) ? 1.7f : (h >= 50) ? 1.5f : 1.1f;
        game.font.getData().setScale(fs);
        // Raising the baseline by 7.5 units per scale step places the text near the button's
        // vertical middle.
        text(label, x + w / 2, y + h / 2 + 7.5f * fs, enabled ? Color.WHITE : Color.GRAY, true);
        game.font.getData().setScale(1f);
        if (enabled) hit(x, y, w, h, action);
    }

    /** A "Remember me" checkbox whose right edge sits at {@code right}, sitting at {@code y}. */
    private void rememberBox(float right, float y) {
        // The label is measured first so the box can be placed leftward from the right edge.
        float box = 16;
        game.font.getData().setScale(0.9f);
        String label = "Remember me";
        layout.setText(game.font, label);
        float x = right - layout.width - box - 8;
        view.unproject(mouse.set(Gdx.input.getX(), Gdx.input.getY()));
        boolean hover = inside(new float[]{x, y, box + 8 + layout.width, box + 2}, mouse.x, mouse.y);
        game.batch.setColor(hover ? new Color(0.22f, 0.25f, 0.4f, 1f) : new Color(0.14f, 0.15f, 0.24f, 1f));
        game.batch.draw(game.white, x, y, box, box);
        outline(x, y, box, box, rememberMe ? new Color(1f, 0.84f, 0.29f, 1f) : new Color(0.55f, 0.55f, 0.7f, 1f), 2);
        if (rememberMe) {                                       // a small tick drawn with two bars
            game.batch.setColor(1f, 0.84f, 0.29f, 1f);
            // The tick is drawn as two diagonal runs of 2x2 squares, four rising left to right and
            // seven rising further right.
            for (int i = 0; i < 4; i++) game.batch.draw(game.white, x + 3 + i, y + 7 - i, 2, 2);
            for (int i = 0; i < 7; i++) game.batch.draw(game.white, x + 6 + i, y + 4 + i, 2, 2);
            game.batch.setColor(Color.WHITE);
        }
        text(label, x + box + 8, y + box - 1, new Color(0.85f, 0.85f, 0.95f, 1f), false);
        game.font.getData().setScale(1f);
        // The choice is stored immediately, separately from any login; connect stores it again
        // when a login starts.
        hit(x, y, box + 8 + layout.width, box + 2, () -> { rememberMe = !rememberMe; SavedCharacters.setRememberMe(rememberMe); });
    }

    private void field(String label, StringBuilder value, float x, float y, float w, boolean secret) {
        float h = 36;
        game.font.getData().setScale(0.9f);
        text(label, x, y + h + 18, new Color(0.85f, 0.85f, 0.95f, 1f), false);
        game.font.getData().setScale(1f);
        // Focus is compared by identity, so each field must be passed its own buffer.
        boolean focused = focus == value;
        game.batch.setColor(focused ? new Color(0.22f, 0.25f, 0.4f, 1f) : new Color(0.14f, 0.15f, 0.24f, 1f));
        game.batch.draw(game.white, x, y, w, h);
        if (focused && allSelected && value.length() > 0) {   // ctrl+A: highlight the whole field
            game.batch.setColor(0.3f, 0.45f, 0.85f, 1f);
            game.batch.draw(game.white, x + 6, y + 6, w - 12, h - 12);
        }
        outline(x, y, w, h, focused ? new Color(1f, 0.84f, 0.29f, 1f) : new Color(0.35f, 0.35f, 0.5f, 1f), 2);
        // The caret shows for half a second, hides for half a second, and is hidden while
        // connecting.
        boolean caret = focused && !connecting && (int) (time * 2) % 2 == 0;
        // Secret fields show one asterisk per character, so the length stays visible but the
        // content doesn't.
        String shown = secret ? "*".repeat(value.length()) : value.toString();
        game.font.getData().setScale(1.15f);
        text(shown + (caret ? "_" : ""), x + 10, y + h - 9, Color.WHITE, false);
        game.font.getData().setScale(1f);
        // The key is the index the next hit() call will use, so a right-click on this box can be
        // matched to its buffer in touchDown.
        fieldRects.put(hitRects.size(), value);   // a right-click here pastes
        hit(x, y, w, h, () -> { focus = value; allSelected = false; });

        // A short hint so people know paste works.
        game.font.getData().setScale(0.7f);
        if (focused) {
            String hint = "Ctrl+V or right-click: paste";
            layout.setText(game.font, hint);
            text(hint, x + w - layout.width, y - 4, new Color(0.7f, 0.7f, 0.8f, 0.8f), false);
        }
        game.font.getData().setScale(1f);
    }

    /**
     * Measures first so a centred string is shifted left by half its width; the colour is reset to
     * white afterwards.
     */
    private void text(String s, float x, float y, Color c, boolean center) {
        layout.setText(game.font, s);
        game.font.setColor(c);
        game.font.draw(game.batch, s, center ? x - layout.width / 2 : x, y);
        game.font.setColor(Color.WHITE);
    }

    /** Draw text wrapped to a width (uses the current font scale). */
    private void wrap(String s, float x, float y, float width, Color c) {
        StringBuilder line = new StringBuilder();
        // Lines are 20 units apart at scale 1 or more, 17 below it, and each line's width is
        // measured with the current scale.
        float lineH = (game.font.getData().scaleY >= 1f) ? 20 : 17;
        for (String word : s.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            layout.setText(game.font, test);
            // Greedy breaking: a word that won't fit starts a new line, but a single word wider
            // than the limit still goes on a line by itself rather than being split.
            if (layout.width > width && line.length() > 0) {
                text(line.toString(), x, y, c, false);
                y -= lineH;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(test);
            }
        }
        if (line.length() > 0) text(line.toString(), x, y, c, false);
    }

    /**
     * Order matters, since touchDown scans these from the end and the later one wins.
     */
    private void hit(float x, float y, float w, float h, Runnable action) {
        hitRects.add(new float[]{x, y, w, h});
        hitActions.add(action);
    }

    /**
     * Left and bottom edges count as inside but right and top don't, so rectangles placed edge to
     * edge never both match one point; a null rectangle never matches.
     */
    private static boolean inside(float[] r, float x, float y) {
        return r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    /**
     * Units-per-pixel is the inverse of the device's UI scale, so a scale of 2 makes every drawn
     * unit two pixels wide; true re-centres the camera.
     */
    @Override public void resize(int width, int height) {
        view.setUnitsPerPixel(1f / Touch.uiScale(width, height));   // scale the UI for the screen
        view.update(width, height, true);
    }

    /**
     * Releases input and the backdrop; show rebuilds both if this screen is shown again.
     */
    @Override public void hide() {
        Gdx.input.setInputProcessor(null);
        if (backdrop != null) backdrop.dispose();
        backdrop = null;
    }
}
