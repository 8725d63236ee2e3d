// Stand-in for the app's node-list backend and for the connectivity check's server
// (https://www.google.com/generate_204), neither of which can be had here: an HTTPS server on
// loopback with the certificate of res/raw/certificate (its key: stubs/backend.p12). It takes the
// JVM's CONNECT requests (https.proxyHost/https.proxyPort point at it), so it answers for whatever
// host the app asks: GET /generate_204 gets 204 (or 500 while failCheck holds), any other GET the
// node list it was given, a POST what was posted. A GET that stall picks gets no answer.
package com.valtavo.freeapps.unlimited.host;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class Backend implements Runnable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The node list served: a JSON array of {method, password, ip, port, country}. */
    public volatile String nodes = "[]";
    /** While this holds, the connectivity check fails. */
    public volatile BooleanSupplier failCheck = () -> false;
    /** Picks, by request line, the GETs that stall. */
    public volatile Predicate<String> stall = request -> false;
    public final AtomicInteger listRequests = new AtomicInteger();

    private final ServerSocket server;
    private final SSLContext tls;

    public Backend() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "Backend");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "Backend-" + socket.getPort()).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket socket = plain) {
            readHead(socket.getInputStream());
            socket.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory()
                    .createSocket(socket, null, socket.getPort(), true);
            ssl.setUseClientMode(false);
            InputStream in = ssl.getInputStream();
            String head = readHead(in);
            String request = head.substring(0, head.indexOf("\r\n"));
            int length = 0;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            if (request.startsWith("POST")) {
                respond(ssl, "200 OK", new String(body, StandardCharsets.UTF_8));
            } else if (stall.test(request)) {
                while (in.read() >= 0) {
                    // held until the client goes
                }
            } else if (request.contains("/generate_204")) {
                respond(ssl, failCheck.getAsBoolean() ? "500 Failed" : "204 No Content", "");
            } else {
                listRequests.incrementAndGet();
                respond(ssl, "200 OK", nodes);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void respond(SSLSocket ssl, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = ssl.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Reads a request's head, up to its empty line, byte by byte. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
