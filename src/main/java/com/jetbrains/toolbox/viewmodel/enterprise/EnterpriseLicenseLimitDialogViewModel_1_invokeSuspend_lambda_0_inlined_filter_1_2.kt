package com.jetbrains.toolbox.viewmodel.enterprise

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes only the `true` values to the collector below.
 */
class EnterpriseLicenseLimitDialogViewModel_1_invokeSuspend_lambda_0_inlined_filter_1_2<T>(private val downstream: FlowCollector<T>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null or non-Boolean value throws here rather than being dropped.
        if (value as Boolean) {
            downstream.emit(value)
        }
    }
}
