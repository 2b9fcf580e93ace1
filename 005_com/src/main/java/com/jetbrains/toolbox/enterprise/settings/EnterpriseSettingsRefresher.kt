/*
 * Runs the enterprise settings refresh as one step of the applications refresh, and makes sure at
 * most one refresh runs at a time. Callers that arrive while a refresh is running await the same
 * mutex-guarded Deferred and receive its result. A refresh fetches options for the installed tools
 * and checks the minimum supported Toolbox version. It then applies settings to VS Code-type apps,
 * reconfigures the tools, auto-installs tools, caches the services and applies the Toolbox
 * settings and license limit status. A finally block clears the shared Deferred under the mutex,
 * so the next call starts a new refresh.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.currentMdcContext
import com.jetbrains.toolbox.withAppendedLogPrefix
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolboxVersionController
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeExtensionInstaller
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeSettingsLocator
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.FileSystem

import org.tinylog.kotlin.Logger

/**
 * Two reconfigurators are injected, and the frontend one is used only when the internal
 * enableJbidesRdIntegration setting is on.
 */
class EnterpriseSettingsRefresher(
  private val accountManager: AccountManager,
  private val toolManager: ToolManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseMachineConfigRefresher: EnterpriseMachineConfigRefresher,
  private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
  private val enterpriseToolboxSupportedVersionProvider: EnterpriseToolboxSupportedVersionProvider,
  private val enterpriseToolboxVersionController: EnterpriseToolboxVersionController,
  private val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
  private val enterpriseVsCodeSettingsManager: EnterpriseVsCodeSettingsManager,
  private val enterpriseVsCodeExtensionInstaller: EnterpriseVsCodeExtensionInstaller,
  private val enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
  private val enterpriseServiceCache: EnterpriseServiceCache,
  private val enterpriseToolInstaller: EnterpriseToolInstaller,
  private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
  private val frontendEnterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
  private val settingsManager: SettingsManager,
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope
) : ApplicationsRefreshStep {

  override val refreshStepId = ApplicationsRefreshStepId("enterprise")

  private val mutex = Mutex()

  /**
   * Holds the running refresh, or null when none is running; it is read and written only while the
   * mutex is held.
   */
  private var refreshDeferred: Deferred<Result<Unit>>? = null

  /**
   * Only USER_REQUEST and LOGGED_IN start a refresh, and every other reason succeeds without doing
   * any work.
   */
  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
    return when (reason) {
      ModelUpdateReason.USER_REQUEST, ModelUpdateReason.LOGGED_IN -> {
        // Without an enterprise config there is nothing to refresh, so this counts as success
        // rather than failure.
        if (enterpriseConfigManager.config.value == null) {
          return Result.success(Unit)
        }

        // A config with no active enterprise account is treated as an error state.
        if (accountManager.enterprise.activeAccount.value == null) {
          return Result.failure(IllegalStateException("Can't refresh TBE settings due to a missed account"))
        }

        innerRefreshSettings()
      }

      else -> Result.success(Unit)
    }
  }

  /**
   * Unlike executeRefreshStep, a failed Result is logged here and not returned to the caller.
   */
  suspend fun refreshSettings() {
    innerRefreshSettings().onFailure {
      Logger.warn(it, "TBE settings refresh failed")
    }
  }

  // Joins an ongoing refresh if there is one, otherwise starts a new one.
  @Suppress("KotlinConstantConditions")
  private suspend fun innerRefreshSettings(): Result<Unit> {

    return withAppendedLogPrefix("TBE settings refresh") {
      // Checking and setting refreshDeferred under the lock keeps two concurrent callers from both
      // starting a refresh.
      val deferred = mutex.withLock {
        refreshDeferred?.also {
          Logger.info("Waiting for ongoing TBE tools settings refresh operation")
        } ?: run {
          // The refresh is started in the injected scope rather than the caller's, so a caller
          // that stops awaiting does not cancel the shared work for the others.
          coroutineScope.async(currentMdcContext()) {
            try {
              // Machine config refresh runs alongside the rest as a child of this async, so the
              // Deferred completes only after that child has finished too.
              launch {
                enterpriseMachineConfigRefresher.refreshMachineConfig()
              }

              val model = toolManager.model
              // Keys are channel ids; models for which toToolInstanceOrNull returns null are
              // dropped.
              val toolModelsWithChannels = model.value.mapNotNull { (channelId, model) ->
                toToolInstanceOrNull(model)?.let { channelId to it }
              }.toMap()

              val models = toolModelsWithChannels.values

              Logger.info("Starting refreshing TBE tools settings for the following tools ${models.map { displayNameWithVersion(it.channel, it.tool) }}")

              // Options are fetched while the minimum Toolbox version is being requested, so the
              // two calls overlap.
              val optionsDeferred = async { enterpriseToolOptionsProvider.provideOptions(models) }

              val minToolboxVersion = enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()
              val options = optionsDeferred.await()
              // Picks the options entry keyed by the running Toolbox's own build number.
              val toolboxOptions = options
                ?.toolOptions?.get(AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber))

              // When no minimum version is known, the compatibility check is skipped.
              if (minToolboxVersion != null) {
                enterpriseToolboxVersionController.ensureVersionCompatibility(
                  minToolboxVersion, toolboxOptions?.notifications?.ideExpiration)
              }

              val vsCodeAppsOptions =
                options?.run { toolOptions.filter { it.key.appType in WellKnownApplications.vSCodeTypeApps } }
              // An installed model matching both toolId and build gets settings plus extensions;
              // an options entry with no matching model only gets its settings written.
              vsCodeAppsOptions?.forEach { (appAndBuild, toolOptions) ->
                models.firstOrNull { it.tool.toolId == appAndBuild.appType && it.tool.buildNumber == appAndBuild.build }
                  ?.let { model ->
                    enterpriseVsCodeSettingsManager.applySettings(
                      options = toolOptions,
                      enterpriseVsCodeSettingsLocator = EnterpriseVsCodeSettingsLocator(OS.type, toolOptions.appType, fileSystem)
                    )
                    enterpriseVsCodeExtensionInstaller.installExtensions(options = toolOptions, toolInstance = model)
                  } ?: run {
                  enterpriseVsCodeSettingsManager.applySettings(
                    options = toolOptions,
                    enterpriseVsCodeSettingsLocator = EnterpriseVsCodeSettingsLocator(OS.type, toolOptions.appType, fileSystem)
                  )
                }
              }

              // Null options fail the refresh only after the version check and the VS Code step
              // have been skipped through the null-safe calls.
              if (options == null) {
                Logger.warn("Unable to refresh TBE tool settings due to null options")
                return@async Result.failure(ResultException("Unable to refresh TBE tool settings due to null options"))
              }

              // Stops here if the refresh was cancelled, before any tool is reconfigured.
              currentCoroutineContext().ensureActive()

              // Reconfiguration needs both installed tools and options, and skips quietly if
              // either is empty.
              if (toolModelsWithChannels.isNotEmpty() && options.toolOptions.isNotEmpty()) {
                Logger.info("Reconfiguring tools with the following options ${options.toolOptions.values
                  .map { it.buildDescription() }}")
                Logger.debug { "Options without trimming ${options.toolOptions.values.map { it.buildDescription(shouldTrim = false) }}" }

                withAppendedLogPrefix("Reconfiguring") {
                  enterpriseToolsReconfigurator.reconfigure(
                    models = toolModelsWithChannels,
                    toolOptions = options.toolOptions
                  )

                  // If settings are not SelfSettings, the cast throws and the generic catch below
                  // turns this into a failed Result.
                  val selfSettings = (settingsManager.settings.value as SelfSettings)
                  if (selfSettings.internal.enableJbidesRdIntegration) {
                    Logger.info("Reconfiguring frontend directories of the tools")
                    frontendEnterpriseToolsReconfigurator.reconfigure(
                      models = toolModelsWithChannels,
                      toolOptions = options.toolOptions
                    )
                  }
                }
              }

              if (options.autoInstalledTools.isNotEmpty()) {
                Logger.info("Trying to install following tools if applicable ${options.autoInstalledTools}")
                enterpriseToolInstaller.installAutoInstalledTools(options.autoInstalledTools)
              }

              // Each pass that gets this far replaces the cached services entirely.
              enterpriseServiceCache.cache.value = options.services

              toolboxOptions?.toolboxSettings?.let {
                Logger.info("Applying the following Toolbox settings $it")
                enterpriseToolboxSettingsManager.applySettings(settings = it)
              }

              // Missing Toolbox options or notifications count as false, so a previous limit flag
              // is reset.
              val limitsExceeded = toolboxOptions?.notifications?.userIsDisabledByLimits ?: false
              Logger.info("Updating license limit status to $limitsExceeded")
              enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(limitsExceeded)

              Result.success(Unit)
            } catch (e: CancellationException) {
              // Cancellation is rethrown so it is not turned into a failed Result like other
              // exceptions.
              throw e
            } catch (e: Exception) {
              Result.failure(ResultException("Unable to refresh TBE tool settings due to unexpected exception", e))
            } finally {
              // Clearing under the lock waits until the outer withLock has stored this Deferred,
              // so a very fast refresh cannot clear the field before it is set.
              mutex.withLock {
                refreshDeferred = null
              }
              Logger.info("Finished refreshing TBE tools settings")
            }
          }.also {
            // Published while the lock is still held, so a caller arriving right after sees this
            // refresh and joins it.
            refreshDeferred = it
          }
        }
      }

      // Every joined caller gets the same Result; for example, a caller arriving mid-refresh gets
      // the first caller's success or failure rather than a fresh run.
      val result = deferred.await()
      Logger.debug("Finished waiting for TBE tools settings refresh operation completion")
      result
    }
  }
}
