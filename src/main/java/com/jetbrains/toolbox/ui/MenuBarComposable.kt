package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import org.koin.core.scope.Scope

/**
 * The native menu bar a window shows (macOS only); the ui module binds one, or null elsewhere.
 */
typealias MenuBarComposable = @Composable FrameWindowScope.() -> Unit

/**
 * The menu bar part of a window's content: the ui module's [MenuBarComposable], shown in [windowScope] when one is bound.
 */
@Composable
fun composeWindowContent(scope: Scope, windowScope: FrameWindowScope) {
  scope.getOrNull<MenuBarComposable>()?.invoke(windowScope)
}
