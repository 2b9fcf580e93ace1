package com.jetbrains.toolbox

suspend fun ApplicationHandler.runCleanUpAction(item: LocalFeedItem) {
  onApplicationRemoved(item)
}
