/*
 * Checks the shared map parser on untidy input, and that the client's version constant matches the
 * pom version passed in as a system property.
 */
package mygame.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The build's own pieces: the map parser, and the version the pom stamps in. */
class BuildTest {

    @Test
    void mapRowsSkipBlankLinesAndTrailingSpaces() {
        // Blank rows drop, leaving 3. The widest row gives width 5, and short rows pad with '.'. S
        // becomes '.' and marks the spawn at x 2 in the middle row.
        MapData m = MapData.fromRows(Arrays.asList("~~~~  ", "", "~.S.~", "   \t", "~~~"));
        assertEquals(5, m.width);
        assertEquals(3, m.height);
        assertEquals(Arrays.asList("~~~~.", "~...~", "~~~.."), m.rowsTopToBottom());
        assertEquals(2, m.spawnX());
        assertEquals(1, m.spawnY());
    }

    @Test
    void clientVersionIsThePomVersion() {
        assertEquals(System.getProperty("pom.version"), Version.CLIENT);
    }
}
