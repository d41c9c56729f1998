package app.graphics;

/**
 * A screen area: its top-left corner and its size in pixels.
 */
public final class DisplayRect {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public DisplayRect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
