/*
 * Adapts a flow of feeds into a flow of subscriptions: each value is cast to FeedV2WithSource,
 * parsed by the provider, then emitted downstream.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.manager.FeedV2WithSource
import kotlinx.coroutines.flow.FlowCollector

class SubscriptionsMapCollector<T>(
    private val downstream: FlowCollector<Any?>,
    private val provider: AvailableSubscriptionsProviderImpl
) : FlowCollector<T> {
    /**
     * The cast is unchecked, so any value that is not a FeedV2WithSource throws ClassCastException
     * here.
     */
    override suspend fun emit(value: T) = downstream.emit(
        provider.parseFeedToSubscriptions(value as FeedV2WithSource)
    )
}
