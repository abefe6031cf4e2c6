/*
 * Turns an OffsetProvider into a parameterless Boolean supplier. Variant 0 returns the b result of
 * the SelectionHandle helper and any other value returns the a result, each boxed with
 * Boolean.valueOf.
 */
package androidx.compose.foundation.text.selection;

public final class SelectionHandleVisibility implements c8.a_2 {
    public final int variant;
    public final OffsetProvider offsetProvider;

    public SelectionHandleVisibility(OffsetProvider offsetProvider, int variant) {
        this.variant = variant;
        this.offsetProvider = offsetProvider;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return Boolean.valueOf(AndroidSelectionHandles_androidKt$SelectionHandle$1$1.b(this.offsetProvider));
            default:
                return Boolean.valueOf(AndroidSelectionHandles_androidKt$SelectionHandle$1$1.a(this.offsetProvider));
        }
    }
}
