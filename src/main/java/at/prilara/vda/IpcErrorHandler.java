/*
 * Reports a failure to the caller as a view intent on the return URL, carrying the throwable's
 * class and message, and those of its direct cause, as query parameters. The two constructor flags
 * decide whether that intent becomes a canceled activity result or is started before the activity
 * finishes.
 */
package at.prilara.vda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpcErrorHandler implements at.prilara.common.Error {
    private final static Logger log = LoggerFactory.getLogger(IpcErrorHandler.class);
    private final PluginDelegate delegate;

    private final String returnUrl;
    private final boolean verify;
    private final boolean setResultOfActivity;

    IpcErrorHandler(PluginDelegate delegate, String returnUrl, boolean setResultOfActivity, boolean verify) {
        this.delegate = delegate;
        this.returnUrl = returnUrl;
        this.setResultOfActivity = setResultOfActivity;
        this.verify = verify;
    }

    @Override
    public void error(final Throwable innerException) {
        log.error("Error", innerException);
        // The URI is built and sent from a task posted to the main looper, so the delegate's
        // activity calls run on the main thread even when error is called from another thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            final Uri.Builder uriBuilder = Uri.parse(returnUrl)
                    .buildUpon()
                    .appendQueryParameter("error", innerException.getClass().getSimpleName())
                    .appendQueryParameter("error-message", innerException.getMessage());

            // Only the direct cause is reported; deeper causes in the chain are not added.
            final Throwable cause = innerException.getCause();
            if (cause != null) {
                uriBuilder.appendQueryParameter("cause", cause.getClass().getSimpleName())
                        .appendQueryParameter("cause-message", cause.getMessage());
            }

            final Uri uri = uriBuilder.build();
            log.debug("error: Sending " + uri.toString());
            openIntent(uri);
        });
    }

    private void openIntent(final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(uri);

        // Only setResultOfActivity true with verify false gives a RESULT_CANCELED result; every
        // other flag combination starts the intent and finishes the activity.
        if (setResultOfActivity && !verify) {
            delegate.setResultOfActivity(Activity.RESULT_CANCELED, intent);
        } else if (!setResultOfActivity && !verify) {
            delegate.startActivityNoResult(intent);
            delegate.finishActivity();
        } else {
            delegate.startActivityNoResult(intent);
            delegate.finishActivity();
        }
    }
}
