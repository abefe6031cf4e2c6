/*
 * Declares a Compose colour constant: fully opaque white, written as ARGB.
 */
package com.evviro.i.widgets.pack.theme

import androidx.compose.ui.graphics.Color

val NothingWhite = Color(0xFFFFFFFF)
