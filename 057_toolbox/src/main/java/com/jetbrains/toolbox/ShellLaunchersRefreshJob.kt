/*
 * Runs the injected task's cleanup each time it is invoked with an event.
 */
package com.jetbrains.toolbox

class ShellLaunchersRefreshJob(
    private val task: ItemCleanupTask,
) {

    suspend operator fun invoke(event: ToolboxEvent) {
        task.runCleanup()
    }

}
