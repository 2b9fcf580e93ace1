/*
 * A suspending callback that gives the stored local item to the handler's after-uninstall hook.
 */
package com.jetbrains.toolbox

class DoUninstallApplicationAfterAction(
    private val local: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {

    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationUninstalled(local)
    }
}
