/*
 * Wraps a Drawable so that jumpToCurrentState reaches the wrapped drawable instead of stopping at
 * the wrapper.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class JumpableDrawableWrapper
  extends DrawableWrapper
{
  JumpableDrawableWrapper(Drawable drawable)
  {
    super(drawable);
  }
  
  JumpableDrawableWrapper(DrawableWrapperState state, Resources resources)
  {
    super(state, resources);
  }
  
  @Override
  public void jumpToCurrentState()
  {
    this.drawable.jumpToCurrentState();
  }
  
  /**
   * Hands back a JumpStateWrapper over the current wrapper state; its newDrawable rebuilds a
   * JumpableDrawableWrapper, so drawables made from the state keep forwarding jumpToCurrentState.
   */
  @Override
  DrawableWrapperState createWrapperState()
  {
    return new JumpStateWrapper(this.wrapperState);
  }
  
  private static final class JumpStateWrapper
    extends DrawableWrapperState
  {
    JumpStateWrapper(DrawableWrapperState state)
    {
      super(state);
    }
    
    @Override
    public final Drawable newDrawable(Resources resources)
    {
      return new JumpableDrawableWrapper(this, resources);
    }
  }
}
