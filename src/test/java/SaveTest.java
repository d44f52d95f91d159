import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class SaveTest {

    /** What a save keeps, as one line: map, place, levels, exp, gold, bag, equipment, tasks. */
    static String state() {
        GameCanvas c = Play.canvas();
        StringBuffer s = new StringBuffer();
        // Positions are in pixels; /8 gives the tile, so 132 becomes 16.
        s.append("map ").append(c.currentMap).append(" at ").append(c.heroActor.posX / 8).append(',').append(c.heroActor.posY / 8)
                .append(" level ").append(c.heroActor.level).append('/').append(c.partner.level)
                .append(" exp ").append(c.heroActor.exp).append(" gold ").append(c.gold).append(" bag");
        for (int i = 0; c.bagItems != null && i < c.bagItems[0].length; i++) {
            s.append(' ').append(c.bagItems[0][i]).append('x').append(c.bagItems[1][i]);
        }
        s.append(" weapons ").append(c.equipSlots[0][0]).append(',').append(c.equipSlots[0][1]).append(" tasks");
        for (int i = 0; c.taskList != null && i < c.taskList[0].length; i++) {
            s.append(' ').append(c.taskList[0][i]).append(':').append(c.taskList[1][i]);
        }
        return s.toString();
    }

    /** Opens the in-game menu's system tab and moves to its entry (1 save, 6 back to the title). */
    static void systemEntry(int entry) {
        GameCanvas c = Play.canvas();
        Play.press(Play.LEFT_SOFT);
        assertTrue(Play.waitState(8, 5));
        for (int i = 0; i < 10 && c.currentPage != 5; i++) {
            Play.press(Play.RIGHT);
        }
        for (int i = 0; i < 10 && c.optionIndex != entry; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
    }

    /**
     * Saves into slot 2 from the system tab, changes the game, goes back to the title and
     * continues: the empty slot 1 is refused and shown as empty, slot 2 brings the saved game back.
     */
    @Test
    public void saveThenContinueFromMainMenu() {
        GameCanvas c = Play.canvas();
        assertTrue(Play.newGame());
        Play.walk(Play.RIGHT, 3);
        // These are values a fresh game does not have, so a restored save can be told apart from a
        // new one.
        c.gold = 250;
        c.heroActor.exp = 7;
        c.heroActor.level = 3;
        c.partner.level = 2;
        c.equipSlots[0][0] = 35;
        c.acquireItem(25, 0);
        String saved = state();

        systemEntry(1);
        assertTrue(Play.waitState(1, 5));
        // DOWN moves from slot 1 to slot 2 (index 1).
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertTrue(c.saveLengths[1] > 0);
        // Up to 3 s for the save's animation to end.
        for (int i = 0; i < 30 && c.animating; i++) {
            Play.frames(1);
        }
        // The first right soft key returns to the in-game menu (state 8), the second to the map.
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitState(8, 5));
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.settle());

        // Changed after saving, so continuing must bring back every field of state().
        c.gold = 0;
        c.heroActor.exp = 0;
        c.heroActor.level = 1;
        c.useItem(25, 2);
        Play.walk(Play.UP, 2);
        systemEntry(6);
        assertTrue(Play.waitState(0, 5));
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        Play.choose(12);
        assertTrue(Play.waitState(1, 5));
        assertEquals(0, c.saveSlot);
        assertEquals("无记录", c.memoryRecords[0][1]);
        Play.press(Play.FIRE);
        // Fire on the empty slot leaves the save list (state 1) open.
        Play.frames(5);
        assertEquals(1, c.gameState);

        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertTrue(Play.waitState(7, 30));
        assertTrue(Play.settle());
        assertEquals(saved, state());
    }
}
