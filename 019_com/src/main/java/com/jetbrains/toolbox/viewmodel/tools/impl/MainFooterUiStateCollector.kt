/*
 * Maps the nullable footer state to a UI state and forwards each value once: a present state
 * becomes AwaitingEua with its tool name, and null becomes Idle.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import kotlinx.coroutines.flow.FlowCollector

class MainFooterUiStateCollector<T>(private val downstream: FlowCollector<MainFooterUiState>) :
    FlowCollector<MainFooterState?> {
    override suspend fun emit(value: MainFooterState?) {
        downstream.emit(value?.let { MainFooterUiState.AwaitingEua(it.toolName) } ?: MainFooterUiState.Idle)
    }

}
