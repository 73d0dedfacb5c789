/*
 * Resolves color state lists for a context. On M and later the framework does the work; on earlier
 * releases the class inflates the XML itself and caches each result by context and resource id,
 * tagged with the configuration in force when it was cached. A cached entry is returned only while
 * the context's configuration still equals that tag; otherwise it is evicted and inflated again.
 * Plain color values and failed inflations fall through to ContextCompat.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

public final class ColorStateListLoader {

    /**
     * One TypedValue per thread, reused by isColorResource without allocation and without taking
     * the lock.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a context's entries go once the context is otherwise unreachable; WeakHashMap
     * is not thread-safe, so every access goes through cacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<CachedColorState>> cache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();


    private static void cacheColorStateList(Context context, int resId, ColorStateList list) {
        synchronized (cacheLock) {
            SparseArray<CachedColorState> entries = ColorStateListLoader.cache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                ColorStateListLoader.cache.put(context, entries);
            }
            // append also replaces any entry already stored for this id, together with the current
            // configuration.
            entries.append(resId, new CachedColorState(list, context.getResources().getConfiguration()));
        }
    }


    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<CachedColorState> entries = ColorStateListLoader.cache.get(context);
            if (entries != null && entries.size() > 0) {
                CachedColorState cached = entries.get(resId);
                if (cached != null) {
                    // A configuration change, such as orientation or locale, makes the entry
                    // stale, so it is removed and the caller inflates a fresh list.
                    if (cached.configuration.equals(context.getResources().getConfiguration())) {
                        return cached.colors;
                    }
                    entries.remove(resId);
                }
            }
            return null;
        }
    }

    /**
     * Order: framework on M and later; before that, cache, then own inflation, then ContextCompat.getColorStateList when
     * inflation yields null.
     */
    @SuppressWarnings("deprecation")
    public static ColorStateList getColorStateList(Context context, int resId) {
        // For M+ just delegate to the framework
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        final ColorStateList tint = getCachedColorStateList(context, resId);
        if (tint != null) {
            return tint;
        }

        ColorStateList tintList = inflateColorStateList(context, resId);
        if (tintList != null) {
            // Cache it
            cacheColorStateList(context, resId, tintList);
            return tintList;
        }

        // Reached for plain color values and when inflation failed or produced null.
        return ContextCompat.getColorStateList(context, resId);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, int resId) {
        // Drawables are not cached here; the AppCompat resource manager handles the lookup.
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        if (isColorResource(context, resId)) {
            // The resource is a plain color value, so just return null
            return null;
        }
        final Resources r = context.getResources();
        final XmlResourceParser parser = r.getXml(resId);
        try {
            // Passing the context theme lets theme attribute references in the XML resolve.
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorResource(final Context context, final int resId) {
        final Resources r = context.getResources();
        final TypedValue value = getTypedValue();

        // With resolveRefs true, references are followed, so an alias to a color still reads as a
        // color type.
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }


    /**
     * Pairs a list with the configuration it was inflated under, which getCachedColorStateList
     * compares to decide freshness.
     */
    private static class CachedColorState {
        final ColorStateList colors;
        final Configuration configuration;

        CachedColorState(final ColorStateList colors,
                         final Configuration configuration) {
            this.colors = colors;
            this.configuration = configuration;
        }
    }

}
