package at.prilara.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import at.prilara.testing.TestDevice;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cordova app's main activity (res/xml/config.xml, SystemWebViewEngine), and the part of
 * cordova.js that talks to it: the prompt bridge (gap_init, gap:, gap_poll) as the page's
 * cordova.exec(success, error, service, action, args) uses it.
 */
public class CordovaHostActivity extends CordovaActivity {

    /** What reached a callback: ok (success callback) or not (error callback), and its message. */
    public static class Result {
        public final boolean ok;
        public final JSONObject message;

        Result(boolean ok, JSONObject message) {
            this.ok = ok;
            this.message = message;
        }
    }

    private final Map<String, Result> results = new HashMap<>();
    private int secret;
    private int callbackId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    /** cordova.exec: returns the callback id the result comes back under. */
    public String exec(String service, String action, String argsJson) throws JSONException {
        String id = service + (++callbackId);
        read(prompt(argsJson, "gap:" + new JSONArray().put(secret).put(service).put(action).put(id)));
        return id;
    }

    /** Polls the bridge as cordova.js does until the callback has fired; fails after TestDevice.WAIT. */
    public Result result(String id) throws JSONException, InterruptedException {
        long end = System.nanoTime() + TestDevice.WAIT.toNanos();
        while (!results.containsKey(id) && System.nanoTime() - end < 0) {
            shadowOf(Looper.getMainLooper()).idle();
            read(prompt("0", "gap_poll:" + secret));
            Thread.sleep(results.containsKey(id) ? 0 : 20);
        }
        if (!results.containsKey(id)) throw new AssertionError("no callback for " + id + " after " + TestDevice.WAIT);
        return results.get(id);
    }

    private String prompt(String message, String defaultValue) {
        WebView webView = (WebView) appView.getView();
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        JsPromptResult answer = new JsPromptResult(r -> { });
        chromeClient.onJsPrompt(webView, "https://localhost/", message, defaultValue, answer);
        return answer.getStringResult();
    }

    // NativeToJsMessageQueue's encoding: "<length> <S|F><keep><status> <callbackId> <payload>"...
    private void read(String encoded) throws JSONException {
        int pos = 0;
        while (encoded != null && pos < encoded.length()) {
            int space = encoded.indexOf(' ', pos);
            int length = Integer.parseInt(encoded.substring(pos, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            pos = space + 1 + length;
            String[] parts = message.split(" ", 3);
            if (parts.length == 3 && parts[2].startsWith("{")) {
                results.put(parts[1], new Result(message.charAt(0) == 'S', new JSONObject(parts[2])));
            }
        }
    }
}
