/*
 * Holds tuning values for the tilt processor and rejects inconsistent combinations in the
 * constructor.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerTiltSettings(
    val deadZoneDegrees: Double = 2.0,
    val fullSpeedDegrees: Double = 18.0,
    val sensitivity: Double = 1.0,
    val inverted: Boolean = false,
    val smoothingFactor: Double = 0.18,
) {
    init {
        require(deadZoneDegrees >= 0.0) { "deadZoneDegrees cannot be negative" }
        // Strictly greater keeps the processor's ramp divisor, fullSpeed minus deadZone, positive,
        // so it never divides by zero.
        require(fullSpeedDegrees > deadZoneDegrees) {
            "fullSpeedDegrees must exceed the dead zone"
        }
        require(sensitivity > 0.0) { "sensitivity must be positive" }
        require(smoothingFactor in 0.0..1.0) { "smoothingFactor must be between 0 and 1" }
    }
}
