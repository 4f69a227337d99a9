/*
 * Immutable content entry with artwork, category, extension and media kind.
 */
package com.torritix.play.core.model

data class ContentItem(
    val id: Long,
    val name: String,
    val artwork: String,
    val categoryId: String,
    val extension: String,
    val kind: MediaKind
)
