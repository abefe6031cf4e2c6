/*
 * Lets the user edit the text of one placed WidgetText1 or WidgetText2 widget. onCreate reads the
 * widget id from the launching intent, asks AppWidgetManager which provider class owns it, and
 * preloads that provider's stored text into Compose state. The screen edits that state, and Save
 * hands it to the same provider's save and redraw helpers, then returns RESULT_OK carrying the id.
 * isWidgetText2 is settled in onCreate, before any Save click can reach saveConfiguration.
 */
package com.evviro.i.widgets.pack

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evviro.i.widgets.pack.widgets.personalise.WidgetText1
import com.evviro.i.widgets.pack.widgets.personalise.WidgetText2

/**
 * Sets the text of a WidgetText1 or WidgetText2 widget. Saving also marks the widget configured,
 * so its tap toggles the background from then on.
 */
class TextWidgetConfigActivity : ComponentActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID only when onCreate finishes early, and the screen is never shown
     * then, so saveConfiguration always works with a real id.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Any provider other than WidgetText2 is treated as WidgetText1, including an id with no
     * widget info, where the provider name is null.
     */
    private var isWidgetText2 = false
    /**
     * Compose state: each keystroke writes it, which recomposes the field and re-runs the Save
     * button's enabled check.
     */
    private var widgetText by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without saving tells the host the widget was not configured.
        setResult(RESULT_CANCELED)

        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // No id means there is nothing to configure, so the host receives the canceled result set
        // above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val providerName = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className
        isWidgetText2 = providerName == WidgetText2::class.java.name
        // Prefills the field with the text this provider already stores for the id.
        widgetText = if (isWidgetText2) {
            WidgetText2.getWidgetText(this, appWidgetId)
        } else {
            WidgetText1.getWidgetText(this, appWidgetId)
        }

        setContent {
            MaterialTheme {
                ConfigurationScreen()
            }
        }
    }

    /**
     * Saves before redrawing so that updateAppWidget draws the new text. The OK result carries the
     * same id, as the widget configuration contract expects.
     */
    private fun saveConfiguration() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        if (isWidgetText2) {
            WidgetText2.saveWidgetText(this, appWidgetId, widgetText)
            WidgetText2.updateAppWidget(this, appWidgetManager, appWidgetId)
        } else {
            WidgetText1.saveWidgetText(this, appWidgetId, widgetText)
            WidgetText1.updateAppWidget(this, appWidgetManager, appWidgetId)
        }
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    @Composable
    fun ConfigurationScreen() {
        Scaffold(topBar = { TopAppBar(title = { Text("Widget Text") }) }) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                OutlinedTextField(
                    value = widgetText,
                    onValueChange = { widgetText = it },
                    label = { Text("Text") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Blank input such as "   " disables Save, so this screen never stores
                // whitespace-only text.
                Button(
                    onClick = { saveConfiguration() },
                    enabled = widgetText.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Save")
                }
            }
        }
    }
}
