/*
 * Wraps Compose UI content in a shared set of composition locals and the Crystal theme, built from
 * application services and live settings. An instance stores those services, and its composable
 * method reads several values from the settings state and collects them as Compose state. It then
 * hands the services and derived values to descendants through one CompositionLocalProvider.
 * Inside that provider it may start a freeze-detection effect, then renders the given content
 * through a scaffold under CrystalTheme, with dark or light chosen by the theme manager. When the
 * settings change, the wrapper recomposes, so scale, background effects, border style and
 * background colors follow the current settings.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.rememberScaffoldState
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.components.BackgroundColors
import org.jetbrains.crystal.animations.AnimatedBorderStyle
import org.jetbrains.crystal.animations.LocalAnimatedBorderStyle
import com.jetbrains.toolbox.ui.icons.HardCodedIconPainter
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import org.jetbrains.crystal.WindowContainerSizeFixer
import org.jetbrains.crystal.icons.LocalIconPainter
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.theme.CrystalTheme

/**
 * Holds the services that WithCommonLocalsAndTheme publishes; the constructor only stores them.
 * Most are passed as they are to a matching local, but urlHandler and downloadManager are wrapped
 * in adapters, i18nManager's state feeds two locals, and themeManager also supplies the dark-mode
 * flag.
 */
class CommonComposeSetup(
    private val themeManager: ThemeManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val accountManager: AccountManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val urlHandler: UrlHandler,
    private val windowManager: WindowManager,
    private val dialogManager: DialogManagerImpl,
    private val notificationManager: NotificationManagerImpl,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val serviceManager: ServiceManager,
    private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    private val shellLauncherNameValidator: ShellLauncherNameValidator,
    private val i18nManager: I18nManager,
    private val exitTrigger: ExitTrigger,
) {
    /**
     * Composes block with the common locals, any extraLocals listed after them, and the theme;
     * each composition of this call remembers its own SnackbarHostState.
     */
    @Composable
    fun WithCommonLocalsAndTheme(vararg extraLocals: ProvidedValue<*>, block: @Composable () -> Unit) {
        // Station mode picks between the new and old default background colors further down.
        val stationMode by settingsManager.settings.mapState { it.internal.isStationMode() }.collectAsState()
        val snackbarState = remember { SnackbarHostState() }
        val gateway by settingsManager.settings.mapState { it.internal.gateway }.collectAsState()
        // Background effects are always off when the graphics API is Software, whatever the UI
        // setting says; otherwise the UI setting decides.
        val backgroundEffects by settingsManager.settings.mapState {
            if (it.internal.graphicsApi == GraphicsApi.Software) false else it.ui.backgroundEffects.toBoolean()
        }.collectAsState()

        // Read here, outside the provider, so the scale below multiplies the density inherited
        // from the parent composition.
        val currentDensity = LocalDensity.current
        // With an inherited density of 2.0 and a scale of 1.25, descendants see density 2.5; the
        // one-argument Density constructor leaves fontScale at its default of 1.
        val scale by settingsManager.settings.mapState { it.ui.scale }.collectAsState()

        // Symmetrical when the internal flag is set, Dynamic otherwise.
        val animatedBorderStyle by settingsManager.settings.mapState { settings ->
            if (settings.internal.useSymmetricalAnimatedBorderStyle) {
                AnimatedBorderStyle.Symmetrical
            } else {
                AnimatedBorderStyle.Dynamic
            }
        }.collectAsState()

        // LocalI18n receives the collected value, so readers recompose when the i18n state
        // changes, while LocalLocalization wraps the state flow itself. Minimum interactive
        // component enforcement is turned off, so Material components are not padded out to a
        // minimum touch target.
        CompositionLocalProvider(
            LocalSettingsManager provides settingsManager,
            LocalApplicationsRefresher provides applicationsRefresher,
            LocalAccountManager provides accountManager,
            LocalOsIntegration provides osIntegrationManager,
            LocalUriHandler provides ComposeUrlHandler(urlHandler),
            LocalStorageManager provides storageManager,
            LocalThemeManager provides themeManager,
            LocalI18n provides i18nManager.state.collectAsState().value,
            LocalLocalization provides PlatformLocalizationImpl(i18nManager.state),
            LocalWindowManager provides windowManager,
            LocalDialogManager provides dialogManager,
            LocalNotificationManager provides notificationManager,
            LocalExternalResourceLoader provides ResourceLoader(downloadManager),
            LocalStatisticsManager provides statisticsManager,
            LocalEnterpriseConfigManager provides enterpriseConfigManager,
            LocalMinimumInteractiveComponentEnforcement provides false,
            LocalServiceManager provides serviceManager,
            LocalShellLaunchersDirectoryManager provides shellLaunchersDirectoryManager,
            LocalShellLauncherNameValidator provides shellLauncherNameValidator,
            LocalGatewayIntegration provides gateway,
            LocalUseBackgroundEffects provides backgroundEffects,
            LocalBackgroundColors provides mutableStateOf(if (stationMode) BackgroundColors.newDefaults else BackgroundColors.oldDefaults),
            LocalDensity provides Density(currentDensity.density * scale),
            LocalExitTrigger provides exitTrigger,
            LocalIconPainter provides HardCodedIconPainter,
            LocalAnimatedBorderStyle provides animatedBorderStyle,
            LocalSnackbarHostState provides snackbarState,

            *extraLocals
        ) {
            val detectFreeze = settingsManager.settings.mapState { it.internal.frameFreezeDetectEnabled }.collectAsState()
            // When enabled, the effect keyed on Unit starts once. If the setting turns off, this
            // branch leaves composition and the effect's coroutine is cancelled; turning it on
            // again starts a fresh one.
            if (detectFreeze.value) {
                // Read inside the provider block, so a navigator supplied through extraLocals is
                // the one passed to the effect.
                val navigator = LocalNavigator.current
                LaunchedEffect(key1 = Unit) {
                    navigatorEffect(
                        navigator,
                        this@CommonComposeSetup
                    )
                }
            }

            // Passes the same SnackbarHostState that LocalSnackbarHostState provides, so code
            // using that local and the scaffold share one snackbar host.
            val scaffoldState = rememberScaffoldState(snackbarHostState = rememberSaveable {
                snackbarState
            })
            // Dark mode comes from the theme manager's state, and the theme recomposes when it
            // changes.
            val isDark by themeManager.isDarkTheme.collectAsState()
            CrystalTheme(isDark) {
                scaffoldContent(
                    scaffoldState = scaffoldState,
                    block = block
                )
            }
            // Composed after and outside CrystalTheme, so it sees the common locals but nothing
            // CrystalTheme provides only to its own content.
            WindowContainerSizeFixer()
        }
    }

}
