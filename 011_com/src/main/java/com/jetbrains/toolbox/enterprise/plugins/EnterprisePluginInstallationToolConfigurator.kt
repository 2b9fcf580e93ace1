/*
 * Installs one enterprise plugin as a tool reconfiguration step. Each instance holds the plugin's
 * id, URL and optional version, channel and source. It also holds the manager that installs the
 * plugin and the restarter that wraps the installation. displayName is a fixed localized label
 * naming the plugin. reconfigure builds an update describing the change and passes it to the
 * restarter with the install action. The restarter decides how the action runs around a possible
 * relaunch of the tool.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl

private class EnterprisePluginInstallationToolConfigurator(
    private val pluginId: PluginId,
    private val pluginUrl: HttpUrl,
    private val pluginVersion: String?,
    private val pluginChannel: String?,
    private val pluginSource: String?,
    private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
) : ToolReconfigurator {
    override val displayName: StateFlow<LocalizableString> =
        SingleStateFlow(trl("Installing plugin {{pluginId}}…", "pluginId" to pluginId.value))

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        // The update names this plugin as required and enabled (the true flag), with pluginVersion
        // possibly null. This gives the restarter a description of the change. The lambda performs
        // the actual install with the stored parameters, and the restarter returns the resulting
        // instance.
        return enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(
            toolActionTarget = toolInstance,
            updates = EnterpriseToolUpdates.Update(
                requiredPlugins = listOf(
                    EnterpriseRequiredPluginSetting(
                        EnterpriseSetting(pluginId, true),
                        pluginVersion
                    )
                )
            ),
            toolInstance = toolInstance,
            action = {
                enterprisePluginInstallationManager.installPlugin(
                    toolInstance = toolInstance,
                    pluginUrl = pluginUrl,
                    pluginId = pluginId,
                    pluginVersion = pluginVersion,
                    pluginChannel = pluginChannel,
                    pluginSource = pluginSource,
                )
            }
        )
    }
}
