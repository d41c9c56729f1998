package app.device;

/**
 * SICP command frames for monitor ID 1, group 0: MsgSize, Control, Group, Data..., then the XOR of
 * all bytes before it.
 */
public final class RemoteCodes {
  public static byte[] get(int code) {
    switch (code) {
      case 2: // power off
        return frame(0x18, 0x01);
      case 3: // power on
        return frame(0x18, 0x02);
      case 4: // backlight off
        return frame(0x72, 0x01);
      case 5: // backlight on
        return frame(0x72, 0x00);
      case 6: // unmute
        return frame(0x47, 0x00);
      case 7: // mute
        return frame(0x47, 0x01);
      case 9: // LED strip on (white)
      case 11: // white
        return frame(0xF3, 0x01, 0xFF, 0xFF, 0xFF);
      case 10: // LED strip off
        return frame(0xF3, 0x00, 0x00, 0x00, 0x00);
      case 12: // red
        return frame(0xF3, 0x01, 0xFF, 0x00, 0x00);
      case 13: // green
        return frame(0xF3, 0x01, 0x00, 0xFF, 0x00);
      case 14: // blue
        return frame(0xF3, 0x01, 0x00, 0x00, 0xFF);
      default:
        throw new IllegalArgumentException("Unknown code " + code);
    }
  }

  private static byte[] frame(int... data) {
    byte[] frame = new byte[data.length + 4];
    frame[0] = (byte) frame.length;
    frame[1] = 0x01;
    frame[2] = 0x00;
    for (int i = 0; i < data.length; i++) {
      frame[i + 3] = (byte) data[i];
    }
    frame[frame.length - 1] = checksum(frame);
    return frame;
  }

  /** The XOR of all bytes before the frame's last, which holds the checksum. */
  public static byte checksum(byte[] frame) {
    byte checksum = 0;
    for (int i = 0; i < frame.length - 1; i++) {
      checksum ^= frame[i];
    }
    return checksum;
  }
}
