/*
 * Fetches the content items of one media kind, handing the given credentials to the view model's
 * repository.
 */
package com.torritix.play

import com.torritix.play.core.model.ContentItem
import com.torritix.play.core.model.Credentials
import com.torritix.play.core.model.MediaKind

suspend fun loadContent(model: AppViewModel, credentials: Credentials, kind: MediaKind): List<ContentItem> =
    model.repository.content(credentials, kind)
