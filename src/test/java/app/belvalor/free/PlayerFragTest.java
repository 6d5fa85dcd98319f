/*
 * Robolectric tests of the PlayerFrag screen against a real MusicService. Each test that calls
 * open builds the service and binds it through the application's shadow, so that the screen and
 * the test hold the same instance. It then launches PlayerFrag with a two-track list and hands the
 * start intent the screen sends to the service. Tests click views, call listeners or send local
 * broadcasts, then check both the service's state and the text or drawables the screen shows.
 * waitFor idles the main looper while playback is prepared.
 */
package app.belvalor.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.belvalor.free.components.SeekArc;
import app.belvalor.free.fragments.PlayerFrag;
import app.belvalor.free.models.Music;
import app.belvalor.free.services.DownloadService;
import app.belvalor.free.services.MusicService;
import app.belvalor.free.util.ConstantsJava;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragTest {

    /**
     * The per-test application is used as the context for intents, colours, strings and shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> controller;
    private MusicService service;
    private ActivityController<PlayerFrag> screen;
    private PlayerFrag player;

    /**
     * Opens the player as AdapterMusic does, with the service bound through Robolectric's shadow
     * and the intent that the player starts delivered to it.
     */
    private void open(int position) throws Exception {
        // The first track is the local sample "Banda Azul - Manha Clara". The wait for the service
        // to be prepared is done only here. The two-argument overload does not wait, so a test
        // whose first track cannot load can wait on something else.
        open(position, TestSupport.sample("Banda Azul", "Manha Clara"));
        assertTrue(TestSupport.waitFor(() -> service.isPrepared(), 10000));
    }

    /** Opens the player on a list whose first track is the one given. */
    private void open(int position, Music first) throws Exception {
        // This runs before the service exists, so receivers registered by screens from earlier
        // tests do not hear this test's broadcasts.
        TestSupport.resetLocalBroadcasts();
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        // A track ends at once under Robolectric (see MusicServiceTest): loop keeps it.
        service.setLoop(true);
        // Any bindService call for MusicService now gets this service's binder, so the screen
        // controls the instance the test asserts on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(new Intent(app, MusicService.class)));
        ArrayList<Music> list = new ArrayList<>();
        list.add(first);
        list.add(TestSupport.sample("Coral Sul", "Noite Lenta"));
        // setup() drives the activity through create, start and resume. The screen reads the list,
        // the start index and the caller kind from these extras.
        screen = Robolectric.buildActivity(PlayerFrag.class, new Intent(app, PlayerFrag.class)
                .putParcelableArrayListExtra("musics", list).putExtra("position", position)
                .putExtra("quemChama", ConstantsJava.MUS)).setup();
        player = screen.get();
        // Robolectric records the bind as a start too; the player's own start carries the list.
        Intent started = shadowOf(player).getNextStartedService();
        // If the first recorded start has no "musics" extra, it is the one recorded for the bind,
        // and the player's own start is the next one.
        if (!started.hasExtra("musics")) {
            started = shadowOf(player).getNextStartedService();
        }
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        // Delivering the player's intent loads the list and position into the service. Clearing
        // afterwards means later getNextStartedService calls see only starts made after opening,
        // such as DownloadService.
        controller.withIntent(started).startCommand(0, 1);
        shadowOf(app).clearStartedServices();
    }

    /**
     * The service is destroyed so its player does not keep running into the next test.
     */
    @After
    public void closeService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * This returns the resource id the drawable was inflated from, for comparison with R.drawable
     * ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The receiver listens for "trueLCB" with an int "action" extra. Idling the main looper makes
     * it run before the caller asserts.
     */
    private void broadcast(int action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("trueLCB").putExtra("action", action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTrackAndTimes() throws Exception {
        // Position 1 selects the second track, Coral Sul's "Noite Lenta".
        open(1);
        Toolbar toolbar = player.findViewById(R.id.toolbar);
        assertEquals("Noite Lenta", toolbar.getTitle());
        assertEquals("Coral Sul", toolbar.getSubtitle());
        assertEquals("Noite Lenta", text(R.id.txtTitleControl));
        assertEquals("Coral Sul", text(R.id.txtSubTitleControl));
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // The bar's maximum of 3000 is the track length in milliseconds, shown in txtFinal as
        // minutes and seconds, 00:03.
        assertTrue(TestSupport.waitFor(() -> seekBar.getMax() == 3000, 5000));
        assertEquals("00:03", text(R.id.txtFinal));
        // The elapsed time is checked only for its format, because playback keeps moving it.
        assertTrue(text(R.id.textView2).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void controlsActOnTheService() throws Exception {
        open(0);
        // The service had loop on before the screen bound to it; the icon shows it, in the theme's colour.
        assertEquals(R.drawable.ic_repeat_one_white_48dp, icon(R.id.ivLoop));
        Drawable loop = ((ImageView) player.findViewById(R.id.ivLoop)).getDrawable();
        // The tint is colorPrimary applied with MULTIPLY, the same filter Control.setColorIcon
        // builds.
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY), loop.getColorFilter());
        // The service is playing after open, so the first click pauses it and the second resumes
        // it.
        player.findViewById(R.id.ivPlayPause).performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_circle_filled_white_48dp, icon(R.id.ivPlayPause));
        player.findViewById(R.id.ivPlayPause).performClick();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause_circle_filled_white_48dp, icon(R.id.ivPlayPause));

        // From index 0, Previous goes to the last track, "Noite Lenta". Next from the last track
        // returns to the first.
        player.findViewById(R.id.ivPrevious).performClick();
        assertEquals("Noite Lenta", service.getMusicPlaying().getTitulo());
        player.findViewById(R.id.ivNext).performClick();
        assertEquals("Manha Clara", service.getMusicPlaying().getTitulo());

        player.findViewById(R.id.ivLoop).performClick();
        assertFalse(service.isLoop());
        assertEquals(R.drawable.ic_repeat_white_48dp, icon(R.id.ivLoop));
        player.findViewById(R.id.ivLoop).performClick();
        assertTrue(service.isLoop());
        assertEquals(R.drawable.ic_repeat_one_white_48dp, icon(R.id.ivLoop));

        player.findViewById(R.id.ivAleatorio).performClick();
        assertTrue(service.isAleatorio());
        assertEquals(R.drawable.ic_shuffle_primary_48dp, icon(R.id.ivAleatorio));
        player.findViewById(R.id.ivAleatorio).performClick();
        assertFalse(service.isAleatorio());
        assertEquals(R.drawable.shuffle_disabled, icon(R.id.ivAleatorio));

        // The track change started a new preparation, so seeking waits for it to finish.
        assertTrue(TestSupport.waitFor(() -> service.isPrepared(), 10000));
        // Pausing keeps the position where the seek puts it, so the equality below holds.
        service.onPause(true);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // With fromUser true, progress 600 is passed to the service as a seek to 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        assertEquals(600, service.getCurrentPosition());
    }

    @Test
    public void withoutServiceControlsSayNotReady() {
        // No service is bound and no extras are given, so the screen has nothing to control.
        player = Robolectric.buildActivity(PlayerFrag.class, new Intent(app, PlayerFrag.class)).setup().get();
        player.findViewById(R.id.ivPlayPause).performClick();
        assertEquals(app.getString(R.string.nao_pronto), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeDialogSetsServiceVolume() throws Exception {
        open(0);
        // A volume of 0.35 on the arc's 0 to 20 scale is 0.35 × 20 = 7, the progress read below.
        service.setVolume(0.35f);
        player.findViewById(R.id.ivVolume).performClick();
        SeekArc arc = ShadowDialog.getLatestDialog().findViewById(R.id.seekArc);
        assertEquals(7, arc.getProgress());
        // Laying the arc out at 200 by 200 puts (100, 0) at the top centre of its bounds.
        arc.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        // The top of the arc is its middle: 10 of 20.
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 0, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 0, 0));
        assertEquals(10, arc.getProgress());
        // Progress 10 of 20 sets the service volume to 10 / 20 = 0.5.
        assertEquals(0.5f, service.volume, 0.001f);
        // A freshly created service reads 0.5 as well, so the volume is kept outside the service
        // instance.
        assertEquals(0.5f, Robolectric.buildService(MusicService.class).create().get().volume, 0.001f);
    }

    @Test
    public void downloadItemStartsDownloadService() throws Exception {
        open(1);
        // With the permission already granted, the menu item starts the download at once instead
        // of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Toolbar toolbar = player.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.itemDownload, 0);
        Intent started = shadowOf(player).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // The "espera" list carries the track being played, index 1 here.
        List<Music> espera = started.getParcelableArrayListExtra("espera");
        assertEquals("Noite Lenta", espera.get(0).getTitulo());
        assertFalse(toolbar.getMenu().findItem(R.id.itemDownload).isVisible());

        // The item is shown again so that hiding it after the permission result can be observed.
        toolbar.getMenu().findItem(R.id.itemDownload).setVisible(true);
        // The result for request code 5 with a grant starts DownloadService again and hides the
        // item again.
        player.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DownloadService.class.getName(), shadowOf(player).getNextStartedService().getComponent().getClassName());
        assertFalse(toolbar.getMenu().findItem(R.id.itemDownload).isVisible());
    }

    @Test
    public void serviceBroadcastsDriveTheScreen() throws Exception {
        // The first track's file is not there yet, as a link that can't be fetched.
        File later = new File(Files.createTempDirectory("player").toFile(), "Banda Azul - Manha Clara.wav");
        // The two-argument open does not wait, because this first track cannot be prepared until
        // its file exists.
        open(0, TestSupport.music("Manha Clara", "Banda Azul", later.getAbsolutePath()));
        assertTrue(TestSupport.waitFor(() -> player.findViewById(R.id.llNoWifi).getVisibility() == View.VISIBLE, 10000));
        assertEquals(app.getString(R.string.desconectado), text(R.id.tvMenssagemErro));
        // Copying the sample into place lets the retry succeed.
        Files.copy(new File(TestSupport.MUSIC, later.getName()).toPath(), later.toPath());
        player.findViewById(R.id.btnTentar).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.llNoWifi).getVisibility());
        // Retrying hides the panel and restarts preparation, so the service is not yet prepared
        // right after the click.
        assertFalse(service.isPrepared());
        assertTrue(TestSupport.waitFor(() -> service.isPrepared(), 10000));

        // This broadcast makes the screen show the "already playing" toast.
        broadcast(ConstantsJava.EM_REPRODUCAO);
        assertEquals(app.getString(R.string.ja_tocando), ShadowToast.getTextOfLatestToast());

        // This broadcast makes the screen finish itself.
        broadcast(ConstantsJava.ON_DESTROY);
        assertTrue(player.isFinishing());
        // A closed screen no longer hears the service.
        screen.pause().stop().destroy();
        // After destroy, this alert does not make the panel visible again, which shows the
        // receiver was unregistered.
        broadcast(ConstantsJava.ALERT_DESCONECTADO);
        assertEquals(View.GONE, player.findViewById(R.id.llNoWifi).getVisibility());
    }
}
