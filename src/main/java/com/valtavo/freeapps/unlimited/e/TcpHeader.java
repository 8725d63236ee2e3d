package com.valtavo.freeapps.unlimited.e;

/**
 * View over a TCP header at offset in a shared buffer. Ports and checksum are big-endian 16-bit
 * fields.
 */
public class TcpHeader {
  static final short SRC_PORT_OFFSET = 0;
  static final short DST_PORT_OFFSET = 2;
  static final short DATA_OFFSET_OFFSET = 12;
  static final short CHECKSUM_OFFSET = 16;

  public byte[] data;
  public int offset;

  public TcpHeader(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }

  /**
   * Ports come back as signed shorts, so mask with 0xFFFF for ports above 32767.
   */
  public short getSrcPort() {
    return PacketUtils.readShort(data, offset + SRC_PORT_OFFSET);
  }

  public void setSrcPort(short value) {
    PacketUtils.writeShort(data, offset + SRC_PORT_OFFSET, value);
  }

  public short getDstPort() {
    return PacketUtils.readShort(data, offset + DST_PORT_OFFSET);
  }

  public void setDstPort(short value) {
    PacketUtils.writeShort(data, offset + DST_PORT_OFFSET, value);
  }

  /**
   * The high nibble of byte 12 counts 32-bit words, so 0x50 gives 20 bytes.
   */
  public int getHeaderLength() {
    return ((data[offset + DATA_OFFSET_OFFSET] & 0xF0) >> 4) * 4;
  }

  public short getChecksum() {
    return PacketUtils.readShort(data, offset + CHECKSUM_OFFSET);
  }

  public void setChecksum(short value) {
    PacketUtils.writeShort(data, offset + CHECKSUM_OFFSET, value);
  }

  @Override
  public String toString() {
    return String.format("%d->%d", getSrcPort() & 0xFFFF, getDstPort() & 0xFFFF);
  }
}
