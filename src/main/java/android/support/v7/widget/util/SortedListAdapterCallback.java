package android.support.v7.widget.util;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

/**
 * A simple wrapper implementation of {@link SortedList.Callback} that delegates all
 * events to the given Adapter. If you need to have more control over the callbacks,
 * you can create your version.
 * <p>
 * Note that this class uses Adapter specific calls instead of generic ones. For example, it calls
 * {@link RecyclerView.Adapter#notifyItemRangeChanged(int, int)} instead of
 * {@link RecyclerView.Adapter#notifyDataSetChanged()}. If an item at a given index caused
 * a change on another index, you may need to implement a custom {@link SortedList.Callback}.
 * You can extend this class as well and override unused methods to be a No-Op.
 * <pre>
 *     mSortList = new SortedList<>(Delegate.class, new SortedListAdapterCallback<Delegate>(mRecyclerViewAdapter) {
 *
 *         &#64;Override
 *         public int compare(Delegate o1, Delegate o2) {
 *             return o1.compareTo(o2);
 *         }
 *
 *         &#64;Override
 *         public boolean areContentsTheSame(Delegate oldItem, Delegate newItem) {
 *             return oldItem.equals(newItem);
 *         }
 *
 *         &#64;Override
 *         public boolean areItemsTheSame(Delegate item1, Delegate item2) {
 *             return item1.getId() == item2.getId();
 *         }
 *     });
 * </pre>
 *
 * @param <T2> The class of the items in the list.
 * @see SortedList
 * @see SortedList.Callback
 */
@SuppressWarnings("unused")
public abstract class SortedListAdapterCallback<T2> extends SortedList.Callback<T2> {
    /**
     * The one adapter that receives every notification. It is set once at construction, so each
     * callback instance serves a single adapter.
     */
    final RecyclerView.Adapter mAdapter;

    /**
     * Creates a new SortedListAdapterCallback that will delegate UI updates to the given Adapter.
     *
     * @param adapter The Adapter instance which should receive events from the {@link SortedList}
     */
    @SuppressWarnings("WeakerAccess")
    public SortedListAdapterCallback(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
        // Positions and counts are passed on unchanged. The adapter's item order must therefore
        // match the sorted list's order exactly, or the wrong rows get updated.
        mAdapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        mAdapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        // A move always concerns a single item, never a range.
        mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count) {
        mAdapter.notifyItemRangeChanged(position, count);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        // Passes the payload through so the adapter can do a partial rebind. The overload above
        // sends no payload, which leads to a full rebind of those rows.
        mAdapter.notifyItemRangeChanged(position, count, payload);
    }
}
