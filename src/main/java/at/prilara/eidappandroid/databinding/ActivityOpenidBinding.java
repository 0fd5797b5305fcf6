/*
 * Binds the activity_openid layout, whose root LinearLayout doubles as the container field and
 * holds one required progress bar, oegvProgressBar. Both inflate overloads hand the tree to bind,
 * which throws a NullPointerException naming the id if the progress bar is absent.
 */
package at.prilara.eidappandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.eidappandroid.R;

public final class ActivityOpenidBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ProgressBar oegvProgressBar;

  private ActivityOpenidBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container,
      @NonNull ProgressBar oegvProgressBar) {
    this.rootView = rootView;
    this.container = container;
    this.oegvProgressBar = oegvProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOpenidBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOpenidBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the parent only shapes the root's layout params; attachToParent
    // true then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_openid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOpenidBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException before id is assigned or read.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.oegvProgressBar;
      ProgressBar oegvProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (oegvProgressBar == null) {
        break missingId;
      }

      return new ActivityOpenidBinding((LinearLayout) rootView, container, oegvProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
