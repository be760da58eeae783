/*
 * Each emitted clipboard list replaces the service's stored entries and asks the overlay view, if
 * one exists, to redraw.
 */
package com.pelvevio.loitsio.service

import com.pelvevio.loitsio.data.local.entities.ClipboardEntryEntity

import kotlinx.coroutines.flow.FlowCollector

class OnCreateClipboardCollector(private val service: TaskIdolOverlayService) :
        FlowCollector<List<ClipboardEntryEntity>> {
    override suspend fun emit(entries: List<ClipboardEntryEntity>) {
        service.clipboardEntries = entries
        service.overlayView?.postInvalidate()
    }
}
