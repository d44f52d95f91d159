import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * A new game played by keys from the main menu: the loading screen, map 0 with the party and
 * its people, walking, talking, the task of the elder, the plot event and the exit to map 1, then
 * back on map 0 the events at the well, which take the party down to map 1.
 * The tests run in name order on one game, each going on from where the one before stopped.
 */
@RunWith(InMidlet.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * Tiles are 8 px and positions are tile centres (tile * 8 + 4): posX 68 gives tile 8, and -36
     * gives -5 because >> rounds down.
     */
    static int tileX() {
        return Play.canvas().heroActor.posX >> 3;
    }

    static int tileY() {
        return Play.canvas().heroActor.posY >> 3;
    }

    @Test
    public void t1LoadingScreenThenMapWithPartyAndPeople() {
        GameCanvas c = Play.canvas();
        assertTrue(Play.toMenu(Play.RIGHT_SOFT));
        // Item 11 starts a new game: the loading screen (state 6), then the map (7) within 60
        // waits.
        Play.choose(11);
        assertTrue(Play.waitState(6, 10));
        assertEquals(GameText.loadingTips[0], c.loadingTip.text);
        assertTrue(Play.waitState(7, 60));
        // both stand on the spawn tile of map 0, left of the map
        assertEquals(0, c.currentMap);
        assertEquals(-5 * 8 + 4, c.heroActor.posX);
        assertEquals(30 * 8 + 4, c.partner.posY);
        // the people of the map stand on their tiles, facing as the map's table says
        short[][] people = c.mapActors[0];
        for (int i = 0; i < people.length; i++) {
            Actor a = c.actors[i];
            assertEquals(people[i][7] * 8 + 4, a.posX);
            assertEquals(people[i][8] * 8 + 4, a.posY);
            // The stand frame is the base plus the facing from column 4 of the person's row.
            assertEquals(Actor.STAND_ANIMATION + people[i][4], a.sprite.frameIndex);
        }
        // after the opening text the party walks in, the hero playing his walk to the right
        boolean walked = false;
        // Up to 300 frames, until the start dialog (state 9) opens.
        for (int i = 0; i < 300 && c.gameState != 9; i++) {
            walked |= c.heroActor.moving && c.heroActor.sprite.frameIndex == Actor.WALK_ANIMATION + 3 && !c.partner.hidden;
            Play.frames(1);
        }
        assertTrue(walked);
        // after the start dialog both stay where the walk-in left them, the partner behind
        assertTrue(Play.settle());
        Play.frames(5);
        assertEquals(8, tileX());
        // The partner ends one tile behind, at column 7.
        assertEquals(7 * 8 + 4, c.partner.posX);
    }

    @Test
    public void t2WalkScrollAndWalls() {
        GameCanvas c = Play.canvas();
        // up the column until the house at rows 16-19 stops the hero at row 20
        Play.walk(Play.UP, 11);
        assertEquals(8, tileX());
        assertEquals(20, tileY());
        // Facing 0 after walking up.
        assertEquals(0, c.heroActor.direction);
        // The camera has not moved while the hero is left of the screen's middle.
        assertEquals(0, c.cameraX);
        // to the right the map scrolls with the hero once he passes the middle of the screen
        Play.walk(Play.RIGHT, 12);
        assertEquals(20, tileX());
        // Past the middle the camera keeps the hero centred: with a halfScreenW of 120 and posX
        // 164, cameraX is -44.
        assertEquals(c.halfScreenW - c.heroActor.posX, c.cameraX);
    }

    @Test
    public void t3PartnerFollowsOneTileBehind() {
        GameCanvas c = Play.canvas();
        // After the walk right the partner stands one tile left of the hero at (20,20).
        assertEquals(19 * 8 + 4, c.partner.posX);
        assertEquals(20 * 8 + 4, c.partner.posY);
        Play.walk(Play.DOWN, 2);
        Play.frames(3);
        // Two steps down leave the hero on row 22 and the partner on the tile he left, row 21.
        assertEquals(20 * 8 + 4, c.partner.posX);
        assertEquals(21 * 8 + 4, c.partner.posY);
        assertFalse(c.partner.hidden);
    }

    @Test
    public void t4TalkPagesThroughTheLines() {
        GameCanvas c = Play.canvas();
        // the villager (20,24) stands in the way and is talked to with fire
        Play.walk(Play.DOWN, 2);
        assertEquals(23, tileY());
        Play.press(Play.FIRE);
        assertTrue(Play.waitState(9, 2));
        // The villager turns up, toward the hero.
        assertEquals(0, c.actors[1].direction);
        assertEquals(2, c.talkTexts.length);
        int pages = 1;
        // Counts only fire presses that change the page; at most 40, ending once the dialog
        // closes.
        for (int i = 0; i < 40 && c.gameState == 9; i++) {
            int page = c.talkLineIndex;
            Play.press(Play.FIRE);
            if (c.talkLineIndex != page) {
                pages++;
            }
        }
        assertEquals(7, c.gameState);
        assertEquals(2, pages);
    }

    @Test
    public void t5TaskGivenThenFinishedWithReward() {
        GameCanvas c = Play.canvas();
        // the opening dialog gave task 0: take a wound salve to the elder
        assertEquals(0, c.taskList[0][0]);
        assertEquals(0, c.taskList[1][0]);
        assertEquals(0, c.gold);
        // the elder (12,26) stops the third step; talked to, he takes a salve and gives the reward
        Play.walk(Play.LEFT, 8);
        Play.walk(Play.DOWN, 3);
        assertEquals(25, tileY());
        Play.press(Play.FIRE);
        assertTrue(Play.waitState(9, 2));
        // Expected afterwards: the task done (1), 200 gold, the two items equipped and one salve
        // left.
        assertTrue(Play.settle());
        assertEquals(1, c.taskList[1][0]);
        assertEquals(200, c.gold);
        assertEquals(35, c.equipSlots[0][0]);
        assertEquals(36, c.equipSlots[0][1]);
        assertEquals(1, Play.count(0));
    }

    @Test
    public void t6PlotEventPlaysItsSceneOnce() {
        GameCanvas c = Play.canvas();
        // 22 steps right from column 12 reach column 34, then up into the event strip.
        Play.walk(Play.RIGHT, 22);
        Play.walk(Play.UP, 2);
        assertTrue(Play.waitState(9, 2));
        assertEquals(1, c.currentSpot);
        // after its dialog the scene goes on: the villager walks over to the party
        for (int i = 0; i < 60 && c.currentSpot == 1; i++) {
            Play.press(Play.FIRE);
        }
        assertEquals(2, c.currentSpot);
        Actor villager = c.actors[1];
        boolean walked = false;
        // Up to 100 frames while the scene's action runs.
        for (int i = 0; i < 100 && c.actionPending; i++) {
            walked |= villager.moving && villager.sprite.frameIndex == Actor.WALK_ANIMATION + 3;
            Play.frames(1);
        }
        assertTrue(walked);
        assertTrue(Play.settle());
        // The villager ends at column 32, facing direction 3, the one his walk used.
        assertEquals(32 * 8 + 4, villager.posX);
        assertEquals(3, villager.direction);
        // over the strip again nothing starts
        Play.walk(Play.DOWN, 1);
        Play.walk(Play.UP, 1);
        Play.frames(3);
        // The event stays marked done and does not start again.
        assertFalse(c.actionPending);
        assertEquals(7, c.gameState);
    }

    @Test
    public void t7ExitTakesThePartyToTheSecondMap() {
        GameCanvas c = Play.canvas();
        // into the exit strip from above: it needs the hero facing right
        Play.walk(Play.UP, 6);
        Play.walk(Play.RIGHT, 4);
        Play.walk(Play.DOWN, 1);
        // On row 18 facing down: being in the strip alone does not change the map.
        assertEquals(18, tileY());
        Play.frames(3);
        assertEquals(0, c.currentMap);
        Play.walk(Play.RIGHT, 1);
        assertTrue(Play.settle());
        assertEquals(1, c.currentMap);
        assertEquals(2 * 8 + 4, c.heroActor.posX);
        assertEquals(20 * 8 + 4, c.heroActor.posY);
        assertEquals(3, c.heroActor.direction);
        assertFalse(c.partner.hidden);
        // Map 1's people plus the hero and the partner.
        assertEquals(c.mapActors[1].length + 2, c.actors.length);
    }

    /** Waits for a message, pages it away with fire (no key after its last page) and returns it. */
    static String message() {
        GameCanvas c = Play.canvas();
        // == and != here compare references to the "" literal.
        for (int i = 0; i < 20 && c.pendingText == ""; i++) {
            Play.frames(1);
        }
        String text = c.pendingText;
        // c.finished marks the last page; after it no fire is pressed, only frames are waited
        // until the text clears.
        for (int i = 0; i < 20 && c.pendingText != "" && !c.finished; i++) {
            Play.press(Play.FIRE);
        }
        for (int i = 0; i < 20 && c.pendingText != ""; i++) {
            Play.frames(1);
        }
        return text;
    }

    /** Waits up to the given frames for the running event to become spot; true when it is. */
    static boolean spot(int spot, int frames) {
        for (int i = 0; i < frames && Play.canvas().currentSpot != spot; i++) {
            Play.frames(1);
        }
        return Play.canvas().currentSpot == spot;
    }

    @Test
    public void t8WellEventsPlayInOrder() {
        GameCanvas c = Play.canvas();
        // back on map 0 with task 0 finished, column 36 starts event 22: text on a dark screen
        Play.walk(Play.LEFT, 1);
        assertTrue(Play.settle());
        Play.walk(Play.LEFT, 1);
        assertEquals(22, c.currentSpot);
        assertEquals(c.chatLines[31], Play.scrollingText());
        Play.hold(Play.DOWN, 30);
        // 23: the partner walks 3 tiles below the hero, who stands where event 22 put him
        assertTrue(spot(24, 100));
        assertEquals(36 * 8 + 4, c.heroActor.posX);
        assertEquals(c.heroActor.posY + 3 * 8, c.partner.posY);
        // 24 his pose, 25 a wait of 20 frames, 26 he walks back to the hero
        assertTrue(spot(25, 20));
        assertEquals(Actor.PARTY_ANIMATIONS, c.partner.sprite.frameIndex);
        assertTrue(spot(26, 40));
        assertTrue(spot(27, 100));
        assertEquals(c.heroActor.posY, c.partner.posY);
        assertFalse(c.partner.carrying);
        // 27 a message, 28 waits for key 5 (not 0), 29 a message, 30 waits for key 0 (not 5)
        assertEquals(c.chatLines[32], message());
        assertTrue(spot(28, 20));
        Play.frames(5);
        // Key 0 while 28 waits for 5 leaves the event where it is.
        Play.press(Canvas.KEY_NUM0);
        assertEquals(28, c.currentSpot);
        Play.press(Play.FIRE);
        assertEquals(c.chatLines[33], message());
        assertTrue(spot(30, 20));
        Play.frames(5);
        Play.press(Play.FIRE);
        assertEquals(30, c.currentSpot);
        Play.press(Canvas.KEY_NUM0);
        // 31: down the well to map 1, tile (12,16), where 32 says so
        assertTrue(spot(32, 100));
        assertEquals(1, c.currentMap);
        assertEquals(12 * 8 + 4, c.heroActor.posX);
        assertEquals(16 * 8 + 4, c.heroActor.posY);
        assertEquals(c.chatLines[34], message());
        assertTrue(Play.settle());
        // Every event of the well sequence, 22 to 32, is marked done in column 5.
        for (int i = 22; i <= 32; i++) {
            assertEquals(1, c.eventData[i][5]);
        }
        // down and left to the west exit of map 1, where the tests after this one start
        Play.walk(Play.DOWN, 4);
        Play.walk(Play.LEFT, 10);
    }

    /** Presses the key once the dialog has stopped sliding (it takes no key before). */
    static void talk(int key) {
        GameCanvas c = Play.canvas();
        // Up to 30 frames for the dialog to stop sliding; a key pressed before that is lost.
        for (int i = 0; i < 30 && c.talkSlideX != 0; i++) {
            Play.frames(1);
        }
        Play.press(key);
    }

    @Test
    public void t9aOfferingsToTheWomanGiveLuck() {
        GameCanvas c = Play.canvas();
        // back to map 0, to the shopkeeper (16,24): yellow roses and violets are his last goods
        Play.walk(Play.LEFT, 1);
        assertTrue(Play.settle());
        assertEquals(0, c.currentMap);
        Play.walk(Play.LEFT, 21);
        Play.walk(Play.DOWN, 4);
        Play.press(Play.FIRE);
        talk(Play.FIRE);
        assertEquals(11, c.gameState);
        for (int item = 23; item <= 24; item++) {
            // Moves right through the goods until the cursor is on the item, at most 10 presses.
            for (int i = 0; i < 10 && c.shopItems[0][c.cursorIndex] != item; i++) {
                Play.press(Play.RIGHT);
            }
            Play.press(Play.FIRE);
            assertEquals(1, Play.count(item));
            for (int i = 0; i < 20 && c.pendingText != ""; i++) {
                Play.press(Play.FIRE);
            }
        }
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.settle());
        // the woman (24,27): give one of each; a rose is worth 3, a violet 5
        Play.walk(Play.RIGHT, 8);
        Play.walk(Play.DOWN, 4);
        int luck = c.luckValues[0];
        Play.press(Play.FIRE);
        assertTrue(Play.waitState(9, 2));
        assertEquals(13, c.talkActorKind);
        assertEquals(1, c.flowerCounts[0][0]);
        assertEquals(1, c.flowerCounts[0][1]);
        talk(Play.FIRE);
        assertTrue(c.flowerDialogOpen);
        // These keys set the amounts to give; row 1 of flowerCounts is checked for one violet.
        Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        assertEquals(1, c.flowerCounts[1][1]);
        Play.press(Play.FIRE);
        assertEquals(0, Play.count(23));
        assertEquals(0, Play.count(24));
        talk(Play.FIRE);
        assertEquals(7, c.gameState);
        // 3 for the rose plus 5 for the violet: luck + 8 in both values.
        assertEquals(luck + 8, c.luckValues[0]);
        assertEquals(luck + 8, c.luckValues[1]);
        assertTrue(Play.settle());
    }

    @Test
    public void t9bShelfSwitchOpensTheSecretDoor() {
        GameCanvas c = Play.canvas();
        Actor idol = c.actors[5];
        assertTrue(idol.hidden);
        // the shelf before the house at rows 6-10 (columns 10-11, rows 11-12); its switch is slot (2,3)
        Play.walk(Play.UP, 15);
        Play.walk(Play.LEFT, 13);
        assertEquals(11, tileX());
        // Twice: the first pass runs event 45, the second finds it done and shows only the door
        // message.
        for (int pass = 0; pass < 2; pass++) {
            Play.press(Play.FIRE);
            assertTrue(c.shelfOpen);
            Play.press(Play.DOWN);
            Play.press(Play.DOWN);
            for (int i = 0; i < 3; i++) {
                Play.press(Play.RIGHT);
            }
            Play.press(Play.FIRE);
            if (pass == 0) {
                // event 45: its message, then the stone idol behind the door is shown
                assertEquals(45, c.currentSpot);
                assertTrue(Play.settle());
                assertEquals(1, c.eventData[45][5]);
                assertFalse(idol.hidden);
            } else {
                assertEquals("密室门已开启", c.pendingText);
                assertTrue(Play.settle());
            }
        }
        // touching the idol (13,11) costs the luck of its column 6
        int luck = c.luckValues[0];
        Play.walk(Play.RIGHT, 2);
        Play.press(Play.FIRE);
        assertTrue(Play.waitState(9, 2));
        talk(Play.FIRE);
        // The value in column 6 of the idol's row in the map table is added to luck.
        assertEquals(luck + c.mapActors[0][5][6], c.luckValues[0]);
        assertTrue(Play.settle());
    }
}
