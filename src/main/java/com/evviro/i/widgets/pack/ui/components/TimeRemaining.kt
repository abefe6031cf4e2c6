package com.evviro.i.widgets.pack.ui.components

/**
 * Data class representing remaining time
 */
private data class TimeRemaining(
    val hours: Long = 0,
    val minutes: Long = 0,
    val seconds: Long = 0,
    val isExpired: Boolean = false
)
