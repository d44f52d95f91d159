import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class GameCanvas extends Canvas implements Runnable {
    boolean smsSimulated;
    BookReader game;
    int subMenuCursor;
    int scrollOffset;
    int infoTimer;
    int scrollSpeed;
    boolean confirmMode;
    int descTimer;
    WrappedText descText;
    WrappedText taskText;
    int systemCursor;
    int menuTab;
    int skillCursor;
    int menuHero;
    int listTop;
    int itemCursor;
    int equipTab;
    boolean exchangeMode;
    int shopMode;
    int hintX;
    String actionHint;
    boolean skillSelecting;
    String[] battleCommands;
    int[] skillCounts;
    WrappedText purchaseText;
    int purchaseCount;
    int smsSent;
    int smsTotal;
    int[] purchaseItems;
    int[] purchased;
    int purchaseIndex;
    int effectTimer;
    int selectTimer;
    FightCharactor firstUnit;
    FightCharactor secondUnit;
    FightCharactor[] fighters;
    int selectedSlot;
    boolean needsHeal;
    final int attackState;
    boolean hitDone;
    boolean dialogOpen;
    boolean dialogConfirmed;
    boolean dialogBusy;
    int dialogItem;
    int dialogChoice;
    int activeFighter;
    Sprite currentAnimation;
    int animationFrame;
    int commandCursor;
    int skillIndex;
    boolean actsInPlace;
    int targetIndex;
    boolean criticalHit;
    short[][] inventory;
    int recordSlot;
    int returnState;
    int[][] usableItems;
    int smsStatus;
    int[] bundleItems;
    int[] skillCosts;
    boolean actionPending;
    int actionIndex;
    int currentTask;
    int messageStyle;
    int messageAnchor;
    String[] itemNames;
    String[] itemDescs;
    int money;
    int[][] weaponSlots;
    int[] armorSlots;
    String[] refineNames;
    int confirmChoice;
    Actor firstHero;
    Actor secondHero;
    short[][] levelTable;
    short[][] storyTable;
    short[][] itemTable;
    short[][] mapTable;
    short[][][] mapLayers3;
    int helpPage;
    int[][] tasks;
    static Font font;
    Random random;
    final int screenHeight;
    final int halfScreenW;
    int gameState;
    int previousState;
    int purchaseContext;
    final int screenWidth;
    String message;
    String[] taskTexts;
    boolean inTown;
    int maxLevel;
    private int lastSaveSlot;

    // Sends a purchase SMS on a background thread; itemCount: 0 idle, 1 sent, 2 failed, 3 sending
    final void sendSms(String number, final String content) {
        final String addr = new StringBuffer().append("sms://").append(number).toString();
        new Thread(new Runnable() {
            public void run() {
                if (GameCanvas.this.smsSimulated) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {}
                    GameCanvas.this.itemCount = 1;
                } else {
                    MessageConnection connection = null;
                    // Status 3 is set only on the real path; the simulated path goes straight from
                    // idle to sent after a half-second pause.
                    GameCanvas.this.itemCount = 3;
                    try {
                        connection = (MessageConnection) Connector.open(addr);
                        if (connection != null) {
                            TextMessage message = (TextMessage) connection.newMessage("text");
                            ((Message) message).setAddress(addr);
                            message.setPayloadText(content);
                            connection.send(message);
                            GameCanvas.this.itemCount = 1;
                        }
                    } catch (Exception ex) {
                        GameCanvas.this.itemCount = 2;
                    }
                    // The connection is closed whether the send succeeded or threw, and a failure
                    // while closing is only logged so it cannot change itemCount.
                    if (connection != null) {
                        try {
                            ((Connection) connection).close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (GameCanvas.this.itemCount == 1) {
                    GameCanvas.this.dialogRow++;
                    // A purchase may need several messages; the reward is granted only after
                    // amount successful sends, and each success before that shows progress
                    // instead.
                    if (GameCanvas.this.dialogRow < GameCanvas.this.amount) {
                        GameCanvas.this.showItemDialog(GameCanvas.this.amount, GameCanvas.this.dialogRow, false);
                    } else {
                        // cursorY picks which product is granted, so it must not change
                        // while a send is in flight; passing true saves the purchase flags
                        // afterwards.
                        GameCanvas.this.grantPurchase(GameCanvas.this.itemTypes2[GameCanvas.this.cursorY], true);
                        GameCanvas.this.dialogState++;
                        GameCanvas.this.dialog = new WrappedText("\u8d2d\u4e70\u6210\u529f\uff01/ #^_^\u53cb\u60c5\u63d0\u793a#/\u8bf7\u53ca\u65f6\u5b58\u76d8\uff0c\u4ee5\u4fbf\u4fdd\u5b58\u60a8\u7684\u8d2d\u4e70\u4fe1\u606f\uff01",
                                GameCanvas.font, GameCanvas.this.screenWidth - 20, 0);
                    }
                } else if (GameCanvas.this.itemCount == 2) {
                    GameCanvas.this.showItemDialog(GameCanvas.this.amount, GameCanvas.this.dialogRow, true);
                }
                // Status returns to idle after the result is handled, so a poll for 1 or 2 can
                // miss it; the outcome is carried by dialogRow and the progress or purchase text
                // instead.
                GameCanvas.this.itemCount = 0;
            }
        }).start();
    }

    /**
     * Applies a purchased product by id. Ids that reach the end of the switch are marked in
     * unlockFlags and, when save is true, the flags are stored; ids that return early are never
     * recorded, so they can be bought again.
     */
    void grantPurchase(int id, boolean save) {
        switch (id) {
            case 0:
                acquireItem(dropGroup, 2);
                pendingText = "";
                break;
            case 1:
                hero2.level++;
                // Clamping before updateStats keeps the level inside levelTable; at maxLevel the
                // purchase only recomputes stats.
                if (hero2.level > maxLevel) {
                    hero2.level = maxLevel;
                }
                hero2.updateStats();
                // Level rows are indexed level-1, so a hero at level 3 reads row 2; column 6 there
                // raises the first hero's skill count but never lowers it.
                if (itemCounts[0] < levelTable[hero2.level - 1][6]) {
                    itemCounts[0] = levelTable[hero2.level - 1][6];
                }
                partner.level++;
                if (partner.level > maxLevel) {
                    partner.level = maxLevel;
                    partner.updateStats();
                }
                partner.updateStats();
                // The second hero unlocks a second skill from level 5, and the count is only ever
                // raised to 2.
                if (partner.level >= 5 && itemCounts[1] < 2) {
                    itemCounts[1] = 2;
                }
                return;
            case 2:
            case 3:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
                break;
            case 4:
                // In context 7 only the hero data is refilled; otherwise both battle units get
                // full hp and energy and return to action 0.
                if (fallbackState == 7) {
                    hero2.updateStats();
                    hero2.setHp(hero2.maxHp);
                } else {
                    hero.timer = hero.maxTimer;
                    hero.animIndex = hero.intervalTicks;
                    hero.setFrame(0);
                    heroB.timer = heroB.maxTimer;
                    heroB.animIndex = heroB.intervalTicks;
                    heroB.setFrame(0);
                    hasEvent = false;
                }
                return;
            case 5:
                gold += 2000;
                return;
            case 6:
                // Sets both heroes to their full skill counts, 6 and 2, whatever they had before.
                itemCounts[0] = 6;
                itemCounts[1] = 2;
                break;
            case 8:
                // refine the equipped weapons by one step
                if (equipSlots[0][0] != -1 && equipSlots[0][1] == -1) {
                    equipSlots[2][0]++;
                    equipSlots[1][0] = itemTable[equipSlots[2][0] - 1 + 40][1];
                } else if (equipSlots[0][0] == -1 && equipSlots[0][1] != -1) {
                    equipSlots[2][1]++;
                    equipSlots[1][1] = itemTable[equipSlots[2][1] - 1 + 40][1];
                } else if (equipSlots[0][0] != -1 && equipSlots[0][1] != -1) {
                    equipSlots[2][0]++;
                    equipSlots[1][0] = itemTable[equipSlots[2][0] - 1 + 40][1];
                    equipSlots[2][1]++;
                    equipSlots[1][1] = itemTable[equipSlots[2][1] - 1 + 40][1];
                }
                return;
            case 10:
                for (int k = 0; k < bundleItems.length; k++) {
                    // Bundle contents are granted with save false so the flags are stored once,
                    // after the bundle's own flag is set below.
                    grantPurchase(bundleItems[k], false);
                }
                break;
            case 14:
                return;
            case 15:
                gold += 2000;
                break;
            default:
                return;
        }
        unlockFlags[id] = 1;
        if (save) {
            XConnection.saveRecord(XConnection.intsToBytes(unlockFlags), "daoMuXiaYuanDuanXin");
        }
    }

    void battleKeyPressed(int key) {
        // Input is taken only when no action is playing and at least one unit stands in the ready
        // state.
        if (!ended && (hero.progress == attackState || heroB.progress == attackState)) {
            switch (key) {
                case -7:
                    if (bossDefeated) {
                        // Once the item dialog is confirmed or busy it ignores all keys until it
                        // is closed elsewhere.
                        if (!buyPending && !effectsFinished) {
                            bossDefeated = false;
                        }
                        break;
                    }
                    if (hasDetail) {
                        hasDetail = false;
                        if (actorSide == 0) {
                            tip2 = "\u5434\u90aa\u884c\u52a8\u4e2d";
                            break;
                        }
                        tip2 = "\u5c0f\u80d6\u884c\u52a8\u4e2d";
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (bossDefeated) {
                        if (!buyPending && !effectsFinished) {
                            buyPending = true;
                            useItem(bonusScore, 0);
                            ended = true;
                        }
                        break;
                    }
                    if (hasDetail) {
                        if (countOffset == 1) {
                            // Skill cost is a percentage of max energy; with max energy 200 and a
                            // cost of 30 the skill needs 60, and that amount is spent only when
                            // the check passes.
                            if (fighters[actorSide].animIndex < fighters[actorSide].intervalTicks * levelCaps[counter] / 100) {
                                showStatus("\u771f\u6c14\u4e0d\u8db3\uff01", 1, 17, true);
                                break;
                            }
                            fighters[actorSide].animIndex -= fighters[actorSide].intervalTicks * levelCaps[counter] / 100;
                            startAction(fighters[actorSide], counter + 1);
                            ended = true;
                        }
                        break;
                    }
                    if (countOffset == 0) {
                        // the last action of a fighter is its critical attack
                        if ((random.nextInt() >>> 1) % 100 < fighters[actorSide].baseAgility) {
                            startAction(fighters[actorSide], mapLayers3[actorSide].length - 1);
                            critical = true;
                        } else {
                            startAction(fighters[actorSide], 0);
                            critical = false;
                        }
                        ended = true;
                        break;
                    }
                    if (countOffset == 1) {
                        hasDetail = true;
                        counter = 0;
                        fightingPr = -1000;
                        tip2 = new StringBuffer().append("\u3010").append(GameText.skillNames[actorSide][counter])
                                .append("\u3011\u57fa\u672c\u653b\u51fb\u7684").append(counter + 1).append(".0~")
                                .append(counter + 1).append(".5").append("\u500d\u3002").append("\u9700\u8981\u771f\u6c14")
                                .append(levelCaps[counter]).append("%").toString();
                        break;
                    }
                    if (countOffset == 2) {
                        gameState = 12;
                        cursorIndex = 0;
                        // Entering the item list with no bagItems leaves gridData null and
                        // shows the empty-list text, so later code must test it for null.
                        if (bagItems == null) {
                            gridData = (int[][]) null;
                            showItemInfo(-1, 150);
                            break;
                        }
                        int count = 0;
                        for (int j = 0; j < bagItems[0].length; j++) {
                            // Items of types 4 and 5 can be used in battle, and type 3 only above
                            // id 18; the same test runs twice, once to size the arrays and once to
                            // fill them.
                            if (itemTable[bagItems[0][j]][0] == 4 || itemTable[bagItems[0][j]][0] == 5
                                    || itemTable[bagItems[0][j]][0] == 3 && bagItems[0][j] > 18) {
                                count++;
                            }
                        }
                        if (count == 0) {
                            gridData = (int[][]) null;
                            showItemInfo(-1, 150);
                            break;
                        }
                        gridData = new int[2][count];
                        int next = 0;
                        for (int j = 0; j < bagItems[0].length; j++) {
                            if (itemTable[bagItems[0][j]][0] == 4 || itemTable[bagItems[0][j]][0] == 5
                                    || itemTable[bagItems[0][j]][0] == 3 && bagItems[0][j] > 18) {
                                gridData[0][next] = bagItems[0][j];
                                gridData[1][next++] = bagItems[1][j];
                            }
                        }
                        // sort the usable items by id
                        for (int j = 0; j < gridData[0].length; j++) {
                            for (int k = j + 1; k < gridData[0].length; k++) {
                                if (gridData[0][k] < gridData[0][j]) {
                                    int id = gridData[0][k];
                                    gridData[0][k] = gridData[0][j];
                                    gridData[0][j] = id;
                                    int amount = gridData[1][k];
                                    gridData[1][k] = gridData[1][j];
                                    gridData[1][j] = amount;
                                }
                            }
                        }
                        showItemInfo(gridData[0][0], 150);
                        break;
                    }
                    if (countOffset == 3) {
                        cursorIndex = 0;
                        mode = 0;
                        // The current state is kept so closing the shop can return to the battle.
                        iconId = gameState;
                        openItemList(3);
                    }
                    break;
                case -2:
                case 56:
                    if (bossDefeated) {
                        if (!buyPending && !effectsFinished) {
                            activeHeroIndex++;
                            if (activeHeroIndex > 1) {
                                activeHeroIndex = 0;
                            }
                        }
                        break;
                    }
                    if (hasDetail) {
                        if (countOffset == 1) {
                            counter++;
                            // Skill cursors wrap within the hero's current skill count, so
                            // counter always indexes skillNames and levelCaps inside that
                            // count.
                            if (counter >= itemCounts[actorSide]) {
                                counter = 0;
                            }
                            fightingPr = -1000;
                            tip2 = new StringBuffer().append("\u3010").append(GameText.skillNames[actorSide][counter])
                                    .append("\u3011\u57fa\u672c\u653b\u51fb\u7684").append(counter + 1).append(".0~")
                                    .append(counter + 1).append(".5").append("\u500d\u3002")
                                    .append("\u9700\u8981\u771f\u6c14").append(levelCaps[counter]).append("%").toString();
                        }
                        break;
                    }
                    countOffset++;
                    if (countOffset >= battleCommands.length) {
                        countOffset = 0;
                    }
                    break;
                case -1:
                case 50:
                    if (bossDefeated) {
                        if (!buyPending && !effectsFinished) {
                            activeHeroIndex--;
                            if (activeHeroIndex < 0) {
                                activeHeroIndex = 1;
                            }
                        }
                        break;
                    }
                    if (hasDetail) {
                        if (countOffset == 1) {
                            counter--;
                            if (counter < 0) {
                                counter = itemCounts[actorSide] - 1;
                            }
                            fightingPr = -1000;
                            tip2 = new StringBuffer().append("\u3010").append(GameText.skillNames[actorSide][counter])
                                    .append("\u3011\u57fa\u672c\u653b\u51fb\u7684").append(counter + 1).append(".0~")
                                    .append(counter + 1).append(".5").append("\u500d\u3002")
                                    .append("\u9700\u8981\u771f\u6c14").append(levelCaps[counter]).append("%").toString();
                        }
                        break;
                    }
                    countOffset--;
                    if (countOffset < 0) {
                        countOffset = battleCommands.length - 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares an attack against fighter 2. Actions of kind 2 first walk the attacker up to the
     * target and play later; other kinds play at once as unit action index plus 7.
     */
    void startAction(FightCharactor unit, int actionIndex) {
        this.attackChoice = actionIndex;
        fieldNo = 2;
        if (mapLayers3[unit.shape][this.attackChoice][0] == 2) {
            // the attacker first walks up to the target
            int offset = 0;
            // This one action of unit type 0 stops 40 pixels further back than the others.
            if (unit.shape == 0 && this.attackChoice == 7) {
                offset = 40;
            }
            // The stop point is the target's x plus both half widths, so the two sprites touch,
            // one pixel below the target's y.
            unit.setTarget(unit.posX, unit.posY, fighters[fieldNo].posX + fighters[fieldNo].width + unit.width + offset, fighters[fieldNo].posY + 1);
            inBattle = false;
            activeEffect = unit.sprite;
            actionFrame = 0;
        } else {
            // Kind 1 actions stay in place but still get a target point, used by the unit for the
            // strike.
            if (mapLayers3[unit.shape][this.attackChoice][0] == 1) {
                unit.targetX = fighters[fieldNo].posX + fighters[fieldNo].width + unit.width;
                unit.targetY = fighters[fieldNo].posY + 1;
            }
            unit.setFrame(this.attackChoice + 7);
            inBattle = true;
            activeEffect = unit.sprite;
            actionFrame = 0;
        }
        // Cleared for each new action so the hit is applied once per action.
        busy = false;
    }

    void menuKeyPressed(int key) {
        switch (key) {
            case -7:
                if (inCostumeChoose) {
                    inCostumeChoose = false;
                    break;
                }
                gameState = 7;
                break;
            case -6:
            case -5:
            case 53:
                if (currentPage < 3) {
                    // In town, fire and 5 switch between the two heroes on tabs 0 to 2; the left
                    // soft key does not.
                    if (exitRequested && key != -6) {
                        if (selectIndex == 0) {
                            selectIndex = 1;
                        } else {
                            selectIndex = 0;
                        }
                        if (currentPage == 1) {
                            showEquipInfo();
                            break;
                        }
                        if (currentPage == 2) {
                            scrollOffset = 0;
                            skillCursor = 0;
                            showSkillInfo();
                        }
                    }
                    break;
                }
                if (currentPage == 3) {
                    if (bagItems != null) {
                        int length = bagItems[0].length;
                        if (exitRequested) {
                            if (inCostumeChoose) {
                                inCostumeChoose = false;
                                useItem(bagItems[0][cursorY], 0);
                            } else if (itemTable[bagItems[0][cursorY]][0] != 3 && itemTable[bagItems[0][cursorY]][0] != 11) {
                                if (itemTable[bagItems[0][cursorY]][0] > 3 && itemTable[bagItems[0][cursorY]][0] < 9) {
                                    if (itemTable[bagItems[0][cursorY]][0] == 4 && (itemTable[bagItems[0][cursorY]][1] == 3 || itemTable[bagItems[0][cursorY]][1] == 4)) {
                                        useItem(bagItems[0][cursorY], 0);
                                    } else {
                                        inCostumeChoose = true;
                                        actorIndex = 0;
                                    }
                                }
                            } else {
                                useItem(bagItems[0][cursorY], 0);
                            }
                        } else {
                            actorIndex = 0;
                            useItem(bagItems[0][cursorY], 0);
                        }
                        // Using the last item can set bagItems to null, so it is tested again
                        // before indexing it.
                        if (bagItems == null) {
                            showItemInfo(-1, 114);
                            break;
                        }
                        // the item list shrank when the last piece was used up
                        if (length != bagItems[0].length) {
                            if (cursorY >= bagItems[0].length) {
                                cursorY = bagItems[0].length - 1;
                            }
                            if (scrollOffset != 0 && scrollOffset + 8 > bagItems[0].length) {
                                scrollOffset--;
                            }
                        }
                        showItemInfo(bagItems[0][cursorY], 114);
                    }
                    break;
                }
                // Only tab 5, the system list of seven entries, acts on fire here.
                if (currentPage == 4 || currentPage != 5) {
                    break;
                }
                switch (optionIndex) {
                    case 0:
                        gameState = 7;
                        break;
                    case 1:
                        saveSlot = 0;
                        lastStateId = gameState;
                        changeState(1);
                        break;
                    case 2:
                        lastStateId = gameState;
                        lastCursor = volume;
                        changeState(2);
                        break;
                    case 3:
                        lastStateId = gameState;
                        mainGame.selectedChapter = 0;
                        changeState(5);
                        break;
                    case 4:
                        baseLevel = 0;
                        killCount = 500;
                        lastStateId = gameState;
                        changeState(4);
                        break;
                    case 5:
                        baseLevel = 0;
                        killCount = 500;
                        lastStateId = gameState;
                        changeState(3);
                        break;
                    case 6:
                        flashTimer = 0;
                        changeState(0);
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case 54:
                // Tabs cannot change while an item use waits for confirmation.
                if (inCostumeChoose && currentPage == 3) {
                    break;
                }
                currentPage++;
                if (currentPage >= 6) {
                    currentPage = 0;
                }
                // Changing tab resets every cursor and the hero, so no index from one tab is used
                // in another.
                optionIndex = 0;
                skillCursor = 0;
                itemMenuIndex = 0;
                cursorY = 0;
                scrollOffset = 0;
                selectIndex = 0;
                inCostumeChoose = false;
                if (currentPage == 1) {
                    showEquipInfo();
                } else if (currentPage == 2) {
                    showSkillInfo();
                } else if (currentPage == 3) {
                    if (bagItems != null) {
                        showItemInfo(bagItems[0][cursorY], 114);
                    } else {
                        showItemInfo(-1, 114);
                    }
                }
                killCount = 500;
                break;
            case -3:
            case 52:
                if (inCostumeChoose && currentPage == 3) {
                    break;
                }
                currentPage--;
                if (currentPage < 0) {
                    currentPage = 5;
                }
                optionIndex = 0;
                skillCursor = 0;
                itemMenuIndex = 0;
                cursorY = 0;
                scrollOffset = 0;
                selectIndex = 0;
                inCostumeChoose = false;
                if (currentPage == 1) {
                    showEquipInfo();
                } else if (currentPage == 2) {
                    showSkillInfo();
                } else if (currentPage == 3) {
                    if (bagItems != null) {
                        showItemInfo(bagItems[0][cursorY], 114);
                    } else {
                        showItemInfo(-1, 114);
                    }
                }
                killCount = 500;
                break;
            case -2:
            case 56:
                if (currentPage == 1) {
                    itemMenuIndex++;
                    if (itemMenuIndex >= 2) {
                        itemMenuIndex = 0;
                    }
                    showEquipInfo();
                    break;
                }
                if (currentPage == 2) {
                    skillCursor++;
                    // The skill cursor stops at the last skill and the window shows 4 rows; the
                    // item list below shows 8.
                    if (skillCursor >= itemCounts[selectIndex]) {
                        skillCursor = itemCounts[selectIndex] - 1;
                    } else {
                        showSkillInfo();
                    }
                    if (skillCursor >= scrollOffset + 4) {
                        scrollOffset++;
                    }
                    break;
                }
                if (currentPage == 3) {
                    if (bagItems != null) {
                        if (inCostumeChoose) {
                            actorIndex++;
                            if (actorIndex > 1) {
                                actorIndex = 0;
                            }
                            break;
                        }
                        cursorY++;
                        if (cursorY >= bagItems[0].length) {
                            cursorY = bagItems[0].length - 1;
                        } else {
                            showItemInfo(bagItems[0][cursorY], 114);
                        }
                        if (cursorY >= scrollOffset + 8) {
                            scrollOffset++;
                        }
                    }
                    break;
                }
                if (currentPage == 4) {
                    // On tab 4 the keys only set a scroll speed; negative scrolls one way,
                    // positive the other.
                    dropChance = -4;
                    break;
                }
                if (currentPage == 5) {
                    optionIndex++;
                    if (optionIndex >= 7) {
                        optionIndex = 0;
                    }
                }
                break;
            case -1:
            case 50:
                if (currentPage == 1) {
                    itemMenuIndex--;
                    if (itemMenuIndex < 0) {
                        itemMenuIndex = 1;
                    }
                    showEquipInfo();
                    break;
                }
                if (currentPage == 2) {
                    skillCursor--;
                    if (skillCursor < 0) {
                        skillCursor = 0;
                    } else {
                        showSkillInfo();
                    }
                    if (scrollOffset > 0 && skillCursor < scrollOffset) {
                        scrollOffset--;
                    }
                    break;
                }
                if (currentPage == 3) {
                    if (bagItems != null) {
                        if (inCostumeChoose) {
                            actorIndex--;
                            if (actorIndex < 0) {
                                actorIndex = 1;
                            }
                            break;
                        }
                        cursorY--;
                        if (cursorY < 0) {
                            cursorY = 0;
                        } else {
                            showItemInfo(bagItems[0][cursorY], 114);
                        }
                        if (scrollOffset > 0 && cursorY < scrollOffset) {
                            scrollOffset--;
                        }
                    }
                    break;
                }
                if (currentPage == 4) {
                    dropChance = 4;
                    break;
                }
                if (currentPage == 5) {
                    optionIndex--;
                    if (optionIndex < 0) {
                        optionIndex = 6;
                    }
                }
                break;
            default:
                break;
        }
    }

    void showEquipInfo() {
        if (itemMenuIndex == 0) {
            // A weapon slot of -1 means none equipped; otherwise the name gets the refine name for
            // the hero's step.
            if (equipSlots[0][selectIndex] == -1) {
                hudPanel.setText("\u672a\u88c5\u5907\u6b66\u5668\uff01", 150, 0);
            } else {
                hudPanel.setText(new StringBuffer().append("\u3010").append(itemNames[equipSlots[0][selectIndex]]).append("\u00b7").append(qualityNames[equipSlots[2][selectIndex]])
                        .append("\u3011/").append(itemDescs[equipSlots[0][selectIndex]]).toString(), 150, 0);
            }
        } else if (itemMenuIndex == 1) {
            if (accessories[selectIndex] == -1) {
                hudPanel.setText("\u672a\u88c5\u5907\u62a4\u5177\uff01", 150, 0);
            } else {
                hudPanel.setText(new StringBuffer().append("\u3010").append(itemNames[accessories[selectIndex]]).append("\u3011/").append(itemDescs[accessories[selectIndex]])
                        .toString(), 150, 0);
            }
        }
        frameCounter = 500;
    }

    void showSkillInfo() {
        String s = new StringBuffer().append("\u3010").append(GameText.skillNames[selectIndex][skillCursor])
                .append("\u3011/\u57fa\u672c\u653b\u51fb\u7684").append(skillCursor + 1).append(".0~").append(skillCursor + 1)
                .append(".5").append("\u500d\u3002/").append("\u9700\u8981\u771f\u6c14").append(levelCaps[skillCursor]).append("%")
                .toString();
        hudPanel.setText(s, 150, 0);
        frameCounter = 500;
    }

    /**
     * Ids -1 show an empty-list text, which reads as unusable in states 8 and 12 and as unsellable
     * elsewhere. Ids 17 to 22 always show only name and description.
     */
    void showItemInfo(int item, int width) {
        if (item == -1) {
            if (gameState != 8 && gameState != 12) {
                hudPanel.setText("\u3010\u65e0\u53ef\u552e\u7269\u54c1\u3011", 114, 0);
            } else {
                hudPanel.setText("\u3010\u65e0\u53ef\u7528\u7269\u54c1\u3011", 114, 0);
            }
        } else if (item > 16 && item < 23) {
            hudPanel.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/").append(itemDescs[item]).toString(), width, 0);
        } else if (gameState != 8 && gameState != 12) {
            // Outside states 8 and 12 shop mode 0 shows the full price from column 5 and other
            // modes show half of it when selling, so an item priced 300 sells for 150; exchange
            // mode shows the item named by column 1 instead.
            if (mode == 0) {
                hudPanel.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/\u552e\u4ef7\uff1a")
                        .append(itemTable[item][5]).append("/").append(itemDescs[item]).toString(), width, 0);
            } else if (canExchange) {
                hudPanel.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/").append(itemDescs[item])
                        .append("/\u53ef\u6362\u53d6\u3010").append(itemNames[itemTable[item][1]]).append("\u3011").toString(), width, 0);
            } else {
                hudPanel.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/\u56de\u6536\u4ef7\uff1a")
                        .append(itemTable[item][5] / 2).append("/").append(itemDescs[item]).toString(), width, 0);
            }
        } else {
            hudPanel.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/").append(itemDescs[item]).toString(), width, 0);
        }
        frameCounter = 500;
    }

    /**
     * Adds a task id to the end of the task list, whose row 0 holds ids and row 1 a value that
     * starts at 0; -1 adds nothing.
     */
    void addTask(int currentTask) {
        // step records how far the method got, for the error log
        int step = 0;
        try {
            if (currentTask == -1) {
                return;
            }
            step = 1;
            this.cardCount = currentTask;
            try {
                showStatus(chatLines[dialogs2[6][this.cardCount]], 1, 17, true);
                mapLayer = new WrappedText(chatLines[dialogs2[6][currentTask]], font, 140, 0);
            } catch (Exception ex) {
                showStatus(new StringBuffer().append("\u5206\u914d\u4efb\u52a1\uff1a").append(currentTask).toString(), 1, 17, true);
                mapLayer = new WrappedText("\u5206\u914d\u4efb\u52a1\uff1a", font, 140, 0);
            }
            step = 2;
            killCount = 500;
            step = 3;
            if (flagTable == null) {
                flagTable = new int[2][1];
                flagTable[0][0] = currentTask;
                flagTable[1][0] = 0;
                return;
            }
            step = 3;
            // The list grows by one per task, copying both rows; no check stops the same id being
            // added twice.
            int[][] grown = new int[2][flagTable[0].length + 1];
            for (int k = 0; k < flagTable[0].length; k++) {
                grown[0][k] = flagTable[0][k];
                grown[1][k] = flagTable[1][k];
            }
            step = 5;
            grown[0][flagTable[0].length] = currentTask;
            flagTable = grown;
        } catch (Exception ex) {
            // Any failure is only logged with the step reached, so the list may stay unchanged.
            System.out.println(new StringBuffer().append("task_set_valueErro=").append(step).toString());
        }
    }

    void showStatus(String message, int messageStyle, int messageAnchor, boolean newLine) {
        this.dialogMode = messageStyle;
        this.messageAnchor = messageAnchor;
        // This compares references, so only the same empty-string object counts as an empty
        // message; a new line joins with $, otherwise with /.
        if (this.pendingText == "") {
            this.pendingText = message;
        } else if (newLine) {
            this.pendingText = new StringBuffer().append(this.pendingText).append("$").append(message).toString();
        } else {
            this.pendingText = new StringBuffer().append(this.pendingText).append("/").append(message).toString();
        }
    }
}
