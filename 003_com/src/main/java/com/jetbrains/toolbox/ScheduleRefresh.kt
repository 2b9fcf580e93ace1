/*
 * Defers work by launching a FilteredItemTask built around this instance instead of refreshing
 * inline.
 */
package com.jetbrains.toolbox

class ScheduleRefresh(private val manager: SessionManager2) : (Unit) -> Unit {
    override fun invoke(si: Unit) {
        scheduleRefresh(si)
    }

    fun scheduleRefresh(si: Unit) {
        Launcher.launch(FilteredItemTask(this))
    }
}
