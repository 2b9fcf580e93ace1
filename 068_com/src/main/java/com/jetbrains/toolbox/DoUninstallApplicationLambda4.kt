/*
 * Suspend callback telling a handler that the captured item has been uninstalled.
 */
package com.jetbrains.toolbox

internal class DoUninstallApplicationLambda4(private val item: LocalFeedItem) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(applicationHandler: ApplicationHandler) {
        applicationHandler.onApplicationUninstalled(item)
    }
}
