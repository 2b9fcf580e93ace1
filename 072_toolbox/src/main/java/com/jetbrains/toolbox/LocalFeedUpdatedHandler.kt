package com.jetbrains.toolbox

/**
 * Handles events emitted when the local feed was updated.
 *
 */
internal class LocalFeedUpdatedHandler(private val scheduler: UpdateScheduler) : (Unit) -> Unit {

  override fun invoke(p1: Unit) = onLocalFeedUpdated(p1)

  fun onLocalFeedUpdated(dummy: Unit) {
    scheduler.dispatchEvent(FeedEvent.LOCAL_FEED_UPDATED)
    TaskRunner.run(LocalFeedRefreshTask(this))
  }
}
