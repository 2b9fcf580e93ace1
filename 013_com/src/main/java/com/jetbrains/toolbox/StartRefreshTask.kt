/*
 * Passes an ApplyAttachAction built around this task to UpdateManager.execute, with nothing before
 * or after.
 */
package com.jetbrains.toolbox

internal class StartRefreshTask(val manager: UpdateManager, val item: InstalledTool) : () -> Unit {

    override fun invoke() = execute()

    private fun execute() {
        UpdateManager.execute(manager = manager, action = ApplyAttachAction(field = this))
    }
}
