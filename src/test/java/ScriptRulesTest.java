/*
 * Exercises the event script interpreter directly. run() packs 16-bit command words into
 * scriptData, installs them as the last script and calls runScript(-1). The tests then read
 * scriptFlow, event flags, stats and state. All tests share one school-2 game built once, so a
 * test whose script opens a game sets state back to 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The event script interpreter's commands, run on scripts of a few command words. */
public class ScriptRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.title();
        Game.newGame("阿飞", 2);
    }

    /** Installs these command words as script index, the last one, and runs it as a scan does. */
    static void run(int index, int... words)
    {
        // Each word takes two bytes, high byte first, after four leading zero bytes: 0x9000
        // becomes 0x90, 0x00.
        byte[] data = new byte[4 + 2 * words.length];
        for (int i = 0; i < words.length; i++)
        {
            data[4 + 2 * i] = (byte)(words[i] >> 8);
            data[5 + 2 * i] = (byte)words[i];
        }
        MainCanvas.scriptData = data;
        // A count of index + 1 makes this script the last one, which the flag tests rely on.
        MainCanvas.scriptCount = index + 1;
        MainCanvas.scriptOffsets[index] = 0;
        MainCanvas.scriptStringBase[index] = 0;
        MainCanvas.scriptStrings = new String[] {"甲", "乙"};
        MainCanvas.scriptIndex = index;
        // Flow, scores, the condition and the script's own flag are cleared so that no run sees
        // values left by the one before.
        MainCanvas.scriptFlow = 0;
        MainCanvas.scriptScore = 0;
        MainCanvas.scriptMaxScore = 0;
        MainCanvas.conditionMet = false;
        MainCanvas.eventFlags[index] = false;
        Vlet.mainScreen.runScript(-1);
    }

    /** Whether a script of this condition and an end runs to its end. */
    static boolean passes(int condition)
    {
        run(0, condition, 0x9000);
        // A failed condition outside interactive mode stops the script before its end. A pass
        // therefore needs flow 2 and the script's flag set.
        return MainCanvas.scriptFlow == 2 && MainCanvas.eventFlags[0];
    }

    @Test
    public void conditionsStopAScriptOutsideInteractiveMode()
    {
        MainCanvas.sceneIndex = 1;
        // With sceneIndex 1, 0xA001 holds and 0xA002 does not.
        assertTrue(passes(0xA001));
        assertFalse(passes(0xA002));
        MainCanvas.stats[0][2] = 10;
        // With stat 2 at 10, 0x3209 holds and 0x320A does not, so the stat must exceed the
        // operand.
        assertTrue(passes(0x3209));
        assertFalse(passes(0x320A));
        // the score threshold is the argument shifted left by 4 ORed with the operand
        MainCanvas.resultScore = 38;
        // Example: 0x4205 gives 2 << 4 | 5 = 37, so 38 passes and 37 fails.
        assertTrue(passes(0x4205));
        MainCanvas.resultScore = 37;
        assertFalse(passes(0x4205));
        assertTrue(passes(0xD002));
        assertFalse(passes(0xD003));
        MainCanvas.eventFlags[5] = true;
        // 0xB0nn holds when event flag nn is set; flag 5 was set just before and flag 6 was not.
        assertTrue(passes(0xB005));
        assertFalse(passes(0xB006));
        assertTrue(passes(0x7001));
        // the day's hour 3..5, an absolute hour, and hour 120 on
        MainCanvas.gameTime = 6;
        // Game time counts half hours, so 6 is hour 3. It lies in 3..5 of 0xF035 but not in 5..6
        // of 0xF056.
        assertTrue(passes(0xF035));
        assertFalse(passes(0xF056));
        MainCanvas.gameTime = 24;
        assertTrue(passes(0xF10D));
        assertFalse(passes(0xF10E));
        MainCanvas.gameTime = 300;
        assertTrue(passes(0xF178));
        assertFalse(passes(0xF177));
    }

    @Test
    public void jumpsAndEndsFollowTheLastCondition()
    {
        MainCanvas.stats[0][2] = 10;
        // interactive, jump to 3 over a change, end
        run(0, 0xC000, 0x2003, 0x6211, 0x9000);
        assertEquals(2, MainCanvas.scriptFlow);
        assertEquals(10, MainCanvas.stats[0][2]);
        // a jump on a condition that failed is not taken: the change pauses the script
        run(0, 0xC000, 0x3263, 0x2104, 0x6211, 0x9000);
        assertEquals(1, MainCanvas.scriptFlow);
        assertEquals(11, MainCanvas.stats[0][2]);
        assertEquals(12, MainCanvas.scriptJumpPos);
        Vlet.mainScreen.runScript(MainCanvas.scriptJumpPos);
        assertEquals(2, MainCanvas.scriptFlow);
        // end 1 ends only after a condition held, end 2 only after one failed
        run(0, 0xC000, 0x3263, 0x9001, 0x6211);
        assertEquals(1, MainCanvas.scriptFlow);
        run(0, 0xC000, 0x3263, 0x9002, 0x6211);
        assertEquals(2, MainCanvas.scriptFlow);
        assertEquals(12, MainCanvas.stats[0][2]);
    }

    @Test
    public void statChangesFollowTheScoreOfTheScriptsGames()
    {
        // a quiz at level 64, then a change of skill 5 by 2..6
        MainCanvas.stats[0][5] = 10;
        // 0x8540 opens the quiz (state 65) at level 0x40 = 64. On resuming, score 50 gives skill 5
        // a change of 4, halfway between 2 and 6, taking it from 10 to 14.
        run(0, 0xC000, 0x8540, 0x6526, 0x9000);
        assertEquals(65, MainCanvas.state);
        assertEquals(64, MainCanvas.encounterLevel);
        MainCanvas.resultScore = 50;
        Vlet.mainScreen.runScript(MainCanvas.scriptJumpPos);
        assertEquals(14, MainCanvas.stats[0][5]);
        // without a game the high delta applies; nibbles 8..15 are -7..0; skills stop at 100
        run(0, 0xC000, 0x658E);
        assertEquals(13, MainCanvas.stats[0][5]);
        MainCanvas.stats[0][5] = 98;
        // Adding 7 to 98 stops at 100.
        run(0, 0xC000, 0x6577);
        assertEquals(100, MainCanvas.stats[0][5]);
        MainCanvas.state = 20;
    }

    @Test
    public void tacticsGamesTakeTwoExtraOpponentsFromTheWordAfter()
    {
        // 0x8408 opens tactics (state 50) at level 8, and the following 0xE2 word sets the second
        // and third opponents.
        run(0, 0xC000, 0x8408, 0xE205, 0x9000);
        assertEquals(50, MainCanvas.state);
        assertEquals(8, MainCanvas.encounterLevel);
        assertEquals(8, MainCanvas.secondOpponent);
        assertEquals(5, MainCanvas.thirdOpponent);
        run(0, 0xC000, 0x8408, 0x9000);
        // Without that word both extra opponents stay -1.
        assertEquals(-1, MainCanvas.secondOpponent);
        assertEquals(-1, MainCanvas.thirdOpponent);
        MainCanvas.state = 20;
    }

    @Test
    public void finishedScriptsGetTheirFlagButScripts28To36Repeat()
    {
        run(27, 0x9000);
        // Script 27 lies outside 28..36, so finishing it sets its flag.
        assertTrue(MainCanvas.eventFlags[27]);
        run(30, 0x9000);
        assertEquals(2, MainCanvas.scriptFlow);
        assertFalse(MainCanvas.eventFlags[30]);
        // operand 2 sets the extra flag past the last script
        MainCanvas.eventFlags[39] = false;
        run(0, 0xC002, 0x9000);
        assertTrue(MainCanvas.eventFlags[39]);
        // gifts: an item by id, and any item not yet owned
        int owned = MainCanvas.ownedItems.length;
        // The gift is appended at the end of ownedItems.
        run(0, 0xC000, 0x500A);
        assertEquals(10, MainCanvas.ownedItems[owned]);
        run(0, 0xC000, 0x50FF);
        // The array grows by three more, the items still missing.
        assertEquals(owned + 4, MainCanvas.ownedItems.length);
    }
}
