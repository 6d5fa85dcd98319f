/*
 * Tests MusicService by starting it with the intent PlayerFrag uses, then driving it through start
 * intents, notification buttons, its session callback, headset key events, audio focus, call
 * state, the noisy-audio broadcast and the media browser API. Results are read from the service's
 * getters and from the ordered integer actions it sends on the LOCAL_BROADCAST channel. play()
 * creates the service, turns loop on and waits until the track is prepared, so every test but the
 * browser one starts on a prepared track. destroy() tears the service down only if it hasn't
 * closed itself. Private state is read by field name with TestSupport.field.
 */
package app.belvalor.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.belvalor.free.models.Music;
import app.belvalor.free.services.MusicService;
import app.belvalor.free.util.ConstantsJava;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Three sample tracks, in the order request() lists them, so positions 0, 1 and 2 select
     * manha, noite and vento.
     */
    private final Music manha = TestSupport.sample("Banda Azul", "Manha Clara");
    private final Music noite = TestSupport.sample("Coral Sul", "Noite Lenta");
    private final Music vento = TestSupport.sample("Trio Norte", "Vento Leve");
    /**
     * The "action" extra of each local broadcast in arrival order, -1 when it is missing.
     */
    private final List<Integer> broadcasts = new ArrayList<>();
    private ServiceController<MusicService> controller;
    private MusicService service;

    @Before
    public void listen() throws Exception {
        // Receivers left by earlier tests are dropped so they don't add to this test's broadcasts.
        TestSupport.resetLocalBroadcasts();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getIntExtra("action", -1));
            }
        }, new IntentFilter(ConstantsJava.LOCAL_BROADCAST));
    }

    @After
    public void destroy() {
        // close is read as the service's own flag that it has already shut down; only otherwise is
        // it destroyed here.
        if (!service.close) {
            controller.destroy();
        }
    }

    /** The intent that PlayerFrag starts the service with. */
    private Intent request(int position) {
        return new Intent(app, MusicService.class).putExtra("position", position).putExtra("quemChama", ConstantsJava.MUS)
                .putParcelableArrayListExtra("musics", new ArrayList<>(Arrays.asList(manha, noite, vento)));
    }

    private void play(int position) throws Exception {
        // Each call builds a fresh service, so a test that calls play() gets a clean player.
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        // Robolectric's audio output takes samples as fast as they come, so a track ends at once:
        // loop keeps it on the same track unless a test lets it move on.
        service.setLoop(true);
        controller.withIntent(request(position)).startCommand(0, 1);
        // Preparing is asynchronous, so this polls isPrepared with a 10 second limit.
        assertTrue(TestSupport.waitFor(() -> service.isPrepared(), 10000));
    }

    private String playing() {
        return service.getMusicPlaying().getTitulo();
    }

    /**
     * Robolectric's MediaController doesn't reach a session, so this stands in for the system's
     * session service: the framework callback registered on the service's own session.
     */
    private MediaSession.Callback session() throws Exception {
        // Walks private fields from the support session down to the framework callback, so tests
        // can call it as the system would.
        Object compat = TestSupport.field(service, "mMediaSessionCompat");
        Object framework = TestSupport.field(TestSupport.field(compat, "mImpl"), "mSessionObj");
        return (MediaSession.Callback) TestSupport.field(TestSupport.field(framework, "mCallback"), "mCallback");
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running every task posted for that span, such as
        // delayed handler messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startPlaysTheTrackOnceAndMovesOn() throws Exception {
        play(1);
        assertEquals("Noite Lenta", playing());
        assertTrue(service.isPlaying());
        // The first broadcast carries action 4, and PREPARED comes later in the list.
        assertEquals(Integer.valueOf(4), broadcasts.get(0));
        assertTrue(broadcasts.indexOf(ConstantsJava.PREPARED) > 0);

        broadcasts.clear();
        // Asking again for the track already playing reports EM_REPRODUCAO, sends no PASSARMUSICA
        // and leaves it prepared.
        controller.withIntent(request(1)).startCommand(0, 2);
        idle(10);
        assertTrue(broadcasts.contains(ConstantsJava.EM_REPRODUCAO));
        assertFalse(broadcasts.contains(ConstantsJava.PASSARMUSICA));
        assertTrue(service.isPrepared());

        // With loop off the track ends at once and the service moves to the next one; loop is
        // turned back on to hold it on Vento Leve.
        service.setLoop(false);
        assertTrue(TestSupport.waitFor(() -> playing().equals("Vento Leve"), 10000));
        service.setLoop(true);
        // The position passing 2500 and then dropping below 300 on the same track shows it looped;
        // the track lasts 3000 ms.
        assertTrue(TestSupport.waitFor(() -> service.getCurrentPosition() > 2500, 10000));
        assertTrue(TestSupport.waitFor(() -> service.getCurrentPosition() < 300, 10000));
        assertEquals("Vento Leve", playing());

        // The equalizer rebuilds the player for the same track.
        controller.withIntent(new Intent(app, MusicService.class).putExtra("equalizer", true)).startCommand(0, 3);
        assertTrue(TestSupport.waitFor(() -> service.getDuration() == 3000 && service.isPlaying(), 10000));

        // A track without a link is reported as one that can't be played.
        broadcasts.clear();
        // A one-track list whose link is null must send ALERT_DESCONECTADO and leave playback
        // stopped.
        controller.withIntent(new Intent(app, MusicService.class).putParcelableArrayListExtra("musics",
                new ArrayList<>(Arrays.asList(TestSupport.music("Sem Link", "Ninguem", null))))).startCommand(0, 4);
        idle(10);
        assertTrue(broadcasts.contains(ConstantsJava.ALERT_DESCONECTADO));
        assertFalse(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() throws Exception {
        play(0);
        service.setAleatorio(true);
        Set<String> heard = new HashSet<>();
        // With shuffle on, three next() calls over three tracks must give three different titles.
        for (int i = 0; i < 3; i++) {
            service.next();
            heard.add(playing());
        }
        assertEquals(3, heard.size());
    }

    @Test
    public void storedVolumeIsApplied() throws Exception {
        // commit writes synchronously, so the volume is stored before the service reads it while
        // starting.
        app.getSharedPreferences(ConstantsJava.APP_PREFERENCE, Context.MODE_PRIVATE).edit().putFloat(ConstantsJava.VOLUME, 0.3f).commit();
        play(0);
        assertEquals(0.3f, ((SimpleExoPlayer) TestSupport.field(service, "player")).getVolume(), 0.001f);
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        play(0);
        // Applying the notification's RemoteViews into a FrameLayout inflates real views whose
        // buttons can be clicked and whose texts can be read.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7870);
        View controls = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Manha Clara", ((TextView) controls.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Banda Azul", ((TextView) controls.findViewById(R.id.tvArtist)).getText().toString());

        // A click fires the button's intent, which starts the service; the test delivers each
        // started intent back by hand.
        controls.findViewById(R.id.ivNext).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("Noite Lenta", playing());
        controls.findViewById(R.id.ivPrevious).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals("Manha Clara", playing());
        controls.findViewById(R.id.ivPlayPause).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertFalse(service.isPlaying());
        // Close must stop the service and send ON_DESTROY; idle(10) lets posted work run first.
        controls.findViewById(R.id.ivClose).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        idle(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(broadcasts.contains(ConstantsJava.ON_DESTROY));
    }

    @Test
    public void mediaSessionAndHeadsetControlPlayback() throws Exception {
        play(0);
        MediaSession.Callback session = session();
        session.onPause();
        assertFalse(service.isPlaying());
        session.onPlay();
        assertTrue(service.isPlaying());
        session.onSkipToNext();
        assertEquals("Noite Lenta", playing());
        session.onSkipToPrevious();
        assertEquals("Manha Clara", playing());
        session.onPause();
        // A seek while paused must leave the position at exactly 400 ms.
        session.onSeekTo(400);
        assertEquals(400, service.getCurrentPosition());

        // A single headset button release, the event counted per press.
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        // Expected track after 2 and 3 presses; index 0 is unused because one press only toggles
        // play and pause.
        String[] after = {null, "Noite Lenta", "Manha Clara"};
        for (int clicks = 1; clicks <= 3; clicks++) {
            boolean wasPlaying = service.isPlaying();
            for (int i = 0; i < clicks; i++) {
                assertTrue(session.onMediaButtonEvent(hook));
                // 200 ms between presses keeps them within one series.
                idle(200);
            }
            // Right after the presses nothing has changed yet: the service waits to count them.
            assertEquals(wasPlaying, service.isPlaying());
            // 300 ms more and the count is acted on: one press toggles, two skip to the next
            // track, three go back to the previous one.
            idle(300);
            if (clicks == 1) {
                assertEquals(!wasPlaying, service.isPlaying());
            } else {
                assertEquals(after[clicks - 1], playing());
            }
        }
    }

    @Test
    public void interruptionsPauseAndResume() throws Exception {
        play(0);
        session().onPlay();
        // The wifi lock sits inside lockManager; the wake lock is the latest one created, which
        // both must hold while playing.
        WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) TestSupport.field(TestSupport.field(service, "lockManager"), "wifiLock");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wifiLock.isHeld() && wakeLock.isHeld());

        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient focus loss must pause and release both locks; a later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        assertFalse(wifiLock.isHeld() || wakeLock.isHeld());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // Resumed once: after the user pauses, a later focus gain doesn't resume.
        session().onPause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
        session().onPlay();

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses and the return to idle resumes.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        // A global, not local, broadcast; idle lets its receiver run.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        assertFalse(service.isPlaying());
        // The call was over: a later call's end doesn't resume.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPlaying());

        session().onPlay();
        // A permanent focus loss must stop playback and leave the duration at 0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        assertEquals(0, service.getDuration());
    }

    @Test
    public void browserGetsRootAndEmptyChildren() throws Exception {
        // Created without play(), so no track or intent is involved.
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        // A caller from another package gets a null root, so it can't browse.
        assertNull(service.onGetRoot("com.other.player", 0, null));
        ComponentName component = new ComponentName(app, MusicService.class);
        // Registers the service's browser binder for this component, so the MediaBrowserCompat
        // below connects within Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle(10);
        // The browser root id is the app name.
        assertEquals(app.getString(R.string.app_name), browser.getRoot());
        List<Object> children = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
                // The parent id is added after the items, so a successful load of an empty list
                // would leave only that id.
                children.add(parentId);
            }

            @Override
            public void onError(String parentId) {
                children.add("error " + parentId);
            }
        });
        idle(10);
        // The service sends a null list: the browser gets no children.
        assertEquals(Arrays.asList("error " + browser.getRoot()), children);
    }
}
