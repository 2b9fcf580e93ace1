/*
 * Passes the install result, the actual item and the progress to the handler's
 * onApplicationChanged when invoked.
 */
package com.jetbrains.toolbox

class DowngradeApplicationAction(
  private val installResult: LocalFeedItem,
  private val actualItem: LocalFeedItem,
  private val progress: ActionProgress
) {
    suspend operator fun invoke(handler: ApplicationHandler) {
        handler.onApplicationChanged(installResult, actualItem, progress)
    }
}
