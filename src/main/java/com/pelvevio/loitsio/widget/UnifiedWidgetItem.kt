/*
 * Holds one widget row, either a task or a calendar event, with an optional color.
 */
package com.pelvevio.loitsio.widget

data class UnifiedWidgetItem(
    val id: String,
    val title: String,
    val timeMillis: Long?,
    val type: ItemType,
    val color: Int? = null
)
