/*
 * Follows a first new game. With no save, select opens the name box with its default text, and
 * cancelling returns to the title. After the name comes a school choice; school 0 also asks for a
 * school name, and back returns to the choice. Picking school 2 then opens the top menu with that
 * school's items, menus and full resources, and saves it. With a save present, a new game first
 * shows the overwrite prompt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void aNewGameAsksNameAndSchoolThenSavesTheSchoolsItems() throws Exception
    {
        Game.title();
        // no save yet: straight to the name box, whose cancel goes back to the title
        Game.press(Game.SELECT);
        assertSame(MainCanvas.textBox, Game.shown(MainCanvas.textBox));
        assertEquals("小虾米", MainCanvas.textBox.getString());
        // Cancelling the box leads back to title state 10.
        Game.answer(null, false);
        Game.until(10, 3);
        Game.press(Game.SELECT);
        Game.answer("阿飞", true);
        Game.until(27, 3);
        assertEquals("阿飞", MainCanvas.names[0]);
        // school 0 asks for its own name; back goes back to the choice
        Game.choose(0);
        // The ternary gives null when the box isn't shown, so the assertion fails instead of
        // reading a hidden box.
        assertEquals("逍遥派", Game.shown(MainCanvas.textBox) == MainCanvas.textBox ? MainCanvas.textBox.getString() : null);
        Game.answer("自在门", true);
        Game.until(29, 3);
        assertEquals("自在门", MainCanvas.texts[76]);
        Game.press(Game.RIGHT_SOFT);
        Game.until(27, 3);
        Game.choose(2);
        Game.until(29, 3);
        Game.press(Game.SELECT);
        // the top menu opens with the introduction's speech
        Game.until(36, 3);
        Game.settle();
        // 武当: its kind-0 and kind-1 items and its kind-3 sword, full resources, saved
        assertEquals(2, MainCanvas.stats[0][0]);
        assertArrayEquals(new int[] {2, 7, 17}, Game.items());
        assertEquals("两仪剑", MainCanvas.menuLabels[7][0]);
        assertArrayEquals(new byte[] {37, 3}, MainCanvas.menuActions[7]);
        // Stats 11 and 12 start equal to stats 3 and 4, the full resources.
        assertEquals(MainCanvas.stats[0][3], MainCanvas.stats[0][11]);
        assertEquals(MainCanvas.stats[0][4], MainCanvas.stats[0][12]);
        // Byte 1 of save record "s" holds school index 2.
        assertEquals(2, Game.record("s")[1]);
        // with a save, a new game first asks to overwrite it; the stray select keeps it
        Game.choose(5);
        Game.choose(1);
        Game.until(10, 3);
        Game.press(Game.SELECT);
        Game.until(11, 3);
        // Select on the overwrite prompt returns to state 10 and keeps the save. The text box
        // appears only after up and then select.
        Game.press(Game.SELECT);
        Game.until(10, 3);
        Game.press(Game.SELECT);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        assertSame(MainCanvas.textBox, Game.shown(MainCanvas.textBox));
    }
}
