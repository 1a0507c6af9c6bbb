/*
 * Builds the rendering resources every screen shares in create, then opens the login screen: a
 * sprite batch, two fonts, a 1×1 white texture, art, sounds and key bindings. It releases them in
 * dispose, after disposing the current screen. Static fields hold values set from outside the
 * class: build number, window and keyboard sizes, and URL and orientation callbacks. Static
 * helpers read and cycle the stored screen mode and run a one-time background check for a newer
 * build, whose result lands in newerApp.
 */
package mygame.client;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Supplier;


/** Client entry point. */
public class MyWorldGame extends Game {

    public static final String TITLE = "My World";
    /** Where the game/API is hosted. */
    public static final String DEFAULT_SERVER = "203.0.113.10";
    static final String WEBSITE = "http://" + DEFAULT_SERVER + "/";

    /** The app's build number; 0 skips the update check. */
    public static int appBuild;

    public static Supplier<int[]> windowBounds;

    /** Notified with the new screen mode ("auto", "portrait" or "landscape") when it changes. */
    public static Consumer<String> orientationHook;

    public static volatile int keyboardPx, navBarPx;
    public static volatile boolean keyboardSeen;

    public static Consumer<String> openUrl;
    /**
     * Preferences file shared by the screen mode setting and Keybinds.
     */
    public static final String SETTINGS = "myworld-settings";

    /** The newest app build the server reports, once known and newer than {@link #appBuild};
     *  0 until then. */
    static volatile int newerApp;
    private static boolean appChecked;

    /** Fetches the latest build number once, on a daemon thread; any failure is ignored. */
    static void checkForNewerApp() {
        // Marked as checked before the thread starts, so later calls return at once, whether the
        // first request is still running or has already failed.
        if (appBuild <= 0 || appChecked) return;
        appChecked = true;
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)
                    new URL(WEBSITE + "myworld-version.txt").openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setUseCaches(false);
                // Any reply other than 200 leaves newerApp at 0.
                if (c.getResponseCode() != 200) return;
                try (InputStream in = c.getInputStream()) {
                    // The body must hold only the build number. Whitespace around it is trimmed,
                    // so a trailing newline is fine, and anything else throws into the ignored
                    // catch.
                    int latest = Integer.parseInt(
                        new String(in.readAllBytes(),
                                   StandardCharsets.UTF_8).trim());
                    // Written only when newer, so a server reporting the same or an older build
                    // leaves it at 0. Volatile lets other threads see this write.
                    if (latest > appBuild) newerApp = latest;
                }
            } catch (Exception ignored) {}
        }, "app-update-check");
        // A daemon thread does not keep the JVM alive if the game exits during the request.
        t.setDaemon(true);
        t.start();
    }
    /** The stored screen mode: "auto" (the default), "portrait" or "landscape". */
    static String screenMode() {
        String m = Gdx.app.getPreferences(SETTINGS).getString("screen", "auto");
        // Any other stored string counts as auto.
        return m.equals("portrait") || m.equals("landscape") ? m : "auto";
    }
    /** Cycle auto → portrait → landscape → auto, save it and notify the orientation hook. */
    static void nextScreenMode() {
        String m = screenMode();
        String next = m.equals("auto") ? "portrait" : m.equals("portrait") ? "landscape" : "auto";
        Preferences p = Gdx.app.getPreferences(SETTINGS);
        p.putString("screen", next);
        p.flush();
        // The new mode is flushed before the hook runs; with no hook set, it is only saved.
        if (orientationHook != null) orientationHook.accept(next);
    }
    /** Read from the myworld.autologin system property. */
    static String autologin = System.getProperty("myworld.autologin");
    public SpriteBatch batch;
    public BitmapFont font;
    public BitmapFont nameFont;
    public Texture white;
    public Art art;
    public Sounds sounds;
    Keybinds keys;

    @Override
    public void create() {
        batch = new SpriteBatch();

        nameFont = new BitmapFont();
        // Integer positions snap glyphs to whole pixels.
        nameFont.setUseIntegerPositions(true);
        try {
            font = new BitmapFont(Touch.file("fonts/ui.fnt"));
        } catch (RuntimeException e) {
            // If the bundled font cannot be loaded, the library's default font is used so the UI
            // still has text.
            font = new BitmapFont();
        }
        font.setUseIntegerPositions(true);

        Pixmap px = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        px.setColor(1, 1, 1, 1);
        px.fill();
        // The texture takes its own copy of the pixel data, so the Pixmap can be freed right away.
        white = new Texture(px);
        px.dispose();

        art = new Art();
        sounds = new Sounds();
        // Keybinds reads preferences through Gdx.app when built, so it is created here, once the
        // application exists.
        keys = new Keybinds();
        setScreen(new LoginScreen(this, ""));
    }

    @Override
    public void dispose() {
        // The screen is disposed first, before the shared batch, fonts and textures it could draw
        // with are released.
        if (getScreen() != null) getScreen().dispose();
        art.dispose();
        sounds.dispose();
        white.dispose();
        font.dispose();
        nameFont.dispose();
        batch.dispose();
    }
}
