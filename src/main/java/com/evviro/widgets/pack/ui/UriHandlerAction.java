/*
 * Binds a UriHandler into a no-argument action. Kind 0 forwards it to the FAQ screen's handler and
 * any other kind to the settings screen's; the result is whatever that handler returns.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.ui.platform.UriHandler;

import kotlin.jvm.functions.Function0;

/** No-argument actions bound to a UriHandler. */
public final class UriHandlerAction implements Function0 {
    public final int        kind;
    public final UriHandler uriHandler;

    public UriHandlerAction(UriHandler uriHandler, int kind) { this.kind = kind; this.uriHandler = uriHandler; }

    @Override public Object invoke() {
        switch (kind) {
            case 0:  return FAQScreenKt.openBatteryHelpUri(uriHandler);
            default: return SettingsScreenKt.batteryOptimizationAction(uriHandler);
        }
    }
}
