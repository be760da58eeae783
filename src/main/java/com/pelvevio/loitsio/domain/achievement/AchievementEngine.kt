/*
 * Turns a list of completed tasks plus a few caller-supplied counters into the full list of
 * achievements, each one locked or unlocked. evaluate works out one statistic per rule from the
 * task list and passes each number to a tier helper or to a direct milestone call. Every path ends
 * in milestone, which clamps progress and decides whether the achievement is unlocked. Hour-of-day
 * and calendar-day checks read Calendar.getInstance(), so they use the device's default time zone.
 * Elapsed-time checks use fixed millisecond constants. Nothing is kept between calls, so each call
 * rebuilds the whole list from its inputs.
 */
package com.pelvevio.loitsio.domain.achievement

import com.pelvevio.loitsio.domain.model.Task
import java.util.Calendar

/**
 * Pure domain logic for computing achievements from game state.
 * No Android dependencies.
 */
class AchievementEngine {

    /**
     * Returns every achievement on each call, locked or not, in a fixed order. The defaulted
     * counters all feed milestones whose target is 1 or more, so a caller that leaves one out gets
     * those achievements locked at progress 0.
     */
    fun evaluate(
        completedTasks: List<Task>,
        level: Int,
        streakDays: Int,
        maxBatchCount: Int = 0,
        questWizardUses: Int = 0,
        cleanSlateCount: Int = 0,
        totalFocusMinutes: Int = 0,
        noteCount: Int = 0
    ): List<Achievement> {
        val completedTaskCount = completedTasks.size
        val priorityThreeCount = completedTasks.count { it.priority == 3 }
        // A task missing either completedAt or dueDate is skipped. Finishing exactly at the due
        // instant is not overdue here; it counts toward earlyBirdCount below, so the two counts
        // never overlap.
        val overdueRecoveryCount = completedTasks.count { task ->
            val completedAt = task.completedAt ?: return@count false
            val dueDate = task.dueDate ?: return@count false
            completedAt > dueDate
        }
        val earlyBirdCount = completedTasks.count { task ->
            val completedAt = task.completedAt ?: return@count false
            val dueDate = task.dueDate ?: return@count false
            completedAt <= dueDate
        }

        // Maps each category to its number of completions; the key count is the diversity stat and
        // the largest value is the depth stat.
        val completionsByCategory = completedTasks
            .groupBy { it.category }
            .mapValues { it.value.size }
        val uniqueCategoryCount = completionsByCategory.size
        // An empty task list has no groups, so depth falls back to 0.
        val depthAcrossAnyOneCategory = completionsByCategory.values.maxOrNull() ?: 0

        val priorityLevels = completedTasks.map { it.priority }.toSet()
        // True only if priorities 1, 2 and 3 all appear somewhere in the list; any other priority
        // values are ignored.
        val hasPerfectTrio = listOf(1, 2, 3).all { it in priorityLevels }

        // The task must be strictly late and at most one day late, with the bound inclusive.
        // Example: due 10:00 and completed 09:30 the next day is 23.5 hours late and counts; 10:01
        // the next day does not.
        val lastMinuteSaveCount = completedTasks.count { task ->
            val completedAt = task.completedAt ?: return@count false
            val dueDate = task.dueDate ?: return@count false
            completedAt > dueDate && completedAt - dueDate <= DAY_MILLIS
        }

        val gemsFromCompletedTasks = completedTasks.sumOf { it.earnedGems }
        // Counts tasks with earnedGems above zero, so tasks with zero or negative gems add
        // nothing. The sum above still includes negative values.
        val rewardedCompletionCount = completedTasks.count { it.earnedGems > 0 }

        // HOUR_OF_DAY is on a 24-hour clock, so 0..4 covers 00:00 through 04:59 local time.
        val midnightOilCount = completedTasks.count { task ->
            val completedAt = task.completedAt ?: return@count false
            hourOfDay(completedAt) in 0..4
        }

        val dawnRunnerCount = completedTasks.count { task ->
            val completedAt = task.completedAt ?: return@count false
            hourOfDay(completedAt) in 5..7
        }

        // Groups tasks by local calendar day. Tasks without completedAt are dropped before
        // grouping.
        val completionsByDay = completedTasks
            .mapNotNull { task ->
                task.completedAt?.let { completedAt -> completionDayKey(completedAt) to task }
            }
            .groupBy({ it.first }, { it.second })
        // The size of the busiest single day, or 0 when no task has a completion time.
        val maxSameDayCompletions = completionsByDay.values.maxOfOrNull { it.size } ?: 0
        // True when a single day contains completions of every priority level
        val hasPrioritySweepDay = completionsByDay.values.any { tasksInDay ->
            listOf(1, 2, 3).all { priority -> tasksInDay.any { it.priority == priority } }
        }

        // The task must be on time and no more than one hour early, with both bounds inclusive.
        // Example: due 15:00 and completed 14:10 counts; 13:59 does not. Every task counted here
        // is also counted by earlyBirdCount.
        val deadlineDuelCount = completedTasks.count { task ->
            val completedAt = task.completedAt ?: return@count false
            val dueDate = task.dueDate ?: return@count false
            completedAt <= dueDate && dueDate - completedAt <= HOUR_MILLIS
        }

        // Only gaps between two completions count, not the time since the last one until now.
        // Timestamps are deduplicated and sorted, then each adjacent pair is checked. A gap of
        // exactly 3 × DAY_MILLIS qualifies. With fewer than two distinct timestamps there are no
        // pairs, so the result is false.
        val comebackSpark = completedTasks
            .mapNotNull { it.completedAt }
            .distinct()
            .sorted()
            .zipWithNext()
            .any { (previous, next) -> next - previous >= 3 * DAY_MILLIS }

        // Tasks are grouped on title joined with category, and each group adds its size minus one.
        // Example: three completions with the same key add 2, and a unique task adds 0.
        val repeatedTemplateCompletionCount = completedTasks
            .groupBy { it.title + it.category }
            .values
            .sumOf { (it.size - 1).coerceAtLeast(0) }

        // Output order: tiered families first, then the secret one-offs, then the two visible
        // one-offs. Consumers receive the list in this order.
        return buildList {
            addAll(completedTaskAchievements(completedTaskCount))
            addAll(levelAchievements(level))
            addAll(streakAchievements(streakDays))
            addAll(categoryDiversityAchievements(uniqueCategoryCount))
            addAll(categoryDepthAchievements(depthAcrossAnyOneCategory))
            addAll(templateAchievements(repeatedTemplateCompletionCount))
            addAll(focusAchievements(totalFocusMinutes))
            addAll(noteAchievements(noteCount))

            // Secret one-offs start here. maxBatchCount is used exactly as the caller supplied it.
            add(milestone("combo_king", "Combo King", "Complete 5 or more tasks in a single batch.", maxBatchCount, 5, AchievementPath.Power, xpReward = 100, gemsReward = 5, isSecret = true))
            add(milestone("wizard_apprentice", "Wizard's Apprentice", "Create your first task using the Quest Wizard.", questWizardUses, 1, AchievementPath.Lore, xpReward = 50, gemsReward = 2, isSecret = true))
            add(milestone("early_bird", "Early Bird", "Complete 10 tasks before their due date.", earlyBirdCount, 10, AchievementPath.Consistency, xpReward = 75, gemsReward = 3, isSecret = true))
            // Boolean rules are turned into progress 0 or 1 against target 1, so they unlock
            // exactly when the flag is true.
            add(milestone("perfect_trio", "Perfect Trio", "Complete at least one task at each priority level.", if (hasPerfectTrio) 1 else 0, 1, AchievementPath.Power, xpReward = 80, gemsReward = 3, isSecret = true))
            add(milestone("last_minute_save", "Last-Minute Save", "Recover an overdue task within 24 hours after its due date.", lastMinuteSaveCount, 1, AchievementPath.Power, xpReward = 90, gemsReward = 3, isSecret = true))
            add(milestone("gem_hoarder", "Gem Hoarder", "Harvest 50 gems from completed tasks.", gemsFromCompletedTasks, 50, AchievementPath.Lore, xpReward = 120, gemsReward = 5, isSecret = true))
            add(milestone("midnight_oil", "Midnight Oil", "Complete a task between midnight and 4:59 AM.", midnightOilCount, 1, AchievementPath.Consistency, xpReward = 60, gemsReward = 2, isSecret = true))
            add(milestone("dawn_runner", "Dawn Runner", "Complete a task between 5:00 AM and 7:59 AM.", dawnRunnerCount, 1, AchievementPath.Consistency, xpReward = 60, gemsReward = 2, isSecret = true))
            add(milestone("one_more_turn", "One More Turn", "Complete 3 tasks in the same calendar day.", maxSameDayCompletions, 3, AchievementPath.Power, xpReward = 90, gemsReward = 3, isSecret = true))
            add(milestone("priority_sweep", "Priority Sweep", "Complete Priority 1, 2, and 3 tasks on the same day.", if (hasPrioritySweepDay) 1 else 0, 1, AchievementPath.Power, xpReward = 110, gemsReward = 4, isSecret = true))
            add(milestone("treasure_trail", "Treasure Trail", "Earn gems from 10 completed tasks.", rewardedCompletionCount, 10, AchievementPath.Lore, xpReward = 100, gemsReward = 4, isSecret = true))
            add(milestone("clean_slate", "Clean Slate", "Complete every active task in one batch.", cleanSlateCount, 1, AchievementPath.Consistency, xpReward = 120, gemsReward = 5, isSecret = true))
            add(milestone("deadline_duelist", "Deadline Duelist", "Complete a task within 1 hour before its due date.", deadlineDuelCount, 1, AchievementPath.Consistency, xpReward = 100, gemsReward = 4, isSecret = true))
            add(milestone("comeback_spark", "Comeback Spark", "Complete a task after a 3-day break from completions.", if (comebackSpark) 1 else 0, 1, AchievementPath.Power, xpReward = 110, gemsReward = 4, isSecret = true))

            // These last two leave isSecret at its default of false.
            add(milestone("first_priority_3", "High Stakes", "Complete your first Priority 3 task.", priorityThreeCount, 1, AchievementPath.Power, xpReward = 50, gemsReward = 1))
            add(milestone("first_overdue_recovery", "Recovery Run", "Complete your first overdue task.", overdueRecoveryCount, 1, AchievementPath.Power, xpReward = 100, gemsReward = 2))
        }
    }

