/*
 * Decides for each update trigger whether to refresh now or defer to a scheduled check. Only user
 * requests and window-shown triggers may go on past a blocking condition; any other trigger runs
 * the schedule check and returns.
 */
package com.jetbrains.toolbox

internal class AutoRefreshAction(
    val refreshController: RefreshController
) : (UpdateTrigger) -> Unit {

    override fun invoke(trigger: UpdateTrigger) = handleTrigger(trigger)

    fun handleTrigger(trigger: UpdateTrigger) {
        // The blocking condition holds only when the task is read-only and the current state's
        // comparator flag is true.
        val skipRefresh = refreshController.task.isReadOnly() &&
            refreshController.updateState.current().getComparator()
        if (skipRefresh) {
            val allowRefresh = trigger == UpdateTrigger.USER_REQUEST || trigger == UpdateTrigger.WINDOW_SHOWN
            if (!allowRefresh) {
                refreshController.runScheduleCheck()
                return
            }

            if (refreshController.enabled()) {
                CoroutineLauncher.instance.launch(EnableAutoRefreshAction(this))
            }
        }

        val snapshot = refreshController.getCatalog().snapshot()
        for (localEntry in snapshot.getLocalEntries()) {
            if (localEntry.hasMatchingOutcome()) {
                val allowRefresh = trigger == UpdateTrigger.USER_REQUEST || trigger == UpdateTrigger.WINDOW_SHOWN
                if (!allowRefresh) {
                    refreshController.runScheduleCheck()
                    return
                }

                // The loop continues after launching, so each matching entry launches its own
                // refresh of the snapshot.
                CoroutineLauncher.instance.launch(RefreshAllTask(this, snapshot))
            }
        }
    }
}
