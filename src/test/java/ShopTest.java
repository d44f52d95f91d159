import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class ShopTest {
    static void dump(String tag) {
        GameCanvas c = Play.canvas();
        String s = tag + " st=" + c.gameState + " cut=" + c.cutsceneMode + " act=" + c.actionPending + " spot=" + c.currentSpot
                + " pend=" + (c.pendingText != "") + " exit=" + c.exitRequested + " gold=" + c.gold + " hurt=" + c.hurtState + " busy2=" + c.busy2 + " fade=" + c.fadeFinished + " list=" + c.listY + "/" + c.basePos + " end=" + c.endingActive + " idle=" + c.idleActive + " logo=" + c.isShowingLogo;
        if (c.hero2 != null && c.actors != null)
            s += " hero=" + c.hero2.posX / 8 + "," + c.hero2.posY / 8 + " d" + c.hero2.direction + " map=" + c.currentMap;
        System.out.println(s);
    }

    static void settle() {
        GameCanvas c = Play.canvas();
        int calm = 0;
        for (int i = 0; i < 150 && calm < 5; i++) {
            if (i % 5 == 0) dump("settle");
            if (c.gameState == 7 && !c.actionPending && c.pendingText == "" && !c.cutsceneMode && !c.hero2.moving) {
                calm++;
                Play.frames(3);
            } else {
                calm = 0;
                Play.press(Play.FIRE);
                Play.frames(3);
            }
        }
    }

    static void walk(int key, int n) {
        GameCanvas c = Play.canvas();
        int tx = c.hero2.posX / 8 + (key == Play.RIGHT ? n : key == Play.LEFT ? -n : 0);
        int ty = c.hero2.posY / 8 + (key == Play.DOWN ? n : key == Play.UP ? -n : 0);
        c.keyPressed(key);
        for (int i = 0; i < 100 && (c.hero2.posX / 8 != tx || c.hero2.posY / 8 != ty); i++) {
            Play.frames(0);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        c.keyReleased(key);
        Play.frames(3);
        dump("walk");
    }

    @Test
    public void explore() {
        GameCanvas c = Play.canvas();
        for (int i = 0; i < 400; i++) {
            if (i % 5 == 0) dump("t" + i);
            if (c.gameState == 0 && c.endingActive && !c.fadeFinished) Play.press(Play.RIGHT_SOFT);
            else if (c.gameState == 0 && c.fadeFinished && c.listY == c.basePos) Play.press(Play.FIRE);
            else if (c.gameState == 7 && c.pendingText != "") Play.press(Play.FIRE);
            else Play.frames(2);
            if (c.gameState == 7 && !c.cutsceneMode && !c.actionPending && c.pendingText == "") break;
        }
        settle();
        dump("ready2");
        walk(Play.RIGHT, 8);
        walk(Play.UP, 6);
        dump("at shop");
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("talk");
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("list");
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("buy0 " + c.pendingText + " salve=" + count(0));
        Play.press(Play.FIRE);
        Play.frames(5);
        c.gold = 500;
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("buy1 " + c.pendingText + " salve=" + count(0));
        Play.press(Play.FIRE);
        Play.frames(5);
        Play.press(Play.RIGHT_SOFT);
        Play.frames(10);
        dump("left list");
        for (int i = 0; i < 20 && c.gameState != 7; i++) { Play.press(Play.FIRE); Play.frames(3); }
        dump("back on map");
        Play.press(Play.FIRE);
        Play.frames(10);
        Play.press(Play.RIGHT);
        Play.frames(3);
        dump("mode " + c.mode);
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("sell list " + (c.itemIds2 == null ? "null" : "" + c.itemIds2[0].length));
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("sold " + c.pendingText + " salve=" + count(0));
        Play.press(Play.FIRE);
        Play.frames(5);
        Play.press(Play.RIGHT_SOFT);
        Play.frames(10);
        for (int i = 0; i < 20 && c.gameState != 7; i++) { Play.press(Play.FIRE); Play.frames(3); }
        dump("back on map");
        Play.press(Play.FIRE);
        Play.frames(10);
        Play.press(Play.FIRE);
        Play.frames(10);
        for (int i = 0; i < 6; i++) Play.press(Play.RIGHT);
        dump("cursor " + c.cursorIndex + " id " + c.itemIds2[0][c.cursorIndex]);
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("sms dialog ds=" + c.dialogState + " ic=" + c.itemCount + " fb=" + c.fallbackState);
        Play.press(Play.LEFT_SOFT);
        Play.frames(20);
        dump("sent ds=" + c.dialogState + " ic=" + c.itemCount + " row=" + c.dialogRow + " gem=" + count(17) + " flags=" + c.unlockFlags[0]);
        Play.press(Play.RIGHT_SOFT);
        Play.frames(20);
        dump("back");
        c.smsSimulated = true;
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("sms dialog ds=" + c.dialogState + " ic=" + c.itemCount + " fb=" + c.fallbackState);
        Play.press(Play.LEFT_SOFT);
        Play.frames(20);
        dump("sent ds=" + c.dialogState + " ic=" + c.itemCount + " row=" + c.dialogRow + " gem=" + count(17) + " flags=" + c.unlockFlags[0]);
        Play.press(Play.RIGHT_SOFT);
        Play.frames(20);
        dump("back");
    }

    static int count(int id) {
        GameCanvas c = Play.canvas();
        if (c.bagItems == null) return 0;
        for (int i = 0; i < c.bagItems[0].length; i++) if (c.bagItems[0][i] == id) return c.bagItems[1][i];
        return 0;
    }
}
