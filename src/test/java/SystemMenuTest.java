/*
 * Uses the system menu (entry 5) twice. Back to title saves the game time, and exit saves again
 * and shows the credits in state 19. When the credits end the frame loop stops, and destroyApp
 * clears Vlet.instance and stores the best scores in record "c".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SystemMenuTest
{
    static int savedTime() throws Exception
    {
        byte[] save = Game.record("s");
        // The time is the big-endian int in the four bytes that start nine bytes before the save's
        // end.
        return new DataInputStream(new ByteArrayInputStream(save, save.length - 9, 4)).readInt();
    }

    @Test
    public void backToTitleAndExitSaveAndTheCreditsEndTheMidlet() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 2);
        MainCanvas.gameTime = 5;
        Game.choose(5);
        Game.choose(1);
        Game.until(10, 3);
        // Back to title saved the time that was current, 5.
        assertEquals(5, savedTime());
        Game.choose(1);
        Game.until(20, 3);
        MainCanvas.gameTime = 9;
        MainCanvas.bestScores[1] = 15;
        Game.choose(5);
        Game.choose(2);
        Game.until(19, 3);
        // Exit saved the later time, 9.
        assertEquals(9, savedTime());
        // the credits stay for 14 frames, then the frame loop ends and destroys the MIDlet
        Game.frames(14);
        assertEquals(true, MainCanvas.exitRequested);
        // the loop sleeps through the test's frames: wake it, and wait until destroyApp has saved
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
        {
            if (java.util.Arrays.toString(thread.getValue()).indexOf("MainCanvas.run") >= 0)
            {
                thread.getKey().interrupt();
                thread.getKey().join(2000);
            }
        }
        assertEquals(null, Vlet.instance);
        DataInputStream scores = new DataInputStream(new ByteArrayInputStream(Game.record("c")));
        // Record "c" holds four best scores: 15 from bestScores[1], and -1 for the other three.
        assertArrayEquals(new int[] {-1, 15, -1, -1}, new int[] {scores.readInt(), scores.readInt(), scores.readInt(), scores.readInt()});
    }
}
