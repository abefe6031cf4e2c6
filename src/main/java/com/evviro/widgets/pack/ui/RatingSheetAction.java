/*
 * Keeps a long id for a composable body that runs later with the Composer and changed flags. Kinds
 * 0 and 1 pick the two rating sheet bodies; any other kind picks managementSheetTimed.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

/** Composable content bound to a long value. */
public final class RatingSheetAction implements Function2 {
    public final int  kind;
    /**
     * Passed unchanged to each target as its first argument.
     */
    public final long longValue;

    public RatingSheetAction(long baseWidgetId, int kind) { this.kind = kind; this.longValue = baseWidgetId; }

    @Override public Object invoke(Object composer, Object a1) {
        switch (kind) {
            case 0: return RatingBottomSheetKt.ratingSheetContent(longValue, (Composer) composer, (Integer) a1);
            case 1: return RatingBottomSheetKt.ratingSheetAltContent(longValue, (Composer) composer, (Integer) a1);
            default: return WidgetManagementBottomSheetKt.managementSheetTimed(longValue, (Composer) composer, (Integer) a1);
        }
    }
}
