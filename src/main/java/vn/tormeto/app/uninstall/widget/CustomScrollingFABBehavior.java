package vn.tormeto.app.uninstall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import vn.tormeto.app.uninstall.R;

/*
 * Behavior designed for use with AppBarLayout.
 * Moves the child view off screen in proportion to how far the AppBarLayout has moved,
 * measured against the action bar height.
 */
public class CustomScrollingFABBehavior extends CoordinatorLayout.Behavior<View> {
    private float actionBarHeight;

    public CustomScrollingFABBehavior(Context context, AttributeSet attrs) {
        //attrs is a way to get XML attributes specified in the XML.
        TypedArray styledAttributes = context
                .getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        // Read the dimension before recycle(); the TypedArray must not be used after that call.
        actionBarHeight = styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
    }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Returning true for AppBarLayout is what makes CoordinatorLayout call
        // onDependentViewChanged when the app bar moves.
        return super.layoutDependsOn(parent, child, dependency)
                || (dependency instanceof AppBarLayout);
    }


    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        //If you only overide onDependentViewChanged you should also override layoutDependsOn to specify which view layout depends on.
        boolean returnValue = super.onDependentViewChanged(parent, child, dependency);
        if (dependency instanceof AppBarLayout) {
            // The app bar's Y goes negative as it scrolls up, so the child is pushed down. With
            // margin 16, height 56, bar 56 and Y -28, that gives 72 * 0.5 = 36px. At Y -56 it
            // moves 72px.
            child.setTranslationY(
                    -(((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin + child.getMeasuredHeight())
                    * (dependency.getY() / actionBarHeight));
        }
        return returnValue;
    }
}
