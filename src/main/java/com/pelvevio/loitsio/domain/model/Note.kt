/*
 * A note record whose contentBlocks defaults to listOf(content), so omitting both gives one empty
 * block.
 */
package com.pelvevio.loitsio.domain.model

data class Note(
    val id: String,
    val title: String,
    val content: String = "",
    val createdAt: Long,
    val linkedTaskId: String? = null,
    val contentBlocks: List<String> = listOf(content)
)
