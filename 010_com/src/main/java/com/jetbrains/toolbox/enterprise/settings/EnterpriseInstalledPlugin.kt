package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * Represents plugin downloaded from enterprise server
 * @param forced defines if plugin is enforced to be installed on enterprise.
 */
@Serializable
data class EnterpriseInstalledPlugin(
  val url: String,
  val pluginId: PluginId,
  val forced: Boolean = false,
  val unpackedPluginFolderName: String,
  val version: BuildNumber?,
  val eTag: String?,
)
