/*
 * Runs three kinds of sign-in from buttons and shows the outcome in an embedded WebView. A SAML
 * start goes straight to the oegvat plugin. An MDS start intercepts the WebView's IdP redirect and
 * scrapes a challenge from that page. An OpenID start hands the first navigation leaving the
 * service-provider URL to the oegvat plugin. Plugin work runs on new threads, and the callbacks
 * given to the plugins are error and authSuccess, which post back to the UI thread; each start
 * clears the WebView and cookies and records its SP URL in spUrlToLoad for authSuccess.
 */
package at.prilara.eidappandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.prilara.common.OrgJsonFix;
import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.eidappandroid.databinding.FragmentAuthActionBinding;
import at.prilara.mds.MdsPlugin;
import at.prilara.oegvat.OegvatPlugin;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class AuthActionFragment extends Fragment {
    private static final String TAG = "AuthActionFragment";

    private FragmentAuthActionBinding binding;
    private OegvatPlugin oegvatPlugin;
    private MdsPlugin mdsPlugin;

    /**
     * SP URL of the latest start; authSuccess reloads it when a result has no "url", and uses the
     * stored SAML URL while this is still null.
     */
    private String spUrlToLoad = null;

    /**
     * With a MainActivity host the plugin instances it owns are reused and the VDA component
     * selection is left untouched. Any other host gets new plugins with their own delegates, which
     * requires it to be an AppCompatActivity because of the casts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity fragmentActivity = requireActivity();

        if (fragmentActivity instanceof MainActivity) {
            oegvatPlugin = ((MainActivity) fragmentActivity).oegvatPlugin;
            mdsPlugin = ((MainActivity) fragmentActivity).mdsPlugin;
        } else {
            oegvatPlugin = new OegvatPlugin(fragmentActivity
                    , fragmentActivity
                    , new OegvatDelegate((AppCompatActivity) fragmentActivity));

            mdsPlugin = new MdsPlugin(getContext(), fragmentActivity, new MdsDelegate((AppCompatActivity) fragmentActivity));

            // Only EGIZ_DEMO selects DEMO; every other stored header value selects LANROTIA.
            VdaComponentSelector.getInstance().select(
                    DataStore.getVdaComponentValue(fragmentActivity) == VdaHeader.EGIZ_DEMO ?
                            VdaComponentSelector.Name.DEMO :
                            VdaComponentSelector.Name.LANROTIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = FragmentAuthActionBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        // Switch state and SP URL are read here on the UI thread and copied into finals before the
        // background thread starts; the extra query map is passed empty.
        binding.btStartAuthSaml.setOnClickListener(v -> {
            setProgressStart();

            final boolean openExternal = binding.swOpenExt.isChecked();
            final String spUrl = DataStore.getSamlSpUrl(requireContext());
            spUrlToLoad = spUrl;
            final Map<String, String> extraQueryParams = new HashMap<>();

            clearWebView();
            // A plain client replaces any intercepting client left by an earlier MDS or OpenID
            // start, so later page loads are not diverted.
            binding.webViewAction.setWebViewClient(new WebViewClient());

            // The plugin call blocks its own thread; its result arrives through authSuccess or
            // error, both of which post to the UI thread.
            new Thread(() -> oegvatPlugin.executeStartAuth(spUrl,
                            openExternal,
                            extraQueryParams,
                            false,
                            this::error,
                            this::authSuccess))
                    .start();
        });

        binding.btStartAuthMds.setOnClickListener(v -> {
            setProgressStart();

            final boolean openExternal = binding.swOpenExt.isChecked();
            final String spUrl = DataStore.getSamlSpUrl(requireContext());

            clearWebView();

            loadUriInWebViewWithMds(spUrl, openExternal);
        });

        binding.btStartAuthOpenId.setOnClickListener(v -> {
            final boolean openExternal = binding.swOpenExt.isChecked();
            final boolean hideConsent = binding.swHideConsent.isChecked();
            final String spUrl = DataStore.getOpenIdSpUrl(requireContext());
            final VdaHeader vdaHeader = DataStore.getVdaComponentValue(requireContext());

            clearWebView();

            // External mode opens the SP URL in another app through ACTION_VIEW, so no progress
            // bar is shown and no plugin is called here.
            if (openExternal) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(spUrl));
                new Thread(() -> requireActivity().startActivity(intent)).start();
            } else {
                setProgressStart();

                loadUriInWebViewWithOpenId(spUrl, openExternal, vdaHeader, hideConsent);
            }
        });

        // One-time WebView setup: cookies are wiped once and then accepted so sessions can build
        // up during a flow.
        WebView wvAct = binding.webViewAction;

        wvAct.setWebViewClient(new WebViewClient());
        wvAct.setWebChromeClient(new WebChromeClient());
        wvAct.setVerticalScrollBarEnabled(true);
        wvAct.setHorizontalScrollBarEnabled(true);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Blanks the page and drops all cookies so a new start does not continue the session of the
     * previous one.
     */
    private void clearWebView() {
        binding.webViewAction.loadUrl("about:blank");
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Lets every navigation through except the IdP SAML SSO redirect whose URL carries an
     * execution parameter. That one is cancelled by returning true, and its page is fetched on a
     * new thread by parseIdpChallenge, whose failures go to error.
     */
    private void loadUriInWebViewWithMds(String spUrl, boolean openExternal) {
        final WebView wvAct = binding.webViewAction;

        wvAct.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false leaves the load to the WebView as normal.
                if (request == null || request.getUrl() == null) {
                    return false;
                }

                String urlString = request.getUrl().toString();

                if (urlString.contains("idp/profile/SAML2/Redirect/SSO") && urlString.contains("execution=")) {
                    new Thread(() -> {
                        try {
                            parseIdpChallenge(urlString);
                        } catch (Throwable e) {
                            error(e);
                        }
                    }).start();
                    return true;

                }

                return false;
            }
        });

        spUrlToLoad = spUrl;

        wvAct.loadUrl(spUrl);
    }

    /**
     * Fetches the IdP page outside the WebView with a blocking call, so it must run off the main
     * thread. If the body is empty or no challenge is found, it throws an IOException.
     */
    private void parseIdpChallenge(String url) throws IOException {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Empty response body");
            }
            String htmlResponse = responseBody.string();

            // Captures the two quoted arguments of the first sendChallenge call; for
            // sendChallenge('a', 'xyz' the challenge is group 2, "xyz". Each argument ends at its
            // first single quote.
            Pattern pattern = Pattern.compile("sendChallenge\\('([^']*)', '([^']*)'");
            Matcher matcher = pattern.matcher(htmlResponse);

            if (matcher.find()) {
                String challenge = matcher.group(2);

                // IdP url that proceeds the login flow once the challenge is answered
                String urlToContinue = url.split("#")[0] + "&_eventId_proceed=1";

                // The fragment is cut off and the proceed flag appended with "&", relying on the
                // query that "execution=" implies: ".../SSO?execution=e1s1#x" becomes
                // ".../SSO?execution=e1s1&_eventId_proceed=1". The MDS plugin is called on this
                // background thread.
                mdsPlugin.executeStartAuth(challenge, urlToContinue, "Demo App", true, this::error, this::authSuccess);
            } else {
                throw new IOException("No challenge found");
            }
        }
    }

    /**
     * Navigation whose URL starts with spUrl stays in the WebView. The first one that does not is
     * cancelled, and its URL is handed to executeStartAuthOpenId on a new thread. The test is a
     * plain string prefix, so spUrl followed by any path still counts as inside.
     */
    private void loadUriInWebViewWithOpenId(String spUrl, boolean openExternal, VdaHeader vdaHeader, boolean hideConsent) {
        final WebView wvAct = binding.webViewAction;

        wvAct.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) {
                    return false;
                }
                String urlString = request.getUrl().toString();

                if (!urlString.startsWith(spUrl)) {
                    new Thread(() -> oegvatPlugin.executeStartAuthOpenId(urlString,
                            vdaHeader,
                            openExternal,
                            false,
                            hideConsent,
                            true,
                            throwable -> error(throwable),
                            jsonObject -> authSuccess(jsonObject),
                            null)).start();
                    return true;
                }

                return false;
            }
        });

        spUrlToLoad = spUrl;

        wvAct.loadUrl(spUrl);
    }

    private void adaptSnackbarHeight(Snackbar snackbar) {
        View snackbarView = snackbar.getView();
        // If the text view is not found under this id, the snackbar keeps its default line limit.
        TextView tvSnackbarText = snackbarView.findViewById(at.lanrotia.mobsig.library.R.id.snackbar_text);
        if (tvSnackbarText != null) {
            // limit snackbar height to 5 lines
            tvSnackbarText.setMaxLines(5);
        }
    }

    /**
     * If jo is null or has no non-empty "url", the WebView reloads the last SP URL unless external
     * mode is on, then returns. Otherwise the optional "cookie" is set for that URL before loading
     * it, so the first request already carries it.
     */
    private void authSuccess(@Nullable JSONObject jo) {
        UiThread.post(this, () -> {
            setProgressFin();

            // The switch is read when the result arrives, not when the flow started.
            boolean openExternal = binding.swOpenExt.isChecked();

            WebView wvAction = binding.webViewAction;

            String url = jo != null ? OrgJsonFix.optString(jo, "url") : null;

            if (url == null || url.isEmpty()) {
                if (!openExternal) {
                    wvAction.loadUrl(spUrlToLoad == null ? DataStore.getSamlSpUrl(requireContext()) : spUrlToLoad);
                }
                return;
            }

            String cookie = OrgJsonFix.optString(jo, "cookie");
            if (cookie != null && !cookie.isEmpty()) {
                CookieManager.getInstance().setCookie(url, cookie);
            }

            wvAction.loadUrl(url);
        });
    }

    /**
     * Shows only the simple class names of the throwable and its cause; an IOException without a
     * cause gives "Error: IOException with cause Unknown". The indefinite snackbar stays until OK
     * is tapped.
     */
    private void error(Throwable e) {
        UiThread.post(this, () -> {
            setProgressFin();
            String causeName = "Unknown";
            if (e.getCause() != null) causeName = e.getCause().getClass().getSimpleName();
            String msg = String.format("Error: %s with cause %s", e.getClass().getSimpleName(), causeName);
            Snackbar sb = Snackbar.make(requireView().findViewById(R.id.action_container), msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", v -> {
                    });
            adaptSnackbarHeight(sb);
            sb.show();
        });

    }

    private void setProgressStart() {
        ProgressBar pb = binding.progressBar;
        // Raises the bar above the WebView and its other siblings so it stays visible.
        pb.bringToFront();
        pb.setVisibility(View.VISIBLE);
    }

    private void setProgressFin() {
        ProgressBar pb = binding.progressBar;
        pb.setVisibility(View.GONE);
    }

    public static Fragment newInstance() {
        return new AuthActionFragment();
    }
}
