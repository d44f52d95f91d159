import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    private static final int ONE_GRID = 8;

    boolean running;
    int attackRange;
    int[] columnIds;
    int saveSlot;
    int layerOffset;
    WrappedText mapLayer;
    int defense;
    int mode;
    boolean hasItems;
    int textScrollX;
    int delayTicks;
    int charIndex;
    WrappedText[] headViews;
    int[] headTypes;
    Image longImage;
    WrappedText dialog;
    int dialogState;
    int dialogRow;
    int amount;
    int[] unlockFlags;
    int cursorY;
    int cursorIndex;
    int chapterFlag;
    Image arrowImage2;
    int chainCount;
    int expectedCode;
    int actionPhase;
    int actionParamA;
    int actionParamB;
    int countdown;
    boolean actionBusy;
    int doCount;
    int baseAttack;
    int camX;
    int camY;
    int camGoalX;
    int camGoalY;
    int currentSpot;
    Actor[] actorSubset;
    short[][] enemyMap;
    int[] luckTable;
    final int halfScreenW;
    final int halfHeight;
    int cameraX;
    int cameraY;
    boolean encounterWarned;
    int encounterId;
    int spawnX;
    int spawnY;
    int frameTick;
    int fadeStep3;
    int dropTimer;
    final int attackState;
    int counter;
    boolean fightReady;
    int rowIndex2;
    int colIndex;
    short[][][] animFrames2;
    boolean fightHit;
    boolean allHitsDone;
    FightCharactor attacker;
    FightCharactor fightTarget;
    FightCharactor[] actors2;
    int enemyTotal;
    int actorCount3;
    Image iconImage2;
    Sprite emitterPool;
    boolean actionDone;
    int hurtState;
    int iconId;
    int itemCount;
    boolean ended;
    TiledBackground camera;
    TiledBackground animPlayer;
    Actor hero2;
    Actor partner;
    Actor[] actors;
    int effectTimer;
    int[] actorOrder;
    short[][] tileRows;
    Sprite[] dialogPanels;
    int[][] actorTimers;
    int actorCount2;
    short[][][] mapLayers2;
    short[][][] fightTable;
    short[][] eventData;
    short[][] doorMap;
    short[][] bushMap;
    short[][] tileData;
    short[][][] mapLayers3;
    Graphics screenGraphics;
    int currentMap;
    boolean hidden;
    boolean actorsLocked;
    int cameraShift;
    int[][] flagTable;
    static Font font;
    final int screenWidth2;
    final int screenHeight;
    int gameState;
    final int screenWidth;
    final int screenHeight2;
    boolean hasSecondaryKey;
    String[] chatLines;
    boolean actionPending;
    Actor activePlayer;
    boolean exitRequested;
    boolean bonusGiven;

    void enterScene(final int plotId) {
        if (hero2.moving) {
            hero2.setFrame(hero2.direction);
        }
        activePlayer.resetState();

        actionBusy = false;
        actionPending = true;
        currentSpot = plotId;
        // Marking the spot done first keeps checkTriggers from firing the same event again while
        // it is running.
        eventData[currentSpot][5] = 1;

        if (plotId == 21) {
            exitRequested = true;
        } else if (plotId == 8) {
            fillTiles((byte) 0, 8, 11, 18, 22);
        } else if (plotId == 75) {
            fillTiles((byte) 0, 44, 46, 39, 43);
        } else if (plotId == 89) {
            fillTiles((byte) 0, 36, 38, 13, 16);
        } else if (plotId == 129) {
            toggleTrigger(28, true);
        }

        camX = cameraX;
        camY = cameraY;

        if (eventData[plotId][6] == 5) {
            for (int index = 0; index < actors.length; index++) {
                if (actors[index].id == eventData[plotId][10]) {
                    activePlayer = actors[index];
                    break;
                }
            }
        }

        // Column 7 picks the camera target: 0 keeps the current view, 1 centres on the grid cell
        // in columns 8 and 9 (cell centre is cell * 8 + 4, so cell 5 gives pixel 44), and other
        // values follow column 6.
        if (eventData[plotId][7] == 0) {
            camGoalX = cameraX;
            camGoalY = cameraY;
        } else if (eventData[plotId][7] == 1) {
            centerCamera(eventData[plotId][8] * ONE_GRID + 4, eventData[plotId][9] * ONE_GRID + 4);
            camGoalX = cameraX;
            camGoalY = cameraY;
            // centerCamera writes cameraX and cameraY directly, so the goal is copied out and the
            // live camera restored; smoothCamera then eases from camX/camY toward the goal.
            cameraX = camX;
            cameraY = camY;
        } else if (eventData[plotId][6] == 0) {
            if (eventData[plotId][11] != -1 || eventData[plotId][7] == 3) {
                for (int index = 0; index < actors.length; index++) {
                    if (actors[index].id == eventData[plotId][11]) {
                        activePlayer = actors[index];
                        break;
                    }
                }
            }
            centerCamera(activePlayer.posX, activePlayer.posY);
            camGoalX = cameraX;
            camGoalY = cameraY;
            cameraX = camX;
            cameraY = camY;
        } else {
            if (eventData[plotId][6] == 1) {
                for (int index = 0; index < actors.length; index++) {
                    if (actors[index].id == eventData[plotId][11]) {
                        activePlayer = actors[index];
                        break;
                    }
                }
                centerCamera(activePlayer.posX, activePlayer.posY);
                camGoalX = cameraX;
                camGoalY = cameraY;
                cameraX = camX;
                cameraY = camY;
                // This return skips the type-10 setup below, which only applies to type 10.
                return;
            }

            if (eventData[plotId][6] == 3 || eventData[plotId][6] == 4) {
                centerCamera(partner.posX, partner.posY);
                camGoalX = cameraX;
                camGoalY = cameraY;
                cameraX = camX;
                cameraY = camY;
            } else if (eventData[plotId][6] == 5) {
                centerCamera(activePlayer.posX, activePlayer.posY);
                camGoalX = cameraX;
                camGoalY = cameraY;
                cameraX = camX;
                cameraY = camY;
            } else if (eventData[plotId][6] == 10) {
                if (eventData[plotId][14] != -1) {
                    if (eventData[plotId][14] != -2) {
                        for (int index = 0; index < actors.length; index++) {
                            if (actors[index].id == eventData[plotId][14]) {
                                centerCamera(actors[index].posX, actors[index].posY);
                                camGoalX = cameraX;
                                camGoalY = cameraY;
                                // Unlike the other branches, this one moves camX/camY to the goal
                                // and leaves cameraX/cameraY centred, so the view jumps instead of
                                // easing.
                                camX = camGoalX;
                                camY = camGoalY;
                                break;
                            }
                        }
                    } else {
                        centerCamera(activePlayer.posX, activePlayer.posY);
                        camGoalX = cameraX;
                        camGoalY = cameraY;
                        cameraX = camX;
                        cameraY = camY;
                    }
                }

                actionPhase = 0;
                actionParamA = eventData[plotId][12];
                actionParamB = eventData[plotId][13];
            }
        }
    }

    void beginAction() {
        int step = 0;
        try {
            actionBusy = true;

            if (eventData[currentSpot][6] == 0) {
                step = 1;
                int count = 0;

                for (int index = 0; index < actors.length; index++) {
                    // An actor is counted once even if its id appears in several rows of the fight
                    // group, thanks to the break.
                    for (int index2 = 0; index2 < fightTable[eventData[currentSpot][10]].length; index2++) {
                        if (actors[index].id != fightTable[eventData[currentSpot][10]][index2][0]) {
                            continue;
                        }
                        count++;
                        break;
                    }
                }

                step = 11;
                if (count != fightTable[eventData[currentSpot][10]].length) {
                }

                // Both passes use the same matching order, so enemyMap, luckTable and actorSubset
                // stay index-aligned with each other; count may be smaller than the group size
                // when some listed ids are absent from the map.
                enemyMap = new short[count][];
                luckTable = new int[count];
                actorSubset = new Actor[count];
                step = 12;

                int filled = 0;
                for (int index = 0; index < actors.length; index++) {
                    for (int index2 = 0; index2 < fightTable[eventData[currentSpot][10]].length; index2++) {
                        if (actors[index].id != fightTable[eventData[currentSpot][10]][index2][0]) {
                            continue;
                        }
                        actorSubset[filled] = actors[index];
                        enemyMap[filled] = fightTable[eventData[currentSpot][10]][index2];
                        luckTable[filled] = 2;
                        filled++;
                        break;
                    }
                }

                step = 13;
            } else if (eventData[currentSpot][6] == 1) {
                step = 2;
                hurtState = 0;
                hero2.event = null;
                loadText(eventData[currentSpot][10]);

                if (currentSpot == 11 && chapterFlag == -1) {
                    // Looks for the first wrapped line containing the character U+6740 and records
                    // that line's range[3] in chapterFlag; only done once, while chapterFlag is
                    // still -1.
                    for (int index = 0; index < headViews[0].wrappedCount; index++) {
                        boolean found = false;
                        int[] range = (int[]) headViews[0].wrappedLines.elementAt(index);
                        String text = headViews[0].text.substring(range[0], range[0] + range[1]);

                        for (int index2 = 0; index2 < text.length(); index2++) {
                            if (text.charAt(index2) != '\u6740') { // 杀
                                continue;
                            }
                            chapterFlag = range[3];
                            found = true;
                            break;
                        }

                        if (found) {
                            break;
                        }
                    }
                }

                step = 21;
            } else if (eventData[currentSpot][6] == 2) {
                step = 3;
                changeState(7);
                step = 31;
            } else if (eventData[currentSpot][6] == 3) {
                step = 4;
                activePlayer = partner;
                partner.carrying = true;
                // Target position for the partner is the hero's position offset by the grid cells
                // in columns 11 and 12, e.g. offset 2 gives hero.posX + 16.
                doCount = hero2.posX + eventData[currentSpot][11] * ONE_GRID;
                baseAttack = hero2.posY + eventData[currentSpot][12] * ONE_GRID;
                step = 41;
            } else if (eventData[currentSpot][6] == 4) {
                step = 5;
                activePlayer = partner;
                doCount = hero2.posX;
                baseAttack = hero2.posY;
            } else if (eventData[currentSpot][6] == 5) {
                step = 6;

                for (int index = 0; index < actors.length; index++) {
                    if (actors[index].id != eventData[currentSpot][10] || eventData[currentSpot][11] >= actors[index].sprite.frames.length) {
                        continue;
                    }
                    actors[index].setFrame(eventData[currentSpot][11]);
                }

                // A frame index past the sprite's frame table is not a frame; in that case column
                // 12 is used as a countdown instead.
                if (eventData[currentSpot][11] < activePlayer.sprite.frames.length) {
                    countdown = 0;
                    activePlayer.setFrame(eventData[currentSpot][11]);
                } else {
                    countdown = eventData[currentSpot][12];
                }

                step = 61;
            } else if (eventData[currentSpot][6] == 10) {
                actionPhase = 0;
                if (eventData[currentSpot][12] == -1) {
                    showStatus(chatLines[eventData[currentSpot][10]], 0, 0, false);
                }

                step = 61;
            }

            step = 7;
        } catch (Exception ex) {
            // step records how far the action got, so the log shows which branch failed;
            // exceptions are swallowed and the game keeps running.
            System.out.println(new StringBuffer().append("action_start_erro=").append(step).toString());
            System.out.println(new StringBuffer().append("erroInfo=").append(ex.toString()).toString());
        }
    }

    void endAction() {
        int step = 0;
        try {
            actionPhase = 0;
            actorsLocked = false;
            actionPending = false;

            if (eventData[currentSpot][6] == 2) {
                dropTimer = eventData[currentSpot][11];
                spawnX = eventData[currentSpot][12];
                spawnY = eventData[currentSpot][13];
                encounterId = eventData[currentSpot][14];

                // A drop timer of -1 means an immediate teleport: the hero is placed at the centre
                // of the spawn cell and both layers snap to the new camera with no easing.
                if (dropTimer == -1) {
                    hero2.posX = spawnX * ONE_GRID + 4;
                    hero2.posY = spawnY * ONE_GRID + 4;
                    hero2.setFrame(encounterId);
                    centerCamera(hero2.posX, hero2.posY);
                    camera.baseX = animPlayer.baseX = cameraX;
                    camera.baseY = animPlayer.baseY = cameraY;
                    updateVisibleActors();
                }
            } else if (eventData[currentSpot][6] == 3 || eventData[currentSpot][6] == 4) {
                if (eventData[currentSpot][6] == 4) {
                    partner.carrying = false;
                }

                partner.resetState();
                hero2.setFrame(eventData[currentSpot][13]);
                partner.setFrame(eventData[currentSpot][14]);
            } else if (eventData[currentSpot][6] == 5) {
                activePlayer.setFrame(eventData[currentSpot][21]);
            }

            // This early return leaves the task, item, trigger and follow-up event steps below
            // unapplied until the dialog path resumes them.
            if (XConnection.flagElse && currentSpot == 11 && unlockFlags[15] == 0) {
                changeState(16);
                dialogRow = 0;
                itemCount = 0;
                cursorY = 12;
                amount = 1;
                showItemDialog(amount, dialogRow, false);
                dialog.alertColor = 16711680;
                dialogState = 3;
                return;
            }

            step = 1;
            // Columns 16 to 21 hold task, item lists (doorMap rows, -1 for none), trigger and
            // final frame applied when an event ends.
            finishTask(eventData[currentSpot][16]);
            step = 2;
            addTask(eventData[currentSpot][17]);
            step = 3;
            if (eventData[currentSpot][18] != -1) {
                for (int index = 0; index < doorMap[eventData[currentSpot][18]].length; index++) {
                    acquireItem(doorMap[eventData[currentSpot][18]][index], 2);
                }
            }

            step = 4;
            if (eventData[currentSpot][19] != -1) {
                for (int index = 0; index < doorMap[eventData[currentSpot][19]].length; index++) {
                    useItem(doorMap[eventData[currentSpot][19]][index], 2);
                }
            }

            step = 411;
            if (eventData[currentSpot][21] != -1) {
                activePlayer.setFrame(eventData[currentSpot][21]);
            }

            step = 5;
            // Column 20 is passed to toggleTrigger without a -1 check.
            toggleTrigger(eventData[currentSpot][20], true);

            if (currentSpot == 145) {
                toggleTrigger(31, true);
            }

            if (eventData[currentSpot][20] == 22) {
                toggleTrigger(24, true);
                toggleTrigger(25, true);

                for (int index = 0; index < actors.length; index++) {
                    if (actors[index].state != 1) {
                        continue;
                    }

                    actors[index].state = 128;
                    actors[index].walkStep = 0;
                    actors[index].setFrame(52);
                }
            }

            step = 6;
            activePlayer = hero2;
            step = 61;
            camX = cameraX;
            camY = cameraY;
            step = 62;
            centerCamera(activePlayer.posX, activePlayer.posY);
            step = 63;
            camGoalX = cameraX;
            camGoalY = cameraY;
            step = 64;
            cameraX = camX;
            cameraY = camY;

            step = 65;
            step = 7;
            if (eventData[currentSpot][15] != -1) {
                // Column 15 chains the next event id, so event sequences run back to back;
                // endAction may therefore recurse through enterScene.
                enterScene(eventData[currentSpot][15]);
            }

            step = 8;
            if (currentSpot == 107) {
                // Finishing event 107 also marks event 106 done so it cannot fire afterwards.
                eventData[106][5] = 1;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("action_end_err=").append(step).toString());
            System.out.println(ex.toString());
        }
    }

    /**
     * Camera offsets are negative world shifts, clamped so the view never shows past the map
     * edges; e.g. with halfScreenW 88, px 100 gives cameraX -12. Does nothing when no map is
     * loaded.
     */
    void centerCamera(int px, int py) {
        if (camera == null) {
            return;
        }

        if (px <= halfScreenW) {
            cameraX = 0;
        } else if (px >= camera.originX - (screenWidth - halfScreenW)) {
            cameraX = screenWidth - camera.originX;
        } else {
            cameraX = -(px - halfScreenW);
        }

        if (py <= halfHeight) {
            cameraY = 0;
        } else if (py >= camera.originY - (screenHeight2 - halfHeight)) {
            cameraY = screenHeight2 - camera.originY;
        } else {
            cameraY = -(py - halfHeight);
        }
    }

    void smoothCamera() {
        int dx = camGoalX - camX;
        int dy = camGoalY - camY;

        // Gaps under 2 pixels snap to the goal, since halving would otherwise stall at a 1-pixel
        // gap (1 >> 1 is 0).
        if (Math.abs(dx) < 2) {
            camX = camGoalX;
        }
        if (Math.abs(dy) < 2) {
            camY = camGoalY;
        }

        if (camX < camGoalX) {
            // Moves half the remaining gap each call, e.g. a gap of 40 closes as 20, 10, 5, 2, 1.
            camX += camGoalX - camX >> 1;
        } else if (camX > camGoalX) {
            camX -= camX - camGoalX >> 1;
        }

        if (camY < camGoalY) {
            camY += camGoalY - camY >> 1;
        } else if (camY > camGoalY) {
            camY -= camY - camGoalY >> 1;
        }
    }

    void updateVisibleActors() {
        boolean busy = false;
        effectTimer = 0;

        for (int index = 0; index < actors.length; index++) {
            // Actors in states 1 or 10, or state 11 unless kind is 3, switch the hero to the
            // alternate frame set via hasSecondaryKey.
            if (actors[index].state == 1 || actors[index].state == 10 || actors[index].state == 11 && actors[index].kind != 3) {
                busy = true;
            }

            // Actors off screen by more than their sprite size are left out of actorOrder;
            // effectTimer ends up as the count of drawn actors.
            if (actors[index].posY + camera.baseY <= 0 || actors[index].posY + camera.baseY >= screenHeight2 + actors[index].spriteHeight || actors[index].posX + camera.baseX <= -actors[index].spriteWidth || actors[index].posX + camera.baseX >= screenWidth + actors[index].spriteWidth) {
                continue;
            }

            actorOrder[effectTimer] = index;
            effectTimer++;
        }

        if (actionPending && eventData[currentSpot][6] > 5 && eventData[currentSpot][6] < 10) {
            busy = true;
        }

        // The hero frame is reset only when the mode flips, so its animation is not restarted
        // every frame.
        if (busy != hasSecondaryKey) {
            hasSecondaryKey = busy;
            hero2.setFrame(hero2.direction);
        }

        // Prioritised actors first, the rest ordered by y so nearer ones draw later
        for (int index = 0; index < effectTimer; index++) {
            for (int index2 = index; index2 < effectTimer; index2++) {
                if (!actors[actorOrder[index2]].priority && (actors[actorOrder[index]].priority || actors[actorOrder[index2]].posY >= actors[actorOrder[index]].posY)) {
                    continue;
                }
                int temp = actorOrder[index];
                actorOrder[index] = actorOrder[index2];
                actorOrder[index2] = temp;
            }
        }
    }

    void checkTriggers() {
        for (int index = 0; index < eventData.length; index++) {
            // A trigger fires only on the current map while its done flag (col 5) is 0; kind (col
            // 4) above 1 means a horizontal strip on row col 2 spanning col 3 tiles from col 1,
            // otherwise a vertical strip on column col 1 from row col 2 to col 2 + col 3
            // inclusive. Positions are pixels shifted by 3, i.e. divided by ONE_GRID.
            if (eventData[index][0] != currentMap || eventData[index][5] != 0 || (eventData[index][4] <= 1 || hero2.posY >> 3 != eventData[index][2] || hero2.posX >> 3 < eventData[index][1] || hero2.posX >> 3 >= eventData[index][1] + eventData[index][3]) && (eventData[index][4] >= 2 || hero2.posX >> 3 != eventData[index][1] || hero2.posY >> 3 < eventData[index][2] || hero2.posY >> 3 > eventData[index][2] + eventData[index][3])) {
                continue;
            }

            // Column 22 of -1 means no flag is required; otherwise the trigger waits until
            // flagTable holds that flag id with value 1, and with no flagTable nothing fires this
            // frame.
            if (eventData[index][22] == -1) {
                enterScene(index);
                return;
            }

            if (flagTable == null) {
                return;
            }

            for (int index2 = 0; index2 < flagTable[0].length; index2++) {
                if (flagTable[0][index2] != eventData[index][22] || flagTable[1][index2] != 1) {
                    continue;
                }
                enterScene(index);
                return;
            }
        }
    }

    void loadText(int sel) {
        hasItems = false;
        cursorIndex = 0;
        iconId = 7;
        actionDone = false;
        mode = 0;
        animStep = -screenWidth - 1;
        delayTicks = 0;
        charIndex = 0;
        headViews = XConnection.buildTextRows(chatLines[sel], font, screenWidth - 10, 1)[0];
        headTypes = new int[headViews.length];

        for (int index = 0; index < headViews.length; index++) {
            // Each wrapped row starts with a capital letter coding its speaker type, 'A' becoming
            // 0.
            headTypes[index] = headViews[index].text.charAt(0) - 65;
        }

        chainCount = 6;
        expectedCode = 6;
        gameState = 9;
    }

    void checkEncounters() {
        if (actionPending) {
            return;
        }

        boolean found = false;
        for (int index = 0; index < bushMap.length; index++) {
            if (hero2.direction != bushMap[index][7] || bushMap[index][0] != currentMap) {
                continue;
            }

            // Encounter zones are two tiles deep: direction above 1 spans two columns and col 3
            // rows, otherwise col 3 columns and two rows. The hero must also face direction col 7.
            int tileX = hero2.posX / 8;
            int tileY = hero2.posY / 8;
            if (bushMap[index][7] <= 1 || tileX < bushMap[index][1] || tileX >= bushMap[index][1] + 2 || tileY < bushMap[index][2] || tileY >= bushMap[index][2] + bushMap[index][3]) {
                if (bushMap[index][7] >= 2 || tileX < bushMap[index][1] || tileX >= bushMap[index][1] + bushMap[index][3] || tileY < bushMap[index][2] || tileY >= bushMap[index][2] + 2) {
                    continue;
                }
            }

            found = true;
            boolean ok = false;

            if (bushMap[index][8] == -1) {
                ok = true;
            } else if (flagTable != null) {
                for (int index2 = 0; index2 < flagTable[0].length; index2++) {
                    if (flagTable[0][index2] != bushMap[index][8] || flagTable[1][index2] != 1) {
                        continue;
                    }
                    ok = true;
                    break;
                }
            }

            if (ok) {
                encounterId = bushMap[index][9];
                spawnX = bushMap[index][5];
                spawnY = bushMap[index][6];
                dropTimer = bushMap[index][4];
                changeState(7);
                break;
            }

            // The refusal message is shown once per visit; encounterWarned resets only after the
            // hero leaves every matching zone.
            if (!encounterWarned) {
                showStatus("\u529e\u5b8c\u6b63\u4e8b\u518d\u53bb\u5427!", 0, 0, true); // 办完正事再去吧!
                encounterWarned = true;
                hero2.resetState();
            }
        }

        if (!found) {
            encounterWarned = false;
        }
    }

    void updateMovers() {
        // Movers step 12 pixels per axis per call and are clamped so they land exactly on the
        // target.
        int speed = 12;

        for (int index = 0; index < actorCount2; index++) {
            if (actorTimers[index][0] != 1) {
                continue;
            }

            if (actorTimers[index][1] < actorTimers[index][3]) {
                actorTimers[index][1] += speed;
                if (actorTimers[index][1] > actorTimers[index][3]) {
                    actorTimers[index][1] = actorTimers[index][3];
                }
            } else if (actorTimers[index][1] > actorTimers[index][3]) {
                actorTimers[index][1] -= speed;
                if (actorTimers[index][1] < actorTimers[index][3]) {
                    actorTimers[index][1] = actorTimers[index][3];
                }
            }

            if (actorTimers[index][2] < actorTimers[index][4]) {
                actorTimers[index][2] += speed;
                if (actorTimers[index][2] > actorTimers[index][4]) {
                    actorTimers[index][2] = actorTimers[index][4];
                }
            } else if (actorTimers[index][2] > actorTimers[index][4]) {
                actorTimers[index][2] -= speed;
                if (actorTimers[index][2] < actorTimers[index][4]) {
                    actorTimers[index][2] = actorTimers[index][4];
                }
            }

            // A mover that drifts more than 32 pixels off screen is freed at once and its owner
            // marked not busy.
            if (actorTimers[index][1] + camera.baseX < -32 || actorTimers[index][1] + camera.baseX > screenWidth + 32 || actorTimers[index][2] + camera.baseY < -32 || actorTimers[index][2] + camera.baseY > screenHeight2 + 32) {
                actorTimers[index][0] = 0;
                if (actorTimers[index][6] != -1) {
                    actors[actorTimers[index][6]].busy = false;
                }
            } else {
                if (actorTimers[index][1] == actorTimers[index][3] && actorTimers[index][2] == actorTimers[index][4]) {
                    actorTimers[index][5]++;
                }

                // After 8 frames parked at the target the slot is freed; a carrying owner switches
                // to frame 12 + direction, while waiting it uses 8 + direction.
                if (actorTimers[index][5] >= 8) {
                    actorTimers[index][0] = 0;
                    if (actorTimers[index][6] != -1 && actors[actorTimers[index][6]].carrying) {
                        actors[actorTimers[index][6]].setFrame(12 + actors[actorTimers[index][6]].direction);
                        actors[actorTimers[index][6]].walkStep = 0;
                    }
                } else if (actorTimers[index][5] > 0 && actorTimers[index][6] != -1 && actors[actorTimers[index][6]].carrying) {
                    actors[actorTimers[index][6]].setFrame(8 + actors[actorTimers[index][6]].direction);
                }

                dialogPanels[index].nextFrame();
            }
        }
    }

    boolean isInRect(int px, int py, int left, int top, int right, int bottom) {
        // Bounds are exclusive: a point on any edge is outside.
        if (px <= left || px >= right || py <= top || py >= bottom) {
            return false;
        } else {
            return true;
        }
    }

    void addMover(int x, int y, int targetX, int targetY, int owner) {
        // If every slot is in use the request is silently dropped.
        for (int index = 0; index < actorCount2; index++) {
            if (actorTimers[index][0] != 0) {
                continue;
            }

            actorTimers[index][0] = 1;
            actorTimers[index][1] = x;
            actorTimers[index][2] = y;
            actorTimers[index][3] = targetX;
            actorTimers[index][4] = targetY;
            actorTimers[index][5] = 0;
            actorTimers[index][6] = owner;
            break;
        }
    }

    void runFight() {
        int step = 0;

        try {
            emitterPool.nextFrame();

            for (int index = 0; index < actorCount3; index++) {
                actors2[index].update();
                // Only living actors whose progress equals attackState start an attack; while one
                // attack is running (fightReady) the skill effect is advanced instead.
                if (actors2[index].timer <= 0 || actors2[index].progress != attackState) {
                    continue;
                }

                step = 1;
                if (fightReady) {
                    updateSkillEffect();
                } else {
                    step = 2;
                    attacker = actors2[index];
                    // tickCount cycles through the attacker's maxFrame attack patterns in turn.
                    rowIndex2 = attacker.actionIndex++ % attacker.actionCount;
                    colIndex = animFrames2[attacker.shape][rowIndex2][0];
                    step = 3;

                    if (attacker.level == 0) {
                        // Level 0 attackers always hit the last fighter; colIndex 3 targets
                        // fighter 0.
                        fightTarget = actors2[actorCount3 - 1];
                    } else {
                        int target = 0;
                        if (colIndex == 3) {
                            fightTarget = actors2[0];
                        } else {
                            // Cycle to the next target that is still alive
                            while (true) {
                                // This loop never ends if no fighter in the first enemyTotal slots
                                // has timer above 0.
                                target = attacker.targetIndex++ % enemyTotal;
                                if (actors2[target].timer > 0) {
                                    break;
                                }
                            }

                            fightTarget = actors2[target];
                        }

                        if (colIndex == 0) {
                            // Pattern 0 is a melee move: the attacker is placed just beside the
                            // target.
                            attacker.sprite.posX = fightTarget.sprite.posX + fightTarget.height + attacker.height;
                            attacker.sprite.posY = fightTarget.sprite.posY + 1;
                        }
                    }

                    step = 4;
                    attacker.setFrame(7 + rowIndex2);
                    fightHit = false;
                    allHitsDone = false;
                    fightReady = true;
                }
            }

            sortActors();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("runActinFightErro=").append(step).toString());
        }
    }

}
