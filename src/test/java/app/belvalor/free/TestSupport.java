package app.belvalor.free;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.belvalor.free.models.Music;

import catalog.CatalogServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in catalogue server, tracks, and waiting on the main looper. */
final class TestSupport {

    static final File MUSIC = new File("stubs/music");

    private TestSupport() {
    }

    /** The stand-in server on the port that R.string.url_catalogo names. */
    static CatalogServer startServer() throws Exception {
        return new CatalogServer(MUSIC, 8443, new File("target/stub.jks"), "changeit");
    }

    static Music music(String title, String artist, String link) {
        Music music = new Music();
        music.setTitulo(title);
        music.setArtista(artist);
        music.setLink(link);
        return music;
    }

    /** A local sample track, "Artist - Title.wav" in the stand-in's folder. */
    static Music sample(String artist, String title) {
        return music(title, artist, new File(MUSIC, artist + " - " + title + ".wav").getAbsolutePath());
    }

    /**
     * Robolectric makes a new application for each test but can't reset the support library's
     * LocalBroadcastManager, a static singleton that keeps earlier tests' receivers.
     */
    static void resetLocalBroadcasts() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A private field of the app's code, for state that only the host or a device can see. */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Runs the main looper in small steps, while real threads work, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
