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
    final int readyState;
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
    short[][][] actionTable;
    int helpPage;
    int[][] tasks;
    static Font font;
    Random random;
    final int screenHeight;
    final int centerX;
    int gameState;
    int previousState;
    int purchaseContext;
    final int screenWidth;
    String message;
    String[] taskTexts;
    boolean inTown;
    int maxLevel;
    private int lastSaveSlot;

    // Sends a purchase SMS on a background thread; smsStatus: 0 idle, 1 sent, 2 failed, 3 sending
    final void sendSms(String number, final String content) {
        final String addr = new StringBuffer().append("sms://").append(number).toString();
        new Thread(new Runnable() {
            public void run() {
                if (GameCanvas.this.smsSimulated) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {}
                    GameCanvas.this.smsStatus = 1;
                } else {
                    MessageConnection connection = null;
                    // Status 3 is set only on the real path; the simulated path goes straight from
                    // idle to sent after a half-second pause.
                    GameCanvas.this.smsStatus = 3;
                    try {
                        connection = (MessageConnection) Connector.open(addr);
                        if (connection != null) {
                            TextMessage message = (TextMessage) connection.newMessage("text");
                            ((Message) message).setAddress(addr);
                            message.setPayloadText(content);
                            connection.send(message);
                            GameCanvas.this.smsStatus = 1;
                        }
                    } catch (Exception ex) {
                        GameCanvas.this.smsStatus = 2;
                    }
                    // The connection is closed whether the send succeeded or threw, and a failure
                    // while closing is only logged so it cannot change smsStatus.
                    if (connection != null) {
                        try {
                            ((Connection) connection).close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (GameCanvas.this.smsStatus == 1) {
                    GameCanvas.this.smsSent++;
                    // A purchase may need several messages; the reward is granted only after
                    // smsTotal successful sends, and each success before that shows progress
                    // instead.
                    if (GameCanvas.this.smsSent < GameCanvas.this.smsTotal) {
                        GameCanvas.this.showSmsProgress(GameCanvas.this.smsTotal, GameCanvas.this.smsSent, false);
                    } else {
                        // purchaseIndex picks which product is granted, so it must not change
                        // while a send is in flight; passing true saves the purchase flags
                        // afterwards.
                        GameCanvas.this.grantPurchase(GameCanvas.this.purchaseItems[GameCanvas.this.purchaseIndex], true);
                        GameCanvas.this.purchaseCount++;
                        GameCanvas.this.purchaseText = new WrappedText("\u8d2d\u4e70\u6210\u529f\uff01/ #^_^\u53cb\u60c5\u63d0\u793a#/\u8bf7\u53ca\u65f6\u5b58\u76d8\uff0c\u4ee5\u4fbf\u4fdd\u5b58\u60a8\u7684\u8d2d\u4e70\u4fe1\u606f\uff01",
                                GameCanvas.font, GameCanvas.this.screenWidth - 20, 0);
                    }
                } else if (GameCanvas.this.smsStatus == 2) {
                    GameCanvas.this.showSmsProgress(GameCanvas.this.smsTotal, GameCanvas.this.smsSent, true);
                }
                // Status returns to idle after the result is handled, so a poll for 1 or 2 can
                // miss it; the outcome is carried by smsSent and the progress or purchase text
                // instead.
                GameCanvas.this.smsStatus = 0;
            }
        }).start();
    }

    /**
     * Applies a purchased product by id. Ids that reach the end of the switch are marked in
     * purchased and, when save is true, the flags are stored; ids that return early are never
     * recorded, so they can be bought again.
     */
    void grantPurchase(int id, boolean save) {
        switch (id) {
            case 0:
                saveRecord(recordSlot, 2);
                message = "";
                break;
            case 1:
                firstHero.level++;
                // Clamping before updateStats keeps the level inside levelTable; at maxLevel the
                // purchase only recomputes stats.
                if (firstHero.level > maxLevel) {
                    firstHero.level = maxLevel;
                }
                firstHero.updateStats();
                // Level rows are indexed level-1, so a hero at level 3 reads row 2; column 6 there
                // raises the first hero's skill count but never lowers it.
                if (skillCounts[0] < levelTable[firstHero.level - 1][6]) {
                    skillCounts[0] = levelTable[firstHero.level - 1][6];
                }
                secondHero.level++;
                if (secondHero.level > maxLevel) {
                    secondHero.level = maxLevel;
                    secondHero.updateStats();
                }
                secondHero.updateStats();
                // The second hero unlocks a second skill from level 5, and the count is only ever
                // raised to 2.
                if (secondHero.level >= 5 && skillCounts[1] < 2) {
                    skillCounts[1] = 2;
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
                if (purchaseContext == 7) {
                    firstHero.updateStats();
                    firstHero.setHp(firstHero.maxHp);
                } else {
                    firstUnit.hp = firstUnit.maxHp;
                    firstUnit.energy = firstUnit.maxEnergy;
                    firstUnit.setAction(0);
                    secondUnit.hp = secondUnit.maxHp;
                    secondUnit.energy = secondUnit.maxEnergy;
                    secondUnit.setAction(0);
                    needsHeal = false;
                }
                return;
            case 5:
                money += 2000;
                return;
            case 6:
                // Sets both heroes to their full skill counts, 6 and 2, whatever they had before.
                skillCounts[0] = 6;
                skillCounts[1] = 2;
                break;
            case 8:
                // refine the equipped weapons by one step
                if (weaponSlots[0][0] != -1 && weaponSlots[0][1] == -1) {
                    weaponSlots[2][0]++;
                    weaponSlots[1][0] = itemTable[weaponSlots[2][0] - 1 + 40][1];
                } else if (weaponSlots[0][0] == -1 && weaponSlots[0][1] != -1) {
                    weaponSlots[2][1]++;
                    weaponSlots[1][1] = itemTable[weaponSlots[2][1] - 1 + 40][1];
                } else if (weaponSlots[0][0] != -1 && weaponSlots[0][1] != -1) {
                    weaponSlots[2][0]++;
                    weaponSlots[1][0] = itemTable[weaponSlots[2][0] - 1 + 40][1];
                    weaponSlots[2][1]++;
                    weaponSlots[1][1] = itemTable[weaponSlots[2][1] - 1 + 40][1];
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
                money += 2000;
                break;
            default:
                return;
        }
        purchased[id] = 1;
        if (save) {
            XConnection.save(XConnection.encode(purchased), "daoMuXiaYuanDuanXin");
        }
    }

    void battleKeyPressed(int key) {
        // Input is taken only when no action is playing and at least one unit stands in the ready
        // state.
        if (!actionPending && (firstUnit.state == readyState || secondUnit.state == readyState)) {
            switch (key) {
                case -7:
                    if (dialogOpen) {
                        // Once the item dialog is confirmed or busy it ignores all keys until it
                        // is closed elsewhere.
                        if (!dialogConfirmed && !dialogBusy) {
                            dialogOpen = false;
                        }
                        break;
                    }
                    if (skillSelecting) {
                        skillSelecting = false;
                        if (activeFighter == 0) {
                            actionHint = "\u5434\u90aa\u884c\u52a8\u4e2d";
                            break;
                        }
                        actionHint = "\u5c0f\u80d6\u884c\u52a8\u4e2d";
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (dialogOpen) {
                        if (!dialogConfirmed && !dialogBusy) {
                            dialogConfirmed = true;
                            useItem(dialogItem, 0);
                            actionPending = true;
                        }
                        break;
                    }
                    if (skillSelecting) {
                        if (commandCursor == 1) {
                            // Skill cost is a percentage of max energy; with max energy 200 and a
                            // cost of 30 the skill needs 60, and that amount is spent only when
                            // the check passes.
                            if (fighters[activeFighter].energy < fighters[activeFighter].maxEnergy * skillCosts[skillIndex] / 100) {
                                showMessage("\u771f\u6c14\u4e0d\u8db3\uff01", 1, 17, true);
                                break;
                            }
                            fighters[activeFighter].energy -= fighters[activeFighter].maxEnergy * skillCosts[skillIndex] / 100;
                            startAction(fighters[activeFighter], skillIndex + 1);
                            actionPending = true;
                        }
                        break;
                    }
                    if (commandCursor == 0) {
                        // the last action of a fighter is its critical attack
                        if ((random.nextInt() >>> 1) % 100 < fighters[activeFighter].critRate) {
                            startAction(fighters[activeFighter], actionTable[activeFighter].length - 1);
                            criticalHit = true;
                        } else {
                            startAction(fighters[activeFighter], 0);
                            criticalHit = false;
                        }
                        actionPending = true;
                        break;
                    }
                    if (commandCursor == 1) {
                        skillSelecting = true;
                        skillIndex = 0;
                        hintX = -1000;
                        actionHint = new StringBuffer().append("\u3010").append(GameText.skillNames[activeFighter][skillIndex])
                                .append("\u3011\u57fa\u672c\u653b\u51fb\u7684").append(skillIndex + 1).append(".0~")
                                .append(skillIndex + 1).append(".5").append("\u500d\u3002").append("\u9700\u8981\u771f\u6c14")
                                .append(skillCosts[skillIndex]).append("%").toString();
                        break;
                    }
                    if (commandCursor == 2) {
                        gameState = 12;
                        selectTimer = 0;
                        // Entering the item list with no inventory leaves usableItems null and
                        // shows the empty-list text, so later code must test it for null.
                        if (inventory == null) {
                            usableItems = (int[][]) null;
                            showItemInfo(-1, 150);
                            break;
                        }
                        int count = 0;
                        for (int j = 0; j < inventory[0].length; j++) {
                            // Items of types 4 and 5 can be used in battle, and type 3 only above
                            // id 18; the same test runs twice, once to size the arrays and once to
                            // fill them.
                            if (itemTable[inventory[0][j]][0] == 4 || itemTable[inventory[0][j]][0] == 5
                                    || itemTable[inventory[0][j]][0] == 3 && inventory[0][j] > 18) {
                                count++;
                            }
                        }
                        if (count == 0) {
                            usableItems = (int[][]) null;
                            showItemInfo(-1, 150);
                            break;
                        }
                        usableItems = new int[2][count];
                        int next = 0;
                        for (int j = 0; j < inventory[0].length; j++) {
                            if (itemTable[inventory[0][j]][0] == 4 || itemTable[inventory[0][j]][0] == 5
                                    || itemTable[inventory[0][j]][0] == 3 && inventory[0][j] > 18) {
                                usableItems[0][next] = inventory[0][j];
                                usableItems[1][next++] = inventory[1][j];
                            }
                        }
                        // sort the usable items by id
                        for (int j = 0; j < usableItems[0].length; j++) {
                            for (int k = j + 1; k < usableItems[0].length; k++) {
                                if (usableItems[0][k] < usableItems[0][j]) {
                                    int id = usableItems[0][k];
                                    usableItems[0][k] = usableItems[0][j];
                                    usableItems[0][j] = id;
                                    int amount = usableItems[1][k];
                                    usableItems[1][k] = usableItems[1][j];
                                    usableItems[1][j] = amount;
                                }
                            }
                        }
                        showItemInfo(usableItems[0][0], 150);
                        break;
                    }
                    if (commandCursor == 3) {
                        selectTimer = 0;
                        shopMode = 0;
                        // The current state is kept so closing the shop can return to the battle.
                        returnState = gameState;
                        openShop(3);
                    }
                    break;
                case -2:
                case 56:
                    if (dialogOpen) {
                        if (!dialogConfirmed && !dialogBusy) {
                            dialogChoice++;
                            if (dialogChoice > 1) {
                                dialogChoice = 0;
                            }
                        }
                        break;
                    }
                    if (skillSelecting) {
                        if (commandCursor == 1) {
                            skillIndex++;
                            // Skill cursors wrap within the hero's current skill count, so
                            // skillIndex always indexes skillNames and skillCosts inside that
                            // count.
                            if (skillIndex >= skillCounts[activeFighter]) {
                                skillIndex = 0;
                            }
                            hintX = -1000;
                            actionHint = new StringBuffer().append("\u3010").append(GameText.skillNames[activeFighter][skillIndex])
                                    .append("\u3011\u57fa\u672c\u653b\u51fb\u7684").append(skillIndex + 1).append(".0~")
                                    .append(skillIndex + 1).append(".5").append("\u500d\u3002")
                                    .append("\u9700\u8981\u771f\u6c14").append(skillCosts[skillIndex]).append("%").toString();
                        }
                        break;
                    }
                    commandCursor++;
                    if (commandCursor >= battleCommands.length) {
                        commandCursor = 0;
                    }
                    break;
                case -1:
                case 50:
                    if (dialogOpen) {
                        if (!dialogConfirmed && !dialogBusy) {
                            dialogChoice--;
                            if (dialogChoice < 0) {
                                dialogChoice = 1;
                            }
                        }
                        break;
                    }
                    if (skillSelecting) {
                        if (commandCursor == 1) {
                            skillIndex--;
                            if (skillIndex < 0) {
                                skillIndex = skillCounts[activeFighter] - 1;
                            }
                            hintX = -1000;
                            actionHint = new StringBuffer().append("\u3010").append(GameText.skillNames[activeFighter][skillIndex])
                                    .append("\u3011\u57fa\u672c\u653b\u51fb\u7684").append(skillIndex + 1).append(".0~")
                                    .append(skillIndex + 1).append(".5").append("\u500d\u3002")
                                    .append("\u9700\u8981\u771f\u6c14").append(skillCosts[skillIndex]).append("%").toString();
                        }
                        break;
                    }
                    commandCursor--;
                    if (commandCursor < 0) {
                        commandCursor = battleCommands.length - 1;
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
        this.actionIndex = actionIndex;
        targetIndex = 2;
        if (actionTable[unit.type][this.actionIndex][0] == 2) {
            // the attacker first walks up to the target
            int offset = 0;
            // This one action of unit type 0 stops 40 pixels further back than the others.
            if (unit.type == 0 && this.actionIndex == 7) {
                offset = 40;
            }
            // The stop point is the target's x plus both half widths, so the two sprites touch,
            // one pixel below the target's y.
            unit.moveTo(unit.x, unit.y, fighters[targetIndex].x + fighters[targetIndex].halfWidth + unit.halfWidth + offset, fighters[targetIndex].y + 1);
            actsInPlace = false;
            currentAnimation = unit.animation;
            animationFrame = 0;
        } else {
            // Kind 1 actions stay in place but still get a target point, used by the unit for the
            // strike.
            if (actionTable[unit.type][this.actionIndex][0] == 1) {
                unit.targetX = fighters[targetIndex].x + fighters[targetIndex].halfWidth + unit.halfWidth;
                unit.targetY = fighters[targetIndex].y + 1;
            }
            unit.setAction(this.actionIndex + 7);
            actsInPlace = true;
            currentAnimation = unit.animation;
            animationFrame = 0;
        }
        // Cleared for each new action so the hit is applied once per action.
        hitDone = false;
    }

    void menuKeyPressed(int key) {
        switch (key) {
            case -7:
                if (confirmMode) {
                    confirmMode = false;
                    break;
                }
                gameState = 7;
                break;
            case -6:
            case -5:
            case 53:
                if (menuTab < 3) {
                    // In town, fire and 5 switch between the two heroes on tabs 0 to 2; the left
                    // soft key does not.
                    if (inTown && key != -6) {
                        if (menuHero == 0) {
                            menuHero = 1;
                        } else {
                            menuHero = 0;
                        }
                        if (menuTab == 1) {
                            showEquipInfo();
                            break;
                        }
                        if (menuTab == 2) {
                            listTop = 0;
                            skillCursor = 0;
                            showSkillInfo();
                        }
                    }
                    break;
                }
                if (menuTab == 3) {
                    if (inventory != null) {
                        int length = inventory[0].length;
                        if (inTown) {
                            if (confirmMode) {
                                confirmMode = false;
                                useItem(inventory[0][itemCursor], 0);
                            } else if (itemTable[inventory[0][itemCursor]][0] != 3 && itemTable[inventory[0][itemCursor]][0] != 11) {
                                if (itemTable[inventory[0][itemCursor]][0] > 3 && itemTable[inventory[0][itemCursor]][0] < 9) {
                                    if (itemTable[inventory[0][itemCursor]][0] == 4 && (itemTable[inventory[0][itemCursor]][1] == 3 || itemTable[inventory[0][itemCursor]][1] == 4)) {
                                        useItem(inventory[0][itemCursor], 0);
                                    } else {
                                        confirmMode = true;
                                        confirmChoice = 0;
                                    }
                                }
                            } else {
                                useItem(inventory[0][itemCursor], 0);
                            }
                        } else {
                            confirmChoice = 0;
                            useItem(inventory[0][itemCursor], 0);
                        }
                        // Using the last item can set inventory to null, so it is tested again
                        // before indexing it.
                        if (inventory == null) {
                            showItemInfo(-1, 114);
                            break;
                        }
                        // the item list shrank when the last piece was used up
                        if (length != inventory[0].length) {
                            if (itemCursor >= inventory[0].length) {
                                itemCursor = inventory[0].length - 1;
                            }
                            if (listTop != 0 && listTop + 8 > inventory[0].length) {
                                listTop--;
                            }
                        }
                        showItemInfo(inventory[0][itemCursor], 114);
                    }
                    break;
                }
                // Only tab 5, the system list of seven entries, acts on fire here.
                if (menuTab == 4 || menuTab != 5) {
                    break;
                }
                switch (systemCursor) {
                    case 0:
                        gameState = 7;
                        break;
                    case 1:
                        subMenuCursor = 0;
                        previousState = gameState;
                        openScreen(1);
                        break;
                    case 2:
                        previousState = gameState;
                        selectedSlot = lastSaveSlot;
                        openScreen(2);
                        break;
                    case 3:
                        previousState = gameState;
                        game.menuCursor = 0;
                        openScreen(5);
                        break;
                    case 4:
                        scrollOffset = 0;
                        infoTimer = 500;
                        previousState = gameState;
                        openScreen(4);
                        break;
                    case 5:
                        scrollOffset = 0;
                        infoTimer = 500;
                        previousState = gameState;
                        openScreen(3);
                        break;
                    case 6:
                        helpPage = 0;
                        openScreen(0);
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case 54:
                // Tabs cannot change while an item use waits for confirmation.
                if (confirmMode && menuTab == 3) {
                    break;
                }
                menuTab++;
                if (menuTab >= 6) {
                    menuTab = 0;
                }
                // Changing tab resets every cursor and the hero, so no index from one tab is used
                // in another.
                systemCursor = 0;
                skillCursor = 0;
                equipTab = 0;
                itemCursor = 0;
                listTop = 0;
                menuHero = 0;
                confirmMode = false;
                if (menuTab == 1) {
                    showEquipInfo();
                } else if (menuTab == 2) {
                    showSkillInfo();
                } else if (menuTab == 3) {
                    if (inventory != null) {
                        showItemInfo(inventory[0][itemCursor], 114);
                    } else {
                        showItemInfo(-1, 114);
                    }
                }
                infoTimer = 500;
                break;
            case -3:
            case 52:
                if (confirmMode && menuTab == 3) {
                    break;
                }
                menuTab--;
                if (menuTab < 0) {
                    menuTab = 5;
                }
                systemCursor = 0;
                skillCursor = 0;
                equipTab = 0;
                itemCursor = 0;
                listTop = 0;
                menuHero = 0;
                confirmMode = false;
                if (menuTab == 1) {
                    showEquipInfo();
                } else if (menuTab == 2) {
                    showSkillInfo();
                } else if (menuTab == 3) {
                    if (inventory != null) {
                        showItemInfo(inventory[0][itemCursor], 114);
                    } else {
                        showItemInfo(-1, 114);
                    }
                }
                infoTimer = 500;
                break;
            case -2:
            case 56:
                if (menuTab == 1) {
                    equipTab++;
                    if (equipTab >= 2) {
                        equipTab = 0;
                    }
                    showEquipInfo();
                    break;
                }
                if (menuTab == 2) {
                    skillCursor++;
                    // The skill cursor stops at the last skill and the window shows 4 rows; the
                    // item list below shows 8.
                    if (skillCursor >= skillCounts[menuHero]) {
                        skillCursor = skillCounts[menuHero] - 1;
                    } else {
                        showSkillInfo();
                    }
                    if (skillCursor >= listTop + 4) {
                        listTop++;
                    }
                    break;
                }
                if (menuTab == 3) {
                    if (inventory != null) {
                        if (confirmMode) {
                            confirmChoice++;
                            if (confirmChoice > 1) {
                                confirmChoice = 0;
                            }
                            break;
                        }
                        itemCursor++;
                        if (itemCursor >= inventory[0].length) {
                            itemCursor = inventory[0].length - 1;
                        } else {
                            showItemInfo(inventory[0][itemCursor], 114);
                        }
                        if (itemCursor >= listTop + 8) {
                            listTop++;
                        }
                    }
                    break;
                }
                if (menuTab == 4) {
                    // On tab 4 the keys only set a scroll speed; negative scrolls one way,
                    // positive the other.
                    scrollSpeed = -4;
                    break;
                }
                if (menuTab == 5) {
                    systemCursor++;
                    if (systemCursor >= 7) {
                        systemCursor = 0;
                    }
                }
                break;
            case -1:
            case 50:
                if (menuTab == 1) {
                    equipTab--;
                    if (equipTab < 0) {
                        equipTab = 1;
                    }
                    showEquipInfo();
                    break;
                }
                if (menuTab == 2) {
                    skillCursor--;
                    if (skillCursor < 0) {
                        skillCursor = 0;
                    } else {
                        showSkillInfo();
                    }
                    if (listTop > 0 && skillCursor < listTop) {
                        listTop--;
                    }
                    break;
                }
                if (menuTab == 3) {
                    if (inventory != null) {
                        if (confirmMode) {
                            confirmChoice--;
                            if (confirmChoice < 0) {
                                confirmChoice = 1;
                            }
                            break;
                        }
                        itemCursor--;
                        if (itemCursor < 0) {
                            itemCursor = 0;
                        } else {
                            showItemInfo(inventory[0][itemCursor], 114);
                        }
                        if (listTop > 0 && itemCursor < listTop) {
                            listTop--;
                        }
                    }
                    break;
                }
                if (menuTab == 4) {
                    scrollSpeed = 4;
                    break;
                }
                if (menuTab == 5) {
                    systemCursor--;
                    if (systemCursor < 0) {
                        systemCursor = 6;
                    }
                }
                break;
            default:
                break;
        }
    }

    void showEquipInfo() {
        if (equipTab == 0) {
            // A weapon slot of -1 means none equipped; otherwise the name gets the refine name for
            // the hero's step.
            if (weaponSlots[0][menuHero] == -1) {
                descText.setText("\u672a\u88c5\u5907\u6b66\u5668\uff01", 150, 0);
            } else {
                descText.setText(new StringBuffer().append("\u3010").append(itemNames[weaponSlots[0][menuHero]]).append("\u00b7").append(refineNames[weaponSlots[2][menuHero]])
                        .append("\u3011/").append(itemDescs[weaponSlots[0][menuHero]]).toString(), 150, 0);
            }
        } else if (equipTab == 1) {
            if (armorSlots[menuHero] == -1) {
                descText.setText("\u672a\u88c5\u5907\u62a4\u5177\uff01", 150, 0);
            } else {
                descText.setText(new StringBuffer().append("\u3010").append(itemNames[armorSlots[menuHero]]).append("\u3011/").append(itemDescs[armorSlots[menuHero]])
                        .toString(), 150, 0);
            }
        }
        descTimer = 500;
    }

    void showSkillInfo() {
        String s = new StringBuffer().append("\u3010").append(GameText.skillNames[menuHero][skillCursor])
                .append("\u3011/\u57fa\u672c\u653b\u51fb\u7684").append(skillCursor + 1).append(".0~").append(skillCursor + 1)
                .append(".5").append("\u500d\u3002/").append("\u9700\u8981\u771f\u6c14").append(skillCosts[skillCursor]).append("%")
                .toString();
        descText.setText(s, 150, 0);
        descTimer = 500;
    }

    /**
     * Ids -1 show an empty-list text, which reads as unusable in states 8 and 12 and as unsellable
     * elsewhere. Ids 17 to 22 always show only name and description.
     */
    void showItemInfo(int item, int width) {
        if (item == -1) {
            if (gameState != 8 && gameState != 12) {
                descText.setText("\u3010\u65e0\u53ef\u552e\u7269\u54c1\u3011", 114, 0);
            } else {
                descText.setText("\u3010\u65e0\u53ef\u7528\u7269\u54c1\u3011", 114, 0);
            }
        } else if (item > 16 && item < 23) {
            descText.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/").append(itemDescs[item]).toString(), width, 0);
        } else if (gameState != 8 && gameState != 12) {
            // Outside states 8 and 12 shop mode 0 shows the full price from column 5 and other
            // modes show half of it when selling, so an item priced 300 sells for 150; exchange
            // mode shows the item named by column 1 instead.
            if (shopMode == 0) {
                descText.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/\u552e\u4ef7\uff1a")
                        .append(itemTable[item][5]).append("/").append(itemDescs[item]).toString(), width, 0);
            } else if (exchangeMode) {
                descText.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/").append(itemDescs[item])
                        .append("/\u53ef\u6362\u53d6\u3010").append(itemNames[itemTable[item][1]]).append("\u3011").toString(), width, 0);
            } else {
                descText.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/\u56de\u6536\u4ef7\uff1a")
                        .append(itemTable[item][5] / 2).append("/").append(itemDescs[item]).toString(), width, 0);
            }
        } else {
            descText.setText(new StringBuffer().append("\u3010").append(itemNames[item]).append("\u3011/").append(itemDescs[item]).toString(), width, 0);
        }
        descTimer = 500;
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
            this.currentTask = currentTask;
            try {
                showMessage(taskTexts[storyTable[6][this.currentTask]], 1, 17, true);
                taskText = new WrappedText(taskTexts[storyTable[6][currentTask]], font, 140, 0);
            } catch (Exception ex) {
                showMessage(new StringBuffer().append("\u5206\u914d\u4efb\u52a1\uff1a").append(currentTask).toString(), 1, 17, true);
                taskText = new WrappedText("\u5206\u914d\u4efb\u52a1\uff1a", font, 140, 0);
            }
            step = 2;
            infoTimer = 500;
            step = 3;
            if (tasks == null) {
                tasks = new int[2][1];
                tasks[0][0] = currentTask;
                tasks[1][0] = 0;
                return;
            }
            step = 3;
            // The list grows by one per task, copying both rows; no check stops the same id being
            // added twice.
            int[][] grown = new int[2][tasks[0].length + 1];
            for (int k = 0; k < tasks[0].length; k++) {
                grown[0][k] = tasks[0][k];
                grown[1][k] = tasks[1][k];
            }
            step = 5;
            grown[0][tasks[0].length] = currentTask;
            tasks = grown;
        } catch (Exception ex) {
            // Any failure is only logged with the step reached, so the list may stay unchanged.
            System.out.println(new StringBuffer().append("task_set_valueErro=").append(step).toString());
        }
    }

    void showMessage(String message, int messageStyle, int messageAnchor, boolean newLine) {
        this.messageStyle = messageStyle;
        this.messageAnchor = messageAnchor;
        // This compares references, so only the same empty-string object counts as an empty
        // message; a new line joins with $, otherwise with /.
        if (this.message == "") {
            this.message = message;
        } else if (newLine) {
            this.message = new StringBuffer().append(this.message).append("$").append(message).toString();
        } else {
            this.message = new StringBuffer().append(this.message).append("/").append(message).toString();
        }
    }
}
