package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup
import com.jetbrains.toolbox.ui.views.GatewayAboutPluginView
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.GatewayPluginsView
import com.jetbrains.toolbox.ui.views.JoinEnterpriseScreen
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.LoadingContentsView
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.Recents
import com.jetbrains.toolbox.ui.views.ServiceOverview
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.ui.views.UnhandledError
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.WidgetMain
import com.jetbrains.toolbox.ui.views.ide.Welcome
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.views.wide.WideWindowToolsList
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.recomposeHighlighter
import org.jetbrains.crystal.geometry.unit

/**
 * Builds the main window body from the current Screen, passing the view managers' models to each
 * view.
 */
class ToolboxUi(
    private val applicationsRefresher: ApplicationsRefresher,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val pluginViewManager: PluginViewManager,
    private val providerViewManager: ProviderViewManager,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val welcomeScreenManager: WelcomeScreenManager,
) {

    /**
     * This scope belongs to the ToolboxUi instance, not to the composition. Work launched here,
     * such as the app restart, keeps running after the screen that started it leaves composition.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Content of the main screen body: the view for [currentScreen] above the main footer.
     * Screens whose data can't be resolved navigate back.
     */
    @Composable
    private fun mainScreenBody(
        highlightRecompositions: State<Boolean>,
        currentScreen: Screen,
        navigator: Navigator,
        highlightController: HighlightController,
    ) {
        // This scope is cancelled when the body leaves composition, so view models created with it
        // are tied to this screen's lifetime.
        val coroutineScopeUiDispatcher = rememberCoroutineScope()
        // Adding Dispatchers.Default keeps the composition-bound job but runs work off the UI
        // thread. remember keeps one scope instance, so the remember calls keyed on
        // computationScope below don't reset on every recomposition.
        val computationScope = remember { coroutineScopeUiDispatcher + Dispatchers.Default }

        Column(
            modifier = Modifier.run {
                // The flag is read during composition, so toggling it recomposes the body with or
                // without the highlighter.
                if (highlightRecompositions.value) recomposeHighlighter()
                else this
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // Weight 1 gives the screen body all height left over after the footer, so the footer
            // stays pinned at the bottom.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                when (currentScreen) {
                    is Screen.KitchenSink -> CompositionLocalProvider(LocalSnackbarManager provides snackbarManager) {
                        KitchenSink()
                    }


                    is Screen.Recents -> Recents(
                        recentProjectViewModel = projectViewManager.recentProjects(coroutineScope),
                        welcomeScreenSelfViewModel = toolboxAppViewManager.selfUpdateViewModel(),
                        applicationsRefresher = applicationsRefresher,
                        providerMainPageViewModel = providerViewManager.providerSelector(
                            computationScope
                        )
                    )

                    is Screen.Main -> {
                        // Wide windows show only the tools list. Narrow ones get the tabbed widget
                        // with tools, projects, providers and update dialogs.
                        val isInWideWindow = LocalWideMode.current
                        if (isInWideWindow) {
                            WideWindowToolsList(toolViewManager.toolsList())
                        } else {
                            WidgetMain(
                                toolboxAppViewManager.mainTabsViewModel(
                                    remember(navigator) {
                                        { tab ->
                                            navigator.navigate(Screen.Main(tab))
                                        }
                                    }
                                ),
                                toolViewManager.toolsList(),
                                projectViewManager.localProjectList(),
                                providerViewManager.providerSelector(
                                    computationScope
                                ),
                                toolboxAppViewManager.selfUpdateViewModel(),
                                toolboxAppViewManager.toolboxVersionUpdateDialog(),
                                toolboxAppViewManager.enterpriseLicenseLimitDialog(),
                                applicationsRefresher
                            )
                        }
                    }

                    is Screen.Settings -> {

                        // This runs on every recomposition of this branch while
                        // initialHighlightedField is set, so the request is repeated each time.
                        currentScreen.initialHighlightedField?.let {
                            highlightController.request(it)
                        }

                        Settings(
                            settingsViewModel = remember { toolboxAppViewManager.settingsViewModel(computationScope) },
                            selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() },
                            selectedTab = currentScreen.observableSelectedTab,
                            navigateBackOnLogin = currentScreen.navigateBackOnLogin
                        )
                    }


                    is Screen.ServiceOverview -> {
                        val serviceManager = LocalServiceManager.current
                        val serviceGenerator =
                            serviceManager.serviceGenerators.firstOrNull { it.id == currentScreen.serviceId }
                        when (serviceGenerator) {
                            // An id with no matching generator, such as one for a service that has
                            // since gone, leaves this screen instead of rendering it.
                            null -> navigator.back()
                            else -> ServiceOverview(serviceId = serviceGenerator.id)
                        }
                    }

                    is Screen.RhizomeBacked -> {
                        val entityRendererHelper =
                            LocalEntityRendererHelper.current
                        val entityRenderer =
                            entityRendererHelper.getOrNull(currentScreen.id)
                        when {
                            // Ids without a registered renderer navigate back.
                            entityRenderer == null -> navigator.back()
                            else -> entityRenderer.render()
                        }
                    }

                    is Screen.ThirdParty -> ThirdParty(ThirdPartyLibrariesViewModel(urlHandler))
                    is Screen.TestWhatsNew -> TestWhatsNew()

                    is Screen.UnhandledError -> {
                        // Remembering the lambda against this instance keeps its identity stable
                        // across recompositions. The restart goes to the instance scope, so it
                        // survives this screen leaving composition.
                        UnhandledError(currentScreen.error.stackTraceToString(), remember(this@ToolboxUi) {
                            {
                                coroutineScope.launch {
                                    toolboxAppViewManager.restartApp()
                                }
                            }
                        })
                    }

                    is Screen.InstalledToolMeta -> {
                        // The else branch yields null, and the null case navigates back. Being
                        // keyed on currentScreen, a new view model is requested only when the
                        // screen value changes, not on each recomposition.
                        val viewModel = withEnvironmentManagerOrElse(currentScreen, { devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.installedToolMeta(
                                    computationScope,
                                    currentScreen.eid
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                // The tool name shows while the view model is still loading.
                                LoadingContentsView(contentsName = currentScreen.data.toolName.notr())
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                // An error while loading the view model goes back instead of
                                // showing a view.
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                // This cast is to a non-null type, so a Success state holding null
                                // or a different view model type throws here. The nullable cast on
                                // the screens below sends null back instead.
                                val vm = it.state as InstalledToolMetaViewModel
                                // Tool views below read the remote environment id from this local
                                // instead of taking it as a parameter.
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    InstalledToolMeta(
                                        installedToolMetaViewModel = vm
                                    )
                                }
                            }
                        }
                    }

                    is Screen.NewAvailableTool -> {
                        val viewModel = withEnvironmentManagerOrElse(currentScreen, { devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.availableToolMeta(
                                    computationScope,
                                    currentScreen.channelId
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = currentScreen.toolName.notr())
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                // The nullable cast lets a Success state with no view model fall
                                // back to the previous screen instead of throwing.
                                val vm = it.state as AvailableToolMetaViewModel?
                                if (vm == null) {
                                    navigator.back()
                                    // Leaves the whole body, the footer included
                                    return
                                }
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    AvailableToolMeta(
                                        availableToolMetaViewModel = vm,
                                        shouldInvokeCallbacks = LocalNavigator.current.isCurrentDestination(currentScreen)
                                    )
                                }
                            }
                        }
                    }

                    is Screen.LicenseAgreement -> {
                        LicenseAgreement(
                            licenseAgreementViewModel = toolViewManager.licenseAgreement(
                                currentScreen.licenseAgreement,
                                currentScreen.toolName
                            )
                        )
                    }

                    is Screen.ProposeInstall -> {
                        ProposeInstall(
                            proposeInstallViewModel = toolViewManager.proposeInstall(
                                currentScreen.toolBuild,
                                currentScreen.channelId
                            )
                        )
                    }

                    is Screen.ProposeEnterpriseConfig -> JoinEnterpriseScreen(remember(
                        currentScreen.configUrl,
                        currentScreen.cwmConnectionAfterJoin,
                        computationScope
                    ) {
                        toolboxAppViewManager.joinEnterprise(
                            currentScreen.configUrl,
                            currentScreen.cwmConnectionAfterJoin,
                            computationScope
                        )
                    })

                    is Screen.NewToolVersions -> {
                        val viewModel = withEnvironmentManagerOrElse(currentScreen, { devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.toolVersionsViewModel(
                                    computationScope,
                                    currentScreen.eid
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = trl("{{appName}} Versions", "appName" to currentScreen.toolName))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                val vm = it.state as ToolVersionsViewModel?
                                if (vm == null) {
                                    navigator.back()
                                    // Leaves the whole body, the footer included
                                    return
                                }
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    ToolVersions(
                                        toolVersionsViewModel = vm
                                    )
                                }
                            }
                        }
                    }

                    is Screen.EndUserAgreement -> {
                        val endUserAgreementViewModel: EndUserAgreementViewModel =
                            toolboxAppViewManager.endUserAgreement()
                        EndUserAgreement(endUserAgreementViewModel, remember(navigator, this@ToolboxUi) {
                            {
                                // The order matters: this first moves to the screen for the Normal
                                // modal state, then to the screen for the current global state.
                                // Swapping the calls would leave the Normal modal screen showing.
                                navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
                                navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
                            }
                        })
                    }

                    is Screen.FrontendToolsCleanup -> {
                        FrontendToolCleanup(
                            frontendToolCleanupViewModel = toolboxAppViewManager.frontendToolsCleanup()
                        )
                    }

                    is Screen.ModalAction -> {
                        ModalAction(activeAction = currentScreen.message)
                    }
                    is Screen.Welcome -> {
                        Welcome(welcomeScreenManager.getModel(currentScreen.channelId))
                    }

                    is Screen.LeftoverIDEDirectories -> {
                        val viewModel = withEnvironmentManagerOrElse(currentScreen, { devEnvironmentId, viewManager ->
                            remember {
                                viewManager.leftoverIDEDirectoriesViewModel(
                                    computationScope
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            // Missing environment manager or view model falls back to the previous
                            // screen.
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = trl("Leftover Directories"))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                val vm = it.state as LeftoverIDEDirectoriesViewModel
                                LeftoverIDEDirectories(
                                    leftoverIdeDirectoriesViewModel = vm,
                                )
                            }
                        }
                    }

                    is Screen.GatewayUiPage -> {
                        // A provider with no static data can't render its page, so the screen is
                        // left.
                        val staticData = providerViewManager.providerStaticData(currentScreen.providerId)
                        if (staticData == null) {
                            navigator.back()
                        } else {
                            WithLoadingScreen(
                                {
                                    ExtensionUiPage(model = staticData.uiPageViewModel())
                                },
                                remember(this@ToolboxUi, currentScreen, computationScope) {
                                    // The refresh is remembered per screen, so switching to
                                    // another provider hands WithLoadingScreen a new refresh for
                                    // that provider id.
                                    suspend {
                                        providerViewManager.refreshProvider(currentScreen.providerId, computationScope)
                                    }
                                })
                        }
                    }

                    is Screen.GatewayPlugins -> GatewayPluginsView(pluginViewManager.pluginsList(computationScope))

                    is Screen.GatewayAboutPlugin -> {
                        // An unknown plugin id navigates back.
                        val about = pluginViewManager.aboutPlugin(currentScreen.pluginId)
                        if (about == null) {
                            navigator.back()
                        } else {
                            GatewayAboutPluginView(
                                model = about
                            )
                        }
                    }

                    is Screen.GatewayProvider -> {
                        val pluginVersion by currentScreen.pluginVersion.collectAsState()
                        val staticData = providerViewManager.providerStaticData(currentScreen.providerId)

                        if (staticData == null) {
                            navigator.back()
                        } else {

                            // Keying on the provider id and the collected plugin version throws
                            // away everything remembered inside when either changes. Going from
                            // "p-1.2" to "p-1.3", for example, rebuilds the provider page and
                            // reruns the loading refresh for the new plugin build.
                            key("${currentScreen.providerId}-$pluginVersion") {
                                WithLoadingScreen(
                                    {
                                        // Inside the key block above, the page is created once per
                                        // provider id and plugin version pair.
                                        val providerPage = with (staticData) { remember(computationScope) { providerPage(computationScope) } }
                                        // This is passed as a lambda so the installing flag is
                                        // read when needed rather than captured once at
                                        // composition.
                                        ProviderErrorPage(providerPage, isInstalling = {
                                            staticData.isInstalling.value
                                        })
                                    },
                                    remember(this@ToolboxUi, currentScreen, computationScope) {
                                        suspend {
                                            providerViewManager.refreshProvider(currentScreen.providerId, computationScope)
                                        }
                                    })
                            }
                        }
                    }

                    is Screen.GatewayEnvironment -> withEnvironmentManagerOrElse(currentScreen, { devEnvironmentId, viewManager ->
                        val environment = remember(currentScreen) {
                            // Being keyed on the screen, environment details are fetched once per
                            // screen value.
                            viewManager.environmentDetails(computationScope, devEnvironmentId)
                        }
                        if (environment == null) {
                            navigator.back()
                        } else {
                            GatewayEnvironmentView(environment)
                        }
                    })

                    is Screen.WhatsNewInCurrentApp -> {
                        // Only current-app screens that carry what's-new content are shown.
                        if (currentScreen.whatsNew == null) {
                            navigator.back()
                        } else {
                            WhatsNewInCurrentApp(currentScreen.nameAndVersion, currentScreen.whatsNew)
                        }
                    }
                    is Screen.WhatsNewInApp -> WhatsNewInLatestApp(toolboxAppViewManager.selfUpdateViewModel())

                    is Screen.WhatsNewInInstalledTool -> {
                        val viewModel = withEnvironmentManagerOrElse(currentScreen, { devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.whatsNewInInstalledToolViewModel(
                                    computationScope,
                                    currentScreen.eid
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = trl("What's New in {{appName}}", "appName" to currentScreen.toolName))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                val vm = it.state as WhatsNewInInstalledToolViewModel
                                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                    WhatsNewInTool(vm)
                                }
                            }
                        }
                    }

                    is Screen.WhatsNewInAvailableTool -> {
                        val viewModel = withEnvironmentManagerOrElse(currentScreen, { devEnvironmentId, viewManager ->
                            remember(currentScreen) {
                                viewManager.whatsNewInAvailableToolViewModel(
                                    computationScope,
                                    currentScreen.channelId
                                )
                            }
                        }, {
                            null
                        })?.collectAsState()?.value

                        when (val it = viewModel) {
                            null -> navigator.back()

                            is EnvironmentViewManager.ModelState.Loading -> {
                                LoadingContentsView(contentsName = trl("What's New in {{appName}}", "appName" to currentScreen.toolName))
                            }

                            is EnvironmentViewManager.ModelState.Error -> {
                                navigator.back()
                            }

                            is EnvironmentViewManager.ModelState.Success -> {
                                val vm = it.state as WhatsNewInAvailableToolViewModel
                                // The state is collected here so that losing the what's-new
                                // content later also navigates back.
                                val viewState by vm.state.collectAsState()
                                when {
                                    // Navigating back happens both when the view state is null and
                                    // when it has no what's-new content, so WhatsNewInTool is
                                    // never shown empty.
                                    viewState?.whatsNew == null -> navigator.back()
                                    else -> {
                                        CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                                            WhatsNewInTool(vm)
                                        }
                                    }
                                }
                            }
                        }
                    }


                    is Screen.GatewayErrorMoreInfo -> {
                        val staticData = providerViewManager.providerStaticData(currentScreen.providerId)
                        if (staticData == null) {
                            navigator.back()
                        } else {
                            GatewayErrorMoreInfoView(
                                providerName = staticData.name,
                                backgroundColors = currentScreen.backgroundColors,
                                error = currentScreen.error,
                                restartAction = currentScreen.restartAction
                            )
                        }
                    }
                    is Screen.Subscription -> {
                        val model = toolViewManager.getAvailableSubscriptionViewModel(
                            currentScreen.subscriptionId
                        )

                        // An unknown subscription id navigates back.
                        if (model == null) {
                            navigator.back()
                        } else {
                            Subscription(
                                model = model
                            )
                        }
                    }

                    is Screen.Onboarding -> {
                        OnboardingScreen(
                            viewModel = toolboxAppViewManager.onboarding(
                                computationScope,
                                currentScreen.isEnterpriseBlockedScreen,
                                remember(navigator, this@ToolboxUi) {
                                    {
                                        // The sequence is the same as for the end user agreement:
                                        // first the Normal modal screen, then the screen for the
                                        // current global state.
                                        navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
                                        navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
                                    }
                                }
                            )
                        )
                    }
                    is Screen.PatronusBuild -> {
                        // This calls get rather than getOrNull, so unlike the RhizomeBacked screen
                        // there is no fallback to navigating back when the renderer is absent.
                        LocalEntityRendererHelper.current.get("patronus-build")
                            .render(currentScreen)
                    }
                    is Screen.McpServerDetails -> {
                        LocalEntityRendererHelper.current.get("mcp-server-details")
                            .render(currentScreen.eid)
                    }
                }
            }

            // The footer sits outside the weighted column, so it appears below every screen. A
            // return from inside the body skips it for that pass.
            MainFooter(
                footerViewModel = toolViewManager.mainFooter(),
                modifier = Modifier
                    .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
            )
        }
    }
}
