/*
 * Base class whose AppItem overloads forward to the abstract Channel-based methods. updateSettings
 * loads the current settings, falls back to defaults when loading returns null, applies the lambda
 * to the result, and saves it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

abstract class SettingsRepository {
    fun loadSettings(item: AppItem) = loadSettings(item.channel)

    abstract fun loadSettings(channel: Channel): ChannelSettings?

    suspend fun saveSettings(item: AppItem, settings: ChannelSettings?) =
        saveSettings(item.channel, settings)

    abstract suspend fun saveSettings(item: Channel, settings: ChannelSettings?)
    suspend fun updateSettings(channel: Channel, update: ChannelSettings.() -> Unit) {
        val settings = (loadSettings(channel) ?: ChannelSettings()).apply {
            update()
        }
        saveSettings(channel, settings)
    }
}
