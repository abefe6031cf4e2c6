/*
 * Bundles a coroutine scope and the wallpaper grid's LazyGridState into no-argument actions, so a
 * handler can trigger grid work later. Kind 0 calls scrollGridToTop and any other kind calls
 * resetScrollOnChange.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.foundation.lazy.grid.LazyGridState;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

/** No-argument actions on the wallpaper grid, bound to a coroutine scope and the grid state. */
public final class WallpaperGridScroll implements Function0 {
    public final int              kind;
    public final CoroutineScope   scope;
    public final LazyGridState    gridState;

    public WallpaperGridScroll(CoroutineScope scope, LazyGridState gridState, int kind) {
        this.kind = kind; this.scope = scope; this.gridState = gridState;
    }

    /**
     * Both captured values go to the target unchanged; this class does no work on the scope
     * itself.
     */
    @Override public Object invoke() {
        switch (kind) {
            case 0:  return WallpaperScreenKt.scrollGridToTop(scope, gridState);
            default: return WallpaperScreenKt.resetScrollOnChange(scope, gridState);
        }
    }
}
