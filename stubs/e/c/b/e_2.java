/*
 * Stand-in for an obfuscated library name that the app's files import: Kotlin's holder of a value
 * that a lambda reads (kotlin.jvm.internal.Ref).
 */
package e.c.b;

public final class e_2 {

    private e_2() {
    }

    public static final class a_2<T> {
        public T a;
    }
}
