import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    boolean active;
    int[] fadeColors = {3342336, 6684672, 10027008, 13369344, 16711680, 13369344, 10027008, 6684672, 3342336};
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int rowHeight;
    static short[] pixelBuffer;
    int[] damageValues;
    boolean running;
    int selectedIndex;
    Image imageCacheB;
    final int cellHeight2;
    int mode;
    int frameCounter;
    WrappedText hudPanel;
    WrappedText textCache;
    Image backgroundImage;
    final int lineHeight;
    boolean canExchange;
    int rowIndex;
    int col;
    boolean hasItems;
    String[] buyLabels;
    String[] exchangeLabels;
    String[] flowerLabels;
    String[] giveLabels;
    int animStep;
    int delayTicks;
    WrappedText[] headViews;
    int[] headTypes;
    final int boxHeight;
    short[][] itemIds2;
    int fightingPr;
    String tip2;
    Image longImage;
    WrappedText bossSprite;
    boolean hasDetail;
    int[][] itemIds3;
    int[] itemCounts;
    int cursorIndex;
    int[] skinHero;
    int enemyCount2;
    Image backImage;
    Image arrowImage;
    Image buttonImage;
    FightCharactor hero;
    FightCharactor heroB;
    FightCharactor[] fighters;
    int[][][] cellPositions;
    Image imageCache;
    int expectedCode;
    int[][] mapGrid;
    boolean hasEvent;
    final int attackState;
    boolean bossDefeated;
    boolean buyPending;
    int activeHeroIndex;
    int actorSide;
    int countOffset;
    int counter;
    boolean fighting;
    Sprite emitterPool;
    Sprite iconSet;
    Image[] digitImages;
    boolean actionDone;
    int hurtState;
    int iconId;
    boolean ended;
    int gold;
    int frameCount;
    static Font font;
    static DirectGraphics directGraphics;
    final int screenHeight;
    final int screenWidth;
    final int screenHeight2;
    boolean drawHead;
    Sprite commonWidget;

    void drawDialog2(Graphics g) {
        rowHeight = lineHeight;
        panelHeight = boxHeight + 6;
        panelY = screenHeight2 - panelHeight;
        // progress marker reported when drawing fails
        int stepFlag = 0;
        try {
            // Heads of type 0 are drawn on the left and slide in with animStep. Any other type is
            // mirrored to the right edge, unless the flower dialog (hurtState 13 with items) takes
            // over the screen.
            if (headTypes[delayTicks] == 0) {
                stepFlag = 1;
                // The portrait is reloaded only when the head id changes, so repeated frames reuse
                // imageCacheB. A failed load leaves the previous image in place and is not
                // reported.
                if (headTypes[delayTicks] != selectedIndex) {
                    selectedIndex = headTypes[delayTicks];
                    try {
                        imageCacheB = XConnection.loadImage("head/binhead_" + selectedIndex);
                    } catch (Exception ex1) {
                    }
                }
                if (imageCacheB != null) {
                    // Anchor 36 is BOTTOM|LEFT, so the portrait sits just above the text box,
                    // which starts at panelY.
                    g.drawImage(imageCacheB, animStep, panelY, 36);
                } else {
                    // If no portrait image is available, the character's name is drawn in its
                    // place at the same anchor.
                    XConnection.drawOutlinedString(g,
                            GameText.characterNames[selectedIndex],
                            0xffffff, 0, animStep, panelY, 36, 1);
                }
                stepFlag = 2;
                if (XConnection.isNokia) {
                    // On Nokia devices the translucent box is drawn from the 16-bit pixelBuffer.
                    // 0x115C is DirectGraphics' 4444 ARGB format. Other devices use drawRGB with
                    // the int array damageValues. Both buffers must be at least (screenWidth - 6)
                    // * boxHeight long.
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth - 6, animStep + 3, panelY + 3, screenWidth - 6, boxHeight, 0, 0x115C);
                } else {
                    g.drawRGB(damageValues, 0, screenWidth - 6, animStep + 3, panelY + 3, screenWidth - 6, boxHeight, true);
                }
                stepFlag = 3;
                drawPanel2(g, animStep, panelY, screenWidth, panelHeight, false);
                stepFlag = 4;
                // The clip limits the dialog text to two lines inside the box. paintVisible also
                // receives the panel bounds to skip rows outside them.
                g.setClip(5 + animStep, panelY + 6, screenWidth - 10, 2 * lineHeight);
                headViews[delayTicks].paintVisible(g, 5 + animStep, panelY + expectedCode, rowHeight, panelY, panelHeight);
                stepFlag = 5;
            } else if (hurtState != 13 || !hasItems) {
                stepFlag = 6;
                if (headTypes[delayTicks] != selectedIndex) {
                    selectedIndex = headTypes[delayTicks];
                    try {
                        imageCacheB = XConnection.loadImage("head/binhead_" + selectedIndex);
                    } catch (Exception ex1) {
                    }
                }
                if (imageCacheB != null) {
                    // Anchor 40 is BOTTOM|RIGHT, so this portrait hangs from the right edge and
                    // moves left as animStep grows.
                    g.drawImage(imageCacheB, screenWidth - animStep, panelY, 40);
                } else {
                    XConnection.drawOutlinedString(g,
                            GameText.characterNames[selectedIndex],
                            0xffffff, 0, screenWidth - animStep, panelY, 40, 1);
                }
                stepFlag = 7;
                if (XConnection.isNokia) {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth - 6, -animStep + 3, panelY + 3, screenWidth - 6, boxHeight, 0, 0x115C);
                } else {
                    g.drawRGB(damageValues, 0, screenWidth - 6, -animStep + 3, panelY + 3, screenWidth - 6, boxHeight, true);
                }
                stepFlag = 8;
                // The box is shifted by -animStep, opposite to the left-side variant, so both
                // slide in from their own edge.
                drawPanel2(g, -animStep, panelY, screenWidth, panelHeight, false);
                stepFlag = 9;
                // This clip still uses +animStep while the text uses -animStep, so the two only
                // line up when animStep is 0.
                g.setClip(5 + animStep, panelY + 6, screenWidth - 10, 2 * lineHeight);
                headViews[delayTicks].paintVisible(g, -animStep + 5, panelY + expectedCode, rowHeight, panelY, panelHeight);
                stepFlag = 10;
            }
            stepFlag = 11;
            // The choice rows below are drawn on top of whichever box was just painted. hurtState
            // picks which set is shown.
            if (hurtState == 5) {
                if (!actionDone) {
                    stepFlag = 12;
                    // The three options are spread over wx pixels from ww. On 240 px screens that
                    // is x = 40, 98 and 156. On 176 px screens it is x = 30, 75 and 120.
                    int wx = 176;
                    int ww = 40;

                    if (screenWidth == 176) {
                        ww = 30;
                        wx = 136;
                    }

                    for (int li = 0; li < 3; li++) {
                        if (canExchange) {
                            g.drawString(exchangeLabels[li], ww + li * (int) wx / 3 - animStep, panelY + expectedCode + rowHeight, 0);
                        } else {
                            g.drawString(buyLabels[li], ww + li * (int) wx / 3 - animStep, panelY + expectedCode + rowHeight, 0);
                        }
                    }
                    stepFlag = 13;
                    // The cursor sits 5 px left of the selected option, and frameCount % 2 makes
                    // it jitter by one pixel each frame.
                    commonWidget.paintModules(g, ww - 5 + mode * (int) wx / 3 - animStep + frameCount % 2, panelY + expectedCode + rowHeight + 8, 6);
                }
            } else if (hurtState == 100) {
                g.setColor(16711680);
                stepFlag = 12;
                for (int li = 0; li < 2; li++) {
                    // Two options are spaced half of 176 apart: x = 40 and 128. This spacing does
                    // not change with screen width.
                    g.drawString(giveLabels[li], 40 + li * (int) 176 / 2 - animStep, panelY + expectedCode + rowHeight, 0);
                }
                stepFlag = 13;
                commonWidget.paintModules(g, 40 - 5 + mode * (int) 176 / 2 - animStep + frameCount % 2, panelY + expectedCode + rowHeight + 8, 6);
            } else if (hurtState == 13) {
                if (hasItems) {
                    // flower-giving dialog
                    int itemCount = 4;
                    int dlgW = 160;
                    int rowH = 20;
                    if (screenWidth == 240) {
                        dlgW = 190;
                        panelX = (screenWidth - dlgW) >> 1;
                    }
                    int betwenH = 4;
                    int dlgH = 82 + itemCount * rowH + betwenH;
                    int dlgX = (screenWidth - dlgW) >> 1;
                    int dlgY = (screenHeight2 - dlgH) >> 1;

                    drawPanel2(g, dlgX, dlgY, dlgW, dlgH, true);
                    // The clip is reset here because drawPanel2 may leave a narrower clip, and the
                    // title must not be cut off.
                    g.setClip(0, 0, screenWidth, screenHeight2);
                    XConnection.drawOutlinedString(g, "献    花", 0xffffff, 0, screenWidth >> 1, dlgY + 2,
                            17, 1);
                    g.setColor(0x3A271B);
                    // Two rounded boxes are stacked: the upper one lists roses and violets owned,
                    // the lower one holds the two give rows.
                    g.fillRoundRect(dlgX + 6, dlgY + 33, dlgW - 12, 2 * rowH + 8 + betwenH, 10, 10);
                    g.fillRoundRect(dlgX + 6, dlgY + 33 + 8 + betwenH + 2 * rowH, dlgW - 12,
                            2 * rowH + 8 + betwenH, 10, 10);
                    g.setColor(0xffff00);
                    // mapGrid[0] holds the counts owned, and mapGrid[1] holds the counts chosen to
                    // give. Column 0 is the yellow rose and column 1 the violet.
                    g.drawString("您有【黄玫瑰】" + mapGrid[0][0]
                            + "朵", dlgX + 6 + 6, dlgY + 29 + 8, 0);
                    g.drawString("献【黄玫瑰】",
                            dlgX + 6 + 6, dlgY + 45 + 2 * rowH + betwenH, 0);

                    g.setColor(0x9B019B);
                    g.drawString("您有【紫罗兰】" + mapGrid[0][1]
                            + "朵", dlgX + 6 + 6, dlgY + 37 + rowH, 0);

                    g.drawString("献【紫罗兰】",
                            dlgX + 6 + 6, dlgY + 45 + 2 * rowH + betwenH + rowH + betwenH, 0);

                    g.setColor(0xF1C86C);
                    // The highlight frame moves by rowIndex * (rowH + betwenH), so rowIndex 0
                    // selects the rose row and rowIndex 1 the violet row.
                    g.drawRoundRect(dlgX + 6 + 2, dlgY + 45 + 2 * rowH + betwenH + rowIndex * (rowH + betwenH) - 1, dlgW - 17, rowH + 2, 10, 10);

                    // Count positions are measured from the wider violet label, so both rows share
                    // one column.
                    int countX = font.stringWidth("献【紫罗兰】") + dlgX + 22;
                    g.drawString("朵", countX + 16, dlgY + 45 + 2 * rowH + betwenH + rowH + betwenH, 0);
                    g.drawString("朵", countX + 16, dlgY + 45 + 2 * rowH + betwenH, 0);

                    String nmst = mapGrid[1][0] + "";
                    // The number is centred on countX by assuming about 7 px per digit.
                    drawNumberText(g, nmst, countX - nmst.length() * 7 / 2, dlgY + 49 + 2 * rowH + betwenH, 1);

                    // Modules 78 and 79 are drawn 10 px either side of each count.
                    commonWidget.paintModules(g, countX - 10, dlgY + 54 + 2 * rowH + betwenH, 78);
                    commonWidget.paintModules(g, countX + 10, dlgY + 54 + 2 * rowH + betwenH, 79);

                    nmst = mapGrid[1][1] + "";
                    drawNumberText(g, nmst, countX - nmst.length() * 7 / 2, dlgY + 49 + 2 * rowH + betwenH + rowH + betwenH, 1 | 4);

                    commonWidget.paintModules(g, countX - 10, dlgY + 54 + 2 * rowH + betwenH + rowH + betwenH, 78);
                    commonWidget.paintModules(g, countX + 10, dlgY + 54 + 2 * rowH + betwenH + rowH + betwenH, 79);

                    drawDivider(g, dlgX, dlgY + 24, dlgW);
                    drawDivider(g, dlgX, dlgY + dlgH - 30 + 3, dlgW);

                    commonWidget.paintModules(g, dlgX + dlgW - 4, dlgY + dlgH - 4, 16);
                    commonWidget.paintModules(g, dlgX + 4, dlgY + dlgH - 4, 19);

                }
                // The plain two-choice gift prompt appears only when there are no items. It needs
                // mapGrid, even though mapGrid is used unchecked in the branch above.
                if (!actionDone && mapGrid != null && !hasItems) {
                    g.setColor(16711680);
                    stepFlag = 12;
                    for (int li = 0; li < 2; li++) {
                        g.drawString(flowerLabels[li], 40 + li * (int) 176 / 2 - animStep, panelY + expectedCode + rowHeight, 0);
                    }
                    stepFlag = 13;
                    commonWidget.paintModules(g, 40 - 5 + mode * (int) 176 / 2 - animStep + frameCount % 2, panelY + expectedCode + rowHeight + 8, 6);
                }
            }
        } catch (Exception ex) {
            System.out.println("drawDialogErro=" + stepFlag);
            System.out.println(ex.toString());
        }
    }

    void drawShopPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight2);
        drawBackdrop(g);

        int dyY = 16;
        // The background is a 10 x 4 grid of 16 px cells, which fits the 161 x 65 frame drawn
        // next.
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 10; k++) {
                commonWidget.paintModules(g, panelX + 8 + k * dyY, panelY + 25 + i * dyY, 8);
            }
        }
        g.setColor(0);
        g.drawRect(panelX + 7, panelY + 24, 161, 65);
        if (itemIds2 != null) {
            // itemIds2[0] holds the item icons and itemIds2[1] their counts. Cells fill ten per
            // row.
            for (int i = 0; i < itemIds2[0].length; i++) {
                drawIcon(g, panelX + (i % 10) * dyY + 9, panelY + 25 + 1 + (i / 10) * dyY, itemIds2[0][i]);
            }
            // Counts are shown only when mode is 1. st.length() * 5 right-aligns the text inside
            // the cell.
            if (mode == 1) {
                for (int i = 0; i < itemIds2[0].length; i++) {
                    String st = ";" + itemIds2[1][i];
                    drawNumberText(g, st, panelX - 1 + (i % 10) * dyY + 25 - st.length() * 5, panelY + 25 + 9 + (i / 10) * dyY, 0);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight2);
        // fadeColors rises to pure red and falls back, so the cursor border pulses with a
        // nine-frame period.
        g.setColor(fadeColors[frameCount % fadeColors.length]);
        g.drawRect(panelX + (cursorIndex % 10) * dyY + 7, panelY + 24 + (cursorIndex / 10) * dyY, 17, 17);
        g.drawRect(panelX + (cursorIndex % 10) * dyY + 7 - 1, panelY + 24 + (cursorIndex / 10) * dyY - 1, 19, 19);

        int lineH = this.cellHeight2;
        panelHeight = 160 - 55;
        // panelY is moved down in place, so this method assumes panelY was reset before each call.
        // Otherwise the description box drifts further down every frame.
        panelY += 72 + 25;
        panelWidth = 160 - 2;
        g.setClip(0, 0, screenWidth, screenHeight2);
        g.setColor(0x3A271B);
        g.fillRoundRect(panelX + 9, panelY, panelWidth, panelHeight, 10, 10);

        // scroll the description upward when it does not fit
        if (hudPanel.rowCount * lineH + 4 <= panelHeight) {
            frameCounter = panelY + 2;
        } else {
            frameCounter -= 2;
            if (frameCounter < panelY - hudPanel.rowCount * lineH) {
                frameCounter = panelY + panelHeight;
            } else if (frameCounter > panelY + panelHeight) {
                frameCounter = panelY + panelHeight;
            }
        }
        g.setClip(0, panelY + 2, screenWidth, panelHeight - 4);
        hudPanel.paintVisible(g, panelX + 13, frameCounter, lineH, panelY, panelHeight);

        drawFrame(g);
        g.setColor(0xffffff);
        // 240 x 320 screens put the header text at the top of the screen. Other sizes put it
        // inside the description box at panelY + 23.
        if (screenWidth == 240 && screenHeight2 == 320) {
            if (iconId == 10) {
                emitterPool.paintModules(g, panelX + 20, panelY + 5, 9);
            } else {
                commonWidget.paintModules(g, panelX + 20, panelY + 5, 47);
            }

            int toY = 10;
            int ToY = 20;
            if (mode == 0) {
                g.drawString("【购买物品】", panelX, toY, 0);
                g.drawString("拥有金钱:" + gold, panelX, toY + ToY, 0);
            } else {
                if (canExchange) {
                    g.drawString("【换取宝贝】", panelX, toY, 0);
                    g.drawString("拥有金钱:" + gold, panelX, toY + ToY, 0);
                } else {
                    g.drawString("【卖出物品】", panelX, toY, 0);
                    g.drawString("拥有金钱:" + gold, panelX, toY + ToY, 0);
                }
            }
        } else {
            if (mode == 0) {
                g.drawString("【购买】  金钱:" + gold, panelX + 6, panelY + 23, 36);
            } else {
                if (canExchange) {
                    g.drawString("【换取宝贝】", screenWidth >> 1, panelY + 23, 33);
                } else {
                    g.drawString("【出售】  金钱:" + gold, panelX + 6, panelY + 23, 36);
                }
            }
        }

        commonWidget.paintModules(g, screenWidth - 4, screenHeight2 - 4, 16);
        commonWidget.paintModules(g, 4, screenHeight2 - 4, 19);
    }

    void drawBottomBar(Graphics g) {
        if (backImage != null) {

            // On 240 px screens, a 120 px wide backdrop is drawn once and then mirrored (transform
            // 2) into the right half, filling the whole width.
            if (screenWidth == 240) {
                if (backImage.getWidth() == 120) {
                    g.drawImage(backImage, 0, 48 + (screenHeight2 - 48) / 2 - backImage.getHeight() / 2, 0);
                    drawTransformed(g, backImage, screenWidth, 48 + (screenHeight2 - 48) / 2 - backImage.getHeight() / 2, 0, 0, 120, backImage.getHeight(), 2);
                } else {
                    g.drawImage(backImage, screenWidth >> 1, 48 + (screenHeight2 - 48) / 2, 3);
                }
            } else {
                g.drawImage(backImage, 0, 22, 0);
            }

        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight2);
        }

        if (screenWidth == 240) {
            panelHeight = 48;
            // Only the fighters listed in skinHero are drawn, in that order, so skinHero sets
            // which fighters are drawn and their draw order.
            for (int i = 0; i < priceTable.length; i++) {
                fighters[priceTable[i]].draw(g);
            }
            panelY = screenHeight2 - panelHeight;
            panelWidth = screenWidth - 26;
            drawPanel2(g, 0, panelY, panelWidth, panelHeight, true);


            emitterPool.paintFrame(g, screenWidth - 52, panelY);
            g.setClip(0, 0, screenWidth, screenHeight2);
            // The enemy status bar is hidden only while a hero is choosing an attack, and on 240
            // px screens only when flagChar is set.
            if (!XConnection.flagChar || fighting || hasEvent || hero.progress != attackState && heroB.progress != attackState || ended) {
                drawPanel2(g, 0, 0, screenWidth, panelHeight, true);
                if (enemyCount2 > 1) {
                    for (int i = 0; i < enemyCount2; i++) {
                        // Enemies start at fighters[2]; indexes 0 and 1 are the two heroes. Each
                        // enemy takes a 40 px slot.
                        g.drawImage(digitImages[fighters[i + 2].shape], 3 + i * 40 + 0, 3, 0);
                        drawPlayerStatRow(g, fighters[i + 2], i * 40 + 35, 5);
                    }
                } else {
                    g.drawImage(digitImages[fighters[2].shape], 3, 3, 0);
                    drawPlayerStatRow(g, fighters[2], 60, 5);

                }
            }
            g.drawImage(arrowImage, 0, screenHeight2, 36);
            g.drawImage(buttonImage, 85, screenHeight2, 36);
            drawPlayerStatRow(g, hero, 48, screenHeight2 - 48 + 4);
            drawPlayerStatRow(g, heroB, 48 + 90, screenHeight2 - 48 + 4);

        } else {
            panelHeight = 38;
            for (int i = 0; i < priceTable.length; i++) {
                fighters[priceTable[i]].draw(g);
            }

            panelY = screenHeight2 - panelHeight;
            panelWidth = screenWidth;
            drawPanel2(g, 0, panelY, panelWidth, panelHeight, true);


            g.setClip(0, 0, screenWidth, screenHeight2);
            if (fighting || hasEvent || hero.progress != attackState && heroB.progress != attackState || ended) {
                drawPanel2(g, 0, 0, screenWidth, panelHeight, true);
                if (enemyCount2 > 1) {
                    for (int i = 0; i < enemyCount2; i++) {
                        g.drawImage(digitImages[fighters[i + 2].shape], 3 + i * 40 + 0, 3, 0);
                        drawPlayerStatRow(g, fighters[i + 2], i * 40 + 35, 5);
                    }
                } else {
                    g.setClip(0, 0, screenWidth, panelHeight - 3);
                    g.drawImage(digitImages[fighters[2].shape], 3, 3, 0);
                    drawPlayerStatRow(g, fighters[2], 60, 5);

                }
            }
            // Each hero portrait is clipped to its own region so that the shared arrow and button
            // images do not overlap.
            g.setClip(0 + 3, -panelHeight - 40 + screenHeight2 + 3, screenWidth, 0 + panelHeight - 6 + 40);
            g.drawImage(arrowImage, -10, 0 + screenHeight2, 36);
            drawPlayerStatRow(g, hero, 38, 0 + screenHeight2 - 38 + 4);
            g.setClip(0 + 86, -panelHeight - 40 + screenHeight2 + 3, screenWidth, 0 + panelHeight - 6 + 40);
            g.drawImage(buttonImage, 73, 0 + screenHeight2, 36);
            drawPlayerStatRow(g, heroB, 38 + 84, 0 + screenHeight2 - 38 + 4);
        }
        // This is the inverse of the status-bar condition: a hero is waiting for input, so either
        // a target cursor or the command menu is drawn.
        if (!fighting && !hasEvent && (hero.progress == attackState || heroB.progress == attackState) && !ended) {
            if (bossDefeated) {
                if (!buyPending) {
                    // cellPositions is indexed by enemy count and then by the selected slot,
                    // giving the target's x and y.
                    emitterPool.paintModules(g, cellPositions[enemyCount2][activeHeroIndex][0] - 20 - frameCount % 2, cellPositions[enemyCount2][activeHeroIndex][1] - 30, 5);
                    commonWidget.paintModules(g, screenWidth - 4, screenHeight2 - 4, 16);
                }
            } else {
                panelY = panelHeight;
                if (screenWidth != 240 || XConnection.flagChar) {

                    panelY = 0;
                }

                // scrolling tip bar
                int PANEL_H22 = 22;
                g.setColor(0x8C6644);
                g.fillRect(0, panelY, screenWidth, PANEL_H22);
                g.setColor(0xEECC66);
                g.drawRect(0, panelY, screenWidth - 1, PANEL_H22);
                g.setClip(0 + 2, panelY, screenWidth - 4, PANEL_H22);
                g.setColor(0xffffff);

                // Tips wider than the screen scroll left 2 px per frame and restart 20 px from the
                // right edge once fully off screen. Shorter tips are centred.
                int tWw = font.stringWidth(tip2);
                if (tWw > screenWidth) {
                    if (fightingPr > -tWw) {
                        fightingPr -= 2;
                    }
                    if (fightingPr <= -tWw) {
                        fightingPr = screenWidth - 20;
                    }

                    g.drawString(tip2, fightingPr, panelY + 2, 0);
                } else {
                    g.drawString(tip2, (screenWidth >> 1), panelY + 2, 17);
                }
                rowHeight = 20;
                if (hasDetail) {
                    panelWidth = 110;
                    panelX = ((screenWidth - panelWidth) >> 1);

                    if (screenWidth == 240 && !XConnection.flagChar) {
                        panelHeight = 10 + (10 + 17) + itemCounts[actorSide] * rowHeight;
                        panelY = (screenHeight2 - panelHeight) >> 1;
                    } else {
                        // panelY is computed from the previous panelHeight before panelHeight is
                        // reassigned, so this order affects where the panel lands.
                        panelY = (screenHeight2 - panelHeight - PANEL_H22 - itemCounts[actorSide] * rowHeight - 10) / 2 + 22;
                        panelHeight = 10 + itemCounts[actorSide] * rowHeight;
                    }
                    g.setClip(panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6);


                    if (screenWidth == 240 && !XConnection.flagChar) {
                        if (backgroundImage == null) {
                            g.setColor(0x8E5F44);
                            g.fillRect(0, 0, screenWidth, screenHeight2);
                        } else {
                            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight2 >> 1, 3);
                        }
                    } else if (XConnection.isNokia) {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        // The translucent strip is tiled down the panel boxHeight rows at a time.
                        // The clip set above trims the last tile.
                        for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                            directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, 0, 0x115C);
                        }
                    } else {
                        for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                            g.drawRGB(damageValues, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, true);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight2);
                    for (int i = 0; i < itemCounts[actorSide]; i++) {
                        // Item icons are taken from itemIds3 for the current side, one row of 20
                        // px each. counter selects the row under the cursor.
                        iconSet.paintModules(g, screenWidth / 2, panelY + 15 + rowHeight * i, tabGroups[actorSide][i]);
                    }
                    if (screenWidth == 240 && !XConnection.flagChar) {
                        drawDivider(g, panelX, panelY + panelHeight - 28, panelWidth);
                        emitterPool.paintModules(g, panelX + 4, panelY + panelHeight - 4, 6);
                        emitterPool.paintModules(g, panelX + panelWidth - 4, panelY + panelHeight - 4, 7);
                    }
                    emitterPool.paintModules(g, (screenWidth / 2) - 26 - frameCount % 2, panelY + 16 + rowHeight * counter, 5);
                    drawPanel(g, panelX, panelY, panelWidth, panelHeight, false);
                } else {
                    panelWidth = 90;
                    panelX = ((screenWidth - panelWidth) >> 1);

                    if (screenWidth == 240 && !XConnection.flagChar) {
                        panelHeight = (10 + 10) + 4 * rowHeight;
                        panelY = (screenHeight2 - panelHeight) >> 1;
                    } else {
                        // As above, panelY uses the older panelHeight before the fixed four-row
                        // height of 100 px is stored.
                        panelY = (screenHeight2 - panelHeight - PANEL_H22 - 4 * rowHeight - (10 + 10)) / 2 + 22;
                        panelHeight = (10 + 10) + 4 * rowHeight;
                    }
                    if (screenWidth == 240 && !XConnection.flagChar) {
                        drawPanel(g, panelX, panelY, panelWidth, panelHeight, true);
                    } else {
                        g.setClip(panelX, panelY, panelWidth, panelHeight);
                        if (XConnection.isNokia) {
                            directGraphics = DirectUtils.getDirectGraphics(g);
                            for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                                directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, 0, 0x115C);
                            }
                        } else {
                            for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                                g.drawRGB(damageValues, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, true);
                            }
                        }
                        drawPanel(g, panelX, panelY, panelWidth, panelHeight, false);
                    }
                    emitterPool.paintModules(g, screenWidth >> 1, panelY + (panelHeight >> 1), 4);
                    // The menu cursor moves 20 px per option using countOffset and is placed 30 px
                    // above the menu's middle.
                    emitterPool.paintModules(g, (screenWidth / 2) - 20 - (frameCount % 2), panelY + (panelHeight >> 1) - 30 + countOffset * rowHeight, 5);
                }
            }
        }
    }

    /**
     * Draws the pending message built by updateDialog. Style 0 is a two-line box that slides down
     * from the top by dialogOffset and scrolls its rows by expectedCode; any other style is a box
     * centred on the screen that opens to dialogHeight, with dialogTextWidth as the row pitch.
     */
    void drawDialog(Graphics g) {
        // dialogs is built by the first updateDialog after the text is set.
        if (dialogs == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight2);
        if (dialogMode == 0) {
            panelHeight = boxHeight + 6;
            panelY = dialogOffset;
            // The same translucent strip as the talk box of state 9.
            if (XConnection.isNokia) {
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth - 6, 3, panelY + 3, screenWidth - 6, boxHeight, 0, 0x115C);
            } else {
                g.drawRGB(damageValues, 0, screenWidth - 6, 3, panelY + 3, screenWidth - 6, boxHeight, true);
            }
            drawPanel2(g, 0, panelY, screenWidth, panelHeight, false);
            g.setClip(5, panelY + 6, screenWidth - 10, 2 * lineHeight);
            dialogs[dialogIndex].paintVisible(g, 5, panelY + expectedCode, lineHeight, panelY, panelHeight);
        } else if (dialogHeight > 0) {
            panelWidth = altWidth;
            panelHeight = dialogHeight;
            panelX = (screenWidth - panelWidth) >> 1;
            panelY = (screenHeight2 - panelHeight) >> 1;
            drawPanel2(g, panelX, panelY, panelWidth, panelHeight, true);
            // The rows keep the place they have in the fully open box, so the opening box
            // uncovers them from the middle outward.
            g.setClip(panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6);
            dialogs[dialogIndex].paintText(g, screenWidth >> 1, ((screenHeight2 - damageTotal) >> 1) + 5 + (dialogTextWidth - font.getHeight()) / 2, dialogTextWidth, messageAnchor);
        }
        g.setClip(0, 0, screenWidth, screenHeight2);
    }

    /**
     * Backdrop of the opening cutscene and of the game-over screen: backBuffer across the top and
     * failImage across the bottom (the same image on screens other than 240 wide).
     */
    void drawTransition(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight2);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight2);
        if (backBuffer != null) {
            g.drawImage(backBuffer, screenWidth >> 1, 0, 17);
        }
        if (failImage != null) {
            g.drawImage(failImage, screenWidth >> 1, screenHeight2, 33);
        }
    }

    void drawLongImage(Graphics g) {
        drawTransition(g);
        if (longImage != null) {
            g.drawImage(longImage, 30, 70, 0);
        }
        commonWidget.paintModules(g, 4, screenHeight2 - 4, 19);
    }

    void drawDetailPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight2);
        rowHeight = 24;
        // Text is vertically centred: for example, 5 rows at 24 px on a 320 px screen give panelY
        // = (320 - 120) / 2 = 100.
        int textY = screenHeight2 - (bossSprite.rowCount * rowHeight);
        panelY = textY >> 1;
        bossSprite.paintVisibleAligned(g, screenWidth >> 1, panelY, rowHeight, panelY, screenHeight2, 17);

        commonWidget.paintModules(g, 4, screenHeight2 - 4, 19);
    }
}
