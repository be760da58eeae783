/*
 * Converts tasks, progress counters, settings, owned shop items and image attachments into one
 * pretty-printed JSON document, and reads such a document back. encode builds the root from
 * taskToJson, settingsDataToJson and inline loops, and always stamps CURRENT_FORMAT_VERSION. parse
 * checks that version, then reads each section only from the version that introduced it, handing
 * tasks to parseTask and settings to parseSettingsData. Both directions share the key names, so
 * renaming a key on one side means renaming it on the other. Reading is lenient: missing fields
 * get defaults, numbers are clamped and bad list entries are skipped.
 */
package com.pelvevio.loitsio.data.backup

import android.util.Base64
import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.data.codec.DailyChallengeCodec
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.domain.inventory.OwnedItem
import com.pelvevio.loitsio.domain.model.Subtask
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.viewmodel.AdventurerGender
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import com.pelvevio.loitsio.viewmodel.ThemeMode
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Versioned JSON backup / import format for local task and progress data.
 *
 * **Version 1**: `formatVersion`, `exportedAt` (ms epoch),
 *   `progress` { xp, gems, streak, lastCompletionAt? }, `tasks` [ ... ].
 *
 * **Version 2**: adds top-level `preferences` ([SettingsData]); [parse] returns it on import.
 *
 * **Version 3**: adds `inventory` (owned shop items and equipped flags); [parse] returns it on import.
 *
 * **Version 7**: adds encrypted task/note image attachments (`attachments`).
 */
object LoitsioBackupCodec {

    /**
     * encode writes this version, and parse uses it as the upper bound of the accepted range, so a
     * file stamped with a higher number is rejected. Raising it is safe only if every newly added
     * section is read behind a matching version check in parse.
     */
    const val CURRENT_FORMAT_VERSION = 8

    /**
     * These top-level and progress keys are shared by encode and parse; changing one string
     * silently breaks reading of files written before the change.
     */
    private const val KEY_FORMAT_VERSION = "formatVersion"
    private const val KEY_EXPORTED_AT = "exportedAt"
    private const val KEY_APP_ID = "appId"
    private const val KEY_PROGRESS = "progress"
    private const val KEY_TASKS = "tasks"
    private const val KEY_PREFERENCES = "preferences"
    private const val KEY_INVENTORY = "inventory"
    private const val KEY_ATTACHMENTS = "attachments"

    private const val KEY_XP = "xp"
    private const val KEY_GEMS = "gems"
    private const val KEY_STREAK = "streak"
    private const val KEY_LAST_COMPLETION_AT = "lastCompletionAt"

    private const val KEY_ACHIEVEMENTS = "achievements"

    /**
     * Only tasks, progress and preferences are required; ownedItems and attachments default to
     * empty, so encode still writes empty inventory and attachments arrays. exportedAt is written
     * as given and parse never reads it back.
     */
    fun encode(
        tasks: List<Task>,
        progress: ProgressSnapshot,
        preferences: SettingsData,
        ownedItems: List<OwnedItem> = emptyList(),
        attachments: List<BackupAttachment> = emptyList(),
        exportedAt: Long = System.currentTimeMillis(),
    ): String {
        val root = JSONObject()
        root.put(KEY_FORMAT_VERSION, CURRENT_FORMAT_VERSION)
        root.put(KEY_EXPORTED_AT, exportedAt)
        // A fixed identifier string that parse neither reads nor checks.
        root.put(KEY_APP_ID, "com.pelvevio.loitsio")
        val progressObj = JSONObject()
        progressObj.put(KEY_XP, progress.xp)
        progressObj.put(KEY_GEMS, progress.gems)
        progressObj.put(KEY_STREAK, progress.streak)
        // Goes through putNullableLong so that a null timestamp is still written as a JSON null
        // key, which parse turns back into null.
        putNullableLong(progressObj, KEY_LAST_COMPLETION_AT, progress.lastCompletionAt)
        root.put(KEY_PROGRESS, progressObj)
        root.put(KEY_PREFERENCES, settingsDataToJson(preferences))
        val tasksArr = JSONArray()
        for (task in tasks) {
            tasksArr.put(taskToJson(task))
        }
        root.put(KEY_TASKS, tasksArr)
        val inv = JSONArray()
        for (item in ownedItems) {
            inv.put(
                JSONObject().apply {
                    put("itemId", item.itemId)
                    put("isEquipped", item.isEquipped)
                },
            )
        }
        root.put(KEY_INVENTORY, inv)
        val atts = JSONArray()
        for (a in attachments) {
            atts.put(
                JSONObject().apply {
                    put("id", a.id)
                    put("ownerType", a.ownerType)
                    put("ownerId", a.ownerId)
                    put("mimeType", a.mimeType)
                    putNullableInt("width", a.width)
                    putNullableInt("height", a.height)
                    put("createdAt", a.createdAt)
                    // NO_WRAP keeps the Base64 text on one line inside the JSON string. parse
                    // decodes with DEFAULT, which also accepts this form. The bytes are copied as
                    // given, and the codec itself never encrypts or decrypts them.
                    put("encryptedBytes", Base64.encodeToString(a.encryptedBytes, Base64.NO_WRAP))
                },
            )
        }
        root.put(KEY_ATTACHMENTS, atts)
        // An indent of 2 pretty-prints the document, so the file is larger than the compact form
        // but easier to read by hand.
        return root.toString(2)
    }

