/*
 * Stand-in for an obfuscated library name that the app's files import: Kotlin's null checks,
 * handed on to kotlin.jvm.internal.Intrinsics.
 */
package e.c.b;

import kotlin.jvm.internal.Intrinsics;

public final class c_2 {

    private c_2() {
    }

    /** Checks a parameter. */
    public static void b(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** Checks the value of an expression. */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Throws for a value that must not be null. */
    public static void a() {
        Intrinsics.throwNpe();
    }
}
