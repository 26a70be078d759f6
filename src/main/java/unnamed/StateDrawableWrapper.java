package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Drawable wrapper whose copies are built from the wrapped drawable's constant state against the
 * given Resources.
 */
final class StateDrawableWrapper
  extends DrawableWrapper
{
  StateDrawableWrapper(Drawable paramDrawable)
  {
    super(paramDrawable);
  }
  
  StateDrawableWrapper(DrawableWrapper.DrawableWrapperState paramDrawableWrapperState, Resources paramResources)
  {
    super(paramDrawableWrapperState, paramResources);
  }
  
  /**
   * Each subclass returns its own state type, so drawables made from that state keep the wrapper
   * class.
   */
  @Override
  final DrawableWrapper.DrawableWrapperState createWrapperState()
  {
    return new StateWrapper(this.wrapperState);
  }
  
  @Override
  protected final Drawable newDrawableFromState(Drawable.ConstantState paramConstantState, Resources paramResources)
  {
    // Builds the inner drawable for a copy; the Resources passed to newDrawable are used here.
    return paramConstantState.newDrawable(paramResources);
  }
  
  private static final class StateWrapper
    extends DrawableWrapper.DrawableWrapperState
  {
    StateWrapper(DrawableWrapper.DrawableWrapperState paramDrawableWrapperState)
    {
      super(paramDrawableWrapperState);
    }
    
    @Override
    public final Drawable newDrawable(Resources paramResources)
    {
      return new StateDrawableWrapper(this, paramResources);
    }
  }
}
