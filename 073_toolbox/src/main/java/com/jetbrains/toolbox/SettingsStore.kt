/*
 * Declares loading and saving of per-channel ChannelInfo. The BuildInfo variants forward to these
 * through the build's channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo

abstract class SettingsStore {
  abstract fun loadSettings(item: Channel): ChannelInfo?

  fun loadItemSettings(item: BuildInfo): ChannelInfo? {
    return loadSettings(item.channel)
  }

  abstract suspend fun saveSettings(item: Channel, settings: ChannelInfo?)

  suspend fun saveItemSettings(item: BuildInfo, settings: ChannelInfo?) {
    saveSettings(item.channel, settings)
  }

  /**
   * A null load becomes a default ChannelInfo, so update always gets an object. The result is
   * saved either way, and the store decides whether to write.
   */
  suspend fun updateSettings(item: Channel, update: (ChannelInfo) -> Unit) {
    var settings = loadSettings(item)
    if (settings == null) {
      settings = ChannelInfo()
    }

    update(settings)

    saveSettings(item, settings)
  }
}
