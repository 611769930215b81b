/*
 * Shows a fixed 200 × 200 popup under its anchor view and reuses that popup while it is still
 * showing.
 */
package menu;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup shown at its anchor view. */
public class PopupHelper {
    public final Context context;
    public final View anchor;
    public PopupWindow window;

    public PopupHelper(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    /** True when the popup is showing; false without an anchor. */
    public boolean tryShow() {
        // A popup that is already showing is kept as it is, so a repeat call creates nothing new.
        if (window != null && window.isShowing()) {
            return true;
        }
        // Without an anchor there is nothing to drop down from.
        if (anchor == null) {
            return false;
        }
        show(0, 0, false, false);
        return true;
    }

    public void show(int x, int y, boolean useOffsets, boolean showTitle) {
        // Replaces any earlier window reference; it holds an empty TextView and is 200 by 200
        // pixels.
        window = new PopupWindow(new TextView(context), 200, 200);
        // The offsets apply only when useOffsets is true; otherwise the popup sits right under the
        // anchor.
        window.showAsDropDown(anchor, useOffsets ? x : 0, useOffsets ? y : 0);
    }
}
