/*
 * Runs a two-screen flow chosen by the static state byte. onEnter sets up the resource cache and
 * the shared MusicPlayer, then starts an IntroScreen in state 0. onUpdate and render pass each
 * tick to whichever screen the state selects. The intro hands over by calling startMenu, which
 * frees the intro, switches to state 2 and creates the GameCanvas that gets all later ticks. The
 * static instance field is how other classes reach the running object.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

import solreZo.main.AppController;
import solreZo.main.GameBase;
import solreZo.main.MainMIDlet;
import game.ui.Input;
import res.ResourceCache;
import util.MusicPlayer;
import util.TextDrawer;

public final class GameMain extends GameBase {

    /**
     * render and onUpdate handle only 0 and 2, so the starting value 1 delegates nothing until
     * onEnter runs.
     */
    public static byte state = 1;
    public IntroScreen introScreen;
    public GameCanvas menuScreen;
    public static MusicPlayer musicPlayer;
    public static GameMain instance;
    public int flags[];
    public int counters[];
    public int values[];
    public static long timestamps[];

    public GameMain() {
        // Set first so screens created later, such as IntroScreen in its state 3, can call back
        // through GameMain.instance.
        instance = this;
        resetArrays();
        TextDrawer.loadFont();
    }

    public final void render(Graphics g) {
        g.setFont(Input.font);
        TextDrawer.fillScreen(g, 0);
        switch (state) {
            case 0: // 启动屏
                renderIntro(g);
                break;

            case 2:
                renderMenu(g);
                break;
        }
        return;

    }

    /**
     * The arrays are allocated on an instance's first call; the static timestamps are shared, so
     * a later instance allocates them anew. Later calls only reset values: flags go to 2 and the
     * rest to 0.
     */
    public final void resetArrays() {
        if (flags == null) {
            flags = new int[30];
            counters = new int[30];
            values = new int[30];
            timestamps = new long[30];
        }
        // The bound is the static array's length, so all four arrays must keep the same size, 30
        // here.
        for (int i = 0; i < timestamps.length; i++) {
            flags[i] = 2;
            counters[i] = 0;
            values[i] = 0;
            timestamps[i] = 0L;
        }

    }

    public final void onEnter() {
        ResourceCache.init("", 360000);
        // Created before startIntro because IntroScreen plays through this static player as soon
        // as music is turned on.
        musicPlayer = new MusicPlayer();
        startIntro();
    }

    public final void onUpdate() {
        // Updates stop while paused, but render still draws the current screen.
        if (AppController.paused) {
            return;
        }
        switch (state) {
            case 0: // 启动屏
                updateIntro();

                break;

            case 2:
                updateMenu();
                break;
        }
    }


    public final void startIntro() {
        state = 0;
        introScreen = new IntroScreen(null);
    }
    public final void updateIntro() {
        if (introScreen != null) {
            introScreen.update();
        }
    }

    public final void renderIntro(Graphics g) {
        if (introScreen != null) {
            introScreen.render(g);
        }
    }

    public final void startMenu() {
        // IntroScreen calls this on every update while in its state 3, so this guard stops a
        // second call from creating another canvas.
        if (menuScreen != null) {
            return;
        }
        if (introScreen != null) {
            introScreen.release();
            introScreen = null;
        }
        state = 2;
        menuScreen = new GameCanvas();
        // Music starts here only if the intro's prompt set musicEnabled to true.
        if (MusicPlayer.musicEnabled) {
            MusicPlayer.release();
            musicPlayer.playIndex(0, true, 1, -1);
        }

        ScriptEngine.save();
    }

    public final void updateMenu() {
        if (menuScreen != null) {
            menuScreen.update();
        }
    }

    public final void renderMenu(Graphics g) {
        if (menuScreen != null) {
            menuScreen.paint(g);
        }
    }

    public static final void openUrl(String url) {
        try {
            MainMIDlet.getInstance().platformRequest(url);
        } catch (ConnectionNotFoundException connectionExc) {
            connectionExc.printStackTrace();
        }
    }
}
