// Stands in for androidx core's font info entry: c is the weight, d whether it is italic.
package w;

public class f {
    public final int c;
    public final boolean d;

    public f(int c, boolean d) {
        this.c = c;
        this.d = d;
    }
}
