/*
 * Function used as a draw-with-content step. It casts its argument to a DrawScope and passes it,
 * with a stored long and callback, to DrawerKt.b for kind 0 or to NavigationDrawerKt.h for any
 * other kind.
 */
package androidx.compose.material;

import androidx.compose.material3.NavigationDrawerKt;
import androidx.compose.ui.graphics.drawscope.DrawScope;

import functions.ActionCallback;
import functions.DonationItemScope;

public final class l1 implements DonationItemScope {
    public final int g;
    /**
     * This long is passed unchanged as the first argument of either helper.
     */
    public final long h;
    public final ActionCallback i;

    public l1(long color, ActionCallback actionCallback, int kind) {
        this.g = kind;
        this.h = color;
        this.i = actionCallback;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.g;
        long color = this.h;
        ActionCallback actionCallback = this.i;
        // The cast is made before the switch, so both kinds require a DrawScope.
        DrawScope drawWithContent = (DrawScope) obj;

        switch (i) {
            case 0:
                return DrawerKt.b(color, actionCallback, drawWithContent);
            default:
                return NavigationDrawerKt.h(color, actionCallback, drawWithContent);
        }
    }
}
