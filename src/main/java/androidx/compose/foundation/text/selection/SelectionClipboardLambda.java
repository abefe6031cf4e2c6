/*
 * Binds two captured objects to one of four one-argument handlers chosen by variant. Variant 0
 * passes an a0_2, a Clipboard and the AnnotatedString argument to SelectionContainerKt.a. Variants
 * 1 and 2 act on a SelectionManager with a Selection or a ContextMenuScope. The default builds a
 * text context menu from a SelectionManager and a Context.
 */
package androidx.compose.foundation.text.selection;

import android.content.Context;

import androidx.compose.foundation.contextmenu.ContextMenuScope;
import androidx.compose.foundation.contextmenu.ContextMenuState;
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope;
import androidx.compose.ui.platform.Clipboard;
import androidx.compose.ui.text.AnnotatedString;

import o8.a0_2;

public final class SelectionClipboardLambda implements c8.c_2 {
    public final int variant;
    public final Object first;
    public final Object second;

    /**
     * first and second are untyped, and each branch casts them. For variants 1 to 3, first must be
     * a SelectionManager, while second differs per branch: a one-argument callable, a
     * ContextMenuState or a Context.
     */
    public SelectionClipboardLambda(int variant, Object first, Object second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                return SelectionContainerKt.a((a0_2) this.first, (Clipboard) this.second, (AnnotatedString) obj);
            case 1:
                return SelectionManager.j((SelectionManager) this.first, (c8.c_2) this.second, (Selection) obj);
            case 2:
                return SelectionManager_androidKt.d((SelectionManager) this.first, (ContextMenuState) this.second, (ContextMenuScope) obj);
            // Handles 3 and any other value outside 0 to 2.
            default:
                return SelectionManager_androidKt.i((SelectionManager) this.first, (Context) this.second, (TextContextMenuBuilderScope) obj);
        }
    }
}
