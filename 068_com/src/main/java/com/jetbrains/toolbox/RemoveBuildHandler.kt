/*
 * Reports a local feed item's removal to the handler it is invoked with.
 */
package com.jetbrains.toolbox

private class RemoveBuildHandler(private val item: LocalFeedItem) {
  @Suppress("UNUSED")
  suspend operator fun invoke(handler: ApplicationHandler) {
    handler.onApplicationRemoved(item)
  }
}
