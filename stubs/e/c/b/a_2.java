/*
 * Stand-in for an obfuscated library name that the app's files import: Kotlin's constructor
 * marker, a type that only tells constructors apart.
 */
package e.c.b;

public final class a_2 {

    private a_2() {
    }
}
