// Stands in for androidx core's font-family resource entry type (FamilyResourceEntry).
package r;

public interface f {
}
