/*
 * Plays background music from bundled resources through one media Player kept in static fields, so
 * every instance shares it. playIndex maps an index to a resource path and only starts it when
 * music is enabled and nothing is in the STARTED state. play releases any earlier player,
 * loadPlayer builds and realizes a new one from the resource, and play then prefetches and starts
 * it. release stops and frees the shared player and clears the static references.
 */
package util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    /**
     * playIndex picks from this array by index, so valid indexes are 0 to 2; any other index
     * throws inside playIndex, where it is caught and printed.
     */
    private String[] musicPaths = {"/music/1", "/music/2", "/music/0"};
    public static Player player;
    /**
     * Audio mime-types, add more if needed.
     */
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    public static String currentPath = "";
    /**
     * Background sound flag.
     */
    public static boolean musicEnabled = false;
    public int currentIndex = 0;

    /**
     * audioType picks the mime type from mimeTypes, and loop is used only when applyLoopCount is
     * true.
     */
    public final void playIndex(int index, boolean applyLoopCount, int audioType, int loop) {
        try {
            if (musicEnabled) {
                //如果当前不是播放状态我才播放
                if (MusicPlayer.isPlaying()) {
                } else {
                    currentIndex = index;
                    final String file = musicPaths[index];
                    play(file, applyLoopCount, audioType, loop);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 播放音乐，可以循环播放也可以只播放一次
     */
    public final void play(String file, boolean applyLoopCount, int audioType, int loop) {
        if (currentPath.equals(file)) {
            return;
        }

        // Releasing first means at most one player is held at a time.
        MusicPlayer.release();
        /**
         * Background music player
         */
        loadPlayer(file, applyLoopCount, audioType, loop);

        try {
            // player stays null when the resource is missing, so nothing is started then.
            if (player != null) {
                player.realize();
                player.prefetch();
                player.start();
            }
        } catch (Exception e) {
            System.out.println("出错的音乐是" + file);
            e.printStackTrace();
        }

    }

    public final void loadPlayer(String file, boolean applyLoopCount, int audioType, int loop) {
        try {
            // The ".mid" suffix is added for every audioType.
            final InputStream is = getClass().getResourceAsStream(file + ".mid");
            if (is != null) {
                player = Manager.createPlayer(is, mimeTypes[audioType]);
                player.realize();
                if (applyLoopCount) {
                    // Otherwise the player keeps its default loop count.
                    player.setLoopCount(loop);
                }
            }
            setVolume(30);
            System.gc();
        } catch (Exception me) {
            me.printStackTrace();
        }
    }

    /**
     * Check for music playing.
     *
     * @return TRUE if playing
     */
    public final static boolean isPlaying() {
        // Only STARTED counts, so a realized or prefetched player that is stopped reports false.
        if (player != null && player.getState() == Player.STARTED) {
            return true;
        }

        return false;
    }

    /**
     * Get the state of the player.
     *
     * @return int constant of javax.microedition.media.Player class
     */
    public final static int getPlayerState() {
        if (player != null) {
            return player.getState();
        }

        return Player.CLOSED;
    }

    /**
     * Safely release the resources that are being held.
     *
     */
    public final static void release() {
        try {
            if (player != null) {
                // The player is stopped, deallocated and closed in that order before the reference
                // is dropped; if a step throws, player and currentPath are left as they were.
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentPath = "";
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the volume of the player.
     *
     */
    public final void setVolume(int volume) {
        final VolumeControl volumeCtl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        // The MMAPI level scale runs from 0 to 100, so loadPlayer's value of 30 means thirty
        // percent.
        volumeCtl.setLevel(volume);
    }
}
