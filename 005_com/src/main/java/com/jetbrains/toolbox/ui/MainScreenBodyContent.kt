/*
 * Draws the main window's body for a single navigation Screen, with a footer pinned beneath it.
 * invoke switches on the Screen subtype, asks the managers hanging off ToolboxUi for the matching
 * view models, and hands them to the right view. The tool-detail screens build a MutableStateFlow
 * of ModelState, either from a RhizomeClientAdapter or from a local ReduxToolViewManager. They
 * collect that flow and then show a loading view or the content, or navigate back. Whenever a
 * model, module, service or flow can't be found, the branch calls navigator.back() instead of
 * drawing anything. Work that should end with this composition runs in a remembered scope; logout
 * and recent projects use ui.coroutineScope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.EnvironmentViewManager.ModelState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup
import com.jetbrains.toolbox.ui.views.GatewayAboutPluginView
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView as GatewayErrorMoreInfo
import com.jetbrains.toolbox.ui.views.GatewayPluginsView
import com.jetbrains.toolbox.ui.views.JoinEnterpriseScreen
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.LoadingContentsView
import com.jetbrains.toolbox.ui.views.WidgetMain as Main
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.Recents
import com.jetbrains.toolbox.ui.views.ServiceOverview
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.ui.views.UnhandledError
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.ide.Welcome
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.jetbrains.crystal.geometry.unit

/**
 * Built for one screen and then invoked. Every value it needs comes in through the constructor,
 * and the class keeps no mutable state of its own, so anything that changes between recompositions
 * has to come from the flows and locals read inside invoke.
 */
