package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits whether the remaining scroll distance is above the threshold for showing the scroll-to-end button.
public class ScrollToEndButtonVisibilityFlow(
    private val remainingScrollFlow: Flow<Int>,
    private val scrollToEndButtonThreshold: Int,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // With threshold 100, a remaining 100 gives false and 101 gives true. Repeated values are
        // emitted again.
        remainingScrollFlow.collect { remainingScroll ->
            collector.emit(remainingScroll > scrollToEndButtonThreshold)
        }
    }
}
