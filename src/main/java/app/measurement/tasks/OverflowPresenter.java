/*
 * Holds a menu model and the view that shows it, plus an optional overflow popup and a deferred
 * open request. It has no logic of its own.
 */
package app.measurement.tasks;

import android.view.View;

import menu.MenuModel;

public class OverflowPresenter {
    public final MenuModel menu;
    public final View menuView;
    public OverflowPopup overflowPopup;
    /** The open request not yet run. */
    public Runnable pendingOpen;

    public OverflowPresenter(MenuModel menu, View menuView) {
        this.menu = menu;
        this.menuView = menuView;
    }
}
