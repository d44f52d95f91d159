import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends Canvas implements Runnable {
    boolean running;
    Image logoImage;
    Sprite leftText;
    Sprite centerText;
    Sprite bagPanel;
    boolean finished2;
    boolean paused;
    int prevState;
    int mapOffsetX;
    int[] columnIds;
    int animFrame2;
    int animTarget;
    int fallOffset;
    int layerOffset;
    final int bottomY;
    int fallTimer;
    final int cellHeight2;
    int frame;
    boolean isTouchEnabled;
    boolean finished;
    final int altWidth;
    int dialogHeight;
    final int dialogTextWidth;
    int damageTotal;
    WrappedText[] dialogs;
    int dialogIndex;
    boolean isFlying;
    int frameCounter;
    WrappedText mapLayer;
    final int lineHeight;
    int animStep;
    final int boxHeight;
    final int borderWidth;
    Image backBuffer;
    Image longImage;
    WrappedText bossSprite;
    int pageIndex2;
    int caseIndex;
    WrappedText dialog;
    int dialogState;
    int dialogRow;
    int amount;
    int cursorY;
    int lastKey2;
    boolean debugFlag;
    int bossPhase;
    boolean fading;
    boolean finished3;
    final int fadeStep2;
    int chapterFlag;
    int fightState;
    int dialogOffset;
    int fadeDelay;
    int expectedCode;
    int chainCount;
    int actionPhase;
    int countdown;
    boolean actionBusy;
    int doCount;
    int baseAttack;
    int camX;
    int camY;
    int camGoalX;
    int camGoalY;
    int currentSpot;
    Actor[] actorSubset; short[][] enemyMap; int[] luckTable;
    int cameraX;
    int cameraY;
    int encounterId;
    int spawnX;
    int spawnY;
    int frameTick;
    int fadeStep3;
    int dropTimer;
    boolean hasEvent;
    boolean bossDefeated;
    boolean inBattle;
    boolean fighting;
    int dataSize;
    int hintIndex;
    Player musicPlayer;
    int itemCount;
    boolean ended;
    int dialogMode;
    boolean isSubmitted;
    TiledBackground camera;
    TiledBackground animPlayer;
    Actor hero2;
    Actor partner;
    Actor[] actors;
    short[][] tileRows;
    short[][][] mapLayers2;
    short[][] eventData;
    short[][] chestMap;
    short[][] tileData; short[][][] mapLayers3;
    Image backBuffer2;
    Graphics screenGraphics;
    int currentMap;
    int frameCount;
    boolean isPressed;
    int fogDensity;
    int progressMax;
    Image darkImage;
    Image comicLogo;
    boolean isShowingLogo;
    boolean hidden;
    boolean backRequested;
    boolean backHandled;
    boolean isCreditPage;
    boolean endingActive;
    boolean idleActive;
    boolean inLogo;
    int frameDelay;
    boolean isLoaded;
    long startTime;
    boolean fadeFinished;
    boolean cutsceneMode;
    boolean actorsLocked;
    WrappedText board;
    int boardScrollY;
    int cameraShift;
    static Font font;
    Thread animThread;
    Random random;
    int cooldown;
    final int screenWidth2;
    final int screenHeight;
    int gameState;
    int normalSpeed;
    int frameDelayMs;
    final int screenWidth;
    final int screenHeight2;
    boolean hasSecondaryKey;
    String pendingText;
    String[] chatLines;
    boolean actionPending;
    Actor activePlayer;
    int flagTotal;
    Sprite arrowRenderer;
    String dialogText;
    int messageOffset; Image failImage;
    int introInterval;
    int colSpacing;
    int failCount;
    int dropCount;
    Player player;
    private int volume;

    // Fade-in/fade-out step; at full fade the pending state change is applied.
    final void updateFade() {
        // The pending switch to prevState runs only once bossPhase has reached the full value of
        // 15 while fading is set, so it happens at the midpoint between fading out and fading back
        // in, while the screen is fully covered.
        if (fading && bossPhase >= 15) {
            if (prevState == 0) {
                // prevState 0 walks a fixed chain of logo pages: hidden, then backRequested,
                // backHandled, isCreditPage, endingActive, and finally idleActive. Each pass
                // clears one flag and sets the next, so every fade moves exactly one page forward.
                if (XConnection.flagH && hidden) {
                    // Once the animated logo is done, its sprites and sound player are dropped and
                    // the player is closed before System.gc(), so the memory is free before the
                    // menu loads.
                    logoImage = null;
                    bagPanel = null;
                    centerText = null;
                    leftText = null;
                    if (musicPlayer != null) {
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                    System.gc();
                    hidden = false;
                    idleActive = true;
                    fadeFinished = true;
                } else if (backRequested) {
                    backRequested = false;
                    backHandled = true;
                } else if (backHandled) {
                    backHandled = false;
                    this.isCreditPage = true;
                } else if (isCreditPage) {
                    isCreditPage = false;
                    endingActive = true;
                } else if (endingActive) {
                    endingActive = false;
                    idleActive = true;
                    // Music starts only when volume is nonzero and XConnection.flagChar is set.
                    // finished2 records that a track was started.
                    if (volume != 0 && XConnection.flagChar) {
                        playMusic(mapStateToSound(0));
                        finished2 = true;
                    }
                } else if (idleActive && !fadeFinished) {
                    fadeFinished = true;
                }
            } else if (prevState == 7) {
                // This branch leaves a cutscene only after updateCutscene has set finished3. It
                // rebuilds the visible actor list and drops the cutscene images.
                if (cutsceneMode && gameState == 7 && finished3) {
                    updateVisibleActors();
                    backBuffer = null;
                    failImage = null;
                    cutsceneMode = false;
                } else if (gameState == 7 && actionPending && eventData[currentSpot][6] == 2) {
                    if (actorsLocked) {
                        if (!cutsceneMode) {
                            if (eventData[currentSpot][11] != -1) {
                                endAction();
                            }
                            actorsLocked = false;
                        }
                    } else if (eventData[currentSpot][8] == -1) {
                        // When column 8 is -1, the event shows scrolling text taken from chatLines
                        // at index column 10. The text starts just above the bottom edge, at
                        // screenHeight2 - cameraShift - 28.
                        board = new WrappedText(chatLines[eventData[currentSpot][10]], font, screenWidth - borderWidth * 2, 0);
                        cameraShift = 20;
                        fightState = 0;
                        boardScrollY = screenHeight2 - cameraShift - 28;
                        actorsLocked = true;
                    } else {
                        // Otherwise columns 11 to 14 hold the target map, the tile position and
                        // the facing. When dropTimer is -1 the hero stays on the same map and is
                        // placed at the centre of the tile, for example tile (3,5) gives pixel
                        // (28,44).
                        dropTimer = eventData[currentSpot][11];
                        spawnX = eventData[currentSpot][12];
                        spawnY = eventData[currentSpot][13];
                        encounterId = eventData[currentSpot][14];
                        if (dropTimer == -1) {
                            hero2.posX = spawnX * 8 + 4;
                            hero2.posY = spawnY * 8 + 4;
                            hero2.setDirection(encounterId);
                            centerCamera(hero2.posX, hero2.posY);
                            // Both tiled layers must share the camera origin, or the two layers
                            // would be drawn out of step.
                            camera.baseX = animPlayer.baseX = cameraX;
                            camera.baseY = animPlayer.baseY = cameraY;
                            updateVisibleActors();
                        }
                    }
                } else if (gameState == 10) {
                    // The repaint and serviceRepaints pair flushes a frame before the slow stage
                    // load blocks this thread.
                    stopMusic();
                    repaint();
                    serviceRepaints();
                    initStage();
                    if (volume != 0 && XConnection.flagChar) {
                        playMusic(mapStateToSound(prevState));//载入关卡背景音乐
                        finished2 = true;
                    }
                } else if (gameState == 18) {
                    stopMusic();
                    repaint();
                    serviceRepaints();
                    reloadStage();
                    if (volume != 0 && XConnection.flagChar) {
                        playMusic(mapStateToSound(prevState));//载入关卡背景音乐
                        finished2 = true;
                    }
                }
                // A map change sets isPressed and loads the new map here; resetLevel clears that
                // flag once the map is loaded.
                if (dropTimer != -1 && currentMap != dropTimer) {
                    isPressed = true;
                    currentMap = dropTimer;
                    resetLevel();
                }
            } else if (prevState != 10) {
                if (prevState == 14) {
                    if (screenWidth == 240) {
                        bossSprite = new WrappedText(chatLines[150], font, screenWidth - 30, 0);
                    } else {
                        bossSprite = new WrappedText(chatLines[150], font, screenWidth - 10, 0);
                    }
                } else if (prevState == 13) {
                    // The shift by >>> 1 clears the sign bit, so the modulo is never negative and
                    // introInterval stays between 32 and 81.
                    introInterval = (random.nextInt() >>> 1) % 50 + 32;
                    failCount = 0;
                    colSpacing = 0;
                    dropCount = 7;
                    animPlayer = null;
                    camera = null;
                    // Both layers are released and the garbage collector is run before the fail
                    // images load, so the two sets of images are never held at the same time.
                    releaseStageResources();
                    System.gc();
                    if (!XConnection.flagX) {
                        backBuffer = XConnection.loadImage("binfail_" + screenWidth);
                        if (screenWidth == 240) {
                            failImage = XConnection.loadImage("binfail_1_" + screenWidth);
                        } else {
                            failImage = backBuffer;
                        }
                    }
                    longImage = XConnection.loadImage("binfail_font_" + screenWidth);
                } else if (endingActive) {
                    screenGraphics.setClip(0, 0, backBuffer2.getWidth(), backBuffer2.getHeight());
                }
            }
            // The new state is set and drawn before the fade-in starts, so the first lighter frame
            // already shows it.
            gameState = prevState;
            drawState(screenGraphics, prevState);
        }
        // bossPhase counts from 0 to 15 in steps of fadeStep2 while darkening, then back to 0
        // while lightening. When it reaches 0, the fade ends and the screen is unpaused.
        if (!fading) {
            if (bossPhase >= 15) {
                fading = true;
                // A cutscene that was waiting in state 6 is released into state 7 once the screen
                // is fully dark.
                if (gameState == 6 && cutsceneMode) {
                    gameState = 7;
                    paused = false;
                    frameCount = 0;
                }
            } else {
                bossPhase += fadeStep2;
                if (bossPhase >= 15)
                    bossPhase = 15;
            }
        } else {
            bossPhase -= fadeStep2;
            if (bossPhase <= 0) {
                bossPhase = 0;
                fading = false;
                paused = false;
                frameCount = 0;
                // After fade-in, type 2 events that are not showing a board, and actions started
                // from state 10 or 18 (recorded in mapOffsetX), are finished here.
                if (gameState == 7 && actionPending) {
                    if (!actorsLocked && eventData[currentSpot][6] == 2) {
                        endAction();
                    }
                    if (mapOffsetX == 10 || mapOffsetX == 18) {
                        endAction();
                    }
                }
            }
        }
    }

    void updateLogo() {
        if (timerStarted) {
            if (XConnection.flagH) {
                if (isShowingLogo) {
                    if (!isLoaded) {
                        leftText = new Sprite(XConnection.loadImage("binlogo_G"), XConnection.loadShortArray2D("/data_logo_G", 0)[0],
                                XConnection.loadShortArray2D("/data_logo_G", 2), XConnection.loadShortArray2D("/data_logo_G", 3));
                        centerText = new Sprite(leftText.image, leftText.partData, leftText.frameParts, leftText.frames);
                        bagPanel = new Sprite(leftText.image, leftText.partData, leftText.frameParts, leftText.frames);
                        try {
                            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound.amr"), "audio/amr");
                            musicPlayer.realize();
                            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(60);
                            musicPlayer.prefetch();
                        } catch (Exception ex) {
                            System.out.println("初始化LOGO声音错误");
                        }
                        // The argument -22 + 122 evaluates to 100.
                        initMenuScreen(-22 + 122);
                    }
                    // Each logo page stays for at least frameDelay ms, and it does not advance
                    // until its resources have loaded.
                    if ((System.currentTimeMillis() - startTime) > frameDelay &&
                            isLoaded) {
                        changeState(gameState);
                        startTime = System.currentTimeMillis();
                    }
                } else if (hidden) {
                    leftText.nextFrame();
                    centerText.nextFrame();
                    bagPanel.nextFrame();
                    // logo animation timeline, in ticks after the first frames
                    int base = 10;
                    if (frameCount == 1) {
                        centerText.setFrame(9);
                    } else if (frameCount == base + 1) {
                        frameDelayMs = 10;
                        centerText.setFrame(2);
                    } else if (frameCount == base + 6) {
                        centerText.setFrame(1);
                    } else if (frameCount == base + 11) {
                        bagPanel.setFrame(1);
                    } else if (frameCount == base + 17) {
                        leftText.setFrame(1);
                    } else if (frameCount == base + 19) {
                        centerText.setFrame(3);
                    } else if (frameCount == base + 25) {
                        leftText.setFrame(5);
                        centerText.setFrame(4);
                    } else if (frameCount == base + 31) {
                        leftText.setFrame(6);
                        bagPanel.setFrame(7);
                    } else if (frameCount == base + 34) {
                        bagPanel.setFrame(8);
                    } else if (frameCount == base + 80) {
                        frameDelayMs = speedHigh;
                        changeState(gameState);
                    }
                }
            } else {
                if (this.backRequested) {
                    // The image is loaded lazily and the page waits for it, so a failed load keeps
                    // this page from advancing.
                    if (darkImage == null)
                        darkImage = XConnection.loadImageRaw("logo_sp_" + screenWidth + ".png");
                    if ((System.currentTimeMillis() - startTime) > frameDelay &&
                            darkImage != null) {
                        changeState(gameState);
                        startTime = System.currentTimeMillis();
                    }
                } else if (this.backHandled) {
                    if (comicLogo == null) {
                        initMenuScreen(1);
                        comicLogo = XConnection.loadImage("binlogo_cp");
                    }
                    if ((System.currentTimeMillis() - startTime) > frameDelay &&
                            comicLogo != null) {
                        changeState(gameState);
                        startTime = System.currentTimeMillis();
                    }
                } else if (this.isCreditPage) {
                    if (!isLoaded)
                        initMenuScreen(2);
                    if ((System.currentTimeMillis() - startTime) > frameDelay &&
                            isLoaded) {
                        changeState(gameState);
                    }
                }
            }
        }
    }

    void updateVolume() {
        int oldVolume = volume;
        volume += cooldown;
        // the level 10 is skipped in both directions
        if (volume == 10) {
            if (cooldown == 10)
                volume = 20;
            else
            if (cooldown == -10)
                volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        } else
        if (volume <= 0) {
            volume = 0;
        }
        if (volume != oldVolume && player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        }
    }

    // Starts the loading thread, which loads the pending map while the progress bar runs.
    void startThread() {
        isPressed = true;
        animThread = new GameCanvasThread(this);
        animThread.start();
    }

    // Body of the loading thread: loads the map of the new or loaded game.
    void threadBody() {
        resetLevel();
    }

    void updateLoading() {
        if (animThread == null) {
            startThread();
        }
        frameDelayMs = 20;
        // The progress bar advances by one per frame. While a map load is pending, it is held 20
        // short of progressMax, and it reaches state 7 only after isPressed clears.
        if (progressMax > fogDensity) {
            fogDensity += 1;
            if (isPressed && fogDensity >= progressMax - 20) {
                fogDensity = progressMax - 20;
            }
        } else if (!isPressed) {
            changeState(7);
            frameDelayMs = speedHigh;
            animThread = null;
        }
        System.gc();
    }

    void updateScroll() {
        // cx records the last step that was reached, for the error message below.
        int cx = 0;
        try {
            for (int j = actors.length - 1; j >= 0; j--)
                actors[j].update();
            cx = 1;
            if (animStep < 0) {
                cx = 2;
                if (animStep < -screenWidth) {
                    animStep = -screenWidth;
                } else {
                    // animStep halves towards 0 and snaps to 0 once it is above -10. For example,
                    // -40 goes to -20, then to -10, then to 0.
                    animStep -= animStep / 2;
                    if (animStep > -10)
                        animStep = 0;
                }
                cx = 3;
            } else {
                cx = 4;
                if (expectedCode > chainCount) {
                    expectedCode -= 4;
                    if (expectedCode - chainCount <= 0) {
                        expectedCode = chainCount;
                        if (currentSpot == 11) {
                            // At spot 11, the text row that is now at the top, computed from the
                            // scroll offset, starts the fight when it equals chapterFlag.
                            int line = (-expectedCode) / lineHeight + 2;
                            if (chapterFlag == line) {
                                initFight();
                            }
                        }
                    }
                }
                cx = 5;
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("runDialogErro=").append(cx).toString());
        }
    }

    void updateGame() {
        int number = 0;
        try {
            // animFrame2 counts down a transition. At 1 it enters the fight, choosing by
            // animTarget, and at 0 or below it switches to animTarget. Normal updates are skipped
            // meanwhile.
            if (animFrame2 != 0) {
                animFrame2--;
                if (animFrame2 == 1) {
                    if (animTarget == 10)
                        enterFight();
                    else
                        enterActionFight();
                    return;
                }
                if (animFrame2 <= 0)
                    gameState = animTarget;
                return;
            }
            if (cutsceneMode) {
                updateCutscene();
                if (!finished3) {
                    return;
                }
            }

            number = 100;
            activePlayer.update();
            number = 11;
            // Levels are sampled before the units update, so a level-up during this frame can be
            // detected and announced.
            int sub1 = hero2.level;
            int sub2 = partner.level;
            for (int i = actors.length - 1; i >= 0; i--) {
                if (actors[i] != activePlayer)
                    actors[i].update();
            }
            boolean sub = false;
            if (hero2.level != sub1) {
                sub = true;
                dialogText = "吴邪升至 " + hero2.level + "级";
                messageOffset = 0;
            }
            if (partner.level != sub2) {
                messageOffset = 0;
                if (sub) {
                    dialogText = dialogText + "，小胖升至" + partner.level + "级";
                } else {
                    dialogText = "小胖升至 " + partner.level + "级";
                }
            }
            // These compare by reference against the literal "", which works only because each
            // clear assigns that same literal. The banner moves one step per frame up to 10, then
            // two steps per frame until 50, when it is cleared.
            if (dialogText != "" && messageOffset < 50) {
                if (messageOffset < 10) {
                    messageOffset++;
                } else {
                    messageOffset += 2;
                }
                if (messageOffset >= 50) {
                    dialogText = "";
                }
            }
            number = 2;
            // Scripted movement runs only while no dialog text is pending and the game is unpaused
            // in state 7. Otherwise the camera follows the active player once it has arrived.
            if (actionPending && pendingText == "" && gameState == 7 && !paused) {
                updateMonsters();
            } else if (camX == camGoalX && camY == camGoalY) {
                if (!actionPending)
                    centerCamera(activePlayer.posX, activePlayer.posY);
            } else {
                smoothCamera();
                cameraX = camX;
                cameraY = camY;
            }
            number = 3;
            camera.baseX = animPlayer.baseX = cameraX;
            camera.baseY = animPlayer.baseY = cameraY;
            number = 4;
            updateMovers();
            number = 5;
            updateVisibleActors();
            number = 6;
            checkTriggers();
            number = 7;
            checkEncounters();
            if (hasSecondaryKey) {
                // The side panel eases in towards 0 while the secondary key is held and eases out
                // to -56 when it is released, snapping at the ends.
                if (frame < 0) {
                    frame += -frame / 2;
                    if (frame >= -5)
                        frame = 0;
                }
            } else {
                if (frame > -56) {
                    frame -= (56 + frame) / 2;
                    if (frame <= -50)
                        frame = -56;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("runErro=").append(number).toString());
            System.out.println(e.toString());
            System.out.println(debugFlag);
        }
    }

    void updateCutscene() {
        // The text first drops one row at a time, 4 px per frame, with an 8-tick pause at each row
        // boundary. Once at bottomY it scrolls upward instead. A 16-tick final pause ends the
        // cutscene.
        if (layerOffset < bottomY)
        {
            if (fallTimer == 0) {
                layerOffset += 4;
                if ((layerOffset % cellHeight2) == 0)
                {
                    fallTimer = 8;
                    if (layerOffset >= board.rowCount * cellHeight2)
                        fallTimer = 16;
                }
            } else {
                fallTimer--;
                if (fallTimer == 0 && layerOffset >= board.rowCount * cellHeight2) {
                    finished3 = true;
                    changeState(7);
                }
            }
        }
        else
        {
            if (fallTimer == 0) {
                fallOffset -= 4;
                if (((fallOffset % cellHeight2) == 0))
                {
                    fallTimer = 8;
                    if ((cellHeight2 * 2 - fallOffset + layerOffset >= board.rowCount * cellHeight2)) {
                        fallTimer = 16;
                    }
                }
            } else {
                fallTimer--;
                if (fallTimer == 0 && (cellHeight2 * 2 - fallOffset + layerOffset) >= board.rowCount * cellHeight2) {
                    finished3 = true;
                    changeState(7);
                }
            }
        }
    }

    void updateDialog() {
        if (dialogs == null) {
            if (dialogMode == 0) {
                dialogs = XConnection.buildTextSegments(pendingText, font, screenWidth - 16, 0);
            } else {
                dialogs = XConnection.buildTextSegments(pendingText, font, altWidth - 10, 0);
            }
            isTouchEnabled = true;
            finished = false;
            isFlying = true;
            dialogIndex = 0;
            dialogHeight = 0;
            hintIndex = 0;
            // The box height is the row count times the row pitch plus 10 px of padding.
            // dialogOffset starts fully hidden above the screen, 6 px beyond the box height.
            damageTotal = dialogs[dialogIndex].rowCount * dialogTextWidth + 10;
            dialogOffset = -(boxHeight + 6);
            fadeDelay = 4;
            chainCount = 6;
            expectedCode = 6;
        } else
        if (dialogMode == 0) {
            if (isTouchEnabled) {
                if (dialogOffset < 0) {
                    dialogOffset += 15;
                    // The box slides down 15 px per frame and snaps to 0 once within 13 px.
                    if (dialogOffset >= 0 || dialogOffset > -13)
                        dialogOffset = 0;
                } else
                if (fadeDelay != 0) {
                    fadeDelay--;
                    if (fadeDelay < 0)
                        fadeDelay = 0;
                } else
                if (expectedCode > chainCount) {
                    expectedCode -= 4;
                    if (expectedCode - chainCount < 0)
                        expectedCode = chainCount;
                }
            }
            // Once finished, the box slides back out. Only when it is fully hidden does the
            // pending action end and the dialog get torn down.
            if (finished && dialogOffset > -(boxHeight + 6)) {
                dialogOffset -= 15;
                if (dialogOffset <= -(boxHeight + 6)) {
                    if (actionPending && gameState != 10) {
                        endAction();
                    }
                    finishDialog();
                }
            }
        } else {
            if (isFlying) {
                if (dialogHeight < damageTotal)
                    dialogHeight += 8;
                if (dialogHeight > damageTotal)
                    dialogHeight = damageTotal;
            } else
            if (dialogHeight > 0) {
                dialogHeight -= 8;
                if (dialogHeight <= 0) {
                    dialogHeight = 0;
                    dialogIndex++;
                    if (dialogIndex >= dialogs.length) {
                        finishDialog();
                    } else {
                        isFlying = true;
                        damageTotal = dialogs[dialogIndex].rowCount * dialogTextWidth + 10;
                    }
                }
            }
        }
    }

    void finishDialog() {
        pendingText = "";
        dialogs = null;
        // A flagTotal of 3 sends the game to scene 8 once the dialog closes.
        if (flagTotal == 3) {
            flagTotal = 0;
            enterScene(8);
        }
        if (gameState == 10) {
            if (fighting) {
                changeState(7);
            }
            if (hasEvent) {
                changeState(13);
            }
        }
        if (isSubmitted) {
            if (XConnection.flagElse) {
                changeState(16);
                this.dialogRow = 0;
                this.itemCount = 0;
                this.cursorY = 0;
                this.amount = 1;
                this.showItemDialog(this.amount, this.dialogRow, false);
                dialog.alertColor = 0xFF0000;
                this.dialogState = 3;
            }
            isSubmitted = false;
        }
    }

    void updateMonsters() {
        // Scripts advance only after the camera has reached its goal. Until then, each frame pans
        // the camera.
        if (camX == camGoalX && camY == camGoalY) {
            if (actionBusy) {
                if (eventData[currentSpot][6] == 0) {
                    boolean flag = true;
                    // enemyMap[j] holds tile x and y pairs, starting from luckTable[j]. A unit
                    // standing on the tile centre takes its next pair. At the last pair, it faces
                    // enemyMap[j][1] and is counted as done.
                    for (int j = 0; j < actorSubset.length; j++) {
                        if (actorSubset[j].posX == enemyMap[j][luckTable[j]] * 8 + 4 &&
                                actorSubset[j].posY == enemyMap[j][luckTable[j] + 1] * 8 + 4) {
                            if ((luckTable[j] + 2) >= enemyMap[j].length) {
                                actorSubset[j].setDirection(enemyMap[j][1]);
                                continue;
                            }
                            luckTable[j] += 2;
                            flag = false;
                            // A value of 0 in column 14 moves units in a straight line with
                            // moveToward. Any other value uses walkTo.
                            if (eventData[currentSpot][14] == 0) {
                                moveToward(actorSubset[j],
                                        enemyMap[j][luckTable[j]] * 8 + 4,
                                        enemyMap[j][luckTable[j] + 1] * 8 + 4);
                            } else {
                                actorSubset[j].walkTo(enemyMap[j][luckTable[j]] * 8 + 4, enemyMap[j][luckTable[j] + 1] * 8 + 4);
                            }
                        } else {
                            flag = false;
                            if (eventData[currentSpot][14] == 0) {
                                moveToward(actorSubset[j],
                                        enemyMap[j][luckTable[j]] * 8 + 4,
                                        enemyMap[j][luckTable[j] + 1] * 8 + 4);
                            } else {
                                actorSubset[j].walkTo(enemyMap[j][luckTable[j]] * 8 + 4, enemyMap[j][luckTable[j] + 1] * 8 + 4);
                            }
                        }
                    }
                    if (eventData[currentSpot][7] == 2) {
                        centerCamera(activePlayer.posX, activePlayer.posY);
                    }

                    // The action ends only when every unit has reached its final waypoint.
                    if (flag)
                        endAction();
                } else
                if (eventData[currentSpot][6] == 2) {
                    // fightState adds to the default scroll speed of -2 px per frame. The board
                    // closes once its last row has passed above cameraShift.
                    boardScrollY += -2 + fightState;
                    if (boardScrollY < (cameraShift - board.rowCount * cellHeight2)) {
                        if (currentSpot == 134) {
                            changeState(14);
                        } else {
                            changeState(7);
                        }
                    } else if (boardScrollY > screenHeight2 - cameraShift) {
                        boardScrollY = screenHeight2 - cameraShift;
                    }
                } else if (eventData[currentSpot][6] == 3 || eventData[currentSpot][6] == 4) {
                    if (activePlayer.posX == doCount && activePlayer.posY == baseAttack) {
                        endAction();
                    } else {
                        activePlayer.walkTo(doCount, baseAttack);
                        if (eventData[currentSpot][7] == 2) {
                            centerCamera(activePlayer.posX, activePlayer.posY);
                        }
                    }
                } else if (eventData[currentSpot][6] == 5) {
                    // A countdown of 0 waits for the player's task to finish. Otherwise the action
                    // ends after countdown frames.
                    if (countdown == 0) {
                        if (activePlayer.sprite.atEnd) {
                            endAction();
                        }
                    } else {
                        countdown--;
                        if (countdown == 0) {
                            endAction();
                        }
                    }
                } else if (eventData[currentSpot][6] == 10) {
                    if (eventData[currentSpot][12] != -1) {
                        // When column 12 is set, the status text appears only after actionPhase
                        // passes 15, which takes 8 frames at 2 per frame.
                        actionPhase += 2;
                        if (actionPhase > 15) {
                            showStatus(chatLines[eventData[currentSpot][10]], 0, 0, false);
                        }
                    } else {
                        actionPhase = 0;
                        showStatus(chatLines[eventData[currentSpot][10]], 0, 0, false);
                    }
                }
            } else {
                beginAction();
            }
        } else {
            smoothCamera();
            cameraX = camX;
            cameraY = camY;
        }
    }

    // Moves the unit up to two pixels per axis towards the target point.
    void moveToward(Actor unit, int targetX, int targetY) {
        // Each axis is clamped so the unit never passes the target. A diagonal move therefore
        // covers up to 2 px on each axis.
        int step = 2;
        if (unit.posX < targetX)
        {
            unit.posX += step;
            if (unit.posX > targetX)
                unit.posX = targetX;
        } else
        if (unit.posX > targetX)
        {
            unit.posX -= step;
            if (unit.posX < targetX)
                unit.posX = targetX;
        }
        if (unit.posY < targetY)
        {
            unit.posY += step;
            if (unit.posY > targetY)
                unit.posY = targetY;
        } else
        if (unit.posY > targetY)
        {
            unit.posY -= step;
            if (unit.posY < targetY)
                unit.posY = targetY;
        }
    }
}
