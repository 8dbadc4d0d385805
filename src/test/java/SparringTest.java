/*
 * Plays two sparring battles from menu entry 4 of a school-1 game. A retreat against row 1 scores
 * 0 and shows the failure dialog. A win against row 2 scores 100 and raises reputation. Each
 * battle advances the clock one unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SparringTest
{
    @Test
    public void aSparringBattleEndsInAResultWithReputation() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 1);
        // a retreat loses
        Game.choose(4);
        Game.until(49, 3);
        // the cursor comes back to the first row
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        assertEquals(50, MainCanvas.state);
        assertEquals(1, MainCanvas.encounterLevel);
        Game.fight(true);
        assertEquals(0, MainCanvas.resultScore);
        Game.press(Game.SELECT);
        Game.frames(2);
        assertEquals(20, MainCanvas.state);
        assertEquals("切磋失败", MainCanvas.dialogText);
        // against the second row, with a weakened opponent: a win raises reputation
        Game.settle();
        MainCanvas.stats[0][7] = 100;
        Game.choose(4);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(2, MainCanvas.encounterLevel);
        Game.frame();
        // Field 4 is the value that damage lowers, so these values settle the fight for the
        // player.
        MainCanvas.battleUnits[1][4] = 1;
        MainCanvas.battleUnits[0][4] = 30000;
        Game.fight(false);
        assertEquals(100, MainCanvas.resultScore);
        Game.press(Game.SELECT);
        Game.frames(2);
        assertEquals(20, MainCanvas.state);
        // The expected reputation, (30 - 0) / 20, is 1 after integer division, matching the
        // dialog's gain of one point.
        assertEquals((30 - 0) / 20, MainCanvas.stats[0][2]);
        assertTrue(MainCanvas.dialogText.startsWith("切磋成功\n声望提升1点."));
        // Two battles, one unit each.
        assertEquals(2, MainCanvas.gameTime);
    }
}
