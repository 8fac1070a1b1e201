/*
 * Runs the game against GameServer on a free loopback port, set as both Server-URL and
 * Leaderboard-URL in the JAD. upload() and download() go through the Picture menu and the name
 * box, and return the screen they end on once the waiting screens have passed. The tests cover an
 * upload listed in and fetched from the gallery, and the taken, unknown and bad-name errors. They
 * also cover the online ranking with the id the game keeps, and cancelling a load or having no
 * server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ServerTest {
	/**
	 * Set by startWithServer and stopped after each test.
	 */
	HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Starts the game against the game server stand-in on a free loopback port. */
	void startWithServer() throws Exception {
		server = GameServer.start(0);
		startAt(server.getAddress().getPort());
	}

	static void startAt(int port) throws Exception {
		// Both URLs point at the same port, replacing the JAD's own lines.
		Phone.start("memory", "Server-URL: localhost:" + port, "Leaderboard-URL: localhost:" + port);
		Phone.press("SOFT2", 4);
	}

	/** Picture > Upload under a name; returns the screen it ends on. */
	static int upload(String name) throws Exception {
		Phone.mainMenu();
		Phone.choose(1);
		Phone.choose(3);
		Phone.type(name, "cmdOk");
		// Screens 15, 8 and 7 are passed on the way to the answer: 9 for uploaded, 19 for a taken
		// name.
		Phone.until(() -> Phone.screen() != 15 && Phone.screen() != 8 && Phone.screen() != 7);
		return Phone.screen();
	}

	/** Picture > Gallery, entry 0, a typed name; returns the screen it ends on. */
	static int download(String name) throws Exception {
		Phone.mainMenu();
		Phone.choose(1);
		Phone.choose(1);
		Phone.waitFor(11);
		// Entry 0 of the gallery is the "Type a name" line; SOFT2 on screen 12 opens the name box.
		Phone.choose(0);
		Phone.waitFor(12);
		Phone.press("SOFT2");
		Phone.type(name, "cmdOk");
		Phone.until(() -> Phone.screen() != 14 && Phone.screen() != 16);
		return Phone.screen();
	}

	@Test
	public void anUploadedPictureIsListedAndDownloadedByItsEntryAndByItsName() throws Exception {
		startWithServer();
		// The picture uploaded is the game's own 13.png, so the gallery and name downloads must
		// give back exactly these bytes.
		byte[] picture = Files.readAllBytes(new File("target/classes/13.png").toPath());
		assertEquals(9, upload("Big Boss"));
		assertEquals("Your picture was uploaded as Big Boss.", Phone.text());
		Phone.press("SELECT", 4);

		Phone.choose(1);
		Phone.waitFor(11);
		// The name is listed lower-cased, and download("Big Boss") below still finds it.
		assertArrayEquals(new String[] { "Type a name", "big boss" }, (String[]) Phone.get("GameMenuCanvas", "galleryNames"));
		Phone.choose(1);
		Phone.waitFor(1);
		assertArrayEquals(picture, (byte[]) Phone.get("GameData", "imageData"));
		Phone.press("SELECT", 34);
		Phone.press("SOFT1", 4);

		assertEquals(1, download("Big Boss"));
		assertArrayEquals(picture, (byte[]) Phone.get("GameData", "imageData"));
	}

	@Test
	public void aTakenAnUnknownAndABadNameEndOnTheirErrors() throws Exception {
		startWithServer();
		assertEquals(9, upload("Boss"));
		Phone.press("SELECT", 4);
		// The two names differ only in case, yet the second is taken.
		assertEquals(19, upload("boss"));
		assertEquals("The name boss is taken.", Phone.text());
		Phone.press("SELECT");
		// Back from the name box returns to the menu.
		Phone.type("", "cmdBack");
		Phone.waitFor(4);
		assertEquals(21, download("Nobody"));
		assertEquals("There is no picture called Nobody.", Phone.text());
		Phone.press("SELECT", 4);
		// A name with ! ends on screen 17.
		assertEquals(17, download("Boss!"));
	}

	@Test
	public void theBestScoreIsPostedAndTheRankingShownWithTheKeptId() throws Exception {
		startWithServer();
		// One local best: the name at offset 69 and the score at 445, the first row of the table.
		Phone.call("GameData", "writeStringAt", "Ann", 69);
		Phone.call("GameData", "writeIntAt", 300, 445);
		Phone.choose(2);
		Phone.choose(1);
		Phone.waitFor(27);
		assertArrayEquals(new String[] { "Ann" }, (String[]) Phone.get("GameMenuCanvas", "scoreNames"));
		assertArrayEquals(new String[] { "300" }, (String[]) Phone.get("GameMenuCanvas", "scoreValues"));
		assertEquals(0, Phone.number("GameMenuCanvas", "rankSel"));
		// The id the server gave, 1, is kept as an int at offset 18.
		assertEquals(1, Phone.call("GameData", "readIntAt", 18));
		Phone.press("SELECT", 4);

		// the same player, with the id kept, posts a better score
		Phone.call("GameData", "writeIntAt", 500, 445);
		Phone.choose(1);
		Phone.waitFor(27);
		// The kept id posts as the same player, so the ranking still has one row, now at 500.
		assertArrayEquals(new String[] { "500" }, (String[]) Phone.get("GameMenuCanvas", "scoreValues"));
		assertEquals(1, Phone.call("GameData", "readIntAt", 18));
	}

	@Test
	public void loadingIsCancelledAndNoServerIsANetworkError() throws Exception {
		// The socket is bound but never accepts, so the load waits on screen 10 until SOFT1
		// cancels it.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			startAt(silent.getLocalPort());
			Phone.choose(1);
			Phone.choose(1);
			Phone.waitFor(10);
			Phone.press("SOFT1", 4);
		}
		Thread.sleep(500);
		// Closing the socket after the cancel must not move the game off the menu.
		assertEquals(4, Phone.screen());

		int closed;
		try (ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			// The port is closed again at once, so connecting to it fails and screen 20 shows a
			// network error.
			closed = socket.getLocalPort();
		}
		startAt(closed);
		Phone.choose(1);
		Phone.choose(1);
		Phone.waitFor(20);
		assertTrue(Phone.text().startsWith("Network error"));
	}
}
