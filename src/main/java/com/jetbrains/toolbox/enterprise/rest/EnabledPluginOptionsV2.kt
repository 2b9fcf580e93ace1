/*
 * Serializable holder of auto-installed plugin entries, decoding to an empty list when that field
 * is missing.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnabledPluginOptionsV2(
    val autoInstalled: List<PluginInstallDataV2> = emptyList(),
)
