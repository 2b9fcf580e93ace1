/*
 * Mirrors the provider's subscription list into the entity store: each emitted list deletes
 * entities whose ids are gone, then upserts every subscription with its list position as its
 * order.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.koin.WorkerScope
import com.jetbrains.toolbox.platform.tools.entities.available.AvailableSubscriptionEntity
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider

import fleet.kernel.change

import kotlinx.coroutines.launch

internal fun WorkerScope.availableSubscriptionsSyncWorker(
    subscriptionsProvider: AvailableSubscriptionsProvider,
) {
    launch {
        // Runs once per emission until the worker scope is cancelled; an empty list deletes every
        // stored entity.
        subscriptionsProvider.state.collect { subscriptions ->
            val liveIds = subscriptions.mapTo(mutableSetOf()) { it.id.value }
            // Deletion runs before the upserts inside the same change block.
            change {
                AvailableSubscriptionEntity.all().forEach {
                    if (it.subscriptionId !in liveIds) delete(it)
                }
                subscriptions.forEachIndexed { order, subscription ->
                    AvailableSubscriptionEntity.upsert(
                        subscriptionId = subscription.id.value,
                        name = subscription.name,
                        description = subscription.item.description,
                        order = order,
                        icon = subscription.icon.image
                    )
                }
            }
        }
    }
}
