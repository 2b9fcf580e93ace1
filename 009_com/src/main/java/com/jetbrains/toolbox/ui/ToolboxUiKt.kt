/*
 * Declares one Compose composition local for each Toolbox service, so composables can read
 * managers, the translator and the shared UI global state from the composition tree instead of
 * taking them as parameters. None has a usable default: each default factory calls error, so
 * reading .current with no matching provider above it throws IllegalStateException with that
 * service's message. Some entry point must therefore provide every local that a composable reads
 * before the composable runs. These are built with compositionLocalOf, so providing a different
 * instance later recomposes the composables that read that local.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.manager.ApplicationDiskUsage
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import name.kropp.kotlinx.gettext.I18n

/**
 * The default lambda runs only when no provider supplies a value. It throws instead of returning a
 * fallback, so a missing provider fails at the first read rather than quietly creating a second
 * manager.
 */
val LocalApplicationManager = compositionLocalOf<ApplicationManager> {
  error("ApplicationManager not set")
}

val LocalProjectManager = compositionLocalOf<ProjectManager> {
  error("Local ProjectManager is not set")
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

val LocalUpdateManager = compositionLocalOf<UpdateManager> {
  error("No UpdateManager provided")
}

val LocalDiskUsage = compositionLocalOf<ApplicationDiskUsage> {
  error("No DiskUsage provided")
}

val LocalThemeManager = compositionLocalOf<ThemeManager> {
  error("No ThemeManager provided")
}

/**
 * Reading LocalI18n.current without a provider also throws, so any composable that translates its
 * text needs this local supplied higher up the tree.
 */
val LocalI18n = compositionLocalOf<I18n> {
  error("No UI translator provided")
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

val LocalEnterpriseInvitationManager = compositionLocalOf<EnterpriseInvitationManager> {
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

/**
 * ToolManager, ToolLauncher, ProcessLauncher and MigrationManager follow the same pattern, one
 * local per type, so providing one of them does not satisfy reads of another.
 */
val LocalToolManager = compositionLocalOf<ToolManager> {
  error("No Tool Manager provided")
}

val LocalToolLauncher = compositionLocalOf<ToolLauncher> {
  error("No Tool Launcher provided")
}

val LocalProcessLauncher = compositionLocalOf<ProcessLauncher> {
  error("No Process Launcher provided")
}

val LocalMigrationManager = compositionLocalOf<MigrationManager> {
  error("No Migration Manager provided")
}

/**
 * The global UI state has the same throwing default and must be provided like any of the services
 * above.
 */
val LocalUiGlobalState = compositionLocalOf<UIGlobalState> {
  error("No UI Global State provided")
}
