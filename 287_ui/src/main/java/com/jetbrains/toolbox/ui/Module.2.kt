/*
 * Builds the UI layer's managers, shells, navigator and navigation storage from a Koin scope, one
 * factory function per type. Each function has the shape Koin definitions expect, a Scope plus a
 * ParametersHolder, and resolves its dependencies with get at the moment it is invoked, so a type
 * nobody registered fails only when something first asks for the product. Only the welcome screen
 * factory reads the caller's parameters. The other factories take everything from the scope. Many
 * products depend on each other through the scope: the shells pull in the view managers, and the
 * view managers pull in the ScreenManager built by createNavigator.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.ScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.PopupWindowsImpl
import com.jetbrains.toolbox.ui.window.TestWindowsProviderImpl
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Combines the tray icon service with the shared UIGlobalState, which the main window, tool view
 * and navigator factories also resolve from the same scope.
 */
private fun createTrayManager(koinScope: Scope, params: ParametersHolder): TrayManager {
    val trayIconManager = koinScope.get<TrayIconManager>()
    val uiGlobalState = koinScope.get<UIGlobalState>()
    return TrayManagerImpl(trayIconManager, uiGlobalState)
}

private fun createMainWindowManagr(koinScope: Scope, params: ParametersHolder): MainWindowManager {
    val windowManager = koinScope.get<WindowManager>()
    val uiGlobalState = koinScope.get<UIGlobalState>()
    return MainWindowManagerImpl(windowManager, uiGlobalState)
}

/**
 * Wraps whatever Window the scope provides. The popup and test window providers below both resolve
 * this ComposeWindowManager instead of the Window itself.
 */
private fun createComposeWindowManager(koinScope: Scope, params: ParametersHolder): ComposeWindowManager {
    val window = koinScope.get<Window>()
    return ComposeWindowManager(window)
}

private fun createWelcomeManager(koinScope: Scope, params: ParametersHolder): WelcomeScreenManager {
    val endUserAgreementManager = koinScope.get<EndUserAgreementManager>()
    // The title is the caller's first parameter and must be a String. Resolving the welcome
    // manager without passing one makes Koin fail here.
    val title = params.get<String>()
    val windowManager = koinScope.get<WindowManager>()
    val composeWindowProvider = koinScope.get<ComposeWindowProvider>()
    return WelcomeScreenManagerImpl(endUserAgreementManager, title, windowManager, composeWindowProvider)
}

private fun createProviderViewManager(koinScope: Scope, params: ParametersHolder): ProviderViewManager {
    val providerVisibilityManager = koinScope.get<ProviderVisibilityManager>()
    val environmentUserActionHandler = koinScope.get<EnvironmentUserActionHandler>()
    val screenManager = koinScope.get<ScreenManager>()
    return ProviderViewManagerImpl(providerVisibilityManager, environmentUserActionHandler, screenManager)
}

private fun createEnvironmentViewManagerFactory(koinScope: Scope, params: ParametersHolder): EnvironmentViewManagerFactory {
    // The lambda runs each time the factory creates a view manager, not when the factory itself is
    // built. It reads the first three entries of the list it receives, so callers must supply at
    // least three. It also resolves EnvironmentViewManagerFactory from the scope at that point,
    // which hands each view manager the registered factory.
    return EnvironmentViewManagerFactoryImpl({ pl ->
        EnvironmentViewManagerImpl(
            p0 = ApplicationOrEel.Application,
            p1 = pl[0],
            p2 = pl[1],
            p3 = pl.get(2),
            p4 = KoinAppSource(koinScope.get<EnvironmentViewManagerFactory>())
        )
    })
}

/**
 * Gathers seven collaborators and passes them in the constructor's positional order. Swapping two
 * of the same interface type would still compile, so keep this order aligned with
 * ToolViewManagerImpl.
 */
private fun createToolViewManager(koinScope: Scope, params: ParametersHolder): ToolViewManager {
    val osIntegrationManager = koinScope.get<OSIntegrationManager>()
    val statisticsManager = koinScope.get<StatisticsManager>()
    val snackbarManager = koinScope.get<SnackbarManager>()
    val windowManager = koinScope.get<WindowManager>()
    val screenManager = koinScope.get<ScreenManager>()
    val state = koinScope.get<UIGlobalState>()
    val secondaryWindowManager = koinScope.get<SecondaryWindowManager>()

    return ToolViewManagerImpl(osIntegrationManager, statisticsManager, snackbarManager, windowManager, screenManager, state, secondaryWindowManager)
}

/**
 * Needs only the navigator. Creating it therefore also forces ScreenManager to be built if it does
 * not exist yet.
 */
private fun createToolboxAppViewManager(koinScope: Scope, params: ParametersHolder): ToolboxAppViewManager {
    return ToolboxAppViewManagerImpl(koinScope.get<ScreenManager>())
}

