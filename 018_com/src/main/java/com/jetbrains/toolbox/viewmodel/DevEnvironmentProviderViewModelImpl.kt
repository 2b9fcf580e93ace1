/*
 * Turns one dev environment provider into a single StateFlow of ProviderViewState for the UI, and
 * passes UI events back to the provider and its managers: visibility, hint accept or reject,
 * plugin update, form toggle and errors. The flow is rebuilt whenever the provider's environment
 * list changes. stateFor then merges the replacement page, the new-environment-form flag, loading
 * state, hints, available tools, settings and plugin state, and for a non-empty list also the
 * state, agent, description and name of every environment. viewState maps those plain values into
 * view-state objects. Two mutable flows hold state owned by the UI: the replacement page, which is
 * reloaded on refresh signals, and whether the new-environment form is expanded.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

/**
 * expandNewEnvironmentForm is only the requested starting value, and the live flag is kept in
 * currentExpandNewEnvironmentForm. coroutineScope runs plugin updates, while page refresh runs in
 * whatever scope the caller passes to refreshProviderPage.
 */
internal class DevEnvironmentProviderViewModelImpl(
    private val provider: DevEnvironmentProvider,
    private val coroutineScope: CoroutineScope,
    private val snackbarManager: SnackbarManager,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    private val i18nState: StateFlow<I18n>,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val refreshFlow: SharedFlow<Boolean>?,
    expandNewEnvironmentForm: Boolean,
    private val statisticsManager: StatisticsManager,
    private val providerViewManager: ProviderViewManager,
    private val pluginManager: PluginManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val settings: StateFlow<SelfSettings>
) : DevEnvironmentProviderViewModel {
    /**
     * Starts with the provider's override page, so the page is already right before any refresh
     * signal arrives; null means no replacement page is shown.
     */
    private val currentReplacementPage = MutableStateFlow<UiPage?>(provider.overridePage())
    /**
     * The form starts expanded only when requested and the provider has no environments, and a
     * null list counts as empty. Example: requested true with one environment gives false;
     * requested true with null environments gives true.
     */
    private val currentExpandNewEnvironmentForm = MutableStateFlow(
        expandNewEnvironmentForm && (provider.environments.value?.isEmpty() ?: true)
    )

    /**
     * Collection lasts until uiCoroutineScope is cancelled, and with a null refreshFlow the
     * launched coroutine ends at once. The emitted Boolean is ignored: any emission re-reads the
     * override page, and collectLatest drops an unfinished re-read when a newer signal comes.
     */
    override fun refreshProviderPage(uiCoroutineScope: CoroutineScope) {
        uiCoroutineScope.launch {
            refreshFlow?.collectLatest {
                currentReplacementPage.value = provider.overridePage()
            }
        }
    }

    /**
     * The combined flows in stateFor read this flag, so flipping it makes them emit a fresh view
     * state with the new expand value.
     */
    override fun toggleNewEnvironmentForm() {
        currentExpandNewEnvironmentForm.value = !currentExpandNewEnvironmentForm.value
    }

    /**
     * flatMapState switches to a newly built flow from stateFor whenever the environment list
     * changes, so the per-environment inputs always match the current list.
     */
    private val state = provider.environments.flatMapState { environments -> stateFor(environments) }

    /**
     * Tags the event with the provider id as plugin id, plus the hint's environment id and source.
     * It is called before the hint's accept or reject, so the event is logged even if that call
     * fails.
     */
    private fun sendEnvironmentHintStatistics(event: VarargEventId<FusFieldDescriptions.RemoteDevEnvironmentHintEvent>, hint: EnvironmentHint) {
        statisticsManager.logger.logVararg(event) {
            this.pluginId = provider.id
            this.environmentId = hint.environmentId
            this.hintSource = hint.source
        }
    }

    /**
     * Returns the first available tool whose IntelliJ product code equals productCode. Tools
     * without IntelliJ properties never match, and null means no tool matched.
     */
    private fun getIntelliJTool(availableTools: AvailableTools, productCode: String) =
        availableTools.tools.values.firstOrNull { productCode == it.tool.intelliJProperties?.productCode }

    /**
     * Only maps values that are already resolved. Per-environment actions and provider extra
     * actions stay as mapped flows, and i18nState is read at the moment each mapping runs rather
     * than being one of the combined inputs.
     */
    private fun viewState(
        currentExpandNewEnvironmentForm: Boolean,
        replacementPage: UiPage?,
        environments: List<EnvironmentState>,
        environmentHints: List<EnvironmentHint>,
        isLoading: Boolean,
        availableTools: AvailableTools,
        settings: SelfSettings,
        plugin: InstalledPluginViewState?
    ) = ProviderViewState(
        id = provider.id,
        name = provider.name,
        canCreateNewEnvironments = provider.canCreateNewEnvironments,
        isLoading = isLoading,
        environments = environments.map { (environment, snapshot, transportStats) ->
            RemoteEnvironmentViewState(
                id = environment.id,
                providerId = provider.id,
                name = snapshot.name,
                providerIcon = provider.icon,
                state = snapshot.environment,
                agentBandwidth = providerViewManager.settingsGatedBandwidthModel(transportStats),
                snapshot.agent,
                description = snapshot.description,
                actions = environment.actions.mapState { actions ->
                    actions.map { description -> ActionModel.fromActionDescription(description, i18nState.value) }
                },
                backgroundColors = provider.backgroundColors,
                tag = environment.secondaryInformation,
                islandsColors = provider.islandColors
            )
        },
        environmentHints = environmentHints.map {
            // The hint view state carries callbacks. Accepting or rejecting first logs the
            // matching statistics event and then calls the hint itself.
            EnvironmentHintViewState(
                id = it.id,
                name = it.name,
                description = it.description,
                providerIcon = provider.icon,
                projectStubs = it.projectStubs.map { stub ->
                    val tool = getIntelliJTool(availableTools, stub.productCode)
                    // Picks the first version of the tool that holds a build equal to the stub's
                    // build number. It is null when no tool has the product code or no version
                    // holds that build.
                    val exactVersion = tool?.versions?.firstOrNull { version -> version.builds.any { build -> build.id == BuildNumber(stub.buildNumber) } }
                    // Falls back to the stable version's icon when no version has the stub's build
                    val iconData: ImageData? = (exactVersion ?: tool?.stableVersionWithBuilds)?.version?.icon
                    // The label is the exact version's name, else the tool's own name (not the
                    // stable version's name), else null when no tool has the product code.
                    val version: String? = exactVersion?.version?.name ?: tool?.tool?.name
                    EnvironmentHintViewState.ProjectStubViewState(
                        projectName = stub.name,
                        nodeName = stub.description,
                        iconData = ProjectAvatarIconData(stub.name, stub.projectPath),
                        toolVersion = version,
                        toolIcon = iconData
                    )
                },
                onAccepted = {
                    sendEnvironmentHintStatistics(Fus.Counters.RemoteDev.suggestedEnvironmentAccepted, it)
                    it.accept()
                },
                onRejected = {
                    sendEnvironmentHintStatistics(Fus.Counters.RemoteDev.suggestedEnvironmentDeclined, it)
                    it.reject()
                }
            )
        },
        noEnvironmentsContent = NoEnvironmentsContent(
            icon = provider.noEnvironmentsIcon?.let { icon ->
                when (provider.id) {
                    // The provider with id spaceport gets a fixed 264 by 144 icon, and any other
                    // provider gets the default size. When the provider supplies no icon, the icon
                    // is null.
                    DevEnvironmentProviderId("spaceport") -> NoEnvironmentsContent.Icon(
                        icon,
                        NoEnvironmentsContent.IconSize(264, 144)
                    )

                    else -> NoEnvironmentsContent.Icon(icon, NoEnvironmentsContent.IconSize.Companion.default)
                }
            },
            description = provider.noEnvironmentsDescription?.let { trl(it) } ?: trl("Environments will appear here")
        ),
        navigateToCreateNewEnvironmentPage = { provider.newEnvironmentPage() },
        renderAccountDropDown = provider.accountDropDown(),
        replacementUIPage = replacementPage?.let { GatewayUiPageViewModel(it, i18nState.value) },
        actions = provider.extraActions.mapState { actions ->
            actions.map { action ->
                ActionModel.fromActionDescription(action, i18nState.value)
            }
        },
        backgroundColors = provider.backgroundColors,
        islandsColors = provider.islandColors,
        expandNewEnvironmentForm = currentExpandNewEnvironmentForm,
        newEnvironmentFormCreationBusyDurationAfterEnvironmentDownloadInMs = settings.internal.newEnvironmentFormBusyExtensionTime,
        plugin = plugin
    )

    /**
     * Forwards provider page visibility straight to the provider.
     */
    override fun notifyProviderVisible(visible: Boolean) {
        provider.setVisible(visible)
    }

    /**
     * Delegates to the visibility manager and returns its AutoCloseable handle unchanged.
     */
    override fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable =
        visibilityManager.notifyVisibleStatus(devEnvironmentId)

    /**
     * The snackbar text is the message, or the exception's simple class name when the message is
     * null. For example, IllegalStateException() with no message shows IllegalStateException.
     */
    override suspend fun showGenericError(throwable: Throwable) =
        with(throwable.message ?: throwable.javaClass.simpleName) {
            snackbarManager.showSnackbar(snackbarManager.environmentError(this))
        }

    /**
     * Null and empty lists both take the first branch, so intermediate below is never empty when
     * it is combined. Both combineStates calls take the same seven shared inputs, but in a
     * different order, and each lambda's parameters follow its own call's order.
     */
    private fun stateFor(environments: List<DevEnvironment>?): StateFlow<ProviderViewState> {
        if (environments.isNullOrEmpty()) {
            return combineStates(
                currentReplacementPage,
                currentExpandNewEnvironmentForm,
                provider.isLoading,
                provider.environmentHints,
                availableTools,
                settings,
                pluginState,
            ) { replacementPage, expandNewEnvironmentForm, isLoading, environmentHints, availableTools, settings, plugin ->
                viewState(
                    currentExpandNewEnvironmentForm = expandNewEnvironmentForm,
                    replacementPage = replacementPage,
                    environments = emptyList(),
                    environmentHints = environmentHints,
                    isLoading = isLoading,
                    availableTools = availableTools,
                    settings = settings,
                    plugin = plugin
                )
            }
        }

        // Builds one flow per environment that merges its four state flows into an
        // EnvironmentState. transportStats is passed along as a flow rather than combined, so a
        // change in it alone does not rebuild the view state.
        val intermediate = environments.map { env ->
            combineStates(
                env.state,
                env.agentState,
                env.descriptionState,
                env.name
            ) { state, agent, description, name ->
                EnvironmentState(
                    environment = env,
                    snapshot = DevEnvironmentSnapshot(state, agent, description, name),
                    transportStats = env.transportStats
                )
            }
        }

        // Every change to a shared input builds a new DerivedStateFlow that captures those values,
        // and flatMapState follows the newest one. Between shared changes, environment changes
        // re-run viewState with the captured shared values.
        return combineStates(
            currentExpandNewEnvironmentForm,
            currentReplacementPage,
            provider.isLoading,
            provider.environmentHints,
            availableTools,
            settings,
            pluginState
        ) { expandNewEnvironmentForm, replacementPage, isLoading, environmentHints, availableTools, settings, plugin ->
            require(intermediate.isNotEmpty()) { "The list of flows must contain at least one element." }
            // Current value is read from the environment states; updates follow their combined changes
            DerivedStateFlow(
                computation = {
                    viewState(
                        currentExpandNewEnvironmentForm = expandNewEnvironmentForm,
                        replacementPage = replacementPage,
                        environments = intermediate.map { it.value },
                        environmentHints = environmentHints,
                        isLoading = isLoading,
                        availableTools = availableTools,
                        settings = settings,
                        plugin = plugin
                    )
                },
                updates = combine(intermediate) {
                    // combine hands over the latest value of every environment flow as an array in
                    // list order, so environments keep the provider's ordering.
                    viewState(
                        currentExpandNewEnvironmentForm = expandNewEnvironmentForm,
                        replacementPage = replacementPage,
                        environments = it.toList(),
                        environmentHints = environmentHints,
                        isLoading = isLoading,
                        availableTools = availableTools,
                        settings = settings,
                        plugin = plugin
                    )
                }
            )
        }.flatMapState { deriveFlow ->
            deriveFlow
        }
    }

    /**
     * viewState destructures this as (environment, snapshot, transportStats), so reordering the
     * fields would silently swap the bindings.
     */
    private data class EnvironmentState(
        val environment: DevEnvironment,
        val snapshot: DevEnvironmentSnapshot,
        val transportStats: StateFlow<TransportStatistics>
    )

    /**
     * Returns the same flow instance on every call, built once when the object is constructed.
     */
    override fun getState(): StateFlow<ProviderViewState> = state

    /**
     * Recomputed when installed plugins, available updates or installation progress change. The
     * result is null while the provider's plugin is not installed.
     */
    private val pluginState = combineStates(
        pluginManager.alreadyInstalledPlugins,
        pluginManager.availableUpdatesForAlreadyInstalledPlugins,
        pluginManager.installationProgress,
        ::pluginStateFor
    )

    private fun pluginStateFor(
        installedPlugins: Map<PluginId, InstalledPlugin>,
        availableUpdates: List<MarketplacePluginUpdate>,
        installationProgress: Map<@JvmWildcard PluginId, @JvmWildcard ActionProgress>
    ): InstalledPluginViewState? {
        // The provider id doubles as the plugin id for lookups in all three inputs.
        val pluginId = PluginId(provider.id)

        // An uninstalled plugin yields no plugin view state, whatever updates or progress are
        // listed for it.
        val installedPlugin = installedPlugins[pluginId] ?: return null

        // Uses the first update whose xmlId matches, or null when there is none; progress below is
        // null when no installation is running for this id.
        val update = availableUpdates.firstOrNull { it.xmlId == pluginId }
        val progress = installationProgress[pluginId]
        // The name comes from the provider, while version, icon and the built-in flag come from
        // the installed plugin.
        return InstalledPluginViewState(
            pluginId = pluginId,
            name = provider.name,
            version = installedPlugin.version,
            icon = installedPlugin.icon,
            isBuiltin = installedPlugin is InstalledPlugin.Builtin,
            installationProgress = progress,
            pluginUpdate = update
        )
    }

    /**
     * Runs in the constructor's coroutineScope, so this returns at once and the update is not tied
     * to any UI scope; progress shows up through pluginState.
     */
    override fun installPluginUpdate() {
        coroutineScope.launch {
            val pluginId = PluginId(provider.id)
            pluginManager.update(pluginId)
        }
    }
}
