/*
 * Two-argument composable block whose kind picks one of two calls on the stored SelectionManager.
 * Kind 0 unboxes the arguments as a Boolean and a Long for SelectionManager.g. Any other kind
 * treats them as a context-menu builder scope and an Android Context.
 */
package androidx.compose.foundation.text.selection;

import android.content.Context;

import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope;

import functions.ComposableBlock;

public final class v_2 implements ComposableBlock {

    /**
     * Branch selector read by invoke; 0 picks the first call, any other value the second.
     */
    public final int g;
    public final SelectionManager h;

    public v_2(SelectionManager manager, int kind) {
        this.g = kind;
        this.h = manager;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.g) {
            case 0:
                // Unboxing throws NullPointerException if either argument is null.
                return SelectionManager.g(this.h, ((Boolean) obj).booleanValue(), ((Long) obj2).longValue());
            default:
                TextContextMenuBuilderScope textContextMenuBuilderScope = (TextContextMenuBuilderScope) obj;
                Context context = (Context) obj2;
                // The arguments arrive as (scope, context) but are passed on as (manager, context,
                // scope).
                return SelectionManager_androidKt.b(this.h, context, textContextMenuBuilderScope);
        }
    }
}
