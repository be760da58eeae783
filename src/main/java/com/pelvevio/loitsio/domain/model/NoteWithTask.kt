/*
 * Pairs a note with an optional task title, which defaults to null.
 */
package com.pelvevio.loitsio.domain.model

data class NoteWithTask(
    val note: Note,
    val taskTitle: String? = null
)
