/*
 * Describes one tool entry in a REST payload as a kotlinx-serializable record, pairing a tool id
 * and build number with optional VM option, plugin, settings and notification blocks.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The tool id is read and written under the key appType through its own serializer. A payload that
 * omits a block decodes to that block's default instance, and one that omits toolboxSettings
 * decodes to null.
 */
@Serializable
data class ToolV1(
    @SerialName(value = "appType")
    @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
    @Serializable(with = BuildNumberSerializer::class) val build: BuildNumber,
    val vmOptions: VmOptionsV1 = VmOptionsV1(),
    val disabledPlugins: DisabledPluginOptionsV1 = DisabledPluginOptionsV1(),
    val enabledPlugins: EnabledPluginOptionsV1 = EnabledPluginOptionsV1(),
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications()
)
