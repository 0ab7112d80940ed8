/*
 * Runs a complete shooting game on a 128×128 full-screen canvas. A background thread requests a
 * repaint about every 80 ms, and paint dispatches on the state field: logo, main menu, play,
 * settings, scrolling text, high scores, a label list, in-game menu and name entry. In play, paint
 * itself advances the game logic through updateAndRender, so logic and drawing share one thread
 * and one rate. Key handlers mostly change state, cursors and flags that the next paint acts on.
 * Flying entities are rows of the short table ducks whose animation frames come from entityInfo,
 * and the static background is composed once per game into backBuffer. Settings and two five-entry
 * high-score tables are kept in RMS record stores, each as a single record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One shared canvas, reached through getInstance, that is both the screen and the Runnable driving
 * its own repaint loop.
 */
public final class DuckHunterCanvas extends Canvas
  implements Runnable
{
  /**
   * Created on the first getInstance call; the constructor starts the repaint thread at once, so a
   * second instance would start a second loop.
   */
  private static DuckHunterCanvas instance = null;
  // Cursor state and FPS counter.
  private int pointerX = 64;
  private int pointerY = 64;
  /**
   * updateFps counts frames and, once at least 1000 ms have passed since lastFpsTime, copies the
   * count into fps and starts a new window.
   */
  private long lastFpsTime = 0L;
  private int frameCounter = 0;
  private int fps = 0;
  /**
   * When true, drawFrame shows drawDebug's fps and ducksLeft readout instead of the normal HUD.
   */
  private boolean showDebug = false;
  /**
   * Cursor velocity in pixels per moveCursor call. Direction keys set it in play, and keyReleased
   * clears moving, so the cursor travels only while a key is held.
   */
  private int moveDx = 0;
  private int moveDy = 0;
  private boolean moving = false;
  // Images used during the game.
  private Image upDownImage = loadImage("/ud.png");
  /**
   * Loaded only inside buildLevel to paint tiles into backBuffer, then released so the sheet does
   * not stay in memory during play.
   */
  private Image tilesImage;
  private Image targetImage;
  private Image duck1Image;
  private Image duck1SmallImage;
  private Image duck2Image;
  private Image duck2SmallImage;
  private Image duck3Image;
  private Image groundImage;
  private Image dogImage;
  private Image bagImage;
  private Image hunterImage;
  private Image gunBoomImage;
  private Image bulletImage;
  private Image rabbitsImage;
  private Image condorImage;
  private Image pelletImage;
  private Image logoImage;
  private Image splashImage;
  /**
   * drawFrame draws only when this counter reaches 1 and then resets it to 0, so with this
   * threshold every call draws.
   */
  private int drawTickCounter = 0;
  /**
   * updateDucks runs its logic only on every second call, so entities move at half the repaint
   * rate while the cursor moves on every frame.
   */
  private int logicTickCounter = 0;
  private int score = 0;
  /**
   * Shots left in the magazine, starting at 15. The reload keys refill it only when it has reached
   * 0.
   */
  private int ammo = 15;
  // Helper sprite window and layouts with precomputed coordinates.
  private int[] srcRect = {0, 0, 0, 0};
  /**
   * Image chosen by drawDucks for the row being drawn; rows whose type has no case keep the one
   * left by the previous row.
   */
  private Image currentSprite;
  /**
   * Index 0..4 into hunterPositions and gunBoomPositions, chosen each frame in drawHunter from the
   * cursor's angle to the point (64, 128).
   */
  private int hunterPose;
  /**
   * Each row is {source x, source y, width, height, screen x, screen y} for one hunter pose in
   * hunterImage. Poses 0 and 1 are used left of x = 64, 3 and 4 on the right, and 2 for steep aims
   * on either side.
   */
  private final byte hunterPositions[][] = {
      {0, 8, 35, 44, 43, 84}, {35, 5, 27, 47, 50, 82}, {63, 0, 25, 52, 51, 76}, {88, 5, 27, 47, 50, 82},
      {115, 8, 35, 44, 49, 84}};
  /**
   * Muzzle-flash frames in gunBoomImage with the same column layout as hunterPositions, indexed by
   * the same pose so the flash lines up with the barrel.
   */
  private final byte gunBoomPositions[][] = {
      {0, 0, 16, 16, 29, 70}, {16, 0, 14, 20, 42, 65}, {30, 0, 9, 21, 64, 56}, {39, 0, 14, 20, 71, 65},
      {53, 0, 16, 16, 82, 70}};
  /**
   * Source rectangles {x, y, w, h} in the tile sheet, indexed by the tile codes stored in
   * levelTiles. Some tiles are 32 pixels wide or tall and cover neighbouring cells, which then
   * hold -1.
   */
  private final short tileRects[][] = {
      {96, 0, 16, 16}, {96, 16, 16, 16}, {128, 0, 16, 16}, {128, 16, 32, 32}, {16, 16, 16, 16}, {48, 32, 16, 16},
      {16, 32, 32, 16}, {32, 16, 32, 16}, {64, 0, 16, 16}, {64, 16, 32, 32}, {96, 32, 16, 16}, {16, 48, 32, 16},
      {48, 48, 32, 16}, {80, 48, 32, 16}, {112, 48, 32, 16}, {160, 0, 32, 16}, {160, 16, 32, 16}, {160, 32, 32, 16},
      {160, 48, 32, 16}, {0, 0, 16, 16}, {0, 16, 16, 16}, {0, 32, 16, 16}, {112, 0, 16, 16}, {112, 16, 16, 16},
      {112, 32, 16, 16}, {0, 48, 16, 16}, {16, 0, 32, 16}, {144, 0, 16, 16}, {144, 48, 16, 16}, {192, 0, 16, 32},
      {192, 32, 16, 32}, {48, 0, 16, 16}};
  /**
   * Pairs of tile codes for two adjacent 16-pixel cells; -1 draws nothing. buildLevel uses indices
   * 0..2 for row 0, 3 to 5 for fixed pieces, 6..34 as random row-2 fills, and 35/36 or 37/38 as
   * two-row combinations.
   */
  private byte tilePairs[][] = {
      {0, 0}, {0, 2}, {2, 0}, {1, 1}, {3, -1}, {-1, -1}, {4, 5}, {5, 4}, {4, 10}, {10, 4}, {4, 27}, {27, 4}, {4, 28},
      {28, 4}, {27, 28}, {28, 27}, {4, 31}, {31, 4}, {5, 31}, {31, 5}, {10, 31}, {31, 10}, {27, 31}, {31, 27}, {28, 31},
      {31, 28}, {4, 8}, {8, 4}, {8, 28}, {28, 8}, {8, 31}, {31, 8}, {6, -1}, {7, -1}, {26, -1}, {9, -1}, {-1, -1},
      {29, 30}, {-1, -1}};
  /**
   * Off-screen 128×128 image that holds the composed static scene; drawBackground copies it whole
   * at the start of every drawn frame.
   */
  private Image backBuffer = Image.createImage(128, 128);
  /**
   * 8×8 grid of tile codes, one per 16-pixel cell, rebuilt by buildLevel except rows 4..7, which
   * it always sets to the fixed codes 19, 20, 21 and 25.
   */
  private byte levelTiles[][] = {
      {0, 0, 3, -1, 0, 0, 0, 2}, {8, -1, -1, -1, 1, 29, 30, 1}, {7, -1, 6, -1, 31, -1, -1, 10},
      {11, -1, 12, -1, 13, -1, 14, -1}, {19, 19, 19, 19, 19, 19, 19, 19}, {20, 20, 20, 20, 20, 20, 20, 20},
      {21, 21, 21, 21, 21, 21, 21, 21}, {25, 25, 25, 25, 25, 25, 25, 25}};
  // Per entity: 0 type, 1 x, 2 y, 3 width, 4 height, 5 side (0 left, 1 right), 6 dx, 7 dy,
  // 8 spawn number, 10 status (1 flying, 2 hit, 3 inactive, 4 missed), 11 frame, 12 next frame,
  // 13 frame timer, 14 width before the fall sprite.
  private short ducks[][] = {
      {6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 3, 63, 63, 0, 0, 0}, {7, 0, 0, 0, 0, 1, 0, 0, 0, 0, 3, 45, 46, 0, 0, 0},
      {8, 0, 0, 0, 0, 1, 0, 0, 0, 0, 3, 46, 45, 0, 0, 0}, {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0},
      {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 54, 55, 0, 0, 0}, {10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 56, 57, 0, 0, 0},
      {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 62, 62, 0, 0, 0}};
  /**
   * Animation frames, one row each: {source x, source y, width, height, ticks to show, next frame
   * index, …}. The flying frames of types 1..5 start at 9 × (type − 1); within that block, +4 is
   * the missed frame, +5 starts the hit sequence and +8 is the falling frame. Frame 64 is the
   * landed frame drawn from bulletImage.
   */
  private final short entityInfo[][] = {
      {0, 0, 29, 26, 3, 1, 0, 0}, {29, 0, 31, 27, 3, 2, 0, 0}, {60, 0, 30, 32, 3, 3, 0, 0}, {29, 0, 31, 27, 3, 0, 0, 0},
      {9, 27, 37, 26, 7, 0, 0, 0}, {91, 1, 35, 41, 3, 6, 0, 0}, {127, 0, 31, 24, 1, 7, 0, 0},
      {127, 27, 31, 21, 1, 8, 0, 0}, {48, 32, 31, 24, 1, 8, 0, 0}, {0, 33, 35, 31, 3, 10, 0, 0},
      {1, 0, 36, 32, 3, 11, 0, 0},{38, 0, 35, 31, 3, 12, 0, 0}, {1, 0, 36, 32, 3, 9, 0, 0},
      {36, 34, 42, 31, 7, 9, 0, 0}, {75, 0, 43, 38, 3, 15, 0, 0}, {118, 0, 43, 33, 1, 16, 0, 0},
      {123, 36, 33, 42, 1, 17, 0, 0},{79, 40, 43, 36, 1, 17, 0, 0}, {0, 25, 25, 20, 3, 19, 0, 0},
      {5, 0, 25, 20, 3, 20, 0, 0},{31, 0, 24, 20, 3, 21, 0, 0}, {5, 0, 25, 20, 3, 18, 0, 0},
      {59, 33, 30, 20, 7, 18, 0, 0}, {55, 1, 30, 32, 3, 24, 0, 0}, {90, 1, 29, 22, 1, 25, 0, 0},
      {90, 25, 29, 20, 1, 26, 0, 0}, {25, 30, 29, 20, 1, 26, 0, 0},{0, 25, 27, 24, 3, 28, 0, 0},
      {0, 0, 28, 24, 3, 29, 0, 0}, {28, 0, 27, 24, 3, 30, 0, 0}, {0, 0, 28, 24, 3, 27, 0, 0},
      {27, 25, 33, 24, 7, 27, 0, 0}, {63, 1, 40, 26, 3, 33, 0, 0}, {63, 1, 40, 26, 1, 34, 0, 0},
      {103, 9, 26, 39, 1, 35, 0, 0}, {63, 27, 40, 26, 1, 35, 0, 0}, {0, 0, 31, 30, 1, 37, 0, 0},
      {31, 0, 34, 30, 1, 38, 0, 0}, {65, 0, 34, 30, 1, 39, 0, 0}, {99, 0, 30, 30, 1, 40, 0, 0},
      {65, 0, 34, 30, 1, 42, 0, 0},{129, 0, 28, 30, 3, 43, 0, 0}, {31, 0, 34, 30, 1, 36, 0, 0},
      {157, 0, 28, 30, 2, 44, 0, 0}, {185, 0, 29, 30, 2, 44, 0, 0}, {3, 0, 22, 29, 3, 46, 0, 0},
      {26, 0, 22, 29, 3, 45, 0, 0}, {65, 0, 34, 30, 1, 39, 0, 0}, {99, 0, 30, 30, 1, 40, 0, 0},
      {65, 0, 34, 30, 1, 42, 0, 0}, {48, 0, 25, 26, 1, 51, 0, 0}, {26, 29, 21, 17, 1, 52, 0, 0},
      {48, 32, 21, 14, 1, 52, 0, 0}, {185, 0, 29, 30, 2, 44, 0, 0}, {36, 0, 39, 26, 3, 55, 0, 0},
      {0, 0, 36, 26, 3, 54, 0, 0}, {75, 20, 7, 16, 2, 57, 0, 0}, {75, 6, 7, 14, 2, 56, 0, 0},
      {75, 0, 6, 6, 1, 56, 0, 0},{0, 26, 22, 17, 1, 60, 0, 0}, {22, 26, 18, 13, 1, 61, 0, 0},
      {40, 26, 18, 13, 1, 61, 0, 0}, {58, 26, 10, 11, 2, 62, 0, 0}, {0, 0, 63, 7, 100, 63, 0, 0},
      {0, 0, 16, 9, 2, 64, 0, 0}};
  /**
   * Set to 2 by each shot; drawHunter shows the flash while it is nonzero and decrements it, so a
   * flash lasts two drawn frames.
   */
  private int gunBoomTimer = 0;
  /**
   * Round counter for mode 2; a sixth round ends the game there.
   */
  private int round = 1;
  /**
   * Hits needed to clear the current mode-2 round: 10 in round 1, raised by 5 each round.
   */
  private int duckTarget = 10;
  /**
   * Cap on entities flying at once. In mode 2 a spawn takes a slot and an exit gives it back, and
   * each round resets it to the round number. Outside mode 2, resetGame sets it to 5 and nothing
   * lowers it, so the spawn gate never blocks.
   */
  private int ducksLeft = round;
  private int ducksToGo = duckTarget;
  /**
   * Set by the fire key and consumed on the next logic tick by checkShots, so the shot is tested
   * at the cursor position of that tick.
   */
  private boolean hitPending = false;
  /**
   * Height above the bottom edge at which a falling hit entity of types 1..4 switches to the
   * landed frame. Types without a case keep the last value set.
   */
  private int landingHeight;
  /**
   * Bounds for a spawn's y. The rise and sink limits below are combined with these in updateDucks.
   */
  private int spawnMax = 70;
  private int spawnMin = 0;
  /**
   * Spawn y limits by side and size, recomputed from megaX and spawnMax in resetDucks before any
   * spawn; the initial 111 values are overwritten there.
   */
  private int riseTopLeft = 111;
  private int sinkBottomLeft = 111;
  private int riseTopRight = 111;
  private int sinkBottomRight = 111;
  private int smallRiseTopLeft = 111;
  private int smallSinkBottomLeft = 111;
  private int smallRiseTopRight = 111;
  private int smallSinkBottomRight = 111;
  /**
   * Screen x of the centre of the one row-2 cell holding tile 31, found by buildLevel as column ×
   * 16 + 8 and used by resetDucks.
   */
  private int megaX = 64;
  /**
   * Upper bound of the random spawn draw, reassigned per entity type before each use, so one
   * entity's value never carries to the next.
   */
  private int respawnDelay;
  /**
   * The type-5 runner and the type-6 group exclude each other: a spawn of one is cancelled while
   * the other's flag is set, and updateDucks clears the flag when that entity goes inactive.
   */
  private boolean rabbitAlive = false;
  private boolean runnerAlive = false;
  /**
   * Set to 40 when the type-6 group appears; drawHunter counts it down once per drawn frame,
   * switching the dog frame below 20 and playing dogSound at 15.
   */
  private int rabbitTimer = 0;
  /**
   * Banner lifetimes in drawn frames; drawFrame draws a banner while its timer is positive and
   * decrements it.
   */
  private int roundBannerTimer = 0;
  private int bonusBannerTimer = 0;
  /**
   * elapsedSeconds returns whole seconds since resetTimer. These fields are static so the static
   * elapsedSeconds can read them.
   */
  private static long timeBase;
  private static int timeScale;
  /**
   * Ends play. Logic and cursor updates stop, entities and cursor are no longer drawn, and the end
   * panel shows. Set when the mode-3 countdown expires or when round 6 is reached in mode 2.
   */
  private boolean timeUp = false;
  /**
   * Seconds shown at the HUD's left. It counts up in modes 1 and 2 and down in mode 3, and is left
   * unchanged while paused or after timeUp, so the last value stays on screen.
   */
  private int elapsedTime;
  private int state;
  /**
   * Game mode 1, 2 or 3, persisted by saveSettings. High-score tables exist only for 2, where a
   * lower time ranks higher, and 3, where a higher score ranks higher.
   */
  private int gameMode = 1;
  /**
   * 0 or 1, toggled on the settings screen and written with gameMode by saveSettings.
   */
  public static int soundEnabled = 1;
  /**
   * Highlighted entry 1..3 in the mode list, wrapping both ways.
   */
  private int menuSelection = 1;
  private int menuCursor = 3;
  /**
   * Both hold seconds from elapsedSeconds. pauseStartTime marks when a pause or menu visit began,
   * and resuming adds the difference to totalPauseTime, which the HUD subtracts from the running
   * time.
   */
  public static int totalPauseTime = 0;
  public static int pauseStartTime = 0;
  /**
   * Length of the mode-3 countdown in seconds.
   */
  private int roundTime = 120;
  /**
   * True while a started game can be resumed, so backing out of a submenu returns to the in-game
   * menu (state 10) rather than the main menu (state 2). Cleared when a game ends.
   */
  private boolean menuReady = false;
  /**
   * Text-bank line and formatted result (a time in mode 2, a score in mode 3) shown above the name
   * field on the name-entry screen.
   */
  private int messageCode = 0;
  private String messageText = null;
  /**
   * Committed letters of the name being typed; the key handler and appendLetter keep it at eight
   * characters or fewer.
   */
  private final StringBuffer typedName = new StringBuffer("");
  /**
   * Letters for numeric keys 0..9 in order. Key 0 yields a space, key 1 yields nothing, and the
   * others cycle through their letters on repeated presses.
   */
  private static final String[] keypadLetters = {
      " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
  /**
   * Multi-tap letter shown but not yet committed: key index and position within that key's
   * letters; -1 means none is pending.
   */
  private int pendingKeyIndex = -1;
  private int pendingLetterIndex = -1;
  /**
   * Time of the last digit press. drawNameEntry commits a pending letter once enough time has
   * passed since it.
   */
  private long lastKeyTime = Long.MIN_VALUE;
  /**
   * typedName plus any pending letter, rebuilt on each name-entry draw for display.
   */
  public final StringBuffer nameBuffer = new StringBuffer();
  /**
   * When true, the next drawNameEntry call only rebuilds nameBuffer and clears the flag, drawing
   * nothing else that frame.
   */
  private boolean needRedraw = true;
  /**
   * Mode-3 bonus after 300 points: shots stop using ammo, and the ammo bar is drawn full from a
   * different image.
   */
  private boolean bonusMode = false;
  private Font font;
  /**
   * Loaded flags let the tables be read from storage at most once after a successful read; dirty
   * flags mark tables changed since they were last saved.
   */
  private boolean easyScoresLoaded;
  private boolean easyScoresDirty;
  private boolean hardScoresLoaded;
  private boolean hardScoresDirty;
  /**
   * Five entries per table, best first. Unfilled easy slots hold 1000000, so any real time ranks
   * above them, and that value is drawn as "0"; unfilled hard slots hold 0.
   */
  private static String[] easyNames;
  private static int[] easyScores;
  private static String[] hardNames;
  private static int[] hardScores;
  /**
   * Row of the entry just added, highlighted in drawHighscores; -1 means none. Cleared when the
   * score screen is left.
   */
  private int rankIndex;
  /**
   * Result waiting for a name, kept between submitScore and saveScore.
   */
  private int resultScore;
  private static String settingsStoreName;
  /**
   * settingsDirty marks a changed mode and soundDirty a changed sound toggle; either one makes
   * leaving the settings screen call saveSettings.
   */
  private boolean settingsLoaded;
  private boolean settingsDirty;
  private boolean soundDirty;
  public static final SoundPlayer mainMusic;
  public static final SoundPlayer shotSound;
  public static final SoundPlayer clapSound;
  public static final SoundPlayer cackleSound;
  public static final SoundPlayer crushSound;
  public static final SoundPlayer rabbitSound;
  public static final SoundPlayer duckSound;
  public static final SoundPlayer runnerSound;
  public static final SoundPlayer reloadSound;
  public static final SoundPlayer dogSound;
  /**
   * Set by showNotify when the canvas returns during play. The next key press only resumes, and
   * the paused seconds are excluded from the game clock.
   */
  private boolean gamePaused;
  private static TextBank textBank;
  /**
   * Held states of the scroll keys on the scrolling-text screen; drawHelpPanel scrolls once per
   * paint while one is set.
   */
  private boolean keyUpHeld;
  private boolean keyDownHeld;
  /**
   * Set when play starts or resumes; keyPressed ignores all keys until the first play paint clears
   * it.
   */
  private boolean transitionPending;
  /**
   * When true, keyPressed ignores every key.
   */
  private boolean keyInputBlocked;
  /**
   * While set, keyPressed ignores keys. Set on the first paint, when leaving play for a menu and
   * when reaching name entry; cleared by the next menu paint or after the name-entry delay.
   */
  private boolean skipNextPaint;
  /**
   * When the name-entry screen was reached; the prompt and name field appear only 1500 ms later.
   */
  private long resultTime;
  /**
   * On the settings screen (state 4), true shows the mode list and false shows the sound toggle;
   * the same keys act differently in each.
   */
  private boolean choosingMode;
  /**
   * Which table the score screen shows, 2 or 3; the -6 key cycles between them.
   */
  private int highscoreMode;
  private final Random random;

  /**
   * Allocates the five-slot score tables and creates each sound player once per class load; the
   * constructor then fills the tables with defaults.
   */
  static
  {
    easyNames = new String[5];
    easyScores = new int[5];
    hardNames = new String[5];
    hardScores = new int[5];
    settingsStoreName = "SETTINGS";
    mainMusic = new SoundPlayer("/main.mid");
    shotSound = new SoundPlayer("/shot.amr", 0);
    clapSound = new SoundPlayer("/clap.amr", 2);
    cackleSound = new SoundPlayer("/cackle.amr", 1);
    crushSound = new SoundPlayer("/crush.amr", 7);
    rabbitSound = new SoundPlayer("/rabbit.amr", 6);
    duckSound = new SoundPlayer("/duck.amr", 5);
    runnerSound = new SoundPlayer("/runner.amr", 8);
    reloadSound = new SoundPlayer("/reload.amr", 4);
    dogSound = new SoundPlayer("/dog.amr", 3);
    textBank = new TextBank("lng", 0);
  }

  /**
   * Field initialisers have already loaded the arrow image and created backBuffer. Settings are
   * read before the timer is reset, and the thread starts last, after all fields are ready.
   */
  public DuckHunterCanvas()
  {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    rankIndex = -1;
    random = new Random(System.currentTimeMillis());
    this.setFullScreenMode(true);
    System.gc();
    System.out.println("heap : " + Runtime.getRuntime().freeMemory());
    // Seeds the tables with sentinel values; loadScores replaces them only if a stored table
    // exists.
    for(int i = 0; i < 5; i++)
    {
      easyNames[i] = "";
      easyScores[i] = 1000000;
      hardNames[i] = "";
      hardScores[i] = 0;
    }
    // May replace the default gameMode and soundEnabled with stored values.
    this.loadSettings();
    System.gc();
    // Starts the clock that case 1 of paint uses to show the logo for three seconds.
    resetTimer();
    state = 0;
    new Thread(this).start();
  }

  /**
   * Lazily creates the single instance on first use and returns it afterwards.
   */
  public static final DuckHunterCanvas getInstance()
  {
    if(instance == null)
    {
      instance = new DuckHunterCanvas();
    }
    return instance;
  }

  /**
   * Called for each repaint from the run loop. In state 3 it also advances the game, so every
   * piece of game state changes on the painting thread.
   */
  public final void paint(Graphics graphics)
  {
    switch(state)
    {
    // The first paint draws nothing: it loads the logo, moves to state 1 and blocks keys until the
    // main menu has drawn once.
    case 0:
      skipNextPaint = true;
      System.out.println("heap : " + Runtime.getRuntime().freeMemory());
      state = 1;
      loadLogo();
      return;
    case 1:
      srcRect[0] = 0;
      srcRect[1] = 0;
      srcRect[2] = 128;
      srcRect[3] = 128;
      // Shows the logo until three whole seconds have passed since resetTimer. The paint that
      // swaps the logo for the splash draws nothing.
      if(elapsedSeconds() < 3L)
      {
        drawSprite(graphics, logoImage, srcRect, 0, 0, 20);
        return;
      }
      unloadLogo();
      state = 2;
      loadSplash();
      return;
    case 2:
      mainMusic.play();
      srcRect[0] = 0;
      srcRect[1] = 0;
      srcRect[2] = 128;
      srcRect[3] = 128;
      drawSprite(graphics, splashImage, srcRect, 0, 0, 20);
      drawMenuBar(graphics);
      switch(menuCursor)
      {
      case 3:
        drawMenuEntry(0, graphics);
        break;
      case 4:
        drawMenuEntry(2, graphics);
        break;
      case 5:
        drawMenuEntry(3, graphics);
        break;
      case 6:
        drawMenuEntry(4, graphics);
        break;
      case 7:
        drawMenuEntry(5, graphics);
        break;
      case 8:
        drawMenuEntry(6, graphics);
        break;
      default:
        break;
      }
      // The first main-menu paint after a transition clears skipNextPaint, which re-enables keys
      // from the next press on.
      if(!skipNextPaint) break;
      skipNextPaint = false;
      return;
    case 3:
      updateAndRender(graphics);
      // Clears transitionPending once the first play frame has drawn, so keys pressed during image
      // loading are dropped.
      if(!transitionPending) break;
      transitionPending = false;
      return;
    case 4:
      mainMusic.play();
      fillBackground(graphics);
      if(!choosingMode)
      {
        drawTitle(2, graphics);
        switch(soundEnabled)
        {
        case 0:
          drawTextOffset(19, 0, 0, graphics);
          break;
        case 1:
          drawTextOffset(18, 0, 0, graphics);
          break;
        default:
          break;
        }
        drawLeftLabel(20, graphics);
        drawRightLabel(21, graphics);
        return;
      }
      drawTitle(0, graphics);
      drawTextOffset(13, 0, -22, graphics);
      drawTextOffset(14, 0, -5, graphics);
      drawTextOffset(15, 0, 12, graphics);
      // Box width is the label's text width plus 12, and its y offset is -24 + 17 × (selection −
      // 1): 1 → -24, 2 → -7, 3 → 10, each 2 pixels above the label offsets -22, -5 and 12.
      drawSelectionBox(textBank.lineWidths[12 + menuSelection] + 12, 13,
        -24 + 17 * (menuSelection - 1), graphics);
      drawLeftLabel(16, graphics);
      return;
    case 5:
      mainMusic.play();
      fillBackground(graphics);
      drawTitle(3, graphics);
      drawHelpPanel(graphics);
      drawRightLabel(21, graphics);
      return;
    case 6:
      mainMusic.play();
      fillBackground(graphics);
      switch(highscoreMode)
      {
      case 2:
        drawTextAt(14, 3, graphics);
        break;
      case 3:
        drawTextAt(15, 3, graphics);
        break;
      default:
        break;
      }
      drawTextAt(4, 13, graphics);
      drawHighscores(graphics);
      return;
    case 7:
      mainMusic.play();
      fillBackground(graphics);
      drawTitle(5, graphics);
      // Rows are 14 pixels apart and centred vertically. For example, with 4 items the first row
      // starts at (128 − 56) / 2 = 36, then 50, 64 and 78.
      for(int i = 0; i < MenuLabels.items.length; ++i)
        textBank.draw(MenuLabels.items[i], graphics,
          64, (128 - MenuLabels.items.length * 14 >> 1)
            + i * 14, 17);
      drawRightLabel(21, graphics);
      return;
    case 10:
    {
      mainMusic.play();
      srcRect[0] = 0;
      srcRect[1] = 0;
      srcRect[2] = 128;
      srcRect[3] = 128;
      drawSprite(graphics, splashImage, srcRect, 0, 0, 20);
      drawMenuBar(graphics);
      switch(menuCursor)
      {
      case 3:
        drawMenuEntry(0, graphics);
        break;
      case 4:
        drawMenuEntry(2, graphics);
        break;
      case 5:
        drawMenuEntry(3, graphics);
        break;
      case 6:
        drawMenuEntry(4, graphics);
        break;
      case 7:
        drawMenuEntry(5, graphics);
        break;
      case 8:
        drawMenuEntry(6, graphics);
        break;
      case 9:
        drawMenuEntry(1, graphics);
        break;
      default:
        break;
      }
      if(!skipNextPaint) break;
      skipNextPaint = false;
      return;
    }
    case 11:
      mainMusic.play();
      fillBackground(graphics);
      drawTitle(31, graphics);
      drawNameEntry(graphics);
      break;
    default:
      break;
    }
  }

  /**
   * Logic runs before drawing, so each frame shows the state just computed.
   */
  private void updateAndRender(Graphics graphics)
  {
    updateFrame();
    drawFrame(graphics);
  }

  /**
   * Game logic and cursor movement freeze while paused or after time is up, but the fps counter
   * keeps running.
   */
  private final void updateFrame()
  {
    if(!timeUp)
    {
      if(!gamePaused)
      {
        updateDucks();
        moveCursor();
      }
    }
    updateFps();
  }

  /**
   * Draw order sets overlap: background, then entities, cursor and hunter, then HUD, then banners
   * and panels on top.
   */
  private final void drawFrame(Graphics graphics)
  {
    ++drawTickCounter;
    if(drawTickCounter != 1)
      return;
    drawTickCounter = 0;
    drawBackground(graphics);
    if(!timeUp)
    {
      drawDucks(graphics);
      drawCursor(graphics);
    }
    drawHunter(graphics);
    if(showDebug)
      drawDebug(graphics);
    else
      drawHud(graphics);
    if(roundBannerTimer > 0)
    {
      // The round banner and its round number stay up for 10 drawn frames after a round change in
      // mode 2.
      drawPanel(70, 30, graphics);
      textBank.draw(37, graphics, 57, 57, 17);
      textBank.placeMessage();
      textBank.drawRound(graphics, round);
      --roundBannerTimer;
    }
    if(bonusBannerTimer > 0)
    {
      // The bonus banner stays up for 15 drawn frames after bonus mode starts.
      drawPanel(126, 30, graphics);
      drawTextOffset(38, 0, -10, graphics);
      drawTextOffset(39, 0, 0, graphics);
      --bonusBannerTimer;
    }
    if(timeUp)
    {
      drawPanel(120, 30, graphics);
      drawCenterText(40, graphics);
    }
    if(gamePaused)
    {
      drawPanel(60, 30, graphics);
      drawCenterText(41, graphics);
    }
    drawRightLabel(17, graphics);
  }

  /**
   * Clamps the cursor to x 1..127 and y 1..87, keeping it above the hunter strip. For example, x
   * 125 moving +6 becomes 131, which exceeds 128 and is set to 127.
   */
  private final void moveCursor()
  {
    if(moving)
    {
      pointerX += moveDx;
      pointerY += moveDy;
      if(pointerX - 1 < 0)
      {
        pointerX = 1;
      }
      if(pointerX + 1 > 128)
      {
        pointerX = 127;
      }
      if(pointerY - 1 < 0)
      {
        pointerY = 1;
      }
      if(pointerY + 1 > 88)
      {
        pointerY = 87;
      }
    }
  }

  /**
   * The 11×11 target frame is centred on the pointer by anchor 3 (HCENTER | VCENTER).
   */
  private final void drawCursor(Graphics graphics)
  {
    srcRect[0] = 0;
    srcRect[1] = 0;
    srcRect[2] = 11;
    srcRect[3] = 11;
    drawSprite(graphics, targetImage, srcRect, pointerX, pointerY, 3);
  }

  /**
   * Returning to the foreground during play pauses the game, so the player must press a key to
   * continue.
   */
  public final void showNotify()
  {
    if(state == 3)
    {
      gamePaused = true;
    }
  }

  /**
   * Remembers when the game went to the background so the paused seconds can later be added to
   * totalPauseTime; a game that is paused already keeps the time its pause began.
   */
  public final void hideNotify()
  {
    // hideNotify stops sound every time, but records the pause start only if play was running, so
    // the earlier start of an existing pause is kept.
    SoundPlayer.stopAll();
    if(state == 3 && !gamePaused)
    {
      pauseStartTime = (int) elapsedSeconds();
    }
  }

  /**
   * Stores the typed name with the pending result, then shows the table for the mode just played;
   * mode 1 has no table and shows table 2.
   */
  private void submitName()
  {
    this.saveScore(typedName.toString());
    if(gameMode == 1)
    {
      highscoreMode = 2;
    } else
    {
      highscoreMode = gameMode;
    }
    state = 6;
    choosingMode = false;
  }

  /**
   * Keys are dropped while a transition, block or first-paint wait is active. The negative codes
   * are handled together with the keypad digit each mirrors, for example -1 with KEY_NUM2 and -5
   * with KEY_NUM5.
   */
  public final void keyPressed(int key)
  {
    if(transitionPending) {
      return;
    }
    if(keyInputBlocked) {
      return;
    }
    if(skipNextPaint) {
      return;
    }
    // While paused, any key only resumes and adds the paused seconds to totalPauseTime.
    if(state == 3 && gamePaused)
    {
      totalPauseTime += (int) elapsedSeconds() - pauseStartTime;
      gamePaused = false;
      return;
    }
    if(state == 11)
    {
      switch(key)
      {
      // Commits any pending letter first, so the delete removes the last letter shown, including
      // one still in multi-tap.
      case -8:
      case -7:
        appendLetter();
        if(typedName.length() > 0)
        {
          typedName.deleteCharAt(typedName.length() - 1);
        }
        break;
      // Commits a pending letter before saving, so a letter still shown in multi-tap is kept in
      // the saved name.
      case -5:
      case -6:
        appendLetter();
        this.submitName();
        choosingMode = false;
        break;
      default:
        break;
      }
      // Multi-tap entry: repeated presses of one key cycle through its letters.
      if(typedName.length() < 8 && key >= KEY_NUM0 && key <= KEY_NUM9)
      {
        // Starting a new letter: key 0 has a single letter and commits at once; key 1 has none, so
        // appendLetter has nothing to commit and nothing is added.
        if(pendingKeyIndex == -1)
        {
          int pressedKeyIndex = key - KEY_NUM0;
          int pressedKeyLength = keypadLetters[pressedKeyIndex].length();
          if(pressedKeyLength > 0)
          {
            pendingKeyIndex = pressedKeyIndex;
            pendingLetterIndex = 0;
            if(pressedKeyLength == 1)
            {
              appendLetter();
            }
          } else
          {
            appendLetter();
          }
        } else if(pendingKeyIndex == key - KEY_NUM0)
        {
          int pressedKeyLength = keypadLetters[pendingKeyIndex].length();
          if(pressedKeyLength > 0)
          {
            if(pendingLetterIndex == pressedKeyLength - 1)
            {
              pendingLetterIndex = 0;
            } else
            {
              pendingLetterIndex++;
            }
          }
        } else
        {
          // A different key commits the pending letter and starts one on the new key, unless that
          // key has no letters.
          appendLetter();
          if(keypadLetters[key - KEY_NUM0].length() > 0)
          {
            pendingKeyIndex = key - KEY_NUM0;
            pendingLetterIndex = 0;
          }
        }
        // drawNameEntry compares this time with the clock to commit a pending letter after a pause
        // in typing.
        lastKeyTime = System.currentTimeMillis();
        return;
      }
      return;
    }
    switch(key)
    {
    // -7 moves the menu cursor forward, leaves play for a menu, or backs out of a submenu,
    // depending on state.
    case -7:
      switch(state)
      {
      case 2:
        menuCursor++;
        if(menuCursor == 9)
        {
          menuCursor = 3;
        }
        break;
      case 10:
        menuCursor++;
        if(menuCursor == 10)
        {
          menuCursor = 3;
        }
        break;
      case 3:
        // Game images are released and the splash loaded. Keys stay blocked until the menu has
        // drawn once.
        skipNextPaint = true;
        unloadGameImages();
        loadSplash();
        if(timeUp)
        {
          state = 2;
          menuCursor = 3;
        } else
        {
          // Entering the in-game menu starts a pause, so menu time is later excluded from the game
          // clock when cursor 9 resumes.
          pauseStartTime = (int) elapsedSeconds();
          state = 10;
          menuCursor = 9;
        }
        break;
      case 4:
        if(choosingMode) {
          break;
        }
        // An unsaved mode change makes backing out go to the main menu rather than the resumable
        // in-game menu.
        if(settingsDirty) {
          menuReady = false;
        }
        if(!menuReady)
        {
          state = 2;
        } else
        {
          state = 10;
        }
        menuCursor = 4;
        // Writes storage only when the mode or the sound setting changed.
        if(!settingsDirty && !soundDirty) {
          break;
        }
        saveSettings();
        System.gc();
        break;
      case 5:
      {
        if(!menuReady)
        {
          state = 2;
        } else
        {
          state = 10;
        }
        menuCursor = 5;
        textBank.resetScroll();
        break;
      }
      case 6:
        if(!menuReady) {
          state = 2;
        } else {
          state = 10;
        }
        // Saves the table of the current gameMode if it changed since the last save; saveScores
        // also uses gameMode to pick the table.
        switch(gameMode)
        {
        case 2:
          if(easyScoresDirty)
          {
            saveScores();
            System.gc();
          }
          break;
        case 3:
          if(hardScoresDirty)
          {
            saveScores();
            System.gc();
          }
          break;
        default:
          break;
        }
        // Drops the highlight so it is not shown on a later visit.
        rankIndex = -1;
        menuCursor = 6;
        break;
      case 7:
        if(!menuReady) {
          state = 2;
        } else {
          state = 10;
        }
        menuCursor = 7;
        break;
      default:
        break;
      }
      System.gc();
      return;
    // -6 moves the menu cursor back, reloads an empty gun, toggles sound or starts a game, or
    // switches the shown score table, depending on state.
    case -6:
      switch(state)
      {
      case 2:
        menuCursor--;
        if(menuCursor == 2)
        {
          menuCursor = 8;
        }
        break;
      case 3:
        if(ammo == 0)
        {
          reloadSound.play();
          ammo = 15;
        }
        break;
      case 4:
        if(!choosingMode)
        {
          SoundPlayer.stopAll();
          switch(soundEnabled)
          {
          case 0:
            soundEnabled = 1;
            break;
          case 1:
            soundEnabled = 0;
            break;
          default:
            break;
          }
          soundDirty = true;
        } else
        {
          // Starting a game: the splash is freed before the game images load. buildLevel must run
          // before resetDucks because resetDucks reads the megaX it computes, and resetTimer comes
          // last so the clock starts at zero.
          gameMode = menuSelection;
          settingsDirty = true;
          transitionPending = true;
          SoundPlayer.stopAll();
          unloadSplash();
          resetGame();
          buildLevel();
          resetDucks();
          loadGameImages();
          resetTimer();
          state = 3;
          // settingsDirty was set just above, so this check always goes on to save the settings.
          if(!settingsDirty && !soundDirty) {
            break;
          }
          saveSettings();
          System.gc();
        }
        break;
      case 10:
        menuCursor--;
        if(menuCursor == 2)
        {
          menuCursor = 9;
        }
        break;
      case 6:
        // Cycles the shown table between 2 and 3.
        highscoreMode++;
        if(highscoreMode == 4)
        {
          highscoreMode = 2;
        }
        break;
      default:
        break;
      }
      System.gc();
      return;
    // Select or fire: it activates menu entries, shoots in play, and starts a game or toggles
    // sound on the settings screen.
    case -5:
    case KEY_NUM5:
      switch(state)
      {
      case 2:
      {
        switch(menuCursor)
        {
        case 3:
          if(!settingsLoaded) {
            loadSettings();
            System.gc();
          }
          menuSelection = gameMode;
          state = 4;
          choosingMode = true;
          break;
        case 4:
          if(!settingsLoaded) {
            loadSettings();
            System.gc();
          }
          state = 4;
          choosingMode = false;
          break;
        case 5:
        {
          textBank.setLine(42, textBank.lineCount - 1, 3, 2205215);
          state = 5;
          break;
        }
        case 6:
          // Tables are read from storage only on the first visit that finds them; later visits
          // reuse the in-memory copies.
          if(!easyScoresLoaded)
          {
            loadScores(2);
            System.gc();
          }

          if(!hardScoresLoaded)
          {
            loadScores(3);
            System.gc();
          }
          needRedraw = true;
          // Mode 1 keeps no table, so the screen opens on table 2.
          if(gameMode == 1)
          {
            highscoreMode = 2;
          } else
          {
            highscoreMode = gameMode;
          }
          state = 6;
          choosingMode = false;
          break;
        case 7:
          state = 7;
          break;
        case 8:
        {
          SoundPlayer.stopAll();
          Midlet.getInstance().exit();
          break;
        }
        default:
          break;
        }
        break;
      }
      case 3:
        // An empty gun only plays clapSound: no shot is queued and no flash is shown.
        if(ammo == 0)
        {
          clapSound.play();
          break;
        }
        if(!timeUp)
        {
          // The hit test waits for the next logic tick. In bonus mode shots keep the ammo count,
          // and the flash lasts two drawn frames.
          hitPending = true;
          if(!bonusMode)
          {
            ammo--;
          }
          gunBoomTimer = 2;
        }
        break;
      case 4:
        if(!choosingMode)
        {
          SoundPlayer.stopAll();
          switch(soundEnabled)
          {
          case 0:
          {
            soundEnabled = 1;
            break;
          }
          case 1:
          {
            soundEnabled = 0;
            break;
          }
          default:
            break;
          }
          soundDirty = true;
          break;
        }
        gameMode = menuSelection;
        settingsDirty = true;
        transitionPending = true;
        SoundPlayer.stopAll();
        unloadSplash();
        resetGame();
        buildLevel();
        resetDucks();
        loadGameImages();
        resetTimer();
        state = 3;
        if(!settingsDirty && !soundDirty) {
          break;
        }
        saveSettings();
        System.gc();
        break;
      case 10:
      {
        switch(menuCursor)
        {
        case 3:
          if(!settingsLoaded)
          {
            loadSettings();
            System.gc();
          }
          menuSelection = gameMode;
          state = 4;
          choosingMode = true;
          break;
        case 4:
          if(!settingsLoaded)
          {
            loadSettings();
            System.gc();
          }
          state = 4;
          choosingMode = false;
          break;
        case 5:
          textBank.setLine(42, textBank.lineCount - 1, 3, 2205215);
          state = 5;
          break;
        case 6:
          if(!easyScoresLoaded)
          {
            loadScores(2); // 2 = EASY
            System.gc();
          }

          if(!hardScoresLoaded)
          {
            loadScores(3); //3 = HARD
            System.gc();
          }
          needRedraw = true;
          if(gameMode == 1)
          {
            highscoreMode = 2;
          } else
          {
            highscoreMode = gameMode;
          }
          state = 6;
          choosingMode = false;
          break;
        case 7:
          state = 7;
          break;
        case 8:
          SoundPlayer.stopAll();
          Midlet.getInstance().exit();
          break;
        case 9:
          // Resuming skips resetGame and buildLevel, so score, entities and background are kept.
          // Only the images are reloaded and the menu time is added to the paused total.
          transitionPending = true;
          SoundPlayer.stopAll();
          unloadSplash();
          loadGameImages();
          totalPauseTime += (int) elapsedSeconds() - pauseStartTime;
          state = 3;
          break;
        default:
          break;
        }
        break;
      }
      default:
        break;
      }
      System.gc();
      return;
    case -4:
    case KEY_NUM6:
      switch(state)
      {
      case 2:
        menuCursor++;
        if(menuCursor == 9)
        {
          menuCursor = 3;
        }
        break;
      case 10:
        menuCursor++;
        if(menuCursor == 10)
        {
          menuCursor = 3;
        }
        break;
      case 3:
        // Straight moves step 6 pixels; diagonal keys step 4 on each axis, about 5.7 pixels along
        // the diagonal.
        moveDx = 6;
        moveDy = 0;
        moving = true;
        break;
      default:
        break;
      }
      return;
    case -3:
    case KEY_NUM4:
      switch(state)
      {
      case 2:
        menuCursor--;
        if(menuCursor == 2)
        {
          menuCursor = 8;
        }
        break;
      case 10:
        menuCursor--;
        if(menuCursor == 2)
        {
          menuCursor = 9;
        }
        break;
      case 3:
        moveDx = -6;
        moveDy = 0;
        moving = true;
        break;
      default:
        break;
      }
      return;
    case -2:
    case KEY_NUM8:
      switch(state)
      {
      case 3:
        moveDx = 0;
        moveDy = 6;
        moving = true;
        break;
      case 4:
        // Moves down the mode list, wrapping from 3 back to 1.
        menuSelection++;
        if(menuSelection == 4)
        {
          menuSelection = 1;
        }
        break;
      case 5:
        // Scroll flag; keyReleased clears it.
        keyDownHeld = true;
        break;
      default:
        break;
      }
      return;
    case -1:
    case KEY_NUM2:
      switch(state)
      {
      case 3:
        moveDx = 0;
        moveDy = -6;
        moving = true;
        break;
      case 4:
        menuSelection--;
        if(menuSelection == 0)
        {
          menuSelection = 3;
        }
        break;
      case 5:
        keyUpHeld = true;
        break;
      default:
        break;
      }
      return;
    case KEY_STAR:
      return;
    // KEY_NUM0 reloads like the -6 key in play, and only when ammo is 0.
    case KEY_NUM0:
      switch(state)
      {
      case 3:
        if(ammo == 0)
        {
          reloadSound.play();
          ammo = 15;
        }
        break;
      default:
        break;
      }
      return;
    case KEY_NUM1:
      switch(state)
      {
      case 3:
        moveDx = -4;
        moveDy = -4;
        moving = true;
        break;
      default:
        break;
      }
      return;
    case KEY_NUM3:
      switch(state)
      {
      case 3:
        moveDx = 4;
        moveDy = -4;
        moving = true;
        break;
      default:
        break;
      }
      return;
    case KEY_NUM7:
      switch(state)
      {
      case 3:
        moveDx = -4;
        moveDy = 4;
        moving = true;
        break;
      default:
        break;
      }
      return;
    case KEY_NUM9:
      switch(state)
      {
      case 3:
        moveDx = 4;
        moveDy = 4;
        moving = true;
        break;
      default:
        break;
      }
      return;
    default:
      return;
    }
  }

  /**
   * Releasing any direction key stops the cursor, even if another direction key is still held. On
   * the scrolling-text screen it clears both scroll flags.
   */
  public final void keyReleased(int key)
  {
    switch(key)
    {
    case -1:
    case -2:
    case -4:
    case -3:
    case KEY_NUM4:
    case KEY_NUM2:
    case KEY_NUM6:
    case KEY_NUM8:
    case KEY_NUM1:
    case KEY_NUM3:
    case KEY_NUM7:
    case KEY_NUM9:
      switch(state)
      {
      case 3:
        moving = false;
        return;
      case 5:
        keyUpHeld = false;
        keyDownHeld = false;
        return;
      default:
        return;
      }
    }
  }

  /**
   * Requests a repaint and sleeps 80 ms per pass, so play runs at most about 12.5 frames per
   * second, until Midlet.exitRequested is set. An interrupted sleep is logged and the loop
   * continues.
   */
  public final void run()
  {
    while(!Midlet.exitRequested)
    {
      repaint();
      try
      {
        Thread.sleep(80L);
        Thread.yield();
      } catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns null when the resource cannot be read; the draw methods skip null images, so a missing
   * file leaves a blank area rather than stopping the game.
   */
  public final Image loadImage(String path)
  {
    Image image = null;
    try
    {
      image = Image.createImage(path);
      System.gc();
      System.out.println("loaded>" + path + " < > " + Runtime.getRuntime().freeMemory());
      return image;
    } catch(IOException e)
    {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Draws the sub-rectangle rect of a sprite sheet by clipping to the frame's screen area and
   * drawing the whole sheet shifted by the rect origin. For example, rect {29, 0, 31, 27} at x 10
   * draws the sheet at x −19 inside the clip from 10 to 41. The clip is reset to the full screen
   * afterwards.
   */
  public final void drawSprite(Graphics graphics, Image sprite, int[] rect, int x, int y, int anchor)
  {
    if(sprite == null) {
      return;
    }
    graphics.setClip(0, 0, 128, 128);
    int drawX = x + spriteOffsetX(rect[2], anchor);
    int drawY = y + spriteOffsetY(rect[3], anchor);
    graphics.clipRect(drawX, drawY, rect[2], rect[3]);
    // Skips the draw when the clip has shrunk to zero width and height, for example for a frame
    // wholly off screen.
    if((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
      graphics.drawImage(sprite, drawX - rect[0], drawY - rect[1], 0);
    }
    graphics.setClip(0, 0, 128, 128);
  }

  // Draws the sprite frame mirrored horizontally.
  public final void drawSpriteMirrored(Graphics graphics, Image sprite, int[] rect, int x, int y, int anchor)
  {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    int offsetX = 0;
    // The extra one-pixel shift applies only to duck1SmallImage.
    if(sprite == duck1SmallImage) {
      offsetX = 1;
    }
    if(sprite == null) {
      return;
    }
    graphics.setClip(0, 0, 128, 128);
    int drawX = x + spriteOffsetX(rect[2], anchor);
    int drawY = y + spriteOffsetY(rect[3], anchor);
    graphics.clipRect(drawX, drawY, rect[2], rect[3]);
    if((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
      // A horizontal flip puts source column c at the mirrored position, so the sheet is placed at
      // about drawX − width + rect x + rect width. For example, with a 128-wide sheet and rect x
      // 29, width 31, it lands at drawX − 68, and source columns 29..59 appear from drawX to drawX
      // + 30.
      directGraphics.drawImage(sprite,
        drawX - (sprite.getWidth() >> 1) - ((sprite.getWidth() >> 1) - (rect[0] + rect[2]))
          - offsetX, drawY - rect[1], 0, DirectGraphics.FLIP_HORIZONTAL);
    }
    graphics.setClip(0, 0, 128, 128);
  }

  /**
   * Returns the x shift for the MIDP anchor bits: half the width left for HCENTER, the full width
   * for RIGHT, and 0 otherwise.
   */
  public final int spriteOffsetX(int width, int anchor)
  {
    if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
    {
      return -(width >>> 1);
    }
    if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
    {
      return -width;
    }
    return 0;
  }

  /**
   * The vertical counterpart of spriteOffsetX: half the height up for VCENTER, the full height for
   * BOTTOM, and 0 otherwise.
   */
  public final int spriteOffsetY(int height, int anchor)
  {
    if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
    {
      return -(height >>> 1);
    }
    if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
    {
      return -height;
    }
    return 0;
  }

  /**
   * Returns a value from min to max inclusive by masking off the sign bit and taking the
   * remainder. For example, randomInt(-1, 1) returns -1, 0 or 1. It needs max ≥ min.
   */
  public final int randomInt(int min, int max)
  {
    return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
  }

  /**
   * timeBase is zeroed first so elapsedSeconds returns absolute seconds, and that value becomes
   * the new base, so the next reads count from now.
   */
  private final void resetTimer()
  {
    timeScale = 1000;
    timeBase = 0L;
    timeBase = elapsedSeconds();
  }

  /**
   * Integer division truncates to whole seconds of the absolute clock, so the first second after a
   * reset can be shorter than a full second.
   */
  public static final long elapsedSeconds()
  {
    return (System.currentTimeMillis() / timeScale) - timeBase;
  }

  /**
   * Zero-pads both parts to two digits. For example, 125 gives "02:05"; minutes above 99 use three
   * digits.
   */
  private final String formatTime(int seconds)
  {
    int minutes = seconds / 60;
    int remainingSeconds = seconds % 60;
    String minuteText = "" + minutes;
    String secondText = "" + remainingSeconds;
    if(minutes < 10) {
      minuteText = "0" + minutes;
    }
    if(remainingSeconds < 10) {
      secondText = "0" + remainingSeconds;
    }
    return minuteText + ":" + secondText;
  }

  private final void updateFps()
  {
    ++frameCounter;
    long currentTime = System.currentTimeMillis();
    if(currentTime - lastFpsTime >= 1000L)
    {
      fps = frameCounter;
      lastFpsTime = currentTime;
      frameCounter = 0;
    }
  }

  private final void drawDebug(Graphics graphics)
  {
    graphics.setColor(65280);
    graphics.setFont(font);
    graphics.drawString("fps: " + fps, 2, 1, 20);
    graphics.drawString("duckNum: " + ducksLeft, 126, 1, 24);
  }

  // Draw the appropriate HUD labels for the current game mode.
  private final void drawHud(Graphics graphics)
  {
    // Every mode draws the corner boxes; the text in them depends on the mode.
    graphics.setFont(font);
    drawHudCorners(graphics);
    switch(gameMode)
    {
    case 1:
    {
      if(gamePaused)
      {
        // While paused, the HUD redraws the last computed time, so the clock appears frozen.
        drawHudLeft(formatTime(elapsedTime), graphics);
      } else
      {
        if(!timeUp)
        {
          // Seconds since the game's resetTimer minus paused seconds. For example, 75 s since
          // start with 10 s paused shows "01:05".
          elapsedTime = (int) elapsedSeconds() - totalPauseTime;
        }
        drawHudLeft(formatTime(elapsedTime), graphics);
      }
      drawHudRight("" + score, graphics);
      break;
    }
    case 2:
    {
      if(gamePaused)
      {
        drawHudLeft(formatTime(elapsedTime), graphics);
      } else
      {
        if(!timeUp)
        {
          elapsedTime = (int) elapsedSeconds() - totalPauseTime;
        }
        drawHudLeft(formatTime(elapsedTime), graphics);
      }
      // Shows the round and the hits made this round. For example, round 2 with target 15 and 12
      // still to go shows "2/3".
      drawHudRight("" + round + "/" + (duckTarget - ducksToGo), graphics);
      break;
    }
    case 3:
    {
      if(gamePaused)
      {
        drawHudLeft(formatTime(elapsedTime), graphics);
      } else
      {
        if(!timeUp)
        {
          // Countdown mode: remaining time excludes paused time.
          elapsedTime = roundTime - ((int) elapsedSeconds() - totalPauseTime);
          // The countdown ends play only once, because timeUp then skips this block. For example,
          // 130 s elapsed with 5 s paused gives 120 − 125 = −5, which is shown as 00:00.
          // submitScore may switch to name entry from inside this paint.
          if(elapsedTime <= 0)
          {
            elapsedTime = 0;
            timeUp = true;
            menuReady = false;
            submitScore(score);
          }
        }
        drawHudLeft(formatTime(elapsedTime), graphics);
      }
      drawHudRight("" + score, graphics);
      break;
    }
    default:
      break;
    }
  }

  /**
   * On every second call: resolves a queued shot, then for each of the nine rows either tries to
   * spawn an inactive entity or moves, retires and animates an active one.
   */
  public final void updateDucks()
  {
    ++logicTickCounter;
    if(logicTickCounter == 2)
    {
      logicTickCounter = 0;
      // Shots are tested before movement, against the positions the player saw drawn.
      if(hitPending)
      {
        checkShots();
        hitPending = false;
      }
      for(int i = 0; i < 9; ++i)
      {
        if(ducks[i][10] == 3)
        {
          // Inactive entity: spawns when the random draw matches its spawn number.
          boolean spawn = false;
          // Each tick an inactive entity spawns when a draw from 1..respawnDelay equals its stored
          // spawn number, a 1-in-respawnDelay chance: 1 in 30 for type 5, 50 for type 6, 100 for
          // type 9 and 7 otherwise. Types 7, 8, 10 and 11 never spawn this way and are activated
          // by the row two or one above them.
          switch(ducks[i][0])
          {
          case 5:
            respawnDelay = 30;
            break;
          case 6:
            respawnDelay = 50;
            break;
          case 9:
            respawnDelay = 100;
            break;
          default:
            respawnDelay = 7;
            break;
          }
          if(randomInt(1, respawnDelay) == ducks[i][8] && ducks[i][0] != 7 && ducks[i][0] != 8
            && ducks[i][0] != 10 && ducks[i][0] != 11)
          {
            spawn = true;
          }
          // Mode 2 never spawns the type-6 group.
          if(gameMode == 2 && ducks[i][0] == 6)
          {
            spawn = false;
          }
          if(spawn && ducksLeft > 0)
          {
            // Types 1..5 pick a random side; the others keep the side stored in their row.
            if(ducks[i][0] != 6 && ducks[i][0] != 7 && ducks[i][0] != 8 && ducks[i][0] != 9
              && ducks[i][0] != 10 && ducks[i][0] != 11)
            {
              ducks[i][5] = (short) randomInt(0, 1);
            }
            // Side 0 enters just past the left edge, moving right by the width of its current
            // frame; side 1 mirrors this from the right edge.
            switch(ducks[i][5])
            {
            case 0:
              switch(ducks[i][0])
              {
              case 1:
              case 2:
                ducks[i][1] = (short) -entityInfo[ducks[i][11]][2];
                ducks[i][6] = 6;
                // dy picks the path: -1 rises, so it starts lower, between the rise limit and
                // spawnMax; 0 flies level at y 10..50; 1 sinks, so it starts from spawnMin up to
                // the sink limit.
                ducks[i][7] = (short) randomInt(-1, 1);
                switch(ducks[i][7])
                {
                case -1:
                  ducks[i][2] = (short) randomInt(riseTopLeft, spawnMax);
                  break;
                case 0:
                  ducks[i][2] = (short) randomInt(10, 50);
                  break;
                case 1:
                  ducks[i][2] = (short) randomInt(spawnMin, sinkBottomLeft);
                  break;
                default:
                  break;
                }
                break;
              case 3:
              case 4:
                ducks[i][1] = (short) -entityInfo[ducks[i][11]][2];
                ducks[i][6] = 4;
                ducks[i][7] = (short) randomInt(-1, 1);
                switch(ducks[i][7])
                {
                case -1:
                  ducks[i][2] = (short) randomInt(smallRiseTopLeft, spawnMax);
                  break;
                case 0:
                  ducks[i][2] = (short) randomInt(10, 50);
                  break;
                case 1:
                  ducks[i][2] = (short) randomInt(spawnMin, smallSinkBottomLeft);
                  break;
                default:
                  break;
                }
                break;
              // Type 5 runs level along y 60..65 at 10 pixels per tick.
              case 5:
                ducks[i][1] = (short) -entityInfo[ducks[i][11]][2];
                ducks[i][2] = (short) randomInt(60, 65);
                ducks[i][7] = 0;
                ducks[i][6] = 10;
                break;
              // Type 9 appears at y 10..25 and activates the two rows after it as its companions,
              // placed at (−8, +5) and (+4, +21) from it. All three move right 8 pixels per tick.
              case 9:
                ducks[i][1] = (short) -entityInfo[ducks[i][11]][2];
                ducks[i][2] = (short) randomInt(10, 25);
                ducks[i][7] = 0;
                ducks[i][6] = 8;
                ducks[i][11] = 54;
                ducks[i][12] = 55;
                ducks[i + 1][10] = 1;
                ducks[i + 2][10] = 1;
                ducks[i + 1][11] = 56;
                ducks[i + 2][11] = 62;
                ducks[i + 1][12] = 57;
                ducks[i + 2][12] = 62;
                ducks[i + 1][1] = (short) (ducks[i][1] - 8);
                ducks[i + 2][1] = (short) (ducks[i][1] + 4);
                ducks[i + 1][2] = (short) (ducks[i][2] + 5);
                ducks[i + 2][2] = (short) (ducks[i][2] + 21);
                ducks[i + 1][3] = entityInfo[ducks[i + 1][11]][2];
                ducks[i + 1][4] = entityInfo[ducks[i + 1][11]][3];
                ducks[i + 2][3] = entityInfo[ducks[i + 2][11]][2];
                ducks[i + 2][4] = entityInfo[ducks[i + 2][11]][3];
                ducks[i + 1][7] = 0;
                ducks[i + 2][7] = 0;
                ducks[i + 1][6] = 8;
                ducks[i + 2][6] = 8;
                break;
              default:
                break;
              }
              break;
            case 1:
              switch(ducks[i][0])
              {
              case 1:
              case 2:
                ducks[i][1] = (short) (128 + entityInfo[ducks[i][11]][2]);
                ducks[i][6] = -6;
                ducks[i][7] = (short) randomInt(-1, 1);
                switch(ducks[i][7])
                {
                case -1:
                  ducks[i][2] = (short) randomInt(riseTopRight, spawnMax);
                  break;
                case 0:
                  ducks[i][2] = (short) randomInt(10, 50);
                  break;
                case 1:
                  ducks[i][2] = (short) randomInt(spawnMin, sinkBottomRight);
                  break;
                default:
                  break;
                }
                break;
              case 3:
              case 4:
                ducks[i][1] = (short) (128 + entityInfo[ducks[i][11]][2]);
                ducks[i][6] = -4;
                ducks[i][7] = (short) randomInt(-1, 1);
                switch(ducks[i][7])
                {
                case -1:
                  ducks[i][2] = (short) randomInt(smallRiseTopRight, spawnMax);
                  break;
                case 0:
                  ducks[i][2] = (short) randomInt(10, 50);
                  break;
                case 1:
                  ducks[i][2] = (short) randomInt(spawnMin, smallSinkBottomRight);
                  break;
                default:
                  break;
                }
                break;
              case 5:
                ducks[i][1] = (short) (128 + entityInfo[ducks[i][11]][2]);
                ducks[i][2] = (short) randomInt(60, 65);
                ducks[i][7] = 0;
                ducks[i][6] = -10;
                break;
              // The type-6 group enters from the right at y 82, moving left 5 pixels per tick.
              case 6:
                ducks[i][1] = (short) (128 + entityInfo[ducks[i][11]][2]);
                ducks[i][2] = 82;
                ducks[i][7] = 0;
                ducks[i][6] = -5;
                break;
              default:
                break;
              }
              break;
            default:
              break;
            }
            // Companion rows are left as their leader set them.
            if(ducks[i][0] != 7 && ducks[i][0] != 8 && ducks[i][0] != 10 && ducks[i][0] != 11)
            {
              ducks[i][10] = 1;
            }
            // A runner spawn is cancelled while the rabbit group is active, and the rabbit group's
            // spawn is cancelled while a runner is active.
            if(ducks[i][0] == 5)
            {
              if(!rabbitAlive)
              {
                runnerAlive = true;
              } else
              {
                ducks[i][10] = 3;
              }
            }
            if(ducks[i][0] == 6)
            {
              if(!runnerAlive)
              {
                // The two companions are placed 22 pixels above the leader at x offsets +2 and +24
                // and share its speed, so the group moves as one.
                rabbitAlive = true;
                rabbitTimer = 40;
                ducks[i + 1][10] = 1;
                ducks[i + 2][10] = 1;
                ducks[i + 1][11] = 45;
                ducks[i + 2][11] = 46;
                ducks[i + 1][12] = 46;
                ducks[i + 2][12] = 45;
                ducks[i + 1][1] = (short) (ducks[i][1] + 2);
                ducks[i + 2][1] = (short) (ducks[i][1] + 24);
                ducks[i + 1][2] = (short) (ducks[i][2] - 22);
                ducks[i + 2][2] = (short) (ducks[i][2] - 22);
                ducks[i + 1][3] = entityInfo[ducks[i + 1][11]][2];
                ducks[i + 1][4] = entityInfo[ducks[i + 1][11]][3];
                ducks[i + 2][3] = entityInfo[ducks[i + 2][11]][2];
                ducks[i + 2][4] = entityInfo[ducks[i + 2][11]][3];
                ducks[i + 1][7] = 0;
                ducks[i + 2][7] = 0;
                ducks[i + 1][6] = -5;
                ducks[i + 2][6] = -5;
              } else
              {
                ducks[i][10] = 3;
              }
            }
            // Types 1..5 restart at their first flying frame. In mode 2, each spawn of types 1..5
            // and 9 takes one slot from ducksLeft.
            if(ducks[i][0] != 6 && ducks[i][0] != 7 && ducks[i][0] != 8 && ducks[i][0] != 10
              && ducks[i][0] != 11)
            {
              if(ducks[i][0] != 9)
              {
                ducks[i][11] = (short) (9 * (ducks[i][0] - 1));
              }
              if(gameMode == 2)
              {
                ducksLeft--;
              }
            }
            // Loads the next frame, size and timer from the current frame. The companions of types
            // 6 and 9 get their sizes and timers here too.
            ducks[i][12] = entityInfo[ducks[i][11]][5];
            if(ducks[i][0] != 7 && ducks[i][0] != 8 && ducks[i][0] != 10 && ducks[i][0] != 11)
            {
              ducks[i][3] = entityInfo[ducks[i][11]][2];
              ducks[i][4] = entityInfo[ducks[i][11]][3];
            }
            ducks[i][13] = entityInfo[ducks[i][11]][4];
            if(ducks[i][0] == 6 || ducks[i][0] == 9)
            {
              ducks[i + 1][13] = entityInfo[ducks[i + 1][11]][4];
              ducks[i + 2][13] = entityInfo[ducks[i + 2][11]][4];
              ducks[i + 1][3] = entityInfo[ducks[i + 1][11]][2];
              ducks[i + 2][3] = entityInfo[ducks[i + 2][11]][2];
              ducks[i + 1][4] = entityInfo[ducks[i + 1][11]][3];
              ducks[i + 2][4] = entityInfo[ducks[i + 2][11]][3];
            }
          }
        } else
        {
          // Moves by the velocity set at spawn, hit or landing.
          ducks[i][1] = (short) (ducks[i][1] + ducks[i][6]);
          ducks[i][2] = (short) (ducks[i][2] + ducks[i][7]);
          // Deactivate entities that left the screen.
          switch(ducks[i][5])
          {
          case 0:
            // A side-0 entity is retired once its x passes 128 or its y leaves the band from minus
            // its height to 83. In mode 2 this gives back a slot, and a fresh spawn number is
            // drawn.
            if(ducks[i][1] <= 128 && ducks[i][2] >= -entityInfo[ducks[i][11]][3] && ducks[i][2] <= 83)
            {
              break;
            }
            ducks[i][10] = 3;
            if(gameMode == 2 && ducks[i][0] != 10 && ducks[i][0] != 11)
            {
              ducksLeft++;
            }
            switch(ducks[i][0])
            {
            case 5:
              respawnDelay = 30;
              break;
            case 9:
              respawnDelay = 100;
              break;
            default:
              respawnDelay = 7;
              break;
            }
            ducks[i][8] = (short) randomInt(1, respawnDelay);
            break;
          case 1:
            // A side-1 entity is retired once it is fully past the left edge or outside the same
            // vertical band, with the same slot return and new spawn number.
            if(ducks[i][1] >= -entityInfo[ducks[i][11]][2] && ducks[i][2] >= -entityInfo[ducks[i][11]][3]
              && ducks[i][2] <= 83)
            {
              break;
            }
            ducks[i][10] = 3;
            if(gameMode == 2 && ducks[i][0] != 6 && ducks[i][0] != 7 && ducks[i][0] != 8)
            {
              ducksLeft++;
            }
            switch(ducks[i][0])
            {
            case 5:
              respawnDelay = 30;
              break;
            case 6:
              respawnDelay = 50;
              break;
            default:
              respawnDelay = 7;
              break;
            }
            ducks[i][8] = (short) randomInt(1, respawnDelay);
            break;
          default:
            break;
          }
          switch(ducks[i][0])
          {
          case 1:
          case 2:
            landingHeight = 50;
            break;
          case 3:
          case 4:
            landingHeight = 70;
            break;
          case 5:
            landingHeight = 30;
            break;
          default:
            break;
          }
          // A shot entity that reached the ground switches to the fall sprite.
          if(ducks[i][2] > 128 - landingHeight && ducks[i][10] == 2 && ducks[i][0] != 5 && ducks[i][0] != 7
            && ducks[i][0] != 8 && ducks[i][11] != 64)
          {
            ducks[i][6] = 0;
            ducks[i][7] = 0;
            ducks[i][14] = entityInfo[ducks[i][11]][2];
            ducks[i][11] = 64;
            ducks[i][13] = 3;
          }
          // When a frame's timer runs out the entity advances to the next frame. On frames 44, 64,
          // 52 and 61 it is retired instead.
          ducks[i][13]--;
          if(ducks[i][13] == 0)
          {
            if(ducks[i][11] != 44 && ducks[i][11] != 64 && ducks[i][11] != 52 && ducks[i][11] != 61)
            {
              ducks[i][11] = ducks[i][12];
              if(ducks[i][11] == 9 * ducks[i][0])
              {
                ducks[i][10] = 1;
              }
              // Re-entering the falling frame adds 4 to dy. For type 1, frame 8 loops to itself
              // every tick, so the fall speeds up from 6 to 10 to 14 pixels per tick.
              if(ducks[i][11] == 9 * (ducks[i][0] - 1) + 8 && ducks[i][0] != 5 && ducks[i][0] != 6
                && ducks[i][0] != 7 && ducks[i][0] != 8)
              {
                ducks[i][7] += 4;
              }
              ducks[i][12] = entityInfo[ducks[i][11]][5];
              ducks[i][13] = entityInfo[ducks[i][11]][4];
            } else
            {
              ducks[i][10] = 3;
              // Mode 2 returns a slot on retirement, except from frame 52.
              if(gameMode == 2 && ducks[i][11] != 52)
              {
                ducksLeft++;
              }
              switch(ducks[i][0])
              {
              case 5:
                respawnDelay = 30;
                break;
              case 9:
                respawnDelay = 100;
                break;
              default:
                respawnDelay = 7;
                break;
              }
              ducks[i][8] = (short) randomInt(1, respawnDelay);
            }
          }
          // Clears the exclusion flag when the runner or the rabbit leader goes inactive, allowing
          // the other to spawn.
          if(ducks[i][10] == 3)
          {
            switch(ducks[i][0])
            {
            case 5:
              runnerAlive = false;
              break;
            case 6:
              rabbitAlive = false;
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Draws each active row from its current frame. The landed frame uses bulletImage for every
   * type; types 7, 8, 10 and 11 have no image case and reuse the image left by the row drawn
   * before them.
   */
  public final void drawDucks(Graphics graphics)
  {
    for(int i = 0; i < 9; ++i)
    {
      if(ducks[i][10] != 3)
      {
        srcRect[0] = entityInfo[ducks[i][11]][0];
        srcRect[1] = entityInfo[ducks[i][11]][1];
        srcRect[2] = entityInfo[ducks[i][11]][2];
        srcRect[3] = entityInfo[ducks[i][11]][3];
        if(ducks[i][11] == 64)
        {
          currentSprite = bulletImage;
        } else
        {
          switch(ducks[i][0])
          {
          case 1:
            currentSprite = duck1Image;
            break;
          case 2:
            currentSprite = duck2Image;
            break;
          case 3:
            currentSprite = duck1SmallImage;
            break;
          case 4:
            currentSprite = duck2SmallImage;
            break;
          case 5:
            currentSprite = duck3Image;
            break;
          case 6:
            currentSprite = rabbitsImage;
            break;
          case 9:
            currentSprite = condorImage;
            break;
          default:
            break;
          }
        }
        int x = ducks[i][1];
        int y = ducks[i][2];
        // Per-frame pixel nudges keep some frames aligned with the frames before and after them.
        if(ducks[i][11] == 2)
        {
          y -= 5;
        }
        switch(ducks[i][11])
        {
        case 57:
          y++;
          break;
        case 58:
          y += 5;
          break;
        case 59:
          x += 9;
          y += 4;
          break;
        case 60:
        case 61:
          x += 11;
          y += 6;
          break;
        case 64:
          // Centres the 16-pixel landed frame under the sprite it replaced. For example, a 31-wide
          // duck gives x += (31 − 16) >> 1 = 7.
          x += ducks[i][14] - entityInfo[ducks[i][11]][2] >> 1;
          break;
        default:
          break;
        }
        switch(ducks[i][0])
        {
        // The type-6 leader is drawn as a strip of pieces 2, 22, 22 and 17 pixels wide, 63 in
        // total, matching its frame's width.
        case 6:
          srcRect[0] = 0;
          srcRect[1] = 22;
          srcRect[2] = 2;
          srcRect[3] = 7;
          drawSprite(graphics, currentSprite, srcRect, x, y, 20);
          srcRect[0] = 3;
          srcRect[1] = 32;
          srcRect[2] = 22;
          srcRect[3] = 7;
          drawSprite(graphics, currentSprite, srcRect, x + 2, y, 20);
          drawSprite(graphics, currentSprite, srcRect, x + 24, y, 20);
          srcRect[0] = 2;
          srcRect[1] = 40;
          srcRect[2] = 17;
          srcRect[3] = 7;
          drawSprite(graphics, currentSprite, srcRect, x + 46, y, 20);
          break;
        case 7:
        case 8:
          drawSprite(graphics, currentSprite, srcRect, x, y, 20);
          break;
        default:
          // Side-1 entities are drawn flipped horizontally; types 7 and 8 are never flipped.
          switch(ducks[i][5])
          {
          case 0:
            drawSprite(graphics, currentSprite, srcRect, x, y, 20);
            break;
          case 1:
            drawSpriteMirrored(graphics, currentSprite, srcRect, x, y, 20);
            break;
          default:
            break;
          }
          break;
        }
      }
    }
  }

  public final void drawBackground(Graphics graphics)
  {
    srcRect[0] = 0;
    srcRect[1] = 0;
    srcRect[2] = 128;
    srcRect[3] = 128;
    drawSprite(graphics, backBuffer, srcRect, 0, 0, 20);
  }

  /**
   * Draws the dog, the hunter pose chosen from the cursor, the muzzle flash and the ammo bar, in
   * that order.
   */
  public final void drawHunter(Graphics graphics)
  {
    if(rabbitTimer > 0 && rabbitAlive)
    {
      if(rabbitTimer == 15) {
        dogSound.play();
      }
      // The dog shows its second frame once rabbitTimer drops below 20 and its first frame
      // otherwise, including when idle.
      if(rabbitTimer < 20)
      {
        srcRect[0] = 20;
        srcRect[1] = 0;
        srcRect[2] = 25;
        srcRect[3] = 16;
        drawSprite(graphics, dogImage, srcRect, 25, 113, 20);
      } else
      {
        srcRect[0] = 0;
        srcRect[1] = 0;
        srcRect[2] = 20;
        srcRect[3] = 16;
        drawSprite(graphics, dogImage, srcRect, 25, 113, 20);
      }
      --rabbitTimer;
    } else
    {
      srcRect[0] = 0;
      srcRect[1] = 0;
      srcRect[2] = 20;
      srcRect[3] = 16;
      drawSprite(graphics, dogImage, srcRect, 25, 113, 20);
    }
    // Pick the hunter pose from the aiming angle relative to (64, 128).
    int deltaY = (128 - pointerY) * 1000;
    int aimDistance = distance(64, 128, pointerX, pointerY);
    // Compares the sine of the aim elevation, scaled by 1000, with 0.79 and 0.99. For example, a
    // pointer at (100, 60) gives deltaY 68000 and distance 76: it exceeds 60040 but not 75240, so
    // pose 3.
    if(deltaY > aimDistance * 790)
    {
      if(deltaY < aimDistance * 990)
      {
        hunterPose = 3;
      } else
      {
        hunterPose = 2;
      }
    } else
    {
      hunterPose = 4;
    }
    // Left of centre, the sideways poses switch to their left-side counterparts, 1 and 0.
    if(pointerX < 64)
    {
      switch(hunterPose)
      {
      case 3:
        hunterPose = 1;
        break;
      case 4:
        hunterPose = 0;
        break;
      default:
        break;
      }
    }
    srcRect[0] = hunterPositions[hunterPose][0];
    srcRect[1] = hunterPositions[hunterPose][1];
    srcRect[2] = hunterPositions[hunterPose][2];
    srcRect[3] = hunterPositions[hunterPose][3];
    drawSprite(graphics, hunterImage, srcRect, hunterPositions[hunterPose][4],
      hunterPositions[hunterPose][5], 20);
    if(gunBoomTimer != 0)
    {
      srcRect[0] = gunBoomPositions[hunterPose][0];
      srcRect[1] = gunBoomPositions[hunterPose][1];
      srcRect[2] = gunBoomPositions[hunterPose][2];
      srcRect[3] = gunBoomPositions[hunterPose][3];
      drawSprite(graphics, gunBoomImage, srcRect, gunBoomPositions[hunterPose][4],
        gunBoomPositions[hunterPose][5], 20);
      --gunBoomTimer;
    }
    // Ammo bar: full in bonus mode, otherwise sized by the remaining shots.
    if(bonusMode)
    {
      srcRect[0] = 0;
      srcRect[1] = 0;
      srcRect[2] = 10;
      srcRect[3] = 48;
    } else
    {
      srcRect[0] = 0;
      srcRect[1] = 0;
      srcRect[2] = 8;
      if(ammo == 0)
      {
        srcRect[3] = 0;
      } else
      {
        // The bar is 3 pixels per shot plus 1, anchored bottom-left at y 117. For example, 15
        // shots give 46 pixels and 1 shot gives 4.
        srcRect[3] = ammo * 3 + 1;
      }
    }
    drawSprite(graphics, pelletImage, srcRect, 2, 117, 36);
  }

  /**
   * Tests every active, not-yet-hit entity under the cursor, except types 6, 10 and 11. Only the
   * inner zone scores; the outer box gives a near miss.
   */
  public final void checkShots()
  {
    boolean hit = false;
    for(int i = 0; i < 9; ++i)
    {
      if(ducks[i][0] != 6 && ducks[i][0] != 10 && ducks[i][0] != 11 && ducks[i][10] != 2
        && ducks[i][10] != 3)
      {
        if(pointerX >= ducks[i][1] && pointerX <= ducks[i][1] + ducks[i][3]
          && pointerY >= ducks[i][2] && pointerY <= ducks[i][2] + ducks[i][4])
        {
          // Only the inner half of the bounding box counts as a hit.
          if(pointerY >= ducks[i][2] + (ducks[i][4] >> 2)
            && pointerY <= ducks[i][2] + ducks[i][4] - (ducks[i][4] >> 2)
            && pointerX >= ducks[i][1] + (ducks[i][3] >> 2) && pointerX <= ducks[i][1]
              + ducks[i][3] - (ducks[i][3] >> 2))
          {
            hit = true;
            ducks[i][10] = 2;
            // Types 1–2 score 5, 3–4 score 10, and types 5 and 9 score 15. Hitting type 7 or 8
            // costs 10. Hitting type 9 retires its two companions.
            switch(ducks[i][0])
            {
            case 1:
            case 2:
              duckSound.play();
              ducks[i][11] = (short) (9 * (ducks[i][0] - 1) + 5);
              ducks[i][6] = 0;
              ducks[i][7] = 6;
              score += 5;
              break;
            case 3:
            case 4:
              duckSound.play();
              ducks[i][11] = (short) (9 * (ducks[i][0] - 1) + 5);
              ducks[i][6] = 0;
              ducks[i][7] = 4;
              score += 10;
              break;
            case 5:
              runnerSound.play();
              ducks[i][11] = (short) (9 * (ducks[i][0] - 1) + 5);
              if(ducks[i][5] == 0)
              {
                ducks[i][6] = 5;
              } else
              {
                ducks[i][6] = -5;
              }
              ducks[i][7] = 0;
              score += 15;
              break;
            case 7:
            case 8:
              rabbitSound.play();
              ducks[i][7] = 1;
              score -= 10;
              ducks[i][11] = 50;
              break;
            case 9:
              crushSound.play();
              ducks[i][11] = 59;
              ducks[i][6] = 5;
              score += 15;
              ducks[i + 1][10] = 3;
              ducks[i + 2][10] = 3;
              break;
            default:
              break;
            }
            // Bonus mode starts once, the first time the score reaches 300 in mode 3: the ammo
            // image is swapped and the magazine refilled.
            if(gameMode == 3 && !bonusMode && score >= 300)
            {
              pelletImage = null;
              System.gc();
              pelletImage = loadImage("/puli1.png");
              ammo = 15;
              bonusBannerTimer = 15;
              bonusMode = true;
            }
            ducks[i][12] = entityInfo[ducks[i][11]][5];
            ducks[i][13] = entityInfo[ducks[i][11]][4];
            // In mode 2 each hit on anything but types 7 and 8 counts toward the round. When the
            // round completes, every entity is retired and the next round needs 5 more hits, for
            // example 10 then 15 then 20. Reaching round 6 submits the elapsed time.
            if(gameMode == 2)
            {
              if(ducks[i][0] != 7 && ducks[i][0] != 8)
              {
                --ducksToGo;
              }
              if(ducksToGo == 0)
              {
                duckTarget += 5;
                ++round;
                ducksLeft = round;
                ducksToGo = duckTarget;
                for(int j = 0; j < 9; ++j)
                {
                  ducks[j][10] = 3;
                }
                rabbitTimer = 0;
                roundBannerTimer = 10;
                if(round == 6)
                {
                  timeUp = true;
                  menuReady = false;
                  roundBannerTimer = 0;
                  submitScore(elapsedTime);
                }
              }
            }
          } else
          {
            // A near miss makes types 1–4 cackle and play their missed frame with status 4; types
            // 5, 7, 8 and 9 only play the shot sound.
            switch(ducks[i][0])
            {
            case 5:
            {
              shotSound.play();
              break;
            }
            case 7:
            case 8:
            case 9:
            {
              shotSound.play();
              break;
            }
            default:
              cackleSound.play();
              ducks[i][10] = 4;
              ducks[i][11] = (short) (9 * (ducks[i][0] - 1) + 4);
              ducks[i][12] = entityInfo[ducks[i][11]][5];
              ducks[i][13] = entityInfo[ducks[i][11]][4];
              break;
            }
          }
        }
      }
    }
    // A shot that hit nothing plays the shot sound once here.
    if(!hit)
    {
      shotSound.play();
    }
  }

  /**
   * The label helpers place text-bank lines at fixed spots: bottom-left, bottom-right, centre,
   * bottom bar, title or a given y.
   */
  public final void drawLeftLabel(int idx, Graphics g)
  {
    textBank.draw(idx, g, 2, 126, 36);
  }

  public final void drawRightLabel(int idx, Graphics g)
  {
    textBank.draw(idx, g, 126, 126, 40);
  }

  /**
   * In mode 3, the last 10 seconds of the countdown are drawn in a different colour from the usual
   * white-text colour.
   */
  public final void drawHudLeft(String text, Graphics g)
  {
    g.setFont(font);
    if(gameMode == 3 && elapsedTime < 11)
    {
      g.setColor(16751258);
    } else
    {
      g.setColor(16777215);
    }
    g.drawString(text, 2, 0, 20);
  }

  public final void drawHudRight(String text, Graphics g)
  {
    g.setFont(font);
    g.setColor(16777215);
    g.drawString(text, 126, 0, 24);
  }

  public final void drawCenterText(int idx, Graphics g)
  {
    textBank.draw(idx, g, 64, 57, 17);
  }

  public final void drawMenuEntry(int idx, Graphics g)
  {
    textBank.draw(idx, g, 64, 117, 17);
  }

  public final void drawTextOffset(int idx, int dx, int dy, Graphics g)
  {
    textBank.draw(idx, g, 64 + dx, 64 + dy, 17);
    g.setClip(0, 0, 128, 128);
  }

  public final void drawTitle(int idx, Graphics g)
  {
    textBank.draw(idx, g, 64, 2, 17);
  }

  public final void drawTextAt(int idx, int y, Graphics g)
  {
    textBank.draw(idx, g, 64, y - 2, 17);
  }

  /**
   * Computes the floor of the square root one bit at a time, from bit 15 down, so the result is at
   * most 65535. For example, 5920 gives 76.
   */
  public static final int integerSqrt(long x)
  {
    int result = 0;
    int bit = 0x8000;
    int shift = 15;
    do
    {
      int trial = (result << 1) + bit << shift--;
      if(x >= trial)
      {
        result += bit;
        x -= trial;
      }
    } while((bit >>= 1) > 0);
    return result;
  }

  /**
   * Uses long products so the squared distance cannot overflow int before the root is taken.
   */
  public static final int distance(int x1, int y1, int x2, int y2)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    return integerSqrt((long) dx * dx + (long) dy * dy);
  }

  /**
   * Randomly lays out rows 0..3 two cells at a time, repeating until exactly one tile 31 sits in
   * row 2. It then paints the tiles, the ground strip and the bag into backBuffer, releasing each
   * image after use.
   */
  public final void buildLevel()
  {
    Graphics graphics = backBuffer.getGraphics();
    int count;
    // Regenerate the layout until exactly one cell of row 2 holds tile 31.
    do
    {
      // Row 3 starts with a random wide tile 11..18; later pairs are chained from it below.
      levelTiles[3][0] = (byte) randomInt(11, 18);
      levelTiles[3][1] = -1;
      for(int i = 0; i < 4; ++i)
      {
        switch(randomInt(1, 2))
        {
        // Option 1 puts the 32×32 tile 3 across rows 0–1 and a random pair from 6..34 in row 2.
        case 1:
        {
          levelTiles[0][i << 1] = tilePairs[4][0];
          levelTiles[0][(i << 1) + 1] = tilePairs[4][1];
          levelTiles[1][i << 1] = tilePairs[5][0];
          levelTiles[1][(i << 1) + 1] = tilePairs[5][1];
          int c1 = randomInt(6, 34);
          levelTiles[2][i << 1] = tilePairs[c1][0];
          levelTiles[2][(i << 1) + 1] = tilePairs[c1][1];
          break;
        }
        case 2:
        {
          // Option 2 puts one of pairs 0..2 in row 0, then either pair 3 plus a random row-2 pair,
          // or a two-row combination starting at pair 35 or 37 with the next pair beneath.
          int c1 = randomInt(0, 2);
          levelTiles[0][i << 1] = tilePairs[c1][0];
          levelTiles[0][(i << 1) + 1] = tilePairs[c1][1];
          switch(randomInt(1, 2))
          {
          case 1:
          {
            levelTiles[1][i << 1] = tilePairs[3][0];
            levelTiles[1][(i << 1) + 1] = tilePairs[3][1];
            int c2 = randomInt(6, 34);
            levelTiles[2][i << 1] = tilePairs[c2][0];
            levelTiles[2][(i << 1) + 1] = tilePairs[c2][1];
            break;
          }
          case 2:
          {
            int c2 = randomInt(35, 36);
            if(c2 == 36)
            {
              ++c2;
            }
            levelTiles[1][i << 1] = tilePairs[c2][0];
            levelTiles[1][(i << 1) + 1] = tilePairs[c2][1];
            levelTiles[2][i << 1] = tilePairs[c2 + 1][0];
            levelTiles[2][(i << 1) + 1] = tilePairs[c2 + 1][1];
            break;
          }
          default:
            break;
          }
        }
        default:
          break;
        }
        if(i != 0)
        {
          // Each row-3 tile is chosen from the tile before it, for example 11 is always followed
          // by 12 and 17 by 18. These tiles are 32 wide, so every odd cell is -1.
          switch(levelTiles[3][i - 1 << 1])
          {
          case 11:
            levelTiles[3][i << 1] = 12;
            break;
          case 12:
            levelTiles[3][i << 1] = (byte) randomInt(13, 16);
            break;
          case 13:
            levelTiles[3][i << 1] = (byte) randomInt(14, 16);
            break;
          case 14:
            levelTiles[3][i << 1] = (byte) randomInt(13, 16);
            break;
          case 15:
            levelTiles[3][i << 1] = (byte) randomInt(17, 18);
            break;
          case 16:
            levelTiles[3][i << 1] = (byte) randomInt(11, 12);
            break;
          case 17:
            levelTiles[3][i << 1] = 18;
            break;
          case 18:
            levelTiles[3][i << 1] = (byte) randomInt(13, 16);
            break;
          default:
            break;
          }
          levelTiles[3][(i << 1) + 1] = -1;
        }
        levelTiles[4][i << 1] = 19;
        levelTiles[4][(i << 1) + 1] = 19;
        levelTiles[5][i << 1] = 20;
        levelTiles[5][(i << 1) + 1] = 20;
        levelTiles[6][i << 1] = 21;
        levelTiles[6][(i << 1) + 1] = 21;
        levelTiles[7][i << 1] = 25;
        levelTiles[7][(i << 1) + 1] = 25;
      }
      // Counts tile 31 in row 2 and keeps its column centre. For example, column 5 gives megaX 88.
      // Any count other than one rebuilds the whole layout.
      count = 0;
      for(int i = 0; i < 8; ++i)
      {
        if(levelTiles[2][i] == 31)
        {
          ++count;
          megaX = (i << 4) + 8;
        }
      }
    } while(count != 1);
    // Cells holding -1 are skipped, leaving the larger tile drawn to their left or above to cover
    // them.
    tilesImage = loadImage("/taliki.png");
    for(int row = 0; row < 8; ++row)
    {
      for(int col = 0; col < 8; ++col)
      {
        byte cellType = levelTiles[row][col];
        if(cellType != -1)
        {
          srcRect[0] = tileRects[cellType][0];
          srcRect[1] = tileRects[cellType][1];
          srcRect[2] = tileRects[cellType][2];
          srcRect[3] = tileRects[cellType][3];
          drawSprite(graphics, tilesImage, srcRect, col << 4, row << 4, 20);
        }
      }
    }
    tilesImage = null;
    System.gc();
    System.out.println("megaX : " + megaX);
    // The ground strip (128×19 at y 109) and the bag (19×22 at (80, 106)) are drawn after the
    // tiles so they cover them.
    groundImage = loadImage("/torpeda.png");
    srcRect[0] = 0;
    srcRect[1] = 0;
    srcRect[2] = 128;
    srcRect[3] = 19;
    drawSprite(graphics, groundImage, srcRect, 0, 109, 20);
    groundImage = null;
    System.gc();
    bagImage = loadImage("/bag.png");
    srcRect[0] = 0;
    srcRect[1] = 0;
    srcRect[2] = 19;
    srcRect[3] = 22;
    drawSprite(graphics, bagImage, srcRect, 80, 106, 20);
    bagImage = null;
    System.gc();
    System.out.println("heap : " + Runtime.getRuntime().freeMemory());
  }

  /**
   * Loads the per-game images; the ammo image depends on bonusMode, so resuming a game in bonus
   * mode keeps the full bar.
   */
  public final void loadGameImages()
  {
    targetImage = loadImage("/target.png");
    duck1SmallImage = loadImage("/duck1mini.png");
    duck2SmallImage = loadImage("/duck2mini.png");
    duck3Image = loadImage("/duck3.png");
    dogImage = loadImage("/dog.png");
    hunterImage = loadImage("/hunter.png");
    gunBoomImage = loadImage("/gun_boom.png");
    bulletImage = loadImage("/bul.png");
    rabbitsImage = loadImage("/rabbits.png");
    condorImage = loadImage("/condor.png");
    if(bonusMode)
    {
      pelletImage = loadImage("/puli1.png");
    } else
    {
      pelletImage = loadImage("/puli.png");
    }
    System.gc();
  }

  /**
   * Drops the game images so memory can be reclaimed while menus run; loadGameImages must run
   * before play is drawn again.
   */
  public final void unloadGameImages()
  {
    pelletImage = null;
    condorImage = null;
    rabbitsImage = null;
    bulletImage = null;
    gunBoomImage = null;
    hunterImage = null;
    dogImage = null;
    duck3Image = null;
    duck2SmallImage = null;
    duck1SmallImage = null;
    targetImage = null;
    System.gc();
    System.out.println("heap : " + Runtime.getRuntime().freeMemory());
  }

  public final void loadLogo()
  {
    logoImage = loadImage("/logo.png");
    System.gc();
  }

  public final void unloadLogo()
  {
    logoImage = null;
    System.gc();
    System.out.println("heap : " + Runtime.getRuntime().freeMemory());
  }

  public final void loadSplash()
  {
    splashImage = loadImage("/zastavka.png");
    System.gc();
  }

  public final void unloadSplash()
  {
    splashImage = null;
    System.gc();
    System.out.println("heap : " + Runtime.getRuntime().freeMemory());
  }

  /**
   * Retires every row and gives each a fresh spawn number in its type's range. The spawn y limits
   * come from megaX; for example, megaX 88 gives rise tops of 14 and 22 on the left and 6 and 10
   * on the right.
   */
  private final void resetDucks()
  {
    for(int i = 0; i < 9; ++i)
    {
      ducks[i][10] = 3;
      switch(ducks[i][0])
      {
      case 5:
        ducks[i][8] = (short) randomInt(1, 30);
        break;
      case 6:
        ducks[i][8] = (short) randomInt(1, 50);
        break;
      case 9:
        ducks[i][8] = (short) randomInt(1, 100);
        break;
      default:
        ducks[i][8] = (short) randomInt(1, 7);
        break;
      }
    }
    riseTopLeft = megaX / 6;
    sinkBottomLeft = spawnMax - 21;
    smallRiseTopLeft = megaX / 4;
    smallSinkBottomLeft = spawnMax - 32;
    riseTopRight = (128 - megaX) / 6;
    sinkBottomRight = sinkBottomLeft;
    smallRiseTopRight = (128 - megaX) / 4;
    smallSinkBottomRight = smallSinkBottomLeft;
  }

  /**
   * Restores the per-game counters and flags. gameMode, soundEnabled and the score tables are left
   * unchanged.
   */
  public final void resetGame()
  {
    pointerX = 64;
    pointerY = 64;
    lastFpsTime = 0L;
    frameCounter = 0;
    showDebug = false;
    moving = false;
    drawTickCounter = 0;
    logicTickCounter = 0;
    score = 0;
    ammo = 15;
    gunBoomTimer = 0;
    round = 1;
    duckTarget = 10;
    ducksLeft = round;
    ducksToGo = duckTarget;
    // Outside mode 2 the simultaneous-entity cap is fixed at 5.
    if(gameMode != 2)
    {
      ducksLeft = 5;
    }
    hitPending = false;
    rabbitAlive = false;
    runnerAlive = false;
    rabbitTimer = 0;
    roundBannerTimer = 0;
    bonusBannerTimer = 0;
    timeUp = false;
    totalPauseTime = 0;
    pauseStartTime = 0;
    roundTime = 120;
    // Marks a game as resumable for the menu-return logic.
    menuReady = true;
    needRedraw = true;
    bonusMode = false;
    gamePaused = false;
    choosingMode = false;
    resultTime = 0L;
    highscoreMode = 0;
  }

  /**
   * The fill runs past the screen bottom and is cut off by the clip, leaving a bar from y 116 down
   * with a line on top.
   */
  public final void drawMenuBar(Graphics g)
  {
    g.setColor(2205215);
    g.fillRect(1, 116, 126, 128);
    g.setColor(16773632);
    g.drawLine(1, 116, 126, 116);
  }

  public final void fillBackground(Graphics g)
  {
    g.setColor(2205215);
    g.fillRect(0, 0, 128, 128);
  }

  public final void drawSelectionBox(int w, int h, int y, Graphics g)
  {
    g.setColor(16773632);
    g.drawRoundRect(64 - (w >> 1), 64 + y, w, h, 5, 5);
  }

  /**
   * Rounded box centred on (64, 64), filled and then outlined.
   */
  public final void drawPanel(int w, int h, Graphics g)
  {
    g.setColor(2205215);
    g.fillRoundRect(64 - (w >> 1), 64 - (h >> 1), w, h, 5, 5);
    g.setColor(16773632);
    g.drawRoundRect(64 - (w >> 1), 64 - (h >> 1), w, h, 5, 5);
  }

  /**
   * The two boxes extend past the screen edges so only their inner rounded corners show.
   */
  public final void drawHudCorners(Graphics g)
  {
    g.setColor(2205215);
    g.fillRoundRect(-10, -5, 45, 18, 5, 5);
    g.fillRoundRect(93, -5, 45, 18, 5, 5);
    g.setColor(16773632);
    g.drawRoundRect(-10, -5, 45, 18, 5, 5);
    g.drawRoundRect(93, -5, 45, 18, 5, 5);
  }

  /**
   * Commits the pending multi-tap letter if the name has room. The pending state is cleared even
   * when the name is already full.
   */
  private void appendLetter()
  {
    if(pendingKeyIndex != -1)
    {
      if(typedName.length() < 8)
      {
        typedName.append(keypadLetters[pendingKeyIndex].charAt(pendingLetterIndex));
      }
      pendingKeyIndex = -1;
    }
  }

  /**
   * Uses its own bit code rather than the MIDP anchors: bit 1 centres and bit 2 aligns to the end.
   * Callers pass anchor >> 2 for the vertical axis. Centring rounds toward negative, so size 7
   * gives −4.
   */
  public static final int alignOffset(int anchor, int size)
  {
    int offset;
    if((anchor & 1) != 0)
    {
      offset = -size >> 1;
    } else if((anchor & 2) != 0)
    {
      offset = -size;
    } else
    {
      offset = 0;
    }
    return offset;
  }

  /**
   * Draws the text twice: a shadow in colour 0 one pixel down and right, then the text in the
   * given colour on top.
   */
  public static final void drawShadowText(String text, Graphics g, int x, int y, int anchor, int color)
  {
    Font font = g.getFont();
    int textWidth = font.stringWidth(text);
    int textHeight = font.getHeight();
    int drawX = x + alignOffset(anchor, textWidth);
    int drawY = y + alignOffset(anchor >> 2, textHeight);
    g.setColor(0);
    g.drawString(text, drawX + 1, drawY + 1, 0);
    g.setColor(color);
    g.drawString(text, drawX, drawY, 0);
  }

  /**
   * Right after the entry screen opens, one call only rebuilds the display buffer. Later calls
   * draw the labels and the result. From 1500 ms after the result, they also draw the prompt and
   * name field, committing a pending letter after 500 ms without a key press. Failures are logged
   * rather than thrown.
   */
  public final void drawNameEntry(Graphics g)
  {
    try
    {
      if(needRedraw)
      {
        try
        {
          if(pendingKeyIndex != -1 && System.currentTimeMillis() - lastKeyTime > 1000L)
          {
            appendLetter();
          }
        } catch(Exception e)
        {
          System.out.println(e.toString() + "1");
          e.printStackTrace();
        }
        nameBuffer.setLength(0);
        nameBuffer.append(typedName);
        try
        {
          if(pendingKeyIndex != -1)
          {
            nameBuffer.append(keypadLetters[pendingKeyIndex].charAt(pendingLetterIndex));
          }
        } catch(Exception e)
        {
          System.out.println(e.toString() + "2");
          e.printStackTrace();
        }
        needRedraw = false;
      } else
      {
        drawLeftLabel(33, g);
        drawRightLabel(32, g);
        if(messageCode != 0)
        {
          textBank.draw(messageCode, g,
            64 - (font.stringWidth(messageText) >> 1), 34, 17);
          textBank.placeMessage();
          g.setClip(0, 0, 128, 128);
          g.setColor(16777215);
          g.setFont(font);
          g.drawString(messageText, textBank.messageX, textBank.messageY, 20);
        }
        // For example, 1600 ms after the game ended the field appears and keys are re-enabled, so
        // a key held at the end of play cannot type into the name.
        if(System.currentTimeMillis() - resultTime > 1500L)
        {
          if(skipNextPaint)
          {
            skipNextPaint = false;
          }
          textBank.draw(34, g, 64, 46, 17);
          g.setClip(0, 0, 128, 128);
          g.setColor(6213469);
          g.fillRect(15, 67, 98, 14);
          g.setFont(font);
          try
          {
            if(pendingKeyIndex != -1 && System.currentTimeMillis() - lastKeyTime > 500L)
            {
              appendLetter();
            }
          } catch(Exception e)
          {
            System.out.println(e.toString() + "_1");
            e.printStackTrace();
          }
          nameBuffer.setLength(0);
          nameBuffer.append(typedName);
          try
          {
            if(pendingKeyIndex != -1)
            {
              nameBuffer.append(keypadLetters[pendingKeyIndex].charAt(pendingLetterIndex));
            }
          } catch(Exception e)
          {
            System.out.println(e.toString() + "_2");
            e.printStackTrace();
          }
          // The name is drawn left-aligned inside the box filled from x 15 to 113.
          drawShadowText(nameBuffer.toString(), g, 18, 67, 0,
            16777215);
        }
      }
    } catch(Exception e)
    {
      System.out.println(e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Checks that the store exists before deleting it, and logs a failure instead of throwing it.
   */
  public static final void deleteStore(String storeName)
  {
    try
    {
      if(storeExists(storeName))
      {
        RecordStore.deleteRecordStore(storeName);
      }
    } catch(RecordStoreException e)
    {
      System.out.println(e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Searches the list of store names in order; a null list or any failure gives false.
   */
  public static final boolean storeExists(String storeName)
  {
    boolean result = false;
    try
    {
      String[] recordStores = RecordStore.listRecordStores();
      if(recordStores != null)
      {
        for(int i = 0; i < recordStores.length; ++i)
        {
          if(recordStores[i].equals(storeName))
          {
            return true;
          }
        }
        return result;
      }
    } catch(Exception e)
    {
      System.out.println(e.toString());
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Inserts the result at the first row it beats and shifts the lower rows down, dropping the
   * last. For example, easy times [30, 45, 60, 1000000, 1000000] with a new 50 give rank 2 and
   * [30, 45, 50, 60, 1000000]. It relies on submitScore having checked that the result beats row
   * 4.
   */
  public final void saveScore(String name)
  {
    switch(gameMode)
    {
    case 2:
      // Lower time is better in this mode.
      for(int i = 0; i < 5; ++i)
      {
        if(resultScore < easyScores[i])
        {
          rankIndex = i;
          break;
        }
      }
      for(int i = 4; i > rankIndex; --i)
      {
        easyNames[i] = easyNames[i - 1];
        easyScores[i] = easyScores[i - 1];
      }
      easyNames[rankIndex] = name;
      easyScores[rankIndex] = resultScore;
      easyScoresDirty = true;
      return;
    case 3:
      for(int i = 0; i < 5; ++i)
      {
        if(resultScore > hardScores[i])
        {
          rankIndex = i;
          break;
        }
      }
      for(int i = 4; i > rankIndex; --i)
      {
        hardNames[i] = hardNames[i - 1];
        hardScores[i] = hardScores[i - 1];
      }
      hardNames[rankIndex] = name;
      hardScores[rankIndex] = resultScore;
      hardScoresDirty = true;
      break;
    default:
      break;
    }
  }

  /**
   * Loads both tables if needed, then, for modes 2 and 3, either opens name entry (unloading game
   * images) when the result beats the fifth entry or stays in play to show the end panel. Ties
   * with the fifth entry do not qualify. It returns false only in mode 1, which records nothing.
   */
  public final boolean submitScore(int score)
  {
    boolean result = false;
    if(!easyScoresLoaded)
    {
      loadScores(2);
    }
    if(!hardScoresLoaded)
    {
      loadScores(3);
    }
    rankIndex = -1;
    switch(gameMode)
    {
    case 2:
      if(score < easyScores[4])
      {
        resultScore = score;
        messageCode = 35;
        messageText = formatTime(resultScore);
        skipNextPaint = true;
        resultTime = System.currentTimeMillis();
        unloadGameImages();
        loadSplash();
        state = 11;
        result = true;
        break;
      }
      state = 3;
      result = true;
      break;
    case 3:
      if(score > hardScores[4])
      {
        resultScore = score;
        messageCode = 36;
        messageText = "" + score;
        skipNextPaint = true;
        resultTime = System.currentTimeMillis();
        unloadGameImages();
        loadSplash();
        state = 11;
        result = true;
        break;
      }
      state = 3;
      result = true;
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * Record 1 holds five (UTF name, int score) pairs in rank order. The loaded flag is set only
   * after a full read, so a missing store or failed read keeps the defaults and is tried again
   * next time.
   */
  private void loadScores(int difficulty)
  {
    switch(difficulty)
    {
    case 2:
      if(!storeExists("HIGHSCORES_LT"))
      {
        break;
      }
      try
      {
        RecordStore store = RecordStore.openRecordStore("HIGHSCORES_LT", false);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream dis = new DataInputStream(inputStream);
        for(int i = 0; i < 5; ++i)
        {
          easyNames[i] = dis.readUTF();
          easyScores[i] = dis.readInt();
        }
        store.closeRecordStore();
        easyScoresLoaded = true;
      } catch(Exception e)
      {
        System.out.println(e.toString());
        e.printStackTrace();
      }
      break;
    case 3:
      if(!storeExists("HIGHSCORES_TT"))
      {
        break;
      }
      try
      {
        RecordStore store = RecordStore.openRecordStore("HIGHSCORES_TT", false);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream dis = new DataInputStream(inputStream);
        for(int i = 0; i < 5; ++i)
        {
          hardNames[i] = dis.readUTF();
          hardScores[i] = dis.readInt();
        }
        store.closeRecordStore();
        hardScoresLoaded = true;
      } catch(Exception e)
      {
        System.out.println(e.toString());
        e.printStackTrace();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Deletes and recreates the current mode's store so the table is again the store's first record,
   * ID 1, which loadScores reads. The dirty flag is cleared only after a successful write.
   */
  private void saveScores()
  {
    switch(gameMode)
    {
    case 2:
      deleteStore("HIGHSCORES_LT");
      try
      {
        RecordStore store = RecordStore.openRecordStore("HIGHSCORES_LT", true);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(outputStream);
        for(int i = 0; i < 5; ++i)
        {
          dos.writeUTF(easyNames[i]);
          dos.writeInt(easyScores[i]);
        }
        store.addRecord(outputStream.toByteArray(), 0, outputStream.size());
        store.closeRecordStore();
        easyScoresDirty = false;
      } catch(Exception e)
      {
        System.out.println(e.toString());
        e.printStackTrace();
      }
      break;
    case 3:
      deleteStore("HIGHSCORES_TT");
      try
      {
        RecordStore store = RecordStore.openRecordStore("HIGHSCORES_TT", true);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(outputStream);
        for(int i = 0; i < 5; ++i)
        {
          dos.writeUTF(hardNames[i]);
          dos.writeInt(hardScores[i]);
        }
        store.addRecord(outputStream.toByteArray(), 0, outputStream.size());
        store.closeRecordStore();
        hardScoresDirty = false;
      } catch(Exception e)
      {
        System.out.println(e.toString());
        e.printStackTrace();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Rows are the font height plus 5 apart starting at y 27; for example, a 13-pixel font gives 27,
   * 45, 63, 81 and 99. Each row shows the rank right-aligned at x 20, the name from x 25, the
   * score right-aligned at x 121 and a dotted line between name and score.
   */
  public final void drawHighscores(Graphics g)
  {
    drawLeftLabel(22, g);
    drawRightLabel(21, g);
    g.setClip(0, 0, 128, 128);
    g.setFont(font);
    int rowHeight = g.getFont().getHeight() + 5;
    for(int i = 0; i < 5; ++i)
    {
      int y = 27 + i * rowHeight;
      String scoreText = "";
      String nameText = "";
      switch(highscoreMode)
      {
      case 2:
        if(easyScores[i] == 1000000)
        {
          scoreText = "0";
        } else
        {
          scoreText = formatTime(easyScores[i]);
        }
        nameText = easyNames[i];
        break;
      case 3:
        scoreText = "" + hardScores[i];
        nameText = hardNames[i];
        break;
      default:
        break;
      }
      int color;
      // The new entry is highlighted only in the table of the mode that produced it.
      if(i == rankIndex && highscoreMode == gameMode)
      {
        color = 16773632;
      } else
      {
        color = 16777215;
      }
      g.setStrokeStyle(Graphics.SOLID);
      drawShadowText("" + (i + 1), g, 20, y, 2, color);
      drawShadowText(nameText, g, 25, y, 0, color);
      drawShadowText(scoreText, g, 121, y, 2, color);
      int leftEnd = 25 + font.stringWidth(nameText) + 4;
      int rightEnd = 121 - font.stringWidth(scoreText) - 4;
      g.setStrokeStyle(Graphics.DOTTED);
      // The dotted line sits 4 pixels above the next row's top and runs from 4 pixels after the
      // name to 4 pixels before the score.
      int lineY = y + rowHeight - 4;
      g.drawLine(leftEnd, lineY, rightEnd, lineY);
    }
  }

  /**
   * Scrolls once per paint while a scroll key is held. The up and down arrows from upDownImage sit
   * side by side around x 64 and show only when textBank reports more text in that direction.
   */
  private void drawHelpPanel(Graphics g)
  {
    textBank.drawPanel(g, 5, 25, 118, 73);
    if(textBank.hasUp())
    {
      if(keyUpHeld)
      {
        textBank.pressUp();
      }
      srcRect[0] = 0;
      srcRect[1] = 0;
      srcRect[2] = 9;
      srcRect[3] = 5;
      drawSprite(g, upDownImage, srcRect, 62, 113, 24);
    }
    if(textBank.hasDown())
    {
      if(keyDownHeld)
      {
        textBank.pressDown();
      }
      srcRect[0] = 0;
      srcRect[1] = 4;
      srcRect[2] = 9;
      srcRect[3] = 5;
      drawSprite(g, upDownImage, srcRect, 66, 113, 20);
    }
  }

  /**
   * Reads gameMode and then soundEnabled as two ints from record 1, the order saveSettings writes.
   * On failure the store is closed if open and the current values are kept.
   */
  public final void loadSettings()
  {
    RecordStore store = null;
    try
    {
      if(storeExists(settingsStoreName))
      {
        store = RecordStore.openRecordStore(settingsStoreName, false);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream dis = new DataInputStream(inputStream);
        gameMode = dis.readInt();
        soundEnabled = dis.readInt();
        store.closeRecordStore();
        settingsLoaded = true;
      }
    } catch(Exception e)
    {
      try
      {
        if(store != null)
        {
          store.closeRecordStore();
        }
      } catch(RecordStoreException ex)
      {
      }
      e.printStackTrace();
    }
  }

  /**
   * Replaces the store with one record of two ints. Both dirty flags are cleared only after the
   * write succeeds, so a failed save is tried again the next time settings change.
   */
  public final void saveSettings()
  {
    try
    {
      try
      {
        if(storeExists(settingsStoreName))
        {
          RecordStore.deleteRecordStore(settingsStoreName);
        }
      } catch(RecordStoreException e)
      {
        e.printStackTrace();
      }
      RecordStore store = RecordStore.openRecordStore(settingsStoreName, true);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream(20);
      DataOutputStream dos = new DataOutputStream(outputStream);
      dos.writeInt(gameMode);
      dos.writeInt(soundEnabled);
      store.addRecord(outputStream.toByteArray(), 0, outputStream.size());
      store.closeRecordStore();
      settingsDirty = false;
      soundDirty = false;
    } catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
