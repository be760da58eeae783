/*
 * Severity tiers, None through High, that ChaosState.level chooses between.
 */
package com.pelvevio.loitsio.domain.model

enum class ChaosLevel {
    None,
    Low,
    Medium,
    High
}
