package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Frees a finished screen's views: background drawables lose their callbacks and view groups,
 * other than AdapterViews (which do not support it), lose their children.
 */
public class ViewCleaner {
    public static void clean(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Dropping the callback stops the drawable from keeping a reference to the view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are cleaned first, because after removeAllViews getChildCount is 0 and they
            // would be skipped.
            for (int i = 0; i < group.getChildCount(); i++) {
                clean(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
