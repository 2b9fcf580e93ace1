/*
 * Declares the composition locals through which composables reach the application's managers,
 * launchers and shared UI state without passing them down as parameters. A root composable must
 * bind each one with CompositionLocalProvider before any descendant reads it. Most defaults call
 * error(), so reading an unbound local throws IllegalStateException during composition instead of
 * running with a missing service. Because these use compositionLocalOf rather than the static
 * variant, providing a new value recomposes only the composables that actually read it.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.ui.components.BackgroundColors

import name.kropp.kotlinx.gettext.Gettext
import name.kropp.kotlinx.gettext.I18n

/**
 * Missing-provider defaults like this one fail fast, and the message names which binding was left
 * out of the provider setup.
 */
val LocalApplicationManager = compositionLocalOf<ApplicationManager> {
  error("ApplicationManager not set")
}
val LocalAccountManager = compositionLocalOf<AccountManager> {
  error("AccountManager not set")
}
val LocalOsIntegration = compositionLocalOf<OSIntegrationManager> {
  error("No OS integration provided")
}
val LocalSettingsManager = compositionLocalOf<SettingsManager> {
  error("No Settings provided")
}
val LocalStorageManager = compositionLocalOf<StorageManager> {
  error("No Storage provided")
}
val LocalThemeManager = compositionLocalOf<ThemeManager> {
  error("No ThemeManager provided")
}
/**
 * Unlike the service locals, translation has a usable default, so text lookups keep working
 * through Gettext.fallback when no I18n is provided higher up.
 */
val LocalI18n = compositionLocalOf<I18n> {
  Gettext.fallback
}
val LocalSnackbarManager = compositionLocalOf<SnackbarManager> {
  error("No Snackbar Manager provided")
}
val LocalStatisticsManager = compositionLocalOf<StatisticsManager> {
  error("No Statistics Manager provided")
}
val LocalEnterpriseConfigManager = compositionLocalOf<EnterpriseConfigManager> {
  error("No Enterprise Config Manager provided")
}
val LocalServiceManager = compositionLocalOf<ServiceManager> {
  error("No Service Manager provided")
}
val LocalEndUserAgreementManager = compositionLocalOf<EndUserAgreementManager> {
  error("No End User Agreement Manager provided")
}
val LocalOnboardingManager = compositionLocalOf<OnboardingManager> {
  error("No Onboarding Manager provided")
}
val LocalShellLaunchersDirectoryManager = compositionLocalOf<ShellLaunchersDirectoryManager> {
  error("No Shell Launchers Directory Manager provided")
}
val LocalShellLauncherNameValidator = compositionLocalOf<ShellLauncherNameValidator> {
  error("No Shell Launcher Name Validator provided")
}
val LocalToolManager = compositionLocalOf<ToolManager> {
  error("No Tool Manager provided")
}
val LocalToolLauncher = compositionLocalOf<ToolLauncher> {
  error("No Tool Launcher provided")
}
val LocalProcessLauncher = compositionLocalOf<ProcessLauncher> {
  error("No Process Launcher provided")
}
val LocalToolStatusManager = compositionLocalOf<ToolStatusManager> {
  error("No Tool Status Manager provided")
}
/**
 * The local carries a MutableState rather than plain colors, so a descendant can assign a new
 * value and every composable reading it recomposes without the local being re-provided.
 */
val LocalBackgroundColors = compositionLocalOf {
  mutableStateOf(BackgroundColors.defaults)
}
val LocalExitTrigger = compositionLocalOf<ExitTrigger> {
  error("No Exit Trigger provided")
}
/**
 * Nullable with a null default, so reading it never throws, and readers must handle the case where
 * no environment id was provided.
 */
val LocalRemoteEnvironmentId = compositionLocalOf<DevEnvironmentId?> { null }
