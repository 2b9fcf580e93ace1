/*
 * Defers onApplicationUninstalled until the returned action is invoked on a handler.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler

fun doUninstallApplicationAction(local: LocalFeedItem): suspend ApplicationHandler.() -> Unit = {
    onApplicationUninstalled(local)
}
