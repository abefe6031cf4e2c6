/*
 * Runs the birth-date setup for one AgeCounter widget. onCreate reads the widget id from the
 * launch intent and shows a Compose date picker. The Save button passes the chosen UTC
 * milliseconds to saveBirthDate, which stores the date, redraws that widget and returns RESULT_OK.
 * If onCreate finds no usable id, it finishes before any UI is shown.
 */
package com.evviro.i.widgets.pack.widgets.personalise

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Picks the birth date of an AgeCounter widget. The picker works in UTC midnights; the widget
 * counts whole days from that moment.
 */
class AgeCounterConfig : ComponentActivity() {
    /**
     * Set once in onCreate. saveBirthDate uses it to decide which widget to store and redraw.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without saving tells the host the widget was not configured.
        setResult(RESULT_CANCELED)

        // A null intent, missing extras or a missing key all give INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // With no id there is nothing to save to, so the activity closes and the cancel result
        // stands.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContent {
            MaterialTheme {
                ConfigurationScreen()
            }
        }
    }

    /**
     * Order: store the date, redraw, then replace the cancel result with RESULT_OK. The result
     * must carry EXTRA_APPWIDGET_ID, which is how the host learns the widget was set up.
     */
    private fun saveBirthDate(birthDateMillis: Long) {
        AgeCounter.saveBirthDate(this, appWidgetId, birthDateMillis)
        AgeCounter.updateAppWidget(this, AppWidgetManager.getInstance(this), appWidgetId)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    @Composable
    fun ConfigurationScreen() {
        // Only dates up to today can be picked.
        val state = rememberDatePickerState(selectableDates = object : SelectableDates {
            // The value passed in is the UTC midnight that starts each day. A day can be picked
            // once that midnight has passed: today qualifies because its midnight is before now,
            // tomorrow does not.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= System.currentTimeMillis()
        })
        Scaffold(topBar = { TopAppBar(title = { Text("Birth Date") }) }) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                DatePicker(state = state, modifier = Modifier.fillMaxWidth())
                // The button stays disabled until a date is picked. The let in onClick covers the
                // null case again.
                Button(
                    onClick = { state.selectedDateMillis?.let { saveBirthDate(it) } },
                    enabled = state.selectedDateMillis != null,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Save")
                }
            }
        }
    }
}
