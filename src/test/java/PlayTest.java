/*
 * Plays whole games by watching GameBoard's cursor. Each shot waits for the horizontal sweep to
 * pass a target column and presses SELECT, then does the same for the vertical sweep, and the
 * points, score and shots left are checked after each shot. Once 15 shots are spent, the tests
 * check the high-score screens: insertion into a full local table, the name box, and the offer to
 * post a best score. They also check that a game left from the in-game menu records nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	static int board(String field) throws Exception {
		return Phone.number("GameBoard", field);
	}

	/** Opens Play and the mode's entry, from the main menu. */
	static void open(int mode) throws Exception {
		Phone.press("SOFT2", 4);
		Phone.choose(0);
		// Mode 3 is the first entry of the play page and mode 2 the second; the mode is also the
		// screen the game opens on.
		Phone.choose(mode == 3 ? 0 : 1);
		Phone.waitFor(mode);
	}

	/**
	 * Plays a whole game: the first shot stops the cursor on the target, the others a cell right of it and a
	 * cell below. Each shot's points must follow from where the cursor stopped; returns the final score.
	 */
	static int play() throws Exception {
		int total = 0;
		int used = 0;
		// A negative phase means the game is still running.
		for (int shot = 0; board("phase") < 0; shot++) {
			// Direction 0 with no message showing is the start of a shot's horizontal sweep.
			Phone.until(() -> board("direction") == 0 && board("messageTimer") == 0);
			int cell = board("cellSize");
			int centerX = board("centerX");
			int centerY = board("centerY");
			int off = shot == 0 ? 0 : cell;
			// SELECT lands at or just past the target, since the cursor keeps moving until the key
			// is taken.
			Phone.until(() -> board("cursorX") >= centerX + off);
			Phone.press("SELECT");
			Phone.until(() -> board("direction") == 1);
			Phone.until(() -> board("cursorY") >= centerY + off);
			Phone.press("SELECT");
			Phone.until(() -> board("messageTimer") > 20 && Phone.get("GameBoard", "messageText") != null);
			// Points halve for each cell of distance, counted along x plus y: a hit on the centre
			// gives 100 >> 0 = 100, and a cell right and a cell below gives 100 >> 2 = 25.
			int points = 100 >> (Math.abs(board("messageX") - centerX) + Math.abs(board("messageY") - centerY)) / cell;
			assertEquals(Integer.toString(points), Phone.get("GameBoard", "messageText"));
			total += points;
			// A 100-point hit costs no shot, so the loop can run more than 15 times.
			if (points != 100) {
				used++;
			}
			assertEquals(total, board("score"));
			assertEquals(15 - used, board("shotsLeft"));
		}
		assertEquals(15, used);
		return total;
	}

	@Test
	public void aWholeShootGameEndsInANewHighScoreInItsPlace() throws Exception {
		Phone.start("memory");
		open(3);
		int score = play();
		// three better scores and five worse ones in the local table
		for (int row = 0; row < 8; row++) {
			// Rows of the local table: names start at offset 69, 47 bytes apart, and scores start
			// at 445, 4 bytes apart; the scores are score+300, +200 and +100, then score-1 down to
			// score-5.
			Phone.call("GameData", "writeStringAt", "R" + row, 69 + row * 47);
			Phone.call("GameData", "writeIntAt", row < 3 ? score + 300 - 100 * row : score + 2 - row, 445 + row * 4);
		}
		Phone.waitFor(26);
		assertTrue(Phone.text().contains("number 4 with " + score + " points"));
		Phone.press("SELECT");
		// A name of spaces is refused: the box stays on screen 13 and the game stays paused.
		Phone.type("  ", "cmdOk");
		Thread.sleep(300);
		assertEquals(13, Phone.screen());
		assertEquals(false, Phone.get("MainCanvas", "running"));
		Phone.type(" Ann ", "cmdOk");
		Phone.waitFor(28);
		assertEquals(3, Phone.number("GameMenuCanvas", "rankSel"));
		// Ann is trimmed and goes in at index 3, pushing R7 with score-5 out of the eight rows.
		assertArrayEquals(new String[] { "R0", "R1", "R2", "Ann", "R3", "R4", "R5", "R6" },
				(String[]) Phone.get("GameMenuCanvas", "scoreNames"));
		assertArrayEquals(new String[] { "" + (score + 300), "" + (score + 200), "" + (score + 100), "" + score,
				"" + (score - 1), "" + (score - 2), "" + (score - 3), "" + (score - 4) },
				(String[]) Phone.get("GameMenuCanvas", "scoreValues"));
		Phone.press("SELECT", 4);
	}

	@Test
	public void aWholeThrowGameGivesANewBestThatOffersToPostIt() throws Exception {
		Phone.start("memory");
		open(2);
		int score = play();
		Phone.waitFor(26);
		assertTrue(Phone.text().contains("number 1 with " + score + " points"));
		Phone.press("SELECT");
		Phone.type("Bob", "cmdOk");
		Phone.waitFor(28);
		assertArrayEquals(new String[] { "Bob" }, (String[]) Phone.get("GameMenuCanvas", "scoreNames"));
		// With a new best, SELECT goes to screen 32 to offer posting it, and SOFT1 declines.
		Phone.press("SELECT", 32);
		assertTrue(Phone.text().contains("best score of " + score + " points"));
		Phone.press("SOFT1", 4);
	}

	@Test
	public void theInGameMenuExitsToTheMenuWhereNoScoresAreYet() throws Exception {
		Phone.start("memory");
		open(3);
		Phone.press("SOFT1");
		assertEquals(0, board("menuPage"));
		for (int i = 0; i < 3; i++) {
			Phone.press("DOWN");
		}
		Phone.press("SELECT");
		assertEquals(1, board("menuPage"));
		Phone.press("SELECT", 4);
		Phone.choose(2);
		Phone.choose(0);
		Phone.waitFor(28);
		// The game that was left is not recorded, so the local table on screen 28 is empty.
		assertEquals(0, ((String[]) Phone.get("GameMenuCanvas", "scoreNames")).length);
	}
}
