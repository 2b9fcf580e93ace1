/*
 * Wires the desktop UI layer into dependency injection with Koin: notification workers, window and
 * tray management, navigation screens, keyboard actions, a product-install request handler and
 * telemetry. Definitions marked createdAtStart are built as soon as Koin starts. Everything else
 * is built lazily, the first time something resolves it. Most long-lived components get their own
 * child of the shared coroutine scope from CoroutineScopeHolder. Several definitions are requested
 * by concrete type in one place and by interface in another, and the bind/binds clauses make both
 * requests return the same single instance.
 */
package com.jetbrains.toolbox.ui

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.services.ProductInstallService
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.WindowDiagnostics
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.CtrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.navigation.navigation
import com.jetbrains.toolbox.platform.navigation.navigationModule
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.actionShortcut
import com.jetbrains.toolbox.ui.common.uiCommonModule
import com.jetbrains.toolbox.ui.daemon.DaemonFailureNotificationEntity
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.koin.renderer
import com.jetbrains.toolbox.ui.rhizome.TrayContextMenuItemEntity
import com.jetbrains.toolbox.ui.navigation.DefaultScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.ScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.telemetry.UiStatisticsSubmitterWorker
import com.jetbrains.toolbox.ui.views.viewModule
import com.jetbrains.toolbox.ui.window.AppActivationWorker
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.ShowAboutWorker
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.TrayWidgetPreloader
import com.jetbrains.toolbox.ui.window.WindowDiagnosticsImpl
import com.jetbrains.toolbox.ui.window.WindowManagerImpl
import com.jetbrains.toolbox.ui.window.WindowShowRequestEntity
import com.jetbrains.toolbox.ui.window.WindowStateManager
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val uiModule = module {
  // Pulls the common UI, view and navigation definitions into this module, so loading uiModule
  // alone registers them as well.
  includes(uiCommonModule)
  includes(viewModule)
  includes(navigationModule)

  // notifications
  single<NotificationManagerImpl> {
    // The bind makes this one instance resolvable both as NotificationManagerImpl and as
    // NotificationManager, which is how DaemonFailureNotifierWorker asks for it below.
    NotificationManagerImpl(scope = get<CoroutineScopeHolder>().childScope())
  } bind NotificationManager::class

  single<App>(createdAtStart = true) {
    App()
  }

  single<CommonComposeSetup> {
    // Both listed types resolve to this same CommonComposeSetup instance.
    CommonComposeSetup()
  } binds arrayOf(CommonComposeSetupBase::class, CommonComposeSetup::class)
  single<ComposeWindowsService> {
    ComposeWindowsService(get())
  }

  // The definition is typed Unit, so the lambda's worker value is discarded and nothing can inject
  // it. Only its construction at startup matters. The name qualifier keeps this Unit singleton
  // apart from the EULA one below.
  single<Unit>(named("authNotificationsWorker"), createdAtStart = true) {
    AuthFailureNotificationWorker(
      entityType<AccountsAuthFailureNotificationEntity>(),
      get<NotificationsSources>().authFailureNotifications,
      get<WindowManager>(),
      get<Context>(),
      get<OverlayAlertFactory>(),
      get(),
      get(),
      get<CoroutineScopeHolder>().childScope(),
      get(),
    )
  }

  worker("enterpriseLoginWorker") {
    EnterpriseLoginNotificationWorker(
      entityType<EnterpriseAuthRequestEntityDbo>(),
      get<NotificationsSources>().pendingEnterpriseLoginNotifications,
      get<Context>(),
      get<WindowManager>(),
      get<OverlayAlertFactory>(),
      get<CoroutineScopeHolder>().childScope(),
      get(),
    )
  }

  // Same Unit-typed, eagerly created pattern as the auth worker, told apart by its own name
  // qualifier.
  single<Unit>(named("eulaNotificationsWorker"), createdAtStart = true) {
    EulaNotificationWorker(
      entityType<EulaNotificationEntity>(),
      get<EULANotificationFactory>(),
      get<NotificationsSources>().eulaNotifications,
      get<WindowManager>(),
      get<Context>(),
      get(),
      get<CoroutineScopeHolder>().childScope(),
      get(),
    )
  }

  entity(DaemonFailureNotificationEntity)

  worker("daemonFailureNotifierWorker") {
    DaemonFailureNotifierWorker(
      entityType<DaemonFailureNotificationEntity>(),
      get<CoroutineScopeHolder>().childScope(),
      get(),
      get<Context>(),
      get<NotificationManager>(),
    )
  }

  single(createdAtStart = true) {
    // Passing constructor references rather than instances lets MainWindowManager create new
    // shells whenever it calls them. Those shells are separate from the singletons registered just
    // below.
    MainWindowManager(::MainWindowShellImpl, ::TrayWidgetShellImpl)
  }

  single<TrayWidgetShell> { TrayWidgetShellImpl() }
  single<MainWindowShell> { MainWindowShellImpl() }

  single<ScreenManager> {
    ScreenManagerImpl(
      windowManager = get<WindowManagerImpl>(),
      initialRequest = get(),
    )
  }

  single<NavigationStackStorage> {
    NavigationStackStorageImpl(get())
  }

  single<ScreenSerializer> {
    ScreenSerializerImpl(get(), get())
  }
  single<NavigatorFactory> {
    NavigatorFactoryImpl(get())
  }

  // navigation screens
  navigation("tools", "recents", "jba", "whats-new", "whats-new-in-tool", "plugins", "providers", "environments") {
    MainScreenViewModel(
      sidebarState = get<MainSidebarState>(),
      availableScreenCategoryProvider = get<ScreenCategoryProvider>(),
      localNavigator = it,
      toolsService = get(),
      localToolsService = get(),
      recentProjectsService = get(),
      jbaWorkspaceDetector = get<JbaWorkspaceDetectorStorage>().getDetector(),
      platformService = get<PlatformServices>().platform,
      userInfoService = get(),
      marketplaceInfoProvider = get<MarketplaceManager>(),
      settingsHolder = get(),
      context = get(),
      jsonService = get(),
      notificationManager = get(),
      hitTestProvider = get(),
      windowManager = get<WindowManagerImpl>(),
      screenPersistence = get<ScreenManager>(),
      alertFactory = get<OverlayAlertFactory>(),
      coroutineScope = get<CoroutineScopeHolder>().childScope(),
    )
  }

  // The "settings" id here is the tab that NavigateToSettingsAction opens through its tabId
  // argument.
  navigation("settings") {
    SettingsScreenViewModel(
      it,
      get<MainSidebarState>(),
      get(),
      get(),
      get<PlatformService>().appArchitecture.architecture,
      get(),
      get(),
      get(),
      get(),
      get<AppInfo>().informationalVersion,
      get(),
      get<MainWindowShell>(),
      get<AppEvents>(),
      get<OverlayAlertFactory>(),
      get<CoroutineScopeHolder>().childScope(),
    )
  }


  single<FreezeDetectorNotifier> {
    FreezeDetectorNotifier(get<Context>(), get(), get<CoroutineScopeHolder>().childScope())
  }

  single<FrontendWindowEmbeddedWorker>(createdAtStart = true) { FrontendWindowEmbeddedWorker(get(), get<CoroutineScopeHolder>().childScope()) }

  single<NavigableWindowsPool> { NavigableWindowsPool(get(), get()) }

  single<UiComponents> { NewUiComponentsImpl() }

  // This definition exists only on Windows, so resolving WindowsRendererSwitcher on any other OS
  // fails for lack of a definition.
  if (Os.isWindows()) {
    single(createdAtStart = true) { WindowsRendererSwitcher(get()) }
  }

  single<WindowStateManager> {
    WindowStateManager(get(), get())
  }

  single<AppActivationWorker>(createdAtStart = true) { AppActivationWorker(get(), get<CoroutineScopeHolder>().childScope()) }

  single<ShowAboutWorker>(createdAtStart = true) {
    // The choice is made once, when the singleton is built. If the platform supplies no about
    // dialog (null), the plain worker is used. Otherwise the native-dialog variant receives that
    // service.
    val aboutDialogService = get<PlatformServices>().aboutDialog
    if (aboutDialogService == null) {
      ShowAboutWorker(get(), get<CoroutineScopeHolder>().childScope())
    } else {
      ShowAboutWorkerWithNativeDialog(get(), get(), get(), aboutDialogService, get<CoroutineScopeHolder>().childScope())
    }
  }

  entity(MainSidebarStateEntity)

  // A factory rather than a single, so each injection gets a fresh DefaultScreenCategoryProvider.
  factory {
    DefaultScreenCategoryProvider()
  } bind ScreenCategoryProvider::class

  entity(SidebarItemEntity)

  entity(WindowShowRequestEntity)

  entity(WindowShowOnScreenRequestEntity)

  action(UIActions.checkForUpdates) {
    CheckForUpdatesAction(
      librariesManager = get<LibraryManagerImpl>(),
      networkConfigurationHolder = get(),
      callToActionNotifier = get(),
      updateService = get(),
      userInfoService = get(),
      application = get(),
    )
  }
  // Binds Ctrl-or-Meta together with R to the check-for-updates action registered just above. The
  // other shortcuts below follow the same pairing.
  actionShortcut(UIActions.checkForUpdates, Hotkey(InputKey.ctrlOrMeta, InputKey.R))

  action(UIActions.navigateToKitchenSink) {
    NavigateToKitchenSinkAction(
      applicationScope = get(),
      coroutineScope = get<CoroutineScopeHolder>().childScope(),
      detachedWindowManager = get<DetachedWindowManager>(),
      context = get()
    )
  }
  actionShortcut(UIActions.navigateToKitchenSink, Hotkey(InputKey.ctrlOrMeta, InputKey.K))

  action(UIActions.navigateToSettings) {
    NavigateToSettingsAction(
      applicationScope = get(),
      coroutineScope = get<CoroutineScopeHolder>().childScope(),
      context = get(),
      notificationManager = get(),
      mainScreenFactory = get<NavigableWindowsPool>().mainWindowFactory,
      window = null,
      tabId = "settings",
      show = true,
      mainWindowShell = get<MainWindowShell>(),
      sidebarState = get<MainSidebarState>()
    )
  }
  actionShortcut(UIActions.navigateToSettings, Hotkey(InputKey.ctrlOrMeta, InputKey.Comma))

  action(UIActions.toggleSidebar) {
    ToggleSidebarAction(
      coroutineScope = get<CoroutineScopeHolder>().childScope(),
      sidebarState = get<MainSidebarState>(),
      applicationScope = get(),
      detachedWindowManager = get<DetachedWindowManager>(),
    )
  }

  action(UIActions.widgetOpenFullApp) {
    WidgetOpenFullAppAction(applicationScope = get())
  }

  // The catch logs errors raised while the tray definitions are being registered. The lambdas
  // inside are run later, by Koin, when each definition is resolved.
  try {
    single {
      TrayIconManager(
        get(),
        get(),
        get<CoroutineScopeHolder>().childScope(),
        get(),
        get(),
        get<PlatformServices>().icons,
        get()
      )
    }

    single {
      TrayWidgetPreloader(get())
    }

    // Only TrayWidget is eager. TrayIconManager and TrayWidgetPreloader are built the first time
    // something resolves them.
    single<TrayWidget>(createdAtStart = true) {
      TrayWidget(get(), get<CoroutineScopeHolder>().childScope())
    }

    entity(TrayContextMenuItemEntity)
  } catch (t: Throwable) {
    Logger.error(t, "Failed to initialize the tray widget")
  }


  // The bind lets the workers' get<WindowManager>() and the direct get<WindowManagerImpl>() calls
  // share this one instance.
  single<WindowManagerImpl> {
    WindowManagerImpl(get())
  } bind WindowManager::class
  single<WindowDiagnosticsImpl> {
    WindowDiagnosticsImpl(get())
  } bind WindowDiagnostics::class

  renderer("jba-screen") {
    // The boolean is true only when the route id is exactly CONSISTENT_JBA_LAUNCH followed by
    // ".jba". An empty screenId becomes null through takeIf, so "" is passed as null while "abc"
    // passes through unchanged.
    JbaScreenViewModel(viewModel = JBAScreenViewModel.create(get(), get(), get(), get(), get(), get(), it, get(), get(), get(), get(), get(), get(), get(), get<NavigationModel>(), get(), it.id == "$CONSISTENT_JBA_LAUNCH.jba", it.screenId?.takeIf { s -> s.isNotEmpty() }))
  }

  // Registered under the service's endpoint name and bound as a StationServiceRequestHandler. The
  // getStoredAppMap method reference means the store is queried each time the handler uses it, not
  // once at construction.
  single<ProductInstallServiceHandler>(named(ProductInstallService.endpoint)) {
    ProductInstallServiceHandler(
      maxAppsIdsPerImpl = get<DevPluginOverrides>().maxAppsIdsPerImpl,
      appMapProvider = get<DeepLinksStoreService>()::getStoredAppMap,
      appStarter = get(),
      saveMarketplaceIdsService = get(),
      coroutineScopeHolder = get(),
      appsStorage = get(),
      workspaceHandlePathFactory = get(),
      context = get(),
      applicationScope = get(),
    )
  } bind StationServiceRequestHandler::class

  // Created at startup so UI statistics submission begins without waiting for any screen to
  // request it.
  single<UiStatisticsSubmitterWorker>(createdAtStart = true) {
    UiStatisticsSubmitterWorker(
      unifiedStatisticsStore = get(),
      remoteLoggingService = get(),
      coroutineScopeHolder = get<CoroutineScopeHolder>().childScope(),
    )
  }
}
