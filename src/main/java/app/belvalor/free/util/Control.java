/*
 * Static Android helpers: a network check, icon tinting, and splitting a millisecond duration into
 * zero-padded minute and second strings.
 */
package app.belvalor.free.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.TimeUnit;

public class Control {

    /**
     * Returns true only when an active network is connected or connecting; no active network, or
     * any exception such as a null context, yields false.
     */
    public static boolean isOnline(Context context) {
        boolean connected = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if(networkInfo != null && networkInfo.isConnectedOrConnecting())
                connected = true;
            return connected;

        } catch (Exception e){
            return false;
        }
    }

    /**
     * Tints the given drawable in place with a MULTIPLY filter and returns that same instance.
     */
    public static Drawable setColorIcon(Drawable icon, int color){
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return icon;
    }

    /**
     * Truncates to whole milliseconds, then splits into total minutes and leftover seconds,
     * padding each value below 10: 125500 ms gives {"02", "05"}, and 3725000 ms gives {"62", "05"}
     * because hours are not split out.
     */
    public static String[] converterTempo(double milliseconds){

        int minutes = (int)  TimeUnit.MILLISECONDS.toMinutes((long) milliseconds);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds((long) milliseconds) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) milliseconds)));

        String[] tempo = new String[2];

        String minute = "";
        String second = "";

        if(minutes < 10)
            minute += "0"+minutes;
        else
            minute += ""+minutes;

        if(seconds < 10)
            second += "0"+seconds;
        else
            second += ""+seconds;

        tempo[0] = minute;
        tempo[1] = second;

        return tempo;

    }

}
