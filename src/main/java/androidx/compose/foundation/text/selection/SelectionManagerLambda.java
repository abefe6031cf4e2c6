/*
 * Turns a SelectionManager into a one-argument callback. variant decides which of nine functions
 * receives the manager plus the argument. It also decides how that argument is read: as a
 * DisposableEffectScope, a boxed Long, a LayoutCoordinates, a FocusState, a boxed Boolean or a
 * Selection.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.runtime.DisposableEffectScope;
import androidx.compose.ui.focus.FocusState;
import androidx.compose.ui.layout.LayoutCoordinates;

public final class SelectionManagerLambda implements c8.c_2 {
    public final int variant;
    public final SelectionManager manager;

    public SelectionManagerLambda(SelectionManager selectionManager, int variant) {
        this.variant = variant;
        this.manager = selectionManager;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                return SelectionContainerKt.g(this.manager, (DisposableEffectScope) obj);
            case 1:
                // Variants 1, 2 and the default unbox the argument as Long, so passing null there
                // throws NullPointerException before SelectionManager is reached.
                return SelectionManager.l(this.manager, ((Long) obj).longValue());
            case 2:
                return SelectionManager.n(this.manager, ((Long) obj).longValue());
            case 3:
                return SelectionManager.b(this.manager, (LayoutCoordinates) obj);
            case 4:
                return SelectionManager.m(this.manager, (FocusState) obj);
            case 5:
                // Unboxes a Boolean, so a null argument fails in the same way.
                return SelectionManager.c(this.manager, ((Boolean) obj).booleanValue());
            case 6:
                return SelectionManager.k(this.manager, (LayoutCoordinates) obj);
            case 7:
                return SelectionManager.o(this.manager, (Selection) obj);
            default:
                return SelectionManager.d(this.manager, ((Long) obj).longValue());
        }
    }
}
