import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The game played by taps alone, as MicroEmulator sends them (pointerPressed, then
 * pointerReleased at the same point): the sound question, the main menu, a new game, walking on
 * the map, the in-game menu and its system list.
 */
@RunWith(InMidlet.class)
public class TouchTest {

    static void tap(int x, int y) {
        Play.canvas().pointerPressed(x, y);
        Play.canvas().pointerReleased(x, y);
        Play.frames(2);
    }

    static void glide() {
        for (int i = 0; i < 20 && !Play.inMenu(); i++) {
            Play.frames(1);
        }
    }

    @Test
    public void soundQuestionMenuNewGameMapAndInGameMenu() {
        GameCanvas c = Play.canvas();
        for (int i = 0; i < 300 && !(c.gameState == 0 && c.soundPromptPage && !c.paused); i++) {
            Play.frames(1);
        }
        // the first tap answers the sound question (right soft key: no sound)
        tap(225, 310);
        glide();
        assertTrue(Play.inMenu());
        // from a tap on, the help page tells the taps
        assertEquals(GameText.gameOverviewText[3], GameText.gameOverviewText[2]);

        // the arrows below and above the item, then the item: new game
        tap(120, 218);
        // 218 is the arrow below the item and 182 the one above; 200 is the item itself.
        glide();
        assertEquals(12, c.mainMenuItems[c.titleMenuIndex]);
        tap(120, 182);
        glide();
        assertEquals(11, c.mainMenuItems[c.titleMenuIndex]);
        tap(120, 200);
        assertTrue(Play.waitState(7, 60));
        // the opening talk and messages go on with taps
        int still = 0;
        // As Play.settle, but paging by taps and without the fight countdown check.
        for (int i = 0; i < 600 && still < 5; i++) {
            if (c.pendingText != "" || c.gameState == 9) {
                tap(120, 100);
                still = 0;
            } else {
                Play.frames(1);
                still = c.gameState == 7 && !c.cutsceneMode && !c.actionPending && !c.paused && !c.heroActor.moving ? still + 1 : 0;
            }
        }
        assertTrue(still >= 5);

        // a tap above the hero, held until the step starts, walks him one tile up
        int y = c.heroActor.posY;
        // The screen point is the map position plus the camera offset. 60 pixels up is past the
        // next tile, yet only one step is taken because the press ends once the step starts.
        int tapX = c.heroActor.posX + c.cameraX, tapY = c.heroActor.posY + c.cameraY - 60;
        c.pointerPressed(tapX, tapY);
        for (int i = 0; i < 10 && !c.heroActor.moving; i++) {
            Play.frames(1);
        }
        c.pointerReleased(tapX, tapY);
        for (int i = 0; i < 20 && c.heroActor.moving; i++) {
            Play.frames(1);
        }
        // One tile is 8 pixels.
        assertEquals(y - 8, c.heroActor.posY);

        // the bottom left corner opens the in-game menu; the last tab is its system list
        tap(10, 310);
        // Checked at once after the tap's two frames, with no wait.
        assertEquals(8, c.gameState);
        tap(190, 63);
        assertEquals(5, c.currentPage);
        // a row is marked by a first tap and chosen by a second: row 2, the settings
        tap(120, 142);
        // The first tap only marks the row.
        assertEquals(2, c.optionIndex);
        tap(120, 142);
        assertTrue(Play.waitState(2, 2));
        // the right soft keys lead back to the menu and the map
        tap(225, 310);
        assertTrue(Play.waitState(8, 2));
        tap(190, 260);
        assertEquals(7, c.gameState);
    }
}
