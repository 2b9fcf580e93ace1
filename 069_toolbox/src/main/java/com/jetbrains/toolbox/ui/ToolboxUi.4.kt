/*
 * Renders the body of the main window: it reads the navigator's current Screen as Compose state,
 * dispatches it through one large when to the matching view, and draws MainFooter beneath it. View
 * models come from the injected managers, and many screens call navigator.back() when their model
 * is missing, failed or empty. Tool and What's New screens get a model flow from
 * withEnvironmentManagerOrElse, which takes an environment-manager lambda and a local fallback
 * lambda, and expose the screen's devEnvironmentId through LocalRemoteEnvironmentId. Saveable UI
 * state is kept per screen id, so coming back to a screen with the same id can restore what it
 * remembered.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup
import com.jetbrains.toolbox.ui.views.GatewayAboutPluginView
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView as GatewayErrorMoreInfo
import com.jetbrains.toolbox.ui.views.GatewayPluginsView
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.LoadingContentsView
import com.jetbrains.toolbox.ui.views.WidgetMain as Main
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.JoinEnterpriseScreen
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

/**
 * Holds the managers that the screens pull their view models from. The constructor coroutineScope
 * is used for work that must not depend on one screen, such as error recovery and recent projects.
 * Per-screen work uses the uiCoroutineScope remembered inside MainScreenBody instead.
 */
