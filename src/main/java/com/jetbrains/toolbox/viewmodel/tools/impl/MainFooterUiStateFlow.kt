package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps [MainFooterState] into [MainFooterUiState]: idle when there is no state,
 * otherwise awaiting the EUA for the state's tool.
 */
class MainFooterUiStateFlow(
    private val source: Flow<MainFooterState?>,
) : Flow<MainFooterUiState> {
    override suspend fun collect(collector: FlowCollector<MainFooterUiState>) {
        source.collect { state ->
            collector.emit(
                when (state) {
                    // Each source value yields one UI state; null means nothing is pending, so the
                    // footer shows Idle.
                    null -> MainFooterUiState.Idle
                    else -> MainFooterUiState.AwaitingEua(state.toolName)
                }
            )
        }
    }
}