    /** Serializes settings; enum values are stored by name, independent of ordinal. */
    fun settingsDataToJson(s: SettingsData): JSONObject = JSONObject().apply {
        put("xp", s.xp)
        put("level", s.level)
        put("streak", s.streak)
        putNullableLong(this, "lastCompletionAt", s.lastCompletionAt)
        put("gems", s.gems)
        put("hasShownSplash", s.hasShownSplash)
        put("starterTasksSeeded", s.starterTasksSeeded)
        put("isSoundEnabled", s.isSoundEnabled)
        put("isVibrationEnabled", s.isVibrationEnabled)
        put("hapticIntensity", s.hapticIntensity)
        put("isHapticNavigationEnabled", s.isHapticNavigationEnabled)
        put("isHapticTasksEnabled", s.isHapticTasksEnabled)
        put("isHapticUIEnabled", s.isHapticUIEnabled)
        put("isHapticCelebrationsEnabled", s.isHapticCelebrationsEnabled)
        put("adventurerGender", s.adventurerGender.name)
        put("isAnimationsEnabled", s.isAnimationsEnabled)
        put("themeMode", s.themeMode.name)
        put("isDarkMode", s.isDarkMode)
        put("isChaosEnabled", s.isChaosEnabled)
        put("chaosIntensity", s.chaosIntensity)
        put("isChaosVisualsEnabled", s.isChaosVisualsEnabled)
        put("isChaosRewardScalingEnabled", s.isChaosRewardScalingEnabled)
        put("globalGlowIntensity", s.globalGlowIntensity)
        put("taskColumnCount", s.taskColumnCount)
        put("taskTitleTextSize", s.taskTitleTextSize)
        put("taskXPTextSize", s.taskXPTextSize)
        put("taskDueTextSize", s.taskDueTextSize)
        put("defaultSubtasksCount", s.defaultSubtasksCount)
        put("selectedBackground", s.selectedBackground)
        val bg = s.backgroundColor
        // Color.value is a ULong, and toLong keeps its bits as they are. A color whose top bit is
        // set is therefore stored as a negative number, and parseSettingsData's toULong restores
        // the same bits.
        if (bg != null) put("backgroundColor", bg.value.toLong())
        else put("backgroundColor", JSONObject.NULL)
        put("backgroundBrightness", s.backgroundBrightness)
        put("backgroundFitMode", s.backgroundFitMode.name)
        put("isTaskBackgroundOverlayEnabled", s.isTaskBackgroundOverlayEnabled)
        put("isStoreBackgroundOverlayEnabled", s.isStoreBackgroundOverlayEnabled)
        put("firstDayOfWeek", s.firstDayOfWeek)
        // parseSettingsData reads this key back with optString before passing it to
        // DailyChallengeCodec.fromJson, so whatever toJson returns is read back as its string
        // form.
        put("dailyChallenges", DailyChallengeCodec.toJson(s.dailyChallenges))
        put("lastChallengesGeneratedAt", s.lastChallengesGeneratedAt)
        put("isTaskReminderEnabled", s.isTaskReminderEnabled)
        put("isDailyQuestReminderEnabled", s.isDailyQuestReminderEnabled)
        put("dailyQuestReminderTime", s.dailyQuestReminderTime)
        put("isStreakProtectionReminderEnabled", s.isStreakProtectionReminderEnabled)
        put("streakProtectionReminderTime", s.streakProtectionReminderTime)
        put("isTaskGridAddButtonVisible", s.isTaskGridAddButtonVisible)
        put("widgetGridEnabled", s.widgetGridEnabled)
        put("widgetOpacity", s.widgetOpacity)
        put("widgetDisplayMode", s.widgetDisplayMode.name)
        put("isBiometricLockEnabled", s.isBiometricLockEnabled)
        put("isTaskIdolEnabled", s.isTaskIdolEnabled)
        put("taskIdolMainSize", s.taskIdolMainSize)
        put("taskIdolExpandedSize", s.taskIdolExpandedSize)
        put("clipboardHistoryLimit", s.clipboardHistoryLimit)
        put("taskIdolBubbleIntervalMinutes", s.taskIdolBubbleIntervalMinutes)
        put("totalFocusMinutes", s.totalFocusMinutes)
        val unlocked = JSONArray()
        // The set is written as a plain JSON array of ids; on reading, buildSet drops any
        // duplicates.
        s.unlockedAchievementIds.forEach { unlocked.put(it) }
        put("unlockedAchievementIds", unlocked)
        put("maxBatchCount", s.maxBatchCount)
        put("questWizardUses", s.questWizardUses)
        put("cleanSlateCount", s.cleanSlateCount)
    }

