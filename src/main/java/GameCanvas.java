import com.nokia.mid.ui.DirectGraphics;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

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
   Image menuBackImage;
   Image menuNameImage;
   int mapWidth;
   int mapHeight;
   WrappedText latestTaskText;
   Actor[] units;
   Actor[] enemyUnits;
   Sprite logoLeftSprite;
   Sprite logoCenterSprite;
   Sprite panelList;
   int mapCols;
   int mapRows;
   int tileWidth;
   int tileHeight;
   int viewX;
   int viewY;
   short[][] fighterTable;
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
   static short[] dialogShade4444;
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
   int[] mainMenuItems;
   int[] cornerOffsets = {8, 4, 6, -2, -2};
   int cornerIndex;
   final int menuColumns = 3;
   int[] helpTabIcons = {37, 38, 39};
   int[] aboutTabIcons = {40, 41};
   int menuIndex;
   final int maxSlots = 4;
   int slotIndex;
   int slotScroll;
   int characterRowsShown = 4;
   int[] characterRowFrames = {64, 65, 66, 67};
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
   int targetFighter;
   int fightStateToEnter;
   final int maxMenuRows = 9;
   int menuTop;
   int menuLeft;
   final int introMaxHeight;
   int menuRowHeight;
   final int textRowHeight;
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
   final int dialogBoxWidth;
   int choiceIndex;
   final int dialogRowPitch;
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
   Image failTextImage;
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
   int[] dialogShadeArgb;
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
   int visibleActorCount;
   boolean attackDone;
   boolean allHitsDone;
   final int fadeLevelStep;
   int effectCount;
   int playingMusicId = -1;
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
   final int fullProgress;
   boolean keyLeft;
   boolean keyRight;
   boolean keyUp;
   boolean keyDown;
   boolean keyFire;
   boolean keyHeld;
   int keyCode;
   int menuArrowOffset;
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
   Image[] fighterHeadImages;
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
    * The energy percent each skill needs, rising from 20 to 50; indexed by skill, so below 6.
    */
   int[] skillEnergyCosts = {20, 25, 30, 35, 40, 50};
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
   short[][] fightUiFrameParts;
   short[] fightUiParts;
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
   short[][] fightUiFrames;
   short[][] auraMap;
   short[][] ladderMap;
   short[][] walkScriptPaths;
   short[][] bagItems2;
   short[][][] blockMaps;
   short[] logMessages;
   short[][] levelNumbers;
   short[][] bagItems3;
   Image screenBuffer;
   short[][] questData;
   short[][] questRewards;
   Image offscreenImage;
   Graphics offscreenGraphics;
   int gridCol;
   int gridRow;
   boolean gridVisible;
   int shelfGridX;
   int fadeSpeed;
   int progressMax = 100;
   Image mobileLogoImage;
   Image publisherLogoImage;
   Image providerLogoImage;
   boolean isShowingLogo;
   boolean logoDone;
   boolean logoSkipped;
   boolean mobileLogoPage;
   boolean publisherLogoPage;
   boolean providerLogoPage;
   boolean loadingSave;
   boolean isCounting;
   boolean introDone;
   int frameDelay = 1200;
   boolean introPlaying;
   long startTime;
   boolean fadeFinished;
   boolean gameDataPending;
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
   final int stateTitleMenu = 0;
   final int stateSaveSlots = 1;
   final int stateOptions = 2;
   final int stateBookReader = 5;
   final int stateHelpPages = 4;
   final int stateAbout = 3;
   final int stateLoading = 6;
   final int stateMap = 7;
   final int stateGameMenu = 8;
   final int stateTalk = 9;
   final int stateBattle = 10;
   final int stateShopList = 11;
   final int stateBattleItems = 12;
   final int stateDefeat = 13;
   final int stateEnding = 14;
   final int statePurchase = 16;
   final int stateActionFight = 18;
   int gameState = stateTitleMenu;
   int subState;
   int stateTimer;
   int normalFrameDelay = 80;
   /**
    * This is initialised from normalFrameDelay when the object is created, so later changes to
    * normalFrameDelay do not update it.
    */
   int frameDelayMs = normalFrameDelay;
   XConnection connection;
   boolean soundOn = true;
   final int screenWidth;
   final int screenHeight;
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

      // The small plain system font. This static is shared and is also set on offscreenGraphics
      // when the buffer is used.
      GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      this.connection = connection;

      // 320-wide screens draw into a 240x240 off-screen buffer
      if (XConnection.screenWidth == 320) {
         XConnection.wideScreen = true;
         this.screenWidth = 240;
         this.screenHeight = 240;
         this.offscreenImage = Image.createImage(this.screenWidth, this.screenHeight);
         this.offscreenGraphics = this.offscreenImage.getGraphics();
         this.offscreenGraphics.setFont(GameCanvas.font);
         this.gameBackImage = XConnection.loadImageRaw("game_back_320");
      } else {
         this.screenWidth = XConnection.screenWidth;
         this.screenHeight = XConnection.screenHeight;
      }
      this.viewWidth = this.screenWidth;
      this.viewHeight = this.screenHeight;
      this.CANVAS_W = this.screenWidth;
      this.CANVAS_H = this.screenHeight;
      // The device's own size; screenWidth and screenHeight above are the size drawn to.
      this.deviceWidth = XConnection.screenWidth;
      this.deviceHeight = XConnection.screenHeight;

      // This test sees the buffer width, so a 320-wide device also gets the 240 layout. For
      // example, with a 240x240 buffer, introMaxHeight = 160 and dialogBoxWidth = 160.
      if (this.screenWidth == 240) {
         this.borderWidth = 30;
         this.introMaxHeight = (this.screenHeight - 80);
         this.dialogBoxWidth = (this.screenWidth - 80);
      } else {
         this.borderWidth = 15;
         this.introMaxHeight = (this.screenHeight - 50);
         this.dialogBoxWidth = (this.screenWidth - 15);
      }

      this.dialogRowPitch = 22;
      this.lineHeight = 20;
      this.textRowHeight = 20;
      this.TEXT_LINE_H = this.textRowHeight;
      // 2 * 20 + 8 - 6 = 42, which is two text lines plus a 2-pixel margin.
      this.boxHeight = 2 * this.lineHeight + 8 - 6;
      // Integer halves, for example 240 >> 1 = 120. An odd width rounds down, so 175 gives 87.
      this.halfScreenW = (this.screenWidth >> 1);
      this.halfHeight = (this.screenHeight >> 1);
      this.fadeLevelStep = 5;

      this.random = new Random();
      this.clock = new Date();
      this.calendar = Calendar.getInstance();
      loadRecordInfo();

      // The branches below are exclusive and tested in this order, so when several flags are set
      // only the first one decides which logo, info text and start-up screen are used.
      if (XConnection.flagTry) {
         // gameState is set to 7 just above, so the checks for 0, 18, 12 and 10 that follow cannot
         // be true here; only the check for greater than 6 runs loadMap(), which loads the game.
         this.gameState = stateMap;
         if (this.gameState == stateTitleMenu) {
            this.canSkip = true;
            XConnection.flagTry = false;
         }
         this.cutsceneMode = true;
         initMenuScreen(100);
         this.titleMenuPage = true;
         this.gameDataPending = true;
         this.fadeFinished = true;
         this.shelfGridX = 0;
         this.gridCol = 0;
         // Because gameState is 7 at this point, this condition always holds in this branch.
         if (this.gameState > 6) {
            loadMap();
         }
         if (this.gameState == stateActionFight) {
            this.gameState = stateMap;
            this.targetFighter = 9;
            this.fightStateToEnter = stateActionFight;
         }
         if (this.gameState == stateBattleItems || this.gameState == stateBattle) {
            this.targetFighter = 9;
            this.fightStateToEnter = stateBattle;
            enterFight();
         }
      } else if (XConnection.flagH) {
         this.isShowingLogo = true;
         this.gameDataPending = true;
         this.menuBackImage = XConnection.loadImage("binmenuBack_" + String.valueOf(this.screenWidth));
         this.menuNameImage = XConnection.loadImage("binmenuName_" + String.valueOf(this.screenWidth));
         this.logoImage = XConnection.loadImageRaw("G_logo.png");
         // These info strings use '/' as the line separator. They replace entry 0 of a shared
         // static array, so the last branch to run decides what the info page shows.
         GameText.gameInfoText[0] = "【游戏名称】/新盗墓传奇（正版）/【发行商】/示例发行/【提供商】/示例开发/【客服电话】/000-00000000/【客服信箱】/help@publisher.example/【公司网站】/www.publisher.example/   ";
      } else if (XConnection.flagGoto) {
         this.mobileLogoPage = true;
         this.gameDataPending = true;
         this.mobileLogoImage = XConnection.loadImageRaw("logo_mobil_" + this.screenWidth + ".png");
         XConnection.flagElse = true;
         GameText.gameInfoText[0] = "【游戏名称】/帛书古墓行/【发行商】/样本发行/【客服电话】/000-00000001/【客服信箱】/service@partner.example/   ";
         // This swaps the shared description array by reference, so both names refer to the same
         // array from here on.
         GameText.shopItemDescriptions = GameText.purchaseDescriptions;
      } else if (this.hasVersionLogo) {
         this.providerLogoPage = true;
         this.gameDataPending = true;
         this.providerLogoImage = XConnection.loadImage("binlogo_cp");
         GameText.gameInfoText[0] = "【开发商】/示例开发/【客服信箱】/service@studio.example/【版本号】/V1.0/   ";
         initMenuScreen(1);
      } else if (XConnection.mmStoreBuild) {
         GameText.gameInfoText[0] = "本应用经过中国移动测试认证中心安全测试，感谢您的支持！/【开发公司】/示例开发/【客服信箱】/service@studio.example/【MM版本】/V1.0/   ";
         this.publisherLogoPage = true;
         this.gameDataPending = true;
         this.publisherLogoImage = XConnection.loadImageRaw("logo_MM.png");
         XConnection.flagJ = true;
      } else if (XConnection.flagElse) {
         this.publisherLogoPage = true;
         this.gameDataPending = true;
         this.publisherLogoImage = XConnection.loadImageRaw("daLianMengLogo.png");
         GameText.gameInfoText[0] = "【代理发行】/样本联盟/【内容提供】/示例开发/【客服电话】/000-00000002";
      } else if (XConnection.traditionalChinese) {
         this.publisherLogoPage = true;
         this.gameDataPending = true;
         this.publisherLogoImage = XConnection.loadImageRaw("logo_sp_" + String.valueOf(this.screenWidth) + ".png");
         GameText.gameInfoText[0] = "发行公司:/范例公司发行/客服电话:/00-00000000 /服务时间:/上班日10:00~19:00/客服信箱:/java@vendor.example/http:／／www.vendor.example/   ";
      } else if (XConnection.flagJ) {
         GameText.gameInfoText[0] = "【版本号】/V1.0";
         initMenuScreen(100);
         this.soundPromptPage = true;
         this.gameDataPending = true;
      } else if (XConnection.flagN) {
         this.providerLogoPage = true;
         this.gameDataPending = true;
         this.providerLogoImage = XConnection.loadImage("binlogo_cp");
         GameText.gameInfoText[0] = "【开发商】/示例开发/【客服信箱】/service@studio.example/【版本号】/V1.0/   ";
      } else {
         this.mobileLogoPage = true;
         this.gameDataPending = true;
         this.mobileLogoImage = XConnection.loadImageRaw("logo_mobil_" + this.screenWidth + ".png");
      }
      // gameChannelLink only survives when flagH is set; it is cleared for every other start-up path before
      // it is read below.
      if (!XConnection.flagH) {
         XConnection.gameChannelLink = false;
      }
      // With gameChannelLink the main menu has eight entries with 92 in third place; otherwise it has seven.
      // Code that indexes mainMenuItems must use its length rather than a fixed count.
      if (XConnection.gameChannelLink) {
         this.mainMenuItems = new int[]{11, 12, 92, 13, 15, 14, 17, 18};
      } else {
         this.mainMenuItems = new int[]{11, 12, 13, 15, 14, 17, 18};
      }
      // fullProgress is final and must be assigned exactly once in the constructor; it is 500 on
      // every path.
      this.fullProgress = 500;
      // On Nokia devices the progress range is 200 instead of the default 100.
      if (XConnection.isNokia) {
         this.progressMax = 200;
      }

      // Fades are drawn in strips of 32 screen rows. The dialog boxes get a half-transparent
      // black strip of boxHeight rows, as an int array for drawRGB and as 4444 pixels for Nokia.
      this.fadeStripArgb = new int[this.screenWidth * 32];
      GameCanvas.fadeStrip4444 = new short[this.screenWidth * 32];
      this.dialogShadeArgb = new int[(this.screenWidth - 6) * this.boxHeight];
      GameCanvas.dialogShade4444 = new short[(this.screenWidth - 6) * this.boxHeight];
      for (int i = 0; i < this.dialogShadeArgb.length; i++) {
         this.dialogShadeArgb[i] = 0x80000000;
         GameCanvas.dialogShade4444[i] = (short) 0x8000;
      }

      // The thread starts as the last step so that run() only sees fields that are already
      // assigned. Priority 5 is Thread.NORM_PRIORITY.
      Thread thread = new Thread(this);
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
   }

   /**
    * Loads what the title screens need. Step 1 loads the menu images and the widget sprite. Step 2
    * also builds the help and about texts and the book reader, and sets isLoaded, which lets the
    * logo pages move on. Step 100 does both at once.
    */
   void initMenuScreen(int step) {
      if (this.commonWidget == null) {
         if (this.menuBackImage == null) {
            this.menuBackImage = XConnection.loadImage("binmenuBack_" + String.valueOf(this.screenWidth));
            this.menuNameImage = XConnection.loadImage("binmenuName_" + String.valueOf(this.screenWidth));
         }
         this.commonWidget = new Sprite(XConnection.loadImage("binpublic_Ui"), XConnection.loadShortArray2D("/data_menu", 0)[0], XConnection.loadShortArray2D("/data_menu", 1), XConnection.loadShortArray2D("/data_menu", 2));
         // The markers beside the selected menu row run their animation on a copy of the sprite.
         this.titleMenuMarker = new Sprite(this.commonWidget.image, this.commonWidget.partData, this.commonWidget.frameParts, this.commonWidget.frames);
         // The tap regions of every state, so that taps work from the sound question on.
         this.hitRegions = XConnection.loadShortArray4D("/data_touch");
         // 100: no key is held by a tap, so pointerPressed takes the first tap as well.
         this.touchKey = 100;
         XConnection.loadByteArray2D("", -1);
         // Digit strips: the save list's times (drawNumber) and the settings volume (drawNum 6).
         this.digitImage = XConnection.loadImage("binnum_0");
         this.yellowDigitsImg = XConnection.loadImage("binnum_1");
      }
      if (step >= 2) {
         // One help page per tab of state 4, and the about page of state 3's first tab, wrapped to
         // the 138-pixel text panel.
         this.helpPageTexts = new WrappedText[this.helpTabIcons.length];
         for (int i = 0; i < this.helpPageTexts.length; i++) {
            this.helpPageTexts[i] = new WrappedText(GameText.gameOverviewText[i], GameCanvas.font, 138, 0);
         }
         this.aboutPageTexts = new WrappedText[this.aboutTabIcons.length];
         this.aboutPageTexts[0] = new WrappedText(GameText.gameInfoText[0], GameCanvas.font, 138, 0);
         // Descriptions of the characters listed on state 3's second tab.
         this.headTexts = new WrappedText[this.characterRowFrames.length];
         for (int i = 0; i < this.headTexts.length; i++) {
            this.headTexts[i] = new WrappedText(GameText.gameInfoText[i + 1], GameCanvas.font, 150, 0);
         }

         this.bookReader = new BookReader(this);

         // The main menu shows one item at a time, centred on basePos.
         this.basePos = (this.screenHeight >> 1) + 40;
         this.listY = this.basePos;
         this.isLoaded = true;
      }
   }
    boolean running;
    int charCount;
    int[] walkImageUsed;
    boolean musicStarted;
    boolean clearBackground;
    int[] saveLengths;
    int saveReadPos;
    Image exitImage;
    int loadedHeadId;
    Image aboutHeadImage;
    int fightCountdown;
    int fallOffset;
    int layerOffset;
    int fallTimer;
    int pageIndex;
    boolean isLoading;
    boolean shelfOpen;
    int frame;
    Image fightHeadImage;
    int frameCounter;
    WrappedText itemInfoText;
    Image backgroundImage;
    Image iconSheet;
    Image bonusImage;
    Image failBackImage;
    int pageIndex2;
    int caseIndex;
    int[] itemCounts;
    int[][][] hotspotSets;
    boolean debugFlag;
    boolean cutsceneFinished;
    int boardScrollBoost;
    Image alphaRectImage;
    Image alphaArcImage;
    Image arrowImage2;
    int walkGoalY;
    int spawnDirection;
    int spawnX;
    int spawnY;
    int heroLevel;
    int bigCounter;
    int frameTick;
    int fadeStep3;
    int partnerLevel;
    int nextMap;
    boolean heroesDefeated;
    short[][][] attackHitFrames;
    short[][] actionTable;
    boolean enemiesDefeated;
    Sprite iconSet;
    int[] memoryData;
    short[][] bagItems;
    int bossIndex;
    int gemItemId;
    int latestTask;
    String[] itemNames;
    String[] itemDescs;
    int gold;
    int[][] equipSlots;
    int[] accessories;
    int[] luckValues;
    TiledBackground mapBaseLayer;
    TiledBackground mapCoverLayer;
    Actor heroActor;
    Actor partner;
    Actor[] actors;
    int[] actorOrder;
    short[][] collisionGrid;
    Image[] walkImages;
    Image[] moverImages;
    Sprite[] moverSprites;
    int[][] moverStates;
    int moverCount;
    short[][][] mapActors;
    short[][] triggerTable;
    short[][][] walkScripts;
    short[][] eventTable;
    short[][] taskTable;
    short[][] itemGroups;
    short[][] itemTable;
    short[][] mapIndexTable;
    short[][] mapWalkFrames;
    short[][] shelfTable;
    short[][] battleTable;
    short[][] exitZones;
    short[][] mapInfo;
    short[][] skillEffectTable;
    short[][][] fighterAttacks;
    short[] lineData;
    short[][] gateMap;
    int currentMap;
    boolean mapLoading;
    boolean eventBoardShown;
    WrappedText messageBox;
    int boardScrollY;
    int boardMargin;
    int[][] taskList;
    int lastIndex;
    int activeTask;
    final int deviceHeight;
    int[] savedExp;
    int[] savedHp;
    int[] savedMp;
    Actor activePlayer;
    int flagTotal;
    int[] triggerInitialStates;
    int[][] map16Actors;
    int[] faceIds;
    int deathCount2;
    boolean partnerJoined;
    boolean hasItemB;
    boolean hasBoss;
    boolean bonusGiven;
    Sprite saveBookSprite;
    String levelUpText;
    Image failImage;
    int introInterval;
    int colSpacing;
    int failCount;
    int dropCount;
    int[][] kind8States;
    int[][] shelfStates;
    private int volume;

    void loadMap() {
        // 清空按键
        keyReleased(keyCode);
        pointerReleased(0, 0);

        aboutHeadImage = null;
        exitImage = null;
        loadedHeadId = -1;

        // checkpoint 记录加载进度，出错时打印
        int checkpoint = 0;
        try {
            // 开始释放内存
            mapLoading = true;
            repaint();
            serviceRepaints();
            stopMusic();// 关闭音效
            System.gc();

            if (gameDataPending) {

                if (XConnection.lowMemory) {
                    backgroundImage = null;
                    menuBackImage = null;
                    menuNameImage = null;
                }

                System.gc();

                // recordIndex is the running record index into /data_game. Every load below consumes the
                // next record in sequence, so adding, removing or reordering a load shifts every
                // later table.
                int recordIndex = 0;
                fighterAttacks = new short[5][][];
                for (int j = 0; j < fighterAttacks.length; j++) {
                    fighterAttacks[j] = XConnection.loadShortArray2D("/data_game", recordIndex++);
                }
                checkpoint = 10001;
                walkScripts = new short[27][][];
                for (int j = 0; j < walkScripts.length; j++) {
                    walkScripts[j] = XConnection.loadShortArray2D("/data_game", recordIndex++);
                }
                checkpoint = 10002;
                triggerTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10003;
                eventTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                eventData = eventTable;
                checkpoint = 10004;
                taskTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10005;
                itemGroups = XConnection.loadShortArray2D("/data_game", recordIndex++);
                if (XConnection.flagElse) {
                    itemGroups[11] = new short[] { 17, 18, 19, 20, 21, 22 };
                }
                checkpoint = 10006;
                itemTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10007;
                mapInfo = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10008;
                mapIndexTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10009;
                exitZones = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10010;
                mapWalkFrames = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10011;
                shelfTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10012;
                battleTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10013;
                fighterTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10014;

                skillEffectTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10015;
                // This record is stored as a 2D array, and only its first row is used as a flat
                // array.
                lineData = XConnection.loadShortArray2D("/data_game", recordIndex++)[0];
                checkpoint = 10016;
                ladderMap = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10017;
                gateMap = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10018;
                mapActors = new short[22][][];
                for (int j = 0; j < mapActors.length; j++) {
                    mapActors[j] = XConnection.loadShortArray2D("/data_game", recordIndex++);
                }

                checkpoint = 10019;
                levelTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                // one row of levelTable per level
                maxLevel = levelTable.length;
                checkpoint = 10020;
                fightUiParts = XConnection.loadShortArray2D("/data_game", recordIndex++)[0];

                checkpoint = 10021;
                fightUiFrameParts = XConnection.loadShortArray2D("/data_game", recordIndex++);
                checkpoint = 10022;
                fightUiFrames = XConnection.loadShortArray2D("/data_game", recordIndex++);

                // 道具的名字和描述数组
                checkpoint = 10023;
                itemNames = GameText.itemNames;
                itemDescs = GameText.itemDescriptions;
                // 所有文字对话
                chatLines = GameText.dialogueTexts;

                // The original second column of triggerTable is kept in triggerInitialStates. A new
                // game can then restore it after a save load or an earlier session has overwritten it.
                triggerInitialStates = new int[triggerTable.length];
                for (int j = 0; j < triggerInitialStates.length; j++) {
                    triggerInitialStates[j] = triggerTable[j][1];
                }

                charCount = mapWalkFrames.length;
                walkImages = new Image[charCount];

                // On these screen heights with lowMemory set, only image 0 is loaded up front. Other
                // character images are loaded per map further down. Rows whose column 6 is 0 are
                // redirected to image 33 here.
                if ((screenHeight == 204 || screenHeight == 240) && XConnection.lowMemory) {
                    walkImages[0] = XConnection.loadImage("walk_character/bin0");
                    walkImageUsed = new int[charCount];
                    for (int ii = 0; ii < mapActors.length; ii++) {
                        for (int jj = 0; jj < mapActors[ii].length; jj++) {
                            if (mapActors[ii][jj].length > 0) {
                                // Empty rows are skipped because indexing column 6 of a
                                // zero-length row would throw.
                                if (mapActors[ii][jj][6] == 0) {
                                    mapActors[ii][jj][1] = 33;
                                }
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < charCount; j++) {
                        walkImages[j] = XConnection.loadImage("walk_character/bin" + j);
                    }
                }

                loadWalkData();// 加载行走数据

                checkpoint = 8001;

                moverImages = new Image[1];
                moverImages[0] = XConnection.loadImage("binteXiao");
                smallDigitsImg = XConnection.loadImage("binnum_0");
                statDigitsImg = XConnection.loadImage("binnum_1");

                int checkX = 20;
                int checkY = 140;
                if (screenWidth == 240) {
                    checkX = 40;
                    // This centres the hotspots vertically. For example, a height of 240 gives 88
                    // + (240 − 96)/2 = 160.
                    checkY = 88 + (screenHeight - 6 * 16) / 2;
                }

                // There are three layouts with three, four and five touch points. The first two
                // points are on the right, and the rest are on the left around checkY.
                fighterPositions = new int[][][] {
                        { { screenWidth - checkX, checkY - 20 }, { screenWidth - checkX, checkY + 20 },
                                { checkX, checkY } },
                        { { screenWidth - checkX, checkY - 20 }, { screenWidth - checkX, checkY + 20 },
                                { checkX, checkY - 20 }, { checkX, checkY + 20 } },
                        { { screenWidth - checkX, checkY - 20 }, { screenWidth - checkX, checkY + 20 },
                                { checkX, checkY }, { checkX, checkY - 25 }, { checkX, checkY + 25 } } };

                // 动画精灵数据
                // One mover slot per owner a mover record can have: the hero's throw and the
                // partner's errand.
                moverCount = 2;
                moverSprites = new Sprite[moverCount];
                short[] moverParts = XConnection.loadShortArray2D("/data_game", recordIndex++)[0];
                short[][] moverFrameParts = XConnection.loadShortArray2D("/data_game", recordIndex++);
                short[][] moverFrames = XConnection.loadShortArray2D("/data_game", recordIndex++);

                // All panels share one image and one set of frame, part and animation tables.
                for (int j = moverCount - 1; j >= 0; j--) {
                    moverSprites[j] = new Sprite(moverImages[0], moverParts, moverFrameParts, moverFrames);
                }
                saveBookSprite = new Sprite(XConnection.loadImageRaw("book.png"),
                        XConnection.loadShortArray2D("/data_game", recordIndex++)[0], XConnection.loadShortArray2D("/data_game", recordIndex++),
                        null);

                if (XConnection.wideScreen) {
                    // When helpPanel is not built, its three records are still skipped so that the
                    // iconSet records stay at the same indexes.
                    recordIndex += 3;
                } else {
                    helpPanel = new Sprite(XConnection.loadImage("binlianJi"),
                            XConnection.loadShortArray2D("/data_game", recordIndex++)[0], XConnection.loadShortArray2D("/data_game", recordIndex++),
                            XConnection.loadShortArray2D("/data_game", recordIndex++));
                }

                iconSet = new Sprite(XConnection.loadImage("binpublic_Ui"),
                        XConnection.loadShortArray2D("/data_game", recordIndex++)[0], XConnection.loadShortArray2D("/data_game", recordIndex++),
                        null);

                attackHitFrames = new short[9][][];
                for (int j = 0; j < attackHitFrames.length; j++) {
                    attackHitFrames[j] = XConnection.loadShortArray2D("/data_game", recordIndex++);
                }

                actionTable = XConnection.loadShortArray2D("/data_game", recordIndex++);
                moverStates = new int[moverCount][7];

                checkpoint = 1;

                iconSheet = XConnection.loadImage("binitem");
                fightHeadImage = XConnection.loadImage("binfight_head0");

                itemInfoText = new WrappedText(font);
                checkpoint = 2;

                faceIds = new int[] { 11, 12, 13, 14 };
                savedExp = new int[2];
                savedHp = new int[2];
                savedMp = new int[2];
                map16Actors = new int[3][4];

                alphaRectImage = XConnection.loadImageRaw("alpha_rect");
                alphaArcImage = XConnection.loadImageRaw("alpha_arc");
                arrowImage2 = XConnection.loadImageRaw("box");

                // An empty name with index -1 is used after loading to release the cached data
                // file.
                XConnection.loadByteArray2D("", -1);// 回收数据

            }

            exitImage = null;

            mapCoverLayer = null;
            mapBaseLayer = null;
            collisionGrid = null;

            // 对话
            activeTask = -1;
            lastIndex = -1;
            pendingText = "";
            levelUpText = "";
            isLoading = false;
            heroesDefeated = false;
            enemiesDefeated = false;
            cutsceneFinished = false;
            // 按键状态
            debugFlag = false;
            shelfOpen = false;

            eventBoardShown = false;
            fightCountdown = 0;
            pageIndex = 0;
            bossIndex = -1;
            frame = -56;
            // 人物
            actors = null;

            failTextImage = null;
            failImage = null;
            failBackImage = null;

            System.gc();
            checkpoint = 211111;

            // A new game or a loaded game resets all progress state. A plain map change skips this
            // block and keeps the current progress.
            if (cutsceneMode || loadingSave) {

                if (XConnection.flagTry) {

                    currentMap = 3;
                    spawnX = 5;
                    spawnY = 29;
                    spawnDirection = 0;
                    cutsceneMode = false;

                    currentMap = 18;
                    spawnX = 9;
                    spawnY = 11;
                    spawnDirection = 0;
                    cutsceneMode = false;
                }

                partnerLevel = 1;
                heroLevel = 1;

                if (!XConnection.flagTry) {
                    currentMap = 0;
                    spawnX = -5;
                    spawnY = 30;
                    // Map 0 starts with an off-map spawn at x = -5 and cutscene mode on. Cutscene
                    // mode is not set when a save is being loaded.
                    spawnDirection = 3;
                    if (!loadingSave) {
                        cutsceneMode = true;
                    }
                }

                flagTotal = 0;

                messageBox = new WrappedText(chatLines[0], font, screenWidth - borderWidth * 2, 0);
                messageBox.normalColor = 0x00ff;
                board = messageBox;

                layerOffset = 0;
                fallOffset = textRowHeight * 2;
                fallTimer = 8;

                boardScrollBoost = 0;

                boardMargin = 35;
                // The board scroll sits one cell above the bottom margin. For example, height 240
                // with a cell height of 16 gives 240 − 35 − 16 = 189.
                boardScrollY = screenHeight - boardMargin - textRowHeight;

                for (int j = 0; j < triggerInitialStates.length; j++) {
                    triggerTable[j][1] = (short) triggerInitialStates[j];
                }

                equipSlots = new int[][] { { -1, -1 }, { 12, 11 }, { 0, 0 } };
                kind8States = new int[mapActors.length][];
                accessories = new int[2];
                accessories[0] = -1;
                accessories[1] = -1;
                luckValues = new int[2];
                luckValues[0] = luckValues[1] = 20;
                gold = 0;

                bagItems = null;
                if (XConnection.flagTry) {
                    gold = 1000;// 钱
                    bagItems = new short[2][itemDescs.length];
                    for (short itemId = 0; itemId < itemDescs.length; itemId++) {
                        bagItems[0][itemId] = itemId;// 道具ID
                        bagItems[1][itemId] = 1;// 数目
                    }
                    // Trial bags start as one of every item, with the ids equal to their index.
                    // This call then replaces the id in slot 46 with 1.
                    bagItems[0][46] = 1;
                }

                itemCounts = new int[] { 1, 1 };
                if (XConnection.flagN) {
                    itemCounts = new int[] { 6, 2 };
                }

                if (!XConnection.lowMemory) {
                    failBackImage = XConnection.loadImage("binfail_" + screenWidth);
                    if (screenWidth == 240) {
                        failImage = XConnection.loadImage("binfail_1_" + screenWidth);
                    } else {
                        failImage = failBackImage;
                    }

                }

                map16Actors[0][0] = -1;
                hasBoss = false;
                partnerJoined = false;
                hasItemB = false;
                bonusGiven = false;
                // The unsigned shift makes the value non-negative before the modulo, so the
                // interval falls between 32 and 81.
                introInterval = 32 + ((random.nextInt() >>> 1) % 50);
                failCount = 0;
                colSpacing = 0;

                dropCount = 7;

                // Each chest's columns 9 and 12 are copied, so runtime changes do not affect the
                // loaded table. These copies are what get saved.
                shelfStates = new int[shelfTable.length][2];
                for (int j = 0; j < shelfStates.length; j++) {
                    shelfStates[j][0] = shelfTable[j][9];
                    shelfStates[j][1] = shelfTable[j][12];
                }

                for (int j = 0; j < eventTable.length; j++) {
                    eventTable[j][5] = 0;
                }

                latestTask = 0;
                taskList = null;

            }

            if (loadingSave) {
                // 从档中读出某些数据，例如游戏进度相关数据
                restoreState(1);

                if (taskList == null) {
                    latestTask = 0;
                } else {
                    // The last entry whose second row is 0 decides latestTask. If no entry matches,
                    // latestTask keeps the value set earlier.
                    for (int j = 0; j < taskList[0].length; j++) {
                        if (taskList[1][j] == 0) {
                            latestTask = taskList[0][j];
                        }
                    }
                }

                showStatus(chatLines[taskTable[6][latestTask]], 1, 17, true);

                latestTaskText = new WrappedText(chatLines[taskTable[6][latestTask]], font, 140, 0);
            }

            checkpoint = 24444444;
            if ((screenHeight == 204 || screenHeight == 240) && XConnection.lowMemory) {
                checkpoint = 90000;

                // Index 0 is skipped so that the preloaded image 0 is never released.
                for (int j = 1; j < walkImageUsed.length; j++) {
                    walkImageUsed[j] = 0;
                }

                checkpoint = 90001;
                for (int j = 0; j < mapActors[currentMap].length; j++) {
                    if (mapActors[currentMap][j].length > 0) {
                        // Column 1 of each actor definition is used as a character image index.
                        // Only images used by the current map stay in memory.
                        walkImageUsed[mapActors[currentMap][j][1]] = 1;
                    }
                }
                checkpoint = 90002;
                for (int j = 1; j < walkImageUsed.length; j++) {
                    if (walkImageUsed[j] == 0) {
                        walkImages[j] = null;
                    }
                }
                checkpoint = 90003;
                System.gc();
                // Unused images are released and the garbage collector runs before the needed ones
                // are loaded, which keeps peak memory low.
                for (int j = 1; j < walkImageUsed.length; j++) {
                    if (walkImageUsed[j] == 1 && walkImages[j] == null) {
                        walkImages[j] = XConnection.loadImage("walk_character/bin" + j);
                    }
                }
                checkpoint = 90004;
            }

            for (int j = moverCount - 1; j >= 0; j--) {
                moverStates[j][0] = 0;
            }

            // 局部地图
            short mapId = mapIndexTable[currentMap][0];

            checkpoint = 25551111;
            mapBaseLayer = new TiledBackground(XConnection.loadImage("map/binmap_0_" + mapInfo[mapId][2]), null,
                    null, mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][3], mapInfo[mapId][4], this, true);

            mapCoverLayer = new TiledBackground(XConnection.loadImage("map/binmap_1_" + mapInfo[mapId][5]),
                    XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[mapId][5], 0)[0], XConnection.loadShortArray2D(
                            "/map/mapCoverData" + mapInfo[mapId][5], 1),

                    mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][6], mapInfo[mapId][7], this, false);

            if (mapInfo[mapId][1] == 8) {
                clearBackground = false;
            } else {
                clearBackground = true;
            }

            // 地图阻挡
            checkpoint = 271111;
            collisionGrid = XConnection.loadShortArray2D("/map/" + mapId, 0);
            // Any non-zero blocking code is reduced to 1. Only the width of row 0 is scanned, so
            // the rows are assumed to be of equal length.
            for (int ii = 0; ii < collisionGrid.length; ii++) {
                for (int jj = 0; jj < collisionGrid[0].length; jj++) {
                    if (collisionGrid[ii][jj] != 0) {
                        collisionGrid[ii][jj] = 1;
                    }
                }
            }

            // While the event flag (column 5) is still 0, this rectangle stays blocked. Once the
            // event is done, it opens.
            if (currentMap == 1 && eventTable[8][5] == 0) {
                fillTiles((byte) 1, 8, 11, 18, 22);
            }

            if (currentMap == 16 && eventTable[75][5] == 0) {
                fillTiles((byte) 1, 44, 46, 39, 43);
            }
            if (currentMap == 17 && eventTable[95][5] == 0) {
                fillTiles((byte) 1, 36, 38, 13, 16);
            }

            // 人物
            checkpoint = 3;
            boolean restoreRoleData = false;
            // On an ordinary map change, the level, exp, hp and mp of both characters are kept
            // across their re-creation.
            if (!cutsceneMode && !loadingSave && heroActor != null) {
                // 保存两个主角的数据，重建后恢复
                restoreRoleData = true;
                savedExp[0] = heroActor.exp;
                savedHp[0] = heroActor.hp;
                savedMp[0] = heroActor.mp;
                savedExp[1] = partner.exp;
                savedHp[1] = partner.hp;
                savedMp[1] = partner.mp;
                heroLevel = heroActor.level;
                partnerLevel = partner.level;
            }
            heroActor = new Actor(this, 0, 0, 0, heroLevel, spawnDirection, 0, 1, spawnX, spawnY);
            partner = new Actor(this, 0, 0, 1, partnerLevel, spawnDirection, 0, 0, spawnX, spawnY);
            if (restoreRoleData) {
                heroActor.exp = savedExp[0];
                heroActor.hp = savedHp[0];
                heroActor.mp = savedMp[0];
                partner.exp = savedExp[1];
                partner.hp = savedHp[1];
                partner.mp = savedMp[1];
            }

            activePlayer = heroActor;

            centerCamera(activePlayer.posX, activePlayer.posY);
            // 同步卷动地图坐标
            mapBaseLayer.baseX = mapCoverLayer.baseX = cameraX;
            mapBaseLayer.baseY = mapCoverLayer.baseY = cameraY;

            checkpoint = 4;

            short[][] actorDefs = mapActors[currentMap];

            checkpoint = 411;
            // Actors for the map come first. The partner and the hero occupy the last two slots,
            // so loops over length−2 visit only map actors.
            actors = new Actor[actorDefs.length + 2];// 最后两个是主角
            actorOrder = new int[actors.length];

            checkpoint = 422;
            for (int j = 0; j < actors.length - 2; j++) {
                actors[j] = new Actor(this, actorDefs[j][0], actorDefs[j][1],
                        actorDefs[j][2], actorDefs[j][3], actorDefs[j][4], actorDefs[j][5],
                        actorDefs[j][6],
                        actorDefs[j][7], actorDefs[j][8]);

            }

            checkpoint = 5;
            actors[actors.length - 1] = heroActor;
            actors[actors.length - 2] = partner;

            checkpoint = 6;
            if (loadingSave) {
                restoreState(2);
            }

            if (currentMap == 16) {
                // The first visit to map 16 records the state of each kind-10 actor. Later visits
                // restore it. typeId must be 11–14 to fit the four columns.
                if (map16Actors[0][0] == -1) {
                    deathCount2 = 0;
                    map16Actors[0][0] = 0;
                    for (int ii = 0; ii < actors.length - 2; ii++) {
                        if (actors[ii].kind == 10) {
                            map16Actors[1][actors[ii].typeId - 11] = actors[ii].id;
                            map16Actors[2][actors[ii].typeId - 11] = actors[ii].linkId;
                        }
                    }
                } else {
                    for (int ii = 0; ii < actors.length - 2; ii++) {
                        if (actors[ii].kind == 10) {
                            actors[ii].id = map16Actors[1][actors[ii].typeId - 11];
                            actors[ii].setLinkId(map16Actors[2][actors[ii].typeId - 11]);
                        }
                    }
                }
            }

            if (kind8States[currentMap] != null) {
                checkpoint = 61;
                int kind8Slot = 0;
                for (int j1 = 0; j1 < actors.length; j1++) {
                    if (actors[j1].kind == 8) {
                        // kind8Slot counts only kind-8 actors, so the saved list must have at least as
                        // many entries as this map has such actors.
                        if (kind8States[currentMap][kind8Slot] == -1) {
                            actors[j1].hidden = true;
                        } else {
                            actors[j1].setLinkId(kind8States[currentMap][kind8Slot]);
                        }
                        kind8Slot++;
                    }
                }
            }

            heroActor.refresh();

            for (int j = 0; j < triggerTable.length; j++) {
                if (triggerTable[j][0] == currentMap) {
                    toggleTrigger(j, false);
                }
            }

            checkpoint = 7;
            findGemItem();

            checkpoint = 8;
            updateGame();

            checkpoint = 9;
            XConnection.loadByteArray2D("", -1);// 回收

            if (volume != 0 && XConnection.wideScreen) {
                playMusic(mapStateToSound(7));
                musicStarted = true;
            }

            System.gc();

            // Clearing these flags ends the loading state and makes the next reset a plain map
            // change, unless they are set again.
            mapLoading = false;
            gameDataPending = false;

            loadingSave = false;

            nextMap = -1;

            if (XConnection.flagTry) {
                partnerJoined = true;

                itemCounts = new int[] { 6, 2 };
            }

        } catch (Exception ex) {
            // Any exception during loading is only logged, together with the last checkpoint value
            // in checkpoint, so the game continues with a partly loaded level.
            System.out.println("错误：" + checkpoint + ":" + ex.toString());
        }
    }

    void findGemItem() {
        // The first bag entry with id 17 or 18 decides the boss. If there is neither, or the bag
        // is null, the result is 0.
        gemItemId = 0;
        if (bagItems != null) {
            for (int ii = 0; ii < bagItems[0].length; ii++) {
                if (bagItems[0][ii] == 17 || bagItems[0][ii] == 18) {
                    gemItemId = bagItems[0][ii];
                    return;
                }
            }
        }
    }

    void restoreState(int type) {

        if (type == 1) {
            // Type 1 runs before the actors exist and restores the world state, leaving saveReadPos
            // as a read cursor positioned after the last shelfStates entry. Type 2 must follow it
            // once the actors are built, because it keeps reading from that cursor.
            memoryData = XConnection.bytesToInts(XConnection.loadRecord("daoMuXiaYuan" + saveSlot), saveLengths[saveSlot]);

            currentMap = memoryData[1];

            gold = memoryData[8];
            equipSlots[0][0] = memoryData[9];
            equipSlots[0][1] = memoryData[10];
            equipSlots[1][0] = memoryData[11];
            equipSlots[1][1] = memoryData[12];
            equipSlots[2][0] = memoryData[13];
            equipSlots[2][1] = memoryData[14];
            accessories[0] = memoryData[15];
            accessories[1] = memoryData[16];
            luckValues[0] = memoryData[17];
            luckValues[1] = memoryData[18];
            flagTotal = memoryData[19];
            itemCounts[0] = memoryData[20];
            itemCounts[1] = memoryData[21];
            hasItemB = (memoryData[22] != 0);

            partnerJoined = (memoryData[23] != 0);
            hasBoss = (memoryData[24] != 0);
            bonusGiven = (memoryData[25] != 0);

            spawnX = memoryData[26];
            spawnY = memoryData[27];
            spawnDirection = memoryData[28];

            heroLevel = memoryData[29];

            frameTick = memoryData[33];

            fadeStep3 = memoryData[34];
            bigCounter = memoryData[35];

            partnerLevel = memoryData[36];

            deathCount2 = memoryData[40];

            this.saveReadPos = 41;
            for (int ii = 0; ii < 3; ii++) {
                for (int jj = 0; jj < 4; jj++) {
                    map16Actors[ii][jj] = memoryData[this.saveReadPos++];
                }
            }
            this.saveReadPos = 60;

            // 道具
            int bagSize = memoryData[++this.saveReadPos];
            if (bagSize == 0) {
                bagItems = null;
            } else {
                bagItems = new short[2][bagSize];

                for (int i3 = 0; i3 < bagSize; i3++) {
                }

                // The bag is stored as two rows: all item ids first, then all counts. Each row
                // holds bagSize values.
                for (int i1 = 0; i1 < 2; i1++) {
                    for (int i2 = 0; i2 < bagSize; i2++) {
                        bagItems[i1][i2] = (short) memoryData[++this.saveReadPos];
                    }
                }
            }

            // Each variable-length block is saved as its length followed by its values. A zero
            // length restores the table as null, not as an empty array.
            int taskCount = memoryData[++this.saveReadPos];// 先存数量
            if (taskCount == 0) {
                taskList = null;
            } else {
                taskList = new int[2][taskCount];
                for (int ii = 0; ii < 2; ii++) {
                    for (int jj = 0; jj < taskCount; jj++) {
                        taskList[ii][jj] = memoryData[++this.saveReadPos];
                    }
                }
            }

            // The number of values read in these loops comes from the lengths of the loaded
            // tables, not from the save. The data tables must therefore keep the same sizes as
            // when the record was written.
            for (int i = 0; i < eventTable.length; i++) {
                eventTable[i][5] = (short) memoryData[++this.saveReadPos];
            }

            for (int i = 0; i < triggerTable.length; i++) {
                triggerTable[i][1] = (short) memoryData[++this.saveReadPos];
            }

            // Each map gets a length word. A non-empty entry lists equip ids for the kind-8 actors
            // on that map, in actor order. A value of -1 hides the matching actor.
            for (int i = 0; i < kind8States.length; i++) {
                int slotCount = memoryData[++this.saveReadPos];
                if (slotCount == 0) {
                    kind8States[i] = null;
                } else {
                    kind8States[i] = new int[slotCount];
                    for (int j = 0; j < slotCount; j++) {
                        kind8States[i][j] = memoryData[++this.saveReadPos];
                    }
                }
            }

            for (int i = 0; i < shelfStates.length; i++) {
                shelfStates[i][0] = memoryData[++this.saveReadPos];
                shelfStates[i][1] = memoryData[++this.saveReadPos];
            }

        } else {
            // The two main characters are read from fixed header slots 30–32 and 37–39, not from
            // the cursor.
            heroActor.exp = memoryData[30];
            heroActor.hp = memoryData[31];
            heroActor.mp = memoryData[32];
            partner.exp = memoryData[37];
            partner.hp = memoryData[38];
            partner.mp = memoryData[39];

            // Each non-player actor uses exactly seven words: unit, tile x, tile y, equip,
            // direction, active and visible. The actor count and order on the map must match the
            // save, or every later actor reads shifted data.
            for (int ii = 0; ii < actors.length - 2; ii++) {

                actors[ii].id = memoryData[++this.saveReadPos];
                // Tile coordinates are converted to the pixel centre of an 8-pixel cell. For
                // example, tile 3 becomes 3*8+4 = 28.
                actors[ii].posX = (memoryData[++this.saveReadPos] * 8) + 4;
                actors[ii].posY = (memoryData[++this.saveReadPos] * 8) + 4;
                actors[ii].setLinkId(memoryData[++this.saveReadPos]);
                actors[ii].direction = memoryData[++this.saveReadPos];

                if (memoryData[++this.saveReadPos] == 0) {
                    actors[ii].active = false;
                } else {
                    actors[ii].active = true;
                }
                if (memoryData[++this.saveReadPos] == 0) {
                    actors[ii].hidden = true;
                } else {
                    actors[ii].hidden = false;
                }
            }
        }
    }
  boolean busy;
  WrappedText[] helpPageTexts;
  WrappedText[] aboutPageTexts;
  Image effectImage19;
  Image effectImage20;
  short[] effectParts19;
  short[][] effectFrameParts19;
  short[][] effectFrames19;
  short[] effectParts20;
  short[][] effectFrameParts20;
  short[][] effectFrames20;
  static short[] fadeStrip4444;
  int[] fadeStripArgb;
  int[] fadeShades = {0, 855638016, 1711276032, -1728053248, -872415232, -16777216};
  int fadeTargetState;
  int transitionFrame;
  boolean lock;
  boolean fightInitFlag;
  int stateBeforeChange;
  Image startScreenImage;
  Image startScreenLogo;
  int menuCursor;
  int itemCursor;
  int scrollOffset;
  Sprite currentHead;
  Image overlayImage;
  int messageIndex;
  int messageLine;
  int messageTimer;
  int battleEnemyCount;
  Image battleBackdrop;
  boolean debugStats;
  int totalMemory;
  int freeMemory;
  int actualCycles;
  boolean effectShowing;
  Sprite[] effectSprites19;
  Sprite[] effectSprites20;
  int[][] effectSlots;
  boolean transitionDone;
  int fadeLevel;
  boolean actionPending;
  int loopCounter;
  int mapOffsetY;
  boolean fightBackgroundLoaded;
  boolean fightActive;
  Sprite cursorSprite;
  boolean soundEnabled;
  Image extraImage;
  boolean resetFight;
  short[][] walkHeaders;
  short[][][] walkAnimations;
  short[][][] walkFrameData;
  short[][] partX;
  short[][] partY;
  short[][] partWidths;
  short[][] partHeights;
  short[][] boundsX;
  short[][] boundsY;
  short[][] boundsWidth;
  short[][] boundsHeight;
  boolean suspended;
  short[][] extraData;
  int frameCount;
  boolean firstStage;
  boolean secondStage;
  boolean thirdStage;
  boolean firstStep;
  boolean secondStep;
  boolean thirdStep;
  int returnState;
  int defaultSpeed;
  final int viewWidth;
  final int viewHeight;
  Image hintImage;

  void startScreenEffect()
  {
    stopMusic();
    if (gameState == stateBattle)
    {
      jointSpecialArmed = true;
      ready = true;
      resetFight = true;
      usingBattleItem = false;
      battleBackdrop = null;
      confirmPanel = null;
      for (int k = 0; k < fighters.length; k++)
        fighters[k].effect = null;

    }
    System.gc();
    if (offscreenImage == null)
    {
      offscreenImage = Image.createImage(viewWidth, viewHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      offscreenGraphics.setFont(font);
    }
    // The current scene is rendered into the off-screen image first, because the transition
    // flashes between this snapshot and white.
    drawState(offscreenGraphics, gameState);
    // While effectShowing is set, drawState draws only the effect and skips every state's own
    // drawing. endScreenEffect clears it.
    effectShowing = true;
    if (gameState != stateBattle)
    {
      mapCoverLayer = null;
      mapBaseLayer = null;
    }
    effectImage19 = XConnection.loadImage("fight_skill/bin19");
    effectParts19 = XConnection.loadShortArray2D("/fight_skill/19", 0)[0];
    effectFrameParts19 = XConnection.loadShortArray2D("/fight_skill/19", 1);
    effectFrames19 = XConnection.loadShortArray2D("/fight_skill/19", 2);
    effectImage20 = XConnection.loadImage("fight_skill/bin20");
    effectParts20 = XConnection.loadShortArray2D("/fight_skill/20", 0)[0];
    effectFrameParts20 = XConnection.loadShortArray2D("/fight_skill/20", 1);
    effectFrames20 = XConnection.loadShortArray2D("/fight_skill/20", 2);
    effectCount = 10;
    if (viewHeight == 294)
      effectCount = 3;
    effectSprites19 = new Sprite[effectCount];
    effectSprites20 = new Sprite[effectCount];
    effectSlots = new int[4][effectCount];
    for (int l = 0; l < effectCount; l++)
    {
      // Row 0 of effectSlots holds each effect's phase (0 waiting, 1 running its fight_skill 20
      // sprite, 2 its fight_skill 19 sprite, 3 finished). It starts at 0 because new int arrays are
      // zero-filled, so every effect begins waiting.
      effectSlots[1][l] = (random.nextInt() >>> 1) % 40;
      // The x position falls between 10 and width - 11, so effects stay 10 pixels from each side.
      // This needs a width greater than 20.
      effectSlots[2][l] = 10 + (random.nextInt() >>> 1) % (viewWidth - 20);
      // The y position falls in the lower half of the screen. For a height of 320 that is 160 to
      // 271. The height must be over 96, or the modulus is zero or negative.
      effectSlots[3][l] = (viewHeight >> 1) + (random.nextInt() >>> 1) % (viewHeight / 2 - 48);
      effectSprites19[l] = new Sprite(effectImage19, effectParts19, effectFrameParts19, effectFrames19);
      effectSprites20[l] = new Sprite(effectImage20, effectParts20, effectFrameParts20, effectFrames20);
    }

    if (viewHeight == 294)
    {
      // On the 294-high screen only 3 effects are created. They are chained so that each starts
      // after the previous one's two sprite runs, as measured by each sprite's frames[0] length.
      // Only effect 0 gets a random delay, from 0 to 9.
      effectSlots[1][0] = (random.nextInt() >>> 1) % 10;
      for (int i1 = 1; i1 < effectCount; i1++)
        effectSlots[1][i1] = effectSlots[1][i1 - 1] + effectSprites19[i1].frames[0].length + effectSprites20[i1].frames[0].length;

    }
    // sort only the vertical positions so lower effects are drawn later
    for (int j1 = 0; j1 < effectCount; j1++)
    {
      // Only row 3 is swapped, so x positions and start frames stay with their original slots.
      // This is a plain O(n^2) selection sort, which is fine for at most 10 effects.
      for (int k1 = j1 + 1; k1 < effectCount; k1++)
        if (effectSlots[3][k1] < effectSlots[3][j1])
        {
          int l1 = effectSlots[3][k1];
          effectSlots[3][k1] = effectSlots[3][j1];
          effectSlots[3][j1] = l1;
        }

    }

    // A negative start gives six flash frames, -6 to -1, before the effects' start frames begin
    // counting at 0.
    transitionFrame = -6;
    effectShowing = true;
    transitionDone = false;
    // The same call ends endScreenEffect, so both the start and the end of the effect make it
    // right after loading.
    XConnection.loadByteArray2D("", -1);
    if ((volume != 0) && (XConnection.wideScreen))
    {
      playMusic(mapStateToSound(gameState));
      musicStarted = true;
    }
  }

  void endScreenEffect()
  {
    stopMusic();
    effectShowing = false;
    effectSprites19 = null;
    effectSlots = null;
    effectImage19 = null;
    effectParts19 = null;
    effectFrameParts19 = null;
    effectFrames19 = null;
    effectImage20 = null;
    effectParts20 = null;
    effectFrameParts20 = null;
    effectFrames20 = null;
    System.gc();
    if ((gameState == stateMap) || (gameState == stateTalk))
    {
      short mapId = mapIndexTable[currentMap][0];
      // The mapInfo columns are read by position. Column 2 is the back image id and column 5 is
      // the front cover id. Columns 0 and 1 are shared by both layers, and 3,4 and 6,7 are
      // per-layer values.
      mapBaseLayer = new TiledBackground(XConnection.loadImage("map/binmap_0_" + mapInfo[mapId][2]), null, null, mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][3], mapInfo[mapId][4], this, true);
      mapCoverLayer = new TiledBackground(XConnection.loadImage("map/binmap_1_" + mapInfo[mapId][5]), XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[mapId][5], 0)[0], XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[mapId][5], 1), mapInfo[mapId][0], mapInfo[mapId][1], mapInfo[mapId][6], mapInfo[mapId][7], this, false);
      // Both layers get the same saved scroll offset, so the map comes back where it was before
      // the fight.
      mapBaseLayer.baseX = mapCoverLayer.baseX = cameraX;
      mapBaseLayer.baseY = mapCoverLayer.baseY = cameraY;
    }
    else if (gameState == stateBattle)
    {
      // The fight background file name ends with the screen width, so each resolution loads its
      // own image.
      battleBackdrop = XConnection.loadImage("binmap_fight_" + battleTable[comboCount][2] + "_" + viewWidth);
      dealingHits = true;
      // FightCharactor slots start at index 2, so fighters must hold at least battleEnemyCount + 2 entries.
      for (int i = 2; i < battleEnemyCount + 2; i++)
        if (fighters[i].hp > 0)
          fighters[i].setFrame(2);

    }
    if ((volume != 0) && (XConnection.wideScreen))
    {
      playMusic(mapStateToSound(gameState));
      musicStarted = true;
    }
    XConnection.loadByteArray2D("", -1);
  }

  /**
   * Fills rows rowStart to rowEnd-1 and columns colStart to colEnd-1 (half-open). Empty ranges leave the
   * map untouched.
   */
  void fillTiles(byte value, int rowStart, int rowEnd, int colStart, int colEnd)
  {
    for (int row = rowStart; row < rowEnd; row++)
    {
      for (int col = colStart; col < colEnd; col++)
        collisionGrid[row][col] = value;

    }
  }

  void toggleTrigger(int trigger, boolean flip)
  {
    // A negative id means there is no trigger, and nothing is changed.
    if (trigger < 0)
      return;
    for (int j = 0; j < actors.length; j++)
    {
      // Each trigger row keeps its event ids from index 2 onward. Index 1 is a state bit that
      // decides whether flip shows or hides those events.
      for (int k = 2; k < triggerTable[trigger].length; k++)
      {
        if (actors[j].id != triggerTable[trigger][k])
          continue;
        if (triggerTable[trigger][1] == 0)
        {
          if (flip)
          {
            actors[j].hidden = true;
            actors[j].active = false;
          }
          else
          {
            actors[j].hidden = false;
            actors[j].active = true;
          }
          continue;
        }
        if (!flip)
        {
          actors[j].hidden = true;
          actors[j].active = false;
        }
        else
        {
          actors[j].hidden = false;
          actors[j].active = true;
        }
      }

    }

    // The state bit flips only when flip is true. Calling with true twice therefore hides and then
    // shows the same events.
    if (flip)
      if (triggerTable[trigger][1] == 0)
        triggerTable[trigger][1] = 1;
      else
        triggerTable[trigger][1] = 0;
  }

  void loadWalkData()
  {
    int count = charCount;
    walkHeaders = new short[count][];
    partX = new short[count][];
    partY = new short[count][];
    partWidths = new short[count][];
    partHeights = new short[count][];
    if (viewWidth == 240)
    {
      boundsX = new short[count][];
      boundsY = new short[count][];
      boundsWidth = new short[count][];
      boundsHeight = new short[count][];
    }
    walkAnimations = new short[count][][];
    walkFrameData = new short[count][][];
    for (int j = 0; j < count; j++)
    {
      // Each character uses 5 consecutive records in the data file, starting at j*5. Records 0 to
      // 3 are read here.
      walkHeaders[j] = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 0)[0];
      short[] frameEntries = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 1)[0];
      // eight values per entry
      int entryCount = frameEntries.length / 8;
      partX[j] = new short[entryCount];
      partY[j] = new short[entryCount];
      partWidths[j] = new short[entryCount];
      partHeights[j] = new short[entryCount];
      if (viewWidth == 240)
      {
        boundsX[j] = new short[entryCount];
        boundsY[j] = new short[entryCount];
        boundsWidth[j] = new short[entryCount];
        boundsHeight[j] = new short[entryCount];
      }
      for (int l = 0; l < entryCount; l++)
      {
        partX[j][l] = frameEntries[l * 8 + 0];
        partY[j][l] = frameEntries[l * 8 + 1];
        partWidths[j][l] = frameEntries[l * 8 + 2];
        partHeights[j][l] = frameEntries[l * 8 + 3];
        if (viewWidth != 240)
          continue;
        // A part with a non-positive box width reuses part 0's box. This means part 0 must have a
        // real box, or it copies zeros.
        if (frameEntries[l * 8 + 6] - frameEntries[l * 8 + 4] <= 0)
        {
          boundsX[j][l] = boundsX[j][0];
          boundsY[j][l] = boundsY[j][0];
          boundsWidth[j][l] = boundsWidth[j][0];
          boundsHeight[j][l] = boundsHeight[j][0];
        }
        else
        {
          boundsX[j][l] = frameEntries[l * 8 + 4];
          boundsY[j][l] = frameEntries[l * 8 + 5];
          // The stored values are the right and bottom edges, turned here into width and height.
          // For example, 4..20 gives a width of 16.
          boundsWidth[j][l] = (short)(frameEntries[l * 8 + 6] - boundsX[j][l]);
          boundsHeight[j][l] = (short)(frameEntries[l * 8 + 7] - boundsY[j][l]);
        }
      }

      walkAnimations[j] = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 2);
      walkFrameData[j] = XConnection.loadShortArray2D("/walk_character/data", j * 5 + 3);
      // The frame bytes are masked to 0 to 255, because values stored as signed bytes would
      // otherwise read as negative.
      for (int i1 = walkFrameData[j].length; --i1 >= 0;)
      {
        for (int j1 = walkFrameData[j][i1].length; --j1 >= 0;)
          walkFrameData[j][i1][j1] = (short)(walkFrameData[j][i1][j1] & 255);

      }

    }

  }

  protected void paint(Graphics g)
  {
    g.setFont(font);
    if ((offscreenGraphics != null) && (offscreenImage != null))
      offscreenGraphics.setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
    if ((XConnection.wideScreen) && (g != offscreenGraphics))
    {
      // This layout centres a 240-wide game at x 40 between two side panels drawn at 0 and 281.
      // The side image is drawn once and then dropped, and only later frames show the game image.
      g.drawImage(offscreenImage, 40, 0, 0);
      if (gameBackImage != null)
      {
        g.drawImage(gameBackImage, 0, 0, 0);
        g.drawImage(gameBackImage, 281, 0, 0);
        gameBackImage = null;
        g.setColor(3227463);
        g.drawRect(39, 0, 241, 239);
      }
      return;
    }
    if (paused)
    {
      g.drawImage(offscreenImage, 0, 0, 0);
      g.setClip(0, 0, viewWidth, viewHeight);
      if (XConnection.isNokia)
      {
        int stripY = 0;
        int color = 0;
        color = 0;
        // The fade level goes into the alpha nibble of a 4444 pixel. fadeLevel 1 gives 0x1000.
        color |= fadeLevel << 12;
        for (int j = 0; j < fadeStrip4444.length; j++)
          fadeStrip4444[j] = (short)color;

        for (stripY = 0; stripY < viewHeight; stripY += 32)
        {
          directGraphics = DirectUtils.getDirectGraphics(g);
          // The fade is drawn in 32-row strips, so fadeStrip4444 must hold at least width*32 values.
          directGraphics.drawPixels(fadeStrip4444, true, 0, viewWidth, 0, stripY, viewWidth, 32, 0, 4444);
        }

      }
      else
      {
        for (int i = 0; i < fadeStripArgb.length; i++)
          fadeStripArgb[i] = fadeShades[(fadeLevel / 3)];

        // Ten 32-row strips cover 320 lines, so a taller screen is left partly unfaded.
        for (int j = 0; j < 10; j++)
          g.drawRGB(fadeStripArgb, 0, viewWidth, 0, j * 32, viewWidth, 32, true);

      }
      if ((mapLoading) || ((gameState == stateBattle) && (fadeTargetState == stateMap)))
      {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(16777215);
        g.drawString("\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026\u2026", viewWidth >> 1, viewHeight / 2 - 10, 17);
      }
    }
    else
    {
      drawState(g, gameState);
    }

    if ((suspended) && (gameState != statePurchase))
    {
      int boxWidth = font.stringWidth("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed") + 20;
      drawBorderedBox(g, (viewWidth - boxWidth) / 2, viewHeight - 50 >> 1, boxWidth, 50, true);
      XConnection.drawOutlinedString(g, "\u6e38\u620f\u6682\u505c\u4e2d", 16777215, 0, viewWidth >> 1, (viewHeight >> 1) - 2, 33, 1);
      if (XConnection.touchEnabled)
        XConnection.drawOutlinedString(g, "\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 16777215, 0, viewWidth >> 1, (viewHeight >> 1) + 2, 17, 1);
      else
        XConnection.drawOutlinedString(g, "\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed", 16777215, 0, viewWidth >> 1, (viewHeight >> 1) + 2, 17, 1);
    }
    if (debugStats)
    {
      g.setClip(0, 0, viewWidth, viewHeight);
      g.setColor(16711680);
      g.drawString("\u603b\u8ba1\u5185\u5b58\uff1a" + totalMemory / 1024, 10, 25, 0);
      g.drawString("\u4f7f\u7528\u5185\u5b58\uff1a" + (totalMemory - freeMemory) / 1024, 10, 40, 0);
      g.drawString("\u5355\u6b21\u5faa\u73af\uff1a\u8bbe\u5b9a" + frameDelayMs + " \u5b9e\u9645 " + actualCycles, 10, 10, 0);
    }
    int canvasWidth = getWidth();
    int canvasHeight = getHeight();
    // grey out the area outside the game screen
    if (XConnection.screenWidth < canvasWidth)
    {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.setColor(8421504);
      // The grey fill covers the canvas area beyond the game's logical width or height.
      g.fillRect(XConnection.screenWidth, 0, canvasWidth - viewWidth, canvasHeight);
    }
    if (XConnection.screenHeight < canvasHeight)
    {
      g.setClip(0, 0, 320, canvasHeight);
      g.setColor(8421504);
      g.fillRect(0, XConnection.screenHeight, XConnection.screenWidth, canvasHeight - XConnection.screenHeight);
    }
  }

  void drawState(Graphics g, int state)
  {
    if (effectShowing)
    {
      drawFightTransition(g);
      return;
    }
    switch (state)
    {
    case stateTitleMenu:
      drawTitleScreen(g);
      break;
    
    case stateSaveSlots:
      drawSaveSlots(g);
      break;
    
    case stateOptions:
      drawVolumeSettings(g);
      break;
    
    case stateAbout:
      drawInfoPages(g, aboutPageTexts, aboutTabIcons);
      break;
    
    case stateHelpPages:
      drawInfoPages(g, helpPageTexts, helpTabIcons);
      break;
    
    case stateBookReader:
      drawBookReader(g);
      break;
    
    case stateLoading:
      drawLoading(g);
      break;
    
    case stateMap:
      drawGame(g);
      break;
    
    case stateGameMenu:
      if (viewWidth > 176)
        drawGame(g);
      drawGameMenu(g);
      break;
    
    case stateTalk:
      drawGame(g);
      drawTalkDialog(g);
      break;
    
    case stateBattle:
      drawBattleScreen(g);
      break;
    
    case stateShopList:
      drawShopPanel(g);
      break;
    
    case stateBattleItems:
      drawBattleItemGrid(g);
      break;
    
    case stateDefeat:
      drawGameOver(g);
      break;
    
    case stateEnding:
      drawEndingText(g);
      break;
    
    case statePurchase:
      drawMessageScreen(g);
      break;
    
    case stateActionFight:
      drawActionFight(g);
      break;
    }
    // This compares references, not contents. It works only while pendingText is set to the same
    // "" literal.
    if ((pendingText != "") && (gameState != stateLoading))
      drawDialog(g);
  }

  /**
   * Draws the walking map: the base layer, the actors listed in actorOrder (visibleActorCount of them,
   * already sorted by updateVisibleActors), the movers, the cover layer, then the text boards and
   * the level-up banner. During the opening cutscene the intro text is drawn instead.
   */
  void drawGame(Graphics g)
  {
    g.setClip(0, 0, viewWidth, viewHeight);
    if (cutsceneMode)
    {
      // The intro text is revealed downward layerOffset pixels from boardMargin, then scrolls up
      // by the distance fallOffset has fallen below its start of two rows.
      drawSceneBackdrop(g);
      g.setClip(0, boardMargin, viewWidth, layerOffset);
      board.paintVisible(g, borderWidth, boardMargin + fallOffset - textRowHeight * 2, textRowHeight, boardMargin, layerOffset);
      g.setClip(0, 0, viewWidth, viewHeight);
      return;
    }
    if ((actionPending) && (eventBoardShown) && (eventData[currentSpot][6] == 2))
    {
      // A type 2 event shows its board on a dark screen, scrolling up between the two boardMargin
      // margins.
      g.setColor(0);
      g.fillRect(0, 0, viewWidth, viewHeight);
      g.setClip(0, boardMargin, viewWidth, viewHeight - boardMargin * 2);
      board.paintVisible(g, borderWidth, boardScrollY, textRowHeight, boardMargin, viewHeight - boardMargin * 2);
      g.setClip(0, 0, viewWidth, viewHeight);
      return;
    }
    if (mapBaseLayer == null)
    {
      // enterFight and enterActionFight release the map one frame before the fight's state is
      // set. That frame shows the map last drawn into offscreenImage, as a paused frame does.
      g.drawImage(offscreenImage, 0, 0, 0);
      return;
    }
    if (clearBackground)
    {
      g.setColor(0);
      g.fillRect(0, 0, viewWidth, viewHeight);
    }
    mapBaseLayer.paint(g);
    g.setClip(0, 0, viewWidth, viewHeight);
    for (int i = 0; i < visibleActorCount; i++)
      actors[actorOrder[i]].draw(g);

    // Movers are kept in map coordinates, like the actors.
    for (int i = 0; i < moverCount; i++)
      if (moverStates[i][0] == 1)
        moverSprites[i].paintFrame(g, moverStates[i][1] + mapBaseLayer.baseX, moverStates[i][2] + mapBaseLayer.baseY);

    mapCoverLayer.paint(g);
    g.setClip(0, 0, viewWidth, viewHeight);
    // The grid of the shelf or drawer opened with key 5 (map pixels from shelfTable columns 5 and 6;
    // column 7 rows, column 8 columns), the cursor's cell filled.
    if (shelfOpen)
    {
      g.setColor(16777215);
      for (int row = 0; row < shelfTable[chestIndex][7]; row++)
        for (int col = 0; col < shelfTable[chestIndex][8]; col++)
        {
          int x = shelfGridX + mapBaseLayer.baseX + col * (cellWidth + chestCellGapX);
          int y = chestGridY + mapBaseLayer.baseY + row * (cellHeight + chestCellGapY);
          if ((row == comboCount) && (col == cursorCol))
            g.fillRect(x, y, cellWidth, cellHeight);
          else
            g.drawRect(x, y, cellWidth, cellHeight);
        }
    }
    // The buttons at the bottom that pointerPressed takes on the map (state 7, not under the
    // in-game menu or a talk): 5 and 0 while an event of type 6 to 9 waits for its key or a gem
    // can be thrown, else, for taps, one 5 in the middle.
    if (gameState == stateMap)
    {
      if ((actionPending && (eventData[currentSpot][6] > 5) && (eventData[currentSpot][6] < 10) && (pendingText == "") && (latestTaskText != null))
          || (!actionPending && hasSecondaryKey && (gemItemId != 0)))
      {
        drawKeyButton(g, viewWidth / 2 - 30, "5");
        drawKeyButton(g, viewWidth / 2 + 1, "0");
      }
      else if (XConnection.touchEnabled && !actionPending && !shelfOpen)
        drawKeyButton(g, viewWidth / 2 - 15, "5");
    }
    // The level-up banner rises levelUpRise pixels from above the active player.
    if (levelUpText != "")
      XConnection.drawOutlinedString(g, levelUpText, 16776960, 0, viewWidth >> 1, activePlayer.posY + mapBaseLayer.baseY - 40 - levelUpRise, 33, 1);
  }

  /** One 29x20 key button at the bottom of the map, where its tap region is. */
  void drawKeyButton(Graphics g, int x, String key)
  {
    drawBorderedBox(g, x, viewHeight - 24, 29, 20, true);
    XConnection.drawOutlinedString(g, key, 16777215, 0, x + 15, viewHeight - 21, 17, 1);
  }

  void drawFightTransition(Graphics g)
  {
    transitionFrame++;
    // After all effects finish, the frame counter restarts at 0. Nine more flash frames run, and
    // on frame 10 the scene reloads.
    if (transitionDone)
    {
      if (transitionFrame < 10)
      {
        if (transitionFrame % 2 == 0)
        {
          g.setColor(16777215);
          g.fillRect(0, 0, viewWidth, viewHeight);
        }
        else
        {
          g.drawImage(offscreenImage, 0, 0, 0);
        }
      }
      else
      {
        frameDelayMs = normalFrameDelay;
        endScreenEffect();
      }
    }
    else
    {
      int shakeY = 0;
      if (transitionFrame < 0)
      {
        // flash before the effects start
        if (transitionFrame % 2 == 0)
        {
          g.setColor(16777215);
          g.fillRect(0, 0, viewWidth, viewHeight);
        }
        else
        {
          g.drawImage(offscreenImage, 0, 0, 0);
        }
      }
      else
      {
        // shake the screen vertically
        shakeY = (random.nextInt() >>> 1) % 4 + 1;
        // The offset changes sign with frameCount parity, and that same offset is added to the
        // effects' y so they shake together with the scene.
        if (frameCount % 2 == 0)
          shakeY = -shakeY;
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.drawImage(offscreenImage, 0, shakeY, 0);
      }
      for (int j = 0; j < effectCount; j++)
        if (effectSlots[0][j] == 0)
        {
          if (effectSlots[1][j] == transitionFrame)
            effectSlots[0][j] = 1;
        }
        else if (effectSlots[0][j] == 1)
        {
          effectSprites20[j].nextFrame();
          if (effectSprites20[j].atEnd)
            effectSlots[0][j] = 2;
          else
            effectSprites20[j].paintFrame(g, effectSlots[2][j], effectSlots[3][j] + shakeY);
        }
        else if (effectSlots[0][j] == 2)
        {
          effectSprites19[j].nextFrame();
          if (effectSprites19[j].atEnd)
            effectSlots[0][j] = 3;
          else
            effectSprites19[j].paintFrame(g, effectSlots[2][j], effectSlots[3][j] + shakeY);
        }

      // The transition counts as done only when every effect has reached phase 3.
      transitionDone = true;
      for (int j = 0; j < effectCount; j++)
        if (effectSlots[0][j] != 3)
          transitionDone = false;

      if (transitionDone)
        transitionFrame = 0;
    }
  }

  void changeState(int nextState)
  {
    System.gc();
    pointerReleased(0, 0);
    if (offscreenImage == null)
    {
      offscreenImage = Image.createImage(viewWidth, viewHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      offscreenGraphics.setFont(font);
    }
    if (gameState == stateMap)
    {
      // remember the state of the map's type 8 events
      int count = 0;
      // The slot array is sized once per map from its type 8 objects. The later fill assumes
      // actors holds the same type 8 events in the same order.
      if (kind8States[currentMap] == null)
      {
        for (int k = 0; k < mapActors[currentMap].length; k++)
          if (mapActors[currentMap][k][0] == 8)
            count++;

        kind8States[currentMap] = new int[count];
      }
      int slot = 0;
      for (int k = 0; k < actors.length; k++)
        if (actors[k].kind == 8)
        {
          if (actors[k].hidden)
            kind8States[currentMap][slot++] = -1;
          else
            kind8States[currentMap][slot++] = actors[k].linkId;
        }

    }
    this.fadeTargetState = nextState;
    stateBeforeChange = gameState;
    // Menu-like states, and state 0 reached from most states, switch at once with no fade. Every
    // other target goes through the staged or fade path below.
    if ((this.fadeTargetState != stateSaveSlots) && (this.fadeTargetState != stateOptions) && (this.fadeTargetState != stateBookReader) && (this.fadeTargetState != stateHelpPages) && (this.fadeTargetState != stateAbout) && (this.fadeTargetState != stateGameMenu)
        && ((this.fadeTargetState != stateTitleMenu) || (stateBeforeChange == stateGameMenu) || (stateBeforeChange == stateTitleMenu) || (stateBeforeChange == stateDefeat)))
    {
      if (this.fadeTargetState == statePurchase)
      {
        // The message screen resets its reading position and remembers fallbackState so it can
        // return afterwards.
        cursorY = 0;
        shopTopRow = 0;
        dialogState = 0;
        fallbackState = gameState;
        gameState = this.fadeTargetState;
      }
      else
      {
        fadingIn = false;
        // The fade starts at level 1.
        fadeLevel = 1;
        // Each of the first two calls only moves the staged flags forward. The fade starts on the
        // third call.
        if ((XConnection.flagW) && ((firstStage) || (secondStage) || (thirdStage)))
        {
          if (firstStage)
          {
            firstStage = false;
            secondStage = true;
          }
          else if (secondStage)
          {
            secondStage = false;
            thirdStage = true;
          }
          else
          {
            paused = true;
            drawState(offscreenGraphics, gameState);
          }
        }
        else if (firstStep)
        {
          firstStep = false;
          secondStep = true;
        }
        else if (secondStep)
        {
          secondStep = false;
          thirdStep = true;
        }
        else
        {
          paused = true;
          drawState(offscreenGraphics, gameState);
          if (stateBeforeChange == stateLoading)
          {
            // The start screen images are freed once they are left.
            startScreenLogo = null;
            startScreenImage = null;
            System.gc();
          }
        }
      }
    }
    else
    {
      overlayImage = null;
      hintImage = null;
      backgroundImage = null;
      gameState = this.fadeTargetState;
    }
    if (gameState == stateDefeat)
    {
      overlayImage = null;
      hintImage = null;
      System.gc();
    }
  }
    boolean enabled;
    Sprite titleMenuMarker;
    String[][] memoryRecords;
    Sprite logoRightSprite;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int rowHeight;
    boolean confirmExit;
    boolean confirmOpen;
    boolean helpOpen;
    int listY;
    int itemGap = 15;
    int basePos;
    int[] gapWidths = {8, 4, 6, -2, -2};
    int infoTabIndex;
    int entryCursor;
    int firstVisibleEntry;
    WrappedText[] headTexts;
    int entryTextY;
    int offsetX;
    int areaY;
    int areaWidth;
    int areaHeight;
    int mode;
    Image digitImage;
    int auxCounter;
    int auxIndex;
    int walkTargetX;
    Sprite activeEffect;
    boolean animating;
    int titleMenuIndex;
    boolean logoSoundPrompt;
    boolean animatedLogoPage;
    boolean soundPromptPage;
    boolean titleMenuPage;
    boolean timerStarted;
    int lastStateId;

    /**
     * 根据当前状态绘制画面
     */
    void drawTitleScreen(Graphics g) {
        // Records the time of the first paint only; later calls keep the same startTime.
        if (!timerStarted) {
            startTime = System.currentTimeMillis();
            timerStarted = true;
        }
        // Logo and busy screens paint a full black frame and return, so none of the later states
        // are drawn while either flag is set.
        if (logoSoundPrompt || isShowingLogo) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Layout is chosen by screen size: 176 wide, then 240 high, else the larger default;
            // each has its own clip window and logo offsets.
            if (screenWidth == 176) {
                panelWidth = 140;
                // Shift binds looser than minus, so this is (screenWidth - panelWidth) / 2, which
                // centres the clip horizontally.
                g.setClip(screenWidth - panelWidth >> 1, 20, panelWidth, 75);
                g.drawImage(menuBackImage, screenWidth >> 1, 10, 17);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, screenWidth >> 1, 110, 17);
            } else if (screenHeight == 240) {
                panelWidth = 180;
                g.setClip(screenWidth - panelWidth >> 1, 30, panelWidth, 90);
                g.drawImage(menuBackImage, screenWidth >> 1, -10, 17);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, screenWidth >> 1, 135, 17);
            } else {
                panelWidth = 180;
                g.setClip(screenWidth - panelWidth >> 1, 30, panelWidth, 120);
                g.drawImage(menuBackImage, screenWidth >> 1, 15, 17);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, screenWidth >> 1, 165, 17);
            }
            if (logoSoundPrompt) {
                logoLeftSprite.paintModules(g, 0, screenHeight, 27);
                logoLeftSprite.paintModules(g, screenWidth, screenHeight, 28);
                logoLeftSprite.paintModules(g, screenWidth >> 1, screenHeight - 37, 29);
                // Tiles frame 30 every 7 pixels across the full width to form the bottom bar.
                for (int i = 0; i < screenWidth; i += 7) {
                    logoLeftSprite.paintModules(g, i, screenHeight - 28, 30);
                }
                return;
            }
            return;
        }
        if (animatedLogoPage) {
            // When painting to a graphics other than the screen's own, the saved back buffer is
            // copied in first as the backdrop.
            if (g != offscreenGraphics) {
                g.drawImage(offscreenImage, 0, 0, 0);
            }
            if (XConnection.wideScreen) {
                drawMenuBackground(g);
            }
            logoLeftSprite.paintFrame(g, (screenWidth / 2) - 52, screenHeight >> 1);
            logoCenterSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1);
            logoRightSprite.paintFrame(g, (screenWidth / 2) + 52, screenHeight >> 1);
        } else if (mobileLogoPage) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(mobileLogoImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else if (publisherLogoPage) {
            if (XConnection.traditionalChinese) {
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(publisherLogoImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else if (providerLogoPage) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(providerLogoImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else if (soundPromptPage) {
            g.drawImage(menuBackImage, screenWidth >> 1, 0, 17);
            g.setClip(0, screenHeight - 35, screenWidth, 35);
            g.drawImage(menuBackImage, screenWidth >> 1, screenHeight, 33);
            if (!XConnection.flagJ) {
                g.drawImage(menuNameImage, screenWidth >> 1, screenHeight - 36, 33);
            }
            commonWidget.paintModules(g, screenWidth >> 1, screenHeight - 13, 77);
            commonWidget.paintModules(g, 1, screenHeight - 1, 75);
            commonWidget.paintModules(g, screenWidth - 1, screenHeight - 1, 76);
        } else if (titleMenuPage && fadeFinished) {
            if (confirmExit) {
                drawExitBackdrop(g);
                g.setColor(16777215);
                g.drawString("你确定要访问游戏", screenWidth >> 1, (screenHeight / 2) - 20, 33);
                g.drawString("频道并退出游戏吗？", screenWidth >> 1, (screenHeight / 2) + 5, 33);
                commonWidget.paintModules(g, 1, screenHeight - 1, 93);
                commonWidget.paintModules(g, screenWidth - 1, screenHeight - 1, 94);
            } else if (confirmOpen) {
                drawExitBackdrop(g);
                g.setColor(16777215);
                g.drawString("更多精彩游戏", screenWidth >> 1, (screenHeight / 2) - 20, 33);
                g.drawString("尽在游戏频道", screenWidth >> 1, (screenHeight / 2) + 5, 33);
                g.drawString("wap.portal.example", screenWidth >> 1, (screenHeight / 2) + 30, 33);
                commonWidget.paintModules(g, 1, screenHeight - 1, 93);
                commonWidget.paintModules(g, screenWidth - 1, screenHeight - 1, 95);
            } else if (gameDataPending || !XConnection.lowMemory) {
                g.drawImage(menuBackImage, screenWidth >> 1, 0, 17);
                g.setClip(0, screenHeight - 35, screenWidth, 35);
                g.drawImage(menuBackImage, screenWidth >> 1, screenHeight, 33);
                if (helpOpen) {
                    commonWidget.paintModules(g, screenWidth >> 1, screenHeight - 13, 91);
                    commonWidget.paintModules(g, 1, screenHeight - 1, 75);
                    commonWidget.paintModules(g, screenWidth - 1, screenHeight - 1, 76);
                    return;
                }
                panelX = screenWidth >> 1;
                // listY eases toward basePos by 4 pixels per frame, clamped so it never
                // overshoots. While it moves, the neighbouring item is also drawn one itemGap away
                // on the side it came from.
                if (listY < basePos) {
                    listY += 4;
                    if (listY > basePos) {
                        listY = basePos;
                    }
                    // Index wraps forward, so after the last item the first is shown.
                    commonWidget.paintModules(g, panelX, listY + itemGap, mainMenuItems[(titleMenuIndex + 1) % mainMenuItems.length]);
                } else if (listY > basePos) {
                    listY -= 4;
                    if (listY < basePos) {
                        listY = basePos;
                    }
                    // Adding the array length before subtracting keeps the index non-negative when
                    // titleMenuIndex is 0.
                    commonWidget.paintModules(g, panelX, listY - itemGap, mainMenuItems[((titleMenuIndex + mainMenuItems.length) - 1) % mainMenuItems.length]);
                }
                commonWidget.paintModules(g, panelX, listY, mainMenuItems[titleMenuIndex]);
                // These two strips repaint the background over the areas just above and below the
                // centred item, hiding the sliding neighbour outside the one-row window.
                g.setClip(panelX - 55, basePos + (itemGap / 2), screenWidth - (2 * (panelX - 55)), 20);
                g.drawImage(menuBackImage, 0, screenHeight, 36);
                g.setClip(panelX - 55, (basePos - 20) - (itemGap / 2), screenWidth - (2 * (panelX - 55)), 20);
                g.drawImage(menuBackImage, 0, screenHeight, 36);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (!XConnection.flagJ) {
                    g.drawImage(menuNameImage, screenWidth >> 1, screenHeight - 36, 33);
                }
                // menuArrowOffset nudges only the arrow on the side that was pressed: negative moves the
                // upper arrow up, positive moves the lower arrow down. It is cleared after one
                // frame.
                if (menuArrowOffset < 0) {
                    commonWidget.paintModules(g, screenWidth/2, basePos - 15 + menuArrowOffset, 50);
                } else {
                    commonWidget.paintModules(g, screenWidth/2, basePos - 15, 50);
                }

                if (menuArrowOffset > 0) {
                    commonWidget.paintModules(g, screenWidth/2, basePos + 15 + menuArrowOffset, 51);
                } else {
                    commonWidget.paintModules(g, screenWidth/2, basePos + 15, 51);
                }
                menuArrowOffset = 0;
                titleMenuMarker.nextFrame();
                titleMenuMarker.paintFrame(g, panelX - 55, basePos + 15);
                titleMenuMarker.paintFrame(g, panelX + 55, basePos + 15);
            } else {
                drawTitleMenuList(g);
            }
        }
    }

    /**
     * Draws the backdrop of the exit prompts: colour bands and the exit image.
     */
    void drawExitBackdrop(Graphics g) {
        panelX = screenWidth >> 1;
        panelY = screenHeight >> 1;
        if (screenWidth == 176) {
            g.setColor(2631206);
            g.fillRect(0, 0, screenWidth, panelY - 61);
            g.setColor(0);
            g.fillRect(0, panelY + 61, screenWidth, (screenHeight - panelY) - 61);
        } else {
            // panelHeight is reused here as a scratch height for three bands stacked upward from
            // the vertical centre, each above the one before.
            panelHeight = 4;
            int bandTop = panelY - panelHeight;
            g.setColor(2105119);
            g.fillRect(0, bandTop, screenWidth, panelHeight);
            panelHeight = 25;
            int bandMiddle = bandTop - panelHeight;
            g.setColor(2433827);
            g.fillRect(0, bandMiddle, screenWidth, panelHeight);
            panelHeight = 8;
            int bandLow = bandMiddle - panelHeight;
            g.setColor(2696999);
            g.fillRect(0, bandLow, screenWidth, panelHeight);
            g.setColor(2894378);
            g.fillRect(0, 0, screenWidth, bandLow);
            g.setColor(0);
            g.fillRect(0, panelY + 85, screenWidth, (screenHeight - panelY) - 85);
        }
        // The exit image is loaded lazily on first use. Before loading, the game's scene
        // references are dropped and gc is requested to free memory. If loading returns null, the
        // image is simply not drawn and loading is tried again on the next call.
        if (exitImage == null) {
            mapCoverLayer = null;
            mapBaseLayer = null;
            actors = null;
            partner = null;
            heroActor = null;
            System.gc();
            // The resource name depends on screen width, e.g. "binexit_176".
            exitImage = XConnection.loadImage("binexit_" + screenWidth);
        }
        if (exitImage != null) {
            g.drawImage(exitImage, panelX, panelY, 3);
        }
    }

    /**
     * 绘制菜单背景
     */
    void drawMenuBackground(Graphics g) {
        g.setColor(6052956);
        g.fillRect(0, 0, screenWidth, (screenHeight / 2) - 104);
        g.setColor(328965);
        g.fillRect(0, (screenHeight / 2) - 57, screenWidth, 104);
        g.setColor(1118481);
        g.fillRect(0, (screenHeight / 2) + 71, screenWidth, (screenHeight / 2) - 71);
        g.setColor(16777215);
        g.fillRect((screenWidth / 2) - 79, (screenHeight / 2) - 23, 156, 41);
        g.setColor(0);
        g.drawRect((screenWidth / 2) - 79, (screenHeight / 2) - 23, 52, 41);
        g.drawRect((screenWidth / 2) + 25, (screenHeight / 2) - 23, 52, 41);
        logoLeftSprite.paintModules(g, screenWidth >> 1, screenHeight >> 1, 0);
    }

    /**
     * Draws the title menu as a vertical list in a panel, or the help page.
     */
    void drawTitleMenuList(Graphics g) {
        if (helpOpen) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            commonWidget.paintModules(g, screenWidth >> 1, screenHeight - 13, 91);
            commonWidget.paintModules(g, 1, screenHeight - 1, 75);
            commonWidget.paintModules(g, screenWidth - 1, screenHeight - 1, 76);
            return;
        }
        if (screenWidth > 176) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        rowHeight = 8;
        int i = 13;
        panelWidth = 176;
        panelHeight = 204;
        // On 176-wide screens the panel fills the full height; elsewhere it is a fixed 176x204
        // panel centred on the black background.
        if (screenWidth == 176) {
            panelHeight = screenHeight;
        }
        panelX = (screenWidth - panelWidth) >> 1;
        panelY = (screenHeight - panelHeight) >> 1;
        drawBorderedBox(g, panelX, panelY, panelWidth, panelHeight, true);
        // Centres the item stack in the panel: panel height minus n rows of 13 and n-1 gaps of
        // rowHeight, halved, plus 7 for the frame anchor. With 204, 5 items and rowHeight 8:
        // (204-65-32)/2+7 = 60.
        panelY += ((((panelHeight - (mainMenuItems.length * i)) - ((mainMenuItems.length - 1) * rowHeight)) / 2) + 7);
        titleMenuMarker.nextFrame();
        for (i = 0; i < mainMenuItems.length; i++) {
            commonWidget.paintModules(g, screenWidth >> 1, (i * (rowHeight + 13)) + panelY, mainMenuItems[i]);
        }
        // The two markers flank the selected row, 37 pixels either side of centre, at the same
        // pitch of rowHeight+13 that the items use.
        titleMenuMarker.paintFrame(g, (screenWidth >> 1) - 37, panelY + (titleMenuIndex * (rowHeight + 13)) + 6);
        titleMenuMarker.paintFrame(g, (screenWidth >> 1) + 37, panelY + (titleMenuIndex * (rowHeight + 13)) + 6);
    }

    /**
     * 绘制面板方法
     */
    void drawPanel(Graphics g, int x, int y, int width, int height, boolean filled) {
        // When filled is set, the interior, inset 3 pixels, is filled with the background image or a
        // flat colour, clipped so only the inside changes.
        if (filled) {
            g.setClip(x + 3, y + 3, width - 6, height - 6);
            if (backgroundImage == null) {
                g.setColor(9330500);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        drawBorderedBox(g, x, y, width, height, false);
        commonWidget.paintModules(g, x, y, 26);
        commonWidget.paintModules(g, x, y + height, 28);
        commonWidget.paintModules(g, x + width, y, 27);
        commonWidget.paintModules(g, x + width, y + height, 29);
    }

    /**
     * 绘制三个记录栏位
     */
    void drawSaveSlots(Graphics g) {
        // On screens other than 176 wide, the 176-wide menu is drawn centred over either a black
        // backdrop (lastStateId 0) or the running game.
        if (screenWidth != 176) {
            if (lastStateId == stateTitleMenu) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (menuBackImage != null) {
                    g.drawImage(menuBackImage, 0, screenHeight, 36);
                }
            } else {
                drawGame(g);
            }
        }
        offsetX = 0;
        areaY = 0;
        areaWidth = screenWidth;
        areaHeight = screenHeight;
        // offsetX and areaY are the top-left of the centred 176x220 area (190 high when
        // wideScreen is set). All later coordinates in this method add them.
        if (screenWidth != 176) {
            areaWidth = 176;
            areaHeight = 220;
            if (XConnection.wideScreen) {
                areaHeight = 190;
            }
            offsetX = (screenWidth - areaWidth) >> 1;
            areaY = (screenHeight - areaHeight) >> 1;
            g.setClip(offsetX, areaY, areaWidth, areaHeight);
        }
        if (backgroundImage == null) {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
        }
        panelWidth = areaWidth - 54;
        rowHeight = 52;
        int secondLineY = 20;
        if (XConnection.wideScreen) {
            rowHeight = 48;
        }
        if (screenWidth != 176) {
        }
        panelHeight = 44;
        if (screenWidth != 176) {
        }
        panelX = (areaWidth - panelWidth) / 2;
        panelY = 40;
        // If three rows starting at 40 would run into the bottom 27 pixels of the area, the block
        // is moved up so that the last row ends exactly 27 pixels above the area bottom.
        if (((panelY + (2 * rowHeight)) + panelHeight) > (areaHeight - 27)) {
            panelY = (areaHeight - 27) - (2 * rowHeight);
            panelY -= panelHeight;
        }
        commonWidget.paintModules(g, screenWidth >> 1, (panelY - 15) + areaY, 12);
        g.setColor(15845484);
        if (XConnection.wideScreen) {
            g.drawRoundRect(
                    (panelX - 12) + offsetX, (panelY + (saveSlot * rowHeight)) - 2 + areaY, panelWidth + 23, panelHeight + 3, 10, 10);
        } else {
            g.drawRoundRect(
                    (panelX - 14) + offsetX, (panelY + (saveSlot * rowHeight)) - 4 + areaY, panelWidth + 27, panelHeight + 7, 10, 10);
        }
        for (int i = 0; i < 3; i++) {
            g.setColor(3811099);
            g.fillRoundRect((panelX - 10) + offsetX, (i * rowHeight) + panelY + areaY, panelWidth + 20, panelHeight, 10, 10);
            // While the selection animation runs, the chosen slot's text is hidden for the first
            // two frames and drawn again from frame 2 onward.
            if (!animating || animFrame > 1 || saveSlot != i) {
                XConnection.drawOutlinedString(g, memoryRecords[i][0], 16777215, 0, (panelX + 5) + offsetX, ((i * rowHeight) + panelY + 5) + areaY, 0, 1);
                if (saveLengths[i] == 0) {
                    XConnection.drawOutlinedString(
                            g, memoryRecords[i][1], 16777215, 0, (panelX + 5) + offsetX, (((i * rowHeight) + panelY + 5) + secondLineY) + areaY, 0, 1);
                } else {
                    drawNumber(g, memoryRecords[i][1], (panelX + 10) + offsetX, (((i * rowHeight) + panelY + 5) + secondLineY) + areaY);
                }
            }
        }
        if (animating) {
            if (animFrame > 1) {
                saveBookSprite.paintModules(
                        g, screenWidth / 2, ((((panelY + (saveSlot * rowHeight)) + areaY) + (panelHeight / 2)) + 9), 4);
            }
            animFrame++;
            // The animation is one-shot: it stops and resets after frame 8, so that animFrame
            // starts at 0 the next time it is triggered.
            if (animFrame > 8) {
                animating = false;
                animFrame = 0;
            }
        }
        if (lastStateId == stateTitleMenu) {
            commonWidget.paintModules(g, 4, screenHeight - 4, 82);
        } else {
            commonWidget.paintModules(g, 4, screenHeight - 4, 81);
        }
        commonWidget.paintModules(g, (screenWidth - 4), screenHeight - 4, 16);
        drawPanel(g, offsetX, areaY, areaWidth, areaHeight, false);
    }

    /**
     * 绘制数字
     */
    void drawNumber(Graphics g, String s, int x, int y) {
        commonWidget.paintModules(g, x, y + 15, 83);
        int gap = 0;
        int gapIndex = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            // Each '-' is not drawn but adds the next entry of gapWidths to the x offset, so a
            // string with more dashes than gapWidths has entries throws
            // ArrayIndexOutOfBoundsException.
            if (s.charAt(pos) == '-') {
                gap += gapWidths[gapIndex++];
                continue;
            }
            // 从 7 像素宽的数字条图片中裁出当前数字
            g.setClip((x + (pos * 7)) + gap - 15, y + 5, 7, 10);
            // Shifts the digit strip left by digit value times 7 so that the wanted glyph falls
            // into the 7-pixel clip; for '3' the strip starts 21 pixels left of the slot. Assumes
            // characters other than '-' are ASCII digits.
            g.drawImage(digitImage, x + (pos * 7) - ((s.charAt(pos) - '0') * 7) + gap - 15, y + 5, 0);
        }
        // Restores the full-screen clip; the per-digit clips above would otherwise limit all later
        // drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the tabbed info pages of states 3 and 4.
     */
    void drawInfoPages(Graphics g, WrappedText pageTexts[], int tabIcons[]) {
        if (screenWidth != 176) {
            if (lastStateId == stateTitleMenu) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (menuBackImage != null) {
                    g.drawImage(menuBackImage, 0, screenHeight, 36);
                }
            } else {
                drawGame(g);
            }
        }
        offsetX = 0;
        areaY = 0;
        areaWidth = screenWidth;
        areaHeight = screenHeight;
        if (screenWidth != 176) {
            areaWidth = 176;
            areaHeight = 220;
            if (XConnection.wideScreen) {
                areaHeight = 190;
            }
            offsetX = (screenWidth - areaWidth) >> 1;
            areaY = (screenHeight - areaHeight) >> 1;
            g.setClip(offsetX, areaY, areaWidth, areaHeight);
        }
        if (backgroundImage == null) {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
        }
        if (gameState == stateHelpPages || infoTabIndex == 0) {
            drawScrollingText(g, pageTexts[infoTabIndex], offsetX, areaY, areaWidth, areaHeight);
        } else {
            rowHeight = 26;
            panelX = 5;
            panelY = 35;
            panelWidth = 55;
            // Draws only the visible window of entries: from firstVisibleEntry, at most characterRowsShown rows,
            // and never past the end of entries.
            for (int row = firstVisibleEntry; (row - firstVisibleEntry) < characterRowsShown && row < characterRowFrames.length; row++) {
                if (row == entryCursor) {
                    commonWidget.paintModules(
                            g, (panelX + offsetX), ((row - firstVisibleEntry) * rowHeight) + panelY + areaY, 56);
                } else {
                    commonWidget.paintModules(g, (panelX + offsetX), ((row - firstVisibleEntry) * rowHeight) + panelY + areaY, 55);
                }
                commonWidget.paintModules(g, ((panelX + (panelWidth / 2)) + offsetX), (((row - firstVisibleEntry) * rowHeight) + panelY + 9) + areaY, characterRowFrames[row]);
            }
            // The up arrow appears only when rows are scrolled off the top, and the down arrow
            // only when more rows remain below the window.
            if (firstVisibleEntry != 0) {
                commonWidget.paintModules(g, ((panelX + (panelWidth / 2)) + offsetX) - 1, (panelY - 7) + areaY, 50);
            }
            if (firstVisibleEntry + characterRowsShown < characterRowFrames.length) {
                commonWidget.paintModules(
                        g, ((panelX + (panelWidth / 2)) + offsetX) - 1, ((panelY + (characterRowsShown * rowHeight)) + 5) + areaY, 51);
            }
            panelX = 61;
            panelY -= 5;
            panelHeight = 107;
            panelWidth = 110;
            g.setColor(3811099);
            g.fillRoundRect(panelX + offsetX, panelY + areaY, panelWidth, panelHeight + 10, 10, 10);
            g.setClip(panelX + offsetX, panelY + areaY, panelWidth, panelHeight);
            // The portrait is reloaded only when the selection changes or the last load produced
            // no image, so an unchanged choice does not reload each frame.
            if (aboutHeadImage == null || entryCursor != loadedHeadId) {
                loadedHeadId = entryCursor;
                aboutHeadImage = XConnection.loadImage("head/binhead_" + loadedHeadId);
            }
            if (aboutHeadImage != null) {
                g.drawImage(aboutHeadImage, panelX + offsetX + (panelWidth / 2), (panelY + areaY + panelHeight), 33);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16756480);
            g.drawRoundRect(panelX + offsetX, panelY + areaY, panelWidth, panelHeight + 10, 10, 10);
            panelY += panelHeight;
            // entryTextY is decremented here and again below when the text overflows. When the text
            // fits, it is reset anyway.
            entryTextY--;
            rowHeight = 18;
            panelHeight = 74;
            if (XConnection.wideScreen) {
                panelHeight = 48;
            }
            // Mirrors the portrait box's right margin to the left, so the description box is
            // centred under it: 176-61-110 = 5, width 176-10 = 166.
            panelX = areaWidth - panelX - panelWidth;
            panelWidth = areaWidth - (panelX * 2);
            g.setColor(3811099);
            g.fillRoundRect(panelX + offsetX, panelY + areaY, panelWidth, panelHeight, 10, 10);
            g.setColor(16756480);
            g.drawRoundRect(panelX + offsetX, panelY + areaY, panelWidth, panelHeight, 10, 10);
            g.setColor(3811099);
            g.fillRect((panelX + offsetX + panelWidth) - 10, panelY + areaY, 10, 10);
            g.setColor(16756480);
            g.drawLine(panelX + offsetX + 10, panelY + areaY, panelX + offsetX + panelWidth, panelY + areaY);
            // When the wrapped text fits in the box, it is pinned at the top. Otherwise it scrolls
            // upward each frame and wraps back to the bottom edge once fully scrolled past.
            if ((headTexts[entryCursor].rowCount * rowHeight + 4) <= panelHeight) {
                entryTextY = panelY + 2 + areaY;
            } else {
                entryTextY--;
                if (entryTextY < (panelY - (headTexts[entryCursor].rowCount * rowHeight)) + areaY) {
                    entryTextY = panelY + panelHeight + areaY;
                } else if (entryTextY > panelY + panelHeight + areaY) {
                    entryTextY = panelY + panelHeight + areaY;
                }
            }
            g.setClip(0, panelY + 2 + areaY, screenWidth, panelHeight - 4);
            headTexts[entryCursor].paintVisible(g, panelX + 7 + offsetX, entryTextY, rowHeight, panelY + areaY, panelHeight);
        }
        g.setClip(offsetX, areaY, areaWidth, areaHeight);
        panelHeight = 21;
        panelY = 3;
        if (gameState == stateHelpPages) {
            rowHeight = 35;
        } else {
            rowHeight = 55;
        }
        // Centres the row of tabs: half the area width minus half of the tab count times the tab
        // pitch (35 in state 4, otherwise 55).
        panelX = (areaWidth / 2) - ((rowHeight * tabIcons.length) / 2);
        if (gameState == stateHelpPages) {
            for (int i = 0; i < tabIcons.length; i++) {
                if (i == infoTabIndex) {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + areaY, 10);
                } else {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + areaY, 9);
                }
                commonWidget.paintModules(g, (panelX + 5 + (i * rowHeight)) + offsetX, (panelY + 4) + areaY, tabIcons[i]);
            }
        } else {
            for (int i = 0; i < tabIcons.length; i++) {
                if (i == infoTabIndex) {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + areaY, 56);
                } else {
                    commonWidget.paintModules(g, (panelX + 3 + (i * rowHeight)) + offsetX, (panelY + 1) + areaY, 55);
                }
                commonWidget.paintModules(g, (panelX + 6 + (i * rowHeight)) + offsetX, (panelY + 4) + areaY, tabIcons[i]);
            }
        }
        commonWidget.paintModules(g, screenWidth - 4, screenHeight - 4, 16);
        drawPanel(g, offsetX, areaY, areaWidth, areaHeight, false);
        drawDivider(g, offsetX, panelY + panelHeight + areaY, areaWidth);
    }
		BookReader bookReader;

		// 当前绘制区域的位置及大小
		int boxX;
		int boxY;
		int boxW;
		int boxH;
		// 列表滚动位置
		int scrollPos;
		// 列表滚动速度
		int scrollSpeed;
		int offsetY;

		Image loadingArtImage;
		Image loadingBarImage;
		int regionWidth;

		Image panelImage;

		int progress;
		WrappedText loadingTip;

		void drawScrollingText(Graphics g, WrappedText text, int x, int y, int w, int h)
		{
			boxY = 35;
			boxX = 5;
			rowHeight = 20;
			// The box is inset by boxX on both sides, e.g. w = 176 gives boxW = 166.
			boxW = w - (boxX << 1);	// 调整区域宽度
			boxH = h - boxY - 25;
			// 绘制边框
			g.setColor(0x3A271B);
			g.fillRect(boxX + x, boxY + y, boxW, boxH);
			g.setColor(0x372B12);
			g.fillRect(boxX  + boxW - 8 + x, boxY + y, 8, boxH);
			g.setColor(0xBBA985);
			g.setClip(boxX + boxW - 7 + x, boxY + 1 + y, 7, boxH);
			g.drawRect(boxX + boxW - 9 + x, boxY - 2 + y, 8, boxH + 1);
			g.setColor(0x0);
			g.setClip(boxX + boxW - 8 + x, boxY + y, 7, boxH - 1);
			g.drawRect(boxX + boxW - 8 + x, boxY + y, 9, boxH + 2);
			// 绘制滚动条
			commonWidget.paintModules(g, boxX + boxW - 5 + x, boxY + 1 + y, 50);
			commonWidget.paintModules(g, boxX + boxW - 5 + x, boxY + boxH - 1 + y, 51);

			int pad = 5;
			// 滚动计算
			textScrollY += textScrollStep;
			// 调整偏移值
			if (text.rowCount * rowHeight <= boxH - pad * 2)
				textScrollY = boxY + pad;
			else 
				if (textScrollY < boxY + pad
				+ boxH - pad * 2 - text.rowCount * rowHeight)
				textScrollY = boxY + pad
				+ boxH - pad * 2 - text.rowCount * rowHeight;
			else 
				if (textScrollY > boxY + pad)
				textScrollY = boxY + pad;
			// 绘制文本
			g.setClip(boxX + 5 + x, boxY + pad + y, boxW, boxH - pad * 2);
			// The clip set above limits the text to the padded interior, so rows scrolled outside
			// the box are cut off.
			text.paintVisible(g, boxX + 5 + x, textScrollY + y, rowHeight, boxY 
				+ pad + y, boxH - pad * 2);
			// 调整滚动条大小及位置
			int thumbLength = boxH - 20;
			if (text.rowCount * rowHeight <= boxH - pad * 2)
				
				boxY += 7;
			else {
				// thumbLength starts as the whole track and shrinks by the overflow, so longer text gives a
				// shorter thumb; when the overflow exceeds the track, thumbLength stays at 0 and no thumb
				// body is drawn.
				if (thumbLength >= text.rowCount * rowHeight 
					- (boxH - pad * 2))
					thumbLength -= text.rowCount * rowHeight - (boxH - pad * 2);
				else 
					thumbLength = 0;
				// Thumb offset scales the scrolled distance (boxY + pad - textScrollY, from 0 up to
				// the overflow) onto the free track (boxH - 20 - thumbLength), so the thumb sits at the top
				// when unscrolled and at the bottom when fully scrolled.
				boxY += 7 + (boxH - 20 - thumbLength) * (boxY + pad - textScrollY) 
					/ (text.rowCount * rowHeight - (boxH - pad * 2));
			}
			// 绘制滚动条滑块
			commonWidget.paintModules(g, boxX + boxW - 4 + x, boxY + y, 52);
			commonWidget.paintModules(g, boxX + boxW - 4 + x, boxY + 3 + thumbLength + y, 53);
			// 绘制滚动条槽
			if (thumbLength > 0)
				drawScrollThumb(g, boxX + boxW - 7 + x, boxY + 3 + y, thumbLength);
		}

		void drawScrollThumb(Graphics g, int x, int y, int h)
		{
			g.setColor(0xF58501);
			g.fillRect(x, y, 5, h);
			g.setColor(0xFCCE04);
			g.fillRect(x + 1, y, 2, h);
			g.setColor(0xC14400);
			g.drawLine(x + 5, y, x + 5, y + h - 1);
		}

		void drawDivider(Graphics g, int x, int y, int w)
		{
			g.setColor(0x4B474B);
			g.drawLine(x + 2, y, x + w - 4, y);
			g.drawLine(x + 2, y + 3, x + w - 4, y + 3);
			g.setColor(0xFEFEFE);
			g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
			g.setColor(0xF1C86C);
			g.drawLine(x + 1, y + 2, x + w - 2, y + 2);
			int margin = w / 8;
			// 绘制分割符号
			commonWidget.paintModules(g, x + margin, y + 1, 22);
			commonWidget.paintModules(g, x + w 
				- (7 + margin), y + 1, 22);
		}

		void drawVolumeSettings(Graphics g)
		{
			if (screenWidth != 176)
			{
				if (lastStateId == stateTitleMenu)
				{
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (menuBackImage != null)
						g.drawImage(menuBackImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				}
				else
					drawGame(g);
			}

			offsetX = 0;
			offsetY = 0;
			areaWidth = screenWidth;
			areaHeight = screenHeight;
			if (screenWidth != 176)
			{
				areaWidth = 176;
				areaHeight = 220;
				if (XConnection.wideScreen)
					areaHeight = 190;
				// On screens that are not 176 wide, a 176x220 area (or 176x190) is centred, and
				// the offsets shift every later drawing into it.
				offsetX = (screenWidth - areaWidth) >> 1;
				offsetY = (screenHeight - areaHeight) >> 1;
				g.setClip(offsetX, offsetY, areaWidth, areaHeight);
			}

			if (backgroundImage == null)
			{
				g.setColor(0x8E5F44);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			else 
				g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 
					Graphics.HCENTER | Graphics.VCENTER);
			boxX = 20;
			boxY = 45;
			commonWidget.paintModules(g, screenWidth / 2, boxY - 15 + offsetY, 13);
			g.setColor(0x3A271B);
			g.fillRoundRect(boxX + offsetX, boxY + offsetY, areaWidth - (boxX << 1), 
				areaHeight - boxY - boxY + 20, 10, 10);

			boxH = 44;
			boxX = 30;
			boxY = (areaHeight - boxH) / 2;
			drawFrameBox(g, boxX + offsetX, boxY + offsetY, areaWidth - 2 * boxX, boxH);

			// Shrinks the gauge width to a multiple of 20 and centres it. For example, with
			// areaWidth 176 and boxX 30, the inner width is 116, trimmed to 100, so boxX becomes
			// 38.
			boxX = (areaWidth - (areaWidth - boxX * 2 - (areaWidth - boxX * 2) % 20)) / 2;
			boxH -= 10;
			boxY = (areaHeight - boxH) / 2;
			drawGauge(g, boxX + offsetX, boxY + offsetY, areaWidth - 2 * boxX, boxH, volume);

			commonWidget.paintModules(g, screenWidth / 2 + 8, boxY + boxH + 20 + offsetY, 63);
			// The volume is shown on a 0..20 scale.
			drawNumberText(g, volume / 5 + "", screenWidth / 2 + 10, boxY + boxH + 24 + offsetY, 6);

			commonWidget.paintModules(g, screenWidth / 2 - 28, boxY + boxH + 27 + offsetY, 78);
			commonWidget.paintModules(g, screenWidth / 2 + 28, boxY + boxH + 27 + offsetY, 79);

			commonWidget.paintModules(g, screenWidth - 4, screenHeight - 4, 16);

			drawPanel(g, offsetX, offsetY, areaWidth, areaHeight, false);
		}

		void drawBookReader(Graphics g)
		{
			bookReader.paintState(g);
		}

		/** 绘制量表 */
		void drawGauge(Graphics g, int x, int y, int w, int h, int value)
		{
			// Each of the 20 segments is w/20 wide, with one pixel kept as a gap; w is expected to
			// be a multiple of 20.
			int segmentWidth = w / 20 - 1;
			int barHeight;
			g.setColor(0x999999);
			// One segment per step of 5 from 0 to 95, so a value of 0..100 lights value/5
			// segments.
			for (int i = 0; i < 100; i += 5,
				x += segmentWidth + 1)
			{
				for (int j = 1; j <= h; j += 2)
					g.drawLine(x, y + h - j, x + segmentWidth - 1, y + h - j);

				if (i < value)
				{
					g.setColor(0xFFFF00);
					// A random height from 0 to h for each lit segment, redrawn every frame, gives
					// a flickering level effect.
					barHeight = h * (random.nextInt() & 0xF) / 15;
					g.fillRect(x, y + h - barHeight, segmentWidth, barHeight);
					g.setColor(0x999999);
				}
			}
		}

		/** 绘制框线位置及大小 */
		void drawFrameBox(Graphics g, int x, int y, int w, int h)
		{
			g.clipRect(x, y, w, h);
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, w - 1, h - 1);
			g.setColor(0x333333);
			g.drawRect(x + 1, y + 1, w, h);
			g.setColor(0x000000);
			g.drawRect(x, y, w, h);
			// Resets the clip to the full screen, which undoes any clip set by the caller,
			// including the centred area in drawVolumeSettings.
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		/** 绘制读取进度界面 */
		void drawLoading(Graphics g)
		{
			boxH = 38;	// 对话框高度
			if (XConnection.traditionalChinese)
			{
				// Both images are loaded together on first use, so checking only loadingArtImage is
				// enough.
				if (loadingArtImage == null)
				{
					loadingArtImage = XConnection.loadImageRaw("loadSp.png");
					loadingBarImage = XConnection.loadImageRaw("loadRect.png");
				}
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				boxY = (screenHeight - boxH >> 1) - 47;
				g.setColor(0x2D79D7);
				// The ring radius cycles from 8 to 25 as frameCount advances.
				int size = 8 + frameCount % 18;
				g.drawArc(screenWidth / 2 - 30 - size, boxY + 2 - size, size * 2, size * 2, 0, 360);
				g.drawImage(loadingArtImage, screenWidth >> 1, boxY, Graphics.HCENTER | Graphics.TOP );

				boxX = (screenWidth - loadingBarImage.getWidth()) / 2;
				// The clip width grows with progress / progressMax, revealing the bar image from
				// the left; progressMax must not be zero.
				g.setClip(boxX, boxY + 35, loadingBarImage.getWidth() * loadingProgress 
					/ progressMax, loadingBarImage.getHeight());
				g.drawImage(loadingBarImage, screenWidth >> 1, boxY + 35, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, screenWidth, screenHeight);

				// Moves boxY down so the caption below the dialog clears the loading art.
				boxY += 20;
			}
			else
			{
				boxX = 27;
				boxW = screenWidth - boxX * 2;
				boxY = (screenHeight - boxH >> 1) - 20;
				drawPanel(g, 0, 0, screenWidth, screenHeight, true);
				g.setColor(0x3A271B);
				g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
				commonWidget.nextFrame();
				commonWidget.paintFrame(g, boxX + 5, screenHeight / 2 - 2 - 20);
				g.setColor(0x2D2B18);
				g.fillRect(boxX + 5, screenHeight / 2 + 3 - 20, boxW - 10, 5);
				g.setColor(0x0A0406);
				g.drawLine(boxX + 5, screenHeight / 2 + 2 - 20, boxX + boxW - 6, screenHeight / 2 + 2 - 20);
				g.setColor(0x6A5E5A);
				g.drawLine(boxX + 5, screenHeight / 2 + 2 + 6 - 20, boxX + boxW - 6, screenHeight / 2 + 2 + 6 - 20);
				g.drawLine(boxX + 4, screenHeight / 2 + 3 - 20, boxX + 4, screenHeight / 2 + 3 + 4 - 20);
				g.drawLine(boxX + boxW - 5, screenHeight / 2 + 3 - 20, boxX + boxW - 5, screenHeight / 2 + 3 + 4 - 20);

				// The fill length is proportional to progress, within boxW - 11 pixels.
				drawBands(g, boxX + 5, screenHeight / 2 + 3 - 20, (boxW - 11) * loadingProgress / progressMax);
			}

			if (loadingTip != null)
				loadingTip.paintText(g, screenWidth >> 1, boxY + boxH + 10, 20, Graphics.HCENTER | Graphics.TOP);
		}

		void drawBands(Graphics g, int x, int y, int w)
		{
			g.setColor(0x640000);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y + 4, x + w, y + 4);
			g.setColor(0xFF5E5E);
			g.drawLine(x, y + 1, x + w, y + 1);
			g.setColor(0xFF0000);
			g.drawLine(x, y + 2, x + w, y + 2);
			g.setColor(0xAF0000);
			g.drawLine(x, y + 3, x + w, y + 3);
		}
	int[] fadeColors = { 0x330000, 0x660000, 0x990000, 0xcc0000, 0xFF0000, 0xcc0000, 0x990000, 0x660000, 0x330000 };
	int panelW;
	int panelH;
	int lineH;
	final int TEXT_LINE_H;
	boolean inCostumeChoose;
	int optionIndex;
	int currentPage;
	int skillCursor;
	int selectIndex;
	int itemMenuIndex;
	Image smallDigitsImg;
	Image statDigitsImg;
	Image yellowDigitsImg;
	Image skillImg;
	Image fightIcon;
	int actorIndex;
	short[][] itemInfor;
	int[][] roleAttrs;
	final int CANVAS_W;
	final int CANVAS_H;
	boolean firstRender;
	int maxLevel;

	/**
	 * Paints the menu page chosen by currentPage, then the frame, the six tabs and the hint row on
	 * top. Several branches overwrite panelY, panelH, panelW and lineH, which are fields.
	 * Everything drawn after the branch therefore uses the values left by that page.
	 */
	void drawGameMenu(Graphics g) {
		drawBackdrop(g);
		panelW = panelWidth;
		panelH = panelHeight;
		int gridX = panelX;
		int gridY = panelY;
		if (currentPage == 0) {
			// 绘制菜单主界面
			int topMargin = 22;
			int innerH = panelH - topMargin * 2;
			// These are set after innerH has already been computed from the previous panelH. From
			// here on they describe the portrait box, not the panel.
			panelH = 64;
			panelW = 54;
			// This is the vertical gap that centres a 64px portrait in each half of the inner
			// area.
			lineH = (innerH / 2 - panelH) / 2;
			g.setColor(0x3a271b);
			g.fillRect(panelX + 0x44, panelY + topMargin, 0xa, innerH);
			g.fillRoundRect(panelX + 0x44, panelY + topMargin, 0x66, innerH, 0xa, 0xa);

			g.fillRoundRect(panelX + 5, panelY + topMargin + selectIndex * innerH / 2, 75, innerH >> 1, 10, 10);

			g.setColor(0xf1c86c);
			g.drawRect(panelX + 9, panelY + topMargin + lineH + selectIndex * innerH / 2, panelW - 1, panelH - 1);

			g.setColor(0x808080);
			g.drawRect(panelX + 10, panelY + topMargin + lineH + 1, panelW - 3, panelH - 3);
			commonWidget.paintModules(g, panelX + 11, panelY + topMargin + lineH + 2, 60);

			if (partnerJoined) {
				g.drawRect(panelX + 10, panelY + topMargin + lineH + innerH / 2 + 1, panelW - 3, panelH - 3);
				commonWidget.paintModules(g, panelX + 11, panelY + topMargin + lineH + innerH / 2 + 2, 61);
			}
			Actor showRole = heroActor;

			if (selectIndex == 1) {
				showRole = partner;
			}

			// 等级
			drawStatBar(g, panelX + 0x7e, panelY + 0x25, 32, 16773543, 16766976, 7166976, showRole.level, maxLevel);
			String levelText = showRole.level + "";
			drawNumberText(g, levelText, panelX + 110 - levelText.length() * 7 / 2, panelY + 0x23, 1);

			// 体力
			drawStatBar(g, panelX + 105, panelY + 0x38, 54, 11009985, 65357, 27937, showRole.hp, showRole.maxHp);
			String hpText = showRole.hp + ":" + showRole.maxHp;
			drawNumberText(g, hpText, panelX + 105 + 27 - hpText.length() * 5 / 2, panelY + 0x33, 0);

			// 灵力
			drawStatBar(g, panelX + 105, panelY + 0x4b, 54, 16754599, 16711680, 7143424, showRole.mp, showRole.maxMp);
			String mpText = showRole.mp + ":" + showRole.maxMp;
			drawNumberText(g, mpText, panelX + 105 + 27 - mpText.length() * 5 / 2, panelY + 0x46, 0);

			// 经验
			drawStatBar(g, panelX + 105, panelY + 0x5b, 54, 10998783, 32767, 13933, showRole.exp, showRole.nextExp);
			String expText = showRole.exp + ":" + showRole.nextExp;
			drawNumberText(g, expText, panelX + 105 + 27 - expText.length() * 5 / 2, panelY + 0x56, 0);

			g.setColor(0x6c594d);
			for (int i = 0; i < 5; i++) {
				g.drawLine(panelX + 0x56, panelY + 0x74 + (i * 14), panelX + 0xa6, panelY + 0x74 + (i * 14));
			}
			lineH = 14;
			drawNumberText(g, luckValues[selectIndex] + "", panelX + 0x82, panelY + 0x6c, 1);
			int attack = showRole.attack;
			if (equipSlots[0][selectIndex] != -1) {
				// The weapon value scales attack in tenths. Example: attack 40 with value 15 shows
				// 60.
				attack = attack * equipSlots[1][selectIndex] / 10;
			}
			drawNumberText(g, attack + "", panelX + 0x82, panelY + 0x6c + lineH * 1, 2);
			int defense = showRole.defense;
			if (accessories[selectIndex] != -1) {
				defense += itemTable[accessories[selectIndex]][1];// 防御力
			}
			drawNumberText(g, defense + "", panelX + 0x82, panelY + 0x6c + lineH * 2, 3);
			drawNumberText(g, (luckValues[selectIndex] / 2) + ":", panelX + 0x82, panelY + 0x6c + lineH * 3, 4);
			drawNumberText(g, (luckValues[selectIndex] / 2) + ":", panelX + 0x82, panelY + 0x6c + lineH * 4, 4);

		} else if (currentPage == 1) {
			g.setColor(0x3a271b);
			for (int i = 0; i < 2; i++) {
				g.setClip(panelX + 73, panelY + 52 + 25 * i, 88, 5);
				g.fillRoundRect(panelX + 73 - 10, panelY + 52 + 25 * i, 98, 10, 10, 10);
			}
			commonWidget.paintModules(g, panelX + 92 + frameCount % 2 * 2, panelY + 49 + 25 * itemMenuIndex, 6);
			commonWidget.paintModules(g, panelX + 11, panelY + 32, 20 + selectIndex);

			g.setColor(0x808080);
			g.drawRect(panelX + 10, panelY + 31, 51, 61);
			g.setColor(0xf1c86c);
			g.drawRect(panelX + 9, panelY + 30, 53, 63);

			// 详细描述
			if (itemInfoText != null) {
				panelH = 72;
				// Moves the description box below the item list. Because panelY is a field, this
				// shift persists into the footer drawing for this frame.
				panelY += 104;
				lineH = TEXT_LINE_H;
				g.setColor(0x3a271b);
				g.fillRoundRect(panelX + 9, panelY, panelW - 18, panelH, 10, 10);
				// Text that fits is pinned to the top of the box. Longer text scrolls up 2px per
				// frame and wraps back to the bottom edge once fully off the top.
				if (itemInfoText.rowCount * lineH + 4 <= panelH) {
					frameCounter = panelY + 2;
				} else {
					// 描述文字过长时向上滚动
					frameCounter -= 2;
					if (frameCounter < panelY - itemInfoText.rowCount * lineH) {
						frameCounter = panelY + panelH;
					} else if (frameCounter > panelY + panelH) {
						frameCounter = panelY + panelH;
					}
				}
				g.setClip(0x0, panelY + 2, CANVAS_W, panelH - 4);
				itemInfoText.paintVisible(g, panelX + 14, frameCounter, lineH, panelY, panelH);
			}

		} else if (currentPage == 2) {
			commonWidget.paintModules(g, panelX + 11, panelY + 32, 20 + selectIndex);
			g.setColor(0x808080);
			g.drawRect(panelX + 10, panelY + 31, 51, 61);
			g.setColor(0xf1c86c);
			g.drawRect(panelX + 9, panelY + 30, 53, 63);
			g.setColor(0x3a271b);
			g.fillRoundRect(panelX + 70, panelY + 25, 97, 70, 10, 10);

			lineH = 0x10;
			for (int i = scrollOffset; i < 4 + scrollOffset && i < itemCounts[selectIndex]; i++) {
				iconSet.paintModules(g, panelX + 120, panelY + 37 + (i - scrollOffset) * lineH,
						tabGroups[selectIndex][i]);
			}
			commonWidget.paintModules(g, panelX + 92 + frameCount % 2 * 2,
					panelY + 37 + lineH * (skillCursor - scrollOffset), 6);

			if (scrollOffset > 0) {
				commonWidget.paintModules(g, panelX + 103, panelY + 20, 50);
			}
			if (scrollOffset + 4 < itemCounts[selectIndex]) {
				commonWidget.paintModules(g, panelX + 103, panelY + 31 + 70, 51);
			}

			// 详细描述
			panelH = 72;
			panelY += 104;
			lineH = TEXT_LINE_H;

			g.fillRoundRect(panelX + 9, panelY, panelW - 18, panelH, 10, 10);
			// Same scroll rule as the item page. Unlike that page, itemInfoText is not
			// null-checked here, so it must be set before page 2 is shown.
			if (itemInfoText.rowCount * lineH + 4 <= panelH) {
				frameCounter = panelY + 2;
			} else {
				frameCounter -= 2;
				if (frameCounter < panelY - itemInfoText.rowCount * lineH) {
					frameCounter = panelY + panelH;
				} else if (frameCounter > panelY + panelH) {
					frameCounter = panelY + panelH;
				}
			}
			g.setClip(0x0, panelY + 2, CANVAS_W, panelH - 4);
			itemInfoText.paintVisible(g, panelX + 14, frameCounter, lineH, panelY, panelH);
		} else if (currentPage == 3) {
			lineH = 17;
			panelH = lineH * 8;
			// The panel origin moves down to the item grid, with eight 17px rows. _x and _y are
			// captured again at the end of this page, so the scroll arrows use this shifted
			// origin.
			panelY += 43;
			panelW = 123;
			for (int i = 0; i < 8; i++) { // 绘制背景
				commonWidget.paintModules(g, panelX + 8, panelY + i * lineH, 8);
			}
			if (bagItems != null) {
				for (int i = scrollOffset; i < 8 + scrollOffset && i < bagItems[0].length; i++) {
					int x = panelX + 8 + 1;
					int y = panelY + (i - scrollOffset) * lineH + 1;
					drawIcon(g, x, y, bagItems[0][i]);
					drawNumberText(g, ";" + bagItems[1][i], x + 18, y + 10, 0);
				}
				g.setClip(0x0, 0x0, CANVAS_W, CANVAS_H);
				// The cursor border cycles through fadeColors, one entry per frame, to give a
				// pulsing red.
				g.setColor(fadeColors[frameCount % fadeColors.length]);
				g.drawRect(panelX + 7, panelY - 1 + (cursorY - scrollOffset) * lineH, 17, 17);
				g.drawRect(panelX + 7 - 1, panelY - 1 + (cursorY - scrollOffset) * lineH - 1, 19, 19);
			}
			lineH = TEXT_LINE_H;
			g.setClip(0x0, 0x0, CANVAS_W, CANVAS_H);
			g.setColor(0x3a271b);
			g.fillRoundRect(panelX + 0x2c, panelY, panelW, panelH, 10, 10);
			// itemInfoText is dereferenced even when bagItems is null, so it must be
			// non-null on this page.
			if (itemInfoText.rowCount * lineH + 4 <= panelH) {
				frameCounter = panelY + 2;
			} else {
				frameCounter -= 2;
				if (frameCounter < panelY - itemInfoText.rowCount * lineH) {
					frameCounter = panelY + panelH;
				} else if (frameCounter > panelY + panelH) {
					frameCounter = panelY + panelH;
				}
			}
			g.setClip(0x0, panelY + 2, CANVAS_W, panelH - 4);
			itemInfoText.paintVisible(g, panelX + 48, frameCounter, lineH, panelY, panelH);

			if (inCostumeChoose && partnerJoined) {
				int boxW = 76;
				int rowH = 18;
				int boxH = 29 + rowH * 2 + 8;
				// Centres the costume popup. Shift binds looser than minus, so this is (CANVAS_H -
				// boxH) / 2.
				int popupY = CANVAS_H - boxH >> 1;
				int popupX = CANVAS_W - boxW >> 1;
				drawBorderedBox(g, popupX, popupY, boxW, boxH, true);
				g.setColor(0xffffff);
				g.drawString("\u5434\u90aa", popupX + 38, popupY + 4, 0);
				g.drawString("\u5c0f\u80d6", popupX + 38, popupY + 4 + rowH, 0);
				commonWidget.paintModules(g, popupX + 36 - frameCount % 2 * 2, popupY + 12 + actorIndex * rowH, 6);

				commonWidget.paintModules(g, popupX + boxW - 4, popupY + boxH - 4, 16);
				commonWidget.paintModules(g, popupX + 4, popupY + boxH - 4, 19);

				drawDivider(g, popupX, popupY + boxH - 27, boxW);
			}
			gridX = panelX;
			gridY = panelY;
		} else if (currentPage == 4) {
			// 队伍
			if (latestTaskText != null) {
				drawScrollingText(g, latestTaskText, panelX, panelY - 10, panelW, panelH + 8);
			}
		} else if (currentPage == 5) {
			g.setColor(0x3a271b);
			for (int i = 0; i < 7; i++) {
				g.fillRoundRect(panelX + panelW / 2 - 61, panelY + 40 + 18 * i, 122, 17, 10, 10);
			}
			commonWidget.paintModules(g, panelX + panelW / 2 - 38 + frameCount % 2 * 2, panelY + 48 + 18 * optionIndex, 6);
			commonWidget.paintModules(g, panelX + panelW / 2 + 38 - frameCount % 2 * 2, panelY + 48 + 18 * optionIndex,
					7);
		}

		drawFrame(g);
		panelW = panelWidth;
		panelH = panelHeight;

		// 页签
		for (int i = 0; i < 6; i++) {
			if (i == currentPage) {
				commonWidget.paintModules(g, panelX + 4 + i * 28, panelY + 4, 10);
			} else {
				commonWidget.paintModules(g, panelX + 4 + i * 28, panelY + 4, 9);
			}
			commonWidget.paintModules(g, panelX + 6 + i * 28, panelY + 7, 31 + i);
		}

		commonWidget.paintModules(g, CANVAS_W >> 1, CANVAS_H >> 1, currentPage);
		commonWidget.paintModules(g, panelX + panelW - 4, panelY + panelH - 2, 16);
		if (currentPage == 3) {
			drawDivider(g, panelX, panelY + 39, panelW);
		}
		if (currentPage == 3 || currentPage == 5) {
			commonWidget.paintModules(g, panelX + 4, panelY + panelH - 2, 19);
		}
		if (partnerJoined && currentPage < 3) {
			// Chooses module 87 or module 30 for the partner-switch hint according to
			// XConnection.touchEnabled.
			if (XConnection.touchEnabled) {
				commonWidget.paintModules(g, CANVAS_W >> 1, panelY + panelH - 2, 87);
			} else {
				commonWidget.paintModules(g, CANVAS_W >> 1, panelY + panelH - 2, 30);
			}
		}
		drawDivider(g, panelX, panelY + panelH - 26, panelW);
		if (currentPage == 3) {
			g.setColor(0x3a271b);
			String goldText = "" + gold;
			// panelW is resized to fit the gold digits, 7px each. This happens after all other
			// uses of panelW in this frame.
			panelW = 55 + goldText.length() * 7;
			g.setClip(panelX + 8, panelY + 33, panelW, 6);
			g.fillRoundRect(panelX - 2, panelY + 33, panelW + 10, 10, 10, 10);
			drawNumberText(g, goldText, panelX + 52, panelY + 32, 6);
			commonWidget.paintModules(g, panelX + 8, panelY + 39, 62);
			if (bagItems != null) {
				if (scrollOffset > 0) {
					commonWidget.paintModules(g, gridX + 16, gridY - 8, 50);
				}
				if (scrollOffset + 8 < bagItems[0].length) {
					commonWidget.paintModules(g, gridX + 16, gridY + 8 * lineH - 16, 51);
				}
			}
		}
	}

	/**
	 * Draws one 14x14 icon from a sheet laid out 10 icons per row. The clip exposes a single cell,
	 * and the sheet is shifted so that cell lands at (X, Y). Example: id 23 is column 3, row 2, so
	 * the image is drawn at X-42, Y-28. The clip is left set, so callers must reset it.
	 */
	void drawIcon(Graphics g, int X, int Y, int id) {
		g.setClip(X, Y, 14, 14);
		g.drawImage(iconSheet, X - id % 10 * 14, Y - id / 10 * 14, 0);
	}

	/**
	 * Draws a 3px tri-colour bar in a black border, filled in proportion to value/max. Values of
	 * zero or less draw only the empty grey track.
	 */
	void drawStatBar(Graphics g, int x, int y, int width, int topColor, int midColor, int bottomColor, int value,
			int max) {
		g.setColor(0x000000);
		g.fillRect(x - 1, y, width + 2, 5);
		g.setColor(0x808080);
		g.fillRect(x, y + 1, width, 3);
		if (value > 0) {
			// The fill spans at most width-1 pixels, so a full bar ends inside the track. Example:
			// width 54, value 30, max 60 gives a line 26px long.
			width -= 1;
			g.setColor(topColor);
			// max must be nonzero whenever value > 0, or the division throws.
			g.drawLine(x, y + 1, x + width * value / max, y + 1);
			g.setColor(midColor);
			g.drawLine(x, y + 2, x + width * value / max, y + 2);
			g.setColor(bottomColor);
			g.drawLine(x, y + 3, x + width * value / max, y + 3);
		}
	}

	/**
	 * Draws digit strings by clipping one glyph cell per character and shifting a strip image so
	 * that glyph shows. Only '0'..'9' are mapped from the char code. Font 0 uses 5x7 cells and
	 * font 6 uses 7x7 cells. Any other font value uses 7x10 cells, with rows stacked 10px apart
	 * and row (font-1) chosen. The clip is reset to the full canvas on return.
	 */
	void drawNumberText(Graphics g, String str, int x, int y, int font) {
		if (font == 0) {
			for (int i = 0; i < str.length(); i++) {
				g.setClip(x + i * 5, y, 5, 7);
				g.drawImage(smallDigitsImg, x + i * 5 - (str.charAt(i) - '0') * 5, y, 0);
			}
		} else if (font == 6) {
			for (int i = 0; i < str.length(); i++) {
				g.setClip(x + i * 7, y, 7, 7);
				g.drawImage(yellowDigitsImg, x + i * 7 - (str.charAt(i) - '0') * 7, y, 0);
			}
		} else {
			for (int i = 0; i < str.length(); i++) {
				g.setClip(x + i * 7, y, 7, 10);
				// '-' and '+' use glyphs 11 and 12 of the same strip row.
				if (str.charAt(i) == '-') {
					g.drawImage(statDigitsImg, x + i * 7 - 11 * 7, y - (font - 1) * 10, 0);
				} else if (str.charAt(i) == '+') {
					g.drawImage(statDigitsImg, x + i * 7 - 12 * 7, y - (font - 1) * 10, 0);
				} else {
					// Any other char is offset from '0', so ':' and ';' reach glyphs 10 and 11 of
					// the strip. This is how "hp:maxHp" and ";count" draw a separator.
					g.drawImage(statDigitsImg, x + i * 7 - (str.charAt(i) - '0') * 7, y - (font - 1) * 10, 0);
				}
			}
		}
		g.setClip(0x0, 0x0, CANVAS_W, CANVAS_H);
	}

    boolean active;
    Image talkHeadImage;
    WrappedText textCache;
    boolean canExchange;
    int flowerRow;
    int col;
    boolean flowerDialogOpen;
    int talkSlideX;
    int talkLineIndex;
    WrappedText[] talkTexts;
    int[] talkHeadIds;
    short[][] shopItems;
    int battleTipX;
    String battleTip;
    WrappedText endingText;
    boolean skillListOpen;
    int[][] itemIds3;
    int cursorIndex;
    int[] skinHero;
    Image heroPortrait;
    Image heroBPortrait;
    FightCharactor hero;
    FightCharactor heroB;
    int[][][] fighterPositions;
    Image imageCache;
    int dialogScrollY;
    int[][] flowerCounts;
    boolean usingBattleItem;
    boolean battleItemUsed;
    int itemTargetHero;
    int actingHeroIndex;
    int battleCommandIndex;
    int battleSkillIndex;
    Sprite fightUiSprite;
    boolean actionDone;
    int talkActorKind;
    int shopReturnState;
    boolean battleCommandChosen;
    boolean drawHead;

    void drawTalkDialog(Graphics g) {
        rowHeight = lineHeight;
        panelHeight = boxHeight + 6;
        panelY = screenHeight - panelHeight;
        // progress marker reported when drawing fails
        int stepFlag = 0;
        try {
            // Heads of type 0 are drawn on the left and slide in with talkSlideX. Any other type is
            // mirrored to the right edge, unless the flower dialog (talkActorKind 13 with flowerDialogOpen) takes
            // over the screen.
            if (talkHeadIds[talkLineIndex] == 0) {
                stepFlag = 1;
                // The portrait is reloaded only when the head id changes, so repeated frames reuse
                // talkHeadImage. A failed load gives null, and the name is drawn instead.
                if (talkHeadIds[talkLineIndex] != loadedHeadId) {
                    loadedHeadId = talkHeadIds[talkLineIndex];
                    try {
                        talkHeadImage = XConnection.loadImage("head/binhead_" + loadedHeadId);
                    } catch (Exception ex1) {
                    }
                }
                if (talkHeadImage != null) {
                    // Anchor 36 is BOTTOM|LEFT, so the portrait sits just above the text box,
                    // which starts at panelY.
                    g.drawImage(talkHeadImage, talkSlideX, panelY, 36);
                } else {
                    // If no portrait image is available, the character's name is drawn in its
                    // place at the same anchor.
                    XConnection.drawOutlinedString(g,
                            GameText.characterNames[loadedHeadId],
                            0xffffff, 0, talkSlideX, panelY, 36, 1);
                }
                stepFlag = 2;
                if (XConnection.isNokia) {
                    // On Nokia devices the translucent box is drawn from the 16-bit dialogShade4444.
                    // 0x115C is DirectGraphics' 4444 ARGB format. Other devices use drawRGB with
                    // the int array dialogShadeArgb. Both buffers must be at least (screenWidth - 6)
                    // * boxHeight long.
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(dialogShade4444, true, 0, screenWidth - 6, talkSlideX + 3, panelY + 3, screenWidth - 6, boxHeight, 0, 0x115C);
                } else {
                    g.drawRGB(dialogShadeArgb, 0, screenWidth - 6, talkSlideX + 3, panelY + 3, screenWidth - 6, boxHeight, true);
                }
                stepFlag = 3;
                drawBorderedBox(g, talkSlideX, panelY, screenWidth, panelHeight, false);
                stepFlag = 4;
                // The clip limits the dialog text to two lines inside the box. paintVisible also
                // receives the panel bounds to skip rows outside them.
                g.setClip(5 + talkSlideX, panelY + 6, screenWidth - 10, 2 * lineHeight);
                talkTexts[talkLineIndex].paintVisible(g, 5 + talkSlideX, panelY + dialogScrollY, rowHeight, panelY, panelHeight);
                stepFlag = 5;
            } else if (talkActorKind != 13 || !flowerDialogOpen) {
                stepFlag = 6;
                if (talkHeadIds[talkLineIndex] != loadedHeadId) {
                    loadedHeadId = talkHeadIds[talkLineIndex];
                    try {
                        talkHeadImage = XConnection.loadImage("head/binhead_" + loadedHeadId);
                    } catch (Exception ex1) {
                    }
                }
                if (talkHeadImage != null) {
                    // Anchor 40 is BOTTOM|RIGHT, so this portrait hangs from the right edge and
                    // moves left as talkSlideX grows.
                    g.drawImage(talkHeadImage, screenWidth - talkSlideX, panelY, 40);
                } else {
                    XConnection.drawOutlinedString(g,
                            GameText.characterNames[loadedHeadId],
                            0xffffff, 0, screenWidth - talkSlideX, panelY, 40, 1);
                }
                stepFlag = 7;
                if (XConnection.isNokia) {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(dialogShade4444, true, 0, screenWidth - 6, -talkSlideX + 3, panelY + 3, screenWidth - 6, boxHeight, 0, 0x115C);
                } else {
                    g.drawRGB(dialogShadeArgb, 0, screenWidth - 6, -talkSlideX + 3, panelY + 3, screenWidth - 6, boxHeight, true);
                }
                stepFlag = 8;
                // The box is shifted by -talkSlideX, opposite to the left-side variant, so both
                // slide in from their own edge.
                drawBorderedBox(g, -talkSlideX, panelY, screenWidth, panelHeight, false);
                stepFlag = 9;
                // The clip slides with the text.
                g.setClip(5 - talkSlideX, panelY + 6, screenWidth - 10, 2 * lineHeight);
                talkTexts[talkLineIndex].paintVisible(g, -talkSlideX + 5, panelY + dialogScrollY, rowHeight, panelY, panelHeight);
                stepFlag = 10;
            }
            stepFlag = 11;
            // The choice rows below are drawn on top of whichever box was just painted. talkActorKind
            // picks which set is shown.
            if (talkActorKind == 5) {
                if (!actionDone) {
                    stepFlag = 12;
                    // The three options are spread over optionsWidth pixels from optionsX. On 240 px screens that
                    // is x = 40, 98 and 156. On 176 px screens it is x = 30, 75 and 120.
                    int optionsWidth = 176;
                    int optionsX = 40;

                    if (screenWidth == 176) {
                        optionsX = 30;
                        optionsWidth = 136;
                    }

                    for (int choice = 0; choice < 3; choice++) {
                        if (canExchange) {
                            g.drawString(exchangeLabels[choice], optionsX + choice * optionsWidth / 3 - talkSlideX, panelY + dialogScrollY + rowHeight, 0);
                        } else {
                            g.drawString(buyLabels[choice], optionsX + choice * optionsWidth / 3 - talkSlideX, panelY + dialogScrollY + rowHeight, 0);
                        }
                    }
                    stepFlag = 13;
                    // The cursor sits 5 px left of the selected option, and frameCount % 2 makes
                    // it jitter by one pixel each frame.
                    commonWidget.paintModules(g, optionsX - 5 + mode * optionsWidth / 3 - talkSlideX + frameCount % 2, panelY + dialogScrollY + rowHeight + 8, 6);
                }
            } else if (talkActorKind == 100) {
                g.setColor(16711680);
                stepFlag = 12;
                for (int choice = 0; choice < 2; choice++) {
                    // Two options are spaced half of 176 apart: x = 40 and 128. This spacing does
                    // not change with screen width.
                    g.drawString(giveLabels[choice], 40 + choice * 176 / 2 - talkSlideX, panelY + dialogScrollY + rowHeight, 0);
                }
                stepFlag = 13;
                commonWidget.paintModules(g, 40 - 5 + mode * 176 / 2 - talkSlideX + frameCount % 2, panelY + dialogScrollY + rowHeight + 8, 6);
            } else if (talkActorKind == 13) {
                if (flowerDialogOpen) {
                    // flower-giving dialog
                    int itemCount = 4;
                    int dlgW = 160;
                    int rowH = 20;
                    if (screenWidth == 240) {
                        dlgW = 190;
                        panelX = (screenWidth - dlgW) >> 1;
                    }
                    int rowGap = 4;
                    int dlgH = 82 + itemCount * rowH + rowGap;
                    int dlgX = (screenWidth - dlgW) >> 1;
                    int dlgY = (screenHeight - dlgH) >> 1;

                    drawBorderedBox(g, dlgX, dlgY, dlgW, dlgH, true);
                    // The clip is reset here because drawBorderedBox may leave a narrower clip, and the
                    // title must not be cut off.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    XConnection.drawOutlinedString(g, "献    花", 0xffffff, 0, screenWidth >> 1, dlgY + 2,
                            17, 1);
                    g.setColor(0x3A271B);
                    // Two rounded boxes are stacked: the upper one lists roses and violets owned,
                    // the lower one holds the two give rows.
                    g.fillRoundRect(dlgX + 6, dlgY + 33, dlgW - 12, 2 * rowH + 8 + rowGap, 10, 10);
                    g.fillRoundRect(dlgX + 6, dlgY + 33 + 8 + rowGap + 2 * rowH, dlgW - 12,
                            2 * rowH + 8 + rowGap, 10, 10);
                    g.setColor(0xffff00);
                    // flowerCounts[0] holds the counts owned, and flowerCounts[1] holds the counts chosen to
                    // give. Column 0 is the yellow rose and column 1 the violet.
                    g.drawString("您有【黄玫瑰】" + flowerCounts[0][0]
                            + "朵", dlgX + 6 + 6, dlgY + 29 + 8, 0);
                    g.drawString("献【黄玫瑰】",
                            dlgX + 6 + 6, dlgY + 45 + 2 * rowH + rowGap, 0);

                    g.setColor(0x9B019B);
                    g.drawString("您有【紫罗兰】" + flowerCounts[0][1]
                            + "朵", dlgX + 6 + 6, dlgY + 37 + rowH, 0);

                    g.drawString("献【紫罗兰】",
                            dlgX + 6 + 6, dlgY + 45 + 2 * rowH + rowGap + rowH + rowGap, 0);

                    g.setColor(0xF1C86C);
                    // The highlight frame moves by flowerRow * (rowH + rowGap), so flowerRow 0
                    // selects the rose row and flowerRow 1 the violet row.
                    g.drawRoundRect(dlgX + 6 + 2, dlgY + 45 + 2 * rowH + rowGap + flowerRow * (rowH + rowGap) - 1, dlgW - 17, rowH + 2, 10, 10);

                    // Count positions are measured from the wider violet label, so both rows share
                    // one column.
                    int countX = font.stringWidth("献【紫罗兰】") + dlgX + 22;
                    g.drawString("朵", countX + 16, dlgY + 45 + 2 * rowH + rowGap + rowH + rowGap, 0);
                    g.drawString("朵", countX + 16, dlgY + 45 + 2 * rowH + rowGap, 0);

                    String countText = flowerCounts[1][0] + "";
                    // The number is centred on countX by assuming about 7 px per digit.
                    drawNumberText(g, countText, countX - countText.length() * 7 / 2, dlgY + 49 + 2 * rowH + rowGap, 1);

                    // Modules 78 and 79 are drawn 10 px either side of each count.
                    commonWidget.paintModules(g, countX - 10, dlgY + 54 + 2 * rowH + rowGap, 78);
                    commonWidget.paintModules(g, countX + 10, dlgY + 54 + 2 * rowH + rowGap, 79);

                    countText = flowerCounts[1][1] + "";
                    drawNumberText(g, countText, countX - countText.length() * 7 / 2, dlgY + 49 + 2 * rowH + rowGap + rowH + rowGap, 1 | 4);

                    commonWidget.paintModules(g, countX - 10, dlgY + 54 + 2 * rowH + rowGap + rowH + rowGap, 78);
                    commonWidget.paintModules(g, countX + 10, dlgY + 54 + 2 * rowH + rowGap + rowH + rowGap, 79);

                    drawDivider(g, dlgX, dlgY + 24, dlgW);
                    drawDivider(g, dlgX, dlgY + dlgH - 30 + 3, dlgW);

                    commonWidget.paintModules(g, dlgX + dlgW - 4, dlgY + dlgH - 4, 16);
                    commonWidget.paintModules(g, dlgX + 4, dlgY + dlgH - 4, 19);

                }
                // The plain two-choice gift prompt appears only when there are no items. It needs
                // flowerCounts, even though flowerCounts is used unchecked in the branch above.
                if (!actionDone && flowerCounts != null && !flowerDialogOpen) {
                    g.setColor(16711680);
                    stepFlag = 12;
                    for (int choice = 0; choice < 2; choice++) {
                        g.drawString(flowerLabels[choice], 40 + choice * 176 / 2 - talkSlideX, panelY + dialogScrollY + rowHeight, 0);
                    }
                    stepFlag = 13;
                    commonWidget.paintModules(g, 40 - 5 + mode * 176 / 2 - talkSlideX + frameCount % 2, panelY + dialogScrollY + rowHeight + 8, 6);
                }
            }
        } catch (Exception ex) {
            System.out.println("drawDialogErro=" + stepFlag);
            System.out.println(ex.toString());
        }
    }

    void drawShopPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackdrop(g);

        int cellSize = 16;
        // The background is a 10 x 4 grid of 16 px cells, which fits the 161 x 65 frame drawn
        // next.
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 10; k++) {
                commonWidget.paintModules(g, panelX + 8 + k * cellSize, panelY + 25 + i * cellSize, 8);
            }
        }
        g.setColor(0);
        g.drawRect(panelX + 7, panelY + 24, 161, 65);
        if (shopItems != null) {
            // shopItems[0] holds the item icons and shopItems[1] their counts. Cells fill ten per
            // row.
            for (int i = 0; i < shopItems[0].length; i++) {
                drawIcon(g, panelX + (i % 10) * cellSize + 9, panelY + 25 + 1 + (i / 10) * cellSize, shopItems[0][i]);
            }
            // Counts are shown only when mode is 1. countText.length() * 5 right-aligns the text inside
            // the cell.
            if (mode == 1) {
                for (int i = 0; i < shopItems[0].length; i++) {
                    String countText = ";" + shopItems[1][i];
                    drawNumberText(g, countText, panelX - 1 + (i % 10) * cellSize + 25 - countText.length() * 5, panelY + 25 + 9 + (i / 10) * cellSize, 0);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // fadeColors rises to pure red and falls back, so the cursor border pulses with a
        // nine-frame period.
        g.setColor(fadeColors[frameCount % fadeColors.length]);
        g.drawRect(panelX + (cursorIndex % 10) * cellSize + 7, panelY + 24 + (cursorIndex / 10) * cellSize, 17, 17);
        g.drawRect(panelX + (cursorIndex % 10) * cellSize + 7 - 1, panelY + 24 + (cursorIndex / 10) * cellSize - 1, 19, 19);

        int lineH = this.textRowHeight;
        panelHeight = 160 - 55;
        // panelY is moved down in place, so this method assumes panelY was reset before each call.
        // Otherwise the description box drifts further down every frame.
        panelY += 72 + 25;
        panelWidth = 160 - 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x3A271B);
        g.fillRoundRect(panelX + 9, panelY, panelWidth, panelHeight, 10, 10);

        // scroll the description upward when it does not fit
        if (itemInfoText.rowCount * lineH + 4 <= panelHeight) {
            frameCounter = panelY + 2;
        } else {
            frameCounter -= 2;
            if (frameCounter < panelY - itemInfoText.rowCount * lineH) {
                frameCounter = panelY + panelHeight;
            } else if (frameCounter > panelY + panelHeight) {
                frameCounter = panelY + panelHeight;
            }
        }
        g.setClip(0, panelY + 2, screenWidth, panelHeight - 4);
        itemInfoText.paintVisible(g, panelX + 13, frameCounter, lineH, panelY, panelHeight);

        drawFrame(g);
        g.setColor(0xffffff);
        // 240 x 320 screens put the header text at the top of the screen. Other sizes put it
        // inside the description box at panelY + 23.
        if (screenWidth == 240 && screenHeight == 320) {
            if (shopReturnState == stateBattle) {
                fightUiSprite.paintModules(g, panelX + 20, panelY + 5, 9);
            } else {
                commonWidget.paintModules(g, panelX + 20, panelY + 5, 47);
            }

            int headerY = 10;
            int headerLineGap = 20;
            if (mode == 0) {
                g.drawString("【购买物品】", panelX, headerY, 0);
                g.drawString("拥有金钱:" + gold, panelX, headerY + headerLineGap, 0);
            } else {
                if (canExchange) {
                    g.drawString("【换取宝贝】", panelX, headerY, 0);
                    g.drawString("拥有金钱:" + gold, panelX, headerY + headerLineGap, 0);
                } else {
                    g.drawString("【卖出物品】", panelX, headerY, 0);
                    g.drawString("拥有金钱:" + gold, panelX, headerY + headerLineGap, 0);
                }
            }
        } else {
            if (mode == 0) {
                g.drawString("【购买】  金钱:" + gold, panelX + 6, panelY + 23, 36);
            } else {
                if (canExchange) {
                    g.drawString("【换取宝贝】", screenWidth >> 1, panelY + 23, 33);
                } else {
                    g.drawString("【出售】  金钱:" + gold, panelX + 6, panelY + 23, 36);
                }
            }
        }

        commonWidget.paintModules(g, screenWidth - 4, screenHeight - 4, 16);
        commonWidget.paintModules(g, 4, screenHeight - 4, 19);
    }

    void drawBattleScreen(Graphics g) {
        if (battleBackdrop != null) {

            // On 240 px screens, a 120 px wide backdrop is drawn once and then mirrored (transform
            // 2) into the right half, filling the whole width.
            if (screenWidth == 240) {
                if (battleBackdrop.getWidth() == 120) {
                    g.drawImage(battleBackdrop, 0, 48 + (screenHeight - 48) / 2 - battleBackdrop.getHeight() / 2, 0);
                    drawTransformed(g, battleBackdrop, screenWidth, 48 + (screenHeight - 48) / 2 - battleBackdrop.getHeight() / 2, 0, 0, 120, battleBackdrop.getHeight(), 2);
                } else {
                    g.drawImage(battleBackdrop, screenWidth >> 1, 48 + (screenHeight - 48) / 2, 3);
                }
            } else {
                g.drawImage(battleBackdrop, 0, 22, 0);
            }

        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (screenWidth == 240) {
            panelHeight = 48;
            // Only the fighters listed in drawOrder are drawn, in that order, so drawOrder sets
            // which fighters are drawn and their draw order.
            for (int i = 0; i < drawOrder.length; i++) {
                fighters[drawOrder[i]].draw(g);
            }
            panelY = screenHeight - panelHeight;
            panelWidth = screenWidth - 26;
            drawBorderedBox(g, 0, panelY, panelWidth, panelHeight, true);


            fightUiSprite.paintFrame(g, screenWidth - 52, panelY);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The enemy status bar is hidden only while a hero is choosing an attack, and on 240
            // px screens only when wideScreen is set.
            if (!XConnection.wideScreen || enemiesDefeated || heroesDefeated || hero.progress != fullProgress && heroB.progress != fullProgress || battleCommandChosen) {
                drawBorderedBox(g, 0, 0, screenWidth, panelHeight, true);
                if (battleEnemyCount > 1) {
                    for (int i = 0; i < battleEnemyCount; i++) {
                        // Enemies start at fighters[2]; indexes 0 and 1 are the two heroes. Each
                        // enemy takes a 40 px slot.
                        g.drawImage(fighterHeadImages[fighters[i + 2].shape], 3 + i * 40 + 0, 3, 0);
                        drawPlayerStatRow(g, fighters[i + 2], i * 40 + 35, 5);
                    }
                } else {
                    g.drawImage(fighterHeadImages[fighters[2].shape], 3, 3, 0);
                    drawPlayerStatRow(g, fighters[2], 60, 5);

                }
            }
            g.drawImage(heroPortrait, 0, screenHeight, 36);
            g.drawImage(heroBPortrait, 85, screenHeight, 36);
            drawPlayerStatRow(g, hero, 48, screenHeight - 48 + 4);
            drawPlayerStatRow(g, heroB, 48 + 90, screenHeight - 48 + 4);

        } else {
            panelHeight = 38;
            for (int i = 0; i < drawOrder.length; i++) {
                fighters[drawOrder[i]].draw(g);
            }

            panelY = screenHeight - panelHeight;
            panelWidth = screenWidth;
            drawBorderedBox(g, 0, panelY, panelWidth, panelHeight, true);


            g.setClip(0, 0, screenWidth, screenHeight);
            if (enemiesDefeated || heroesDefeated || hero.progress != fullProgress && heroB.progress != fullProgress || battleCommandChosen) {
                drawBorderedBox(g, 0, 0, screenWidth, panelHeight, true);
                if (battleEnemyCount > 1) {
                    for (int i = 0; i < battleEnemyCount; i++) {
                        g.drawImage(fighterHeadImages[fighters[i + 2].shape], 3 + i * 40 + 0, 3, 0);
                        drawPlayerStatRow(g, fighters[i + 2], i * 40 + 35, 5);
                    }
                } else {
                    g.setClip(0, 0, screenWidth, panelHeight - 3);
                    g.drawImage(fighterHeadImages[fighters[2].shape], 3, 3, 0);
                    drawPlayerStatRow(g, fighters[2], 60, 5);

                }
            }
            // Each hero portrait is clipped to its own region so that the shared arrow and button
            // images do not overlap.
            g.setClip(0 + 3, -panelHeight - 40 + screenHeight + 3, screenWidth, 0 + panelHeight - 6 + 40);
            g.drawImage(heroPortrait, -10, 0 + screenHeight, 36);
            drawPlayerStatRow(g, hero, 38, 0 + screenHeight - 38 + 4);
            g.setClip(0 + 86, -panelHeight - 40 + screenHeight + 3, screenWidth, 0 + panelHeight - 6 + 40);
            g.drawImage(heroBPortrait, 73, 0 + screenHeight, 36);
            drawPlayerStatRow(g, heroB, 38 + 84, 0 + screenHeight - 38 + 4);
        }
        // This is the inverse of the status-bar condition: a hero is waiting for input, so either
        // a target cursor or the command menu is drawn.
        if (!enemiesDefeated && !heroesDefeated && (hero.progress == fullProgress || heroB.progress == fullProgress) && !battleCommandChosen) {
            if (usingBattleItem) {
                if (!battleItemUsed) {
                    // fighterPositions is indexed by enemy count and then by the selected slot,
                    // giving the target's x and y.
                    fightUiSprite.paintModules(g, fighterPositions[battleEnemyCount - 1][itemTargetHero][0] - 20 - frameCount % 2, fighterPositions[battleEnemyCount - 1][itemTargetHero][1] - 30, 5);
                    commonWidget.paintModules(g, screenWidth - 4, screenHeight - 4, 16);
                }
            } else {
                panelY = panelHeight;
                if (screenWidth != 240 || XConnection.wideScreen) {

                    panelY = 0;
                }

                // scrolling tip bar
                int tipBarHeight = 22;
                g.setColor(0x8C6644);
                g.fillRect(0, panelY, screenWidth, tipBarHeight);
                g.setColor(0xEECC66);
                g.drawRect(0, panelY, screenWidth - 1, tipBarHeight);
                g.setClip(0 + 2, panelY, screenWidth - 4, tipBarHeight);
                g.setColor(0xffffff);

                // Tips wider than the screen scroll left 2 px per frame and restart 20 px from the
                // right edge once fully off screen. Shorter tips are centred.
                int tipWidth = font.stringWidth(battleTip);
                if (tipWidth > screenWidth) {
                    if (battleTipX > -tipWidth) {
                        battleTipX -= 2;
                    }
                    if (battleTipX <= -tipWidth) {
                        battleTipX = screenWidth - 20;
                    }

                    g.drawString(battleTip, battleTipX, panelY + 2, 0);
                } else {
                    g.drawString(battleTip, (screenWidth >> 1), panelY + 2, 17);
                }
                rowHeight = 20;
                if (skillListOpen) {
                    panelWidth = 110;
                    panelX = ((screenWidth - panelWidth) >> 1);

                    if (screenWidth == 240 && !XConnection.wideScreen) {
                        panelHeight = 10 + (10 + 17) + itemCounts[actingHeroIndex] * rowHeight;
                        panelY = (screenHeight - panelHeight) >> 1;
                    } else {
                        // panelY is computed from the previous panelHeight before panelHeight is
                        // reassigned, so this order affects where the panel lands.
                        panelY = (screenHeight - panelHeight - tipBarHeight - itemCounts[actingHeroIndex] * rowHeight - 10) / 2 + 22;
                        panelHeight = 10 + itemCounts[actingHeroIndex] * rowHeight;
                    }
                    g.setClip(panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6);


                    if (screenWidth == 240 && !XConnection.wideScreen) {
                        if (backgroundImage == null) {
                            g.setColor(0x8E5F44);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        } else {
                            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                        }
                    } else if (XConnection.isNokia) {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        // The translucent strip is tiled down the panel boxHeight rows at a time.
                        // The clip set above trims the last tile.
                        for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                            directGraphics.drawPixels(dialogShade4444, true, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, 0, 0x115C);
                        }
                    } else {
                        for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                            g.drawRGB(dialogShadeArgb, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, true);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    for (int i = 0; i < itemCounts[actingHeroIndex]; i++) {
                        // Skill icons are taken from tabGroups for the acting hero, one row of 20
                        // px each. battleSkillIndex selects the row under the cursor.
                        iconSet.paintModules(g, screenWidth / 2, panelY + 15 + rowHeight * i, tabGroups[actingHeroIndex][i]);
                    }
                    if (screenWidth == 240 && !XConnection.wideScreen) {
                        drawDivider(g, panelX, panelY + panelHeight - 28, panelWidth);
                        fightUiSprite.paintModules(g, panelX + 4, panelY + panelHeight - 4, 6);
                        fightUiSprite.paintModules(g, panelX + panelWidth - 4, panelY + panelHeight - 4, 7);
                    }
                    fightUiSprite.paintModules(g, (screenWidth / 2) - 26 - frameCount % 2, panelY + 16 + rowHeight * battleSkillIndex, 5);
                    drawPanel(g, panelX, panelY, panelWidth, panelHeight, false);
                } else {
                    panelWidth = 90;
                    panelX = ((screenWidth - panelWidth) >> 1);

                    if (screenWidth == 240 && !XConnection.wideScreen) {
                        panelHeight = (10 + 10) + 4 * rowHeight;
                        panelY = (screenHeight - panelHeight) >> 1;
                    } else {
                        // As above, panelY uses the older panelHeight before the fixed four-row
                        // height of 100 px is stored.
                        panelY = (screenHeight - panelHeight - tipBarHeight - 4 * rowHeight - (10 + 10)) / 2 + 22;
                        panelHeight = (10 + 10) + 4 * rowHeight;
                    }
                    if (screenWidth == 240 && !XConnection.wideScreen) {
                        drawPanel(g, panelX, panelY, panelWidth, panelHeight, true);
                    } else {
                        g.setClip(panelX, panelY, panelWidth, panelHeight);
                        if (XConnection.isNokia) {
                            directGraphics = DirectUtils.getDirectGraphics(g);
                            for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                                directGraphics.drawPixels(dialogShade4444, true, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, 0, 0x115C);
                            }
                        } else {
                            for (int i = panelY + 3; i < panelY - 3 + panelHeight; i += boxHeight) {
                                g.drawRGB(dialogShadeArgb, 0, screenWidth - 6, 3, i, screenWidth - 6, boxHeight, true);
                            }
                        }
                        drawPanel(g, panelX, panelY, panelWidth, panelHeight, false);
                    }
                    fightUiSprite.paintModules(g, screenWidth >> 1, panelY + (panelHeight >> 1), 4);
                    // The menu cursor moves 20 px per option using battleCommandIndex and is placed 30 px
                    // above the menu's middle.
                    fightUiSprite.paintModules(g, (screenWidth / 2) - 20 - (frameCount % 2), panelY + (panelHeight >> 1) - 30 + battleCommandIndex * rowHeight, 5);
                }
            }
        }
    }

    /**
     * Draws the pending message built by updateDialog. Style 0 is a two-line box that slides down
     * from the top by dialogOffset and scrolls its rows by dialogScrollY; any other style is a box
     * centred on the screen that opens to dialogHeight, with dialogRowPitch as the row pitch.
     */
    void drawDialog(Graphics g) {
        // dialogs is built by the first updateDialog after the text is set.
        if (dialogs == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (dialogMode == 0) {
            panelHeight = boxHeight + 6;
            panelY = dialogOffset;
            // The same translucent strip as the talk box of state 9.
            if (XConnection.isNokia) {
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(dialogShade4444, true, 0, screenWidth - 6, 3, panelY + 3, screenWidth - 6, boxHeight, 0, 0x115C);
            } else {
                g.drawRGB(dialogShadeArgb, 0, screenWidth - 6, 3, panelY + 3, screenWidth - 6, boxHeight, true);
            }
            drawBorderedBox(g, 0, panelY, screenWidth, panelHeight, false);
            g.setClip(5, panelY + 6, screenWidth - 10, 2 * lineHeight);
            dialogs[dialogIndex].paintVisible(g, 5, panelY + dialogScrollY, lineHeight, panelY, panelHeight);
        } else if (dialogHeight > 0) {
            panelWidth = dialogBoxWidth;
            panelHeight = dialogHeight;
            panelX = (screenWidth - panelWidth) >> 1;
            panelY = (screenHeight - panelHeight) >> 1;
            drawBorderedBox(g, panelX, panelY, panelWidth, panelHeight, true);
            // The rows keep the place they have in the fully open box, so the opening box
            // uncovers them from the middle outward.
            g.setClip(panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6);
            dialogs[dialogIndex].paintText(g, screenWidth >> 1, ((screenHeight - dialogFullHeight) >> 1) + 5 + (dialogRowPitch - font.getHeight()) / 2, dialogRowPitch, messageAnchor);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Backdrop of the opening cutscene and of the game-over screen: failBackImage across the top and
     * failImage across the bottom (the same image on screens other than 240 wide).
     */
    void drawSceneBackdrop(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (failBackImage != null) {
            g.drawImage(failBackImage, screenWidth >> 1, 0, 17);
        }
        if (failImage != null) {
            g.drawImage(failImage, screenWidth >> 1, screenHeight, 33);
        }
    }

    void drawGameOver(Graphics g) {
        drawSceneBackdrop(g);
        if (failTextImage != null) {
            g.drawImage(failTextImage, 30, 70, 0);
        }
        commonWidget.paintModules(g, 4, screenHeight - 4, 19);
    }

    void drawEndingText(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        rowHeight = 24;
        // Text is vertically centred: for example, 5 rows at 24 px on a 320 px screen give panelY
        // = (320 - 120) / 2 = 100.
        int spareHeight = screenHeight - (endingText.rowCount * rowHeight);
        panelY = spareHeight >> 1;
        endingText.paintVisibleAligned(g, screenWidth >> 1, panelY, rowHeight, panelY, screenHeight, 17);

        commonWidget.paintModules(g, 4, screenHeight - 4, 19);
    }

  boolean ready;
  boolean showingMenu;
  WrappedText helpText;
  WrappedText dialog;
  int dialogState;
  int shopVisibleRows;
  int shopTopRow;
  int subTimer;
  Image actionFightBackdrop;

  void drawActionFight(Graphics graphics) {
    int i;
    if(this.actionFightBackdrop != null) {
      if(this.screenWidth == 240) {
        // Centre anchor (HCENTER|VCENTER). On 240-wide screens the image is centred in the area
        // below the 48-pixel top panel. On other widths it is drawn top-left at y=22.
        graphics.drawImage(this.actionFightBackdrop, this.screenWidth >> 1, 48 + (this.screenHeight - 48) / 2, 3);
      } else {
        graphics.drawImage(this.actionFightBackdrop, 0, 22, 0);
      }
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    // Walks actionFighterCount + 2 sprite slots in actionDrawOrder order, so actionDrawOrder needs
    // that many entries. Only the first actionFighterCount slots have a matching actor in
    // actionFighters to draw over the sprite.
    for(i = 0; i < this.actionFighterCount + 2; ++i) {
      if(this.actionSprites[this.actionDrawOrder[i]] != null) {
        this.actionSprites[this.actionDrawOrder[i]].paint(graphics);
        if(i < this.actionFighterCount) {
          this.actionFighters[i].draw(graphics);
        }
      }
    }

    //画出输出的后续攻击图标
    if(this.attackPattern == 3 && this.actionSprites[this.actionFighterCount] != null) {
      this.actionSprites[this.actionFighterCount].paintFrame(graphics, this.effectStartX1, this.effectStartY1);
      this.actionSprites[this.actionFighterCount].paintFrame(graphics, this.effectStartX2, this.effectStartY2);
    }

    // panelX, panelY, panelWidth, panelHeight and rowHeight are shared scratch fields. Every draw
    // method overwrites them, so their values only hold until the next draw call.
    if(this.screenWidth == 240) {
      this.panelHeight = 48;
      this.panelY = this.screenHeight - this.panelHeight;
      this.panelWidth = this.screenWidth - 26;
      this.drawBorderedBox(graphics, 0, this.panelY, this.panelWidth, this.panelHeight, true);
      this.fightUiSprite.paintFrame(graphics, this.screenWidth - 52, this.panelY);

      this.drawBorderedBox(graphics, 0, 0, this.screenWidth, this.panelHeight, true);
      // Splits the top panel into three equal slots inside a 3-pixel border, e.g. (240 - 6) / 3 =
      // 78 pixels each.
      this.rowHeight = (this.screenWidth - 6) / 3;
      for(i = 0; i < 3; ++i) {
        // The clip keeps each banner copy inside its own slot. Anchor 6 is VCENTER|LEFT.
        graphics.setClip(3 + this.rowHeight * i, 3, this.rowHeight, this.panelHeight - 6);
        graphics.drawImage(this.enemySlotImage, 3 + this.rowHeight * i, this.panelHeight / 2, 6);
      }

      // Restores the full-screen clip before drawing anything outside the slots.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Anchor 36 is LEFT|BOTTOM, so the banner sits 2 pixels above the bottom edge.
      graphics.drawImage(this.heroPanelImage, 3, this.screenHeight - 2, 36);

      // Top row: one gauge pair per slot
      this.panelX = 46;
      this.panelY = 27;
      // Here rowHeight is reused as the horizontal step between slots, not a height.
      this.rowHeight = 77;
      this.panelWidth = 34;

      String text;
      // actionFighters holds the first enemyTotal actors in the top row, then enemyCount more
      // for the bottom panel.
      for(i = 0; i < this.enemyTotal; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34, 2);
        graphics.setColor(16711680);
        // The fill scales hp to the 34-pixel bar, e.g. 50 of 100 gives 17 pixels. maxHp must
        // be nonzero or the integer division throws.
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34 * this.actionFighters[i].hp / this.actionFighters[i].maxHp, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY - 1, 35, 3);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34, 2);
        graphics.setColor(65280);
        // Second bar of the pair, 13 pixels below, scales progress against fullProgress.
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34 * this.actionFighters[i].progress / fullProgress, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY + 12, 35, 3);
        text = this.actionFighters[i].progress + ":" + fullProgress;
        // Centres the label over the bar, assuming about 7 pixels per character, then shifts it 5
        // pixels left.
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8, 6);
        text = this.actionFighters[i].hp + ":" + this.actionFighters[i].maxHp;
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8 + 13, 6);
      }

      // Bottom panel: gauge pairs stacked vertically
      this.panelX = 94;
      this.panelY = this.screenHeight - 32;
      this.rowHeight = 18;
      this.panelWidth = 50;
      int barHeight = 6;

      for(i = 0; i < this.enemyCount; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY, 50, barHeight);
        graphics.setColor(16711680);
        // Bottom-panel actors are indexed from enemyTotal onward. The same hp and progress
        // scaling applies, over 50 pixels.
        graphics.fillRect(this.panelX, this.panelY, 50 * this.actionFighters[i + this.enemyTotal].hp / this.actionFighters[i + this.enemyTotal].maxHp, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY - 1, 51, barHeight + 1);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50, barHeight);
        graphics.setColor(65280);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50 * this.actionFighters[i + this.enemyTotal].progress / fullProgress, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY + this.rowHeight - 1, 51, barHeight + 1);
        String label = this.actionFighters[i + this.enemyTotal].progress + ":" + fullProgress;
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1, 6);
        label = this.actionFighters[i + this.enemyTotal].hp + ":" + this.actionFighters[i + this.enemyTotal].maxHp;
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1 + this.rowHeight, 6);
      }
    } else {
      this.panelHeight = 38;
      this.panelY = this.screenHeight - this.panelHeight;
      this.panelWidth = this.screenWidth;
      this.drawBorderedBox(graphics, 0, this.panelY, this.panelWidth, this.panelHeight, true);
      this.drawBorderedBox(graphics, 0, 0, this.screenWidth, this.panelHeight, true);
      this.rowHeight = (this.screenWidth - 6) / 3;

      for(i = 0; i < 3; ++i) {
        graphics.setClip(3 + this.rowHeight * i, 3, this.rowHeight, this.panelHeight - 6);
        graphics.drawImage(this.enemySlotImage, 3 + this.rowHeight * i, this.panelHeight / 2, 6);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawImage(this.heroPanelImage, 3, this.screenHeight - 2, 36);
      // The slot spacing keeps the third-of-screen width computed above
      this.panelX = 22;
      this.panelY = 18;
      this.panelWidth = 34;

      String text;
      for(i = 0; i < this.enemyTotal; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34, 2);
        graphics.setColor(16711680);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY, 34 * this.actionFighters[i].hp / this.actionFighters[i].maxHp, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY - 1, 35, 3);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34, 2);
        graphics.setColor(65280);
        graphics.fillRect(this.panelX + this.rowHeight * i, this.panelY + 13, 34 * this.actionFighters[i].progress / fullProgress, 2);
        graphics.setColor(0);
        graphics.drawRect(this.panelX + this.rowHeight * i - 1, this.panelY + 12, 35, 3);
        text = this.actionFighters[i].progress + ":" + fullProgress;
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8, 6);
        text = this.actionFighters[i].hp + ":" + this.actionFighters[i].maxHp;
        this.drawNumberText(graphics, text, this.panelX + this.rowHeight * i + this.panelWidth / 2 - text.length() * 7 / 2 - 5, this.panelY - 8 + 13, 6);
      }

      this.panelX = 94;
      this.panelY = this.screenHeight - 25;
      this.rowHeight = 16;
      this.panelWidth = 50;
      int barHeight = 4;

      for(i = 0; i < this.enemyCount; ++i) {
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY, 50, barHeight);
        graphics.setColor(16711680);
        graphics.fillRect(this.panelX, this.panelY, 50 * this.actionFighters[i + this.enemyTotal].hp / this.actionFighters[i + this.enemyTotal].maxHp, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY - 1, 51, barHeight + 1);
        graphics.setColor(8421504);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50, barHeight);
        graphics.setColor(65280);
        graphics.fillRect(this.panelX, this.panelY + this.rowHeight, 50 * this.actionFighters[i + this.enemyTotal].progress / fullProgress, barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.panelX - 1, this.panelY + this.rowHeight - 1, 51, barHeight + 1);
        String label = this.actionFighters[i + this.enemyTotal].progress + ":" + fullProgress;
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1, 6);
        label = this.actionFighters[i + this.enemyTotal].hp + ":" + this.actionFighters[i + this.enemyTotal].maxHp;
        this.drawNumberText(graphics, label, this.panelX + this.panelWidth / 2 - label.length() * 7 / 2, this.panelY - 8 - 1 + this.rowHeight, 6);
      }
    }

  }

  /**
   * Draws the two-entry list screen when dialogState is 0, a waiting line when itemCount is 3, and
   * the dialog text otherwise. The corner widgets follow from the same states.
   */
  void drawMessageScreen(Graphics graphics) {
    if(this.backgroundImage == null) {
      graphics.setColor(9330500);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    } else {
      int centerX = this.screenWidth >> 1;
      int centerY = this.screenHeight >> 1;
      graphics.drawImage(this.backgroundImage, centerX, centerY, 3);
    }

    graphics.setColor(2889738);
    graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
    graphics.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
    //用于显示短信列表
    if(this.dialogState == 0) {
      // Progress marker reported if drawing fails
      int step = 0;
      try {
        this.rowHeight = 22;
        this.panelX = this.screenWidth == 240 ? 15 : 10;
        this.panelY = 40;
        this.panelHeight = this.screenHeight - this.panelY - 21;
        // Number of rows that fit below the title, capped at 2 because the list has two entries.
        this.shopVisibleRows = this.panelHeight / this.rowHeight;
        if(this.shopVisibleRows > 2) {
          this.shopVisibleRows = 2;
        }

        String title = "游戏秘籍";
        XConnection.drawOutlinedString(
                graphics, title, 0xFFFFFF, 0xFFFFFF, this.screenWidth >> 1, this.panelY - 6,
                Graphics.HCENTER | Graphics.BOTTOM, 2
        );
        step = 1;

        int row;
        // Draws rows from the top index shopTopRow. It stops after shopVisibleRows rows or at the
        // end of the two-entry list.
        for(row = this.shopTopRow; row - this.shopTopRow < this.shopVisibleRows && row < 2; ++row) {
          // The selected row swaps the fill and text colours.
          if(row == this.cursorY) {
            graphics.setColor(15987442);
            graphics.fillRect(this.panelX, this.panelY + (row - this.shopTopRow) * this.rowHeight, this.screenWidth - this.panelX * 2, this.rowHeight - 2);
            graphics.setColor(2889738);
          } else {
            graphics.setColor(2889738);
            graphics.fillRect(this.panelX, this.panelY + (row - this.shopTopRow) * this.rowHeight, this.screenWidth - this.panelX * 2, this.rowHeight - 2);
            graphics.setColor(15987442);
          }

          // itemTypes2 maps each row to an item type. unlockFlags then chooses the plain name or a
          // name with a status suffix, and type 9 gets its own suffix.
          if(this.unlockFlags[this.itemTypes2[row]] == 0) {
            graphics.drawString(GameText.shopItemNames[this.itemTypes2[row]], this.panelX + 30, this.panelY + (row - this.shopTopRow) * this.rowHeight + 1, 0);
          } else if(this.itemTypes2[row] == 9) {
            graphics.drawString(new StringBuffer().append(GameText.shopItemNames[this.itemTypes2[row]]).append(" √查看攻略").toString(), this.panelX + 30, this.panelY + (row - this.shopTopRow) * this.rowHeight + 1, 0);
          } else {
            graphics.drawString(new StringBuffer().append(GameText.shopItemNames[this.itemTypes2[row]]).append(" √已购买").toString(), this.panelX + 30, this.panelY + (row - this.shopTopRow) * this.rowHeight + 1, 0);
          }
        }

        step = 2;
        // Shown only when rows are scrolled off above the visible window.
        if(this.shopTopRow > 0) {
          this.commonWidget.paintModules(graphics, this.screenWidth >> 1, this.panelY - 7, 50);
        }

        step = 3;
        // Shown only when more rows remain below the visible window.
        if(this.shopTopRow + this.shopVisibleRows < 2) {
          this.commonWidget.paintModules(graphics, this.screenWidth >> 1, this.panelY + this.shopVisibleRows * this.rowHeight + 5, 51);
        }

        step = 4;
        // frameCount % 2 * 2 moves the cursor marker between offsets 0 and 2 on alternate frames.
        this.commonWidget.paintModules(graphics, this.panelX + 30 - 4 + this.frameCount % 2 * 2, this.panelY + (this.cursorY - this.shopTopRow) * this.rowHeight + this.rowHeight / 2, 6);
      } catch (Exception ex) {
        System.out.println("duanxinErro=" + step);
        ex.toString();
        System.out.println(
                "duanXinTopNum=" + this.shopTopRow
                        + ",showDuanXinNum=" + this.shopVisibleRows + ",duanXinNum="
                        + 2 + ",duanXinSelect=" + this.cursorY
        );
      }
    } else if(this.itemCount == 3) {
      graphics.setColor(16777215);
      // Anchor 17 is HCENTER|TOP.
      graphics.drawString("发送中，请稍候……", this.screenWidth >> 1, (this.screenHeight >> 1) - 15, 17);
    } else {
      int lineHeight = 16;
      if(this.screenWidth == 240) {
        lineHeight = 20;
      }

      // Centres the whole block vertically: (height - lines * lineHeight) / 2.
      this.dialog.paintText(
              graphics, this.screenWidth >> 1, (this.screenHeight - this.dialog.normalRunCount * lineHeight) / 2, lineHeight,
              17
      );
    }

    if(this.itemCount != 3) {
      // Dialog states 1 and 3 get their own pair of corner widgets. Other states get one
      // right-hand widget, plus a left one for the list.
      if(this.dialogState == 1 || this.dialogState == 3) {
        this.commonWidget.paintModules(graphics, 1, this.screenHeight - 1, 75);
        this.commonWidget.paintModules(graphics, this.screenWidth - 1, this.screenHeight - 1, 76);
      } else {
        if(this.dialogState == 0) {
          this.commonWidget.paintModules(graphics, 4, this.screenHeight - 4, 19);
        }

        this.commonWidget.paintModules(graphics, this.screenWidth - 4, this.screenHeight - 4, 16);
      }
    }

  }

  int[][] battleItems;

  /**
   * Relies on drawBackdrop to set panelX and panelY before the grid is placed, so this call order
   * matters.
   */
  void drawBattleItemGrid(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.drawBackdrop(graphics);
    // A 10 x 5 grid of 16-pixel cells, so at most 50 entries have a cell of their own.
    int columns = 10;
    int rows = 5;
    int cell = 16;

    int index;
    for(index = 0; index < rows; ++index) {
      for(int column = 0; column < columns; ++column) {
        this.commonWidget.paintModules(graphics, this.panelX + 8 + column * cell, this.panelY + 25 + index * cell, 8);
      }
    }

    graphics.setColor(0);
    graphics.drawRect(this.panelX + 7, this.panelY + 24, columns * cell + 1, rows * cell + 1);

    String text;
    // battleItems[0] holds the icon for each entry and battleItems[1] the number shown under it.
    // Both rows must be at least as long as battleItems[0].
    if(this.battleItems != null) {
      for(index = 0; index < this.battleItems[0].length; ++index) {
        // Entry index maps to column index % 10 and row index / 10, e.g. entry 23 is column 3, row
        // 2.
        this.drawIcon(graphics, this.panelX + index % 10 * cell + 9, this.panelY + 26 + index / columns * cell, this.battleItems[0][index]);
      }

      text = "";

      for(index = 0; index < this.battleItems[0].length; ++index) {
        text = ";" + this.battleItems[1][index];
        this.drawNumberText(graphics, text, this.panelX + index % 10 * cell + 24 - text.length() * 5, this.panelY + 34 + index / columns * cell, 0);
      }
    }

    if(this.battleItems != null) {
      // The highlight colour steps through the nine fadeColors entries, one per frame, and
      // repeats.
      graphics.setColor(this.fadeColors[this.frameCount % this.fadeColors.length]);
      graphics.drawRect(this.panelX + this.cursorIndex % 10 * 16 + 8, this.panelY + 25 + this.cursorIndex / 10 * 16, cell, cell);
      graphics.drawRect(this.panelX + this.cursorIndex % 10 * 16 + 8 - 1, this.panelY + 25 + this.cursorIndex / 10 * 16 - 1, cell + 2, cell + 2);
    }

    int lineHeight = this.textRowHeight;
    this.panelHeight = 89;
    // The description box starts 113 pixels below the grid origin.
    this.panelY += 113;
    this.panelWidth = 158;
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(3811099);
    graphics.fillRoundRect(this.panelX + 9, this.panelY, this.panelWidth, this.panelHeight, 10, 10);

    // Text that fits stays put; longer text scrolls upward and wraps around
    if(this.itemInfoText.rowCount * lineHeight + 4 <= this.panelHeight) {
      this.frameCounter = this.panelY + 2;
    } else {
      this.frameCounter -= 2;
      // Once the last line has passed above the box top, the text restarts from the box bottom.
      if(this.frameCounter < this.panelY - this.itemInfoText.rowCount * lineHeight) {
        this.frameCounter = this.panelY + this.panelHeight;
      } else if(this.frameCounter > this.panelY + this.panelHeight) {
        this.frameCounter = this.panelY + this.panelHeight;
      }
    }

    // Clips the text to the box interior so scrolled lines do not spill outside it.
    graphics.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
    this.itemInfoText.paintVisible(graphics, this.panelX + 13, this.frameCounter, lineHeight, this.panelY, this.panelHeight);
    // drawFrame recomputes panelX and panelY. The icon and corner widgets after this call use the
    // frame's position, not the text box's.
    this.drawFrame(graphics);
    this.fightUiSprite.paintModules(graphics, this.panelX + 20, this.panelY + 5, 8);
    this.commonWidget.paintModules(graphics, this.screenWidth - 4, this.screenHeight - 4, 16);
    this.commonWidget.paintModules(graphics, 4, this.screenHeight - 4, 19);

  }

  /**
   * Centres a 176-pixel-wide backdrop. Subtraction binds tighter than >>, so on a 240-wide screen
   * panelX = (240 - 176) >> 1 = 32.
   */
  void drawBackdrop(Graphics graphics) {
    this.panelWidth = 176;
    this.panelX = this.screenWidth - this.panelWidth >> 1;
    if(this.screenWidth == 176) {
      this.panelHeight = this.screenHeight;
    } else {
      this.panelHeight = 220;
    }

    this.panelY = this.screenHeight - this.panelHeight >> 1;
    graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
    if(this.backgroundImage == null) {
      graphics.setColor(9330500);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    } else {
      graphics.drawImage(this.backgroundImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
    }

    // After the backdrop is drawn, panelY is re-centred for a 204-pixel content area. For a
    // 320-high screen this is (320 - 204) >> 1 = 58.
    this.panelHeight = 204;
    this.panelY = this.screenHeight - this.panelHeight >> 1;
  }

  /**
   * Sets panelX, panelY, panelWidth and panelHeight to the centred frame, and leaves them set for
   * the caller.
   */
  void drawFrame(Graphics graphics) {
    if(this.screenWidth == 176) {
      this.panelWidth = 176;
      this.panelHeight = this.screenHeight;
    } else {
      this.panelWidth = 176;
      this.panelHeight = 220;
    }

    this.panelX = this.screenWidth - this.panelWidth >> 1;
    this.panelY = this.screenHeight - this.panelHeight >> 1;
    this.drawBorderedBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, false);
    this.drawDivider(graphics, this.panelX, this.panelY + 22, this.panelWidth);
    this.commonWidget.paintModules(graphics, this.panelX, this.panelY, 26);
    this.commonWidget.paintModules(graphics, this.panelX, this.panelY + this.panelHeight, 28);
    this.commonWidget.paintModules(graphics, this.panelX + this.panelWidth, this.panelY, 27);
    this.commonWidget.paintModules(graphics, this.panelX + this.panelWidth, this.panelY + this.panelHeight, 29);
  }

  /**
   * Without commonWidget, a plain three-line border is drawn over an optional flat fill. With it,
   * the fill comes from the background image and ornament widgets are added.
   */
  void drawBorderedBox(Graphics graphics, int x, int y, int width, int height, boolean filled) {
    int offset;
    if(this.commonWidget == null) {
      if(filled) {
        graphics.setColor(3811099);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
      }

      graphics.setColor(16711422);
      graphics.drawRect(x, y, width - 1, height - 1);
      graphics.setColor(15845484);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(3816506);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    } else {
      if(filled) {
        // The clip limits the background fill to the inside of the border.
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
        if(this.backgroundImage == null) {
          graphics.setColor(9330500);
          graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        } else {
          graphics.drawImage(this.backgroundImage, x + width / 2, y + height / 2, 3);
        }
      }

      // The full-screen clip has to be restored before the border and ornaments, which sit on or
      // past the panel edges.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(16711422);
      graphics.drawRect(x, y, width - 1, height - 1);
      graphics.setColor(15845484);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(3816506);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
      // Places ornaments one eighth in from each end. The 7 subtracted on the far side offsets the
      // widget width.
      offset = width / 8;
      this.commonWidget.paintModules(graphics, x + offset, y, 22);
      this.commonWidget.paintModules(graphics, x + width - offset - 7, y, 22);
      this.commonWidget.paintModules(graphics, x + offset, y + height, 23);
      this.commonWidget.paintModules(graphics, x + width - offset - 7, y + height, 23);
      // Side ornaments are skipped for panels 8 pixels tall or less.
      if(height > 8) {
        offset = height / 8;
        this.commonWidget.paintModules(graphics, x, y + offset, 24);
        this.commonWidget.paintModules(graphics, x, y + height - offset - 7, 24);
        this.commonWidget.paintModules(graphics, x + width, y + offset, 25);
        this.commonWidget.paintModules(graphics, x + width, y + height - offset - 7, 25);
      }
    }

  }

  /**
   * Draws three stacked bars for one actor: progress against fullProgress, hp against maxHp,
   * and mp against maxMp. The 240-wide layout spaces them further apart.
   */
  void drawPlayerStatRow(Graphics graphics, FightCharactor actor, int x, int y) {
    this.panelWidth = 49;
    y += 4;
    String text;
    if(this.screenWidth == 240) {
      this.drawStatBar(graphics, x, y, this.panelWidth, 15203303, 6750054, 65280, actor.progress, fullProgress);
      //绘制红条
      this.drawStatBar(graphics, x, y + 8, this.panelWidth, 16771818, 16756398, 16711680, actor.hp, actor.maxHp);
      text = actor.hp + ":" + actor.maxHp;
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6 + 8, 6);
      this.drawStatBar(graphics, x, y + 8 + 14, this.panelWidth, 14018557, 8304895, 1076187, actor.mp, actor.maxMp);
      text = actor.mp + ":" + actor.maxMp;
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6 + 14 + 8, 6);
    } else {
      this.drawStatBar(graphics, x, y, this.panelWidth, 15203303, 6750054, 65280, actor.progress, fullProgress);
      this.drawStatBar(graphics, x, y + 10, this.panelWidth, 16771818, 16756398, 16711680, actor.hp, actor.maxHp);
      text = actor.hp + ":" + actor.maxHp;
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6, 6);
      this.drawStatBar(graphics, x, y + 10 + 10, this.panelWidth, 14018557, 8304895, 1076187, actor.mp, actor.maxMp);
      text = actor.mp + ":" + actor.maxMp;
      this.drawNumberText(graphics, text, x + this.panelWidth / 2 - text.length() * 7 / 2, y + 6 + 10, 6);
    }

  }

  final int deviceWidth;
  boolean gameLoopRunning = true;

  /**
   * Frame loop that runs while gameLoopRunning is true. Each pass updates the current state, paints,
   * services music, then sleeps out the rest of frameDelayMs.
   */
  public void run() {
    while(this.gameLoopRunning) {
      long startTime = System.currentTimeMillis();
      ++this.frameCount;

      // While suspended is set, no state updates run, but painting continues.
      if(!this.suspended) {
        if(this.paused) {

          // While paused, only the screen-state update runs and the gameState handlers are
          // skipped.
          this.updateFade();
        } else if(!this.debugFlag) {

          if(this.pendingText != "" && this.gameState != stateLoading) {
            this.updateDialog();
          }

          if(this.gameState == stateTitleMenu) {

              this.updateLogo();
          }else if(this.gameState == stateOptions) {

            this.updateVolume();

          } else if(this.gameState == stateLoading) {

            this.updateLoading();

          } else if(this.gameState == stateMap) {

            this.updateGame();

          } else if(this.gameState != stateGameMenu) {
            if(this.gameState == stateTalk) {

              this.updateScroll();

            } else if(this.gameState == stateBattle) {

              this.runGameFight();

            } else if(this.gameState == stateActionFight) {

              this.runActionFight();

            }
          }
        }
      }

      // Draws into the off-screen graphics first, so it is current before the repaint below.
      if(XConnection.wideScreen) {
        this.paint(this.offscreenGraphics);
      }

      this.repaint();
      // Blocks until the queued repaint has been painted, so the frame is drawn before timing is
      // measured.
      this.serviceRepaints();
      this.updateMusic();
      if(this.debugStats) {
        // Collects first so the free-memory reading is not inflated by garbage from the last
        // frame.
        System.gc();
        this.totalMemory = (int) Runtime.getRuntime().totalMemory();
        this.freeMemory = (int) Runtime.getRuntime().freeMemory();
      }

      // Sleeps only the unused part of the frame, e.g. an 80 ms delay with 30 ms of work sleeps 50
      // ms. An overrun frame does not sleep.
      final long remaining = this.frameDelayMs - (System.currentTimeMillis() - startTime);

      if(remaining > 0L) {
        try {
          Thread.sleep(remaining);
        } catch (InterruptedException ex) {
        }
      }
      if(this.debugStats) {
        // Measured after the sleep, so this is the whole frame period, not just the work time.
        this.actualCycles = (int) (System.currentTimeMillis() - startTime);
      }

    }

    // After the loop ends, music stops first. An optional platform request follows, and then the
    // application quits.
    this.stopMusic();
    if(this.confirmExit) {
      try {
        ((MIDlet) this.connection).platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
      } catch (ConnectionNotFoundException ex) {
      }
    } else if(this.confirmOpen) {
      try {
        ((MIDlet) this.connection).platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
      } catch (ConnectionNotFoundException ex) {
      }
    }

    this.connection.quit();
  }
  int effectStartX1;
  int effectStartY1;
  int effectStartX2;
  int effectStartY2;
  int attackPattern;
  FightCharactor[] actionFighters;
  Sprite[] actionSprites;
  int enemyTotal;
  int actionFighterCount;
  int[] actionDrawOrder;
  Image heroPanelImage;
  Image enemySlotImage;
  boolean critical;
    boolean dialogTextActive;
    boolean finished;
    int dialogHeight;
    int dialogFullHeight;
    WrappedText[] dialogs;
    int dialogIndex;
    boolean dialogOpening;
    int dialogRow;
    int amount;
    boolean fadingIn;
    int fightTextRow;
    int dialogHoldTicks;
    int dialogScrollGoal;
    int actionPhase;
    int countdown;
    boolean actionStarted;
    int camX;
    int camY;
    int camGoalX;
    int camGoalY;
    int currentSpot;
    Actor[] actorSubset;
 int[] waypointIndexes;
    boolean inBattle;
    int dataSize;
    int dialogTopRow;
    int dialogMode;
    boolean isSubmitted;
    short[][] eventData;
    int loadingProgress;
    boolean inLogo;
    boolean isLoaded;
    WrappedText board;
    Thread loadingThread;
    int volumeStep;
    int normalSpeed;
    boolean hasSecondaryKey;
    int levelUpRise;
    Player midiPlayer;

    // Fade-in/fade-out step; at full fade the pending state change is applied.
    final void updateFade() {
        // The pending switch to fadeTargetState runs only once fadeLevel has reached the full value of
        // 15 while fadingIn is set, so it happens at the midpoint between fading out and fading back
        // in, while the screen is fully covered.
        if (fadingIn && fadeLevel >= 15) {
            if (fadeTargetState == stateTitleMenu) {
                // fadeTargetState 0 walks a fixed chain of logo pages: animatedLogoPage, then mobileLogoPage,
                // publisherLogoPage, providerLogoPage, soundPromptPage, and finally titleMenuPage. Each pass
                // clears one flag and sets the next, so every fade moves exactly one page forward.
                if (XConnection.flagH && animatedLogoPage) {
                    // Once the animated logo is done, its sprites and sound player are dropped and
                    // the player is closed before System.gc(), so the memory is free before the
                    // menu loads.
                    logoImage = null;
                    logoRightSprite = null;
                    logoCenterSprite = null;
                    logoLeftSprite = null;
                    if (musicPlayer != null) {
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                    System.gc();
                    animatedLogoPage = false;
                    titleMenuPage = true;
                    fadeFinished = true;
                } else if (mobileLogoPage) {
                    mobileLogoPage = false;
                    publisherLogoPage = true;
                } else if (publisherLogoPage) {
                    publisherLogoPage = false;
                    this.providerLogoPage = true;
                } else if (providerLogoPage) {
                    providerLogoPage = false;
                    soundPromptPage = true;
                } else if (soundPromptPage) {
                    soundPromptPage = false;
                    titleMenuPage = true;
                    // Music starts only when volume is nonzero and XConnection.wideScreen is set.
                    // musicStarted records that a track was started.
                    if (volume != 0 && XConnection.wideScreen) {
                        playMusic(mapStateToSound(0));
                        musicStarted = true;
                    }
                } else if (titleMenuPage && !fadeFinished) {
                    fadeFinished = true;
                }
            } else if (fadeTargetState == stateMap) {
                // This branch leaves a cutscene only after updateCutscene has set cutsceneFinished. It
                // rebuilds the visible actor list and drops the cutscene images.
                if (cutsceneMode && gameState == stateMap && cutsceneFinished) {
                    updateVisibleActors();
                    failBackImage = null;
                    failImage = null;
                    cutsceneMode = false;
                } else if (gameState == stateMap && actionPending && eventData[currentSpot][6] == 2) {
                    if (eventBoardShown) {
                        if (!cutsceneMode) {
                            if (eventData[currentSpot][11] != -1) {
                                endAction();
                            }
                            eventBoardShown = false;
                        }
                    } else if (eventData[currentSpot][8] == -1) {
                        // When column 8 is -1, the event shows scrolling text taken from chatLines
                        // at index column 10. The text starts just above the bottom edge, at
                        // screenHeight - boardMargin - 28.
                        board = new WrappedText(chatLines[eventData[currentSpot][10]], font, screenWidth - borderWidth * 2, 0);
                        boardMargin = 20;
                        boardScrollBoost = 0;
                        boardScrollY = screenHeight - boardMargin - 28;
                        eventBoardShown = true;
                    } else {
                        // Otherwise columns 11 to 14 hold the target map, the tile position and
                        // the facing. When nextMap is -1 the hero stays on the same map and is
                        // placed at the centre of the tile, for example tile (3,5) gives pixel
                        // (28,44).
                        nextMap = eventData[currentSpot][11];
                        spawnX = eventData[currentSpot][12];
                        spawnY = eventData[currentSpot][13];
                        spawnDirection = eventData[currentSpot][14];
                        if (nextMap == -1) {
                            heroActor.posX = spawnX * 8 + 4;
                            heroActor.posY = spawnY * 8 + 4;
                            heroActor.setDirection(spawnDirection);
                            centerCamera(heroActor.posX, heroActor.posY);
                            // Both tiled layers must share the camera origin, or the two layers
                            // would be drawn out of step.
                            mapBaseLayer.baseX = mapCoverLayer.baseX = cameraX;
                            mapBaseLayer.baseY = mapCoverLayer.baseY = cameraY;
                            updateVisibleActors();
                        }
                    }
                } else if (gameState == stateBattle) {
                    // The repaint and serviceRepaints pair flushes a frame before the slow stage
                    // load blocks this thread.
                    stopMusic();
                    repaint();
                    serviceRepaints();
                    initStage();
                    if (volume != 0 && XConnection.wideScreen) {
                        playMusic(mapStateToSound(fadeTargetState));//载入关卡背景音乐
                        musicStarted = true;
                    }
                } else if (gameState == stateActionFight) {
                    stopMusic();
                    repaint();
                    serviceRepaints();
                    reloadStage();
                    if (volume != 0 && XConnection.wideScreen) {
                        playMusic(mapStateToSound(fadeTargetState));//载入关卡背景音乐
                        musicStarted = true;
                    }
                }
                // A map change sets mapLoading and loads the new map here; loadMap clears that
                // flag once the map is loaded.
                if (nextMap != -1 && currentMap != nextMap) {
                    mapLoading = true;
                    currentMap = nextMap;
                    loadMap();
                }
            } else if (fadeTargetState != stateBattle) {
                if (fadeTargetState == stateEnding) {
                    if (screenWidth == 240) {
                        endingText = new WrappedText(chatLines[150], font, screenWidth - 30, 0);
                    } else {
                        endingText = new WrappedText(chatLines[150], font, screenWidth - 10, 0);
                    }
                } else if (fadeTargetState == stateDefeat) {
                    // The shift by >>> 1 clears the sign bit, so the modulo is never negative and
                    // introInterval stays between 32 and 81.
                    introInterval = (random.nextInt() >>> 1) % 50 + 32;
                    failCount = 0;
                    colSpacing = 0;
                    dropCount = 7;
                    mapCoverLayer = null;
                    mapBaseLayer = null;
                    // Both layers are released and the garbage collector is run before the fail
                    // images load, so the two sets of images are never held at the same time.
                    releaseStageResources();
                    System.gc();
                    if (!XConnection.lowMemory) {
                        failBackImage = XConnection.loadImage("binfail_" + screenWidth);
                        if (screenWidth == 240) {
                            failImage = XConnection.loadImage("binfail_1_" + screenWidth);
                        } else {
                            failImage = failBackImage;
                        }
                    }
                    failTextImage = XConnection.loadImage("binfail_font_" + screenWidth);
                } else if (soundPromptPage) {
                    offscreenGraphics.setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
                }
            }
            // The new state is set and drawn before the fade-in starts, so the first lighter frame
            // already shows it.
            gameState = fadeTargetState;
            drawState(offscreenGraphics, fadeTargetState);
        }
        // fadeLevel counts from 0 to 15 in steps of fadeLevelStep while darkening, then back to 0
        // while lightening. When it reaches 0, the fade ends and the screen is unpaused.
        if (!fadingIn) {
            if (fadeLevel >= 15) {
                fadingIn = true;
                // A cutscene that was waiting in state 6 is released into state 7 once the screen
                // is fully dark.
                if (gameState == stateLoading && cutsceneMode) {
                    gameState = stateMap;
                    paused = false;
                    frameCount = 0;
                }
            } else {
                fadeLevel += fadeLevelStep;
                if (fadeLevel >= 15)
                    fadeLevel = 15;
            }
        } else {
            fadeLevel -= fadeLevelStep;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadingIn = false;
                paused = false;
                frameCount = 0;
                // After fade-in, type 2 events that are not showing a board, and actions started
                // from state 10 or 18 (recorded in stateBeforeChange), are finished here.
                if (gameState == stateMap && actionPending) {
                    if (!eventBoardShown && eventData[currentSpot][6] == 2) {
                        endAction();
                    }
                    if (stateBeforeChange == stateBattle || stateBeforeChange == stateActionFight) {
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
                        logoLeftSprite = new Sprite(XConnection.loadImage("binlogo_G"), XConnection.loadShortArray2D("/data_logo_G", 0)[0],
                                XConnection.loadShortArray2D("/data_logo_G", 2), XConnection.loadShortArray2D("/data_logo_G", 3));
                        logoCenterSprite = new Sprite(logoLeftSprite.image, logoLeftSprite.partData, logoLeftSprite.frameParts, logoLeftSprite.frames);
                        logoRightSprite = new Sprite(logoLeftSprite.image, logoLeftSprite.partData, logoLeftSprite.frameParts, logoLeftSprite.frames);
                        try {
                            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound.amr"), "audio/amr");
                            musicPlayer.realize();
                            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(60);
                            musicPlayer.prefetch();
                        } catch (Exception ex) {
                            System.out.println("初始化LOGO声音错误");
                        }
                        initMenuScreen(100);
                    }
                    // Each logo page stays for at least frameDelay ms, and it does not advance
                    // until its resources have loaded.
                    if ((System.currentTimeMillis() - startTime) > frameDelay &&
                            isLoaded) {
                        changeState(gameState);
                        startTime = System.currentTimeMillis();
                    }
                } else if (animatedLogoPage) {
                    logoLeftSprite.nextFrame();
                    logoCenterSprite.nextFrame();
                    logoRightSprite.nextFrame();
                    // logo animation timeline, in ticks after the first frames
                    int base = 10;
                    if (frameCount == 1) {
                        logoCenterSprite.setFrame(9);
                    } else if (frameCount == base + 1) {
                        frameDelayMs = 10;
                        logoCenterSprite.setFrame(2);
                    } else if (frameCount == base + 6) {
                        logoCenterSprite.setFrame(1);
                    } else if (frameCount == base + 11) {
                        logoRightSprite.setFrame(1);
                    } else if (frameCount == base + 17) {
                        logoLeftSprite.setFrame(1);
                    } else if (frameCount == base + 19) {
                        logoCenterSprite.setFrame(3);
                    } else if (frameCount == base + 25) {
                        logoLeftSprite.setFrame(5);
                        logoCenterSprite.setFrame(4);
                    } else if (frameCount == base + 31) {
                        logoLeftSprite.setFrame(6);
                        logoRightSprite.setFrame(7);
                    } else if (frameCount == base + 34) {
                        logoRightSprite.setFrame(8);
                    } else if (frameCount == base + 80) {
                        frameDelayMs = normalFrameDelay;
                        changeState(gameState);
                    }
                }
            } else {
                if (this.mobileLogoPage) {
                    // The image is loaded lazily and the page waits for it, so a failed load keeps
                    // this page from advancing.
                    if (publisherLogoImage == null)
                        publisherLogoImage = XConnection.loadImageRaw("logo_sp_" + screenWidth + ".png");
                    if ((System.currentTimeMillis() - startTime) > frameDelay &&
                            publisherLogoImage != null) {
                        changeState(gameState);
                        startTime = System.currentTimeMillis();
                    }
                } else if (this.publisherLogoPage) {
                    if (providerLogoImage == null) {
                        initMenuScreen(1);
                        providerLogoImage = XConnection.loadImage("binlogo_cp");
                    }
                    if ((System.currentTimeMillis() - startTime) > frameDelay &&
                            providerLogoImage != null) {
                        changeState(gameState);
                        startTime = System.currentTimeMillis();
                    }
                } else if (this.providerLogoPage) {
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
        volume += volumeStep;
        // only a step of 10 skips the level 10, in either direction
        if (volume == 10) {
            if (volumeStep == 10)
                volume = 20;
            else
            if (volumeStep == -10)
                volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        } else
        if (volume <= 0) {
            volume = 0;
        }
        if (volume != oldVolume && midiPlayer != null) {
            ((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(volume);
        }
    }

    // Starts the loading thread, which loads the pending map while the progress bar runs.
    void startThread() {
        mapLoading = true;
        loadingThread = new GameCanvasThread(this);
        loadingThread.start();
    }

    // Body of the loading thread: loads the map of the new or loaded game.
    void threadBody() {
        loadMap();
    }

    void updateLoading() {
        if (loadingThread == null) {
            startThread();
        }
        frameDelayMs = 20;
        // The progress bar advances by one per frame. While a map load is pending, it is held 20
        // short of progressMax, and it reaches state 7 only after mapLoading clears.
        if (progressMax > loadingProgress) {
            loadingProgress += 1;
            if (mapLoading && loadingProgress >= progressMax - 20) {
                loadingProgress = progressMax - 20;
            }
        } else if (!mapLoading) {
            changeState(stateMap);
            frameDelayMs = normalFrameDelay;
            loadingThread = null;
        }
        System.gc();
    }

    void updateScroll() {
        // checkpoint records the last step that was reached, for the error message below.
        int checkpoint = 0;
        try {
            for (int j = actors.length - 1; j >= 0; j--)
                actors[j].update();
            checkpoint = 1;
            if (talkSlideX < 0) {
                checkpoint = 2;
                if (talkSlideX < -screenWidth) {
                    talkSlideX = -screenWidth;
                } else {
                    // talkSlideX halves towards 0 and snaps to 0 once it is above -10. For example,
                    // -40 goes to -20, then to -10, then to 0.
                    talkSlideX -= talkSlideX / 2;
                    if (talkSlideX > -10)
                        talkSlideX = 0;
                }
                checkpoint = 3;
            } else {
                checkpoint = 4;
                if (dialogScrollY > dialogScrollGoal) {
                    dialogScrollY -= 4;
                    if (dialogScrollY - dialogScrollGoal <= 0) {
                        dialogScrollY = dialogScrollGoal;
                        if (currentSpot == 11) {
                            // At spot 11, the text row that is now at the top, computed from the
                            // scroll offset, starts the fight when it equals fightTextRow.
                            int line = (-dialogScrollY) / lineHeight + 2;
                            if (fightTextRow == line) {
                                startScreenEffect();
                            }
                        }
                    }
                }
                checkpoint = 5;
            }
        } catch (Exception exception) {
            System.out.println("runDialogErro=" + checkpoint);
        }
    }

    void updateGame() {
        int checkpoint = 0;
        try {
            // fightCountdown counts down a transition. At 1 it enters the fight, choosing by
            // fightStateToEnter, and at 0 or below it switches to fightStateToEnter. Normal updates are skipped
            // meanwhile.
            if (fightCountdown != 0) {
                fightCountdown--;
                if (fightCountdown == 1) {
                    if (fightStateToEnter == stateBattle)
                        enterFight();
                    else
                        enterActionFight();
                    return;
                }
                if (fightCountdown <= 0)
                    gameState = fightStateToEnter;
                return;
            }
            if (cutsceneMode) {
                updateCutscene();
                if (!cutsceneFinished) {
                    return;
                }
            }

            checkpoint = 100;
            activePlayer.update();
            checkpoint = 11;
            // Levels are sampled before the units update, so a level-up during this frame can be
            // detected and announced.
            int oldHeroLevel = heroActor.level;
            int oldPartnerLevel = partner.level;
            for (int i = actors.length - 1; i >= 0; i--) {
                if (actors[i] != activePlayer)
                    actors[i].update();
            }
            boolean heroLeveledUp = false;
            if (heroActor.level != oldHeroLevel) {
                heroLeveledUp = true;
                levelUpText = "吴邪升至 " + heroActor.level + "级";
                levelUpRise = 0;
            }
            if (partner.level != oldPartnerLevel) {
                levelUpRise = 0;
                if (heroLeveledUp) {
                    levelUpText = levelUpText + "，小胖升至" + partner.level + "级";
                } else {
                    levelUpText = "小胖升至 " + partner.level + "级";
                }
            }
            // These compare by reference against the literal "", which works only because each
            // clear assigns that same literal. The banner moves one step per frame up to 10, then
            // two steps per frame until 50, when it is cleared.
            if (levelUpText != "" && levelUpRise < 50) {
                if (levelUpRise < 10) {
                    levelUpRise++;
                } else {
                    levelUpRise += 2;
                }
                if (levelUpRise >= 50) {
                    levelUpText = "";
                }
            }
            checkpoint = 2;
            // Scripted movement runs only while no dialog text is pending and the game is unpaused
            // in state 7. Otherwise the camera follows the active player once it has arrived.
            if (actionPending && pendingText == "" && gameState == stateMap && !paused) {
                updateEventAction();
            } else if (camX == camGoalX && camY == camGoalY) {
                if (!actionPending)
                    centerCamera(activePlayer.posX, activePlayer.posY);
            } else {
                smoothCamera();
                cameraX = camX;
                cameraY = camY;
            }
            checkpoint = 3;
            mapBaseLayer.baseX = mapCoverLayer.baseX = cameraX;
            mapBaseLayer.baseY = mapCoverLayer.baseY = cameraY;
            checkpoint = 4;
            updateMovers();
            checkpoint = 5;
            updateVisibleActors();
            checkpoint = 6;
            checkTriggers();
            checkpoint = 7;
            checkMapExits();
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
            System.out.println("runErro=" + checkpoint);
            System.out.println(e.toString());
            System.out.println(debugFlag);
        }
    }

    void updateCutscene() {
        // The text first drops one row at a time, 4 px per frame, with an 8-tick pause at each row
        // boundary. Once at introMaxHeight it scrolls upward instead. A 16-tick final pause ends the
        // cutscene.
        if (layerOffset < introMaxHeight)
        {
            if (fallTimer == 0) {
                layerOffset += 4;
                if ((layerOffset % textRowHeight) == 0)
                {
                    fallTimer = 8;
                    if (layerOffset >= board.rowCount * textRowHeight)
                        fallTimer = 16;
                }
            } else {
                fallTimer--;
                if (fallTimer == 0 && layerOffset >= board.rowCount * textRowHeight) {
                    cutsceneFinished = true;
                    changeState(stateMap);
                }
            }
        }
        else
        {
            if (fallTimer == 0) {
                fallOffset -= 4;
                if (((fallOffset % textRowHeight) == 0))
                {
                    fallTimer = 8;
                    if ((textRowHeight * 2 - fallOffset + layerOffset >= board.rowCount * textRowHeight)) {
                        fallTimer = 16;
                    }
                }
            } else {
                fallTimer--;
                if (fallTimer == 0 && (textRowHeight * 2 - fallOffset + layerOffset) >= board.rowCount * textRowHeight) {
                    cutsceneFinished = true;
                    changeState(stateMap);
                }
            }
        }
    }

    void updateDialog() {
        if (dialogs == null) {
            if (dialogMode == 0) {
                dialogs = XConnection.buildTextSegments(pendingText, font, screenWidth - 16, 0);
            } else {
                dialogs = XConnection.buildTextSegments(pendingText, font, dialogBoxWidth - 10, 0);
            }
            dialogTextActive = true;
            finished = false;
            dialogOpening = true;
            dialogIndex = 0;
            dialogHeight = 0;
            dialogTopRow = 0;
            // The box height is the row count times the row pitch plus 10 px of padding.
            // dialogOffset starts fully hidden above the screen, 6 px beyond the box height.
            dialogFullHeight = dialogs[dialogIndex].rowCount * dialogRowPitch + 10;
            dialogOffset = -(boxHeight + 6);
            dialogHoldTicks = 4;
            dialogScrollGoal = 6;
            dialogScrollY = 6;
        } else
        if (dialogMode == 0) {
            if (dialogTextActive) {
                if (dialogOffset < 0) {
                    dialogOffset += 15;
                    // The box slides down 15 px per frame and snaps to 0 once within 13 px.
                    if (dialogOffset >= 0 || dialogOffset > -13)
                        dialogOffset = 0;
                } else
                if (dialogHoldTicks != 0) {
                    dialogHoldTicks--;
                    if (dialogHoldTicks < 0)
                        dialogHoldTicks = 0;
                } else
                if (dialogScrollY > dialogScrollGoal) {
                    dialogScrollY -= 4;
                    if (dialogScrollY - dialogScrollGoal < 0)
                        dialogScrollY = dialogScrollGoal;
                }
            }
            // Once finished, the box slides back out. Only when it is fully hidden does the
            // pending action end and the dialog get torn down.
            if (finished && dialogOffset > -(boxHeight + 6)) {
                dialogOffset -= 15;
                if (dialogOffset <= -(boxHeight + 6)) {
                    if (actionPending && gameState != stateBattle) {
                        endAction();
                    }
                    finishDialog();
                }
            }
        } else {
            if (dialogOpening) {
                if (dialogHeight < dialogFullHeight)
                    dialogHeight += 8;
                if (dialogHeight > dialogFullHeight)
                    dialogHeight = dialogFullHeight;
            } else
            if (dialogHeight > 0) {
                dialogHeight -= 8;
                if (dialogHeight <= 0) {
                    dialogHeight = 0;
                    dialogIndex++;
                    if (dialogIndex >= dialogs.length) {
                        finishDialog();
                    } else {
                        dialogOpening = true;
                        dialogFullHeight = dialogs[dialogIndex].rowCount * dialogRowPitch + 10;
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
        if (gameState == stateBattle) {
            if (enemiesDefeated) {
                changeState(stateMap);
            }
            if (heroesDefeated) {
                changeState(stateDefeat);
            }
        }
        if (isSubmitted) {
            if (XConnection.flagElse) {
                changeState(statePurchase);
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

    void updateEventAction() {
        // Scripts advance only after the camera has reached its goal. Until then, each frame pans
        // the camera.
        if (camX == camGoalX && camY == camGoalY) {
            if (actionStarted) {
                if (eventData[currentSpot][6] == 0) {
                    boolean allArrived = true;
                    // walkScriptPaths[j] holds tile x and y pairs, starting from waypointIndexes[j]. A unit
                    // standing on the tile centre takes its next pair. At the last pair, it faces
                    // walkScriptPaths[j][1] and is counted as done.
                    for (int j = 0; j < actorSubset.length; j++) {
                        if (actorSubset[j].posX == walkScriptPaths[j][waypointIndexes[j]] * 8 + 4 &&
                                actorSubset[j].posY == walkScriptPaths[j][waypointIndexes[j] + 1] * 8 + 4) {
                            if ((waypointIndexes[j] + 2) >= walkScriptPaths[j].length) {
                                actorSubset[j].setDirection(walkScriptPaths[j][1]);
                                continue;
                            }
                            waypointIndexes[j] += 2;
                            allArrived = false;
                            // A value of 0 in column 14 moves units in a straight line with
                            // moveToward. Any other value uses walkTo.
                            if (eventData[currentSpot][14] == 0) {
                                moveToward(actorSubset[j],
                                        walkScriptPaths[j][waypointIndexes[j]] * 8 + 4,
                                        walkScriptPaths[j][waypointIndexes[j] + 1] * 8 + 4);
                            } else {
                                actorSubset[j].walkTo(walkScriptPaths[j][waypointIndexes[j]] * 8 + 4, walkScriptPaths[j][waypointIndexes[j] + 1] * 8 + 4);
                            }
                        } else {
                            allArrived = false;
                            if (eventData[currentSpot][14] == 0) {
                                moveToward(actorSubset[j],
                                        walkScriptPaths[j][waypointIndexes[j]] * 8 + 4,
                                        walkScriptPaths[j][waypointIndexes[j] + 1] * 8 + 4);
                            } else {
                                actorSubset[j].walkTo(walkScriptPaths[j][waypointIndexes[j]] * 8 + 4, walkScriptPaths[j][waypointIndexes[j] + 1] * 8 + 4);
                            }
                        }
                    }
                    if (eventData[currentSpot][7] == 2) {
                        centerCamera(activePlayer.posX, activePlayer.posY);
                    }

                    // The action ends only when every unit has reached its final waypoint.
                    if (allArrived)
                        endAction();
                } else
                if (eventData[currentSpot][6] == 2) {
                    // boardScrollBoost adds to the default scroll speed of -2 px per frame. The board
                    // closes once its last row has passed above boardMargin.
                    boardScrollY += -2 + boardScrollBoost;
                    if (boardScrollY < (boardMargin - board.rowCount * textRowHeight)) {
                        if (currentSpot == 134) {
                            changeState(stateEnding);
                        } else {
                            changeState(stateMap);
                        }
                    } else if (boardScrollY > screenHeight - boardMargin) {
                        boardScrollY = screenHeight - boardMargin;
                    }
                } else if (eventData[currentSpot][6] == 3 || eventData[currentSpot][6] == 4) {
                    if (activePlayer.posX == walkTargetX && activePlayer.posY == walkGoalY) {
                        endAction();
                    } else {
                        activePlayer.walkTo(walkTargetX, walkGoalY);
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

    private static final int ONE_GRID = 8;
    int attackRange;
    int menuScrollOffset;
    int textScrollX;
    int talkTopRow;
    int actionParamA;
    int actionParamB;
    boolean exitRefusalShown;
    boolean attackInProgress;
    int attackMoveIndex;
    boolean strikeReleased;

    void enterScene(final int plotId) {
        if (heroActor.moving) {
            heroActor.setFrame(heroActor.direction);
        }
        activePlayer.resetState();

        actionStarted = false;
        actionPending = true;
        currentSpot = plotId;
        // Marking the spot done first keeps checkTriggers from firing the same event again while
        // it is running.
        eventData[currentSpot][5] = 1;

        if (plotId == 21) {
            partnerJoined = true;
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
            actionStarted = true;

            if (eventData[currentSpot][6] == 0) {
                step = 1;
                int count = 0;

                for (int index = 0; index < actors.length; index++) {
                    // An actor is counted once even if its id appears in several rows of the fight
                    // group, thanks to the break.
                    for (int row = 0; row < walkScripts[eventData[currentSpot][10]].length; row++) {
                        if (actors[index].id != walkScripts[eventData[currentSpot][10]][row][0]) {
                            continue;
                        }
                        count++;
                        break;
                    }
                }

                step = 11;
                if (count != walkScripts[eventData[currentSpot][10]].length) {
                }

                // Both passes match in one order, so walkScriptPaths, waypointIndexes and actorSubset
                // stay index-aligned with each other; count may be smaller than the group size
                // when some listed ids are absent from the map.
                walkScriptPaths = new short[count][];
                waypointIndexes = new int[count];
                actorSubset = new Actor[count];
                step = 12;

                int filled = 0;
                for (int index = 0; index < actors.length; index++) {
                    for (int row = 0; row < walkScripts[eventData[currentSpot][10]].length; row++) {
                        if (actors[index].id != walkScripts[eventData[currentSpot][10]][row][0]) {
                            continue;
                        }
                        actorSubset[filled] = actors[index];
                        walkScriptPaths[filled] = walkScripts[eventData[currentSpot][10]][row];
                        waypointIndexes[filled] = 2;
                        filled++;
                        break;
                    }
                }

                step = 13;
            } else if (eventData[currentSpot][6] == 1) {
                step = 2;
                talkActorKind = 0;
                heroActor.talkTarget = null;
                loadText(eventData[currentSpot][10]);

                if (currentSpot == 11 && fightTextRow == -1) {
                    // Looks for the first wrapped line containing the character U+6740 and records
                    // that line's range[3] in fightTextRow; only done once, while fightTextRow is
                    // still -1.
                    for (int index = 0; index < talkTexts[0].alertRunCount; index++) {
                        boolean found = false;
                        int[] range = (int[]) talkTexts[0].alertRuns.elementAt(index);
                        String text = talkTexts[0].text.substring(range[0], range[0] + range[1]);

                        for (int pos = 0; pos < text.length(); pos++) {
                            if (text.charAt(pos) != '\u6740') { // 杀
                                continue;
                            }
                            fightTextRow = range[3];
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
                changeState(stateMap);
                step = 31;
            } else if (eventData[currentSpot][6] == 3) {
                step = 4;
                activePlayer = partner;
                partner.carrying = true;
                // Target position for the partner is the hero's position offset by the grid cells
                // in columns 11 and 12, e.g. offset 2 gives hero.posX + 16.
                walkTargetX = heroActor.posX + eventData[currentSpot][11] * ONE_GRID;
                walkGoalY = heroActor.posY + eventData[currentSpot][12] * ONE_GRID;
                step = 41;
            } else if (eventData[currentSpot][6] == 4) {
                step = 5;
                activePlayer = partner;
                walkTargetX = heroActor.posX;
                walkGoalY = heroActor.posY;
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
            System.out.println("action_start_erro=" + step);
            System.out.println("erroInfo=" + ex.toString());
        }
    }

    void endAction() {
        int step = 0;
        try {
            actionPhase = 0;
            eventBoardShown = false;
            actionPending = false;

            if (eventData[currentSpot][6] == 2) {
                nextMap = eventData[currentSpot][11];
                spawnX = eventData[currentSpot][12];
                spawnY = eventData[currentSpot][13];
                spawnDirection = eventData[currentSpot][14];

                // A drop timer of -1 means an immediate teleport: the hero is placed at the centre
                // of the spawn cell and both layers snap to the new camera with no easing.
                if (nextMap == -1) {
                    heroActor.posX = spawnX * ONE_GRID + 4;
                    heroActor.posY = spawnY * ONE_GRID + 4;
                    heroActor.setFrame(spawnDirection);
                    centerCamera(heroActor.posX, heroActor.posY);
                    mapBaseLayer.baseX = mapCoverLayer.baseX = cameraX;
                    mapBaseLayer.baseY = mapCoverLayer.baseY = cameraY;
                    updateVisibleActors();
                }
            } else if (eventData[currentSpot][6] == 3 || eventData[currentSpot][6] == 4) {
                if (eventData[currentSpot][6] == 4) {
                    partner.carrying = false;
                }

                partner.resetState();
                heroActor.setFrame(eventData[currentSpot][13]);
                partner.setFrame(eventData[currentSpot][14]);
            } else if (eventData[currentSpot][6] == 5) {
                activePlayer.setFrame(eventData[currentSpot][21]);
            }

            // This early return leaves the task, item, trigger and follow-up event steps below
            // unapplied until the dialog path resumes them. The trial ends here whatever the
            // start-up branch: nothing sets flagElse.
            if (currentSpot == 11 && unlockFlags[15] == 0) {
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
            // Columns 16 to 21 hold task, item lists (itemGroups rows, -1 for none), trigger and
            // final frame applied when an event ends.
            finishTask(eventData[currentSpot][16]);
            step = 2;
            addTask(eventData[currentSpot][17]);
            step = 3;
            if (eventData[currentSpot][18] != -1) {
                for (int index = 0; index < itemGroups[eventData[currentSpot][18]].length; index++) {
                    acquireItem(itemGroups[eventData[currentSpot][18]][index], 2);
                }
            }

            step = 4;
            if (eventData[currentSpot][19] != -1) {
                for (int index = 0; index < itemGroups[eventData[currentSpot][19]].length; index++) {
                    useItem(itemGroups[eventData[currentSpot][19]][index], 2);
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
            activePlayer = heroActor;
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
            System.out.println("action_end_err=" + step);
            System.out.println(ex.toString());
        }
    }

    /**
     * Camera offsets are negative world shifts, clamped so the view never shows past the map
     * edges; e.g. with halfScreenW 88, px 100 gives cameraX -12. Does nothing when no map is
     * loaded.
     */
    void centerCamera(int px, int py) {
        if (mapBaseLayer == null) {
            return;
        }

        if (px <= halfScreenW) {
            cameraX = 0;
        } else if (px >= mapBaseLayer.mapWidth - (screenWidth - halfScreenW)) {
            cameraX = screenWidth - mapBaseLayer.mapWidth;
        } else {
            cameraX = -(px - halfScreenW);
        }

        if (py <= halfHeight) {
            cameraY = 0;
        } else if (py >= mapBaseLayer.mapHeight - (screenHeight - halfHeight)) {
            cameraY = screenHeight - mapBaseLayer.mapHeight;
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
        visibleActorCount = 0;

        for (int index = 0; index < actors.length; index++) {
            // Actors in states 1 or 10, or state 11 unless kind is 3, switch the hero to the
            // alternate frame set via hasSecondaryKey.
            if (actors[index].state == 1 || actors[index].state == 10 || actors[index].state == 11 && actors[index].kind != 3) {
                busy = true;
            }

            // Actors off screen by more than their sprite size are left out of actorOrder;
            // visibleActorCount ends up as the count of drawn actors.
            if (actors[index].posY + mapBaseLayer.baseY <= 0 || actors[index].posY + mapBaseLayer.baseY >= screenHeight + actors[index].spriteHeight || actors[index].posX + mapBaseLayer.baseX <= -actors[index].spriteWidth || actors[index].posX + mapBaseLayer.baseX >= screenWidth + actors[index].spriteWidth) {
                continue;
            }

            actorOrder[visibleActorCount] = index;
            visibleActorCount++;
        }

        if (actionPending && eventData[currentSpot][6] > 5 && eventData[currentSpot][6] < 10) {
            busy = true;
        }

        // The hero frame is reset only when the mode flips, so its animation is not restarted
        // every frame.
        if (busy != hasSecondaryKey) {
            hasSecondaryKey = busy;
            heroActor.setFrame(heroActor.direction);
        }

        // Prioritised actors first, the rest ordered by y so nearer ones draw later
        for (int index = 0; index < visibleActorCount; index++) {
            for (int j = index; j < visibleActorCount; j++) {
                if (!actors[actorOrder[j]].priority && (actors[actorOrder[index]].priority || actors[actorOrder[j]].posY >= actors[actorOrder[index]].posY)) {
                    continue;
                }
                int temp = actorOrder[index];
                actorOrder[index] = actorOrder[j];
                actorOrder[j] = temp;
            }
        }
    }

    void checkTriggers() {
        for (int index = 0; index < eventData.length; index++) {
            // A trigger fires only on the current map while its done flag (col 5) is 0; kind (col
            // 4) above 1 means a horizontal strip on row col 2 spanning col 3 tiles from col 1,
            // otherwise a vertical strip on column col 1 from row col 2 to col 2 + col 3
            // inclusive. Positions are pixels shifted by 3, i.e. divided by ONE_GRID.
            if (eventData[index][0] != currentMap || eventData[index][5] != 0 || (eventData[index][4] <= 1 || heroActor.posY >> 3 != eventData[index][2] || heroActor.posX >> 3 < eventData[index][1] || heroActor.posX >> 3 >= eventData[index][1] + eventData[index][3]) && (eventData[index][4] >= 2 || heroActor.posX >> 3 != eventData[index][1] || heroActor.posY >> 3 < eventData[index][2] || heroActor.posY >> 3 > eventData[index][2] + eventData[index][3])) {
                continue;
            }

            // Column 22 of -1 means no flag is required; otherwise the trigger waits until
            // taskList holds that flag id with value 1, and with no taskList nothing fires this
            // frame.
            if (eventData[index][22] == -1) {
                enterScene(index);
                return;
            }

            if (taskList == null) {
                return;
            }

            for (int slot = 0; slot < taskList[0].length; slot++) {
                if (taskList[0][slot] != eventData[index][22] || taskList[1][slot] != 1) {
                    continue;
                }
                enterScene(index);
                return;
            }
        }
    }

    void loadText(int chatIndex) {
        flowerDialogOpen = false;
        cursorIndex = 0;
        shopReturnState = stateMap;
        actionDone = false;
        mode = 0;
        talkSlideX = -screenWidth - 1;
        talkLineIndex = 0;
        talkTopRow = 0;
        talkTexts = XConnection.buildTextRows(chatLines[chatIndex], font, screenWidth - 10, 1)[0];
        talkHeadIds = new int[talkTexts.length];

        for (int index = 0; index < talkTexts.length; index++) {
            // Each wrapped row starts with a capital letter coding its speaker type, 'A' becoming
            // 0.
            talkHeadIds[index] = talkTexts[index].text.charAt(0) - 'A';
        }

        dialogScrollGoal = 6;
        dialogScrollY = 6;
        gameState = stateTalk;
    }

    void checkMapExits() {
        if (actionPending) {
            return;
        }

        boolean found = false;
        for (int index = 0; index < exitZones.length; index++) {
            if (heroActor.direction != exitZones[index][7] || exitZones[index][0] != currentMap) {
                continue;
            }

            // Exit zones are two tiles deep: direction above 1 spans two columns and col 3
            // rows, otherwise col 3 columns and two rows. The hero must also face direction col 7.
            int tileX = heroActor.posX / 8;
            int tileY = heroActor.posY / 8;
            if (exitZones[index][7] <= 1 || tileX < exitZones[index][1] || tileX >= exitZones[index][1] + 2 || tileY < exitZones[index][2] || tileY >= exitZones[index][2] + exitZones[index][3]) {
                if (exitZones[index][7] >= 2 || tileX < exitZones[index][1] || tileX >= exitZones[index][1] + exitZones[index][3] || tileY < exitZones[index][2] || tileY >= exitZones[index][2] + 2) {
                    continue;
                }
            }

            found = true;
            boolean allowed = false;

            if (exitZones[index][8] == -1) {
                allowed = true;
            } else if (taskList != null) {
                for (int slot = 0; slot < taskList[0].length; slot++) {
                    if (taskList[0][slot] != exitZones[index][8] || taskList[1][slot] != 1) {
                        continue;
                    }
                    allowed = true;
                    break;
                }
            }

            if (allowed) {
                spawnDirection = exitZones[index][9];
                spawnX = exitZones[index][5];
                spawnY = exitZones[index][6];
                nextMap = exitZones[index][4];
                changeState(stateMap);
                break;
            }

            // The refusal message is shown once per visit; exitRefusalShown resets only after the
            // hero leaves every matching zone.
            if (!exitRefusalShown) {
                showStatus("\u529e\u5b8c\u6b63\u4e8b\u518d\u53bb\u5427!", 0, 0, true); // 办完正事再去吧!
                exitRefusalShown = true;
                heroActor.resetState();
            }
        }

        if (!found) {
            exitRefusalShown = false;
        }
    }

    void updateMovers() {
        // Movers step 12 pixels per axis per call and are clamped so they land exactly on the
        // target.
        int speed = 12;

        for (int index = 0; index < moverCount; index++) {
            if (moverStates[index][0] != 1) {
                continue;
            }

            if (moverStates[index][1] < moverStates[index][3]) {
                moverStates[index][1] += speed;
                if (moverStates[index][1] > moverStates[index][3]) {
                    moverStates[index][1] = moverStates[index][3];
                }
            } else if (moverStates[index][1] > moverStates[index][3]) {
                moverStates[index][1] -= speed;
                if (moverStates[index][1] < moverStates[index][3]) {
                    moverStates[index][1] = moverStates[index][3];
                }
            }

            if (moverStates[index][2] < moverStates[index][4]) {
                moverStates[index][2] += speed;
                if (moverStates[index][2] > moverStates[index][4]) {
                    moverStates[index][2] = moverStates[index][4];
                }
            } else if (moverStates[index][2] > moverStates[index][4]) {
                moverStates[index][2] -= speed;
                if (moverStates[index][2] < moverStates[index][4]) {
                    moverStates[index][2] = moverStates[index][4];
                }
            }

            // A mover that drifts more than 32 pixels off screen is freed at once and its owner
            // marked not busy.
            if (moverStates[index][1] + mapBaseLayer.baseX < -32 || moverStates[index][1] + mapBaseLayer.baseX > screenWidth + 32 || moverStates[index][2] + mapBaseLayer.baseY < -32 || moverStates[index][2] + mapBaseLayer.baseY > screenHeight + 32) {
                moverStates[index][0] = 0;
                if (moverStates[index][6] != -1) {
                    actors[moverStates[index][6]].busy = false;
                }
            } else {
                if (moverStates[index][1] == moverStates[index][3] && moverStates[index][2] == moverStates[index][4]) {
                    moverStates[index][5]++;
                }

                // After 8 frames parked at the target the slot is freed; a carrying owner switches
                // to frame 12 + direction, while waiting it uses 8 + direction.
                if (moverStates[index][5] >= 8) {
                    moverStates[index][0] = 0;
                    if (moverStates[index][6] != -1 && actors[moverStates[index][6]].carrying) {
                        actors[moverStates[index][6]].setFrame(12 + actors[moverStates[index][6]].direction);
                        actors[moverStates[index][6]].walkStep = 0;
                    }
                } else if (moverStates[index][5] > 0 && moverStates[index][6] != -1 && actors[moverStates[index][6]].carrying) {
                    actors[moverStates[index][6]].setFrame(8 + actors[moverStates[index][6]].direction);
                }

                moverSprites[index].nextFrame();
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
        for (int index = 0; index < moverCount; index++) {
            if (moverStates[index][0] != 0) {
                continue;
            }

            moverStates[index][0] = 1;
            moverStates[index][1] = x;
            moverStates[index][2] = y;
            moverStates[index][3] = targetX;
            moverStates[index][4] = targetY;
            moverStates[index][5] = 0;
            moverStates[index][6] = owner;
            break;
        }
    }

    void runActionFight() {
        int step = 0;

        try {
            fightUiSprite.nextFrame();

            for (int index = 0; index < actionFighterCount; index++) {
                actionFighters[index].update();
                // Only living actors whose progress equals fullProgress start an attack; while one
                // attack is running (attackInProgress) the skill effect is advanced instead.
                if (actionFighters[index].hp <= 0 || actionFighters[index].progress != fullProgress) {
                    continue;
                }

                step = 1;
                if (attackInProgress) {
                    updateSkillEffect();
                } else {
                    step = 2;
                    attacker = actionFighters[index];
                    // actionIndex cycles through the attacker's actionCount attack patterns in turn.
                    attackMoveIndex = attacker.actionIndex++ % attacker.actionCount;
                    attackPattern = attackHitFrames[attacker.shape][attackMoveIndex][0];
                    step = 3;

                    if (attacker.level == 0) {
                        // Level 0 attackers always hit the last fighter; attackPattern 3 targets
                        // fighter 0.
                        fightTarget = actionFighters[actionFighterCount - 1];
                    } else {
                        int target = 0;
                        if (attackPattern == 3) {
                            fightTarget = actionFighters[0];
                        } else {
                            // Cycle to the next target that is still alive
                            while (true) {
                                // This loop never ends if no fighter in the first enemyTotal slots
                                // has hp above 0.
                                target = attacker.targetIndex++ % enemyTotal;
                                if (actionFighters[target].hp > 0) {
                                    break;
                                }
                            }

                            fightTarget = actionFighters[target];
                        }

                        if (attackPattern == 0) {
                            // Pattern 0 is a melee move: the attacker is placed just beside the
                            // target.
                            attacker.sprite.posX = fightTarget.sprite.posX + fightTarget.height + attacker.height;
                            attacker.sprite.posY = fightTarget.sprite.posY + 1;
                        }
                    }

                    step = 4;
                    attacker.setFrame(7 + attackMoveIndex);
                    strikeReleased = false;
                    allHitsDone = false;
                    attackInProgress = true;
                }
            }

            sortActors();
        } catch (Exception ex) {
            System.out.println("runActinFightErro=" + step);
        }
    }
    boolean jointSpecialArmed;
    Sprite currentPanel;
    String actionText;
    boolean commandChosen;
    int stepCount;
    boolean dealingHits;
    int skillScriptPos;
    int targetHero;
    int effectEndX1;
    int effectEndY1;
    int effectEndX2;
    int effectEndY2;
    boolean hitLanded;
    int projectileTargetX;
    int projectileTargetY;
    int projectileStartY;
    int projectileStartX;
    int enemCount;
    boolean hitCountered;
    Sprite battleEffect;
    int attackChoice;

    // Skill effect flow: spawn the effect, fly it to the target, then settle the damage counters.
    void updateSkillEffect() {
        int debugRow = 0;
        try {
            if (this.strikeReleased) {
                if (!this.hitLanded) {
                    debugRow = 2;
                    if (this.attacker.sprite.atEnd) {
                        this.attacker.setFrame(0);
                    }
                    if (this.actionSprites[this.actionFighterCount].frames.length > 1 && this.actionSprites[this.actionFighterCount].atEnd) {
                        this.actionSprites[this.actionFighterCount].setFrame(1);
                    }
                    debugRow = 21;
                    int speed = 20;
                    // Arrival is exact equality on both axes. The X stepping below snaps to
                    // projectileTargetX, and Y is derived from X, so both coordinates reach the target on
                    // the same tick.
                    if (this.actionSprites[this.actionFighterCount].posX == this.projectileTargetX && this.actionSprites[this.actionFighterCount].posY == this.projectileTargetY) {
                        this.attacker.setFrame(0);
                        // The projectile slot is cleared once the hit registers. Every later read
                        // of this slot in the locked branch is guarded by hitLanded, so it does not
                        // run again.
                        this.actionSprites[this.actionFighterCount] = null;
                        System.gc();
                        this.fightTarget.setFrame(2);
                        this.fightTarget.showTimer = 0;
                        if (this.fightTarget.level == 0) {
                            // Enemy damage is a share of maxHp: a third for level 0, a sixth
                            // otherwise, scaled by a random 20..99 percent. For example, maxHp
                            // 300 at level 0 gives 100, then 20..99 of that, so damage falls
                            // between -20 and -99. The >>> 1 drops the sign bit, so the modulo is
                            // never negative.
                            this.fightTarget.damage = -(this.fightTarget.maxHp / 3) * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                        } else {
                            // Because of the unary minus, the division and percent scaling run on
                            // a negative value, and Java truncates toward zero. For example,
                            // maxHp 300 gives -50, and with 57 percent the result is -28.
                            this.fightTarget.damage = -this.fightTarget.maxHp / 6 * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                        }
                        // attackPattern 3 also hits every enemy up to enemyTotal. An enemy still alive
                        // gets damage equal to its remaining hp, so it ends at zero, and every
                        // enemy is put into frame 5 whether alive or not.
                        if (this.attackPattern == 3) {
                            for (int di = 0; di < this.enemyTotal; ++di) {
                                if (this.actionFighters[di].hp > 0) {
                                    this.actionFighters[di].damage = -this.actionFighters[di].hp;
                                    this.actionFighters[di].showTimer = 0;
                                }
                                this.actionFighters[di].setFrame(5);
                            }
                        }
                        this.hitLanded = true;
                    } else {
                        if (this.actionSprites[this.actionFighterCount] != null) {
                            this.actionSprites[this.actionFighterCount].nextFrame();
                        }
                        debugRow = 22;
                        // The projectile steps 20 pixels per tick toward projectileTargetX and snaps onto
                        // it once the remaining gap is under one step, so it never overshoots. For
                        // example, from 100 to 155 it moves to 120, 140, then 155.
                        if (this.actionSprites[this.actionFighterCount].posX < this.projectileTargetX) {
                            this.actionSprites[this.actionFighterCount].posX += speed;
                            if (this.projectileTargetX - this.actionSprites[this.actionFighterCount].posX < speed) {
                                this.actionSprites[this.actionFighterCount].posX = this.projectileTargetX;
                            }
                        } else if (this.actionSprites[this.actionFighterCount].posX > this.projectileTargetX) {
                            this.actionSprites[this.actionFighterCount].posX -= speed;
                            if (this.actionSprites[this.actionFighterCount].posX - this.projectileTargetX < speed) {
                                this.actionSprites[this.actionFighterCount].posX = this.projectileTargetX;
                            }
                        }
                        // Move along the straight line from the start point to the target.
                        this.actionSprites[this.actionFighterCount].posY = this.projectileStartY + (this.projectileTargetY - this.projectileStartY) * (this.actionSprites[this.actionFighterCount].posX - this.projectileStartX) / (this.projectileTargetX - this.projectileStartX);
                        if (this.attackPattern == 3) {
                            // The two side effects scale toward their own end points in proportion
                            // to the main projectile's progress. The Y lines divide by (projectileTargetY -
                            // projectileStartY), which raises the same zero-division risk when the start
                            // and target rows match.
                            this.effectStartX1 = this.projectileStartX + (this.effectEndX1 - this.projectileStartX) * (this.actionSprites[this.actionFighterCount].posX - this.projectileStartX) / (this.projectileTargetX - this.projectileStartX);
                            this.effectStartY1 = this.projectileStartY + (this.effectEndY1 - this.projectileStartY) * (this.actionSprites[this.actionFighterCount].posY - this.projectileStartY) / (this.projectileTargetY - this.projectileStartY);
                            this.effectStartX2 = this.projectileStartX + (this.effectEndX2 - this.projectileStartX) * (this.actionSprites[this.actionFighterCount].posX - this.projectileStartX) / (this.projectileTargetX - this.projectileStartX);
                            this.effectStartY2 = this.projectileStartY + (this.effectEndY2 - this.projectileStartY) * (this.actionSprites[this.actionFighterCount].posY - this.projectileStartY) / (this.projectileTargetY - this.projectileStartY);
                        }
                    }
                } else if (!this.allHitsDone) {
                    debugRow = 3;
                    for (int di = 0; di < this.actionFighterCount; ++di) {
                        // A pending damage counter is shown for 16 ticks. On the tick it reaches
                        // 16, the damage is folded into hp, clamped at zero, and cleared.
                        if (this.actionFighters[di].damage != 0 && this.actionFighters[di].showTimer < 16) {
                            ++this.actionFighters[di].showTimer;
                            if (this.actionFighters[di].showTimer >= 16) {
                                this.actionFighters[di].hp += this.actionFighters[di].damage;
                                if (this.actionFighters[di].hp < 0) {
                                    this.actionFighters[di].hp = 0;
                                }
                                this.actionFighters[di].damage = 0;
                                // Frame 5 is kept, so targets already put into frame 5 by the
                                // group hit do not return to frame 0 here.
                                if (this.actionFighters[di].frameNo != 5) {
                                    this.actionFighters[di].setFrame(0);
                                }
                            }
                        }
                        if (this.actionFighters[di].frameNo == 2 && this.actionFighters[di].sprite.atEnd) {
                            this.actionFighters[di].setFrame(0);
                        }
                    }
                    debugRow = 31;
                    this.allHitsDone = true;
                    // The skill finishes only once no actor below actionFighterCount has damage still
                    // pending. Until then this branch runs again each tick.
                    for (int di = 0; di < this.actionFighterCount; ++di) {
                        if (this.actionFighters[di].damage != 0) {
                            this.allHitsDone = false;
                        }
                    }
                    debugRow = 32;
                    if (this.allHitsDone) {
                        this.attacker.progress = 0;
                        this.attackInProgress = false;
                        if (this.attackPattern == 3) {
                            this.changeState(stateMap);
                        }
                    }
                }
            } else {
                debugRow = 1;
                // attackHitFrames rows are read by index. Index 1 is the attacker frame that spawns
                // effect one, 2 is its asset id, 4 and 5 are its offset from the attacker, 6 and 7
                // are the frame and asset id for effect two, and 11 is the frame on which the
                // target flinches.
                if (this.attacker.sprite.frameIndex == this.attackHitFrames[this.attacker.shape][this.attackMoveIndex][1]) {
                    debugRow = 101;
                    short effectOneId = this.attackHitFrames[this.attacker.shape][this.attackMoveIndex][2];
                    // The same asset id selects both the image and three short tables from the
                    // same resource, at table indexes 0, 1 and 2. Only the first row of table 0 is
                    // used.
                    this.actionSprites[this.actionFighterCount] = new Sprite(XConnection.loadImage("fight_skill/bin" + effectOneId), XConnection.loadShortArray2D("/fight_skill/" + effectOneId, 0)[0], XConnection.loadShortArray2D("/fight_skill/" + effectOneId, 1), XConnection.loadShortArray2D("/fight_skill/" + effectOneId, 2));
                    debugRow = 103;
                    int startX = this.attacker.sprite.posX + this.attackHitFrames[this.attacker.shape][this.attackMoveIndex][4];
                    this.effectStartX2 = startX;
                    this.effectStartX1 = startX;
                    // The spawn point is kept in projectileStartX and projectileStartY as the fixed start of the
                    // flight path. It also starts both side effects at the same point.
                    this.actionSprites[this.actionFighterCount].posX = this.projectileStartX = startX;
                    int startY = this.attacker.sprite.posY + this.attackHitFrames[this.attacker.shape][this.attackMoveIndex][5];
                    this.effectStartY2 = startY;
                    this.effectStartY1 = startY;
                    this.actionSprites[this.actionFighterCount].posY = this.projectileStartY = startY;
                    debugRow = 104;
                    // attackPattern 1 and 3 fire a projectile that flies to the target. Setting
                    // strikeReleased hands control to the flight branch on the next tick. The target
                    // point is three quarters of the target's height above its base.
                    if (this.attackPattern == 1 || this.attackPattern == 3) {
                        this.projectileTargetX = this.fightTarget.posX;
                        this.projectileTargetY = this.fightTarget.posY - this.fightTarget.height * 3 / 4;
                        if (this.attackPattern == 3) {
                            // The group skill assumes actionFighters holds at least three entries, at
                            // indexes 1 and 2.
                            this.effectEndX1 = this.actionFighters[1].posX;
                            this.effectEndY1 = this.actionFighters[1].posY - this.actionFighters[1].height * 3 / 4;
                            this.effectEndX2 = this.actionFighters[2].posX;
                            this.effectEndY2 = this.actionFighters[2].posY - this.actionFighters[2].height * 3 / 4;
                        }
                        this.strikeReleased = true;
                        this.hitLanded = false;
                    } else if (this.attackPattern == 2) {
                        // attackPattern 2 stacks slots 0 and 2 behind slot 1, offset 6 and 12 pixels
                        // left and 1 and 2 up. These are indexes 0..2 of actionSprites, not slots
                        // relative to actionFighterCount.
                        this.actionSprites[0].posX = this.actionSprites[1].posX - 6;
                        this.actionSprites[0].posY = this.actionSprites[1].posY - 1;
                        this.actionSprites[2].posX = this.actionSprites[1].posX - 12;
                        this.actionSprites[2].posY = this.actionSprites[1].posY - 2;
                    }
                }
                debugRow = 11;
                if (this.attacker.sprite.frameIndex == this.attackHitFrames[this.attacker.shape][this.attackMoveIndex][6]) {
                    short effectTwoId = this.attackHitFrames[this.attacker.shape][this.attackMoveIndex][7];
                    this.actionSprites[this.actionFighterCount + 1] = new Sprite(XConnection.loadImage("fight_skill/bin" + effectTwoId), XConnection.loadShortArray2D("/fight_skill/" + effectTwoId, 0)[0], XConnection.loadShortArray2D("/fight_skill/" + effectTwoId, 1), XConnection.loadShortArray2D("/fight_skill/" + effectTwoId, 2));
                    this.actionSprites[this.actionFighterCount + 1].posX = this.fightTarget.sprite.posX;
                    this.actionSprites[this.actionFighterCount + 1].posY = this.fightTarget.sprite.posY;
                }
                debugRow = 12;
                if (this.attacker.sprite.frameIndex == this.attackHitFrames[this.attacker.shape][this.attackMoveIndex][11]) {
                    this.fightTarget.setFrame(2);
                }
                // Melee-style skills (attackPattern 0 and 2) settle when the attacker's animation ends.
                // They apply damage directly and skip the flight branch by locking at once.
                if (this.attacker.sprite.atEnd && (this.attackPattern == 0 || this.attackPattern == 2)) {
                    this.attacker.setFrame(0);
                    this.attacker.sprite.posX = this.attacker.sprite.anchorX;
                    this.attacker.sprite.posY = this.attacker.sprite.anchorY;
                    this.fightTarget.showTimer = 0;
                    if (this.fightTarget.level == 0) {
                        this.fightTarget.damage = -(this.fightTarget.maxHp / 3) * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                    } else {
                        this.fightTarget.damage = -this.fightTarget.maxHp / 6 * ((this.random.nextInt() >>> 1) % 80 + 20) / 100;
                    }
                    if (this.attackPattern == 2) {
                        this.actionSprites[0].posX = this.actionSprites[0].anchorX;
                        this.actionSprites[0].posY = this.actionSprites[0].anchorY;
                        this.actionSprites[2].posX = this.actionSprites[2].anchorX;
                        this.actionSprites[2].posY = this.actionSprites[2].anchorY;
                    }
                    this.strikeReleased = true;
                    this.hitLanded = true;
                    // These effect slots should already have been cleared by now. If one is still
                    // set, it is logged and then cleared.
                    if (this.actionSprites[this.actionFighterCount] != null) {
                        System.out.println("1\u53f7\u7279\u6548\u672a\u91ca\u653e");
                        this.actionSprites[this.actionFighterCount] = null;
                        System.gc();
                    }
                    if (this.actionSprites[this.actionFighterCount + 1] != null) {
                        System.out.println("2\u53f7\u7279\u6548\u672a\u91ca\u653e");
                        this.actionSprites[this.actionFighterCount + 1] = null;
                        System.gc();
                    }
                }
                debugRow = 3;
                if (this.actionSprites[this.actionFighterCount] != null) {
                    this.actionSprites[this.actionFighterCount].nextFrame();
                    // For attackPattern 0 and 2, the effects are dropped as soon as their animation
                    // ends. For attackPattern 1 and 3, the projectile lives on until it arrives.
                    if ((this.attackPattern == 2 || this.attackPattern == 0) && this.actionSprites[this.actionFighterCount].atEnd) {
                        this.actionSprites[this.actionFighterCount] = null;
                    }
                    System.gc();
                }
                if (this.actionSprites[this.actionFighterCount + 1] != null) {
                    this.actionSprites[this.actionFighterCount + 1].nextFrame();
                    if ((this.attackPattern == 2 || this.attackPattern == 0) && this.actionSprites[this.actionFighterCount + 1].atEnd) {
                        this.actionSprites[this.actionFighterCount + 1] = null;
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
        this.fightUiSprite.nextFrame();
        // Every fighter animates every tick, even while text is pending. Frame 4 rolls into frame
        // 5 when its animation ends. For the two heroes, the frame one past the last skill frame
        // (length + 7) rolls into length + 8.
        for (int i = 0; i < this.fighters.length; ++i) {
            this.fighters[i].update();
            if (this.fighters[i].sprite.atEnd) {
                if (this.fighters[i].frameNo == 4) {
                    this.fighters[i].setFrame(5);
                } else if (i < 2 && this.fighters[i].frameNo == this.fighterAttacks[i].length + 7) {
                    this.fighters[i].setFrame(this.fighterAttacks[i].length + 8);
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
            // The loss message is raised once. heroesDefeated blocks it from firing again and stops any
            // further turns from starting.
            if (this.hero.hp <= 0 && this.heroB.hp <= 0 && !this.heroesDefeated) {
                this.showStatus("\u6218\u6597\u5931\u8d25\uff01", 1, 17, true);
                this.heroesDefeated = true;
            }
            if (!this.enemiesDefeated && !this.heroesDefeated) {
                debugRow = 2;
                if (this.battleOver) {
                    debugRow = 4;
                    // Heroes take priority over enemies. Among enemies, the first ready fighter at
                    // index 2 or above acts, and only one acts per tick.
                    if (this.hero.progress == this.fullProgress && this.hero.hp > 0) {
                        this.runAttack(this.hero, this.attackChoice, this.fighters[this.targetFighter]);
                    } else if (this.heroB.progress == this.fullProgress && this.heroB.hp > 0) {
                        this.runAttack(this.heroB, this.attackChoice, this.fighters[this.targetFighter]);
                    } else {
                        debugRow = 6;
                        for (int i = 2; i < this.battleEnemyCount + 2; ++i) {
                            if (this.fighters[i].progress == this.fullProgress && this.fighters[i].hp > 0) {
                                this.runAttack(this.fighters[i], this.attackChoice, this.fighters[this.targetHero]);
                                break;
                            }
                        }
                    }
                    debugRow = 7;
                } else {
                    debugRow = 9;
                    if (this.hero.progress == this.fullProgress && this.hero.hp > 0) {
                        debugRow = 911;
                        this.actingHeroIndex = 0;
                        this.battleOver = true;
                        this.inBattle = false;
                        this.activeEffect = this.hero.sprite;
                        this.skillScriptPos = 0;
                        this.busy = false;
                        this.battleCommandChosen = false;
                        this.skillListOpen = false;
                        this.battleCommandIndex = 0;
                        this.battleTip = "\u5434\u90aa\u884c\u52a8\u4e2d";
                    } else if (this.heroB.progress == this.fullProgress && this.heroB.hp > 0) {
                        debugRow = 922;
                        this.actingHeroIndex = 1;
                        this.battleOver = true;
                        this.inBattle = false;
                        this.activeEffect = this.heroB.sprite;
                        this.skillScriptPos = 0;
                        this.busy = false;
                        this.battleCommandChosen = false;
                        this.skillListOpen = false;
                        this.battleCommandIndex = 0;
                        this.battleTip = "\u5c0f\u80d6\u884c\u52a8\u4e2d";
                    } else {
                        debugRow = 933;
                        for (int i = 2; i < this.battleEnemyCount + 2; ++i) {
                            if (this.fighters[i].progress == this.fullProgress && this.fighters[i].hp > 0) {
                                debugRow = 944;
                                this.targetHero = 0;
                                // The enemy picks a random hero, but a dead hero is overridden. If
                                // hero is dead it picks 1, and if heroB is dead it picks 0. The
                                // heroB check runs last, so it wins if both are dead.
                                if ((this.random.nextInt() >>> 1) % 2 == 0) {
                                    this.targetHero = 1;
                                }
                                debugRow = 955;
                                if (this.hero.hp <= 0) {
                                    this.targetHero = 1;
                                }
                                if (this.heroB.hp <= 0) {
                                    this.targetHero = 0;
                                }
                                debugRow = 966;
                                this.attackChoice = 0;
                                // The special moves lie at indexes 1..length-2. There is a 40
                                // percent chance of picking one, and only when more than two moves
                                // exist. The last index is reserved for the critical move.
                                if (this.fighterAttacks[this.fighters[i].shape].length > 2 && (this.random.nextInt() >>> 1) % 10 < 4) {
                                    debugRow = 96600;
                                    this.attackChoice = (this.random.nextInt() >>> 1) % (this.fighterAttacks[this.fighters[i].shape].length - 2) + 1;
                                }
                                debugRow = 96601;
                                if (this.attackChoice == 0) {
                                    debugRow = 9661;
                                    // If no special move was chosen, the fighter's baseAgility is its
                                    // critical chance in percent. The critical flag later doubles
                                    // the hit.
                                    if ((this.random.nextInt() >>> 1) % 100 < this.fighters[i].baseAgility) {
                                        this.attackChoice = this.fighterAttacks[this.fighters[i].shape].length - 1;
                                        this.critical = true;
                                    } else {
                                        this.critical = false;
                                    }
                                    debugRow = 9662;
                                }
                                // Move type 2 walks to the target first; runAttack starts the
                                // animation on arrival. Type 1 jumps beside the hero at once. Any
                                // other type attacks in place.
                                if (this.fighterAttacks[this.fighters[i].shape][this.attackChoice][0] == 2) {
                                    debugRow = 977;
                                    if (this.targetHero == 0) {
                                        this.fighters[i].setTarget(this.fighters[i].posX, this.fighters[i].posY, this.hero.posX - this.hero.width - this.fighters[i].width, this.hero.posY + 1);
                                    } else {
                                        this.fighters[i].setTarget(this.fighters[i].posX, this.fighters[i].posY, this.heroB.posX - this.heroB.width - this.fighters[i].width, this.heroB.posY + 1);
                                    }
                                    this.inBattle = false;
                                    this.activeEffect = this.fighters[i].sprite;
                                    this.skillScriptPos = 0;
                                } else if (this.fighterAttacks[this.fighters[i].shape][this.attackChoice][0] == 1) {
                                    debugRow = 988;
                                    if (this.targetHero == 0) {
                                        this.fighters[i].posX = this.hero.posX - this.hero.width - this.fighters[i].width;
                                        this.fighters[i].posY = this.hero.posY + 1;
                                    } else {
                                        this.fighters[i].posX = this.heroB.posX - this.heroB.width - this.fighters[i].width;
                                        this.fighters[i].posY = this.heroB.posY + 1;
                                    }
                                    this.tryCounter(this.fighters[this.targetHero]);
                                    this.fighters[i].setFrame(this.attackChoice + 7);
                                    this.inBattle = true;
                                    this.activeEffect = this.fighters[i].sprite;
                                    this.skillScriptPos = 0;
                                } else {
                                    debugRow = 988;
                                    this.fighters[i].setFrame(this.attackChoice + 7);
                                    this.inBattle = true;
                                    this.activeEffect = this.fighters[i].sprite;
                                    this.skillScriptPos = 0;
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
        this.sortDrawOrder();
        return;
    }

    void runAttack(FightCharactor attacker, int choice, FightCharactor defender) {
        int debugRow = 0;
        try {
            if (this.usingBattleItem) {
                debugRow = 10000000;
                if (this.effectsFinished) {
                    boolean allDone = true;
                    for (int i = 0; i < 2; ++i) {
                        // Only the two hero slots are ticked here. Each pending damage or bonus
                        // counter is shown for 16 ticks and then cleared. A hero at a third of
                        // maxHp or less goes to frame 3.
                        if ((this.fighters[i].damage == 0 && this.fighters[i].mpDamage == 0) || this.fighters[i].showTimer >= 16) continue;
                        allDone = false;
                        ++this.fighters[i].showTimer;
                        if (this.fighters[i].showTimer < 16) continue;
                        this.fighters[i].showTimer = 0;
                        this.fighters[i].mpDamage = 0;
                        this.fighters[i].damage = 0;
                        if (this.fighters[i].hp <= this.fighters[i].maxHp / 3) {
                            this.fighters[i].setFrame(3);
                            continue;
                        }
                        this.fighters[i].setFrame(0);
                    }
                    if (allDone) {
                        attacker.progress = 0;
                        this.battleOver = false;
                        this.usingBattleItem = false;
                    }
                } else if (this.battleItemUsed && this.confirmPanel.atEnd) {
                    for (int i = 0; i < this.fighters.length; ++i) {
                        this.fighters[i].effect = null;
                        this.fighters[i].effectPlacement = 0;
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
                        this.skillScriptPos = 0;
                        this.tryCounter(defender);
                    }
                } else {
                    debugRow = 10000001;
                    if (this.dealingHits) {
                        debugRow = 8;
                        for (int i = 0; i < this.battleEnemyCount + 2; ++i) {
                            if (this.fighters[i].sprite.atEnd) {
                                if (this.fighters[i].frameNo == 2) {
                                    int basePower = attacker.attack;
                                    if (attacker.shape < 2) {
                                        if (XConnection.flagN) {
                                            // random.nextInt() is signed, so this spread can lower
                                            // the hit as well as raise it. For example, attack 20
                                            // with % 5 gives 16..24.
                                            hitValue = basePower + this.random.nextInt() % 5;
                                        } else {
                                            hitValue = basePower + this.random.nextInt() % (this.itemCounts[attacker.shape] * 5);
                                        }
                                    } else {
                                        hitValue = basePower + this.random.nextInt() % 10;
                                    }
                                    if (this.critical) {
                                        hitValue *= 2;
                                    } else if (choice > 0) {
                                        // A special move replaces the base roll with a scaled
                                        // attack. Move 1 gives 100..105 percent and move 2 gives
                                        // 110..115. For example, attack 20 with move 2 and a roll
                                        // of 3 gives 20 * 23 / 10 = 46.
                                        int scaleTenths = 10 + (choice - 1) * 10 + (this.random.nextInt() >>> 1) % 6;
                                        hitValue = attacker.attack * scaleTenths / 10;
                                    }
                                    // The defender's defense is subtracted as flat armor. A
                                    // hit never drops below 1.
                                    if ((hitValue -= this.fighters[i].defense) <= 0) {
                                        hitValue = 1;
                                    }
                                    if (this.jointSpecialArmed) {
                                        // While jointSpecialArmed is set, the hit becomes a fixed 1000.
                                        // The flag is then reset to the current value of enemiesDefeated.
                                        this.applyDamage(this.fighters[i], 1000);
                                        this.jointSpecialArmed = this.enemiesDefeated;
                                        continue;
                                    }
                                    this.applyDamage(this.fighters[i], hitValue);
                                    continue;
                                }
                                if (this.fighters[i].frameNo == 6) {
                                    if (defender.hp <= defender.maxHp / 3) {
                                        defender.setFrame(3);
                                        continue;
                                    }
                                    defender.setFrame(0);
                                }
                                continue;
                            }
                        }
                        for (int i = 0; i < this.battleEnemyCount + 2; ++i) {
                            // The battle turn ends when a damage counter finishes its 16-tick
                            // display. The attacker's progress is reset, and the flags are cleared
                            // for the next turn.
                            if (this.fighters[i].damage == 0 || this.fighters[i].showTimer >= 16) continue;
                            ++this.fighters[i].showTimer;
                            if (this.fighters[i].showTimer < 16) continue;
                            this.fighters[i].damage = 0;
                            attacker.progress = 0;
                            this.battleOver = false;
                            this.dealingHits = false;
                            this.hitCountered = false;
                        }
                    } else if (this.busy) {
                        debugRow = 2;
                        if (attacker.frameNo > 3) {
                            if (attacker.hp <= attacker.maxHp / 3) {
                                attacker.setFrame(3);
                            } else {
                                attacker.setFrame(0);
                            }
                            attacker.posX = attacker.baseX;
                            attacker.posY = attacker.baseY;
                        }
                        if (this.hitCountered) {
                            // A countered hit shows a token damage of 1 and starts its display
                            // halfway, at 8 of 16 ticks. It is never applied through applyDamage.
                            defender.damage = 1;
                            defender.showTimer = 8;
                        } else {
                            defender.setFrame(2);
                        }
                        this.dealingHits = true;
                    } else if (this.inBattle) {
                        debugRow = 3;
                        // The skill script lists entries in groups of three. The trigger frame
                        // comes first, where -1 means "when the animation ends". Then comes the
                        // effect code, where -1 means "finish". Last comes the effect type, 1 to
                        // 4.
                        if (this.fighterAttacks[attacker.shape][choice][this.skillScriptPos + 1] == -1 && this.activeEffect.atEnd || this.activeEffect.frameIndex == this.fighterAttacks[attacker.shape][choice][this.skillScriptPos + 1]) {
                            for (int i = 0; i < this.fighters.length; ++i) {
                                this.fighters[i].effect = null;
                                this.fighters[i].effectPlacement = 0;
                            }
                            this.confirmPanel = null;
                            System.gc();
                            if (this.fighterAttacks[attacker.shape][choice][this.skillScriptPos + 2] == -1) {
                                this.dealingHits = false;
                                this.busy = true;
                                defender.effectPlacement = 0;
                                attacker.effectPlacement = 0;
                                attacker.effect = null;
                                attacker.effect = null;
                                this.confirmPanel = null;
                                System.gc();
                            } else {
                                attacker.effectPlacement = 0;
                                attacker.effectPlacement = 0;
                                attacker.effect = null;
                                attacker.effect = null;
                                this.confirmPanel = null;
                                System.gc();
                                short effectCode = this.fighterAttacks[attacker.shape][choice][this.skillScriptPos + 2];
                                this.skillScriptPos += 3;
                                // Types 1 and 2 place the effect on the attacker. Types 3 and 4
                                // place it on the defender and also roll for a counter.
                                if (this.fighterAttacks[attacker.shape][choice][this.skillScriptPos] == 1) {
                                    this.prepareSkill(effectCode, attacker, 1);
                                } else if (this.fighterAttacks[attacker.shape][choice][this.skillScriptPos] == 2) {
                                    this.prepareSkill(effectCode, attacker, 2);
                                } else if (this.fighterAttacks[attacker.shape][choice][this.skillScriptPos] == 3) {
                                    this.prepareSkill(effectCode, defender, 3);
                                    this.tryCounter(defender);
                                } else if (this.fighterAttacks[attacker.shape][choice][this.skillScriptPos] == 4) {
                                    this.prepareSkill(effectCode, defender, 4);
                                    this.tryCounter(defender);
                                }
                            }
                        }
                        if (attacker.sprite.atEnd && attacker.frameNo > 3) {
                            if (attacker.hp <= attacker.maxHp / 3) {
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
        // so the number can show while hp is already updated.
        target.hp += target.damage;
        target.showTimer = 0;
        if (target.hp <= 0) {
            target.hp = 0;
            target.setFrame(4);
            // Only shapes above 1 (enemies) trigger the win check when they fall. Heroes at zero
            // are handled by the loss check in runGameFight.
            if (target.shape > 1) {
                this.checkBattleWin();
            }
        } else if (target.hp <= target.maxHp / 3) {
            target.setFrame(3);
        } else {
            target.setFrame(0);
        }
    }

    void tryCounter(FightCharactor defender) {
        // agility serves as the counter chance in percent. On success the defender goes to frame
        // 6, and the hit is later reduced to a token 1.
        if ((this.random.nextInt() >>> 1) % 100 < defender.agility) {
            defender.setFrame(6);
            this.hitCountered = true;
        }
    }
    int[] boostTable;
    int[] stageFlags;
    int[] drawOrder;
    boolean fightEffectShown;
    boolean fightMenuShown;
    boolean fightInputLocked;
    int actionHeroCount;
    int actionEnemyCount;
    int touchSubTable;
    short[][][] mapLayers1;
    short mapRewards2[][];

    /**
     * Runs after a fight action to see if every enemy is down. On a win it hands out exp, gold,
     * level-ups and skills, then applies this encounter's follow-up.
     */
    void checkBattleWin()
    {
        boolean allDown = true;
        int goldGain = 0;
        int expGain = 0;
        // Slots 0 and 1 of fighters are the two heroes, so enemies start at index 2. Rewards come
        // from each enemy's maxHp, whether or not it is down. For example, maxHp 100 gives
        // 150 exp and 80 gold. Integer division truncates, so maxHp 3 gives 4 exp and 2 gold.
        for(int i = 2; i < 2 + battleEnemyCount; i++)
        {
            expGain += (fighters[i].maxHp * 15) / 10;
            goldGain += (fighters[i].maxHp * 8) / 10;
            // One enemy with hp above 0 blocks the win, so no reward is handed out until all
            // are at 0 or below.
            if(fighters[i].hp > 0)
            {
                allDown = false;
            }
        }

        if(allDown)
        {
            enemiesDefeated = true;
            showStatus("\u6218\u6597\u80DC\u5229\uFF01", 0, 17, false);
            if(hero.hp > 0)
            {
                hero.setFrame(7 + fighterAttacks[0].length);
            }
            if(heroB.hp > 0)
            {
                heroB.setFrame(7 + fighterAttacks[1].length);
            }
            // Column 1 of the battleTable row is either -1 for no drops or a itemGroups row whose
            // entries are each passed to acquireItem.
            if(battleTable[comboCount][1] != -1)
            {
                for(int j = 0; j < itemGroups[battleTable[comboCount][1]].length; j++)
                {
                    acquireItem(itemGroups[battleTable[comboCount][1]][j], 2);
                }

            }
            heroActor.exp += expGain;
            boolean heroLevelUp = false;
            // Only one level is gained per call, even if exp passes several thresholds. The level
            // is then clamped to maxLevel.
            if(heroActor.exp >= heroActor.nextExp)
            {
                heroLevelUp = true;
                heroActor.level++;
                if(heroActor.level > maxLevel)
                {
                    heroActor.level = maxLevel;
                    heroActor.updateStats();
                    showStatus("\u5434\u90AA\u5DF2\u6EE1\u7EA7", 0, 17, true);
                } else
                {
                    heroActor.updateStats();
                    showStatus("\u5434\u90AA\u5347\u81F3" + heroActor.level + "\u7EA7", 0, 17, true);
                }
                // Copies the recalculated stats back onto the fight actor, so the rest of the
                // fight and the later copy-back in initStage use the new values.
                hero.hp = heroActor.hp;
                hero.mp = heroActor.mp;
                hero.maxHp = heroActor.maxHp;
                hero.maxMp = heroActor.maxMp;
                // levelTable is indexed by level minus one. Column 6 is the skill count reached at
                // that level, and the message reads skillNames[0] with that count minus one.
                if(itemCounts[0] < levelTable[heroActor.level - 1][6])
                {
                    itemCounts[0] = levelTable[heroActor.level - 1][6];
                    showStatus("\u9886\u609F#\u3010" + GameText.skillNames[0][itemCounts[0] - 1] + "\u3011#", 0, 17, false);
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
                    showStatus("\u5C0F\u80D6\u5347\u81F3" + partner.level + "\u7EA7", 0, 17, !heroLevelUp);
                    // The partner's second skill comes only from reaching level 5, and only if
                    // itemCounts[1] is still below 2.
                    if(partner.level >= 5 && itemCounts[1] < 2)
                    {
                        itemCounts[1] = 2;
                        showStatus("\u9886\u609F#\u3010" + GameText.skillNames[1][itemCounts[1] - 1] + "\u3011#", 0, 17, false);
                    }
                }
                heroB.hp = partner.hp;
                heroB.mp = partner.mp;
                heroB.maxHp = partner.maxHp;
                heroB.maxMp = partner.maxMp;
            }
            gold += goldGain;
            showStatus("\u83B7\u5F97" + goldGain + "\u94B1", 0, 17, false);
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
                        actors[l].direction = heroActor.direction;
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
        heroActor.hp = hero.hp;
        // A defeated character comes back with 1 hp instead of 0 or less.
        if(heroActor.hp <= 0)
        {
            heroActor.hp = 1;
        }
        heroActor.mp = hero.mp;
        partner.hp = heroB.hp;
        if(partner.hp <= 0)
        {
            partner.hp = 1;
        }
        partner.mp = heroB.mp;
        // Fight images and actors are dropped before the map images load, so both sets are never
        // held at once.
        releaseStageResources();
        short index = mapIndexTable[currentMap][0];
        // mapInfo row columns 0 and 1 are shared by both layers. Columns 2 to 4 describe the base
        // layer, and columns 5 to 7 the cover layer and its data file.
        mapBaseLayer = new TiledBackground(XConnection.loadImage("map/binmap_0_" + mapInfo[index][2]), null, null, mapInfo[index][0], mapInfo[index][1], mapInfo[index][3], mapInfo[index][4], this, true);
        mapCoverLayer = new TiledBackground(XConnection.loadImage("map/binmap_1_" + mapInfo[index][5]), XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[index][5], 0)[0], XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[index][5], 1), mapInfo[index][0], mapInfo[index][1], mapInfo[index][6], mapInfo[index][7], this, false);
        // Both layers get the same base so they scroll together.
        mapBaseLayer.baseX = mapCoverLayer.baseX = cameraX;
        mapBaseLayer.baseY = mapCoverLayer.baseY = cameraY;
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
        heroPanelImage = null;
        enemySlotImage = null;
        actionFighters = null;
        actionSprites = null;
        actionFightBackdrop = null;
        attackInProgress = false;
        attacker = null;
        fightTarget = null;
        actionDrawOrder = null;
        fightUiSprite = null;
        System.gc();
        short index = mapIndexTable[currentMap][0];
        mapBaseLayer = new TiledBackground(XConnection.loadImage("map/binmap_0_" + mapInfo[index][2]), null, null, mapInfo[index][0], mapInfo[index][1], mapInfo[index][3], mapInfo[index][4], this, true);
        mapCoverLayer = new TiledBackground(XConnection.loadImage("map/binmap_1_" + mapInfo[index][5]), XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[index][5], 0)[0], XConnection.loadShortArray2D("/map/mapCoverData" + mapInfo[index][5], 1), mapInfo[index][0], mapInfo[index][1], mapInfo[index][6], mapInfo[index][7], this, false);
        mapBaseLayer.baseX = mapCoverLayer.baseX = cameraX;
        mapBaseLayer.baseY = mapCoverLayer.baseY = cameraY;
        XConnection.loadByteArray2D("", -1);
    }

    void releaseStageResources()
    {
        fighterHeadImages = null;
        mapCoverLayer = null;
        mapBaseLayer = null;
        heroBPortrait = null;
        heroPortrait = null;
        battleBackdrop = null;
        heroB = null;
        hero = null;
        fighters = null;
        drawOrder = null;
        fightUiSprite = null;
        confirmPanel = null;
        activeEffect = null;
        System.gc();
    }

    /**
     * Builds a turn-based fight from battleTable[comboCount]. Any exception is caught and only
     * reported with step, so a failure can leave fields half set up.
     */
    void enterFight()
    {
        // step records the last step reached and is printed in the catch block.
        int step = 0;
        try
        {
            stopMusic();
            System.gc();
            busy = false;
            dealingHits = false;
            effectsFinished = false;
            battleItemUsed = false;
            jointSpecialArmed = false;
            ready = false;
            battleOver = false;
            inBattle = false;
            heroesDefeated = false;
            enemiesDefeated = false;
            hitCountered = false;
            critical = false;
            fightInputLocked = false;
            mapCoverLayer = null;
            mapBaseLayer = null;
            heroBPortrait = null;
            heroPortrait = null;
            battleBackdrop = null;
            mapCoverLayer = null;
            mapBaseLayer = null;
            fighters = null;
            fightUiSprite = null;
            aboutHeadImage = null;
            this.loadedHeadId = -1;
            System.gc();
            // Column 2 of the battleTable row picks the background, and screenWidth is part of the
            // file name.
            battleBackdrop = XConnection.loadImage("binmap_fight_" + battleTable[comboCount][2] + "_" + screenWidth);
            heroPortrait = fightHeadImage;
            heroBPortrait = XConnection.loadImage("binfight_head1");
            // The portrait array is indexed by each enemy's shape, so shape must be below 50.
            fighterHeadImages = new Image[50];
            step = 2;
            fightUiSprite = new Sprite(XConnection.loadImage("binfight_Ui"), fightUiParts, fightUiFrameParts, fightUiFrames);

            System.gc();
            // battleTable row layout: column 0 holds the enemy count, column 1 the drop list, column
            // 2 the background, and columns 3 onward the fighterTable index of each enemy. The count
            // must match the number of columns from 3 onward.
            battleEnemyCount = battleTable[comboCount][0];
            fighters = new FightCharactor[2 + battleEnemyCount];
            step = 3;
            for(int i = 3; i < battleTable[comboCount].length; i++)
            {
                step = 301;
                short index = battleTable[comboCount][i];
                step = 302;
                // Enemies use fighterPositions[battleEnemyCount - 1]. The two heroes use
                // its first two places.
                fighters[2 + (i - 3)] = new FightCharactor(this, index, XConnection.loadImage("fight_character/bin" + fighterTable[index][0]), XConnection.loadShortArray2D("/fight_character/" + fighterTable[index][1], 0)[0], XConnection.loadShortArray2D("/fight_character/" + fighterTable[index][1], 1), XConnection.loadShortArray2D("/fight_character/" + fighterTable[index][1], 2), fighterPositions[battleEnemyCount - 1][2 + (i - 3)][0], fighterPositions[battleEnemyCount - 1][2 + (i - 3)][1]);
                step = 31;
                fighterHeadImages[fighters[2 + (i - 3)].shape] = XConnection.loadImage("binfight_head" + fighters[2 + (i - 3)].shape);
                step = 32;
            }

            step = 5;
            hero = new FightCharactor(this, 0, XConnection.loadImage("fight_character/bin" + fighterTable[0][0]), XConnection.loadShortArray2D("/fight_character/" + fighterTable[0][1], 0)[0], XConnection.loadShortArray2D("/fight_character/" + fighterTable[0][1], 1), XConnection.loadShortArray2D("/fight_character/" + fighterTable[0][1], 2), fighterPositions[battleEnemyCount - 1][0][0], fighterPositions[battleEnemyCount - 1][0][1]);
            fighters[0] = hero;
            hero.effectPlacement = 0;
            step = 6;
            heroB = new FightCharactor(this, 1, XConnection.loadImage("fight_character/bin" + fighterTable[1][0]), XConnection.loadShortArray2D("/fight_character/" + fighterTable[1][1], 0)[0], XConnection.loadShortArray2D("/fight_character/" + fighterTable[1][1], 1), XConnection.loadShortArray2D("/fight_character/" + fighterTable[1][1], 2), fighterPositions[battleEnemyCount - 1][1][0], fighterPositions[battleEnemyCount - 1][1][1]);
            fighters[1] = heroB;
            heroB.effectPlacement = 0;
            step = 71;
            hero.hp = heroActor.hp;
            hero.maxHp = heroActor.maxHp;
            hero.mp = heroActor.mp;
            hero.maxMp = heroActor.maxMp;
            hero.attack = heroActor.attack;
            step = 72;
            // A weapon scales attack in tenths. For example, attack 40 with factor 15 gives 60.
            if(equipSlots[0][0] != -1)
            {
                hero.attack = (hero.attack * equipSlots[1][0]) / 10;
            }
            hero.defense = heroActor.defense;
            if(accessories[0] != -1)
            {
                hero.defense += itemTable[accessories[0]][1];
            }
            // agility and baseAgility are half the bonus. For example, 7 gives 3.
            hero.agility = hero.baseAgility = luckValues[0] / 2;
            step = 73;
            heroB.hp = partner.hp;
            heroB.maxHp = partner.maxHp;
            heroB.mp = partner.mp;
            heroB.maxMp = partner.maxMp;
            heroB.attack = partner.attack;
            if(equipSlots[0][1] != -1)
            {
                heroB.attack = (heroB.attack * equipSlots[1][1]) / 10;
            }
            heroB.defense = partner.defense;
            if(accessories[1] != -1)
            {
                heroB.defense += itemTable[accessories[1]][1];
            }
            step = 74;

            heroB.agility = heroB.baseAgility = luckValues[1] / 2;
            step = 8;

            // drawOrder starts as 0 to n-1 and is then reordered by sortDrawOrder. The fighters
            // array itself is never reordered.
            drawOrder = new int[2 + battleEnemyCount];
            for(int i = 0; i < 2 + battleEnemyCount; i++)
            {
                drawOrder[i] = i;
            }

            step = 9;

            sortDrawOrder();
            if(volume != 0 && XConnection.wideScreen)
            {
                playMusic(mapStateToSound(10));
                musicStarted = true;
            }
            XConnection.loadByteArray2D("", -1);
            step = 10;
        }
        catch(Exception e)
        {
            System.out.println("toFightErro=" + step);
        }
    }

    // orders the fighters by their vertical position
    void sortDrawOrder()
    {
        // Exchange sort by ascending posY, so the topmost fighter comes first. Equal posY values
        // are not swapped.
        for(int i = 0; i < drawOrder.length; i++)
        {
            for(int j = i + 1; j < drawOrder.length; j++)
            {
                if(fighters[drawOrder[j]].posY < fighters[drawOrder[i]].posY)
                {
                    int temp = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = temp;
                }
            }

        }

    }

    /**
     * Builds the action fight from actionTable[comboCount]. Errors are caught and reported only
     * through step.
     */
    void enterActionFight()
    {
        int step = 0;
        try
        {
            stopMusic();
            System.gc();
            heroBPortrait = null;
            heroPortrait = null;
            battleBackdrop = null;
            mapCoverLayer = null;
            mapBaseLayer = null;
            fighters = null;
            fightUiSprite = null;
            aboutHeadImage = null;
            this.loadedHeadId = -1;
            attackInProgress = false;
            attacker = null;
            fightTarget = null;
            actionFighters = null;
            actionSprites = null;
            actionDrawOrder = null;
            actionFightBackdrop = null;
            fightUiSprite = null;
            heroPanelImage = null;
            enemySlotImage = null;
            System.gc();

            actionFightBackdrop = XConnection.loadImage("binmap_fight_2_" + screenWidth);
            heroPanelImage = XConnection.loadImage("binfight_head5");
            enemySlotImage = XConnection.loadImage("binfight_head6");
            fightUiSprite = new Sprite(XConnection.loadImage("binfight_Ui"), fightUiParts, fightUiFrameParts, fightUiFrames);

            step = 2;
            actionEnemyCount = 0;
            actionHeroCount = 0;

            // each actor entry takes six values
            for(int i = 0; i < actionTable[comboCount].length; i += 6)
            {
                // Entry value 0 counts toward actionEnemyCount, and any other value counts toward
                // actionHeroCount.
                if(actionTable[comboCount][i] == 0)
                {
                    actionEnemyCount++;
                } else
                {
                    actionHeroCount++;
                }
            }

            actionFighterCount = actionEnemyCount + actionHeroCount;
            enemyTotal = actionEnemyCount;
            enemyCount = actionHeroCount;
            actionFighters = new FightCharactor[actionFighterCount];
            // actorOrder and actionSprites have two extra slots after the actors. These stay at their
            // own index because sortActors only covers the first actionFighterCount entries.
            actionDrawOrder = new int[actionFighterCount + 2];
            actionSprites = new Sprite[actionFighterCount + 2];

            int positions[][] = null;

            // Each row holds x,y pairs, so a row places up to four actors. The layout depends on
            // whether screenWidth is 240.
            if(screenWidth == 240)
            {
                positions = (new int[][] {
                    new int[] {
                        80, (screenHeight - 88) - 30, 32, screenHeight - 88, 80, (screenHeight - 88) + 30, 208, screenHeight - 88
                    }
                })
                ;
            } else
            {
                positions = (new int[][] {
                    new int[] {
                        60, (screenHeight - 74) - 30, 23, screenHeight - 74, 60, (screenHeight - 74) + 30, screenWidth - 30, screenHeight - 74
                    }
                })
                ;
            }

            for(int i = 0; i < actionFighterCount; i++)
            {
                // Entry layout: offset 0 is the level or side flag, 1 the fighterTable index, 2 the
                // speed divisor, and 3 the hp.
                short type = actionTable[comboCount][1 + (i * 6)];
                actionFighters[i] = new FightCharactor(this, type, XConnection.loadImage("fight_character/bin" + fighterTable[type][0]), XConnection.loadShortArray2D("/fight_character/" + fighterTable[type][1], 0)[0], XConnection.loadShortArray2D("/fight_character/" + fighterTable[type][1], 1), XConnection.loadShortArray2D("/fight_character/" + fighterTable[type][1], 2), positions[comboCount][0 + (i * 2)], positions[comboCount][1 + (i * 2)]);
                actionFighters[i].level = actionTable[comboCount][0 + (i * 6)];
                // The division is done before multiplying by 8. For example, fullProgress 500,
                // frameDelayMs 100 and divisor 2 give 50000/2000 = 25, then 200. Any quotient below 1
                // truncates to 0. A divisor of 0 throws and lands in the catch block.
                actionFighters[i].chargeSpeed = fullProgress * frameDelayMs / (actionTable[comboCount][2 + (i * 6)] * 1000) * 8;
                actionFighters[i].maxHp = actionFighters[i].hp = actionTable[comboCount][3 + (i * 6)];
                actionDrawOrder[i] = i;
                actionSprites[i] = actionFighters[i].sprite;
            }

            actionDrawOrder[actionFighterCount] = actionFighterCount;
            actionDrawOrder[1 + actionFighterCount] = 1 + actionFighterCount;

            sortActors();

            XConnection.loadByteArray2D("", -1);
            System.gc();
            if(volume != 0 && XConnection.wideScreen)
            {
                playMusic(mapStateToSound(18));
                musicStarted = true;
            }
            step = 10;
        }
        catch(Exception e)
        {
            System.out.println("toActionFightErro=" + step);
        }
    }

    void sortActors()
    {
        // Exchange sort of actorOrder by ascending sprite posY.
        for(int i = 0; i < actionFighterCount; i++)
        {
            for(int j = i + 1; j < actionFighterCount; j++)
            {
                if(actionSprites[actionDrawOrder[i]] == null || actionSprites[actionDrawOrder[j]].posY < actionSprites[actionDrawOrder[i]].posY)
                {
                    int temp = actionDrawOrder[j];
                    actionDrawOrder[j] = actionDrawOrder[i];
                    actionDrawOrder[i] = temp;
                }
            }

        }

    }

    /**
     * Sets touchSubTable from gameState. States 0, 1, 2 and 4 give 0, state 3 gives infoTabIndex, state
     * 5 gives the reader's mode less one (0 menu, 1 reading, 2 options), and state 8 gives
     * currentPage. Any other state gives 0: it has one sub-table of tap regions.
     */
    void updateTouchSubTable()
    {
        if(gameState == stateTitleMenu || gameState == stateSaveSlots || gameState == stateOptions || gameState == stateHelpPages)
        {
            touchSubTable = 0;
        } else
        if(gameState == stateAbout)
        {
            touchSubTable = infoTabIndex;
        } else
        if(gameState == stateBookReader)
        {
            touchSubTable = bookReader.mode - 1;
        } else
        if(gameState == stateGameMenu)
        {
            touchSubTable = currentPage;
        }
        else
        {
            touchSubTable = 0;
        }
    }
    int selectAreaX;
    int selectAreaY;
    int selectAreaWidth;
    int selectAreaHeight;
    boolean inSubSelect;
    int optionRow;
    int skillRow;
    int selectedRow;
               //菜单选中的项
    boolean offerPanel;
    boolean hasItems2;
    int touchKey;
    int touchX;
    int touchY;
    int rawKeyCode;
    int holderRow;
    short[][] pitMap;
    short[][] bridgeMap;
    short[][][][] hitRegions;
    short[][] spotData;

    protected void pointerPressed(int x, int y) {
        // Touch input is handled only on 240-pixel-wide screens, when wideScreen is clear and a
        // region table is loaded. Otherwise touchEnabled is cleared, and pointerReleased then ignores the
        // matching release too.
        if(screenWidth==240 && !XConnection.wideScreen && hitRegions!=null){
            XConnection.touchEnabled = true;
        }else{
            XConnection.touchEnabled = false;
            return;
        }
        if(!XConnection.touchEnabled){
            return;
        }
        // While suspended is set, one tap is used up just to clear it and does nothing else.
        if(suspended){
            suspended = false;
            return;
        }
        touchX = x;
        touchY = y;
        int index;
        int subIndex;
        if(touchKey==100){
            //对听取用户点击触屏上的数字键
            updateTouchSubTable();
            // This compares references, not contents: only the shared empty literal counts as "no
            // pending text". A pending message takes the tap as a confirm (KEY_NUM5) before any region
            // is checked.
            if(pendingText!=""){
                touchKey = KEY_NUM5;
                dispatchKey(touchKey, true);
                return;
            }
            // Each region entry is {x, y, width, height, key}; the table is chosen by gameState
            // and then by touchSubTable, so both must be valid indexes into hitRegions.
            for(index = 0;index<hitRegions[gameState][touchSubTable].length;index++){
                if (isInside(x, y, 
                        hitRegions[gameState][touchSubTable][index][0], hitRegions[gameState][touchSubTable][index][1], 
                        hitRegions[gameState][touchSubTable][index][2], hitRegions[gameState][touchSubTable][index][3])) {
                    keyCode = hitRegions[gameState][touchSubTable][index][4];
                    // Key 110 marks a list row rather than a button: the tap is turned into enough
                    // up/down presses to move the cursor from its current row to the tapped row.
                    if(keyCode==110){
                        if(gameState==stateSaveSlots){
                            // saveSlot is the current row: tapping the current row confirms it,
                            // and tapping another row sends one press of KEY_NUM8 or KEY_NUM2 per row of
                            // distance. For example, saveSlot 1 and a tap on row 4 send KEY_NUM8 three
                            // times.
                            if(saveSlot==index){
                                dispatchKey(KEY_NUM5,true);
                            }else if(saveSlot<index){
                                for(subIndex=index-saveSlot;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM8,true);
                                }
                            }else{
                                for(subIndex=saveSlot-index;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM2,true);
                                }
                            }
                        }else if(gameState==stateAbout){
                            // Only sub-table 1 of this state is a list; entryCursor holds its cursor.
                            // Tapping the current row does nothing here.
                            if(touchSubTable==1){
                                if(entryCursor<index){
                                    for(subIndex=index-entryCursor;subIndex>0;subIndex--){
                                        dispatchKey(KEY_NUM8,true);
                                    }
                                }else if(entryCursor>index){
                                    for(subIndex=entryCursor-index;subIndex>0;subIndex--){
                                        dispatchKey(KEY_NUM2,true);
                                    }
                                }
                            }
                        }else if(gameState==stateBookReader){
                            if(touchSubTable==0){
                                // This goes through pressKey instead of dispatchKey(...,true), so
                                // each step also refreshes the skill index, just as a real key
                                // press would.
                                if(bookReader.selectedChapter==index){
                                    pressKey(KEY_NUM5);
                                }else if(bookReader.selectedChapter<index){
                                    for(subIndex=index-bookReader.selectedChapter;subIndex>0;subIndex--){
                                        pressKey(KEY_NUM8);
                                    }
                                }else{
                                    for(subIndex=bookReader.selectedChapter-index;subIndex>0;subIndex--){
                                        pressKey(KEY_NUM2);
                                    }
                                }
                            }else if(touchSubTable==2){
                                if(bookReader.editingOption){
                                    // Rows 0 to 4 are the main menu items. Tapping one first sends
                                    // KEY_NUM4, which presumably closes the open option editor,
                                    // and then moves to that item.
                                    if(index<5){
                                        pressKey(KEY_NUM4);
                                        if(bookReader.focusedItem==index){
                                            pressKey(KEY_NUM5);
                                        }else if(bookReader.focusedItem<index){
                                            for(subIndex=index-bookReader.focusedItem;subIndex>0;subIndex--){
                                                pressKey(KEY_NUM8);
                                            }
                                        }else{
                                            for(subIndex=bookReader.focusedItem-index;subIndex>0;subIndex--){
                                                pressKey(KEY_NUM2);
                                            }
                                        }
                                    }else if(index==5){
                                        rowHeight = 20;
                                        if(bookReader.focusedItem==3 || bookReader.focusedItem==4){
                                            panelWidth = bookReader.optionWidth;
                                        }else{
                                            panelWidth = 80;
                                        }
                                        panelHeight = (bookReader.optionLabels[bookReader.focusedItem].length)*rowHeight+2;
                                        // The panel lines up with the focused menu row, counted up
                                        // from the bottom of the screen. With 6 menu labels, a 320
                                        // screen and focusedItem 2, panelY = 320 - 120 + 40 = 200.
                                        panelY = (deviceHeight-bookReader.menuLabels.length*rowHeight) + 
                                                bookReader.focusedItem*rowHeight;
                                        // If the panel would run past the bottom edge, it is
                                        // flipped to open upward, so its bottom lines up with the
                                        // bottom of the focused row.
                                        if((panelY + panelHeight)>deviceHeight){
                                            panelY = panelY + rowHeight - panelHeight;
                                        }
                                        if(isInside(x, y, 70, panelY, panelWidth, panelHeight)){
                                            subIndex = (y-panelY)/rowHeight; //当前选中项
                                            if(subIndex<0){
                                                subIndex = 0;
                                            }else if(subIndex>=bookReader.optionLabels[bookReader.focusedItem].length){
                                                subIndex = bookReader.optionLabels[bookReader.focusedItem].length-1;
                                            }
                                            int start = bookReader.optionCursors[bookReader.focusedItem];//起始位置
                                            if(start<subIndex){
                                                for(int step = subIndex-start;step>0;step--){
                                                    pressKey(KEY_NUM8);
                                                }
                                            }else if(start>subIndex){
                                                for(int step = start-subIndex;step>0;step--){
                                                    pressKey(KEY_NUM2);
                                                }
                                            }
                                            pressKey(KEY_NUM5);
                                        }
                                        
                                    }
                                }else{
                                    if(index<5){
                                        if(bookReader.focusedItem==index){
                                            pressKey(KEY_NUM5);
                                        }else if(bookReader.focusedItem<index){
                                            for(subIndex=index-bookReader.focusedItem;subIndex>0;subIndex--){
                                                pressKey(KEY_NUM8);
                                            }
                                        }else{
                                            for(subIndex=bookReader.focusedItem-index;subIndex>0;subIndex--){
                                                pressKey(KEY_NUM2);
                                            }
                                        }
                                    }
                                }
                            }
                        }else if(gameState==stateHelpPages){
                            // This list runs sideways: KEY_NUM6 moves right and KEY_NUM4 moves left. Tapping
                            // the current column does nothing.
                            if(infoTabIndex<index){
                                for(subIndex=index-infoTabIndex;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM6,true);
                                }
                            }else if(infoTabIndex>index){
                                for(subIndex=infoTabIndex-index;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM4,true);
                                }
                            }
                        }else if(gameState==stateGameMenu){
                            if(touchSubTable==5){
                                // The row the page marks and the keys move.
                                optionRow = optionIndex;
                                if(optionRow<index){
                                    for(subIndex=index-optionRow;subIndex>0;subIndex--){
                                        dispatchKey(KEY_NUM8,true);
                                    }
                                }else if(optionRow>index){
                                    for(subIndex=optionRow-index;subIndex>0;subIndex--){
                                        dispatchKey(KEY_NUM2,true);
                                    }
                                }else{
                                    dispatchKey(KEY_NUM5,true);
                                }
                            }
                        }
                        
                        return;
                    }else{
                        // Any other region key is translated through XConnection.keyCodes and kept
                        // in touchKey, so pointerReleased can send the matching release later.
                        touchKey = XConnection.keyCodes[keyCode];
                        dispatchKey(touchKey, true);
                        return;
                    }
                }
            }
                        
            if(gameState==stateMap){
                // While eventBoardShown is set, the left bottom button sends KEY_NUM8. The check comes
                // before the two-button layout below, so that layout cannot take this tap.
                if(eventBoardShown && isInside(x, y, screenWidth / 2 - 30, deviceHeight - 24, 29, 20)){
                    dispatchKey(KEY_NUM8,true);
                    return;
                }
                // A second bottom button (KEY_NUM0) is shown only for spot kinds 6 to 9 when no
                // text is pending and a map layer exists, or for a boss encounter while no action
                // is pending.
                if((actionPending && eventData[currentSpot][6]>5 && eventData[currentSpot][6]<10 && pendingText=="" && latestTaskText!=null) || 
                        (!actionPending && hasSecondaryKey && gemItemId!=0)){//底部有两个按钮
                    if(isInside(x, y, screenWidth / 2 - 30, deviceHeight - 24, 29, 20)){
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }else if(isInside(x, y, screenWidth / 2 + 1, deviceHeight - 24, 29, 20)){
                        dispatchKey(KEY_NUM0,true);
                        return;
                    }
                }else if(!actionPending && !shelfOpen){
                    if(isInside(x, y, screenWidth / 2 - 15, deviceHeight - 24, 29, 20)){
                        //底部中间只有一个按钮
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }
                }
            
                //选择区域四周的方向按钮
                if (shelfOpen) {
                    // The arrow buttons sit around the selection rectangle: 40x40 boxes to its
                    // left, right and top, then a 10-pixel-high strip below it and a 30x19 confirm
                    // button under that. All are shifted by the camera, as the grid is drawn.
                    if(isInside(x, y, this.selectAreaX + mapBaseLayer.baseX - 40, this.selectAreaY + mapBaseLayer.baseY + this.selectAreaHeight / 2 - 20, 40, 40)){
                        dispatchKey(KEY_NUM4,true);
                    }else if(isInside(x, y, this.selectAreaX + mapBaseLayer.baseX + this.selectAreaWidth, this.selectAreaY + mapBaseLayer.baseY + this.selectAreaHeight / 2 - 20, 40, 40)){
                        dispatchKey(KEY_NUM6,true);
                    }else if(isInside(x, y, this.selectAreaX + mapBaseLayer.baseX + this.selectAreaWidth / 2 - 20, this.selectAreaY + mapBaseLayer.baseY - 40, 40, 40)){
                        dispatchKey(KEY_NUM2,true);
                    }else if(isInside(x, y, this.selectAreaX + mapBaseLayer.baseX + this.selectAreaWidth / 2 - 20, this.selectAreaY + mapBaseLayer.baseY + this.selectAreaHeight, 40, 10)){
                        dispatchKey(KEY_NUM8,true);
                    }else if(isInside(x, y, this.selectAreaX + mapBaseLayer.baseX + this.selectAreaWidth / 2 - 15, this.selectAreaY + mapBaseLayer.baseY + this.selectAreaHeight + 10, 30, 19)){
                        dispatchKey(KEY_NUM5,true);
                    }
                    
                }else if(!this.actionPending){//处理行走动作
                    if(!hasSecondaryKey){
                        // The hero's hit box is chosen by facing and frame from the offset and
                        // size tables, so it follows the drawn sprite. Tapping it confirms.
                        if(heroActor.sprite!=null && !heroActor.hidden && 
                                isInside(x, y, heroActor.sprite.posX + cameraX + boundsX[heroActor.typeId][heroActor.sprite.frameCode], 
                                heroActor.sprite.posY + cameraY + boundsY[heroActor.typeId][heroActor.sprite.frameCode], 
                                boundsWidth[heroActor.typeId][heroActor.sprite.frameCode], 
                                boundsHeight[heroActor.typeId][heroActor.sprite.frameCode])){
                            dispatchKey(KEY_NUM5,true);
                            return;
                        }
                        for(index = 0;index<shelfTable.length;index++){
                            if(shelfTable[index][0]==currentMap){
                                // A chest can be tapped only while the hero stands within its tile
                                // span (8-pixel tiles) on its row or the row below it. Tiles 15 to
                                // 18 of a chest entry give its touch rectangle. Only the first
                                // chest the hero stands on is checked.
                                if (heroActor.posX / 8 >= shelfTable[index][2]
                                        && heroActor.posX / 8 < shelfTable[index][2] + shelfTable[index][4]
                                        && (heroActor.posY / 8 == shelfTable[index][3]
                                        || heroActor.posY / 8 == shelfTable[index][3] + 1)) {
                                    if(isInside(x, y, cameraX+shelfTable[index][15], cameraY+shelfTable[index][16], shelfTable[index][17], shelfTable[index][18])){
                                        dispatchKey(KEY_NUM5,true);
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                    }else{
                        for(index = 0;index<actors.length;index++){
                            if (!actors[index].hidden
                                && (actors[index].state == 1
                                || actors[index].state == 10
                                || actors[index].state == 11)
                                && actors[index].hp > 0) {  //有hp
                                if(isInside(x, y, 
                                        actors[index].posX + cameraX + boundsX[actors[index].typeId][actors[index].sprite.frameCode], 
                                        actors[index].posY + cameraY + boundsY[actors[index].typeId][actors[index].sprite.frameCode], 
                                        boundsWidth[actors[index].typeId][actors[index].sprite.frameCode], 
                                        boundsHeight[actors[index].typeId][actors[index].sprite.frameCode])){
                                    // A tapped live enemy is confirmed only if the hero can reach
                                    // it in at least one of 12 directions. Otherwise the tap falls
                                    // through and becomes a walk step.
                                    for (int dir = 0; dir < 12; dir++) {
                                        if (heroActor.canReach(index, dir)) {
                                            dispatchKey(KEY_NUM5,true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                 
                    touchX = x;
                    touchY = y;
                    // Walking follows the longer axis of the tap's offset from the hero in world
                    // coordinates. An offset of 8 pixels or less on that axis is ignored, so taps
                    // near the hero do not move it.
                    if(Math.abs(touchX- cameraX -heroActor.posX)>Math.abs(touchY- cameraY -heroActor.posY)){//在横坐标移动
                        if(heroActor.posX< touchX - cameraX && touchX - cameraX -heroActor.posX>8){//向右移动
                            dispatchKey(KEY_NUM6,true);
                        }else if(heroActor.posX> touchX - cameraX && heroActor.posX-( touchX - cameraX)>8){//向左移动
                            dispatchKey(KEY_NUM4,true);
                        }
                    }else{
                        if(heroActor.posY> touchY - cameraY && heroActor.posY-( touchY - cameraY)>8){//向上移动
                            dispatchKey(KEY_NUM2,true);
                        }else if(touchY - cameraY > heroActor.posY && touchY - cameraY - heroActor.posY>8){//向下移动
                            dispatchKey(KEY_NUM8,true);
                        }
                    }
                }
            }else if(gameState==statePurchase){
                rowHeight = 22;
                panelX = 15;
                panelY = 40;
                panelHeight = deviceHeight-panelY-30;
                // shopVisibleRows is the number of whole 22-pixel rows that fit in the panel. Only 2 rows
                // can be chosen, so the row index is clamped to 0..1.
                shopVisibleRows = panelHeight/rowHeight;
                if(dialogState==0&&isInside(x, y, panelX, panelY, screenWidth-panelX*2, shopVisibleRows*rowHeight)){
                    index = (y-panelY)/rowHeight;
                    if(index<0){
                        index = 0;
                    }else if(index>=2){
                        index = 1;
                    }
                    if(cursorY<index){
                        for(subIndex=index-cursorY;subIndex>0;subIndex--){
                            dispatchKey(KEY_NUM8,true);
                        }
                    }else if(cursorY>index){
                        for(subIndex=cursorY-index;subIndex>0;subIndex--){
                            dispatchKey(KEY_NUM2,true);
                        }
                    }else{
                        dispatchKey(KEY_NUM5,true);
                    }
                }
            }else if(gameState==stateBattle){

                if (usingBattleItem) { //选择角色
                    // Each hero's hit box is twice the hero's width, centred on posX, and one
                    // height tall, ending at posY. The first tap only selects a hero; tapping the
                    // selected hero again confirms.
                    if (isInside(x, y, hero.posX - hero.width,
                            hero.posY - hero.height, hero.width << 1,
                            hero.height)) {
                        if (itemTargetHero == 0) {
                            dispatchKey(KEY_NUM5, true);
                            return;
                        } else {//选中主角
                            itemTargetHero = 0;
                        }
                    } else if (isInside(x, y, heroB.posX - heroB.width,
                            heroB.posY - heroB.height, heroB.width << 1,
                            heroB.height)) {
                        if (itemTargetHero == 1) {
                            dispatchKey(KEY_NUM5, true);
                            return;
                        } else {//选中紫罗兰
                            itemTargetHero = 1;
                        }
                    }
                } else if(skillListOpen) {
                    rowHeight = 20;
                    panelWidth = 110;
                    panelX = (screenWidth-panelWidth)>>1;
                    
                    // The panel height is the item rows plus 10 pixels of padding plus a 27-pixel
                    // button strip. For example, 3 items give 60 + 37 = 97. The list area leaves
                    // out the bottom 33 pixels, where the two soft buttons sit.
                    panelHeight = itemCounts[actingHeroIndex]*rowHeight+10+27;
                    panelY = (deviceHeight-panelHeight)>>1;
                    if (isInside(x, y, panelX + 10,
                            panelY + 5, panelWidth - 20,
                            panelHeight - 33)) {
                        index = (y - (panelY + 5)) / rowHeight;
                        if (index < 0) {
                            index = 0;
                        } else if (index >= itemCounts[actingHeroIndex]) {
                            index = itemCounts[actingHeroIndex] - 1;
                        }
                        if (this.battleSkillIndex < index) {
                            for (subIndex = index - battleSkillIndex; subIndex > 0; subIndex--) {
                                dispatchKey(KEY_NUM8, true);
                            }
                        } else if (this.battleSkillIndex > index) {
                            for (subIndex = battleSkillIndex - index; subIndex > 0; subIndex--) {
                                dispatchKey(KEY_NUM2, true);
                            }
                        } else {
                            dispatchKey(KEY_NUM5, true);
                        }
                    }else if(isInside(x, y, panelX + 3,
                            panelY + panelHeight - 25, 32,
                            22)){
                        dispatchKey(XConnection.keyCodes[0], true);
                    }else if(isInside(x, y, panelX + 77,
                            panelY + panelHeight - 25, 32,
                            22)){
                        dispatchKey(XConnection.keyCodes[1], true);
                    }
                }else{
                    rowHeight = 20;
                    panelWidth = 90;
                    panelX = (screenWidth-panelWidth)>>1;
                    
                    // The fixed menu has 4 rows of 20 pixels plus 20 pixels of padding, which
                    // gives 100 pixels centred on screen.
                    panelHeight = 4*rowHeight+20;
                    panelY = (deviceHeight-panelHeight)>>1;
                    if (isInside(x, y, panelX + 5,
                            panelY + 10, panelWidth - 10,
                            panelHeight - 20)) {
                        index = (y - (panelY + 10)) / rowHeight;
                        if (index < 0) {
                            index = 0;
                        } else if (index >= 4) {
                            index = 3;
                        }
                        if (this.battleCommandIndex < index) {
                            for (subIndex = index - this.battleCommandIndex; subIndex > 0; subIndex--) {
                                dispatchKey(KEY_NUM8, true);
                            }
                        } else if (this.battleCommandIndex > index) {
                            for (subIndex = battleCommandIndex - index; subIndex > 0; subIndex--) {
                                dispatchKey(KEY_NUM2, true);
                            }
                        } else {
                            dispatchKey(KEY_NUM5, true);
                        }
                    }
                }
            }else if(gameState==stateBattleItems){
                if(isInside(x, y, 39, 84, 160, 64)){ //在物品栏
                    if(battleItems!=null){
                        // The grid cells are 16 pixels square (>>4), with 10 columns and 4 rows.
                        // The slot number is row*10+column, and taps past the last item are
                        // ignored.
                        index = (y-84)>>4; //行
                        if(index<0){
                            index = 0;
                        }else if(index>=4){
                            index = 3;
                        }
                        subIndex = (x-39)>>4; //列
                        if(subIndex<0){
                            subIndex = 0;
                        }else if(subIndex>=10){
                            subIndex = 9;
                        }
                        int slot = index*10+subIndex; //当前点击或确定选中的物品
                        // The first tap on a slot shows its info; a second tap on the same slot
                        // confirms it.
                        if(slot<battleItems[0].length){
                            if(cursorIndex==slot){
                                dispatchKey(KEY_NUM5, true);
                                return;
                            }
                            cursorIndex = slot;
                            showItemInfo(battleItems[0][cursorIndex], 150);
                        }
                    }else{
                        showItemInfo(-1, 150);
                    }
                }
            }else if(gameState==stateShopList){
                if(isInside(x, y, 39, 84, 160, 64) && shopItems!=null){ //在物品栏
                    index = (y-84)>>4; //行
                    if(index<0){
                        index = 0;
                    }else if(index>=4){
                        index = 3;
                    }
                    subIndex = (x-39)>>4; //列
                    if(subIndex<0){
                        subIndex = 0;
                    }else if(subIndex>=10){
                        subIndex = 9;
                    }
                    int slot = index*10+subIndex; //当前点击或确定选中的物品
                    if(slot<shopItems[0].length){
                        if(cursorIndex==slot){
                            dispatchKey(KEY_NUM5, true);
                            return;
                        }
                        cursorIndex = slot;
                        showItemInfo(shopItems[0][cursorIndex], 150);
                    }
                }
            }else if(gameState==stateTalk){
                if(talkActorKind==5){
                    if(actionDone){
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }
                    // The buttons start every 58 pixels and are 40 wide. The modulo test rejects
                    // taps in the gaps, so x = 100 (offset 60, remainder 2) hits button 1.
                    if(isInside(x, y, 40, 298, 160, 20) && (x-40)%58<40){//按钮处
                        index = (x-40)/58;
                        if(index<0){
                            index = 0;
                        }else if(index>=3){
                            index = 2;
                        }
                        if(this.mode<index){
                            for(subIndex = index-mode;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(this.mode>index){
                            for(subIndex = mode-index;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }else{
                            dispatchKey(KEY_NUM5,true);
                        }
                    }
                }else if(talkActorKind==13){
                    if(actionDone || flowerCounts==null){
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }
                    // The offering panel and its give row as the dialog draws them and the keys move them.
                    offerPanel = flowerDialogOpen;
                    selectedRow = flowerRow;
                    if(offerPanel){
                        if(isInside(x, y, 42, 220, 33, 22)){
                            dispatchKey(XConnection.keyCodes[0],true);
                        }else if(isInside(x, y, 167, 220, 33, 22)){
                            dispatchKey(XConnection.keyCodes[1],true);
                        }else if(isInside(x, y, 48, 165, 144, 21)){
                            if(selectedRow==0){
                                //左右箭头按钮位于文字之后
                                index = font.stringWidth("\u732e\u3010\u7d2b\u7f57\u5170\u3011") + 62;
                                if(isInside(x, y, index-40, 165, 35, 21)){
                                    dispatchKey(KEY_NUM4,true);
                                }else if(isInside(x, y, index+5, 165, 35, 21)){
                                    dispatchKey(KEY_NUM6,true);
                                }
                            }else{
                                selectedRow = 0;
                            }
                        }else if(isInside(x, y, 48, 186, 144, 21)){
                            if(selectedRow==1){
                                index = font.stringWidth("\u732e\u3010\u7d2b\u7f57\u5170\u3011") + 62;
                                if(isInside(x, y, index-40, 186, 35, 21)){
                                    dispatchKey(KEY_NUM4,true);
                                }else if(isInside(x, y, index+5, 186, 35, 21)){
                                    dispatchKey(KEY_NUM6,true);
                                }
                            }else{
                                selectedRow = 1;
                            }
                        }
                        flowerRow = selectedRow;
                    }else if(isInside(x, y, 40, 298, 160, 20) && (x-40)%88<40){//按钮处
                        index = (x-40)/88;
                        if(index<0){
                            index = 0;
                        }else if(index>=2){
                            index = 1;
                        }
                        if(this.mode<index){
                            for(subIndex = index-mode;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(this.mode>index){
                            for(subIndex = mode-index;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }else{
                            dispatchKey(KEY_NUM5,true);
                        }
                    }
                }else if(talkActorKind==100){
                    if(isInside(x, y, 40, 298, 160, 20) && (x-40)%88<40){//按钮处
                        index = (x-40)/88;
                        if(index<0){
                            index = 0;
                        }else if(index>=2){
                            index = 1;
                        }
                        if(this.mode<index){
                            for(subIndex = index-mode;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(this.mode>index){
                            for(subIndex = mode-index;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }else{
                            dispatchKey(KEY_NUM5,true);
                        }
                    }
                }else{
                    // In any other hurt state, a tap anywhere counts as a confirm.
                    dispatchKey(KEY_NUM5,true);
                }
            }else if(gameState==stateGameMenu){
                    // The cursors of tabs 2 and 3 as the pages draw them and the keys move them.
                    skillRow = skillCursor;
                    menuScrollOffset = scrollOffset;
                    cursorRow = cursorY;
                    inSubSelect = inCostumeChoose;
                    holderRow = actorIndex;
                    ///点击选中功能
                    if(isInside(x, y, 36, 54, 169, 22)) {
                        // Tab tabs are 28 pixels wide, six of them, clamped to 0..5. Switching
                        // tabs never confirms.
                        index = (x-36)/28;
                        if(index<0){
                            index = 0;
                        }else if(index>=6){
                            index = 5;
                        }
                        if(currentPage<index){
                            for(subIndex = index-currentPage;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(currentPage>index){
                            for(subIndex = currentPage-index;subIndex>0;subIndex--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }
                    }else if(currentPage==2){
                        
                        if(isInside(x, y, 106, 89, 90, 65)) {
                            index = (y-89)/16;
                            if(index<0){
                                index = 0;
                            }else if(index>=4){
                                index = 3;
                            }
                            // menuScrollOffset is added as a scroll offset, so the visible row index
                            // becomes an absolute list index before it is compared with the
                            // cursor.
                            index = index+menuScrollOffset;
                            if(skillRow<index){
                                for(subIndex = index-skillRow;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM8,true);
                                }
                            }else if(skillRow>index){
                                for(subIndex = skillRow-index;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM2,true);
                                }
                            }
                        } 
                    }else if(currentPage==3){
                        if(inSubSelect){
                            if(isInside(x, y, 95, 129, 58, 36)) {
                                // The two choices split at y = 147. The first tap on a choice
                                // selects it and a repeat tap confirms; the confirm is sent before
                                // holderRow is set.
                                if(y<147){
                                    if(holderRow==0){
                                        dispatchKey(KEY_NUM5,true);
                                    }
                                    holderRow = 0;
                                }else{
                                    if(holderRow==1){
                                        dispatchKey(KEY_NUM5,true);
                                    }
                                    holderRow = 1;
                                }
                                actorIndex = holderRow;
                            }else if(isInside(x, y, 86, 175, 31, 21)){
                                dispatchKey(XConnection.keyCodes[0],true);
                            }else if(isInside(x, y, 127, 175, 31, 21)){
                                dispatchKey(XConnection.keyCodes[1],true);
                            }
                        }else if(isInside(x, y, 40, 102, 16, 135)) {
                            // The rows are 17 pixels high, and up to 8 are visible. Like the
                            // chapter list above, they are offset by menuScrollOffset.
                            index = (y-102)/17;
                            if(index<0){
                                index = 0;
                            }else if(index>=8){
                                index = 7;
                            }
                            index = index+menuScrollOffset;
                            if(cursorRow<index){
                                for(subIndex = index-cursorRow;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM8,true);
                                }
                            }else if(cursorRow>index){
                                for(subIndex = cursorRow-index;subIndex>0;subIndex--){
                                    dispatchKey(KEY_NUM2,true);
                                }
                            }else{
                                dispatchKey(KEY_NUM5,true);
                            }

                        }
                    }
                }
            }
    }

    boolean isInside(int keyX, int keyY, int x, int y, int width, int height)
    {
        // The edges are inclusive, so a region matches width+1 by height+1 pixels.
        return keyX >= x && keyX <= x + width && keyY >= y && keyY <= y + height;
    }

    protected void pointerReleased(int x, int y)
    {
        // touchSubTable is reset on every release, so the next tap always starts from sub-table 0 of
        // the current state.
        if(!XConnection.touchEnabled){
            return;
        }
        touchSubTable = 0;
        // 100 means no key is held. A key sent from a touch is released here once, and then the
        // sentinel is restored.
        if (touchKey != 100) {
            keyReleased(touchKey);
            touchKey = 100;
        }
    }

    protected void keyPressed(int keyCode) {
        // The raw code is stored before the letter keys are mapped, so it keeps the physical key
        // even though pressKey gets the mapped digit.
        rawKeyCode = keyCode;
        switch (keyCode) {
            case 98://b 映射为数字键8
                keyCode = KEY_NUM8;
                break;
            case 102://f 映射为数字键4
                keyCode = KEY_NUM4;
                break;
            case 103://g 映射为数字键5
                keyCode = KEY_NUM5;
                break;
            case 104://h 映射为数字键6
                keyCode = KEY_NUM6;
                break;
            case 109://m 映射为数字键0
                keyCode = KEY_NUM0;
                break;
            case 116://t 映射为数字键2
                keyCode = KEY_NUM2;
                break;
            default:
                break;
        }
        // While paused, only the raw code is recorded, and no game key is dispatched.
        if(paused){//不接收游戏功能键
            return;
        }
        pressKey(keyCode);
    }

    void pressKey(final int keyCode) {
        // Dispatching comes before updateTouchSubTable, so the index reflects the state after the key
        // is handled.
        dispatchKey(keyCode, false);
        updateTouchSubTable();
    }

    boolean started = false;

    int loadingTipIndex;

    int textScrollY;

    int textScrollStep;

    int chestIndex;

    int chestGridY;

    int cellWidth;

    int cellHeight;

    int chestCellGapX;

    int chestCellGapY;

    int stepValue;

    int waitTicks;

    int holdValue;

    int volumeOnEntry;

    int drawIndex;

    int fieldState;

    boolean loopActive;

    int posY;

    /**
     * Entry point for every key event. With the second argument true, the key code is also stored
     * as touchKey, which lets a caller force the key through the touchEnabled gate below.
     */
    void dispatchKey(int keyCode, boolean asCurrentState) {
        if (asCurrentState)
            touchKey = keyCode;
        // keys are ignored unless the current state is 100 or the call is forced
        if (XConnection.touchEnabled && touchKey != 100 && !asCurrentState)
            return;
        // State 16 always clears the rotation flag, so a rotating view never blocks keys in that
        // state.
        if (suspended && gameState == statePurchase) {
            suspended = false;
        }

        // While rotating, only key -7 does anything: it ends the rotation. No handler runs for any
        // key in that mode.
        if (suspended) {
            if (keyCode == XConnection.keyRightSoftCode) {
                suspended = false;
            }
        } else if (!paused) {
            // A reference comparison against the literal, not equals(), so only a string identical
            // to that literal skips this branch. Any other pending text sends every key to the
            // timing handler.
            if (pendingText != "") {
                handleDialogKey(keyCode);
                return;
            }
            if (debugFlag) {
                return;
            }
            // States 6 and 15 have no case here, so keys in those states only set keyHeld.
            switch (gameState) {
                case stateTitleMenu:
                    handleMenuKey(keyCode);
                    break;
                case stateSaveSlots:
                    handleSaveSlotKey(keyCode);
                    break;
                case stateOptions:
                    handleOptionKey(keyCode);
                    break;
                case stateAbout:
                case stateHelpPages:
                    handleListKey(keyCode);
                    break;
                case stateBookReader:
                    bookReader.handleKey(keyCode);
                    break;
                case stateMap:
                    handleMapKey(keyCode);
                    break;
                case stateGameMenu:
                    menuKeyPressed(keyCode);
                    break;
                case stateTalk:
                    handleEventKey(keyCode);
                    break;
                case stateBattle:
                    battleKeyPressed(keyCode);
                    break;
                case stateShopList:
                    handleShopListKey(keyCode);
                    break;
                case stateBattleItems:
                    handleBattleItemKey(keyCode);
                    break;
                case stateDefeat:
                case stateEnding:
                    handleEndScreenKey(keyCode);
                    break;
                case statePurchase:
                    handleUpgradeKey(keyCode);
                    break;
                default:
                    break;
            }
        }
        // Set even when the key was swallowed by pause or by a state with no handler, but not when
        // the touchEnabled gate returned early.
        keyHeld = true;
    }

    /**
     * Advances the dialog text. Only the listed confirm-style keys act; every other key is
     * ignored.
     */
    void handleDialogKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM5:
            case KEY_NUM8:
            case XConnection.keyDownCode:
            case XConnection.keyRightSoftCode:
            case XConnection.keyFireCode: {
                if (dialogMode == 0) { // 对话文本
                    // advance the text by one line once the current line has finished scrolling
                    if (dialogOffset == 0 && dialogHoldTicks == 0 && dialogTextActive && dialogScrollGoal == dialogScrollY) {
                        dialogTopRow++;
                        // dialogTopRow + 1 is the last visible line of the two-line window. For
                        // example, with rowCount 5 the window closes on the press that makes
                        // dialogTopRow 4.
                        if (dialogTopRow + 2 - 1 >= dialogs[dialogIndex].rowCount) { // 一个窗口显示完成
                            dialogIndex++;
                            if (dialogIndex >= dialogs.length) { // 所有文本都显示完成
                                // Steps back to the last valid index so dialogs[dialogIndex] stays
                                // in range for later reads after the text is finished.
                                dialogIndex--;
                                finished = true;
                                dialogTextActive = false;
                            } else {
                                dialogTopRow = 0;
                                // Both are set to the same value, so the scroll-finished test
                                // above passes at once for the first line of the new window.
                                dialogScrollY = 6;
                                dialogScrollGoal = 6;
                            }
                        } else {
                            dialogScrollGoal -= 1 * lineHeight;
                        }
                    }
                } else {
                    if (dialogHeight == dialogFullHeight) {
                        dialogOpening = false;
                    } else if (dialogOpening) {
                    }
                }
            }
            // Every case above falls through to here. This only ends the switch and changes
            // nothing.
            default:
                break;
        }
    }

    /**
     * Main menu keys. They are handled only once the intro fade is done. Before that, the logoSoundPrompt,
     * soundPromptPage and idle branches handle the sound prompt or skipping.
     */
    void handleMenuKey(int keyCode) {
        if (fadeFinished) {
            // With lowMemory set and gameDataPending false, the list snaps to rest, so the movement wait below
            // never blocks.
            if (XConnection.lowMemory && !gameDataPending) {
                listY = basePos;
            }
            // wait until the menu list has stopped moving
            if (listY != basePos)
                return;
            if (confirmExit) {
                switch (keyCode) {
                    // -6 and -7 are the soft keys; the nested dialogs use them as confirm and
                    // cancel.
                    case XConnection.keyLeftSoftCode:
                        volume = 0;
                        gameLoopRunning = false;
                        break;
                    case XConnection.keyRightSoftCode:// 关闭确认退出游戏界面
                        confirmExit = false;
                        break;
                }
            } else if (confirmOpen) {
                switch (keyCode) {
                    case XConnection.keyLeftSoftCode:
                        volume = 0;
                        gameLoopRunning = false;
                        break;
                    case XConnection.keyRightSoftCode:
                        volume = 0;
                        gameLoopRunning = false;
                        confirmOpen = false;
                        break;
                }
            } else if (helpOpen) {
                switch (keyCode) {
                    case XConnection.keyLeftSoftCode:
                        if (XConnection.gameChannelLink) {
                            confirmOpen = true;
                        } else {
                            volume = 0;
                            gameLoopRunning = false;
                        }
                        break;
                    case XConnection.keyRightSoftCode:// 关闭界面
                        helpOpen = false;
                        break;
                }
            } else {
                switch (keyCode) {
                    case XConnection.keyLeftSoftCode:
                    case XConnection.keyFireCode:
                    case KEY_NUM5:
                        // titleMenuIndex indexes mainMenuItems, and the value there is a menu item id, not
                        // a position. Ids not listed fall through and do nothing.
                        switch (mainMenuItems[titleMenuIndex]) { // 游戏菜单选中的选项

                            case 11: // 选择进入游戏
                                loadingProgress = 0;
                                cutsceneMode = true;
                                actionPending = false;
                                loadingSave = false;
                                loadingTip = null;
                                // Loading tips rotate in order across games. loadingTipIndex wraps to 0
                                // after the last tip, so it always stays a valid index.
                                loadingTip = new WrappedText(GameText.loadingTips[loadingTipIndex], font, screenWidth - 4, 0);
                                loadingTipIndex++;
                                if (loadingTipIndex >= GameText.loadingTips.length) {
                                    loadingTipIndex = 0;
                                }
                                changeState(stateLoading);
                                break;

                            case 12: // 选择继续游戏
                                saveSlot = 0;
                                loadingProgress = 0;
                                cutsceneMode = false;
                                actionPending = false;
                                // lastStateId records the menu so the target screen's back key can
                                // return here through changeState(lastStateId).
                                lastStateId = gameState;
                                changeState(stateSaveSlots);
                                break;
                            case 13: // 选择游戏设置
                                lastStateId = gameState;
                                volumeOnEntry = volume;
                                changeState(stateOptions);
                                break;
                            case 14:
                                infoTabIndex = 0;
                                // The same 500 reset is used whenever the list or page in states 3
                                // and 4 changes.
                                textScrollY = 500;
                                lastStateId = gameState;
                                changeState(stateHelpPages);
                                break;
                            case 15:
                                lastStateId = gameState;
                                bookReader.selectedChapter = 0;
                                changeState(stateBookReader);
                                break;
                            case 17:
                                infoTabIndex = 0;
                                textScrollY = 500;
                                lastStateId = gameState;
                                changeState(stateAbout);
                                break;
                            case 18:
                                helpOpen = true;
                                break;
                            case 92: // 选择游戏退出
                                confirmExit = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case XConnection.keyRightCode:
                    case XConnection.keyDownCode:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        // Offsets the list by one gap from rest so it can glide back. Meanwhile
                        // the wait above blocks input, and menuArrowOffset holds the direction.
                        listY = basePos + itemGap;
                        // The selection wraps both ways, from the last item to 0 and from 0 to the
                        // last. An empty mainMenuItems would make the up branch produce -1.
                        titleMenuIndex = titleMenuIndex + 1 >= mainMenuItems.length ? 0 : titleMenuIndex + 1;
                        menuArrowOffset = 2;
                        break;
                    case XConnection.keyLeftCode:
                    case XConnection.keyUpCode:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        listY = basePos - itemGap;
                        titleMenuIndex = titleMenuIndex - 1 < 0 ? mainMenuItems.length - 1 : titleMenuIndex - 1;
                        menuArrowOffset = -2;
                        break;
                    default:
                        break;
                }
            }
        } else if (logoSoundPrompt) {
            frameCount = 0;
            // A failure to start the player is swallowed, so the game still continues without
            // music.
            if (keyCode == XConnection.keyLeftSoftCode) {
                try {
                    if (musicPlayer != null) {
                        musicPlayer.start();
                    }
                } catch (Exception e) {
                }
                volume = 50;
                changeState(gameState);
            } else if (keyCode == XConnection.keyRightSoftCode) {
                volume = 0;
                changeState(gameState);
            }
            if (keyCode == XConnection.keyLeftSoftCode || keyCode == XConnection.keyRightSoftCode) {
                drawMenuBackground(offscreenGraphics);
                if (XConnection.touchEnabled) {
                    // Overwrites entry 2 of the shared text array in place. Every later reader
                    // sees the replaced text, not just this screen.
                    GameText.gameOverviewText[2] = GameText.gameOverviewText[3];
                    helpPageTexts[2] = new WrappedText(GameText.gameOverviewText[2], font, 138, 0);
                }
            }
        } else if (soundPromptPage) {
            switch (keyCode) {
                case XConnection.keyLeftSoftCode:
                    fadeFinished = true;
                    volume = 50;
                    changeState(gameState);
                    break;
                case XConnection.keyRightSoftCode:
                    fadeFinished = true;
                    volume = 0;
                    changeState(gameState);
                    break;
            }
            if (XConnection.touchEnabled) {
                if (keyCode == XConnection.keyLeftSoftCode || keyCode == XConnection.keyRightSoftCode) {
                    GameText.gameOverviewText[2] = GameText.gameOverviewText[3];
                    helpPageTexts[2] = new WrappedText(GameText.gameOverviewText[2], font, 138, 0);
                }
            }
        } else if (titleMenuPage && !fadeFinished) {
            if (keyCode == XConnection.keyFireCode || keyCode == KEY_NUM5) {
                changeState(gameState);
            }
        }
    }

    /**
     * Writes the current slot as one int array. Index 0 holds the used length, index 1 the map, 2
     * to 7 the timestamp, 8 to 60 fixed player fields, and variable sections start at 61. The load
     * side must read in exactly this order.
     */
    void saveGame() {
        // Set before each section, so the printed value shows which section threw. Any exception,
        // including one from the fixed buffer overflowing, is caught here and the slot is simply
        // not written.
        int section = 0; // progress marker printed on failure
        try {
            // Fixed capacity of 1000 ints. If the combined sections exceed it, the write throws
            // ArrayIndexOutOfBoundsException and the save is dropped.
            int[] buffer = new int[1000];
            buffer[1] = currentMap;

            section = 1;
            clock.setTime(System.currentTimeMillis());
            calendar.setTime(clock);
            buffer[2] = calendar.get(Calendar.YEAR);
            // Keeps two year digits; for example, 2024 becomes 24.
            buffer[2] %= 100;
            buffer[3] = calendar.get(Calendar.MONTH);
            // Calendar months are zero-based, so 1 is added to store months as 1 to 12.
            buffer[3] += 1;
            buffer[4] = calendar.get(Calendar.DATE);
            buffer[5] = calendar.get(Calendar.HOUR_OF_DAY);
            buffer[6] = calendar.get(Calendar.MINUTE);
            buffer[7] = calendar.get(Calendar.SECOND);

            section = 2;
            buffer[8] = gold;

            buffer[9] = equipSlots[0][0];
            buffer[10] = equipSlots[0][1];
            buffer[11] = equipSlots[1][0];
            buffer[12] = equipSlots[1][1];
            buffer[13] = equipSlots[2][0];
            buffer[14] = equipSlots[2][1];
            buffer[15] = accessories[0];
            buffer[16] = accessories[1];
            buffer[17] = luckValues[0];
            buffer[18] = luckValues[1];
            buffer[19] = flagTotal;
            buffer[20] = itemCounts[0];
            buffer[21] = itemCounts[1];
            buffer[22] = hasItemB ? 1 : 0;
            buffer[23] = partnerJoined ? 1 : 0;
            buffer[24] = hasBoss ? 1 : 0;
            buffer[25] = bonusGiven ? 1 : 0;
            // hero: tile position, direction, level, exp, hp, mp
            buffer[26] = heroActor.posX / 8;
            buffer[27] = heroActor.posY / 8;
            buffer[28] = heroActor.direction;
            buffer[29] = heroActor.level;
            buffer[30] = heroActor.exp;
            buffer[31] = heroActor.hp;
            buffer[32] = heroActor.mp;

            // partner: same layout as the hero
            buffer[33] = partner.posX / 8;
            buffer[34] = partner.posY / 8;
            buffer[35] = partner.direction;
            buffer[36] = partner.level;
            buffer[37] = partner.exp;
            buffer[38] = partner.hp;
            buffer[39] = partner.mp;
            buffer[40] = deathCount2;
            // Gear fills indices 41 to 52. Indices 53 to 60 stay zero because idx starts at 60 and
            // is pre-incremented.
            int gearPos = 41;
            for (int i = 0; i < 3; i++) {
                for (int k = 0; k < 4; k++) {
                    buffer[gearPos++] = map16Actors[i][k];
                }
            }

            section = 3;
            int idx = 60;
            if (bagItems != null) {
                // Each variable section starts with its length, or 0 when the table is null, so a
                // reader can size it. Only the first two rows are saved, and both use the length
                // of row 0.
                buffer[++idx] = bagItems[0].length;
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < bagItems[0].length; j++)
                        buffer[++idx] = bagItems[i][j];
                }
            } else
                buffer[++idx] = 0;
            section = 4;
            if (taskList != null) {
                buffer[++idx] = taskList[0].length;
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < taskList[0].length; j++) {
                        buffer[++idx] = taskList[i][j];
                    }
                }
            } else {
                buffer[++idx] = 0;
            }

            // 存储Event状态数组
            section = 5;
            // Only column 5 of each event row is saved. The table's row count must match when
            // loading, since no count is stored.
            for (int i = 0; i < eventData.length; i++) {
                buffer[++idx] = eventData[i][5];
            }

            section = 6;
            for (int i = 0; i < triggerTable.length; i++) {
                buffer[++idx] = triggerTable[i][1];
            }

            section = 7;
            // A null row is saved as a length of 0, so it cannot be told apart from an empty row.
            for (int i = 0; i < kind8States.length; i++) {
                if (kind8States[i] != null) {
                    buffer[++idx] = kind8States[i].length;
                    for (int j = 0; j < kind8States[i].length; j++)
                        buffer[++idx] = kind8States[i][j];
                } else {
                    buffer[++idx] = 0;
                }
            }
            section = 8;
            // Exactly two states per door are saved. Any extra entries in shelfStates rows are not
            // kept.
            for (int i = 0; i < shelfStates.length; i++) {
                buffer[++idx] = shelfStates[i][0];
                buffer[++idx] = shelfStates[i][1];
            }

            // 存储顺序：id, tileX/8, tileY/8, group, layer, solid, hidden
            section = 9;
            // 存储actor（最后两个不存）
            for (int i = 0; i < (actors.length) - 2; i++) {
                buffer[++idx] = actors[i].id;
                buffer[++idx] = actors[i].posX / 8;
                buffer[++idx] = actors[i].posY / 8;
                buffer[++idx] = actors[i].linkId;
                buffer[++idx] = actors[i].direction;
                if (!actors[i].active)
                    buffer[++idx] = 0;
                else
                    buffer[++idx] = 1;
                if (actors[i].hidden)
                    buffer[++idx] = 0;
                else
                    buffer[++idx] = 1;
            }

            section = 10;
            // Turns the last written index into a count. For example, if the final write went to
            // index 120, 121 ints are saved and the count is stored in slot 0.
            buffer[0] = ++idx;
            memoryData = new int[idx];
            for (int i = 0; i < idx; i++) {// 复制数组
                memoryData[i] = buffer[i];
            }

            buffer = null;
            // The record name depends on saveSlot, so each of the three slots is stored
            // separately.
            XConnection.saveRecord(
                    XConnection.intsToBytes(memoryData),
                    "daoMuXiaYuan" + saveSlot);

            // 保存文档数据
            section = 11;
            // A non-zero count marks the slot as holding data. handleSaveSlotKey refuses to load
            // slots where this is 0.
            saveLengths[saveSlot] = memoryData[0];
            memoryRecords[saveSlot][0] = "回忆" + (saveSlot + 1)
                    + ":" + GameText.locationNames[memoryData[1]];
            // info：在选读档时显示
            memoryRecords[saveSlot][1] = "" + (memoryData[2] / 10) + ""
                    + (memoryData[2] % 10) + "-" + (memoryData[3] / 10)
                    + (memoryData[3] % 10) + "-" + (memoryData[4] / 10)
                    + (memoryData[4] % 10) + "-" + (memoryData[5] / 10)
                    + (memoryData[5] % 10) + "-" + (memoryData[6] / 10)
                    + (memoryData[6] % 10) + "-" + (memoryData[7] / 10)
                    + (memoryData[7] % 10); // 时间
            memoryData = null;
        } catch (Exception e) {
            System.out.println("writeRmsValueErro=" + section);
        }
    }

    /**
     * Reads what the slot screen shows for each of the three save slots, in the form saveGame
     * leaves it (int count in index 0, map in 1, timestamp in 2 to 7), and the purchase flags that
     * grantPurchase stores. A slot with no record keeps a count of 0.
     */
    void loadRecordInfo() {
        saveLengths = new int[3];
        memoryRecords = new String[3][2];
        for (int slot = 0; slot < 3; slot++) {
            byte[] data = XConnection.loadRecord("daoMuXiaYuan" + slot);
            if (data == null) {
                memoryRecords[slot][0] = "回忆" + (slot + 1);
                memoryRecords[slot][1] = "无记录";
                continue;
            }
            int[] head = XConnection.bytesToInts(data, 8);
            saveLengths[slot] = head[0];
            memoryRecords[slot][0] = "回忆" + (slot + 1)
                    + ":" + GameText.locationNames[head[1]];
            memoryRecords[slot][1] = "" + (head[2] / 10) + ""
                    + (head[2] % 10) + "-" + (head[3] / 10)
                    + (head[3] % 10) + "-" + (head[4] / 10)
                    + (head[4] % 10) + "-" + (head[5] / 10)
                    + (head[5] % 10) + "-" + (head[6] / 10)
                    + (head[6] % 10) + "-" + (head[7] / 10)
                    + (head[7] % 10);
        }
        unlockFlags = XConnection.bytesToInts(XConnection.loadRecord("daoMuXiaYuanDuanXin"), 16);
    }

    /**
     * Settings screen. Left and right set volumeStep to ±5 and leave the actual volume change to
     * other code; -7 returns to the screen that opened settings.
     */
    void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case XConnection.keyRightSoftCode:
                if (volumeOnEntry != volume) {
                }
                changeState(lastStateId);
                break;
            case XConnection.keyRightCode:
            case KEY_NUM6:
                volumeStep = 5;
                break;
            case XConnection.keyLeftCode:
            case KEY_NUM4:
                volumeStep = -5;
                break;
        }
    }

    /**
     * Save/load slot screen. Input is ignored while the save animation runs.
     */
    void handleSaveSlotKey(int keyCode) {
        if (animating) {
            return;
        }
        switch (keyCode) {
            case XConnection.keyRightSoftCode:
                changeState(lastStateId);
                break;
            case XConnection.keyLeftSoftCode:
            case XConnection.keyFireCode:
            case KEY_NUM5:
                // When opened from the main menu this loads a slot; from anywhere else it saves
                // into the selected slot.
                if (lastStateId == stateTitleMenu) {// 从主菜单进入
                    // 如果该档没有数据则不可选。
                    if (saveLengths[saveSlot] != 0) {
                        cutsceneMode = false;
                        loadingTip = null;

                        loadingTip = new WrappedText(
                                GameText.loadingTips[loadingTipIndex],
                                font, screenWidth - 4, 0);
                        loadingTipIndex++;
                        if (loadingTipIndex >= GameText.loadingTips.length) {
                            loadingTipIndex = 0;
                        }
                        loadingSave = true;
                        actionPending = false;

                        changeState(stateLoading);
                    }
                } else {
                    saveGame();// 保存当前进度

                    animating = true;
                    animFrame = 0;
                }
                break;
            case XConnection.keyDownCode:
            case KEY_NUM8:
                // Three slots, 0 to 2, wrapping at both ends.
                saveSlot++;
                if (saveSlot >= 3)
                    saveSlot = 0;
                break;
            case XConnection.keyUpCode:
            case KEY_NUM2:
                saveSlot--;
                if (saveSlot < 0)
                    saveSlot = 2;
                break;
        }
    }

    /**
     * Up and down only set a signed scroll step of ±4. Left and right change the page and wrap
     * within helpTabIcons.
     */
    void handleItemKey(int keyCode) {
        switch (keyCode) {
            case XConnection.keyRightSoftCode:
                changeState(lastStateId);
                break;
            case XConnection.keyDownCode:
            case KEY_NUM8:
                textScrollStep = -4;
                break;
            case XConnection.keyUpCode:
            case KEY_NUM2:
                textScrollStep = 4;
                break;
            case XConnection.keyLeftCode:
            case KEY_NUM4:
                infoTabIndex -= 1;
                if (infoTabIndex < 0) {
                    infoTabIndex = helpTabIcons.length - 1;
                }
                textScrollY = 500;
                break;
            case XConnection.keyRightCode:
            case KEY_NUM6:
                infoTabIndex++;
                if (infoTabIndex >= helpTabIcons.length) {
                    infoTabIndex = 0;
                }
                textScrollY = 500;
                break;
        }
    }

    /**
     * Shared by states 3 and 4. In state 4, or on page 0, up and down scroll by ±4; otherwise they
     * move the cursor entryCursor through entries.
     */
    void handleListKey(int keyCode) {
        switch (keyCode) {
            case XConnection.keyLeftSoftCode:
            case XConnection.keyFireCode:
            case KEY_NUM5:
                break;
            case XConnection.keyRightSoftCode:
                changeState(lastStateId);
                break;
            case XConnection.keyUpCode:
            case KEY_NUM2:
                if (gameState == stateHelpPages || infoTabIndex == 0) {
                    textScrollStep = 4;
                } else {
                    entryCursor--;
                    if (entryCursor < 0) {
                        entryCursor = 0;
                    } else {
                        if (screenWidth == 176) {
                            entryTextY = screenHeight - 10;
                        } else {
                            // Centres a 220-high area on screens other than 176 wide and places
                            // the arrow 10 pixels above its bottom edge.
                            entryTextY = screenHeight - (screenHeight - 220) / 2 - 10;
                        }
                    }
                    // firstVisibleEntry is the first visible row. It follows the cursor so the cursor
                    // stays within an characterRowsShown-row window.
                    if (entryCursor < firstVisibleEntry) {
                        firstVisibleEntry--;
                    }
                }
                break;
            case XConnection.keyDownCode:
            case KEY_NUM8:
                if (gameState == stateHelpPages || infoTabIndex == 0) {
                    textScrollStep = -4;
                } else {
                    entryCursor++;
                    if (entryCursor >= characterRowFrames.length) {
                        entryCursor = characterRowFrames.length - 1;
                    } else {
                        if (screenWidth == 176) {
                            entryTextY = screenHeight - 10;
                        } else {
                            entryTextY = screenHeight - (screenHeight - 220) / 2 - 10;
                        }
                    }
                    if ((entryCursor - firstVisibleEntry) >= characterRowsShown) {
                        firstVisibleEntry++;
                    }
                }
                break;
            case XConnection.keyLeftCode:
            case KEY_NUM4:
                infoTabIndex--;
                if (infoTabIndex < 0) {
                    if (gameState == stateHelpPages) {
                        infoTabIndex = helpTabIcons.length - 1;
                    } else {
                        // State 4 pages through helpTabIcons, and other states page through
                        // aboutTabIcons. Both wrap.
                        infoTabIndex = aboutTabIcons.length - 1;
                    }
                }
                textScrollY = 500;
                if (screenWidth == 176) {
                    entryTextY = screenHeight - 10;
                } else {
                    entryTextY = screenHeight - (screenHeight - 220) / 2 - 10;
                }
                // Changing the page resets the cursor and the scroll row to the top.
                entryCursor = 0;
                firstVisibleEntry = 0;
                break;
            case XConnection.keyRightCode:
            case KEY_NUM6:
                infoTabIndex++;
                if (gameState == stateHelpPages) {
                    if (infoTabIndex >= helpTabIcons.length) {
                        infoTabIndex = 0;
                    }
                } else {
                    if (infoTabIndex >= aboutTabIcons.length) {
                        infoTabIndex = 0;
                    }
                }
                textScrollY = 500;
                if (screenWidth == 176) {
                    entryTextY = screenHeight - 10;
                } else {
                    entryTextY = screenHeight - (screenHeight - 220) / 2 - 10;
                }
                entryCursor = 0;
                firstVisibleEntry = 0;
                break;
        }
    }

    /**
     * 处理地图上的按键。
     */
    void handleMapKey(int keyCode) {
        // While fightCountdown is non-zero the map ignores all keys.
        if (fightCountdown != 0) {
            return;
        }
        if (actionPending) {
            // Column 6 of the current event row sets which keys an active event accepts: type 2
            // takes soft key and up/down only when eventBoardShown, 6 to 8 take confirm only, and 9
            // takes 0 only.
            if (eventData[currentSpot][6] == 2) {
                if (eventBoardShown) {
                    if (keyCode == XConnection.keyRightSoftCode) {
                        // Spot 134 leaves to state 14 instead of the normal map state.
                        if (currentSpot == 134) {
                            changeState(stateEnding);
                        } else {
                            changeState(stateMap);
                        }
                    } else if (keyCode == XConnection.keyUpCode || keyCode == KEY_NUM2) {
                        boardScrollBoost = 6;
                    } else if (keyCode == XConnection.keyDownCode || keyCode == KEY_NUM8) {
                        boardScrollBoost = -4;
                    }
                }
                return;
            } else if (eventData[currentSpot][6] == 6
                    || eventData[currentSpot][6] == 7
                    || eventData[currentSpot][6] == 8) {
                if (keyCode != XConnection.keyFireCode && keyCode != KEY_NUM5) {
                    return;
                }
            } else if (eventData[currentSpot][6] == 9) {
                if (keyCode != KEY_NUM0) {
                    return;
                }
            } else {
                return;
            }
        }
        if (cutsceneMode) {
            // -7 always skips once in this mode; the canSkip check only repeats the same
            // transition, which then happens again in the switch below.
            if (keyCode == XConnection.keyRightSoftCode && canSkip) {
                cutsceneFinished = true;
                changeState(stateMap);
            }
            switch (keyCode) {
                case XConnection.keyUpCode:
                case KEY_NUM2:
                    boardScrollBoost = 6;
                    break;

                case XConnection.keyDownCode:
                case KEY_NUM8:
                    boardScrollBoost = -4;
                    break;
                case XConnection.keyRightSoftCode:// 跳过情节
                    cutsceneFinished = true;
                    changeState(stateMap);
                    break;
            }
            return;
        }
        // ignore keys while the camera is still moving
        if (camX != camGoalX || camY != camGoalY) {
            return;
        }
        switch (keyCode) {
            case -7:
                if (shelfOpen) {
                    shelfOpen = false;
                } else {
                    if (XConnection.flagElse) {
                        changeState(statePurchase);
                    } else {
                        showStatus(chatLines[taskTable[6][latestTask]], 1, 17, true);
                    }
                }
                return;
            case XConnection.keyLeftSoftCode:
                if (shelfOpen) {
                    searchChestCell();
                    shelfOpen = false;
                    return;
                }
                currentPage = 0;
                gameState = stateGameMenu;
                return;
            case XConnection.keyFireCode:
            case KEY_NUM5:
                if (shelfOpen) {
                    searchChestCell();
                    shelfOpen = false;
                    return;
                }
                // look for a chest or drawer in front of the hero
                for (int i = 0; i < shelfTable.length; i++) {
                    if (shelfTable[i][0] == currentMap
                            && (heroActor.posX / 8) >= shelfTable[i][2]
                            && (heroActor.posX / 8) < (shelfTable[i][2] + shelfTable[i][4])
                            && ((heroActor.posY / 8) == shelfTable[i][3] || (heroActor.posY / 8) == (shelfTable[i][3] + 1))) {
                        chestIndex = i;
                        shelfOpen = true;
                        shelfGridX = shelfTable[i][5];
                        chestGridY = shelfTable[i][6];
                        cursorCol = 0;
                        comboCount = 0;
                        // Column 1 selects the grid layout: 0 is one kind, any other value the
                        // other.
                        if (shelfTable[i][1] == 0) {
                            cellWidth = 4;
                            cellHeight = 10;
                            chestCellGapX = 3;
                            chestCellGapY = 7;
                        } else {
                            cellWidth = 7;
                            cellHeight = 5;
                            chestCellGapX = 5;
                            chestCellGapY = 3;
                        }
                        selectAreaX = shelfTable[i][15];
                        selectAreaY = shelfTable[i][16];
                        selectAreaWidth = shelfTable[i][17];
                        selectAreaHeight = shelfTable[i][18];
                        return;
                    }
                }
                break;
            case XConnection.keyRightCode:
            case KEY_NUM6:
                if (shelfOpen) {
                    cursorCol++;
                    // Cursor movement is clamped, not wrapped, to the column count in column 8 and
                    // the row count in column 7.
                    if (cursorCol >= shelfTable[chestIndex][8]) {
                        cursorCol = shelfTable[chestIndex][8] - 1;
                    }
                    return;
                }
                break;
            case XConnection.keyLeftCode:
            case KEY_NUM4:
                if (shelfOpen) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    }
                    return;
                }
                break;
            case XConnection.keyDownCode:
            case KEY_NUM8:
                if (shelfOpen) {
                    comboCount++;
                    if (comboCount >= shelfTable[chestIndex][7]) {
                        comboCount = shelfTable[chestIndex][7] - 1;
                    }
                    return;
                }
                break;
            case XConnection.keyUpCode:
            case KEY_NUM2:
                if (shelfOpen) {
                    comboCount--;
                    if (comboCount < 0) {
                        comboCount = 0;
                    }
                    return;
                }
                break;
            case KEY_STAR:
                return;
            default:
                break;
        }
        // Keys not used above, or used with no selection, go to the hero for movement.
        heroActor.handleKey(keyCode);
    }

    /**
     * Each door slot has a triple at columns 9+3i: row, column and result. A result above 1000 or
     * below 500 gives an item, 500 to 999 opens scene result−500, and exactly 1000 does nothing. A
     * state of -1 marks a slot as already used.
     */
    void searchChestCell() {

        boolean matched = false;
        int matchedSlot = 0;
        for (int i = 0; i < shelfStates[chestIndex].length; i++) {
            if (shelfStates[chestIndex][i] == -1) {
                if (comboCount == shelfTable[chestIndex][9 + i * 3 + 0]
                        && cursorCol == shelfTable[chestIndex][9 + i * 3 + 1]) {
                    if (shelfTable[chestIndex][9 + i * 3 + 2] >= 500
                            && shelfTable[chestIndex][9 + i * 3 + 2] < 1000) {
                        showStatus("密室门已开启", 1, 17, true);
                        shelfOpen = false;
                        return;
                    }
                }
            } else {
                if (comboCount == shelfTable[chestIndex][9 + i * 3 + 0]
                        && cursorCol == shelfTable[chestIndex][9 + i * 3 + 1]) {
                    matched = true;
                    matchedSlot = i;
                    if (shelfTable[chestIndex][9 + i * 3 + 2] > 1000) {
                        acquireItem(shelfTable[chestIndex][9 + i * 3 + 2], 2);
                    } else if (shelfTable[chestIndex][9 + i * 3 + 2] < 500) {
                        acquireItem(shelfTable[chestIndex][9 + i * 3 + 2], 2);
                        // An item below 500 stops the scan, but one above 1000 lets later matching
                        // slots also fire. matchedSlot ends as the last slot that matched.
                        break;
                    } else if (shelfTable[chestIndex][9 + i * 3 + 2] < 1000) {
                        enterScene(shelfTable[chestIndex][9 + i * 3 + 2] - 500);
                    }
                }
            }
        }
        if (matched) {
            // Only one slot, the last matched, is marked used even if several matched.
            shelfStates[chestIndex][matchedSlot] = -1;
        } else {
            if (shelfTable[chestIndex][1] == 0) {
                showStatus("一本普通的书籍", 1, 17, true);
            } else if (shelfTable[chestIndex][1] == 1) {// 抽屉
                showStatus("抽屉里什/么也没有", 1, 17, true);
            }
        }
    }
    int bonusPoints;
    int topIndex;
    boolean locked;
    int offset;
    int tick;
    int phase;
    int battleItemId;
    boolean visible;
    int dropGroup;
    int statBonusThreshold;
    // Fee of each product in yuan, by product id, as GameText.purchaseDescriptions states it.
    short[] itemPrices = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    short[][][] layers;
    short[][] dataTable;
    int fallbackState;
    boolean spotDialog;

    /**
     * Looks up id in taskTable row 0 and loads the matching column's text; negative ids are
     * ignored. Rows of taskTable are read per column i: 1 prerequisite (-1 for none), 5 chat line,
     * 6 offer text, 7 refusal text.
     */
    void offerTask(int id) {
        if (id < 0) {
            return;
        }
        // The byte counter limits this scan to 127 columns; a longer row would wrap to a negative
        // index.
        for (byte i = 0; i < this.taskTable[0].length; i = (byte) (i + 1)) {
            if (id == this.taskTable[0][i]) {
                // taskList row 0 holds column indices already taken, row 1 holds 0 for open and
                // nonzero for done.
                if (this.taskList != null) {
                    boolean skipColumn = false;
                    int j = 0;
                    while (j < this.taskList[0].length) {
                        // A column already in taskList shows its text 7, unless it is done or is
                        // the activeTask; then the scan moves on to later columns.
                        if (i == this.taskList[0][j]) {
                            if (this.taskList[1][j] != 0 || this.activeTask == this.taskList[0][j]) {
                                skipColumn = true;
                                break;
                            }
                            loadText(this.taskTable[7][i]);
                            return;
                        } else {
                            j++;
                        }
                    }
                    if (skipColumn) {
                        continue;
                    }
                    // The offer shows when the column has no prerequisite, or when the
                    // prerequisite column is in taskList with state 1.
                    for (int k = 0; k < this.taskList[0].length; k++) {
                        if (this.taskTable[1][i] == -1 || this.taskTable[1][i] == this.taskList[0][k] && this.taskList[1][k] == 1) {
                            loadText(this.taskTable[6][i]);
                            this.lastIndex = i;
                            return;
                        }
                    }
                    // With taskList present, a matched column whose prerequisite is unmet falls
                    // through to later columns instead of returning.
                    continue;
                } else if (this.taskTable[1][i] == -1) {
                    this.taskList = new int[2][1];
                    this.taskList[0][0] = i;
                    loadText(this.taskTable[6][i]);
                    this.lastIndex = 0;
                    this.latestTaskText = new WrappedText(this.chatLines[this.taskTable[5][i]], font, 140, 0);
                    this.textScrollY = 500;
                    return;
                }
            }
        }
    }

    /**
     * Only acts when taskList exists. For an id found in taskTable row 2 whose column is open
     * (state 0), it loads text 8 and makes that column the activeTask when row 3 is -1 or the bag
     * holds the item in row 3.
     */
    void reportTask(int id) {
        if (this.taskList != null) {
            for (int target = 0; target < this.taskTable[2].length; target++) {
                if (id == this.taskTable[2][target]) {
                    for (int i = 0; i < this.taskList[0].length; i++) {
                        if (this.taskList[0][i] == target && this.taskList[1][i] == 0) {
                            // A -1 requirement needs no bag; an item needs a bag holding it.
                            for (int j = 0; this.taskTable[3][target] == -1 || this.bagItems != null && j < this.bagItems[0].length; j++) {
                                if (this.taskTable[3][target] == -1 || this.bagItems[0][j] == this.taskTable[3][target]) {
                                    loadText(this.taskTable[8][target]);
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
     * Key handler for the event and dialog screens. Nothing is taken while talkSlideX is nonzero, so
     * a key during a slide is dropped.
     */
    void handleEventKey(int code) {
        if (this.talkSlideX != 0) {
            return;
        }
        // Under talkActorKind 8, talkTarget.talkText is added to the luck values and is expected to be
        // negative, since the status text shows -talkText. Both values are clamped at 0.
        if (this.talkActorKind == 8) {
            this.gameState = stateMap;
            showStatus("降低幸运值# " + -heroActor.talkTarget.talkText + " #点", 0, 0, true);
            // With no luck left, the penalty is skipped and bossIndex is set to -1.
            if (this.luckValues[0] > 0) {
                this.luckValues[0] += heroActor.talkTarget.talkText;
                if (this.luckValues[0] < 0) {
                    this.luckValues[0] = 0;
                }
                // partnerJoined makes luckValues[1] follow luckValues[0] here and in every other luck
                // change.
                if (this.partnerJoined) {
                    this.luckValues[1] += heroActor.talkTarget.talkText;
                    if (this.luckValues[1] < 0) {
                        this.luckValues[1] = 0;
                    }
                }
            } else {
                this.bossIndex = -1;
            }
        } else if (this.talkActorKind == 5) {
            switch (code) {
                case XConnection.keyRightSoftCode:
                    if (this.actionDone || this.mode == 2) {
                        // Scene 108 plays only at card 16 and only when the bag's stat bonus is
                        // greater than statBonusThreshold.
                        if (this.latestTask == 16 && computeStatBonus() > this.statBonusThreshold) {
                            enterScene(108);
                        }
                        this.gameState = stateMap;
                    }
                    break;
                case XConnection.keyFireCode:
                case KEY_NUM5:
                    if (this.actionDone || this.mode == 2) {
                        if (this.latestTask == 16 && computeStatBonus() > this.statBonusThreshold) {
                            enterScene(108);
                        }
                        this.gameState = stateMap;
                        break;
                    }
                    openItemList(heroActor.talkTarget.linkId);
                    break;
                case XConnection.keyRightCode:
                case KEY_NUM6:
                    this.mode++;
                    if (this.mode > 2) {
                        this.mode = 0;
                    }
                    break;
                case XConnection.keyLeftCode:
                case KEY_NUM4:
                    this.mode--;
                    if (this.mode < 0) {
                        this.mode = 2;
                    }
                    break;
                default:
                    break;
            }
        } else if (this.talkActorKind == 13) {
            switch (code) {
                case XConnection.keyRightSoftCode:
                    if (this.flowerDialogOpen) {
                        this.flowerDialogOpen = false;
                    }
                    break;
                case XConnection.keyLeftSoftCode:
                case XConnection.keyFireCode:
                case KEY_NUM5:
                    // Without flowerCounts there is nothing to offer; the first press shows text
                    // talkText+2 and the second closes.
                    if (this.flowerCounts == null) {
                        this.bonusPoints = 0;
                        if (this.actionDone) {
                            this.gameState = stateMap;
                            break;
                        }
                        loadText(heroActor.talkTarget.talkText + 2);
                        this.actionDone = true;
                        break;
                    }
                    if (this.actionDone) {
                        this.gameState = stateMap;
                        if (this.bonusPoints != 0) {
                            showStatus("增加" + this.bonusPoints + "点幸运值", 1, 0, true);
                            this.luckValues[0] += this.bonusPoints;
                            if (this.partnerJoined) {
                                this.luckValues[1] += this.bonusPoints;
                            }
                        }
                        break;
                    }
                    if (this.mode == 0) {
                        if (this.flowerDialogOpen) {
                            // Luck gained is count times the item value in column 1, e.g. 2 of
                            // item 23 worth 3 plus 1 of item 24 worth 5 gives 11.
                            this.bonusPoints = (this.flowerCounts[1][0] * this.itemTable[23][1]) + (this.flowerCounts[1][1] * this.itemTable[24][1]);
                            for (int i = 0; i < this.flowerCounts[1][0]; i++) {
                                useItem(23, 2);
                            }
                            for (int i = 0; i < this.flowerCounts[1][1]; i++) {
                                useItem(24, 2);
                            }
                            this.isCounting = false;
                            // At card 7, an offering that yields luck and a bag without item 46
                            // sets isCounting. The award is then delayed to the end of text 30,
                            // where item 46 is granted so this happens only once.
                            if (this.bonusPoints > 0 && this.latestTask == 7) {
                                this.isCounting = true;
                                if (this.isCounting && this.bagItems != null) {
                                    for (int i = 0; i < this.bagItems[0].length; i++) {
                                        if (this.bagItems[0][i] == 46) {
                                            this.isCounting = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (this.isCounting) {
                                this.talkActorKind = 0;
                                loadText(30);
                                break;
                            }
                            // Param offsets pick the reply text: +1 when luck is gained, +2 when
                            // there is nothing to offer, +3 when nothing is given or the offer is
                            // declined.
                            if (this.bonusPoints == 0) {
                                loadText(heroActor.talkTarget.talkText + 3);
                            } else {
                                loadText(heroActor.talkTarget.talkText + 1);
                            }
                            this.actionDone = true;
                            break;
                        }
                        // The first confirm only opens count selection; the second confirm commits
                        // the counts.
                        this.flowerDialogOpen = true;
                        this.bonusPoints = 0;
                        this.flowerRow = 0;
                        break;
                    }
                    loadText(heroActor.talkTarget.talkText + 3);
                    this.actionDone = true;
                    this.bonusPoints = 0;
                    break;
                case XConnection.keyRightCode:
                case KEY_NUM6:
                    if (this.flowerDialogOpen) {
                        this.flowerCounts[1][this.flowerRow]++;
                        if (this.flowerCounts[1][this.flowerRow] > this.flowerCounts[0][this.flowerRow]) {
                            this.flowerCounts[1][this.flowerRow] = this.flowerCounts[0][this.flowerRow];
                        }
                        break;
                    }
                    this.mode++;
                    if (this.mode > 1) {
                        this.mode = 0;
                    }
                    break;
                case XConnection.keyLeftCode:
                case KEY_NUM4:
                    if (this.flowerDialogOpen) {
                        this.flowerCounts[1][this.flowerRow]--;
                        if (this.flowerCounts[1][this.flowerRow] < 0) {
                            this.flowerCounts[1][this.flowerRow] = 0;
                        }
                        break;
                    }
                    this.mode--;
                    if (this.mode < 0) {
                        this.mode = 1;
                    }
                    break;
                case XConnection.keyDownCode:
                case KEY_NUM8:
                    if (this.flowerDialogOpen) {
                        this.flowerRow++;
                        if (this.flowerRow > 1) {
                            this.flowerRow = 0;
                        }
                    }
                    break;
                case XConnection.keyUpCode:
                case KEY_NUM2:
                    if (this.flowerDialogOpen) {
                        this.flowerRow--;
                        if (this.flowerRow < 0) {
                            this.flowerRow = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (this.talkActorKind == 100) {
            switch (code) {
                case XConnection.keyLeftSoftCode:
                case XConnection.keyFireCode:
                case KEY_NUM5:
                    if (this.mode == 0) {
                        this.hasBoss = true;
                        loadText(76);
                    } else {
                        this.hasBoss = false;
                        loadText(75);
                    }
                    this.talkActorKind = 0;
                    this.actionDone = true;
                    break;
                case XConnection.keyRightCode:
                case KEY_NUM6:
                    this.mode++;
                    if (this.mode > 1) {
                        this.mode = 0;
                    }
                    break;
                case XConnection.keyLeftCode:
                case KEY_NUM4:
                    this.mode--;
                    if (this.mode < 0) {
                        this.mode = 1;
                    }
                    break;
                default:
                    break;
            }
        } else if ((code == XConnection.keyFireCode || code == KEY_NUM5 || code == XConnection.keyRightSoftCode || code == XConnection.keyDownCode || code == KEY_NUM8) && this.dialogScrollGoal == this.dialogScrollY) {
            this.talkTopRow++;
            // rowCount is the line count of the current page. The page ends once
            // talkTopRow+1 reaches it.
            if (this.talkTopRow + 2 - 1 >= this.talkTexts[this.talkLineIndex].rowCount) {
                this.talkLineIndex++;
                // talkLineIndex is pulled back so it stays a valid talkTexts index after the last
                // page.
                if (this.talkLineIndex >= this.talkTexts.length) {
                    this.talkLineIndex--;
                    if (this.actionPending) {
                        boolean askOffer = false;
                        // Spot 44 gives its reward once: the first pass asks through talkActorKind 100
                        // if item 33 is held, and the answer later uses item 33 for 3 luck.
                        if (this.currentSpot == 44 && !this.bonusGiven) {
                            if (this.actionDone) {
                                if (this.hasBoss) {
                                    useItem(33, 2);
                                    showStatus("增加3点幸运值", 1, 0, true);
                                    this.luckValues[0] += 3;
                                    if (this.partnerJoined) {
                                        this.luckValues[1] += 3;
                                    }
                                }
                                this.bonusGiven = true;
                            } else if (this.bagItems != null) {
                                for (int i = 0; i < this.bagItems[0].length; i++) {
                                    if (this.bagItems[0][i] == 33) {
                                        askOffer = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (askOffer) {
                            loadText(74);
                            this.talkActorKind = 100;
                            this.actionDone = false;
                        } else if (this.eventData[this.currentSpot][12] == -1) {
                            this.gameState = stateMap;
                            endAction();
                        } else if (this.eventData[this.currentSpot][12] < -1) {
                            this.gameState = stateMap;
                            this.comboCount = (-this.eventData[this.currentSpot][12]) - 2;
                            drawState(this.offscreenGraphics, this.gameState);
                            this.fightCountdown = 9;
                            this.fightStateToEnter = stateActionFight;
                        } else {
                            this.gameState = stateMap;
                            this.comboCount = this.eventData[this.currentSpot][12];
                            drawState(this.offscreenGraphics, this.gameState);
                            this.fightCountdown = 9;
                            this.fightStateToEnter = stateBattle;
                        }
                    } else {
                        finishTask(this.activeTask);
                        if (this.isCounting) {
                            showStatus("增加" + this.bonusPoints + "点幸运值", 1, 0, true);
                            this.luckValues[0] += this.bonusPoints;
                            if (this.partnerJoined) {
                                this.luckValues[1] += this.bonusPoints;
                            }
                            toggleTrigger(16, true);
                            acquireItem(46, 2);
                            this.isCounting = false;
                        }
                        this.gameState = stateMap;
                    }
                } else {
                    // On a new page, the view starts one screen width off and scrolling restarts
                    // from 6.
                    this.talkTopRow = 0;
                    this.talkSlideX = -this.screenWidth;
                    this.dialogScrollY = 6;
                    this.dialogScrollGoal = 6;
                }
            } else {
                // Otherwise the text scrolls one line up and the next press has to wait for the
                // scroll to finish.
                this.dialogScrollGoal -= 1 * this.lineHeight;
            }
        }
        if (this.gameState == stateMap) {
            this.loadedHeadId = -1;
            this.aboutHeadImage = null;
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
     * Builds the list for itemGroups slot. mode 0 lists every entry (shopItems[1] stays null), with
     * canExchange forcing slot 3. Other modes list only bag items present in that slot, with their
     * counts; no match leaves the list null.
     */
    void openItemList(int slot) {
        this.gameState = stateShopList;
        if (this.mode == 0) {
            this.shopItems = new short[2][];
            if (this.canExchange) {
                this.shopItems[0] = this.itemGroups[3];
            } else {
                this.shopItems[0] = this.itemGroups[slot];
            }
        } else if (this.bagItems == null) {
            this.shopItems = null;
        } else {
            // Two passes: the first counts matches so the array can be sized exactly, the second
            // fills it in the same order.
            int count = 0;
            for (int i = 0; i < this.bagItems[0].length; i++) {
                for (int j = 0; j < this.itemGroups[slot].length; j++) {
                    if (this.bagItems[0][i] == this.itemGroups[slot][j]) {
                        count++;
                        break;
                    }
                }
            }
            if (count == 0) {
                this.shopItems = null;
            } else {
                this.shopItems = new short[2][count];
                int next = 0;
                for (int i = 0; i < this.bagItems[0].length; i++) {
                    for (int j = 0; j < this.itemGroups[slot].length; j++) {
                        if (this.bagItems[0][i] == this.itemGroups[slot][j]) {
                            this.shopItems[0][next] = this.bagItems[0][i];
                            this.shopItems[1][next++] = this.bagItems[1][i];
                            break;
                        }
                    }
                }
            }
        }
        this.cursorIndex = 0;
        if (this.shopItems == null) {
            showItemInfo(-1, 150);
        } else {
            showItemInfo(this.shopItems[0][this.cursorIndex], 150);
        }
    }

    /**
     * Keys on the item list. Left and right move by 1, up and down by 10; a move past either end
     * is undone.
     */
    void handleShopListKey(int key) {
        switch (key) {
            case -7:
                this.canExchange = false;
                this.cursorIndex = 0;
                if (this.shopReturnState == stateMap) {
                    loadText(heroActor.talkTarget.talkText + 1);
                    this.actionDone = true;
                    return;
                } else if (this.shopReturnState == stateBattle) {
                    this.gameState = this.shopReturnState;
                    return;
                } else {
                    changeState(this.shopReturnState);
                    this.cursorY = 1;
                    this.shopTopRow = 2 - this.shopVisibleRows;
                    return;
                }
            case -6:
            case -5:
            case 53:
                if (this.shopItems != null) {
                    if (this.mode == 0) {
                        // Items 17 to 22 open the purchase dialog instead of being taken. The
                        // price read is overwritten by 1 right after.
                        if (this.shopItems[0][this.cursorIndex] > 16 && this.shopItems[0][this.cursorIndex] < 23) {
                            this.dropGroup = this.shopItems[0][this.cursorIndex];
                            changeState(statePurchase);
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
                        acquireItem(this.shopItems[0][this.cursorIndex], 1);
                        return;
                    } else if (this.shopItems[1][this.cursorIndex] > 0) {
                        useItem(this.shopItems[0][this.cursorIndex], 1);
                        this.shopItems[1][this.cursorIndex]--;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case -4:
            case 54:
                if (this.shopItems != null) {
                    this.cursorIndex++;
                    if (this.cursorIndex >= this.shopItems[0].length) {
                        this.cursorIndex--;
                        return;
                    } else {
                        showItemInfo(this.shopItems[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    return;
                }
            case -3:
            case 52:
                if (this.shopItems != null) {
                    this.cursorIndex--;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex++;
                        return;
                    } else {
                        showItemInfo(this.shopItems[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    return;
                }
            case -2:
            case 56:
                if (this.shopItems != null) {
                    this.cursorIndex += 10;
                    if (this.cursorIndex >= this.shopItems[0].length) {
                        this.cursorIndex -= 10;
                        return;
                    } else {
                        showItemInfo(this.shopItems[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    return;
                }
            case -1:
            case 50:
                if (this.shopItems != null) {
                    this.cursorIndex -= 10;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex += 10;
                        return;
                    } else {
                        showItemInfo(this.shopItems[0][this.cursorIndex], 150);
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
     * Battle item list keys; any confirm returns to state 10. Type 3 items always apply. Type 4 with
     * column 1 below 3 revives whichever hero is down and does nothing if both are up. Type 4 with
     * column 1 of 3 or 4 always applies.
     */
    void handleBattleItemKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.gameState = stateBattle;
                return;
            case -6:
            case -5:
            case 53:
                this.gameState = stateBattle;
                if (this.battleItems != null) {
                    this.usingBattleItem = true;
                    this.battleItemId = this.battleItems[0][this.cursorIndex];
                    this.itemTargetHero = 0;
                    this.effectsFinished = false;
                    this.battleItemUsed = false;
                    if (this.itemTable[this.battleItemId][0] < 5) {
                        if (this.itemTable[this.battleItemId][0] == 3) {
                            this.battleItemUsed = true;
                            useItem(this.battleItemId, 0);
                            this.battleCommandChosen = true;
                            return;
                        } else if (this.itemTable[this.battleItemId][0] == 4) {
                            if (this.itemTable[this.battleItemId][1] < 3) {
                                // If the first hero is down, index 1 is chosen, and if the second
                                // is down, index 0; this crossed order is kept as written.
                                if (this.hero.hp <= 0) {
                                    this.itemTargetHero = 1;
                                    this.battleItemUsed = true;
                                    useItem(this.battleItemId, 0);
                                    this.battleCommandChosen = true;
                                    return;
                                } else if (this.heroB.hp <= 0) {
                                    this.itemTargetHero = 0;
                                    this.battleItemUsed = true;
                                    useItem(this.battleItemId, 0);
                                    this.battleCommandChosen = true;
                                    return;
                                } else {
                                    return;
                                }
                            } else if (this.itemTable[this.battleItemId][1] < 5) {
                                this.battleItemUsed = true;
                                useItem(this.battleItemId, 0);
                                this.battleCommandChosen = true;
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
                if (this.battleItems != null) {
                    this.cursorIndex++;
                    if (this.cursorIndex >= this.battleItems[0].length) {
                        this.cursorIndex--;
                        return;
                    } else {
                        showItemInfo(this.battleItems[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    showItemInfo(-1, 150);
                    return;
                }
            case -3:
            case 52:
                if (this.battleItems != null) {
                    this.cursorIndex--;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex++;
                        return;
                    } else {
                        showItemInfo(this.battleItems[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    showItemInfo(-1, 150);
                    return;
                }
            case -2:
            case 56:
                if (this.battleItems != null) {
                    this.cursorIndex += 10;
                    if (this.cursorIndex >= this.battleItems[0].length) {
                        this.cursorIndex -= 10;
                        return;
                    } else {
                        showItemInfo(this.battleItems[0][this.cursorIndex], 150);
                        return;
                    }
                } else {
                    showItemInfo(-1, 150);
                    return;
                }
            case -1:
            case 50:
                if (this.battleItems != null) {
                    this.cursorIndex -= 10;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex += 10;
                        return;
                    } else {
                        showItemInfo(this.battleItems[0][this.cursorIndex], 150);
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
    void handleEndScreenKey(int key) {
        if (key == -6) {
            if (this.gameState == stateDefeat) {
                this.frameCounter = 1;
            } else {
                this.frameCounter = 0;
            }
            changeState(stateTitleMenu);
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
                            if (this.heroActor.level >= this.maxLevel && this.partner.level >= this.maxLevel) {
                                showStatus("角色已#满级#", 1, 17, true);
                                return;
                            }
                        } else if (this.itemTypes2[this.cursorY] == 8) {
                            if (!this.partnerJoined) {
                                // A weapon upgrade needs an equipped weapon below level 4. With
                                // partnerJoined, two slots are checked and the upgrade is refused
                                // only when no upgradable slot is left.
                                if (this.equipSlots[0][0] == -1) {
                                    showStatus("未装备武器/无法升级！", 1, 17, true);
                                    return;
                                } else if (this.equipSlots[2][0] >= 4) {
                                    showStatus("武器已满级/无需升级！", 1, 17, true);
                                    return;
                                }
                            } else if (this.partnerJoined) {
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
                                this.shopReturnState = this.gameState;
                                openItemList(11);
                                return;
                            }
                            if (this.itemTypes2[this.cursorY] == 9 && this.unlockFlags[9] == 1) {
                                this.dialog = new WrappedText(GameText.dialogueTexts[this.taskTable[10][this.latestTask]], font, this.screenWidth - 20, 0);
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
                if (this.cursorY < this.shopTopRow) {
                    this.shopTopRow--;
                }
            }
        } else if (this.dialogState == 0) {
            // The cursor is limited to rows 0 and 1, and shopTopRow scrolls so that shopVisibleRows rows
            // stay visible.
            this.cursorY++;
            if (this.cursorY >= 2) {
                this.cursorY = 1;
            }
            if (this.cursorY - this.shopTopRow >= this.shopVisibleRows) {
                this.shopTopRow++;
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
    boolean smsSimulated;
    BookReader game;
    int subMenuCursor;
    int infoTimer;
    boolean confirmMode;
    int descTimer;
    WrappedText descText;
    WrappedText taskText;
    int systemCursor;
    int menuTab;
    int menuHero;
    int listTop;
    int equipTab;
    boolean exchangeMode;
    int shopMode;
    int hintX;
    String actionHint;
    boolean skillSelecting;
    int[] skillCounts;
    WrappedText purchaseText;
    int purchaseCount;
    int smsSent;
    int smsTotal;
    int[] purchaseItems;
    int[] purchased;
    int purchaseIndex;
    int selectTimer;
    FightCharactor firstUnit;
    FightCharactor secondUnit;
    boolean needsHeal;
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
    boolean actsInPlace;
    boolean criticalHit;
    short[][] inventory;
    int recordSlot;
    int[][] usableItems;
    int smsStatus;
    int[] bundleItems;
    int[] skillCosts;
    int actionIndex;
    int currentTask;
    int messageStyle;
    int messageAnchor;
    int money;
    int[][] weaponSlots;
    int[] armorSlots;
    String[] refineNames;
    int confirmChoice;
    Actor firstHero;
    Actor secondHero;
    short[][] storyTable;
    short[][] mapTable;
    int helpPage;
    int[][] tasks;
    int purchaseContext;
    String message;
    String[] taskTexts;
    boolean inTown;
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
                heroActor.level++;
                // Clamping before updateStats keeps the level inside levelTable; at maxLevel the
                // purchase only recomputes stats.
                if (heroActor.level > maxLevel) {
                    heroActor.level = maxLevel;
                }
                heroActor.updateStats();
                // Level rows are indexed level-1, so a hero at level 3 reads row 2; column 6 there
                // raises the first hero's skill count but never lowers it.
                if (itemCounts[0] < levelTable[heroActor.level - 1][6]) {
                    itemCounts[0] = levelTable[heroActor.level - 1][6];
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
                    heroActor.updateStats();
                    heroActor.setHp(heroActor.maxHp);
                } else {
                    hero.hp = hero.maxHp;
                    hero.mp = hero.maxMp;
                    hero.setFrame(0);
                    heroB.hp = heroB.maxHp;
                    heroB.mp = heroB.maxMp;
                    heroB.setFrame(0);
                    heroesDefeated = false;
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
        if (!battleCommandChosen && (hero.progress == fullProgress || heroB.progress == fullProgress)) {
            switch (key) {
                case XConnection.keyRightSoftCode:
                    if (usingBattleItem) {
                        // Once the item dialog is confirmed or busy it ignores all keys until it
                        // is closed elsewhere.
                        if (!battleItemUsed && !effectsFinished) {
                            usingBattleItem = false;
                        }
                        break;
                    }
                    if (skillListOpen) {
                        skillListOpen = false;
                        if (actingHeroIndex == 0) {
                            battleTip = "\u5434\u90aa\u884c\u52a8\u4e2d";
                            break;
                        }
                        battleTip = "\u5c0f\u80d6\u884c\u52a8\u4e2d";
                    }
                    break;
                case XConnection.keyLeftSoftCode:
                case XConnection.keyFireCode:
                case KEY_NUM5:
                    if (usingBattleItem) {
                        if (!battleItemUsed && !effectsFinished) {
                            battleItemUsed = true;
                            useItem(battleItemId, 0);
                            battleCommandChosen = true;
                        }
                        break;
                    }
                    if (skillListOpen) {
                        if (battleCommandIndex == 1) {
                            // Skill cost is a percentage of max energy; with max energy 200 and a
                            // cost of 30 the skill needs 60, and that amount is spent only when
                            // the check passes.
                            if (fighters[actingHeroIndex].mp < fighters[actingHeroIndex].maxMp * skillEnergyCosts[battleSkillIndex] / 100) {
                                showStatus("\u771f\u6c14\u4e0d\u8db3\uff01", 1, 17, true);
                                break;
                            }
                            fighters[actingHeroIndex].mp -= fighters[actingHeroIndex].maxMp * skillEnergyCosts[battleSkillIndex] / 100;
                            startAction(fighters[actingHeroIndex], battleSkillIndex + 1);
                            battleCommandChosen = true;
                        }
                        break;
                    }
                    if (battleCommandIndex == 0) {
                        // the last action of a fighter is its critical attack
                        if ((random.nextInt() >>> 1) % 100 < fighters[actingHeroIndex].baseAgility) {
                            startAction(fighters[actingHeroIndex], fighterAttacks[actingHeroIndex].length - 1);
                            critical = true;
                        } else {
                            startAction(fighters[actingHeroIndex], 0);
                            critical = false;
                        }
                        battleCommandChosen = true;
                        break;
                    }
                    if (battleCommandIndex == 1) {
                        skillListOpen = true;
                        battleSkillIndex = 0;
                        battleTipX = -1000;
                        battleTip = "\u3010" + GameText.skillNames[actingHeroIndex][battleSkillIndex]
                                + "\u3011\u57fa\u672c\u653b\u51fb\u7684" + (battleSkillIndex + 1) + ".0~"
                                + (battleSkillIndex + 1) + ".5" + "\u500d\u3002" + "\u9700\u8981\u771f\u6c14"
                                + skillEnergyCosts[battleSkillIndex] + "%";
                        break;
                    }
                    if (battleCommandIndex == 2) {
                        gameState = stateBattleItems;
                        cursorIndex = 0;
                        // Entering the item list with no bagItems leaves battleItems null and
                        // shows the empty-list text, so later code must test it for null.
                        if (bagItems == null) {
                            battleItems = null;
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
                            battleItems = null;
                            showItemInfo(-1, 150);
                            break;
                        }
                        battleItems = new int[2][count];
                        int next = 0;
                        for (int j = 0; j < bagItems[0].length; j++) {
                            if (itemTable[bagItems[0][j]][0] == 4 || itemTable[bagItems[0][j]][0] == 5
                                    || itemTable[bagItems[0][j]][0] == 3 && bagItems[0][j] > 18) {
                                battleItems[0][next] = bagItems[0][j];
                                battleItems[1][next++] = bagItems[1][j];
                            }
                        }
                        // sort the usable items by id
                        for (int j = 0; j < battleItems[0].length; j++) {
                            for (int k = j + 1; k < battleItems[0].length; k++) {
                                if (battleItems[0][k] < battleItems[0][j]) {
                                    int id = battleItems[0][k];
                                    battleItems[0][k] = battleItems[0][j];
                                    battleItems[0][j] = id;
                                    int amount = battleItems[1][k];
                                    battleItems[1][k] = battleItems[1][j];
                                    battleItems[1][j] = amount;
                                }
                            }
                        }
                        showItemInfo(battleItems[0][0], 150);
                        break;
                    }
                    if (battleCommandIndex == 3) {
                        cursorIndex = 0;
                        mode = 0;
                        // The current state is kept so closing the shop can return to the battle.
                        shopReturnState = gameState;
                        openItemList(3);
                    }
                    break;
                case XConnection.keyDownCode:
                case KEY_NUM8:
                    if (usingBattleItem) {
                        if (!battleItemUsed && !effectsFinished) {
                            itemTargetHero++;
                            if (itemTargetHero > 1) {
                                itemTargetHero = 0;
                            }
                        }
                        break;
                    }
                    if (skillListOpen) {
                        if (battleCommandIndex == 1) {
                            battleSkillIndex++;
                            // Skill cursors wrap within the hero's current skill count, so
                            // battleSkillIndex always indexes skillNames and skillEnergyCosts inside that
                            // count.
                            if (battleSkillIndex >= itemCounts[actingHeroIndex]) {
                                battleSkillIndex = 0;
                            }
                            battleTipX = -1000;
                            battleTip = "\u3010" + GameText.skillNames[actingHeroIndex][battleSkillIndex]
                                    + "\u3011\u57fa\u672c\u653b\u51fb\u7684" + (battleSkillIndex + 1) + ".0~"
                                    + (battleSkillIndex + 1) + ".5" + "\u500d\u3002"
                                    + "\u9700\u8981\u771f\u6c14" + skillEnergyCosts[battleSkillIndex] + "%";
                        }
                        break;
                    }
                    battleCommandIndex++;
                    if (battleCommandIndex >= battleCommands.length) {
                        battleCommandIndex = 0;
                    }
                    break;
                case XConnection.keyUpCode:
                case KEY_NUM2:
                    if (usingBattleItem) {
                        if (!battleItemUsed && !effectsFinished) {
                            itemTargetHero--;
                            if (itemTargetHero < 0) {
                                itemTargetHero = 1;
                            }
                        }
                        break;
                    }
                    if (skillListOpen) {
                        if (battleCommandIndex == 1) {
                            battleSkillIndex--;
                            if (battleSkillIndex < 0) {
                                battleSkillIndex = itemCounts[actingHeroIndex] - 1;
                            }
                            battleTipX = -1000;
                            battleTip = "\u3010" + GameText.skillNames[actingHeroIndex][battleSkillIndex]
                                    + "\u3011\u57fa\u672c\u653b\u51fb\u7684" + (battleSkillIndex + 1) + ".0~"
                                    + (battleSkillIndex + 1) + ".5" + "\u500d\u3002"
                                    + "\u9700\u8981\u771f\u6c14" + skillEnergyCosts[battleSkillIndex] + "%";
                        }
                        break;
                    }
                    battleCommandIndex--;
                    if (battleCommandIndex < 0) {
                        battleCommandIndex = battleCommands.length - 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares an attack against the first enemy still standing. Actions of kind 2 first walk the
     * attacker up to the target and play later; other kinds play at once as unit action index plus 7.
     */
    void startAction(FightCharactor unit, int actionIndex) {
        this.attackChoice = actionIndex;
        targetFighter = 2;
        while (fighters[targetFighter].hp <= 0 && targetFighter < fighters.length - 1) {
            targetFighter++;
        }
        if (fighterAttacks[unit.shape][this.attackChoice][0] == 2) {
            // the attacker first walks up to the target
            int offset = 0;
            // This one action of unit type 0 stops 40 pixels further back than the others.
            if (unit.shape == 0 && this.attackChoice == 7) {
                offset = 40;
            }
            // The stop point is the target's x plus both half widths, so the two sprites touch,
            // one pixel below the target's y.
            unit.setTarget(unit.posX, unit.posY, fighters[targetFighter].posX + fighters[targetFighter].width + unit.width + offset, fighters[targetFighter].posY + 1);
            inBattle = false;
            activeEffect = unit.sprite;
            skillScriptPos = 0;
        } else {
            // Kind 1 actions stay in place but still get a target point, used by the unit for the
            // strike.
            if (fighterAttacks[unit.shape][this.attackChoice][0] == 1) {
                unit.targetX = fighters[targetFighter].posX + fighters[targetFighter].width + unit.width;
                unit.targetY = fighters[targetFighter].posY + 1;
            }
            unit.setFrame(this.attackChoice + 7);
            inBattle = true;
            activeEffect = unit.sprite;
            skillScriptPos = 0;
        }
        // Cleared for each new action so the hit is applied once per action.
        busy = false;
    }

    void menuKeyPressed(int key) {
        switch (key) {
            case XConnection.keyRightSoftCode:
                if (inCostumeChoose) {
                    inCostumeChoose = false;
                    break;
                }
                gameState = stateMap;
                break;
            case XConnection.keyLeftSoftCode:
            case XConnection.keyFireCode:
            case KEY_NUM5:
                if (currentPage < 3) {
                    // In town, fire and 5 switch between the two heroes on tabs 0 to 2; the left
                    // soft key does not.
                    if (partnerJoined && key != XConnection.keyLeftSoftCode) {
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
                        int lengthBefore = bagItems[0].length;
                        if (partnerJoined) {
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
                        if (lengthBefore != bagItems[0].length) {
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
                        gameState = stateMap;
                        break;
                    case 1:
                        saveSlot = 0;
                        lastStateId = gameState;
                        changeState(stateSaveSlots);
                        break;
                    case 2:
                        lastStateId = gameState;
                        volumeOnEntry = volume;
                        changeState(stateOptions);
                        break;
                    case 3:
                        lastStateId = gameState;
                        bookReader.selectedChapter = 0;
                        changeState(stateBookReader);
                        break;
                    case 4:
                        infoTabIndex = 0;
                        textScrollY = 500;
                        lastStateId = gameState;
                        changeState(stateHelpPages);
                        break;
                    case 5:
                        infoTabIndex = 0;
                        textScrollY = 500;
                        lastStateId = gameState;
                        changeState(stateAbout);
                        break;
                    case 6:
                        titleMenuIndex = 0;
                        changeState(stateTitleMenu);
                        break;
                    default:
                        break;
                }
                break;
            case XConnection.keyRightCode:
            case KEY_NUM6:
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
                textScrollY = 500;
                break;
            case XConnection.keyLeftCode:
            case KEY_NUM4:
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
                textScrollY = 500;
                break;
            case XConnection.keyDownCode:
            case KEY_NUM8:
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
                    textScrollStep = -4;
                    break;
                }
                if (currentPage == 5) {
                    optionIndex++;
                    if (optionIndex >= 7) {
                        optionIndex = 0;
                    }
                }
                break;
            case XConnection.keyUpCode:
            case KEY_NUM2:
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
                    textScrollStep = 4;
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
                itemInfoText.setText("\u672a\u88c5\u5907\u6b66\u5668\uff01", 150, 0);
            } else {
                itemInfoText.setText("\u3010" + itemNames[equipSlots[0][selectIndex]] + "\u00b7" + qualityNames[equipSlots[2][selectIndex]]
                        + "\u3011/" + itemDescs[equipSlots[0][selectIndex]], 150, 0);
            }
        } else if (itemMenuIndex == 1) {
            if (accessories[selectIndex] == -1) {
                itemInfoText.setText("\u672a\u88c5\u5907\u62a4\u5177\uff01", 150, 0);
            } else {
                itemInfoText.setText("\u3010" + itemNames[accessories[selectIndex]] + "\u3011/"
                        + itemDescs[accessories[selectIndex]], 150, 0);
            }
        }
        frameCounter = 500;
    }

    void showSkillInfo() {
        String s = "\u3010" + GameText.skillNames[selectIndex][skillCursor]
                + "\u3011/\u57fa\u672c\u653b\u51fb\u7684" + (skillCursor + 1) + ".0~" + (skillCursor + 1)
                + ".5" + "\u500d\u3002/" + "\u9700\u8981\u771f\u6c14" + skillEnergyCosts[skillCursor]
                + "%";
        itemInfoText.setText(s, 150, 0);
        frameCounter = 500;
    }

    /**
     * Ids -1 show an empty-list text, which reads as unusable in states 8 and 12 and as unsellable
     * elsewhere. Ids 17 to 22 always show only name and description.
     */
    void showItemInfo(int item, int width) {
        if (item == -1) {
            if (gameState != stateGameMenu && gameState != stateBattleItems) {
                itemInfoText.setText("\u3010\u65e0\u53ef\u552e\u7269\u54c1\u3011", 114, 0);
            } else {
                itemInfoText.setText("\u3010\u65e0\u53ef\u7528\u7269\u54c1\u3011", 114, 0);
            }
        } else if (item > 16 && item < 23) {
            itemInfoText.setText("\u3010" + itemNames[item] + "\u3011/" + itemDescs[item], width, 0);
        } else if (gameState != stateGameMenu && gameState != stateBattleItems) {
            // Outside states 8 and 12 shop mode 0 shows the full price from column 5 and other
            // modes show half of it when selling, so an item priced 300 sells for 150; exchange
            // mode shows the item named by column 1 instead.
            if (mode == 0) {
                itemInfoText.setText("\u3010" + itemNames[item] + "\u3011/\u552e\u4ef7\uff1a"
                        + itemTable[item][5] + "/" + itemDescs[item], width, 0);
            } else if (canExchange) {
                itemInfoText.setText("\u3010" + itemNames[item] + "\u3011/" + itemDescs[item]
                        + "/\u53ef\u6362\u53d6\u3010" + itemNames[itemTable[item][1]] + "\u3011", width, 0);
            } else {
                itemInfoText.setText("\u3010" + itemNames[item] + "\u3011/\u56de\u6536\u4ef7\uff1a"
                        + (itemTable[item][5] / 2) + "/" + itemDescs[item], width, 0);
            }
        } else {
            itemInfoText.setText("\u3010" + itemNames[item] + "\u3011/" + itemDescs[item], width, 0);
        }
        frameCounter = 500;
    }

    /**
     * Adds a task id to the end of the task list, whose row 0 holds ids and row 1 a value that
     * starts at 0; -1 adds nothing.
     */
    void addTask(int taskId) {
        // step records how far the method got, for the error log
        int step = 0;
        try {
            if (taskId == -1) {
                return;
            }
            step = 1;
            this.latestTask = taskId;
            try {
                showStatus(chatLines[taskTable[6][this.latestTask]], 1, 17, true);
                latestTaskText = new WrappedText(chatLines[taskTable[6][taskId]], font, 140, 0);
            } catch (Exception ex) {
                showStatus("\u5206\u914d\u4efb\u52a1\uff1a" + taskId, 1, 17, true);
                latestTaskText = new WrappedText("\u5206\u914d\u4efb\u52a1\uff1a", font, 140, 0);
            }
            step = 2;
            textScrollY = 500;
            step = 3;
            if (taskList == null) {
                taskList = new int[2][1];
                taskList[0][0] = taskId;
                taskList[1][0] = 0;
                return;
            }
            step = 3;
            // The list grows by one per task, copying both rows; no check stops the same id being
            // added twice.
            int[][] grown = new int[2][taskList[0].length + 1];
            for (int k = 0; k < taskList[0].length; k++) {
                grown[0][k] = taskList[0][k];
                grown[1][k] = taskList[1][k];
            }
            step = 5;
            grown[0][taskList[0].length] = taskId;
            taskList = grown;
        } catch (Exception ex) {
            // Any failure is only logged with the step reached, so the list may stay unchanged.
            System.out.println("task_set_valueErro=" + step);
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
            this.pendingText = this.pendingText + "$" + message;
        } else {
            this.pendingText = this.pendingText + "/" + message;
        }
    }
	Sprite sprite;
	int height;
	int step;
	boolean redraw;
	String[] itemTypes;
	//事件列表：[0] 任务编号，[1] 完成标记
	int[][] necessaryEvents;

	/**
	 * Marks task taskId done once (only if its flag is still 0), grants the items listed in itemGroups
	 * under taskTable[3][taskId] and consumes those under taskTable[4][taskId]; a failing grant or use is
	 * logged and the loop goes on. activeTask is always reset, even when taskId is not in the list.
	 */
	void finishTask(int taskId) {
		if (taskId == -1 || taskList == null)
			return;
		for (int i = 0; i < taskList[0].length; i++) {
			if (taskList[0][i] == taskId && taskList[1][i] == 0) {
				taskList[1][i] = 1;
				// -1 in taskTable[3] or taskTable[4] means the task has no reward list or no cost
				// list.
				if (taskTable[3][taskId] != -1) {
					for (int j = 0; j < itemGroups[taskTable[3][taskId]].length; j++) {
						try {
							acquireItem(itemGroups[taskTable[3][taskId]][j], 2);
						}
						catch (Exception e) {
							System.out.println("task_finish_value_addItem");
						}
					}
				}
				if (taskTable[4][taskId] != -1) {
					for (int j = 0; j < itemGroups[taskTable[4][taskId]].length; j++) {
						try {
							useItem(itemGroups[taskTable[4][taskId]][j], 2);
						}
						catch (Exception e) {
							System.out.println("task_finish_value_useItem");
						}
					}
				}
			}
		}
		// Task 8 also moves to scene 48, whether or not it was already finished.
		if (taskId == 8) {

			enterScene(48);
		}
		activeTask = -1;
	}

	/**
	 * acquireMode 1 buys (checks and takes the price), acquireMode 2 is a gift shown with a message, other
	 * values just add the item silently. Ids above itemNames.length are money, not items.
	 */
	void acquireItem(int itemId, int acquireMode) {
		if (itemId > itemNames.length) {
			// Money id is amount + 1000, e.g. 1250 adds 250 gold, provided 1250 exceeds
			// itemNames.length.
			gold += itemId - 1000;
			if (acquireMode == 2)
				showStatus("得到# " + (itemId - 1000) + " #钱", 1, 17, false);
			return;
		}
		// An id equal to itemNames.length, or negative, is ignored.
		if (itemId == itemNames.length || itemId < 0)
			return;
		if (acquireMode == 1) {
			// Kind 0 cannot be bought; it returns before touching gold.
			if (itemTable[itemId][0] == 0)
				return;
			if (gold < itemTable[itemId][5]) {
				isSubmitted = true;
				showStatus("金钱不足", 1, 17, true);
				return;
			}
			showStatus("购买#【" + itemNames[itemId] + "】/#花费#" + itemTable[itemId][5]
					+ "#钱", 1, 17, true);
			gold -= itemTable[itemId][5];
		}
		if (acquireMode == 2) {
			if (itemTable[itemId][0] == 2) {
				showStatus("得到书籍 /#【" + itemNames[itemId] + "】#", 1, 17, false);
			}
			else {
				showStatus("得到 #" + itemNames[itemId] + "#", 1, 17, false);
				if (itemTable[itemId][0] == 3) {
					if (itemId < 19) {
						showStatus("遇到及时战斗敌人按 #0#键可释放必杀", 1, 17, false);
					}
					else {
						showStatus("遇到回合战斗敌人#使用宝石#可释放合体必杀", 1, 17,
								false);
					}
				}
			}
			// A gifted 35 or 36 goes straight into slot 0 or 1 if that slot is empty and never
			// reaches the bag.
			if (itemId == 35) {
				if (equipSlots[0][0] == -1) {
					equipSlots[0][0] = itemId;
					return;
				}
			}
			else if (itemId == 36) {
				if (equipSlots[0][1] == -1) {
					equipSlots[0][1] = itemId;
					return;
				}
			}
		}
		// The bag is null when empty; the first item creates a one-column table.
		if (bagItems == null) {
			bagItems = new short[2][1];
			bagItems[0][0] = (short) itemId;
			bagItems[1][0] = 1;
			findGemItem();
			return;
		}
		// An id already in the bag only raises its count, so each id has at most one column.
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[0][i] == itemId) {
				bagItems[1][i]++;
				findGemItem();
				return;
			}
		}
		short grown[][];
		// Grow by one column, copying ids and counts in step so the two rows stay the same length.
		grown = new short[2][bagItems[0].length + 1];
		System.arraycopy(bagItems[0], 0, grown[0], 0, bagItems[0].length);
		System.arraycopy(bagItems[1], 0, grown[1], 0, bagItems[1].length);
		grown[0][bagItems[0].length] = (short) itemId;
		grown[1][bagItems[1].length] = 1;
		bagItems[0] = grown[0];
		bagItems[1] = grown[1];
		
		findGemItem();
	}

	/**
	 * useMode 0 uses or equips from the bag, useMode 1 exchanges (canExchange) or sells for half
	 * price, and other values only remove one. Does nothing unless itemId is a valid id present in the
	 * bag.
	 */
	void useItem(int itemId, int useMode) {
		if (itemId >= itemNames.length || bagItems == null || itemId < 0)
			return;
		int bagIndex = -1;
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[0][i] == itemId) {
				bagIndex = i;
				break;
			}
		}
		if (bagIndex == -1)
			return;
		FightCharactor fighter = null;
		Actor actor = null;
		// In state 10 effects apply to fighter, the fighting character; elsewhere to actor, the field one.
		// Only the matching one is non-null.
		if (gameState == stateBattle) {
			if (itemTargetHero == 0) {
				fighter = hero;
			}
			else {
				fighter = heroB;
			}
		}
		else {
			if (actorIndex == 0) {
				actor = heroActor;
			}
			else {
				actor = partner;
			}
		}
		// 为 false 时不从背包中扣除该物品（换装时）
		boolean takeFromBag = true;
		if (useMode == 0) {
			if (itemTable[itemId][0] == 11) {
				showStatus("把【" + itemNames[itemId] + "】献给镇上的女村民，可增加"
						+ itemTable[itemId][1] + "点信任值", 1, 17, true);
				return;
			}
			else if (itemTable[itemId][0] == 3) {
				// In state 7 only 17 and 18 pass on to be consumed; in state 10 any kind-3 item
				// starts a fight and is consumed; elsewhere it only shows a hint and is kept.
				if (gameState == stateMap) {
					if (itemId != 17 && itemId != 18) {
						return;
					}
				}
				else if (gameState == stateBattle) {
					startScreenEffect();
				}
				else {
					if (itemId == 17 || itemId == 18) {
						showStatus("及时战斗时，使用【" + itemNames[itemId] + "】可释放合体必杀", 1, 17,
								true);
					}
					else {
						showStatus("拥有【" + itemNames[itemId] + "】及时战斗时，按0键可释放必杀", 1,
								17, true);
					}
					return;
				}
			}
			else if (itemTable[itemId][0] < 3) {
				return;
			}
			else if (itemTable[itemId][0] == 4) {
				if (gameState == stateBattle) {
					if (itemTable[itemId][1] == 1) {
						// Gain is a percentage of the maximum with a flat floor, then capped:
						// maxHp 400, 10%, floor 50 gives 50.
						int gain = fighter.maxHp * itemTable[itemId][2] / 100;
						if (gain < itemTable[itemId][3]) {
							gain = itemTable[itemId][3];
						}
						fighter.hp += gain;
						if (fighter.hp > fighter.maxHp)
							fighter.hp = fighter.maxHp;
						fighter.damage = gain;
						prepareSkill(17, fighter, 2);
						fighter.showTimer = 0;

					}
					else if (itemTable[itemId][1] == 2) {
						int gain = fighter.maxMp * itemTable[itemId][2] / 100;
						if (gain < itemTable[itemId][3]) {
							gain = itemTable[itemId][3];
						}
						fighter.mp += gain;
						if (fighter.mp > fighter.maxMp)
							fighter.mp = fighter.maxMp;
						fighter.mpDamage = -gain;
						prepareSkill(18, fighter, 2);
						fighter.showTimer = 0;

					}
					else if (itemTable[itemId][1] == 3) {
						int gain;
						// Party-wide items skip a fighter whose hp is 0; heroB is covered only
						// when partnerJoined is set.
						if (hero.hp > 0) {
							gain = hero.maxHp * itemTable[itemId][2] / 100;
							if (gain < itemTable[itemId][3]) {
								gain = itemTable[itemId][3];
							}
							hero.hp += gain;
							if (hero.hp > hero.maxHp)
								hero.hp = hero.maxHp;
							hero.damage = gain;
							prepareSkill(17, hero, 2);
							hero.showTimer = 0;
						}
						if (partnerJoined && heroB.hp > 0) {
							gain = heroB.maxHp * itemTable[itemId][2] / 100;
							if (gain < itemTable[itemId][3]) {
								gain = itemTable[itemId][3];
							}
							heroB.hp += gain;
							if (heroB.hp > heroB.maxHp)
								heroB.hp = heroB.maxHp;
							heroB.damage = gain;
							prepareSkill(17, heroB, 2);
							heroB.showTimer = 0;
						}
					}
					else if (itemTable[itemId][1] == 4) {
						int gain;
						if (hero.hp > 0) {
							gain = hero.maxMp * itemTable[itemId][2] / 100;
							if (gain < itemTable[itemId][3]) {
								gain = itemTable[itemId][3];
							}
							hero.mp += gain;
							if (hero.mp > hero.maxMp)
								hero.mp = hero.maxMp;
							hero.mpDamage = -gain;
							prepareSkill(18, hero, 2);
							hero.showTimer = 0;
						}
						if (partnerJoined && heroB.hp > 0) {
							gain = heroB.maxMp * itemTable[itemId][2] / 100;
							if (gain < itemTable[itemId][3]) {
								gain = itemTable[itemId][3];
							}
							heroB.mp += gain;
							if (heroB.mp > heroB.maxMp)
								heroB.mp = heroB.maxMp;
							heroB.mpDamage = -gain;
							prepareSkill(18, heroB, 2);
							heroB.showTimer = 0;
						}
					}
					else if (itemTable[itemId][1] == 5) {
						int gain = fighter.maxHp;
						fighter.hp = fighter.maxHp;
						fighter.damage = gain;
						prepareSkill(17, fighter, 2);
						fighter.showTimer = 0;
						// Full restore: both bars set to their maxima.
						gain = fighter.maxMp;
						fighter.mp = fighter.maxMp;
						fighter.mpDamage = gain;
						fighter.setFrame(0);
					}
				}
				else if (itemTable[itemId][1] == 1) {
					int gain = actor.maxHp * itemTable[itemId][2] / 100;
					if (gain < itemTable[itemId][3]) {
						gain = itemTable[itemId][3];
					}
					actor.hp += gain;
					if (actor.hp > actor.maxHp)
						actor.hp = actor.maxHp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[itemId] + "】/生命值增至"
								+ actor.hp, 1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[itemId] + "】/生命值增至" + actor.hp, 1,
								17, true);
				}
				else if (itemTable[itemId][1] == 2) {
					int gain = actor.maxMp * itemTable[itemId][2] / 100;
					if (gain < itemTable[itemId][3]) {
						gain = itemTable[itemId][3];
					}
					actor.mp += gain;
					if (actor.mp > actor.maxMp)
						actor.mp = actor.maxMp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[itemId] + "】/内力值增至"
								+ actor.mp, 1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[itemId] + "】/内力值增至" + actor.mp, 1,
								17, true);
				}
				else if (itemTable[itemId][1] == 3) {
					int gain = heroActor.maxHp * itemTable[itemId][2] / 100;
					if (gain < itemTable[itemId][3]) {
						gain = itemTable[itemId][3];
					}
					heroActor.hp += gain;
					if (heroActor.hp > heroActor.maxHp)
						heroActor.hp = heroActor.maxHp;
					showStatus("使用【" + itemNames[itemId] + "】/吴邪生命值增至"
							+ heroActor.hp, 1, 17, true);
					if (partnerJoined) {
						gain = partner.maxHp * itemTable[itemId][2] / 100;
						if (gain < itemTable[itemId][3]) {
							gain = itemTable[itemId][3];
						}
						partner.hp += gain;
						if (partner.hp > partner.maxHp)
							partner.hp = partner.maxHp;
						showStatus("小胖生命值增至" + partner.hp, 1, 17, true);
					}
				}
				else if (itemTable[itemId][1] == 4) {
					int gain = heroActor.maxMp * itemTable[itemId][2] / 100;
					if (gain < itemTable[itemId][3]) {
						gain = itemTable[itemId][3];
					}
					heroActor.mp += gain;
					if (heroActor.mp > heroActor.maxMp)
						heroActor.mp = heroActor.maxMp;
					showStatus("使用【" + itemNames[itemId] + "】/吴邪内力值增至"
							+ heroActor.mp, 1, 17, true);
					if (partnerJoined) {
						gain = partner.maxMp * itemTable[itemId][2] / 100;
						if (gain < itemTable[itemId][3]) {
							gain = itemTable[itemId][3];
						}
						partner.mp += gain;
						if (partner.mp > partner.maxMp)
							partner.mp = partner.maxMp;
						showStatus("小胖内力值增至" + partner.mp, 1, 17, true);
					}
				}
				else if (itemTable[itemId][1] == 5) {
					actor.hp = actor.maxHp;
					actor.mp = actor.maxMp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[itemId] + "】/生命值、内力值加满",
								1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[itemId] + "】/生命值、内力值加满", 1,
								17, true);
				}

			}
			else if (itemTable[itemId][0] == 5) {
				if (gameState == stateBattle) {
					int gain = fighter.maxHp * itemTable[itemId][1] / 100;
					fighter.hp += gain;
					if (fighter.hp > fighter.maxHp)
						fighter.hp = fighter.maxHp;
					fighter.damage = gain;
					prepareSkill(17, fighter, 2);
					fighter.showTimer = 0;
					gain = fighter.maxMp * itemTable[itemId][2] / 100;
					fighter.mp += gain;
					if (fighter.mp > fighter.maxMp)
						fighter.mp = fighter.maxMp;
					fighter.mpDamage = gain;
					fighter.setFrame(0);
				}
				else {
					int gain = actor.maxHp * itemTable[itemId][1] / 100;
					actor.hp += gain;
					if (actor.hp > actor.maxHp)
						actor.hp = actor.maxHp;
					gain = actor.maxMp * itemTable[itemId][2] / 100;
					actor.mp += gain;
					if (actor.mp > actor.maxMp)
						actor.mp = actor.maxMp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[itemId] + "】/生命值增至" + actor.hp
								+ "/内力值增至" + actor.mp, 1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[itemId] + "】/生命值增至" + actor.hp
								+ "/内力值增至" + actor.mp, 1, 17, true);
				}
			}
			else if (itemTable[itemId][0] == 6) {
				// 35 can only go to actorIndex 0 and 36 only to 1; the wrong holder gets a message
				// and nothing changes.
				if (itemId == 35) {
					if (actorIndex == 1) {
						showStatus("【玄木神刀】/[吴邪专用]", 1, 17, true);
						return;
					}
				}
				else if (itemId == 36) {
					if (actorIndex == 0) {
						showStatus("【镏银三节棍】/[小胖专用]", 1, 17, true);
						return;
					}
				}
				// Swapping returns the old piece to the bag. If the bag holds a single column of
				// the new id, that column is reused for the old one; otherwise one is taken off
				// and the old piece added. Either way takeFromBag is cleared so the final pass does not take
				// another.
				int oldWeapon = equipSlots[0][actorIndex];
				equipSlots[0][actorIndex] = itemId;
				if (oldWeapon != -1) {
					boolean newIdInBag = false;
					for (int k = 0; k < bagItems[0].length; k++) {
						if (bagItems[0][k] == itemId) {
							newIdInBag = true;
							break;
						}
					}
					if (!newIdInBag) {
						bagItems[0][bagIndex] = (short) oldWeapon;
					}
					else {
						bagItems[1][bagIndex]--;
						acquireItem(oldWeapon, 0);
					}
					takeFromBag = false;
				}
			}
			else if (itemTable[itemId][0] == 7) {
				int oldAccessory = accessories[actorIndex];
				accessories[actorIndex] = itemId;
				if (oldAccessory != -1) {
					boolean newIdInBag = false;
					for (int k = 0; k < bagItems[0].length; k++) {
						if (bagItems[0][k] == itemId)
							newIdInBag = true;
					}
					if (!newIdInBag) {
						bagItems[0][bagIndex] = (short) oldAccessory;
					}
					else {
						bagItems[1][bagIndex]--;
						acquireItem(oldAccessory, 0);
					}
					takeFromBag = false;
					if (actorIndex == 0)
						showStatus("吴邪卸下【" + itemNames[oldAccessory] + "】/装备【" + itemNames[itemId]
								+ "】", 1, 17, true);
					else
						showStatus("小胖卸下【" + itemNames[oldAccessory] + "】/装备【" + itemNames[itemId]
								+ "】", 1, 17, true);
				}
				else {
					if (actorIndex == 0)
						showStatus("吴邪装备【" + itemNames[itemId] + "】", 1, 17, true);
					else
						showStatus("小胖装备【" + itemNames[itemId] + "】", 1, 17, true);
				}
			}
			else if (itemTable[itemId][0] == 8) {
				if (equipSlots[0][actorIndex] == -1) {
					if (actorIndex == 0)
						showStatus("吴邪未装备武器/无法升级！", 1, 17, true);
					else
						showStatus("小胖未装备武器/无法升级！", 1, 17, true);

					return;
				}
				// An upgrade item below or equal to the current level is refused and not used up.
				if (equipSlots[1][actorIndex] >= itemTable[itemId][1]) {
					if (actorIndex == 0)
						showStatus("【玄木神刀】已升至/【玄木神刀·"
								+ qualityNames[equipSlots[2][actorIndex]]
								+ "】/无需使用【" + itemNames[itemId] + "】", 1, 17, true);
					else
						showStatus("【镏银三节棍】已升至/【镏银三节棍·"
								+ qualityNames[equipSlots[2][actorIndex]]
								+ "】/无需使用【" + itemNames[itemId] + "】", 1, 17, true);
					return;
				}
				equipSlots[1][actorIndex] = itemTable[itemId][1];
				// The level name index follows the item id: item 40 gives 1, item 42 gives 3.
				equipSlots[2][actorIndex] = itemId - 40 + 1;
				if (actorIndex == 0)
					showStatus("【玄木神刀】/成功升级至/【玄木神刀·"
							+ qualityNames[equipSlots[2][actorIndex]] + "】",
							1, 17, true);
				else
					showStatus("【镏银三节棍】/成功升级至/【镏银三节棍·"
							+ qualityNames[equipSlots[2][actorIndex]] + "】",
							1, 17, true);
			}
		}
		else if (useMode == 1) {
			if (itemTable[itemId][0] == 0) {
				return;
			}
			if (canExchange) {
				showStatus("使用#【" + itemNames[itemId] + "】#/换得#【"
						+ itemNames[itemTable[itemId][1]] + "】#", 1, 17, true);
				acquireItem(itemTable[itemId][1], 0);
			}
			else {
				showStatus("出售#【" + itemNames[itemId] + "】#/获得#"
						+ (itemTable[itemId][5] / 2) + "#钱", 1, 17, true);
				gold += itemTable[itemId][5] / 2;
			}
		}
		// Take one of itemId when takeFromBag is set, then rebuild the bag from the columns whose count is still
		// non-zero; an empty result becomes null.
		int remainingCount = 0;
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[0][i] == itemId) {
				if (takeFromBag)
					bagItems[1][i]--;
			}
			if (bagItems[1][i] != 0) {
				remainingCount++;
			}
		}
		if (remainingCount == 0) {
			bagItems = null;
			return;
		}
		short rebuilt[][];
		rebuilt = new short[2][remainingCount];
		int next = 0;
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[1][i] != 0) {
				rebuilt[0][next] = bagItems[0][i];
				rebuilt[1][next] = bagItems[1][i];
				next++;
			}
		}
		bagItems = rebuilt;
	}
   int requestedMusicId;

   void prepareSkill(int skillIndex, FightCharactor fighter, int side) {
      // Without large memory the second back buffer is dropped before loading skill graphics.
      if (XConnection.lowMemory) {
         this.offscreenImage = null;
      }

      // The skill sprite is built once and then reused by every later caller, so skillIndex only
      // matters on the first call.
      if (this.confirmPanel == null) {
         Sprite sprite = new Sprite(XConnection.loadImage("fight_skill/bin" + this.skillEffectTable[skillIndex][0]), XConnection.loadShortArray2D("/fight_skill/" + this.skillEffectTable[skillIndex][1], 0)[0], XConnection.loadShortArray2D("/fight_skill/" + this.skillEffectTable[skillIndex][1], 1), XConnection.loadShortArray2D("/fight_skill/" + this.skillEffectTable[skillIndex][1], 2));
         fighter.effect = sprite;
         this.activeEffect = sprite;
         this.confirmPanel = sprite;
      } else {
         fighter.effect = this.confirmPanel;
      }

      // The shared sprite is rewound to frame 0 so each use starts the effect from the beginning.
      this.confirmPanel.setFrame(0);
      fighter.effectPlacement = side;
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
      if (this.gameState == stateOptions) {
         this.volumeStep = 0;
      } else if (this.gameState == stateMap) {
         if (this.heroActor != null && (this.suspended || !this.actionPending)) {
            this.heroActor.onKeyRelease();
         }

         this.boardScrollBoost = 0;
      } else if (this.gameState == stateHelpPages || this.gameState == stateAbout || this.gameState == stateGameMenu) {
         this.textScrollStep = 0;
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
      if (this.gameLoopRunning) {
         this.suspended = true;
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
         if (this.playingMusicId != -1) {
            this.stopMusic();
         }

         if (this.midiPlayer == null) {
            this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + musicId + ".mid"), "audio/midi");
            this.midiPlayer.realize();
            this.midiPlayer.setLoopCount(-1);
            VolumeControl volumeControl = (VolumeControl)this.midiPlayer.getControl("VolumeControl");
            // The track starts at level 0; updateMusic raises it to the stored volume right after
            // this call.
            volumeControl.setLevel(0);
            // The requested track id is kept so updateMusic can record it as the track now
            // playing.
            this.requestedMusicId = musicId;
            this.midiPlayer.start();
         }
      } catch (Exception ex) {
         System.out.println("playSoundErro:" + ex.toString());
      }

   }

   private final void stopMusic() {
      try {
         if (this.midiPlayer != null) {
            this.midiPlayer.stop();
            this.midiPlayer.close();
            this.midiPlayer = null;
            // playingMusicId of -1 means no track is playing, which makes updateMusic start one on
            // the next pass.
            this.playingMusicId = -1;
         }
      } catch (MediaException ex) {
         ex.printStackTrace();
      }

   }

   void updateMusic() {
      try {
         if (this.paused && (this.fadeTargetState == stateMap && this.nextMap != -1 && this.currentMap != this.nextMap || this.soundPromptPage)) {
            this.stopMusic();
            return;
         }

         if (this.isShowingLogo || this.logoSoundPrompt || this.animatedLogoPage || !this.gameLoopRunning || this.suspended || this.volume == 0 || this.gameState == stateLoading || this.mapLoading || this.gameState == statePurchase || this.gameState == stateShopList && this.shopReturnState == statePurchase) {
            this.stopMusic();
            return;
         }

         // While paused, a state whose track differs from the paused-from state leaves the music
         // untouched instead of switching.
         if (this.paused && this.mapStateToSound(this.gameState) != this.mapStateToSound(this.fadeTargetState)) {
            return;
         }

         int musicId = this.mapStateToSound(this.gameState);
         // A track starts when the wanted id changes, or when no player exists even if the id is
         // the same.
         if (this.playingMusicId != musicId && musicId != -1 || this.midiPlayer == null) {
            if (!this.musicStarted) {
               this.playMusic(musicId);
            }

            // musicStarted suppresses exactly one start attempt and is then cleared.
            this.musicStarted = false;
            if (this.midiPlayer != null) {
               VolumeControl volumeControl = (VolumeControl)this.midiPlayer.getControl("VolumeControl");
               volumeControl.setLevel(this.volume);
               this.playingMusicId = this.requestedMusicId;
            }
         }
      } catch (Exception ex) {
      }

   }

   // Maps a game state to the music track played in it.
   int mapStateToSound(int state) {
      int musicId;
      if (state == stateTitleMenu) {
         musicId = 8;
      } else if (state == stateActionFight) {
         musicId = 7;
      } else if (state != stateMap && state != stateTalk && state != stateEnding && state != stateGameMenu) {
         if (state != stateBattle && state != stateBattleItems) {
            if (state != stateDefeat && state != stateEnding) {
               if (state == stateShopList) {
                  musicId = this.mapStateToSound(this.shopReturnState);
               } else if (state == statePurchase) {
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
            // Example: fight 2 (comboCount, its battleTable row) selects track 3.
            musicId = this.comboCount + 1;
         }
      } else if (XConnection.flagL) {
         musicId = 0;
      } else {
         musicId = this.mapIndexTable[this.currentMap][3];
      }

      return musicId;
   }
}
