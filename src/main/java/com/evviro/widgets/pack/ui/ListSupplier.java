package com.evviro.widgets.pack.ui;

import java.util.List;

import kotlin.jvm.functions.Function0;

/** No-argument suppliers bound to a list: values derived from it, or the list itself. */
public final class ListSupplier implements Function0 {
    public final int        kind;
    public final List       list;

    public ListSupplier(List list, int kind) { this.kind = kind; this.list = list; }

    @Override public Object invoke() {
        switch (kind) {
            case 0:  return SearchBottomSheetKt.distinctCategories(list);
            case 1:  return SearchBottomSheetKt.distinctSizes(list);
            // The captured list is returned itself, so a caller sees any later change made to it.
            default: return list;
        }
    }
}
