package com.jetbrains.toolbox

/**
 * Handle events emitted when the remote feed was updated.
 *
 */
internal class RemoteFeedUpdatedHandler(private val scheduler: UpdateScheduler) : (Unit) -> Unit {

  override fun invoke(p1: Unit) = onRemoteFeedUpdated(p1)

  fun onRemoteFeedUpdated(dummy: Unit) {
    scheduler.dispatchCheck(FeedEvent.REMOTE_FEED_UPDATED)
  }
}
