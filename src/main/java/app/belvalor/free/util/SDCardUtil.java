/*
 * File name sanitizing and runtime permission requests. validFileName, reachable statically or
 * through Companion, replaces each character in Constants' ILLEGAL_CHARACTERS with a space.
 * permitions reports whether a permission is already usable and, when it is not, starts the
 * request, leaving the outcome to the activity's permission result callback.
 */
package app.belvalor.free.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SDCardUtil {

    public static final Companion Companion = new Companion(null);

    public static String validFileName(String name) {
        return Companion.validFileName(name);
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Replaces every illegal file name character with a space
        public final String validFileName(String name) {
            Intrinsics.checkNotNullParameter(name, "name");
            // Each illegal character is replaced by one space, so the length is unchanged and
            // nothing is trimmed: "AC/DC: Live?" becomes "AC DC  Live ".
            int count = Constants.Companion.getILLEGAL_CHARACTERS().length;
            String result = name;

            for(int i = 0; i < count; ++i) {
                result = StringsKt.replace(result, String.valueOf(Constants.Companion.getILLEGAL_CHARACTERS()[i]), " ", false);
            }

            return result;
        }


        /**
         * Returns true when the permission is granted or the device runs below API 23, where
         * runtime checks do not apply; otherwise returns false after either showing a rationale
         * dialog or requesting directly.
         */
        public final boolean permitions(Activity context, String permition, String mensage, int PERMITION_CODE){
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(permition, "permition");
            Intrinsics.checkNotNullParameter(mensage, "mensage");
            if (ContextCompat.checkSelfPermission(context, permition) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(context, permition)) {
                    // The dialog is only shown while the activity is not finishing, since showing
                    // one on a finishing activity can fail; in that case nothing is requested.
                    if(!context.isFinishing()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage(mensage).setTitle("Permissão").setNegativeButton("Cancelar", null).setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(context, new String[]{permition}, 1);
                            }
                        });
                        if (!context.isFinishing())
                            alertDialog.show();
                    }
                } else
                    ActivityCompat.requestPermissions(context, new String[]{permition}, PERMITION_CODE);
                return false;
            }else
                return true;
        }


    }

}
