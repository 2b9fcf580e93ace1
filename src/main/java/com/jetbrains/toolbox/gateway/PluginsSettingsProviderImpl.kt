/*
 * Every forPlugin call builds a new store object that reads the file once, at creation. Reads are
 * then served from memory under a lock on the map.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.platform.plugins.PluginId
import kotlinx.serialization.json.Json
import okio.FileSystem

/**
 * Keeps each plugin's settings as one JSON object of strings, `settings.json`, in that plugin's data
 * directory; every write saves the whole object.
 */
class PluginsSettingsProviderImpl(
  private val fileSystem: FileSystem,
  private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
) : PluginsSettingsProvider {
  override fun forPlugin(pluginId: PluginId): PluginSettingsStore = object : PluginSettingsStore {
    private val file = pluginDataDirectoryProvider.forPlugin(pluginId).resolve("settings.json")

    // A missing file gives an empty map. A file that does not decode as a JSON object of strings
    // makes the decode throw, and forPlugin fails with it.
    private val values: MutableMap<String, String> =
      if (fileSystem.exists(file)) Json.decodeFromString<Map<String, String>>(fileSystem.read(file) { readUtf8() }).toMutableMap()
      else mutableMapOf()

    override fun get(key: String): String? = synchronized(values) { values[key] }

    override fun set(key: String, value: String) {
      synchronized(values) {
        values[key] = value
        // Writing inside the lock, from a copy of the map, keeps the saved text equal to the map
        // as it stands after this set.
        fileSystem.write(file) { writeUtf8(Json.encodeToString(values.toMap())) }
      }
    }
  }
}
