/*
 * Runs the enterprise settings refresh as one step of the applications refresh pipeline, and also
 * on direct call. The step builds a map of installed tool instances from the tool manager and asks
 * the server for their options and for the minimum supported Toolbox version. With those answers
 * it checks version compatibility, reconfigures tools and auto-installs tools. It then stores
 * services, applies Toolbox settings and updates the license limit status. A mutex guards a flag
 * and a shared deferred, so that overlapping callers await the same background job, which is
 * launched in the injected scope.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.currentMdcContext
import com.jetbrains.toolbox.withAppendedLogPrefix
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolboxVersionController
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlin.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

/**
 * Each collaborator is injected, and the injected scope owns the refresh job, so the job lives
 * independently of whichever caller started it.
 */
class EnterpriseSettingsRefresher(
    private val accountManager: AccountManager,
    private val toolManager: ToolManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolboxSupportedVersionProvider: EnterpriseToolboxSupportedVersionProvider,
    private val enterpriseToolboxVersionController: EnterpriseToolboxVersionController,
    private val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
    private val enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    private val enterpriseServiceCache: EnterpriseServiceCache,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
    private val coroutineScope: CoroutineScope
) : ApplicationsRefreshStep {

    override val id: ApplicationsRefreshStepId = ApplicationsRefreshStepId("enterprise")

    /**
     * Guards isRefreshing and refreshDeferred; both are read and written only while holding this
     * lock.
     */
    private val mutex = Mutex()
    /**
     * True exactly while refreshDeferred holds a running job; both are set together and cleared
     * together.
     */
    private var isRefreshing: Boolean = false
    private var refreshDeferred: Deferred<Result<Unit>>? = null

    override suspend fun execute(reason: ModelUpdateReason): Result<Unit> {
        // Only a user request or a login triggers a refresh; any other reason reports success
        // without doing any work.
        if (reason != ModelUpdateReason.USER_REQUEST && reason != ModelUpdateReason.LOGGED_IN) {
            return Result.success(Unit)
        }

        // With no enterprise config loaded, the step is a successful no-op.
        if (enterpriseConfigManager.config.value == null) {
            return Result.success(Unit)
        }

        // Unlike a missing config, a missing enterprise account is reported as a failure.
        if (accountManager.enterprise.activeAccount.value == null) {
            return Result.failure(IllegalStateException("Can't refresh TBE settings due to a missed account"))
        }

        return innerRefreshSettings()
    }

    /**
     * Skips the reason, config and account checks that execute performs, and discards the Result;
     * exceptions thrown by the job still propagate.
     */
    suspend fun refreshSettings() {
        innerRefreshSettings()
    }

    // Concurrent callers wait for the single in-flight refresh instead of starting a new one.
    private suspend fun innerRefreshSettings(): Result<Unit> = withAppendedLogPrefix("TBE settings refresh") {
        mutex.withLock {
            if (isRefreshing) {
                Logger.info("Waiting for ongoing TBE tools settings refresh operation")
            } else {
                isRefreshing = true
                // The job is started in the injected scope, not the caller's, so cancelling a
                // waiting caller cancels only its await. currentMdcContext carries the logging
                // context into the job.
                refreshDeferred = coroutineScope.async(currentMdcContext()) {
                    try {
                        // Channels whose state does not convert to a tool instance are dropped, so
                        // only installed tools are sent and reconfigured.
                        val toolInstancesByChannelId = toolManager.model.value.mapNotNull { (channelId, channelState) ->
                            channelState.toToolInstanceOrNull()?.let { channelId to it }
                        }.toMap()
                        val toolInstances = toolInstancesByChannelId.values

                        Logger.info(
                            "Starting refreshing TBE tools settings for the following tools " +
                                    "${toolInstances.map { it.channel.displayNameWithVersion(it.tool) }}"
                        )
                        // Starts the options request as a child coroutine, so it runs concurrently
                        // with the minimum-version query below.
                        val optionsDeferred = async {
                            enterpriseToolOptionsProvider.getToolOptions(toolInstances.map {
                                AppTypeAndBuild(
                                    it.tool.toolId,
                                    it.tool.buildNumber
                                )
                            })
                        }

                        val minimumSupportedVersion =
                            enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()

                        val options = optionsDeferred.await()
                        // The Toolbox's own options are keyed by its application id and the
                        // running build number; this is null when options are null or no entry
                        // matches.
                        val toolboxOptions = options?.toolOptions?.get(
                            AppTypeAndBuild(
                                WellKnownApplications.toolbox,
                                Build.buildNumber
                            )
                        )

                        // The compatibility check runs only when a minimum version was returned,
                        // and it runs even if the options request yielded null.
                        if (minimumSupportedVersion != null) {
                            enterpriseToolboxVersionController.ensureVersionCompatibility(
                                minimumSupportedVersion, toolboxOptions?.notifications?.ideExpiration
                            )
                        }

                        if (options != null) {
                            // Throws CancellationException if the scope was cancelled during the
                            // requests, before any local state is changed.
                            currentCoroutineContext().ensureActive()

                            // Reconfiguration needs both installed tools and at least one returned
                            // option.
                            if (toolInstancesByChannelId.isNotEmpty() && options.toolOptions.isNotEmpty()) {
                                Logger.info("Reconfiguring tools with the following options ${options.toolOptions.values.map { it.buildDescription() }}")
                                Logger.debug { "Options without trimming ${options.toolOptions.values.map { it.buildDescription(false) }}" }
                                withAppendedLogPrefix("Reconfiguring") {
                                    enterpriseToolsReconfigurator.reconfigureTools(
                                        toolInstancesByChannelId, options
                                    )
                                }
                            }

                            if (options.autoInstalledTools.isNotEmpty()) {
                                Logger.info("Trying to install following tools if applicable ${options.autoInstalledTools}")
                                enterpriseToolInstaller.installAutoInstalledTools(options.autoInstalledTools)
                            }

                            // The cache is overwritten on every successful refresh with whatever
                            // services the response holds.
                            enterpriseServiceCache.cache.value = options.services

                            toolboxOptions?.toolboxSettings?.let {
                                Logger.info("Applying the following Toolbox settings $it")
                                enterpriseToolboxSettingsManager.applySettings(it)
                            }

                            // A missing notification counts as not disabled, so the status is
                            // always updated on success.
                            val userIsDisabledByLimits =
                                toolboxOptions?.notifications?.userIsDisabledByLimits ?: false
                            Logger.info("Updating license limit status to $userIsDisabledByLimits")
                            enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(userIsDisabledByLimits)

                            Result.success(Unit)
                        } else {
                            Logger.warn("Unable to refresh TBE tool settings due to null options")
                            // Returns a failure Result rather than throwing; tool settings,
                            // installs, cache and the license status are left untouched.
                            Result.failure(ResultException("Unable to refresh TBE tool settings due to null options"))
                        }
                    } finally {
                        // Clears the state under the lock, even after an exception or
                        // cancellation, so the next call starts a fresh job.
                        mutex.withLock {
                            isRefreshing = false
                            refreshDeferred = null
                        }
                        Logger.info("Finished refreshing TBE tools settings")
                    }
                }
            }
            // Non-null here, because the flag and the deferred are only changed together. The
            // await happens after the lock is released, because the job's finally block needs the
            // same mutex and awaiting inside it would deadlock. Every waiter receives the same
            // Result or rethrown exception.
            refreshDeferred
        }!!.await()
            .also { Logger.debug("Finished waiting for TBE tools settings refresh operation completion") }
    }
}
