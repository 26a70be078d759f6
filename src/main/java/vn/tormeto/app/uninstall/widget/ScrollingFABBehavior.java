package vn.tormeto.app.uninstall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import vn.tormeto.app.uninstall.R;

/*
 * Behavior designed for use with CoordinatorLayout, must be used with a FAB directly inside the CoordinatorLayout.
 * Keeps the default FloatingActionButton behavior and also moves the FAB off screen along with the AppBarLayout.
 */
public class ScrollingFABBehavior extends FloatingActionButton.Behavior {
    private int actionBarHeight;

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        // Truncated to whole pixels. The division below stays in floating point because getY()
        // returns a float.
        actionBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
    }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency)
                || (dependency instanceof AppBarLayout);
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Calling super first keeps the default FAB handling, and its result is what gets
        // returned.
        boolean ret = super.onDependentViewChanged(parent, child, dependency);

        if (dependency instanceof AppBarLayout) {
            // When the bar has scrolled up by one action bar height, the FAB moves down by its
            // bottom margin plus its laid-out height.
            child.setTranslationY(
                    -(((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin + child.getHeight())
                            * (dependency.getY() / actionBarHeight));
        }
        return ret;
    }
}
