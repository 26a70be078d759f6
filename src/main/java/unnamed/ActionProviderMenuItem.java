/*
 * Declares a MenuItem extension that adds support-library action providers, action-expand
 * listeners, show-as-action flags and action views, plus calls to expand and collapse an item's
 * action view and to ask whether it is expanded.
 */
package unnamed;

import android.view.MenuItem;
import android.view.View;

public interface ActionProviderMenuItem
  extends MenuItem
{
  MenuItem setShowAsActionFlags(int actionEnum);

  ActionProviderMenuItem setActionProvider(android.support.v4.view.ActionProvider provider);

  android.support.v4.view.ActionProvider getCompatActionProvider();

  ActionProviderMenuItem setOnActionExpandListener(android.support.v4.view.MenuItemCompat.OnActionExpandListener listener);

  boolean expandActionView();

  boolean collapseActionView();

  boolean isActionViewExpanded();

  MenuItem setActionView(int resId);

  MenuItem setActionView(View view);

  View getActionView();

  void setShowAsAction(int actionEnum);
}
