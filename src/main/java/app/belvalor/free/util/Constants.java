package app.belvalor.free.util;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Constants {


    private static final char[] ILLEGAL_CHARACTERS;
    private static CharSequence[] optionsOnLongClick = new CharSequence[]{"Download", "Play"};
    public static final Companion Companion = new Companion(null);
    private static final String APP_PREFERENCE = "true_mp3_down";
    public static final String CANCELAR = "CANCELAR";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }


        public final String getDOWN_FINISHED() {
            return DOWN_FINISHED;
        }

        public final String getERRO_DOWNLOAD() {
            return ERRO_DOWNLOAD;
        }

        public final String getID_CHANNEL() {
            return ID_CHANNEL;
        }

        public final String getCANCELAR() {
            return CANCELAR;
        }

        public final char[] getILLEGAL_CHARACTERS() {
            return ILLEGAL_CHARACTERS;
        }

        public final int getWRITE_EXTERNAL_STORAGE() {
            return WRITE_EXTERNAL_STORAGE;
        }

        public final CharSequence[] getOptionsOnLongClick() {
            return optionsOnLongClick;
        }

        public final void setOptionsOnLongClick(CharSequence[] array) {
            optionsOnLongClick = array;
        }

        public final String getAPP_PREFERENCE() {
            return APP_PREFERENCE;
        }
    }

    static {

        ILLEGAL_CHARACTERS = new char[]{'/', '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
    }
    public static final String DOWN_FINISHED = "DOWN_FINISHED";
    public static final String ERRO_DOWNLOAD = "ERRO_DOWNLOAD";
    public static final String ID_CHANNEL = "True Music Download Channel";
    private static final int WRITE_EXTERNAL_STORAGE = 3452;

}
