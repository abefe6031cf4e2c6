/*
 * Adapts a callback that takes a Composer and an Integer of flags. kind chooses between the
 * animated scale box entry point and a path that calls a.a_2.r with the stored enabled and content
 * values.
 */
package com.evviro.i.widgets.pack;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

public final class ComposableInvoker implements c8.e_2 {
    public final int flags;
    public final int kind;
    public final c8.e_2 content;
    public final boolean enabled;

    public ComposableInvoker(boolean enabled, c8.e_2 content, int flags, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.content = content;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // kind 0 passes the caller's Integer in p2 through unchanged, while every other kind
        // ignores p2 and builds its flags from the stored value.
        switch (this.kind) {
            case 0:
                return MainActivityKt.invokeAnimatedScaleBox(this.enabled, this.content, this.flags, (Composer) p1, ((Integer) p2).intValue());
            default:
                // Restarts the composable with the recorded changed flags
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                // Bit 1 is set before the update, so stored flags of 0 become 1 and 4 become 5.
                // The result of updateChangedFlags is what reaches the callee.
                a.a_2.r(this.enabled, this.content, (Composer) p1, updatedFlags);
                return o7.z_2.a;
        }
    }
}
