/*
 * Holds one battle fighter. Its stats come from the canvas's fighterTable row for its shape, its
 * animation lives in a Sprite, and its position, charge bar and floating damage numbers are kept
 * here. The constructor runs initShape once. After that, update steps the animation, fills
 * progress and walks toward the point given to setTarget, and draw paints the sprite, an optional
 * effect sprite and the damage text. hp, progress, damage, mpDamage and showTimer are plain
 * fields, and the canvas flags read here steer both update and draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightCharactor {
	GameCanvas canvas=null; Sprite sprite;
	int chargeSpeed,progress,hp,maxHp,state,attack,mp,maxMp,defense,targetIndex;
	int currentFrameData,frameNo,shape,baseX,baseY,posX,posY,stepX,stepY,targetX,targetY;
	boolean moving,dead;
	Sprite effect; int effectPlacement;

        /**
         * Upper bound of progress; update clamps to it, and chargeSpeed is scaled from it.
         */
        static final int MAX_PROGRESS = 500;
	/**
	 * All setup is done by initShape, whose errors are caught and printed, so a failed build still
	 * returns an object whose sprite may be null.
	 */
	FightCharactor(GameCanvas gc, int shape, Image image, short partData[], short frameParts[][], short frames[][], int xpos, int ypos){
		canvas = gc;
		initShape(shape, image, partData, frameParts, frames, xpos, ypos);
	}
	
	int baseAgility,agility;
	int damage,mpDamage,showTimer; 
        
        static final int OFFSET_Y = 16;   
        
	boolean selected;
	int level;
	int actionCount,actionIndex,actionTimer;

	int width,height;

	void initShape(int shape, Image image, short partData[], short frameParts[][], short frames[][], int xpos, int ypos){
		// tracks how far initialisation got, for the error report
		int step=0;
		try {
			this.damage = 0;
			this.showTimer = 0;
			this.shape = shape;
			// Column 4 of the shape's row seeds both hp and maxHp and column 5 both mp and maxMp;
			// columns 2 and 3 are read later for height and width.
			this.hp = this.maxHp = canvas.fighterTable[this.shape][4];
                        this.mp = this.maxMp = canvas.fighterTable[this.shape][5];
                        this.attack = canvas.fighterTable[this.shape][6];
                        this.defense = canvas.fighterTable[this.shape][7];
                        // Multiply before dividing, or integer division truncates to zero. With
                        // frameDelayMs 100 and fighterTable[..][8] 2, this gives 500*100/2000 = 25. A
                        // zero in fighterTable[..][8] throws here and is caught below with step 0.
                        this.chargeSpeed = MAX_PROGRESS * canvas.frameDelayMs / (canvas.fighterTable[this.shape][8]*1000);
                        // Halved with integer division, so a table value of 15 gives 7.
                        this.agility = this.baseAgility = canvas.fighterTable[this.shape][9]/2;
                        // Applied after the division above, so the example value 25 becomes 200,
                        // and update fills progress to 200, then 400, then clamps to 500 on the
                        // third tick.
                        this.chargeSpeed *= 8;
     
                        this.baseX = xpos;
      
                        this.posX = xpos;
                        this.baseY = ypos;
                        this.posY = ypos;
			step = 1;
			this.sprite = null;
			// negative values are taken as unsigned bytes
			for(int i=partData.length;--i>=0;){
				if(partData[i]<0)
				partData[i]&=0xff;
			}
			this.sprite = new Sprite(image, partData, frameParts, frames);
			// Sprite position and anchor both start at the fighter's base point.
			this.sprite.posX = this.sprite.anchorX = this.posX;
			this.sprite.posY = this.sprite.anchorY = this.posY;
			// Becomes negative when frames has fewer than 7 rows.
			this.actionCount = frames.length - 7;
			this.actionIndex = 0;
			this.actionTimer = 0;
			step = 3;

	 // play standing animation
			setFrame(0);
			step = 7;
			this.height = canvas.fighterTable[this.shape][2];
			this.width = canvas.fighterTable[this.shape][3];
                        
                        step=8;
		} catch (Exception e) {
			System.out.println("initFightCharactorErro=" + step + ",shape=" + shape);
			e.printStackTrace();
		}
        }

/**
 * Sets up a straight walk taking about four steps per axis: each step is a quarter of the
 * distance, made positive and at least 1. From x 10 to 40 the step is 7, so update moves to 17,
 * 24, 31 and 38, then clamps to 40; truncation can thus add a fifth tick.
 */
