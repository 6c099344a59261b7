/*
 * Runs a racing game on a full-screen canvas: the intro, nested menus, the race view with its HUD,
 * a pit-stop screen, name entry, score tables and saved settings. Each paint ends with
 * display.callSerially(this), which calls run. run advances RoadRenderer and EnemyManager and asks
 * for the next repaint, so run and paint alternate with no thread of their own. Key handlers and
 * the menu logic only change the static flags that paint reads to pick a screen. Scores and
 * settings share one record store, reached through syncScores, syncSettings and readWriteRecord.
 * One-shot sound effects hold off the engine note until their listener event arrives.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable handed to callSerially and the listener registered on every
 * sound, so the frame loop and sound events both come back here.
 */
public class MainCanvas extends FullCanvas
        implements Runnable, SoundListener {

    /**
     * Points for a finishing position, indexed by position: 1 gives 10, 2 gives 8, down to 8
     * giving 1. Index 0 and 9 to 12 give 0, which covers the 9 forced for an unfinished race and
     * the 11 stored when time ran out.
     */
    public static final byte[] SCORE_TABLE = new byte[] {0, 10, 8, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0};
    /**
     * Counts paints while the lap counter shows; once it passes 30, both the lap counter and the
     * lap message are cleared, so the overlay lasts 31 frames.
     */
    public static byte overlayTimer = 0;
    public static boolean showLapCounter = false;
    public static boolean showMessage = false;
    public static boolean showCredits = false;
    public static boolean showKeypad = false;
    /**
     * Multi-tap letters for keys '2' to '9': the key code minus '2' picks the row, and repeated
     * presses of the same key step through it and wrap, so '7' cycles p, q, r, s.
     */
    final char KEY_LETTERS[][] = new char[][]{
            {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'},
            {'j', 'k', 'l'}, {'m', 'n', 'o'},
            {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}
    };
    /**
     * Frames since the last name-entry key press; run commits the pending letter once this passes
     * 50.
     */
    byte nameCharTimer = 0;
    /**
     * Position of the next letter within the current key's row of KEY_LETTERS.
     */
    byte letterIndex = 0;
    /**
     * Letter shown after the name but not yet appended to playerName; "_" means none is pending.
     */
    static String currentChar = "_";
    public static boolean enteringName = false;
    public static boolean showTimes = false;
    public static boolean showResults = false;
    public static Image pitAnimImage2 = null;
    public static Image pitAnimImage = null;
    /**
     * Pit screen frame counter, raised by 2 on each pit paint; it drives the slide of the second
     * picture and the exit test.
     */
    public static int pitAnimFrame = 0;
    public static Image pitSignImage = null;
    /**
     * While true, the pit sign blinks in the race view and key 53 or 8 opens the pit screen.
     */
    public static boolean canPitStop = false;
    /**
     * Raised by togglePitAnim while the pit pictures are swapped, so paint skips the pit screen
     * until they are ready.
     */
    public static boolean animBusy = false;
    public static boolean cupMode = false;
    /**
     * Intro length in paint frames: the logo loads at frame 0, the intro picture at frame 30, and
     * run ends the intro once introFrame passes this value.
     */
    public static byte maxIntroFrames = 60;
    /**
     * First row of the qualifying or result list shown on screen, moved by menuUp and menuDown.
     */
    public static byte listScroll = 0;
    public static byte menuIndex = 0;
    /**
     * Used for lapTarget in solo races; option 31 cycles it from 1 to 20.
     */
    public static byte lapCount = 1;
    /**
     * Used for lapTarget in races with opponents; option 32 cycles it from 1 to 20.
     */
    public static byte opponentCount = 3;
    public static Image bridgeImage = null;
    public static int timeLeft;
    public static boolean showHighScores = false;
    public static String playerName = "Plyr ";
    /**
     * Starting slot for the next race with opponents. openMenu takes it from the qualifying lap
     * through EnemyManager.levelForTime, and each paint of the track list resets it to 9, so a
     * race without qualifying starts from slot 9.
     */
    public static byte gridSlot = 9;
    public static Game game = null;
    private Display display = null;
    static boolean running = true;
    boolean showMinimap = true;
    // Direction code passed to EnemyManager.step
    private byte inputState = 0;
    /**
     * Top of the ground strip drawn between sky and road; loadRaceImages sets it to move_y - 68.
     */
    public static int hudY = 0;
    public static int hudHeight = 0;
    public static Image skyImage = null;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerX = 0;
    public static int centerY = 0;
    public EnemyManager enemyManager;
    private RoadRenderer roadRenderer;
    static Image digitsImage = null;

    /**
     * Side of one digit cell in nums.png. Digit d is shown by clipping a square of this size and
     * drawing the strip d cells to the left: 7 at x 67 draws the strip at 67 - 84 = -17.
     */
    static byte digitSize = 12;
    static byte timeY = 5;
    static Image groundStrip = null;
    static Image speedImage = null;
    /**
     * Full height of the speed bar, reached when timeScale equals the speed cap of 87.
     */
    static int speedBarWidth = 10;
    static int speedBarHeight = 38;
    final short speedBarX = 161;
    final byte speedBarY = 44;
    final byte speedBarMarginX = 5;
    final byte speedBarBottom = 44;
    final byte speedBarMaxHeight = 38;
    final byte barWidth = 10;
    static Image posNumbersImage = null;
    static Image semaforImage = null;
    static byte startLightHeight = 20;
    static byte startLightWidth = 15;
    /**
     * Start-light timing: the countdown steps once more than tickInterval ms have passed since
     * lastTickTime.
     */
    long lastTickTime = 0;
    long tickInterval = 500;
    /**
     * Countdown step: 0 before the first race paint, 1 to 6 while the lights come on, and the
     * countdown ends when it reaches 7.
     */
    static byte startCount = 0;
    static Image countdownStrip = null;
    static Image cupImage = null;
    /**
     * True from race start until the start lights finish; pauseGame and resumeGame leave the
     * timers alone during it, because they are reset when it ends.
     */
    public static boolean countingDown = true;
    /**
     * True on the intro and menu screens, false during a race; paint and keyPressed both branch on
     * it first.
     */
    public static boolean onTitle = true;
    public static boolean showQualifying = false;
    public static boolean showRaceResult = false;
    public static boolean showIntro = true;
    public static byte lapTarget;
    public static Image introImage = null;
    /**
     * Incremented once per intro paint; keyPressed sets it to 71 to skip the intro.
     */
    static byte introFrame = 0;
    /**
     * Set by paint once lapsDone reaches lapTarget. From then the clock stops updating and shows a
     * third millisecond digit.
     */
    static boolean finished = false;
    static boolean soundOn = true;
    static boolean musicOn = true;
    static boolean inTrackSelect = false;
    public static Sound[] sounds = null;
    static Image grassImage = null;
    static Calendar calendar;
    /**
     * True from the entry into the pit screen until togglePitAnim leaves it; openMenu clears it as
     * well.
     */
    public static boolean pitAnimActive = false;
    /**
     * Start and end of the pit stop in milliseconds; the pit clock counts from the start and
     * freezes at the end.
     */
    public static long animStartTime = 0;
    public static long animEndTime = 0;
    public static boolean pitAnimStarted = false;
    public boolean nameSaved = false;
    public boolean initialized = false;
    /**
     * Slot returned by the latest insertScore call, or -1 when the time did not rank.
     */
    static byte lastRank = 0;
    /**
     * Horizontal offset of the ground strip, kept within one screen width either side of 0 by
     * drawRoad.
     */
    int scrollX = 0;
    long elapsedTime = 0;
    boolean blinkState = false;
    boolean hasEntries = false;
    boolean drawingMenu = false;
    int menuScroll = 0;

    public MainCanvas(Game midlet) {
        game = midlet;
        display = Display.getDisplay(game);
        screenWidth = getWidth();
        screenHeight = getHeight();
        RoadRenderer.move_y = screenHeight - 60;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        introFrame = 0;

        setMenu(mainMenu);

        soundOn = true;
        showIntro = true;
        onTitle = true;
        showQualifying = false;
        showRaceResult = false;
        EnemyManager.mass = 25;
        System.gc();
    }

    public void loadGame() {
        System.gc();
        // openRecords returns true only when it had to create the records, and stored settings are
        // read only when it did not.
        if (!openRecords())
            syncSettings(false);

        roadRenderer = new RoadRenderer();
        enemyManager = new EnemyManager();

        // 1 is the no-direction code that keyReleased also restores.
        inputState = 1;
        calendar = Calendar.getInstance();
        countingDown = true;
        onTitle = true;

        // Source picture for the selection markers, cut into cellSize squares by paint.
        bridgeImage = loadImage("mosticek.png");

        digitsImage = loadImage("nums.png");
        posNumbersImage = loadImage("numpos.png");

        // openMenu loads the menu picture and the font that the first menu paint needs.
        openMenu();

        System.out.println("GameCanvas");
    }

    /**
     * Builds the race backgrounds into off-screen images once per race, so each paint only copies
     * strips. It also sets the font, which the countdown text and every later drawText in the race
     * rely on.
     */
    public static void loadRaceImages() {
        skyImage = loadImage("sky1.png");
        posNumbersImage = loadImage("numpos.png");
        Image spikes = loadImage("gore.png");

        // The strip is 68 px tall: sky taken from 80 px down in sky1.png, behind two 34 px bands
        // of gore.png.
        groundStrip = Image.createImage(spikes.getWidth(), 68);

        hudHeight = 68;
        hudY = RoadRenderer.move_y - hudHeight;

        Graphics g = groundStrip.getGraphics();
        g.drawImage(skyImage, 0, -80, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, spikes.getWidth(), 34);
        g.drawImage(spikes, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The lower band is one of three 34 px rows, picked by the track: dataIndex 4 gives 4 % 3
        // = 1, so the picture is drawn 34 px higher.
        g.setClip(0, 34, spikes.getWidth(), 34);
        g.drawImage(spikes, 0, -((byte) (RoadRenderer.dataIndex % 3) * 34), Graphics.TOP | Graphics.LEFT);
        System.gc();

        // The countdown strip is the 32 px band that starts 135 px down gore.png; string 0 is then
        // drawn centered on it.
        countdownStrip = Image.createImage(spikes.getWidth(), 32);
        g = countdownStrip.getGraphics();
        g.drawImage(spikes, 0, -135, Graphics.TOP | Graphics.LEFT);
        System.gc();

        MainCanvas.setFont(loadImage("abc.png"), 9, 9, 3, 32);
        fontAlign = 3;
        // Text starts at half the strip height minus 3, that is 13 px for the 32 px strip.
        drawText(g, MainCanvas.getString(0), 0, (countdownStrip.getHeight() >> 1) - 3, countdownStrip.getWidth(), countdownStrip.getHeight(), -1);

        System.gc();

        speedImage = loadImage("speed.png");
        semaforImage = loadImage("semafor.png");
        cupImage = loadImage("cup.png");
        grassImage = loadImage("grass.png");
        pitSignImage = loadImage("pit.png");
    }

    /**
     * Drops the race pictures, the font included. drawText needs a font, so the menu must set it
     * again; openMenu does this through loadMenuImage right after this call.
     */
    public static void unloadRaceImages() {
        skyImage = null;
        fontImage = null;
        groundStrip = null;
        speedImage = null;
        semaforImage = null;
        countdownStrip = null;
        cupImage = null;
        grassImage = null;
        pitSignImage = null;

        System.gc();
    }

    /**
     * Enters or leaves the pit screen. Entering loads its two pictures and picks a random stop
     * length, and paint later ends the stop by calling this again. animBusy is raised around both
     * halves so paint does not draw half-loaded pictures.
     */
    public void togglePitAnim() {
        if (!pitAnimActive) {
            pitAnimActive = true;
            animBusy = true;
            stopSounds();
            pitAnimImage = loadImage("pitanim.png");
            pitAnimImage2 = loadImage("pitanim1.png");
            animStartTime = System.currentTimeMillis();
            // nextInt() % 5000 lies between -4999 and 4999. With the sign dropped the stop lasts
            // 7000 to 11999 ms; a value of -1200 gives 8200 ms.
            int randomOffset = EnemyManager.random.nextInt() % 5000;
            if (randomOffset < 0)
                randomOffset = -randomOffset;
            animEndTime = animStartTime + 7000 + randomOffset;
            pitAnimFrame = 0;
            pitAnimStarted = false;
            animBusy = false;
        } else {
            animBusy = true;
            pitAnimImage2 = null;
            pitAnimImage = null;
            System.gc();
            // Leaving the pit reloads the race pictures, refills the time bar to 3000 and restores
            // speedCap 87 with the car at rest.
            loadRaceImages();
            timeLeft = 3000;
            RoadRenderer.speedCap = 87;
            RoadRenderer.timeScale = 0;
            pitAnimActive = false;
            stopSounds();
            animBusy = false;
        }
    }

    /**
     * Registers game.screen as the listener of all 12 sounds, which needs loadSounds to have run
     * first, then calls run once to start the paint and run cycle.
     */
    public void startSounds() {

        for (byte i = 0; i < 12; i++) {
            sounds[i].setSoundListener(game.screen);
        }
        running = true;
        this.run();
    }

    /**
     * Stops all sounds and saves settings to the record store before the frame loop is stopped.
     */
    public void shutdown() {
        stopSounds();
        syncSettings(true);
        try {
            Thread.sleep(100);
        } catch (Exception cE) {
        }
        running = false;
        System.gc();
    }

    /**
     * One frame step. During the intro it only checks the frame count and, when the intro ends,
     * frees its picture and runs loadGame a single time. Afterwards it advances road and opponents
     * and handles the name-entry timeout, and in every case it asks for the next paint.
     */
    public void run() {
        if (showIntro) {
            if (introFrame > maxIntroFrames)
                showIntro = false;
            if (!showIntro) {
                introImage = null;
                System.gc();
                if (!initialized) {
                    loadGame();
                    initialized = true;
                }
            }
            repaint();
        } else if (running) {
            // While paused nothing advances, but repaint still runs, so the pause text stays on
            // screen and the loop keeps going.
            if (!paused) {
                roadRenderer.update();
                enemyManager.step(inputState);

                // The engine note plays only during a race and never on the pit screen.
                if (!onTitle && !pitAnimActive)
                    playEngine();
                // On the pit screen each frame waits at least 50 ms, which sets the pace of the
                // pit animation.
                if (pitAnimActive)
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }

                // Name entering
                if (enteringName) {
                    // After 51 frames without a key the pending letter is committed, upper-cased
                    // when it is the first letter of the name. nameSaved stops this from repeating
                    // until the next key press clears it.
                    nameCharTimer++;
                    if (nameCharTimer > 50 && !nameSaved) {
                        if (currentChar != "_") {
                            if (playerName == "") {
                                playerName += currentChar.toUpperCase();
                            } else {
                                playerName += currentChar;
                            }
                        }
                        currentChar = "_";
                        nameCharTimer = 0;
                        nameSaved = true;
                        // Entry ends once the name is longer than 4 characters.
                        if (playerName.length() > 4)
                            enteringName = false;
                    }
                }
            }
            repaint();
        }
    }

    /**
     * Any key release clears the steering back to the no-direction code 1.
     */
    public void keyReleased(int keyCode) {
        inputState = 1;
    }

    /**
     * Switches from the menus to a race. paint draws nothing while running is false, which covers
     * the image swap here. alone makes EnemyManager inactive, as in qualifying and free play, and
     * slot is the starting slot passed to EnemyManager.startStage.
     */
    public static void startRace(boolean alone, int slot) {
        stopSounds();

        overlayTimer = 0;
        showMessage = false;
        showLapCounter = false;

        running = false;
        countingDown = true;
        onTitle = false;

        unloadMenuImage();
        System.gc();
        loadRaceImages();
        // The score arrays are released for the race; syncScores reloads them from the store
        // whenever a table is needed again.
        bestTimes = null;
        bestNames = null;
        System.gc();
        RoadRenderer.startRoad();

        EnemyManager.inactive = alone;
        EnemyManager.startStage(slot);
        // The race is over when RoadRenderer.lapsDone reaches lapTarget, and the lap counter shows
        // lapTarget - 1 as the total. For example, lapCount 3 gives lapTarget 4, shown as "/3".
        if (alone)
            lapTarget = (byte) (lapCount + 1);
        else
            lapTarget = (byte) (opponentCount + 1);
        // The race starts with the countdown at step 0, a full time bar of 3000 and speedCap 87.
        startCount = 0;

        finished = false;
        timeLeft = 3000;
        EnemyManager.explodeFrame = 4;
        EnemyManager.dying = false;
        RoadRenderer.speedCap = 87;
        EnemyManager.pose = 4;

        running = true;
    }

    /**
     * Leaves a race, or finishes loading, and shows the menus. After qualifying, the grid slot is
     * computed from the best lap and highlighted. After a race the lap is ranked into the track
     * table in memory only; activateSelected ranks it again and saves it. In free play the track
     * list reopens on the same track.
     */
    public static void openMenu() {
        paused = false;
        // A race left during a pit stop must not open the next one on the pit screen.
        pitAnimActive = false;
        canPitStop = false;

        posNumbersImage = null;
        showResults = false;
        running = false;
        countingDown = true;

        // The order matters: unloadRaceImages drops the font, and loadMenuImage sets it again
        // before the menu is drawn.
        unloadRaceImages();
        RoadRenderer.releaseImages();
        loadMenuImage();
        onTitle = true;
        running = true;
        inTrackSelect = false;
        if (showQualifying) {
            gridSlot = EnemyManager.levelForTime(RoadRenderer.bestLapTime);
            // menuIndex doubles as the highlighted row of the qualifying list, so the grid slot is
            // the row marked.
            menuIndex = gridSlot;
        } else if (showRaceResult) {
            lastRank = insertScore(RoadRenderer.bestLapTime, RoadRenderer.dataIndex, playerName);
        }
        if (freePlay) {
            inTrackSelect = true;
            setMenu(trackMenu);
            menuIndex = RoadRenderer.dataIndex;
        }
        stopSounds();
        // Sound 4 is the tune that playSound loops without end.
        playSound((byte) 4);
    }

    /**
     * On the title screens a key skips the intro or goes to handleKeyInput. In a race, -7 leaves
     * to the menu, -6 toggles pause, and digit and arrow keys set inputState. The codes are 2, 4,
     * 8 and 16 for single directions and their sums for diagonals, so '1' gives 10 = 8 + 2, the
     * codes of '4' and '2'.
     */
    public void keyPressed(int key) {
        if (onTitle) {
            if (showIntro) {
                // 71 is above maxIntroFrames 60, so the next run ends the intro.
                introFrame = 71;
            } else
                handleKeyInput(key);
        } else {
            switch (key) {
                case -7:
                    openMenu();
                    break;
                case -6:
                    if (!paused)
                        pauseGame();
                    else
                        resumeGame();
                    break;
                case 50:
                case 1:
                case -1:
                    inputState = 2;
                    break;
                case 52:
                case 2:
                case -3:
                    inputState = 8;
                    break;
                case 56:
                case 6:
                case -2:
                    inputState = 4;
                    break;
                case 54:
                case 5:
                case -4:
                    inputState = 16;
                    break;

                case 49:
                    inputState = 10;
                    break;

                case 51:
                    inputState = 18;
                    break;

                case 57:
                    inputState = 20;
                    break;

                case 55:
                    inputState = 12;
                    break;

                case 53:
                case 8:
                    // The pit screen opens only where canPitStop allows it and not while it is
                    // already showing.
                    if (canPitStop) {
                        if (!pitAnimActive)
                            togglePitAnim();
                    }
                    break;

                // Key 42 shows or hides the minimap and its opponent markers.
                case 42:
                    showMinimap = !showMinimap;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the sky, the scrolling ground strip, the grass below the road line and two vertical
     * bars: speed at speedBarX and remaining time near the left edge.
     */
    private void drawRoad(Graphics g) {
        g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The strip moves against the curve by a quarter of its value while the car moves and the
        // game runs. The remainder keeps scrollX within one screen width either side of 0.
        if (RoadRenderer.timeScale > 0 && !paused)
            scrollX -= RoadRenderer.curve / 4;
        scrollX %= screenWidth;
        g.setClip(scrollX, hudY, screenWidth, hudHeight);
        g.drawImage(groundStrip, scrollX, hudY, Graphics.TOP | Graphics.LEFT);
        // Two copies cover the screen. With scrollX -30 they are drawn at -30 and at screenWidth -
        // 30; with 30 the second copy is drawn at -(screenWidth - 30) and clipped to the first 30
        // px.
        if (scrollX < 0) {
            int startX = screenWidth + scrollX;
            g.setClip(startX, hudY, screenWidth, hudHeight);
            g.drawImage(groundStrip, startX, hudY, Graphics.TOP | Graphics.LEFT);
        } else {
            int width = screenWidth - scrollX;
            g.setClip(0, hudY, scrollX, hudHeight);
            g.drawImage(groundStrip, -width, hudY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(grassImage, 0, RoadRenderer.move_y, Graphics.TOP | Graphics.LEFT);
        // Bar height scales timeScale against 87: 87 gives the full 38 px, and 43 gives 43 * 38 /
        // 87 = 18 px. The clip shows only the bottom part of speed.png.
        int scaledHeight = RoadRenderer.timeScale * speedBarHeight / 87;
        g.setClip(speedBarX, speedBarBottom - scaledHeight, speedBarWidth, scaledHeight);
        g.drawImage(speedImage, speedBarX, speedBarBottom - speedBarHeight, Graphics.TOP | Graphics.LEFT);
        // timeLeft 3000 gives 3000 / 30 * 38 / 100 = 38 px and 1500 gives 19 px; integer division
        // truncates at each step.
        int timeHeight = timeLeft / 30 * speedBarMaxHeight / 100;
        g.setClip(speedBarMarginX, speedBarBottom - timeHeight, barWidth, timeHeight);
        g.drawImage(speedImage, -5, 6, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Picks one screen from the static flags: the intro, the cup overview, the credits, the keypad
     * help, a menu or list screen, the pit stop, or the race view. Nothing is drawn while running
     * is false, but each call still schedules run through callSerially, which keeps the frame loop
     * alive.
     */
    public void paint(Graphics g) {
        if (running)
            if (onTitle) {
                if (showIntro) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // Pictures load inside paint on fixed frames: the logo shows for frames 0 to
                    // 29 and intro.jpg from frame 30 until the intro ends.
                    if (introFrame == 0)
                        introImage = loadImage("logo.png");
                    else if (introFrame == 30)
                        introImage = loadJpg("intro.jpg");
                    if (introImage != null)
                        g.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    introFrame++;
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    // Cup overview: bestTimes holds the 16 cup positions. -1 marks a track not
                    // raced yet, and 11 marks running out of time, which is drawn as string 58
                    // instead of a position.
                    if (showHighScores) {
                        fontAlign = 1;
                        drawText(g, MainCanvas.getString(55), 17, 40, screenWidth, screenHeight, -1);

                        drawText(g, MainCanvas.getString(56), 100, 40, screenWidth, screenHeight, -1);
                        drawText(g, MainCanvas.getString(57), 135, 40, screenWidth, screenHeight, -1);
                        g.setColor(0, 200, 200);
                        g.drawLine(16, 52, screenWidth - 16, 52);
                        // Rows are 11 px apart and shifted by menuScroll; the clip keeps them
                        // inside the 110 px band below the header.
                        g.setClip(0, 67, screenWidth, 110);
                        short points = 0;
                        int rowY = 0;
                        for (byte track = 0; track < bestTimes.length; track++) {

                            fontAlign = 1;
                            rowY = 65 + (track * 11) + 1 + menuScroll;
                            drawText(g, RoadRenderer.countryNames[track], 17, rowY, screenWidth, screenHeight, -1);

                            if (bestTimes[track] != -1) {
                                fontAlign = 2;

                                if (bestTimes[track] != 11) {
                                    MainCanvas.drawText(g, "" + (byte) bestTimes[track], 100, rowY, 27, screenHeight, -1);
                                    MainCanvas.drawText(g, "" + SCORE_TABLE[((byte) bestTimes[track])], 135, rowY, 35, screenHeight, -1);
                                } else {
                                    drawText(g, MainCanvas.getString(58), 110, rowY, 50, screenHeight, -1);
                                }
                                // Points add up SCORE_TABLE for each raced track, so positions 1
                                // and 2 give 10 + 8 = 18, and an 11 adds 0.
                                points += SCORE_TABLE[((byte) bestTimes[track])];
                            }
                            g.drawLine(110, rowY + 10, 160, rowY + 10);
                        }
                        fontAlign = 2;
                        MainCanvas.drawText(g, MainCanvas.getString(57) + ":" + points, 63, rowY + 12, 105, screenHeight, -1);

                        g.setClip(0, 0, screenWidth, screenHeight);

                        fontAlign = 1;
                        drawText(g, getString(14), 10, 195, 60, screenHeight - 195, -1);
                    } else if (showCredits) {
                        fontAlign = 3;
                        drawText(g, "MobileGP ver 1.2", 0, 50, screenWidth, screenHeight, -1);
                        drawText(g, "(c) 2003", 0, 65, screenWidth, screenHeight, -1);
                        drawText(g, "Bluefin", 0, 80, screenWidth, screenHeight, -1);
                        drawText(g, "web:", 0, 95, screenWidth, screenHeight, -1);
                        drawText(g, "games.", 0, 110, screenWidth, screenHeight, -1);
                        drawText(g, "bluefin.example", 0, 122, screenWidth, screenHeight, -1);

                        drawText(g, "email:", 0, 140, screenWidth, screenHeight, -1);
                        drawText(g, "games@", 0, 155, screenWidth, screenHeight, -1);
                        drawText(g, "bluefin.example", 0, 167, screenWidth, screenHeight, -1);
                        drawText(g, getString(14), 0, 195, 60, screenHeight - 195, -1);
                    } else if (showKeypad) {
                        g.setClip(0, 0, screenWidth, screenHeight);

                        fontAlign = 1;
                        drawText(g, "1   2   3", 24, 80, screenWidth, screenHeight, -1);
                        drawText(g, "4   5   6", 24, 102, screenWidth, screenHeight, -1);
                        drawText(g, "7   8   9", 24, 124, screenWidth, screenHeight, -1);

                        drawText(g, MainCanvas.getString(49), 118, 80, screenWidth - 20, screenHeight, -1);
                        drawText(g, MainCanvas.getString(50), 118, 124, screenWidth - 20, screenHeight, -1);

                        fontAlign = 1;
                        drawText(g, MainCanvas.getString(51), 15, 60, 100, screenHeight, -1);
                        drawText(g, MainCanvas.getString(52), 80, 60, 100, screenHeight, -1);
                        drawText(g, MainCanvas.getString(53), 40, 150, 100, screenHeight, -1);

                        fontAlign = 3;
                        drawText(g, getString(14), 0, 195, 60, screenHeight - 195, -1);

                        g.setColor(100, 100, 100);
                        g.drawLine(24, 92, 130, 92);
                        g.drawLine(24, 114, 130, 114);
                        g.drawLine(50, 80, 50, 135);
                        g.drawLine(82, 80, 82, 135);
                    } else {
                        // arrowY is the y of the current row and grows by charHeight + 3 after
                        // each row.
                        int arrowY = 80;
                        byte startIdx = 0;
                        int count = 0;
                        boolean highlight = false;

                        // Menus show at most 9 rows; the screens below change that count.
                        byte screenLines = (byte) Math.min(currentMenu.length, 9);

                        if (inTrackSelect) {
                            arrowY += charHeight + 3;
                            screenLines = 6;
                        }
                        if (showQualifying) {
                            arrowY -= 7;
                            screenLines = 9;
                        }
                        if (showResults) {
                            screenLines = 6;
                        }
                        // Rows scroll so the selected entry stays on the last visible row: with 6
                        // rows and menuIndex 7, startIdx is 2 and rows 2 to 7 show.
                        if (menuIndex >= screenLines) {
                            startIdx = (byte) (menuIndex - screenLines + 1);
                        } else
                            startIdx = 0;

                        // During a cup the track list shows one row: the first track whose cup
                        // position is still -1, or the last track once all are set. menuIndex is
                        // forced to it, and handleKeyInput blocks up and down here.
                        if (cupMode && inTrackSelect) {
                            screenLines = 1;
                            arrowY = 110;
                            byte i = 0;
                            for (; i < bestTimes.length - 1; i++)
                                if (bestTimes[i] == -1)
                                    break;
                            menuIndex = startIdx = i;
                        }
                        fontAlign = 3;
                        for (byte i = 0; i < screenLines; i++) {
                            int xPos = 0;
                            count = (byte) (i + startIdx);
                            highlight = false;

                            if (inTrackSelect) {
                                // Track data and the minimap preview are rebuilt when the chosen
                                // track changes, on every cup paint, or when there is no preview.
                                // A failed load leaves the preview empty, and the exception from
                                // drawing it is caught.
                                if (RoadRenderer.dataIndex != menuIndex || cupMode || RoadRenderer.roadImage == null) {
                                    RoadRenderer.dataIndex = menuIndex;
                                    try {
                                        RoadRenderer.loadTracks(menuIndex);
                                        RoadRenderer.buildRoadImage();
                                    } catch (Exception e) {
                                        RoadRenderer.roadImage = null;
                                    }
                                }
                                try {
                                    int imageY = 50;
                                    if (cupMode)
                                        imageY = 60;
                                    g.drawImage(this.roadRenderer.roadImage, 70, imageY, Graphics.TOP | Graphics.LEFT);
                                } catch (Exception cE) {
                                }

                                xPos = 0;
                                gridSlot = 9;
                                drawText(g, RoadRenderer.countryNames[count], xPos, arrowY, screenWidth, screenHeight, -1);
                            } else if (!showQualifying && !showResults) {
                                // Race result screen. An unfinished race forces position 9, which
                                // scores SCORE_TABLE[9] = 0 points in string 48.
                                if (showRaceResult) {
                                    drawingMenu = true;

                                    fontAlign = 3;
                                    if (finished) {
                                        drawText(g, getString(45), 0, 80, screenWidth, 30, -1);
                                    } else {
                                        EnemyManager.position = 9;
                                        drawText(g, getString(46), 0, 80, screenWidth, 30, -1);
                                    }
                                    String textDraw = getString(44) + ":" + formatTime(RoadRenderer.bestLapTime);
                                    drawText(g, textDraw, 0, 93, screenWidth, 30, -1);

                                    if (cupMode) {
                                        drawText(g, getString(48), 0, 106, screenWidth, 30, -1);
                                        drawText(g, getString(37), 0, 119, screenWidth, 30, -1);
                                    } else {
                                        drawText(g, getString(37), 0, 106, screenWidth, 30, -1);
                                    }
                                    fontAlign = 1;
                                    if (!enteringName)
                                        drawText(g, getString(47), 0, 195, screenWidth, screenHeight - 195, -1);
                                    // Marks the screen as having content, so the "no entries" text
                                    // is not drawn.
                                    hasEntries = true;
                                } else
                                    drawText(g, getString(currentMenu[count]), xPos, arrowY, screenWidth, screenHeight, -1);
                            } else {
                                // List rows read bestTimes and bestNames at row + listScroll; a
                                // time of 999999 marks an empty slot, and that row is left blank.
                                byte curIndex = (byte) (i + listScroll);
                                fontAlign = 1;
                                String text = null;
                                drawingMenu = true;

                                if (bestTimes[curIndex] != 999999) {
                                    hasEntries = true;
                                    // Cup totals are stored negative so that more points sort
                                    // first; showTimes prints them negated, so -18 shows as 18.
                                    if (showTimes)
                                        text = Integer.toString((int) -(bestTimes[curIndex]));
                                    else
                                        text = formatTime(bestTimes[curIndex]);
                                    drawText(g, (curIndex + 1) + "." + bestNames[curIndex], 20, arrowY, screenWidth - 30, screenHeight, -1);
                                    fontAlign = 2;
                                    drawText(g, text, 20, arrowY, screenWidth - 30, screenHeight, -1);
                                }

                                if (curIndex == menuIndex && !showResults)
                                    highlight = true;
                            }

                            // Markers around the selected menu row or the highlighted list row are
                            // cellSize squares cut from bridgeImage. On the qualifying and race
                            // result screens only the left marker is drawn.
                            if (count == menuIndex && !showQualifying && !showRaceResult && !showResults || highlight) {
                                int lineY = 0;
                                if (highlight)
                                    lineY = arrowY + 3 - (charHeight + 3);
                                else
                                    lineY = arrowY + 1;
                                int startX = 0;

                                g.setClip(startX, lineY, cellSize, cellSize);
                                g.drawImage(bridgeImage, startX - 10, lineY - 14, Graphics.TOP | Graphics.LEFT);
                                if (!showQualifying && !showRaceResult) {
                                    g.setClip(screenWidth - 7, lineY, cellSize, cellSize);
                                    g.drawImage(bridgeImage, (screenWidth - 7 - cellSize) - 10, lineY - 14, Graphics.TOP | Graphics.LEFT);
                                }
                                g.setClip(0, 0, screenWidth, screenHeight);
                            }
                            arrowY += charHeight + 3;
                        }

                        // Soft key labels and list titles
                        if (showQualifying || showRaceResult || showResults || enteringName) {
                            fontAlign = 2;
                            drawText(g, getString(21), 0, 195, screenWidth, screenHeight - 195, -1);
                            if (drawingMenu) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                fontAlign = 3;
                                String text = null;
                                if (!showQualifying && !showResults)
                                    text = getString(38);
                                else
                                    text = getString(35);
                                if (showTimes)
                                    text = getString(43);
                                drawText(g, text, 0, 40, screenWidth, screenHeight, -1);
                            }
                            if (!hasEntries && !enteringName) {
                                fontAlign = 3;
                                drawText(g, getString(40), 0, 90, screenWidth, screenHeight, -1);
                            }
                        } else {
                            fontAlign = 1;
                            drawText(g, getString(28), 4, 195, screenWidth - 11, screenHeight - 195, -1);

                            if (currentMenu != mainMenu) {
                                fontAlign = 2;
                                drawText(g, getString(14), 0, 195, screenWidth, screenHeight - 195, -1);
                            } else {
                                fontAlign = 2;
                                drawText(g, getString(9), 0, 195, screenWidth, screenHeight - 195, -1);
                            }
                        }
                    }
                }
                // drawingMenu is cleared after every title paint, so a title is drawn only when
                // this paint drew list or result rows.
                drawingMenu = false;
            } else {
                if (pitAnimActive) {
                    if (!animBusy) {
                        RoadRenderer.timeScale = 0;
                        int offsetX = 0;
                        // pitAnimFrame grows by 2 per paint. The second picture slides left with
                        // it until the frame passes 25, then stays at offset 25, and sound 6
                        // starts once.
                        if (pitAnimFrame > 25) {
                            if (!pitAnimStarted) {
                                pitAnimStarted = true;
                                playSound((byte) 6);
                            }
                            offsetX = 25;
                        } else
                            offsetX = pitAnimFrame;

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(pitAnimImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                        g.drawImage(pitAnimImage2, screenWidth - 15 - pitAnimImage2.getWidth() - offsetX, 105, Graphics.TOP | Graphics.LEFT);
                        pitAnimFrame += 2;

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(RoadRenderer.roadImage, this.roadRenderer.mapX + 15, this.roadRenderer.mapY, Graphics.TOP | Graphics.LEFT);

                        this.enemyManager.drawEnemyMarkers(g, this.roadRenderer.mapX + 15, this.roadRenderer.mapY);

                        // The pit clock shows the time since the stop began and freezes at
                        // animEndTime; once that is passed, sounds are stopped on each paint.
                        long difference = System.currentTimeMillis() - animStartTime;
                        if (System.currentTimeMillis() > animEndTime) {
                            difference = animEndTime - animStartTime;
                            stopSounds();
                        }
                        calendar.setTime(new Date(difference));

                        int sec = calendar.get(Calendar.SECOND);
                        int timeYanim = 15;
                        int drx = 28;
                        // The tens of seconds are drawn only from 10 s up. The two millisecond
                        // digits are hundreds and tens, so 450 ms shows 4 and 5.
                        if (sec / 10 > 0) {
                            g.setClip(drx, timeYanim, digitSize, digitSize);
                            g.drawImage(digitsImage, drx - ((sec / 10) * digitSize), timeYanim, Graphics.TOP | Graphics.LEFT);
                        }
                        drx = 38;
                        g.setClip(drx, timeYanim, digitSize, digitSize);
                        g.drawImage(digitsImage, drx - ((sec % 10) * digitSize), timeYanim, Graphics.TOP | Graphics.LEFT);
                        int mil = calendar.get(Calendar.MILLISECOND);
                        drx = 53;
                        g.setClip(drx, timeYanim, digitSize, digitSize);
                        g.drawImage(digitsImage, drx - ((mil / 100) * digitSize), timeYanim, Graphics.TOP | Graphics.LEFT);
                        drx = 63;
                        g.setClip(drx, timeYanim, digitSize, digitSize);
                        g.drawImage(digitsImage, drx - (((mil / 10) % 10) * digitSize), timeYanim, Graphics.TOP | Graphics.LEFT);

                        if (!EnemyManager.inactive) {
                            g.setClip(3, 16, 20, 20);
                            // Position frames in numpos.png are 20 px wide and are picked by the
                            // position.
                            g.drawImage(posNumbersImage, 3 - EnemyManager.position * (20), 16, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0, 0, 0);
                        g.drawRect(49, timeYanim + 8, 2, 2);

                        // The pit screen closes once more than 25 paints have passed (frame over
                        // 50) and 1 s after animEndTime; togglePitAnim then reloads the race
                        // pictures.
                        if (pitAnimFrame > 50) {
                            if (System.currentTimeMillis() > animEndTime + 1000) {
                                togglePitAnim();
                            }
                        }
                    }
                } else {
                    // Race view in drawing order: background and bars, road, opponents, minimap,
                    // then the position digit.
                    drawRoad(g);
                    roadRenderer.paint(g);
                    enemyManager.drawAll(g, this.roadRenderer.totalDistance, this.roadRenderer.curve);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (showMinimap) {
                        g.drawImage(RoadRenderer.roadImage, this.roadRenderer.mapX, this.roadRenderer.mapY, Graphics.TOP | Graphics.LEFT);
                        this.enemyManager.drawEnemyMarkers(g, this.roadRenderer.mapX, this.roadRenderer.mapY);
                    }
                    if (!EnemyManager.inactive) {
                        g.setClip(20, 20, 20, 20);
                        g.drawImage(posNumbersImage, 20 - EnemyManager.position * (20), 20, Graphics.TOP | Graphics.LEFT);
                    }

                    // Free play never finishes. Cups are drawn only for positions 1 to 3, from 17
                    // px frames picked by position - 1.
                    if (RoadRenderer.lapsDone >= lapTarget && !freePlay) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(countdownStrip, 0, 40, Graphics.TOP | Graphics.LEFT);
                        if (EnemyManager.position < 4) {
                            int offset = EnemyManager.position - 1;
                            byte generalY = 42;
                            g.setClip(2, generalY, 17, 26);
                            g.drawImage(cupImage, 2 - (offset * 17), generalY, Graphics.TOP | Graphics.LEFT);
                            g.setClip(countdownStrip.getWidth() - 2 - 17, generalY, 17, 26);
                            g.drawImage(cupImage, countdownStrip.getWidth() - 2 - 17 - (offset * 17), generalY, Graphics.TOP | Graphics.LEFT);
                        }
                        finished = true;
                    }

                    if (!finished) {
                        // elapsedTime is updated only before the finish, so the clock stops at the
                        // finish.
                        elapsedTime = this.roadRenderer.currentTime - this.roadRenderer.gameStarted;

                        // Lap message
                        if (showMessage) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            fontAlign = 3;
                            drawText(g, getString(44), 0, 50, countdownStrip.getWidth(), 30, -1);
                        }
                        // Laps done out of total; the clock shows the last lap time
                        if (showLapCounter) {
                            elapsedTime = RoadRenderer.bestLapTime;
                            int destX = 47;
                            int destY = 30;
                            // The tens digit of lapsDone is drawn only above 9.
                            if (RoadRenderer.lapsDone > 9) {
                                g.setClip(destX, destY, digitSize, digitSize);
                                g.drawImage(digitsImage, destX - ((RoadRenderer.lapsDone / 10) * digitSize), destY, Graphics.TOP | Graphics.LEFT);
                            }
                            destX += digitSize;
                            g.setClip(destX, destY, digitSize, digitSize);
                            g.drawImage(digitsImage, destX - ((RoadRenderer.lapsDone % 10) * digitSize), destY, Graphics.TOP | Graphics.LEFT);
                            if (!freePlay) {
                                destX += digitSize + 2;
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(0, 0, 0);
                                g.drawLine(destX + 2, destY - 2, destX, destY + digitSize + 2);
                                destX++;
                                g.drawLine(destX + 2, destY - 2, destX, destY + digitSize + 2);
                                int totalLaps = lapTarget - 1;
                                destX += 4;
                                if (totalLaps > 9) {
                                    g.setClip(destX, destY, digitSize, digitSize);
                                    g.drawImage(digitsImage, destX - ((totalLaps / 10) * digitSize), destY, Graphics.TOP | Graphics.LEFT);
                                    destX += digitSize;
                                }
                                g.setClip(destX, destY, digitSize, digitSize);
                                g.drawImage(digitsImage, destX - ((totalLaps % 10) * digitSize), destY, Graphics.TOP | Graphics.LEFT);
                            }
                            overlayTimer++;
                            if (overlayTimer > 30) {
                                overlayTimer = 0;
                                showMessage = false;
                                showLapCounter = false;
                            }
                        }
                    }

                    // Race clock
                    calendar.setTime(new Date(elapsedTime));
                    // The clock splits elapsedTime through the Calendar fields. Only MINUTE is
                    // read for minutes, so they show two digits and never exceed 59.
                    int min = calendar.get(Calendar.MINUTE);

                    int destX = 26;
                    g.setClip(destX, timeY, digitSize, digitSize);
                    g.drawImage(digitsImage, destX - ((min / 10) * digitSize), timeY, Graphics.TOP | Graphics.LEFT);
                    destX = 37;
                    g.setClip(destX, timeY, digitSize, digitSize);
                    g.drawImage(digitsImage, destX - ((min % 10) * digitSize), timeY, Graphics.TOP | Graphics.LEFT);

                    int sec = calendar.get(Calendar.SECOND);
                    destX = 56;
                    g.setClip(destX, timeY, digitSize, digitSize);
                    g.drawImage(digitsImage, destX - ((sec / 10) * digitSize), timeY, Graphics.TOP | Graphics.LEFT);
                    destX = 67;
                    g.setClip(destX, timeY, digitSize, digitSize);
                    g.drawImage(digitsImage, destX - ((sec % 10) * digitSize), timeY, Graphics.TOP | Graphics.LEFT);

                    int mil = calendar.get(Calendar.MILLISECOND);
                    destX = 81;
                    g.setClip(destX, timeY, digitSize, digitSize);
                    g.drawImage(digitsImage, destX - ((mil / 100) * digitSize), timeY, Graphics.TOP | Graphics.LEFT);
                    destX = 93;
                    g.setClip(destX, timeY, digitSize, digitSize);
                    g.drawImage(digitsImage, destX - (((mil / 10) % 10) * digitSize), timeY, Graphics.TOP | Graphics.LEFT);

                    // After the finish a third millisecond digit is added to the right.
                    if (finished) {
                        destX = 105;
                        g.setClip(destX, timeY, digitSize, digitSize);
                        g.drawImage(digitsImage, destX - ((mil % 10) * digitSize), timeY, Graphics.TOP | Graphics.LEFT);
                    }

                    // If we're counting down, draw the lights
                    if (countingDown) {
                        // The first race paint starts the timing at step 1. Each later tick past
                        // 500 ms raises startCount: steps 2 to 5 play sound 0, step 6 plays sound
                        // 1, and step 7 ends the countdown and resets the race timers. While
                        // paused, lastTickTime follows the clock, so no tick fires.
                        if (startCount == 0) {
                            lastTickTime = System.currentTimeMillis();
                            startCount++;
                        }
                        long currentTime = System.currentTimeMillis();
                        if (paused)
                            lastTickTime = currentTime;
                        if (lastTickTime + tickInterval < currentTime) {
                            startCount++;
                            lastTickTime = currentTime;
                            if (startCount > 6) {
                                countingDown = false;
                                RoadRenderer.resetTimers();
                            } else if (startCount < 6)
                                playSound((byte) 0);
                            else
                                playSound((byte) 1);
                        }
                        // Five lights, each 15 px wide. Light i is lit when i < startCount - 1,
                        // using the frame 15 px to the left in semafor.png, so at step 6 all five
                        // are lit.
                        for (int i = 0; i < 5; i++) {
                            g.setClip(50 + (i * startLightWidth), 60, startLightWidth, startLightHeight);
                            if (i < startCount - 1)
                                g.drawImage(semaforImage, 50 + (i * startLightWidth) - startLightWidth, 60, Graphics.TOP | Graphics.LEFT);
                            else
                                g.drawImage(semaforImage, 50 + (i * startLightWidth), 60, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (canPitStop) {
                        // Draw "Pit stop" sign
                        blinkState = !blinkState;
                        int offset = 0;
                        if (blinkState)
                            offset = 1;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(pitSignImage, screenWidth - pitSignImage.getWidth(), 50 + offset, Graphics.TOP | Graphics.LEFT);
                    }
                    if (paused) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        fontAlign = 3;
                        drawText(g, getString(59), 0, 50, countdownStrip.getWidth(), 30, -1);
                    }
                }
            }
        display.callSerially(this);
    }

    /**
     * Sets the menu font and reads menu.jpg with a byte count of 4141. menuLoaded lets
     * handleKeyInput act only once the menu is loaded.
     */
    public static void loadMenuImage() {
        setFont(loadImage("abc.png"), 9, 9, 3, 32);
        menuImage = loadImageSized("menu.jpg", 4141);
        menuLoaded = true;
    }

    public static void unloadMenuImage() {
        menuImage = null;
        menuLoaded = false;
        System.gc();
    }

    // Menu navigation
    protected static final byte[] mainMenu = new byte[]{16, 1, 17, 2, 25, 7, 8};
    /**
     * Track numbers 0 to 15; in the track list they index countryNames and become dataIndex when
     * chosen.
     */
    protected static final byte[] trackMenu = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    protected final byte[] raceMenu = new byte[]{39, 24, 35, 14};
    protected final byte[] optionsMenu = new byte[]{3, 5, 26, 31, 32, 37};
    protected final byte menuBack = 0;
    protected final byte menuStart = 1;
    protected final byte[] cupMenu = new byte[]{29, 30, 54, 36, 14};
    protected final byte[] highScoreMenu = new byte[]{41, 36, 14};
    protected final byte[] lapMenu = new byte[]{20};
    protected final byte[] confirmMenu = new byte[]{14};
    final protected byte introMenuIndex = menuBack;
    final protected byte menuKey = menuStart;
    public final byte initialMenu = -1;

    protected byte menuSelected = 0;
    protected int menuLength = 0;
    protected boolean menuActive = true;

    static byte lastEngineLevel = -1;

    /**
     * The menu drawn and navigated; setMenu changes it, except where a path assigns it directly to
     * keep cupMode.
     */
    protected static byte[] currentMenu = mainMenu;

    static Image menuImage = null;
    byte cellSize = 6;
    static boolean menuLoaded = false;
    public int lastKey = -1;
    /**
     * Action run when a track is chosen; case 1 sets it when it opens the track list from the main
     * menu.
     */
    int pendingAction = 0;
    public static boolean freePlay = false;
    /**
     * Set when the track list was opened from the score menu, so choosing a track shows that
     * track's table instead of the race menu.
     */
    public static boolean waitingForName = false;
    public static boolean showAfterRace = false;
    public static String[] messages;
    /**
     * Reused by formatTime for every call.
     */
    static StringBuffer timeBuffer;
    public static Image fontImage;
    public static int charWidth;
    public static int charHeight;
    public static int fontCols;
    public static int fontRows;
    // Text layout: 1 left, 2 right, 3 centered, 4 word wrap
    private static byte fontAlign = 0;
    static boolean textFlag = false;
    /**
     * Index of the one-shot effect now playing, or -1. playEngine waits while it is set, and
     * soundStateChanged clears it.
     */
    static byte soundIndex = -1;
    static boolean soundBusy = false;
    static byte lastPlayed = -1;
    /**
     * Time when the current engine note is restarted even if the level has not changed.
     */
    static long nextSoundTime = 0;
    static byte engineLevel = 9;
    /**
     * The score table last loaded by syncScores or changed by insertScore, shared by every table
     * screen. Track tables hold 6 times with names, with 999999 for empty; cup position records
     * hold 16 longs without names.
     */
    static long[] bestTimes;
    static String[] bestNames;
    static RecordStore recordStore;

    public static boolean paused = false;
    /**
     * Pause state: pauseStart and the saved timers let resumeGame move the lap timers past the
     * pause.
     */
    static long pauseStart = 0;
    static long savedGameStart = 0;
    static long savedLapStart = 0;
    static long savedElapsed = 0;
    static boolean wasHidden = false, hidden = false;
    static long pauseDuration = 0;

    /**
     * Menu keys: fire, 53, 8 and the soft key -6 confirm, up and down move, and -7 goes back or,
     * on a list screen, confirms. During name entry the digits '2' to '9' type letters by
     * multi-tap, and a soft key ends entry.
     */
    public void handleKeyInput(int key) {
        if (!menuLoaded)
            return;

        if (enteringName) {
            // Entry ends on a soft key or once the name is longer than 4 characters. The pending
            // letter is committed and the name padded with spaces to 4 characters, so "Al" becomes
            // "Al  ".
            if (key == -6 || key == -7 || playerName.length() > 4) {
                enteringName = false;
                if (currentChar != "_") {
                    if (playerName == "")
                        playerName += currentChar.toUpperCase();
                    else
                        playerName += currentChar;
                }
                while (playerName.length() < 4)
                    playerName += " ";

                currentChar = "_";
                letterIndex = 0;
                nameSaved = true;
                lastKey = -1;
            } else {
                // Key '4' gives row 2 (g, h, i). Pressing it twice shows 'h', and pressing '5'
                // next commits it, as 'H' when it is the first letter, and shows 'j'.
                if (key > '1' && key <= '9') {
                    nameCharTimer = 0;
                    nameSaved = false;
                    key -= '2';
                    if (key != lastKey) {
                        // A different key commits the pending letter only while the name is
                        // shorter than 5. Once the name is longer than 4, entry stops with no
                        // letter pending.
                        if (currentChar != "_" && playerName.length() < 5) {
                            if (playerName == "")
                                playerName += currentChar.toUpperCase();
                            else
                                playerName += currentChar;
                        }
                        if (playerName.length() > 4) {
                            currentChar = "";
                            enteringName = false;
                            lastKey = -1;
                            return;
                        } else
                            currentChar = "_";
                        letterIndex = 0;
                    }
                    currentChar = String.valueOf(KEY_LETTERS[key][letterIndex]);
                    letterIndex = (byte) ((letterIndex + 1) % KEY_LETTERS[key].length);
                    lastKey = key;
                }
            }
        } else {
            switch (key) {
                case -6:
                case -5:
                case 53:
                case 8:
                    // On the race result screen the confirm keys start name entry with an empty
                    // name instead of confirming.
                    if (showRaceResult) {
                        playerName = "";
                        enteringName = true;
                    } else
                        activateSelected();
                    break;

                case -1:
                case 50:
                case 1:
                    // The single-row cup track list cannot be moved.
                    if (cupMode && inTrackSelect) {
                        break;
                    }
                    menuUp();
                    break;
                case -2:
                case 56:
                case 6:
                    if (cupMode && inTrackSelect) {
                        break;
                    }
                    menuDown();
                    break;
                case -7:
                    if (showQualifying || showRaceResult || showResults)
                        activateSelected();
                    else
                        goBack();
                    break;
            }
        }
    }

    /**
     * On list screens this scrolls up. On the cup overview it scrolls back one 11 px row, up to 0.
     * On menus it moves up and wraps: from 0, (0 - 1) % length is -1, which becomes the last
     * entry.
     */
    public void menuUp() {
        if (showQualifying || showRaceResult || showResults) {
            if (listScroll > 0)
                listScroll--;
        } else {
            if (showHighScores) {
                if (menuScroll < 0)
                    menuScroll += 11;
                return;
            }
            menuIndex = (byte) ((menuIndex - 1) % currentMenu.length);
            if (menuIndex < 0)
                menuIndex = (byte) (currentMenu.length - 1);
        }
    }

    /**
     * The cup overview scrolls down in 11 px steps to -77, that is 7 rows, and the qualifying list
     * does not move. Other lists scroll while listScroll < bestNames.length - 8, which is -2 for
     * 6-entry tables, so those stay in place. Menus wrap from the last entry to 0.
     */
    public void menuDown() {
        if (showHighScores) {
            if (menuScroll > -77)
                menuScroll -= 11;
            return;
        }
        if (showQualifying)
            return;
        if (showRaceResult || showResults) {
            if (listScroll < bestNames.length - 9 + 1)
                listScroll++;
        } else
            menuIndex = (byte) ((menuIndex + 1) % currentMenu.length);
    }

    public void goBack() {
        // Leaving the options menu saves settings. The race menu returns to track selection. The
        // main menu exits unless an overlay is open.
        if (currentMenu == optionsMenu || inTrackSelect || currentMenu == cupMenu || currentMenu == highScoreMenu) {
            showQualifying = false;
            showRaceResult = false;
            inTrackSelect = false;
            freePlay = false;
            if (currentMenu == optionsMenu)
                syncSettings(true);
            setMenu(mainMenu);
        } else {
            // From the race menu back to the track list: outside a cup on the current track, and
            // in a cup with the cup positions reloaded, so the list shows the next track not yet
            // raced.
            if (currentMenu == raceMenu) {
                showQualifying = false;
                showRaceResult = false;
                inTrackSelect = true;
                setMenu(trackMenu);
                if (!cupMode)
                    menuIndex = RoadRenderer.dataIndex;
                else
                    syncScores(false, 36);
                RoadRenderer.buildRoadImage();
                return;
            }

            if (currentMenu == mainMenu && !showCredits && !showKeypad) {
                game.exit();
            }
        }
    }

    public void resetScores() {
        // Starts a new cup: all 16 cup positions are set to -1 and saved before track selection
        // opens.
        bestTimes = new long[16];
        byte i = 0;
        for (; i < 16; i++)
            bestTimes[i] = -1;
        // currentMenu is assigned directly, not through setMenu, so cupMode stays set.
        // activateSelected then runs main-menu entry 1, which opens track selection with
        // pendingAction 1 and keeps cup mode on.
        currentMenu = mainMenu;
        menuIndex = 1;
        syncScores(true, 36);
        activateSelected();
    }

    /**
     * Confirms the current screen. Open overlays and list screens close first, in a fixed order.
     * Otherwise the selected entry runs as an action code; in the track list the chosen track
     * becomes dataIndex, and pendingAction, free play or the table path decide what follows.
     */
    public void activateSelected() {
        if (showHighScores) {
            showHighScores = false;
            return;
        }
        // Closes the final cup table and returns to the main menu, clearing cupMode by hand
        // because setMenu is not used here.
        if (showAfterRace) {
            showAfterRace = false;
            showTimes = false;
            showResults = false;
            cupMode = false;
            currentMenu = mainMenu;
            return;
        }
        if (showCredits) {
            showCredits = false;
            return;
        }
        if (showKeypad) {
            showKeypad = false;
            return;
        }
        // After qualifying the race menu opens with entry 1 selected.
        if (showQualifying) {
            showQualifying = false;
            setMenu(raceMenu);
            menuIndex = 1;
            return;
        }

        // insertScore reloads the track table from the store before ranking, so the unsaved
        // ranking made by openMenu is replaced. The table is written back only when the lap
        // ranked.
        if (showRaceResult) {
            showRaceResult = false;
            lastRank = insertScore(RoadRenderer.bestLapTime, RoadRenderer.dataIndex, playerName);
            if (lastRank != -1)
                syncScores(true, RoadRenderer.dataIndex + 1);
            // In a cup, the cup positions are reloaded and this track's entry is set to the
            // finishing position, or to 11 when timeLeft fell below 0, then saved.
            if (cupMode) {
                finished = true;
                if (finished) {
                    syncScores(false, 36);

                    if (timeLeft < 0) {
                        bestTimes[RoadRenderer.dataIndex] = 11;
                    } else {
                        bestTimes[RoadRenderer.dataIndex] = EnemyManager.position;
                    }
                    syncScores(true, 36);
                    // Once the last track has a position the cup is over. total is minus the
                    // summed points, for example -18 for 10 + 8, so insertScore's smaller-first
                    // ranking puts more points first in record 34.
                    if (bestTimes[15] != -1) {
                        long total = 0;
                        for (byte j = 0; j < bestTimes.length; j++) {
                            total -= SCORE_TABLE[((byte) bestTimes[j])];
                        }
                        if (insertScore(total, (byte) 34, playerName) != -1)
                            syncScores(true, 34);
                        showAfterRace = true;
                        showTimes = true;
                        showResults = true;
                        return;
                    }
                }
                // goBack runs from the race menu and reopens the track list on the next track not
                // yet raced.
                goBack();
            } else {
                setMenu(raceMenu);
                menuIndex = 2;
            }
            return;
        }

        // Closes a table; the race menu returns unless the table was opened from the score or cup
        // menu.
        if (showResults) {
            showResults = false;
            showTimes = false;
            if (currentMenu != highScoreMenu && currentMenu != cupMenu)
                setMenu(raceMenu);
            return;
        }
        int action = currentMenu[menuIndex];
        // In the track list the chosen row is the track, and the action to run comes from
        // pendingAction or the two paths below.
        if (inTrackSelect) {
            RoadRenderer.dataIndex = (byte) action;
            action = pendingAction;

            if (freePlay) {
                inTrackSelect = false;
                startRace(true, 0);
                return;
            }
            if (waitingForName) {
                inTrackSelect = false;
                setMenu(highScoreMenu);
                action = 35;
                waitingForName = false;
            }
        }

        switch (action) {
            case 25:
                setMenu(optionsMenu);
                break;

            case 29:
                // Same pattern as resetScores: continuing a cup runs main-menu entry 1 without
                // setMenu, which would clear cupMode.
                // The cup results load first, as in 17 and 54: bestTimes may hold another table.
                syncScores(false, 36);
                currentMenu = mainMenu;
                menuIndex = 1;
                activateSelected();
                break;

            case 30:
                resetScores();
                break;

            // Starts name entry from an empty name.
            case 37:
                enteringName = true;
                playerName = "";
                break;
            case 41:
                inTrackSelect = true;
                waitingForName = true;
                setMenu(trackMenu);
                break;

            // From the main menu this opens the track list with pendingAction 1. Choosing a track
            // runs this case again with inTrackSelect set and opens the race menu. dataIndex -1
            // makes the first paint load the preview.
            case 1:
                if (inTrackSelect) {
                    inTrackSelect = false;
                    setMenu(raceMenu);
                    break;
                }
                inTrackSelect = true;
                pendingAction = 1;
                RoadRenderer.dataIndex = -1;
                setMenu(trackMenu);
                break;
            case 2:
                setMenu(highScoreMenu);
                break;
            case 14:
                goBack();
                break;
            case 16:
                freePlay = true;
                inTrackSelect = true;
                setMenu(trackMenu);
                break;
            // Loads the cup positions. A cup that has begun (first track set) but not ended (last
            // still -1) opens the cup menu; otherwise, and when the record cannot be read, a new
            // cup starts.
            case 17:
                cupMode = true;
                syncScores(false, 36);
                if (bestTimes != null) {
                    if (bestTimes[15] == -1) {
                        if (bestTimes[0] != -1) {
                            setMenu(cupMenu);
                            break;
                        }
                    }
                }
                resetScores();
                break;
            case 54:
                menuScroll = 0;
                syncScores(false, 36);
                showHighScores = true;
                break;
            case 35:
                // The table of the chosen track is record dataIndex + 1; an unreadable record
                // leaves the screen unchanged.
                syncScores(false, RoadRenderer.dataIndex + 1);
                if (bestNames == null)
                    return;
                hasEntries = false;
                showResults = true;
                break;
            case 36:
                // Record 34 holds the cup totals, shown as points.
                syncScores(false, 34);
                hasEntries = false;
                showResults = true;
                showTimes = true;
                break;

            case 24:
                showRaceResult = true;
                // The full race starts from gridSlot, and its result screen shows afterwards.
                startRace(false, gridSlot);
                break;
            case 39:
                showQualifying = true;
                startRace(true, 0);
                break;
            case 26:
                // Mass switches between 25 and 40; syncScores also uses it to pick which set of
                // score records is read and written.
                EnemyManager.mass = EnemyManager.mass == 40 ? (byte) 25 : (byte) 40;
                break;
            case 31:
                // 20 wraps back to 1.
                if (lapCount < 20)
                    lapCount++;
                else
                    lapCount = 1;
                break;
            case 32:
                if (opponentCount < 20)
                    opponentCount++;
                else
                    opponentCount = 1;
                break;
            case 5:
                soundOn = !soundOn;
                break;
            case 3:
                // Both the tune and all effects depend on musicOn, so turning it off stops
                // everything.
                musicOn = !musicOn;
                if (!musicOn)
                    stopSounds();
                else
                    playSound((byte) 4);
                break;

            case 8:
                showCredits = true;
                break;

            case 9:
                game.exit();
                break;

            case 7:
                showKeypad = true;
                break;
            default:
                break;
        }
    }

    /**
     * Resets the selection and list scroll. The track menu sets inTrackSelect, and the main menu
     * clears cupMode, which is why some cup paths assign currentMenu directly.
     */
    private static void setMenu(byte[] menu) {
        currentMenu = menu;
        menuIndex = 0;
        listScroll = 0;
        if (currentMenu == trackMenu)
            inTrackSelect = true;
        if (currentMenu == mainMenu) {
            cupMode = false;
        }
    }

    /**
     * Reads the text table for the handset language: locale "de-DE" selects /lang_de.dat, with
     * /lang_en.dat as fallback. The file holds an int count followed by that many UTF strings,
     * stored in messages by index.
     */
    public static void loadStrings() throws Exception {
        String CONTENT_LOCALE = System.getProperty("microedition.locale");
        String fileID = "en";
        if (CONTENT_LOCALE == null)
            fileID = "en";
        else
            fileID = CONTENT_LOCALE.toLowerCase().substring(0, 2);
        String fileName = "/lang_" + fileID + ".dat";

        InputStream message = new Object().getClass().getResourceAsStream(fileName);
        if (message == null) {
            message = new Object().getClass().getResourceAsStream("/lang_en.dat");
            if (message == null)
                throw new Exception();
        }
        DataInputStream dis = new DataInputStream(message);
        if (dis == null)
            throw new Exception();
        int stringCount = dis.readInt();
        messages = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            messages[i] = dis.readUTF();
        }
        dis.close();
        dis = null;
        message = null;
    }

    /**
     * Some indexes get their current value appended. Index 26 adds string 33 or 34 depending on
     * mass, and 45 shows string 58 for position 11.
     */
    public static String getString(int index) {
        // Besides the cases in the note above, 31 and 32 append lapCount and opponentCount, 3 and
        // 5 append string 4 or 6 by the music and sound flags, 37 appends the name and, during
        // entry, the pending letter, and 46 and 48 append the position and its points.
        if (index == 31)
            return messages[index] + lapCount;
        else
        if (index == 32)
            return messages[index] + opponentCount;
        else
        if (index == 26)
            return messages[index] + (EnemyManager.mass == 25 ? getString(33) : getString(34));
        else
        if (index == 37) {
            if (enteringName) {
                return messages[index] + playerName + currentChar;
            }
            return messages[index] + playerName;
        } else
        if (index == 3)
            return messages[index] + (musicOn ? getString(4) : getString(6));
        else
        if (index == 5)
            return messages[index] + (soundOn ? getString(4) : getString(6));
        else
        if (index == 45)
            return messages[index] + (EnemyManager.position == 11 ? getString(58) : "" + EnemyManager.position);
        else
        if (index == 46)
            return messages[index] + EnemyManager.position;
        else
        if (index == 48)
            return messages[index] + SCORE_TABLE[EnemyManager.position];
        else
            return messages[index];
    }

    /**
     * Loads a picture from the root of the resources and returns null, printing the trace, when it
     * cannot.
     */
    public static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage("/" + filename);
            return img;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the resource into a buffer of the size the caller gives, with one read call, and
     * decodes it with DirectUtils; any exception makes it return null.
     */
    public static Image loadImageSized(String filename, int size) {
        Image retImg = null;
        try {
            InputStream inst = new Object().getClass().getResourceAsStream("/" + filename);
            byte arr[] = null;
            arr = new byte[size];
            DataInputStream dis = new DataInputStream(inst);
            dis.read(arr, 0, size);
            retImg = DirectUtils.createImage(arr, 0, arr.length);

            dis.close();
            arr = null;
            dis = null;
            System.gc();
        } catch (java.lang.Exception e) {
        }
        return retImg;
    }

    /**
     * Reads the whole resource one byte at a time, so its length need not be known, and decodes it
     * with DirectUtils.
     */
    public Image loadJpg(String filename) {
        InputStream inst = null;
        byte arr[] = null;
        try {
            inst = getClass().getResourceAsStream("/" + filename);

            int ch = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((ch = inst.read()) >= 0)
                bos.write(ch);
            arr = bos.toByteArray();
            inst.close();
        } catch (java.lang.Exception e) {
        }
        inst = null;
        return DirectUtils.createImage(arr, 0, arr.length);
    }

    /**
     * -1 and 999999 both mean no time and give string 42. Otherwise it writes minutes, then
     * seconds padded to two digits and milliseconds padded to three: 5 s and 7 ms give ":05.007",
     * and 45 ms gives ".045". The Calendar and StringBuffer are shared between calls.
     */
    public static String formatTime(long l) {
        if (l == -1 || l == 999999)
            return getString(42);
        Calendar time = null;
        if (calendar == null)
            time = calendar = Calendar.getInstance();
        else
            time = calendar;
        if (timeBuffer == null)
            timeBuffer = new StringBuffer();
        time.setTime(new Date(l));

        timeBuffer.delete(0, timeBuffer.length());
        timeBuffer.append(time.get(Calendar.MINUTE));
        timeBuffer.append(":");
        String digits = Integer.toString(time.get(Calendar.SECOND));
        if (digits.length() == 1)
            digits = "0" + digits;
        timeBuffer.append(digits);
        timeBuffer.append(".");
        digits = Integer.toString(time.get(Calendar.MILLISECOND));
        if (digits.length() == 1)
            digits = "00" + digits;
        if (digits.length() == 2)
            digits = "0" + digits;
        timeBuffer.append(digits);
        time = null;
        System.gc();
        return timeBuffer.toString();
    }

    /**
     * Sets the bitmap font: glyph width and height, and the grid of rows and columns that drawChar
     * uses to find a glyph.
     */
    public static void setFont(Image fontImg, int w, int h, int rows, int cols) {
        fontImage = fontImg;
        charWidth = w;
        charHeight = h;
        fontRows = rows;
        fontCols = cols;
    }

    /**
     * Draws s in the bitmap font inside a box, starting a line every maxcols = width / charWidth
     * characters; mode 4 breaks at spaces instead. Drawing stops once line exceeds maxRows =
     * height / charHeight, marks the cut with char 127 and returns the index reached; 0 means all
     * of s fit. A selected index above -1 frames every char and leaves that one undrawn.
     */
    public static int drawText(Graphics g, String s, int startX, int startY, int width, int height, int selected) {
        int maxcols = width / charWidth;
        int destX = startX;
        int destY = startY;
        int extraSpace = 0;
        char c = 0;
        int breakAt = 0;
        int startLineX = 0;
        int maxRows = height / charHeight;
        int line = 0;
        int i = 0;

        for (; i < s.length() && line <= maxRows; i++) {
            c = s.charAt(i);
            int remainder = i;
            switch (fontAlign) {
                case 4:
                    if (i == breakAt + 1 && i < s.length() - 1)
                        remainder = 0;
                    break;
                default:
                    // Outside wrap mode a new line starts at every multiple of maxcols.
                    remainder = i % maxcols;
                    break;
            }
            if (remainder == 0)
                switch (fontAlign) {
                    default:
                        break;
                    case 1:
                        startLineX = startX;
                        break;
                    // Right alignment shifts only the last line: with width 27 and charWidth 9,
                    // maxcols is 3, and "10" is shifted (3 - 2) * 9 = 9 px.
                    case 2:
                        startLineX = startX;
                        if (i + maxcols >= s.length())
                            startLineX += (maxcols - (s.length() - i)) * charWidth;
                        break;
                    // The shift binds looser than the minus, so the offset is (width - chars *
                    // charWidth) / 2: 3 characters in a 100 px box start (100 - 27) >> 1 = 36 px
                    // in.
                    case 3:
                        startLineX = startX;
                        if (i + maxcols >= s.length()) {
                            startLineX += width - (s.length() - i) * charWidth >> 1;
                        }
                        break;

                    // Wrap mode skips a leading space, looks maxcols characters ahead and moves
                    // the break back to the last space before that point. When no space lies after
                    // the line start, it breaks hard at the look-ahead point.
                    case 4:
                        startLineX = startX;
                        if (c == ' ')
                            i++;
                        c = s.charAt(i);
                        int charsOnLine = i + maxcols;
                        if (i + maxcols >= s.length())
                            charsOnLine = s.length() - 1;

                        breakAt = charsOnLine;
                        if (s.charAt(charsOnLine) != ' ')
                            breakAt = s.substring(0, charsOnLine).lastIndexOf(' ');
                        for (; s.charAt(breakAt) == ' ' && breakAt > i; breakAt--) ;
                        if (breakAt > charsOnLine)
                            breakAt = charsOnLine;
                        else {
                            if (i == breakAt) {
                                breakAt = charsOnLine;
                            } else if (breakAt < i) {
                                breakAt = charsOnLine;
                            }
                        }
                        break;
                }
            if (remainder == 0) {
                destX = startLineX;
                // The first character stays on startY; each later line moves down charHeight.
                if (i > 0) {
                    destY += charHeight;
                    line++;
                }
            } else {
                if (c == ' ')
                    destX += charWidth + extraSpace;
                else
                    destX += charWidth;
            }
            drawChar(g, c, destX, destY, selected > -1, i == selected);
        }
        // When the text was cut, char 127 goes at the right edge of the last full line.
        if (i < s.length()) {
            drawChar(g, (char) 127, startX + width - charWidth, destY - charHeight, false, false);
        }
        return i < s.length() ? i : 0;
    }

    /**
     * Font cells start at '!' (33) and run row by row over fontCols columns; with 32 columns, char
     * 127 is cell 94, in column 30 of row 2. The clip is narrowed to one cell, so the shifted font
     * image shows only that glyph, and the caller's clip is restored afterwards. A space gives
     * cell -1: -1 % 32 is -1, so the image lands one cell right of the clip and nothing shows.
     */
    public static void drawChar(Graphics g, char c, int x, int y, boolean inversed, boolean dontDraw) {
        int charIndex = c - 33;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipStartX = x;
        int clipStartY = y;
        g.clipRect(clipStartX, clipStartY, charWidth, charHeight);

        if (inversed) {
            int tempCol = g.getColor();
            g.setColor(0xffffff);
            g.drawRect(x - 1, y - 1, charWidth + 2, charHeight + 2);
            g.setColor(tempCol);
        }

        if (!dontDraw) {
            int charX = charIndex % fontCols;
            int charY = charIndex / fontCols;
            int destX = clipStartX - (charX * charWidth);
            int destY = clipStartY - (charY * charHeight);
            g.drawImage(fontImage, destX, destY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Loads /s1.ott to /s12.ott as tone sounds, each read into a buffer sized by buffLen. Indexes
     * 7 to 11 are the five engine levels that playEngine picks, and their gains are set here.
     */
    public static void loadSounds() throws Exception {
        short[] buffLen = new short[]{
                12, 13, 23, 53, 150, 24, 27, 537, 934, 537, 537, 537
        };
        int i = 0;
        InputStream snd = null;

        Object factory = new Object();
        sounds = new Sound[12];
        for (; i < sounds.length; i++) {
            snd = factory.getClass().getResourceAsStream("/s" + (i + 1) + ".ott");
            byte buff[] = new byte[buffLen[i]];
            snd.read(buff);
            snd.close();
            sounds[i] = new Sound(buff, Sound.FORMAT_TONE);
        }
        snd = null;
        factory = null;
        sounds[7].setGain(200);
        sounds[8].setGain(200);
        sounds[9].setGain(130);
        sounds[10].setGain(90);
        sounds[11].setGain(50);
        System.gc();
    }

    /**
     * Needs loadSounds to have filled all 12 entries. Clearing lastPlayed marks that nothing is
     * playing.
     */
    public static void stopSounds() {
        for (int i = 0; i < 12; i++)
            sounds[i].stop();
        lastPlayed = -1;
    }

    /**
     * Any state event from the effect held in soundIndex clears it, which lets playEngine start
     * again; events from other sounds change nothing.
     */
    public void soundStateChanged(Sound sound, int event) {
        byte index = 0;
        for (; index < 12 && !sound.equals(sounds[index]); index++) ;
        if (index == 12)
            return;

        if (index == soundIndex)
            soundIndex = -1;
    }

    /**
     * Needs both flags on and no one-shot effect playing. The level is timeScale / 17, capped at
     * 4: 40 gives 2, and 87 gives 5, capped to 4. The note, sound 7 + level, restarts when the
     * level changes or 5 s after it last started.
     */
    public static void playEngine() {
        if (!soundOn || !musicOn)
            return;
        if (soundBusy)
            return;
        if (soundIndex == -1) {
            engineLevel = (byte) (RoadRenderer.timeScale / 17);
            if (engineLevel > 4)
                engineLevel = 4;

            if (nextSoundTime < System.currentTimeMillis() || lastEngineLevel != engineLevel) {
                stopSounds();
                sounds[7 + engineLevel].play(1);
                lastEngineLevel = engineLevel;
                nextSoundTime = System.currentTimeMillis() + 5000;
            }
        }
    }

    /**
     * Only musicOn gates effects. Sound 4 loops without end and sound 6 plays twice, both without
     * stopping other sounds. Any other index stops all sounds, plays once and is recorded in
     * soundIndex, which holds off the engine until its listener event. soundBusy keeps playEngine
     * out during the call.
     */
    public static void playSound(byte sound) {
        if (!musicOn)
            return;
        soundBusy = true;
        if (sound > -1 && sound < sounds.length) {
            if (sound == 4) {
                sounds[sound].play(0);
            } else if (sound == 6) {
                sounds[sound].play(2);
            } else {
                stopSounds();
                sounds[sound].play(1);
                soundIndex = sound;
            }
        }
        lastPlayed = sound;
        soundBusy = false;
    }

    /**
     * Ranks a time into a 6-entry table: a track's table (track index + 1 as record) or record 34.
     * It reloads the table, puts the new entry in the first slot holding a larger time and shifts
     * the rest down one, dropping the last. It returns that slot or -1 and does not save. Times
     * 50, 60, 70 and a new 55 give 55 in slot 1, then 50, 55, 60, 70.
     */
    public static byte insertScore(long lapTime, byte id, String name) {
        byte i = 0;
        byte iRet = -1;
        long tempTime = 0;
        long lastTime = 0;
        String tempName = "";
        String lastName = "";

        if (id != 34)
            id++;

        syncScores(false, id);
        for (i = 0; i < 6; i++) {
            if (iRet != -1) {
                tempName = bestNames[i];
                tempTime = bestTimes[i];

                bestNames[i] = lastName;
                bestTimes[i] = lastTime;

                lastName = tempName;
                lastTime = tempTime;
            } else if (bestTimes[i] > lapTime) {
                iRet = i;

                lastName = bestNames[i];
                lastTime = bestTimes[i];

                bestNames[i] = name;
                bestTimes[i] = lapTime;
            }
        }

        System.out.println("iRet : " + iRet);
        return iRet;
    }

    /**
     * Maps a record id to the set for the current mass: with mass 40, ids 1 to 16 move to 17 to
     * 32, and 34 and 36 move to 35 and 37. Ids 36 and 37 hold 16 longs without names; the others
     * hold 6 longs, each followed by a name. Reading clears both arrays first, so any failure
     * leaves them null.
     */
    static void syncScores(boolean bWrite, int recordId) {
        int iMax = 0;

        if (EnemyManager.mass == 40) {
            if (recordId < 17)
                recordId += 16;
            if (recordId == 34 || recordId == 36)
                recordId++;
        }

        if (recordId == 36 || recordId == 37)
            iMax = 16;
        else
            iMax = 6;

        if (bWrite) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bs);
            try {
                for (int i = 0; i < iMax; i++) {
                    os.writeLong(bestTimes[i]);
                    if (recordId != 36 && recordId != 37)
                        os.writeUTF(bestNames[i]);
                }
                readWriteRecord(true, recordId, bs.toByteArray());
                os.close();
                bs.close();
                os = null;
                bs = null;
            } catch (Exception c) {
            }
        } else {
            bestTimes = null;
            bestNames = null;
            byte[] bytes = readWriteRecord(false, recordId, null);
            if (bytes == null)
                return;

            ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
            DataInputStream is = new DataInputStream(bs);
            try {
                bestTimes = new long[iMax];
                bestNames = new String[iMax];
                for (int i = 0; i < iMax; i++) {
                    bestTimes[i] = is.readLong();
                    if (recordId != 36 && recordId != 37)
                        bestNames[i] = is.readUTF();
                }
                is.close();
                bs.close();
                is = null;
                bs = null;
            } catch (Exception cE) {
                bestNames = null;
                bestTimes = null;
            }
        }
    }

    /**
     * Record 33 holds sound, music, mass, lapCount, opponentCount and playerName in that order.
     * Reading keeps the earlier values when any field fails, as it does while the record still
     * holds the two placeholder bytes.
     */
    void syncSettings(boolean bWrite) {
        if (bWrite) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bs);
            try {
                os.writeBoolean(soundOn);
                os.writeBoolean(musicOn);
                os.writeByte(EnemyManager.mass);
                os.writeByte(lapCount);
                os.writeByte(opponentCount);
                os.writeUTF(playerName);

                readWriteRecord(true, 33, bs.toByteArray());
                os.close();
                bs.close();
                os = null;
                bs = null;
            } catch (Exception cE) {
            }
        } else {
            byte[] bytes = readWriteRecord(false, 33, null);
            ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
            DataInputStream is = new DataInputStream(bs);

            boolean boolSnd = soundOn;
            boolean boolMus = musicOn;
            byte i16cMas = EnemyManager.mass;
            byte i16cLaps = lapCount;
            byte i16cOpp = opponentCount;
            String name = playerName;
            try {
                soundOn = is.readBoolean();
                musicOn = is.readBoolean();
                EnemyManager.mass = is.readByte();
                lapCount = is.readByte();
                opponentCount = is.readByte();
                playerName = is.readUTF();
                is.close();
                bs.close();
                is = null;
                bs = null;
            } catch (Exception cE) {
                soundOn = boolSnd;
                musicOn = boolMus;
                EnemyManager.mass = i16cMas;
                lapCount = i16cLaps;
                opponentCount = i16cOpp;
                playerName = name;
            }
        }
    }

    /**
     * Opens the store for one access and closes it again. Any exception is swallowed, so a failed
     * read returns null and a failed write is lost.
     */
    static byte[] readWriteRecord(boolean bWrite, int id, byte[] writeArr) {
        byte ret[] = null;
        try {
            recordStore = RecordStore.openRecordStore("EveryThing", true);
            if (bWrite) {
                recordStore.setRecord(id, writeArr, 0, writeArr.length);
            } else {
                ret = recordStore.getRecord(id);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        recordStore = null;
        System.gc();
        return ret;
    }

    /**
     * Returns true only when the store did not hold 37 records and was filled now. It adds 37
     * two-byte placeholders, then asks syncScores to write ids 1 to 36 as empty 6-entry tables,
     * with time 999999 and name " ".
     */
    boolean openRecords() {
        boolean ret = false;
        try {
            // A store of its own: syncScores below opens and releases the shared one.
            RecordStore recordStore = RecordStore.openRecordStore("EveryThing", true);
            if (recordStore.getNumRecords() != 37) {
                ret = true;
                byte[] pref = new byte[2];
                for (int i = 0; i < pref.length; i++)
                    pref[i] = -1;
                for (int i = 0; i < 37; i++)
                    recordStore.addRecord(pref, 0, pref.length);
                bestNames = new String[6];
                bestTimes = new long[6];
                for (int i = 0; i < 6; i++) {
                    bestNames[i] = " ";
                    bestTimes[i] = 999999;
                }
                for (int i = 1; i < 37; i++)
                    syncScores(true, i);
                bestNames = null;
                bestTimes = null;
            } else
                System.out.println("Kolk vseh zapisov : " + recordStore.getNumRecords());
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        recordStore = null;
        System.gc();
        return ret;
    }

    // Game paused with pause button
    public void pauseGame() {
        // Pauses only during a race. It stops sounds and saves the lap timers so resumeGame can
        // shift them by the pause length.
        if (paused)
            return;
        if (onTitle)
            return;
        paused = true;
        pauseStart = System.currentTimeMillis();
        stopSounds();
        savedGameStart = this.roadRenderer.gameStarted;
        savedLapStart = this.roadRenderer.startOfLap;
        savedElapsed = elapsedTime;
    }

    // Resume game
    public void resumeGame() {
        paused = false;
        if (!onTitle) {
            if (!countingDown) {
                // Lap timers are shifted forward by the pause length, so paused time is not
                // counted. A 4000 ms pause adds 4000 to gameStarted and startOfLap. During the
                // countdown nothing is shifted, because the timers reset when it ends.
                pauseDuration = System.currentTimeMillis() - pauseStart;
                this.roadRenderer.gameStarted = savedGameStart + pauseDuration;
                this.roadRenderer.startOfLap = savedLapStart + pauseDuration;
                this.roadRenderer.currentTime = System.currentTimeMillis();
                this.roadRenderer.lastTimeCheck = System.currentTimeMillis();
                pauseStart = 0;
            }
        } else
            playSound((byte) 4);
        // Schedules run again, so the frame loop restarts after a stop.
        display.callSerially(this);
    }

    // Pause the game when the canvas gets hidden
    public void hideNotify() {
        // Stops the loop and pauses once for each time the canvas is hidden; hidden ignores
        // repeated calls.
        if (hidden)
            return;
        running = false;
        pauseGame();
        wasHidden = true;
        hidden = true;
    }

    // Resume paused game after 'hiding'
    public void showNotify() {
        // Acts only after hideNotify. It restarts the loop by calling run, and on the menus
        // restarts the tune after 400 ms. A race stays paused until -6 is pressed.
        if (!wasHidden)
            return;
        running = true;
        if (onTitle) {
            try {
                Thread.sleep(400);
            } catch (Exception cE) {
            }
            playSound((byte) 4);
        }
        wasHidden = false;
        hidden = false;
        this.run();
    }
}
