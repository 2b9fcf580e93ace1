/*
 * Refreshes enterprise tool settings in one pass. It starts a background refresh of extension app
 * types, snapshots the installed tool instances and requests their options while the minimum
 * supported Toolbox version is looked up. It then checks version compatibility, applies
 * Toolbox-level settings, reconfigures tools, installs auto-installed tools and updates the
 * service cache and license-limit status. Every collaborator is reached through the refresher.
 * Errors become a failed Result, cancellation is rethrown, and the finally block always clears
 * refresher.refreshDeferred under refresher.mutex.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.enterprise.hasConfigurableFrontend
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

/**
 * As a CoroutineScope extension, the children it launches belong to the receiver scope, so the
 * extension app type refresh started first is not awaited here.
 */
private suspend fun CoroutineScope.refreshTbeToolSettings(refresher: EnterpriseSettingsRefresher): Result<Unit> {
    try {
        launch {
            refreshExtensionAppTypes(refresher)
        }
        // The map is keyed by the model's tool id, not a channel id. States that do not convert to
        // a tool instance are dropped, and each kept instance is passed through
        // updateToolExtensionAppType.
        val toolInstancesByChannelId =
            refresher.toolManager.model.value.mapNotNull { (toolId, state) ->
                state.toToolInstanceOrNull()?.let {
                    toolId to refresher.enterpriseAppTypeProvider.updateToolExtensionAppType(it)
                }
            }.toMap()
        val toolInstances = toolInstancesByChannelId.values

        Logger.info("Starting refreshing TBE tools settings for the following tools ${toolInstances.map { it.channel.displayNameWithVersion(it.tool) }}")
        // The options request runs concurrently with the minimum-version lookup below and is
        // awaited only after that lookup returns.
        val optionsDeferred = async {
            requestToolOptions(refresher, toolInstances)
        }

        val minimumSupportedVersion = refresher.enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()
        val options = optionsDeferred.await()

        // Pick the options block that applies to this Toolbox build in the current IDE mode.
        val toolboxAppTypeAndBuild = AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber)
        // Agent builds read the RdBackend options block; all other builds read the Local one.
        val ideMode = if (Build.isAgent()) EnterpriseIdeMode.RdBackend else EnterpriseIdeMode.Local
        val toolboxOptions = options?.toolOptions
            ?.getToolOptionsByAppTypeAndBuildIdeModeAware(toolboxAppTypeAndBuild, ideMode)

        // The check runs only when a minimum version is known, and it may receive a null
        // expiration notification.
        if (minimumSupportedVersion != null) {
            refresher.enterpriseToolboxVersionController.ensureVersionCompatibility(
                minimumSupportedVersion,
                toolboxOptions?.notifications?.ideExpiration
            )
        }

        val toolboxSettings = toolboxOptions?.toolboxSettings
        if (toolboxSettings != null) {
            Logger.info("Applying the following Toolbox settings $toolboxSettings")
            refresher.enterpriseToolboxSettingsManager.applySettings(toolboxSettings)
        } else if (options != null) {
            // Only warn when a response was received but lacks a Toolbox block.
            Logger.warn(
                "The TBE response carries no Toolbox settings for $toolboxAppTypeAndBuild, keeping the previously applied " +
                    "ones. The response covers ${options.toolOptions.keys}."
            )
        }

        // This check comes after the version check, so a null response still enforces the minimum
        // version but skips reconfiguration, installs, the cache and license updates.
        if (options == null) {
            Logger.warn("Unable to refresh TBE tool settings due to null options")
            return Result.failure(ResultException("Unable to refresh TBE tool settings due to null options"))
        }

        // This throws if the refresh was cancelled while the earlier steps ran, so reconfiguration
        // never starts for a cancelled refresh.
        currentCoroutineContext().ensureActive()
        if (toolInstancesByChannelId.isNotEmpty() && options.toolOptions.isNotEmpty()) {
            Logger.info("Reconfiguring tools with the following options ${options.toolOptions.values.map { it.buildDescription() }}")
            Logger.debug { "Options without trimming ${options.toolOptions.values.map { it.buildDescription(false) }}" }
            // coroutineScope waits for both reconfigurations before auto-install continues. A
            // failure in one cancels the other and reaches the generic catch.
            coroutineScope {
                launch {
                    withAppendedLogPrefix("Reconfiguring") {
                        // JetBrains Client instances are excluded from backend reconfiguration.
                        refresher.enterpriseToolsReconfigurator.reconfigure(
                            toolInstancesByChannelId.filter { it.value.tool.toolId != WellKnownApplications.jetBrainsClient },
                            options.toolOptions
                        )
                    }
                }
                val enableIntegration = refresher.settingsManager.settings.value.internal.enableJbidesRdIntegration
                // Frontend reconfiguration needs the internal integration flag and a non-agent
                // build, and it covers only tools with a configurable frontend.
                if (enableIntegration && !Build.isAgent()) {
                    launch {
                        withAppendedLogPrefix("Reconfiguring frontend") {
                            refresher.frontendEnterpriseToolsReconfigurator.reconfigure(
                                toolInstancesByChannelId.filter { it.value.tool.hasConfigurableFrontend },
                                options.toolOptions
                            )
                        }
                    }
                }
            }
        }

        if (options.autoInstalledTools.isNotEmpty()) {
            Logger.info("Trying to install following tools if applicable ${options.autoInstalledTools}")
            refresher.enterpriseToolInstaller.installAutoInstalledTools(options.autoInstalledTools)
        }
        // The cache is replaced on every successful refresh with exactly the services in this
        // response.
        refresher.enterpriseServiceCache.cache.value = options.services
        // Without Toolbox options or notifications the user is treated as not limited.
        val userIsDisabledByLimits = toolboxOptions?.notifications?.userIsDisabledByLimits ?: false
        Logger.info("Updating license limit status to $userIsDisabledByLimits")
        refresher.enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(userIsDisabledByLimits)
        return Result.success(Unit)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than wrapped, so the caller's cancellation propagates
        // normally.
        throw e
    } catch (e: Exception) {
        return Result.failure(ResultException("Unable to refresh TBE tool settings due to unexpected exception", e))
    } finally {
        refresher.mutex.withLock {
            refresher.refreshDeferred = null
        }
        Logger.info("Finished refreshing TBE tools settings")
    }
}
