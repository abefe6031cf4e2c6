/*
 * One-argument function that casts its input to a Density. It passes that Density, with the stored
 * callback, to the selection magnifier helper for kind 0 or to the text-field magnifier helper for
 * any other kind. The helper's result is returned unchanged.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.ui.unit.Density;

public final class x_2 implements functions.DonationItemScope {

    public final int g;
    public final functions.ActionCallback h;

    public x_2(int kind, functions.ActionCallback center) {
        this.g = kind;
        this.h = center;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.g;
        functions.ActionCallback actionCallback = this.h;
        Density density = (Density) obj;

        switch (i) {
            case 0:
                return SelectionManager_androidKt$selectionMagnifier$1.b(actionCallback, density);
            default:
                return TextFieldSelectionManager_androidKt$textFieldMagnifier$1.c(actionCallback, density);
        }
    }
}
