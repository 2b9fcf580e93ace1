package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Emits `true` each time the window is shown while the license limit is exceeded, or a single `false` otherwise.
 */
class EnterpriseLicenseLimitDialogViewModel_1_invokeSuspend_inlined_flatMapLatest_1(
    private val windowManager: WindowManager,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Boolean>,
        licenseLimitReached: Boolean,
    ) {
        (if (licenseLimitReached) {
            // While the limit is reached, states other than Shown are dropped, so this branch
            // never emits false.
            windowManager.windowState
                .map { it == WindowState.Shown }
                .filter { it }
        } else {
            // One false value is emitted when the limit is not reached.
            SingleStateFlow(false)
        }).also { collector.emitAll(it) }
    }
}
