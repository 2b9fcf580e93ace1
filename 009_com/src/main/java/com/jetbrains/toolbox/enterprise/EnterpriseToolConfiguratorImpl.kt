/*
 * Applies or removes enterprise-managed settings on IntelliJ-based tool instances. configure
 * either enables enterprise settings or removes them. To enable them, it fetches tool options with
 * the first enterprise account's access token and passes them through the VM options, disabled
 * plugins and required plugins managers in that order, with each step taking the instance returned
 * by the step before. If the enterprise extension then shows newly installed or disabled plugins
 * or new VM options, a restart-required notification is launched on the shared scope.
 * updateEnterpriseConfigurationOnRefresh reruns this for every tool whenever an update check
 * starts.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.datamodel.PluginInfo
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.kropp.kotlinx.gettext.I18n
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseToolConfiguratorImpl(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
    private val enterpriseDisabledPluginsManager: EnterpriseDisabledPluginsManager,
    private val enterprisePluginManager: EnterpriseUpdatePluginManager,
    private val toolOptionsProvider: EnterpriseToolOptionsProvider,
    private val intelliJNotifier: IntelliJNotifier,
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope
) : EnterpriseToolConfigurator {
    /**
     * Tools without an IntelliJ extension, or runs with no enterprise account, get the instance
     * back unchanged and are not disabled either. Enterprise settings are applied only when both
     * the solid config and the config path are non-null; otherwise they are removed.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        toolInstance.tool.intellijExtension ?: return toolInstance

        val enterpriseConfig = enterpriseConfigManager.solidConfig.value
        val configPath = enterpriseConfigManager.configPath
        val enterpriseAccountProvider = accountManager.enterprise
        val account = enterpriseAccountProvider.accounts.value.firstOrNull()
            ?: return toolInstance
        return if (enterpriseConfig != null && configPath != null) {
            // The token is passed as a suspending lambda, so it is fetched inside the download
            // session and the plugin manager can call it again.
            enableEnterprise(toolInstance, enterpriseConfig, configPath) {
                enterpriseAccountProvider.getAccessToken(account)
            }
        } else {
            disableEnterprise(toolInstance)
        }
    }

    override fun displayName(i18n: I18n): String = i18n.tr("Updating configuration\u2026")

    override suspend fun updateEnterpriseConfigurationOnRefresh(
        checkForUpdates: StateFlow<CheckingForUpdatesStatus>,
        toolManager: ToolManager
    ) {
        // collect suspends for as long as the flow emits, and every emission whose status is
        // running triggers a full reconfigure with this configurator.
        checkForUpdates
            .filter { it.running }
            .collect {
                Logger.info("Update of Enterprise VMOptions was initiated, reason: ${it.reason}")
                toolManager.reconfigureAll(this@EnterpriseToolConfiguratorImpl)
            }
    }

    private suspend fun enableEnterprise(
        toolInstance: ToolInstance,
        config: TbeMachineConfig,
        configPath: Path,
        enterpriseToken: suspend () -> String
    ): ToolInstance {
        // The whole pipeline runs in a download session context, and the lambda's last expression,
        // the plugin manager result or its fallback, becomes result.
        val result = withContext(downloadManager.createSession()) {
            val token = try {
                enterpriseToken()
            } catch (ex: Exception) {
                // ensureActive rethrows if the coroutine was cancelled, so cancellation is not
                // swallowed as a token failure. Otherwise the original instance is returned, and
                // the notification check and setPredefinedVmOptions below still run.
                ensureActive()
                return@withContext toolInstance
            }
            // This call is outside any try, so an exception here propagates out of configure.
            val toolOptions = toolOptionsProvider.getToolOptions(
                config,
                token,
                toolInstance.tool.toolId,
                toolInstance.tool.buildNumber
            )
            val enterpriseChannelExtension = toolInstance.channel.enterprise
            // Adds an empty EnterpriseChannelExtension when none exists, so each manager below
            // receives an instance that carries one.
            val toolInstanceWithEnterprise: ToolInstance =
                if (enterpriseChannelExtension == null) {
                    val channel =
                        toolInstance.channel.copy(extensions = toolInstance.channel.extensions + EnterpriseChannelExtension())
                    toolInstance.copy(channel = channel)
                } else toolInstance

            // On exception each step is logged and skipped, and the earlier instance is carried
            // forward, so one failing part does not discard the results of the others.
            val toolInstanceWithUpdatedVmoptions =
                try {
                    enterpriseVmOptionsManager.updateVmOptionsIfRequired(
                        toolInstanceWithEnterprise,
                        toolOptions
                    )
                } catch (e: Exception) {
                    Logger.warn(e, "Failed to apply enterprise vmoptions")
                    toolInstanceWithEnterprise
                }
            val toolInstanceWithDisabledPlugins =
                try {
                    enterpriseDisabledPluginsManager.updateEnterpriseDisabledPluginsIfRequired(
                        toolInstanceWithUpdatedVmoptions,
                        toolOptions
                    )
                } catch (e: Exception) {
                    Logger.warn(e, "Failed to apply enterprise disabled plugins")
                    toolInstanceWithUpdatedVmoptions
                }
            try {
                // This call gets the token lambda itself rather than the token fetched above.
                enterprisePluginManager.updateRequiredEnterprisePlugins(
                    toolInstanceWithDisabledPlugins,
                    toolOptions,
                    config,
                    false,
                    enterpriseToken
                )
            } catch (e: Exception) {
                Logger.warn(e, "Failed to apply enterprise required plugins")
                toolInstanceWithDisabledPlugins
            }
        }
        val newEnterpriseChannelExtension = result.channel.enterprise
        // The comparison uses the incoming instance's extension, so an extension added above
        // counts as previously absent (old is null).
        if (newEnterpriseChannelExtension != null) {
            val payload = enterpriseNotificationPayload(
                toolInstance.channel.enterprise,
                newEnterpriseChannelExtension
            )
            if (!payload.isEmpty()) {
                // The notification is launched without waiting, so configure returns before it is
                // shown.
                coroutineScope.launch {
                    intelliJNotifier.showNotification(
                        IntelliJRestartRequiredNotification(
                            result,
                            payload,
                            processLauncher,
                            Processes,
                            statisticsManager
                        )
                    )
                }
            }
        }
        // This uses the original toolInstance and runs even when fetching the token failed.
        enterpriseVmOptionsManager.setPredefinedVmOptions(toolInstance, configPath)
        return result
    }

    /**
     * Reports only additions. For example, if old installed plugins are {a} and the new ones are
     * {a, b}, installedPlugins is {b}. vmOptionsChanged is true if any new option is missing from
     * the old set. When the new options are null, it is true only if the old ones were not.
     */
    private fun enterpriseNotificationPayload(
        old: EnterpriseChannelExtension?,
        extension: EnterpriseChannelExtension
    ): NotificationPayload {
        val installedPlugins =
            extension.enterpriseInstalledPlugins.minus(old?.enterpriseInstalledPlugins?.toSet() ?: emptySet())
        val disabledPlugins =
            (extension.enterpriseDisabledPlugins ?: emptyList()).minus(old?.enterpriseDisabledPlugins?.toSet() ?: emptySet())
        val vmOptionsChanged =
            extension.enterpriseVmOptions?.any { it !in (old?.enterpriseVmOptions ?: emptySet()) }
                ?: (old?.enterpriseVmOptions != null)
        // Disabled plugins become PluginInfo with their value as the id and no folder name.
        return NotificationPayload(
            installedPlugins.map { PluginInfo(it.pluginId, it.unpackedPluginFolderName) }.toSet(),
            disabledPlugins.map { PluginInfo(it.value, null) }.toSet(),
            vmOptionsChanged
        )
    }

    /**
     * Removes the predefined VM options and returns a copy whose channel has every
     * EnterpriseChannelExtension filtered out.
     */
    private fun disableEnterprise(toolInstance: ToolInstance): ToolInstance {
        enterpriseVmOptionsManager.removePredefinedVmOptions(toolInstance)
        val channel =
            toolInstance.channel.copy(extensions = toolInstance.channel.extensions.filter { it !is EnterpriseChannelExtension })
        return toolInstance.copy(channel = channel)
    }
}
