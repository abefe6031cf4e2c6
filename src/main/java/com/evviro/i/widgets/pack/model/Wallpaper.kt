package com.evviro.i.widgets.pack.model

/**
 * One wallpaper of the wallpapers JSON. collections holds the collection names, comma-separated.
 */
data class Wallpaper(
    val name: String,
    val author: String,
    val url: String,
    val thumbnail: String,
    val collections: String,
    val downloadable: Boolean,
    val size: Long,
    val dimensions: String,
    val copyright: String
) {
    val collectionsList: List<String>
        get() = collections.split(",").map { it.trim() }.filter { it.isNotEmpty() }
}
