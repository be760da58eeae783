/*
 * Purchase kinds; holding either one makes EntitlementState.hasPro true.
 */
package com.pelvevio.loitsio.domain

enum class ProductEntitlement {
    PRO_SUBSCRIPTION,
    PRO_LIFETIME
}
