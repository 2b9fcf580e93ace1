/*
 * Suspend callback that tells the given ApplicationHandler the stored item is about to be
 * uninstalled.
 */
package com.jetbrains.toolbox

internal class DoUninstallBeforeCallback(private val item: LocalFeedItem) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationBeforeUninstall(item)
    }
}
