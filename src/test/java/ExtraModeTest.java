/*
 * Stores best scores before the game loads, then checks they come back, that one extra-mode entry
 * refuses to start, and that the target game and a chosen arrow puzzle record new bests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExtraModeTest
{
    @Test
    public void savedBestScoresUnlockExtraGamesThatKeepANewBest() throws Exception
    {
        Game.launch();
        // best scores as saveAchievements writes them, read back while the game loads
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four big-endian ints, 16 bytes, added as the new store's first record before the load
        // reads it.
        int[] scores = {-1, -1, 20, 7};
        for (int i = 0; i < 4; i++)
        {
            out.writeInt(scores[i]);
        }
        RecordStore store = RecordStore.openRecordStore("c", true);
        store.addRecord(bytes.toByteArray(), 0, 16);
        store.closeRecordStore();
        Game.until(10, 100);
        assertArrayEquals(scores, MainCanvas.bestScores);
        // a locked game refuses
        Game.choose(2);
        Game.until(80, 3);
        // SELECT without moving the cursor leaves the state at 80.
        Game.frame();
        Game.press(Game.SELECT);
        assertEquals(80, MainCanvas.state);
        // the target game in extra mode: 10 points a hit, until ten misses
        Game.choose(2);
        assertEquals(35, MainCanvas.state);
        Game.begin();
        // Three hits at 10 points make 30, above the saved 20, so bestScores[2] takes it.
        Game.shoot(3);
        assertEquals(30, MainCanvas.resultScore);
        assertEquals(30, MainCanvas.bestScores[2]);
        Game.press(Game.SELECT);
        assertEquals(80, MainCanvas.state);
        // the puzzle picker starts the chosen puzzle
        Game.choose(3);
        Game.until(81, 3);
        Game.frame();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(60, MainCanvas.state);
        DataInputStream puzzles = Vlet.mainScreen.openResource(8);
        // At 19 bytes a puzzle, skipping three puzzles and a grid's 16 bytes, past the three bytes
        // ahead of the first, lands on the start byte of the puzzle three DOWN presses chose.
        puzzles.skipBytes(3 + 19 * 3 + 16);
        int start = puzzles.readByte();
        puzzles.close();
        Game.begin();
        assertEquals(start >> 4, MainCanvas.arrowRow);
        assertEquals(start & 15, MainCanvas.arrowCol);
        Game.solveArrows();
        Game.untilSub(2, 2000);
        Game.press(Game.SELECT);
        assertEquals(81, MainCanvas.state);
        assertTrue(MainCanvas.bestScores[3] >= 50);
    }
}
