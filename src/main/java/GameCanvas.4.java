import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    boolean enabled;
    Sprite mainPanel;
    String[][] memoryRecords;
    Image logoImage;
    Image backgroundImage2;
    Image footerBar;
    Sprite leftText;
    Sprite centerText;
    Sprite bagPanel;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int rowHeight;
    int[] memoryFlags;
    Image exitImage;
    boolean confirmExit;
    boolean confirmOpen;
    boolean helpOpen;
    int listY;
    int itemGap = 15;
    int lastKey;
    int basePos;
    int[] itemTexts;
    int[] gapWidths = {8, 4, 6, -2, -2};
    int saveSlot;
    int baseLevel;
    int cameraY2;
    int deathCount;
    int animFrames;
    int[] entries;
    int selectedIndex;
    Image backgroundImage3;
    WrappedText[] headTexts;
    int arrowY;
    int offsetX;
    int goldCount;
    int areaWidth;
    int areaHeight;
    int layerOffset;
    int mode;
    Image backgroundImage;
    Image digitImage;
    Image overlayImage;
    int auxCounter;
    int auxIndex;
    Image frameImage;
    int doCount;
    Sprite activeEffect;
    boolean animating;
    int animFrame;
    TiledBackground camera;
    TiledBackground animPlayer;
    Actor hero2;
    Actor partner;
    Actor[] actors;
    short[][] tileData;
    Image backBuffer2;
    Graphics screenGraphics;
    int flashTimer;
    Image loadingImage;
    Image darkImage;
    Image comicLogo;
    boolean isShowingLogo;
    boolean busy2;
    boolean hidden;
    boolean backRequested;
    boolean backHandled;
    boolean isCreditPage;
    boolean endingActive;
    boolean idleActive;
    boolean timerStarted;
    long startTime;
    boolean fadeFinished;
    boolean isReady;
    int gameState;
    int lastStateId;
    final int screenWidth;
    final int screenHeight2;
    Sprite commonWidget;
    Sprite arrowRenderer;

    /**
     * 根据当前状态绘制画面
     */
    void drawState(Graphics g) {
        // Records the time of the first paint only; later calls keep the same startTime.
        if (!timerStarted) {
            startTime = System.currentTimeMillis();
            timerStarted = true;
        }
        // Logo and busy screens paint a full black frame and return, so none of the later states
        // are drawn while either flag is set.
        if (busy2 || isShowingLogo) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight2);
            // Layout is chosen by screen size: 176 wide, then 240 high, else the larger default;
            // each has its own clip window and logo offsets.
            if (screenWidth == 176) {
                panelWidth = 140;
                // Shift binds looser than minus, so this is (screenWidth - panelWidth) / 2, which
                // centres the clip horizontally.
                g.setClip(screenWidth - panelWidth >> 1, 20, panelWidth, 75);
                g.drawImage(backgroundImage2, screenWidth >> 1, 10, 17);
                g.setClip(0, 0, screenWidth, screenHeight2);
                g.drawImage(logoImage, screenWidth >> 1, 110, 17);
            } else if (screenHeight2 == 240) {
                panelWidth = 180;
                g.setClip(screenWidth - panelWidth >> 1, 30, panelWidth, 90);
                g.drawImage(backgroundImage2, screenWidth >> 1, -10, 17);
                g.setClip(0, 0, screenWidth, screenHeight2);
                g.drawImage(logoImage, screenWidth >> 1, 135, 17);
            } else {
                panelWidth = 180;
                g.setClip(screenWidth - panelWidth >> 1, 30, panelWidth, 120);
                g.drawImage(backgroundImage2, screenWidth >> 1, 15, 17);
                g.setClip(0, 0, screenWidth, screenHeight2);
                g.drawImage(logoImage, screenWidth >> 1, 165, 17);
            }
            if (busy2) {
                leftText.paintModules(g, 0, screenHeight2, 27);
                leftText.paintModules(g, screenWidth, screenHeight2, 28);
                leftText.paintModules(g, screenWidth >> 1, screenHeight2 - 37, 29);
                // Tiles frame 30 every 7 pixels across the full width to form the bottom bar.
                for (int i = 0; i < screenWidth; i += 7) {
                    leftText.paintModules(g, i, screenHeight2 - 28, 30);
                }
                return;
            }
            return;
        }
        if (hidden) {
            // When painting to a graphics other than the screen's own, the saved back buffer is
            // copied in first as the backdrop.
            if (g != screenGraphics) {
                g.drawImage(backBuffer2, 0, 0, 0);
            }
            if (XConnection.flagChar) {
                drawMenuBackground(g);
            }
            leftText.paintFrame(g, (screenWidth / 2) - 52, screenHeight2 >> 1);
            centerText.paintFrame(g, screenWidth >> 1, screenHeight2 >> 1);
            bagPanel.paintFrame(g, (screenWidth / 2) + 52, screenHeight2 >> 1);
        } else if (backRequested) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight2);
            g.drawImage(loadingImage, screenWidth >> 1, screenHeight2 >> 1, 3);
        } else if (backHandled) {
            if (XConnection.flagD) {
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }
            g.fillRect(0, 0, screenWidth, screenHeight2);
            g.drawImage(darkImage, screenWidth >> 1, screenHeight2 >> 1, 3);
        } else if (isCreditPage) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight2);
            g.drawImage(comicLogo, screenWidth >> 1, screenHeight2 >> 1, 3);
        } else if (endingActive) {
            g.drawImage(backgroundImage2, screenWidth >> 1, 0, 17);
            g.setClip(0, screenHeight2 - 35, screenWidth, 35);
            g.drawImage(backgroundImage2, screenWidth >> 1, screenHeight2, 33);
            if (!XConnection.flagJ) {
                g.drawImage(footerBar, screenWidth >> 1, screenHeight2 - 36, 33);
            }
            commonWidget.paintModules(g, screenWidth >> 1, screenHeight2 - 13, 77);
            commonWidget.paintModules(g, 1, screenHeight2 - 1, 75);
            commonWidget.paintModules(g, screenWidth - 1, screenHeight2 - 1, 76);
        } else if (idleActive && fadeFinished) {
            if (confirmExit) {
                drawBackdrop2(g);
                g.setColor(16777215);
                g.drawString("你确定要访问游戏", screenWidth >> 1, (screenHeight2 / 2) - 20, 33);
                g.drawString("频道并退出游戏吗？", screenWidth >> 1, (screenHeight2 / 2) + 5, 33);
                commonWidget.paintModules(g, 1, screenHeight2 - 1, 93);
                commonWidget.paintModules(g, screenWidth - 1, screenHeight2 - 1, 94);
            } else if (confirmOpen) {
                drawBackdrop2(g);
                g.setColor(16777215);
                g.drawString("更多精彩游戏", screenWidth >> 1, (screenHeight2 / 2) - 20, 33);
                g.drawString("尽在游戏频道", screenWidth >> 1, (screenHeight2 / 2) + 5, 33);
                g.drawString("wap.portal.example", screenWidth >> 1, (screenHeight2 / 2) + 30, 33);
                commonWidget.paintModules(g, 1, screenHeight2 - 1, 93);
                commonWidget.paintModules(g, screenWidth - 1, screenHeight2 - 1, 95);
            } else if (isReady || !XConnection.flagX) {
                g.drawImage(backgroundImage2, screenWidth >> 1, 0, 17);
                g.setClip(0, screenHeight2 - 35, screenWidth, 35);
                g.drawImage(backgroundImage2, screenWidth >> 1, screenHeight2, 33);
                if (helpOpen) {
                    commonWidget.paintModules(g, screenWidth >> 1, screenHeight2 - 13, 91);
                    commonWidget.paintModules(g, 1, screenHeight2 - 1, 75);
                    commonWidget.paintModules(g, screenWidth - 1, screenHeight2 - 1, 76);
                    return;
                }
                panelX = screenWidth >> 1;
                // listY eases toward basePos by 4 pixels per frame, clamped so it never
                // overshoots. While it moves, the neighbouring item is also drawn one itemGap away
                // on the side it came from.
                if (listY < basePos) {
                    listY += 4;
                    if (listY > basePos) {
                        listY = basePos;
                    }
                    // Index wraps forward, so after the last item the first is shown.
                    commonWidget.paintModules(g, panelX, listY + itemGap, itemTexts[(flashTimer + 1) % itemTexts.length]);
                } else if (listY > basePos) {
                    listY -= 4;
                    if (listY < basePos) {
                        listY = basePos;
                    }
                    // Adding the array length before subtracting keeps the index non-negative when
                    // flashTimer is 0.
                    commonWidget.paintModules(g, panelX, listY - itemGap, itemTexts[((flashTimer + itemTexts.length) - 1) % itemTexts.length]);
                }
                commonWidget.paintModules(g, panelX, listY, itemTexts[flashTimer]);
                // These two strips repaint the background over the areas just above and below the
                // centred item, hiding the sliding neighbour outside the one-row window.
                g.setClip(panelX - 55, basePos + (itemGap / 2), screenWidth - (2 * (panelX - 55)), 20);
                g.drawImage(backgroundImage2, 0, screenHeight2, 36);
                g.setClip(panelX - 55, (basePos - 20) - (itemGap / 2), screenWidth - (2 * (panelX - 55)), 20);
                g.drawImage(backgroundImage2, 0, screenHeight2, 36);
                g.setClip(0, 0, screenWidth, screenHeight2);
                if (!XConnection.flagJ) {
                    g.drawImage(footerBar, screenWidth >> 1, screenHeight2 - 36, 33);
                }
                // lastKey nudges only the arrow on the side that was pressed: negative moves the
                // upper arrow up, positive moves the lower arrow down. It is cleared after one
                // frame.
                if (lastKey < 0) {
                    commonWidget.paintModules(g, screenWidth/2, basePos - 15 + lastKey, 50);
                } else {
                    commonWidget.paintModules(g, screenWidth/2, basePos - 15, 50);
                }

                if (lastKey > 0) {
                    commonWidget.paintModules(g, screenWidth/2, basePos + 15 + lastKey, 51);
                } else {
                    commonWidget.paintModules(g, screenWidth/2, basePos + 15, 51);
                }
                lastKey = 0;
                mainPanel.nextFrame();
                mainPanel.paintFrame(g, panelX - 55, basePos + 15);
                mainPanel.paintFrame(g, panelX + 55, basePos + 15);
            } else {
                drawScrollList(g);
            }
        }
    }

    /**
     * 绘制背景2
     */
    void drawBackdrop2(Graphics g) {
        panelX = screenWidth >> 1;
        panelY = screenHeight2 >> 1;
        if (screenWidth == 176) {
            g.setColor(2631206);
            g.fillRect(0, 0, screenWidth, panelY - 61);
            g.setColor(0);
            g.fillRect(0, panelY + 61, screenWidth, (screenHeight2 - panelY) - 61);
        } else {
            // panelHeight is reused here as a scratch height for three bands stacked upward from
            // the vertical centre. They overlap, and each later band paints over part of the
            // earlier ones.
            panelHeight = 4;
            int bandTop = panelY - panelHeight;
            g.setColor(2105119);
            g.fillRect(0, bandTop, screenWidth, panelHeight);
            panelHeight = 25;
            int bandMiddle = panelY - panelHeight;
            g.setColor(2433827);
            g.fillRect(0, bandMiddle, screenWidth, panelHeight);
            panelHeight = 8;
            int bandLow = panelY - panelHeight;
            g.setColor(2696999);
            g.fillRect(0, bandLow, screenWidth, panelHeight);
            g.setColor(2894378);
            g.fillRect(0, 0, screenWidth, bandLow);
            g.setColor(0);
            g.fillRect(0, panelY + 85, screenWidth, (screenHeight2 - panelY) - 85);
        }
        // The exit image is loaded lazily on first use. Before loading, the game's scene
        // references are dropped and gc is requested to free memory. If loading returns null, the
        // image is simply not drawn and loading is tried again on the next call.
        if (exitImage == null) {
            animPlayer = null;
            camera = null;
            actors = null;
            partner = null;
            hero2 = null;
            System.gc();
            // The resource name depends on screen width, e.g. "binexit_176".
            exitImage = XConnection.loadImage("binexit_" + screenWidth);
        }
        if (exitImage != null) {
            g.drawImage(exitImage, panelX, panelY, 3);
        }
    }

    /**
     * 绘制菜单背景
     */
    void drawMenuBackground(Graphics g) {
        g.setColor(6052956);
        g.fillRect(0, 0, screenWidth, (screenHeight2 / 2) - 104);
        g.setColor(328965);
        g.fillRect(0, (screenHeight2 / 2) - 57, screenWidth, 104);
        g.setColor(1118481);
        g.fillRect(0, (screenHeight2 / 2) + 71, screenWidth, (screenHeight2 / 2) - 71);
        g.setColor(16777215);
        g.fillRect((screenWidth / 2) - 79, (screenHeight2 / 2) - 23, 156, 41);
        g.setColor(0);
        g.drawRect((screenWidth / 2) - 79, (screenHeight2 / 2) - 23, 52, 41);
        g.drawRect((screenWidth / 2) + 25, (screenHeight2 / 2) - 23, 52, 41);
        leftText.paintModules(g, screenWidth >> 1, screenHeight2 >> 1, 0);
    }

    /**
     * 绘制滚动列表
     */
    void drawScrollList(Graphics g) {
        if (helpOpen) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight2);
            commonWidget.paintModules(g, screenWidth >> 1, screenHeight2 - 13, 91);
            commonWidget.paintModules(g, 1, screenHeight2 - 1, 75);
            commonWidget.paintModules(g, screenWidth - 1, screenHeight2 - 1, 76);
            return;
        }
        if (screenWidth > 176) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight2);
        }
        rowHeight = 8;
        int i = 13;
        panelWidth = 176;
        panelHeight = 204;
        // On 176-wide screens the panel fills the full height; elsewhere it is a fixed 176x204
        // panel centred on the black background.
        if (screenWidth == 176) {
            panelHeight = screenHeight2;
        }
        panelX = (screenWidth - panelWidth) >> 1;
        panelY = (screenHeight2 - panelHeight) >> 1;
        drawPanel2(g, panelX, panelY, panelWidth, panelHeight, true);
        // Centres the item stack in the panel: panel height minus n rows of 13 and n-1 gaps of
        // rowHeight, halved, plus 7 for the frame anchor. With 204, 5 items and rowHeight 8:
        // (204-65-32)/2+7 = 60.
        panelY += ((((panelHeight - (itemTexts.length * i)) - ((itemTexts.length - 1) * rowHeight)) / 2) + 7);
        mainPanel.nextFrame();
        for (i = 0; i < itemTexts.length; i++) {
            commonWidget.paintModules(g, screenWidth >> 1, (i * (rowHeight + 13)) + panelY, itemTexts[i]);
        }
        // The two markers flank the selected row, 37 pixels either side of centre, at the same
        // pitch of rowHeight+13 that the items use.
        mainPanel.paintFrame(g, (screenWidth >> 1) - 37, panelY + (flashTimer * (rowHeight + 13)) + 6);
        mainPanel.paintFrame(g, (screenWidth >> 1) + 37, panelY + (flashTimer * (rowHeight + 13)) + 6);
    }

    /**
     * 绘制面板方法
     */
    void drawPanel(Graphics g, int x, int y, int width, int height, boolean flag) {
        // When flag is set, the interior, inset 3 pixels, is filled with the background image or a
        // flat colour, clipped so only the inside changes.
        if (flag) {
            g.setClip(x + 3, y + 3, width - 6, height - 6);
            if (backgroundImage == null) {
                g.setColor(9330500);
                g.fillRect(0, 0, screenWidth, screenHeight2);
            } else {
                g.drawImage(backgroundImage, screenWidth >> 1, screenHeight2 >> 1, 3);
            }
            g.setClip(0, 0, screenWidth, screenHeight2);
        }
        drawPanel2(g, x, y, width, height, false);
        commonWidget.paintModules(g, x, y, 26);
        commonWidget.paintModules(g, x, y + height, 28);
        commonWidget.paintModules(g, x + width, y, 27);
        commonWidget.paintModules(g, x + width, y + height, 29);
    }

    /**
     * 绘制三个记录栏位
     */
    void drawMainMenu(Graphics g) {
        // On screens other than 176 wide, the 176-wide menu is drawn centred over either a black
        // backdrop (lastStateId 0) or the running game.
        if (screenWidth != 176) {
            if (lastStateId == 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight2);
                if (backgroundImage2 != null) {
                    g.drawImage(backgroundImage2, 0, screenHeight2, 36);
                }
            } else {
                drawGame(g);
            }
        }
        offsetX = 0;
        goldCount = 0;
        areaWidth = screenWidth;
        areaHeight = screenHeight2;
        // offsetX and goldCount are the top-left of the centred 176x220 area (190 high when
        // flagChar is set). All later coordinates in this method add them.
        if (screenWidth != 176) {
            areaWidth = 176;
            areaHeight = 220;
            if (XConnection.flagChar) {
                areaHeight = 190;
            }
            offsetX = (screenWidth - areaWidth) >> 1;
            goldCount = (screenHeight2 - areaHeight) >> 1;
            g.setClip(offsetX, goldCount, areaWidth, areaHeight);
        }
        if (backgroundImage == null) {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight2);
        } else {
            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight2 >> 1, 3);
        }
        panelWidth = areaWidth - 54;
        rowHeight = 52;
        int j = 20;
        if (XConnection.flagChar) {
            rowHeight = 48;
        }
        if (screenWidth != 176) {
        }
        panelHeight = 44;
        if (screenWidth != 176) {
        }
        panelX = (areaWidth - panelWidth) / 2;
        panelY = 40;
        // If three rows starting at 40 would run into the bottom 27 pixels of the area, the block
        // is moved up so that the last row ends exactly 27 pixels above the area bottom.
        if ((((panelY - goldCount) + (2 * rowHeight)) + panelHeight) > (areaHeight - 27)) {
            panelY = ((goldCount + areaHeight) - 27) - (2 * rowHeight);
            panelY -= panelHeight;
        }
        commonWidget.paintModules(g, screenWidth >> 1, (panelY - 15) + goldCount, 12);
        g.setColor(15845484);
        if (XConnection.flagChar) {
            g.drawRoundRect(
                    (panelX - 12) + offsetX, (panelY + (saveSlot * rowHeight)) - 2 + goldCount, panelWidth + 23, panelHeight + 3, 10, 10);
        } else {
            g.drawRoundRect(
                    (panelX - 14) + offsetX, (panelY + (saveSlot * rowHeight)) - 4 + goldCount, panelWidth + 27, panelHeight + 7, 10, 10);
        }
        for (int i = 0; i < 3; i++) {
            g.setColor(3811099);
            g.fillRoundRect((panelX - 10) + offsetX, (i * rowHeight) + panelY + goldCount, panelWidth + 20, panelHeight, 10, 10);
            // While the selection animation runs, the chosen slot's text is hidden for the first
            // two frames and drawn again from frame 2 onward.
            if (!animating || animFrame > 1 || saveSlot != i) {
                XConnection.drawOutlinedString(g, memoryRecords[i][0], 16777215, 0, (panelX + 5) + offsetX, ((i * rowHeight) + panelY + 5) + goldCount, 0, 1);
                if (memoryFlags[i] == 0) {
                    XConnection.drawOutlinedString(
                            g, memoryRecords[i][1], 16777215, 0, (panelX + 5) + offsetX, (((i * rowHeight) + panelY + 5) + j) + goldCount, 0, 1);
                } else {
                    drawNumber(g, memoryRecords[i][1], (panelX + 10) + offsetX, (((i * rowHeight) + panelY + 5) + j) + goldCount);
                }
            }
        }
        if (animating) {
            if (animFrame > 1) {
                arrowRenderer.paintModules(
                        g, screenWidth / 2, ((((panelY + (saveSlot * rowHeight)) + goldCount) + (panelHeight / 2)) + 9), 4);
            }
            animFrame++;
            // The animation is one-shot: it stops and resets after frame 8, so that animFrame
            // starts at 0 the next time it is triggered.
            if (animFrame > 8) {
                animating = false;
                animFrame = 0;
            }
        }
        if (lastStateId == 0) {
            commonWidget.paintModules(g, 4, screenHeight2 - 4, 82);
        } else {
            commonWidget.paintModules(g, 4, screenHeight2 - 4, 81);
        }
        commonWidget.paintModules(g, (screenWidth - 4), screenHeight2 - 4, 16);
        drawPanel(g, offsetX, goldCount, areaWidth, areaHeight, false);
    }

    /**
     * 绘制数字
     */
    void drawNumber(Graphics g, String s, int x, int y) {
        commonWidget.paintModules(g, x, y + 15, 83);
        int gap = 0;
        int gapIndex = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            // Each '-' is not drawn but adds the next entry of gapWidths to the x offset, so a
            // string with more dashes than gapWidths has entries throws
            // ArrayIndexOutOfBoundsException.
            if (s.charAt(pos) == '-') {
                gap += gapWidths[gapIndex++];
                continue;
            }
            // 从 7 像素宽的数字条图片中裁出当前数字
            g.setClip((x + (pos * 7)) + gap - 15, y + 5, 7, 10);
            // Shifts the digit strip left by digit value times 7 so that the wanted glyph falls
            // into the 7-pixel clip; for '3' the strip starts 21 pixels left of the slot. Assumes
            // characters other than '-' are ASCII digits.
            g.drawImage(digitImage, x + (pos * 7) - ((s.charAt(pos) - 48) * 7) + gap - 15, y + 5, 0);
        }
        // Restores the full-screen clip; the per-digit clips above would otherwise limit all later
        // drawing.
        g.setClip(0, 0, screenWidth, screenHeight2);
    }

    /**
     * 绘制头像选择
     */
    void drawHeadSelect(Graphics g, WrappedText wt[], int tabIcons[]) {
        if (screenWidth != 176) {
            if (lastStateId == 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight2);
                if (backgroundImage2 != null) {
                    g.drawImage(backgroundImage2, 0, screenHeight2, 36);
                }
            } else {
                drawGame(g);
            }
        }
        offsetX = 0;
        goldCount = 0;
        areaWidth = screenWidth;
        areaHeight = screenHeight2;
        if (screenWidth != 176) {
            areaWidth = 176;
            areaHeight = 220;
            if (XConnection.flagChar) {
                areaHeight = 190;
            }
            offsetX = (screenWidth - areaWidth) >> 1;
            goldCount = (screenHeight2 - areaHeight) >> 1;
            g.setClip(offsetX, goldCount, areaWidth, areaHeight);
        }
        if (backgroundImage == null) {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight2);
        } else {
            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight2 >> 1, 3);
        }
        if (gameState == 4 || baseLevel == 0) {
            drawScrollList(g, wt[baseLevel], offsetX, goldCount, areaWidth, areaHeight);
        } else {
            rowHeight = 26;
            panelX = 5;
            panelY = 35;
            panelWidth = 55;
            // Draws only the visible window of entries: from deathCount, at most animFrames rows,
            // and never past the end of entries.
            for (int row = deathCount; (row - deathCount) < animFrames && row < entries.length; row++) {
                if (row == cameraY2) {
                    commonWidget.paintModules(
                            g, (panelX + offsetX), ((row - deathCount) * rowHeight) + panelY + goldCount, 56);
                } else {
                    commonWidget.paintModules(g, (panelX + offsetX), ((row - deathCount) * rowHeight) + panelY + goldCount, 55);
                }
                commonWidget.paintModules(g, ((panelX + (panelWidth / 2)) + offsetX), (((row - deathCount) * rowHeight) + panelY + 9) + goldCount, entries[row]);
            }
            // The up arrow appears only when rows are scrolled off the top, and the down arrow
            // only when more rows remain below the window.
            if (deathCount != 0) {
                commonWidget.paintModules(g, ((panelX + (panelWidth / 2)) + offsetX) - 1, (panelY - 7) + goldCount, 50);
            }
            if (deathCount + animFrames < entries.length) {
                commonWidget.paintModules(
                        g, ((panelX + (panelWidth / 2)) + offsetX) - 1, ((panelY + (animFrames * rowHeight)) + 5) + goldCount, 51);
            }
            panelX = 61;
            panelY -= 5;
            panelHeight = 107;
            panelWidth = 110;
            g.setColor(3811099);
            g.fillRoundRect(panelX + offsetX, panelY + goldCount, panelWidth, panelHeight + 10, 10, 10);
            g.setClip(panelX + offsetX, panelY + goldCount, panelWidth, panelHeight);
            // The portrait is reloaded only when the selection changes or the last load produced
            // no image, so an unchanged choice does not reload each frame.
            if (backgroundImage3 == null || cameraY2 != selectedIndex) {
                selectedIndex = cameraY2;
                backgroundImage3 = XConnection.loadImage("head/binhead_" + selectedIndex);
            }
            if (backgroundImage3 != null) {
                g.drawImage(backgroundImage3, panelX + offsetX + (panelWidth / 2), (panelY + goldCount + panelHeight), 33);
            }
            g.setClip(0, 0, screenWidth, screenHeight2);
            g.setColor(16756480);
            g.drawRoundRect(panelX + offsetX, panelY + goldCount, panelWidth, panelHeight + 10, 10, 10);
            panelY += panelHeight;
            // arrowY is decremented here and again below when the text overflows. When the text
            // fits, it is reset anyway.
            arrowY--;
            rowHeight = 18;
            panelHeight = 74;
            if (XConnection.flagChar) {
                panelHeight = 48;
            }
            // Mirrors the portrait box's right margin to the left, so the description box is
            // centred under it: 176-61-110 = 5, width 176-10 = 166.
            panelX = areaWidth - panelX - panelWidth;
            panelWidth = areaWidth - (panelX * 2);
            g.setColor(3811099);
            g.fillRoundRect(panelX + offsetX, panelY + goldCount, panelWidth, panelHeight, 10, 10);
            g.setColor(16756480);
            g.drawRoundRect(panelX + offsetX, panelY + goldCount, panelWidth, panelHeight, 10, 10);
            g.setColor(3811099);
            g.fillRect((panelX + offsetX + panelWidth) - 10, panelY + goldCount, 10, 10);
            g.setColor(16756480);
            g.drawLine(panelX + offsetX + 10, panelY + goldCount, panelX + offsetX + panelWidth, panelY + goldCount);
            // When the wrapped text fits in the box, it is pinned at the top. Otherwise it scrolls
            // upward each frame and wraps back to the bottom edge once fully scrolled past.
            if ((headTexts[cameraY2].rowCount * rowHeight + 4) <= panelHeight) {
                arrowY = panelY + 2 + goldCount;
            } else {
                arrowY--;
                if (arrowY < (panelY - (headTexts[cameraY2].rowCount * rowHeight)) + goldCount) {
                    arrowY = panelY + panelHeight + goldCount;
                } else if (arrowY > panelY + panelHeight + goldCount) {
                    arrowY = panelY + panelHeight + goldCount;
                }
            }
            g.setClip(0, panelY + 2 + goldCount, screenWidth, panelHeight - 4);
            headTexts[cameraY2].paintVisible(g, panelX + 7 + offsetX, arrowY, rowHeight, panelY + goldCount, panelHeight);
        }
        g.setClip(offsetX, goldCount, areaWidth, areaHeight);
        panelHeight = 21;
        panelY = 3;
        if (gameState == 4) {
            rowHeight = 35;
        } else {
            rowHeight = 55;
        }
        // Centres the row of tabs: half the area width minus half of the tab count times the tab
        // pitch (35 in state 4, otherwise 55).
        panelX = (areaWidth / 2) - ((rowHeight * tabIcons.length) / 2);
        if (gameState == 4) {
            for (int i = 0; i < tabIcons.length; i++) {
                if (i == baseLevel) {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + goldCount, 10);
                } else {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + goldCount, 9);
                }
                commonWidget.paintModules(g, (panelX + 5 + (i * rowHeight)) + offsetX, (panelY + 4) + goldCount, tabIcons[i]);
            }
        } else {
            for (int i = 0; i < tabIcons.length; i++) {
                if (i == baseLevel) {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + goldCount, 56);
                } else {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + goldCount, 55);
                }
                commonWidget.paintModules(g, (panelX + 6 + (i * rowHeight)) + offsetX, (panelY + 4) + goldCount, tabIcons[i]);
            }
        }
        commonWidget.paintModules(g, screenWidth - 4, screenHeight2 - 4, 16);
        drawPanel(g, offsetX, goldCount, areaWidth, areaHeight, false);
        drawDivider(g, offsetX, panelY + panelHeight + goldCount, areaWidth);
    }
}
