/*
 * Holds one playlist entry as a file path and the name shown in the list, with value equality on
 * both fields.
 */
package app.ui;

import check.Checks;

public final class PlaylistItem {
    public final String displayName;

    public final String path;

    public PlaylistItem(String path, String displayName) {
        Checks.checkParameter(displayName, "displayName");
        this.path = path;
        this.displayName = displayName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaylistItem)) {
            return false;
        }
        PlaylistItem playlistItem = (PlaylistItem) obj;
        if (!Checks.areEqual(path, playlistItem.path)) {
            return false;
        }
        if (!Checks.areEqual(displayName, playlistItem.displayName)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * path hash + name hash, which agrees with equals comparing the same two
        // fields.
        int hashCode = path.hashCode() * 31;
        return displayName.hashCode() + hashCode;
    }

    @Override
    public final String toString() {
        return "PlaylistItem(path=" + path + ", displayName=" + displayName + ')';
    }
}
