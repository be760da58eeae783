/*
 * Failure kinds stored in CalculatorState.error; while one is set, most engine input is blocked.
 */
package com.pelvevio.loitsio.calculator

enum class CalculatorError {
    DIVISION_BY_ZERO,
}
