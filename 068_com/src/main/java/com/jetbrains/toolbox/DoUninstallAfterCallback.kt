/*
 * Suspend callback that tells the given ApplicationHandler the stored item has been uninstalled.
 */
package com.jetbrains.toolbox

internal class DoUninstallAfterCallback(private val item: LocalFeedItem) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationUninstalled(item)
    }
}
