/*
 * Captures a list, a callback and a starting int so a composable grid body can run later with only
 * the Composer and changed flags supplied. Kind 0 renders through the search sheet, and any other
 * kind through the widgets screen.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Composable grid content bound to a list, a callback and an int value. */
public final class IndexedItemContent implements Function2 {
    public final List                items;
    public final int                 index;
    public final Function1           callback;
    public final int                 kind;

    /**
     * The first int goes into index and the second into kind. Swapping them at a call site still
     * compiles but changes both the target and the value it receives.
     */
    public IndexedItemContent(int categoryGridStart, int kind, List items, Function1 callback) {
        this.kind = kind; this.items = items; this.callback = callback; this.index = categoryGridStart;
    }

    @Override public Object invoke(Object composer, Object a1) {
        switch (kind) {
            case 0:  return SearchBottomSheetKt.renderWidgetGrid(items, callback, index, (Composer) composer, (Integer) a1);
            default: return WidgetsScreenKt.widgetGridWrapper(items, callback, index, (Composer) composer, (Integer) a1);
        }
    }
}
