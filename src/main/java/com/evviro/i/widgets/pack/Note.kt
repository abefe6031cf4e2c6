package com.evviro.i.widgets.pack

/**
 * One entry of a notes or reading-list widget as NotesWidgetConfigActivity edits it. Stored as a
 * JSON object {id, title, content, date} in the widget's notes_list_<id> array; date is M/d/yy.
 */
data class Note(val id: String, val title: String, val content: String, val date: String)
