/*
 * Starts the game by creating a BowlingCanvas, showing it and running it on its own thread; quit
 * and any startup failure release the canvas and end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	BowlingCanvas gameScreen;

	boolean running;

	/**
	 * Releases only the canvas reference.
	 */
	protected final void destroyApp( boolean unconditional ) {
		if ( gameScreen != null ) {
			gameScreen = null;
			System.gc();
		}
	}

	public final void quit(){		
		running = false;
		destroyApp(false);
		notifyDestroyed();
	}

	protected final void pauseApp() {
	}

	protected final void startApp() {
		try {
			// if the game is not already running, then start it.
			if (Display.getDisplay(this).getCurrent() == null) {
				running = true;
				gameScreen = new BowlingCanvas(this);
				Display.getDisplay(this).setCurrent(gameScreen);
				(new Thread(gameScreen)).start();
			}
		} catch (Exception ex) {
			destroyApp(false);
			notifyDestroyed();
		}
	}
}
