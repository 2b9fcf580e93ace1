/*
 * Suspending callback that discards the installation info and runs the coordinator's update check.
 */
package com.jetbrains.toolbox

internal class OsShellLaunchersEventsHandler(private val coordinator: AutoUpdateCoordinator) :
    suspend (InstallationInfo) -> Unit {
    override suspend fun invoke(installationInfo: InstallationInfo) {
        coordinator.runUpdateCheck()
    }
}
