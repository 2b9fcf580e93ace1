package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import kotlinx.coroutines.flow.StateFlow

/** The subscriptions on offer; [state] holds the current list. */
interface AvailableSubscriptionsProvider {
    val state: StateFlow<List<Subscription>>
}
