/*
 * Wraps a SelectionManager as a parameterless action whose variant picks one of ten targets.
 * Variants 0 and 1 call SelectionContainer helpers, 2 to 4 call static SelectionManager methods,
 * and 5 onward call SelectionManager_androidKt functions. The manager is the only argument each
 * target receives, and its result is returned directly.
 */
package androidx.compose.foundation.text.selection;

public final class SelectionManagerAction implements c8.a_2 {
    public final int variant;
    public final SelectionManager manager;

    public SelectionManagerAction(SelectionManager selectionManager, int variant) {
        this.variant = variant;
        this.manager = selectionManager;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return SelectionContainerKt$SelectionContainer$4$1$1.a(this.manager);
            case 1:
                return SelectionContainerKt$SelectionContainer$4$1$1.b(this.manager);
            case 2:
                return SelectionManager.f(this.manager);
            case 3:
                return SelectionManager.h(this.manager);
            case 4:
                return SelectionManager.a(this.manager);
            case 5:
                return SelectionManager_androidKt.g(this.manager);
            case 6:
                return SelectionManager_androidKt.e(this.manager);
            case 7:
                return SelectionManager_androidKt.h(this.manager);
            case 8:
                return SelectionManager_androidKt.c(this.manager);
            // Covers 9, every value above it, and negative values.
            default:
                return SelectionManager_androidKt.f(this.manager);
        }
    }
}
