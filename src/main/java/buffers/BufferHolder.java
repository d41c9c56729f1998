/*
 * A class whose constructor takes a size and ignores it.
 */
package buffers;

public final class BufferHolder {
    public BufferHolder(int size) {
    }
}
