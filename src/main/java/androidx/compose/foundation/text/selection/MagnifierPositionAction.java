/*
 * Wraps a State and a variant so that a parameterless invoke forwards the State to one of two
 * magnifier-position functions. Variant 0 goes to the animatedSelectionMagnifier helper, and any
 * other value goes to the rememberAnimatedMagnifierPosition helper.
 */
package androidx.compose.foundation.text.selection;

import androidx.compose.runtime.State;

public final class MagnifierPositionAction implements c8.a_2 {
    public final int variant;
    public final State state;

    public MagnifierPositionAction(State state, int variant) {
        this.variant = variant;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return SelectionMagnifierKt$animatedSelectionMagnifier$1.a(this.state);
            default:
                return SelectionMagnifierKt$rememberAnimatedMagnifierPosition$1$1.a(this.state);
        }
    }
}
