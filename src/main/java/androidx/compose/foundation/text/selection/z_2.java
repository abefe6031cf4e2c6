/*
 * No-argument callback whose kind decides how its two stored objects are cast. Kinds 0 and 1 read
 * them as a selection manager or a text-field selection manager plus a MutableState and call the
 * matching magnifier helper. Every other kind passes a job handler and a one-argument function to
 * TextFieldSelectionManager_androidKt.a.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.runtime.MutableState;

import jobs.ActionHandler;

public final class z_2 implements functions.ActionCallback {
    public final int g;
    public final Object i;
    public final Object h;

    /**
     * The first object is stored in i and the second in h, so invoke casts i as the manager or
     * handler and h as the state or function.
     */
    public z_2(int kind, Object obj, Object obj2) {
        this.g = kind;
        this.i = obj;
        this.h = obj2;
    }

    @Override
    public final Object invoke() {
        int i = this.g;
        Object obj = this.i;
        Object obj2 = this.h;

        switch (i) {
            case 0:
                SelectionManager selectionManager = (SelectionManager) obj;
                MutableState mutableState = (MutableState) obj2;
                return SelectionManager_androidKt$selectionMagnifier$1.d(selectionManager, mutableState);
            case 1:
                TextFieldSelectionManager textFieldSelectionManager = (TextFieldSelectionManager) obj;
                MutableState mutableState2 = (MutableState) obj2;
                return TextFieldSelectionManager_androidKt$textFieldMagnifier$1.d(textFieldSelectionManager, mutableState2);
            default:
                // A wrong pairing of objects for the chosen kind fails here with
                // ClassCastException.
                return TextFieldSelectionManager_androidKt.a((ActionHandler) obj, (functions.DonationItemScope) obj2);
        }
    }
}
