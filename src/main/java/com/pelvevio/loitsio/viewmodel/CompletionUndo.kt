package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.Task

// what a completion credited (xp + gems) plus the streak state from before it, so it can be undone
data class CompletionUndo(
    val tasks: List<Task>,
    val earnedXp: Int,
    val earnedGems: Int,
    val previousStreak: Int,
    val previousLastCompletionAt: Long?,
)
