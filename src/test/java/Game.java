/*
 * Runs the game under MicroEmulator and steps it by hand for the tests. launch starts the suite
 * with in-memory records and a seeded random, then waits until the game's own loop has painted
 * once; from then each frame() is one paint onto a private 128x128 image. press and hold send keys
 * between frames, answer works text boxes through their commands, and newGame, settle, answerQuiz,
 * shoot and fight combine these, reading the game's static fields each step to decide the next
 * key. Every helper needs launch to have run, since it sets graphics.
 */
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * Starts Vlet as the host does, in MicroEmulator's headless mode, and drives MainCanvas. The
 * game's own frame loop is left asleep after its first frame, so that each later frame is one
 * paint called here, with keys pressed between them.
 */
public class Game
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static Graphics graphics;

    static void launch() throws Exception
    {
        // Set before Headless.main starts the suite, so even the first frames see the long
        // interval and the seeded random; seed 7 makes runs repeat.
        MainCanvas.frameInterval = 1000000000;
        MainCanvas.random = new Random(7);
        // "--rms memory" keeps record stores in memory rather than on disk.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Vlet"});
        graphics = Image.createImage(128, 128).getGraphics();

        // the loop's first frame ends with frameCounter 1, then it sleeps
        for (int i = 0; i < 200 && MainCanvas.frameCounter != 1; i++)
        {
            Thread.sleep(20);
        }

        Thread.sleep(50);
    }

    /** The host starts the suite again, loading its classes anew, on the same records. */
    static void relaunch() throws Exception
    {
        Common host = (Common)MIDletBridge.getMicroEmulator();
        // Reflection on a private field of the host sets the class loader delegation to "relaxed"
        // before initMIDlet(true) starts the suite again.
        Field config = Common.class.getDeclaredField("mIDletClassLoaderConfig");
        config.setAccessible(true);
        ((MIDletClassLoaderConfig)config.get(host)).setDelegationType("relaxed");
        host.initMIDlet(true);

        // Waits up to 4 s for a displayable other than the old main screen.
        for (int i = 0; i < 200 && (current() == null || current() == Vlet.mainScreen); i++)
        {
            Thread.sleep(20);
        }
    }

    static Displayable current()
    {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The displayable on the display once the host has shown it. */
    static Displayable shown(Displayable expected) throws Exception
    {
        // Polls for up to 2 s and returns whatever is current even when it is not the one
        // expected, so a mismatch fails later in the caller.
        for (int i = 0; i < 100 && current() != expected; i++)
        {
            Thread.sleep(20);
        }

        return current();
    }

    /** Launches and runs the splash and the loading up to the title menu. */
    static void title() throws Exception
    {
        launch();
        until(10, 100);
    }

    static void frame()
    {
        Vlet.mainScreen.paint(graphics);
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            frame();
        }
    }

    /** Runs frames until the state is reached, failing after limit frames. */
    static void until(int state, int limit)
    {
        until("state", () -> MainCanvas.state, state, limit);
    }

    /** Runs frames until the mini-game's sub-state is reached. */
    static void untilSub(int subState, int limit)
    {
        until("sub-state", () -> MainCanvas.subState, subState, limit);
    }

    static void until(String name, IntSupplier actual, int expected, int limit)
    {
        // Checked before each frame, so none runs when the value already matches; at most limit
        // frames run before an error such as "state 20, not 10".
        for (int i = 0; actual.getAsInt() != expected; i++)
        {
            if (i == limit)
            {
                throw new AssertionError(name + " " + actual.getAsInt() + ", not " + expected);
            }

            frame();
        }
    }

    static void press(int key)
    {
        hold(key, 1);
    }

    static void hold(int key, int count)
    {
        // One more frame after the release lets the game see it, so press costs two frames.
        Vlet.mainScreen.keyPressed(key);
        frames(count);
        Vlet.mainScreen.keyReleased(key);
        frame();
    }

    /** Answers the text box through its own commands once it shows, with text unless null. */
    static void answer(String text, boolean ok) throws Exception
    {
        shown(MainCanvas.textBox);

        if (text != null)
        {
            MainCanvas.textBox.setString(text);
        }

        // Calls the canvas's commandAction directly with the box's own OK or cancel command.
        Vlet.mainScreen.commandAction(ok ? MainCanvas.textBox.okCommand : MainCanvas.textBox.cancelCommand, MainCanvas.textBox);
        shown(Vlet.mainScreen);
    }

    /** Moves a menu's cursor down to entry and selects it. */
    static void choose(int entry)
    {
        // The entry must be reachable by DOWN presses, or this loop never ends.
        while (MainCanvas.cursor != entry)
        {
            press(DOWN);
        }

        press(SELECT);
    }

    /** Presses select until no dialog is up. */
    static void dismiss()
    {
        for (int i = 0; i < 40 && MainCanvas.dialogActive; i++)
        {
            press(SELECT);
        }
    }

    /** From the title menu, a new game with this name and school, up to the main menu. */
    static void newGame(String name, int school) throws Exception
    {
        choose(0);

        // When entry 0 leads to state 11 instead, UP then SELECT passes it before the name box.
        if (MainCanvas.state == 11)
        {
            press(UP);
            press(SELECT);
        }

        until(26, 3);
        frame();
        answer(name, true);
        until(27, 3);
        choose(school);

        // School 0 brings a second text box, accepted with the text it already holds.
        if (school == 0)
        {
            answer(null, true);
        }

        until(29, 3);
        press(SELECT);
        settle();
    }

    /** The owned item ids, in the order gained. */
    static int[] items()
    {
        // ownedItems holds pairs, id first; only the even places are read.
        int[] ids = new int[MainCanvas.ownedItems.length / 2];

        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = MainCanvas.ownedItems[2 * i];
        }

        return ids;
    }

    static byte[] record(String name) throws Exception
    {
        // Opened without create, so this throws when the store is absent; record id 1 is returned.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    /**
     * Pages through speech and answers questions no until a scene is over and the menu shows
     * again without a dialog.
     */
    static void settle()
    {
        for (int i = 0; i < 100 && (MainCanvas.dialogActive || MainCanvas.messageState == 1 || MainCanvas.state != 20); i++)
        {
            if (MainCanvas.messageState == 1)
            {
                // DOWN before SELECT answers a question with its second choice.
                press(DOWN);
            }

            // On the main menu, in a dialog or at a question SELECT moves on; anywhere else
            // RIGHT_SOFT backs out.
            press(MainCanvas.state == 20 || MainCanvas.dialogActive || MainCanvas.messageState == 1 ? SELECT : RIGHT_SOFT);
        }
    }

    /** Answers the quiz to its end, the first wrong questions wrong and the rest right. */
    static void answerQuiz(int wrong)
    {
        frame();

        for (int i = 0; MainCanvas.subState == 0; i++)
        {
            // DOWN while "this choice is right" equals "this question should be wrong", so it
            // stops on a wrong choice for the first wrong questions and on the right one after;
            // the last SELECT leaves the result.
            while ((MainCanvas.quizChoice[MainCanvas.cursor] == MainCanvas.correctAnswer) == (i < wrong))
            {
                press(DOWN);
            }

            press(SELECT);
        }

        press(SELECT);
    }

    /** Switches the arrow puzzle's turning cells so that the arrow reaches the goal. */
    static void solveArrows()
    {
        solve(MainCanvas.arrowRow, MainCanvas.arrowCol, MainCanvas.arrowDir, 0);
    }

    static boolean solve(int row, int col, int dir, int depth)
    {
        // Directions 1 to 4 step up, right, down and left.
        row += dir == 1 ? -1 : dir == 3 ? 1 : 0;
        col += dir == 2 ? 1 : dir == 4 ? -1 : 0;

        // The depth bound ends paths that loop through turning cells.
        if (depth > 64 || row < 0 || row > 7 || col < 0 || col > 7)
        {
            return false;
        }

        byte[] cells = MainCanvas.arrowGrid[row];

        if (cells[col] == 2)
        {
            return true;
        }

        if (cells[col] != 3 && cells[col] != 4)
        {
            return solve(row, col, dir, depth + 1);
        }

        // Cell 3 turns one step back ((dir + 2) % 4 + 1: up to left), 4 one step on (dir % 4 + 1:
        // up to right), and 7 - cell swaps them; a cell is tried as it stands, then swapped, two
        // failures swap it back, and a success leaves the grid solved.
        for (int i = 0; i < 2; i++)
        {
            if (solve(row, col, cells[col] == 3 ? (dir + 2) % 4 + 1 : dir % 4 + 1, depth + 1))
            {
                return true;
            }

            cells[col] = (byte)(7 - cells[col]);
        }

        return false;
    }

    /** Starts a mini-game past its hint and its start prompt. */
    static void begin()
    {
        frame();
        dismiss();
        press(SELECT);
    }

    /** From the main menu, starts the first item of this kind. */
    static void train(int kind)
    {
        // Backs out once from menuIndex 4 or above and enters entry 3 from menuIndex 0, then picks
        // entry kind + 1 and its first item.
        settle();

        if (MainCanvas.menuIndex >= 4)
        {
            press(RIGHT_SOFT);
        }

        if (MainCanvas.menuIndex == 0)
        {
            choose(3);
        }

        choose(kind + 1);
        choose(0);
    }

    /** Hits up to hits targets (-1 all of them), then misses, until the target game ends. */
    static void shoot(int hits)
    {
        int[] keys = {UP, LEFT, SELECT, RIGHT, DOWN};

        while (MainCanvas.subState == 0)
        {
            // live and empty end as the last slot with a running timer and the last without; slot
            // i is answered by keys[i].
            int live = -1;
            int empty = -1;

            for (int i = 0; i < 5; i++)
            {
                live = MainCanvas.shotTimers[i] > 0 ? i : live;
                empty = MainCanvas.shotTimers[i] == 0 ? i : empty;
            }

            // A negative hits never reaches 0 by counting down, so -1 hits every target; once hits
            // is 0, an empty slot's key makes a miss.
            if (live >= 0 && hits != 0)
            {
                hits--;
                press(keys[live]);
            }
            else if (hits == 0 && empty >= 0)
            {
                press(keys[empty]);
            }
            else
            {
                frame();
            }
        }
    }

    /**
     * Plays tactics rounds: stays on its tile and uses the first listed item group, or retreats.
     * Runs to the result.
     */
    static void fight(boolean retreat)
    {
        for (int i = 0; i < 20000 && MainCanvas.subState != 20; i++)
        {
            // Up to 20000 rounds until sub-state 20: SELECT pages dialogs and, unless retreating,
            // every sub-state up to 4; retreating answers sub-state 0 with DOWN then SELECT, and a
            // question at 14 with UP then SELECT.
            if (MainCanvas.dialogActive || MainCanvas.subState <= 4 && !retreat)
            {
                press(SELECT);
            }
            else if (MainCanvas.subState == 0)
            {
                press(DOWN);
                press(SELECT);
            }
            else if (MainCanvas.subState == 14 && MainCanvas.messageState == 1)
            {
                press(UP);
                press(SELECT);
            }
            else
            {
                frame();
            }
        }
    }
}
