/*
 * Shared string actions for player controls and the local broadcast, integer message and request
 * codes, and keys for preferences and the notification channel.
 */
package app.belvalor.free.util;

public class ConstantsJava {

    public static final String CLOSE = "close";
    public static final String PLAYPAUSE = "play_pause";
    public static final String NEXT = "next";
    public static final String PREVIOUS = "previus";
    public static final String SHARE = "share";
    public static final String LOCAL_BROADCAST = "trueLCB";

    /**
     * These codes share one space with MusicService's own 2 (loading) and 3 (ready) and must stay
     * distinct.
     */
    public static int PREPARED = 1;
    /**
     * Like PREPARED, ON_DESTROY and EM_REPRODUCAO are not final, so they can be reassigned at
     * runtime and cannot serve as switch case labels.
     */
    public static int ON_DESTROY = 8;
    public static int EM_REPRODUCAO = 9;
    public static final int PASSARMUSICA = 4;
    public static final int PERMITION_CODE = 5;
    public static final int ALERT_DESCONECTADO = 6;
    public static final int CONEXAO_LENTA = 7;

    public static final String VOLUME = "volume_app";
    //STORAGE
    public static int MUSDCARD = 100;
    /**
     * MUSDCARD and MUS are likewise non-final.
     */
    public static int MUS = 101;
    public static final String APP_PREFERENCE = "true_mp3_preference";
    public static final String ID_CHANNEL = "channel_true_mp3_music";

}
