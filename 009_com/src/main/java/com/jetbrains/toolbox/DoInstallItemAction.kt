/*
 * Wraps onApplicationInstalled in a suspend action that runs only when invoked with an
 * ApplicationHandler receiver.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress

fun doInstallItemAction(installedItem: LocalFeedItem, progress: ActionProgress): suspend ApplicationHandler.() -> Unit = {
    onApplicationInstalled(installedItem, progress)
}
