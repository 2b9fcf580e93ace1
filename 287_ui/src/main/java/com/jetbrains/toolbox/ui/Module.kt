package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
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
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.window.MacMenuBar
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module
import kotlin.coroutines.CoroutineContext

val uiModule = module {
  single {
    // The single bind makes NotificationManager and NotificationManagerImpl resolve to the same
    // instance. It also needs a CoroutineContext registered under the "rhizome" qualifier.
    NotificationManagerImpl(get<I18nManager>().state, get<CoroutineScope>(), get<CoroutineContext>(named("rhizome")))
  } bind NotificationManager::class


  single {
    App(get<SettingsManager>(), get<CoroutineScope>())
  }

  single {
    // Every type below must be defined in a loaded module, or Koin fails when CommonComposeSetup
    // is first resolved.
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
  }
  // The platform is checked once, when the module is built, not on each lookup. On other platforms
  // the definition resolves to null, so anything that injects MenuBarComposable must handle null.
  if (DesktopPlatform.CurrentPlatform.isMac) {
    single<MenuBarComposable?> {
      {
        // These get calls run each time the lambda is invoked, not when the single is created.
        MacMenuBar(this, get<I18n>(), get<SettingsManager>())
      }
    }
  } else {
    single<MenuBarComposable?> { null }
  }

  registerUiDefinitions(this)
}
