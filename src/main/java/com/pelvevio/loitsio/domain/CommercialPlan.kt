/*
 * Names the two plans that EntitlementState.commercialPlan derives from hasPro.
 */
package com.pelvevio.loitsio.domain

enum class CommercialPlan {
    FREE,
    PRO
}
