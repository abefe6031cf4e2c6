/*
 * Defers filling a lazy grid until Compose supplies the LazyGridScope. The list and item builder
 * are captured now, and invoke hands them, with the scope, to the search sheet's or the widgets
 * screen's grid function, chosen by kind.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.foundation.lazy.grid.LazyGridScope;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Grid content with a LazyGridScope receiver, built from a stored list. */
public final class GridContentBuilder implements Function1 {
    /**
     * 0 selects the search-sheet grid; any other value selects the widgets-screen grid.
     */
    public final int                 kind;
    public final List                items;
    public final Function1           builder;

    public GridContentBuilder(int kind, Function1 builder, List items) {
        this.kind = kind; this.items = items; this.builder = builder;
    }

    @Override public Object invoke(Object arg) {
        switch (kind) {
            case 0:  return SearchBottomSheetKt.populateWidgetGrid(items, builder, (LazyGridScope) arg);
            default: return WidgetsScreenKt.widgetGridItems(items, builder, (LazyGridScope) arg);
        }
    }
}
