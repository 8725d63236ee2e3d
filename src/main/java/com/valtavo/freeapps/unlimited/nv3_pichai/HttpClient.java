/*
 * Sends HTTPS GET and POST requests and reads each response line by line into one string, with
 * every connection trusting only the single certificate loaded from a raw resource. Both public
 * methods build an HttpsURLConnection with the same request headers and a six-second read timeout,
 * and call installCertificate before any bytes are sent. Failures are not thrown: the error goes
 * to Logger and the stack trace, and whatever text was read so far is returned, so callers usually
 * see "" when a request fails. The Context is needed only to open the certificate resource.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai;

import android.content.Context;
import android.text.TextUtils;

import com.valtavo.freeapps.unlimited.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpClient {

    /**
     * When false, get returns "" with no network access; post does not check this flag.
     */
    public static boolean enabled = true;


    /**
     * parasJson is appended verbatim after "?", so it must already be an encoded query string;
     * null or empty means no query. Each response line is prefixed with "\n", so lines "a" and "b"
     * come back as "\na\nb" with a leading newline.
     */
    public static String get(Context context, String urlStr, String parasJson) {
        if (!enabled) return "";

        StringBuilder result = new StringBuilder();
        BufferedReader in = null;
        try {
            String urlStrWithParas = TextUtils.isEmpty(parasJson) ? urlStr : urlStr + "?" + parasJson;
            URL url = new URL(urlStrWithParas);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            // Connect and read timeouts are both 6000 ms; a stalled server sends get into the
            // catch block.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);

            // The socket factory has to be in place before connect(), because the TLS handshake
            // that uses it happens when the connection opens.
            installCertificate(context, connection);

            connection.connect();
            connection.getHeaderFields();
            in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result.append("\n");
                result.append(line);
            }
        } catch (Exception e) {
            // A bad URL, a timeout, a rejected certificate or an HTTP error status from
            // getInputStream all end here, and the partial result is still returned.
            Logger.log("requre node http error " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result.toString();
    }


    /**
     * Unlike get, this ignores enabled and sets no connect timeout, only the 6000 ms read timeout.
     * The body is written as text through a PrintWriter. The response uses the same "\n"-per-line
     * format as get, and the method returns "" if the request fails before any line is read.
     */
    public static String post(Context context, String urlStr, String data) {
        String result = "";

        PrintWriter out = null;
        BufferedReader in = null;

        try {
            URL realUrl = new URL(urlStr);
            HttpsURLConnection conn = (HttpsURLConnection) realUrl.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");

            conn.setReadTimeout(6000);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Must run before getOutputStream, which opens the connection.
            installCertificate(context, conn);

            out = new PrintWriter(conn.getOutputStream());
            out.print(data);
            out.flush();
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result += "\n" + line;
            }

        } catch (Exception e) {
            Logger.log("发送POST请求出现异常！" + e);
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Logger.log("ads " + result);
        return result;
    }

    /**
     * Builds a fresh trust store that holds only the certificate from R.raw.certificate under the
     * alias "ca". It then creates a TLS SSLContext from that store and sets its socket factory on
     * the connection, so the server's chain must lead to that certificate or the handshake fails.
     * The work is repeated on every request and nothing is cached.
     */
    private static void installCertificate(Context context, HttpsURLConnection connection) throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // condition is never true
        if (1L == new Random().nextInt(100) * 0) {
            VpnStateNotifier.updateState(null);
            boolean connected = NetworkUtil.isNetworkConnected(null);
            if (connected) {
                NetworkUtil.onNetworkConnected(null);
            }
        }


        // 证书库
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // 加载证书
        InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.certificate));
        Certificate cert = null;
        try {
            // A parse error is caught here and leaves cert null for the steps below.
            cert = certificateFactory.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) cert).getSubjectDN());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The resource stream is closed whether or not parsing succeeded.
            caInput.close();
        }

        // 密钥库
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store; a KeyStore must be loaded before entries can
        // be set, or setCertificateEntry throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", cert);

        // 创建授权证书链接信息
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        // 上下文
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is offered, and a null
        // SecureRandom selects the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);

        connection.setSSLSocketFactory(sslContext.getSocketFactory());
    }


}
