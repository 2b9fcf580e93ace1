package com.jetbrains.toolbox

/** Reports a change of channel settings; the channel itself is not used. */
internal suspend fun ApplicationManager.sendChannelSettingsUpdated(channel: Channel) {
    sendReport(UpdateReason.CHANNEL_SETTINGS_UPDATED)
}
