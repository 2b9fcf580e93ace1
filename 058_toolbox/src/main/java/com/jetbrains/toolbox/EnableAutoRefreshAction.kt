/*
 * Sets the task of the auto-refresh action's controller to paused when invoked.
 */
package com.jetbrains.toolbox

internal class EnableAutoRefreshAction(
    private val autoRefresh: AutoRefreshAction
) : () -> Unit {

    override fun invoke() = enable()

    fun enable() {
        autoRefresh.refreshController.task.setPaused(true)
    }
}
