/*
 * Routes one argument to one of seventeen screen-level functions, chosen by the kind fixed at
 * construction. An instance carries nothing but that kind. invoke casts the argument to the type
 * the chosen target expects and returns whatever the target returns.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.ui.unit.Density;

import com.evviro.i.widgets.pack.utils.WidgetRefreshUtils;

import kotlin.jvm.functions.Function1;

/** One-argument callbacks without captured values, picked by kind. */
public final class ArgumentDispatch implements Function1 {
    /**
     * Cases 0 to 15 are explicit. Any other value, negative ones included, reaches identityIndex.
     */
    public final int kind;

    public ArgumentDispatch(int kind) { this.kind = kind; }

    /**
     * The cast happens here, so an argument of the wrong type for the kind throws
     * ClassCastException before the target runs. For example, kind 7 given a String fails on the
     * Integer cast.
     */
    @Override public Object invoke(Object a) {
        switch (kind) {
            case  0: return FAQScreenKt.onActivityResult((g.a_2) a);
            case  1: return SearchBottomSheetKt.widgetKey((CachedWidget) a);
            case  2: return SearchBottomSheetKt.ignoreQueryChange((String) a);
            case  3: return SearchBottomSheetKt.ignoreFilterToggle((Boolean) a);
            case  4: return SearchBottomSheetKt.categoryKey((String) a);
            case  5: return SettingsScreenKt.promoOffset((Density) a);
            case  6: return WallpaperScreenKt.applyDiskCache((com.bumptech.glide.l) a);
            case  7: return WallpaperScreenKt.quarterValue((Integer) a);
            case  8: return WallpaperScreenKt.applyErrorPlaceholder((com.bumptech.glide.l) a);
            case  9: return WallpaperScreenKt.passThroughIndex((Integer) a);
            case 10: return WallpaperScreenKt.passThroughCount((Integer) a);
            case 11: return WidgetManagementBottomSheetKt.instanceKey((WidgetRefreshUtils.WidgetInstance) a);
            case 12: return WidgetsScreenKt.identityCount((Integer) a);
            case 13: return WidgetsScreenKt.negateIndexTwo((Integer) a);
            case 14: return WidgetsScreenKt.negateIndex((Integer) a);
            case 15: return WidgetsScreenKt.ignoreString((String) a);
            default: return WidgetsScreenKt.identityIndex((Integer) a);
        }
    }
}
