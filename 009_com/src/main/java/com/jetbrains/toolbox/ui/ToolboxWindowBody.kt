/*
 * Builds the root Compose content of a Toolbox window. ToolboxWindowBody holds the window, the
 * ToolboxUi object that carries the managers, a URL handler, a scaffold state and an update-info
 * state. Invoking it publishes those managers to everything below it through composition locals.
 * It then draws a Scaffold whose body shows the navigator's current screen, and after that a
 * blocking overlay. A new manager that screens read through a local has to be added to the
 * provider list here.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import org.jetbrains.crystal.BlockingOverlay
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.LocalBlockingOverlayState
import org.jetbrains.crystal.LocalExternalResourceLoader

/**
 * The collaborators are held as fields so the composable can be invoked with no arguments; updates
 * is passed straight through to ScreenContent.
 */
internal class ToolboxWindowBody(
    private val composeApplicationWindow: ToolboxUi.ComposeApplicationWindow,
    private val toolboxUi: ToolboxUi,
    private val urlHandler: UrlHandler,
    private val scaffoldState: ScaffoldState,
    private val updates: State<UpdateInfo?>
) {
    /**
     * Because invoke is an operator, an instance is called like a composable function, as body().
     */
    @Composable
    operator fun invoke() {
        // LocalI18n gets the collected value of the i18n state, so a change in that state
        // recomposes its readers. LocalLocalization and LocalExternalResourceLoader get new
        // wrapper objects each time this block recomposes. Setting
        // LocalMinimumInteractiveComponentEnforcement to false stops Material from enlarging small
        // touch targets.
        CompositionLocalProvider(
            LocalApplicationWindow provides composeApplicationWindow,
            LocalBlockingOverlayState provides toolboxUi.blockingOverlayState,
            LocalNavigator provides toolboxUi.navigator,
            LocalApplicationManager provides toolboxUi.applicationManager,
            LocalProjectManager provides toolboxUi.projectManager,
            LocalAccountManager provides toolboxUi.accountManager,
            LocalOsIntegration provides toolboxUi.osIntegrationManager,
            LocalSettingsManager provides toolboxUi.settingsManager,
            LocalStorageManager provides toolboxUi.storageManager,
            LocalUpdateManager provides toolboxUi.updateManager,
            LocalDiskUsage provides toolboxUi.diskUsage,
            LocalThemeManager provides toolboxUi.themeManager,
            LocalI18n provides toolboxUi.i18nManager.state.collectAsState().value,
            LocalLocalization provides PlatformLocalizationImpl(toolboxUi.i18nManager.state),
            LocalSnackbarManager provides toolboxUi.snackbarManager,
            LocalExternalResourceLoader provides ResourceLoader(toolboxUi.downloadManager),
            LocalStatisticsManager provides toolboxUi.statisticsManager,
            LocalEnterpriseConfigManager provides toolboxUi.enterpriseConfigManager,
            LocalEnterpriseInvitationManager provides toolboxUi.enterpriseInvitationManager,
            LocalMinimumInteractiveComponentEnforcement provides false,
            LocalServiceManager provides toolboxUi.serviceManager,
            LocalEndUserAgreementManager provides toolboxUi.endUserAgreementManager,
            LocalOnboardingManager provides toolboxUi.onboardingManager,
            LocalShellLaunchersDirectoryManager provides toolboxUi.shellLaunchersDirectoryManager,
            LocalShellLauncherNameValidator provides toolboxUi.shellLauncherNameValidator,
            LocalToolLauncher provides toolboxUi.toolLauncher,
            LocalProcessLauncher provides toolboxUi.processLauncher,
            LocalToolManager provides toolboxUi.toolManager,
            LocalMigrationManager provides toolboxUi.migrationManager,
            LocalUiGlobalState provides toolboxUi.uiGlobalState,
            LocalUriHandler provides urlHandler
        ) {
            // The holder is remembered across recompositions, so each screen's saved state
            // outlives navigation away from it.
            val saveableStateHolder = rememberSaveableStateHolder()
            Scaffold(
                scaffoldState = scaffoldState,
                snackbarHost = {
                    ToolboxSnackbarHost(
                        resourceLoader = LocalExternalResourceLoader.current,
                        hostState = it
                    )
                }
            ) {
                // collectAsState subscribes to the navigator's current-screen flow, and each new
                // value recomposes this body.
                val screen = toolboxUi.navigator.current.collectAsState()

                // Each screen keeps its own saved state, keyed by the screen id
                saveableStateHolder.SaveableStateProvider(screen.value.id) {
                    // The State itself is passed rather than its value, so the read happens inside
                    // ScreenContent.
                    ScreenContent(screen = screen, toolboxUi = toolboxUi, updates = updates)
                }
            }
            // The overlay is emitted after the Scaffold inside the same provider, so it sees the
            // same LocalBlockingOverlayState and comes later in drawing order.
            BlockingOverlay()
        }
    }
}
