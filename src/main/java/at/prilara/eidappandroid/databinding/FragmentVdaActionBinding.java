/*
 * Binds the VDA action screen's layout to typed fields. inflate loads R.layout.fragment_vda_action
 * and passes the root to bind, which looks up each required child by id and hands them to the
 * private constructor, throwing if any is absent. The root ScrollView is exposed twice, through
 * getRoot and the scrollView2 field, and both point at one object. The other fields are public and
 * final, so callers read the buttons, progress bar and text views directly after binding.
 */
package at.prilara.eidappandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.eidappandroid.R;

public final class FragmentVdaActionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Found under id action_container; the field name is the camel-case form of that id.
   */
  @NonNull
  public final ConstraintLayout actionContainer;

  @NonNull
  public final Button btActivateVdaComp;

  @NonNull
  public final Button btDeactivateVdaComp;

  @NonNull
  public final Button btVdaContractInfo;

  @NonNull
  public final Button btVdaEidRegStatus;

  @NonNull
  public final Button btVdaEnvironment;

  @NonNull
  public final Button btVdaSignatures;

  @NonNull
  public final Button btVdaStatus;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Not searched for by id: bind fills it with the root view itself, so it is identical to
   * getRoot().
   */
  @NonNull
  public final ScrollView scrollView2;

  @NonNull
  public final TextView tvVdaMessage;

  @NonNull
  public final TextView tvVdaStatus;

  /**
   * Takes views that bind has already checked, so no null checks are repeated here.
   */
  private FragmentVdaActionBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout actionContainer, @NonNull Button btActivateVdaComp,
      @NonNull Button btDeactivateVdaComp, @NonNull Button btVdaContractInfo,
      @NonNull Button btVdaEidRegStatus, @NonNull Button btVdaEnvironment,
      @NonNull Button btVdaSignatures, @NonNull Button btVdaStatus,
      @NonNull ProgressBar progressBar, @NonNull ScrollView scrollView2,
      @NonNull TextView tvVdaMessage, @NonNull TextView tvVdaStatus) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.btActivateVdaComp = btActivateVdaComp;
    this.btDeactivateVdaComp = btDeactivateVdaComp;
    this.btVdaContractInfo = btVdaContractInfo;
    this.btVdaEidRegStatus = btVdaEidRegStatus;
    this.btVdaEnvironment = btVdaEnvironment;
    this.btVdaSignatures = btVdaSignatures;
    this.btVdaStatus = btVdaStatus;
    this.progressBar = progressBar;
    this.scrollView2 = scrollView2;
    this.tvVdaMessage = tvVdaMessage;
    this.tvVdaStatus = tvVdaStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVdaActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Loads the layout with the parent used only for layout parameters, then adds the root to the
   * parent only when attachToParent is true, which requires a non-null parent.
   */
  @NonNull
  public static FragmentVdaActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_vda_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The passed view must be a ScrollView, since it is cast twice, once for scrollView2 and once
   * for the root field.
   */
  @NonNull
  public static FragmentVdaActionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is reassigned before every lookup, so when a break leaves the block it holds the first
      // id not found in lookup order.
      id = R.id.action_container;
      ConstraintLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.btActivateVdaComp;
      Button btActivateVdaComp = ViewBindings.findChildViewById(rootView, id);
      if (btActivateVdaComp == null) {
        break missingId;
      }

      id = R.id.btDeactivateVdaComp;
      Button btDeactivateVdaComp = ViewBindings.findChildViewById(rootView, id);
      if (btDeactivateVdaComp == null) {
        break missingId;
      }

      id = R.id.btVdaContractInfo;
      Button btVdaContractInfo = ViewBindings.findChildViewById(rootView, id);
      if (btVdaContractInfo == null) {
        break missingId;
      }

      id = R.id.btVdaEidRegStatus;
      Button btVdaEidRegStatus = ViewBindings.findChildViewById(rootView, id);
      if (btVdaEidRegStatus == null) {
        break missingId;
      }

      id = R.id.btVdaEnvironment;
      Button btVdaEnvironment = ViewBindings.findChildViewById(rootView, id);
      if (btVdaEnvironment == null) {
        break missingId;
      }

      id = R.id.btVdaSignatures;
      Button btVdaSignatures = ViewBindings.findChildViewById(rootView, id);
      if (btVdaSignatures == null) {
        break missingId;
      }

      id = R.id.btVdaStatus;
      Button btVdaStatus = ViewBindings.findChildViewById(rootView, id);
      if (btVdaStatus == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Needs no lookup because the layout's root is this ScrollView; a root of another type
      // throws ClassCastException here, before the last two text views are checked.
      ScrollView scrollView2 = (ScrollView) rootView;

      id = R.id.tvVdaMessage;
      TextView tvVdaMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvVdaMessage == null) {
        break missingId;
      }

      id = R.id.tvVdaStatus;
      TextView tvVdaStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVdaStatus == null) {
        break missingId;
      }

      // Reached only after all eleven lookups found a view.
      return new FragmentVdaActionBinding((ScrollView) rootView, actionContainer,
          btActivateVdaComp, btDeactivateVdaComp, btVdaContractInfo, btVdaEidRegStatus,
          btVdaEnvironment, btVdaSignatures, btVdaStatus, progressBar, scrollView2, tvVdaMessage,
          tvVdaStatus);
    }
    // Converts the id to its full resource name, for example
    // at.prilara.eidappandroid:id/progressBar when the progress bar is absent. It reports that
    // name in a NullPointerException, so the failure happens at bind time rather than on a later
    // null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
