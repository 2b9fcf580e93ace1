/*
 * Holds one installed enterprise plugin record (its url, pluginId, version, channel, source,
 * unpacked folder name and eTag) as a data class serialized with kotlinx.serialization.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * Only forced has a default, false, so decoding input that omits it yields a plugin that is not
 * forced.
 */
@Serializable
data class EnterpriseInstalledPlugin(
	val url: String,
	val pluginId: PluginId,
	val forced: Boolean = false,
	val unpackedPluginFolderName: String?,
	val version: BuildNumber?,
	val channel: EnterprisePluginChannel?,
	val source: EnterprisePluginSource?,
	val eTag: String?,
)
