/*
 * Installed-item step: hands entry and progress straight to onApplicationInstalled.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.onInstalledItemStep(itemEntry: LocalFeedItem, progress: ActionProgress): Unit {
    onApplicationInstalled(itemEntry, progress)
}
