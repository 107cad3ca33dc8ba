/*
 * Keeps at most one MediaPlayer: playSound releases any previous player before creating the next,
 * and the end of playback releases it too.
 */
package helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one alarm sound as a preview (MediaPlayer). A new sound or release() stops the last one.
 * The name tags its log lines.
 */
public class SoundPreviewPlayer {

    private final Context context;
    private final String name;
    private MediaPlayer player;

    public SoundPreviewPlayer(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void playSound(Uri uri) {
        release();
        // create prepares the player and returns null when the uri cannot be played; that case is
        // logged and leaves no player.
        player = MediaPlayer.create(context, uri);
        if (player == null) {
            Log.w(name, "cannot play " + uri);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Frees the player once the sound ends, so a finished preview holds no media
                // resources.
                release();
            }
        });
        player.start();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
