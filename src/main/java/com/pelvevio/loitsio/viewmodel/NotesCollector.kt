package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.data.local.entities.NoteEntity
import com.pelvevio.loitsio.data.local.entities.toDomain
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NotesCollector(
    private val model: MainViewModel
) : FlowCollector<List<NoteEntity>> {
        
            /**
             * Each emission replaces the note list, keeping the row order as received.
             */
            override suspend fun emit(rows: List<NoteEntity>) = model._state.update {
                it.copy(notes = rows.map(NoteEntity::toDomain))
            }
        
}
