/*
 * Holds a target and two booleans and passes them, with the single invoke argument, to one of two
 * unrelated functions. Variant 0 goes to AndroidSelectionHandles_androidKt.d with an
 * OffsetProvider and a SemanticsPropertyReceiver. Any other value goes to SwipeToDismissBoxKt.b
 * with an IntSize and a DraggableAnchorsConfig.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.foundation.gestures.DraggableAnchorsConfig;
import androidx.compose.material3.SwipeToDismissBoxKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;
import androidx.compose.ui.unit.IntSize;

public final class SelectionPredicateLambda implements c8.c_2 {
    public final int variant;
    public final Object target;
    public final boolean firstFlag;
    public final boolean secondFlag;

    /**
     * Both targets receive the booleans in the same order, firstFlag then secondFlag, so swapping
     * them at construction swaps them in the call.
     */
    public SelectionPredicateLambda(Object target, boolean firstFlag, boolean secondFlag, int variant) {
        this.variant = variant;
        this.target = target;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                return AndroidSelectionHandles_androidKt.d((OffsetProvider) this.target, this.firstFlag, this.secondFlag, (SemanticsPropertyReceiver) obj);
            default:
                return SwipeToDismissBoxKt.b((IntSize) this.target, this.firstFlag, this.secondFlag, (DraggableAnchorsConfig) obj);
        }
    }
}
