/*
 * Plays one alert sound at a time through a MediaPlayer on the music stream, from an http URL or
 * an app asset path, and swaps a pair of optional icons while it plays. play sets the busy flag
 * and saves the music volume. Unless the device is in silent mode, it then sets a new volume, and
 * it prepares the player asynchronously; the prepared listener starts playback. stop runs on
 * completion, on errors, after failed setup and from dispose, and undoes all of this: it restores
 * the icons and the saved volume, releases the player and clears the busy flag so the next play
 * can proceed.
 */
package app.alert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melbetro.saferi.AppUtils;
import com.melbetro.saferi.R;

public class AudioAlertPlayer {
    public boolean debuggable = false;
    public Context context = null;

    public AudioManager audioManager = null;
    public MediaPlayer mediaPlayer = null;

    public boolean playing = false;
    public ImageView idleIcon = null;
    public ImageView activeIcon = null;
    /**
     * Music-stream volume from before the first play, or -1 when nothing is saved; stop writes it
     * back and resets it to -1.
     */
    public int savedVolume = -1;

    public String filePath = "";
    public boolean showErrors = false;

    public AudioAlertPlayer(Context context) {
        this.context = context;
        this.debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void dispose(){
        stop();
    }

    /**
     * 알림음을 재생합니다.
     * @param volume -1-최대볼륨의 비례치 0-음소거 1-100% 볼륨
     */
    public int play(final String filePath, final byte volume, final ImageView idleIcon, final ImageView activeIcon, final boolean showErrors) {
        // Returns 0 once asynchronous preparation has begun, -1 while another sound is still
        // playing, and -9 when setup threw; failures during preparation or playback are handled
        // later by the error listener.
        int result = 0;
        // The busy check comes before any field is overwritten, so a rejected call leaves the
        // running playback's icons and path untouched.
        if(this.playing) {
            if(showErrors) {
                Toast.makeText(this.context, this.context.getString(R.string.utils_audio_wait), Toast.LENGTH_SHORT).show();
            }

            return -1;
        }

        this.playing = true;
        this.filePath = filePath;
        this.idleIcon = idleIcon;
        this.activeIcon = activeIcon;
        this.showErrors = showErrors;

        if(null != this.idleIcon) { this.idleIcon.setVisibility(View.GONE); }
        if(null != this.activeIcon) { this.activeIcon.setVisibility(View.VISIBLE); }

        try {

            int currentVolume;

            if (!AppUtils.isSilentMode(this.context)) {

                int streamRingNowVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                int streamRingMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                int streamNowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // Only the first value is kept, so stop restores the volume from before this
                // player changed it.
                if(-1==this.savedVolume) { this.savedVolume = streamNowVolume; }

                if(-1 == volume) {
                    // Maps the ring level onto the music range using integer division; ring 5 of 7
                    // with a music maximum of 15 gives 15 / 7 = 2, so the music stream is set to
                    // 10.
                    currentVolume = streamRingNowVolume * (streamMaxVolume / streamRingMaxVolume);
                }
                else if(0 == volume) {
                    currentVolume = 0;
                }
                else {
                    // Percentage of the music maximum, truncated; 50 with a maximum of 15 gives 7.
                    currentVolume = (int) (streamMaxVolume * (volume / 100.0F));
                }

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
            mediaPlayer = new MediaPlayer();
            if (this.filePath.startsWith("http://")) {
                mediaPlayer.setDataSource(this.context, Uri.parse(this.filePath));
            }
            else {
                final AssetFileDescriptor afd = this.context.getAssets().openFd(this.filePath);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }

            mediaPlayer.setVolume(1.0F, 1.0F);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            // Completion runs the same cleanup as a manual stop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    if(AudioAlertPlayer.this.showErrors) {
                        Toast.makeText(context, context.getString(R.string.utils_audio_fail), Toast.LENGTH_SHORT).show();
                    }

                    stop();
                    String errMsg = String.format("ERR[-11] 음원파일[%s]을 재생할 수 없습니다. CLASS[%s], ARG1[%d], ARG2[%d]", AudioAlertPlayer.this.filePath, getClass().getName(), arg1, arg2);
                    AppUtils.reportError(context, errMsg,"");

                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        }
        catch (Exception ex) {
            if(this.showErrors) {
                Toast.makeText(this.context, this.context.getString(R.string.utils_audio_fail), Toast.LENGTH_SHORT).show();
            }

            // Cleanup runs before reporting, so the player, icons and volume are restored even
            // when setup failed part-way.
            stop();
            String errMsg = "ERR[-12] 음원파일[" + this.filePath + "]을 재생할 수 없습니다:" + ex.getLocalizedMessage();
            AppUtils.reportError(context, errMsg, AppUtils.stackTraceToString(ex.getStackTrace()));

            result = -9;
        }

        return result;
    }

    /**
     * Each icon and the player are nulled after being reset, so a repeated call only clears the
     * flag.
     */
    public void stop() {
        if(null != this.idleIcon) {
            this.idleIcon.setVisibility(View.VISIBLE);
            this.idleIcon = null;
        }

        if(null != this.activeIcon) {
            this.activeIcon.setVisibility(View.GONE);
            this.activeIcon = null;
        }

        try {
            if(null != mediaPlayer) {
                if(mediaPlayer.isPlaying()) { mediaPlayer.stop(); }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if(-1 != this.savedVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
            }

            this.savedVolume = -1;
        }
        catch(Exception ex) {
        }

        // This sits outside the try, so the busy flag is cleared even when releasing the player or
        // restoring the volume throws.
        this.playing = false;
    }
}
