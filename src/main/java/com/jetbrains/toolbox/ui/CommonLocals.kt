/*
 * Declares composition locals that pass shared services, window data and display flags down a
 * Compose tree without threading them through parameters. Locals whose default calls error must be
 * supplied by an enclosing CompositionLocalProvider before any composable reads them, or the read
 * throws. The rest fall back to a usable default when nothing provides them. The two nullable
 * locals default to null, so their readers must handle that absence.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.desktop.clipboard.Clipboard
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.window.WindowHeaderContentManager
import org.jetbrains.crystal.animations.AnimatedBorderStyle
import kotlinx.coroutines.CoroutineScope

/**
 * With no provider, Gettext.fallback is used, so text still renders without a configured
 * translator.
 */
val LocalI18n = compositionLocalOf<I18n> { Gettext.fallback }

val LocalSnackbarManager =
  compositionLocalOf<SnackbarManager> { error("No Snackbar Manager provided") }

val LocalSnackbarHostState =
  compositionLocalOf<SnackbarHostState> { error("No SnackbarHostState provided") }

val LocalEntityRendererHelper =
  compositionLocalOf<EntityRendererHelper> { error("No EntityRendererHelper provided") }

/**
 * Gradients are drawn by default; a provider must supply false to turn them off.
 */
val LocalUseBackgroundGradients = compositionLocalOf { true }
/**
 * Layouts are narrow unless a provider supplies true.
 */
val LocalWideMode = compositionLocalOf { false }

val LocalStatisticsManager = compositionLocalOf<StatisticsManager> { error("No Statistics Manager provided") }

/**
 * Null when no provider sets an environment id, so readers must handle that case.
 */
@Suppress("CompositionLocalAllowlist")
val LocalRemoteEnvironmentId = compositionLocalOf<DevEnvironmentId?> { null }

val LocalSettingsManager =
  compositionLocalOf<SettingsManager> { error("No Settings provided") }

/**
 * Holds a MutableState rather than a plain value, so readers can both observe the colors and
 * replace them; without a provider, the state starts from unknownBackgroundColors converted by
 * fromPluginColors.
 */
val LocalBackgroundColors = compositionLocalOf<MutableState<BackgroundColors>> {
  mutableStateOf(unknownBackgroundColors.fromPluginColors())
}

/**
 * Null by default, so readers must check that a native header bridge exists before using it.
 */
val LocalNativeWindowHeaderBridge = compositionLocalOf<NativeWindowHeaderBridge?> { null }

val LocalWindowHeaderContentManager = compositionLocalOf<WindowHeaderContentManager> {
  error("No WindowHeaderContentManager provided")
}

/**
 * The border animation is symmetrical unless a provider picks another AnimatedBorderStyle.
 */
@Suppress("CompositionLocalAllowlist")
val LocalAnimatedBorderStyle = compositionLocalOf { AnimatedBorderStyle.Symmetrical }

/**
 * The window the composition draws; each window provides its own.
 */
val LocalWindowId = compositionLocalOf<WindowId> { error("No WindowId provided") }

/**
 * The application's scope, for work that must outlive the composable that starts it.
 */
val LocalAppCoroutineScope = compositionLocalOf<CoroutineScope> { error("No application CoroutineScope provided") }

/**
 * The scope actions run in; it carries the entity store's context.
 */
val LocalActionScope = compositionLocalOf<CoroutineScope> { error("No action CoroutineScope provided") }

/**
 * The data actions see; composables add their own keys with ActionContext.with, starting from the
 * empty context.
 */
val LocalActionContext = compositionLocalOf { ActionContext.Empty }

/**
 * Reading this without a provided Clipboard throws.
 */
val LocalSystemClipboard = compositionLocalOf<Clipboard> { error("No Clipboard provided") }

/**
 * Whether translucent background effects are drawn; off unless a provider turns them on.
 */
val LocalShowBackgroundEffects = compositionLocalOf { false }
