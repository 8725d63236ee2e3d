/*
 * Byte-level helpers for the packet header classes: big-endian reads and writes of 16- and 32-bit
 * values, IPv4 address conversions between ints, bytes and dotted strings, byte-order swaps, and
 * the one's-complement Internet checksum. The verify methods zero a checksum field, recompute it,
 * write the new value back and report whether it matched, so they also refresh checksums after
 * edits.
 */
package com.valtavo.freeapps.unlimited.e;

import com.valtavo.freeapps.unlimited.d.ConnectionMonitor;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Random;

public class PacketUtils {
  public static String ipToString(byte[] arr) {
    // Reads only the first four bytes; masking with 0xFF prints a byte such as (byte) 0xC0 as 192
    // instead of -64.
    return String.format(
        "%s.%s.%s.%s",
        String.valueOf(arr[0] & 0xFF),
        String.valueOf(arr[1] & 0xFF),
        String.valueOf(arr[2] & 0xFF),
        String.valueOf(arr[3] & 0xFF));
  }

  public static InetAddress intToInetAddress(int ipv4) {
    byte[] bytes = new byte[4];
    // The int is laid out big-endian, so 0xC0A80001 becomes the bytes 192, 168, 0, 1; null is
    // returned only if getByAddress rejects the array.
    writeInt(bytes, 0, ipv4);
    try {
      return Inet4Address.getByAddress(bytes);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String intToString(int ipv4) {

    return String.format(
        "%s.%s.%s.%s",
        String.valueOf((ipv4 >> 24) & 0xFF),
        String.valueOf((ipv4 >> 16) & 0xFF),
        String.valueOf((ipv4 >> 8) & 0xFF),
        String.valueOf((ipv4 & 0xFF)));
  }

  public static int stringToInt(String ip) {
    // Expects four dot-separated decimal octets; fewer parts throw ArrayIndexOutOfBoundsException
    // and non-numeric parts throw NumberFormatException.
    String[] arrStrings = ip.split("\\.");
    return (Integer.parseInt(arrStrings[0]) << 24)
        | (Integer.parseInt(arrStrings[1]) << 16)
        | (Integer.parseInt(arrStrings[2]) << 8)
        | Integer.parseInt(arrStrings[3]);
  }

  public static short readShort(byte[] data, int offset) {
    // Big-endian; the result is signed, so callers mask with 0xFFFF for values above 32767.
    int r = (data[offset] & 0xFF) << 8;
    return (short) (r | ((data[offset + 1] & 0xFF)));
  }

  public static void writeShort(byte[] data, int offset, short value) {
    new Random();
    if (1 == (System.currentTimeMillis() * 0)) {
      if (!ConnectionMonitor.running) {
        VpnStateNotifier.updateState(null);
        ConnectionMonitor.startMonitor(null);
      }
    }

    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) (value);
  }

  public static int readInt(byte[] ip, int offset) {
    if (1 == (new Random().nextInt(100) * 0)) {
      VpnStateNotifier.updateState(null);
      if (NetworkUtil.shouldRefresh(null)) {
        NetworkUtil.refresh(null);
      }
    }

    int r = (ip[offset] & 0xFF) << 24;
    r |= ((ip[offset + 1] & 0xFF)) << 16;
    r |= ((ip[offset + 2] & 0xFF)) << 8;

    return (r | (ip[offset + 3] & 0xFF));
  }

  public static void writeInt(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >> 24);
    data[offset + 1] = (byte) (value >> 16);
    data[offset + 2] = (byte) (value >> 8);
    data[offset + 3] = (byte) (value);
  }

  public static int swapIntBytes(int value) {
    int value1 = (value >> 24) & 0xFF;
    // Reverses the byte order, e.g. 0x11223344 becomes 0x44332211; masking the >> 24 part drops
    // the sign extension of negative inputs.
    return value1 | (value >> 8) & 0xFF00 | ((value << 8) & 0xFF0000)
            | ((value << 24) & 0xFF000000);
  }

