/*
 * Edits one digital clock widget's settings in a bottom sheet and pushes them to the widget.
 * onCreate checks the id, sets RESULT_CANCELED, makes the window transparent and builds the sheet.
 * loadSettings merges the stored values with defaults from the widget's own DigitalBase class,
 * which is created by reflection from the provider name. Save reads the views back into a
 * WidgetSettings, and saveSettings writes the five id-suffixed keys. It then broadcasts an update
 * to the provider, sets RESULT_OK and closes. Any other way out goes through the dismiss listener,
 * which finishes with the cancelled result.
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.evviro.i.widgets.pack.widgets.digital.DigitalBase
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

/**
 * Configuration screen of the digital clocks, shown as a bottom sheet over a transparent window:
 * show the date, text colour, 12/24-hour format and how hours and minutes are separated. The
 * settings are kept per widget id in "DigitalWidgetPrefs", where DigitalBase reads them.
 */
class DigitalWidgetConfigActivity : ComponentActivity() {

    /** One widget's settings; the values are the ones DigitalBase understands. */
    data class WidgetSettings(
        val showDate: Boolean,
        val colorMode: String,
        val customColor: Int,
        val timeFormat: String,
        val timeStyle: String
    )

    /**
     * Log tag for errors during the update broadcast.
     */
    private val TAG = "DigitalWidgetConfig"

