/*
 * Adapts a Compose call that takes a Composer and a changed-flags value into a Function2. It holds
 * the enabled flag, the content action and the caller's flags so the same call can be replayed.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Composable calls bound to a flag, an action and the changed flags. */
public final class ComposableInvoker implements Function2 {
    public final boolean             enabled;
    public final Function0           content;
    public final int                 flags;
    public final int                 kind;

    public ComposableInvoker(boolean isEnabled, Function0 content, int flags, int kind) {
        this.kind = kind; this.enabled = isEnabled; this.content = content; this.flags = flags;
    }

    @Override public Object invoke(Object composer, Object changed) {
        switch (kind) {
            case 0:  return WallpaperScreenKt.showScreenTitle(enabled, content, flags, (Composer) composer, (Integer) changed);
            // Every kind other than 0 ignores the changed argument passed to invoke and rebuilds
            // it from the stored flags. ORing with 1 turns flags 4 into 5 before
            // updateChangedFlags, and leaves flags 5 at 5.
            default:
                // Recomposes with the stored flags, forcing the "changed" bit.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                z6.b_2.D(enabled, content, (Composer) composer, updateChangedFlags);
                return Unit.INSTANCE;
        }
    }
}
