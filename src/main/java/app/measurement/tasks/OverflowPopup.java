/*
 * A PopupHelper subclass that passes its context and anchor view straight to the superclass and
 * adds no behaviour of its own.
 */
package app.measurement.tasks;

import android.content.Context;
import android.view.View;

import menu.PopupHelper;

public class OverflowPopup extends PopupHelper {
    public OverflowPopup(Context context, View anchor) {
        super(context, anchor);
    }
}
