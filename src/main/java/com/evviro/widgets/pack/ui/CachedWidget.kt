package com.evviro.widgets.pack.ui

/**
 * A catalogue widget as the search sheet keeps it. A widget listed in two categories gives two
 * entries, so uniqueId combines the id with the category.
 */
data class CachedWidget(
    val id: String,
    val name: String,
    val size: String,
    val imageResId: Int,
    val category: String,
    val supportsRatioOptions: Boolean
) {
    val uniqueId: String
        get() = "$category/$id"
}
