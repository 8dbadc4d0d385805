/*
 * Shows another Form and then the canvas again, which leaves the game paused. While paused, select
 * and down change neither state, frame counter nor cursor. Only the right soft key resumes, after
 * which down moves the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void hidingTheCanvasPausesUntilTheRightSoftKey() throws Exception
    {
        Game.title();
        Form other = new Form("");
        Vlet.display.setCurrent(other);
        Game.shown(other);
        Vlet.display.setCurrent(Vlet.mainScreen);
        Game.shown(Vlet.mainScreen);
        assertTrue(MainCanvas.isPaused);
        int frame = MainCanvas.frameCounter;
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        assertEquals(10, MainCanvas.state);
        // An unchanged frame counter shows that no frames run while paused.
        assertEquals(frame, MainCanvas.frameCounter);
        assertEquals(0, MainCanvas.cursor);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(false, MainCanvas.isPaused);
        Game.press(Game.DOWN);
        assertEquals(1, MainCanvas.cursor);
    }
}
