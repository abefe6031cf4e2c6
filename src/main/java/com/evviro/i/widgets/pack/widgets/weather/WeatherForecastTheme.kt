package com.evviro.i.widgets.pack.widgets.weather

import android.content.Context
import androidx.core.content.edit

/**
 * The background theme of each forecast widget, chosen in WeatherWidgetConfigActivity: 1 is the
 * default background, 2 the weather background. A widget with no choice yet has theme 1.
 */
object WeatherForecastTheme {
    private const val PREFS_NAME = "WeatherForecastTheme"

    fun getTheme(context: Context, appWidgetId: Int): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("theme_$appWidgetId", 1)

    fun setTheme(context: Context, appWidgetId: Int, themeId: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putInt("theme_$appWidgetId", themeId)
        }
    }
}
