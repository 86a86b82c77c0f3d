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

    /**
     * Selects this row, then plays it. onSelect runs before onPlay.
     */
    @Override
    public final void onClick(View view) {
        PlaylistAdapter host = this.host;
        Checks.checkParameter(host, "this$0");
        int selected = host.selectedIndex;
        int position = this.position;
        host.selectedIndex = position;
        // Redraws the old row only when it was valid and differs, so the clicked row is refreshed
        // once.
        if (selected >= 0 && selected != position) {
            host.refreshItem(selected);
        }
        host.refreshItem(position);
        host.onSelect.call(position);
        host.onPlay.call(position);
    }
}
