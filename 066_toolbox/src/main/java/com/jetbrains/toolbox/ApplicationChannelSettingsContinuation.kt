/*
 * Reacts to a channel's settings update by publishing a CHANNEL_SETTINGS_UPDATED snapshot.
 */
package com.jetbrains.toolbox

private suspend fun ApplicationManager.onChannelSettingsUpdated(channel: Channel2) {
    publishSnapshot(ToolboxEvent.CHANNEL_SETTINGS_UPDATED)
}
