/*
 * Checks the exit screen from level select: the right soft key opens it (subState 6), and the left
 * soft key asks the platform to open Input.portalUrl while the screen stays. The right soft key
 * then ends the MIDlet, so the host's current MIDlet changes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void backAtLevelSelectOpensTheExitScreenWithThePortalLinkAndTheEnd() throws Exception {
        MIDlet midlet = Emulator.startToLevelSelect();
        Object screen = Emulator.get("game.GameCanvas", "instance");
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(6, Emulator.intOf(screen, "subState"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The host prints platform requests to standard output, so the URL is looked for in the
        // captured output.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Emulator.key(Emulator.SOFT_LEFT);
            String url = (String) Emulator.get("game.ui.Input", "portalUrl");
            Emulator.waitFor("the platform request", () -> printed.toString("UTF-8").contains(url), 3000);
        } finally {
            // Restored in finally, so a timeout does not leave output captured.
            System.setOut(out);
        }
        assertEquals("the exit screen stays", 6, Emulator.intOf(screen, "subState"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
