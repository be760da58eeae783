/*
 * Holds the four task fields that the next-tasks widget shows.
 */
package com.pelvevio.loitsio.widget

data class NextWidgetItem(
    val id: String,
    val title: String,
    val dueDate: Long?,
    val priority: Int
)
