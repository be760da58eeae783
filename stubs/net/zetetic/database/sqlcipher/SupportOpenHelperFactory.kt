// Stand-in for sqlcipher-android's SupportOpenHelperFactory: that library's native code is built
// for Android devices only and cannot load on this host. It hands on to Android's own SQLite
// through androidx's framework helper, so the database is NOT encrypted here; the passphrase is
// accepted and unused.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("UNUSED_PARAMETER") password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    private val delegate = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        delegate.create(configuration)
}
