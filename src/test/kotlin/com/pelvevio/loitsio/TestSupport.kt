package com.pelvevio.loitsio

import android.os.Looper
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import org.robolectric.Shadows.shadowOf

/**
 * Forgets the app's single database and settings store, which outlive a test's application in
 * Robolectric, so a test starts on fresh ones in its own files.
 */
fun resetAppData() {
    val holder = LoitsioDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (holder.get(null) as LoitsioDatabase?)?.close()
    holder.set(null, null)
    SettingsDataStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    val delegate = Class.forName("com.pelvevio.loitsio.data.preferences.SettingsDataStoreKt")
        .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
}

/** Runs the main looper and waits, up to five seconds, until [until] holds. */
fun settle(until: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(10)
    }
    throw AssertionError("state never settled")
}
