/*
 * PopupHelper subtype that adds no behaviour; the presenter's popup field has this type.
 */
package tasks;

import android.view.View;

import menu.PopupHelper;

public class OverflowPopup extends PopupHelper {
    public OverflowPopup(View contentView, View anchorView) {
        super(contentView, anchorView);
    }
}
