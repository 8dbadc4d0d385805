/*
 * Gives a school-0 game items 10, 15, 20 and 25, then plays trainings 0 to 5 in turn: quiz,
 * runner, target, runner with knives, guessing and arrows. Each result score is checked against
 * the formula for that game. A select press after each result returns to state 20 before the next
 * training starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGamesTest
{
    @Test
    public void eachMiniGameReachesItsScore() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 0);
        for (int id = 10; id < 30; id += 5)
        {
            // The loop adds ids 10, 15, 20 and 25 before any training.
            Vlet.mainScreen.addItem((byte)id);
        }
        // quiz: one wrong answer of five
        Game.train(0);
        Game.answerQuiz(1);
        // Five questions at 20 points each, so one wrong answer leaves 80.
        assertEquals(80, MainCanvas.resultScore);
        // runner: distance against time and the final speed
        Game.train(1);
        assertEquals(40, MainCanvas.state);
        Game.begin();
        Game.untilSub(1, 2000);
        // The runner score is distance as a percentage of runMax * runSpeed, truncated.
        assertEquals(MainCanvas.runDistance * 100 / (MainCanvas.runMax * MainCanvas.runSpeed), MainCanvas.resultScore);
        assertTrue(MainCanvas.resultScore > 0);
        Game.press(Game.SELECT);
        assertEquals(20, MainCanvas.state);
        // target: every target hit
        Game.train(2);
        Game.begin();
        Game.shoot(-1);
        assertEquals(100, MainCanvas.resultScore);
        Game.press(Game.SELECT);
        // runner with knives: 70 parts running, 30 parts the share of obstacles hit
        Game.train(3);
        assertEquals(41, MainCanvas.state);
        Game.begin();
        Game.press(Game.SELECT);
        Game.untilSub(1, 2000);
        int run = MainCanvas.runDistance * 100 / (MainCanvas.runMax * MainCanvas.runSpeed);
        assertTrue(MainCanvas.hitCount > 0);
        // Example: run 60 and 2 hits of 3 obstacles give a share of 2 * 120 / 3 = 80, so the score
        // is (4200 + 2400) / 100 = 66. A share over 100 is capped at 100.
        assertEquals((run * 70 + Math.min(MainCanvas.hitCount * 120 / MainCanvas.runObstacles, 100) * 30) / 100, MainCanvas.resultScore);
        Game.press(Game.SELECT);
        // guessing game: five decisive rounds, 20 points a win
        Game.train(4);
        assertEquals(70, MainCanvas.state);
        Game.frame();
        while (MainCanvas.subState != 3)
        {
            // In sub-state 0 a round takes down then select; otherwise it takes two selects.
            // Sub-state 3 ends the game.
            Game.press(MainCanvas.subState == 0 ? Game.DOWN : Game.SELECT);
            Game.press(Game.SELECT);
        }
        // the press that decides the last round also ends the game
        assertEquals(5, MainCanvas.roundsPlayed);
        assertEquals(MainCanvas.roundsWon * 20, MainCanvas.resultScore);
        // arrows: three steps over par cost three points
        Game.train(5);
        Game.begin();
        Game.solveArrows();
        // Lowering par by three puts the solution three steps over it: 100 - 3 = 97.
        MainCanvas.parSteps -= 3;
        Game.untilSub(2, 2000);
        Game.press(Game.SELECT);
        assertEquals(97, MainCanvas.resultScore);
    }
}
