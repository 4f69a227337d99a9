/*
 * Holds one immutable snapshot of the app's screen state, from session and catalog data to
 * account, renewal and update flags, plus a list filtered by search that is derived from it.
 */
package com.torritix.play

import com.torritix.play.core.model.Category
import com.torritix.play.core.model.ContentItem
import com.torritix.play.core.model.MediaKind
import com.torritix.play.core.model.RenewalPlan
import com.torritix.play.core.model.Session
import com.torritix.play.core.update.AppUpdateState

data class OrionUiState(
    val session: Session? = null,
    val busy: Boolean = true,
    val loading: Boolean = false,
    val destination: AppDestination = AppDestination.CATALOG,
    val kind: MediaKind = MediaKind.LIVE,
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: String? = null,
    val items: List<ContentItem> = emptyList(),
    val searchQuery: String = "",
    val errorMessage: String? = null,
    val noticeMessage: String? = null,
    val cacheCleaning: Boolean = false,
    val profileSaving: Boolean = false,
    val renewalLoading: Boolean = false,
    val renewalPlans: List<RenewalPlan> = emptyList(),
    val renewalUrl: String? = null,
    val update: AppUpdateState = AppUpdateState()
) {
    /**
     * Recomputed on each read: the trimmed query is matched against item names ignoring case, so "
     * news " keeps "World News", and a blank query keeps every item.
     */
    val visibleContent get() = searchQuery.trim().let { text ->
        if (text.isEmpty()) items else items.filter { it.name.contains(text, ignoreCase = true) }
    }
}
