/*
 * Holds an update so that calling it with an ApplicationHandler reports a change from the feed
 * item to the local entry's item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

class DoUpdateApplicationAction(
  private val result: LocalFeedItem,
  private val local: ApplicationManagerModelLocalEntry,
  private val lifetime: ActionProgress
) {
    suspend operator fun invoke(handler: ApplicationHandler) {
        handler.onApplicationChanged(result, local.localItem, lifetime)
    }
}
