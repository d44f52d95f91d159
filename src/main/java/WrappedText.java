/*
 * Wraps marked-up text to a pixel width and paints it as coloured runs. layout, run by the
 * four-argument constructor and by setText, fills the run lists, rowCount, the per-row widths and
 * the per-row bounds. Every paint method only reads these, so the font-only constructor must be
 * followed by setText before painting. The paint methods share the current and offset fields as
 * scratch space, and draw all normal runs before all alert runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out text into rows no wider than maxWidth, keeping each run as {start index, char count, x
 * offset, row}; normalRuns holds normal runs and alertRuns holds alert-coloured runs, each in row
 * order.
 */
public class WrappedText {
	Font font;
	String text;
	int maxWidth;
	int start;
	Vector normalRuns;
	Vector alertRuns;
	/**
	 * bounds[0][row] is the text index where a row starts and bounds[1][row] the characters from
	 * there to the end of its farthest run; widths[row] is the summed pixel width of the row's
	 * runs.
	 */
	int [][] bounds;
	int [] widths;
	/**
	 * These counts grow with every addElement in layout and are the loop limits the paint methods
	 * use.
	 */
	int normalRunCount = 0;
	int alertRunCount = 0;
	int rowCount;
	int normalColor = 0xffffff;
	/**
	 * edgeColor is used by the windowed paints for rows near the window edges; while it equals
	 * normalColor the two cases look alike.
	 */
	int edgeColor = 0xffffff;
	int alertColor = 0xff0000;
	
	int[] current;
	int offset;
	
	public WrappedText(Font font) {
		this.normalRuns = new Vector();
		this.alertRuns = new Vector();
		this.font = font;
	}
	
	public WrappedText(String text, Font font, int maxWidth, int start) {
		
		this.text = text;
		this.font = font;
		this.maxWidth =  maxWidth;
		this.start = start;
		this.normalRuns = new Vector();
		this.alertRuns = new Vector();
		this.layout();
		
		this.font = font;
		
	}
	
	void setText(String text, int maxWidth, int start) {
		this.text = text;
		this.maxWidth =  maxWidth;
		this.start = start;
		this.layout();
	}
	
	void paintText(Graphics g, int x, int y, int yInc, int alignment) {
		g.setColor(normalColor);
		for(int i=0; i<normalRunCount; i++) {
			current = (int[])normalRuns.elementAt(i);
			offset = 0;
			// Alignment 0x11 is Graphics.HCENTER | Graphics.TOP; each row shifts left by half its
			// width so x becomes its centre, e.g. a 90-pixel row starts 45 pixels left of x.
			if(alignment == 0x11) offset = -widths[current[3]]/2;
			g.drawSubstring(text, current[0], current[1], x+offset+current[2], y + current[3]*yInc, 0);
		}
		g.setColor(alertColor);
		for(int i=0; i<alertRunCount; i++) {
			current = (int[])alertRuns.elementAt(i);
			offset = 0;
			if(alignment == 0x11) offset = -widths[current[3]]/2;
			g.drawSubstring(text, current[0], current[1], x+offset+current[2], y + current[3]*yInc, 0);
		}
	}
	
	void paintVisible(Graphics g, int x, int y, int yInc, int top, int height) {
		for(int j=0; j<normalRunCount; j++) {
			current = (int[])normalRuns.elementAt(j);
			// A run is drawn only while its baseline lies after top - yInc and before top +
			// height, so rows partly scrolled above top still show.
			if(y + current[3]*yInc > (top - yInc) && y + current[3]*yInc < top + height) {
				// Rows fully inside the window take normalColor and rows at the edges take
				// edgeColor; the 10 and 7 margins are applied against the same window.
				if(y + current[3]*yInc + 10 >= top && y + current[3]*yInc + 7 <= top + height)
					g.setColor(normalColor);
				else
					g.setColor(edgeColor);
				g.drawSubstring(text, current[0], current[1], x+current[2], y + current[3]*yInc, 0);
			}
		}
		g.setColor(alertColor);
		for(int j=0; j<alertRunCount; j++) {
			current = (int[])alertRuns.elementAt(j);
			if(y + current[3]*yInc > (top - yInc) && y + current[3]*yInc < top + height) {
				g.drawSubstring(text, current[0], current[1], x+current[2], y + current[3]*yInc, 0);
			}
		}
		g.setClip(0,0,240,320);
	}
	
