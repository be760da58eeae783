package com.pelvevio.loitsio

import com.pelvevio.loitsio.data.local.LoitsioDatabase

/**
 * Persists an edited clipboard image.
 *
 * Opens the Loitsio database and updates the image bytes for the given entry.
 */
suspend fun MainActivity.updateClipboardImage(id: String, newBytes: ByteArray) {
    // The shared database is obtained with the application context rather than the activity.
    val db = LoitsioDatabase.getInstance(applicationContext)
    db.clipboardEntryDao().updateImage(id, newBytes)
}
