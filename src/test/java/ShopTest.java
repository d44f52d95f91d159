import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class ShopTest {

    /** Waits for the game to be in the state with no fade or sliding dialog running. */
    static void reach(int state) {
        GameCanvas c = Play.canvas();
        assertTrue(Play.waitState(state, 5));
        // Up to 5 s more while a fade runs or the dialog is still sliding.
        for (int i = 0; i < 50 && (c.paused || c.talkSlideX != 0); i++) {
            Play.frames(1);
        }
    }

    /** Pages the message away with fire. */
    static void dismiss() {
        GameCanvas c = Play.canvas();
        for (int i = 0; i < 20 && c.pendingText != ""; i++) {
            Play.press(Play.FIRE);
        }
    }

    /**
     * Walks up to the shopkeeper of map 0 (tile 16,24), talks to him, picks the menu entry (0 buy,
     * 1 sell) and opens its list.
     */
    static void openShop(int entry) {
        GameCanvas c = Play.canvas();
        // Starts a new game only when not already on a map, so this works from start-up and after
        // another test's leaveShop.
        if (c.heroActor == null || c.gameState != 7) {
            assertTrue(Play.newGame());
        }
        // Tiles are 8 pixels: posX 100 is tile 12, which is four steps right.
        Play.walk(c.heroActor.posX / 8 < 16 ? Play.RIGHT : Play.LEFT, Math.abs(16 - c.heroActor.posX / 8));
        // A hero above row 24 gives a negative count, and walk then takes no step.
        Play.walk(Play.UP, c.heroActor.posY / 8 - 24);
        Play.press(Play.FIRE);
        reach(9);
        for (int i = 0; i < entry; i++) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
        reach(11);
    }

    /** Leaves the list with the right soft key and pages through the goodbye back to the map. */
    static void leaveShop() {
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.settle());
    }

    /** Buying takes the price from the gold, or says there is not enough; selling pays half. */
    @Test
    public void buyWithGoldAndSell() {
        GameCanvas c = Play.canvas();
        openShop(0);
        assertEquals(0, c.shopItems[0][c.cursorIndex]);
        int salves = Play.count(0);
        // This is too little for one: 100 gold buys one and leaves 60, so the price is 40.
        c.gold = 30;
        Play.press(Play.FIRE);
        assertEquals("金钱不足", c.pendingText);
        assertEquals(30, c.gold);
        assertEquals(salves, Play.count(0));
        dismiss();

        c.gold = 100;
        Play.press(Play.FIRE);
        assertEquals(60, c.gold);
        assertEquals(salves + 1, Play.count(0));
        dismiss();
        leaveShop();

        openShop(1);
        assertEquals(0, c.shopItems[0][c.cursorIndex]);
        Play.press(Play.FIRE);
        // Selling pays half the price: 60 plus 20 is 80.
        assertEquals(80, c.gold);
        assertEquals(salves, Play.count(0));
        dismiss();
        leaveShop();
    }

    /**
     * The shop's blood gem (17) is bought by SMS: the send fails under the emulator, the game says
     * so and charges and grants nothing; only a paid send (smsSimulated) grants it.
     */
    @Test
    public void smsPurchaseFailsUnlessPaid() {
        GameCanvas c = Play.canvas();
        openShop(0);
        for (int i = 0; i < 10 && c.shopItems[0][c.cursorIndex] != 17; i++) {
            Play.press(Play.RIGHT);
        }
        int gold = c.gold;
        Play.press(Play.FIRE);
        // State 16 asks to confirm the SMS; the left soft key sends it.
        reach(16);
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 50 && c.dialog.text.indexOf("发送失败") < 0; i++) {
            Play.frames(1);
        }
        assertTrue(c.dialog.text, c.dialog.text.indexOf("发送失败，未收取您任何费用") >= 0);
        assertEquals(0, Play.count(17));
        assertEquals(gold, c.gold);
        assertEquals(0, c.unlockFlags[0]);
        Play.press(Play.RIGHT_SOFT);
        reach(11);

        c.smsSimulated = true;
        Play.press(Play.FIRE);
        reach(16);
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 50 && Play.count(17) == 0; i++) {
            Play.frames(1);
        }
        // Reset before the asserts, so it is off again even when they fail.
        c.smsSimulated = false;
        assertEquals(1, Play.count(17));
        assertEquals(gold, c.gold);
        Play.press(Play.RIGHT_SOFT);
        reach(11);
        leaveShop();
    }

    /**
     * A gem (17) bought by a paid send is thrown with the 0 key at the tomb guard: it is used up,
     * flies as a mover, and the guard's event ends as after a won fight (he is gone, the gate opens).
     */
    @Test
    public void throwGemAtTheGuardOpensTheGate() {
        GameCanvas c = Play.canvas();
        openShop(0);
        for (int i = 0; i < 10 && c.shopItems[0][c.cursorIndex] != 17; i++) {
            Play.press(Play.RIGHT);
        }
        int gems = Play.count(17);
        c.smsSimulated = true;
        Play.press(Play.FIRE);
        reach(16);
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 50 && Play.count(17) == gems; i++) {
            Play.frames(1);
        }
        c.smsSimulated = false;
        assertEquals(gems + 1, Play.count(17));
        Play.press(Play.RIGHT_SOFT);
        reach(11);
        leaveShop();
        // east exit to map 1, then up to the guard at (20,13)
        Play.walk(Play.RIGHT, 22);
        Play.walk(Play.UP, 4);
        Play.walk(Play.RIGHT, 1);
        assertTrue(Play.settle());
        assertEquals(1, c.currentMap);
        Play.walk(Play.UP, 7);
        Play.walk(Play.RIGHT, 17);
        // 19*8+4 = 156: the hero stands on tile 19, next to the guard's column 20.
        assertEquals(19 * 8 + 4, c.heroActor.posX);
        Play.press(GameCanvas.KEY_NUM0);
        assertEquals(gems, Play.count(17));
        assertTrue(c.heroActor.busy);
        // A moverStates[0][0] of 1 means the first mover, the gem, is in flight.
        assertEquals(1, c.moverStates[0][0]);
        for (int i = 0; i < 50 && c.heroActor.busy; i++) {
            Play.frames(1);
        }
        assertTrue(Play.settle());
        assertEquals(1, c.eventData[7][5]);
        assertEquals(1, c.eventData[8][5]);
        assertTrue(c.actors[1].hidden);
        assertEquals(0, c.collisionGrid[9][20]);
    }
}
