/*
 * A single shared HTTPS client for the signature server and for WebView loads. postData appends a
 * fresh nonce, posts form data and accepts the reply only if its signed envelope verifies and the
 * inner message echoes that nonce. postJsonData and getData return bodies without those checks.
 * All requests pass through connectAndGetData, which reads a body only for an OK status and puts
 * placeholder HTML in place of any PDF. processRequest tries the app's own SSL socket factory
 * first. It then falls back to the platform trust store, and finally to a caller-supplied error
 * page.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.constants.ServerResponseStatus;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.HttpResponse;
import at.lanrotia.mobsig.library.dataClasses.InnerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.ServerInfo;
import at.lanrotia.mobsig.library.dataClasses.ServerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanroTiaClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanroTiaClient.class);
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    public static final String FIELD_USER_AGENT = "User-Agent";
    public static final String FIELD_CONTENT_TYPE = "Content-Type";
    public static final String TYPE_FORM_JOSE = "application/jose";
    public static final String TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String TYPE_HTML = "text/html; charset=utf-8";
    public static final String TYPE_PDF = "application/pdf";
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Placeholder HTML page used as the body whenever the response content type is PDF, so PDF
     * bytes are never read.
     */
    private static final String NO_PDF = "<head></head><body><H1>PDF Daten</H1></br>Bitte schauen Sie sich das zu signierende PDF im Browser an</body>";
    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Built once when the class loads and sent on every connection this class opens.
     */
    private final static String USER_AGENT = "Handy-Signatur-App/" + MobSigLibraryInfo.getVersionName();

    /**
     * Timeouts are in milliseconds: 15 s to connect, 60 s to read.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 60 * 1000;

    private LanroTiaClient() {
    }

    /**
     * The holder class is loaded only on first call, so the JVM creates the single instance lazily
     * and thread-safely.
     */
    public static LanroTiaClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Failure mapping: no reply or no body gives NETWORK_ERROR. Because connectAndGetData leaves
     * the body null for non-OK statuses, an HTTP error also lands there. Any parse, signature or
     * nonce failure gives INVALID_SIGNATURE.
     */
    public ServerResponse postData(Context context, String server, String url, String postdata) {
        String nonce = CryptoUtil.generateNonce();
        // postdata must already be form-encoded; e.g. "a=1" is sent as "a=1&nonce=" followed by
        // the generated nonce.
        postdata += "&nonce=" + nonce;
        // Request and response contents are logged only outside the Oegv theme.
        if (!ThemeUtil.isOegv(context))
            LOGGER.debug("postData to : " + url + " with " + postdata);
        HttpResponse response = sendHttpPost(url, postdata, LanroTiaClient.TYPE_FORM_URLENCODED);
        if (response == null || response.response == null) {
            LOGGER.debug("Response is null");
            return new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
        }
        ServerMessageParser serverParser = new ServerMessageParser();
        if (!serverParser.parse(response.response)) {
            LOGGER.error("Received response cannot be parsed");
            return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
        }
        // The envelope signature is checked against the given server before its inner message is
        // trusted or parsed.
        if (!serverParser.isMessageValid(server)) {
            LOGGER.error("Received response with invalid signature");
            return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
        }
        LOGGER.debug("Received response with valid signature");
        String innerMessage = serverParser.getInnerMessage();
        InnerMessageParser innerParser = new InnerMessageParser();
        if (!innerParser.parse(innerMessage)) {
            LOGGER.error("inner message is invalid");
            return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
        }
        // The reply must carry the nonce sent above, which ties it to this request.
        if (!innerParser.isNonceValid(nonce)) {
            LOGGER.error("Received response with invalid nonce");
            return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
        }

        // The result combines the inner message, the code taken from it, and the HTTP status.
        ServerResponse toReturn = new ServerResponse(innerMessage,
                innerParser.getCode().intValue(), response.httpStatusCode);
        if (!ThemeUtil.isOegv(context))
            LOGGER.debug("get data returns: " + response);
        return toReturn;
    }

    public ServerResponse postJsonData(Context context, String url, String postdata) {
        CryptoUtil.generateNonce();

        if (!ThemeUtil.isOegv(context))
            LOGGER.debug("postJsonData to : " + url + " with " + postdata);
        HttpResponse response = sendHttpPost(url, postdata, LanroTiaClient.TYPE_FORM_JOSE);
        ServerResponse toReturn;
        if (response == null || response.response == null) {
            LOGGER.debug("Response is null");
            toReturn = new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
        } else {
            // The body is returned as received, without the envelope and nonce checks that
            // postData makes.
            toReturn = new ServerResponse(response.response, response.httpStatusCode);
        }
        if (!ThemeUtil.isOegv(context))
            LOGGER.debug("get data returns: " + response);
        return toReturn;
    }

    /**
     * Returns the body, or null when the request threw or the status was not OK.
     */
    public String getData(Context context, String url) {
        if (!ThemeUtil.isOegv(context))
            LOGGER.debug("getData() from: " + url);
        String response = sendHttpGet(url);
        if (!ThemeUtil.isOegv(context))
            LOGGER.debug("getData() returns: " + response);
        return response;
    }

    /**
     * Uses a connection the caller has already configured; unlike the URL variant, nothing is
     * logged about the connection on failure.
     */
    public String getData(Context context, HttpsURLConnection connection) {
        LOGGER.debug("getData()");
        String response = sendHttpGet(connection);
        if (!ThemeUtil.isOegv(context))
            LOGGER.debug("getData() returns: " + response);
        return response;
    }

    /**
     * response is null when the request failed or the status was not OK; ServerInfo.fromJson
     * receives it as is.
     */
    public ServerInfo getServerInfo(String server) {
        LOGGER.debug("getServerInfo()");
        String response = sendHttpGet(SignatureServerConfig.getServerInfoURL(server));
        ServerInfo toReturn = ServerInfo.fromJson(response);
        LOGGER.debug("getServerInfo() returns " + toReturn);
        return toReturn;
    }


    /**
     * Any exception or a missing content type falls through to processRequestWithSystemSslStore.
     * That method repeats the same request without the app socket factory.
     */
    public WebResourceResponse processRequest(Uri uri, String errorMessage) {

        LOGGER.debug("Processing URI " + uri);
        HttpsURLConnection urlConnection = null;

        try {
            urlConnection = LanroTiaClient.getInstance()
                    .getHttpsURLConnection(uri.toString());
            InputStream is = urlConnection.getInputStream();
            String contentType = urlConnection.getContentType();
            String encoding = urlConnection.getContentEncoding();
            if (contentType != null) {
                LOGGER.debug("Received contentType: " + contentType);
                String mimeType = contentType;
                // Keeps only the MIME type, e.g. "text/html; charset=utf-8" becomes "text/html".
                if (contentType.contains(";")) {
                    mimeType = contentType.split(";")[0].trim();
                }
                // The open stream is handed to the WebView response and is not closed here.
                return LanroTiaClient.getInstance()
                        .getWebResourceResponse(mimeType, encoding, is);
            } else {
                LOGGER.error("No contentType");
                is.close();
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            logConnectionDetails(urlConnection);
        }
        return processRequestWithSystemSslStore(uri, errorMessage);
    }

    /**
     * Same as processRequest, but the connection keeps the platform default socket factory. If
     * this also fails, errorMessage is returned as a UTF-8 HTML page.
     */
    public WebResourceResponse processRequestWithSystemSslStore(Uri uri, String errorMessage) {
        LOGGER.debug("Processing URI " + uri);
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = LanroTiaClient.getInstance()
                    .getHttpsURLConnectionWithSystemSslStore(uri.toString());
            InputStream is = urlConnection.getInputStream();
            String contentType = urlConnection.getContentType();
            String encoding = urlConnection.getContentEncoding();
            if (contentType != null) {
                LOGGER.debug("Received contentType: " + contentType);
                String mimeType = contentType;
                if (contentType.contains(";")) {
                    mimeType = contentType.split(";")[0].trim();
                }
                return LanroTiaClient.getInstance()
                        .getWebResourceResponse(mimeType, encoding, is);
            } else {
                LOGGER.error("No contentType");
                is.close();
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            logConnectionDetails(urlConnection);
            LOGGER.error(e.getMessage(), e);
        }

        // A null errorMessage throws here, is caught, and leads to the empty response below.
        try {
            InputStream stream = new ByteArrayInputStream(
                    errorMessage.getBytes("UTF-8"));
            return new WebResourceResponse("text/html", "UTF-8", stream);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return new WebResourceResponse(null, null, null);
    }

    /**
     * Returns null when building, writing or reading throws. Otherwise the result holds the status
     * and, for OK replies, the body.
     */
    private HttpResponse sendHttpPost(String url, String postdata,
                                      String contentType) {
        HttpResponse result = null;
        // Allowing all StrictMode operations lets the network call run on the calling thread. The
        // policy stays set on that thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpsURLConnection connection = null;

        try {
            connection = getHttpsURLConnection(
                    url, METHOD_POST, contentType);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, CHARSET_UTF8));
            // The writer is closed before the raw stream, so buffered data is flushed even if
            // write throws.
            try {
                writer.write(postdata);

                writer.flush();
            } finally {
                writer.close();
                os.close();
            }
            // Connecting and reading happen only after the whole body has been written.
            result = connectAndGetData(connection);
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpPost()", e);
            logConnectionDetails(connection);
        }
        return result;
    }

    /**
     * GET with an HTML content type through the app socket factory. Returns the body, or null on
     * exception or a non-OK status.
     */
    private String sendHttpGet(String url) {
        HttpsURLConnection connection = null;
        String result = null;
        try {
            connection = getHttpsURLConnection(
                    url, LanroTiaClient.METHOD_GET,
                    LanroTiaClient.TYPE_HTML);
            HttpResponse resp = connectAndGetData(connection);
            if (resp != null) {
                result = resp.response;
            }
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpGet()", e);
            logConnectionDetails(connection);
        }
        return result;
    }

    private String sendHttpGet(HttpsURLConnection connection) {
        String result = null;
        try {
            HttpResponse resp = connectAndGetData(connection);
            if (resp != null) {
                result = resp.response;
            }
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpGet()", e);
        }
        return result;
    }

    /**
     * The status is always recorded. The content type and body are filled in only for an OK
     * status, so callers see a null body for every other status. A PDF content type gets NO_PDF
     * without the stream being read.
     */
    private static HttpResponse connectAndGetData(HttpsURLConnection connection) throws IOException {
        HttpResponse resp = new HttpResponse();
        connection.connect();
        resp.httpStatusCode = connection.getResponseCode();
        LOGGER.debug("Received response code " + resp.httpStatusCode);
        if (resp.isHttpOk()) {
            resp.contentType = connection.getContentType();
            if (resp.isPdf()) {
                resp.response = NO_PDF;
            } else {
                resp.response = readResponse(connection);
            }
        }
        return resp;
    }

    /**
     * Joins lines without separators, e.g. a body "a\nb" becomes "ab". The reader uses the
     * platform default charset. On a read error the connection is disconnected and the exception
     * rethrown.
     */
    private static String readResponse(HttpsURLConnection connection) throws IOException {
        String response = "";
        BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream()), DEFAULT_BUFFER_SIZE);

        try {
            String inputLine = in.readLine();
            while (inputLine != null) {
                response = response.concat(inputLine);
                inputLine = in.readLine();
            }
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        } finally {
            in.close();
        }
        return response;
    }


    /**
     * Applies the app's SSL socket factory, user agent and timeouts, but leaves the request method
     * at its default and sets no content type.
     */
    private HttpsURLConnection getHttpsURLConnection(String url)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException {
        URL myUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
        connection.setSSLSocketFactory(SSLFactory.getInstance().getSocketFactory());
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    /**
     * Leaves out setSSLSocketFactory, so the connection uses the platform default trust store.
     */
    private HttpsURLConnection getHttpsURLConnectionWithSystemSslStore(String url)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException {
        URL myUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }


    /**
     * The full variant used for POST and GET: it uses the app socket factory and sets both the
     * method and the content type header.
     */
    public static HttpsURLConnection getHttpsURLConnection(String url,
                                                           String method, String contentType) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        URL myUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
        connection.setSSLSocketFactory(SSLFactory.getInstance().getSocketFactory());
        connection.setRequestMethod(method);
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setRequestProperty(FIELD_CONTENT_TYPE, contentType);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    private WebResourceResponse getWebResourceResponse(String mimeType,
                                                       String encoding, InputStream is) {
        return new WebResourceResponse(mimeType, encoding, is);
    }

    /**
     * Logs the cipher suite and each server certificate in Base64. Calls that throw, e.g. on a
     * connection that never finished its handshake, are caught and only their message is logged.
     */
    private void logConnectionDetails(HttpsURLConnection connection) {
        LOGGER.debug("Connection details");
        if (connection != null) {
            try {
                LOGGER.debug("use cipher suite was "
                        + connection.getCipherSuite());
                for (Certificate c : connection.getServerCertificates()) {
                    LOGGER.debug(Base64.encodeToString(c.getEncoded(),
                            Base64.DEFAULT));
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        } else {
            LOGGER.debug("connection == null");
        }
    }

    private static final class InstanceHolder {

        static final LanroTiaClient INSTANCE = new LanroTiaClient();
    }
}
