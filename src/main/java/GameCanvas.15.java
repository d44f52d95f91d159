import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller; key handlers switch on gameState and hurtState, and reaching gameState 7
 * clears selectedIndex and backgroundImage3 at the end of handleKeyPress2.
 */
class GameCanvas extends Canvas implements Runnable {
    boolean ready;
    boolean busy;
    int selectedIndex;
    Image backgroundImage3;
    int killCount;
    int animFrame2;
    int animTarget;
    int counter;
    WrappedText mapLayer;
    final int lineHeight;
    boolean canExchange;
    int rowIndex;
    int mode;
    int bonusPoints;
    boolean hasItems;
    int animStep;
    int delayTicks;
    int charIndex;
    WrappedText[] headViews;
    short[][] itemIds2;
    WrappedText dialog;
    int dialogState;
    int dialogRow;
    int amount;
    int[] itemTypes2;
    int[] unlockFlags;
    int cursorY;
    int lastKey2;
    int topIndex;
    int cursorIndex;
    int iconId;
    FightCharactor hero;
    FightCharactor heroB;
    int expectedCode;
    int chainCount;
    boolean locked;
    int offset;
    int currentSpot;
    int[][] mapGrid;
    int tick;
    int phase;
    boolean critical;
    boolean buyPending;
    boolean effectsFinished;
    int bonusScore;
    int activeHeroIndex;
    boolean visible;
    short[][] bagItems;
    int bossIndex;
    boolean actionDone;
    int hurtState;
    boolean isCounting;
    int dropGroup;
    int returnState;
    int[][] gridData;
    int itemCount;
    boolean ended;
    int cardCount;
    int newCounter;
    int[][] equipSlots;
    int[] bonuses;
    Actor hero2;
    Actor partner;
    short[] itemPrices;
    short[][][] layers;
    short[][] tileData;
    short[][] dialogs2;
    short[][] doorMap;
    short[][] itemTable;
    short[][] dataTable;
    Graphics screenGraphics;
    int frameCounter;
    int[][] flagTable;
    int lastIndex;
    int activeTask;
    static Font font;
    final int screenHeight;
    int gameState;
    int fallbackState;
    final int screenWidth;
    String[] chatLines;
    boolean spotDialog;
    boolean exitRequested;
    boolean hasBoss;
    boolean bonusGiven;
    int maxLevel;

    /**
     * Looks up id in dialogs2 row 0 and loads the matching column's text; negative ids are
     * ignored. Rows of dialogs2 are read per column i: 1 prerequisite (-1 for none), 5 chat line,
     * 6 offer text, 7 refusal text.
     */
    void chooseMenuEntry(int id) {
        if (id < 0) {
            return;
        }
        // The byte counter limits this scan to 127 columns; a longer row would wrap to a negative
        // index.
        for (byte i = 0; i < this.dialogs2[0].length; i = (byte) (i + 1)) {
            if (id == this.dialogs2[0][i]) {
                // flagTable row 0 holds column indices already taken, row 1 holds 0 for open and
                // nonzero for done.
                if (this.flagTable != null) {
                    boolean find = false;
                    int j = 0;
                    while (j < this.flagTable[0].length) {
                        // A column already in flagTable shows its text 7, unless it is done or is
                        // the activeTask; then the scan moves on to later columns.
                        if (i == this.flagTable[0][j]) {
                            if (this.flagTable[1][j] != 0 || this.activeTask == this.flagTable[0][j]) {
                                find = true;
                                break;
                            }
                            loadText(this.dialogs2[7][i]);
                            return;
                        } else {
                            j++;
                        }
                    }
                    if (find) {
                        continue;
                    }
                    // The offer shows when the column has no prerequisite, or when the
                    // prerequisite column is in flagTable with state 1.
                    for (int j2 = 0; j2 < this.flagTable[0].length; j2++) {
                        if (this.dialogs2[1][i] == -1 || this.dialogs2[1][i] == this.flagTable[0][j2] && this.flagTable[1][j2] == 1) {
                            loadText(this.dialogs2[6][i]);
                            this.lastIndex = i;
                            return;
                        }
                    }
                    // With flagTable present, a matched column whose prerequisite is unmet falls
                    // through to later columns instead of returning.
                    continue;
                } else if (this.dialogs2[1][i] == -1) {
                    this.flagTable = new int[2][1];
                    this.flagTable[0][0] = i;
                    loadText(this.dialogs2[6][i]);
                    this.lastIndex = 0;
                    this.mapLayer = new WrappedText(this.chatLines[this.dialogs2[5][i]], font, 140, 0);
                    this.killCount = 500;
                    return;
                }
            }
        }
    }

