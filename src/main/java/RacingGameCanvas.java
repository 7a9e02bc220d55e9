/*
 * Runs a racing game on one Canvas. run reschedules itself each frame through
 * Display.callSerially, advancing RoadScene and EnemyManager and calling repaint. paint picks the
 * splash, a menu screen, the pit stop or the race view from static mode flags such as inMenu,
 * pitStopActive, inQualifying and inRace. Key events either drive the menu actions in handleKey
 * and activateSelected or set the keyState direction bits the car reads. Best times, championship
 * results and settings are fixed-id records in one RecordStore, which the splash phase fills with
 * blank records before play begins. Text comes from a bitmap font, numbers from digit strips, and
 * sound from composed melodies plus a looping MIDI player.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * This class represents the main screen.
 * <p>
 * It draws the menus, the race with its track, cars and HUD, and the pit stop.
 */
public class RacingGameCanvas extends Canvas implements Runnable {

    // ----------------- VARIABLES -----------------
    private static Player musicPlayer;
    // sound effects
    public static Melody[] melodies;
    // Points table
    public static final byte[] pointsTable = new byte[]{0, 10, 8, 6, 5, 4, 3,
            2, 1, 0, 0, 0, 0};
    // Frame interval
    public static int frameDelayMs = 15;

    // Are we showing credits?
    public static boolean showCredits = false;
    // Are we showing keypad tips?
    public static boolean showKeypadHelp = false;
    /**
     * Frame count for the lap and best-lap flash; paint clears both flags once it passes 30, so a
     * flash lasts 31 frames.
     */
    public static byte flashTimer = 0;
    public static boolean showLapFlash = false;
    public static boolean showBestLapMessage = false;

