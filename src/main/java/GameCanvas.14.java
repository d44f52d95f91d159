import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Canvas that owns the whole game session: a gameState code selects which handler receives keys,
 * and the fields hold both screen state and the data written by saveGame.
 */
class GameCanvas extends Canvas implements Runnable {

    boolean started = false;

    String[][] memoryRecords;

    int cursorLine;

    BookReader mainGame;

    WrappedText[] enemySprites;

    int[] memoryFlags;

    boolean paused;

    boolean confirmExit;

    boolean confirmOpen;

    boolean helpOpen;

    int listY;

    int itemGap = 15;

    int lastKey;

    int basePos;

    int[] itemTexts;

    int saveSlot;

    int[] backOffsets;

    int[] columnIds;

    int baseLevel;

    int cameraY2;

    int deathCount;

    int animFrames;

    int[] entries;

    int arrowY;

    int killCount;

    int dropChance;

    int animFrame2;

    int doorIndex;

    int fadeAlpha;

    int fadeStep;

    int comboCount;

    int cursorCol;

    int areaX1;

    int areaY1;

    int areaX2;

    int areaY2;

    int cellWidth;

    int cellHeight;

    int frameStartB;

    int frameEndB;

    boolean hasSelection;

    int counter;

    boolean isTouchEnabled;

    boolean finished;

    int dialogHeight;

    int damageTotal;

    WrappedText[] dialogs;

    int dialogIndex;

    boolean isFlying;

    int stepValue;

    int currentPage;

    final int lineHeight;

    int waitTicks;

    int[] itemCounts;

    int holdValue;

    boolean debugFlag;

    boolean finished3;

    int lastCursor;

    int fightState;

    int dialogOffset;

    int fadeDelay;

    int expectedCode;

    int chainCount;

    int drawIndex;

    int camX;

    int camY;

    int camGoalX;

    int camGoalY;

    int currentSpot;

    int fieldState;

    boolean loopActive;

    int posY;

    int hintIndex;

    int currentState;

    Player musicPlayer;

    Date clock;

    Calendar calendar;

    int[] memoryData;

    boolean animating;

    int animFrame;

    short[][] bagItems;

    int cardCount;

    int dialogMode;

    int gold;

    int[][] equipSlots;

    int[] accessories;

    int[] bonuses;

    Actor hero2;

    Actor partner;

    Actor[] actors;

    boolean isRotating;

    short[][] cloudMap;

    short[][] eventData;

    short[][] dialogs2;

    short[][] chestMap;

    short[][] tileData;

    Graphics screenGraphics;

    int currentMap;

    int frameCount;

    int flashTimer;

    int fogDensity;

    boolean busy2;

    boolean endingActive;

    boolean idleActive;

    boolean fadeFinished;

    boolean isReady;

    boolean cutsceneMode;

    boolean actorsLocked;

    int[][] flagTable;

    static Font font;

    int cooldown;

    final int fixedValue;

    int gameState;

    int lastStateId;

    boolean canPlaySound;

    final int screenWidth;

    final int screenHeight2;

    boolean keyHeld;

    String pendingText;

    String[] chatLines;

    boolean actionPending;

    int flagTotal;

    int[][] gearMatrix;

    int deathCount2;

    boolean exitRequested;

    boolean hasItemB;

    boolean hasBoss;

    boolean bonusGiven;

    WrappedText coverSprite;

    boolean canSkip;

    int[][] bossSlotMap;

    boolean isInvincible;

    int[][] doorStates;

    private int volume;

