/*
 * Runs a side-view tile puzzle game on a 128x128 layout, with splash logos, a main menu, story
 * pages, three levels, pause and help screens, and a five-entry score list kept in a record store.
 * The constructor creates the actor records, reads saved scores and the sound flag, loads the
 * splash images and starts the tick thread. During play, tileMap is the shared grid: the player,
 * enemy, spider, mover and flower updates inside the draw helpers all read it and write occupancy
 * and hazard codes into it, while boxes and the player are tracked only by coordinates. keyPressed
 * sets lastKey and keyHeld and starts single actions, and the per-paint code carries each move
 * through four paints per cell. Before a screen can draw, its level must be set up with loadLevel
 * and its images loaded by loadScreenImages after the state change.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Whole game on one FullCanvas. A background thread calls repaint() every sleepMs. paint() both
 * draws and advances the game, so most game rules live in the draw* methods and run once per
 * paint. Reordering draw calls changes behaviour, not just layering.
 */
public class GameCanvas extends FullCanvas
  implements Runnable
{
   MIDlet midlet;
   /**
    * Key values as they look after mapKey. Arrow directions and fire arrive as MIDP game actions
    * (1 up, 6 down, 2 left, 5 right, 8 fire). Digits, star, pound and the soft keys keep their raw
    * codes. That is why movement checks test both forms, e.g. KEY_UP and KEY_NUM2 for up.
    */
   static final int KEY_UP = 1;
   static final int KEY_DOWN = 6;
   static final int KEY_LEFT = 2;
   static final int KEY_RIGHT = 5;
   static final int KEY_FIRE = 8;
   /**
    * Negative raw soft-key codes; mapKey passes them through without calling getGameAction, so
    * keyPressed compares them directly.
    */
   static final int KEY_SOFT_LEFT = -6;
   static final int KEY_SOFT_RIGHT = -7;
   static final int KEY_STAR = 42;
   static final int KEY_POUND = 35;
   /**
    * Same values as the MIDP Canvas digit key codes, the character codes of '0' to '9'; mapKey
    * keeps the whole 48..57 range raw, so digits never turn into game actions.
    */
   static final int KEY_NUM0 = 48;
   static final int KEY_NUM1 = 49;
   static final int KEY_NUM2 = 50;
   static final int KEY_NUM3 = 51;
   static final int KEY_NUM4 = 52;
   static final int KEY_NUM5 = 53;
   static final int KEY_NUM6 = 54;
   static final int KEY_NUM7 = 55;
   static final int KEY_NUM8 = 56;
   static final int KEY_NUM9 = 57;
   /**
    * Current screen. paint and keyPressed both switch on it, and loadScreenImages reads it to
    * decide which images to load or release, so assign the new state before calling
    * loadScreenImages. Starting at STATE_LOGO is what makes the constructor's loadScreenImages
    * call load only the splash images.
    */
   int state = STATE_LOGO;
   static final int STATE_LOGO = 100;
   static final int STATE_MENU = 102;
   static final int STATE_GAME = 103;
   static final int STATE_SOUND = 104;
   static final int STATE_INFO_MENU = 105;
   static final int STATE_RANKING = 106;
   static final int STATE_HELP = 107;
   static final int STATE_PAUSE_MENU = 108;
   static final int STATE_PAUSED = 109;
   static final int STATE_WIN = 110;
   static final int STATE_LOSE = 111;
   static final int STATE_CREDITS = 112;
   static final int STATE_MAP_VIEW = 113;
   static final int STATE_STORY = 114;
   static final int STATE_DIALOG = 115;
   static final int STATE_LOAD = 116;
   /**
    * Main-menu selection, kept in 0..6 by the wrap-around in keyPressed; drawMainMenu shows only
    * this one label.
    */
   int menuIndex;
   /**
    * Selected help topic 0..2; it indexes helpTexts, pageCounts and the page titles in drawHelp
    * and drawInfo.
    */
   int helpIndex;
   /**
    * Pause-menu cursor. Its range is 0..3 when the player has exactly one life and 0..4 otherwise,
    * and the same index means different actions in the two lists, so drawPauseMenu and keyPressed
    * must use the same lives test.
    */
   int optionIndex;
   /**
    * Sound setting stored as 0 or 1 and used directly as an index into the two labels in
    * drawSettings; loadSettings resets any other stored value to 0 so that index stays in range.
    */
   int soundOn;
   /**
    * Decides where the right soft key leads from the sound and info screens: true returns to the
    * main menu, false to the pause menu. The screen that opens them sets it.
    */
   boolean backToMenu = true;

   /**
    * Three splash images shown in turn by drawLogo, loaded as logo0..logo2 and set to null once
    * the menu starts.
    */
   Image[] logoImages = new Image[3];

   /**
    * Loaded from duihua0 and duihua1 for the menu and story screens and released when play begins;
    * drawStory takes its picture and text panel from these two sheets.
    */
   Image[] dialogImages = new Image[2];

   Image titleImage;

   Image backgroundImage;

   Image banImage;

   Image flowerImage;

   Image tileImage;

   Image softKeyImage;

   Image barImage;

   Image heroImage;

   Image friendImage;

   Image enemyImage;

   Image selectorImage;

   Image arrowImage;

   /**
    * Fixed 128x128 layout area used for every position and for culling in isVisible and
    * drawSprite; it stays 128 whatever size the canvas reports.
    */
   static int screenWidth = 128;

   static int screenHeight = 128;

   int logoIndex;

   /**
    * Time of the last logo change; drawLogo moves on once more than 2000 ms have passed since it,
    * and a key press resets it so the next logo gets its full time.
    */
   long lastTickMs;

   Thread gameThread;

   int level;

   /**
    * Top-five list of level indexes, highest first; insertScore keeps the order and saveSettings
    * stores it. scores[0] also serves as the highest level the load screen lets the player choose,
    * and 0 there means the load screen offers nothing.
    */
   int[] scores = { 0, 0, 0, 0, 0 };

   Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   /**
    * Delay between repaint requests. Because game logic runs once per paint, this sets the game
    * speed: at 100 ms it is at most about ten steps per second, fewer when paints take longer.
    */
   int sleepMs = 100;

   /**
    * Last key after mapKey. It keeps its value after release, so continuous movement checks
    * keyHeld as well, while some branches test only lastKey.
    */
   int lastKey;

   /**
    * True from keyPressed until any keyReleased; drawPlayer keeps walking or climbing only while
    * it is set.
    */
   boolean keyHeld;

   /**
    * Paint counter running 0..29 and wrapping. Animations use frameCounter % 2, % 3, % 4 and / 2 %
    * 3; 30 divides by 2 and 3 but not by 4, so the % 4 rhythm restarts early at each wrap (28,
    * then 0 two paints later).
    */
   int frameCounter;

   /**
    * First visible line on the help and credits screens; it moves in steps of five on help and
    * four on credits, so i % 5 or i % 4 gives each line's slot on the page.
    */
   int listOffset;

   /**
    * Three help topics as lines of text; drawHelp shows five lines per page and initObjects stores
    * each topic's line count in pageCounts.
    */
   String[][] helpTexts = {
   { "蝴蝶姬是天庭一位非", 
     "常漂亮的仙女，但她", 
     "却也是异常的顽皮。", 
     "时常幻想着跑到人间", 
     "去玩。终于有一天，", 
     "她乘天庭守卫不注意", 
     "的时候，从天庭偷偷", 
     "的跑到人间来玩。可", 
     "是当她到人间后，才", 
     "发现自己已经法力全", 
     "无。于是她去向人间", 
     "精灵求救，人间精灵", 
     "告诉她，必须去到魔", 
     "法密林，找回金蚕羽", 
     "衣才可以飞回天庭。", 
     "但是魔法密林也是妖", 
     "精经常出没的地方，", 
     "究竟蝴蝶姬能否成功", 
     "回到天庭，就等待着", 
     "玩家施以援手了！" },

   { "游戏中，玩家需要帮", 
     "助蝴蝶姬去魔法密林", 
     "找回金蚕羽衣，但却", 
     "不得不面对危险的妖", 
     "精。玩家需要利用一", 
     "些身边的道具，克服", 
     "重重困难，拿到金蚕", 
     "羽衣，让蝴蝶姬可以", 
     "顺利的返回天庭。" },

   { "方向键/数字键2、4、", 
     "6，8：控制主角移动", 
     "#键：切换游戏状态（", 
     "察看游戏全地图）", 
     "数字5键：使用魔法药", 
     "水 ", 
     "左软键：确认/菜单", 
     "右软键：返回/暂停 " } };

   /**
    * Line count of each help topic, copied from helpTexts by initObjects; used for the page total
    * and the paging limit.
    */
   int[] pageCounts = new int[3];

   /**
    * Screen x of map column 0 in pixels, zero or negative; every actor and tile is drawn at
    * tileSize * col + mapOffsetX. Scrolling clamps it to -2268..0, while a snap from columnOffsets
    * can set it as low as -2304.
    */
   int mapOffsetX;

   /**
    * Screen y of map row 0. The initializer gives 128 - 144 = -16, where the 6 rows of 24 px (144
    * px) end exactly at the screen bottom; scrolling keeps it within -16..32.
    */
   int mapOffsetY = this.screenHeight - 144;

   /**
    * Level grid indexed [row][col], 6 x 100, replaced by loadMap at each level start. 0 is empty;
    * other codes pick a tile in the tile sheet and drive collision. Actors also write into it (11
    * for parked movers, 12 for resting spiders, 9 for the goal), so it holds both terrain and
    * occupancy; the player and boxes are not written into it.
    */
   byte[][] tileMap = new byte[6][100];

   /**
    * The one player record; collision code compares player.col and player.row with other positions
    * directly, since the player's cell is not marked in tileMap.
    */
   Player player = new Player();

   /**
    * Four pushable blocks per level; while parked (state 0) each also marks its own cell with 11
    * so tileMap treats it as solid.
    */
   Mover[] movers = new Mover[4];

   int tileSize = 24;

   /**
    * Camera x to use when the player is placed at a column (level start or box teleport). Columns
    * 0 and 1 keep the map at the left edge, then each column shifts one more tile: column 5 gives
    * -24 * 4 = -96, so the player draws at 5 * 24 - 96 = 24 px. Columns 97..99 all give -2304.
    */
   int[] columnOffsets = { 0, 0, -24 * 1, -24 * 2, -24 * 3, -24 * 4, -24 * 5, -24 * 6, -24 * 7, -24 * 8, -24 * 9, -24 * 10, -24 * 11, -24 * 12, -24 * 13, -24 * 14, -24 * 15, -24 * 16, -24 * 17, -24 * 18, -24 * 19, -24 * 20, -24 * 21, -24 * 22, -24 * 23, -24 * 24, -24 * 25, -24 * 26, -24 * 27, -24 * 28, -24 * 29, -24 * 30, -24 * 31, -24 * 32, -24 * 33, -24 * 34, -24 * 35, -24 * 36, -24 * 37, -24 * 38, -24 * 39, -24 * 40, -24 * 41, -24 * 42, -24 * 43, -24 * 44, -24 * 45, -24 * 46, -24 * 47, -24 * 48, -24 * 49, -24 * 50, -24 * 51, -24 * 52, -24 * 53, -24 * 54, -24 * 55, -24 * 56, -24 * 57, -24 * 58, -24 * 59, -24 * 60, -24 * 61, -24 * 62, -24 * 63, -24 * 64, -24 * 65, -24 * 66, -24 * 67, -24 * 68, -24 * 69, -24 * 70, -24 * 71, -24 * 72, -24 * 73, -24 * 74, -24 * 75, -24 * 76, -24 * 77, -24 * 78, -24 * 79, -24 * 80, -24 * 81, -24 * 82, -24 * 83, -24 * 84, -24 * 85, -24 * 86, -24 * 87, -24 * 88, -24 * 89, -24 * 90, -24 * 91, -24 * 92, -24 * 93, -24 * 94, -24 * 95, -24 * 96, -24 * 96, -24 * 96 };

   /**
    * Camera y for a player placed in each of the six rows: rows 0-1 use 32, row 2 uses 8, and rows
    * 3-5 use -16, the lowest position, where the map's bottom edge meets the screen bottom.
    */
   int[] rowOffsets = { 32, 32, 8, -16, -16, -16 };

   /**
    * Current goal cell. It starts from goalPositions, and drawMap's falling pass increments
    * goalRow when the 9 tile drops, so the pickup test follows the item.
    */
   int goalCol;

   int goalRow;

   /**
    * Set once the player stands on the goal cell; the exit ends the level only after this, and
    * drawHud shows an icon for it.
    */
   boolean goalReached;

   /**
    * Exit cell of the level; drawMap draws its tile separately, because the exit is not stored in
    * tileMap.
    */
   int exitCol;

   int exitRow;

   /**
    * Start cell {col, row} for each level. Every per-level table here has three entries, so level
    * must stay in 0..2.
    */
   byte[][] playerStarts = { { 0, 4 }, { 0, 4 }, { 0, 4 } };

   /**
    * Goal start {col, row} per level; loadLevel writes code 9 there.
    */
   byte[][] goalPositions = { { 8, 0 }, { 10, 1 }, { 6, 3 } };

   byte[][] exitPositions = { { 98, 1 }, { 98, 2 }, { 91, 2 } };

   /**
    * Per level, four movers as {col, row, state}; state 0 places a parked mover and marks its
    * cell, while -1 (level 2's last entry) keeps that mover out of play, since drawMovers neither
    * draws nor moves it.
    */
   byte[][][] moverStarts = { 
	{ {30,	2,	0}, 
	{67,	1,	0}, 
	{67,	2,	0}, 
	{67,	3,	0} }, 
	{ {26,	2,	0}, 
	{71,	4,	0}, 
	{74,	4,	0}, 
	{94,	2,	0} }, 
	{ {80,	4,	0}, 
	{82,	4,	0}, 
	{80,	3,	0}, 
	{0,	0,	-1} } };

   /**
    * Per level, six enemies as {col, row, state, spriteRow}. spriteRow picks the 17-px row in the
    * enemy sheet; in level 2 it is 1, which also makes drawEnemies bring a fallen enemy back after
    * 40 paints.
    */
   byte[][][] enemyStarts = { 
	{ {18,	4,	0,	0}, 
	{33,	4,	0,	0}, 
	{45,	4,	0,	0}, 
	{64,	4,	0,	0}, 
	{90,	4,	0,	0}, 
	{97,	4,	0,	0} }, 
	{ {18,	4,	0,	0}, 
	{33,	4,	0,	0}, 
	{39,	4,	0,	0}, 
	{64,	4,	0,	0}, 
	{88,	4,	0,	0}, 
	{94,	4,	0,	0} }, 
	{ {16,	4,	0,	1}, 
	{33,	4,	0,	1}, 
	{47,	4,	0,	1}, 
	{64,	4,	0,	1}, 
	{83,	4,	0,	1}, 
	{85,	4,	0,	1} } };

   /**
    * Per level, four boxes as {col, row, kind}. Boxes with equal kind are linked, and each level
    * here holds two kind-0 and two kind-1 boxes, so each box has exactly one partner to teleport
    * to.
    */
   byte[][][] boxStarts = { 
	{ {21,	4,	0}, 
	{26,	4,	0}, 
	{35,	4,	1}, 
	{36,	0,	1} }, 
	{ {16,	4,	0}, 
	{24,	0,	0}, 
	{95,	0,	1}, 
	{96,	4,	1} }, 
	{ {40,	4,	0}, 
	{43,	4,	0}, 
	{92,	2,	1}, 
	{96,	4,	1} } };

   /**
    * Companion {col, row, talking, facing}; the same for every level.
    */
   byte[][] friendStarts = { 
	{0,	3,	0,	0}, 
	{0,	3,	0,	0}, 
	{0,	3,	0,	0} };

   /**
    * Per level, eight spiders as {col, row, state, spriteRow}; state -1 keeps an entry inactive.
    * Entries 0..3 use sprite value 0 and entries 4..7 use 2; drawFlowers only lets a flower take
    * spiders from index 4 up with sprite value 2.
    */
   byte[][][] spiderStarts = { 
	{ {79,	3,	0,	0}, 
	{0,	0,	-1,	0}, 
	{0,	0,	-1,	0}, 
	{0,	0,	-1,	0}, 
	{13,	3,	0,	2}, 
	{48,	3,	0,	2}, 
	{73,	3,	0,	2}, 
	{0,	0,	-1,	2} }, 
	{ {26,	0,	0,	0}, 
	{71,	2,	0,	0}, 
	{0,	0,	-1,	0}, 
	{0,	0,	-1,	0}, 
	{13,	3,	0,	2}, 
	{51,	3,	0,	2}, 
	{82,	3,	0,	2}, 
	{88,	3,	0,	2} }, 
	{ {9,	1,	0,	0}, 
	{11,	1,	0,	0}, 
	{34,	1,	0,	0}, 
	{97,	1,	0,	0}, 
	{13,	3,	0,	2}, 
	{53,	3,	0,	2}, 
	{73,	3,	0,	2}, 
	{0,	0,	-1,	2} } };

   /**
    * Per level, four flowers as {col, row, mode}; mode 1 starts a flower in its active cycle and
    * mode 0 in the still pose that drawFlowers switches to mode 4 once the player steps into its
    * cell.
    */
   int[][][] flowerStarts = { 
	{ { 15,	4,	1},
	  { 50,	4,	1},
	  { 75,	4,	1},
	  { 97,	1,	0} },
	{ { 15,	4,	1},
	  { 53,	4,	1},
	  { 84,	4,	1},
	  { 90,	4,	1} },
	{ { 15,	4,	1},
	  { 55,	4,	1},
	  { 75,	4,	1},
	  { 95,	0,  0} } };
   
   /**
    * -1 when idle. Code that clears a cell sets it to 0 along with hitCol and hitRow;
    * drawHitEffect then shows two frames there and sets it back to -1.
    */
   int hitEffectFrame = -1;

   int hitCol;

   int hitRow;

   Enemy[] enemies = new Enemy[6];

   Box[] boxes = new Box[4];

   /**
    * Shared timer for the planted hazard, -1 when none is running. Firing sets it to 0 and is
    * refused unless it is -1; drawMap grows the planted cell through 15, 16, 17 and -1 while it is
    * 0, counts it up to 25 while the cell is -1, then runs the cycle back and sets it to -1 again.
    */
   int spikeTimer = -1;

   /**
    * Paints spent on the win or lose screen; both move on at 20.
    */
   int stateTimer = 0;

   /**
    * Camera saved when map view opens and restored when it closes, so panning doesn't move the
    * play view.
    */
   int savedOffsetX;

   int savedOffsetY;

   Flower[] flowers = new Flower[4];

   /**
    * Story page 0..7. Even pages draw one portrait with text at x 40, odd pages the other portrait
    * with text at x 6; reaching 8 starts level 0.
    */
   int storyIndex = 0;

   /**
    * Eight story pages of short lines; drawStory scrolls the longer pages through a 40-px window.
    */
   String[][] storyTexts = { { "小精灵，我从", 
                               "天庭跑出来玩", 
                               "，但现在已经", 
                               "没有法力回去", 
                               "了。你可不可", 
                               "以帮帮我？" }, 
                             { "我知道有个方", 
                               "法能帮你回去", 
                               "。但却是非常", 
                               "的危险。" }, 
                             { "什么方法，快", 
                               "说，快说……" }, 
                             { "在魔法密林里", 
                               "有件金蚕羽衣", 
                               "。只要你能拿", 
                               "到就能恢复法", 
                               "力。但那里有", 
                               "危险的食人花", 
                               "以及很多的可", 
                               "怕的妖怪。我", 
                               "怕你去会遇到", 
                               "危险。" }, 
                             { "食人花？妖怪", 
                               "比天兵天将还", 
                               "厉害吗？我要", 
                               "去看看！" }, 
                             { "它们没有天兵", 
                               "天将厉害，但", 
                               "你现在已经没", 
                               "有了法力。" }, 
                             { "魔法密林到底", 
                               "在哪里啊？" }, 
                             { "你真的要去？", 
                               "那我送你去吧", 
                               "！我这里有1", 
                               "种魔法药水，", 
                               "可以送给你，", 
                               "到了那也许你", 
                               "还能派上用场", 
                               "……" }};

   /**
    * The companion: it stops the player from walking into its cell, and firing while facing it
    * from one row below opens the level's hint dialog.
    */
   Companion friend = new Companion();

   /**
    * Eight spider slots, filled per level from spiderStarts.
    */
   Spider[] spiders = new Spider[8];

   /**
    * Time budget per level in paints. drawHud subtracts one per STATE_GAME paint, so 4800 is about
    * eight minutes at 100 ms per paint, longer when paints come slower.
    */
   int[] levelTimes = { 4800, 4800, 4800 };

   /**
    * Paints left on the level clock; loadLevel refills it, and reaching 0 costs a life.
    */
   int timeLeft;

   /**
    * Step of the 12-step menu intro, 0..12; menu keys are ignored until it passes 11.
    */
   int menuRevealIndex;

   /**
    * Grid size used by loadMap and for bounds; with 6 x 100 each level takes 600 bytes in map.dat.
    */
   int mapWidth = 100;

   int mapHeight = 6;

   /**
    * Vertical text offset on the story screen; 45 puts the first line below the visible window,
    * then most pages scroll it up one pixel per paint.
    */
   int storyScroll = 0;

   int canvasWidth = 128;

   int canvasHeight = 128;

   /**
    * 0 until drawPause has drawn the game scene once beneath its label; setting it back to 0 on
    * each pause makes the frozen scene redraw once. That one drawPlaying call also advances every
    * actor by one step.
    */
   int pauseDrawn = 0;

   /**
    * Order matters: initObjects creates the actor records before anything reads them, loadSettings
    * fills scores and soundOn before any screen shows them, and loadScreenImages runs while state
    * is still STATE_LOGO so only the splash images load. The tick thread starts last, after
    * lastTickMs is set, so the first logo gets its full two seconds.
    */
   public GameCanvas(GameMIDlet midlet)
   {
      this.canvasWidth = getWidth();this.canvasHeight = getHeight();
      initObjects();
      loadSettings();
      this.midlet = midlet;
      loadScreenImages();
      this.lastTickMs = System.currentTimeMillis();
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Fills the fixed-size actor arrays with blank records that loadLevel later overwrites field by
    * field, and caches each help topic's line count. It must run before loadLevel or any draw
    * method, since they index these arrays without null checks.
    */
   void initObjects()
   {
      for (int i = 0; i < this.movers.length; i++) {
         this.movers[i] = new Mover();
      }
      for (int i = 0; i < this.pageCounts.length; i++) {
         this.pageCounts[i] = this.helpTexts[i].length;
      }
      for (int i = 0; i < this.enemies.length; i++) {
         this.enemies[i] = new Enemy();
      }
      for (int i = 0; i < this.boxes.length; i++) {
         this.boxes[i] = new Box();
      }
      for (int i = 0; i < this.spiders.length; i++) {
         this.spiders[i] = new Spider();
      }
      for (int i = 0; i < this.flowers.length; i++) {
         this.flowers[i] = new Flower();
      }
   }

   /**
    * Draws movers and advances sliding ones one whole cell per paint. A sliding mover first drops
    * while the cell below is empty, otherwise steps in its direction (col + 1 for dir 1, col - 1
    * for dir 3) until the edge or a non-empty cell stops it, where it parks again and re-marks its
    * cell with 11. Movers in any other state, such as -1, are skipped.
    */
   void drawMovers(Graphics g)
   {
      for (int i = 0; i < this.movers.length; i++) {
         switch (this.movers[i].state) {
         // Parked mover: drawn from the tile sheet at (24, 48), the same picture drawMap gives
         // code 11.
         case 0:
            drawSprite(g, this.tileImage, 
              this.tileSize * this.movers[i].col + this.mapOffsetX, 
              this.tileSize * this.movers[i].row + this.mapOffsetY, 
              this.tileSize, this.tileSize * 2, this.tileSize, this.tileSize);
            break;
         case 1:
            if (this.movers[i].dir == 3) {
               // The cell below is read without a bounds check, so the map must keep a non-empty
               // cell under every path a mover can take.
               if (this.tileMap[(this.movers[i].row + 1)][this.movers[i].col] == 0) {
                  this.movers[i].row += 1;
               } else if ((this.movers[i].col < 1) || (this.tileMap[this.movers[i].row][(this.movers[i].col - 1)] != 0)) {
                  this.movers[i].state = 0;
                  this.tileMap[this.movers[i].row][this.movers[i].col] = 11;
               } else {
                  this.movers[i].col -= 1;
               }
            } else if (this.movers[i].dir == 1) {
               if (this.tileMap[(this.movers[i].row + 1)][this.movers[i].col] == 0) {
                  this.movers[i].row += 1;
               } else if ((this.movers[i].col + 1 > this.mapWidth - 1) || (this.tileMap[this.movers[i].row][(this.movers[i].col + 1)] != 0)) {
                  if ((this.level == 10) && (this.movers[i].col == this.mapWidth - 1) && (this.movers[i].row == 5)) {
                     this.movers[i].dir = 3;
                     this.movers[i].col -= 1;
                  } else {
                     this.movers[i].state = 0;
                     this.tileMap[this.movers[i].row][this.movers[i].col] = 11;
                  }
               }
               else {
                  this.movers[i].col += 1;
               }
            }
            // A mover that ends its step on a box cell is teleported: the search walks the other
            // three boxes in ring order j+1..j+3 (mod 4), takes the first of the same kind whose
            // cell is empty, and places the mover one column past it in its travel direction. E.g.
            // entering box 1 checks boxes 2, 3 and 0.
            for (int j = 0; j < this.boxes.length; j++) {
               if ((this.boxes[j].kind != -1) && (this.movers[i].row == this.boxes[j].row) && (this.movers[i].col == this.boxes[j].col))
               {
                  // teleport to the next free box of the same kind
                  for (int k = j + 1; k <= j + 3; k++) {
                     if ((this.boxes[(k % 4)].kind == this.boxes[j].kind) && 
                       (this.tileMap[this.boxes[(k % 4)].row][this.boxes[(k % 4)].col] == 0))
                     {
                        if (this.movers[i].dir == 1)
                           this.movers[i].col = (this.boxes[(k % 4)].col + 1);
                        else if (this.movers[i].dir == 3)
                           this.movers[i].col = (this.boxes[(k % 4)].col - 1);
                        this.movers[i].row = this.boxes[(k % 4)].row;
                        break;
                     }
                  }
                  // Only the first matching box is handled; if no partner qualifies, the mover
                  // stays on the box cell for this paint.
                  break;
               }
            }
            drawSprite(g, this.tileImage, 
              this.tileSize * this.movers[i].col + this.mapOffsetX, 
              this.tileSize * this.movers[i].row + this.mapOffsetY, 
              this.tileSize, this.tileSize * 2, this.tileSize, this.tileSize);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Rebuilds the level selected by this.level from the per-level tables, so callers set level
    * first. It is also how a lost life restarts the level: lives and scores are not touched, while
    * the clock, grid, actors, camera, goal and exit return to their starting values.
    */
   void loadLevel()
   {
      this.timeLeft = this.levelTimes[this.level];
      // A new array each time, so cells cleared or moved during the previous attempt are
      // discarded.
      this.tileMap = loadMap("map", this.level, this.mapHeight, this.mapWidth);
      for (int i = 0; i < this.movers.length; i++) {
         this.movers[i].col = this.moverStarts[this.level][i][0];
         this.movers[i].row = this.moverStarts[this.level][i][1];
         this.movers[i].state = this.moverStarts[this.level][i][2];
         // Parked movers mark their cell with 11 in the fresh grid; state -1 movers leave it
         // untouched.
         if (this.movers[i].state == 0) {
            this.tileMap[this.movers[i].row][this.movers[i].col] = 11;
         }
      }
      // Spiders are not marked here; drawSpiders writes 12 into each resting spider's cell on its
      // first paint.
      for (int i = 0; i < this.spiders.length; i++) {
         this.spiders[i].frame = 0;
         this.spiders[i].col = this.spiderStarts[this.level][i][0];
         this.spiders[i].row = this.spiderStarts[this.level][i][1];
         this.spiders[i].state = this.spiderStarts[this.level][i][2];
         this.spiders[i].spriteRow = this.spiderStarts[this.level][i][3];
      }
      this.spikeTimer = -1;
      this.player.dir = 1;
      this.player.frame = 0;
      // State 3 plays the appear animation; most keys need state 0, so input waits until it ends.
      this.player.state = 3;
      this.player.col = this.playerStarts[this.level][0];
      this.player.row = this.playerStarts[this.level][1];
      // The camera snaps to the start cell through the offset tables rather than scrolling there.
      this.mapOffsetX = this.columnOffsets[this.player.col];
      this.mapOffsetY = this.rowOffsets[this.player.row];
      this.friend.col = this.friendStarts[this.level][0];
      this.friend.row = this.friendStarts[this.level][1];
      this.friend.talking = this.friendStarts[this.level][2];
      this.friend.facing = this.friendStarts[this.level][3];
      for (int i = 0; i < this.enemies.length; i++) {
         this.enemies[i].col = this.enemyStarts[this.level][i][0];
         this.enemies[i].row = this.enemyStarts[this.level][i][1];
         this.enemies[i].state = this.enemyStarts[this.level][i][2];
         this.enemies[i].spriteRow = this.enemyStarts[this.level][i][3];
         this.enemies[i].dir = 0;
         this.enemies[i].frame = 0;
      }
      for (int i = 0; i < this.boxes.length; i++) {
         this.boxes[i].col = this.boxStarts[this.level][i][0];
         this.boxes[i].row = this.boxStarts[this.level][i][1];
         this.boxes[i].kind = this.boxStarts[this.level][i][2];
      }
      this.goalCol = this.goalPositions[this.level][0];
      this.goalRow = this.goalPositions[this.level][1];
      // The goal is written into the grid as code 9, so drawMap draws it and its falling pass can
      // drop it.
      this.tileMap[this.goalRow][this.goalCol] = 9;
      this.goalReached = false;
      this.exitCol = this.exitPositions[this.level][0];
      this.exitRow = this.exitPositions[this.level][1];
      for (int i = 0; i < this.flowers.length; i++) {
         this.flowers[i].col = this.flowerStarts[this.level][i][0];
         this.flowers[i].row = this.flowerStarts[this.level][i][1];
         this.flowers[i].mode = this.flowerStarts[this.level][i][2];
         this.flowers[i].frame = 0;
         this.flowers[i].facing = 0;
      }
   }

   /**
    * Copies length bytes, starting offset bytes into a JAR resource, into targetArray from index
    * 0. An IOException, such as the EOFException readFully throws on a short file, is swallowed
    * and the array keeps whatever it held before, zeros for a new array.
    */
   protected void readResource(String path, byte[] targetArray, int offset, int length)
   {
      try {
         DataInputStream loader = new DataInputStream(getClass().getResourceAsStream(path));
         loader.skipBytes(offset);
         loader.readFully(targetArray, 0, length);
         loader.close();
      } catch (IOException e) {
      }
   }

   /**
    * Map files hold every level back to back, each numRows * numCols bytes in row-major order.
    * With 6 x 100, level 2 reads bytes 1200..1799, and cell [1][3] comes from rawBytes[1 * 100 +
    * 3] = rawBytes[103].
    */
   byte[][] loadMap(String baseName, int levelNum, int numRows, int numCols)
   {
      byte[] rawBytes = new byte[numRows * numCols];
      readResource(
        "/dat/" + baseName + ".dat", 
        rawBytes, 
        levelNum * numRows * numCols, 
        rawBytes.length);
      byte[][] map = new byte[numRows][numCols];
      for (int y = 0; y < numRows; y++) {
         for (int x = 0; x < numCols; x++) {
            map[y][x] = rawBytes[(y * numCols + x)];
         }
      }
      return map;
   }

   void onResume() {
   }

   void onPause() {
   }

   /**
    * Reads record 1 of the "sd" store: five score ints, then the sound flag, in the order
    * saveSettings writes them. Any exception is swallowed, including the one openRecordStore
    * raises when the store doesn't exist yet on a first run, so the defaults stay; a failure
    * halfway leaves the values read before it.
    */
   void loadSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("sd", false);
         ByteArrayInputStream input = new ByteArrayInputStream(
           store.getRecord(1));
         DataInputStream dataInput = new DataInputStream(input);
         this.scores[0] = dataInput.readInt();
         this.scores[1] = dataInput.readInt();
         this.scores[2] = dataInput.readInt();
         this.scores[3] = dataInput.readInt();
         this.scores[4] = dataInput.readInt();
         this.soundOn = dataInput.readInt();
         // soundOn indexes a two-entry array in drawSettings, so any other value is forced to 0.
         if ((this.soundOn != 0) && (this.soundOn != 1)) {
            this.soundOn = 0;
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Writes the same six ints loadSettings reads. If the store exists, record 1 is overwritten;
    * otherwise the store is created and the record added, and the first record added to a new
    * store gets ID 1, so both paths leave the data where loadSettings looks. Errors are swallowed.
    */
   void saveSettings() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(output);
         dataOutput.writeInt(this.scores[0]);
         dataOutput.writeInt(this.scores[1]);
         dataOutput.writeInt(this.scores[2]);
         dataOutput.writeInt(this.scores[3]);
         dataOutput.writeInt(this.scores[4]);
         dataOutput.writeInt(this.soundOn);
         byte[] storedData = output.toByteArray();
         if (hasSaveRecord()) {
            RecordStore store = RecordStore.openRecordStore("sd", false);
            store.setRecord(1, storedData, 0, storedData.length);
            store.closeRecordStore();
         } else {
            RecordStore store = RecordStore.openRecordStore("sd", true);
            store.addRecord(storedData, 0, storedData.length);
            store.closeRecordStore();
         }
      } catch (Exception e) {}
   }

   /**
    * True when the "sd" store can be opened; it does not check that record 1 exists.
    */
   boolean hasSaveRecord() {
      boolean exists = false;
      try {
         RecordStore store = RecordStore.openRecordStore("sd", false);
         exists = true;
         store.closeRecordStore();
      } catch (RecordStoreNotFoundException e) {
         exists = false;
      } catch (Exception e) {
         exists = false;
      }
      return exists;
   }

   /**
    * Puts the current level into the descending top-five list at the first slot it equals or
    * beats, shifting the rest down and dropping the last. E.g. {2,1,1,0,0} with level 1: slot 1
    * matches and the list becomes {2,1,1,1,0}. A level below all five is not stored; the list is
    * saved either way.
    */
   void insertScore() {
      for (int i = 0; i < 5; i++) {
         if (this.level >= this.scores[i]) {
            for (int j = 4; j > i; j--) {
               this.scores[j] = this.scores[(j - 1)];
            }
            this.scores[i] = this.level;
            break;
         }
      }
      saveSettings();
   }

   /**
    * Loads /images/<name>.png only when existing is null, so calling it again on each screen
    * change reuses images still held. On IOException the result stays null, and drawImageAt and
    * drawRegion skip null images.
    */
   Image loadImage(Image existing, String name)
   {
      if (existing == null) {
         try {
            existing = Image.createImage("/images/" + name + ".png");
         } catch (IOException e) {
         }
      }
      return existing;
   }

   /**
    * Keeps only one screen's image set in memory. Menu and pause-menu states release the in-game
    * sheets and load the menu set; STATE_GAME releases the title, banner, arrow and dialog images
    * and loads the game set. friendImage and softKeyImage are loaded with the menu and not
    * released here, since both kinds of screen draw them. Other states keep what is loaded, which
    * is why help, ranking and load screens reached from the menu still have menu images.
    */
   void loadScreenImages() {
      switch (this.state) {
      case STATE_LOGO:
         for (int i = 0; i < this.logoImages.length; i++) {
            this.logoImages[i] = loadImage(this.logoImages[i], "logo" + i);
         }
         break;
      case STATE_MENU:
      case STATE_PAUSE_MENU:
         // Releasing these lets the System.gc call in run reclaim the game sheets while menus are
         // shown.
         this.barImage = null;
         this.flowerImage = null;
         this.tileImage = null;
         this.heroImage = null;
         this.enemyImage = null;
         this.selectorImage = null;
         this.backgroundImage = null;
         for (int i = 0; i < this.dialogImages.length; i++) {
            this.dialogImages[i] = loadImage(this.dialogImages[i], "duihua" + 
              i);
         }
         this.titleImage = loadImage(this.titleImage, "logo2");
         this.banImage = loadImage(this.banImage, "ban");
         this.arrowImage = loadImage(this.arrowImage, "arrow");
         this.friendImage = loadImage(this.friendImage, "frend");
         this.softKeyImage = loadImage(this.softKeyImage, "softkey");

         break;
      // The game images are loaded again from the JAR each time play resumes from the pause menu,
      // since that menu released them.
      case STATE_GAME:
         for (int i = 0; i < this.dialogImages.length; i++) {
            this.dialogImages[i] = null;
         }
         this.titleImage = null;
         this.banImage = null;
         this.arrowImage = null;
         this.backgroundImage = loadImage(this.backgroundImage, "gamebg");
         this.barImage = loadImage(this.barImage, "bar");
         this.flowerImage = loadImage(this.flowerImage, "hua");
         this.tileImage = loadImage(this.tileImage, "map");
         this.heroImage = loadImage(this.heroImage, "hero");
         this.enemyImage = loadImage(this.enemyImage, "enemy");
         this.selectorImage = loadImage(this.selectorImage, "arror");
         break;
      default:
         break;
      }
   }

   /**
    * Each call is one game tick: it advances frameCounter, runs the current screen's draw method,
    * which may itself change state, then draws the soft-key icons for whatever state is current
    * after that.
    */
   protected void paint(Graphics g)
   {
      this.frameCounter += 1;
      if (this.frameCounter == 30) {
         this.frameCounter = 0;
      }
      switch (this.state) {
      case STATE_LOGO:
         drawLogo(g);
         break;
      case STATE_MENU:
         drawMainMenu(g);
         break;
      case STATE_GAME:
      case STATE_DIALOG:
         drawPlaying(g);
         break;
      case STATE_SOUND:
         drawSettings(g);
         break;
      case STATE_INFO_MENU:
         drawInfo(g);
         break;
      case STATE_RANKING:
         drawRanking(g);
         break;
      case STATE_HELP:
         drawHelp(g);
         break;
      case STATE_PAUSE_MENU:
         drawPauseMenu(g);
         break;
      case STATE_PAUSED:
         drawPause(g);
         break;
      case STATE_WIN:
         drawWin(g);
         break;
      case STATE_LOSE:
         drawLose(g);
         break;
      case STATE_CREDITS:
         drawCredits(g);
         break;
      case STATE_MAP_VIEW:
         drawMapView(g);
         break;
      case STATE_STORY:
         drawStory(g);
         break;
      case STATE_LOAD:
         drawLoad(g);
         break;
      default:
         break;
      }

      drawSoftKeys(g);
   }

   /**
    * While a direction is held, each paint pans the camera one tile within the same limits as
    * normal scrolling. The scene is drawn with drawMap before drawSpiders, the reverse of
    * drawPlaying, and the actor draw methods still run their update code; only the checks gated on
    * STATE_GAME (clock, hazard cycle, standing deaths, starting falls) pause.
    */
   void drawMapView(Graphics g)
   {
      if (this.keyHeld) {
         switch (this.lastKey) {
         case KEY_RIGHT:
         case KEY_NUM6:
            this.mapOffsetX -= this.tileSize;
            if (this.mapOffsetX <= -2268) {
               this.mapOffsetX = -2268;
            }
            break;
         case KEY_LEFT:
         case KEY_NUM4:
            this.mapOffsetX += this.tileSize;
            if (this.mapOffsetX >= 0) {
               this.mapOffsetX = 0;
            }
            break;
         case KEY_UP:
         case KEY_NUM2:
            this.mapOffsetY += this.tileSize;
            if (this.mapOffsetY >= 32) {
               this.mapOffsetY = 32;
            }
            break;
         case KEY_DOWN:
         case KEY_NUM8:
            this.mapOffsetY -= this.tileSize;
            if (this.mapOffsetY <= -16) {
               this.mapOffsetY = -16;
            }
            break;
         default:
            break;
         }
      }
      drawBackground(g);
      drawBlocks(g);
      drawMap(g);
      drawSpiders(g);
      drawMovers(g);
      // Enemies are drawn in place instead of through drawEnemies, so they neither walk nor reach
      // the player while the map is viewed.
      for (int i = 0; i < this.enemies.length; i++) {
         if (this.enemies[i].state != -1) {
            drawSprite(g, this.enemyImage, 
              this.enemies[i].col * this.tileSize + this.mapOffsetX, 
              this.enemies[i].row * this.tileSize + this.mapOffsetY + 10, 
              0, this.enemies[i].spriteRow * 17, 27, 17);
         }
      }
      drawFlowers(g);
      drawFriend(g);
      drawPlayer(g);
      drawHud(g);
      // Blinking 28x28 selector fixed at the screen centre, alternating two sheet frames on odd
      // and even paints.
      drawSprite(g, this.selectorImage, 
        (this.screenWidth - 28) / 2, (this.screenHeight - 28) / 2, 
        this.frameCounter % 2 * 28, 0, 28, 28);
   }

   /**
    * On the first paint after pausing it draws the game scene once, then every paint draws only
    * the label; the scene is not redrawn while paused.
    */
   void drawPause(Graphics g)
   {
      if (this.pauseDrawn == 0) {
         this.pauseDrawn = 1;
         drawPlaying(g);
      }
      g.setFont(this.font);
      g.setColor(0, 0, 0);
      g.drawString("暂停", this.screenWidth / 2, this.screenHeight / 2 - 10, 
        Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Builds the story screen from the two dialog sheets: backdrop picture, two small animated
    * overlays, a portrait, the text panel, then the page's lines inside a 40-px clip at the
    * bottom. Two-line pages stay at offset 10; longer pages scroll up one pixel per paint and
    * restart at 45 once the limit for their length is reached.
    */
   void drawStory(Graphics g)
   {
      g.setColor(13434879);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      drawSprite(g, this.dialogImages[1], 0, 0, 0, 0, 128, 78);

      drawSprite(g, this.dialogImages[1], 77, 45, this.frameCounter % 2 * 12, 
        141, 12, 8);

      drawSprite(g, this.dialogImages[1], 15, 20, this.frameCounter % 3 * 36, 
        78, 36, 36);

      drawSprite(g, this.dialogImages[1], 27, 29, 62, 115, 24, 43);

      drawSprite(g, this.dialogImages[0], 0, this.screenHeight - 54, 0, 0, 128, 
        54);

      // Limits follow page length at 13 px per line. For page 0 (6 lines) the first line starts at
      // y 81 + 45 = 126, below the clip window 81..121, and at -80 the sixth line sits at 81 + 65
      // - 80 = 66, above it, so the text has fully passed before restarting.
      switch (this.storyIndex) {
      case 0:
         this.storyScroll -= 1;
         if (this.storyScroll <= -80)
            this.storyScroll = 45; break;
      case 1:
         this.storyScroll -= 1;
         if (this.storyScroll <= -60)
            this.storyScroll = 45; break;
      case 2:
         this.storyScroll = 10; break;
      case 3:
         this.storyScroll -= 1;
         if (this.storyScroll <= -120)
            this.storyScroll = 45; break;
      case 4:
         this.storyScroll -= 1;
         if (this.storyScroll <= -60)
            this.storyScroll = 45; break;
      case 5:
         this.storyScroll -= 1;
         if (this.storyScroll <= -60)
            this.storyScroll = 45; break;
      case 6:
         this.storyScroll = 10; break;
      case 7:
         this.storyScroll -= 1;
         if (this.storyScroll <= -100) {
            this.storyScroll = 45;
         }
         break;
      default:
         break;
      }

      g.setFont(this.font);
      // The clip set here stays after the method returns; the next drawSprite call resets it.
      if (this.storyIndex % 2 == 0) {
         drawSprite(g, this.dialogImages[1], 8, this.screenHeight - 10 * 4, 
           0, 114, 28, 27);
         g.setClip(0, this.screenHeight - 47, this.screenWidth, 40);
         for (int i = 0; i < this.storyTexts[this.storyIndex].length; i++) {
            g.drawString(this.storyTexts[this.storyIndex][i], 40, 
              this.screenHeight - 47 + 13 * i + this.storyScroll, 0);
         }
      } else {
         drawSprite(g, this.dialogImages[1], this.screenWidth - 39, 
           this.screenHeight - 10 * 4, 28, 114, 33, 27);
         g.setClip(0, this.screenHeight - 47, this.screenWidth, 40);
         for (int i = 0; i < this.storyTexts[this.storyIndex].length; i++)
            g.drawString(this.storyTexts[this.storyIndex][i], 6, 
              this.screenHeight - 47 + 13 * i + this.storyScroll, 0);
      }
   }

   /**
    * Each splash image stays for just over two seconds measured from lastTickMs; after the third,
    * the logos are released, state becomes STATE_MENU and the menu images load. keyPressed runs
    * the same advance, so a key skips ahead.
    */
   void drawLogo(Graphics g)
   {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      drawImageAt(g, this.logoImages[this.logoIndex], 
        this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      if (System.currentTimeMillis() - this.lastTickMs > 2000L) {
         this.logoIndex += 1;
         this.lastTickMs = System.currentTimeMillis();
         if (this.logoIndex == 3) {
            this.state = STATE_MENU;
            for (int i = 0; i < this.logoImages.length; i++) {
               this.logoImages[i] = null;
            }
            loadScreenImages();
         }
      }
   }

   /**
    * Shows five lines starting at listOffset in slots i % 5, which works because listOffset only
    * moves in steps of five. The page total rounds up: 20 lines give 4 pages, 9 lines give 2 (5 +
    * 4), 8 lines give 2.
    */
   void drawHelp(Graphics g) {
      g.setColor(169, 153, 178);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setFont(this.font);
      g.setColor(0, 0, 0);
      String[] pageTitles = { "游戏介绍", "操作方法", "按键信息" };
      g.drawString(pageTitles[this.helpIndex], this.screenWidth / 2, 10, 
        Graphics.TOP | Graphics.HCENTER);
      // Lines past the end of the topic are skipped, so the last page can show fewer than five.
      for (int i = this.listOffset; i < this.listOffset + 5; i++) {
         if (i < this.helpTexts[this.helpIndex].length) {
            g.drawString(this.helpTexts[this.helpIndex][i], this.screenWidth / 2, 
              32 + 15 * (i % 5), 
              Graphics.TOP | Graphics.HCENTER);
         }
      }
      int totalPages = this.pageCounts[this.helpIndex] / 5 + 
        (this.pageCounts[this.helpIndex] % 5 != 0 ? 1 : 0);
      g.drawString(this.listOffset / 5 + 1 + "/" + totalPages, this.screenWidth / 2, 
        110, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws all three topics, then redraws the selected one in the highlight colour on top of its
    * normal copy.
    */
   void drawInfo(Graphics g) {
      g.setColor(169, 153, 178);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0, 0, 0);
      g.setFont(this.font);
      g.drawString("<<说明>>", this.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
      String[] menuItems = { "游戏介绍", "操作方法", "按键信息" };
      for (int i = 0; i < menuItems.length; i++) {
         g.drawString(menuItems[i], this.screenWidth / 2, 50 + 20 * i, 
           Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(255, 0, 0);
      g.drawString(menuItems[this.helpIndex], this.screenWidth / 2, 
        50 + 20 * this.helpIndex, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Lists the five stored values in order; each is the level index insertScore stored, shown as
    * is.
    */
   void drawRanking(Graphics g) {
      g.setColor(169, 153, 178);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setFont(this.font);
      g.setColor(0, 0, 0);
      g.drawString("<<排行榜>>", this.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
      for (int i = 0; i < this.scores.length; i++) {
         g.drawString("第" + (i + 1) + "名   " + this.scores[i], 
           35, 40 + 15 * i, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Same highlight technique as drawInfo: soundOn picks both the label and its row.
    */
   void drawSettings(Graphics g) {
      g.setColor(169, 153, 178);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0, 0, 0);
      g.setFont(this.font);
      g.drawString("<<设置>>", this.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
      String[] settingOptions = { "声音 开", "声音 关" };
      for (int i = 0; i < settingOptions.length; i++) {
         g.drawString(settingOptions[i], this.screenWidth / 2, 
           50 + 20 * i, Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(255, 0, 0);
      g.drawString(settingOptions[this.soundOn], this.screenWidth / 2, 
        50 + 20 * this.soundOn, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws only when img is non-null; drawSprite and the full-screen image draws go through here,
    * so a missing PNG leaves a gap instead of an exception.
    */
   void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
      if (img != null)
         g.drawImage(img, x, y, anchor);
   }

   /**
    * Twelve lines shown four per page in slots i % 4; the fixed total of 3 pages matches that
    * count, and keyPressed keeps listOffset at 0, 4 or 8.
    */
   void drawCredits(Graphics g) {
      g.setColor(169, 153, 178);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      String[] creditLines = { "营运商:", "示例运营公司", 
        "网站:", "www.operator.example", 
        "客服电话:", "000-00000000", 
        "客服E-MAIL:", "support", "@operator.example ", 
        "内容提供:", "示例工作室www", ".studio.example" };
      g.setFont(this.font);
      g.setColor(0);
      g.drawString("<<关于>>", this.screenWidth / 2, 15, Graphics.TOP | Graphics.HCENTER);
      for (int i = this.listOffset; i < this.listOffset + 4; i++) {
         if (i < creditLines.length) {
            g.drawString(creditLines[i], this.screenWidth / 2, 
              34 + 16 * (i % 4), 
              Graphics.TOP | Graphics.HCENTER);
         }
      }
      int totalPages = 3;
      g.drawString(this.listOffset / 4 + 1 + "/" + totalPages, this.screenWidth / 2, 
        110, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws 12x9 icons at the bottom corners, picked per state from the softkey sheet at x 0, 12 or
    * 24. States not listed, such as the logo, story and win screens, get no icons.
    */
   void drawSoftKeys(Graphics g) {
      switch (this.state) {
      case STATE_MENU:
         drawSprite(g, this.softKeyImage, 0, this.screenHeight - 9, 0, 0, 12, 9);
         break;
      case STATE_GAME:
         drawSprite(g, this.softKeyImage, 0, this.screenHeight - 9, 0, 0, 12, 9);
         drawSprite(g, this.softKeyImage, this.screenWidth - 12, this.screenHeight - 9, 
           24, 0, 12, 9);
         break;
      case STATE_INFO_MENU:
      case STATE_PAUSE_MENU:
         drawSprite(g, this.softKeyImage, 0, this.screenHeight - 9, 0, 0, 12, 9);
         drawSprite(g, this.softKeyImage, this.screenWidth - 12, this.screenHeight - 9, 
           12, 0, 12, 9);
         break;
      case STATE_SOUND:
      case STATE_RANKING:
      case STATE_HELP:
      case STATE_PAUSED:
      case STATE_CREDITS:
      case STATE_DIALOG:
         drawSprite(g, this.softKeyImage, this.screenWidth - 12, this.screenHeight - 9, 
           12, 0, 12, 9);
         break;
      // The left icon appears only when scores[0] is non-zero, matching keyPressed, which refuses
      // to load otherwise.
      case STATE_LOAD:
         if (this.scores[0] != 0) {
            drawSprite(g, this.softKeyImage, 0, this.screenHeight - 9, 0, 0, 12, 9);
         }

         drawSprite(g, this.softKeyImage, this.screenWidth - 12, this.screenHeight - 9, 
           12, 0, 12, 9);
         break;
      default:
         break;
      }
   }

   void fillBlack(Graphics g)
   {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Level picker: shows level + 1, with an up arrow while level > 0 and a down arrow while level
    * < scores[0], the same limits keyPressed applies. E.g. scores[0] = 2 allows levels 0..2, shown
    * as 1 to 3.
    */
   void drawLoad(Graphics g) {
      g.setColor(169, 153, 178);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0, 0, 0);
      g.setFont(this.font);
      g.drawString("读取游戏", this.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
      // scores[0] == 0 is treated as no saved progress.
      if (this.scores[0] == 0) {
         g.drawString("无记录!", this.screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER);
      }
      else {
         g.drawString(this.level + 1 + "", 
           this.screenWidth / 2, 65, Graphics.TOP | Graphics.HCENTER);
         if (this.level > 0) {
            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, 58, 0, 0, 12, 7);
         }
         if (this.level < this.scores[0])
            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, 76, 24, 0, 12, 7);
      }
   }

   /**
    * Four entries when the player has exactly one life and five otherwise; the extra entry,
    * restart, calls loseLife in keyPressed. The shorter list starts lower (y 25 instead of 15),
    * and the selected entry is drawn again in the highlight colour.
    */
   void drawPauseMenu(Graphics g)
   {
      String[] pauseOptions;
      g.setColor(169, 153, 178);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0, 0, 0);
      g.setFont(this.font);
      if (this.player.lives == 1) {
         pauseOptions = new String[] { "继续游戏", "帮助", "主菜单", "退出" };
         for (int i = 0; i < pauseOptions.length; i++) {
            g.drawString(pauseOptions[i], this.screenWidth / 2, 25 + 18 * i, 
              Graphics.TOP | Graphics.HCENTER);
         }
         g.setColor(255, 0, 0);
         g.drawString(pauseOptions[this.optionIndex], 
           this.screenWidth / 2, 25 + 18 * this.optionIndex, Graphics.TOP | Graphics.HCENTER);
      }
      else {
         pauseOptions = new String[] { "继续游戏", "重新开始", "帮助", "主菜单", "退出" };
         for (int i = 0; i < pauseOptions.length; i++) {
            g.drawString(pauseOptions[i], this.screenWidth / 2, 15 + 18 * i, 
              Graphics.TOP | Graphics.HCENTER);
         }
         g.setColor(255, 0, 0);
         g.drawString(pauseOptions[this.optionIndex], 
           this.screenWidth / 2, 15 + 18 * this.optionIndex, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Draws the title, the banner and the selected label, then advances the intro: for 12 paints
    * the friend sprite moves through animSteps. After that the sprite rests beside the banner and
    * keyPressed accepts menu keys.
    */
   void drawMainMenu(Graphics g) {
      String[] menuItems = { "开始游戏", "读取游戏", "帮助", "排行榜", "关于", "设置", "退出" };
      drawImageAt(g, this.titleImage, this.screenWidth / 2, 
        this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      drawSprite(g, this.banImage, (this.screenWidth - this.banImage.getWidth()) / 2, 
        this.screenHeight - 35, 0, 0, 114, 40);
      g.setColor(0, 0, 0);
      g.setFont(this.font);
      g.drawString(menuItems[this.menuIndex], 65, 103, Graphics.TOP | Graphics.HCENTER);
      // Each row is {x, y, flag}; flag 0 draws the sprite as is and 1 draws it mirrored through
      // drawRegion.
      int[][] animSteps = { { 126, 49, 0 }, { 115, 60, 0 }, { 103, 67, 0 }, 
        { 89, 73, 0 }, { 73, 79, 0 }, { 59, 82, 0 }, { 46, 84, 0 }, 
        { 30, 86, 0 }, { 16, 85, 0 }, { 0, 83, 1 }, { 5, 85, 1 }, { 10, 90, 1 } };
      if (this.menuRevealIndex <= 11) {
         if (animSteps[this.menuRevealIndex][2] == 0) {
            drawSprite(g, this.friendImage, 
              animSteps[this.menuRevealIndex][0], animSteps[this.menuRevealIndex][1], 
              this.frameCounter % 2 * 23, 0, 23, 24);
         }
         else {
            drawRegion(g, this.friendImage, 
              animSteps[this.menuRevealIndex][0], animSteps[this.menuRevealIndex][1], 
              this.frameCounter % 2 * 23, 0, 23, 24, 0);
         }
         this.menuRevealIndex += 1;
      }
      // Holding up (KEY_UP or NUM2) switches the top arrow to sheet x 12, holding down switches
      // the bottom arrow to x 36, and while either is held the resting sprite sits at screenHeight
      // - 30 instead of - 33.
      if (this.keyHeld) {
         switch (this.lastKey) {
         case KEY_UP:
         case KEY_NUM2:
            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, this.screenHeight - 34, 12, 0, 12, 7);

            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, this.screenHeight - 12, 24, 0, 12, 7);

            if (this.menuRevealIndex > 11) {
               drawRegion(g, this.friendImage, 15, this.screenHeight - 30, 
                 this.frameCounter % 2 * 23, 0, 23, 24, 0);
            }
            break;
         case KEY_DOWN:
         case KEY_NUM8:
            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, this.screenHeight - 34, 0, 0, 12, 7);

            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, this.screenHeight - 12, 36, 0, 12, 7);

            if (this.menuRevealIndex > 11) {
               drawRegion(g, this.friendImage, 15, this.screenHeight - 30, 
                 this.frameCounter % 2 * 23, 0, 23, 24, 0);
            }
            break;
         default:
            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, this.screenHeight - 34, 
              0, 0, 12, 7);

            drawSprite(g, this.arrowImage, 
              (this.screenWidth - 12) / 2, this.screenHeight - 12, 
              24, 0, 12, 7);

            if (this.menuRevealIndex > 11) {
               drawRegion(g, this.friendImage, 15, this.screenHeight - 33, 
                 this.frameCounter % 2 * 23, 0, 23, 24, 0);
            }
         }
      }
      else {
         drawSprite(g, this.arrowImage, 
           (this.screenWidth - 12) / 2, this.screenHeight - 34, 0, 0, 12, 7);

         drawSprite(g, this.arrowImage, 
           (this.screenWidth - 12) / 2, this.screenHeight - 12, 24, 0, 12, 7);

         if (this.menuRevealIndex > 11)
            drawRegion(g, this.friendImage, 15, this.screenHeight - 33, this.frameCounter % 2 * 23, 0, 23, 24, 
              0);
      }
   }

   /**
    * Spiders have state -1 (inactive, not drawn), 0 (resting) or 1 (moving, with mode 1 right, 2
    * down, 3 left). Resting spiders mark their cell with 12 and start falling when the cell below
    * empties; moving spiders carry their 12 mark along, and after each move a spider on a box cell
    * is teleported to that box's partner.
    */
   void drawSpiders(Graphics g)
   {
      for (int i = 0; i < this.spiders.length; i++) {
         switch (this.spiders[i].state) {
         case 0:
         {
            drawSprite(g, this.tileImage, 
              this.tileSize * this.spiders[i].col + this.mapOffsetX, 
              this.tileSize * this.spiders[i].row + this.mapOffsetY, 
              2 * this.tileSize + this.tileSize * this.spiders[i].spriteRow, 
              2 * this.tileSize, this.tileSize, this.tileSize);
            // Rewritten every paint while resting, so the 12 mark comes back even if other code
            // cleared it; drawMap skips 12 cells, so only this sprite shows.
            this.tileMap[this.spiders[i].row][this.spiders[i].col] = 12;
            // the player standing right below holds the spider up
            boolean playerBelow = (((((this.player.state == 1) || (this.player.state == 5)) && (((this.player.dir == 1) && (this.player.col + 1 == this.spiders[i].col)) || ((this.player.dir == 3) && (this.player.col - 1 == this.spiders[i].col)))) || (this.player.col == this.spiders[i].col)) && (this.player.row == this.spiders[i].row + 1));
            // Falls only when the cell below is empty and the player is neither in it nor walking
            // or pushing into it from beside, since the player's cell is not marked in tileMap.
            if ((this.tileMap[(this.spiders[i].row + 1)][this.spiders[i].col] == 0) && (!playerBelow)) {
               this.spiders[i].state = 1;
               this.spiders[i].mode = 2;
            }
            break;
         }
         case 1:
            switch (this.spiders[i].mode) {
            // Pushed right: drawn 0, 6, 12 and 18 px ahead over four paints, then moves its 12
            // mark one column and either drops (mode 2) or rests (state 0) depending on the cell
            // below.
            case 1:
               drawSprite(g, this.tileImage, 
                 this.tileSize * this.spiders[i].col + this.spiders[i].frame * 6 + 
                 this.mapOffsetX, 
                 this.tileSize * this.spiders[i].row + this.mapOffsetY, 
                 2 * this.tileSize + this.tileSize * this.spiders[i].spriteRow, 
                 2 * this.tileSize, this.tileSize, this.tileSize);
               this.spiders[i].frame += 1;
               if (this.spiders[i].frame == 4) {
                  this.spiders[i].frame = 0;
                  this.spiders[i].col += 1;
                  // The starting cell was already cleared by the push code; clearing col - 1 again
                  // keeps the grid consistent.
                  this.tileMap[this.spiders[i].row][(this.spiders[i].col - 1)] = 0;
                  this.tileMap[this.spiders[i].row][this.spiders[i].col] = 12;
                  if (this.tileMap[(this.spiders[i].row + 1)][this.spiders[i].col] == 0)
                     this.spiders[i].mode = 2;
                  else
                     this.spiders[i].state = 0;
               }
               break;
            // Falling moves a whole row per paint with no in-between positions, so a spider falls
            // four times faster than a pushed one moves sideways.
            case 2:
            {
               drawSprite(g, this.tileImage, 
                 this.tileSize * this.spiders[i].col + this.mapOffsetX, 
                 this.tileSize * this.spiders[i].row + this.mapOffsetY, 
                 2 * this.tileSize + this.tileSize * this.spiders[i].spriteRow, 
                 2 * this.tileSize, this.tileSize, this.tileSize);
               // The row moves first, then the mark moves from row - 1 to row.
               this.spiders[i].row += 1;
               this.tileMap[(this.spiders[i].row - 1)][this.spiders[i].col] = 0;
               this.tileMap[this.spiders[i].row][this.spiders[i].col] = 12;
               boolean playerBelow = (((((this.player.state == 1) || (this.player.state == 5)) && (((this.player.dir == 1) && (this.player.col + 1 == this.spiders[i].col)) || ((this.player.dir == 3) && (this.player.col - 1 == this.spiders[i].col)))) || (this.player.col == this.spiders[i].col)) && (this.player.row == this.spiders[i].row + 1));
               // Stops on any non-empty cell or on the player below, using the same playerBelow
               // rule as resting spiders.
               if ((this.tileMap[(this.spiders[i].row + 1)][this.spiders[i].col] != 0) || (playerBelow)) {
                  this.spiders[i].state = 0;
               }
               break;
            }
            // Pushed left: mirror of mode 1, drawn 0, 6, 12 and 18 px to the left.
            case 3:
               drawSprite(g, this.tileImage, 
                 this.tileSize * this.spiders[i].col - this.spiders[i].frame * 6 + 
                 this.mapOffsetX, 
                 this.tileSize * this.spiders[i].row + this.mapOffsetY, 
                 2 * this.tileSize + this.tileSize * this.spiders[i].spriteRow, 
                 2 * this.tileSize, this.tileSize, this.tileSize);
               this.spiders[i].frame += 1;
               if (this.spiders[i].frame == 4) {
                  this.spiders[i].frame = 0;
                  this.spiders[i].col -= 1;
                  this.tileMap[this.spiders[i].row][(this.spiders[i].col + 1)] = 0;
                  this.tileMap[this.spiders[i].row][this.spiders[i].col] = 12;
                  if (this.tileMap[(this.spiders[i].row + 1)][this.spiders[i].col] == 0)
                     this.spiders[i].mode = 2;
                  else
                     this.spiders[i].state = 0;
               }
               break;
            default:
               break;
            }
            // A moving spider that lands in a box cell jumps to another box of the same kind whose
            // cell is empty; the entry box's cell loses the 12 mark and the exit box's cell gains
            // it. Only the first matching box counts.
            for (int j = 0; j < this.boxes.length; j++) {
              if ((this.boxes[j].kind != -1) && (this.spiders[i].row == this.boxes[j].row) && (this.spiders[i].col == this.boxes[j].col))
              {
                // Searches from box 0 rather than in the ring order used for the player and
                // movers; with one partner per kind in every level here, both give the same box.
                for (int k = 0; k < this.boxes.length; k++) {
                  if ((k != j) && (this.boxes[k].kind == this.boxes[j].kind) && (this.tileMap[this.boxes[k].row][this.boxes[k].col] == 0))
                  {
                    this.tileMap[this.boxes[j].row][this.boxes[j].col] = 0;
                    this.tileMap[this.boxes[k].row][this.boxes[k].col] = 12;
                    this.spiders[i].col = this.boxes[k].col;
                    this.spiders[i].row = this.boxes[k].row;
                    break;
                  }
                }
                break;
              }
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Draw order fixes update order too: boxes, spiders, map (with its falling pass and hazard
    * cycle), movers, hit effect, enemies, flowers, friend, player, HUD. Each step sees changes
    * made earlier in the same paint, e.g. spider 12 marks are written before the map's falling
    * pass reads the grid.
    */
   void drawPlaying(Graphics g)
   {
      drawBackground(g);
      drawBlocks(g);
      drawSpiders(g);
      drawMap(g);
      drawMovers(g);
      drawHitEffect(g);
      // Enemies are neither drawn nor moved while the hint dialog is open; the other actors still
      // update.
      if (this.state != STATE_DIALOG)
         drawEnemies(g);
      drawFlowers(g);
      drawFriend(g);
      drawPlayer(g);
      drawHud(g);
      // The hint box covers the screen centre; its text is chosen by level, and the array holds
      // exactly three entries.
      if (this.friend.talking == 1) {
         String[][] dialogTexts = { 
           { "合理运用魔法", "药水，把苹果", "给食人花吃，", "这样就可以安", 
           "全过去。" }, 

           { "嗯，你已经通", "过了第一次考", "验，要加油啊", 
           "！" }, 
           { "小心蜘蛛啊，", "这关过去了，", "就可以拿到金", "蚕羽衣了。" } };

         g.setColor(0, 0, 0);
         g.drawRect(20, 20, this.screenWidth - 40, this.screenHeight - 40);
         g.setColor(169, 153, 178);
         g.fillRect(21, 21, this.screenWidth - 40 - 1, this.screenHeight - 40 - 1);
         g.setColor(0, 0, 0);
         g.setFont(this.font);
         for (int i = 0; i < dialogTexts[this.level].length; i++)
           g.drawString(dialogTexts[this.level][i], this.screenWidth / 2, 
             24 + i * 16, 
             Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Flowers turn toward the player and run a five-mode cycle: 0 still (to 4 when stepped on), 4
    * an eight-paint pose then 1, 1 active (to 2 when the player comes close, to 3 when it takes a
    * spider), 2 a bite ending in a lost life, 3 eating then back to 0. The bite and eating
    * animations advance their frame on even paints only.
    */
   void drawFlowers(Graphics g)
   {
      for (int i = 0; i < this.flowers.length; i++) {
         // facing 0 when the player is to the left, 1 when to the right; unchanged when both share
         // a column.
         if (this.flowers[i].col > this.player.col) {
            this.flowers[i].facing = 0;
         }
         else if (this.flowers[i].col < this.player.col) {
            this.flowers[i].facing = 1;
         }
         switch (this.flowers[i].mode) {
         case 0:
            if (this.flowers[i].facing == 0) {
               drawSprite(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 72, 25, 24, 24);
            } else {
               drawRegion(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 72, 25, 24, 24, 0);
            }
            // Stepping into a still flower's cell starts mode 4, which makes it active again after
            // eight paints.
            if ((this.player.col == this.flowers[i].col) && (this.player.row == this.flowers[i].row)) {
               this.flowers[i].mode = 4;
            }
            break;
         case 1:
         {
            int[] frames = { 0, 1, 0, 2 };
            if (this.flowers[i].facing == 0) {
               drawSprite(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 frames[(this.flowers[i].frame % 3)] * 24, 24, 24, 25);
               // Bites when the player is in the flower's cell or the adjacent cell on the side it
               // faces, on the same row; state 6, the exit animation, is exempt.
               if (((this.player.col + 1 == this.flowers[i].col) || 
                 (this.player.col == this.flowers[i].col)) && 
                 (this.player.row == this.flowers[i].row) && 
                 (this.player.state != 6)) {
                  this.flowers[i].mode = 2;
                  this.flowers[i].frame = 0;
               }

               // Only while facing left: a resting spider with sprite value 2 in the cell just
               // left of the flower is removed from play and its 12 mark cleared. Only slots 4..7
               // are checked.
               for (int j = 4; j < this.spiders.length; j++) {
                  if ((this.spiders[j].state == 0) && 
                    (this.spiders[j].spriteRow == 2) && 
                    (this.flowers[i].col == this.spiders[j].col + 1) && 
                    (this.flowers[i].row == this.spiders[j].row)) {
                     this.spiders[j].state = -1;
                     this.tileMap[this.spiders[j].row][this.spiders[j].col] = 0;
                     this.flowers[i].mode = 3;
                     this.flowers[i].frame = 0;
                     break;
                  }
               }
               
            } else {
               drawRegion(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 frames[(this.flowers[i].frame % 3)] * 24, 24, 24, 25, 0);
               if (((this.player.col - 1 == this.flowers[i].col) || 
                 (this.player.col == this.flowers[i].col)) && 
                 (this.player.row == this.flowers[i].row) && 
                 (this.player.state != 6)) {
                  this.flowers[i].mode = 2;
                  this.flowers[i].frame = 0;
               }
            }
            
            // One frame step per two paints; after four steps the frame wraps to 0.
            if ((this.frameCounter % 2 == 0)) {
               this.flowers[i].frame += 1;
            }
            if (this.flowers[i].frame >= 4) this.flowers[i].frame = 0; 
            break;
         }
         case 2:
         {
            int[] frames = { 0, 1, 0, 2 };
            if (this.flowers[i].facing == 0) {
               drawSprite(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 frames[(this.flowers[i].frame % 3)] * 42, 0, 42, 24);
            } else {
               drawRegion(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 frames[(this.flowers[i].frame % 3)] * 42, 0, 42, 24, 0);
            }
            if ((this.frameCounter % 2 == 0)) {
               this.flowers[i].frame += 1;
            }
            // After about eight paints the bite costs a life. loseLife reloads the level,
            // including this flower from flowerStarts, and the assignment after it then sets mode
            // 1 on the reloaded flower; the loop goes on over the reloaded flowers.
            if (this.flowers[i].frame >= 4) {
               this.flowers[i].frame = 0;
               loseLife();
               this.flowers[i].mode = 1;
            }
            break;
         }
         // Eating a spider plays the same four frames as a bite, then returns the flower to the
         // still mode 0.
         case 3:
         {
            int[] frames = { 0, 1, 0, 2 };
            if (this.flowers[i].facing == 0) {
               drawSprite(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 frames[(this.flowers[i].frame % 3)] * 42, 0, 42, 24);
            } else {
               drawRegion(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 frames[(this.flowers[i].frame % 3)] * 42, 0, 42, 24, 0);
            }
            if ((this.frameCounter % 2 == 0)) {
               this.flowers[i].frame += 1;
            }
            if (this.flowers[i].frame >= 4) {
               this.flowers[i].frame = 0;
               this.flowers[i].mode = 0;
            }
            break;
         }
         case 4:
            if (this.flowers[i].facing == 0) {
               drawSprite(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 72, 24, 24, 25);
            } else {
               drawRegion(g, this.flowerImage, 
                 this.tileSize * this.flowers[i].col + this.mapOffsetX, 
                 this.tileSize * this.flowers[i].row + this.mapOffsetY, 
                 72, 24, 24, 25, 0);
            }
            
            // Advances every paint rather than every other one, so this pose lasts exactly eight
            // paints.
            this.flowers[i].frame += 1;
            if (this.flowers[i].frame >= 8) {
               this.flowers[i].frame = 0;
               this.flowers[i].mode = 1;
            } 
            break;
         default:
            break;
         }
      }
   }

   /**
    * Boxes flip between two sheet frames on alternate paints, kind 0 at x 24/48 and kind 1 at x
    * 72/96 on sheet row 0; kind -1 is not drawn. Boxes are not stored in tileMap, so other code
    * finds them by comparing coordinates.
    */
   void drawBlocks(Graphics g)
   {
      for (int i = 0; i < this.boxes.length; i++) {
         switch (this.boxes[i].kind) {
         case 0:
            drawSprite(g, this.tileImage, 
              this.tileSize * this.boxes[i].col + this.mapOffsetX, 
              this.tileSize * this.boxes[i].row + this.mapOffsetY, 
              this.tileSize + this.tileSize * (this.frameCounter % 2), 0, 
              this.tileSize, this.tileSize);
            break;
         case 1:
            drawSprite(g, this.tileImage, 
              this.tileSize * this.boxes[i].col + this.mapOffsetX, 
              this.tileSize * this.boxes[i].row + this.mapOffsetY, 
              3 * this.tileSize + this.tileSize * (this.frameCounter % 2), 0, 
              this.tileSize, this.tileSize);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Two frames at the cleared cell, sheet x 48 then 72 on row 24, then it sets itself back to -1.
    * Setting hitEffectFrame to 0 again while it runs restarts it at the new cell.
    */
   void drawHitEffect(Graphics g)
   {
      if (this.hitEffectFrame >= 0) {
         drawSprite(g, this.tileImage, 
           this.tileSize * this.hitCol + this.mapOffsetX, 
           this.tileSize * this.hitRow + this.mapOffsetY, 
           2 * this.tileSize + this.tileSize * (this.hitEffectFrame % 2), 
           this.tileSize, this.tileSize, this.tileSize);
         this.hitEffectFrame += 1;
         if (this.hitEffectFrame == 2)
            this.hitEffectFrame = -1;
      }
   }

   /**
    * Draws only the label over the previous frame; after 20 paints it stores the current level in
    * the scores, resets level to 0 and returns to the menu, loading the menu images.
    */
   void drawLose(Graphics g) {
      g.setFont(this.font);
      g.setColor(0);
      g.drawString("失败", this.screenWidth / 2, this.screenHeight / 2 - 10, 
        Graphics.TOP | Graphics.HCENTER);

      this.stateTimer += 1;
      if (this.stateTimer >= 20) {
         insertScore();
         this.level = 0;
         this.state = STATE_MENU;
         loadScreenImages();
         this.menuIndex = 0;
      }
   }

   /**
    * After 20 paints the last level (2) ends the run, storing it as a score and returning to the
    * menu; otherwise level goes up and loadLevel starts the next one. Lives carry over because
    * loadLevel leaves them alone.
    */
   void drawWin(Graphics g) {
      g.setFont(this.font);
      g.setColor(0, 0, 0);
      g.drawString("胜利", this.screenWidth / 2, this.screenHeight / 2 - 10, 
        Graphics.TOP | Graphics.HCENTER);
      this.stateTimer += 1;
      if (this.stateTimer >= 20) {
         if (this.level == 2) {
            insertScore();
            this.level = 0;
            this.state = STATE_MENU;
            loadScreenImages();
         } else {
            this.level += 1;
            loadLevel();
            this.state = STATE_GAME;
         }
      }
   }

   /**
    * Enemy states: -1 gone, 0 walking, 1 falling, 2 paused, 3 frozen. A walker crosses one cell
    * per eight paints and decides at each whole cell whether to turn; a cell below holding -1 or
    * -2 makes it fall for four paints and leave play, and sharing the player's cell starts the
    * player's death.
    */
   void drawEnemies(Graphics g) {
      for (int i = 0; i < this.enemies.length; i++) {
         switch (this.enemies[i].state) {
         case -1:
            // enemies of the second sprite row come back after a while
            if (this.enemies[i].spriteRow == 1) {
               // The wait is counted in frame, and a fall never changes row, so the enemy walks
               // again from the cell where it fell after 40 paints.
               this.enemies[i].frame += 1;
               if (this.enemies[i].frame == 40) {
                  this.enemies[i].frame = 0;
                  this.enemies[i].state = 0;
               }
            }
            break;
         case 0:
            switch (this.enemies[i].dir) {
            case 0:
               // Walking right: frames 0-4 shift x by frame * 3 and frames 5-7 by frame * 3 +
               // frame % 4, giving 0, 3, 6, 9, 12, 16, 20, 24 px; frame 7 already reaches the next
               // cell's x, so moving to col + 1 shows no jump.
               switch (this.enemies[i].frame) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
                  drawSprite(g, this.enemyImage, this.enemies[i].col * 
                    this.tileSize + 
                    this.enemies[i].frame * 3 + 
                    this.mapOffsetX, 
                    this.enemies[i].row * this.tileSize + 
                    this.mapOffsetY + 10, 
                    this.enemies[i].frame % 4 * 27, 
                    this.enemies[i].spriteRow * 17, 27, 17);
                  break;
               case 5:
               case 6:
               case 7:
                  drawSprite(g, this.enemyImage, 
                    this.enemies[i].col * this.tileSize + 
                    this.enemies[i].frame * 3 + 
                    this.enemies[i].frame % 4 + 
                    this.mapOffsetX, 
                    this.enemies[i].row * this.tileSize + 
                    this.mapOffsetY + 10, 
                    this.enemies[i].frame % 4 * 27, 
                    this.enemies[i].spriteRow * 17, 27, 17);
                  break;
               default:
                  break;
               }

               // Turns are decided only at whole-cell positions (frame 0).
               if (this.enemies[i].frame == 0) {
                  // A box directly ahead turns the walker; boxes are not in tileMap, so this
                  // separate scan is needed.
                  for (int j = 0; j < this.boxes.length; j++) {
                     if ((this.boxes[j].kind != -1) && 
                       (this.boxes[j].col == this.enemies[i].col + 1) && 
                       (this.boxes[j].row == this.enemies[i].row)) {
                        this.enemies[i].dir = 1;
                     }
                  }

                  // Also turns at the right edge, at a non-empty cell ahead, or at an empty or
                  // spider (12) cell below the next column, so it never walks off a ledge. The
                  // edge test comes first, so col + 1 is only read inside the map.
                  if ((this.enemies[i].dir == 0) && 
                    ((this.enemies[i].col == this.mapWidth - 1) || 
                    (this.tileMap[this.enemies[i].row][(this.enemies[i].col + 1)] != 0) || 
                    (this.tileMap[(this.enemies[i].row + 1)][(this.enemies[i].col + 1)] == 0) || 
                    (this.tileMap[(this.enemies[i].row + 1)][(this.enemies[i].col + 1)] == 12)))
                  {
                    this.enemies[i].dir = 1;
                  }
               }
               if (this.enemies[i].dir == 0) {
                  this.enemies[i].frame += 1;
                  if (this.enemies[i].frame == 8) {
                     this.enemies[i].col += 1;
                     this.enemies[i].frame = 0;
                  }
               }
               break;
            case 1:
               switch (this.enemies[i].frame) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
                  drawSprite(g, this.enemyImage, 
                    this.enemies[i].col * this.tileSize - 
                    this.enemies[i].frame * 3 + this.mapOffsetX, 
                    this.enemies[i].row * this.tileSize + 
                    this.mapOffsetY + 10, 
                    this.enemies[i].frame % 4 * 27, 
                    this.enemies[i].spriteRow * 17, 27, 17);
                  break;
               case 5:
               case 6:
               case 7:
                  drawSprite(g, this.enemyImage, 
                    this.enemies[i].col * this.tileSize - 
                    this.enemies[i].frame * 3 - this.enemies[i].frame % 4 + 
                    this.mapOffsetX, 
                    this.enemies[i].row * this.tileSize + 
                    this.mapOffsetY + 10, 
                    this.enemies[i].frame % 4 * 27, 
                    this.enemies[i].spriteRow * 17, 27, 17);
                  break;
               default:
                  break;
               }

               if (this.enemies[i].frame == 0) {
                  for (int j = 0; j < this.boxes.length; j++) {
                     if ((this.boxes[j].kind != -1) && 
                       (this.boxes[j].col == this.enemies[i].col - 1) && 
                       (this.boxes[j].row == this.enemies[i].row)) {
                        this.enemies[i].dir = 0;
                     }
                  }

                  // Left-walking counterpart; col == 0 is tested first so col - 1 stays inside the
                  // map.
                  if ((this.enemies[i].dir == 1) && (
                    (this.enemies[i].col == 0) || 
                    (this.tileMap[this.enemies[i].row][(this.enemies[i].col - 1)] != 0) || 
                    (this.tileMap[(this.enemies[i].row + 1)][(this.enemies[i].col - 1)] == 0)))
                  {
                    this.enemies[i].dir = 0;
                  }
                  // Also turns back when the player, walking left, is in the next cell and the
                  // cell above the player holds 6.
                  if ((this.player.state == 1) && 
                    (this.player.dir == 3) && 
                    (this.enemies[i].col - 1 == this.player.col) && 
                    (this.enemies[i].row == this.player.row) && 
                    (this.tileMap[(this.enemies[i].row - 1)][(this.enemies[i].col - 1)] == 6))
                  {
                    this.enemies[i].dir = 0;
                  }
               }
               if (this.enemies[i].dir == 1) {
                  this.enemies[i].frame += 1;
                  if (this.enemies[i].frame == 8) {
                     this.enemies[i].col -= 1;
                     this.enemies[i].frame = 0;
                  }
               }
               break;
            default:
               break;
            }
            // -1 and -2 are the open phases of the planted hazard cycle in drawMap; an enemy above
            // one starts falling from frame 0.
            if ((this.tileMap[(this.enemies[i].row + 1)][this.enemies[i].col] == -1) || (this.tileMap[(this.enemies[i].row + 1)][this.enemies[i].col] == -2))
            {
               this.enemies[i].state = 1;
               this.enemies[i].frame = 0;
            }
            // Contact is by whole cell only; skipping when the player is already in state 7 stops
            // the death animation restarting every paint.
            if ((this.player.state != 7) && (this.enemies[i].col == this.player.col) && (this.enemies[i].row == this.player.row)) {
               this.player.state = 7;
               this.player.frame = 0;
            }
            break;
         case 1:
            switch (this.enemies[i].dir) {
            case 0:
            case 1:
               // Drawn 0, 7 and 14 px lower for frames 0-2 and 18 px at frame 3, then it leaves
               // play; row is not changed.
               if (this.enemies[i].frame == 3) {
                  drawSprite(g, this.enemyImage, 
                    this.enemies[i].col * this.tileSize + this.mapOffsetX, 
                    this.enemies[i].row * this.tileSize + this.enemies[i].frame * 6 + 
                    this.mapOffsetY + 10, 
                    0, this.enemies[i].spriteRow * 17, 27, 17);
               } else
                  drawSprite(g, this.enemyImage, 
                    this.enemies[i].col * this.tileSize + this.mapOffsetX, 
                    this.enemies[i].row * this.tileSize + this.enemies[i].frame * 7 + 
                    this.mapOffsetY + 10, 
                    0, this.enemies[i].spriteRow * 17, 27, 17);
               this.enemies[i].frame += 1;
               if (this.enemies[i].frame == 4) {
                  this.enemies[i].frame = 0;
                  this.enemies[i].state = -1;
               }
               break;
            default:
               break;
            }
            break;
         // Paused: drawn standing still for 12 paints, then back to walking.
         case 2:
            switch (this.enemies[i].dir) {
            case 0:
            case 1:
               drawSprite(g, this.enemyImage, 
                 this.enemies[i].col * this.tileSize + this.mapOffsetX, 
                 this.enemies[i].row * this.tileSize + this.mapOffsetY + 10, 
                 0, this.enemies[i].spriteRow * 17, 27, 17);
               break;
            default:
               break;
            }

            this.enemies[i].frame += 1;
            if (this.enemies[i].frame == 12) {
               this.enemies[i].frame = 0;
               this.enemies[i].state = 0;
            }
            break;
         // Frozen: drawn in place with no movement or contact check; set for every walking enemy
         // when the player reaches the exit.
         case 3:
            switch (this.enemies[i].dir) {
            case 0:
            case 1:
               drawSprite(g, this.enemyImage, 
                 this.enemies[i].col * this.tileSize + this.mapOffsetX, 
                 this.enemies[i].row * this.tileSize + this.mapOffsetY + 10, 
                 0, this.enemies[i].spriteRow * 17, 27, 17);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Takes one life and always reloads the level, even on the last life; at zero it also switches
    * to the lose screen. Callers in the middle of a loop over actors go on iterating over the
    * freshly loaded ones.
    */
   void loseLife() {
      this.player.lives -= 1;
      loadLevel();
      if (this.player.lives == 0) {
         this.state = STATE_LOSE;
         loadScreenImages();
         this.stateTimer = 0;
      }
   }

   /**
    * Nonzero facing draws the sheet frame as is, 0 draws it mirrored; two frames alternate on odd
    * and even paints.
    */
   void drawFriend(Graphics g) {
      if (this.friend.facing != 0) {
         drawSprite(g, this.friendImage, 
           this.friend.col * this.tileSize + this.mapOffsetX, 
           this.friend.row * this.tileSize + this.mapOffsetY, 
           this.frameCounter % 2 * 23, 0, 23, 24);
      } else {
         drawRegion(g, this.friendImage, 
           this.friend.col * this.tileSize + this.mapOffsetX, 
           this.friend.row * this.tileSize + this.mapOffsetY, 
           this.frameCounter % 2 * 23, 0, 23, 24, 0);
      }
   }

   /**
    * Advances the player by state: 0 standing, 1 moving one cell in dir (0 up, 1 right, 2 down, 3
    * left), 2 falling, 3 appearing, 4 the fire action, 5 pushing, 6 exit, 7 dying, 8 turning.
    * Moving states take four paints per cell, 0, 6, 12, 18 px sideways or 0, 7, 14, 18 px
    * vertically. After the switch, shared checks handle a 13 cell below, the goal pickup and the
    * exit.
    */
   void drawPlayer(Graphics g)
   {
      switch (this.player.state) {
      // Standing: the sprite depends on dir; dirs 1 and 3 animate through frameCounter / 2 % 3.
      case 0:
         switch (this.player.dir) {
         case 0:
         case 2:
            drawSprite(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 0, 0, 17, 24);
            break;
         case 1:
            drawSprite(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 
              this.frameCounter / 2 % 3 * 17 + 69, 48, 17, 24);
            break;
         case 3:
            drawRegion(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 
              this.frameCounter / 2 % 3 * 17 + 69, 48, 17, 24, 0);
            break;
         default:
            break;
         }
         // Only during play: standing in a 5 or 18 cell costs a life, and a 0, -1, -2 or 9 cell
         // below starts a fall. The row <= mapHeight - 2 test keeps row + 1 inside the grid.
         if (this.state == STATE_GAME)
         {
            if ((this.tileMap[this.player.row][this.player.col] == 5) || (this.tileMap[this.player.row][this.player.col] == 18))
            {
               loseLife();
            }
            else if ((this.player.row <= this.mapHeight - 2) && ((this.tileMap[(this.player.row + 1)][this.player.col] == 0) || (this.tileMap[(this.player.row + 1)][this.player.col] == -1) || (this.tileMap[(this.player.row + 1)][this.player.col] == -2) || (this.tileMap[(this.player.row + 1)][this.player.col] == 9)))
            {
               this.player.state = 2;
            }
         }
         break;
      case 1:
         switch (this.player.dir) {
         // Climbing up: drawn 0, 7, 14, then 18 px higher over four paints before row decreases.
         case 0:
            if (this.player.frame == 3) {
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize - this.player.frame * 6 + 
                 this.mapOffsetY, 
                 this.player.frame * 17, 0, 17, 24);
            } else {
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize - this.player.frame * 7 + 
                 this.mapOffsetY, 
                 this.player.frame * 17, 0, 17, 24);
            }

            // The camera follows vertical moves only while the player is in rows 2-3, 6 px per
            // paint (24 per row), clamped at 32.
            if ((this.player.row >= 2) && (this.player.row <= 3)) {
               this.mapOffsetY += 6;
               if (this.mapOffsetY >= 32) {
                  this.mapOffsetY = 32;
               }
            }

            this.player.frame += 1;
            if (this.player.frame == 4) {
               this.player.row -= 1;
               this.player.frame = 0;
               // After each row, stop unless the key is still held, a row remains above, the cell
               // above is 10 or empty, and the current cell is non-empty.
               if ((!this.keyHeld) || (this.player.row == 0) || 
                 ((this.tileMap[(this.player.row - 1)][this.player.col] != 10) && 
                 (this.tileMap[(this.player.row - 1)][this.player.col] != 0)) || 
                 (this.tileMap[this.player.row][this.player.col] == 0)) {
                  this.player.state = 0;
               }
               // These run after the stop test and can override it: down reverses the climb, and
               // left or right start walking when that side is empty, else the player stands.
               if ((this.lastKey == KEY_DOWN) || (this.lastKey == KEY_NUM8)) {
                  this.player.dir = 2;
                  this.player.state = 1;
               } else if ((this.lastKey == KEY_LEFT) || (this.lastKey == KEY_NUM4)) {
                  if (this.tileMap[this.player.row][(this.player.col - 1)] == 0) {
                     this.player.dir = 3;
                     this.player.state = 1;
                  } else {
                     this.player.state = 0;
                  }
               } else if ((this.lastKey == KEY_RIGHT) || (this.lastKey == KEY_NUM6)) {
                  if (this.tileMap[this.player.row][(this.player.col + 1)] == 0) {
                     this.player.dir = 1;
                     this.player.state = 1;
                  } else {
                     this.player.state = 0;
                  }
               }
            }
            break;
         // Walking right: sprite row 24, drawn 0, 6, 12, 18 px ahead, then col increases.
         case 1:
            drawSprite(g, this.heroImage, 
              this.player.col * this.tileSize + this.player.frame * 6 + 
              this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 
              this.player.frame * 17, 24, 17, 24);

            // The camera scrolls only for columns 2..mapWidth - 4; outside it the map stays put
            // and the sprite moves across the screen. Clamped at -2268.
            if ((this.player.col >= 2) && (this.player.col <= this.mapWidth - 4)) {
               this.mapOffsetX -= 6;
               if (this.mapOffsetX <= -2268) {
                  this.mapOffsetX = -2268;
               }
            }

            this.player.frame += 1;
            // On arriving in a cell, a solid floor (not 0, -1, -2 or 9) lets the step decisions
            // below run; otherwise the player starts falling.
            if (this.player.frame == 4) {
               this.player.col += 1;
               this.player.frame = 0;
               if ((this.tileMap[(this.player.row + 1)][this.player.col] != 0) && (this.tileMap[(this.player.row + 1)][this.player.col] != -1) && (this.tileMap[(this.player.row + 1)][this.player.col] != -2) && (this.tileMap[(this.player.row + 1)][this.player.col] != 9))
               {
                  // Stops unless right is still held and the next cell is passable: 0, 10, 6, 27,
                  // 9, or 12 with an empty cell behind it (a pushable spider). 6 counts as
                  // passable because the hit check further down clears it.
                  if ((!this.keyHeld) || 
                    ((this.lastKey != KEY_RIGHT) && (this.lastKey != KEY_NUM6)) || 
                    ((this.player.dir == 1) && 
                    ((this.player.col == this.mapWidth - 1) || 
                    ((this.player.col < this.mapWidth - 1) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 0) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 10) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 6) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 27) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 9) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 12)) || 
                    ((this.tileMap[this.player.row][(this.player.col + 1)] == 12) && 
                    (this.tileMap[this.player.row][(this.player.col + 2)] != 0)))))
                  {
                     this.player.state = 0;
                  }
                  // Grouped as (keyHeld && right) || NUM6, so a last key of NUM6 pushes even after
                  // release.
                  if (((this.keyHeld) && (this.lastKey == KEY_RIGHT)) || (this.lastKey == KEY_NUM6)) {
                     for (int j = 0; j < this.movers.length; j++) {
                        // A parked mover ahead with an empty cell behind it starts sliding right,
                        // its 11 mark is cleared and the player switches to the push state.
                        if ((this.movers[j].state == 0) && (this.player.row == this.movers[j].row) && (this.player.col + 1 == this.movers[j].col) && (this.movers[j].col <= this.mapWidth - 1) && (this.tileMap[this.movers[j].row][(this.movers[j].col + 1)] == 0)) {
                           this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                           this.movers[j].state = 1;
                           this.movers[j].dir = 1;
                           this.player.state = 5;
                           break;
                        }
                     }
                     // A spider ahead is pushed only when the cell beyond is empty and no enemy is
                     // in it or walking into it from the next cell (col + 3 with frame != 0);
                     // otherwise the player stops.
                     if ((this.player.col <= this.mapWidth - 2) && 
                       (this.tileMap[this.player.row][(this.player.col + 1)] == 12)) {
                        if ((this.player.col <= this.mapWidth - 3) && 
                          (this.tileMap[this.player.row][(this.player.col + 2)] == 0))
                        {
                           boolean blocked = false;
                           for (int j = 0; j < this.enemies.length; j++) {
                              if ((this.enemies[j].state != -1) && 
                                ((this.enemies[j].col == this.player.col + 2) || 
                                ((this.enemies[j].col == this.player.col + 3) && 
                                (this.enemies[j].frame != 0))) && 
                                (this.enemies[j].row == this.player.row)) {
                                 blocked = true;
                                 break;
                              }
                           }

                           if (!blocked) {
                              // The spider's mark is cleared now; drawSpiders writes it into the
                              // new cell when the slide ends.
                              this.tileMap[this.player.row][(this.player.col + 1)] = 0;
                              for (int j = 0; j < this.spiders.length; j++) {
                                 if ((this.spiders[j].state == 0) && 
                                   (this.spiders[j].col == this.player.col + 1) && 
                                   (this.spiders[j].row == this.player.row)) {
                                    this.spiders[j].state = 1;
                                    this.spiders[j].mode = 1;
                                    this.player.state = 5;
                                    break;
                                 }
                              }
                           } else {
                              this.player.state = 0;
                           }
                        } else {
                           this.player.state = 0;
                        }
                     }
                  }
                  // Up in a cell holding 10 switches to climbing (dir 0) without leaving state 1,
                  // so the next paint climbs; elsewhere it stops.
                  if ((this.lastKey == KEY_UP) || (this.lastKey == KEY_NUM2)) {
                     if (this.tileMap[this.player.row][this.player.col] == 10)
                        this.player.dir = 0;
                     else {
                        this.player.state = 0;
                     }
                  }
               }
               else {
                  this.player.state = 2;
               }

               // The companion's cell blocks the player.
               if ((this.player.row == this.friend.row) && (this.player.col + 1 == this.friend.col))
               {
                  this.player.state = 0;
               }
               // Left turns the walk around at this cell boundary, still in state 1.
               if ((this.lastKey == KEY_LEFT) || (this.lastKey == KEY_NUM4)) {
                  this.player.dir = 3;
               }
               // Runs only if still walking after the decisions above: a 6 ahead is cleared and
               // the hit effect plays there.
               if ((this.player.state == 1) && 
                 (this.player.col < this.mapWidth - 1) && 
                 (this.tileMap[this.player.row][(this.player.col + 1)] == 6)) {
                  this.hitEffectFrame = 0;
                  this.hitCol = (this.player.col + 1);
                  this.hitRow = this.player.row;
                  this.tileMap[this.hitRow][this.hitCol] = 0;
               }
            }
            break;
         case 2:
            if (this.player.frame == 3) {
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.player.frame * 6 + 
                 this.mapOffsetY, 
                 this.player.frame * 17, 0, 17, 24);
            } else {
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.player.frame * 7 + 
                 this.mapOffsetY, 
                 this.player.frame * 17, 0, 17, 24);
            }

            if ((this.player.row >= 2) && (this.player.row <= 3)) {
               this.mapOffsetY -= 6;
               if (this.mapOffsetY <= -16) {
                  this.mapOffsetY = -16;
               }
            }

            this.player.frame += 1;
            if (this.player.frame == 4) {
               this.player.row += 1;
               this.player.frame = 0;
               if ((!this.keyHeld) || 
                 ((this.tileMap[(this.player.row + 1)][this.player.col] != 0) && 
                 (this.tileMap[(this.player.row + 1)][this.player.col] != 10) && 
                 (this.tileMap[(this.player.row + 1)][this.player.col] != 27) && 
                 (this.tileMap[(this.player.row + 1)][this.player.col] != 9))) {
                  this.player.state = 0;
               }
               if ((this.lastKey == KEY_UP) || (this.lastKey == KEY_NUM2)) {
                  this.player.dir = 0;
                  this.player.state = 1;
               } else if ((this.lastKey == KEY_LEFT) || (this.lastKey == KEY_NUM4)) {
                  if (this.tileMap[this.player.row][(this.player.col - 1)] == 0) {
                     this.player.dir = 3;
                     this.player.state = 1;
                  } else {
                     this.player.state = 0;
                  }
               } else if ((this.lastKey == KEY_RIGHT) || (this.lastKey == KEY_NUM6)) {
                  if (this.tileMap[this.player.row][(this.player.col + 1)] == 0) {
                     this.player.dir = 1;
                     this.player.state = 1;
                  } else {
                     this.player.state = 0;
                  }
               }
            }
            break;
         case 3:
            // Walking left: mirrored counterpart of walking right using drawRegion, with the
            // camera following for columns 3..mapWidth - 3.
            drawRegion(g, this.heroImage, 
              this.player.col * this.tileSize - this.player.frame * 6 + 
              this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 
              this.player.frame * 17, 24, 17, 24, 0);

            if ((this.player.col >= 3) && (this.player.col <= this.mapWidth - 3)) {
               this.mapOffsetX += 6;
               if (this.mapOffsetX >= 0) {
                  this.mapOffsetX = 0;
               }
            }
            this.player.frame += 1;
            if (this.player.frame == 4) {
               this.player.col -= 1;
               this.player.frame = 0;
               if ((this.tileMap[(this.player.row + 1)][this.player.col] != 0) && (this.tileMap[(this.player.row + 1)][this.player.col] != -1) && (this.tileMap[(this.player.row + 1)][this.player.col] != -2) && (this.tileMap[(this.player.row + 1)][this.player.col] != 9))
               {
                  if ((!this.keyHeld) || 
                    ((this.lastKey != KEY_LEFT) && (this.lastKey != KEY_NUM4)) || 
                    ((this.player.dir == 3) && 
                    ((this.player.col == 0) || 
                    ((this.player.col > 0) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 0) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 10) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 6) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 12)))))
                  {
                     this.player.state = 0;
                  }
                  // Same grouping as for right: a last key of NUM4 counts without keyHeld.
                  if (((this.keyHeld) && (this.lastKey == KEY_LEFT)) || (this.lastKey == KEY_NUM4)) {
                     for (int j = 0; j < this.movers.length; j++) {
                        if ((this.movers[j].state == 0) && (this.player.row == this.movers[j].row) && (this.player.col - 1 == this.movers[j].col) && (this.movers[j].col >= 1) && (this.tileMap[this.movers[j].row][(this.movers[j].col - 1)] == 0)) {
                           this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                           this.movers[j].state = 1;
                           this.movers[j].dir = 3;
                           this.player.state = 5;
                           break;
                        }
                     }
                     if ((this.player.col >= 1) && 
                       (this.tileMap[this.player.row][(this.player.col - 1)] == 12)) {
                        if ((this.player.col >= 2) && 
                          (this.tileMap[this.player.row][(this.player.col - 2)] == 0))
                        {
                           boolean blocked = false;
                           for (int j = 0; j < this.enemies.length; j++) {
                              if ((this.enemies[j].state != -1) && 
                                ((this.enemies[j].col == this.player.col - 2) || 
                                ((this.enemies[j].col == this.player.col - 3) && 
                                (this.enemies[j].frame != 0))) && 
                                (this.enemies[j].row == this.player.row)) {
                                 blocked = true;
                                 break;
                              }
                           }

                           if (!blocked) {
                              this.tileMap[this.player.row][(this.player.col - 1)] = 0;
                              for (int j = 0; j < this.spiders.length; j++) {
                                 if ((this.spiders[j].state == 0) && 
                                   (this.spiders[j].col == this.player.col - 1) && 
                                   (this.spiders[j].row == this.player.row)) {
                                    this.spiders[j].state = 1;
                                    this.spiders[j].mode = 3;
                                    this.player.state = 5;
                                    break;
                                 }
                              }
                           } else {
                              this.player.state = 0;
                           }
                        } else {
                           this.player.state = 0;
                        }
                     }
                  } else if ((this.lastKey == KEY_UP) || (this.lastKey == KEY_NUM2)) {
                     if (this.tileMap[this.player.row][this.player.col] == 10)
                        this.player.dir = 0;
                     else {
                        this.player.state = 0;
                     }
                  }
               }
               else {
                  this.player.state = 2;
               }

               if ((this.player.state == 1) && 
                 (this.player.col >= 3) && 
                 (this.tileMap[this.player.row][(this.player.col - 1)] == 6)) {
                  this.hitEffectFrame = 0;
                  this.hitCol = (this.player.col - 1);
                  this.hitRow = this.player.row;
                  this.tileMap[this.hitRow][this.hitCol] = 0;
               }
               if ((this.player.row == this.friend.row) && (this.player.col - 1 == this.friend.col))
               {
                  this.player.state = 0;
               }

               if ((this.lastKey == KEY_RIGHT) || (this.lastKey == KEY_NUM6)) {
                  this.player.dir = 1;
               }
            }
            break;
         default:
            break;
         }
         // At each whole cell while moving sideways (dir 1 or 3), standing on a box teleports the
         // player to the next same-kind box with an empty cell in ring order i+1..i+3, and the
         // camera snaps there through columnOffsets and rowOffsets. A held direction then pushes a
         // mover beside the destination box right away.
         if (this.player.frame == 0) {
            for (int i = 0; i < this.boxes.length; i++) {
               if ((this.boxes[i].kind != -1) && 
                 ((this.player.dir == 1) || (this.player.dir == 3)) && 
                 (this.player.row == this.boxes[i].row) && 
                 (this.player.col == this.boxes[i].col)) {
                  // teleport to the next free box of the same kind
                  for (int k = i + 1; k <= i + 3; k++) {
                     if ((this.boxes[(k % 4)].kind == this.boxes[i].kind) && 
                       (this.tileMap[this.boxes[(k % 4)].row][this.boxes[(k % 4)].col] == 0)) {
                        this.player.col = this.boxes[(k % 4)].col;
                        this.player.row = this.boxes[(k % 4)].row;
                        this.mapOffsetX = this.columnOffsets[this.player.col];
                        this.mapOffsetY = this.rowOffsets[this.player.row];
                        if (((this.keyHeld) && (this.lastKey == KEY_LEFT)) || (this.lastKey == KEY_NUM4)) {
                           for (int j = 0; j < this.movers.length; j++) {
                              if ((this.movers[j].state == 0) && (this.player.row == this.movers[j].row) && (this.player.col - 1 == this.movers[j].col) && (this.tileMap[this.movers[j].row][(this.movers[j].col - 1)] == 0)) {
                                 this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                                 this.movers[j].state = 1;
                                 this.movers[j].dir = 3;
                                 this.player.state = 5;
                                 break;
                              }
                           }
                        }
                        if (((this.keyHeld) && (this.lastKey == KEY_RIGHT)) || (this.lastKey == KEY_NUM6)) {
                           for (int j = 0; j < this.movers.length; j++) {
                              if ((this.movers[j].state == 0) && (this.player.row == this.movers[j].row) && (this.player.col + 1 == this.movers[j].col) && (this.tileMap[this.movers[j].row][(this.movers[j].col + 1)] == 0)) {
                                 this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                                 this.movers[j].state = 1;
                                 this.movers[j].dir = 1;
                                 this.player.state = 5;
                                 break;
                              }
                           }
                        }
                        break;
                     }
                  }
                  break;
               }
            }
         }
         break;
      // Falling: drawn 0, 7, 14, 18 px lower with the side sprite for dir 1 or 3; the camera
      // follows in rows 2-3.
      case 2:
         if (this.player.frame == 3)
         {
            switch (this.player.dir) {
            case 1:
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.player.frame * 6 + 
                 this.mapOffsetY, 0, 24, 17, 24);
               break;
            case 3:
               drawRegion(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.player.frame * 6 + 
                 this.mapOffsetY, 0, 24, 17, 24, 0);
               break;
            default:
               break;
            }
         }
         else {
            switch (this.player.dir) {
            case 1:
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.player.frame * 7 + 
                 this.mapOffsetY, 0, 24, 17, 24);
               break;
            case 3:
               drawRegion(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.player.frame * 7 + 
                 this.mapOffsetY, 0, 24, 17, 24, 0);
               break;
            default:
               break;
            }
         }

         if ((this.player.row >= 2) && (this.player.row <= 3)) {
            this.mapOffsetY -= 6;
            if (this.mapOffsetY <= -16) {
               this.mapOffsetY = -16;
            }
         }

         this.player.frame += 1;
         if (this.player.frame == 4) {
            this.player.row += 1;
            this.player.frame = 0;
            // The fall ends on any non-empty cell below or at the bottom row, so -1, -2 and 9 stop
            // it here; the state-0 check on the next paint starts a new fall, so in effect the
            // player drops through them.
            if (this.player.row <= this.mapHeight - 2) {
               if (this.tileMap[(this.player.row + 1)][this.player.col] != 0)
               {
                  // Holding down onto a 6 clears it and the fall goes on into that cell.
                  if ((this.keyHeld) && 
                    ((this.lastKey == KEY_DOWN) || (this.lastKey == KEY_NUM8)) && 
                    (this.tileMap[(this.player.row + 1)][this.player.col] == 6))
                  {
                     this.hitEffectFrame = 0;
                     this.hitCol = this.player.col;
                     this.hitRow = (this.player.row + 1);
                     this.tileMap[this.hitRow][this.hitCol] = 0;
                  }
                  else this.player.state = 0; 
               }
            }
            else
            {
               this.player.state = 0;
            }
            // Falling into a box cell teleports as at the end of a sideways step, only when dir is
            // 1 or 3.
            for (int i = 0; i < this.boxes.length; i++) {
               if ((this.boxes[i].kind != -1) && 
                 ((this.player.dir == 1) || (this.player.dir == 3)) && 
                 (this.player.row == this.boxes[i].row) && 
                 (this.player.col == this.boxes[i].col)) {
                  for (int k = i + 1; k <= i + 3; k++) {
                     if ((this.boxes[(k % 4)].kind == this.boxes[i].kind) && 
                       (this.tileMap[this.boxes[(k % 4)].row][this.boxes[(k % 4)].col] == 0)) {
                        this.player.col = this.boxes[(k % 4)].col;
                        this.player.row = this.boxes[(k % 4)].row;
                        this.mapOffsetX = this.columnOffsets[this.player.col];
                        this.mapOffsetY = this.rowOffsets[this.player.row];
                        break;
                     }
                  }
                  break;
               }
            }
         }
         break;
      // Appearing: tall 11x57 frames; frame advances only on paints where frameCounter % 4 == 0,
      // so the three steps take from 7 paints (around the wrap) to 12.
      case 3:
         drawSprite(g, this.heroImage, 
           this.player.col * this.tileSize + this.mapOffsetX + 5, 
           this.player.row * this.tileSize + this.mapOffsetY - 15, 
           35 + 11 * this.player.frame, 72, 11, 57);

         if (this.frameCounter % 4 == 0) {
            this.player.frame += 1;
         }
         if (this.player.frame >= 3) {
            this.player.frame = 0;
            this.player.state = 0;
         }

         break;
      // Fire action: five frames; at frame 4 it writes 15 into the cell diagonally below and ahead
      // (row + 1, col ± 1), which drawMap then runs through its cycle. keyPressed enters this
      // state only when that cell holds 18 and spikeTimer is -1.
      case 4:
         if (this.player.dir == 1) {
            drawSprite(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 68, 24, 
              17, 24);

            switch (this.player.frame) {
            case 0:
               drawSprite(g, this.heroImage, this.player.col * this.tileSize + 18 + 
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY, 
                 0, 99, 5, 8);
               break;
            case 1:
               drawSprite(g, this.heroImage, this.player.col * this.tileSize + 18 + 
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 
                 5, 7, 101, 8, 5);

               break;
            case 2:
               drawSprite(g, this.heroImage, this.player.col * this.tileSize + 26 + 
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 
                 7, 0, 107, 12, 16);

               break;
            case 3:
               drawSprite(g, this.heroImage, this.player.col * this.tileSize + 26 + 
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 
                 7, 12, 107, 12, 
                 16);

               break;
            case 4:
               drawSprite(g, this.heroImage, this.player.col * this.tileSize + 26 + 
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 
                 7, 24, 107, 
                 12, 16);
               this.tileMap[(this.player.row + 1)][(this.player.col + 1)] = 15;
               break;
            default:
               break;
            }
         } else {
            drawRegion(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 68, 24, 
              17, 24, 0);

            switch (this.player.frame) {
            case 0:
               drawRegion(g, this.heroImage, this.player.col * this.tileSize -2 + 
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY, 0, 
                 99, 5, 8, 0);

               break;
            case 1:
               drawRegion(g, this.heroImage, this.player.col * this.tileSize -2 + 
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 5, 
                 7, 101, 8, 5, 0);

               break;
            case 2:
               drawRegion(g, this.heroImage, this.player.col * this.tileSize - 14 +
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 7, 
                 0, 107, 12, 16, 0);

               break;
            case 3:
               drawRegion(g, this.heroImage, this.player.col * this.tileSize - 14 +
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 7, 
                 12, 107, 12, 16, 0);

               break;
            case 4:
               drawRegion(g, this.heroImage, this.player.col * this.tileSize - 14 +
                 this.mapOffsetX, 
                 this.player.row * this.tileSize + this.mapOffsetY + 7, 
                 24, 107, 
                 12, 16, 0);
               this.tileMap[(this.player.row + 1)][(this.player.col - 1)] = 15;
               break;
            default:
               break;
            }
         }

         // Lasts five paints, then the player stands.
         this.player.frame += 1;
         if (this.player.frame >= 5) {
            this.player.frame = 0;
            this.player.state = 0;
         }
         break;
      // Pushing: like walking but with the push sprite row 48; at the next cell it walks on if the
      // cell ahead is empty, or pushes another spider under the same enemy test.
      case 5:
         switch (this.player.dir) {
         case 1:
            drawSprite(g, this.heroImage, 
              this.player.col * this.tileSize + this.player.frame * 6 + 
              this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 
              this.player.frame * 17, 48, 17, 24);

            if ((this.player.col >= 2) && (this.player.col <= this.mapWidth - 4)) {
               this.mapOffsetX -= 6;
               if (this.mapOffsetX <= -2268) {
                  this.mapOffsetX = -2268;
               }
            }

            this.player.frame += 1;
            if (this.player.frame == 4) {
               this.player.col += 1;
               this.player.frame = 0;
               if ((this.tileMap[(this.player.row + 1)][this.player.col] != 0) && (this.tileMap[(this.player.row + 1)][this.player.col] != -1) && (this.tileMap[(this.player.row + 1)][this.player.col] != -2) && (this.tileMap[(this.player.row + 1)][this.player.col] != 9))
               {
                  if ((!this.keyHeld) || 
                    ((this.lastKey != KEY_RIGHT) && (this.lastKey != KEY_NUM6)) || 
                    ((this.player.dir == 1) && 
                    ((this.player.col == this.mapWidth - 1) || 
                    ((this.player.col < this.mapWidth - 1) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 0) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 10) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 6) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 27) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 9) && 
                    (this.tileMap[this.player.row][(this.player.col + 1)] != 12)) || 
                    ((this.tileMap[this.player.row][(this.player.col + 1)] == 12) && 
                    (this.tileMap[this.player.row][(this.player.col + 2)] != 0)))))
                  {
                     this.player.state = 0;
                  }
                  if ((((this.keyHeld) && 
                    (this.lastKey == KEY_RIGHT)) || 
                    (this.lastKey == KEY_NUM6)) && (this.player.col <= this.mapWidth - 1)) {
                     if (this.tileMap[this.player.row][(this.player.col + 1)] == 0)
                     {
                        this.player.state = 1;
                     } else if ((this.player.col <= this.mapWidth - 1) && 
                       (this.tileMap[this.player.row][(this.player.col + 1)] == 12)) {
                        if ((this.player.col <= this.mapWidth - 2) && 
                          (this.tileMap[this.player.row][(this.player.col + 2)] == 0))
                        {
                           boolean blocked = false;
                           for (int j = 0; j < this.enemies.length; j++) {
                              if ((this.enemies[j].state != -1) && 
                                ((this.enemies[j].col == this.player.col + 2) || 
                                ((this.enemies[j].col == this.player.col + 3) && 
                                (this.enemies[j].frame != 0))) && 
                                (this.enemies[j].row == this.player.row)) {
                                 blocked = true;
                                 break;
                              }
                           }

                           if (!blocked) {
                              this.tileMap[this.player.row][(this.player.col + 1)] = 0;
                              for (int j = 0; j < this.spiders.length; j++) {
                                 if ((this.spiders[j].state == 0) && 
                                   (this.spiders[j].col == this.player.col + 1) && 
                                   (this.spiders[j].row == this.player.row)) {
                                    this.spiders[j].state = 1;
                                    this.spiders[j].mode = 1;
                                    break;
                                 }
                              }
                           } else {
                              this.player.state = 0;
                           }
                        }
                        else
                        {
                           this.player.state = 0;
                        }
                     }
                  }
                  if ((this.lastKey == KEY_UP) || (this.lastKey == KEY_NUM2)) {
                     if (this.tileMap[this.player.row][this.player.col] == 10)
                        this.player.dir = 0;
                     else {
                        this.player.state = 0;
                     }
                  }
               }
               else {
                  this.player.state = 2;
               }

               if ((this.player.row == this.friend.row) && (this.player.col + 1 == this.friend.col))
               {
                  this.player.state = 0;
               }
               if ((this.lastKey == KEY_LEFT) || (this.lastKey == KEY_NUM4)) {
                  this.player.dir = 3;
               }
               if ((this.player.state == 1) && 
                 (this.player.col < this.mapWidth - 1) && 
                 (this.tileMap[this.player.row][(this.player.col + 1)] == 6)) {
                  this.hitEffectFrame = 0;
                  this.hitCol = (this.player.col + 1);
                  this.hitRow = this.player.row;
                  this.tileMap[this.hitRow][this.hitCol] = 0;
               }
            }
            break;
         case 3:
            drawRegion(g, this.heroImage, 
              this.player.col * this.tileSize - this.player.frame * 6 + 
              this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 
              this.player.frame * 17, 48, 17, 24, 0);

            if ((this.player.col >= 3) && (this.player.col <= this.mapWidth - 3)) {
               this.mapOffsetX += 6;
               if (this.mapOffsetX >= 0) {
                  this.mapOffsetX = 0;
               }
            }
            this.player.frame += 1;
            if (this.player.frame == 4) {
               this.player.col -= 1;
               this.player.frame = 0;
               if ((this.tileMap[(this.player.row + 1)][this.player.col] != 0) && (this.tileMap[(this.player.row + 1)][this.player.col] != -1) && (this.tileMap[(this.player.row + 1)][this.player.col] != -2) && (this.tileMap[(this.player.row + 1)][this.player.col] != 9))
               {
                  if ((!this.keyHeld) || 
                    ((this.lastKey != KEY_LEFT) && (this.lastKey != KEY_NUM4)) || 
                    ((this.player.dir == 3) && 
                    ((this.player.col == 0) || 
                    ((this.player.col > 0) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 0) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 10) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 6) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] != 12)))))
                  {
                     this.player.state = 0;
                  }
                  if (((this.keyHeld) && 
                    (this.lastKey == KEY_LEFT)) || 
                    (this.lastKey == KEY_NUM4)) {
                     if (this.player.col >= 1) {
                        if (this.tileMap[this.player.row][(this.player.col - 1)] == 0)
                        {
                           this.player.state = 1;
                        } else if ((this.player.col >= 1) && 
                          (this.tileMap[this.player.row][(this.player.col - 1)] == 12)) {
                           if ((this.player.col >= 2) && 
                             (this.tileMap[this.player.row][(this.player.col - 2)] == 0))
                           {
                              boolean blocked = false;
                              for (int j = 0; j < this.enemies.length; j++) {
                                 if ((this.enemies[j].state != -1) && 
                                   ((this.enemies[j].col == this.player.col - 2) || 
                                   ((this.enemies[j].col == this.player.col - 3) && 
                                   (this.enemies[j].frame != 0))) && 
                                   (this.enemies[j].row == this.player.row)) {
                                    blocked = true;
                                    break;
                                 }
                              }

                              if (!blocked) {
                                 this.tileMap[this.player.row][(this.player.col - 1)] = 0;
                                 for (int j = 0; j < this.spiders.length; j++) {
                                    if ((this.spiders[j].state == 0) && 
                                      (this.spiders[j].col == this.player.col - 1) && 
                                      (this.spiders[j].row == this.player.row)) {
                                       this.spiders[j].state = 1;
                                       this.spiders[j].mode = 3;
                                       this.player.state = 5;
                                       break;
                                    }
                                 }
                              } else {
                                 this.player.state = 0;
                              }
                           }
                           else
                           {
                              this.player.state = 0;
                           }
                        }
                     }
                  } else if ((this.lastKey == KEY_UP) || (this.lastKey == KEY_NUM2)) {
                     if (this.tileMap[this.player.row][this.player.col] == 10)
                        this.player.dir = 0;
                     else {
                        this.player.state = 0;
                     }
                  }
               }
               else {
                  this.player.state = 2;
               }

               if ((this.player.state == 1) && 
                 (this.player.col >= 3) && 
                 (this.tileMap[this.player.row][(this.player.col - 1)] == 6)) {
                  this.hitEffectFrame = 0;
                  this.hitCol = (this.player.col - 1);
                  this.hitRow = this.player.row;
                  this.tileMap[this.hitRow][this.hitCol] = 0;
               }
               if ((this.player.row == this.friend.row) && (this.player.col - 1 == this.friend.col))
               {
                  this.player.state = 0;
               }

               if ((this.lastKey == KEY_RIGHT) || (this.lastKey == KEY_NUM6)) {
                  this.player.dir = 1;
               }
            }
            break;
         default:
            break;
         }
         break;
      // Exit animation: eight paints, then the win screen with stateTimer at 0.
      case 6:
         drawSprite(g, this.heroImage, 
           this.player.col * this.tileSize + this.mapOffsetX + 3, 
           this.player.row * this.tileSize + this.mapOffsetY - 3, 
           this.player.frame % 4 / 2 * 17, 72, 17, 27);

         this.player.frame += 1;
         if (this.player.frame >= 8) {
            this.player.frame = 0;
            this.state = STATE_WIN;
            loadScreenImages();
            this.stateTimer = 0;
         }

         break;
      // Death: one paint of the first pose, then seven of the second; after eight paints loseLife
      // runs.
      case 7:
         if (this.player.dir == 1) {
            if (this.player.frame == 0)
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.mapOffsetY + 9, 0, 
                 81, 16, 18);
            else {
               drawSprite(g, this.heroImage, 
                 this.player.col * this.tileSize + this.mapOffsetX + 3, 
                 this.player.row * this.tileSize + this.mapOffsetY + 18, 
                 68, 72, 25, 9);
            }
         }
         else if (this.player.frame == 0) {
            drawRegion(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY + 9, 0, 
              81, 16, 18, 0);
         } else {
            drawRegion(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY + 18, 
              68, 72, 25, 9, 0);
         }

         this.player.frame += 1;
         if (this.player.frame >= 8) {
            this.player.frame = 0;
            loseLife();
         }
         break;
      // Turning: the side sprite shows for two paints. If the direction is still held, the same
      // clear, step and push logic as in keyPressed runs; otherwise the player stands.
      case 8:
         switch (this.player.dir) {
         case 1:
            drawSprite(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 0, 
              24, 17, 24);
            break;
         case 3:
            drawRegion(g, this.heroImage, 
              this.player.col * this.tileSize + this.mapOffsetX + 3, 
              this.player.row * this.tileSize + this.mapOffsetY, 0, 
              24, 17, 24, 0);
            break;
         default:
            break;
         }

         this.player.frame += 1;
         if (this.player.frame >= 2) {
            this.player.frame = 0;
            switch (this.player.dir)
            {
            case 1:
               if ((this.keyHeld) && ((this.lastKey == KEY_RIGHT) || (this.lastKey == KEY_NUM6))) {
                  if (this.tileMap[this.player.row][(this.player.col + 1)] == 6) {
                     this.hitEffectFrame = 0;
                     this.hitCol = (this.player.col + 1);
                     this.hitRow = this.player.row;
                     this.tileMap[this.hitRow][this.hitCol] = 0;
                  }

                  // A moving spider in the cell diagonally above and ahead blocks the step, so the
                  // player does not walk under a spider that is falling or sliding in.
                  boolean canWalk = true;
                  for (int j = 0; j < this.spiders.length; j++) {
                     if ((this.spiders[j].state == 1) && 
                       (this.spiders[j].col == this.player.col + 1) && 
                       (this.spiders[j].row == this.player.row - 1)) {
                        canWalk = false;
                        break;
                     }
                  }
                  if ((canWalk) && ((this.tileMap[this.player.row][(this.player.col + 1)] == 0) || (this.tileMap[this.player.row][(this.player.col + 1)] == 10) || (this.tileMap[this.player.row][(this.player.col + 1)] == 27) || (this.tileMap[this.player.row][(this.player.col + 1)] == 9))) {
                     this.player.state = 1;
                  }

                  for (int j = 0; j < this.movers.length; j++) {
                     if ((this.movers[j].state == 0) && (this.player.row == this.movers[j].row) && (this.player.col + 1 == this.movers[j].col) && (this.movers[j].col <= this.mapWidth - 1) && (this.tileMap[this.movers[j].row][(this.movers[j].col + 1)] == 0)) {
                        this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                        this.movers[j].state = 1;
                        this.movers[j].dir = 1;
                        this.player.state = 5;
                        break;
                     }
                  }
                  if ((this.tileMap[this.player.row][(this.player.col + 1)] == 12) && 
                    (this.tileMap[this.player.row][(this.player.col + 2)] == 0)) {
                     boolean blocked = false;
                     for (int j = 0; j < this.enemies.length; j++) {
                        if ((this.enemies[j].state != -1) && 
                          ((this.enemies[j].col == this.player.col + 2) || 
                          ((this.enemies[j].col == this.player.col + 3) && 
                          (this.enemies[j].frame != 0))) && 
                          (this.enemies[j].row == this.player.row)) {
                           blocked = true;
                           break;
                        }
                     }

                     if (!blocked) {
                        this.tileMap[this.player.row][(this.player.col + 1)] = 0;
                        for (int j = 0; j < this.spiders.length; j++) {
                           if ((this.spiders[j].state == 0) && 
                             (this.spiders[j].col == this.player.col + 1) && 
                             (this.spiders[j].row == this.player.row)) {
                              this.spiders[j].state = 1;
                              this.spiders[j].mode = 1;
                              break;
                           }
                        }
                        this.player.dir = 1;
                        this.player.state = 5;
                     }
                  }
                  if ((this.player.row == this.friend.row) && (this.player.col + 1 == this.friend.col)) {
                     this.player.state = 0;
                  }
                  break;
               }
               this.player.state = 0;
               break;
            case 3:
               if ((this.keyHeld) && ((this.lastKey == KEY_LEFT) || (this.lastKey == KEY_NUM4))) {
                  if (this.tileMap[this.player.row][(this.player.col - 1)] == 6) {
                     this.hitEffectFrame = 0;
                     this.hitCol = (this.player.col - 1);
                     this.hitRow = this.player.row;
                     this.tileMap[this.hitRow][this.hitCol] = 0;
                  }

                  boolean canWalk = true;
                  for (int j = 0; j < this.spiders.length; j++) {
                     if ((this.spiders[j].state == 1) && 
                       (this.spiders[j].col == this.player.col - 1) && 
                       (this.spiders[j].row == this.player.row - 1)) {
                        canWalk = false;
                        break;
                     }
                  }

                  if ((canWalk) && (
                    (this.tileMap[this.player.row][(this.player.col - 1)] == 0) || 
                    (this.tileMap[this.player.row][(this.player.col - 1)] == 10) || 
                    (this.tileMap[this.player.row][(this.player.col - 1)] == 27) || 
                    (this.tileMap[this.player.row][(this.player.col - 1)] == 9)))
                  {
                     this.player.state = 1;
                  }

                  for (int j = 0; j < this.movers.length; j++) {
                     if ((this.movers[j].state == 0) && 
                       (this.player.row == this.movers[j].row) && 
                       (this.player.col - 1 == this.movers[j].col) && 
                       (this.movers[j].col >= 1) && 
                       (this.tileMap[this.movers[j].row][(this.movers[j].col - 1)] == 0)) {
                        this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                        this.movers[j].state = 1;
                        this.movers[j].dir = 3;
                        this.player.state = 5;
                        break;
                     }
                  }

                  if ((this.player.col - 1 >= 0) && 
                    (this.tileMap[this.player.row][(this.player.col - 1)] == 12) && 
                    (this.player.col - 2 >= 0) && 
                    (this.tileMap[this.player.row][(this.player.col - 2)] == 0)) {
                     boolean blocked = false;
                     for (int j = 0; j < this.enemies.length; j++) {
                        if ((this.enemies[j].state != -1) && 
                          ((this.enemies[j].col == this.player.col - 2) || 
                          ((this.enemies[j].col == this.player.col - 3) && 
                          (this.enemies[j].frame != 0))) && 
                          (this.enemies[j].row == this.player.row)) {
                           blocked = true;
                           break;
                        }
                     }

                     if (!blocked) {
                        this.tileMap[this.player.row][(this.player.col - 1)] = 0;
                        for (int j = 0; j < this.spiders.length; j++) {
                           if ((this.spiders[j].state == 0) && 
                             (this.spiders[j].col == this.player.col - 1) && 
                             (this.spiders[j].row == this.player.row)) {
                              this.spiders[j].state = 1;
                              this.spiders[j].mode = 3;
                              break;
                           }
                        }
                        this.player.dir = 3;
                        this.player.state = 5;
                     }
                  }
                  if ((this.player.row == this.friend.row) && (this.player.col - 1 == this.friend.col)) {
                     this.player.state = 0;
                  }
                  break;
               }
               this.player.state = 0;
               break;
            default:
               break;
            }
            // After a turn, standing in a 5 or 18 cell costs a life as in state 0.
            if ((this.state == STATE_GAME) && ((this.tileMap[this.player.row][this.player.col] == 5) || (this.tileMap[this.player.row][this.player.col] == 18))) {
               loseLife();
            }
         }
         break;
      default:
         break;
      }

      // Runs in every state and on every screen that reaches drawPlayer, including map view: a 13
      // cell below the player costs a life.
      if ((this.player.row + 1 <= 5) && 
        (this.tileMap[(this.player.row + 1)][this.player.col] == 13)) {
         loseLife();
      }
      // Picking up the goal removes its 9 from the grid and sets goalReached, which the HUD shows.
      if ((!this.goalReached) && (this.player.col == this.goalCol) && (this.player.row == this.goalRow))
      {
         this.tileMap[this.player.row][this.player.col] = 0;
         this.goalReached = true;
      }
      // With the goal held, reaching the exit starts the exit animation once and freezes every
      // walking enemy (state 3).
      if ((this.goalReached) && 
        (this.player.col == this.exitCol) && 
        (this.player.row == this.exitRow) && 
        (this.player.state != 6)) {
         this.player.state = 6;
         this.player.frame = 0;
         for (int i = 0; i < this.enemies.length; i++)
            if (this.enemies[i].state == 0) {
               this.enemies[i].state = 3;
            }
      }
   }

   // draws a horizontally mirrored region of the image
   void drawRegion(Graphics g, Image img, int drawX, int drawY, int srcX, int srcY, int width, int height, int anchor)
   {
      // Only anchors that isVisible handles pass this test, and regions entirely off the screen
      // are skipped.
      if ((img != null) && (isVisible(drawX, drawY, width, height, anchor))) {
         // The whole image is flipped and then clipped.
         int manipulate = DirectGraphics.FLIP_HORIZONTAL;
         DirectGraphics gd = DirectUtils.getDirectGraphics(g);
         // With the whole image flipped, the wanted region starts at image width - (srcX + width)
         // instead of srcX; e.g. in a 100-px-wide sheet, srcX 23 and width 23 give 54.
         int flippedSrcX = img.getWidth() - (srcX + width);
         // isVisible returns false for top-centre, top-right and bottom-centre, so only 0,
         // top-left, centre and bottom-left ever draw.
         switch (anchor) {
         case 0:
         case Graphics.TOP | Graphics.LEFT:
            g.setClip(drawX, drawY, width, height);
            gd.drawImage(img, drawX - flippedSrcX, drawY - srcY, 
              Graphics.LEFT | Graphics.TOP, manipulate);
            break;
         case Graphics.HCENTER | Graphics.VCENTER:
            g.setClip(drawX - (width >>> 1), drawY - (height >>> 1), width, height);
            gd.drawImage(img, 
              drawX - flippedSrcX - (width >>> 1), drawY - srcY - (height >>> 1), Graphics.LEFT | Graphics.TOP, 
              manipulate);
            break;
         case Graphics.TOP | Graphics.HCENTER:
            g.setClip(drawX - (width >>> 1), drawY, width, height);
            gd.drawImage(img, drawX - flippedSrcX - (width >>> 1), drawY - srcY, 
              Graphics.LEFT | Graphics.TOP, 
              manipulate);
            break;
         case Graphics.TOP | Graphics.RIGHT:
            g.setClip(drawX - width, drawY, width, height);
            gd.drawImage(img, drawX - flippedSrcX - width, drawY - srcY, Graphics.LEFT | Graphics.TOP, 
              manipulate);
            break;
         case Graphics.BOTTOM | Graphics.HCENTER:
            g.setClip(drawX - (width >>> 1), drawY - height, width, height);
            gd.drawImage(img, 
              drawX - flippedSrcX - (width >>> 1), drawY - srcY - height, Graphics.LEFT | Graphics.TOP, 
              manipulate);
            break;
         case Graphics.BOTTOM | Graphics.LEFT:
            g.setClip(drawX, drawY - height, width, height);
            gd.drawImage(img, drawX - flippedSrcX, drawY - srcY - height, Graphics.LEFT | Graphics.TOP, 
              manipulate);
            break;
         default:
            break;
         }
         // Restores a clip 20 screens wide and 2 high rather than the screen rectangle drawSprite
         // uses; both leave the full screen drawable.
         g.setClip(0, 0, this.screenWidth * 20, this.screenHeight * 2);
      }
   }

   /**
    * Returns false when the rectangle placed with this anchor lies entirely off the 128x128 area,
    * and for any anchor other than 0, top-left, centre or bottom-left. E.g. top-left at x -24 with
    * width 24 is culled, at x -23 it is drawn.
    */
   boolean isVisible(int drawX, int drawY, int width, int height, int anchor)
   {
      switch (anchor) {
      case 0:
      case Graphics.TOP | Graphics.LEFT:
         if ((drawX <= -width) || (drawX >= this.screenWidth) || (drawY <= -height) || 
           (drawY >= this.screenHeight)) break;
         return true;
      case Graphics.HCENTER | Graphics.VCENTER:
         if ((drawX + width / 2 <= 0) || (drawX - width / 2 >= this.screenWidth) || (drawY + height / 2 <= 0) || 
           (drawY - height >= this.screenHeight)) break;
         return true;
      case Graphics.BOTTOM | Graphics.LEFT:
         if ((drawX <= -width) || (drawX >= this.screenWidth) || (drawY <= 0) || 
           (drawY >= this.screenHeight + height)) break;
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * Draws the width x height region at srcX, srcY of img at drawX, drawY by clipping to the
    * destination and drawing the whole image shifted by the source position. The clip is reset to
    * the screen afterwards, so a clip set by a caller does not survive this call.
    */
   void drawSprite(Graphics g, Image img, int drawX, int drawY, int srcX, int srcY, int width, int height)
   {
      // Quick exit for cells right of or below the screen before the full visibility test.
      if ((drawX >= this.screenWidth) || (drawY >= this.screenHeight)) {
         return;
      }
      if (!isVisible(drawX, drawY, width, height, 0)) {
         return;
      }
      g.setClip(drawX, drawY, width, height);
      drawImageAt(g, img, drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * The background is drawn once at the origin, then tiled as 64x128 strips from x 0 to 1216 in
    * screen coordinates, independent of the camera; drawSprite culls every strip past the right
    * edge, leaving the first two.
    */
   void drawBackground(Graphics g) {
      drawImageAt(g, this.backgroundImage, 0, 0, 0);
      for (int i = 0; i < 20; i++)
         drawSprite(g, this.backgroundImage, i * 64, 0, 0, 0, 64, 
           128);
   }

   /**
    * Draws the exit tile, runs one gravity pass for loose objects, then draws every non-empty cell
    * and, during play, steps the hazard cells.
    */
   void drawMap(Graphics g)
   {
      // The exit is not in tileMap, so its tile (sheet cell 0, 0) is drawn here before the grid.
      drawSprite(g, this.tileImage, 
        this.tileSize * this.exitCol + this.mapOffsetX, 
        this.tileSize * this.exitRow + this.mapOffsetY, 
        0, 0, this.tileSize, this.tileSize);
      // Gravity runs only at whole-cell player positions (frame 0).
      if (this.player.frame == 0) {
         // let loose objects fall by one cell, one column per frame
         boolean fell = false;
         for (int i = 0; i < this.mapWidth; i++) {
            // The player's own column is skipped unless the player is standing (state 0).
            if (((i == this.player.col) && (this.player.state == 0)) || (i != this.player.col)) {
               for (int j = this.mapHeight - 1; j > 0; j--) {
                  boolean move = true;
                  // In states 0, 4 and 8 the player's cell never receives a falling object; in
                  // states 1 and 5 the cell being entered is protected as well.
                  if ((this.player.state != 0) && (this.player.state != 8) && 
                    (this.player.state != 4)) {
                     if ((this.player.state == 1) || (this.player.state == 5)) {
                        if (this.player.dir == 1) {
                           if (((this.player.col + 1 == i) || (this.player.col == i)) && (this.player.row == j)) {
                              move = false;
                           }
                        }
                        else if ((this.player.dir == 3) && 
                          ((this.player.col - 1 == i) || (this.player.col == i)) && 
                          (this.player.row == j)) {
                           move = false;
                        }
                     }
                  } else if ((this.player.col == i) && (this.player.row == j)) {
                     move = false;
                  }

                  // Only codes 6, 11 and 9 fall. For 11 the matching mover record moves down too,
                  // and for 9 goalRow follows, so the records stay in line with the grid.
                  if ((move) && (this.tileMap[j][i] == 0) && 
                    ((this.tileMap[(j - 1)][i] == 6) || 
                    (this.tileMap[(j - 1)][i] == 11) || 
                    (this.tileMap[(j - 1)][i] == 9))) {
                     if (this.tileMap[(j - 1)][i] == 11) {
                        for (int k = 0; k < this.movers.length; k++) {
                           if ((this.movers[k].col == i) && 
                             (this.movers[k].row == j - 1)) {
                              this.movers[k].row += 1;
                              break;
                           }
                        }
                     }
                     else if (this.tileMap[(j - 1)][i] == 9) {
                        this.goalRow += 1;
                     }
                     this.tileMap[j][i] = this.tileMap[(j - 1)][i];
                     this.tileMap[(j - 1)][i] = 0;
                     fell = true;
                  }
               }
            }

            // Stops after the first column where something fell, so at most one column drops per
            // paint, and scanning bottom-up moves each object at most one row. E.g. a 6 with two
            // empty cells below takes two paints to land, while objects in later columns wait.
            if (fell) break;
         }
      }

      // Tile code c is drawn from sheet column c % 5, row c / 5: code 11 gives (24, 48), the same
      // frame as a parked mover. 12 is skipped because spiders draw themselves; negative codes
      // give a negative srcX, so the image lands right of the clipped cell and nothing shows.
      for (int i = 0; i < this.mapHeight; i++)
         for (int j = 0; j < this.mapWidth; j++) {
            if ((this.tileMap[i][j] != 0) && (this.tileMap[i][j] != 12))
            {
               drawSprite(g, this.tileImage, 
                 this.tileSize * j + this.mapOffsetX, 
                 this.tileSize * i + this.mapOffsetY, 
                 this.tileMap[i][j] % 5 * this.tileSize, 
                 this.tileMap[i][j] / 5 * this.tileSize, 
                 this.tileSize, this.tileSize);
            }
            // The hazard cycle below runs only in STATE_GAME, so it pauses in map view and
            // dialogs.
            if (this.state != STATE_GAME)
               continue;
            switch (this.tileMap[i][j]) {
            // -2 cells count the same shared timer and turn into 22 at 25.
            case -2:
              this.spikeTimer += 1;
              if (this.spikeTimer >= 25)
                this.tileMap[i][j] = 22; break;
            case -1:
              this.spikeTimer += 1;
              if (this.spikeTimer >= 25)
                this.tileMap[i][j] = 17; break;
            // Worked cycle: firing sets spikeTimer to 0 and the fire action writes 15, then one
            // change per paint gives 15 → 16 → 17 → -1. Each -1 or -2 cell adds one to the shared
            // timer per paint; at 25, -1 becomes 17 and, with the timer non-zero, runs 17 → 16 →
            // 15 → 18, where the timer returns to -1 and firing works again.
            case 15:
              if (this.spikeTimer == 0)
                this.tileMap[i][j] = 16;
              else {
                this.tileMap[i][j] = 18;
                this.spikeTimer = -1;
              }break;
            case 16:
              if (this.spikeTimer == 0)
                this.tileMap[i][j] = 17;
              else
                this.tileMap[i][j] = 15;
              break;
            case 17:
              if (this.spikeTimer == 0)
                this.tileMap[i][j] = -1;
              else
                this.tileMap[i][j] = 16;
              break;
            default:
              break;
            }
         }
   }

   /**
    * Draws the status bar, the level number (level + 1), one icon per life, the goal icon once
    * collected, and an 11-segment clock. The clock is counted here: each STATE_GAME paint takes
    * one from timeLeft, and reaching 0 costs a life, whose reload refills it.
    */
   void drawHud(Graphics g)
   {
      drawSprite(g, this.barImage, 0, 0, 0, 0, 119, 44);
      drawSprite(g, this.barImage, 90, 0, 87, 45, 33, 28);
      g.setFont(this.font);
      g.setColor(255, 255, 255);
      g.drawString(1 + this.level + "", 100, 10, 
     		Graphics.TOP | Graphics.HCENTER);
      for (int i = 0; i < this.player.lives; i++) {
         drawSprite(g, this.barImage, 50 + 10 * i, 20, 2, 43, 11, 11);
      }

      if (this.goalReached)
        drawSprite(g, this.barImage, 45, 28, 16, 45, 12, 11);
      drawSprite(g, this.barImage, 57, 28, 30, 44, 12, 11);

      if (this.state == STATE_GAME) {
        this.timeLeft -= 1;
        if (this.timeLeft <= 0) {
          loseLife();
        }
      }

      for (int i = 0; i < 11; i++) {
        drawSprite(g, this.barImage, 75 + 3 * i, 32, 45, 47, 5, 3);
      }

      // Filled segments = 11 * timeLeft / levelTimes[level], truncated: 4800 left gives 11, 2400
      // gives 5 (26400 / 4800 = 5.5), and anything below 437 gives none.
      for (int i = 0; i < 11 * this.timeLeft / this.levelTimes[this.level]; i++)
        drawSprite(g, this.barImage, 75 + 3 * i, 32, 45, 44, 5, 3);
   }

   /**
    * Digits 0-9, star, pound, both soft keys and raw 8 pass through unchanged; everything else
    * becomes a game action through getGameAction. Raw 8 equals KEY_FIRE, so it acts as fire.
    */
   int mapKey(int k)
   {
      int key;
      if (((k >= KEY_NUM0) && (k <= KEY_NUM9)) || (k == KEY_SOFT_LEFT) || (k == KEY_SOFT_RIGHT) || 
        (k == 8) || (k == KEY_POUND) || (k == KEY_STAR)) {
         key = k;
      }
      else
      {
         key = getGameAction(k);
      }
      return key;
   }

   /**
    * Records the key for the per-paint movement code, then handles it for the current screen. Game
    * moves only start here; drawPlayer finishes them over later paints and reads lastKey and
    * keyHeld at each cell boundary.
    */
   public void keyPressed(int keyCode) {
      keyCode = mapKey(keyCode);
      this.lastKey = keyCode;
      this.keyHeld = true;
      switch (this.state)
      {
      // Same advance as drawLogo's timer, and it resets the two-second wait.
      case STATE_LOGO:
         this.logoIndex += 1;
         this.lastTickMs = System.currentTimeMillis();
         if (this.logoIndex == 3) {
            this.state = STATE_MENU;
            for (int i = 0; i < this.logoImages.length; i++) {
               this.logoImages[i] = null;
            }
            loadScreenImages();
         }
         break;
      case STATE_MENU:
         // Keys are ignored until the menu intro finishes.
         if (this.menuRevealIndex > 11) {
           switch (keyCode) {
           case KEY_SOFT_LEFT:
           case KEY_FIRE:
             switch (this.menuIndex) {
             // Start goes to the story pages; the level loads only after the last page.
             case 0:
               this.state = STATE_STORY;
               this.storyIndex = 0;
               this.storyScroll = 45;
               loadScreenImages();
               break;
             case 1:
               // The load screen starts at level 0; up and down there pick within 0..scores[0].
               this.state = STATE_LOAD;
               this.level = 0;
               break;
             case 2:
               this.state = STATE_INFO_MENU;
               this.helpIndex = 0;
               this.backToMenu = true;
               break;
             case 3:
               this.state = STATE_RANKING;
               break;
             case 4:
               this.listOffset = 0;
               this.state = STATE_CREDITS;
               break;
             case 5:
               this.state = STATE_SOUND;
               this.backToMenu = true;
               break;
             case 6:
               GameMIDlet.quit();
               break;
             default:
               break;
             }
             break;
           // Only game-action up and down move the selection here.
           case KEY_UP:
             this.menuIndex -= 1;
             if (this.menuIndex == -1)
               this.menuIndex = 6;
             break;
           case KEY_DOWN:
             this.menuIndex += 1;
             if (this.menuIndex == 7)
               this.menuIndex = 0;
             break;
           default:
             break;
           }
         }
         break;
      case STATE_GAME:
        switch (keyCode) {
        // The right soft key pauses with the game images kept; the left soft key opens the pause
        // menu, which swaps in the menu images.
        case KEY_SOFT_RIGHT:
          onPause();
          this.state = STATE_PAUSED;
          this.pauseDrawn = 0;
          break;
        case KEY_SOFT_LEFT:
          onPause();
          this.state = STATE_PAUSE_MENU;
          loadScreenImages();
          this.optionIndex = 0;
          break;
        case KEY_UP:
        case KEY_NUM2:
          // Climbing needs a standing, whole-cell player in a 10 cell with 10, 0, 27 or 9 above. A
          // press while facing left or right only turns to face up; the next press starts the
          // climb.
          if ((this.player.frame == 0) && (this.player.state == 0) && (this.tileMap[this.player.row][this.player.col] == 10) && 
            ((this.tileMap[(this.player.row - 1)][this.player.col] == 10) || (this.tileMap[(this.player.row - 1)][this.player.col] == 0) || (this.tileMap[(this.player.row - 1)][this.player.col] == 27) || (this.tileMap[(this.player.row - 1)][this.player.col] == 9))) {
            if ((this.player.dir != 0) && (this.player.dir != 2))
              this.player.dir = 0;
            else if ((this.player.state != 2) && (this.player.row > 0)) {
              this.player.dir = 0;
              this.player.state = 1;
            }
          }
          break;
        case KEY_LEFT:
        case KEY_NUM4:
          // Left: when already facing left, try to step now; otherwise turn first (state 8), and
          // drawPlayer retries the step after two paints if left is still held.
          if ((this.player.col > 0) && (this.player.state == 0)) {
            if (this.player.dir == 3) {
              // A 6 ahead is cleared before the walk test, so the step below can go into that
              // cell.
              if (this.tileMap[this.player.row][(this.player.col - 1)] == 6) {
                this.hitEffectFrame = 0;
                this.hitCol = (this.player.col - 1);
                this.hitRow = this.player.row;
                this.tileMap[this.hitRow][this.hitCol] = 0;
              }

              // A moving spider diagonally above the target cell blocks the step.
              boolean canWalk = true;
              for (int j = 0; j < this.spiders.length; j++) {
                if ((this.spiders[j].state == 1) && (this.spiders[j].col == this.player.col - 1) && (this.spiders[j].row == this.player.row - 1)) {
                  canWalk = false;
                  break;
                }
              }

              if ((canWalk) && ((this.tileMap[this.player.row][(this.player.col - 1)] == 0) || (this.tileMap[this.player.row][(this.player.col - 1)] == 10) || (this.tileMap[this.player.row][(this.player.col - 1)] == 27) || (this.tileMap[this.player.row][(this.player.col - 1)] == 9))) {
                this.player.state = 1;
              }

              // A parked mover ahead is pushed when the cell beyond it is empty.
              for (int j = 0; j < this.movers.length; j++) {
                if ((this.movers[j].state == 0) && (this.player.row == this.movers[j].row) && (this.player.col - 1 == this.movers[j].col) && (this.movers[j].col >= 1) && (this.tileMap[this.movers[j].row][(this.movers[j].col - 1)] == 0)) {
                  this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                  this.movers[j].state = 1;
                  this.movers[j].dir = 3;
                  this.player.state = 5;
                  break;
                }
              }

              // A resting spider ahead is pushed when the cell beyond is empty and no enemy is
              // there or arriving; state 5 plays the push.
              if ((this.player.col - 1 >= 0) && (this.tileMap[this.player.row][(this.player.col - 1)] == 12) && (this.player.col - 2 >= 0) && (this.tileMap[this.player.row][(this.player.col - 2)] == 0))
              {
                boolean blocked = false;
                for (int j = 0; j < this.enemies.length; j++) {
                  if ((this.enemies[j].state != -1) && ((this.enemies[j].col == this.player.col - 2) || ((this.enemies[j].col == this.player.col - 3) && (this.enemies[j].frame != 0))) && (this.enemies[j].row == this.player.row))
                  {
                    blocked = true;
                    break;
                  }
                }

                if (!blocked) {
                  this.tileMap[this.player.row][(this.player.col - 1)] = 0;
                  for (int j = 0; j < this.spiders.length; j++) {
                    if ((this.spiders[j].state == 0) && (this.spiders[j].col == this.player.col - 1) && (this.spiders[j].row == this.player.row)) {
                      this.spiders[j].state = 1;
                      this.spiders[j].mode = 3;
                      break;
                    }
                  }
                  this.player.dir = 3;
                  this.player.state = 5;
                }
              }
              if ((this.player.row == this.friend.row) && (this.player.col - 1 == this.friend.col)) {
                this.player.state = 0;
              }
            } else {
              // Turning: face left and wait in state 8.
              this.player.dir = 3;
              this.player.state = 8;
            }
          }
          break;
        case KEY_RIGHT:
        case KEY_NUM6:
          if ((this.player.col < this.mapWidth - 1) && (this.player.state == 0)) {
            if (this.player.dir == 1) {
              if (this.tileMap[this.player.row][(this.player.col + 1)] == 6) {
                this.hitEffectFrame = 0;
                this.hitCol = (this.player.col + 1);
                this.hitRow = this.player.row;
                this.tileMap[this.hitRow][this.hitCol] = 0;
              }

              boolean canWalk = true;
              for (int j = 0; j < this.spiders.length; j++) {
                if ((this.spiders[j].state == 1) && (this.spiders[j].col == this.player.col + 1) && (this.spiders[j].row == this.player.row - 1)) {
                  canWalk = false;
                  break;
                }
              }

              if ((canWalk) && ((this.tileMap[this.player.row][(this.player.col + 1)] == 0) || (this.tileMap[this.player.row][(this.player.col + 1)] == 10) || (this.tileMap[this.player.row][(this.player.col + 1)] == 27) || (this.tileMap[this.player.row][(this.player.col + 1)] == 9))) {
                this.player.state = 1;
              }

              for (int j = 0; j < this.movers.length; j++) {
                if ((this.movers[j].state == 0) && (this.player.row == this.movers[j].row) && (this.player.col + 1 == this.movers[j].col) && (this.movers[j].col <= this.mapWidth - 1) && (this.tileMap[this.movers[j].row][(this.movers[j].col + 1)] == 0)) {
                  this.tileMap[this.movers[j].row][this.movers[j].col] = 0;
                  this.movers[j].state = 1;
                  this.movers[j].dir = 1;
                  this.player.state = 5;
                  break;
                }
              }

              if ((this.tileMap[this.player.row][(this.player.col + 1)] == 12) && (this.tileMap[this.player.row][(this.player.col + 2)] == 0)) {
                boolean blocked = false;
                for (int j = 0; j < this.enemies.length; j++) {
                  if ((this.enemies[j].state != -1) && ((this.enemies[j].col == this.player.col + 2) || ((this.enemies[j].col == this.player.col + 3) && (this.enemies[j].frame != 0))) && (this.enemies[j].row == this.player.row))
                  {
                    blocked = true;
                    break;
                  }
                }

                if (!blocked) {
                  this.tileMap[this.player.row][(this.player.col + 1)] = 0;
                  for (int j = 0; j < this.spiders.length; j++) {
                    if ((this.spiders[j].state == 0) && (this.spiders[j].col == this.player.col + 1) && (this.spiders[j].row == this.player.row)) {
                      this.spiders[j].state = 1;
                      this.spiders[j].mode = 1;
                      break;
                    }
                  }
                  this.player.dir = 1;
                  this.player.state = 5;
                }
              }
              if ((this.player.row == this.friend.row) && (this.player.col + 1 == this.friend.col)) {
                this.player.state = 0;
              }
            } else {
              this.player.dir = 1;
              this.player.state = 8;
            }
          }
          break;
        case KEY_DOWN:
        case KEY_NUM8:
          // Climbing down needs a 10 cell below a standing, whole-cell player; as with up, the
          // first press from a sideways facing only turns.
          if ((this.player.frame == 0) && (this.player.state == 0) && (this.player.row <= this.mapHeight - 2) && (this.tileMap[(this.player.row + 1)][this.player.col] == 10)) {
            if ((this.player.dir != 0) && (this.player.dir != 2))
              this.player.dir = 2;
            else if (this.player.state != 2) {
              this.player.dir = 2;
              this.player.state = 1;
            }
          }

          // Independently of the climb branch, a 6 below is cleared and the player starts falling
          // into that cell.
          if ((this.player.state != 2) && (this.player.row <= this.mapHeight - 2) && (this.tileMap[(this.player.row + 1)][this.player.col] == 6)) {
            this.hitEffectFrame = 0;
            this.hitCol = this.player.col;
            this.hitRow = (this.player.row + 1);
            this.player.state = 2;
            this.tileMap[this.hitRow][this.hitCol] = 0;
          }
          break;
        case KEY_FIRE:
        case KEY_NUM5:
          // Fire works only at whole cells. Facing the companion from one row below opens the hint
          // dialog; otherwise it starts the fire action when spikeTimer is -1.
          if (this.player.frame == 0) {
            if (this.player.dir == 3) {
              if (this.player.col >= 1) {
                if ((this.player.row == this.friend.row + 1) && (this.player.col - 1 == this.friend.col)) {
                  this.state = STATE_DIALOG;
                  this.friend.talking = 1;
                }
                else if (this.spikeTimer == -1) {
                  boolean free = true;
                  for (int j = 0; j < this.boxes.length; j++) {
                    if ((this.boxes[j].kind != -1) && (this.player.col - 1 == this.boxes[j].col) && (this.player.row == this.boxes[j].row))
                    {
                      free = false;
                      break;
                    }
                  }

                  // The target cell must be empty, hold no box, be neither the uncollected goal
                  // nor the exit, and sit on an 18 cell; then the timer starts at 0 and the player
                  // enters state 4.
                  if ((free) && (this.tileMap[this.player.row][(this.player.col - 1)] == 0) && ((this.goalReached) || (this.player.col - 1 != this.goalCol) || (this.player.row != this.goalRow)) && ((this.player.col - 1 != this.exitCol) || (this.player.row != this.exitRow)) && (this.tileMap[(this.player.row + 1)][(this.player.col - 1)] == 18))
                  {
                    this.spikeTimer = 0;
                    this.player.state = 4;
                  }
                }
              }
            }
            else if ((this.player.dir == 1) && (this.player.col <= this.mapWidth - 1)) {
              if ((this.player.row == this.friend.row + 1) && (this.player.col + 1 == this.friend.col)) {
                this.state = STATE_DIALOG;
                this.friend.talking = 1;
              }
              else if (this.spikeTimer == -1) {
                boolean free = true;
                for (int j = 0; j < this.boxes.length; j++) {
                  if ((this.boxes[j].kind != -1) && (this.player.col + 1 == this.boxes[j].col) && (this.player.row == this.boxes[j].row))
                  {
                    free = false;
                    break;
                  }
                }

                if ((free) && (this.tileMap[this.player.row][(this.player.col + 1)] == 0) && ((this.goalReached) || (this.player.col + 1 != this.goalCol) || (this.player.row != this.goalRow)) && ((this.player.col + 1 != this.exitCol) || (this.player.row != this.exitRow)) && (this.tileMap[(this.player.row + 1)][(this.player.col + 1)] == 18))
                {
                  this.spikeTimer = 0;
                  this.player.state = 4;
                }
              }
            }
          }
          break;
        // Map view stops the player (state 0) and saves the camera so leaving restores it.
        case KEY_POUND:
          this.state = STATE_MAP_VIEW;
          this.player.state = 0;
          this.savedOffsetX = this.mapOffsetX;
          this.savedOffsetY = this.mapOffsetY;
          break;
        default:
          break;
        }
        break;
      case STATE_SOUND:
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
          if (this.backToMenu) {
            this.state = STATE_MENU;
            break;
          }
          this.state = STATE_PAUSE_MENU;
          break;
        case KEY_UP:
        case KEY_DOWN:
          // Up or down toggles between the two labels.
          if (this.soundOn == 0) {
            this.soundOn = 1;
            break;
          }
          this.soundOn = 0;
          break;
        default:
          break;
        }
        break;
      case STATE_INFO_MENU:
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
          if (this.backToMenu) {
            this.state = STATE_MENU;
            break;
          }
          this.state = STATE_PAUSE_MENU;
          break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
          this.state = STATE_HELP;
          this.listOffset = 0;
          break;
        case KEY_UP:
          this.helpIndex -= 1;
          if (this.helpIndex == -1)
            this.helpIndex = 2;
          break;
        case KEY_DOWN:
          this.helpIndex += 1;
          if (this.helpIndex == 3)
            this.helpIndex = 0;
          break;
        default:
          break;
        }
        break;
      case STATE_RANKING:
        if (keyCode == KEY_SOFT_RIGHT)
          this.state = STATE_MENU;
        break;
      case STATE_HELP:
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
          this.state = STATE_INFO_MENU;
          break;
        case KEY_UP:
          if (this.listOffset - 5 >= 0)
            this.listOffset -= 5;
          break;
        case KEY_DOWN:
          if (this.listOffset + 5 <= this.pageCounts[this.helpIndex] - 1)
            this.listOffset += 5;
          break;
        default:
          break;
        }
        break;
      case STATE_PAUSE_MENU:
        // One life: the four-entry list without restart; the break at its end keeps the five-entry
        // handling below from also running.
        if (this.player.lives == 1) {
          switch (keyCode) {
          case KEY_SOFT_RIGHT:
            onResume();
            this.state = STATE_GAME;
            loadScreenImages();
            break;
          case KEY_SOFT_LEFT:
          case KEY_FIRE:
            switch (this.optionIndex) {
            case 0:
              onResume();
              this.state = STATE_GAME;
              loadScreenImages();
              break;
            case 1:
              this.state = STATE_INFO_MENU;
              this.helpIndex = 0;
              this.backToMenu = false;
              break;
            case 2:
              // Leaving to the menu records the current level in the scores.
              insertScore();
              this.state = STATE_MENU;
              this.menuIndex = 0;
              break;
            case 3:
              insertScore();
              GameMIDlet.quit();
              break;
            default:
              break;
            }
            break;
          case KEY_UP:
            this.optionIndex -= 1;
            if (this.optionIndex == -1)
              this.optionIndex = 3;
            break;
          case KEY_DOWN:
            this.optionIndex += 1;
            if (this.optionIndex == 4)
              this.optionIndex = 0;
            break;
          default:
            break;
          }
          break;
        }
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
          onResume();
          this.state = STATE_GAME;
          loadScreenImages();
          break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
          switch (this.optionIndex) {
          case 0:
            onResume();
            this.state = STATE_GAME;
            loadScreenImages();
            break;
          // Restart: enemies are reset from the table, then loseLife takes a life and reloads the
          // whole level.
          case 1:
            onResume();
            this.state = STATE_GAME;
            loadScreenImages();
            for (int j = 0; j < this.enemies.length; j++) {
              this.enemies[j].col = this.enemyStarts[this.level][j][0];
              this.enemies[j].row = this.enemyStarts[this.level][j][1];
              this.enemies[j].state = this.enemyStarts[this.level][j][2];
            }
            loseLife();
            break;
          case 2:
            this.state = STATE_INFO_MENU;
            this.helpIndex = 0;
            this.backToMenu = false;
            break;
          case 3:
            insertScore();
            this.state = STATE_MENU;
            this.menuIndex = 0;
            break;
          case 4:
            insertScore();
            GameMIDlet.quit();
            break;
          default:
            break;
          }
          break;
        case KEY_UP:
          this.optionIndex -= 1;
          if (this.optionIndex == -1)
            this.optionIndex = 4;
          break;
        case KEY_DOWN:
          this.optionIndex += 1;
          if (this.optionIndex == 5)
            this.optionIndex = 0;
          break;
        default:
          break;
        }
        break;
      // Only the right soft key resumes; the game images were never released on this path, so no
      // reload is needed.
      case STATE_PAUSED:
        if (keyCode == KEY_SOFT_RIGHT) {
          onResume();
          this.state = STATE_GAME;
        }
        break;
      case STATE_CREDITS:
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
          this.state = STATE_MENU;
          break;
        case KEY_UP:
          if (this.listOffset - 4 >= 0)
            this.listOffset -= 4;
          break;
        case KEY_DOWN:
          // Credits pages start at 0, 4 and 8.
          if (this.listOffset + 4 <= 8)
            this.listOffset += 4;
          break;
        default:
          break;
        }
        break;
      case STATE_MAP_VIEW:
        switch (keyCode) {
        // Pound again returns to play and puts the camera back.
        case KEY_POUND:
          this.state = STATE_GAME;
          this.mapOffsetX = this.savedOffsetX;
          this.mapOffsetY = this.savedOffsetY;
          break;
        default:
          break;
        }
        break;
      case STATE_STORY:
        switch (keyCode) {
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
        case KEY_NUM5:
          // Each key shows the next story page from offset 45; after page 7 the game starts at
          // level 0 with three lives, loading the level before the images.
          this.storyIndex += 1;
          this.storyScroll = 45;
          if (this.storyIndex == 8) {
            this.state = STATE_GAME;
            this.level = 0;
            this.player.lives = 3;
            loadLevel();
            loadScreenImages();
            onResume();
          }
          break;
        default:
          break;
        }
        break;
      // Closing the dialog clears talking, so drawPlaying stops drawing the box.
      case STATE_DIALOG:
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
        case KEY_FIRE:
        case KEY_NUM5:
          this.state = STATE_GAME;
          this.friend.talking = 0;
          break;
        default:
          break;
        }
        break;
      case STATE_LOAD:
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
          this.state = STATE_MENU;
          break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
          // Loading needs a non-zero scores[0]; lives are set after loadLevel, which leaves them
          // alone anyway.
          if (this.scores[0] != 0) {
            this.state = STATE_GAME;
            loadLevel();
            this.player.lives = 3;
            loadScreenImages();
            onResume();
          }
          break;
        case KEY_UP:
          if ((this.scores[0] != 0) && (this.level > 0))
            this.level -= 1;
          break;
        case KEY_DOWN:
          // The highest choice is scores[0], a stored level index, so level stays within the three
          // level tables.
          if ((this.scores[0] != 0) && (this.level < this.scores[0]))
            this.level += 1;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
   }

   /**
    * Any release clears keyHeld, even for a key other than lastKey, so movement stops at the next
    * cell boundary.
    */
   protected void keyReleased(int keyCode) {
      this.keyHeld = false;
   }

   /**
    * Endless tick loop: collect garbage, request a repaint, sleep. repaint only queues a paint and
    * MIDP may merge pending requests, so a slow paint slows the game rather than skipping steps.
    */
   public void run() {
      while (true) {
         System.gc();
         repaint();
         try {
            Thread.sleep(this.sleepMs);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * When the canvas goes off screen during play, it switches to the plain pause state and marks
    * the scene for one redraw; other states are left as they are.
    */
   protected void hideNotify() {
      if (this.state == STATE_GAME) {
         this.state = STATE_PAUSED;
         this.pauseDrawn = 0;
      }
   }

   protected void showNotify()
   {
   }

   /**
    * Companion position; talking 1 makes drawPlaying show the hint box, and facing 0 draws the
    * sprite mirrored.
    */
   class Companion
   {
      int col;
      int row;
      int facing;
      int frame;
      int talking;
   }

   /**
    * state -1 inactive, 0 resting, 1 moving; mode picks the move (1 right, 2 down, 3 left); frame
    * counts the four slide steps; spriteRow picks sheet column 2 + spriteRow on tile row 2.
    */
   class Spider
   {
      int col;
      int row;
      int frame;
      int mode;
      int state;
      int spriteRow;
   }

   /**
    * mode is the 0..4 cycle driven by drawFlowers; frame counts animation steps within a mode;
    * facing 0 draws as is and 1 mirrored.
    */
   class Flower
   {
      int col;
      int row;
      int frame;
      int mode;
      int facing;
   }

   /**
    * dir 0 walks right and 1 left; frame counts the eight sub-steps per cell, or the wait while
    * gone; spriteRow selects the 17-px row of the enemy sheet.
    */
   class Enemy
   {
      int dir;
      int state;
      int col;
      int row;
      int frame;
      int spriteRow;
   }

   /**
    * kind -1 means no box; boxes with equal kind are teleport partners.
    */
   class Box
   {
      int kind;
      int col;
      int row;
   }

   /**
    * state 0 parked (cell marked 11), 1 sliding; dir 1 moves right and 3 left.
    */
   class Mover
   {
      int state;
      int dir;
      int col;
      int row;
   }

   /**
    * dir 0 up, 1 right, 2 down, 3 left; state is the 0..8 code drawPlayer switches on; frame
    * counts sub-steps within a state; lives is set to 3 when play starts and only loseLife lowers
    * it.
    */
   class Player
   {
      int dir;
      int state;
      int col;
      int row;
      int frame;
      int lives;
   }
}
