/*
 * Holds three actions and the caller's flags so a battery-optimization composable can be run as a
 * Function2 with a fresh Composer and changed value. Kind 0 uses the FAQ screen's version and any
 * other kind the settings screen's. Both are given the same arguments in the same order.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Composable content bound to three actions and the changed flags, shared by the FAQ and settings screens. */
public final class ScreenSectionContent implements Function2 {
    public final int             kind;
    public final Function0       headerContent;
    public final Function0       bodyContent;
    public final Function0       footerContent;
    /**
     * This is separate from the changed Integer passed to invoke. This stored value is forwarded
     * too, so the target receives both.
     */
    public final int             changedFlags;

    public ScreenSectionContent(Function0 headerContent, Function0 bodyContent,
                         Function0 footerContent, int changedFlags, int kind) {
        this.kind = kind;
        this.headerContent = headerContent; this.bodyContent = bodyContent;
        this.footerContent = footerContent; this.changedFlags = changedFlags;
    }

    @Override public Object invoke(Object composer, Object a1) {
        switch (kind) {
            case 0:  return FAQScreenKt.batteryOptimizationSheet(headerContent, bodyContent, footerContent,
                    changedFlags, (Composer) composer, (Integer) a1);
            default: return SettingsScreenKt.batteryOptimizationDialogItem(headerContent, bodyContent, footerContent,
                    changedFlags, (Composer) composer, (Integer) a1);
        }
    }
}
