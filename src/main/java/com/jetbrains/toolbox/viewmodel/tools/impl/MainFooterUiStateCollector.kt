/*
 * Maps footer states to UI states: a present state becomes AwaitingEua with its tool name, and
 * null becomes Idle.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import kotlinx.coroutines.flow.FlowCollector

internal class MainFooterUiStateCollector(private val downstream: FlowCollector<MainFooterUiState?>) :
    FlowCollector<MainFooterState?> {
    override suspend fun emit(value: MainFooterState?) {
        // The null sent after acceptance therefore resets the UI to Idle.
        downstream.emit(
            value?.let {
                MainFooterUiState.AwaitingEua(value.toolName)
            } ?: MainFooterUiState.Idle
        )
    }

}
