/*
 * Drives the client through each kind of town character. A harness holding a logged-in character
 * feeds it server lines and clicks the rectangles and tiles the screen exposes by field name. Each
 * test then checks the exact line the client sends back. Every test starts from World.loggedIn and
 * closes its harness afterwards, so no test sees another's state. Several guards are checked the
 * same way: click once and expect no line, change what the client was fed, then click again and
 * expect the line.
 */
package mygame.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Skill;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The town's people: the house masters a player meets at their doors, and those in the open. */
class TownTest {
    /**
     * One harness per test, made in start and closed in stop.
     */
    private Harness h;

    @BeforeEach void start() throws Exception { h = World.loggedIn("Alice"); }
    @AfterEach void stop() { h.close(); }

    /** The master of World's house, met by stepping onto its door. */
    private void atHouse(String kind) {
        // Puts character 20 of the given kind at (5, 5), just below the door tile 'o' of World.MAP
        // at (5, 4), and then moves the player onto that door with POS.
        h.serve("JOIN", 20, kind, "Master", 5, 5, "S", 100, 100, 1);
        h.serve("POS", World.ME, 5, 4, "N");
    }

    @Test
    void shopBuysAndSells() {
        int club = Items.byName("Wooden Club").id;
        // Bag slots 0 and 2 hold a club with count 1 and slot 1 is empty (-1); the middle field
        // lists nothing.
        h.serve("INV", club + ",-1," + club, "", "1,-1,1");
        atHouse("npc_shop");
        // The first shop row is read back from the client, so the test does not depend on which
        // item the shop lists first.
        ItemType first = (ItemType) ((List<?>) h.field("shopItems")).get(0);
        h.clickRect("shopRects", 0);
        assertArrayEquals(new String[] {"BUY", String.valueOf(first.id)}, h.server.expect("BUY"));
        h.clickRect("sellTab", 0);
        // Sell row 1 is bag slot 2, not 1: the sell list holds only the filled slots 0 and 2, and
        // SELL names the bag index.
        h.clickRect("sellRects", 1);
        assertArrayEquals(new String[] {"SELL", "2"}, h.server.expect("SELL"));
        h.clickRect("sellAllRect", 0);
        h.server.none("SELLALL", 200);           // the first click only arms it
        h.clickRect("sellAllRect", 0);
        // The second click sends SELLALL with the house's kind.
        assertArrayEquals(new String[] {"SELLALL", "npc_shop"}, h.server.expect("SELLALL"));
    }

    @Test
    void storageTakesAndGivesBack() {
        int club = Items.byName("Wooden Club").id;
        h.serve("INV", "-1,-1," + club, "", "-1,-1,1");
        // DEPOT puts one club, count 1, in depot slot 0, while the bag holds the other in slot 2.
        h.serve("DEPOT", club + "", "1");
        atHouse("npc_store");
        // Unlike the sell list, quickRects index 2 is bag slot 2 itself, so DEPOSIT names 2.
        h.clickRect("quickRects", 2);
        assertArrayEquals(new String[] {"DEPOSIT", "2"}, h.server.expect("DEPOSIT"));
        h.clickRect("depotRects", 0);
        assertArrayEquals(new String[] {"WITHDRAW", "0"}, h.server.expect("WITHDRAW"));
    }

    @Test
    void portKeeperSailsToAnotherIsland() {
        h.serve("JOIN", 21, "npc_port_0", "Ferryman", 10, 6, "S", 100, 100, 1);   // no island of its own
        atHouse("npc_port_1");
        h.clickRect("travelRects", 0);           // Haven itself: not offered
        h.server.none("TRAVEL", 200);
        // Row 1 sends TRAVEL with island number 2, so the rows count islands from 1 and row 0
        // stays silent.
        h.clickRect("travelRects", 1);
        assertArrayEquals(new String[] {"TRAVEL", "2"}, h.server.expect("TRAVEL"));
    }

