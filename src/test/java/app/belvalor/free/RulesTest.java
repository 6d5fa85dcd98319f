/*
 * Robolectric tests of the app's helper rules. They cover how a SortedList of Music notifies an
 * AdapterMusic, Music parcelling and ordering, and JsonUtil's catalogue parsing. They also cover
 * SDCardUtil's file-name cleaning, the permission helpers in both SDCardUtil and SDCardUtilJava,
 * and Control's connectivity, tint and time conversions. Each test is independent. activity()
 * gives the adapter and the permission helpers a real MainActivity to work with.
 */
package app.belvalor.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.widget.TextView;

import app.belvalor.free.adapter.AdapterMusic;
import app.belvalor.free.models.Music;
import app.belvalor.free.util.Control;
import app.belvalor.free.util.JsonUtil;
import app.belvalor.free.util.SDCardUtil;
import app.belvalor.free.util.SDCardUtilJava;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * MainActivity is launched with an empty "list" extra, so it starts with no tracks.
     */
    private Activity activity() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putParcelableArrayListExtra("list", new ArrayList<Music>())).setup().get();
    }

    @Test
    public void sortedListNotifiesTheAdapterAtSortedPositions() {
        AdapterMusic adapter = new AdapterMusic(new ArrayList<>(), activity());
        List<String> events = new ArrayList<>();
        // The observer records every adapter notification as text, so the whole sequence can be
        // compared at the end.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int position, int count) {
                events.add("insert " + position);
            }

            @Override
            public void onItemRangeRemoved(int position, int count) {
                events.add("remove " + position);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                events.add("move " + from + " " + to);
            }

            @Override
            public void onItemRangeChanged(int position, int count, Object payload) {
                events.add("change " + position + " " + payload);
            }
        });
        // Items are ordered by Music.compareTo and identified by id. Their contents are compared
        // by artist, and the change payload is the new artist.
        SortedList<Music> list = new SortedList<>(Music.class, new SortedListAdapterCallback<Music>(adapter) {
            @Override
            public int compare(Music a, Music b) {
                return a.compareTo(b);
            }

            @Override
            public boolean areContentsTheSame(Music a, Music b) {
                return a.getArtista().equals(b.getArtista());
            }

            @Override
            public boolean areItemsTheSame(Music a, Music b) {
                return a.getIdMusic().equals(b.getIdMusic());
            }

            @Override
            public Object getChangePayload(Music a, Music b) {
                return b.getArtista();
            }
        });
        // Each add is traced in turn. B goes to 0. A sorts before B, so it also goes to 0. C goes
        // to 2.
        Music b = music("2", "B", "x");
        list.add(b);
        list.add(music("1", "A", "x"));
        list.add(music("3", "C", "x"));
        // A keeps its id and place but its artist changes from x to y, giving "change 0 y".
        // Retitling it D with the same artist moves it after C, giving "move 0 2" and no change
        // event.
        list.updateItemAt(0, music("1", "A", "y"));
        list.updateItemAt(0, music("1", "D", "y"));
        // The list is now B, C, D, so removing B is "remove 0".
        list.remove(b);
        assertEquals(Arrays.asList("insert 0", "insert 0", "insert 2", "change 0 y", "move 0 2", "remove 0"), events);
    }

    private static Music music(String id, String title, String artist) {
        Music music = TestSupport.music(title, artist, "https://localhost/" + id);
        music.setIdMusic(id);
        return music;
    }

    @Test
    public void musicSurvivesAParcelAndSortsByTitle() {
        Music music = music("7", "Titulo", "Artista");
        music.setFoto("foto.png");
        Parcel parcel = Parcel.obtain();
        music.writeToParcel(parcel, 0);
        // The parcel's read position is rewound to 0 so createFromParcel reads from the first
        // field written.
        parcel.setDataPosition(0);
        Music copy = Music.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("7", "https://localhost/7", "Titulo", "Artista", "foto.png"),
                Arrays.asList(copy.getIdMusic(), copy.getLink(), copy.getTitulo(), copy.getArtista(), copy.getFoto()));

        List<Music> musics = new ArrayList<>(Arrays.asList(music("1", "apple", ""), music("2", "Zebra", ""), music("3", "Mango", "")));
        // Titles sort case-sensitively. Upper-case M and Z come before lower-case a, giving Mango,
        // Zebra, apple.
        Collections.sort(musics);
        assertEquals("Mango", musics.get(0).getTitulo());
        assertEquals("Zebra", musics.get(1).getTitulo());
        assertEquals("apple", musics.get(2).getTitulo());
    }

    @Test
    public void catalogueParsesAndRefusesBadItems() throws Exception {
        List<Music> musics = JsonUtil.Companion.getMusics(
                "{\"response\":{\"items\":[{\"artist\":\"Ana\",\"title\":\"Lua\",\"url\":\"https://h/1.mp3\"}]}}");
        assertEquals(1, musics.size());
        assertEquals(Arrays.asList("Ana", "Lua", "https://h/1.mp3"),
                Arrays.asList(musics.get(0).getArtista(), musics.get(0).getTitulo(), musics.get(0).getLink()));
        try {
            // An item without "title" makes parsing throw a JSONException.
            JsonUtil.Companion.getMusics("{\"response\":{\"items\":[{\"artist\":\"Ana\",\"url\":\"u\"}]}}");
            fail("no title");
        } catch (Exception expected) {
            assertTrue(expected instanceof JSONException);
        }
        try {
            // An item that is a string rather than an object throws ClassCastException instead.
            JsonUtil.Companion.getMusics("{\"response\":{\"items\":[\"Lua\"]}}");
            fail("not an object");
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void illegalFileNameCharactersBecomeSpaces() {
        // Slash, colon, question mark, asterisk and bar each become one space. ": " therefore
        // gives two spaces, and "?*|" gives three trailing spaces.
        assertEquals("AC DC  Back in Black   ", SDCardUtil.Companion.validFileName("AC/DC: Back in Black?*|"));
        // Backslash, angle brackets, double quote, newline, tab, backtick, carriage return and
        // form feed are replaced one for one by spaces.
        assertEquals("a b c d e f g h i j", SDCardUtil.Companion.validFileName("a\\b<c>d\"e\nf\tg`h\ri\fj"));
    }

    @Test
    public void permissionIsGrantedRequestedOrExplained() {
        Activity activity = activity();
        // When the permission is granted, both helpers return true and request nothing.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertTrue(SDCardUtil.Companion.permitions(activity, STORAGE, "m", 3452));
        assertTrue(SDCardUtilJava.permitions(activity, STORAGE, "m", 5));

        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        // When it is denied without a rationale, each helper returns false and requests the
        // permission with the code it was given, 3452 or 5.
        assertFalse(SDCardUtil.Companion.permitions(activity, STORAGE, "m", 3452));
        assertEquals(3452, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(SDCardUtilJava.permitions(activity, STORAGE, "m", 5));
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // When a rationale is due, each helper shows a dialog with the given message. Pressing its
        // positive button requests the permission with code 1 in both helpers, not the code that
        // was passed in.
        for (boolean java : new boolean[]{false, true}) {
            assertFalse(java ? SDCardUtilJava.permitions(activity, STORAGE, "Explica", 5)
                    : SDCardUtil.Companion.permitions(activity, STORAGE, "Explica", 3452));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Explica", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        }
    }

    @Test
    public void controlRules() {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow's default active network counts as online. Setting it to null makes isOnline
        // return false.
        assertTrue(Control.isOnline(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Control.isOnline(app));

        Drawable icon = new ColorDrawable(Color.WHITE);
        // setColorIcon returns the same drawable after setting a MULTIPLY filter of the given
        // colour.
        assertSame(icon, Control.setColorIcon(icon, Color.RED));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());

        // 125999.7 ms truncates to 125 s, which is 2 min 5 s. 3600000 ms gives "60" minutes, with
        // no hours part. 0 gives "00", "00".
        assertEquals(Arrays.asList("02", "05"), Arrays.asList(Control.converterTempo(125999.7)));
        assertEquals(Arrays.asList("60", "00"), Arrays.asList(Control.converterTempo(3600000)));
        assertEquals(Arrays.asList("00", "00"), Arrays.asList(Control.converterTempo(0)));
    }
}
