/*
 * Packages a TextFieldSelectionManager as a parameterless action whose variant picks one of
 * thirteen functions. Variants 0 to 4 call the showSelectionToolbarViaTextToolbar helper, and 5
 * onward call TextFieldSelectionManager_androidKt. Each function receives only the manager, and
 * its result is returned as is.
 */
package androidx.compose.foundation.text.selection;

public final class ShowToolbarAction implements c8.a_2 {
    public final int variant;
    public final TextFieldSelectionManager manager;

    /**
     * variant is not range-checked here. The mapping to functions exists only in the switch in
     * invoke, so constructor callers and that switch must agree.
     */
    public ShowToolbarAction(TextFieldSelectionManager textFieldSelectionManager, int variant) {
        this.variant = variant;
        this.manager = textFieldSelectionManager;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return TextFieldSelectionManager$showSelectionToolbarViaTextToolbar$1.g(this.manager);
            case 1:
                return TextFieldSelectionManager$showSelectionToolbarViaTextToolbar$1.m(this.manager);
            case 2:
                return TextFieldSelectionManager$showSelectionToolbarViaTextToolbar$1.j(this.manager);
            case 3:
                return TextFieldSelectionManager$showSelectionToolbarViaTextToolbar$1.a(this.manager);
            case 4:
                return TextFieldSelectionManager$showSelectionToolbarViaTextToolbar$1.n(this.manager);
            case 5:
                return TextFieldSelectionManager_androidKt.e(this.manager);
            case 6:
                return TextFieldSelectionManager_androidKt.d(this.manager);
            case 7:
                return TextFieldSelectionManager_androidKt.g(this.manager);
            case 8:
                return TextFieldSelectionManager_androidKt.i(this.manager);
            case 9:
                return TextFieldSelectionManager_androidKt.k(this.manager);
            case 10:
                return TextFieldSelectionManager_androidKt.m(this.manager);
            case 11:
                return TextFieldSelectionManager_androidKt.c(this.manager);
            // Handles 12 and any value outside 0 to 11, so an out-of-range variant runs b rather
            // than throwing.
            default:
                return TextFieldSelectionManager_androidKt.b(this.manager);
        }
    }
}
