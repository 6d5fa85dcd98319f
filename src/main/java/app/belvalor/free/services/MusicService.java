/*
 * Runs music playback as a foreground service that holds one ExoPlayer, a media session and a
 * custom notification whose buttons send intents back to the service. onStartCommand either loads
 * a playlist from intent extras and starts a track through passarMusica and exoplayerCreateMedia,
 * or handles a notification button through temControlMusic. Player callbacks, phone-call state,
 * audio-focus changes and headphone unplugging all funnel into the shared onStart, pause and
 * onStop methods. The service reports progress to the rest of the app through local broadcasts and
 * to bound activities through MyBinder, and shuffle order is kept in a separate index list.
 */
package app.belvalor.free.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import app.belvalor.free.MainActivity;
import app.belvalor.free.R;
import app.belvalor.free.models.Music;
import app.belvalor.free.util.ConstantsJava;
import app.belvalor.free.util.LockManager;
import app.belvalor.free.util.MMediaSessionCompatCallback;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener {

    /**
     * Cleared on every track change by passarMusica.
     */
    private Bitmap iconNotication;
    private LockManager lockManager;
    Notification notification;
    private NotificationManager mNotificationManager;
    private MediaSessionCompat mMediaSessionCompat;
    private MediaControllerCompat.TransportControls mTransportController;
    private SimpleExoPlayer player;

    /**
     * Read from the start intent; the service only stores it for callers.
     */
    public int quemChama;
    /**
     * Set true once a track has been started and false again after onStop releases the player.
     */
    boolean executando = false;

    /**
     * Cleared when a new track starts loading and set by prepared() once ExoPlayer reports its
     * tracks.
     */
    boolean prepared = false;
    /**
     * Index into musicList, or into listPAleatorio when shuffle is on; -1 means no track has been
     * chosen yet.
     */
    public int musicPosition = -1;
    private boolean aleatorio = false;

    /**
     * Holds "title - artist" of the current track so passarMusica can tell whether a request
     * repeats the track already loaded.
     */
    public String namePlaying = "none";

    public boolean loop = false;
    public boolean notificationChange = false;
    /**
     * Set when a call or a transient focus loss interrupts playback, so that call-idle and
     * focus-gain can resume it once; they reset it when they do.
     */
    public boolean tavaTocando = false;
    private PhoneStateListener phoneStateListener;
    public boolean close = false;
    /**
     * Set by onPause and reset whenever the notification is rebuilt.
     */
    public boolean pauseNotShowNotitication = false;
    /**
     * The same ID is passed to startForeground and to every notify call, so each rebuild replaces
     * the one foreground notification.
     */
    private int ID_NOTIFICATION = 7870;
    private List<Music> musicList = new ArrayList<>();
    /**
     * Shuffled permutation of musicList indices; kept the same size as musicList while shuffle is
     * on and empty while it is off.
     */
    private List<Integer> listPAleatorio = new ArrayList<>();
    boolean sendError = true;

    /**
     * Default player volume on a 0..1 scale, replaced in onCreate by any stored preference and
     * reapplied to each new player.
     */
    public float volume = 0.7f;
    private Music musicPlaying;

    @Override
    public IBinder onBind(Intent intent) {
        // Media browsers bind through the browser service; every other bind gets a binder that
        // hands back this same service instance, so in-process callers invoke its public methods
        // directly.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A stored value of -1 marks "no preference saved", so the 0.7 default is kept in that
        // case.
        float vol = getSharedPreferences("true_mp3_preference", Context.MODE_PRIVATE).getFloat("volume_app", -1f);
        if (vol != -1f) {
            volume = vol;
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Order matters: the channel must exist on Android O and later before a notification is
        // posted to it, and the session must exist before createNoficatiion reads its session
        // activity, because startForeground needs the finished notification.
        createChannel();
        initMediaSession();
        createNoficatiion();
        startForeground(ID_NOTIFICATION,notification);
        lockManager = new LockManager(this);
        // Registered here and unregistered in onDestroy; both calls must stay paired.
        initNoisyReceiver();

        callListener();
    }

    /**
     * Pauses playback for phone calls and resumes it afterwards, using tavaTocando to remember
     * whether music was playing when the call began.
     */
    private void callListener() {
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                try {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        try {
                            if (isPlaying()) {
                                tavaTocando = true;
                            }
                        } catch (Exception e) {
                        }
                        // A ringing call always pauses, whether or not music was playing; only the
                        // flag depends on isPlaying().
                        pause();
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (tavaTocando) {
                            // Back to idle after a call: playback resumes only if it had been
                            // interrupted, using the existing player without re-preparing it.
                            tavaTocando = false;
                            onStart();
                        }
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (isPlaying()) {
                            tavaTocando = true;
                            pause();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        Context ctx = getApplicationContext();
        TelephonyManager mTelephonyManager;
        mTelephonyManager = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * The channel ID here must match the one given to NotificationCompat.Builder in
     * createNoficatiion; sound and vibration are turned off so track updates stay silent.
     */
    public void createChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_true_mp3_music";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, "whatlisten channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Whatlisten service");
            channel.enableLights(false);
            channel.setVibrationPattern(null);
            channel.setSound(null, null);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // An intent carrying the equalizer flag skips the playlist and control handling and
            // only rebuilds the player for the current track.
            if (intent.getBooleanExtra("equalizer", false)) {
                exoplayerCreateMedia(musicPlaying.getLink());
            } else if (!temControlMusic(intent)) {
                // A start intent is expected to carry the track list under "musics" and the index
                // under "position" (default 0); a missing list or an out-of-range index throws and
                // is swallowed by the catch below, so nothing plays.
                musicList = intent.getParcelableArrayListExtra("musics");
                musicPosition = intent.getIntExtra("position", 0);
                musicPlaying = musicList.get(musicPosition);
                intent.getBooleanExtra("days", false);
                quemChama = intent.getIntExtra("quemChama", 0);

                // Calling the setter with the current flag rebuilds listPAleatorio when the new
                // list has a different size than the old shuffle order.
                setAleatorio(isAleatorio());
                passarMusica(musicList, musicPosition, false, false, true);
                MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
                executando = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_REDELIVER_INTENT makes the system resend the last intent if the process is killed,
        // so the same playlist and position restart.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Checks for one of the notification-button extras in a fixed order (next, previous,
     * play/pause, close) and handles only the first one found; returns false when none is present
     * so the caller treats the intent as a new playlist.
     */
    public boolean temControlMusic(Intent intent) {
        if (intent.getStringExtra("next") != null) {
            Log.i("controlMusic", "next");
            next();
            return true;
        }
        if (intent.getStringExtra("previus") != null) {
            Log.i("controlMusic", "previus");
            previous();
            return true;
        }
        if (intent.getStringExtra("play_pause") != null) {
            Log.i("controlMusic", "play_pause");
            notificationChange = true;

            try {
                tooglePlayer();
                // Rebuilding the notification after toggling swaps the play/pause icon to match
                // the new player state.
                notifyByType(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (intent.getStringExtra("close") != null) {
            Log.i("controlMusic", "close");
            close = true;
            // Close tears down in this order: release the player, leave foreground (removing the
            // notification), stop the service, then tell the app through a local broadcast.
            onStop(true);
            stopForeground(true);
            stopSelf();
            sendLocationBroadcast(ConstantsJava.ON_DESTROY);
            return true;
        }
        return false;
    }

    RemoteViews remoteViewsSmall = null;

    /**
     * Builds a brand-new notification and RemoteViews on each call instead of updating the old
     * ones, so every refresh also rebinds all button intents through finishNotification.
     */
    public void createNoficatiion() {
        pauseNotShowNotitication = false;
        remoteViewsSmall = null;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel_true_mp3_music")
                .setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentText("");
        // Only the first post makes sound or vibration; later rebuilds under the same ID update
        // silently.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentTitle("");
        mBuilder.setSound(null);
        try {
            // Tapping the notification body opens the session activity when one has been set; any
            // failure is caught and the notification is built without a content intent.
            mBuilder.setContentIntent(mMediaSessionCompat.getController().getSessionActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        remoteViewsSmall = new RemoteViews(getPackageName(), R.layout.music_controls_small);

        mBuilder.setContent(remoteViewsSmall);
        notification = mBuilder.build();
        finishNotification();
    }

    /**
     * Fills the views with the current track and re-posts the notification; while no track is
     * loaded, reading the title throws, the catch skips the notify call, and the layout keeps its
     * defaults.
     */
    public void finishNotification() {
        try {
            if (remoteViewsSmall != null) {

                atualizarItens(remoteViewsSmall, musicPlaying.getTitulo(), musicPlaying.getArtista());
                setClickMusicControl(remoteViewsSmall);
            }
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(ID_NOTIFICATION, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void atualizarItens(RemoteViews remoteViews, String titulo, String artista) {
        try {
            // isPlaying() reflects the requested play state, so the pause icon also shows while a
            // track is still buffering toward playback.
            if (isPlaying()) {
                remoteViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_pause_circle_filled_white_48dp);
            } else {
                remoteViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_play_circle_filled_white_48dp);
            }
        } catch (Exception e) {
            remoteViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_play_circle_filled_white_48dp);
        }
        remoteViews.setTextViewText(R.id.tvTitle, titulo);
        remoteViews.setTextViewText(R.id.tvArtist, artista);

    }

    /**
     * Wires each notification button to an intent: next, previous, play/pause and close go back to
     * this service's onStartCommand, and the body area opens MainActivity.
     */
    public void setClickMusicControl(RemoteViews remoteView) {

        Intent intentNext = new Intent(getApplicationContext(), MusicService.class);
        intentNext.putExtra("next", "next");

        Intent intentPrevious = new Intent(this, MusicService.class);
        intentPrevious.putExtra("previus", "previus");

        Intent intentPlayPause = new Intent(this, MusicService.class);
        intentPlayPause.putExtra("play_pause", "play_pause");

        Intent intentShare = new Intent(this, MainActivity.class);
        intentShare.putExtra("share", "share");
        intentShare.putExtra("bindService", 0);
        intentShare.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intentClose = new Intent(this, MusicService.class);
        intentClose.putExtra("close", "close");

        Intent intentPlayer = new Intent(this, MainActivity.class);
        intentPlayer.setAction(Intent.ACTION_MAIN);
        intentPlayer.putExtra("bindService", 0);
        intentPlayer.putExtra("clickNotification", 0);
        intentPlayer.putExtra("ok", 0);
        intentPlayer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);



        // Each PendingIntent gets its own request code because the service intents differ only in
        // their extras, which PendingIntent matching ignores; with one shared code,
        // FLAG_UPDATE_CURRENT would make every button send the same intent.
        PendingIntent pendingIntentClose = PendingIntent.getService(getApplicationContext(), 0, intentClose, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentPrevious = PendingIntent.getService(getApplicationContext(), 1, intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentPlayPause = PendingIntent.getService(getApplicationContext(), 2, intentPlayPause, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent contentIntentShare = PendingIntent.getActivity(getApplicationContext(), 4, intentPlayer, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentNext = PendingIntent.getService(getApplicationContext(), 5, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.ivClose, pendingIntentClose);
        remoteView.setOnClickPendingIntent(R.id.ivPrevious, pendingIntentPrevious);
        // The body area opens MainActivity with the extras of intentPlayer;
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward rather than stacking a new
        // one.
        remoteView.setOnClickPendingIntent(R.id.llControlPlayer, contentIntentShare);
        remoteView.setOnClickPendingIntent(R.id.ivPlayPause, pendingIntentPlayPause);
        remoteView.setOnClickPendingIntent(R.id.ivNext, pendingIntentNext);
    }

    /**
     * Sends an int code under "action" on the "trueLCB" action through LocalBroadcastManager, so
     * only receivers in this process see it.
     */
    private void sendLocationBroadcast(int action) {
        Intent intent = new Intent("trueLCB");
        intent.putExtra("action", action);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Switches to musics[position]: when naoAtualizarPosicao is false, position is also stored as
     * musicPosition; when the same title/artist is already loaded the player is left alone,
     * otherwise the notification is rebuilt, wake locks are dropped and a new player is prepared
     * for the track's link.
     */
    public void passarMusica(List<Music> musics, int position, boolean naoAtualizarPosicao, boolean novaLista, boolean blockPlayPause) {
        iconNotication = null;
        setAleatorio(isAleatorio());
        if (!naoAtualizarPosicao) {
            musicPosition = position;
        }
        musicList = musics;
        // The track is read at position, which next() and previous() pass after mapping through
        // getPosition(), so in shuffle mode it can differ from musicPosition.
        musicPlaying = musicList.get(position);


        String name = musicPlaying.getTitulo() + " - " + musicPlaying.getArtista();
        Log.i("onStart", "parcingData ok");
        // Repeat request for the loaded track: with positions updated and an unchanged "title -
        // artist", it only sends EM_REPRODUCAO when blockPlayPause is set, and nothing is
        // restarted. next() and previous() pass naoAtualizarPosicao true and so always restart,
        // even for a one-track list.
        if (!naoAtualizarPosicao && name.equals(namePlaying)) {
            if (blockPlayPause) {
                sendLocationBroadcast(ConstantsJava.EM_REPRODUCAO);
            }
        } else {
            namePlaying = name;
            createNoficatiion();
            if (lockManager != null) {
                // Locks are released here and acquired again only in onStart, so a track that
                // starts by itself after preparation runs without them.
                lockManager.releaseWifiAndCpu();
            }
            // prepared stays false until onTracksChanged fires for the new player, which the app
            // can poll with isPrepared().
            prepared = false;
            try {
                sendLocationBroadcast(ConstantsJava.PASSARMUSICA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                sendError = true;

                try {
                    musicList.set(position, musicPlaying);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                namePlaying = musicPlaying.getTitulo() + " - " + musicPlaying.getArtista();
                exoplayerCreateMedia(musicPlaying.getLink());
            } catch (Exception e) {
                e.printStackTrace();
            }
            executando = true;
        }
    }

    /**
     * Refreshes the notification; with watchMode true it also re-prepares the current track from
     * its link, starting playback from the beginning.
     */
    public void notifyByType(boolean watchMode) {
        try {
            createNoficatiion();

            if (watchMode) {
                exoplayerCreateMedia(musicPlaying.getLink());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps back one index and wraps to the end: at musicPosition 0 in a five-track list it
     * becomes -1 and then 4; the index is mapped through getPosition() before the track is loaded.
     */
    public void previous() {
        Log.i("passarMusica", "previous()");

        musicPosition--;
        if (musicPosition < 0) {
            musicPosition = musicList.size() - 1;
        }
        passarMusica(musicList, getPosition(), true, false, true);
    }

    public void next() {
        Log.i("passarMusica", "next()");

        // Steps forward one index; probing musicList throws when the index passes the end, which
        // wraps it to 0: in a five-track list, 4 becomes 5 and then 0.
        musicPosition++;
        try {
            musicList.get(musicPosition);
        } catch (IndexOutOfBoundsException o) {
            musicPosition = 0;
        }
        passarMusica(musicList, getPosition(), true, false, true);
    }

    /**
     * Maps musicPosition to a musicList index: with shuffle on and listPAleatorio [2, 0, 3, 1],
     * position 1 returns track 0; with shuffle off the position is returned unchanged.
     */
    public int getPosition() {
        setAleatorio(isAleatorio());
        return aleatorio ? listPAleatorio.get(musicPosition) : musicPosition;
    }

    /**
     * Pauses, then stops and releases the player and sets it to null; later getters then fall into
     * their catch branches and return false or 0 until exoplayerCreateMedia builds a new player.
     */
    public void onStop(boolean pause) {
        try {
            onPause(pause);
            player.stop();
            player.release();
            player = null;
            executando = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is in milliseconds, as ExoPlayer uses; any failure, such as a null player, is
     * ignored without logging.
     */
    public void seekTo(int progess) {
        try {
            player.seekTo(progess);
        } catch (Exception e) {
        }
    }

    public void tooglePlayer() {
        try {
            if (isPlaying()) {
                onPause(false);
            } else {
                onStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the player's play-when-ready flag, which is true during buffering as well as during
     * playback, and false when there is no player.
     */
    public boolean isPlaying() {
        try {
            return player.getPlayWhenReady();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * ExoPlayer reports milliseconds as a long; the cast to int limits the value, and 0 is
     * returned when no player exists.
     */
    public int getDuration() {
        try {
            return (int) player.getDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getCurrentPosition() {
        try {

            return (int) player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only stops the player and sets pauseNotShowNotitication; unlike pause() it keeps the wake
     * locks and does not touch the notification or session state.
     */
    public void onPause(boolean close) {
        try {
            pauseNotShowNotitication = true;
            player.setPlayWhenReady(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the existing player, takes the wifi and CPU locks, reactivates the session and
     * refreshes the notification; it does not prepare a new track, so after onStop it fails inside
     * the try and nothing plays.
     */
    public void onStart() {
        try {
            player.setPlayWhenReady(true);
            lockManager.acquireWifiAndCpu();
            mMediaSessionCompat.setActive(true);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            notifyByType(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full pause: stops output, releases the locks, rebuilds the notification so the play icon
     * shows, then publishes the paused state to the session.
     */
    public void pause() {
        try {
            player.setPlayWhenReady(false);
            lockManager.releaseWifiAndCpu();
            notifyByType(false);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lockManager != null) {
            lockManager.releaseWifiAndCpu();
        }
        Log.i("serviceDestroy", "onServiceConnected");
        sendLocationBroadcast(ConstantsJava.ON_DESTROY);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);

        // Unregistering pairs with initNoisyReceiver in onCreate.
        unregisterReceiver(mNoisyReceiver);

        mMediaSessionCompat.release();
        mMediaSessionCompat = null;
        // Cleanup steps after this run inside one try, and any failure is dropped; lockManager is
        // cleared afterwards regardless.
        NotificationManagerCompat.from(this).cancel(1);
        try {
            if (musicList != null) {
                musicList.clear();
            }
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            musicPlaying = null;
            musicList = null;
            stopForeground(true);
            ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
        }
        lockManager = null;
    }

    /**
     * Runs when a track ends: with loop set it seeks back to 0 and the player keeps playing the
     * same track; otherwise it advances through next(), wrapping to the first track after the
     * last.
     */
    public void completion() {
        try {
            if (isLoop()) {
                player.seekTo(0);
            } else {
                next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onTracksChanged once the new source exposes its tracks: marks the track ready,
     * tells the app, refreshes the notification and applies the saved volume to the new player.
     */
    public void prepared() {
        try {
            Log.i("erroteste", "onstart");
            prepared = true;
            sendLocationBroadcast(ConstantsJava.PREPARED);
            notifyByType(false);
            setVolume(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isPrepared() {
        return prepared;
    }

    public int getMusicPosition() {
        return musicPosition;
    }

    /**
     * Builds a fresh player for one link and starts it at once; a null link instead goes back
     * through passarMusica with the current mapped position when that holds another track, and
     * otherwise stops the player and sends ALERT_DESCONECTADO, as a link that can't be played.
     */
    public void exoplayerCreateMedia(String linkStreaming) {
        if (linkStreaming == null) {
            if (musicList.get(getPosition()) != musicPlaying) {
                passarMusica(musicList, getPosition(), true, false, true);
            } else {
                onStop(true);
                sendLocationBroadcast(ConstantsJava.ALERT_DESCONECTADO);
            }
            return;
        }
        try {

            Log.i("exoplayerCreateMedia", linkStreaming);

            // The previous player is released before the new one is made, so at most one player
            // instance holds audio resources at a time.
            if (player != null) {
                player.release();
                player = null;
            }
            // 1. Create a default TrackSelector
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DefaultExtractorsFactory extractorsFactory =
                    new DefaultExtractorsFactory();

            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            // Produces DataSource instances through which media data is loaded.
            DefaultBandwidthMeter dataSourceBandwidthMeter = new DefaultBandwidthMeter();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "mediaPlayerSample"), dataSourceBandwidthMeter);
            // This is the MediaSource representing the media to be played.
            File arq = new File(linkStreaming);
            Uri uri;
            // A link that names an existing local file is played from a file Uri; anything else is
            // parsed as a URI and streamed through the data source factory.
            if (arq.exists()) {
                uri = Uri.fromFile(arq);
            } else {
                uri = Uri.parse(linkStreaming);
            }
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(
                    dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

            // The service registers itself as listener, so state changes, track readiness and
            // errors of this player arrive in the callbacks below.
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector
            ).build();

            player.setVolume(volume);

            // Prepare the player with the source.
            player.addListener(this);

            player.prepare(audioSource);
            // Play-when-ready is set right after prepare, so playback starts as soon as enough is
            // buffered, without an explicit onStart call.
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        // Only this app's own package gets a browse root; returning null for any other caller
        // refuses its media-browser connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }


    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        // The browse tree is always empty: every parent ID receives a null child list.
        result.sendResult(null);
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Unlike the other getters this has no catch, so it must only be called while a player exists.
     */
    public int getBuffered() {
        return player.getBufferedPercentage();
    }

    private void initNoisyReceiver() {
        //Handles headphones coming unplugged.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // ACTION_AUDIO_BECOMING_NOISY fires when the audio output changes, and mNoisyReceiver
        // pauses playback in that case.
        registerReceiver(mNoisyReceiver, filter);
    }

    /**
     * Creates the session that exposes transport controls to media buttons and system UI; it must
     * run before createNoficatiion and before clients connect, because setSessionToken below
     * publishes it to the browser service.
     */
    private void initMediaSession() {

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "whatlisten",
                mediaButtonReceiver, null);

        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(!isPlaying() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING, 0, 0)
                .build());
        // Transport commands from the session are delivered to MMediaSessionCompatCallback, which
        // receives this service.
        mMediaSessionCompat.setCallback(new MMediaSessionCompatCallback(this));
        // When onCreate runs no track is loaded yet, so this branch is skipped and the session
        // starts without metadata; when it runs, the duration is fixed at 10000 and the album art
        // is the launcher icon.
        if (getMusicPlaying() != null) {
            mMediaSessionCompat.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getMusicPlaying().getArtista())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getMusicPlaying().getTitulo())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher))
                    .build());
        }
        setSessionToken(mMediaSessionCompat.getSessionToken());

        mTransportController = mMediaSessionCompat.getController().getTransportControls();
        mTransportController.prepare();
        mMediaSessionCompat.setActive(true);
    }


    public Music getMusicPlaying() {
        return musicPlaying;
    }

    /**
     * Toggles playback on the key-down half of a media-button press, so one press toggles once
     * instead of twice; intents without a key event are ignored.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.i("ACTION_DOWN", "" + action);
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }
                int action2 = event.getAction();

                if (action2 == KeyEvent.ACTION_DOWN) {
                    try {

                        tooglePlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the full pause() so the locks are released and the notification shows the play
            // icon.
            if (isPlaying()) pause();
        }
    };

    public List<Music> getMusicList() {
        return musicList;
    }


    public boolean isAleatorio() {
        return aleatorio;
    }

    /**
     * Turning shuffle on rebuilds listPAleatorio as a shuffled 0..n-1 only when its size differs
     * from musicList, so repeated calls with the same list keep the same order; turning it off
     * empties it. Example: a list of 4 gives a permutation such as [2, 0, 3, 1].
     */
    public void setAleatorio(boolean aleatorio) {
        if (aleatorio) {
            if (musicList.size() != listPAleatorio.size()) {
                listPAleatorio.clear();
                for (int i = 0; i < musicList.size(); i++) {
                    listPAleatorio.add(i);
                }
                Collections.shuffle(listPAleatorio);
            }
        } else {
            listPAleatorio.clear();
        }
        this.aleatorio = aleatorio;
    }

    /**
     * Requests lasting focus on the music stream and reports whether it was granted; focus changes
     * afterwards arrive in onAudioFocusChange.
     */
    public boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (tavaTocando && !isPlaying()) {
                    tavaTocando = false;
                    onStart();
                    setVolume(volume);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying()) {
                    // A lasting loss releases the player through onStop, so a later focus gain
                    // cannot resume it with onStart; a new track must be prepared.
                    onStop(true);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                if (isPlaying()) {
                    pause();
                    tavaTocando = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                // Ducking is answered by reapplying the stored volume rather than lowering it.
                if (tavaTocando) {
                    setVolume(volume);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stores the level even when there is no player, so the next player created in
     * exoplayerCreateMedia or prepared() picks it up, and keeps it in the preferences that the
     * next onCreate reads.
     */
    public void setVolume(float volume) {
        try {
            this.volume = volume;
            getSharedPreferences(ConstantsJava.APP_PREFERENCE, Context.MODE_PRIVATE).edit().putFloat(ConstantsJava.VOLUME, volume).apply();
            player.setVolume(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reported state is read from isPlaying() rather than from the argument, and position and
     * speed are always published as 0.
     */
    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SEEK_TO);
        if (isPlaying()) {
            playbackstateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0);
        } else {
            playbackstateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0);
        }
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());

    }
    //from exoplayer
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Track selection changing is used as the signal that a newly prepared source is ready.
        Log.i("onLoadingChanged", "onTracksChanged");
        prepared();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Maps player states to broadcast codes: an ended track goes to completion(), idle and
     * buffering both send 2, and ready sends 3.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if(playbackState == Player.STATE_ENDED ){
            completion();
        }else if(playbackState == Player.STATE_IDLE){
            sendLocationBroadcast(2);
        }else if(playbackState == Player.STATE_BUFFERING){
            sendLocationBroadcast(2);
        }else if(playbackState == Player.STATE_READY){
            sendLocationBroadcast(3);
        }

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.i("onLoadingChanged", "repeatMode = " + repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        e.printStackTrace();
        // sendError is reset to true by passarMusica each time a new track starts, so the app is
        // told once per track that it can't be played (ALERT_DESCONECTADO).
        if (sendError) {
            sendError = false;
            sendLocationBroadcast(ConstantsJava.ALERT_DESCONECTADO);
        }
        // Each error type holds its cause in a different accessor, so the switch reads the
        // matching one; any other type is only printed above.
        switch (e.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Log.e("onPlayerError", "TYPE_SOURCE: " + e.getSourceException().getMessage());
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                Log.e("onPlayerError", "TYPE_RENDERER: " + e.getRendererException().getMessage());
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e("onPlayerError", "TYPE_UNEXPECTED: " + e.getUnexpectedException().getMessage());
                break;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Jumps in position, including seeks, send the same code 2 as buffering.
        sendLocationBroadcast(2);
        Log.i("onLoadingChanged", ""+reason );
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.i("onLoadingChanged", "onPlaybackParametersChanged");
    }

    @Override
    public void onSeekProcessed() {

    }
}
