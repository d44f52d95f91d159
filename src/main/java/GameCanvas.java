import com.nokia.mid.ui.DirectGraphics;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that owns the game loop and every screen; the constructor sizes the layout, picks a
 * start-up screen from the XConnection flags and starts the thread that drives run().
 */
class GameCanvas extends Canvas implements Runnable {
   boolean hasVersionLogo = false;
   boolean paused;
   /**
    * Nine reds that ramp up to 16711680 (0xFF0000) and back down symmetrically, so stepping
    * through the array in a cycle gives a smooth pulse.
    */
   int[] pulseColors = {3342336, 6684672, 10027008, 13369344, 16711680, 13369344, 10027008, 6684672, 3342336};
   Sprite titlePanel;
   String[][] textTable;
   int textIndex;
   Image logoImage;
   Image backgroundImage2;
   Image footerBar;
   int mapWidth;
   int mapHeight;
   WrappedText mapLayer;
   Actor[] units;
   Actor[] enemyUnits;
   Sprite leftText;
   Sprite centerText;
   Sprite panelList;
   int mapCols;
   int mapRows;
   int tileWidth;
   int tileHeight;
   int viewX;
   int viewY;
   short[][] tileData;
   Image gameBackImage;
   boolean mapLoaded;
   boolean mapScrolling;
   int[] layerIds;
   int layerCount;
   Image tileImage;
   Image tileImage2;
   int tileCount;
   short[] tileFlags;
   short[][] groundMap;
   short[][] objectMap;
   short[] objectFlags;
   short[][] eventMap;
   short[][] triggerMap;
   static short[] pixelRow;
   int[] eventIds;
   static short[] pixelBuffer;
   int[][] eventStates;
   /**
    * ARGB values whose alpha steps by 0x33, from transparent up to opaque black. For example,
    * 855638016 is 0x33000000 and -16777216 is 0xFF000000.
    */
   int[] shadeAlphas = {0, 855638016, 1711276032, -1728053248, -872415232, -16777216};
   boolean shaking;
   int shakeX;
   int shakeY;
   boolean mapDirty;
   boolean moving;
   int moveStep;
   Image shadowImage;
   boolean shadowVisible;
   boolean lightOn;
   boolean darkMode;
   int darknessLevel;
   int lightRadius = 15;
   int lightX;
   int lightY;
   int[] itemTexts;
   int[] cornerOffsets = {8, 4, 6, -2, -2};
   int cornerIndex;
   final int menuColumns = 3;
   int[] backOffsets = {37, 38, 39};
   int[] columnIds = {40, 41};
   int menuIndex;
   final int maxSlots = 4;
   int slotIndex;
   int slotScroll;
   int animFrames = 4;
   int[] entries = {64, 65, 66, 67};
   int selectedSlot = -1;
   Image slotImage;
   Actor[] partyUnits;
   int partyCount;
   int partyIndex;
   int partyScroll;
   String[] partyNames;
   int statusX;
   int statusY;
   int statusWidth;
   int statusHeight;
   Image statusImage;
   Image statusFrame;
   int fieldNo;
   int animTarget;
   final int maxMenuRows = 9;
   int menuTop;
   int menuLeft;
   final int bottomY;
   int menuRowHeight;
   final int cellHeight2;
   /**
    * Seven entries, so a numberIndex used to pick a glyph must stay in the range 0..6.
    */
   String[] circledNumbers = {"①", "②", "③", "④", "⑤", "⑥", "⑦"};
   int numberIndex;
   int numberCount;
   boolean numberInput;
   int inputValue;
   int inputMin;
   int inputMax;
   int inputStep;
   int promptType;
   int messageStartX;
   int messageStartY;
   int messageEndX;
   int messageEndY;
   int dialogOffset;
   int messageCounter;
   int textWidth;
   int textHeight;
   boolean textScrolling;
   int textLine;
   Image textBoxImage;
   int textBoxX;
   int textBoxY;
   boolean textComplete;
   boolean textWaiting;
   boolean textSkipped;
   final int altWidth;
   int choiceIndex;
   final int dialogTextWidth;
   int choiceCount;
   Actor[] npcUnits;
   int npcCount;
   boolean npcTalking;
   boolean npcMoving;
   Actor talkTarget;
   int talkIndex;
   Actor leaderUnit;
   Actor followerUnit;
   Image faceImage;
   final int faceCount = 6;
   int faceIndex;
   int faceX;
   int faceY;
   int nameX;
   int nameY;
   int nameWidth;
   final int bagColumns = 4;
   final int bagRows = 8;
   Image bagImage;
   int bagIndex;
   Image shopImage;
   Image shopFrame;
   Image shopCursor;
   final int lineHeight;
   boolean shopOpen;
   int shopIndex;
   int shopScroll;
   int shopCount;
   boolean shopBuying;
   String[] buyLabels = {"购买", "卖出", "取消"};
   String[] exchangeLabels = {"购买", "换宝贝", "取消"};
   String[] flowerLabels = {"送花", "不送"};
   String[] giveLabels = {"送", "不送"};
   int price;
   int priceTotal;
   int quantity;
   Actor[] merchantUnits;
   int[] goodsIds;
   final int keyGroup = 2;
   final int boxHeight;
   final int borderWidth;
   short[][] goodsData;
   int goodsCount;
   String goodsName;
   Image goodsImage;
   Image longImage;
   Actor shopkeeper;
   boolean tradeDone;
   int tradeIndex;
   int tradeCount;
   int[][] tabGroups = {{0, 1, 2, 3, 4, 5}, {6, 7}};
   String[] battleCommands = {"攻击", "技能", "道具", "商店"};
   int[] commandIds;
   Actor battleUnit;
   int commandIndex;
   int targetIndex;
   int skillIndex;
   int[] itemTypes2 = {5, 14, 2, 3, 0, 6, 7, 8, 9, 10, 14, 4, 15};
   final int targetsPerRow = 2;
   int[] damageValues;
   int damage;
   int hitCount;
   int hitTimer;
   int comboCount;
   int[] enemyIds;
   int enemyCount;
   int enemyIndex;
   Image battleBackImage;
   Image hpBarImage;
   Image mpBarImage;
   WrappedText heroLabel;
   WrappedText enemyLabel;
   Sprite battlePanel;
   WrappedText[] damageLabels;
   int[][][] battleFrames;
   boolean battleOver;
   int battleTurn = 0;
   int battleRound = 0;
   int battleTimer;
   boolean battleWon;
   Sprite[] effectPanels;
   Sprite[] statusPanels;
   int[][] effectPositions;
   boolean effectsFinished;
   int effectTimer;
   boolean attackDone;
   boolean allHitsDone;
   final int fadeStep2;
   int effectCount;
   int lastSelected = -1;
   int selectedItem;
   Image itemIconImage;
   Image itemFrameImage;
   Image itemBackImage;
   int itemX;
   int itemY;
   int itemCount;
   int itemScroll;
   boolean itemUsed;
   int itemEffect;
   int healAmount;
   int manaAmount;
   int expGain;
   boolean levelUp;
   int goldGain;
   int dropItem;
   int dropX;
   int dropY;
   int effectStartX;
   int effectStartY;
   int effectFrame;
   FightCharactor[] fighters;
   short[][] fighterData;
   int[] fighterOrder;
   final int halfScreenW;
   final int halfHeight;
   int cameraX;
   int cameraY;
   int[][] cameraPath;
   boolean cameraLocked;
   int targetX;
   int targetY;
   int moveDuration;
   int moveX;
   int moveY;
   int walkFrame;
   int walkDir;
   int heroX;
   int heroY;
   int heroDir;
   int heroFrame;
   boolean heroMoving;
   final int attackState;
   boolean keyLeft;
   boolean keyRight;
   boolean keyUp;
   boolean keyDown;
   boolean keyFire;
   boolean keyHeld;
   int keyCode;
   int lastKey;
   int keyRepeat;
   Sprite menuPanel;
   int menuState;
   int menuSelected;
   int menuScroll;
   int menuCount;
   boolean menuOpen;
   int popupX;
   int popupY;
   int popupWidth;
   int popupHeight;
   int popupIndex;
   int cursorX;
   int cursorY;
   int cursorCol;
   int cursorRow;
   boolean cursorVisible;
   int cursorTimer;
   int cursorFrame;
   short[][][] animData;
   boolean animPlaying;
   boolean animLooping;
   boolean animFinished;
   int animFrame;
   int animDelay;
   int animX;
   int animY;
   WrappedText titleText;
   WrappedText subtitleText;
   short[][] textData;
   WrappedText[] lineTexts;
   Sprite[] menuPanels;
   int menuWidth;
   int menuHeight;
   int menuLines;
   int[] menuColors;
   Image frameImage;
   Image cornerImage;
   Image edgeImage;
   boolean frameVisible;
   boolean frameBlink;
   boolean frameOn;
   int frameTimer;
   Sprite confirmPanel;
   Sprite helpPanel;
   Sprite commonWidget;
   Image[] digitImages;
   int digitWidth;
   int musicVolume = 100;
   int musicIndex;
   int soundIndex;
   int soundDelay;
   int soundTimer;
   int soundState;
   Player musicPlayer;
   Date clock;
   Calendar calendar;
   int[] timeFields;
   boolean timeShown;
   int playHours;
   int playMinutes;
   short[][] recordData;
   int[] levelColors = {255, 16776960, 16711680};
   int recordIndex;
   boolean recordSaved;
   int saveSlot;
   boolean saveFailed;
   int loadSlot;
   int slotCount;
   int[][] slotData;
   int slotPage;
   /**
    * Seven levels matched to the seven circled numbers; the values rise, so a level lookup can
    * stop at the first entry that is too large.
    */
   int[] unlockLevels = {0, 2, 3, 5, 6, 7, 9};
   int[] unlockFlags;
   /**
    * The caps rise per capIndex from 20 to 50. capIndex must stay below 6.
    */
   int[] levelCaps = {20, 25, 30, 35, 40, 50};
   int capIndex = 0;
   boolean maxed;
   int gearLevel;
   int gearExp;
   int gearSlot;
   int gearType;
   int gearCount;
   String[] gearNames;
   String[] gearDescriptions;
   int gearIndex;
   int[][] gearStats;
   int[] gearBonus;
   int[] gearPrices;
   boolean gearEquipped;
   String[] qualityNames = {"普通", "铜", "银", "金", "超级"};
   int qualityIndex;
   boolean showQuality = true;
   BookReader storyReader;
   BookReader helpReader;
   FightCharactor attacker;
   FightCharactor fightTarget;
   int fightIndex;
   FightCharactor[] fightQueue;
   int fightCount;
   int[] fightOrder;
   short[][] skillData;
   short[][] skillEffects;
   short[][][] skillFrames;
   short[][][] hitFrames;
   short[][] actionData;
   short[][] actionData2;
   short[][] monsterData;
   short[][] monsterDrops;
   short[][] npcData;
   short[][] npcDialogs;
   short[][] mapDialogs;
   short[] mapRewards;
   Image[] heroImages;
   Image[] enemyImages;
   Sprite[] actorPanels;
   int[][] actorStats;
   int actorSpacing = 40;
   boolean actorsLoaded;
   short[][] levelTable;
   short[] levelExp;
   short[][][] layerMaps;
   short[][][][] tileAnimations;
   short[][] collisionMap;
   short[][][] flagMaps;
   short[][] mapData;
   short[][] fogMap;
   short[][] mapVariants;
   short[][] mapPlan;
   short[][] tileRows;
   short[][] offsetXTable;
   short[][] offsetYTable;
   short[][] bombMap;
   short[][] auraMap;
   short[][] ladderMap;
   short[][] enemyMap;
   short[][] bagItems2;
   short[][][] blockMaps;
   short[] logMessages;
   short[][] levelNumbers;
   short[][] bagItems3;
   Image screenBuffer;
   short[][] questData;
   short[][] questRewards;
   Image backBuffer2;
   Graphics screenGraphics;
   int gridCol;
   int gridRow;
   boolean gridVisible;
   int fadeAlpha;
   int fadeSpeed;
   int progressMax = 100;
   Image loadingImage;
   Image darkImage;
   Image comicLogo;
   boolean isShowingLogo;
   boolean logoDone;
   boolean logoSkipped;
   boolean backRequested;
   boolean backHandled;
   boolean isCreditPage;
   boolean isInvincible;
   boolean isCounting;
   boolean introDone;
   int frameDelay = 1200;
   boolean introPlaying;
   long startTime;
   boolean fadeFinished;
   boolean isReady;
   boolean cutsceneMode;
   boolean cutsceneDone;
   Actor cutsceneActor;
   int cutsceneStep;
   int cutsceneTimer;
   int[][] cutscenePath;
   int pendingState = -1;
   int previousState = -1;
   static Font font;
   Thread gameThread;
   static DirectGraphics directGraphics;
   Random random;
   int randomSeed;
   /**
    * gameState values: 15 and 17 have no named constant here.
    */
   final int stateLogo = 0;
   final int stateTitle = 1;
   final int stateMenu = 2;
   final int stateHelp = 5;
   final int stateSettings = 4;
   final int stateAbout = 3;
   final int stateLoading = 6;
   final int stateMap = 7;
   final int stateDialog = 8;
   final int stateShop = 9;
   final int stateBattle = 10;
   final int stateBag = 11;
   final int stateFight = 12;
   final int stateSave = 13;
   final int stateResult = 14;
   final int stateGameOver = 16;
   final int stateIntro = 18;
   int gameState = 0;
   int subState;
   int stateTimer;
   int speedHigh = 80;
   /**
    * This is initialised from speedHigh when the object is created, so later changes to speedHigh
    * do not update it.
    */
   int frameDelayMs = speedHigh;
   XConnection connection;
   boolean soundOn = true;
   final int screenWidth;
   final int screenHeight2;
   int loadProgress = 100;
   boolean loadDone;
   boolean firstRun = true;
   String chatText = "";
   String[] chatLines;
   boolean chatOpen;
   int[] rankScores;
   int[] rankIds;
   int[] rankLevels;
   FightCharactor rankFighter;
   int rankIndex;
   int[] taskIds;
   int[][] taskProgress;
   int[] taskRewards;
   int taskIndex;
   boolean taskDone;
   boolean taskAccepted;
   boolean taskFailed;
   boolean taskShown;
   int taskLimit = 20;
   Sprite taskPanel;
   Sprite rewardPanel;
   String pendingText = "";
   int noticeTimer;
   Image noticeImage;
   int noticeX;
   int noticeY;
   int noticeWidth;
   int noticeIndex;
   Actor guideUnit;
   boolean canSkip;
   int[][] guidePoints;
   boolean guideDone;
   int[][] petStats;
   String[] factionNames = {"青龙", "白虎", "朱雀", "玄武"};
   Player effectPlayer;
   private int tickCounter;
   int lastSoundId = -1;
   int soundLoops;

