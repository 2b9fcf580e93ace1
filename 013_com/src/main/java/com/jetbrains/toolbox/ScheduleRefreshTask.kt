/*
 * Refreshes the manager's launchers, then hands an ApplyFieldAction wrapping this task to
 * UpdateManager.execute, in that order.
 */
package com.jetbrains.toolbox

internal class ScheduleRefreshTask(val manager: UpdateManager, val item: InstalledTool) : () -> Unit {

    override fun invoke() = execute()

    private fun execute() {
        UpdateManager.launchers(manager = manager).refresh()
        UpdateManager.execute(manager = manager, action = ApplyFieldAction(field = this))
    }
}
