import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class BookReaderTest {

    /** From the main menu (item 15) or the reader, opens the chapter (0..5) from its menu. */
    static BookReader open(int chapter) {
        GameCanvas c = Play.canvas();
        if (c.gameState != 5) {
            assertTrue(Play.toMenu(Play.RIGHT_SOFT));
            Play.choose(15);
            assertTrue(Play.waitState(5, 10));
            // Up to 50 frames for the book screen to stop being paused before keys are sent to it.
            for (int i = 0; i < 50 && c.paused; i++) {
                Play.frames(1);
            }
        }
        BookReader r = c.bookReader;
        // Right soft steps back from any reader screen until the chapter menu shows.
        while (r.mode != r.MODE_MENU) {
            Play.press(Play.RIGHT_SOFT);
        }
        while (r.selectedChapter != chapter) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        assertEquals(r.MODE_READ, r.mode);
        return r;
    }

    /** In a chapter: options, the font row's popup, the font (0 large, 1 medium, 2 small), back. */
    static void chooseFont(int font) {
        Play.press(Play.LEFT_SOFT);
        Play.press(Play.FIRE);
        for (int i = 0; i < font; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.RIGHT_SOFT);
    }

    /**
     * Rows as text, each "start+length " with start an index into bookText: "AB\nC" gives "0+2 3+1
     * ".
     */
    static String spans(BookReader r) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < r.lineCount; i++) {
            sb.append(r.lineSpans[i][0]).append('+').append(r.lineSpans[i][1]).append(' ');
        }
        return sb.toString();
    }

    /** Pages turn with 8 down to the end of the chapter and with 2 back to its first page. */
    @Test
    public void chapterPagedThroughAndBack() {
        BookReader r = open(1);
        assertTrue(r.bookText.startsWith("\ufeff第二章"));
        String first = spans(r);
        int pages = 1;
        int lastRow = r.lineSpans[r.lineCount - 1][0];
        // 56 is the MIDP key code of '8' (KEY_NUM8), which turns a page forward; 50 ('2') turns
        // one back.
        Play.press(56);
        // Rows do not fit the text area exactly: the clipped bottom row comes back on top.
        assertEquals(lastRow, r.lineSpans[0][0]);
        // Presses until a press leaves the rows unchanged or 20 pages are counted; pages ends as
        // the number of distinct pages, after one press past the last.
        for (String page = first; !page.equals(spans(r)) && pages < 20; Play.press(56)) {
            page = spans(r);
            pages++;
        }
        assertTrue(pages >= 3);
        int end = r.lineSpans[r.lineCount - 1][0] + r.lineSpans[r.lineCount - 1][1];
        // The last row must reach at least the next-to-last character, so no text after it is
        // skipped.
        assertTrue(end >= r.bookLength - 1);
        // This is one press more than the pages behind; the extra press on the first page must
        // leave it there.
        for (int i = 0; i < pages; i++) {
            Play.press(50);
        }
        assertEquals(first, spans(r));
    }

    /** A font chosen in the options is saved to DMMQBOOK on leaving, and a new reader uses it. */
    @Test
    public void fontSavedAndReadBack() {
        GameCanvas c = Play.canvas();
        BookReader r = open(0);
        // The next font round the three, so it always differs from the loaded one and the save can
        // be seen: 2 wraps to 0.
        int font = (r.selectedOptions[0] + 1) % 3;
        chooseFont(font);
        assertSame(r.fonts[font], r.textFont);
        // Out of the chapter and out of the book to the main menu (state 0), where the save
        // happens.
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(Play.waitState(0, 10));
        // The record is read as 22 ints; the test expects the font in slot 0 and 1 in slot 21.
        int[] saved = XConnection.bytesToInts(XConnection.loadRecord("DMMQBOOK"), 22);
        assertEquals(font, saved[0]);
        assertEquals(1, saved[21]);
        // A fresh reader has to pick the font up from the record alone.
        BookReader next = new BookReader(c);
        assertEquals(font, next.selectedOptions[0]);
        assertSame(next.fonts[font], next.textFont);
        // Lets the main menu appear so the next test starts from it.
        for (int i = 0; i < 50 && !Play.inMenu(); i++) {
            Play.frames(1);
        }
    }

    /** A bookmark saved on a page of chapter 2 is labelled with that page's text and jumped to. */
    @Test
    public void bookmarkSavedAndJumpedTo() {
        BookReader r = open(2);
        // Turns to the second page so its top row is not 0 and the jump can be told apart from the
        // start.
        Play.press(56);
        int top = r.lineSpans[0][0];
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // Index 3 + 3 * chapter + entry: 3 + 6 + 1 = 10 for the second entry of chapter 2.
        assertEquals(top, r.savedData[3 + 3 * 2 + 1]);
        String label = r.optionLabels[4][1];
        int text = top;
        // The label may skip leading empty rows, so the comparison starts at the first non-newline
        // character.
        while (r.bookText.charAt(text) == '\n') {
            text++;
        }
        // The label's last character is not compared with the text.
        assertTrue(label, r.bookText.startsWith(label.substring(0, label.length() - 1), text));

        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.RIGHT_SOFT);
        // Back to the first page, whose top row starts at 0.
        Play.press(50);
        assertEquals(0, r.lineSpans[0][0]);
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(r.MODE_READ, r.mode);
        assertEquals(top, r.lineSpans[0][0]);
        open(2);
        assertEquals(label, r.optionLabels[3][1]);
    }

    /** A bookmark on a chapter's first page (stored as 1) opens at the top, and UP stays there. */
    @Test
    public void bookmarkOnFirstPageStaysAtTopOnUp() {
        BookReader r = open(3);
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        // Offset 0 is kept as 1; 3 + 3 * 3 = 12 is the first entry of chapter 3.
        assertEquals(1, r.savedData[3 + 3 * 3]);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(r.MODE_READ, r.mode);
        String top = spans(r);
        // Opening at 1 rather than 0 must leave no earlier row to scroll up to.
        assertEquals(1, r.lineSpans[0][0]);
        Play.press(Play.UP);
        assertEquals(top, spans(r));
    }

    /** A one-character line after an empty line keeps its own row, also at the end of the text. */
    @Test
    public void oneCharacterLineAfterAnEmptyLine() {
        BookReader r = open(0);
        // Expected rows: "AB" at 0, the empty line at 3, "C" at 4, "DE" at 6; no row includes a
        // newline.
        r.bookText = "AB\n\nC\nDE";
        r.bookLength = r.bookText.length();
        r.layoutFrom(0);
        assertTrue(spans(r), spans(r).startsWith("0+2 3+0 4+1 6+2 "));
        // The same text, now ending on the one-character line.
        r.bookText = "AB\n\nC";
        r.bookLength = r.bookText.length();
        r.layoutFrom(0);
        assertTrue(spans(r), spans(r).startsWith("0+2 3+0 4+1 "));
    }

    /**
     * Scrolling up a line at a time rebuilds the rows seen while scrolling down, in every chapter
     * and font, also where a paragraph's last row holds a single character.
     */
    @Test
    public void linesScrolledUpMatchLinesScrolledDown() {
        GameCanvas c = Play.canvas();
        for (int font = 0; font < 3; font++) {
            for (int chapter = 0; chapter < 6; chapter++) {
                BookReader r = open(chapter);
                // The font is picked only in chapter 0; the later chapters of the same pass keep
                // it.
                if (chapter == 0) {
                    chooseFont(font);
                }
                Vector seen = new Vector();
                seen.addElement(spans(r));
                // Up to 100 one-row scrolls, stopping once DOWN leaves the rows unchanged at the
                // chapter's end.
                for (int i = 0; i < 100; i++) {
                    c.keyPressed(Play.DOWN);
                    c.keyReleased(Play.DOWN);
                    if (seen.lastElement().equals(spans(r))) {
                        break;
                    }
                    seen.addElement(spans(r));
                }
                // Starting at size - 2 skips the last entry, which is what is shown now.
                for (int i = seen.size() - 2; i >= 0; i--) {
                    c.keyPressed(Play.UP);
                    c.keyReleased(Play.UP);
                    assertEquals("font " + font + " chapter " + chapter, seen.elementAt(i), spans(r));
                }
            }
        }
    }
}
