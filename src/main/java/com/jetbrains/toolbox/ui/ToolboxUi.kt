/*
 * Draws the Toolbox user interface for the tray widget and for the full window, and routes each
 * navigation screen to its view. Both entry points wrap the shared MainContent, which installs the
 * dialog host and history navigation, navigates to the initial screen and registers keyboard
 * shortcuts. MainScreenBody reads the navigator's current screen and renders it above the main
 * footer. Screens tied to a development environment take their model from that environment's view
 * manager when the screen carries an environment id, and otherwise from local view managers
 * wrapped in a Success state. A screen whose data cannot be found navigates back instead of
 * rendering.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup
import com.jetbrains.toolbox.ui.views.GatewayAboutPluginView
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.GatewayPluginsView
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.LoadingContentsView
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.WidgetMain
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
import com.jetbrains.toolbox.ui.views.wide.WideWindowToolsList
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.navigation.NavigateToGateway
import com.jetbrains.toolbox.ui.navigation.NavigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayUiPage
import com.jetbrains.toolbox.ui.views.KitchenSink
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler
import org.jetbrains.crystal.hotkeys.Shortcut
import org.koin.core.context.GlobalContext
import com.jetbrains.toolbox.ui.common.rendererFor
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController

/**
 * Holds the managers that the screens need and turns navigator state into composables. Apart from
 * the derived coroutine scope, every field is a constructor-supplied manager, so per-screen state
 * lives in the composition and the navigator rather than here.
 */
