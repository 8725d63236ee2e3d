// Stand-in for the phone's VPN device under Robolectric (not rebuilt here): shadows given
// through @Config(shadows = {VpnDevice.BuilderShadow.class, VpnDevice.ServiceShadow.class}).
// establish() hands the service a TUN stand-in: one end of a connected loopback datagram pair,
// non-blocking like Android's TUN (one packet a read, 0 when none waits); the test holds the
// other end (tun) to write packets in and read the service's packets out.
package com.valtavo.freeapps.unlimited.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnDevice {
    /** The test's end of the last TUN established. */
    public static volatile DatagramChannel tun;
    /** Every service end handed out, kept so their fds are never closed by a collector. */
    private static final List<DatagramChannel> serviceEnds = new ArrayList<>();

    /** Writes one packet into the TUN, as the system would from an app. */
    public static void write(byte[] packet) throws IOException {
        tun.socket().send(new DatagramPacket(packet, packet.length));
    }

    /** Reads the next packet that the service wrote to the TUN, or null after timeoutMs. */
    public static byte[] read(int timeoutMs) throws IOException {
        DatagramSocket socket = tun.socket();
        socket.setSoTimeout(timeoutMs);
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(buffer, packet.getLength());
    }

    static ParcelFileDescriptor newTun() throws Exception {
        DatagramChannel service = DatagramChannel.open();
        DatagramChannel test = DatagramChannel.open();
        service.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        test.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        service.connect(test.getLocalAddress());
        test.connect(service.getLocalAddress());
        service.configureBlocking(false);
        synchronized (serviceEnds) {
            serviceEnds.add(service);
        }
        tun = test;
        Field fd = service.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(service));
    }

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return newTun();
        }
    }

    @Implements(VpnService.class)
    public static class ServiceShadow extends ShadowVpnService {
        @Implementation
        protected boolean protect(int socket) {
            return true;
        }

        @Implementation
        protected boolean protect(Socket socket) {
            return true;
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
