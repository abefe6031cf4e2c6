package com.evviro.i.widgets.pack.ui.components

import kotlinx.serialization.Serializable

/**
 * One app of the More Apps list. Every field has a default, so an entry that omits any key still
 * decodes.
 */
@Serializable
data class AppInfo(
    val name: String = "",
    val description: String = "",
    val packageName: String = "",
    val iconUrl: String = ""
)
