/*
 * For every AvailableSubscriptionEntity, watches the subscriptions provider's state and copies the
 * matching subscription's background into that entity's AvailableSubscriptionPresentationEntity.
 * Each provider emission is matched by subscription id, and the result is written inside a change
 * transaction.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.platform.koin.WorkerScope
import com.jetbrains.toolbox.platform.tools.entities.available.AvailableSubscriptionEntity
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.launch

fun WorkerScope.availableSubscriptionBackgroundsSyncWorker(subscriptionsProvider: AvailableSubscriptionsProvider) {
    launch {
        // launchOnEach starts a separate coroutine for each subscription entity, so each one
        // collects the provider state on its own.
        each(AvailableSubscriptionEntity).launchOnEach { entity ->
            val subscriptionId = entity.subscriptionId
            // collect suspends for as long as the coroutine lives. Each emission is searched
            // linearly, and every match upserts again, even when the background is unchanged.
            subscriptionsProvider.state.collect { subscriptions ->
                // Skip updates that don't contain this entity's subscription
                val subscription = subscriptions.firstOrNull { subscription ->
                    subscription.id == subscriptionId
                } ?: return@collect
                // change supplies the ChangeScope context that the upsert requires.
                change {
                    AvailableSubscriptionPresentationEntity.upsert(
                        entity,
                        subscription.item.background,
                    )
                }
            }
        }
    }
}
