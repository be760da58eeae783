/*
 * Unit tests for the calculator engine. A helper folds a string of keys through the engine,
 * starting from a blank state. Symbols map to the operations, equals, decimal point, backspace and
 * sign toggle, and any other character is passed on as a digit.
 */
package com.pelvevio.loitsio.calculator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalculatorEngineTest {
    private val engine = CalculatorEngine()

    /**
     * Each key's resulting state is the input for the next key, so a string replays a whole
     * session.
     */
    private fun press(keys: String): CalculatorState = keys.fold(CalculatorState()) { state, key ->
        when (key) {
            '+' -> engine.onOperation(state, CalculatorOperation.ADD)
            '-' -> engine.onOperation(state, CalculatorOperation.SUBTRACT)
            '*' -> engine.onOperation(state, CalculatorOperation.MULTIPLY)
            '/' -> engine.onOperation(state, CalculatorOperation.DIVIDE)
            '=' -> engine.onEquals(state)
            '.' -> engine.onDecimal(state)
            '<' -> engine.onBackspace(state)
            '~' -> engine.onSignToggle(state)
            else -> engine.onDigit(state, key)
        }
    }

    @Test
    fun chainsOperatorsAndKeepsDecimalsExact() {
        assertEquals("40", press("12*3+4=").display)
        assertEquals("0.3", press(".1+.2=").display)
        // The result runs to twenty digits after the point.
        assertEquals("0.33333333333333333333", press("1/3=").display)
        assertEquals("6", press("2+*3=").display) // a second operator only swaps the first
    }

    @Test
    fun divisionByZeroShowsErrorAndNextDigitStartsOver() {
        val failed = press("7/0=")
        assertEquals(CalculatorError.DIVISION_BY_ZERO, failed.error)
        val restarted = engine.onDigit(failed, '5')
        assertEquals("5", restarted.display)
        assertNull(restarted.error)
    }

    @Test
    fun entryRulesLimitDigitsAndLeadingZeros() {
        assertEquals("7", press("007").display)
        // The eleventh digit is dropped, which caps entry at ten digits.
        assertEquals("1234567890", press("12345678901").display)
        // Toggling the sign and then deleting the only digit leaves "0", not "-" or an empty
        // display.
        assertEquals("0", press("7~<").display)
        // The second decimal point is ignored.
        assertEquals("1.5", press("1..5").display)
    }
}
