/*
 * Bundles three no-argument callbacks, named for read, write and combined requests.
 */
package com.pelvevio.loitsio.ui.screens

data class CalendarPermissionHandlers(
    val requestRead: () -> Unit,
    val requestWrite: () -> Unit,
    val requestBoth: () -> Unit
)
