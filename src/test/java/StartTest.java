/*
 * Launches the MIDlet for the first time and checks that record "mas_launches" counts one launch.
 * It then follows the ten-frame splash in state 1 and loading in state 2 to title state 10. Last
 * it checks the loaded texts, name count, sprite count, the title sprite and the title menu size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstLaunchPassesTheTrialAndReachesTheTitleMenu() throws Exception
    {
        Game.launch();
        assertSame(Vlet.mainScreen, Game.shown(Vlet.mainScreen));
        assertEquals(1, Game.record("mas_launches")[0]);
        // the splash holds for ten frames, then the loading screen reads the records
        Game.frames(9);
        assertEquals(1, MainCanvas.state);
        Game.until(2, 3);
        Game.until(10, 10);
        assertEquals("新游戏", MainCanvas.texts[94]);
        assertEquals(30, MainCanvas.names.length);
        assertEquals(61, Vlet.mainScreen.spriteCount);
        Game.frame();
        // Sprite 58 is present, 128 pixels wide, one frame after the title.
        assertTrue(MainCanvas.sprites[58] != null && MainCanvas.sprites[58].getWidth() == 128);
        assertEquals(5, MainCanvas.menuCount);
    }
}
