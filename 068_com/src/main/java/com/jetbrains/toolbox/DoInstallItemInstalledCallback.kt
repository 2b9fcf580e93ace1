/*
 * Suspend callback that reports one installed item to whichever ApplicationHandler invokes it.
 */
package com.jetbrains.toolbox

internal class DoInstallItemInstalledCallback(private val installedItem: LocalFeedItem) :
    suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationInstalled(installedItem)
    }
}