    /**
     * Every preference key is suffixed with this id, so each placed clock keeps its own settings.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Assigned only in showBottomSheet. onDestroy checks isInitialized because the invalid-id path
     * finishes before the sheet exists.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    companion object {
        /**
         * Opened in private mode, under the name that DigitalBase reads.
         */
        private const val PREFS_NAME = "DigitalWidgetPrefs"
        /**
         * In each pair the first value is stored and the second is the label shown on the button.
         */
        private val COLOR_MODES = listOf("default" to "Default", "white" to "White", "black" to "Black", "custom" to "Custom")
        private val TIME_FORMATS = listOf("system" to "System", "12h" to "12-hour", "24h" to "24-hour")
        /**
         * Each label shows how 12:30 would look in that style. For example, "none" shows "1230".
         */
        private val TIME_STYLES = listOf("colon" to "12:30", "newline" to "Two lines", "dot" to "12.30", "none" to "1230")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null extras also give INVALID_APPWIDGET_ID.
        appWidgetId = intent.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // This returns before setResult, so the activity's default cancelled result is what the
        // host sees.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Leaving without saving cancels the widget placement.
        setResult(RESULT_CANCELED)
        // The transparent window leaves only the sheet visible over the home screen.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        showBottomSheet()
    }

    override fun onDestroy() {
        // The sheet is closed with the activity so its window does not outlive it; the listener is
        // cleared first because the activity is already going away.
        if (::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.setOnDismissListener(null)
            bottomSheetDialog.dismiss()
        }
        super.onDestroy()
    }

    /**
     * The widget's clock class supplies the defaults for anything not stored yet, as DigitalBase
     * does when it draws.
     */
    private fun loadSettings(): WidgetSettings {
        // This is null when the host no longer has info for the id, and then the built-in
        // fallbacks below apply.
        val providerName = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className
        val clock = providerName?.let {
            // Needs a no-argument constructor. A missing class, a missing constructor or a
            // non-DigitalBase class all end as null through runCatching and as?.
            runCatching { Class.forName(it).getDeclaredConstructor().newInstance() as? DigitalBase }.getOrNull()
        }
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Strings are read with a null default so the chain runs stored value, then clock default,
        // then literal. With nothing stored and a clock whose defaultTimeStyle is "dot", the sheet
        // preselects "dot".
        return WidgetSettings(
            prefs.getBoolean("show_date_$appWidgetId", clock?.defaultShowDate ?: false),
            prefs.getString("color_mode_$appWidgetId", null) ?: clock?.defaultColorMode ?: "default",
            prefs.getInt("custom_color_$appWidgetId", clock?.defaultCustomColor ?: Color.BLACK),
            prefs.getString("clock_format_$appWidgetId", null) ?: clock?.defaultTimeFormat ?: "system",
            prefs.getString("time_style_$appWidgetId", null) ?: clock?.defaultTimeStyle ?: "colon"
        )
    }

    /**
     * Converts dp with the display density and truncates. For example, 16 dp at density 2.0 gives
     * 32 px.
     */
    private fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    private fun showBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)

        val textColor = ContextCompat.getColor(this, R.color.widget_text)
        val settings = loadSettings()

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(ContextCompat.getColor(this@DigitalWidgetConfigActivity, R.color.widget_background))
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        }

        // Makes a section heading in the sheet's text colour. The extra top padding separates the
        // sections.
        fun label(text: String, size: Float = 14f) = TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(textColor)
            setPadding(0, dpToPx(12), 0, dpToPx(4))
        }

        // Builds one row of radio buttons. Each button gets a generated id so the RadioGroup can
        // track which one is checked, and its tag holds the stored value. If selected matches no
        // tag, no button starts checked.
        fun options(choices: List<Pair<String, String>>, selected: String) = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            choices.forEach { (value, title) ->
                addView(RadioButton(this@DigitalWidgetConfigActivity).apply {
                    id = View.generateViewId()
                    tag = value
                    text = title
                    setTextColor(textColor)
                    buttonTintList = ContextCompat.getColorStateList(this@DigitalWidgetConfigActivity, R.color.widget_accent)
                })
            }
            (0 until childCount).map { getChildAt(it) as RadioButton }
                .firstOrNull { it.tag == selected }?.isChecked = true
        }

        // The bold title is the first view added to the sheet.
        val title = label("Clock Settings", 18f).apply { setTypeface(null, Typeface.BOLD) }
        val showDate = Switch(this).apply {
            text = "Show date"
            setTextColor(textColor)
            isChecked = settings.showDate
        }
        val colorGroup = options(COLOR_MODES, settings.colorMode)
        val customColor = EditText(this).apply {
            hint = "#RRGGBB"
            // Masking drops the alpha, so the field shows only RGB. For example, Color.BLACK
            // (0xFF000000) is shown as "#000000".
            setText(String.format("#%06X", settings.customColor and 0xFFFFFF))
            setTextColor(textColor)
        }
        val formatGroup = options(TIME_FORMATS, settings.timeFormat)
        val styleGroup = options(TIME_STYLES, settings.timeStyle)

        val btnSave = MaterialButton(this, null).apply {
            text = "SAVE"
            setTextColor(textColor)
            backgroundTintList = ContextCompat.getColorStateList(this@DigitalWidgetConfigActivity, R.color.widget_accent)
        }

        // The views appear on the sheet in the order of this list.
        listOf(
            title, showDate, label("Text colour"), colorGroup, customColor,
            label("Time format"), formatGroup, label("Time style"), styleGroup, btnSave
        ).forEach { container.addView(it) }

        // With nothing checked, checkedRadioButtonId is -1 and findViewById gives null, so the
        // previous value is kept.
        fun checked(group: RadioGroup, fallback: String) =
            group.findViewById<RadioButton>(group.checkedRadioButtonId)?.tag as? String ?: fallback

        // Color.parseColor takes forms such as #RRGGBB and #AARRGGBB. The fallback is
        // settings.customColor, which may itself be a clock default.
        btnSave.setOnClickListener {
            // An unreadable colour keeps the stored one.
            val color = runCatching { Color.parseColor(customColor.text.toString().trim()) }
                .getOrDefault(settings.customColor)
            saveSettings(
                WidgetSettings(
                    showDate.isChecked,
                    checked(colorGroup, settings.colorMode),
                    color,
                    checked(formatGroup, settings.timeFormat),
                    checked(styleGroup, settings.timeStyle)
                )
            )
        }

        // Any dismissal ends the activity; unless save has set RESULT_OK, the host cancels.
        bottomSheetDialog.setOnDismissListener { finish() }
        // The sheet's content is the single container that holds all the views.
        bottomSheetDialog.setContentView(container)
        bottomSheetDialog.show()
    }

    private fun saveSettings(settings: WidgetSettings) {
        // The KTX edit applies asynchronously, but the in-memory values change at once, so the
        // provider reads the new settings when it handles the broadcast.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean("show_date_$appWidgetId", settings.showDate)
            putString("color_mode_$appWidgetId", settings.colorMode)
            putInt("custom_color_$appWidgetId", settings.customColor)
            putString("clock_format_$appWidgetId", settings.timeFormat)
            putString("time_style_$appWidgetId", settings.timeStyle)
        }

        // The widget's own clock class redraws it with the new settings.
        try {
            // When the host has no info for the id, the settings are still saved and RESULT_OK is
            // still returned, but no redraw is sent.
            val provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider
            if (provider != null) {
                // The component is set explicitly, so only this clock's provider receives the
                // update, and only for this id.
                sendBroadcast(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating digital clock widget", e)
        }

        // Set before dismiss, because dismissing fires the listener that finishes the activity.
        // The host must see OK by then.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        bottomSheetDialog.dismiss()
        finish()
    }
}
