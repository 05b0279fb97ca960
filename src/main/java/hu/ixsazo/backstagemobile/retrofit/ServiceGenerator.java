/*
 * Builds and caches the Retrofit client for the API, using TLS that presents a client certificate
 * from a PKCS12 file. getInstance keeps one shared instance and replaces it whenever the base URL,
 * certificate path or password differs from the cached one. The constructor validates the URL
 * through Retrofit.Builder and then builds an OkHttp client whose socket factory combines the
 * cached key managers with the platform's default trust manager. createService creates API proxies
 * from that Retrofit, and parseError decodes error bodies with the same Gson converter.
 */
package hu.ixsazo.backstagemobile.retrofit;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
    private final String BASE_URL;
    private final String CERT_PATH;
    private final String CERT_PASSWORD;
    private OkHttpClient.Builder httpClient;
    private Retrofit.Builder builder;
    private Retrofit retrofit;

    /**
     * Replaced rather than updated when settings change, so earlier callers keep their old
     * instance and its client.
     */
    protected static ServiceGenerator mInstance;

    private KeyManager[] keyManagers;
    private X509TrustManager trustManager;

    protected ServiceGenerator(String baseURL, String certPath, String certPassword) {
        BASE_URL = baseURL;
        CERT_PATH = certPath;
        CERT_PASSWORD = certPassword;

        try {
            builder = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create());
        } catch (IllegalArgumentException e) {
            // Retrofit throws IllegalArgumentException for a malformed base URL. It is rethrown as
            // InvalidApiUrlException without the original message or cause.
            throw new InvalidApiUrlException();
        }

        retrofit = builder.client(buildHttpClient()).build();
    }

    public static ServiceGenerator getInstance(String baseURL, String certPath, String certPassword) {
        // Each setting is compared with equals. For example, the same URL and path with a new
        // password builds a fresh generator, which reloads the certificate file.
        if (mInstance == null || !mInstance.BASE_URL.equals(baseURL) || !mInstance.CERT_PATH.equals(certPath) || !mInstance.CERT_PASSWORD.equals(certPassword)) {
            mInstance = new ServiceGenerator(baseURL, certPath, certPassword);
        }

        return mInstance;
    }

    protected OkHttpClient buildHttpClient() {
        httpClient = new OkHttpClient.Builder();

        try {
            // If the certificate cannot be loaded or the trust managers are unexpected, the
            // exception is only logged. The client then keeps OkHttp's default TLS setup and sends
            // requests without a client certificate.
            httpClient.sslSocketFactory(createSslSocketFactory(createClientKeyManagers(CERT_PATH, CERT_PASSWORD)), createTrustManager());
        } catch (Exception e) {
            Log.w("backstage", "Error initializing ssl context:" + e.getMessage(), e);
        }

        return httpClient.build();
    }

    protected SSLSocketFactory createSslSocketFactory(KeyManager[] keyManagers) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // createTrustManager caches its result, so the SSL context and OkHttp get the same
        // X509TrustManager. A null SecureRandom selects the default source.
        sslContext.init(keyManagers, new TrustManager[]{createTrustManager()}, null);
        return sslContext.getSocketFactory();
    }

    public boolean checkCertificate(String certPath, String certPassword) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // Loading the certificate is the whole test: a wrong path, a wrong password or an
        // unreadable file throws, and success returns true. A different path or password is not
        // cached, so a check never changes this generator's key managers.
        createClientKeyManagers(certPath, certPassword);
        return true;
    }

    protected KeyManager[] createClientKeyManagers(String certPath, String certPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IOException, CertificateException {
        // Only this generator's own certificate is kept; another path or password is loaded anew.
        boolean own = CERT_PATH.equals(certPath) && CERT_PASSWORD.equals(certPassword);
        if (keyManagers != null && own) {
            return keyManagers;
        }
        // Only PKCS12 is loaded, and the same password unlocks both the file and its private key.
        KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");

        clientKeyStore.load(new FileInputStream(certPath), certPassword.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clientKeyStore, certPassword.toCharArray());
        if (!own) {
            return kmf.getKeyManagers();
        }
        keyManagers = kmf.getKeyManagers();
        return keyManagers;
    }

    protected X509TrustManager createTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        if (trustManager != null) {
            return trustManager;
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificate
        // authorities.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        // Exactly one X509TrustManager is required because it is passed to OkHttp's
        // sslSocketFactory. Anything else throws IllegalStateException, which buildHttpClient
        // catches and logs.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        trustManager = (X509TrustManager) trustManagers[0];
        return trustManager;
    }

    public BackstageAPIClient createService() {
        return createService(BackstageAPIClient.class);
    }

    public <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }

    public APIError parseError(Response<?> response) {
        // The converter comes from the same Retrofit, so error bodies are parsed by the same Gson
        // factory as success bodies.
        Converter<ResponseBody, APIError> converter = retrofit.responseBodyConverter(APIError.class, new Annotation[0]);
        APIError error;
        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            // A read failure does not propagate; it becomes an APIError built with -1 and the
            // exception message.
            return new APIError(-1, e.getMessage());
        }
        return error;
    }
}
