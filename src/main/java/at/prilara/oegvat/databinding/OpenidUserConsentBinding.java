/*
 * Gives typed, non-null access to the children of the openid_user_consent layout, so callers can
 * reach each control without looking it up by id again. The two inflate methods build the view
 * tree from the layout resource and pass its root to bind. bind looks up every required child by
 * id and either builds the holder from all of them or throws, naming the first id it could not
 * find. The root must be a LinearLayout, because bind casts it to that type, and getRoot hands it
 * back so it can be placed in a window or parent.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class OpenidUserConsentBinding implements ViewBinding {
  /**
   * Root of the inflated layout, exposed only through getRoot as the ViewBinding contract
   * requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btCancel;

  @NonNull
  public final Button btReleaseAttributes;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final CheckBox cbUseMandate;

  @NonNull
  public final CheckBox cbUserConsentStoreConsent;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout llUserConsentAttributes;

  @NonNull
  public final ScrollView scrollview;

  @NonNull
  public final Space spacer;

  @NonNull
  public final TextView tvUserConsentAttributesHeader;

  @NonNull
  public final TextView tvUserConsentBasicInfoFriendlyName;

  @NonNull
  public final TextView tvUserConsentBasicInfoHeader;

  @NonNull
  public final TextView tvUserConsentBasicInfoUniqueId;

  /**
   * Private, so instances come only from bind, which passes an argument here only after checking
   * that it is non-null.
   */
  private OpenidUserConsentBinding(@NonNull LinearLayout rootView, @NonNull Button btCancel,
      @NonNull Button btReleaseAttributes, @NonNull LinearLayout buttonPanel,
      @NonNull CheckBox cbUseMandate, @NonNull CheckBox cbUserConsentStoreConsent,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout llUserConsentAttributes,
      @NonNull ScrollView scrollview, @NonNull Space spacer,
      @NonNull TextView tvUserConsentAttributesHeader,
      @NonNull TextView tvUserConsentBasicInfoFriendlyName,
      @NonNull TextView tvUserConsentBasicInfoHeader,
      @NonNull TextView tvUserConsentBasicInfoUniqueId) {
    this.rootView = rootView;
    this.btCancel = btCancel;
    this.btReleaseAttributes = btReleaseAttributes;
    this.buttonPanel = buttonPanel;
    this.cbUseMandate = cbUseMandate;
    this.cbUserConsentStoreConsent = cbUserConsentStoreConsent;
    this.linearLayout = linearLayout;
    this.llUserConsentAttributes = llUserConsentAttributes;
    this.scrollview = scrollview;
    this.spacer = spacer;
    this.tvUserConsentAttributesHeader = tvUserConsentAttributesHeader;
    this.tvUserConsentBasicInfoFriendlyName = tvUserConsentBasicInfoFriendlyName;
    this.tvUserConsentBasicInfoHeader = tvUserConsentBasicInfoHeader;
    this.tvUserConsentBasicInfoUniqueId = tvUserConsentBasicInfoUniqueId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OpenidUserConsentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater creates no layout params for the root, so the root's own
    // layout_* attributes have no effect until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OpenidUserConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and then attaches by hand if asked; the parent still supplies
    // layout params for the root. Passing attachToParent as true requires a non-null parent,
    // because addView is called on it directly.
    View root = inflater.inflate(R.layout.openid_user_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Throws if the inflated layout lacks any of the views that bind requires.
    return bind(root);
  }

  @NonNull
  public static OpenidUserConsentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id in id before searching, so breaking out of this block leaves the
    // id of the first missing view for the error message. For example, if bt_cancel is found but
    // btReleaseAttributes is not, id still holds R.id.btReleaseAttributes when control leaves the
    // block.
    missingId: {
      id = R.id.bt_cancel;
      // Searches the descendants of rootView for this id and returns null when no view has it.
      Button btCancel = ViewBindings.findChildViewById(rootView, id);
      if (btCancel == null) {
        break missingId;
      }

      id = R.id.btReleaseAttributes;
      Button btReleaseAttributes = ViewBindings.findChildViewById(rootView, id);
      if (btReleaseAttributes == null) {
        break missingId;
      }

      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.cbUseMandate;
      CheckBox cbUseMandate = ViewBindings.findChildViewById(rootView, id);
      if (cbUseMandate == null) {
        break missingId;
      }

      id = R.id.cbUserConsentStoreConsent;
      CheckBox cbUserConsentStoreConsent = ViewBindings.findChildViewById(rootView, id);
      if (cbUserConsentStoreConsent == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.llUserConsentAttributes;
      LinearLayout llUserConsentAttributes = ViewBindings.findChildViewById(rootView, id);
      if (llUserConsentAttributes == null) {
        break missingId;
      }

      id = R.id.scrollview;
      ScrollView scrollview = ViewBindings.findChildViewById(rootView, id);
      if (scrollview == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.tvUserConsentAttributesHeader;
      TextView tvUserConsentAttributesHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentAttributesHeader == null) {
        break missingId;
      }

      id = R.id.tvUserConsentBasicInfoFriendlyName;
      TextView tvUserConsentBasicInfoFriendlyName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentBasicInfoFriendlyName == null) {
        break missingId;
      }

      id = R.id.tvUserConsentBasicInfoHeader;
      TextView tvUserConsentBasicInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentBasicInfoHeader == null) {
        break missingId;
      }

      id = R.id.tvUserConsentBasicInfoUniqueId;
      TextView tvUserConsentBasicInfoUniqueId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserConsentBasicInfoUniqueId == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new OpenidUserConsentBinding((LinearLayout) rootView, btCancel, btReleaseAttributes,
          buttonPanel, cbUseMandate, cbUserConsentStoreConsent, linearLayout, llUserConsentAttributes,
          scrollview, spacer, tvUserConsentAttributesHeader, tvUserConsentBasicInfoFriendlyName,
          tvUserConsentBasicInfoHeader, tvUserConsentBasicInfoUniqueId);
    }
    // Turns the numeric id into its readable package:type/entry name, such as one ending in
    // id/spacer, so the message names the view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails fast here instead of leaving a null field behind in the binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
