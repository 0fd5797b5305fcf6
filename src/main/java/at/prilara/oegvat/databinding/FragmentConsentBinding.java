/*
 * Binds the fragment_consent layout: three Material buttons, a checkbox, three texts, a logo, a
 * button row and a filler container under a ConstraintLayout root. It is used on its own through
 * inflate, or nested when DialogConsentBinding passes its included subtree to bind. bind resolves
 * the ten children in field order and returns them together, or throws naming the first ID not
 * found, so a caller never holds a partly filled binding.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class FragmentConsentBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view the caller shows, attaches or passes on.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btCancel;

  @NonNull
  public final MaterialButton btLogin;

  @NonNull
  public final MaterialButton btToggleDetailText;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final ImageView consentSpLogo;

  @NonNull
  public final ConstraintLayout fillerLayout;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView hiddenUID;

  @NonNull
  public final TextView mainText;

  @NonNull
  public final MaterialCheckBox storeConsentCheckbox;

  private FragmentConsentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btCancel, @NonNull MaterialButton btLogin,
      @NonNull MaterialButton btToggleDetailText, @NonNull LinearLayout buttonContainer,
      @NonNull ImageView consentSpLogo, @NonNull ConstraintLayout fillerLayout,
      @NonNull TextView headerText, @NonNull TextView hiddenUID, @NonNull TextView mainText,
      @NonNull MaterialCheckBox storeConsentCheckbox) {
    this.rootView = rootView;
    this.btCancel = btCancel;
    this.btLogin = btLogin;
    this.btToggleDetailText = btToggleDetailText;
    this.buttonContainer = buttonContainer;
    this.consentSpLogo = consentSpLogo;
    this.fillerLayout = fillerLayout;
    this.headerText = headerText;
    this.hiddenUID = hiddenUID;
    this.mainText = mainText;
    this.storeConsentCheckbox = storeConsentCheckbox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the inflater uses parent only for layout params; attaching happens in the
    // explicit addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConsentBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so a missing view can be named in the exception.
    int id;
    // Each lookup writes id before searching, so a break leaves the failing ID behind. A null
    // result breaks out of the labelled block and skips the constructor. For example, if only
    // hidden_UID is absent, the first seven lookups succeed, the eighth breaks, and the exception
    // names hidden_UID.
    missingId: {
      id = R.id.bt_cancel;
      MaterialButton btCancel = ViewBindings.findChildViewById(rootView, id);
      if (btCancel == null) {
        break missingId;
      }

      id = R.id.bt_login;
      MaterialButton btLogin = ViewBindings.findChildViewById(rootView, id);
      if (btLogin == null) {
        break missingId;
      }

      id = R.id.bt_toggle_detail_text;
      MaterialButton btToggleDetailText = ViewBindings.findChildViewById(rootView, id);
      if (btToggleDetailText == null) {
        break missingId;
      }

      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.consentSpLogo;
      ImageView consentSpLogo = ViewBindings.findChildViewById(rootView, id);
      if (consentSpLogo == null) {
        break missingId;
      }

      id = R.id.filler_layout;
      ConstraintLayout fillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (fillerLayout == null) {
        break missingId;
      }

      // header_text is also an ID in the biometric layout; this lookup only searches under
      // rootView, so the two bindings never pick up each other's views.
      id = R.id.header_text;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.hidden_UID;
      TextView hiddenUID = ViewBindings.findChildViewById(rootView, id);
      if (hiddenUID == null) {
        break missingId;
      }

      id = R.id.main_text;
      TextView mainText = ViewBindings.findChildViewById(rootView, id);
      if (mainText == null) {
        break missingId;
      }

      id = R.id.store_consent_checkbox;
      MaterialCheckBox storeConsentCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (storeConsentCheckbox == null) {
        break missingId;
      }

      // The cast holds only if the bound tree's root is a ConstraintLayout, which also applies
      // when the tree is the include handed over by DialogConsentBinding.
      return new FragmentConsentBinding((ConstraintLayout) rootView, btCancel, btLogin,
          btToggleDetailText, buttonContainer, consentSpLogo, fillerLayout, headerText, hiddenUID,
          mainText, storeConsentCheckbox);
    }
    // The qualified name from getResourceName is appended to the fixed prefix, so the thrown
    // message identifies the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
