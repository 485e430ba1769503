/*
 * Runs the game: a thread started by the constructor drives a fixed-rate loop that fetches the
 * current scene, promotes one pending input event through Input, updates the scene and paints it
 * synchronously. Platform key and pointer callbacks turn hardware input into bitmasks and UiEvents
 * for that loop. hideNotify pauses and releases music. The next key or pointer press resumes and
 * may show a two-second wait message before the track restarts. State is shared through static
 * fields here, in AppController and in Input.
 */
package solreZo.main;

import com.nokia.mid.ui.FullCanvas;

import game.GameMain;
import game.ui.Input;
import game.ui.UiEvent;
import util.MusicPlayer;
import util.StopWatch;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   // Keys currently held down; bits are cleared on release
   public static int heldKeys;
   // Keys pressed since the last reset
   public static int pressedKeys;
   private boolean running = true;
   private static GameBase currentScene = null;
   /**
    * Bit 1 is set on press and bit 8 on drag; release and resetInput set it back to 0.
    */
   public static byte pointerState;
   public static int pointerX = 0;
   public static int pointerY = 0;

   /**
    * The loop thread starts here, so scene setup and updates begin as soon as MainMIDlet
    * constructs the canvas, before startApp shows it.
    */
   public GameCanvas(MainMIDlet midlet) {
      (new Thread(this)).start();
   }

   /**
    * Pointer fields use -1 to mean no pointer, matching pointerReleased.
    */
   public static final void resetInput() {
      clearKeys();
      pointerX = -1;
      pointerY = -1;
      pointerState = 0;
   }

   public static final void clearKeys() {
      heldKeys = pressedKeys = 0;
   }

   /**
    * When paused or waiting, this draws a fixed 240x320 black fill with text. Nothing is drawn
    * until the loop has fetched a scene.
    */
   protected final void paint(Graphics g) {
      if (currentScene != null) {
         if (!AppController.paused && !AppController.showWaitMessage) {
            currentScene.render(g);
         } else {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            if (AppController.showWaitMessage) {
               g.drawString("请稍后.....", 120, 160, Graphics.HCENTER | Graphics.TOP);
            } else {
               g.drawString("按任意键继续游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
            }
         }
      }

   }

   public final void run() {
      // GameMain is registered on the loop thread, so its onEnter runs here rather than on the UI
      // thread.
      GameBase.setScene(new GameMain());

      while(this.running) {
         try {
            long startTimeMs = System.currentTimeMillis();
            // Re-read each frame so a scene chosen with setScene takes effect on the next
            // iteration.
            currentScene = GameBase.getCurrentScene();
            // Once the wait after a resume runs out, the message goes and the track plays again,
            // unless the canvas was hidden again during the wait.
            if (AppController.showWaitMessage && AppController.waitTimer.isExpired()) {
               AppController.showWaitMessage = false;
               if (!AppController.paused) {
                  GameMain.musicPlayer.playIndex(GameMain.musicPlayer.currentIndex, true, 1, -1);
               }
            }

            if (currentScene != null) {
               // An event posted since the last frame becomes active before onUpdate. An active
               // event that is not consumed stays active in later frames until a newer one
               // replaces it.
               Input.dispatchPendingEvent();
               currentScene.onUpdate();
            }

            this.repaint();
            // serviceRepaints blocks until paint finishes, so drawing is counted in the timed
            // frame.
            this.serviceRepaints();
            long endTimeMs = System.currentTimeMillis();
            // Sleeps the rest of the frame budget but at least 10 ms: with frameDelayMs 30, a 12
            // ms frame sleeps 18 ms and a 25 ms frame sleeps 10.
            long sleepMs = AppController.frameDelayMs - (endTimeMs - startTimeMs);
            Thread.sleep(Math.max(10L, sleepMs));
         } catch (Exception e) {
            // Errors are only printed, so one failing frame does not stop the loop.
            e.printStackTrace();
         }
      }

   }

   /**
    * Whether music was on is saved before release, so the resuming press knows whether to show the
    * wait message and restart the track.
    */
   protected final void hideNotify() {
      AppController.paused = true;
      AppController.showPauseHint = MusicPlayer.musicEnabled;
      MusicPlayer.release();
   }

   protected final void showNotify() {
   }

   /**
    * Bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, digits 1 to 9 from 16 to 4096, 0 is 8192, star 16384,
    * pound 32768, FIRE 65536, and codes -6 and -7 are 131072 and 262144. Each goes into both
    * pressedKeys and heldKeys.
    */
   public final void keyPressed(int keyCode) {
      int action;
      if (keyCode == -6) {
         pressedKeys |= 131072;
         heldKeys |= 131072;
      } else if (keyCode == -7) {
         pressedKeys |= 262144;
         heldKeys |= 262144;
      } else if (keyCode == KEY_NUM1) {
         pressedKeys |= 16;
         heldKeys |= 16;
      } else if (keyCode == KEY_NUM2) {
         pressedKeys |= 32;
         heldKeys |= 32;
      } else if (keyCode == KEY_NUM3) {
         pressedKeys |= 64;
         heldKeys |= 64;
      } else if (keyCode == KEY_NUM4) {
         pressedKeys |= 128;
         heldKeys |= 128;
      } else if (keyCode == KEY_NUM5) {
         pressedKeys |= 256;
         heldKeys |= 256;
      } else if (keyCode == KEY_NUM6) {
         pressedKeys |= 512;
         heldKeys |= 512;
      } else if (keyCode == KEY_NUM7) {
         pressedKeys |= 1024;
         heldKeys |= 1024;
      } else if (keyCode == KEY_NUM8) {
         pressedKeys |= 2048;
         heldKeys |= 2048;
      } else if (keyCode == KEY_NUM9) {
         pressedKeys |= 4096;
         heldKeys |= 4096;
      } else if (keyCode == KEY_NUM0) {
         pressedKeys |= 8192;
         heldKeys |= 8192;
      } else if (keyCode == KEY_STAR) {
         pressedKeys |= 16384;
         heldKeys |= 16384;
      } else if (keyCode == KEY_POUND) {
         pressedKeys |= 32768;
         heldKeys |= 32768;
      }

      // When numericKeysEnabled is false, digits 1 to 9 skip game-action mapping, so pressing 2
      // sets only 32 even if the device maps it to UP. 0, star and pound still map.
      if (AppController.numericKeysEnabled || keyCode < KEY_NUM1 || keyCode > KEY_NUM9) {
         if ((action = this.getGameAction(keyCode)) == FIRE) {
            pressedKeys |= 65536;
            heldKeys |= 65536;
         } else if (action == UP) {
            pressedKeys |= 1;
            heldKeys |= 1;
         } else if (action == DOWN) {
            pressedKeys |= 2;
            heldKeys |= 2;
         } else if (action == LEFT) {
            pressedKeys |= 4;
            heldKeys |= 4;
         } else if (action == RIGHT) {
            pressedKeys |= 8;
            heldKeys |= 8;
         }
      }

      // While paused, a press only resumes and queues no event, unless keyCode is 0. Clearing
      // pressedKeys makes each pending event carry only this press's bits; heldKeys keeps the
      // keys still held.
      if (keyCode == 0 || !AppController.paused) {
         // Type 1 marks a key event, so consumeKeyEvent tests its bits.
         Input.setPendingEvent(new UiEvent(1, pressedKeys, -1, -1));
         Input.setInput(1, heldKeys, -1, -1);
         pressedKeys = 0;
      } else {
         AppController.paused = false;
         if (AppController.showPauseHint) {
            System.out.println("1");
            AppController.showWaitMessage = true;
            AppController.waitTimer = StopWatch.create(2000L);
         }

         // The resuming press leaves no held bits behind for the game.
         resetInput();
      }
   }

   /**
    * Clears the bits keyPressed set, using complement masks: -131073 is ~131072, and so on.
    * pressedKeys is left alone and no event is queued; only the held snapshot in Input is
    * refreshed.
    */
   protected final void keyReleased(int keyCode) {
      if (keyCode == -6) {
         heldKeys &= -131073;
      } else if (keyCode == -7) {
         heldKeys &= -262145;
      } else if (keyCode == KEY_NUM1) {
         heldKeys &= -17;
      } else if (keyCode == KEY_NUM2) {
         heldKeys &= -33;
      } else if (keyCode == KEY_NUM3) {
         heldKeys &= -65;
      } else if (keyCode == KEY_NUM4) {
         heldKeys &= -129;
      } else if (keyCode == KEY_NUM5) {
         heldKeys &= -257;
      } else if (keyCode == KEY_NUM6) {
         heldKeys &= -513;
      } else if (keyCode == KEY_NUM7) {
         heldKeys &= -1025;
      } else if (keyCode == KEY_NUM8) {
         heldKeys &= -2049;
      } else if (keyCode == KEY_NUM9) {
         heldKeys &= -4097;
      } else if (keyCode == KEY_NUM0) {
         heldKeys &= -8193;
      } else if (keyCode == KEY_STAR) {
         heldKeys &= -16385;
      } else if (keyCode == KEY_POUND) {
         heldKeys &= -32769;
      }

      int action;
      // Same digit filter as keyPressed, so bits set through a game action are cleared by the same
      // rule.
      if (AppController.numericKeysEnabled || keyCode < KEY_NUM1 || keyCode > KEY_NUM9) {
         if ((action = this.getGameAction(keyCode)) == FIRE) {
            heldKeys &= -65537;
         } else if (action == UP) {
            heldKeys &= -2;
         } else if (action == DOWN) {
            heldKeys &= -3;
         } else if (action == LEFT) {
            heldKeys &= -5;
         } else if (action == RIGHT) {
            heldKeys &= -9;
         }
      }

      Input.setInput(1, heldKeys, -1, -1);
   }

   protected final void pointerDragged(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerState = (byte)(pointerState | 8);
   }

   /**
    * The press is queued as an event even while paused.
    */
   protected final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerState = (byte)(pointerState | 1);
      Input.setInput(8, -1, x, y);
      Input.setPendingEvent(new UiEvent(8, -1, x, y));
      // isInsideRect is strict, so a press on the screen's outer edge, such as x or y of 0, does
      // not resume.
      if (AppController.paused && Input.isInsideRect(x, y, 0, 0, 240, 320)) {
         AppController.paused = false;
         if (AppController.showPauseHint) {
            AppController.showWaitMessage = true;
            AppController.waitTimer = StopWatch.create(2000L);
         }

      } else {
         // This branch also runs for every unpaused press. resetInput sets the pointer fields just
         // written back to -1 and 0 and clears the key masks, so scenes see the press only through
         // the queued UiEvent.
         resetInput();
      }
   }

   protected final void pointerReleased(int x, int y) {
      pointerX = -1;
      pointerY = -1;
      pointerState = 0;
      // Release is queued as a type 8 event at -1, -1, which falls outside any rect whose origin
      // is 0 or greater.
      Input.setPendingEvent(new UiEvent(8, -1, pointerX, pointerY));
      Input.setInput(8, -1, pointerX, pointerY);
   }

   protected final void keyRepeated(int keyCode) {
   }
}
