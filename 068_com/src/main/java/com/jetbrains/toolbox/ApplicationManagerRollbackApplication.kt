package com.jetbrains.toolbox

suspend fun ApplicationHandler.rollbackApplication(prevActual: LocalFeedItem,actualItem: LocalFeedItem,lifetime: ActionProgress) {
  onApplicationChanged(prevActual, actualItem,lifetime)
}
