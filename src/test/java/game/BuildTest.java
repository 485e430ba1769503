/*
 * Drives the real game through key presses to check buying, upgrading, selling and the skill on
 * level 2. Each test starts level 2 anew from level select through Emulator.playLevel and moves
 * the cursor from its start cell with game keys. It then reads and sets money, subState and
 * building fields by reflection; subState 0 is play, 3 the build menu and 4 the building menu, as
 * GameCanvas numbers them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BuildTest {
    private static Object screen;

    @BeforeClass
    public static void start() throws Exception {
        // Runs the intro once for the class, leaving the game on level select.
        Emulator.startToLevelSelect();
    }

    /** Starts level 2 with the cursor on column col, row row. */
    private static Object play(int col, int row) throws Exception {
        screen = Emulator.playLevel(2);
        for (int i = 0; i < col; i++) {
            Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        }
        for (int i = 0; i < row; i++) {
            Emulator.key(Emulator.gameKey(Canvas.DOWN));
        }
        return Emulator.get("game.GameCanvas", "world");
    }

    private static int money() throws Exception {
        return ((Number) Emulator.get("game.ScriptEngine", "money")).intValue();
    }

    /**
     * Boxed as a Long; Field.set cannot narrow it, so the field it sets must be long or wider.
     */
    private static void setMoney(long money) throws Exception {
        Emulator.set("game.ScriptEngine", "money", money);
    }

    private static int subState() throws Exception {
        return Emulator.intOf(screen, "subState");
    }

    /**
     * Opens the build menu on the cursor cell, steps right kind times from choice 0 and confirms,
     * then returns what findBuilding finds at the cursor, which is null if the buy failed.
     */
    private static Object build(Object world, int kind) throws Exception {
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        for (int i = 0; i < kind; i++) {
            Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        }
        Emulator.key(Emulator.SOFT_LEFT);
        return Emulator.invoke(world, "findBuilding", Emulator.intOf("game.element.TileMap", "selectX"), Emulator.intOf("game.element.TileMap", "selectY"));
    }

    @Test
    public void fireOnAFreeCellBuildsTheChosenKindWhenMoneyIsEnough() throws Exception {
        Object world = play(2, 0);
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        // Column 2 of row 0 is road, where the world is blocked.
        assertEquals("a road cell opens nothing", 0, subState());
        Emulator.key(Emulator.gameKey(Canvas.LEFT));
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        assertEquals(3, subState());
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        assertEquals(1, Emulator.intOf(screen, "choice"));
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        // Kind 1 costs 1300 and the starting money is 1200, so FIRE keeps the build menu open.
        assertEquals("1300 is more than 1200", 3, subState());
        assertEquals(1200, money());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(0, subState());
        assertEquals(0, ((Vector<?>) Emulator.get(world, "buildings")).size());
        Object building = build(world, 0);
        assertNotNull(building);
        // Kind 0 costs exactly the 1200 starting money.
        assertEquals(0, money());
        assertEquals(0, ((Number) Emulator.get(building, "kind")).intValue());
        // Column 1, one step left from column 2, at 32 pixels a cell.
        assertEquals(32, Emulator.intOf(building, "x"));
        assertEquals(0, subState());
    }

    @Test
    public void upgradeCostsItsPriceUpToLevelSeven() throws Exception {
        Object world = play(0, 1);
        setMoney(100000);
        Object building = build(world, 2);
        // Kind 2 costs 1400.
        assertEquals(100000 - 1400, money());
        for (int level = 1; level <= 2; level++) {
            Emulator.key(Emulator.gameKey(Canvas.FIRE));
            assertEquals(4, subState());
            Emulator.key(Emulator.SOFT_LEFT);
            assertEquals(level, Emulator.intOf(building, "level"));
        }
        // The two upgrades cost 600 and 660.
        assertEquals(100000 - 1400 - 600 - 660, money());
        assertEquals(50 * 121 / 100, Emulator.intOf(building, "power"));
        assertEquals(128 + 16, Emulator.intOf(building, "range"));
        // Forced to level 7 to check the cap.
        Emulator.set(building, "level", (byte) 7);
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("no level past 7", 7, Emulator.intOf(building, "level"));
        assertEquals(4, subState());
        // Closes the menu, so the next FIRE opens it again.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.set(building, "level", (byte) 2);
        // One short of the 799 the upgrade from level 2 costs.
        setMoney(798);
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("799 is more than 798", 2, Emulator.intOf(building, "level"));
        assertEquals(798, money());
    }

    @Test
    public void sellPaysTheRefundAndFreesTheCell() throws Exception {
        Object world = play(0, 1);
        // Exactly the price of kind 3, so money is 0 before the sale.
        setMoney(1500);
        Object building = build(world, 3);
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        Emulator.key(Emulator.gameKey(Canvas.DOWN));
        assertEquals(1, Emulator.intOf(screen, "choice"));
        Emulator.key(Emulator.SOFT_LEFT);
        // The refund is 750 of the 1500 paid.
        assertEquals(750, money());
        assertTrue((Boolean) Emulator.get(building, "sold"));
        assertEquals(0, ((Vector<?>) Emulator.get(world, "buildings")).size());
        Emulator.key(Emulator.gameKey(Canvas.FIRE));
        assertEquals("the build menu again", 3, subState());
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void skillBoostsTheBuildingOrHoldsTheWalkers() throws Exception {
        Object world = play(0, 1);
        Object building = build(world, 0);
        // The cursor still stands on the new building, so the skill boosts it.
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue((Boolean) Emulator.get(building, "boosted"));
        assertEquals(2 * Emulator.intOf(building, "power"), ((Number) Emulator.invoke(building, "getEffectivePower")).intValue());
        assertNotNull(Emulator.get(building, "boostTimer"));

        // One step right leaves the building, so the next skill press acts on the walkers.
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        Emulator.set("game.GameCanvas", "movesLeft", 0);
        Vector<?> enemies = (Vector<?>) Emulator.get(world, "enemies");
        // Waits up to three seconds for the first enemy to leave the queue.
        Emulator.waitFor("a walker", () -> enemies.size() > 0, 3000);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse((Boolean) Emulator.get(building, "sold"));
        Object enemy = enemies.elementAt(0);
        assertEquals(3, Emulator.intOf(enemy, "effect"));
        int x = Emulator.intOf(enemy, "posX");
        int y = Emulator.intOf(enemy, "posY");
        // About 400 ms, with no change in position.
        Emulator.frames(10);
        assertEquals(x, Emulator.intOf(enemy, "posX"));
        assertEquals(y, Emulator.intOf(enemy, "posY"));
        assertNull(Emulator.invoke(world, "findBuilding", 32, 32));
    }
}
