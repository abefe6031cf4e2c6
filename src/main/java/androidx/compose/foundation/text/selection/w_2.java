/*
 * One-argument function that casts its input to a TextContextMenuSession. It hands that session,
 * with the two stored callbacks, to a static helper. Kind 0 goes to SelectionManager_androidKt.a
 * and every other kind to TextFieldSelectionManager_androidKt.j, with h always passed before i.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession;

public final class w_2 implements functions.DonationItemScope {
    public final int g;
    public final functions.ActionCallback h;
    public final functions.ActionCallback i;

    /**
     * The kind is the last constructor argument, and the callbacks keep their given order as h
     * then i.
     */
    public w_2(functions.ActionCallback actionCallback, functions.ActionCallback actionCallback2, int kind) {
        this.g = kind;
        this.h = actionCallback;
        this.i = actionCallback2;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.g;
        functions.ActionCallback actionCallback = this.i;
        functions.ActionCallback primary = this.h;
        // The cast comes before the switch, so a non-session argument fails for every kind.
        TextContextMenuSession textContextMenuSession = (TextContextMenuSession) obj;

        switch (i) {
            case 0:
                return SelectionManager_androidKt.a(primary, actionCallback, textContextMenuSession);
            default:
                return TextFieldSelectionManager_androidKt.j(primary, actionCallback, textContextMenuSession);
        }
    }
}
