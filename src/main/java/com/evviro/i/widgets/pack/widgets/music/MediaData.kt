package com.evviro.i.widgets.pack.widgets.music

import android.graphics.Bitmap

/**
 * What the music widgets show of the active media session: the track, its art, and where playback
 * stands. Times are in milliseconds.
 */
data class MediaData(
    val title: String,
    val artist: String,
    val albumArt: Bitmap?,
    val duration: Long,
    val position: Long,
    val isPlaying: Boolean
)
