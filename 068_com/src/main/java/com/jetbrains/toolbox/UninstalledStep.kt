/*
 * Uninstalled step: passes the entry straight to onApplicationUninstalled.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationHandler.uninstalledStep(applicationEntry: LocalFeedItem): Unit {
    onApplicationUninstalled(applicationEntry)
}
