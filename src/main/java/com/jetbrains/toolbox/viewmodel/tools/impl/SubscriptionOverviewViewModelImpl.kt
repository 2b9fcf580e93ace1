/*
 * Builds a subscription overview whose state starts as the subscription with no tools and then
 * follows each tool list from ToolStateManager. The collection runs in the given coroutineScope
 * and writes into a MutableStateFlow, which the view model exposes read-only, so readers see a
 * value before the first emission.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class SubscriptionOverviewViewModelImpl(
    override val state: StateFlow<SubscriptionOverviewViewState>,
) : SubscriptionOverviewViewModel {
    companion object {
        fun create(
            subscription: Subscription,
            toolStateManager: ToolStateManager,
            coroutineScope: CoroutineScope,
        ): SubscriptionOverviewViewModel? {
            val initialState = SubscriptionOverviewViewState.of(subscription, emptyList())
            val stateFlow = MutableStateFlow(initialState)
            // The collection lives as long as the scope or the upstream flow, and create returns
            // without waiting for it.
            coroutineScope.async {
                SubscriptionOverviewFlow(toolStateManager.subscriptionOverview(subscription.id), subscription)
                    .collect(SubscriptionStateCollector(stateFlow))
            }
            return SubscriptionOverviewViewModelImpl(stateFlow)
        }
    }
}
