/*
 * Fetches the category list for one media kind by passing the credentials straight to the view
 * model's repository.
 */
package com.torritix.play

import com.torritix.play.core.model.Category
import com.torritix.play.core.model.Credentials
import com.torritix.play.core.model.MediaKind

suspend fun loadCategories(model: AppViewModel, credentials: Credentials, kind: MediaKind): List<Category> =
    model.repository.categories(credentials, kind)
