/*
 * Acts as the full-screen canvas that owns the current screen object and drives each frame.
 * gameLoop advances frameTime, runs the screen's update, clears actionKey, and switches screens
 * when nextScreen is set. It then renders into an off-screen buffer and asks for a repaint,
 * waiting up to 300 ms for paint to copy it. Key presses are mapped to game actions and left in
 * GameData for the screen to read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {
	public static GameData screen;
	public static boolean running;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static boolean painted;
	public static boolean canPaint;

	public MainCanvas() {
		super();
	}

	/**
	 * Called from the Application constructor. initGame must come first, because the first
	 * screen's onEnter uses the commands it creates.
	 */
	public final void start() {
		setFullScreenMode(true);
		GameData.initGame();
		GameData.nextScreen = 0;
		this.nextScreen();
		backBuffer = Image.createImage(getWidth(), getHeight());
		backGraphics = backBuffer.getGraphics();
		this.paintScreen(backGraphics);
	}

	/**
	 * Screens 2 and 3 get a GameBoard, 30 an ImageScreen and any other value a GameMenuCanvas,
	 * while 29 ends the application instead. nextScreen is reset to -1 before onEnter, so onEnter
	 * can itself request a switch.
	 */
	public final void nextScreen() {
		GameData.pressedKey = 0;
		GameData.actionKey = 0;
		GameData.frameTime = 0;
		if (GameData.nextScreen == 29) {
			Application.destroyed = true;
		} else {
			if (screen != null) {
				screen.clearImageAge();
			}

			GameData.currentScreen = GameData.nextScreen;
			GameData.nextScreen = -1;
			if ((GameData.currentScreen == 3) || (GameData.currentScreen == 2)) {
				screen = new GameBoard();
			} else if (GameData.currentScreen == 30) {
				screen = new ImageScreen();
			} else {
				screen = new GameMenuCanvas();
			}

			screen.onEnter();
		}
	}

	public final void gameLoop() {
		++GameData.frameTime;
		screen.onUpdate();
		GameData.actionKey = 0;
		if (GameData.nextScreen >= 0) {
			this.nextScreen();
		}

		// On screen 30 only frames with frameTime 0 or 1 are painted, so later frames leave the
		// screen unpainted.
		if ((GameData.currentScreen != 30) || (GameData.frameTime < 2)) {
			if (backBuffer != null) {
				// canPaint stays false while the buffer is being drawn, so paint does not copy a
				// half-drawn frame.
				MainCanvas.canPaint = false;
				this.paintScreen(backGraphics);
				MainCanvas.canPaint = true;
			}

			MainCanvas.painted = false;
			this.repaint();
			// wait up to 300 ms for the repaint to happen
			long startTime = System.currentTimeMillis();
			// The startTime <= now test ends the wait if the clock moves backwards.
			while ((!MainCanvas.painted) && (startTime <= System.currentTimeMillis())
					&& ((startTime + 300) > System.currentTimeMillis())) {
				Thread.yield();
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		}
	}

	public final void paint(Graphics graphics) {
		try {
			if ((backBuffer != null) && (MainCanvas.canPaint)) {
				graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
		}

		// Set even when nothing was drawn, so the wait in gameLoop ends.
		MainCanvas.painted = true;
	}

	public final void paintScreen(Graphics graphics) {
		// Layout is computed once. A bar of fontHeight + 4 is left at the bottom for soft-key
		// labels. For a 208-high canvas with a 16-pixel font and a 20-high frame 3, screenHeight
		// is 188 and viewHeight is 188 - 20 - 6 = 162.
		if (GameData.screenHeight == 0) {
			GameData.screenWidth = this.getWidth();
			GameData.screenHeight = this.getHeight() - (GameData.fontHeight + 4);
			GameData.viewHeight = (GameData.screenHeight
					- Math.max(Math.max(GameData.fontHeight, GameData.getFrameHeight(3)), GameData.getFrameHeight(3)))
					- 6;
		}

		graphics.setFont(GameData.defaultFont);
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (screen != null) {
			screen.onPaint(graphics);
		}

		// The tiles and soft-key bar are skipped when drawing into scrollGraphics.
		if (graphics != GameData.scrollGraphics) {
			int top = GameData.screenHeight;
			graphics.setClip(0, top, this.getWidth(), this.getHeight() - top);
			int x = 0;
			while (x < GameData.screenWidth) {
				// Starts at screenHeight rounded down to a multiple of the tile height, e.g. 188 -
				// 188 % 16 = 176, keeping the grid of tiles drawn from y = 0.
				int y = GameData.screenHeight - (GameData.screenHeight % GameData.getFrameHeight(11));
				while (y < this.getHeight()) {
					GameData.drawFrame(graphics, 11, x, y, Graphics.TOP | Graphics.LEFT);
					y += GameData.getFrameHeight(11);
				}

				x += GameData.getFrameWidth(11);
			}

			graphics.setFont(GameData.defaultFont);
			if ((GameData.softKeys != null) && (GameData.softKeys[1] != null)) {
				GameBoard.drawGradientBar(graphics, 1, top + 1,
						GameData.defaultFont.stringWidth(GameData.softKeys[1].getLabel()) + 6,
						(GameData.fontHeight + 2) + 1, 6892049);
				graphics.setColor(16777215);
				graphics.drawString(GameData.softKeys[1].getLabel(), 3, top + 2, Graphics.TOP | Graphics.LEFT);
			}

			if ((GameData.softKeys != null) && (GameData.softKeys[0] != null)) {
				int width = GameData.defaultFont.stringWidth(GameData.softKeys[0].getLabel()) + 6;
				GameBoard.drawGradientBar(graphics, (this.getWidth() - width) - 1, top + 1, width,
						(GameData.fontHeight + 2) + 1, 6892049);
				graphics.setColor(16777215);
				graphics.drawString(GameData.softKeys[0].getLabel(), this.getWidth() - 3, top + 2, Graphics.TOP | Graphics.RIGHT);
			}
		}

		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
	}

	public final void keyPressed(int keyCode) {
		// Presses are ignored while a switch is pending, so the new screen starts with clear key
		// state.
		if (GameData.nextScreen >= 0) {
			return;
		}

		int key = mapKey(keyCode);
		GameData.pressedKey = key;
		GameData.actionKey = key;
	}

	public final int mapKey(int keyCode) {
		int action = 0;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
		}

		// keypad keys keep their code, except 2/4/6/8 and 5 which act as directions and fire
		if (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) || (keyCode == KEY_POUND) || (keyCode == KEY_STAR)) {
			action = keyCode;
		}

		if (keyCode == KEY_NUM2) {
			action = UP;
		}

		if (keyCode == KEY_NUM8) {
			action = DOWN;
		}

		if (keyCode == KEY_NUM4) {
			action = LEFT;
		}

		if (keyCode == KEY_NUM6) {
			action = RIGHT;
		}

		if ((keyCode == KEY_NUM5) || (keyCode == -4)) {
			action = FIRE;
		}

		if ((keyCode == -1) || (keyCode == -12)) {
			action = -1;
		}

		// Keys with no game action return their raw code.
		if (action != 0) {
			return action;
		}

		return keyCode;
	}

	public final void keyReleased(int keyCode) {
		// Only the held key is cleared, so a quick press still reaches the next update through
		// actionKey.
		GameData.pressedKey = 0;
	}

	public final void showNotify() {
		Application.paused = false;
	}

	public final void hideNotify() {
		Application.paused = true;
		GameData.pressedKey = 0;
		// On board screens with a negative menuPage, menuPage and menuIndex are set to 0 and the
		// soft keys to cmdSelect and cmdBack.
		if (((GameData.currentScreen == 3) || (GameData.currentScreen == 2)) && (GameBoard.menuPage < 0)) {
			GameBoard.menuPage = 0;
			GameBoard.menuIndex = 0;
			GameBoard.setSoftKeys(GameData.cmdSelect, GameData.cmdBack);
		}
	}
}
