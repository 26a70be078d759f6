/*
 * Wraps one inner drawable and forwards drawing, alpha, filters, state, level, bounds and sizes to
 * it. It also registers itself as the inner drawable's callback, so the inner drawable's
 * invalidations and scheduled frames reach the wrapper's host. The inner drawable's constant state
 * is recorded in a DrawableWrapperState. Copies made from that state build a fresh inner drawable
 * through the second constructor. Each subclass supplies its own state type, so copies keep the
 * subclass.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable that hands drawing and state to the drawable it wraps. Its constant state keeps the
 * wrapped drawable's constant state, so copies wrap a fresh copy of the inner drawable.
 */
abstract class DrawableWrapper extends Drawable implements Drawable.Callback {

    Drawable drawable;
    DrawableWrapperState wrapperState;

    DrawableWrapper(Drawable drawable) {
        // The state must exist before setWrappedDrawable runs, because that method records the
        // inner constant state into it.
        wrapperState = createWrapperState();
        setWrappedDrawable(drawable);
    }

    /**
     * This is the copy path: the state is shared and a new inner drawable is made from it. If the
     * state has no inner constant state, the wrapper has no inner drawable.
     */
    DrawableWrapper(DrawableWrapperState state, Resources resources) {
        wrapperState = state;
        if (state != null && state.drawableState != null) {
            setWrappedDrawable(newDrawableFromState(state.drawableState, resources));
        }
    }

    /**
     * Returns the state type of the subclass, so copies keep the subclass.
     */
    abstract DrawableWrapperState createWrapperState();

    protected Drawable newDrawableFromState(Drawable.ConstantState state, Resources resources) {
        // The resources argument is ignored here. Subclasses can override this method to build the
        // inner drawable with them.
        return state.newDrawable();
    }

    private void setWrappedDrawable(Drawable inner) {
        if (drawable != null) {
            // Detaches the old drawable so its invalidations no longer reach this wrapper.
            drawable.setCallback(null);
        }
        drawable = inner;
        if (inner != null) {
            inner.setCallback(this);
            // Brings the new inner drawable up to the wrapper's current visibility, state, level
            // and bounds before it is first drawn.
            inner.setVisible(isVisible(), true);
            inner.setState(getState());
            inner.setLevel(getLevel());
            inner.setBounds(getBounds());
            if (wrapperState != null) {
                // Keeps the state in step with the current inner drawable, so later copies rebuild
                // this one.
                wrapperState.drawableState = inner.getConstantState();
            }
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public int getChangingConfigurations() {
        // Merges the wrapper's own configuration bits, those held in the state, and those of the
        // inner drawable.
        return super.getChangingConfigurations()
                | (wrapperState != null ? wrapperState.getChangingConfigurations() : 0)
                | drawable.getChangingConfigurations();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return drawable.setState(state);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return drawable.setLevel(level);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || drawable.setVisible(visible, restart);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override
    public ConstantState getConstantState() {
        // Returns null when the inner drawable cannot be copied, which tells callers this wrapper
        // cannot be copied either.
        return wrapperState != null && wrapperState.drawableState != null ? wrapperState : null;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Inner redraw requests are passed up as if they came from the wrapper.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    abstract static class DrawableWrapperState extends Drawable.ConstantState {
        int changingConfigurations;
        Drawable.ConstantState drawableState;

        /**
         * Copies from orig; a null orig leaves an empty state with no inner constant state.
         */
        DrawableWrapperState(DrawableWrapperState orig) {
            if (orig != null) {
                changingConfigurations = orig.changingConfigurations;
                drawableState = orig.drawableState;
            }
        }

        @Override
        public Drawable newDrawable() {
            return newDrawable(null);
        }

        @Override
        public abstract Drawable newDrawable(Resources resources);

        @Override
        public int getChangingConfigurations() {
            // Combines the state's own bits with those of the inner constant state when there is
            // one.
            return changingConfigurations
                    | (drawableState != null ? drawableState.getChangingConfigurations() : 0);
        }
    }
}
