/*
 * Run kinds, one per FocusRun factory, with CUSTOM for caller-chosen durations.
 */
package com.pelvevio.loitsio.domain.model

enum class FocusRunType {
    QUICK,
    STANDARD,
    DEEP,
    RAID,
    CUSTOM
}
