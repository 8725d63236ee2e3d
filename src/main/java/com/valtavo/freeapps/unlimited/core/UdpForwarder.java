/*
 * Relays UDP from the TUN. forward looks up a protected, connected DatagramSocket keyed by source
 * and destination address and port; on first use it creates that socket and a receive thread, and
 * then sends the payload. Each receive thread builds an IPv4 and UDP packet for every reply, from
 * that destination to the original source, and writes it into the shared TUN stream. A thread ends
 * on any IO error or close, and it removes its key so that a later packet opens a fresh socket.
 */
package com.valtavo.freeapps.unlimited.core;

import android.net.VpnService;

import com.valtavo.freeapps.unlimited.e.IpHeader;
import com.valtavo.freeapps.unlimited.e.PacketUtils;
import com.valtavo.freeapps.unlimited.e.UdpHeader;
import com.valtavo.freeapps.unlimited.nv3_pichai.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forwards the TUN's UDP (DNS among it) through protected sockets, one for each sender and
 * destination, and writes each reply back into the TUN as a packet from that destination.
 */
class UdpForwarder {
    /**
     * A 20-byte IPv4 header with no options plus the 8-byte UDP header. Replies are received at
     * this offset so the headers can be filled in ahead of the payload.
     */
    private static final int HEADERS = 20 + 8;

    private final VpnService service;
    private final OutputStream tun;
    private final Map<String, DatagramSocket> sockets = new ConcurrentHashMap<>();

    UdpForwarder(VpnService service, OutputStream tun) {
        this.service = service;
        this.tun = tun;
    }

    void forward(IpHeader ip, UdpHeader udp) throws IOException {
        int source = ip.getSrcAddr();
        int sourcePort = udp.getSrcPort() & 0xFFFF;
        int destination = ip.getDstAddr();
        int destinationPort = udp.getDstPort() & 0xFFFF;
        // The key is four decimal numbers, with addresses as signed ints. One flow from app port
        // 5000 to port 53 always maps to the same socket.
        String key = source + ":" + sourcePort + ">" + destination + ":" + destinationPort;
        DatagramSocket socket = sockets.get(key);
        if (socket == null) {
            socket = new DatagramSocket();
            // Protected so that this socket's own traffic bypasses the VPN instead of coming back
            // into the TUN.
            service.protect(socket);
            socket.connect(PacketUtils.intToInetAddress(destination), destinationPort);
            sockets.put(key, socket);
            DatagramSocket replies = socket;
            new Thread(() -> receive(replies, key, source, sourcePort, destination), "Udp-" + key).start();
        }
        // The payload starts after the 8-byte UDP header. For a total length of 60 with a 20-byte
        // IP header, that is 32 bytes.
        int payload = udp.offset + 8;
        socket.send(new DatagramPacket(udp.data, payload, ip.getTotalLength() - ip.getHeaderLength() - 8));
    }

    private void receive(DatagramSocket socket, String key, int source, int sourcePort, int destination) {
        byte[] packet = new byte[LocalVpnService.MTU];
        try {
            while (true) {
                // A new packet object is made each time because receive shrinks its length to what
                // arrived.
                DatagramPacket reply = new DatagramPacket(packet, HEADERS, packet.length - HEADERS);
                socket.receive(reply);
                IpHeader ip = new IpHeader(packet, 0);
                ip.initHeader();
                ip.setTotalLength(HEADERS + reply.getLength());
                ip.setProtocol(IpHeader.PROTO_UDP);
                ip.setSrcAddr(destination);
                ip.setDstAddr(source);
                UdpHeader udp = new UdpHeader(packet, 20);
                // getPort is the connected destination port, so the reply appears to come from
                // where the app sent.
                udp.setSrcPort((short) socket.getPort());
                udp.setDstPort((short) sourcePort);
                udp.setLength(8 + reply.getLength());
                PacketUtils.verifyUdpChecksum(ip, udp);
                // Same lock as LocalVpnService's TCP writes, so packets from different threads
                // never interleave.
                synchronized (tun) {
                    tun.write(packet, 0, HEADERS + reply.getLength());
                }
            }
        } catch (IOException e) {
            Logger.log("udp ended " + e);
        } finally {
            sockets.remove(key);
            socket.close();
        }
    }

    void stop() {
        // Closing a socket makes its blocked receive throw, and that thread's finally then drops
        // its key.
        for (DatagramSocket socket : sockets.values()) {
            socket.close();
        }
    }
}
