/*
 * Wraps a Drawable and supplies a state whose newDrawable rebuilds this same wrapper type from
 * that state and the given resources.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

final class StateDrawableWrapper
  extends DrawableWrapper
{
  StateDrawableWrapper(Drawable drawable)
  {
    super(drawable);
  }
  
  StateDrawableWrapper(DrawableWrapperState state, Resources resources)
  {
    super(state, resources);
  }
  
  @Override
  final DrawableWrapperState createWrapperState()
  {
    return new StateWrapper(this.wrapperState);
  }
  
  /**
   * Builds the wrapped drawable from its constant state with the resources passed in, through
   * ConstantState.newDrawable(Resources).
   */
  @Override
  protected final Drawable newDrawableFromState(Drawable.ConstantState constantState, Resources resources)
  {
    return constantState.newDrawable(resources);
  }
  
  private static final class StateWrapper
    extends DrawableWrapperState
  {
    StateWrapper(DrawableWrapperState state)
    {
      super(state);
    }
    
    @Override
    public final Drawable newDrawable(Resources resources)
    {
      return new StateDrawableWrapper(this, resources);
    }
  }
}
