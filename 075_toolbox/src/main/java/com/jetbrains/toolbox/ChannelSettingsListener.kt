/*
 * Turns a ChannelLocation callback into an update-check request: each invocation goes through
 * onChannelSettingsUpdated to updateChecker.requestCheck with the CHANNEL_SETTINGS_UPDATED event.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ChannelSettingsListener(
    private val updateChecker: UpdateChecker,
) : Lambda<Unit>(1), (ChannelLocation) -> Unit {
    override fun invoke(location: ChannelLocation) {
        onChannelSettingsUpdated(location)
    }

    private fun onChannelSettingsUpdated(location: ChannelLocation) {
        updateChecker.requestCheck(
            event = FeedEvent.CHANNEL_SETTINGS_UPDATED,
        )
    }
}
