/*
 * Refreshes enterprise settings on user request: it reads the installed tools from the tool
 * manager, fetches their enterprise options, and applies the results. Fetching the tool options
 * and the minimum supported Toolbox version overlap in time; the Toolbox version check then runs
 * before the results are applied. Applying means, in order: reconfiguring the installed tools,
 * auto-installing tools, applying Toolbox settings and updating the license limit status. An
 * atomic flag shared by all callers makes a second refresh return at once while one is already
 * running.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolboxVersionController
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

import org.tinylog.kotlin.Logger

class EnterpriseSettingsRefresher(
    private val accountManager: AccountManager,
    private val toolManager: ToolManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolboxSupportedVersionProvider: EnterpriseToolboxSupportedVersionProvider,
    private val enterpriseToolboxVersionController: EnterpriseToolboxVersionController,
    private val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
    private val enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
) : ApplicationsRefreshStep {

    override val id: ApplicationsRefreshStepId = ApplicationsRefreshStepId("enterprise")
    /**
     * Set only by the refresh that wins the compareAndSet and cleared in its finally block, so it
     * is true exactly while one refresh is running.
     */
    private val isRefreshing = AtomicBoolean(false)

    override suspend fun execute(reason: ModelUpdateReason): Result<Unit> {
        // Any other update reason counts as success and does no work.
        if (reason != ModelUpdateReason.USER_REQUEST) return Result.success(Unit)

        // Without a solid config there is nothing to refresh, so the result is success; a config
        // without an active enterprise account is the only failure case here.
        return if (enterpriseConfigManager.solidConfig.value != null) {
            if (accountManager.enterprise.activeAccount.value != null) {
                runCatchingWithoutCancellation {
                    unsafeRefreshSettings()
                }
            } else {
                Result.failure(Throwable("Can't refresh TBE settings due to a missed account"))
            }
        } else {
            Result.success(Unit)
        }
    }

    /**
     * Skips the reason, config and account checks that execute makes, and drops the result.
     */
    suspend fun refreshSettings() {
        runCatchingWithoutCancellation { unsafeRefreshSettings() }
    }

    private suspend fun unsafeRefreshSettings(): Unit = coroutineScope {
        // only one refresh may run at a time
        if (!isRefreshing.compareAndSet(false, true)) {
            Logger.debug("Skipped refreshing TBE tools settings as there is an ongoing refresh operation")
            // Returns without touching the flag, so only the running refresh clears it.
            return@coroutineScope
        }
        try {
            // Model entries that don't convert to a ToolInstance are dropped, so the map holds
            // only convertible tools, keyed by the model's keys.
            val toolInstancesByChannelId = toolManager.model.value
                .mapNotNull { entry -> entry.value.toToolInstanceOrNull()?.let { entry.key to it } }
                .toMap()
            val installedTools = toolInstancesByChannelId.values
            Logger.info("Starting refreshing TBE tools settings for the following tools ${installedTools.map { it.channel.displayNameWithVersion(it.tool) }}")

            // Started with async so the options request runs while the minimum supported version
            // below is fetched.
            val optionsDeferred = async {
                enterpriseToolOptionsProvider.getToolOptions(installedTools.map {
                    AppTypeAndBuild(
                        it.tool.toolId,
                        it.tool.buildNumber, null
                    )
                })
            }
            val toolboxMinSupportedVersion = enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()

            val options = optionsDeferred.await()

            // The Toolbox's own options sit in the same map, keyed by its application id and the
            // running build; the null third field matches the requests built above.
            val toolboxVersionOptions = options?.toolOptions?.get(AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber, null))

            // This runs before the null check on options, so version compatibility is enforced
            // even when fetching the options failed.
            if (toolboxMinSupportedVersion != null) {
                enterpriseToolboxVersionController.ensureVersionCompatibility(
                    toolboxMinSupportedVersion,
                    toolboxVersionOptions?.notifications?.ideExpiration
                )
            }

            if (options == null) {
                Logger.warn("Unable to refresh TBE tool settings due to null options")
                // This call does not return normally, since the lines below read options with no
                // null check.
                errorResult("Unable to refresh TBE tool settings due to null options")
            }

            // Stops here, before any tool is changed, if the refresh has been cancelled while
            // waiting for the remote results.
            coroutineContext.ensureActive()

            // Reconfiguring needs both installed tools and options for them; an empty side means
            // there is nothing to match.
            if (toolInstancesByChannelId.isNotEmpty() && options.toolOptions.isNotEmpty()) {
                Logger.info("Reconfiguring tools with the following options ${options.toolOptions}")
                enterpriseToolsReconfigurator.reconfigure(
                    toolInstancesByChannelId,
                    options.toolOptions
                )
            }
            if (options.autoInstalledTools.isNotEmpty()) {
                Logger.info("Trying to install following tools if applicable ${options.autoInstalledTools}")
                enterpriseToolInstaller.installAutoInstalledTools(options.autoInstalledTools)
            }

            toolboxVersionOptions?.toolboxSettings?.let {
                Logger.info("Applying the following Toolbox settings $it")
                enterpriseToolboxSettingsManager.applySettings(it)
            }

            // The limit status follows whatever the notifications report, both set and cleared,
            // whenever notifications are present.
            toolboxVersionOptions?.notifications?.let {
                val isLimitReached = it.userIsDisabledByLimits
                Logger.info("Updating license limit status to $isLimitReached")
                enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(isLimitReached)
            }
        } finally {
            // Runs on success, exception and cancellation alike, so a failed refresh never blocks
            // later ones.
            isRefreshing.set(false)
            Logger.info("Finished refreshing TBE tools settings")
        }
    }
}
