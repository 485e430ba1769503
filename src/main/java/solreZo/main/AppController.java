/*
 * Static flags and timing shared by the canvas callbacks, paint and the game loop; never
 * instantiated.
 */
package solreZo.main;

import util.StopWatch;

public final class AppController {
   public static boolean loading = false;
   public static boolean showPauseHint;
   public static boolean showWaitMessage = false;
   public static StopWatch waitTimer = null;
   public static boolean paused = false;
   public static long frameDelayMs = 30L;
   public static boolean numericKeysEnabled = true;

   private AppController() {
   }
}
