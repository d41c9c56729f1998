// Small replacement for the outside USB-serial driver library's read buffer: the byte buffer a
// port's read request fills.
package serialbuffer;

import java.nio.ByteBuffer;

public final class ReadBuffer {
    public final ByteBuffer buffer = ByteBuffer.allocate(16384);
}
