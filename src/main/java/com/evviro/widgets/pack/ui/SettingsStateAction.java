/*
 * Exposes four settings-screen handlers as no-argument actions over the same pair of
 * MutableStates, chosen by kind. Any kind from 3 upward, or a negative kind, runs
 * updateDialogStates.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

/** No-argument settings actions bound to two MutableStates. */
public final class SettingsStateAction implements Function0 {
    public final int kind;
    public final MutableState stateA;
    public final MutableState stateB;

    /**
     * Each target receives the states in construction order, the first as stateA and the second as
     * stateB. Swapping them at a call site swaps their roles in every handler.
     */
    public SettingsStateAction(MutableState hiddenDialogExpanded, MutableState showDialog, int kind) {
        this.kind = kind; this.stateA = hiddenDialogExpanded; this.stateB = showDialog;
    }

    @Override public Object invoke() {
        switch (kind) {
            case 0: return SettingsScreenKt.stateClickAction(stateA, stateB);
            case 1: return SettingsScreenKt.resetDialogStates(stateA, stateB);
            case 2: return SettingsScreenKt.onSettingsAction(stateA, stateB);
            default: return SettingsScreenKt.updateDialogStates(stateA, stateB);
        }
    }
}
