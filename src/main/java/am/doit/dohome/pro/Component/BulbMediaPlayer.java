/*
 * Wraps one Android MediaPlayer to play audio from an asset file or a path, registers itself as
 * every callback of that player, and tracks whether it is playing and prepared. The call order is
 * setDataSource, which creates the player if needed and resets it, then prepareAsync. onPrepared
 * then notifies the listener and starts playback on its own. switchPlayState pauses or resumes
 * playback. stop, completion and error all release the player, so setDataSource must be called
 * again before replaying.
 */
package am.doit.dohome.pro.Component;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class BulbMediaPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * This is null before the first setDataSource and after stop, which is why the public methods
     * check it before use.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Set true as soon as prepareAsync is called, before playback really begins, so isPlaying also
     * reports a pending start.
     */
    private boolean bePlaying = false;
    /**
     * Becomes true only in onPrepared and is cleared whenever the data source is reset, so
     * switchPlayState never calls start on an unprepared player.
     */
    private boolean isPrepared = false;
    /**
     * Keeps its last value after stop releases the player; it returns to -1 only when
     * setDataSource creates a new player.
     */
    private int playState = -1;     // -1=initial, 0=paused, 1=played, 2=stoped, 99=null
    private MediaPlayerListener playerListener;
    protected final String TAG = "BulbMediaPlayer";

    public interface MediaPlayerListener {
        void onPrepared(MediaPlayer mp);
        void onCompletion();
        void onError();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Interface
    ///////////////////////////////////////////////////////////////////////////
    // set player listener
    public void setMediaPlayerListener(MediaPlayerListener listener) {
        playerListener = listener;
    }

    public boolean isPlaying() {
        return bePlaying;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Only applies while playing; a seek on a paused or unprepared player is ignored.
     */
    public void seekTo(int microSeconds) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(microSeconds);
        }
    }

    // -1=initial, 0=paused, 1=played, 2=stoped, 99=null
    public int getPlayState() {
        return playState;
    }

    // if playing, pause it, else start it
    public int switchPlayState() {

        // If a player exists but is neither playing nor prepared, nothing changes and the previous
        // playState is returned. Without a player, the state becomes 99.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                bePlaying = false;
                playState = 0;
            } else if (isPrepared) {
                mediaPlayer.start();
                bePlaying = true;
                playState = 1;
            }

            return playState;
        }

        playState = 99;
        bePlaying = false;
        return playState;
    }

    public void stop() {

        // Releases the player whatever its state. playState becomes 2 only if playback was
        // interrupted; otherwise it keeps its last value.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playState = 2;
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }

        bePlaying = false;
    }

    /**
     * Must follow setDataSource. If that call failed, the player is already null and this does
     * nothing. A failure here releases the player through stop.
     */
    public void prepareAsync(){
        if (mediaPlayer != null) {
            try {
                mediaPlayer.prepareAsync();
                bePlaying = true;
            } catch (IllegalArgumentException e) {
                stop();
                e.printStackTrace();
            } catch (SecurityException e) {
                stop();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                stop();
                e.printStackTrace();
            }
        }
    }

    // set data source from a local path(assets)
    public BulbMediaPlayer setDataSource(String localPath, Context context) {
        // Listeners are registered again on every call. reset returns a reused player to the idle
        // state so a new source can be set. An asset that openFd cannot open throws IOException,
        // and stop then releases the player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playState = -1;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playState = 2;
        }

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        AssetFileDescriptor afd = null;
        try {
            afd = context.getAssets().openFd(localPath);
            mediaPlayer.reset();
            isPrepared = false;
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            stop();
            e.printStackTrace();
        } finally {
            // The asset descriptor is closed in finally, after setDataSource has taken its file
            // descriptor, offset and length, so it is closed on both the success and the failure
            // path.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return this;
    }

    // Set data source from a path, call prepareAsync() afterwards
    public BulbMediaPlayer setDataSource(String remotePath) {
        // Returns this so calls chain, for example setDataSource(url).prepareAsync(); any of the
        // four caught exceptions releases the player, leaving prepareAsync a no-op.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playState = -1;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playState = 2;
        }

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        try {
            mediaPlayer.reset();
            isPrepared = false;
            mediaPlayer.setDataSource(remotePath);
        } catch (IOException e) {
            stop();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            stop();
            e.printStackTrace();
        } catch (SecurityException e) {
            stop();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            stop();
            e.printStackTrace();
        }

        return this;
    }



    ///////////////////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is released before the listener is told, so a listener that starts new
        // playback gets a fresh player through setDataSource.
        stop();

        if (playerListener != null) {
            playerListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        // The listener is notified before the player is released. Returning false tells
        // MediaPlayer that the error was not handled here.
        if (playerListener != null) {
            playerListener.onError();
        }
        stop();
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The listener sees the prepared player before start is called, so it can adjust the
        // player first.
        isPrepared = true;
        if (playerListener != null) {
            playerListener.onPrepared(mp);
        }
        mp.start();
        bePlaying = true;
    }
}
