/*
 * Holds the calculator state in a StateFlow for the UI: each input method passes the current
 * snapshot to a CalculatorEngine and publishes the returned state, so collectors of state see
 * every transition.
 */
package com.pelvevio.loitsio.calculator

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class CalculatorViewModel : ViewModel() {
    private val engine = CalculatorEngine()
    private val _state = MutableStateFlow(CalculatorState())
    /**
     * Read-only view; only the methods below change the value.
     */
    public val state: StateFlow<CalculatorState> = _state.asStateFlow()

    public fun onDigit(digit: Char) {
        _state.value = engine.onDigit(_state.value, digit)
    }

    public fun onDecimal() {
        _state.value = engine.onDecimal(_state.value)
    }

    public fun onBackspace() {
        _state.value = engine.onBackspace(_state.value)
    }

    public fun onSignToggle() {
        _state.value = engine.onSignToggle(_state.value)
    }

    public fun onOperation(operation: CalculatorOperation) {
        _state.value = engine.onOperation(_state.value, operation)
    }

    public fun onEquals() {
        _state.value = engine.onEquals(_state.value)
    }

    public fun onClear() {
        _state.value = engine.onClear(_state.value)
    }
}
