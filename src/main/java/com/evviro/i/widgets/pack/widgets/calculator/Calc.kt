/*
 * Runs a home-screen calculator widget that keeps its state in one SharedPreferences file per
 * widget instance. onUpdate and resize events draw the layout and attach one broadcast
 * PendingIntent to each key. Each tap comes back to onReceive, which loads a CalculatorState,
 * passes a copy through processButtonClick to a single handler that changes it in place, saves
 * every field and redraws the display. Arithmetic uses BigDecimal; formatResult shortens results
 * and formatDisplay groups integer digits. While an operator is pending, the display shows a
 * formula string kept alongside the current number instead of the number itself.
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

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Declares no instance fields, so all calculator state passes through preferences between taps.
 */
class Calc : AppWidgetProvider() {
    companion object {
        /**
         * Set on every key's intent in setButtonClickListener and checked in onReceive, which
         * keeps key taps apart from the standard widget broadcasts.
         */
        private const val ACTION_BUTTON_CLICK = "com.evviro.i.widgets.pack.ACTION_CALC_BUTTON_CLICK"
        /**
         * Preference keys in the per-widget file; onReceive reads and writes every one of them on
         * each tap.
         */
        private const val KEY_DISPLAY = "display"
        private const val KEY_OPERAND1 = "operand1"
        private const val KEY_OPERAND2 = "operand2"
        private const val KEY_OPERATION = "operation"
        private const val KEY_LAST_BUTTON = "lastButton"
        private const val KEY_RESULT_SHOWN = "resultShown"
        private const val KEY_EXPECTING_NEW_INPUT = "expectingNewInput"
        private const val KEY_FORMULA = "formula"
        private const val KEY_SHOW_FORMULA = "showFormula"
        private const val DEFAULT_DISPLAY = "0"
        /**
         * Caps how many characters typing can add to display (digits, dot and a leading minus all
         * count) and sets the length at which formatResult switches to scientific notation.
         */
        private const val MAX_DISPLAY_LENGTH = 12

        /**
         * Values carried in the "button_id" extra; digit keys send their digit as a string
         * instead.
         */
        private const val BUTTON_PLUS = "plus"
        private const val BUTTON_MINUS = "minus"
        private const val BUTTON_MULTIPLY = "multiply"
        private const val BUTTON_DIVIDE = "divide"
        private const val BUTTON_CLEAR = "clear"
        private const val BUTTON_PLUSMINUS = "plusminus"
        private const val BUTTON_PERCENT = "percent"
        private const val BUTTON_EQUALS = "equals"
        private const val BUTTON_DOT = "dot"
        private const val BUTTON_BACKSPACE = "backspace"

        private const val TAG = "Calc"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Lets AppWidgetProvider dispatch its own broadcasts such as updates; the custom action is
        // handled below.
        super.onReceive(context, intent)

        if (intent.action == ACTION_BUTTON_CLICK) {
            val appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            // Without a widget id there is no preferences file to load, so the tap is dropped.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return

            val buttonId = intent.getStringExtra("button_id") ?: return
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // The id is part of the file name, so each placed widget keeps its own calculator.
            val prefs = context.getSharedPreferences("WidgetCalc_" + appWidgetId, Context.MODE_PRIVATE)
            val currentState = CalculatorState(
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

            // Returns a changed copy; currentState stays as loaded.
            val newState = processButtonClick(buttonId, currentState)

            val editor = prefs.edit()
            editor.putString(KEY_DISPLAY, newState.display)
            editor.putString(KEY_OPERAND1, newState.operand1)
            editor.putString(KEY_OPERAND2, newState.operand2)
            editor.putString(KEY_OPERATION, newState.operation)
            editor.putString(KEY_LAST_BUTTON, newState.lastButton)
            editor.putBoolean(KEY_RESULT_SHOWN, newState.resultShown)
            editor.putBoolean(KEY_EXPECTING_NEW_INPUT, newState.expectingNewInput)
            editor.putString(KEY_FORMULA, newState.formula)
            editor.putBoolean(KEY_SHOW_FORMULA, newState.showFormula)
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a quick next tap reads this state.
            editor.apply()

            val updatedViews = RemoteViews(context.packageName, R.layout.calc_layout)

            // The formula is shown only while showFormula is set, which happens after an operator
            // key; otherwise the number is formatted.
            val displayText = if (newState.showFormula && newState.formula.isNotEmpty()) {
                newState.formula
            } else {
                formatDisplay(newState.display)
            }

            updatedViews.setTextViewText(R.id.display, displayText)
            // Only the display text is set, so a partial update keeps the keys' click intents.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, updatedViews)
        }
    }

    /**
     * Mutable so handlers can edit the copy in place. display is the number being typed or the
     * last result; operand1 is the left side and later the running result; operand2 is kept after
     * equals so equals can repeat; formula is the text such as "12+3" shown while an operator is
     * pending.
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

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        /**
         * Redraws each requested instance, attaching click intents as well as the stored display
         * text.
         */
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize rebuilds the whole view, click intents included.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * The full draw used on update and resize: stored display or formula, plus every key's intent.
     * Any exception is logged so one failing widget does not stop the rest.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            val views = RemoteViews(context.packageName, R.layout.calc_layout)

            val prefs = context.getSharedPreferences("WidgetCalc_" + appWidgetId, Context.MODE_PRIVATE)
            val displayText = prefs.getString(KEY_DISPLAY, "0") ?: "0"
            val formula = prefs.getString(KEY_FORMULA, "") ?: ""
            val showFormula = prefs.getBoolean(KEY_SHOW_FORMULA, false)

            val formattedDisplay = if (showFormula && formula.isNotEmpty()) {
                formula
            } else {
                formatDisplay(displayText)
            }
            views.setTextViewText(R.id.display, formattedDisplay)

            // Click intents must be attached here because this RemoteViews replaces the widget's
            // whole view.
            setupButtonClickListeners(context, views, appWidgetId)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget: ${e.message}", e)
        }
    }

    private fun setupButtonClickListeners(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Digit keys send their own digit as the value, which processButtonClick matches with a
        // string range.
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
        setButtonClickListener(context, views, R.id.btn_plusminus, BUTTON_PLUSMINUS, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_percent, BUTTON_PERCENT, appWidgetId)
        setButtonClickListener(context, views, R.id.btn_dot, BUTTON_DOT, appWidgetId)

        setButtonClickListener(context, views, R.id.btn_backspace, BUTTON_BACKSPACE, appWidgetId)
    }

    private fun setButtonClickListener(
        context: Context,
        views: RemoteViews,
        buttonId: Int,
        value: String,
        appWidgetId: Int
    ) {
        // Explicit intent back to this class; onReceive reads the widget id and "button_id" extras
        // set below.
        val intent = Intent(context, Calc::class.java)
        intent.action = ACTION_BUTTON_CLICK
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        intent.putExtra("button_id", value)

        // Request code is unique per widget and button so the pending intents don't replace each other
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId * 100 + buttonId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(buttonId, pendingIntent)
    }

    private fun processButtonClick(buttonId: String, state: CalculatorState): CalculatorState {
        // The copy already stores the current key as lastButton, so handlers see this key there,
        // not the one before it.
        val newState = state.copy(lastButton = buttonId)

        when {
            // Digits compare inside the "0".."9" string range, while the operation names start
            // with letters that sort after "9" and fall through to the later branches.
            buttonId in "0".."9" -> handleNumberInput(newState, buttonId)
            buttonId == BUTTON_PLUS || buttonId == BUTTON_MINUS ||
                    buttonId == BUTTON_MULTIPLY || buttonId == BUTTON_DIVIDE ->
                handleOperationInput(newState, buttonId)
            buttonId == BUTTON_EQUALS -> handleEqualsInput(newState)
            buttonId == BUTTON_CLEAR -> resetCalculator(newState)
            buttonId == BUTTON_DOT -> handleDotInput(newState)
            buttonId == BUTTON_PLUSMINUS -> handlePlusMinusInput(newState)
            buttonId == BUTTON_PERCENT -> handlePercentInput(newState)
            buttonId == BUTTON_BACKSPACE -> handleBackspaceInput(newState)
        }

        return newState
    }

    private fun handleNumberInput(state: CalculatorState, number: String) {
        // Typing a digit after a result starts a new calculation and drops the old operands and
        // formula.
        if (state.resultShown || state.lastButton == BUTTON_EQUALS) {
            state.display = number
            state.resultShown = false
            state.operand1 = null
            state.operand2 = null
            state.operation = null
            state.expectingNewInput = false
            state.formula = number
            state.showFormula = false
            return
        }

        // After an operator the first digit replaces display, and it is also appended to the
        // formula, such as "12+" becoming "12+3".
        if (state.expectingNewInput) {
            state.display = number
            state.expectingNewInput = false
            state.formula += number
        } else if (state.display.length < MAX_DISPLAY_LENGTH) {
            state.display = if (state.display == DEFAULT_DISPLAY) {
                number
            } else {
                "${state.display}$number"
            }

            if (state.showFormula) {
                if (state.formula.isEmpty() || state.formula == DEFAULT_DISPLAY) {
                    state.formula = state.display
                } else if (state.operation != null) {
                    val operationSymbol = state.operation?.let { getOperationSymbol(it) } ?: ""
                    // The formula's right side is rebuilt from display after the left operand. With
                    // operand1 "12" and display now "34", this gives "12+34".
                    val left = state.operand1
                    if (left != null) {
                        state.formula = "$left$operationSymbol${state.display}"
                    }
                }
            } else {
                // With no operator pending, the formula only gets its first value here and is not
                // shown.
                if (state.formula.isEmpty()) {
                    state.formula = state.display
                }
            }
        }
    }

    private fun handleOperationInput(state: CalculatorState, operation: String) {
        // Chaining: for 2 + 3 then ×, operand2 becomes "3", calculateResult sets display to "5",
        // and the formula becomes "5×" before operand1 takes "5".
        if (state.operation != null && state.operand1 != null && !state.resultShown && !state.expectingNewInput) {
            state.operand2 = state.display
            calculateResult(state)
            state.formula = "${state.display}${getOperationSymbol(operation)}"
        } else {
            state.formula = "${state.display}${getOperationSymbol(operation)}"
        }

        // The next digit replaces the display, and the display switches to the formula.
        state.operation = operation
        state.operand1 = state.display
        state.resultShown = false
        state.expectingNewInput = true
        state.showFormula = true
    }

    private fun handleEqualsInput(state: CalculatorState) {
        // Equals with no pending operation does nothing.
        if (state.operation == null || state.operand1 == null) return

        // lastButton is already equals here, so this runs only when no result is shown. On a
        // repeat press, operand2 is kept and operand1 holds the last result, so 2+3= gives 5 and a
        // second = gives 8.
        if (!state.resultShown || state.lastButton != BUTTON_EQUALS) {
            state.operand2 = state.display
            val operationSymbol = getOperationSymbol(state.operation!!)

            // Completes a formula left like "5+" with the right operand, which gives "5+3".
            if (state.formula.contains(operationSymbol)) {
                val parts = state.formula.split(operationSymbol)
                if (parts.size > 1 && parts[1].isEmpty()) {
                    state.formula = "${state.formula}${state.display}"
                }
            }
        }

        calculateResult(state)
        state.resultShown = true
        state.expectingNewInput = true
        // The result shows as a number, and the next digit starts a new calculation.
        state.showFormula = false
    }

    private fun handlePlusMinusInput(state: CalculatorState) {
        // Right after an operator or result there is no typed number, so the sign applies to a
        // fresh "0".
        if (state.expectingNewInput) {
            state.display = DEFAULT_DISPLAY
            state.expectingNewInput = false
        }

        // A "0" display is never negated, so display never becomes "-0".
        if (state.display != DEFAULT_DISPLAY) {
            state.display = if (state.display.startsWith("-")) {
                state.display.substring(1)
            } else {
                "-${state.display}"
            }

            // Keeps the formula's right operand in step with the negated display.
            if (state.showFormula && state.operation != null) {
                val operationSymbol = state.operation?.let { getOperationSymbol(it) } ?: ""
                val left = state.operand1
                if (left != null) {
                    state.formula = "$left$operationSymbol${state.display}"
                }
            }
        }
    }

    private fun handlePercentInput(state: CalculatorState) {
        // After an operator or result, percent applies to "0" and gives "0".
        if (state.expectingNewInput) {
            state.display = DEFAULT_DISPLAY
            state.expectingNewInput = false
        }

        try {
            val value = BigDecimal(state.display)
            // Divides by 100 at ten decimal places; "50" becomes 0.5, which formatResult renders
            // as "0.5". A non-numeric display such as "Error" throws and falls to the catch.
            val result = value.divide(BigDecimal("100"), 10, RoundingMode.HALF_UP)
            state.display = formatResult(result)

            if (state.showFormula && state.operation != null) {
                val operationSymbol = state.operation?.let { getOperationSymbol(it) } ?: ""
                val left = state.operand1
                if (left != null) {
                    state.formula = "$left$operationSymbol${state.display}"
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating percent", e)
            state.display = "Error"
        }
    }

    private fun handleBackspaceInput(state: CalculatorState) {
        // A shown result or just-pressed operator is cleared to "0" instead of losing one
        // character; the formula is left as it was.
        if (state.resultShown || state.expectingNewInput) {
            state.display = DEFAULT_DISPLAY
            state.resultShown = false
            state.expectingNewInput = false
            return
        }

        // Removes the last character; "12" becomes "1", and a single character such as "7" becomes
        // "0".
        if (state.display.removePrefix("-").length > 1) {
            state.display = state.display.substring(0, state.display.length - 1)
        } else {
            state.display = DEFAULT_DISPLAY
        }
        
        // Rebuilds the formula's right side after the deletion, the same way digit input does.
        if (state.showFormula && state.operation != null) {
            val operationSymbol = getOperationSymbol(state.operation!!)
            val left = state.operand1
            if (left != null) {
                state.formula = "$left$operationSymbol${state.display}"
            }
        }
    }

    private fun handleDotInput(state: CalculatorState) {
        // Starting a number with a dot gives "0.", and the formula's right side becomes "0.": "5+"
        // becomes "5+0.".
        if (state.resultShown || state.lastButton == BUTTON_EQUALS || state.expectingNewInput) {
            if (state.resultShown) {
                state.operand1 = null
                state.operand2 = null
                state.operation = null
            }
            state.display = "0."
            state.resultShown = false
            state.expectingNewInput = false
            
            if (state.showFormula && state.operation != null) {
                val operationSymbol = getOperationSymbol(state.operation!!)
                if (!state.formula.endsWith(operationSymbol)) {
                    state.formula = "${state.formula.substringBeforeLast(operationSymbol)}$operationSymbol" +
                            "0."
                } else {
                    state.formula = "${state.formula}0."
                }
            } else if (state.showFormula) {
                // With a formula shown but no operation, the formula restarts at "0.".
                state.formula = "0."
            }
            return
        }

        // Adds at most one dot, and only below the length cap.
        if (!state.display.contains(".") && state.display.length < MAX_DISPLAY_LENGTH) {
            state.display = "${state.display}."

            if (state.showFormula && state.operation != null) {
                val operationSymbol = getOperationSymbol(state.operation!!)
                val left = state.operand1
                if (left != null) {
                    state.formula = "$left$operationSymbol${state.display}"
                }
            }
        }
    }

    /**
     * Leaves state untouched when an operand is missing or the operation is unknown. A parse
     * failure, such as operand1 holding "Error", sets display to "Error".
     */
    private fun calculateResult(state: CalculatorState) {
        try {
            val num1 = state.operand1?.let { BigDecimal(it) } ?: return
            val num2 = state.operand2?.let { BigDecimal(it) } ?: return

            val result = when (state.operation) {
                BUTTON_PLUS -> num1.add(num2)
                BUTTON_MINUS -> num1.subtract(num2)
                BUTTON_MULTIPLY -> num1.multiply(num2)
                BUTTON_DIVIDE -> {
                    // Division by zero shows "Error" and leaves operand1 as it was.
                    if (num2.compareTo(BigDecimal.ZERO) == 0) {
                        state.display = "Error"
                        return
                    }
                    // Ten decimal places with HALF_UP rounding; 1÷3 gives 0.3333333333.
                    num1.divide(num2, 10, RoundingMode.HALF_UP)
                }
                else -> return
            }

            state.display = formatResult(result)
            // The formatted result becomes the left operand, which allows both chaining and
            // repeated equals.
            state.operand1 = state.display
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating result", e)
            state.display = "Error"
        }
    }

    /**
     * Trailing zeros are stripped first. 0.3333333333 is 12 characters and stays plain;
     * 1234567890000 (13 characters) becomes "1.234568E12"; 100 strips to 1E+2, whose scale is
     * negative, so it prints as "100" through BigInteger.
     */
    private fun formatResult(value: BigDecimal): String {
        val stripped = value.stripTrailingZeros()
        return when {
            stripped.toPlainString().length > MAX_DISPLAY_LENGTH ->
                DecimalFormat("0.######E0", DecimalFormatSymbols(Locale.ROOT)).format(stripped)
            stripped.scale() <= 0 -> stripped.toBigInteger().toString()
            else -> stripped.toPlainString()
        }
    }

    /**
     * Integers get grouped digits, such as "1234567" becoming "1,234,567" in an English locale.
     * Values with a fractional scale return as typed, and unparsable text returns unchanged
     * through the catch. Scientific results from formatResult also return as they are, since
     * grouping would expand them back into long plain numbers.
     */
    private fun formatDisplay(value: String): String {
        if (value == "Error" || value.contains("E")) return value

        return try {
            val bd = BigDecimal(value)
            if (bd.scale() <= 0 && !value.endsWith(".")) {
                val formatter = DecimalFormat("#,###")
                formatter.format(bd)
            } else {
                value
            }
        } catch (e: Exception) {
            value
        }
    }

    /**
     * The same symbols build the formula text and split it back into operands, so both uses must
     * agree.
     */
    private fun getOperationSymbol(operation: String): String {
        return when (operation) {
            BUTTON_PLUS -> "+"
            BUTTON_MINUS -> "-"
            BUTTON_MULTIPLY -> "×"
            BUTTON_DIVIDE -> "÷"
            else -> ""
        }
    }

    /**
     * Only ever called with 0 to 9 from setupButtonClickListeners.
     */
    private fun getButtonResourceId(number: Int): Int {
        return when (number) {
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
            else -> throw IllegalArgumentException("Invalid button number: $number")
        }
    }

    /**
     * lastButton is not reset; it already holds the clear key from processButtonClick.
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
}
