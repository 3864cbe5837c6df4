/*
 * Shows contentView in a wrap-content PopupWindow as a drop-down below one fixed anchor view.
 */
package menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupHelper {
    public final View anchorView;
    private final PopupWindow window;

    public PopupHelper(View contentView, View anchorView) {
        this.anchorView = anchorView;
        this.window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void showPopup(int x, int y, boolean useOffsets, boolean showTitle) {
        // With useOffsets false the offsets are dropped: showPopup(10, 20, false, true) shows at
        // offset (0, 0) below the anchor.
        window.showAsDropDown(anchorView, useOffsets ? x : 0, useOffsets ? y : 0);
    }
}
