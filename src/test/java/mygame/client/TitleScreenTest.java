package mygame.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import mygame.shared.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TitleScreenTest {
    private Harness h;

    @BeforeEach void start() throws Exception { h = Harness.start(); }
    @AfterEach void stop() { h.close(); }

    @Test
    void newCharacterLogsIn() {
        h.click(480, 352);                       // New Game
        h.click(168, 360);                       // the Warrior card
        h.type("Alice");
        h.key(Input.Keys.TAB);
        h.type("secret1");
        h.key(Input.Keys.ENTER);
        assertArrayEquals(new String[] {"LOGIN", "Alice", "secret1", Version.CLIENT, "WARRIOR", "new"}, h.server.expect("LOGIN"));
        World.welcome(h, "Alice");
        h.until(() -> h.game.getScreen() instanceof GameScreen);
    }
}
