// Stands in for the emoji metadata flatbuffer table: the table start, the vtable start, the
// vtable size and the buffer.
package androidx.emoji2.text;

import java.nio.ByteBuffer;

public class MetadataList {
    public int tableStart;
    public int vtableStart;
    public int vtableSize;
    public ByteBuffer buffer;
}
