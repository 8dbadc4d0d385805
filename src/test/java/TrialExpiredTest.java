/*
 * Launches the suite until the stored launch count reaches MasUrl.MAS_EXPIRATION_LAUNCHES, then
 * relaunches it. It checks that an Alert with MasUrl.DISPLAY_MESSAGE holds the display instead of
 * a MainCanvas and that the count is unchanged. It then checks that destroying the suite still
 * sets MainCanvas's exitRequested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.brabetix.billing.midp.MasUrl;

public class TrialExpiredTest
{
    @Test
    public void aLaunchAfterTheAllowedLaunchesShowsTheMessageAndNoGame() throws Exception
    {
        Game.launch();
        assertEquals(MasUrl.MAS_EXPIRATION_LAUNCHES, Game.record("mas_launches")[0]);
        Game.relaunch();
        assertTrue(Game.current() instanceof Alert);
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((Alert)Game.current()).getString());
        assertTrue(Game.current().getClass().getName().indexOf("MainCanvas") < 0);
        assertEquals(MasUrl.MAS_EXPIRATION_LAUNCHES, Game.record("mas_launches")[0]);
        // the host then ends the suite, whose game never started
        MIDlet suite = MIDletBridge.getCurrentMIDlet();
        // destroyApp is protected in MIDlet, and getMethod finds only public methods, so this call
        // works only while the suite class declares destroyApp public.
        suite.getClass().getMethod("destroyApp", boolean.class).invoke(suite, true);
        // MainCanvas is looked up through the suite's class loader, so the static field read is on
        // the class that loader gives the running suite.
        Field exitRequested = Class.forName("MainCanvas", true, suite.getClass().getClassLoader()).getDeclaredField("exitRequested");
        exitRequested.setAccessible(true);
        assertEquals(true, exitRequested.get(null));
    }
}
