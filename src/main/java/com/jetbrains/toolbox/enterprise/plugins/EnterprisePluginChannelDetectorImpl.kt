/*
 * Finds which channel a plugin is subscribed to: the path resolver names the subscriptions file,
 * which is read as UTF-8 JSON and searched for the plugin's id.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Reads the channel of a plugin from the plugin subscriptions file of the tool (a list of
 * [EnterprisePluginSubscription]s).
 */
class EnterprisePluginChannelDetectorImpl(
  private val fileSystem: FileSystem,
  private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
) : EnterprisePluginChannelDetector {
  /**
   * With unknown keys ignored, entries that carry fields EnterprisePluginSubscription doesn't
   * declare still decode.
   */
  private val json = Json { ignoreUnknownKeys = true }

  override suspend fun detectPluginChannel(toolInstance: ToolInstance, pluginId: PluginId): EnterprisePluginChannel? {
    // Without a resolvable configuration directory there is no file to read, so there is no
    // channel.
    val path = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(toolInstance) ?: return null
    return try {
      if (!fileSystem.exists(path)) return null
      val subscriptions = json.decodeFromString(ListSerializer(EnterprisePluginSubscription.serializer()), fileSystem.read(path) { readUtf8() })
      // Ids are compared as strings, and when several entries share an id, the first one in the
      // file wins.
      subscriptions.firstOrNull { it.descriptor.pluginId.id == pluginId.id }?.channel
    } catch (e: Exception) {
      // Any failure to read or decode the file, such as malformed JSON, is logged and gives null,
      // the same answer as a missing file.
      Logger.warn(e, "Can't read the plugin subscriptions of $path")
      null
    }
  }
}
