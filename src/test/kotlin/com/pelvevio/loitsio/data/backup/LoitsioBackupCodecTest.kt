/*
 * Tests the backup codec against a JSON round trip and against damaged or old inputs. Fixtures
 * cover tasks with many optional fields set, full settings, an owned item and one encrypted
 * attachment. encode has to produce a format 8 file that parse gives back unchanged. The other
 * test checks which inputs fail as a whole and which bad entries are only dropped or given
 * defaults.
 */
package com.pelvevio.loitsio.data.backup

import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.data.backup.LoitsioBackupCodec.BackupAttachment
import com.pelvevio.loitsio.data.backup.LoitsioBackupCodec.ParseResult
import com.pelvevio.loitsio.data.backup.LoitsioBackupCodec.ProgressSnapshot
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.domain.inventory.OwnedItem
import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.domain.model.Subtask
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.viewmodel.ThemeMode
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoitsioBackupCodecTest {
    /**
     * The two tasks set opposite fields: one is open with respawn, subtasks and a due date; the
     * other is completed with earned rewards and no due date.
     */
    private val tasks = listOf(
        Task("t1", "Plan trip", "Book trains", createdAt = 1_000L, dueDate = 9_000L, priority = 3, category = "Travel",
            respawn = true, respawnMode = TaskRespawnMode.CUSTOM, respawnIntervalDays = 4, availableAt = 5_000L,
            subtasks = listOf(Subtask("Tickets", completed = true), Subtask("Hotel"))),
        Task("t2", "Old chore", createdAt = 2_000L, dueDate = null, priority = 1, completed = true,
            completedAt = 3_000L, earnedXp = 120, earnedGems = 2),
    )
    private val prefs = SettingsData(
        xp = 2_400, level = 3, streak = 5, lastCompletionAt = 3_000L, gems = 40, themeMode = ThemeMode.Dark,
        backgroundColor = Color(0xFF102030), selectedBackground = R.drawable.bg2, hapticIntensity = 1.5f,
        unlockedAchievementIds = setOf("complete_1", "level_5"), totalFocusMinutes = 90, clipboardHistoryLimit = 40,
        taskIdolBubbleIntervalMinutes = 30,
        dailyChallenges = listOf(DailyChallenge("tasks_3", "Complete 3 quests", DailyChallengeType.COMPLETE_TASKS, 3, 1)),
    )
    /**
     * The bytes include a negative value, so the encoding has to carry every byte value.
     */
    private val image = BackupAttachment("a1", "task", "t1", "image/png", null, 480, 7_000L, byteArrayOf(1, 2, 3, -1))

    @Test
    fun encodeThenParseGivesBackEverySection() {
        val json = LoitsioBackupCodec.encode(tasks, ProgressSnapshot(2_400, 40, 5, null), prefs,
            listOf(OwnedItem("theme_emerald", isEquipped = true)), listOf(image), exportedAt = 9_999L)
        // The encoded file has to carry format version 8.
        assertEquals(8, JSONObject(json).getInt("formatVersion"))
        val parsed = LoitsioBackupCodec.parse(json) as ParseResult.Success
        assertEquals(tasks, parsed.tasks)
        assertEquals(ProgressSnapshot(2_400, 40, 5, null), parsed.progress)
        assertEquals(prefs, parsed.preferences)
        assertEquals(listOf(OwnedItem("theme_emerald", true)), parsed.ownedItems)
        val restored = parsed.attachments.single()
        // A data class compares a ByteArray by reference, so the bytes are copied over before
        // comparing the other fields and are then checked on their own.
        assertEquals(image.copy(encryptedBytes = restored.encryptedBytes), restored)
        assertArrayEquals(image.encryptedBytes, restored.encryptedBytes)
    }

    @Test
    fun parseRejectsBadFilesAndSkipsUnusableEntries() {
        // Three inputs fail as a whole: text that is not JSON, version 9, and a version 8 file
        // without progress.
        listOf("not json", """{"formatVersion":9,"progress":{},"tasks":[]}""", """{"formatVersion":8,"tasks":[]}""")
            .forEach { assertTrue(it, LoitsioBackupCodec.parse(it) is ParseResult.Failure) }
        // A version 1 file with bad parts is still accepted. Negative xp becomes 0, preferences
        // holding only xp give none, the non-object task is skipped, priority 9 becomes 3, NEVER
        // becomes IMMEDIATE, a missing title becomes "Untitled task", and the attachment is
        // dropped.
        val old = """{"formatVersion":1,"progress":{"xp":-5},"preferences":{"xp":1},
            "tasks":[7,{"priority":9,"respawnMode":"NEVER"}],
            "attachments":[{"ownerType":"task","ownerId":"t","encryptedBytes":"AQ=="}]}"""
        val parsed = LoitsioBackupCodec.parse(old) as ParseResult.Success
        assertEquals(0, parsed.progress.xp)
        assertNull(parsed.preferences)
        assertTrue(parsed.attachments.isEmpty())
        val task = parsed.tasks.single()
        assertEquals(listOf("Untitled task", 3, TaskRespawnMode.IMMEDIATE), listOf(task.title, task.priority, task.respawnMode))
        // In version 8, attachments with an unknown owner type or a blank owner id are skipped,
        // and only the note owned by "n1" is kept.
        val v8 = """{"formatVersion":8,"progress":{},"tasks":[],"attachments":[
            {"ownerType":"calendar","ownerId":"t","encryptedBytes":"AQ=="},{"ownerType":"note","ownerId":" ","encryptedBytes":"AQ=="},
            {"ownerType":"note","ownerId":"n1","encryptedBytes":"AQ=="}]}"""
        assertEquals(listOf("n1"), (LoitsioBackupCodec.parse(v8) as ParseResult.Success).attachments.map { it.ownerId })
    }
}
