/*
 * Runs the injected cleanup task each time it is invoked with an item.
 */
package com.jetbrains.toolbox

class ShellLaunchersItemJob(
    private val task: ItemCleanupTask,
) {

    suspend operator fun invoke(item: ToolboxState) {
        task.runCleanup()
    }

}
