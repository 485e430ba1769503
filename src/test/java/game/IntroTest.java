/*
 * Checks that a tap at (200, 310) on the music prompt answers no: music stays off and the logo
 * sequence starts. Once the game screen opens (GameMain state 2), the intro screen is dropped, the
 * menu screen exists, no music player was made, and the record store holds one record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest {
    @Test
    public void aTapOnNoPlaysTheLogosAndOpensTheGameScreen() throws Exception {
        Emulator.start();
        Emulator.resumeIfPaused();
        Object main = Emulator.get("game.GameMain", "instance");
        Emulator.waitFor("the music prompt", () -> (Boolean) Emulator.get(Emulator.get(main, "introScreen"), "askingSound"), 20000);
        Emulator.tap(200, 310);
        assertFalse((Boolean) Emulator.get("util.MusicPlayer", "musicEnabled"));
        assertTrue("logo sequence runs", (Boolean) Emulator.get(Emulator.get(main, "introScreen"), "transitioning")
                || (Boolean) Emulator.get(Emulator.get(main, "introScreen"), "animating"));
        Emulator.waitFor("the game screen", () -> ((Number) Emulator.get("game.GameMain", "state")).intValue() == 2, 30000);
        assertNotNull(Emulator.get(main, "menuScreen"));
        assertNull(Emulator.get(main, "introScreen"));
        assertNull(Emulator.get("util.MusicPlayer", "player"));
        Object rms = Emulator.get("game.ScriptEngine", "store");
        // The store may open a little after the screen switches, so the test waits for it.
        Emulator.waitFor("the record store", () -> Emulator.get(rms, "store") != null, 5000);
        Object store = Emulator.get(rms, "store");
        assertEquals(1, ((Number) Emulator.invoke(store, "getNumRecords")).intValue());
    }
}
