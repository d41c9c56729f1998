// Stands in for androidx core's ResourcesCompat caches: a per-thread TypedValue, the
// colour-state-list cache and its lock.
package r;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class m_2 {
    public static final ThreadLocal<TypedValue> a = new ThreadLocal<>();
    public static final WeakHashMap<k_2, SparseArray<j_2>> b = new WeakHashMap<>();
    public static final Object c = new Object();
}
