/*
 * Checks that the canvas starts full-screen at 240 × 320, and that the hide and show during MIDlet
 * start leave the game paused. The first FIRE clears that pause, after which the frame loop
 * advances the intro's frameCounter. A second test builds another GameMain while paused and checks
 * it gets a fresh flags array whose first entry is 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFullScreenAndTheFirstKeyClearsTheHostPause() throws Exception {
        Emulator.start();
        assertEquals(240, Emulator.canvas().getWidth());
        assertEquals(320, Emulator.canvas().getHeight());
        // Starting the MIDlet hides and shows the canvas once, which pauses the game.
        Emulator.waitFor("the host pause", () -> (Boolean) Emulator.get("solreZo.main.AppController", "paused"), 5000);
        // The intro screen is fetched before the key, so the counter below belongs to the same
        // object.
        Object intro = Emulator.get(Emulator.get("game.GameMain", "instance"), "introScreen");
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        assertFalse((Boolean) Emulator.get("solreZo.main.AppController", "paused"));
        // Read after unpausing, so any growth over the next five frames comes from the running
        // loop.
        int before = ((Number) Emulator.get(intro, "frameCounter")).intValue();
        Emulator.frames(5);
        assertTrue("the frame loop draws the intro", ((Number) Emulator.get(intro, "frameCounter")).intValue() > before);
    }

    @Test
    public void aSecondGameMainGetsArraysOfItsOwn() throws Exception {
        Emulator.start();
        // Pausing keeps the frame loop off the shared state while a second GameMain is built.
        Emulator.set("solreZo.main.AppController", "paused", true);
        Emulator.frames(2);
        Object first = Emulator.get("game.GameMain", "instance");
        Object second = Emulator.newInstance("game.GameMain");
        // Points the static instance back at the running game, so only the second object's own
        // arrays are examined.
        Emulator.set("game.GameMain", "instance", first);
        assertEquals(2, ((int[]) Emulator.get(second, "flags"))[0]);
    }
}
