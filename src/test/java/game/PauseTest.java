/*
 * Checks how hiding the canvas interacts with music and the resume wait. Hiding sets AppController
 * paused and drops the MusicPlayer's player. A key clears the pause but opens a wait message, and
 * no tune plays during it. The order of steps matters: hiding again mid-wait lets the wait expire
 * while the game stays paused and silent. Only a key pressed after that, followed by a full wait,
 * brings tune 2 back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingPausesAndReleasesMusicAndAKeyResumesAfterTheWait() throws Exception {
        Emulator.start();
        Emulator.resumeIfPaused();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForMusic("the intro tune");
        // Calls hideNotify directly, as the host does when the canvas leaves the screen.
        Emulator.invoke(Emulator.canvas(), "hideNotify");
        assertTrue((Boolean) Emulator.get("solreZo.main.AppController", "paused"));
        // Null means the player was released, not just stopped.
        assertNull(Emulator.get("util.MusicPlayer", "player"));
        Emulator.key(Emulator.gameKey(javax.microedition.lcdui.Canvas.FIRE));
        assertFalse((Boolean) Emulator.get("solreZo.main.AppController", "paused"));
        assertTrue((Boolean) Emulator.get("solreZo.main.AppController", "showWaitMessage"));
        // Ten frames into the wait give a tune started too early the chance to appear in player.
        Emulator.frames(10);
        assertNull("no music during the wait", Emulator.get("util.MusicPlayer", "player"));
        // Hiding during the wait checks that the wait still runs out, yet the game remains paused
        // with no music.
        Emulator.invoke(Emulator.canvas(), "hideNotify");
        Emulator.waitFor("the wait to run out while hidden", () -> !(Boolean) Emulator.get("solreZo.main.AppController", "showWaitMessage"), 4000);
        Emulator.frames(5);
        assertNull("no music while paused", Emulator.get("util.MusicPlayer", "player"));
        Emulator.key(Emulator.gameKey(javax.microedition.lcdui.Canvas.FIRE));
        assertTrue((Boolean) Emulator.get("solreZo.main.AppController", "showWaitMessage"));
        Emulator.waitFor("the end of the wait", () -> !(Boolean) Emulator.get("solreZo.main.AppController", "showWaitMessage"), 4000);
        Emulator.waitForMusic("the music again");
        // The resumed tune is the same index the intro started.
        assertEquals(2, Emulator.intOf(Emulator.get("game.GameMain", "musicPlayer"), "currentIndex"));
    }
}
