/*
 * Passes a local feed item to the handler's refresh callback, with no progress argument.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler

internal suspend fun ApplicationHandler.refreshSavedItem(localItem: LocalFeedItem) = onApplicationRefresh(localItem)
