/*
 * Supplies a fresh OkHttp builder on each call, preloaded with the interceptor that sets
 * Accept-Language.
 */
package at.prilara.oegvat;

import at.prilara.utils.HttpClientBuilder;

import okhttp3.OkHttpClient;

public class DefaultHttpClientBuilder implements HttpClientBuilder {
  @Override
  public OkHttpClient.Builder getBuilder() {
    return new OkHttpClient.Builder()
        .addInterceptor(new AcceptLanguageInterceptor());
  }
}
