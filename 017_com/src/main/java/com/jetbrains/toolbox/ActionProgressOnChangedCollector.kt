package com.jetbrains.toolbox

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collect updates of [ProgressState] and invoke [action] on every change
 */
class ActionProgressOnChangedCollector(
    private val action: suspend (ProgressState) -> Any
) : FlowCollector<ProgressState> {
    override suspend fun emit(value: ProgressState) {
        action(value)
    }
}
