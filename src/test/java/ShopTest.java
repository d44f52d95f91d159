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
        for (int i = 0; i < 50 && (c.paused || c.animStep != 0); i++) {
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
        if (c.hero2 == null || c.gameState != 7) {
            assertTrue(Play.newGame());
        }
        Play.walk(c.hero2.posX / 8 < 16 ? Play.RIGHT : Play.LEFT, Math.abs(16 - c.hero2.posX / 8));
        Play.walk(Play.UP, c.hero2.posY / 8 - 24);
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
        assertEquals(0, c.itemIds2[0][c.cursorIndex]);
        int salves = Play.count(0);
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
        assertEquals(0, c.itemIds2[0][c.cursorIndex]);
        Play.press(Play.FIRE);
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
        for (int i = 0; i < 10 && c.itemIds2[0][c.cursorIndex] != 17; i++) {
            Play.press(Play.RIGHT);
        }
        int gold = c.gold;
        Play.press(Play.FIRE);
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
        c.smsSimulated = false;
        assertEquals(1, Play.count(17));
        assertEquals(gold, c.gold);
        Play.press(Play.RIGHT_SOFT);
        reach(11);
        leaveShop();
    }
}
