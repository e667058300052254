/*
 * Runs a three-lane game on a 176-by-176 square centred on the screen. MainMidlet first shows a
 * black SplashCanvas, then hands the display to GameCanvas and starts it on its own thread. That
 * thread sleeps 200 ms, stores a millisecond clock in flags[19], counts the stage timer down every
 * fifth tick during play and requests a repaint, so each screen advances inside paint by one step
 * per repaint. paint dispatches on screenState (0 loading and menus, 1 stage intro, 2 play, 3
 * stage clear, 4 time up, 5 results) and on phase, a counter that orders the steps within and
 * across those screens. Key handlers set or clear bits in flags[3], which paint and its helpers
 * read and clear; only the stage-clear fire press acts directly. During play each step picks a
 * lane pattern, drawObstacles moves it through four depth rows and tests it against the player,
 * and the high score is kept as two bytes in a record store.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the display and the two canvases. The lifecycle methods only switch screens and either
 * start the game thread or tell the game canvas to resume.
 */
public class MainMidlet extends MIDlet {

    private Display display;
    /**
     * Shown briefly before the game canvas. Its width and height, read once in its constructor,
     * also serve as the screen size that GameCanvas uses to centre the square and fill the
     * margins.
     */
    private SplashCanvas splash;
    private GameCanvas gameCanvas;
    /**
     * Runs GameCanvas.run. It is created on the first startApp that still finds firstPaint set,
     * and nothing here stops it afterwards.
     */
    private Thread gameThread;

    /**
     * The splash must exist before GameCanvas is built, because the GameCanvas constructor reads
     * midlet.splash.width and height to centre the play area; building them in the other order
     * would dereference a null splash field.
     */
    public MainMidlet() {
        display = Display.getDisplay(this);
        splash = new SplashCanvas(this);
        gameCanvas = new GameCanvas(this);
    }

    /**
     * Both branches flash the splash and then show the game canvas; they differ only in whether
     * the game thread is started or the canvas is told to resume. firstPaint is set in the
     * GameCanvas constructor and cleared only by the canvas's first paint, so it tells a first
     * launch from a return after the game has drawn.
     */
    public void startApp() {
        if (gameCanvas.firstPaint) {
            display.setCurrent(splash);
            // serviceRepaints blocks until the pending repaint has been handled, so the black
            // splash is actually painted before the display switches to the game canvas on the
            // next line.
            splash.repaint();
            splash.serviceRepaints();
            display.setCurrent(gameCanvas);
            // The thread runs GameCanvas.run, an endless loop of sleep, timer count and repaint
            // requests that drives every later frame.
            gameThread = new Thread(gameCanvas);
            gameThread.start();
        } else {
            display.setCurrent(splash);
            splash.repaint();
            splash.serviceRepaints();
            display.setCurrent(gameCanvas);
            // The running game thread is reused here; resume only adjusts a few flags and releases
            // held movement keys, so no second loop is started.
            gameCanvas.resume();
        }
    }

    /**
     * Left empty: the game thread keeps looping during a pause of the MIDlet, and the return is
     * handled by the else branch of startApp.
     */
    public void pauseApp() {
    }

    /**
     * Nothing is released here. The menu leaves the MIDlet through notifyDestroyed instead.
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Draws every screen and holds all game state. run sets the frame rate, paint advances the
     * state one frame at a time, and keyPressed, keyReleased and commandAction feed input into
     * fields that paint reads.
     */
    private static class GameCanvas extends FullCn implements CommandListener, Runnable {

        private Displayable displayable;
        /**
         * Seed for random. It is 0 when random is built in the constructor and is replaced with
         * the current time by startTimer on the first paint.
         */
        private long randomSeed;
        /**
         * True from construction until the first paint; startApp reads it to decide between
         * starting the thread and calling resume.
         */
        private boolean firstPaint;
        /**
         * The Graphics object from the first paint call. Every drawing helper draws through this
         * field, since none of them takes a Graphics argument.
         */
        private Graphics graphics;
        /**
         * Left margin that centres the 176-pixel square; every draw call adds it, and offsetY does
         * the same for the top.
         */
        private int offsetX;
        private int offsetY;
        /**
         * Shared integer slots. [3] holds key bits (8 left, 16 right, 32 up, 64 down, 128 fire),
         * [18] counts loading steps for the bar, [19] is the clock written each tick by run and
         * [20] a deadline compared against it. [0], [1] and [17] are written by resume and
         * startTimer.
         */
        private int[] flags;
        /**
         * Image cache indexed by file number, /00.png to /90.png. Entries load on first use
         * through drawSprite or in bulk through preloadImages, and the menu drops 76, 77 and 81
         * once loading is over.
         */
        private Image[] sprites;
        private Image titleImage;
        private Image image2;
        private int unusedCounter;
        private long timeA;
        private long timeB;
        /**
         * Current music player. Each new tune stops and closes the old one first; the calls are
         * wrapped in empty catches and mostly guarded by musicVolume.
         */
        private Player player;
        private String[] strings;
        private String recordName;
        private RecordStore recordStore;
        private Random random;
        /**
         * Milliseconds run sleeps between repaint requests; initTiming sets it to 200.
         */
        private short sleepMs;
        /**
         * Ticks per timer unit. With 200 ms sleeps, 5 ticks make one unit about a second, plus the
         * time each loop spends outside the sleep.
         */
        private short frameTicks;
        /**
         * Entry from 1 upward that the results screen is currently blinking; reaching 11 ends the
         * results and returns to the menu.
         */
        private byte resultsStage;
        /**
         * Number of steps in the current stage. When step reaches it, play switches to the
         * stage-clear screen; resetStage and resetGame set it per stage.
         */
        private byte maxSteps;
        /**
         * Counts down once per timer unit during play. At 0 or below, checkTimeUp ends the stage
         * as time up; on the clear screen each remaining unit is paid out as 10 points.
         */
        private short timer;
        private short savedTimer;
        /**
         * Timer value when a powered fire was last pressed, or 0. updatePlayer ends the powered
         * state once timer has fallen 4 below it.
         */
        private short lastTimer;
        /**
         * Lane points in the 120-unit grid, three per depth row from far to near, so point row * 3
         * + lane with lane 0 left, 1 middle and 2 right. Every use scales them by 176 / 120 to the
         * square.
         */
        private short[][] positions;
        /**
         * Lane types for the current step, left, middle and right; 0 is an empty lane.
         * updatePattern fills it and drawBlocks copies it into the three lane fields each frame.
         */
        private byte[] currentPattern;
        /**
         * Candidate lane triples; updatePattern draws one at random per step, from a smaller range
         * for the later stages.
         */
        private byte[][] patterns;
        /**
         * Steps finished in the current stage. Besides ending the stage at maxSteps, it drives the
         * progress marker, the end messages and the stage's straight and curved segments.
         */
        private byte step;
        private byte savedStep;
        /**
         * Running score. The record store keeps score / 10, and the screens multiply highScore by
         * 10 again for display.
         */
        private int score;
        /**
         * Best score divided by 10, as read from record slot 1, or -1 when both stored bytes are
         * 0xFF.
         */
        private int highScore;
        /**
         * Current stage, 1 to 10; it selects timer, step count and backdrop in resetStage and the
         * road shape in updateStageFlags.
         */
        private byte stage;
        /**
         * Which screen paint draws: 0 loading and menus, 1 stage intro, 2 play, 3 stage clear, 4
         * time up, 5 results.
         */
        private byte screenState;
        private int unusedInt;
        final short screenWidth;
        final short margin;
        /**
         * True while the loading bar sequence runs in screenState 0; cleared on the frame after
         * phase reaches 110.
         */
        private boolean loading;
        /**
         * True during the five-frame attack started by fire when powerUp is off; a type 3 or 4 hit
         * cancels it.
         */
        private boolean attacking;
        /**
         * True while the powered fire pose shows; cleared together with powerUp four timer units
         * after the press or at once by a hit.
         */
        private boolean pendingAttack;
        /**
         * Set by drawStageClear when the walk to the goal ends. It gates the rising stage image,
         * the timer payout and the instant payout key.
         */
        private boolean reachedGoal;
        /**
         * Counts obstacle row advances, or every frame at the top speed. Its parity picks one of
         * two side scenery frames during play.
         */
        private byte animFrame;
        private byte savedAnimFrame;
        /**
         * Walk cycle position, 0 to 11: 0..5 draws image 24 and 6..11 image 25, after which it
         * returns to 0.
         */
        private byte animCounter;
        private byte savedAnimCounter;
        /**
         * Attack animation frame, 0 to 4. It returns to 0 after the fifth frame or when a type 3
         * or 4 hit cancels the attack.
         */
        private byte attackFrame;
        private byte savedAttackFrame;
        /**
         * Its parity toggles the two powered-fire poses each frame. A byte overflow keeps the
         * alternation, since -127 % 2 is -1, which is not 0.
         */
        private byte blinkFrame;
        private byte savedBlinkFrame;
        /**
         * Frames spent on the current obstacle row. drawObstacles compares it with a threshold
         * picked by jumpHeight and resets it when the row advances.
         */
        private byte tickCounter;
        private byte savedTickCounter;
        /**
         * Sequencing counter shared by all screens: 95..110 loading, 111..115 menu pages, 114 and
         * 116 the start of play, 116..130 the clear screen, up to 192 the time-up screen, and 131
         * after the results tune starts.
         */
        private short phase;
        /**
         * Frame counter for the walk to the goal; its parity alternates images 24 and 25 while the
         * player climbs.
         */
        private byte bounceFrame;
        private byte closeCounter;
        /**
         * Set whenever a step ends, by row 7, by the end of a hit or by a pickup. The next
         * updatePattern then picks a new pattern and resets the per-step counters.
         */
        private boolean newStepFlag;
        /**
         * Vertical position of the stage image on the clear screen, in the 120 grid; resetStage
         * puts it back to 50 and it rises by scrollSpeed per frame.
         */
        private short yPos;
        /**
         * Left lane type for this frame, copied from currentPattern by drawBlocks: 1..4 and 8 are
         * obstacles, 5..7 pickups and 0 empty. middleType and rightType follow the same rule.
         */
        private byte leftType;
        private byte middleType;
        private byte rightType;
        /**
         * Rise per frame of the stage image; scaled as 2 * 176 / 120, which truncates to 2.
         */
        private byte scrollSpeed;
        /**
         * Set to 1 by updateStageFlags during left curves. Then the ground scrolls left and
         * updatePlayer moves the player 4 to the left each frame while playerX is above 10.
         */
        private byte scrollLeft;
        /**
         * Set to 1 during right curves. Then the ground scrolls right and updatePlayer moves the
         * player 4 to the right each frame while playerX is below 134.
         */
        private byte scrollRight;
        /**
         * 1 on straight segments, where the ground is drawn without scrolling, and 0 on curves.
         */
        private byte skyFlag;
        Random rng;
        /**
         * Top backdrop: 78 or 79 tile that image across the top of the square, and any other value
         * fills the top black and draws image 71.
         */
        private byte bgSprite;
        /**
         * Ground image, drawn still on straight segments and as a pair of scrolling copies on
         * curves.
         */
        private byte groundSprite;
        private byte[][] stageMarkers;
        private byte[] baseSprites;
        private byte[] type2Sprites;
        private byte[] type3UpperSprites;
        private byte[] type4UpperSprites;
        private byte[] type8Sprites;
        private byte[] type5Sprites;
        private byte[] type6Sprites;
        private byte[] type7Sprites;
        private byte[] stageSprites;
        /**
         * While true, paint draws only image 80 and returns, run stops counting the timer, and
         * both key handlers ignore play input.
         */
        private boolean paused;
        /**
         * Tells saveRestoreState to take a fresh snapshot the next time it runs; pausing,
         * resuming, a stage reset and the end of play all set it.
         */
        private boolean saveStateFlag;
        private byte unusedByte;
        /**
         * Player left edge within the 176 square. updatePlayer clamps it to 5..134 at the start of
         * each frame, and the lane tests compare it against fixed bands.
         */
        private short playerX;
        /**
         * Player top. During play it stays at 127, the value the row-6 collision distances below
         * depend on; drawStageClear lowers it on the clear screen.
         */
        private short playerY;
        private short savedX;
        private short savedY;
        /**
         * Depth row of the current step, 0 to 7. Rows 0..2 show only the faint lines from
         * drawBlocks, rows 3..6 draw sprites at point rows 0..3, and 7 ends the step.
         */
        private byte spriteIndex;
        private byte savedSpriteIndex;
        private byte unusedByteA;
        /**
         * Drawn as the gauge fill and used by drawObstacles to pick how many frames each obstacle
         * row lasts. A hit sets it to 0, and the top value is 14.
         */
        private byte jumpHeight;
        private byte savedJumpHeight;
        final short maxX;
        final short maxY;
        final int frameLimit;
        /**
         * Outcome of the last collision test: 0 none, 1 pushed right, 2 pushed left, 3 held in
         * place, 4 hit by a falling upper part. Any nonzero value freezes the obstacles and makes
         * updatePlayer run updateAttack.
         */
        private byte attackResult;
        /**
         * First-stage counter of updateAttack. Its first two frames use attackStep 0 and 1, and
         * from 2 on the longer sub-step run plays.
         */
        private byte attackStep;
        /**
         * Frame position within the current updateAttack stage; updatePattern clears it at each
         * new step.
         */
        private byte attackSubStep;
        private byte savedAttackSubStep;
        /**
         * True once a flags[20] deadline exists for the intro or results screen; cleared when that
         * deadline is reached.
         */
        private boolean deadlineSet;
        /**
         * Milliseconds left until flags[20]. Its 500 ms windows decide when markers blink.
         */
        private int remainingMs;
        private boolean unusedFlag;
        /**
         * While true, jumpHeight climbs by one each frame to 11 and then jumps to 14, and the up
         * key does not raise it.
         */
        private boolean autoRefill;
        /**
         * Set by the type 6 pickup. While true, fire starts the powered pose instead of the
         * five-frame attack, until four timer units after the press.
         */
        private boolean powerUp;
        private boolean resetFlag;
        private boolean bonusFlag;
        /**
         * Rearmed on each plain walking frame. keyPressed only latches fire while it is true and
         * no attack runs, so one attack cannot follow another without a walking frame between.
         */
        private boolean canAttack;
        /**
         * Ticks counted toward the next timer decrement during unpaused play; reset to 0 when it
         * reaches frameTicks.
         */
        private int frameCounter;
        /**
         * Lane, 1 to 3, whose type 4 upper part fell on the player, or 0. checkCollision mode 4
         * sets it and the end of updateAttack clears it.
         */
        private byte fallingLane;
        /**
         * Ground scroll position: 0..176 while scrolling right and -176..0 while scrolling left,
         * wrapping to 0 at either end, and reset to 0 on most straight segments.
         */
        private int scrollOffset;
        private int savedScrollOffset;
        /**
         * Scratch offsets written by the drawObstacles cases for upper parts and for the type 8
         * flight points; dy is set alongside it.
         */
        private int dx;
        private int dy;
        /**
         * Frame counter, 0 to 100, for the blinking menu cursors. Each cursor move resets it so
         * the cursor shows at once.
         */
        private int blinkTimer;
        /**
         * True at the start of each step. The first attacking frame that finds no hit while the
         * player is in that lane's band clears it and adds 30 points.
         */
        private boolean bonusPending;
        /**
         * Index into patterns chosen for the current step.
         */
        private int patternIndex;
        /**
         * Which of the three type 8 images draws this frame.
         */
        private byte type8Frame;
        /**
         * Counts type 8 frames within the step, driving the flight table; updatePattern resets it.
         */
        private byte cycleCounter;
        /**
         * Frames spent on sprite row 6 in this step. The tests for types 1, 2 and 8 wait until it
         * reaches 3.
         */
        private byte hitCounter;
        private boolean unusedFlagA;
        private boolean unusedFlagB;
        private short unusedShort;
        private int unusedCounterB;
        private byte loadStep;
        private boolean finished;
        private boolean finishFlag;
        /**
         * Menu cursor row, 1 or 2; menuColumn is the column in the same way.
         */
        private byte menuRow;
        private byte menuColumn;
        /**
         * Sound page cursor: 1 is the music toggle and 2 returns to the menu.
         */
        private byte soundSelect;
        /**
         * 0 mutes music. Any other value lets the stage, clear, time-up, intro and results tunes
         * start.
         */
        private int musicVolume;
        private InputStream midiStream;
        /**
         * Three soft commands. [0] pauses and is added when play starts; [1] resumes and [2]
         * leaves to the menu, and both are added only while paused.
         */
        private Command[] commands;
        /**
         * Help image scroll, 0 to 80 in steps of 10.
         */
        private int helpScroll;
        private boolean resumeFlag;
        /**
         * Back reference used for the splash size and to call notifyDestroyed.
         */
        private final MainMidlet owner;

