/*
 * Runs waves on level 2 through runWave, which zeroes the countdown and hurries the world until
 * the queue and then the enemies are empty. It also records every faceIndex seen into the static
 * bitmask faceSeen. The first test places a 1000-power tower so the first wave, three enemies of
 * kind 0, dies and pays. The tower is then sold, so both kind-1 enemies of the second wave escape.
 * The second test checks per-enemy speed and that a second hit on a dead enemy keeps its
 * explosion.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class WaveTest {
    /**
     * Bit n is set once faceIndex n has been seen: index 1 sets 2, index 2 sets 4. Being static,
     * it gathers bits across both waves.
     */
    private static int faceSeen;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToLevelSelect();
    }

    /** Waits for the wave to enter and leave the map; returns how long the entry took. */
    private static long runWave(Object world) throws Exception {
        // Zeroing the countdown makes the next wave start now.
        Emulator.set("game.GameCanvas", "movesLeft", 0);
        Vector<?> queue = (Vector<?>) Emulator.get(world, "queue");
        Emulator.waitFor("the wave", () -> queue.size() > 0, 2000);
        // Timing starts once the wave is queued and ends when the queue is empty, which measures
        // the entry alone.
        long start = System.currentTimeMillis();
        Object screen = Emulator.get("game.GameCanvas", "instance");
        Vector<?> enemies = (Vector<?>) Emulator.get(world, "enemies");
        Emulator.waitFor("the entry", () -> {
            // Sampled on every poll, so a face shown only briefly is still caught.
            faceSeen |= 1 << Emulator.intOf(screen, "faceIndex");
            Emulator.hurry(world);
            return queue.size() == 0;
        }, 5000);
        long entry = System.currentTimeMillis() - start;
        Emulator.waitFor("the end of the wave", () -> {
            faceSeen |= 1 << Emulator.intOf(screen, "faceIndex");
            Emulator.hurry(world);
            return enemies.size() == 0;
        }, 15000);
        return entry;
    }

    @Test
    public void wavesEnterOneASecondTowersEarnAndEscapesCount() throws Exception {
        Object screen = Emulator.playLevel(2);
        Object world = Emulator.get("game.GameCanvas", "world");
        assertTrue((Boolean) Emulator.get("game.GameCanvas", "showMoves"));
        // A fresh level starts its countdown at 10 and shows it.
        assertEquals(10, Emulator.intOf("game.GameCanvas", "movesLeft"));
        Emulator.waitFor("the countdown", () -> Emulator.intOf("game.GameCanvas", "movesLeft") == 9, 2500);

        // A tower by the junction covers every route; this one drops each enemy with one shot.
        short sprite = ((short[]) Emulator.get("game.ScriptEngine", "buildingSpriteIds"))[0];
        int range = ((int[]) Emulator.get("game.ScriptEngine", "buildingRanges"))[0];
        // Arguments: kind 0, its sprite, map position 224, 192, and kind 0's range.
        Object tower = Emulator.invoke(Emulator.cls("game.element.Building"), "create", (byte) 0, sprite, 224, 192, range);
        Emulator.set(tower, "power", 1000);
        Emulator.invoke(Emulator.get(world, "buildings"), "addElement", tower);

        long entry = runWave(world);
        // Three enemies one second apart put about two seconds between the first and the last;
        // 1500 ms leaves room for timing slack.
        assertTrue("one a second: " + entry, entry > 1500);
        Vector<?> used = (Vector<?>) Emulator.get("game.ScriptEngine", "usedList");
        // The first wave's three enemies are of kind 0.
        assertEquals("the run of kind 0", 3, used.size());
        // Every enemy fell, so nothing was subtracted from the tally.
        assertEquals(0, Emulator.intOf("game.ScriptEngine", "tally"));
        // Level 2 starts with 1200, so at least 3000 must have been earned from the shots.
        assertTrue("shots pay", ((Number) Emulator.get("game.ScriptEngine", "money")).intValue() >= 1200 + 3000);
        assertTrue("the happy face", (faceSeen & 2) != 0);
        // The countdown comes back while enemies are left to come.
        assertEquals(10, Emulator.intOf("game.GameCanvas", "movesLeft"));
        assertTrue((Boolean) Emulator.get("game.GameCanvas", "showMoves"));

        // Selling the tower leaves the next wave unopposed.
        Emulator.invoke(tower, "markSold");
        runWave(world);
        // Each of the two escapes subtracts one from the tally.
        assertEquals("both of kind 1 got away", -2, Emulator.intOf("game.ScriptEngine", "tally"));
        assertTrue("the sad face", (faceSeen & 4) != 0);
    }

    @Test
    public void eachEnemyKeepsItsOwnSpeedAndASecondHitDoesNotKillItAgain() throws Exception {
        Class<?> enemy = Emulator.cls("game.element.Enemy");
        Object walker = Emulator.invoke(enemy, "create", 0);
        Object runner = Emulator.invoke(enemy, "create", 1);
        assertEquals(1, Emulator.intOf(walker, "speed"));
        assertEquals(2, Emulator.intOf(runner, "speed"));
        // Damage far above any health kills the enemy and starts its explosion.
        Emulator.invoke(walker, "takeDamage", 100000);
        Object explosion = Emulator.get(walker, "explosion");
        Emulator.invoke(walker, "hitWithEffect", 0, 100);
        // Identity, not equality: a second hit must not replace the explosion object.
        assertSame("the explosion is not started again", explosion, Emulator.get(walker, "explosion"));
    }
}
