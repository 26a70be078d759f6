package unnamed;

import android.view.MenuItem;
import android.view.View;

/**
 * MenuItem extended with compat action-provider and expand-listener calls. The two setters return
 * this interface rather than MenuItem, so compat calls can be chained.
 */
public abstract interface ActionProviderMenuItem
  extends MenuItem
{
  public abstract MenuItem setShowAsActionFlags(int paramInt);

  public abstract ActionProviderMenuItem setActionProvider(android.support.v4.view.ActionProvider provider);

  public abstract android.support.v4.view.ActionProvider getCompatActionProvider();

  public abstract ActionProviderMenuItem setOnActionExpandListener(android.support.v4.view.MenuItemCompat.OnActionExpandListener listener);

  public abstract boolean expandActionView();

  public abstract boolean collapseActionView();

  public abstract boolean isActionViewExpanded();

  public abstract MenuItem setActionView(int paramInt);

  public abstract MenuItem setActionView(View paramView);

  public abstract View getActionView();

  public abstract void setShowAsAction(int paramInt);
}
