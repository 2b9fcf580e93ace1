/*
 * Adapts a flow collector so each upstream value is cast to FeedV2WithSource, parsed into
 * subscriptions by the provider, and the resulting list emitted downstream.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.manager.FeedV2WithSource
import kotlinx.coroutines.flow.FlowCollector

class SpecialInlinedMapCollector<T>(
    private val downstream: FlowCollector<Any?>,
    private val provider: AvailableSubscriptionsProviderImpl
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val p0 = value as FeedV2WithSource
        val list = provider.parseFeedToSubscriptions(p0)
        downstream.emit(list)
    }
}
