/*
 * Keeps at most one MediaPlayer alive for the process through a lazily created shared instance,
 * and play and stop are synchronized on it so they never interleave. play always tears down the
 * current player before building the next one, and the field only ever holds a player that started
 * without error.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one sound from the app's assets at a time, such as the stop reminder's beep.
 */
public class SoundPlayer {

    private static SoundPlayer instance;

    /**
     * Null when nothing is playing; stop releases it and clears it, and play replaces it.
     */
    private MediaPlayer player;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Stops any sound playing, then plays the asset from startMs, over and over when loop is set.
     */
    public synchronized void play(Context context, boolean loop, int startMs, String assetName) throws IOException {
        // Stopping first means a new sound replaces the old one rather than overlapping it, and
        // player stays null if the new one then fails.
        stop();
        AssetFileDescriptor sound = context.getAssets().openFd(assetName);
        MediaPlayer newPlayer = new MediaPlayer();
        try {
            newPlayer.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            newPlayer.setLooping(loop);
            newPlayer.prepare();
            newPlayer.seekTo(startMs);
            newPlayer.start();
        } catch (IOException | RuntimeException e) {
            // A failed setup releases the new player so its native resources are not left behind,
            // then the same exception goes on to the caller.
            newPlayer.release();
            throw e;
        } finally {
            // Closed on success and failure alike, so no asset descriptor stays open past this
            // call.
            sound.close();
        }
        // Assigned only after start returned, so stop never meets a half-built player.
        player = newPlayer;
    }

    public synchronized void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
