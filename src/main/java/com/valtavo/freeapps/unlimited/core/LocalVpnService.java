/*
 * Runs the device-wide tunnel as an Android VpnService. onStartCommand sets vpnEnabled and starts
 * at most one worker thread. That thread builds the TUN, creates a TcpProxy and a UdpForwarder,
 * then polls the TUN and hands each IPv4 packet to onPacket. TCP packets are rewritten in place
 * and written back into the same TUN stream, and UdpForwarder's threads write replies to that
 * stream too, so every write to it is synchronized on the stream. The loop ends when vpnEnabled is
 * cleared, by the app or by onRevoke, or on any Throwable; the finally block then stops the
 * proxies, closes the TUN, resets the static flags and stops the service.
 */
package com.valtavo.freeapps.unlimited.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.valtavo.freeapps.unlimited.e.IpHeader;
import com.valtavo.freeapps.unlimited.e.TcpHeader;
import com.valtavo.freeapps.unlimited.e.UdpHeader;
import com.valtavo.freeapps.unlimited.nv3_pichai.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN: brings up a TUN with VpnService.Builder and carries its traffic through the
 * shadowsocks server in selectedServer ("ss://method:password@ip:port"). It runs until vpnEnabled
 * is cleared or the VPN is revoked, then stops itself.
 */
public class LocalVpnService extends VpnService implements Runnable {
    /** Set by the app before it starts the service. */
    public static volatile String selectedServer;
    /** Set by the service when it starts; the app clears it to stop the service. */
    public static volatile boolean vpnEnabled;
    /** True while the service runs. */
    public static volatile boolean isVPN_ON;
    /** True while the tunnel is up. */
    public static volatile boolean isTunnelUp;

    public static final String VPN_ADDRESS = "10.8.0.2";
    /**
     * Also sizes the packet buffer in run and UdpForwarder's reply buffer.
     */
    static final int MTU = 1500;

    /**
     * Copy-on-write lets notifyListeners iterate on the main thread while other threads register
     * or unregister, without a ConcurrentModificationException.
     */
    private static final List<VpnStatusListener> listeners = new CopyOnWriteArrayList<>();

    private Handler handler;
    private volatile Thread thread;
    private TcpProxy tcp;
    private UdpForwarder udp;

    public interface VpnStatusListener {
        void onVpnStatusChanged(String status, Boolean isRunning);

        void onVpnError(String message);
    }

    public static void registerListener(VpnStatusListener listener) {
        // The contains check keeps one listener from being added twice, so it hears each event
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterListener(VpnStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built on the main looper, so notifyListeners delivers callbacks on the main thread even
        // though run works on its own thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        vpnEnabled = true;
        // A repeated start command only sets vpnEnabled again; run clears thread in its finally,
        // which is what lets a later start create a new worker.
        if (thread == null) {
            thread = new Thread(this, "LocalVpnService");
            thread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Clearing the flag makes the read loop exit on its next pass, and run's finally then
        // closes the TUN.
        vpnEnabled = false;
        super.onRevoke();
    }

    @Override
    public void run() {
        ParcelFileDescriptor tun = null;
        try {
            tun = new Builder()
                    .addAddress(VPN_ADDRESS, 32)
                    .addRoute("0.0.0.0", 0)
                    .setMtu(MTU)
                    .setSession("LocalVpnService")
                    .establish();
            if (tun == null) {
                // establish returns null when the app has not been prepared for VPN use; throwing
                // here sends this case through the same error path as any other failure.
                throw new IOException("Vpn Error: the tunnel was not established");
            }
            FileChannel in = new FileInputStream(tun.getFileDescriptor()).getChannel();
            FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
            // tcp is set only after TcpProxy is built, so if construction throws, the finally
            // block skips stopping both proxies.
            tcp = new TcpProxy(this, selectedServer);
            udp = new UdpForwarder(this, out);
            isVPN_ON = true;
            isTunnelUp = true;
            notifyListeners("running", true, null);
            ByteBuffer packet = ByteBuffer.allocate(MTU);
            // The TUN fd is non-blocking: a read with no packet waiting returns 0.
            while (vpnEnabled) {
                // clear resets the position, so each read fills from index 0, which is where
                // onPacket reads packet.array().
                packet.clear();
                int length = in.read(packet);
                if (length > 0) {
                    onPacket(packet.array(), length, out);
                } else {
                    // The 10 ms pause keeps an idle tunnel from spinning, at the cost of up to
                    // about 10 ms delay for the next packet.
                    Thread.sleep(10);
                }
            }
        } catch (Throwable t) {
            // Throwable also covers InterruptedException from the sleep and failures building the
            // proxies; listeners get it through onVpnError.
            Logger.log("Vpn Error " + t);
            notifyListeners(null, null, "Vpn Error: " + t.getMessage());
        } finally {
            if (tcp != null) {
                tcp.stop();
                udp.stop();
                tcp = null;
            }
            if (tun != null) {
                try {
                    tun.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            vpnEnabled = false;
            isVPN_ON = false;
            isTunnelUp = false;
            // Cleared before stopSelf, so a start command arriving after this point launches a new
            // worker.
            thread = null;
            stopSelf();
            notifyListeners("stopped", false, null);
        }
    }

    /** Routes one IPv4 packet: TCP turned round through the proxy, UDP forwarded. */
    private void onPacket(byte[] packet, int length, FileOutputStream out) {
        IpHeader ip = new IpHeader(packet, 0);
        // The high nibble of byte 0 is the IP version: 0x45 gives 4 and is kept, while 0x60 gives
        // 6 and is dropped. A packet whose declared total length exceeds the bytes read is also
        // dropped.
        if ((packet[0] >> 4 & 0x0F) != 4 || ip.getTotalLength() > length) {
            return;
        }
        try {
            if (ip.getProtocol() == IpHeader.PROTO_TCP) {
                // rewrite swaps source and destination in the buffer, so writing the packet back
                // into the TUN delivers it to the proxy or back to the app. A false result means
                // there is no session, and the packet is dropped.
                if (tcp.rewrite(ip, new TcpHeader(packet, ip.getHeaderLength()))) {
                    synchronized (out) {
                        out.write(packet, 0, ip.getTotalLength());
                    }
                }
            } else if (ip.getProtocol() == IpHeader.PROTO_UDP) {
                udp.forward(ip, new UdpHeader(packet, ip.getHeaderLength()));
            }
        } catch (IOException e) {
            // One failed packet is only logged; the read loop carries on.
            Logger.log("packet dropped " + e);
        }
    }

    /** Tells the listeners on the main thread: an error when error is set, else the status. */
    private void notifyListeners(String status, Boolean isRunning, String error) {
        handler.post(() -> {
            for (VpnStatusListener listener : listeners) {
                // When error is set, status and isRunning are ignored, and only onVpnError is
                // called.
                if (error != null) {
                    listener.onVpnError(error);
                } else {
                    listener.onVpnStatusChanged(status, isRunning);
                }
            }
        });
    }
}