	/**
	 * Uses the same window test and edge colouring as paintVisible, plus paintText's centring
	 * offset when alignment is 0x11.
	 */
	void paintVisibleAligned(Graphics g, int x, int y, int yInc, int top, int height, int alignment) {
		for(int j=0; j<normalRunCount; j++) {
			current = (int[])normalRuns.elementAt(j);
			if(y + current[3]*yInc > (top - yInc) && y + current[3]*yInc < top + height) {
				if(y + current[3]*yInc + 10 >= top && y + current[3]*yInc + 7 <= top + height)
					g.setColor(normalColor);
				else
					g.setColor(edgeColor);
				offset = 0;
				if(alignment == 0x11) offset = -widths[current[3]]/2;
				g.drawSubstring(text, current[0], current[1], x+offset+current[2], y + current[3]*yInc, 0);
			}
		}
		g.setColor(alertColor);
		for(int j=0; j<alertRunCount; j++) {
			current = (int[])alertRuns.elementAt(j);
			if(y + current[3]*yInc > (top - yInc) && y + current[3]*yInc < top + height) {
				offset = 0;
				if(alignment == 0x11) offset = -widths[current[3]]/2;
				g.drawSubstring(text, current[0], current[1], x+offset+current[2], y + current[3]*yInc, 0);
			}
		}
		g.setClip(0,0,240,320);
	}
	
	void paintRow(Graphics g, int x, int y, int row) {
		// The breaks below rely on runs being stored in row order, so scanning stops at the first
		// run of a later row.
		if(row >= rowCount) return;
		g.setColor(normalColor);
		for(int j=0; j<normalRunCount; j++) {
			current = (int[])normalRuns.elementAt(j);
			if(current[3] == row) {
				g.drawSubstring(text, current[0], current[1], x+current[2], y, 0);
			} else if(current[3] > row) {
				break;
			}
		}
		g.setColor(alertColor);
		for(int j=0; j<alertRunCount; j++) {
			current = (int[])alertRuns.elementAt(j);
			if(current[3] == row) {
				g.drawSubstring(text, current[0], current[1], x+current[2], y, 0);
			} else if(current[3] > row) {
				break;
			}
		}
	}
	
	void paintRowClipped(Graphics g, int x, int y, int row, int shownChars) {
		if(row >= rowCount) return;
		g.setColor(normalColor);
		for(int j=0; j<normalRunCount; j++) {
			current = (int[])normalRuns.elementAt(j);
			if(current[3] > row)
				break;
			if(current[3] == row) {
				// bounds[0][row] is the first text index of the row, so shownChars counts characters
				// revealed from the row start; runs that begin past that point are not drawn yet.
				if(current[0] > bounds[0][row] + shownChars) {
					break;
				} else if(current[0]+current[1] - bounds[0][row] > shownChars) {
					// Draws only the revealed prefix: with a row starting at index 10, shownChars
					// 5 and a run {12, 6, ...}, 12 + 6 - 10 = 8 exceeds 5, so 10 + 5 - 12 = 3
					// characters are drawn. Positions are text indices, so a '#' marker inside the
					// row also counts toward shownChars.
					g.drawSubstring(text, current[0], bounds[0][row] + shownChars - current[0], x+current[2], y, 0);
				} else {
					g.drawSubstring(text, current[0], current[1], x+current[2], y, 0);
				}
				
			}
		}
		g.setColor(alertColor);
		for(int j=0; j<alertRunCount; j++) {
			current = (int[])alertRuns.elementAt(j);
			if(current[3] > row)
				break;
			if(current[3] == row) {
				if(current[0] > bounds[0][row] + shownChars) {
					break;
				} else if(current[0]+current[1] - bounds[0][row] > shownChars) {
					g.drawSubstring(text, current[0], bounds[0][row] + shownChars - current[0], x+current[2], y, 0);
				} else {
					g.drawSubstring(text, current[0], current[1], x+current[2], y, 0);
				}
			}
		}
	}
	
