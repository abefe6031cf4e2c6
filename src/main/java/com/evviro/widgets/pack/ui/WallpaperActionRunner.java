/*
 * Builds the three no-argument click actions for one wallpaper. Each forwards the same callback,
 * wallpaper and state to a different WallpaperScreenKt handler: kind 0 calls onSetHomeClicked,
 * kind 1 calls onSetLockClicked, and any other kind calls onSetBothClicked.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.runtime.MutableState;

import com.evviro.i.widgets.pack.model.Wallpaper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** No-argument wallpaper actions bound to a callback, a wallpaper and a state. */
public final class WallpaperActionRunner implements Function0 {
    public final int             kind;
    public final Wallpaper       wallpaper;
    public final MutableState    state;
    public final Function2       callback;

    /**
     * The constructor takes the callback first, then the wallpaper, the state and the kind. Every
     * handler also receives them callback first.
     */
    public WallpaperActionRunner(Function2 actions, Wallpaper wallpaper, MutableState sheetState, int kind) {
        this.kind = kind; this.callback = actions; this.wallpaper = wallpaper; this.state = sheetState;
    }

    @Override public Object invoke() {
        switch (kind) {
            case 0:  return WallpaperScreenKt.onSetHomeClicked(callback, wallpaper, state);
            case 1:  return WallpaperScreenKt.onSetLockClicked(callback, wallpaper, state);
            default: return WallpaperScreenKt.onSetBothClicked(callback, wallpaper, state);
        }
    }
}
