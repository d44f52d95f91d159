import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

	/** GameCanvas 类:游戏画布 */
	class GameCanvas extends Canvas implements Runnable
	{
		boolean running;
		Image backgroundImage2;
		BookReader mainGame;

		// 当前绘制区域的位置及大小
		int boxX;
		int boxY;
		int boxW;
		int boxH;

		int rowHeight;		// 列表行高
		int scrollPos;		// 列表滚动位置
		int scrollSpeed;	// 每帧滚动量

		int offsetX;
		int offsetY;
		int areaWidth;
		int areaHeight;

		Image cachedImageA;
		Image cachedImageB;

		int frameTick;
		int layerOffset;

		Image backgroundImage;
		Image overlayImage;

		int baseAttack;
		int regionWidth;

		Image panelImage;
		short[][] tileData;

		int frameCount;	// 帧计数

		int progress;
		int progressMax;

		Random random;

		int lastStateId;

		final int screenWidth;	// 设备的屏幕宽度
		final int screenHeight2;	// 设备的屏幕高度

		Sprite commonWidget;
		WrappedText coverSprite;

		private int volume;

		void drawScrollList(Graphics g, WrappedText txt, int x, int y, int w, int h)
		{
			boxY = 35;
			boxX = 5;
			rowHeight = 20;
			// The box is inset by boxX on both sides, e.g. w = 176 gives boxW = 166.
			boxW = w - (boxX << 1);	// 调整区域宽度
			boxH = h - boxY - 25;
			// 绘制边框
			g.setColor(0x3A271B);
			g.fillRect(boxX + x, boxY + y, boxW, boxH);
			g.setColor(0x372B12);
			g.fillRect(boxX  + boxW - 8 + x, boxY + y, 8, boxH);
			g.setColor(0xBBA985);
			g.setClip(boxX + boxW - 7 + x, boxY + 1 + y, 7, boxH);
			g.drawRect(boxX + boxW - 9 + x, boxY - 2 + y, 8, boxH + 1);
			g.setColor(0x0);
			g.setClip(boxX + boxW - 8 + x, boxY + y, 7, boxH - 1);
			g.drawRect(boxX + boxW - 8 + x, boxY + y, 9, boxH + 2);
			// 绘制滚动条
			commonWidget.paintModules(g, boxX + boxW - 5 + x, boxY + 1 + y, 50);
			commonWidget.paintModules(g, boxX + boxW - 5 + x, boxY + boxH - 1 + y, 51);

			int st = 5;
			// 滚动计算
			killCount += dropChance;
			// 调整偏移值
			if (txt.rowCount * rowHeight <= boxH - st * 2)
				killCount = boxY + st;
			else 
				if (killCount < boxY + st
				+ boxH - st * 2 - txt.rowCount * rowHeight)
				killCount = boxY + st
				+ boxH - st * 2 - txt.rowCount * rowHeight;
			else 
				if (killCount > boxY + st)
				killCount = boxY + st;
			// 绘制文本
			g.setClip(boxX + 5 + x, boxY + st + y, boxW, boxH - st * 2);
			// The clip set above limits the text to the padded interior, so rows scrolled outside
			// the box are cut off.
			txt.paintVisible(g, boxX + 5 + x, killCount + y, rowHeight, boxY 
				+ st + y, boxH - st * 2);
			// 调整滚动条大小及位置
			int c = boxH - 20;
			if (txt.rowCount * rowHeight <= boxH - st * 2)
				
				boxY += 7;
			else {
				// c starts as the whole track and shrinks by the overflow, so longer text gives a
				// shorter thumb; when the overflow exceeds the track, c stays at 0 and no thumb
				// body is drawn.
				if (c >= txt.rowCount * rowHeight 
					- (boxH - st * 2))
					c -= txt.rowCount * rowHeight - (boxH - st * 2);
				else 
					c = 0;
				// Thumb offset scales the scrolled distance (boxY + st - killCount, from 0 up to
				// the overflow) onto the free track (boxH - 20 - c), so the thumb sits at the top
				// when unscrolled and at the bottom when fully scrolled.
				boxY += 7 + (boxH - 20 - c) * (boxY + st - killCount) 
					/ (txt.rowCount * rowHeight - (boxH - st * 2));
			}
			// 绘制滚动条滑块
			commonWidget.paintModules(g, boxX + boxW - 4 + x, boxY + y, 52);
			commonWidget.paintModules(g, boxX + boxW - 4 + x, boxY + 3 + c + y, 53);
			// 绘制滚动条槽
			if (c > 0)
				drawScrollThumb(g, boxX + boxW - 7 + x, boxY + 3 + y, c);
		}

		void drawScrollThumb(Graphics g, int x, int y, int h)
		{
			g.setColor(0xF58501);
			g.fillRect(x, y, 5, h);
			g.setColor(0xFCCE04);
			g.fillRect(x + 1, y, 2, h);
			g.setColor(0xC14400);
			g.drawLine(x + 5, y, x + 5, y + h - 1);
		}

		void drawDivider(Graphics g, int x, int y, int w)
		{
			g.setColor(0x4B474B);
			g.drawLine(x + 2, y, x + w - 4, y);
			g.drawLine(x + 2, y + 3, x + w - 4, y + 3);
			g.setColor(0xFEFEFE);
			g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
			g.setColor(0xF1C86C);
			g.drawLine(x + 1, y + 2, x + w - 2, y + 2);
			int m = w / 8;
			// 绘制分割符号
			commonWidget.paintModules(g, x + m, y + 1, 22);
			commonWidget.paintModules(g, x + w 
				- (7 + m), y + 1, 22);
		}

		void drawResultScreen(Graphics g)
		{
			if (screenWidth != 176)
			{
				if (lastStateId == 0)
				{
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight2);
					if (backgroundImage2 != null)
						g.drawImage(backgroundImage2, 0, screenHeight2, Graphics.LEFT | Graphics.BOTTOM);
				}
				else
					drawGame(g);
			}

			offsetX = 0;
			offsetY = 0;
			areaWidth = screenWidth;
			areaHeight = screenHeight2;
			if (screenWidth != 176)
			{
				areaWidth = 176;
				areaHeight = 220;
				if (XConnection.flagChar)
					areaHeight = 190;
				// On screens that are not 176 wide, a 176x220 area (or 176x190) is centred, and
				// the offsets shift every later drawing into it.
				offsetX = (screenWidth - areaWidth) >> 1;
				offsetY = (screenHeight2 - areaHeight) >> 1;
				g.setClip(offsetX, offsetY, areaWidth, areaHeight);
			}

			if (backgroundImage == null)
			{
				g.setColor(0x8E5F44);
				g.fillRect(0, 0, screenWidth, screenHeight2);
			}
			else 
				g.drawImage(backgroundImage, screenWidth / 2, screenHeight2 / 2, 
					Graphics.HCENTER | Graphics.VCENTER);
			boxX = 20;
			boxY = 45;
			commonWidget.paintModules(g, screenWidth / 2, boxY - 15 + offsetY, 13);
			g.setColor(0x3A271B);
			g.fillRoundRect(boxX + offsetX, boxY + offsetY, areaWidth - (boxX << 1), 
				areaHeight - boxY - boxY + 20, 10, 10);

			boxH = 44;
			boxX = 30;
			boxY = (areaHeight - boxH) / 2;
			drawFrameBox(g, boxX + offsetX, boxY + offsetY, areaWidth - 2 * boxX, boxH);

			// Shrinks the gauge width to a multiple of 20 and centres it. For example, with
			// areaWidth 176 and boxX 30, the inner width is 116, trimmed to 100, so boxX becomes
			// 38.
			boxX = (areaWidth - (areaWidth - boxX * 2 - (areaWidth - boxX * 2) % 20)) / 2;
			boxH -= 10;
			boxY = (areaHeight - boxH) / 2;
			drawGauge(g, boxX + offsetX, boxY + offsetY, areaWidth - 2 * boxX, boxH, volume);

			commonWidget.paintModules(g, screenWidth / 2 + 8, boxY + boxH + 20 + offsetY, 63);
			// The volume is shown on a 0..20 scale.
			drawNumberText(g, volume / 5 + "", screenWidth / 2 + 10, boxY + boxH + 24 + offsetY, 6);

			commonWidget.paintModules(g, screenWidth / 2 - 28, boxY + boxH + 27 + offsetY, 78);
			commonWidget.paintModules(g, screenWidth / 2 + 28, boxY + boxH + 27 + offsetY, 79);

			commonWidget.paintModules(g, screenWidth - 4, screenHeight2 - 4, 16);

			drawPanel(g, offsetX, offsetY, areaWidth, areaHeight, false);
		}

		void drawMainGame(Graphics g)
		{
			mainGame.paintState(g);
		}

		/** 绘制量表 */
		void drawGauge(Graphics g, int x, int y, int w, int h, int row)
		{
			// Each of the 20 segments is w/20 wide, with one pixel kept as a gap; w is expected to
			// be a multiple of 20.
			int num = w / 20 - 1;
			int thinh;
			g.setColor(0x999999);
			// One segment per step of 5 from 0 to 95, so a row value of 0..100 lights row/5
			// segments.
			for (int i = 0; i < 100; i += 5,
				x += num + 1)
			{
				for (int j = 1; j <= h; j += 2)
					g.drawLine(x, y + h - j, x + num - 1, y + h - j);

				if (i < row)
				{
					g.setColor(0xFFFF00);
					// A random height from 0 to h for each lit segment, redrawn every frame, gives
					// a flickering level effect.
					thinh = h * (random.nextInt() & 0xF) / 15;
					g.fillRect(x, y + h - thinh, num, thinh);
					g.setColor(0x999999);
				}
			}
		}

		/** 绘制框线位置及大小 */
		void drawFrameBox(Graphics g, int x, int y, int w, int h)
		{
			g.clipRect(x, y, w, h);
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, w - 1, h - 1);
			g.setColor(0x333333);
			g.drawRect(x + 1, y + 1, w, h);
			g.setColor(0x000000);
			g.drawRect(x, y, w, h);
			// Resets the clip to the full screen, which undoes any clip set by the caller,
			// including the centred area in drawResultScreen.
			g.setClip(0, 0, screenWidth, screenHeight2);
		}

		/** 绘制读取进度界面 */
		void drawLoading(Graphics g)
		{
			boxH = 38;	// 对话框高度
			boolean modeIndex = XConnection.flagD;
			if (modeIndex)
			{
				// Both images are loaded together on first use, so checking only cachedImageA is
				// enough.
				if (cachedImageA == null)
				{
					cachedImageA = XConnection.loadImageRaw("loadSp.png");
					cachedImageB = XConnection.loadImageRaw("loadRect.png");
				}
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight2);

				boxY = (screenHeight2 - boxH >> 1) - 47;
				g.setColor(0x2D79D7);
				// The ring radius cycles from 8 to 25 as frameCount advances.
				int size = 8 + frameCount % 18;
				g.drawArc(screenWidth / 2 - 30 - size, boxY + 2 - size, size * 2, size * 2, 0, 360);
				g.drawImage(cachedImageA, screenWidth >> 1, boxY, Graphics.HCENTER | Graphics.TOP );

				boxX = (screenWidth - cachedImageB.getWidth()) / 2;
				// The clip width grows with progress / progressMax, revealing the bar image from
				// the left; progressMax must not be zero.
				g.setClip(boxX, boxY + 35, cachedImageB.getWidth() * fogDensity 
					/ progressMax, cachedImageB.getHeight());
				g.drawImage(cachedImageB, screenWidth >> 1, boxY + 35, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, screenWidth, screenHeight2);

				// Moves boxY down so the caption below the dialog clears the loading art.
				boxY += 20;
			}
			else
			{
				boxX = 27;
				boxW = screenWidth - boxX * 2;
				boxY = (screenHeight2 - boxH >> 1) - 20;
				drawPanel(g, 0, 0, screenWidth, screenHeight2, true);
				g.setColor(0x3A271B);
				g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
				commonWidget.nextFrame();
				commonWidget.paintFrame(g, boxX + 5, screenHeight2 / 2 - 2 - 20);
				g.setColor(0x2D2B18);
				g.fillRect(boxX + 5, screenHeight2 / 2 + 3 - 20, boxW - 10, 5);
				g.setColor(0x0A0406);
				g.drawLine(boxX + 5, screenHeight2 / 2 + 2 - 20, boxX + boxW - 6, screenHeight2 / 2 + 2 - 20);
				g.setColor(0x6A5E5A);
				g.drawLine(boxX + 5, screenHeight2 / 2 + 2 + 6 - 20, boxX + boxW - 6, screenHeight2 / 2 + 2 + 6 - 20);
				g.drawLine(boxX + 4, screenHeight2 / 2 + 3 - 20, boxX + 4, screenHeight2 / 2 + 3 + 4 - 20);
				g.drawLine(boxX + boxW - 5, screenHeight2 / 2 + 3 - 20, boxX + boxW - 5, screenHeight2 / 2 + 3 + 4 - 20);

				// The fill length is proportional to progress, within boxW - 11 pixels.
				drawBands(g, boxX + 5, screenHeight2 / 2 + 3 - 20, (boxW - 11) * fogDensity / progressMax);
			}

			if (coverSprite != null)
				coverSprite.paintText(g, screenWidth >> 1, boxY + boxH + 10, 20, Graphics.HCENTER | Graphics.TOP);
		}

		void drawBands(Graphics g, int x, int y, int w)
		{
			g.setColor(0x640000);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y + 4, x + w, y + 4);
			g.setColor(0xFF5E5E);
			g.drawLine(x, y + 1, x + w, y + 1);
			g.setColor(0xFF0000);
			g.drawLine(x, y + 2, x + w, y + 2);
			g.setColor(0xAF0000);
			g.drawLine(x, y + 3, x + w, y + 3);
		}
	}
