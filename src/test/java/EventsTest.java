/*
 * Walks a new game through the top menu's introduction, two dojo visits and one inn visit,
 * checking dialog text, gifts, stats and flags after each script, then that one roam moves
 * gameTime on by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventsTest
{
    static void untilScriptEnds()
    {
        // No frame limit: SELECT is pressed while scriptFlow is 1 or a dialog is up.
        while (MainCanvas.scriptFlow == 1 || MainCanvas.dialogActive)
        {
            Game.press(Game.SELECT);
        }
    }

    @Test
    public void placesAndTheTopMenuRunTheirScripts() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 1);
        // the top menu ran its introduction once
        assertTrue(MainCanvas.eventFlags[0]);
        // the dojo: speech, a question answered yes, a gift
        Game.choose(2);
        Game.choose(1);
        assertEquals(32, MainCanvas.state);
        assertEquals("武馆教头: 年轻人，想学两手吗？", MainCanvas.dialogText);
        Game.press(Game.SELECT);
        assertEquals(1, MainCanvas.messageState);
        // Unlike Game.settle, no DOWN is pressed, so the question takes its first choice.
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals("获得:长拳", MainCanvas.dialogText);
        assertEquals(10, Game.items()[3]);
        untilScriptEnds();
        assertTrue(MainCanvas.eventFlags[1]);
        Game.press(Game.RIGHT_SOFT);
        Game.until(20, 3);
        // the inn: a rumour raises reputation by 2
        Game.choose(0);
        assertEquals(31, MainCanvas.state);
        untilScriptEnds();
        assertEquals(2, MainCanvas.stats[0][2]);
        Game.press(Game.RIGHT_SOFT);
        // the dojo again: a quiz whose full score earns the whole skill gain
        Game.choose(1);
        Game.press(Game.SELECT);
        Game.until(65, 3);
        Game.answerQuiz(0);
        assertEquals(32, MainCanvas.state);
        assertEquals(100, MainCanvas.resultScore);
        untilScriptEnds();
        assertEquals(15, MainCanvas.stats[0][5]);
        assertTrue(MainCanvas.eventFlags[4]);
        Game.press(Game.RIGHT_SOFT);
        // roaming takes half an hour
        int time = MainCanvas.gameTime;
        Game.press(Game.RIGHT_SOFT);
        Game.choose(1);
        Game.settle();
        // gameTime counts half hours here: one roam adds 1.
        assertEquals(time + 1, MainCanvas.gameTime);
    }
}
