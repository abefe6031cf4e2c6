/*
 * Packs the arguments of one of seven composable calls into one object whose two-argument invoke
 * replays that call later, with the Composer and an Integer passed in. The variant field, set by
 * the constructor, picks the target in invoke. The three Object slots first, second and third hold
 * the arguments whose type differs per call, and each branch casts them back to the types it
 * expects. Two constructors take the variant as a parameter, so the caller must pair them
 * correctly: the ToggleableState one with 1 or 3, and the scope one with 2 or 4.
 */
package androidx.compose.foundation.contextmenu;

import androidx.compose.foundation.ScrollState;
import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.material.CheckboxColors;
import androidx.compose.material.CheckboxKt;
import androidx.compose.material.ExposedDropdownMenuBoxScope;
import androidx.compose.material3.IconButtonColors;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.state.ToggleableState;

import com.evviro.widgets.pack.ui.DefaultPreferenceBottomSheetKt;

public final class ContextMenuItemLambda implements c8.e_2 {
    /**
     * Selects the branch in invoke. Values 0, 5 and 6 are fixed by their own constructors. Any
     * value outside 0 to 5 falls to the default branch, which reads the slots as title, subtitle
     * and icon.
     */
    public final int variant;
    /**
     * The type of this slot depends on variant: a label, a ToggleableState, a scope,
     * IconButtonColors or a title. Because invoke casts it, a mismatch with variant fails with
     * ClassCastException when invoked, not when the object is built.
     */
    public final Object first;
    public final c8.a_2 action;
    public final Modifier modifier;
    public final boolean flag;
    public final Object second;
    public final Object third;
    /**
     * changed and defaultFlags are passed through unchanged to the target call in every branch,
     * next to the Integer given to invoke.
     */
    public final int changed;
    public final int defaultFlags;

    /**
     * Used for variants 1 and 3. second and third are stored as plain Objects because variant 1
     * reads second as MutableInteractionSource and third as CheckboxColors, while variant 3 reads
     * them the other way round.
     */
    public ContextMenuItemLambda(ToggleableState state, c8.a_2 action, Modifier modifier, boolean flag, Object second, Object third, int changed, int defaultFlags,
            int variant) {
        this.variant = variant;
        this.first = state;
        this.action = action;
        this.modifier = modifier;
        this.flag = flag;
        this.second = second;
        this.third = third;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Fixes variant 5. third must be a two-argument callable, since the IconButtonKt.d branch
     * casts it back to that interface as its content.
     */
    public ContextMenuItemLambda(c8.a_2 action, Modifier modifier, boolean flag, IconButtonColors colors, MutableInteractionSource interactionSource, c8.e_2 content, int changed, int defaultFlags) {
        this.variant = 5;
        this.action = action;
        this.modifier = modifier;
        this.flag = flag;
        this.first = colors;
        this.second = interactionSource;
        this.third = content;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Used for variants 2 and 4, which differ only in which ExposedDropdownMenuBoxScope type first
     * is cast to: the material one or the material3 one.
     */
    public ContextMenuItemLambda(Object scope, boolean flag, c8.a_2 action, Modifier modifier, ScrollState scrollState, c8.f_2 content, int changed, int defaultFlags, int variant) {
        this.variant = variant;
        this.first = scope;
        this.flag = flag;
        this.action = action;
        this.modifier = modifier;
        this.second = scrollState;
        this.third = content;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Fixes variant 6, which the default branch of invoke serves by calling
     * DefaultPreferenceBottomSheetKt.recomposePreferenceCard.
     */
    public ContextMenuItemLambda(String title, String subtitle, ImageVector icon, boolean flag, c8.a_2 action, Modifier modifier, int changed, int defaultFlags) {
        this.variant = 6;
        this.first = title;
        this.second = subtitle;
        this.third = icon;
        this.flag = flag;
        this.action = action;
        this.modifier = modifier;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    /**
     * Fixes variant 0; third is the one-argument callable handed to ContextMenuUi_androidKt.a.
     */
    public ContextMenuItemLambda(String label, boolean flag, ContextMenuColors colors, Modifier modifier, c8.f_2 content, c8.a_2 action, int changed, int defaultFlags) {
        this.variant = 0;
        this.first = label;
        this.flag = flag;
        this.second = colors;
        this.modifier = modifier;
        this.third = content;
        this.action = action;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    /**
     * obj must be the Composer and obj2 a non-null Integer, since a null obj2 throws
     * NullPointerException on unboxing. The target's result is returned as is.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                return ContextMenuUi_androidKt.a((String) this.first, this.flag, (ContextMenuColors) this.second, this.modifier, (c8.f_2) this.third, this.action, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 1:
                return CheckboxKt.c((ToggleableState) this.first, this.action, this.modifier, this.flag, (MutableInteractionSource) this.second, (CheckboxColors) this.third, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 2:
                return ExposedDropdownMenuBoxScope.a((ExposedDropdownMenuBoxScope) this.first, this.flag, this.action, this.modifier, (ScrollState) this.second, (c8.f_2) this.third, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 3:
                return androidx.compose.material3.CheckboxKt.b((ToggleableState) this.first, this.action, this.modifier, this.flag, (androidx.compose.material3.CheckboxColors) this.second, (MutableInteractionSource) this.third, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 4:
                return androidx.compose.material3.ExposedDropdownMenuBoxScope.a((androidx.compose.material3.ExposedDropdownMenuBoxScope) this.first, this.flag, this.action, this.modifier, (ScrollState) this.second, (c8.f_2) this.third, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            case 5:
                return IconButtonKt.d(this.action, this.modifier, this.flag, (IconButtonColors) this.first, (MutableInteractionSource) this.second, (c8.e_2) this.third, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
            default:
                return DefaultPreferenceBottomSheetKt.recomposePreferenceCard((String) this.first, (String) this.second, (ImageVector) this.third, this.flag, this.action, this.modifier, this.changed, this.defaultFlags, (Composer) obj, ((Integer) obj2).intValue());
        }
    }
}
