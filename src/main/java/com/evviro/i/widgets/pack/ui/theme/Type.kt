package com.evviro.i.widgets.pack.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.evviro.i.widgets.pack.R

/** The bold face the widgets draw with (assets font/mainb.otf). */
val MainBFont = FontFamily(Font(R.font.mainb))

/** The face of assets font/nothing.ttf. */
val NothingFont = FontFamily(Font(R.font.nothing))
