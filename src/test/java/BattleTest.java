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
        hold(Play.RIGHT, 29, 30);
        hold(Play.UP, 29, 13);
        Play.press(Play.FIRE);
        for (int i = 0; i < 40; i++) { if (c.gameState == 9 || c.pendingText != "") Play.press(Play.FIRE); Play.frames(5); if (c.gameState == 10) break; }
        int turn = 0;
        for (int i = 0; i < 300; i++) {
            StringBuffer b = new StringBuffer();
            if (c.fighters != null) for (int k = 0; k < c.fighters.length; k++) { FightCharactor f = c.fighters[k]; b.append(" [" + k + " hp" + f.timer + "/" + f.maxTimer + " mp" + f.animIndex + "/" + f.intervalTicks + " pr" + f.progress + " fr" + f.frameNo + " dmg" + f.damage + "/" + f.mpDamage + " side" + f.side + "]"); }
            log(i + " st" + c.gameState + " over=" + c.battleOver + " ended=" + c.ended + " bd=" + c.bossDefeated + " bp=" + c.buyPending + " ef=" + c.effectsFinished + " pend=" + (c.pendingText != "") + " side=" + c.actorSide + " off=" + c.countOffset + " det=" + c.hasDetail + b);
            if (c.gameState != 10 && c.gameState != 12) break;
            if (c.pendingText != "") Play.press(Play.FIRE);
            else if (c.gameState == 10 && !c.ended && (c.hero.progress == 500 || c.heroB.progress == 500)) {
                turn++;
                if (turn == 1) { Play.press(Play.DOWN); Play.press(Play.FIRE); Play.press(Play.FIRE); }
                else if (turn == 2) { Play.press(Play.DOWN); Play.press(Play.DOWN); Play.press(Play.FIRE); log("items " + st() + " grid=" + (c.gridData == null ? "null" : "" + c.gridData[0].length)); Play.press(Play.FIRE); log("bd=" + c.bossDefeated); Play.press(Play.FIRE); }
                else Play.press(Play.FIRE);
            }
            Play.frames(2);
        }
        log(st() + " exp=" + c.hero2.exp + " lvl=" + c.hero2.level + " gold=" + c.gold);
    }
}
