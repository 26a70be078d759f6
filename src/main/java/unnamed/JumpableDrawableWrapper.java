package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Forwards jumpToCurrentState to the inner drawable, so state-change animations end at once on the
 * wrapped drawable too.
 */
class JumpableDrawableWrapper
  extends DrawableWrapper
{
  JumpableDrawableWrapper(Drawable paramDrawable)
  {
    super(paramDrawable);
  }
  
  JumpableDrawableWrapper(DrawableWrapper.DrawableWrapperState paramDrawableWrapperState, Resources paramResources)
  {
    super(paramDrawableWrapperState, paramResources);
  }
  
  @Override
  public void jumpToCurrentState()
  {
    this.drawable.jumpToCurrentState();
  }
  
  @Override
  DrawableWrapper.DrawableWrapperState createWrapperState()
  {
    // A JumpStateWrapper makes copies from the constant state JumpableDrawableWrapper instances
    // again, keeping the forwarding.
    return new JumpStateWrapper(this.wrapperState);
  }
  
  private static final class JumpStateWrapper
    extends DrawableWrapper.DrawableWrapperState
  {
    JumpStateWrapper(DrawableWrapper.DrawableWrapperState paramDrawableWrapperState)
    {
      super(paramDrawableWrapperState);
    }
    
    @Override
    public final Drawable newDrawable(Resources paramResources)
    {
      return new JumpableDrawableWrapper(this, paramResources);
    }
  }
}
