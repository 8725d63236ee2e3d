/*
 * Runs the VPN service against VpnDevice's TUN shadow and real loopback sockets, writing
 * hand-built IPv4 packets into the TUN and reading what the service writes back. A TCP SYN from
 * the app's address is turned into a packet from the target to the app whose destination port is
 * the service's proxy port; the test then connects from the app's port to that proxy, and data
 * runs through an ss-server process to an echo server that adds one to each byte. Other tests
 * check UDP relay, the reverse rewrite of the proxy's answers, and that a bad method or password
 * ends one connection while the service stays up. Each test ends by stopping the service, the
 * process and the echo socket.
 */
package com.valtavo.freeapps.unlimited;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtavo.freeapps.unlimited.core.LocalVpnService;
import com.valtavo.freeapps.unlimited.core.Shadowsocks;
import com.valtavo.freeapps.unlimited.e.IpHeader;
import com.valtavo.freeapps.unlimited.e.PacketUtils;
import com.valtavo.freeapps.unlimited.e.TcpHeader;
import com.valtavo.freeapps.unlimited.e.UdpHeader;
import com.valtavo.freeapps.unlimited.host.VpnDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

/** The service carries TUN traffic through a real ss-server (Debian's shadowsocks-libev). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnDevice.BuilderShadow.class, VpnDevice.ServiceShadow.class})
public class TunnelTest {
    // Addresses as ints, in the form PacketUtils reads from and writes to packet headers.
    static final int APP = PacketUtils.stringToInt(LocalVpnService.VPN_ADDRESS);
    static final int LOOPBACK = PacketUtils.stringToInt("127.0.0.1");
    private Process ssServer;
    private ServerSocket echo;

    // Waiting for isVPN_ON to fall makes sure the next test's startService sees a new service
    // start, not this one still running.
    @After
    public void stopAll() throws Exception {
        LocalVpnService.vpnEnabled = false;
        if (ssServer != null) {
            ssServer.destroy();
        }
        if (echo != null) {
            echo.close();
        }
        Host.until(() -> !LocalVpnService.isVPN_ON, 5000);
    }

    // Binding port 0 lets the system pick a free port; it is released on return so the caller can
    // bind it.
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts ss-server on a free loopback port; returns the port. */
    private int startSsServer(String method, String password) throws Exception {
        int port = freePort();
        ssServer = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", String.valueOf(port),
                "-k", password, "-m", method, "-u").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls by connecting until ss-server listens: up to 102 tries 50 ms apart, about five
        // seconds, then the last failure is rethrown.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** A TCP server that answers each byte it reads with that byte plus one. */
    private int startEcho() throws IOException {
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = echo.accept()) {
                byte[] got = new byte[8192];
                // Loops until read returns -1 at end of stream; the increment is byte arithmetic,
                // so 127 becomes -128 and -1 becomes 0.
                for (int n; (n = socket.getInputStream().read(got)) > 0; ) {
                    for (int i = 0; i < n; i++) got[i]++;
                    socket.getOutputStream().write(got, 0, n);
                }
            } catch (IOException ignored) {
            }
        }).start();
        return echo.getLocalPort();
    }

    static void startService(String server) throws Exception {
        LocalVpnService.selectedServer = server;
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        // The service reports readiness only through the static isVPN_ON, so this polls it while
        // pumping the looper.
        Host.until(() -> LocalVpnService.isVPN_ON, 5000);
    }

    // A 40-byte SYN: a 20-byte IP header then a 20-byte TCP header with no payload.
    static byte[] tcpPacket(int src, int srcPort, int dst, int dstPort) {
        byte[] packet = new byte[40];
        IpHeader ip = new IpHeader(packet, 0);
        ip.initHeader();
        ip.setTotalLength(40);
        ip.setProtocol(IpHeader.PROTO_TCP);
        ip.setSrcAddr(src);
        ip.setDstAddr(dst);
        TcpHeader tcp = new TcpHeader(packet, 20);
        // Ports above 32767 become negative shorts, as 40001 becomes -25535, but the bits are the
        // same, which is why readers mask with 0xFFFF.
        tcp.setSrcPort((short) srcPort);
        tcp.setDstPort((short) dstPort);
        // TCP byte 12 holds the data offset in its high four bits: 5 words, a 20-byte header; byte
        // 13 holds the flags.
        packet[32] = 0x50;
        packet[33] = 0x02; // SYN
        PacketUtils.verifyTcpChecksum(ip, tcp);
        return packet;
    }

    /** Reads the service's next packet from the TUN and checks its IP and TCP checksums. */
    static TcpHeader readTcp() throws IOException {
        // The header offsets assume the service writes IP headers with no options, 20 bytes long.
        byte[] packet = VpnDevice.read(5000);
        IpHeader ip = new IpHeader(packet, 0);
        TcpHeader tcp = new TcpHeader(packet, 20);
        assertTrue(PacketUtils.verifyTcpChecksum(ip, tcp));
        assertTrue(PacketUtils.verifyIpChecksum(ip));
        return tcp;
    }

    // The offset is applied from the start of tcp.data, so IP header offsets such as
    // SRC_ADDR_OFFSET work here.
    static int address(TcpHeader tcp, int offset) {
        return PacketUtils.readInt(tcp.data, offset);
    }

    /** Connects to the proxy from the app's port, as the system delivers the rewritten SYN. */
    static Socket connectAsApp(int appPort, int proxyPort) throws IOException {
        Socket app = new Socket();
        // Binding before connecting makes the connection come from the same port the SYN carried.
        app.bind(new InetSocketAddress("127.0.0.1", appPort));
        app.connect(new InetSocketAddress("127.0.0.1", proxyPort));
        app.setSoTimeout(10000);
        return app;
    }

    private Socket openSession(int appPort, int targetPort) throws IOException {
        VpnDevice.write(tcpPacket(APP, appPort, LOOPBACK, targetPort));
        // The rewritten SYN's destination port is where the service's proxy listens.
        return connectAsApp(appPort, readTcp().getDstPort() & 0xFFFF);
    }

    @Test
    public void tcpGoesThroughShadowsocksBothWays() throws Exception {
        int ss = startSsServer("aes-256-gcm", "secret one");
        int target = startEcho();
        startService("ss://aes-256-gcm:secret one@127.0.0.1:" + ss);
        int appPort = freePort();

        VpnDevice.write(tcpPacket(APP, appPort, LOOPBACK, target));
        TcpHeader syn = readTcp();
        // The rewrite swaps roles: source becomes the original target, destination the app, and
        // the source port stays the app's.
        assertEquals(LOOPBACK, address(syn, IpHeader.SRC_ADDR_OFFSET));
        assertEquals(APP, address(syn, IpHeader.DST_ADDR_OFFSET));
        assertEquals(appPort, syn.getSrcPort() & 0xFFFF);

        // 40000 bytes from a fixed seed, written on another thread so that neither side blocks on
        // a full socket buffer while the other waits.
        byte[] sent = new byte[40000];
        new Random(1).nextBytes(sent);
        try (Socket app = connectAsApp(appPort, syn.getDstPort() & 0xFFFF)) {
            new Thread(() -> {
                try {
                    app.getOutputStream().write(sent);
                } catch (IOException ignored) {
                }
            }).start();
            byte[] got = app.getInputStream().readNBytes(sent.length);
            // The expected reply is the sent data with each byte raised by one, wrapping as the
            // echo does.
            for (int i = 0; i < sent.length; i++) sent[i]++;
            assertArrayEquals(sent, got);
        }
    }

    @Test
    public void udpIsForwardedAndTheReplyComesBack() throws Exception {
        // No ss-server runs at this address, yet the datagram must reach the server socket.
        startService("ss://aes-256-gcm:unused@127.0.0.1:9");
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] query = "query".getBytes();
            // 28 bytes of headers: 20 of IP and 8 of UDP.
            byte[] packet = new byte[28 + query.length];
            IpHeader ip = new IpHeader(packet, 0);
            ip.initHeader();
            ip.setTotalLength(packet.length);
            ip.setProtocol(IpHeader.PROTO_UDP);
            ip.setSrcAddr(APP);
            ip.setDstAddr(LOOPBACK);
            UdpHeader udp = new UdpHeader(packet, 20);
            udp.setSrcPort((short) 5353);
            udp.setDstPort((short) server.getLocalPort());
            udp.setLength(8 + query.length);
            System.arraycopy(query, 0, packet, 28, query.length);
            PacketUtils.verifyUdpChecksum(ip, udp);
            VpnDevice.write(packet);

            DatagramPacket got = new DatagramPacket(new byte[100], 100);
            server.setSoTimeout(5000);
            server.receive(got);
            assertEquals("query", new String(got.getData(), 0, got.getLength()));
            // Answers to the address the query came from, so the reply goes back to the service.
            server.send(new DatagramPacket("answer".getBytes(), 6, got.getSocketAddress()));

            byte[] reply = VpnDevice.read(5000);
            IpHeader replyIp = new IpHeader(reply, 0);
            UdpHeader replyUdp = new UdpHeader(reply, 20);
            assertTrue(PacketUtils.verifyIpChecksum(replyIp));
            assertTrue(PacketUtils.verifyUdpChecksum(replyIp, replyUdp));
            // The reply must come back to the app as if from the server's port, addressed to the
            // app's port 5353.
            assertEquals(LOOPBACK, replyIp.getSrcAddr());
            assertEquals(APP, replyIp.getDstAddr());
            assertEquals(server.getLocalPort(), replyUdp.getSrcPort() & 0xFFFF);
            assertEquals(5353, replyUdp.getDstPort() & 0xFFFF);
            assertEquals("answer", new String(reply, 28, reply.length - 28));
        }
    }

    @Test
    public void proxyAnswerIsTurnedBackToTheApp() throws Exception {
        startService("ss://aes-256-gcm:unused@127.0.0.1:9");
        VpnDevice.write(tcpPacket(APP, 40001, LOOPBACK, 443));
        int proxyPort = readTcp().getDstPort() & 0xFFFF;

        // A packet from the proxy port to the app's original port stands for the proxy answering;
        // the service must rewrite it to seem to come from the original target, port 443.
        VpnDevice.write(tcpPacket(APP, proxyPort, LOOPBACK, 40001));
        TcpHeader answer = readTcp();
        assertEquals(LOOPBACK, address(answer, IpHeader.SRC_ADDR_OFFSET));
        assertEquals(APP, address(answer, IpHeader.DST_ADDR_OFFSET));
        assertEquals(443, answer.getSrcPort() & 0xFFFF);
        assertEquals(40001, answer.getDstPort() & 0xFFFF);
    }

    @Test
    public void chachaCarriesToo() throws Exception {
        // Same path as the AES test, with a ChaCha20-Poly1305 server and a three-byte exchange.
        int ss = startSsServer("chacha20-ietf-poly1305", "pw");
        int target = startEcho();
        startService("ss://chacha20-ietf-poly1305:pw@127.0.0.1:" + ss);
        try (Socket app = openSession(freePort(), target)) {
            app.getOutputStream().write(new byte[] {1, 2, 3});
            assertArrayEquals(new byte[] {2, 3, 4}, app.getInputStream().readNBytes(3));
        }
    }

    @Test
    public void unknownMethodOrWrongPasswordEndsOnlyThatConnection() throws Exception {
        // A server under another password: what it seals fails our tag check.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Sealed under another method and password, so nothing it sends is readable with either
        // client setting below.
        String other = "ss://aes-128-gcm:other@127.0.0.1:" + echo.getLocalPort();
        new Thread(() -> {
            while (true) {
                // Accepts one connection after another until the socket is closed in stopAll,
                // where accept throws and the thread ends.
                try (Socket socket = echo.accept()) {
                    new Shadowsocks(other).encrypt(socket.getOutputStream()).write("hello".getBytes());
                    // Holds each connection open until the client closes it, so only the client's
                    // own failure can end it.
                    socket.getInputStream().readAllBytes();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        // First an unknown method, then a known method with the wrong password.
        for (String server : Arrays.asList("ss://rc4-md5:right@127.0.0.1:" + echo.getLocalPort(),
                "ss://aes-128-gcm:right@127.0.0.1:" + echo.getLocalPort())) {
            startService(server);
            try (Socket app = openSession(freePort(), 80)) {
                // Read returns -1: the app's connection is closed without any data reaching it.
                assertEquals(-1, app.getInputStream().read());
            }
            // A fresh SYN is still rewritten, showing the service kept running after the failed
            // connection.
            VpnDevice.write(tcpPacket(APP, freePort(), LOOPBACK, 80));
            assertEquals(LOOPBACK, address(readTcp(), IpHeader.SRC_ADDR_OFFSET));
            assertTrue(LocalVpnService.isVPN_ON);
            // Stops this service before the next case, so startService waits on a newly started
            // one.
            LocalVpnService.vpnEnabled = false;
            Host.until(() -> !LocalVpnService.isVPN_ON, 5000);
        }
    }
}
