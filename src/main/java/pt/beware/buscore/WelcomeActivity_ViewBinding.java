/*
 * Connects the three button fields of WelcomeActivity to their layout views by id and clears them
 * again on unbind.
 */
package pt.beware.buscore;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  @UiThread
  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    // Uses the window decor view as the root in which the views are searched for.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WelcomeActivity_ViewBinding(WelcomeActivity target, View source) {
    this.target = target;

    // Fails if a view is missing or is not a ConstraintLayout; the quoted field name goes into
    // that error.
    target.searchButton = Utils.findRequiredViewAsType(source, R.id.layout_search, "field 'searchButton'", ConstraintLayout.class);
    target.nearMeButton = Utils.findRequiredViewAsType(source, R.id.layout_near_me, "field 'nearMeButton'", ConstraintLayout.class);
    target.favoritesButton = Utils.findRequiredViewAsType(source, R.id.layout_favourites, "field 'favoritesButton'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomeActivity target = this.target;
    // A second unbind throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchButton = null;
    target.nearMeButton = null;
    target.favoritesButton = null;
  }
}
