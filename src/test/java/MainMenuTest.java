/*
 * Walks the top menus of a school-1 game: status with its two pages, roaming into menu 1, the
 * ranking and the titles screen. Each screen is left with the right soft key back to state 20, and
 * a last right soft key takes menu 1 back to menu 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void statusRankingAndTitlesOpenAndGoBack() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 1);
        // status: two pages, turned with the left soft key
        Game.choose(0);
        Game.until(21, 3);
        assertEquals(0, MainCanvas.subState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, MainCanvas.subState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, MainCanvas.subState);
        Game.press(Game.RIGHT_SOFT);
        Game.until(20, 3);
        // roaming takes half an hour and opens menu 1
        int time = MainCanvas.gameTime;
        Game.choose(1);
        Game.settle();
        assertEquals(1, MainCanvas.menuIndex);
        // Roaming adds one unit, half an hour, to the game time.
        assertEquals(time + 1, MainCanvas.gameTime);
        // the ranking places the player below a rival of the same rating
        MainCanvas.stats[0][1] = 80;
        Game.choose(0);
        Game.until(24, 3);
        Game.frame();
        // Entry 0 is the player, whose name is names[0]. Its fourth place after entry 28 shows
        // that a tie ranks the player lower.
        assertArrayEquals(new byte[] {3, 4, 28, 0, 6}, new byte[] {MainCanvas.listIndexes[0], MainCanvas.listIndexes[1], MainCanvas.listIndexes[2], MainCanvas.listIndexes[3], MainCanvas.listIndexes[4]});
        Game.press(Game.RIGHT_SOFT);
        Game.until(20, 3);
        assertEquals(1, MainCanvas.menuIndex);
        Game.choose(1);
        Game.until(25, 3);
        Game.press(Game.RIGHT_SOFT);
        Game.until(20, 3);
        assertEquals(1, MainCanvas.menuIndex);
        Game.press(Game.RIGHT_SOFT);
        // In state 20 the right soft key leaves menu 1 for menu 0.
        assertEquals(0, MainCanvas.menuIndex);
    }
}
