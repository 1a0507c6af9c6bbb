/*
 * Drives the title screen by window coordinates against the harness's server. It covers creating
 * and continuing characters, the saved password, refusals before any connection is made, changing
 * the server address, reconnecting after a dropped link or a server restart, and saving settings.
 * Each case starts from empty preferences and no login.
 */
package mygame.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Input;
import mygame.shared.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The title screen as a player uses it, against a game server played by the test. */
class TitleScreenTest {
    private Harness h;

    /**
     * Unlike the world tests, this starts from a fresh title screen with nothing saved.
     */
    @BeforeEach void start() throws Exception { h = Harness.start(); }
    @AfterEach void stop() { h.close(); }

    private void newCharacter(String name, String password, boolean remember) {
        // Positions are in the 960x720 window with the origin at top left.
        h.click(480, 352);                       // New Game
        h.click(168, 360);                       // the Warrior card
        h.type(name);
        h.key(Input.Keys.TAB);
        h.type(password);
        // Remember me is ticked only when asked, which decides whether the password is saved.
        if (remember) h.click(566, 431);         // Remember me
        h.key(Input.Keys.ENTER);
    }

    /** A new Alice with Remember me, in the world. */
    private void enterRemembered() {
        newCharacter("Alice", "secret1", true);
        h.server.expect("LOGIN");
        World.welcome(h, "Alice");
        h.until(() -> h.game.getScreen() instanceof GameScreen);
    }

    @Test
    void newCharacterLogsIn() {
        newCharacter("Alice", "secret1", false);
        assertArrayEquals(new String[] {"LOGIN", "Alice", "secret1", Version.CLIENT, "WARRIOR", "new"}, h.server.expect("LOGIN"));
        World.welcome(h, "Alice");
        h.until(() -> h.game.getScreen() instanceof GameScreen);
        // Without Remember me, no password is stored for Alice.
        assertEquals(null, h.call(() -> SavedCharacters.password("Alice")));
    }

    @Test
    void rememberedCharacterContinuesUntilItsPasswordIsRefused() throws Exception {
        enterRemembered();
        assertEquals("secret1", h.call(() -> SavedCharacters.password("Alice")));
        h.key(Input.Keys.ESCAPE);
        h.key(Input.Keys.ENTER);                 // log out
        h.until(() -> h.game.getScreen() instanceof LoginScreen);
        h.click(480, 418);                       // Continue
        h.click(480, 272);                       // the saved Alice, password filled in
        h.key(Input.Keys.ENTER);
        assertArrayEquals(new String[] {"LOGIN", "Alice", "secret1", Version.CLIENT, "WARRIOR", "continue"}, h.server.expect("LOGIN"));
        h.serve("ERROR", "Wrong password.");
        // The refusal is followed by the drop a refusing server makes. Once back at the title
        // screen, the saved password must be gone.
        h.server.drop();
        h.until(() -> h.game.getScreen() instanceof LoginScreen && SavedCharacters.password("Alice") == null);
    }

    @Test
    void badNameOrShortPasswordIsRefusedBeforeDialing() {
        // A two-letter name is refused; Escape backs out before the next attempt.
        newCharacter("Al", "secret1", false);
        h.key(Input.Keys.ESCAPE);
        newCharacter("Alice", "abc", false);
        // Neither attempt may dial the server.
        h.server.none("LOGIN", 500);
    }

    @Test
    void serverAddressIsSavedAndDialed() throws Exception {
        try (Harness.Server other = new Harness.Server()) {
            h.click(540, 696);                   // Server: ... (change)
            // Thirty backspaces clear the old address, however long it is.
            for (int i = 0; i < 30; i++) h.key(Input.Keys.BACKSPACE);
            h.type("127.0.0.1:" + other.port());
            h.key(Input.Keys.ENTER);
            assertEquals("127.0.0.1:" + other.port(), h.prefs("myworld-login").getString("server"));
            newCharacter("Alice", "secret1", false);
            // The LOGIN reaches the new server, not the harness's own one.
            other.expect("LOGIN");
        }
    }

    @Test
    void droppedLinkLogsBackIn() throws Exception {
        enterRemembered();
        h.server.drop();
        // The client redials and logs in again with the saved password, as a "continue" login.
        assertArrayEquals(new String[] {"LOGIN", "Alice", "secret1", Version.CLIENT, "WARRIOR", "continue"}, h.server.expect("LOGIN"));
    }

    @Test
    void reconnectOutlastsAFailedRetry() throws Exception {
        enterRemembered();
        // Closing the server, not just the link, makes the redial fail, so the screen shows its
        // retry status.
        h.server.close();                        // the server goes down
        h.until(() -> h.game.getScreen() instanceof LoginScreen && String.valueOf(h.fieldNow("status")).contains("Trying again"));
        // A new server bound to the same port stands in for the one coming back up.
        try (Harness.Server back = new Harness.Server(h.server.port())) {
            assertArrayEquals(new String[] {"LOGIN", "Alice", "secret1", Version.CLIENT, "WARRIOR", "continue"}, back.expect("LOGIN"));
        }
    }

    @Test
    void settingsSaveVolumeAndKeyBindings() {
        h.click(480, 482);                       // Settings
        h.clickSettings("tracks", 0);            // music at a quarter
        assertEquals(0.25f, Float.parseFloat(h.prefs("myworld-settings").getString("musicVolume")), 0.02f);
        h.clickSettings("keysButton", 0);
        h.clickSettings("keyRows", Keybinds.Action.BAG.ordinal());
        h.key(Input.Keys.ENTER);                 // kept for chat: refused, still waiting
        h.key(Input.Keys.I);                     // the Items key: the two swap
        assertEquals(String.valueOf(Input.Keys.I), h.prefs("myworld-settings").getString("key.BAG"));
        assertEquals(String.valueOf(Input.Keys.B), h.prefs("myworld-settings").getString("key.ITEMS"));
        h.clickSettings("resetButton", 0);
        // Reset puts the default key B back on BAG.
        assertEquals(String.valueOf(Input.Keys.B), h.prefs("myworld-settings").getString("key.BAG"));
    }
}
