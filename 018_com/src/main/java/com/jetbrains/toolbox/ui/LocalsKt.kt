/*
 * Declares Compose composition locals that pass app-wide managers and UI flags down the composable
 * tree without threading them through parameters. A root composable must supply each manager
 * through CompositionLocalProvider before any descendant reads it with current. For most locals
 * the default factory calls error, so reading one that no ancestor provided throws
 * IllegalStateException with that message. A few locals instead fall back to a usable default: a
 * fallback translator, default background colors, fixed Boolean flags or null. Because all are
 * built with compositionLocalOf, replacing a provided value recomposes only the composables that
 * read it.
 */
@file:JvmName("LocalsKt")

package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.ui.window.CustomHeaderInfo
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import name.kropp.kotlinx.gettext.Gettext
import name.kropp.kotlinx.gettext.I18n

/**
 * Reading this outside a provider throws, as does every local here whose default calls error, so
 * new screens must sit under the root provider.
 */
val LocalApplicationsRefresher: ProvidableCompositionLocal<ApplicationsRefresher> =
    compositionLocalOf { error("ApplicationsRefresher not set") }
val LocalAccountManager: ProvidableCompositionLocal<AccountManager> =
    compositionLocalOf { error("AccountManager not set") }
val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> =
    compositionLocalOf { error("No OS integration provided") }
val LocalSettingsManager: ProvidableCompositionLocal<SettingsManager> =
    compositionLocalOf { error("No Settings provided") }
val LocalStorageManager: ProvidableCompositionLocal<StorageManager> =
    compositionLocalOf { error("No Storage provided") }
val LocalThemeManager: ProvidableCompositionLocal<ThemeManager> =
    compositionLocalOf { error("No ThemeManager provided") }
/**
 * Falls back to Gettext.fallback instead of throwing, so strings still render in previews or
 * subtrees where no translator was provided.
 */
val LocalI18n: ProvidableCompositionLocal<I18n> =
    compositionLocalOf { Gettext.fallback }
val LocalSnackbarManager: ProvidableCompositionLocal<SnackbarManager> =
    compositionLocalOf { error("No Snackbar Manager provided") }
val LocalWindowManager: ProvidableCompositionLocal<WindowManager> =
    compositionLocalOf { error("No WindowManager provided") }
val LocalSnackbarHostState: ProvidableCompositionLocal<SnackbarHostState> =
    compositionLocalOf { error("No SnackbarHostState provided") }
/**
 * Typed as the concrete DialogManagerImpl, so a provider must pass that class rather than some
 * other dialog manager.
 */
val LocalDialogManager: ProvidableCompositionLocal<DialogManagerImpl> =
    compositionLocalOf { error("No DialogManager provided") }
val LocalNotificationManager: ProvidableCompositionLocal<NotificationManager> =
    compositionLocalOf { error("No Notification Manager provided") }
val LocalStatisticsManager: ProvidableCompositionLocal<StatisticsManager> =
    compositionLocalOf { error("No Statistics Manager provided") }
val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> =
    compositionLocalOf { error("No Enterprise Config Manager provided") }
val LocalServiceManager: ProvidableCompositionLocal<ServiceManager> =
    compositionLocalOf { error("No Service Manager provided") }

val LocalShellLaunchersDirectoryManager: ProvidableCompositionLocal<ShellLaunchersDirectoryManager> =
    compositionLocalOf { error("No Shell Launchers Directory Manager provided") }

val LocalShellLauncherNameValidator: ProvidableCompositionLocal<ShellLauncherNameValidator> =
    compositionLocalOf { error("No Shell Launcher Name Validator provided") }

/**
 * Provides a MutableState holder rather than the colors themselves, so a descendant can replace
 * the colors and every reader of that state recomposes. Without a provider, the holder starts at
 * BackgroundColors.oldDefaults.
 */
val LocalBackgroundColors: ProvidableCompositionLocal<MutableState<BackgroundColors>> =
    compositionLocalOf { mutableStateOf(BackgroundColors.oldDefaults) }

val LocalExitTrigger: ProvidableCompositionLocal<ExitTrigger> =
    compositionLocalOf { error("No Exit Trigger provided") }

/**
 * Background effects stay on unless an ancestor provides false.
 */
val LocalUseBackgroundEffects: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Composables assume the narrow layout unless an ancestor provides true.
 */
val LocalIsWideMode: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Null means no ancestor supplied header information, so readers must handle that case rather than
 * assume a custom header.
 */
val LocalCustomHeaderInfo: ProvidableCompositionLocal<CustomHeaderInfo?> = compositionLocalOf { null }

/**
 * Also nullable: null when no main window manager was provided above the reader.
 */
val LocalMainWindowManager: ProvidableCompositionLocal<MainWindowManager?> = compositionLocalOf { null }

/**
 * Defaults to false, so the UI acts as not gateway-integrated unless an ancestor provides true.
 */
val LocalGatewayIntegration: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
/**
 * Stays null until a provider sets a remote environment id.
 */
val LocalRemoteEnvironmentId: ProvidableCompositionLocal<DevEnvironmentId?> = compositionLocalOf { null }
