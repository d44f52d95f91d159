import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class SaveTest {
    static void dump(String tag) {
        GameCanvas c = Play.canvas();
        String s = tag + " st=" + c.gameState + " cut=" + c.cutsceneMode + " act=" + c.actionPending + " spot=" + c.currentSpot
                + " pend=" + (c.pendingText != "") + " gold=" + c.gold + " page=" + c.currentPage + " opt=" + c.optionIndex + " slot=" + c.saveSlot + " last=" + c.lastStateId + " flags=" + c.memoryFlags[0] + "," + c.memoryFlags[1] + "," + c.memoryFlags[2] + " anim=" + c.animating + " menu=" + c.flashTimer;
        if (c.hero2 != null && c.actors != null)
            s += " hero=" + c.hero2.posX / 8 + "," + c.hero2.posY / 8 + " d" + c.hero2.direction + " L" + c.hero2.level + " exp" + c.hero2.exp + " hp" + c.hero2.hp + " map=" + c.currentMap + " bag=" + bag() + " tasks=" + tasks() + " eq=" + c.equipSlots[0][0] + "," + c.equipSlots[0][1];
        System.out.println(s);
    }

    static String bag() {
        GameCanvas c = Play.canvas();
        if (c.bagItems == null) return "-";
        String s = "";
        for (int i = 0; i < c.bagItems[0].length; i++) s += c.bagItems[0][i] + "x" + c.bagItems[1][i] + " ";
        return s;
    }

    static String tasks() {
        GameCanvas c = Play.canvas();
        if (c.flagTable == null) return "-";
        String s = "";
        for (int i = 0; i < c.flagTable[0].length; i++) s += c.flagTable[0][i] + ":" + c.flagTable[1][i] + " ";
        return s;
    }

    static void settle() {
        GameCanvas c = Play.canvas();
        int calm = 0;
        for (int i = 0; i < 150 && calm < 5; i++) {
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
    }

    @Test
    public void explore() {
        GameCanvas c = Play.canvas();
        for (int i = 0; i < 400; i++) {
            if (c.gameState == 0 && c.endingActive && !c.fadeFinished) Play.press(Play.RIGHT_SOFT);
            else if (c.gameState == 0 && c.fadeFinished && c.listY == c.basePos) Play.press(Play.FIRE);
            else if (c.gameState == 7 && c.pendingText != "") Play.press(Play.FIRE);
            else Play.frames(2);
            if (c.gameState == 7 && !c.cutsceneMode && !c.actionPending && c.pendingText == "") break;
        }
        settle();
        walk(Play.RIGHT, 4);
        walk(Play.UP, 4);
        dump("at elder");
        Play.press(Play.FIRE);
        settle();
        dump("task done");
        walk(Play.DOWN, 1);
        dump("map");
        Play.press(Play.LEFT_SOFT);
        Play.frames(5);
        dump("menu");
        for (int i = 0; i < 5; i++) Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        dump("system");
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("slots");
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.frames(20);
        dump("saved");
        System.out.println("partner L" + c.partner.level + " exp" + c.partner.exp + " hp" + c.partner.hp + " at " + c.partner.posX / 8 + "," + c.partner.posY / 8 + " hidden=" + c.partner.hidden + " gold=" + c.gold + " ev0=" + c.eventData[0][5] + " exit=" + c.exitRequested);
        Play.press(Play.RIGHT_SOFT);
        Play.frames(10);
        dump("back");
        c.gold += 100;
        Play.press(Play.RIGHT_SOFT);
        Play.frames(5);
        walk(Play.UP, 4);
        dump("changed");
        Play.press(Play.LEFT_SOFT);
        Play.frames(5);
        for (int i = 0; i < 5; i++) Play.press(Play.RIGHT);
        for (int i = 0; i < 10 && c.optionIndex != 6; i++) Play.press(Play.DOWN);
        dump("system6");
        Play.press(Play.FIRE);
        Play.frames(20);
        dump("main menu");
        Play.frames(20);
        dump("main menu");
        for (int i = 0; i < 10 && c.itemTexts[c.flashTimer] != 12; i++) { Play.press(Play.DOWN); Play.frames(5); }
        dump("main menu item");
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("load slots");
        Play.press(Play.FIRE);
        Play.frames(10);
        dump("empty slot");
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.frames(10);
        for (int i = 0; i < 40 && c.gameState != 7; i++) Play.frames(3);
        Play.frames(10);
        dump("loaded");
        settle();
        dump("loaded2");
        System.out.println("partner L" + c.partner.level + " exp" + c.partner.exp + " hp" + c.partner.hp + " at " + c.partner.posX / 8 + "," + c.partner.posY / 8 + " hidden=" + c.partner.hidden + " gold=" + c.gold + " ev0=" + c.eventData[0][5] + " exit=" + c.exitRequested);
    }
}
