package com.pelvevio.loitsio

import com.pelvevio.loitsio.data.local.LoitsioDatabase

/**
 * Persists edited clipboard text.
 *
 * Opens the Loitsio database and updates the text column for the given entry.
 */
suspend fun MainActivity.updateClipboardText(id: String, newText: String) {
    // The shared database is obtained with the application context rather than the activity.
    val db = LoitsioDatabase.getInstance(applicationContext)
    db.clipboardEntryDao().updateText(id, newText)
}
