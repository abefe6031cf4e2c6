/*
 * Maps a kind number to one of twenty stateless scoped composable bodies kept in the screens'
 * ComposableSingletons holders, so one Function3 class serves all of them. invoke receives the
 * scope receiver, the Composer and the changed flags, casts each, and returns the target's result.
 * The receiver cast ties each kind to its layout: kind 9 needs a ColumnScope, kind 10 and the
 * default need a LazyItemScope, and every other kind needs a RowScope.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

/**
 * Scoped composable content of several screens, picked by kind. The receiver is a RowScope,
 * ColumnScope or LazyItemScope depending on the kind.
 */
public final class ComposableSingletonDispatch implements Function3 {
    /**
     * Fixed per instance. Values of 19 and above, and negative values, all fall through to the
     * WidgetManagementBottomSheet item content.
     */
    public final int kind;

    public ComposableSingletonDispatch(int kind) { this.kind = kind; }

    /**
     * Kind numbers do not follow the suffixes of the target names: kind 2 runs rowContent3 while
     * kind 3 runs rowContent1, so look up the case rather than inferring it. A receiver of the
     * wrong scope type, such as a ColumnScope given to kind 0, throws ClassCastException here.
     */
    @Override public final Object invoke(Object receiver, Object a1, Object a2) {
        switch (kind) {
            case  0: return ComposableSingletons$ChangelogScreenKt.rowContent((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  1: return ComposableSingletons$DefaultPreferenceBottomSheetKt.rowContent((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  2: return ComposableSingletons$FAQScreenKt.rowContent3((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  3: return ComposableSingletons$FAQScreenKt.rowContent1((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  4: return ComposableSingletons$RatingBottomSheetKt.rowContent1((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  5: return ComposableSingletons$RatingBottomSheetKt.rowContent4((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  6: return ComposableSingletons$RatingBottomSheetKt.rowContent2((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  7: return ComposableSingletons$RatingBottomSheetKt.rowContent5((RowScope) receiver, (Composer) a1, (Integer) a2);
            case  8: return ComposableSingletons$RatingBottomSheetKt.rowContent3((RowScope) receiver, (Composer) a1, (Integer) a2);
            // This is the only ColumnScope kind, so reusing it with a RowScope receiver fails the
            // cast.
            case  9: return ComposableSingletons$SearchBottomSheetKt.columnContent((ColumnScope) receiver, (Composer) a1, (Integer) a2);
            // This is one of the two LazyItemScope kinds; the default case is the other.
            case 10: return ComposableSingletons$SettingsScreenKt.itemContent((LazyItemScope) receiver, (Composer) a1, (Integer) a2);
            case 11: return ComposableSingletons$SettingsScreenKt.rowContent5((RowScope) receiver, (Composer) a1, (Integer) a2);
            case 12: return ComposableSingletons$SettingsScreenKt.rowContent7((RowScope) receiver, (Composer) a1, (Integer) a2);
            case 13: return ComposableSingletons$SettingsScreenKt.rowContent3((RowScope) receiver, (Composer) a1, (Integer) a2);
            case 14: return ComposableSingletons$SettingsScreenKt.rowContent6((RowScope) receiver, (Composer) a1, (Integer) a2);
            case 15: return ComposableSingletons$SwitchAllRatioBottomSheetKt.rowContent1((RowScope) receiver, (Composer) a1, (Integer) a2);
            case 16: return ComposableSingletons$SwitchAllRatioBottomSheetKt.rowContent3((RowScope) receiver, (Composer) a1, (Integer) a2);
            case 17: return ComposableSingletons$WallpaperScreenKt.rowContent4((RowScope) receiver, (Composer) a1, (Integer) a2);
            case 18: return ComposableSingletons$WallpaperScreenKt.rowContent5((RowScope) receiver, (Composer) a1, (Integer) a2);
            default: return ComposableSingletons$WidgetManagementBottomSheetKt.itemContent((LazyItemScope) receiver, (Composer) a1, (Integer) a2);
        }
    }
}
