/*
 * Feeds the world screen the server lines another player's actions would produce: chat, friend,
 * party and guild invites, and trade windows. It then checks the command the client sends back for
 * each click, key or chat line, including the chat tabs' channel prefixes.
 */
package mygame.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Chat, friends, party, guild and trade: what another player's line asks, and the answer sent. */
class SocialTest {
    private Harness h;

    @BeforeEach void start() throws Exception { h = World.loggedIn("Alice"); }
    @AfterEach void stop() { h.close(); }

    /**
     * Enter opens the chat box, the text is typed in, and Enter sends it.
     */
    private void say(String text) {
        h.key(Input.Keys.ENTER);
        h.type(text);
        h.key(Input.Keys.ENTER);
    }

    @Test
    void chatGoesToTheTabsChannel() {
        say("hello");
        assertArrayEquals(new String[] {"SAY", "hello"}, h.server.expect("SAY"));
        // A whisper from Bob on channel "w" makes him the target the Private tab answers.
        h.serve("CHAT", 2, "From Bob", "psst", "w");
        h.clickRect("chatTabRects", 1);          // Private: answers the last whisperer
        say("hi");
        assertArrayEquals(new String[] {"SAY", "/w Bob hi"}, h.server.expect("SAY"));
        h.clickRect("chatTabRects", 2);          // Party: nothing goes out without a party
        say("alone");
        h.server.none("SAY", 300);
        // After a PARTY line the client is in a party, so the Party tab sends with "/p".
        h.serve("PARTY", 2, "1,2");
        say("go");
        assertArrayEquals(new String[] {"SAY", "/p go"}, h.server.expect("SAY"));
        h.serve("GUILD", "Knights", "Bob", "Bob|5|ARCHER|1|80|80|20|20", "Alice|1|WARRIOR|1|100|100|50|50");
        h.clickRect("chatTabRects", 3);          // Guild
        say("yo");
        assertArrayEquals(new String[] {"SAY", "/gc yo"}, h.server.expect("SAY"));
        h.serve("CHAT", 2, "Bob", "hi " + "x".repeat(120), "g");   // a word wider than the panel
        // The 120-character word must survive in the log whole, even though it is wider than the
        // panel.
        assertTrue(h.field("chatLogs").toString().contains("x".repeat(120)));
    }

    @Test
    void invitesAreAnswered() {
        h.serve("FREQ", "Bob");
        h.clickRect("friendYes", 0);
        assertArrayEquals(new String[] {"SAY", "/friendyes"}, h.server.expect("SAY"));
        h.serve("PINVITE", 2, "Bob");
        h.clickRect("noRect", 0);
        assertArrayEquals(new String[] {"SAY", "/decline"}, h.server.expect("SAY"));
        h.serve("GINVITE", "Bob", "Knights");
        h.clickRect("askYesRect", 0);
        assertArrayEquals(new String[] {"SAY", "/guild join"}, h.server.expect("SAY"));
    }

    @Test
    void tradeIsAgreedAndCancelled() {
        h.serve("TRADEASK", 2, "Bob");
        h.clickRect("askYesRect", 0);
        assertArrayEquals(new String[] {"TRADE", "yes"}, h.server.expect("TRADE"));
        // Opens the trade window with Bob and nothing offered on either side.
        h.serve("TRADEW", "Bob", "", "", "", "", "false", "false", "false", "false");
        h.clickRect("tradeAgreeRect", 0);
        assertArrayEquals(new String[] {"TRADE", "agree"}, h.server.expect("TRADE"));
        h.key(Input.Keys.ESCAPE);
        // Escape on an open trade sends a cancel rather than just closing the window.
        assertArrayEquals(new String[] {"TRADE", "cancel"}, h.server.expect("TRADE"));
    }

    @Test
    void listWindowsAskTheServer() {
        h.key(Input.Keys.O);
        // Each of these keys asks the server for its list; only the message type is checked.
        h.server.expect("WHO");
        h.key(Input.Keys.L);
        h.server.expect("RANKS");
        h.key(Input.Keys.X);
        h.server.expect("KILLS");
    }
}
