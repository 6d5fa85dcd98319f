/*
 * Tests what MainActivity shows and what tapping a row does. Rows come from the catalogue server,
 * from the "list" extra of the finished-download notification, or are replaced by a toast when
 * there is no network or no catalogue. A tap opens an AlertDialog with Download and Play. Download
 * starts DownloadService with an "espera" list if storage permission is granted and requests the
 * permission otherwise; Play starts PlayerFrag with the list, the position and quemChama MUS. The
 * helpers lay the RecyclerView out by hand so its row views exist to read and click.
 */
package app.belvalor.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import app.belvalor.free.fragments.PlayerFrag;
import app.belvalor.free.models.Music;
import app.belvalor.free.services.DownloadService;
import app.belvalor.free.util.ConstantsJava;

import catalog.CatalogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // chosen its source.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent launcher() {
        // The launcher intent has no "list" extra, so the activity goes to the network path.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.belvalor.free");
    }

    private RecyclerView rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvMusics);
        // Robolectric runs no layout pass by itself; measuring and laying out at 480x1600 creates
        // the row views. measure(0, 0) means UNSPECIFIED with size 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String text(RecyclerView list, int row, int id) {
        // row is a child index, which equals the adapter position only while the list isn't
        // scrolled.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** A list opened from the finished-download notification, its "list" extra. */
    private MainActivity withList() {
        ArrayList<Music> list = new ArrayList<>();
        // These links are never fetched; only the titles and artists are shown.
        list.add(TestSupport.music("Vento Leve", "Trio Norte", "https://localhost:8443/musicas/a.wav"));
        list.add(TestSupport.music("Noite Lenta", "Coral Sul", "https://localhost:8443/musicas/b.wav"));
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putParcelableArrayListExtra("list", list));
    }

    /** Taps a row, then the option of its dialog; returns the dialog's list. */
    private ListView tap(MainActivity activity, int row, int option) {
        rows(activity).getChildAt(row).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A negative option only opens the dialog and returns its list.
        if (option >= 0) {
            // The option is passed as both the position and the id.
            options.performItemClick(null, option, option);
        }
        return options;
    }

    @Test
    public void launcherShowsTheCatalogue() throws Exception {
        CatalogServer server = TestSupport.startServer();
        try {
            MainActivity activity = launch(launcher());
            // Rows come from a background thread, so this polls, laying out again each time, until
            // three rows exist.
            assertTrue(TestSupport.waitFor(() -> rows(activity).getChildCount() == 3, 10000));
            RecyclerView list = rows(activity);
            assertEquals("Manha Clara", text(list, 0, R.id.txtTitle));
            assertEquals("Banda Azul", text(list, 0, R.id.txtSubTitle));
            assertEquals("Vento Leve", text(list, 2, R.id.txtTitle));
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineOrNoCatalogueShowsMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No server is running here, so the fetch fails and the error toast appears with no rows.
        MainActivity activity = launch(launcher());
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.erro_catalogo), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity).getChildCount());

        // With no active network the activity takes the offline branch, and the toast is shown
        // synchronously in onCreate, so there's no wait.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = launch(launcher());
        assertEquals(app.getString(R.string.sem_conexao), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity).getChildCount());
    }

    @Test
    public void notificationListIsShown() {
        RecyclerView list = rows(withList());
        assertEquals(2, list.getChildCount());
        assertEquals("Coral Sul", text(list, 1, R.id.txtSubTitle));
    }

    @Test
    public void tapOpensDownloadPlayDialog() {
        ListView options = tap(withList(), 0, -1);
        // The dialog offers exactly two options, Download first and Play second.
        assertEquals(2, options.getAdapter().getCount());
        assertEquals("Download", options.getAdapter().getItem(0).toString());
        assertEquals("Play", options.getAdapter().getItem(1).toString());
    }

    @Test
    public void downloadStartsServiceWithPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = withList();
        // Row 1, option 0: Download for Noite Lenta.
        tap(activity, 1, 0);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        List<Music> espera = started.getParcelableArrayListExtra("espera");
        assertEquals(1, espera.size());
        assertEquals("Noite Lenta", espera.get(0).getTitulo());
    }

    @Test
    public void downloadWithoutPermissionRequestsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = withList();
        tap(activity, 0, 0);
        // The request must use code 3452, and no service may start before permission is granted.
        assertEquals(3452, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void playOpensPlayerWithTheList() {
        MainActivity activity = withList();
        // Row 1, option 1: Play, so the position must be 1 and the whole two-track list is passed.
        tap(activity, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerFrag.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.<Music>getParcelableArrayListExtra("musics").size());
        assertEquals(1, started.getIntExtra("position", -1));
        assertEquals(ConstantsJava.MUS, started.getIntExtra("quemChama", -1));
    }
}
