/*
 * Gathers settings options through `fetchToolOptions` and applies them to the Toolbox app and to
 * each installed tool, returning a `Result`. A single suspend extension on `CoroutineScope` first
 * launches a concurrent `refreshSettingsLaunch` job. It then updates each tool's app type and
 * fetches options while it looks up the minimum supported version. Next it checks version
 * compatibility, applies Toolbox settings, reconfigures tools, installs auto-installed tools,
 * caches services, updates the license limit status and pushes restrictions. Null options or any
 * unexpected exception become a failure `Result`, while cancellation propagates. On every exit,
 * `refresher.refreshDeferred` is cleared under `refresher.mutex`.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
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

private suspend fun CoroutineScope.applyToolSettings(refresher: EnterpriseSettingsRefresher): Result<Unit> {
    try {
        // Started as a child of this scope and never joined here, so it runs alongside the rest of
        // the steps below.
        val refreshSettingsLaunchJob = launch { refreshSettingsLaunch(refresher) }
        // Channels whose tab state yields no tool instance are dropped, so the map keys are only
        // channels with a usable instance.
        val toolInstancesByChannelId = refresher.toolManager.model.value.mapNotNull { (channelId, toolTabState) ->
            val toolInstance = toolTabState.toToolInstanceOrNull() ?: return@mapNotNull null
            // tools are updated one at a time, each call is awaited before the next one
            return@mapNotNull channelId to refresher.enterpriseAppTypeProvider.updateToolExtensionAppType(toolInstance)
        }.toMap()
        val toolInstances = toolInstancesByChannelId.values
        // A tool that is not an `EphemeralTool` throws `ClassCastException` here, and the generic
        // catch below turns it into a failure `Result`.
        val displayNameList = toolInstances.map { displayNameWithVersion(it.channel, it.tool as EphemeralTool) }
        Logger.info("Starting refreshing TBE tools settings for the following tools $displayNameList")
        // The options fetch runs concurrently with the supported-version lookup on the next line
        // and is awaited right after it.
        val fetchToolOptionDeferredJob = async { fetchToolOptions(refresher, toolInstances) }
        val enterpriseToolboxSupportedVersion = refresher.enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()
        val options = fetchToolOptionDeferredJob.await()
        val ideMode = if (refresher.isAgent) EnterpriseIdeMode.RdBackend else EnterpriseIdeMode.Local
        val toolboxAppTypeAndBuild = AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber)
        // Null when the options are null or when no entry matches this Toolbox build and IDE mode.
        val toolboxOptions = options?.toolOptions
            ?.getToolOptionsByAppTypeAndBuildIdeModeAware(toolboxAppTypeAndBuild, ideMode)

        // With no supported version, the compatibility check is skipped entirely.
        if (enterpriseToolboxSupportedVersion != null) {
            // Toolbox version check runs before the settings are applied.
            refresher.enterpriseToolboxVersionController.ensureVersionCompatibility(
                enterpriseToolboxSupportedVersion,
                toolboxOptions?.notifications?.ideExpiration
            )
        }

        // The warning branch logs only when options exist, so a null response is reported once, by
        // the null check below.
        toolboxOptions?.toolboxSettings?.let {
            Logger.info("Applying the following Toolbox settings $it")
            refresher.enterpriseToolboxSettingsManager.applySettings(it)
        } ?: options?.let {
            Logger.warn(
                "The TBE response carries no Toolbox settings for $toolboxAppTypeAndBuild, keeping " +
                    "the previously applied ones. The response covers ${it.toolOptions.keys}."
            )
        }

        // The version check and settings step above have already run at this point, but with null
        // options `toolboxOptions` is also null, so nothing was applied.
        if (options == null) {
            Logger.warn("Unable to refresh TBE tool settings due to null options")
            return Result.failure(ResultException("Unable to refresh TBE tool settings due to null options"))
        } else {
            // Throws `CancellationException` if the coroutine was cancelled; the exception is
            // rethrown below, which stops the work before any tool is changed.
            currentCoroutineContext().ensureActive()
            if (toolInstancesByChannelId.isNotEmpty() && options.toolOptions.isNotEmpty()) {
                Logger.info("Reconfiguring tools with the following options ${options.toolOptions.values.map { it.buildDescription() }}")
                Logger.debug { "Options without trimming ${options.toolOptions.values.map { it.buildDescription(false) }}" }
                // `coroutineScope` suspends until every child started by `reconfigureTools`
                // finishes, so installation runs only after reconfiguration.
                coroutineScope { reconfigureTools(refresher, toolInstancesByChannelId, options, ideMode) }
            }
            if (options.autoInstalledTools.isNotEmpty()) {
                Logger.info("Trying to install following tools if applicable ${options.autoInstalledTools}")
                refresher.enterpriseToolInstaller.installAutoInstalledTools(options.autoInstalledTools)
            }
            refresher.enterpriseServiceCache.cache.setValue(options.services)
            // A missing notifications block counts as not disabled.
            val userDisabledByLimits = toolboxOptions?.notifications?.userIsDisabledByLimits ?: false
            Logger.info("Updating license limit status to $userDisabledByLimits")
            refresher.enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(userDisabledByLimits)
            refresher.ideRestrictionFacade.pushRestrictions(toolInstancesByChannelId, options.toolOptions)
            return Result.success(Unit)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is never reported as a failure `Result`.
        throw e
    } catch (e: Exception) {
        return Result.failure(ResultException("Unable to refresh TBE tool settings due to unexpected exception", e))
    } finally {
        // Runs on success, on failure and on cancellation, resetting the shared `refreshDeferred`
        // under the same mutex.
        refresher.mutex.withLock { refresher.refreshDeferred = null }
        Logger.info("Finished refreshing TBE tools settings")
    }
}
