import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Battles played by keys from a new game: the monster of map 0 starts a turn fight (attack, skill,
 * item, the win and its rewards), the corpse beetles of map 1 an action fight, and the tomb guard
 * a fight that is lost, then in a new game one that is won and leads to the ending. The tests run
 * in name order on one game, each going on from the last.
 */
@RunWith(InMidlet.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    static GameCanvas c() {
        return Play.canvas();
    }

    /** Pages dialogs and messages with fire until the game is in the state with no text up. */
    static boolean reach(int state, int seconds) {
        GameCanvas c = c();
        // Each round is one fire press or one frame, so the limit is seconds * 10 rounds. State 9
        // and any pending text are paged with fire.
        for (int i = 0; i < seconds * 10 && !(c.gameState == state && c.pendingText == ""); i++) {
            if (c.gameState == 9 || c.pendingText != "") {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
        }
        return c.gameState == state && c.pendingText == "";
    }

    /** Waits for a hero of the turn fight to be ready for a command; true when one is. */
    static boolean heroReady() {
        GameCanvas c = c();
        for (int i = 0; i < 200; i++) {
            // Ready means no text up, no command chosen, no side beaten, and one hero's progress
            // full.
            if (c.gameState == 10 && c.pendingText == "" && !c.battleCommandChosen && !c.enemiesDefeated && !c.heroesDefeated
                    && (c.hero.progress == c.fullProgress || c.heroB.progress == c.fullProgress)) {
                return true;
            }
            Play.frames(1);
        }
        return false;
    }

    /** Waits until the command given has played out (the next hero is ready or the fight is over). */
    static void played() {
        GameCanvas c = c();
        for (int i = 0; i < 200 && c.gameState == 10 && c.battleCommandChosen && !c.enemiesDefeated && !c.heroesDefeated; i++) {
            Play.frames(1);
        }
    }

    /** The left soft key of the fail or ending screen: the title menu, taking keys again. */
    static void leaveToTitle() {
        Play.press(Play.LEFT_SOFT);
        assertTrue(Play.waitState(0, 10));
        for (int i = 0; i < 50 && !Play.inMenu(); i++) {
            Play.frames(1);
        }
        assertTrue(Play.inMenu());
    }

    /**
     * The actor with this id, or null if none has it.
     */
    static Actor actor(int id) {
        Actor[] actors = c().actors;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    @Test
    public void t1MonsterStartsTurnFightFromTheData() {
        GameCanvas c = c();
        assertTrue(Play.newGame());
        // up to the monster of map 0 at tile (30,12) and attack it
        Play.walk(Play.RIGHT, 21);
        Play.walk(Play.UP, 17);
        // Tile (29,13) is left of and one row below the monster at (30,12): place 8 of canReach,
        // so it is in reach.
        assertEquals(29 * 8 + 4, c.heroActor.posX);
        assertEquals(13 * 8 + 4, c.heroActor.posY);
        Play.press(Play.FIRE);
        // Event 4 is the monster's; t3 checks that it ends.
        assertEquals(4, c.currentSpot);
        assertTrue(reach(10, 30));
        // battleTable row 1: two ghouls (fighterTable row 2), the party with the map heroes' stats
        assertEquals(1, c.comboCount);
        assertEquals(4, c.fighters.length);
        for (int i = 2; i < 4; i++) {
            assertEquals(2, c.fighters[i].shape);
            assertEquals(c.fighterTable[2][4], c.fighters[i].maxHp);
            assertEquals(c.fighterTable[2][6], c.fighters[i].attack);
            assertEquals(c.fighterTable[2][7], c.fighters[i].defense);
            assertTrue(c.fighters[i].attack > 0);
        }
        assertEquals(c.heroActor.maxHp, c.hero.maxHp);
        assertEquals(c.partner.mp, c.heroB.mp);
        assertEquals(c.heroActor.defense, c.hero.defense);
    }

    @Test
    public void t2AttackSkillAndItem() {
        GameCanvas c = c();
        // attack: the first ghoul takes the hit shown over it, or counters it ("missed")
        assertTrue(heroReady());
        FightCharactor ghoul = c.fighters[2];
        Play.press(Play.FIRE);
        for (int i = 0; i < 100 && ghoul.damage == 0; i++) {
            Play.frames(1);
        }
        if (c.hitCountered) {
            // A countered hit shows a damage of 1 and leaves the ghoul's hp untouched.
            assertEquals(1, ghoul.damage);
            assertEquals(ghoul.maxHp, ghoul.hp);
        } else {
            // A hit shows as negative damage; a heal, as in the salve below, as positive.
            assertTrue(ghoul.damage < 0);
            // a critical hit can take more than the ghoul has: its hp stops at 0
            assertEquals(Math.max(0, ghoul.maxHp + ghoul.damage), ghoul.hp);
        }
        played();

        // skill 1 costs skillEnergyCosts[0] percent of the fighter's max mp
        assertTrue(heroReady());
        FightCharactor user = c.fighters[c.actingHeroIndex];
        int mp = user.mp;
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertTrue(c.skillListOpen);
        Play.press(Play.FIRE);
        // The cost truncates: with max mp 50 and a 20 percent cost, 10 mp are taken.
        assertEquals(mp - user.maxMp * c.skillEnergyCosts[0] / 100, user.mp);
        assertEquals(8, user.frameNo);
        played();

        // item: the battle list holds the salves and powders; a salve on the hero heals at least 50
        assertTrue(heroReady());
        int salves = Play.count(0);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(12, c.gameState);
        assertEquals(0, c.battleItems[0][0]);
        assertEquals(3, c.battleItems[0][1]);
        Play.press(Play.FIRE);
        assertTrue(c.usingBattleItem);
        int hp = c.hero.hp;
        Play.press(Play.FIRE);
        assertEquals(salves - 1, Play.count(0));
        // The heal is the larger of a percent of max hp and a fixed amount.
        int heal = Math.max(c.hero.maxHp * c.itemTable[0][2] / 100, c.itemTable[0][3]);
        assertEquals(heal, c.hero.damage);
        assertEquals(Math.min(c.hero.maxHp, hp + heal), c.hero.hp);
        played();
    }

    @Test
    public void t3WinGivesExpGoldDropsAndLevels() {
        GameCanvas c = c();
        int exp = c.heroActor.exp;
        int gold = c.gold;
        int coins = Play.count(25);
        int salves = Play.count(0);
        boolean won = false;
        // attack whenever a hero is ready; both ghouls must fall (the second after the first)
        for (int i = 0; i < 400 && c.gameState == 10; i++) {
            won |= c.enemiesDefeated;
            if (c.pendingText != "") {
                Play.press(Play.FIRE);
            } else if (!c.battleCommandChosen && !c.enemiesDefeated && (c.hero.progress == c.fullProgress || c.heroB.progress == c.fullProgress)) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
        }
        assertTrue(won);
        assertTrue(reach(7, 30));
        assertTrue(Play.settle());
        // exp and gold from the ghouls' max hp (x1.5, x0.8), the drop of battleTable column 1 (itemGroups row 6)
        assertEquals(exp + 2 * (40 * 15 / 10), c.heroActor.exp);
        assertEquals(gold + 2 * (40 * 8 / 10) + 50, c.gold);
        assertEquals(coins + 1, Play.count(25));
        assertEquals(salves + 1, Play.count(0));
        // 120 exp passes the 100 of level 1: both are level 2 with its stats, filled up
        assertEquals(2, c.heroActor.level);
        assertEquals(2, c.partner.level);
        assertEquals(c.levelTable[1][0], c.heroActor.maxHp);
        assertEquals(c.heroActor.maxHp, c.heroActor.hp);
        assertEquals(c.levelTable[1][5], c.heroActor.nextExp);
        // the event ends after the fight: the monster is gone
        assertTrue(actor(4).hidden);
        assertEquals(1, c.eventData[4][5]);
    }

    @Test
    public void t4CorpseBeetlesStartActionFight() {
        GameCanvas c = c();
        // east exit of map 0 (columns 38-39, rows 18-21, facing right) to map 1
        Play.walk(Play.RIGHT, 9);
        Play.walk(Play.DOWN, 7);
        Play.walk(Play.RIGHT, 1);
        assertTrue(reach(7, 20));
        assertTrue(Play.settle());
        assertEquals(1, c.currentMap);
        Play.walk(Play.DOWN, 7);
        Play.walk(Play.RIGHT, 2);
        Play.press(Play.FIRE);
        assertEquals(9, c.currentSpot);
        assertTrue(reach(18, 30));
        // actionTable row 0: three beetles (side 0) in the top row, the hero last
        assertEquals(0, c.comboCount);
        // Three beetles plus the hero make four, and the hero is index 3.
        assertEquals(4, c.actionFighterCount);
        assertEquals(3, c.enemyTotal);
        FightCharactor[] fighters = c.actionFighters;
        assertEquals(0, fighters[0].level);
        assertEquals(1, fighters[3].level);
        assertEquals(120, fighters[3].maxHp);
        // no key is read: the fighters charge and strike by themselves until the hero's finisher
        boolean heroHit = false;
        boolean finisher = false;
        // The fight is bounded at 600 frames; heroHit and finisher are gathered frame by frame
        // because they are gone once it ends.
        for (int i = 0; i < 600 && c.gameState == 18; i++) {
            heroHit |= fighters[3].hp < fighters[3].maxHp;
            finisher |= c.attackInProgress && c.attacker == fighters[3] && c.attackPattern == 3;
            Play.frames(1);
        }
        assertTrue(finisher);
        assertTrue(heroHit);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, fighters[i].hp);
        }
        assertTrue(fighters[3].hp > 0);
        assertTrue(Play.settle());
        assertTrue(actor(8).hidden);
        assertEquals(1, c.eventData[9][5]);
    }

    @Test
    public void t5LostFightShowsFailScreenAndItsChoice() {
        GameCanvas c = c();
        // to the tomb guard at (20,13); the party comes in weak, as after a lost fight
        Play.walk(Play.UP, 14);
        Play.walk(Play.RIGHT, 15);
        // With 1 hp each, the first blows that land beat both heroes.
        c.heroActor.hp = 1;
        c.partner.hp = 1;
        Play.press(Play.FIRE);
        assertEquals(7, c.currentSpot);
        assertTrue(reach(10, 30));
        assertEquals(0, c.comboCount);
        // the heroes strike when ready; the first enemy blows that land end them
        for (int i = 0; i < 600 && !c.heroesDefeated; i++) {
            if (c.pendingText == "" && !c.battleCommandChosen && (c.hero.progress == c.fullProgress || c.heroB.progress == c.fullProgress)) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
        }
        assertTrue(c.heroesDefeated);
        assertTrue(c.hero.hp <= 0 && c.heroB.hp <= 0);
        assertFalse(c.enemiesDefeated);
        // closing the message shows the fail screen; only the left soft key leaves it, to the title
        assertTrue(reach(13, 20));
        // Fire does not leave the fail screen; the state stays 13.
        Play.press(Play.FIRE);
        Play.frames(5);
        assertEquals(13, c.gameState);
        leaveToTitle();
    }

    @Test
    public void t6aGuardBeatenThenTheTrialEndsUntilPaid() {
        GameCanvas c = c();
        // a new game, straight to map 1 and the tomb guard; the party comes in strong
        assertTrue(Play.newGame());
        Play.walk(Play.RIGHT, 30);
        Play.walk(Play.UP, 10);
        Play.walk(Play.RIGHT, 1);
        assertTrue(reach(7, 20));
        assertTrue(Play.settle());
        Play.walk(Play.UP, 7);
        Play.walk(Play.RIGHT, 17);
        // Attack and defense of 999 make the win certain.
        c.heroActor.attack = c.partner.attack = 999;
        c.heroActor.defense = c.partner.defense = 999;
        Play.press(Play.FIRE);
        assertTrue(reach(10, 30));
        for (int i = 0; i < 600 && c.gameState == 10; i++) {
            if (c.pendingText == "" && !c.battleCommandChosen && (c.hero.progress == c.fullProgress || c.heroB.progress == c.fullProgress)) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
        }
        // the win ends event 7, event 8 opens the gate; just past it the trial ends (event 11): its
        // text, then the purchase screen for the full game (product 15)
        assertTrue(Play.settle());
        assertEquals(1, c.eventData[8][5]);
        int gold = c.gold;
        Play.walk(Play.UP, 6);
        assertEquals(11, c.currentSpot);
        assertEquals(c.chatLines[37], Play.scrollingText());
        Play.hold(Play.DOWN, 40);
        assertTrue(Play.waitState(16, 10));
        assertEquals(15, c.itemTypes2[c.cursorY]);
        assertTrue(c.dialog.text, c.dialog.text.indexOf("激活正版游戏") >= 0);
        // unpaid: the send fails, nothing is granted, and the right soft key leaves the event
        // not done, the hero in the gate
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 50 && c.dialog.text.indexOf("发送失败") < 0; i++) {
            Play.frames(1);
        }
        assertTrue(c.dialog.text, c.dialog.text.indexOf("发送失败") >= 0);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.settle());
        assertEquals(gold, c.gold);
        assertEquals(0, c.unlockFlags[15]);
        assertEquals(0, c.eventData[11][5]);
        // Row 8 of the tile grid is where the hero stands in the gate.
        assertEquals(8, c.heroActor.posY >> 3);
        // stepping on again asks again; a paid send grants 2000 gold and the unlock and ends the event
        Play.walk(Play.UP, 1);
        Play.hold(Play.DOWN, 40);
        assertTrue(Play.waitState(16, 10));
        // The paid send is simulated only for this one press, then turned off again.
        c.smsSimulated = true;
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 50 && c.dialogState != 4; i++) {
            Play.frames(1);
        }
        c.smsSimulated = false;
        assertEquals(1, c.unlockFlags[15]);
        assertEquals(gold + 2000, c.gold);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.settle());
        assertEquals(1, c.eventData[11][5]);
    }

    @Test
    public void t6bPastTheTrialTheHermitThenTheEnding() {
        GameCanvas c = c();
        // past the trial's end the hermit talks (events 44 and 120), then 134
        Play.walk(Play.UP, 2);
        assertEquals(44, c.currentSpot);
        // At most 100 presses page the hermit's talk.
        for (int i = 0; i < 100 && (c.currentSpot == 44 || c.currentSpot == 120); i++) {
            Play.press(Play.FIRE);
        }
        assertEquals(134, c.currentSpot);
        assertEquals(c.chatLines[36], Play.scrollingText());
        // once its text has scrolled by, the ending (state 14, text 150); its left soft key leads
        // to the title
        Play.hold(Play.DOWN, 40);
        assertTrue(Play.waitState(14, 10));
        assertEquals(c.chatLines[150], c.endingText.text);
        Play.press(Play.FIRE);
        assertEquals(14, c.gameState);
        leaveToTitle();
    }

    @Test
    public void t7JadeBeadMakesTheNextHitAThousand() {
        GameCanvas c = c();
        // a new game: the drawer before the house at rows 4-7 (columns 30-31, rows 8-9), slot (1,1)
        assertTrue(Play.newGame());
        Play.walk(Play.RIGHT, 21);
        Play.walk(Play.UP, 21);
        Play.walk(Play.RIGHT, 1);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(1, Play.count(47));
        assertTrue(reach(7, 20));
        // down to the monster (30,12) and into its turn fight
        Play.walk(Play.DOWN, 3);
        Play.press(Play.FIRE);
        assertTrue(reach(10, 30));
        // the battle's item list holds the bead (kind 3, id above 18); using it arms the joint special
        assertTrue(heroReady());
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // Right moves the cursor through the battle list until it is on the bead, item 47.
        for (int i = 0; i < 10 && c.battleItems[0][c.cursorIndex] != 47; i++) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
        assertEquals(0, Play.count(47));
        assertTrue(c.jointSpecialArmed);
        // the next hit takes 1000
        FightCharactor ghoul = c.fighters[2];
        // The loop waits for a damage of -1000, that is 1000 taken.
        for (int i = 0; i < 300 && ghoul.damage != -1000; i++) {
            if (c.pendingText == "" && !c.battleCommandChosen && !c.enemiesDefeated && (c.hero.progress == c.fullProgress || c.heroB.progress == c.fullProgress)) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
        }
        assertEquals(-1000, ghoul.damage);
        assertEquals(0, ghoul.hp);
    }
}
