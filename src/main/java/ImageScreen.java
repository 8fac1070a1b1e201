/*
 * Shows a camera preview over a tiled background and turns a snapshot into the working picture. On
 * the first update it starts the camera; failure leads to screen 25. FIRE takes a snapshot and
 * hands it to loadImageFromBytes, which picks the next screen. An empty snapshot leads to screen
 * 24 and key -1 to screen 4, and the preview is hidden whenever a switch is pending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ImageScreen extends GameData {
	public ImageScreen() {
		super();
	}

	public final void onEnter() {
		setSoftKeys(cmdCapture, cmdBack);
	}

	public final void onUpdate() {
		// frameTime is 1 on the first update, since nextScreen resets it to 0 and gameLoop
		// increments it before onUpdate.
		if (frameTime == 1) {
			try {
				CameraCapture.startCapture(canvas);
				CameraCapture.showPreview();
			} catch (Exception e) {
				nextScreen = 25;
			}
		}

		if (nextScreen < 0) {
			if ((actionKey == Canvas.FIRE) && (frameTime > 0)) {
				byte[] snapshot = null;
				try {
					snapshot = CameraCapture.snapshot();
				} catch (Exception e) {
				}

				if ((snapshot != null) && (snapshot.length > 0)) {
					GameData.loadImageFromBytes(snapshot);
				} else {
					nextScreen = 24;
				}
			} else if (actionKey == -1) {
				nextScreen = 4;
			}

			if (nextScreen >= 0) {
				try {
					CameraCapture.hidePreview();
				} catch (Exception e) {
				}
			}
		}
	}

	public final void onPaint(Graphics graphics) {
		int x = 0;
		while (x < screenWidth) {
			int y = 0;
			while (y < screenHeight) {
				GameData.drawFrame(graphics, 11, x, y, Graphics.TOP | Graphics.LEFT);
				y += GameData.getFrameHeight(11);
			}

			x += GameData.getFrameWidth(11);
		}
	}
}
