package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.services.TrayIconManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sets up the UI from its injected services and holds a composable helper that
// resolves an environment view, or shows a fallback when none exists.
class ToolboxUi(
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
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
    private val trayIconManager: TrayIconManager,
) {
    /**
     * Adding a name keeps the injected scope's job, so launched work is cancelled with it and
     * shows as "Toolbox UI" in coroutine names.
     */
    private val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    /**
     * Must be composable because it uses remember and reads LocalNavigator.current.
     */
    @Composable
    private fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null
    ): T? {
        return devEnvironmentId?.let {
            val environmentViewManager = environmentViewManagerFactory.create(it)
            if (environmentViewManager == null) {
                val screen = this
                // Keyed on this instance and the screen, so recompositions for the same screen
                // reuse one lambda.
                val onNoEnvigoriment = remember(this@ToolboxUi, screen) {
                    suspend {
                        snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(screen.devEnvironmentId.toString()))
                    }
                }
                // showSnackbar suspends and composition cannot, so it runs on the UI scope, which
                // outlives this screen after navigating back.
                coroutineScope.launch {
                    onNoEnvigoriment()
                }
                val navigator = LocalNavigator.current
                // Leaves a screen whose environment cannot be resolved instead of rendering it
                // empty.
                navigator.back()
                null
            } else {
                block(it, environmentViewManager)
            }
        } ?: if (orElse != null) orElse() else null
    }

}