    /**
     * Entry point for every key event. With the second argument true, the key code is also stored
     * as currentState, which lets a caller force the key through the flagY gate below.
     */
    void dispatchKey(int keyCode, boolean assignment2CurrentState) {
        if (assignment2CurrentState)
            currentState = keyCode;
        // keys are ignored unless the current state is 100 or the call is forced
        if (XConnection.flagY && currentState != 100 && !assignment2CurrentState)
            return;
        // State 16 always clears the rotation flag, so a rotating view never blocks keys in that
        // state.
        if (isRotating && gameState == 16) {
            isRotating = false;
        }

        // While rotating, only key -7 does anything: it ends the rotation. No handler runs for any
        // key in that mode.
        if (isRotating) {
            if (keyCode == -7) {
                isRotating = false;
            }
        } else if (!paused) {
            // A reference comparison against the literal, not equals(), so only a string identical
            // to that literal skips this branch. Any other pending text sends every key to the
            // timing handler.
            if (pendingText != "") {
                handleTimingKey(keyCode);
                return;
            }
            if (debugFlag) {
                return;
            }
            // States 6 and 15 have no case here, so keys in those states only set keyHeld.
            switch (gameState) {
                case 0:
                    handleMenuKey(keyCode);
                    break;
                case 1:
                    handleSaveSlotKey(keyCode);
                    break;
                case 2:
                    handleOptionKey(keyCode);
                    break;
                case 3:
                case 4:
                    handleListKey(keyCode);
                    break;
                case 5:
                    mainGame.handleKey(keyCode);
                    break;
                case 7:
                    handleMapKey(keyCode);
                    break;
                case 8:
                    menuKeyPressed(keyCode);
                    break;
                case 9:
                    handleKeyPress2(keyCode);
                    break;
                case 10:
                    battleKeyPressed(keyCode);
                    break;
                case 11:
                    handleListKey2(keyCode);
                    break;
                case 12:
                    handleShopKey(keyCode);
                    break;
                case 13:
                case 14:
                    handleBackKey(keyCode);
                    break;
                case 16:
                    handleUpgradeKey(keyCode);
                    break;
                default:
                    break;
            }
        }
        // Set even when the key was swallowed by pause or by a state with no handler, but not when
        // the flagY gate returned early.
        keyHeld = true;
    }

