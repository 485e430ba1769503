/*
 * FIRE on level 1 at level select enters the tutorial (subState 2) with the map already loaded.
 * ScriptEngine holds eight labels, and TextDrawer shows each one in turn. Two FIRE presses finish
 * a line and close it. After the eighth line the screen moves to play (subState 0) and the drawer
 * is no longer busy.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void levelOneShowsTheEightTutorialLinesOneByOneThenPlays() throws Exception {
        Emulator.startToLevelSelect();
        Object screen = Emulator.get("game.GameCanvas", "instance");
        int fire = Emulator.gameKey(Canvas.FIRE);
        Emulator.key(fire);
        // Level 1 goes to the tutorial state instead of straight to play.
        assertEquals(2, ((Number) Emulator.get(screen, "subState")).intValue());
        assertNotNull("the map is up", Emulator.get("game.GameCanvas", "world"));
        String[] labels = (String[]) Emulator.get(Emulator.invoke(Emulator.cls("game.ScriptEngine"), "getInstance"), "labels");
        assertEquals(8, labels.length);
        assertEquals("让我们一起快乐的赚钱吧！", labels[0]);
        Object drawer = Emulator.invoke(Emulator.cls("util.TextDrawer"), "getInstance");
        for (int line = 0; line < 8; line++) {
            String expected = labels[line];
            // Waits because each line reaches the drawer a few frames after the previous one
            // closes; new String compares the char[] by content.
            Emulator.waitFor("line " + line, () -> expected.equals(new String((char[]) Emulator.get(drawer, "text"))), 3000);
            assertTrue((Boolean) Emulator.get("util.TextDrawer", "busy"));
            // The first FIRE shows the whole line at once, the second closes it.
            Emulator.key(fire);
            Emulator.key(fire);
            if (line < 7) {
                assertEquals(2, ((Number) Emulator.get(screen, "subState")).intValue());
            }
        }
        Emulator.waitFor("play", () -> ((Number) Emulator.get(screen, "subState")).intValue() == 0, 3000);
        assertFalse((Boolean) Emulator.get("util.TextDrawer", "busy"));
    }
}
