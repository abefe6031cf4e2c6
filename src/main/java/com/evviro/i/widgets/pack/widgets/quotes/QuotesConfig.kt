/*
 * Shows a bottom-sheet picker where the user chooses one of two themes for a single quotes
 * home-screen widget, then stores the choice and refreshes the widgets. onCreate reads the widget
 * id from the launching intent, sets a cancelled result and builds the sheet in code. Saving
 * writes the theme under a key built from that widget id, broadcasts an update to the matching
 * provider class, and returns RESULT_OK with the id. The companion getTheme reads the same key, so
 * the activity and the widget code share the theme through one preferences file.
 */
package com.evviro.i.widgets.pack.widgets.quotes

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

import com.google.android.material.button.MaterialButton
import com.evviro.i.widgets.pack.R

import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.core.content.ContextCompat

class QuotesConfig : ComponentActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching extra; it is part of the
     * preference key and of the returned result.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private lateinit var radioGroup: RadioGroup
    private lateinit var radioTheme1: RadioButton
    private lateinit var radioTheme2: RadioButton
    private lateinit var btnSave: MaterialButton
    private lateinit var btnClose: ImageButton

    private val TAG = "QuotesConfigActivity"

    companion object {
        private const val PREFS_NAME = "QuotesPrefs"
        private const val THEME_KEY = "Theme"
        const val THEME_SOLID = 1
        const val THEME_GRADIENT = 2
        /**
         * Reads the per-widget key, for example "Theme_42" for widget 42, and falls back to
         * THEME_GRADIENT when nothing was saved for that id.
         */
        fun getTheme(context: Context, appWidgetId: Int): Int {
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            return prefs.getInt("${THEME_KEY}_$appWidgetId", THEME_GRADIENT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extras bundle and a missing extra both give INVALID_APPWIDGET_ID.
        appWidgetId = intent.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id there is no key to store under and no widget to report back, so the
        // activity closes at once.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Setting the cancelled result first means that any exit other than Save reports
        // cancellation to the widget host.
        setResult(RESULT_CANCELED)

        // A transparent window background leaves only the bottom sheet visible over whatever is
        // behind the activity.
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

    private fun showBottomSheet() {
        // The dialog is kept in a field because the close button, savePreference and onDestroy all
        // dismiss it.
        bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)

        // Get colors from static ContextCompat
        val backgroundColor = ContextCompat.getColor(this, R.color.widget_background)
        val TextColor = ContextCompat.getColor(this, R.color.widget_text)
        val AccentColor = ContextCompat.getColor(this, R.color.widget_accent)

        // Main container
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(backgroundColor)
        }

        // Header
        val headerLayout = RelativeLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(12))
        }

        val titleText = TextView(this).apply {
            id = View.generateViewId()
            text = "Select Theme"
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(TextColor)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
        }

        btnClose = ImageButton(this).apply {
            layoutParams = RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setColorFilter(TextColor)
            background = null
            contentDescription = "Close"
            setPadding(0, 0, 0, 0)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        headerLayout.addView(titleText)
        headerLayout.addView(btnClose)

        // Content
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(16), 0, dpToPx(16), 0)
        }

        radioGroup = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The first option maps to THEME_SOLID in savePreference.
        radioTheme1 = RadioButton(this).apply {
            text = "Current Theme"
            textSize = 16f
            setTextColor(TextColor)
            buttonTintList = ContextCompat.getColorStateList(this@QuotesConfig, R.color.widget_accent)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            minHeight = dpToPx(48)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        // The second option maps to THEME_GRADIENT, which is also the default when no value is
        // stored.
        radioTheme2 = RadioButton(this).apply {
            text = "Second Theme"
            textSize = 16f
            setTextColor(TextColor)
            buttonTintList = ContextCompat.getColorStateList(this@QuotesConfig, R.color.widget_accent)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            minHeight = dpToPx(48)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        radioGroup.addView(radioTheme1)
        radioGroup.addView(radioTheme2)
        contentLayout.addView(radioGroup)

        // Save Button
        btnSave = MaterialButton(this, null).apply {
            text = "SAVE"
            isAllCaps = true
            textSize = 14f
            setTextColor(TextColor)
            backgroundTintList = ContextCompat.getColorStateList(this@QuotesConfig, R.color.widget_accent)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16)) }
        }

        container.addView(headerLayout)
        container.addView(contentLayout)
        container.addView(btnSave)

        // Load saved preference
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // This uses the same key and default as getTheme, so the sheet opens showing the theme the
        // widget is actually using.
        val savedTheme = prefs.getInt("${THEME_KEY}_$appWidgetId", THEME_GRADIENT)
        // Any stored value other than THEME_SOLID checks the second button, so exactly one option
        // starts selected.
        if (savedTheme == THEME_SOLID) radioTheme1.isChecked = true else radioTheme2.isChecked = true

        // Apply font
        try {
            // Any failure while loading the asset is caught and logged, and the views keep their
            // default typeface; the Save button is never given this font.
            val typeface = Typeface.createFromAsset(assets, "font/mainr.otf")
            titleText.typeface = typeface
            radioTheme1.typeface = typeface
            radioTheme2.typeface = typeface
        } catch (e: Exception) {
            Log.e(TAG, "Error loading font", e)
        }

        // Listeners
        btnClose.setOnClickListener { bottomSheetDialog.dismiss(); finish() }
        // The close handler above finishes without calling setResult again, so the result stays
        // RESULT_CANCELED.
        btnSave.setOnClickListener { savePreference() }
        // A dismissal by swipe, back or tap outside the sheet also ends the activity, so it is
        // never left open with no visible window.
        bottomSheetDialog.setOnDismissListener { finish() }

        // The listeners and the initial radio state are set before show(), so the sheet never
        // appears unwired.
        bottomSheetDialog.setContentView(container)
        bottomSheetDialog.show()
    }

    private fun savePreference() {
        // Only the two radio buttons exist, so anything other than the first being checked saves
        // THEME_GRADIENT.
        val theme = if (radioTheme1.isChecked) THEME_SOLID else THEME_GRADIENT
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // apply() writes the value in memory at once and to disk later, so getTheme sees the new
        // value when the update broadcast is handled.
        prefs.edit().putInt("${THEME_KEY}_$appWidgetId", theme).apply()

        // The update broadcast is sent before the result is set and the sheet closes, so the
        // widgets redraw with the newly saved theme.
        updateWidget()

        // The host expects the configured widget id back in the result data along with RESULT_OK.
        val resultValue = Intent().apply { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) }
        setResult(RESULT_OK, resultValue)
        // Dismissing the sheet also runs the dismiss listener, which calls finish as well.
        bottomSheetDialog.dismiss()
        finish()
    }
    private fun updateWidget() {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)

            // When the id has no provider info, the name is empty, no branch below matches, and
            // the else branch picks Quotes3. The exact-name checks run before the substring
            // checks. The Fortune branch excludes names containing Fortune2, so those reach the
            // later Fortune2 branch instead. A Quotes3 provider name matches none of the checks
            // and also reaches the else branch.
            val providerClassName = appWidgetInfo?.provider?.className ?: ""

            // Determine the correct widget class to update
            val widgetClass = when {
                // The quotes providers themselves carry none of the names below.
                providerClassName == Quotes1::class.java.name -> Quotes1::class.java
                providerClassName == Quotes2::class.java.name -> Quotes2::class.java
                providerClassName == Quotes5::class.java.name -> Quotes5::class.java
                providerClassName == Quotes6::class.java.name -> Quotes6::class.java

                // Quotes1Widget → Quotes3
                providerClassName.contains("Quotes1Widget", ignoreCase = false) ->
                    Quotes3::class.java

                // WidgetQuote1 → Quotes5
                providerClassName.contains("WidgetQuote1", ignoreCase = false) ->
                    Quotes5::class.java

                // WidgetQuote2 → Quotes6
                providerClassName.contains("WidgetQuote2", ignoreCase = false) ->
                    Quotes6::class.java

                // Fortune (but not Fortune2) → Quotes1
                providerClassName.contains("Fortune", ignoreCase = false) &&
                        !providerClassName.contains("Fortune2", ignoreCase = false) ->
                    Quotes1::class.java

                // Fortune2 → Quotes2
                providerClassName.contains("Fortune2", ignoreCase = false) ->
                    Quotes2::class.java

                // Default fallback
                else -> Quotes3::class.java
            }

            // Get all widget IDs for this provider class
            val allWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(this, widgetClass)
            )

            // With no placed widgets of the chosen class there is nothing to refresh, so no
            // broadcast is sent.
            if (allWidgetIds.isEmpty()) return

            // The broadcast lists every widget id of that provider class, not only the one being
            // configured, so all of them redraw.
            val intent = Intent(this, widgetClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds)
            }
            sendBroadcast(intent)

        } catch (e: Exception) {
            // A failed refresh is only logged, so savePreference still saves the choice, returns
            // RESULT_OK and closes.
            Log.e(TAG, "Error updating quotes widget", e)
        }
    }

    /**
     * Converts dp to pixels using the screen density and then truncates. For example, at a density
     * of 1.5, 16 dp gives 24 px and 24 dp gives 36 px.
     */
    private fun dpToPx(dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
    ).toInt()
}
