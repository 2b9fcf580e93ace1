/*
 * Reports the application as backgrounded whenever no Compose window is shown, by inverting the
 * window manager's any-window-shown state flow.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.scope.Scope

internal class ComposeWindowBackgroundState(scope: Scope) : ApplicationBackgroundState {
    override val isBackground: StateFlow<Boolean> =
        scope.get<ComposeWindowManager>().isAnyWindowShownFlow.mapState { it.not() }
}
