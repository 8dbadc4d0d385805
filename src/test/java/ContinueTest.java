/*
 * Saves a game by returning to the title, wipes the fields it set, then loads it through title
 * entry 1 and checks each came back, after first checking that entry 1 leaves the title in place
 * while no save exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueLoadsTheSavedGameAndDoesNothingWithoutOne() throws Exception
    {
        Game.title();
        // With no save yet, entry 1 keeps the state at 10 after two frames.
        Game.choose(1);
        Game.frames(2);
        assertEquals(10, MainCanvas.state);
        Game.newGame("阿飞", 3);
        Vlet.mainScreen.addItem((byte)12);
        MainCanvas.gameTime = 30;
        MainCanvas.stats[0][7] = 44;
        MainCanvas.eventFlags[5] = true;
        MainCanvas.earnedTitles = 5;
        MainCanvas.shownHints = 6;
        // back to the title saves
        Game.choose(5);
        Game.choose(1);
        Game.until(10, 3);
        // Cleared in memory so the checks below can pass only through what the load restores.
        MainCanvas.gameTime = 0;
        MainCanvas.stats[0][7] = 0;
        MainCanvas.eventFlags[5] = false;
        MainCanvas.earnedTitles = 0;
        MainCanvas.shownHints = 0;
        MainCanvas.names[0] = "";
        MainCanvas.menuLabels[6] = new String[0];
        Game.choose(1);
        Game.until(20, 3);
        assertEquals(0, MainCanvas.menuIndex);
        assertEquals(30, MainCanvas.gameTime);
        assertEquals(44, MainCanvas.stats[0][7]);
        assertEquals(true, MainCanvas.eventFlags[5]);
        assertEquals("阿飞", MainCanvas.names[0]);
        assertEquals(5, MainCanvas.earnedTitles);
        assertEquals(6, MainCanvas.shownHints);
        assertArrayEquals(new int[] {3, 8, 23, 12}, Game.items());
        assertArrayEquals(new String[] {"绵掌"}, MainCanvas.menuLabels[6]);
        assertArrayEquals(new byte[] {32, 3}, MainCanvas.menuActions[6]);
    }
}
