/*
 * Forwards the before-uninstall step for an entry to onApplicationBeforeUninstall.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.beforeUninstallStep(applicationEntry: LocalFeedItem): Unit {
    onApplicationBeforeUninstall(applicationEntry)
}
