/*
 * Keeps a list of scenes that grows by one for each new scene and tracks which is current; the
 * game loop reads getCurrentScene each frame.
 */
package solreZo.main;

import javax.microedition.lcdui.Graphics;

public abstract class GameBase {
   static GameBase[] scenes = null;
   static int currentSceneIndex = -1;

   public abstract void onEnter();

   public abstract void onUpdate();

   public abstract void render(Graphics g);

   /**
    * onEnter runs only when a scene object is first added. Switching back to an already registered
    * instance just moves the index with no onEnter call. Scenes are matched by identity and never
    * removed.
    */
   public static final void setScene(GameBase scene) {
      if (scenes == null) {
         scenes = new GameBase[1];
         currentSceneIndex = 0;
         scene.onEnter();
         scenes[currentSceneIndex] = scene;
      } else {
         for(int i = 0; i < scenes.length; ++i) {
            if (scenes[i] == scene) {
               currentSceneIndex = i;
               return;
            }
         }

         GameBase[] newScenes = new GameBase[scenes.length + 1];
         System.arraycopy(scenes, 0, newScenes, 0, scenes.length);
         scenes = newScenes;
         currentSceneIndex = scenes.length - 1;
         scene.onEnter();
         scenes[currentSceneIndex] = scene;
      }

   }

   /**
    * Returns null before any scene is set.
    */
   public static final GameBase getCurrentScene() {
      if (scenes == null) {
         return null;
      } else if (currentSceneIndex < 0) {
         return null;
      } else {
         return currentSceneIndex >= scenes.length ? null : scenes[currentSceneIndex];
      }
   }
}
