package com.jetbrains.toolbox

suspend fun ApplicationHandler.saveChannelSettings(localItem: LocalFeedItem) {
  onApplicationRefresh(localItem)
}
