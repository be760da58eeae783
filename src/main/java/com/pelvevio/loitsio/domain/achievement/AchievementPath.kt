/*
 * Lists the four paths that an achievement can belong to.
 */
package com.pelvevio.loitsio.domain.achievement

enum class AchievementPath {
    Consistency,
    Power,
    Focus,
    Lore,
}
