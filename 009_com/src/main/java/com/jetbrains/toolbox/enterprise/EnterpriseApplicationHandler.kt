/*
 * Applies Toolbox Enterprise settings to installed IntelliJ-platform tools, and removes them when
 * no enterprise configuration is present. The install, change and refresh callbacks go through
 * configureItem, which calls either enableEnterprise or disableEnterprise. A collector started in
 * init calls updateEnterpriseForAllTools each time an update check starts. enableEnterprise gets a
 * token and downloads the tool options inside a download session. It then applies VM options,
 * disabled plugins and required plugins, in that order, and finally sets predefined VM options
 * from the config file.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.enterprise.plugin.LegacyEnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.plugin.LegacyEnterpriseUpdatePluginManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.intellij.configPath
import com.jetbrains.toolbox.network.DownloadManager
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class EnterpriseApplicationHandler(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
    private val pendingActions: ApplicationPendingActions,
    private val channelSettingsManager: ChannelSettingsManager,
    private val locals: LocalApplications,
    private val history: LocalApplicationsHistoryHolder,
    internal val legacyEnterpriseVmOptionsManager: LegacyEnterpriseVmOptionsManager,
    internal val enterprisePluginManager: LegacyEnterpriseUpdatePluginManager,
    internal val legacyEnterpriseDisabledPluginsManager: LegacyEnterpriseDisabledPluginsManager,
    internal val toolOptionsProvider: EnterpriseToolOptionsProvider,
    applicationRefresher: ApplicationsRefresher
) : ApplicationHandler {

    init {
        // Reconfigure all tools each time an update check starts running
        enterpriseConfigManager.launch {
            // The wrapper drops every status whose running flag is false, so a status that is not
            // running never triggers a reconfiguration.
            RunningStatusFlow(applicationRefresher.checkingForUpdatesStatus)
                .collect(UpdateEnterpriseCollector(this@EnterpriseApplicationHandler))
        }
    }

    override val name: String
        get() = "Enterprise Application Handler"

    /**
     * Returns without doing anything unless a solid config, a config file and an active enterprise
     * account are all present; the account is awaited for at most 30 seconds, and a timeout ends
     * the run quietly.
     */
    internal suspend fun updateEnterpriseForAllTools() {
        val config = enterpriseConfigManager.solidConfig.value ?: return
        val configPath = enterpriseConfigManager.configFile ?: return
        val enterpriseAccountProvider = accountManager.enterprise
        val enterpriseAccount = withTimeoutOrNull(30.toDuration(DurationUnit.SECONDS)) {
            enterpriseAccountProvider.activeAccount.firstNotNull()
        } ?: return

        // Only the active item from each channel's history is kept, so a channel with several
        // local builds is configured once; detected items and items without an IntelliJ platform
        // are dropped, as in configureItem.
        val items = locals.localItems.value
            .groupBy { it.channel }
            .map { historyForChannel ->
                history.getHistory(historyForChannel.key).getActiveItem(historyForChannel.value)
            }
            .filter { it.feedItem.intelliJPlatform != null && !it.isDetected }
        // Each item gets its own hidden progress, and the item is skipped when subscribe yields
        // null; plugin updates are not forced on this path.
        items.forEach { item ->
            pendingActions.subscribe(item, trl("Updating configuration"), ActionProgress.ProgressType.HIDDEN)
                .use { progress ->
                    if (progress != null) {
                        enableEnterprise(
                            item,
                            progress,
                            config,
                            configPath,
                            false
                        ) { enterpriseAccountProvider.getToken(enterpriseAccount) }
                    }
                }
        }
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        configureItem(item, progress)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        // Unlike install and refresh, a change with no solid config leaves the item alone instead
        // of disabling enterprise; when a config exists, plugin updates are forced.
        if (enterpriseConfigManager.solidConfig.value != null) {
            configureItem(item, progress, true)
        }
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        // A progress from the caller is reused; otherwise a hidden progress is subscribed and
        // closed by use, and the item is skipped if none is returned.
        if (progress != null) {
            configureItem(item, progress)
            return
        }
        pendingActions.subscribe(
            item, trl("Updating configuration"), ActionProgress.ProgressType.HIDDEN
        ).use { newProgress ->
            if (newProgress != null) {
                configureItem(item, newProgress)
            }
        }
    }

    /**
     * Clears all four enterprise fields of the channel settings, then deletes disabled_plugins.txt
     * only if the item has a config path.
     */
    override suspend fun reset(item: LocalFeedItem) {
        channelSettingsManager.updateSettings(item.channel) {
            enterpriseVmOptions = null
            enterpriseDisabledPlugins = null
            enterpriseNotDisabledPlugins = null
            enterpriseInstalledPlugins = emptyList()
        }
        val configPath = item.configPath ?: return
        (configPath / "disabled_plugins.txt").delete()
    }

    /**
     * Instead of waiting for an active account, this takes the first known enterprise account; if
     * a config exists but there is no account, it returns without enabling or disabling anything.
     */
    private suspend fun configureItem(
        item: LocalFeedItem,
        progress: ActionProgress,
        isForcePluginUpdate: Boolean = false
    ) {
        if (item.isDetected || item.feedItem.intelliJPlatform == null) return

        val config = enterpriseConfigManager.solidConfig.value
        val configPath = enterpriseConfigManager.configFile
        val enterpriseAccountProvider = accountManager.enterprise
        val enterpriseAccount = enterpriseAccountProvider.accounts.value.firstOrNull()
        if (config != null && configPath != null) {
            if (enterpriseAccount == null) return
            enableEnterprise(
                item,
                progress,
                config,
                configPath,
                isForcePluginUpdate
            ) { enterpriseAccountProvider.getToken(enterpriseAccount) }
        } else {
            disableEnterprise(item)
        }
    }

    private suspend fun enableEnterprise(
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        configPath: File,
        isForcePluginUpdate: Boolean,
        enterpriseToken: (suspend () -> String)
    ) {
        // Fetching the token, downloading the options and updating plugins all run in one download
        // session used as the coroutine context.
        withContext(downloadManager.createSession()) {
            val token = try {
                enterpriseToken()
            } catch (e: Exception) {
                Logger.warn(e, "Failed to get Toolbox Enterprise token to download settings for $item")
                // This leaves only the withContext block, so setPredefinedVmOptions below still
                // runs after a token failure.
                return@withContext
            }
            val toolOptions = toolOptionsProvider.getToolOptions(config, token, item.applicationType, item.build)
            // VM options and disabled plugins are applied independently: a failure in either is
            // logged, and the next step still runs.
            try {
                legacyEnterpriseVmOptionsManager.updateVmOptionsIfRequired(item, toolOptions)
            } catch (e: Exception) {
                Logger.warn(e, "Failed to apply enterprise vmoptions")
            }
            try {
                legacyEnterpriseDisabledPluginsManager.updateEnterpriseDisabledPluginsIfRequired(item, toolOptions)
            } catch (e: Exception) {
                Logger.warn(e, "Failed to apply enterprise disabled plugins")
            }
            // Receives the token lambda so it can ask for a token itself; this call is not
            // wrapped, so its exception reaches the caller and skips setPredefinedVmOptions.
            enterprisePluginManager.updateRequiredEnterprisePlugins(
                toolOptions,
                item,
                progress,
                config,
                isForcePluginUpdate,
                enterpriseToken
            )
        }
        legacyEnterpriseVmOptionsManager.setPredefinedVmOptions(item, configPath)
    }

    /**
     * Clears only enterpriseVmOptions; the plugin fields that reset clears are left unchanged.
     */
    private suspend fun disableEnterprise(item: LocalFeedItem) {
        legacyEnterpriseVmOptionsManager.removePredefinedVmOptions(item)
        channelSettingsManager.updateSettings(item.channel) {
            enterpriseVmOptions = null
        }
    }
}
