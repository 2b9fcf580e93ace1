package com.jetbrains.toolbox

/**
 * Passes each Unit-valued call on to UpdateScheduler2.invokePostCheck for its scheduler, tagged
 * with the REMOTE_FEED_UPDATED event.
 */
internal class RemoteFeedUpdatedListener(private val scheduler: UpdateScheduler2) : (Unit) -> Unit {

    override fun invoke(p0: Unit) = onRemoteFeedUpdated(p0)

    private fun onRemoteFeedUpdated(p0: Unit) =
        UpdateScheduler2.invokePostCheck(scheduler = scheduler,
                                         event = Event.REMOTE_FEED_UPDATED)
}
