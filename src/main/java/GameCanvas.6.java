import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	boolean running;
	int[] fadeColors = { 0x330000, 0x660000, 0x990000, 0xcc0000, 0xFF0000, 0xcc0000, 0x990000, 0x660000, 0x330000 };
	int panelX;
	int panelY;
	int panelW;
	int panelH;
	int lineH;
	final int CELL_W2;
	boolean inCostumeChoose;
	int frameCounter;
	WrappedText hudPanel;
	WrappedText mapLayer;
	int optionIndex;
	int currentPage;
	int skillCursor;
	int selectIndex;
	int scrollOffset;
	int cursorY;
	Image iconSheet;
	int itemMenuIndex;
	Image smallDigitsImg;
	Image statDigitsImg;
	Image yellowDigitsImg;
	int[][] tabGroups;
	int[] itemCounts;
	Image skillImg;
	Image fightIcon;
	Sprite iconSet;
	short[][] bagItems;
	int gold;
	int[][] equipSlots;
	int[] accessories;
	int[] bonuses;
	int actorIndex;
	Actor hero2;
	Actor partner;
	short[][] itemTable;
	short[][] itemInfor;
	int frameCount;
	int[][] roleAttrs;
	final int CANVAS_W;
	final int CANVAS_H;
	boolean exitRequested;
	boolean firstRender;
	int maxLevel;
	Sprite commonWidget;

	/**
	 * Paints the menu page chosen by currentPage, then the frame, the six tabs and the hint row on
	 * top. Several branches overwrite panelY, panelH, panelW and lineH, which are fields.
	 * Everything drawn after the branch therefore uses the values left by that page.
	 */
	void paintGame(Graphics g) {
		drawBackdrop(g);
		panelW = panelWidth;
		panelH = panelHeight;
		int _x = panelX;
		int _y = panelY;
		if (currentPage == 0) {
			// 绘制菜单主界面
			int topMargin = 22;
			int innerH = panelH - topMargin * 2;
			// These are set after innerH has already been computed from the previous panelH. From
			// here on they describe the portrait box, not the panel.
			panelH = 64;
			panelW = 54;
			// This is the vertical gap that centres a 64px portrait in each half of the inner
			// area.
			lineH = (innerH / 2 - panelH) / 2;
			g.setColor(0x3a271b);
			g.fillRect(panelX + 0x44, panelY + topMargin, 0xa, innerH);
			g.fillRoundRect(panelX + 0x44, panelY + topMargin, 0x66, innerH, 0xa, 0xa);

			g.fillRoundRect(panelX + 5, panelY + topMargin + selectIndex * innerH / 2, 75, innerH >> 1, 10, 10);

			g.setColor(0xf1c86c);
			g.drawRect(panelX + 9, panelY + topMargin + lineH + selectIndex * innerH / 2, panelW - 1, panelH - 1);

			g.setColor(0x808080);
			g.drawRect(panelX + 10, panelY + topMargin + lineH + 1, panelW - 3, panelH - 3);
			commonWidget.paintModules(g, panelX + 11, panelY + topMargin + lineH + 2, 60);

			if (exitRequested) {
				g.drawRect(panelX + 10, panelY + topMargin + lineH + innerH / 2 + 1, panelW - 3, panelH - 3);
				commonWidget.paintModules(g, panelX + 11, panelY + topMargin + lineH + innerH / 2 + 2, 61);
			}
			Actor showRole = hero2;

			if (selectIndex == 1) {
				showRole = partner;
			}

			// 等级
			drawStatBar(g, panelX + 0x7e, panelY + 0x25, 32, 16773543, 16766976, 7166976, showRole.level, maxLevel);
			String str = showRole.level + "";
			drawNumberText(g, str, panelX + 110 - str.length() * 7 / 2, panelY + 0x23, 1);

			// 体力
			drawStatBar(g, panelX + 105, panelY + 0x38, 54, 11009985, 65357, 27937, showRole.hp, showRole.maxHp);
			String str1 = showRole.hp + ":" + showRole.maxHp;
			drawNumberText(g, str1, panelX + 105 + 27 - str1.length() * 5 / 2, panelY + 0x33, 0);

			// 灵力
			drawStatBar(g, panelX + 105, panelY + 0x4b, 54, 16754599, 16711680, 7143424, showRole.mp, showRole.maxMp);
			String str2 = showRole.mp + ":" + showRole.maxMp;
			drawNumberText(g, str2, panelX + 105 + 27 - str2.length() * 5 / 2, panelY + 0x46, 0);

			// 经验
			drawStatBar(g, panelX + 105, panelY + 0x5b, 54, 10998783, 32767, 13933, showRole.exp, showRole.nextExp);
			String str3 = showRole.exp + ":" + showRole.nextExp;
			drawNumberText(g, str3, panelX + 105 + 27 - str3.length() * 5 / 2, panelY + 0x56, 0);

			g.setColor(0x6c594d);
			for (int i = 0; i < 5; i++) {
				g.drawLine(panelX + 0x56, panelY + 0x74 + (i * 14), panelX + 0xa6, panelY + 0x74 + (i * 14));
			}
			lineH = 14;
			drawNumberText(g, bonuses[selectIndex] + "", panelX + 0x82, panelY + 0x6c, 1);
			int num = showRole.attack;
			if (equipSlots[0][selectIndex] != -1) {
				// The weapon value scales attack in tenths. Example: attack 40 with value 15 shows
				// 60.
				num = num * equipSlots[1][selectIndex] / 10;
			}
			drawNumberText(g, num + "", panelX + 0x82, panelY + 0x6c + lineH * 1, 2);
			int def = showRole.defense;
			if (accessories[selectIndex] != -1) {
				def += itemTable[accessories[selectIndex]][1];// 防御力
			}
			drawNumberText(g, def + "", panelX + 0x82, panelY + 0x6c + lineH * 2, 3);
			drawNumberText(g, (bonuses[selectIndex] / 2) + ":", panelX + 0x82, panelY + 0x6c + lineH * 3, 4);
			drawNumberText(g, (bonuses[selectIndex] / 2) + ":", panelX + 0x82, panelY + 0x6c + lineH * 4, 4);

		} else if (currentPage == 1) {
			g.setColor(0x3a271b);
			for (int i = 0; i < 2; i++) {
				g.setClip(panelX + 73, panelY + 52 + 25 * i, 88, 5);
				g.fillRoundRect(panelX + 73 - 10, panelY + 52 + 25 * i, 98, 10, 10, 10);
			}
			commonWidget.paintModules(g, panelX + 92 + frameCount % 2 * 2, panelY + 49 + 25 * itemMenuIndex, 6);
			commonWidget.paintModules(g, panelX + 11, panelY + 32, 20 + selectIndex);

			g.setColor(0x808080);
			g.drawRect(panelX + 10, panelY + 31, 51, 61);
			g.setColor(0xf1c86c);
			g.drawRect(panelX + 9, panelY + 30, 53, 63);

			// 详细描述
			if (hudPanel != null) {
				panelH = 72;
				// Moves the description box below the item list. Because panelY is a field, this
				// shift persists into the footer drawing for this frame.
				panelY += 104;
				lineH = CELL_W2;
				g.setColor(0x3a271b);
				g.fillRoundRect(panelX + 9, panelY, panelW - 18, panelH, 10, 10);
				// Text that fits is pinned to the top of the box. Longer text scrolls up 2px per
				// frame and wraps back to the bottom edge once fully off the top.
				if (hudPanel.rowCount * lineH + 4 <= panelH) {
					frameCounter = panelY + 2;
				} else {
					// 描述文字过长时向上滚动
					frameCounter -= 2;
					if (frameCounter < panelY - hudPanel.rowCount * lineH) {
						frameCounter = panelY + panelH;
					} else if (frameCounter > panelY + panelH) {
						frameCounter = panelY + panelH;
					}
				}
				g.setClip(0x0, panelY + 2, CANVAS_W, panelH - 4);
				hudPanel.paintVisible(g, panelX + 14, frameCounter, lineH, panelY, panelH);
			}

		} else if (currentPage == 2) {
			commonWidget.paintModules(g, panelX + 11, panelY + 32, 20 + selectIndex);
			g.setColor(0x808080);
			g.drawRect(panelX + 10, panelY + 31, 51, 61);
			g.setColor(0xf1c86c);
			g.drawRect(panelX + 9, panelY + 30, 53, 63);
			g.setColor(0x3a271b);
			g.fillRoundRect(panelX + 70, panelY + 25, 97, 70, 10, 10);

			lineH = 0x10;
			for (int i = scrollOffset; i < 4 + scrollOffset && i < itemCounts[selectIndex]; i++) {
				iconSet.paintModules(g, panelX + 120, panelY + 37 + (i - scrollOffset) * lineH,
						tabGroups[selectIndex][i]);
			}
			commonWidget.paintModules(g, panelX + 92 + frameCount % 2 * 2,
					panelY + 37 + lineH * (skillCursor - scrollOffset), 6);

			if (scrollOffset > 0) {
				commonWidget.paintModules(g, panelX + 103, panelY + 20, 50);
			}
			if (scrollOffset + 4 < itemCounts[selectIndex]) {
				commonWidget.paintModules(g, panelX + 103, panelY + 31 + 70, 51);
			}

			// 详细描述
			panelH = 72;
			panelY += 104;
			lineH = CELL_W2;

			g.fillRoundRect(panelX + 9, panelY, panelW - 18, panelH, 10, 10);
			// Same scroll rule as the item page. Unlike that page, hudPanel is not
			// null-checked here, so it must be set before page 2 is shown.
			if (hudPanel.rowCount * lineH + 4 <= panelH) {
				frameCounter = panelY + 2;
			} else {
				frameCounter -= 2;
				if (frameCounter < panelY - hudPanel.rowCount * lineH) {
					frameCounter = panelY + panelH;
				} else if (frameCounter > panelY + panelH) {
					frameCounter = panelY + panelH;
				}
			}
			g.setClip(0x0, panelY + 2, CANVAS_W, panelH - 4);
			hudPanel.paintVisible(g, panelX + 14, frameCounter, lineH, panelY, panelH);
		} else if (currentPage == 3) {
			lineH = 17;
			panelH = lineH * 8;
			// The panel origin moves down to the item grid, with eight 17px rows. _x and _y are
			// captured again at the end of this page, so the scroll arrows use this shifted
			// origin.
			panelY += 43;
			panelW = 123;
			for (int i = 0; i < 8; i++) { // 绘制背景
				commonWidget.paintModules(g, panelX + 8, panelY + i * lineH, 8);
			}
			if (bagItems != null) {
				for (int i = scrollOffset; i < 8 + scrollOffset && i < bagItems[0].length; i++) {
					int x = panelX + 8 + 1;
					int y = panelY + (i - scrollOffset) * lineH + 1;
					drawIcon(g, x, y, bagItems[0][i]);
					drawNumberText(g, ";" + bagItems[1][i], x + 18, y + 10, 0);
				}
				g.setClip(0x0, 0x0, CANVAS_W, CANVAS_H);
				// The cursor border cycles through fadeColors, one entry per frame, to give a
				// pulsing red.
				g.setColor(fadeColors[frameCount % fadeColors.length]);
				g.drawRect(panelX + 7, panelY - 1 + (cursorY - scrollOffset) * lineH, 17, 17);
				g.drawRect(panelX + 7 - 1, panelY - 1 + (cursorY - scrollOffset) * lineH - 1, 19, 19);
			}
			lineH = CELL_W2;
			g.setClip(0x0, 0x0, CANVAS_W, CANVAS_H);
			g.setColor(0x3a271b);
			g.fillRoundRect(panelX + 0x2c, panelY, panelW, panelH, 10, 10);
			// hudPanel is dereferenced even when bagItems is null, so it must be
			// non-null on this page.
			if (hudPanel.rowCount * lineH + 4 <= panelH) {
				frameCounter = panelY + 2;
			} else {
				frameCounter -= 2;
				if (frameCounter < panelY - hudPanel.rowCount * lineH) {
					frameCounter = panelY + panelH;
				} else if (frameCounter > panelY + panelH) {
					frameCounter = panelY + panelH;
				}
			}
			g.setClip(0x0, panelY + 2, CANVAS_W, panelH - 4);
			hudPanel.paintVisible(g, panelX + 48, frameCounter, lineH, panelY, panelH);

			if (inCostumeChoose && exitRequested) {
				int boxW = 76;
				int rowH = 18;
				int boxH = 29 + rowH * 2 + 8;
				// Centres the costume popup. Shift binds looser than minus, so this is (CANVAS_H -
				// boxH) / 2.
				int _y2 = CANVAS_H - boxH >> 1;
				int _x2 = CANVAS_W - boxW >> 1;
				drawPanel2(g, _x2, _y2, boxW, boxH, true);
				g.setColor(0xffffff);
				g.drawString("\u5434\u90aa", _x2 + 38, _y2 + 4, 0);
				g.drawString("\u5c0f\u80d6", _x2 + 38, _y2 + 4 + rowH, 0);
				commonWidget.paintModules(g, _x2 + 36 - frameCount % 2 * 2, _y2 + 12 + actorIndex * rowH, 6);

				commonWidget.paintModules(g, _x2 + boxW - 4, _y2 + boxH - 4, 16);
				commonWidget.paintModules(g, _x2 + 4, _y2 + boxH - 4, 19);

				drawDivider(g, _x2, _y2 + boxH - 27, boxW);
			}
			_x = panelX;
			_y = panelY;
		} else if (currentPage == 4) {
			// 队伍
			if (mapLayer != null) {
				drawScrollList(g, mapLayer, panelX, panelY - 10, panelW, panelH + 8);
			}
		} else if (currentPage == 5) {
			g.setColor(0x3a271b);
			for (int i = 0; i < 7; i++) {
				g.fillRoundRect(panelX + panelW / 2 - 61, panelY + 40 + 18 * i, 122, 17, 10, 10);
			}
			int n = 0;
			commonWidget.paintModules(g, panelX + panelW / 2 - 38 + frameCount % 2 * 2, panelY + 48 + 18 * optionIndex, 6);
			commonWidget.paintModules(g, panelX + panelW / 2 + 38 - frameCount % 2 * 2 + n, panelY + 48 + 18 * optionIndex,
					7);
		}

		drawFrame(g);
		panelW = panelWidth;
		panelH = panelHeight;

		// 页签
		for (int i = 0; i < 6; i++) {
			if (i == currentPage) {
				commonWidget.paintModules(g, panelX + 4 + i * 28, panelY + 4, 10);
			} else {
				commonWidget.paintModules(g, panelX + 4 + i * 28, panelY + 4, 9);
			}
			commonWidget.paintModules(g, panelX + 6 + i * 28, panelY + 7, 31 + i);
		}

		commonWidget.paintModules(g, CANVAS_W >> 1, CANVAS_H >> 1, currentPage);
		commonWidget.paintModules(g, panelX + panelW - 4, panelY + panelH - 2, 16);
		if (currentPage == 3) {
			drawDivider(g, panelX, panelY + 39, panelW);
		}
		if (currentPage == 3 || currentPage == 5) {
			commonWidget.paintModules(g, panelX + 4, panelY + panelH - 2, 19);
		}
		if (exitRequested && currentPage < 3) {
			// Chooses module 87 or module 30 for the partner-switch hint according to
			// XConnection.flagY.
			if (XConnection.flagY) {
				commonWidget.paintModules(g, CANVAS_W >> 1, panelY + panelH - 2, 87);
			} else {
				commonWidget.paintModules(g, CANVAS_W >> 1, panelY + panelH - 2, 30);
			}
		}
		drawDivider(g, panelX, panelY + panelH - 26, panelW);
		if (currentPage == 3) {
			g.setColor(0x3a271b);
			String str = "" + gold;
			// panelW is resized to fit the gold digits, 7px each. This happens after all other
			// uses of panelW in this frame.
			panelW = 55 + str.length() * 7;
			g.setClip(panelX + 8, panelY + 33, panelW, 6);
			g.fillRoundRect(panelX - 2, panelY + 33, panelW + 10, 10, 10, 10);
			drawNumberText(g, str, panelX + 52, panelY + 32, 6);
			commonWidget.paintModules(g, panelX + 8, panelY + 39, 62);
			if (bagItems != null) {
				if (scrollOffset > 0) {
					commonWidget.paintModules(g, _x + 16, _y - 8, 50);
				}
				if (scrollOffset + 8 < bagItems[0].length) {
					commonWidget.paintModules(g, _x + 16, _y + 8 * lineH - 16, 51);
				}
			}
		}
	}

	/**
	 * Draws one 14x14 icon from a sheet laid out 10 icons per row. The clip exposes a single cell,
	 * and the sheet is shifted so that cell lands at (X, Y). Example: id 23 is column 3, row 2, so
	 * the image is drawn at X-42, Y-28. The clip is left set, so callers must reset it.
	 */
	void drawIcon(Graphics g, int X, int Y, int id) {
		g.setClip(X, Y, 14, 14);
		g.drawImage(iconSheet, X - id % 10 * 14, Y - id / 10 * 14, 0);
	}

	/**
	 * Draws a 3px tri-colour bar in a black border, filled in proportion to value/max. Values of
	 * zero or less draw only the empty grey track.
	 */
	void drawStatBar(Graphics g, int x, int y, int width, int topColor, int midColor, int bottomColor, int value,
			int max) {
		g.setColor(0x000000);
		g.fillRect(x - 1, y, width + 2, 5);
		g.setColor(0x808080);
		g.fillRect(x, y + 1, width, 3);
		if (value > 0) {
			// The fill spans at most width-1 pixels, so a full bar ends inside the track. Example:
			// width 54, value 30, max 60 gives a line 26px long.
			width -= 1;
			g.setColor(topColor);
			// max must be nonzero whenever value > 0, or the division throws.
			g.drawLine(x, y + 1, x + width * value / max, y + 1);
			g.setColor(midColor);
			g.drawLine(x, y + 2, x + width * value / max, y + 2);
			g.setColor(bottomColor);
			g.drawLine(x, y + 3, x + width * value / max, y + 3);
		}
	}

	/**
	 * Draws digit strings by clipping one glyph cell per character and shifting a strip image so
	 * that glyph shows. Only '0'..'9' are mapped from the char code. Font 0 uses 5x7 cells and
	 * font 6 uses 7x7 cells. Any other font value uses 7x10 cells, with rows stacked 10px apart
	 * and row (font-1) chosen. The clip is reset to the full canvas on return.
	 */
	void drawNumberText(Graphics g, String str, int x, int y, int font) {
		if (font == 0) {
			for (int i = 0; i < str.length(); i++) {
				g.setClip(x + i * 5, y, 5, 7);
				g.drawImage(smallDigitsImg, x + i * 5 - (str.charAt(i) - '0') * 5, y, 0);
			}
		} else if (font == 6) {
			for (int i = 0; i < str.length(); i++) {
				g.setClip(x + i * 7, y, 7, 7);
				g.drawImage(yellowDigitsImg, x + i * 7 - (str.charAt(i) - '0') * 7, y, 0);
			}
		} else {
			for (int i = 0; i < str.length(); i++) {
				g.setClip(x + i * 7, y, 7, 10);
				// '-' and '+' use glyphs 11 and 12 of the same strip row.
				if (str.charAt(i) == '-') {
					g.drawImage(statDigitsImg, x + i * 7 - 11 * 7, y - (font - 1) * 10, 0);
				} else if (str.charAt(i) == '+') {
					g.drawImage(statDigitsImg, x + i * 7 - 12 * 7, y - (font - 1) * 10, 0);
				} else {
					// Any other char is offset from '0', so ':' and ';' reach glyphs 10 and 11 of
					// the strip. This is how "hp:maxHp" and ";count" draw a separator.
					g.drawImage(statDigitsImg, x + i * 7 - (str.charAt(i) - '0') * 7, y - (font - 1) * 10, 0);
				}
			}
		}
		g.setClip(0x0, 0x0, CANVAS_W, CANVAS_H);
	}

}
