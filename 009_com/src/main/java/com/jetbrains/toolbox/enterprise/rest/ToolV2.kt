package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Represents an IDE.
 * Example:
 * ```
 * {
 *   "appType": "INTELLIJ_RIDER",
 *   "build": "241.1234.5",
 *   "vmOptions": {
 *     "vmOptionsToAdd": ["-Xmx4g"]
 *   }
 * }
 * ```
 */
@Serializable
data class ToolV2(
    val appType: ApplicationType,
    val build: BuildNumber,
    val vmOptions: VmOptionsV2 = VmOptionsV2(),
    val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
    val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
)
