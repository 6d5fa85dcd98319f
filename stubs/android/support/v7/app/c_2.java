/*
 * Stand-in for an obfuscated library name that the app's files import: appcompat's AlertDialog
 * and its Builder, with the builder's calls under their short names.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public final class c_2 {

    private c_2() {
    }

    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        /** The list of items. */
        public a_2 a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            setItems(items, listener);
            return this;
        }

        /** The title. */
        public a_2 a(CharSequence title) {
            setTitle(title);
            return this;
        }

        /** The message. */
        public a_2 b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** The positive button. */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        /** The negative button. */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        /** Shows the dialog. */
        public AlertDialog c() {
            return show();
        }
    }
}
