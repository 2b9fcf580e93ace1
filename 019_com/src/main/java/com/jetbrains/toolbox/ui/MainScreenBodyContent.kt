/*
 * Chooses and draws the body of whichever navigation screen is current, with the main footer under
 * it. The class implements a composable function type, so the invoke method is the whole
 * rendering. It first builds a coroutine scope tied to the composition that runs on
 * Dispatchers.Default. A `when` over the Screen subtype then picks a view and gets its view models
 * from managers reached through ui. Branches for environment-backed screens collect state from
 * withEnvironmentManagerOrElse and map Loading, Error and Success to a loading view,
 * navigator.back() or the real view. Many branches call navigator.back() in place of rendering
 * when data they need comes back null.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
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
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.recomposeHighlighter
import org.jetbrains.crystal.geometry.unit

/**
 * Content of `MainScreenBody`: the body of the current screen above the main footer.
 */
private class MainScreenBodyContent(
    private val highlightRecompositions: State<Boolean>,
    private val ui: ToolboxUi,
    private val currentScreen: Screen,
    private val navigator: Navigator,
    private val highlightController: HighlightController
) : @Composable (() -> Unit) {

    /**
     * Runs on every recomposition, for example after the class is rebuilt with a new
     * currentScreen. Only the body of the matching `when` branch is composed. The footer is
     * composed after it, unless a branch leaves early through a `return`.
     */
    @Composable
    override fun invoke() {
        // This scope belongs to this position in the composition, so its job is cancelled when the
        // body leaves the composition.
        val uiCoroutineScope = rememberCoroutineScope()
        // Adding Dispatchers.Default keeps the composition's job but moves work launched by view
        // models off the UI dispatcher. remember keeps one scope object across recompositions, so
        // the remember calls below that use coroutineScope as a key do not rebuild their view
        // models on every pass.
        val coroutineScope = remember { uiCoroutineScope + Dispatchers.Default }
        // Reading highlightRecompositions.value during composition subscribes this body to the
        // flag, so toggling it recomposes the body with or without the debug highlight modifier.
        val debugModifier = if (highlightRecompositions.value) Modifier.recomposeHighlighter() else Modifier
        // The outer column stacks the screen body over the footer.
        Column(debugModifier) {
            // With a weight of 1f the body takes all the height the footer does not measure for
            // itself, so a short screen still keeps the footer at the bottom.
            Column(Modifier.weight(1f)) {
                // Binding the screen to a local value lets each branch use the smart-cast
                // subtype's own properties, such as error, toolName or providerId.
                when (val localCurrentScreen = currentScreen) {
                    is Screen.UnhandledError -> {
                        // Shows the stack trace of the error held by the screen and gives the view
                        // a retry callback.
                        UnhandledError(
                            stackTrace = localCurrentScreen.error.stackTraceToString(),
                            retry = remember(ui) {
                                {
                                    // Retry launches on ui's own scope, not on the
                                    // composition-bound one created above.
                                    ui.coroutineScope.launch {
                                        ui.retryUnhandledError()
                                    }

                                    // Without this explicit Unit the lambda's last expression
                                    // would be the Job from launch, and remember would infer a
                                    // Job-returning function in place of a Unit-returning one.
                                    Unit
                                }
                            }
                        )
                    }

                    is Screen.Main -> {
                        // LocalWideMode picks the layout. Wide mode shows only the tools list,
                        // while the narrow widget combines tabs, tools, projects, provider
                        // selection and the update dialogs.
                        if (LocalWideMode.current) {
                            // The tools list is fetched again on each recomposition of this
                            // branch, not remembered.
                            val toolsList = ui.toolViewManager.toolsList()
                            WideWindowToolsList(toolsList)
                        } else {
                            // Only the tab-change callback is remembered, keyed by navigator. The
                            // other view models are asked for again from their managers on every
                            // pass.
                            WidgetMain(
                                mainTabsViewModel = ui.toolboxAppViewManager.mainTabsViewModel(remember(navigator) { { tab -> navigator.changeTab(tab) } }),
                                toolList = ui.toolViewManager.toolsList(),
                                projectsViewModel = ui.projectViewManager.localProjectList(),
                                providerSelectorViewModel = ui.providerViewManager.providerSelector(coroutineScope),
                                selfUpdateViewModel = ui.toolboxAppViewManager.selfUpdateViewModel(),
                                toolboxVersionUpdaterViewModel = ui.toolboxAppViewManager.toolboxVersionUpdateDialog(),
                                spaceLicenseLimitViewModel = ui.toolboxAppViewManager.enterpriseLicenseLimitDialog()
                            )
                        }
                    }

                    is Screen.Settings -> {
                        // Whenever this branch composes and the screen carries a field to
                        // highlight, that field is requested from the highlight controller again.
                        // A null field requests nothing.
                        localCurrentScreen.initialHighlightedField?.let {
                            highlightController.request(it)
                        }
                        // The remember has no keys, so the view model is created once and kept
                        // while the Settings branch stays composed. Moving to a different Settings
                        // screen value keeps the same view model.
                        val settingsViewModel = remember {
                            ui.toolboxAppViewManager.settingsViewModel(
                                coroutineScope = coroutineScope
                            )
                        }

                        // The settings view and the widget branch ask for the self-update view
                        // model in the same way, but only here is it remembered across
                        // recompositions.
                        val selfUpdateViewModel = remember {
                            ui.toolboxAppViewManager.selfUpdateViewModel()
                        }
                        // The selected tab comes from the screen as an observable value, so a tab
                        // change can reach the settings view without a new Screen instance.
                        Settings(
                            viewModel = settingsViewModel,
                            selfUpdateViewModel = selfUpdateViewModel,
                            observableSelectedTab = localCurrentScreen.observableSelectedTab,
                            navigateBackOnLogin = localCurrentScreen.navigateBackOnLogin
                        )
                    }

                    is Screen.TestWhatsNew -> {
                        // Takes no arguments. Everything it shows is chosen inside that
                        // composable.
                        TestWhatsNew()
                    }

                    is Screen.RhizomeBacked -> {
                        // The renderer helper comes from a composition local, so this branch
                        // relies on an ancestor providing LocalEntityRendererHelper.
                        val helper = LocalEntityRendererHelper.current
                        // Looks up a renderer by the screen's id. An id with no renderer gives
                        // null.
                        val rendered = helper.getOrNull(localCurrentScreen.id)
                        if (rendered == null) {
                            // With nothing to render for this id, the screen is popped and this
                            // body draws nothing.
                            navigator.back()
                        } else {
                            rendered.render()
                        }
                    }

                    is Screen.ThirdParty -> {
                        // A new ThirdPartyLibrariesViewModel wrapping ui.urlHandler is constructed
                        // on each recomposition of this branch.
                        ThirdParty(ThirdPartyLibrariesViewModel(ui.urlHandler))
                    }

                    is Screen.InstalledToolMeta -> {
                        // Passes a model factory and a fallback for this screen. The call's
                        // nullable result is collected as Compose state. Loading shows a view
                        // titled with the tool name, Error pops the screen, and Success draws the
                        // model with this screen's environment id provided. A null result or a
                        // null collected value also pops the screen through the trailing elvis.
                        ui.withEnvironmentManagerOrElse(
                            screen = localCurrentScreen,
                            render1 = InstalledToolModelFactory(localCurrentScreen, coroutineScope),
                            fallback = InstalledToolFallback(ui, localCurrentScreen)
                        )
                            ?.collectAsState()
                            ?.value?.let { screen ->

                                when (screen) {
                                    is EnvironmentViewManager.ModelState.Loading -> {
                                        // notr marks the tool name as text that is shown as it is,
                                        // not looked up for translation.
                                        LoadingContentsView(
                                            title = localCurrentScreen.data.toolName.notr()
                                        )
                                    }

                                    is EnvironmentViewManager.ModelState.Error -> {
                                        // An error state is never shown here. The user is sent
                                        // back to the previous screen.
                                        navigator.back()
                                    }

                                    is EnvironmentViewManager.ModelState.Success -> {
                                        // Views under this provider read LocalRemoteEnvironmentId
                                        // to know which development environment the tool belongs
                                        // to.
                                        CompositionLocalProvider(
                                            LocalRemoteEnvironmentId provides localCurrentScreen.devEnvironmentId
                                        ) {
                                            // Draws the successful state inside the provided
                                            // environment id.
                                            RemoteEnvironmentFakeLocals(screen.state)
                                        }
                                    }
                                }
                            }
                            ?: navigator.back()
                    }

                    is Screen.NewAvailableTool -> {
                        // Follows the same Loading, Error and Success mapping as the
                        // installed-tool branch, with factory and fallback objects built for a
                        // tool that is available but not installed.
                        ui.withEnvironmentManagerOrElse(
                            screen = localCurrentScreen,
                            render1 = NewAvailableToolModelFactory(localCurrentScreen, coroutineScope),
                            fallback = NewAvailableToolFallback(localCurrentScreen, ui)
                        )
                            ?.collectAsState()
                            ?.value?.let { model ->
                                when (model) {
                                    is EnvironmentViewManager.ModelState.Loading -> {
                                        // Uses the screen's tool name as the loading title.
                                        LoadingContentsView(
                                            title = localCurrentScreen.toolName.notr()
                                        )
                                    }

                                    is EnvironmentViewManager.ModelState.Error -> {
                                        // An error state sends the user back to the previous
                                        // screen.
                                        navigator.back()
                                    }
                                    is EnvironmentViewManager.ModelState.Success<*> -> {
                                        // The cast accepts null or an AvailableToolMetaViewModel.
                                        // For null the screen is popped, and the bare return
                                        // leaves invoke itself because let and run are inline. In
                                        // that case the footer is not composed on this pass.
                                        val viewModel = (model.state as AvailableToolMetaViewModel?) ?: run {
                                            navigator.back()
                                            return
                                        }

                                        // Supplies the environment id before drawing the
                                        // available-tool view model.
                                        CompositionLocalProvider(LocalRemoteEnvironmentId provides localCurrentScreen.devEnvironmentId) {
                                            RemoteEnvironmentFakeLocals(viewModel = viewModel)
                                        }
                                    }
                                }
                            }
                            ?: navigator.back()
                    }

                    is Screen.NewToolVersions -> {
                        // Same mapping again, for the versions list of a tool.
                        ui.withEnvironmentManagerOrElse(
                            screen = localCurrentScreen,
                            render1 = NewToolVersionsModelFactory(localCurrentScreen, coroutineScope),
                            fallback = NewToolVersionsFallback(localCurrentScreen, ui)
                        )
                            ?.collectAsState()
                            ?.value?.let { model ->
                                when (model) {
                                    is EnvironmentViewManager.ModelState.Loading -> {
                                        // The loading title is a translated template. For a tool
                                        // name "X", the {{appName}} placeholder is filled to give
                                        // "X Versions".
                                        LoadingContentsView(
                                            title = "{{appName}} Versions".trl(
                                                "appName" to localCurrentScreen.toolName
                                            )
                                        )
                                    }

                                    is EnvironmentViewManager.ModelState.Error -> {
                                        // An error state sends the user back to the previous
                                        // screen.
                                        navigator.back()
                                    }
                                    is EnvironmentViewManager.ModelState.Success<*> -> {
                                        // As in the available-tool branch, a null state pops the
                                        // screen and returns from invoke before the footer.
                                        val viewModel = (model.state as ToolVersionsViewModel?) ?: run {
                                            navigator.back()
                                            return
                                        }

                                        // Supplies the environment id before drawing the versions
                                        // view model.
                                        CompositionLocalProvider(LocalRemoteEnvironmentId provides localCurrentScreen.devEnvironmentId) {
                                            RemoteEnvironmentFakeLocals(viewModel = viewModel)
                                        }
                                    }
                                }
                            }
                            ?: navigator.back()
                    }

                    is Screen.EndUserAgreement -> {
                        // The agreement view model is fetched on each recomposition, but the
                        // completion callback is remembered per navigator and ui pair.
                        EndUserAgreement(
                            endUserAgreementViewModel = ui.toolboxAppViewManager.endUserAgreement(),
                            onComplete = remember(navigator, ui) {
                                {
                                    // Reset to the normal modal state, then open the screen for the current global state
                                    navigator.navigate(ui.screenManager.toScreen(modalState = UIModalState.Normal), true)
                                    // ui.uiGlobalStateManager.state.value is read when the
                                    // agreement completes, not when this branch composes, so the
                                    // second navigation uses the global state as it stands at that
                                    // moment.
                                    navigator.navigate(ui.screenManager.toScreen(modalState = ui.uiGlobalStateManager.state.value), true)
                                }
                            }
                        )
                    }

                    is Screen.KitchenSink -> CompositionLocalProvider(LocalSnackbarManager provides ui.snackbarManager) {
                        // Composed inside a provider that makes ui.snackbarManager available as
                        // LocalSnackbarManager.
                        KitchenSink()
                    }

                    is Screen.Recents -> {
                        // The recent-projects view model gets ui.coroutineScope, while the
                        // provider selector gets the composition-bound scope on
                        // Dispatchers.Default.
                        Recents(
                            recentProjectsViewModel = ui.projectViewManager.recentProjects(ui.coroutineScope),
                            selfUpdateViewModel = ui.toolboxAppViewManager.selfUpdateViewModel(),
                            providerSelectorViewModel = ui.providerViewManager.providerSelector(coroutineScope)
                        )
                    }

                    is Screen.ServiceOverview -> {
                        // Service generators come from a composition local, not from ui.
                        val serviceManager = LocalServiceManager.current
                        // Takes the first generator whose id equals the screen's serviceId and
                        // shows its overview. When none matches, the screen is popped.
                        serviceManager.serviceGenerators.find { service -> service.id == localCurrentScreen.serviceId }?.let { generator ->
                            ServiceOverview(generator.id)
                        } ?: navigator.back()
                    }

                    is Screen.WhatsNewInInstalledTool -> {
                        // Same mapping for release notes of an installed tool, titled with the
                        // tool name while loading.
                        ui.withEnvironmentManagerOrElse(
                            screen = localCurrentScreen,
                            render1 = WhatsNewInstalledModelFactory(localCurrentScreen, coroutineScope),
                            fallback = WhatsNewInstalledFallback(ui, localCurrentScreen)
                        )
                            ?.collectAsState()
                            ?.value?.let { model ->
                                when (model) {
                                    is EnvironmentViewManager.ModelState.Loading -> {
                                        // For a tool name "X", the loading title template gives
                                        // "What's New in X".
                                        LoadingContentsView(
                                            title = "What's New in {{appName}}".trl(
                                                "appName" to localCurrentScreen.toolName
                                            )
                                        )
                                    }

                                    is EnvironmentViewManager.ModelState.Error -> {
                                        // An error state sends the user back to the previous
                                        // screen.
                                        navigator.back()
                                    }

                                    is EnvironmentViewManager.ModelState.Success<*> -> {
                                        // Unlike the branches above, this cast is to a non-null
                                        // type, so no early return exists in this branch.
                                        val viewModel = (model.state as WhatsNewInInstalledToolViewModel)

                                        // Supplies the environment id before drawing the release
                                        // notes.
                                        CompositionLocalProvider(LocalRemoteEnvironmentId provides localCurrentScreen.devEnvironmentId) {
                                            RemoteEnvironmentFakeLocals(viewModel = viewModel)
                                        }
                                    }
                                }
                            } ?: navigator.back()
                    }

                    is Screen.WhatsNewInAvailableTool -> {
                        // Same mapping for release notes of a tool that is not installed. Success
                        // is then checked once more against the view model's own state.
                        ui.withEnvironmentManagerOrElse(
                            screen = localCurrentScreen,
                            render1 = WhatsNewAvailableModelFactory(localCurrentScreen, coroutineScope),
                            fallback = WhatsNewAvailableFallback(ui, localCurrentScreen)
                        )
                            ?.collectAsState()
                            ?.value?.let { model ->
                                when (model) {
                                    is EnvironmentViewManager.ModelState.Loading -> {
                                        // Shares the "What's New in {{appName}}" loading title
                                        // with the installed-tool branch.
                                        LoadingContentsView(
                                            title = "What's New in {{appName}}".trl(
                                                "appName" to localCurrentScreen.toolName
                                            )
                                        )
                                    }

                                    is EnvironmentViewManager.ModelState.Error -> {
                                        // An error state sends the user back to the previous
                                        // screen.
                                        navigator.back()
                                    }

                                    is EnvironmentViewManager.ModelState.Success<*> -> {
                                        // The view model publishes its own state, which is
                                        // collected here as well as the outer model state.
                                        val viewModel = (model.state as WhatsNewInAvailableToolViewModel)
                                        // Delegating with `by` subscribes this branch to the view
                                        // model's state, so any change recomposes the check below.
                                        val viewState by viewModel.state.collectAsState()

                                        // The view is drawn only once the state exists and carries
                                        // release notes. A null state or null notes pops the
                                        // screen.
                                        if (viewState?.whatsNew != null) {
                                            CompositionLocalProvider(LocalRemoteEnvironmentId provides localCurrentScreen.devEnvironmentId) {
                                                RemoteEnvironmentFakeLocals(viewModel = viewModel)
                                            }
                                        } else {
                                            navigator.back()
                                        }
                                    }
                                }
                            } ?: navigator.back()
                    }

                    is Screen.WhatsNewInApp -> WhatsNewInLatestApp(ui.toolboxAppViewManager.selfUpdateViewModel())

                    is Screen.WhatsNewInCurrentApp -> {
                        // Current-app release notes are carried by the screen itself. With none
                        // present, nothing is drawn and the screen is popped.
                        if (localCurrentScreen.whatsNew == null) {
                            navigator.back()
                        } else {
                            WhatsNewInCurrentApp(localCurrentScreen.nameAndVersion, localCurrentScreen.whatsNew)
                        }
                    }

                    is Screen.LeftoverIDEDirectories -> {
                        // Same mapping for leftover directories. The factory needs only the scope
                        // and the fallback needs only ui, since this screen carries no tool data.
                        ui.withEnvironmentManagerOrElse(
                            screen = localCurrentScreen,
                            render1 = LeftoverModelFactory(coroutineScope),
                            fallback = LeftoverFallback(ui)
                        )
                            ?.collectAsState()
                            ?.value?.let { model ->
                                when (model) {
                                    is EnvironmentViewManager.ModelState.Loading -> {
                                        // Uses a fixed translated title while loading.
                                        LoadingContentsView(
                                            title = "Leftover Directories".trl()
                                        )
                                    }

                                    is EnvironmentViewManager.ModelState.Error -> {
                                        // An error state sends the user back to the previous
                                        // screen.
                                        navigator.back()
                                    }

                                    is EnvironmentViewManager.ModelState.Success -> {
                                        // The cast is to a nullable type and the value is passed
                                        // on as it is, so the leftover-directories view is given
                                        // null when the success state holds none.
                                        val viewModel = (model.state as LeftoverIDEDirectoriesViewModel?)

                                        LeftoverIDEDirectories(viewModel)
                                    }
                                }
                            } ?: navigator.back()
                    }

                    is Screen.FrontendToolsCleanup -> {
                        // Fetched again on each recomposition of this branch.
                        val viewModel = ui.toolboxAppViewManager.frontendToolsCleanup()

                        FrontendToolCleanup(viewModel)
                    }

                    is Screen.LicenseAgreement -> {
                        // Builds the agreement view model from the screen's agreement text and
                        // tool name on each recomposition.
                        LicenseAgreement(
                            ui.toolViewManager.licenseAgreement(
                                localCurrentScreen.licenseAgreement,
                                localCurrentScreen.toolName
                            )
                        )
                    }

                    is Screen.ProposeInstall -> {
                        // The proposal is built from the screen's tool build and channel id.
                        ProposeInstall(ui.toolViewManager.proposeInstall(localCurrentScreen.toolBuild, localCurrentScreen.channelId))
                    }

                    is Screen.ProposeEnterpriseConfig -> {
                        // Keyed on the config URL, the post-join connection value and the scope,
                        // so a screen with a different URL or connection value gets a new join
                        // view model, while recompositions with the same values reuse one.
                        val viewModel = remember(localCurrentScreen.configUrl, localCurrentScreen.cwmConnectionAfterJoin, coroutineScope) {
                            ui.toolboxAppViewManager.joinEnterprise(
                                localCurrentScreen.configUrl,
                                localCurrentScreen.cwmConnectionAfterJoin,
                                coroutineScope,
                            )
                        }

                        JoinEnterpriseScreen(viewModel)
                    }

                    is Screen.ModalAction -> {
                        ModalAction(localCurrentScreen.message)
                    }

                    is Screen.Onboarding -> {
                        // The onboarding view model is asked for on each recomposition, but its
                        // reopen callback is remembered per navigator and ui.
                        val viewModel = ui.toolboxAppViewManager.onboarding(
                            coroutineScope,
                            isEnterpriseBlockedScreen = localCurrentScreen.isEnterpriseBlockedScreen,
                            reopenLastMainScreen = remember(navigator, ui) { {
                                // Like the end-user agreement callback, it resets to the normal
                                // modal state first and then navigates to the screen for the
                                // global state read at call time.
                                navigator.navigate(ui.screenManager.toScreen(modalState = UIModalState.Normal), true)
                                navigator.navigate(ui.screenManager.toScreen(modalState = ui.uiGlobalStateManager.state.value), true)
                            } }
                        )

                        OnboardingScreen(viewModel)
                    }

                    is Screen.GatewayPlugins -> {
                        // The plugins list gets the Dispatchers.Default composition scope.
                        val pluginsListViewModel = ui.pluginViewManager.pluginsList(coroutineScope)
                        GatewayPluginsView(pluginsListViewModel)
                    }

                    is Screen.GatewayAboutPlugin -> {
                        // Looks up the about view model by plugin id.
                        val viewModel = ui.pluginViewManager.aboutPlugin(localCurrentScreen.pluginId)

                        if (viewModel == null) {
                            // An id that gives no view model pops the screen.
                            navigator.back()
                        } else {
                            GatewayAboutPluginView(viewModel)
                        }
                    }

                    is Screen.GatewayProvider -> {
                        // Collecting the plugin version makes this branch recompose when the
                        // provider's plugin version changes.
                        val providerPluginVersion by localCurrentScreen.pluginVersion.collectAsState()

                        // Providers without static data cannot be shown, so the screen is popped.
                        val staticData = ui.providerViewManager.providerStaticData(localCurrentScreen.providerId)
                        if (staticData == null) {
                            navigator.back()
                        } else {
                            // Everything under this key is discarded and rebuilt when the provider
                            // id or plugin version changes. For example, provider "p" at version 3
                            // has the key "p-3", and version 4 gives "p-4", so the remembered
                            // loader below is made anew and loads again.
                            key("${localCurrentScreen.providerId}-$providerPluginVersion") {
                                // The content lambda reads the environments view model only after
                                // loadData has run, and collects it so config and environment list
                                // updates recompose the view.
                                WithLoadingScreen(
                                    content = {
                                        val environmentViewData by ui.providerViewManager.environmentsViewModel(staticData, coroutineScope)
                                            .collectAsState()

                                        GatewayEnvLaunchV2(staticData, environmentViewData.configViewModel, environmentViewData.environmentListViewModel)
                                    },
                                    loadData = remember(ui, localCurrentScreen, coroutineScope) {
                                        // The loader is remembered per ui, screen and scope inside
                                        // the key block, so it survives ordinary recompositions
                                        // but not a version change.
                                        GatewayProviderLoader(ui, localCurrentScreen, coroutineScope)
                                    }
                                )
                            }
                        }
                    }

                    is Screen.GatewayEnvironment -> {
                        // The trailing lambda runs only when an environment manager exists for
                        // this screen. It collects the page state and shows either the tabbed
                        // pages or onboarding content.
                        ui.withEnvironmentManagerOrElse(localCurrentScreen) {
                            // Collected as Compose state, so changes to the page list, the
                            // selected index or hasUiContent recompose this block.
                            val pageViewModels = state.collectAsState()

                            // hasUiContent picks between the tabbed page view and onboarding
                            // content for the environment.
                            if (pageViewModels.value.hasUiContent) {
                                // Changing a tab updates the selected page in the model and
                                // records the index with the navigator for this provider, so the
                                // choice is kept outside this composable.
                                RemoteEnvironmentPage(
                                    screen = localCurrentScreen,
                                    pages = pageViewModels.value.uiPages,
                                    selectedTabIndex = pageViewModels.value.selectedUiPageIndex,
                                    setSelectedTabIndex = { index ->
                                        setSelectedUiPage(index)
                                        navigator.setEnvironmentTabIndex(localCurrentScreen.providerId, index)
                                    },
                                    viewModel = remember(coroutineScope, ui, localCurrentScreen, navigator) {
                                        // Remembered per scope, ui, screen and navigator for the
                                        // page view. The onboarding branch below calls the same
                                        // function on each recomposition without remember.
                                        environmentMetaViewModel(coroutineScope, ui, localCurrentScreen, navigator)
                                    },
                                    actions = sharedActions,
                                )
                            } else {
                                // Shown while the environment has no UI pages. The collected page
                                // state is passed in as the onboarding view model.
                                OnboardingEnvContent(
                                    gatewayEnvironmentV2ViewModel = environmentMetaViewModel(coroutineScope, ui, localCurrentScreen, navigator),
                                    onboardingV2ViewModel = pageViewModels.value
                                )
                            }
                        }
                    }

                    is Screen.GatewayUiPage -> {
                        // Like the provider branch, a missing provider's static data pops the
                        // screen.
                        val staticData = ui.providerViewManager.providerStaticData(localCurrentScreen.providerId)
                        if (staticData == null) {
                            navigator.back()
                        } else {
                            // Renders the provider's entity in a full-height, scrollable,
                            // selectable container after the remembered page loader runs.
                            WithLoadingScreen(
                                content = {
                                    Boxed(Modifier.fillMaxHeight()) {
                                        // Scrolling fills the available height, so long provider
                                        // content scrolls inside the body while the footer stays
                                        // in place.
                                        Scrollable(Modifier.fillMaxHeight()) {
                                            SelectionWrapper {
                                                ProviderContentEntityView(
                                                    EntityView.Entity(
                                                        staticData.entity,
                                                        EntityView.Ref.Codiva
                                                    )
                                                )
                                            }
                                        }
                                    }
                                },
                                loadData = remember(ui, localCurrentScreen, coroutineScope) {
                                    // Remembered per ui, screen and scope, so recompositions reuse
                                    // the loader.
                                    GatewayUiPageLoader(ui, localCurrentScreen, coroutineScope)
                                }
                            )
                        }
                    }

                    is Screen.Welcome -> {
                        // The welcome model is looked up by channel id on each recomposition.
                        val viewModel = ui.welcomeScreenManager.getModel(localCurrentScreen.channelId)

                        Welcome(viewModel)
                    }

                    is Screen.GatewayErrorMoreInfo -> {
                        val staticData = ui.providerViewManager.providerStaticData(localCurrentScreen.providerId)

                        // The provider's display name comes from its static data, so without that
                        // data the screen is popped.
                        if (staticData == null) {
                            navigator.back()
                        } else {
                            // Colours, the error state and the restart action all come from the
                            // screen. Only the provider name is looked up.
                            GatewayErrorMoreInfoView(
                                providerName = staticData.name,
                                backgroundColors = localCurrentScreen.backgroundColors,
                                triStateLoadingErrorAction = localCurrentScreen.error,
                                restartAction = localCurrentScreen.restartAction
                            )
                        }
                    }

                    is Screen.PatronusBuild -> {
                        // Renderers are fetched by a fixed string key from the helper in the
                        // composition local, and the whole screen is passed in.
                        val helper = LocalEntityRendererHelper.current
                        val renderer = helper["patronus-build"]
                        renderer.render(localCurrentScreen)
                    }

                    is Screen.McpServerDetails -> {
                        val helper = LocalEntityRendererHelper.current
                        // Fetched by its own fixed key. Only the screen's eid is passed to the
                        // renderer.
                        val renderer = helper["mcp-server-details"]
                        renderer.render(localCurrentScreen.eid)
                    }

                    is Screen.Subscription -> {
                        // Looks up the subscription view model by id. An id with no model pops the
                        // screen.
                        val viewModel = ui.toolViewManager.getAvailableSubscriptionViewModel(localCurrentScreen.subscriptionId)

                        if (viewModel == null) {
                            navigator.back()
                        } else {
                            Subscription(viewModel)
                        }
                    }
                }
            }

            // Drawn under the weighted body whenever invoke reaches this point, with one unit of
            // padding on the start, end and bottom.
            MainFooter(
                footerViewModel = ui.toolViewManager.mainFooter(),
                modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
            )
        }
    }

}
