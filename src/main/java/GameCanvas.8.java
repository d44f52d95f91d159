import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: draws the battle HUD, message and pay screens, dialog frames,
// and runs the main update/paint loop.
class GameCanvas extends Canvas implements Runnable {

  boolean ready;
  int[] fadeColors = {3342336, 6684672, 10027008, 13369344, 16711680, 13369344, 10027008, 6684672, 3342336};
  int panelX;
  int panelY;
  int panelWidth;
  int panelHeight;
  boolean paused;
  boolean showingMenu;
  boolean confirmExit;
  boolean confirmOpen;
  final int cellHeight2;
  int frameCounter;
  WrappedText hudPanel;
  WrappedText helpText;
  Image backgroundImage;
  int pageIndex2;
  WrappedText dialog;
  int dialogState;
  int[] itemTypes2;
  int[] unlockFlags;
  int lastKey2;
  int hurtCount;
  int cursorIndex;
  boolean debugStats;
  boolean debugFlag;
  int subState;
  int subTimer;
  Image iconImage2;
  Sprite emitterPool;
  Graphics screenGraphics;
  int frameCount;
  final int screenHeight;
  int gameState;
  int frameDelayMs;
  XConnection connection;

  int cursorY;
  int freeMemory;
  int totalMemory;
  int actualCycles;