	// '/' starts a new row, '#' switches between normal and alert-coloured segments
	void layout() {
		int runX = 0;
		int i = 0;
		// Scanning begins at this.start, so characters before it are never laid out. start and end
		// are the open run's first index and the scan position. width is the pixel width used on
		// the current row so far, and runX is where the open run begins on that row.
		int start = this.start;
		int end = this.start;
		int width = 0;
		this.normalRuns.removeAllElements();
		this.alertRuns.removeAllElements();
		int length = this.text.length();
		rowCount = 0;
		normalRunCount = 0;
		boolean alertMode = false;
		alertRunCount = 0;
		runX = 0;
		while(true) {
			if(!alertMode) {
				if(end < length) {
					if(this.text.charAt(end) == '/') {
						this.normalRuns.addElement(new int[]{start, end-start, runX, rowCount});
						++rowCount;
						normalRunCount++;
						start = end + 1;
						// end = start - 1 lets the ++end below land on the first character after
						// the marker.
						end = start-1;
						width = 0;
						runX = 0;
					} else if(this.text.charAt(end) == '#') {
						this.normalRuns.addElement(new int[]{start, end-start, runX, rowCount});
						normalRunCount++;
						start = end + 1;
						end = start-1;
						alertMode = true;
						// width is not reset on '#', so the next run starts where this one ended.
						// For "ab#cd#e" with 6-pixel characters this gives runs {0,2,0,0} normal,
						// {3,2,12,0} alert and {6,1,24,0} normal, all on row 0.
						runX = width;
					} else {
						int currentWidth;
						// A character that would pass maxWidth closes the run before it, and the
						// next row begins with that same character, since start = end and the
						// following ++end revisits it.
						if(width + (currentWidth = this.font.charWidth(this.text.charAt(end))) > this.maxWidth) {
							this.normalRuns.addElement(new int[]{start, end-start, runX, rowCount});
							++rowCount;
							normalRunCount++;
							start = end;
							end = start-1;
							width = 0;
							runX = 0;
						} else {
							width += currentWidth;
						}
					}
					++end;
					continue;
				}
				// Reaching the end of the text closes the open run even when it is empty, so the
				// last row is always counted.
				this.normalRuns.addElement(new int[]{start, length-start, runX, rowCount});
				++rowCount;
				normalRunCount++;
				break;
			}
			if(end < length) {
				if(this.text.charAt(end) == '/') {
					this.alertRuns.addElement(new int[]{start, end-start, runX, rowCount});
					++rowCount;
					alertRunCount++;
					start = end + 1;
					end = start-1;
					width = 0;
					runX = 0;
				} else if(this.text.charAt(end) == '#') {
					this.alertRuns.addElement(new int[]{start, end-start, runX, rowCount});
					alertRunCount++;
					start = end + 1;
					end = start-1;
					runX = width;
					alertMode = false;
				} else {
					int currentWidth;
					if(width + (currentWidth = this.font.charWidth(this.text.charAt(end))) > this.maxWidth) {
						this.alertRuns.addElement(new int[]{start, end-start, runX, rowCount});
						++rowCount;
						alertRunCount++;
						start = end;
						end = start-1;
						width = 0;
						runX = 0;
					} else {
						width += currentWidth;
					}
				}
				++end;
				continue;
			}
			this.alertRuns.addElement(new int[]{start, length-start, runX, rowCount});
			++rowCount;
			alertRunCount++;
			break;
		}
		this.bounds = new int[2][rowCount];
		// A row's start is the smallest start index among its runs, with 0 meaning not yet set.
		// Both loops begin at index 1, and row 0's start is set to this.start afterwards.
		for(i = 1; i < normalRunCount; ++i) {
			if(this.bounds[0][((int[])this.normalRuns.elementAt(i))[3]] > ((int[])this.normalRuns.elementAt(i))[0] || this.bounds[0][((int[])this.normalRuns.elementAt(i))[3]] == 0) {
				this.bounds[0][((int[])this.normalRuns.elementAt(i))[3]] = ((int[])this.normalRuns.elementAt(i))[0];
			}
		}
		for(i = 1; i < alertRunCount; ++i) {
			if(this.bounds[0][((int[])this.alertRuns.elementAt(i))[3]] > ((int[])this.alertRuns.elementAt(i))[0] || this.bounds[0][((int[])this.alertRuns.elementAt(i))[3]] == 0) {
				this.bounds[0][((int[])this.alertRuns.elementAt(i))[3]] = ((int[])this.alertRuns.elementAt(i))[0];
			}
		}
		this.bounds[0][0] = this.start;
		this.widths = new int[rowCount];
		for(i = 0; i < normalRunCount; ++i) {
			// A run's end measured from its row start is its index plus count minus
			// bounds[0][row], which counts any '#' markers in between. widths adds each run's
			// substringWidth and feeds the centring offset of the aligned paints.
			if(this.bounds[1][((int[])this.normalRuns.elementAt(i))[3]] < ((int[])this.normalRuns.elementAt(i))[0] + ((int[])this.normalRuns.elementAt(i))[1] - this.bounds[0][((int[])this.normalRuns.elementAt(i))[3]]) {
				this.bounds[1][((int[])this.normalRuns.elementAt(i))[3]] = ((int[])this.normalRuns.elementAt(i))[0] + ((int[])this.normalRuns.elementAt(i))[1] - this.bounds[0][((int[])this.normalRuns.elementAt(i))[3]];
			}
			this.widths[((int[])this.normalRuns.elementAt(i))[3]] += this.font.substringWidth(this.text, ((int[])this.normalRuns.elementAt(i))[0], ((int[])this.normalRuns.elementAt(i))[1]);
		}
		for(i = 0; i < alertRunCount; ++i) {
			if(this.bounds[1][((int[])this.alertRuns.elementAt(i))[3]] < ((int[])this.alertRuns.elementAt(i))[0] + ((int[])this.alertRuns.elementAt(i))[1] - this.bounds[0][((int[])this.alertRuns.elementAt(i))[3]]) {
				this.bounds[1][((int[])this.alertRuns.elementAt(i))[3]] = ((int[])this.alertRuns.elementAt(i))[0] + ((int[])this.alertRuns.elementAt(i))[1] - this.bounds[0][((int[])this.alertRuns.elementAt(i))[3]];
			}
			this.widths[((int[])this.alertRuns.elementAt(i))[3]] += this.font.substringWidth(this.text, ((int[])this.alertRuns.elementAt(i))[0], ((int[])this.alertRuns.elementAt(i))[1]);
		}
	}
	
}
