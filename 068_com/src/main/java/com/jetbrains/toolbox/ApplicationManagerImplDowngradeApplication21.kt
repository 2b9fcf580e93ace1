/*
 * Forwards a downgrade to onApplicationChanged with the installed and current items.
 */
package com.jetbrains.toolbox

private suspend fun ApplicationHandler.onDowngradeApplication(
  installResult: LocalFeedItem,
  actualItem: LocalFeedItem,
  progress: ActionProgress,
) = onApplicationChanged(installResult, actualItem, progress)
