package unnamed;

import javax.microedition.media.Manager;

/**
 * Background music: /snd/music{n}.mid played through javax.microedition.media. Without a sound
 * device (or with the file missing) the player fails quietly and the game goes on.
 */
public final class SoundManager {

    public static boolean soundOn = false;

    private static javax.microedition.media.Player music;
    private static int musicId = -1;

    /** Plays music n over and over, if sound is on. */
    public static void playMusic(int n) {
        playMusicLoop(n, -1);
    }

    /** Plays music n loops times (-1: for ever), if sound is on; music n already playing goes on. */
    public static void playMusicLoop(int n, int loops) {
        if (!soundOn) {
            return;
        }
        // The same piece still playing is left alone, so repeated calls don't restart it. Once its
        // loops run out it is no longer STARTED, and a call plays it again.
        if (music != null && musicId == n && music.getState() == javax.microedition.media.Player.STARTED) {
            return;
        }
        stopMusic();
        try {
            music = Manager.createPlayer(SoundManager.class.getResourceAsStream("/snd/music" + n + ".mid"), "audio/midi");
            music.realize();
            music.prefetch();
            music.setLoopCount(loops);
            music.start();
            musicId = n;
        } catch (Exception e) {
            // Any failure, such as no device or no file, ends with music null and musicId -1.
            stopMusic();
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                // stop may throw; close and the reset still run.
                music.stop();
            } catch (Exception e) {
            }
            music.close();
            music = null;
        }
        musicId = -1;
    }
}
