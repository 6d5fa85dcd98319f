/*
 * Stand-in for an obfuscated library name that the app's files import: recyclerview's SortedList,
 * whose Callback a_3 is, so that SortedListAdapterCallback serves the served SortedList.
 */
package android.support.v7.d;

import android.support.v7.util.SortedList;

public final class a_2 {

    private a_2() {
    }

    public abstract static class a_3<T2> extends SortedList.Callback<T2> {
    }
}