   public GameCanvas(XConnection connection) {

      // Full-screen mode is requested before any size-dependent work. The sizes used below come
      // from XConnection, not from getWidth()/getHeight().
      setFullScreenMode(true);

      // Font.getFont(0, 0, SIZE_SMALL) uses the system face with a plain style. This static is
      // shared and is also set on screenGraphics when the buffer is used.
      GameCanvas.font = Font.getFont(0, 0, Font.SIZE_SMALL);

      this.connection = connection;

      // 320-wide screens draw into a 240x240 off-screen buffer
      if (XConnection.screenWidth == 320) {
         XConnection.flagChar = true;
         this.screenWidth = 240;
         this.screenHeight2 = 240;
         this.backBuffer2 = Image.createImage(this.screenWidth, this.screenHeight2);
         this.screenGraphics = this.backBuffer2.getGraphics();
         this.screenGraphics.setFont(GameCanvas.font);
         this.gameBackImage = XConnection.loadImageRaw("game_back_320");
      } else {
         this.screenWidth = XConnection.screenWidth;
         this.screenHeight2 = XConnection.screenHeight;
      }
      this._screenWidth = this.screenWidth;
      this._screenHeight = this.screenHeight2;
      this.CANVAS_W = this.screenWidth;
      this.CANVAS_H = this.screenHeight2;
      // The device's own size; screenWidth and screenHeight2 above are the size drawn to.
      this.screenWidth2 = XConnection.screenWidth;
      this.screenHeight = XConnection.screenHeight;

      // This test sees the buffer width, so a 320-wide device also gets the 240 layout. For
      // example, with a 240x240 buffer, bottomY = 160 and altWidth = 160.
      if (this.screenWidth == 240) {
         this.borderWidth = 30;
         this.bottomY = (this.screenHeight2 - 80);
         this.altWidth = (this.screenWidth - 80);
      } else {
         this.borderWidth = 15;
         this.bottomY = (this.screenHeight2 - 50);
         this.altWidth = (this.screenWidth - 15);
      }

      this.dialogTextWidth = 22;
      this.lineHeight = 20;
      this.cellHeight2 = 20;
      this.CELL_W2 = this.cellHeight2;
      // 2 * 20 + 8 - 6 = 42, which is two text lines plus a 2-pixel margin.
      this.boxHeight = 2 * this.lineHeight + 8 - 6;
      // Integer halves, for example 240 >> 1 = 120. An odd width rounds down, so 175 gives 87.
      this.halfScreenW = (this.screenWidth >> 1);
      this.halfHeight = (this.screenHeight2 >> 1);
      this.fadeStep2 = 5;

      this.random = new Random();
      this.clock = new Date();
      this.calendar = Calendar.getInstance();
      loadRecordInfo();

      // The branches below are exclusive and tested in this order, so when several flags are set
      // only the first one decides which logo, info text and start-up screen are used.
      if (XConnection.flagTry) {
         // gameState is set to 7 just above, so the checks for 0, 18, 12 and 10 that follow cannot
         // be true here; only the check for greater than 6 runs resetLevel(), which loads the game.
         this.gameState = 7;
         if (this.gameState == 0) {
            this.canSkip = true;
            XConnection.flagTry = false;
         }
         this.cutsceneMode = true;
         initMenuScreen(100);
         this.idleActive = true;
         this.isReady = true;
         this.fadeFinished = true;
         this.fadeAlpha = 0;
         this.gridCol = 0;
         // Because gameState is 7 at this point, this condition always holds in this branch.
         if (this.gameState > 6) {
            resetLevel();
         }
         if (this.gameState == 18) {
            this.gameState = 7;
            this.fieldNo = 9;
            this.animTarget = 18;
         }
         if (this.gameState == 12 || this.gameState == 10) {
            this.fieldNo = 9;
            this.animTarget = 10;
            enterFight();
         }
      } else if (XConnection.flagH) {
         this.isShowingLogo = true;
         this.isReady = true;
         this.backgroundImage2 = XConnection.loadImage("binmenuBack_" + String.valueOf(this.screenWidth));
         this.footerBar = XConnection.loadImage("binmenuName_" + String.valueOf(this.screenWidth));
         this.logoImage = XConnection.loadImageRaw("G_logo.png");
         // These info strings use '/' as the line separator. They replace entry 0 of a shared
         // static array, so the last branch to run decides what the info page shows.
         GameText.gameInfoText[0] = "【游戏名称】/新盗墓传奇（正版）/【发行商】/示例发行/【提供商】/示例开发/【客服电话】/000-00000000/【客服信箱】/help@publisher.example/【公司网站】/www.publisher.example/   ";
      } else if (XConnection.flagGoto) {
         this.backRequested = true;
         this.isReady = true;
         this.loadingImage = XConnection.loadImageRaw("logo_mobil_" + this.screenWidth + ".png");
         XConnection.flagElse = true;
         GameText.gameInfoText[0] = "【游戏名称】/盗墓迷情-鬼女当道/【发行商】/样本发行/【客服电话】/000-00000001/【客服信箱】/service@partner.example/   ";
         // This swaps the shared description array by reference, so both names refer to the same
         // array from here on.
         GameText.shopItemDescriptions = GameText.purchaseDescriptions;
      } else if (this.hasVersionLogo) {
         this.isCreditPage = true;
         this.isReady = true;
         this.comicLogo = XConnection.loadImage("binlogo_cp");
         GameText.gameInfoText[0] = "【开发商】/示例开发/【客服信箱】/service@studio.example/【版本号】/V1.0/   ";
         initMenuScreen(1);
      } else if (XConnection.flagS) {
         GameText.gameInfoText[0] = "本应用经过中国移动测试认证中心安全测试，感谢您的支持！/【开发公司】/示例开发/【客服信箱】/service@studio.example/【MM版本】/V1.0/   ";
         this.backHandled = true;
         this.isReady = true;
         this.darkImage = XConnection.loadImageRaw("logo_MM.png");
         XConnection.flagJ = true;
      } else if (XConnection.flagElse) {
         this.backHandled = true;
         this.isReady = true;
         this.darkImage = XConnection.loadImageRaw("daLianMengLogo.png");
         GameText.gameInfoText[0] = "【代理发行】/样本联盟/【内容提供】/示例开发/【客服电话】/000-00000002";
      } else if (XConnection.flagD) {
         this.backHandled = true;
         this.isReady = true;
         this.darkImage = XConnection.loadImageRaw("logo_sp_" + String.valueOf(this.screenWidth) + ".png");
         GameText.gameInfoText[0] = "发行公司:/范例公司发行/客服电话:/00-00000000 /服务时间:/上班日10:00~19:00/客服信箱:/java@vendor.example/http:／／www.vendor.example/   ";
      } else if (XConnection.flagJ) {
         GameText.gameInfoText[0] = "【版本号】/V1.0";
         initMenuScreen(100);
         this.endingActive = true;
         this.isReady = true;
      } else if (XConnection.flagN) {
         this.isCreditPage = true;
         this.isReady = true;
         this.comicLogo = XConnection.loadImage("binlogo_cp");
         GameText.gameInfoText[0] = "【开发商】/示例开发/【客服信箱】/service@studio.example/【版本号】/V1.0/   ";
      } else {
         this.backRequested = true;
         this.isReady = true;
         this.loadingImage = XConnection.loadImageRaw("logo_mobil_" + this.screenWidth + ".png");
      }
      // flagI only survives when flagH is set; it is cleared for every other start-up path before
      // it is read below.
      if (!XConnection.flagH) {
         XConnection.flagI = false;
      }
      // With flagI the item list has eight entries with 92 in third place; otherwise it has seven.
      // Code that indexes itemTexts must use its length rather than a fixed count.
      if (XConnection.flagI) {
         this.itemTexts = new int[]{11, 12, 92, 13, 15, 14, 17, 18};
      } else {
         this.itemTexts = new int[]{11, 12, 13, 15, 14, 17, 18};
      }
      // attackState is final and must be assigned exactly once in the constructor; it is 500 on
      // every path.
      this.attackState = 500;
      // On Nokia devices the progress range is 200 instead of the default 100.
      if (XConnection.isNokia) {
         this.progressMax = 200;
      }

      // Fades are drawn in strips of 32 screen rows. The dialog boxes get a half-transparent
      // black strip of boxHeight rows, as an int array for drawRGB and as 4444 pixels for Nokia.
      this.intBuffer = new int[this.screenWidth * 32];
      GameCanvas.midBuffer = new short[this.screenWidth * 32];
      this.damageValues = new int[(this.screenWidth - 6) * this.boxHeight];
      GameCanvas.pixelBuffer = new short[(this.screenWidth - 6) * this.boxHeight];
      for (int i = 0; i < this.damageValues.length; i++) {
         this.damageValues[i] = 0x80000000;
         GameCanvas.pixelBuffer[i] = (short) 0x8000;
      }

      // The thread starts as the last step so that run() only sees fields that are already
      // assigned. Priority 5 is Thread.NORM_PRIORITY.
      Thread player = new Thread(this);
      player.setPriority(5);
      player.start();
   }

