package at.prilara.oegvat;

import android.os.LocaleList;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that adds "Accept-Language" to requests.
 * <p>
 * Provides the information of the user's language of preference to a server.
 */
public class AcceptLanguageInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String languageString = LocaleList.getDefault().toLanguageTags();

        // header() replaces any Accept-Language already on the request. LocaleList tags are
        // comma-separated in preference order, e.g. "de-AT,en-US".
        Request modifiedRequest = chain.request().newBuilder()
                .header("Accept-Language", languageString)
                .build();

        return chain.proceed(modifiedRequest);
    }
}
