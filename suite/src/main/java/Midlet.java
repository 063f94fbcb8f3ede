import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet 
{

	
	/**
	 * Static and set before the trial check, so a passed check runs at most once per process, not on
	 * every resume; an expired check clears it, so a resume checks again.
	 */
	private static boolean isMasTrialStarted=false;
	private RaidenCanvas canvas = null;
	
	
	protected void startApp() throws MIDletStateChangeException {

		if (isMasTrialStarted == false) {

			isMasTrialStarted = true;
			
			// Trial on launches: stop here if the trial has expired
			if (TrialOnLaunches.expirationOnLaunches(this)) { isMasTrialStarted = false; return; }
			TrialOnLaunches.setIsCheckedExpiration();
		
		}


		startCanvas();
	}

	
	
	
	/**
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
		
	}

	/**
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp() {
			
		// pauseApp can come before any canvas exists, such as when the trial check returned early.
		if ( canvas != null ) {
			this.canvas.pauseGame();
		}
		
		notifyPaused();
		
		
	}

	
	
	
	
	
	protected void startCanvas() {
		// Only the first call builds the canvas and starts its thread; later resumes just show it
		// again.
		if (this.canvas == null) {
			this.canvas = new RaidenCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			canvas.startThread();
		} else {
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}
	

	
		
}
