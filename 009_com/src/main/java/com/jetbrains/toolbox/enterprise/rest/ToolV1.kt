/*
 * Describes one tool in an enterprise REST payload: its application type and build, plus VM-option
 * and plugin settings.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, the three settings fields may be absent from input; they then fall
 * back to their no-argument constructors.
 */
@Serializable
data class ToolV1(
    val appType: ApplicationType,
    val build: BuildNumber,
    val vmOptions: VmOptionsV1 = VmOptionsV1(),
    val disabledPlugins: DisabledPluginOptionsV1 = DisabledPluginOptionsV1(),
    val enabledPlugins: EnabledPluginOptionsV1 = EnabledPluginOptionsV1(),
)
