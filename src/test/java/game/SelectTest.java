/*
 * Level select opens on level 1 in subState 1. RIGHT moves only to levels whose flag is set, and
 * setFlag(0) opens level 2. NUM5 then starts the selected level at once, loading 1200 money and
 * five pickups and leaving nothing pending.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SelectTest {
    @Test
    public void arrowsMoveAmongOpenLevelsAndFiveStartsALevelAtOnce() throws Exception {
        Emulator.startToLevelSelect();
        Object screen = Emulator.get("game.GameCanvas", "instance");
        assertEquals(1, Emulator.intOf(screen, "subState"));
        assertEquals(1, Emulator.intOf(screen, "level"));
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        // RIGHT does nothing while flag 0 is clear.
        assertEquals("level 2 is closed", 1, Emulator.intOf(screen, "level"));
        // Setting flag 0 opens level 2.
        Emulator.invoke(Emulator.cls("game.ScriptEngine"), "setFlag", 0);
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        assertEquals(2, Emulator.intOf(screen, "level"));
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        // Level 3 stays closed because flag 1 was never set.
        assertEquals("level 3 is closed", 2, Emulator.intOf(screen, "level"));
        Emulator.key(Emulator.gameKey(Canvas.LEFT));
        assertEquals(1, Emulator.intOf(screen, "level"));
        Emulator.key(Emulator.gameKey(Canvas.RIGHT));
        // NUM5 starts the level without a separate confirming key.
        Emulator.key(Canvas.KEY_NUM5);
        assertEquals("level 2 plays at once", 0, Emulator.intOf(screen, "subState"));
        assertEquals(2, Emulator.intOf("game.ScriptEngine", "currentLevel"));
        // Read through Number so the check holds whatever numeric type money uses.
        assertEquals(1200, ((Number) Emulator.get("game.ScriptEngine", "money")).intValue());
        assertEquals(5, ((java.util.Vector<?>) Emulator.get("game.ScriptEngine", "pickupList")).size());
        // No deferred action remains after the direct start.
        assertNull(Emulator.get(screen, "pending"));
    }
}
