package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.domain.model.Note

private suspend fun MainViewModel.saveNoteContents(currentState: MainState, note: Note, images: List<NoteImageEntity>) {
    // An edited note stored under a blank id is removed before the note is saved again
    currentState.editingNote?.id?.takeIf { it.isBlank() }?.let { noteRepository.deleteNote(it) }
    noteRepository.saveNote(note)
    // Each image is stored under the saved note's id, replacing its own noteId.
    images.forEach { noteImageDao.insert(it.copy(noteId = note.id)) }
    // Reload only after the note and all images are written.
    loadNotes()
}
