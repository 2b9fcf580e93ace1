/*
 * Declares the Koin dependency graph for the desktop UI, registering services, window managers,
 * navigation pieces and tray components as singletons whose constructor arguments are resolved
 * from the container by type. Most definitions are built lazily on first request. App,
 * FrontendWindowEmbeddedWorker and, on Windows only, WindowsRendererSwitcher are built when Koin
 * starts, and that pulls in their dependencies at the same moment. One ScreenManager,
 * NavigatorFactory and SavedStateHolder instance is shared by MainWindowManagerImpl and
 * TrayWidget. Declaration order inside the block does not matter because each lookup happens when
 * an instance is requested.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.ui.common.uiCommonModule
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponents
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.rhizome.TrayContextMenuItemEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.MainWindowManagerImpl
import com.jetbrains.toolbox.ui.window.PopupWindowsImpl
import com.jetbrains.toolbox.ui.window.TestWindowsProviderImpl
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.WindowActivationService
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Koin module with the UI singletons.
 */
val uiModule = module {
    // Merges the definitions of uiCommonModule into this module, so anything below may resolve
    // types declared there.
    includes(uiCommonModule)

    single {
        // Passes only the state of the I18nManager singleton, not the manager itself. The bind
        // makes a request for NotificationManager return this same instance.
        NotificationManagerImpl(get<I18nManager>().state, get())
    }.bind(NotificationManager::class)

    // createdAtStart makes Koin build App eagerly at startup instead of on first lookup.
    single(createdAtStart = true) {
        App(get(), get())
    }

    single {
        // The binds call registers the one instance under both CommonComposeSetupBase and
        // CommonComposeSetup. The named("rhizome") qualifier selects the definition registered
        // under that name for rhizomeContext.
        CommonComposeSetup(
            themeManager = get(),
            applicationsRefresher = get(),
            accountManager = get(),
            osIntegrationManager = get(),
            urlHandler = get(),
            windowManager = get(),
            dialogManager = get(),
            notificationManager = get(),
            settingsManager = get(),
            storageManager = get(),
            downloadManager = get(),
            statisticsManager = get(),
            enterpriseConfigManager = get(),
            enterpriseSettingsProvider = get(),
            serviceManager = get<ServiceManager>(),
            shellLaunchersManager = get(),
            shellLauncherNameValidator = get(),
            i18nManager = get(),
            exitTriggerApi = get(),
            rhizomeEntityPlacementService = get(),
            rhizomeContext = get(named("rhizome")),
            imageIdResolver = get(),
            appLifecycleTracker = get(),
            scope = get()
        )
    }.binds(arrayOf(CommonComposeSetupBase::class, CommonComposeSetup::class))

    single {
        // The CompositionLocal values are evaluated when this service is built, so creating it
        // also resolves the MainWindowManager singleton. AWT-hosted windows are given
        // EmptyNavigator as their LocalNavigator.
        ComposeWindowsService(
            composeWindowManager = get(),
            owner = get(),
            exitTriggerApiImpl = get(),
            exceptionCollector = get(),
            settingsManager = get(),
            scope = get(),
            localProvidersForAwtWindows = listOf(
                LocalMainWindowManager provides get<MainWindowManager>(),
                LocalNavigator provides EmptyNavigator,
            )
        )
    }

    // The definition is typed as the MainWindowManager interface, so lookups must use that type
    // rather than MainWindowManagerImpl.
    single<MainWindowManager> {
        MainWindowManagerImpl(
            toolboxUi = get(),
            i18n = get<I18n>(),
            composeWindowManager = get(),
            screenManager = get(),
            snackbarItemsProvider = get(),
            navigatorFactory = get(),
            savedStateHolder = get(),
            statisticsManager = get(),
            appLifecycleTracker = get()
        )
    }

    single {
        ToolboxUi(
            applicationsRefresher = get(),
            osIntegrationManager = get(),
            urlHandler = get(),
            snackbarManager = get(),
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
            exitTriggerApi = get(),
            appLifecycleTracker = get(),
            welcomeScreenManager = get(),
            environmentVisibilityManager = get(),
            scope = get(),
            appRestartInhibitor = get<AppRestartInhibitor>(),
            trayIconManager = get()
        )
    }

    // PopupWindowsImpl is exposed under the PopupWindows interface type.
    single<PopupWindows> {
        PopupWindowsImpl(
            composeWindowManager = get(),
            welcomeScreenManager = get()
        )
    }

    // TestWindowsProviderImpl is exposed only under the TestWindowsProvider interface type.
    single<TestWindowsProvider> {
        TestWindowsProviderImpl(
            composeWindowManager = get()
        )
    }

    single {
        ScreenManager(
            eula = get(),
            storageManager = get(),
            uiGlobalState = get()
        )
    }

    single {
        // The ScreenSerializer declared just below is resolved here. This works because Koin looks
        // the serializer up on demand.
        NavigationStackStorage(
            state = get(),
            serializer = get()
        )
    }

    single {
        ScreenSerializer()
    }

    single {
        // The single factory instance is shared by MainWindowManagerImpl and TrayWidget.
        NavigatorFactory(
            screenManager = get(),
            storageManager = get(),
            navigationStackStorage = get(),
            statisticsManager = get()
        )
    }

    single {
        // A single SavedStateHolder is shared by every consumer, including MainWindowManagerImpl
        // and TrayWidget.
        SavedStateHolder()
    }

    single {
        FreezeDetectorNotifier(
            scope = get(),
            composeWindowManager = get(),
            toolsFreezesDetector = get(),
            toolProcessManager = get(),
            osIntegrationManager = get(),
            fileUtils = get()
        )
    }

    single(createdAtStart = true) {
        // The worker is eager, but the pool is wrapped in a synchronized lazy. The pool, and with
        // it TrayWidget and MainWindowManager, is therefore resolved only on the first read of the
        // lazy value, and is initialized once even if several threads read it at the same moment.
        FrontendWindowEmbeddedWorker(
            settingsManager = get(),
            navigableWindowsPool = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<NavigableWindowsPool>() },
            scope = get()
        )
    }

    single {
        NavigableWindowsPool(
            trayWidget = get(),
            mainWindowManager = get()
        )
    }

    single<UiComponents> {
        ComposableUiComponents()
    }

    // The OS check runs while the module is built. On other systems this definition is never
    // registered.
    if (OS.isWindows) {
        single(createdAtStart = true) {
            WindowsRendererSwitcher(
                settingsManager = get(),
                scope = get()
            )
        }
    }

    rhizomeEntity(SidebarItemEntity.Companion)

    // Only throwables raised while the tray definitions are being registered land in the catch.
    // Any definition registered before the failure stays in the module, and the remaining UI
    // definitions are unaffected.
    try {
        single { TrayIconManager() }

        single {
            // getAll collects every registered instance of the list's element type. It yields an
            // empty list when none is registered.
            TrayWidget(
                toolboxUi = get(),
                themeManager = get(),
                settingsManager = get(),
                uiGlobalState = get(),
                exitTriggerApiImpl = get(),
                i18n = get(),
                windowManager = get(),
                composeWindowManager = get(),
                snackbarItemsProvider = get(),
                mainWindowManager = get(),
                navigatorFactory = get(),
                savedStateHolder = get(),
                statisticsManager = get(),
                osIntegrationManager = get(),
                trayIconManager = get(),
                screenManager = get(),
                appLifecycleTracker = get(),
                trayMenuExtraItemList = getAll(),
                scope = get() as CoroutineScope
            )
        }

        single {
            // This service depends on TrayWidget, so it is declared inside the same guarded block.
            WindowActivationService(
                mainWindowManager = get(),
                trayWidget = get()
            )
        }

        rhizomeEntity(TrayContextMenuItemEntity.Companion)
    } catch (t: Throwable) {
        // The error is logged and module construction continues without the rest of the tray
        // block.
        Logger.error(t, "Failed to initialize the tray widget")
    }
}
