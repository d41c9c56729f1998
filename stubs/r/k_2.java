// Stands in for androidx core's colour-state-list cache key: equal when resources and theme are.
package r;

import android.content.res.Resources;

import java.util.Objects;

public final class k_2 {
    public final Resources a;
    private final Resources.Theme theme;

    public k_2(Resources a, Resources.Theme theme) {
        this.a = a;
        this.theme = theme;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof k_2 && a.equals(((k_2) o).a) && Objects.equals(theme, ((k_2) o).theme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, theme);
    }
}
