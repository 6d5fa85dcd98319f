/*
 * Plain static version of the permission helper: returns true when the permission is held or the
 * device is below API 23, otherwise returns false and asks for it.
 */
package app.belvalor.free.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class SDCardUtilJava {


    public static boolean permitions(Activity context, String permition, String mensage, int PERMITION_CODE){
        if (ContextCompat.checkSelfPermission(context, permition) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // When the user has denied before, a dialog explains why first and its positive button
            // requests the permission; otherwise the system prompt is requested at once with the
            // caller's code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permition)) {
                if(!context.isFinishing()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setMessage(mensage).setTitle("Permissão").setNegativeButton("Cancelar", null).setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(context, new String[]{permition}, 1);
                        }
                    });
                    alertDialog.show();
                }
            } else
                ActivityCompat.requestPermissions(context, new String[]{permition}, PERMITION_CODE);
            // False means the caller must wait for the permission result callback before using the
            // feature.
            return false;
        }else
            return true;
    }

}
