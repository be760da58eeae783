/*
 * Holds owned entitlements and cosmetics and derives Pro status, plan and feature access from
 * them; the default state has no entitlements, so it reads as FREE.
 */
package com.pelvevio.loitsio.domain

data class EntitlementState(
    val activeEntitlements: Set<ProductEntitlement> = emptySet(),
    val ownedCosmeticProductIds: Set<String> = emptySet(),
    val source: EntitlementSource = EntitlementSource.LOCAL_DEFAULT,
    val lastVerifiedAtMillis: Long = 0L
) {
    val hasPro: Boolean
        get() = ProductEntitlement.PRO_SUBSCRIPTION in activeEntitlements ||
            ProductEntitlement.PRO_LIFETIME in activeEntitlements

    /**
     * Free features pass without checking entitlements; for example, CLOUD_SYNC passes only with
     * Pro.
     */
    fun canAccess(feature: AppFeature): Boolean = feature.freeByDefault || hasPro

    fun ownsCosmetic(productId: String): Boolean = productId in ownedCosmeticProductIds

    val commercialPlan: CommercialPlan
        get() = if (hasPro) CommercialPlan.PRO else CommercialPlan.FREE
}
