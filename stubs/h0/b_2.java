// Stands in for the emoji metadata flatbuffer table: a the table start, b the vtable start,
// c the vtable size, d the buffer.
package h0;

import java.nio.ByteBuffer;

public class b_2 {
    public int a;
    public int b;
    public int c;
    public ByteBuffer d;
}
