/*
 * Shows a number dialog prefilled with the stored daily step target, or the default when none is
 * stored. A positive entry is saved to the pedometer preferences and then redraws every placed
 * pedometer widget. Any dismissal, whether by saving or by cancelling, finishes the activity.
 */
package com.evviro.i.widgets.pack

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import com.evviro.i.widgets.pack.widgets.health.BasePedometerWidget
import com.evviro.i.widgets.pack.widgets.health.Pedometer1
import com.evviro.i.widgets.pack.widgets.health.Pedometer2
import com.evviro.i.widgets.pack.widgets.health.Pedometer3
import com.evviro.i.widgets.pack.widgets.health.Pedometer4

/**
 * Sets the daily step target that every pedometer widget measures its progress against, then
 * redraws them.
 */
class PedometerConfigActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same preferences file and key that BasePedometerWidget reads the target from.
        val prefs = getSharedPreferences(BasePedometerWidget.PREFS_NAME, MODE_PRIVATE)
        val input = EditText(this).apply {
            // Number input offers digits only. toIntOrNull still rejects entries too large for an
            // Int, such as 99999999999, which leaves the target unchanged.
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(prefs.getInt(BasePedometerWidget.DAILY_TARGET_KEY, BasePedometerWidget.DEFAULT_DAILY_TARGET).toString())
        }
        AlertDialog.Builder(this)
            .setTitle("Daily step target")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                // An empty or zero entry keeps the current target.
                input.text.toString().toIntOrNull()?.takeIf { it > 0 }?.let { target ->
                    prefs.edit().putInt(BasePedometerWidget.DAILY_TARGET_KEY, target).apply()
                    // Runs only after a valid target has been stored.
                    updatePedometerWidgets()
                }
            }
            .setNegativeButton("Cancel", null)
            .setOnDismissListener { finish() }
            .show()
    }

    private fun updatePedometerWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // All four pedometer providers measure against this same single target.
        listOf(Pedometer1::class.java, Pedometer2::class.java, Pedometer3::class.java, Pedometer4::class.java).forEach { provider ->
            val ids = AppWidgetHelper.getAppWidgetIds(this, appWidgetManager, provider)
            // Providers with no placed widgets get no broadcast.
            if (ids.isNotEmpty()) {
                AppWidgetHelper.sendUpdateIntent(this, provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
        }
    }
}
