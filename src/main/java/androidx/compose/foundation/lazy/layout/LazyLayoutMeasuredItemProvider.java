/*
 * Base for lazy layouts that measure items on demand. Subclasses implement getAndMeasure__hBUhpc,
 * and getPlaceables_3p2s80s composes the item at an index and measures each of its measurables. It
 * caches the resulting list of Placeables by index, so later calls for that index skip both
 * composing and measuring.
 */
package androidx.compose.foundation.lazy.layout;

import androidx.compose.ui.layout.Measurable;
import androidx.compose.ui.layout.Placeable;

import java.util.ArrayList;
import java.util.List;

import w.f0_2;
import w.q_2;

public abstract class LazyLayoutMeasuredItemProvider<T extends LazyLayoutMeasuredItem> {
    public static final int $stable = 8;
    /**
     * Keyed by item index only. Constraints are not part of the key, so a list cached under one
     * constraints value is returned for any later constraints.
     */
    private final f0_2 placeablesCache;

    public LazyLayoutMeasuredItemProvider() {
        f0_2 emptyMap = q_2.a;
        placeablesCache = new f0_2();
    }

    public abstract T getAndMeasure__hBUhpc(int index, int lane, int span, long constraints);

    public final List<Placeable> getPlaceables_3p2s80s(LazyLayoutMeasureScope measure, int index, long constraints) {
        List<Placeable> placeables = (List<Placeable>) this.placeablesCache.b(index);
        if (placeables != null) {
            return placeables;
        }
        List<Measurable> measurables = measure.compose(index);
        int size = measurables.size();
        List result = new ArrayList<Placeable>(size);
        // The loop body is empty. a0.a_2.h receives the measurable, the constraints, the result
        // list and the position, and its return value becomes the next position, so it must return
        // more than position or the loop never ends.
        for (int position = 0; position < size; position = a0.a_2.h(measurables.get(position), constraints, result, position, 1)) {
        }
        this.placeablesCache.i(index, result);
        return result;
    }
}
