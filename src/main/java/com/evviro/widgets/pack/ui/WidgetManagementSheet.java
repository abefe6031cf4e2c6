/*
 * Represents two ColumnScope bodies of the widget management sheet using one set of loosely typed
 * fields whose contents depend on the constructor. Kind 0 stores a coroutine scope, a Context and
 * a MutableState. Kind 1 stores a widget instance, a launch action and a size. invoke casts each
 * field back to the type its kind stored before calling the matching target.
 */
package com.evviro.widgets.pack.ui;

import android.content.Context;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import com.evviro.i.widgets.pack.utils.WidgetRefreshUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

/** ColumnScope content of the widget management sheet. */
public final class WidgetManagementSheet implements Function3 {
    public final int     kind;
    /**
     * Holds a CoroutineScope for kind 0 and a WidgetInstance for kind 1.
     */
    public final Object  target;
    /**
     * Despite the name, this holds a Context for kind 0 and a Function0 for kind 1.
     */
    public final Object  callback;
    /**
     * Holds a MutableState for kind 0 and a boxed Integer size for kind 1.
     */
    public final Object  state;
    /**
     * Set from widgetId by both constructors.
     */
    public final long    primaryId;
    /**
     * Holds appWidgetId for kind 0 and currentWidgetId for kind 1.
     */
    public final long    secondaryId;

    public WidgetManagementSheet(long widgetId, kotlinx.coroutines.CoroutineScope scope, Context context, long appWidgetId, MutableState showSwitchSheet) {
        kind = 0; this.primaryId = widgetId; this.target = scope; this.callback = context; this.secondaryId = appWidgetId; this.state = showSwitchSheet;
    }

    public WidgetManagementSheet(WidgetRefreshUtils.WidgetInstance widget, Function0 launch, long widgetId, Integer size, long currentWidgetId) {
        kind = 1; this.target = widget; this.callback = launch; this.primaryId = widgetId; this.state = size; this.secondaryId = currentWidgetId;
    }

    @Override public Object invoke(Object receiver, Object a1, Object a2) {
        switch (kind) {
            case 0:
                return WidgetManagementBottomSheetKt.managementSheetContent(primaryId, (kotlinx.coroutines.CoroutineScope) target, (Context) callback, secondaryId, (MutableState) state, (ColumnScope) receiver, (Composer) a1, (Integer) a2);
            default:
                return WidgetManagementBottomSheetKt.managementSheetAlt((WidgetRefreshUtils.WidgetInstance) target, (Function0) callback, primaryId, (Integer) state, secondaryId, (ColumnScope) receiver, (Composer) a1, (Integer) a2);
        }
    }
}
