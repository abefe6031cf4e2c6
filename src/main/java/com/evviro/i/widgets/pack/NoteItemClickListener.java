/*
 * Ties a click to the Note captured at construction and lets NotesWidgetConfigActivity edit or
 * delete it, depending on kind.
 */
package com.evviro.i.widgets.pack;

import android.view.View;

public final class NoteItemClickListener implements View.OnClickListener {
    public final NotesWidgetConfigActivity activity;
    /**
     * Final, so the handler always receives the note given at construction, even if that note's
     * list changes later.
     */
    public final Note note;
    public final int kind;

    public NoteItemClickListener(NotesWidgetConfigActivity activity, Note note, int i) {
        this.kind = i;
        this.activity = activity;
        this.note = note;
    }

    @Override
    public final void onClick(View view) {
        // kind 0 edits the note, and any other value deletes it.
        switch (this.kind) {
            case 0:
                NotesWidgetConfigActivity.editNoteClick(this.activity, this.note, view);
                return;
            default:
                NotesWidgetConfigActivity.onDeleteNoteClick(this.activity, this.note, view);
                return;
        }
    }
}
