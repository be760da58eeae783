/*
 * Picks the limits for an entitlement state: Pro holders get proLimits and everyone else gets
 * freeLimits.
 */
package com.pelvevio.loitsio.domain

object FreeProPolicy {
    /**
     * Int.MAX_VALUE as a cap makes every inclusive check pass for any Int count.
     */
    const val UNLIMITED = Int.MAX_VALUE

    val freeLimits = FeatureLimits(
        clipboardHistoryEntries = 25,
        automationRules = 1,
        activeProjects = 3
    )

    val proLimits = FeatureLimits(
        clipboardHistoryEntries = UNLIMITED,
        automationRules = UNLIMITED,
        activeProjects = UNLIMITED
    )

    fun limitsFor(entitlements: EntitlementState): FeatureLimits =
        if (entitlements.hasPro) proLimits else freeLimits
}
