/*
 * Checks NameLookup's static tables against fixed values: the first flagged entry for several
 * indexes, the bounds array that computeBounds fills, and a visited grid that initVisited builds
 * with the same shape as tileCodes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameLookupTest {

    @Test
    public void firstFlaggedEntryIsEachChapterStartRoom() {
        assertEquals(1, NameLookup.findFirstFlagged(0));
        assertEquals(9, NameLookup.findFirstFlagged(1));
        assertEquals(51, NameLookup.findFirstFlagged(4));
    }

    @Test
    public void boundsAreTheFarthestRowEdgesOfEachChapter() {
        // bounds is read only after computeBounds runs here, so the test does not depend on
        // another test having filled it.
        NameLookup.computeBounds();
        assertEquals(31, NameLookup.bounds[0]);
        assertEquals(2, NameLookup.bounds[1]);
        assertEquals(4, NameLookup.bounds[4]);
        assertEquals(1, NameLookup.bounds[5]);
    }

    @Test
    public void visitedMatchesTheShapeOfTileCodes() {
        NameLookup.initVisited();
        assertEquals(NameLookup.tileCodes.length, NameLookup.visited.length);
        assertEquals(NameLookup.tileCodes[3].length, NameLookup.visited[3].length);
        assertFalse(NameLookup.visited[3][0]);
    }
}
