import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, presses its keys, and
 * reads the state of its classes, which live in the MIDlet's own class loader.
 */
abstract class Emulator {
	// Keypad digits: GameCanvas maps them to the same game actions on every device.
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', STAR = '*', SOFT1 = -6;

	static MIDlet midlet;

	static synchronized void start() throws Exception {
		if (midlet != null)
			return;
		Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader", "relaxed",
				"--appclasspath", new File("target/classes").getAbsolutePath(), "Joymaster" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Joymaster"));
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(() -> "New game".equals(screen()));
	}

	static Class<?> type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** A field of an object, or a static field of a class. */
	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	static Object call(Object target, String name) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	static Object current() throws Exception {
		return get(type("ui.tilemap.Game"), "current");
	}

	/** "game" for a round, "form" for a Form view, else the first text of the view's first child. */
	static String screen() throws Exception {
		Object game = current();
		if (game == null)
			return null;
		if (game.getClass().getName().equals("GameScreen"))
			return "game";
		if (!game.getClass().getName().equals("ui.tilemap.MenuScreen"))
			return game.getClass().getName();
		Object view = get(game, "view");
		if ((num(view, "flags") & 0x8000) != 0)
			return "form";
		String[] texts = (String[]) get(child(view, 0), "texts");
		return texts == null ? "" : texts[0];
	}

	static Object child(Object widget, int index) throws Exception {
		return ((java.util.Vector<?>) get(widget, "children")).elementAt(index);
	}

	/** A record of the game's store "jms", as a stream. */
	static DataInputStream record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("jms", false);
		try {
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		} finally {
			store.closeRecordStore();
		}
	}

	static void seed(long seed) throws Exception {
		set(type("ui.tilemap.Game"), "random", new Random(seed));
	}

	/** Presses and releases a key, and waits until the screen that had it has taken it. */
	static void press(int key) throws Exception {
		final Object game = current();
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		long end = System.currentTimeMillis() + 500;
		while (current() == game && num(game, "keyCode") == 0 && System.currentTimeMillis() < end)
			Thread.sleep(2);
		waitFor(() -> current() != game || num(game, "keyCode") == 0);
		display.keyReleased(key);
	}

	/** Moves the main menu's selection down to an entry. */
	static void select(int item) throws Exception {
		while (num(current(), "selected") != item)
			press(DOWN);
	}

	/** Opens a main menu entry. */
	static void menu(int item) throws Exception {
		select(item);
		press(FIRE);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 20000);
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting; screen: " + screen());
			Thread.sleep(5);
		}
	}

}
