/*
 * Runs the MIDlet around one MainCanvas. The first startApp loads sounds and strings, then shows
 * the canvas and starts its sounds. Later calls only reshow it, and exit shuts the canvas down
 * before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
	
	protected Display display;
	
	public MainCanvas screen;

	protected void startApp() {
		
		// Resumed after pauseApp: the screen already runs and is shown again.
		if (screen != null) {
			display.setCurrent(screen);
			return;
		}
		// A failed load is only printed, and the canvas is still built.
		try {
			MainCanvas.loadSounds();
			MainCanvas.loadStrings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		display = Display.getDisplay(this);
		screen = new MainCanvas(this);
		
		display.setCurrent(screen);
		
		screen.startSounds();
		
	}
	
	protected void pauseApp() {
		
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		
		if (unconditional && screen != null) {
			
			screen.shutdown();
			
			screen = null;
			
		}
		
		System.gc();
		
	}
	
	public void exit() {
		
		try { destroyApp(true); } catch (Exception e) { }
		// The platform calls no destroyApp after notifyDestroyed, so cleanup runs first.
		notifyDestroyed();
		
	}
	
}
