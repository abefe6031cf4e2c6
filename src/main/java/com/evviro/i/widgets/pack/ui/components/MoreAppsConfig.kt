/*
 * Serializable More Apps settings; every field has a default, so absent JSON keys use it.
 */
package com.evviro.i.widgets.pack.ui.components

import kotlinx.serialization.Serializable

@Serializable
data class MoreAppsConfig(
    val isEnabled: Boolean = true,
    val title: String = "More Apps",
    val subtitle: String = "Discover more apps by Sample Studio",
    val apps: List<AppInfo> = emptyList()
)
