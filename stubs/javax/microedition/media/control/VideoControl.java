/*
 * Stand-in for MMAPI's VideoControl (JSR 135), which MicroEmulator lacks and no registry serves.
 * Only the members that CameraCapture calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	int getDisplayWidth();

	int getDisplayHeight();

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
