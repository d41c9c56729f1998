// Stands in for androidx core's ResourcesCompat caches: a per-thread TypedValue, the
// colour-state-list cache and its lock.
package androidx.core.content.res;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class ColorStateListCache {
    public static final ThreadLocal<TypedValue> typedValue = new ThreadLocal<>();
    public static final WeakHashMap<ColorStateListCacheKey, SparseArray<ColorStateListCacheEntry>> caches = new WeakHashMap<>();
    public static final Object lock = new Object();
}