@Suppress("DuplicatedCode")
internal class MainScreenBodyContent(
    private val currentScreen: Screen,
    private val ui: ToolboxUi,
    private val isWide: Boolean,
    private val navigator: Navigator
) {
    /**
     * Because this is an operator, an instance is called like a composable function. Its single
     * when has one branch per Screen subtype, and each branch either emits that screen's view or
     * navigates back.
     */
    @Composable
    operator fun invoke() {
        // rememberCoroutineScope gives a scope bound to this call site's place in the composition,
        // and Compose cancels it when that place leaves. Jobs started through uiCoroutineScope
        // (provider init, settings, onboarding, joining enterprise) therefore stop when the body
        // leaves the composition.
        val uiCoroutineScope = rememberCoroutineScope()

        // The outer Column stacks the screen body above MainFooter.
        Column {
            // weight(1f) hands the body all the height left after the footer has been measured, so
            // the footer stays at the bottom however tall or short the body is.
            Column(Modifier.weight(1f)) {
                // The branch is chosen by the runtime subtype of currentScreen, and Kotlin
                // smart-casts it inside each branch. That is why screen-specific properties such
                // as id, providerId or devEnvironmentId can be read without a cast.
                when (currentScreen) {
                    is Screen.Main -> {
                        // The tabs model gets a callback that sends tab changes to the navigator,
                        // so choosing a tab inside Main goes through navigation rather than
                        // through local state.
                        val mainTabsViewModel = ui.toolboxAppViewManager.mainTabsViewModel(changeTab = { tab ->
                            navigator.changeTab(tab)
                        })
                        // Main is WidgetMain imported under an alias. It receives one model from
                        // each manager: tools, local projects, the provider selector (built on the
                        // composition scope), self-update, version-update dialog and enterprise
                        // license limit dialog.
                        Main(
                            isWide = isWide,
                            mainTabsViewModel = mainTabsViewModel,
                            toolsListModel = ui.toolViewManager.toolsList(),
                            projectListModel = ui.projectViewManager.localProjectList(),
                            providerSelectorModel = ui.providerViewManager.providerSelector(uiCoroutineScope),
                            selfUpdateViewModel = ui.toolboxAppViewManager.selfUpdateViewModel(),
                            toolboxVersionUpdateViewModel = ui.toolboxAppViewManager.toolboxVersionUpdateDialog(),
                            enterpriseLicenseLimitDialog = ui.toolboxAppViewManager.enterpriseLicenseLimitDialog(),
                        )
                    }

                    is Screen.UnhandledError -> UnhandledError(
                        allowNavigation = currentScreen.allowNavigation,
                        errorMessage = currentScreen.error.stackTraceToString(),
                        logout = {
                            ui.coroutineScope.launch { ui.logout() }
                        }
                    )

                    is Screen.Settings -> Settings(
                        settingsModel = ui.toolboxAppViewManager.settingsViewModel(uiCoroutineScope),
                        selfUpdateViewModel = ui.toolboxAppViewManager.selfUpdateViewModel(),
                        observableSelectedTab = currentScreen.observableSelectedTab,
                        observableHighlightedField = currentScreen.observableHighlightedField,
                        navigateBackOnLogin = currentScreen.navigateBackOnLogin
                    )

                    is Screen.TestWhatsNew -> TestWhatsNew()

                    is Screen.RhizomeBacked -> {
                        // Modules are looked up through the entity renderer helper taken from the
                        // composition local, so the lookup depends on whatever helper an ancestor
                        // provided.
                        val helper = LocalEntityRendererHelper.current
                        // getOrNull lets an unknown id be handled here: with no module the screen
                        // is left, and otherwise the module renders itself.
                        val module = helper.getOrNull(currentScreen.id)
                        if (module == null) {
                            // Called during composition, so an unresolved id sends the user back
                            // rather than showing an empty page.
                            navigator.back()
                        } else {
                            module.render()
                        }
                    }

                    is Screen.ThirdParty -> {
                        // The view model is built inline from the UI's url handler on each pass
                        // through this branch. It is not remembered, so it is rebuilt on every
                        // recomposition of this branch.
                        ThirdParty(libModel = ThirdPartyLibrariesViewModel(ui.urlHandler))
                    }

                    is Screen.EndUserAgreement -> {
                        // closeWindow makes two back-style navigations in a fixed order: first to
                        // the screen mapped from UIModalState.Normal, then to the screen mapped
                        // from the current value of the global UI state. The second call decides
                        // where the user ends up.
                        EndUserAgreement(
                            model = ui.toolboxAppViewManager.endUserAgreement(),
                            closeWindow = {
                                navigator.navigate(ui.screenManager.toScreen(UIModalState.Normal), back = true)
                                navigator.navigate(ui.screenManager.toScreen(ui.uiGlobalStateManager.state.value), back = true)
                            }
                        )
                    }

                    is Screen.KitchenSink -> {
                        // KitchenSink gets the UI's snackbar manager through LocalSnackbarManager,
                        // so any snackbar it shows goes to that manager rather than to one
                        // provided further up.
                        CompositionLocalProvider(
                            LocalSnackbarManager provides ui.snackbarManager,
                            content = { KitchenSink() }
                        )
                    }

                    is Screen.Recents -> {
                        // Unlike the provider selector, which uses uiCoroutineScope, the recent
                        // projects model is built with ui.coroutineScope.
                        Recents(
                            isWide = isWide,
                            recentsListModel = ui.projectViewManager.recentProjects(ui.coroutineScope),
                            selfUpdateViewModel = ui.toolboxAppViewManager.selfUpdateViewModel(),
                            providerSelectorModel = ui.providerViewManager.providerSelector(uiCoroutineScope)
                        )
                    }

                    is Screen.ServiceOverview -> {
                        // Services come from the service manager in the composition local.
                        val serviceManager = LocalServiceManager.current
                        // find returns the first generator whose id equals serviceId. If two share
                        // an id, only the first is ever shown; if none match, the branch navigates
                        // back.
                        val service = serviceManager.serviceGenerators.find { it.id == currentScreen.serviceId }
                        if (service == null) {
                            navigator.back()
                        } else {
                            // Only the matched service's id is passed on, not the generator
                            // itself.
                            ServiceOverview(service.id)
                        }
                    }

                    is Screen.InstalledToolMeta -> {
                        // A local composable factory whose signature fits localAction. The adapter
                        // takes priority: if a RhizomeClientAdapter is present its flow is used,
                        // the env is used only when the adapter is null, and with both null the
                        // factory returns null.
                        @Composable
                        fun createModel(
                            env: ReduxToolViewManager?,
                            rhizomeClientAdapter: RhizomeClientAdapter?
                        ): MutableStateFlow<ModelState<InstalledToolMetaViewModel>>? {
                            if (rhizomeClientAdapter != null) {
                                return rhizomeClientAdapter.getInstalledToolMetaForMeta(currentScreen.id, currentScreen.data)
                            } else if (env != null) {
                                return env.installedToolMeta(currentScreen.id, currentScreen.data)
                            }

                            return null
                        }

                        // with(ui) brings ToolboxUi in as receiver so that
                        // withEnvironmentManagerOrElse and createRemoteModel resolve against it.
                        // The screen decides whether the local factory or the remote builder
                        // supplies the flow.
                        val modelState = with(ui) {
                            currentScreen.withEnvironmentManagerOrElse(
                                localAction = ::createModel,
                                remoteAction = { ui.createRemoteModel(currentScreen) }
                            )
                        }?.collectAsState()?.value

                        // collectAsState subscribes to the flow, so every new ModelState
                        // recomposes this branch. A null flow gives a null value and falls through
                        // to navigator.back() below.
                        modelState?.let {
                            when (val state = it) {
                                is ModelState.Error -> {
                                    // Reading status has no effect here; all the Error branch does
                                    // is navigate back.
                                    state.status
                                    navigator.back()
                                }

                                is ModelState.Loading -> {
                                    // While loading, the tool name from the screen data, run
                                    // through notr(), is shown as the title.
                                    LoadingContentsView(currentScreen.data.toolName.notr())
                                }

                                is ModelState.Success -> {
                                    // Everything below can read the screen's devEnvironmentId from
                                    // LocalRemoteEnvironmentId without it being passed as a
                                    // parameter.
                                    CompositionLocalProvider(
                                        LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId
                                    ) {
                                        // Which view is shown depends on the concrete type of the
                                        // loaded model: tool versions goes to
                                        // InstalledToolVersions and plugin metadata goes to
                                        // InstalledPluginView.
                                        when (val model = state.state) {
                                            is InstalledToolVersionsViewModel -> InstalledToolVersions(model)
                                            is InstalledPluginsMetaViewModel -> InstalledPluginView(model)
                                        }
                                    }
                                }
                            }
                        } ?: navigator.back()
                    }

                    is Screen.NewAvailableTool -> {
                        // Same factory shape as the installed-tool case, but the env call also
                        // passes toolId and channelId. env?. makes the result null when neither
                        // source exists.
                        @Composable
                        fun createModel(
                            env: ReduxToolViewManager?,
                            adapter: RhizomeClientAdapter?
                        ): MutableStateFlow<ModelState<AvailableToolMetaViewModel?>>? {
                            if (adapter != null) {
                                return adapter.getAvailableToolDetailViewModel(currentScreen.id)
                            }
                            return env?.availableToolMeta(currentScreen.id, currentScreen.toolId, currentScreen.channelId)
                        }

                        // The remote builder is called with a named screen argument. Apart from
                        // that, flow selection matches the other tool screens.
                        val model = with(ui) {
                            currentScreen.withEnvironmentManagerOrElse(
                                localAction = ::createModel,
                                remoteAction = { ui.createRemoteModel(screen = currentScreen) }
                            )
                        }?.collectAsState()?.value

                        // The flow value can be null, and so can the model inside Success, so both
                        // levels lead to navigator.back().
                        model?.let {
                            when (val state = it) {
                                is ModelState.Error -> {
                                    // Reading status has no effect; this branch only navigates
                                    // back.
                                    state.status
                                    navigator.back()
                                }

                                is ModelState.Loading -> {
                                    // The loading title is the screen's own toolName, run through
                                    // notr().
                                    LoadingContentsView(currentScreen.toolName.notr())
                                }

                                is ModelState.Success -> {
                                    // If Success carries a null model, the branch navigates back.
                                    val currentModel = state.state ?: run {
                                        navigator.back()
                                        // This return leaves invoke itself, not just the lambda,
                                        // so nothing after it in this composition pass is emitted,
                                        // MainFooter included.
                                        return
                                    }
                                    // Nested views get the screen's environment id through the
                                    // composition local.
                                    CompositionLocalProvider(
                                        LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId
                                    ) {
                                        // with makes the loaded model the receiver of
                                        // NewAvailableTool, and the screen is passed in as an
                                        // argument.
                                        with(currentModel) { NewAvailableTool(currentScreen) }
                                    }
                                }
                            }

                        } ?: navigator.back()
                    }

                    is Screen.NewToolVersions -> {
                        // The adapter's versions model is preferred. Otherwise env?.builds is
                        // used, which is null when env is null.
                        @Composable
                        fun createModel(
                            env: ReduxToolViewManager?,
                            adapter: RhizomeClientAdapter?
                        ): MutableStateFlow<ModelState<ToolVersionsViewModel?>>? {
                            // Written as an if expression, so exactly one source is asked for the
                            // flow.
                            return if (adapter != null) {
                                adapter.getToolVersionsViewModel(currentScreen.id)
                            } else {
                                env?.builds(currentScreen.id)
                            }
                        }

                        // The flow comes from the local factory or from the remote builder, as the
                        // screen decides, and is collected so that each state change recomposes.
                        val model = with(ui) {
                            currentScreen.withEnvironmentManagerOrElse(
                                localAction = ::createModel,
                                remoteAction = { ui.createRemoteModel(currentScreen) }
                            )
                        }?.collectAsState()?.value

                        // A null flow or a null value navigates back through the elvis at the end.
                        model?.let {
                            when (val state = it) {
                                is ModelState.Error -> {
                                    // The status read has no effect; an error only navigates back.
                                    state.status
                                    navigator.back()
                                }

                                is ModelState.Loading -> {
                                    // The title template's {{appName}} placeholder is filled from
                                    // toolName. For a tool named "Foo" the template reads "Foo
                                    // Versions" before any translation trl may apply.
                                    LoadingContentsView(
                                        toolName = trl(
                                            "{{appName}} Versions",
                                            "appName" to currentScreen.toolName
                                        )
                                    )
                                }

                                is ModelState.Success -> {
                                    // A null versions model inside Success navigates back.
                                    val currentModel = state.state ?: run {
                                        navigator.back()
                                        // Returns from invoke, which ends this whole composition
                                        // pass here, footer included.
                                        return
                                    }
                                    // The environment id reaches the versions view through the
                                    // composition local.
                                    CompositionLocalProvider(
                                        LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId
                                    ) {
                                        // NewToolVersions runs with the loaded model as receiver
                                        // and needs no arguments.
                                        with(currentModel) { NewToolVersions() }
                                    }
                                }
                            }
                        } ?: navigator.back()
                    }

                    is Screen.LeftoverIDEDirectories -> {
                        // An expression-bodied factory with an inferred return type: the adapter's
                        // directories model when an adapter exists, otherwise the env's, otherwise
                        // null.
                        @Composable
                        fun createModel(env: ReduxToolViewManager?, adapter: RhizomeClientAdapter?) =
                            if (adapter != null) {
                                // Unlike the tool screens, this flow carries the model directly,
                                // with no ModelState wrapper, so there is no loading or error
                                // branch.
                                adapter.getLeftoverIDEDirectories()
                            } else env?.leftoverIDEDirectories()

                        // The remote path uses a dedicated builder that takes no screen argument.
                        val model = with(ui) {
                            currentScreen.withEnvironmentManagerOrElse(
                                localAction = ::createModel,
                                remoteAction = { ui.createRemoteLeftoverIDEDirectoriesModel() }
                            )
                        }?.collectAsState()?.value

                        // The collected value becomes the receiver of LeftoverIDEDirectories, and
                        // a null value navigates back.
                        model?.let {
                            with(it) { LeftoverIDEDirectories() }
                        } ?: navigator.back()
                    }

                    is Screen.FrontendToolsCleanup -> {
                        // The cleanup model comes straight from the app view manager, with no
                        // lookup that could fail.
                        FrontendToolCleanup(
                            model = ui.toolboxAppViewManager.frontendToolsCleanup()
                        )
                    }

                    is Screen.LicenseAgreement -> {
                        // The screen's licenseAgreement value is passed as the toolVersionId,
                        // together with the tool name for display.
                        val model = ui.toolViewManager.licenseAgreement(
                            toolVersionId = currentScreen.licenseAgreement,
                            toolName = currentScreen.toolName
                        )
                        // No null check here: the returned model is handed straight to the view.
                        LicenseAgreement(model = model)
                    }

                    is Screen.ProposeInstall -> {
                        // The model is built from the tool build carried by the screen.
                        val model = ui.toolViewManager.proposeInstall(toolVersion = currentScreen.toolBuild)
                        // The view is shown directly from the model built above.
                        ProposeInstall(model = model)
                    }

                    is Screen.ProposeEnterpriseConfig -> {
                        // cwmConnectionAfterJoin is passed as closeEnterpriseScreen. The join work
                        // is started on the composition-bound scope, so it is cancelled if the
                        // body leaves the composition.
                        val model = ui.toolboxAppViewManager.joinEnterprise(
                            url = currentScreen.configUrl,
                            closeEnterpriseScreen = currentScreen.cwmConnectionAfterJoin,
                            coroutineScope = uiCoroutineScope
                        )
                        // The join screen only receives the model.
                        JoinEnterpriseScreen(model = model)
                    }

                    is Screen.ModalAction -> {
                        // The modal shows only the message carried by the screen.
                        ModalAction(currentScreen.message)
                    }

                    is Screen.Onboarding -> {
                        // Onboarding runs on the composition scope. Its closeWindow does the same
                        // two navigations as the end-user agreement: to the Normal screen first,
                        // then to the screen for the current global state.
                        OnboardingScreen(
                            model = ui.toolboxAppViewManager.onboarding(
                                coroutineScope = uiCoroutineScope,
                                closeWindow = {
                                    navigator.navigate(ui.screenManager.toScreen(UIModalState.Normal), back = true)
                                    navigator.navigate(ui.screenManager.toScreen(ui.uiGlobalStateManager.state.value), back = true)
                                }
                            )
                        )
                    }

                    is Screen.Welcome -> {
                        // The welcome model is picked by the screen's channelId.
                        Welcome(
                            model = ui.welcomeScreenManager.getModel(currentScreen.channelId)
                        )
                    }

                    is Screen.GatewayPlugins -> {
                        // The plugin list model is created with the composition scope.
                        val model = ui.pluginViewManager.pluginsList(uiCoroutineScope)
                        // The list view is drawn from that model.
                        GatewayPluginsView(
                            pluginsList = model
                        )
                    }

                    is Screen.GatewayAboutPlugin -> {
                        // The plugin is looked up by id, and a null result navigates back instead
                        // of rendering.
                        val model = ui.pluginViewManager.aboutPlugin(currentScreen.pluginId)
                        if (model == null) {
                            navigator.back()
                        } else {
                            // Shown only when the lookup succeeded.
                            GatewayAboutPluginView(model = model)
                        }
                    }

                    is Screen.GatewayProvider -> {
                        // Reading through the by delegate subscribes this branch to the plugin
                        // version flow, so a new version recomposes it and changes the key below.
                        val pluginVersion by currentScreen.pluginVersion.collectAsState()

                        // Static provider data is looked up by providerId, and an unknown provider
                        // navigates back.
                        val model = ui.providerViewManager.providerStaticData(currentScreen.providerId)

                        if (model == null) {
                            navigator.back()
                        } else {
                            // Keying on provider and plugin version makes Compose drop the internal state
                            // of the nested composables whenever the plugin version changes
                            key("${currentScreen.providerId}-${pluginVersion}"){
                                // The loading action waits, via join, for the job started by
                                // initializeProvider to finish. That job runs in uiCoroutineScope
                                // and is cancelled with it. The key above also resets any state
                                // WithLoadingScreen keeps.
                                WithLoadingScreen(
                                    uiElement = {
                                        ProviderView(
                                            model = model,
                                            changePage = ui::changePage,
                                            isWide = isWide
                                        )
                                    },
                                    loadingAction = {
                                        ui.providerViewManager.initializeProvider(
                                            providerId = currentScreen.providerId,
                                            coroutineScope = uiCoroutineScope
                                        ).join()
                                    }
                                )
                            }
                        }
                    }

                    is Screen.GatewayEnvironment -> {
                        // Only localAction is supplied, which receives env and adapter. The view
                        // model is built for the screen's devEnvironmentId on the composition
                        // scope, logs come from env grouped by run, and navigateBack replaces the
                        // current screen with the Normal one, animated. The loading action joins
                        // env.
                        with(ui) {
                            currentScreen.withEnvironmentManagerOrElse(
                                localAction = { env, adapter ->
                                    WithLoadingScreen(
                                        uiElement = {
                                            EnvironmentView(
                                                model = env.viewModel(currentScreen.devEnvironmentId, uiCoroutineScope),
                                                logs = { data -> env.logsGroupedByRun(data) },
                                                changePage = ui::changePage,
                                                navigateBack = {
                                                    navigator.replaceWith(ui.screenManager.toScreen(UIModalState.Normal), animateToScreen = true)
                                                },
                                            )
                                        },
                                        loadingAction = { env.join() }
                                    )
                                }
                            )
                        }
                    }

                    is Screen.GatewayUiPage -> {
                        // Same lookup-or-back rule as the provider screen, but with no key, so
                        // this page keeps its state across plugin version changes.
                        val model = ui.providerViewManager.providerStaticData(currentScreen.providerId)
                        if (model == null) {
                            navigator.back()
                        } else {
                            // Waits for provider initialization before the page's loading action
                            // completes.
                            WithLoadingScreen(
                                uiElement = {
                                    UiPage(providerStaticData = model)
                                },
                                loadingAction = {
                                    ui.providerViewManager.initializeProvider(
                                        providerId = currentScreen.providerId,
                                        coroutineScope = uiCoroutineScope
                                    ).join()
                                }
                            )
                        }
                    }

                    is Screen.GatewayErrorMoreInfo -> {
                        // Every input, including the restart callback, comes straight from the
                        // screen object; no manager is involved.
                        GatewayErrorMoreInfo(
                            devEnvironmentName = currentScreen.devEnvironmentName,
                            backgroundColors = currentScreen.backgroundColors,
                            error = currentScreen.error,
                            restartAction = currentScreen.restartAction
                        )
                    }

                    is Screen.PatronusBuild -> {
                        // Uses the fixed id "patronus-build" with get rather than getOrNull, and
                        // passes the current screen into render.
                        LocalEntityRendererHelper.current.get("patronus-build").render(currentScreen)
                    }

                    is Screen.WhatsNewInApp -> {
                        // The latest app's what's-new view is driven by the self-update model.
                        WhatsNewInLatestApp(ui.toolboxAppViewManager.selfUpdateViewModel())
                    }

                    is Screen.WhatsNewInCurrentApp -> {
                        // whatsNew is optional on the screen: with no content, the branch
                        // navigates back.
                        if (currentScreen.whatsNew == null) {
                            navigator.back()
                        } else {
                            // The null check above lets whatsNew be passed as non-null.
                            WhatsNewInCurrentApp(currentScreen.nameAndVersion, currentScreen.whatsNew)
                        }
                    }

                    is Screen.WhatsNewInInstalledTool -> {
                        // The adapter's installed what's-new model is preferred; otherwise the
                        // env's is used, or null.
                        @Composable
                        fun createModel(
                            env: ReduxToolViewManager?,
                            adapter: RhizomeClientAdapter?
                        ): MutableStateFlow<ModelState<WhatsNewInInstalledToolViewModel>>? {
                            // Exactly one source is consulted, and the adapter wins when both
                            // exist.
                            return if (adapter != null) {
                                adapter.getInstalledWhatsNewViewModel(currentScreen.id)
                            } else {
                                env?.installedWhatsNew(currentScreen.id)
                            }
                        }

                        // Named arguments let remoteAction come first here. Selection works the
                        // same as in the other branches.
                        val model = with(ui) {
                            currentScreen.withEnvironmentManagerOrElse(
                                remoteAction = { ui.createRemoteModel(currentScreen) },
                                localAction = ::createModel
                            )
                        }?.collectAsState()?.value

                        // A missing flow or value navigates back.
                        model?.let {
                            when (val state = it) {
                                is ModelState.Error -> {
                                    // The status read has no effect; an error navigates back.
                                    state.status
                                    navigator.back()
                                }

                                is ModelState.Loading -> {
                                    // {{appName}} is replaced by toolName in the loading title.
                                    // For "Foo" the template reads "What's New in Foo" before any
                                    // translation.
                                    LoadingContentsView(
                                        toolName = trl(
                                            "What's New in {{appName}}",
                                            "appName" to currentScreen.toolName
                                        )
                                    )
                                }

                                is ModelState.Success -> {
                                    // The installed what's-new view gets the environment id
                                    // through the composition local.
                                    CompositionLocalProvider(
                                        LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId
                                    ) {
                                        // The model in Success is non-null here, so it is used
                                        // directly as receiver, with no back fallback.
                                        with(state.state) { WhatsNewInInstalledTool() }
                                    }
                                }
                            }

                        } ?: navigator.back()
                    }

                    is Screen.WhatsNewInAvailableTool -> {
                        // The adapter's available what's-new model is preferred, then the env's,
                        // then null.
                        @Composable
                        fun createModel(
                            env: ReduxToolViewManager?,
                            adapter: RhizomeClientAdapter?
                        ): MutableStateFlow<ModelState<WhatsNewInAvailableToolViewModel>>? {
                            // Only one source is consulted.
                            return if (adapter != null) {
                                adapter.getAvailableWhatsNewViewModel(currentScreen.id)
                            } else {
                                env?.availableWhatsNew(currentScreen.id)
                            }
                        }

                        // The remote builder is listed first through named arguments; the
                        // collected value drives the when below.
                        val model = with(ui) {
                            currentScreen.withEnvironmentManagerOrElse(
                                remoteAction = { ui.createRemoteModel(currentScreen) },
                                localAction = ::createModel
                            )
                        }?.collectAsState()?.value

                        // A null flow or value navigates back.
                        model?.let {
                            when (val state = it) {
                                is ModelState.Error -> {
                                    // The status read has no effect; an error navigates back.
                                    state.status
                                    navigator.back()
                                }

                                is ModelState.Loading -> {
                                    // Same loading title template as the installed case, filled
                                    // with this screen's toolName.
                                    LoadingContentsView(
                                        toolName = trl(
                                            "What's New in {{appName}}",
                                            "appName" to currentScreen.toolName
                                        )
                                    )
                                }

                                is ModelState.Success -> {
                                    // Success wraps a model that holds its own state flow, so a
                                    // second collectAsState is needed. Content only renders once
                                    // that inner flow carries a value with non-null whatsNew.
                                    val whatsNewState = state.state.state.collectAsState()

                                    // A null inner value or a null whatsNew navigates back, so
                                    // until the inner flow has content the screen leaves rather
                                    // than waits.
                                    whatsNewState.value?.whatsNew?.let {
                                        CompositionLocalProvider(
                                            LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId
                                        ) {
                                            // The outer model is the receiver of the view, not the
                                            // inner value that was checked.
                                            with(state.state) { WhatsNewInAvailableTool() }
                                        }
                                    } ?: navigator.back()
                                }
                            }

                        } ?: navigator.back()
                    }

                    is Screen.Subscription -> {
                        // The subscription model is looked up by id, and null navigates back.
                        val model = ui.toolViewManager.getAvailableSubscriptionViewModel(subscriptionId = currentScreen.subscriptionId)
                        if (model == null) {
                            navigator.back()
                        } else {
                            // Shown only when the lookup succeeded.
                            Subscription(model = model)
                        }
                    }
                }
            }
            // The footer sits outside the weighted body, so it keeps its own height and gets one
            // unit of padding on the start, end and bottom sides. An early return from invoke
            // skips it.
            MainFooter(modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit))
        }
    }
}
