/*
 * Asks the manager to run an update check, passing true as its only argument.
 */
package com.jetbrains.toolbox

suspend fun refreshCollect(manager: ApplicationManager) {
    manager.performUpdateCheck(true)
}
