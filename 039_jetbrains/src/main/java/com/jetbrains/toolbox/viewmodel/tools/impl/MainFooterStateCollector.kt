/*
 * Maps each upstream value to a footer state: null gives Idle, and any other value gives
 * AwaitingEua carrying the value's tool name.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import kotlinx.coroutines.flow.FlowCollector

internal class MainFooterStateCollector<T>(
    private val downstream: FlowCollector<MainFooterUiState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as MainFooterState?)?.let { MainFooterUiState.AwaitingEua(it.toolName) } ?: MainFooterUiState.Idle)
    }
}
