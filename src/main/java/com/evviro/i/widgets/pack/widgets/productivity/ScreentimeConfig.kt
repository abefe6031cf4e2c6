/*
 * Runs as the configuration screen for a screen-time home-screen widget. It reads the widget id
 * from the launching intent and shows a dialog, built in code, where the user enters a daily limit
 * of 0 to 24 hours. The limit is stored in shared preferences under a key per widget, and an
 * update broadcast goes to the matching provider class. onCreate checks the id and marks the
 * result as canceled before showDialog builds the views. savePreference validates and stores the
 * value, calls updateWidget, and then swaps the canceled result for RESULT_OK. Closing the dialog
 * by any route finishes the activity.
 */
package com.evviro.i.widgets.pack.widgets.productivity

import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.evviro.i.widgets.pack.R

class ScreentimeConfig : ComponentActivity() {
    private val TAG = "Screentime1Config"
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; onCreate
     * finishes early in that case, so every later method can rely on a real id.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Assigned only in showDialog; the close and save listeners and savePreference use it, so
     * showDialog must run before them.
     */
    private lateinit var dialog: Dialog
    private lateinit var textInputEditText: TextInputEditText
    private lateinit var textInputLayout: TextInputLayout
    private lateinit var btnSave: MaterialButton
    private lateinit var btnClose: ImageButton

    companion object {
        private const val PREFS_NAME = "ScreentimePrefs"
        private const val TIME_LIMIT_KEY = "DailyTimeLimit"

        /**
         * Returned by getDailyTimeLimit when nothing has been stored yet for a widget, and so also
         * prefilled in the input field on first configuration.
         */
        private const val DEFAULT_TIME_LIMIT_HOURS = 5

        /**
         * Daily time limit in hours set by the user
         */
        fun getDailyTimeLimit(context: Context, appWidgetId: Int): Int {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The key joins the base name and the widget id, so widget 17 reads
            // "DailyTimeLimit_17" and each instance keeps its own limit; savePreference must build
            // the identical key.
            return prefs.getInt("${TIME_LIMIT_KEY}_$appWidgetId", DEFAULT_TIME_LIMIT_HOURS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get widget ID from extras
        val extras = intent.extras
        if (extras != null) {
            appWidgetId =
                extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID,
                )
        }

        // Returning here skips setResult and showDialog entirely, so the activity just closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Set CANCELED result first
        setResult(RESULT_CANCELED)

        // Set transparent background for the activity
        window.setBackgroundDrawableResource(android.R.color.transparent)

        // The canceled result set above stays in effect unless savePreference replaces it, so
        // backing out leaves the host with RESULT_CANCELED.
        showDialog()
    }

    private fun showDialog() {
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside touches both dismiss the dialog, which reaches the dismiss listener and
        // finishes the activity without saving.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // A transparent window lets the rounded corners of the content drawable show instead of a
        // square dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )

        // Get colors
        val backgroundColor = ContextCompat.getColor(this, R.color.widget_background)
        val textColor = ContextCompat.getColor(this, R.color.widget_text)
        val accentColor = ContextCompat.getColor(this, R.color.widget_accent)

        // Create main container with rounded corners
        val layout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        val margins = dpToPx(24)
                        setMargins(margins, margins, margins, margins)
                    }
                setBackgroundColor(backgroundColor)
                // Replaces the plain colour just set with a GradientDrawable of the same colour
                // and a 20 dp corner radius.
                background = createRoundedCornerDrawable(backgroundColor)
            }

