/*
 * Models an organization's channel settings as a serializable channel extension, and lets callers
 * look it up on a Channel by taking the first extension of this type.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.Channel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the type name "enterprise". The three setting lists default to null when
 * absent, but installed plugins default to an empty list, so only the first three can tell
 * "missing" apart from "empty".
 */
@Serializable
@SerialName("enterprise")
data class EnterpriseChannelExtension(
    @SerialName("enterprise_vmoptions_settings")
    val enterpriseVmOptions: List<EnterpriseSetting>? = null,
    @SerialName("enterprise_disabled_plugins")
    val enterpriseDisabledPlugins: List<EnterpriseSetting>? = null,
    @SerialName("enterprise_not_disabled_plugins")
    val enterpriseNotDisabledPlugins: List<EnterpriseSetting>? = null,
    @SerialName("enterprise_installed_plugins")
    val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList()
) : ChannelExtension

/**
 * The organization's settings applied to a channel, null for channels it hasn't configured.
 */
val Channel.enterprise: EnterpriseChannelExtension?
  get() = extensions.filterIsInstance<EnterpriseChannelExtension>().firstOrNull()
