/*
 * Chooses which subscriptions stream to forward into the caller's collector, based on the
 * connectedToTbe flag.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ToolsListViewModelImplFlatMapLatest(
    private val toolsListViewModel: ToolsListViewModelImpl
) {
    suspend operator fun invoke(
        collector: FlowCollector<DisplayedAvailableSubscriptions.Subscriptions>,
        connectedToTbe: Boolean,
    ) {
        // When connected, a single empty value is emitted and the flow completes; otherwise both
        // provider states are combined through AvailableSubscriptionsCombiner.
        val target: Flow<DisplayedAvailableSubscriptions.Subscriptions> = if (connectedToTbe) {
            flowOf(DisplayedAvailableSubscriptions.Subscriptions.empty)
        } else {
            combineStates(
                toolsListViewModel.availableSubscriptionsProvider.state,
                toolsListViewModel.productLicenseProvider.state,
                AvailableSubscriptionsCombiner
            )
        }

        // emitAll suspends for as long as target keeps emitting.
        collector.emitAll(target)
    }
}
