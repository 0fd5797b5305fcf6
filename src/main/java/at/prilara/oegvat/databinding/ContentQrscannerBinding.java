/*
 * View binding for content_qrscanner. It holds the ConstraintLayout root and the fragment
 * container for the QR scanner, which bind requires to exist. ActivityQrscannerBinding binds it
 * for its included layout, so a missing container fails there too.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class ContentQrscannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView qrScannerFragmentContainer;

  private ContentQrscannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView qrScannerFragmentContainer) {
    this.rootView = rootView;
    this.qrScannerFragmentContainer = qrScannerFragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentQrscannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentQrscannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, when given, supplies layout parameters only; attaching happens below.
    View root = inflater.inflate(R.layout.content_qrscanner, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentQrscannerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception naming its id.
    int id;
    missingId: {
      id = R.id.qr_scanner_fragment_container;
      // The only required child; if it is absent, id still holds its value and the exception below
      // names it.
      FragmentContainerView qrScannerFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerFragmentContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ContentQrscannerBinding((ConstraintLayout) rootView, qrScannerFragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
