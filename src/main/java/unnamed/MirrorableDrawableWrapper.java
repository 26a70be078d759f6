package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Adds auto-mirroring on top of jump forwarding. The flag is stored only on the inner drawable, so
 * isAutoMirrored always reports that drawable's value.
 */
class MirrorableDrawableWrapper
  extends JumpableDrawableWrapper
{
  MirrorableDrawableWrapper(Drawable paramDrawable)
  {
    super(paramDrawable);
  }
  
  MirrorableDrawableWrapper(DrawableWrapper.DrawableWrapperState paramDrawableWrapperState, Resources paramResources)
  {
    super(paramDrawableWrapperState, paramResources);
  }
  
  @Override
  public void setAutoMirrored(boolean paramBoolean)
  {
    this.drawable.setAutoMirrored(paramBoolean);
  }
  
  @Override
  public boolean isAutoMirrored()
  {
    return this.drawable.isAutoMirrored();
  }
  
  @Override
  DrawableWrapper.DrawableWrapperState createWrapperState()
  {
    // Overrides the parent's state type. Without it, copies would come back as
    // JumpableDrawableWrapper and lose the mirroring passthrough.
    return new MirrorStateWrapper(this.wrapperState);
  }
  
  private static final class MirrorStateWrapper
    extends DrawableWrapper.DrawableWrapperState
  {
    MirrorStateWrapper(DrawableWrapper.DrawableWrapperState paramDrawableWrapperState)
    {
      super(paramDrawableWrapperState);
    }
    
    @Override
    public final Drawable newDrawable(Resources paramResources)
    {
      return new MirrorableDrawableWrapper(this, paramResources);
    }
  }
}
