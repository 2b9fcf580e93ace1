/*
 * Hands the manager's installed item to the update state obtained for that manager.
 */
package com.jetbrains.toolbox

suspend fun collectName(
    manager: ApplicationManager,
    pluginName: String,
) {
    getUpdateState(manager).dispatch(manager.getInstalledItem())
}
