/*
 * Builds the Koin module for the desktop UI. It first pulls in the common UI and navigation
 * modules, then registers definitions for notifications, windows, the tray, navigation, actions,
 * renderers, station-service handlers and background workers. Most definitions are lazy singletons
 * whose constructor arguments are resolved by type with get() when they are first requested. Those
 * marked createdAtStart are built when the container starts, so their set-up runs even if nothing
 * asks for them. The private helpers at the end each take the resolving Scope and build the object
 * for one definition.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.UIWindowManagerImpl
import com.jetbrains.toolbox.WindowDiagnostics
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.common.uiCommonModule
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.window.MacMenuBar
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module
import kotlin.coroutines.CoroutineContext
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.ui.actions.checkForUpdatesAction
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponents
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.navigation.DefaultMainWindowNavigationHandler
import com.jetbrains.toolbox.ui.navigation.DefaultScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.ScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.navigation.SettingsNavigationHandler
import com.jetbrains.toolbox.ui.window.AppActivationWorker
import com.jetbrains.toolbox.ui.window.ShowAboutWorker
import com.jetbrains.toolbox.ui.window.WindowStateManager
import org.koin.core.module.dsl.new
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.createdAtStart
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.ui.actions.navigateToKitchenSinkAction
import com.jetbrains.toolbox.ui.actions.navigateToSettingsAction
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.services.PopupWindowServiceHandler
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.telemetry.UiStatisticsSubmitterWorker
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.TrayWidgetPreloader
import com.jetbrains.toolbox.ui.window.widgetOpenFullAppAction
import com.jetbrains.toolbox.ui.window.WindowDiagnosticsImpl
import com.jetbrains.toolbox.ui.window.WindowManagerImpl
import com.jetbrains.toolbox.ui.window.actionMenu.toggleSidebarAction
import org.koin.core.scope.Scope
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.navigation.navigation
import com.jetbrains.toolbox.platform.navigation.navigationModule
import com.jetbrains.toolbox.ui.koin.renderer
import org.koin.dsl.bind
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.services.ProductInstallService
import com.intellij.station.comms.common.services.ProjectPopupService
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.ui.daemon.daemonFailureNotificationWorker
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.authNotificationsWorker
import com.jetbrains.toolbox.ui.views.enterpriseLoginWorker
import com.jetbrains.toolbox.ui.views.eulaNotificationsWorker
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.MainWindowManagerImpl
import com.jetbrains.toolbox.ui.window.PopupWindowsImpl
import com.jetbrains.toolbox.ui.window.TestWindowsProviderImpl
import com.jetbrains.toolbox.ui.window.WindowActivationService

/**
 * Every get() below must find a definition in some loaded module (I18nManager, CoroutineScope, the
 * "rhizome" CoroutineContext and others). Otherwise resolution fails: at first lookup for lazy
 * singles, or at start for createdAtStart ones.
 */
