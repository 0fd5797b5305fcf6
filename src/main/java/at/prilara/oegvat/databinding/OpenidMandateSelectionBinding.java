/*
 * Binds the openid_mandate_selection layout, whose root is a LinearLayout rather than a
 * ConstraintLayout. It holds a radio group with one named radio button, an error text and a panel
 * with cancel and login buttons. bind resolves the six children by ID in order and throws on the
 * first absent one; inflate builds the tree and delegates to bind.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class OpenidMandateSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A plain Button here, while fragment_consent declares bt_cancel as a MaterialButton; each
   * binding searches only its own tree, so the shared ID names do not clash.
   */
  @NonNull
  public final Button btCancel;

  @NonNull
  public final Button btLogin;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final TextView errorTextView;

  /**
   * Only this radio button is bound; other children of rbGroup, if any, have no field here.
   */
  @NonNull
  public final RadioButton rbEid;

  @NonNull
  public final RadioGroup rbGroup;

  private OpenidMandateSelectionBinding(@NonNull LinearLayout rootView, @NonNull Button btCancel,
      @NonNull Button btLogin, @NonNull LinearLayout buttonPanel,
      @NonNull TextView errorTextView, @NonNull RadioButton rbEid, @NonNull RadioGroup rbGroup) {
    this.rootView = rootView;
    this.btCancel = btCancel;
    this.btLogin = btLogin;
    this.buttonPanel = buttonPanel;
    this.errorTextView = errorTextView;
    this.rbEid = rbEid;
    this.rbGroup = rbGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OpenidMandateSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OpenidMandateSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false lets parent supply layout params only; the addView below attaches on request
    // and requires parent to be non-null then.
    View root = inflater.inflate(R.layout.openid_mandate_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpenidMandateSelectionBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so a missing view can be named in the exception.
    int id;
    // With the lookups in this order, a layout missing both errorTextView and rbGroup reports
    // errorTextView, the earlier of the two.
    missingId: {
      id = R.id.bt_cancel;
      Button btCancel = ViewBindings.findChildViewById(rootView, id);
      if (btCancel == null) {
        break missingId;
      }

      id = R.id.bt_login;
      Button btLogin = ViewBindings.findChildViewById(rootView, id);
      if (btLogin == null) {
        break missingId;
      }

      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.rbEid;
      RadioButton rbEid = ViewBindings.findChildViewById(rootView, id);
      if (rbEid == null) {
        break missingId;
      }

      id = R.id.rbGroup;
      RadioGroup rbGroup = ViewBindings.findChildViewById(rootView, id);
      if (rbGroup == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, matching the declared rootView field and getRoot's
      // return type.
      return new OpenidMandateSelectionBinding((LinearLayout) rootView, btCancel, btLogin,
          buttonPanel, errorTextView, rbEid, rbGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
