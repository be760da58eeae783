package com.pelvevio.loitsio

import com.pelvevio.loitsio.data.local.LoitsioDatabase

/** Closes the app's single database and forgets it, so a test starts on a fresh one. */
fun resetDatabase() {
    val holder = LoitsioDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (holder.get(null) as LoitsioDatabase?)?.close()
    holder.set(null, null)
}
