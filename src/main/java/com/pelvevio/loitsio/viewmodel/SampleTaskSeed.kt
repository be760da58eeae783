/*
 * Immutable value holding one task's text fields, priority and subtask strings.
 */
package com.pelvevio.loitsio.viewmodel

data class SampleTaskSeed(
    val title: String,
    val description: String,
    val priority: Int,
    val category: String,
    val subtasks: List<String>
)
