/*
 * Binary operators the engine applies between the accumulator and the displayed operand.
 */
package com.pelvevio.loitsio.calculator

enum class CalculatorOperation {
    ADD,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
}
