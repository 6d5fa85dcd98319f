/*
 * Stand-in for an obfuscated library name that the app's files import: Kotlin's String.replace
 * with its default arguments, handed on to kotlin.text.StringsKt.
 */
package e.g;

import kotlin.text.StringsKt;

public final class e_2 {

    private e_2() {
    }

    public static String a(String text, String oldValue, String newValue, boolean ignoreCase, int defaults, Object marker) {
        return StringsKt.replace(text, oldValue, newValue, ignoreCase);
    }
}
