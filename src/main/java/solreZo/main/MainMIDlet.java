/*
 * Entry point of the application: it owns the game canvas and exposes itself through a static
 * instance so other code can switch screens.
 */
package solreZo.main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
   private GameCanvas gameCanvas;
   private static MainMIDlet instance;

   public static final MainMIDlet getInstance() {
      return instance;
   }

   public MainMIDlet() {
      // instance is set before the canvas, whose constructor already starts the game loop thread.
      instance = this;
      this.gameCanvas = new GameCanvas(this);
   }

   protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

   protected final void pauseApp() {
   }

   protected final void startApp() throws MIDletStateChangeException {
      showScreen(this.gameCanvas);
      Display.getDisplay(this).setCurrent(this.gameCanvas);
   }

   /**
    * Relies on instance, so it works only after the constructor has run.
    */
   public static final void showScreen(Displayable screen) {
      Display.getDisplay(instance).setCurrent(screen);
   }
}
