package com.jetbrains.toolbox

/**
 * Handle events emitted when the settings associated with the update channel
 * were updated.
 *
 */
internal class ChannelSettingsUpdatedHandler(private val scheduler: UpdateScheduler) : (ChannelLocation) -> Unit {

  override fun invoke(p1: ChannelLocation) = onChannelSettingsUpdated(p1)

  fun onChannelSettingsUpdated(dummy: ChannelLocation) {
    scheduler.dispatchCheck(FeedEvent.CHANNEL_SETTINGS_UPDATED)
  }
}