  void drawPlayerBars(Graphics graphics) {
    int i;
    if(this.iconImage2 != null) {
      if(this.screenWidth == 240) {
        // Centre anchor (HCENTER|VCENTER). On 240-wide screens the image is centred in the area
        // below the 48-pixel top panel. On other widths it is drawn top-left at y=22.
        graphics.drawImage(this.iconImage2, this.screenWidth >> 1, 48 + (this.screenHeight2 - 48) / 2, 3);
      } else {
        graphics.drawImage(this.iconImage2, 0, 22, 0);
      }
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
    }

    // Walks actorCount3 + 2 sprite slots in actorOrder2 order, so actorOrder2 needs at least that
    // many entries. Only the first actorCount3 slots have a matching actor in actors2 to draw over
    // the sprite.
    for(i = 0; i < this.actorCount3 + 2; ++i) {
      if(this.actorUis[this.actorOrder2[i]] != null) {
        this.actorUis[this.actorOrder2[i]].paint(graphics);
        if(i < this.actorCount3) {
          this.actors2[i].draw(graphics);
        }
      }
    }

    //画出输出的后续攻击图标
    if(this.colIndex == 3 && this.actorUis[this.actorCount3] != null) {
      this.actorUis[this.actorCount3].paintFrame(graphics, this.effectStartX1, this.effectStartY1);
      this.actorUis[this.actorCount3].paintFrame(graphics, this.effectStartX2, this.effectStartY2);
    }

    // panelX, panelY, panelWidth, panelHeight and rowHeight are shared scratch fields. Every draw
    // method overwrites them, so their values only hold until the next draw call.
    if(this.screenWidth == 240) {
      this.panelHeight = 48;
      this.panelY = this.screenHeight2 - this.panelHeight;
      this.panelWidth = this.screenWidth - 26;
      this.drawPanel2(graphics, 0, this.panelY, this.panelWidth, this.panelHeight, true);
      this.emitterPool.paintFrame(graphics, this.screenWidth - 52, this.panelY);

      this.drawPanel2(graphics, 0, 0, this.screenWidth, this.panelHeight, true);
      // Splits the top panel into three equal slots inside a 3-pixel border, e.g. (240 - 6) / 3 =
      // 78 pixels each.
      this.rowHeight = (this.screenWidth - 6) / 3;
      for(i = 0; i < 3; ++i) {
        // The clip keeps each banner copy inside its own slot. Anchor 6 is VCENTER|LEFT.
        graphics.setClip(3 + this.rowHeight * i, 3, this.rowHeight, this.panelHeight - 6);
        graphics.drawImage(this.bottomBanner, 3 + this.rowHeight * i, this.panelHeight / 2, 6);
      }

      // Restores the full-screen clip before drawing anything outside the slots.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
      // Anchor 36 is LEFT|BOTTOM, so the banner sits 2 pixels above the bottom edge.
      graphics.drawImage(this.bottomBanner2, 3, this.screenHeight2 - 2, 36);

      // Top row: one gauge pair per slot
      this.panelX = 46;
      this.panelY = 27;
      // Here rowHeight is reused as the horizontal step between slots, not a height.
      this.rowHeight = 77;
      this.panelWidth = 34;

      String text;
      // actors2 holds the first enemyTotal actors in the top row, then enemyCount more after them
      // for the bottom panel.
      for(i = 0; i < this.enemyTotal; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34, 2);
        graphics.setColor(16711680);
        // The fill scales timer to the 34-pixel bar, e.g. 50 of 100 gives 17 pixels. maxTimer must
        // be nonzero or the integer division throws.
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34 * this.actors2[i].timer / this.actors2[i].maxTimer, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY - 1, 35, 3);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34, 2);
        graphics.setColor(65280);
        // Second bar of the pair, 13 pixels below, scales progress against attackState.
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34 * this.actors2[i].progress / attackState, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY + 12, 35, 3);
        text = new StringBuffer().append(this.actors2[i].progress).append(":").append(attackState).toString();
        // Centres the label over the bar, assuming about 7 pixels per character, then shifts it 5
        // pixels left.
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8, 6);
        text = new StringBuffer().append(this.actors2[i].timer).append(":").append(this.actors2[i].maxTimer).toString();
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8 + 13, 6);
      }

      // Bottom panel: gauge pairs stacked vertically
      this.panelX = 94;
      this.panelY = this.screenHeight2 - 32;
      this.rowHeight = 18;
      this.panelWidth = 50;
      int barHeight = 6;

      for(i = 0; i < this.enemyCount; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY, 50, barHeight);
        graphics.setColor(16711680);
        // Bottom-panel actors are indexed from enemyTotal onward. The same timer and progress
        // scaling applies, over 50 pixels.
        graphics.fillRect(this.panelX, this.panelY, 50 * this.actors2[i + this.enemyTotal].timer / this.actors2[i + this.enemyTotal].maxTimer, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY - 1, 51, barHeight + 1);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50, barHeight);
        graphics.setColor(65280);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50 * this.actors2[i + this.enemyTotal].progress / attackState, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY + this.rowHeight - 1, 51, barHeight + 1);
        String label = new StringBuffer().append(this.actors2[i + this.enemyTotal].progress).append(":").append(attackState).toString();
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1, 6);
        label = new StringBuffer().append(this.actors2[i + this.enemyTotal].timer).append(":").append(this.actors2[i + this.enemyTotal].maxTimer).toString();
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1 + this.rowHeight, 6);
      }
    } else {
      this.panelHeight = 38;
      this.panelY = this.screenHeight2 - this.panelHeight;
      this.panelWidth = this.screenWidth;
      this.drawPanel2(graphics, 0, this.panelY, this.panelWidth, this.panelHeight, true);
      this.drawPanel2(graphics, 0, 0, this.screenWidth, this.panelHeight, true);
      this.rowHeight = (this.screenWidth - 6) / 3;

      for(i = 0; i < 3; ++i) {
        graphics.setClip(3 + this.rowHeight * i, 3, this.rowHeight, this.panelHeight - 6);
        graphics.drawImage(this.bottomBanner, 3 + this.rowHeight * i, this.panelHeight / 2, 6);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
      graphics.drawImage(this.bottomBanner2, 3, this.screenHeight2 - 2, 36);
      // The slot spacing keeps the third-of-screen width computed above
      this.panelX = 22;
      this.panelY = 18;
      this.panelWidth = 34;

      String text;
      for(i = 0; i < this.enemyTotal; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34, 2);
        graphics.setColor(16711680);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34 * this.actors2[i].timer / this.actors2[i].maxTimer, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY - 1, 35, 3);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34, 2);
        graphics.setColor(65280);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34 * this.actors2[i].progress / attackState, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY + 12, 35, 3);
        text = new StringBuffer().append(this.actors2[i].progress).append(":").append(attackState).toString();
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8, 6);
        text = new StringBuffer().append(this.actors2[i].timer).append(":").append(this.actors2[i].maxTimer).toString();
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8 + 13, 6);
      }

      this.panelX = 94;
      this.panelY = this.screenHeight2 - 25;
      this.rowHeight = 16;
      this.panelWidth = 50;
      int barHeight = 4;

      for(i = 0; i < this.enemyCount; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY, 50, barHeight);
        graphics.setColor(16711680);
        graphics.fillRect(this.panelX, this.panelY, 50 * this.actors2[i + this.enemyTotal].timer / this.actors2[i + this.enemyTotal].maxTimer, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY - 1, 51, barHeight + 1);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50, barHeight);
        graphics.setColor(65280);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50 * this.actors2[i + this.enemyTotal].progress / attackState, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY + this.rowHeight - 1, 51, barHeight + 1);
        String label = new StringBuffer().append(this.actors2[i + this.enemyTotal].progress).append(":").append(attackState).toString();
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1, 6);
        label = new StringBuffer().append(this.actors2[i + this.enemyTotal].timer).append(":").append(this.actors2[i + this.enemyTotal].maxTimer).toString();
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1 + this.rowHeight, 6);
      }
    }

  }

  /**
   * Draws the two-entry list screen when dialogState is 0, a waiting line when itemCount is 3, and
   * the dialog text otherwise. The corner widgets follow from the same states.
   */
  void drawMessageScreen(Graphics graphics) {
    if(this.backgroundImage == null) {
      graphics.setColor(9330500);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
    } else {
      int centerX = this.screenWidth >> 1;
      int centerY = this.screenHeight2 >> 1;
      graphics.drawImage(this.backgroundImage, centerX, centerY, 3);
    }

    graphics.setColor(2889738);
    graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight2 - 1);
    graphics.drawRect(1, 1, this.screenWidth - 3, this.screenHeight2 - 3);
    //用于显示短信列表
    if(this.dialogState == 0) {
      // Progress marker reported if drawing fails
      int step = 0;
      try {
        this.rowHeight = 22;
        this.panelX = this.screenWidth == 240 ? 15 : 10;
        this.panelY = 40;
        this.panelHeight = this.screenHeight2 - this.panelY - 21;
        // Number of rows that fit below the title, capped at 2 because the list has two entries.
        this.lastKey2 = this.panelHeight / this.rowHeight;
        if(this.lastKey2 > 2) {
          this.lastKey2 = 2;
        }

        String title = "游戏秘籍";
        XConnection.drawOutlinedString(
                graphics, title, 0xFFFFFF, 0xFFFFFF, this.screenWidth >> 1, this.panelY - 6,
                Graphics.HCENTER | Graphics.BOTTOM, 2
        );
        step = 1;

        int row;
        // Draws rows from the top index hurtCount. It stops after lastKey2 visible rows or at the
        // end of the two-entry list.
        for(row = this.hurtCount; row - this.hurtCount < this.lastKey2 && row < 2; ++row) {
          // The selected row swaps the fill and text colours.
          if(row == this.cursorY) {
            graphics.setColor(15987442);
            graphics.fillRect(this.panelX, this.panelY + (row - this.hurtCount) * this.rowHeight, this.screenWidth - this.panelX * 2, this.rowHeight - 2);
            graphics.setColor(2889738);
          } else {
            graphics.setColor(2889738);
            graphics.fillRect(this.panelX, this.panelY + (row - this.hurtCount) * this.rowHeight, this.screenWidth - this.panelX * 2, this.rowHeight - 2);
            graphics.setColor(15987442);
          }

          // itemTypes2 maps each row to an item type. unlockFlags then chooses the plain name or a
          // name with a status suffix, and type 9 gets its own suffix.
          if(this.unlockFlags[this.itemTypes2[row]] == 0) {
            graphics.drawString(GameText.shopItemNames[this.itemTypes2[row]], this.panelX + 30, this.panelY + (row - this.hurtCount) * this.rowHeight + 1, 0);
          } else if(this.itemTypes2[row] == 9) {
            graphics.drawString(new StringBuffer().append(GameText.shopItemNames[this.itemTypes2[row]]).append(" √查看攻略").toString(), this.panelX + 30, this.panelY + (row - this.hurtCount) * this.rowHeight + 1, 0);
          } else {
            graphics.drawString(new StringBuffer().append(GameText.shopItemNames[this.itemTypes2[row]]).append(" √已购买").toString(), this.panelX + 30, this.panelY + (row - this.hurtCount) * this.rowHeight + 1, 0);
          }
        }

        step = 2;
        // Shown only when rows are scrolled off above the visible window.
        if(this.hurtCount > 0) {
          this.commonWidget.paintModules(graphics, this.screenWidth >> 1, this.panelY - 7, 50);
        }

        step = 3;
        // Shown only when more rows remain below the visible window.
        if(this.hurtCount + this.lastKey2 < 2) {
          this.commonWidget.paintModules(graphics, this.screenWidth >> 1, this.panelY + this.lastKey2 * this.rowHeight + 5, 51);
        }

        step = 4;
        // frameCount % 2 * 2 moves the cursor marker between offsets 0 and 2 on alternate frames.
        this.commonWidget.paintModules(graphics, this.panelX + 30 - 4 + this.frameCount % 2 * 2, this.panelY + (this.cursorY - this.hurtCount) * this.rowHeight + this.rowHeight / 2, 6);
      } catch (Exception ex) {
        System.out.println(new StringBuffer().append("duanxinErro=").append(step).toString());
        ex.toString();
        System.out.println(
                new StringBuffer().append("duanXinTopNum=").append(this.hurtCount)
                        .append(",showDuanXinNum=").append(this.lastKey2).append(",duanXinNum=")
                        .append(2).append(",duanXinSelect=").append(this.cursorY).toString()
        );
      }
    } else if(this.itemCount == 3) {
      graphics.setColor(16777215);
      // Anchor 17 is HCENTER|TOP.
      graphics.drawString("发送中，请稍候……", this.screenWidth >> 1, (this.screenHeight2 >> 1) - 15, 17);
    } else {
      int lineHeight = 16;
      if(this.screenWidth == 240) {
        lineHeight = 20;
      }

      // Centres the whole block vertically: (height - lines * lineHeight) / 2.
      this.dialog.paintText(
              graphics, this.screenWidth >> 1, (this.screenHeight2 - this.dialog.lineCount * lineHeight) / 2, lineHeight,
              17
      );
    }

    if(this.itemCount != 3) {
      // Dialog states 1 and 3 get their own pair of corner widgets. Other states get one
      // right-hand widget, plus a left one for the list.
      if(this.dialogState == 1 || this.dialogState == 3) {
        this.commonWidget.paintModules(graphics, 1, this.screenHeight2 - 1, 75);
        this.commonWidget.paintModules(graphics, this.screenWidth - 1, this.screenHeight2 - 1, 76);
      } else {
        if(this.dialogState == 0) {
          this.commonWidget.paintModules(graphics, 4, this.screenHeight2 - 4, 19);
        }

        this.commonWidget.paintModules(graphics, this.screenWidth - 4, this.screenHeight2 - 4, 16);
      }
    }

  }

  int[][] gridData;
  int itemCount;
  boolean isRotating;
  short[][] chestMap;

  /**
   * Relies on drawBackdrop to set panelX and panelY before the grid is placed, so this call order
   * matters.
   */
  void drawPayGrid(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
    this.drawBackdrop(graphics);
    // A 10 x 5 grid of 16-pixel cells, so at most 50 entries have a cell of their own.
    int columns = 10;
    int rows = 5;
    int cell = 16;

    int index;
    for(index = 0; index < rows; ++index) {
      for(int column = 0; column < columns; ++column) {
        this.commonWidget.paintModules(graphics, this.panelX + 8 + column * cell, this.panelY + 25 + index * cell, 8);
      }
    }

    graphics.setColor(0);
    graphics.drawRect(this.panelX + 7, this.panelY + 24, columns * cell + 1, rows * cell + 1);

    String text;
    // gridData[0] holds the icon for each entry and gridData[1] the number shown under it. Both
    // rows must be at least as long as gridData[0].
    if(this.gridData != null) {
      for(index = 0; index < this.gridData[0].length; ++index) {
        // Entry index maps to column index % 10 and row index / 10, e.g. entry 23 is column 3, row
        // 2.
        this.drawIcon(graphics, this.panelX + index % 10 * cell + 9, this.panelY + 26 + index / columns * cell, this.gridData[0][index]);
      }

      text = "";

      for(index = 0; index < this.gridData[0].length; ++index) {
        text = new StringBuffer().append(";").append(this.gridData[1][index]).toString();
        this.drawNumberText(graphics, text, this.panelX + index % 10 * cell + 24 - text.length() * 5, this.panelY + 34 + index / columns * cell, 0);
      }
    }

    if(this.gridData != null) {
      // The highlight colour steps through the nine fadeColors entries, one per frame, and
      // repeats.
      graphics.setColor(this.fadeColors[this.frameCount % this.fadeColors.length]);
      graphics.drawRect(this.panelX + this.cursorIndex % 10 * 16 + 8, this.panelY + 25 + this.cursorIndex / 10 * 16, cell, cell);
      graphics.drawRect(this.panelX + this.cursorIndex % 10 * 16 + 8 - 1, this.panelY + 25 + this.cursorIndex / 10 * 16 - 1, cell + 2, cell + 2);
    }

    int lineHeight = this.cellHeight2;
    this.panelHeight = 89;
    // The description box starts 113 pixels below the grid origin.
    this.panelY += 113;
    this.panelWidth = 158;
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
    graphics.setColor(3811099);
    graphics.fillRoundRect(this.panelX + 9, this.panelY, this.panelWidth, this.panelHeight, 10, 10);

    // Text that fits stays put; longer text scrolls upward and wraps around
    if(this.hudPanel.rowCount * lineHeight + 4 <= this.panelHeight) {
      this.frameCounter = this.panelY + 2;
    } else {
      this.frameCounter -= 2;
      // Once the last line has passed above the box top, the text restarts from the box bottom.
      if(this.frameCounter < this.panelY - this.hudPanel.rowCount * lineHeight) {
        this.frameCounter = this.panelY + this.panelHeight;
      } else if(this.frameCounter > this.panelY + this.panelHeight) {
        this.frameCounter = this.panelY + this.panelHeight;
      }
    }

    // Clips the text to the box interior so scrolled lines do not spill outside it.
    graphics.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
    this.hudPanel.paintVisible(graphics, this.panelX + 13, this.frameCounter, lineHeight, this.panelY, this.panelHeight);
    // drawFrame recomputes panelX and panelY. The icon and corner widgets after this call use the
    // frame's position, not the text box's.
    this.drawFrame(graphics);
    this.emitterPool.paintModules(graphics, this.panelX + 20, this.panelY + 5, 8);
    this.commonWidget.paintModules(graphics, this.screenWidth - 4, this.screenHeight2 - 4, 16);
    this.commonWidget.paintModules(graphics, 4, this.screenHeight2 - 4, 19);

  }

  /**
   * Centres a 176-pixel-wide backdrop. Subtraction binds tighter than >>, so on a 240-wide screen
   * panelX = (240 - 176) >> 1 = 32.
   */
  void drawBackdrop(Graphics graphics) {
    this.panelWidth = 176;
    this.panelX = this.screenWidth - this.panelWidth >> 1;
    if(this.screenWidth == 176) {
      this.panelHeight = this.screenHeight2;
    } else {
      this.panelHeight = 220;
    }

    this.panelY = this.screenHeight2 - this.panelHeight >> 1;
    graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
    if(this.backgroundImage == null) {
      graphics.setColor(9330500);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
    } else {
      graphics.drawImage(this.backgroundImage, this.screenWidth >> 1, this.screenHeight2 >> 1, 3);
    }

    // After the backdrop is drawn, panelY is re-centred for a 204-pixel content area. For a
    // 320-high screen this is (320 - 204) >> 1 = 58.
    this.panelHeight = 204;
    this.panelY = this.screenHeight2 - this.panelHeight >> 1;
  }

  /**
   * Sets panelX, panelY, panelWidth and panelHeight to the centred frame, and leaves them set for
   * the caller.
   */
  void drawFrame(Graphics graphics) {
    if(this.screenWidth == 176) {
      this.panelWidth = 176;
      this.panelHeight = this.screenHeight2;
    } else {
      this.panelWidth = 176;
      this.panelHeight = 220;
    }

    this.panelX = this.screenWidth - this.panelWidth >> 1;
    this.panelY = this.screenHeight2 - this.panelHeight >> 1;
    this.drawPanel2(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, false);
    this.drawDivider(graphics, this.panelX, this.panelY + 22, this.panelWidth);
    this.commonWidget.paintModules(graphics, this.panelX, this.panelY, 26);
    this.commonWidget.paintModules(graphics, this.panelX, this.panelY + this.panelHeight, 28);
    this.commonWidget.paintModules(graphics, this.panelX + this.panelWidth, this.panelY, 27);
    this.commonWidget.paintModules(graphics, this.panelX + this.panelWidth, this.panelY + this.panelHeight, 29);
  }

  /**
   * Without commonWidget, a plain three-line border is drawn over an optional flat fill. With it,
   * the fill comes from the background image and ornament widgets are added.
   */
  void drawPanel2(Graphics graphics, int x, int y, int width, int height, boolean filled) {
    int offset;
    if(this.commonWidget == null) {
      if(filled) {
        graphics.setColor(3811099);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
      }

      graphics.setColor(16711422);
      graphics.drawRect(x, y, width - 1, height - 1);
      graphics.setColor(15845484);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(3816506);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    } else {
      if(filled) {
        // The clip limits the background fill to the inside of the border.
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
        if(this.backgroundImage == null) {
          graphics.setColor(9330500);
          graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
        } else {
          graphics.drawImage(this.backgroundImage, x + width / 2, y + height / 2, 3);
        }
      }

      // The full-screen clip has to be restored before the border and ornaments, which sit on or
      // past the panel edges.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
      graphics.setColor(16711422);
      graphics.drawRect(x, y, width - 1, height - 1);
      graphics.setColor(15845484);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(3816506);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
      // Places ornaments one eighth in from each end. The 7 subtracted on the far side offsets the
      // widget width.
      offset = width / 8;
      this.commonWidget.paintModules(graphics, x + offset, y, 22);
      this.commonWidget.paintModules(graphics, x + width - offset - 7, y, 22);
      this.commonWidget.paintModules(graphics, x + offset, y + height, 23);
      this.commonWidget.paintModules(graphics, x + width - offset - 7, y + height, 23);
      // Side ornaments are skipped for panels 8 pixels tall or less.
      if(height > 8) {
        offset = height / 8;
        this.commonWidget.paintModules(graphics, x, y + offset, 24);
        this.commonWidget.paintModules(graphics, x, y + height - offset - 7, 24);
        this.commonWidget.paintModules(graphics, x + width, y + offset, 25);
        this.commonWidget.paintModules(graphics, x + width, y + height - offset - 7, 25);
      }
    }

  }

  /**
   * Draws three stacked bars for one actor: progress against attackState, timer against maxTimer,
   * and animIndex against intervalTicks. The 240-wide layout spaces them further apart.
   */
  void drawPlayerStatRow(Graphics graphics, FightCharactor actor, int x, int y) {
    this.panelWidth = 49;
    y += 4;
    String text;
    if(this.screenWidth == 240) {
      this.drawStatBar(graphics, x, y, this.panelWidth, 15203303, 6750054, 65280, actor.progress, attackState);
      //绘制红条
      this.drawStatBar(graphics, x, y + 8, this.panelWidth, 16771818, 16756398, 16711680, actor.timer, actor.maxTimer);
      text = new StringBuffer().append(actor.timer).append(":").append(actor.maxTimer).toString();
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6 + 8, 6);
      this.drawStatBar(graphics, x, y + 8 + 14, this.panelWidth, 14018557, 8304895, 1076187, actor.animIndex, actor.intervalTicks);
      text = new StringBuffer().append(actor.animIndex).append(":").append(actor.intervalTicks).toString();
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6 + 14 + 8, 6);
    } else {
      this.drawStatBar(graphics, x, y, this.panelWidth, 15203303, 6750054, 65280, actor.progress, attackState);
      this.drawStatBar(graphics, x, y + 10, this.panelWidth, 16771818, 16756398, 16711680, actor.timer, actor.maxTimer);
      text = new StringBuffer().append(actor.timer).append(":").append(actor.maxTimer).toString();
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6, 6);
      this.drawStatBar(graphics, x, y + 10 + 10, this.panelWidth, 14018557, 8304895, 1076187, actor.animIndex, actor.intervalTicks);
      text = new StringBuffer().append(actor.animIndex).append(":").append(actor.intervalTicks).toString();
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6 + 10, 6);
    }

  }

  final int screenWidth2;
  boolean canPlaySound = true;
  final int screenWidth;
  final int screenHeight2;
  String pendingText;
  boolean bonusGiven;
  Sprite commonWidget;

  /**
   * Frame loop that runs while canPlaySound is true. Each pass updates the current state, paints,
   * services music, then sleeps out the rest of frameDelayMs.
   */
  public void run() {
    while(this.canPlaySound) {
      long startTime = System.currentTimeMillis();
      ++this.frameCount;

      // While isRotating is set, no state updates run, but painting continues.
      if(!this.isRotating) {
        if(this.paused) {

          // While paused, only the screen-state update runs and the gameState handlers are
          // skipped.
          this.updateFade();
        } else if(!this.debugFlag) {

          if(this.pendingText != "" && this.gameState != 6) {
            this.updateDialog();
          }

          if(this.gameState == 0) {

              this.updateLogo();
          }else if(this.gameState == 2) {

            this.updateVolume();

          } else if(this.gameState == 6) {

            this.updateLoading();

          } else if(this.gameState == 7) {

            this.updateGame();

          } else if(this.gameState != 8) {
            if(this.gameState == 9) {

              this.updateScroll();

            } else if(this.gameState == 10) {

              this.runGameFight();

            } else if(this.gameState == 18) {

              this.runFight();

            }
          }
        }
      }

      // Draws into the off-screen graphics first, so it is current before the repaint below.
      if(XConnection.flagChar) {
        this.paint(this.screenGraphics);
      }

      this.repaint();
      // Blocks until the queued repaint has been painted, so the frame is drawn before timing is
      // measured.
      this.serviceRepaints();
      this.updateMusic();
      if(this.debugStats) {
        // Collects first so the free-memory reading is not inflated by garbage from the last
        // frame.
        System.gc();
        this.totalMemory = (int) Runtime.getRuntime().totalMemory();
        this.freeMemory = (int) Runtime.getRuntime().freeMemory();
      }

      // Sleeps only the unused part of the frame, e.g. an 80 ms delay with 30 ms of work sleeps 50
      // ms. An overrun frame does not sleep.
      final long remaining = (long) this.frameDelayMs - (System.currentTimeMillis() - startTime);

      if(remaining > 0L) {
        try {
          Thread.sleep(remaining);
        } catch (InterruptedException ex) {
        }
      }
      if(this.debugStats) {
        // Measured after the sleep, so this is the whole frame period, not just the work time.
        this.actualCycles = (int) (System.currentTimeMillis() - startTime);
      }

    }

    // After the loop ends, music stops first. An optional platform request follows, and then the
    // application quits.
    this.stopMusic();
    if(this.confirmExit) {
      try {
        ((MIDlet) this.connection).platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
      } catch (ConnectionNotFoundException ex) {
      }
    } else if(this.confirmOpen) {
      try {
        ((MIDlet) this.connection).platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
      } catch (ConnectionNotFoundException ex) {
      }
    }

    this.connection.quit();
  }

  final int attackState;
  int effectStartX1;
  int effectStartY1;
  int effectStartX2;
  int effectStartY2;
  int colIndex;
  FightCharactor[] actors2;
  Sprite[] actorUis;
  int enemyCount;
  int enemyTotal;
  int actorCount3;
  int[] actorOrder2;
  Image iconImage2;
  Image bottomBanner2;
  Image bottomBanner;
  boolean critical;
  int rowHeight;
}
