/*
 * Binds a receiver and a callback into a no-argument action whose target depends on the kind. Both
 * fields have loose types, so the casts in invoke define the contract. Kinds 0 and 1 need a
 * RatingPromptManager with a Function0; every other kind needs a CoroutineScope with a Function1.
 */
package com.evviro.widgets.pack.ui;

import com.evviro.i.widgets.pack.utils.RatingPromptManager;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** No-argument actions bound to a receiver and a callback; the receiver's type depends on the kind. */
public final class RatingPromptAction implements Function0 {
    public final int                 kind;
    public final Object              receiver;
    public final Function            callback;

    public RatingPromptAction(Object handler, Function action, int kind) {
        this.kind = kind; this.receiver = handler; this.callback = action;
    }

    /**
     * The constructor checks nothing, so a mismatched receiver or callback shows up as a
     * ClassCastException only when the action runs.
     */
    @Override public Object invoke() {
        switch (kind) {
            case 0: return RatingBottomSheetKt.ratingPromptDialog((RatingPromptManager) receiver, (Function0) callback);
            case 1: return RatingBottomSheetKt.ratingPromptSheet((RatingPromptManager) receiver, (Function0) callback);
            default: return WallpaperScreenKt.launchRetry((kotlinx.coroutines.CoroutineScope) receiver, (Function1) callback);
        }
    }
}
