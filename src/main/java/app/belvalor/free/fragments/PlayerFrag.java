/*
 * Runs a music player screen on top of a separately running MusicService. It starts the service
 * with a track list and position from its launching Intent, binds to it, and then reads playback
 * state from the bound instance. Button, seek bar and menu handlers call into the service, while a
 * Runnable on the main Handler polls position, duration and buffering once a second to refresh the
 * seek bar, time labels and play/pause icon. Local broadcasts tagged "trueLCB" carry integer
 * action codes that switch the screen between loading, ready, error and finished states.
 * Downloading the current track goes through DownloadService once the storage permission is
 * granted.
 */
package app.belvalor.free.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.belvalor.free.R;
import app.belvalor.free.components.SeekArc;
import app.belvalor.free.models.Music;
import app.belvalor.free.services.DownloadService;
import app.belvalor.free.services.MusicService;
import app.belvalor.free.util.ConstantsJava;
import app.belvalor.free.util.Control;
import app.belvalor.free.util.SDCardUtilJava;

import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs as its own activity, so a service ON_DESTROY broadcast closes it through finish.
 */
public class PlayerFrag extends AppCompatActivity {


    /**
     * Main-thread handler that runs the polling Runnable. It is created in onCreate, so the
     * polling methods must not run before then.
     */
    private Handler handler;
    /**
     * Current position and duration as last read from the service, in whatever units
     * getCurrentPosition and getDuration return. Both are cast to int for the seek bar.
     */
    private double startTime = 0;
    private double finalTime = 0;
    public int position;
    public List<Music> musicList = new ArrayList<>();


    /**
     * When true, the polling Runnable stops rescheduling itself after its current pass. Each
     * method that restarts polling sets it back to false first.
     */
    private boolean pararUIupdate = false;
    private AppCompatImageView ivBackground;
    private AppCompatImageView ivAlbum;
    private AppCompatImageView ivPlayPause;
    private AppCompatImageView ivNext;
    private AppCompatImageView ivPrevious;
    private AppCompatImageView ivVolume;
    private AppCompatImageView ivLoop;
    private AppCompatImageView ivAleatorio;
    private Drawable dPlay;
    private Drawable dPause;
    private Drawable dPlayControl;
    private Drawable dPauseControl;
    private Drawable shuffle_primary;
    private Drawable shuffle_disable;
    private int colorPrimary;

    private TextView txtTitleControl;
    private TextView txtSubTitleControl;
    private TextView txtTempoRun;
    private TextView txtTempoFinal;
    private SeekBar seekbar;
    private ProgressBar progressBar;
    public FrameLayout flProgressBar;
    /**
     * Caller code from the launching Intent, or -1 if it is absent. Only the value
     * ConstantsJava.MUS keeps the loading spinner up and enables the buffered-progress display.
     */
    public int quemChama;
    private Intent itService;
    private MenuItem itemDownload;
    private Music music;
    private MusicService musicService;
    public Toolbar tbPlayer;
    /**
     * True when the launching Intent says so, or when the activity is recreated from saved state.
     * In either case onCreate refreshes the screen from the service through initValues instead of
     * from the local list.
     */
    public boolean bindService = false;
    public boolean suggestClicked = false;
    private LocalBroadcastManager localBroadcastManager;
    View view;
    boolean bottomVisible = false;
    public AppCompatButton btnTentar;
    private LinearLayout llNoWifi;
    private int countAd = 1;

