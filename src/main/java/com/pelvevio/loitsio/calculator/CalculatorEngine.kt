/*
 * Implements a four-function calculator as pure transitions: each handler takes an immutable
 * CalculatorState and returns a new copy, which the caller must feed into the next call. Entry
 * handlers edit the display string. onOperation stores the shown value as the accumulator and goes
 * through onEquals when a second operand was typed. onEquals computes in BigDecimal, and a
 * recorded error freezes most input until a digit, decimal or clear.
 */
package com.pelvevio.loitsio.calculator

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

class CalculatorEngine {
    fun onDigit(state: CalculatorState, digit: Char): CalculatorState {
        // An error is cleared by restarting from a fresh state and then applying the digit to it.
        if (state.error != null) {
            return onDigit(CalculatorState(), digit)
        }

        // After an operator or a result, the first digit replaces the display instead of appending
        // to it.
        if (!state.isEnteringNumber) {
            return state.copy(display = digit.toString(), isEnteringNumber = true)
        }

        // Only digits count toward MAX_DIGITS, so a sign or decimal point does not use up the
        // limit; further digits are ignored.
        val currentDigits = state.display.count { it.isDigit() }
        if (currentDigits >= MAX_DIGITS) {
            return state
        }

        val newDisplay = if (state.display == "0") {
            digit.toString()
        } else {
            state.display + digit
        }

        return state.copy(display = newDisplay)
    }

    fun onDecimal(state: CalculatorState): CalculatorState {
        if (state.error != null) {
            return CalculatorState(display = "0.")
        }

        if (!state.isEnteringNumber) {
            return state.copy(display = "0.", isEnteringNumber = true)
        }

        if (state.display.contains('.')) {
            return state
        }

        return state.copy(display = state.display + ".")
    }

    fun onBackspace(state: CalculatorState): CalculatorState {
        if (state.error != null || !state.isEnteringNumber) {
            return state
        }

        // A single character, or a minus sign with one digit such as "-5", falls back to "0"
        // rather than leaving an empty or bare sign.
        return if (state.display.length <= 1 || (state.display.length == 2 && state.display.startsWith("-"))) {
            state.copy(display = "0")
        } else {
            state.copy(display = state.display.dropLast(1))
        }
    }

    fun onSignToggle(state: CalculatorState): CalculatorState {
        if (state.error != null) {
            return state
        }

        // Also applies to a shown result; "0" stays unsigned so no negative zero appears.
        val newDisplay = when {
            state.display.startsWith("-") -> state.display.substring(1)
            state.display == "0" -> state.display
            else -> "-${state.display}"
        }

        return state.copy(display = newDisplay)
    }

    fun onOperation(state: CalculatorState, operation: CalculatorOperation): CalculatorState {
        if (state.error != null) {
            return state
        }

        val currentValue = state.display.toDoubleOrNull() ?: 0.0

        if (state.accumulator == null) {
            return state.copy(
                accumulator = currentValue,
                pendingOperation = operation,
                isEnteringNumber = false,
            )
        }

        // Pressing a second operator before typing a new number only swaps the pending operation.
        if (!state.isEnteringNumber) {
            return state.copy(pendingOperation = operation)
        }

        // Evaluates the pending operation first, so 2 + 3 × leaves display 5, accumulator 5 and
        // MULTIPLY pending.
        val chained = onEquals(state)
        val chainedValue = chained.display.toDoubleOrNull() ?: 0.0

        return chained.copy(
            accumulator = chainedValue,
            pendingOperation = operation,
            isEnteringNumber = false,
        )
    }

    fun onEquals(state: CalculatorState): CalculatorState {
        if (state.error != null) {
            return state
        }

        val displayedValue = state.display.toDoubleOrNull() ?: 0.0
        val left = state.accumulator
        val right = displayedValue

        if (left != null) {
            val operation = state.pendingOperation ?: return state
            return try {
                // Going through the Double's text keeps short decimals exact: 0.1 + 0.2 gives
                // exactly 0.3 here.
                val leftDecimal = BigDecimal(left.toString())
                val rightDecimal = BigDecimal(right.toString())

                val result = when (operation) {
                    CalculatorOperation.ADD -> leftDecimal.add(rightDecimal, MATH_CONTEXT)
                    CalculatorOperation.SUBTRACT -> leftDecimal.subtract(rightDecimal, MATH_CONTEXT)
                    CalculatorOperation.MULTIPLY -> leftDecimal.multiply(rightDecimal, MATH_CONTEXT)
                    CalculatorOperation.DIVIDE -> {
                        // compareTo ignores scale, so both 0.0 and 0 count as zero.
                        if (rightDecimal.compareTo(BigDecimal.ZERO) == 0) {
                            return state.copy(
                                display = "/ZERO",
                                error = CalculatorError.DIVISION_BY_ZERO,
                            )
                        }
                        leftDecimal.divide(rightDecimal, MATH_CONTEXT)
                    }
                }

                // With the accumulator cleared, pressing equals again returns the state unchanged.
                state.copy(
                    display = formatResult(result),
                    accumulator = null,
                    pendingOperation = null,
                    isEnteringNumber = false,
                    lastOperand = right,
                    lastOperation = operation,
                )
            } catch (e: Exception) {
                state.copy(display = "/ZERO", error = CalculatorError.DIVISION_BY_ZERO)
            }
        }

        return state
    }

    fun onClear(state: CalculatorState): CalculatorState = CalculatorState()

    // Drops trailing zeros and avoids showing a negative zero.
    private fun formatResult(value: BigDecimal): String {
        // toPlainString keeps stripped values out of exponent form, so 1000 shows as 1000, not
        // 1E+3.
        val normalized = value.stripTrailingZeros().toPlainString()
        return if (normalized == "-0") "0" else normalized
    }

    companion object {
        private const val MAX_DIGITS = 10

        /**
         * Twenty significant digits with half-up rounding, so 1 ÷ 3 shows twenty 3s after the
         * point.
         */
        private val MATH_CONTEXT = MathContext(20, RoundingMode.HALF_UP)
    }
}
