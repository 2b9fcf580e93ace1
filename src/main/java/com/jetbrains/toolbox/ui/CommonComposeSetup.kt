/*
 * Builds the composition locals that each app window's content receives. CommonComposeSetup hands
 * settings, theme, i18n, entity rendering, image ids and shortcuts to CommonComposeSetupBase, and
 * supplies the other services as extraLocals, one array of provided values wrapped in a
 * SingleStateFlow. Most entries provide a service as it was injected. Two are adapters:
 * LocalUriHandler gets a ComposeUrlHandler over the UrlHandler, and LocalExternalResourceLoader
 * gets a ResourceLoader over the DownloadManager. A link that Compose opens therefore reaches the
 * app's UrlHandler, and an external resource that Compose loads goes through the ResourceLoader
 * built on the app's DownloadManager.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.I18nManager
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
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.LocalExternalResourceLoader

/**
 * The app's window setup: the common locals and theme of [CommonComposeSetupBase], plus the app's
 * services as composition locals for every window's content.
 */
class CommonComposeSetup(
    themeManager: ThemeManager,
    applicationsRefresher: ApplicationsRefresher,
    accountManager: AccountManager,
    osIntegrationManager: OSIntegrationManager,
    urlHandler: UrlHandler,
    windowManager: WindowManager,
    dialogManager: DialogManagerImpl,
    notificationManager: NotificationManagerImpl,
    settingsManager: SettingsManager,
    storageManager: StorageManager,
    downloadManager: DownloadManager,
    statisticsManager: StatisticsManager,
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    shellLauncherNameValidator: ShellLauncherNameValidator,
    i18nManager: I18nManager,
    exitTrigger: ExitTrigger,
    entityRendererHelper: EntityRendererHelper,
    imageIdResolver: ImageIdResolver,
    lifecycleTracker: AppLifecycleTracker,
    directShortcutResolver: DirectShortcutResolver,
) : CommonComposeSetupBase(settingsManager, themeManager, i18nManager, entityRendererHelper, imageIdResolver, directShortcutResolver) {

    /**
     * The services never change, so one array serves every window.
     */
    override val extraLocals: StateFlow<Array<ProvidedValue<*>>> = SingleStateFlow(
        arrayOf(
            LocalApplicationsRefresher provides applicationsRefresher,
            LocalAccountManager provides accountManager,
            LocalOsIntegration provides osIntegrationManager,
            LocalUriHandler provides ComposeUrlHandler(urlHandler),
            LocalStorageManager provides storageManager,
            LocalWindowManager provides windowManager,
            LocalDialogManager provides dialogManager,
            LocalNotificationManager provides notificationManager,
            LocalExternalResourceLoader provides ResourceLoader(downloadManager),
            LocalStatisticsManager provides statisticsManager,
            LocalEnterpriseConfigManager provides enterpriseConfigManager,
            LocalEnterpriseToolboxSettingsProvider provides enterpriseToolboxSettingsProvider,
            LocalShellLaunchersDirectoryManager provides shellLaunchersDirectoryManager,
            LocalShellLauncherNameValidator provides shellLauncherNameValidator,
            LocalExitTrigger provides exitTrigger,
            LocalLifecycleTracker provides lifecycleTracker,
        )
    )
}

/**
 * Opens the links of Compose text and components through the app's [UrlHandler].
 */
class ComposeUrlHandler(private val urlHandler: UrlHandler) : UriHandler {
    /**
     * The URI string reaches UrlHandler.openUrl as it is, with no parsing or checks here. Every
     * link a window opens through LocalUriHandler therefore gets the UrlHandler's own handling,
     * including for an empty or malformed string.
     */
    override fun openUri(uri: String) = urlHandler.openUrl(uri)
}
