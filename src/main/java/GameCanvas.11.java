import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable {
    boolean paused;
    boolean running;
    boolean actionDone2;
    int[] entries;
    int frameTick;
    Sprite currentPanel;
    String actionText;
    boolean commandChosen;
    int baseAttack;
    int[] itemCounts;
    int pageIndex2;
    int enemyCount2;
    FightCharactor hero;
    FightCharactor heroB;
    Sprite confirmPanel;
    FightCharactor[] fighters;
    int menuIndex;
    int stepCount;
    boolean hasEvent;
    final int attackState;
    boolean battleOver;
    boolean busy;
    boolean binmapLoaded;
    boolean bossDefeated;
    boolean buyPending;
    boolean effectsFinished;
    int actorSide;
    Sprite activeEffect;
    int actionFrame;
    int cooldown2;
    int commandIndex;
    boolean inBattle;
    int fieldNo;
    int effectEndX1;
    int effectEndY1;
    int effectEndX2;
    int effectEndY2;
    int effectStartX1;
    int effectStartY1;
    int effectStartX2;
    int effectStartY2;
    boolean fightReady;
    int rowIndex2;
    int colIndex;
    short[][][] animFrames2;
    boolean fightHit;
    boolean allHitsDone;
    boolean isLocked;
    int sequenceNo;
    int prevSlot;
    int heroSlot;
    int armorSlot;
    FightCharactor attacker;
    FightCharactor fightTarget;
    FightCharactor[] actors2;
    Sprite[] actorUis;
    int enemCount;
    int actorCount3;
    boolean fighting;
    boolean counterReady;
    boolean critical;
    Sprite battleEffect;
    boolean ended;
    int attackChoice;
    short[][][] mapLayers3;
    Graphics screenGraphics;
    Random random;
    final int screenWidth2;
    final int screenHeight;
    String pendingText;

    // Skill effect flow: spawn the effect, fly it to the target, then settle the damage counters.
    void updateSkillEffect() {
        int debugRow = 0;
        try {
            if (this.fightHit) {
                if (!this.isLocked) {
                    debugRow = 2;
                    if (this.attacker.sprite.atEnd) {
                        this.attacker.setFrame(0);
                    }
                    if (this.actorUis[this.actorCount3].frames.length > 1 && this.actorUis[this.actorCount3].atEnd) {
                        this.actorUis[this.actorCount3].setFrame(1);
                    }
                    debugRow = 21;
                    int speed2 = 20;
                    // Arrival is exact equality on both axes. The X stepping below snaps to
                    // sequenceNo, and Y is derived from X, so both coordinates reach the target on
                    // the same tick.
                    if (this.actorUis[this.actorCount3].posX == this.sequenceNo && this.actorUis[this.actorCount3].posY == this.prevSlot) {
                        this.attacker.setFrame(0);
                        // The projectile slot is cleared once the hit registers. Every later read
                        // of this slot in the locked branch is guarded by isLocked, so it does not
                        // run again.
                        this.actorUis[this.actorCount3] = null;
                        System.gc();
                        this.fightTarget.setFrame(2);
                        this.fightTarget.showTimer = 0;
                        if (this.fightTarget.level == 0) {
                            // Enemy damage is a share of maxTimer: a third for level 0, a sixth
                            // otherwise, scaled by a random 20..99 percent. For example, maxTimer
                            // 300 at level 0 gives 100, then 20..99 of that, so damage falls
                            // between -20 and -99. The >>> 1 drops the sign bit, so the modulo is
                            // never negative.
                            this.fightTarget.damage = -(this.fightTarget.maxTimer / 3) * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                        } else {
                            // Because of the unary minus, the division and percent scaling run on
                            // a negative value, and Java truncates toward zero. For example,
                            // maxTimer 300 gives -50, and with 57 percent the result is -28.
                            this.fightTarget.damage = -this.fightTarget.maxTimer / 6 * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                        }
                        // colIndex 3 also hits every enemy up to enemCount. An enemy still alive
                        // gets damage equal to its remaining timer, so it ends at zero, and every
                        // enemy is put into frame 5 whether alive or not.
                        if (this.colIndex == 3) {
                            for (int di = 0; di < this.enemyTotal; ++di) {
                                if (this.actors2[di].timer > 0) {
                                    this.actors2[di].damage = -this.actors2[di].timer;
                                    this.actors2[di].showTimer = 0;
                                }
                                this.actors2[di].setFrame(5);
                            }
                        }
                        this.isLocked = true;
                    } else {
                        if (this.actorUis[this.actorCount3] != null) {
                            this.actorUis[this.actorCount3].nextFrame();
                        }
                        debugRow = 22;
                        // The projectile steps 20 pixels per tick toward sequenceNo and snaps onto
                        // it once the remaining gap is under one step, so it never overshoots. For
                        // example, from 100 to 155 it moves to 120, 140, then 155.
                        if (this.actorUis[this.actorCount3].posX < this.sequenceNo) {
                            this.actorUis[this.actorCount3].posX += speed2;
                            if (this.sequenceNo - this.actorUis[this.actorCount3].posX < speed2) {
                                this.actorUis[this.actorCount3].posX = this.sequenceNo;
                            }
                        } else if (this.actorUis[this.actorCount3].posX > this.sequenceNo) {
                            this.actorUis[this.actorCount3].posX -= speed2;
                            if (this.actorUis[this.actorCount3].posX - this.sequenceNo < speed2) {
                                this.actorUis[this.actorCount3].posX = this.sequenceNo;
                            }
                        }
                        // Move along the straight line from the start point to the target.
                        this.actorUis[this.actorCount3].posY = this.heroSlot + (this.prevSlot - this.heroSlot) * (this.actorUis[this.actorCount3].posX - this.armorSlot) / (this.sequenceNo - this.armorSlot);
                        if (this.colIndex == 3) {
                            // The two side effects scale toward their own end points in proportion
                            // to the main projectile's progress. The Y lines divide by (prevSlot -
                            // heroSlot), which raises the same zero-division risk when the start
                            // and target rows match.
                            this.effectStartX1 = this.armorSlot + (this.effectEndX1 - this.armorSlot) * (this.actorUis[this.actorCount3].posX - this.armorSlot) / (this.sequenceNo - this.armorSlot);
                            this.effectStartY1 = this.heroSlot + (this.effectEndY1 - this.heroSlot) * (this.actorUis[this.actorCount3].posY - this.heroSlot) / (this.prevSlot - this.heroSlot);
                            this.effectStartX2 = this.armorSlot + (this.effectEndX2 - this.armorSlot) * (this.actorUis[this.actorCount3].posX - this.armorSlot) / (this.sequenceNo - this.armorSlot);
                            this.effectStartY2 = this.heroSlot + (this.effectEndY2 - this.heroSlot) * (this.actorUis[this.actorCount3].posY - this.heroSlot) / (this.prevSlot - this.heroSlot);
                        }
                    }
                } else if (!this.allHitsDone) {
                    debugRow = 3;
                    for (int di = 0; di < this.actorCount3; ++di) {
                        // A pending damage counter is shown for 16 ticks. On the tick it reaches
                        // 16, the damage is folded into timer, clamped at zero, and cleared.
                        if (this.actors2[di].damage != 0 && this.actors2[di].showTimer < 16) {
                            FightCharactor fightCharactor = this.actors2[di];
                            ++fightCharactor.showTimer;
                            if (this.actors2[di].showTimer >= 16) {
                                FightCharactor fightCharactor2 = this.actors2[di];
                                fightCharactor2.timer += this.actors2[di].damage;
                                if (this.actors2[di].timer < 0) {
                                    this.actors2[di].timer = 0;
                                }
                                this.actors2[di].damage = 0;
                                // Frame 5 is kept, so targets already put into frame 5 by the
                                // group hit do not return to frame 0 here.
                                if (this.actors2[di].frameNo != 5) {
                                    this.actors2[di].setFrame(0);
                                }
                            }
                        }
                        if (this.actors2[di].frameNo == 2 && this.actors2[di].sprite.atEnd) {
                            this.actors2[di].setFrame(0);
                        }
                    }
                    debugRow = 31;
                    this.allHitsDone = true;
                    // The skill finishes only once no actor below actorCount3 has damage still
                    // pending. Until then this branch runs again each tick.
                    for (int di = 0; di < this.actorCount3; ++di) {
                        if (this.actors2[di].damage != 0) {
                            this.allHitsDone = false;
                        }
                    }
                    debugRow = 32;
                    if (this.allHitsDone) {
                        this.attacker.progress = 0;
                        this.fightReady = false;
                        if (this.colIndex == 3) {
                            this.changeState(7);
                        }
                    }
                }
            } else {
                debugRow = 1;
                // animFrames2 rows are read by index. Index 1 is the attacker frame that spawns
                // effect one, 2 is its asset id, 4 and 5 are its offset from the attacker, 6 and 7
                // are the frame and asset id for effect two, and 11 is the frame on which the
                // target flinches.
                if (this.attacker.sprite.frameIndex == this.animFrames2[this.attacker.shape][this.rowIndex2][1]) {
                    debugRow = 101;
                    short li2 = this.animFrames2[this.attacker.shape][this.rowIndex2][2];
                    // The same asset id selects both the image and three short tables from the
                    // same resource, at table indexes 0, 1 and 2. Only the first row of table 0 is
                    // used.
                    this.actorUis[this.actorCount3] = new Sprite(XConnection.loadImage("fight_skill/bin" + li2), XConnection.loadShortArray2D("/fight_skill/" + li2, 0)[0], XConnection.loadShortArray2D("/fight_skill/" + li2, 1), XConnection.loadShortArray2D("/fight_skill/" + li2, 2));
                    debugRow = 103;
                    Sprite sprite4 = this.actorUis[this.actorCount3];
                    int n4 = this.attacker.sprite.posX + this.animFrames2[this.attacker.shape][this.rowIndex2][4];
                    this.effectStartX2 = n4;
                    this.effectStartX1 = n4;
                    // The spawn point is kept in armorSlot and heroSlot as the fixed start of the
                    // flight path. It also starts both side effects at the same point.
                    sprite4.posX = this.armorSlot = n4;
                    Sprite sprite5 = this.actorUis[this.actorCount3];
                    int n5 = this.attacker.sprite.posY + this.animFrames2[this.attacker.shape][this.rowIndex2][5];
                    this.effectStartY2 = n5;
                    this.effectStartY1 = n5;
                    sprite5.posY = this.heroSlot = n5;
                    debugRow = 104;
                    // colIndex 1 and 3 fire a projectile that flies to the target. Setting
                    // fightHit hands control to the flight branch on the next tick. The target
                    // point is three quarters of the target's height above its base.
                    if (this.colIndex == 1 || this.colIndex == 3) {
                        this.sequenceNo = this.fightTarget.posX;
                        this.prevSlot = this.fightTarget.posY - this.fightTarget.height * 3 / 4;
                        if (this.colIndex == 3) {
                            // The group skill assumes actors2 holds at least three entries, at
                            // indexes 1 and 2.
                            this.effectEndX1 = this.actors2[1].posX;
                            this.effectEndY1 = this.actors2[1].posY - this.actors2[1].height * 3 / 4;
                            this.effectEndX2 = this.actors2[2].posX;
                            this.effectEndY2 = this.actors2[2].posY - this.actors2[2].height * 3 / 4;
                        }
                        this.fightHit = true;
                        this.isLocked = false;
                    } else if (this.colIndex == 2) {
                        // colIndex 2 stacks slots 0 and 2 behind slot 1, offset 6 and 12 pixels
                        // left and 1 and 2 up. These are indexes 0..2 of actorUis, not slots
                        // relative to actorCount3.
                        this.actorUis[0].posX = this.actorUis[1].posX - 6;
                        this.actorUis[0].posY = this.actorUis[1].posY - 1;
                        this.actorUis[2].posX = this.actorUis[1].posX - 12;
                        this.actorUis[2].posY = this.actorUis[1].posY - 2;
                    }
                }
                debugRow = 11;
                if (this.attacker.sprite.frameIndex == this.animFrames2[this.attacker.shape][this.rowIndex2][6]) {
                    short li3 = this.animFrames2[this.attacker.shape][this.rowIndex2][7];
                    this.actorUis[this.actorCount3 + 1] = new Sprite(XConnection.loadImage("fight_skill/bin" + li3), XConnection.loadShortArray2D("/fight_skill/" + li3, 0)[0], XConnection.loadShortArray2D("/fight_skill/" + li3, 1), XConnection.loadShortArray2D("/fight_skill/" + li3, 2));
                    this.actorUis[this.actorCount3 + 1].posX = this.fightTarget.sprite.posX;
                    this.actorUis[this.actorCount3 + 1].posY = this.fightTarget.sprite.posY;
                }
                debugRow = 12;
                if (this.attacker.sprite.frameIndex == this.animFrames2[this.attacker.shape][this.rowIndex2][11]) {
                    this.fightTarget.setFrame(2);
                }
                // Melee-style skills (colIndex 0 and 2) settle when the attacker's animation ends.
                // They apply damage directly and skip the flight branch by locking at once.
                if (this.attacker.sprite.atEnd && (this.colIndex == 0 || this.colIndex == 2)) {
                    this.attacker.setFrame(0);
                    this.attacker.sprite.posX = this.attacker.sprite.anchorX;
                    this.attacker.sprite.posY = this.attacker.sprite.anchorY;
                    this.fightTarget.showTimer = 0;
                    if (this.fightTarget.level == 0) {
                        this.fightTarget.damage = -(this.fightTarget.maxTimer / 3) * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                    } else {
                        this.fightTarget.damage = -this.fightTarget.maxTimer / 6 * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                    }
                    if (this.colIndex == 2) {
                        this.actorUis[0].posX = this.actorUis[0].anchorX;
                        this.actorUis[0].posY = this.actorUis[0].anchorY;
                        this.actorUis[2].posX = this.actorUis[2].anchorX;
                        this.actorUis[2].posY = this.actorUis[2].anchorY;
                    }
                    this.fightHit = true;
                    this.isLocked = true;
                    // These effect slots should already have been cleared by now. If one is still
                    // set, it is logged and then cleared.
                    if (this.actorUis[this.actorCount3] != null) {
                        System.out.println("1\u53f7\u7279\u6548\u672a\u91ca\u653e");
                        this.actorUis[this.actorCount3] = null;
                        System.gc();
                    }
                    if (this.actorUis[this.actorCount3 + 1] != null) {
                        System.out.println("2\u53f7\u7279\u6548\u672a\u91ca\u653e");
                        this.actorUis[this.actorCount3 + 1] = null;
                        System.gc();
                    }
                }
                debugRow = 3;
                if (this.actorUis[this.actorCount3] != null) {
                    this.actorUis[this.actorCount3].nextFrame();
                    // For colIndex 0 and 2, the effects are dropped as soon as their animation
                    // ends. For colIndex 1 and 3, the projectile lives on until it arrives.
                    if ((this.colIndex == 2 || this.colIndex == 0) && this.actorUis[this.actorCount3].atEnd) {
                        this.actorUis[this.actorCount3] = null;
                    }
                    System.gc();
                }
                if (this.actorUis[this.actorCount3 + 1] != null) {
                    this.actorUis[this.actorCount3 + 1].nextFrame();
                    if ((this.colIndex == 2 || this.colIndex == 0) && this.actorUis[this.actorCount3 + 1].atEnd) {
                        this.actorUis[this.actorCount3 + 1] = null;
                        System.gc();
                    }
                }
            }
        } catch (Exception e) {
            // debugRow records the last step reached, so the log shows where the exception was
            // raised. The tick is abandoned, and the state is left as it was.
            System.out.println("setActionFireErro=" + debugRow + ":" + e.toString());
        }
    }

    void runGameFight() {
        this.emitterPool.nextFrame();
        // Every fighter animates every tick, even while text is pending. Frame 4 rolls into frame
        // 5 when its animation ends. For the two heroes, the frame one past the last skill frame
        // (length + 7) rolls into length + 8.
        for (int i = 0; i < this.fighters.length; ++i) {
            this.fighters[i].update();
            if (this.fighters[i].sprite.atEnd) {
                if (this.fighters[i].frameNo == 4) {
                    this.fighters[i].setFrame(5);
                } else if (i < 2 && this.fighters[i].frameNo == this.mapLayers3[i].length + 7) {
                    this.fighters[i].setFrame(this.mapLayers3[i].length + 8);
                }
            }
        }
        if (this.confirmPanel != null) {
            this.confirmPanel.nextFrame();
        }
        int debugRow = 0;
        try {
            debugRow = 1;
            // This is a reference comparison, not a string-content comparison. It only matches
            // when pendingText is the same literal instance.
            if (this.pendingText != "") {
                return;
            }
            // The loss message is raised once. hasEvent blocks it from firing again and stops any
            // further turns from starting.
            if (this.hero.timer <= 0 && this.heroB.timer <= 0 && !this.hasEvent) {
                this.showStatus("\u6218\u6597\u5931\u8d25\uff01", 1, 17, true);
                this.hasEvent = true;
            }
            if (!this.fighting && !this.hasEvent) {
                debugRow = 2;
                if (this.battleOver) {
                    debugRow = 4;
                    // Heroes take priority over enemies. Among enemies, the first ready fighter at
                    // index 2 or above acts, and only one acts per tick.
                    if (this.hero.progress == this.attackState && this.hero.timer > 0) {
                        this.setFire(this.hero, this.attackChoice, this.fighters[this.fieldNo]);
                    } else if (this.heroB.progress == this.attackState && this.heroB.timer > 0) {
                        this.setFire(this.heroB, this.attackChoice, this.fighters[this.fieldNo]);
                    } else {
                        debugRow = 6;
                        for (int i = 2; i < this.enemyCount2 + 2; ++i) {
                            if (this.fighters[i].progress == this.attackState && this.fighters[i].timer > 0) {
                                this.setFire(this.fighters[i], this.attackChoice, this.fighters[this.cooldown2]);
                                break;
                            }
                        }
                    }
                    debugRow = 7;
                } else {
                    debugRow = 9;
                    if (this.hero.progress == this.attackState && this.hero.timer > 0) {
                        debugRow = 911;
                        this.actorSide = 0;
                        this.battleOver = true;
                        this.inBattle = false;
                        this.activeEffect = this.hero.sprite;
                        this.actionFrame = 0;
                        this.busy = false;
                        this.ended = false;
                        this.hasDetail = false;
                        this.countOffset = 0;
                        this.tip2 = "\u5434\u90aa\u884c\u52a8\u4e2d";
                    } else if (this.heroB.progress == this.attackState && this.heroB.timer > 0) {
                        debugRow = 922;
                        this.actorSide = 1;
                        this.battleOver = true;
                        this.inBattle = false;
                        this.activeEffect = this.heroB.sprite;
                        this.actionFrame = 0;
                        this.busy = false;
                        this.ended = false;
                        this.hasDetail = false;
                        this.countOffset = 0;
                        this.tip2 = "\u5c0f\u80d6\u884c\u52a8\u4e2d";
                    } else {
                        debugRow = 933;
                        for (int i = 2; i < this.enemyCount2 + 2; ++i) {
                            if (this.fighters[i].progress == this.attackState && this.fighters[i].timer > 0) {
                                debugRow = 944;
                                this.cooldown2 = 0;
                                // The enemy picks a random hero, but a dead hero is overridden. If
                                // hero is dead it picks 1, and if heroB is dead it picks 0. The
                                // heroB check runs last, so it wins if both are dead.
                                if ((this.random.nextInt() >>> 1) % 2 == 0) {
                                    this.cooldown2 = 1;
                                }
                                debugRow = 955;
                                if (this.hero.timer <= 0) {
                                    this.cooldown2 = 1;
                                }
                                if (this.heroB.timer <= 0) {
                                    this.cooldown2 = 0;
                                }
                                debugRow = 966;
                                this.attackChoice = 0;
                                // The special moves lie at indexes 1..length-2. There is a 40
                                // percent chance of picking one, and only when more than two moves
                                // exist. The last index is reserved for the critical move.
                                if (this.mapLayers3[this.fighters[i].shape].length > 2 && (this.random.nextInt() >>> 1) % 10 < 4) {
                                    debugRow = 96600;
                                    this.attackChoice = (this.random.nextInt() >>> 1) % (this.mapLayers3[this.fighters[i].shape].length - 2) + 1;
                                }
                                debugRow = 96601;
                                if (this.attackChoice == 0) {
                                    debugRow = 9661;
                                    // If no special move was chosen, the fighter's count is its
                                    // critical chance in percent. The critical flag later doubles
                                    // the hit.
                                    if ((this.random.nextInt() >>> 1) % 100 < this.fighters[i].baseAgility) {
                                        this.attackChoice = this.mapLayers3[this.fighters[i].shape].length - 1;
                                        this.critical = true;
                                    } else {
                                        this.critical = false;
                                    }
                                    debugRow = 9662;
                                }
                                // Move type 2 walks to the target first; setFire starts the
                                // animation on arrival. Type 1 jumps beside the hero at once. Any
                                // other type attacks in place.
                                if (this.mapLayers3[this.fighters[i].shape][this.attackChoice][0] == 2) {
                                    debugRow = 977;
                                    if (this.cooldown2 == 0) {
                                        this.fighters[i].setTarget(this.fighters[i].posX, this.fighters[i].posY, this.hero.posX - this.hero.width - this.fighters[i].width, this.hero.posY + 1);
                                    } else {
                                        this.fighters[i].setTarget(this.fighters[i].posX, this.fighters[i].posY, this.heroB.posX - this.heroB.width - this.fighters[i].width, this.heroB.posY + 1);
                                    }
                                    this.inBattle = false;
                                    this.activeEffect = this.fighters[i].sprite;
                                    this.actionFrame = 0;
                                } else if (this.mapLayers3[this.fighters[i].shape][this.attackChoice][0] == 1) {
                                    debugRow = 988;
                                    if (this.cooldown2 == 0) {
                                        this.fighters[i].posX = this.hero.posX - this.hero.width - this.fighters[i].width;
                                        this.fighters[i].posY = this.hero.posY + 1;
                                    } else {
                                        this.fighters[i].posX = this.heroB.posX - this.heroB.width - this.fighters[i].width;
                                        this.fighters[i].posY = this.heroB.posY + 1;
                                    }
                                    this.tryCounter(this.fighters[this.cooldown2]);
                                    this.fighters[i].setFrame(this.attackChoice + 7);
                                    this.inBattle = true;
                                    this.activeEffect = this.fighters[i].sprite;
                                    this.actionFrame = 0;
                                } else {
                                    debugRow = 988;
                                    this.fighters[i].setFrame(this.attackChoice + 7);
                                    this.inBattle = true;
                                    this.activeEffect = this.fighters[i].sprite;
                                    this.actionFrame = 0;
                                }
                                debugRow = 999;
                                this.battleOver = true;
                                this.busy = false;
                                break;
                            }
                        }
                    }
                }
                debugRow = 10;
            }
        } catch (Exception e) {
            System.out.println("runGameFight=" + debugRow);
            System.out.println(e.toString());
        }
        this.sortTurnOrder();
        return;
    }

    void setFire(FightCharactor attacker, int choice, FightCharactor defender) {
        int debugRow = 0;
        try {
            if (this.bossDefeated) {
                debugRow = 10000000;
                if (this.effectsFinished) {
                    boolean allDone = true;
                    for (int i = 0; i < 2; ++i) {
                        // Only the two hero slots are ticked here. Each pending damage or bonus
                        // counter is shown for 16 ticks and then cleared. A hero at a third of
                        // maxTimer or less goes to frame 3.
                        if ((this.fighters[i].damage == 0 && this.fighters[i].mpDamage == 0) || this.fighters[i].showTimer >= 16) continue;
                        allDone = false;
                        FightCharactor fightCharactor = this.fighters[i];
                        ++fightCharactor.showTimer;
                        if (this.fighters[i].showTimer < 16) continue;
                        FightCharactor fightCharactor2 = this.fighters[i];
                        FightCharactor fightCharactor3 = this.fighters[i];
                        this.fighters[i].showTimer = 0;
                        fightCharactor3.mpDamage = 0;
                        fightCharactor2.damage = 0;
                        if (this.fighters[i].timer <= this.fighters[i].maxTimer / 3) {
                            this.fighters[i].setFrame(3);
                            continue;
                        }
                        this.fighters[i].setFrame(0);
                    }
                    if (allDone) {
                        attacker.progress = 0;
                        this.battleOver = false;
                        this.bossDefeated = false;
                    }
                } else if (this.buyPending && this.confirmPanel.atEnd) {
                    for (int i = 0; i < this.fighters.length; ++i) {
                        this.fighters[i].effect = null;
                        this.fighters[i].side = 0;
                    }
                    this.confirmPanel = null;
                    System.gc();
                    this.effectsFinished = true;
                }
            } else {
                int hitValue;
                if (attacker.moving) {
                    debugRow = 1;
                    if (attacker.posX == attacker.targetX && attacker.posY == attacker.targetY) {
                        attacker.moving = false;
                        attacker.setFrame(7 + choice);
                        this.inBattle = true;
                        this.activeEffect = attacker.sprite;
                        this.actionFrame = 0;
                        this.tryCounter(defender);
                    }
                } else {
                    debugRow = 10000001;
                    if (this.binmapLoaded) {
                        debugRow = 8;
                        for (int i = 0; i < this.enemyCount2 + 2; ++i) {
                            if (this.fighters[i].sprite.atEnd) {
                                if (this.fighters[i].frameNo == 2) {
                                    int n3 = attacker.phase;
                                    if (attacker.shape < 2) {
                                        if (XConnection.flagN) {
                                            // random.nextInt() is signed, so this spread can lower
                                            // the hit as well as raise it. For example, phase 20
                                            // with % 5 gives 16..24.
                                            hitValue = n3 + this.random.nextInt() % 5;
                                        } else {
                                            hitValue = n3 + this.random.nextInt() % (this.itemCounts[attacker.shape] * 5);
                                        }
                                    } else {
                                        hitValue = n3 + this.random.nextInt() % 10;
                                    }
                                    if (this.critical) {
                                        hitValue *= 2;
                                    } else if (choice > 0) {
                                        // A special move replaces the base roll with a scaled
                                        // phase. Move 1 gives 100..105 percent and move 2 gives
                                        // 110..115. For example, phase 20 with move 2 and a roll
                                        // of 3 gives 20 * 23 / 10 = 46.
                                        int rt = 10 + (choice - 1) * 10 + (this.random.nextInt() >>> 1) % 6;
                                        hitValue = attacker.phase * rt / 10;
                                    }
                                    // The defender's dodgeChance is subtracted as flat armor. A
                                    // hit never drops below 1.
                                    if ((hitValue -= this.fighters[i].dodgeChance) <= 0) {
                                        hitValue = 1;
                                    }
                                    if (this.actionDone2) {
                                        // While actionDone2 is set, the hit becomes a fixed 1000.
                                        // The flag is then reset to the current value of fighting.
                                        this.applyDamage(this.fighters[i], 1000);
                                        this.actionDone2 = this.fighting;
                                        continue;
                                    }
                                    this.applyDamage(this.fighters[i], hitValue);
                                    continue;
                                }
                                if (this.fighters[i].frameNo == 6) {
                                    if (defender.timer <= defender.maxTimer / 3) {
                                        defender.setFrame(3);
                                        continue;
                                    }
                                    defender.setFrame(0);
                                }
                                continue;
                            }
                        }
                        for (int i = 0; i < this.enemyCount2 + 2; ++i) {
                            // The battle turn ends when a damage counter finishes its 16-tick
                            // display. The attacker's progress is reset, and the flags are cleared
                            // for the next turn.
                            if (this.fighters[i].damage == 0 || this.fighters[i].showTimer >= 16) continue;
                            FightCharactor fightCharactor = this.fighters[i];
                            ++fightCharactor.showTimer;
                            if (this.fighters[i].showTimer < 16) continue;
                            this.fighters[i].damage = 0;
                            attacker.progress = 0;
                            this.battleOver = false;
                            this.binmapLoaded = false;
                            this.counterReady = false;
                        }
                    } else if (this.busy) {
                        debugRow = 2;
                        if (attacker.frameNo > 3) {
                            if (attacker.timer <= attacker.maxTimer / 3) {
                                attacker.setFrame(3);
                            } else {
                                attacker.setFrame(0);
                            }
                            attacker.posX = attacker.baseX;
                            attacker.posY = attacker.baseY;
                        }
                        if (this.counterReady) {
                            // A countered hit shows a token damage of 1 and starts its display
                            // halfway, at 8 of 16 ticks. It is never applied through applyDamage.
                            defender.damage = 1;
                            defender.showTimer = 8;
                        } else {
                            defender.setFrame(2);
                        }
                        this.binmapLoaded = true;
                    } else if (this.inBattle) {
                        debugRow = 3;
                        // The skill script lists entries in groups of three. The trigger frame
                        // comes first, where -1 means "when the animation ends". Then comes the
                        // effect code, where -1 means "finish". Last comes the effect type, 1 to
                        // 4.
                        if (this.mapLayers3[attacker.shape][choice][this.actionFrame + 1] == -1 && this.activeEffect.atEnd || this.activeEffect.frameIndex == this.mapLayers3[attacker.shape][choice][this.actionFrame + 1]) {
                            for (int i = 0; i < this.fighters.length; ++i) {
                                this.fighters[i].effect = null;
                                this.fighters[i].side = 0;
                            }
                            this.confirmPanel = null;
                            System.gc();
                            if (this.mapLayers3[attacker.shape][choice][this.actionFrame + 2] == -1) {
                                this.binmapLoaded = false;
                                this.busy = true;
                                defender.side = 0;
                                attacker.side = 0;
                                attacker.effect = null;
                                attacker.effect = null;
                                this.confirmPanel = null;
                                System.gc();
                            } else {
                                attacker.side = 0;
                                attacker.side = 0;
                                attacker.effect = null;
                                attacker.effect = null;
                                this.confirmPanel = null;
                                System.gc();
                                short effectCode = this.mapLayers3[attacker.shape][choice][this.actionFrame + 2];
                                this.actionFrame += 3;
                                // Types 1 and 2 place the effect on the attacker. Types 3 and 4
                                // place it on the defender and also roll for a counter.
                                if (this.mapLayers3[attacker.shape][choice][this.actionFrame] == 1) {
                                    this.prepareSkill(effectCode, attacker, 1);
                                } else if (this.mapLayers3[attacker.shape][choice][this.actionFrame] == 2) {
                                    this.prepareSkill(effectCode, attacker, 2);
                                } else if (this.mapLayers3[attacker.shape][choice][this.actionFrame] == 3) {
                                    this.prepareSkill(effectCode, defender, 3);
                                    this.tryCounter(defender);
                                } else if (this.mapLayers3[attacker.shape][choice][this.actionFrame] == 4) {
                                    this.prepareSkill(effectCode, defender, 4);
                                    this.tryCounter(defender);
                                }
                            }
                        }
                        if (attacker.sprite.atEnd && attacker.frameNo > 3) {
                            if (attacker.timer <= attacker.maxTimer / 3) {
                                attacker.setFrame(3);
                            } else {
                                attacker.setFrame(0);
                            }
                            attacker.posX = attacker.baseX;
                            attacker.posY = attacker.baseY;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("setFireErro=" + debugRow);
            System.out.println(e.toString());
        }
    }

    void applyDamage(FightCharactor target, int hitPower) {
        target.damage = -hitPower;
        // Damage is stored as a negative value and applied at once. The display counter restarts,
        // so the number can show while timer is already updated.
        target.timer += target.damage;
        target.showTimer = 0;
        if (target.timer <= 0) {
            target.timer = 0;
            target.setFrame(4);
            // Only shapes above 1 (enemies) trigger the win check when they fall. Heroes at zero
            // are handled by the loss check in runGameFight.
            if (target.shape > 1) {
                this.checkBattleWin();
            }
        } else if (target.timer <= target.maxTimer / 3) {
            target.setFrame(3);
        } else {
            target.setFrame(0);
        }
    }

    void tryCounter(FightCharactor defender) {
        // halfTime serves as the counter chance in percent. On success the defender goes to frame
        // 6, and the hit is later reduced to a token 1.
        if ((this.random.nextInt() >>> 1) % 100 < defender.agility) {
            defender.setFrame(6);
            this.counterReady = true;
        }
    }
}
