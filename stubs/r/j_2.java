// Stands in for androidx core's colour-state-list cache entry: the list, the configuration it
// was made for (a copy) and the theme's hash (0 without a theme).
package r;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class j_2 {
    public final ColorStateList a;
    public final Configuration b;
    public final int c;

    public j_2(ColorStateList a, Configuration b, Resources.Theme theme) {
        this.a = a;
        this.b = new Configuration(b);
        this.c = theme == null ? 0 : theme.hashCode();
    }
}
