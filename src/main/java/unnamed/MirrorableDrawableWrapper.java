/*
 * Adds auto-mirroring to the jump-forwarding wrapper: setAutoMirrored and isAutoMirrored pass
 * straight to the wrapped drawable, so the wrapper reports whatever mirroring that drawable holds.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class MirrorableDrawableWrapper
  extends JumpableDrawableWrapper
{
  MirrorableDrawableWrapper(Drawable drawable)
  {
    super(drawable);
  }
  
  MirrorableDrawableWrapper(DrawableWrapperState state, Resources resources)
  {
    super(state, resources);
  }
  
  @Override
  public void setAutoMirrored(boolean mirrored)
  {
    this.drawable.setAutoMirrored(mirrored);
  }
  
  @Override
  public boolean isAutoMirrored()
  {
    return this.drawable.isAutoMirrored();
  }
  
  /**
   * Overrides the parent's state so newDrawable rebuilds a MirrorableDrawableWrapper; with the
   * parent's state, copies made from it would lose the mirroring calls.
   */
  @Override
  DrawableWrapperState createWrapperState()
  {
    return new MirrorStateWrapper(this.wrapperState);
  }
  
  private static final class MirrorStateWrapper
    extends DrawableWrapperState
  {
    MirrorStateWrapper(DrawableWrapperState state)
    {
      super(state);
    }
    
    @Override
    public final Drawable newDrawable(Resources resources)
    {
      return new MirrorableDrawableWrapper(this, resources);
    }
  }
}
