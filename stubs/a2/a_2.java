// Stands in for media3's decoder input buffer (DecoderInputBuffer): i is its data buffer.
package a2;

import java.nio.ByteBuffer;

public class a_2 {
    public ByteBuffer i;
}
