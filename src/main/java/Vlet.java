/*
 * Drives the application lifecycle: the constructor records the instance and the shared Display;
 * startApp runs the trial check once, then shows the main canvas; destroyApp saves achievements,
 * sets the canvas exit flag and clears the shared references.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Vlet extends MIDlet {
	static Display display;
	static MainCanvas mainScreen;	
	static Vlet instance;
	public Vlet() {
		instance = this;
		if(display == null) {display = Display.getDisplay(this);}
	}
    public final void pauseApp() {MainCanvas.isPaused = true;}
	protected void startApp() throws MIDletStateChangeException {
		// the trial check runs only on the first start
		if (!isMasTrialStarted) {
            // A true result returns before the flag is set, so no canvas is shown and the check
            // runs again on the next start.
            if(TrialOnLaunches.expirationOnLaunches(this)) {return;}
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        this.mas_startApp();
	}
    private static boolean isMasTrialStarted = false;
	public final void mas_startApp() {
		// The canvas and its thread are created only once; later calls reuse them.
		if(mainScreen == null) {mainScreen = new MainCanvas();new Thread(mainScreen).start();}
		display.setCurrent(mainScreen);
	}
	public final void destroyApp(boolean unconditional) {
		instance=null;
		// Achievements are saved before mainScreen is cleared, while the reference is still
		// usable.
		if(mainScreen != null) {mainScreen.saveAchievements();}
		MainCanvas.exitRequested = true;
		mainScreen=null;display=null;
		this.notifyDestroyed();
	}
}
