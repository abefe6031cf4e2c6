/*
 * Shows a bottom sheet where the user picks Monday or Sunday as the first day of the week for one
 * widget. It stores that choice per widget in private SharedPreferences, under a key built from a
 * fixed prefix and the widget id. The activity starts with a cancelled result and only returns
 * RESULT_OK after Save, so the host keeps a new widget only when the user confirms. After saving
 * it sends an update broadcast to every instance of the matching provider class. Providers read
 * the choice back through getFirstDayOfWeek, which shares the key and default with this screen.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.evviro.i.widgets.pack.R

class CalendarConfig : ComponentActivity() {

    private val TAG = "CalendarConfigActivity"

    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no widget id, which makes onCreate
     * end the activity.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Created in showBottomSheet; onDestroy checks isInitialized because onCreate can finish
     * before the sheet is built.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioSunday: RadioButton
    private lateinit var radioMonday: RadioButton
    private lateinit var btnSave: MaterialButton
    private lateinit var btnClose: ImageButton

    companion object {
        private const val PREFS_NAME = "CalendarPrefs"
        private const val FIRST_DAY_KEY = "FirstDayOfWeek"
        /**
         * Stored values of the choice: 0 for Sunday, 1 for Monday; Monday is the default when
         * nothing is stored.
         */
        const val FIRST_DAY_SUNDAY = 0
        const val FIRST_DAY_MONDAY = 1

        /**
         * Builds the per-widget key as prefix, underscore, id, so widget 42 reads
         * "FirstDayOfWeek_42"; an unset key returns 1 (Monday).
         */
        fun getFirstDayOfWeek(context: Context, widgetId: Int): Int {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getInt(FIRST_DAY_KEY + "_" + widgetId, FIRST_DAY_MONDAY)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the widget ID from the intent
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If invalid widget ID, finish the activity
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Leaves before any UI is built, so the bottom sheet and its fields stay
            // uninitialised.
            finish()
            return
        }

        // Set result as canceled initially
        setResult(RESULT_CANCELED)

        // Prepare the activity window
        window.setBackgroundDrawableResource(android.R.color.transparent)

        // Show the bottom sheet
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
     * Converts density-independent pixels to pixels and truncates: at density 2.0, 16 dp gives 32
     * px, and at 1.5, 3 dp gives 4 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Builds the whole sheet in code: a header with a centred title and a close button at the end,
     * the two radio choices, then a full-width Save button. It preselects the stored value and
     * wires the close, save and dismiss listeners before showing.
     */
    private fun showBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)

        // Get theme colors
        val backgroundColor = ContextCompat.getColor(this, R.color.widget_background)
        val textColor = ContextCompat.getColor(this, R.color.widget_text)
        val accentColor = ContextCompat.getColor(this, R.color.widget_accent)

        // Create main container
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(backgroundColor)
        }

        // Create header layout
        val header = RelativeLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(12))
        }

        // Create title
        val txtTitle = TextView(this).apply {
            id = View.generateViewId()
            text = "First Day of Week"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(textColor)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }

        // Create close button
        btnClose = ImageButton(this).apply {
            // A fixed 24 dp square kept at the header's end edge and vertically centred beside the
            // title.
            layoutParams = RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setColorFilter(textColor)
            // Removing the default button background leaves only the tinted icon visible.
            background = null
            contentDescription = "Close"
            setPadding(0, 0, 0, 0)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        header.addView(txtTitle)
        header.addView(btnClose)

        // Create radio group
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(16), 0, dpToPx(16), 0)
        }

        // Both radio buttons are direct children of this group, so checking one unchecks the
        // other.
        radioGroup = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Create radio buttons
        radioMonday = RadioButton(this).apply {
            text = "Monday"
            textSize = 16f
            setTextColor(textColor)
            buttonTintList = ContextCompat.getColorStateList(this@CalendarConfig, R.color.widget_accent)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Each option row is at least 48 dp tall so it stays easy to tap.
            minHeight = dpToPx(48)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        radioSunday = RadioButton(this).apply {
            text = "Sunday"
            textSize = 16f
            setTextColor(textColor)
            buttonTintList = ContextCompat.getColorStateList(this@CalendarConfig, R.color.widget_accent)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            minHeight = dpToPx(48)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        radioGroup.addView(radioMonday)
        radioGroup.addView(radioSunday)
        contentLayout.addView(radioGroup)

        // Create save button
        btnSave = MaterialButton(this, null).apply {
            text = "SAVE"
            isAllCaps = true
            textSize = 14f
            setTextColor(textColor)
            // The accent color tints the button's background.
            backgroundTintList = ContextCompat.getColorStateList(this@CalendarConfig, R.color.widget_accent)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
            }
        }

        // Add all components to container
        container.addView(header)
        container.addView(contentLayout)
        container.addView(btnSave)

        // Set up current selection
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Reads the same key and default as getFirstDayOfWeek; any stored value other than 1
        // checks Sunday.
        val currentFirstDay = prefs.getInt(FIRST_DAY_KEY + "_" + appWidgetId, FIRST_DAY_MONDAY)

        if (currentFirstDay == FIRST_DAY_MONDAY) {
            radioMonday.isChecked = true
        } else {
            radioSunday.isChecked = true
        }

        // Apply custom font if possible
        try {
            // If the font asset cannot be loaded, the error is logged and the views keep their
            // default typeface.
            val mainFont = Typeface.createFromAsset(assets, "font/mainr.otf")
            txtTitle.typeface = mainFont
            radioMonday.typeface = mainFont
            radioSunday.typeface = mainFont
        } catch (e: Exception) {
            Log.e(TAG, "Error loading font", e)
        }

        // Set up listeners
        btnClose.setOnClickListener {
            // Closing here leaves the result as RESULT_CANCELED.
            bottomSheetDialog.dismiss()
            finish()
        }

        btnSave.setOnClickListener {
            savePreference()
        }

        bottomSheetDialog.setOnDismissListener {
            // Any dismissal, whether by swipe, outside tap or back, also ends the activity, so the
            // transparent window is not left open without a sheet.
            finish()
        }

        // Set container as content view
        bottomSheetDialog.setContentView(container)
        // The sheet is shown only after its content view is attached.
        bottomSheetDialog.show()
    }

    /**
     * Works in a set order: store the choice, broadcast the redraw, set RESULT_OK with the widget
     * id, then dismiss and finish.
     */
    private fun savePreference() {
        // Sunday is stored whenever Monday is not checked.
        val firstDayOfWeek = if (radioMonday.isChecked) FIRST_DAY_MONDAY else FIRST_DAY_SUNDAY

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // With commit = false the edit is applied asynchronously on disk but is visible in memory
        // at once, so providers that redraw in this process read the new value.
        prefs.edit(commit = false) {
            putInt(FIRST_DAY_KEY + "_" + appWidgetId, firstDayOfWeek)
        }

        // Update the widget
        updateWidget()

        // Send result back to widget host
        val resultValue = Intent()
        // The host reads the widget id from this extra together with RESULT_OK to confirm the
        // configured widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)

        // Close dialog and finish activity
        bottomSheetDialog.dismiss()
        finish()
    }

    /**
     * Finds which provider class owns this widget id and asks every instance of that class to
     * redraw.
     */
    private fun updateWidget() {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)

            // Get the widget info to determine which provider class to use
            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)

            // Determine widget class based on the provider class name
            val widgetClass = when {
                // The checks run in order and the first provider class name containing the text
                // wins; a null widget info or an unmatched name falls back to Calendar2.
                appWidgetInfo?.provider?.className?.contains("Calendar2") == true -> Calendar2::class.java
                appWidgetInfo?.provider?.className?.contains("Calendar3") == true -> Calendar3::class.java
                appWidgetInfo?.provider?.className?.contains("Calendar10") == true -> Calendar10::class.java
                appWidgetInfo?.provider?.className?.contains("Calendar11") == true -> Calendar11::class.java
                else -> Calendar2::class.java // default fallback
            }

            // Update all instances of this widget type
            val widgetComponent = ComponentName(this, widgetClass)
            // Collects every placed instance of that provider, not only the widget just
            // configured.
            val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)

            if (widgetIds.isNotEmpty()) {
                // An explicit ACTION_APPWIDGET_UPDATE broadcast carrying the ids, which an
                // AppWidgetProvider routes to its onUpdate.
                val updateIntent = Intent(this, widgetClass).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                }
                sendBroadcast(updateIntent)
            }
        } catch (e: Exception) {
            // A failure here is only logged; the choice is already stored and the save still
            // finishes.
            Log.e(TAG, "Error updating calendar widget", e)
        }
    }
}
