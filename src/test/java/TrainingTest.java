/*
 * Drives a new game into the arrow puzzle from stats 11 and 12 set to 10 and 40, then checks that
 * the result score, at least 50, is added to each stat with a cap of 100 and that a dialog
 * follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest
{
    @Test
    public void theArrowPuzzlesScoreRefillsBothResources() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 1);
        MainCanvas.stats[0][11] = 10;
        MainCanvas.stats[0][12] = 40;
        Game.choose(3);
        Game.choose(0);
        assertEquals(60, MainCanvas.state);
        Game.begin();
        Game.solveArrows();
        Game.untilSub(2, 2000);
        Game.press(Game.SELECT);
        int score = MainCanvas.resultScore;
        assertTrue(score >= 50);
        Game.frame();
        // With a score of 70, stat 11 becomes 80 and stat 12 becomes 110, which the cap brings
        // down to 100.
        assertEquals(Math.min(100, 10 + score), MainCanvas.stats[0][11]);
        assertEquals(Math.min(100, 40 + score), MainCanvas.stats[0][12]);
        assertTrue(MainCanvas.dialogActive);
    }
}
