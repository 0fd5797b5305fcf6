/*
 * View binding for the activity_qrscanner layout. inflate builds the view tree, and bind looks up
 * the included content layout, the toolbar and its title by id. A missing view ends the lookup
 * with a NullPointerException that names the first id not found. The include is bound through
 * ContentQrscannerBinding, so its own required view is checked in the same call.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityQrscannerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ContentQrscannerBinding contentQrscannerInclude;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  private ActivityQrscannerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ContentQrscannerBinding contentQrscannerInclude,
      @NonNull MaterialToolbar toolbar, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.contentQrscannerInclude = contentQrscannerInclude;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrscannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrscannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the parent only supplies layout parameters; the view
    // is added by hand below.
    View root = inflater.inflate(R.layout.activity_qrscanner, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, or this throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrscannerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception naming its id.
    int id;
    // id is set before each lookup, so after a break it holds the id that failed. For example, a
    // missing toolbar leaves id at R.id.toolbar and the message names it.
    missingId: {
      id = R.id.content_qrscanner_include;
      View contentQrscannerInclude = ViewBindings.findChildViewById(rootView, id);
      if (contentQrscannerInclude == null) {
        break missingId;
      }
      // This can itself throw if the include lacks its fragment container.
      ContentQrscannerBinding binding_contentQrscannerInclude = ContentQrscannerBinding.bind(contentQrscannerInclude);

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a CoordinatorLayout; any other root type throws
      // ClassCastException.
      return new ActivityQrscannerBinding((CoordinatorLayout) rootView,
          binding_contentQrscannerInclude, toolbar, toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