    /**
     * Advances the dialog text. Only the listed confirm-style keys act; every other key is
     * ignored.
     */
    void handleTimingKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM5:
            case KEY_NUM8:
            case -2:
            case -7:
            case -5: {
                if (dialogMode == 0) { // 对话文本
                    // advance the text by one line once the current line has finished scrolling
                    if (dialogOffset == 0 && fadeDelay == 0 && isTouchEnabled && chainCount == expectedCode) {
                        hintIndex++;
                        // hintIndex + 1 is the last visible line of the two-line window. For
                        // example, with rowCount 5 the window closes on the press that makes
                        // hintIndex 4.
                        if (hintIndex + 2 - 1 >= dialogs[dialogIndex].rowCount) { // 一个窗口显示完成
                            dialogIndex++;
                            if (dialogIndex >= dialogs.length) { // 所有文本都显示完成
                                // Steps back to the last valid index so dialogs[dialogIndex] stays
                                // in range for later reads after the text is finished.
                                dialogIndex--;
                                finished = true;
                                isTouchEnabled = false;
                            } else {
                                hintIndex = 0;
                                // Both are set to the same value, so the scroll-finished test
                                // above passes at once for the first line of the new window.
                                expectedCode = 6;
                                chainCount = 6;
                            }
                        } else {
                            chainCount -= 1 * lineHeight;
                        }
                    }
                } else {
                    if (dialogHeight == damageTotal) {
                        isFlying = false;
                    } else if (isFlying) {
                    }
                }
            }
            // Every case above falls through to here. This only ends the switch and changes
            // nothing.
            default:
                break;
        }
    }

    /**
     * Main menu keys. They are handled only once the intro fade is done. Before that, the busy2,
     * endingActive and idle branches handle the sound prompt or skipping.
     */
    void handleMenuKey(int keyCode) {
        if (fadeFinished) {
            // With flagX set and isReady false, the list snaps to rest, so the movement wait below
            // never blocks.
            if (XConnection.flagX && !isReady) {
                listY = basePos;
            }
            // wait until the menu list has stopped moving
            if (listY != basePos)
                return;
            if (confirmExit) {
                switch (keyCode) {
                    // -6 and -7 are the soft keys; the nested dialogs use them as confirm and
                    // cancel.
                    case -6:
                        volume = 0;
                        canPlaySound = false;
                        break;
                    case -7:// 关闭确认退出游戏界面
                        confirmExit = false;
                        break;
                }
            } else if (confirmOpen) {
                switch (keyCode) {
                    case -6:
                        volume = 0;
                        canPlaySound = false;
                        break;
                    case -7:
                        volume = 0;
                        canPlaySound = false;
                        confirmOpen = false;
                        break;
                }
            } else if (helpOpen) {
                switch (keyCode) {
                    case -6:
                        if (XConnection.flagI) {
                            confirmOpen = true;
                        } else {
                            volume = 0;
                            canPlaySound = false;
                        }
                        break;
                    case -7:// 关闭界面
                        helpOpen = false;
                        break;
                }
            } else {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // flashTimer indexes itemTexts, and the value there is a menu item id, not
                        // a position. Ids not listed fall through and do nothing.
                        switch (itemTexts[flashTimer]) { // 游戏菜单选中的选项

                            case 11: // 选择进入游戏
                                fogDensity = 0;
                                cutsceneMode = true;
                                actionPending = false;
                                isInvincible = false;
                                coverSprite = null;
                                // Loading tips rotate in order across games. cursorLine wraps to 0
                                // after the last tip, so it always stays a valid index.
                                coverSprite = new WrappedText(GameText.loadingTips[cursorLine], font, screenWidth - 4, 0);
                                cursorLine++;
                                if (cursorLine >= GameText.loadingTips.length) {
                                    cursorLine = 0;
                                }
                                changeState(6);
                                break;

                            case 12: // 选择继续游戏
                                saveSlot = 0;
                                fogDensity = 0;
                                cutsceneMode = false;
                                actionPending = false;
                                // lastStateId records the menu so the target screen's back key can
                                // return here through changeState(lastStateId).
                                lastStateId = gameState;
                                changeState(1);
                                break;
                            case 13: // 选择游戏设置
                                lastStateId = gameState;
                                lastCursor = volume;
                                changeState(2);
                                break;
                            case 14:
                                baseLevel = 0;
                                // The same 500 reset is used whenever the list or page in states 3
                                // and 4 changes.
                                killCount = 500;
                                lastStateId = gameState;
                                changeState(4);
                                break;
                            case 15:
                                lastStateId = gameState;
                                mainGame.selectedChapter = 0;
                                changeState(5);
                                break;
                            case 17:
                                baseLevel = 0;
                                killCount = 500;
                                lastStateId = gameState;
                                changeState(3);
                                break;
                            case 18:
                                helpOpen = true;
                                break;
                            case 92: // 选择游戏退出
                                confirmExit = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case -2:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        // Offsets the list by one gap from rest so it can glide back. Meanwhile
                        // the wait above blocks input, and lastKey holds the direction.
                        listY = basePos + itemGap;
                        // The selection wraps both ways, from the last item to 0 and from 0 to the
                        // last. An empty itemTexts would make the up branch produce -1.
                        flashTimer = flashTimer + 1 >= itemTexts.length ? 0 : flashTimer + 1;
                        lastKey = 2;
                        break;
                    case -3:
                    case -1:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        listY = basePos - itemGap;
                        flashTimer = flashTimer - 1 < 0 ? itemTexts.length - 1 : flashTimer - 1;
                        lastKey = -2;
                        break;
                    default:
                        break;
                }
            }
        } else if (busy2) {
            frameCount = 0;
            // A failure to start the player is swallowed, so the game still continues without
            // music.
            if (keyCode == -6) {
                try {
                    if (musicPlayer != null) {
                        musicPlayer.start();
                    }
                } catch (Exception e) {
                }
                volume = 50;
                changeState(gameState);
            } else if (keyCode == -7) {
                volume = 0;
                changeState(gameState);
            }
            if (keyCode == -6 || keyCode == -7) {
                drawMenuBackground(screenGraphics);
                if (XConnection.flagY) {
                    // Overwrites entry 2 of the shared text array in place. Every later reader
                    // sees the replaced text, not just this screen.
                    GameText.gameOverviewText[2] = GameText.gameOverviewText[3];
                    enemySprites[2] = new WrappedText(GameText.gameOverviewText[2], font, 138, 0);
                }
            }
        } else if (endingActive) {
            switch (keyCode) {
                case -6:
                    fadeFinished = true;
                    volume = 50;
                    changeState(gameState);
                    break;
                case -7:
                    fadeFinished = true;
                    volume = 0;
                    changeState(gameState);
                    break;
            }
            if (XConnection.flagY) {
                if (keyCode == -6 || keyCode == -7) {
                    GameText.gameOverviewText[2] = GameText.gameOverviewText[3];
                    enemySprites[2] = new WrappedText(GameText.gameOverviewText[2], font, 138, 0);
                }
            }
        } else if (idleActive && !fadeFinished) {
            if (keyCode == -5 || keyCode == KEY_NUM5) {
                changeState(gameState);
            }
        }
    }

    /**
     * Writes the current slot as one int array. Index 0 holds the used length, index 1 the map, 2
     * to 7 the timestamp, 8 to 60 fixed player fields, and variable sections start at 61. The load
     * side must read in exactly this order.
     */
    void saveGame() {
        // Set before each section, so the printed value shows which section threw. Any exception,
        // including one from the fixed buffer overflowing, is caught here and the slot is simply
        // not written.
        int saveFlag = 0; // progress marker printed on failure
        try {
            // Fixed capacity of 1000 ints. If the combined sections exceed it, the write throws
            // ArrayIndexOutOfBoundsException and the save is dropped.
            int[] buf8 = new int[1000];
            buf8[1] = currentMap;

            saveFlag = 1;
            long l1 = System.currentTimeMillis();
            clock.setTime(l1);
            calendar.setTime(clock);
            buf8[2] = calendar.get(Calendar.YEAR);
            // Keeps two year digits; for example, 2024 becomes 24.
            buf8[2] %= 100;
            buf8[3] = calendar.get(Calendar.MONTH);
            // Calendar months are zero-based, so 1 is added to store months as 1 to 12.
            buf8[3] += 1;
            buf8[4] = calendar.get(Calendar.DATE);
            buf8[5] = calendar.get(Calendar.HOUR_OF_DAY);
            buf8[6] = calendar.get(Calendar.MINUTE);
            buf8[7] = calendar.get(Calendar.SECOND);

            saveFlag = 2;
            buf8[8] = gold;

            buf8[9] = equipSlots[0][0];
            buf8[10] = equipSlots[0][1];
            buf8[11] = equipSlots[1][0];
            buf8[12] = equipSlots[1][1];
            buf8[13] = equipSlots[2][0];
            buf8[14] = equipSlots[2][1];
            buf8[15] = accessories[0];
            buf8[16] = accessories[1];
            buf8[17] = bonuses[0];
            buf8[18] = bonuses[1];
            buf8[19] = flagTotal;
            buf8[20] = itemCounts[0];
            buf8[21] = itemCounts[1];
            buf8[22] = hasItemB ? 1 : 0;
            buf8[23] = exitRequested ? 1 : 0;
            buf8[24] = hasBoss ? 1 : 0;
            buf8[25] = bonusGiven ? 1 : 0;
            // hero: tile position, direction, level, exp, hp, mp
            buf8[26] = hero2.posX / 8;
            buf8[27] = hero2.posY / 8;
            buf8[28] = hero2.direction;
            buf8[29] = hero2.level;
            buf8[30] = hero2.exp;
            buf8[31] = hero2.hp;
            buf8[32] = hero2.mp;

            // partner: same layout as the hero
            buf8[33] = partner.posX / 8;
            buf8[34] = partner.posY / 8;
            buf8[35] = partner.direction;
            buf8[36] = partner.level;
            buf8[37] = partner.exp;
            buf8[38] = partner.hp;
            buf8[39] = partner.mp;
            buf8[40] = deathCount2;
            // Gear fills indices 41 to 52. Indices 53 to 60 stay zero because idx starts at 60 and
            // is pre-incremented.
            int j = 41;
            for (int i = 0; i < 3; i++) {
                for (int k = 0; k < 4; k++) {
                    buf8[j++] = gearMatrix[i][k];
                }
            }

            saveFlag = 3;
            int idx = 60;
            if (bagItems != null) {
                // Each variable section starts with its length, or 0 when the table is null, so a
                // reader can size it. Only the first two rows are saved, and both use the length
                // of row 0.
                buf8[++idx] = bagItems[0].length;
                for (int i = 0; i < 2; i++) {
                    for (int j1 = 0; j1 < bagItems[0].length; j1++)
                        buf8[++idx] = bagItems[i][j1];
                }
            } else
                buf8[++idx] = 0;
            saveFlag = 4;
            if (flagTable != null) {
                buf8[++idx] = flagTable[0].length;
                for (int i = 0; i < 2; i++) {
                    for (int j1 = 0; j1 < flagTable[0].length; j1++) {
                        buf8[++idx] = flagTable[i][j1];
                    }
                }
            } else {
                buf8[++idx] = 0;
            }

            // 存储Event状态数组
            saveFlag = 5;
            // Only column 5 of each event row is saved. The table's row count must match when
            // loading, since no count is stored.
            for (int i = 0; i < eventData.length; i++) {
                buf8[++idx] = eventData[i][5];
            }

            saveFlag = 6;
            for (int i = 0; i < cloudMap.length; i++) {
                buf8[++idx] = cloudMap[i][1];
            }

            saveFlag = 7;
            // A null row is saved as a length of 0, so it cannot be told apart from an empty row.
            for (int i = 0; i < bossSlotMap.length; i++) {
                if (bossSlotMap[i] != null) {
                    buf8[++idx] = bossSlotMap[i].length;
                    for (int j1 = 0; j1 < bossSlotMap[i].length; j1++)
                        buf8[++idx] = bossSlotMap[i][j1];
                } else {
                    buf8[++idx] = 0;
                }
            }
            saveFlag = 8;
            // Exactly two states per door are saved. Any extra entries in doorStates rows are not
            // kept.
            for (int i = 0; i < doorStates.length; i++) {
                buf8[++idx] = doorStates[i][0];
                buf8[++idx] = doorStates[i][1];
            }

            // 存储顺序：id, tileX/8, tileY/8, group, layer, solid, hidden
            saveFlag = 9;
            // 存储actor（最后两个不存）
            for (int i = 0; i < (actors.length) - 2; i++) {
                buf8[++idx] = actors[i].id;
                buf8[++idx] = actors[i].posX / 8;
                buf8[++idx] = actors[i].posY / 8;
                buf8[++idx] = actors[i].equipId;
                buf8[++idx] = actors[i].direction;
                if (!actors[i].active)
                    buf8[++idx] = 0;
                else
                    buf8[++idx] = 1;
                if (actors[i].hidden)
                    buf8[++idx] = 0;
                else
                    buf8[++idx] = 1;
            }

            saveFlag = 10;
            // Turns the last written index into a count. For example, if the final write went to
            // index 120, 121 ints are saved and the count is stored in slot 0.
            buf8[0] = ++idx;
            memoryData = new int[idx];
            for (int i = 0; i < idx; i++) {// 复制数组
                memoryData[i] = buf8[i];
            }

            buf8 = null;
            // The record name depends on saveSlot, so each of the three slots is stored
            // separately.
            XConnection.saveRecord(
                    XConnection.intsToBytes(memoryData),
                    "daoMuXiaYuan" + saveSlot);

            // 保存文档数据
            saveFlag = 11;
            // A non-zero count marks the slot as holding data. handleSaveSlotKey refuses to load
            // slots where this is 0.
            memoryFlags[saveSlot] = memoryData[0];
            memoryRecords[saveSlot][0] = "回忆" + (saveSlot + 1)
                    + ":" + GameText.locationNames[memoryData[1]];
            // info：在选读档时显示
            memoryRecords[saveSlot][1] = "" + (memoryData[2] / 10) + ""
                    + (memoryData[2] % 10) + "-" + (memoryData[3] / 10)
                    + (memoryData[3] % 10) + "-" + (memoryData[4] / 10)
                    + (memoryData[4] % 10) + "-" + (memoryData[5] / 10)
                    + (memoryData[5] % 10) + "-" + (memoryData[6] / 10)
                    + (memoryData[6] % 10) + "-" + (memoryData[7] / 10)
                    + (memoryData[7] % 10); // 时间
            memoryData = null;
        } catch (Exception e) {
            System.out.println("writeRmsValueErro=" + saveFlag);
        }
    }

    /**
     * Reads what the slot screen shows for each of the three save slots, in the form saveGame
     * leaves it (int count in index 0, map in 1, timestamp in 2 to 7), and the purchase flags that
     * grantPurchase stores. A slot with no record keeps a count of 0.
     */
    void loadRecordInfo() {
        memoryFlags = new int[3];
        memoryRecords = new String[3][2];
        for (int slot = 0; slot < 3; slot++) {
            byte[] data = XConnection.loadRecord("daoMuXiaYuan" + slot);
            if (data == null) {
                memoryRecords[slot][0] = "回忆" + (slot + 1);
                memoryRecords[slot][1] = "无记录";
                continue;
            }
            int[] head = XConnection.bytesToInts(data, 8);
            memoryFlags[slot] = head[0];
            memoryRecords[slot][0] = "回忆" + (slot + 1)
                    + ":" + GameText.locationNames[head[1]];
            memoryRecords[slot][1] = "" + (head[2] / 10) + ""
                    + (head[2] % 10) + "-" + (head[3] / 10)
                    + (head[3] % 10) + "-" + (head[4] / 10)
                    + (head[4] % 10) + "-" + (head[5] / 10)
                    + (head[5] % 10) + "-" + (head[6] / 10)
                    + (head[6] % 10) + "-" + (head[7] / 10)
                    + (head[7] % 10);
        }
        unlockFlags = XConnection.bytesToInts(XConnection.loadRecord("daoMuXiaYuanDuanXin"), 16);
    }

    /**
     * Settings screen. Left and right set cooldown to ±5 and leave the actual volume change to
     * other code; -7 returns to the screen that opened settings.
     */
    void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (lastCursor != volume) {
                }
                changeState(lastStateId);
                break;
            case -4:
            case KEY_NUM6:
                cooldown = 5;
                break;
            case -3:
            case KEY_NUM4:
                cooldown = -5;
                break;
        }
    }

    /**
     * Save/load slot screen. Input is ignored while the save animation runs.
     */
    void handleSaveSlotKey(int keyCode) {
        if (animating) {
            return;
        }
        switch (keyCode) {
            case -7:
                changeState(lastStateId);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                // When opened from the main menu this loads a slot; from anywhere else it saves
                // into the selected slot.
                if (lastStateId == 0) {// 从主菜单进入
                    // 如果该档没有数据则不可选。
                    if (memoryFlags[saveSlot] != 0) {
                        cutsceneMode = false;
                        coverSprite = null;

                        coverSprite = new WrappedText(
                                GameText.loadingTips[cursorLine],
                                font, screenWidth - 4, 0);
                        cursorLine++;
                        if (cursorLine >= GameText.loadingTips.length) {
                            cursorLine = 0;
                        }
                        isInvincible = true;
                        actionPending = false;

                        changeState(6);
                    }
                } else {
                    saveGame();// 保存当前进度

                    animating = true;
                    animFrame = 0;
                }
                break;
            case -2:
            case KEY_NUM8:
                // Three slots, 0 to 2, wrapping at both ends.
                saveSlot++;
                if (saveSlot >= 3)
                    saveSlot = 0;
                break;
            case -1:
            case KEY_NUM2:
                saveSlot--;
                if (saveSlot < 0)
                    saveSlot = 2;
                break;
        }
    }

    /**
     * Up and down only set a signed scroll step of ±4. Left and right change the page and wrap
     * within backOffsets.
     */
    void handleItemKey(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(lastStateId);
                break;
            case -2:
            case KEY_NUM8:
                dropChance = -4;
                break;
            case -1:
            case KEY_NUM2:
                dropChance = 4;
                break;
            case -3:
            case KEY_NUM4:
                baseLevel -= 1;
                if (baseLevel < 0) {
                    baseLevel = backOffsets.length - 1;
                }
                killCount = 500;
                break;
            case -4:
            case KEY_NUM6:
                baseLevel++;
                if (baseLevel >= backOffsets.length) {
                    baseLevel = 0;
                }
                killCount = 500;
                break;
        }
    }

    /**
     * Shared by states 3 and 4. In state 4, or on page 0, up and down scroll by ±4; otherwise they
     * move the cursor cameraY2 through entries.
     */
    void handleListKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                break;
            case -7:
                changeState(lastStateId);
                break;
            case -1:
            case KEY_NUM2:
                if (gameState == 4 || baseLevel == 0) {
                    dropChance = 4;
                } else {
                    cameraY2--;
                    if (cameraY2 < 0) {
                        cameraY2 = 0;
                    } else {
                        if (screenWidth == 176) {
                            arrowY = screenHeight2 - 10;
                        } else {
                            // Centres a 220-high area on screens other than 176 wide and places
                            // the arrow 10 pixels above its bottom edge.
                            arrowY = screenHeight2 - (screenHeight2 - 220) / 2 - 10;
                        }
                    }
                    // deathCount is the first visible row. It follows the cursor so the cursor
                    // stays within an animFrames-row window.
                    if (cameraY2 < deathCount) {
                        deathCount--;
                    }
                }
                break;
            case -2:
            case KEY_NUM8:
                if (gameState == 4 || baseLevel == 0) {
                    dropChance = -4;
                } else {
                    cameraY2++;
                    if (cameraY2 >= entries.length) {
                        cameraY2 = entries.length - 1;
                    } else {
                        if (screenWidth == 176) {
                            arrowY = screenHeight2 - 10;
                        } else {
                            arrowY = screenHeight2 - (screenHeight2 - 220) / 2 - 10;
                        }
                    }
                    if ((cameraY2 - deathCount) >= animFrames) {
                        deathCount++;
                    }
                }
                break;
            case -3:
            case KEY_NUM4:
                baseLevel--;
                if (baseLevel < 0) {
                    if (gameState == 4) {
                        baseLevel = backOffsets.length - 1;
                    } else {
                        // State 4 pages through backOffsets, and other states page through
                        // columnIds. Both wrap.
                        baseLevel = columnIds.length - 1;
                    }
                }
                killCount = 500;
                if (screenWidth == 176) {
                    arrowY = screenHeight2 - 10;
                } else {
                    arrowY = screenHeight2 - (screenHeight2 - 220) / 2 - 10;
                }
                // Changing the page resets the cursor to the top. Only the forward direction also
                // resets the scroll row.
                cameraY2 = 0;
                break;
            case -4:
            case KEY_NUM6:
                baseLevel++;
                if (gameState == 4) {
                    if (baseLevel >= backOffsets.length) {
                        baseLevel = 0;
                    }
                } else {
                    if (baseLevel >= columnIds.length) {
                        baseLevel = 0;
                    }
                }
                killCount = 500;
                if (screenWidth == 176) {
                    arrowY = screenHeight2 - 10;
                } else {
                    arrowY = screenHeight2 - (screenHeight2 - 220) / 2 - 10;
                }
                cameraY2 = 0;
                deathCount = 0;
                break;
        }
    }

    /**
     * 处理地图上的按键。
     */
    void handleMapKey(int keyCode) {
        // While animFrame2 is non-zero the map ignores all keys.
        if (animFrame2 != 0) {
            return;
        }
        if (actionPending) {
            // Column 6 of the current event row sets which keys an active event accepts: type 2
            // takes soft key and up/down only when actorsLocked, 6 to 8 take confirm only, and 9
            // takes 0 only.
            if (eventData[currentSpot][6] == 2) {
                if (actorsLocked) {
                    if (keyCode == -7) {
                        // Spot 134 leaves to state 14 instead of the normal map state.
                        if (currentSpot == 134) {
                            changeState(14);
                        } else {
                            changeState(7);
                        }
                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                        fightState = 6;
                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                        fightState = -4;
                    }
                }
                return;
            } else if (eventData[currentSpot][6] == 6
                    || eventData[currentSpot][6] == 7
                    || eventData[currentSpot][6] == 8) {
                if (keyCode != -5 && keyCode != KEY_NUM5) {
                    return;
                }
            } else if (eventData[currentSpot][6] == 9) {
                if (keyCode != KEY_NUM0) {
                    return;
                }
            } else {
                return;
            }
        }
        if (cutsceneMode) {
            // -7 always skips once in this mode; the canSkip check only repeats the same
            // transition, which then happens again in the switch below.
            if (keyCode == -7 && canSkip) {
                finished3 = true;
                changeState(7);
            }
            switch (keyCode) {
                case -1:
                case KEY_NUM2:
                    fightState = 6;
                    break;

                case -2:
                case KEY_NUM8:
                    fightState = -4;
                    break;
                case -7:// 跳过情节
                    finished3 = true;
                    changeState(7);
                    break;
            }
            return;
        }
        // ignore keys while the camera is still moving
        if (camX != camGoalX || camY != camGoalY) {
            return;
        }
        switch (keyCode) {
            case -7:
                if (hasSelection) {
                    hasSelection = false;
                } else {
                    if (XConnection.flagElse) {
                        changeState(16);
                    } else {
                        showStatus(chatLines[dialogs2[6][cardCount]], 1, 17, true);
                    }
                }
                return;
            case -6:
                if (hasSelection) {
                    triggerDoor();
                    hasSelection = false;
                    return;
                }
                currentPage = 0;
                gameState = 8;
                return;
            case -5:
            case KEY_NUM5:
                if (hasSelection) {
                    triggerDoor();
                    hasSelection = false;
                    return;
                }
                // look for a chest or drawer in front of the hero
                for (int i = 0; i < chestMap.length; i++) {
                    if (chestMap[i][0] == currentMap
                            && (hero2.posX / 8) >= chestMap[i][2]
                            && (hero2.posX / 8) < (chestMap[i][2] + chestMap[i][4])
                            && ((hero2.posY / 8) == chestMap[i][3] || (hero2.posY / 8) == (chestMap[i][3] + 1))) {
                        doorIndex = i;
                        hasSelection = true;
                        fadeAlpha = chestMap[i][5];
                        fadeStep = chestMap[i][6];
                        cursorCol = 0;
                        comboCount = 0;
                        // Column 1 selects the grid layout: 0 is one kind, any other value the
                        // other.
                        if (chestMap[i][1] == 0) {
                            cellWidth = 4;
                            cellHeight = 10;
                            frameStartB = 3;
                            frameEndB = 7;
                        } else {
                            cellWidth = 7;
                            cellHeight = 5;
                            frameStartB = 5;
                            frameEndB = 3;
                        }
                        areaX1 = chestMap[i][15];
                        areaY1 = chestMap[i][16];
                        areaX2 = chestMap[i][17];
                        areaY2 = chestMap[i][18];
                        return;
                    }
                }
                break;
            case -4:
            case KEY_NUM6:
                if (hasSelection) {
                    cursorCol++;
                    // Cursor movement is clamped, not wrapped, to the column count in column 8 and
                    // the row count in column 7.
                    if (cursorCol >= chestMap[doorIndex][8]) {
                        cursorCol = chestMap[doorIndex][8] - 1;
                    }
                    return;
                }
                break;
            case -3:
            case KEY_NUM4:
                if (hasSelection) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    }
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
                if (hasSelection) {
                    comboCount++;
                    if (comboCount >= chestMap[doorIndex][7]) {
                        comboCount = chestMap[doorIndex][7] - 1;
                    }
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                if (hasSelection) {
                    comboCount--;
                    if (comboCount < 0) {
                        comboCount = 0;
                    }
                    return;
                }
                break;
            case KEY_STAR:
                return;
            default:
                break;
        }
        // Keys not used above, or used with no selection, go to the hero for movement.
        hero2.handleKey(keyCode);
    }

    /**
     * Each door slot has a triple at columns 9+3i: row, column and result. A result above 1000 or
     * below 500 gives an item, 500 to 999 opens scene result−500, and exactly 1000 does nothing. A
     * state of -1 marks a slot as already used.
     */
    void triggerDoor() {

        boolean flag = false;
        int state = 0;
        for (int i = 0; i < doorStates[doorIndex].length; i++) {
            if (doorStates[doorIndex][i] == -1) {
                if (comboCount == chestMap[doorIndex][9 + i * 3 + 0]
                        && cursorCol == chestMap[doorIndex][9 + i * 3 + 1]) {
                    if (chestMap[doorIndex][9 + i * 3 + 2] >= 500
                            && chestMap[doorIndex][9 + i * 3 + 2] < 1000) {
                        showStatus("密室门已开启", 1, 17, true);
                        hasSelection = false;
                        return;
                    }
                }
            } else {
                if (comboCount == chestMap[doorIndex][9 + i * 3 + 0]
                        && cursorCol == chestMap[doorIndex][9 + i * 3 + 1]) {
                    flag = true;
                    state = i;
                    if (chestMap[doorIndex][9 + i * 3 + 2] > 1000) {
                        acquireItem(chestMap[doorIndex][9 + i * 3 + 2], 2);
                    } else if (chestMap[doorIndex][9 + i * 3 + 2] < 500) {
                        acquireItem(chestMap[doorIndex][9 + i * 3 + 2], 2);
                        // An item below 500 stops the scan, but one above 1000 lets later matching
                        // slots also fire. state ends as the last slot that matched.
                        break;
                    } else {
                        enterScene(chestMap[doorIndex][9 + i * 3 + 2] - 500);
                    }
                }
            }
        }
        if (flag) {
            // Only one slot, the last matched, is marked used even if several matched.
            doorStates[doorIndex][state] = -1;
        } else {
            if (chestMap[doorIndex][1] == 0) {
                showStatus("一本普通的书籍", 1, 17, true);
            } else if (chestMap[doorIndex][1] == 1) {// 抽屉
                showStatus("抽屉里什/么也没有", 1, 17, true);
            }
        }
    }
}
