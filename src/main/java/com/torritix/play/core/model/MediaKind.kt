/*
 * Lists three media kinds, each pairing a display label and path with its category-listing and
 * stream-listing action names.
 */
package com.torritix.play.core.model

enum class MediaKind(val label: String, val path: String, val categoriesAction: String, val streamsAction: String) {
    LIVE("Ao vivo", "live", "get_live_categories", "get_live_streams"),
    MOVIE("Filmes", "movie", "get_vod_categories", "get_vod_streams"),
    SERIES("Séries", "series", "get_series_categories", "get_series"),
}