val uiModule = module {
  // Included modules load together with this one, so loading uiModule also registers the common UI
  // definitions.
  includes(uiCommonModule)
  // The main-window navigation dispatcher that the navigation { } handlers below serve.
  includes(navigationModule)

  // The context is looked up under the "rhizome" qualifier, which is a separate definition from
  // any unqualified CoroutineContext. Because the single is keyed by NotificationManagerImpl and
  // also bound to NotificationManager, both lookups return the same instance.
  single {
    NotificationManagerImpl(get<I18nManager>().state, get<CoroutineScope>(), get<CoroutineContext>(named("rhizome")))
  } bind NotificationManager::class


  // Built on first lookup from the settings and the shared coroutine scope.
  single {
    App(get<SettingsManager>(), get<CoroutineScope>())
  }

  // Each argument names its type explicitly, so reordering CommonComposeSetup's parameters causes
  // a compile error rather than miswiring. NotificationManagerImpl and DialogManagerImpl are
  // requested by their concrete classes.
  single {
    CommonComposeSetup(
      get<ThemeManager>(),
      get<ApplicationsRefresher>(),
      get<AccountManager>(),
      get<OSIntegrationManager>(),
      get<UrlHandler>(),
      get<WindowManager>(),
      get<DialogManagerImpl>(),
      get<NotificationManagerImpl>(),
      get<SettingsManager>(),
      get<StorageManager>(),
      get<DownloadManager>(),
      get<StatisticsManager>(),
      get<EnterpriseConfigManager>(),
      get<EnterpriseToolboxSettingsProvider>(),
      get<ShellLaunchersDirectoryManager>(),
      get<ShellLauncherNameValidator>(),
      get<I18nManager>(),
      get<ExitTrigger>(),
      get<EntityRendererHelper>(),
      get<ImageIdResolver>(),
      get<AppLifecycleTracker>(),
      get<DirectShortcutResolver>()
    )
  } bind CommonComposeSetupBase::class
  // The platform is checked once, when the module is built, not on each lookup. On other platforms
  // nothing is bound (Koin keeps no null single), so anything that looks MenuBarComposable up must use getOrNull.
  if (Os.isMac) {
    // The single stores a function, not a MacMenuBar. Its lambda captures the Koin scope, so a new
    // MacMenuBar, with fresh I18n and SettingsManager lookups, is made each time the stored
    // function is invoked.
    single<MenuBarComposable> {
      {
        MacMenuBar(this, get<I18n>(), get<SettingsManager>())
      }
    }
  }

  // Passes this module so the function can add further definitions to it.
  registerUiDefinitions(this)

  // singleOf resolves each constructor parameter of NavigatorFactory by its type.
  singleOf(::NavigatorFactory)
  // The window content and its navigation state (as the module's other copies register them): ScreenManager
  // takes every definition bound to ScreenCategoryProvider.
  // ToolboxUi takes 24 arguments, more than singleOf's 22.
  single { ToolboxUi(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
  // The three get() calls are resolved by type, and getAll() gathers every ScreenCategoryProvider
  // once, when the ScreenManager singleton is first built.
  single { ScreenManager(get(), get(), get(), getAll()) }
  singleOf(::NavigationStackStorage)
  singleOf(::ScreenSerializer)

  // All eight names share one handler definition. new fills the DefaultMainWindowNavigationHandler
  // constructor from the scope.
  navigation("tools", "recents", "jba", "whats-new", "whats-new-in-tool", "plugins", "providers", "environments") { new(::DefaultMainWindowNavigationHandler) }
  // Settings gets its own handler type and does not use the main-window one.
  navigation("settings") { new(::SettingsNavigationHandler) }

  singleOf(::FreezeDetectorNotifier)

  // The window manager dependency is resolved lazily on first use
  single(createdAtStart = true) { FrontendWindowEmbeddedWorker(inject(), get()) }

  // A single shared pool, constructed by reference.
  singleOf(::NavigableWindowsPool)

  // ComposableUiComponents takes no dependencies, and callers receive it only through the
  // UiComponents interface.
  single<UiComponents> { ComposableUiComponents() }

  single { WindowsRendererSwitcher(get(), get()) }
  single { WindowStateManager(get(), get(), get()) }

  // createdAtStart() builds the worker at container start, the same as the flag on ShowAboutWorker
  // below.
  singleOf(::AppActivationWorker) { createdAtStart() }

  single(createdAtStart = true) { ShowAboutWorker(get(), get()) }

  // As a factory, each lookup gets a new instance. The bind is what lets ScreenManager's getAll()
  // see it.
  factory { DefaultScreenCategoryProvider(get()) } bind ScreenCategoryProvider::class

  // Each action is registered under its UIActions key, and its body builds the Action from the
  // scope.
  action(UIActions.checkForUpdates) { checkForUpdatesAction(get()) }

  // The helpers below keep constructor calls out of the module block. Each one receives the
  // resolving Scope.
  action(UIActions.navigateToKitchenSink) { uiModuleKitchenSinkAction(this) }

  action(UIActions.navigateToSettings) { uiModuleSettingsAction(this) }

  action(UIActions.toggleSidebar) { uiModuleToggleSidebarAction(this) }

  action(UIActions.widgetOpenFullApp) { uiModuleOpenFullAppAction(this) }

  // The tray manager, the preloader and the widget are separate lazy singletons.
  single { uiModuleTrayIconManager(this) }

  single { uiModuleTrayWidgetPreloader(this) }

  single { uiModuleTrayWidget(this) }

  // Keyed by the concrete classes and bound to their interfaces (as the module's Module.4 piece binds them).
  single { uiModuleWindowManager(this) } bind WindowManager::class

  // Keyed by WindowDiagnosticsImpl and also resolvable as WindowDiagnostics.
  single { uiModuleWindowDiagnostics(this) } bind WindowDiagnostics::class

  // Registers the JBA screen renderer under the "jba-screen" name.
  renderer("jba-screen") { uiModuleRenderModule(this) }

  // The station server finds the handler by this endpoint qualifier and the handler type.
  single(named(ProductInstallService.endpoint)) { uiModuleProductInstallServiceHandler(this) } bind StationServiceRequestHandler::class
  // Handles requests for the ProjectPopupService endpoint and is also looked up through the shared
  // handler type.
  single(named(ProjectPopupService.endpoint)) { PopupWindowServiceHandler(get(), get(), get()) } bind StationServiceRequestHandler::class

  // Built at start so that submission begins without any explicit lookup.
  single(createdAtStart = true) { uiModuleStatisticsSubmitterWorker(this) }

  // Koin definitions for the UI module: each one builds a service, worker or
  // window manager from the Koin scope it is given.
  single<ComposeWindowsService> {
    // The list sets composition locals for windows from this service: the main window manager from
    // this module, and EmptyNavigator in place of a real navigator.
    ComposeWindowsService(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      listOf(
        LocalMainWindowManager provides get(),
        LocalNavigator provides EmptyNavigator,
      ),
    ) {
      // this@single is the Koin scope, and this is the receiver of the content lambda. Both are
      // passed so the content can resolve its own dependencies.
      composeWindowContent(this@single, this)
    }
  }
  // The name keeps this definition apart from others of the same return type, such as
  // eulaNotificationsWorker below. createdAtStart starts it with the container.
  single(named("authNotificationsWorker"), createdAtStart = true) {
    authNotificationsWorker(get(), get(), get(), get(), get())
  }
  // The worker scope itself is the coroutine scope the login worker runs in.
  worker("enterpriseLoginWorker") {
    // Its six dependencies are resolved inside the worker definition.
    enterpriseLoginWorker(get(), get(), get(), get(), get(), get())
  }
  single(named("eulaNotificationsWorker"), createdAtStart = true) {
    eulaNotificationsWorker(get(), get(), get(), get())
  }
  // Constructed by reference and looked up by its own class.
  singleOf(::UILicenseAgreementManager)
  // Typed as the interface, this single is keyed only by UIWindowManager, so a lookup of
  // UIWindowManagerImpl finds nothing. The same applies to the next two definitions.
  single<UIWindowManager> { UIWindowManagerImpl(get()) }
  single<PopupWindows> { PopupWindowsImpl(get(), get()) }
  single<TestWindowsProvider> { TestWindowsProviderImpl(get()) }
  // Has no constructor dependencies.
  single { WindowActivationService() }
  worker("daemonFailureNotifierWorker") {
    daemonFailureNotificationWorker(get(), get(), get(), get(), get())
  }
  // Keyed by MainWindowManager alone. This is the instance the compose windows receive through
  // LocalMainWindowManager.
  single<MainWindowManager> {
    new(::MainWindowManagerImpl)
  }
}

private fun uiModuleKitchenSinkAction(it: Scope): Action = navigateToKitchenSinkAction(it.get(), it.get())

private fun uiModuleSettingsAction(it: Scope): Action = navigateToSettingsAction(it.get(), it.get())

/**
 * The scope is unused because the sidebar action needs no dependencies.
 */
private fun uiModuleToggleSidebarAction(it: Scope): Action = toggleSidebarAction()

private fun uiModuleOpenFullAppAction(it: Scope): Action = widgetOpenFullAppAction(it.get())

private fun uiModuleTrayIconManager(it: Scope): TrayIconManager = TrayIconManager(it.get())

private fun uiModuleTrayWidgetPreloader(it: Scope): TrayWidgetPreloader =
  TrayWidgetPreloader(it.get(), it.get(), it.get(), it.get())

private fun uiModuleTrayWidget(it: Scope): TrayWidget =
  TrayWidget(it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.get(), it.getAll<TrayMenuExtraItem>(), it.get(), it.get())

private fun uiModuleWindowManager(it: Scope): WindowManagerImpl = WindowManagerImpl(it.get(), it.get())

/**
 * Takes no dependencies, and the scope argument is ignored.
 */
private fun uiModuleWindowDiagnostics(it: Scope): WindowDiagnosticsImpl = WindowDiagnosticsImpl()

/**
 * The renderer module is a JbaRhizomeScreenImpl, returned as UiRenderModule.
 */
private fun uiModuleRenderModule(it: Scope): UiRenderModule = JbaRhizomeScreenImpl(it.get())

/**
 * Four dependencies, resolved in constructor order by type.
 */
private fun uiModuleProductInstallServiceHandler(it: Scope): ProductInstallServiceHandler =
  ProductInstallServiceHandler(it.get(), it.get(), it.get(), it.get())

/**
 * Three dependencies, resolved by type. The result is the startup worker registered above.
 */
private fun uiModuleStatisticsSubmitterWorker(it: Scope): UiStatisticsSubmitterWorker =
  UiStatisticsSubmitterWorker(it.get(), it.get(), it.get())
