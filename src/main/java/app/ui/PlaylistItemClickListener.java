/*
 * A tap makes the row the selection and refreshes the old selection if it differs, plus the tapped
 * row. It then calls onSelect and onPlay in that order; for example, selection 3 and a tap on 5
 * refreshes rows 3 and 5.
 */
package app.ui;

import android.view.View;

import check.Checks;

public final class PlaylistItemClickListener implements View.OnClickListener {
    public final PlaylistAdapter host;

    public final int position;

    public PlaylistItemClickListener(PlaylistAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        Checks.checkParameter(host, "host");
        int selected = host.selectedIndex;
        host.selectedIndex = position;
        if (selected >= 0 && selected != position) {
            host.refreshItem(selected);
        }
        host.refreshItem(position);
        host.onSelect.call(position);
        host.onPlay.call(position);
    }
}
