/*
 * A long press toggles the row's selection, refreshes the rows involved, reports the result
 * through onSelect and returns true to consume the event.
 */
package app.ui;

import android.view.View;

import check.Checks;

public final class PlaylistItemLongClickListener implements View.OnLongClickListener {
    public final PlaylistAdapter host;

    public final int position;

    public PlaylistItemLongClickListener(PlaylistAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View view) {
        Checks.checkParameter(host, "host");
        int selected = host.selectedIndex;
        // A long click on the selected item clears the selection.
        host.selectedIndex = selected == position ? -1 : position;
        if (selected >= 0) {
            host.refreshItem(selected);
        }
        host.refreshItem(position);
        // Sends the updated value. Long-pressing selected row 2 refreshes row 2 twice and sends
        // -1.
        host.onSelect.call(host.selectedIndex);
        return true;
    }
}