    /**
     * The hour comes from the default Calendar, so the same timestamp can fall in a different hour
     * window under another time zone.
     */
    private fun hourOfDay(timestamp: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return calendar.get(Calendar.HOUR_OF_DAY)
    }

    /**
     * Rewards grow with the tier index: XP 60, 120, 180 and gems 2, 3, 4 for targets 25, 100 and
     * 500. Each id embeds its target, for example focus_25.
     */
    private fun focusAchievements(minutes: Int): List<Achievement> {
        return listOf(
            Triple(25, "Deep Breath", "Spend 25 minutes in Focus runs."),
            Triple(100, "Zen Master", "Spend 100 minutes in Focus runs."),
            Triple(500, "Hyperfocused", "Spend 500 minutes in Focus runs.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "focus_${target}",
                title = title,
                description = description,
                progress = minutes,
                target = target,
                path = AchievementPath.Focus,
                xpReward = (index + 1) * 60,
                gemsReward = index + 2
            )
        }
    }

    /**
     * The three note tiers give XP 40, 80, 120 and gems 1, 2, 3. Their ids are note_1, note_10 and
     * note_50.
     */
    private fun noteAchievements(count: Int): List<Achievement> {
        return listOf(
            Triple(1, "Scribe", "Create your first note."),
            Triple(10, "Historian", "Create 10 notes."),
            Triple(50, "Lorekeeper", "Create 50 notes.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "note_${target}",
                title = title,
                description = description,
                progress = count,
                target = target,
                path = AchievementPath.Lore,
                xpReward = (index + 1) * 40,
                gemsReward = index + 1
            )
        }
    }