class ToolboxUi(
  internal val applicationsRefresher: ApplicationsRefresher,
  internal val osIntegrationManager: OSIntegrationManager,
  private val urlHandler: UrlHandler,
  private val snackbarManager: SnackbarManagerImpl,
  private val settingsManager: SettingsManager,
  internal val storageManager: StorageManager,
  internal val statisticsManager: StatisticsManager,
  private val uiGlobalStateManager: UIGlobalState,
  internal val environmentManager: DevEnvironmentManager,
  internal val windowManager: WindowManager,
  private val pluginViewManager: PluginViewManager,
  internal val providerViewManager: ProviderViewManager,
  internal val environmentViewManagerFactory: EnvironmentViewManagerFactory,
  internal val toolViewManager: ToolViewManager,
  internal val toolboxAppViewManager: ToolboxAppViewManager,
  internal val projectViewManager: ProjectViewManager,
  internal val screenManager: ScreenManager,
  internal val exitTrigger: ExitTrigger,
  internal val lifecycleTracker: AppLifecycleTracker,
  private val welcomeScreenManager: WelcomeScreenManager,
  private val visibilityManager: EnvironmentVisibilityManager,
  coroutineScope: CoroutineScope,
  internal val appRestartInhibitor: AppRestartInhibitor,
  internal val trayIconManager: TrayIconManager
) {
  // This coroutine scope is used primarily for launching stuff from onClick handlers, `withEnvironmentManagerOrElse`.
  internal val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")

  /**
   * Resolves a model for a remote-environment screen. If the screen has an environment id and the
   * factory returns a manager, block receives both. If the factory returns no manager, a snackbar
   * naming the id is queued and the navigator goes back. If the screen has no id, orElse supplies
   * the local result, or the call yields null when no orElse is given.
   */
  @Composable
  private fun <T> withEnvironmentManagerOrElse(
    screen: Screen.RemoteEnvironmentScreen,
    block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
    orElse: (@Composable () -> T)? = null,
  ): T? {
    return screen.devEnvironmentId?.let { devEnvironmentId ->
      environmentViewManagerFactory.create(devEnvironmentId)?.let { vm ->
        block(devEnvironmentId, vm)
      } ?: run {
        val navigator = LocalNavigator.current
        // Remembered per screen, so the suspend lambda and the snackbar message it builds are
        // created once for this screen, not on every recomposition.
        val notify = remember(screen) {
          suspend {
            snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(screen.devEnvironmentId.toString()))
          }
        }
        LaunchedEffect(screen) {
          // Launched in the class-wide scope instead of the effect's own coroutine, so the
          // snackbar still shows after navigator.back() below removes this screen and cancels the
          // effect.
          coroutineScope.launch {
            notify()
          }
        }
        navigator.back()
        null
      }
    } ?: orElse?.invoke()
  }


  /**
   * Entry point for the tray widget. It supplies a widget highlight controller that survives
   * saved-state restore, and lets ScreenManager choose the first screen from the requested one,
   * which may be null.
   */
  @Composable
  fun TrayWidgetContent(screen: Screen?) {
    CompositionLocalProvider(LocalHighlightController provides rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.Widget) }) {
      // The notification overlay is drawn over the content; the widget passes 3 here, where the
      // full window passes 6.
      NotificationOverlayContainer(NotificationsPlacement.OverContent, 3) {
        MainContent(screenManager.initialScreen(screen))
      }
    }
  }

  /**
   * Entry point for the full window. It turns on wide mode, which MainScreenBody and
   * RegisterActions read, and uses the main-window highlight controller; the given screen is shown
   * first exactly as passed.
   */
  @Composable
  fun FullWindowContent(screen: Screen) {
    CompositionLocalProvider(
      LocalWideMode provides true,
      LocalHighlightController provides rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.MainWindow) }
    ) {
      NotificationOverlayContainer(NotificationsPlacement.OverContent, 6) {
        MainContent(screen)
      }
    }
  }

  /**
   * Shared body of both entry points. The settings flow is mapped to three internal flags inside
   * remember, so only one derived flow is created and collected. Any change to those flags
   * recomposes RegisterActions with the new value.
   */
  @Composable
  private fun MainContent(initialScreen: Screen) {
    val widgetMode = LocalWideMode.current
    val navigator = LocalNavigator.current
    val currentScreenState = navigator.current.collectAsState()
    val partialInternalSettings by remember {
      settingsManager.settings.mapState {
        PartialInternalSettings(it.internal.enabled, it.internal.gateway, it.internal.showAiChat)
      }
    }.collectAsState()
    // The dialog host's callback opens the log files through a settings view model built on the
    // class-wide scope.
    DialogHost {
      toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick()
    }
    // MainContentHistory receives the wide flag, this ToolboxUi and the collected current-screen
    // state.
    withHistoryNavigation {
      MainContentHistory(widgetMode, this, currentScreenState)
    }
    // Navigates only after composition, and again whenever a different initial screen is passed
    // in.
    LaunchedEffect(initialScreen) {
      navigator.navigate(initialScreen)
    }
    RegisterActions(partialInternalSettings)
  }

  /**
   * Registers the app's keyboard shortcuts on the current window's key handler. Each action
   * returns true once it has handled the key. The shortcut set depends on the internal flags, so
   * the KitchenSink and Gateway keys are added only while their settings are on.
   */
  @Composable
  private fun RegisterActions(partialInternalSettings: PartialInternalSettings) {
    val window = localWindowDescriptor.current
    val navigator = LocalNavigator.current
    val keyEventHandler = LocalKeyEventHandler.current
    val widgetMode = LocalWideMode.current

    // Local helper; no call below passes onPreviewEvent, so every shortcut here uses the default
    // false.
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Boolean) {
      keyEventHandler.addShortcut(Shortcut(hotkey, onPreviewEvent, action))
    }

    // The registration lambda is rebuilt whenever the key handler, navigator, wide flag, window,
    // this ToolboxUi or the flags change. For example, turning the gateway flag on produces a new
    // lambda that also adds the Gateway shortcut.
    val registerShortcuts = remember(keyEventHandler, navigator, widgetMode, this, window, partialInternalSettings) {
      suspend {
        // Back on the main screen hides the window; elsewhere the screen's own back handling takes the key.
        addShortcut(NavigateBack) {
          if (navigator.current.value != Screen.Main) false else { window.isVisible = false; true }
        }
        // Opens Settings with its default arguments.
        addShortcut(NavigateToSettings) { navigator.navigate(Screen.Settings()); true }
        // This shortcut and the Gateway one below exist only while their internal flag is set at
        // registration time.
        if (partialInternalSettings.enabled) addShortcut(NavigateToKitchenSink) { navigator.navigate(Screen.KitchenSink); true }
        if (partialInternalSettings.gateway) addShortcut(NavigateToGateway) { navigator.navigate(Screen.GatewayPlugins); true }
        // The refresh runs in the class-wide scope, so the key action returns at once instead of
        // waiting for the applications list.
        addShortcut(CheckForUpdates) {
          coroutineScope.launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
          true
        }
        // Hides the window first, then triggers exit with a reason string.
        addShortcut(QuitApp) { window.isVisible = false; exitTrigger.triggerExit("Quit App shortcut invoked"); true }
      }
    }

    // Keyed on the remembered lambda, so this runs again whenever the lambda is rebuilt.
    LaunchedEffect(registerShortcuts) {
      registerShortcuts()
    }
  }


  /**
   * Draws the current screen above the main footer. Each screen id gets its own saved-state slot,
   * so leaving a screen and returning to it restores its saveable state. Each branch either
   * renders a view, shows a loading page, or navigates back when its data is missing.
   */
  @Composable
  internal fun MainScreenBody() {
    val navigator = LocalNavigator.current
    val saveableStateHolder = rememberSaveableStateHolder()
    // Collected so that any navigation recomposes this body with the new screen.
    val currentScreen = navigator.current.collectAsState().value
    // Null for screens that are not tied to a remote environment.
    val currentDevEnvironmentId by navigator.current.mapState {
      (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId
    }.collectAsState()
    // Called on every recomposition, including with null, so the visibility manager hears which
    // environment, or none, is currently open.
    visibilityManager.notifyEnvironmentOpened(currentDevEnvironmentId)
    saveableStateHolder.SaveableStateProvider(currentScreen.id) {
      // Created inside the per-screen provider, so each screen id gets its own scope, and its jobs
      // are cancelled when that screen's content leaves composition. computationScope moves work
      // off the UI dispatcher onto Dispatchers.Default.
      val uiCoroutineScope = rememberCoroutineScope()
      val computationScope = remember { uiCoroutineScope + Dispatchers.Default }
      Column {
        // Screen content takes all the height the footer leaves.
        Column(Modifier.weight(1f)) {
          when (currentScreen) {
            is Screen.ModalAction -> {
              ModalAction(currentScreen.message)
            }

            is Screen.Onboarding -> {
              OnboardingScreen(
                                 toolboxAppViewManager.onboarding(computationScope, currentScreen.isEnterpriseBlockedScreen) {
                                   // When onboarding finishes, the current entry is replaced
                                   // twice: first by the screen for the Normal modal state, then
                                   // by the screen for the current global state, which is the one
                                   // left showing.
                                   navigator.replace(screenManager.toScreen(UIModalState.Normal))
                                   navigator.replace(screenManager.toScreen(uiGlobalStateManager.state.value))
                                 })
            }

            is Screen.ProposeInstall -> {
              val toolBuild = currentScreen.toolBuild
              ProposeInstall(
                toolViewManager.proposeInstall(toolBuild, null, currentScreen.channelId, computationScope)
              )
            }

            is Screen.TestWhatsNew -> {
              TestWhatsNew()
            }

            is Screen.InstalledToolMeta -> {
              // A remote screen uses its environment's manager and a local screen uses the tool
              // view manager. The resulting state flow is collected, so a Loading page turns into
              // the view once the model arrives. An Error, or no flow at all, sends the navigator
              // back.
              withEnvironmentManagerOrElse(
                currentScreen, installedToolModel(currentScreen, computationScope), installedToolModelOrElse(currentScreen)
              )?.collectAsState()?.value?.let {
                when (it) {
                  is EnvironmentViewManager.ModelState.Error -> {
                    navigator.back()
                  }

                  is EnvironmentViewManager.ModelState.Loading -> {
                    LoadingContentsView(currentScreen.data.toolName.notr())
                  }

                  is EnvironmentViewManager.ModelState.Success<*> -> {
                    (it.state as InstalledToolMetaViewModel).let { vm ->
                      CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                        installedToolMetaContent(vm)
                      }
                    }
                  }
                }
              } ?: navigator.back()
            }

            is Screen.NewAvailableTool -> {
              // Same flow as the installed-tool branch, except that a Success state may hold a
              // null view model, which is handled below.
              withEnvironmentManagerOrElse(
                currentScreen, newAvailableToolModel(currentScreen, computationScope), newAvailableToolModelOrElse(currentScreen)
              )?.collectAsState()?.value?.let {
                when (it) {
                  is EnvironmentViewManager.ModelState.Error -> {
                    navigator.back()
                  }

                  is EnvironmentViewManager.ModelState.Loading -> {
                    LoadingContentsView(currentScreen.toolName.notr())
                  }

                  is EnvironmentViewManager.ModelState.Success<*> -> {
                    (it.state as AvailableToolMetaViewModel?)?.let { vm ->
                      CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                        newAvailableToolContent(vm, currentScreen)
                      }
                    } ?: run {
                      // No view model: go back and skip the rest of this screen, footer included.
                      navigator.back()
                      return@SaveableStateProvider
                    }
                  }
                }
              } ?: navigator.back()
            }

            is Screen.NewToolVersions -> {
              // Same pattern for the list of versions; while loading, the title is a translated
              // template with the tool name filled in.
              withEnvironmentManagerOrElse(
                currentScreen, newToolVersionsModel(currentScreen, computationScope), newToolVersionsModelOrElse(currentScreen)
              )?.collectAsState()?.value?.let {
                when (it) {
                  is EnvironmentViewManager.ModelState.Error -> {
                    navigator.back()
                  }

                  is EnvironmentViewManager.ModelState.Loading -> {
                    LoadingContentsView(trl("{{appName}} Versions", "appName" to currentScreen.toolName))
                  }

                  is EnvironmentViewManager.ModelState.Success<*> -> {
                    (it.state as ToolVersionsViewModel?)?.let { vm ->
                      CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                        newToolVersionsContent(vm)
                      }
                    } ?: run {
                      // No view model: go back and skip the rest of this screen, footer included.
                      navigator.back()
                      return@SaveableStateProvider
                    }
                  }
                }
              } ?: navigator.back()
            }

            is Screen.Subscription -> {
              val id = currentScreen.subscriptionId
              // Looked up only in the tool view manager; an unknown id goes back.
              toolViewManager.getAvailableSubscriptionViewModel(id)?.let { vm ->
                Subscription(vm)
              } ?: run {
                navigator.back()
              }
            }

            is Screen.WhatsNewInCurrentApp -> {
              // Without release notes, going back is deferred to an effect that runs once after
              // this composition instead of during it.
              if (currentScreen.whatsNew != null ) {
                WhatsNewInCurrentApp(currentScreen.nameAndVersion, currentScreen.whatsNew)
              }
              else {
                LaunchedEffect(Unit) {
                  navigator.back()
                }
              }
            }

            is Screen.WhatsNewInApp -> {
              WhatsNewInLatestApp(toolboxAppViewManager.selfUpdateViewModel())
            }

            is Screen.WhatsNewInInstalledTool -> {
              // Same pattern as the installed-tool branch, for the release notes of an installed
              // tool.
              withEnvironmentManagerOrElse(
                currentScreen, whatsNewInstalledModel(currentScreen, computationScope), whatsNewInstalledModelOrElse(currentScreen)
              )?.collectAsState()?.value?.let {
                when (it) {
                  is EnvironmentViewManager.ModelState.Error -> {
                    navigator.back()
                  }

                  is EnvironmentViewManager.ModelState.Loading -> {
                    LoadingContentsView(trl("What's New in {{appName}}", "appName" to currentScreen.toolName))
                  }

                  is EnvironmentViewManager.ModelState.Success<*> -> {
                    (it.state as WhatsNewInInstalledToolViewModel).let { vm ->
                      CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                        whatsNewInstalledContent(vm)
                      }
                    }
                  }
                }
              } ?: navigator.back()
            }

            is Screen.WhatsNewInAvailableTool -> {
              // For an available tool the model alone is not enough: the view is drawn only once
              // the model's state holds release notes.
              withEnvironmentManagerOrElse(
                currentScreen, whatsNewAvailableModel(currentScreen, computationScope), whatsNewAvailableModelOrElse(currentScreen)
              )?.collectAsState()?.value?.let {
                when (it) {
                  is EnvironmentViewManager.ModelState.Error -> {
                    navigator.back()
                  }

                  is EnvironmentViewManager.ModelState.Loading -> {
                    LoadingContentsView(trl("What's New in {{appName}}", "appName" to currentScreen.toolName))
                  }

                  is EnvironmentViewManager.ModelState.Success<*> -> {
                    (it.state as WhatsNewInAvailableToolViewModel).let { vm ->
                      val state = vm.state.collectAsState().value
                      // A null state or null notes leads back once, through a one-time effect,
                      // instead of showing an empty page.
                      if (state?.whatsNew != null) {
                        CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                          whatsNewAvailableContent(vm)
                        }
                      } else {
                        LaunchedEffect(Unit) {
                          navigator.back()
                        }
                      }
                    }
                  }
                }
              } ?: navigator.back()
            }

            is Screen.PatronusBuild -> {
              // The renderer is fetched by its fixed key and receives the whole screen.
              val render = LocalEntityRendererHelper.current.get("patronus-build")
              render.render(currentScreen)
            }

            is Screen.LicenseAgreement -> LicenseAgreement(toolViewManager.licenseAgreement(currentScreen.licenseAgreement, currentScreen.toolName))
            is Screen.GatewayEnvironment -> withEnvironmentManagerOrElse(
              currentScreen, { id, manager ->
                EnvironmentView(currentScreen.providerId, id, manager, navigator::back)
              }
            )

            is Screen.GatewayProvider -> {
              // Collected so that a new plugin version recomposes this branch.
              val version by currentScreen.pluginVersion.collectAsState()
              val directory = providerViewManager.providerStaticData(currentScreen.providerId)
              // Without static data for the provider there is nothing to draw, so the screen goes
              // back.
              if (directory == null) {
                navigator.back()
              }
              else {
                // Keyed on provider id and plugin version. For example, id p with version 2 gives
                // the key p-2; when the version becomes 3 the key changes, and the loading page
                // and loader start afresh.
                key(currentScreen.providerId.toString() + "-" + version.toString()) {
                  val content = providerContent(directory, computationScope)
                  // WithLoadingScreen receives the loading page first and, second, the loader that
                  // builds the provider page.
                  WithLoadingScreen(content) {
                    gatewayProviderContent(this@ToolboxUi, currentScreen, computationScope)
                  }
                }
              }
            }

            is Screen.GatewayUiPage -> {
              // Same loading pattern for a provider's UI page, with uiPageLoader as the loader; a
              // provider without static data goes back.
              providerViewManager.providerStaticData(currentScreen.providerId)?.let { directory ->
                val content = gatewayUiPageContent(directory)
                WithLoadingScreen(content) {
                  uiPageLoader(currentScreen, computationScope)
                }
              } ?: run {
                navigator.back()
              }
            }

            is Screen.KitchenSink -> {
              // The kitchen sink receives the snackbar manager through the composition local.
              CompositionLocalProvider(LocalSnackbarManager provides snackbarManager) {
                kitchenSinkContent()
              }
            }

            is Screen.Main -> {
              // The wide window shows only the tools list. The widget shows the tabbed main view,
              // where selecting a tab goes through the navigator.
              if (LocalWideMode.current) {
                WideWindowToolsList(toolViewManager.toolsList())
              }
              else {
                WidgetMain(
                  toolboxAppViewManager.mainTabsViewModel(onTabSelected = { t ->
                    navigator.changeTab(t)
                  }),
                  toolViewManager.toolsList(),
                  projectViewManager.localProjectList(),
                  providerViewManager.providerSelector(computationScope),
                  toolboxAppViewManager.selfUpdateViewModel(),
                  toolboxAppViewManager.toolboxVersionUpdateDialog(),
                  toolboxAppViewManager.enterpriseLicenseLimitDialog()                )
              }
            }

            is Screen.Recents -> {
              // The recent-projects list is built on the class-wide scope rather than the
              // per-screen computationScope, so its work is not cancelled when this screen leaves.
              Recents(
                projectViewManager.recentProjects(coroutineScope),
                toolboxAppViewManager.selfUpdateViewModel(),
                applicationsRefresher,
                providerViewManager.providerSelector(computationScope),
              )
            }

            is Screen.Settings -> {
              // Remembered without keys, so both view models are built once for this screen's slot
              // and kept across recompositions.
              val vm = remember { toolboxAppViewManager.settingsViewModel(computationScope) }
              val selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() }
              Settings(
                vm,
                selfUpdateViewModel,
                currentScreen.observableSelectedTab,
                currentScreen.observableHighlightedField,
                currentScreen.navigateBackOnLogin
              )
            }

            is Screen.Welcome -> {
              Welcome(welcomeScreenManager.getModel(currentScreen.channelId))
            }

            is Screen.FrontendToolsCleanup -> {
              FrontendToolCleanup(toolboxAppViewManager.frontendToolsCleanup())
            }

            is Screen.LeftoverIDEDirectories -> {
              // Leftover directories follow the same pattern, but the local fallback comes from
              // the app view manager, not the tool view manager.
              withEnvironmentManagerOrElse(
                currentScreen, leftoverModel(computationScope), leftoverModelOrElse()
              )?.collectAsState()?.value?.let {
                when (it) {
                  is EnvironmentViewManager.ModelState.Error -> {
                    navigator.back()
                  }

                  is EnvironmentViewManager.ModelState.Loading -> {
                    LoadingContentsView(trl("Leftover Directories"))
                  }

                  is EnvironmentViewManager.ModelState.Success<*> -> {
                    val vm = it.state as LeftoverIDEDirectoriesViewModel
                    LeftoverIDEDirectories(vm)
                  }
                }
              } ?: navigator.back()
            }

            is Screen.GatewayPlugins -> {
              GatewayPluginsView(pluginViewManager.pluginsList(computationScope))
            }

            is Screen.GatewayAboutPlugin -> {
              // An unknown plugin id yields no model, so the screen goes back.
              pluginViewManager.aboutPlugin(currentScreen.pluginId)?.let { model ->
                GatewayAboutPluginView(model)
              } ?: navigator.back()
            }

            is Screen.ServiceOverview -> {
              val services = LocalServiceManager.current

              // The first generator whose id matches the screen's service id is shown; if none
              // matches, the screen goes back.
              services.serviceGenerators.firstOrNull { it.id == currentScreen.serviceId }?.let { serviceGenerator ->
                ServiceOverview(serviceGenerator.id)
              } ?: run {
                navigator.back()
              }
            }

            is Screen.UnhandledError -> {
              // The full stack trace is shown as text. Retrying runs in the class-wide scope, so
              // it is not tied to this screen's composition.
              UnhandledError(currentScreen.error.stackTraceToString(), {
                coroutineScope.launch {
                  retryUnhandledError()
                }
              })
            }

            is Screen.GatewayErrorMoreInfo -> {
              // The provider's static data supplies the name shown on the error page; without it
              // the screen goes back.
              val state = providerViewManager.providerStaticData(currentScreen.providerId)
              if (state == null) {
                navigator.back()
              }
              else {
                GatewayErrorMoreInfoView(state.name, currentScreen.backgroundColors, currentScreen.error, currentScreen.restartAction)
              }
            }

            is Screen.EndUserAgreement -> {
              // Accepting the agreement replaces the current entry the same way onboarding does,
              // ending on the screen for the current global state.
              EndUserAgreement(toolboxAppViewManager.endUserAgreement()) {
                navigator.replace(screenManager.toScreen(UIModalState.Normal))
                navigator.replace(screenManager.toScreen(uiGlobalStateManager.state.value))
              }
            }

            is Screen.ThirdParty -> {
              ThirdParty(ThirdPartyLibrariesViewModel(urlHandler))
            }

            is Screen.ProposeEnterpriseConfig -> {
              // Rebuilt only when the config URL, the post-join connection flag or the scope
              // changes.
              val vm = remember(currentScreen.configUrl, currentScreen.cwmConnectionAfterJoin, computationScope) {
                toolboxAppViewManager.joinEnterprise(currentScreen.configUrl, currentScreen.cwmConnectionAfterJoin, computationScope)
              }
              JoinEnterpriseScreen(vm)
            }

            is Screen.RhizomeBacked -> {
              // Renders the entity registered under the screen's id; when no renderer is
              // registered there, the navigator goes back.
              LocalEntityRendererHelper.current.getOrNull(currentScreen.id)?.render() ?: navigator.back()
            }

            is Screen.McpServerDetails -> {
              // Fetched by its fixed key and given the screen's eid rather than the whole screen.
              val mcpServerDetailsRenderer = LocalEntityRendererHelper.current.get("mcp-server-details")
              mcpServerDetailsRenderer.render(currentScreen.eid)
            }

            // Screens declared by features (Screen is abstract) are drawn by the renderer registered under their class name.
            else -> GlobalContext.get().rendererFor(currentScreen::class).render(currentScreen)
          }
        }
        // Drawn under every screen body, except when a branch returns early from the provider.
        MainFooter(toolViewManager.mainFooter(), modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit))
      }
    }
  }

  /**
   * Remote model for the installed-tool screen. The environment id argument is ignored, and
   * remember makes the manager call once for this screen's slot rather than on every
   * recomposition.
   */
  private fun installedToolModel(screen: Screen.InstalledToolMeta, scope: CoroutineScope): @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> =
    { _, manager -> remember { manager.getInstalledToolsMetaView(screen.data, scope) } }

  // The local machine's models are looked up at once and are not remembered.
  private fun installedToolModelOrElse(screen: Screen.InstalledToolMeta): @Composable () -> StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> =
    { SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolViewManager.installedToolMeta(screen.data.channelId))) }

  /**
   * Remote model for an available tool, looked up by tool id and name on the screen's scope.
   */
  private fun newAvailableToolModel(screen: Screen.NewAvailableTool, scope: CoroutineScope): @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> =
    { _, manager -> remember { manager.getAvailableToolMetaView(screen.toolId, screen.toolName, scope) } }

  /**
   * Local fallback that wraps the tool view manager's model in a Success state, so the local path
   * starts out successful.
   */
  private fun newAvailableToolModelOrElse(screen: Screen.NewAvailableTool): @Composable () -> StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> =
    { SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolViewManager.availableToolMeta(screen.toolId, screen.toolName))) }

  /**
   * Remote version list, looked up by tool id and name on the screen's scope.
   */
  private fun newToolVersionsModel(screen: Screen.NewToolVersions, scope: CoroutineScope): @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> =
    { _, manager -> remember { manager.getAvailableVersionView(screen.toolId, screen.toolName, scope) } }

  /**
   * Local version list from the tool view manager, wrapped in Success.
   */
  private fun newToolVersionsModelOrElse(screen: Screen.NewToolVersions): @Composable () -> StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> =
    { SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolViewManager.getToolVersionsViewModel(screen.toolId, screen.toolName))) }

  /**
   * Remote release notes for an installed tool; the displayForUpdate flag is passed through to the
   * manager.
   */
  private fun whatsNewInstalledModel(screen: Screen.WhatsNewInInstalledTool, scope: CoroutineScope): @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> =
    { _, manager -> remember { manager.getWhatsNewInInstalledToolViewModel(screen.channelId, screen.displayForUpdate, scope) } }

  /**
   * Local release notes for an installed tool, looked up by channel id and the same flag.
   */
  private fun whatsNewInstalledModelOrElse(screen: Screen.WhatsNewInInstalledTool): @Composable () -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> =
    { SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolViewManager.getWhatsNewInInstalledToolViewModel(screen.channelId, screen.displayForUpdate))) }

  /**
   * The remote lookup takes the tool name in addition to the distribution id, unlike the local
   * lookup below.
   */
  private fun whatsNewAvailableModel(screen: Screen.WhatsNewInAvailableTool, scope: CoroutineScope): @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> =
    { _, manager -> remember { manager.getWhatsNewInAvailableToolViewModel(screen.distributionId, screen.toolName, scope) } }

  /**
   * The local lookup uses only the distribution id.
   */
  private fun whatsNewAvailableModelOrElse(screen: Screen.WhatsNewInAvailableTool): @Composable () -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> =
    { SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolViewManager.getWhatsNewInAvailableToolViewModel(screen.distributionId))) }

  /**
   * The remote leftover-directories model needs only the scope.
   */
  private fun leftoverModel(scope: CoroutineScope): @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> =
    { _, manager -> remember { manager.getLeftoverIDEDirectoriesModel(scope) } }

  /**
   * Local fallback from the app view manager, wrapped in Success.
   */
  private fun leftoverModelOrElse(): @Composable () -> StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> =
    { SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolboxAppViewManager.leftoverIDEDirectories())) }

  /**
   * These thin wrappers keep the branches above short; each draws the view for its model.
   */
  @Composable
  private fun installedToolMetaContent(vm: InstalledToolMetaViewModel) = InstalledToolMeta(vm)

  @Composable
  private fun newAvailableToolContent(vm: AvailableToolMetaViewModel, screen: Screen.NewAvailableTool) = Overview(vm, screen.observableSelectedTab)

  @Composable
  private fun newToolVersionsContent(vm: ToolVersionsViewModel) = OtherVersions(vm)

  @Composable
  private fun whatsNewInstalledContent(vm: WhatsNewInInstalledToolViewModel) = WhatsNew(vm)

  /**
   * Fully qualified because the imported WhatsNew is the installed-tool view; this one is the
   * available-tool view.
   */
  @Composable
  private fun whatsNewAvailableContent(vm: WhatsNewInAvailableToolViewModel) = com.jetbrains.toolbox.ui.views.tools.available.WhatsNew(vm)

  /**
   * Passes the tray icon manager along with the tool view manager's kitchen-sink model.
   */
  @Composable
  private fun kitchenSinkContent() = KitchenSink(toolViewManager.kitchenSink(), trayIconManager)

  /** The provider page shown while [gatewayProviderContent] loads. */
  private fun providerContent(data: ProviderStaticData, scope: CoroutineScope): @Composable () -> Unit = {
    GatewayProviderLoadingPage(data.name, toolboxAppViewManager.selfUpdateViewModel(), applicationsRefresher, providerViewManager.providerSelector(scope), data.backgroundColors)
  }

  /**
   * Loading page for a provider UI page, shown while uiPageLoader runs; it needs only the name and
   * the background colors.
   */
  private fun gatewayUiPageContent(data: ProviderStaticData): @Composable () -> Unit = {
    GatewayEnvironmentLoadingPage(data.name, data.backgroundColors)
  }

  /**
   * Suspends until the provider's view model is built, using both the class-wide scope and the
   * per-screen computation scope, then returns a composable that draws the page model with it.
   */
  private suspend fun uiPageLoader(screen: Screen.GatewayUiPage, computationScope: CoroutineScope): @Composable () -> Unit {
    val viewModel = providerViewManager.providerView(screen.providerId, coroutineScope, computationScope = computationScope)
    return { GatewayUiPage(screen.pageModel, viewModel) }
  }

  /** Starts the app again once nothing blocks a restart, and ends this process. */
  private suspend fun retryUnhandledError(): Nothing = appRestartInhibitor.requestRestart {
    // The new instance is started before this process exits. The whole call is typed Nothing, so
    // the retry never returns normally.
    osIntegrationManager.runToolboxApp()
    exitTrigger.exit("Restart after an unhandled error")
  }
}
