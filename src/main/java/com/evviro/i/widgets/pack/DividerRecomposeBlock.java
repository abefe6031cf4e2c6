/*
 * Bundles one int and a kind into a composable callback, so six screen pieces can be passed around
 * as the same type: main screen update, search hint, developer and donation dialogs, wallpaper
 * loading state and empty widget list. invoke unboxes the flags from p2 and forwards the int, the
 * Composer and those flags to the chosen function, returning its result.
 */
package com.evviro.i.widgets.pack;

import androidx.compose.runtime.Composer;

import com.evviro.widgets.pack.ui.SearchBottomSheetKt;
import com.evviro.widgets.pack.ui.SettingsScreenKt;
import com.evviro.widgets.pack.ui.WallpaperScreenKt;
import com.evviro.widgets.pack.ui.WidgetManagementBottomSheetKt;

public final class DividerRecomposeBlock implements c8.e_2 {
    /**
     * Passed as the first argument to every target, whatever that target uses it for.
     */
    public final int $color;
    public final int kind;

    public DividerRecomposeBlock(int i, int i2) {
        this.kind = i2;
        this.$color = i;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Unboxed before the switch, so a null or non-Integer p2 fails for every kind.
        int composableFlags = ((Integer) p2).intValue();
        switch (this.kind) {
            case 0:
                return MainActivityKt.mainScreenUpdate(this.$color, (Composer) p1, composableFlags);
            case 1:
                return SearchBottomSheetKt.renderSearchHint(this.$color, (Composer) p1, composableFlags);
            case 2:
                return SettingsScreenKt.developerDialog(this.$color, (Composer) p1, composableFlags);
            case 3:
                return SettingsScreenKt.donationDialogCarousel(this.$color, (Composer) p1, composableFlags);
            case 4:
                return WallpaperScreenKt.LoadingStateScreen(this.$color, (Composer) p1, composableFlags);
            // Kinds 0 to 4 are explicit, so 5 and every other value render the empty list.
            default:
                return WidgetManagementBottomSheetKt.renderEmptyList(this.$color, (Composer) p1, composableFlags);
        }
    }
}
