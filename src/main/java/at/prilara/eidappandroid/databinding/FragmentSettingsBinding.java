/*
 * Binds the settings screen's layout to typed fields. inflate loads R.layout.fragment_settings and
 * hands the root to bind, which looks up every required child by id and passes them all to the
 * private constructor. Each field is final and set once, so a binding either holds every view or
 * is never created, because bind throws instead of returning a partial object. Callers keep the
 * returned instance and reach the ScrollView root through getRoot and the controls through the
 * public fields.
 */
package at.prilara.eidappandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.eidappandroid.R;

/**
 * Holds one reference per view of the layout; instances come only from bind, called directly or
 * through inflate.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The outermost view of the layout, cast to ScrollView in bind, so the layout's root must be a
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btSettingsAsitDev;

  @NonNull
  public final Button btSettingsAsitTest;

  @NonNull
  public final Button btSettingsDryRunExtended;

  @NonNull
  public final Button btSettingsDryRunInitial;

  @NonNull
  public final Button btSettingsEidProd;

  @NonNull
  public final Button btSettingsEidQS;

  @NonNull
  public final Button btSettingsEidTest;

  @NonNull
  public final Button btSettingsMds;

  @NonNull
  public final EditText edBindingUrl;

  @NonNull
  public final EditText edOpenIdSpUrl;

  @NonNull
  public final EditText edSamlSpUrl;

  /**
   * Looked up from the resource id settings_container; the field name is the camel-case form of
   * that id, unlike the other fields, whose ids match their names.
   */
  @NonNull
  public final ConstraintLayout settingsContainer;

  @NonNull
  public final Spinner spMoaVda;

  @NonNull
  public final TextView tvBindingService;

  @NonNull
  public final TextView tvBuildInfo;

  @NonNull
  public final TextView tvMoaVda;

  @NonNull
  public final TextView tvOpenIdSp;

  @NonNull
  public final TextView tvSamlSp;

  @NonNull
  public final TextView tvSettingsLoad;

  /**
   * Stores views that bind has already checked for null; no check happens here, so callers must go
   * through bind.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btSettingsAsitDev,
      @NonNull Button btSettingsAsitTest, @NonNull Button btSettingsDryRunExtended,
      @NonNull Button btSettingsDryRunInitial, @NonNull Button btSettingsEidProd,
      @NonNull Button btSettingsEidQS, @NonNull Button btSettingsEidTest,
      @NonNull Button btSettingsMds, @NonNull EditText edBindingUrl,
      @NonNull EditText edOpenIdSpUrl, @NonNull EditText edSamlSpUrl,
      @NonNull ConstraintLayout settingsContainer, @NonNull Spinner spMoaVda,
      @NonNull TextView tvBindingService, @NonNull TextView tvBuildInfo, @NonNull TextView tvMoaVda,
      @NonNull TextView tvOpenIdSp, @NonNull TextView tvSamlSp, @NonNull TextView tvSettingsLoad) {
    this.rootView = rootView;
    this.btSettingsAsitDev = btSettingsAsitDev;
    this.btSettingsAsitTest = btSettingsAsitTest;
    this.btSettingsDryRunExtended = btSettingsDryRunExtended;
    this.btSettingsDryRunInitial = btSettingsDryRunInitial;
    this.btSettingsEidProd = btSettingsEidProd;
    this.btSettingsEidQS = btSettingsEidQS;
    this.btSettingsEidTest = btSettingsEidTest;
    this.btSettingsMds = btSettingsMds;
    this.edBindingUrl = edBindingUrl;
    this.edOpenIdSpUrl = edOpenIdSpUrl;
    this.edSamlSpUrl = edSamlSpUrl;
    this.settingsContainer = settingsContainer;
    this.spMoaVda = spMoaVda;
    this.tvBindingService = tvBindingService;
    this.tvBuildInfo = tvBuildInfo;
    this.tvMoaVda = tvMoaVda;
    this.tvOpenIdSp = tvOpenIdSp;
    this.tvSamlSp = tvSamlSp;
    this.tvSettingsLoad = tvSettingsLoad;
  }

  /**
   * Returns the same ScrollView that inflate produced or that was passed to bind, the top of the
   * layout that a host attaches or returns.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, so layout parameters on the root are not
   * resolved against any container.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attachToRoot is false, so the root gets layout parameters
    // generated by that parent; attaching happens separately below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When attachToParent is true the parent must be non-null, as addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose children carry these ids, such as one inflated elsewhere, but the view
   * must be a ScrollView or the final cast fails with ClassCastException.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so after a break the variable still names the view
      // that was not found. Lookups run in field order, so when several views are missing, the
      // first in that order is reported.
      id = R.id.btSettingsAsitDev;
      Button btSettingsAsitDev = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsAsitDev == null) {
        break missingId;
      }

      id = R.id.btSettingsAsitTest;
      Button btSettingsAsitTest = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsAsitTest == null) {
        break missingId;
      }

      id = R.id.btSettingsDryRunExtended;
      Button btSettingsDryRunExtended = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsDryRunExtended == null) {
        break missingId;
      }

      id = R.id.btSettingsDryRunInitial;
      Button btSettingsDryRunInitial = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsDryRunInitial == null) {
        break missingId;
      }

      id = R.id.btSettingsEidProd;
      Button btSettingsEidProd = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsEidProd == null) {
        break missingId;
      }

      id = R.id.btSettingsEidQS;
      Button btSettingsEidQS = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsEidQS == null) {
        break missingId;
      }

      id = R.id.btSettingsEidTest;
      Button btSettingsEidTest = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsEidTest == null) {
        break missingId;
      }

      id = R.id.btSettingsMds;
      Button btSettingsMds = ViewBindings.findChildViewById(rootView, id);
      if (btSettingsMds == null) {
        break missingId;
      }

      id = R.id.edBindingUrl;
      EditText edBindingUrl = ViewBindings.findChildViewById(rootView, id);
      if (edBindingUrl == null) {
        break missingId;
      }

      id = R.id.edOpenIdSpUrl;
      EditText edOpenIdSpUrl = ViewBindings.findChildViewById(rootView, id);
      if (edOpenIdSpUrl == null) {
        break missingId;
      }

      id = R.id.edSamlSpUrl;
      EditText edSamlSpUrl = ViewBindings.findChildViewById(rootView, id);
      if (edSamlSpUrl == null) {
        break missingId;
      }

      id = R.id.settings_container;
      ConstraintLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      id = R.id.spMoaVda;
      Spinner spMoaVda = ViewBindings.findChildViewById(rootView, id);
      if (spMoaVda == null) {
        break missingId;
      }

      id = R.id.tvBindingService;
      TextView tvBindingService = ViewBindings.findChildViewById(rootView, id);
      if (tvBindingService == null) {
        break missingId;
      }

      id = R.id.tvBuildInfo;
      TextView tvBuildInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvBuildInfo == null) {
        break missingId;
      }

      id = R.id.tvMoaVda;
      TextView tvMoaVda = ViewBindings.findChildViewById(rootView, id);
      if (tvMoaVda == null) {
        break missingId;
      }

      id = R.id.tvOpenIdSp;
      TextView tvOpenIdSp = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenIdSp == null) {
        break missingId;
      }

      id = R.id.tvSamlSp;
      TextView tvSamlSp = ViewBindings.findChildViewById(rootView, id);
      if (tvSamlSp == null) {
        break missingId;
      }

      id = R.id.tvSettingsLoad;
      TextView tvSettingsLoad = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsLoad == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded; the root cast is unchecked.
      return new FragmentSettingsBinding((ScrollView) rootView, btSettingsAsitDev,
          btSettingsAsitTest, btSettingsDryRunExtended, btSettingsDryRunInitial, btSettingsEidProd,
          btSettingsEidQS, btSettingsEidTest, btSettingsMds, edBindingUrl, edOpenIdSpUrl,
          edSamlSpUrl, settingsContainer, spMoaVda, tvBindingService, tvBuildInfo, tvMoaVda,
          tvOpenIdSp, tvSamlSp, tvSettingsLoad);
    }
    // getResourceName turns the id into its full name, for example
    // at.prilara.eidappandroid:id/tvBuildInfo when tvBuildInfo is absent, so the message names the
    // layout element rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException so that a missing view fails at bind time, before any caller
    // dereferences a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
