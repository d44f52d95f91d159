import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The in-game menu (state 8), opened on the map with the left soft key: status, equipment,
 * skills, items, task list and system tabs, played by keys. What a tab shows is read with a
 * Graphics that records the numbers drawn from the digit strips and the text drawn.
 */
@RunWith(InMidlet.class)
public class GameMenuTest {

    /** Records what drawGameMenu draws: digit strings (from the clipped glyph cells) and text. */
    static class Screen extends Graphics {
        /**
         * The canvas whose digit images are told apart by identity.
         */
        GameCanvas c;
        Vector numbers = new Vector();
        StringBuffer text = new StringBuffer();
        /**
         * The clip starts as the whole 240x320 screen, the device size the runner sets.
         */
        int clipX, clipY, clipW = 240, clipH = 320, lastX, lastY;
        Font font = Font.getDefaultFont();

        Screen(GameCanvas c) {
            this.c = c;
        }

        public void setClip(int x, int y, int w, int h) {
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
        }

        /**
         * Ignored, so a digit cell is known from setClip alone.
         */
        public void clipRect(int x, int y, int w, int h) {
        }

        public int getClipX() {
            return clipX;
        }

        public int getClipY() {
            return clipY;
        }

        public int getClipWidth() {
            return clipW;
        }

        public int getClipHeight() {
            return clipH;
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            // Cell widths are 5 px in the small digit strip and 7 px in the stat strip; any other
            // image is not recorded.
            int w = img == null ? 0 : img == c.smallDigitsImg ? 5 : img == c.statDigitsImg ? 7 : 0;
            if (w == 0) {
                return;
            }
            // The strip is drawn shifted so the clip shows one cell: clipX 47, x 12, width 7 gives
            // cell 5, the digit '5'.
            int glyph = (clipX - x) / w;
            // Cells 10 to 12 are recorded as ':', ';' and '+'.
            char ch = glyph < 10 ? (char) ('0' + glyph) : ":;+".charAt(glyph - 10);
            // a new string starts where the cell does not follow the previous one
            if (numbers.isEmpty() || clipY != lastY || clipX != lastX + w) {
                numbers.addElement("");
            }
            numbers.setElementAt(numbers.lastElement() + String.valueOf(ch), numbers.size() - 1);
            lastX = clipX;
            lastY = clipY;
        }

        public void drawString(String s, int x, int y, int anchor) {
            // Text is appended with no separator, so tests look for substrings.
            text.append(s);
        }

        public void drawChars(char[] s, int off, int len, int x, int y, int anchor) {
            text.append(s, off, len);
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
        }

        public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        }

        public void drawLine(int a, int b, int x, int y) {
        }

        public void drawRect(int a, int b, int x, int y) {
        }

        public void fillRect(int a, int b, int x, int y) {
        }

        public void drawRoundRect(int a, int b, int x, int y, int w, int h) {
        }

        public void fillRoundRect(int a, int b, int x, int y, int w, int h) {
        }

        public void drawArc(int a, int b, int x, int y, int w, int h) {
        }

        public void fillArc(int a, int b, int x, int y, int w, int h) {
        }

