// Stands in for the androidx callback interface CompatHelper implements.
package z;

public interface q0_2 {
    void b();

    void c();
}
