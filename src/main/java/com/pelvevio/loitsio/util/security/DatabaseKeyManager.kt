package com.pelvevio.loitsio.util.security

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * The install's one secret: the database passphrase, whose first 32 bytes are also the AES key of
 * the task image files. It is made at random on first use and kept in app-private storage that
 * backups leave out, so every launch of one install reads the same bytes; a restored backup or
 * another device never carries it.
 */
object DatabaseKeyManager {
    private const val KEY_FILE = "loitsio_database.key"
    private const val KEY_BYTES = 32

    @Synchronized
    fun getDatabaseKey(context: Context): ByteArray {
        val file = File(context.noBackupFilesDir, KEY_FILE)
        if (file.length() == KEY_BYTES.toLong()) return file.readBytes()
        val key = ByteArray(KEY_BYTES).also { bytes -> SecureRandom().nextBytes(bytes) }
        file.writeBytes(key)
        return key
    }
}
