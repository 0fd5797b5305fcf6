/*
 * Maps the fragment_binding_action layout onto typed fields: ten buttons, a progress bar, a
 * framework Switch and two TextViews inside a ConstraintLayout, under a ScrollView root that is
 * also exposed as scrollView2. The inflate overloads only build the view tree and pass it to bind.
 * bind performs fifteen id lookups in field order, and the private constructor runs only when all
 * of them succeed. A layout lacking any of these ids therefore cannot produce a binding; bind
 * throws instead, naming the first missing id.
 */
package at.prilara.eidappandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.eidappandroid.R;

public final class FragmentBindingActionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ConstraintLayout actionContainer;

  @NonNull
  public final Button btBindingCheck;

  @NonNull
  public final Button btBindingCopyAppId;

  @NonNull
  public final Button btBindingCreate;

  @NonNull
  public final Button btBindingCreateMds;

  @NonNull
  public final Button btBindingCreateQrEidas;

  @NonNull
  public final Button btBindingDestroy;

  @NonNull
  public final Button btBindingGenAppId;

  @NonNull
  public final Button btBindingRevoke;

  @NonNull
  public final Button btLog;

  @NonNull
  public final Button btLogId;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Same object as rootView; bind fills it by casting the root rather than by a lookup.
   */
  @NonNull
  public final ScrollView scrollView2;

  /**
   * A framework android.widget.Switch, unlike the SwitchCompat fields of
   * FragmentAuthActionBinding; the layout element must be a Switch or a subclass for bind to
   * succeed.
   */
  @NonNull
  public final Switch swBindingRevokeCallVda;

  @NonNull
  public final TextView tvBindingInfo;

  @NonNull
  public final TextView tvBindingMessage;

  /**
   * Private, so only bind creates instances, and only after each of its lookups returned a view.
   */
  private FragmentBindingActionBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout actionContainer, @NonNull Button btBindingCheck,
      @NonNull Button btBindingCopyAppId, @NonNull Button btBindingCreate,
      @NonNull Button btBindingCreateMds, @NonNull Button btBindingCreateQrEidas,
      @NonNull Button btBindingDestroy, @NonNull Button btBindingGenAppId,
      @NonNull Button btBindingRevoke, @NonNull Button btLog, @NonNull Button btLogId,
      @NonNull ProgressBar progressBar, @NonNull ScrollView scrollView2,
      @NonNull Switch swBindingRevokeCallVda, @NonNull TextView tvBindingInfo,
      @NonNull TextView tvBindingMessage) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.btBindingCheck = btBindingCheck;
    this.btBindingCopyAppId = btBindingCopyAppId;
    this.btBindingCreate = btBindingCreate;
    this.btBindingCreateMds = btBindingCreateMds;
    this.btBindingCreateQrEidas = btBindingCreateQrEidas;
    this.btBindingDestroy = btBindingDestroy;
    this.btBindingGenAppId = btBindingGenAppId;
    this.btBindingRevoke = btBindingRevoke;
    this.btLog = btLog;
    this.btLogId = btLogId;
    this.progressBar = progressBar;
    this.scrollView2 = scrollView2;
    this.swBindingRevokeCallVda = swBindingRevokeCallVda;
    this.tvBindingInfo = tvBindingInfo;
    this.tvBindingMessage = tvBindingMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView passed to bind; scrollView2 holds the same object, so changes made
    // through either reference affect the one view.
    return rootView;
  }

  @NonNull
  public static FragmentBindingActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBindingActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params, with attachment left to the addView below; if
    // attachToParent is true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_binding_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBindingActionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its id, so a break leaves id naming the failed view. For example,
    // if only btLogId is missing, the ten lookups before it succeed, id stays R.id.btLogId, and
    // progressBar and every later view are never searched.
    missingId: {
      id = R.id.action_container;
      ConstraintLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.btBindingCheck;
      Button btBindingCheck = ViewBindings.findChildViewById(rootView, id);
      if (btBindingCheck == null) {
        break missingId;
      }

      id = R.id.btBindingCopyAppId;
      Button btBindingCopyAppId = ViewBindings.findChildViewById(rootView, id);
      if (btBindingCopyAppId == null) {
        break missingId;
      }

      id = R.id.btBindingCreate;
      Button btBindingCreate = ViewBindings.findChildViewById(rootView, id);
      if (btBindingCreate == null) {
        break missingId;
      }

      id = R.id.btBindingCreateMds;
      Button btBindingCreateMds = ViewBindings.findChildViewById(rootView, id);
      if (btBindingCreateMds == null) {
        break missingId;
      }

      id = R.id.btBindingCreateQrEidas;
      Button btBindingCreateQrEidas = ViewBindings.findChildViewById(rootView, id);
      if (btBindingCreateQrEidas == null) {
        break missingId;
      }

      id = R.id.btBindingDestroy;
      Button btBindingDestroy = ViewBindings.findChildViewById(rootView, id);
      if (btBindingDestroy == null) {
        break missingId;
      }

      id = R.id.btBindingGenAppId;
      Button btBindingGenAppId = ViewBindings.findChildViewById(rootView, id);
      if (btBindingGenAppId == null) {
        break missingId;
      }

      id = R.id.btBindingRevoke;
      Button btBindingRevoke = ViewBindings.findChildViewById(rootView, id);
      if (btBindingRevoke == null) {
        break missingId;
      }

      id = R.id.btLog;
      Button btLog = ViewBindings.findChildViewById(rootView, id);
      if (btLog == null) {
        break missingId;
      }

      id = R.id.btLogId;
      Button btLogId = ViewBindings.findChildViewById(rootView, id);
      if (btLogId == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is the ScrollView itself and is cast, not searched for; a root of another type
      // throws ClassCastException here.
      ScrollView scrollView2 = (ScrollView) rootView;

      id = R.id.swBindingRevokeCallVda;
      // The result is cast to Switch on assignment, so a layout element of an unrelated type, such
      // as SwitchCompat, throws ClassCastException rather than returning null.
      Switch swBindingRevokeCallVda = ViewBindings.findChildViewById(rootView, id);
      if (swBindingRevokeCallVda == null) {
        break missingId;
      }

      id = R.id.tvBindingInfo;
      TextView tvBindingInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvBindingInfo == null) {
        break missingId;
      }

      id = R.id.tvBindingMessage;
      TextView tvBindingMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvBindingMessage == null) {
        break missingId;
      }

      return new FragmentBindingActionBinding((ScrollView) rootView, actionContainer,
          btBindingCheck, btBindingCopyAppId, btBindingCreate, btBindingCreateMds,
          btBindingCreateQrEidas, btBindingDestroy, btBindingGenAppId, btBindingRevoke, btLog,
          btLogId, progressBar, scrollView2, swBindingRevokeCallVda, tvBindingInfo,
          tvBindingMessage);
    }
    // getResourceName yields the package:type/entry form, so a missing tvBindingMessage reports
    // Missing required view with ID: at.prilara.eidappandroid:id/tvBindingMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
