/*
 * Subclasses supply reading and writing for a Channel. The shared methods map an InstalledTool to
 * its channel or do a read, modify and write.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.InstallConfig

internal abstract class SettingsStore {
    /**
     * A null read becomes a default config, so the updater always receives a non-null object to
     * mutate before it is written back.
     */
    suspend fun updateSettings(channel: Channel, updater: (InstallConfig) -> Unit) {
        val settings = readSettings(channel)
            ?: InstallConfig()

        updater.invoke(settings)
        writeSettings(channel, settings)
    }

    fun loadSettings(channel: InstalledTool): InstallConfig? {
        return readSettings(channel.getChannel())
    }
    abstract fun readSettings(channel: Channel): InstallConfig?

    suspend fun saveSettings(channel: InstalledTool, settings: InstallConfig?) {
        writeSettings(channel.getChannel(), settings)
    }
    abstract suspend fun writeSettings(channel: Channel, settings: InstallConfig?)
}
