package com.jetbrains.toolbox

/**
 * Runs the scheduler's updater, flushes its settings and then runs the
 * post-check with the supplied event.
 */
internal class ChannelRefreshTask(
        private val updateScheduler: UpdateScheduler2, private val event: ActionEvent
) : () -> Unit {
    override fun invoke() {
        refreshChannel()
    }

    fun refreshChannel() {
        updateScheduler.updater.invokeWithDefault()
        updateScheduler.settings.flush()

        updateScheduler.invokePostCheck(event)
    }
}
