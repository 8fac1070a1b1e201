/*
 * Serves as the base class for screens, which override onEnter, onUpdate and onPaint, and holds
 * the static state they share. That state covers layout sizes, the viewport, key state, a save
 * buffer kept in a record store, localized texts, sprite frames with an image cache, the loaded
 * picture and MIDI music. initGame must run before anything else: it allocates and fills saveData,
 * loads the texts that the soft-key commands take as labels, reads the frame table and loads the
 * music. A screen asks for a switch by setting nextScreen, which MainCanvas acts on after the
 * update.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameData {
	public static MainCanvas canvas;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set once in MainCanvas.paintScreen to the height left for the picture view below
	 * screenHeight.
	 */
	public static int viewHeight;
	public static Image loadedImage;
	public static Image bufferImage;
	public static boolean needsRedraw;
	public static Graphics bufferGraphics;
	public static int viewX;
	public static int viewY;
	/**
	 * viewX + offsetX and viewY + offsetY are what saveState stores as the view position.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Scale of loadedImage in percent, kept as an int at save offset 2.
	 */
	public static int zoomPercent;
	public static Image scrollImage;
	public static Graphics scrollGraphics;
	/**
	 * pressedKey stays set until the key is released, while actionKey is cleared after every
	 * update, so a screen sees each press in actionKey once.
	 */
	public static int pressedKey;
	public static int actionKey;
	public static Font defaultFont = Font.getDefaultFont();
	public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static int fontHeight = GameData.defaultFont.getHeight();
	public static Random random = new Random();
	public static int currentScreen;
	/**
	 * -1 means stay on the current screen; any value >= 0 makes MainCanvas switch on the same
	 * frame.
	 */
	public static int nextScreen;
	/**
	 * 477 bytes. As used here: byte 0 non-zero mutes music, byte 1 non-zero turns off vibration,
	 * and ints sit at offsets 2 (zoom), 6 and 10 (view position) and 18 (user id).
	 */
	public static byte[] saveData;
	/**
	 * Counts updates since the current screen was entered, and doubles as the age stamp of cache
	 * entries.
	 */
	public static int frameTime;
	public static Command cmdOk;
	public static Command cmdDone;
	public static Command cmdCapture;
	public static Command cmdSelect;
	public static Command cmdSkip;
	public static Command cmdBack;
	public static Command cmdYes;
	public static Command cmdNo;
	public static Command cmdCancel;
	public static Command cmdMenu;
	public static Command cmdExit;
	/**
	 * Index 0 is drawn right-aligned at the right edge of the bottom bar, index 1 at the left.
	 */
	public static Command[] softKeys;
	public static String[] strings = new String[55];
	public static String serverUrl;
	public static String leaderboardUrl;
	/**
	 * One row per frame id: column 0 is an image id, column 1 is the frame's row in that sheet's
	 * table, or -1 to draw the whole image.
	 */
	public static int[][] frameInfo;
	/**
	 * Per sheet id, rows of four unsigned bytes: x and y of the frame inside the sheet image, then
	 * its width and height.
	 */
	private static int[][][] frameData;
	/**
	 * Twenty slots; imageCacheKeys holds each slot's image id and imageCacheAge the frameTime of
	 * its last use.
	 */
	private static Image[] imageCache;
	private static int[] imageCacheKeys;
	private static int[] imageCacheAge;
	/**
	 * Bytes of a picture that has been decoded but not yet stored; saveState stores it and
	 * restoreImage drops it.
	 */
	public static byte[] imageData;
	private static byte[][] midiData;
	private static int playingTrack = -1;
	public static Player player;

	public GameData() {
		super();
	}

	public void onUpdate() {
	}

	public void onPaint(Graphics graphics) {
	}

	public void onEnter() {
	}

	/**
	 * Keeps the cached images but sets every slot's age to -1; MainCanvas calls this on the old
	 * screen before switching.
	 */
	public final void clearImageAge() {
		if (imageCacheAge != null) {
			for (int i = 0; i < imageCacheAge.length; ++i) {
				imageCacheAge[i] = -1;
			}
		}
	}

	public static final void vibrate() {
		// Vibrates for 200 ms only while byte 1 is zero; devices that cannot vibrate throw, and
		// that is ignored.
		if (saveData[1] == 0) {
			try {
				Display.getDisplay(Application.instance).vibrate(200);
			} catch (Throwable e) {
			}
		}
	}

	public static final void setSoftKeys(Command right, Command left) {
		if (softKeys == null) {
			softKeys = new Command[2];
		}

		softKeys[0] = right;
		softKeys[1] = left;
	}

	/**
	 * URL properties fall back to a built-in host when missing or empty. A failing loadStrings is
	 * swallowed, leaving the strings array with whatever it held.
	 */
	public static final void initGame() {
		serverUrl = Application.instance.getAppProperty("Server-URL");
		if ((serverUrl == null) || (serverUrl.length() == 0)) {
			serverUrl = "www.server.example";
		}

		leaderboardUrl = Application.instance.getAppProperty("Leaderboard-URL");
		if ((leaderboardUrl == null) || (leaderboardUrl.length() == 0)) {
			leaderboardUrl = "www.server.example";
		}

		GameData.canvas = Application.game;
		// Must be allocated before readRecord, which copies into it.
		saveData = new byte[477];
		GameData.readRecord();
		try {
			loadStrings();
		} catch (Exception e) {
		}

		GameData.cmdBack = new Command(getString(0), Command.BACK, 1);
		GameData.cmdExit = new Command(getString(1), Command.BACK, 1);
		GameData.cmdMenu = new Command(getString(7), Command.BACK, 1);
		GameData.cmdNo = new Command(getString(10), Command.BACK, 1);
		GameData.cmdCancel = new Command(getString(6), Command.BACK, 1);
		GameData.cmdYes = new Command(getString(9), Command.OK, 0);
		GameData.cmdSelect = new Command(getString(2), Command.OK, 0);
		GameData.cmdCapture = new Command(getString(3), Command.OK, 0);
		GameData.cmdDone = new Command(getString(5), Command.OK, 0);
		GameData.cmdOk = new Command(getString(4), Command.OK, 0);
		GameData.cmdSkip = new Command(getString(8), Command.OK, 0);
		GameMenuCanvas.userId = GameData.readIntAt(18);
		GameData.frameInfo = GameData.loadIntTable("framesInfo.bin", 2, true);
		loadMidi();
	}

	public static final void saveData() {
		GameData.writeRecord();
	}

	/**
	 * Keeps a single record. When the store has records, the one with ID getNextRecordID() - 1,
	 * the newest, is overwritten; otherwise the first is added. Any failure is ignored, so that
	 * save is lost.
	 */
	public static final void writeRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("Kill_Boss", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(store.getNextRecordID() - 1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens without creating, so on the first run the store is missing, the exception is swallowed
	 * and saveData keeps its allocated contents. At most saveData.length bytes are copied, and a
	 * shorter record leaves the tail unchanged.
	 */
	public static final void readRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("Kill_Boss", false);
			byte[] record = store.getRecord(store.getNextRecordID() - 1);
			System.arraycopy(record, 0, saveData, 0, Math.min(saveData.length, record.length));
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the int big-endian through DataOutputStream, e.g. 300 at offset 2 becomes bytes 0, 0,
	 * 1, 44 at offsets 2 to 5.
	 */
	public static final void writeIntAt(int value, int offset) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new DataOutputStream(out).writeInt(value);
			byte[] bytes = out.toByteArray();
			System.arraycopy(bytes, 0, saveData, offset, Math.min(bytes.length, 4));
		} catch (Exception e) {
		}
	}

	/**
	 * Reads back what writeIntAt stored. If fewer than 4 bytes remain from offset, readInt throws
	 * EOFException and 0 is returned.
	 */
	public static final int readIntAt(int offset) {
		int value;
		try {
			value = new DataInputStream(new ByteArrayInputStream(saveData, offset, 4)).readInt();
		} catch (Exception e) {
			value = 0;
		}

		return value;
	}

	/**
	 * The slot is 47 bytes: writeUTF's 2-byte length prefix plus encoded text. A longer encoding
	 * is cut at 47 bytes, and readStringAt then cannot read it and returns "".
	 */
	public static final void writeStringAt(String value, int offset) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new DataOutputStream(out).writeUTF(value);
			byte[] bytes = out.toByteArray();
			System.arraycopy(bytes, 0, saveData, offset, Math.min(bytes.length, 47));
		} catch (Exception e) {
		}
	}

	public static final String readStringAt(int offset) {
		String value;
		try {
			value = new DataInputStream(new ByteArrayInputStream(saveData, offset, 47)).readUTF();
		} catch (Exception e) {
			value = "";
		}

		return value;
	}

	/**
	 * Tries the Force-Locale property, first as given and then by its first two characters. Next
	 * it tries the device's microedition.locale the same way, then /en.lng. For "de-DE" the
	 * lookups are /de-DE.lng, then /de.lng.
	 */
	public static final void loadStrings() throws IOException {
		InputStream stream = null;
		String locale = Application.instance.getAppProperty("Force-Locale");
		if (locale != null) {
			stream = strings.getClass().getResourceAsStream("/" + locale + ".lng");
		}

		if ((locale != null) && (stream == null)) {
			stream = strings.getClass().getResourceAsStream("/" + locale.substring(0, 2) + ".lng");
		}

		if (stream == null) {
			locale = System.getProperty("microedition.locale");
		}

		if ((locale != null) && (stream == null)) {
			stream = strings.getClass().getResourceAsStream("/" + locale + ".lng");
		}

		if ((locale != null) && (stream == null)) {
			stream = strings.getClass().getResourceAsStream("/" + locale.substring(0, 2) + ".lng");
		}

		if (stream == null) {
			stream = strings.getClass().getResourceAsStream("/en.lng");
		}

		// the file holds all texts joined, followed by one length char per text
		DataInputStream in = new DataInputStream(stream);
		String text = null;
		String lengths = null;
		try {
			text = in.readUTF();
			lengths = in.readUTF();
		} finally {
			in.close();
		}

		int count;
		// Exactly 55 entries are required. Otherwise the exception is thrown before any entry is
		// assigned.
		if ((count = lengths.length()) != 55) {
			throw new IOException("Wrong string count: " + count);
		}

		int offset = 0;
		for (int i = 0; i < 55; ++i) {
			// Each char of lengths is the length of the next text, e.g. text "YesNo" with lengths
			// 3 and 2 gives "Yes" and "No".
			int length = lengths.charAt(i) & 65535;
			strings[i] = text.substring(offset, offset + length);
			offset += length;
		}
	}

	/**
	 * Returns null for an index outside the array.
	 */
	public static final String getString(int index) {
		String value;
		if ((index < 0) || (strings == null) || (index >= strings.length)) {
			value = null;
		} else {
			value = strings[index];
		}

		return value;
	}

	/**
	 * Char 47 is '/', so the name is looked up from the root of the JAR. The stream is read in 1
	 * KB chunks until read returns -1 at its end. A missing resource gives a null stream, whose
	 * exception is caught, and null is returned.
	 */
	public static final byte[] readResource(String name) {
		byte[] data;
		if (name.charAt(0) != 47) {
			name = new StringBuffer().append('/').append(name).toString();
		}

		try {
			InputStream stream = Application.instance.getClass().getResourceAsStream(name);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read = 1;
			while (read > 0) {
				if ((read = stream.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}

			data = out.toByteArray();
		} catch (Exception e) {
			data = null;
		}

		return data;
	}

	/**
	 * Returns a value in 0 to bound - 1, or bound itself when it is zero or negative.
	 */
	public static final int randomInt(int bound) {
		int value;
		if (bound <= 0) {
			value = bound;
		} else {
			value = Math.abs(random.nextInt()) % bound;
		}

		return value;
	}

	/**
	 * Loads the table "<sheet>.bin" once per sheet and keeps it. The array grows to sheet + 1
	 * while keeping earlier entries, e.g. from length 3 to 6 when sheet 5 is requested.
	 */
	public static final void loadFrameData(int sheet) {
		if ((frameData != null) && (frameData.length > sheet) && (frameData[sheet] != null)) {
			return;
		}

		if (frameData == null) {
			frameData = new int[sheet + 1][][];
		} else if (frameData.length <= sheet) {
			int[][][] old = frameData;
			frameData = new int[sheet + 1][][];
			System.arraycopy(old, 0, frameData, 0, old.length);
		}

		frameData[sheet] = GameData.loadIntTable(new StringBuffer().append(Integer.toString(sheet)).append(".bin")
				.toString(), 4, false);
	}

	/**
	 * A sheet frame is drawn by clipping to the frame's width and height at (x, y) and drawing the
	 * whole sheet shifted by the frame's offset, so only the frame shows. Anchors are applied by
	 * hand because the image drawn is the sheet. For example, a 20-wide frame anchored HCENTER at
	 * x = 50 starts at 40.
	 */
	public static final void drawFrame(Graphics graphics, int frame, int x, int y, int anchor) {
		if (frameInfo[frame][1] == -1) {
			graphics.drawImage(GameData.getImage(frameInfo[frame][0]), x, y, anchor);
		} else {
			int sheet = frameInfo[frame][0];
			int index = frameInfo[frame][1];
			GameData.loadFrameData(sheet);
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= frameData[sheet][index][2];
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= frameData[sheet][index][2] / 2;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= frameData[sheet][index][3];
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= frameData[sheet][index][3] / 2;
			}

			// clipRect intersects with the current clip, so the frame never draws outside it; the
			// saved clip is restored afterwards.
			graphics.clipRect(x, y, frameData[sheet][index][2], frameData[sheet][index][3]);
			graphics.drawImage(GameData.getImage(sheet), x - frameData[sheet][index][0], y - frameData[sheet][index][1],
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Takes the height from column 3 of the sheet table, or from the image itself for whole-image
	 * frames.
	 */
	public static final int getFrameHeight(int frame) {
		int height;
		if (frameInfo[frame][1] == -1) {
			height = GameData.getImage(frameInfo[frame][0]).getHeight();
		} else {
			GameData.loadFrameData(frameInfo[frame][0]);
			height = frameData[frameInfo[frame][0]][frameInfo[frame][1]][3];
		}

		return height;
	}

	/**
	 * Takes the width from column 2 of the sheet table, or from the image itself for whole-image
	 * frames.
	 */
	public static final int getFrameWidth(int frame) {
		int width;
		if (frameInfo[frame][1] == -1) {
			width = GameData.getImage(frameInfo[frame][0]).getWidth();
		} else {
			GameData.loadFrameData(frameInfo[frame][0]);
			width = frameData[frameInfo[frame][0]][frameInfo[frame][1]][2];
		}

		return width;
	}

	/**
	 * Splits the resource into rows of columns bytes and drops trailing bytes, e.g. 7 bytes in 2
	 * columns give 3 rows. With signed false a byte of -1 becomes 255. A missing resource makes
	 * bytes null, and the access throws to the caller.
	 */
	public static final int[][] loadIntTable(String name, int columns, boolean signed) {
		byte[] bytes = GameData.readResource(name);
		int[][] table = new int[bytes.length / columns][columns];
		for (int row = 0; row < table.length; ++row) {
			table[row] = new int[columns];
			for (int column = 0; column < columns; ++column) {
				if ((!signed) && (bytes[(row * columns) + column] < 0)) {
					table[row][column] = bytes[(row * columns) + column] + 256;
				} else {
					table[row][column] = bytes[(row * columns) + column];
				}
			}
		}

		return table;
	}

	/**
	 * A hit refreshes the slot's age and returns it. On a miss the image "/<id>.png" goes into the
	 * first empty slot.
	 */
	public static final Image getImage(int id) {
		if (imageCache == null) {
			imageCache = new Image[20];
			imageCacheKeys = new int[20];
			imageCacheAge = new int[20];
		}

		int slot = -1;
		for (int i = 0; i < 20; ++i) {
			if ((imageCacheKeys[i] == id) && (imageCache[i] != null)) {
				imageCacheAge[i] = frameTime;
				return imageCache[i];
			}

			if ((slot < 0) && (imageCache[i] == null)) {
				slot = i;
			}
		}

		if (slot >= 0) {
			try {
				imageCache[slot] = Image.createImage("/" + id + ".png");
			} catch (Throwable e) {
			}
		}

		// Runs when there was no empty slot, fewer than 20000 bytes are free, or the load failed.
		// The steps try to make room and load again.
		if ((slot < 0) || (Runtime.getRuntime().freeMemory() < 20000) || (imageCache[slot] == null)) {
			System.gc();
			Thread.yield();
			if (slot < 0) {
				// no free slot: reuse one of the cached ones
				for (int i = 0; i < 20; ++i) {
					// Chooses the slot with the highest age value.
					if ((slot < 0) || (imageCacheAge[slot] < imageCacheAge[i])) {
						slot = i;
					}
				}

				imageCache[slot] = null;
				System.gc();
				Thread.yield();
			}

			if (imageCache[slot] == null) {
				try {
					imageCache[slot] = Image.createImage("/" + id + ".png");
				} catch (Throwable e) {
				}
			}

			int victim = 0;
			// Frees other slots, highest age first, and retries the load until memory is above
			// 20000 bytes with the image loaded, or no other slot holds an image. The result can
			// still be null.
			while ((victim >= 0) && ((Runtime.getRuntime().freeMemory() < 20000) || (imageCache[slot] == null))) {
				victim = -1;
				for (int i = 0; i < 20; ++i) {
					if ((i != slot) && (imageCache[i] != null) && ((victim < 0) || (imageCacheAge[victim] < imageCacheAge[i]))) {
						victim = i;
					}
				}

				if (victim >= 0) {
					imageCache[victim] = null;
				}

				System.gc();
				Thread.yield();
				if (imageCache[slot] == null) {
					try {
						imageCache[slot] = Image.createImage("/" + id + ".png");
					} catch (Throwable e) {
					}
				}
			}
		}

		imageCacheKeys[slot] = id;
		imageCacheAge[slot] = frameTime;
		return imageCache[slot];
	}

	/**
	 * Draws the text four times shifted by one pixel in outlineColor, then once on top in color.
	 */
	public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor,
			int color, int outlineColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Stores any pending picture bytes as the single record of their own store. It then writes
	 * zoom and view position into saveData and saves it. The next screen is 4, or 23 when storing
	 * the picture failed; if the open failed, store is null and the close error is swallowed.
	 */
	public static final void saveState() {
		int result = 4;
		if (GameData.imageData != null) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("kbImage", true);
				if (store.getNumRecords() > 0) {
					store.setRecord(store.getNextRecordID() - 1, GameData.imageData, 0, GameData.imageData.length);
				} else {
					store.addRecord(GameData.imageData, 0, GameData.imageData.length);
				}
			} catch (Exception e) {
				result = 23;
			}

			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		GameData.writeIntAt(GameData.zoomPercent, 2);
		GameData.writeIntAt(GameData.viewX + GameData.offsetX, 6);
		GameData.writeIntAt(GameData.viewY + GameData.offsetY, 10);
		GameData.saveData();
		GameBoard.sceneBuffered = false;
		GameData.nextScreen = result;
	}

	/**
	 * Drops the previous picture and runs the collector before decoding, to leave room for the new
	 * one. Success keeps the bytes for saveState and moves to screen 1. Failure reloads the stored
	 * picture through restoreImage and moves to screen 22.
	 */
	public static final void loadImageFromBytes(byte[] bytes) {
		int result = 1;
		GameData.loadedImage = null;
		System.gc();
		Thread.yield();
		try {
			Thread.sleep(10);
		} catch (Exception e) {
		}

		try {
			GameData.loadedImage = Image.createImage(bytes, 0, bytes.length);
			GameData.imageData = bytes;
		} catch (Throwable e) {
			result = 22;
		}

		if (GameData.loadedImage == null) {
			GameData.restoreImage();
		} else {
			// Fits the picture with 12 pixels to spare, e.g. a 640x480 picture in a 176-wide,
			// 200-high view gives min(18800 / 480, 16400 / 640) = min(39, 25) = 25%.
			GameData.zoomPercent = Math.min(((GameData.viewHeight - 12) * 100) / GameData.loadedImage.getHeight(),
					((GameData.screenWidth - 12) * 100) / GameData.loadedImage.getWidth());
			// Passes offsets that centre the scaled picture, e.g. (160 - 176) / 2 = -8 and (120 -
			// 200) / 2 = -40 for the case above.
			GameMenuCanvas.clampViewport(
					((((GameData.loadedImage.getWidth() * GameData.zoomPercent) / 100) - GameData.screenWidth) / 2),
					((((GameData.loadedImage.getHeight() * GameData.zoomPercent) / 100) - GameData.viewHeight) / 2));
			GameBoard.sceneBuffered = false;
			GameMenuCanvas.paintTiles(0, 0, GameData.screenWidth, GameData.viewHeight);
		}

		GameData.nextScreen = result;
	}

	/**
	 * Returns the newest record of the picture store, or null when the store cannot be read.
	 */
	public static final byte[] loadSavedImage() {
		byte[] bytes = null;
		try {
			RecordStore store = RecordStore.openRecordStore("kbImage", false);
			bytes = store.getRecord(store.getNextRecordID() - 1);
			store.closeRecordStore();
		} catch (Throwable e) {
		}

		return bytes;
	}

	public static final void restoreImage() {
		// Reloads when a picture is pending or none is loaded, so unsaved bytes are dropped in
		// favour of the stored picture. If none is stored, the image of frame 13 is used.
		if ((GameData.imageData != null) || (GameData.loadedImage == null)) {
			GameData.loadedImage = null;
			try {
				byte[] bytes;
				if ((bytes = GameData.loadSavedImage()) != null) {
					GameData.loadedImage = Image.createImage(bytes, 0, bytes.length);
				}
			} catch (Throwable e) {
				GameData.loadedImage = null;
			}

			try {
				if (GameData.loadedImage == null) {
					GameData.loadedImage = GameData.getImage(GameData.frameInfo[13][0]);
				}
			} catch (Exception e) {
			}
		}

		GameData.imageData = null;
		GameData.zoomPercent = GameData.readIntAt(2);
		// The buffers are created once and sized from the layout, so screenWidth and viewHeight
		// must already be set.
		if (GameData.bufferImage == null) {
			GameData.bufferImage = Image.createImage(GameData.screenWidth, GameData.viewHeight);
			GameData.bufferGraphics = GameData.bufferImage.getGraphics();
		}

		if (GameData.scrollImage == null) {
			GameData.scrollImage = Image.createImage(GameData.screenWidth, GameData.screenHeight);
			if (GameData.scrollImage != null) {
				GameData.scrollGraphics = GameData.scrollImage.getGraphics();
			}
		}

		// A zoom of zero or less means none was saved, so the picture is fitted and centred as in
		// loadImageFromBytes; otherwise the saved position at offsets 6 and 10 is used.
		if (GameData.zoomPercent <= 0) {
			GameData.zoomPercent = Math.min(((GameData.viewHeight - 12) * 100) / GameData.loadedImage.getHeight(),
					((GameData.screenWidth - 12) * 100) / GameData.loadedImage.getWidth());
			GameMenuCanvas.clampViewport(
					((((GameData.loadedImage.getWidth() * GameData.zoomPercent) / 100) - GameData.screenWidth) / 2),
					((((GameData.loadedImage.getHeight() * GameData.zoomPercent) / 100) - GameData.viewHeight) / 2));
		} else {
			GameMenuCanvas.clampViewport(GameData.readIntAt(6), GameData.readIntAt(10));
		}

		GameMenuCanvas.paintTiles(0, 0, GameData.screenWidth, GameData.viewHeight);
	}

	/**
	 * Reads the resources named "0" to "4"; a missing one leaves its slot null, since readResource
	 * returns null.
	 */
	public static final void loadMidi() {
		GameData.midiData = new byte[5][];
		int track = 0;
		while (track < 5) {
			try {
				GameData.midiData[track] = GameData.readResource(Integer.toString(track));
			} catch (Exception e) {
			}

			++track;
		}
	}

	public final void playMusicInstance(int trackId) {
		GameData.playMusic(trackId);
	}

	/**
	 * Only plays while byte 0 is zero. The same track reuses the current player; a different one
	 * stops the old one first. When creating the player fails, player stays null, start throws,
	 * and the catch records no track as playing.
	 */
	public static final void playMusic(int trackId) {
		if (saveData[0] == 0) {
			try {
				if ((player == null) || (playingTrack != trackId)) {
					GameData.stopCurrentMusic();
					try {
						player = Manager.createPlayer(
								new ByteArrayInputStream(GameData.midiData[trackId]), "audio/midi");
					} catch (Exception e) {
					}
				}

				player.start();
				playingTrack = trackId;
			} catch (Exception e) {
				playingTrack = -1;
			}
		}
	}

	public static final void stopCurrentMusic() {
		GameData.stopMusic(playingTrack);
	}

	/**
	 * Does nothing unless trackId is the playing one. stop, deallocate and close each have their
	 * own try, so a failure in one still runs the rest.
	 */
	public static final void stopMusic(int trackId) {
		if (trackId == playingTrack) {
			try {
				if (player != null) {
					try {
						player.stop();
					} catch (Exception e) {
					}

					try {
						player.deallocate();
					} catch (Exception e) {
					}

					try {
						player.close();
					} catch (Exception e) {
					}

					player = null;
				}

				playingTrack = -1;
			} catch (Exception e) {
				playingTrack = -1;
			}
		}
	}
}