   /**
    * Loads what the title screens need. Step 1 loads the menu images and the widget sprite. Step 2
    * also builds the help and about texts and the book reader, and sets isLoaded, which lets the
    * logo pages move on. Step 100 does both at once.
    */
   void initMenuScreen(int step) {
      if (this.commonWidget == null) {
         if (this.backgroundImage2 == null) {
            this.backgroundImage2 = XConnection.loadImage("binmenuBack_" + String.valueOf(this.screenWidth));
            this.footerBar = XConnection.loadImage("binmenuName_" + String.valueOf(this.screenWidth));
         }
         this.commonWidget = new Sprite(XConnection.loadImage("binpublic_Ui"), XConnection.loadShortArray2D("/data_menu", 0)[0], XConnection.loadShortArray2D("/data_menu", 1), XConnection.loadShortArray2D("/data_menu", 2));
         // The markers beside the selected menu row run their animation on a copy of the sprite.
         this.mainPanel = new Sprite(this.commonWidget.image, this.commonWidget.partData, this.commonWidget.frameParts, this.commonWidget.frames);
         XConnection.loadByteArray2D("", -1);
         // Digit strips: the save list's times (drawNumber) and the settings volume (drawNum 6).
         this.digitImage = XConnection.loadImage("binnum_0");
         this.yellowDigitsImg = XConnection.loadImage("binnum_1");
      }
      if (step >= 2) {
         // One help page per tab of state 4, and the about page of state 3's first tab, wrapped to
         // the 138-pixel text panel.
         this.enemySprites = new WrappedText[this.backOffsets.length];
         for (int i = 0; i < this.enemySprites.length; i++) {
            this.enemySprites[i] = new WrappedText(GameText.gameOverviewText[i], GameCanvas.font, 138, 0);
         }
         this.backSprites = new WrappedText[this.columnIds.length];
         this.backSprites[0] = new WrappedText(GameText.gameInfoText[0], GameCanvas.font, 138, 0);
         // Descriptions of the characters listed on state 3's second tab.
         this.headTexts = new WrappedText[this.entries.length];
         for (int i = 0; i < this.headTexts.length; i++) {
            this.headTexts[i] = new WrappedText(GameText.gameInfoText[i + 1], GameCanvas.font, 150, 0);
         }

         this.mainGame = new BookReader(this);

         // The main menu shows one item at a time, centred on basePos.
         this.basePos = (this.screenHeight2 >> 1) + 40;
         this.listY = this.basePos;
         this.isLoaded = true;
      }
   }

}
