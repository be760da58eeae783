@file:JvmName("NoteKt")

package com.pelvevio.loitsio.domain.model

/** Record separator placed between note content blocks. */
const val NOTE_CONTENT_BLOCK_SEPARATOR = "\u001E"
