/*
 * Declares composition locals that hand application-wide services and two flags down the Compose
 * tree, so composables read them instead of taking them as parameters. A CompositionLocalProvider
 * above the reader supplies each value. Most locals here default to a lambda calling error, which
 * throws IllegalStateException when read with no provider. The main window manager local defaults
 * to null and both flags default to false, so those three can be read without a provider.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl

/**
 * Each throwing default fails on first read, so providers must wrap every composable that reads
 * these locals. A new provided value recomposes only the readers of that local.
 */
val LocalApplicationsRefresher = compositionLocalOf<ApplicationsRefresher> {
  // The message becomes the exception's text, so a missing provider shows up by name in the
  // failure.
  error("ApplicationsRefresher not set")
}
val LocalAccountManager = compositionLocalOf<AccountManager> { error("AccountManager not set") }
val LocalOsIntegration = compositionLocalOf<OSIntegrationManager> { error("No OS integration provided") }
val LocalStorageManager = compositionLocalOf<StorageManager> { error("No Storage provided") }
val LocalWindowManager = compositionLocalOf<WindowManager> { error("No WindowManager provided") }
  /**
   * Typed to the concrete DialogManagerImpl, so a provider must supply that class or a subclass.
   */
  val LocalDialogManager = compositionLocalOf<DialogManagerImpl> {
    error("No DialogManager provided")
}
/**
 * The default lambda runs only when no provider sits above the reader, so a provided value never
 * reaches the error call here or in the throwing locals that follow.
 */
val LocalNotificationManager = compositionLocalOf<NotificationManager> { error("No Notification Manager provided") }
val LocalEnterpriseConfigManager = compositionLocalOf<EnterpriseConfigManager> { error("No Enterprise Config Manager provided") }
val LocalEnterpriseToolboxSettingsProvider = compositionLocalOf<EnterpriseToolboxSettingsProvider> { error("No Enterprise Toolbox Setting Provider provided") }
val LocalServiceManager = compositionLocalOf<ServiceManager> { error("No Service Manager provided") }
val LocalShellLaunchersDirectoryManager =
  compositionLocalOf<ShellLaunchersDirectoryManager> { error("No Shell Launchers Directory Manager provided") }

val LocalShellLauncherNameValidator = compositionLocalOf<ShellLauncherNameValidator> {
  error("No Shell Launcher Name Validator provided")
}

val LocalExitTrigger = compositionLocalOf<ExitTrigger> { error("No Exit Trigger provided") }

val LocalLifecycleTracker =
  compositionLocalOf<AppLifecycleTracker> { error("No Lifecycle Tracker provided") }

/**
 * Null when no main window manager is provided; readers must handle null.
 */
val LocalMainWindowManager = compositionLocalOf<MainWindowManager?> { null }

/**
 * The suppression covers only this declaration; the Boolean type is inferred from the false
 * default, so plugin integration reads as off without a provider.
 */
@Suppress("CompositionLocalAllowlist")
val LocalPluginsIntegrationEnabled = compositionLocalOf { false }

val LocalToolboxAppViewManager = compositionLocalOf<ToolboxAppViewManager> { error("No ToolboxAppViewManager provided") }

/**
 * This is separate from LocalToolboxAppViewManager: providing one does not satisfy a read of the
 * other.
 */
val LocalProviderViewManager = compositionLocalOf<ProviderViewManager> { error("No ProviderViewManager provided") }

val LocalTrayIconManager = compositionLocalOf<TrayIconManager> { error("No TrayIconManager provided") }
/**
 * Like LocalPluginsIntegrationEnabled, this is a Boolean that defaults to false, so gateway
 * integration reads as off unless a provider sets true; unlike it, it carries no lint suppression.
 */
val LocalGatewayIntegration = compositionLocalOf { false }
