/*
 * Holds the arguments of one of two composable calls, ContextMenuUi_androidKt.e or
 * RatioSelectionBottomSheetKt.a, and replays that call when invoke supplies the Composer and an
 * Integer. variant, fixed by the chosen constructor, picks the branch. first, second and third
 * carry the arguments whose type differs per branch, and invoke casts them back.
 */
package androidx.compose.foundation.contextmenu;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.window.PopupPositionProvider;

import com.evviro.widgets.pack.ui.RatioSelectionBottomSheetKt;

public final class ContextMenuLambda2 implements c8.e_2 {
    public final int variant;
    public final Object first;
    public final c8.a_2 action;
    public final Modifier modifier;
    public final Object second;
    public final Object third;
    public final int changed;
    public final int defaultFlags;

    /**
     * Sets variant 0; third holds the one-argument callable passed along as the popup's content.
     */
    public ContextMenuLambda2(PopupPositionProvider popupPositionProvider, c8.a_2 action, Modifier modifier, ContextMenuColors colors, c8.c_2 content, int changed, int defaultFlags) {
        this.variant = 0;
        this.first = popupPositionProvider;
        this.action = action;
        this.modifier = modifier;
        this.second = colors;
        this.third = content;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Sets variant 1, which is served by the default branch, so any variant other than 0 reads the
     * slots as two strings and an ImageVector.
     */
    public ContextMenuLambda2(String title, String subtitle, ImageVector icon, c8.a_2 action, Modifier modifier, int changed, int defaultFlags) {
        this.variant = 1;
        this.first = title;
        this.second = subtitle;
        this.third = icon;
        this.action = action;
        this.modifier = modifier;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    /**
     * obj is cast to Composer and obj2 is unboxed as Integer; changed and defaultFlags go through
     * untouched.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                return ContextMenuUi_androidKt.e((PopupPositionProvider) this.first, this.action, this.modifier, (ContextMenuColors) this.second, (c8.c_2) this.third, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            default:
                return RatioSelectionBottomSheetKt.a((String) this.first, (String) this.second, (ImageVector) this.third, this.action, this.modifier, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
        }
    }
}
