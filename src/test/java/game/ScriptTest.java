/*
 * Drives ScriptEngine and TextDrawer directly while the host pause holds the frame loop, so only
 * the calls made here change their state. runScript loads a command list, resets the engine and
 * calls run ten times on a separate thread. It fails if that thread hangs or if the script does
 * not stop on its last command. The camera test traces target coordinates through centring and
 * clamping to the map edges. The dialog test paints each mode and checks that wrapLines keeps an &
 * inside a single line.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script engine and the dialog text, called while the host keeps the game paused. */
public class ScriptTest {
    @BeforeClass
    public static void startPaused() throws Exception {
        Emulator.startPaused();
    }

    /** Runs the commands from the first for ten frames; the last one must stop the script. */
    private static void runScript(Object engine, byte[]... commands) throws Exception {
        // commands is replaced wholesale, so earlier runs leave no commands behind.
        Emulator.set(engine, "commands", commands);
        Emulator.set(engine, "programCounter", 0);
        // stepping is set by hand so run executes; the script's last command must clear it.
        Emulator.set(engine, "stepping", true);
        // Runs on its own thread so a command that never returns shows up as a join timeout
        // instead of blocking the test.
        Thread frames = new Thread(() -> {
            try {
                for (int frame = 0; frame < 10; frame++) {
                    Emulator.invoke(engine, "run");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a hung thread cannot keep the JVM alive after the test ends.
        frames.setDaemon(true);
        frames.start();
        frames.join(3000);
        // The program counter in the message names the command that hung.
        assertFalse("the script hangs at command " + Emulator.get(engine, "programCounter"), frames.isAlive());
        // A stop command leaves the counter on itself, at index length − 1.
        assertEquals(commands.length - 1, Emulator.intOf(engine, "programCounter"));
        assertFalse((Boolean) Emulator.get(engine, "stepping"));
    }

    @Test
    public void waitsAndCommandsWithNothingToDoLetTheScriptGoOn() throws Exception {
        // fade for two frames, wait for the text, three commands with nothing to do, stop
        runScript(Emulator.newInstance("game.ScriptEngine"),
                new byte[] {2, 0, 2}, new byte[] {5, 0}, new byte[] {45}, new byte[] {46}, new byte[] {50}, new byte[] {17});
    }

    @Test
    public void theCameraCentresOnItsTargetAndStaysOnTheMap() throws Exception {
        Object engine = Emulator.newInstance("game.ScriptEngine");
        // The map size lives in static fields, so both clamping cases below depend on these
        // values.
        Emulator.set("game.element.TileMap", "mapWidth", 384);
        Emulator.set("game.element.TileMap", "mapHeight", 448);
        Emulator.set("game.element.TileMap", "cameraX", 0);
        Emulator.set("game.element.TileMap", "cameraY", 0);
        // mode 2 to (240, 260) over four frames
        runScript(engine, new byte[] {1, 2, 0, (byte) 240, 1, 4, 0, 4}, new byte[] {17});
        // Centring on a 240 × 320 screen: 240 − 120 = 120 and 260 − 160 = 100.
        assertEquals(120, Emulator.intOf("game.element.TileMap", "cameraX"));
        assertEquals(100, Emulator.intOf("game.element.TileMap", "cameraY"));
        // at once to (304, 400) on a map narrower than the screen
        Emulator.set("game.element.TileMap", "mapWidth", 200);
        // x = 256 + 48 = 304 and y = 256 + 144 = 400; the trailing 0, 0 means no frames, so the
        // move happens at once.
        runScript(engine, new byte[] {1, 0, 1, 48, 1, (byte) 144, 0, 0}, new byte[] {17});
        // 304 − 120 = 184, but a map narrower than the screen clamps the camera to 0.
        assertEquals(0, Emulator.intOf("game.element.TileMap", "cameraX"));
        // 400 − 160 = 240, clamped to 448 − 320 = 128.
        assertEquals(128, Emulator.intOf("game.element.TileMap", "cameraY"));
    }

    @Test
    public void everyDialogModePaintsAndAnAmpersandAtTheEndIsText() throws Exception {
        Object drawer = Emulator.newInstance("util.TextDrawer");
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int mode : new int[] {4, 7, 10}) {
            Emulator.invoke(drawer, "start", mode, "ab".toCharArray());
            // Each mode only has to paint without throwing; nothing about the pixels is asserted.
            Emulator.invoke(drawer, "paint", g);
        }
        // Clears the static busy flag the start calls above touched, before wrapLines is called.
        Emulator.set("util.TextDrawer", "busy", false);
        int[] lines = (int[]) Emulator.invoke(Emulator.cls("util.TextDrawer"), "wrapLines", "ab&12".toCharArray(), 0, 5, 200);
        // {0, 5} spans all five chars, so no line is broken at the &.
        assertArrayEquals(new int[] {0, 5}, lines);
    }
}
