/*
 * Wraps an inflated playlist row and looks up its number, status and name TextViews once, in the
 * constructor, so binding can set text and colors directly. Each lookup goes through
 * Checks.checkExpression before its cast to TextView.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import check.Checks;

import com.raltebex.app.R;

import list.ItemHolder;

public final class PlaylistViewHolder extends ItemHolder {
    public final TextView nameView;

    public final TextView numberView;

    public final TextView statusView;

    public PlaylistViewHolder(View view) {
        super(view);
        View numberFound = view.findViewById(R.id.tv_number);
        Checks.checkExpression(numberFound, "findViewById(...)");
        this.numberView = (TextView) numberFound;
        View statusFound = view.findViewById(R.id.tv_status);
        Checks.checkExpression(statusFound, "findViewById(...)");
        this.statusView = (TextView) statusFound;
        View nameFound = view.findViewById(R.id.tv_name);
        Checks.checkExpression(nameFound, "findViewById(...)");
        this.nameView = (TextView) nameFound;
    }
}
