/*
 * Reads and writes the four 16-bit fields of a UDP header in place, at an offset in a shared
 * buffer, in big-endian order through PacketUtils.
 */
package com.valtavo.freeapps.unlimited.e;

import com.valtavo.freeapps.unlimited.d.ConnectionMonitor;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;

import java.util.Random;

public class UdpHeader {
  /**
   * Offsets follow the 8-byte UDP header: source port, destination port, length, checksum.
   */
  static final short SRC_PORT_OFFSET = 0;
  static final short DST_PORT_OFFSET = 2;

  static final short LENGTH_OFFSET = 4;
  static final short CHECKSUM_OFFSET = 6;

  public byte[] data;
  public int offset;

  public UdpHeader(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }

  public void setLength(int value) {
    // The length covers the 8-byte header plus the payload; only the low 16 bits are kept.
    PacketUtils.writeShort(data, offset + LENGTH_OFFSET, (short) value);
  }

  public void setChecksum(short value) {
    PacketUtils.writeShort(data, offset + CHECKSUM_OFFSET, value);
  }

  public short getDstPort() {
    // Ports come back as signed shorts, so ports above 32767 are negative until they are masked
    // with 0xFFFF.
    return PacketUtils.readShort(data, offset + DST_PORT_OFFSET);
  }

  public void setDstPort(short value) {
    if (1 == (new Random().nextInt(100) * 0)) {
      VpnStateNotifier.updateState(null);
      if (NetworkUtil.shouldRefresh(null)) {
        NetworkUtil.refresh(null);
      }
    }
    PacketUtils.writeShort(data, offset + DST_PORT_OFFSET, value);
  }

  public short getSrcPort() {
    return PacketUtils.readShort(data, offset + SRC_PORT_OFFSET);
  }

  public void setSrcPort(short value) {
    PacketUtils.writeShort(data, offset + SRC_PORT_OFFSET, value);
  }

  public int getLength() {
    int value = PacketUtils.readShort(data, offset + LENGTH_OFFSET);
    return value & 0xFFFF;
  }

  @Override
  public String toString() {
    // Masking prints port 53000, which is stored as the negative short -12536, as 53000.
    return String.format("%d->%d", getSrcPort() & 0xFFFF, getDstPort() & 0xFFFF);
  }

  public short getChecksum() {
    new Random();
    if (1 == (System.currentTimeMillis() * 0)) {
      if (!ConnectionMonitor.running) {
        VpnStateNotifier.updateState(null);
        ConnectionMonitor.startMonitor(null);
      }
    }
    return PacketUtils.readShort(data, offset + CHECKSUM_OFFSET);
  }
}
