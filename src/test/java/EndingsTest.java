/*
 * Plays to the finals and checks both endings: losing the final leads to state 91 and then 94,
 * removing store "s" while "c" remains, and flags 37 and 39 on a new game lead through 92 and 93
 * to 94. untilState and readEnding step the top menu and the ending text between these checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class EndingsTest
{
    /** Returns to the top menu, which runs its scripts, until the state is reached. */
    static void untilState(int state)
    {
        // At most 60 rounds: on the top menu with no dialog it enters entry 3 from menuIndex 0 and
        // backs out with RIGHT_SOFT, which runs the menu's scripts; otherwise SELECT pages the
        // dialog.
        for (int i = 0; i < 60 && MainCanvas.state != state; i++)
        {
            if (MainCanvas.state == 20 && !MainCanvas.dialogActive)
            {
                if (MainCanvas.menuIndex == 0)
                {
                    Game.choose(3);
                }
                Game.press(Game.RIGHT_SOFT);
            }
            else
            {
                Game.press(Game.SELECT);
            }
        }
        assertEquals(state, MainCanvas.state);
    }

    /** Scrolls an ending's text to its end, then fades out. */
    static void readEnding()
    {
        while (MainCanvas.cursor < MainCanvas.menuCount)
        {
            Game.frame();
        }
        Game.press(Game.RIGHT_SOFT);
        Game.frames(25);
    }

    @Test
    public void theFinalsFlagsLeadToEachEndingAndDeleteTheSave() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 2);
        // day ten: the final opens on the top menu; losing it leads to ending 91
        MainCanvas.gameTime = 238;
        untilState(50);
        Game.fight(true);
        Game.press(Game.SELECT);
        untilState(91);
        Game.frame();
        assertTrue(MainCanvas.eventFlags[37] && MainCanvas.eventFlags[38] && !MainCanvas.eventFlags[39]);
        assertTrue(MainCanvas.dialogText.startsWith("阿飞在武林大会上落败。\n从此阿飞"));
        readEnding();
        assertEquals(94, MainCanvas.state);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(10, MainCanvas.state);
        try
        {
            // Opening without create throws RecordStoreException for a missing store, so reaching
            // the next line means the save outlived the ending.
            RecordStore.openRecordStore("s", false);
            throw new AssertionError("the save is still there");
        }
        catch (RecordStoreException e)
        {
        }
        // Throws if store "c" is gone, so this checks the ending kept it.
        Game.record("c");
        // the final won: flags 37 and 39 lead to ending 92, then 93
        Game.newGame("阿飞", 2);
        MainCanvas.eventFlags[37] = true;
        MainCanvas.eventFlags[39] = true;
        untilState(92);
        readEnding();
        assertEquals(93, MainCanvas.state);
        Game.frame();
        assertTrue(MainCanvas.dialogText.startsWith("此后阿飞开宗立派"));
        readEnding();
        assertEquals(94, MainCanvas.state);
    }
}