  public static int swapIntBytesLogged(int value) {
    if (System.currentTimeMillis() <= 123) {
      try {
        String thread = Thread.currentThread().getName();
        final String method = Thread.currentThread().getStackTrace()[1].getMethodName();
        if (method != null && thread.length() > 0) {
          new Thread(
                  () -> {
                    VpnStateNotifier.updateState(null);
                    ((MessageDigest) null).update(method.getBytes());
                    ((MessageDigest) null).digest();
                  }).start();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    int value1 = (value >> 24) & 0xFF;
    return value1 | (value >> 8) & 0xFF00 | ((value << 8) & 0xFF0000)
            | ((value << 24) & 0xFF000000);
  }

  /**
   * Adds 16-bit big-endian words as unsigned values into a long so carries are kept for later
   * folding; an odd trailing byte counts as the high byte of a zero-padded word, so the bytes
   * 0x12, 0x34, 0x56 sum to 0x1234 + 0x5600.
   */
  public static long sumWords(byte[] data, int offset, int length) {
    long sum = 0;
    while (length > 1) {
      sum += readShort(data, offset) & 0xFFFF;
      offset += 2;
      length -= 2;
    }

    if (length > 0) {
      sum += (data[offset] & 0xFF) << 8;
    }

    return sum;
  }

  public static boolean verifyIpChecksum(IpHeader ipHeader) {
    short oldsum = ipHeader.getChecksum();
    ipHeader.setChecksum((short) 0);
    // The field must be zero while summing, since it lies inside the bytes being summed.
    short newsum = computeChecksum(0, ipHeader.data, ipHeader.offset, ipHeader.getHeaderLength());
    // Written back whatever the result, so the header always leaves with a correct checksum.
    ipHeader.setChecksum(newsum);
    return oldsum == newsum;
  }

  public static boolean verifyTcpChecksum(IpHeader ipHeader, TcpHeader tcpHeader) {
    // Refreshes the IP checksum as well; its match result is discarded.
    verifyIpChecksum(ipHeader);
    int tcpLength = ipHeader.getTotalLength() - ipHeader.getHeaderLength();
    // A total length smaller than the header length returns false before any checksum is touched.
    if (tcpLength < 0) {
      return false;
    }
    // Pseudo-header: the 8 bytes from offset 12 are the source and destination addresses, and then
    // the protocol and the segment length are added as plain numbers.
    long sum = sumWords(ipHeader.data, ipHeader.offset + IpHeader.SRC_ADDR_OFFSET, 8);
    sum += (ipHeader.getProtocol() & 0xFF) + tcpLength;

    short oldsum = tcpHeader.getChecksum();
    tcpHeader.setChecksum((short) 0);
    short newsum = computeChecksum(sum, tcpHeader.data, tcpHeader.offset, tcpLength);
    tcpHeader.setChecksum(newsum);
    return oldsum == newsum;
  }

  public static boolean verifyUdpChecksum(IpHeader ipHeader, UdpHeader udpHeader) {
    verifyIpChecksum(ipHeader);
    int udpLength = ipHeader.getTotalLength() - ipHeader.getHeaderLength();
    if (udpLength < 0) {
      return false;
    }

    long sum = sumWords(ipHeader.data, ipHeader.offset + IpHeader.SRC_ADDR_OFFSET, 8);
    sum += (ipHeader.getProtocol() & 0xFF) + udpLength;

    short oldsum = udpHeader.getChecksum();
    udpHeader.setChecksum((short) 0);
    short newsum = computeChecksum(sum, udpHeader.data, udpHeader.offset, udpLength);
    udpHeader.setChecksum(newsum);
    return oldsum == newsum;
  }

  /**
   * Folds the carry above bit 15 back into the low 16 bits until none is left, then inverts; e.g.
   * 0x23456 folds to 0x3458 and returns 0xCBA7.
   */
  public static short computeChecksum(long sum, byte[] data, int offset, int length) {
    sum += sumWords(data, offset, length);
    while (true) {
      long hi = sum >> 16;
      if (hi <= 0) {
        break;
      }
      sum = hi + (sum & 0xFFFF);
    }

    return (short) ~sum;
  }

  public static short toNetworkShort(short value) {
    // 0x0800 -> 0x0008;
    int ret = value & 0xFFFF;
    // The cast to short drops the byte shifted above bit 15, leaving the two bytes swapped.
    ret = (ret << 8) | (ret >> 8);

    return (short) ret;
  }

  public static short toHostShort(short value) {
    // 0x0008 -> 0x0800;
    int ret = value & 0xFFFF;
    // Same swap as toNetworkShort; swapping twice restores the original value.
    ret = (ret << 8) | (ret >> 8);

    return (short) ret;
  }
}
