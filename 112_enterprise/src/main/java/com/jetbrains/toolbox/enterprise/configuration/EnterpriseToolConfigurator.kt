/*
 * Applies enterprise (IDE Services) tool options to one installed tool instance, either through
 * the general channel modifier or through the frontend one. `configure` first runs a series of
 * guards, each of which returns the instance unchanged. Inside a usage-statistics measurement, it
 * then resolves the app type and requires both a loaded enterprise config and an enterprise
 * account. Next it fetches options for every IDE mode the tool supports and picks the set for the
 * current mode. It threads the instance through each supporting reconfigurator in list order, or
 * through the instance updater when none applies, all under a launch lock when the channel id is
 * known.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.hasConfigurableFrontend
import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.fus.measureWithProperties
import com.jetbrains.toolbox.enterprise.fus.measured
import com.jetbrains.toolbox.enterprise.fus.withFusContext
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Enterprise tool configurator that applies Toolbox Enterprise configuration to the tool installation.
 */
@VisibleForTesting
class EnterpriseToolConfigurator(
  private val accountManager: AccountManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
  private val enterpriseIdeModesProvider: EnterpriseIdeModesProvider,
  private val launchRestrictionManager: LaunchRestrictionManager,
  private val toolManagerProvider: ToolManagerProvider,
  private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
  private val toolReconfigurators: List<SingleToolReconfigurator>,
  statisticsManagerLazy: Lazy<StatisticsManager>,
  private val settingsManager: SettingsManager,
) : UniversalToolConfigurator() {

  /**
   * Resolved lazily, so the statistics manager is first touched only when `configure` gets past
   * every guard and reaches `withFusContext`.
   */
  private val statisticsManager by statisticsManagerLazy

  /**
   * Chosen once at construction from the runtime type of the modifier: the frontend modifier gets
   * the frontend wording and any other modifier gets the general wording.
   */
  private val displayNameLocalizedString =
    if (enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier) {
      trl("Applying IDE Services frontend configuration\u2026")
    }
    else {
      trl("Applying IDE Services configuration\u2026")
    }

  override val displayName: StateFlow<LocalizableString> = SingleStateFlow(displayNameLocalizedString)

  /**
   * The guards run in this order and each one returns the input unchanged. Settings, tool
   * identity, configurable frontend, IDE mode support and unmanaged status are all checked before
   * any lock or measurement starts.
   */
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    // The setting is read again on every call, so toggling RD integration takes effect for the
    // next configured tool.
    if (!settingsManager.settings.value.internal.enableJbidesRdIntegration && enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier) {
      Logger.debug { "Skipping frontend enterprise configuration as RD is disabled" }
      return toolInstance
    }

    // When the general modifier is in use, the client tool is left untouched here; with the
    // frontend modifier, that tool can still pass on to the next guard.
    if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient && enterpriseChannelExtensionModifier is EnterpriseChannelExtensionImplModifier) {
      Logger.info { "Skipping general enterprise configuration for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}" }
      return toolInstance
    }

    if (!toolInstance.tool.hasConfigurableFrontend && enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier) {
      Logger.info { "Skipping frontend enterprise configuration for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}" }
      return toolInstance
    }

    // The mode follows from which modifier this configurator holds, and the tool must support that
    // mode or nothing is applied.
    val currentIdeMode = enterpriseIdeModesProvider.currentSetupToIdeMode(enterpriseChannelExtensionModifier)
    if (!enterpriseIdeModesProvider.supportsIdeMode(toolInstance, currentIdeMode)) {
      Logger.info { "Skipping ${currentIdeMode} enterprise configuration for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}" }
      return toolInstance
    }

    // Only an explicit `true` skips the tool. A missing enterprise extension (null) falls through
    // and the tool is configured.
    if (enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.isUnmanaged == true) {
      Logger.info("Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is unmanaged, skipping TBE configuration")
      return toolInstance
    }

    // A null id means the tool manager did not match the installation directory. The block at the
    // end then runs without taking a launch lock.
    val channelId = toolManagerProvider.toolManager.tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
    val reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
    // Deferred so the same block can run either inside or outside the launch lock.
    val fusBlock: suspend CoroutineScope.() -> ToolInstance = {
      measureWithProperties(Fus.Counters.Enterprise.toolConfigurator) {
        // Shadows the parameter, so every later use of `toolInstance` in this block sees the
        // instance with the updated app-type extension.
        val toolInstance = enterpriseAppTypeProvider.updateToolExtensionAppType(toolInstance)
        val toolId = enterpriseAppTypeProvider.provideAppTypeFromExtension(toolInstance)
        // If the client id is still the resolved app type, no real app type matched. The run is
        // recorded as FAIL and the instance is returned as is.
        if (toolId == WellKnownApplications.jetBrainsClient) {
          Logger.info {
            "Skipping enterprise configuration for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} as there is no matching real appType"
          }
          return@measureWithProperties measured(toolInstance) { setResult(FusFieldDescriptions.EnterpriseToolConfigurator.Result.FAIL) }
        }

        val enterpriseConfiguration = enterpriseConfigManager.config.value
        val enterpriseAccountProvider = accountManager.enterprise
        // Only the first enterprise account is used. An empty account list, like a missing config,
        // ends in FAIL.
        val enterpriseAccount = enterpriseAccountProvider.accounts.value.firstOrNull()
        if (enterpriseConfiguration == null || enterpriseAccount == null) {
          return@measureWithProperties measured(toolInstance) { setResult(FusFieldDescriptions.EnterpriseToolConfigurator.Result.FAIL) }
        }

        val appTypeAndBuild = AppTypeAndBuild(appType = toolId, buildNumber = toolInstance.tool.buildNumber)
        // One query per queried mode that the tool supports. For example, with two modes queried
        // and only one supported, a single `AppTypeAndBuild` carrying that mode is sent.
        val toolInfos = enterpriseIdeModesProvider.ideModesToBeQueried
          .filter { enterpriseIdeModesProvider.supportsIdeMode(toolInstance, it) }
          .map { appTypeAndBuild.copy(ideMode = it) }
        val options = measure(Fus.Counters.Enterprise.toolOptions) {
          enterpriseToolOptionsProvider.getToolOptions(toolInfos)
        } ?: run {
          Logger.warn("Unable to apply TBE settings to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} due to null options")
          return@measureWithProperties measured(toolInstance) { setResult(FusFieldDescriptions.EnterpriseToolConfigurator.Result.FAIL) }
        }

        // Narrows the returned options to the entry matching this app type, build and the mode
        // chosen before the lambda.
        val toolOptions = options.toolOptions.getToolOptionsByAppTypeAndBuildIdeModeAware(appTypeAndBuild, currentIdeMode)
        Logger.info("The following TBE options=${toolOptions.buildDescription()} are ready to be applied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        Logger.debug { "Options without trimming ${toolOptions.buildDescription(trimSshKeys = false)}" }

        // The channel extension is added only if absent, so configuring the same tool again does
        // not stack extensions.
        val updatedInstance = toolInstance.copy(
          channel = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(toolInstance.channel)
        )

        // Support is checked against the app-type-updated instance, while the reconfigurators
        // themselves start from `updatedInstance`, which also carries the channel extension.
        val filteredSupportedReconfigurator = toolReconfigurators.filter { it.isToolSupported(appTypeAndBuild, toolInstance) }

        Logger.info { "Selected reconfigurators: ${filteredSupportedReconfigurator.map { it::class }.joinToString(", ")}" }

        // Waits for any child coroutines started by the reconfigurators before the SUCCESS result
        // is recorded.
        coroutineScope {
          Logger.info { "Starting first time configuration for ${toolInstance.tool.toolId}" }
          val updatedTool = if (filteredSupportedReconfigurator.isNotEmpty()) {
            // Sequential and cumulative: with reconfigurators A then B, B's configurator is built
            // from and applied to A's output.
            var interimToolInstance = updatedInstance
            filteredSupportedReconfigurator.forEach { reconfigurator ->
              reconfigurator
                .let {
                  // The configurator is created from the current interim instance, not from the
                  // original, so it sees earlier reconfigurators' changes.
                  it.createFirstTimeConfigurator(interimToolInstance, toolOptions, enterpriseConfiguration.configPath)
                }.let {
                  interimToolInstance = it.reconfigure(interimToolInstance)
                }
            }
            interimToolInstance
          }
          else {
            // Fallback when no reconfigurator supports the tool; only the IDE expiration
            // notification and the build from the chosen options are passed on.
            enterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(
              toolInstance = updatedInstance,
              ideExpiration = toolOptions.notifications.ideExpiration,
              buildVersion = toolOptions.build
            )
          }

          Logger.info { "End of first time configuration for ${toolInstance.tool.toolId}" }
          // SUCCESS is recorded only on this path; every early return inside the measurement
          // records FAIL.
          measured(updatedTool) {
            setResult(FusFieldDescriptions.EnterpriseToolConfigurator.Result.SUCCESS)
          }
        }
      }
    }

    // When taken, the lock covers the whole measured block, including FAIL returns, using the
    // "configuring by enterprise" prohibition reason.
    return if (channelId == null) {
      withFusContext(statisticsManager, fusBlock)
    }
    else launchRestrictionManager.withLaunchLock(channelId, reason) { withFusContext(statisticsManager, fusBlock) }
  }
}
