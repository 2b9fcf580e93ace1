/*
 * Defines the channel-keyed settings store: subclasses supply lookup and saving, and the helpers
 * here map an InstalledItem to its channel or run a read-modify-write update.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

abstract class ChannelSettingsStore {
  abstract fun getSettings(channel: Channel): ChannelSettings?
  abstract suspend fun saveSettings(item: Channel, settings: ChannelSettings?)

  fun getSettingsOf(item: InstalledItem): ChannelSettings? {
    return getSettings(item.getChannel())
  }

  suspend fun saveSettingsOf(item: InstalledItem, settings: ChannelSettings?) {
    saveSettings(item.getChannel(), settings)
  }

  suspend fun updateSettings(channel: Channel, update: ChannelSettings.() -> Unit) {
    // A null lookup falls back to a fresh ChannelSettings, so the lambda always edits a non-null
    // model and saveSettings always receives non-null settings.
    val settingsModel = getSettings(channel) ?: ChannelSettings()
    settingsModel.update()
    saveSettings(channel, settingsModel)
  }
}
