/*
 * A suspending callback that reports an install to the handler using the stored item and progress.
 */
package com.jetbrains.toolbox

class DoInstallItemAction(
    private val installedItem: LocalFeedItem?,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {

    override suspend fun invoke(handler: ApplicationHandler) {
        // installedItem is nullable and is passed on as is.
        handler.onApplicationInstalled(installedItem, progress)
    }
}
