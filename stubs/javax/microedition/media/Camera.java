/*
 * Stand-in for the phone's camera: a capture player whose video control takes its snapshot from
 * the picture file named by the system property camera.picture. It shows no preview.
 */
package javax.microedition.media;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;

final class Camera implements Player, VideoControl {
	private int width = 160;
	private int height = 120;

	/**
	 * Only the exact name "VideoControl" is matched here; MMAPI also accepts the fully qualified
	 * javax.microedition.media.control.VideoControl, which gives null in this stub.
	 */
	public Control getControl(String type) {
		return "VideoControl".equals(type) ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		String picture = System.getProperty("camera.picture");
		if (picture == null) {
			throw new MediaException("No picture: set camera.picture");
		}
		try {
			return Files.readAllBytes(Paths.get(picture));
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getDisplayWidth() {
		return width;
	}

	public int getDisplayHeight() {
		return height;
	}

	public void setVisible(boolean visible) {
	}

	public void realize() {
	}

	public void prefetch() {
	}

	public void start() {
	}

	public void stop() {
	}

	public void deallocate() {
	}

	public void close() {
	}

	/**
	 * Always REALIZED in this stub, whereas an MMAPI player reports STARTED after start() and
	 * CLOSED after close().
	 */
	public int getState() {
		return REALIZED;
	}

	public long setMediaTime(long now) {
		return TIME_UNKNOWN;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-camera";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}
}
