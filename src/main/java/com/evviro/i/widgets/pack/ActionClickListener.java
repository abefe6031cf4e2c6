/*
 * Routes a View click to one of several static handlers in config screens and adapters, chosen by
 * an integer kind set at construction. The constructor stores two untyped slots, target and
 * argument. onClick casts them to the types the chosen handler expects and passes them on with the
 * clicked view.
 */
package com.evviro.i.widgets.pack;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;

import com.evviro.i.widgets.pack.adapters.CustomQuoteAdapter;
import com.evviro.i.widgets.pack.model.CustomQuote;
import com.evviro.i.widgets.pack.widgets.music.MusicConfig;
import com.evviro.i.widgets.pack.widgets.notes.NoteActionListener;
import com.evviro.i.widgets.pack.widgets.notes.NotesConfig;
import com.evviro.i.widgets.pack.widgets.notes.NotesWidget3ConfigActivity;
import com.evviro.i.widgets.pack.widgets.notes.RemindersConfig;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final Object argument;
    /**
     * Selects the handler: 0 to 6 each map to one handler, and any other value, negative ones
     * included, falls to the default branch.
     */
    public final int kind;

    public ActionClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void onClick(View view) {
        // The casts are the only type check, so a mismatched target or argument throws
        // ClassCastException when the view is clicked, not when the listener is built.
        switch (this.kind) {
            case 0:
                TextWidgetConfigActivity.onSaveClick((TextWidgetConfigActivity) this.target, (AppWidgetManager) this.argument, view);
                return;
            case 1:
                CustomQuoteAdapter.QuoteViewHolder.onQuoteClick((c8.c_2) this.target, (CustomQuote) this.argument, view);
                return;
            case 2:
                MusicConfig.MusicPlayerAdapter.onItemClicked((MusicConfig.MusicPlayerAdapter) this.target, (MusicConfig.MusicPlayer) this.argument, view);
                return;
            case 3:
                NotesConfig.onDeleteItemClick((NotesConfig) this.target, (View) this.argument, view);
                return;
            case 4:
                NotesWidget3ConfigActivity.onRemoveItemClick((NotesWidget3ConfigActivity) this.target, (View) this.argument, view);
                return;
            case 5:
                // Here the slots are reversed: target holds the ImageView and argument the
                // RemindersConfig, so a listener for this kind must be built in that order.
                RemindersConfig.toggleCheckbox((ImageView) this.target, (RemindersConfig) this.argument, view);
                return;
            case 6:
                RemindersConfig.removeItemView((RemindersConfig) this.target, (View) this.argument, view);
                return;
            default:
                // The NoteActionListener in argument handles the click first, and a(1) is called
                // on the target only after it returns, so an exception in the listener skips that
                // call.
                q6.h_2 callback = (q6.j_2) this.target;
                NoteActionListener listener = (NoteActionListener) this.argument;
                listener.onClick(view);
                callback.a(1);
                return;
        }
    }
}
