/*
 * Combines a TextFieldSelectionManager and a captured a0_2 into a two-argument callback for
 * TextFieldSelectionManager_androidKt.f.
 */
package androidx.compose.foundation.text.selection;

import android.content.Context;

import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope;

import o8.a0_2;

public final class SelectionContextMenuLambda implements c8.e_2 {
    public final TextFieldSelectionManager manager;
    public final a0_2 handler;

    public SelectionContextMenuLambda(TextFieldSelectionManager textFieldSelectionManager, a0_2 handler) {
        this.manager = textFieldSelectionManager;
        this.handler = handler;
    }

    /**
     * The arguments arrive as builder scope first and Context second, but they are passed to f in
     * the opposite order, Context before scope.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        return TextFieldSelectionManager_androidKt.f(this.manager, this.handler, (Context) obj2, (TextContextMenuBuilderScope) obj);
    }
}
