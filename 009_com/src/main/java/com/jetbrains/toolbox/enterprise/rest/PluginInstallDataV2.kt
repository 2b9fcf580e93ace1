/*
 * Serializable pairing of a URL with an EnterpriseSetting.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PluginInstallDataV2(
    val url: String,
    @SerialName("pluginData")
    val enterpriseSetting: EnterpriseSetting
)
