/*
 * Defines loading and saving of per-channel settings, with item-based shortcuts and a
 * read-modify-write helper built on the two abstract methods.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

abstract class SettingsStorage {
    abstract fun loadSettings(channel: Channel): ChannelSettings?

    abstract suspend fun saveSettings(channel: Channel, settings: ChannelSettings?)

    fun loadSettings(item: ToolboxItem): ChannelSettings? = loadSettings(item.channel)

    suspend fun saveSettings(item: ToolboxItem, settings: ChannelSettings?) = saveSettings(item.channel, settings)

    suspend fun updateSettings(channel: Channel, update: ChannelSettings.() -> Unit) {
        // A null load becomes default settings, and update changes that object in place before it
        // is saved.
        val settings = loadSettings(channel) ?: ChannelSettings()
        update(settings)
        saveSettings(channel, settings)
    }
}
