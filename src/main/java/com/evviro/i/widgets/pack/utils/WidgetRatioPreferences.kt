package com.evviro.i.widgets.pack.utils

import android.content.Context

/**
 * Per-widget "fixed aspect ratio" flags, read by WidgetRatioUtils.applyUserPreference.
 *
 * The choice made before a pin request is kept as pending until the new widget's first onUpdate
 * (or the pinned-widget receiver) assigns it to the widget id.
 */
object WidgetRatioPreferences {

    private const val PREFS_NAME = "WidgetRatioPrefs"
    private const val KEY_PENDING = "pending_fixed_ratio"
    private const val KEY_DEFAULT = "default_fixed_ratio"
    private const val KEY_FIXED_PREFIX = "fixed_ratio_"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setPendingRatio(context: Context, useFixedRatio: Boolean) {
        prefs(context).edit().putBoolean(KEY_PENDING, useFixedRatio).apply()
    }

    /** Gives a pending choice to the ids that have none yet, then clears it. */
    fun applyPendingToWidgets(context: Context, appWidgetIds: IntArray) {
        val prefs = prefs(context)
        if (!prefs.contains(KEY_PENDING)) return
        val pending = prefs.getBoolean(KEY_PENDING, false)
        val newIds = appWidgetIds.filter { !prefs.contains(KEY_FIXED_PREFIX + it) }
        if (newIds.isEmpty()) return
        val editor = prefs.edit()
        newIds.forEach { editor.putBoolean(KEY_FIXED_PREFIX + it, pending) }
        editor.remove(KEY_PENDING).apply()
    }

    fun setFixedRatio(context: Context, appWidgetId: Int, useFixedRatio: Boolean) {
        prefs(context).edit().putBoolean(KEY_FIXED_PREFIX + appWidgetId, useFixedRatio)
            .remove(KEY_PENDING).apply()
    }

    fun isFixedRatio(context: Context, appWidgetId: Int): Boolean =
        prefs(context).getBoolean(KEY_FIXED_PREFIX + appWidgetId, false)

    /** The user's default choice; null means the ratio sheet asks each time. */
    fun getDefaultFixedRatio(context: Context): Boolean? {
        val prefs = prefs(context)
        return if (prefs.contains(KEY_DEFAULT)) prefs.getBoolean(KEY_DEFAULT, false) else null
    }

    fun setDefaultFixedRatio(context: Context, useFixedRatio: Boolean?) {
        val editor = prefs(context).edit()
        if (useFixedRatio == null) editor.remove(KEY_DEFAULT) else editor.putBoolean(KEY_DEFAULT, useFixedRatio)
        editor.apply()
    }

    fun removeRatios(context: Context, appWidgetIds: IntArray) {
        val editor = prefs(context).edit()
        appWidgetIds.forEach { editor.remove(KEY_FIXED_PREFIX + it) }
        editor.apply()
    }

    fun removeWidgetRatios(context: Context, appWidgetIds: IntArray, prefsName: String) =
        removeRatios(context, appWidgetIds)

    fun clearForWidgets(context: Context, appWidgetIds: IntArray) = removeRatios(context, appWidgetIds)
    fun clearWidgets(context: Context, appWidgetIds: IntArray) = removeRatios(context, appWidgetIds)
    fun deleteIds(context: Context, appWidgetIds: IntArray) = removeRatios(context, appWidgetIds)
    fun removeWidgetPreferences(context: Context, appWidgetIds: IntArray) = removeRatios(context, appWidgetIds)
    fun removeWidgetPrefs(context: Context, appWidgetIds: IntArray) = removeRatios(context, appWidgetIds)
    fun removeWidgets(context: Context, appWidgetIds: IntArray) = removeRatios(context, appWidgetIds)
}