    /**
     * On connect, the loop and shuffle icons take the service's state, and the current track is
     * read from the service and treated as prepared, which also starts the polling loop.
     */
    public ServiceConnection mServerConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs. musicService keeps its old reference until a broadcast or onDestroy drops
            // it.
            Log.d("script5", "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {

            Log.d("onServiceConnected", "onServiceConnected");

            try {
                // The cast assumes the local binder class. Any failure in this block is logged and
                // the screen stays unbound.
                MusicService.MyBinder binder = (MusicService.MyBinder) boundService;
                musicService = binder.getService();
                if (musicService.isLoop()) {
                    ivLoop.setImageDrawable(getImageDrawable(null, R.drawable.ic_repeat_one_white_48dp, colorPrimary));
                }
                if (musicService.isAleatorio()) {
                    ivAleatorio.setImageDrawable(getImageDrawable(shuffle_primary, R.drawable.ic_shuffle_white_48dp, colorPrimary));
                }
                music = musicService.getMusicPlaying();
                // updateUI shows the spinner and zeroes the seek bar. prepared then hides the
                // overlay and restarts polling, and polling hides the spinner once the service
                // reports that it is playing.
                updateUI();
                prepared();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    String[] tempoRun;
    String[] tempoFalta;

    /**
     * Dispatches on the integer "action" extra of each "trueLCB" broadcast. LocalBroadcastManager
     * delivers these on the main thread, so the handlers can touch views directly.
     */
    private BroadcastReceiver mMessageFromServer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // A missing extra yields -1, which matches no branch, so that broadcast is
                // ignored. Codes 2 and 3 are compared as literals: 2 shows the spinner and 3 hides
                // it.
                int action = intent.getIntExtra("action", -1);

                if (action == ConstantsJava.PASSARMUSICA) {
                    passarMusica();
                } else if (action == 2) {
                    loading();
                } else if (action == 3) {
                    pronto();
                } else if (action == ConstantsJava.PREPARED) {
                    prepared();
                } else if (action == ConstantsJava.ALERT_DESCONECTADO) {
                    erroDesc();
                } else if (action == ConstantsJava.CONEXAO_LENTA) {
                    slowConection();
                } else if (action == ConstantsJava.EM_REPRODUCAO) {
                    // Handled like PREPARED, so the screen attaches to the track already playing.
                    // A toast is added unless the activity is finishing.
                    prepared();
                    if (!isFinishing()) {
                        Toast.makeText(PlayerFrag.this, getString(R.string.ja_tocando), Toast.LENGTH_LONG).show();
                    }

                } else if (action == ConstantsJava.ON_DESTROY) {
                    // Stops polling and finishes the activity. The reference is dropped
                    // afterwards, so later handlers see a null service and fall into their catch
                    // blocks.
                    serviceStoped();
                    musicService = null;
                }

            } catch (Exception e) {
            }

        }
    };
    boolean setletra = true;
    int contadorVerificador = 0;
    private boolean run = false;
    public ProgressBar progressBarVideo;
    public String newLinkPosition;
    public FrameLayout fmVideo;

    /**
     * Retry action of the error panel. It hides the panel, shows both spinners and, when bound,
     * asks the service to pass to its own current position again using this activity's list.
     * Without a service, only the stored newLinkPosition is copied onto the current track; if
     * music is null, that call throws and is only logged.
     */
    public void prepareToStart() {


        try {

            llNoWifi.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            flProgressBar.setVisibility(View.VISIBLE);

            if (musicService != null) {
                musicService.passarMusica(musicList, musicService.musicPosition, true, false, true);
            } else if (newLinkPosition != null) {
                music.setLink(newLinkPosition);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs for the PASSARMUSICA broadcast. The download item is shown again because
     * clickDownloadIcon hides it for the previous track, and the track, position and list are then
     * reloaded from the service.
     */
    public void passarMusica() {


        if (itemDownload != null)
            itemDownload.setVisible(true);

        notifyMusic(true);
    }

    /**
     * Used when the service already holds the playlist. It pulls the current track from the
     * service and then restarts polling; setFoto only runs while bindService is true.
     */
    public void initValues() {
        try {
            notifyMusic(true);

            if (bindService)
                setFoto();

            pararUIupdate = false;
            initHandles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags 0 leave out BIND_AUTO_CREATE, so this call never creates MusicService. The connection
     * is delivered only once the service exists, which the start request in onCreate brings about.
     */
    public void mBindService() {

        Intent intent = new Intent(this, MusicService.class);

        try {
            bindService(intent, mServerConn, 0);
        } catch (Exception e) {

        }

    }

    /**
     * Removing any queued copy before posting keeps a single polling chain. Without that step,
     * each call would add another chain and the UI would refresh several times a second. The first
     * pass runs after 50 ms.
     */
    public void initHandles() {
        handler.removeCallbacks(updateSeekBarTime);
        handler.postDelayed(updateSeekBarTime, 50);
    }

    /**
     * Called on connect and for the PREPARED and EM_REPRODUCAO broadcasts. It reveals the album
     * art, hides the loading overlay, binds if there is no service yet, and restarts polling.
     * Exceptions are swallowed, so a failure in an early step leaves the later steps undone.
     */
    public void prepared() {
        try {
            ivAlbum.setVisibility(View.VISIBLE);
            flProgressBar.setVisibility(View.GONE);

            if (musicService == null) {
                mBindService();
            }

            pararUIupdate = false;
            initHandles();
            setFoto();
            suggestClicked = false;

        } catch (Exception e) {

        }
    }

    public void pronto() {
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Polling ends before finishing, so the queued Runnable does not run against a closing
     * activity.
     */
    public void serviceStoped() {
        handler.removeCallbacks(updateSeekBarTime);
        finish();
    }


    /**
     * With changeMusic true, the track, position and list are refreshed from the service; with
     * false, the current music field is used as it is. If the service or the track is null, the
     * NullPointerException is swallowed and nothing after that point is updated.
     */
    public void notifyMusic(boolean changeMusic) {

        try {

            if (changeMusic) {
                music = musicService.getMusicPlaying();
                position = musicService.getMusicPosition();
                musicList = musicService.getMusicList();
            }

            tbPlayer.setSubtitle(music.getArtista());

            updateUI();

            tbPlayer.setTitle(music.getTitulo());


            contadorVerificador = 0;

        } catch (Exception e) {

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Must run before instance, which tints drawables and the seek bar with colorPrimary.
        getColors();
        Intent intent = getIntent();


        // Binding is requested before the handler and views exist. This works because the
        // connection callback is delivered on the main thread, so it cannot arrive until onCreate
        // returns.
        mBindService();

        // Must be set before instance, which reads musicList.get(position) to pick the initial
        // track. A missing extra leaves the list null, and that lookup then throws and is logged.
        musicList = getIntent().getParcelableArrayListExtra("musics");


        handler = new Handler();
        position = intent.getIntExtra("position", -1);
        quemChama = intent.getIntExtra("quemChama", -1);
        newLinkPosition = intent.getStringExtra("newLinkPosition");


        bindService = intent.getBooleanExtra("bindService", false);

        instance();


        // A recreated activity treats the service as already loaded, so initValues below reloads
        // everything from it rather than from the Intent.
        if (savedInstanceState != null) {
            bindService = true;
            bottomVisible = savedInstanceState.getBoolean("bottomVisible");

        }

        itService = new Intent(this, MusicService.class);

        if (music != null) {
            tbPlayer.setTitle(music.getTitulo());
        }

        // Sends the list and position to the service every time the screen is created, with prepar
        // false.
        startService(position, false);


        if (quemChama != ConstantsJava.MUS) {
            progressBar.setVisibility(View.GONE);
        }

        setClick();

        // Without a loaded service, the titles come from the track picked out of the Intent list.
        if (!bindService) {
            notifyMusic(false);
        }

        if (countAd == 6 || countAd == 10) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (Appodeal.isLoaded(3)) {
                        Appodeal.show(PlayerFrag.this, 3);
                    }

                }
            }, 1000);

        }

        if (bindService) {
            initValues();
        }


        try {
            if (musicService.isLoop()) {
                ivLoop.setImageDrawable(getImageDrawable(null, R.drawable.ic_repeat_one_white_48dp, colorPrimary));
            }

            if (musicService.isAleatorio()) {
                ivAleatorio.setImageDrawable(getImageDrawable(shuffle_primary, R.drawable.ic_shuffle_white_48dp, colorPrimary));
            } else {
                ivAleatorio.setImageDrawable(getImageDrawable(shuffle_disable, R.drawable.shuffle_disabled, -1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered once per instance; the matching unregister is in onDestroy.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.registerReceiver(mMessageFromServer, new IntentFilter("trueLCB"));
        }

    }


    /**
     * Shown for ALERT_DESCONECTADO. The retry button goes through prepareToStart.
     */
    public void erroDesc() {
        showErroWifi(getString(R.string.desconectado), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareToStart();
            }
        });
    }

    /**
     * Shown for CONEXAO_LENTA, using the same panel and retry path as erroDesc.
     */
    public void slowConection() {
        showErroWifi(getString(R.string.conexao_ruim), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareToStart();
            }
        });
    }


    /**
     * Mostra erro quando não está conectado a uma rede WIFI
     */


    public void showErroWifi(String messageTxt, View.OnClickListener onClickListener) {

        try {

            progressBar.setVisibility(View.GONE);
            flProgressBar.setVisibility(View.GONE);
            llNoWifi.setVisibility(View.VISIBLE);
            // The message view is looked up inside the panel on each call. If that lookup fails,
            // the exception is only logged, leaving the panel visible with its old text.
            TextView tvMenssagemErroModel = (TextView) llNoWifi.findViewById(R.id.tvMenssagemErro);
            tvMenssagemErroModel.setText(messageTxt);
            btnTentar.setOnClickListener(null);
            btnTentar.setOnClickListener(onClickListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void releaseVideo() {
    }

    /**
     * Wires the playback controls. Loop, volume and shuffle call the service directly and fall
     * back to the "not ready" toast when it is not bound yet, because calling through a null
     * musicService throws.
     */
    public void setClick() {

        ivPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });

        ivPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previous();
            }
        });

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        ivLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The icons here are loaded untinted (color -1), and the icon is swapped
                    // before the service flag is changed.
                    if (musicService.isLoop()) {

                        ivLoop.setImageDrawable(getImageDrawable(null, R.drawable.ic_repeat_white_48dp, -1));
                        musicService.setLoop(false);
                    } else {
                        ivLoop.setImageDrawable(getImageDrawable(null, R.drawable.ic_repeat_one_white_48dp, -1));
                        musicService.setLoop(true);
                    }

                } catch (Exception e) {
                    mensageNaoPronto();
                }
            }
        });

        ivVolume.setOnClickListener(new View.OnClickListener() {
            @SuppressLint({"ResourceAsColor", "InflateParams"})
            @Override
            public void onClick(View v) {
                try {
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.time_seek, null);
                    SeekArc sa = (SeekArc) view.findViewById(R.id.seekArc);
                    final TextView txtTimeSel = (TextView) view.findViewById(R.id.txtTimeSel);
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(PlayerFrag.this);
                    mBuilder.setView(view);
                    mBuilder.setTitle(PlayerFrag.this.getString(R.string.volume));
                    mBuilder.setPositiveButton(PlayerFrag.this.getString(R.string.pronto), null);

                    // The dialog is shown before the arc is set up, but the arc belongs to the
                    // shown view, so the settings below still appear. When the activity is
                    // finishing, the dialog is skipped while the arc is still configured.
                    if (!isFinishing()) {
                        mBuilder.show();
                    }

                    // Progress 0..20 maps to volume progress / 20.0, so 0..1. For example, volume
                    // 0.5 gives progress 10, and dragging to 7 sets 7 / 20.0 = 0.35. The int cast
                    // truncates, so volume 0.33 shows as 6.
                    sa.setMax(20);
                    sa.setProgress((int) (musicService.volume * 20));
                    txtTimeSel.setText("" + sa.getProgress());

                    sa.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                        @Override
                        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                            try {
                                txtTimeSel.setText("" + progress);
                                musicService.setVolume((float) (progress / 20.0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekArc seekArc) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekArc seekArc) {

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    mensageNaoPronto();
                }
            }
        });

        ivAleatorio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Turning shuffle off loads the untinted disabled icon once and caches it in
                    // shuffle_disable. Turning it on caches a primary-tinted icon in
                    // shuffle_primary. Later toggles reuse those cached objects, because
                    // getImageDrawable returns a non-null argument unchanged.
                    if (musicService.isAleatorio()) {
                        musicService.setAleatorio(false);
                        ivAleatorio.setImageDrawable(null);
                        shuffle_disable = getImageDrawable(shuffle_disable, R.drawable.shuffle_disabled, -1);
                        ivAleatorio.setImageDrawable(shuffle_disable);
                    } else {
                        musicService.setAleatorio(true);
                        shuffle_primary = getImageDrawable(shuffle_primary, R.drawable.ic_shuffle_primary_48dp, colorPrimary);
                        ivAleatorio.setImageDrawable(shuffle_primary);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mensageNaoPronto();
                }

            }
        });


    }

    /**
     * Resolves the theme's colorPrimary to an int. If this throws, colorPrimary stays 0 and every
     * tint uses that value.
     */
    private void getColors() {
        try {
            TypedValue mTypedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, mTypedValue, true);
            colorPrimary = mTypedValue.data;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null drawable is returned as given, which lets callers cache one instance per field.
     * Otherwise the resource is loaded, through the platform on API 21+ and AppCompatResources
     * below that. It is then tinted by Control.setColorIcon unless color is -1. Because -1 is also
     * opaque white as a color int, white cannot be requested as a tint.
     */
    @SuppressLint("NewApi")
    public Drawable getImageDrawable(Drawable drawable, int resource, int color) {
        if (drawable == null) {

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                drawable = PlayerFrag.this.getDrawable(resource);
            } else {
                drawable = AppCompatResources.getDrawable(PlayerFrag.this, resource);
            }

            if (color != -1) {
                return Control.setColorIcon(drawable, color);
            }
        }
        return drawable;
    }


    public void mensageNaoPronto() {
        Toast.makeText(PlayerFrag.this, PlayerFrag.this.getString(R.string.nao_pronto), Toast.LENGTH_LONG).show();
    }


    /**
     * The display is reset before the service is asked to move on, so the spinner and the zeroed
     * seek bar stay up until polling sees the next track playing. When unbound, updateUI still
     * runs and the toast follows.
     */
    public void next() {
        try {
            updateUI();
            musicService.next();
        } catch (Exception e) {
            mensageNaoPronto();
        }
    }

    /**
     * Pauses when playing and resumes otherwise. Any exception, including one from an unbound
     * service, only shows the "not ready" toast.
     */
    public void playPause() {
        try {
            if (musicService.isPlaying()) {
                pause();
            } else {
                startService();
            }
        } catch (Exception e) {
            mensageNaoPronto();
        }
    }

    /**
     * Unlike next, failures here are silent and the display is not reset.
     */
    public void previous() {
        try {
            musicService.previous();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the spinner only for callers other than MUS; MUS screens wait for polling to hide it.
     */
    public void setFoto() {

        if (quemChama != ConstantsJava.MUS) {
            progressBar.setVisibility(View.GONE);

        }
    }


    /**
     * Shows the play icon right away instead of waiting for the next poll. Errors are ignored.
     */
    public void pause() {
        try {

            musicService.onPause(true);
            ivPlayPause.setImageDrawable(dPlay);
        } catch (Exception e) {
        }
    }

    /**
     * Each pass stops the chain for good when the service is closed or not prepared. Otherwise it
     * refreshes the play/pause icon and the time display, then reposts itself after 1000 ms. While
     * musicService is still null, a pass only reschedules, so polling waits for the binding.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            try {

                if (musicService != null) {

                    if (musicService.close) {
                        pararUIupdate = true;
                        run = false;
                    } else if (!musicService.isPrepared()) {
                        pararUIupdate = true;
                        run = false;
                    } else {

                        try {
                            if (musicService.isPlaying()) {
                                // This is where the spinner is hidden once the service reports
                                // that it is playing.
                                progressBar.setVisibility(View.GONE);
                                ivPlayPause.setImageDrawable(dPause);
                            } else {
                                ivPlayPause.setImageDrawable(dPlay);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                        try {


                            startTime = musicService.getCurrentPosition();


                            finalTime = musicService.getDuration();

                            // Max is set before progress so the new position is not clamped
                            // against an older, shorter duration.
                            seekbar.setMax((int) finalTime);
                            seekbar.setProgress((int) startTime);

                            // The first two parts from converterTempo are joined with a colon for
                            // each label.
                            tempoRun = Control.converterTempo(startTime);
                            tempoFalta = Control.converterTempo(finalTime);

                            txtTempoRun.setText(tempoRun[0] + ":" + tempoRun[1]);
                            txtTempoFinal.setText(tempoFalta[0] + ":" + tempoFalta[1]);

                            if (quemChama == ConstantsJava.MUS) {

                                // getBuffered is used as a percentage of the duration. With a
                                // duration of 200000 and a buffer of 40, the secondary progress is
                                // 200000 * 0.4 = 80000.
                                int buffer = musicService.getBuffered();
                                seekbar.setSecondaryProgress((int) (finalTime * (buffer / 100.0)));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag is read after the pass, so a stop set by close, by an unprepared service or
            // by onDestroy ends the chain here. run mirrors whether another pass is queued.
            if (!pararUIupdate) {
                run = true;
                handler.postDelayed(this, 1000);
            } else {
                run = false;
            }
        }

    };

    /**
     * Resumes the bound service and restarts polling, then shows the pause icon and calls
     * notifyByType(false).
     */
    public void startService() {

        try {

            musicService.onStart();
            pararUIupdate = false;
            handler.postDelayed(updateSeekBarTime, 50);
            ivPlayPause.setImageDrawable(dPause);
            musicService.notifyByType(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Puts the track's title and artist on the toolbar and control labels, and puts the screen
     * into its loading look. The spinner and overlay are shown, progress and buffering are zeroed,
     * and the error panel and video frame are hidden. It does not read the service, so callers
     * must update music first.
     */
    public void updateUI() {

        try {

            tbPlayer.setTitle(music.getTitulo());
            tbPlayer.setSubtitle(music.getArtista());
            txtSubTitleControl.setText(music.getArtista());
            txtTitleControl.setText(music.getTitulo());

            setletra = true;


            progressBar.setVisibility(View.VISIBLE);
            seekbar.setProgress(0);
            seekbar.setSecondaryProgress(0);
            flProgressBar.setVisibility(View.VISIBLE);
            llNoWifi.setVisibility(View.GONE);
            fmVideo.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Separate from Context.startService(Intent) and from the no-argument resume above. It reuses
     * one Intent, so the extras from an earlier call are overwritten. The prepar flag travels
     * under the key "days", and quemChama is always sent as MUS whatever this activity received.
     * The cast throws if musicList is not an ArrayList.
     */
    public void startService(int position, boolean prepar) {
        itService.putParcelableArrayListExtra("musics", (ArrayList<Music>) musicList);
        itService.putExtra("position", position);
        itService.putExtra("days", prepar);
        itService.putExtra("quemChama", ConstantsJava.MUS);
        startService(itService);
        startTime = 0;
    }

    public void controlIconDownload() {
        try {
            if (itemDownload != null) {
                itemDownload.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up the views and prepares the cached icons and listeners, so it must run after
     * setContentView, getColors and the musicList assignment. The menu is inflated before
     * findItem, which is what makes itemDownload non-null.
     */
    public void instance() {


        dPlay = getImageDrawable(dPlay, R.drawable.ic_play_circle_filled_white_48dp, -1);
        dPlayControl = getImageDrawable(dPlayControl, R.drawable.ic_play_circle_filled_white_36dp, colorPrimary);
        dPause = getImageDrawable(dPause, R.drawable.ic_pause_circle_filled_white_48dp, -1);
        dPauseControl = getImageDrawable(dPauseControl, R.drawable.ic_pause_circle_filled_white_36dp, colorPrimary);


        btnTentar = (AppCompatButton) findViewById(R.id.btnTentar);
        progressBarVideo = (ProgressBar) findViewById(R.id.progressBarVideo);
        llNoWifi = (LinearLayout) findViewById(R.id.llNoWifi);
        flProgressBar = (FrameLayout) findViewById(R.id.flProgressBar);
        ivBackground = (AppCompatImageView) findViewById(R.id.ivBackground);

        ivAlbum = (AppCompatImageView) findViewById(R.id.ivAlbum);
        tbPlayer = (Toolbar) findViewById(R.id.toolbar);
        ivPlayPause = (AppCompatImageView) findViewById(R.id.ivPlayPause);
        ivNext = (AppCompatImageView) findViewById(R.id.ivNext);
        ivPrevious = (AppCompatImageView) findViewById(R.id.ivPrevious);
        txtTempoRun = (TextView) findViewById(R.id.textView2);
        txtTempoFinal = (TextView) findViewById(R.id.txtFinal);
        seekbar = (SeekBar) findViewById(R.id.seekBar);
        ivLoop = (AppCompatImageView) findViewById(R.id.ivLoop);
        ivAleatorio = (AppCompatImageView) findViewById(R.id.ivAleatorio);
        ivVolume = (AppCompatImageView) findViewById(R.id.ivVolume);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtTitleControl = (TextView) findViewById(R.id.txtTitleControl);
        txtSubTitleControl = (TextView) findViewById(R.id.txtSubTitleControl);
        fmVideo = (FrameLayout) findViewById(R.id.fmVideo);
        ivPlayPause.setImageDrawable(dPlay);

        seekbar.getProgressDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        // getThumb exists only from API 16.
        if (Build.VERSION.SDK_INT >= 16)
            seekbar.getThumb().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);


        tbPlayer.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return itemSelected(item);
            }
        });

        tbPlayer.inflateMenu(R.menu.menu_player);

        itemDownload = tbPlayer.getMenu().findItem(R.id.itemDownload);

        try {
            // A position of -1 or a null list throws here. The error is logged and music stays
            // null until the service supplies a track.
            music = musicList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        itemDownload.setVisible(true);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The polling Runnable's own setProgress calls report
                // fromUser false, so they never feed back into the service.
                if (fromUser) {
                    try {
                        musicService.seekTo(progress);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tbPlayer.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        tbPlayer.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Fills in music from the service if the initial lookup failed. Returns true for every item,
     * so the toolbar treats each click as handled.
     */
    public boolean itemSelected(MenuItem item) {
        int id = item.getItemId();

        if (music == null && musicService != null) {
            music = musicService.getMusicPlaying();
        }

        try {

            if (id == R.id.itemDownload) {
                // PERMITION_CODE must match the case in onRequestPermissionsResult. If permission
                // is already held, the download starts here; otherwise it starts from that
                // callback once granted.
                if (SDCardUtilJava.permitions(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.storage_mensage_permition_player),
                        ConstantsJava.PERMITION_CODE)) {
                    clickDownloadIcon();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mensageNaoPronto();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {

        switch (requestCode) {
            case ConstantsJava.PERMITION_CODE:
                // permission and grantResults are parallel arrays, and the download starts only
                // when the storage permission's entry is granted. An empty result, as when the
                // request is interrupted, starts nothing.
                for (int i = 0, len = permission.length; i < len; i++) {
                    if (permission[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            clickDownloadIcon();
                        }
                    }
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    /**
     * Queues the current track as a one-item list under "espera" for DownloadService. It then
     * hides the download item until the next track change shows it again, and shows an Appodeal ad
     * when one is loaded.
     */
    public void clickDownloadIcon() {

        Intent intent = new Intent(this, DownloadService.class);

        List<Music> list = new ArrayList<>();
        list.add(music);

        intent.putParcelableArrayListExtra("espera", (ArrayList<Music>) list);

        startService(intent);
        itemDownload.setVisible(false);

        if (Appodeal.isLoaded(3)) {
            Appodeal.show(PlayerFrag.this, 3);
        }

    }


    @Override
    public void onStop() {

        releaseVideo();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Wrapped because unbindService throws IllegalArgumentException when the connection is not
        // bound, as when the service never came up.
        try {
            unbindService(mServerConn);
            mServerConn = null;
        } catch (Exception e) {

        }

        releaseVideo();

        try {
            // Stops polling and unregisters the receiver added in onCreate, so neither runs
            // against a destroyed activity.
            pararUIupdate = true;
            handler.removeCallbacks(updateSeekBarTime);
            localBroadcastManager.unregisterReceiver(mMessageFromServer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        releaseVideo();

        outState.putParcelableArrayList("musics", (ArrayList<Music>) musicList);
        // Always stored as false, so a recreated activity restores bottomVisible as false.
        outState.putBoolean("bottomVisible", false);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs for action code 2. Only a GONE spinner is made visible; an INVISIBLE one is left as it
     * is.
     */
    public void loading(){
        if(progressBar.getVisibility() == View.GONE){
            progressBar.setVisibility(View.VISIBLE);
        }
    }


}
