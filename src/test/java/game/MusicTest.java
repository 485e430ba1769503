/*
 * Pressing the left soft key at the opening prompt should turn music on and start tune index 2 on
 * GameMain's music player. The test then polls that same player until it leaves the playing state.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
    @Test
    public void theLeftSoftKeyAtThePromptStartsTheIntroTune() throws Exception {
        Emulator.start();
        Emulator.resumeIfPaused();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForMusic("the intro tune");
        assertTrue((Boolean) Emulator.get("util.MusicPlayer", "musicEnabled"));
        // Kept before the wait, so the polling below watches this one player object and not
        // whatever the field holds later.
        Object player = Emulator.get("util.MusicPlayer", "player");
        assertEquals(2, ((Number) Emulator.get(Emulator.get("game.GameMain", "musicPlayer"), "currentIndex")).intValue());
        // At its end this host closes the player (state 0) where JSR-135 says PREFETCHED (300),
        // and the intro waits on 300.
        Emulator.waitFor("the end of the tune", () -> ((Number) Emulator.invoke(player, "getState")).intValue() != 400, 15000);
        System.out.println("player state after the tune: " + Emulator.invoke(player, "getState"));
    }
}
