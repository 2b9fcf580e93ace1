/*
 * When invoked with an application handler, passes the entry's local item to that handler as a
 * refresh notification.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

private class LocalRefreshHandler(private val local: ApplicationManagerModelLocalEntry) {
  @Suppress("UNUSED")
  suspend operator fun invoke(handler: ApplicationHandler) {
    handler.onApplicationRefresh(local.localItem)
  }
}
