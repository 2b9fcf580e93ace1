/*
 * Writes each emitted view state into the shared MutableStateFlow, replacing the previous value;
 * equal consecutive values do not notify StateFlow collectors.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class SubscriptionStateCollector constructor(private val state: MutableStateFlow<SubscriptionOverviewViewState>) :
    FlowCollector<SubscriptionOverviewViewState> {
    override suspend fun emit(value: SubscriptionOverviewViewState) {
        state.value = value
    }
}
