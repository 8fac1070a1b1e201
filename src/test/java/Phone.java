import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The built MIDlet in MicroEmulator's headless phone, with the Siemens key codes of stubs/. */
public class Phone {
	public static ClassLoader game;

	/** Starts target/killboss.jad, each "Key: value" in properties replacing the JAD's own. */
	public static void start(String rms, String... properties) throws Exception {
		// A game still running from an earlier test is destroyed, so that stop sees its thread
		// end.
		if (game != null && !(Boolean) get("Application", "destroyed")) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		stop();
		List<String> jad = new ArrayList<String>();
		for (String line : Files.readAllLines(new File("target/killboss.jad").toPath())) {
			// The key keeps its colon, so a property for MIDlet-Name-X does not replace the
			// MIDlet-Name line.
			String key = line.substring(0, line.indexOf(':') + 1);
			for (String property : properties) {
				if (property.startsWith(key)) {
					line = property;
				}
			}
			// The temporary JAD lives elsewhere, so the jar is named by its absolute URI.
			jad.add(line.replace("killboss.jar", new File("target/killboss.jar").toURI().toString()));
		}
		File file = File.createTempFile("killboss", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad);
		Headless.main(new String[] { "--rms", rms, "--device", "org/microemu/device/default/siemens.xml",
				file.getPath() });
		// Every get, number and call reflects on static members through this loader.
		game = MIDletResourceLoader.classLoader;
		waitFor(0);
	}

	/** Waits until the game has closed. */
	public static void stop() throws Exception {
		// its thread ends after it has told the phone
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("MIDletThread")));
	}

	public static Object get(String className, String field) throws Exception {
		// Static fields only: the null target fails on instance fields.
		return game.loadClass(className).getField(field).get(null);
	}

	public static int number(String className, String field) throws Exception {
		return (Integer) get(className, field);
	}

	/** Calls a static method of the game. */
	public static Object call(String className, String method, Object... arguments) throws Exception {
		for (java.lang.reflect.Method m : game.loadClass(className).getMethods()) {
			// Methods match by name and argument count only. Boxed Integer arguments unbox for int
			// parameters.
			if (m.getName().equals(method) && m.getParameterCount() == arguments.length) {
				return m.invoke(null, arguments);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	public static void until(Check check) throws Exception {
		// Gives up after 30 s and names the screen it got stuck on.
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out on screen " + get("GameData", "currentScreen"));
			}
			Thread.sleep(2);
		}
	}

	public static int screen() throws Exception {
		return number("GameData", "currentScreen");
	}

	/** The text on a text screen. */
	public static String text() throws Exception {
		return String.join(" ", (String[]) get("GameMenuCanvas", "wrappedLines"));
	}

	/** Waits until the game shows the screen and is ready for keys. */
	public static void waitFor(int screen) throws Exception {
		until(() -> screen() == screen && number("GameData", "nextScreen") < 0 && number("GameData", "frameTime") >= 2);
	}

	/** Presses and releases a key by its name in the device file: SOFT1, SOFT2, UP, SELECT, 1 ... */
	public static void press(String name) throws Exception {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				input.buttonPressed((J2SEButton) button, '\0');
				input.buttonReleased((J2SEButton) button, '\0');
				// the game takes a key once a frame
				long end = System.currentTimeMillis() + 300;
				while (number("GameData", "actionKey") == 0 && System.currentTimeMillis() < end) {
					Thread.sleep(5);
				}
				// The key counts as handled only once actionKey is back to 0.
				until(() -> number("GameData", "actionKey") == 0);
				return;
			}
		}
		fail("no key " + name);
	}

	public static void press(String name, int screen) throws Exception {
		press(name);
		waitFor(screen);
	}

	/** Goes back to the main page of the menu. */
	public static void mainMenu() throws Exception {
		waitFor(4);
		while (number("GameMenuCanvas", "menuPage") != 0) {
			press("SOFT1");
		}
	}

	/** Moves down the menu or the gallery list to an entry and selects it. */
	public static void choose(int entry) throws Exception {
		int screen = screen();
		// On screen 11 the gallery list has its own selection.
		while (number("GameMenuCanvas", screen == 11 ? "gallerySel" : "menuSel") != entry) {
			press("DOWN");
		}
		press("SELECT");
		// Waits until the selection has either left the screen or finished its pressed look.
		until(() -> screen() != screen || number("GameMenuCanvas", "pressState") == 0);
	}

	/** Types into the name box on the display and chooses one of its commands. */
	public static void type(String text, String command) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		until(() -> display.getCurrent() instanceof TextBox);
		// as a person would, type after the game's frame that opened the box has ended (up to 300 ms)
		Thread.sleep(400);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		display.commandAction((Command) get("GameData", command), (Displayable) box);
	}
}
