/*
 * Checks XConnection's resource loaders from inside the running game. Packed short tables from a
 * data file and a map file, a packed image and a plain PNG must come back with known sizes and
 * values, and missing names must give null instead of throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class DataTest {

    /** The packed tables and images come back through XConnection as the data sources give them. */
    @Test
    public void tablesAndImagesReadBack() {
        // The game is brought to its main menu first, and the test fails if that cannot be
        // reached.
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        short[][] levels = XConnection.loadShortArray2D("/data_game", 70);
        assertEquals(6, levels.length);
        assertEquals(12, levels[0].length);
        assertEquals(100, levels[0][0]);
        // values past a byte travel as runs of literal shorts
        assertEquals(1400, levels[5][5]);
        short[][] frameParts = XConnection.loadShortArray2D("/data_game", 72);
        assertEquals(-8, frameParts[0][2]);
        // The same loader reads a map's tile grid from index 0 of the map's own resource.
        short[][] grid = XConnection.loadShortArray2D("/map/0", 0);
        assertEquals(40, grid.length);
        assertEquals(1, grid[0][0]);
        assertEquals(0, grid[30][0]);
        // loadImage takes a name with the bin prefix, while loadImageRaw takes a file name with
        // its extension. The 240 by 320 size matches the device size InMidlet starts the emulator
        // with.
        Image back = XConnection.loadImage("binmenuBack_240");
        assertEquals(240, back.getWidth());
        assertEquals(320, back.getHeight());
        assertNotNull(XConnection.loadImageRaw("logo_mobil_240.png"));
    }

    @Test
    public void missingResourcesGiveNull() {
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        // No map 99 exists, so each of the three loaders is expected to report the absent resource
        // as null.
        assertNull(XConnection.loadShortArray2D("/map/99", 0));
        assertNull(XConnection.loadImage("binmissing"));
        assertNull(XConnection.loadImageRaw("missing.png"));
    }
}
