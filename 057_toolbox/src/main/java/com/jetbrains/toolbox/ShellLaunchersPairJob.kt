/*
 * Invoking it with a pair of settings runs the injected task's cleanup.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

class ShellLaunchersPairJob(
    private val task: ItemCleanupTask,
) {

    suspend operator fun invoke(pair: Pair<ToolboxSettings, ToolboxSettings>) {
        task.runCleanup()
    }

}
