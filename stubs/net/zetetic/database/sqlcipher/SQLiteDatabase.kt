// Stand-in for sqlcipher-android's SQLiteDatabase (its native library cannot load on this host):
// only the members the app calls, handing on to Android's own SQLite without encryption, so a
// passphrase is accepted and ignored.
package net.zetetic.database.sqlcipher

import android.database.sqlite.SQLiteDatabase as AndroidSQLiteDatabase

class SQLiteDatabase private constructor(private val database: AndroidSQLiteDatabase) {
    /** Runs a statement as it is, whatever it returns. */
    fun rawExecSQL(sql: String) {
        database.rawQuery(sql, null).use { it.moveToFirst() }
    }

    fun close() = database.close()

    companion object {
        const val OPEN_READWRITE = AndroidSQLiteDatabase.OPEN_READWRITE
        const val OPEN_READONLY = AndroidSQLiteDatabase.OPEN_READONLY

        @Suppress("UNUSED_PARAMETER")
        fun openDatabase(
            path: String,
            password: ByteArray,
            factory: AndroidSQLiteDatabase.CursorFactory?,
            flags: Int,
            errorHandler: android.database.DatabaseErrorHandler?,
            hook: Any?,
        ): SQLiteDatabase = SQLiteDatabase(AndroidSQLiteDatabase.openDatabase(path, factory, flags, errorHandler))
    }
}
