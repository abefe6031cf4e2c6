/*
 * One-argument function built around a stored Density and MutableState. Kinds 0 and 1 call the
 * selection magnifier helpers, and kinds 2 and above call the text-field ones. Kinds 0 and 2
 * expect a DpSize argument, while 1 and every other value expect a callback.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.DpSize;

public final class y implements functions.DonationItemScope {
    public final int g;
    public final Density h;
    public final MutableState i;

    public y(Density density, MutableState mutableState, int kind) {
        this.g = kind;
        this.h = density;
        this.i = mutableState;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.g;
        MutableState mutableState = this.i;
        Density density = this.h;
        switch (i) {
            case 0:
                return SelectionManager_androidKt$selectionMagnifier$1.c(density, mutableState, (DpSize) obj);
            case 1:
                return SelectionManager_androidKt$selectionMagnifier$1.a(density, mutableState, (functions.ActionCallback) obj);
            case 2:
                return TextFieldSelectionManager_androidKt$textFieldMagnifier$1.a(density, mutableState, (DpSize) obj);
            // The default covers kind 3 and any value other than 0, 1 or 2, so the argument must
            // then be a callback.
            default:
                return TextFieldSelectionManager_androidKt$textFieldMagnifier$1.b(density, mutableState, (functions.ActionCallback) obj);
        }
    }
}
