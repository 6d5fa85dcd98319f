/*
 * Routes media session transport commands and headset button presses to a MusicService. Most
 * handlers catch and print exceptions so a failed command does not propagate into the media
 * session. Headset hook presses are counted and, after a 300 ms quiet period, resolved into
 * play/pause, next or previous.
 */
package app.belvalor.free.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import app.belvalor.free.services.MusicService;

public class MMediaSessionCompatCallback extends MediaSessionCompat.Callback {

    private MusicService musicService;

    public MMediaSessionCompatCallback(MusicService musicService) {
        this.musicService = musicService;
    }

    @Override
    public void onPlay() {
        super.onPlay();
        try {
            musicService.onStart();
            if (!musicService.successfullyRetrievedAudioFocus()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        try {
            musicService.next();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        try {
            musicService.previous();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            musicService.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);
        // The position is narrowed from long to int for MusicService.seekTo.
        musicService.seekTo((int) pos);
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Headset hook events are always consumed; only the key-up of a short press is counted, so
        // each click registers once, while other keys fall back to default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isLongPress()) {
                onRemoteClick();
            }
            return true;
        } else {
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
    }

    public int mClickCount;
    private Handler handler;
    // Headset button: one click toggles playback, two skip to next, more go to previous
    private final Runnable mButtonHandler = new Runnable() {
        @Override
        public void run() {
            if (mClickCount == 1) {
                musicService.tooglePlayer();
            } else if (mClickCount == 2) {
                onSkipToNext();
            } else {
                onSkipToPrevious();
            }
            // Resetting the count lets the next burst of clicks start from zero.
            mClickCount = 0;
        }
    };
    /**
     * Each click cancels the pending resolution and reschedules it 300 ms later, so clicks closer
     * together than that accumulate: three clicks 200 ms apart resolve once, 300 ms after the
     * last, with count 3, skipping to previous.
     */
    private void onRemoteClick() {
        mClickCount++;
        if (handler == null) {
            // Created lazily on the first click and bound to the looper of the calling thread.
            handler = new Handler();
        }
        handler.removeCallbacks(mButtonHandler);
        handler.postDelayed(mButtonHandler, 300);
    }

}
