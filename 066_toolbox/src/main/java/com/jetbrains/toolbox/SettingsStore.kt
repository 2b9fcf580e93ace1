/*
 * Declares loading and saving of per-channel settings. Overloads for ChannelItem delegate through
 * the item's channel, and a helper performs a read-modify-write.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemInfo

/**
 * Base class for storing channel-related settings
 */
abstract class SettingsStore {

    /**
     * Read stored settings for the given channel.
     */
    abstract fun loadSettings(channel: ChannelInfo): ItemInfo?

    abstract suspend fun saveSettings(channel: ChannelInfo, settings: ItemInfo?)

    fun loadSettings(feed: ChannelItem): ItemInfo? = loadSettings(feed.channel)

    suspend fun saveSettings(feed: ChannelItem, settings: ItemInfo?) = saveSettings(feed.channel, settings)

    suspend fun updateSettings(channel: ChannelInfo, update: ItemInfo.() -> Unit) {
        // A null load result becomes a default ItemInfo, so the update lambda always gets an
        // object, which is then saved back.
        val settings = loadSettings(channel) ?: ItemInfo()
        settings.update()
        saveSettings(channel, settings)
    }
}