class ToolboxUi(
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManagerImpl,
    private val uiGlobalStateManager: UIGlobalState,
    private val pluginViewManager: PluginViewManager,
    private val providerViewManager: ProviderViewManager,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val welcomeScreenManager: WelcomeScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Draws the current navigation screen above the main footer.
     */
    @Composable
    private fun MainScreenBody() {
        // Comes from a composition local, so an ancestor composable must provide LocalNavigator
        // before MainScreenBody is composed.
        val navigator = LocalNavigator.current
        // Stores saveable state under separate keys; the key passed to SaveableStateProvider below
        // picks which stored state the screen content sees.
        val screenStateHolder = rememberSaveableStateHolder()
        // collectAsState turns the navigator's current screen into Compose state, so any
        // navigation recomposes this body with the new Screen.
        val currentScreen = navigator.current.collectAsState().value
        // Reduces the current screen to its devEnvironmentId, or to null when it is not a
        // RemoteEnvironmentScreen; for example, Screen.Main yields null.
        val currentDevEnvironmentId = navigator.current
            .mapState { (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId }
            .collectAsState().value

        // Runs on every recomposition of this body, not only when the id changes, and it also
        // receives null when no remote environment screen is shown.
        visibilityManager.notifyEnvironmentOpened(currentDevEnvironmentId)
        // Saved state is keyed by currentScreen.id, so two screens with the same id share one set
        // of saved values, and different ids never see each other's values.
        screenStateHolder.SaveableStateProvider(currentScreen.id) {
            // Remembered inside the provider, so this scope belongs to the screen content; jobs
            // launched on it are cancelled when that content leaves composition.
            val uiCoroutineScope = rememberCoroutineScope()
            // The outer column stacks the screen area on top of the footer.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // weight(1f) gives the screen area all the height left after the footer is
                // measured, which keeps the footer at the bottom of the column.
                Column(
                    modifier = Modifier
                        .weight(1.0f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Binding currentScreen to screen lets each branch read its subtype's fields
                    // through a smart cast. The EndUserAgreement and Onboarding branches finish
                    // the same way: they navigate first to the Normal modal screen and then to the
                    // screen for the current global UI state, with removeHistory = true on both
                    // calls.
                    when (val screen = currentScreen) {
                        is Screen.Main -> Main(
                            mainTabsViewModel = toolboxAppViewManager.mainTabsViewModel { tab -> navigator.changeTab(tab) },
                            toolRecentsViewModel = toolViewManager.toolsList(),
                            projectsViewModel = projectViewManager.localProjectList(),
                            providerSelectorViewModel = providerViewManager.providerSelector(uiCoroutineScope),
                            updateViewModel = toolboxAppViewManager.selfUpdateViewModel(),
                            updateDialogViewModel = toolboxAppViewManager.toolboxVersionUpdateDialog(),
                            licenseLimitDialogViewModel = toolboxAppViewManager.enterpriseLicenseLimitDialog(),
                        )

                        is Screen.Settings -> Settings(
                            settingsViewModel = toolboxAppViewManager.settingsViewModel(uiCoroutineScope),
                            updateAppViewModel = toolboxAppViewManager.selfUpdateViewModel(),
                            observableSelectedTab = screen.observableSelectedTab,
                            observableHighlightedField = screen.observableHighlightedField,
                            navigateBackOnLogin = screen.navigateBackOnLogin
                        )
                        is Screen.TestWhatsNew -> TestWhatsNew()
                        is Screen.Recents -> Recents(
                            viewModel = projectViewManager.recentProjects(scope = coroutineScope),
                            updateViewModel = toolboxAppViewManager.selfUpdateViewModel(),
                            providerSelectorViewModel = providerViewManager.providerSelector(uiCoroutineScope),
                        )
                        is Screen.UnhandledError -> {
                            // Turns the error into its full stack trace text, so the error view
                            // can show it as a plain string.
                            val stackTrace = screen.error.stackTraceToString()
                            UnhandledError(stackTrace) {
                                // Recovery runs on the class-level coroutineScope, not on
                                // uiCoroutineScope, so it keeps running if recovery navigates away
                                // and this screen's scope is cancelled.
                                coroutineScope.launch { unhandledErrorRecovery() }
                            }
                        }

                        is Screen.EndUserAgreement -> EndUserAgreement(
                            model = toolboxAppViewManager.endUserAgreement(),
                            acceptTermsAndConditions = {
                                navigator.navigate(screenManager.toScreen(UIModalState.Normal), removeHistory = true)
                                navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), removeHistory = true)
                            })

                        is Screen.Subscription -> {
                            // The subscription lookup can return null, for example when the id no
                            // longer matches an available subscription.
                            val subscriptionModel = toolViewManager.getAvailableSubscriptionViewModel(screen.subscriptionId)
                            if (subscriptionModel == null) {
                                // With no model the screen pops itself during composition instead
                                // of drawing an empty view.
                                navigator.back()
                            } else {
                                Subscription(subscriptionModel)
                            }
                        }

                        is Screen.ThirdParty -> {
                            // The model is built again on every recomposition of this branch,
                            // because it is not wrapped in remember.
                            val model = ThirdPartyLibrariesViewModel(urlHandler)
                            ThirdParty(model)
                        }

                        is Screen.InstalledToolMeta -> {
                            // The result is a nullable flow of ModelState. Each lambda builds the
                            // model from the same screen: the first uses an environment manager,
                            // the trailing one uses toolViewManager.
                            val modelFlow = withEnvironmentManagerOrElse(
                                screen,
                                { environmentViewManager, _ -> environmentViewManager.installedToolMeta(screen, uiCoroutineScope) },
                            ) { toolViewManager.installedToolMeta(screen) }
                            // The safe calls fold two cases into the null branch: no flow at all,
                            // and a flow whose current value is null.
                            when (val state = modelFlow?.collectAsState()?.value) {
                                null -> navigator.back()
                                is EnvironmentViewManager.ModelState.Error -> navigator.back()
                                is EnvironmentViewManager.ModelState.Loading -> LoadingContentsView(screen.data.toolName.notr())
                                is EnvironmentViewManager.ModelState.Success -> {
                                    // The as cast throws ClassCastException if Success carries any
                                    // other type. The branch relies on installedToolMeta producing
                                    // an InstalledToolMetaViewModel.
                                    val viewModel = state.state as InstalledToolMetaViewModel
                                    // Content below can read the remote environment id through
                                    // LocalRemoteEnvironmentId; the id is null for a local tool.
                                    CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
                                        installedToolMetaContent(viewModel)
                                    }
                                }
                            }
                        }

                        is Screen.NewAvailableTool -> {
                            val modelFlow = withEnvironmentManagerOrElse(
                                screen,
                                { environmentViewManager, _ -> environmentViewManager.availableToolMeta(screen, uiCoroutineScope) },
                            ) { toolViewManager.availableToolMeta(screen) }
                            // Same four-way handling as the installed-tool branch: a null flow or
                            // value and Error both go back, and Loading shows the tool name.
                            when (val modelState = modelFlow?.collectAsState()?.value) {
                                null -> navigator.back()
                                is EnvironmentViewManager.ModelState.Error -> navigator.back()
                                is EnvironmentViewManager.ModelState.Loading -> LoadingContentsView(screen.toolName.notr())
                                is EnvironmentViewManager.ModelState.Success -> {
                                    // A nullable cast turns a null payload into null. A non-null
                                    // payload of another type still throws.
                                    val viewModel = modelState.state as AvailableToolMetaViewModel?
                                    if (viewModel == null) {
                                        navigator.back()
                                        // Returning from the SaveableStateProvider lambda skips
                                        // everything after this point in the lambda, so MainFooter
                                        // is not drawn in this pass either.
                                        return@SaveableStateProvider
                                    }
                                    CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
                                        newAvailableToolContent(viewModel, screen)
                                    }
                                }
                            }
                        }

                        is Screen.NewToolVersions -> {
                            val modelFlow = withEnvironmentManagerOrElse(
                                screen,
                                { environmentViewManager, _ -> environmentViewManager.toolVersions(screen, uiCoroutineScope) },
                            ) { toolViewManager.toolVersions(screen) }
                            // Null and Error go back, and Loading shows a translated title in
                            // which {{appName}} is filled with screen.toolName.
                            when (val modelState = modelFlow?.collectAsState()?.value) {
                                null -> navigator.back()
                                is EnvironmentViewManager.ModelState.Error -> navigator.back()
                                is EnvironmentViewManager.ModelState.Loading -> LoadingContentsView(trl("{{appName}} Versions", "appName" to screen.toolName))
                                is EnvironmentViewManager.ModelState.Success -> {
                                    val viewModel = modelState.state as ToolVersionsViewModel?
                                    if (viewModel == null) {
                                        navigator.back()
                                        // As in the available-tool branch, this return also skips
                                        // the footer for this pass.
                                        return@SaveableStateProvider
                                    }
                                    CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
                                        toolVersionsContent(viewModel)
                                    }
                                }
                            }
                        }

                        is Screen.KitchenSink ->
                            CompositionLocalProvider(LocalSnackbarManager provides snackbarManager) {
                                // this@ToolboxUi passes the enclosing ToolboxUi rather than the
                                // Column receiver, and the snackbar manager is provided just
                                // around this content.
                                kitchenSinkContent(toolboxUi = this@ToolboxUi)
                            }

                        is Screen.ServiceOverview -> {
                            // The service manager comes from a composition local and lists the
                            // service generators to search.
                            val serviceManager = LocalServiceManager.current
                            // Picks the first generator whose id equals serviceId; with duplicate
                            // ids, any later match is ignored.
                            val service = serviceManager.serviceGenerators.firstOrNull {
                                it.id == screen.serviceId
                            }
                            if (service == null) {
                                navigator.back()
                            } else {
                                // Only the id is passed on, not the generator found here.
                                ServiceOverview(service.id)
                            }
                        }

                        is Screen.WhatsNewInAvailableTool -> {
                            val modelFlow = withEnvironmentManagerOrElse(
                                screen,
                                { environmentViewManager, _ -> environmentViewManager.whatsNewInAvailableTool(screen, uiCoroutineScope) },
                            ) { toolViewManager.whatsNewInAvailableTool(screen) }
                            when (val state = modelFlow?.collectAsState()?.value) {
                                null -> navigator.back()
                                is EnvironmentViewManager.ModelState.Error -> navigator.back()
                                is EnvironmentViewManager.ModelState.Loading -> LoadingContentsView(trl("What's New in {{appName}}", "appName" to screen.toolName))
                                is EnvironmentViewManager.ModelState.Success -> {
                                    val viewModel = state.state as WhatsNewInAvailableToolViewModel
                                    // A second flow, collected inside the Success branch, so the
                                    // screen waits for the view model's own state as well as the
                                    // model flow.
                                    val uiState by viewModel.state.collectAsState()
                                    // uiState can be null, and its whatsNew can be null too; both
                                    // cases give null here.
                                    val whatsNew = uiState?.whatsNew
                                    if (whatsNew == null) {
                                        // With no What's New content to show, the screen pops
                                        // itself rather than drawing an empty page.
                                        navigator.back()
                                    } else {
                                        CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
                                            whatsNewAvailableContent(viewModel)
                                        }
                                    }
                                }
                            }
                        }

                        is Screen.WhatsNewInInstalledTool -> {
                            val modelFlow = withEnvironmentManagerOrElse(
                                screen,
                                { environmentViewManager, _ -> environmentViewManager.whatsNewInInstalledTool(screen, uiCoroutineScope) },
                            ) { toolViewManager.whatsNewInInstalledTool(screen) }
                            when (val state = modelFlow?.collectAsState()?.value) {
                                null -> navigator.back()
                                is EnvironmentViewManager.ModelState.Error -> navigator.back()
                                is EnvironmentViewManager.ModelState.Loading -> LoadingContentsView(trl("What's New in {{appName}}", "appName" to screen.toolName))
                                is EnvironmentViewManager.ModelState.Success -> {
                                    // This cast is not nullable, so a null or wrongly typed
                                    // Success payload throws instead of going back.
                                    val viewModel = state.state as WhatsNewInInstalledToolViewModel
                                    CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
                                        whatsNewInstalledContent(viewModel)
                                    }
                                }
                            }
                        }

                        is Screen.WhatsNewInApp ->
                            WhatsNewInLatestApp(
                                updateViewModel = toolboxAppViewManager.selfUpdateViewModel()
                            )

                        is Screen.WhatsNewInCurrentApp ->
                            if (screen.whatsNew == null) {
                                // A WhatsNewInCurrentApp screen that has no whatsNew goes back
                                // instead of drawing.
                                navigator.back()
                            } else {
                                WhatsNewInCurrentApp(screen.nameAndVersion, screen.whatsNew)
                            }

                        is Screen.LeftoverIDEDirectories -> {
                            // The flow is collected inline: a null flow and a null value both
                            // become null and lead to back().
                            val leftoverModel = withEnvironmentManagerOrElse(
                                screen,
                                { environmentViewManager, _ -> environmentViewManager.leftoverIDEDirectories(uiCoroutineScope) },
                            ) { toolboxAppViewManager.leftoverIDEDirectories() }?.collectAsState()?.value

                            if (leftoverModel == null) {
                                navigator.back()
                            } else {
                                LeftoverIDEDirectories(leftoverModel)
                            }
                        }

                        is Screen.FrontendToolsCleanup ->
                            FrontendToolCleanup(
                                model = toolboxAppViewManager.frontendToolsCleanup()
                            )

                        is Screen.LicenseAgreement ->
                            LicenseAgreement(
                                model = toolViewManager.licenseAgreement(
                                    licenseAgreement = screen.licenseAgreement,
                                    toolName = screen.toolName,
                                )
                            )

                        is Screen.ProposeInstall ->
                            ProposeInstall(
                                model = toolViewManager.proposeInstall(screen.toolBuild)
                            )

                        is Screen.ProposeEnterpriseConfig -> {
                            // remember is keyed on configUrl, cwmConnectionAfterJoin and
                            // uiCoroutineScope. The join model is built once and reused across
                            // recompositions until any of the three changes; for example,
                            // recomposing with the same URL keeps the same model.
                            val model: JoinEnterpriseViewModel = remember(
                                 screen.configUrl, screen.cwmConnectionAfterJoin, uiCoroutineScope,
                            ) {
                                toolboxAppViewManager.joinEnterprise(
                                    configUrl = screen.configUrl,
                                    cwmConnection = screen.cwmConnectionAfterJoin,
                                    uiCoroutineScope = uiCoroutineScope
                                )
                            }
                            // The screen gets the remembered model, so its state survives
                            // recompositions caused by other state changes.
                            JoinEnterpriseScreen(model = model)
                        }

                        is Screen.ModalAction -> ModalAction(screen.message)

                        is Screen.Onboarding -> OnboardingScreen(
                            viewModel = toolboxAppViewManager.onboarding(
                                scope = uiCoroutineScope,
                                isEnterpriseBlockedScreen = screen.isEnterpriseBlockedScreen,
                                onDone = {
                                    navigator.navigate(screenManager.toScreen(UIModalState.Normal), removeHistory = true)
                                    navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), removeHistory = true)
                                }
                            )
                        )

                        is Screen.GatewayPlugins -> GatewayPluginsView(pluginViewManager.pluginsList(uiCoroutineScope))
                        is Screen.GatewayAboutPlugin -> {
                            // aboutPlugin returns null when no model exists for pluginId, and that
                            // case goes back.
                            val model = pluginViewManager.aboutPlugin(screen.pluginId)
                            if (model == null) {
                                navigator.back()
                            } else {
                                GatewayAboutPluginView(model)
                            }
                        }

                        is Screen.GatewayProvider -> {
                            // this is to make sure we reload the screen if the plugin is updated
                            val pluginVersion by screen.pluginVersion.collectAsState()
                            // Static data for the provider; null means the providerId has no
                            // provider, so the screen goes back.
                            val provider = providerViewManager.providerStaticData(screen.providerId)
                            if (provider == null) {
                                navigator.back()
                            } else {
                                // The key joins provider id and plugin version; for example, "p-1"
                                // becoming "p-2" after a plugin update throws away this subtree
                                // and composes it fresh, so remembered state is not reused.
                                key("${screen.providerId.toString()}-${pluginVersion.toString()}") {
                                    // WithLoadingScreen receives the provider content and a
                                    // loading-screen lambda, both running on uiCoroutineScope.
                                    WithLoadingScreen(
                                        { providerContent(provider, this@ToolboxUi, uiCoroutineScope) },
                                        {
                                            loadingScreen(this@ToolboxUi, screen, uiCoroutineScope)
                                        }
                                    )
                                }
                            }
                        }

                        is Screen.GatewayEnvironment ->
                            withEnvironmentManagerOrElse(
                                screen,
                                { _, _ -> gatewayEnvironmentContent(this@ToolboxUi, navigator, uiCoroutineScope, screen) },
                            )

                        is Screen.GatewayUiPage -> {
                            // Same lookup as the provider branch, but without the version key, so
                            // a plugin update does not force this page to recompose from scratch.
                            val provider = providerViewManager.providerStaticData(screen.providerId)
                            if (provider == null) {
                                navigator.back()
                            } else {
                                WithLoadingScreen(
                                    { uiPageContent(provider) },
                                    {
                                        // The loading lambda gets the whole screen along with this
                                        // ToolboxUi and the UI scope.
                                        uiPageLoading(this@ToolboxUi, screen, uiCoroutineScope)
                                    }
                                )
                            }
                        }

                        is Screen.Welcome -> Welcome(
                            model = welcomeScreenManager.getModel(screen.channelId)
                        )

                        is Screen.RhizomeBacked -> {
                            // getOrNull looks up a renderer entity by screen id; a missing entity
                            // sends the navigator back.
                            val rhizomeEntity = LocalEntityRendererHelper.current.getOrNull(screen.id)
                            if (rhizomeEntity == null) {
                                navigator.back()
                            } else rhizomeEntity.render()
                        }

                        is Screen.GatewayErrorMoreInfo -> GatewayErrorMoreInfo(
                            envName = screen.devEnvironmentName,
                            themeColours = screen.backgroundColors,
                            error = screen.error,
                            restartAction = screen.restartAction,
                        )

                        is Screen.PatronusBuild -> {
                            // Uses get with a fixed key rather than getOrNull, so no null check
                            // happens here, and the entity renders the whole screen.
                            LocalEntityRendererHelper.current.get("patronus-build").render(screen)
                        }

                        is Screen.McpServerDetails -> {
                            // Also looked up by fixed key; it is given the server id and whether
                            // the entry is a template.
                            LocalEntityRendererHelper.current.get("mcp-server-details").render(screen.serverId, screen.isTemplate)
                        }
                    }
                }

                // The footer sits below the weighted area with one unit of padding at the start,
                // end and bottom, and none at the top.
                MainFooter(
                    model = toolViewManager.mainFooter(),
                    modifier = Modifier.padding(
                        start = 1.unit,
                        end = 1.unit,
                        bottom = 1.unit,
                    )
                )
            }
        }
    }
}
