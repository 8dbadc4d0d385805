/*
 * Runs a whole small-screen game on one full-screen canvas. The run loop repaints about once per
 * frameInterval ms. Each paint call turns the key callbacks' bits into pressed, released and
 * double-pressed masks, then updateState draws and updates the screen picked by the static state
 * number. Screens cover loading, the title menu, naming, a time-driven main menu that trains stats
 * through mini-games (arrow puzzle, runner and shooter, target game, quiz, guessing game and a
 * turn-based isometric battle) and scripted events. Nearly all data lives in static fields shared
 * by every method, and stateChanged and subStateChanged mark the first frame of a new state or
 * subState. Content is read from one packed resource file, and progress is kept in record stores
 * "s" and "c".
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import taldazo.OkCancelTextBox;

public final class MainCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Target length of one frame in milliseconds for run(). The ending screens lower it to 110 for
     * their scroll, and state 94 sets it back to 150.
     */
    static int frameInterval = 150;
    /**
     * Used both to measure text (stringWidth, charWidth, getHeight) and, set on each paint's
     * Graphics, to draw it, so wrapping and box sizes match what is drawn.
     */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by hideNotify and cleared by the 65536 key on the pause screen or by commandAction.
     * While it is set, updateKeys draws the pause screen and skips updateState, and frameCounter
     * does not advance.
     */
    static boolean isPaused;
    /**
     * Ends the loop in run(), which then asks the application to close. Only state 19 sets it,
     * after 14 frames.
     */
    static boolean exitRequested;
    /**
     * Bit i set means sprites[i] holds a loaded image. loadSprites keeps this mask and the array
     * in step, so a slot is only decoded again after it was freed.
     */
    static long loadedSpriteMask = 0L;
    /**
     * Key bits from keyToMask that are currently down. keyPressed and keyRepeated set bits;
     * keyReleased clears them at once, or after the current frame through pendingReleases.
     */
    static int heldKeys;
    /**
     * Bits that went down since the previous frame, recomputed once per paint. Nearly every screen
     * reads input through isPressedMask or anyPressed on this value.
     */
    static int pressedKeys;
    static int releasedKeys;
    /**
     * Holds the key bits of a second press that matched the first within six frames. It lasts only
     * for the frame of that press and is cleared on the next frame without a press.
     */
    static int doublePressed;
    /**
     * Bits of the last single press, waiting for a possible matching second press. A match
     * consumes it, so a third press starts a new pair.
     */
    static int pendingPress;
    static int previousKeys;
    static int framesSincePress;
    static int lastFrameCounter;
    /**
     * Keys released in the same frame they were pressed. updateKeys removes them from heldKeys
     * only after the frame ran, so even a very short tap shows up in pressedKeys once.
     */
    static int pendingReleases;
    /**
     * Index of the first visible row in scrolling lists (drawMenu and the opponent list). drawMenu
     * resets it to 0 whenever eight or fewer entries are shown.
     */
    static int scrollOffset;
    /**
     * Shared selection index for whatever list is on screen. Some screens reuse it for other
     * things: a line scroll in the help text, a pixel scroll in the endings and a number picker in
     * state 81.
     */
    static int cursor;
    /**
     * Count that moveMenuCursor wraps the cursor over. drawMenu sets it to the shown entry count,
     * and text screens reuse it as a line count or pixel height.
     */
    static int menuCount;
    /**
     * Cursor tile on the battle map, or row (X) and column (Y) in the arrow puzzle. moveMapCursor
     * keeps it within 0..mapLimit-1.
     */
    static int mapCursorX;
    static int mapCursorY;
    /**
     * Exclusive upper bounds for mapCursorX and mapCursorY: 20 in battle, 8 in the arrow puzzle.
     */
    static int mapLimitX;
    static int mapLimitY;
    /**
     * Raised by one after each unpaused updateState. States reset it on entry to time their steps;
     * setting it to -1 makes the next frame see 0.
     */
    static int frameCounter;
    /**
     * How many frames the battle's movement phase lasts. It is set from the longest planned path,
     * and state 2 gives it an initial 8.
     */
    static int moveFrames;
    /**
     * Current screen number, dispatched in updateState. Negative menu actions and script opcode 8
     * also write it directly; mini-games return by copying previousState back.
     */
    static int state;
    /**
     * State that was active before the last change. updateState records it at the end of the frame
     * in which the state changed.
     */
    static int previousState;
    /**
     * Step within the current screen, used by the mini-games, the battle and some menus. Its
     * meaning is local to each screen.
     */
    static int subState;
    static int previousSubState;
    static DirectGraphics directGraphics;
    static Graphics screenGraphics;
    /**
     * All interface strings, read from resource 3 and indexed by number everywhere. texts[76] is
     * the first of the five choice labels; state 28 lets the player rename it, and it is saved
     * with the game.
     */
    static String[] texts;
    static boolean subStateChanged;
    static boolean stateChanged = true;
    /**
     * Mini-game state for each value of script opcode 8's argument nibble. It is filled from
     * record 11 during loading.
     */
    static byte[] gameStates = new byte[7];
    /**
     * Elapsed game time in ticks. The banner shows gameTime/24+1 and gameTime/2%12+1; e.g. 27
     * gives 2 and 2. Training, battles and scene 34 each add one tick.
     */
    static int gameTime;
    /**
     * Text entry box for the name and for texts[76]. It is created on first use, reused, and
     * dropped once a new game starts.
     */
    static OkCancelTextBox textBox;
    /**
     * Scratch list filled by collectItems, the battle's kind menu and the ranking. listIndexes
     * also records which quiz questions were already asked.
     */
    static String[] listLabels = new String[10];
    static byte[] listIndexes = new byte[10];
    static byte listCount;
    /**
     * Bit i set means title i, for skill i, has been earned. It is saved with the game and drawn
     * in state 25.
     */
    static byte earnedTitles = 0;
    /**
     * For each skill, the bestScores index of the extra-mode game unlocked together with its
     * title, or -1 for none. It is loaded from record 11.
     */
    static byte[] skillGames = new byte[6];
    /**
     * Row of menuLabels and menuActions that state 20 shows.
     */
    static int menuIndex;
    /**
     * True on the frame right after state 20's menu row changed, or when the menu is re-entered.
     * It triggers a script scan and the title checks.
     */
    boolean menuChanged;
    /**
     * Labels of each menu row, in the same order as menuActions. Rows 4 to 9 list the owned items
     * of kinds 0 to 5; they start empty and grow through addItem.
     */
    static String[][] menuLabels;
    /**
     * Action chosen in state 20 that is waiting for its mini-game result: an item id plus 20, or
     * 127 for the special kind. 0 means nothing is pending.
     */
    static int pendingAction;
    /**
     * One action byte per menu entry, followed by the parent row that the 65536 key returns to.
     * Values of 20 or more start training (127 included), negative values switch to state -value,
     * and any other value opens that row.
     */
    static byte[][] menuActions =
    {
        {-21, -34, 2, 3, -49, 10, 0}, {-24, -25, 0}, {-31, -32, -33, 0}, {127, 4, 5, 6, 7, 8, 9, 0}, {3},
        {3}, {3}, {3}, {3}, {3}, {-14, -10, -19, 0}
    };
    /**
     * State to enter for each of the four entries of the extra-mode menu (state 80). It is filled
     * from record 11.
     */
    static byte[] extraModeStates = new byte[4];
    /**
     * Per extra-mode game, -1 while locked, otherwise its best score. Index 2 belongs to the
     * target game, 3 to the arrow puzzle, and state minus 40 to the two runner states.
     */
    static int[] bestScores = {-1, -1, -1, -1};
    /**
     * Image slots addressed by bit position in loadSprites masks. Slot 63 is a 128x128 off-screen
     * image used as a drawing buffer.
     */
    static Image[] sprites;
    /**
     * Character names, one per stats row. names[0] is the player's name, set through the text box
     * and saved.
     */
    static String[] names;
    /**
     * 16 values per character from resource 2; row 0 is the player. Column 0 is the player's
     * choice from state 27, 1 a rating, 3 and 4 the maxima of two resources the player keeps in 11
     * and 12, 5 to 10 levels capped at 100; for other rows 11 to 14 are item ids and 15 a
     * sprite-pair index.
     */
    static short[][] stats;
    /**
     * Owned items as (item id, level) byte pairs, with levels from 0 to 100. Offsets into it
     * (powerSlot, findOwnedItem) always point at the id byte.
     */
    static byte[] ownedItems;
    static String defaultName;
    /**
     * Four bytes per item: column 0 its kind, 1 the player choice it belongs to (compared with
     * stats[0][0]), 2 its power and 3 its base cost.
     */
    static byte[][] itemData;
    static String[] itemNames;
    /**
     * Bit n set means hint texts[139 + n] was already shown. It is saved with the game so hints do
     * not repeat.
     */
    static int shownHints = 0;
    /**
     * Input for the next mini-game: a difficulty from 0 to 100, a stats row for the battle's first
     * opponent, or a puzzle number when state 81 sets it.
     */
    static int encounterLevel;
    /**
     * Stats rows of an optional second and third battle opponent, or -1. Script opcode 8 sets them
     * for battles; the opponent list clears them.
     */
    static int secondOpponent;
    static int thirdOpponent;
    /**
     * -1 while the pending action's mini-game has not run yet. Mini-games set 0 to 100 (raw values
     * in some extra modes) before returning to previousState.
     */
    static int resultScore = -1;
    /**
     * Holds one triple per kind: the stat index to raise (-1 for none), the itemData column used
     * in the gain, and the mini-game state to enter.
     */
    static byte[] trainingTable = new byte[18];
    /**
     * Splash image drawn during loading. It is set to null after loading so it can be collected.
     */
    static Image background;
    /**
     * True when a mini-game was started from the extra-mode menu. The games then use fixed
     * settings and record best scores instead of training results.
     */
    static boolean extraMode = false;
    /**
     * Compared with the target's unit index when damage is computed; a match scales the attack by
     * the attacker's stat at 5 + its [7] value. Loaded from record 11.
     */
    static byte[] slotIndex = new byte[6];
    /**
     * True when store "s" existed the last time the title screen was entered. It decides whether
     * Continue works and whether a new game asks first.
     */
    static boolean recordFound;
    /**
     * Answer of the yes/no box: true selects the upper option texts[68]. Each caller sets a
     * default before showing the box.
     */
    static boolean dialogChoice;
    /**
     * 1 while a yes/no box waits for input, 2 once it was confirmed, 4 after a running script has
     * taken the answer as its condition.
     */
    static byte messageState;
    static String messageText;
    /**
     * True while a dialog blocks input and waits for key presses to page through it. Menus and
     * game updates check it before reading keys.
     */
    static boolean dialogActive = false;
    /**
     * Number of lines the last drawWrappedText call drew, or the full line count when it reached
     * the end of the text.
     */
    static int messageLines;
    /**
     * Start of the page of dialogText being shown. textNextOffset is where the next page starts,
     * or -1 when the current page reaches the end.
     */
    static int textOffset;
    static int textNextOffset;
    /**
     * Text shown by the message box, the dialogs and the wrapped text screens. showDialog sets it
     * and resets the paging offsets.
     */
    static String dialogText;
    /**
     * Scene the scripts are checked against; opcode 10 compares it with its operand. It is 0 to 3
     * for the scene states and 5 for the main menu.
     */
    static int sceneIndex;
    /**
     * Script mode: 0 scans for a script whose leading conditions hold, 1 runs one script
     * interactively across frames, 2 no script is running.
     */
    static int scriptFlow;
    static int scriptIndex;
    /**
     * Word position where an interactive script resumes on the next updateScripts call.
     */
    static int scriptJumpPos;
    /**
     * Result of the last condition command. In scan mode a false value stops the current script;
     * in interactive mode it steers jumps (opcode 2) and ends (opcode 9).
     */
    static boolean conditionMet;
    /**
     * Points earned by the current script's mini-games against the maximum possible (100 per
     * game). Opcode 6 uses their ratio to scale stat changes.
     */
    static int scriptScore;
    static int scriptMaxScore;
    static int scriptCount;
    /**
     * Commands of all scripts, two bytes each. Every script starts with four header bytes holding
     * stats rows that opcode 0 uses as speakers.
     */
    static byte[] scriptData;
    /**
     * Byte offset of each script in scriptData, and the index of each script's first string in
     * scriptStrings.
     */
    static short[] scriptOffsets;
    static String[] scriptStrings;
    static short[] scriptStringBase;
    /**
     * One flag per script marking it as finished, plus one extra last flag that opcode 12 with
     * operand 2 sets. It is saved with the game.
     */
    static boolean[] eventFlags;
    /**
     * 20x20 battle map of 4-bit tile types from resource 10. Types 2, 4 and 5 block movement, and
     * 4 and up are drawn raised.
     */
    static byte[][] tileMap;
    /**
     * Pixel scroll of the battle map. It moves one tile step at a time as the cursor nears the
     * screen edges.
     */
    static int viewX;
    static int viewY;
    /**
     * Kind and item the player picked in the battle menus. -1 means the turn is spent without
     * acting.
     */
    static byte chosenKind;
    static byte chosenItem;
    /**
     * Up to four battle units of 15 shorts: [0] stats row, [1],[2] tile, [4],[5] current
     * resources, [6] drawn facing, [7] index into slotIndex, [8],[9] planned tile, [10] chosen
     * facing, [11] chosen item or -1, [12] target, [13],[14] pixel offsets used when drawing.
     */
    static short[][] battleUnits = new short[4][15];
    /**
     * Index of the last live unit. Unit 0 is the player, and defeated opponents are removed by
     * moving the last unit into their slot.
     */
    static int lastUnit;
    /**
     * Offsets in ownedItems of the power item (kind 0) and the move item (kind 1) the player is
     * using.
     */
    static int powerSlot;
    static int moveSlot;
    /**
     * Damage percentage for each relative angle, indexed by (direction + 3) / 2, so directions -3,
     * -1, 1 and 3 map to 0 to 3. Loaded from record 11.
     */
    static byte[] hitChances = new byte[4];
    /**
     * View position the off-screen map layer was last drawn for. Integer.MAX_VALUE forces a
     * redraw.
     */
    static int lastViewX;
    static int lastViewY;
    /**
     * Reach cost stored by spreadReach at [8 - dx][8 - dy] for offsets -8..8 from the unit, used
     * to revisit a tile only along a cheaper path.
     */
    static byte[][] reachGrid;
    /**
     * Per unit, the cost of the path recorded to its destination, which is one less than the
     * number of steps.
     */
    static byte[] pathCost;
    /**
     * Steps of the path currently being explored by spreadReach, indexed by step number.
     */
    static byte[] pathBuffer;
    /**
     * Per unit, the stored step directions toward its destination: -3 and -1 change x by -1 and
     * +1, 1 and 3 change y by -1 and +1.
     */
    static byte[][] pathMoves;
    /**
     * Bitset of reachable offsets: row dx + 8, bit 8 - dy, for offsets -8..8.
     */
    static int[] reachRows;
    static byte reachUnit;
    /**
     * Puzzle cells: 0 empty, 3 and 4 turning tiles the player can swap, 6 another tile type, 1 the
     * start and 2 the goal.
     */
    static byte[][] arrowGrid;
    /**
     * Pixels the arrow head moves per step; four steps cross one 16-pixel cell.
     */
    static int arrowStepPixels = 4;
    /**
     * Quarter step into the next cell (0 to 3), with the head's cell and heading (1 to 4).
     */
    static int arrowStep;
    static int arrowRow;
    static int arrowCol;
    static int arrowDir;
    /**
     * Number of cells the head has entered, compared with parSteps when scoring.
     */
    static int stepCount;
    static byte parSteps;
    /**
     * Frames between arrow steps; lower is faster.
     */
    static byte arrowDelay;
    /**
     * Rounds in one match of the guessing game, rounds finished so far and rounds the player won.
     */
    static int roundsPerMatch;
    static int roundsPlayed;
    static int roundsWon;
    /**
     * Called total and hand (0 to 5) of the player and of the opponent in the current round.
     */
    static int playerCall;
    static int playerHand;
    static int opponentCall;
    static int opponentHand;
    /**
     * 0 while no one has won the round, 1 the player, 2 the opponent.
     */
    static byte roundWinner;
    /**
     * Questions per quiz (5), correct answers, and questions answered so far.
     */
    static int quizTotal;
    static int quizRight;
    static int quizAnswered;
    /**
     * Index of the right answer among the current question's original answers.
     */
    static int correctAnswer;
    /**
     * For each question, [0] the question text and [1..] its answers.
     */
    static String[][] quizQuestions;
    /**
     * Per question, the high nibble is the number of answers and the low nibble the index of the
     * right one.
     */
    static byte[] quizLevels;
    static int quizQuestion;
    /**
     * Mark shown for each of the five questions: 0 none, 1 right, 2 wrong.
     */
    static byte[] quizMarks;
    /**
     * Order in which the four answers are shown: position i shows answer quizChoice[i].
     */
    static byte[] quizChoice;
    /**
     * Distance scrolled, used as the world x of the view. runY is the runner's screen y.
     */
    static int runDistance;
    static int runY;
    /**
     * Frames left in the run, and the starting value for the gauge. Obstacle hits take 5 each.
     */
    static int runTime;
    static int runMax;
    /**
     * Obstacles spawned in this run, used to scale the shooter's hit bonus.
     */
    static int runObstacles;
    /**
     * Scroll speed in pixels per frame, raised by one every 1500 of distance.
     */
    static int runSpeed;
    /**
     * Obstacle world x, screen y and state (0 normal, 2 shot down) for up to maxObstacles entries,
     * kept in spawn order.
     */
    static int[] obstacleX;
    static int[] obstacleY;
    static byte[] obstacleState;
    static int obstacleCount;
    /**
     * Fixed screen x of the runner.
     */
    static int runnerX;
    /**
     * Frames left of the hit pose after touching an obstacle.
     */
    static byte hitFlash;
    /**
     * Four background layers: x positions at 0-3, y positions at 4-7 and speeds at 8-11.
     */
    static int[] layerData;
    static int maxObstacles;
    /**
     * World x and screen y of up to six shots, -1 for a free slot.
     */
    static int[] fireX;
    static int[] fireY;
    static int fireSpeed;
    /**
     * Frames until the next shot can be fired.
     */
    static int fireCooldown;
    /**
     * Obstacles shot down in this run.
     */
    static int hitCount;
    /**
     * Toggled by the 1048576 key; while it is set the shooter fires whenever the cooldown allows.
     */
    static boolean autoFire;
    /**
     * Targets to show in this game and targets still to come, plus the number of targets currently
     * up.
     */
    static int shotsTotal;
    static int shotsLeft;
    static int targetsUp;
    /**
     * Key mask that hits each of the five target slots.
     */
    static int[] shotKeys;
    /**
     * Per target slot: above 0 the target is up for that many more frames, below 0 the hit flash
     * is playing, 0 the slot is empty.
     */
    static int[] shotTimers;
    /**
     * x,y screen pairs of the five target slots, loaded from record 11.
     */
    static byte[] shotPositions;
    /**
     * Hits, misses, and frames the hit sprite stays visible, for the target game.
     */
    int shotsHit;
    int shotsMissed;
    byte shotCooldown;
    /**
     * Limits System.gc to one call per frame; run clears it before every repaint.
     */
    static boolean gcRequested;
    static Random random;
    /**
     * Raw sprite table, resource 6, from which buildSpriteData assembles images, and its sprite
     * count.
     */
    byte[] spriteTable;
    byte spriteCount;
    /**
     * Length of the shared segment placed in every sprite image, read from just after the table
     * entries.
     */
    int resourceSegmentLength;
    /**
     * Fixed first and last bytes of every built sprite image, from record 11.
     */
    static byte[] spriteHeader;
    static byte[] spriteTail;

    /**
     * Allocates the fixed-size scratch arrays once. The 17-entry reach arrays cover offsets -8..8
     * around a unit.
     */
    static
    {
        reachGrid = new byte[17][17];
        pathCost = new byte[4];
        pathBuffer = new byte[17];
        pathMoves = new byte[4][17];
        reachRows = new int[17];
        quizMarks = new byte[5];
        quizChoice = new byte[4];
        obstacleX = new int[10];
        obstacleY = new int[10];
        obstacleState = new byte[10];
        runnerX = 10;
        layerData = new int[]
        {
            200, 230, 260, 300, 50, 90, 70, 130, 4, 5,
            8, 10
        };
        maxObstacles = 5;
        fireX = new int[6];
        fireY = new int[6];
        fireSpeed = 20;
        shotKeys = new int[]
        {
            1, 4, 1048576, 8, 2
        };
        shotTimers = new int[5];
        shotPositions = new byte[10];
        random = new Random(System.currentTimeMillis());
        spriteHeader = new byte[29];
        spriteTail = new byte[12];
    }

    /**
     * sprites is allocated later, in loading state 2; this only clears the static mask so no slot
     * counts as loaded.
     */
    public MainCanvas()
    {
        loadedSpriteMask = 0L;
    }

    /**
     * Any loss of visibility pauses the game; the pause screen waits for the 65536 key.
     */
    public final void hideNotify()
    {
        isPaused = true;
    }

    /**
     * Handles the text box. In state 26, OK stores the player's name and moves to the choice
     * screen 27, and cancel returns to the title. In any other state (the rename in 28), OK stores
     * texts[76] and goes to 29, while cancel returns to 27.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == textBox.okCommand)
        {
            if (state == 26)
            {
                names[0] = textBox.getString();
                state = 27;
            }
            else
            {
                texts[76] = textBox.getString();
                state = 29;
            }
        }
        else if (state == 26)
        {
            // Cancelling the name goes back to the title without starting a game.
            state = 10;
        }
        else
        {
            state = 27;
        }

        // The canvas is shown again and stateChanged is forced, because the state was changed
        // here, outside updateState's own change tracking.
        Vlet.display.setCurrent(this);
        isPaused = false;
        stateChanged = true;
    }

    /**
     * Each paint is one game frame. It rebinds screenGraphics and directGraphics to the Graphics
     * passed in, runs the frame and collects garbage at most once.
     */
    public final void paint(Graphics graphics)
    {
        screenGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        screenGraphics.setFont(font);

        try
        {
            updateKeys();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        requestGc();
    }

    /**
     * Key bookkeeping first, then either the pause screen or one updateState call; frameCounter
     * only advances when not paused.
     */
    private void updateKeys() throws Exception
    {
        // framesSincePress counts frames since the last single press; only such a press resets it.
        framesSincePress++;
        // A bit is pressed when it is held now but was not last frame, and released in the
        // opposite case; e.g. previous 0b01 and held 0b11 give pressed 0b10.
        pressedKeys = ~previousKeys & heldKeys;
        releasedKeys = previousKeys & ~heldKeys;
        previousKeys = heldKeys;

        if (pressedKeys != 0)
        {
            // a second press of the same keys within a few frames counts as a double press
            if (pendingPress != 0 && framesSincePress < 6 && pendingPress == pressedKeys)
            {
                doublePressed = pressedKeys;
                pendingPress = 0;
            }
            else
            {
                // A press that is not the matching second one starts a new six-frame window and
                // becomes the candidate for a double press.
                framesSincePress = 0;
                doublePressed = 0;
                pendingPress = pressedKeys;
            }
        }
        else if (doublePressed != 0)
        {
            doublePressed = 0;
        }

        // Every frame starts with the full 128x128 screen as clip, since screens narrow it for
        // scrolling text and translate for panels.
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.clipRect(0, 0, 128, 128);

        if (isPaused)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("游戏暂停", 64, 64, 33);
            drawRightKeyHint();

            // Only the 65536 key, mapped from key code -7, resumes.
            if (isPressedMask(65536))
            {
                isPaused = false;
            }

            // Releases that came in during the frame of their press are applied only now, so that
            // press was still seen as held this frame.
            heldKeys &= ~pendingReleases;
            pendingReleases = 0;
        }
        else
        {
            updateState();
            frameCounter++;
            heldKeys &= ~pendingReleases;
            pendingReleases = 0;
        }
    }

    /**
     * The resource file "/r" is a chain of records, each starting with a short byte length.
     * Skipping index lengths leaves the stream at the length prefix of record index; callers read
     * that short themselves or use readResourceBytes, and must close the stream.
     */
    final DataInputStream openResource(int index) throws IOException
    {
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/r");
        DataInputStream stream = new DataInputStream(resourceAsStream);

        for (int i = 0; i < index; i++)
        {
            stream.skipBytes(stream.readShort());
        }

        return stream;
    }

    final byte[] readResourceBytes(int index) throws IOException
    {
        DataInputStream stream;
        // The record's length prefix sizes the array, so the whole record body is read without its
        // prefix.
        byte[] bytes = new byte[(stream = openResource(index)).readShort()];
        stream.readFully(bytes);
        stream.close();
        return bytes;
    }

    /**
     * Decodes a resource record as an image. An IO failure yields null, which later drawImage
     * calls would receive.
     */
    final Image loadImage(int index)
    {
        try
        {
            byte[] bytes;
            return Image.createImage(bytes = readResourceBytes(index), 0, bytes.length);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Runs one frame of the current state. Each case draws its screen and may assign a new state;
     * the comparison at the end turns that into stateChanged for the next frame.
     */
    private void updateState() throws Exception
    {
        // Captured before dispatch so any state change made during this frame, however deep, is
        // detected afterwards.
        int previous = state;

        switch (state)
        {
            // First frame: shows resource 0 as a splash and moves straight on to state 1.
            case 0:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                background = loadImage(0);
                state = 1;
                break;

            case 1:
                if (stateChanged)
                {
                    frameCounter = 0;
                }

                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.drawImage(background, 64, 64, 3);

                // Frame 1 unpacks record 11 at fixed offsets: 0-3 extraModeStates, 8-11 hitChances,
                // 12-17 slotIndex, 18-23 skillGames, 24-30 gameStates, 31-40 shotPositions, 41-58
                // trainingTable, 59-87 spriteHeader, 88-99 spriteTail. The record must be at least
                // 100 bytes.
                if (frameCounter == 1)
                {
                    byte[] bytes;
                    System.arraycopy(bytes = readResourceBytes(11), 0, extraModeStates, 0, 4);
                    System.arraycopy(bytes, 8, hitChances, 0, 4);
                    System.arraycopy(bytes, 12, slotIndex, 0, 6);
                    System.arraycopy(bytes, 18, skillGames, 0, 6);
                    System.arraycopy(bytes, 24, gameStates, 0, 7);
                    System.arraycopy(bytes, 31, shotPositions, 0, 10);
                    System.arraycopy(bytes, 41, trainingTable, 0, 18);
                    System.arraycopy(bytes, 59, spriteHeader, 0, 29);
                    System.arraycopy(bytes, 88, spriteTail, 0, 12);
                }

                // After ten frames the splash is replaced by resource 1 and loading continues in
                // state 2.
                if (frameCounter == 10)
                {
                    state = 2;
                    background = null;
                    background = loadImage(1);
                }

                break;

            // Loads one resource per frame so the splash keeps being drawn: frame 0 characters, 1
            // texts, 2 scripts, 3 items, 4 the sprite table, 6 menus, 8 saved scores.
            case 2:
                if (stateChanged)
                {
                    frameCounter = 0;
                    moveFrames = 8;
                    sprites = new Image[64];
                }

                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.drawImage(background, 64, 64, 3);

                if (frameCounter == 0)
                {
                    // The record's own length prefix is read and dropped; the first data byte is
                    // the character count.
                    DataInputStream stream;
                    (stream = openResource(2)).readShort();
                    byte count;
                    names = new String[count = stream.readByte()];
                    stats = new short[count][16];

                    for (int i = 0; i < count; i++)
                    {
                        for (int j = 0; j < 16; j++)
                        {
                            // Columns 3 and 4 are stored as shorts and every other column as one
                            // byte, and saveGame and state 29 rely on the same split.
                            stats[i][j] = j != 3 && j != 4 ? stream.readByte() : stream.readShort();
                        }

                        names[i] = readString(stream, -1);
                    }

                    stream.close();
                }

                if (frameCounter == 1)
                {
                    DataInputStream stream;
                    (stream = openResource(3)).readShort();
                    // The string count is a signed byte plus 256, so the array is at least 128
                    // entries long.
                    texts = new String[stream.readByte() + 256];
                    int i = 0;
                    int j = 0;
                    int runLeft = 0;

                    // the first four groups of strings have fixed lengths equal to the group number
                    while (j < texts.length)
                    {
                        // Strings come in runs, each preceded by its length byte; a new run raises
                        // the group number i used for the fixed lengths.
                        if (runLeft == 0)
                        {
                            runLeft = stream.readByte();
                            i++;
                        }

                        // Groups 1 to 4 hold strings of exactly 1 to 4 chars with no length
                        // prefix; later groups carry their own length byte.
                        texts[j++] = readString(stream, i <= 4 ? i : -1);
                        runLeft--;
                    }

                    // Kept so a new game can restore texts[76] after a rename.
                    defaultName = texts[76];
                    stream.close();
                }

                if (frameCounter == 2)
                {
                    loadScripts();
                    // One flag per script plus the extra flag set by opcode 12; all start cleared.
                    eventFlags = new boolean[scriptCount + 1];

                    for (int i = 0; i < eventFlags.length; i++)
                    {
                        eventFlags[i] = false;
                    }
                }

                if (frameCounter == 3)
                {
                    DataInputStream stream;
                    (stream = openResource(5)).readShort();
                    byte count;
                    itemData = new byte[count = stream.readByte()][4];
                    itemNames = new String[count];

                    for (int i = 0; i < count; i++)
                    {
                        itemData[i][0] = stream.readByte();
                        itemData[i][1] = stream.readByte();
                        itemData[i][2] = stream.readByte();
                        itemData[i][3] = stream.readByte();
                        itemNames[i] = readString(stream, -1);
                    }

                    stream.close();
                }

                if (frameCounter == 4)
                {
                    spriteTable = readResourceBytes(6);
                    // Byte 2 holds the sprite count; the 12-byte entries start at offset 3, so the
                    // big-endian short at 12 * count + 4 gives the shared segment length.
                    spriteCount = spriteTable[2];
                    resourceSegmentLength = ((spriteTable[12 * spriteCount + 1 + 3] & 255) << 8) + (spriteTable[12 * spriteCount + 2 + 3] & 255);
                    // The extra increment makes the counter skip frame 5, so the menus are built
                    // on frame 6.
                    ++frameCounter;
                }

                if (frameCounter == 6)
                {
                    // Rows line up with menuActions. Rows 4 to 9, the item lists, start empty and
                    // are filled by addItem or loadGame.
                    menuLabels = new String[][]
                    {
                        {texts[82], texts[83], texts[84], texts[85], texts[86], texts[87]}, {texts[70], texts[75]},
                        {texts[11], texts[12], texts[13]},
                        {texts[14], texts[33], texts[34], texts[35], texts[36], texts[37], texts[38]}, new String[0],
                        new String[0], new String[0], new String[0], new String[0], new String[0],
                        {texts[72], texts[73], texts[74]}
                    };
                }

                if (frameCounter == 8)
                {
                    // Best scores are read last; then the splash is released and the title screen
                    // follows.
                    loadAchievements();
                    background = null;
                    requestGc();
                    state = 10;
                }

                break;

            // Title menu with five entries: new game, continue, extra mode, help and exit.
            case 10:
                if (stateChanged)
                {
                    recordFound = false;

                    // Opening "s" without create fails when no save exists, so reaching the next
                    // line proves a save is there.
                    try
                    {
                        RecordStore store = RecordStore.openRecordStore("s", false);
                        recordFound = true;
                        store.closeRecordStore();
                    }
                    catch (Exception e) {}

                    // The mask passed selects the sprite slots this screen draws; slots outside it
                    // are freed.
                    loadSprites(288230377762324480L);
                    cursor = 0;
                    menuCount = 5;
                }

                // 1179648 combines the 1048576 and 131072 bits from keyToMask, so the fire keys
                // and key -6 both confirm.
                if (isPressedMask(1179648))
                {
                    if (cursor == 0)
                    {
                        // With an existing save, a new game first asks in state 11 whether to
                        // overwrite it; otherwise it goes straight to naming.
                        state = recordFound ? 11 : 26;
                        texts[76] = defaultName;
                    }

                    // Continue only works when a save was found; its label is greyed otherwise.
                    if (cursor == 1 && recordFound)
                    {
                        loadGame();
                        state = 20;
                        menuIndex = 0;
                    }

                    if (cursor == 2)
                    {
                        state = 80;
                    }

                    if (cursor == 3)
                    {
                        state = 14;
                    }

                    if (cursor == 4)
                    {
                        state = 19;
                    }
                }

                moveMenuCursor();
                drawMenuBackground();

                for (int i = 0; i < menuCount; i++)
                {
                    // Entries use texts 94 to 98. The cursor entry gets color 65280, and a missing
                    // save greys entry 1.
                    drawOutlinedText(texts[94 + i], 66, 15 * i + 28, cursor == i ? 65280 : (i == 1 && !recordFound ? 8947848 : 14745475), 0);
                }

                break;

            // Asks before a new game replaces the existing save. dialogChoice starts false, so an
            // immediate confirm keeps the save.
            case 11:
                if (stateChanged)
                {
                    loadSprites(864691130065747968L);
                    dialogChoice = false;
                    setMessage(texts[138] + "?");
                }

                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                drawSprite(58, 0, 0);
                drawMessage();

                if (messageState == 2)
                {
                    // Yes goes on to naming, no returns to the title.
                    state = dialogChoice ? 26 : 10;
                }

                break;

            // Help screen: the whole help text from resource 9 is scrolled by line within a
            // clipped area.
            case 14:
                if (stateChanged)
                {
                    loadSprites(0L);
                    DataInputStream stream;
                    (stream = openResource(9)).readShort();
                    // The text length is stored as a short right after the record's own prefix and
                    // passed to readString as a fixed length.
                    showDialog(readString(stream, stream.readShort()), false);
                    stream.close();
                    // Drawn once at x 130, off screen, only so drawWrappedText counts the lines
                    // into messageLines.
                    drawWrappedAt(130, 2, 115, 1000, 16777215);
                    cursor = 0;
                    menuCount = messageLines;
                    requestGc();
                }

                // isHeld instead of isPressedMask makes the text keep scrolling one line per frame
                // while a key is held.
                if (isHeld(1) && cursor > 0)
                {
                    cursor--;
                }

                // Ten lines fit in the box, so the cursor stops once the last line is visible.
                if (isHeld(2) && cursor + 10 < menuCount)
                {
                    cursor++;
                }

                if (isPressedMask(65536))
                {
                    state = previousState;
                }

                drawButton(0, 0, 128, 128, false);
                screenGraphics.setClip(7, 5, 115, 120);
                screenGraphics.setColor(0);
                // Lines are 12 px apart, so the text shifts up 12 px for each line scrolled.
                drawWrappedAt(7, 5 - cursor * 12, 115, menuCount, 0);
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.setColor(16763904);
                screenGraphics.drawLine(122, 2, 122, 120);
                screenGraphics.setColor(13369344);
                // The scroll marker maps cursor 0..menuCount-10 onto 118 px; e.g. 30 lines with
                // cursor 10 puts it at 10 * 118 / 20 + 2 = 61.
                screenGraphics.fillRect(121, cursor * 118 / (menuCount - 10) + 2, 3, 3);
                drawRightKeyHint();
                break;

            // Closing screen shown for 14 frames before exitRequested ends the loop.
            case 19:
                if (stateChanged)
                {
                    frameCounter = 0;
                }

                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.setColor(16777215);
                drawLabel(texts[126], 64, 54, 17);
                screenGraphics.setColor(14540253);
                drawLabel("www.gamestudio.example", 64, 72, 17);

                if (frameCounter == 14)
                {
                    exitRequested = true;
                }

                break;

            // Main menu. It shows the time banner and the current row's entries, reacts to a
            // finished mini-game through pendingAction, and runs the scene-5 scripts when row 0 is
            // entered.
            case 20:
            {
                int previousMenu = menuIndex;

                if (stateChanged)
                {
                    // Unless the script scan has already finished (scriptFlow 2), entering the
                    // menu restarts the scan and counts as a menu change; without a pending
                    // training action the menu also returns to row 0.
                    if (scriptFlow != 2)
                    {
                        scriptFlow = 0;
                        menuChanged = true;

                        if (pendingAction == 0)
                        {
                            menuIndex = 0;
                        }
                    }

                    menuCount = menuLabels[menuIndex].length;
                    cursor = 0;
                }

                // Called every frame, but loadSprites only decodes slots that are missing, so this
                // costs little once the backdrop is loaded.
                loadSprites(1L << (menuIndex == 1 ? 55 : 57));

                // Entering row 0 checks the scene-5 scripts; one that turns interactive hands over
                // to state 36, which keeps running it.
                if (menuChanged && menuIndex == 0)
                {
                    sceneIndex = 5;
                    scriptFlow = 0;
                    updateScripts();

                    if (scriptFlow == 1)
                    {
                        state = 36;
                    }
                    else if (!dialogActive)
                    {
                        // award a title for each skill that reached 100
                        for (int i = 0; i < 6; i++)
                        {
                            // Titles are only checked while no dialog is up; the loop stops after
                            // the first new title so each one gets its own dialog.
                            if ((earnedTitles & 1 << i) == 0 && stats[0][i + 5] == 100)
                            {
                                dialogText = null;
                                earnedTitles |= 1 << i;
                                int gain;
                                // Each title also raises stats[0][2] by up to 10, never past 100;
                                // e.g. 95 gains 5.
                                stats[0][2] += gain = Math.min(10, 100 - stats[0][2]);
                                dialogText = texts[127] + texts[i + 33] + texts[137] + "“" + texts[88 + i] + "”\n" + texts[30] + "+" + gain;

                                // The first title tied to a game also unlocks it in extra mode by
                                // changing its best score from -1 to 0.
                                if (skillGames[i] != -1 && bestScores[skillGames[i]] == -1)
                                {
                                    bestScores[skillGames[i]] = 0;
                                    dialogText = dialogText + "\n\n" + texts[135] + ":" + texts[99 + skillGames[i]];
                                }

                                showDialog(dialogText, true);
                                break;
                            }
                        }
                    }
                }

                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                drawSprite(menuIndex == 1 ? 55 : 57, 0, 0);
                // The banner shows gameTime/24+1 and gameTime/2%12+1 between texts 1, 2 and 3.
                drawTextBanner(texts[1] + (gameTime / 24 + 1) + texts[2] + (gameTime / 2 % 12 + 1) + texts[3], 1, 1);

                // When no dialog is paging, the highlighted entry's label is shown in the bottom
                // box without blocking input.
                if (!updateDialog())
                {
                    showDialog(menuLabels[menuIndex][cursor], false);
                    drawMessageBox(true);
                }

                drawMenu(menuLabels[menuIndex], 0, menuLabels[menuIndex].length);

                // On the frame after a training choice resultScore is still -1, so the mini-game
                // is started. When it returns to state 20 with a score, the same branch applies
                // the gains and clears pendingAction.
                if (pendingAction > 0)
                {
                    // Training actions are item ids plus 20, so this recovers the item id; it is
                    // not used for action 127.
                    int item = pendingAction - 20;
                    int kind;

                    // Action 127 is its own kind; for items the kind comes from itemData column 0.
                    if ((kind = pendingAction > 100 ? pendingAction : itemData[item][0]) == 127)
                    {
                        if (resultScore == -1)
                        {
                            // Action 127 starts state 60 with a random difficulty from 20 to 79.
                            encounterLevel = randomInt(60) + 20;
                            state = 60;
                        }
                        else
                        {
                            dialogText = "";
                            int gainA;

                            // Restores resource 11 by resultScore percent of its maximum 3, not
                            // past the maximum; e.g. maximum 200, current 150 and score 50 gives
                            // min(100, 50) = 50.
                            if ((gainA = Math.min(stats[0][3] * resultScore / 100, stats[0][3] - stats[0][11])) > 0)
                            {
                                stats[0][11] += gainA;
                                dialogText = dialogText + texts[31] + texts[54] + gainA + texts[4] + ".";
                            }

                            int gainB;

                            // The same rule for resource 12 against its maximum 4.
                            if ((gainB = Math.min(stats[0][4] * resultScore / 100, stats[0][4] - stats[0][12])) > 0)
                            {
                                stats[0][12] += gainB;
                                dialogText = dialogText + "\n" + texts[32] + texts[54] + gainB + texts[4] + ".";
                            }

                            showDialog(dialogText, true);
                            pendingAction = 0;
                        }
                    }
                    else
                    {
                        // trainingTable holds three bytes per kind, so kindRow is where this
                        // kind's triple starts.
                        int kindRow = kind * 3;

                        if (resultScore == -1)
                        {
                            // The mini-game's difficulty is the player's current level in this
                            // kind.
                            encounterLevel = stats[0][kind + 5];
                            // The third byte of the triple names the mini-game state.
                            state = trainingTable[kindRow + 2];
                        }
                        else
                        {
                            // Offset of the trained item's pair in ownedItems; its level is at
                            // owned + 1.
                            int owned = findOwnedItem(item);
                            String resultString = "";
                            int gainC;

                            // The item's level rises by 8 * score / 100, capped at 100; e.g. score
                            // 75 gives 6.
                            if ((gainC = Math.min(8 * resultScore / 100, 100 - ownedItems[owned + 1])) > 0)
                            {
                                ownedItems[owned + 1] += gainC;
                                resultString = resultString + itemNames[item] + texts[128] + texts[55] + gainC + texts[4] + ".\n";
                            }

                            int gainD;

                            // Raises stat trainingTable[k], and the column 8 after it, by level *
                            // (30 + item column) * score / 10000. The stat is kept at or below
                            // 9999.
                            if (trainingTable[kindRow] != -1 && (gainD = Math.min(ownedItems[owned + 1] * (30 + itemData[item][trainingTable[kindRow + 1]]) * resultScore / 10000, 9999 - stats[0][trainingTable[kindRow]])) > 0)
                            {
                                // The gain is added to the stat and to the column 8 after it, so a
                                // maximum and its current value grow together.
                                stats[0][trainingTable[kindRow]] += gainD;
                                stats[0][trainingTable[kindRow] + 8] += gainD;
                                resultString = resultString + texts[28 + trainingTable[kindRow]] + texts[55] + gainD + texts[4] + ".\n";
                            }

                            int gainE;

                            // The kind's level, column kind + 5, rises by 4 * score / 100 and is
                            // capped at 100; e.g. score 100 gives 4.
                            if ((gainE = Math.min(4 * resultScore / 100, 100 - stats[0][kind + 5])) > 0)
                            {
                                stats[0][kind + 5] += gainE;
                                resultString = resultString + texts[kind + 33] + texts[55] + gainE + texts[4] + ".";
                            }

                            byte nextItem;

                            // Once the item reaches level 100, the next stronger item of the same
                            // kind for the player's choice is granted, if one exists.
                            if (ownedItems[owned + 1] >= 100 && (nextItem = findNextItem(itemData[item][0])) != -1)
                            {
                                addItem(nextItem);
                                resultString = resultString + "\n" + texts[56] + itemNames[nextItem];
                            }

                            // Best of levels 7 to 10, starting from 0.
                            short bestSkill = 0;

                            for (int k = 0; k < 4; k++)
                            {
                                if (stats[0][7 + k] > bestSkill)
                                {
                                    bestSkill = stats[0][7 + k];
                                }
                            }

                            // The rating stats[0][1] is the harmonic mean of levels 5, 6 and the
                            // best of 7-10: three times their product over the sum of pairwise
                            // products. E.g. 60, 60 and 60 gives 648000 / 10800 = 60.
                            stats[0][1] = (short)(3 * stats[0][5] * stats[0][6] * bestSkill / (stats[0][6] * stats[0][5] + stats[0][6] * bestSkill + stats[0][5] * bestSkill));
                            showDialog(resultString, true);
                            pendingAction = 0;
                        }
                    }
                }

                // Menu input is ignored while a dialog pages, so a key press only advances the
                // text.
                if (!dialogActive)
                {
                    if (isPressedMask(1179648))
                    {
                        byte action;

                        // Action values: 20 and more train, negative ones change state, other
                        // values open a menu row.
                        if ((action = menuActions[menuIndex][cursor]) >= 20)
                        {
                            // Each training costs one time tick; resultScore -1 makes the branch
                            // above start the mini-game next frame.
                            gameTime++;
                            pendingAction = action;
                            resultScore = -1;
                        }
                        else if (action < 0)
                        {
                            menuChanged = true;
                            state = -action;

                            // Going back to the title or exiting saves first.
                            if (state == 10 || state == 19)
                            {
                                saveGame();
                            }
                        }
                        else if (menuIndex == 3 && menuLabels[action].length <= 0)
                        {
                            // In row 3, an item row with no entries shows a message naming it
                            // instead of opening it.
                            showDialog(texts[129] + menuLabels[menuIndex][cursor], true);
                        }
                        else
                        {
                            // Opens the chosen row with the cursor on its first entry.
                            menuIndex = action;
                            cursor = 0;
                        }
                    }

                    if (isPressedMask(65536) && menuIndex != 0)
                    {
                        // The last action byte of every row is its parent row.
                        menuIndex = menuActions[menuIndex][menuActions[menuIndex].length - 1];
                        cursor = 0;
                    }
                }

                // menuChanged is true only on the frame after the menu changed.
                menuChanged = previousMenu != menuIndex;
                break;
            }

            // Status screen. The 131072 key switches between the resources-and-rating page and the
            // six levels.
            case 21:
            {
                if (stateChanged)
                {
                    loadSprites(1L);
                    subState = 0;
                }

                if (isPressedMask(131072))
                {
                    subState = 1 - subState;
                }

                drawButton(0, 0, 128, 128, false);
                drawSprite(0, 4, 8);
                drawOutlinedText(names[0], 35, 15, 255, 16777215);
                // texts[76 + choice] is the label of the choice made in state 27.
                drawOutlinedText(texts[76 + stats[0][0]], 75, 15, 255, 16777215);

                if (subState == 0)
                {
                    screenGraphics.setColor(0);
                    drawLabel(texts[31] + ":" + stats[0][11] + "/" + stats[0][3], 35, 45, 20);
                    drawLabel(texts[32] + ":" + stats[0][12] + "/" + stats[0][4], 35, 60, 20);
                    screenGraphics.setColor(0);
                    // Ratings appear as one of the texts from 103 by tens: 0-9 gives texts[103]
                    // and 100 gives texts[113]. The second value uses texts from 114 the same way.
                    drawLabel(texts[29] + ": " + texts[103 + stats[0][1] / 10], 35, 75, 20);
                    drawLabel(texts[30] + ": " + texts[114 + stats[0][2] / 10], 35, 90, 20);
                }
                else
                {
                    int lineY = 42;
                    screenGraphics.setColor(0);

                    // Labels texts[33] to texts[38] belong to levels 5 to 10.
                    for (int i = 5; i < 11; ++i)
                    {
                        drawLabel(texts[28 + i] + ": " + (i != 3 && i != 4 ? texts[103 + stats[0][i] / 10] : stats[0][i] + ""), 35, lineY, 20);
                        lineY += 13;
                    }
                }

                drawLeftKeyHint();
                drawRightKeyHint();

                if (isPressedMask(65536))
                {
                    state = 20;
                }

                break;
            }

            // Ranking of the player against five fixed stats rows by rating (column 1).
            case 24:
                if (stateChanged)
                {
                    // Fixed list of stats rows in display order before the player is placed.
                    listIndexes[0] = 3;
                    listIndexes[1] = 4;
                    listIndexes[2] = 28;
                    listIndexes[3] = 6;
                    listIndexes[4] = 29;
                    int i = 0;

                    // insert the player into the ranking by rating
                    while (i < 5)
                    {
                        // The player goes before the first entry whose rating is lower and the
                        // others shift down, dropping the last. E.g. ratings 80, 70, 60, 50, 40
                        // and a player with 65 puts the player third.
                        if (stats[0][1] <= stats[listIndexes[i]][1])
                        {
                            i++;
                            continue;
                        }

                        for (int j = 4; j >= i + 1; j--)
                        {
                            listIndexes[j] = listIndexes[j - 1];
                        }

                        listIndexes[i] = 0;
                        break;
                    }

                    // listLabels mirrors the names, although the drawing below reads names
                    // directly.
                    for (int j = 0; j < 5; j++)
                    {
                        listLabels[j] = names[listIndexes[j]];
                    }
                }

                drawButton(0, 0, 128, 128, false);
                screenGraphics.setColor(0);
                drawLabel("高手榜", 64, 8, 17);

                for (int i = 0; i < 5; i++)
                {
                    drawButton(30, 24 + i * 20, 68, 18, true);
                    screenGraphics.setColor(0);
                    drawLabel(names[listIndexes[i]], 64, 27 + i * 20, 17);
                }

                drawRightKeyHint();

                if (isPressedMask(65536))
                {
                    state = 20;
                    menuIndex = 1;
                }

                break;

            // Shows the six titles; only earned ones show their text.
            case 25:
                drawButton(0, 0, 128, 128, false);
                screenGraphics.setColor(0);
                drawLabel("获", 14, 27, 20);
                drawLabel("得", 14, 47, 20);
                drawLabel("称", 14, 67, 20);
                drawLabel("号", 14, 87, 20);

                for (int i = 0; i < 6; i++)
                {
                    // Bit i of earnedTitles marks title i as earned.
                    drawButton(40, 12 + i * 18, 68, 16, (earnedTitles & 1 << i) != 0);

                    if ((earnedTitles & 1 << i) != 0)
                    {
                        screenGraphics.setColor(0);
                        drawLabel(texts[88 + i], 74, 15 + 18 * i, 17);
                    }
                }

                drawRightKeyHint();

                if (isPressedMask(65536))
                {
                    state = 20;
                    menuIndex = 1;
                }

                break;

            // Name entry on the text box. The box is created once and then reconfigured;
            // commandAction picks the next state from its result.
            case 26:
                if (stateChanged)
                {
                    if (textBox == null)
                    {
                        textBox = new OkCancelTextBox("", names[0], 4, TextField.ANY, this);
                    }

                    textBox.configure(texts[52] + texts[131] + "?", names[0], 4, TextField.ANY);
                    Vlet.display.setCurrent(textBox);
                }

                break;

            // Choice of five starting entries, texts 76 to 80, stored in stats[0][0].
            case 27:
                if (stateChanged)
                {
                    cursor = 0;
                    menuCount = 5;
                }

                drawMenuBackground();
                screenGraphics.translate(60, 25);

                for (int i = 0; i < menuCount; i++)
                {
                    drawOutlinedText(texts[76 + i], 6, 15 * i + 3, cursor == i ? 16777215 : 14745475, 0);
                }

                screenGraphics.translate(-60, -25);
                screenGraphics.setColor(0);
                drawLeftKeyHint();
                drawRightKeyHint();
                moveMenuCursor();

                if (isPressedMask(1179648))
                {
                    // Entry 0 lets the player rename texts[76] in state 28 first; the others go
                    // straight to the confirmation screen.
                    if ((stats[0][0] = (byte)cursor) == 0)
                    {
                        state = 28;
                    }
                    else
                    {
                        state = 29;
                    }
                }

                // The 65536 key returns to name entry.
                if (isPressedMask(65536))
                {
                    state = 26;
                }

                break;

            // Rename of texts[76], reusing the text box; commandAction moves on to 29 or back to
            // 27.
            case 28:
                if (stateChanged)
                {
                    textBox.configure(texts[52] + texts[132] + "?", texts[76], 4, TextField.ANY);
                    Vlet.display.setCurrent(textBox);
                }

                break;

            // Confirmation screen showing the name and choice; confirming builds a new game from
            // scratch.
            case 29:
                drawMenuBackground();
                drawOutlinedText(texts[25] + ":", 66, 28, 14745475, 0);
                drawOutlinedText(names[0], 66, 42, 0, 16777215);
                drawOutlinedText(texts[28] + ":", 66, 56, 14745475, 0);
                drawOutlinedText(texts[76 + stats[0][0]], 66, 70, 0, 16777215);
                drawLeftKeyHint();
                drawRightKeyHint();

                if (isPressedMask(1179648))
                {
                    // Starting a new game resets the flags and empties menus 4-9 down to their
                    // parent entry. The player starts with the first items of kinds 0 and 1, plus
                    // one tied to the choice: entries 1 to 4 give kind 2 to 5, and entry 0 gives a
                    // random kind from 2 to 5.
                    for (int i = 0; i < eventFlags.length; i++)
                    {
                        eventFlags[i] = false;
                    }

                    for (int i = 4; i <= 9; ++i)
                    {
                        menuLabels[i] = null;
                        menuLabels[i] = new String[0];
                        menuActions[i] = null;
                        // Each item row keeps only its parent action 3.
                        menuActions[i] = new byte[]
                        {
                            3
                        };
                    }

                    // ownedItems is emptied before the starter items are added, so each one lands
                    // first in its kind's menu row.
                    ownedItems = null;
                    ownedItems = new byte[0];
                    addItem(findNextItem(0));
                    addItem(findNextItem(1));
                    // E.g. choice 3 gives kind 4, while entries 0 and 5 give a random kind from 2
                    // to 5.
                    addItem(findNextItem(stats[0][0] != 0 && stats[0][0] != 5 ? stats[0][0] + 1 : randomInt(4) + 2));
                    DataInputStream stream;
                    (stream = openResource(2)).readShort();
                    stream.readByte();
                    stream.readByte();

                    for (int i = 1; i < 16; i++)
                    {
                        stats[0][i] = i != 3 && i != 4 ? stream.readByte() : stream.readShort();
                    }

                    stream.close();
                    // Both resources start full.
                    stats[0][11] = stats[0][3];
                    stats[0][12] = stats[0][4];
                    gameTime = 0;
                    earnedTitles = 0;
                    // The new game is saved right away, replacing any old save.
                    saveGame();
                    state = 20;
                    menuIndex = 0;
                    // -1 so the menu sees frame 0 on its first frame.
                    frameCounter = -1;
                    // The text box is no longer needed; the next name entry creates a new one.
                    textBox = null;
                    requestGc();
                }

                if (isPressedMask(65536))
                {
                    state = 27;
                }

                break;

            // Scene states: the scripts for this scene run with the scene backdrop, and the scene
            // label is shown when nothing is running.
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                if (stateChanged)
                {
                    // sceneIndex is the scene number 0..3, or 5 for state 36; script opcode 10
                    // reads it.
                    sceneIndex = state - 31;

                    // Coming back from the menu with the scan finished restarts it, so this
                    // scene's scripts are checked.
                    if (previousState == 20 && scriptFlow == 2)
                    {
                        scriptFlow = 0;
                    }

                    loadSprites(36028797018963968L);
                }

                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                drawSprite(55, 0, 0);

                // With no dialog up and no script running, the scene's label from the current menu
                // row is shown at the bottom.
                if (!updateDialog() && (scriptIndex == -1 || scriptFlow == 2))
                {
                    showDialog(menuLabels[menuIndex][sceneIndex], false);
                    drawMessageBox(true);
                    drawRightKeyHint();
                }

                // A yes/no box asked by opcode 1 stays up until it is answered.
                if (messageState == 1)
                {
                    drawMessage();
                }

                // The answer to a script's question becomes its condition, and state 4 marks it as
                // used so it is not read again.
                if (scriptIndex != -1 && scriptFlow == 1 && messageState == 2)
                {
                    conditionMet = dialogChoice;
                    messageState = 4;
                }
                else if (!dialogActive && messageState != 1)
                {
                    // Otherwise, once nothing is waiting, the scripts advance by one step or scan
                    // again.
                    updateScripts();
                }

                // While an interactive script is running, the scene cannot be left.
                if (scriptIndex != -1 && scriptFlow == 1)
                {
                    break;
                }

                // Scene 34 ends at once: it costs one tick and returns to menu row 1.
                if (state == 34)
                {
                    gameTime++;
                    menuIndex = 1;
                    cursor = 0;
                    state = 20;
                }
                else if (state == 36)
                {
                    // State 36 returns to menu row 0 once its script has finished.
                    menuIndex = 0;
                    cursor = 0;
                    state = 20;
                }
                else if (isPressedMask(65536))
                {
                    state = 20;
                }

                break;

            case 35:
                updateTargetGame(screenGraphics);
                break;

            case 40:
            case 41:
                updateRunner(screenGraphics);
                break;

            // Opponent list for battles. Coming back from a finished battle (state 50) goes
            // straight to the menu, since the battle has already set its result dialog.
            case 49:
                if (stateChanged)
                {
                    if (previousState == 50)
                    {
                         state = 20;
                         break;
                    }
                    else
                    {
                        // Stats rows 1 to 27 are listed, eight at a time.
                        menuCount = 28;
                        cursor = 0;
                        scrollOffset = 0;
                    }
                }

                drawButton(0, 0, 128, 128, false);
                screenGraphics.setColor(16763904);
                screenGraphics.drawLine(7, 7, 7, 116);
                screenGraphics.setColor(13369344);
                // The scroll marker maps scrollOffset 0..menuCount-9 onto 106 px.
                screenGraphics.fillRect(6, scrollOffset * 106 / (menuCount - 9) + 7, 3, 3);

                for (int i = 0; i < 8; i++)
                {
                    int rowY = 6 + 14 * i;
                    // Screen row i shows stats row i + scrollOffset + 1, so cursor value c stands
                    // for row c + 1.
                    int rowIndex = i + scrollOffset + 1;
                    screenGraphics.setColor(cursor + 1 == rowIndex ? 16711680 : 0);
                    drawLabel(names[rowIndex], 14, rowY, 20);
                    screenGraphics.setColor(5592405);
                    drawLabel(texts[103 + stats[rowIndex][1] / 10], 70, rowY, 20);
                }

                drawLeftKeyHint();
                drawRightKeyHint();

                if (cursor > 0 && isHeld(1))
                {
                    cursor--;
                }

                // The cursor stops at 26, the last of the 27 rows.
                if (cursor < 26 && isHeld(2))
                {
                    cursor++;
                }

                // scrollOffset follows the cursor so it stays among the eight visible rows.
                if (cursor < scrollOffset)
                {
                    scrollOffset--;
                }

                if (cursor > scrollOffset + 7)
                {
                    scrollOffset++;
                }

                if (isPressedMask(1179648))
                {
                    // frameCounter -1 so the battle sees 0 on its first frame.
                    frameCounter = -1;
                    state = 50;
                    // The first opponent's stats row; no extra opponents.
                    encounterLevel = cursor + 1;
                    thirdOpponent = -1;
                    secondOpponent = -1;
                    gameTime++;
                }

                if (isPressedMask(65536))
                {
                    state = 20;
                }

                break;

            case 50:
                updateTactics(screenGraphics);
                break;

            case 60:
                updateArrowGame(screenGraphics);
                break;

            case 65:
                updateQuiz();
                break;

            case 70:
                updateGuessingGame();
                break;

            // Extra-mode menu of the four mini-games. Entering it clears extraMode until a game is
            // chosen.
            case 80:
                if (stateChanged)
                {
                    extraMode = false;
                    menuCount = 4;
                    cursor = 0;
                }

                drawButton(0, 0, 128, 128, false);
                screenGraphics.setColor(0);
                drawLabel("还施水阁", 64, 6, 17);

                for (int i = 0; i < 4; i++)
                {
                    screenGraphics.translate(35, i * 24 + 23);
                    drawButton(0, 0, 60, 22, cursor == i);

                    // bestScores -1 locks a game. extraModeStates maps each entry to its state,
                    // which is entered in extra mode at level 100.
                    if (bestScores[i] == -1)
                    {
                        // Locked games show texts[26] in a dimmer color.
                        screenGraphics.setColor(13349760);
                        drawLabel(texts[26], 30, 5, 17);
                    }
                    else
                    {
                        screenGraphics.setColor(cursor == i ? 16711680 : 9730626);
                        drawLabel(texts[99 + i], 30, 5, 17);
                    }

                    screenGraphics.translate(-35, -i * 24 - 23);
                }

                drawLeftKeyHint();
                drawRightKeyHint();
                moveMenuCursor();

                if (isPressedMask(1179648) && bestScores[cursor] != -1)
                {
                    // Extra-mode games are started at level 100.
                    encounterLevel = 100;
                    extraMode = true;
                    state = extraModeStates[cursor];
                }

                if (isPressedMask(65536))
                {
                    state = 10;
                }

                break;

            // Number picker from 0 to 19 that starts the arrow puzzle in extra mode with that
            // puzzle number.
            case 81:
                if (stateChanged)
                {
                    cursor = 0;
                    menuCount = 20;
                }

                drawButton(0, 0, 128, 128, false);
                screenGraphics.setColor(9730626);
                drawLabel(texts[136], 64, 20, 17);
                drawButton(30, 40, 68, 20, true);
                screenGraphics.setColor(0);
                // The number shown is the cursor itself, wrapping over 20 values.
                drawLabel(cursor + "", 64, 46, 17);
                drawLeftKeyHint();
                drawRightKeyHint();
                moveMenuCursor();

                if (isPressedMask(1179648))
                {
                    extraMode = true;
                    encounterLevel = cursor;
                    state = 60;
                }

                if (isPressedMask(65536))
                {
                    state = 80;
                }

                break;

            // Endings: the text scrolls up 3 px every other frame, waits for the 65536 key, then
            // fades to black. 92 leads to 93, the others to 94.
            case 91:
            case 92:
            case 93:
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);

                if (stateChanged)
                {
                    frameCounter = 0;
                    String text;
                    int placeholder;

                    // every 'X' in the ending text stands for the player's name
                    for (text = texts[146 + state - 91]; (placeholder = text.indexOf('X')) != -1; text = text.substring(0, placeholder) + names[0] + text.substring(placeholder + 1)) {}

                    // Shown as an active dialog so that menus stay blocked; the fade clears it
                    // again.
                    showDialog(text, true);
                    // Drawn off screen, as in the help screen, only to count the lines.
                    drawWrappedAt(304, 104, 118, 1000, 16777215);
                    // cursor is a pixel scroll that starts 4 px below the box, with the text
                    // entering from the bottom.
                    cursor = -4;
                    // Scrolling stops after (lines + 1) * 12 px, but never before 118, one box
                    // height.
                    menuCount = Math.max((messageLines + 1) * 12, 118);
                    subState = 0;
                    frameInterval = 110;
                }

                screenGraphics.setClip(4, 5, 118, 118);
                // Text y is 123 minus the scroll, so it rises as cursor grows.
                drawWrappedAt(4, 123 - cursor, 118, messageLines, 16777215);
                screenGraphics.setClip(0, 0, 128, 128);

                if (subState == 0)
                {
                    if (cursor < menuCount)
                    {
                        // Adds 3 px on odd frames and nothing on even ones.
                        cursor += frameCounter % 2 * 3;
                    }
                    else
                    {
                        drawArrowIcon(114, 117, 16777215, true);

                        if (isPressedMask(65536))
                        {
                            subState = 1;
                            // -1 so the fade starts at frame 0 with full transparency.
                            frameCounter = -1;
                        }
                    }
                }
                else
                {
                    // Black with alpha frameCounter * 10, so the screen darkens up to alpha 240 at
                    // frame 24.
                    directGraphics.setARGBColor(frameCounter * 10 << 24);
                    screenGraphics.fillRect(0, 0, 128, 128);

                    if (frameCounter >= 24)
                    {
                        state = state == 92 ? 93 : 94;
                        dialogActive = false;
                    }
                }

                break;
            }

            // Final screen: the 65536 key deletes the save, writes the best scores and returns to
            // the title.
            case 94:
                frameInterval = 150;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.setColor(16777215);
                drawLabel(texts[0], 64, 64, 17);
                drawArrowIcon(114, 117, 16777215, true);

                if (isPressedMask(65536))
                {
                    state = 10;

                    try
                    {
                        RecordStore.deleteRecordStore("s");
                    }
                    catch (RecordStoreException e) {}

                    saveAchievements();
                }

                break;

            default:
                break;
        }

        // previous differs from state exactly when some branch moved the screen; stateChanged then
        // holds on the next frame, the new state's first.
        if (stateChanged = previous != state)
        {
            previousState = previous;
        }
    }

    /**
     * ownedItems holds (item id, level) pairs. Returns the highest column-2 value among owned
     * items of this kind, or 0 when none is owned.
     */
    final int bestOwnedPower(int kind)
    {
        // Two bytes per owned item, so count is the number of pairs.
        int count = ownedItems.length / 2;
        byte best = 0;

        for (int i = 0; i < count; i++)
        {
            byte id;

            // Negative ids are skipped.
            if ((id = ownedItems[i * 2]) >= 0 && itemData[id][0] == kind && itemData[id][2] > best)
            {
                best = itemData[id][2];
            }
        }

        return best;
    }

    /**
     * Returns the offset of the item's pair in ownedItems, or -1 when it is not owned; the level
     * is at that offset + 1.
     */
    final int findOwnedItem(int item)
    {
        for (int i = 0; i < ownedItems.length; i += 2)
        {
            if (ownedItems[i] == item)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * True when some owned item of this kind costs no more than unit 0's current [5] resource,
     * with the given power item and level included in the cost.
     */
    final boolean canAffordKind(int kind, int powerItem, int powerLevel)
    {
        for (int i = 0; i < ownedItems.length; i += 2)
        {
            if (itemData[ownedItems[i]][0] == kind && battleUnits[0][5] >= itemCost(ownedItems[i], ownedItems[i + 1], powerItem, powerLevel))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists the owned items of a kind into listLabels and listIndexes and returns their number.
     * Kinds 0 and 1 are listed whatever they cost, others only when unit 0 can pay for them.
     */
    final int collectItems(int kind, int powerItem, int powerLevel)
    {
        listCount = 0;

        for (int i = 0; i < ownedItems.length; i += 2)
        {
            if (itemData[ownedItems[i]][0] == kind && (battleUnits[0][5] >= itemCost(ownedItems[i], ownedItems[i + 1], powerItem, powerLevel) || kind < 2))
            {
                listLabels[listCount] = itemNames[ownedItems[i]];
                listIndexes[listCount++] = ownedItems[i];
            }
        }

        return listCount;
    }

    /**
     * Tries the unit's two items (stats columns 13 and 14, -1 for none) in order. It returns the
     * first whose range covers the Manhattan distance between the player's and this unit's planned
     * tiles and whose cost at level 100 fits the unit's [5] resource, else -1.
     */
    final byte pickItem(byte unit)
    {
        short unitSlot = battleUnits[unit][0];
        int distance = Math.abs(battleUnits[0][8] - battleUnits[unit][8]) + Math.abs(battleUnits[0][9] - battleUnits[unit][9]);

        for (int i = 0; i < 2; i++)
        {
            byte skill;

            if ((skill = (byte)stats[unitSlot][13 + i]) != -1)
            {
                byte minR = minRange(skill);
                byte maxR = maxRange(skill, unitSlot);

                // The cost uses level 100 for both the item and the unit's column-11 power item.
                if (distance >= minR && distance <= maxR && itemCost(skill, 100, stats[unitSlot][11], 100) <= battleUnits[unit][5])
                {
                    return skill;
                }
            }
        }

        return -1;
    }

    /**
     * Classifies where unit to lies as seen from unit from's facing [10]: -3 ahead, -1 behind, 1
     * or 3 to a side, along whichever axis has the larger offset. Facings -3 and -1 point along x,
     * 1 and 3 along y; e.g. from facing -3 at (5,5), a target at (2,6) gives -3.
     */
    final int directionBetween(int from, int to)
    {
        int dx = battleUnits[to][8] - battleUnits[from][8];
        int dy = battleUnits[to][9] - battleUnits[from][9];
        short facing;

        if ((facing = battleUnits[from][10]) < 0)
        {
            // With the facing along x, ties between the axes go to the x axis, so the result is
            // ahead or behind.
            if (Math.abs(dx) >= Math.abs(dy))
            {
                if (dx * (facing + 2) > 0)
                {
                    return -3;
                }

                return -1;
            }

            if (dy * (facing + 2) > 0)
            {
                return 1;
            }

            return 3;
        }

        // With the facing along y, ties go to the y axis.
        if (Math.abs(dy) >= Math.abs(dx))
        {
            if (dy * (facing - 2) > 0)
            {
                return -3;
            }

            return -1;
        }

        if (dx * (facing - 2) > 0)
        {
            return 3;
        }

        return 1;
    }

    /**
     * Minimum range is half the item's kind in column 0, e.g. 5 gives 2.
     */
    final byte minRange(int item)
    {
        return (byte)(itemData[item][0] / 2);
    }

    /**
     * Longest attack distance of an item. Kind 2 grows with stat 7 as stat/47 + 1 (94 gives 3);
     * kind 5 uses stat 10 as stat/15 + 1, at least 3; other kinds use kind/2 + kind - 1 (kind 4
     * gives 5).
     */
    final byte maxRange(int item, int unitSlot)
    {
        if (itemData[item][0] == 2)
        {
            return (byte)(stats[unitSlot][7] / 47 + 1);
        }
        else if (itemData[item][0] == 5)
        {
            return (byte)Math.max(3, stats[unitSlot][10] / 15 + 1);
        }
        else
        {
            return (byte)(itemData[item][0] / 2 + itemData[item][0] - 1);
        }
    }

    /**
     * Smallest minimum range of the unit's two items; column 14 may be -1 for none.
     */
    final byte minRangeOfUnit(int unit)
    {
        int minimum = minRange(stats[unit][13]);

        if (stats[unit][14] != -1)
        {
            minimum = Math.min(minimum, minRange(stats[unit][14]));
        }

        return (byte)minimum;
    }

    /**
     * Each part is scaled by (200 - level) / 100, so it is doubled at level 0 and unchanged at
     * level 100; e.g. cost 10 at level 50 with powerItem 4 at level 100 gives 15 + 4 = 19.
     */
    final int itemCost(int item, int itemLevel, int powerItem, int powerLevel)
    {
        return itemData[item][3] * (200 - itemLevel) / 100 + powerItem * (200 - powerLevel) / 100;
    }

    /**
     * Returns the weakest item of the kind that belongs to the player's choice and is stronger
     * than every owned one of that kind, or -1. Ties keep the lowest id.
     */
    final byte findNextItem(int kind)
    {
        int bestOwned = bestOwnedPower(kind);
        short slot = stats[0][0];
        int best = Integer.MAX_VALUE;
        byte found = -1;

        for (byte i = 0; i < itemData.length; i++)
        {
            if (itemData[i][0] == kind && itemData[i][1] == slot && itemData[i][2] > bestOwned && itemData[i][2] < best)
            {
                best = itemData[i][2];
                found = i;
            }
        }

        return found;
    }

    /**
     * Adds an item at level 0, or returns false if it is already owned. The item is also put first
     * in menu row 4 + kind with action item + 20, so choosing it starts training; the parent entry
     * stays last.
     */
    final boolean addItem(byte item)
    {
        int length = ownedItems.length;

        for (int i = 0; i < length; i += 2)
        {
            if (ownedItems[i] == item)
            {
                return false;
            }
        }

        // Arrays are grown by copying, one pair at a time.
        byte[] grown = new byte[length + 2];
        System.arraycopy(ownedItems, 0, grown, 0, length);
        grown[length] = item;
        grown[length + 1] = 0;
        ownedItems = null;
        ownedItems = grown;
        int menuSlot = 4 + itemData[item][0];
        String[] labels = new String[menuLabels[menuSlot].length + 1];
        System.arraycopy(menuLabels[menuSlot], 0, labels, 1, menuLabels[menuSlot].length);
        labels[0] = itemNames[item];
        menuLabels[menuSlot] = null;
        menuLabels[menuSlot] = labels;
        byte[] actions = new byte[menuActions[menuSlot].length + 1];
        System.arraycopy(menuActions[menuSlot], 0, actions, 1, menuActions[menuSlot].length);
        actions[0] = (byte)(item + 20);
        menuActions[menuSlot] = null;
        menuActions[menuSlot] = actions;
        requestGc();
        return true;
    }

    final void loadGame()
    {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;

        try
        {
            // Reads the layout saveGame writes, in the same order. Fields are replaced as they are
            // read, so a failure partway leaves the earlier ones replaced.
            byte[] record = (store = RecordStore.openRecordStore("s", false)).getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            DataInputStream stream = new DataInputStream(byteStream);

            for (int i = 0; i < stats[0].length; i++)
            {
                stats[0][i] = stream.readShort();
            }

            // The length is a signed byte, matching what saveGame writes.
            byte ownedLength = stream.readByte();
            ownedItems = null;
            ownedItems = new byte[ownedLength];
            stream.readFully(ownedItems);

            for (int i = 0; i < eventFlags.length; i++)
            {
                eventFlags[i] = stream.readBoolean();
            }

            // Each row is rebuilt with the parent action 3 added at the end, since saveGame stores
            // only the item entries.
            for (int i = 4; i <= 9; i++)
            {
                byte labelCount = stream.readByte();
                menuLabels[i] = null;
                menuLabels[i] = new String[labelCount];
                menuActions[i] = null;
                menuActions[i] = new byte[labelCount + 1];
                menuActions[i][labelCount] = 3;

                for (int j = 0; j < labelCount; j++)
                {
                    menuActions[i][j] = stream.readByte();
                    menuLabels[i][j] = readString(stream, -1);
                }
            }

            // texts[76] comes back as it was possibly renamed.
            texts[76] = readString(stream, -1);
            names[0] = readString(stream, -1);
            gameTime = stream.readInt();
            earnedTitles = stream.readByte();
            shownHints = stream.readInt();
            requestGc();
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            try
            {
                store.closeRecordStore();
                byteStream.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Reads back the four best scores that saveAchievements writes to record 1 of store "c".
     * Without the store, bestScores keep their values.
     */
    final void loadAchievements()
    {
        // Any failure, including a missing store, leaves the loaded scores as they were.
        try
        {
            RecordStore store = RecordStore.openRecordStore("c", false);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            for (int i = 0; i < bestScores.length; i++)
            {
                bestScores[i] = stream.readInt();
            }

            stream.close();
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Deletes and recreates store "c" so the four best scores are its only record, record 1, which
     * loadAchievements reads.
     */
    final void saveAchievements()
    {
        try
        {
            // A missing store on first save is expected, so this failure is ignored.
            RecordStore.deleteRecordStore("c");
        }
        catch (RecordStoreException e) {}

        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream stream = null;

        try
        {
            store = RecordStore.openRecordStore("c", true);
            byteStream = new ByteArrayOutputStream();
            stream = new DataOutputStream(byteStream);

            for (int i = 0; i < bestScores.length; i++)
            {
                stream.writeInt(bestScores[i]);
            }

            stream.flush();
            byteStream.flush();
            byte[] bytes = byteStream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            requestGc();
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            try
            {
                store.closeRecordStore();
                stream.close();
                byteStream.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Deletes and recreates store "s" so that its only record is record 1, the one loadGame reads.
     * Field order must match loadGame: 16 stat shorts; the ownedItems length and bytes; one
     * boolean per event flag; menus 4 to 9, each as a count plus (action, label) pairs without the
     * parent entry; then texts[76], names[0], gameTime, earnedTitles and shownHints.
     */
    final void saveGame()
    {
        try
        {
            // Deleting first guarantees that addRecord below creates record 1.
            RecordStore.deleteRecordStore("s");
        }
        catch (RecordStoreException e) {}

        RecordStore store = null;
        DataOutputStream stream = null;

        try
        {
            store = RecordStore.openRecordStore("s", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            stream = new DataOutputStream(byteStream);

            for (int i = 0; i < stats[0].length; i++)
            {
                stream.writeShort(stats[0][i]);
            }

            // This length is read back with a signed readByte, so ownedItems must stay under 128
            // bytes (63 items).
            stream.writeByte(ownedItems.length);
            stream.write(ownedItems);

            for (int i = 0; i < eventFlags.length; i++)
            {
                stream.writeBoolean(eventFlags[i]);
            }

            for (int i = 4; i <= 9; i++)
            {
                // Only the item entries are written; loadGame adds the parent action 3 back.
                stream.writeByte(menuLabels[i].length);

                for (int j = 0; j < menuLabels[i].length; j++)
                {
                    stream.writeByte(menuActions[i][j]);
                    writeString(menuLabels[i][j], stream);
                }
            }

            writeString(texts[76], stream);
            writeString(names[0], stream);
            stream.writeInt(gameTime);
            stream.writeByte(earnedTitles);
            stream.writeInt(shownHints);
            stream.flush();
            byteStream.flush();
            byte[] bytes = byteStream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            requestGc();
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            try
            {
                store.closeRecordStore();
                stream.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Draws a small triangle of five lines, each 2 px shorter than the one before. When pointDown
     * is true the widest line is drawn lowest, at y + 5; otherwise it is drawn at y.
     */
    final void drawArrowIcon(int x, int y, int color, boolean pointDown)
    {
        screenGraphics.setColor(color);

        for (int i = 0; i < 5; i++)
        {
            screenGraphics.drawLine(x + i, y + (pointDown ? 5 - i : i), x + 8 - i, y + (pointDown ? 5 - i : i));
        }
    }

    /**
     * Draws three nested outlines, each as two offset rectangles to cut the corners, then fills
     * the inside with a lighter color when highlighted.
     */
    final void drawButton(int x, int y, int width, int height, boolean highlighted)
    {
        screenGraphics.setColor(13349760);
        screenGraphics.drawRect(x, y + 1, width, height - 2);
        screenGraphics.drawRect(x + 1, y, width - 2, height);
        screenGraphics.setColor(9730626);
        screenGraphics.drawRect(x + 1, y + 2, width - 2, height - 4);
        screenGraphics.drawRect(x + 2, y + 1, width - 4, height - 2);
        screenGraphics.setColor(16755200);
        screenGraphics.drawRect(x + 2, y + 3, width - 4, height - 6);
        screenGraphics.drawRect(x + 3, y + 2, width - 6, height - 4);
        screenGraphics.setColor(highlighted ? 16776681 : 16379341);
        screenGraphics.fillRect(x + 3, y + 4, width - 6, height - 8);
        screenGraphics.fillRect(x + 4, y + 3, width - 8, height - 6);
    }

    final void drawCenteredText(String text)
    {
        // Sizes the box from the text to center it, while drawTextBanner always draws 18 px high
        // from that top-left corner.
        int width = font.stringWidth(text) + 16;
        int height = font.getHeight() + 10;
        drawTextBanner(text, (128 - width) / 2, (128 - height) / 2);
    }

    /**
     * Fills a banner 16 px wider than the text with an ARGB color, framed, with the text 8 px in
     * from the left.
     */
    final void drawTextBanner(String text, int x, int y)
    {
        int width = font.stringWidth(text) + 16;
        directGraphics.setARGBColor(-855638017);
        screenGraphics.fillRect(x, y, width, 18);
        drawFrameOutline(x, y, width, 18);
        screenGraphics.setColor(0);
        drawLabel(text, x + 8, y + 3, 20);
    }

    /**
     * Opens the yes/no box. The caller then draws it with drawMessage every frame until
     * messageState turns 2.
     */
    final void setMessage(String text)
    {
        messageText = text;
        messageState = 1;
    }

    /**
     * Draws the question with options texts[68] and texts[69], and handles input: up selects the
     * first option, down the second, and a confirm key sets messageState to 2.
     */
    final void drawMessage()
    {
        int width = font.stringWidth(messageText) + 16;
        int x = (128 - width) / 2;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, 41, width, 46);
        drawFrameOutline(x, 41, width, 46);
        screenGraphics.setColor(16777215);
        drawLabel(messageText, x + 7, 46, 20);
        screenGraphics.setColor(15379002);
        // The highlight bar sits behind the option chosen by dialogChoice.
        screenGraphics.fillRect(x + 7, 41 + (dialogChoice ? 18 : 30), width - 14, 12);
        screenGraphics.setColor(16777215);
        drawLabel(texts[68], 64, 59, 17);
        drawLabel(texts[69], 64, 71, 17);

        if (isPressedMask(1))
        {
            dialogChoice = true;
        }

        if (isPressedMask(2))
        {
            dialogChoice = false;
        }

        if (isPressedMask(1179648))
        {
            messageState = 2;
        }
    }

    final void drawFrameOutline(int x, int y, int width, int height)
    {
        screenGraphics.setColor(13395456);
        screenGraphics.drawRect(x, y, width - 1, height - 1);
        screenGraphics.setColor(15379002);
        screenGraphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Panel height follows menuCount at 15 px per row. DirectGraphics.FLIP_HORIZONTAL mirrors the
     * left edge pieces onto the right.
     */
    final void drawMenuBackground()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 128);
        drawSprite(58, 0, 0);
        screenGraphics.translate(60, 25);
        drawSprite(30, -4, -8);
        drawSpriteAnchored(30, 29, -8, DirectGraphics.FLIP_HORIZONTAL);

        for (int i = 0; i < menuCount; i++)
        {
            for (int j = 0; j <= 10; j += 5)
            {
                drawSprite(29, 0, 15 * i + j);
                drawSpriteAnchored(29, 27, 15 * i + j, DirectGraphics.FLIP_HORIZONTAL);
            }
        }

        drawSprite(29, -2, 15 * menuCount);
        drawSpriteAnchored(29, 29, 15 * menuCount, DirectGraphics.FLIP_HORIZONTAL);
        screenGraphics.translate(-60, -25);
    }

    /**
     * Draws the text in the outline color at four 1-px offsets, then in the main color on top.
     */
    final void drawOutlinedText(String text, int x, int y, int color, int outline)
    {
        screenGraphics.setColor(outline);
        drawLabel(text, x + 1, y, 20);
        drawLabel(text, x, y + 1, 20);
        drawLabel(text, x - 1, y, 20);
        drawLabel(text, x, y - 1, 20);
        screenGraphics.setColor(color);
        drawLabel(text, x, y, 20);
    }

    final void drawLabel(String text, int x, int y, int anchor)
    {
        screenGraphics.drawString(text, x, y, anchor);
    }

    final void drawLeftKeyHint()
    {
        drawArrowIcon(5, 118, 0, false);
    }

    final void drawRightKeyHint()
    {
        drawArrowIcon(114, 117, 0, true);
    }

    /**
     * Black 27-px bar at the bottom of the screen, used by every message box.
     */
    final void drawBottomBar()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 101, 128, 27);
        drawFrameOutline(0, 101, 128, 27);
    }

    /**
     * Shows dialogText centered on one line when it is asked for and fits in 122 px; otherwise
     * shows two wrapped lines from textOffset, which updateDialog pages through.
     */
    final void drawMessageBox(boolean withText)
    {
        drawBottomBar();

        if (withText && font.stringWidth(dialogText) < 122)
        {
            screenGraphics.setColor(16777215);
            drawLabel(dialogText, 64, 107, 17);
        }
        else
        {
            drawWrappedText(3, 103, 122, 2, 11, 16777215);
        }
    }

    /**
     * Draws on any Graphics, such as an off-screen image, through its own DirectGraphics, unlike
     * the methods below that use the screen's.
     */
    final void drawDirectSprite(int spriteId, int x, int y, int anchor, int transform, Graphics graphics)
    {
        DirectUtils.getDirectGraphics(graphics).drawImage(sprites[spriteId], x, y, anchor, transform);
    }

    final void drawSpriteAnchored(int spriteId, int x, int y, int transform)
    {
        directGraphics.drawImage(sprites[spriteId], x, y, 20, transform);
    }

    final void drawSpriteDirect(int spriteId, int x, int y, int anchor, int transform)
    {
        directGraphics.drawImage(sprites[spriteId], x, y, anchor, transform);
    }

    final void drawSprite(int spriteId, int x, int y)
    {
        screenGraphics.drawImage(sprites[spriteId], x, y, 20);
    }

    /**
     * Keeps exactly the slots set in wanted: slots no longer wanted are freed first, so they can
     * be collected before the new ones are decoded. Slot 63 is created as a blank image.
     */
    final void loadSprites(long wanted)
    {
        for (int i = 0; i < 64; i++)
        {
            long bit;

            if (((bit = 1L << i) & wanted) == 0L && (bit & loadedSpriteMask) != 0L)
            {
                sprites[i] = null;
                loadedSpriteMask &= ~bit;
            }
        }

        requestGc();

        for (byte i = 0; i < 64; ++i)
        {
            long bit;

            if (((bit = 1L << i) & wanted) != 0L && (bit & loadedSpriteMask) == 0L)
            {
                // slot 63 is an off-screen buffer
                if (i == 63)
                {
                    sprites[i] = Image.createImage(128, 128);
                }
                else
                {
                    // The other slots are built from the sprite table with segment 0.
                    byte[] bytes = buildSpriteData(i, 0);
                    sprites[i] = Image.createImage(bytes, 0, bytes.length);
                }

                loadedSpriteMask |= bit;
            }
        }
    }

    /**
     * Bit mask with bits from to to set, inclusive; e.g. rangeMask(2, 4) is 0b11100.
     */
    static final long rangeMask(int from, int to)
    {
        long mask = 0L;

        for (int i = from; i <= to; i++)
        {
            mask |= 1L << i;
        }

        return mask;
    }

    /**
     * Returns true while an active dialog still has text to show; a key press moves to the next
     * page the last draw computed. When that draw reached the end (textNextOffset -1), the next
     * call closes the dialog and returns false.
     */
    final boolean updateDialog()
    {
        if (dialogActive)
        {
            if (textOffset == -1)
            {
                dialogActive = false;
                return false;
            }
            else
            {
                drawMessageBox(false);

                if (anyPressed())
                {
                    textOffset = textNextOffset;
                }

                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Replaces the dialog text and restarts paging. Null or empty text leaves the current dialog
     * untouched; active decides whether it blocks input.
     */
    final void showDialog(String text, boolean active)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }

        dialogActive = active;
        dialogText = null;
        dialogText = text;
        textOffset = 0;
        textNextOffset = 0;
    }

    final void drawWrappedAt(int x, int y, int width, int maxLines, int color)
    {
        drawWrappedText(x, y, width, maxLines, 12, color);
    }

    /**
     * Wraps dialogText from textOffset at newlines or where the next char would pass width,
     * drawing at most maxLines lines. It records in textNextOffset where the next page starts (or
     * -1 at the end) and in messageLines how many lines it drew.
     */
    final void drawWrappedText(int x, int y, int width, int maxLines, int lineHeight, int color)
    {
        int lineWidth = 0;
        int start;
        int pos = start = textOffset;
        int length = dialogText.length();
        int lineIndex = 0;
        char current = '\0';
        screenGraphics.setColor(color);

        while (true)
        {
            if (pos < length)
            {
                current = dialogText.charAt(pos);
            }

            // The char that overflows is not consumed, so it begins the next line.
            if (pos == length || current == '\n' || (lineWidth += font.charWidth(current)) > width)
            {
                String line = dialogText.substring(start, pos);

                // A newline is skipped so it is not drawn at the start of the next line.
                if (current == '\n')
                {
                    pos++;
                }

                // On the help screen, lines that start with "[" are drawn in color 16711680.
                if (state == 14)
                {
                    if (line.startsWith("["))
                    {
                        screenGraphics.setColor(16711680);
                    }
                    else
                    {
                        screenGraphics.setColor(color);
                    }
                }

                drawLabel(line, x, y + lineHeight * lineIndex, 20);

                if (pos == length)
                {
                    textNextOffset = -1;
                    messageLines = lineIndex + 1;
                    break;
                }

                if (++lineIndex >= maxLines)
                {
                    textNextOffset = pos;
                    messageLines = lineIndex;
                    break;
                }

                start = pos;
                lineWidth = 0;
            }
            else
            {
                pos++;
            }
        }
    }

    /**
     * Advances the event scripts. In scan mode each unfinished script is tried from its start
     * until one turns interactive (opcode 12); if none does, scriptIndex becomes -1 and the mode
     * 2. In interactive mode the current script resumes at scriptJumpPos.
     */
    final void updateScripts()
    {
        if (scriptFlow == 0)
        {
            for (scriptIndex = 0; scriptIndex < scriptCount; scriptIndex++)
            {
                // Finished scripts are skipped; the score counters and condition restart for each
                // script tried.
                if (!eventFlags[scriptIndex])
                {
                    scriptFlow = 0;
                    scriptMaxScore = 0;
                    scriptScore = 0;
                    conditionMet = false;
                    runScript(-1);

                    if (scriptFlow == 1)
                    {
                        return;
                    }
                }
            }

            scriptIndex = -1;
            scriptFlow = 2;
        }

        if (scriptFlow == 1)
        {
            runScript(scriptJumpPos);
        }

        // Ending checks run after every step: flags 37 and 39 together lead to ending 92, flag 38
        // alone to ending 91.
        if (eventFlags[37] && eventFlags[39])
        {
            state = 92;
            return;
        }

        if (eventFlags[38])
        {
            state = 91;
        }
    }

    /**
     * Runs commands of two bytes: the high nibble of the first byte is the opcode, the low nibble
     * an argument, and the second byte an operand. It stops at the end, at a false condition in
     * scan mode, or at any command that shows something or starts a game.
     */
    final void runScript(int startPos)
    {
        // The 4 header bytes are skipped; the next script's offset marks the end, or the data's
        // end for the last script.
        int start = scriptOffsets[scriptIndex] + 4;
        int end = scriptIndex == scriptCount - 1 ? scriptData.length : scriptOffsets[scriptIndex + 1];

        if (startPos == -1)
        {
            startPos = start;
        }

        scriptLoop:
        while (startPos < end)
        {
            int opcode = scriptData[startPos] >> 4 & 15;

            // the command after a mini-game adds that game's score
            if (startPos > start && (scriptData[startPos - 2] >> 4 & 15) == 8)
            {
                // Runs once for the command right after an opcode 8, the first one reached when
                // play resumes after the mini-game.
                scriptScore += resultScore;
            }

            switch (opcode)
            {
                case 0:
                {
                    // The argument picks one of the four header bytes as the speaker's stats row.
                    int slotArg = scriptData[startPos] & 15;
                    showDialog(names[scriptData[start - 4 + slotArg]] + ": " + scriptStrings[scriptStringBase[scriptIndex] + scriptData[startPos + 1]], true);
                    break scriptLoop;
                }

                case 1:
                    // The yes/no box defaults to the first option; the scene state copies the
                    // answer into conditionMet.
                    dialogChoice = true;
                    setMessage(scriptStrings[scriptStringBase[scriptIndex] + scriptData[startPos + 1]]);
                    break scriptLoop;

                case 2:
                {
                    int flag;

                    // Argument 0 jumps always, 1 only when conditionMet is true, any other value
                    // only when it is false.
                    if ((flag = scriptData[startPos] & 15) != 0 && flag == 1 != conditionMet)
                    {
                        break;
                    }

                    // The target is a word index from the start of the script; continue skips the
                    // step and the scan check.
                    startPos = start + scriptData[startPos + 1] * 2;
                    continue;
                }

                case 3:
                {
                    int slotArg = scriptData[startPos] & 15;
                    // True when the player's stat at the argument index is above the operand.
                    conditionMet = stats[0][slotArg] > scriptData[startPos + 1];
                    break;
                }

                case 4:
                {
                    // The argument nibble and the operand form the threshold for the last
                    // mini-game score.
                    int value = (scriptData[startPos] & 15) << 4 | scriptData[startPos + 1];
                    conditionMet = resultScore > value;
                    break;
                }

                case 5:
                {
                    // Operand -1 keeps drawing random ids until addItem accepts one. At least one
                    // id must therefore still be unowned for this to return.
                    int itemArg;

                    // The operand names the item, or -1 for a random one.
                    if ((itemArg = scriptData[startPos + 1]) == -1)
                    {
                        while (!addItem((byte)(itemArg = randomInt(itemData.length)))) {}
                    }
                    else
                    {
                        addItem((byte)itemArg);
                    }

                    showDialog(texts[56] + ":" + itemNames[itemArg], true);
                    break scriptLoop;
                }

                case 6:
                {
                    int statIndex = scriptData[startPos] & 15;
                    int lowDelta;

                    // Operand nibbles are the changes at zero and at full score; values above 7
                    // have 15 subtracted, so 9 becomes -6.
                    if ((lowDelta = scriptData[startPos + 1] >> 4 & 15) > 7)
                    {
                        lowDelta -= 15;
                    }

                    int highDelta;

                    if ((highDelta = scriptData[startPos + 1] & 15) > 7)
                    {
                        highDelta -= 15;
                    }

                    // With no mini-game played, the ratio counts as 1/1, which gives the
                    // full-score change.
                    if (scriptMaxScore == 0)
                    {
                        scriptScore = 1;
                        scriptMaxScore = 1;
                    }

                    // Interpolates by score: e.g. changes 1 and 5 with 150 of 200 points gives 1 +
                    // 4 * 150 / 200 = 4. The result never lifts the stat above 100.
                    int delta = Math.min(lowDelta + (highDelta - lowDelta) * scriptScore / scriptMaxScore, 100 - stats[0][statIndex]);
                    stats[0][statIndex] += delta;

                    if (delta != 0)
                    {
                        showDialog(texts[28 + statIndex] + texts[55] + delta + texts[4] + ".", true);
                    }

                    break scriptLoop;
                }

                case 7:
                    // True with one chance in operand; an operand of 0 makes it always true.
                    conditionMet = randomInt(scriptData[startPos + 1]) == 0;
                    break;

                case 8:
                {
                    // Each mini-game adds 100 possible points. The command after it adds the
                    // actual score to scriptScore.
                    scriptMaxScore += 100;
                    int kind;

                    // Argument 4 is the battle: the operand is the first opponent's row, and a
                    // following word whose opcode is 14 names two more.
                    if ((kind = scriptData[startPos] & 15) == 4)
                    {
                        if ((scriptData[startPos + 2] >> 4 & 15) == 14)
                        {
                            // The second opponent is the low nibble of the next byte shifted left
                            // two, ORed with the high nibble of the byte after; the third is that
                            // byte's low six bits. Opcode 14 has no case, so that word is stepped
                            // over.
                            secondOpponent = (scriptData[startPos + 2] & 15) << 2 | scriptData[startPos + 3] >> 4 & 15;
                            thirdOpponent = scriptData[startPos + 3] & 63;
                        }
                        else
                        {
                            thirdOpponent = -1;
                            secondOpponent = -1;
                        }
                    }

                    // The argument nibble picks the mini-game state from gameStates, and the
                    // operand becomes its difficulty. Breaking out here leaves scriptFlow
                    // unchanged. A script in interactive mode therefore resumes at the following
                    // word once the game returns.
                    state = gameStates[kind];
                    // For the battle this is the first opponent's stats row; for the other games
                    // it is the difficulty.
                    encounterLevel = scriptData[startPos + 1];
                    break scriptLoop;
                }

                case 9:
                    // Ends the script when the operand is 0, when it is 1 and conditionMet is
                    // true, or when it is 2 and conditionMet is false.
                    if (scriptData[startPos + 1] != 0 && (scriptData[startPos + 1] != 1 || !conditionMet) && (scriptData[startPos + 1] != 2 || conditionMet))
                    {
                        break;
                    }

                    scriptFlow = 2;
                    break scriptLoop;

                case 10:
                    conditionMet = sceneIndex == scriptData[startPos + 1];
                    break;

                case 11:
                    conditionMet = eventFlags[scriptData[startPos + 1]];
                    break;

                case 12:
                    // Operand 2 only sets the extra last event flag; any other operand turns the
                    // script interactive from here.
                    if (scriptData[startPos + 1] == 2)
                    {
                        eventFlags[eventFlags.length - 1] = true;
                        break;
                    }

                    // The resume point is remembered; after the loop it is moved one word further.
                    scriptJumpPos = startPos;
                    scriptFlow = 1;
                    break;

                case 13:
                    // True when the player's choice from state 27 equals the operand.
                    conditionMet = stats[0][0] == scriptData[startPos + 1];
                    break;

                case 15:
                    // Argument 0 tests the hour gameTime/2%12+1 against the operand's nibbles as
                    // an inclusive range; e.g. 0x39 holds for hours 3 to 9.
                    if ((scriptData[startPos] & 15) == 0)
                    {
                        byte range = scriptData[startPos + 1];
                        int hour;
                        conditionMet = (hour = gameTime / 2 % 12 + 1) >= (range >> 4 & 15) && hour <= (range & 15);
                        break;
                    }

                    // Otherwise gameTime/2 + 1 must equal the operand; operand 120 also accepts
                    // any later value.
                    conditionMet = gameTime / 2 + 1 == scriptData[startPos + 1];

                    if (scriptData[startPos + 1] == 120)
                    {
                        conditionMet = gameTime / 2 + 1 >= scriptData[startPos + 1];
                    }

                    break;

                default:
                    break;
            }

            startPos += 2;

            // In scan mode a false condition ends the try of this script without marking it.
            if (scriptFlow == 0 && !conditionMet)
            {
                return;
            }
        }

        // When the loop was left by break while interactive, the script resumes at the word after
        // the command that broke out.
        if (scriptFlow == 1)
        {
            scriptJumpPos = startPos + 2;
        }

        // Reaching the end finishes the script.
        if (startPos >= end)
        {
            scriptFlow = 2;
        }

        // Scripts 28 to 36 are never marked finished, so they can run again.
        if (scriptFlow == 2 && (scriptIndex < 28 || scriptIndex > 36))
        {
            eventFlags[scriptIndex] = true;
        }
    }

    /**
     * Turn-based battle on the 20x20 map. subState values: 0 command menu, 1 pick destination, 2
     * pick item group, 3 pick item, 4 pick facing, 8 and 10 opponents plan and everyone moves, 11
     * actions resolve, 14 confirm retreat, 20 result. Here subStateChanged is true on the first
     * frame of a new subState.
     */
    final void updateTactics(Graphics graphics) throws IOException
    {
        // Battle setup: loads the map, builds the unit list, places the units and resets the view
        // and menus.
        if (stateChanged)
        {
            // Sprite slots for the map and the effects, plus the off-screen buffer in slot 63;
            // each unit's sprite pair is added below.
            long mask = rangeMask(14, 21) | rangeMask(43, 48) | 0x8000000000000000L;
            loadMapData();
            // Unreachable view values force the map layer to be drawn on the first frame.
            lastViewY = Integer.MAX_VALUE;
            lastViewX = Integer.MAX_VALUE;
            viewY = 0;
            viewX = 0;
            // Unit 0 is the player and the next are the opponents; the list ends at the first -1.
            byte[] units =
            {
                0, (byte)encounterLevel, (byte)secondOpponent, (byte)thirdOpponent
            };
            lastUnit = 0;

            while (lastUnit < 4 && units[lastUnit] != -1)
            {
                battleUnits[lastUnit][0] = units[lastUnit];
                battleUnits[lastUnit][3] = 0;
                // The player starts with current resources 11 and 12, opponents with their maxima
                // 3 and 4.
                battleUnits[lastUnit][4] = stats[units[lastUnit]][lastUnit == 0 ? 11 : 3];
                battleUnits[lastUnit][5] = stats[units[lastUnit]][lastUnit == 0 ? 12 : 4];
                battleUnits[lastUnit][6] = 3;
                battleUnits[lastUnit][7] = 0;
                // Each unit needs sprites 2n and 2n + 1, with n from its stats column 15.
                mask |= 1L << stats[battleUnits[lastUnit][0]][15] * 2 | 1L << stats[battleUnits[lastUnit][0]][15] * 2 + 1;
                lastUnit++;
            }

            // lastUnit becomes the index of the last unit instead of the count.
            lastUnit--;
            int placeX = 0;
            int placeY = 0;

            // place each unit on a random free, walkable tile
            for (int u = 0; u < lastUnit + 1; u++)
            {
                int tries = 0;

                // tries 0 forces at least one draw. A candidate is retried when it is blocked or
                // already taken by an earlier unit.
                while (tries == 0 || isBlockedTile(tileMap[placeX][placeY]))
                {
                    // Units start with x from 10 to 18 and y from 3 to 18.
                    placeX = 10 + randomInt(9);
                    placeY = 3 + randomInt(16);
                    tries = 1;

                    for (int v = 0; v < u; v++)
                    {
                        if (battleUnits[v][1] == placeX && battleUnits[v][2] == placeY)
                        {
                            tries = 0;
                            break;
                        }
                    }
                }

                battleUnits[u][1] = (short)placeX;
                battleUnits[u][2] = (short)placeY;
            }

            mapLimitY = 20;
            mapLimitX = 20;
            subState = 0;

            // powerSlot and moveSlot end up at the last owned items of kinds 0 and 1.
            for (int u = 0; u < ownedItems.length; u += 2)
            {
                if (itemData[ownedItems[u]][0] == 0)
                {
                    powerSlot = u;
                }
                else if (itemData[ownedItems[u]][0] == 1)
                {
                    moveSlot = u;
                }
            }

            // The map cursor starts on the player.
            mapCursorX = battleUnits[0][1];
            mapCursorY = battleUnits[0][2];
            loadSprites(mask);
            cursor = 0;
        }

        // Selecting a destination needs the player's reach computed before the map layer is drawn.
        if (subState == 1 && subStateChanged)
        {
            markReach((byte)0);
        }

        // Isometric projection: tile (x, y) centers at screen x 64 + (y - x) * 17 and y (x + y +
        // 1) * 9. The view scrolls by one tile step when the cursor comes within 17 px of a side
        // or 9 px of the top or bottom.
        int cx = mapCursorX;
        int cy = mapCursorY;
        int centerX = 64 + (cy - cx) * 17;
        int centerY = (cx + cy + 1) * 9;

        if (centerX - viewX < 17)
        {
            viewX -= 17;
        }

        if (centerX - viewX > 111)
        {
            viewX += 17;
        }

        if (centerY - viewY < 9)
        {
            viewY -= 9;
        }

        if (centerY - viewY > 119)
        {
            viewY += 9;
        }

        // The ground and highlights go into off-screen slot 63 only when the view moved or a phase
        // with highlights began. The units and overlays are drawn on the screen every frame on top
        // of it.
        if (lastViewX != viewX || lastViewY != viewY || subStateChanged && subState >= 1 && subState <= 10)
        {
            drawTacticsMap(0, 0, 128, 128, sprites[63].getGraphics(), true);
            lastViewX = viewX;
            lastViewY = viewY;
        }

        drawSprite(63, 0, 0);
        drawTacticsMap(0, 0, 128, 128, graphics, false);
        graphics.setColor(16777215);

        // A paging dialog shows over the map and pauses the battle.
        if (updateDialog())
        {
            return;
        }

        // The player's current tile, from which reach offsets are measured.
        short playerX = battleUnits[0][1];
        short playerY = battleUnits[0][2];
        int previousSub = subState;

        switch (subState)
        {
            case 0:
                if (subStateChanged)
                {
                    mapCursorX = battleUnits[0][1];
                    mapCursorY = battleUnits[0][2];
                    cursor = 0;
                }

                // Two commands, texts[39] and texts[40]: act, or retreat with confirmation.
                drawMenu(texts, 39, 2);

                if (isPressedMask(1179648))
                {
                    if (cursor == 0)
                    {
                        subState = 1;
                    }
                    else
                    {
                        subState = 14;
                    }
                }

                break;

            case 1:
                if (subStateChanged)
                {
                    // The hint for choosing a destination, shown only the first time.
                    showHintOnce(4);
                }

                if (isPressedMask(1179648))
                {
                    // Recomputed right before the check, so the test uses the reach from the
                    // player's current tile.
                    markReach((byte)0);

                    // The chosen tile becomes the player's planned destination; the item choice
                    // comes next.
                    if (isReachable((byte)(mapCursorX - playerX), (byte)(mapCursorY - playerY)))
                    {
                        battleUnits[0][8] = (short)mapCursorX;
                        battleUnits[0][9] = (short)mapCursorY;
                        subState = 2;
                    }
                }

                if (isPressedMask(65536))
                {
                    subState = 0;
                }

                moveMapCursor();
                break;

            case 2:
                if (subStateChanged)
                {
                    cursor = 0;
                    listCount = 0;

                    // Kinds 6 down to 0 are listed; kinds 0 and 1 always, others only if something
                    // of that kind can be paid for. A final entry, texts[42], acts with nothing.
                    for (byte b = 6; b >= 0; b--)
                    {
                        if (b < 2 || canAffordKind(b, ownedItems[powerSlot], ownedItems[powerSlot + 1]))
                        {
                            listLabels[listCount] = texts[33 + b];
                            listIndexes[listCount] = b;
                            listCount++;
                        }
                    }

                    listLabels[listCount] = texts[42];
                    listIndexes[listCount++] = -1;
                }

                drawMenu(listLabels, 0, listCount);
                // Shows the power and move items in use.
                showDialog(texts[33] + ":" + itemNames[ownedItems[powerSlot]] + "\n" + texts[34] + ":" + itemNames[ownedItems[moveSlot]], false);
                drawMessageBox(false);

                if (isPressedMask(1179648))
                {
                    if (listIndexes[cursor] == -1)
                    {
                        subState = 4;
                        chosenItem = -1;
                        chosenKind = -1;
                        // -1 in [11] makes the unit rest during resolution instead of attacking.
                        battleUnits[0][11] = -1;
                    }
                    else
                    {
                        chosenKind = listIndexes[cursor];
                        subState = 3;
                    }
                }

                if (isPressedMask(65536))
                {
                    subState = 0;
                }

                break;

            case 3:
                if (subStateChanged)
                {
                    cursor = 0;
                    // Lists the owned items of the chosen kind that can be used now.
                    collectItems(chosenKind, ownedItems[powerSlot], ownedItems[powerSlot + 1]);
                    showHintOnce(5);
                }

                drawMenu(listLabels, 0, listCount);

                if (isPressedMask(1179648))
                {
                    byte chosen = listIndexes[cursor];

                    // Kinds 0 and 1 only replace the power or move item in use and go back to the
                    // kind list; other kinds become the attack.
                    if (itemData[chosen][0] == 0)
                    {
                        powerSlot = findOwnedItem(chosen);
                        showDialog(texts[41] + texts[33] + ":" + itemNames[chosen], true);
                        subState = 2;
                    }
                    else if (itemData[chosen][0] == 1)
                    {
                        moveSlot = findOwnedItem(chosen);
                        showDialog(texts[41] + texts[34] + ":" + itemNames[chosen], true);
                        subState = 2;
                    }
                    else
                    {
                        chosenItem = chosen;
                        battleUnits[0][11] = chosen;
                        subState = 4;
                    }
                }

                if (isPressedMask(65536))
                {
                    subState = 2;
                }

                break;

            case 4:
                if (subStateChanged)
                {
                    // The facing choice starts at the unit's current facing.
                    battleUnits[0][10] = battleUnits[0][6];
                    showHintOnce(6);
                }

                // Keys 1, 2, 4 and 8 give facings -3, -1, 1 and 3.
                for (int i = 0; i <= 3; i++)
                {
                    if (isPressedMask(1 << i))
                    {
                        battleUnits[0][10] = (short)(i * 2 - 3);
                    }
                }

                if (isPressedMask(1179648))
                {
                    subState = 8;
                }

                if (isPressedMask(65536))
                {
                    // Back to the screen this one came from, the kind list or the item list.
                    subState = previousSubState;
                }

                break;

            case 8:
            case 10:
                if (subStateChanged)
                {
                    // choose a destination, facing and skill for every enemy unit
                    for (byte b = 1; b <= lastUnit; b++)
                    {
                        // With chance rating/150 the opponent aims at the middle between the
                        // player's current and planned tiles, otherwise at the current tile.
                        int lucky = randomInt(150) < stats[battleUnits[b][0]][1] ? 1 : 0;
                        // Computes this opponent's reach from its current tile.
                        markReach(b);
                        // The aim is an offset at the opponent's smallest attack range from that
                        // point.
                        byte range = minRangeOfUnit(battleUnits[b][0]);
                        int baseX = lucky != 0 ? (battleUnits[0][8] + battleUnits[0][1]) / 2 : battleUnits[0][1];
                        int baseY = lucky != 0 ? (battleUnits[0][9] + battleUnits[0][2]) / 2 : battleUnits[0][2];
                        int offY = Integer.MAX_VALUE;
                        int offX;

                        // Draws random offsets with |offX| + |offY| equal to the range until the
                        // point is on the map; the initial Integer.MAX_VALUE forces the first
                        // draw.
                        for (offX = Integer.MAX_VALUE; !inBounds(baseX + offX, baseY + offY); offX = range - randomInt(range * 2), offY = (1 - randomInt(2) * 2) * (range - Math.abs(offX)))
                        {
                        }

                        // Target offset relative to the opponent's current tile.
                        int dxTarget = baseX + offX - battleUnits[b][1];
                        int dyTarget = baseY + offY - battleUnits[b][2];
                        int bestDist = Integer.MAX_VALUE;
                        byte bestY = 0;
                        byte bestX = 0;

                        // Picks the reachable offset closest to that target that no unit has
                        // stored as its destination.
                        for (byte ox = -8; ox <= 8; ox++)
                        {
                            for (byte oy = -8; oy <= 8; oy++)
                            {
                                int dist;

                                if (isReachable(ox, oy) && (dist = Math.abs(dxTarget - ox) + Math.abs(dyTarget - oy)) < bestDist)
                                {
                                    int k = 0;

                                    while (true)
                                    {
                                        if (k > lastUnit)
                                        {
                                            bestDist = dist;
                                            bestX = ox;
                                            bestY = oy;
                                            break;
                                        }

                                        if (battleUnits[k][8] == ox + battleUnits[b][1] && battleUnits[k][9] == oy + battleUnits[b][2])
                                        {
                                            break;
                                        }

                                        k++;
                                    }
                                }
                            }
                        }

                        // The cursor is put on the destination before markReach runs again, so
                        // spreadReach records the path to that tile.
                        mapCursorX = battleUnits[b][8] = (short)(bestX + battleUnits[b][1]);
                        mapCursorY = battleUnits[b][9] = (short)(bestY + battleUnits[b][2]);
                        markReach(b);
                        // With one chance in 150 / rating, the opponent faces the player and
                        // chooses its item by pickItem; otherwise it takes a random facing and
                        // its first item. E.g. a rating of 50 gives one in 3. A rating above 150
                        // makes the bound 0, so the opponent always faces the player.
                        int rolled = randomInt(150 / stats[battleUnits[b][0]][1]) == 0 ? 1 : 0;
                        // The facing is set to -3 first, so directionBetween below starts from a
                        // known facing.
                        battleUnits[b][10] = -3;
                        battleUnits[b][10] = (short)(rolled != 0 ? directionBetween(b, 0) : randomInt(4) * 2 - 3);
                        // A lucky opponent picks by range and cost with pickItem (which may give
                        // -1 and rest); otherwise it uses its first item.
                        battleUnits[b][11] = (short)(rolled != 0 ? pickItem(b) : stats[battleUnits[b][0]][13]);
                    }

                    // Movement lasts for the longest path's pathCost plus 2 frames.
                    moveFrames = 0;

                    // Includes the player, whose path was recorded when its destination was
                    // checked.
                    for (int i = 0; i < lastUnit + 1; i++)
                    {
                        if (pathCost[i] > moveFrames)
                        {
                            moveFrames = pathCost[i];
                        }
                    }

                    // Two extra frames after the longest path.
                    moveFrames++;
                    moveFrames++;
                    // -1 so the first movement step uses index 0 on the next frame.
                    frameCounter = -1;
                }

                if (frameCounter >= 0)
                {
                    for (int i = 0; i < lastUnit + 1; i++)
                    {
                        // A unit at its destination takes its chosen facing; the others take the
                        // next stored step, which also becomes their drawn facing.
                        if (battleUnits[i][1] == battleUnits[i][8] && battleUnits[i][2] == battleUnits[i][9])
                        {
                            battleUnits[i][6] = battleUnits[i][10];
                        }
                        else
                        {
                            short step;

                            // Negative steps move along x (-3 to x-1, -1 to x+1), positive ones
                            // along y (1 to y-1, 3 to y+1).
                            if ((step = pathMoves[i][frameCounter]) < 0)
                            {
                                battleUnits[i][1] += step + 2;
                            }
                            else
                            {
                                battleUnits[i][2] += step - 2;
                            }

                            battleUnits[i][6] = step;
                        }
                    }
                }

                // Once every path is finished, actions resolve.
                if (frameCounter >= moveFrames)
                {
                    subState = 11;
                }

                break;

            case 11:
            {
                if (subStateChanged)
                {
                    // Unit 0 acts first; each unit gets a block of 100 frames.
                    frameCounter = 0;
                }

                // each unit acts for 100 frames; the phase drives the attack animation
                int unitIndex = frameCounter / 100;
                // Phases: 0 choose a target, 0-5 attacker effect, 6-11 target effect, 12-13
                // knockback, 14 damage, 18 survival check, 24 removal.
                int phase = frameCounter % 100;

                // Every unit has acted, so the next turn starts from the command menu.
                if (unitIndex > lastUnit)
                {
                    subState = 0;
                    break;
                }

                if (phase == 0)
                {
                    mapCursorX = battleUnits[unitIndex][1];
                    mapCursorY = battleUnits[unitIndex][2];
                }

                // A unit without an item rests: it recovers 1/20 of each maximum, capped at the
                // maximum, then skips to its last frame.
                if (battleUnits[unitIndex][11] == -1)
                {
                    if (phase == 0)
                    {
                        battleUnits[unitIndex][4] += Math.min(stats[battleUnits[unitIndex][0]][3] / 20, stats[battleUnits[unitIndex][0]][3] - battleUnits[unitIndex][4]);
                        battleUnits[unitIndex][5] += Math.min(stats[battleUnits[unitIndex][0]][4] / 20, stats[battleUnits[unitIndex][0]][4] - battleUnits[unitIndex][5]);
                    }

                    // (unitIndex + 1) * 100 - 1 plus the increment at the end of the frame starts
                    // the next unit's phase 0.
                    if (phase == 2)
                    {
                        frameCounter = (unitIndex + 1) * 100 - 1;
                    }

                    break;
                }

                if (phase == 0)
                {
                    byte bestChance = 0;
                    int bestTarget = -1;
                    byte minR = minRange(battleUnits[unitIndex][11]);
                    byte maxR = maxRange(battleUnits[unitIndex][11], battleUnits[unitIndex][0]);

                    // Only the player and opponents attack each other (unitIndex * j == 0). The
                    // target in range with the best hitChances for its angle wins.
                    for (int j = 0; j <= lastUnit; j++)
                    {
                        if (unitIndex != j && unitIndex * j == 0)
                        {
                            int dist = Math.abs(battleUnits[j][8] - battleUnits[unitIndex][8]) + Math.abs(battleUnits[j][9] - battleUnits[unitIndex][9]);
                            int angle = directionBetween(unitIndex, j);

                            if (dist >= minR && dist <= maxR && hitChances[(angle + 3) / 2] > bestChance)
                            {
                                bestChance = hitChances[(angle + 3) / 2];
                                bestTarget = j;
                            }
                        }
                    }

                    battleUnits[unitIndex][12] = (short)bestTarget;

                    // With no target in range, the unit's turn ends.
                    if (bestTarget == -1)
                    {
                        frameCounter = (unitIndex + 1) * 100 - 1;
                    }
                }

                short targetIndex;

                // Phases 0 to 13 draw the effects at the attacker and then at the target, 10 px
                // above their tiles.
                if ((targetIndex = battleUnits[unitIndex][12]) != -1 && phase >= 0 && phase < 14)
                {
                    int fromX = -viewX + 64 + (battleUnits[unitIndex][2] - battleUnits[unitIndex][1]) * 17;
                    int fromY = -viewY + (battleUnits[unitIndex][1] + battleUnits[unitIndex][2] + 1) * 9;
                    int toX = -viewX + 64 + (battleUnits[targetIndex][2] - battleUnits[targetIndex][1]) * 17;
                    int toY = -viewY + (battleUnits[targetIndex][1] + battleUnits[targetIndex][2] + 1) * 9;
                    fromY -= 10;
                    toY -= 10;

                    if (phase < 6)
                    {
                        drawDirectSprite(43, fromX, fromY, 3, 0, graphics);

                        if (phase > 1 && phase < 5)
                        {
                            drawSpriteDirect(44, fromX, fromY, 3, 0);
                        }
                    }
                    else if (phase < 12)
                    {
                        if (phase == 6)
                        {
                            mapCursorX = battleUnits[targetIndex][1];
                            mapCursorY = battleUnits[targetIndex][2];
                        }

                        drawSpriteDirect(45, toX, toY, 3, 0);

                        if (phase > 7 && phase < 11)
                        {
                            drawSpriteDirect(46, toX, toY, 3, 0);
                        }
                    }
                    else if (phase == 12)
                    {
                        // A 3 px downward offset on the target at phase 12, cleared at phase 14.
                        battleUnits[targetIndex][14] = 3;
                    }
                }

                if (phase == 14)
                {
                    battleUnits[targetIndex][14] = 0;
                    short item = battleUnits[unitIndex][11];
                    short powerLevel = stats[battleUnits[unitIndex][0]][5];
                    short itemLevel = stats[battleUnits[unitIndex][0]][itemData[item][0] + 5];
                    // The player's power item is the one in powerSlot; opponents use their column
                    // 11.
                    int powerItem = unitIndex == 0 ? ownedItems[powerSlot] : stats[battleUnits[unitIndex][0]][11];

                    // For the player, levels come from the owned pairs instead of stats.
                    if (unitIndex == 0)
                    {
                        itemLevel = ownedItems[findOwnedItem(item) + 1];
                        powerLevel = ownedItems[findOwnedItem(powerItem) + 1];
                    }

                    // The item's column-2 power is scaled by both levels and stats, and then by
                    // hitChances for the angle as a percentage. The attacker pays itemCost from
                    // its [5] resource.
                    int power = itemData[battleUnits[unitIndex][11]][2] * (100 + itemLevel) * (100 + stats[battleUnits[unitIndex][0]][5]) / 10000 * (100 + itemData[powerItem][2]) * (100 + powerLevel) / 10000;

                    // A [7] entry in slotIndex that names this target boosts power by the stat at
                    // 5 + [7] per thousand; e.g. 50 gives 5 % more.
                    if (slotIndex[battleUnits[unitIndex][7]] == targetIndex)
                    {
                        power = power * (1000 + stats[battleUnits[unitIndex][0]][5 + battleUnits[unitIndex][7]]) / 1000;
                    }

                    int angleHit = directionBetween(unitIndex, targetIndex);
                    // E.g. power 39 with hitChances 80 gives 31 damage, and 46 when the attacker
                    // stands behind the target (its directionBetween returns -1).
                    int damage = hitChances[(angleHit + 3) / 2] * power / 100;

                    if (directionBetween(targetIndex, unitIndex) == -1)
                    {
                        damage = damage * 15 / 10;
                    }

                    // Damage never takes the target below 0.
                    battleUnits[targetIndex][4] -= Math.min(damage, battleUnits[targetIndex][4]);
                    battleUnits[unitIndex][5] -= itemCost(item, itemLevel, powerItem, powerLevel);
                }

                // A surviving target ends the attacker's turn after the hit.
                if (phase == 18 && battleUnits[targetIndex][4] > 0)
                {
                    frameCounter = (unitIndex + 1) * 100 - 1;
                }

                // At phase 24 the target is out. Losing the player ends the battle with score 0; a
                // lost opponent is replaced by the last unit, and none left gives 100.
                if (phase == 24)
                {
                    if (targetIndex == 0)
                    {
                        subState = 20;
                        resultScore = 0;
                    }
                    else
                    {
                        if (targetIndex != lastUnit)
                        {
                            System.arraycopy(battleUnits[lastUnit], 0, battleUnits[targetIndex], 0, battleUnits[0].length);
                        }

                        if (--lastUnit <= 0)
                        {
                            subState = 20;
                            resultScore = 100;
                        }
                    }

                    frameCounter = (unitIndex + 1) * 100 - 1;
                }

                break;
            }

            // Retreat after a yes/no; retreating counts as a loss, and no returns to the command
            // menu.
            case 14:
                if (subStateChanged)
                {
                    dialogChoice = false;
                    setMessage(texts[133] + '?');
                }

                drawMessage();

                if (2 == messageState)
                {
                    subState = dialogChoice ? 20 : 0;
                    resultScore = 0;
                }

                break;

            // Result banner. A key press writes both resources back to the player, at least 1
            // each, and leaves the battle.
            case 20:
                drawCenteredText(texts[43] + (resultScore == 0 ? texts[44] : texts[45]));

                if (anyPressed())
                {
                    stats[0][11] = battleUnits[0][4] > 0 ? battleUnits[0][4] : 1;
                    stats[0][12] = battleUnits[0][5] > 0 ? battleUnits[0][5] : 1;
                    state = previousState;

                    // Back on the opponent list, a loss only shows a dialog. A win raises
                    // stats[0][2] by (opponent's [2] - player's [2] / 2) / 20, at least 1 and
                    // capped at 100; e.g. 80 and 60 gives 2.
                    if (state == 49)
                    {
                        if (resultScore == 0)
                        {
                            showDialog(texts[46] + texts[44], true);
                        }
                        else
                        {
                            dialogText = texts[46] + texts[47];
                            int gain;

                            if ((gain = Math.min(Math.max(1, (stats[encounterLevel][2] - stats[0][2] / 2) / 20), 100 - stats[0][2])) > 0)
                            {
                                stats[0][2] += gain;
                                dialogText = dialogText + "\n" + texts[30] + texts[55] + gain + texts[4] + ".";
                            }

                            // The reward chance is 1 in max * 10 / current of resource 11, so a
                            // full resource gives 1 in 10.
                            if (randomInt(stats[0][3] * 10 / stats[0][11]) == 0)
                            {
                                // The reward is the column-13 item of whatever unit sits in slot
                                // 1.
                                short rewardId = stats[battleUnits[1][0]][13];

                                if (addItem((byte)rewardId))
                                {
                                    dialogText = dialogText + "\n" + texts[56] + ": " + itemNames[rewardId];
                                }
                            }

                            showDialog(dialogText, true);
                        }
                    }
                }

                break;

            default:
                break;
        }

        // subStateChanged is true on the frame after subState changes.
        if (subStateChanged = previousSub != subState)
        {
            previousSubState = previousSub;
        }
    }

    /**
     * Draws the isometric map into a clip. With fill set it draws the black background, ground
     * tiles and range highlights (the off-screen layer); otherwise the cursor, raised tiles,
     * units, health bars and facing arrow.
     */
    final void drawTacticsMap(int x, int y, int width, int height, Graphics graphics, boolean fill)
    {
        DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);

        if (fill)
        {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
        }

        // Translating by minus the view lets all drawing below use map pixel coordinates.
        graphics.translate(-viewX, -viewY);
        short playerX = battleUnits[0][1];
        short playerY = battleUnits[0][2];
        byte rangeMax = -1;
        byte rangeMin = -1;

        // In item selection the range shown follows the highlighted list entry; at the facing step
        // it uses the chosen item.
        if (subState == 3 || subState == 4)
        {
            if (subState == 3)
            {
                chosenItem = listIndexes[cursor];
            }

            if (chosenItem >= 0)
            {
                rangeMin = minRange(chosenItem);
                rangeMax = maxRange(chosenItem, 0);
            }
        }

        // the map is isometric: walk the visible diagonals row by row
        int tilesX = width / 36 + (width % 36 == 0 ? 1 : 2);
        // Tile rows per screen at the 9-px row pitch, plus one or two partial rows.
        int tilesY = height / 9;
        int extraY = height % 9 == 0 ? 1 : 2;
        int minRow;
        // Visible diagonal rows: row r holds the tiles with x + y = r, and rows run from 0 to 38
        // on a 20x20 map.
        int maxRow = Math.min((minRow = Math.max(0, (y + viewY - 9) / 9)) + (tilesY + extraY), 38);
        int baseCol = (x - viewX - 64) / 17 - 1;

        for (int row = minRow; row <= maxRow; row++)
        {
            // Row length: 1 tile at rows 0 and 38, 20 at row 19.
            int span = 20 - Math.abs(row - 20 + 1);
            // Only the columns inside the view are visited, starting from the left edge.
            int startCol = Math.max(0, (baseCol + span) / 2);
            int endCol = Math.min(span - 1, startCol + tilesX);

            for (int col = startCol; col <= endCol; col++)
            {
                // From row 20 on, each diagonal starts one x later.
                int tileX = (row >= 20 ? row - 20 + 1 : 0) + col;
                int tileY = row - tileX;
                // The same projection as for the cursor in updateTactics.
                int screenX = 64 + (tileY - tileX) * 17;
                int screenY = (row + 1) * 9;

                if (fill)
                {
                    // Tiles 0, 4 and 5 get the plain ground sprite, so 4 and 5 can be drawn raised
                    // in the second pass; other tiles use sprite 14 + type.
                    if (tileMap[tileX][tileY] == 0 || tileMap[tileX][tileY] == 4 || tileMap[tileX][tileY] == 5)
                    {
                        drawDirectSprite(14, screenX, screenY, 3, 0, graphics);
                    }
                    else
                    {
                        drawDirectSprite(tileMap[tileX][tileY] + 14, screenX, screenY, 3, 0, graphics);
                    }

                    // While choosing a destination, reachable tiles are shaded; in item and facing
                    // choice, tiles within the item's range around the cursor are.
                    if (subState == 1)
                    {
                        if (isReachable((byte)(tileX - playerX), (byte)(tileY - playerY)))
                        {
                            drawHighlight(screenX, screenY, -570425345, direct);
                        }
                    }
                    else
                    {
                        int dist;

                        if (subState >= 3 && subState <= 4 && rangeMax != -1 && ((dist = Math.abs(mapCursorX - tileX) + Math.abs(mapCursorY - tileY)) >= rangeMin && dist <= rangeMax))
                        {
                            drawHighlight(screenX, screenY, -570425345, direct);
                        }
                    }
                }
                else
                {
                    // The cursor tile, or the planned destination in later steps, gets a stronger
                    // highlight.
                    if (subState == 1)
                    {
                        if (tileX == mapCursorX && tileY == mapCursorY)
                        {
                            drawHighlight(screenX, screenY, -570490880, direct);
                        }
                    }
                    else if (subState >= 2 && subState <= 4 && tileX == battleUnits[0][8] && tileY == battleUnits[0][9])
                    {
                        drawHighlight(screenX, screenY, -570490880, direct);
                    }

                    // Tiles 4 and up are drawn raised, 5 px lower with bottom anchoring, over the
                    // units behind them.
                    if (tileMap[tileX][tileY] >= 4)
                    {
                        drawDirectSprite(tileMap[tileX][tileY] + 14, screenX, screenY + 5, 33, 0, graphics);
                    }

                    for (int u = 0; u < lastUnit + 1; u++)
                    {
                        // A unit whose resource [4] is 0 is still drawn during resolution,
                        // blinking on alternate frames.
                        if (tileX == battleUnits[u][1] && tileY == battleUnits[u][2] && (battleUnits[u][4] > 0 || subState == 11 && frameCounter % 2 != 1))
                        {
                            int spriteId;
                            int transform;
                            spriteId = stats[battleUnits[u][0]][15] * 2;
                            transform = 0;

                            // Facings -1 and 1 mirror the sprite, and 1 and -3 use the second
                            // sprite of the pair.
                            if (battleUnits[u][6] == -1 || battleUnits[u][6] == 1)
                            {
                                transform = DirectGraphics.FLIP_HORIZONTAL;
                            }

                            if (battleUnits[u][6] == 1 || battleUnits[u][6] == -3)
                            {
                                spriteId++;
                            }

                            drawDirectSprite(spriteId, screenX + battleUnits[u][13], battleUnits[u][14] + screenY + 9 - 4, 33, transform, graphics);
                            // The red bar's width is 28 px times the current [4] over the stats
                            // maximum 3.
                            int barWidth = 28 * battleUnits[u][4] / stats[battleUnits[u][0]][3];
                            graphics.setColor(16776960);
                            graphics.fillRect(screenX - 14, screenY - 37, 29, 3);
                            graphics.setColor(16777215);
                            graphics.drawRect(screenX - 14, screenY - 37, 29, 3);
                            graphics.setColor(16711680);
                            graphics.fillRect(screenX - 13, screenY - 36, barWidth, 2);
                        }
                    }
                }
            }
        }

        // The facing arrow sits on the tile next to the cursor in the chosen direction, using the
        // same direction-to-offset rule as movement.
        if (subState == 4 && !fill)
        {
            short facing = battleUnits[0][10];
            int cx = mapCursorX + (facing < 0 ? 2 + facing : 0);
            int cy = mapCursorY + (facing > 0 ? facing - 2 : 0);
            drawDirectSprite(47 + (facing + 4) / 2 % 2, 64 + (cy - cx) * 17, (cx + cy + 1) * 9, 3, Math.abs(facing) == 1 ? DirectGraphics.FLIP_HORIZONTAL : 0, graphics);
        }

        graphics.translate(viewX, viewY);
    }

    /**
     * Fills a diamond 34 x 18 px around the tile center using two triangles in an ARGB color.
     */
    final void drawHighlight(int x, int y, int color, DirectGraphics direct)
    {
        direct.fillTriangle(x - 17 + 1, y, x, y - 9 + 1, x + 17 - 1, y, color);
        direct.fillTriangle(x - 17 + 1, y, x, y + 9 - 1, x + 17 - 1, y, color);
    }

    /**
     * Row dx + 8, bit 8 - dy; offsets must be within -8..8.
     */
    final void markReachable(byte dx, byte dy)
    {
        reachRows[dx + 8] |= 1 << 8 - dy;
    }

    /**
     * Offsets outside -8..8 count as unreachable.
     */
    final boolean isReachable(byte dx, byte dy)
    {
        if (dx >= -8 && dx <= 8 && dy >= -8 && dy <= 8)
        {
            return (reachRows[dx + 8] & 1 << 8 - dy) != 0;
        }
        else
        {
            return false;
        }
    }

    /**
     * Recomputes the reach of one unit from its current tile and records its path to the map
     * cursor.
     */
    final void markReach(byte unit)
    {
        reachUnit = unit;

        for (int i = reachRows.length - 1; i >= 0; i--)
        {
            reachRows[i] = 0;
        }

        // Move range = (stat6 * 400 + move power * (stat6 + move level) + 24000) / 12000, with
        // opponents using level 100. E.g. stat 30 with power 20 at level 50 gives 37600 / 12000 =
        // 3.
        int moveRange = (stats[battleUnits[unit][0]][6] * 400 + itemData[unit == 0 ? ownedItems[moveSlot] : stats[battleUnits[unit][0]][12]][2] * (stats[battleUnits[unit][0]][6] + (unit == 0 ? ownedItems[moveSlot + 1] : 100)) + 24000) / 12000;
        // The origin is entered with cost -1, so it is stored as 0 and the first step gets index 0
        // in pathBuffer.
        spreadReach((byte)0, (byte)0, (byte)moveRange, (byte)-1);
    }

    /**
     * True for tiles on the 20x20 map.
     */
    final boolean inBounds(int x, int y)
    {
        if (x >= 0 && y >= 0 && x < 20 && y < 20)
        {
            return true;
        }
        else
        {
            return false;
        }
     }

    /**
     * Tile types 2, 4 and 5 block movement and placement.
     */
    final boolean isBlockedTile(byte tile)
    {
        if (tile == 2 || tile == 4 || tile == 5)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A unit only blocks units on the other side (i * unit == 0), so opponents pass through each
     * other.
     */
    final boolean isOccupied(byte x, byte y, byte unit)
    {
        for (int i = 0; i < lastUnit + 1; i++)
        {
            if (i != unit && battleUnits[i][1] == x && battleUnits[i][2] == y && i * unit == 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Depth-first spread from the unit: marks the tile and its cost, records the path when the
     * tile is the map cursor, and recurses into the four neighbours while steps remain. A
     * neighbour is entered again only if it is unmarked or was reached at a higher cost.
     */
    private void spreadReach(byte dx, byte dy, byte steps, byte cost)
    {
        byte nx = (byte)(battleUnits[reachUnit][1] + dx);
        byte ny = (byte)(battleUnits[reachUnit][2] + dy);

        // Tiles off the map, blocked, or holding a unit of the other side are not entered.
        if (!inBounds(nx, ny) || isBlockedTile(tileMap[nx][ny]) || isOccupied(nx, ny, reachUnit))
        {
            return;
        }

        byte remaining = (byte)(steps - 1);
        markReachable(dx, dy);
        // Costs are stored mirrored at [8 - dx][8 - dy], so a neighbour at dx - 1 is found at [9 -
        // dx].
        reachGrid[8 - dx][8 - dy] = (byte)(cost + 1);

        // remember the path that leads to the chosen destination
        if (mapCursorX == nx && mapCursorY == ny)
        {
            // The path is copied each time the cursor tile is entered, so the last copy is the
            // cheapest path found. pathCost is its cost, which is one less than its number of
            // steps.
            System.arraycopy(pathBuffer, 0, pathMoves[reachUnit], 0, pathBuffer.length);
            // Copied on every entry into the cursor tile, so the last copy is the cheapest path.
            pathCost[reachUnit] = cost;
        }

        // Tiles at exactly the move range are marked but not expanded, so reach equals the range.
        if (remaining < 0)
        {
            return;
        }

        // Each step writes its direction at index nextCost, overwriting the branch explored before
        // it.
        byte nextCost = (byte)(cost + 1);

        if (!isReachable((byte)(dx - 1), dy) || reachGrid[9 - dx][8 - dy] > nextCost)
        {
            // The direction codes match the movement codes: -3 x-1, -1 x+1, 1 y-1, 3 y+1.
            pathBuffer[nextCost] = -3;
            spreadReach((byte)(dx - 1), dy, remaining, nextCost);
        }

        if (!isReachable((byte)(dx + 1), dy) || reachGrid[7 - dx][8 - dy] > nextCost)
        {
            pathBuffer[nextCost] = -1;
            spreadReach((byte)(dx + 1), dy, remaining, nextCost);
        }

        if (!isReachable(dx, (byte)(dy - 1)) || reachGrid[8 - dx][9 - dy] > nextCost)
        {
            pathBuffer[nextCost] = 1;
            spreadReach(dx, (byte)(dy - 1), remaining, nextCost);
        }

        if (!isReachable(dx, (byte)(dy + 1)) || reachGrid[8 - dx][7 - dy] > nextCost)
        {
            pathBuffer[nextCost] = 3;
            spreadReach(dx, (byte)(dy + 1), remaining, nextCost);
        }
    }

    /**
     * Record layout: script count, total command words and string count, then for each script its
     * word count, the words plus 4 header bytes, its string count and the strings.
     */
    final void loadScripts() throws IOException
    {
        DataInputStream stream;
        (stream = openResource(4)).readShort();
        scriptCount = stream.readShort();
        scriptOffsets = new short[scriptCount];
        scriptStringBase = new short[scriptCount];
        // Space for every word plus the 4 header bytes of each script.
        scriptData = new byte[stream.readShort() * 2 + scriptCount * 4];
        scriptStrings = new String[stream.readShort()];
        scriptOffsets[0] = 0;

        for (int i = 0; i < scriptCount; i++)
        {
            byte opLength = stream.readByte();

            if (i < scriptCount - 1)
            {
                // Offsets are running sums; e.g. scripts of 3 and 5 words start at 0 and 10.
                scriptOffsets[i + 1] = (short)(scriptOffsets[i] + opLength * 2 + 4);
            }

            stream.readFully(scriptData, scriptOffsets[i], opLength * 2 + 4);
            byte stringsHere = stream.readByte();

            if (i < scriptCount - 1)
            {
                // String bases are running sums too, so script-local string numbers index into one
                // shared array.
                scriptStringBase[i + 1] = (short)(scriptStringBase[i] + stringsHere);
            }

            int stringIndex = scriptStringBase[i];

            for (int j = 0; j < stringsHere; ++j)
            {
                scriptStrings[stringIndex++] = readString(stream, -1);
            }
        }

        stream.close();
    }

    /**
     * Reads the 20x20 tile map from resource 10 for each battle.
     */
    final void loadMapData() throws IOException
    {
        DataInputStream stream;
        (stream = openResource(10)).readShort();
        byte[] bytes = new byte[200];
        stream.readFully(bytes);
        stream.close();

        // Allocated once and overwritten for each battle.
        if (tileMap == null)
        {
            tileMap = new byte[20][20];
        }

        int pos = 0;

        // two tiles are packed into each byte
        for (int x = 0; x < 20; x++)
        {
            for (int y = 0; y < 20; y++)
            {
                // Even y takes the high nibble and odd y the low nibble of the same byte, which is
                // then consumed.
                if (y % 2 == 0)
                {
                    tileMap[x][y] = (byte)(bytes[pos] >> 4 & 15);
                }
                else
                {
                    tileMap[x][y] = (byte)(bytes[pos++] & 15);
                }
            }
        }

        requestGc();
    }

    /**
     * Arrow puzzle. The head travels on its own, and the player swaps turning tiles in time to
     * steer it from the start to the goal.
     */
    final void updateArrowGame(Graphics graphics) throws Exception
    {
        if (stateChanged)
        {
            arrowGrid = new byte[8][8];
            DataInputStream stream;
            (stream = openResource(8)).readShort();
            byte puzzleCount = stream.readByte();
            int puzzle;

            // Extra mode takes the puzzle number as given, at delay 2.
            if (extraMode)
            {
                puzzle = encounterLevel;
                arrowDelay = 2;
            }
            else
            {
                // The delay is 3 for levels 0-39, 2 for 40-79 and 1 from 80.
                arrowDelay = (byte)(3 - encounterLevel / 40);

                // The puzzle is near the level's share of the list, give or take two, clamped to
                // the valid range.
                if ((puzzle = encounterLevel * puzzleCount / 100 + (2 - randomInt(5))) < 0)
                {
                    puzzle = 0;
                }

                if (puzzle >= puzzleCount)
                {
                    puzzle = puzzleCount - 1;
                }
            }

            // Each puzzle is 19 bytes: 16 grid bytes (two per row, four 2-bit cells each, high
            // bits first), then start, goal and par.
            stream.skipBytes(19 * puzzle);

            for (int row = 0; row < 8; row++)
            {
                for (int part = 0; part < 2; part++)
                {
                    byte packed = stream.readByte();

                    for (int shift = 0; shift < 4; shift++)
                    {
                        byte cell;

                        // Raw values 0 to 3 become 0, 2, 4 and 6, with 2 stored as 3; this leaves
                        // 1 and 2 for the start and the goal.
                        if ((cell = (byte)((packed >> 6 - 2 * shift & 3) * 2)) == 2)
                        {
                            cell = 3;
                        }

                        arrowGrid[row][part * 4 + shift] = cell;
                    }
                }
            }

            byte startPacked = stream.readByte();
            int startR = startPacked >> 4 & 15;
            arrowRow = startR;
            // Start is packed as row in the high nibble and column in the low one; the selection
            // cursor starts on it.
            mapCursorX = startR;
            int startC = startPacked & 15;
            arrowCol = startC;
            mapCursorY = startC;
            arrowGrid[startR][startC] = 1;
            byte goalPacked = stream.readByte();
            arrowGrid[goalPacked >> 4 & 15][goalPacked & 15] = 2;
            parSteps = stream.readByte();
            stream.close();
            arrowDir = 1;
            arrowStep = 0;
            showHintOnce(0);
            // subState 4 shows the intro banner until a key is pressed.
            subState = 4;
            // The selection cursor moves over 8x8 cells.
            mapLimitY = 8;
            mapLimitX = 8;
            stepCount = 0;
            loadSprites(rangeMask(22, 28));
        }

        graphics.setColor(3381555);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setClip(0, 0, 129, 129);
        graphics.clipRect(0, 0, 129, 129);
        graphics.setColor(14989425);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(15783344);
        int lineA = 1;

        // Grid lines every 16 px: a light set offset by 1 px, then black lines on the cell edges.
        for (int i = 0; i < 8; i++)
        {
            graphics.drawLine(1, lineA, 128, lineA);
            graphics.drawLine(lineA, 1, lineA, 128);
            lineA += 16;
        }

        graphics.setColor(0);
        int lineB = 0;

        for (int i = 0; i <= 8; i++)
        {
            graphics.drawLine(0, lineB, 128, lineB);
            graphics.drawLine(lineB, 0, lineB, 128);
            lineB += 16;
        }

        graphics.setColor(13395456);
        graphics.drawRect(0, 0, 128, 128);

        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                int px = col * 16;
                int py = row * 16;

                // Only cells above 1 are drawn, using sprite 23 + value; the start cell stays
                // plain.
                if (arrowGrid[row][col] > 1)
                {
                    drawSpriteDirect(23 + arrowGrid[row][col], px + 8, py + 8, 3, 0);
                }
            }
        }

        int offX = 0;
        int offY = 0;

        // Directions: 1 is row-1, 2 column+1, 3 row+1 and 4 column-1. The head moves
        // arrowStepPixels px per step, so four steps cross one 16-px cell.
        if (arrowDir != 2 && arrowDir != 4)
        {
            // Vertical headings shift y by (dir - 2) per step and horizontal ones x by (3 - dir).
            offY = (arrowDir - 2) * arrowStep * arrowStepPixels;
        }
        else
        {
            offX = (3 - arrowDir) * arrowStep * arrowStepPixels;
        }

        int headX = offX + arrowCol * 16;
        int headY = offY + arrowRow * 16;
        // Headings 1 to 3 use sprites 22 to 24, and heading 4 mirrors sprite 23.
        drawSpriteDirect(arrowDir == 4 ? 23 : 21 + arrowDir, headX + 8, headY + 16, 33, arrowDir == 4 ? DirectGraphics.FLIP_HORIZONTAL : 0);
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);

        // Sprite 28 drawn four times with rotations marks the corners of the selected cell.
        if (subState == 0)
        {
            graphics.setColor(16711680);
            int bx = mapCursorY * 16;
            int by = mapCursorX * 16;
            drawSpriteDirect(28, bx + 1, by + 1, 20, 0);
            drawSpriteDirect(28, bx + 16, by + 1, 24, 270);
            drawSpriteDirect(28, bx + 16, by + 16, 40, 180);
            drawSpriteDirect(28, bx + 1, by + 16, 36, 90);
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);

        if (updateDialog())
        {
            return;
        }

        if (subState == 0)
        {
            graphics.setColor(16777215);
            moveMapCursor();

            // Only turning tiles can be changed; 7 - value swaps 3 and 4.
            if (isPressedMask(1179648) && (arrowGrid[mapCursorX][mapCursorY] == 3 || arrowGrid[mapCursorX][mapCursorY] == 4))
            {
                arrowGrid[mapCursorX][mapCursorY] = (byte)(7 - arrowGrid[mapCursorX][mapCursorY]);
            }

            // Every arrowDelay frames the head moves a quarter cell; after four quarters it enters
            // the next cell and stepCount grows.
            if (frameCounter % arrowDelay == 0 && ++arrowStep > 3)
            {
                arrowStep = 0;
                stepCount++;

                if (arrowDir != 2 && arrowDir != 4)
                {
                    arrowRow += arrowDir - 2;
                }
                else
                {
                    arrowCol += 3 - arrowDir;
                }

                // In a cell the goal ends the puzzle, and leaving the grid fails it.
                if (arrowRow >= 0 && arrowRow < 8 && arrowCol >= 0 && arrowCol < 8)
                {
                    if (arrowGrid[arrowRow][arrowCol] == 2)
                    {
                        subState = 2;
                    }
                    else if (arrowGrid[arrowRow][arrowCol] == 3)
                    {
                        // Tile 3 turns the heading back by one (1 becomes 4), tile 4 forward by
                        // one (1 becomes 2).
                        arrowDir = (arrowDir + 2) % 4 + 1;
                    }
                    else if (arrowGrid[arrowRow][arrowCol] == 4)
                    {
                        arrowDir = arrowDir % 4 + 1;
                    }
                }
                else
                {
                    subState = 1;
                }
            }
        }

        if (subState == 1 || subState == 2)
        {
            // Leaving the grid scores 0. Reaching the goal scores 100 minus the steps over par,
            // never below 50; e.g. par 12 with 15 steps gives 97. In extra mode the best score
            // goes to bestScores[3] on the key press.
            resultScore = subState == 1 ? 0 : Math.max(50, stepCount > parSteps ? 100 - stepCount + parSteps : 100);
            // A new extra-mode best shows texts[149] with the score.
            drawCenteredText(subState == 1 ? texts[51] + texts[44] + "!" : extraMode && resultScore > bestScores[3] ? texts[149] + ":" + resultScore : texts[51] + texts[47] + "!");
            drawRightKeyHint();

            if (anyPressed())
            {
                if (extraMode && resultScore > bestScores[3])
                {
                    bestScores[3] = resultScore;
                }

                // Returns to the state that started the puzzle.
                state = previousState;
            }
        }

        if (subState == 4)
        {
            drawCenteredText(texts[134]);

            if (anyPressed())
            {
                subState = 0;
            }
        }
    }

    /**
     * Guessing game of five rounds. Each side calls a total from 0 to 10 and shows a hand, and
     * whoever called the sum of both hands wins the round.
     */
    final void updateGuessingGame()
    {
        if (stateChanged)
        {
            roundsPerMatch = 5;
            roundWinner = 0;
            roundsPlayed = 0;
            roundsWon = 0;
            subState = 0;
            loadSprites(0x80000000000000L | rangeMask(49, 54));
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 128);
        drawSprite(55, 0, 0);
        // The bottom box shows wins and losses.
        showDialog(roundsWon + " " + texts[5] + " " + (roundsPlayed - roundsWon) + " " + texts[6], false);
        drawMessageBox(true);
        int previousSub = subState;

        if (subState == 0)
        {
            if (subStateChanged)
            {
                scrollOffset = 0;
                cursor = 0;
            }

            drawButton(10, 20, 100, 60, true);
            screenGraphics.setColor(0);
            drawLabel(texts[130], 44, 30, 17);
            // Calls are labelled texts[57] to texts[67].
            drawMenu(texts, 57, 11);

            if (isPressedMask(1179648))
            {
                playerCall = cursor;
                int lowA;
                // The hand is drawn from max(0, call - 5) up to one below min(6, call); e.g. call
                // 8 gives 3, 4 or 5, and call 0 gives 0.
                playerHand = (lowA = playerCall > 5 ? playerCall - 5 : 0) + randomInt(Math.min(6, playerCall) - lowA);
                // The opponent calls at random and draws its hand by the same rule.
                opponentCall = randomInt(11);
                int lowB;
                opponentHand = (lowB = opponentCall > 5 ? opponentCall - 5 : 0) + randomInt(Math.min(opponentCall, 6) - lowB);
                int sum = playerHand + opponentHand;

                // whoever named the sum of both hands wins the round
                if (playerCall != opponentCall)
                {
                    if (playerCall == sum)
                    {
                        roundWinner = 1;
                    }
                    else if (opponentCall == sum)
                    {
                        roundWinner = 2;
                    }
                }

                subState = 1;
            }
        }

        if (subState == 1)
        {
            drawButton(10, 20, 108, 60, true);
            screenGraphics.setColor(0);
            // Both calls and hands are shown; the opponent's hand sprite is mirrored.
            drawLabel(texts[57 + opponentCall], 40, 24, 17);
            drawSpriteDirect(opponentHand + 49, 24, 36, 20, DirectGraphics.FLIP_HORIZONTAL);
            drawLabel(texts[57 + playerCall], 88, 24, 17);
            drawSpriteDirect(playerHand + 49, 104, 36, 24, 0);

            if (anyPressed())
            {
                // A round without a winner is replayed and not counted.
                if (roundWinner == 0)
                {
                    subState = 0;
                }
                else
                {
                    subState = 2;
                    roundsPlayed++;

                    if (roundWinner == 1)
                    {
                        roundsWon++;
                    }
                }
            }
        }

        if (subState == 2)
        {
            drawButton(10, 20, 108, 60, true);
            screenGraphics.setColor(0);
            drawLabel(texts[7] + (roundWinner == 1 ? texts[8] : texts[9]) + texts[10], 64, 30, 17);

            // After five counted rounds the match ends without waiting for a key.
            if (roundsPlayed >= roundsPerMatch)
            {
                subState = 3;
            }
            else if (anyPressed())
            {
                subState = 0;
                roundWinner = 0;
            }
        }

        if (subState == 3)
        {
            drawButton(10, 20, 108, 60, true);
            screenGraphics.setColor(0);
            drawLabel(texts[51] + texts[15], 64, 30, 17);

            if (anyPressed())
            {
                // Score is the percentage of rounds won; e.g. 3 of 5 gives 60.
                resultScore = roundsWon * 100 / roundsPerMatch;
                state = previousState;
            }
        }

        subStateChanged = previousSub != subState;
    }

    /**
     * Quiz of five random questions from resource 7, each with shuffled answers. Every answer is
     * marked right or wrong at the top.
     */
    final void updateQuiz() throws IOException
    {
        if (stateChanged)
        {
            DataInputStream stream;
            (stream = openResource(7)).readShort();
            byte questionCount;
            // Each question stores its level byte, then answerCount strings: the question followed
            // by its answers.
            quizQuestions = new String[questionCount = stream.readByte()][5];
            quizLevels = new byte[questionCount];

            for (int i = 0; i < questionCount; i++)
            {
                quizLevels[i] = stream.readByte();
                // The high nibble of the level byte holds the number of answers, so with the
                // question there is one more string.
                int answerCount = (quizLevels[i] >> 4 & 15) + 1;

                for (int j = 0; j < answerCount; j++)
                {
                    quizQuestions[i][j] = readString(stream, -1);
                }
            }

            stream.close();

            for (int i = 0; i < quizMarks.length; i++)
            {
                quizMarks[i] = 0;
            }

            quizTotal = 5;
            quizRight = 0;
            quizAnswered = 0;
            subState = 0;
            pickQuestion();
            // The questions are loaded again each time the quiz starts and released when it ends.
            loadSprites(1729382256910270464L);
        }

        drawButton(0, 0, 128, 128, false);

        // Five numbered boxes along the top, with sprite 58 + mark for answered ones.
        for (int i = 0; i < 5; i++)
        {
            int offsetX;
            screenGraphics.translate(offsetX = 10 + 22 * i, 5);
            drawButton(0, 0, 18, 18, false);
            screenGraphics.setColor(0);
            drawLabel("" + (i + 1), 9, 4, 17);

            if (quizMarks[i] != 0)
            {
                drawSpriteDirect(58 + quizMarks[i], 9, 9, 3, 0);
            }

            screenGraphics.translate(-offsetX, -5);
        }

        screenGraphics.setColor(0);
        showDialog(quizQuestions[quizQuestion][0], false);
        // The question may wrap over up to four lines.
        drawWrappedAt(5, 25, 108, 4, 0);
        screenGraphics.translate(5, 70);

        for (int i = 0; i < menuCount; i++)
        {
            if (i == cursor)
            {
                screenGraphics.setColor(16744192);
                screenGraphics.fillRect(2, 12 * i, 114, 12);
            }

            screenGraphics.setColor(0);
            // Answers are drawn in shuffled order, skipping the question text at index 0.
            drawLabel(quizQuestions[quizQuestion][quizChoice[i] + 1], 2, 12 * i, 20);
        }

        screenGraphics.translate(-5, -70);

        if (subState == 1)
        {
            drawCenteredText(texts[16] + texts[15]);
        }

        if (subState == 1)
        {
            if (anyPressed())
            {
                // Score is the percentage of right answers; e.g. 4 of 5 gives 80.
                resultScore = quizRight * 100 / quizTotal;
                state = previousState;
                quizQuestions = null;
                quizLevels = null;
                requestGc();
            }
        }
        else
        {
            moveMenuCursor();

            if (isPressedMask(1179648))
            {
                // correctAnswer is an original index, so it is compared with the answer behind the
                // chosen position.
                if (correctAnswer == quizChoice[cursor])
                {
                    quizMarks[quizAnswered] = 1;
                    quizRight++;
                }
                else
                {
                    quizMarks[quizAnswered] = 2;
                }

                quizAnswered++;

                if (quizAnswered < quizTotal)
                {
                    pickQuestion();
                }
                else
                {
                    subState = 1;
                }
            }
        }
    }

    final void pickQuestion()
    {
        // pick a question that was not asked yet
        pickLoop:
        while (true)
        {
            // The questions asked so far are in listIndexes[0..quizAnswered-1].
            quizQuestion = randomInt(quizQuestions.length);

            for (int i = 0; i < quizAnswered; i++)
            {
                if (quizQuestion == listIndexes[i])
                {
                    continue pickLoop;
                }
            }

            break;
        }

        // Remembered so later picks avoid it.
        listIndexes[quizAnswered] = (byte)quizQuestion;
        // menuCount is the number of answers, so the cursor wraps over just those.
        menuCount = quizLevels[quizQuestion] >> 4 & 15;
        correctAnswer = quizLevels[quizQuestion] & 15;
        cursor = 0;

        for (byte i = 0; i < 4; i++)
        {
            quizChoice[i] = i;
        }

        // Ten random swaps of the four positions shuffle the answers.
        for (byte i = 0; i < 10; i++)
        {
            int a = randomInt(4);
            int b = randomInt(4);

            if (a != b)
            {
                byte swap = quizChoice[a];
                quizChoice[a] = quizChoice[b];
                quizChoice[b] = swap;
            }
        }
    }

    /**
     * Runner (state 40) and shooter (41). The runner dodges obstacles while the view scrolls, and
     * the shooter can also shoot them down. The score comes from distance and, in state 41, hits.
     */
    final void updateRunner(Graphics graphics)
    {
        if (stateChanged)
        {
            runDistance = 0;
            obstacleCount = 0;
            runY = 64;

            // Extra mode runs at a fixed speed, and only hits lower runTime, by 5 each, so 20 hits
            // end the run.
            if (extraMode)
            {
                runTime = 100;
                runMax = 100;
                runSpeed = 6;
            }
            else
            {
                // Otherwise the run lasts 300 + 3 * level frames at speed 3 + level / 20.
                runMax = runTime = 300 + encounterLevel * 3;
                runSpeed = 3 + encounterLevel / 20;
            }

            hitFlash = 0;
            hitCount = 0;
            runObstacles = 0;

            if (state == 41)
            {
                for (int i = fireX.length - 1; i >= 0; i--)
                {
                    fireY[i] = -1;
                    fireX[i] = -1;
                }

                fireCooldown = 0;
            }

            // Hints 1 and 2 belong to states 40 and 41.
            showHintOnce(state - 39);
            subState = 4;
            loadSprites(rangeMask(34, 42) | 0x8000000000000000L);
            autoFire = false;
            // The off-screen buffer is filled once with sprite 34 at every x and drawn as the
            // backdrop each frame.
            Graphics buffer = sprites[63].getGraphics();

            for (int i = 0; i < 128; i++)
            {
                buffer.drawImage(sprites[34], i, 0, 20);
            }
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        graphics.drawImage(sprites[63], 0, 0, 20);

        // scrolling background layers
        for (int i = 3; i >= 0; i--)
        {
            // Each layer moves left by its speed; speeds of 5 or more use sprite 35, slower ones
            // sprite 36.
            drawSprite(layerData[i + 8] >= 5 ? 35 : 36, layerData[i], layerData[i + 4]);
            layerData[i] -= layerData[i + 8];

            // Past x -80 a layer reappears at x 150 at a random height.
            if (layerData[i] < -80)
            {
                layerData[i] = 150;
                layerData[i + 4] = randomInt(102);
            }
        }

        drawSprite(37, runnerX, runY + 14);
        // While hitFlash runs, sprite 40 replaces sprite 39, shifted.
        drawSprite(hitFlash > 0 ? 40 : 39, runnerX + (hitFlash > 0 ? 0 : 7), runY + (hitFlash > 0 ? 2 : 0));

        if (state == 41)
        {
            for (int i = 0; i < fireX.length; i++)
            {
                if (fireX[i] != -1)
                {
                    drawSprite(38, fireX[i] - runDistance, fireY[i]);
                }
            }
        }

        graphics.setColor(255);

        for (int i = 0; i < obstacleCount; i++)
        {
            // Obstacles switch between two sprites every four frames; shot-down ones use sprite 41
            // only.
            if ((frameCounter + i) % 8 <= 3 && obstacleState[i] != 2)
            {
                drawSprite(42, obstacleX[i] - runDistance, obstacleY[i] - 5);
            }
            else
            {
                drawSprite(41, obstacleX[i] - runDistance, obstacleY[i] + 5);
            }
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        drawBottomBar();

        if (updateDialog())
        {
            return;
        }

        graphics.translate(0, 100);
        // The gauge shows the time left as up to 80 px.
        int gaugeWidth = runTime * 80 / runMax;
        graphics.setColor(16777215);
        drawLabel((extraMode ? texts[31] : texts[17]) + ":", 3, 3, 20);
        graphics.translate(40, 4);
        graphics.setColor(16753152);
        graphics.drawRect(0, 1, 84, 8);
        graphics.drawRect(1, 0, 82, 10);
        graphics.setColor(1687579);
        graphics.fillRect(2, 2, gaugeWidth, 2);
        graphics.setColor(2027807);
        graphics.fillRect(2, 4, gaugeWidth, 2);
        graphics.setColor(1087504);
        graphics.fillRect(2, 6, gaugeWidth, 2);
        graphics.translate(-40, -4);
        graphics.setColor(16777215);
        drawLabel(texts[18] + ":  " + runDistance, 3, 15, 20);

        if (state == 41)
        {
            drawLabel(texts[19] + ":  " + hitCount, 64, 15, 20);
        }

        graphics.translate(0, -100);

        // Only the running phase takes input and moves the game forward.
        if (subState == 0)
        {
            // Up and down move the runner 7 px per frame while held, within its lane.
            if (isHeld(1) && runY > 6)
            {
                runY -= 7;
            }

            if (isHeld(2) && runY < 80)
            {
                runY += 7;
            }

            if (isPressedMask(1048576))
            {
                autoFire = !autoFire;
            }

            // With auto fire on, a shot goes out from the runner every second frame, in the first
            // free slot.
            if (state == 41 && fireCooldown <= 0 && autoFire)
            {
                for (int i = 0; i < fireX.length; i++)
                {
                    if (fireX[i] == -1)
                    {
                        fireX[i] = runDistance + runnerX + 9;
                        fireY[i] = runY + 8;
                        fireCooldown = 2;
                        break;
                    }
                }
            }

            // A new obstacle appears with chance (k - 1) / k, where k is the number of free slots;
            // with 3 free slots it is 2 in 3, with one free slot never.
            if (runTime > 0 && obstacleCount < maxObstacles && randomInt(maxObstacles - obstacleCount) > 0)
            {
                // Obstacles appear 128 to 191 px ahead and at least 80 px after the previous one.
                obstacleX[obstacleCount] = runDistance + 128 + randomInt(64);

                if (obstacleCount > 0 && obstacleX[obstacleCount] - obstacleX[obstacleCount - 1] < 80)
                {
                    obstacleX[obstacleCount] += 80;
                }

                obstacleY[obstacleCount] = randomInt(88);
                obstacleState[obstacleCount++] = 0;
                runObstacles++;
            }

            int previousDistance = runDistance;
            runDistance += runSpeed;

            // Speed rises by one each time the distance passes a multiple of 1500.
            if (runDistance / 1500 != previousDistance / 1500)
            {
                runSpeed++;
            }

            if (!extraMode)
            {
                runTime--;
            }

            fireCooldown--;
        }

        if (subState == 1)
        {
            // A new extra-mode best is stored at index state - 40 on the key press.
            if (extraMode && resultScore > bestScores[state - 40])
            {
                drawCenteredText(texts[149] + ": " + resultScore);
            }
            else
            {
                drawCenteredText(texts[51] + texts[15]);
            }

            if (anyPressed())
            {
                if (extraMode && resultScore > bestScores[state - 40])
                {
                    bestScores[state - 40] = resultScore;
                }

                state = previousState;
            }
        }

        if (subState == 4)
        {
            drawCenteredText(texts[134]);

            if (anyPressed())
            {
                subState = 0;
            }
        }

        if (hitFlash > 0)
        {
            hitFlash--;
        }

        // Touching an obstacle costs 5 frames and shows the hit pose for 2 frames; only the first
        // overlap counts each frame.
        for (int i = 0; i < obstacleCount; i++)
        {
            if (overlaps(runnerX, runY, 9, 19, obstacleX[i] - runDistance + 3, obstacleY[i], 13, 12))
            {
                hitFlash = 2;
                runTime -= 5;
                break;
            }
        }

        if (state == 41)
        {
            // Shot-down obstacles fall 20 px per frame and are removed once below 128.
            for (int i = 0; i < obstacleCount; i++)
            {
                if (obstacleState[i] > 0)
                {
                    if ((obstacleY[i] += 20) > 128)
                    {
                        obstacleCount--;

                        for (int j = i; j < obstacleCount; j++)
                        {
                            obstacleX[j] = obstacleX[j + 1];
                            obstacleY[j] = obstacleY[j + 1];
                            obstacleState[j] = obstacleState[j + 1];
                        }
                    }
                }
                else
                {
                    for (int j = 0; j < fireX.length; j++)
                    {
                        // A shot that overlaps an obstacle is used up and knocks it down.
                        if (fireX[j] != -1 && overlaps(fireX[j], fireY[j], 14, 3, obstacleX[i], obstacleY[i], 13, 12))
                        {
                            fireX[j] = -1;
                            obstacleState[i] = 2;
                            hitCount++;
                        }
                    }
                }
            }
        }

        // Obstacles are removed from the front once they have scrolled 13 px past the left edge.
        while (obstacleCount > 0 && runDistance > obstacleX[0] + 13)
        {
            obstacleCount--;

            for (int i = 0; i < obstacleCount; i++)
            {
                obstacleX[i] = obstacleX[i + 1];
                obstacleY[i] = obstacleY[i + 1];
                obstacleState[i] = obstacleState[i + 1];
            }
        }

        if (state == 41)
        {
            for (int i = 0; i < fireX.length; i++)
            {
                // Shots fly 20 px per frame and are freed once they are a screen ahead.
                if (fireX[i] != -1 && (fireX[i] += fireSpeed) > runDistance + 128)
                {
                    fireX[i] = -1;
                }
            }
        }

        if (subState == 0 && runTime <= 0)
        {
            runTime = 0;
            subState = 1;

            if (extraMode)
            {
                // In extra mode the runner scores its distance and the shooter its hits.
                resultScore = state == 40 ? runDistance : hitCount;
            }
            else
            {
                // Otherwise the score is distance as a percentage of runMax frames at the final
                // speed; e.g. runMax 360, speed 6 and distance 1500 give 69.
                resultScore = runDistance * 100 / (runMax * runSpeed);
            }

            if (state == 41)
            {
                // The shooter blends 70 % of that with 30 % of hits * 120 / obstacles, capped at
                // 100; e.g. 69 with 5 hits of 10 gives (4830 + 1800) / 100 = 66.
                resultScore = (resultScore * 70 + Math.min(hitCount * 120 / runObstacles, 100) * 30) / 100;
            }
        }
    }

    /**
     * Strict overlap of two rectangles; rectangles that only touch at an edge do not count.
     */
    final boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        if (ax + aw > bx && bx + bw > ax && ay + ah > by && by + bh > ay)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Bit n of shownHints marks hint texts[139 + n] as shown; these bits are saved with the
     * game.
     */
    final void showHintOnce(int bit)
    {
        // show each hint only the first time
        if ((shownHints & 1 << bit) == 0)
        {
            shownHints |= 1 << bit;
            showDialog(texts[139 + bit], true);
        }
    }

    /**
     * Target game: five slots where targets pop up, each hit with its own key from shotKeys. A
     * press on an empty slot is a miss; extra mode runs until 10 misses.
     */
    final void updateTargetGame(Graphics graphics)
    {
        if (stateChanged)
        {
            for (int i = 0; i < 5; i++)
            {
                shotTimers[i] = 0;
            }

            showHintOnce(3);
            subState = 4;
            // The number of targets grows with the level; e.g. level 45 gives 20 + 3 * 5 = 35.
            shotsLeft = shotsTotal = 20 + encounterLevel / 15 * 5;
            shotCooldown = 0;
            shotsMissed = 0;
            shotsHit = 0;
            targetsUp = 0;
            resultScore = 0;
            loadSprites(rangeMask(31, 33) | 0x400000000000L | 0x100000000000000L);
        }

        drawSprite(31, 0, 0);

        if (shotCooldown > 0)
        {
            drawSprite(32, 49, 11);
            shotCooldown--;
        }

        drawBottomBar();

        if (extraMode)
        {
            drawTextBanner(resultScore + "", 1, 1);

            // In extra mode one icon is shown per miss still allowed.
            for (int i = 0; i < 10 - shotsMissed; i++)
            {
                drawSpriteDirect(56, 4 + i * 12, 114, 6, 0);
            }
        }
        else
        {
            graphics.setColor(16777215);
            drawLabel(texts[19] + ": " + shotsHit, 4, 108, 20);
            drawLabel(texts[21] + ": " + shotsMissed, 64, 108, 20);
        }

        if (updateDialog())
        {
            return;
        }

        if (subState == 0)
        {
            for (int i = 0; i < 5; i++)
            {
                if (isPressedMask(shotKeys[i]))
                {
                    // Hitting a live target starts a 3-frame hit flash and shows the hit sprite
                    // for 3 frames.
                    if (shotTimers[i] > 0)
                    {
                        shotTimers[i] = -3;
                        shotCooldown = 3;
                        shotsHit++;
                    }
                    else
                    {
                        shotsMissed++;
                    }
                }

                if (shotTimers[i] != 0)
                {
                    // A live target uses sprite 33, a hit one sprite 46.
                    drawSpriteDirect(shotTimers[i] < 0 ? 46 : 33, shotPositions[i * 2], shotPositions[i * 2 + 1], 3, 0);

                    if (shotTimers[i] > 0)
                    {
                        shotTimers[i]--;
                    }
                    else
                    {
                        shotTimers[i]++;
                    }

                    // The slot frees up when its timer reaches 0, whether it expired or was hit.
                    if (shotTimers[i] == 0)
                    {
                        targetsUp--;
                    }
                }
            }

            // A new target appears when none is up, or with one up at 1 in (90 - level / 2) per
            // frame, while targets remain or in extra mode.
            if ((extraMode || shotsLeft > 0) && (targetsUp == 0 || targetsUp == 1 && randomInt(90 - encounterLevel / 2) == 0))
            {
                int slot;
                // Draws random slots until an empty one comes up.
                while (shotTimers[slot = randomInt(5)] != 0) {}

                // Targets stay up 10 - level / 30 frames; e.g. level 60 gives 8.
                shotTimers[slot] = 10 - encounterLevel / 30;
                targetsUp++;
                shotsLeft--;
            }

            if (extraMode)
            {
                resultScore = shotsHit * 10;
                // In extra mode the hit count doubles as the level, so targets get shorter and
                // more frequent.
                encounterLevel = shotsHit;

                if (shotsMissed >= 10)
                {
                    subState = 1;
                }
            }
            else if (shotsLeft == 0 && targetsUp == 0)
            {
                subState = 1;
                // Score is (hits - misses) as a percentage of all targets, never below 0; e.g. 30
                // hits and 5 misses of 35 gives 71.
                resultScore = Math.max(0, (shotsHit - shotsMissed) * 100 / shotsTotal);
            }
        }

        if (subState == 1)
        {
            if (extraMode && resultScore > bestScores[2])
            {
                drawCenteredText(texts[149] + ": " + resultScore);
            }
            else
            {
                drawCenteredText(texts[51] + texts[15]);
            }

            if (anyPressed())
            {
                if (extraMode && resultScore > bestScores[2])
                {
                    bestScores[2] = resultScore;
                }

                state = previousState;
            }
        }

        if (subState == 4)
        {
            drawCenteredText(texts[134]);

            if (anyPressed())
            {
                subState = 0;
            }
        }
    }

    /**
     * Draws a panel on the right, sized by the longest label at 12 px per char (at least 4), and
     * sets menuCount. The cursor moves only while no dialog or yes/no box is up.
     */
    public final void drawMenu(String[] items, int firstIndex, int count)
    {
        if (!dialogActive && messageState != 1)
        {
            moveMenuCursor();
        }

        // With more than eight entries only eight rows are shown, and scrollOffset follows the
        // cursor.
        if (count > 8)
        {
            while (cursor < scrollOffset)
            {
                scrollOffset--;
            }

            while (cursor > scrollOffset + 7)
            {
                scrollOffset++;
            }
        }
        else
        {
            scrollOffset = 0;
        }

        int minWidth = 4;

        for (int i = firstIndex; i < firstIndex + count; i++)
        {
            if (items[i].length() > minWidth)
            {
                minWidth = items[i].length();
            }
        }

        int menuWidth = minWidth * 12 + 6;
        int menuX = 128 - menuWidth;
        menuCount = count;
        // 14 px per row plus 6; longer lists use the full screen height with room for the arrows.
        int menuHeight = count * 14 + 6;
        int rowY = 3;

        if (menuCount > 8)
        {
            menuHeight = 128;
            count = 8;
            rowY = 9;
        }

        screenGraphics.translate(menuX, 0);
        directGraphics.setARGBColor(-872415232);
        screenGraphics.fillRect(0, 0, menuWidth, menuHeight);

        for (int i = 0; i < count; i++)
        {
            // The highlight compares the shown row with the cursor after scrolling.
            if (i + scrollOffset == cursor)
            {
                screenGraphics.setColor(15379002);
                screenGraphics.fillRect(3, rowY, menuWidth - 6, 14);
            }

            screenGraphics.setColor(16777215);
            // firstIndex lets callers pass a slice of a larger array, such as texts.
            drawLabel(items[scrollOffset + i + firstIndex], menuWidth / 2, 1 + rowY, 17);
            rowY += 14;
        }

        drawFrameOutline(0, 0, menuWidth, menuHeight);

        if (menuCount > 8)
        {
            drawArrowIcon(menuWidth / 2 - 3, 3, 16777215, true);
            drawArrowIcon(menuWidth / 2 - 3, 122, 16777215, false);
        }

        screenGraphics.translate(-menuX, 0);
    }

    /**
     * Keys 1 and 2 move X (the row in the puzzle), keys 4 and 8 move Y, within 0 and the limits.
     */
    public final void moveMapCursor()
    {
        if (isPressedMask(1) && mapCursorX > 0)
        {
            mapCursorX--;
        }

        if (isPressedMask(2) && mapCursorX < mapLimitX - 1)
        {
            mapCursorX++;
        }

        if (isPressedMask(4) && mapCursorY > 0)
        {
            mapCursorY--;
        }

        if (isPressedMask(8) && mapCursorY < mapLimitY - 1)
        {
            mapCursorY++;
        }
    }

    /**
     * Up and down wrap around; e.g. up from 0 with 5 entries goes to 4. menuCount must be positive
     * here.
     */
    public final void moveMenuCursor()
    {
        if (isPressedMask(1))
        {
            cursor = (cursor + menuCount - 1) % menuCount;
        }

        if (isPressedMask(2))
        {
            cursor = (cursor + 1) % menuCount;
        }

        // Puts the cursor back on the first entry when the list got shorter than the cursor.
        if (cursor >= menuCount)
        {
            cursor = 0;
        }
    }

    /**
     * Runs System.gc at most once per frame; later calls in the same frame do nothing.
     */
    static final void requestGc()
    {
        if (gcRequested)
        {
            return;
        }

        System.gc();
        gcRequested = true;
    }

    /**
     * Game loop thread: resets to the first state, then repaints and waits for each repaint to
     * finish. It sleeps whatever is left of frameInterval, and a slow frame is followed at once by
     * the next.
     */
    public final void run()
    {
        frameCounter = 0;
        stateChanged = true;
        state = 0;
        exitRequested = false;
        isPaused = false;

        while (!exitRequested)
        {
            gcRequested = false;
            long startTime = System.currentTimeMillis();
            // serviceRepaints makes paint, and so the whole frame, finish before the time is
            // measured.
            repaint();
            serviceRepaints();
            long elapsed;

            if ((elapsed = System.currentTimeMillis() - startTime) < frameInterval)
            {
                try
                {
                    Thread.sleep(frameInterval - elapsed);
                }
                catch (InterruptedException e) {}
            }
        }

        if (Vlet.instance != null)
        {
            Vlet.instance.destroyApp(false);
        }
    }

    /**
     * Returns a value from 0 to bound - 1, or 0 when bound is 0.
     */
    static final int randomInt(int bound)
    {
        if (bound == 0)
        {
            return 0;
        }

        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Records the frame of the press, so keyReleased can tell a release in the same frame.
     */
    protected final void keyPressed(int keyCode) //按下按键回调
    {
        heldKeys |= keyToMask(keyCode);
        lastFrameCounter = frameCounter;
    }

    protected final void keyRepeated(int keyCode) //保持按键回调
    {
        heldKeys |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) //释放按键回调
    {
        // a key released in the same frame it was pressed is cleared only after that frame
        if (lastFrameCounter != frameCounter)
        {
            // A release in a later frame clears the key at once.
            heldKeys &= ~keyToMask(keyCode);
            releasedKeys |= keyToMask(keyCode);
        }
        else
        {
            // Deferred until updateKeys ends the frame, so the press is still seen.
            pendingReleases |= keyToMask(keyCode);
        }
    }

    /**
     * True when any key went down this frame.
     */
    static final boolean anyPressed()
    {
        if (pressedKeys != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static final boolean isHeld(int mask)
    {
        if ((heldKeys & mask) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static final boolean isPressedMask(int mask)
    {
        if ((pressedKeys & mask) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Maps key codes to bits. Codes -1 to -4 and keypad 2, 8, 4 and 6 give 1, 2, 4 and 8; -5,
     * keypad 5 and -10 give 1048576; -6 gives 131072 and -7 gives 65536. Any other key gives 0.
     */
    private static final int keyToMask(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case KEY_NUM2:
                return 1;

            case -2:
            case KEY_NUM8:
                return 2;

            case -3:
            case KEY_NUM4:
                return 4;

            case -4:
            case KEY_NUM6:
                return 8;

            case -5:
            case KEY_NUM5:
            case -10:
                return 1048576;

            case -6:
                return 131072;

            case -7:
                return 65536;

            default:
                return 0;
        }
    }

    final byte[] buildSpriteData(int spriteIndex, int segmentIndex)
    {
        // assemble a complete image file from the shared header, a shared segment, the sprite body and the shared tail
        int bodyLength = ((spriteTable[12 * spriteIndex + 5 + 3] & 255) << 8) + (spriteTable[12 * spriteIndex + 6 + 3] & 255);
        // Image size: header, 4 entry bytes, shared segment, body and tail.
        byte[] sprite = new byte[spriteHeader.length + 4 + resourceSegmentLength + bodyLength + spriteTail.length];
        System.arraycopy(spriteHeader, 0, sprite, 0, spriteHeader.length);
        // Entries are 12 bytes from table offset 3. Bytes 9 to 12 of the entry come right after
        // the header, bytes 3 and 4 give the body's offset and bytes 5 and 6 its length.
        System.arraycopy(spriteTable, 9 + 12 * spriteIndex + 3, sprite, spriteHeader.length, 4);
        // The shared segments follow the length short and one more byte after the entries;
        // segmentIndex picks one of them.
        System.arraycopy(spriteTable, 12 * spriteCount + 3 + 3 + 1 + resourceSegmentLength * segmentIndex, sprite, spriteHeader.length + 4, resourceSegmentLength);
        System.arraycopy(spriteTable, ((spriteTable[12 * spriteIndex + 3 + 3] & 255) << 8) + (spriteTable[12 * spriteIndex + 4 + 3] & 255), sprite, spriteHeader.length + 4 + resourceSegmentLength, bodyLength);
        System.arraycopy(spriteTail, 0, sprite, spriteHeader.length + 4 + resourceSegmentLength + bodyLength, spriteTail.length);
        // Entry bytes 1 and 2 and table byte 3 are written into the assembled image at offsets 19,
        // 23 and 24.
        sprite[19] = spriteTable[1 + 12 * spriteIndex + 3];
        sprite[23] = spriteTable[2 + 12 * spriteIndex + 3];
        sprite[24] = spriteTable[3];
        return sprite;
    }

    /**
     * Writes the length as one byte, then each char as two bytes; readString with -1 reads this
     * back.
     */
    public static final void writeString(String text, DataOutputStream stream) throws IOException
    {
        stream.writeByte(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            stream.writeChar(text.charAt(i));
        }
    }

    /**
     * Reads length chars, or with -1 first reads a length byte as unsigned, so -56 becomes 200.
     */
    public static final String readString(DataInputStream stream, int length) throws IOException
    {
        if (length == -1)
        {
            if ((length = stream.readByte()) < 0)
            {
                length += 256;
            }
        }

        StringBuffer buffer = new StringBuffer(length);

        for (int i = 0; i < length; i++)
        {
            buffer.append(stream.readChar());
        }

        return buffer.toString();
    }
}