    /**
     * Only acts when flagTable exists. For an id found in dialogs2 row 2 whose column is open
     * (state 0), it loads text 8 and makes that column the activeTask when row 3 is -1 or the bag
     * holds the item in row 3.
     */
    void chooseTarget(int id) {
        if (this.flagTable != null) {
            for (int target = 0; target < this.dialogs2[2].length; target++) {
                if (id == this.dialogs2[2][target]) {
                    for (int i = 0; i < this.flagTable[0].length; i++) {
                        if (this.flagTable[0][i] == target && this.flagTable[1][i] == 0) {
                            // An empty bag makes this loop run zero times, so even a -1
                            // requirement needs bagItems to have at least one entry; a null
                            // bagItems would throw here.
                            for (int j = 0; j < this.bagItems[0].length; j++) {
                                if (this.dialogs2[3][target] == -1 || this.bagItems[0][j] == this.dialogs2[3][target]) {
                                    loadText(this.dialogs2[8][target]);
                                    this.activeTask = target;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Key handler for the event and dialog screens. Nothing is taken while animStep is nonzero, so
     * a key during a slide is dropped.
     */
    void handleKeyPress2(int code) {
        if (this.animStep != 0) {
            return;
        }
        // Under hurtState 8, event.param is added to the luck bonuses and is expected to be
        // negative, since the status text shows -param. Both values are clamped at 0.
        if (this.hurtState == 8) {
            this.gameState = 7;
            showStatus(new StringBuffer().append("降低幸运值# ").append(-hero2.event.param).append(" #点").toString(), 0, 0, true);
            // With no luck left, the penalty is skipped and bossIndex is set to -1.
            if (this.bonuses[0] > 0) {
                this.bonuses[0] += hero2.event.param;
                if (this.bonuses[0] < 0) {
                    this.bonuses[0] = 0;
                }
                // exitRequested makes bonuses[1] follow bonuses[0] here and in every other luck
                // change.
                if (this.exitRequested) {
                    this.bonuses[1] += hero2.event.param;
                    if (this.bonuses[1] < 0) {
                        this.bonuses[1] = 0;
                    }
                }
            } else {
                this.bossIndex = -1;
            }
        } else if (this.hurtState == 5) {
            switch (code) {
                case -7:
                    if (this.actionDone || this.mode == 2) {
                        // Scene 108 plays only at card 16 and only when the bag's stat bonus is
                        // greater than newCounter.
                        if (this.cardCount == 16 && computeStatBonus() > this.newCounter) {
                            enterScene(108);
                        }
                        this.gameState = 7;
                    }
                    break;
                case -5:
                case 53:
                    if (this.actionDone || this.mode == 2) {
                        if (this.cardCount == 16 && computeStatBonus() > this.newCounter) {
                            enterScene(108);
                        }
                        this.gameState = 7;
                        break;
                    }
                    openItemList(hero2.event.equipId);
                    break;
                case -4:
                case 54:
                    this.mode++;
                    if (this.mode > 2) {
                        this.mode = 0;
                    }
                    break;
                case -3:
                case 52:
                    this.mode--;
                    if (this.mode < 0) {
                        this.mode = 2;
                    }
                    break;
                default:
                    break;
            }
        } else if (this.hurtState == 13) {
            switch (code) {
                case -7:
                    if (this.hasItems) {
                        this.hasItems = false;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    // Without mapGrid there is nothing to offer; the first press shows text
                    // param+2 and the second closes.
                    if (this.mapGrid == null) {
                        this.bonusPoints = 0;
                        if (this.actionDone) {
                            this.gameState = 7;
                            break;
                        }
                        loadText(hero2.event.param + 2);
                        this.actionDone = true;
                        break;
                    }
                    if (this.actionDone) {
                        this.gameState = 7;
                        if (this.bonusPoints != 0) {
                            showStatus(new StringBuffer().append("增加").append(this.bonusPoints).append("点幸运值").toString(), 1, 0, true);
                            this.bonuses[0] += this.bonusPoints;
                            if (this.exitRequested) {
                                this.bonuses[1] += this.bonusPoints;
                            }
                        }
                        break;
                    }
                    if (this.mode == 0) {
                        if (this.hasItems) {
                            // Luck gained is count times the item value in column 1, e.g. 2 of
                            // item 23 worth 3 plus 1 of item 24 worth 5 gives 11.
                            this.bonusPoints = (this.mapGrid[1][0] * this.itemTable[23][1]) + (this.mapGrid[1][1] * this.itemTable[24][1]);
                            for (int i = 0; i < this.mapGrid[1][0]; i++) {
                                useItem(23, 2);
                            }
                            for (int i2 = 0; i2 < this.mapGrid[1][1]; i2++) {
                                useItem(24, 2);
                            }
                            this.isCounting = false;
                            // At card 7, an offering that yields luck and a bag without item 46
                            // sets isCounting. The award is then delayed to the end of text 30,
                            // where item 46 is granted so this happens only once.
                            if (this.bonusPoints > 0 && this.cardCount == 7) {
                                this.isCounting = true;
                                if (this.isCounting && this.bagItems != null) {
                                    for (int i3 = 0; i3 < this.bagItems[0].length; i3++) {
                                        if (this.bagItems[0][i3] == 46) {
                                            this.isCounting = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (this.isCounting) {
                                this.hurtState = 0;
                                loadText(30);
                                break;
                            }
                            // Param offsets pick the reply text: +1 when luck is gained, +2 when
                            // there is nothing to offer, +3 when nothing is given or the offer is
                            // declined.
                            if (this.bonusPoints == 0) {
                                loadText(hero2.event.param + 3);
                            } else {
                                loadText(hero2.event.param + 1);
                            }
                            this.actionDone = true;
                            break;
                        }
                        // The first confirm only opens count selection; the second confirm commits
                        // the counts.
                        this.hasItems = true;
                        this.bonusPoints = 0;
                        this.rowIndex = 0;
                        break;
                    }
                    loadText(hero2.event.param + 3);
                    this.actionDone = true;
                    this.bonusPoints = 0;
                    break;
                case -4:
                case 54:
                    if (this.hasItems) {
                        this.mapGrid[1][this.rowIndex]++;
                        if (this.mapGrid[1][this.rowIndex] > this.mapGrid[0][this.rowIndex]) {
                            this.mapGrid[1][this.rowIndex] = this.mapGrid[0][this.rowIndex];
                        }
                        break;
                    }
                    this.mode++;
                    if (this.mode > 1) {
                        this.mode = 0;
                    }
                    break;
                case -3:
                case 52:
                    if (this.hasItems) {
                        this.mapGrid[1][this.rowIndex]--;
                        if (this.mapGrid[1][this.rowIndex] < 0) {
                            this.mapGrid[1][this.rowIndex] = 0;
                        }
                        break;
                    }
                    this.mode--;
                    if (this.mode < 0) {
                        this.mode = 1;
                    }
                    break;
                case -2:
                case 56:
                    if (this.hasItems) {
                        this.rowIndex++;
                        if (this.rowIndex > 1) {
                            this.rowIndex = 0;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if (this.hasItems) {
                        this.rowIndex--;
                        if (this.rowIndex < 0) {
                            this.rowIndex = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (this.hurtState == 100) {
            switch (code) {
                case -6:
                case -5:
                case 53:
                    if (this.mode == 0) {
                        this.hasBoss = true;
                        loadText(76);
                    } else {
                        this.hasBoss = false;
                        loadText(75);
                    }
                    this.hurtState = 0;
                    this.actionDone = true;
                    break;
                case -4:
                case 54:
                    this.mode++;
                    if (this.mode > 1) {
                        this.mode = 0;
                    }
                    break;
                case -3:
                case 52:
                    this.mode--;
                    if (this.mode < 0) {
                        this.mode = 1;
                    }
                    break;
                default:
                    break;
            }
        } else if ((code == -5 || code == 53 || code == -7 || code == -2 || code == 56) && this.chainCount == this.expectedCode) {
            this.charIndex++;
            // rowCount is the line count of the current page. The page ends once
            // charIndex+1 reaches it.
            if (this.charIndex + 2 - 1 >= this.headViews[this.delayTicks].rowCount) {
                this.delayTicks++;
                // delayTicks is pulled back so it stays a valid headViews index after the last
                // page.
                if (this.delayTicks >= this.headViews.length) {
                    this.delayTicks--;
                    if (this.actionPending) {
                        boolean isBoss = false;
                        // Spot 44 gives its reward once: the first pass asks through hurtState 100
                        // if item 33 is held, and the answer later uses item 33 for 3 luck.
                        if (this.currentSpot == 44 && !this.bonusGiven) {
                            if (this.actionDone) {
                                if (this.hasBoss) {
                                    useItem(33, 2);
                                    showStatus("增加3点幸运值", 1, 0, true);
                                    this.bonuses[0] += 3;
                                    if (this.exitRequested) {
                                        this.bonuses[1] += 3;
                                    }
                                }
                                this.bonusGiven = true;
                            } else if (this.bagItems != null) {
                                for (int i5 = 0; i5 < this.bagItems[0].length; i5++) {
                                    if (this.bagItems[0][i5] == 33) {
                                        isBoss = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isBoss) {
                            loadText(74);
                            this.hurtState = 100;
                            this.actionDone = false;
                        } else if (this.eventData[this.currentSpot][12] == -1) {
                            this.gameState = 7;
                            endAction();
                        } else if (this.eventData[this.currentSpot][12] < -1) {
                            this.gameState = 7;
                            this.comboCount = (-this.eventData[this.currentSpot][12]) - 2;
                            drawState(this.screenGraphics, this.gameState);
                            this.animFrame2 = 9;
                            this.animTarget = 18;
                        } else {
                            this.gameState = 7;
                            this.comboCount = this.eventData[this.currentSpot][12];
                            drawState(this.screenGraphics, this.gameState);
                            this.animFrame2 = 9;
                            this.animTarget = 10;
                        }
                    } else {
                        finishTask(this.activeTask);
                        if (this.isCounting) {
                            showStatus(new StringBuffer().append("增加").append(this.bonusPoints).append("点幸运值").toString(), 1, 0, true);
                            this.bonuses[0] += this.bonusPoints;
                            if (this.exitRequested) {
                                this.bonuses[1] += this.bonusPoints;
                            }
                            toggleTrigger(16, true);
                            acquireItem(46, 2);
                            this.isCounting = false;
                        }
                        this.gameState = 7;
                    }
                } else {
                    // On a new page, the view starts one screen width off and scrolling restarts
                    // from 6.
                    this.charIndex = 0;
                    this.animStep = -this.screenWidth;
                    this.expectedCode = 6;
                    this.chainCount = 6;
                }
            } else {
                // Otherwise the text scrolls one line up and the next press has to wait for the
                // scroll to finish.
                this.chainCount -= 1 * this.lineHeight;
            }
        }
        if (this.gameState == 7) {
            this.selectedIndex = -1;
            this.backgroundImage3 = null;
        }
    }

    /**
     * Sum over the bag. Items of type 4 add column 3 times count. Type 5 items add (gold mod
     * column 1)/100 times count, e.g. gold 1250 with column 1 of 1000 gives 2 per item.
     */
    int computeStatBonus() {
        int bonus = 0;
        if (this.bagItems != null) {
            for (int i = 0; i < this.bagItems[0].length; i++) {
                if (this.itemTable[this.bagItems[0][i]][0] == 4) {
                    bonus += this.itemTable[this.bagItems[0][i]][3] * this.bagItems[1][i];
                } else if (this.itemTable[this.bagItems[0][i]][0] == 5) {
                    bonus += ((this.gold % this.itemTable[this.bagItems[0][i]][1]) / 100) * this.bagItems[1][i];
                }
            }
        }
        return bonus;
    }

    /**
     * Builds the list for doorMap slot. mode 0 lists every entry (itemIds2[1] stays null), with
     * canExchange forcing slot 3. Other modes list only bag items present in that slot, with their
     * counts; no match leaves the list null.
     */
    void openItemList(int slot) {
        this.gameState = 11;
        if (this.mode == 0) {
            this.itemIds2 = new short[2][];
            if (this.canExchange) {
                this.itemIds2[0] = this.doorMap[3];
            } else {
                this.itemIds2[0] = this.doorMap[slot];
            }
        } else if (this.bagItems == null) {
            this.itemIds2 = (short[][]) null;
        } else {
            // Two passes: the first counts matches so the array can be sized exactly, the second
            // fills it in the same order.
            int count = 0;
            for (int i = 0; i < this.bagItems[0].length; i++) {
                for (int j = 0; j < this.doorMap[slot].length; j++) {
                    if (this.bagItems[0][i] == this.doorMap[slot][j]) {
                        count++;
                        break;
                    }
                }
            }
            if (count == 0) {
                this.itemIds2 = (short[][]) null;
            } else {
                this.itemIds2 = new short[2][count];
                int count2 = 0;
                for (int i2 = 0; i2 < this.bagItems[0].length; i2++) {
                    for (int j2 = 0; j2 < this.doorMap[slot].length; j2++) {
                        if (this.bagItems[0][i2] == this.doorMap[slot][j2]) {
                            this.itemIds2[0][count2] = this.bagItems[0][i2];
                            this.itemIds2[1][count2++] = this.bagItems[1][i2];
                            break;
                        }
                    }
                }
            }
        }
        this.cursorIndex = 0;
        if (this.itemIds2 == null) {
            showItemInfo(-1, 150);
        } else {
            showItemInfo(this.itemIds2[0][this.cursorIndex], 150);
        }
    }

    /**
     * Keys on the item list. Left and right move by 1, up and down by 10; a move past either end
     * is undone.
     */
    void handleListKey2(int key) {
        switch (key) {
            case -7:
                this.canExchange = false;
                this.cursorIndex = 0;
                if (this.iconId == 7) {
                    loadText(hero2.event.param + 1);
                    this.actionDone = true;
                    return;
                } else if (this.iconId == 10) {
                    this.gameState = this.iconId;
                    return;
                } else {
                    changeState(this.iconId);
                    this.cursorY = 1;
                    this.hurtCount = 2 - this.lastKey2;
                    return;
                }
            case -6:
            case -5:
            case 53:
                if (this.itemIds2 != null) {
                    if (this.mode == 0) {
                        // Items 17 to 22 open the purchase dialog instead of being taken. The
                        // price read is overwritten by 1 right after.
                        if (this.itemIds2[0][this.cursorIndex] > 16 && this.itemIds2[0][this.cursorIndex] < 23) {
                            this.dropGroup = this.itemIds2[0][this.cursorIndex];
                            changeState(16);
                            this.dialogRow = 0;
                            this.itemCount = 0;
                            this.cursorY = 4;
                            this.amount = this.itemPrices[this.itemTypes2[this.cursorY]] / 2;
                            this.amount = 1;
                            showItemDialog(this.amount, this.dialogRow, false);
                            this.dialog.alertColor = 16711680;
                            this.dialogState = 3;
                            return;
                        }
                        acquireItem(this.itemIds2[0][this.cursorIndex], 1);
                        return;
                    } else if (this.itemIds2[1][this.cursorIndex] > 0) {
                        useItem(this.itemIds2[0][this.cursorIndex], 1);
                        this.itemIds2[1][this.cursorIndex]--;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case -4:
            case 54:
                if (this.itemIds2 != null) {
                    this.cursorIndex++;
                    if (this.cursorIndex >= this.itemIds2[0].length) {
                        this.cursorIndex--;
                        return;
                    } else {
                        showItemInfo(this.itemIds2[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    return;
                }
            case -3:
            case 52:
                if (this.itemIds2 != null) {
                    this.cursorIndex--;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex++;
                        return;
                    } else {
                        showItemInfo(this.itemIds2[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    return;
                }
            case -2:
            case 56:
                if (this.itemIds2 != null) {
                    this.cursorIndex += 10;
                    if (this.cursorIndex >= this.itemIds2[0].length) {
                        this.cursorIndex -= 10;
                        return;
                    } else {
                        showItemInfo(this.itemIds2[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    return;
                }
            case -1:
            case 50:
                if (this.itemIds2 != null) {
                    this.cursorIndex -= 10;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex += 10;
                        return;
                    } else {
                        showItemInfo(this.itemIds2[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Shop-use keys; any confirm returns to state 10. Type 3 items always apply. Type 4 with
     * column 1 below 3 revives whichever hero is down and does nothing if both are up. Type 4 with
     * column 1 of 3 or 4 always applies.
     */
    void handleShopKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.gameState = 10;
                return;
            case -6:
            case -5:
            case 53:
                this.gameState = 10;
                if (this.gridData != null) {
                    this.bossDefeated = true;
                    this.bonusScore = this.gridData[0][this.cursorIndex];
                    this.activeHeroIndex = 0;
                    this.effectsFinished = false;
                    this.buyPending = false;
                    if (this.itemTable[this.bonusScore][0] < 5) {
                        if (this.itemTable[this.bonusScore][0] == 3) {
                            this.buyPending = true;
                            useItem(this.bonusScore, 0);
                            this.ended = true;
                            return;
                        } else if (this.itemTable[this.bonusScore][0] == 4) {
                            if (this.itemTable[this.bonusScore][1] < 3) {
                                // If the first hero is down, index 1 is chosen, and if the second
                                // is down, index 0; this crossed order is kept as written.
                                if (this.hero.timer <= 0) {
                                    this.activeHeroIndex = 1;
                                    this.buyPending = true;
                                    useItem(this.bonusScore, 0);
                                    this.ended = true;
                                    return;
                                } else if (this.heroB.timer <= 0) {
                                    this.activeHeroIndex = 0;
                                    this.buyPending = true;
                                    useItem(this.bonusScore, 0);
                                    this.ended = true;
                                    return;
                                } else {
                                    return;
                                }
                            } else if (this.itemTable[this.bonusScore][1] < 5) {
                                this.buyPending = true;
                                useItem(this.bonusScore, 0);
                                this.ended = true;
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case -4:
            case 54:
                if (this.gridData != null) {
                    this.cursorIndex++;
                    if (this.cursorIndex >= this.gridData[0].length) {
                        this.cursorIndex--;
                        return;
                    } else {
                        showItemInfo(this.gridData[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    showItemInfo(-1, 150);
                    return;
                }
            case -3:
            case 52:
                if (this.gridData != null) {
                    this.cursorIndex--;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex++;
                        return;
                    } else {
                        showItemInfo(this.gridData[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    showItemInfo(-1, 150);
                    return;
                }
            case -2:
            case 56:
                if (this.gridData != null) {
                    this.cursorIndex += 10;
                    if (this.cursorIndex >= this.gridData[0].length) {
                        this.cursorIndex -= 10;
                        return;
                    } else {
                        showItemInfo(this.gridData[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    showItemInfo(-1, 150);
                    return;
                }
            case -1:
            case 50:
                if (this.gridData != null) {
                    this.cursorIndex -= 10;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex += 10;
                        return;
                    } else {
                        showItemInfo(this.gridData[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    showItemInfo(-1, 150);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Only key -6 leaves, going to state 0; frameCounter records whether the exit came from state
     * 13.
     */
    void handleBackKey(int key) {
        if (key == -6) {
            if (this.gameState == 13) {
                this.frameCounter = 1;
            } else {
                this.frameCounter = 0;
            }
            changeState(0);
        }
    }

    /**
     * Shop menu. itemCount 3 means a message send is in progress, so every key is ignored until it
     * is reset.
     */
    void handleUpgradeKey(int key) {
        if (this.itemCount == 3) {
            return;
        }
        if (key == -7) {
            // dialogState: 0 browsing, 1 buy confirm, 3 purchase from item list, 4 result, 2/5
            // info; right soft key backs out of each.
            if (this.dialogState == 0) {
                this.gameState = 7;
            } else if (this.dialogState == 3) {
                if (this.itemTypes2[this.cursorY] == 4) {
                    changeState(13);
                } else if (this.itemTypes2[this.cursorY] == 15) {
                    this.eventData[this.currentSpot][5] = 0;
                    changeState(7);
                } else {
                    changeState(this.fallbackState);
                }
            } else if (this.dialogState == 4) {
                if (this.itemTypes2[this.cursorY] == 15) {
                    endAction();
                }
                changeState(this.fallbackState);
            } else if (this.dialogState == 1 || this.dialogState == 2 || this.dialogState == 5) {
                this.dialogState = 0;
            }
        } else if (key != -2 && key != 56) {
            if (key != -1 && key != 50) {
                if (((key == -5 || key == 53) && this.dialogState == 0) || key == -6) {
                    if (this.dialogState == 0) {
                        if (this.itemTypes2[this.cursorY] == 1) {
                            // A level purchase is refused once both characters reach maxLevel.
                            if (this.hero2.level >= this.maxLevel && this.partner.level >= this.maxLevel) {
                                showStatus("角色已#满级#", 1, 17, true);
                                return;
                            }
                        } else if (this.itemTypes2[this.cursorY] == 8) {
                            if (!this.exitRequested) {
                                // A weapon upgrade needs an equipped weapon below level 4. With
                                // exitRequested, two slots are checked and the upgrade is refused
                                // only when no upgradable slot is left.
                                if (this.equipSlots[0][0] == -1) {
                                    showStatus("未装备武器/无法升级！", 1, 17, true);
                                    return;
                                } else if (this.equipSlots[2][0] >= 4) {
                                    showStatus("武器已满级/无需升级！", 1, 17, true);
                                    return;
                                }
                            } else if (this.exitRequested) {
                                if (this.equipSlots[0][0] != -1 && this.equipSlots[0][1] == -1) {
                                    if (this.equipSlots[2][0] >= 4) {
                                        showStatus("武器已满级/无需升级！", 1, 17, true);
                                        return;
                                    }
                                } else if (this.equipSlots[0][0] == -1 && this.equipSlots[0][1] != -1) {
                                    if (this.equipSlots[2][1] >= 4) {
                                        showStatus("武器已满级/无需升级！", 1, 17, true);
                                        return;
                                    }
                                } else if (this.equipSlots[0][0] == -1 || this.equipSlots[0][1] == -1) {
                                    showStatus("未装备武器/无法升级！", 1, 17, true);
                                    return;
                                } else if (this.equipSlots[2][0] >= 4 && this.equipSlots[2][1] >= 4) {
                                    showStatus("武器已满级/无需升级！", 1, 17, true);
                                    return;
                                }
                            }
                        } else {
                            if (this.itemTypes2[this.cursorY] == 14) {
                                this.cursorIndex = 0;
                                this.mode = 0;
                                this.iconId = this.gameState;
                                openItemList(11);
                                return;
                            }
                            if (this.itemTypes2[this.cursorY] == 9 && this.unlockFlags[9] == 1) {
                                this.dialog = new WrappedText(GameText.tombIntroText[this.dialogs2[10][this.cardCount]], font, this.screenWidth - 20, 0);
                                this.dialog.alertColor = 16711680;
                                this.dialogState = 5;
                                this.itemCount = 0;
                                return;
                            }
                        }
                        // unlockFlags marks one-time purchases; buying the same one again is
                        // refused.
                        if (this.unlockFlags[this.itemTypes2[this.cursorY]] == 1) {
                            showStatus(new StringBuffer().append("您已购买#【").append(GameText.shopItemNames[this.itemTypes2[this.cursorY]]).append("】#/无需重复购买").toString(), 1, 17, true);
                            return;
                        }
                        this.dialogRow = 0;
                        this.itemCount = 0;
                        this.amount = this.itemPrices[this.itemTypes2[this.cursorY]] / 2;
                        this.amount = 1;
                        showItemDialog(this.amount, this.dialogRow, false);
                        this.dialog.alertColor = 16711680;
                        this.dialogState = 1;
                    } else if ((this.dialogState == 1 || this.dialogState == 3) && this.itemCount == 0) {
                        // itemCount 3 is set and the screen repainted before sendSms, so the
                        // waiting state is drawn before the send.
                        this.itemCount = 3;
                        repaint();
                        serviceRepaints();
                        sendSms(GameText.productIds[this.itemTypes2[this.cursorY]], GameText.productCodes[this.itemTypes2[this.cursorY]]);
                    }
                }
            } else if (this.dialogState == 0) {
                this.cursorY--;
                if (this.cursorY < 0) {
                    this.cursorY = 0;
                }
                if (this.cursorY < this.hurtCount) {
                    this.hurtCount--;
                }
            }
        } else if (this.dialogState == 0) {
            // The cursor is limited to rows 0 and 1, and hurtCount scrolls so that lastKey2 rows
            // stay visible.
            this.cursorY++;
            if (this.cursorY >= 2) {
                this.cursorY = 1;
            }
            if (this.cursorY - this.hurtCount >= this.lastKey2) {
                this.hurtCount++;
            }
        }
    }

    /**
     * quality and slot are unused. limited selects the text saying the send failed and asks
     * whether to resend; otherwise the description of the selected shop item is shown.
     */
    void showItemDialog(int quality, int slot, boolean limited) {
        if (limited) {
            this.dialog = new WrappedText("#信息发送失败，未收取您任何费用。#/是否重新发送。", font, this.screenWidth - 20, 0);
        } else {
            this.dialog = new WrappedText(GameText.shopItemDescriptions[this.itemTypes2[this.cursorY]], font, this.screenWidth - 20, 0);
        }
    }
}
