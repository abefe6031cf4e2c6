/*
 * Sends clicks on NotesWidgetConfigActivity's buttons to its add-note or save handler, chosen by
 * kind.
 */
package com.evviro.i.widgets.pack;

import android.view.View;

public final class NotesWidgetClickListener implements View.OnClickListener {
    public final NotesWidgetConfigActivity activity;
    public final int kind;

    public NotesWidgetClickListener(NotesWidgetConfigActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        NotesWidgetConfigActivity activity = this.activity;
        // kind 0 adds a note, and every other value saves, so a listener built with an unexpected
        // kind triggers a save.
        switch (i) {
            case 0:
                NotesWidgetConfigActivity.onAddNoteClick(activity, view);
                return;
            default:
                NotesWidgetConfigActivity.onSaveClick(activity, view);
                return;
        }
    }
}
