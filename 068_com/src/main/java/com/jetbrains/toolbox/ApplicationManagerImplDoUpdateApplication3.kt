package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

/**
 * Forwards an update of a local application to onApplicationChanged, passing the feed item
 * together with the entry's current localItem.
 */
private suspend fun ApplicationHandler.onDoUpdateApplication(
  item: LocalFeedItem,
  local: ApplicationManagerModelLocalEntry,
  lifetime: ActionProgress
) = onApplicationChanged(item, local.localItem, lifetime)
