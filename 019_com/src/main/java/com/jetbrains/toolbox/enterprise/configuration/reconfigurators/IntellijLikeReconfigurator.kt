/*
 * Decides whether and how enterprise-managed settings (VM options, disabled and not-disabled
 * plugins, required plugins) are applied to an IntelliJ-based tool instance. Every public entry
 * point except isToolSupported first calls prepareReconfiguration. That call computes VM option
 * changes and plugin enable/disable changes, fetches the required plugins, and folds the results
 * into one EnterpriseToolUpdates.Update. createFirstTimeConfigurator and reconfigureIfNeeded turn
 * that preparation into an EnterpriseMultistepToolConfigurator built from the steps factory, while
 * reconfigure hands the Update straight to ToolManager.updateAndStart. On some skip paths the
 * CONFIGURING_BY_ENTERPRISE launch restriction is lifted directly, and reconfigureIfNeeded
 * otherwise lifts it through a final configuration-ended step.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.EnterpriseConfigurable
import com.jetbrains.toolbox.enterprise.EnterpriseToolTerminatorFactory
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusContext
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext

import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Holds only injected collaborators and no mutable state of its own; each call recomputes
 * everything from the given ToolInstance, ToolV2 options and config path.
 */
internal class IntellijLikeReconfigurator(
  private val applicationInfoService: ApplicationInfoService,
  private val enterpriseIntelliJToolLoadedPluginsClient: EnterpriseIntelliJToolLoadedPluginsClient,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
  private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
  private val toolRunningStatusChecker: ToolRunningStatusChecker,
  private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
  private val launchRestrictionManager: LaunchRestrictionManager,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
  private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater
  ) : SingleToolReconfigurator {

  /**
   * A tool qualifies only when the application info carries both the IntelliJBasedOrJBProduct and
   * EnterpriseConfigurable tags for its id and the tool also exposes an IntelliJ extension; if
   * either is missing the result is false.
   */
  override fun isToolSupported(
    appTypeAndBuild: AppTypeAndBuild,
    toolInstance: ToolInstance
  ): Boolean {
    return applicationInfoService.hasTags(
      appTypeAndBuild.toolId,
      IntelliJBasedOrJBProduct,
      EnterpriseConfigurable
    ) && toolInstance.tool.intellijExtension != null
  }

  /**
   * Prepares with forced = false, so required plugins are fetched in non-forced mode, and returns
   * null instead of a configurator when there is nothing to apply.
   */
  override suspend fun createFirstTimeConfigurator(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path
  ): ToolReconfigurator? = coroutineScope {
    val toolUpdates = prepareReconfiguration(
      toolInstance = toolInstance,
      options = options,
      configPath = configPath,
      forced = false
    )

    with(toolUpdates.updates) {
      // The decision that there is nothing to do is nested: no VM options and no immediate
      // disabled-plugins update; then either both plugin enable/disable lists are empty or the
      // tool is running; and finally no required plugins. For example, empty VM options, no
      // immediate update, disabledPlugins = [a], a running tool and no required plugins give null.
      if (vmOptions.isNullOrEmpty() && !doesContainImmediateDisabledPluginsUpdate) {
        if (disabledPlugins.isNullOrEmpty() && notDisabledPlugins.isNullOrEmpty() || toolRunningStatusChecker.isRunning(
            toolInstance
          )
        ) {
          if (requiredPlugins.isNullOrEmpty()) {
            return@coroutineScope null
          }
        }
      }
    }

    // listOfNotNull drops any step the factory returns as null, and the kept steps stay in the
    // listed order: VM options, disabled plugins, required plugins. The FUS context is read from
    // the caller's coroutine context and may be null.
    EnterpriseMultistepToolConfigurator(
      steps = listOfNotNull(
        enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
          options.vmOptions,
          toolUpdates.vmOptionsChanges
        ),
        enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
          toolUpdates.disabledPluginsToPersist,
          toolUpdates.notDisabledPluginsToPersist,
          toolUpdates.disabledPluginsChanges
        ),
        enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
          options.enabledPlugins,
          toolUpdates.downloadedPlugins
        )
      ),
      enterpriseChannelExtensionModifier = enterpriseChannelExtensionModifier,
      context = currentCoroutineContext()[EnterpriseFusContext.Key]
    )
  }

  /**
   * Preparation runs with forced = true before the channel state check, so plugin fetching happens
   * even when the check then skips the update.
   */
  override suspend fun reconfigure(
    toolInstance: ToolInstance,
    channelId: ChannelId,
    options: ToolV2,
    configPath: Path,
    toolManager: ToolManager
  ) {
    coroutineScope {
      val toolUpdates = prepareReconfiguration(
        toolInstance = toolInstance,
        options = options,
        configPath = configPath,
        forced = true
      )

      // Skips when the model already knows the channel and its state is anything other than
      // Prepared. A channel absent from the model, or one in Prepared state, goes on to
      // updateAndStart. Before returning, the launch restriction is lifted so the tool is not left
      // blocked.
      if (toolManager.model.value.containsKey(
          channelId
        ) && (toolManager.model.value[channelId] !is ChannelState.Prepared)
      ) {
        Logger.info("There are no changes in TBE configs for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} - skip update")
        launchRestrictionManager.allowLaunch(channelId, LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
        return@coroutineScope
      }

      Logger.info("Reconfiguring ${toolInstance.channel} with enterprise configs: ${toolUpdates.updates.vmOptions}, ${toolUpdates.updates.requiredPlugins}, ${toolUpdates.updates.disabledPlugins}, ${toolUpdates.updates.notDisabledPlugins}")
      // The whole Update, including fields left at their defaults, is passed along with the tool's
      // current build number.
      toolManager.updateAndStart(
        channelId,
        toolUpdates.updates,
        toolInstance.tool.buildNumber
      )
    }
  }

  override suspend fun reconfigureIfNeeded(
    toolInstance: ToolInstance,
    channelId: ChannelId,
    options: ToolV2,
    configPath: Path,
    toolManager: ToolManager
  ) {
    coroutineScope {
      // Read up front so the configurator built below carries the caller's FUS context.
      val enterpriseContext = currentCoroutineContext()[EnterpriseFusContext.Key]

      val toolUpdates = prepareReconfiguration(
        toolInstance = toolInstance,
        options = options,
        configPath = configPath,
        forced = true
      )

      // Plugin enable/disable changes are only applied right away when the tool isn't running
      with(toolUpdates.updates) {
        // Same nested condition as in createFirstTimeConfigurator; here a skip also lifts the
        // CONFIGURING_BY_ENTERPRISE restriction before returning.
        if (vmOptions.isNullOrEmpty() && !doesContainImmediateDisabledPluginsUpdate) {
          if (disabledPlugins.isNullOrEmpty() && notDisabledPlugins.isNullOrEmpty() || toolRunningStatusChecker.isRunning(toolInstance)) {
            if (requiredPlugins.isNullOrEmpty()) {
              Logger.info("No forced TBE settings to reapply to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
              launchRestrictionManager.allowLaunch(
                channelId,
                LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
              )
              return@coroutineScope
            }
          }
        }
      }

      // While the channel is ConfigurationPending, returns without queuing another configurator
      // and without lifting the launch restriction.
      if (toolManager.model.value[channelId] is ChannelState.ConfigurationPending) {
        Logger.info("Skip TBE forced settings reapplication since ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is already in the `ConfigurationPending` state")
        return@coroutineScope
      }

      Logger.info("TBE forced settings will be reapplied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

      // Unlike the first-time configurator, this one appends a configuration-ended step built from
      // channelId and launchRestrictionManager, placed last in the list after the VM option and
      // plugin steps.
      val toolConfigurator = EnterpriseMultistepToolConfigurator(
        steps = listOfNotNull(
          enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
            options.vmOptions,
            toolUpdates.vmOptionsChanges
          ),
          enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
            toolUpdates.disabledPluginsToPersist,
            toolUpdates.notDisabledPluginsToPersist,
            toolUpdates.disabledPluginsChanges
          ),
          enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
            options.enabledPlugins,
            toolUpdates.downloadedPlugins
          ),
          enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(
            channelId,
            launchRestrictionManager
          )
        ),
        enterpriseChannelExtensionModifier = enterpriseChannelExtensionModifier,
        context = enterpriseContext
      )

      // The terminator is derived from the same Update that decided the skip checks.
      // reconfigureClosed then receives it together with the configurator and the current build.
      val enterpriseToolTerminator = enterpriseToolTerminatorFactory.createToolTerminator(
        toolUpdates.updates
      )

      val toolInstanceBuild = toolInstance.tool.buildNumber

      toolManager.reconfigureClosed(
        channelId = channelId,
        terminator = enterpriseToolTerminator,
        reconfigurator = toolConfigurator,
        toolInstanceBuild = toolInstanceBuild
      )
    }
  }

  /**
   * Bundles the raw calculator results, the filtered plugin lists to persist, the download results
   * and the composed Update, so callers can build both steps and updates from a single
   * computation.
   */
  private data class ReconfigurationPreparation(
    val vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
    val disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
    val disabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
    val notDisabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
    val downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
    val updates: EnterpriseToolUpdates.Update
  )

  /**
   * forced is passed only to fetchEnterprisePlugins; VM option and disabled-plugin changes are
   * calculated the same way in both modes.
   */
  private suspend fun prepareReconfiguration(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path,
    forced: Boolean
  ): ReconfigurationPreparation = coroutineScope {
    val vmOptionsChanges = enterpriseVmOptionsChangesCalculator.calculateChanges(
      tool = toolInstance.tool,
      enterpriseConfigPath = configPath
    )

    /**
     * A null list in the options becomes an empty list, so the calculator and the filters below
     * never see null.
     */
    val disabledPlugins: List<EnterpriseSettingWithPluginInfo> =
      options.disabledPlugins?.map { EnterpriseSettingWithPluginInfo(API.EnterpriseExtensionSetting(it)) }
        ?: emptyList()
    val notDisabledPlugins =
      options.notDisabledPlugins?.map { EnterpriseSettingWithPluginInfo(API.EnterpriseExtensionSetting(it)) }
        ?: emptyList()
    val disabledPluginsChanges =
      enterpriseDisabledPluginsChangesCalculator.calculateChanges(toolInstance, disabledPlugins, notDisabledPlugins)

    /**
     * Each result carries a requiredPlugin setting, and those settings feed both the persistence
     * filters and composeToolUpdates.
     */
    val downloadedRequiredPluginsPairs = enterpriseRequiredPluginsManager.fetchEnterprisePlugins(
      toolInstance = toolInstance,
      forced = forced,
      enterpriseRequiredPlugins = options.enabledPlugins,
    )

    /**
     * A non-forced entry is removed when the same plugin id is required or appears in the opposite
     * list, and forced entries always stay. Example: disabled = [a, b(forced)], notDisabled = [b,
     * c], required = [c] gives disabledPluginsToPersist = [a, b]. It gives
     * notDisabledPluginsToPersist = [], because c is required and the non-forced b clashes with
     * disabled.
     */
    val disabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo> = disabledPlugins
      .without(downloadedRequiredPluginsPairs.map { it.requiredPlugin })
      .without(notDisabledPlugins)

    /**
     * Mirrors the filter above, and each list is filtered against the other's unfiltered contents.
     * A plugin listed non-forced in both lists is therefore dropped from both.
     */
    val notDisabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo> = notDisabledPlugins
      .without(downloadedRequiredPluginsPairs.map { it.requiredPlugin })
      .without(disabledPlugins)

    val toolUpdates = composeToolUpdates(
      vmOptionsChanges,
      disabledPluginsChanges,
      downloadedRequiredPluginsPairs.map { it.requiredPlugin }
    )

    ReconfigurationPreparation(
      vmOptionsChanges,
      disabledPluginsChanges,
      disabledPluginsToPersist,
      notDisabledPluginsToPersist,
      downloadedRequiredPluginsPairs,
      toolUpdates
    )
  }

  /**
   * Starts from a default Update and copies in only the parts that changed, so fields with no
   * change keep their default values.
   */
  private fun composeToolUpdates(
    vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
    disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
    downloadedRequiredPlugins: List<EnterpriseRequiredPluginSetting>
  ): EnterpriseToolUpdates.Update {
    var updates = EnterpriseToolUpdates.Update()

    // A Changes result fills vmOptions and a ChangesInPredefinedOptions result fills
    // vmOptionsWithPredefinedOptions; any other result leaves both untouched.
    if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.Changes) {
      updates = updates.copy(
        vmOptions = vmOptionsChanges.vmOptions
      )
    }

    if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions) {
      updates = updates.copy(
        vmOptionsWithPredefinedOptions = vmOptionsChanges.vmOptions
      )
    }

    // Only a Changes result sets the plugin lists and the immediate-update flag that the callers'
    // skip checks read.
    if (disabledPluginsChanges is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
      val disabledPlugins = disabledPluginsChanges.enterpriseDisabledPlugins.map {
        it.toEnterpriseSetting()
      }

      val notDisabledPlugins = disabledPluginsChanges.enterpriseNotDisabledPlugins.map {
        it.toEnterpriseSetting()
      }

      updates = updates.copy(
        disabledPlugins = disabledPlugins,
        notDisabledPlugins = notDisabledPlugins,
        doesContainImmediateDisabledPluginsUpdate = disabledPluginsChanges.doesRequireImmediateUpdate
      )
    }

    // An empty download list leaves requiredPlugins at its default value in the Update.
    if (downloadedRequiredPlugins.isNotEmpty()) {
      updates = updates.copy(requiredPlugins = downloadedRequiredPlugins)
    }

    return updates
  }

  // Drops non-forced entries whose plugin id appears in filterMatchingPlugins
  private fun List<EnterpriseSettingWithPluginInfo>.without(
    filterMatchingPlugins: List<EnterpriseSettingWithPluginInfo>
  ): List<EnterpriseSettingWithPluginInfo> =
    filter { plugin -> plugin.forced || !filterMatchingPlugins.toSet().map { it.pluginId }.contains(plugin.pluginId) }
}
