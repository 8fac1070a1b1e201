/*
 * Menu tests: the splash lasts at least 2.5 s before screen 4, the two option toggles survive a
 * restart on the file record store, help and about show their texts, and Exit closes the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void startShowsTheSplashThenTheMenu() throws Exception {
		Phone.start("memory");
		long start = System.currentTimeMillis();
		Phone.waitFor(4);
		// The splash must hold the menu back for at least 2500 ms.
		assertTrue(System.currentTimeMillis() - start >= 2500);
		assertEquals(0, Phone.get("GameMenuCanvas", "menuPage"));
	}

	@Test
	public void optionsAreKeptAfterARestart() throws Exception {
		Phone.start("file");
		byte[] saved = (byte[]) Phone.get("GameData", "saveData");
		// Sound and vibration are bytes 0 and 1 of saveData; choosing entries 0 and 1 on options
		// page 4 flips each, and the change is seen at once in the same array.
		int sound = saved[0];
		int vibration = saved[1];
		Phone.press("SOFT2", 4);
		Phone.choose(4);
		assertEquals(4, Phone.get("GameMenuCanvas", "menuPage"));
		Phone.choose(0);
		Phone.choose(1);
		assertEquals(1 - sound, saved[0]);
		assertEquals(1 - vibration, saved[1]);

		// A restart on the "file" store reloads saveData, so the flipped values must have been
		// written out.
		Phone.start("file");
		saved = (byte[]) Phone.get("GameData", "saveData");
		assertEquals(1 - sound, saved[0]);
		assertEquals(1 - vibration, saved[1]);
	}

	@Test
	public void helpAndAboutShowTheirTexts() throws Exception {
		Phone.start("memory");
		Phone.press("SOFT2", 4);
		Phone.choose(3);
		Phone.waitFor(5);
		assertTrue(Phone.text().contains("15 shots. More pictures at localhost:8088"));
		Phone.press("SOFT2", 4);
		Phone.choose(5);
		Phone.waitFor(6);
		assertEquals("Kill Boss Version 1.0.0 localhost:8088", Phone.text());
		Phone.press("SELECT", 4);
	}

	@Test
	public void exitOnTheExitPageClosesTheGame() throws Exception {
		Phone.start("memory");
		Phone.press("SOFT2", 4);
		Phone.press("SOFT1");
		assertEquals(5, Phone.get("GameMenuCanvas", "menuPage"));
		Phone.press("SOFT2");
		Phone.stop();
		assertEquals(true, Phone.get("Application", "destroyed"));
		// After exit, the current MIDlet no longer comes from the game's class loader.
		assertNotSame(Phone.game, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}
}
