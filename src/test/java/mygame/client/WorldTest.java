/*
 * Exercises the play screen after login. Each test logs a character in, acts through the mocked
 * libGDX input, clicks, keys and drags, and checks the line the client sends to the test server.
 * Creatures, ground items and other players are first placed on the map with serve lines. The last
 * two tests log in under another name before clicking the game master's tools.
 */
package mygame.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Input;
import mygame.shared.Items;
import mygame.shared.Slot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Walking, fighting, the bag and the ground, other players, and the game master's tools. */
class WorldTest {
    /**
     * Set by each test rather than in a BeforeEach, because the login name differs between tests;
     * stop closes it.
     */
    private Harness h;

    @AfterEach void stop() { h.close(); }

    @Test
    void walksByKeysAndByClicks() throws Exception {
        h = World.loggedIn("Alice");
        // A held W is faked through the Mockito mock of Input, so the client sees the key as
        // pressed on every frame.
        when(h.input.isKeyPressed(Input.Keys.W)).thenReturn(true);
        assertArrayEquals(new String[] {"MOVE", "N"}, h.server.expect("MOVE"));
        when(h.input.isKeyPressed(Input.Keys.W)).thenReturn(false);
        // Releasing the key and letting frames pass lets any repeated MOVE arrive before the
        // received lines are cleared, so the next expect sees only the click's step.
        h.frames(30);
        h.server.received.clear();
        h.clickTile(9, 3);
        // (9, 3) lies east of the player's start (6, 3) on the same row, so the walk's first step
        // is E.
        assertArrayEquals(new String[] {"MOVE", "E"}, h.server.expect("MOVE"));
    }

    @Test
    void clickingACreatureAttacksIt() throws Exception {
        h = World.loggedIn("Alice");
        // Slime 50 stands right beside the player at (6, 3).
        h.serve("JOIN", 50, "slime", "Slime", 7, 3, "S", 16, 16, 1);
        h.clickTile(7, 3);
        assertArrayEquals(new String[] {"ATTACK", "50"}, h.server.expect("ATTACK"));
        h.serve("LEAVE", 50);                    // it fell: Space finds nothing else to target
        h.key(Input.Keys.SPACE);
        h.server.none("ATTACK", 300);
    }

    @Test
    void bagItemsAreWornMovedDroppedAndPickedUp() throws Exception {
        h = World.loggedIn("Alice");
        int club = Items.byName("Wooden Club").id;
        // Bag slot 0 holds a club with count 1, and the worn list has a club in its fourth place.
        h.serve("INV", club + ",-1", "-1,-1,-1," + club, "1,-1");
        h.clickRect("quickRects", 0);
        assertArrayEquals(new String[] {"EQUIP", "0"}, h.server.expect("EQUIP"));
        h.clickRect("slotRects", Slot.WEAPON.ordinal());
        assertArrayEquals(new String[] {"UNEQUIP", String.valueOf(Slot.WEAPON.ordinal())}, h.server.expect("UNEQUIP"));
        // Screen centres of bag slots 0 and 1, reused for both drags.
        int[] from = h.centre("quickRects", 0), to = h.centre("quickRects", 1);
        h.drag(from[0], from[1], to[0], to[1]);
        assertArrayEquals(new String[] {"MOVEBAG", "0", "1"}, h.server.expect("MOVEBAG"));
        h.drag(from[0], from[1], 200, 200);     // onto the world
        assertArrayEquals(new String[] {"DROP", "0"}, h.server.expect("DROP"));
        // Ground item 9, a club, lies at (7, 3) beside the player.
        h.serve("GITEM", 9, club, 7, 3);
        h.clickTile(7, 3);
        assertArrayEquals(new String[] {"PICKUP", "9"}, h.server.expect("PICKUP"));
    }

    @Test
    void anotherPlayerIsInspectedAndTheParty() throws Exception {
        h = World.loggedIn("Alice");
        // Another player, id 2, stands beside at (7, 3).
        h.serve("JOIN", 2, "player", "Bob", 7, 3, "S", 100, 100, 5, "ARCHER", "", -1, "");
        h.menuOnTile(7, 3, "Inspect");
        assertArrayEquals(new String[] {"INSPECT", "2"}, h.server.expect("INSPECT"));
        h.menuOnTile(7, 3, "Invite to party");
        // The party invite goes out as the chat command /invite with the name.
        assertArrayEquals(new String[] {"SAY", "/invite Bob"}, h.server.expect("SAY"));
        // PARTY: leader id 1 (the player) and members 1 and 2, which the leave click below needs.
        h.serve("PARTY", World.ME, "1,2");
        h.clickRect("leaveRect", 0);
        assertArrayEquals(new String[] {"SAY", "/leave"}, h.server.expect("SAY"));
    }

    @Test
    void gameMasterSmitesTurnsInvisibleAndTeleports() throws Exception {
        h = World.loggedIn("GMAlice");
        h.clickRect("smiteRect", 0);
        assertArrayEquals(new String[] {"SAY", "/smite"}, h.server.expect("SAY"));
        h.clickRect("invisRect", 0);
        assertArrayEquals(new String[] {"SAY", "/invisible on"}, h.server.expect("SAY"));
        h.clickRect("teleportRect", 0);
        // In teleport mode a tile click becomes /goto with that tile's coordinates.
        h.clickTile(9, 5);
        assertArrayEquals(new String[] {"SAY", "/goto 9 5"}, h.server.expect("SAY"));
        h.clickRect("teleportRect", 0);
        h.key(Input.Keys.M);                     // the world map, centred where it looks
        // On the world map, a click at the screen centre lands at the map's centre, floored to
        // whole tiles below.
        h.click(Harness.W / 2, Harness.H / 2);
        int x = (int) Math.floor((float) h.field("mapCenterX")), y = (int) Math.floor((float) h.field("mapCenterY"));
        assertArrayEquals(new String[] {"SAY", "/goto " + x + " " + y}, h.server.expect("SAY"));
    }

    @Test
    void gameMasterPostsAndDeletesNews() throws Exception {
        h = World.loggedIn("GMAlice");
        // One news item with id 7, added as the server would add it.
        h.serve("NEWS", "add", 7, "Patch 1.00", "2026-01-01", "Old", "Old news");
        h.key(Input.Keys.U);
        h.clickRect("newsDelRects", 0);
        h.server.none("NEWS", 200);              // the first click only asks
        h.clickRect("newsDelRects", 0);
        assertArrayEquals(new String[] {"NEWS", "delete", "7"}, h.server.expect("NEWS"));
        h.clickRect("newsNewRect", 0);
        h.clickRect("newsPostRect", 0);          // no title yet: refused
        h.server.none("NEWS", 200);
        // Field 1 takes the title and field 2 the body.
        h.clickRect("newsFieldRects", 1);
        h.type("Hello");
        h.clickRect("newsFieldRects", 2);
        h.type("Body");
        h.clickRect("newsPostRect", 0);
        String[] post = h.server.expect("NEWS");
        // Field 2 of the NEWS line is not checked; the title and body follow it at 3 and 4.
        assertArrayEquals(new String[] {"post", "Hello", "Body"}, new String[] {post[1], post[3], post[4]});
    }
}
