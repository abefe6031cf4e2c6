/*
 * Adapts a MouseSelectionObserver into a one-argument callback that takes a PointerInputChange and
 * hands both to SelectionGesturesKt. Variant 0 calls g, and every other value calls a. The
 * argument is cast before the switch, so anything that is not a PointerInputChange fails with
 * ClassCastException in either branch.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.ui.input.pointer.PointerInputChange;

public final class MouseDragLambda implements c8.c_2 {
    public final int variant;
    public final MouseSelectionObserver observer;

    public MouseDragLambda(MouseSelectionObserver mouseSelectionObserver, int variant) {
        this.variant = variant;
        this.observer = mouseSelectionObserver;
    }

    @Override
    public final Object invoke(Object obj) {
        PointerInputChange change = (PointerInputChange) obj;
        switch (this.variant) {
            case 0:
                return SelectionGesturesKt.g(this.observer, change);
            default:
                return SelectionGesturesKt.a(this.observer, change);
        }
    }
}
