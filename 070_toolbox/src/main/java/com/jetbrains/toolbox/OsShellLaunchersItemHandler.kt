/*
 * Runs the coordinator's update check for any update reason, null included.
 */
package com.jetbrains.toolbox

internal class OsShellLaunchersItemHandler(private val coordinator: AutoUpdateCoordinator) :
    suspend (UpdateReason?) -> Unit {
    override suspend fun invoke(updateReason: UpdateReason?) {
        coordinator.runUpdateCheck()
    }
}
