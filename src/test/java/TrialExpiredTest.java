import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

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
    }
}
