/*
 * Holds four untyped values and a kind so that either the main navigation bar or the donation
 * dialog can be called as one composable callback. invoke casts the values to that target's
 * parameter types and adds the Composer and the unboxed flags taken from p1 and p2.
 */
package com.evviro.i.widgets.pack;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import com.evviro.widgets.pack.ui.SettingsScreenKt;

import java.util.List;
import java.util.Map;

public final class DonationDialogContent implements c8.e_2 {
    public final Object onSelect;
    public final int kind;
    public final Object firstHandler;
    public final Object items;
    public final Object secondHandler;

    /**
     * Arguments bind in order to items, onSelect, firstHandler and secondHandler, with kind last.
     * Because the casts in invoke are the only type check, a wrong order fails at composition
     * time.
     */
    public DonationDialogContent(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.items = obj;
        this.onSelect = obj2;
        this.firstHandler = obj3;
        this.secondHandler = obj4;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0:
                // For kind 0 the last three slots must all be MutableState, whatever their field
                // names suggest.
                return MainActivityKt.invokeNavigationBar((List) this.items, (MutableState) this.onSelect, (MutableState) this.firstHandler, (MutableState) this.secondHandler, (Composer) p1, ((Integer) p2).intValue());
            default:
                return SettingsScreenKt.donationDialog((Map) this.items, (c8.c_2) this.onSelect, (c8.a_2) this.firstHandler, (c8.a_2) this.secondHandler, (Composer) p1, ((Integer) p2).intValue());
        }
    }
}
