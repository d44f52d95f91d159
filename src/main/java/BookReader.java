/*
 * Displays bundled chapter text as a paged reader with a chapter menu and an options overlay,
 * drawn onto a GameCanvas, with settings and bookmarks kept in the record store under "DMMQBOOK".
 * handleKey routes each key to menuKey, readingKey or optionKey by mode and repaints when the key
 * was handled, and paintState draws the matching screen. Opening a chapter loads its text, builds
 * bookmark labels and calls setFontAndPaginate, which sizes the rows and calls layoutFrom to fill
 * lineSpans with one start and length pair per visible row. Scrolling then shifts lineSpans one
 * row at a time through scrollDown and scrollUp rather than laying out again, and paintReading
 * draws whatever lineSpans holds. savedData is written to the record store only when the menu is
 * left with the right soft key.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BookReader{

	// 冊子
	// 紙張 與 墨水
	final int screenWidth;
	final int screenHeight;
	Font textFont;
	final Font smallFont;

	// 用來放比較大、比較小的Font
	final Font plainFont;
	final Font largeFont;

	final char NEWLINE = '\n';
	int lineHeight;
	int backgroundColor;
	int textColor;
	int lineCount;
	final int textX;
	final int textY;
	final int textWidth;
	final int textHeight;
	int pageStartOffset;
	boolean unusedFlag;

	// 程式狀態
	final int MODE_MENU = 1; // 選單
	final int MODE_READ = 2; // 閱讀
	final int MODE_OPTIONS = 3; // 進入選項
	int mode = MODE_MENU;

	int[][] lineSpans;
	String bookText;
	int bookLength;
	// font, text color and background, then three bookmarks per chapter, then an initialized flag
	int[] savedData;
	int maxOptionRows = 5;
	int initialOption = 0;

	// 美工、座標 ＆ 其他
	GameCanvas canvas;
	int popupX;
	int listY;
	int rowGap;
	int listHeight;
	int menuLabelCount;
	int rowHeight;
	int itemWidth;
	int lineLength;
	int popupHeight;
	int optionWidth;
	int popupY;
	int lineStart;
	/**
	 * Each entry is passed to paintModules as the label of one chapter row, so the array length
	 * sets the chapter count, which in turn sets the saved record's size.
	 */
	int[] chapterLabelModules = new int[] { 69, 70, 71, 72, 73, 74 };
	final int menuCount = chapterLabelModules.length;
	/**
	 * Chapters at or past this index cannot be opened from the menu and get module 57 drawn on
	 * their row; it equals the chapter count here, so every row is enabled.
	 */
	int enabledItemCount = chapterLabelModules.length;
	/**
	 * Menu cursor, which also picks the chapter whose bookmark slots optionKey reads and writes
	 * while reading.
	 */
	int selectedChapter;
	
	/**
	 * Focused row of the options list: 0 font, 1 text colour, 2 background, 3 set a bookmark, 4
	 * jump to a bookmark, as handled in optionKey.
	 */
	int focusedItem;
	int reservedInt;
	int spareInt;

	public BookReader( GameCanvas c) {

		canvas = c;
		screenWidth = canvas.screenWidth;
		screenHeight = canvas.screenHeight;
		// Width of the popup for the two bookmark rows; bookmark labels are cut to 35 pixels less
		// than this, for example 133 and 98 on a 240-wide screen.
		optionWidth = screenWidth - 107;

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		
		// 全域字體
		fonts = new Font[] {
				 largeFont,
				 plainFont,
				 smallFont
		};
		

		// 儲存的資料
		savedData =	XConnection.bytesToInts(	XConnection.loadRecord("DMMQBOOK"), 
												3 
												+ menuCount * 3 
												+ 1
												);
		// The final slot is the initialised flag, set only when the menu is left; while it is 0
		// the defaults are font index 2 (small), text colour index 0 and background index 1.
		if ( savedData[3 + menuCount * 3] == 0 ) {
			savedData[0] = 2;
			savedData[1] = 0;
			savedData[2] = 1;
		}
		// fonts is assigned above, and textColors, backgroundColors and selectedOptions are field
		// initialisers, which run before this constructor body, so all of them are ready here.
		textFont = fonts[savedData[0]];
		textColor = textColors[savedData[1]];
		backgroundColor = backgroundColors[savedData[2]];
		selectedOptions[0] = savedData[0];
		selectedOptions[1] = savedData[1];
		selectedOptions[2] = savedData[2];

		textWidth = screenWidth - 10;
		// Centres the text column, which leaves a 5-pixel margin on each side.
		textX = (screenWidth - textWidth) >> 1;
		textY = 6;
		// The 28 pixels are the bottom bar that paintReading separates with a divider; for a
		// 220-pixel-high screen this leaves 184 pixels of text area.
		textHeight = screenHeight - textY - 28 - 2;
		
		menuLabels = GameText.menuLabels;
		optionLabels = GameText.categoryOptions;
	}

	protected void paintState(Graphics g) {
		switch (mode) {
		case MODE_MENU:
			paintMenu(g);
			break;
		case MODE_READ:
			paintReading(g);
			break;
		case MODE_OPTIONS:
			paintOptions(g);
			break;
		}
	}

	void paintMenu(Graphics g) {

		// On a 176-wide screen the menu fills the display, so no backdrop behind the centred area
		// is needed.
		if ( this.screenWidth != 176 ) {
			if ( canvas.lastStateId == 0 ) {
				// 整個畫面
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (canvas.menuBackImage != null)
					g.drawImage(canvas.menuBackImage, 0, this.screenHeight,
							Graphics.BOTTOM | Graphics.LEFT);
			} else {
				canvas.drawGame(g);
			}
		}

		canvas.offsetX = 0;
		canvas.areaY = 0;
		canvas.areaWidth = this.screenWidth;
		canvas.areaHeight = this.screenHeight;
		
		if ( canvas.screenWidth != 176 ) {
			canvas.areaWidth = 176;
			canvas.areaHeight = 220;
			if ( XConnection.wideScreen )
				canvas.areaHeight = 190;
				
			// On screens other than 176 wide, the menu is drawn in a centred 176x220 area, or
			// 176x190 when wideScreen is set. areaY holds that area's top offset.
			canvas.offsetX = (this.screenWidth - canvas.areaWidth) >> 1;
			canvas.areaY = (this.screenHeight - canvas.areaHeight) >> 1;
	
			g.setClip(canvas.offsetX, canvas.areaY, 
					canvas.areaWidth, canvas.areaHeight);
		}
		
		// 背景
		if ( canvas.backgroundImage == null ){
			g.setColor(0x8e5f44);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			g.drawImage(canvas.backgroundImage, (screenWidth >> 1), (screenHeight >> 1), 
						Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setFont(smallFont);

		rowHeight = 22;
		itemWidth = 120;
		rowGap = 4;
		// The title row plus six rows of 22 pixels and five gaps of 4 pixels take 178 pixels, so
		// on a 220-high screen the list starts at (220 - 178) / 2 = 21.
		listY = (screenHeight - ((rowHeight + rowGap) + 
				(chapterLabelModules.length) * rowHeight + (chapterLabelModules.length - 1) * rowGap)) >> 1;

		// 繪製標題
		if ( XConnection.flagJ )
			XConnection.drawOutlinedString(g, 
											"\u300a游戏小说\u300b",
											0xffffff, 
											0x0, 
											(screenWidth >> 1), 
											listY, 
											Graphics.TOP | Graphics.HCENTER, 
											1
												);
		else 
			canvas.commonWidget.paintModules(g, (screenWidth >> 1), 
										listY + 5,
										68);
		
		
		listY += (rowHeight + rowGap);
		// 繪製游標
		g.setColor(0xf1c86c);
		// The outline is 124 pixels wide against 120-pixel rows, so it overhangs the selected row
		// by 2 pixels on each side.
		g.drawRoundRect(
				(screenWidth >> 1) - 62, 
				listY - 2 + selectedChapter * (rowHeight + rowGap), 
				itemWidth + 4, 
				rowHeight + 3,
				8, 
				8);

		for (int i = 0; i < menuCount; i++) {
			// 繪製選單底色
			g.setColor(0x3a271b);
			g.fillRoundRect(
					(screenWidth >> 1) - (itemWidth >> 1), 
					listY, 
					itemWidth, 
					rowHeight,
					8, 
					8);
			if ( i >= this.enabledItemCount ) 
				canvas.commonWidget.paintModules(g, 
										(screenWidth >> 1) + (itemWidth >> 1) - 12, 
										listY + 4,
										57);
			// 顯示選項文字
			canvas.commonWidget.paintModules(g, 
					(screenWidth >> 1), 
					listY + 10, 
					chapterLabelModules[i]);
			listY += (rowHeight + rowGap);
		} // for( reading choices )

		// 左右選單
		canvas.commonWidget.paintModules(g, 
				4, 
				screenHeight - 4, 
				19);
		canvas.commonWidget.paintModules(g, 
				screenWidth - 4, 
				screenHeight - 4, 
				16);
		
		canvas.drawPanel(g, canvas.offsetX, canvas.areaY, 
							canvas.areaWidth, canvas.areaHeight, 
							false);
	}

	void paintReading(Graphics g) {
		// Background choice 0 skips this fill, so the full-screen background image or brown fill
		// is what shows behind the text.
		if ( selectedOptions[2] != 0 ) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// With this clip the background drawn next only touches the 28-pixel bottom bar, so
			// the page area keeps the chosen background colour.
			g.setClip(0, screenHeight - 28, screenWidth, 28);
		}
		
		// 繪製背景
		if ( canvas.backgroundImage == null ){
			g.setColor(0x8e5f44);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			g.drawImage(canvas.backgroundImage, (screenWidth >> 1), (screenHeight >> 1), 
						Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		g.setFont(textFont);
		g.setClip(textX, textY, textWidth, textHeight);
		g.setColor(textColor);

		// 繪製文字
		for (int i = 0; i < lineCount; i++) {
			// Rows that layoutFrom left unfilled are {0, 0}; the adjustment below turns them into
			// a length of -1, so they are never drawn.
			lineStart = lineSpans[i][0];
			lineLength = lineSpans[i][1];

			// The character at index 0 of the chapter is never drawn: a row starting there is
			// drawn from index 1, one character shorter.
			if (lineStart == 0) {
				lineStart = 1;
				lineLength -= 1;
			}

			// 處理無用字元
			for (int idx = (lineStart + lineLength) - 1; idx >= lineStart; idx--) {
				if (bookText.charAt(idx) == NEWLINE || bookText.charAt(idx) == '\r') {
					lineLength -= 1;
				}
			} // processing NEWLINE in lineSpans

			if ( lineLength > 0 ) {
				// Rows are anchored at their bottom edge, so row i sits on the baseline textY + (i
				// + 1) * lineHeight.
				g.drawSubstring(
						bookText, 
						lineStart, 
						lineLength, 
						textX, 
						textY + (i + 1) * lineHeight, 
						Graphics.BOTTOM | Graphics.LEFT);
			}
		} // for( drawing lines )

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(smallFont);
		g.setColor(0xffffff);
		
		// 繪製選項
		if ( mode == MODE_READ) {
			canvas.commonWidget.paintModules(g, 
					4, 
					screenHeight - 4, 
					58); 
		}

		canvas.commonWidget.paintModules(g, 
				screenWidth - 4, 
				screenHeight - 4, 
				16);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		canvas.drawPanel(g, 0, 0, 
				screenWidth, 
				screenHeight, 
				false);
		
		canvas.drawDivider(g, 0, screenHeight - 28, screenWidth);
		if ( XConnection.touchEnabled ) {
			canvas.commonWidget.paintModules(g, 
					(screenWidth >> 1) - 12, 
					screenHeight - 16, 
					50);
			canvas.commonWidget.paintModules(g, 
					(screenWidth >> 1) + 12, 
					screenHeight - 10, 
					51);
		}
		
		
	}// PAINT

	String[] menuLabels;
	String[][] optionLabels;
	int[] selectedOptions = new int[] {
			0,
			0,
			0,
			0,
			0,
	};
	
	Font[] fonts;
	int unusedSize;
	int[] optionCursors = new int[] {
			0,
			0,
			0,
			0,
			0,
	};
	int[] textColors = new int[] {
			0xffffff,
			0x000000,
			0xff0000,
			0x00ff00,
			0x0000ff,
	};
	int[] backgroundColors = new int[] {
			0x00ff00,
			0x00000b,
			0xfffffe,
			0x808080,
			0xff0000,
	};
	void paintOptions( Graphics g ) {
		
		g.setFont(smallFont);

		// The options list and popup are drawn over the reading page as it currently stands.
		paintReading(g);

		// 繪製選單
		menuLabelCount = menuLabels.length;
		rowGap = 20;
		itemWidth = 72;
		listHeight = menuLabelCount * rowGap + 2;
		// The list is anchored to the bottom: with five labels it is 5 * 20 + 2 = 102 high, and on
		// a 220-high screen it starts at y = 116.
		listY = (screenHeight - listHeight - 2);
		popupX = 0;
		
		g.setColor(0x3a271b);
		g.fillRect(0, listY, itemWidth, listHeight);
		
		g.setColor(0x3a3c3a);
		g.drawRect(0, listY, itemWidth, listHeight);

		// The inner rows are inset by 1 pixel inside the border just drawn.
		listY++;
		popupX = 1;
		listHeight -= 2;
		itemWidth -= 2;
		
		if ( !editingOption )
			canvas.commonWidget.paintModules(g, popupX + itemWidth, 
										listY + focusedItem * rowGap + 10, 
										7);
		
		for (int i = 0; i < menuLabelCount; i++) {
			// 繪製文字
			if (i == focusedItem) {
				XConnection.drawOutlinedString(g, 
						menuLabels[i], 
						0xffffff,
						0x0, 
						popupX + (itemWidth >> 1),
						listY + i * rowGap + 2, 
						Graphics.TOP | Graphics.HCENTER, 1);
			} else {
				XConnection.drawOutlinedString(g, 
						menuLabels[i], 
						0x694831,
						0x0, 
						popupX + (itemWidth >> 1),
						listY + i * rowGap + 2, 
						Graphics.TOP | Graphics.HCENTER, 1);
			}

			g.setColor(0xf1c86c);
			g.drawRect(popupX, listY + i * rowGap, itemWidth, rowGap);
		}

		if (editingOption) {
			popupX = itemWidth + 2;
			
			// Both bookmark rows list text excerpts, so their popup gets the wider optionWidth;
			// the other popups are 80 pixels wide.
			if ( focusedItem == 3 || focusedItem == 4 )
				itemWidth = optionWidth;
			else
				itemWidth = 80;
			// Undoes the inset so that the popup's top edge lines up with the focused row's outer
			// edge.
			listY--;
			popupHeight = optionLabels[focusedItem].length * rowGap + 2;
			popupY = listY + focusedItem * rowGap;
			// A popup that would run past the bottom is moved up so that its bottom meets the
			// focused row's bottom: for row 4 at y = 196 with three options (62 high), the top
			// becomes 196 + 20 - 62 + 2 = 156.
			if (popupY + popupHeight > screenHeight)
				popupY = popupY + rowGap - popupHeight + 2;

			g.setColor(0x3a271b);
			g.fillRect(popupX, popupY, itemWidth, popupHeight);
			
			g.setColor(0x3a3c3a);
			g.drawRect(popupX, popupY, itemWidth, popupHeight);

			popupX++;
			itemWidth -= 2;
			popupY++;
			popupHeight -= 2;

			g.setColor(0xffffff);
			// The filled square with module 59 marks the value in effect, while module 7 below
			// marks the cursor, which can differ until fire is pressed.
			g.fillRect(popupX + 10, popupY
					+ selectedOptions[focusedItem] * rowGap + 5, 10, 10);
			canvas.commonWidget.paintModules(g, popupX + 15, 
					popupY + selectedOptions[focusedItem] * rowGap + 10, 
					59);
			
			canvas.commonWidget.paintModules(g, popupX + itemWidth, 
					popupY + optionCursors[focusedItem] * rowGap + 10, 
					7);
			
			for (int i = 0; i < optionLabels[focusedItem].length; i++) {
				// 繪製文字
				if ( focusedItem == 3 || focusedItem == 4 ) {
					if (optionCursors[focusedItem] == i) {
						XConnection.drawOutlinedString(g, optionLabels[focusedItem][i], 0xffffff, 0x0, 
								popupX  + 30,
								popupY + i * rowGap + 2, 0, 1);
					} else {
						XConnection.drawOutlinedString(g, optionLabels[focusedItem][i], 0x694831, 0x0, 
								popupX  + 30,
								popupY + i * rowGap + 2, 0, 1);
					}
				} else {
					if (optionCursors[focusedItem] == i) {
						XConnection.drawOutlinedString(g, optionLabels[focusedItem][i], 0xffffff, 0x0, 
								popupX + 20 + ((itemWidth - 20)  >> 1),
								popupY + i * rowGap + 2, 
								Graphics.TOP | Graphics.HCENTER, 1);
					} else {
						XConnection.drawOutlinedString(g, optionLabels[focusedItem][i], 0x694831, 0x0, 
								popupX + 20  + ((itemWidth - 20)  >> 1),
								popupY + i * rowGap + 2, 
								Graphics.TOP | Graphics.HCENTER, 1);
					}
				}

				// 繪製文字方框
				g.setColor(0x000000);
				g.drawRect(popupX + 10, popupY + i * rowGap + 5, 10, 10);
				g.setColor(0xf1c86c);
				g.drawRect(popupX, popupY + i * rowGap, itemWidth, rowGap);
			} // for( reading choices )
		} // if( showing popup )
	} // paintOptions

	protected void handleKey(int keyState) {
		// 任何按鍵會強迫畫面重畫，但 未定義 的按鍵將不執行任何事
		keyHandled = true;
		switch (mode) {
		case MODE_MENU:
			menuKey(keyState);
			break;
		case MODE_READ:
			readingKey(keyState);
			break;
		case MODE_OPTIONS:
			optionKey(keyState); // includes popup key state
			break;
		} // switching mode
		if (keyHandled) {
			canvas.repaint();
		}
	} // key

	boolean keyHandled;

	void menuKey(int keyState) {
		switch (keyState) {
		case XConnection.keyLeftSoftCode:
		case XConnection.keyFireCode:
		case Canvas.KEY_NUM5:
			// Up and down also stop on disabled rows, so this check keeps those chapters from
			// opening.
			if ( selectedChapter < this.enabledItemCount) {
				// read txt
				bookText = readTextResource("book/chapter_" + selectedChapter);
				bookLength = bookText.length();
				
				// Builds the label for each of the chapter's three bookmarks and writes it into
				// both bookmark option lists, so rows 3 and 4 show the same entries.
				for ( int idx = 0; idx < 3; idx++ ) {
					int idxPageStart = savedData[3 + 3 * selectedChapter + idx];
					
					if ( idxPageStart == 0 ) {
						if ( XConnection.traditionalChinese )
							optionLabels[3][idx] = optionLabels[4][idx] = "開篇";
						else
							optionLabels[3][idx] = optionLabels[4][idx] = "开篇";
						continue;
					}
					
					// Skips line breaks and spaces so that the label starts with visible text.
					while ( idxPageStart < bookLength 
							&& (this.bookText.charAt(idxPageStart) == '\r' || this.bookText.charAt(idxPageStart) == '\n' || this.bookText.charAt(idxPageStart) == ' ')) {
						idxPageStart++;
					}
					// An offset at or past the last character, or a chapter shorter than 3
					// characters, gets the ending label instead of an excerpt.
					if ( idxPageStart >= bookLength - 1 || bookLength < 3 ) {
						if ( XConnection.traditionalChinese )
							optionLabels[3][idx] = optionLabels[4][idx] = "結尾";
						else
							optionLabels[3][idx] = optionLabels[4][idx] = "结尾";
						continue;
					}
					int offset = 1;
					int ellipsesWidth = this.textFont.stringWidth("\u2026");
					// The ellipsis is appended only on 240-wide screens, so only there is its
					// width kept free.
					if ( screenWidth != 240 )
						ellipsesWidth = 0;
					// Grows the excerpt one character at a time; offset is its length, and the
					// character at idxPageStart + offset - 1 is the last one included. It stops at
					// the end of the text, at a line break (which is dropped), or when the width
					// passes the limit (the overflowing character is dropped).
					while ( true ) {
						if ( idxPageStart + offset >= bookLength ) {
							optionLabels[3][idx] = optionLabels[4][idx] = this.bookText.substring(idxPageStart);
							break;
						} else if ( this.bookText.charAt(idxPageStart + offset - 1) != '\n'
								&& this.bookText.charAt(idxPageStart + offset - 1) != '\r' ) {
							if ( this.textFont.substringWidth(this.bookText, idxPageStart, offset) 
									> optionWidth - 35 - ellipsesWidth ) {
								offset--;
								if ( screenWidth == 240 )
									optionLabels[3][idx] = optionLabels[4][idx] = this.bookText.substring(idxPageStart, idxPageStart + offset) + "\u2026";
								else
									optionLabels[3][idx] = optionLabels[4][idx] = this.bookText.substring(idxPageStart, idxPageStart + offset);
								break;
							} 
						} else {
							offset--;
							if ( screenWidth == 240 )
								optionLabels[3][idx] = optionLabels[4][idx] = this.bookText.substring(idxPageStart, idxPageStart + offset) + "\u2026";
							else
								optionLabels[3][idx] = optionLabels[4][idx] = this.bookText.substring(idxPageStart, idxPageStart + offset);
							break;
						}
						offset++;
					}
				}

				// Every chapter opens at its first page; bookmarks only take effect through the
				// jump option.
				pageStartOffset = 0;
				setFontAndPaginate(this.textFont, pageStartOffset);
				mode = MODE_READ;
			}
			break;
		case XConnection.keyUpCode:
		case Canvas.KEY_NUM2:
			selectedChapter--;
			if (selectedChapter < 0)
				selectedChapter = menuCount - 1;
			break;
		case XConnection.keyDownCode:
		case Canvas.KEY_NUM8:
			selectedChapter++;
			if (selectedChapter >= menuCount)
				selectedChapter = 0;
			break;
		case XConnection.keyRightSoftCode:

			// Marks the record as initialised so that the next construction keeps the saved
			// settings instead of the defaults.
			savedData[3 + menuCount * 3] = 1;
			XConnection.saveRecord(XConnection.intsToBytes(savedData), "DMMQBOOK");

			// Drops the chapter text before changing state so that it can be collected.
			bookText = null;
			System.gc();
			// 返回上一個畫面
			canvas.changeState(canvas.lastStateId);
			break;
		default:
			keyHandled = false;
		}
	}

	void setFontAndPaginate(Font font, int pageOffset) {

		textFont = font;
		// The 4 extra pixels are row spacing.
		lineHeight = textFont.getHeight() + 4;
		// Rounds up so that a partly visible last row is laid out too: textHeight 184 with
		// lineHeight 20 gives 10 rows, the last one clipped.
		lineCount = ((textHeight + lineHeight - 1) / lineHeight);
		// An offset at or past the end sets bookLength to 0, so layoutFrom fills no rows; menuKey
		// sets the length again when a chapter is opened.
		if (pageOffset >= bookLength)
			bookLength = 0;
		layoutFrom(pageOffset);
	}

	void readingKey(int keyState) {
		switch (keyState) {
		case XConnection.keyRightSoftCode:
			mode = MODE_MENU;
			break;
		case XConnection.keyLeftSoftCode:
			focusedItem = 0;
			mode = MODE_OPTIONS;
			break;
		case XConnection.keyDownCode:
			scrollDown();
			break;
		case XConnection.keyUpCode:
			scrollUp();
			break;
		case Canvas.KEY_NUM8:
			// Paging moves by the number of fully visible rows, so a clipped last row becomes the
			// new top row: 184 % 20 != 0 gives 9 single-row scrolls for 10 rows, while an exact
			// fit moves all lineCount rows.
			int extra = 1;
			if ( this.textHeight % this.lineHeight == 0 )
				extra = 0;
			// screen goes down
			for (int idx = (lineCount - 1) - extra; idx > -1; idx--) {
				scrollDown();
			}
			break;
		case Canvas.KEY_NUM2:
			extra = 1;
			if ( this.textHeight % this.lineHeight == 0 )
				extra = 0;
			// screen goes up
			for (int idx = (lineCount - 1) - extra; idx > -1; idx--) {
				scrollUp();
			}
			break;
		default:
			keyHandled = false;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	boolean editingOption;
	
	// ////////////////////////////////////////////////////////////////////////
	void optionKey(int keyState) {
		switch (keyState) {
		case XConnection.keyFireCode:
		case Canvas.KEY_NUM5:
			if (editingOption) {
				// A font change lays the page out again from the current top row, so the reading
				// position survives the new row width and height.
				if (selectedOptions[focusedItem] != optionCursors[focusedItem]) {
					switch ( focusedItem ) {
					case 0:
						setFontAndPaginate(fonts[ optionCursors[focusedItem] ], 
								this.lineSpans[0][0]);
						break;
					case 1:
						textColor = textColors[ optionCursors[focusedItem] ];
						break;
					case 2:
						backgroundColor = backgroundColors[ optionCursors[focusedItem] ];
						break;
					}
				} 

				switch ( focusedItem ) {
				case 3: // 更改書籤
					// Saves the current top row's start offset in the bookmark slot under the
					// cursor.
					savedData[3 + selectedChapter * 3 + optionCursors[focusedItem]] 
					                                   = this.lineSpans[0][0];
					int idxPageStart = savedData[3 + selectedChapter * 3 + optionCursors[focusedItem]];
					
					// A page starting at 0 is stored as 1, because 0 marks an empty bookmark and
					// would be shown with the opening label.
					if ( idxPageStart == 0 ) {
						savedData[3 + selectedChapter * 3 + optionCursors[focusedItem]] = 1;
						idxPageStart = 1;
					}

					// Rebuilds the label for the slot just set, in the same way menuKey does when
					// a chapter is opened.
					while ( idxPageStart < this.bookText.length() 
							&& (this.bookText.charAt(idxPageStart) == '\r' || this.bookText.charAt(idxPageStart) == '\n' || this.bookText.charAt(idxPageStart) == ' ')) {
						idxPageStart++;
					}
					if ( idxPageStart >= bookLength - 1 || bookLength < 3 ) {
						if ( XConnection.traditionalChinese )
							optionLabels[3][optionCursors[focusedItem]] = optionLabels[4][optionCursors[focusedItem]] = "結尾";
						else
							optionLabels[3][optionCursors[focusedItem]] = optionLabels[4][optionCursors[focusedItem]] = "结尾";
						break;
					}
					int offset = 1;
					int ellipsesWidth = this.textFont.stringWidth("\u2026");
					if ( screenWidth != 240 )
						ellipsesWidth = 0;
					while ( true ) {
						if ( idxPageStart + offset >= bookLength ) {
							optionLabels[3][optionCursors[focusedItem]] 
							               = optionLabels[4][optionCursors[focusedItem]] 
							                                 = this.bookText.substring(idxPageStart);
							break;
						} else if ( this.bookText.charAt(idxPageStart + offset - 1) != '\n'
								&& this.bookText.charAt(idxPageStart + offset - 1) != '\r' ) {
							if ( this.textFont.substringWidth(this.bookText, idxPageStart, offset) 
									> optionWidth - 35 - ellipsesWidth ) {
								offset--;
								if ( screenWidth == 240 )
									optionLabels[3][optionCursors[focusedItem]] 
									                = optionLabels[4][optionCursors[focusedItem]] 
									                                  = this.bookText.substring(idxPageStart, idxPageStart + offset) + "\u2026";
								else
									optionLabels[3][optionCursors[focusedItem]] 
									                = optionLabels[4][optionCursors[focusedItem]] 
									                                  = this.bookText.substring(idxPageStart, idxPageStart + offset);
								break;
							} 
						} else {
							offset--;
							if ( screenWidth == 240 )
								optionLabels[3][optionCursors[focusedItem]] 
								                = optionLabels[4][optionCursors[focusedItem]] 
								                                  = this.bookText.substring(idxPageStart, idxPageStart + offset) + "\u2026";
							else
								optionLabels[3][optionCursors[focusedItem]] 
								                = optionLabels[4][optionCursors[focusedItem]] 
								                                  = this.bookText.substring(idxPageStart, idxPageStart + offset);
							break;
						}
						offset++;
					}
					break;
				case 4: // 跳轉
					// An empty bookmark holds 0, so jumping to it lays out from the start of the
					// chapter.
					if (this.lineSpans[0][0] 
					                     != savedData[3 + selectedChapter * 3 + optionCursors[focusedItem]])
						setFontAndPaginate(this.textFont, 
								savedData[3 + selectedChapter * 3 + optionCursors[focusedItem]]);
					editingOption = false;
					mode = MODE_READ;
					break;
				} 

				// Rows 3 and 4 store their cursor here too, so their popups mark the last bookmark
				// that was set or jumped to.
				selectedOptions[focusedItem] = optionCursors[focusedItem];
				
				// The settings only reach the record store when the menu is left with the right
				// soft key.
				savedData[0] = selectedOptions[0];
				savedData[1] = selectedOptions[1];
				savedData[2] = selectedOptions[2];
			} else {
				// Opening the popup with fire puts its cursor on the first entry, whereas the
				// right key in the case below keeps the previous cursor.
				optionCursors[focusedItem] = 0;
				editingOption = true;
			}
			break;
		case XConnection.keyRightSoftCode:
		case XConnection.keyLeftSoftCode:
			if (editingOption) {
				editingOption = false;
			} else {
				mode = MODE_READ;
			}
			break;
		case XConnection.keyUpCode:
		case Canvas.KEY_NUM2:
			if (editingOption) {
				optionCursors[focusedItem]--;
				if (optionCursors[focusedItem] < 0)
					optionCursors[focusedItem] = optionLabels[focusedItem].length - 1;
			} else {
				focusedItem--;
				if (focusedItem < 0)
					focusedItem = menuLabels.length - 1;
			}
			break;
		case XConnection.keyDownCode:
		case Canvas.KEY_NUM8:
			if (editingOption) {
				optionCursors[focusedItem]++;
				if (optionCursors[focusedItem] >= optionLabels[focusedItem].length)
					optionCursors[focusedItem] = 0;
			} else {
				focusedItem++;
				if (focusedItem >= menuLabels.length)
					focusedItem = 0;
			}
			break;
		case XConnection.keyRightCode:
		case Canvas.KEY_NUM6:
			if (!editingOption )
				editingOption = true;
			break;
		case XConnection.keyLeftCode:
		case Canvas.KEY_NUM4:
			if (editingOption) {
				editingOption = false;
			}
			break;
		default:
			keyHandled = false;
		}
	}

	public String readTextResource(String requestedFile) {
		String result = null;
		try {

			// The path is absolute within the application's resources, for example
			// "/book/chapter_0".
			InputStream stream = this.getClass().getResourceAsStream(
					"/" + requestedFile );
			
			// The buffer is sized from available() and filled by a single read call, and the bytes
			// are decoded as UTF-8.
			byte[] streamBuff = new byte[stream.available()];
			stream.read(streamBuff);
			stream.close();
			result = new String(streamBuff, "UTF-8");
			streamBuff = null;
			System.gc();
		} catch (Exception ex) {System.out.println("*讀取TXT文件失敗*");} 
		return result;
	}

	void layoutFrom(int pageStart) {

		// A fresh all-zero array, so rows left unfilled when the text runs out stay {0, 0}.
		lineSpans = new int[lineCount][2];
		scanPos = pageStart;
		// At the start of each row scanEnd is scanPos + 1; each branch below sets scanEnd =
		// scanPos and the scanEnd++ at the bottom restores this.
		scanEnd = scanPos + 1;
		lineIndex = 0;

		// split by line breaks and by the text width
		while (scanPos < bookLength && lineIndex < lineCount) {
			// The last row runs to the end of the text, and the remaining rows stay empty.
			if (scanEnd == bookLength) { // ended
				lineSpans[lineIndex][0] = scanPos;
				lineSpans[lineIndex][1] = (scanEnd - scanPos);

				return;
			} else if (bookText.charAt(scanPos) == NEWLINE) {
				// empty line
				lineSpans[lineIndex][0] = scanPos;
				lineSpans[lineIndex][1] = 0;
				scanPos++;
				scanEnd = scanPos;
				lineIndex++; // next line
			} else if (bookText.charAt(scanEnd) == NEWLINE) {
				lineSpans[lineIndex][0] = scanPos;
				lineSpans[lineIndex][1] = (scanEnd - scanPos);

				scanPos = scanEnd + 1;
				scanEnd = scanPos;
				lineIndex++; // next line
			} else if (
					textFont.substringWidth(bookText, scanPos, (scanEnd - scanPos) + 1) 
						> textWidth) {
				lineSpans[lineIndex][0] = scanPos;
				lineSpans[lineIndex][1] = (scanEnd - scanPos);
				scanPos = scanEnd;
				scanEnd = scanPos;
				lineIndex++; // next line
			}
			scanEnd++; // 讓索引繼續下一個字元
		}

	}

	void scrollDown() {
		// 如果最後一行是最後一行就不用捲畫面了
		for (int idx = lineCount - 1; idx > -1; idx--) {
			// 最後一個字的位置
			if (lineSpans[idx][0] + lineSpans[idx][1] >= bookLength) {
				return;
			} else if (lineSpans[idx][0] == (bookLength - 1) 
					&& bookText.charAt(bookLength - 1) == NEWLINE) {
				return;
			}
		}
		
		// 將從第二行到最後一行全部往上補上去
		for (int idx = 0; idx < lineCount - 1; idx++) {
			lineSpans[idx][0] = lineSpans[idx + 1][0];
			lineSpans[idx][1] = lineSpans[idx + 1][1];
		}

		// 最後補上一行空行
		int[] lineSpan = lineSpans[lineCount - 1];
		lineSpans[lineCount - 1][1] = 0;
		lineSpan[0] = 0;
		// pageStartOffset tracks the top row, while layoutFrom is not called here.
		pageStartOffset = lineSpans[0][0]; // update the offset

		// the new last line starts after the previous one, skipping its NEWLINE
		if (lineSpans[lineCount - 2][1] == 0) {
			scanPos = lineSpans[lineCount - 2][0] + 1;
		} else {
			scanPos = lineSpans[lineCount - 2][0] + lineSpans[lineCount - 2][1];
		}

		if (scanPos >= bookLength) {
			return;
		}

		scanEnd = scanPos + 1;

		boolean newlineSkipped = false;
		lineSpans[lineCount - 1][0] = scanPos;
		while (true) { // end with RETURN
			if (scanEnd >= bookLength) { // ended
				lineSpans[lineCount - 1][0] = scanPos;
				if (bookText.charAt(scanPos) == NEWLINE)
					lineSpans[lineCount - 1][1] = 0;
				else
					lineSpans[lineCount - 1][1] = scanEnd - scanPos;

				return;
			}

			// A line feed that ended the previous text row is skipped once; a further line feed,
			// or one after an empty row, yields an empty bottom row as in layoutFrom.
			if (bookText.charAt(scanPos) == NEWLINE) {

				if (lineSpans[lineCount - 2][1] == 0) {
					// two NEWLINE "in a row"
					lineSpans[lineCount - 1][0] = scanPos;
					lineSpans[lineCount - 1][1] = 0;
					return;
				}

				if (scanPos >= bookLength) {
					lineSpans[lineCount - 1][0] = scanPos;
					lineSpans[lineCount - 1][1] = 0;
					return;
				}

				if (newlineSkipped) {
					lineSpans[lineCount - 1][0] = scanPos;
					lineSpans[lineCount - 1][1] = 0;
					return;

				} else {

					scanPos++;
					lineSpans[lineCount - 1][0] = scanPos;
					scanEnd = scanPos + 1;
					newlineSkipped = true; // one leading NEWLINE already skipped

				}
				continue;
			} // if( RETURN )

			if (scanEnd >= bookLength) { // ended
				lineSpans[lineCount - 1][1] = scanEnd - scanPos;
				return;
			}

			if (bookText.charAt(scanEnd) == NEWLINE) {
				lineSpans[lineCount - 1][1] = scanEnd - scanPos;
				return;
			}

			// Same width rule as layoutFrom: the row ends before the first character that would
			// make it wider than textWidth.
			if (textFont.substringWidth(bookText, scanPos, scanEnd - scanPos + 1) > textWidth) {

				lineSpans[lineCount - 1][1] = scanEnd - scanPos;
				return;
			}
			scanEnd++; // 讓索引繼續下一個字元
		}

	}

	void scrollUp() {
		// already at the start of the text
		// (a bookmark at the start is stored as 1; the first character is never drawn)
		if (lineSpans[0][0] <= 1) {
			return;
		}

		// updating lines
		for (int idx = lineCount - 1; idx > 0; idx--) {
			lineSpans[idx][0] = lineSpans[idx - 1][0];
			lineSpans[idx][1] = lineSpans[idx - 1][1];
		}

		// scanEnd is the last character before the old top row, which the shift above moved into
		// row 1.
		scanEnd = lineSpans[1][0] - 1;

		// double NEWLINE
		if (bookText.charAt(scanEnd) == NEWLINE) {
			if (scanEnd == 0) {
				lineSpans[0][0] = 0;
				lineSpans[0][1] = 0;
				return;
			}

			if (bookText.charAt(scanEnd - 1) == NEWLINE) {
				lineSpans[0][0] = scanEnd;
				lineSpans[0][1] = 0;
				return;
			}

			scanEnd--;

			if (scanEnd == 0) {
				lineSpans[0][0] = 0;
				if (bookText.charAt(0) == NEWLINE) {
					lineSpans[1][1] = 0;
				} else
					lineSpans[0][1] = 1;
				return;
			}

			// Wrap points depend on where a paragraph starts, so the paragraph is wrapped forward
			// from just after its preceding line feed; lastIndexOf returns -1 when there is none,
			// which gives a start of 0.
			int lineBegin = bookText.lastIndexOf(NEWLINE, scanEnd) + 1;
			int idx;
			for (idx = lineBegin; idx <= scanEnd; idx++) {

				// wrap the paragraph forward to find where its last line begins
				if (textFont.substringWidth(bookText, lineBegin, idx - lineBegin + 1) > textWidth) {
					// The loop steps back so that the character that overflowed is measured again
					// as the first character of the next row; when it ends, idx is scanEnd + 1 and
					// the row runs through scanEnd.
					lineBegin = idx;
					idx--;

				}
			}

			lineSpans[0][0] = lineBegin;
			lineSpans[0][1] = idx - lineBegin;

			return;
		}

		// Otherwise the old top row was a wrapped continuation, so the new row ends at scanEnd and
		// grows backwards until a line feed or the width limit.
		scanPos = scanEnd - 1;
		// searching for the whole line, from end to start
		do {
			// At the beginning of the text, a leading line feed or a too-wide fit drops character
			// 0; otherwise the row starts at 0, whose first character paintReading skips.
			if (scanPos == 0) {
				if (bookText.charAt(0) == NEWLINE) {
					lineSpans[0][0] = 1;
					lineSpans[0][1] = scanEnd;
				} else {
					if (textFont.substringWidth(bookText, 0, scanEnd + 1) > textWidth) {
						lineSpans[0][0] = 1;
						lineSpans[0][1] = scanEnd;
					} else {
						lineSpans[0][0] = 0;
						lineSpans[0][1] = scanEnd + 1;
					}
				}
				return;
			}

			// WRAP
			if (bookText.charAt(scanPos) == NEWLINE) {
				lineSpans[0][0] = scanPos + 1;
				lineSpans[0][1] = scanEnd - scanPos;
				return;
			}

			if (textFont.substringWidth(bookText, scanPos, scanEnd - scanPos + 1) > textWidth) {
				lineSpans[0][0] = scanPos + 1;
				lineSpans[0][1] = scanEnd - scanPos;
				return;
			}
			scanPos--;
		} while (true); // searching for first line's content, from end to start
	}


	/**
	 * Scan cursors shared by layoutFrom, scrollDown and scrollUp, each of which resets them before
	 * use; their values carry no meaning between calls.
	 */
	int lineIndex;
	int scanEnd;
	int scanPos;
}
