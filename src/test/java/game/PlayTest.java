/*
 * Plays levels after a single start at level select shared by the whole class, and each test opens
 * its own level through playLevel. The tests cover cursor steps of 32 pixels by key and by tap,
 * camera clamping at the map edge, and the pound key freezing the move countdown. They also cover
 * the weather mode each level picks and the left soft key returning to level select.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToLevelSelect();
    }

    @Test
    public void keysAndTapsMoveTheCursorAndTheCameraFollows() throws Exception {
        Emulator.playLevel(2);
        Object world = Emulator.get("game.GameCanvas", "world");
        // blocked reflects the tile under the cursor, so it changes as the cursor moves.
        assertFalse("ground at 0,0", (Boolean) Emulator.get(world, "blocked"));
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        // Each RIGHT moves one 32-pixel tile: 0, 32, 64.
        assertEquals(64, Emulator.intOf("game.element.TileMap", "selectX"));
        assertTrue("road at 2,0", (Boolean) Emulator.get(world, "blocked"));
        for (int i = 0; i < 9; i++) {
            Emulator.key(Emulator.gameKey(Canvas.DOWN));
        }
        assertEquals(288, Emulator.intOf("game.element.TileMap", "selectY"));
        // Nine DOWNs put the cursor at 9 × 32 = 288, and the camera has moved to 64 to keep it in
        // view.
        assertEquals(64, Emulator.intOf("game.element.TileMap", "cameraY"));
        for (int i = 0; i < 6; i++) {
            Emulator.key(Emulator.gameKey(Canvas.DOWN));
        }
        // Further presses stop at row 13 (416), so the map ends at 448 pixels.
        assertEquals("the last row", 416, Emulator.intOf("game.element.TileMap", "selectY"));
        // 448 minus the 320-pixel screen height is 128, the furthest the camera can scroll.
        assertEquals("the camera stops at the map's edge", 128, Emulator.intOf("game.element.TileMap", "cameraY"));
        Emulator.key(Emulator.gameKey(Canvas.UP));
        assertEquals(384, Emulator.intOf("game.element.TileMap", "selectY"));
        // With the camera still at 128, screen y 100 is map y 228, which snaps to row start 224; x
        // 40 snaps to 32.
        Emulator.tap(40, 100);
        assertEquals(32, Emulator.intOf("game.element.TileMap", "selectX"));
        assertEquals(224, Emulator.intOf("game.element.TileMap", "selectY"));
        assertFalse((Boolean) Emulator.get(world, "blocked"));
    }

    @Test
    public void poundPausesAndTheNextKeyResumes() throws Exception {
        Emulator.playLevel(2);
        Emulator.key(Canvas.KEY_POUND);
        assertTrue((Boolean) Emulator.get("solreZo.main.AppController", "paused"));
        int moves = Emulator.intOf("game.GameCanvas", "movesLeft");
        // The sleep is long enough for the countdown to tick at least once if the pause failed.
        Thread.sleep(1500);
        assertEquals("the countdown stands still", moves, Emulator.intOf("game.GameCanvas", "movesLeft"));
        // Any key resumes, not only the one that paused.
        Emulator.key(Canvas.KEY_NUM1);
        assertFalse((Boolean) Emulator.get("solreZo.main.AppController", "paused"));
        Emulator.waitFor("the countdown", () -> Emulator.intOf("game.GameCanvas", "movesLeft") < moves, 3000);
    }

    @Test
    public void eachLevelHasItsWeather() throws Exception {
        for (int level = 2; level <= 4; level++) {
            Object screen = Emulator.playLevel(level);
            Object weather = Emulator.get(screen, "weather");
            // The mode cycles with the level: level 2 gives 1, level 3 gives 2, level 4 gives 0.
            assertEquals((level - 1) % 3, ((Number) Emulator.get(weather, "mode")).intValue());
            Emulator.waitFor("weather on level " + level, () -> ((Vector<?>) Emulator.get(weather, "particles")).size() > 0, 3000);
            // Iterates over a toArray snapshot, so the frame loop can change the Vector meanwhile.
            for (Object particle : ((Vector<?>) Emulator.get(weather, "particles")).toArray()) {
                assertTrue("from the screen's left edge on", ((int[]) particle)[0] >= 0);
            }
        }
    }

    @Test
    public void theMenuKeyGoesBackToLevelSelect() throws Exception {
        Object screen = Emulator.playLevel(3);
        // subState 0 is play and 1 is level select, as SelectTest also shows.
        assertEquals(0, Emulator.intOf(screen, "subState"));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(1, Emulator.intOf(screen, "subState"));
        // Going back keeps the level just played selected.
        assertEquals(3, Emulator.intOf(screen, "level"));
    }
}
