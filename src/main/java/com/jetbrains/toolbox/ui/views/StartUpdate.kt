/*
 * Starts an update through the update manager, passing false as its only argument.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.manager.UpdateManager

suspend fun startUpdate(updateManager: UpdateManager) {
    updateManager.update(false)
}
