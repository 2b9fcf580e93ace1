/*
 * Describes one plugin install for serialization: a download url, its enterprise setting, and an
 * optional version, channel and source.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The setting uses the serialized key pluginData, and absent optional fields decode as null.
 */
@Serializable
data class PluginInstallDataV2(
  val url: String,
  @SerialName("pluginData")
  val enterpriseSetting: EnterpriseSetting,
  val version: BuildNumber? = null,
  val channel: EnterprisePluginChannel? = null,
  val source: EnterprisePluginSource? = null,
)