    /**
     * The four tiers give XP 25, 50, 75, 100 and gems 1 to 4. All of them take the same
     * completedTaskCount, so several tiers can unlock at once.
     */
    private fun completedTaskAchievements(completedTaskCount: Int): List<Achievement> {
        return listOf(
            Triple(1, "First Clear", "Complete your first task."),
            Triple(10, "Task Hunter", "Complete 10 tasks."),
            Triple(50, "Quest Grinder", "Complete 50 tasks."),
            Triple(100, "Century Clear", "Complete 100 tasks.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "complete_${target}",
                title = title,
                description = description,
                progress = completedTaskCount,
                target = target,
                path = AchievementPath.Power,
                xpReward = (index + 1) * 25,
                gemsReward = index + 1
            )
        }
    }

    /**
     * Level tiers give XP 50, 100, 150 and gems 2, 4, 6. Progress is the level as passed in.
     */
    private fun levelAchievements(level: Int): List<Achievement> {
        return listOf(
            Triple(5, "Level Spark", "Reach level 5."),
            Triple(10, "Level Surge", "Reach level 10."),
            Triple(25, "Level Legend", "Reach level 25.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "level_${target}",
                title = title,
                description = description,
                progress = level,
                target = target,
                path = AchievementPath.Power,
                xpReward = (index + 1) * 50,
                gemsReward = (index + 1) * 2
            )
        }
    }