        /**
         * Draws image index with its top-left corner (anchor 0) at x, y inside the 176 square. It
         * loads the image on first use, so callers never check the cache themselves.
         */
        public void drawSprite(int index, int x, int y) {
            if (sprites[index] == null) {
                loadImage(index);
            }
            graphics.drawImage(sprites[index], offsetX + x, offsetY + y, 0);
        }

        /**
         * Builds a two-digit file name: 5 becomes /05.png and 42 becomes /42.png, so indices 0..90
         * map straight to resource names. On failure the slot stays null and the next drawSprite
         * for it tries to load again.
         */
        public void loadImage(int index) {
            try {
                String name = index < 10 ? "0" + index : "" + index;
                String path = "/" + name + ".png";
                sprites[index] = Image.createImage(path);
            } catch (Exception ex) {
                System.out.println("error loading");
            }
        }

        /**
         * Draws one loading frame: a blue square, image 81, an outlined bar filled according to
         * flags[18] and an image that alternates with each loading step.
         */
        public void drawLoadingBar() {
            graphics.setColor(0, 0, 0);
            // x and y reduce to 0 and the size spans both margins, so this clears the whole
            // screen, not only the square.
            graphics.fillRect(offsetX + 0 - offsetX, offsetY + 0 - offsetY, 176 + offsetX * 2, 176 + offsetY * 2);
            graphics.setColor(255, 255, 255);
            graphics.setColor(59, 105, 213);
            graphics.fillRect(offsetX + 0, offsetY + 0, 176, 176);
            drawSprite(81, 75, 102);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(offsetX + 10, offsetY + 129, 155, 17);
            graphics.setColor(255, 255, 0);
            // Fill width grows with flags[18]: 2 * 7 * 7 * 176 / 120 gives 143 after the seventh
            // and last step, inside the 155-wide outline.
            graphics.fillRect(offsetX + 14, offsetY + 133, (2 * flags[18]) * 7 * 176 / 120, 10);
            // The parity of the step count alternates images 76 and 77, so the image changes once
            // per loading step rather than per frame.
            if (flags[18] % 2 == 0) {
                drawSprite(76, 19, 92);
            } else {
                drawSprite(77, 19, 92);
            }
        }

        /**
         * Draws the obstacles of the current step at the row given by spriteIndex, runs the
         * collision and pickup tests that set attackResult or add score, then advances the row at
         * a speed set by jumpHeight. Row 7 ends the step: spriteIndex returns to 0, step increases
         * and newStepFlag asks updatePattern for a new triple, and reaching maxSteps switches to
         * the clear screen.
         */
        public void drawObstacles() {
            // While a hit plays out, obstacles stay frozen on the nearest row (points 9, 10 and
            // 11) and the method returns before the row can advance. A type 4 lane's upper part is
            // left out for the lane it fell in, since updateAttack draws that part falling.
            if (attackResult > 0) {
                switch (leftType) {
                    case 1:
                        drawSprite(baseSprites[3],
                                positions[9][0] * 176 / 120,
                                positions[9][1] * 176 / 120);
                        break;
                    case 2:
                        drawSprite(type2Sprites[2],
                                positions[9][0] * 176 / 120,
                                positions[9][1] * 176 / 120);
                        break;
                    case 3:
                        drawSprite(baseSprites[3],
                                positions[9][0] * 176 / 120,
                                positions[9][1] * 176 / 120);
                        drawSprite(type3UpperSprites[2],
                                (positions[9][0] + 1) * 176 / 120,
                                (positions[9][1] - 16) * 176 / 120);
                        break;
                    case 4:
                        drawSprite(baseSprites[3],
                                positions[9][0] * 176 / 120,
                                positions[9][1] * 176 / 120);
                        if (fallingLane != 1) {
                            drawSprite(type4UpperSprites[2],
                                    (positions[9][0] + 1) * 176 / 120,
                                    (positions[9][1] - 16) * 176 / 120);
                        }
                        break;
                    case 8:
                        drawSprite(baseSprites[3],
                                positions[9][0] * 176 / 120,
                                positions[9][1] * 176 / 120);
                        break;
                }
                switch (middleType) {
                    case 1:
                        drawSprite(baseSprites[3],
                                positions[10][0] * 176 / 120,
                                positions[10][1] * 176 / 120);
                        break;
                    case 2:
                        drawSprite(type2Sprites[2],
                                positions[10][0] * 176 / 120,
                                positions[10][1] * 176 / 120);
                        break;
                    case 3:
                        drawSprite(baseSprites[3],
                                positions[10][0] * 176 / 120,
                                positions[10][1] * 176 / 120);
                        drawSprite(type3UpperSprites[2],
                                (positions[10][0] + 1) * 176 / 120,
                                (positions[10][1] - 16) * 176 / 120);
                        break;
                    case 4:
                        drawSprite(baseSprites[3],
                                positions[10][0] * 176 / 120,
                                positions[10][1] * 176 / 120);
                        if (fallingLane != 2) {
                            drawSprite(type4UpperSprites[2],
                                    (positions[10][0] + 1) * 176 / 120,
                                    (positions[10][1] - 16) * 176 / 120);
                        }
                        break;
                    case 8:
                        drawSprite(baseSprites[3],
                                positions[10][0] * 176 / 120,
                                positions[10][1] * 176 / 120);
                        break;
                }
                // The right lane has no type 2 case, here or in the main switch below; no entry in
                // patterns puts 2 in the right lane.
                switch (rightType) {
                    case 1:
                        drawSprite(baseSprites[3],
                                positions[11][0] * 176 / 120,
                                positions[11][1] * 176 / 120);
                        break;
                    case 3:
                        drawSprite(baseSprites[3],
                                positions[11][0] * 176 / 120,
                                positions[11][1] * 176 / 120);
                        drawSprite(type3UpperSprites[2],
                                (positions[11][0] + 1) * 176 / 120,
                                (positions[11][1] - 16) * 176 / 120);
                        break;
                    case 4:
                        drawSprite(baseSprites[3],
                                positions[11][0] * 176 / 120,
                                positions[11][1] * 176 / 120);
                        if (fallingLane != 3) {
                            drawSprite(type4UpperSprites[2],
                                    (positions[11][0] + 1) * 176 / 120,
                                    (positions[11][1] - 16) * 176 / 120);
                        }
                        break;
                    case 8:
                        drawSprite(baseSprites[3],
                                positions[11][0] * 176 / 120,
                                positions[11][1] * 176 / 120);
                        break;
                }
                return;
            }
            // hitCounter counts frames on row 6, the nearest row. The tests for types 1, 2 and 8
            // need it at 3 or more, so they only run on row 6 from its third frame; at the top
            // speed of three frames a row, that is a single test.
            if (spriteIndex == 6) {
                hitCounter++;
            }

            // Rows 3..6 draw sprites. Rows 0..2 only have the lines from drawBlocks, so every case
            // below stops early when spriteIndex is under 3.
            if (spriteIndex < 7) {
                switch (leftType) {
                    case 1:
                        if (spriteIndex < 3) {
                            break;
                        }

                        // Row leftIndex is 0..3 for spriteIndex 3..6, and baseSprites has four
                        // entries to match. For example, spriteIndex 5 draws baseSprites[2] at
                        // positions[6], and (20, 86) scales to (29, 126).
                        int leftIndex = spriteIndex - 3;
                        drawSprite(baseSprites[leftIndex],
                                positions[leftIndex * 3][0] * 176 / 120, positions[leftIndex * 3][1] * 176 / 120);

                        // Mode 1 places the target point at y + height and the player's at playerY
                        // + 35. On row 6 the left point (9, 98) scales to (13, 143); with height
                        // 11 the target sits at 154, 8 from the player's 162, so playerX 5..34 is
                        // hit. With height 2, used while attacking, the gap is 17, no hit is
                        // reported, and the bonus branch runs instead.
                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            attackResult = checkCollision(positions[leftIndex * 3][0] * 176 / 120,
                                    positions[leftIndex * 3][1] * 176 / 120, 39, 2, 1);

                            if (attackResult != 0) {
                                // Drops any latched fire, so a press made just before the hit
                                // cannot start an attack once the hit has played out.
                                flags[3] &= ~128;
                                break;
                            }

                            // playerX below 45 marks the left lane; the middle lane uses 45..90
                            // and the right lane above 90. bonusPending limits the 30 points to
                            // once per step.
                            if (attackResult == 0 && bonusPending && playerX < 45) {
                                bonusPending = false;
                                score += 30;
                                break;
                            }
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(positions[leftIndex * 3][0] * 176 / 120,
                                    positions[leftIndex * 3][1] * 176 / 120, 39, 11, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                break;
                            }
                        }
                        break;

                    case 2:
                        // Type 2 starts one row later than the others. type2Sprites has three
                        // entries indexed by spriteIndex - 4 for spriteIndex 4..6, while its
                        // position still uses row spriteIndex - 3.
                        if (spriteIndex < 4) {
                            break;
                        }

                        drawSprite(type2Sprites[spriteIndex - 4],
                                positions[(spriteIndex - 3) * 3][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3][1] * 176 / 120);

                        // For type 2 on row 6, heights 5 and 19 put the target at 148 and 162;
                        // against the player's 162 only 19 gives a gap under 12, so while
                        // attacking a type 2 cannot hit a player at y 127.
                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            // Mode 2 treats type 2 as a 102-wide target. From the left point its
                            // centre is 13 + 51 = 64: playerX 5..18 returns 2, 19..75 returns 3
                            // and 76..98 returns 1, each from diffX = playerX + 17 - 64.
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3][1] * 176 / 120, 102, 5, 2);

