package game;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Starts Core.GMain from the game JAR in MicroEmulator's headless host, through the emulator's
 * MIDlet class loader, and drives it by key and pointer events as the window does.
 */
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public final MIDlet midlet;
	private final ClassLoader loader;

	private Emulator() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", System.getProperty("game.jad"), "--appclasspath", System.getProperty("game.jar"), "Core.GMain" });
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		waitFor(() -> engine() != null && field(engine(), "currentScene") != null, 5000);
	}

	/** Starts the game and waits for the main menu. */
	public static Emulator toMainMenu() throws Exception {
		Emulator emu = new Emulator();
		emu.waitForScene("TitleScreen", 15000);
		emu.key(FIRE);
		emu.waitForScene("MainMenuScreen2", 2000);
		return emu;
	}

	/** Starts the game and opens a stage (1 to 3) from Level select. */
	public static Emulator toStage(int stage) throws Exception {
		Emulator emu = toMainMenu();
		emu.key(FIRE);
		for (int i = 1; i < stage; i++) {
			emu.key(RIGHT);
			emu.frames(20);
		}
		emu.key(FIRE);
		emu.waitForScene("LevelScreen", 5000);
		emu.frames(5);
		return emu;
	}

	/** Moves the level's map cursor with the arrow keys. */
	public void moveTo(int row, int col) throws Exception {
		Object level = scene();
		while (intField(level, "cursorRow") > row) {
			key(UP);
		}
		while (intField(level, "cursorRow") < row) {
			key(DOWN);
		}
		while (intField(level, "cursorCol") > col) {
			key(LEFT);
		}
		while (intField(level, "cursorCol") < col) {
			key(RIGHT);
		}
	}

	/** Builds the tower of a build-menu entry on a tile, by keys. */
	public void build(int row, int col, int entry) throws Exception {
		moveTo(row, col);
		key(FIRE);
		for (int i = 0; i < entry / 3; i++) {
			key(DOWN);
		}
		for (int i = 0; i < entry % 3; i++) {
			key(RIGHT);
		}
		key(FIRE);
		key(FIRE);
	}

	public static Emulator start() throws Exception {
		return new Emulator();
	}

	public void stop() {
		try {
			sync();
			MIDletBridge.getMIDletAccess().destroyApp(true);
		} catch (Throwable e) {
		}
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sync();
		frames(2);
	}

	public void keys(int... keyCodes) throws Exception {
		for (int k : keyCodes) {
			key(k);
		}
	}

	public void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sync();
		frames(2);
	}

	public void drag(int x1, int y1, int x2, int y2) throws Exception {
		display().pointerPressed(x1, y1);
		sync();
		frames(3);
		display().pointerDragged((x1 + x2) / 2, (y1 + y2) / 2);
		sync();
		frames(3);
		display().pointerDragged(x2, y2);
		sync();
		frames(3);
		display().pointerReleased(x2, y2);
		sync();
		frames(2);
	}

	/** Gives the phone a screen of another size, as the emulator window's resize does. */
	public void resize(int width, int height) throws Exception {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
		display().sizeChanged();
		sync();
		frames(2);
	}

	/** Waits until the emulator's event thread has handled every event sent so far. */
	public void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(20, TimeUnit.SECONDS);
	}

	/** Waits about n frames of the game loop (43 ms each). */
	public void frames(int n) throws InterruptedException {
		Thread.sleep(45L * n);
	}

	/** Fails when the game loop thread has died. */
	public void assertRunning() {
		Thread loop = (Thread) field(midlet, "canvas.thread");
		if (loop == null || !loop.isAlive()) {
			throw new AssertionError("the game loop has stopped");
		}
	}

	public Object engine() {
		return stat("unnamed.GameEngine", "instance");
	}

	public Object scene() {
		return field(engine(), "currentScene");
	}

	public String sceneName() {
		Object s = scene();
		return s == null ? null : s.getClass().getSimpleName();
	}

	public void waitForScene(String name, long millis) throws Exception {
		waitFor(() -> name.equals(sceneName()), millis);
		// the game sets up a new scene right after making it current
		frames(2);
		if (!name.equals(sceneName())) {
			throw new AssertionError("expected scene " + name + " but was " + sceneName());
		}
	}

	public static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public Object stat(String className, String name) {
		return read(type(className), null, name);
	}

	public void setStat(String className, String name, Object value) {
		write(type(className), null, name, value);
	}

	/** Reads a field, or a dotted path of fields, of an object. */
	public static Object field(Object o, String path) {
		for (String name : path.split("\\.")) {
			o = read(o.getClass(), o, name);
		}
		return o;
	}

	public static int intField(Object o, String path) {
		return ((Number) field(o, path)).intValue();
	}

	public static void set(Object o, String name, Object value) {
		write(o.getClass(), o, name, value);
	}

	/** Calls a method of the game by name, as the game's own code would. */
	public static Object call(Object o, String name, Object... args) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static Field find(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static Object read(Class<?> c, Object o, String name) {
		try {
			return find(c, name).get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void write(Class<?> c, Object o, String name, Object value) {
		try {
			Field f = find(c, name);
			if (value instanceof Integer && f.getType() == byte.class) {
				f.setByte(o, ((Integer) value).byteValue());
			} else if (value instanceof Integer && f.getType() == short.class) {
				f.setShort(o, ((Integer) value).shortValue());
			} else {
				f.set(o, value);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
