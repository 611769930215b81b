/*
 * Holds one ModeListener callback that can be replaced.
 */
package menu;

import listeners.ModeListener;

public class MenuModel {
    public ModeListener callback;
}
