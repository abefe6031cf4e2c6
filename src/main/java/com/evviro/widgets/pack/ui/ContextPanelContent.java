/*
 * Wraps two FAQ screen sections as Function3 values. Two constructors take the same parameter
 * types in a different order, and each fixes kind 0 or 1, so argument order at the call site
 * decides which section is built. invoke passes the stored context, launcher, both flags and
 * expanded state ahead of the scope, Composer and changed flags.
 */
package com.evviro.widgets.pack.ui;

import android.content.Context;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function3;

/** Column/LazyItem content of the FAQ screen, bound to context, launcher, flags and expanded state. */
public final class ContextPanelContent implements Function3 {
    /**
     * Set by whichever constructor is used. Kind 0 expects a ColumnScope receiver, and kind 1 a
     * LazyItemScope.
     */
    public final int           kind;
    public final Context       context;
    public final e.h_2 launcher;
    public final boolean enabledA;
    public final boolean enabledB;
    public final MutableState expandedState;

    /**
     * Starting the arguments with the Context selects this overload and kind 0, whose invoke casts
     * the receiver to ColumnScope.
     */
    public ContextPanelContent(Context context, e.h_2 launcher, boolean isNeedHelp,
                        boolean isBatteryOptimization, MutableState needHelpExpanded) {
        kind = 0; this.context = context; this.launcher = launcher;
        this.enabledA = isNeedHelp; this.enabledB = isBatteryOptimization; this.expandedState = needHelpExpanded;
    }

    /**
     * Starting the arguments with a boolean selects this overload and kind 1. Both constructors
     * fill the same five fields, only in a different parameter order.
     */
    public ContextPanelContent(boolean isNeedHelp, Context context, e.h_2 launcher,
                        boolean isBatteryOptimization, MutableState batteryOptimizationExpanded) {
        kind = 1; this.enabledA = isNeedHelp; this.context = context; this.launcher = launcher;
        this.enabledB = isBatteryOptimization; this.expandedState = batteryOptimizationExpanded;
    }

    @Override public Object invoke(Object receiver, Object a1, Object a2) {
        switch (kind) {
            case 0: return FAQScreenKt.faqSheetContent(context, launcher, enabledA, enabledB, expandedState,
                    (ColumnScope) receiver, (Composer) a1, (Integer) a2);
            // Here enabledA comes first and context second, matching this target's parameter order
            // rather than kind 0's.
            default: return FAQScreenKt.permissionSectionItem(enabledA, context, launcher, enabledB, expandedState,
                    (LazyItemScope) receiver, (Composer) a1, (Integer) a2);
        }
    }
}
