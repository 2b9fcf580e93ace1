/*
 * Holds the services the UI needs and exposes two composable entry points that render the same
 * main content, one for a tray widget and one for a full window. The tray entry lets screenManager
 * pick the starting screen from a possibly null request. The full-window entry turns on wide mode
 * for everything below it before rendering. A private helper finds a remote environment screen's
 * view manager; if there is none, it reports this through a snackbar on the class's named
 * coroutine scope and navigates back.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Most dependencies are kept as private fields, but the coroutineScope parameter is only used to
 * build the named scope below.
 */
class ToolboxUi(
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManagerImpl,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val statisticsManager: StatisticsManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val environmentManager: DevEnvironmentManager,
    private val windowManager: WindowManager,
    private val pluginViewManager: PluginViewManager,
    private val providerViewManager: ProviderViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val exitTrigger: ExitTrigger,
    private val lifecycleTracker: AppLifecycleTracker,
    private val welcomeScreenManager: WelcomeScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val trayIconManager: TrayIconManager
) {
    /**
     * Adding CoroutineName labels coroutines launched here, such as the snackbar launch, while
     * keeping the caller's job and dispatcher.
     */
    private val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    // Runs block with the environment's view manager; if the environment has no view manager,
    // a snackbar is shown and the navigator goes back. orElse is used whenever no result is produced.
    @Composable
    private fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null
    ): T? {
        // If devEnvironmentId is null, let is skipped and the result is orElse's value, or null
        // when no orElse is given.
        return devEnvironmentId?.let { id ->
            val manager = environmentViewManagerFactory.create(id) ?: run {
                // The snackbar runs in a coroutine launched on the class scope, so composition
                // goes on without waiting for it.
                coroutineScope.launch {
                    snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(devEnvironmentId.toString()))
                }
                // LocalNavigator.current is read during composition, so this step only works
                // inside a composable call such as this helper.
                LocalNavigator.current.back()
                // Returning null from let skips block and falls through the elvis to orElse, so a
                // missing manager and a missing id give the same fallback.
                return@let null
            }
            // If T is nullable and block returns null, the elvis still calls orElse, so both
            // lambdas can run in one composition.
            block(id, manager)
        } ?: orElse?.invoke()
    }

    @Composable
    fun TrayWidgetContent(screen: Screen?) {
        // The requested screen may be null; initialScreen decides which screen the tray actually
        // shows.
        MainContent(screenManager.initialScreen(screen))
    }

    @Composable
    fun FullWindowContent(screen: Screen) {
        // Only this path provides LocalWideMode as true; tray content gets whatever value the
        // surrounding composition or the local's default supplies.
        CompositionLocalProvider(LocalWideMode provides true) {
            MainContent(screen)
        }
    }

}
