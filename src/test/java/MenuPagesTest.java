import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The main menu's pages, reached from a start whose sound question was answered "off". */
@RunWith(InMidlet.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

    static int volume() throws Exception {
        // The field is private, so it is read by reflection.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("volume");
        f.setAccessible(true);
        return f.getInt(Play.canvas());
    }

    /** Waits a little for the title music to be playing (or stopped); true when it is as asked. */
    static boolean music(boolean playing) {
        GameCanvas c = Play.canvas();
        // Up to 50 frames; the music counts as playing only when the player is started on track 8.
        for (int i = 0; i < 50 && (c.midiPlayer != null && c.midiPlayer.getState() == Player.STARTED && c.playingMusicId == 8) != playing; i++) {
            Play.frames(1);
        }
        return (c.midiPlayer != null && c.midiPlayer.getState() == Player.STARTED && c.playingMusicId == 8) == playing;
    }

    /** Settings: the volume changes while left/right is held, and the title music follows it. */
    @Test
    public void page1Settings() throws Exception {
        GameCanvas c = Play.canvas();
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        // The volume starts at 0, the sound question having been answered off, and no title music
        // plays.
        assertEquals(0, volume());
        assertTrue(music(false));
        Play.choose(13);
        assertEquals(2, c.gameState);
        // Three held frames go part way, strictly between 0 and 100.
        Play.hold(Play.RIGHT, 3);
        int held = volume();
        assertTrue(held > 0 && held < 100);
        // After release the volume stays where it was.
        Play.frames(3);
        assertEquals(held, volume());
        assertTrue(music(true));
        // 30 frames are enough to reach the cap of 100; 30 to the left reach 0 and stop the music.
        Play.hold(Play.RIGHT, 30);
        assertEquals(100, volume());
        Play.hold(Play.LEFT, 30);
        assertEquals(0, volume());
        assertTrue(music(false));
        Play.hold(Play.RIGHT, 3);
        held = volume();
        // Leaving keeps the last held volume, and with it above 0 the title music plays again.
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.inMenu());
        assertEquals(held, volume());
        assertTrue(music(true));
    }

    /** Help: three pages of GameText, paged with left/right both ways round; each fits, so it stays put. */
    @Test
    public void page2Help() {
        GameCanvas c = Play.canvas();
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        Play.choose(14);
        assertEquals(4, c.gameState);
        assertEquals(0, c.infoTabIndex);
        // Tabs wrap: left from 0 gives 2, right from 2 gives 0.
        Play.press(Play.LEFT);
        assertEquals(2, c.infoTabIndex);
        Play.press(Play.RIGHT);
        assertEquals(0, c.infoTabIndex);
        // 40 is the top position; the page fits, so holding DOWN leaves it there.
        Play.hold(Play.DOWN, 5);
        assertEquals(40, c.textScrollY);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.inMenu());
    }

    /** About: the info text scrolls with up/down between its ends; the second tab steps through the characters. */
    @Test
    public void page3About() {
        GameCanvas c = Play.canvas();
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        Play.choose(17);
        assertEquals(3, c.gameState);
        assertEquals(0, c.infoTabIndex);
        // Lowest scroll position, 20 px per row up from 190: 12 rows give 190 - 240 = -50. Below
        // 40 means the text is taller than its area.
        int bottom = 190 - c.aboutPageTexts[0].rowCount * 20;
        assertTrue(bottom < 40);
        Play.hold(Play.DOWN, 2);
        assertTrue(c.textScrollY < 40 && c.textScrollY > bottom);
        Play.hold(Play.DOWN, 30);
        assertEquals(bottom, c.textScrollY);
        Play.hold(Play.UP, 30);
        assertEquals(40, c.textScrollY);
        Play.press(Play.RIGHT);
        assertEquals(1, c.infoTabIndex);
        // Five presses go past the last entry, which holds there, so the list has at most six.
        for (int i = 0; i < 5; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(c.characterRowFrames.length - 1, c.entryCursor);
        Play.press(Play.UP);
        assertEquals(c.characterRowFrames.length - 2, c.entryCursor);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.inMenu());
    }

    /** Exit: the prompt is left with the right soft key; the left soft key ends the game and the MIDlet. */
    @Test
    public void page4ExitPromptAndQuit() throws Exception {
        // The test names keep this one last, since after it the MIDlet has ended.
        GameCanvas c = Play.canvas();
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        Play.choose(18);
        assertTrue(c.helpOpen);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(c.helpOpen);
        assertTrue(Play.inMenu());
        // The cursor is still on the exit item, so fire opens the prompt again.
        Play.press(Play.FIRE);
        assertTrue(c.helpOpen);
        Play.press(Play.LEFT_SOFT);
        // Up to 30 frames for the emulator to drop this MIDlet.
        for (int i = 0; i < 30 && org.microemu.MIDletBridge.getCurrentMIDlet() == Play.midlet; i++) {
            Play.frames(1);
        }
        assertFalse(c.gameLoopRunning);
        assertEquals(0, volume());
        assertNull(c.midiPlayer);
        assertNotSame(Play.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
