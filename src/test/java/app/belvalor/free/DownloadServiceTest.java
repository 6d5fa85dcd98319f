/*
 * Tests DownloadService by sending it start intents with an "espera" track list, calling its bound
 * MyBinder, and collecting the tags of its "mFSr_down" local broadcasts into finished and failed
 * lists. Before each test, local receivers are reset, a catalogue server is started through
 * TestSupport and the service is created but not started. The tests check how many downloads run
 * and wait, the saved file's bytes, notifications 4928 and 8764, the wifi lock after destroy,
 * retry, cancel, and the size, progress and speed reported by MyFIleDownloader. Tests that wait
 * for finished downloads install ShadowScanner; cancelStopsDownloads installs it to check that
 * nothing was scanned.
 */
package app.belvalor.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.belvalor.free.models.Music;
import app.belvalor.free.models.MyFIleDownloader;
import app.belvalor.free.services.DownloadService;
import app.belvalor.free.util.Constants;

import catalog.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Stands in for the device's media scanner, which Robolectric only records: it reports each
     * file as scanned, later, on the main looper.
     */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        /**
         * Static because the shadowed scanFile is static; start() clears it so paths from one test
         * don't show up in the next.
         */
        static final List<String> scanned = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Posting, rather than calling at once, delivers the completion later on the main
            // looper, as the real scanner's callback does.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (String path : paths) {
                    scanned.add(path);
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            });
        }
    }

    /**
     * Every track link points at the HTTPS server that the tests run on local port 8443.
     */
    private static final String BASE = "https://localhost:8443/musicas/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver below on the main thread, in broadcast order.
     */
    private final List<String> finished = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private CatalogServer server;
    private ServiceController<DownloadService> controller;
    private DownloadService service;

    @Before
    public void start() throws Exception {
        // LocalBroadcastManager is a process-wide singleton, so receivers from earlier tests are
        // dropped before a new one is registered.
        TestSupport.resetLocalBroadcasts();
        ShadowScanner.scanned.clear();
        server = TestSupport.startServer();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than DOWN_FINISHED counts as a failure.
                String tag = intent.getStringExtra("tag");
                (Constants.DOWN_FINISHED.equals(intent.getStringExtra("action")) ? finished : failed).add(tag);
            }
        }, new IntentFilter("mFSr_down"));
        // Only create() runs here; each test delivers its own start intents through controller.
        controller = Robolectric.buildService(DownloadService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static Music track(String title, String file) {
        // Every track has artist "Artista", so the assertions refer to it by the tag "title -
        // Artista".
        return TestSupport.music(title, "Artista", BASE + file);
    }

    /** A track whose link serves a sample. */
    private static Music track(String title) {
        return track(title, "Banda%20Azul%20-%20Manha%20Clara.wav");
    }

    /** A request as AdapterMusic and PlayerFrag send it. */
    private void request(Intent intent, Music... musics) {
        // withIntent replaces the controller's intent each time, then onStartCommand runs with
        // flags 0 and startId 1.
        controller.withIntent(intent.putParcelableArrayListExtra("espera", new ArrayList<>(Arrays.asList(musics)))).startCommand(0, 1);
    }

    private void request(Music... musics) {
        request(new Intent(app, DownloadService.class), musics);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void queueStartsUpToThreeAndRunsAtMostFour() throws Exception {
        request(track("A"), track("B"));
        request(track("C"), track("D"), track("E"));
        // Over two requests of 2 and 3 tracks, four downloads run and E is left as the first
        // waiting track.
        assertEquals(4, service.getDownloadList().size());
        assertEquals("E", service.getEspera().get(0).getTitulo());

        // A is already running and E already waiting, so only F joins the queue: still four
        // running, now two waiting.
        request(track("A"), track("E"), track("F"));
        assertEquals(4, service.getDownloadList().size());
        assertEquals(2, service.getEspera().size());
        // With four already running, download refuses an extra track and returns false.
        assertFalse(service.download(track("G")));

        // The condition never holds, so this just lets 100 ms pass for the progress notification
        // to be posted.
        TestSupport.waitFor(() -> false, 100);
        Notification progress = notification(4928);
        assertEquals("4 downloads in progress", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 waiting", progress.extras.getString(Notification.EXTRA_TEXT));
        // The service runs in the foreground under that same progress notification.
        assertEquals(4928, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    @Config(shadows = ShadowScanner.class)
    public void finishedDownloadsAreReportedAndTheQueueMovesOn() throws Exception {
        // Bis has the same link as Noite Lenta but a tag of its own, so four separate downloads
        // must finish.
        Music[] musics = {
                track("Manha Clara", "Banda%20Azul%20-%20Manha%20Clara.wav"),
                track("Noite Lenta", "Coral%20Sul%20-%20Noite%20Lenta.wav"),
                track("Vento Leve", "Trio%20Norte%20-%20Vento%20Leve.wav"),
                track("Bis", "Coral%20Sul%20-%20Noite%20Lenta.wav")};
        request(musics);
        // A single request of four starts three and leaves one waiting; the wait for four finishes
        // shows the waiting one starts later.
        assertEquals(1, service.getEspera().size());
        assertTrue(TestSupport.waitFor(() -> finished.size() == 4, 20000));
        assertTrue(finished.contains("Bis - Artista"));

        // The WAV is saved under BelvaLor as "title - artist.mp3", and its bytes must match the
        // source file unchanged.
        File saved = new File(Environment.getExternalStorageDirectory(), "BelvaLor/Manha Clara - Artista.mp3");
        assertArrayEquals(Files.readAllBytes(new File(TestSupport.MUSIC, "Banda Azul - Manha Clara.wav").toPath()),
                Files.readAllBytes(saved.toPath()));

        // Notification 8764's content intent opens MainActivity with all four finished tracks as
        // its "list" extra.
        Intent open = shadowOf(notification(8764).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(4, open.<Music>getParcelableArrayListExtra("list").size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // TestSupport.field reads a private field by name; after destroy, the service's wifi lock
        // must not be held.
        assertFalse(((WifiManager.WifiLock) TestSupport.field(service, "wifiLock")).isHeld());
    }

    @Test
    public void failedDownloadIsReportedAndCanBeTriedAgain() throws Exception {
        // One link names a file the server doesn't have and the other is plain http; both must
        // fail.
        request(track("Sumida", "nada.wav"), TestSupport.music("Insegura", "Artista", "http://localhost:8443/musicas/a.wav"));
        assertTrue(TestSupport.waitFor(() -> failed.size() == 2, 10000));
        assertTrue(failed.containsAll(Arrays.asList("Sumida - Artista", "Insegura - Artista")));
        // After failures, the progress notification's title becomes "Error".
        assertEquals("Error", notification(4928).extras.getString(Notification.EXTRA_TITLE));

        // "tryAgain" names the failed tag to retry; the file still doesn't exist, so the retry
        // gives a third failure and no finish.
        request(new Intent(app, DownloadService.class).putExtra("tryAgain", "Sumida - Artista"), track("Sumida", "nada.wav"));
        assertTrue(TestSupport.waitFor(() -> failed.size() == 3, 10000));
        assertTrue(finished.isEmpty());
    }

    @Test
    @Config(shadows = ShadowScanner.class)
    public void failedDownloadLetsTheNextWaitingStart() throws Exception {
        // Three failing tracks start first; Quatro finishes only if a failure frees a slot for it.
        request(track("Um", "nada.wav"), track("Dois", "nada.wav"), track("Tres", "nada.wav"), track("Quatro"));
        assertTrue(TestSupport.waitFor(() -> finished.contains("Quatro - Artista"), 10000));
    }

    @Test
    @Config(shadows = ShadowScanner.class)
    public void cancelStopsDownloads() throws Exception {
        // The shared server is swapped for one serving the temporary folder, whose 4 MiB file (4
        // << 20 = 4194304 bytes) is big enough to still be downloading when the cancels arrive.
        server.stop();
        try (RandomAccessFile big = new RandomAccessFile(new File(folder.getRoot(), "Grande - Longa.wav"), "rw")) {
            big.setLength(4 << 20);
        }
        server = new CatalogServer(folder.getRoot(), 8443, new File("target/stub.jks"), "changeit");
        Music[] musics = {track("Um", "Grande%20-%20Longa.wav"), track("Dois", "Grande%20-%20Longa.wav"),
                track("Tres", "Grande%20-%20Longa.wav"), track("Quatro", "Grande%20-%20Longa.wav")};
        request(musics);
        // The start intent with CANCELAR and a tag cancels that download; startId 2 follows the
        // first request.
        controller.withIntent(new Intent(app, DownloadService.class).putExtra(Constants.CANCELAR, "Um - Artista")).startCommand(0, 2);
        // onBind returns a MyBinder whose getService gives back this same service.
        DownloadService binder = ((DownloadService.MyBinder) service.onBind(new Intent(app, DownloadService.class))).getService();
        binder.cancel("Dois - Artista");
        // Um and Dois are cancelled and Quatro moves from waiting into a freed slot. TreeSet sorts
        // the keys so the map's iteration order doesn't matter.
        assertEquals(Arrays.asList("Quatro - Artista", "Tres - Artista"), new ArrayList<>(new java.util.TreeSet<>(service.getDownloadList().keySet())));
        assertTrue(service.getEspera().isEmpty());

        // cancelAll must empty the download list and stop the service.
        binder.cancelAll();
        assertTrue(service.getDownloadList().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Every download stops before its file is done, so none reaches the media scanner.
        TestSupport.waitFor(() -> false, 3000);
        assertTrue(ShadowScanner.scanned.isEmpty());
        assertTrue(finished.isEmpty());
    }

    @Test
    public void progressSizeSpeedAndPath() throws Exception {
        // The second link is the catalogue endpoint, whose total size is expected to be unknown,
        // unlike the WAV file's.
        request(track("Manha Clara", "Banda%20Azul%20-%20Manha%20Clara.wav"),
                TestSupport.music("Lista", "Catalogo", "https://localhost:8443/catalogo"));
        MyFIleDownloader known = service.getDownloadList().get("Manha Clara - Artista");
        MyFIleDownloader unknown = service.getDownloadList().get("Lista - Catalogo");
        // Waits until the known file reaches 100 percent and the unknown one has a path and some
        // bytes.
        assertTrue(TestSupport.waitFor(() -> known.getProgress() == 100 && unknown.getPathDir() != null
                && unknown.getDownloaded() > 0, 10000));
        // Lets more than a second pass before speed and size are read.
        TestSupport.waitFor(() -> false, 1100);
        assertEquals(48044, known.getFileSize());
        // 48 is 48044 / 1000 in integer division: the whole file counted within the first second.
        assertEquals(48, known.getSpeed());
        assertTrue(known.getAbsolutePath().endsWith("/BelvaLor/Manha Clara - Artista.mp3"));
        // An unknown size is reported as -1, and its progress as 1.
        assertEquals(-1, unknown.getFileSize());
        assertEquals(1, unknown.getProgress());
    }
}
