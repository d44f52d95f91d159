import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class StartTest {

    /** The letter of the start-up page being shown: m, s, c the logos, q the sound question. */
    static char page(GameCanvas c) {
        return c.mobileLogoPage ? 'm' : c.publisherLogoPage ? 's' : c.providerLogoPage ? 'c' : c.soundPromptPage ? 'q' : '-';
    }

    /**
     * Start-up as a player sees it: the logo pages in order, the sound question answered with the
     * left soft key (sound on, the title music starts), then the main menu moved with the arrows.
     */
    @Test
    public void logoPagesThenMenuMovedByArrows() {
        GameCanvas c = Play.canvas();
        assertEquals(0, c.gameState);
        assertNotNull("logo_mobil_240.png", c.mobileLogoImage);
        StringBuffer pages = new StringBuffer();
        for (int i = 0; i < 300 && !(c.soundPromptPage && !c.paused); i++) {
            // A letter is added only when the page changes, so the string shows order, not time.
            if (pages.length() == 0 || pages.charAt(pages.length() - 1) != page(c)) {
                pages.append(page(c));
            }
            Play.frames(0);
            Play.frames(1);
        }
        // '-' marks frames between pages and is dropped.
        assertEquals("mscq", pages.toString().replace("-", ""));
        assertTrue(Play.toMenu(Play.LEFT_SOFT));
        for (int i = 0; i < 50 && c.playingMusicId != 8; i++) {
            Play.frames(1);
        }
        assertEquals(8, c.playingMusicId);
        assertEquals(Player.STARTED, c.midiPlayer.getState());

        // A second press while the list still glides is not taken.
        assertEquals(11, c.mainMenuItems[c.titleMenuIndex]);
        // Two presses with no frame between them, so the second comes while the list still glides.
        c.keyPressed(Play.DOWN);
        c.keyReleased(Play.DOWN);
        c.keyPressed(Play.DOWN);
        c.keyReleased(Play.DOWN);
        int[] seen = new int[c.mainMenuItems.length];
        for (int i = 0; i < seen.length; i++) {
            for (int j = 0; j < 20 && !Play.inMenu(); j++) {
                Play.frames(1);
            }
            // The first item read is 12, one step from 11, which shows only one DOWN was taken.
            seen[i] = c.mainMenuItems[c.titleMenuIndex];
            if (i < seen.length - 1) {
                Play.press(Play.DOWN);
            }
        }
        assertEquals("12 13 15 14 17 18 11", join(seen));
        // From 11, UP wraps round to 18, the last in the list.
        Play.press(Play.UP);
        assertEquals(18, c.mainMenuItems[c.titleMenuIndex]);
    }

    static String join(int[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : " ").append(values[i]);
        }
        return sb.toString();
    }
}
