package game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once per test JVM in MicroEmulator's Headless host and
 * reaches the game's classes, loaded by the host's MIDlet class loader, by reflection.
 */
public final class Emulator {
    /**
     * The soft key codes this host delivers to the canvas.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    private static MIDlet midlet;

    private Emulator() {
    }

    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            // 240 by 320 matches the fixed area the game draws in.
            Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "240", "320", "solreZo.main.MainMIDlet"});
            // The check is by class name because the host's loader makes the class differ from one
            // the test could name.
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                    && "solreZo.main.MainMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 20000);
            midlet = MIDletBridge.getCurrentMIDlet();
            // The intro screen existing marks the point where key presses reach the game.
            waitFor("the intro", () -> get("game.GameMain", "instance") != null
                    && get(get("game.GameMain", "instance"), "introScreen") != null, 20000);
        }
        return midlet;
    }

    /** Starts the MIDlet and keeps the host's pause, so that the frame loop stays out. */
    public static void startPaused() throws Exception {
        start();
        waitFor("the host pause", () -> (Boolean) get("solreZo.main.AppController", "paused"), 5000);
    }

    /** Starts the MIDlet, clears a host pause, says no to music and waits for level select. */
    public static MIDlet startToLevelSelect() throws Exception {
        start();
        resumeIfPaused();
        waitFor("the music prompt", () -> (Boolean) get(get(get("game.GameMain", "instance"), "introScreen"), "askingSound"), 20000);
        key(SOFT_RIGHT);
        waitFor("the game screen", () -> ((Number) get("game.GameMain", "state")).intValue() == 2, 30000);
        frames(3);
        return midlet;
    }

    /** The host hides and shows the canvas while it starts the MIDlet, which pauses the game. */
    public static void resumeIfPaused() throws Exception {
        // The pause can come some time after start. None within two seconds is taken to mean there
        // will be none.
        try {
            waitFor("a host pause", () -> (Boolean) get("solreZo.main.AppController", "paused"), 2000);
        } catch (AssertionError notPaused) {
            return;
        }
        if ((Boolean) get("solreZo.main.AppController", "paused")) {
            // The 0 key ends the pause; the wait confirms that it did.
            key(Canvas.KEY_NUM0);
            waitFor("the resume", () -> !(Boolean) get("solreZo.main.AppController", "paused"), 5000);
        }
    }

    /** Opens levels 1 to n through their done flags, then starts level n from level select. */
    public static Object playLevel(int n) throws Exception {
        Object screen = get("game.GameCanvas", "instance");
        // Flags 0 to n-2 open levels 2 to n.
        for (int i = 0; i < n - 1; i++) {
            invoke(cls("game.ScriptEngine"), "setFlag", i);
        }
        // setSubState also clears pending input, so the soft key that follows is the only event.
        invoke(screen, "setSubState", (byte) 1);
        set(screen, "level", n);
        key(SOFT_LEFT);
        return screen;
    }

    /** Every enemy of the world, walking or waiting to enter, walks at 8 pixels a tick. */
    public static void hurry(Object world) throws Exception {
        for (String list : new String[] {"queue", "enemies"}) {
            for (Object enemy : ((java.util.Vector<?>) get(world, list)).toArray()) {
                set(enemy, "speed", 8);
            }
        }
    }

    public static int intOf(Object target, String name) throws Exception {
        // A String target names a class and reads a static field; any other target reads an
        // instance field.
        return ((Number) (target instanceof String ? get((String) target, name) : get(target, name))).intValue();
    }

    /** Waits until MusicPlayer.isPlaying: the player exists and is STARTED (400). */
    public static void waitForMusic(String what) throws Exception {
        waitFor(what, () -> (Boolean) invoke(cls("util.MusicPlayer"), "isPlaying"), 10000);
    }

    public static Class<?> cls(String name) throws ClassNotFoundException {
        // The MIDlet's loader must be used. The test loader would give separate classes with their
        // own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public static Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    public static int gameKey(int action) {
        return canvas().getKeyCode(action);
    }

    /** One key press; returns once a frame has taken it. */
    public static void key(int keyCode) throws Exception {
        // These are called by reflection because Canvas declares them protected.
        invoke(canvas(), "keyPressed", keyCode);
        invoke(canvas(), "keyReleased", keyCode);
        taken();
    }

    /** A tap that lasts longer than one frame. */
    public static void tap(int x, int y) throws Exception {
        invoke(canvas(), "pointerPressed", x, y);
        // Waiting between press and release lets at least one frame see the pointer held down.
        taken();
        invoke(canvas(), "pointerReleased", x, y);
        taken();
    }

    private static void taken() throws Exception {
        // Input.pendingEvent turning null means a frame has taken the event. Two more frames let
        // its effects happen.
        waitFor("the frame", () -> get("game.ui.Input", "pendingEvent") == null, 5000);
        frames(2);
    }

    public static void frames(int n) throws InterruptedException {
        // A frame is taken to last 40 ms.
        Thread.sleep(n * 40L);
    }

    public static Object get(String className, String name) throws Exception {
        return field(cls(className), name).get(null);
    }

    public static void set(String className, String name, Object value) throws Exception {
        field(cls(className), name).set(null, value);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the class's own fields, so superclasses are searched in turn.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name and argument count; a Class target calls a static one. */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method matching both name and argument count is used; overloads with
                // the same count cannot be told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Makes a game object through its constructor of that argument count, private or not. */
    public static Object newInstance(String className, Object... args) throws Exception {
        for (Constructor<?> c : cls(className).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is always checked at least once, even with a timeout of 0.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
