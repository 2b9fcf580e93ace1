/*
 * Derives the application's background state by inverting the window manager's any-window-shown
 * flow and holding it as a StateFlow in the container's unqualified coroutine scope.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.ui.window.ComposeWindowManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

import org.koin.core.scope.Scope

/**
 * Upstream collection starts only at the first subscriber (Lazily), so until then the value reads
 * true.
 */
class ToolboxApplicationBackgroundState(thisSingle: Scope) : ApplicationBackgroundState {

  // The application counts as being in the background while no window is shown.
  override val isBackground: StateFlow<Boolean> = InvertedWindowShownFlow(
    thisSingle.get<ComposeWindowManager>().isAnyWindowShownFlow()
  ).stateIn(
    scope = thisSingle.get<CoroutineScope>(),
    started = SharingStarted.Lazily,
    initialValue = true
  )
}
