/*
 * Only public mutable fields: a menu, its view, a popup and a posted open runnable, all null until
 * set.
 */
package tasks;

import android.view.View;

import menu.MenuModel;

public class OverflowMenuPresenter {
    public MenuModel menu;
    public View menuView;
    public OverflowPopup overflowPopup;
    public Runnable postedOpenRunnable;
}