        // Add title container
        val titleContainer =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(8))
            }

        // Title with close button
        val titleRow =
            RelativeLayout(this).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
            }
        val titleText =
            TextView(this).apply {
                id = View.generateViewId()
                text = "Daily Time Limit"
                textSize = 22f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(textColor)
                layoutParams =
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
            }

        // X close button
        btnClose = ImageButton(this).apply {
            // A fixed 28 dp square pinned to the end of the title row, vertically centred against
            // the title text.
            val size = dpToPx(28)
            layoutParams = RelativeLayout.LayoutParams(size, size).apply {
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

        titleRow.addView(titleText)
        titleRow.addView(btnClose)

        // Add subtitle
        val subtitleText =
            TextView(this).apply {
                text = "Set your daily screen time limit (0-24 hours)"
                textSize = 14f
                setTextColor(textColor)
                alpha = 0.7f
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dpToPx(8)
                        bottomMargin = dpToPx(4)
                    }
            }

        titleContainer.addView(titleRow)
        titleContainer.addView(subtitleText)

        // Main content container
        val contentContainer =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                setPadding(dpToPx(24), 0, dpToPx(24), 0)
            }

        // Create TextInputLayout
        textInputLayout =
            TextInputLayout(this).apply {
                hint = "Hours (e.g., 5)"
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                // Outline mode draws a stroked box, coloured by the accent state list set below.
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                // Set colors
                hintTextColor = ContextCompat.getColorStateList(this@ScreentimeConfig, R.color.widget_text)
                setBoxStrokeColorStateList(ContextCompat.getColorStateList(this@ScreentimeConfig, R.color.widget_accent)!!)
            }

        // Create TextInputEditText
        textInputEditText =
            TextInputEditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                // Set text colors
                setTextColor(textColor)
                // The mask keeps the RGB bits and ANDs the alpha with 0x80, so opaque white
                // 0xFFFFFFFF becomes 0x80FFFFFF; an alpha already below 0x80 drops to 0.
                setHintTextColor(textColor and 0x80FFFFFF.toInt()) // 50% transparent text color
                // Set max length to 2 characters (for 0-24)
                filters =
                    arrayOf(
                        InputFilter.LengthFilter(2),
                        InputFilter { source, start, end, dest, dstart, dend ->
                            val input =
                                dest.subSequence(0, dstart).toString() +
                                    source +
                                    dest.subSequence(dend, dest.length).toString()
                            // The filter rebuilds the text as it would look after the edit.
                            // Returning null accepts it and returning an empty string rejects the
                            // keystroke. With "2" in the field, typing "4" gives "24" and is kept,
                            // while typing "5" gives "25", which is rejected.
                            try {
                                // An empty result is allowed so the user can delete every digit
                                // before typing a new value.
                                if (input.isEmpty()) return@InputFilter null
                                val value = input.toInt()
                                // The length filter limits the text to two characters, and this
                                // check narrows the accepted values to 0 through 24.
                                if (value in 0..24) null else ""
                            } catch (e: NumberFormatException) {
                                ""
                            }
                        },
                    )
            }

        // Placing the edit text inside the TextInputLayout lets the floating hint and the error
        // messages from savePreference attach to it.
        textInputLayout.addView(textInputEditText)
        contentContainer.addView(textInputLayout)

        // Save button
        btnSave =
            MaterialButton(this).apply {
                text = "Save"
                isAllCaps = false
                textSize = 16f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(textColor)
                backgroundTintList = ContextCompat.getColorStateList(this@ScreentimeConfig, R.color.widget_accent)
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        val margins = dpToPx(24)
                        setMargins(margins, dpToPx(20), margins, margins)
                    }
            }

        // Add views to main container
        layout.addView(titleContainer)
        layout.addView(contentContainer)
        // The order of addView sets the vertical order: title block, input field, then the save
        // button.
        layout.addView(btnSave)

        // Load and set current value
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Prefills the field with the stored limit, or 5 if none, so saving unchanged keeps the
        // current value.
        val currentLimit =
            getDailyTimeLimit(this, appWidgetId)
        textInputEditText.setText(currentLimit.toString())

        // Apply custom font
        try {
            // If the asset cannot be loaded, the error is only logged and the views keep their
            // default typeface.
            val typeface = Typeface.createFromAsset(assets, "font/mainr.otf")
            titleText.typeface = typeface
            subtitleText.typeface = typeface
            textInputEditText.typeface = typeface
        } catch (e: Exception) {
            Log.e(TAG, "Error loading font", e)
        }

        // Dismissing here triggers the dismiss listener below, which finishes the activity with
        // the canceled result.
        btnClose.setOnClickListener { dialog.dismiss() }

        // Set click listeners
        btnSave.setOnClickListener { savePreference() }

        // Every dismissal ends the activity; on the save path savePreference also calls finish
        // directly after dismissing.
        dialog.setOnDismissListener { finish() }

        dialog.setContentView(layout)
        dialog.show()
    }

    private fun savePreference() {
        // Trimming means a value with surrounding spaces parses, and whitespace alone counts as
        // empty.
        val input = textInputEditText.text?.toString()?.trim()
        // Each failed check shows an error on the field and returns with the dialog still open, so
        // the user can correct the value.
        if (input.isNullOrEmpty()) {
            textInputLayout.error = "Please enter a time limit"
            return
        }

        val timeLimitHours: Int
        try {
            timeLimitHours = input.toInt()
            // Repeats the filter's range, so the stored value is always within 0 to 24 whatever
            // reached the field.
            if (timeLimitHours !in 0..24) {
                textInputLayout.error = "Please enter a value between 0 and 24"
                return
            }
        } catch (e: NumberFormatException) {
            textInputLayout.error = "Invalid number"
            return
        }

        // Clears any error left over from an earlier failed attempt before saving.
        textInputLayout.error = null

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once, so the provider that handles the
        // update broadcast already reads the new limit through getDailyTimeLimit.
        prefs.edit().putInt(TIME_LIMIT_KEY + "_$appWidgetId", timeLimitHours).apply()

        // Force widget update
        updateWidget()

        // Per the app widget configuration contract, returning RESULT_OK with the widget id tells
        // the host to keep the widget; without it the host treats configuration as canceled.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        dialog.dismiss()
        finish()
    }

    private fun updateWidget() {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)

            // Get the AppWidgetProviderInfo to determine which provider to use
            val providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
            val className = providerInfo?.provider?.className ?: ""

            val widgetClass =
                when {
                    // The branches are checked in order against the provider's class name; for
                    // example, a provider class named Screentime2 selects Screentime2 here.
                    className.contains("Screentime1") -> Screentime1::class.java
                    className.contains("Screentime2") -> Screentime2::class.java
                    className.contains("Screentime3") -> Screentime3::class.java
                    else -> Screentime1::class.java // fallback
                }

            // Collects the ids of every instance of that provider class, so all of them refresh,
            // not only the widget just configured.
            val widgetIds =
                appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(this, widgetClass),
                )

            // With no placed instances of the chosen class there is nothing to refresh, so no
            // broadcast is sent.
            if (widgetIds.isEmpty()) {
                return
            }

            val updateIntent =
                Intent(this, widgetClass).apply {
                    // An explicit ACTION_APPWIDGET_UPDATE broadcast carrying the ids makes the
                    // provider's onUpdate run for those widgets.
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                }

            sendBroadcast(updateIntent)
        } catch (e: Exception) {
            // Failures here are only logged; savePreference still sets RESULT_OK and closes the
            // dialog.
            Log.e(TAG, "Error updating screentime widget", e)
        }
    }

    /**
     * Used as the dialog's background, with a 20 dp radius on every corner and a solid fill
     * colour.
     */
    private fun createRoundedCornerDrawable(color: Int): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = dpToPx(20).toFloat()
        return drawable
    }

    /**
     * Multiplies by the screen density, then truncates: 24 dp at density 2.0 gives 48 px, and 5 dp
     * at density 1.5 gives 7.5, truncated to 7 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics,
        ).toInt()
    }
}
