/*
 * Declares a suspendable per-channel settings store. Implementations supply load and save by
 * LocalChannel, the feed-item overloads forward to the item's channel, and updateSettings chains
 * load, mutation and save.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

interface ChannelSettingsManagerBase {

    suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings?
    suspend fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? {
        return loadChannelSettings(item.channel)
    }

    suspend fun saveChannelSettings(channel: LocalChannel, settings: ChannelSettings?)
    suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) {
        saveChannelSettings(item.channel, settings)
    }

    suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit) {
        // A missing record becomes a fresh ChannelSettings, so update always gets an object and
        // the result is saved even when nothing was stored.
        val settings = loadChannelSettings(channel) ?: ChannelSettings()
        update(settings)
        saveChannelSettings(channel, settings)
    }
}
