/*
 * Bridges RecyclerView.Adapter to three abstract methods. The overrides are final, so subclasses
 * supply only count, creation and binding, and rows refresh through refreshItem.
 */
package list;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

// Hands RecyclerView's calls on to the app's itemCount, createHolder and bindHolder.
public abstract class PlaylistAdapterBase extends RecyclerView.Adapter<ItemHolder> {
    public abstract int itemCount();

    public abstract void bindHolder(ItemHolder holder, int position);

    public abstract ItemHolder createHolder(RecyclerView recyclerView);

    @Override
    public final int getItemCount() {
        return itemCount();
    }

    @Override
    public final ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is cast to RecyclerView, which throws if the adapter is attached elsewhere.
        // viewType is ignored, so all rows use one holder type.
        return createHolder((RecyclerView) parent);
    }

    @Override
    public final void onBindViewHolder(ItemHolder holder, int position) {
        bindHolder(holder, position);
    }

    // Redraws one row.
    public final void refreshItem(int position) {
        // Rebinds just that position instead of the whole list.
        notifyItemChanged(position);
    }
}
