import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends Canvas implements Runnable {
   boolean finished2;
   boolean paused;
   int prevState;
   int dropChance;
   int counter;
   int offset;
   int step;
   int comboCount2;
   Sprite confirmPanel;
   int fightState;
   int dropTimer;
   Sprite activeEffect;
   int iconId;
   Actor hero2;
   boolean isRotating;
   short[][] mapIndexTable;
   short[][] flowerMap;
   Image backBuffer2;
   int currentMap;
   boolean isPressed;
   boolean isShowingLogo;
   boolean busy2;
   boolean hidden;
   boolean endingActive;
   static DirectGraphics directGraphics;
   int cooldown;
   final int fixedValue;
   int gameState;
   int lastStateId;
   int fallbackState;
   XConnection connection;
   boolean canPlaySound;
   int keyCode;
   boolean keyHeld;
   boolean actionPending;
   Player player;
   private int volume;
   int lastSelected;
   int bestBonus;

   void prepareSkill(int skillIndex, FightCharactor fighter, int side) {
      // Without large memory the second back buffer is dropped before loading skill graphics.
      if (XConnection.flagX) {
         this.backBuffer2 = null;
      }

      // The skill sprite is built once and then reused by every later caller, so skillIndex only
      // matters on the first call.
      if (this.confirmPanel == null) {
         Sprite sprite = new Sprite(XConnection.loadImage((new StringBuffer("fight_skill/bin")).append(this.flowerMap[skillIndex][0]).toString()), XConnection.loadShortArray2D((new StringBuffer("/fight_skill/")).append(this.flowerMap[skillIndex][1]).toString(), 0)[0], XConnection.loadShortArray2D((new StringBuffer("/fight_skill/")).append(this.flowerMap[skillIndex][1]).toString(), 1), XConnection.loadShortArray2D((new StringBuffer("/fight_skill/")).append(this.flowerMap[skillIndex][1]).toString(), 2));
         fighter.effect = sprite;
         this.activeEffect = sprite;
         this.confirmPanel = sprite;
      } else {
         fighter.effect = this.confirmPanel;
      }

      // The shared sprite is rewound to frame 0 so each use starts the effect from the beginning.
      this.confirmPanel.setFrame(0);
      fighter.side = side;
      XConnection.loadByteArray2D("", -1);
   }

   protected void keyReleased(int key) {
      // The remapped key value is never read after the switch; release handling does not depend on
      // which key was let go.
      switch(key) {
      case 98:
         key = 56;
         break;
      case 102:
         key = 52;
         break;
      case 103:
         key = 53;
         break;
      case 104:
         key = 54;
         break;
      case 109:
         key = 48;
         break;
      case 116:
         key = 50;
         break;
      default:
      }

      this.resetActions();
   }

   void resetActions() {
      this.keyHeld = false;
      if (this.gameState == 2) {
         this.cooldown = 0;
      } else if (this.gameState == 7) {
         if (this.hero2 != null && (this.isRotating || !this.actionPending)) {
            this.hero2.onKeyRelease();
         }

         this.fightState = 0;
      } else if (this.gameState == 4 || this.gameState == 3 || this.gameState == 8) {
         this.dropChance = 0;
      }

   }

   // Draws an image region with the given transform, through Nokia DirectGraphics when it is available.
   static final void drawTransformed(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
      // The clip is reset to the full screen first because the transform branches narrow it with
      // clipRect, which only intersects the current clip.
      graphics.setClip(0, 0, XConnection.screenWidth, XConnection.screenHeight);
      int anchor;
      if (XConnection.isNokia) {
         // On the Nokia path each transform maps to a DirectGraphics flip/rotate flag, and the
         // clip is set to the destination box so only the source region shows.
         directGraphics = DirectUtils.getDirectGraphics(graphics);
         if (transform == 0) {
            graphics.clipRect(x, y, width, height);
            directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
         } else if (transform == 1) {
            graphics.clipRect(x, y - height, width, height);
            // For a vertical flip the whole image is drawn mirrored, so the source offset is
            // measured from the image bottom: y + srcY - image height.
            directGraphics.drawImage(image, x - srcX, y + srcY - image.getHeight(), 0, 16384);
         } else if (transform == 2) {
            graphics.clipRect(x - width, y, width, height);
            directGraphics.drawImage(image, x + srcX - image.getWidth(), y - srcY, 0, 8192);
         } else if (transform == 3) {
            graphics.clipRect(x - width, y - height, width, height);
            directGraphics.drawImage(image, x + srcX - image.getWidth(), y + srcY - image.getHeight(), 0, 180);
         } else if (transform == 4) {
            // Transforms 4 to 7 rotate by 90 degrees, so the clip box takes width and height
            // swapped.
            graphics.clipRect(x, y, height, width);
            directGraphics.drawImage(image, x - srcY, y - srcX, 0, 16474);
         } else if (transform == 5) {
            graphics.clipRect(x - height, y, height, width);
            directGraphics.drawImage(image, x + srcY - image.getHeight(), y - srcX, 0, 270);
         } else if (transform == 6) {
            graphics.clipRect(x, y - width, height, width);
            directGraphics.drawImage(image, x - srcY, y + srcX - image.getWidth(), 0, 90);
         } else if (transform == 7) {
            graphics.clipRect(x - height, y - width, height, width);
            directGraphics.drawImage(image, x + srcY - image.getHeight(), y + srcX - image.getWidth(), 0, 16654);
         }
      } else if (transform == 0) {
         // The untransformed case uses the plain clipped draw helper rather than drawRegion.
         XConnection.drawImageClipped(graphics, image, x, y, srcX, srcY, width, height);
      } else {
         // Without the Nokia API the MIDP drawRegion call does the transform itself; the anchor
         // picks which corner of the transformed region lands on (x, y), to match the clip boxes
         // of the Nokia branch.
         anchor = 0;
         if (transform == 1) {
            anchor = Graphics.BOTTOM|Graphics.LEFT;
         } else if (transform == 2) {
            anchor = Graphics.TOP|Graphics.RIGHT;
         } else if (transform == 3) {
            anchor = Graphics.BOTTOM|Graphics.RIGHT;
         } else if (transform == 4) {
            anchor = Graphics.TOP|Graphics.LEFT;
         } else if (transform == 5) {
            anchor = Graphics.TOP|Graphics.RIGHT;
         } else if (transform == 6) {
            anchor = Graphics.BOTTOM|Graphics.LEFT;
         } else if (transform == 7) {
            anchor = Graphics.BOTTOM|Graphics.RIGHT;
         }

         graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
      }

   }

   protected void hideNotify() {
      if (this.canPlaySound) {
         this.isRotating = true;
      }

      // Releasing key and pointer on hide keeps a held action from staying active while the canvas
      // is not shown.
      this.keyReleased(this.keyCode);
      this.pointerReleased(0, 0);
      this.stopMusic();
   }

   void playMusic(int musicId) {
      try {
         if (musicId == -1) {
            return;
         }

         // Any track already marked as playing is stopped first, so only one player exists at a
         // time.
         if (this.lastSelected != -1) {
            this.stopMusic();
         }

         if (this.player == null) {
            this.player = Manager.createPlayer(((Object)this).getClass().getResourceAsStream((new StringBuffer("/")).append(musicId).append(".mid").toString()), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(-1);
            VolumeControl volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
            // The track starts at level 0; updateMusic raises it to the stored volume right after
            // this call.
            volumeControl.setLevel(0);
            // The requested track id is kept so updateMusic can record it as the track now
            // playing.
            this.bestBonus = musicId;
            this.player.start();
         }
      } catch (Exception ex) {
         System.out.println((new StringBuffer("playSoundErro:")).append(ex.toString()).toString());
      }

   }

   private final void stopMusic() {
      try {
         if (this.player != null) {
            this.player.stop();
            this.player.close();
            this.player = null;
            // lastSelected of -1 means no track is playing, which makes updateMusic start one on
            // the next pass.
            this.lastSelected = -1;
         }
      } catch (MediaException ex) {
         ex.printStackTrace();
      }

   }

   void updateMusic() {
      try {
         if (this.paused && (this.prevState == 7 && this.dropTimer != -1 && this.currentMap != this.dropTimer || this.endingActive)) {
            this.stopMusic();
            return;
         }

         if (this.isShowingLogo || this.busy2 || this.hidden || !this.canPlaySound || this.isRotating || this.volume == 0 || this.gameState == 6 || this.isPressed || this.gameState == 16 || this.gameState == 11 && this.iconId == 16) {
            this.stopMusic();
            return;
         }

         // While paused, a state whose track differs from the paused-from state leaves the music
         // untouched instead of switching.
         if (this.paused && this.mapStateToSound(this.gameState) != this.mapStateToSound(this.prevState)) {
            return;
         }

         int musicId = this.mapStateToSound(this.gameState);
         // A track starts when the wanted id changes, or when no player exists even if the id is
         // the same.
         if (this.lastSelected != musicId && musicId != -1 || this.player == null) {
            if (!this.finished2) {
               this.playMusic(musicId);
            }

            // finished2 suppresses exactly one start attempt and is then cleared.
            this.finished2 = false;
            if (this.player != null) {
               VolumeControl volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
               volumeControl.setLevel(this.volume);
               this.lastSelected = this.bestBonus;
            }
         }
      } catch (Exception ex) {
      }

   }

   // Maps a game state to the music track played in it.
   int mapStateToSound(int state) {
      int previous = this.lastSelected;

      int musicId;
      if (state == 0) {
         musicId = 8;
      } else if (state == 18) {
         musicId = 7;
      } else if (state != 7 && state != 9 && state != 14 && state != 8) {
         if (state != 10 && state != 12) {
            if (state != 13 && state != 14) {
               if (state == 11) {
                  musicId = this.mapStateToSound(this.iconId);
               } else if (state == 16) {
                  musicId = this.mapStateToSound(this.fallbackState);
               } else {
                  musicId = this.mapStateToSound(this.lastStateId);
               }
            } else {
               musicId = 0;
            }
         } else if (XConnection.flagL) {
            musicId = 1;
         } else {
            // Example: comboCount2 of 2 selects track 3.
            musicId = this.comboCount2 + 1;
         }
      } else if (XConnection.flagL) {
         musicId = 0;
      } else {
         musicId = this.mapIndexTable[this.currentMap][3];
      }

      return musicId;
   }
}
