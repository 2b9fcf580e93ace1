/*
 * Registers the desktop UI's objects in one Koin module, merged with the definitions from
 * uiCommonModule. Most entries are singletons built lazily on first lookup, while those marked
 * createdAtStart are built when Koin starts eagerly, which in turn builds every singleton they
 * resolve. Constructor arguments are filled by type through get(), so each needed type must be
 * defined here or in another loaded module. Extra binds let one instance answer requests for an
 * interface as well as its concrete class.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.ui.common.uiCommonModule
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponents
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.navigation.DefaultScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.ScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.rhizome.TrayContextMenuItemEntity
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.telemetry.UiStatisticsSubmitterWorker
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.MainWindowManagerImpl
import com.jetbrains.toolbox.ui.window.PopupWindowsImpl
import com.jetbrains.toolbox.ui.window.TestWindowsProviderImpl
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.WindowManagerImpl
import com.jetbrains.toolbox.ui.window.WindowShowRequestEntity
import com.jetbrains.toolbox.ui.window.WindowStateManager

import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val uiModule = module {
    includes(uiCommonModule)
    // The manager receives the state of the resolved I18nManager rather than the manager itself,
    // and the bind makes lookups of NotificationManager return this same singleton.
    single<NotificationManagerImpl>(createdAtStart = false) { NotificationManagerImpl(get<I18nManager>().state, get()) } bind NotificationManager::class
    // Eager, so starting Koin constructs App together with both of its type-resolved dependencies.
    single<App>(createdAtStart = true) { App(get(), get()) }
    // The arguments are matched positionally by type, so reordering or retyping a constructor
    // parameter changes which definition each get() picks. Only the twenty-first takes the
    // "rhizome" qualifier; the rest resolve unqualified definitions.
    single<CommonComposeSetup>(createdAtStart = false) {
        CommonComposeSetup(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named("rhizome")),
            get(),
            get(),
            get(),
        )
    } binds arrayOf(
        CommonComposeSetupBase::class,
        CommonComposeSetup::class
    )

    // Windows built by this service see the main window manager and EmptyNavigator through Compose
    // composition locals unless an inner provider overrides them.
    single<ComposeWindowsService>(createdAtStart = false) {
        ComposeWindowsService(
            windowManager = get(),
            commonSetup = get(),
            exitTrigger = get(),
            exceptionCollector = get(),
            settingsManager = get(),
            coroutineScope = get(),
            compositionLocalProviders = listOf(
                LocalMainWindowManager provides get(),
                LocalNavigator provides EmptyNavigator,
            ),
        )
    }
    // Eager, so its ToolboxUi, navigator factory and the other dependencies are also built at
    // startup.
    single<MainWindowManager>(createdAtStart = true) {
        MainWindowManagerImpl(
            toolboxUi = get(),
            composeWindowManager = get(),
            screenManager = get(),
            snackbarItemProvider = get(),
            navigatorFactory = get(),
            appLifecycleTracker = get(),
            coroutineScope = get(),
        )
    }
    single<ToolboxUi>(createdAtStart = false) {
        ToolboxUi(
            applicationsRefresher = get(),
            osIntegrationManager = get(),
            urlHandler = get(),
            snackBarManager = get(),
            settingsManager = get(),
            storageManager = get(),
            statisticsManager = get(),
            uiGlobalState = get(),
            devEnvironmentManager = get(),
            windowManager = get(),
            pluginViewManager = get(),
            providerViewManager = get(),
            environmentViewManagerFactory = get(),
            toolViewManager = get(),
            toolboxAppViewManager = get(),
            projectViewManager = get(),
            screenManager = get(),
            exitTrigger = get(),
            appLifecycleTracker = get(),
            welcomeScreenManager = get(),
            environmentVisibilityManager = get(),
            coroutineScope = get(),
            appRestartInhibitor = get(),
            trayIconManager = get(),
        )
    }

    single<PopupWindows>(createdAtStart = false) {
        PopupWindowsImpl(
            composeWindowManager = get(),
            welcomeScreenManager = get(),
        )
    }

    single<TestWindowsProvider>(createdAtStart = false) {
        TestWindowsProviderImpl(get())
    }

    // getAll() gathers every definition bound to ScreenCategoryProvider, including the factory
    // declared further down, because resolution happens after the whole module is registered.
    single<ScreenManager>(createdAtStart = false) {
        ScreenManager(
            endUserAgreementManager = get(),
            storageManager = get(),
            uiGlobalState = get(),
            screenCategoryProviders = getAll(),
        )
    }
    // Restores and saves navigation stacks through the application state manager, using the
    // ScreenSerializer singleton defined just below.
    single<NavigationStackStorage>(createdAtStart = false) {
        NavigationStackStorage(
            applicationStateManager = get(),
            screenSerializer = get(),
        )
    }
    single<ScreenSerializer>(createdAtStart = false) {
        ScreenSerializer()
    }
    single<NavigatorFactory>(createdAtStart = false) {
        NavigatorFactory(
            screenManager = get(),
            storageManager = get(),
            navigationStackStorage = get(),
            statisticsManager = get(),
        )
    }

    single<FreezeDetectorNotifier>(createdAtStart = false) {
        FreezeDetectorNotifier(
            coroutineScope = get(),
            composeWindowManager = get(),
            osIntegrationManager = get(),
            problemInfoService = get(),
            diagnosticDataService = get(),
            youtrackReportService = get(),
            toolsOperationsService = get(),
            trayWidget = get(),
        )
    }

    // inject() hands over a Lazy, so the Rhizome database is looked up only when the worker first
    // reads it, not during eager startup.
    single<FrontendWindowEmbeddedWorker>(createdAtStart = true) {
        FrontendWindowEmbeddedWorker(
            settingsManager = get(),
            rhizomeDb = inject(),
            coroutineScope = get(),
        )
    }

    single<NavigableWindowsPool>(createdAtStart = false) {
        NavigableWindowsPool(
            trayWidget = get(),
            mainWindowManager = get()
        )
    }

    single<UiComponents>(createdAtStart = false) {
        ComposableUiComponents()
    }


    // The condition is evaluated once, when this module value is built; on other systems no
    // WindowsRendererSwitcher is registered, and looking one up there fails.
    if (Os.isWindows) {
        single<WindowsRendererSwitcher>(createdAtStart = true) {
            WindowsRendererSwitcher(
                settingsManager = get(),
                coroutineScope = get(),
            )
        }
    }

    single<WindowStateManager>(createdAtStart = false) {
        WindowStateManager(get(), get())
    }

    rhizomeEntity(MainSidebarStateEntity)
    // A factory, so each lookup, including each getAll() for ScreenCategoryProvider, yields a new
    // instance.
    factory<DefaultScreenCategoryProvider> { DefaultScreenCategoryProvider(get()) } bind ScreenCategoryProvider::class
    rhizomeEntity(SidebarItemEntity)
    rhizomeEntity(WindowShowRequestEntity)

    // The catch covers exceptions thrown while these definitions are registered; the lambdas
    // themselves run later, when Koin resolves the instances.
    try {
        single<TrayIconManager>(createdAtStart = false) {
            TrayIconManager()
        }

        // Eager, so starting Koin builds the tray widget and every service it takes, including
        // ToolboxUi and MainWindowManager.
        single<TrayWidget>(createdAtStart = true) {
            TrayWidget(
                toolboxUi = get(),
                settingsManager = get(),
                i18n = get(),
                composeWindowManager = get(),
                snackbarItemProvider = get(),
                mainWindowManager = get(),
                navigatorFactory = get(),
                statisticsManager = get(),
                osIntegrationManager = get(),
                trayIconManager = get(),
                screenManager = get(),
                appLifecycleTracker = get(),
                extraContextMenuItems = getAll(),
                coroutineScope = get(),
            )
        }

        rhizomeEntity(TrayContextMenuItemEntity)
    } catch (e: Throwable) {
        // The error is only logged, so module construction continues and the definitions after the
        // block are still registered.
        Logger.error(e, "Failed to initialize the tray widget")
    }

    // The bind lets requests for WindowManager receive this same WindowManagerImpl singleton.
    single<WindowManagerImpl>(createdAtStart = false) {
        WindowManagerImpl(get())
    } bind WindowManager::class

    // Registered under the "jba-screen" qualifier, so only lookups that pass named("jba-screen")
    // receive it; unqualified requests for UiRenderModule do not match this entry.
    single<UiRenderModule>(qualifier = named("jba-screen"), createdAtStart = false) {
        JbaRhizomeScreenImpl(
            get()
        )
    }

    // Eager, so telemetry submission starts with the container rather than on first lookup.
    single<UiStatisticsSubmitterWorker>(createdAtStart = true) {
        UiStatisticsSubmitterWorker(
            coroutineScope = get(),
            statisticManager = get(),
            windowManager = get(),
        )
    }
}
