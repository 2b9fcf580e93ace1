/*
 * Adapts a stream of installed-tool lists into subscription overview states by pairing each list
 * with the fixed subscription and passing the result downstream.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionOverviewStateCollector(
    private val downstream: FlowCollector<SubscriptionOverviewViewState>,
    private val subscription: Subscription
) : FlowCollector<List<InstalledTool>> {
    /**
     * Emits once per incoming list, so an empty list still produces a state.
     */
    override suspend fun emit(value: List<InstalledTool>) {
        downstream.emit(SubscriptionOverviewViewState.of(subscription, value))
    }
}
