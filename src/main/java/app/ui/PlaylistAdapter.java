/*
 * Shows a list of PlaylistItem entries as RecyclerView rows and turns taps into callbacks.
 * createHolder inflates a row into a PlaylistViewHolder. bindHolder fills in the number, name and
 * status and attaches fresh click and long-click listeners, which update selectedIndex, refresh
 * rows and call onSelect and onPlay. playingIndex, selectedIndex and isPlaying are read only at
 * bind time, so a change to them shows only once the affected rows are rebound.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import callback.Callback;

import check.Checks;

import com.raltebex.app.R;

import java.util.List;

import list.ItemHolder;
import list.PlaylistAdapterBase;

public final class PlaylistAdapter extends PlaylistAdapterBase {
    public final Callback onPlay;

    public final Callback onSelect;

    /**
     * Every element is cast to PlaylistItem when its row is bound, and itemCount is this list's
     * size.
     */
    public final List items;

    public int playingIndex;
    public int selectedIndex;
    public boolean isPlaying;

    public PlaylistAdapter(List items, PlayIndexHandler onPlay, PlayIndexHandler onSelect) {
        Checks.checkParameter(items, "items");
        this.items = items;
        this.onPlay = onPlay;
        this.onSelect = onSelect;
        // -1 means no row is playing or selected, because positions start at 0.
        this.playingIndex = -1;
        this.selectedIndex = -1;
    }

    @Override
    public final int itemCount() {
        return items.size();
    }

    @Override
    public final void bindHolder(ItemHolder holder, int position) {
        PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) holder;
        boolean isPlayingItem = position == playingIndex;
        boolean isSelectedItem = position == selectedIndex;
        // The row number is 1-based, so position 0 shows "1.".
        playlistViewHolder.numberView.setText((position + 1) + ".");
        String displayName = ((PlaylistItem) items.get(position)).displayName;
        TextView nameView = playlistViewHolder.nameView;
        nameView.setText(displayName);
        View view = playlistViewHolder.itemView;
        TextView statusView = playlistViewHolder.statusView;
        // Playing outranks selection. The playing row shows ▶ while isPlaying is true and – while
        // it is false. A selected row that is not playing shows ×, and any other row gets
        // background 0 and no status text.
        if (isPlayingItem && isPlaying) {
            view.setBackgroundColor(-14797016);
            nameView.setTextColor(-11608920);
            statusView.setText("▶");
            statusView.setTextColor(-11608920);
        } else if (isPlayingItem) {
            view.setBackgroundColor(-14474432);
            nameView.setTextColor(-16320);
            statusView.setText("–");
            statusView.setTextColor(-16320);
        } else if (isSelectedItem) {
            view.setBackgroundColor(-12970988);
            nameView.setTextColor(-2338736);
            statusView.setText("×");
            statusView.setTextColor(-2338736);
        } else {
            view.setBackgroundColor(0);
            nameView.setTextColor(-1646126);
            statusView.setText("");
            statusView.setTextColor(-8883349);
        }
        // New listeners are built on every bind so each one captures the row's current position.
        view.setOnClickListener(new PlaylistItemClickListener(this, position));
        view.setOnLongClickListener(new PlaylistItemLongClickListener(this, position));
    }

    @Override
    public final ItemHolder createHolder(RecyclerView recyclerView) {
        Checks.checkParameter(recyclerView, "parent");
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_playlist, recyclerView, false);
        Checks.checkExpression(view, "inflate(...)");
        return new PlaylistViewHolder(view);
    }
}
