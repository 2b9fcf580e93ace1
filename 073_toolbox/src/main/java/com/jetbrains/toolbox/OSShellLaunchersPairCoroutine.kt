/*
 * Called on a pair of settings, refreshes the given launchers through ShellLaunchers.refresh.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal suspend fun Pair<ToolboxSettings, ToolboxSettings>.shellLaunchersPair(launchers:
    ShellLaunchers) {
    ShellLaunchers.refresh(launchers)
}
