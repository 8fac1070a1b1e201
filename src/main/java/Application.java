/*
 * Runs the game as a MIDlet. The constructor builds the canvas and lets it load data and pick the
 * first screen. The first startApp shows the canvas and starts a thread running run, which calls
 * MainCanvas.gameLoop at most fps times a second until destroyed is set, then ends the MIDlet.
 * MainCanvas clears and sets the shared paused flag through showNotify and hideNotify.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Application extends MIDlet implements Runnable, CommandListener {
	public static Application instance;
	public static MainCanvas game;
	public static boolean paused;
	public static boolean started;
	public static boolean destroyed;
	public static int fps;

	public Application() {
		instance = this;
		destroyed = false;
		paused = false;
		started = false;
		game = new MainCanvas();
		game.start();
	}

	public final void startApp() throws MIDletStateChangeException {
		// started stops a resume after pauseApp from starting a second loop thread.
		if (!started) {
			started = true;
			MainCanvas.running = true;
			Display.getDisplay(this).setCurrent(game);
			new Thread(this).start();
		}
		if (MainCanvas.running) {
			game.showNotify();
		}
	}

	public final void pauseApp() {
		if (MainCanvas.running) {
			game.hideNotify();
		}
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Only raises the flag; the loop thread sees it on its next pass and calls notifyDestroyed
		// itself.
		destroyed = true;
	}

	public final void run() {
		fps = 10;
		long lastFrameTime = System.currentTimeMillis();
		while (!destroyed) {
			if (!paused && MainCanvas.running) {
				game.gameLoop();
				// With fps 10 a frame lasts 1000 / 10 = 100 ms, counted from the end of the
				// previous wait. The lastFrameTime <= now test ends the wait early if the clock
				// moves backwards.
				if (!destroyed && fps > 0) {
					// wait out the rest of the frame
					while (lastFrameTime <= System.currentTimeMillis()
							&& lastFrameTime + 1000 / fps > System.currentTimeMillis()) {
						Thread.yield();
					}
				}
				lastFrameTime = System.currentTimeMillis();
			}
			// The 10 ms sleep runs on every pass, so a paused loop does not spin.
			Thread.yield();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		this.notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable) {
	}
}
