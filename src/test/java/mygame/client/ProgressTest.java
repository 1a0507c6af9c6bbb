/*
 * Exercises the world screen's progression features against scripted server lines. Each case sends
 * state lines (skills, stats, mana, inventory, attributes, titles) through the harness, presses
 * keys or clicks hit areas, and checks the exact message the client sends back or that it sends
 * none.
 */
package mygame.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Input;
import java.util.List;
import mygame.shared.Items;
import mygame.shared.Title;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Skills, potions, attributes, titles and the character settings. */
class ProgressTest {
    private Harness h;

    @BeforeEach void start() throws Exception { h = World.loggedIn("Alice"); }
    @AfterEach void stop() { h.close(); }

    @Test
    void hotbarSkillCastsUntilItsCooldownOrManaRunsOut() {
        // The second list has five entries, with "-" for an empty slot; keys 1 and 2 map to the
        // first two.
        h.serve("SKILLS", "POWER_STRIKE,WHIRLWIND", "POWER_STRIKE,WHIRLWIND,-,-,-");
        h.key(Input.Keys.NUM_1);
        assertArrayEquals(new String[] {"SKILL", "POWER_STRIKE"}, h.server.expect("SKILL"));
        h.serve("SKILL", World.ME, "POWER_STRIKE", 0);    // the echo starts the cooldown
        h.frames(2);
        h.key(Input.Keys.NUM_1);
        // A second press during the cooldown sends nothing.
        h.server.none("SKILL", 300);
        h.key(Input.Keys.NUM_2);                                // Whirlwind needs level 10
        h.server.none("SKILL", 300);
        // Raises the level to 10, the first bar to Whirlwind.
        h.serve("STATS", 10, 0, 2000, 12, 3, "PHYSICAL");
        // 5 of 50 mana is still short of the 25 needed, so the next press is refused.
        h.serve("MANA", 5, 50);
        h.key(Input.Keys.NUM_2);                                // and 25 mana
        h.server.none("SKILL", 300);
        h.serve("MANA", 50, 50);
        h.key(Input.Keys.NUM_2);
        assertArrayEquals(new String[] {"SKILL", "WHIRLWIND"}, h.server.expect("SKILL"));
    }

    @Test
    void narrowPortraitHotbarEndsAtTheRightEdge() {
        // The game checks this system property for its touch layout. It is cleared in `finally`
        // because the property is shared by every later test in the JVM.
        System.setProperty("myworld.touch", "true");
        try {
            // Resized on the game thread, since the screen's layout must not change mid-frame.
            h.run(() -> h.game.resize(340, 700));           // cells shrink below 64 units
            h.frames(2);
            float[] last = ((float[][]) h.field("skillRects"))[4];
            float w = h.call(() -> ((com.badlogic.gdx.utils.viewport.Viewport) h.fieldNow("uiView")).getWorldWidth());
            // The right edge of slot 4 (x + width) must sit 16 units inside the UI width, within
            // half a unit.
            assertEquals(w - 16, last[0] + last[2], 0.5f);
        } finally {
            System.clearProperty("myworld.touch");
        }
    }

    @Test
    void potionKeysDrinkTheBestAllowedPotion() {
        int small = Items.byName("Small Health Potion").id, big = Items.byName("Health Potion").id;
        int mana = Items.byName("Small Mana Potion").id;
        // Slot 0 is empty (-1) and slots 1 to 3 hold the small health, health and small mana
        // potions, so the EQUIP replies name slots.
        h.serve("INV", "-1," + small + "," + big + "," + mana, "", "0,3,2,4");
        h.frames(2);
        h.key(Input.Keys.H);                                    // Health Potion is level 15: too high
        assertArrayEquals(new String[] {"EQUIP", "1"}, h.server.expect("EQUIP"));
        h.key(Input.Keys.N);
        // N picks the mana potion in slot 3.
        assertArrayEquals(new String[] {"EQUIP", "3"}, h.server.expect("EQUIP"));
    }

    @Test
    void attributePointsAndTitlesAreSpent() {
        h.serve("ATTRS", 5, 5, 5, 5, 3, "0%", "0%", 0);
        h.key(Input.Keys.C);
        h.clickRect("attrPlusRects", 0);
        // The first plus button sends attribute 0 with a step of 1.
        assertArrayEquals(new String[] {"ATTR", "0", "1"}, h.server.expect("ATTR"));
        h.key(Input.Keys.C);
        h.serve("TITLES", "", "NEWCOMER,HUNTER");
        h.key(Input.Keys.T);
        h.frames(2);
        // The row is found by the title it shows, not by a fixed position.
        h.clickRect("titleRowRects", ((List<?>) h.field("titleRowTitles")).indexOf(Title.HUNTER));
        assertArrayEquals(new String[] {"TITLES", "HUNTER"}, h.server.expect("TITLES"));
    }

    @Test
    void characterSettingsSetAfkAndAutoCast() {
        h.serve("SKILLS", "POWER_STRIKE,WHIRLWIND", "POWER_STRIKE,WHIRLWIND,-,-,-");
        h.clickRect("menuButtonRect", 0);
        h.clickRect("menuBarRects", 0);          // Stats, Skills, Titles, Items, Character settings
        h.clickRect("menuBarRects", 5);
        h.clickRect("charAfkSwitch", 0);
        assertArrayEquals(new String[] {"SAY", "/afkmode on"}, h.server.expect("SAY"));
        h.clickRect("charSlotSwitch", 1);
        // One digit per hotbar slot: switching slot 1 gives "01000".
        assertArrayEquals(new String[] {"SAY", "/autoskills 01000"}, h.server.expect("SAY"));
    }
}