void setTarget(int currentX,int currentY,int targetX,int targetY){
            this.targetX = targetX;
            this.targetY = targetY;
            this.stepX = (targetX - currentX) / 4;
            this.stepY = (targetY - currentY) / 4;
            if(this.stepX < 0){
                this.stepX = -this.stepX;
            }

            if(this.stepY < 0){
                this.stepY = -this.stepY;
            }

            if(this.stepX == 0){
                this.stepX = 1;
            }

            if(this.stepY == 0){
                this.stepY = 1;
            }
            this.moving = true;
            // play walking animation
            setFrame(1);

        }


	/**
	 * Sprite and effect are painted only in gameState 10. effectPlacement 1 or 3 paints the effect
	 * behind the fighter, 2 or 4 in front of it, and any other value not at all.
	 */
	void draw(Graphics g){
		if(canvas.gameState == 10){
			if((this.effectPlacement == 1 || this.effectPlacement == 3) && this.effect != null){
				this.effect.paintFrame(g, this.posX, this.posY);
			}
			this.sprite.paintFrame(g, this.posX, this.posY);
			
			if((this.effectPlacement == 2 || this.effectPlacement == 4) && this.effect != null){
				this.effect.paintFrame(g, this.posX, this.posY);
			}
		}
		
		// Floating text needs a nonzero damage or mpDamage and a running showTimer, and is hidden
		// once either side is defeated; the clip is reset to the full screen first so earlier
		// clipping cannot cut it off.
		if((this.damage!=0||this.mpDamage!=0) && this.showTimer!=0){
                    if(!canvas.enemiesDefeated&&!canvas.heroesDefeated){
                    g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
			String text = "";
			int offsetX = 0;

			// Text sits 15 pixels above baseY minus width.
			int textY = this.baseY - this.width - 15;
			if(canvas.hitCountered){
				// On a counter the number is replaced by a label drawn in red; anchor 17 is
				// horizontal centre plus top, and shapes 0 and 1 get a different word from the
				// rest.
				g.setColor(16711680);
                       // traditionalChinese picks the traditional-script spelling.
                       if(this.shape<2){
                                if(XConnection.traditionalChinese)
				g.drawString("閃躲", this.baseX - offsetX, textY, 17);
                                else
                                g.drawString("闪躲", this.baseX - offsetX, textY, 17);
                       }else{
                                if(XConnection.traditionalChinese)
				g.drawString("未擊中", this.baseX - offsetX, textY, 17);
                                else
                                g.drawString("未击中", this.baseX - offsetX, textY, 17);
                       }
			} else{
				// For timer values below 8 the text jitters between 0 and 3 pixels down; after
				// that it rises 3 pixels per tick, so showTimer 12 lifts it 12.
				if(this.showTimer < 8){
					textY += this.showTimer % 2 * 3;
				} else{
                                    textY -= (this.showTimer - 8) * 3;
				}
                            if(this.mpDamage < 0){                                
                                text = "+"+(-this.mpDamage);
				canvas.drawNumberText(g,text, this.baseX - (7*text.length())/2,textY, 3);
                            }
                            else{
                              if(this.damage < 0){
                                text = ""+this.damage;
				canvas.drawNumberText(g,text, this.baseX - (7*text.length())/2,textY, 2);                 
                              }  else{                                
                                text = "+"+this.damage;
				canvas.drawNumberText(g,text, this.baseX - (7*text.length())/2,textY, 2);
                              }  
                                if(this.mpDamage > 0){
                                text = "+"+this.mpDamage;
				canvas.drawNumberText(g,text, this.baseX - (7*text.length())/2,textY+15, 3);                              
                                }
                            }
			}
                    }}
	}

	/**
	 * Steps the animation first, then charge, then movement; each axis moves toward its target by
	 * its step and is clamped so it never overshoots.
	 */
	void update(){
            this.advance();
            // Charge builds only in state 10 before battleOver, or state 18 before attackInProgress.
            // Characters at zero hp never charge.
            if((this.canvas.gameState == 10 &&
                    !this.canvas.battleOver) ||
                    (this.canvas.gameState == 18 &&
                    !this.canvas.attackInProgress)){
                if(this.hp > 0){
                    this.progress += this.chargeSpeed;
                    if(this.progress > MAX_PROGRESS){
                        this.progress = MAX_PROGRESS;
                    }

                }

		}

            if(this.moving){
			if(this.targetX > this.posX){
				this.posX += this.stepX;
				if(this.posX >= this.targetX){
					this.posX = this.targetX;
				}
			} else if(this.targetX < this.posX){
				this.posX -= this.stepX;
				if(this.posX <= this.targetX){
					this.posX = this.targetX;
				}
			}

			if(this.targetY > this.posY){
				this.posY += this.stepY;
				if(this.posY >= this.targetY){
					this.posY = this.targetY;
				}
			} else if(this.targetY < this.posY){
				this.posY -= this.stepY;
				if(this.posY <= this.targetY){
					this.posY = this.targetY;
				}
			}

                        }
	}

	void advance(){
            this.sprite.nextFrame();
	}

	/**
	 * Frame numbers past the end of the sprite's frame table are ignored. After a switch,
	 * currentFrameData takes the entry at the sprite's subFrame, or entry 0 when subFrame is -1.
	 */
	void setFrame(int frameNo){
            if(frameNo >= this.sprite.frames.length)
                return;
            this.frameNo = frameNo;
                    this.sprite.setFrame(frameNo);
            this.currentFrameData = this.sprite.frames[this.frameNo][(this.sprite.subFrame==
                -1?0:
            this.sprite.subFrame)];
	}
}
