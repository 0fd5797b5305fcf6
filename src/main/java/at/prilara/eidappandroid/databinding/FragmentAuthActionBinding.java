/*
 * Gives typed access to the fragment_auth_action layout: three start buttons, two SwitchCompat
 * toggles, a progress bar and a WebView, all inside a ScrollView root. Callers get an instance
 * through inflate or bind. bind resolves each child by id in a fixed order and stops at the first
 * one missing, so a constructed object holds only non-null references. The root ScrollView is
 * stored twice, as rootView and as scrollView2.
 */
package at.prilara.eidappandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.eidappandroid.R;

public final class FragmentAuthActionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ConstraintLayout actionContainer;

  @NonNull
  public final Button btStartAuthMds;

  @NonNull
  public final Button btStartAuthOpenId;

  @NonNull
  public final Button btStartAuthSaml;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Refers to the same ScrollView as rootView and getRoot, because bind fills it by casting the
   * root.
   */
  @NonNull
  public final ScrollView scrollView2;

  @NonNull
  public final SwitchCompat swHideConsent;

  @NonNull
  public final SwitchCompat swOpenExt;

  @NonNull
  public final WebView webViewAction;

  /**
   * Private and reached only from bind after every lookup succeeded, so no argument arrives null.
   */
  private FragmentAuthActionBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout actionContainer, @NonNull Button btStartAuthMds,
      @NonNull Button btStartAuthOpenId, @NonNull Button btStartAuthSaml,
      @NonNull ProgressBar progressBar, @NonNull ScrollView scrollView2,
      @NonNull SwitchCompat swHideConsent, @NonNull SwitchCompat swOpenExt,
      @NonNull WebView webViewAction) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.btStartAuthMds = btStartAuthMds;
    this.btStartAuthOpenId = btStartAuthOpenId;
    this.btStartAuthSaml = btStartAuthSaml;
    this.progressBar = progressBar;
    this.scrollView2 = scrollView2;
    this.swHideConsent = swHideConsent;
    this.swOpenExt = swOpenExt;
    this.webViewAction = webViewAction;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAuthActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAuthActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_auth_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAuthActionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so after a break it identifies the failed view. For
    // example, if swOpenExt is absent, the six lookups before it succeed, webViewAction is never
    // searched, and the error names swOpenExt.
    missingId: {
      id = R.id.action_container;
      ConstraintLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.btStartAuthMds;
      Button btStartAuthMds = ViewBindings.findChildViewById(rootView, id);
      if (btStartAuthMds == null) {
        break missingId;
      }

      id = R.id.btStartAuthOpenId;
      Button btStartAuthOpenId = ViewBindings.findChildViewById(rootView, id);
      if (btStartAuthOpenId == null) {
        break missingId;
      }

      id = R.id.btStartAuthSaml;
      Button btStartAuthSaml = ViewBindings.findChildViewById(rootView, id);
      if (btStartAuthSaml == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast rather than looked up because it is the ScrollView itself; this cast
      // throws ClassCastException if the layout root has another type.
      ScrollView scrollView2 = (ScrollView) rootView;

      id = R.id.swHideConsent;
      // Each variable's declared type must match the layout element: the lookup result is cast on
      // assignment, so an element that is not a SwitchCompat throws ClassCastException here.
      SwitchCompat swHideConsent = ViewBindings.findChildViewById(rootView, id);
      if (swHideConsent == null) {
        break missingId;
      }

      id = R.id.swOpenExt;
      SwitchCompat swOpenExt = ViewBindings.findChildViewById(rootView, id);
      if (swOpenExt == null) {
        break missingId;
      }

      id = R.id.webViewAction;
      WebView webViewAction = ViewBindings.findChildViewById(rootView, id);
      if (webViewAction == null) {
        break missingId;
      }

      return new FragmentAuthActionBinding((ScrollView) rootView, actionContainer, btStartAuthMds,
          btStartAuthOpenId, btStartAuthSaml, progressBar, scrollView2, swHideConsent, swOpenExt,
          webViewAction);
    }
    // The id resolves to its package:type/entry name, e.g.
    // at.prilara.eidappandroid:id/webViewAction, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
