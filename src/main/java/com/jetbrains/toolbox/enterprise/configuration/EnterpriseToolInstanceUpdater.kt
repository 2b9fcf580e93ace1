package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.toEnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Allows updating a [ToolInstance] with enterprise configuration from a [ToolV2].
 */
class EnterpriseToolInstanceUpdater(private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier) {
    /**
     * All-in-one method for updating a [ToolInstance] using all the properties from a [ToolV2].
     *
     * Note that some manually cached [EnterpriseSettingWithPluginInfo] could be passed via [disabledPlugins] and
     * [notDisabledPlugins] instead of using the data from [option].
     */
    fun updateToolInstance(
        toolInstance: ToolInstance,
        option: ToolV2,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    ): ToolInstance = toolInstance
        .copy(channel = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(toolInstance.channel))
        .let { updateToolInstanceWithRestrictionNotification(it, option.notifications.ideExpiration) }
        .let { updateToolInstanceWithEnterpriseVmOptions(it, option.vmOptions.enterpriseVmOptions) }
        .let {
            // Only null falls back to the lists in option; an empty cached list is kept as is, so
            // it yields no disabled plugins rather than the ones from option.
            val disabledPlugins = disabledPlugins ?: option.disabledPlugins.disabled.map { it.toEnterpriseSettingWithPluginInfo() }
            val notDisabledPlugins = notDisabledPlugins ?: option.disabledPlugins.notDisabled.map { it.toEnterpriseSettingWithPluginInfo() }
            // Both lists are applied in one call, so a cached list for one side never mixes with
            // stale data for the other side.
            updateToolInstanceWithEnterpriseDisabledPlugins(it, disabledPlugins, notDisabledPlugins)
        }
        .let { updateToolInstanceWithEnterpriseRequiredPlugins(it, option.enabledPlugins.autoInstalled) }

    /**
     * Updates the tool of a [ToolInstance] with an [EnterpriseToolExtension] carrying the restriction
     * information in [notification].
     */
    fun updateToolInstanceWithRestrictionNotification(
        toolInstance: ToolInstance,
        notification: ToolNotification?,
    ): ToolInstance {
        val tool = toolInstance.tool
        // An existing enterprise extension is replaced in place, which keeps the order of the
        // other extensions; if there is none, a new one is appended at the end.
        val newTool = if (tool.extensions.any { it is EnterpriseToolExtension }) {
            if (tool.extensions.none { it is EnterpriseToolExtension }) {
                // Extension instance not found when it is expected, override existing list of extensions
                tool.copy(
                    extensions = tool.extensions + listOfNotNull(
                        EnterpriseToolExtension(notification)
                    ),
                )
            } else {
                // Update existing (or add new one) and override existing list of extensions
                tool.copy(
                    extensions = tool.extensions.map {
                        // Extensions of other types pass through unchanged, in their original
                        // positions.
                        when (it) {
                            is EnterpriseToolExtension -> it.copy(notification) ?: EnterpriseToolExtension(notification)
                            else -> it
                        }
                    },
                )
            }
        } else {
            // No enterprise related extension found, append our extension and override existing list of extensions
            tool.copy(extensions = tool.extensions + EnterpriseToolExtension(notification))
        }
        // Only the tool changes here; the channel and its enterprise extension are left to the
        // other update methods.
        return toolInstance.copy(tool = newTool)
    }

    /**
     * Updates a [ToolInstance] with the list of enterprise virtual machine options in [vmOptions].
     */
    fun updateToolInstanceWithEnterpriseVmOptions(
        toolInstance: ToolInstance,
        vmOptions: List<EnterpriseVmOption>?,
    ): ToolInstance = toolInstance.copy(
        channel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) {
            // Null is passed through unchanged; the Without variant below relies on this to clear
            // the options.
            it.copyCustomized(vmOptions = vmOptions)
        },
    )

    /**
     * Calls [updateToolInstanceWithEnterpriseVmOptions] with `null` for the virtual machine options.
     */
    fun updateToolInstanceWithoutEnterpriseVmOptions(
        toolInstance: ToolInstance,
    ): ToolInstance = updateToolInstanceWithEnterpriseVmOptions(
        toolInstance = toolInstance,
        vmOptions = null,
    )

    /**
     * Updates a [ToolInstance] with [disabledPlugins] and [notDisabledPlugins].
     */
    fun updateToolInstanceWithEnterpriseDisabledPlugins(
        toolInstance: ToolInstance,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    ): ToolInstance = toolInstance.copy(
        channel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) {
            // Both lists are always replaced together, so one cannot be updated without also
            // overwriting the other.
            it.copyCustomized(
                disabledPlugins = disabledPlugins,
                notDisabledPlugins = notDisabledPlugins,
            )
        },
    )

    /**
     * Null-ifies the disabled and not disabled plugins via [updateToolInstanceWithEnterpriseDisabledPlugins].
     */
    fun updateToolInstanceWithoutEnterpriseDisabledPlugins(
        toolInstance: ToolInstance,
    ): ToolInstance = updateToolInstanceWithEnterpriseDisabledPlugins(
        toolInstance = toolInstance,
        disabledPlugins = null,
        notDisabledPlugins = null,
    )

    /**
     * Updates a [ToolInstance] with the list of plugins in [autoInstalledPlugins].
     *
     * In practice, this operation updates the "forced" property of the enterprise installed plugins of the channel
     * extension and drops those not present in [autoInstalledPlugins].
     */
    fun updateToolInstanceWithEnterpriseRequiredPlugins(
        toolInstance: ToolInstance,
        autoInstalledPlugins: List<PluginInstallDataV2>,
    ): ToolInstance {
        // If two entries share the same setting value, associateBy keeps the last one, so its
        // forced flag wins.
        val autoInstalledPluginsByPluginId = autoInstalledPlugins.associateBy { PluginId(it.enterpriseSetting.value) }
        return toolInstance.copy(
            channel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) { ext ->
                ext.copyCustomized(
                    enterpriseInstalledPlugins = ext.enterpriseInstalledPlugins.mapNotNull { installedPlugin ->
                        val pluginData = autoInstalledPluginsByPluginId[installedPlugin.pluginId]
                        // Auto-installed entries that are not already installed are never added
                        // here; this only filters and updates existing entries. An empty
                        // auto-installed list therefore drops every enterprise installed plugin,
                        // which is what the Without variant relies on.
                        if (pluginData == null) {
                            // Drop plugins that are not in the auto-installed list
                            null
                        } else {
                            // Set forced property as set on the provider settings
                            installedPlugin.copy(forced = pluginData.enterpriseSetting.forced)
                        }
                    },
                )
            },
        )
    }

    /**
     * Calls [updateToolInstanceWithEnterpriseRequiredPlugins] with an empty list of auto-installed plugins.
     */
    fun updateToolInstanceWithoutEnterpriseRequiredPlugins(
        toolInstance: ToolInstance,
    ): ToolInstance = updateToolInstanceWithEnterpriseRequiredPlugins(
        toolInstance = toolInstance,
        autoInstalledPlugins = emptyList(),
    )
}
