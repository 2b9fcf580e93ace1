/*
 * Packages an installed item with its progress as a suspend callback over an application handler.
 */
package com.jetbrains.toolbox

internal class DoInstallItemLambda(private val installedItem: LocalFeedItem, private val progress: ActionProgress) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(callbackHandler: ApplicationHandler) {
        callbackHandler.onApplicationInstalled(installedItem, progress)
    }
}
