// Stand-in for Android's calendar provider (CalendarContract.AUTHORITY), which Robolectric does not
// have: the calendars and events that a test or the start command inserts live in an in-memory
// SQLite database. It answers the Instances range query (single events; recurrences are not
// expanded) and queries and updates of Events, so AndroidCalendarEventRepository runs unchanged.
// Register it with Robolectric.buildContentProvider(CalendarProvider::class.java)
// .create(CalendarContract.AUTHORITY).
package com.android.providers.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, " +
                "calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 700)"
        )
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, " +
                "description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0)"
        )
        db.execSQL(
            "CREATE VIEW instances AS SELECT e._id AS event_id, e.calendar_id, e.title, e.description, " +
                "e.eventLocation, e.dtstart AS begin, CAST(COALESCE(e.dtend, e.dtstart) AS INTEGER) AS end, e.allDay, " +
                "c.calendar_displayName, c.calendar_color, c.calendar_access_level " +
                "FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id"
        )
        return true
    }

    /** The table a URI names, and the clause its path adds: an id, or an instances range. */
    private fun target(uri: Uri, selection: String?, args: Array<String>?): Triple<String, String?, Array<String>?> {
        val path = uri.pathSegments
        val (clause, clauseArgs) = when {
            // instances/when/<begin>/<end>: the instances that overlap the range, as the real one
            path[0] == "instances" -> "begin <= ? AND end >= ?" to arrayOf(path[3], path[2])
            path.size > 1 -> "_id = ?" to arrayOf(path[1])
            else -> return Triple(path[0], selection, args)
        }
        val where = if (selection.isNullOrBlank()) clause else "$clause AND ($selection)"
        return Triple(path[0], where, clauseArgs + args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db.query(table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db.update(table, values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db.delete(table, where, args)
    }

    override fun getType(uri: Uri): String? = null
}
