/*
 * Binds the fragment_qrscanner layout, whose ConstraintLayout root holds a barcode scanner view
 * from the journeyapps library, a hint text and four corner images. bind looks up the six children
 * by ID in field order and builds the binding only when all of them are present. inflate creates
 * the tree from the layout and delegates to bind, so both entry points enforce the same checks.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class FragmentQrscannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cornerLeftBottom;

  @NonNull
  public final ImageView cornerLeftTop;

  @NonNull
  public final ImageView cornerRightBottom;

  @NonNull
  public final ImageView cornerRightTop;

  @NonNull
  public final TextView tvQrHintText;

  /**
   * A DecoratedBarcodeView; this binding only finds it and does not start or stop any scanning.
   */
  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  private FragmentQrscannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView cornerLeftBottom, @NonNull ImageView cornerLeftTop,
      @NonNull ImageView cornerRightBottom, @NonNull ImageView cornerRightTop,
      @NonNull TextView tvQrHintText, @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.cornerLeftBottom = cornerLeftBottom;
    this.cornerLeftTop = cornerLeftTop;
    this.cornerRightBottom = cornerRightBottom;
    this.cornerRightTop = cornerRightTop;
    this.tvQrHintText = tvQrHintText;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrscannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQrscannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params to the inflater; the addView below does the attaching
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_qrscanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrscannerBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so a missing view can be named in the exception.
    int id;
    // Lookups go corner_left_bottom, corner_left_top, corner_right_bottom, corner_right_top,
    // tv_qr_hint_text, then zxing_barcode_scanner. A layout that lacks the scanner but has
    // everything else fails only at the sixth step, after five successful searches.
    missingId: {
      id = R.id.corner_left_bottom;
      ImageView cornerLeftBottom = ViewBindings.findChildViewById(rootView, id);
      if (cornerLeftBottom == null) {
        break missingId;
      }

      id = R.id.corner_left_top;
      ImageView cornerLeftTop = ViewBindings.findChildViewById(rootView, id);
      if (cornerLeftTop == null) {
        break missingId;
      }

      id = R.id.corner_right_bottom;
      ImageView cornerRightBottom = ViewBindings.findChildViewById(rootView, id);
      if (cornerRightBottom == null) {
        break missingId;
      }

      id = R.id.corner_right_top;
      ImageView cornerRightTop = ViewBindings.findChildViewById(rootView, id);
      if (cornerRightTop == null) {
        break missingId;
      }

      id = R.id.tv_qr_hint_text;
      TextView tvQrHintText = ViewBindings.findChildViewById(rootView, id);
      if (tvQrHintText == null) {
        break missingId;
      }

      id = R.id.zxing_barcode_scanner;
      // The declared local type acts as a cast on the found view, so a view with this ID that is
      // not a DecoratedBarcodeView raises ClassCastException rather than taking the null break.
      DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (zxingBarcodeScanner == null) {
        break missingId;
      }

      return new FragmentQrscannerBinding((ConstraintLayout) rootView, cornerLeftBottom,
          cornerLeftTop, cornerRightBottom, cornerRightTop, tvQrHintText, zxingBarcodeScanner);
    }
    // Only reached via break, so id is the lookup that failed and getResourceName can name it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
