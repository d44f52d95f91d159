import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class BattleTest {
    static void log(String s) { System.out.println("LOG " + s); }
    static String st() {
        GameCanvas c = Play.canvas();
        return "state=" + c.gameState + " map=" + c.currentMap + " hero=" + (c.hero2 == null ? "-" : (c.hero2.posX / 8 + "," + c.hero2.posY / 8 + " dir" + c.hero2.direction + " mv" + c.hero2.moving)) + " pend=" + (c.pendingText != "") + " ap=" + c.actionPending + " spot=" + c.currentSpot + " cut=" + c.cutsceneMode + " sec=" + c.hasSecondaryKey;
    }
    static void hold(int key, int tx, int ty) {
        GameCanvas c = Play.canvas();
        c.keyPressed(key);
        for (int i = 0; i < 300 && !(c.hero2.posX / 8 == tx && c.hero2.posY / 8 == ty); i++) Play.frames(1);
        c.keyReleased(key);
        Play.frames(3);
    }
    @Test
    public void explore() {
        GameCanvas c = Play.canvas();
        for (int i = 0; i < 60; i++) {
            if (c.gameState == 0 && (c.busy2 || c.endingActive)) Play.press(Play.RIGHT_SOFT);
            else if (c.gameState == 0 && c.fadeFinished) Play.press(Play.FIRE);
            Play.frames(5);
            if (c.gameState == 7) break;
        }
        for (int i = 0; i < 40; i++) { if (c.gameState == 9 || c.pendingText != "") Play.press(Play.FIRE); Play.frames(5); if (i > 20 && c.gameState == 7 && c.pendingText == "" && !c.actionPending) break; }
        log(st());
        hold(Play.RIGHT, 38, 30);
        hold(Play.UP, 38, 20);
        c.keyPressed(Play.RIGHT);
        for (int i = 0; i < 100 && c.currentMap == 0; i++) Play.frames(1);
        c.keyReleased(Play.RIGHT);
        Play.waitState(7, 20);
        Play.frames(10);
        log(st());
        hold(Play.DOWN, 2, 27);
        hold(Play.RIGHT, 4, 27);
        log(st());
        Play.press(Play.FIRE);
        for (int i = 0; i < 40; i++) { log(i + " " + st()); if (c.gameState == 9 || c.pendingText != "") Play.press(Play.FIRE); Play.frames(5); if (c.gameState == 18) break; }
        for (int i = 0; i < 400; i++) {
            StringBuffer b = new StringBuffer();
            if (c.actors2 != null) for (int k = 0; k < c.actors2.length; k++) { FightCharactor f = c.actors2[k]; b.append(" [" + k + " hp" + f.timer + "/" + f.maxTimer + " pr" + f.progress + " fr" + f.frameNo + " dmg" + f.damage + " pos" + f.sprite.posX + "," + f.sprite.posY + "]"); }
            if (i % 3 == 0) log(i + " st" + c.gameState + " ready=" + c.fightReady + " col=" + c.colIndex + b);
            if (c.gameState != 18) break;
            Play.frames(1);
        }
        Play.frames(30);
        log(st());
    }
}
