/*
 * Suspend callback telling a handler about an item just before its uninstall.
 */
package com.jetbrains.toolbox

internal class DoUninstallApplicationLambda2(private val item: LocalFeedItem) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(applicationHandler: ApplicationHandler) {
        applicationHandler.onApplicationBeforeUninstall(item)
    }
}
