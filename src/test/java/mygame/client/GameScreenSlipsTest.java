/*
 * Drives the logged-in world screen through the harness and checks what the client sends to the
 * test's server. Each case covers the order in which Escape is handled, a button drawn over the
 * minimap, a gold amount beyond the int range, and keys held while a text box has focus.
 */
package mygame.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Input;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The world screen's key handling and its GOLD message, where they once went wrong. */
class GameScreenSlipsTest {
    private Harness h;

    /**
     * Every test starts from a fresh harness already in the world as Alice, and closes it
     * afterwards.
     */
    @BeforeEach void start() throws Exception { h = World.loggedIn("Alice"); }
    @AfterEach void stop() { h.close(); }

    @Test
    void enterConfirmsTheLogoutPrompt() {
        h.key(Input.Keys.ESCAPE);
        h.key(Input.Keys.ENTER);
        h.until(() -> h.game.getScreen() instanceof LoginScreen);
    }

    @Test
    void escapeClosesTheBagBeforeAnythingElse() {
        // The server announces entity 50, which the SPACE attack then targets.
        h.serve("JOIN", 50, "slime", "Slime", 7, 3, "S", 16, 16, 1);
        h.frames(2);
        h.key(Input.Keys.SPACE);
        assertArrayEquals(new String[] {"ATTACK", "50"}, h.server.expect("ATTACK"));
        h.key(Input.Keys.B);
        h.key(Input.Keys.ESCAPE);
        h.server.none("ATTACK", 300);             // the bag closed; the target stays
        h.key(Input.Keys.ESCAPE);
        // Only the second Escape clears the target, which is sent as an attack on 0.
        assertArrayEquals(new String[] {"ATTACK", "0"}, h.server.expect("ATTACK"));
    }

    @Test
    void theBagsCloseButtonOverTheMinimapClosesTheBag() {
        h.key(Input.Keys.B);
        h.clickRect("bagCloseRect", 0);           // the X lies over the minimap
        assertFalse((boolean) h.field("bagOpen"));
        assertFalse((boolean) h.field("bigMap"));
    }

    @Test
    void goldAboveTheIntRangeCanBeSent() {
        // 3,000,000,000 is above `Integer.MAX_VALUE` (2,147,483,647), so the client must hold the
        // balance as a long.
        h.serve("GOLD", 3_000_000_000L);
        h.frames(2);
        h.clickRect("menuButtonRect", 0);
        h.clickRect("menuBarRects", 1);           // Friends, Guild, Who's online, Transfer gold
        h.clickRect("menuBarRects", 5);           // Transfer gold
        h.type("Bob");
        h.key(Input.Keys.ENTER);
        // 2,500,000,000 is also beyond an int, yet it must reach the server digit for digit.
        h.type("2500000000");
        h.key(Input.Keys.ENTER);
        h.key(Input.Keys.ENTER);                  // the confirm step
        assertArrayEquals(new String[] {"SAY", "/sendgold Bob 2500000000"}, h.server.expect("SAY"));
    }

    @Test
    void typingInTheGoldSafeDoesNotWalk() {
        h.clickRect("menuButtonRect", 0);
        h.clickRect("menuBarRects", 1);
        h.clickRect("menuBarRects", 5);           // Transfer gold
        // Marks D as held for any code that polls key state, so the test would see walking that
        // ignores the focused name box.
        when(h.input.isKeyPressed(Input.Keys.D)).thenReturn(true);
        h.type("d");                              // held in the name box
        h.server.none("MOVE", 500);
    }
}
