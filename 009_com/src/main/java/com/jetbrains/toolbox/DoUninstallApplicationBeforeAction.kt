/*
 * Defers onApplicationBeforeUninstall until the returned action is invoked on a handler.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler

fun doUninstallApplicationBeforeAction(local: LocalFeedItem): suspend ApplicationHandler.() -> Unit = {
    onApplicationBeforeUninstall(local)
}
