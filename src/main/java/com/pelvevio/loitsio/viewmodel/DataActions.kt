/*
 * Packs tasks, progress counters, preferences, owned items and encrypted image attachments into
 * one backup JSON string, restores them from such a string, and resets preferences to defaults.
 * Export runs on the caller's thread and blocks on each database read. Import and reset run as
 * coroutines in the supplied scope and report their outcome through importExportMessage on the
 * shared MainState flow. Import replaces tasks before restoring attachments and never replaces
 * notes, so note images come back only for notes that already exist. Import and reset both clear
 * the shared completion undo stack.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.data.backup.LoitsioBackupCodec
import com.pelvevio.loitsio.data.local.NoteImageDao
import com.pelvevio.loitsio.data.local.TaskImageDao
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.data.preferences.toMainState
import com.pelvevio.loitsio.data.preferences.toSettingsData
import com.pelvevio.loitsio.domain.inventory.InventoryRepository
import com.pelvevio.loitsio.domain.progress.LevelEngine
import com.pelvevio.loitsio.domain.repository.NoteRepository
import com.pelvevio.loitsio.domain.repository.TaskRepository
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException

/**
 * Owns backup import/export and reset workflows.
 */
internal class DataActions(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<MainState>,
    private val taskRepository: TaskRepository,
    private val noteRepository: NoteRepository,
    private val inventoryRepository: InventoryRepository,
    private val settingsDataStore: SettingsDataStore,
    private val levelEngine: LevelEngine,
    private val completionUndoStack: MutableList<CompletionUndo>,
    private val taskImageDao: TaskImageDao,
    private val noteImageDao: NoteImageDao,
    private val imageStore: EncryptedTaskImageStore,
    private val saveSettings: () -> Unit
) {

    /**
     * Declares JSONException, so callers must be ready for encoding to fail instead of getting a
     * string.
     */
    @Throws(JSONException::class)
    fun buildBackupJson(): String {
        // Merges active and completed tasks; distinctBy keeps the first occurrence, so an id
        // present in both lists is exported from the active list, then everything is ordered
        // oldest createdAt first.
        val allTasks = (taskRepository.tasks.value + taskRepository.completedTasks.value)
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
        // Read once so progress, owned items and preferences all come from the same state value
        // even if the flow changes mid-export.
        val snapshot = state.value
        // Negative counters are clamped, e.g. xp of -5 is written as 0 while a streak of 3 stays
        // 3.
        val progress = LoitsioBackupCodec.ProgressSnapshot(
            xp = snapshot.xp.coerceAtLeast(0),
            gems = snapshot.gems.coerceAtLeast(0),
            streak = snapshot.streak.coerceAtLeast(0),
            lastCompletionAt = snapshot.lastCompletionAt
        )
        // Only the map's values are exported; the keys are not written.
        val ownedItems = snapshot.ownedItems.values.toList()
        val attachments = mutableListOf<LoitsioBackupCodec.BackupAttachment>()
        // One blocking DAO query per task, so export cost grows with the task count.
        allTasks.forEach { task ->
            val images = runBlocking(Dispatchers.IO) { taskImageDao.forTask(task.id) }
            images.forEach { image ->
                val encryptedBytes = imageStore.readEncrypted(image.encryptedFileName)
                // Images whose stored file yields null are skipped without error, so a backup can
                // hold fewer attachments than there are image rows; bytes are exported still
                // encrypted.
                if (encryptedBytes != null) {
                    attachments.add(
                        LoitsioBackupCodec.BackupAttachment(
                            id = image.id,
                            ownerType = "task",
                            ownerId = image.taskId,
                            mimeType = image.mimeType,
                            width = image.width,
                            height = image.height,
                            createdAt = image.createdAt,
                            encryptedBytes = encryptedBytes
                        )
                    )
                }
            }
        }
        // Notes come from the repository, not from state, and are read with a blocking call like
        // the task images.
        val allNotes = runBlocking(Dispatchers.IO) { noteRepository.getAllNotes() }
        allNotes.forEach { note ->
            val images = runBlocking(Dispatchers.IO) { noteImageDao.forNote(note.id) }
            images.forEach { image ->
                val encryptedBytes = imageStore.readEncrypted(image.encryptedFileName)
                if (encryptedBytes != null) {
                    attachments.add(
                        LoitsioBackupCodec.BackupAttachment(
                            id = image.id,
                            ownerType = "note",
                            ownerId = image.noteId,
                            mimeType = image.mimeType,
                            width = image.width,
                            height = image.height,
                            createdAt = image.createdAt,
                            encryptedBytes = encryptedBytes
                        )
                    )
                }
            }
        }
        // Preferences are derived from the same snapshot used for progress, so both sections
        // describe one moment.
        return LoitsioBackupCodec.encode(
            tasks = allTasks,
            progress = progress,
            preferences = snapshot.toSettingsData(),
            ownedItems = ownedItems,
            attachments = attachments
        )
    }

    // Imports tasks, progress, and preferences from a backup JSON string.
    fun importBackupJson(json: String) {
        // Returns at once; callers learn the outcome only from importExportMessage once the
        // coroutine finishes.
        scope.launch {
            when (val result = LoitsioBackupCodec.parse(json)) {
                is LoitsioBackupCodec.ParseResult.Failure -> {
                    // On a parse failure nothing is replaced; only the message changes.
                    state.update { it.copy(importExportMessage = result.message) }
                }
                is LoitsioBackupCodec.ParseResult.Success -> {
                    // Tasks are replaced first so the imported task ids are in place before their
                    // images are restored.
                    taskRepository.replaceAllTasks(result.tasks)
                    // Passes the imported task ids so attachments naming any other task are
                    // discarded.
                    restoreTaskAttachments(
                        attachments = result.attachments.filter { it.ownerType == "task" },
                        taskIds = result.tasks.map { it.id }.toSet()
                    )
                    // No id set is passed because notes are not part of the import; this call
                    // filters against the notes already stored.
                    restoreNoteAttachments(
                        attachments = result.attachments.filter { it.ownerType == "note" }
                    )
                    // Owned items are replaced wholesale with the backup's list.
                    inventoryRepository.replaceAllOwnedItems(result.ownedItems)
                    // Undo entries recorded before the import would otherwise still be available
                    // against the replaced data.
                    completionUndoStack.clear()

                    val importedPrefs = result.preferences
                    if (importedPrefs != null) {
                        // The stored level is recomputed from clamped xp, so a level saved in the
                        // backup is ignored; xp of -10 yields levelForXp(0).
                        val storedPrefs = importedPrefs.copy(
                            level = levelEngine.levelForXp(importedPrefs.xp.coerceAtLeast(0))
                        )
                        settingsDataStore.saveSettings(storedPrefs)
                        // Persisted settings are merged into state, then selection and open
                        // dialogs are closed so no UI points at replaced tasks.
                        state.update {
                            it.withPersistedSettings(storedPrefs.toMainState()).copy(
                                selectedTaskIds = emptySet(),
                                isSelectionMode = false,
                                isAddTaskVisible = false,
                                isTaskDetailVisible = false,
                                importExportMessage = "Imported ${result.tasks.size} tasks, progress, and preferences."
                            )
                        }
                    } else {
                        // No preferences block: restore progress fields only and
                        // keep the current preferences.
                        val restoredXp = result.progress.xp.coerceAtLeast(0)
                        // Level and levelProgress are both derived from the same clamped xp so
                        // they stay consistent.
                        val restoredLevel = levelEngine.levelForXp(restoredXp)
                        state.update {
                            it.copy(
                                xp = restoredXp,
                                level = restoredLevel,
                                levelProgress = levelEngine.progressForXp(restoredXp),
                                gems = result.progress.gems.coerceAtLeast(0),
                                selectedTaskIds = emptySet(),
                                isSelectionMode = false,
                                isAddTaskVisible = false,
                                isTaskDetailVisible = false,
                                streak = result.progress.streak.coerceAtLeast(0),
                                lastCompletionAt = result.progress.lastCompletionAt,
                                importExportMessage = "Imported ${result.tasks.size} tasks and progress."
                            )
                        }
                        // This branch writes nothing to the settings store directly, so the
                        // callback is what persists the restored progress.
                        saveSettings()
                    }
                }
            }
        }
    }

    /**
     * Every imported task id has its image rows deleted, even ids with no attachment, so each task
     * ends with exactly the backup's images.
     */
    private suspend fun restoreTaskAttachments(
        attachments: List<LoitsioBackupCodec.BackupAttachment>,
        taskIds: Set<String>
    ) {
        taskIds.forEach { taskId ->
            taskImageDao.deleteForTask(taskId)
        }
        // For each kept attachment the bytes become a new stored file, and the row keeps the
        // backup's image id but takes the file name and mime type the store returns.
        attachments
            .filter { taskIds.contains(it.ownerId) }
            .forEach { attachment ->
                val image = imageStore.importEncryptedBytes(
                    bytes = attachment.encryptedBytes,
                    mimeType = attachment.mimeType
                )
                taskImageDao.insert(
                    TaskImageEntity(
                        id = attachment.id,
                        taskId = attachment.ownerId,
                        encryptedFileName = image.fileName,
                        mimeType = image.mimeType,
                        width = attachment.width,
                        height = attachment.height,
                        createdAt = attachment.createdAt
                    )
                )
            }
    }

    /**
     * Affects only notes that exist locally; attachments for unknown note ids are dropped.
     */
    private suspend fun restoreNoteAttachments(
        attachments: List<LoitsioBackupCodec.BackupAttachment>
    ) {
        // The current note set decides which attachments are restorable.
        val existingNotes = noteRepository.getAllNotes()
        val existingNoteIds = existingNotes.map { it.id }.toSet()

        // Clear the existing images of each affected note before re-import.
        attachments
            .map { it.ownerId }
            .filter { existingNoteIds.contains(it) }
            .distinct()
            .forEach { noteId ->
                noteImageDao.deleteForNote(noteId)
            }

        // Notes with no attachment in the backup keep their current images because they were not
        // cleared above.
        attachments
            .filter { existingNoteIds.contains(it.ownerId) }
            .forEach { attachment ->
                val image = imageStore.importEncryptedBytes(
                    bytes = attachment.encryptedBytes,
                    mimeType = attachment.mimeType
                )
                noteImageDao.insert(
                    NoteImageEntity(
                        id = attachment.id,
                        noteId = attachment.ownerId,
                        encryptedFileName = image.fileName,
                        mimeType = image.mimeType,
                        width = attachment.width,
                        height = attachment.height,
                        createdAt = attachment.createdAt
                    )
                )
            }
    }

    // Resets every preference to its default value.
    fun resetAllSettingsToDefaults() {
        // Runs asynchronously; state changes only after the store reset completes.
        scope.launch {
            // Stored preferences are reset before state is updated, so state never shows defaults
            // that are not yet persisted.
            settingsDataStore.resetToDefaults()
            completionUndoStack.clear()
            // State takes the values of a default SettingsData, and selection and dialogs are
            // closed as on import.
            state.update {
                it.withPersistedSettings(SettingsData().toMainState()).copy(
                    selectedTaskIds = emptySet(),
                    isSelectionMode = false,
                    isAddTaskVisible = false,
                    isTaskDetailVisible = false,
                    importExportMessage = "All settings reset to defaults."
                )
            }
        }
    }
}
