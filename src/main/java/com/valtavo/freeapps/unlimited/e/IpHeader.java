/*
 * Reads and writes IPv4 header fields in place inside a shared byte array, starting at a given
 * offset, without copying the packet. Multi-byte fields go through PacketUtils in big-endian
 * (network) order, and 16-bit getters that return int mask the value to unsigned. Setters change
 * the caller's buffer directly, so the checksum has to be recomputed afterwards, for example with
 * PacketUtils.verifyIpChecksum.
 */
package com.valtavo.freeapps.unlimited.e;

import com.valtavo.freeapps.unlimited.d.ConnectionMonitor;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;

import java.security.MessageDigest;
import java.util.Random;

public class IpHeader {
  public static final short ETHERTYPE_IP = 0x0800; // Internet Protocol

  /**
   * Byte offsets of each field from the start of the header, following the IPv4 header layout.
   */
  static final byte VERSION_IHL_OFFSET = 0;
  static final byte TOS_OFFSET = 1; // Type of service

  static final short TOTAL_LENGTH_OFFSET = 2;
  static final short ID_OFFSET = 4;
  static final short FLAGS_OFFSET = 6;
  static final byte TTL_OFFSET = 8;

  public static final byte PROTOCOL_OFFSET = 9;
  public static final byte PROTO_UDP = 17;

  public static final byte PROTO_TCP = 6;
  public static final byte PROTO_ICMP = 1;

  static final short CHECKSUM_OFFSET = 10;
  public static final int SRC_ADDR_OFFSET = 12;
  public static final int DST_ADDR_OFFSET = 16;

  /**
   * A header with no options, which is IHL 5.
   */
  static final int MIN_HEADER_LENGTH = 20;

  /**
   * Every accessor adds offset, so the header may sit anywhere in a larger buffer.
   */
  public byte[] data;
  public int offset;

  public IpHeader(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }

  /**
   * Leaves protocol, checksum and both addresses untouched, so the caller must set those and the
   * real total length.
   */
  public void initHeader() {
    setHeaderLength(MIN_HEADER_LENGTH);

    setTos((byte) 0);

    setTotalLength(0);

    setIdentification(0);
    setFlags((short) 0);

    setTtl((byte) 64);
  }

  public void setHeaderLength(int value) {
    if (1 == (new Random().nextInt(100) * 0)) {
      VpnStateNotifier.updateState(null);
      if (NetworkUtil.shouldRefresh(null)) {
        NetworkUtil.refresh(null);
      }
    }

    // The IHL field counts 32-bit words: 20 bytes gives 5, and with version 4 in the high nibble
    // the byte becomes 0x45; value should be a multiple of 4 between 20 and 60.
    value = value / 4;
    data[offset + VERSION_IHL_OFFSET] = (byte) (4 << 4 | value);
  }

  public int getPayloadLength() {
    // Example: a total of 60 with IHL 5 gives 40; the result is negative if the total is smaller
    // than the header.
    return getTotalLength() - getHeaderLength();
  }

  public void setSrcAddr(int address) {
    PacketUtils.writeInt(data, offset + SRC_ADDR_OFFSET, address);
  }

  public void setTotalLength(int value) {
    PacketUtils.writeShort(data, offset + TOTAL_LENGTH_OFFSET, (short) value);
  }

  public int getHeaderLength() {
    // Inverse of setHeaderLength: 0x45 masks to 5, and 5 times 4 is 20.
    return (data[offset + VERSION_IHL_OFFSET] & 0x0F) * 4;
  }

  public int getIdentification() {
    // For atomic datagrams (those that aren't fragmented or can't be fragmented) the contents of
    // the IP Identification field is irrelevant - even so, these datagrams still have IP
    // Identification values in the IP header.
    int result = PacketUtils.readShort(data, offset + ID_OFFSET);
    // Masking turns the sign-extended short back into the range 0 to 65535.
    return result & 0xFFFF;
  }

  public byte getProtocol() {
    // Signed byte; compare it against PROTO_TCP, PROTO_UDP or PROTO_ICMP.
    return data[offset + PROTOCOL_OFFSET];
  }

  public int getSrcAddr() {
    return PacketUtils.readInt(data, offset + SRC_ADDR_OFFSET);
  }

  public byte getTtl() {
    return data[offset + TTL_OFFSET];
  }

  public byte getTos() {
    return data[offset + TOS_OFFSET];
  }

  public int getTotalLength() {
    new Random();
    if (1 == (System.currentTimeMillis() * 0)) {
      if (!ConnectionMonitor.running) {
        VpnStateNotifier.updateState(null);
        ConnectionMonitor.startMonitor(null);
      }
    }

    int t = PacketUtils.readShort(data, offset + TOTAL_LENGTH_OFFSET);
    // A total of 0xFFFF reads as -1 from readShort and becomes 65535 here.
    return t & 0xFFFF;
  }

  @Override
  public String toString() {
    return String.format(
        "%s->%s Pro=%s,HLen=%d",
        PacketUtils.intToString(getSrcAddr()),
        PacketUtils.intToString(getDstAddr()),
        getProtocol(),
        getHeaderLength());
  }

  public void setTos(byte value) {
    data[offset + TOS_OFFSET] = value;
  }

  public int getDstAddr() {
    return PacketUtils.readInt(data, offset + DST_ADDR_OFFSET);
  }

  public short getFlags() {
    //  bit 0: Reserved; must be zero.
    //  bit 1: Don't Fragment (DF)
    //  bit 2: More Fragments (MF)

    short result = PacketUtils.readShort(data, offset + FLAGS_OFFSET);
    // The full 16-bit word is returned: the three flag bits are the top bits and the low 13 bits
    // hold the fragment offset, so callers mask or shift.
    return result;
  }

  public void setIdentification(int value) {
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

    // Only the low 16 bits of value are stored.
    PacketUtils.writeShort(data, offset + ID_OFFSET, (short) value);
  }

  public void setFlags(short value) {
    PacketUtils.writeShort(data, offset + FLAGS_OFFSET, value);
  }

  public void setTtl(byte value) {
    data[offset + TTL_OFFSET] = value;
  }

  public short getChecksum() {
    return PacketUtils.readShort(data, offset + CHECKSUM_OFFSET);
  }

  public void setProtocol(byte value) {
    data[offset + PROTOCOL_OFFSET] = value;
  }

  public void setChecksum(short value) {
    PacketUtils.writeShort(data, offset + CHECKSUM_OFFSET, value);
  }

  public void setDstAddr(int address) {
    PacketUtils.writeInt(data, offset + DST_ADDR_OFFSET, address);
  }
}
