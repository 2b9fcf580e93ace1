/*
 * Feeds a transformLatest collector either a single empty subscriptions value or a live
 * subscriptions stream, chosen by the TBE connection flag.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun ToolsListViewModelImpl.flatMapLatest(
    transformLatestCollector: FlowCollector<DisplayedAvailableSubscriptions.Subscriptions>,
    connectedToTbe: Boolean):Unit {
    // While connected to TBE no subscriptions are offered
    val flat = if (connectedToTbe) {
        flowOf(DisplayedAvailableSubscriptions.Subscriptions.empty)
    } else {
        // The lambda throws away the license state's value, so only the subscriptions list is
        // emitted.
        combineStates(
            availableSubscriptionsProvider.state,
            productLicenseProvider.state
        ) { subscriptions, _ -> subscriptions }
    }
    return transformLatestCollector.emitAll(flat)
}
