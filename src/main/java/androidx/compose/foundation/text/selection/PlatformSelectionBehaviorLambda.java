/*
 * Casts its four untyped arguments in order to s7.h_2, Context, SelectedTextType and LocaleList,
 * then forwards them to PlatformSelectionBehaviors_androidKt.a and returns its result.
 */
package androidx.compose.foundation.text.selection;

import android.content.Context;

import androidx.compose.ui.text.intl.LocaleList;

public final class PlatformSelectionBehaviorLambda implements c8.g_2 {
    @Override
    public final Object invoke(Object p1, Object p2, Object p3, Object p4) {
        return PlatformSelectionBehaviors_androidKt.a((s7.h_2) p1, (Context) p2, (SelectedTextType) p3, (LocaleList) p4);
    }
}
