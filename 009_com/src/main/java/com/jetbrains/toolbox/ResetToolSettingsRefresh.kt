/*
 * Hands a local feed item and its progress tracker to the handler's refresh callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress

internal suspend fun ApplicationHandler.refreshResetItem(item: LocalFeedItem, progress: ActionProgress) =
    onApplicationRefresh(item, progress)
