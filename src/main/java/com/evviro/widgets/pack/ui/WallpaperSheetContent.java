/*
 * Captures everything the wallpaper's fullscreen bottom sheet needs so Compose can run it as a
 * Function2 with only the Composer and changed flags. There is a single path with no kind field.
 * The target receives its arguments in an order that matches neither the constructor nor the field
 * declarations.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.material3.SheetState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import com.evviro.i.widgets.pack.model.Wallpaper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Composable content of the wallpaper bottom sheet, bound to the wallpaper, sheet state and callbacks. */
public final class WallpaperSheetContent implements Function2 {
    public final Wallpaper       wallpaper;
    public final MutableState    expandedState;
    public final MutableState    selectedState;
    public final SheetState      sheetState;
    public final Function0       onDismiss;
    public final Function2       sheetContent;

    /**
     * The MutableState passed as showSheet is stored as selectedState and reaches the target
     * fifth, after onDismiss.
     */
    public WallpaperSheetContent(SheetState sheetState, MutableState expandedState, MutableState showSheet,
                          Function0 onDismissSheet, Function2 fullscreenSheetContent,
                          Wallpaper wallpaper) {
        this.expandedState = expandedState;
        this.wallpaper = wallpaper; this.sheetState = sheetState;
        this.onDismiss = onDismissSheet; this.selectedState = showSheet;
        this.sheetContent = fullscreenSheetContent;
    }

    @Override public Object invoke(Object composer, Object a1) {
        // The order here is expandedState, wallpaper, sheetState, onDismiss, selectedState,
        // sheetContent. Keep it aligned with showFullscreenBottomSheet whenever either one
        // changes.
        return WallpaperScreenKt.showFullscreenBottomSheet(expandedState, wallpaper, sheetState, onDismiss, selectedState, sheetContent,
                (Composer) composer, (Integer) a1);
    }
}
