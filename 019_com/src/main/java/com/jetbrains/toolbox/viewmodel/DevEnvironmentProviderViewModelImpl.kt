/*
 * Builds the UI view model for one dev-environment provider. It exposes a single `StateFlow` of
 * `ProviderViewState`, merged from the provider's page and loading flags, installed-plugin data,
 * settings, the tools catalog version, environment hints and one derived flow per environment.
 * Each environment's flow adds a low-resources warning, checked against the remote system info and
 * its installed tools count. `currentReplacementPage` and `currentExpandNewEnvironmentForm` are
 * the only local mutable state. They are changed by `refreshProviderPage` and
 * `toggleNewEnvironmentForm`, and every change rebuilds the whole view state through `viewState`.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.collectLatest

/**
 * Holds no lock of its own; all view updates run in `uiCoroutineScope` through `stateIn`, while
 * plugin updates are launched in `applicationCoroutineScope`.
 */
@Suppress("UnstableApiUsage")
class DevEnvironmentProviderViewModelImpl(
    private val provider: DevEnvironmentProvider,
    private val applicationCoroutineScope: CoroutineScope,
    private val snackbarManager: SnackbarManager,
    private val i18nState: StateFlow<I18n>,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val refreshFlow: SharedFlow<Boolean>?,
    expandNewEnvironmentForm: UIEvent.GatewayNewEnvFormExpansion,
    private val statisticsManager: StatisticsManager,
    private val providerViewManager: ProviderViewManager,
    private val pluginManager: PluginManager,
    private val availableTools: AvailableToolsFacade,
    private val settings: StateFlow<SelfSettings>,
    uiCoroutineScope: CoroutineScope
) : DevEnvironmentProviderViewModel {

    /**
     * Seeded once from the provider and replaced only when `refreshFlow` emits after
     * `refreshProviderPage` has been called.
     */
    private val currentReplacementPage = MutableStateFlow(provider.overridePage())
    /**
     * Read once at construction, so the same page and dropdown objects are reused in every emitted
     * view state.
     */
    private val newEnvPage = provider.newEnvironmentPage()
    private val accountDropDown = provider.accountDropDown()
    /**
     * The initial expansion is computed from whether the provider has no environments at
     * construction time (null counts as empty); after that only `toggleNewEnvironmentForm` changes
     * it.
     */
    private val currentExpandNewEnvironmentForm =
        MutableStateFlow(expandNewEnvironmentForm.computeValue(provider.environments.value.isNullOrEmpty()))

    /**
     * Merges five per-environment flows into one snapshot plus interfaces pair, then maps it to an
     * `EnvironmentState` carrying the current low-resources warning.
     */
    private fun combinedEnvironmentState(
        env: DevEnvironment,
    ): Flow<EnvironmentState> = combine(
        env.state,
        env.agentState,
        env.descriptionState,
        env.name,
        env.rawInterfaces
    ) { state, agentState, description, name, rawInterfaces ->
        Pair(
            DevEnvironmentSnapshot(
                name = name,
                environment = state,
                agent = agentState,
                description = description
            ),
            rawInterfaces
        )
    }.transformLatest { (snapshot, interfaces) ->
        val environmentsInfo = interfaces?.settingsService?.getEnvironmentInfo()
        // Starts with "unknown" until the remote side reports its installed tools
        val toolNumbers = interfaces?.remoteToolService?.getInstalledToolsNumber()?.onStart<Int?> {
            emit(null)
        } ?: flowOf<Int?>(null)
        // A null tool count becomes 0, so `checkAgainst` gets false until a positive count
        // arrives; for example, null then 3 yields first a check with false, then one with true.
        val warnings = toolNumbers.map { envToolNumber ->
            environmentsInfo?.systemInfoDto?.checkAgainst(
                (envToolNumber ?: 0) > 0,
                SystemRequirements.Remote
            )
        }
        // `transformLatest` cancels this inner collection whenever the snapshot or interfaces
        // change, so warnings from a stale connection are never emitted with a newer snapshot.
        emitAll(warnings.map { warning ->
            EnvironmentState(env, snapshot, env.transportStatistics, warning)
        })
    }

    /**
     * The outer `combine` receives its eight inputs as an untyped array in declaration order: 0
     * page, 1 expanded, 2 settings, 3 plugin, 4 tools version, 5 environments, 6 loading, 7 hints.
     * The casts below must match that order, and the arguments are reordered to fit `viewState`'s
     * parameters. Because it is shared eagerly, it starts at once with a placeholder showing no
     * environments and no hints, loading set to true and tools version 0.
     */
    override val state: StateFlow<ProviderViewState> = combine(
        currentReplacementPage,
        currentExpandNewEnvironmentForm,
        settings,
        combine(
            pluginManager.alreadyInstalledPlugins,
            pluginManager.installationProgress,
            pluginManager.availablePluginUpdates
        ) { availablePlugins, actionProgresses, availablePluginUpdates ->
            val providerId = PluginId(provider.id)
            // When the provider's own plugin is not among the installed plugins, the plugin part
            // of the view state is null.
            val plugin = availablePlugins[providerId] ?: return@combine null
            InstalledPluginViewState(
                pluginId = providerId,
                name = provider.name,
                version = plugin.version,
                icon = plugin.icon,
                builtin = plugin.builtin,
                organization = plugin.description.organization.name,
                progress = actionProgresses[providerId],
                availableUpdate = availablePluginUpdates.firstOrNull {
                    // Only the first available update whose `xmlId` equals the provider's plugin
                    // id is shown.
                    it.xmlId == providerId
                }
            )
        },
        availableTools.observeAvailableToolsVersion(),
        provider.environments.flatMapLatest { environments ->
            val environmentStates = environments.orEmpty().map(::combinedEnvironmentState)
            // `combine` over an empty list never emits, so an explicit empty list is needed or the
            // whole state would stall when a provider has no environments.
            if (environmentStates.isEmpty()) flowOf(emptyList()) else combine(environmentStates) { it.toList() }
        },
        provider.isLoading,
        provider.environmentHints
    ) { values ->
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
        )
    )

    /**
     * Flips the stored flag; the change flows into `state` through the outer `combine`.
     */
    override fun toggleNewEnvironmentForm() {
        currentExpandNewEnvironmentForm.value = !currentExpandNewEnvironmentForm.value
    }

    /**
     * Destructured by position in `viewState`, so reordering these properties would silently swap
     * values there.
     */
    private data class EnvironmentState(
        val environment: DevEnvironment,
        val snapshot: DevEnvironmentSnapshot,
        val transportStats: Flow<TransportStatistics>,
        val lowResourcesWarning: LowResourceWarning?
    )

    /**
     * Records which provider, environment and hint source a hint decision came from, using the
     * given event template.
     */
    private fun sendEnvironmentHintStatistics(
        template: VarargEventId<FusFieldDescriptions.RemoteDevEnvironmentHintEvent>,
        hint: EnvironmentHint
    ) {
        /**
         * Fields are filled inside the builder lambda before the vararg event is logged.
         */
        statisticsManager.logger.logVararg(template) {
            pluginId = provider.id.fusId
            environmentId = hint.environmentId
            hintSource = hint.source
        }
    }

    /**
     * Pure mapping called for the initial value and for every combined emission. It reads
     * `i18nState.value` at call time, so the action labels follow the language that is current
     * when the state is rebuilt.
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
    ) = ProviderViewState(
        id = provider.id,
        name = provider.name,
        canCreateNewEnvironments = provider.canCreateNewEnvironments,
        isLoading = isLoading,
        loadingMessage = provider.loadingEnvironmentsDescription ?: trl("Loading environments…"),
        environmentStates = environments.map { (environment, snapshot, transportStats, lowResourcesWarning) ->
            RemoteEnvironmentViewState(
                id = environment.id,
                providerId = provider.id,
                name = snapshot.name,
                icon = provider.icon?.image,
                state = snapshot.environment,
                connectionBandwidthModel = providerViewManager.settingsGatedBandwidthModel(transportStats),
                agentState = snapshot.agent,
                description = snapshot.description,
                actions = environment.actions.mapState { actions ->
                    actions.map { action ->
                        ActionModel.fromActionDescription(action, i18nState.value)
                    }
                },
                backgroundColors = provider.backgroundColors,
                secondaryInformation = environment.secondaryInformation,
                lowResourcesWarning = lowResourcesWarning,
                islandColors = provider.islandColors
            )
        },
        noEnvironmentsMessage = NoEnvironmentsContent(
            provider.noEnvironmentsIcon?.let { icon ->
                NoEnvironmentsContent.Icon(
                    icon.image,
                    // The spaceport provider ships a larger placeholder image
                    if (provider.id == DevEnvironmentProviderId("spaceport")) {
                        NoEnvironmentsContent.IconSize(264, 144)
                    } else {
                        // Any provider id other than the one checked above uses the default
                        // placeholder size.
                        NoEnvironmentsContent.IconSize.default
                    }
                )
            },
            provider.noEnvironmentsDescription?.let { trl(it) } ?: trl("Environments will appear here")
        ),
        newEnvironmentPage = newEnvPage,
        accountDropDown = accountDropDown,
        replacementPage = replacementPage?.let { GatewayUiPageViewModel(it, i18nState.value) },
        extraActions = provider.extraActions.mapState { actions ->
            actions.map { action ->
                ActionModel.fromActionDescription(action, i18nState.value)
            }
        },
        backgroundColors = provider.backgroundColors,
        islandColors = provider.islandColors,
        newEnvironmentFormExpanded = currentExpandNewEnvironmentForm,
        newEnvironmentFormBusyExtensionTime = settings.internal.newEnvironmentFormBusyExtensionTime,
        environmentHints = environmentHints.map {
            // Each hint's project stubs are resolved against the tools catalog here, during the
            // state rebuild.
            EnvironmentHintViewState(
                id = it.id,
                name = it.name,
                description = it.description,
                icon = provider.icon?.image,
                projectStubs = it.projectStubs.map { projectStub ->
                    val toolWithVersions = runBlocking(Dispatchers.IO) {
                        // `runBlocking` holds the calling thread until the lookup finishes.
                        // `Min(availableToolsVersion)` asks for a catalog at least as new as the
                        // version that triggered this rebuild, and the result is null when no tool
                        // matches the product code.
                        availableTools.tools.queryToolOrNull(
                            predicate = ToolPredicate.ByProductCode(projectStub.productCode),
                            version = AvailableToolsVersion.Min(availableToolsVersion)
                        )
                    }
                    // The version containing the stub's exact build, if any
                    val exactVersion = toolWithVersions?.versions?.firstOrNull { version ->
                        version.builds.any {
                            // Build numbers are compared as parsed `BuildNumber` values rather
                            // than as raw strings.
                            it.id == BuildNumber(projectStub.buildNumber)
                        }
                    }
                    // When no version contains the stub's exact build, the tool's stable version
                    // is used for the icon.
                    val versionWithBuilds = exactVersion ?: toolWithVersions?.stableVersionWithBuilds
                    val availableVersion = versionWithBuilds?.version
                    // The product name prefers the exact version's name, falls back to the tool
                    // name, and is null when the tool is unknown.
                    EnvironmentHintViewState.ProjectStubViewState(
                        name = projectStub.name,
                        description = projectStub.description,
                        avatarIconData = ProjectAvatarIconData(
                            projectName = projectStub.name,
                            projectPath = projectStub.projectPath
                        ),
                        productName = exactVersion?.version?.name ?: toolWithVersions?.tool?.name,
                        iconUrl = availableVersion?.icon?.image
                    )
                },
                onAccept = {
                    sendEnvironmentHintStatistics(
                        Fus.Counters.RemoteDev.suggestedEnvironmentAccepted,
                        it
                    )
                    it.accept()
                },
                onReject = {
                    sendEnvironmentHintStatistics(
                        Fus.Counters.RemoteDev.suggestedEnvironmentDeclined,
                        it
                    )
                    it.reject()
                },
            )
        },
        installedPluginViewState = plugin
    )

    /**
     * Each call launches another collector that lives as long as the given scope. `collectLatest`
     * re-reads `overridePage()` on every refresh signal, and nothing is collected when
     * `refreshFlow` is null.
     */
    override fun refreshProviderPage(uiCoroutineScope: CoroutineScope) {
        uiCoroutineScope.launch {
            refreshFlow?.collectLatest {
                currentReplacementPage.value = provider.overridePage()
            }
        }
    }

    /**
     * Passes the visibility straight to the provider, with no local state.
     */
    override fun notifyProviderVisible(visible: Boolean) {
        provider.setVisible(visible)
    }

    /**
     * The caller owns the returned handle and must close it when the environment leaves view.
     */
    override fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable {
        return visibilityManager.notifyVisibleStatus(devEnvironmentId)
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so the snackbar
     * never shows an empty error.
     */
    override suspend fun showGenericError(throwable: Throwable) =
        snackbarManager.showSnackbar(
            snackbarManager.environmentError(throwable.message ?: throwable.javaClass.simpleName)
        )

    /**
     * Runs in the application scope, so the update keeps going even if the UI scope is cancelled;
     * progress comes back through `installationProgress` into `state`.
     */
    override fun installPluginUpdate() {
        applicationCoroutineScope.launch {
            val pluginId = PluginId(provider.id)
            pluginManager.update(pluginId)
        }
    }
}
