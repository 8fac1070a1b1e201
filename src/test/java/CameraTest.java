/*
 * Drives the picture part of the game through the headless phone. picture() writes a gradient PNG
 * to a temp file, and takePhoto() points the camera.picture property at it and shoots from the
 * menu. The tests then read the game's static fields to check the fitted zoom, zoom steps, panning
 * and the record it keeps. The property is read when the snapshot is taken, so it must be set
 * before SOFT2 is pressed. The second test covers the two error screens: no file, and a file that
 * is not an image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CameraTest {
	/**
	 * Picture of the given size in a temp file that is deleted when the JVM exits; returns its
	 * path for camera.picture.
	 */
	static String picture(int width, int height) throws Exception {
		File file = File.createTempFile("boss", ".png");
		file.deleteOnExit();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// dark to light from left to right, so that a view moved sideways differs
		Graphics2D graphics = image.createGraphics();
		graphics.setPaint(new GradientPaint(0, 0, Color.BLACK, width, 0, Color.WHITE));
		graphics.fillRect(0, 0, width, height);
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	static int data(String field) throws Exception {
		return Phone.number("GameData", field);
	}

	static void assertPicture(int width, int height) throws Exception {
		Image image = (Image) Phone.get("GameData", "loadedImage");
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	/** Takes a photo from the picture page of the menu; returns the screen it ends on. */
	static int takePhoto(String file) throws Exception {
		// A null clears the property so that a path from an earlier test cannot reach this photo,
		// and the camera then has no picture.
		if (file == null) {
			System.clearProperty("camera.picture");
		} else {
			System.setProperty("camera.picture", file);
		}
		Phone.choose(0);
		Phone.waitFor(30);
		Phone.press("SOFT2");
		// Screen 30 is the camera view; the result is whichever screen the snapshot leads to, 1 on
		// success.
		Phone.until(() -> Phone.screen() != 30);
		return Phone.screen();
	}

	@Test
	public void aPhotoIsAdjustedAndKeptOrLeft() throws Exception {
		String kept = picture(200, 150);
		Phone.start("file");
		Phone.press("SOFT2", 4);
		Phone.choose(1);
		assertEquals(1, takePhoto(kept));
		Phone.waitFor(1);
		assertPicture(200, 150);
		// Zoom in percent that fits the picture with a 12-pixel margin on both axes; with a screen
		// 132 wide, (132 - 12) * 100 / 200 gives 60 for the width.
		int fitted = Math.min((data("viewHeight") - 12) * 100 / 150, (data("screenWidth") - 12) * 100 / 200);
		assertEquals(fitted, data("zoomPercent"));
		Phone.press("1");
		// Key 1 rounds to the nearest ten and steps up ten: 57 becomes (62 / 10) * 10 + 10 = 70.
		assertEquals((fitted + 5) / 10 * 10 + 10, data("zoomPercent"));
		int x = data("viewX") + data("offsetX");
		int y = data("viewY") + data("offsetY");
		Image view = (Image) Phone.get("GameData", "bufferImage");
		int width = data("screenWidth");
		int[] before = new int[width];
		int[] after = new int[width];
		view.getRGB(before, 0, width, 0, 0, width, 1);
		Phone.press("RIGHT");
		// the whole view moves by a column, also the first time after a zoom
		view.getRGB(after, 0, width, 0, 0, width, 1);
		// After RIGHT the top row is the old row shifted one pixel to the right, so its first
		// width - 1 pixels reappear from index 1.
		assertArrayEquals(Arrays.copyOf(before, width - 1), Arrays.copyOfRange(after, 1, width));
		Phone.press("DOWN");
		// Each of RIGHT and DOWN lowers the view position plus offset by one on its axis.
		x--;
		y--;
		assertEquals(x, data("viewX") + data("offsetX"));
		assertEquals(y, data("viewY") + data("offsetY"));
		int zoom = data("zoomPercent");
		Phone.press("SELECT", 34);
		Phone.press("SOFT2", 4);
		// SELECT keeps the photo: the saved image is the file's bytes unchanged, and the record
		// holds zoom, x and y as ints at offsets 2, 6 and 10.
		assertArrayEquals(Files.readAllBytes(new File(kept).toPath()), (byte[]) Phone.call("GameData", "loadSavedImage"));
		assertEquals(zoom, Phone.call("GameData", "readIntAt", 2));
		assertEquals(x, Phone.call("GameData", "readIntAt", 6));
		assertEquals(y, Phone.call("GameData", "readIntAt", 10));

		assertEquals(1, takePhoto(picture(100, 80)));
		Phone.waitFor(1);
		assertPicture(100, 80);
		Phone.press("SELECT", 34);
		// SOFT1 leaves the new 100x80 photo, and the kept 200x150 one comes back with its zoom.
		Phone.press("SOFT1", 4);
		assertPicture(200, 150);
		assertEquals(zoom, data("zoomPercent"));

		// the kept picture is the one played on, also after a restart
		Phone.start("file");
		Phone.press("SOFT2", 4);
		Phone.choose(0);
		Phone.choose(0);
		Phone.waitFor(3);
		assertPicture(200, 150);
		assertEquals(zoom, data("zoomPercent"));
	}

	@Test
	public void noSnapshotAndAnUnreadablePictureEndOnTheirErrors() throws Exception {
		Phone.start("memory");
		Phone.press("SOFT2", 4);
		Phone.choose(1);
		// Without camera.picture the snapshot fails and the game ends on screen 24.
		assertEquals(24, takePhoto(null));
		Phone.press("SELECT", 4);
		File text = File.createTempFile("boss", ".txt");
		text.deleteOnExit();
		Files.write(text.toPath(), "no picture".getBytes());
		// A file that is not an image ends on screen 22, with a 120x140 image loaded.
		assertEquals(22, takePhoto(text.getPath()));
		assertPicture(120, 140);
	}
}
