/*
 * Defines a database entity that stores the background to show for one
 * AvailableSubscriptionEntity. The sync worker writes it through upsert, and readers fetch it by
 * subscription with findBySubscription.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.platform.tools.entities.available.AvailableSubscriptionEntity
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground

class AvailableSubscriptionPresentationEntity(override val eid: Int) : Entity {
    val subscription by subscriptionAttr

    val background by backgroundAttr

    companion object : EntityType<AvailableSubscriptionPresentationEntity>(AvailableSubscriptionPresentationEntity::class, ::AvailableSubscriptionPresentationEntity) {
        /**
         * UNIQUE allows at most one presentation entity per subscription, which is what lets
         * upsert and findBySubscription key on this attribute.
         */
        private val subscriptionAttr = requiredRef<AvailableSubscriptionEntity>("subscription", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

        private val backgroundAttr = requiredTransient<SubscriptionItemBackground>("background")

        context(scope: ChangeScope)
        /**
         * Looks up an existing entity by the unique subscription reference, or creates one. Both
         * attributes are set either way, so a repeated call replaces the background. It must run
         * inside a ChangeScope.
         */
        fun upsert(
            subscription: AvailableSubscriptionEntity,
            background: SubscriptionItemBackground,
        ): AvailableSubscriptionPresentationEntity = scope.upsert(this, subscriptionAttr, subscription) {
            it.set(subscriptionAttr, subscription)
            it.set(backgroundAttr, background)
        }

        /**
         * Returns null when no upsert has been made yet for this subscription.
         */
        fun findBySubscription(subscription: AvailableSubscriptionEntity): AvailableSubscriptionPresentationEntity? =
            entity(subscriptionAttr, subscription)
    }
}
