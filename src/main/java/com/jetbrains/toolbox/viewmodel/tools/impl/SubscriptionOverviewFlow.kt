package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Turns each emitted tool list into a view state for the given subscription.
internal class SubscriptionOverviewFlow(
    private val upstream: Flow<*>,
    private val subscription: Subscription,
) : Flow<SubscriptionOverviewViewState> {
    /**
     * Each collect starts a fresh upstream collection, turning each list into one view state, in
     * order.
     */
    override suspend fun collect(collector: FlowCollector<SubscriptionOverviewViewState>) {
        upstream.collect(SubscriptionToolsCollector(collector, subscription))
    }
}
