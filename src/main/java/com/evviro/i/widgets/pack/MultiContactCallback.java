/*
 * Delivers results to MultiContactConfigActivity through a single callback type, with kind
 * deciding how the payload is read.
 */
package com.evviro.i.widgets.pack;

import android.net.Uri;

public final class MultiContactCallback implements g.b_2 {
    public final MultiContactConfigActivity activity;
    public final int kind;

    public MultiContactCallback(MultiContactConfigActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void a(Object persistableData) {
        // kind 0 casts the payload to g.a_2 for the contact picker handler. Any other kind expects
        // a Uri for the image handler, so registering the wrong kind throws ClassCastException.
        switch (this.kind) {
            case 0:
                MultiContactConfigActivity.onContactPickerResult(this.activity, (g.a_2) persistableData);
                return;
            default:
                MultiContactConfigActivity.onImageSelected(this.activity, (Uri) persistableData);
                return;
        }
    }
}
