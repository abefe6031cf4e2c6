/*
 * Captures a boolean and one target object so that a parameterless invoke can later call one of
 * eight handlers with them. variant chooses the handler: the general constructor takes it as an
 * argument, while the two-argument constructor fixes it at 7. Each branch casts target to the type
 * its handler needs, so variant and target must match or invoke throws ClassCastException.
 */
package androidx.compose.foundation.contextmenu;

import android.content.Context;

import androidx.compose.foundation.text.BasicTextFieldKt;
import androidx.compose.foundation.text.CoreTextFieldKt;
import androidx.compose.foundation.text.input.internal.LegacyPlatformTextInputServiceAdapter;
import androidx.compose.material.pullrefresh.PullRefreshIndicatorKt;
import androidx.compose.material.pullrefresh.PullRefreshState;
import androidx.compose.runtime.MutableState;

import com.evviro.i.widgets.pack.PhotoWidgetConfigActivity;
import com.evviro.widgets.pack.ui.FAQScreenKt;
import com.evviro.widgets.pack.ui.SettingsScreenKt;

import e.d_2;

import o7.z_2;

import r8.p0_2;

public final class DeferredEnableAction implements c8.a_2 {
    public final int variant;
    public final boolean flag;
    public final Object target;

    /**
     * Used for variants 0 to 6. The caller must give target the type the chosen branch expects,
     * for example a Context for 6 or a PullRefreshState for 3.
     */
    public DeferredEnableAction(int variant, boolean flag, Object target) {
        this.variant = variant;
        this.flag = flag;
        this.target = target;
    }

    /**
     * Fixes variant 7, the branch that is handled inline: it passes flag straight to setEnabled on
     * target.
     */
    public DeferredEnableAction(d_2 target, boolean flag) {
        this.variant = 7;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return ContextMenuUi_androidKt.f((c8.a_2) this.target, this.flag);
            case 1:
                return BasicTextFieldKt.k(this.flag, (p0_2) this.target);
            case 2:
                return CoreTextFieldKt.o(this.flag, (LegacyPlatformTextInputServiceAdapter) this.target);
            case 3:
                return PullRefreshIndicatorKt.a(this.flag, (PullRefreshState) this.target);
            case 4:
                return PhotoWidgetConfigActivity.onBlackAndWhiteChanged((PhotoWidgetConfigActivity) this.target, this.flag);
            case 5:
                return FAQScreenKt.setSheetVisible((MutableState) this.target, this.flag);
            case 6:
                return SettingsScreenKt.openNotificationSettings((Context) this.target, this.flag);
            // Any variant outside 0 to 6 lands here, so target must then be a d_2. setEnabled
            // returns nothing of use, and z_2.a is returned in its place.
            default:
                ((d_2) this.target).setEnabled(this.flag);
                return z_2.a;
        }
    }
}
