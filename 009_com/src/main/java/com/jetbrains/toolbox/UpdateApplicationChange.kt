/*
 * Reports a changed feed item to the application handler, along with its stored local entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

/**
 * Only the entry's localItem is forwarded, and the lifetime progress comes last.
 */
internal suspend fun ApplicationHandler.applyApplicationChange(
    item: LocalFeedItem,
    local: ApplicationManagerModelLocalEntry,
    lifetime: ActionProgress
) = onApplicationChanged(item, local.localItem, lifetime)
