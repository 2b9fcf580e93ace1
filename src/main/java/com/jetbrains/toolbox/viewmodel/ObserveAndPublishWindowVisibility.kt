package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.tinylog.kotlin.Logger

/**
 * Follows whether the window is shown for as long as the calling scope lives and reports each change for [viewModel]
 * (written from OnboardingViewModelImpl's call; the reports go to the log).
 */
suspend fun WindowManager.observeAndPublishWindowVisibility(viewModel: Any) {
    windowState.map { it == WindowState.Shown }.distinctUntilChanged().collect { visible ->
        Logger.debug { "${viewModel::class.simpleName}: window ${if (visible) "shown" else "not shown"}" }
    }
}