                            // Results 1, 2 and 3 all clear the fire bit; they differ only in what
                            // updateAttack later does with them.
                            if (attackResult == 1 || attackResult == 2) {
                                flags[3] &= ~128;
                            } else if (attackResult == 3) {
                                flags[3] &= ~128;
                            } else if (attackResult == 0 && bonusPending && playerX < 99) {
                                bonusPending = false;
                                score += 30;
                            }
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 0][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 0][1] * 176 / 120, 102, 19, 2);

                            if (attackResult == 1 || attackResult == 2) {
                                flags[3] &= ~128;
                            } else if (attackResult == 3) {
                                flags[3] &= ~128;
                            }
                        }
                        break;

                    // Types 3 and 4 test every frame on sprite rows 4..6, without the attack
                    // exemption or the hitCounter wait. Only row 6 can hit a player at y 127: rows
                    // 4 and 5 scale to y 110 and 126, whose targets at 121 and 137 are 41 and 25
                    // away from 162.
                    case 3:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                positions[(spriteIndex - 3) * 3][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3][1] * 176 / 120);

                        // Row 3 draws only the base; the upper part appears one row later, which
                        // is why its table starts at spriteIndex 4.
                        if (spriteIndex < 4) {
                            break;
                        }
                        // Upper-part offsets in the 120 grid for each row, lifting it as the row
                        // nears: 0 up on row 4, 10 on row 5 and 16 on row 6.
                        if (spriteIndex == 4) {
                            dx = 4;
                            dy = 0;
                        } else if (spriteIndex == 5) {
                            dx = 3;
                            dy = -10;
                        } else if (spriteIndex == 6) {
                            dx = 1;
                            dy = -16;
                        }
                        drawSprite(type3UpperSprites[spriteIndex - 4],
                                (positions[(spriteIndex - 3) * 3 + 0][0] + dx) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 0][1] + dy) * 176 / 120);

                        if (attackResult == 0) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 0][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 0][1] * 176 / 120, 39, 11, 3);

                            // A type 3 hit also cancels a running attack, unlike types 1 and 2,
                            // which switch to the shorter box while attacking.
                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                attacking = false;
                                attackFrame = 0;
                            }
                        }
                        break;

                    case 4:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3 + 0][0]) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 0][1]) * 176 / 120);

                        if (spriteIndex < 4) {
                            break;
                        }
                        if (spriteIndex == 4) {
                            dx = 4;
                            dy = 0;
                        } else if (spriteIndex == 5) {
                            dx = 3;
                            dy = -10;
                        } else if (spriteIndex == 6) {
                            dx = 1;
                            dy = -16;
                        }
                        drawSprite(type4UpperSprites[spriteIndex - 4],
                                (positions[(spriteIndex - 3) * 3 + 0][0] + dx) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 0][1] + dy) * 176 / 120);

                        if (attackResult == 0) {
                            // Mode 4 uses only the vertical gap from the point; it then picks the
                            // lane from playerX alone (below 49 left, 58..96 middle, 105 and up
                            // right), each only if that lane holds type 4, and records fallingLane
                            // for updateAttack.
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 0][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 0][1] * 176 / 120, 39, 11, 4);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                attacking = false;
                                attackFrame = 0;
                            }
                        }
                        break;

                    case 5:
                        if (spriteIndex < 3) {
                            break;
                        }

                        // Pickup types 5, 6 and 7 draw from type5Sprites, type6Sprites and
                        // type7Sprites (four entries, rows 0..3), shifted 10 right and 10 up from
                        // the lane point.
                        drawSprite(type5Sprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3][1] - 10) * 176 / 120);

                        // checkHit compares box centres with limits 20 and 17. Left row 6 gives x
                        // (9 + 10) * 176 / 120 = 27 and y 91 * 176 / 120 = 133, centre (35, 144),
                        // and the player's centre (playerX + 17, 153) collects for playerX 5..37.
                        // Row 5 gives centre y 126, 27 away, so pickups are only taken on row 6.
                        if (checkHit((positions[(spriteIndex - 3) * 3][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 0][1] - 7) * 176 / 120,
                                16, 22, 5)) {
                            // checkHit has already ended the step and set newStepFlag, so only the
                            // reward is added here.
                            score += 600;
                        }
                        break;

                    case 6:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(type6Sprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3][1] - 10) * 176 / 120);

                        if (checkHit((positions[(spriteIndex - 3) * 3][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3][1] - 7) * 176 / 120,
                                16, 22, 6)) {
                            // Type 6 also grants powerUp, which changes what fire does until four
                            // timer units after the next powered press.
                            score += 1000;
                            powerUp = true;
                        }
                        break;

                    case 7:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(type7Sprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3][1] - 10) * 176 / 120);

                        if (checkHit((positions[(spriteIndex - 3) * 3][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3][1] - 7) * 176 / 120,
                                16, 22, 7)) {
                            score += 700;
                        }
                        break;

                    case 8:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3][0]) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3][1]) * 176 / 120);

                        if (spriteIndex < 4) {
                            break;
                        }

                        // Advances one tick per frame for each type-8 lane from spriteIndex 4.
                        // Patterns hold at most one 8, so it moves once per frame. The table gives
                        // points in the 120 grid for ticks 1..7. Later ticks keep the tick-7
                        // values, since nothing reassigns dx, dy or type8Frame.
                        cycleCounter++;

                        if (cycleCounter == 1) {
                            dx = 36;
                            dy = 72;
                            type8Frame = 0;
                        } else if (cycleCounter == 2) {
                            dx = 37;
                            dy = 67;
                            type8Frame = 0;
                        } else if (cycleCounter == 3) {
                            dx = 41;
                            dy = 57;
                            type8Frame = 2;
                        } else if (cycleCounter == 4) {
                            dx = 47;
                            dy = 54;
                            type8Frame = 1;
                        } else if (cycleCounter == 5) {
                            dx = 53;
                            dy = 57;
                            type8Frame = 2;
                        } else if (cycleCounter == 6) {
                            dx = 64;
                            dy = 65;
                            type8Frame = 1;
                        } else if (cycleCounter == 7) {
                            dx = 68;
                            dy = 88;
                            type8Frame = 2;
                        }

                        // The flying image uses the table point alone, not the lane point, so it
                        // moves independently of the base drawn above.
                        drawSprite(type8Sprites[type8Frame], dx * 176 / 120, dy * 176 / 120);

                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            attackResult = checkCollision((positions[(spriteIndex - 3) * 3 + 0][0]) * 176 / 120,
                                    (positions[(spriteIndex - 3) * 3 + 0][1]) * 176 / 120, 39, 2, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            } else if (attackResult == 0 && bonusPending && playerX < 45) {
                                bonusPending = false;
                                score += 30;
                            }
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3][1] * 176 / 120, 39, 11, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            }
                        }

                        // On row 6 a type 8 lane also pays 700 when the player stands under its
                        // flight target. For the left lane the box x is (9 + 59) * 176 / 120 = 99,
                        // centre 106, so playerX 73..105 collects; type 8 compares x only.
                        if (spriteIndex == 6 && checkHit((positions[(spriteIndex - 3) * 3 + 0][0] + 59) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 0][1] - 14) * 176 / 120, 14, 14, 8)) {
                            score += 700;
                        }
                        break;
                }
                // Middle lane: the same rules at point row * 3 + 1, with the bonus band playerX
                // between 45 and 90. No pattern puts 5, 6 or 7 in the middle lane, so those cases
                // are absent.
                switch (middleType) {
                    case 1:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120);

                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 39, 2, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                break;
                            }

                            if (attackResult == 0 && bonusPending && playerX < 90 && playerX > 45) {
                                bonusPending = false;
                                score += 30;
                                break;
                            }
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 39, 11, 1);
                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                break;
                            }
                        }
                        break;

                    case 2:
                        // Middle type 2 uses height 7 while attacking; that puts the target 12
                        // from the player's point, which is not under 12, so an attack still
                        // avoids it.
                        if (spriteIndex < 4) {
                            break;
                        }
                        drawSprite(type2Sprites[spriteIndex - 4],
                                positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120);

                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 102, 7, 2);

                            if (attackResult == 1 || attackResult == 2) {
                                flags[3] &= ~128;
                                break;
                            } else if (attackResult == 3) {
                                flags[3] &= ~128;
                                break;
                            } else if (attackResult == 0 && bonusPending && playerX > 45) {
                                bonusPending = false;
                                score += 30;
                                break;
                            }

                            break;
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 102, 19, 2);

                            if (attackResult == 1 || attackResult == 2) {
                                flags[3] &= ~128;
                                break;
                            } else if (attackResult == 3) {
                                flags[3] &= ~128;
                                break;
                            }
                        }
                        break;

                    case 3:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120);
                        if (spriteIndex < 4) {
                            break;
                        }
                        if (spriteIndex == 4) {
                            dx = 4;
                            dy = 0;
                        } else if (spriteIndex == 5) {
                            dx = 3;
                            dy = -10;
                        } else if (spriteIndex == 6) {
                            dx = 1;
                            dy = -16;
                        }
                        drawSprite(type3UpperSprites[spriteIndex - 4],
                                (positions[(spriteIndex - 3) * 3 + 1][0] + dx) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 1][1] + dy) * 176 / 120);
                        if (attackResult == 0) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 39, 11, 3);
                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                attacking = false;
                                attackFrame = 0;
                            }
                        }
                        break;

                    case 4:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3 + 1][0]) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 1][1]) * 176 / 120);
                        if (spriteIndex < 4) {
                            break;
                        }
                        // The middle type 4 upper part uses dx 6 on row 4, where the other lanes
                        // use 4.
                        if (spriteIndex == 4) {
                            dx = 6;
                            dy = 0;
                        } else if (spriteIndex == 5) {
                            dx = 3;
                            dy = -10;
                        } else if (spriteIndex == 6) {
                            dx = 1;
                            dy = -16;
                        }
                        drawSprite(type4UpperSprites[spriteIndex - 4],
                                (positions[(spriteIndex - 3) * 3 + 1][0] + dx) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 1][1] + dy) * 176 / 120);
                        if (attackResult == 0) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 39, 11, 4);
                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                attacking = false;
                                attackFrame = 0;
                            }
                        }
                        break;

                    case 8:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120);

                        if (spriteIndex < 4) {
                            break;
                        }

                        cycleCounter++;
                        if (cycleCounter == 1) {
                            dx = 57;
                            dy = 72;
                            type8Frame = 0;
                        } else if (cycleCounter == 2) {
                            dx = 56;
                            dy = 67;
                            type8Frame = 0;
                        } else if (cycleCounter == 3) {
                            dx = 48;
                            dy = 57;
                            type8Frame = 2;
                        } else if (cycleCounter == 4) {
                            dx = 42;
                            dy = 54;
                            type8Frame = 1;
                        } else if (cycleCounter == 5) {
                            dx = 33;
                            dy = 57;
                            type8Frame = 2;
                        } else if (cycleCounter == 6) {
                            dx = 25;
                            dy = 65;
                            type8Frame = 1;
                        } else if (cycleCounter == 7) {
                            dx = 18;
                            dy = 88;
                            type8Frame = 2;
                        }

                        drawSprite(type8Sprites[type8Frame], dx * 176 / 120, dy * 176 / 120);

                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 39, 2, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            } else if (attackResult == 0 && bonusPending && playerX > 45 && playerX < 90) {
                                bonusPending = false;
                                score += 30;
                            }
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 1][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 1][1] * 176 / 120, 39, 11, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            }
                        }

                        // Middle lane type 8 target: (46 - 28) * 176 / 120 = 26, centre 33, so
                        // playerX 5..32 collects the 700.
                        if (spriteIndex == 6 &&
                                checkHit((positions[(spriteIndex - 3) * 3 + 1][0] - 28) * 176 / 120,
                                        (positions[(spriteIndex - 3) * 3 + 1][1] - 14) * 176 / 120, 14, 14,
                                        8)) {
                            score += 700;
                        }
                        break;
                }

                // Right lane: point row * 3 + 2, with the bonus band above 90.
                switch (rightType) {
                    case 1:
                        if (spriteIndex < 3) {
                            break;
                        }

                        drawSprite(baseSprites[spriteIndex - 3],
                                positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120);

                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            attackResult = checkCollision(
                                    positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120,
                                    39, 2, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            } else if (attackResult == 0 && bonusPending && playerX > 90) {
                                bonusPending = false;
                                score += 30;
                            }
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(
                                    positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120,
                                    39, 11, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            }
                        }
                        break;
                    case 3:
                        if (spriteIndex < 3) {
                            break;
                        }
                        drawSprite(baseSprites[spriteIndex - 3],
                                positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120);
                        if (spriteIndex < 4) {
                            break;
                        }
                        if (spriteIndex == 4) {
                            dx = 4;
                            dy = 0;
                        } else if (spriteIndex == 5) {
                            dx = 3;
                            dy = -10;
                        } else if (spriteIndex == 6) {
                            dx = 1;
                            dy = -16;
                        }
                        drawSprite(type3UpperSprites[spriteIndex - 4],
                                (positions[(spriteIndex - 3) * 3 + 2][0] + dx) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] + dy) * 176 / 120);
                        if (attackResult == 0) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120, 39, 11, 3);
                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                attacking = false;
                                attackFrame = 0;
                            }
                        }
                        break;
                    case 4:
                        if (spriteIndex < 3) {
                            break;
                        }
                        drawSprite(baseSprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3 + 2][0]) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1]) * 176 / 120);
                        if (spriteIndex < 4) {
                            break;
                        }
                        if (spriteIndex == 4) {
                            dx = 4;
                            dy = 0;
                        } else if (spriteIndex == 5) {
                            dx = 3;
                            dy = -10;
                        } else if (spriteIndex == 6) {
                            dx = 1;
                            dy = -16;
                        }
                        drawSprite(type4UpperSprites[spriteIndex - 4],
                                (positions[(spriteIndex - 3) * 3 + 2][0] + dx) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] + dy) * 176 / 120);
                        if (attackResult == 0) {
                            attackResult = checkCollision(positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120, 39, 11, 4);
                            if (attackResult != 0) {
                                flags[3] &= ~128;
                                attacking = false;
                                attackFrame = 0;
                            }
                        }
                        break;
                    case 5:
                        if (spriteIndex < 3) {
                            break;
                        }
                        drawSprite(type5Sprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3 + 2][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] - 10) * 176 / 120);
                        if (checkHit((positions[(spriteIndex - 3) * 3 + 2][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] - 7) * 176 / 120, 16, 22, 5)) {
                            score += 600;
                        }
                        break;
                    case 6:
                        if (spriteIndex < 3) {
                            break;
                        }
                        drawSprite(type6Sprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3 + 2][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] - 10) * 176 / 120);
                        if (checkHit((positions[(spriteIndex - 3) * 3 + 2][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] - 7) * 176 / 120, 16, 22, 6)) {
                            score += 1000;
                            powerUp = true;
                        }
                        break;
                    case 7:
                        if (spriteIndex < 3) {
                            break;
                        }
                        drawSprite(type7Sprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3 + 2][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] - 10) * 176 / 120);
                        if (checkHit((positions[(spriteIndex - 3) * 3 + 2][0] + 10) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1] - 7) * 176 / 120, 16, 22, 7)) {
                            score += 700;
                        }
                        break;
                    case 8:
                        if (spriteIndex < 3) {
                            break;
                        }
                        drawSprite(baseSprites[spriteIndex - 3],
                                (positions[(spriteIndex - 3) * 3 + 2][0]) * 176 / 120,
                                (positions[(spriteIndex - 3) * 3 + 2][1]) * 176 / 120);
                        if (spriteIndex < 4) {
                            break;
                        }
                        cycleCounter++;
                        if (cycleCounter == 1) {
                            dx = 78;
                            dy = 72;
                            type8Frame = 0;
                        } else if (cycleCounter == 2) {
                            dx = 77;
                            dy = 67;
                            type8Frame = 0;
                        } else if (cycleCounter == 3) {
                            dx = 69;
                            dy = 57;
                            type8Frame = 2;
                        } else if (cycleCounter == 4) {
                            dx = 63;
                            dy = 54;
                            type8Frame = 1;
                        } else if (cycleCounter == 5) {
                            dx = 54;
                            dy = 57;
                            type8Frame = 2;
                        } else if (cycleCounter == 6) {
                            dx = 46;
                            dy = 65;
                            type8Frame = 1;
                        } else if (cycleCounter == 7) {
                            dx = 39;
                            dy = 88;
                            type8Frame = 2;
                        }

                        drawSprite(type8Sprites[type8Frame], dx * 176 / 120, dy * 176 / 120);
                        if (attackResult == 0 && (attacking || pendingAttack) && hitCounter >= 3) {
                            attackResult = checkCollision(
                                    positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120,
                                    39, 2, 1);
                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            } else if (attackResult == 0 && bonusPending && playerX > 90) {
                                bonusPending = false;
                                score += 30;
                            }
                        } else if (attackResult == 0 && !attacking && hitCounter >= 3) {
                            attackResult = checkCollision(
                                    positions[(spriteIndex - 3) * 3 + 2][0] * 176 / 120,
                                    positions[(spriteIndex - 3) * 3 + 2][1] * 176 / 120,
                                    39, 11, 1);

                            if (attackResult != 0) {
                                flags[3] &= ~128;
                            }
                        }
                        // Right lane type 8 target: (84 - 45) * 176 / 120 = 57, centre 64, so
                        // playerX 31..63 collects the 700.
                        if (spriteIndex == 6 &&
                                checkHit((positions[(spriteIndex - 3) * 3 + 2][0] - 45) * 176 / 120,
                                        (positions[(spriteIndex - 3) * 3 + 2][1] - 14) * 176 / 120, 14,
                                        14, 8)) {
                            score += 700;
                        }
                        break;
                }

                // Row speed from jumpHeight. The post-increment compares the old tickCounter, so a
                // threshold of 7 keeps a row for 9 frames, 6 for 8, 4 for 6, 3 for 5 and 1 for 3.
                // A hit sets jumpHeight to 0, which drops the next rows back to 9 frames each.
                if (jumpHeight <= 3) {
                    if (tickCounter++ > 7) {
                        animFrame++;
                        spriteIndex++;
                        tickCounter = 0;
                    }
                } else if (jumpHeight <= 6) {
                    if (tickCounter++ > 6) {
                        animFrame++;
                        spriteIndex++;
                        tickCounter = 0;
                    }
                } else if (jumpHeight <= 8) {
                    if (tickCounter++ > 4) {
                        animFrame++;
                        spriteIndex++;
                        tickCounter = 0;
                    }
                } else if (jumpHeight <= 11) {
                    if (tickCounter++ > 3) {
                        animFrame++;
                        spriteIndex++;
                        tickCounter = 0;
                    }
                } else {
                    if (tickCounter++ > 1) {
                        spriteIndex++;
                        tickCounter = 0;
                    }
                    animFrame++;
                }
            } else {
                spriteIndex = 0;
                newStepFlag = true;
                step++;
                if (step == maxSteps) {
                    // This is where a normal step reaches maxSteps. screenState 3 starts the clear
                    // screen on the next paint, and paused and saveStateFlag are put back to their
                    // play-start values.
                    screenState = 3;
                    paused = false;
                    saveStateFlag = true;
                }
            }
        }

        /**
         * Reads the key bits and curve drift to move the player, then draws the player in its
         * current pose. While attackResult is set it instead holds jumpHeight at 0 and lets
         * updateAttack move and draw the player.
         */
        public void updatePlayer() {
            if (playerX <= 5) {
                playerX = 5;
            } else if (playerX >= 134) {
                playerX = 134;
            }

            // Ends the powered state four timer units after the powered press: a press at timer 90
            // stores 90, and at timer 86 the difference reaches 4. A hit ends it at once.
            // Resetting lastTimer to 0 keeps 0 - timer negative while timer is positive.
            if (attackResult > 0 || (lastTimer - timer) >= 4) {
                powerUp = false;
                pendingAttack = false;
                lastTimer = 0;
            }

            if (attackResult == 0) {
                // Curve segments drift the player 4 per frame in the scroll direction, and the
                // drift stops near the edges, at 134 and 10.
                if (scrollRight == 1 && playerX < 134) {
                    playerX += 4;
                }
                if (scrollLeft == 1 && playerX > 10) {
                    playerX -= 4;
                }
                // Left and right bits stay set while the key is held, since only keyReleased
                // clears them, so holding moves 8 per frame, about 40 pixels a second at 200 ms a
                // frame.
                if ((flags[3] & 0x08) != 0) {
                    playerX -= 8;
                }
                if ((flags[3] & 0x10) != 0) {
                    playerX += 8;
                }
                // Without powerUp, fire starts a five-frame attack only if canAttack is set.
                // canAttack is set again on the first plain frame after the previous attack.
                if ((flags[3] & 0x80) != 0 && !powerUp) {
                    if (!attacking && canAttack) {
                        canAttack = false;
                        attacking = true;
                    }
                }
                // With powerUp, each fire press restarts the powered pose and its four-unit window
                // and blocks canAttack until a plain walking frame.
                if ((flags[3] & 0x80) != 0 && powerUp) {
                    lastTimer = timer;
                    pendingAttack = true;
                    canAttack = false;
                }
                // Down takes 4 from jumpHeight when it is at least 2. With autoRefill set, 3
                // becomes -1 here, then 0 from the refill, then 1 from the zero check below, all
                // in one frame.
                if ((flags[3] & 0x40) != 0 && jumpHeight >= 2) {
                    jumpHeight -= 4;
                }
                // Up adds 2 per frame only while autoRefill is off, stopping once jumpHeight is
                // above 11, so the highest it reaches this way is 13.
                if ((flags[3] & 0x20) != 0 && !autoRefill && jumpHeight <= 11) {
                    jumpHeight += 2;
                }

                // The attack lasts five frames, alternating images 27 and 26 drawn 13 higher. The
                // fire bit is cleared on every attack frame, so a repeated press cannot queue
                // another attack.
                if (attacking) {
                    if (attackFrame < 1) {
                        drawSprite(27, playerX, playerY - 13);
                        attackFrame++;
                    } else if (attackFrame < 2) {
                        drawSprite(26, playerX, playerY - 13);
                        attackFrame++;
                    } else if (attackFrame < 3) {
                        drawSprite(27, playerX, playerY - 13);
                        attackFrame++;
                    } else if (attackFrame < 4) {
                        drawSprite(26, playerX, playerY - 13);
                        attackFrame++;
                    } else if (attackFrame < 5) {
                        drawSprite(27, playerX, playerY - 13);
                        attackFrame++;
                    }

                    if (attackFrame >= 5) {
                        attackFrame = 0;
                        attacking = false;

                    }
                    flags[3] &= ~128;
                } else if (pendingAttack && (lastTimer - timer) < 8) {
                    flags[3] &= ~128;
                    // Alternates two poses by blinkFrame parity, with image 38 drawn 3 pixels
                    // lower in the second pose.
                    if (blinkFrame % 2 == 0) {
                        drawSprite(26, playerX, playerY - 10);
                        drawSprite(38, playerX + 11, playerY - 16);
                    } else {
                        drawSprite(27, playerX, playerY - 10);
                        drawSprite(38, playerX + 11, playerY - 13);
                    }
                    blinkFrame++;
                } else {
                    canAttack = true;
                    // Twelve-frame walk cycle, image 24 for the first six and 25 for the next six.
                    // With powerUp, image 37 is drawn beside the player, shifting from 11 to 5
                    // across the halves.
                    if (animCounter < 6) {
                        drawSprite(24, playerX, playerY);
                        if (powerUp) {
                            drawSprite(37, playerX + 11, playerY - 5);
                        }
                        animCounter++;
                    } else if (animCounter < 12) {
                        animCounter++;
                        drawSprite(25, playerX, playerY);
                        if (powerUp) {
                            drawSprite(37, playerX + 5, playerY - 5);
                        }
                        if (animCounter >= 12) {
                            animCounter = 0;
                        }
                    }
                }

                // The refill climbs one per frame to 11 and then jumps to 14: from 1 it takes 10
                // frames to reach 11 and one more for 14, the value that gives the fastest rows.
                if (autoRefill) {
                    if (jumpHeight < 11) {
                        jumpHeight++;

                    } else {
                        jumpHeight = 14;
                    }
                }
                // Lifts a 0 to 1, so the gauge and the row speed never stay at the value a hit
                // leaves once play resumes.
                if (jumpHeight == 0) {
                    jumpHeight++;
                }

            } else {
                // During a hit, jumpHeight is held at 0 and no movement keys are read;
                // updateAttack alone moves and draws the player.
                jumpHeight = 0;
                updateAttack();
            }
        }

        /**
         * Ends play when the timer runs out: screenState 4 starts the time-up screen on the next
         * paint, and the pause command is removed so it cannot be chosen there. Clearing bonusFlag
         * at 10 units is separate from that test.
         */
        public void checkTimeUp() {
            if (timer == 10 && bonusFlag) {
                bonusFlag = false;
            }
            if (step < 50 && timer <= 0) {
                screenState = 4;
                removeCommand(commands[0]);
            }
        }

        /**
         * Plays out a hit over several frames, chosen by attackResult. Each case first runs two
         * frames (attackStep 0 and 1), then a longer run of sub-steps; the last one clears
         * attackResult, counts the step as done and sets newStepFlag, so the next paint draws a
         * fresh pattern. While attackResult stays nonzero, drawObstacles keeps the obstacles
         * frozen.
         */
        public void updateAttack() {
            switch (attackResult) {
                case 1:
                    // Result 1 pushes the player right. The two opening frames move 8 then 4 and
                    // set jumpHeight to 0; the six later frames move 4, 4, 4, 4, 3 and 4, each
                    // skipped if it would reach 161, or 110 for the 3. From playerX 40 the player
                    // ends at 40 + 12 + 23 = 75 after eight frames.
                    if (attackStep < 2) {
                        if (attackSubStep == 0) {
                            if (playerX + 8 < 161) {
                                playerX += 8;
                            }
                            drawSprite(32, playerX, playerY - 7);
                            attackSubStep = 1;
                            attackStep++;
                        } else {
                            if (attackSubStep == 1) {
                                if (playerX + 4 < 161) {
                                    playerX += 4;
                                }
                                drawSprite(32, playerX, playerY);
                                attackSubStep = 0;
                            }
                            attackStep++;
                            jumpHeight = 0;
                        }
                    } else {
                        if (attackSubStep == 0) {
                            if (playerX + 4 < 161) {
                                playerX += 4;
                            }
                            drawSprite(32, playerX, playerY - 4);
                            attackSubStep = 1;
                        } else if (attackSubStep == 1) {
                            if (playerX + 4 < 161) {
                                playerX += 4;
                            }
                            drawSprite(32, playerX, playerY);
                            attackSubStep = 2;
                        } else if (attackSubStep == 2) {
                            if (playerX + 4 < 161) {
                                playerX += 4;
                            }
                            drawSprite(32, playerX, playerY - 2);
                            attackSubStep = 3;
                        } else if (attackSubStep == 3) {
                            if (playerX + 4 < 161) {
                                playerX += 4;
                            }
                            drawSprite(32, playerX, playerY);
                            attackSubStep = 4;
                        } else if (attackSubStep == 4) {
                            if (playerX + 3 < 110) {
                                playerX += 3;
                            }
                            drawSprite(32, playerX, playerY - 1);
                            attackSubStep = 5;
                        } else if (attackSubStep == 5) {
                            if (playerX + 4 < 161) {
                                playerX += 4;
                            }
                            drawSprite(32, playerX, playerY);
                            attackSubStep = 0;
                            attackStep = 0;
                            attackResult = 0;
                            newStepFlag = true;
                            step++;
                        }
                    }
                    break;
                // Result 2 mirrors result 1 to the left: 8 and 4 in the opening frames, then six
                // moves of 4, each skipped if it would bring playerX to 14 or below.
                case 2:
                    if (attackStep < 2) {
                        if (attackSubStep == 0) {
                            if (playerX - 8 > 14) {
                                playerX -= 8;
                            }
                            drawSprite(33, playerX, playerY - 7);
                            attackSubStep = 1;
                            attackStep++;
                        } else {
                            if (attackSubStep == 1) {
                                if (playerX - 4 > 14) {
                                    playerX -= 4;
                                }
                                drawSprite(33, playerX, playerY);
                                attackSubStep = 0;
                            }
                            attackStep++;
                            jumpHeight = 0;
                        }
                    } else {
                        if (attackSubStep == 0) {
                            if (playerX - 4 > 14) {
                                playerX -= 4;
                            }
                            drawSprite(33, playerX, playerY - 4);
                            attackSubStep = 1;
                        } else if (attackSubStep == 1) {
                            if (playerX - 4 > 14) {
                                playerX -= 4;
                            }
                            drawSprite(33, playerX, playerY);
                            attackSubStep = 2;
                        } else if (attackSubStep == 2) {
                            if (playerX - 4 > 14) {
                                playerX -= 4;
                            }
                            drawSprite(33, playerX, playerY - 2);
                            attackSubStep = 3;
                        } else if (attackSubStep == 3) {
                            if (playerX - 4 > 14) {
                                playerX -= 4;
                            }
                            drawSprite(33, playerX, playerY);
                            attackSubStep = 4;
                        } else if (attackSubStep == 4) {
                            if (playerX - 4 > 14) {
                                playerX -= 4;
                            }
                            drawSprite(33, playerX, playerY - 1);
                            attackSubStep = 5;
                        } else if (attackSubStep == 5) {
                            if (playerX - 4 > 14) {
                                playerX -= 4;
                            }
                            drawSprite(33, playerX, playerY);
                            attackSubStep = 0;
                            attackStep = 0;
                            attackResult = 0;
                            newStepFlag = true;
                            step++;
                        }
                    }
                    break;
                // Result 3 keeps playerX and alternates images 29 and 28, four pixels above and
                // below the player, drawing them 2 and then 5 to the left in the later frames; six
                // frames in all.
                case 3:
                    if (attackStep < 2) {
                        if (attackSubStep == 0) {
                            drawSprite(29, playerX, playerY - 4);
                            attackSubStep = 1;
                            attackStep++;
                        } else {
                            if (attackSubStep == 1) {
                                drawSprite(28, playerX, playerY + 4);
                                attackSubStep = 0;
                            }
                            jumpHeight = 0;
                            attackStep++;
                        }
                    } else {
                        if (attackSubStep == 0) {
                            drawSprite(29, playerX - 2, playerY - 4);
                            attackSubStep = 1;
                        } else if (attackSubStep == 1) {
                            drawSprite(28, playerX - 2, playerY + 4);
                            attackSubStep = 2;
                        } else if (attackSubStep == 2) {
                            drawSprite(29, playerX - 5, playerY - 4);
                            attackSubStep = 3;
                        } else if (attackSubStep == 3) {
                            drawSprite(28, playerX - 5, playerY + 4);
                            attackSubStep = 0;
                            attackStep = 0;
                            attackResult = 0;
                            newStepFlag = true;
                            step++;
                        }
                    }
                    break;
                // Result 4 draws the fallen upper part (image 41, plus image 56 on alternate
                // frames) at the row-6 point of the lane fallingLane names; eight frames, after
                // which fallingLane is cleared so no lane hides its upper part any more.
                case 4:
                    if (attackStep < 2) {
                        if (attackSubStep == 0) {
                            if (fallingLane == 1) {
                                drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 2) {
                                drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 3) {
                                drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                            }
                            attackSubStep = 1;
                            attackStep++;
                        } else {
                            if (attackSubStep == 1) {
                                if (fallingLane == 1) {
                                    drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                                    drawSprite(56, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 14) * 176 / 120);
                                }
                                if (fallingLane == 2) {
                                    drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                                    drawSprite(56, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 14) * 176 / 120);
                                }
                                if (fallingLane == 3) {
                                    drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                                    drawSprite(56, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 14) * 176 / 120);
                                }
                                attackSubStep = 0;
                            }
                            attackStep++;
                            jumpHeight = 0;
                        }
                    } else {
                        if (attackSubStep == 0) {
                            if (fallingLane == 1) {
                                drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 2) {
                                drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 3) {
                                drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                            }
                            attackSubStep = 1;
                        } else if (attackSubStep == 1) {
                            if (fallingLane == 1) {
                                drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 14) * 176 / 120);
                            }
                            if (fallingLane == 2) {
                                drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 14) * 176 / 120);
                            }
                            if (fallingLane == 3) {
                                drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 14) * 176 / 120);
                            }
                            attackSubStep = 2;
                        } else if (attackSubStep == 2) {
                            if (fallingLane == 1) {
                                drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 2) {
                                drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 3) {
                                drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                            }
                            attackSubStep = 3;
                        } else if (attackSubStep == 3) {
                            if (fallingLane == 1) {
                                drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 14) * 176 / 120);
                            }
                            if (fallingLane == 2) {
                                drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 14) * 176 / 120);
                            }
                            if (fallingLane == 3) {
                                drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 14) * 176 / 120);
                            }
                            attackSubStep = 4;
                        } else if (attackSubStep == 4) {
                            if (fallingLane == 1) {
                                drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 2) {
                                drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                            }
                            if (fallingLane == 3) {
                                drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                            }
                            attackSubStep = 5;
                        } else if (attackSubStep == 5) {
                            if (fallingLane == 1) {
                                drawSprite(41, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[9][0] - 2) * 176 / 120, (positions[9][1] - 14) * 176 / 120);
                            }
                            if (fallingLane == 2) {
                                drawSprite(41, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[10][0] - 2) * 176 / 120, (positions[10][1] - 14) * 176 / 120);
                            }
                            if (fallingLane == 3) {
                                drawSprite(41, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 16) * 176 / 120);
                                drawSprite(56, (positions[11][0] - 2) * 176 / 120, (positions[11][1] - 14) * 176 / 120);
                            }
                            attackSubStep = 0;
                            attackStep = 0;
                            attackResult = 0;
                            fallingLane = 0;
                            step++;
                            newStepFlag = true;
                        }
                    }
                    break;
            }
        }

        /**
         * Draws timer as three digit images at x 143, 152 and 161: 115 draws images 1, 1 and 5.
         * Stage timers start at 200 or less, so three digits suffice.
         */
        public void drawTimer() {
            int remainder = timer % 100;
            drawSprite(timer / 100, 143, 4);
            drawSprite(remainder / 10, 152, 4);
            drawSprite(remainder % 10, 161, 4);
        }

        /**
         * Shows image 68 two steps before the end and image 69 on the last step; updatePattern
         * empties the lanes for those same two steps.
         */
        public void drawStageMessage() {
            if (step == maxSteps - 2) {
                drawSprite(68, 82, 67);
            } else if (step == maxSteps - 1) {
                drawSprite(69, 79, 67);
            }
        }

        // Walks the player up to the goal, then shows the closing frames.
        public void drawStageClear() {
            // Walks the player up 3 per frame; from playerY 127 it takes 12 frames to drop below
            // 93 (127 - 36 = 91). Then reachedGoal is set, image 30 shows for 8 frames
            // (closeCounter 0..7) and image 31 after that.
            if (playerY >= 93) {
                if (bounceFrame % 2 == 1) {
                    drawSprite(24, 79, playerY);
                } else {
                    drawSprite(25, 79, playerY);
                }
                playerY -= 3;
                bounceFrame++;
            } else {
                reachedGoal = true;
            }
            if (reachedGoal) {
                if (closeCounter <= 7) {
                    drawSprite(30, 79, 89);
                    closeCounter++;
                } else {
                    drawSprite(31, 82, 88);
                }
            }
        }

        /**
         * Pickup test used by drawObstacles: it compares the centre of a width-by-height box at x,
         * y with the player's centre (playerX + 17, playerY + 26). Types 5..7 need both gaps small
         * and type 8 compares x only. A hit also ends the step, so the caller only adds the score.
         */
        public boolean checkHit(int x, int y, int width, int height, int type) {
            int targetCenterX = x + width / 2;
            int targetCenterY = y + height / 2;

            int playerCenterX = playerX + 17;
            int playerCenterY = playerY + 26;

            int diffX = playerCenterX - targetCenterX;
            int diffY = playerCenterY - targetCenterY;

            switch (type) {
                case 5:
                case 6:
                case 7:
                    if (Math.abs(diffX) < 20 && Math.abs(diffY) < 17) {
                        attackResult = 0;
                        newStepFlag = true;
                        step++;
                        return true;
                    }
                    break;

                // Type 8 ignores height, so on the caller's row-6 frame it collects whenever the
                // player stands under the target, whatever the vertical gap.
                case 8:
                    if (Math.abs(diffX) < 17) {
                        attackResult = 0;
                        newStepFlag = true;
                        step++;
                        return true;
                    }
                    break;
            }

            return false;
        }

        /**
         * Prepares the current stage: its timer, step count and backdrop come from the switch,
         * then the player, counters and key bits return to their start values. Stage 1 has no
         * case, so it keeps the timer and maxSteps already set; resetGame and the constructor give
         * it 120 and 26. It also saves score / 10 when that is at least highScore, so a new best
         * is stored at each stage change, at time up and on leaving.
         */
        public void resetStage() {
            switch (stage) {
                case 2:
                    timer = 115;
                    maxSteps = 26;
                    bgSprite = 0;
                    break;
                case 3:
                    timer = 100;
                    maxSteps = 20;
                    bgSprite = 79;
                    break;
                case 4:
                    timer = 115;
                    maxSteps = 26;
                    bgSprite = 78;
                    break;
                case 5:
                    timer = 115;
                    maxSteps = 26;
                    bgSprite = 0;
                    break;
                case 6:
                    timer = 75;
                    maxSteps = 15;
                    bgSprite = 0;
                    break;
                case 7:
                    bgSprite = 79;
                    timer = 200;
                    maxSteps = 46;
                    break;
                case 8:
                    bgSprite = 78;
                    timer = 115;
                    maxSteps = 26;
                    break;
                case 9:
                    bgSprite = 79;
                    timer = 115;
                    maxSteps = 26;
                    break;
                case 10:
                    bgSprite = 78;
                    timer = 90;
                    maxSteps = 20;
                    break;
            }
            // playerX 76 with playerY 127 is the play position, and the row-6 collision distances
            // worked out above all depend on playerY 127.
            playerX = 76;
            playerY = 127;
            unusedByteA = 0;
            jumpHeight = 1;
            attackStep = 0;
            attackResult = 0;
            step = 0;
            // yPos 50 and phase 114 rearm the clear-screen rise and the play start, so the next
            // stage's first play frame restarts its tune and re-adds the pause command.
            yPos = 50;
            phase = 114;
            closeCounter = 0;
            bounceFrame = 1;
            reachedGoal = false;
            // Drops all held key bits, so nothing pressed on the previous screen carries into the
            // new stage.
            flags[3] &= ~128;
            flags[3] &= ~32;
            flags[3] &= ~64;
            flags[3] &= ~8;
            flags[3] &= ~16;
            currentPattern[0] = 0;
            currentPattern[1] = 0;
            currentPattern[2] = 0;
            leftType = 0;
            middleType = 0;
            rightType = 0;
            spriteIndex = 0;
            powerUp = false;
            pendingAttack = false;
            // newStepFlag makes the first play frame pick a pattern, since currentPattern was just
            // blanked.
            newStepFlag = true;
            resetFlag = true;
            bonusFlag = true;
            attacking = false;
            attackFrame = 0;
            paused = false;
            saveStateFlag = true;
            animFrame = 0;
            unusedShort = 0;
            // highScore is kept in the same unit as the record, score / 10, because the record
            // holds only two bytes.
            if (score / 10 >= highScore) {
                accessScore(false, score / 10, 1);
            }
        }

        /**
         * Maps step to the road shape for the current stage: skyFlag 1 for straight segments,
         * scrollRight or scrollLeft 1 for curves. Later straight segments also reset scrollOffset
         * to 0, and the early returns leave it alone during a curve so scrolling continues
         * smoothly. Example for stage 2: steps 0..10 straight, 11..13 right, 14..17 straight,
         * 18..21 left, then straight to the end.
         */
        public void updateStageFlags() {
            switch (stage) {
                // Stage 1: straight to step 5, a right curve for steps 6..14, straight after that.
                case 1:
                    if (step <= 5) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 15) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 2:
                    if (step <= 10) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 14) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 18) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 22) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 3:
                    if (step <= 5) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 10) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    if (step < 13) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 16) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 4:
                    if (step <= 6) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 12) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    if (step < 16) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 22) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 5:
                    if (step <= 5) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 13) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 18) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 23) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 6:
                    if (step <= 4) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 10) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                // Stage 7, the longest at 46 steps: straight to 12, right for 13..17, straight for
                // 18..21, left for 22..25, straight for 26..29, left for 30..37, then straight.
                case 7:
                    if (step <= 12) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 18) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 22) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 26) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    if (step < 30) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 38) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 8:
                    if (step <= 4) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 8) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    if (step < 18) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 23) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 9:
                    if (step <= 10) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 14) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 20) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        scrollOffset = 0;
                        return;
                    }
                    if (step < 23) {
                        skyFlag = 0;
                        scrollLeft = 1;
                        scrollRight = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
                case 10:
                    if (step <= 10) {
                        skyFlag = 1;
                        scrollRight = 0;
                        scrollLeft = 0;
                        return;
                    }
                    if (step < 16) {
                        skyFlag = 0;
                        scrollRight = 1;
                        scrollLeft = 0;
                        return;
                    }
                    skyFlag = 1;
                    scrollRight = 0;
                    scrollLeft = 0;
                    scrollOffset = 0;
                    break;
            }
        }

        /**
         * Runs every play frame, before drawBlocks. On a new step it picks a random pattern,
         * copies it into currentPattern and resets the per-step counters. Stages 1..4 draw from
         * all 39 entries, stages 5..10 only from the first 23, leaving out the paired type 3 and 4
         * entries and those after them.
         */
        public void updatePattern() {
            if (newStepFlag) {
                if (stage <= 4) {
                    patternIndex = Math.abs(random.nextInt()) % 39;
                } else {
                    patternIndex = Math.abs(random.nextInt()) % 23;
                }
                for (byte i = 0; i < 3; i++) {
                    currentPattern[i] = patterns[patternIndex][i];
                }
                // A second place where play ends at maxSteps: updateAttack and checkHit increase
                // step without testing it, so this catches a last step ended by a hit or a pickup.
                if (step == maxSteps) {
                    screenState = 3;
                }
                newStepFlag = false;
                // Resetting cycleCounter and hitCounter here restarts the type 8 flight table and
                // the row-6 wait for each step.
                cycleCounter = 0;
                hitCounter = 0;
                // bonusPending rearms the 30-point bonus once per step.
                bonusPending = true;
                spriteIndex = 0;
                attackStep = 0;
                attackSubStep = 0;
            }
            // For the last two steps the lanes are blanked every frame, after any new pick above,
            // so only the end messages and empty rows show.
            if (maxSteps - step <= 2) {
                for (byte i = 0; i < 3; i++) {
                    currentPattern[i] = 0;
                }
            }
        }

        /**
         * Obstacle test: the target point is the bottom centre of a width-by-height box (x + width
         * / 2, y + height), compared with the player's point (playerX + 17, playerY + 35). Modes 1
         * and 3 return 1 when the player is to the right and 2 when left or level; mode 2 adds 3
         * for a centred hit; mode 4 picks a lane from playerX and returns 4. Returns 0 for no hit.
         */
        public byte checkCollision(int targetX, int targetY, int width, int height, int mode) {
            int centerX = targetX + width / 2;
            int centerY = targetY + height;
            int playerCenterX = playerX + 17;
            int playerCenterY = playerY + 35;
            int diffX = playerCenterX - centerX;
            int diffY = playerCenterY - centerY;

            switch (mode) {
                case 1:
                case 3:
                    if (Math.abs(diffY) < 10 && Math.abs(diffX) <= 19) {
                        return (byte) (diffX > 0 ? 1 : 2);
                    }
                    break;
                case 2:
                    if (Math.abs(diffY) < 12 && Math.abs(diffX) <= 51) {
                        // Example: a target centred at 64 and playerX 40 give diffX 40 + 17 - 64 =
                        // -7, between the two limits, so 3.
                        if (diffX <= -29) {
                            return 2;
                        }
                        if (diffX >= 29) {
                            return 1;
                        }
                        return 3;
                    }
                    break;
                case 4:
                    if (Math.abs(diffY) < 13) {
                        // The lane bands leave gaps at playerX 49..57 and 97..104, where no type 4
                        // hit is reported even if a type 4 lane is present.
                        if (playerX < 49 && leftType == 4) {
                            fallingLane = 1;
                            return 4;
                        }
                        if (playerX >= 58 && playerX <= 96 && middleType == 4) {
                            fallingLane = 2;
                            return 4;
                        }
                        if (playerX >= 105 && rightType == 4) {
                            fallingLane = 3;
                            return 4;
                        }
                    }
                    break;
            }
            return 0;
        }

        /**
         * Snapshots the moving parts of play the first time it runs after saveStateFlag is set,
         * then puts them back on every call, so repeated calls hold the player, timer, row and
         * animation at the snapshot. Key bits are dropped on each call so nothing held is replayed
         * afterwards.
         */
        public void saveRestoreState() {
            if (saveStateFlag) {
                savedSpriteIndex = spriteIndex;
                savedJumpHeight = jumpHeight;
                savedAttackFrame = attackFrame;
                savedBlinkFrame = blinkFrame;
                savedTimer = timer;
                savedAnimCounter = animCounter;
                savedAttackSubStep = attackSubStep;
                savedAnimFrame = animFrame;
                savedScrollOffset = scrollOffset;
                savedX = playerX;
                savedY = playerY;
                savedStep = step;
                savedTickCounter = tickCounter;
                saveStateFlag = false;
            }
            spriteIndex = savedSpriteIndex;
            jumpHeight = savedJumpHeight;
            attackFrame = savedAttackFrame;
            blinkFrame = savedBlinkFrame;
            timer = savedTimer;
            animCounter = savedAnimCounter;
            attackSubStep = savedAttackSubStep;
            animFrame = savedAnimFrame;
            scrollOffset = savedScrollOffset;
            playerX = savedX;
            playerY = savedY;
            step = savedStep;
            tickCounter = savedTickCounter;
            flags[3] &= ~128;
            flags[3] &= ~32;
            flags[3] &= ~64;
            flags[3] &= ~8;
            flags[3] &= ~16;
        }

        /**
         * Returns to the title menu with the stage 1 values. phase 111 skips the loading sequence,
         * which only runs while loading is set.
         */
        public void resetGame() {
            stage = 1;
            maxSteps = 26;
            screenState = 0;
            phase = 111;
            timer = 120;
            bgSprite = 78;
            playerX = 76;
            playerY = 127;
            score = 0;
            unusedShort = 0;
        }

        /**
         * Copies the pattern into the lane types for this frame, then draws the faint lines that
         * come before the sprites drawn by drawObstacles. Types 1, 3, 4 and 8 get lines for
         * spriteIndex 0..2, type 2 a darker two-line shape up to spriteIndex 3. Types 5..7 get
         * none.
         */
        public void drawBlocks() {
            leftType = currentPattern[0];
            middleType = currentPattern[1];
            rightType = currentPattern[2];

            // Each lane's lines move outward and widen with spriteIndex: the left lane starts at x
            // 74 and reaches x 55 on row 3 for type 2.
            switch (leftType) {
                case 2:
                    if (spriteIndex == 0) {
                        graphics.setColor(190, 212, 221);
                        graphics.fillRect(offsetX + 74, offsetY + 83, 5, 1);
                    }
                    if (spriteIndex == 1) {
                        graphics.setColor(149, 185, 201);
                        graphics.fillRect(offsetX + 70, offsetY + 89, 8, 1);
                    }
                    if (spriteIndex == 2) {
                        graphics.setColor(77, 122, 152);
                        graphics.fillRect(offsetX + 66, offsetY + 95, 13, 1);
                        graphics.fillRect(offsetX + 64, offsetY + 95 + 1, 16, 1);
                    }
                    if (spriteIndex == 3) {
                        graphics.setColor(50, 102, 137);
                        graphics.fillRect(offsetX + 57, offsetY + 105, 24, 1);
                        graphics.fillRect(offsetX + 55, offsetY + 105 + 1, 27, 1);
                    }
                    break;
                case 1:
                case 3:
                case 4:
                case 8:
                    if (spriteIndex == 0) {
                        graphics.setColor(190, 212, 221);
                        graphics.fillRect(offsetX + 74, offsetY + 83, 5, 1);
                    }
                    if (spriteIndex == 1) {
                        graphics.setColor(149, 185, 201);
                        graphics.fillRect(offsetX + 70, offsetY + 89, 8, 1);
                    }
                    if (spriteIndex == 2) {
                        graphics.setColor(113, 163, 186);
                        graphics.fillRect(offsetX + 66, offsetY + 95, 8, 1);
                        graphics.setColor(127, 185, 219);
                        graphics.fillRect(offsetX + 64, offsetY + 95 + 1, 11, 1);
                        graphics.setColor(145, 205, 240);
                        graphics.fillRect(offsetX + 66, offsetY + 95 + 1, 7, 1);
                    }
                    break;
            }

            switch (middleType) {
                case 2:
                    if (spriteIndex == 0) {
                        graphics.setColor(190, 212, 221);
                        graphics.fillRect(offsetX + 85, offsetY + 83, 5, 1);
                    }
                    if (spriteIndex == 1) {
                        graphics.setColor(149, 185, 201);
                        graphics.fillRect(offsetX + 83, offsetY + 89, 8, 1);
                    }
                    if (spriteIndex == 2) {
                        graphics.setColor(77, 122, 152);
                        graphics.fillRect(offsetX + 83, offsetY + 95, 13, 1);
                        graphics.fillRect(offsetX + 82, offsetY + 95 + 1, 16, 1);
                    }
                    if (spriteIndex == 3) {
                        graphics.setColor(50, 102, 137);
                        graphics.fillRect(offsetX + 80, offsetY + 105, 24, 1);
                        graphics.fillRect(offsetX + 79, offsetY + 105 + 1, 27, 1);
                    }
                    break;
                case 1:
                case 3:
                case 4:
                case 8:
                    if (spriteIndex == 0) {
                        graphics.setColor(190, 212, 221);
                        graphics.fillRect(offsetX + 85, offsetY + 83, 5, 1);
                    }
                    if (spriteIndex == 1) {
                        graphics.setColor(149, 185, 201);
                        graphics.fillRect(offsetX + 83, offsetY + 89, 8, 1);
                    }
                    if (spriteIndex == 2) {
                        graphics.setColor(113, 163, 186);
                        graphics.fillRect(offsetX + 83, offsetY + 95, 8, 1);
                        graphics.setColor(127, 185, 219);
                        graphics.fillRect(offsetX + 82, offsetY + 95 + 1, 11, 1);
                        graphics.setColor(145, 205, 240);
                        graphics.fillRect(offsetX + 83, offsetY + 95 + 1, 8, 1);
                    }
                    break;
            }

            // The right lane has no type 2 lines, matching the absence of type 2 there in patterns
            // and drawObstacles.
            switch (rightType) {
                case 1:
                case 3:
                case 4:
                case 8:
                    if (spriteIndex == 0) {
                        graphics.setColor(190, 212, 221);
                        graphics.fillRect(offsetX + 95, offsetY + 83, 5, 1);
                    }
                    if (spriteIndex == 1) {
                        graphics.setColor(149, 185, 201);
                        graphics.fillRect(offsetX + 96, offsetY + 89, 8, 1);
                    }
                    if (spriteIndex == 2) {
                        graphics.setColor(113, 163, 186);
                        graphics.fillRect(offsetX + 99, offsetY + 95, 8, 1);
                        graphics.setColor(127, 185, 219);
                        graphics.fillRect(offsetX + 98, offsetY + 95 + 1, 11, 1);
                        graphics.setColor(145, 205, 240);
                        graphics.fillRect(offsetX + 101, offsetY + 95 + 1, 7, 1);
                    }
                    break;
            }
        }

        /**
         * Loads one third of the 91 images per call: group 0 is 0..29, group 1 30..59 and group 2
         * 60..90, with slots already filled skipped. The loading phases call it with 0, 1 and 2 on
         * separate frames, so the bar redraws between groups.
         */
        public void preloadImages(int group) {
            if (group == 0) {
                for (int i = 0; i < 30; i++) {
                    if (sprites[i] == null) {
                        loadImage(i);
                    }
                }
            } else if (group == 1) {
                for (int i = 30; i < 60; i++) {
                    if (sprites[i] == null) {
                        loadImage(i);
                    }
                }
            } else if (group == 2) {
                for (int i = 60; i < 91; i++) {
                    if (sprites[i] == null) {
                        loadImage(i);
                    }
                }
            }
        }

        /**
         * Reads or writes a 16-bit value in record slot slot. Writing stores the low byte then the
         * high byte: 1234 becomes 0xD2, 0x04. Reading rebuilds it the same way and maps 65535, two
         * 0xFF bytes, to -1. If the read gives no record, indexing the null array throws, the
         * catch prints a message and the passed-in value, 0 at both read call sites, is returned.
         */
        public int accessScore(boolean read, int value, int slot) {
            try {
                if (read) {
                    byte[] data = readRecord(slot);
                    // The masks undo sign extension: byte 0xD2 reads as -46, and & 0xFF brings it
                    // back to 210.
                    value = (data[0] & 0xFF) | ((data[1] << 8) & 0xFF00);
                    if (value == 65535) {
                        value = -1;
                    }

                } else {
                    byte[] bytes = new byte[2];
                    bytes[0] = (byte) (value & 0xFF);
                    bytes[1] = (byte) ((value >> 8) & 0xFF);
                    writeRecord(bytes, 2, slot);
                }
            } catch (Exception e) {
                System.out.println("Fail accessPad!");
            }
            return value;
        }

        /**
         * Opens the store, creating it if needed, and when it is empty adds a first record so that
         * record ID 1 exists; setRecord then overwrites the given slot. Returns false if any step
         * or the close throws.
         */
        private final boolean writeRecord(byte[] data, int length, int slot) {
            RecordStore store = null;
            boolean success = true;

            try {
                RecordStore.listRecordStores();
                store = RecordStore.openRecordStore("Nanji", true);

                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, length);
                }

                store.setRecord(slot, data, 0, length);
            } catch (Exception e) {
                success = false;
                System.out.println("Write Error1");
                System.out.println(e.toString());
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    success = false;
                }
            }

            return success;
        }

        /**
         * Returns the bytes stored in slot, or null when the store cannot be opened or the slot
         * does not exist; errors are swallowed, so callers must handle null.
         */
        private final byte[] readRecord(int slot) {
            byte[] result = null;
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("Nanji", true);
                result = store.getRecord(slot);
            } catch (Exception e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
            }

            return result;
        }

        /**
         * Draws a non-negative number as digit images 9 pixels apart, starting 9 above y. Digits
         * are collected least significant first and drawn from the end: 305 fills [5, 0, 3] and
         * draws 3, 0 and 5 at x, x + 9 and x + 18.
         */
        private void drawNumber(int number, int x, int y) {
            int digitCount = 0;
            int[] digits = new int[8];
            y -= 9;
            for (; number >= 10; number /= 10) {
                digits[digitCount++] = 0 + number % 10;
            }
            digits[digitCount] = 0 + number;
            for (int i = digitCount; i >= 0; i--) {
                drawSprite(digits[i], x, y);
                x += 9;
            }

        }

        /**
         * Sets the state for the loading screen (phase 95, loading true) and the stage 1 defaults,
         * builds the lookup tables and centres the 176 square using the splash canvas size. With a
         * 240 by 320 splash canvas, offsetX is 32 and offsetY 72; a smaller side gets 0.
         */
        public GameCanvas(final MainMidlet midlet) {
            flags = new int[24];
            sprites = new Image[91];
            titleImage = null;
            image2 = null;
            unusedCounter = 0;
            timeA = 0L;
            timeB = 0L;
            strings = new String[] { null, null, null, null, null, null };
            maxSteps = 26;
            timer = 120;
            // Rows run from far (y 67) to near (y 98) and spread outward as they near, for example
            // the left lane moves from x 38 to 9.
            positions = new short[][] {
                    { 38, 67 }, { 54, 67 }, { 70, 67 },
                    { 30, 75 }, { 51, 75 }, { 72, 75 },
                    { 20, 86 }, { 49, 86 }, { 78, 86 },
                    { 9, 98 }, { 46, 98 }, { 84, 98 },
            };
            currentPattern = new byte[3];
            // 39 entries, of which the first 23 form the pool for stages 5..10. Only the left and
            // middle lanes ever hold 2, and only the left and right lanes hold 5, 6 and 7; the
            // right-lane switches have no case 2 and the middle-lane switch in drawObstacles has
            // no cases for 5, 6 or 7.
            patterns = new byte[][] {
                    { 1, 1, 0 }, { 0, 1, 1 }, { 3, 1, 0 }, { 0, 1, 4 }, { 2, 0, 0 }, { 0, 2, 0 }, { 3, 0, 0 },
                    { 0, 0, 3 }, { 0, 1, 3 }, { 3, 1, 0 }, { 0, 1, 4 }, { 4, 1, 0 }, { 8, 0, 0 }, { 0, 8, 0 },
                    { 0, 0, 8 }, { 2, 0, 0 }, { 0, 2, 0 }, { 5, 0, 0 }, { 0, 0, 5 }, { 7, 0, 0 }, { 0, 0, 7 },
                    { 6, 0, 0 }, { 0, 0, 6 }, { 3, 3, 0 }, { 0, 3, 3 }, { 4, 4, 0 }, { 0, 4, 4 }, { 8, 0, 0 },
                    { 0, 8, 0 }, { 0, 0, 8 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 5, 0, 0 }, { 0, 0, 5 },
                    { 7, 0, 0 }, { 0, 0, 7 }, { 3, 0, 0 }, { 0, 0, 3 }
            };
            step = 0;
            score = 0;
            highScore = 0;
            stage = 1;
            screenState = 0;
            unusedInt = 0;
            screenWidth = 176;
            margin = 6;
            loading = true;
            attacking = false;
            pendingAttack = false;
            reachedGoal = false;
            animFrame = 0;
            animCounter = 0;
            attackFrame = 0;
            blinkFrame = 0;
            phase = 95;
            bounceFrame = 1;
            closeCounter = 0;
            newStepFlag = true;
            yPos = 50;
            scrollSpeed = 2;
            scrollLeft = 0;
            scrollRight = 0;
            skyFlag = 0;
            rng = new Random();
            bgSprite = 78;
            groundSprite = 57;
            // Blink points in the 120 grid, indexed by stage - 1 on the stage intro and by
            // resultsStage on the results screen. There are eleven entries, so resultsStage 10 is
            // valid.
            stageMarkers = new byte[][] {
                    { 92, 79 }, { 59, 74 }, { 54, 58 }, { 39, 68 }, { 32, 58 },
                    { 45, 50 }, { 46, 47 }, { 84, 47 }, { 91, 57 }, { 94, 71 }, { 92, 79 }
            };
            // baseSprites, which types 1, 3, 4 and 8 draw, is indexed by row 0..3. type2Sprites,
            // type3UpperSprites and type4UpperSprites are indexed by spriteIndex - 4 for rows 1..3,
            // and type8Sprites by the type-8 animation frame.
            baseSprites = new byte[] { 49, 50, 51, 52 };
            type2Sprites = new byte[] { 53, 54, 55 };
            type3UpperSprites = new byte[] { 34, 35, 36 };
            type4UpperSprites = new byte[] { 82, 39, 40 };
            type8Sprites = new byte[] { 21, 22, 23 };
            type5Sprites = new byte[] { 88, 87, 19, 20 };
            type6Sprites = new byte[] { 86, 85, 17, 18 };
            type7Sprites = new byte[] { 84, 83, 15, 16 };
            // Indexed by stage 1..10 on the clear screen and by resultsStage on the results screen;
            // entry 0 is read by neither.
            stageSprites = new byte[] { 48, 47, 46, 47, 47, 45, 44, 43, 42, 42, 48 };
            paused = false;
            saveStateFlag = true;
            unusedByte = 0;
            spriteIndex = 0;
            unusedByteA = 0;
            jumpHeight = 1;
            maxX = 22;
            maxY = 127;
            frameLimit = 6;
            attackStep = 0;
            attackSubStep = 0;
            deadlineSet = false;
            remainingMs = 0;
            unusedFlag = false;
            autoRefill = true;
            powerUp = false;
            resetFlag = true;
            bonusFlag = true;
            canAttack = true;
            frameCounter = 0;
            fallingLane = 0;
            scrollOffset = 0;
            dx = 0;
            dy = 0;
            blinkTimer = 0;
            bonusPending = true;
            type8Frame = 0;
            cycleCounter = 0;
            hitCounter = 0;
            unusedFlagA = false;
            unusedFlagB = false;
            unusedCounterB = 0;
            resumeFlag = false;
            finished = false;
            finishFlag = false;
            menuRow = 1;
            menuColumn = 1;
            soundSelect = 1;
            musicVolume = 90;
            commands = new Command[] {
                    new Command("\u6682\u505c", Command.SCREEN, 1),
                    new Command("\u7ee7\u7eed", Command.SCREEN, 1),
                    new Command("\u9000\u51fa", Command.BACK, 2)
            };
            helpScroll = 0;
            // Centres the square horizontally within the splash canvas width; the vertical
            // centring below works the same way.
            if (midlet.splash.width >= 176) {
                offsetX = (midlet.splash.width - 176) / 2;
            } else {
                offsetX = 0;
            }
            if (midlet.splash.height >= 176) {
                offsetY = (midlet.splash.height - 176) / 2;
            } else {
                offsetY = 0;
            }
            firstPaint = true;
            // Seeded with the default 0 here; startTimer reseeds it with the clock on the first
            // paint, before any pattern is drawn.
            random = new Random(randomSeed);
            owner = midlet;
            initTiming();
        }

        /**
         * Called by startApp on a return after the first paint. It adjusts flags[0] and flags[1]
         * according to the value in flags[1], and clears the left and right bits so a key held
         * when the app was suspended does not keep moving the player.
         */
        public void resume() {
            if (flags[1] == 7) {
                flags[0] |= 128;
            } else if (flags[1] >= 2) {
                flags[1] = 2;
                flags[0] |= 1;
            }
            resumeFlag = true;
            flags[3] &= ~8;
            flags[3] &= ~16;
        }

        /**
         * Called once from the first paint: it seeds the pattern generator with the current time
         * so each run differs, zeroes flags[17] and flags[18], the step count drawLoadingBar
         * reads, and places the player.
         */
        private void startTimer() {
            randomSeed = System.currentTimeMillis();
            random.setSeed(randomSeed);
            flags[1] = 0;
            flags[0] |= 1;
            flags[17] = 0;
            flags[18] = 0;
            loadStep = 1;
            playerX = 77;

            playerY = 127;
        }

        /**
         * Loop of the worker thread: sleep, record the clock, count the timer, request a repaint.
         * It never exits, and paint runs the frame when the platform services the request.
         */
        public void run() {
            while (true) {
                try {
                    Thread.sleep(sleepMs);
                    // Truncating currentTimeMillis to int can wrap, but the deadlines in flags[20]
                    // are compared by int subtraction, which gives the right difference across a
                    // wrap for gaps of a few seconds.
                    flags[19] = (int) System.currentTimeMillis();
                } catch (InterruptedException ignored) {
                }
                // The timer runs only on the play screen and not while paused: frameCounter
                // reaches frameTicks (5) every fifth tick, so one unit takes five 200 ms sleeps
                // plus loop time.
                if (screenState == 2 && !paused) {
                    frameCounter++;
                    if (frameCounter >= frameTicks) {
                        frameCounter = 0;
                        timer--;
                    }
                }
                repaint();
            }
        }

        /**
         * Turns key presses into bits in flags[3] for paint to consume, with different rules per
         * screen; only on the stage-clear screen does a press change the game directly.
         */
        protected void keyPressed(int keyCode) {
            // phase reaches 116 on the first play frame of a stage, so keys are ignored on the
            // intro and until that frame has run.
            if (screenState == 2 && phase >= 116) {
                if (paused) {
                    return;
                }
                if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                    flags[3] |= 8;
                } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
                    flags[3] |= 16;
                } else if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                    flags[3] |= 32;
                } else if ((keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) && canAttack && !attacking) {
                    flags[3] |= 128;
                } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                    flags[3] |= 64;
                }
            } else if (screenState == 0 && phase >= 111) {
                if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                    flags[3] |= 32;
                } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                    flags[3] |= 64;
                } else if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
                    flags[3] |= 128;
                } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                    flags[3] |= 8;
                } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
                    flags[3] |= 16;
                }
            } else if (screenState == 3) {
                // Fire after the stage image has stopped (phase 130) pays out the whole remaining
                // timer at once: 37 units add 370 points. timer 0 then ends the stage on the next
                // paint.
                if (reachedGoal) {
                    if (phase == 130
                            && (keyCode == KEY_NUM5
                                    || getGameAction(keyCode) == FIRE)) {
                        score += timer * 10;
                        timer = 0;
                    }
                }
            }
        }

        /**
         * Clears direction bits on release. Fire is not cleared here, because each reader clears
         * bit 128 itself once it acts on it.
         */
        protected void keyReleased(int keyCode) {
            if (paused) {
                return;
            }
            if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                flags[3] &= ~8;
            } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
                flags[3] &= ~16;
            } else if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                flags[3] &= ~32;
            } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                flags[3] &= ~64;
            }
        }

        /**
         * Handles the three commands: pause stops the music and freezes play, resume restarts
         * both, and the third leaves to the menu. On leaving, resetStage runs before resetGame, so
         * a new best score is saved before resetGame zeroes score, and resetGame then overrides
         * the stage values with stage 1's.
         */
        public void commandAction(Command command, Displayable d) {
            if (command == commands[0]) {
                removeCommand(commands[0]);
                addCommand(commands[1]);
                addCommand(commands[2]);
                if (musicVolume != 0) {
                    try {
                        player.stop();
                    } catch (Exception ignored) {
                    }
                }
                // paused makes paint draw only image 80 and stops run counting the timer;
                // saveStateFlag asks for a fresh snapshot.
                paused = true;
                saveStateFlag = true;
                flags[3] &= ~8;
                flags[3] &= ~16;
            } else if (command == commands[1]) {
                paused = false;
                saveStateFlag = true;
                removeCommand(commands[1]);
                removeCommand(commands[2]);
                addCommand(commands[0]);
                if (musicVolume != 0) {
                    try {
                        player.start();
                    } catch (Exception ignored) {
                    }
                }
            } else if (command == commands[2]) {
                if (musicVolume != 0) {
                    try {
                        player.stop();
                        player.close();
                    } catch (Exception ignored) {
                    }
                }
                // resetStage also sets paused back to false, so the menu is not stuck behind the
                // pause image.
                resetStage();
                resetGame();
                removeCommand(commands[1]);
                removeCommand(commands[2]);
            }
        }

        /**
         * 200 ms per frame and 5 frames per timer unit, so stage timers of 75 to 200 units last
         * roughly 75 to 200 seconds.
         */
        private void initTiming() {
            sleepMs = 200;
            frameTicks = 5;
        }

        /**
         * Same pattern as writeRecord for a named store, always using record 1: it adds the record
         * when the store is empty and otherwise overwrites it.
         */
        private final boolean writeRecordStore(String name, byte[] data, int length) {
            RecordStore store = null;
            boolean success = true;

            try {
                RecordStore.listRecordStores();
                store = RecordStore.openRecordStore(name, true);

                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, length);
                } else {
                    store.setRecord(1, data, 0, length);
                }
            } catch (Exception e) {
                success = false;
                System.out.println("Write Error1");
                System.out.println(e.toString());
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    success = false;
                }
            }

            return success;
        }

        /**
         * Returns record 1 of the named store, or null if it cannot be read.
         */
        private final byte[] readRecordStore(String name) {
            byte[] result = null;
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore(name, true);
                result = store.getRecord(1);
            } catch (Exception ignored) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
            }

            return result;
        }

        /**
         * Runs one frame of the game. A first switch on screenState draws the backdrop and
         * advances loading, menus and the play setup; a second switch on the possibly updated
         * screenState draws the overlays and runs the play and clear logic; finally the margins
         * outside the 176 square are filled.
         */
        public void paint(Graphics g) {
            if (firstPaint) {
                // Kept for every later frame: the helpers draw through this field rather than
                // through the g of later calls.
                graphics = g;
                firstPaint = false;
                // startTimer must run before the loading sequence, since it zeroes the flags[18]
                // count that drawLoadingBar reads.
                startTimer();
                this.graphics.setColor(0x00, 0x00, 0x00);
                this.graphics.fillRect(
                        offsetX + 0 - offsetX,
                        offsetY + 0 - offsetY,
                        176 + offsetX * 2,
                        176 + offsetY * 2);
                this.graphics.setColor(255, 255, 255);
            }

            // While paused only the pause image is drawn and the return skips all state updates,
            // including the margin fill.
            if (paused) {
                drawSprite(80, 70, 73);
                return;
            }
            switch (screenState) {
                case 0:
                    if (loading) {
                        // Loading advances one step per frame. Phases 100, 101 and 102 preload the
                        // three image ranges, and each step adds one to flags[18] for the bar. At
                        // phase 110 loading is cleared, and the next frames move on to the menu.
                        if (phase >= 98) {
                            drawLoadingBar();
                        }
                        if (phase == 95) {
                            phase = 98;
                        } else if (phase == 98) {
                            phase = 100;
                            flags[18]++;
                        } else if (phase == 100) {
                            preloadImages(0);
                            phase = 101;
                            flags[18]++;
                        } else if (phase == 101) {
                            preloadImages(1);
                            phase = 102;
                            flags[18]++;
                        } else if (phase == 102) {
                            preloadImages(2);
                            phase = 104;
                            flags[18]++;
                        } else if (phase == 104) {
                            phase = 106;
                            flags[18]++;
                        } else if (phase == 106) {
                            phase = 108;
                            flags[18]++;
                        } else if (phase == 108) {
                            phase = 110;
                            flags[18]++;
                        } else {
                            loading = false;
                            return;
                        }
                        break;
                    }
                    // Phase 110 only steps to 111, giving one frame between the loading bar and
                    // the menu.
                    if (phase == 110) {
                        phase++;
                    } else if (phase == 111) {
                        // Drops the loading images 76, 77 and 81 so their memory can be reclaimed;
                        // drawSprite would reload them on demand.
                        sprites[76] = null;
                        sprites[77] = null;
                        sprites[81] = null;
                        System.gc();
                        this.graphics.setColor(0x00, 0x00, 0x00);
                        this.graphics.fillRect(
                                offsetX + 0 - offsetX,
                                offsetY + 0 - offsetY,
                                176 + offsetX * 2,
                                176 + offsetY * 2);
                        this.graphics.setColor(255, 255, 255);
                        this.graphics.setColor(0xff, 0xff, 0xff);
                        this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 176);
                        drawSprite(74, 0, 0);
                        // Phase 111 draws the menu once and moves to 112, where input is handled
                        // every frame; the help and sound pages return through 111.
                        phase = 112;
                    } else if (phase == 112) {
                        this.graphics.setColor(0x00, 0x00, 0x00);
                        this.graphics.fillRect(
                                offsetX + 0 - offsetX,
                                offsetY + 0 - offsetY,
                                176 + offsetX * 2,
                                176 + offsetY * 2);
                        this.graphics.setColor(255, 255, 255);
                        this.graphics.setColor(0xff, 0xff, 0xff);
                        this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 176);
                        drawSprite(74, 0, 0);
                        // The menu is a 2 by 2 grid. Up and down toggle menuRow, left and right
                        // toggle menuColumn, and each bit is consumed on use. (1,1) starts stage
                        // 1, (2,1) opens phase 113, (1,2) the sound page and (2,2) exits the
                        // MIDlet.
                        if ((flags[3] & 32) != 0) {
                            flags[3] &= ~32;
                            if (menuRow == 1) {
                                menuRow = 2;
                            } else {
                                menuRow = 1;
                            }
                            blinkTimer = 0;
                        }
                        if ((flags[3] & 64) != 0) {
                            flags[3] &= ~64;
                            if (menuRow == 1) {
                                menuRow = 2;
                            } else {
                                menuRow = 1;
                            }
                            blinkTimer = 0;
                        }
                        if ((flags[3] & 16) != 0) {
                            flags[3] &= ~16;
                            if (menuColumn == 1) {
                                menuColumn = 2;
                            } else {
                                menuColumn = 1;
                            }
                            blinkTimer = 0;
                        }
                        if ((flags[3] & 8) != 0) {
                            flags[3] &= ~8;
                            if (menuColumn == 1) {
                                menuColumn = 2;
                            } else {
                                menuColumn = 1;
                            }
                            blinkTimer = 0;
                        }
                        if ((flags[3] & 128) != 0) {
                            flags[3] &= ~128;
                            if (menuRow == 1 && menuColumn == 1) {
                                screenState = 1;
                                phase = 114;
                            } else if (menuRow == 2 && menuColumn == 1) {
                                helpScroll = 0;
                                phase = 113;
                            } else if (menuRow == 1 && menuColumn == 2) {
                                soundSelect = 1;
                                phase = 115;
                            } else if (menuRow == 2 && menuColumn == 2) {
                                // notifyDestroyed ends the MIDlet; the platform does not call
                                // destroyApp after it.
                                owner.notifyDestroyed();
                            }
                        }
                        // The cursor is visible for 3 of every 5 frames, and blinkTimer wraps from
                        // 100 to 0.
                        if (blinkTimer % 5 < 3) {
                            if (menuRow == 1 && menuColumn == 1) {
                                drawSprite(14, 35, 82);
                            } else if (menuRow == 2 && menuColumn == 1) {
                                drawSprite(14, 35, 105);
                            } else if (menuRow == 1 && menuColumn == 2) {
                                drawSprite(14, 93, 82);
                            } else if (menuRow == 2 && menuColumn == 2) {
                                drawSprite(14, 93, 105);
                            }
                        }
                        if (blinkTimer < 100) {
                            blinkTimer++;
                        } else {
                            blinkTimer = 0;
                        }
                    } else if (phase == 113) {
                        this.graphics.setColor(0x00, 0x00, 0x00);
                        this.graphics.fillRect(
                                offsetX + 0 - offsetX,
                                offsetY + 0 - offsetY,
                                176 + offsetX * 2,
                                176 + offsetY * 2);
                        this.graphics.setColor(255, 255, 255);
                        // Up and down are not consumed here, so holding a key scrolls by 10 per
                        // frame until release; the image moves up by helpScroll, 0 to 80.
                        if ((flags[3] & 32) != 0 && helpScroll > 0) {
                            helpScroll -= 10;
                        }
                        if ((flags[3] & 64) != 0 && helpScroll < 80) {
                            helpScroll += 10;
                        }
                        drawSprite(73, 0, 0 - helpScroll);
                        if ((flags[3] & 128) != 0) {
                            flags[3] &= ~128;
                            phase = 111;
                        }
                    } else if (phase == 115) {
                        this.graphics.setColor(0x00, 0x00, 0x00);
                        this.graphics.fillRect(
                                offsetX + 0 - offsetX,
                                offsetY + 0 - offsetY,
                                176 + offsetX * 2,
                                176 + offsetY * 2);
                        this.graphics.setColor(255, 255, 255);
                        drawSprite(89, 0, 0);
                        if ((flags[3] & 32) != 0) {
                            flags[3] &= ~32;
                            if (soundSelect == 1) {
                                soundSelect = 2;
                            } else {
                                soundSelect = 1;
                            }
                            blinkTimer = 0;
                        }
                        if ((flags[3] & 64) != 0) {
                            flags[3] &= ~64;
                            if (soundSelect == 1) {
                                soundSelect = 2;
                            } else {
                                soundSelect = 1;
                            }
                            blinkTimer = 0;
                        }
                        // On the back row fire returns to the menu; on the music row it toggles
                        // musicVolume between 90 and 0, and image 90 marks the muted state.
                        if (soundSelect == 2) {
                            if ((flags[3] & 128) != 0) {
                                flags[3] &= ~128;
                                phase = 111;
                            }
                        } else if (soundSelect == 1 && (flags[3] & 128) != 0) {
                            flags[3] &= ~128;
                            if (musicVolume == 90) {
                                musicVolume = 0;
                            } else {
                                musicVolume = 90;
                            }
                        }
                        if (musicVolume == 0) {
                            drawSprite(90, 124, 76);
                        }
                        if (blinkTimer % 5 < 3) {
                            if (soundSelect == 1) {
                                drawSprite(14, 14, 76);
                            } else if (soundSelect == 2) {
                                drawSprite(14, 14, 126);
                            }
                        }
                        if (blinkTimer < 100) {
                            blinkTimer++;
                        } else {
                            blinkTimer = 0;
                        }
                    }
                    break;
                // Stage intro backdrop; highScore is reread from the record store on every intro
                // frame, so the overlay shows the stored best.
                case 1:
                    this.graphics.setColor(0x00, 0x00, 0x00);
                    this.graphics.fillRect(
                            offsetX + 0 - offsetX,
                            offsetY + 0 - offsetY,
                            176 + offsetX * 2,
                            176 + offsetY * 2);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.setColor(0x1B, 0x4B, 0x9E);
                    this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 176);
                    drawSprite(72, 13, 7);
                    highScore = accessScore(true, 0, 1);
                    break;
                case 2:
                    // The road shape is set first, since the ground and side images below read
                    // skyFlag and the scroll flags.
                    updateStageFlags();
                    this.graphics.setColor(0x00, 0x00, 0x00);
                    this.graphics.fillRect(
                            offsetX + 0 - offsetX,
                            offsetY + 0 - offsetY,
                            176 + offsetX * 2,
                            176 + offsetY * 2);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.setColor(0xff, 0xff, 0xff);
                    this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 176);

                    // Backdrop tiles: 13 tiles 14 wide cover 182 pixels, slightly more than the
                    // square.
                    if (bgSprite == 78) {
                        for (int tile = 0; tile < 13; tile++) {
                            drawSprite(bgSprite, tile * 14, -5);
                        }
                    } else if (bgSprite == 79) {
                        for (int tile = 0; tile < 13; tile++) {
                            drawSprite(bgSprite, tile * 14, -5);
                        }
                    } else {
                        this.graphics.setColor(0x00, 0x00, 0x00);
                        this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 69);
                        drawSprite(71, 32, 16);
                    }

                    // The ground only scrolls while no hit plays; during a hit it stays at the
                    // frozen offset.
                    if (attackResult == 0) {
                        if (skyFlag == 1) {
                            drawSprite(groundSprite, 4, 58);
                        }
                        // Two copies 176 apart make a continuous strip: at offset 100 they sit at
                        // x 100 and -76.
                        if (scrollRight == 1) {
                            if (scrollOffset < 176) {
                                scrollOffset += 4;
                            } else {
                                scrollOffset = 0;
                            }
                            drawSprite(groundSprite, scrollOffset, 58);
                            drawSprite(groundSprite, scrollOffset - 176, 58);
                        }
                        if (scrollLeft == 1) {
                            if (scrollOffset > -176) {
                                scrollOffset -= 4;
                            } else {
                                scrollOffset = 0;
                            }
                            drawSprite(groundSprite, scrollOffset, 58);
                            drawSprite(groundSprite, 176 + scrollOffset, 58);
                        }
                    } else {
                        if (skyFlag == 1) {
                            drawSprite(groundSprite, 0, 58);
                        }
                        if (scrollRight == 1) {
                            drawSprite(groundSprite, scrollOffset, 58);
                            drawSprite(groundSprite, scrollOffset - 176, 58);
                        }
                        if (scrollLeft == 1) {
                            drawSprite(groundSprite, scrollOffset, 58);
                            drawSprite(groundSprite, 176 + scrollOffset, 58);
                        }
                    }

                    // Colour of the gauge cover by stage; each stage 1..10 sets one.
                    if (stage == 3 || stage == 7 || stage == 9) {
                        this.graphics.setColor(232, 70, 0);
                    }
                    if (stage == 1 || stage == 4 || stage == 8 || stage == 10) {
                        this.graphics.setColor(20, 133, 244);
                    }
                    if (stage == 2 || stage == 5 || stage == 6) {
                        this.graphics.setColor(0, 0, 0);
                    }

                    drawSprite(12, 4, 18);
                    // Covers the unfilled part of gauge image 12: at jumpHeight 14, 87 * 14 / 15 =
                    // 81, so the cover starts at 84 and is 8 wide; at 0 it starts at 3 and is 89
                    // wide.
                    this.graphics.fillRect(
                            offsetX + 3 + 87 * jumpHeight / 15,
                            offsetY + 18,
                            87 - 87 * jumpHeight / 15 + 2,
                            7);
                    drawSprite(10, 13, 4);
                    drawSprite(11, 116, 4);
                    this.graphics.setColor(0xE0, 0xF0, 0xEF);
                    this.graphics.fillRect(offsetX + 0, offsetY + 69, 176, 1);

                    // Side scenery alternates by animFrame parity while no hit plays, so it
                    // changes each time the obstacles step a row; during a hit the first frame is
                    // held.
                    if (attackResult == 0) {
                        if (animFrame % 2 == 0) {
                            if (skyFlag == 1) {
                                drawSprite(58, -7, 69);
                                drawSprite(60, 113, 69);
                            } else if (scrollRight == 1) {
                                drawSprite(58, -7, 69);
                                drawSprite(64, 117, 75);
                                drawSprite(67, 49, 69);
                            } else if (scrollLeft == 1) {
                                drawSprite(60, 117, 68);
                                drawSprite(62, 0, 75);
                                drawSprite(66, 0, 68);
                            }
                        } else if (skyFlag == 1) {
                            drawSprite(59, -7, 69);
                            drawSprite(61, 113, 69);
                        } else if (scrollRight == 1) {
                            drawSprite(59, -7, 69);
                            drawSprite(65, 117, 75);
                            drawSprite(67, 49, 69);
                        } else if (scrollLeft == 1) {
                            drawSprite(61, 117, 68);
                            drawSprite(63, 0, 75);
                            drawSprite(66, 0, 68);
                        }
                    } else if (skyFlag == 1) {
                        drawSprite(58, -7, 69);
                        drawSprite(60, 113, 69);
                    } else if (scrollRight == 1) {
                        drawSprite(58, -7, 69);
                        drawSprite(64, 117, 75);
                        drawSprite(67, 49, 69);
                    } else if (scrollLeft == 1) {
                        drawSprite(60, 117, 68);
                        drawSprite(62, 0, 75);
                        drawSprite(66, 0, 68);
                    }
                    // updatePattern, drawBlocks and checkTimeUp run before the overlay switch, so
                    // the lane types and step are current when drawObstacles runs below.
                    updatePattern();
                    drawBlocks();
                    checkTimeUp();
                    break;
                case 3:
                    // Phase 116, left by the play start, starts the clear tune once and moves
                    // phase to 118, from which the stage image rise counts up to 130.
                    if (phase == 116) {
                        if (musicVolume != 0) {
                            try {
                                player.stop();
                                player.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                // A relative resource name resolves against the class's package,
                                // here the default one, so this reads clear.mid from the archive
                                // root.
                                midiStream = new DataInputStream(getClass().getResourceAsStream("clear.mid"));
                                player = Manager.createPlayer(midiStream, "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.start();
                                midiStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        phase += 2;
                    }
                    this.graphics.setColor(0x00, 0x00, 0x00);
                    this.graphics.fillRect(
                            offsetX + 0 - offsetX,
                            offsetY + 0 - offsetY,
                            176 + offsetX * 2,
                            176 + offsetY * 2);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 176);
                    if (bgSprite == 78) {
                        for (int tile = 0; tile < 13; tile++) {
                            drawSprite(bgSprite, tile * 14, -5);
                        }
                    } else if (bgSprite == 79) {
                        for (int tile = 0; tile < 13; tile++) {
                            drawSprite(bgSprite, tile * 14, -5);
                        }
                    } else {
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 69);
                        drawSprite(71, 32, 16);
                    }
                    drawSprite(groundSprite, 0, 58);
                    drawSprite(58, -7, 69);
                    drawSprite(60, 116, 69);
                    drawSprite(10, 13, 4);
                    drawSprite(11, 116, 4);
                    break;
                case 4:
                    // Time up: the tune starts on phase 116, then phase climbs by 2 each frame;
                    // after 38 frames it passes 190 and the game returns to the menu.
                    if (phase == 116) {
                        if (musicVolume != 0) {
                            try {
                                player.stop();
                                player.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                midiStream = new DataInputStream(getClass().getResourceAsStream("over.mid"));
                                player = Manager.createPlayer(midiStream, "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.start();
                                midiStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    this.graphics.setColor(0x00, 0x00, 0x00);
                    this.graphics.fillRect(
                            offsetX + 0 - offsetX,
                            offsetY + 0 - offsetY,
                            176 + offsetX * 2,
                            176 + offsetY * 2);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(offsetX + 0, offsetY + 79, 176, 22);
                    drawSprite(75, 40, 81);
                    if (phase <= 190) {
                        phase += 2;
                    } else {
                        // Same order as the exit command: resetStage saves a new best before
                        // resetGame zeroes the score.
                        resetStage();
                        resetGame();
                    }
                    break;
                case 5:
                    this.graphics.setColor(0x00, 0x00, 0x00);
                    this.graphics.fillRect(
                            offsetX + 0 - offsetX,
                            offsetY + 0 - offsetY,
                            176 + offsetX * 2,
                            176 + offsetY * 2);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.setColor(0x1B, 0x4B, 0x9E);
                    this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 176);
                    drawSprite(72, 13, 7);
                    highScore = accessScore(true, 0, 1);
                    break;
            }
            // Overlay pass on screenState as it stands after the first switch; a change made
            // there, such as the menu's move to 1, draws its overlay in this same frame.
            switch (screenState) {
                case 1:
                    // The first intro frame sets a 7-second deadline on the flags[19] clock. The
                    // intro tune starts only for stage 1, and later stages start no tune here.
                    if (!deadlineSet) {
                        if (stage == 1 && musicVolume != 0) {
                            try {
                                player.stop();
                                player.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                midiStream = new DataInputStream(getClass().getResourceAsStream("start.mid"));
                                player = Manager.createPlayer(midiStream, "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.start();
                                midiStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        flags[20] = flags[19] + 7000;
                        deadlineSet = true;
                    } else {
                        remainingMs = flags[20] - flags[19];
                        // Blinks the stage marker in alternate 500 ms windows: 2600 ms left gives
                        // 5, which is odd, so the marker shows.
                        if (remainingMs / 500 % 2 == 1) {
                            drawSprite(14, stageMarkers[stage - 1][0] * 176 / 120, stageMarkers[stage - 1][1] * 176 / 120);
                        }
                        // Below 300 ms left, play starts; clearing deadlineSet lets the results
                        // screen set its own deadline later.
                        if (remainingMs < 300) {
                            deadlineSet = false;
                            screenState = 2;
                        }
                        // highScore holds score / 10, so it is multiplied back for display.
                        drawNumber(stage, 88, 27);
                        drawNumber(score, 88, 40);
                        drawNumber(highScore * 10, 88, 53);
                    }
                    break;
                case 2:
                    // Progress marker: image 14 rises from y 83 in the 120 grid by up to 61 over
                    // the stage; at step 13 of 26 it sits at 83 - 30 = 53, or 77 on screen.
                    drawSprite(13, 151, 27);
                    drawSprite(14, 148, (83 - step * 61 / maxSteps) * 176 / 120);
                    // The red bar grows upward from y 91 by step * 65 / maxSteps; at step 0 its
                    // height is negative, and fillRect draws nothing.
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.fillRect(
                            offsetX + 164,
                            offsetY + ((91 - step * 65 / maxSteps) * 176 / 120),
                            2,
                            (step * 65 / maxSteps - 2) * 176 / 120);
                    // Order matters. drawObstacles sets attackResult, which updatePlayer reads in
                    // the same frame, and the player is drawn over the obstacles.
                    drawStageMessage();
                    drawObstacles();
                    updatePlayer();
                    drawTimer();
                    drawNumber(score, 46, 13);
                    // First play frame of a stage: the stage tune starts and loops until stopped,
                    // the pause command is added and listened to, and phase moves to 116, which
                    // unlocks the play keys.
                    if (phase == 114) {
                        if (musicVolume != 0) {
                            try {
                                player.stop();
                                player.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                midiStream = new DataInputStream(getClass().getResourceAsStream("stage.mid"));
                                player = Manager.createPlayer(midiStream, "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.setLoopCount(-1);
                                player.start();
                                midiStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        addCommand(commands[0]);
                        setCommandListener(this);
                        phase += 2;
                    }
                    break;
                case 3:
                    drawSprite(13, 151, 27);
                    drawSprite(14, 148, (83 - step * 61 / maxSteps) * 176 / 120);
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.fillRect(
                            offsetX + 164,
                            offsetY + ((91 - step * 65 / maxSteps) * 176 / 120),
                            2,
                            (step * 65 / maxSteps - 2) * 176 / 120);
                    // reachedGoal is set by drawStageClear when the walk ends. The stage image
                    // then rises 2 pixels per frame (2 * 176 / 120) while phase is below 130.
                    // After that, each frame turns one timer unit into 10 points.
                    if (reachedGoal) {
                        if (phase < 130) {
                            drawSprite(stageSprites[stage], 90, yPos * 176 / 120);
                            yPos -= scrollSpeed * 176 / 120;
                            phase++;
                        } else {
                            drawSprite(stageSprites[stage], 90, yPos * 176 / 120);
                            if (timer > 0) {
                                timer--;
                                score += 10;
                            }
                            // Held at 130, the value keyPressed checks before allowing the instant
                            // payout.
                            phase = 130;
                        }
                    }
                    drawSprite(70, 70, 38);
                    drawStageClear();
                    drawTimer();
                    drawNumber(score, 46, 13);
                    // Once the timer is spent, the next stage starts at its intro. After stage 10
                    // the high score is saved and the results screen starts at resultsStage 1.
                    if (timer == 0) {
                        // After stages 1..9 the next stage's intro follows; resetStage rearms
                        // phase 114, so the next play start re-adds the pause command removed
                        // below.
                        if (stage < 10) {
                            stage++;
                            resetStage();
                            screenState = 1;
                        } else {
                            // The final stage saves the best score now, so the results screen,
                            // which rereads highScore each frame, shows the new best.
                            if (score / 10 >= highScore) {
                                accessScore(false, score / 10, 1);
                            }
                            resultsStage = 1;
                            screenState = 5;
                        }
                        // The pause command comes off for the intro or results screen; the next
                        // play start adds it back.
                        removeCommand(commands[0]);
                    }
                    break;
                case 5:
                    // The clear countdown normally leaves phase at 130, so the results tune starts
                    // on one frame and phase then moves past 130.
                    if (phase <= 130) {
                        if (musicVolume != 0) {
                            try {
                                player.stop();
                                player.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                midiStream = new DataInputStream(getClass().getResourceAsStream("fast.mid"));
                                player = Manager.createPlayer(midiStream, "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.start();
                                midiStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                        phase++;
                    }
                    drawNumber(stage, 88, 27);
                    drawNumber(score, 88, 40);
                    drawNumber(highScore * 10, 88, 53);
                    if (!deadlineSet) {
                        // Each stage gets 2000 ms on the results screen. resultsStage advances once
                        // less than 300 ms remain, and at 11 the game returns to the title.
                        flags[20] = flags[19] + 2000;
                        deadlineSet = true;
                    }
                    // Each entry blinks from the 2000 ms deadline until under 300 ms remain, about
                    // 1.7 seconds, before resultsStage moves on, so ten entries take about 17
                    // seconds.
                    remainingMs = flags[20] - flags[19];
                    if (remainingMs / 500 % 2 == 1) {
                        drawSprite(stageSprites[resultsStage], stageMarkers[resultsStage][0] * 176 / 120, stageMarkers[resultsStage][1] * 176 / 120);
                    }
                    if (remainingMs < 300) {
                        deadlineSet = false;
                        resultsStage++;
                    }
                    // At 11 the results end: the music is stopped, and resetStage then resetGame
                    // return to the menu with score 0.
                    if (resultsStage == 11) {
                        try {
                            player.stop();
                            player.close();
                        } catch (Exception ignored) {
                        }
                        resetStage();
                        resetGame();
                    }
                    break;
            }
            // Fills the four bands outside the 176 square, sized from the splash canvas, so
            // nothing drawn outside the square stays visible.
            if (phase == 95) {
                this.graphics.setColor(255, 255, 255);
            } else {
                this.graphics.setColor(0, 0, 0);
            }
            this.graphics.fillRect(
                    offsetX + 0 - offsetX,
                    offsetY + 0 - offsetY,
                    offsetX,
                    owner.splash.height);
            this.graphics.fillRect(
                    offsetX + 176,
                    offsetY + 0 - offsetY,
                    offsetX,
                    owner.splash.height);
            this.graphics.fillRect(
                    offsetX + 0 - offsetX,
                    offsetY + 0 - offsetY,
                    owner.splash.width,
                    offsetY);
            this.graphics.fillRect(
                    offsetX + 0 - offsetX,
                    offsetY + 176,
                    owner.splash.width,
                    offsetY + 44);
        }
    }

    /**
     * Plain black screen shown at start and on each return to the app. Its size, read once at
     * construction, is the screen size that the game canvas uses for centring and margins.
     */
    private static class SplashCanvas extends FullCn {

        private int width;
        private int height;
        private final MainMidlet owner;

        private SplashCanvas(MainMidlet midlet) {
            owner = midlet;
            // Read once here; GameCanvas reads these fields directly, both in its constructor and
            // on every frame.
            width = getWidth();
            height = getHeight();
        }

        protected void paint(Graphics g) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
        }
    }
}
