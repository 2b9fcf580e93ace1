package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts the window state into a boolean (`true` when shown) before passing it down to the subsequent collectors.
 */
class EnterpriseLicenseLimitDialogViewModel_1_invokeSuspend_lambda_0_inlined_map_1_2<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null and every state other than Shown become false, and a value of any other type throws
        // ClassCastException.
        downstream.emit((value as WindowState?) == WindowState.Shown)
    }
}
