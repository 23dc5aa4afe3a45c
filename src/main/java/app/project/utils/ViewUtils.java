package app.project.utils;

import android.view.View;

public class ViewUtils {

    /**
     * Sets the visibility only when it changes; a null view is ignored.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
