import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
    boolean paused;
    BookReader mainGame;
    boolean finished2;
    boolean busy;
    boolean actionDone2;
    boolean ready;
    int baseLevel;
    int[] boostTable;
    int selectedIndex;
    Image backgroundImage3;
    Image fightBackground;
    int attackState;
    int currentPage;
    int enemyTotal;
    int[] itemCounts;
    int[] stageFlags;
    int frameCounter;
    int[] priceTable;
    int comboCount;
    int enemyCount2;
    Image backImage;
    Image arrowImage;
    Image buttonImage;
    FightCharactor hero;
    FightCharactor heroB;
    Sprite confirmPanel;
    FightCharactor[] fighters;
    int[][][] cellPositions;
    int cursorIndex;
    int cameraX;
    int cameraY;
    int counter;
    boolean hasEvent;
    boolean fightEffectShown;
    boolean fightMenuShown;
    boolean fightInputLocked;
    boolean binmapLoaded;
    boolean buyPending;
    boolean effectsFinished;
    Sprite activeEffect;
    int lastKey;
    boolean inBattle;
    boolean fightReady;
    int rowIndex;
    FightCharactor attacker;
    FightCharactor fightTarget;
    short actionTable[][];
    FightCharactor[] actors2;
    Sprite actorUis[];
    int closePosType;
    int openPosType;
    int actorCount3;
    int actorOrder[];
    Image iconImage2;
    Image bottomBanner2;
    Image bottomBanner;
    boolean fighting;
    boolean counterReady;
    boolean critical;
    Sprite emitterPool;
    Image digitImages[];
    int magicPoints;
    int gold;
    int[][] equipSlots;
    int[] accessories;
    int[] bonuses;
    TiledBackground camera;
    TiledBackground animPlayer;
    Actor hero2;
    Actor partner;
    Actor actors[];
    short[][] levelTable;
    short[][][] mapLayers1;
    short doorMap[][];
    short itemTable[][];
    short[][] mapIndexTable;
    short fenceMap[][];
    short[][] mapInfo;
    short tileData[][];
    short[][][] mapLayers3;
    short mapRewards[];
    short mapRewards2[][];
    short[][] mapDialogs;
    int currentMap;
    int gameState;
    int frameDelayMs;
    final int screenWidth;
    final int screenHeight2;
    int maxLevel;
    private int volume;

    /**
     * Runs after a fight action to see if every enemy is down. On a win it hands out exp, gold,
     * level-ups and skills, then applies this encounter's follow-up.
     */
    void checkBattleWin()
    {
        boolean flag = true;
        int goldGain = 0;
        int expGain = 0;
        // Slots 0 and 1 of fighters are the two heroes, so enemies start at index 2. Rewards come
        // from each enemy's maxTimer, whether or not it is down. For example, maxTimer 100 gives
        // 150 exp and 80 gold. Integer division truncates, so maxTimer 3 gives 4 exp and 2 gold.
        for(int i = 2; i < 2 + enemyCount2; i++)
        {
            expGain += (fighters[i].maxTimer * 15) / 10;
            goldGain += (fighters[i].maxTimer * 8) / 10;
            // One enemy with timer above 0 blocks the win, so no reward is handed out until all
            // are at 0 or below.
            if(fighters[i].timer > 0)
            {
                flag = false;
            }
        }

        if(flag)
        {
            fighting = true;
            showStatus("\u6218\u6597\u80DC\u5229\uFF01", 0, 17, false);
            if(hero.timer > 0)
            {
                hero.setFrame(7 + mapLayers3[0].length);
            }
            if(heroB.timer > 0)
            {
                heroB.setFrame(7 + mapLayers3[1].length);
            }
            // Column 1 of the fenceMap row is either -1 for no drops or a doorMap row whose
            // entries are each passed to acquireItem.
            if(fenceMap[comboCount][1] != -1)
            {
                for(int j = 0; j < doorMap[fenceMap[comboCount][1]].length; j++)
                {
                    acquireItem(doorMap[fenceMap[comboCount][1]][j], 2);
                }

            }
            hero2.exp += expGain;
            boolean heroLevelUp = false;
            // Only one level is gained per call, even if exp passes several thresholds. The level
            // is then clamped to maxLevel.
            if(hero2.exp >= hero2.nextExp)
            {
                heroLevelUp = true;
                hero2.level++;
                if(hero2.level > maxLevel)
                {
                    hero2.level = maxLevel;
                    hero2.updateStats();
                    showStatus("\u5434\u90AA\u5DF2\u6EE1\u7EA7", 0, 17, true);
                } else
                {
                    hero2.updateStats();
                    showStatus((new StringBuffer()).append("\u5434\u90AA\u5347\u81F3").append(hero2.level).append("\u7EA7").toString(), 0, 17, true);
                }
                // Copies the recalculated stats back onto the fight actor, so the rest of the
                // fight and the later copy-back in initStage use the new values.
                hero.timer = hero2.hp;
                hero.animIndex = hero2.mp;
                hero.maxTimer = hero2.maxHp;
                hero.intervalTicks = hero2.maxMp;
                // levelTable is indexed by level minus one. Column 6 is the skill count reached at
                // that level, and the message reads skillNames[0] with that count minus one.
                if(itemCounts[0] < levelTable[hero2.level - 1][6])
                {
                    itemCounts[0] = levelTable[hero2.level - 1][6];
                    showStatus((new StringBuffer()).append("\u9886\u609F#\u3010").append(GameText.skillNames[0][itemCounts[0] - 1]).append("\u3011#").toString(), 0, 17, false);
                }
            }
            partner.exp += expGain;
            if(partner.exp >= partner.nextExp)
            {
                partner.level++;
                if(partner.level > maxLevel)
                {
                    partner.level = maxLevel;
                    partner.updateStats();
                    showStatus("\u5C0F\u80D6\u5DF2\u6EE1\u7EA7", 0, 17, true);
                } else
                {
                    partner.updateStats();
                    // The last argument is the negation of heroLevelUp, so it differs depending on
                    // whether the hero already levelled up in this call.
                    showStatus((new StringBuffer()).append("\u5C0F\u80D6\u5347\u81F3").append(partner.level).append("\u7EA7").toString(), 0, 17, !heroLevelUp);
                    // The partner's second skill comes only from reaching level 5, and only if
                    // itemCounts[1] is still below 2.
                    if(partner.level >= 5 && itemCounts[1] < 2)
                    {
                        itemCounts[1] = 2;
                        showStatus((new StringBuffer()).append("\u9886\u609F#\u3010").append(GameText.skillNames[1][itemCounts[1] - 1]).append("\u3011#").toString(), 0, 17, false);
                    }
                }
                heroB.timer = partner.hp;
                heroB.animIndex = partner.mp;
                heroB.maxTimer = partner.maxHp;
                heroB.intervalTicks = partner.maxMp;
            }
            gold += goldGain;
            showStatus((new StringBuffer()).append("\u83B7\u5F97").append(goldGain).append("\u94B1").toString(), 0, 17, false);
            // Encounter 1 resets every actor of kind 1 to visible, still and hp 0.
            if(comboCount == 1)
            {
                for(int k = 0; k < actors.length; k++)
                {
                    if(actors[k].kind == 1)
                    {
                        actors[k].hidden = false;
                        actors[k].moving = false;
                        actors[k].hp = 0;
                    }
                }

            } else
            if(comboCount == 2 && ready)
            {
                toggleTrigger(30, true);
                for(int l = 0; l < actors.length; l++)
                {
                    // Only the first actor with id 56 is turned to match the hero's direction.
                    if(actors[l].id == 56)
                    {
                        actors[l].direction = hero2.direction;
                        break;
                    }
                }

                ready = false;
                endAction();
                enterScene(136);
                return;
            }
        }
    }

    /**
     * Leaves the fight. It copies fight results back to the units, then rebuilds the map layers
     * for currentMap.
     */
    void initStage()
    {
        hero2.hp = hero.timer;
        // A defeated character comes back with 1 hp instead of 0 or less.
        if(hero2.hp <= 0)
        {
            hero2.hp = 1;
        }
        hero2.mp = hero.animIndex;
        partner.hp = heroB.timer;
        if(partner.hp <= 0)
        {
            partner.hp = 1;
        }
        partner.mp = heroB.animIndex;
        // Fight images and actors are dropped before the map images load, so both sets are never
        // held at once.
        releaseStageResources();
        short index = mapIndexTable[currentMap][0];
        // mapInfo row columns 0 and 1 are shared by both layers. Columns 2 to 4 describe the base
        // layer, and columns 5 to 7 the cover layer and its data file.
        camera = new TiledBackground(XConnection.loadImage((new StringBuffer()).append("map/binmap_0_").append(mapInfo[index][2]).toString()), null, (short[][])null, mapInfo[index][0], mapInfo[index][1], mapInfo[index][3], mapInfo[index][4], this, true);
        animPlayer = new TiledBackground(XConnection.loadImage((new StringBuffer()).append("map/binmap_1_").append(mapInfo[index][5]).toString()), XConnection.loadShortArray2D((new StringBuffer()).append("/map/mapCoverData").append(mapInfo[index][5]).toString(), 0)[0], XConnection.loadShortArray2D((new StringBuffer()).append("/map/mapCoverData").append(mapInfo[index][5]).toString(), 1), mapInfo[index][0], mapInfo[index][1], mapInfo[index][6], mapInfo[index][7], this, false);
        // Both layers get the same base so they scroll together.
        camera.baseX = animPlayer.baseX = cameraX;
        camera.baseY = animPlayer.baseY = cameraY;
        // unlockFlags[7] is set to 0 only on this path out of a fight, not in reloadStage.
        unlockFlags[7] = 0;
        XConnection.loadByteArray2D("", -1);
    }

    /**
     * Rebuilds the map layers after an action fight. It keeps hero and partner stats, since those
     * fights never copy them back.
     */
    void reloadStage()
    {
        bottomBanner2 = null;
        bottomBanner = null;
        actors2 = null;
        actorUis = null;
        iconImage2 = null;
        fightReady = false;
        attacker = null;
        fightTarget = null;
        actorOrder2 = null;
        emitterPool = null;
        System.gc();
        short index = mapIndexTable[currentMap][0];
        camera = new TiledBackground(XConnection.loadImage((new StringBuffer()).append("map/binmap_0_").append(mapInfo[index][2]).toString()), null, (short[][])null, mapInfo[index][0], mapInfo[index][1], mapInfo[index][3], mapInfo[index][4], this, true);
        animPlayer = new TiledBackground(XConnection.loadImage((new StringBuffer()).append("map/binmap_1_").append(mapInfo[index][5]).toString()), XConnection.loadShortArray2D((new StringBuffer()).append("/map/mapCoverData").append(mapInfo[index][5]).toString(), 0)[0], XConnection.loadShortArray2D((new StringBuffer()).append("/map/mapCoverData").append(mapInfo[index][5]).toString(), 1), mapInfo[index][0], mapInfo[index][1], mapInfo[index][6], mapInfo[index][7], this, false);
        camera.baseX = animPlayer.baseX = cameraX;
        camera.baseY = animPlayer.baseY = cameraY;
        XConnection.loadByteArray2D("", -1);
    }

    void releaseStageResources()
    {
        digitImages = null;
        animPlayer = null;
        camera = null;
        buttonImage = null;
        arrowImage = null;
        backImage = null;
        heroB = null;
        hero = null;
        fighters = null;
        priceTable = null;
        emitterPool = null;
        confirmPanel = null;
        activeEffect = null;
        System.gc();
    }

    /**
     * Builds a turn-based fight from fenceMap[comboCount]. Any exception is caught and only
     * reported with ff, so a failure can leave fields half set up.
     */
    void enterFight()
    {
        // ff records the last step reached and is printed in the catch block.
        int ff = 0;
        try
        {
            stopMusic();
            System.gc();
            busy = false;
            binmapLoaded = false;
            effectsFinished = false;
            buyPending = false;
            actionDone2 = false;
            ready = false;
            battleOver = false;
            inBattle = false;
            hasEvent = false;
            fighting = false;
            counterReady = false;
            critical = false;
            fightInputLocked = false;
            animPlayer = null;
            camera = null;
            buttonImage = null;
            arrowImage = null;
            backImage = null;
            animPlayer = null;
            camera = null;
            fighters = null;
            emitterPool = null;
            backgroundImage3 = null;
            this.selectedIndex = -1;
            System.gc();
            // Column 2 of the fenceMap row picks the background, and screenWidth is part of the
            // file name.
            backImage = XConnection.loadImage((new StringBuffer()).append("binmap_fight_").append(fenceMap[comboCount][2]).append("_").append(screenWidth).toString());
            arrowImage = fightBackground;
            buttonImage = XConnection.loadImage("binfight_head1");
            // The portrait array is indexed by each enemy's shape, so shape must be below 50.
            digitImages = new Image[50];
            ff = 2;
            emitterPool = new Sprite(XConnection.loadImage("binfight_Ui"), mapRewards, mapDialogs, bombMap);

            System.gc();
            // fenceMap row layout: column 0 holds the enemy count, column 1 the drop list, column
            // 2 the background, and columns 3 onward the tileData index of each enemy. The count
            // must match the number of columns from 3 onward.
            enemyCount2 = fenceMap[comboCount][0];
            fighters = new FightCharactor[2 + enemyCount2];
            ff = 3;
            for(int i = 3; i < fenceMap[comboCount].length; i++)
            {
                ff = 301;
                short index = fenceMap[comboCount][i];
                ff = 302;
                // Enemies use cellPositions[enemyCount2 - 1]. The two heroes use
                // cellPositions[enemyCount2].
                fighters[2 + (i - 3)] = new FightCharactor(this, index, XConnection.loadImage((new StringBuffer()).append("fight_character/bin").append(tileData[index][0]).toString()), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[index][1]).toString(), 0)[0], XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[index][1]).toString(), 1), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[index][1]).toString(), 2), cellPositions[enemyCount2 - 1][2 + (i - 3)][0], cellPositions[enemyCount2 - 1][2 + (i - 3)][1]);
                ff = 31;
                digitImages[fighters[2 + (i - 3)].shape] = XConnection.loadImage((new StringBuffer()).append("binfight_head").append(fighters[2 + (i - 3)].shape).toString());
                ff = 32;
            }

            int index = 4;
            ff = 5;
            hero = new FightCharactor(this, 0, XConnection.loadImage((new StringBuffer()).append("fight_character/bin").append(tileData[0][0]).toString()), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[0][1]).toString(), 0)[0], XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[0][1]).toString(), 1), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[0][1]).toString(), 2), cellPositions[enemyCount2][0][0], cellPositions[enemyCount2][0][1]);
            fighters[0] = hero;
            hero.side = 0;
            ff = 6;
            heroB = new FightCharactor(this, 1, XConnection.loadImage((new StringBuffer()).append("fight_character/bin").append(tileData[1][0]).toString()), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[1][1]).toString(), 0)[0], XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[1][1]).toString(), 1), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[1][1]).toString(), 2), cellPositions[enemyCount2][1][0], cellPositions[enemyCount2][1][1]);
            fighters[1] = heroB;
            heroB.side = 0;
            ff = 71;
            hero.timer = hero2.hp;
            hero.maxTimer = hero2.maxHp;
            hero.animIndex = hero2.mp;
            hero.intervalTicks = hero2.maxMp;
            hero.phase = hero2.attack;
            ff = 72;
            // A weapon scales attack in tenths. For example, attack 40 with factor 15 gives 60.
            if(equipSlots[0][0] != -1)
            {
                hero.phase = (hero.phase * equipSlots[1][0]) / 10;
            }
            hero.dodgeChance = hero2.defense;
            if(accessories[0] != -1)
            {
                hero.dodgeChance += itemTable[accessories[0]][1];
            }
            // The starting delay and halfTime are half the bonus. For example, 7 gives 3.
            hero.agility = hero.baseAgility = bonuses[0] / 2;
            ff = 73;
            heroB.timer = partner.hp;
            heroB.maxTimer = partner.maxHp;
            heroB.animIndex = partner.mp;
            heroB.intervalTicks = partner.maxMp;
            heroB.phase = partner.attack;
            if(equipSlots[0][1] != -1)
            {
                heroB.phase = (heroB.phase * equipSlots[1][1]) / 10;
            }
            heroB.dodgeChance = partner.defense;
            if(accessories[1] != -1)
            {
                heroB.dodgeChance += itemTable[accessories[1]][1];
            }
            ff = 74;

            heroB.agility = heroB.baseAgility = bonuses[1] / 2;
            ff = 8;

            // priceTable starts as 0 to n-1 and is then reordered by sortTurnOrder. The fighters
            // array itself is never reordered.
            priceTable = new int[2 + enemyCount2];
            for(int i = 0; i < 2 + enemyCount2; i++)
            {
                priceTable[i] = i;
            }

            ff = 9;

            sortTurnOrder();
            if(volume != 0 && XConnection.flagChar)
            {
                playMusic(mapStateToSound(10));
                finished2 = true;
            }
            XConnection.loadByteArray2D("", -1);
            ff = 10;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("toFightErro=").append(ff).toString());
        }
    }

    // orders the fighters by their vertical position
    void sortTurnOrder()
    {
        // Exchange sort by ascending curY, so the topmost fighter comes first. Equal curY values
        // are not swapped.
        int order = 0;
        for(int i = 0; i < priceTable.length; i++)
        {
            for(int i2 = i + 1; i2 < priceTable.length; i2++)
            {
                if(fighters[priceTable[i2]].posY < fighters[priceTable[i]].posY)
                {
                    int temp = priceTable[i];
                    priceTable[i] = priceTable[i2];
                    priceTable[i2] = temp;
                }
            }

        }

    }

    /**
     * Builds the action fight from actionTable[comboCount]. Errors are caught and reported only
     * through ff.
     */
    void enterActionFight()
    {
        int ff = 0;
        try
        {
            stopMusic();
            System.gc();
            buttonImage = null;
            arrowImage = null;
            backImage = null;
            animPlayer = null;
            camera = null;
            fighters = null;
            emitterPool = null;
            backgroundImage3 = null;
            this.selectedIndex = -1;
            fightReady = false;
            attacker = null;
            fightTarget = null;
            actors2 = null;
            actorUis = null;
            actorOrder2 = null;
            iconImage2 = null;
            emitterPool = null;
            bottomBanner2 = null;
            bottomBanner = null;
            System.gc();

            iconImage2 = XConnection.loadImage((new StringBuffer()).append("binmap_fight_2_").append(screenWidth).toString());
            bottomBanner2 = XConnection.loadImage("binfight_head5");
            bottomBanner = XConnection.loadImage("binfight_head6");
            emitterPool = new Sprite(XConnection.loadImage("binfight_Ui"), mapRewards, mapDialogs, bombMap);

            ff = 2;
            openPosType = 0;
            closePosType = 0;

            // each actor entry takes six values
            for(int i = 0; i < actionTable[comboCount].length; i += 6)
            {
                // Entry value 0 counts toward openPosType, and any other value counts toward
                // closePosType.
                if(actionTable[comboCount][i] == 0)
                {
                    openPosType++;
                } else
                {
                    closePosType++;
                }
            }

            actorCount3 = openPosType + closePosType;
            enemyTotal = openPosType;
            enemyCount = closePosType;
            actors2 = new FightCharactor[actorCount3];
            // actorOrder and actorUis have two extra slots after the actors. These stay at their
            // own index because sortActors only covers the first actorCount3 entries.
            actorOrder2 = new int[actorCount3 + 2];
            actorUis = new Sprite[actorCount3 + 2];

            int positions[][] = (int[][])null;

            // Each row holds x,y pairs, so a row places up to four actors. The layout depends on
            // whether screenWidth is 240.
            if(screenWidth == 240)
            {
                positions = (new int[][] {
                    new int[] {
                        80, (screenHeight2 - 88) - 30, 32, screenHeight2 - 88, 80, (screenHeight2 - 88) + 30, 208, screenHeight2 - 88
                    }
                })
                ;
            } else
            {
                positions = (new int[][] {
                    new int[] {
                        60, (screenHeight2 - 74) - 30, 23, screenHeight2 - 74, 60, (screenHeight2 - 74) + 30, screenWidth - 30, screenHeight2 - 74
                    }
                })
                ;
            }

            for(int i = 0; i < actorCount3; i++)
            {
                // Entry layout: offset 0 is the level or side flag, 1 the tileData index, 2 the
                // speed divisor, and 3 the hp.
                short type = actionTable[comboCount][1 + (i * 6)];
                actors2[i] = new FightCharactor(this, type, XConnection.loadImage((new StringBuffer()).append("fight_character/bin").append(tileData[type][0]).toString()), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[type][1]).toString(), 0)[0], XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[type][1]).toString(), 1), XConnection.loadShortArray2D((new StringBuffer()).append("/fight_character/").append(tileData[type][1]).toString(), 2), positions[comboCount][0 + (i * 2)], positions[comboCount][1 + (i * 2)]);
                actors2[i].level = actionTable[comboCount][0 + (i * 6)];
                // The division is done before multiplying by 8. For example, attackState 500,
                // frameDelayMs 100 and divisor 2 give 50000/2000 = 25, then 200. Any quotient below 1
                // truncates to 0. A divisor of 0 throws and lands in the catch block.
                actors2[i].chargeSpeed = attackState * frameDelayMs / (actionTable[comboCount][2 + (i * 6)] * 1000) * 8;
                actors2[i].maxTimer = actors2[i].timer = actionTable[comboCount][3 + (i * 6)];
                actorOrder2[i] = i;
                actorUis[i] = actors2[i].sprite;
            }

            actorOrder2[actorCount3] = actorCount3;
            actorOrder2[1 + actorCount3] = 1 + actorCount3;

            sortActors();

            XConnection.loadByteArray2D("", -1);
            System.gc();
            if(volume != 0 && XConnection.flagChar)
            {
                playMusic(mapStateToSound(18));
                finished2 = true;
            }
            ff = 10;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("toActionFightErro=").append(ff).toString());
        }
    }

    void sortActors()
    {
        // Exchange sort of actorOrder by ascending sprite posY.
        for(int i = 0; i < actorCount3; i++)
        {
            for(int i2 = i + 1; i2 < actorCount3; i2++)
            {
                if(actorUis[actorOrder2[i]] == null || actorUis[actorOrder2[i2]].posY < actorUis[actorOrder2[i]].posY)
                {
                    int temp = actorOrder2[i2];
                    actorOrder2[i2] = actorOrder2[i];
                    actorOrder2[i] = temp;
                }
            }

        }

    }

    /**
     * Sets magicPoints from gameState. States 0, 1, 2 and 4 give 0, state 3 gives baseLevel, state
     * 5 gives the reader's mode less one (0 menu, 1 reading, 2 options), and state 8 gives
     * currentPage. Any other state leaves it unchanged.
     */
    void updateSkillIndex()
    {
        if(gameState == 0 || gameState == 1 || gameState == 2 || gameState == 4)
        {
            magicPoints = 0;
        } else
        if(gameState == 3)
        {
            magicPoints = baseLevel;
        } else
        if(gameState == 5)
        {
            magicPoints = mainGame.mode - 1;
        } else
        if(gameState == 8)
        {
            magicPoints = currentPage;
        }
    }

}
