package app.project.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the help screen.
 */
public class ViewPagerExt extends ViewPager {

    public ViewPagerExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