    @Test
    void dungeonMasterListsAndEnters() {
        atHouse("npc_dungeon");
        // Arriving at the dungeon master's door makes the client ask for the list before anything
        // is clicked.
        h.server.expect("DUNGEON");
        // DUNGEONS: -1 for no current dungeon, then one row per dungeon as index|busy|0|wait. Row
        // 0 is busy and row 1 is free.
        h.serve("DUNGEONS", -1, "0|1|0|0", "1|0|0|0");
        h.clickRect("dungeonButtons", 0);        // busy
        h.server.none("DUNGEON", 200);
        h.clickRect("dungeonButtons", 1);
        assertArrayEquals(new String[] {"DUNGEON", "enter", "1"}, h.server.expect("DUNGEON"));
        // DSTATE puts the player in a run: dungeon name, phase, seconds left and creatures left.
        h.serve("DSTATE", "Frozen Crypt", "waves", 300, 3);
        // Moves the player off the door, so that atHouse's POS onto it is an arrival again.
        h.serve("POS", World.ME, 5, 3, "S");
        atHouse("npc_dungeon");                  // the keeper inside offers the way out
        h.server.expect("DUNGEON");
        // Now the current dungeon is 1, so the window offers the way out.
        h.serve("DUNGEONS", 1, "0|0|0|0", "1|1|0|0");
        h.clickRect("dungeonLeaveRect", 0);
        assertArrayEquals(new String[] {"DUNGEON", "leave"}, h.server.expect("DUNGEON"));
    }

    @Test
    void trainerTeachesASkill() {
        h.serve("JOIN", 26, "npc_port_1", "Port Keeper", 2, 2, "S", 100, 100, 1);   // Haven's trainer
        // The trainer stands one tile east of the player at (6, 3), so clicking its tile reaches
        // it.
        h.serve("JOIN", 21, "npc_trainer", "Skill Trainer", 7, 3, "S", 100, 100, 1);
        h.clickTile(7, 3);
        // As in the shop test, the first row's skill is read back from the client.
        Skill first = (Skill) ((List<?>) h.field("trainerRowSkills")).get(0);
        h.clickRect("trainerRowRects", 0);
        assertArrayEquals(new String[] {"LEARN", first.name()}, h.server.expect("LEARN"));
    }

    @Test
    void godBlessesOnlyWhenAwake() {
        h.serve("JOIN", 22, "npc_god_athena", "Athena", 7, 3, "S", 100, 100, 1);
        h.clickTile(7, 3);
        h.clickRect("godBlessRect", 0);
        h.server.none("GODS", 200);              // asleep
        // After the GODS line naming ATHENA, the same click sends the blessing.
        h.serve("GODS", "ATHENA", "", 0);
        h.clickRect("godBlessRect", 0);
        assertArrayEquals(new String[] {"GODS", "bless", "ATHENA"}, h.server.expect("GODS"));
    }

    @Test
    void chestOpensOnlyFromBesideIt() {
        // The chest is three tiles east of the player at (6, 3), so the first click sends nothing.
        h.serve("JOIN", 23, "npc_chest", "Chest", 9, 3, "S", 100, 100, 1);
        h.clickTile(9, 3);
        h.server.none("CHEST", 200);
        // Now one tile west of the chest, facing it.
        h.serve("POS", World.ME, 8, 3, "E");
        h.clickTile(9, 3);
        assertArrayEquals(new String[] {"CHEST", "23"}, h.server.expect("CHEST"));
    }

    @Test
    void guideTakesAFinishedTask() {
        // QUEST fields are the task index and its progress.
        h.serve("QUEST", 0, 4);
        h.serve("JOIN", 24, "npc_guide", "Town Guide", 7, 3, "S", 100, 100, 1);
        h.clickTile(7, 3);
        h.clickRect("questOkRect", 0);           // 4 of 5 slimes: it only closes
        h.server.none("QUEST", 200);
        h.serve("QUEST", 0, 5);
        h.clickTile(7, 3);
        h.clickRect("questOkRect", 0);
        assertArrayEquals(new String[] {"QUEST", "turnin"}, h.server.expect("QUEST"));
    }

    @Test
    void portalStoneTakesAPlayerToAKnownPortal() {
        // Funds the trip before the portal list arrives.
        h.serve("GOLD", 1000);
        h.serve("JOIN", 25, "npc_portal", "Haven Portal", 7, 3, "S", 100, 100, 1);
        // PORTAL list: the portal stood beside (1), then the known ids 1 and 11.
        h.serve("PORTAL", "list", 1, "1,11");
        List<?> ids = (List<?>) h.field("portalRowIds");
        // The row is found by id, not by position, so the order the client lists the portals in
        // does not matter.
        h.clickRect("portalRowRects", ids.indexOf(11));
        assertArrayEquals(new String[] {"PORTAL", "go", "11"}, h.server.expect("PORTAL"));
    }
}
