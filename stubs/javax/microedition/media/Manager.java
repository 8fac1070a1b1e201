/*
 * Stand-in for the phone's MMAPI Manager (JSR 135), ahead of MicroEmulator's on the class path:
 * MicroEmulator has no camera, so "capture://video" opens the camera stand-in; the game's MIDI
 * plays through MicroEmulator's own player, as MicroEmulator's Manager does.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"capture://video".equals(locator)) {
			throw new MediaException("No player for " + locator);
		}
		return new Camera();
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
