/*
 * Tests tactics rules against sparring row 27, after a single setup that opens that battle.
 * place() writes a unit's position and facing straight into battleUnits, so each test can build
 * its own board. The methods under test are called directly, except the attack, which runs through
 * the frame loop from sub-state 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tactics rules: facing, range, reach, cost and damage, in a sparring battle against row 27. */
public class TacticsRulesTest
{
    /**
     * An alias of MainCanvas.battleUnits, so writes here change the live battle.
     */
    static short[][] units = MainCanvas.battleUnits;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 1);
        Game.choose(4);
        Game.until(49, 3);
        Game.frame();
        // From the first row, 26 down presses reach row 27.
        Game.hold(Game.DOWN, 26);
        Game.press(Game.SELECT);
        assertEquals(27, MainCanvas.encounterLevel);
        Game.frame();
        Game.dismiss();
    }

    static void place(int unit, int x, int y, int facing)
    {
        // Fields 1, 2 and 6 and their pairs 8, 9 and 10 are set together so that both hold the
        // same position and facing.
        units[unit][1] = units[unit][8] = (short)x;
        units[unit][2] = units[unit][9] = (short)y;
        units[unit][6] = units[unit][10] = (short)facing;
    }

    @Test
    public void directionsAreTakenFromTheFacing()
    {
        // facing -3 points to x - 1, facing 3 to y + 1
        place(0, 10, 10, -3);
        int[][] around = {{8, 10}, {12, 10}, {10, 8}, {10, 12}};
        int[] alongX = {-3, -1, 1, 3};
        int[] alongY = {1, 3, -1, -3};
        for (int i = 0; i < 4; i++)
        {
            place(1, around[i][0], around[i][1], 0);
            // Facing -3, the unit at x - 2 gives -3, the one at x + 2 gives -1, the one at y - 2
            // gives 1 and the one at y + 2 gives 3.
            assertEquals(alongX[i], Vlet.mainScreen.directionBetween(0, 1));
        }
        place(0, 10, 10, 3);
        for (int i = 0; i < 4; i++)
        {
            place(1, around[i][0], around[i][1], 0);
            assertEquals(alongY[i], Vlet.mainScreen.directionBetween(0, 1));
        }
    }

    @Test
    public void rangesFollowTheItemsKindAndSkill()
    {
        assertEquals(1, Vlet.mainScreen.minRange(11));
        assertEquals(2, Vlet.mainScreen.minRange(21));
        MainCanvas.stats[0][7] = 94;
        // With skill 7 at 94, item 11 reaches 3 and item 21 reaches 5.
        assertEquals(3, Vlet.mainScreen.maxRange(11, 0));
        assertEquals(5, Vlet.mainScreen.maxRange(21, 0));
        MainCanvas.stats[0][10] = 0;
        assertEquals(3, Vlet.mainScreen.maxRange(26, 0));
        MainCanvas.stats[0][10] = 60;
        // Item 26's reach depends on stat 10: 3 at 0 and 5 at 60.
        assertEquals(5, Vlet.mainScreen.maxRange(26, 0));
        // cost: column 3 and the kind-0 item id, each scaled by (200 - level) / 100
        assertEquals(8 * 150 / 100 + 10, Vlet.mainScreen.itemCost(11, 50, 10, 100));
    }

    @Test
    public void reachStopsAtBlockedTilesAndTheOtherSide()
    {
        // lastUnit 2 brings units 0 to 2 into play.
        MainCanvas.lastUnit = 2;
        // the player moves 2: a rock at (11, 3), and an opponent at (9, 3)
        place(0, 10, 3, 3);
        place(1, 9, 3, 3);
        place(2, 15, 15, 3);
        Vlet.mainScreen.markReach((byte)0);
        // The arguments are offsets from the unit. The rock at +1, the opponent at -1, the tile
        // beyond the rock and a three-tile move all fail.
        assertTrue(Vlet.mainScreen.isReachable((byte)0, (byte)2));
        assertFalse(Vlet.mainScreen.isReachable((byte)1, (byte)0));
        assertFalse(Vlet.mainScreen.isReachable((byte)-1, (byte)0));
        assertFalse(Vlet.mainScreen.isReachable((byte)2, (byte)0));
        assertFalse(Vlet.mainScreen.isReachable((byte)0, (byte)3));
        // an opponent moves by its own row (row 27: 5 tiles), through another opponent
        place(1, 15, 5, 3);
        place(2, 15, 6, 3);
        Vlet.mainScreen.markReach((byte)1);
        // Unit 1 passes unit 2 at offset 1 to reach 5 tiles, but 6 is too far.
        assertTrue(Vlet.mainScreen.isReachable((byte)0, (byte)5));
        assertFalse(Vlet.mainScreen.isReachable((byte)0, (byte)6));
    }

    @Test
    public void anAttackFromBehindDoesHalfAgainAndCostsTheItem()
    {
        // the player, facing y + 1, strikes with 罗汉拳 an opponent that faces away from it
        MainCanvas.lastUnit = 1;
        place(0, 15, 5, 3);
        place(1, 15, 6, 3);
        units[0][11] = 11;
        units[1][11] = -1;
        units[0][5] = 100;
        units[1][4] = 400;
        MainCanvas.subState = 11;
        // Sub-state 11 with the changed flag runs the attack, and 16 frames let it finish.
        MainCanvas.subStateChanged = true;
        Game.frames(16);
        // 20 * 100 * 110 / 10000 = 22; 22 * (100 + 12) * 100 / 10000 = 24; from behind 36
        assertEquals(400 - 36, units[1][4]);
        // Field 5 pays 16 + 2 = 18, leaving 82.
        assertEquals(100 - (8 * 200 / 100 + 1 * 200 / 100), units[0][5]);
    }
}
