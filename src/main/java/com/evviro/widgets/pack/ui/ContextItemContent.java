/*
 * Lets lazy-list items that need an Android Context be passed around as Function3 values. The
 * context is stored at construction and placed before the receiver, Composer and changed flags on
 * each call. The kind picks one FAQ item body or one of three settings item bodies.
 */
package com.evviro.widgets.pack.ui;

import android.content.Context;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

/** LazyItemScope content bound to a context. */
public final class ContextItemContent implements Function3 {
    /**
     * Kinds 0 to 2 are explicit; any other value runs settingsItem.
     */
    public final int       kind;
    public final Context context;

    public ContextItemContent(Context context, int kind) { this.kind = kind; this.context = context; }

    @Override public Object invoke(Object receiver, Object a1, Object a2) {
        switch (kind) {
            case 0:  return FAQScreenKt.needHelpSection(context, (LazyItemScope) receiver, (Composer) a1, (Integer) a2);
            case 1:  return SettingsScreenKt.settingsScreenItem(context, (LazyItemScope) receiver, (Composer) a1, (Integer) a2);
            case 2:  return SettingsScreenKt.contextItemContent(context, (LazyItemScope) receiver, (Composer) a1, (Integer) a2);
            default: return SettingsScreenKt.settingsItem(context, (LazyItemScope) receiver, (Composer) a1, (Integer) a2);
        }
    }
}
