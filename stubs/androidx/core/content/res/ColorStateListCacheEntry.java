// Stands in for androidx core's colour-state-list cache entry: the list, the configuration it
// was made for (a copy) and the theme's hash (0 without a theme).
package androidx.core.content.res;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ColorStateListCacheEntry {
    public final ColorStateList value;
    public final Configuration configuration;
    public final int themeHash;

    public ColorStateListCacheEntry(ColorStateList value, Configuration configuration, Resources.Theme theme) {
        this.value = value;
        this.configuration = new Configuration(configuration);
        this.themeHash = theme == null ? 0 : theme.hashCode();
    }
}