    /**
     * Every field starts from the matching value in a fresh SettingsData(). A missing or mistyped
     * key therefore keeps the default instead of failing. Numeric values are clamped to fixed
     * ranges; for example, taskColumnCount 5 becomes 3 and hapticIntensity 0 becomes 0.1. Enum
     * names that no longer exist fall back to the default entry rather than throwing.
     */
    fun parseSettingsData(o: JSONObject): SettingsData {
        val d = SettingsData()
        val fitName = o.optString("backgroundFitMode", d.backgroundFitMode.name)
        // Matching by name through find, rather than valueOf, turns an unknown name into null, so
        // the default fit mode applies instead of an exception.
        val fit = BackgroundFitMode.entries.find { it.name == fitName } ?: d.backgroundFitMode
        // Stored as the packed Color value written by settingsDataToJson.
        val bgColor =
            if (o.has("backgroundColor") && !o.isNull("backgroundColor")) Color(o.optLong("backgroundColor").toULong())
            else null
        val genderName = o.optString("adventurerGender", d.adventurerGender.name)
        val gender = AdventurerGender.entries.find { it.name == genderName } ?: d.adventurerGender

        val themeModeName = o.optString("themeMode", "")
        // Resolution order: a themeMode name that fromName accepts wins. Otherwise the isDarkMode
        // boolean decides, if that key exists; for example {"isDarkMode": true} with no themeMode
        // gives Dark. Otherwise the SettingsData default applies.
        val themeMode = ThemeMode.fromName(themeModeName)
            ?: if (o.has("isDarkMode")) {
                if (o.optBoolean("isDarkMode", false)) ThemeMode.Dark else ThemeMode.Light
            } else {
                d.themeMode
            }
        // selectedBackground and lastChallengesGeneratedAt are taken as stored with no range
        // applied. Counters such as xp, gems, streak and totalFocusMinutes are only floored at 0,
        // and level is floored at 1.
        return SettingsData(
            xp = o.optInt("xp", d.xp).coerceAtLeast(0),
            level = o.optInt("level", d.level).coerceAtLeast(1),
            streak = o.optInt("streak", d.streak).coerceAtLeast(0),
            lastCompletionAt = if (o.has("lastCompletionAt") && !o.isNull("lastCompletionAt")) o.optLong("lastCompletionAt") else null,
            gems = o.optInt("gems", d.gems).coerceAtLeast(0),
            hasShownSplash = o.optBoolean("hasShownSplash", d.hasShownSplash),
            starterTasksSeeded = o.optBoolean("starterTasksSeeded", d.starterTasksSeeded),
            isSoundEnabled = o.optBoolean("isSoundEnabled", d.isSoundEnabled),
            isVibrationEnabled = o.optBoolean("isVibrationEnabled", d.isVibrationEnabled),
            hapticIntensity = o.optDouble("hapticIntensity", d.hapticIntensity.toDouble()).toFloat().coerceIn(0.1f, 2.0f),
            isHapticNavigationEnabled = o.optBoolean("isHapticNavigationEnabled", d.isHapticNavigationEnabled),
            isHapticTasksEnabled = o.optBoolean("isHapticTasksEnabled", d.isHapticTasksEnabled),
            isHapticUIEnabled = o.optBoolean("isHapticUIEnabled", d.isHapticUIEnabled),
            isHapticCelebrationsEnabled = o.optBoolean("isHapticCelebrationsEnabled", d.isHapticCelebrationsEnabled),
            adventurerGender = gender,
            isAnimationsEnabled = o.optBoolean("isAnimationsEnabled", d.isAnimationsEnabled),
            themeMode = themeMode,
            isChaosEnabled = o.optBoolean("isChaosEnabled", d.isChaosEnabled),
            chaosIntensity = o.optDouble("chaosIntensity", d.chaosIntensity.toDouble()).toFloat().coerceIn(0.5f, 2.0f),
            isChaosVisualsEnabled = o.optBoolean("isChaosVisualsEnabled", d.isChaosVisualsEnabled),
            isChaosRewardScalingEnabled = o.optBoolean("isChaosRewardScalingEnabled", d.isChaosRewardScalingEnabled),
            globalGlowIntensity = o.optDouble("globalGlowIntensity", d.globalGlowIntensity.toDouble()).toFloat().coerceIn(0.0f, 2.0f),
            taskColumnCount = o.optInt("taskColumnCount", d.taskColumnCount).coerceIn(1, 3),
            taskTitleTextSize = o.optInt("taskTitleTextSize", d.taskTitleTextSize).coerceIn(10, 24),
            taskXPTextSize = o.optInt("taskXPTextSize", d.taskXPTextSize).coerceIn(6, 16),
            taskDueTextSize = o.optInt("taskDueTextSize", d.taskDueTextSize).coerceIn(6, 16),
            defaultSubtasksCount = o.optInt("defaultSubtasksCount", d.defaultSubtasksCount).coerceIn(0, 10),
            selectedBackground = o.optInt("selectedBackground", d.selectedBackground),
            backgroundColor = bgColor,
            backgroundBrightness = o.optDouble("backgroundBrightness", d.backgroundBrightness.toDouble()).toFloat().coerceIn(0.0f, 1.0f),
            backgroundFitMode = fit,
            isTaskBackgroundOverlayEnabled = o.optBoolean("isTaskBackgroundOverlayEnabled", d.isTaskBackgroundOverlayEnabled),
            isStoreBackgroundOverlayEnabled = o.optBoolean("isStoreBackgroundOverlayEnabled", d.isStoreBackgroundOverlayEnabled),
            firstDayOfWeek = o.optInt("firstDayOfWeek", d.firstDayOfWeek).coerceIn(0, 1),
            dailyChallenges = DailyChallengeCodec.fromJson(o.optString("dailyChallenges", "")),
            lastChallengesGeneratedAt = o.optLong("lastChallengesGeneratedAt", d.lastChallengesGeneratedAt),
            isTaskReminderEnabled = o.optBoolean("isTaskReminderEnabled", d.isTaskReminderEnabled),
            isDailyQuestReminderEnabled = o.optBoolean("isDailyQuestReminderEnabled", d.isDailyQuestReminderEnabled),
            dailyQuestReminderTime = o.optString("dailyQuestReminderTime", d.dailyQuestReminderTime),
            isStreakProtectionReminderEnabled = o.optBoolean("isStreakProtectionReminderEnabled", d.isStreakProtectionReminderEnabled),
            streakProtectionReminderTime = o.optString("streakProtectionReminderTime", d.streakProtectionReminderTime),
            isTaskGridAddButtonVisible = o.optBoolean("isTaskGridAddButtonVisible", d.isTaskGridAddButtonVisible),
            widgetGridEnabled = o.optBoolean("widgetGridEnabled", d.widgetGridEnabled),
            widgetOpacity = o.optDouble("widgetOpacity", d.widgetOpacity.toDouble()).toFloat().coerceIn(0.1f, 1.0f),
            widgetDisplayMode = WidgetDisplayMode.fromName(o.optString("widgetDisplayMode", "")),
            isBiometricLockEnabled = o.optBoolean("isBiometricLockEnabled", d.isBiometricLockEnabled),
            isTaskIdolEnabled = o.optBoolean("isTaskIdolEnabled", d.isTaskIdolEnabled),
            taskIdolMainSize = o.optInt("taskIdolMainSize", d.taskIdolMainSize).coerceIn(50, 256),
            taskIdolExpandedSize = o.optInt("taskIdolExpandedSize", d.taskIdolExpandedSize).coerceIn(128, 512),
            clipboardHistoryLimit = o.optInt("clipboardHistoryLimit", d.clipboardHistoryLimit).coerceIn(5, 100),
            taskIdolBubbleIntervalMinutes = o.optInt("taskIdolBubbleIntervalMinutes", d.taskIdolBubbleIntervalMinutes).coerceIn(15, 240),
            totalFocusMinutes = o.optInt("totalFocusMinutes", d.totalFocusMinutes).coerceAtLeast(0),
            questWizardUses = o.optInt("questWizardUses", d.questWizardUses).coerceAtLeast(0),
            cleanSlateCount = o.optInt("cleanSlateCount", d.cleanSlateCount).coerceAtLeast(0),
            unlockedAchievementIds = buildSet {
                // A missing or non-array value leaves the set empty. optString turns non-string
                // elements into their string form instead of skipping them.
                val arr = o.optJSONArray("unlockedAchievementIds")
                if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i))
            },
            maxBatchCount = o.optInt("maxBatchCount", d.maxBatchCount).coerceAtLeast(0),
        )
    }

    /**
     * Whitespace around the text is trimmed before parsing. A missing formatVersion reads as 0 and
     * falls outside 1..CURRENT_FORMAT_VERSION, so unversioned JSON is rejected. Every exception
     * thrown during reading, including a JSONException from malformed text, becomes a Failure
     * carrying the exception message.
     */
    fun parse(json: String): ParseResult {
        return try {
            val root = JSONObject(json.trim())
            val version = root.optInt(KEY_FORMAT_VERSION, 0)
            if (version !in 1..CURRENT_FORMAT_VERSION) {
                return ParseResult.Failure("Unsupported backup version: $version (expected 1 through $CURRENT_FORMAT_VERSION).")
            }
            // Only the progress object and the tasks array are mandatory; every later section is
            // optional even when the version says it should be there.
            val progressObj = root.optJSONObject(KEY_PROGRESS)
                ?: return ParseResult.Failure("Missing \"$KEY_PROGRESS\" object.")
            val progress = ProgressSnapshot(
                xp = progressObj.optInt(KEY_XP, 0).coerceAtLeast(0),
                gems = progressObj.optInt(KEY_GEMS, 0).coerceAtLeast(0),
                streak = progressObj.optInt(KEY_STREAK, 0).coerceAtLeast(0),
                lastCompletionAt = if (progressObj.has(KEY_LAST_COMPLETION_AT) && !progressObj.isNull(KEY_LAST_COMPLETION_AT)) {
                    progressObj.optLong(KEY_LAST_COMPLETION_AT)
                } else {
                    null
                },
            )
            val tasksArr = root.optJSONArray(KEY_TASKS)
                ?: return ParseResult.Failure("Missing \"$KEY_TASKS\" array.")
            val tasks = buildList {
                for (i in 0 until tasksArr.length()) {
                    // Entries that are not JSON objects are skipped silently, so one bad element
                    // does not fail the whole import.
                    val obj = tasksArr.opt(i) as? JSONObject ?: continue
                    add(parseTask(obj))
                }
            }
            var preferences: SettingsData? = null
            // preferences stays null both for version 1 files and for newer files that omit the
            // object; callers must treat null as "leave current settings alone or use defaults".
            if (version >= 2) {
                root.optJSONObject(KEY_PREFERENCES)?.let { prefObj ->
                    preferences = parseSettingsData(prefObj)
                }
            }
            val ownedItems = mutableListOf<OwnedItem>()
            if (version >= 3) {
                val invArr = root.optJSONArray(KEY_INVENTORY)
                if (invArr != null) {
                    for (i in 0 until invArr.length()) {
                        // Non-object entries are skipped. A missing itemId becomes the empty
                        // string from optString, and a missing isEquipped becomes false.
                        val obj = invArr.optJSONObject(i) ?: continue
                        ownedItems.add(
                            OwnedItem(
                                itemId = obj.optString("itemId"),
                                isEquipped = obj.optBoolean("isEquipped"),
                            ),
                        )
                    }
                }
            }
            val attachments = mutableListOf<BackupAttachment>()
            if (version >= 7) {
                val attArr = root.optJSONArray(KEY_ATTACHMENTS)
                if (attArr != null) {
                    for (i in 0 until attArr.length()) {
                        val obj = attArr.optJSONObject(i) ?: continue
                        val encoded = obj.optString("encryptedBytes", "")
                        // Base64.decode throws IllegalArgumentException on malformed input;
                        // runCatching turns that into a skipped entry rather than a failed import.
                        val bytes = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull() ?: continue
                        // Only the owner types "task" and "note" are accepted; any other value
                        // yields null and the entry is skipped by the continue below.
                        val ownerType = obj.optString("ownerType", "").let {
                            if (it == "task" || it == "note") it else return@let null
                        } ?: continue
                        val ownerId = obj.optString("ownerId", "").trim()
                        if (ownerId.isEmpty()) continue
                        attachments.add(
                            BackupAttachment(
                                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                                ownerType = ownerType,
                                ownerId = ownerId,
                                mimeType = obj.optString("mimeType", "image/*"),
                                width = obj.optNullableInt("width"),
                                height = obj.optNullableInt("height"),
                                createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                                encryptedBytes = bytes,
                            ),
                        )
                    }
                }
            }
            ParseResult.Success(progress = progress, tasks = tasks, preferences = preferences, ownedItems = ownedItems, attachments = attachments)
        } catch (e: Exception) {
            ParseResult.Failure("Could not read backup: ${e.message ?: "invalid JSON"}")
        }
    }

    /**
     * Mirrors taskToJson key for key and never throws on bad fields. An empty id becomes a random
     * UUID, an empty title becomes "Untitled task", and an empty category becomes "General".
     * Optional timestamps become null when the key is absent or JSON null.
     */
    private fun parseTask(obj: JSONObject): Task {
        val id = obj.optString("id", "").trim().ifEmpty { UUID.randomUUID().toString() }
        val title = obj.optString("title", "").trim().ifEmpty { "Untitled task" }
        val description = obj.optString("description", "")
        val createdAt = obj.optLong("createdAt", System.currentTimeMillis())
        val dueDate = if (obj.has("dueDate") && !obj.isNull("dueDate")) {
            obj.optLong("dueDate")
        } else {
            null
        }
        val expiresAt = if (obj.has("expiresAt") && !obj.isNull("expiresAt")) {
            obj.optLong("expiresAt")
        } else {
            null
        }
        val respawn = obj.optBoolean("respawn", false)
        // valueOf throws for an unknown name; runCatching maps that to IMMEDIATE, which is also
        // the default when the key is missing.
        val respawnMode = runCatching { TaskRespawnMode.valueOf(obj.optString("respawnMode", TaskRespawnMode.IMMEDIATE.name)) }.getOrDefault(TaskRespawnMode.IMMEDIATE)
        // Intervals below 1 become 1, so a stored 0 or -3 still gives a daily interval.
        val respawnIntervalDays = obj.optInt("respawnIntervalDays", 1).coerceAtLeast(1)
        val availableAt = if (obj.has("availableAt") && !obj.isNull("availableAt")) {
            obj.optLong("availableAt")
        } else {
            null
        }
        // Priority is forced into 1..3; for example 0 becomes 1 and 7 becomes 3.
        val priority = obj.optInt("priority", 1).coerceIn(1, 3)
        val category = obj.optString("category", "").trim().ifEmpty { "General" }
        val completed = obj.optBoolean("completed", false)
        val completedAt = if (obj.has("completedAt") && !obj.isNull("completedAt")) {
            obj.optLong("completedAt")
        } else {
            null
        }
        val earnedXp = obj.optInt("earnedXp", 0).coerceAtLeast(0)
        val earnedGems = obj.optInt("earnedGems", 0).coerceAtLeast(0)
        val subtasks = mutableListOf<Subtask>()
        val subEl = obj.optJSONArray("subtasks")
        if (subEl != null) {
            for (j in 0 until subEl.length()) {
                // Non-object subtask entries are skipped; only title and completed are read, with
                // an empty title becoming "Subtask".
                val s = subEl.opt(j) as? JSONObject ?: continue
                val st = s.optString("title", "").trim().ifEmpty { "Subtask" }
                val sd = s.optBoolean("completed", false)
                subtasks.add(Subtask(title = st, completed = sd))
            }
        }
        return Task(
            id = id,
            title = title,
            description = description,
            createdAt = createdAt,
            dueDate = dueDate,
            expiresAt = expiresAt,
            respawn = respawn,
            respawnMode = respawnMode,
            respawnIntervalDays = respawnIntervalDays,
            availableAt = availableAt,
            priority = priority,
            category = category,
            completed = completed,
            completedAt = completedAt,
            earnedXp = earnedXp,
            earnedGems = earnedGems,
            subtasks = subtasks,
        )
    }

    /**
     * Writes the same keys that parseTask reads. Nullable timestamps go through putNullableLong so
     * that they are always present, as null or a number.
     */
    private fun taskToJson(task: Task): JSONObject = JSONObject().apply {
        put("id", task.id)
        put("title", task.title)
        put("description", task.description)
        put("createdAt", task.createdAt)
        putNullableLong(this, "dueDate", task.dueDate)
        putNullableLong(this, "expiresAt", task.expiresAt)
        put("respawn", task.respawn)
        put("respawnMode", task.respawnMode.name)
        put("respawnIntervalDays", task.respawnIntervalDays)
        putNullableLong(this, "availableAt", task.availableAt)
        put("priority", task.priority)
        put("category", task.category)
        put("completed", task.completed)
        putNullableLong(this, "completedAt", task.completedAt)
        put("earnedXp", task.earnedXp)
        put("earnedGems", task.earnedGems)
        val subArr = JSONArray()
        for (st in task.subtasks) {
            subArr.put(
                JSONObject().apply {
                    put("title", st.title)
                    put("completed", st.completed)
                },
            )
        }
        put("subtasks", subArr)
    }

    /**
     * Writes JSONObject.NULL explicitly. In org.json, putting a Kotlin null removes the key
     * instead, which would drop the field from the output.
     */
    private fun putNullableLong(json: JSONObject, key: String, value: Long?) {
        if (value == null) {
            json.put(key, JSONObject.NULL)
        } else {
            json.put(key, value)
        }
    }

    /**
     * One exported image with its owner reference. ownerType is expected to be "task" or "note" on
     * import. As a data class holding a ByteArray, its generated equals and hashCode compare
     * encryptedBytes by reference, not by content.
     */
    data class BackupAttachment(
        val id: String,
        val ownerType: String,
        val ownerId: String,
        val mimeType: String,
        val width: Int?,
        val height: Int?,
        val createdAt: Long,
        val encryptedBytes: ByteArray,
    )

    /**
     * The progress block of the backup; parse floors each counter at 0 when reading it.
     */
    data class ProgressSnapshot(
        val xp: Int,
        val gems: Int,
        val streak: Int,
        val lastCompletionAt: Long?,
    )

    /**
     * Callers branch on Success or Failure; parse never throws and reports every problem as a
     * Failure message.
     */
    sealed interface ParseResult {
        data class Success(
            val progress: ProgressSnapshot,
            val tasks: List<Task>,
            /** Present for format version ≥ 2; null if missing. */
            val preferences: SettingsData? = null,
            /** Present for format version ≥ 3; empty for v1/v2 or if missing/malformed. */
            val ownedItems: List<OwnedItem> = emptyList(),
            /** Present for format version ≥ 7; empty for older backups. */
            val attachments: List<BackupAttachment> = emptyList(),
        ) : ParseResult

        data class Failure(val message: String) : ParseResult
    }
}

/**
 * Counterpart of putNullableLong for Int as an extension; null is written as JSON null so that the
 * key stays present.
 */
internal fun JSONObject.putNullableInt(key: String, value: Int?) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * Absent and JSON-null keys both read as null. A present value that is not numeric yields optInt's
 * fallback of 0, so for example "width": "abc" reads as 0.
 */
internal fun JSONObject.optNullableInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null
