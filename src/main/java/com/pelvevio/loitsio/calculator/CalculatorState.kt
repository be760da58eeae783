/*
 * Immutable snapshot of one calculator: display text, stored left operand and operator, entry
 * mode, last operation and any error.
 */
package com.pelvevio.loitsio.calculator

data class CalculatorState(
    val display: String = "0",
    val accumulator: Double? = null,
    val pendingOperation: CalculatorOperation? = null,
    val isEnteringNumber: Boolean = true,
    val lastOperand: Double? = null,
    val lastOperation: CalculatorOperation? = null,
    val error: CalculatorError? = null,
)
