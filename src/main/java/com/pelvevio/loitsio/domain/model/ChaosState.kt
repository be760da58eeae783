/*
 * Holds how many tasks are overdue and their summed overdue days, and maps both to a ChaosLevel.
 */
package com.pelvevio.loitsio.domain.model

data class ChaosState(
    val overdueTaskCount: Int = 0,
    val totalOverdueDays: Double = 0.0
) {
    val level: ChaosLevel
        get() = when {
            // Tiers are checked highest first, so either measure alone can lift the level: 2 tasks
            // with 12 overdue days gives Medium.
            overdueTaskCount >= 8 || totalOverdueDays >= 30 -> ChaosLevel.High
            overdueTaskCount >= 4 || totalOverdueDays >= 10 -> ChaosLevel.Medium
            overdueTaskCount > 0 || totalOverdueDays > 0 -> ChaosLevel.Low
            else -> ChaosLevel.None
        }
}
