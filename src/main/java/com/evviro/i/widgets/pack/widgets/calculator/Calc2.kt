/*
 * A home-screen calculator widget that keeps a separate calculator state for each widget instance
 * in a SharedPreferences file named after the widget id. Every button carries a broadcast
 * PendingIntent with the widget id and a button string. onReceive loads the saved state, runs it
 * through processButtonClick, and the chosen handler mutates a copy using BigDecimal arithmetic.
 * The full state is then written back and only the display text is pushed as a partial update.
 * onUpdate and size changes rebuild the whole layout, and that rebuild is the only place the click
 * intents are attached.
 */
package com.evviro.i.widgets.pack.widgets.calculator

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Holds no instance fields, so between broadcasts all calculator state lives in the per-widget
 * preference file.
 */
class Calc2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Calc2"
        /**
         * Only onReceive acts on this action, and only the PendingIntents built in
         * setButtonClickListener send it.
         */
        private const val ACTION_BUTTON_CLICK = "com.evviro.i.widgets.pack.ACTION_CALC2_BUTTON_CLICK"

        /**
         * Keys inside the per-widget preference file. onReceive and updateAppWidget read the same
         * keys, so renaming one loses that field's saved value for existing widgets.
         */
        private const val KEY_DISPLAY = "display_v2"
        private const val KEY_OPERAND1 = "operand1_v2"
        private const val KEY_OPERAND2 = "operand2_v2"
        private const val KEY_OPERATION = "operation_v2"
        private const val KEY_LAST_BUTTON = "lastButton_v2"
        private const val KEY_RESULT_SHOWN = "resultShown_v2"
        private const val KEY_EXPECTING_NEW_INPUT = "expectingNewInput_v2"
        private const val KEY_FORMULA = "formula_v2"
        private const val KEY_SHOW_FORMULA = "showFormula_v2"

        /**
         * Strings sent in the "button_id" extra; digit buttons send "0" to "9" instead.
         */
        private const val BUTTON_PLUS = "plus"
        private const val BUTTON_MINUS = "minus"
        private const val BUTTON_MULTIPLY = "multiply"
        private const val BUTTON_DIVIDE = "divide"
        private const val BUTTON_EQUALS = "equals"
        private const val BUTTON_CLEAR = "clear"
        private const val BUTTON_PERCENT = "percent"
        private const val BUTTON_DOT = "dot"
        private const val BUTTON_BACKSPACE = "backspace"

        private const val DEFAULT_DISPLAY = "0"
        /**
         * Caps typed input in handleNumberInput and handleDotInput, and caps the plain length of
         * results in formatResult.
         */
        private const val MAX_DISPLAY_LENGTH = 10
    }

    /**
     * display is the current entry or "Error". operand1 is the left operand as text, and operation
     * is one of the BUTTON_ operator strings. resultShown is set after equals. expectingNewInput
     * is set after an operator or equals so the next digit replaces the display. formula is the
     * expression text, and showFormula chooses it over display when rendering.
     */
    data class CalculatorState(
        var display: String,
        var operand1: String?,
        var operand2: String?,
        var operation: String?,
        var lastButton: String?,
        var resultShown: Boolean,
        var expectingNewInput: Boolean = false,
        var formula: String = "",
        var showFormula: Boolean = false
    )

    /**
     * Passes "Error", a trailing dot such as "3." and E-notation through untouched, so partial
     * input and scientific results keep their form. Other numbers get grouping in the default
     * locale, and the minimum fraction digits equal the scale clamped to 0..10, so typed zeros
     * survive: "2.50" has scale 2 and renders as "2.50". Unparsable text is returned as is.
     */
    private fun formatDisplay(value: String): String {
        if (value == "Error" || value.endsWith(".") || value.contains("E")) return value

        return try {
            val bigDecimal = BigDecimal(value)
            val formatter = DecimalFormat("#,##0.##########")
            formatter.minimumFractionDigits = bigDecimal.scale().coerceIn(0, 10)
            formatter.format(bigDecimal)
        } catch (e: Exception) {
            value
        }
    }

    /**
     * Non-numeric text such as "Error" yields null, which calculateResult treats as a missing
     * operand.
     */
    private fun toBigDecimalOrNull(value: String): BigDecimal? {
        return try {
            BigDecimal(value)
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * Strips trailing zeros and returns the plain string if it fits in 10 characters, with any
     * minus sign counted. Otherwise, a value of magnitude at least 1 with more than 5 decimals is
     * first rounded to 5 places. For example, 10÷3 = 3.333333333333333 becomes "3.33333".
     * Everything else becomes scientific text with up to 5 fraction digits: 0.333333333333333
     * gives "3.33333E-1" and 12345678901 gives "1.23457E10".
     */
    private fun formatResult(value: BigDecimal): String {
        val stripped = value.stripTrailingZeros()
        val plainString = stripped.toPlainString()

        return if (plainString.length > MAX_DISPLAY_LENGTH) {
            if (stripped.abs() >= BigDecimal.ONE && stripped.scale() > 5) {
                val rounded = stripped.setScale(5, RoundingMode.HALF_UP).stripTrailingZeros()
                if (rounded.toPlainString().length <= MAX_DISPLAY_LENGTH) {
                    rounded.toPlainString()
                } else {
                    // Locale.ROOT keeps a dot as the decimal separator, so the "E" text stays
                    // parseable by BigDecimal when it is later reused as operand1.
                    DecimalFormat("0.#####E0", DecimalFormatSymbols(Locale.ROOT)).format(stripped)
                }
            } else {
                DecimalFormat("0.#####E0", DecimalFormatSymbols(Locale.ROOT)).format(stripped)
            }
        } else {
            plainString
        }
    }

    /**
     * Writes its outcome into the state rather than returning it. On success, display and operand1
     * both become the formatted result, so a chained operation continues from the shown, possibly
     * rounded, value. Division by zero and any thrown exception set both display and formula to
     * "Error".
     */
    private fun calculateResult(state: CalculatorState) {
        try {
            // Parse the stored operands
            val operand1 = state.operand1?.let { toBigDecimalOrNull(it) }
            val operand2 = state.operand2?.let { toBigDecimalOrNull(it) }

            // Without a usable left operand nothing is computed. The display shows operand2 if
            // that parses; otherwise the current display is copied into operand1.
            if (operand1 == null) {
                if (operand2 != null) {
                    // If operand1 is null but operand2 exists, use operand2 as display
                    state.display = formatResult(operand2)
                } else if (state.display != "Error") {
                    // If both are null but we have a display value (not error), set operand1
                    state.operand1 = state.display
                }
                return
            }

            // Falls back to operand1 when operand2 is missing or unparsable, so with operand1 "4"
            // and plus the result is 8.
            val num2 = operand2 ?: operand1 // Use operand1 as operand2 if operand2 is null

            // Only calculate if we have a valid operation
            if (state.operation != null) {
                val result = when (state.operation) {
                    BUTTON_PLUS -> operand1.add(num2)
                    BUTTON_MINUS -> operand1.subtract(num2)
                    BUTTON_MULTIPLY -> operand1.multiply(num2)
                    BUTTON_DIVIDE -> {
                        if (num2.compareTo(BigDecimal.ZERO) == 0) {
                            state.display = "Error"
                            state.formula = "Error"
                            return
                        }
                        // Division keeps 15 decimal places; formatResult then shortens the result
                        // for display.
                        operand1.divide(num2, 15, RoundingMode.HALF_UP)
                    }
                    else -> {
                        // Unknown operation, just use operand1 for display
                        state.display = formatResult(operand1)
                        return
                    }
                }
                state.display = formatResult(result)
                state.operand1 = state.display
            } else {
                // No operation was set, just display operand1
                state.display = formatResult(operand1)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating result", e)
            state.display = "Error"
            state.formula = "Error"
        }
    }

    /**
     * The symbols are both written into formula and used to split it again, so they must match
     * what the handlers append; an unknown operation yields an empty string.
     */
    private fun getOperationSymbol(operation: String): String = when (operation) {
        BUTTON_PLUS -> "+"
        BUTTON_MINUS -> "-"
        BUTTON_MULTIPLY -> "×"
        BUTTON_DIVIDE -> "÷"
        else -> ""
    }

    /**
     * Returns the resource ID for a numeric button (digits 0-9).
     */
    private fun getButtonResourceId(buttonNumber: Int): Int = when (buttonNumber) {
        // Throws for anything outside 0..9; setupButtonClickListeners asks only for 0 to 9.
        0 -> R.id.btn_0
        1 -> R.id.btn_1
        2 -> R.id.btn_2
        3 -> R.id.btn_3
        4 -> R.id.btn_4
        5 -> R.id.btn_5
        6 -> R.id.btn_6
        7 -> R.id.btn_7
        8 -> R.id.btn_8
        9 -> R.id.btn_9
        else -> throw IllegalArgumentException("Invalid button number: $buttonNumber for Calc2")
    }

    // --- State Handlers ---
    private fun handleBackspaceInput(state: CalculatorState) {
        val DEFAULT_DISPLAY = "0"

        // An error display is cleared by a full reset rather than by deleting a character.
        if (state.display == "Error") {
            resetCalculator(state)
            return
        }

        // Right after a result or an operator, backspace clears the whole entry to "0" instead of
        // deleting one character. After a result it also drops the operands and operation.
        if (state.resultShown || state.expectingNewInput) {
            state.display = DEFAULT_DISPLAY
            if (state.resultShown) {
                state.operand1 = null
                state.operand2 = null
                state.operation = null
                state.expectingNewInput = false
            }
            // expectingNewInput was cleared above when a result was shown, so only the operator
            // case keeps a formula such as "12+"; the others fall back to "0".
            if (state.expectingNewInput && state.operation != null && state.operand1 != null) {
                state.formula = state.operand1!! + getOperationSymbol(state.operation!!)
            } else {
                state.formula = DEFAULT_DISPLAY
            }
            state.resultShown = false
            return
        }

        // A one-character entry becomes "0" instead of empty.
        if (state.display.length > 1) {
            state.display = state.display.substring(0, state.display.length - 1)
        } else {
            state.display = DEFAULT_DISPLAY
        }

        // While the expression is shown, the formula is rebuilt as operand1, symbol and entry:
        // operand1 "12", minus and display "34" give "12-34".
        if (state.showFormula) {
            if (state.operation != null && state.operand1 != null) {
                val opSymbol = getOperationSymbol(state.operation!!)
                val parts = state.formula.split(opSymbol, limit = 6)
                if (parts.isNotEmpty()) {
                    state.formula = (state.operand1 ?: parts[0]) + opSymbol + state.display
                } else {
                    state.formula = state.display
                }
            } else {
                state.formula = state.display
            }
        } else {
            // With the formula hidden, it is only filled in when it is empty and no operation is
            // pending.
            if (state.formula.isEmpty() && state.operation == null) {
                state.formula = state.display
            }
        }
    }

    private fun handleDotInput(state: CalculatorState) {
        val DEFAULT_DISPLAY = "0"

        // After a result or an operator, the dot starts a fresh entry "0.". The formula becomes,
        // for example, "12×0." when an operation is pending, and only in that case is it shown.
        if ((state.resultShown || state.lastButton == BUTTON_EQUALS) || state.expectingNewInput) {
            state.display = DEFAULT_DISPLAY + "."
            state.resultShown = false
            state.expectingNewInput = false
            state.formula = if (state.operation != null)
                "${state.operand1}${getOperationSymbol(state.operation!!)}0."
            else
                "0."
            state.showFormula = state.operation != null
            return
        }

        // A second dot, or a dot once the entry is 10 characters long, is ignored.
        if (!state.display.contains(".") && state.display.length < MAX_DISPLAY_LENGTH) {
            state.display += "."

            if (state.showFormula) {
                if (state.operation != null) {
                    val opSymbol = getOperationSymbol(state.operation!!)
                    val parts = state.formula.split(opSymbol, limit = 6)
                    if (parts.isNotEmpty()) {
                        state.formula = (state.operand1 ?: parts[0]) + opSymbol + state.display
                    } else {
                        state.formula = state.display
                    }
                } else {
                    state.formula = state.display
                }
            } else {
                if (state.formula.isEmpty() && state.operation == null) {
                    state.formula = state.display
                }
            }
        }
    }

    private fun handleNumberInput(state: CalculatorState, number: String) {
        // After a result, a digit starts a new calculation: operands and operation are dropped and
        // the formula is just that digit.
        if ((state.resultShown) || (state.lastButton == BUTTON_EQUALS)) {
            state.display = number
            state.resultShown = false
            state.operand1 = null
            state.operand2 = null
            state.operation = null
            state.expectingNewInput = false
            state.formula = number
            state.showFormula = false
        } else if (state.expectingNewInput) {
            state.display = number
            state.expectingNewInput = false

            // Update formula
            state.formula = state.formula + number
        } else {
            // Digits past 10 characters are ignored.
            if (state.display.length < MAX_DISPLAY_LENGTH) {
                // A lone leading "0" is replaced rather than extended, so "0" followed by 7 gives
                // "7".
                state.display = if (state.display == DEFAULT_DISPLAY && number != "dot") number
                else state.display + number

                // Rebuild the formula from the current display
                if (state.showFormula) {
                    // With no operation, or an empty or "0" formula, the formula is simply the
                    // entry.
                    if (state.formula.isEmpty() || state.formula == DEFAULT_DISPLAY || state.operation == null) {
                        state.formula = state.display
                    } else {
                        val opSymbol = getOperationSymbol(state.operation!!)
                        val parts = state.formula.split(opSymbol, limit = 6)
                        if (parts.isNotEmpty()) {
                            state.formula = (state.operand1 ?: parts[0]) + opSymbol + state.display
                        } else {
                            state.formula = state.display
                        }
                    }
                } else {
                    if (state.formula.isEmpty() && state.operation == null) {
                        state.formula = state.display
                    }
                }
            }
        }
    }

    private fun handleOperationInput(state: CalculatorState, operation: String) {
        // Chains operations: if a second operand has been typed since the operator, it is
        // evaluated first. "2+3" followed by × stores operand2 "3", computes 5 and sets the
        // formula to "5×".
        if (state.operation != null && state.operand1 != null &&
            !state.resultShown && !state.expectingNewInput
        ) {
            state.operand2 = state.display
            calculateResult(state)
            state.formula = state.display + getOperationSymbol(operation)
        } else {
            // An operator pressed right after another, or after a result, only replaces the
            // pending operation: "5+" followed by − gives "5-".
            state.formula = state.display + getOperationSymbol(operation)
        }
        state.operation = operation
        // After the chained calculation, display holds the result, so it becomes the new left
        // operand.
        state.operand1 = state.display
        state.resultShown = false
        // The next digit starts the right operand, and the widget shows the formula until equals.
        state.expectingNewInput = true
        state.showFormula = true
    }

    private fun handleEqualsInput(state: CalculatorState) {
        if (state.operation != null && state.operand1 != null) {
            // processButtonClick has already set lastButton to equals, so this reduces to "no
            // result shown yet". A repeated equals keeps the stored operand2 and applies it again:
            // "2+3==" shows 5, then 8.
            if (!state.resultShown || state.lastButton != BUTTON_EQUALS) {
                state.operand2 = state.display

                // Build the complete formula
                val operationSymbol = getOperationSymbol(state.operation ?: return)
                // If the formula ends with the symbol ("12+"), the entry is appended. With no
                // symbol in it, the formula is rebuilt from operand1. Otherwise the text before
                // the first symbol is kept and the current entry is appended.
                if (state.formula.endsWith(operationSymbol)) {
                    state.formula = state.formula + state.display
                } else if (!state.formula.contains(operationSymbol) && state.operand1 != null) {
                    state.formula = state.operand1 + operationSymbol + state.display
                } else {
                    val parts = state.formula.split(operationSymbol, limit = 6)
                    if (parts.size > 1) {
                        state.formula = parts[0] + operationSymbol + state.display
                    } else {
                        state.formula = state.display
                    }
                }
            }

            // showFormula is turned off so the widget shows the result value, and
            // expectingNewInput makes the next digit start fresh.
            calculateResult(state)
            state.resultShown = true
            state.expectingNewInput = true
            state.showFormula = false
        } else if (state.operation == null && state.operand1 == null) {
            if (state.display.isNotEmpty()) {
                state.operand1 = state.display
                state.resultShown = true
                state.expectingNewInput = true
                state.showFormula = false
            }
        }
    }

    /**
     * lastButton is left alone here; processButtonClick has already set it to clear.
     */
    private fun resetCalculator(state: CalculatorState) {
        state.display = DEFAULT_DISPLAY
        state.operand1 = null
        state.operand2 = null
        state.operation = null
        state.resultShown = false
        state.expectingNewInput = false
        state.formula = ""
        state.showFormula = false
    }

    private fun handlePercentInput(state: CalculatorState) {
        // An "Error" display is left unchanged.
        if (state.display != "Error") {
            try {
                val currentValue = BigDecimal(state.display)
                if (state.operation != null && state.operand1 != null &&
                    !state.expectingNewInput) {
                    // Both branches divide the entry by 100 at 10 decimal places, HALF_UP, so 50
                    // becomes 0.5.
                    val result = currentValue.divide(BigDecimal("100"),
                        10, RoundingMode.HALF_UP)
                    state.display = formatResult(result)
                } else {
                    val result = currentValue.divide(BigDecimal("100"), 10, RoundingMode.HALF_UP)
                    state.display = formatResult(result)
                }
                // Cleared so that following digits append to the percent value, so 0.5 followed by
                // 3 becomes "0.53".
                state.expectingNewInput = false

                if (state.showFormula) {
                    if (state.operation != null && state.operand1 != null) {
                        val opSymbol = getOperationSymbol(state.operation!!)
                        val parts = state.formula.split(opSymbol, limit = 6)
                        if (parts.isNotEmpty()) {
                            state.formula = (state.operand1 ?: parts[0]) + opSymbol + state.display
                        } else {
                            state.formula = state.display
                        }
                    } else {
                        state.formula = state.display
                    }
                } else {
                    if (state.formula.isEmpty() && state.operation == null) {
                        state.formula = state.display
                    }
                }

            } catch (e: Exception) {
                // Only display is set to "Error" here; formula keeps its previous text.
                Log.e(TAG, "Error calculating percent", e)
                state.display = "Error"
            }
        }
    }

    /**
     * Returns the same object it was given after mutating it.
     */
    private fun processButtonClick(buttonId: String, state: CalculatorState): CalculatorState {
        // This is set before dispatch, so inside every handler lastButton names the current
        // button, not the previous one.
        state.lastButton = buttonId

        when (buttonId) {
            BUTTON_PLUS, BUTTON_MINUS, BUTTON_MULTIPLY, BUTTON_DIVIDE -> {
                handleOperationInput(state, buttonId)
            }

            BUTTON_EQUALS -> {
                handleEqualsInput(state)
            }

            BUTTON_CLEAR -> {
                resetCalculator(state)
            }

            BUTTON_DOT -> {
                handleDotInput(state)
            }

            BUTTON_PERCENT -> {
                handlePercentInput(state)
            }

            BUTTON_BACKSPACE -> {
                handleBackspaceInput(state)
                return state
            }

            else -> {
                // This is a lexicographic string range check; digit buttons send "0" to "9", and
                // strings outside the range fall through with no effect.
                if (buttonId in "0".."9") {
                    handleNumberInput(state, buttonId)
                }
            }
        }

        return state
    }

    private fun setButtonClickListener(
        context: Context, views: RemoteViews, buttonId: Int,
        buttonType: String, appWidgetId: Int
    ) {
        // The explicit component means the broadcast reaches only this provider, and the extras
        // tell onReceive which widget and which button.
        val intent = Intent(context, Calc2::class.java).setAction(ACTION_BUTTON_CLICK)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).apply {
            putExtra("button_id", buttonType)
        }
        // PendingIntents that differ only in extras are treated as the same one, and
        // FLAG_UPDATE_CURRENT would overwrite the extras. The request code, derived from widget id
        // and view id, keeps each button's intent distinct. Android 12 and later require a
        // mutability flag such as FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId * 200 + buttonId, // Unique request code
            intent,
            PendingIntent.FLAG_IMMUTABLE
                    or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(buttonId, pendingIntent)
    }

    /**
     * Wires 19 buttons: ten digits, four operators, equals, clear, percent, dot and backspace.
     * Only the full update path calls this; the partial updates in onReceive keep these handlers.
     */
    private fun setupButtonClickListeners(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int
    ) {
        // Calc2 buttons: numbers 0–9 + operations
        for (i in 0..9) {
            val buttonId = getButtonResourceId(i)
            setButtonClickListener(context, views, buttonId, i.toString(), appWidgetId)
        }
        setButtonClickListener(context, views, R.id.btn_plus, BUTTON_PLUS, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_minus, BUTTON_MINUS, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_multiply, BUTTON_MULTIPLY, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_divide, BUTTON_DIVIDE, appWidgetId)

        setButtonClickListener(context, views, R.id.btn_equals, BUTTON_EQUALS, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_clear, BUTTON_CLEAR, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_percent, BUTTON_PERCENT, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_dot, BUTTON_DOT, appWidgetId)

        setButtonClickListener(context, views, R.id.btn_backspace, BUTTON_BACKSPACE, appWidgetId)
    }

    // Rebuilds the widget's views from the saved state
    private fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Exceptions are logged and swallowed, so a failure for one widget does not stop the
        // onUpdate loop for the others.
        try {
            val views = RemoteViews(context.packageName, R.layout.calc2_layout)
            // The same call is applied in onReceive, so both update paths treat the root view
            // alike.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val prefs =
                context.getSharedPreferences("WidgetCalc2_Instance_$appWidgetId", Context.MODE_PRIVATE)
            val displayValue = prefs.getString(KEY_DISPLAY, DEFAULT_DISPLAY) ?: DEFAULT_DISPLAY
            val formula = prefs.getString(KEY_FORMULA, "") ?: ""
            val showFormula = prefs.getBoolean(KEY_SHOW_FORMULA, false)

            // Same choice as in onReceive: a non-empty formula while showFormula is set, otherwise
            // the formatted entry.
            val displayText = if (showFormula && formula.isNotEmpty()) {
                formula
            } else {
                formatDisplay(displayValue)
            }
            views.setTextViewText(R.id.display, displayText)

            setupButtonClickListeners(context, views, appWidgetId)

            // A full update replaces all earlier views, which is why the click intents are
            // attached again just above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget: ${e.message}", e)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or option change triggers a full rebuild from the saved state.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks; the code below handles only button clicks.
        super.onReceive(context, intent)

        if (intent.action == ACTION_BUTTON_CLICK) {
            val appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            // Clicks without a valid widget id or without a button extra are dropped, and nothing
            // is saved.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val buttonId = intent.getStringExtra("button_id") ?: return
                val appWidgetManager = AppWidgetManager.getInstance(context)

                val prefs = context.getSharedPreferences(
                    "WidgetCalc2_Instance_$appWidgetId",
                    Context.MODE_PRIVATE
                )

                // Load state
                val state = CalculatorState(
                    display = prefs.getString(KEY_DISPLAY, DEFAULT_DISPLAY) ?: DEFAULT_DISPLAY,
                    operand1 = prefs.getString(KEY_OPERAND1, null),
                    operand2 = prefs.getString(KEY_OPERAND2, null),
                    operation = prefs.getString(KEY_OPERATION, null),
                    lastButton = prefs.getString(KEY_LAST_BUTTON, null),
                    resultShown = prefs.getBoolean(KEY_RESULT_SHOWN, false),
                    expectingNewInput = prefs.getBoolean(KEY_EXPECTING_NEW_INPUT, false),
                    formula = prefs.getString(KEY_FORMULA, "") ?: "",
                    showFormula = prefs.getBoolean(KEY_SHOW_FORMULA, false)
                )

                // Process click
                val newState = processButtonClick(buttonId, state.copy())

                // Save state
                with(prefs.edit()) {
                    // All nine fields are written back each click; apply() saves asynchronously.
                    putString(KEY_DISPLAY, newState.display)
                    putString(KEY_OPERAND1, newState.operand1)
                    putString(KEY_OPERAND2, newState.operand2)
                    putString(KEY_OPERATION, newState.operation)
                    putString(KEY_LAST_BUTTON, newState.lastButton)
                    putBoolean(KEY_RESULT_SHOWN, newState.resultShown)
                    putBoolean(KEY_EXPECTING_NEW_INPUT, newState.expectingNewInput)
                    putString(KEY_FORMULA, newState.formula)
                    putBoolean(KEY_SHOW_FORMULA, newState.showFormula)
                    apply()
                }

                // Update UI
                val views = RemoteViews(context.packageName, R.layout.calc2_layout)
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

                val displayText = if (newState.showFormula && newState.formula.isNotEmpty()) {
                    newState.formula
                } else {
                    formatDisplay(newState.display)
                }
                views.setTextViewText(R.id.display, displayText)

                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray) {
        // Pending ratio settings are applied for these ids before their views are built.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