    /**
     * Streak tiers give XP 40 to 160 and gems 1 to 4. streakDays is the caller's current streak,
     * so a broken streak can make these read as locked again.
     */
    private fun streakAchievements(streakDays: Int): List<Achievement> {
        return listOf(
            Triple(3, "Three-Day Flame", "Reach a 3-day streak."),
            Triple(7, "Weekly Fire", "Reach a 7-day streak."),
            Triple(14, "Fortnight Focus", "Reach a 14-day streak."),
            Triple(30, "Monthly Meteor", "Reach a 30-day streak.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "streak_${target}",
                title = title,
                description = description,
                progress = streakDays,
                target = target,
                path = AchievementPath.Consistency,
                xpReward = (index + 1) * 40,
                gemsReward = index + 1
            )
        }
    }

    /**
     * Tiers at 3, 5 and 10 distinct categories give XP 30, 60, 90 and gems 1, 2, 3.
     */
    private fun categoryDiversityAchievements(uniqueCategoryCount: Int): List<Achievement> {
        return listOf(
            Triple(3, "Dabbler", "Complete tasks in 3 different categories."),
            Triple(5, "Versatile", "Complete tasks in 5 different categories."),
            Triple(10, "Omnitasker", "Complete tasks in 10 different categories.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "category_diversity_${target}",
                title = title,
                description = description,
                progress = uniqueCategoryCount,
                target = target,
                path = AchievementPath.Lore,
                xpReward = (index + 1) * 30,
                gemsReward = index + 1
            )
        }
    }

    /**
     * Progress is the completion count of the single busiest category, not a total. The tiers give
     * XP 50, 100, 150 and gems 2, 4, 6.
     */
    private fun categoryDepthAchievements(maxDepth: Int): List<Achievement> {
        return listOf(
            Triple(10, "Dedicated", "Complete 10 tasks in a single category."),
            Triple(25, "Mastery", "Complete 25 tasks in a single category."),
            Triple(50, "Grandmaster", "Complete 50 tasks in a single category.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "category_depth_${target}",
                title = title,
                description = description,
                progress = maxDepth,
                target = target,
                path = AchievementPath.Consistency,
                xpReward = (index + 1) * 50,
                gemsReward = (index + 1) * 2
            )
        }
    }

    /**
     * Two tiers on the repeat count from evaluate give XP 40, 80 and gems 1, 2.
     */
    private fun templateAchievements(repeatedTemplateCompletionCount: Int): List<Achievement> {
        return listOf(
            Triple(5, "Routine Builder", "Complete 5 repeated task templates."),
            Triple(20, "Systematic", "Complete 20 repeated task templates.")
        ).mapIndexed { index, (target, title, description) ->
            milestone(
                id = "template_repeat_${target}",
                title = title,
                description = description,
                progress = repeatedTemplateCompletionCount,
                target = target,
                path = AchievementPath.Consistency,
                xpReward = (index + 1) * 40,
                gemsReward = index + 1
            )
        }
    }

    /**
     * The shared constructor for every achievement; it clamps progress and decides whether the
     * achievement is unlocked.
     */
    private fun milestone(
        id: String,
        title: String,
        description: String,
        progress: Int,
        target: Int,
        path: AchievementPath,
        xpReward: Int = 0,
        gemsReward: Int = 0,
        isSecret: Boolean = false
    ): Achievement {
        // Negative input is raised to 0 before the comparison. Example: progress -5 with target 1
        // becomes 0 and stays locked.
        val normalizedProgress = progress.coerceAtLeast(0)
        // unlocked compares the uncapped value, while the stored progress is capped at target.
        // Example: 130 against 100 is unlocked and stored as 100.
        return Achievement(
            id = id,
            title = title,
            description = description,
            unlocked = normalizedProgress >= target,
            progress = normalizedProgress.coerceAtMost(target),
            target = target,
            path = path,
            xpReward = xpReward,
            gemsReward = gemsReward,
            isSecret = isSecret
        )
    }

    /**
     * Year plus day-of-year identifies one local calendar day, because day-of-year restarts each
     * year. The parts are not zero-padded, but year and day are always split by the dash.
     */
    private fun completionDayKey(timestamp: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.DAY_OF_YEAR)}"
    }

    /**
     * Fixed lengths of 86,400,000 ms for a day and 3,600,000 ms for an hour. Elapsed-time rules
     * use these, while the day and hour buckets use Calendar.
     */
    private companion object {
        const val DAY_MILLIS = 24L * 60L * 60L * 1000L
        const val HOUR_MILLIS = 60L * 60L * 1000L
    }
}
