/*
 * Opens help from the title menu's entry 3 and checks that it has more than ten lines. The down
 * and up keys move the cursor one line per press, and the right soft key returns to title state
 * 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void helpOpensFromTheTitleAndScrollsWithinItsLines() throws Exception
    {
        Game.title();
        Game.choose(3);
        Game.until(14, 3);
        int lines = MainCanvas.menuCount;
        assertTrue(lines > 10);
        Game.hold(Game.DOWN, 5);
        assertEquals(5, MainCanvas.cursor);
        Game.hold(Game.UP, 2);
        assertEquals(3, MainCanvas.cursor);
        // scrolling stops with the last ten lines showing
        Game.hold(Game.DOWN, lines + 5);
        // With 25 lines, for example, the cursor stops at 15, even though the loop presses down 30
        // times.
        assertEquals(lines - 10, MainCanvas.cursor);
        Game.press(Game.RIGHT_SOFT);
        Game.until(10, 3);
    }
}
