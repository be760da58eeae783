package com.pelvevio.loitsio.data.local.migration

import android.content.Context
import android.util.Log

import java.io.File

import net.zetetic.database.sqlcipher.SQLiteDatabase

object EncryptionMigrationHelper {
    private const val TAG = "EncryptionMigration"

    fun migrateToEncryptedIfNecessary(context: Context, dbName: String, passphrase: ByteArray) {
        // Load SQLCipher library; Room's SupportOpenHelperFactory needs it too, also on a fresh
        // install with no file to convert.
        System.loadLibrary("sqlcipher")

        val dbFile = context.getDatabasePath(dbName)
        if (!dbFile.exists()) return

        // Success with the key means already encrypted; any exception is treated as plaintext, so
        // other open errors also lead here.
        try {
            // Try to open with key
            val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, passphrase, null, SQLiteDatabase.OPEN_READONLY, null, null)
            db.close()
            Log.d(TAG, "Database is already encrypted or empty.")
        } catch (e: Exception) {
            // Likely unencrypted!
            Log.d(TAG, "Database cannot be opened with key (likely unencrypted). Attempting migration...")
            
            // The encrypted copy is written next to the original, so it can be renamed into place.
            val tempDbFile = File(dbFile.parentFile, "${dbFile.name}.encrypted")
            if (tempDbFile.exists()) tempDbFile.delete()

            try {
                val unencryptedDb = SQLiteDatabase.openDatabase(dbFile.absolutePath, ByteArray(0), null, SQLiteDatabase.OPEN_READWRITE, null, null)
                
                try {
                    // Export unencrypted db to a NEW encrypted db file
                    val passphraseHex = passphrase.joinToString("") { "%02x".format(it) }
                    unencryptedDb.rawExecSQL("ATTACH DATABASE '${tempDbFile.absolutePath}' AS encrypted KEY X'$passphraseHex'")
                    // Copies schema and data from main into the attached encrypted file.
                    unencryptedDb.rawExecSQL("SELECT sqlcipher_export('encrypted')")
                    unencryptedDb.rawExecSQL("DETACH DATABASE encrypted")
                } finally {
                    unencryptedDb.close()
                }

                // Replace old with new
                if (dbFile.delete()) {
                    if (tempDbFile.renameTo(dbFile)) {
                        Log.i(TAG, "Database successfully encrypted.")
                    } else {
                        Log.e(TAG, "Failed to move encrypted database into place.")
                    }
                } else {
                    tempDbFile.delete()
                    Log.e(TAG, "Failed to delete old unencrypted database.")
                }
            } catch (e2: Exception) {
                Log.e(TAG, "Encryption migration failed!", e2)
                if (tempDbFile.exists()) tempDbFile.delete()
            }
        }
    }
}
