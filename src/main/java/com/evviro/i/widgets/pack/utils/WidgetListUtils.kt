package com.evviro.i.widgets.pack.utils

import org.json.JSONArray
import org.json.JSONException

/**
 * The item lists of the clipboard, reminders, to-do, notes and reading-list widgets are stored
 * as one preference string: a JSON array of strings, so that an item may hold any character,
 * "|" included. A list saved earlier, with its items joined by "|", is still read.
 */
object WidgetListUtils {

    fun joinItems(items: List<String>): String = JSONArray(items).toString()

    /** Reads a string that joinItems wrote. Any other string is an older list joined by "|". */
    fun splitItems(saved: String): List<String> {
        val items = try {
            JSONArray(saved).let { array -> List(array.length()) { array.getString(it) } }
        } catch (e: JSONException) {
            null
        }
        return if (items != null && joinItems(items) == saved) items else saved.split("|")
    }
}
