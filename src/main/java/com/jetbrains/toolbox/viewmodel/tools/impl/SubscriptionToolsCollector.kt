/*
 * Pairs each upstream value, taken as a list of ToolItem, with the fixed subscription and emits
 * the resulting SubscriptionOverviewViewState downstream.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionToolsCollector<T>(
    private val downstream: FlowCollector<SubscriptionOverviewViewState>,
    private val subscription: Subscription,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(SubscriptionOverviewViewState.of(subscription, value as List<ToolItem>))
    }
}
