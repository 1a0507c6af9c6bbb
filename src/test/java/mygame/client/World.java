/*
 * Shared setup for the client tests. It reaches the world the way a player does, through the title
 * screen, and then feeds the server lines of a welcome on a small fixed island.
 */
package mygame.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lines a game server sends, as STANDIN.md lists them. */
final class World {
    /**
     * The player's own entity id, used in the WELCOME, JOIN, HP and POS lines.
     */
    static final int ME = 1;
    /** A small island: grass, a house with its door, water around. */
    static final String[] MAP = {
        "~~~~~~~~~~~~~~",
        "~............~",
        "~..hhhhh.....~",
        "~..hhhhh.....~",
        "~....o.......~",
        "~............~",
        "~............~",
        "~............~",
        "~~~~~~~~~~~~~~",
    };

    /** A game logged in through the title screen's Continue page, in the world. */
    static Harness loggedIn(String name) throws Exception {
        Harness h = Harness.start();
        h.click(480, 418);                       // Continue
        h.click(480, 345);                       // Another character...
        h.type(name);
        h.key(com.badlogic.gdx.Input.Keys.TAB);
        h.type("secret1");
        h.key(com.badlogic.gdx.Input.Keys.ENTER);
        h.server.expect("LOGIN");
        welcome(h, name);
        // The SAY is awaited only after the welcome lines have switched the game to GameScreen.
        h.until(() -> h.game.getScreen() instanceof GameScreen);
        h.server.expect("SAY");                  // the character's auto-cast slots, sent on WELCOME
        h.frames(3);
        return h;
    }

    static void welcome(Harness h, String name) {
        h.serve("WELCOME", ME);
        h.serve("ZONE", 0, 0, 0, "Surface");
        // The MAP line is built as width 14, height 9, then the nine rows from top to bottom.
        List<Object> map = new ArrayList<>(List.of("MAP", MAP[0].length(), MAP.length));
        map.addAll(Arrays.asList(MAP));
        h.serve(map.toArray());
        h.serve("JOIN", ME, "player", name, 6, 3, "S", 100, 100, 1, "WARRIOR", "", 0, "");
        h.serve("STATS", 1, 0, 20, 12, 3, "PHYSICAL");
        h.serve("HP", ME, 100, 100);
        h.serve("MANA", 50, 50);
        h.serve("GOLD", 100);
    }
}
