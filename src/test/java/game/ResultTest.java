/*
 * Runs level 2 to its result screen without any towers, then checks the tally, the money, flag 1
 * and the saved record. It then goes on to level 3 and rebuilds the menu so the flags must be read
 * back from the record store. A separate test checks that a freshly opened, empty RmsStore reports
 * no records.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ResultTest {
    @Test
    public void aLevelEndsWithItsResultIsSavedAndOpensTheNextLevel() throws Exception {
        Emulator.startToLevelSelect();
        Object screen = Emulator.playLevel(2);
        Object world = Emulator.get("game.GameCanvas", "world");
        Vector<?> enemies = (Vector<?>) Emulator.get(world, "enemies");
        // Each poll zeroes the countdown and hurries the world, so waves come at once instead of
        // after the moves run out.
        Emulator.waitFor("the result", () -> {
            Emulator.set("game.GameCanvas", "movesLeft", 0);
            Emulator.hurry(world);
            return Emulator.intOf(screen, "subState") == 5;
        }, 30000);
        assertEquals(0, enemies.size());
        // With no towers, each escape costs one from the tally.
        assertEquals("all five got away", -5, Emulator.intOf("game.ScriptEngine", "tally"));
        assertEquals(0, Emulator.intOf("game.ScriptEngine", "moneyInt"));
        // Flag 1 is the one that opens level 3, just as flag 0 opens level 2 in SelectTest.
        assertTrue((Boolean) Emulator.invoke(Emulator.cls("game.ScriptEngine"), "isFlagSet", 1));
        byte[] saved = (byte[]) Emulator.invoke(Emulator.get("game.ScriptEngine", "store"), "readRecord", 1);
        assertEquals("level 2 saved as done", 1, saved[1]);

        // The left soft key on the result screen starts the next level straight away in play
        // (subState 0).
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("下一关", 3, Emulator.intOf("game.ScriptEngine", "currentLevel"));
        assertEquals(0, Emulator.intOf(screen, "subState"));

        // A restart: the flags come back from the record store when the game screen opens again.
        Emulator.set("solreZo.main.AppController", "paused", true);
        Emulator.frames(3);
        boolean[] flags = (boolean[]) Emulator.get("game.ScriptEngine", "flagTable");
        // Clears the in-memory flags so only the record store can set them again.
        java.util.Arrays.fill(flags, false);
        Object main = Emulator.get("game.GameMain", "instance");
        // Nulling menuScreen lets startMenu build a new screen rather than reuse the old one.
        Emulator.set(main, "menuScreen", null);
        Emulator.invoke(main, "startMenu");
        Emulator.set("solreZo.main.AppController", "paused", false);
        Emulator.frames(3);
        Object reopened = Emulator.get("game.GameCanvas", "instance");
        assertNotSame(screen, reopened);
        assertEquals(1, Emulator.intOf(reopened, "subState"));
        // Flag 1 came back from the store, so level 3 is the highest open level.
        assertEquals("starts on the highest open level", 3, Emulator.intOf(reopened, "level"));
        // Level 3 was never finished, so flag 2 stays clear after the reload.
        assertFalse((Boolean) Emulator.invoke(Emulator.cls("game.ScriptEngine"), "isFlagSet", 2));
    }

    @Test
    public void aStoreWithoutRecordsHasNone() throws Exception {
        Emulator.start();
        // Opens a store named "empty" that holds no records.
        Object store = Emulator.newInstance("util.RmsStore", "empty");
        Emulator.invoke(store, "open");
        assertFalse((Boolean) Emulator.invoke(store, "hasRecords"));
    }
}
