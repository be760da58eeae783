/*
 * Records where an EntitlementState came from; LOCAL_DEFAULT is its default.
 */
package com.pelvevio.loitsio.domain

enum class EntitlementSource {
    LOCAL_DEFAULT,
    PLAY_BILLING,
    RESTORED_PURCHASE
}
