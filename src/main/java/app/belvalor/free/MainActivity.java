/*
 * Fills a RecyclerView with tracks and picks their source once, in onCreate: a non-null "list"
 * extra first, otherwise a network fetch if Control.isOnline says there is a connection, otherwise
 * a toast. The fetch runs on a plain background thread. It reads the whole response into memory,
 * parses it with JsonUtil and posts the result back through runOnUiThread. Every successful path
 * ends in showMusics, which refills the one list instance that AdapterMusic was built with.
 */
package app.belvalor.free;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import app.belvalor.free.adapter.AdapterMusic;
import app.belvalor.free.models.Music;
import app.belvalor.free.util.Control;
import app.belvalor.free.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The track list. It shows the catalogue read from R.string.url_catalogo or, when opened from the
 * finished-download notification, the tracks of its "list" extra. Offline, or when the catalogue
 * can't be read, it shows a message instead.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The adapter keeps this same instance, so showMusics must change its contents in place rather
     * than assign a new list.
     */
    private final List<Music> musics = new ArrayList<>();
    private AdapterMusic adapterMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView rvMusics = (RecyclerView) findViewById(R.id.rvMusics);
        rvMusics.setLayoutManager(new LinearLayoutManager(this));
        adapterMusic = new AdapterMusic(musics, this);
        rvMusics.setAdapter(adapterMusic);

        // A non-null extra wins even when it is empty, so an empty list from the notification
        // shows no rows and makes no network request.
        List<Music> list = getIntent().getParcelableArrayListExtra("list");
        if (list != null) {
            showMusics(list);
        } else if (Control.isOnline(this)) {
            loadCatalogue(getString(R.string.url_catalogo));
        } else {
            showMessage(R.string.sem_conexao);
        }
    }

    /**
     * Reads and parses the catalogue off the main thread; the rows or the message are shown on it.
     */
    private void loadCatalogue(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream on success and on failure; any exception,
                // including one from JsonUtil, goes to the catch and ends in the error toast.
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read blocks until at least one byte arrives or returns -1 at the end, so the
                    // loop stops only at end of stream.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, count);
                    }
                    // The body is decoded only after it is fully read, so a UTF-8 character split
                    // across two 4096-byte chunks stays whole.
                    final List<Music> catalogue = JsonUtil.Companion.getMusics(body.toString("UTF-8"));
                    // The adapter and the musics list are touched only on the UI thread, so the
                    // result is posted there instead of shown from the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMusics(catalogue);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(R.string.erro_catalogo);
                        }
                    });
                }
            }
        }).start();
    }

    private void showMusics(List<Music> list) {
        musics.clear();
        musics.addAll(list);
        adapterMusic.notifyDataSetChanged();
    }

    /**
     * message is a string resource id, which this Toast.makeText overload resolves.
     */
    private void showMessage(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
