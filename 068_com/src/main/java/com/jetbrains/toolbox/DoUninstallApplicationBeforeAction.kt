/*
 * A suspending callback that gives the stored local item to the handler's before-uninstall hook.
 */
package com.jetbrains.toolbox

class DoUninstallApplicationBeforeAction(
    private val local: LocalFeedItem
) : suspend (ApplicationHandler) -> Unit {

    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationBeforeUninstall(local)
    }
}
