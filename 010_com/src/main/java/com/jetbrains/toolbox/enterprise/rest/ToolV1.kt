/*
 * Describes one tool as serializable data: its application type and build, plus VM options, plugin
 * lists, optional Toolbox settings and notifications.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Only appType, build and notifications lack defaults, so decoded input must supply them.
 */
@Serializable
data class ToolV1(
        val appType: ApplicationType,
        val build: BuildNumber,
        val vmOptions: VmOptionsV1 = VmOptionsV1(),
        val disabledPlugins: DisabledPluginOptionsV1 = DisabledPluginOptionsV1(),
        val enabledPlugins: EnabledPluginOptionsV1 = EnabledPluginOptionsV1(),
        val toolboxSettings: EnterpriseToolboxSettings? = null,
        val notifications: ToolNotifications
)
