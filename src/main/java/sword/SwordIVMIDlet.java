/*
 * Starts the game on a MIDP device: the first startApp runs a launch-count trial check and stops
 * there if it reports expiry, then creates one shared GameCanvas with a BattleScreen scene and
 * shows it. Pausing and resuming only toggle the canvas's paused flag, and quitGame tears down the
 * canvas and the MIDlet.
 */
package sword;

import com.fourthpass.billing.midp.TrialOnLaunches;

import app.telvodor.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SwordIVMIDlet extends MIDlet {
	private static boolean isMasTrialStarted;
	static GameCanvas gameCanvas = null;
	
	protected void startApp() throws MIDletStateChangeException {
		// The trial check runs only on the first start of this session
		if(!isMasTrialStarted) {
			isMasTrialStarted = true;
			if(TrialOnLaunches.expirationOnLaunches(this)) {
				return; 
			}
			TrialOnLaunches.aptxsCheckedExpiration();
		}

		startGameCanvas();
	}
    
	public static SwordIVMIDlet instance;
	
	public SwordIVMIDlet() {
		super();
		instance = this;
	}
	
	public static void quitGame() {
		gameCanvas.quit();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void destroyApp(boolean res) {
	}

	public void pauseApp() {
		gameCanvas.setPaused(true);
	}

	/**
	 * Builds the canvas once; later calls only resume it.
	 */
	public void startGameCanvas() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas(this, 100);
			gameCanvas.startLoop();
			gameCanvas.setScene(new BattleScreen());
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
		gameCanvas.setPaused(false);
	}
}
