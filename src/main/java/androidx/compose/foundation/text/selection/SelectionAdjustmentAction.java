/*
 * Defers one call to SelectionAdjustmentKt.b until invoke. It holds everything that call needs:
 * the selectable info, the start handle position, the raw end handle offset, the previous raw
 * layout and the previous selection.
 */
package androidx.compose.foundation.text.selection;

public final class SelectionAdjustmentAction implements c8.a_2 {
    public final SelectableInfo selectableInfo;
    public final int startHandlePosition;
    public final int rawEndHandleOffset;
    public final SelectionLayout previousRawSelectionLayout;
    /**
     * Declared as Object, but it is filled only from the o7.g_2 constructor parameter and is
     * final. The cast back in invoke therefore always succeeds for instances built through this
     * constructor.
     */
    public final Object previousSelection;

    public SelectionAdjustmentAction(SelectableInfo selectableInfo, int startHandlePosition, int rawEndHandleOffset, SelectionLayout previousRawSelectionLayout, o7.g_2 previousSelection) {
        this.selectableInfo = selectableInfo;
        this.startHandlePosition = startHandlePosition;
        this.rawEndHandleOffset = rawEndHandleOffset;
        this.previousRawSelectionLayout = previousRawSelectionLayout;
        this.previousSelection = previousSelection;
    }

    @Override
    public final Object invoke() {
        return SelectionAdjustmentKt.b(this.selectableInfo, this.startHandlePosition, this.rawEndHandleOffset, this.previousRawSelectionLayout, (o7.g_2) this.previousSelection);
    }
}