    /**
     * Multi-tap letter groups for keys 2 to 9; handleKey indexes row keyCode - KEY_NUM2, so key 2
     * is row 0 and key 9 is row 7.
     */
    final char[][] keypadLetters = {{'a', 'b', 'c'}, {'d', 'e', 'f'},
            {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'},
            {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'},};
    /**
     * Frames since the last letter key during name entry; run appends the pending letter once this
     * exceeds 10.
     */
    byte nameCursorTimer = 0;
    /**
     * Position in the current key's letter group; it wraps modulo the group size, so a fourth
     * press on key 2 returns to 'a'.
     */
    byte letterIndex = 0;
    /**
     * Letter shown after the name but not yet appended to it; "_" means no letter is pending.
     */
    static String currentLetter = "_";
    // Is a name being entered?
    public static boolean enteringName = false;
    // Show the season records?
    public static boolean showSeasonRecords = false;
    /**
     * Set while a best-time or season-points table is shown; paint then lists bestTimes rows
     * instead of menu items.
     */
    public static boolean showHighScores = false;
    public static Image pitCarImage = null;
    public static Image pitBackgroundImage = null;
    public static int animCounter = 0;
    public static Image pitImage = null;
    /**
     * When set, the race view shows the blinking pit sign and the fire key enters the pit stop.
     */
    public static boolean pitOpen = false;
    /**
     * Raised while togglePitStop swaps image sets, so paint skips the pit frame instead of drawing
     * with images that are not loaded yet.
     */
    public static boolean transitioning = false;
    public static boolean championshipMode = false;
    /**
     * Splash frames before run may leave the splash; a key press sets splashTimer to 71, past this
     * limit.
     */
    public static byte splashFrameLimit = 60;
    /**
     * Index of the first best-time row shown; menuDown stops it at bestNames.length - 3.
     */
    public static byte scrollOffset = 0;
    public static byte menuIndex = 0;
    /**
     * Laps for qualifying and the race. Actions 31 and 32 cycle them from 1 to 20 and back to 1,
     * and startRace adds one to get lapTarget.
     */
    public static byte qualifyingLaps = 1;
    public static byte raceLaps = 3;
    public static Image cursorImage = null;
    /**
     * Set to 1500 at race start and after a pit stop. The gauge shows it as carHealth/15*10/100
     * pixels, and a value below zero when the race is confirmed records result 11 in a
     * championship.
     */
    public static int carHealth;
    public static boolean showStandings = false;
    public static String playerName = "Plyr ";
    /**
     * Grid slot handed to EnemyManager.startRace for the main race; set from the qualifying result
     * and reset to 9 each time the track list is drawn.
     */
    public static byte gridPosition = 9;
    // Reference to the application owner
    public static Game midlet = null;
    private Display display;
    /**
     * Gates paint and the update step of run; it is cleared while the canvas is hidden and while
     * race or menu images are being swapped.
     */
    static boolean running = true;
    /**
     * Toggled by the star key to show or hide the track map and radar during a race.
     */
    boolean showMap = true;
    /**
     * Direction bits read by EnemyManager.updateGame: 0x02 up, 0x04 down, 0x08 left, 0x10 right,
     * combined for diagonals; 1 means no direction key is held.
     */
    private byte keyState = 0;

    /**
     * Time of the last start-light step.
     */
    long lastTick = 0;

    /**
     * Milliseconds between start-light steps.
     */
    long tickIntervalMs = 500;

    static Image speedImage = null;
    /**
     * Top of the scrolling skyline strip, stripHeight pixels above RoadScene.baselineY.
     */
    public static int skyY = 0;
    public static int stripHeight = 0;
    public static Image skyImage = null;

    public static int screenHeight;
    public static int screenWidth;
    public static int centerX = 0;
    public static int centerY = 0;

    public EnemyManager enemyManager;
    private RoadScene roadScene;

    /**
     * Strip of 6-pixel digit cells with digit d at x = 6*d; a digit is drawn by clipping a 6x6 box
     * and offsetting the strip by -6*d.
     */
    static Image digitsImage = null;

    static Image skylineImage = null;
    /**
     * Width and full height of the speed bar in pixels; the full height is reached at speedLevel
     * 87.
     */
    static int speedBarWidth = 2;
    static int speedBarMax = 15;

    /**
     * Cells 15 pixels wide, indexed by EnemyManager.rank.
     */
    static Image positionImage = null;
    /**
     * Two light cells side by side; an unlit light shows the first, a lit one the second.
     */
    static Image semaforImage = null;
    static byte lightHeight = 11;
    static byte lightWidth = 8;
    // Current stage of the start lights
    static byte stageIndex = 0;
    /**
     * Strip built by loadRaceImages with text 0 centred on it, shown at the finish.
     */
    static Image bannerImage = null;

    /**
     * Cups in 13-pixel cells for ranks 1 to 3.
     */
    static Image cupImage = null;
    /**
     * True while the start lights count down; paint resets the race timers when it clears.
     */
    public static boolean introRunning = true;
    public static boolean inMenu = true;
    public static boolean inQualifying = false;
    public static boolean inRace = false;
    public static boolean showingSplash;
    // Lap number at which the race ends
    public static byte lapTarget;
    public static Image splashImage;
    /**
     * Splash frame counter; paint loads one splash image at 0 and the next at 30, and run ends the
     * splash after splashFrameLimit.
     */
    static byte splashTimer = 0;
    /**
     * Set by paint at the finish; it freezes the race clock and selects the finished title on the
     * race summary.
     */
    static boolean raceFinished;
    static boolean musicOn = true;
    static boolean soundOn = true;
    /**
     * True while the track list is shown; it makes the menu show a single item with its map and
     * makes activateSelected read the selection as a track index.
     */
    static boolean inTrackList = false;
    static Image grassImage = null;

    /**
     * Shared Calendar used to split millisecond counts into minute, second and millisecond fields.
     */
    static Calendar calendar;
    public static boolean pitStopActive = false;
    public static long pitStartTime = 0; // Pitstop timing
    /**
     * End of the pit wait, 7000 to 11999 ms after pitStartTime.
     */
    public static long pitEndTime = 0;
    /**
     * Makes the pit-finished sound play once per stop.
     */
    public static boolean pitDone = false;

    /**
     * Set once the pending letter was appended, so the run timeout does not append it a second
     * time.
     */
    public boolean letterCommitted;
    /**
     * Keeps initGame from running more than once after the splash.
     */
    public boolean initDone;

    /**
     * Row the last race time took in the track's best-time table, or -1 when it did not place.
     */
    static byte recordSlot = 0;


    /**
     * Horizontal offset of the skyline strip, kept between -screenWidth and screenWidth.
     */
    int scrollX;
    /**
     * Milliseconds shown on the race clock.
     */
    long timeTicks;
    boolean blinkState;
    /**
     * Set while painting when a time row or race summary is drawn; if it stays false, a no-times
     * message is shown.
     */
    boolean hasTimes;
    boolean drawingMenu;

    /**
     * Vertical scroll of the credits (down to -50) and standings (down to -120), in steps of 10.
     */
    int menuScroll;
    /**
     * Set once the second splash image is loaded; before that the status dots are drawn grey.
     */
    boolean introShown;

    /**
     * Each menu entry is both the string index of its label and the action code activateSelected
     * switches on.
     */
    protected static final byte[] mainMenuItems = {16, 1, 17, 2, 25, 7, 8,};

    /**
     * Track indices 0 to 15; activateSelected copies the chosen one into RoadScene.roadIndex and
     * takes the action from pendingAction or the mode that opened the list.
     */
    protected static final byte[] trackListItems = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    protected final byte[] raceMenuItems = {39, 24, 35, 14};
    protected final byte[] settingsMenuItems = {3, 60, 26, 31, 32, 37};

    protected final byte[] seasonMenuItems = {29, 30, 54, 36, 14};
    protected final byte[] recordsMenuItems = {41, 36, 14,};

    /**
     * Menu being shown; it is compared by reference with the arrays above to tell which screen is
     * active.
     */
    protected static byte[] currentMenu = mainMenuItems;
    static Image menuImage = null;

    /**
     * Side in pixels of the square cut from cursorImage for each menu arrow.
     */
    byte cursorDot = 6;
    /**
     * handleKey ignores keys until loadMenuImages has run.
     */
    static boolean menuLoaded;

    /**
     * Letter-group row of the previous name-entry key, or -1; a key from another group appends the
     * pending letter first.
     */
    public int lastKeyDigit = -1;

    /**
     * Action to run after a track is picked; set to 1 when the list is opened from action 1.
     */
    int pendingAction = 0;

    public static boolean practiceMode = false;

    /**
     * Set when the track list is opened from the records menu, so picking a track shows that
     * track's best times.
     */
    public static boolean pendingSubmenu = false;

    /**
     * Set when the last championship race is confirmed; the next confirm leaves the season table
     * and ends championship mode.
     */
    public static boolean seasonEnded = false;

    // **************** LOCALIZED STRINGS ****************
    public static String[] localStrings;

    /**
     * Reused by formatTime so each call rebuilds the text in one buffer.
     */
    static StringBuffer timeBuffer;

    /**
     * Bitmap font with charCols by charRows cells of charWidth by charHeight pixels, starting at
     * character 33.
     */
    public static Image fontImage;
    public static int charWidth;
    public static int charHeight;
    public static int charRows;
    public static int charCols;

    /**
     * Layout mode read by drawText: 1 left, 2 right-aligns the last line, 3 centres it, 4 wraps at
     * spaces; callers set it before each call.
     */
    private static byte textAlign = 0;

    /**
     * Contents of the last record loaded by loadOrSaveTimes: lap times, negated season points or
     * championship results, depending on the record. Each load replaces it.
     */
    static long[] bestTimes;
    /**
     * Names parallel to bestTimes; not filled for championship-results records.
     */
    static String[] bestNames;

    static RecordStore recordStore;
    /**
     * Blank record written by writeRecordStep; kept between calls so the same buffer serves the
     * following record ids.
     */
    public byte[] recordBuffer;
    boolean storeFull = false;
    /**
     * Number of the next record writeRecordStep adds, counting from 1.
     */
    int recordStep = 1;
    /**
     * Progress dots drawn on the splash while records are created.
     */
    String statusDots;

    // Is game paused?
    public static boolean paused = false;
    // Time when app was paused
    static long pauseStartMs = 0;
    // Saved origin time of race
    static long savedRaceTime = 0;
    // Saved origin time of lap
    static long savedLapStartTime = 0;
    /**
     * Clock value at the moment of pausing.
     */
    static long savedTimeTicks = 0;

    // Set when the midlet was hidden
    static boolean wasHidden = false;
    /**
     * Stops hideNotify from acting twice before showNotify runs.
     */
    static boolean hidden = false;
    // Time caused by pausing the game
    static long pausedMs = 0;

    /**
     * Reads the screen size, puts the road baseline 30 pixels above the bottom, shows the splash
     * on the main menu and opens the record store so run can fill it a record per frame.
     */
    public RacingGameCanvas(Game game) {
        midlet = game;
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        RoadScene.baselineY = screenHeight - 30;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        splashTimer = 0;
        setMenu(mainMenuItems);
        showingSplash = true;
        inMenu = true;
        inQualifying = false;
        inRace = false;
        // Difficulty 25 is the normal level; 40 is the other level, with its own time records in
        // loadOrSaveTimes.
        EnemyManager.difficulty = 25;
        openStore();
        System.gc();
    }

    public void initGame() {
        closeStore();
        // storeFull is set both when all 37 records exist and when the store could not be used; in
        // the latter case recordIo returns null and the settings keep their defaults.
        if (storeFull) {
            loadOrSaveSettings(false);
        }
        System.gc();
        roadScene = new RoadScene();
        enemyManager = new EnemyManager();
        // No direction held at the start.
        keyState = 1;

        calendar = Calendar.getInstance();

        introRunning = true;
        inMenu = true;
        cursorImage = loadImage("mosticek.png");
        digitsImage = loadImage("nums.png");
        positionImage = loadImage("numpos.png");
        showMainMenu();
        System.out.println("GameCanvas");
    }

    /**
     * Loads the race HUD images and builds two images from gore.png: a 32-pixel skyline strip with
     * the sky behind it, and a 20-pixel banner cut 15 pixels lower with text 0 centred on it.
     * References are dropped and gc called between steps to keep peak memory low.
     */
    public static void loadRaceImages() {
        skyImage = loadImage("sky1.png");
        positionImage = loadImage("numpos.png");
        Image gore = loadImage("gore.png");
        // Width of the source image, 32 pixels high; only stripHeight rows of it are shown by
        // drawRoadBackground.
        skylineImage = Image.createImage(gore.getWidth(), 32);
        stripHeight = 15;
        // The strip sits just above the road: baseline - 15.
        skyY = RoadScene.baselineY - stripHeight;
        Graphics skylineGraphics = skylineImage.getGraphics();
        // Drawn at y = 7 - height, so the bottom 7 rows of the sky fill the top of the strip
        // behind the mountains.
        skylineGraphics.drawImage(skyImage, 0, -skyImage.getHeight() + 7, Graphics.TOP | Graphics.LEFT);
        skylineGraphics.drawImage(gore, 0, 0, Graphics.TOP | Graphics.LEFT);
        skylineGraphics = null;
        System.gc();
        bannerImage = Image.createImage(gore.getWidth(), 20);
        Graphics bannerGraphics = bannerImage.getGraphics();
        bannerGraphics.drawImage(gore, 0, -15, Graphics.TOP | Graphics.LEFT);
        gore = null;
        System.gc();
        // Font of 6x6 cells, 3 rows of 32, needed by drawText on the banner just below.
        setFontImage(loadImage("abc.png"), 6, 6, 3, 32);
        textAlign = 3;
        bannerGraphics.setClip(0, 0, bannerImage.getWidth(), bannerImage
                .getHeight());
        drawText(bannerGraphics, getStringUpper(0)
                , 0, (bannerImage.getHeight() >> 1) - 3, bannerImage.getWidth(),
                bannerImage.getHeight(), -1);
        bannerGraphics = null;
        System.gc();
        speedImage = loadImage("speed.png");
        semaforImage = loadImage("semafor.png");
        cupImage = loadImage("cup.png");
        grassImage = loadImage("grass.png");
        pitImage = loadImage("pit.png");
    }

    /**
     * Drops the race images, the font included, so memory is free for the pit or menu images;
     * loadRaceImages and loadMenuImages both reload the font.
     */
    public static void releaseRaceImages() {
        skyImage = null;
        fontImage = null;
        skylineImage = null;
        speedImage = null;
        semaforImage = null;
        bannerImage = null;
        cupImage = null;
        grassImage = null;
        pitImage = null;
        System.gc();
    }

    /**
     * Enters the pit stop when none is active, else leaves it. Entering frees the race images to
     * load the two pit animation images and picks a random wait; leaving reloads the race images,
     * restores health to 1500, top speed to 87 and speed to 0.
     */
    public void togglePitStop() {
        if (!pitStopActive) {
            int rndTime;
            pitStopActive = true;
            transitioning = true;
            releaseRaceImages();
            pitBackgroundImage = loadImage("pitanim.png");
            animCounter = 0;
            pitCarImage = loadImage("pitanim1.png");
            pitStartTime = System.currentTimeMillis();
            // nextInt() % 5000 lies in -4999..4999; a negative value is negated and 7000 added,
            // giving 7000..11999 ms, e.g. -1234 becomes 8234.
            rndTime = EnemyManager.random.nextInt() % 5000;
            if (rndTime < 0)
                rndTime = -rndTime;
            rndTime += 7000;
            pitEndTime = pitStartTime + rndTime;
            pitDone = false;
            transitioning = false;
        } else {
            transitioning = true;
            pitCarImage = null;
            pitBackgroundImage = null;
            loadRaceImages();
            // Full repair on leaving the pit.
            carHealth = 1500;
            RoadScene.topSpeed = 87;
            RoadScene.speedLevel = 0;
            pitStopActive = false;
            stopMusic();
            transitioning = false;
        }
    }

    /**
     * run reschedules itself through callSerially, so one direct call starts the frame chain
     * again.
     */
    public void resumeLoop() {
        running = true;
        run();
    }

    /**
     * Stops music, saves settings and closes the store before clearing running.
     */
    public void saveAndStop() {
        stopMusic();
        System.out.println("setConfiguration(SAVE)");
        loadOrSaveSettings(true);
        closeStore();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        running = false;
    }

    /**
     * Game loop.
     */
    public void run() {

        // During the splash one blank record is written per frame. The splash ends only when
        // splashTimer has passed splashFrameLimit and storeFull is set, so a slow store keeps it
        // on screen.
        if (showingSplash) {
            writeRecordStep();
            if (splashTimer > splashFrameLimit) {
                if (storeFull) {
                    showingSplash = false;
                    splashImage = null;
                    System.gc();
                    if (!initDone) {
                        initGame();
                        initDone = true;
                    }
                }
            }
        } else {
            // State advances only while running and not paused; repaint below still runs, so the
            // pause message is drawn.
            if (running && !paused) {
                roadScene.updateState();
                enemyManager.updateGame(keyState);
                // Adds 100 ms to every frame during the pit stop.
                if (pitStopActive) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }

                // Multi-tap timeout: after more than 10 frames with no key, the pending letter is
                // appended (uppercased when it is the first) and entry ends once the name is
                // longer than 4 characters.
                if (enteringName) {
                    nameCursorTimer++;
                    if (nameCursorTimer > 10 && !letterCommitted) {
                        if (currentLetter != "_") {
                            if (playerName == "")
                                playerName += currentLetter.toUpperCase();
                            else
                                playerName += currentLetter;
                        }
                        currentLetter = "_";
                        lastKeyDigit = -1;
                        nameCursorTimer = 0;
                        letterCommitted = true;
                        if (playerName.length() > 4)
                            enteringName = false;
                    }
                }
            }
        }
        repaint();
        try {
            Thread.sleep(frameDelayMs);
        } catch (Exception ex) {
        }
        // Queues this Runnable on the event thread after pending events, so frames follow one
        // another without a separate thread.
        display.callSerially(this);
    }

    /**
     * Any release sets keyState back to 1, so a held or diagonal direction ends at once.
     */
    public void keyReleased(int keycode) {
        keyState = 1;
    }

    /**
     * Start race.
     *
     * @param qualify      qualification flag
     * @param startPosition the player's place on the grid
     */
    public static void startRace(boolean qualify, int startPosition) {
        stopMusic();
        flashTimer = 0;
        showBestLapMessage = false;
        showLapFlash = false;
        // Game can't run.
        running = false;
        introRunning = true;
        inMenu = false;
        // Unload menu images.
        unloadMenuImages();
        // Load all basic and crucial images for race.
        loadRaceImages();
        // Prepare empty storage.
        bestTimes = null;
        bestNames = null;
        // Reset the world first.
        RoadScene.startRoad();
        // Qualifying and practice both pass qualify as true, so both run without opponents.
        EnemyManager.noOpponents = qualify;
        EnemyManager.startRace(startPosition);
        // lapTarget is laps + 1 because paint finishes the race when lapCount >= lapTarget; with
        // raceLaps 3 the race ends as lapCount reaches 4, and the lap flash shows a total of 3.
        if (qualify) {
            lapTarget = (byte) (qualifyingLaps + 1);
        } else {
            lapTarget = (byte) (raceLaps + 1);
        }
        // Restarts the start-light sequence from the first paint.
        stageIndex = 0;
        running = true;
        raceFinished = false;
        carHealth = 1500;
        EnemyManager.explosionFrame = 4;
        EnemyManager.crashed = false;
        RoadScene.topSpeed = 87;
        EnemyManager.tiltState = 4;
    }

    /**
     * Show main menu.
     */
    public static void showMainMenu() {
        paused = false;
        positionImage = null;
        showHighScores = false;
        // running is cleared while images are released and reloaded so paint does not draw with
        // null images, then set again.
        running = false;
        introRunning = true;
        releaseRaceImages();
        RoadScene.releaseImages();
        loadMenuImages();
        inMenu = true;
        running = true;
        inTrackList = false;
        // Back from qualifying, the lap time is placed in the qualifying order; the returned slot
        // becomes the grid position and menuIndex, which marks the player's row in the time list.
        if (inQualifying) {
            gridPosition = EnemyManager.insertHighScore(RoadScene.lastLapTime);
            menuIndex = gridPosition;
        } else if (inRace) {
            recordSlot = insertBestTime(RoadScene.lastLapTime, RoadScene.roadIndex, playerName);
        }
        // Practice returns straight to the track list with the last track selected.
        if (practiceMode) {
            inTrackList = true;
            setMenu(trackListItems);
            menuIndex = RoadScene.roadIndex;
        }
        stopMusic();
        // Sound 12 is the looping background music.
        playSound((byte) 12);
        System.out.println("startMenuMode");
    }

    /**
     * Process keypress event.
     */
    public void keyPressed(int keyCode) {
        // Non-positive codes are turned into game actions, except -1 and -4, which stay raw: in a
        // race -1 pauses and -4 leaves for the menu, and handleKey treats them as confirm and
        // back.
        if (keyCode <= 0 && keyCode != -1 && keyCode != -4) {
            keyCode = getGameAction(keyCode);
        }
        // While paused, any key only resumes.
        if (paused) {
            resumeGame();
        } else if (inMenu) {
            if (showingSplash) {
                // Moves the splash timer past splashFrameLimit; run still waits for the store to
                // be ready.
                splashTimer = 71;
                System.out.println("splash");
            } else {
                handleKey(keyCode);
            }
        } else {
            switch (keyCode) {
                case -4:
                    // -4 during a race abandons it for the main menu.
                    showMainMenu();
                    return;
                case -1:
                    pauseGame();
                    return;
                case UP:
                case KEY_NUM2:
                    keyState = 0x02;
                    return;
                case LEFT:
                case KEY_NUM4:
                    keyState = 0x08;
                    return;
                case RIGHT:
                case KEY_NUM6:
                    keyState = 0x10;
                    return;
                case DOWN:
                case KEY_NUM8:
                    keyState = 0x04;
                    return;
                case FIRE:
                case KEY_NUM5:
                    // The pit is entered only while it is open and no stop is running; paint
                    // leaves it when the stop ends.
                    if (pitOpen && !pitStopActive) {
                        togglePitStop();
                    }
                    return;
                case KEY_STAR:
                    showMap = !showMap;
                    return;
                case KEY_NUM1:
                    // Corner keys combine two bits: 0x0A up and left, 0x12 up and right, 0x0C down
                    // and left, 0x14 down and right.
                    keyState = 0x0A;
                    return;
                case KEY_NUM3:
                    keyState = 0x12;
                    return;
                case KEY_NUM7:
                    keyState = 0x0C;
                    return;
                case KEY_NUM9:
                    keyState = 0x14;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws the sky, the skyline strip wrapping horizontally, the grass below the baseline, and
     * two vertical bars for speed and car health.
     */
    private void drawRoadBackground(Graphics graphics) {
        graphics.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (RoadScene.speedLevel > 0 && !paused) {
            // While the car moves the skyline shifts against the road tilt by a quarter of it per
            // frame.
            scrollX -= RoadScene.currentTilt >> 2;
        }
        // Java % keeps the sign, so scrollX stays between -screenWidth and screenWidth.
        scrollX %= screenWidth;
        graphics.setClip(scrollX, skyY, screenWidth, stripHeight);
        graphics.drawImage(skylineImage, scrollX, skyY, Graphics.TOP | Graphics.LEFT);
        // A second copy fills the gap the first leaves: with width 101 and scrollX -10 the copies
        // sit at -10 and 91; with scrollX 10 they sit at 10 and -91, the latter clipped to 0..10.
        if (scrollX < 0) {
            int wrapX = screenWidth + scrollX;
            graphics.setClip(wrapX, skyY, screenWidth, stripHeight);
            graphics.drawImage(skylineImage, wrapX, skyY, Graphics.TOP | Graphics.LEFT);
        } else {
            int wrapX = screenWidth - scrollX;
            graphics.setClip(0, skyY, scrollX, stripHeight);
            graphics.drawImage(skylineImage, -wrapX, skyY, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(grassImage, 0, RoadScene.baselineY, Graphics.TOP | Graphics.LEFT);

        // Scales speed to 0..15 pixels: speedLevel 87 gives 15, 58 gives 10. The clip starts at 18
        // - height while the image stays fixed, so the bar grows upward.
        int speedHeight = RoadScene.speedLevel * speedBarMax / 87;

        graphics.setClip(96, 18 - speedHeight, speedBarWidth, speedHeight);
        graphics.drawImage(speedImage, 96, 18 - speedBarMax, Graphics.TOP | Graphics.LEFT);

        // At most 10 pixels: 1500/15 = 100, *10 = 1000, /100 = 10; 750 gives 5. Each step
        // truncates, and a negative health gives an empty clip.
        int gaugeHeight = carHealth / 15 * 10 / 100;

        graphics.setClip(91, 13 - gaugeHeight, 2, gaugeHeight);
        graphics.drawImage(speedImage, 89, 3, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Paint screen frame.
     */
    public void paint(Graphics graphics) {
        // Nothing is drawn while running is false, such as during race setup or while hidden.
        if (!running) {
            return;
        }
        if (inMenu) {
            if (showingSplash) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Images load on exactly frames 0 and 30; splashTimer grows by one per paint.
                if (splashTimer == 0) {
                    splashImage = loadImage("logo.png");
                } else if (splashTimer == 30) {
                    splashImage = loadImage("intro.png");
                    introShown = true;
                }
                if (splashImage != null) {
                    graphics.drawImage(splashImage, screenWidth >> 1,
                            screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (!introShown) {
                        graphics.setColor(0x888888);
                    }
                    // Progress dots added by writeRecordStep while the store is filled.
                    graphics.drawString(statusDots, 5, 65, Graphics.TOP | Graphics.LEFT);
                }
                splashTimer++;
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Championship standings: one row per track with the stored result as finishing
                // position and its points. A -1 row is unraced, and 11 marks a wrecked car, shown
                // as text 58 and worth pointsTable[11] = 0.
                if (showStandings) {
                    textAlign = 1;
                    int infoTop = 8;
                    drawText(
                            graphics,
                            getStringUpper(55) + "   " + getStringUpper(56)
                                    + " " + getStringUpper(57), 2,
                            15 + infoTop, screenWidth, screenHeight, -1);
                    graphics.setColor(0, 200, 200);
                    graphics
                            .drawLine(0, 22 + infoTop, screenWidth,
                                    22 + infoTop);
                    // Rows scroll by menuScroll inside a 35-pixel window.
                    graphics.setClip(0, 23 + infoTop, screenWidth, 35);
                    short totalPoints = 0;
                    int rowY = 0;
                    for (byte rowIndex = 0; rowIndex < bestTimes.length; rowIndex++) {
                        textAlign = 1;
                        // Rows are 8 pixels apart.
                        rowY = 24 + rowIndex * 8 + 1 + menuScroll + infoTop;
                        drawText(graphics, RoadScene.countries[rowIndex], 2,
                                rowY, screenWidth, screenHeight, -1);
                        if (bestTimes[rowIndex] != -1) {
                            textAlign = 2;
                            if (bestTimes[rowIndex] != 11) {
                                drawText(graphics, "" + (byte) bestTimes[rowIndex]
                                        + " ", 65, rowY, 14, screenHeight, -1);
                                drawText(
                                        graphics,
                                        ""
                                                + pointsTable[(byte) bestTimes[rowIndex]],
                                        80, rowY, 14, screenHeight, -1);
                            } else {
                                drawText(graphics, getStringUpper(58), 65,
                                        rowY, 25, screenHeight, -1);
                            }
                            // Total of the points for every raced track.
                            totalPoints += pointsTable[(byte) bestTimes[rowIndex]];
                        }
                        graphics.drawLine(57, rowY + 7, 57 + 33, rowY + 7);
                    }
                    textAlign = 2;
                    drawText(graphics, getStringUpper(57) + ":" + totalPoints, 50,
                            rowY + 10 + infoTop, 44, screenHeight, -1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    textAlign = 1;
                    drawText(graphics, getStringUpper(14), 10, 70, 60, screenHeight
                            - 70, -1);
                } else if (showCredits) {
                    // Credit lines scroll by menuScroll inside a 40-pixel window.
                    graphics.setClip(0, 25, screenWidth, 40);
                    textAlign = 3;
                    drawText(graphics, "MobileGP v1.2", 0, 25
                            + menuScroll, screenWidth, screenHeight, -1);
                    drawText(graphics, "(c)2003", 0, 34 + menuScroll,
                            screenWidth, screenHeight, -1);
                    drawText(graphics, "Studio", 0, 41 + menuScroll,
                            screenWidth, screenHeight, -1);
                    drawText(graphics, "web:", 0, 50 + menuScroll, screenWidth,
                            screenHeight, -1);
                    drawText(graphics, "GAMES.", 0, 57 + menuScroll,
                            screenWidth, screenHeight, -1);
                    drawText(graphics, "STUDIO.EXAMPLE", 0, 63 + menuScroll,
                            screenWidth, screenHeight, -1);
                    drawText(graphics, "email:", 0, 71 + menuScroll,
                            screenWidth, screenHeight, -1);
                    drawText(graphics, "GAMES@", 0, 87 + menuScroll,
                            screenWidth, screenHeight, -1);
                    drawText(graphics, "STUDIO.EXAMPLE", 0, 93 + menuScroll,
                            screenWidth, screenHeight, -1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    textAlign = 1;
                    drawText(graphics, getStringUpper(14), 10, 70, 60, screenHeight
                            - 70, -1);
                } else if (!showKeypadHelp) {
                    // Up to 4 items from y = 28. The track list shows one item at y = 52; time
                    // tables start one text row lower and show 3 rows.
                    int itemY = 28;
                    byte firstVisible = 0;
                    byte visibleCount = (byte) Math.min(currentMenu.length, 4);
                    if (inTrackList) {
                        itemY = 52;
                        visibleCount = 1;
                    }
                    if (inQualifying || showHighScores) {
                        itemY += charHeight + 3;
                        visibleCount = 3;
                    }
                    // Scrolls so the selected item is the last one visible: menuIndex 5 with 4
                    // visible gives firstVisible 2.
                    if (menuIndex >= visibleCount) {
                        firstVisible = (byte) (menuIndex - visibleCount + 1);
                    }
                    // In a championship the track list is held on the first track without a
                    // result: the first -1 in the results record, or track 15 if none.
                    if (championshipMode && inTrackList) {
                        visibleCount = 1;
                        itemY = 52;
                        byte freeIndex = 0;
                        while (freeIndex < bestTimes.length - 1
                                && bestTimes[freeIndex] != -1) {
                            freeIndex++;
                        }
                        firstVisible = freeIndex;
                        menuIndex = freeIndex;
                    }
                    textAlign = 3;
                    for (byte slot = 0; slot < visibleCount; slot++) {
                        byte itemIndex = (byte) (slot + firstVisible);
                        boolean highlightFlag = false;
                        if (inTrackList) {
                            // The segments and map are reloaded only when the selection changed,
                            // in a championship, or when no map exists; a failure leaves
                            // trackImage null and the draw below is skipped by its catch.
                            if (RoadScene.roadIndex != menuIndex
                                    || championshipMode || RoadScene.trackImage == null) {
                                RoadScene.roadIndex = menuIndex;
                                try {
                                    RoadScene.loadSegments(menuIndex);
                                    RoadScene.drawTrackImage();
                                } catch (Exception ex) {
                                    RoadScene.trackImage = null;
                                }
                            }
                            try {
                                graphics.drawImage(RoadScene.trackImage, 30, 22, Graphics.TOP | Graphics.LEFT);
                            } catch (Exception invEx) {
                            }
                            // Reset each time the track list is drawn, so a race without a new
                            // qualifying starts from slot 9.
                            gridPosition = 9;
                            drawText(graphics, RoadScene.countries[itemIndex], 0,
                                    itemY, screenWidth, screenHeight, -1);
                        } else if (!inQualifying && !showHighScores) {
                            // Race summary: finished or retired title, lap time, in a championship
                            // the points line, then the name line.
                            if (inRace) {
                                drawingMenu = true;
                                textAlign = 3;
                                int titleY = 40;
                                if (championshipMode) {
                                    titleY = 34;
                                }
                                if (raceFinished) {
                                    drawText(graphics, getStringUpper(45), 0,
                                            titleY, screenWidth, 30, -1);

                                } else {
                                    // An unfinished race sets rank 9, which the title and points
                                    // strings read; pointsTable[9] is 0.
                                    EnemyManager.rank = 9;
                                    drawText(graphics, getStringUpper(46), 0,
                                            titleY, screenWidth, 30, -1);
                                }
                                titleY += 7;

                                drawText(graphics,
                                        getStringUpper(27) + ":"
                                                + formatTime(RoadScene.lastLapTime),
                                        0, titleY, screenWidth, 30, -1);
                                titleY += 7;
                                if (championshipMode) {
                                    drawText(graphics, getStringUpper(48), 0,
                                            titleY, screenWidth, 30, -1);
                                    titleY += 7;
                                    drawText(graphics, getStringUpper(37), 0,
                                            titleY, screenWidth, 30, -1);
                                } else {
                                    drawText(graphics, getStringUpper(37), 0,
                                            titleY, screenWidth, 30, -1);
                                }
                                textAlign = 1;
                                if (!enteringName) {
                                    drawText(graphics, getStringUpper(47), 0, 70,
                                            screenWidth, screenHeight - 70, -1);
                                }
                                hasTimes = true;
                            } else {
                                drawText(graphics, getStringUpper(currentMenu[itemIndex]), 0,
                                        itemY, screenWidth, screenHeight, -1);
                            }
                        } else {
                            // Rows scroll by scrollOffset; 999999 marks a blank slot from
                            // makeEmptyRecord and is not drawn.
                            byte timeIndex = (byte) (slot + scrollOffset);
                            textAlign = 1;
                            drawingMenu = true;
                            if (bestTimes[timeIndex] != 999999) {
                                String timeText;
                                hasTimes = true;
                                if (showSeasonRecords) {
                                    // Season points are stored negated so lower sorts first;
                                    // negating again shows them as positive.
                                    timeText = Integer
                                            .toString((int) -bestTimes[timeIndex]);
                                } else {
                                    timeText = formatTime(bestTimes[timeIndex]);
                                }
                                drawText(graphics, (timeIndex + 1) + "."
                                        + bestNames[timeIndex], 1, itemY,
                                        screenWidth - 30, screenHeight,
                                        -1);
                                textAlign = 2;
                                drawText(graphics, timeText, 2, itemY,
                                        screenWidth - 1, screenHeight, -1);
                            }
                            // Marks the player's row, set from menuIndex, when it is scrolled into
                            // view outside the high-score view.
                            if (timeIndex == menuIndex && !showHighScores) {
                                highlightFlag = true;
                            }
                        }
                        if ((itemIndex == menuIndex && !inQualifying
                                && !inRace && !showHighScores)
                                || highlightFlag) {
                            int arrowY;
                            if (highlightFlag) {
                                arrowY = itemY + 1 - (charHeight + 3);
                            } else {
                                arrowY = itemY + 1;
                            }
                            int arrowLeft = 1;
                            // Each arrow is a cursorDot square cut from cursorImage at offset (10,
                            // 14); the right-hand arrow is drawn only on plain menus.
                            graphics.setClip(arrowLeft, arrowY, cursorDot,
                                    cursorDot);
                            graphics.drawImage(cursorImage, arrowLeft - 10,
                                    arrowY - 14, Graphics.TOP | Graphics.LEFT);
                            if (!inQualifying && !inRace) {
                                graphics.setClip(screenWidth - arrowLeft - cursorDot,
                                        arrowY, cursorDot, cursorDot);
                                graphics.drawImage(cursorImage, screenWidth
                                        - arrowLeft - cursorDot - cursorDot - 10,
                                        arrowY - 14, Graphics.TOP | Graphics.LEFT);
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        itemY += charHeight + 3;
                    }
                    // Time tables, the race summary and name entry get their own soft key label
                    // and header.
                    if (inQualifying || inRace || showHighScores
                            || enteringName) {
                        textAlign = 2;
                        drawText(graphics, getStringUpper(21), 0, 70, screenWidth,
                                screenHeight - 70, -1);
                        if (drawingMenu) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            textAlign = 3;
                            String headerText;
                            if (!inQualifying && !showHighScores) {
                                headerText = getStringUpper(38);
                            } else {
                                headerText = getStringUpper(35);
                            }
                            if (showSeasonRecords) {
                                headerText = getStringUpper(36);
                            }
                            drawText(graphics, headerText, 0, 28, screenWidth,
                                    screenHeight, -1);
                        }
                        if (!hasTimes && !enteringName) {
                            textAlign = 3;
                            drawText(graphics, getStringUpper(40), 0, 40, screenWidth,
                                    screenHeight, -1);
                        }
                    } else {
                        textAlign = 1;
                        drawText(graphics, getStringUpper(28), 4, 70,
                                screenWidth - 11, screenHeight - 70, -1);
                        // The right soft key label depends on whether a submenu is open.
                        if (currentMenu != mainMenuItems) {
                            textAlign = 2;
                            drawText(graphics, getStringUpper(14).toUpperCase(), 0,
                                    70, screenWidth, screenHeight - 70, -1);
                        } else {
                            textAlign = 2;
                            drawText(graphics, getStringUpper(9), 0, 70,
                                    screenWidth, screenHeight - 70, -1);
                        }
                    }
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The keypad help is drawn with the origin moved by (-8, 10); the translate is
                    // undone afterwards so the label below uses screen coordinates.
                    graphics.translate(-8, 10);

                    textAlign = 1;

                    drawText(graphics, "1  2  3", 15, 24, screenWidth,
                            screenHeight, -1);
                    drawText(graphics, "4     6", 15, 32, screenWidth,
                            screenHeight, -1);
                    drawText(graphics, "7  8  9", 15, 40, screenWidth,
                            screenHeight, -1);
                    drawText(graphics, getStringUpper(49), 60, 24,
                            screenWidth - 20, screenHeight, -1);
                    drawText(graphics, getStringUpper(50), 60, 40,
                            screenWidth - 20, screenHeight, -1);
                    textAlign = 1;
                    drawText(graphics, getStringUpper(51), 7, 16, 100,
                            screenHeight, -1);
                    drawText(graphics, getStringUpper(52), 45, 16, 100,
                            screenHeight, -1);
                    drawText(graphics, getStringUpper(53), 17, 47, 100,
                            screenHeight, -1);
                    graphics.setColor(0, 200, 200);
                    graphics.drawLine(15, 31, 67 + 8, 31);
                    graphics.drawLine(15, 39, 67 + 8, 39);
                    graphics.drawLine(19 + 8, 26, 19 + 8, 45);
                    graphics.drawLine(36 + 8, 26, 36 + 8, 45);
                    graphics.translate(8, -10);

                    textAlign = 1;
                    drawText(graphics, getStringUpper(14), 10, 70, 60, screenHeight
                                    - 70
                            , -1);
                }
                drawingMenu = false;
            }
        } else if (pitStopActive) {
            // Pit screen: the car slides in by up to 25 pixels, the stop timer counts up, and
            // togglePitStop runs once the animation and one second past pitEndTime are both over.
            if (!transitioning) {
                RoadScene.speedLevel = 0;
                int pitFrame;
                // Past 25 the car stays put and the finished sound plays once, guarded by pitDone.
                if (animCounter > 25)
                    if (!pitDone) {
                        pitDone = true;
                        // pit stop finished sound
                        playSound((byte) 5);
                        pitFrame = 25;
                    } else {
                        pitFrame = 25;
                    }
                else {
                    pitFrame = animCounter;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(pitBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(RoadScene.trackImage, screenWidth
                                - RoadScene.trackImage.getWidth(),
                        RoadScene.mapY - 2, Graphics.TOP | Graphics.LEFT);
                enemyManager.drawRadar(graphics, screenWidth
                                - RoadScene.trackImage.getWidth(),
                        RoadScene.mapY - 2);
                // Finally draw car image
                graphics.drawImage(
                        pitCarImage,
                        screenWidth + 15 - pitCarImage.getWidth() - pitFrame,
                        57 - pitCarImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                // animCounter rises by 2 per frame, so the slide ends after 13 frames and the exit
                // test (> 50) needs 26.
                animCounter += 1;
                animCounter++;

                long elapsed = System.currentTimeMillis() - pitStartTime;
                // After pitEndTime the timer holds at the full pit duration.
                if (System.currentTimeMillis() > pitEndTime) {
                    elapsed = pitEndTime - pitStartTime;
                    stopMusic();
                }

                // Only SECOND and MILLISECOND are read, which covers the pit duration of under 12
                // seconds.
                calendar.setTime(new Date(elapsed));
                int seconds = calendar.get(Calendar.SECOND);
                int digitX = 28;
                int digitY = 6;
                // The tens digit is drawn only when non-zero; 8340 ms shows 8, then 3 and 4 after
                // the separator.
                if ((seconds / 10) > 0) {
                    graphics.setClip(digitX, digitY, 6, 6);
                    graphics.drawImage(digitsImage,
                            digitX - (seconds / 10) * 6, digitY, Graphics.TOP | Graphics.LEFT);
                }

                byte digitX2 = (byte) (digitX + 6);
                graphics.setClip(digitX2, digitY, 6, 6);
                graphics.drawImage(digitsImage, digitX2 - ((seconds % 10)) * 6,
                        digitY, Graphics.TOP | Graphics.LEFT);

                byte colonX = (byte) (digitX2 + 7);
                // Time separator
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(colonX, digitY + 6 - 2, 2, 2);
                int millis = calendar.get(Calendar.MILLISECOND);

                // Hundreds and then tens of the millisecond field: 340 ms shows 3 and 4.
                byte hundredsX = (byte) (colonX + 3);
                graphics.setClip(hundredsX, digitY, 6, 6);
                graphics.drawImage(digitsImage, hundredsX
                        - ((millis / 100)) * 6, digitY, Graphics.TOP | Graphics.LEFT);

                byte tensX = (byte) (hundredsX + 6);
                graphics.setClip(tensX, digitY, 6, 6);
                graphics.drawImage(digitsImage, tensX
                        - ((millis / 10 % 10)) * 6, digitY, Graphics.TOP | Graphics.LEFT);

                // position indicator
                graphics.setClip(3, 8, 15, 15);
                graphics.drawImage(positionImage, 3 - EnemyManager.rank * 15,
                        8, Graphics.TOP | Graphics.LEFT);

                // Both the slide and a one-second hold after pitEndTime must pass before the race
                // resumes.
                if (animCounter > 50 && System.currentTimeMillis() > pitEndTime + 1000) {
                    togglePitStop();
                }
            }
        } else {
            drawRoadBackground(graphics);
            if (showMap) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(RoadScene.trackImage,
                        RoadScene.mapX,
                        RoadScene.mapY, Graphics.TOP | Graphics.LEFT);
                enemyManager.drawRadar(graphics,
                        RoadScene.mapX,
                        RoadScene.mapY);
            }
            roadScene.drawRoad(graphics);
            enemyManager.drawCars(graphics, RoadScene.totalDistance,
                    RoadScene.currentTilt);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // position indicator
            if (!EnemyManager.noOpponents) {
                graphics.setClip(3, 8, 15, 15);
                graphics.drawImage(positionImage, 3 - EnemyManager.rank * 15,
                        8, Graphics.TOP | Graphics.LEFT);
            }

            // Finish: once lapCount reaches lapTarget outside practice the banner is drawn, for
            // ranks 1 to 3 a cup (cell rank - 1) on each side, and raceFinished freezes the clock.
            if (RoadScene.lapCount >= lapTarget && !practiceMode) {
                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.drawImage(bannerImage, 0, 20, Graphics.TOP | Graphics.LEFT);
                if (EnemyManager.rank < 4) {
                    graphics.setClip(1, 20, 13, 26);
                    graphics.drawImage(cupImage, 1 - 13
                            * (EnemyManager.rank - 1), 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(bannerImage.getWidth() - 1 - 13, 20, 13, 26);
                    graphics.drawImage(cupImage, bannerImage.getWidth() - 1 - 13
                            - 13 * (EnemyManager.rank - 1), 20, Graphics.TOP | Graphics.LEFT);
                }
                raceFinished = true;
            }
            if (!raceFinished) {
                // The clock shows race time; during the lap flash it shows the last lap time
                // instead.
                timeTicks = RoadScene.currentTime
                        - RoadScene.startTime;
                if (showBestLapMessage) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    textAlign = 3;
                    drawText(graphics, getStringUpper(44), 0, 50, bannerImage.getWidth(),
                            30, -1);
                }
                // Lap flash: the current lap as one or two digits, then outside practice a slash
                // of two lines and the total lap count.
                if (showLapFlash) {
                    timeTicks = RoadScene.lastLapTime;
                    int flashX = 17;
                    if (RoadScene.lapCount > 9) {
                        graphics.setClip(flashX, 10, 6, 6);
                        graphics.drawImage(digitsImage, flashX
                                        - (RoadScene.lapCount / 10) * 6, 10,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    flashX += 6;
                    graphics.setClip(flashX, 10, 6, 6);
                    graphics.drawImage(digitsImage, flashX
                            - ((RoadScene.lapCount % 10)) * 6, 10, Graphics.TOP | Graphics.LEFT);
                    if (!practiceMode) {
                        flashX += 8;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(flashX + 2, 8, flashX + 0, 18);
                        flashX++;
                        graphics.drawLine(flashX + 2, 8, flashX + 0, 18);
                        // lapTarget - 1 is the configured number of laps.
                        int maxLap = lapTarget - 1;
                        flashX += 4;
                        if (maxLap > 9) {
                            graphics.setClip(flashX, 10, 6, 6);
                            graphics.drawImage(digitsImage, flashX
                                            - (maxLap / 10) * 6, 10, Graphics.TOP | Graphics.LEFT);
                            flashX += 6;
                            graphics.setClip(flashX, 10, 6, 6);
                            graphics.drawImage(digitsImage, flashX
                                    - ((maxLap % 10)) * 6, 10, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setClip(flashX, 10, 6, 6);
                            graphics.drawImage(digitsImage, flashX
                                    - (maxLap) * 6, 10, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    flashTimer++;
                    if (flashTimer > 30) {
                        flashTimer = 0;
                        showBestLapMessage = false;
                        showLapFlash = false;
                    }
                }
            }
            // Race clock mm:ss and two millisecond digits from the Calendar fields of timeTicks;
            // minutes wrap after an hour. When finished, the third millisecond digit is added.
            calendar.setTime(new Date(timeTicks));
            int minutes = calendar.get(Calendar.MINUTE);
            int rowTop = 1;
            graphics.setClip(2, rowTop, 6, 6);
            graphics.drawImage(digitsImage, 2 - (minutes / 10) * 6, rowTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(8, rowTop, 6, 6);
            graphics.drawImage(digitsImage, 8 - ((minutes % 10)) * 6, rowTop,
                    Graphics.TOP | Graphics.LEFT);
            int seconds = calendar.get(Calendar.SECOND);
            graphics.setClip(17, rowTop, 6, 6);
            graphics.drawImage(digitsImage, 17 - (seconds / 10) * 6, rowTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(23, rowTop, 6, 6);
            graphics.drawImage(digitsImage, 23 - ((seconds % 10)) * 6, rowTop,
                    Graphics.TOP | Graphics.LEFT);
            int millis = calendar.get(Calendar.MILLISECOND);
            graphics.setClip(32, rowTop, 6, 6);
            graphics.drawImage(digitsImage, 32 - (millis / 100) * 6, rowTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(38, rowTop, 6, 6);
            graphics.drawImage(digitsImage, 38 - ((millis / 10 % 10)) * 6,
                    rowTop, Graphics.TOP | Graphics.LEFT);
            if (raceFinished) {
                graphics.setClip(44, rowTop, 6, 6);
                graphics
                        .drawImage(digitsImage, 44 - ((millis % 10)) * 6,
                                rowTop, Graphics.TOP | Graphics.LEFT);
            }
            // -- Start lights --
            if (introRunning) {
                // The first intro paint starts the step clock at stage 1.
                if (stageIndex == 0) {
                    lastTick = System.currentTimeMillis();
                    stageIndex++;
                }
                long nowMillis = System.currentTimeMillis();
                // Holding lastTick at now while paused stops the lights from advancing.
                if (paused) {
                    lastTick = nowMillis;
                }
                // Every 500 ms the stage grows: stages 2 to 5 play sound 0, stage 6 plays sound 1,
                // and stage 7 ends the intro and resets the race timers.
                if (lastTick + tickIntervalMs < nowMillis) {
                    stageIndex++;
                    lastTick = nowMillis;
                    if (stageIndex > 6) {
                        introRunning = false;
                        RoadScene.resetTimers();
                    } else {
                        if (stageIndex < 6) {
                            playSound((byte) 0);
                        } else {
                            playSound((byte) 1);
                        }
                    }
                }
                // Light i is lit when i < stageIndex - 1: stage 2 lights one, stage 6 all five.
                for (int lightIndex = 0; lightIndex < 5; lightIndex++) {
                    graphics.setClip(25 + lightIndex * lightWidth, 15,
                            lightWidth, lightHeight);
                    if (lightIndex < stageIndex - 1) {
                        graphics.drawImage(semaforImage, 25 + lightIndex
                                        * lightWidth - lightWidth, 15,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(semaforImage, 25 + lightIndex
                                * lightWidth, 15, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // -- Blinking pit sign --
            if (pitOpen) {
                // The pit sign moves by one pixel on alternate frames.
                blinkState = !blinkState;
                int blinkOffset = 0;
                if (blinkState) {
                    blinkOffset++;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(pitImage, screenWidth
                                - pitImage.getWidth(),
                        25 + blinkOffset, Graphics.TOP | Graphics.LEFT);
            }
            // --- Display pause message ---
            if (paused) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                textAlign = 3;
                // The pause text is centred over the banner width.
                drawText(graphics, getStringUpper(59), 0, 50, bannerImage.getWidth(),
                        30, -1);
            }
        }
    }

    /**
     * Loads menu images.
     */
    public static void loadMenuImages() {
        // Load font
        setFontImage(loadImage("abc.png"), 6, 6, 3, 32);
        // The menu background; menuLoaded lets handleKey accept keys.
        menuImage = loadImage("menu.png");
        menuLoaded = true;
    }

    /**
     * Destroys menu images.
     */
    public static void unloadMenuImages() {
        menuImage = null;
        menuLoaded = false;
        System.gc();
    }

    /**
     * Process key stroke.
     *
     * @param keyCode key code
     */
    public void handleKey(int keyCode) {
        // Keys are dropped until the menu images have been loaded.
        if (!menuLoaded) {
            return;
        }
        if (enteringName) {
            // A soft key or a full name ends entry: the pending letter is appended and the name
            // padded with spaces to 4 characters.
            if (keyCode == -1 || keyCode == -4 || playerName.length() > 4) {
                enteringName = false;
                if (currentLetter != "_") {
                    if (playerName == "") {
                        playerName += currentLetter.toUpperCase();
                    } else {
                        playerName += currentLetter;
                    }
                }
                while (playerName.length() < 4) {
                    playerName += " ";
                }
                currentLetter = "_";
                letterIndex = 0;
                letterCommitted = true;
                lastKeyDigit = -1;
                return;
            }
            // Only keys 2 to 9 carry letters; 0, 1, star and hash are ignored.
            if (keyCode <= KEY_NUM1 || keyCode > KEY_NUM9) {
                return;
            }
            nameCursorTimer = 0;
            letterCommitted = false;
            // keyCode becomes the letter-group row, 0 for key 2.
            keyCode -= KEY_NUM2;
            // A key from another group appends the pending letter first; past 4 characters entry
            // stops instead of starting a new letter. Pressing 2, 2 shows 'b'; pressing 3 then
            // appends 'b' and shows 'd'.
            if (keyCode != lastKeyDigit) {
                if (currentLetter != "_" && playerName.length() < 5) {
                    if (playerName == "") {
                        playerName += currentLetter.toUpperCase();
                    } else {
                        playerName += currentLetter;
                    }
                }
                if (playerName.length() > 4) {
                    currentLetter = "_";
                    enteringName = false;
                    lastKeyDigit = -1;
                    return;
                } else {
                    currentLetter = "_";
                }
                letterIndex = 0;
            }
            // Repeated presses cycle: letterIndex advances modulo the group size, so key 7 goes p,
            // q, r, s, p.
            currentLetter = String.valueOf(keypadLetters[keyCode][letterIndex]);
            letterIndex = (byte) ((letterIndex + 1) % (keypadLetters[keyCode].length));
            lastKeyDigit = keyCode;
            return;

        }
        switch (keyCode) {
            case -4:
                // In time tables and on the race summary, -4 confirms instead of going back.
                if (!inQualifying && !inRace && !showHighScores) {
                    goBack();
                } else {
                    activateSelected();
                }
                return;
            case -1:
            case FIRE:
            case KEY_NUM5:
                // Confirming the race summary starts name entry with an empty name.
                if (inRace) {
                    playerName = "";
                    enteringName = true;
                } else {
                    activateSelected();
                }
                return;
            case UP:
            case KEY_NUM2:
                // The championship track list is held on the next track, so up and down do nothing
                // there.
                if (championshipMode && inTrackList)
                    return;
                menuUp();
                return;
            case DOWN:
            case KEY_NUM8:
                if (championshipMode && inTrackList)
                    return;
                menuDown();
                return;
            default:
                return;
        }
    }

    /**
     * Current menu item goes up.
     */
    public void menuUp() {
        // Credits and standings scroll back up to 0 in steps of 10.
        if (showCredits) {
            if (menuScroll < 0) {
                menuScroll += 10;
            }
            return;
        }
        if (showStandings) {
            if (menuScroll < 0) {
                menuScroll += 10;
            }
            return;
        }
        // Time tables scroll up, not above the first row.
        if (inQualifying || inRace || showHighScores) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else {
            // Go to upper menu item
            menuIndex = (byte) ((menuIndex - 1) % currentMenu.length);
            // If we're getting negative index, set to last element
            if (menuIndex < 0) {
                menuIndex = (byte) (currentMenu.length - 1);
            }
        }
    }

    /**
     * Current menu item goes down.
     */
    public void menuDown() {
        if (showCredits) {
            if (menuScroll > -50) {
                menuScroll -= 10;
            }
            return;
        }
        if (showStandings) {
            if (menuScroll > -120) {
                menuScroll -= 10;
            }
            return;
        }
        if (inQualifying || inRace || showHighScores) {
            // With 6 rows the offset stops at 3, showing rows 4 to 6 in the three visible lines.
            if (scrollOffset < bestNames.length - 4 + 1) {
                scrollOffset++;
            }
        } else {
            // Wraps from the last item back to 0.
            menuIndex = (byte) ((menuIndex + 1) % currentMenu.length);
        }
    }

    /**
     * Leaves the current menu for its parent menu.
     */
    public void goBack() {
        // Submenus and the track list return to the main menu, saving settings when leaving the
        // settings menu; the race menu returns to the track list; on the main menu with no overlay
        // the game quits.
        if (currentMenu == settingsMenuItems || inTrackList
                || (currentMenu == seasonMenuItems)
                || (currentMenu == recordsMenuItems)) {
            inQualifying = false;
            inRace = false;
            inTrackList = false;
            practiceMode = false;
            if (currentMenu == settingsMenuItems) {
                System.out.println("setConfiguration(SAVE)");
                loadOrSaveSettings(true);
            }
            setMenu(mainMenuItems);
        } else if (currentMenu == raceMenuItems) {
            inQualifying = false;
            inRace = false;
            inTrackList = true;
            setMenu(trackListItems);
            if (!championshipMode) {
                menuIndex = RoadScene.roadIndex;
            } else {
                // In a championship the results record is reloaded so the track list can find the
                // next unraced track.
                loadOrSaveTimes(false, 36);
            }
            RoadScene.drawTrackImage();
        } else if (currentMenu == mainMenuItems && !showCredits
                && !showKeypadHelp) {
            midlet.quit();
        }
    }

    /**
     * Clears the season results and starts over.
     */
    public void resetSeason() {
        // A fresh season is 16 results of -1, saved as the results record. Main-menu item 1 is
        // then activated with currentMenu set directly, so setMenu does not clear
        // championshipMode, and the track list opens for the first race.
        bestTimes = new long[16];
        for (byte index = 0; index < 16; index++) {
            bestTimes[index] = -1;
        }
        currentMenu = mainMenuItems;
        menuIndex = 1;
        loadOrSaveTimes(true, 36);
        activateSelected();
    }

    /**
     * This method calls an action on selected menu item.
     */
    public void activateSelected() {
        // Overlays are dismissed in this order before any menu action runs.
        if (showStandings) {
            showStandings = false;
            return;
        }
        if (seasonEnded) {
            seasonEnded = false;
            showSeasonRecords = false;
            showHighScores = false;
            championshipMode = false;
            currentMenu = mainMenuItems;
            return;
        }
        if (showCredits) {
            showCredits = false;
            return;
        }
        if (showKeypadHelp) {
            showKeypadHelp = false;
            return;
        }
        if (inQualifying) {
            inQualifying = false;
            setMenu(raceMenuItems);
            menuIndex = 1;
            return;
        }
        // Confirming a race: its time goes into the track's table and is saved if it placed. In a
        // championship the rank, or 11 when health is below zero, is stored for the track, and
        // when the last track has a result the season total enters the season-points table.
        if (inRace) {
            inRace = false;
            recordSlot = insertBestTime(RoadScene.lastLapTime, RoadScene.roadIndex, playerName);
            if (recordSlot != -1) {
                loadOrSaveTimes(true, RoadScene.roadIndex + 1);
            }
            if (championshipMode) {
                raceFinished = true;
                if (raceFinished) {
                    loadOrSaveTimes(false, 36);
                    if (carHealth < 0) {
                        bestTimes[RoadScene.roadIndex] = 11;
                    } else {
                        bestTimes[RoadScene.roadIndex] = EnemyManager.rank;
                    }
                    loadOrSaveTimes(true, 36);
                    if (bestTimes[15] != -1) {
                        long totalNeg = 0;
                        for (byte index = 0; index < bestTimes.length; index++) {
                            // Points are summed negated so the best season sorts first; 46 points
                            // are stored as -46.
                            totalNeg -= pointsTable[(byte) bestTimes[index]];
                        }
                        if (insertBestTime(totalNeg, (byte) 34, playerName) != -1) {
                            loadOrSaveTimes(true, 34);
                        }
                        seasonEnded = true;
                        showSeasonRecords = true;
                        showHighScores = true;
                        return;
                    }
                }
                goBack();
                return;
            }
            setMenu(raceMenuItems);
            menuIndex = 2;
            return;
        }
        if (showHighScores) {
            showHighScores = false;
            showSeasonRecords = false;
            if (currentMenu != recordsMenuItems
                    && currentMenu != seasonMenuItems) {
                setMenu(raceMenuItems);
            }
            return;
        }
        // The selected entry is both its label's string index and the action code.
        int actionCode = currentMenu[this.menuIndex];
        if (inTrackList) {
            // In the track list the entry is a track index; the action then comes from
            // pendingAction or from the mode that opened the list.
            RoadScene.roadIndex = (byte) actionCode;
            actionCode = pendingAction;
            if (practiceMode) {
                inTrackList = false;
                startRace(true, 0);
                return;
            }
            if (pendingSubmenu) {
                inTrackList = false;
                setMenu(recordsMenuItems);
                // From the records menu, a track pick shows that track's best times (action 35).
                actionCode = 35;
                pendingSubmenu = false;
            }
        }
        switch (actionCode) {
            case 1:
                if (inTrackList) {
                    inTrackList = false;
                    setMenu(raceMenuItems);
                } else {
                    inTrackList = true;
                    pendingAction = 1;
                    // roadIndex -1 differs from any track, so paint loads the map of the first
                    // track shown.
                    RoadScene.roadIndex = -1;
                    setMenu(trackListItems);
                }
                return;
            case 2:
                setMenu(recordsMenuItems);
                return;
            case 3: // sound
                soundOn = !soundOn;
                return;
            case 7:
                showKeypadHelp = true;
                return;
            case 8: // Show credits
                menuScroll = 0;
                showCredits = true;
                return;
            case 9:
                midlet.quit();
                return;
            case 14:
                goBack();
                return;
            case 16:
                practiceMode = true;
                inTrackList = true;
                setMenu(trackListItems);
                return;
            case 17:
                championshipMode = true;
                loadOrSaveTimes(false, 36);
                if (bestTimes != null) {
                    // A season with the first track raced and the last unraced continues from the
                    // season menu; otherwise a new one starts. A never-written results record
                    // holds 999999, not -1, so it also starts a new season.
                    if (bestTimes[15] == -1 && bestTimes[0] != -1) {
                        setMenu(seasonMenuItems);
                    } else {
                        resetSeason();
                    }
                } else {
                    resetSeason();
                }
                return;
            case 24: // start race
                inRace = true;
                startRace(false, gridPosition);
                return;
            case 25:
                setMenu(settingsMenuItems);
                return;
            case 26: // Difficulty
                // Toggles between the two levels, 25 and 40.
                if (EnemyManager.difficulty == 40) {
                    EnemyManager.difficulty = 25;
                } else {
                    EnemyManager.difficulty = 40;
                }
                return;
            case 29: // Continue
                loadOrSaveTimes(false, 36);
                currentMenu = mainMenuItems;
                menuIndex = 1;
                // Continue re-enters the track list through main-menu item 1 without clearing
                // results; currentMenu is set directly to keep championshipMode.
                activateSelected();
                return;
            case 30:
                resetSeason();
                return;
            case 31:
                if (qualifyingLaps < 20) {
                    qualifyingLaps++;
                } else {
                    qualifyingLaps = 1;
                }
                return;
            case 32:
                if (raceLaps < 20) {
                    raceLaps++;
                } else {
                    raceLaps = 1;
                }
                return;
            case 35:
                // Track tables are records 1 to 16, so the id is roadIndex + 1; loadOrSaveTimes
                // moves it to 17..32 on level 40.
                loadOrSaveTimes(false, RoadScene.roadIndex + 1);
                if (bestNames == null) {
                    return;
                }
                hasTimes = false;
                showHighScores = true;
                return;
            case 36:
                // Record 34 holds the best season point totals, with names.
                loadOrSaveTimes(false, 34);
                hasTimes = false;
                showHighScores = true;
                showSeasonRecords = true;
                return;
            case 37: // Enter name
                enteringName = true;
                playerName = "";
                return;
            case 39:
                inQualifying = true;
                startRace(true, 0);
                return;
            case 41:
                inTrackList = true;
                pendingSubmenu = true;
                setMenu(trackListItems);
                return;
            case 54: // Show standings
                menuScroll = 0;
                loadOrSaveTimes(false, 36);
                showStandings = true;
                return;
            case 60: // Music
                musicOn = !musicOn;
                if (musicOn == false) {
                    stopMusic();
                } else {
                    playSound((byte) 12);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Switching menus always resets the selection and table scroll to the top.
     */
    private static void setMenu(byte[] menuItems) {
        currentMenu = menuItems;
        menuIndex = 0; // first item
        scrollOffset = 0; // no scroll
        if (currentMenu == trackListItems)
            inTrackList = true;
        // Returning to the main menu through here ends championship mode; code that must keep it
        // assigns currentMenu directly.
        if (currentMenu == mainMenuItems)
            championshipMode = false;
    }

    /**
     * Loads the string table for the phone's language, falling back to English.
     * <p>
     * The file holds the number of strings followed by the strings in UTF format.
     *
     * @throws Exception if no string file can be found
     */
    public static void loadStrings() throws Exception {
        DataInputStream d;
        // Only the language part of the locale is used: de-DE loads /lang_de.dat.
        String locale = System.getProperty("microedition.locale");
        if (locale == null)
            locale = "en";
        else
            locale = locale.toLowerCase().substring(0, 2);
        InputStream in = new Object().getClass()
                .getResourceAsStream("/lang_" + locale + ".dat");
        // If not found, use the English one
        if (in == null) {
            in = new Object().getClass().getResourceAsStream(
                    "/lang_en.dat");
            if (in == null)
                throw new Exception();
        }
        d = new DataInputStream(in);
        if (d == null)
            throw new Exception();
        int count;
        // Format: an int count, then that many strings in the modified UTF-8 form
        // DataOutputStream.writeUTF writes.
        count = d.readInt();
        int i;
        localStrings = new String[count];
        for (i = 0; i < count; i++)
            localStrings[i] = d.readUTF();
        d.close();
        d = null;
        in = null;
    }

    public static String getStringUpper(int index) {
        return getString(index).toUpperCase();
    }

    /**
     * Some entries get a live value appended: laps for 31 and 32, difficulty for 26, the name
     * (plus the pending letter while entering) for 37, on/off texts 4 and 6 for 3 and 60, and the
     * rank or points for 45, 46 and 48; rank 11 in 45 shows text 58.
     */
    public static String getString(int index) {
        if (index == 31)
            return localStrings[index] + qualifyingLaps;
        if (index == 32)
            return localStrings[index] + raceLaps;
        if (index == 26)
            return localStrings[index]
                    + ((EnemyManager.difficulty == 25) ? (getStringUpper(33))
                    : (getStringUpper(34)));
        if (index == 37) // Name text
            if (enteringName)
                return localStrings[index] + playerName + currentLetter;
            else
                return localStrings[index] + playerName;
        if (index == 3)
            return localStrings[index]
                    + ((soundOn) ? (getStringUpper(4)) : (getStringUpper(6)));
        if (index == 60)
            return localStrings[index]
                    + ((musicOn) ? (getStringUpper(4)) : (getStringUpper(6)));
        if (index == 45) {
            if (EnemyManager.rank == 11)
                return localStrings[index] + getStringUpper(58);
            return localStrings[index] + EnemyManager.rank;
        }
        if (index == 46) {
            return localStrings[index] + EnemyManager.rank;
        }
        if (index == 48) {
            return localStrings[index] + pointsTable[EnemyManager.rank];
        }
        return localStrings[index];
    }

    /**
     * Image loader routine that prevents exceptions.
     * @param fileName image filename
     * @return The handle to loaded image, or null if fails
     */
    public static Image loadImage(String fileName) {
        // Paths are taken from the resource root; a failure is printed and yields null, so callers
        // get null instead of an exception.
        try {
            return Image.createImage("/" + fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Converts miliseconds into readable format.
     * @param timeValue time
     * @return time in format m:ss.mmm
     */
    public static String formatTime(long timeValue) {
        // -1 and 999999 are the empty-slot markers, shown as text 42. Otherwise the minute, second
        // and millisecond fields are padded: 83456 gives 1:23.456 and 65007 gives 1:05.007.
        if (timeValue != -1 && timeValue != 999999) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            if (timeBuffer == null)
                timeBuffer = new StringBuffer();
            calendar.setTime(new Date(timeValue));
            // The shared buffer is emptied before each use.
            timeBuffer.delete(0, timeBuffer.length());
            timeBuffer.append(calendar.get(Calendar.MINUTE));
            timeBuffer.append(":");
            String secondsText = Integer
                    .toString(calendar.get(Calendar.SECOND));
            if (secondsText.length() == 1)
                secondsText = "0" + secondsText;

            timeBuffer.append(secondsText);
            timeBuffer.append(".");
            String millisText = Integer.toString(calendar
                    .get(Calendar.MILLISECOND));
            if (millisText.length() == 1)
                millisText = "00" + millisText;
            if (millisText.length() == 2)
                millisText = "0" + millisText;

            timeBuffer.append(millisText);

            return timeBuffer.toString();
        } else {
            return getStringUpper(42);
        }
    }

    /**
     * Configures font.
     *
     * @param image     image to extract text characters
     * @param w         width of single character
     * @param h         height of single character
     * @param rows      rows of characters
     * @param columns   columns
     */
    public static void setFontImage(Image image, int w, int h,
                                    int rows, int columns) {
        // Cell size and grid shape are used by drawText and drawChar to find each glyph.
        fontImage = image;
        charWidth = w;
        charHeight = h;
        charRows = rows;
        charCols = columns;
    }

    /**
     * Draws the specified string.
     * @param graphics gfx
     * @param str string to draw
     * @param draggedCharIndex index of currently dragged character
     */
    public static int drawText(Graphics graphics, String str, int textLeft,
                               int textTop, int textRight, int textBottom, int draggedCharIndex) {
        // Calculate maximum lengths and wrapping
        int colsPerLine = textRight / charWidth; // How many characters per line
        int rowsPerPage = textBottom / charHeight;
        int lineStartX = 0, lineX = 0, lineY = textTop;
        int charIndex;
        int wrapEnd = 0, lineCount = 0, lineBreakIndex = 0, currentLine = 0;
        for (charIndex = 0; charIndex < str.length()
                && currentLine <= rowsPerPage; charIndex++) {
            char currentChar = str.charAt(charIndex);

            // Get this character's position
            int columnInLine;
            // Outside mode 4 a new line starts every colsPerLine characters; in mode 4 it starts
            // at the character after the computed break.
            switch (textAlign) {
                case 4:
                    columnInLine = (charIndex == lineBreakIndex + 1
                            && charIndex < str.length() - 1) ? 0 : charIndex;
                    break;
                default:
                    columnInLine = charIndex % colsPerLine;
            }
            if (columnInLine == 0) {
                switch (textAlign) {
                    case 1:
                        lineStartX = textLeft;
                        break;
                    // Mode 2 shifts only the last line right by its empty cells: 10 columns and 4
                    // characters start it at textLeft + 36.
                    case 2:
                        lineStartX = textLeft;
                        if ((charIndex + colsPerLine) >= str.length()) {
                            lineStartX += (colsPerLine - (str.length() - charIndex))
                                    * charWidth;
                        }
                        break;
                    // Mode 3 centres only the last line: width 60 and 4 characters of 6 pixels
                    // start it at textLeft + (60 - 24) / 2 = textLeft + 18.
                    case 3:
                        lineStartX = textLeft;
                        if ((charIndex + colsPerLine) >= str.length()) {
                            lineStartX += ((textRight - (str.length() - charIndex)
                                    * charWidth) >> 1);
                        }
                        break;
                    // Mode 4 skips a leading space, then breaks at the last space before
                    // colsPerLine characters ahead, falling back to a hard break when no usable
                    // space lies in range.
                    case 4:
                        lineStartX = textLeft;
                        if (currentChar == ' ') {
                            charIndex++;
                        }
                        currentChar = str.charAt(charIndex);
                        lineBreakIndex = charIndex + colsPerLine;
                        if ((charIndex + colsPerLine) >= str.length()) {
                            lineBreakIndex = str.length() - 1;
                        }
                        int lineEnd = lineBreakIndex;
                        if (str.charAt(lineBreakIndex) != ' ') {
                            lineBreakIndex = str.substring(0, lineBreakIndex)
                                    .lastIndexOf(' ');
                        }
                        while (str.charAt(lineBreakIndex) == ' '
                                && lineBreakIndex > charIndex) {
                            lineBreakIndex--;
                        }
                        if (lineBreakIndex > lineEnd) {
                            lineBreakIndex = lineEnd;
                        } else if (charIndex == lineBreakIndex) {
                            lineBreakIndex = lineEnd;
                        } else if (lineBreakIndex < charIndex) {
                            lineBreakIndex = lineEnd;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (columnInLine == 0) {
                // Start a new line
                lineX = lineStartX;
                // The first line keeps textTop; each later one moves down charHeight.
                if (charIndex > 0) {
                    lineY += charHeight;
                    currentLine++;
                }
            } else {
                // Advance to the next character cell
                if (currentChar == ' ') {
                    // wrapEnd stays 0, so a space advances like any other character.
                    lineX = lineX + charWidth + wrapEnd;
                } else {
                    lineX += charWidth;
                }
            }
            // A draggedCharIndex of -1 draws plain text; otherwise every character gets a frame
            // and the one at that index is left blank.
            drawChar(graphics, currentChar, lineX, lineY, (draggedCharIndex > -1),
                    charIndex == draggedCharIndex);
        }
        // Also draw ELLIPSIS if we could not fit the whole text in
        if (charIndex < str.length()) {
            // Character 127 at the right end of the last drawn line marks text that did not fit.
            drawChar(graphics, (char) 127, textLeft + textRight - charWidth,
                    lineY - charHeight, false, false);
        }
        // Returns the index of the first character not drawn, or 0 when all fit.
        return charIndex < str.length() ? charIndex : 0;
    }

    /**
     * Internal routine that draws a single character, clipping it as
     * required.
     * @param   graphics  gfx
     * @param   character character to draw
     * @param   posX      x position of character
     * @param   posY      y position of character
     * @param   hasBorder draw a frame around the character
     * @param   isDragged skip drawing the character itself
     */
    public static void drawChar(Graphics graphics, char character,
                                int posX, int posY, boolean hasBorder, boolean isDragged) {
        // Get character index (to know the x and y positions within font image)
        int charIndex = character - 32 - 1;

        // Save original clip
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();

        // Clip the screen drawing area to the position where we'll be drawn
        graphics.clipRect(posX, posY, charWidth, charHeight);
        // Draw box around character, if necessary
        if (hasBorder) {
            // Save original color
            int origColor = graphics.getColor();
            // The frame is white; the caller's colour is put back afterwards.
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(posX - 1, posY - 1, charWidth + 2, charHeight + 2);
            // Restore color
            graphics.setColor(origColor);
        }
        if (!isDragged) {
            // The font grid starts at '!' (33): 'A' (65) is cell 32, which with 32 columns is row
            // 1, column 0. A space gives -1, which puts the image one cell right of the clip, so
            // nothing shows.
            int dx = posX - (charIndex % charCols) * charWidth;
            int dy = posY - (charIndex / charCols) * charHeight;
            graphics.drawImage(fontImage, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
        // Restore original graphics clip
        graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Builds the sound effects and the background music player.
     */
    public static void loadMelodies()
            throws Exception {
        // Builds six short effects into slots 0 to 5 of a 12-slot array and creates the MIDI
        // player for /theme.mid; a failure is printed and leaves later slots and the player unset.
        MelodyComposer composer = new MelodyComposer();
        melodies = new Melody[12];
        int noteLength1 = 4;
        int noteLength2 = 5;
        try {
            // **************** READY SOUND ****************
            composer.setBPM(125);
            composer.appendNote(21, noteLength1);
            melodies[0] = composer.getMelody();
            composer.resetMelody();
            // **************** START SOUND ****************
            composer.setBPM(125);
            composer.appendNote(33, noteLength1);
            melodies[1] = composer.getMelody();
            composer.resetMelody();
            composer.setBPM(200);
            composer.appendNote(26, noteLength2);
            composer.appendNote(23, noteLength2);
            composer.appendNote(21, noteLength2);
            composer.appendNote(19, noteLength2);
            composer.appendNote(12, noteLength2);
            composer.appendNote(7, noteLength2);
            composer.appendNote(2, noteLength2);
            melodies[2] = composer.getMelody();
            composer.resetMelody();
            composer.setBPM(400);
            composer.appendNote(0, noteLength2);
            composer.appendNote(5, noteLength2);
            composer.appendNote(9, noteLength2);
            composer.appendNote(12, noteLength2);
            composer.appendNote(17, noteLength2);
            composer.appendNote(21, noteLength2);
            composer.appendNote(24, noteLength2);
            composer.appendNote(29, noteLength2);
            composer.appendNote(28, noteLength2);
            composer.appendNote(28, noteLength2);
            composer.appendNote(24, noteLength2);
            composer.appendNote(28, noteLength2);
            composer.appendNote(21, noteLength2);
            composer.appendNote(17, noteLength2);
            composer.appendNote(14, noteLength2);
            composer.appendNote(14, noteLength2);
            composer.appendNote(11, noteLength2);
            composer.appendNote(14, noteLength2);
            composer.appendNote(11, noteLength2);
            composer.appendNote(7, noteLength2);
            composer.appendNote(2, noteLength2);
            composer.appendNote(9, noteLength2);
            melodies[3] = composer.getMelody();
            composer.resetMelody();
            composer.setBPM(125);
            composer.appendNote(26, noteLength2);
            composer.appendNote(18, noteLength2);
            composer.appendNote(28, noteLength2);
            composer.appendNote(17, noteLength2);
            composer.appendNote(26, noteLength2);
            composer.appendNote(18, noteLength2);
            melodies[4] = composer.getMelody();
            composer.resetMelody();
            // **************** PIT STOP FINISHED SOUND ****************
            composer.setBPM(285);
            // Six alternating note pairs and a closing note, 13 notes in all.
            for (int repeat = 0; repeat < 6; repeat++) {
                composer.appendNote(14, noteLength2);
                composer.appendNote(11, noteLength2);
            }
            composer.appendNote(14, noteLength2);
            melodies[5] = composer.getMelody();
            composer.resetMelody();

            // Background music is played from a MIDI file
            musicPlayer = Manager.createPlayer(new Object().getClass()
                    .getResourceAsStream("/theme.mid"), "audio/x-mid");

        } catch (Exception ex) {
            System.out.println("!- Init Sounds Exception: " + ex);
        }

        System.gc();
    }

    /**
     * Stops background music.
     */
    public static void stopMusic() {
        // Any exception, including one from a player that was never created, is swallowed.
        try {
            // 400 is the started state
            if (musicPlayer.getState() == 400)
                musicPlayer.stop();
        } catch (Exception x) {
        }
    }

    /**
     * Plays back selected sound.
     *
     * @param sound sound index, 12 for the background music
     */
    public static void playSound(byte sound) {
        try {
            // Index 12 realizes and prefetches the MIDI player and starts it looping forever (-1);
            // other indices play a composed melody when effects are on. Every exception is caught,
            // so a playback problem never reaches the caller.
            if (sound == 12 && musicOn) {
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            } else if (soundOn) { // Check if we allow to play sound effects
                melodies[sound].play();
            }
        } catch (Exception x) {
        }
    }

    /**
     * Inserts new time into record array if the time is good enough.
     * @param newTime the time
     * @param slotType the slot type
     * @param newName the name
     * @return index of the inserted time, or -1 if no time was inserted
     */
    public static byte insertBestTime(long newTime, byte slotType,
                                      String newName) {
        // Works on the 6-row table from the track's record (roadIndex + 1) or record 34. A row is
        // taken when its stored value is larger, so lower is better; later rows shift down and the
        // sixth drops off. Times 10, 20, 30, blanks with 15 give row 1 and 10, 15, 20, 30. Saving
        // is left to the caller.
        byte insertedAt = -1;
        if (slotType != 34) {
            slotType++;
        }
        loadOrSaveTimes(false, slotType);
        String carriedName = "";
        long carriedTime = 0;
        String shiftedName = "";
        long shiftedTime = 0;
        // Once a row is taken, each following row receives the carried entry and passes its own
        // on.
        for (byte index = 0; index < 6; index++) {
            if (insertedAt != -1) {
                shiftedName = bestNames[index];
                shiftedTime = bestTimes[index];
                bestNames[index] = carriedName;
                bestTimes[index] = carriedTime;
                carriedName = shiftedName;
                carriedTime = shiftedTime;
            } else {
                if (bestTimes[index] > newTime) {
                    insertedAt = index;
                    carriedName = bestNames[index];
                    carriedTime = bestTimes[index];
                    bestNames[index] = newName;
                    bestTimes[index] = newTime;
                }
            }
        }
        return insertedAt;
    }

    /**
     * Saves best times into permanent memory, or loads them.
     * @param save Should we save the high scores?
     * @param recordType record to use
     */
    static void loadOrSaveTimes(boolean save, int recordType) {
        // On level 40, track ids 1..16 move to 17..32, 34 to 35 and 36 to 37, so each level keeps
        // its own tables.
        byte[] bArray = null;
        ByteArrayOutputStream outByteStream;
        ByteArrayInputStream inByteStream;
        DataOutputStream outDataStream;
        DataInputStream inDataStream;
        int entryCount = 0;
        if (EnemyManager.difficulty == 40) {
            if (recordType < 17) {
                recordType += 16;
            }
            if (recordType == 34 || recordType == 36) {
                recordType++;
            }
        }
        // Results records (36, 37) hold 16 longs and no names; the others hold 6 long and UTF
        // pairs.
        if (recordType == 36 || recordType == 37) {
            entryCount = 16;
        } else {
            entryCount = 6;
        }
        if (save) {
            // *** SAVING ***
            outByteStream = new ByteArrayOutputStream();
            outDataStream = new DataOutputStream(outByteStream);
            try {
                for (int index = 0; index < entryCount; index++) {
                    outDataStream.writeLong(bestTimes[index]);
                    if (recordType != 36 && recordType != 37) {
                        outDataStream.writeUTF(bestNames[index]);
                    }
                }
                bArray = outByteStream.toByteArray();
                recordIo(true, recordType, bArray);
                outDataStream.close();
                outByteStream.close();

            } catch (Exception e) {
            }
        } else {
            // *** RETRIEVAL ***
            bestTimes = null;
            bestNames = null;
            // Both arrays are cleared first, so a missing record leaves them null, and a record
            // that cannot be read in full also ends with both null through the catch.
            bArray = recordIo(false, recordType, null);
            if (bArray == null) {
                return;
            }
            inByteStream = new ByteArrayInputStream(bArray);
            inDataStream = new DataInputStream(inByteStream);
            try {
                bestTimes = new long[entryCount];
                bestNames = new String[entryCount];
                for (int index = 0; index < entryCount; index++) {
                    bestTimes[index] = inDataStream.readLong();
                    if (recordType != 36 && recordType != 37) {
                        bestNames[index] = inDataStream.readUTF();
                    }
                }
                inDataStream.close();
                inByteStream.close();
            } catch (Exception rex) {
                bestNames = null;
                bestTimes = null;
            }
        }
    }

    /**
     * Saves or loads all settings from record store.
     * @param save true to save, false to load
     */
    void loadOrSaveSettings(boolean save) {
        // Record 33 holds the music and sound flags, difficulty, both lap counts and the name, in
        // that order.
        byte[] bArray = null;
        ByteArrayInputStream inByteStream;
        DataInputStream inDataStream;
        ByteArrayOutputStream outByteStream;
        DataOutputStream outDataStream;
        if (save) {
            outByteStream = new ByteArrayOutputStream();
            outDataStream = new DataOutputStream(outByteStream);
            try {
                outDataStream.writeBoolean(musicOn);
                outDataStream.writeBoolean(soundOn);
                outDataStream.writeByte(EnemyManager.difficulty);
                outDataStream.writeByte(qualifyingLaps);
                outDataStream.writeByte(raceLaps);
                outDataStream.writeUTF(playerName);
                bArray = outByteStream.toByteArray();
                recordIo(true, 33, bArray);
                outDataStream.close();
                outByteStream.close();
            } catch (Exception e) {
            }
        } else {
            bArray = recordIo(false, 33, null);
            if (bArray == null) {
                return;
            }
            inByteStream = new ByteArrayInputStream(bArray);
            inDataStream = new DataInputStream(inByteStream);
            // Old values are kept so a record that cannot be read in full, such as the one-byte
            // placeholder writeRecordStep adds at step 33, leaves the settings unchanged.
            boolean oldMusic = musicOn;
            boolean oldSound = soundOn;
            byte oldLevel = EnemyManager.difficulty;
            byte oldQualifyingLaps = qualifyingLaps;
            byte oldRaceLaps = raceLaps;
            String oldName = playerName;
            try {
                musicOn = inDataStream.readBoolean();
                soundOn = inDataStream.readBoolean();
                EnemyManager.difficulty = inDataStream.readByte();
                qualifyingLaps = inDataStream.readByte();
                raceLaps = inDataStream.readByte();
                playerName = inDataStream.readUTF();
                inDataStream.close();
                inByteStream.close();
            } catch (Exception e) {
                musicOn = oldMusic;
                soundOn = oldSound;
                EnemyManager.difficulty = oldLevel;
                qualifyingLaps = oldQualifyingLaps;
                raceLaps = oldRaceLaps;
                playerName = oldName;
            }

        }
    }

    /**
     * Writes a record into the record store or reads it.
     * @param isSave true to write data, false to read it
     * @param recordType record id
     * @param data data to write; not used when reading
     * @return the record read, or null
     */
    static byte[] recordIo(boolean isSave, int recordType, byte[] data) {
        // Opens the store per call and reads or replaces one record by id; setRecord needs the id
        // to exist, which the splash phase provides. Any failure closes the store and returns
        // null.
        byte[] returned = null;
        try {
            recordStore = RecordStore.openRecordStore("EveryThing", true);
            if (isSave)
                recordStore.setRecord(recordType, data, 0, data.length);
            else
                returned = recordStore.getRecord(recordType);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        recordStore = null;
        return returned;
    }

    /**
     * Blank table: 16 longs of 999999 for ids 36 and 37, otherwise 6 pairs of 999999 and a
     * one-space name; paint skips 999999 rows and formatTime shows them as empty.
     */
    public byte[] makeEmptyRecord(int recordType) {
        byte[] bArray = null;
        int entryCount = 0;
        String blankName = " ";
        long blankTime = 999999;
        ByteArrayOutputStream outByteStream;
        DataOutputStream outDataStream;
        outByteStream = new ByteArrayOutputStream();
        outDataStream = new DataOutputStream(outByteStream);

        try {
            if (recordType == 36 || recordType == 37) {
                entryCount = 16;
            } else {
                entryCount = 6;
            }
            for (int index = 0; index < entryCount; index++) {
                outDataStream.writeLong(blankTime);
                if (recordType != 36 && recordType != 37) {
                    outDataStream.writeUTF(blankName);
                }
            }
            bArray = outByteStream.toByteArray();
            outDataStream.close();
            outDataStream = null;
            outByteStream.close();
            outByteStream = null;
            return bArray;
        } catch (Exception ex) {
        }
        return bArray;
    }

    /**
     * Closes record store.
     */
    public void closeStore() {
        // Clears the handle so later code opens the store afresh through recordIo.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;
            statusDots = " ";
        }
    }

    /**
     * Opens the record store, recreating it when it has too many records,
     * and marks it full when all records exist.
     */
    public void openStore() {
        // A store with more than 37 records is deleted and recreated empty; exactly 37 means setup
        // is done. If opening fails, storeFull is set so the splash does not wait for records that
        // cannot be written.
        try {
            recordStore = RecordStore.openRecordStore("EveryThing", true);
            if (recordStore.getNumRecords() > 37) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("EveryThing");
                recordStore = RecordStore.openRecordStore("EveryThing", true);
            }
            if (recordStore.getNumRecords() == 37)
                storeFull = true;
        } catch (Exception rex) {
            storeFull = true;
        }
        statusDots = "";
    }

    /**
     * Adds one record per call. In a new store addRecord assigns ids 1, 2, ... in order, so steps
     * 1..32 and 34..35 get a blank 6-row table, 33 a single zero byte and 36..37 a blank 16-row
     * table; the buffer is rebuilt only at steps 1, 33, 34 and 36.
     */
    public void writeRecordStep() {
        if (storeFull) { // If it's full, do nothing
            return;
        }
        if (recordStep == 1 || recordStep == 34) {
            recordBuffer = makeEmptyRecord(1);
        } else if (recordStep == 33) {
            recordBuffer = new byte[1];
            recordBuffer[0] = 0;
        } else if (recordStep == 36) {
            recordBuffer = makeEmptyRecord(36);
        }
        try {
            recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            int j = recordStore.getNumRecords();
            if (j == 37) {
                storeFull = true;
            }
            // A dot is added for every second record.
            if (j % 2 == 0) {
                statusDots += ".";
            }
        } catch (Exception ex) {
            storeFull = true;
        }
        recordStep++;
    }

    /**
     * Pause game.
     */
    public void pauseGame() {
        // Ignored in menus; the race and lap start times and the clock are saved so resumeGame can
        // shift them.
        if (paused)
            return;
        if (inMenu)
            return;
        paused = true;
        pauseStartMs = System.currentTimeMillis();
        stopMusic();
        savedRaceTime = RoadScene.startTime;
        savedLapStartTime = RoadScene.lapStartTime;
        savedTimeTicks = timeTicks;
    }

    /**
     * Resume game.
     */
    public void resumeGame() {
        // After the intro, start times move forward by the pause length: a 3000 ms pause moves a
        // start time of 10000 to 13000, so clocks leave out the pause. During the intro nothing
        // shifts, as paint resets the timers when the lights finish.
        paused = false;
        if (!inMenu) {
            if (!introRunning) {
                // Count time used by pausing the game
                pausedMs = System.currentTimeMillis() - pauseStartMs;
                // Resume original offset of the race
                RoadScene.startTime = savedRaceTime + pausedMs;
                // Offset for lap time
                RoadScene.lapStartTime = savedLapStartTime + pausedMs;
                // Both are set to now, so the gap between them holds no paused time.
                RoadScene.currentTime = System.currentTimeMillis();
                RoadScene.previousTime = System.currentTimeMillis();
                pauseStartMs = 0;
            }
        } else {
            // Otherwise, run background music
            playSound((byte) 12);
        }
    }

    /**
     * Called when the app is hidden.
     */
    public void hideNotify() {
        // Stops drawing and pauses the race; the hidden flag keeps repeated calls from pausing
        // again.
        if (hidden)
            return;
        running = false;
        pauseGame();
        wasHidden = true;
        hidden = true;
    }

    /**
     * Called when the app is shown.
     */
    public void showNotify() {
        // Acts only after hideNotify. In menus the music restarts after a 400 ms delay; a race
        // stays paused until a key resumes it.
        if (!wasHidden)
            return;
        running = true;
        if (inMenu) {
            try {
                Thread.sleep(400);
            } catch (Exception ex) {
            }
            playSound((byte) 12);
        }
        wasHidden = false;
        hidden = false;
    }
}
