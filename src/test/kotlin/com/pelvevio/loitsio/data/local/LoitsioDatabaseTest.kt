package com.pelvevio.loitsio.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.pelvevio.loitsio.data.local.entities.ClipboardEntryEntity
import com.pelvevio.loitsio.data.local.entities.NoteEntity
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.data.local.entities.toDomain
import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.domain.model.Subtask
import com.pelvevio.loitsio.domain.model.Task
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Closes the app's single instance and forgets it, as a new launch would find it. */
internal fun closeDatabase() {
    val holder = LoitsioDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (holder.get(null) as LoitsioDatabase?)?.close()
    holder.set(null, null)
}

@RunWith(RobolectricTestRunner::class)
class LoitsioDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun forgetDatabase() = closeDatabase()

    private fun reopen(): LoitsioDatabase = closeDatabase().let { LoitsioDatabase.getInstance(context) }

    @Test
    fun taskWithSubtasksRemindersImagesAndTimersSurvivesReopening() = runBlocking {
        val task = Task(
            id = "t1", title = "Brew", createdAt = 10, dueDate = 99, priority = 2,
            subtasks = listOf(Subtask("Water", completed = true), Subtask("Herbs")),
            reminders = listOf(Reminder("r1", "t1", 50, "soon", isAlarm = true)),
        )
        val image = TaskImageEntity("i1", "t1", "a.bin", "image/png", null, 20, 11)
        val timer = TaskTimerEntity("m1", "t1", "Boil", elapsedMillis = 500)
        LoitsioDatabase.getInstance(context).run {
            taskDao().upsertTaskWithSubtasks(task)
            taskImageDao().insert(image)
            taskTimerDao().insert(timer)
            // Saving an edit keeps the rows that hang on the task.
            taskDao().upsertTaskWithSubtasks(task.copy(title = "Brew tea"))
        }
        val database = reopen()
        assertEquals(task.copy(title = "Brew tea"), database.taskDao().getTask("t1")!!.toDomain())
        assertEquals(listOf(image), database.taskImageDao().forTask("t1"))
        assertEquals(listOf(timer), database.taskTimerDao().forTask("t1"))
    }

    @Test
    fun noteWithImagesSurvivesReopening() = runBlocking {
        val note = NoteEntity("n1", "Runes", "a\u001eb", 5, null)
        val images = listOf(NoteImageEntity("p1", "n1", "x.bin", "image/jpeg", 4, 3, 1), NoteImageEntity("p2", "n1", "y.bin", "image/png", null, null, 2))
        LoitsioDatabase.getInstance(context).run {
            noteDao().upsertNote(note)
            images.reversed().forEach { noteImageDao().insert(it) }
            noteDao().upsertNote(note)
        }
        val database = reopen()
        assertEquals(listOf(note), database.noteDao().observeAllNotes().first())
        assertEquals(images, database.noteImageDao().forNote("n1"))
    }

    @Test
    fun clipboardEntryIsEditedAndTrimmedToTheNewest() = runBlocking {
        val dao = LoitsioDatabase.getInstance(context).clipboardEntryDao()
        (1..3).forEach { dao.insert(ClipboardEntryEntity("c$it", "TEXT", "text $it", null, null, it.toLong())) }
        dao.updateText("c2", "edited")
        dao.trimToLimit(2)
        assertEquals(listOf("text 3", "edited"), dao.observeAll().first().map { it.text })
    }

    @Test
    fun versionOneDatabaseMigratesToTheCurrentSchema() = runBlocking {
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("loitsio.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE tasks (id TEXT NOT NULL, title TEXT NOT NULL, createdAt INTEGER NOT NULL, dueDate INTEGER, priority INTEGER NOT NULL, category TEXT NOT NULL, completed INTEGER NOT NULL, completedAt INTEGER, PRIMARY KEY(id))")
            db.execSQL("INSERT INTO tasks VALUES ('old', 'Kept', 7, NULL, 1, 'General', 0, NULL)")
            db.version = 1
        }
        val database = reopen()
        val migrated = database.taskDao().getAllTasksWithSubtasks().single().toDomain()
        assertEquals(Task(id = "old", title = "Kept", createdAt = 7, dueDate = null, priority = 1), migrated)
        assertNull(database.noteDao().getNoteLinkedToTask("old"))
    }
}
