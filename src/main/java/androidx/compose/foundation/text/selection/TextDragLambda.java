/*
 * Adapts a TextDragObserver into a one-argument callback for pointer changes. It sends the
 * observer and the change to SelectionGesturesKt.c for variant 0, to d for variant 1, and to e for
 * anything else.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.foundation.text.TextDragObserver;
import androidx.compose.ui.input.pointer.PointerInputChange;

public final class TextDragLambda implements c8.c_2 {
    public final int variant;
    public final TextDragObserver observer;

    public TextDragLambda(TextDragObserver textDragObserver, int variant) {
        this.variant = variant;
        this.observer = textDragObserver;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast happens before the switch, so every variant needs a PointerInputChange
        // argument.
        PointerInputChange change = (PointerInputChange) obj;
        switch (this.variant) {
            case 0:
                return SelectionGesturesKt.c(this.observer, change);
            case 1:
                return SelectionGesturesKt.d(this.observer, change);
            default:
                return SelectionGesturesKt.e(this.observer, change);
        }
    }
}
