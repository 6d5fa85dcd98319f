/*
 * Stand-in for the Appodeal ad service, which is not rebuilt here: no ad is ever loaded, so
 * nothing is shown.
 */
package com.appodeal.ads;

import android.app.Activity;

public final class Appodeal {

    private Appodeal() {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
