package com.valtavo.freeapps.unlimited.core;

import android.net.VpnService;

import com.valtavo.freeapps.unlimited.e.IpHeader;
import com.valtavo.freeapps.unlimited.e.PacketUtils;
import com.valtavo.freeapps.unlimited.e.TcpHeader;
import com.valtavo.freeapps.unlimited.nv3_pichai.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries the TUN's TCP through the shadowsocks server by address rewriting: an app's packet is
 * turned round to the local proxy's port, as if it came from its original destination; the
 * proxy's answer is turned back to the app. The proxy finds the session by the connection's
 * remote port and relays it through the server.
 */
class TcpProxy implements Runnable {
    private final VpnService service;
    private final String server;
    private final ServerSocket proxy;
    /** Original destination (address, port) by the app's source port. */
    private final Map<Integer, int[]> sessions = new ConcurrentHashMap<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();

    TcpProxy(VpnService service, String server) throws IOException {
        this.service = service;
        this.server = server;
        proxy = new ServerSocket(0);
        new Thread(this, "TcpProxy").start();
    }

    int port() {
        return proxy.getLocalPort();
    }

    /** Rewrites a TCP packet from the TUN in place; false drops it (no session). */
    boolean rewrite(IpHeader ip, TcpHeader tcp) {
        int source = ip.getSrcAddr();
        ip.setSrcAddr(ip.getDstAddr());
        ip.setDstAddr(source);
        if ((tcp.getSrcPort() & 0xFFFF) == port()) {
            int[] destination = sessions.get(tcp.getDstPort() & 0xFFFF);
            if (destination == null) {
                return false;
            }
            tcp.setSrcPort((short) destination[1]);
        } else {
            sessions.put(tcp.getSrcPort() & 0xFFFF,
                    new int[] {ip.getSrcAddr(), tcp.getDstPort() & 0xFFFF});
            tcp.setDstPort((short) port());
        }
        PacketUtils.verifyTcpChecksum(ip, tcp);
        return true;
    }

    @Override
    public void run() {
        while (!proxy.isClosed()) {
            try {
                Socket app = proxy.accept();
                open.add(app);
                new Thread(() -> relay(app), "TcpProxy-" + app.getPort()).start();
            } catch (IOException e) {
                Logger.log("proxy closed " + e);
            }
        }
    }

    private void relay(Socket app) {
        Socket remote = new Socket();
        open.add(remote);
        try {
            int[] destination = sessions.get(app.getPort());
            if (destination == null) {
                throw new IOException("no session for port " + app.getPort());
            }
            Shadowsocks ss = new Shadowsocks(server);
            service.protect(remote);
            remote.connect(new InetSocketAddress(ss.host, ss.port), 10000);
            OutputStream up = ss.encrypt(remote.getOutputStream());
            byte[] address = new byte[7];
            address[0] = 1;
            PacketUtils.writeInt(address, 1, destination[0]);
            PacketUtils.writeShort(address, 5, (short) destination[1]);
            up.write(address);
            InputStream down = ss.decrypt(remote.getInputStream());
            Thread upstream = new Thread(() -> {
                try {
                    copy(app.getInputStream(), up);
                    remote.shutdownOutput();
                } catch (IOException e) {
                    close(app, remote);
                }
            }, "TcpProxy-up-" + app.getPort());
            upstream.start();
            copy(down, app.getOutputStream());
        } catch (Exception e) {
            Logger.log("proxy connection ended " + e);
        } finally {
            close(app, remote);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private void close(Closeable... sockets) {
        for (Closeable socket : sockets) {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Ends the proxy and every connection that it carries. */
    void stop() {
        close(proxy);
        close(open.toArray(new Closeable[0]));
    }
}
