/*
 * Builds the live view state for one remote-development environment provider page by merging the
 * provider's own flows, plugin install status, the tool catalog version and user settings into one
 * StateFlow. Every upstream emission rebuilds the whole ProviderViewState through viewState,
 * including per-environment rows and hint cards. The only local mutable state is the replacement
 * page and the new-environment form's expansion flag; refreshProviderPage and
 * toggleNewEnvironmentForm write to them, which re-runs the combine. Plugin updates, visibility
 * changes and error snackbars are handed on to their managers.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class DevEnvironmentProviderViewModelImpl(
  private val provider: DevEnvironmentProvider,
  private val applicationCoroutineScope: CoroutineScope,
  private val snackbarManager: SnackbarManager,
  private val i18nState: StateFlow<I18n>,
  private val visibilityManager: EnvironmentVisibilityManager,
  // Each emission requests a refresh of the provider page.
  private val refreshFlow: SharedFlow<Boolean>?,
  expandNewEnvironmentForm: UIEvent.GatewayNewEnvFormExpansion,
  private val statisticsManager: StatisticsManager,
  private val providerViewManager: ProviderViewManager,
  private val pluginManager: PluginManager,
  private val availableTools: AvailableToolsFacade,
  private val settings: StateFlow<SelfSettings>,
  uiCoroutineScope: CoroutineScope,
) : DevEnvironmentProviderViewModel {

  /**
   * Pairs an environment with the latest snapshot of its observable fields and its current
   * low-resource warning; transportStats stays a flow and is passed unchanged to the bandwidth
   * model.
   */
  private data class EnvironmentState(
    val environment: DevEnvironment,
    val snapshot: DevEnvironmentSnapshot,
    val transportStats: Flow<TransportStatistics>,
    val lowResourcesWarning: LowResourceWarning?
  )


  /**
   * combine emits only after all five environment flows have produced a value, then on any change.
   * flatMapLatest drops the previous warning subscription on each new snapshot, so a warning is
   * always paired with the newest snapshot.
   */
  private fun combinedEnvironmentState(env: DevEnvironment): Flow<EnvironmentState> = combine(
    env.state,
    env.agentState,
    env.descriptionState,
    env.name,
    env.rawInterfaces
  ) { state, agentState, description, name, interfaces ->
    DevEnvironmentSnapshot(state, agentState, description, name, interfaces)
  }.flatMapLatest { snapshot ->
    env.lowResourcesWarning.map { warning ->
      EnvironmentState(env, snapshot, env.transportStats, warning)
    }
  }


  /**
   * Seeded from the provider's override page; a non-null value becomes the replacement page, and
   * refreshProviderPage re-queries it.
   */
  private val currentReplacementPage = MutableStateFlow<UiPage?>(provider.overridePage())
  /**
   * Created once at construction, so every rebuilt view state hands the UI the same page instance.
   */
  private val newEnvPage = provider.newEnvironmentPage()

  /**
   * Likewise created once and shared by every view state.
   */
  private val accountDropDown = provider.accountDropDown()
  /**
   * The expansion event receives true when the environment list is null or empty, since isEmpty()
   * != false covers both: null gives true, an empty list gives true, one environment gives false.
   */
  private val currentExpandNewEnvironmentForm =
    MutableStateFlow<Boolean>(expandNewEnvironmentForm.computeValue(provider.environments.value?.isEmpty() != false))
  /**
   * The vararg combine passes an Array<Any?> in argument order: 0 replacement page, 1 form
   * expansion, 2 settings, 3 plugin state, 4 tools version, 5 environment states, 6 loading flag,
   * 7 hints; inserting or reordering a flow shifts these indices. Eager sharing starts collecting
   * at once, and until the first combined emission subscribers see the placeholder with isLoading
   * true, empty lists, version 0 and no plugin.
   */
  override val state: StateFlow<ProviderViewState> = combine(
    currentReplacementPage,
    currentExpandNewEnvironmentForm,
    settings,
    combine(
      pluginManager.installedPlugins,
      pluginManager.installationProgress,
      pluginManager.availablePluginUpdates
    ) { installedPlugins, installationProgress, availablePluginUpdates ->
      val pluginId = PluginId(provider.id.value)
      // The provider's plugin id is derived from its provider id; when that plugin is not
      // installed the inner combine yields null and the page shows no plugin section.
      val installedPlugin = installedPlugins[pluginId] ?: return@combine null
      InstalledPluginViewState(
        pluginId,
        provider.name,
        installedPlugin.version,
        installedPlugin.icon,
        installedPlugin.builtin,
        installedPlugin.description.organization.name,
        installationProgress[pluginId],
        availablePluginUpdates.firstOrNull { it.xmlId == pluginId }
      )
    },
    availableTools.observeAvailableToolsVersion().asVersionValues(),
    provider.environments.flatMapLatest { envs ->
      if (envs.isNullOrEmpty()) flowOf(emptyList())
      else combine(envs.map { combinedEnvironmentState(it) })
      { states -> states.toList() }
    },
    provider.isLoading,
    provider.environmentHints
  ) { values ->
    // values follow the order of the flows passed above
    @Suppress("UNCHECKED_CAST")
    viewState(
      values[1] as Boolean,
      values[0] as UiPage?,
      values[5] as List<EnvironmentState>,
      values[7] as List<EnvironmentHint>,
      values[6] as Boolean,
      values[4] as Long,
      values[2] as SelfSettings,
      values[3] as InstalledPluginViewState?
    )
  }.stateIn(
    uiCoroutineScope,
    SharingStarted.Eagerly,
    viewState(
      currentExpandNewEnvironmentForm.value,
      currentReplacementPage.value,
      emptyList(),
      emptyList(),
      true,
      0L,
      settings.value,
      null
    ),
  )

  /**
   * Starts a collector that lives as long as the given scope and re-reads overridePage on every
   * refreshFlow emission, ignoring the emitted value. With a null refreshFlow the coroutine ends
   * immediately; each call launches another collector.
   */
  override fun refreshProviderPage(uiCoroutineScope: CoroutineScope) {
    uiCoroutineScope.launch {
      refreshFlow?.collectLatest {
        currentReplacementPage.value = provider.overridePage()
      }
    }
  }

  override var newEnvironmentUiPageViewModel: GatewayUiPageViewModel? = null

  /**
   * Flipping the flag re-emits state with newEnvironmentPageExpanded inverted.
   */
  override fun toggleNewEnvironmentForm() {
    currentExpandNewEnvironmentForm.value = !currentExpandNewEnvironmentForm.value
  }
  
  /**
   * Tags the event with the provider's plugin usage id plus the hint's environment id and source;
   * the accept and reject callbacks below call it before acting on the hint.
   */
  private fun sendEnvironmentHintStatistics(event: VarargEventId<FusFieldDescriptions.RemoteDevEnvironmentHintEvent>, hint: EnvironmentHint) {
    statisticsManager.logger.logVararg(event) {
      pluginId = provider.id.fusId
      environmentId = hint.environmentId
      hintSource = hint.source
    }
  }
  
  /**
   * Parameter order differs from the combine order, so the index casts above must match these
   * positions.
   */
  private fun viewState(
    currentExpandNewEnvironmentForm: Boolean,
    replacementPage: UiPage?,
    environments: List<EnvironmentState>,
    environmentHints: List<EnvironmentHint>,
    isLoading: Boolean,
    availableToolsVersion: Long,
    settings: SelfSettings,
    plugin: InstalledPluginViewState?
  ): ProviderViewState {
    // Provider-level fields such as id, name, colors and icons are read from the provider again on
    // every rebuild.
    return ProviderViewState(
      id = provider.id,
      name = provider.name,
      canCreateNewEnvironment = provider.canCreateNewEnvironments,
      isLoading = isLoading,
      loadingEnvironmentsDescription = provider.loadingEnvironmentsDescription
        ?: trl("Loading environments…"),
      environments = environments.map { (environment, snapshot, transportStats, lowResourceWarning) ->
        RemoteEnvironmentViewState(
          id = environment.id,
          devEnvironmentProviderId = provider.id,
          name = snapshot.name,
          icon = provider.icon?.image,
          environmentState = snapshot.environment,
          bandwidthUsage = providerViewManager.settingsGatedBandwidthModel(transportStats),
          agentState = snapshot.agent,
          description = snapshot.description,
          actions = environment.actions.mapState { actions ->
            actions.map { actionDescription ->
              ActionModel.fromActionDescription(actionDescription, i18nState.value)
            }
          },
          backgroundColors = provider.backgroundColors,
          secondaryInformation = environment.secondaryInformation,
          lowResourcesWarning = lowResourceWarning,
          islandColors = provider.islandColors
        )
      },
      noEnvironmentsContent = NoEnvironmentsContent(
        icon = provider.noEnvironmentsIcon?.let {
          // Built only when the provider supplies a no-environments icon, always at the default
          // size; otherwise icon is null.
          NoEnvironmentsContent.Icon(
            icon = it.image,
            NoEnvironmentsContent.IconSize.default
          )
        },
        provider.noEnvironmentsDescription?.let { trl(it) } ?: trl("Environments will appear here")
      ),
      newEnvironmentPage = { newEnvPage },
      accountDropdownField = accountDropDown,
      replacementPage = replacementPage?.let { GatewayUiPageViewModel(it, i18nState.value) },
      actions = provider.extraActions.mapState { actions ->
        actions.map {
          // Each extra action description is converted with whatever I18n value i18nState holds
          // when the mapping runs.
          ActionModel.fromActionDescription(
            it,
            i18nState.value
          )
        }
      },
      backgroundColors = provider.backgroundColors,
      islandColors = provider.islandColors,
      newEnvironmentPageExpanded = currentExpandNewEnvironmentForm,
      newEnvironmentFormBusyExtensionTime = settings.internal.newEnvironmentFormBusyExtensionTime,
      plugin = plugin,
      environmentHints = environmentHints.map { hint ->
        EnvironmentHintViewState(
          id = hint.id,
          name = hint.name,
          description = hint.description,
          icon = provider.icon?.image,
          projectStubs = hint.projectStubs.map { stub ->
            val (tool, build) = runBlocking(Dispatchers.IO) {
              // runBlocking on the IO dispatcher blocks the thread running the combine until both
              // catalog queries finish, once per project stub. The tool must be known to a catalog
              // at least as new as availableToolsVersion; an unknown product code yields a null
              // tool and a null build.
              val tool = availableTools.tools.queryToolInfoOrNull(
                ToolPredicate.ByProductCode(stub.productCode),
                AvailableToolsVersion.Min(availableToolsVersion)
              ) ?: return@runBlocking null to null
              // Prefers the stub's exact build number and falls back to the tool's latest stable
              // build, so a stub naming an unlisted build still shows the newest stable version.
              val build =
                availableTools.builds.queryBuildOrNull(
                  BuildPredicate.Single.Specific(
                    toolId = tool.toolId,
                    BuildNumber(stub.buildNumber)
                  )
                ) ?: availableTools.builds.queryBuildOrNull(
                  BuildPredicate.latestStable(
                    tool.toolId
                  )
                )

              // Returned as a pair so both values can be destructured outside runBlocking.
              tool to build
            }

            // The label prefers the build's version name, then the tool name, else null; the icon
            // comes only from the build.
            EnvironmentHintViewState.ProjectStubViewState(
              stub.name,
              stub.description,
              ProjectAvatarIconData(stub.name, stub.projectPath),
              build?.version?.name ?: tool?.name,
              build?.version?.icon?.image
            )
          },
          onAccept = {
            sendEnvironmentHintStatistics(Fus.Counters.RemoteDev.suggestedEnvironmentAccepted, hint)
            hint.accept()
          },
          onReject = {
            sendEnvironmentHintStatistics(Fus.Counters.RemoteDev.suggestedEnvironmentDeclined, hint)
            hint.reject()
          }
        )
      },
    )
  }

  /**
   * Forwards page visibility straight to the provider.
   */
  override fun notifyProviderVisible(visible: Boolean) {
    provider.setVisible(visible)
  }

  /**
   * The returned handle comes from the visibility manager; the caller closes it when the
   * environment leaves view.
   */
  override fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable = visibilityManager.notifyVisibleStatus(devEnvironmentId)
  /**
   * Falls back to the exception's simple class name when it has no message, so an
   * IllegalStateException without a message is shown as IllegalStateException.
   */
  override suspend fun showGenericError(throwable: Throwable) {
    snackbarManager.showSnackbar(
      snackbarManager.environmentError(
        throwable.message ?: throwable.javaClass.simpleName
      )
    )
  }

  /**
   * Launched in the application scope rather than a UI scope, so the update is not tied to the
   * page's coroutines; the plugin id is derived from the provider id as above.
   */
  override fun installPluginUpdate() {
    applicationCoroutineScope.launch {
      val pluginId = PluginId(provider.id.value)
      pluginManager.update(pluginId)
    }
  }

}
