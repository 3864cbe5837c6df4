/*
 * Holds only a public, settable MenuCallback, which is null until assigned.
 */
package menu;

public class MenuModel {
    public MenuCallback callback;
}
