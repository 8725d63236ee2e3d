package com.valtavo.freeapps.unlimited;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valtavo.freeapps.unlimited.core.LocalVpnService;
import com.valtavo.freeapps.unlimited.host.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Android's part under Robolectric, and the settings that point the app's HTTPS at the backend. */
public class Host {
    private static Backend backend;

    /**
     * Runs the main looper (its clock too) until a condition holds, starting the services that
     * the app asked for and answering the VPN consent screen of activity as a user who allows.
     */
    public static void until(Activity activity, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(LocalVpnService.class, service).create().startCommand(0, 1);
            }
            ShadowActivity.IntentForResult consent =
                    activity == null ? null : shadowOf(activity).getNextStartedActivityForResult();
            if (consent != null) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            }
        }
    }

    public static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        until(null, condition, timeoutMs);
    }

    /** The backend stand-in, started once; each test's HTTPS goes through it and trusts it. */
    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = new Backend();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.port()));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream("src/main/res/raw/certificate")) {
            trusted.setCertificateEntry("backend", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The app's hidden backend name can't go into a certificate.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        return backend;
    }
}
