/*
 * Wraps the installation of a single enterprise plugin as a tool reconfiguration step with a
 * fixed, localized progress label naming the plugin. The reconfigure method runs
 * EnterprisePluginInstallationManager.installPlugin inside
 * EnterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded. It passes the restarter an
 * EnterpriseToolUpdates whose requiredPlugins list holds only this plugin id.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl

internal class EnterprisePluginInstallationToolConfigurator(
    private val pluginId: PluginId,
    private val pluginUrl: HttpUrl,
    private val pluginVersion: BuildNumber?,
    private val pluginChannel: EnterprisePluginChannel,
    private val pluginSource: EnterprisePluginSource?,
    private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
) : ToolReconfigurator {

    /**
     * The label is built once from pluginId at construction and is not updated afterwards.
     */
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl(
        "Installing plugin {{pluginId}}\u2026",
        "pluginId" to pluginId.id
    ))

    /**
     * The same toolInstance is passed both before and after the update list; the lambda's value is
     * the installation manager's result, and reconfigure returns whatever the restarter yields.
     */
    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance =
        enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(
            toolInstance,
            EnterpriseToolUpdates(
                requiredPlugins = listOf(
                    EnterpriseSetting(
                        pluginId.id,
                        true,
                        null
                    )
                )
            ),
            toolInstance
        ) {
            // Rebuilds the id as the feed's PluginId type from its string, because the
            // installation manager takes that type rather than the platform one.
            enterprisePluginInstallationManager.installPlugin(
                toolInstance = toolInstance,
                pluginUrl = pluginUrl,
                pluginId = com.jetbrains.toolbox.feed.PluginId(pluginId.id),
                pluginVersion = pluginVersion,
                pluginChannel = pluginChannel,
                pluginSource = pluginSource
            )
        }
}
