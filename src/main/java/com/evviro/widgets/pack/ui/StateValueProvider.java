/*
 * Turns a single MutableState into a no-argument action for one of four handlers. Two are on the
 * wallpaper and widgets screens and two on PhotoFrameConfig, chosen by kind.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.runtime.MutableState;

import com.evviro.i.widgets.pack.widgets.photoframe.PhotoFrameConfig;

import kotlin.jvm.functions.Function0;

/** No-argument actions bound to a single MutableState. */
public final class StateValueProvider implements Function0 {
    public final int           kind;
    public final MutableState state;

    public StateValueProvider(MutableState state, int kind) { this.kind = kind; this.state = state; }

    /**
     * Kind 3, or any value outside 0 to 2, goes to dismissTextMenu.
     */
    @Override public Object invoke() {
        switch (kind) {
            case 0:  return WallpaperScreenKt.hideSheet(state);
            case 1:  return WidgetsScreenKt.dismissRatioSheet(state);
            case 2:  return PhotoFrameConfig.dismissFilterMenu(state);
            default: return PhotoFrameConfig.dismissTextMenu(state);
        }
    }
}