private fun createProjectViewManager(koinScope: Scope, params: ParametersHolder): ProjectViewManager {
    val endUserAgreementManager = koinScope.get<EndUserAgreementManager>()
    val users = koinScope.get<UserManager>()
    val storageManager = koinScope.get<StorageManager>()
    val environmentControlsSource = koinScope.get<EnvironmentControlsSource>()
    val remoteDevControlsSource = koinScope.get<RemoteDevControlsSource>()
    val isProjectManagerWindowReferenceImpl = koinScope.get<IsProjectManagerWindowReferenceImpl>()
    val localMachineCaptionProvider = koinScope.get<LocalMachineNameProvider>()
    val networkControlsSource = koinScope.get<NetworkControlsSource>()
    val devEnvironmentManager = koinScope.get<DevEnvironmentManager>()
    val osIntegrationManager = koinScope.get<OSIntegrationManager>()
    val screenManager = koinScope.get<ScreenManager>()
    // The last of twelve positional constructor arguments. As with the tool view manager, the
    // order here must match ProjectViewManagerImpl's parameter list.
    val gatewayProcessManager = koinScope.get<GPManager>()

    return ProjectViewManagerImpl(
        endUserAgreementManager,
        users,
        storageManager,
        environmentControlsSource,
        remoteDevControlsSource,
        isProjectManagerWindowReferenceImpl,
        localMachineCaptionProvider,
        networkControlsSource,
        devEnvironmentManager,
        osIntegrationManager,
        screenManager,
        gatewayProcessManager
    )
}

/**
 * Pulls in every view manager built above plus the coroutine scope. It also receives the Koin
 * container itself, so the shell can make further lookups after construction.
 */
private fun createTrayWidgetShell(koinScope: Scope, params: ParametersHolder): TrayWidgetShell {
    return TrayWidgetShell(
        koinScope.get<OSIntegrationManager>(),
        koinScope.get<SnackbarManager>(),
        koinScope.get<SettingsManager>(),
        koinScope.get<DevEnvironmentManager>(),
        koinScope.get<ProviderViewManager>(),
        koinScope.get<EnvironmentViewManagerFactory>(),
        koinScope.get<ToolViewManager>(),
        koinScope.get<ToolboxAppViewManager>(),
        koinScope.get<ProjectViewManager>(),
        koinScope.get<ScreenManager>(),
        koinScope.get<EnvironmentVisibilityManager>(),
        koinScope.get<CoroutineScope>(),
        koinScope.koin,
    )
}

/**
 * Takes the same dependencies as the tray widget shell, in the same order, with two differences:
 * StatisticsManager is inserted after SettingsManager, and TrayIconManager is appended at the end.
 */
private fun createMainWindowShell(scope: Scope, params: ParametersHolder): MainWindowShell {
    return MainWindowShell(
        scope.get<OSIntegrationManager>(),
        scope.get<SnackbarManager>(),
        scope.get<SettingsManager>(),
        scope.get<StatisticsManager>(),
        scope.get<DevEnvironmentManager>(),
        scope.get<ProviderViewManager>(),
        scope.get<EnvironmentViewManagerFactory>(),
        scope.get<ToolViewManager>(),
        scope.get<ToolboxAppViewManager>(),
        scope.get<ProjectViewManager>(),
        scope.get<ScreenManager>(),
        scope.get<EnvironmentVisibilityManager>(),
        scope.get<CoroutineScope>(),
        scope.koin,
        scope.get<TrayIconManager>()
    )
}

/**
 * Both popup windows and the welcome screen go through the ComposeWindowManager. Building this
 * therefore also builds the welcome manager, and with it needs the title parameter from that
 * definition.
 */
private fun createPopupWindows(koinScope: Scope, params: ParametersHolder): PopupWindows {
    val windowManager = koinScope.get<ComposeWindowManager>()
    val welcomeManager = koinScope.get<WelcomeScreenManager>()
    return PopupWindowsImpl(windowManager, welcomeManager)
}

private fun createTestWindowsProvider(koinScope: Scope, params: ParametersHolder): TestWindowsProvider {
    val windowManager = koinScope.get<ComposeWindowManager>()

    return TestWindowsProviderImpl(windowManager)
}

private fun createNavigator(koinScope: Scope, params: ParametersHolder): ScreenManager {
    val endUserAgreementManager = koinScope.get<EndUserAgreementManager>()
    val settingsManager = koinScope.get<StorageManager>()
    // Despite its local name, the second argument is the StorageManager from the scope.
    val globalState = koinScope.get<UIGlobalState>()

    return ScreenManager(
        endUserAgreementManager,
        settingsManager,
        globalState,
        koinScope.getAll<ScreenCategoryProvider>()
    )
}

/**
 * Combines the persisted application state with the screen serializer. Both come from the scope,
 * so the serializer instance here is whatever its own definition yields.
 */
private fun createNavigationStackStorage(scope: Scope, params: ParametersHolder): NavigationStackStorage {
    return NavigationStackStorage(
        scope.get<ApplicationStateManager>(),
        scope.get<ScreenSerializer>(),
    )
}

/**
 * Needs nothing from the scope or the parameters. Each call constructs a new ScreenSerializer.
 */
private fun createScreenSerializer(scope: Scope, params: ParametersHolder): ScreenSerializer {
    return ScreenSerializer()
}
