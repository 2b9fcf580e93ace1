/*
 * Derives the application's background flag by inverting the window manager's shown-windows flow
 * and caching the latest value.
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
 * Reads true until the first collection starts the lazy upstream subscription, which then stays
 * active in the injected coroutine scope.
 */
internal class WindowBackgroundState(scope: Scope) : ApplicationBackgroundState {

    // The application counts as in the background while no window is shown.
    override val isBackground: StateFlow<Boolean> =
        NegatedWindowShownFlow(scope.get<ComposeWindowManager>().isAnyWindowShownFlow)
            .stateIn(scope.get<CoroutineScope>(), SharingStarted.Lazily, true)
}
