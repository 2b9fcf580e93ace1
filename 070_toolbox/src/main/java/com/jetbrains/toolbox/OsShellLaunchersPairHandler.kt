/*
 * Runs the coordinator's update check when handed a pair of settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class OsShellLaunchersPairHandler(private val coordinator: AutoUpdateCoordinator) :
    suspend (Pair<ToolboxSettings, ToolboxSettings>) -> Unit {
    override suspend fun invoke(settingsPair: Pair<ToolboxSettings, ToolboxSettings>) {
        // Neither of the two settings in the pair is read.
        coordinator.runUpdateCheck()
    }
}