        public void fillTriangle(int a, int b, int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public int getColor() {
            return 0;
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        public void translate(int x, int y) {
        }
    }

    /** Draws the open menu page into a Screen. */
    static Screen shown() {
        GameCanvas c = Play.canvas();
        Screen s = new Screen(c);
        // A new Screen on each call, so every call records one whole draw.
        c.drawGameMenu(s);
        return s;
    }

    /** Presses fire until the message box is read. */
    static void dismiss() {
        GameCanvas c = Play.canvas();
        // != compares references: the loop ends when pendingText is again the "" literal, which
        // all string literals share. At most 40 presses.
        for (int i = 0; i < 40 && c.pendingText != ""; i++) {
            Play.press(Play.FIRE);
        }
    }

    /** On the map, the party under the player's control (a new game is played to that point). */
    static GameCanvas onMap() {
        GameCanvas c = Play.canvas();
        // Up to three right soft presses to leave a menu (state 8) an earlier test left open.
        for (int i = 0; i < 3 && c.gameState == 8; i++) {
            Play.press(Play.RIGHT_SOFT);
        }
        // Already on the map (state 7) it only waits for the party to settle; otherwise a new game
        // is played up to the map.
        assertTrue(c.gameState == 7 ? Play.settle() : Play.newGame());
        return c;
    }

    /** Opens the menu on the map with the left soft key and goes right to the tab. */
    static GameCanvas openMenu(int tab) {
        GameCanvas c = onMap();
        Play.press(Play.LEFT_SOFT);
        assertTrue(Play.waitState(8, 5));
        for (int i = 0; i < tab; i++) {
            Play.press(Play.RIGHT);
        }
        // Tabs: 0 status, 1 equipment, 2 skills, 3 items, 4 tasks, 5 system.
        assertEquals(tab, c.currentPage);
        return c;
    }

    /** Moves the item cursor to the item, by keys. */
    static void pointAt(int item) {
        GameCanvas c = Play.canvas();
        // Bounded by the bag size, so an item not in the bag fails the assertion instead of
        // looping.
        for (int i = 0; i < c.bagItems[0].length && c.bagItems[0][c.cursorY] != item; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(item, c.bagItems[0][c.cursorY]);
    }

    @Test
    public void statusShowsEachPartyMembersValues() {
        GameCanvas c = openMenu(0);
        // An hp the game did not set shows that the tab draws the live value.
        c.heroActor.hp = 37;
        // Numbers as a Vector prints them; the two values of a pair are joined by cell 10, ':'.
        String hero = "[" + c.heroActor.level + ", 37:" + c.heroActor.maxHp + ", " + c.heroActor.mp + ":" + c.heroActor.maxMp + ", " + c.heroActor.exp + ":" + c.heroActor.nextExp + ", ";
        assertTrue(shown().numbers.toString(), shown().numbers.toString().startsWith(hero));
        // fire turns to the partner
        Play.press(Play.FIRE);
        assertEquals(1, c.selectIndex);
        String partner = "[" + c.partner.level + ", " + c.partner.hp + ":" + c.partner.maxHp + ", " + c.partner.mp + ":" + c.partner.maxMp + ", ";
        assertTrue(shown().numbers.toString(), shown().numbers.toString().startsWith(partner));
    }

    @Test
    public void skillsTabDescribesEachMembersSkills() {
        GameCanvas c = openMenu(2);
        String drawn = shown().text.toString();
        assertTrue(drawn, drawn.startsWith("\u3010" + GameText.skillNames[0][0] + "\u3011"));
        // the cost of the first skill in true qi
        assertTrue(drawn, drawn.endsWith(c.skillEnergyCosts[0] + "%"));
        Play.press(Play.FIRE);
        drawn = shown().text.toString();
        assertTrue(drawn, drawn.startsWith("\u3010" + GameText.skillNames[1][0] + "\u3011"));
    }

    @Test
    public void armourPutOnAndTakenOffChangesDefence() {
        GameCanvas c = onMap();
        c.acquireItem(37, 0);
        c.acquireItem(38, 0);
        openMenu(3);
        pointAt(37);
        Play.press(Play.FIRE);
        assertTrue(c.inCostumeChoose);
        // The second fire confirms putting the armour on.
        Play.press(Play.FIRE);
        dismiss();
        assertEquals(37, c.accessories[0]);
        assertEquals(0, Play.count(37));
        pointAt(38);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        dismiss();
        // the leather armour comes off into the bag
        assertEquals(38, c.accessories[0]);
        assertEquals(1, Play.count(37));
        assertEquals(0, Play.count(38));
        // Three lefts go from the items tab back to the status tab.
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        // defence, the seventh number of the status tab
        assertEquals("" + (c.heroActor.defense + 10), shown().numbers.elementAt(6));
        // the equipment tab names it
        Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        assertTrue(shown().text.toString(), shown().text.toString().indexOf(c.itemNames[38]) > 0);
    }

    @Test
    public void weaponUpgradeRaisesAttackOnce() {
        GameCanvas c = onMap();
        c.acquireItem(35, 2);
        dismiss();
        assertEquals(35, c.equipSlots[0][0]);
        c.acquireItem(40, 0);
        c.acquireItem(40, 0);
        openMenu(3);
        pointAt(40);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        dismiss();
        // The first stone is used up and sets the weapon's level in equipSlots[2][0] to 1.
        assertEquals(1, c.equipSlots[2][0]);
        assertEquals(1, Play.count(40));
        // a second stone of the same level is refused and kept
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        dismiss();
        assertEquals(1, Play.count(40));
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        // the equipment tab names the weapon with its new level
        assertTrue(shown().text.toString(), shown().text.toString().indexOf(c.itemNames[35] + "\u00b7" + c.qualityNames[1] + "\u3011") > 0);
        Play.press(Play.LEFT);
        // attack, the sixth number of the status tab: the weapon's factor is now 1.5
        assertEquals("" + c.heroActor.attack * 15 / 10, shown().numbers.elementAt(5));
    }

    @Test
    public void itemUsedOnAPartyMemberHealsAndIsCounted() {
        GameCanvas c = openMenu(3);
        int salves = Play.count(0);
        assertTrue(salves > 0);
        pointAt(0);
        // From 10 hp: 24 is below the floor of 50, so 10 + 50 = 60 is expected.
        c.partner.hp = 10;
        Play.press(Play.FIRE);
        // DOWN moves the target from the hero to the partner.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        dismiss();
        // a salve gives 20% of 120, at least 50
        assertEquals(60, c.partner.hp);
        assertEquals(salves - 1, Play.count(0));
        // The bag count is drawn after cell 11, recorded as ';'.
        assertTrue(shown().numbers.toString(), shown().numbers.contains(";" + (salves - 1)));
    }

    @Test
    public void taskListShowsTheGivenTask() {
        GameCanvas c = openMenu(4);
        assertEquals(0, c.taskList[0][0]);
        String task = GameText.dialogueTexts[c.taskTable[6][0]];
        String drawn = shown().text.toString();
        // Only the task text's first six characters are looked for.
        assertTrue(drawn, drawn.indexOf(task.substring(0, 6)) >= 0);
    }

    @Test
    public void systemEntriesLeadToTheirScreens() {
        GameCanvas c = openMenu(5);
        // The first system entry, reached with no DOWN, continues the game (state 7).
        Play.press(Play.FIRE);
        assertEquals(7, c.gameState);
        // save, settings, book, the two text pages: each returns to the menu with the right soft key
        int[] screens = {1, 2, 5, 4, 3};
        for (int i = 0; i < screens.length; i++) {
            openMenu(5);
            // Entry i + 1 takes i + 1 presses of DOWN; the tab is opened afresh each time.
            for (int k = 0; k <= i; k++) {
                Play.press(Play.DOWN);
            }
            Play.press(Play.FIRE);
            assertTrue("entry " + (i + 1), Play.waitState(screens[i], 5));
            Play.press(Play.RIGHT_SOFT);
            assertTrue("back from " + screens[i], Play.waitState(8, 5));
        }
        // the last entry goes back to the main menu
        Play.press(Play.DOWN);
        // After the loop the cursor is still on entry 5, so one DOWN reached the last entry.
        Play.press(Play.FIRE);
        assertTrue(Play.waitState(0, 10));
    }

    /** A new game started after going back to the main menu has only its own open task. */
    @Test
    public void newGameAfterMainMenuKeepsNoOldTasks() {
        GameCanvas c = openMenu(5);
        // task 0 of this game is done
        c.taskList[1][0] = 1;
        // Six DOWNs reach the last entry, the return to the main menu.
        for (int k = 0; k < 6; k++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        assertTrue(Play.waitState(0, 10));
        assertTrue(Play.newGame());
        // The new game lists only its first task, not yet done.
        assertEquals(1, c.taskList[0].length);
        assertEquals(0, c.taskList[1][0]);
    }
}
