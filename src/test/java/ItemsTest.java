/*
 * Plays item training in a new school-1 game. Each step starts from what the previous one left. A
 * kind with no item only shows a dialog, and a won quiz raises an item's level together with one
 * stat and one skill. A target game that brings an item to 100 unlocks a further item. A skill at
 * 100 then awards a title bit and reopens the target game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest
{
    @Test
    public void itemGamesRaiseLevelStatAndSkillUnlockItemsAndGiveTitles() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 1);
        // a kind with no item yet only shows a message
        Game.choose(3);
        Game.choose(4);
        assertEquals("你还没有学会剑法", MainCanvas.dialogText);
        Game.dismiss();
        // 易筋经 (kind 0, power 12): the quiz's 100 gives level 8, stat 4 +8*(30+12)/100, skill +4
        Game.train(0);
        assertEquals(65, MainCanvas.state);
        Game.answerQuiz(0);
        Game.frame();
        assertEquals(8, MainCanvas.ownedItems[1]);
        // Stat 4 starts at 100, and 8 * 42 / 100 truncates to 3, giving 103. Stat 12 moves with
        // it.
        assertEquals(103, MainCanvas.stats[0][4]);
        assertEquals(103, MainCanvas.stats[0][12]);
        assertEquals(14, MainCanvas.stats[0][5]);
        // The expected value is the harmonic mean of 14, 10 and 5: 3 * 700 / (140 + 50 + 70) =
        // 2100 / 260, which is 8 after integer division.
        assertEquals(3 * 14 * 10 * 5 / (14 * 10 + 10 * 5 + 14 * 5), MainCanvas.stats[0][1]);
        // The quiz advanced the clock by one unit, the same step that roaming takes in the menu
        // test.
        assertEquals(1, MainCanvas.gameTime);
        // 罗汉拳 at level 96: a full target game brings it to 100 and unlocks 金刚掌
        MainCanvas.ownedItems[5] = 96;
        // Skill 7 at 98 lets this game's gain reach 100, which the title check further down
        // requires.
        MainCanvas.stats[0][7] = 98;
        Game.train(2);
        assertEquals(35, MainCanvas.state);
        Game.begin();
        Game.shoot(-1);
        Game.press(Game.SELECT);
        Game.frame();
        assertEquals(100, MainCanvas.ownedItems[5]);
        assertArrayEquals(new int[] {1, 6, 11, 31}, Game.items());
        assertArrayEquals(new String[] {"金刚掌", "罗汉拳"}, MainCanvas.menuLabels[6]);
        // skill 7 at 100: back on the top menu, its title and the target game in extra mode
        assertEquals(100, MainCanvas.stats[0][7]);
        Game.settle();
        Game.press(Game.RIGHT_SOFT);
        // The loop is capped at five passes, so a title that never arrives fails the assertion
        // instead of hanging. A pass reopens entry 3 only when menu 0 is showing.
        for (int i = 0; i < 5 && (MainCanvas.earnedTitles & 4) == 0; i++)
        {
            // the top menu runs its scripts, then awards titles when no dialog is up
            Game.settle();
            if (MainCanvas.menuIndex == 0)
            {
                Game.choose(3);
            }
            Game.press(Game.RIGHT_SOFT);
        }
        // Title bit 4 is the only one set.
        assertEquals(4, MainCanvas.earnedTitles);
        assertEquals(10, MainCanvas.stats[0][2]);
        assertEquals(0, MainCanvas.bestScores[2]);
        assertTrue(MainCanvas.dialogText.indexOf("铁掌无敌") > 0 && MainCanvas.dialogText.endsWith("新游戏开放:打靶"));
    }
}
