/*
 * Stores three captured values and, when invoked with one argument, passes them along with it to
 * one of three functions picked by variant. The meaning of each slot changes per branch. Variant 0
 * reads a MultiSelectionLayout, a j0 and a Selection and takes a SelectableInfo argument. Variants
 * 1 and 2 build context-menu entries for a TextFieldSelectionManager using a Context or a
 * ContextMenuState.
 */
package androidx.compose.foundation.text.selection;

import android.content.Context;

import androidx.compose.foundation.contextmenu.ContextMenuScope;
import androidx.compose.foundation.contextmenu.ContextMenuState;
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope;
import androidx.compose.runtime.State;

import o8.a0_2;

import w.j0;

public final class SelectionMultiLambda implements c8.c_2 {
    public final int variant;
    public final Object first;
    public final Object second;
    public final Object third;

    public SelectionMultiLambda(Object first, Object second, Object third, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                return MultiSelectionLayout.a((MultiSelectionLayout) this.first, (j0) this.second, (Selection) this.third, (SelectableInfo) obj);
            case 1:
                return TextFieldSelectionManager_androidKt.h((TextFieldSelectionManager) this.first, (a0_2) this.second, (Context) this.third, (TextContextMenuBuilderScope) obj);
            // Reached for 2 and any value other than 0 or 1. Here the manager sits in the second
            // slot, not in the first as it does in branch 1.
            default:
                return TextFieldSelectionManager_androidKt.l((State) this.first, (TextFieldSelectionManager) this.second, (ContextMenuState) this.third, (ContextMenuScope) obj);
        }
    }
}
