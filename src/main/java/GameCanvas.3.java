import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas
  implements Runnable
{
  boolean busy;
  WrappedText[] enemySprites;
  WrappedText[] backSprites;
  int charCount;
  Image gameBackImage;
  boolean finished2;
  Image bg19Image;
  Image bg20Image;
  int effectCount;
  short[] magic;
  short[][] array;
  short[][] array1;
  short[] animation;
  short[][] array2;
  short[][] array3;
  static short[] midBuffer;
  int[] intBuffer;
  int[] fadeColors2 = {0, 855638016, 1711276032, -1728053248, -872415232, -16777216};
  boolean paused;
  int prevState;
  int transitionFrame;
  boolean lock;
  boolean fightInitFlag;
  int mapOffsetX;
  int[] backOffsets;
  int[] columnIds;
  Image startScreenImage;
  Image startScreenLogo;
  int menuCursor;
  int itemCursor;
  int scrollOffset;
  Sprite currentHead;
  Image overlayImage;
  Image backgroundImage;
  int tickCounter;
  int messageIndex;
  int messageLine;
  int messageTimer;
  int enemyCount2;
  Image backImage;
  Sprite confirmPanel;
  FightCharactor[] fighters;
  boolean debugStats;
  int totalMemory;
  int freeMemory;
  int actualCycles;
  boolean debug;
  Sprite[] spriteList;
  Sprite[] secondSpriteList;
  int[][] num3;
  boolean transitionDone;
  int bossPhase;
  boolean actionPending;
  int loopCounter;
  int mapOffsetX;
  int mapOffsetY;
  int cursorX;
  int cursorY;
  boolean fightBackgroundLoaded;
  boolean fightActive;
  Sprite cursorSprite;
  boolean soundEnabled;
  Image extraImage;
  boolean resetFight;
  TiledBackground camera;
  TiledBackground animPlayer;
  Actor[] actors;
  short[][] collisionGrid;
  short[][] walkHeaders;
  short[][][] walkAnimations;
  short[][][] walkFrameData;
  short[][] array10;
  short[][] array11;
  short[][] partWidths;
  short[][] partHeights;
  short[][] boundsX;
  short[][] boundsY;
  short[][] boundsWidth;
  short[][] boundsHeight;
  boolean isRotating;
  short[][][] mapLayers2;
  short[][] cloudMap;
  short[][] mapIndexTable;
  short[][] mapInfo;
  short[][] extraData;
  Image backBuffer2;
  Graphics screenGraphics;
  int currentMap;
  int frameCount;
  boolean isPressed;
  boolean firstStage;
  boolean secondStage;
  boolean thirdStage;
  boolean firstStep;
  boolean secondStep;
  boolean thirdStep;
  static Font font;
  static DirectGraphics directGraphics;
  Random random;
  int speedHigh;
  int gameState;
  int returnState;
  int defaultSpeed;
  int frameDelayMs;
  final int _screenWidth;
  final int _screenHeight;
  String pendingText;
  Image hintImage;
  int[][] bossSlotMap;
  private int volume;

  void initFight()
  {
    stopMusic();
    if (gameState == 10)
    {
      actionDone2 = true;
      ready = true;
      resetFight = true;
      bossDefeated = false;
      backImage = null;
      confirmPanel = null;
      for (int k = 0; k < fighters.length; k++)
        fighters[k].effect = null;

    }
    System.gc();
    if (backBuffer2 == null)
    {
      backBuffer2 = Image.createImage(_screenWidth, _screenHeight);
      screenGraphics = backBuffer2.getGraphics();
      screenGraphics.setFont(font);
    }
    // The current scene is rendered into the off-screen image first, because the transition
    // flashes between this snapshot and white.
    drawState(screenGraphics, gameState);
    // While debug is set, drawState draws only the transition and skips every state's own drawing.
    // reloadScene clears it.
    debug = true;
    if (gameState != 10)
    {
      animPlayer = null;
      camera = null;
    }
    bg19Image = XConnection.loadImage("fight_skill/bin19");
    magic = XConnection.loadShortArray2D("/fight_skill/19", 0)[0];
    array = XConnection.loadShortArray2D("/fight_skill/19", 1);
    array1 = XConnection.loadShortArray2D("/fight_skill/19", 2);
    bg20Image = XConnection.loadImage("fight_skill/bin20");
    animation = XConnection.loadShortArray2D("/fight_skill/20", 0)[0];
    array2 = XConnection.loadShortArray2D("/fight_skill/20", 1);
    array3 = XConnection.loadShortArray2D("/fight_skill/20", 2);
    effectCount = 10;
    if (_screenHeight == 294)
      effectCount = 3;
    spriteList = new Sprite[effectCount];
    secondSpriteList = new Sprite[effectCount];
    num3 = new int[4][effectCount];
    for (int l = 0; l < effectCount; l++)
    {
      // Column 0 of num3 holds each effect's phase (0 waiting, 1 running the second sprite, 2
      // running the first sprite, 3 finished). It starts at 0 because new int arrays are
      // zero-filled, so every effect begins waiting.
      num3[1][l] = (random.nextInt() >>> 1) % 40;
      // The x position falls between 10 and width - 11, so effects stay 10 pixels from each side.
      // This needs a width greater than 20.
      num3[2][l] = 10 + (random.nextInt() >>> 1) % (_screenWidth - 20);
      // The y position falls in the lower half of the screen. For a height of 320 that is 160 to
      // 271. The height must be over 96, or the modulus is zero or negative.
      num3[3][l] = (_screenHeight >> 1) + (random.nextInt() >>> 1) % (_screenHeight / 2 - 48);
      spriteList[l] = new Sprite(bg19Image, magic, array, array1);
      secondSpriteList[l] = new Sprite(bg20Image, animation, array2, array3);
    }

    if (_screenHeight == 294)
    {
      // On the 294-high screen only 3 effects are created. They are chained so that each starts
      // after the previous one's two sprite runs, as measured by each sprite's frames[0] length.
      // Only effect 0 gets a random delay, from 0 to 9.
      num3[1][0] = (random.nextInt() >>> 1) % 10;
      for (int i1 = 1; i1 < effectCount; i1++)
        num3[1][i1] = num3[1][i1 - 1] + spriteList[i1].frames[0].length + secondSpriteList[i1].frames[0].length;

    }
    // sort only the vertical positions so lower effects are drawn later
    for (int j1 = 0; j1 < effectCount; j1++)
    {
      // Only row 3 is swapped, so x positions and start frames stay with their original slots.
      // This is a plain O(n^2) selection sort, which is fine for at most 10 effects.
      for (int k1 = j1 + 1; k1 < effectCount; k1++)
        if (num3[3][k1] < num3[3][j1])
        {
          int l1 = num3[3][k1];
          num3[3][k1] = num3[3][j1];
          num3[3][j1] = l1;
        }

    }

    // A negative start gives six flash frames, -6 to -1, before the effects' start frames begin
    // counting at 0.
    transitionFrame = -6;
    debug = true;
    transitionDone = false;
    // The same call ends reloadScene, so both fight entry and scene reload make it right after
    // loading.
    XConnection.loadByteArray2D("", -1);
    if ((volume != 0) && (XConnection.flagChar))
    {
      playMusic(mapStateToSound(gameState));
      finished2 = true;
    }
  }

  void reloadScene()
  {
    stopMusic();
    debug = false;
    spriteList = null;
    num3 = (int[][])null;
    bg19Image = null;
    magic = null;
    array = (short[][])null;
    array1 = (short[][])null;
    bg20Image = null;
    animation = null;
    array2 = (short[][])null;
    array3 = (short[][])null;
    System.gc();
    if ((gameState == 7) || (gameState == 9))
    {
      short mapId = mapIndexTable[currentMap][0];
      // The mapInfo columns are read by position. Column 2 is the back image id and column 5 is
      // the front cover id. Columns 0 and 1 are shared by both layers, and 3,4 and 6,7 are
      // per-layer values.
      camera = new TiledBackground(XConnection.loadImage(new StringBuffer().append("map/binmap_0_").append(mapInfo[mapId][2]).toString()), null, (short[][])null, mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][3], mapInfo[mapId][4], this, true);
      animPlayer = new TiledBackground(XConnection.loadImage(new StringBuffer().append("map/binmap_1_").append(mapInfo[mapId][5]).toString()), XConnection.loadShortArray2D(new StringBuffer().append("/map/mapCoverData").append(mapInfo[mapId][5]).toString(), 0)[0], XConnection.loadShortArray2D(new StringBuffer().append("/map/mapCoverData").append(mapInfo[mapId][5]).toString(), 1), mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][6], mapInfo[mapId][7], this, false);
      // Both layers get the same saved scroll offset, so the map comes back where it was before
      // the fight.
      camera.baseX = animPlayer.baseX = cameraX;
      camera.baseY = animPlayer.baseY = cameraY;
    }
    else if (gameState == 10)
    {
      // The fight background file name ends with the screen width, so each resolution loads its
      // own image.
      backImage = XConnection.loadImage(new StringBuffer().append("binmap_fight_").append(fenceMap[comboCount][2]).append("_").append(_screenWidth).toString());
      binmapLoaded = true;
      // FightCharactor slots start at index 2, so fighters must hold at least enemyCount2 + 2 entries.
      for (int i = 2; i < enemyCount2 + 2; i++)
        if (fighters[i].timer > 0)
          fighters[i].setFrame(2);

    }
    if ((volume != 0) && (XConnection.flagChar))
    {
      playMusic(mapStateToSound(gameState));
      finished2 = true;
    }
    XConnection.loadByteArray2D("", -1);
  }

  /**
   * Fills the half-open rectangle of rows i to j-1 and columns k to l-1. Empty ranges leave the
   * map untouched.
   */
  void fillTiles(byte byte0, int i, int j, int k, int l)
  {
    for (int i1 = i; i1 < j; i1++)
    {
      for (int j1 = k; j1 < l; j1++)
        collisionGrid[i1][j1] = byte0;

    }
  }

  void toggleTrigger(int i, boolean flag)
  {
    // A negative id means there is no trigger, and nothing is changed.
    if (i < 0)
      return;
    for (int j = 0; j < actors.length; j++)
    {
      // Each trigger row keeps its event ids from index 2 onward. Index 1 is a state bit that
      // decides whether the flag shows or hides those events.
      for (int k = 2; k < cloudMap[i].length; k++)
      {
        if (actors[j].id != cloudMap[i][k])
          continue;
        if (cloudMap[i][1] == 0)
        {
          if (flag)
          {
            actors[j].hidden = true;
            actors[j].active = false;
          }
          else
          {
            actors[j].hidden = false;
            actors[j].active = true;
          }
          continue;
        }
        if (!flag)
        {
          actors[j].hidden = true;
          actors[j].active = false;
        }
        else
        {
          actors[j].hidden = false;
          actors[j].active = true;
        }
      }

    }

    // The state bit flips only when flag is true. Calling with true twice therefore hides and then
    // shows the same events.
    if (flag)
      if (cloudMap[i][1] == 0)
        cloudMap[i][1] = 1;
      else
        cloudMap[i][1] = 0;
  }

  void loadWalkData()
  {
    int i = charCount;
    walkHeaders = new short[i][];
    array10 = new short[i][];
    array11 = new short[i][];
    partWidths = new short[i][];
    partHeights = new short[i][];
    if (_screenWidth == 240)
    {
      boundsX = new short[i][];
      boundsY = new short[i][];
      boundsWidth = new short[i][];
      boundsHeight = new short[i][];
    }
    walkAnimations = new short[i][][];
    walkFrameData = new short[i][][];
    for (int j = 0; j < i; j++)
    {
      // Each character uses 5 consecutive records in the data file, starting at j*5. Records 0 to
      // 3 are read here.
      walkHeaders[j] = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 0)[0];
      short[] aword0 = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 1)[0];
      // eight values per entry
      int k = aword0.length / 8;
      array10[j] = new short[k];
      array11[j] = new short[k];
      partWidths[j] = new short[k];
      partHeights[j] = new short[k];
      if (_screenWidth == 240)
      {
        boundsX[j] = new short[k];
        boundsY[j] = new short[k];
        boundsWidth[j] = new short[k];
        boundsHeight[j] = new short[k];
      }
      for (int l = 0; l < k; l++)
      {
        array10[j][l] = aword0[l * 8 + 0];
        array11[j][l] = aword0[l * 8 + 1];
        partWidths[j][l] = aword0[l * 8 + 2];
        partHeights[j][l] = aword0[l * 8 + 3];
        if (_screenWidth != 240)
          continue;
        // A part with a non-positive box width reuses part 0's box. This means part 0 must have a
        // real box, or it copies zeros.
        if (aword0[l * 8 + 6] - aword0[l * 8 + 4] <= 0)
        {
          boundsX[j][l] = boundsX[j][0];
          boundsY[j][l] = boundsY[j][0];
          boundsWidth[j][l] = boundsWidth[j][0];
          boundsHeight[j][l] = boundsHeight[j][0];
        }
        else
        {
          boundsX[j][l] = aword0[l * 8 + 4];
          boundsY[j][l] = aword0[l * 8 + 5];
          // The stored values are the right and bottom edges, turned here into width and height.
          // For example, 4..20 gives a width of 16.
          boundsWidth[j][l] = (short)(aword0[l * 8 + 6] - boundsX[j][l]);
          boundsHeight[j][l] = (short)(aword0[l * 8 + 7] - boundsY[j][l]);
        }
      }

      Object obj = null;
      walkAnimations[j] = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 2);
      walkFrameData[j] = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 3);
      // The frame bytes are masked to 0 to 255, because values stored as signed bytes would
      // otherwise read as negative.
      for (int i1 = walkFrameData[j].length; --i1 >= 0;)
      {
        for (int j1 = walkFrameData[j][i1].length; --j1 >= 0;)
          walkFrameData[j][i1][j1] = (short)(walkFrameData[j][i1][j1] & 255);

      }

    }

  }

  protected void paint(Graphics g)
  {
    g.setFont(font);
    if ((screenGraphics != null) && (backBuffer2 != null))
      screenGraphics.setClip(0, 0, backBuffer2.getWidth(), backBuffer2.getHeight());
    if ((XConnection.flagChar) && (g != screenGraphics))
    {
      // This layout centres a 240-wide game at x 40 between two side panels drawn at 0 and 281.
      // The side image is drawn once and then dropped, and only later frames show the game image.
      g.drawImage(backBuffer2, 40, 0, 0);
      if (gameBackImage != null)
      {
        g.drawImage(gameBackImage, 0, 0, 0);
        g.drawImage(gameBackImage, 281, 0, 0);
        gameBackImage = null;
        g.setColor(3227463);
        g.drawRect(39, 0, 241, 239);
      }
      return;
    }
    if (paused)
    {
      g.drawImage(backBuffer2, 0, 0, 0);
      g.setClip(0, 0, _screenWidth, _screenHeight);
      if (XConnection.isNokia)
      {
        int loop = 0;
        int color = 0;
        color = 0;
        // The fade level goes into the alpha nibble of a 4444 pixel. bossPhase 1 gives 0x1000.
        color |= bossPhase << 12;
        for (int j = 0; j < midBuffer.length; j++)
          midBuffer[j] = (short)color;

        for (loop = 0; loop < _screenHeight; loop += 32)
        {
          directGraphics = DirectUtils.getDirectGraphics(g);
          // The fade is drawn in 32-row strips, so midBuffer must hold at least width*32 values.
          directGraphics.drawPixels(midBuffer, true, 0, _screenWidth, 0, loop, _screenWidth, 32, 0, 4444);
        }

      }
      else
      {
        for (int i = 0; i < intBuffer.length; i++)
          intBuffer[i] = fadeColors2[(bossPhase / 3)];

        // Ten 32-row strips cover 320 lines, so a taller screen is left partly unfaded.
        for (int j = 0; j < 10; j++)
          g.drawRGB(intBuffer, 0, _screenWidth, 0, j * 32, _screenWidth, 32, true);

      }
      if ((isPressed) || ((gameState == 10) && (prevState == 7)))
      {
        g.setClip(0, 0, _screenWidth, _screenHeight);
        g.setColor(16777215);
        g.drawString("\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026\u2026", _screenWidth >> 1, _screenHeight / 2 - 10, 17);
      }
    }
    else
    {
      drawState(g, gameState);
    }

    if ((isRotating) && (gameState != 16))
    {
      int l = font.stringWidth("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed") + 20;
      drawPanel2(g, (_screenWidth - l) / 2, _screenHeight - 50 >> 1, l, 50, true);
      XConnection.drawOutlinedString(g, "\u6e38\u620f\u6682\u505c\u4e2d", 16777215, 0, _screenWidth >> 1, (_screenHeight >> 1) - 2, 33, 1);
      if (XConnection.flagY)
        XConnection.drawOutlinedString(g, "\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 16777215, 0, _screenWidth >> 1, (_screenHeight >> 1) + 2, 17, 1);
      else
        XConnection.drawOutlinedString(g, "\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed", 16777215, 0, _screenWidth >> 1, (_screenHeight >> 1) + 2, 17, 1);
    }
    if (debugStats)
    {
      g.setClip(0, 0, _screenWidth, _screenHeight);
      g.setColor(16711680);
      g.drawString(new StringBuffer().append("\u603b\u8ba1\u5185\u5b58\uff1a").append(totalMemory / 1024).toString(), 10, 25, 0);
      g.drawString(new StringBuffer().append("\u4f7f\u7528\u5185\u5b58\uff1a").append((totalMemory - freeMemory) / 1024).toString(), 10, 40, 0);
      g.drawString(new StringBuffer().append("\u5355\u6b21\u5faa\u73af\uff1a\u8bbe\u5b9a").append(frameDelayMs).append(" \u5b9e\u9645 ").append(actualCycles).toString(), 10, 10, 0);
    }
    int i = getWidth();
    int j = getHeight();
    // grey out the area outside the game screen
    if (XConnection.screenWidth < i)
    {
      g.setClip(0, 0, i, j);
      g.setColor(8421504);
      // The grey fill covers the canvas area beyond the game's logical width or height.
      g.fillRect(XConnection.screenWidth, 0, i - _screenWidth, j);
    }
    if (XConnection.screenHeight < j)
    {
      g.setClip(0, 0, 320, j);
      g.setColor(8421504);
      g.fillRect(0, XConnection.screenHeight, XConnection.screenWidth, j - XConnection.screenHeight);
    }
  }

  void drawState(Graphics g, int num)
  {
    if (debug)
    {
      drawTransition2(g);
      return;
    }
    switch (num)
    {
    case 0:
      drawState(g);
      break;
    
    case 1:
      drawMainMenu(g);
      break;
    
    case 2:
      drawResultScreen(g);
      break;
    
    case 3:
      drawHeadSelect(g, backSprites, columnIds);
      break;
    
    case 4:
      drawHeadSelect(g, enemySprites, backOffsets);
      break;
    
    case 5:
      drawMainGame(g);
      break;
    
    case 6:
      drawLoading(g);
      break;
    
    case 7:
      drawGame(g);
      break;
    
    case 8:
      if (_screenWidth > 176)
        drawGame(g);
      paintGame(g);
      break;
    
    case 9:
      drawGame(g);
      drawDialog2(g);
      break;
    
    case 10:
      drawBottomBar(g);
      break;
    
    case 11:
      drawShopPanel(g);
      break;
    
    case 12:
      drawPayGrid(g);
      break;
    
    case 13:
      drawLongImage(g);
      break;
    
    case 14:
      drawDetailPanel(g);
      break;
    
    case 16:
      drawMessageScreen(g);
      break;
    
    case 18:
      drawPlayerBars(g);
      break;
    }
    // This compares references, not contents. It works only while pendingText is set to the same
    // "" literal.
    if ((pendingText != "") && (gameState != 6))
      drawDialog(g);
  }

  /**
   * Draws the walking map: the base layer, the actors listed in actorOrder (effectTimer of them,
   * already sorted by updateVisibleActors), the movers, the cover layer, then the text boards and
   * the level-up banner. During the opening cutscene the intro text is drawn instead.
   */
  void drawGame(Graphics g)
  {
    g.setClip(0, 0, _screenWidth, _screenHeight);
    if (cutsceneMode)
    {
      // The intro text is revealed downward layerOffset pixels from cameraShift, then scrolls up
      // by the distance fallOffset has fallen below its start of two rows.
      drawTransition(g);
      g.setClip(0, cameraShift, _screenWidth, layerOffset);
      board.paintVisible(g, borderWidth, cameraShift + fallOffset - cellHeight2 * 2, cellHeight2, cameraShift, layerOffset);
      g.setClip(0, 0, _screenWidth, _screenHeight);
      return;
    }
    if ((actionPending) && (actorsLocked) && (eventData[currentSpot][6] == 2))
    {
      // A type 2 event shows its board on a dark screen, scrolling up between the two cameraShift
      // margins.
      g.setColor(0);
      g.fillRect(0, 0, _screenWidth, _screenHeight);
      g.setClip(0, cameraShift, _screenWidth, _screenHeight - cameraShift * 2);
      board.paintVisible(g, borderWidth, boardScrollY, cellHeight2, cameraShift, _screenHeight - cameraShift * 2);
      g.setClip(0, 0, _screenWidth, _screenHeight);
      return;
    }
    if (clearBackground)
    {
      g.setColor(0);
      g.fillRect(0, 0, _screenWidth, _screenHeight);
    }
    camera.paint(g);
    g.setClip(0, 0, _screenWidth, _screenHeight);
    for (int i = 0; i < effectTimer; i++)
      actors[actorOrder[i]].draw(g);

    // Movers are kept in map coordinates, like the actors.
    for (int i = 0; i < actorCount2; i++)
      if (actorTimers[i][0] == 1)
        dialogPanels[i].paintFrame(g, actorTimers[i][1] + camera.baseX, actorTimers[i][2] + camera.baseY);

    animPlayer.paint(g);
    g.setClip(0, 0, _screenWidth, _screenHeight);
    // The level-up banner rises messageOffset pixels from above the active player.
    if (dialogText != "")
      XConnection.drawOutlinedString(g, dialogText, 16776960, 0, _screenWidth >> 1, activePlayer.posY + camera.baseY - 40 - messageOffset, 33, 1);
  }

  void drawTransition2(Graphics g)
  {
    transitionFrame++;
    // After all effects finish, the frame counter restarts at 0. Nine more flash frames run, and
    // on frame 10 the scene reloads.
    if (transitionDone)
    {
      if (transitionFrame < 10)
      {
        if (transitionFrame % 2 == 0)
        {
          g.setColor(16777215);
          g.fillRect(0, 0, _screenWidth, _screenHeight);
        }
        else
        {
          g.drawImage(backBuffer2, 0, 0, 0);
        }
      }
      else
      {
        frameDelayMs = speedHigh;
        reloadScene();
      }
    }
    else
    {
      int i = 0;
      if (transitionFrame < 0)
      {
        // flash before the effects start
        if (transitionFrame % 2 == 0)
        {
          g.setColor(16777215);
          g.fillRect(0, 0, _screenWidth, _screenHeight);
        }
        else
        {
          g.drawImage(backBuffer2, 0, 0, 0);
        }
      }
      else
      {
        // shake the screen vertically
        i = (random.nextInt() >>> 1) % 4 + 1;
        // The offset changes sign with frameCount parity, and that same offset is added to the
        // effects' y so they shake together with the scene.
        if (frameCount % 2 == 0)
          i = -i;
        g.setColor(0);
        g.fillRect(0, 0, _screenWidth, _screenHeight);
        g.drawImage(backBuffer2, 0, i, 0);
      }
      for (int j = 0; j < effectCount; j++)
        if (num3[0][j] == 0)
        {
          if (num3[1][j] == transitionFrame)
            num3[0][j] = 1;
        }
        else if (num3[0][j] == 1)
        {
          secondSpriteList[j].nextFrame();
          if (secondSpriteList[j].atEnd)
            num3[0][j] = 2;
          else
            secondSpriteList[j].paintFrame(g, num3[2][j], num3[3][j] + i);
        }
        else if (num3[0][j] == 2)
        {
          spriteList[j].nextFrame();
          if (spriteList[j].atEnd)
            num3[0][j] = 3;
          else
            spriteList[j].paintFrame(g, num3[2][j], num3[3][j] + i);
        }

      // The transition counts as done only when every effect has reached phase 3.
      transitionDone = true;
      for (int j = 0; j < effectCount; j++)
        if (num3[0][j] != 3)
          transitionDone = false;

      if (transitionDone)
        transitionFrame = 0;
    }
  }

  void changeState(int nextState)
  {
    System.gc();
    pointerReleased(0, 0);
    if (backBuffer2 == null)
    {
      backBuffer2 = Image.createImage(_screenWidth, _screenHeight);
      screenGraphics = backBuffer2.getGraphics();
      screenGraphics.setFont(font);
    }
    if (gameState == 7)
    {
      // remember the state of the map's type 8 events
      int count = 0;
      // The slot array is sized once per map from its type 8 objects. The later fill assumes
      // actors holds the same type 8 events in the same order.
      if (bossSlotMap[currentMap] == null)
      {
        for (int k = 0; k < mapLayers2[currentMap].length; k++)
          if (mapLayers2[currentMap][k][0] == 8)
            count++;

        bossSlotMap[currentMap] = new int[count];
      }
      int slot = 0;
      for (int k = 0; k < actors.length; k++)
        if (actors[k].kind == 8)
        {
          if (actors[k].hidden)
            bossSlotMap[currentMap][slot++] = -1;
          else
            bossSlotMap[currentMap][slot++] = actors[k].equipId;
        }

    }
    this.prevState = nextState;
    mapOffsetX = gameState;
    // Menu-like states, and state 0 reached from most states, switch at once with no fade. Every
    // other target goes through the staged or fade path below.
    if ((this.prevState != 1) && (this.prevState != 2) && (this.prevState != 5) && (this.prevState != 4) && (this.prevState != 3) && (this.prevState != 8)
        && ((this.prevState != 0) || (mapOffsetX == 8) || (mapOffsetX == 0) || (mapOffsetX == 13)))
    {
      if (this.prevState == 16)
      {
        // The message screen resets its reading position and remembers fallbackState so it can
        // return afterwards.
        cursorY = 0;
        hurtCount = 0;
        dialogState = 0;
        fallbackState = gameState;
        gameState = this.prevState;
      }
      else
      {
        actionPending = false;
        // The fade starts at level 1.
        bossPhase = 1;
        // Each of the first two calls only moves the staged flags forward. The fade starts on the
        // third call.
        if ((XConnection.flagW) && ((firstStage) || (secondStage) || (thirdStage)))
        {
          if (firstStage)
          {
            firstStage = false;
            secondStage = true;
          }
          else if (secondStage)
          {
            secondStage = false;
            thirdStage = true;
          }
          else
          {
            paused = true;
            drawState(screenGraphics, gameState);
          }
        }
        else if (firstStep)
        {
          firstStep = false;
          secondStep = true;
        }
        else if (secondStep)
        {
          secondStep = false;
          thirdStep = true;
        }
        else
        {
          paused = true;
          drawState(screenGraphics, gameState);
          if (mapOffsetX == 6)
          {
            // The start screen images are freed once they are left.
            startScreenLogo = null;
            startScreenImage = null;
            System.gc();
          }
        }
      }
    }
    else
    {
      overlayImage = null;
      hintImage = null;
      backgroundImage = null;
      gameState = this.prevState;
    }
    if (gameState == 13)
    {
      overlayImage = null;
      hintImage = null;
      System.gc();
    }
  }
}
