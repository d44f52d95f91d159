import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    boolean running;
    Image backgroundImage2;
    Image footerBar;
    int charCount;
    int[] levelTable2;
    boolean finished2;
    boolean clearBackground;
    int[] memoryFlags;
    int lifeCount;
    Image exitImage;
    int saveSlot;
    int selectedIndex;
    Image backgroundImage3;
    int animFrame2;
    int fallOffset;
    int layerOffset;
    int fallTimer;
    final int cellHeight2;
    int pageIndex;
    boolean isLoading;
    boolean hasSelection;
    int frame;
    Image fightBackground;
    int frameCounter;
    WrappedText hudPanel;
    WrappedText mapLayer;
    Image backgroundImage;
    Image iconSheet;
    Image bagImage;
    Image bonusImage;
    final int borderWidth;
    Image backBuffer;
    Image longImage;
    int pageIndex2;
    int caseIndex;
    int[] itemCounts;
    int[][][] hotspotSets;
    boolean debugFlag;
    boolean finished3;
    int fightState;
    Image alphaRectImage;
    Image alphaArcImage;
    Image arrowImage2;
    int baseAttack;
    int cameraX;
    int cameraY;
    int encounterId;
    int spawnX;
    int spawnY;
    int chapterStep;
    int bigCounter;
    int frameTick;
    int fadeStep3;
    int secondDir;
    int dropTimer;
    boolean hasEvent;
    short[][][] animFrames2;
    short[][] actionTable;
    boolean fighting;
    Sprite iconSet;
    Sprite helpPanel;
    int[] memoryData;
    short[][] bagItems;
    int bossIndex;
    int bossId;
    int cardCount;
    String[] itemNames;
    String[] itemDescs;
    int gold;
    int[][] equipSlots;
    int[] accessories;
    int[] bonuses;
    TiledBackground camera;
    TiledBackground animPlayer;
    Actor hero2;
    Actor partner;
    Actor[] actors;
    int[] actorOrder;
    short[][] collisionGrid;
    Image[] skillIcons;
    Image[] runeImages;
    Sprite[] dialogPanels;
    int[][] actorTimers;
    int actorCount2;
    short[][] levelTable;
    short[][][] mapLayers2;
    short[][] cloudMap;
    short[][][] fightTable;
    short[][] eventFlags;
    short[][] dialogs2;
    short[][] doorMap;
    short[][] itemTable;
    short[][] mapIndexTable;
    short[][] mapWalkFrames;
    short[][] chestMap;
    short[][] fenceMap;
    short[][] bushMap;
    short[][] mapInfo;
    short[][] tileData;
    short[][] flowerMap;
    short[][][] mapLayers3;
    short[] lineData;
    short[][] gateMap;
    short[][] ladderMap;
    short[] mapRewards;
    short[][] mapDialogs;
    short[][] bombMap;
    int currentMap;
    boolean isPressed;
    boolean isReady;
    boolean cutsceneMode;
    boolean actorsLocked;
    WrappedText messageBox;
    int boardScrollY;
    int cameraShift;
    int[][] flagTable;
    int lastIndex;
    int activeTask;
    static Font font;
    Random random;
    final int screenHeight;
    final int screenWidth;
    final int screenHeight2;
    int keyCode;
    String pendingText;
    String[] chatLines;
    int[] itemIds;
    int[] savedY;
    int[] rareIds;
    Actor activePlayer;
    int flagTotal;
    int[] gearIds;
    int[][] gearMatrix;
    int[] faceIds;
    int deathCount2;
    boolean exitRequested;
    boolean hasItemB;
    boolean hasBoss;
    boolean bonusGiven;
    Sprite arrowRenderer;
    String dialogText;
    Image failImage;
    int introInterval;
    int colSpacing;
    int failCount;
    int dropCount;
    int[][] bossSlotMap;
    boolean isInvincible;
    int[][] doorStates;
    private int volume;

    void resetLevel() {
        // 清空按键
        keyReleased(keyCode);
        pointerReleased(0, 0);

        backgroundImage3 = null;
        exitImage = null;
        selectedIndex = -1;

        // i 记录加载进度，出错时打印
        int i = 0;
        try {
            // 开始释放内存
            isPressed = true;
            repaint();
            serviceRepaints();
            stopMusic();// 关闭音效
            System.gc();

            if (isReady) {

                if (XConnection.flagX) {
                    backgroundImage = null;
                    backgroundImage2 = null;
                    footerBar = null;
                }

                System.gc();

                // tempI is the running record index into /data_game. Every load below consumes the
                // next record in sequence, so adding, removing or reordering a load shifts every
                // later table.
                int tempI = 0;
                mapLayers3 = new short[5][][];
                for (int j = 0; j < mapLayers3.length; j++) {
                    mapLayers3[j] = XConnection.loadShortArray2D("/data_game", tempI++);
                }
                i = 10001;
                fightTable = new short[27][][];
                for (int j = 0; j < fightTable.length; j++) {
                    fightTable[j] = XConnection.loadShortArray2D("/data_game", tempI++);
                }
                i = 10002;
                cloudMap = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10003;
                eventFlags = XConnection.loadShortArray2D("/data_game", tempI++);
                eventData = eventFlags;
                i = 10004;
                dialogs2 = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10005;
                doorMap = XConnection.loadShortArray2D("/data_game", tempI++);
                if (XConnection.flagElse) {
                    doorMap[11] = new short[] { 17, 18, 19, 20, 21, 22 };
                }
                i = 10006;
                itemTable = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10007;
                mapInfo = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10008;
                mapIndexTable = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10009;
                bushMap = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10010;
                mapWalkFrames = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10011;
                chestMap = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10012;
                fenceMap = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10013;
                tileData = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10014;

                flowerMap = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10015;
                // This record is stored as a 2D array, and only its first row is used as a flat
                // array.
                lineData = XConnection.loadShortArray2D("/data_game", tempI++)[0];
                i = 10016;
                ladderMap = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10017;
                gateMap = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10018;
                mapLayers2 = new short[22][][];
                for (int j = 0; j < mapLayers2.length; j++) {
                    mapLayers2[j] = XConnection.loadShortArray2D("/data_game", tempI++);
                }

                i = 10019;
                levelTable = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10020;
                mapRewards = XConnection.loadShortArray2D("/data_game", tempI++)[0];

                i = 10021;
                mapDialogs = XConnection.loadShortArray2D("/data_game", tempI++);
                i = 10022;
                bombMap = XConnection.loadShortArray2D("/data_game", tempI++);

                // 道具的名字和描述数组
                i = 10023;
                itemNames = GameText.itemNames;
                itemDescs = GameText.itemDescriptions;
                // 所有文字对话
                chatLines = GameText.tombIntroText;

                // The original second column of cloudMap is kept in gearIds. A new game can then
                // restore it after a save load or an earlier session has overwritten those values.
                gearIds = new int[cloudMap.length];
                for (int j = 0; j < gearIds.length; j++) {
                    gearIds[j] = cloudMap[j][1];
                }

                charCount = mapWalkFrames.length;
                skillIcons = new Image[charCount];

                // On these screen heights with flagX set, only image 0 is loaded up front. Other
                // character images are loaded per map further down. Rows whose column 6 is 0 are
                // redirected to image 33 here.
                if ((screenHeight2 == 204 || screenHeight2 == 240) && XConnection.flagX) {
                    skillIcons[0] = XConnection.loadImage("walk_character/bin0");
                    levelTable2 = new int[charCount];
                    for (int ii = 0; ii < mapLayers2.length; ii++) {
                        for (int jj = 0; jj < mapLayers2[ii].length; jj++) {
                            if (mapLayers2[ii][jj].length > 0) {
                                // Empty rows are skipped because indexing column 6 of a
                                // zero-length row would throw.
                                if (mapLayers2[ii][jj][6] == 0) {
                                    mapLayers2[ii][jj][1] = 33;
                                }
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < charCount; j++) {
                        skillIcons[j] = XConnection.loadImage("walk_character/bin" + j);
                    }
                }

                loadWalkData();// 加载行走数据

                i = 8001;

                runeImages = new Image[1];
                runeImages[0] = XConnection.loadImage("binteXiao");
                bagImage = XConnection.loadImage("binnum_0");
                bonusImage = XConnection.loadImage("binnum_1");

                int checkX = 20;
                int checkY = 140;
                if (screenWidth == 240) {
                    checkX = 40;
                    // This centres the hotspots vertically. For example, a height of 240 gives 88
                    // + (240 − 96)/2 = 160.
                    checkY = 88 + (screenHeight2 - 6 * 16) / 2;
                }

                // There are three layouts with three, four and five touch points. The first two
                // points are on the right, and the rest are on the left around checkY.
                cellPositions = new int[][][] {
                        { { screenWidth - checkX, checkY - 20 }, { screenWidth - checkX, checkY + 20 },
                                { checkX, checkY } },
                        { { screenWidth - checkX, checkY - 20 }, { screenWidth - checkX, checkY + 20 },
                                { checkX, checkY - 20 }, { checkX, checkY + 20 } },
                        { { screenWidth - checkX, checkY - 20 }, { screenWidth - checkX, checkY + 20 },
                                { checkX, checkY }, { checkX, checkY - 25 }, { checkX, checkY + 25 } } };

                // 动画精灵数据
                dialogPanels = new Sprite[actorCount2];
                short[] frames = XConnection.loadShortArray2D("/data_game", tempI++)[0];
                short[][] partData = XConnection.loadShortArray2D("/data_game", tempI++);
                short[][] animData = XConnection.loadShortArray2D("/data_game", tempI++);

                // All panels share one image and one set of frame, part and animation tables.
                for (int j = actorCount2 - 1; j >= 0; j--) {
                    dialogPanels[j] = new Sprite(runeImages[0], frames, partData, animData);
                }
                arrowRenderer = new Sprite(XConnection.loadImageRaw("book.png"),
                        XConnection.loadShortArray2D("/data_game", tempI++)[0], XConnection.loadShortArray2D("/data_game", tempI++),
                        (short[][]) null);

                if (XConnection.flagChar) {
                    // When helpPanel is not built, its three records are still skipped so that the
                    // iconSet records stay at the same indexes.
                    tempI += 3;
                } else {
                    helpPanel = new Sprite(XConnection.loadImage("binlianJi"),
                            XConnection.loadShortArray2D("/data_game", tempI++)[0], XConnection.loadShortArray2D("/data_game", tempI++),
                            XConnection.loadShortArray2D("/data_game", tempI++));
                }

                iconSet = new Sprite(XConnection.loadImage("binpublic_Ui"),
                        XConnection.loadShortArray2D("/data_game", tempI++)[0], XConnection.loadShortArray2D("/data_game", tempI++),
                        (short[][]) null);

                animFrames2 = new short[9][][];
                for (int j = 0; j < animFrames2.length; j++) {
                    animFrames2[j] = XConnection.loadShortArray2D("/data_game", tempI++);
                }

                actionTable = XConnection.loadShortArray2D("/data_game", tempI++);
                actorTimers = new int[actorCount2][7];

                i = 1;

                iconSheet = XConnection.loadImage("binitem");
                fightBackground = XConnection.loadImage("binfight_head0");

                hudPanel = new WrappedText(font);
                i = 2;

                faceIds = new int[] { 11, 12, 13, 14 };
                itemIds = new int[2];
                savedY = new int[2];
                rareIds = new int[2];
                gearMatrix = new int[3][4];

                alphaRectImage = XConnection.loadImageRaw("alpha_rect");
                alphaArcImage = XConnection.loadImageRaw("alpha_arc");
                arrowImage2 = XConnection.loadImageRaw("box");

                // An empty name with index -1 is used after loading to release the cached data
                // file.
                XConnection.loadByteArray2D("", -1);// 回收数据

            }

            exitImage = null;

            animPlayer = null;
            camera = null;
            collisionGrid = null;

            // 对话
            activeTask = -1;
            lastIndex = -1;
            pendingText = "";
            dialogText = "";
            isLoading = false;
            hasEvent = false;
            fighting = false;
            finished3 = false;
            // 按键状态
            debugFlag = false;
            hasSelection = false;

            actorsLocked = false;
            animFrame2 = 0;
            pageIndex = 0;
            bossIndex = -1;
            frame = -56;
            // 人物
            actors = null;

            longImage = null;
            failImage = null;
            backBuffer = null;

            System.gc();
            i = 211111;

            // A new game or a loaded game resets all progress state. A plain map change skips this
            // block and keeps the current progress.
            if (cutsceneMode || isInvincible) {

                if (XConnection.flagTry) {

                    currentMap = 3;
                    spawnX = 5;
                    spawnY = 29;
                    encounterId = 0;
                    cutsceneMode = false;

                    currentMap = 18;
                    spawnX = 9;
                    spawnY = 11;
                    encounterId = 0;
                    cutsceneMode = false;
                }

                secondDir = 1;
                chapterStep = 1;

                if (!XConnection.flagTry) {
                    currentMap = 0;
                    spawnX = -5;
                    spawnY = 30;
                    // Map 0 starts with an off-map spawn at x = -5 and cutscene mode on. Cutscene
                    // mode is not set when a save is being loaded.
                    encounterId = 3;
                    if (!isInvincible) {
                        cutsceneMode = true;
                    }
                }

                flagTotal = 0;

                messageBox = new WrappedText(chatLines[0], font, screenWidth - borderWidth * 2, 0);
                messageBox.normalColor = 0x00ff;
                board = messageBox;

                layerOffset = 0;
                fallOffset = cellHeight2 * 2;
                fallTimer = 8;

                fightState = 0;

                cameraShift = 35;
                // The board scroll sits one cell above the bottom margin. For example, height 240
                // with a cell height of 16 gives 240 − 35 − 16 = 189.
                boardScrollY = screenHeight2 - cameraShift - cellHeight2;

                for (int j = 0; j < gearIds.length; j++) {
                    cloudMap[j][1] = (short) gearIds[j];
                }

                equipSlots = new int[][] { { -1, -1 }, { 12, 11 }, { 0, 0 } };
                bossSlotMap = new int[mapLayers2.length][];
                accessories = new int[2];
                accessories[0] = -1;
                accessories[1] = -1;
                bonuses = new int[2];
                bonuses[0] = bonuses[1] = 20;
                gold = 0;

                bagItems = null;
                if (XConnection.flagTry) {
                    gold = 1000;// 钱
                    bagItems = new short[2][itemDescs.length];
                    for (short tType = 0; tType < itemDescs.length; tType++) {
                        bagItems[0][tType] = tType;// 道具ID
                        bagItems[1][tType] = 1;// 数目
                    }
                    // Trial bags start as one of every item, with the ids equal to their index.
                    // This call then replaces the id in slot 46 with 1.
                    bagItems[0][46] = 1;
                }

                itemCounts = new int[] { 1, 1 };
                if (XConnection.flagN) {
                    itemCounts = new int[] { 6, 2 };
                }

                if (!XConnection.flagX) {
                    backBuffer = XConnection.loadImage("binfail_" + screenWidth);
                    if (screenWidth == 240) {
                        failImage = XConnection.loadImage("binfail_1_" + screenWidth);
                    } else {
                        failImage = backBuffer;
                    }

                }

                gearMatrix[0][0] = -1;
                hasBoss = false;
                exitRequested = false;
                hasItemB = false;
                bonusGiven = false;
                // The unsigned shift makes the value non-negative before the modulo, so the
                // interval falls between 32 and 81.
                introInterval = 32 + ((random.nextInt() >>> 1) % 50);
                failCount = 0;
                colSpacing = 0;

                dropCount = 7;

                // Each chest's columns 9 and 12 are copied, so runtime changes do not affect the
                // loaded table. These copies are what get saved.
                doorStates = new int[chestMap.length][2];
                for (int j = 0; j < doorStates.length; j++) {
                    doorStates[j][0] = chestMap[j][9];
                    doorStates[j][1] = chestMap[j][12];
                }

                for (int j = 0; j < eventFlags.length; j++) {
                    eventFlags[j][5] = 0;
                }

                cardCount = 0;

            }

            if (isInvincible) {
                // 从档中读出某些数据，例如游戏进度相关数据
                restoreState(1);

                if (flagTable == null) {
                    cardCount = 0;
                } else {
                    // The last entry whose second row is 0 decides cardCount. If no entry matches,
                    // cardCount keeps the value set earlier.
                    for (int j = 0; j < flagTable[0].length; j++) {
                        if (flagTable[1][j] == 0) {
                            cardCount = flagTable[0][j];
                        }
                    }
                }

                showStatus(chatLines[dialogs2[6][cardCount]], 1, 17, true);

                mapLayer = new WrappedText(chatLines[dialogs2[6][cardCount]], font, 140, 0);
            }

            i = 24444444;
            if ((screenHeight2 == 204 || screenHeight2 == 240) && XConnection.flagX) {
                i = 90000;

                // Index 0 is skipped so that the preloaded image 0 is never released.
                for (int j = 1; j < levelTable2.length; j++) {
                    levelTable2[j] = 0;
                }

                i = 90001;
                for (int j = 0; j < mapLayers2[currentMap].length; j++) {
                    if (mapLayers2[currentMap][j].length > 0) {
                        // Column 1 of each actor definition is used as a character image index.
                        // Only images used by the current map stay in memory.
                        levelTable2[mapLayers2[currentMap][j][1]] = 1;
                    }
                }
                i = 90002;
                for (int j = 1; j < levelTable2.length; j++) {
                    if (levelTable2[j] == 0) {
                        skillIcons[j] = null;
                    }
                }
                i = 90003;
                System.gc();
                // Unused images are released and the garbage collector runs before the needed ones
                // are loaded, which keeps peak memory low.
                for (int j = 1; j < levelTable2.length; j++) {
                    if (levelTable2[j] == 1 && skillIcons[j] == null) {
                        skillIcons[j] = XConnection.loadImage("walk_character/bin" + j);
                    }
                }
                i = 90004;
            }

            for (int j = actorCount2 - 1; j >= 0; j--) {
                actorTimers[j][0] = 0;
            }

            // 局部地图
            short mapId = mapIndexTable[currentMap][0];

            i = 25551111;
            camera = new TiledBackground(XConnection.loadImage("map/binmap_0_" + mapInfo[mapId][2]), null,
                    (short[][]) null, mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][3], mapInfo[mapId][4], this, true);

            animPlayer = new TiledBackground(XConnection.loadImage("map/binmap_1_" + mapInfo[mapId][5]),
                    XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[mapId][5], 0)[0], XConnection.loadShortArray2D(
                            "/map/mapCoverData" + mapInfo[mapId][5], 1),

                    mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][6], mapInfo[mapId][7], this, false);

            if (mapInfo[mapId][1] == 8) {
                clearBackground = false;
            } else {
                clearBackground = true;
            }

            // 地图阻挡
            i = 271111;
            collisionGrid = XConnection.loadShortArray2D("/map/" + mapId, 0);
            // Any non-zero blocking code is reduced to 1. Only the width of row 0 is scanned, so
            // the rows are assumed to be of equal length.
            for (int ii = 0; ii < collisionGrid.length; ii++) {
                for (int jj = 0; jj < collisionGrid[0].length; jj++) {
                    if (collisionGrid[ii][jj] != 0) {
                        collisionGrid[ii][jj] = 1;
                    }
                }
            }

            // While the event flag (column 5) is still 0, this rectangle stays blocked. Once the
            // event is done, it opens.
            if (currentMap == 1 && eventFlags[8][5] == 0) {
                fillTiles((byte) 1, 8, 11, 18, 22);
            }

            if (currentMap == 16 && eventFlags[75][5] == 0) {
                fillTiles((byte) 1, 44, 46, 39, 43);
            }
            if (currentMap == 17 && eventFlags[95][5] == 0) {
                fillTiles((byte) 1, 36, 38, 13, 16);
            }

            // 人物
            i = 3;
            boolean restoreRoleData = false;
            // On an ordinary map change, the level, exp, hp and mp of both characters are kept
            // across their re-creation.
            if (!cutsceneMode && !isInvincible && hero2 != null) {
                // 保存两个主角的数据，重建后恢复
                restoreRoleData = true;
                itemIds[0] = hero2.exp;
                savedY[0] = hero2.hp;
                rareIds[0] = hero2.mp;
                itemIds[1] = partner.exp;
                savedY[1] = partner.hp;
                rareIds[1] = partner.mp;
                chapterStep = hero2.level;
                secondDir = partner.level;
            }
            hero2 = new Actor(this, 0, 0, 0, chapterStep, encounterId, 0, 1, spawnX, spawnY);
            partner = new Actor(this, 0, 0, 1, secondDir, encounterId, 0, 0, spawnX, spawnY);
            if (restoreRoleData) {
                hero2.exp = itemIds[0];
                hero2.hp = savedY[0];
                hero2.mp = rareIds[0];
                partner.exp = itemIds[1];
                partner.hp = savedY[1];
                partner.mp = rareIds[1];
            }

            activePlayer = hero2;

            centerCamera(activePlayer.posX, activePlayer.posY);
            // 同步卷动地图坐标
            camera.baseX = animPlayer.baseX = cameraX;
            camera.baseY = animPlayer.baseY = cameraY;

            i = 4;

            short[][] actorDefs = mapLayers2[currentMap];

            i = 411;
            // Actors for the map come first. The partner and the hero occupy the last two slots,
            // so loops over length−2 visit only map actors.
            actors = new Actor[actorDefs.length + 2];// 最后两个是主角
            actorOrder = new int[actors.length];

            i = 422;
            for (int j = 0; j < actors.length - 2; j++) {
                actors[j] = new Actor(this, actorDefs[j][0], actorDefs[j][1],
                        actorDefs[j][2], actorDefs[j][3], actorDefs[j][4], actorDefs[j][5],
                        actorDefs[j][6],
                        actorDefs[j][7], actorDefs[j][8]);

            }

            i = 5;
            actors[actors.length - 1] = hero2;
            actors[actors.length - 2] = partner;

            i = 6;
            if (isInvincible) {
                restoreState(2);
            }

            if (currentMap == 16) {
                // The first visit to map 16 records the state of each kind-10 actor. Later visits
                // restore it. typeId must be 11–14 to fit the four columns.
                if (gearMatrix[0][0] == -1) {
                    deathCount2 = 0;
                    gearMatrix[0][0] = 0;
                    for (int ii = 0; ii < actors.length - 2; ii++) {
                        if (actors[ii].kind == 10) {
                            gearMatrix[1][actors[ii].typeId - 11] = actors[ii].id;
                            gearMatrix[2][actors[ii].typeId - 11] = actors[ii].equipId;
                        }
                    }
                } else {
                    for (int ii = 0; ii < actors.length - 2; ii++) {
                        if (actors[ii].kind == 10) {
                            actors[ii].id = gearMatrix[1][actors[ii].typeId - 11];
                            actors[ii].setEquipId(gearMatrix[2][actors[ii].typeId - 11]);
                        }
                    }
                }
            }

            if (bossSlotMap[currentMap] != null) {
                i = 61;
                int t2 = 0;
                for (int j1 = 0; j1 < actors.length; j1++) {
                    if (actors[j1].kind == 8) {
                        // t2 counts only kind-8 actors, so the saved list must have at least as
                        // many entries as this map has such actors.
                        if (bossSlotMap[currentMap][t2] == -1) {
                            actors[j1].hidden = true;
                        } else {
                            actors[j1].setEquipId(bossSlotMap[currentMap][t2]);
                        }
                        t2++;
                    }
                }
            }

            hero2.refresh();

            for (int j = 0; j < cloudMap.length; j++) {
                if (cloudMap[j][0] == currentMap) {
                    toggleTrigger(j, false);
                }
            }

            i = 7;
            resolveBossIndex();

            i = 8;
            updateGame();

            i = 9;
            XConnection.loadByteArray2D("", -1);// 回收

            if (volume != 0 && XConnection.flagChar) {
                playMusic(mapStateToSound(7));
                finished2 = true;
            }

            System.gc();

            // Clearing these flags ends the loading state and makes the next reset a plain map
            // change, unless they are set again.
            isPressed = false;
            isReady = false;

            isInvincible = false;

            dropTimer = -1;

            if (XConnection.flagTry) {
                exitRequested = true;

                itemCounts = new int[] { 6, 2 };
            }

        } catch (Exception ex) {
            // Any exception during loading is only logged, together with the last checkpoint value
            // in i, so the game continues with a partly loaded level.
            System.out.println("错误：" + i + ":" + ex.toString());
        }
    }

    void resolveBossIndex() {
        // The first bag entry with id 17 or 18 decides the boss. If there is neither, or the bag
        // is null, the result is 0.
        bossId = 0;
        if (bagItems != null) {
            for (int ii = 0; ii < bagItems[0].length; ii++) {
                if (bagItems[0][ii] == 17 || bagItems[0][ii] == 18) {
                    bossId = bagItems[0][ii];
                    return;
                }
            }
        }
    }

    void restoreState(int type) {

        if (type == 1) {
            // Type 1 runs before the actors exist and restores the world state, leaving lifeCount
            // as a read cursor positioned after the last doorStates entry. Type 2 must follow it
            // once the actors are built, because it keeps reading from that cursor.
            memoryData = XConnection.bytesToInts(XConnection.loadRecord("daoMuXiaYuan" + saveSlot), memoryFlags[saveSlot]);

            currentMap = memoryData[1];

            gold = memoryData[8];
            equipSlots[0][0] = memoryData[9];
            equipSlots[0][1] = memoryData[10];
            equipSlots[1][0] = memoryData[11];
            equipSlots[1][1] = memoryData[12];
            equipSlots[2][0] = memoryData[13];
            equipSlots[2][1] = memoryData[14];
            accessories[0] = memoryData[15];
            accessories[1] = memoryData[16];
            bonuses[0] = memoryData[17];
            bonuses[1] = memoryData[18];
            flagTotal = memoryData[19];
            itemCounts[0] = memoryData[20];
            itemCounts[1] = memoryData[21];
            hasItemB = (memoryData[22] != 0);

            exitRequested = (memoryData[23] != 0);
            hasBoss = (memoryData[24] != 0);
            bonusGiven = (memoryData[25] != 0);

            spawnX = memoryData[26];
            spawnY = memoryData[27];
            encounterId = memoryData[28];

            chapterStep = memoryData[29];

            frameTick = memoryData[33];

            fadeStep3 = memoryData[34];
            bigCounter = memoryData[35];

            secondDir = memoryData[36];

            deathCount2 = memoryData[40];

            this.lifeCount = 41;
            for (int ii = 0; ii < 3; ii++) {
                for (int jj = 0; jj < 4; jj++) {
                    gearMatrix[ii][jj] = memoryData[this.lifeCount++];
                }
            }
            this.lifeCount = 60;

            // 道具
            int tCount = memoryData[++this.lifeCount];
            if (tCount == 0) {
                bagItems = null;
            } else {
                bagItems = new short[2][tCount];

                for (int i3 = 0; i3 < tCount; i3++) {
                }

                // The bag is stored as two rows: all item ids first, then all counts. Each row
                // holds tCount values.
                for (int i1 = 0; i1 < 2; i1++) {
                    for (int i2 = 0; i2 < tCount; i2++) {
                        bagItems[i1][i2] = (short) memoryData[++this.lifeCount];
                    }
                }
            }

            // Each variable-length block is saved as its length followed by its values. A zero
            // length restores the table as null, not as an empty array.
            int flagCount = memoryData[++this.lifeCount];// 先存数量
            if (flagCount == 0) {
                flagTable = null;
            } else {
                flagTable = new int[2][flagCount];
                for (int ii = 0; ii < 2; ii++) {
                    for (int jj = 0; jj < flagCount; jj++) {
                        flagTable[ii][jj] = memoryData[++this.lifeCount];
                    }
                }
            }

            // The number of values read in these loops comes from the lengths of the loaded
            // tables, not from the save. The data tables must therefore keep the same sizes as
            // when the record was written.
            for (int i = 0; i < eventFlags.length; i++) {
                eventFlags[i][5] = (short) memoryData[++this.lifeCount];
            }

            for (int i = 0; i < cloudMap.length; i++) {
                cloudMap[i][1] = (short) memoryData[++this.lifeCount];
            }

            // Each map gets a length word. A non-empty entry lists equip ids for the kind-8 actors
            // on that map, in actor order. A value of -1 hides the matching actor.
            for (int i = 0; i < bossSlotMap.length; i++) {
                int tLen = memoryData[++this.lifeCount];
                if (tLen == 0) {
                    bossSlotMap[i] = null;
                } else {
                    bossSlotMap[i] = new int[tLen];
                    for (int j = 0; j < tLen; j++) {
                        bossSlotMap[i][j] = memoryData[++this.lifeCount];
                    }
                }
            }

            for (int i = 0; i < doorStates.length; i++) {
                doorStates[i][0] = memoryData[++this.lifeCount];
                doorStates[i][1] = memoryData[++this.lifeCount];
            }

        } else {
            // The two main characters are read from fixed header slots 30–32 and 37–39, not from
            // the cursor.
            hero2.exp = memoryData[30];
            hero2.hp = memoryData[31];
            hero2.mp = memoryData[32];
            partner.exp = memoryData[37];
            partner.hp = memoryData[38];
            partner.mp = memoryData[39];

            // Each non-player actor uses exactly seven words: unit, tile x, tile y, equip,
            // direction, active and visible. The actor count and order on the map must match the
            // save, or every later actor reads shifted data.
            for (int ii = 0; ii < actors.length - 2; ii++) {

                actors[ii].id = memoryData[++this.lifeCount];
                // Tile coordinates are converted to the pixel centre of an 8-pixel cell. For
                // example, tile 3 becomes 3*8+4 = 28.
                actors[ii].posX = (memoryData[++this.lifeCount] * 8) + 4;
                actors[ii].posY = (memoryData[++this.lifeCount] * 8) + 4;
                actors[ii].setEquipId(memoryData[++this.lifeCount]);
                actors[ii].direction = memoryData[++this.lifeCount];

                if (memoryData[++this.lifeCount] == 0) {
                    actors[ii].active = false;
                } else {
                    actors[ii].active = true;
                }
                if (memoryData[++this.lifeCount] == 0) {
                    actors[ii].hidden = true;
                } else {
                    actors[ii].hidden = false;
                }
            }
        }
    }

}
