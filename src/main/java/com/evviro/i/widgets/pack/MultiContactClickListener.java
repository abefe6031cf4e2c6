/*
 * Binds clicks to a slot index, so one listener type serves every contact and image button of
 * MultiContactConfigActivity.
 */
package com.evviro.i.widgets.pack;

import android.view.View;

public final class MultiContactClickListener implements View.OnClickListener {
    public final MultiContactConfigActivity activity;
    public final int kind;
    /**
     * Forwarded unchanged: a listener built with index 2 always reports slot 2, whichever view it
     * is attached to.
     */
    public final int index;

    public MultiContactClickListener(MultiContactConfigActivity activity, int index, int i) {
        this.kind = i;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // kind 0 goes to the contact button handler, and any other value goes to the image button
        // handler.
        switch (this.kind) {
            case 0:
                MultiContactConfigActivity.onContactButtonClick(this.activity, this.index, view);
                return;
            default:
                MultiContactConfigActivity.onImageButtonClick(this.activity, this.index, view);
                return;
        }
    }
}
