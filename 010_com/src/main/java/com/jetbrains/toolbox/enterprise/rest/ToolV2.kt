package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Represent a single IDE
 *
 * @property appType - The application type - e.g. Intellij, rider, pycharm
 * @property build - Build number - e.g. 213.1234.1
 * @property vmOptions - jvm options properties
 * @property disabledPlugins - List of disabled IDE plugins
 * @property enabledPlugins - List of enabled IDE plugins
 *
 */
@Serializable
data class ToolV2(
    val appType: ApplicationType,
    val build: BuildNumber,
    val vmOptions: VmOptionsV2 = VmOptionsV2(),
    val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
    val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications
)
