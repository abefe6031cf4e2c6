/*
 * Maps a kind to one of nine capture-free no-argument functions from four screens, so each of
 * those callbacks is one shared class. Kinds 1 to 4 call the search sheet's state-creating
 * functions. The remaining kinds forward to FAQ, settings, wallpaper and widgets functions, and
 * every call returns the target's result.
 */
package com.evviro.widgets.pack.ui;

import kotlin.jvm.functions.Function0;

/** No-argument callbacks without captured values, picked by kind. */
public final class NoArgDispatch implements Function0 {
    public final int kind;

    public NoArgDispatch(int kind) { this.kind = kind; }

    /**
     * Kind 8, and any value outside 0 to 7, reaches noOpUnitAction.
     */
    @Override public Object invoke() {
        switch (kind) {
            case 0:  return FAQScreenKt.doNothing();
            case 1:  return SearchBottomSheetKt.createSearchQueryState();
            case 2:  return SearchBottomSheetKt.createCategorySelectionState();
            case 3:  return SearchBottomSheetKt.createSizeSelectionState();
            case 4:  return SearchBottomSheetKt.createFilterVisibilityState();
            case 5:  return SettingsScreenKt.widgetRatioSettingsItem();
            case 6:  return WallpaperScreenKt.emptyAction();
            case 7:  return WidgetsScreenKt.noOpUnit();
            default: return WidgetsScreenKt.noOpUnitAction();
        }
    }
}
